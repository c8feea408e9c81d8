package guru.gnom_dev.ui.activities.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.ButterKnife;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.showview.IShowcaseActivity;
import guru.gnom_dev.showview.ShowcaseHelperBase;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import rx.functions.Action1;
import rx.functions.Action3;
import rx.functions.Func1;

/**
 * Base of every screen of the app. It applies the chosen interface theme, binds the views of the
 * content layout (ButterKnife) each time the content is set, lays the content out edge to edge
 * through defineScreenInsets, asks for runtime permissions, hands activity results on to the
 * helpers that registered for them and drives the showcase helper of the screen.
 */
public abstract class GnomActivityBase extends AppCompatActivity implements IShowcaseActivity {
    private static final int REQUEST_CODE_PERMISSIONS = 7001;

    /**
     * Padding and margins a view had before the first inset was applied, so that repeated inset
     * passes do not add up.
     */
    private static final Map<View, int[]> initialPaddings = new WeakHashMap<>();
    private static final Map<View, Integer> initialBottomMargins = new WeakHashMap<>();

    private final List<Action3<Integer, Integer, Intent>> activityResultListeners = new ArrayList<>();
    private ShowcaseHelperBase showcaseHelper;
    private PermissionRequest pendingPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window is created.
        new ThemeManager(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once the subclass has set its content, so the ids it names can be found.
        defineScreenInsets();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkShowcasePoint(ShowcaseHelperBase.POINT_RESUME_ACTIVITY, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkShowcasePoint(ShowcaseHelperBase.POINT_PAUSE_ACTIVITY, null);
    }

    @Override
    protected void onDestroy() {
        activityResultListeners.clear();
        pendingPermissionRequest = null;
        showcaseHelper = null;
        super.onDestroy();
    }

    /**
     * Closes the screen and reports RESULT_CANCELED to the caller.
     */
    public void finishCancel() {
        GUIUtils.hideKeyboard(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called by a GnomFragment of this screen when it comes to the front.
     */
    public void onFragmentChange(GnomFragment fragment) {
    }

    /**
     * Called by a GnomFragment of this screen to move to another step; screens with steps
     * (AuthActivity, StartupActivity) override it.
     */
    public void startFragment(int code) {
    }

    // =============================================INSETS=======================================

    /**
     * Screens that draw edge to edge name here which of their views take the system bar insets,
     * usually through setupInsets. Does nothing by default, so the window keeps fitting the system
     * bars.
     */
    protected void defineScreenInsets() {
    }

    /**
     * The view with topViewId gets the status bar height added to its top padding, the view with
     * bottomViewId the navigation bar height added to its bottom padding. 0 or -1 names no view.
     */
    protected void setupInsets(int topViewId, int bottomViewId) {
        setupInsets(this, topViewId, bottomViewId, null, false);
    }

    public static void setupInsets(Activity activity, int topViewId, int bottomViewId, Func1<Insets, View[]> onInsets) {
        setupInsets(activity, topViewId, bottomViewId, onInsets, false);
    }

    /**
     * Lays the activity out edge to edge. The view with topViewId gets the top inset added to its
     * top padding and the view with bottomViewId the bottom inset added to its bottom padding (0
     * or -1 names no view). onInsets, when given, is called on every inset change; the views it
     * returns (nulls are skipped) get the bottom inset added to their bottom margin, e.g. floating
     * buttons. With withKeyboard the keyboard height counts as bottom inset, so the bottom view
     * stays above the keyboard.
     */
    public static void setupInsets(Activity activity, int topViewId, int bottomViewId, Func1<Insets, View[]> onInsets, boolean withKeyboard) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        final View topView = topViewId > 0 ? activity.findViewById(topViewId) : null;
        final View bottomView = bottomViewId > 0 ? activity.findViewById(bottomViewId) : null;
        rememberPaddings(topView);
        rememberPaddings(bottomView);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            try {
                int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                if (withKeyboard) types |= WindowInsetsCompat.Type.ime();
                Insets insets = windowInsets.getInsets(types);
                applyPaddings(topView, topView != null ? insets.top : 0, topView == bottomView ? insets.bottom : 0);
                if (bottomView != null && bottomView != topView)
                    applyPaddings(bottomView, 0, insets.bottom);
                if (onInsets != null) {
                    View[] views = onInsets.call(insets);
                    if (views != null) for (View view : views) applyBottomMargin(view, insets.bottom);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private static void rememberPaddings(View view) {
        if (view != null && !initialPaddings.containsKey(view))
            initialPaddings.put(view, new int[]{view.getPaddingTop(), view.getPaddingBottom()});
    }

    private static void applyPaddings(View view, int top, int bottom) {
        if (view == null) return;
        int[] initial = initialPaddings.get(view);
        if (initial == null) return;
        view.setPadding(view.getPaddingLeft(), initial[0] + top, view.getPaddingRight(), initial[1] + bottom);
    }

    private static void applyBottomMargin(View view, int bottom) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Integer initial = initialBottomMargins.get(view);
        if (initial == null) {
            initial = params.bottomMargin;
            initialBottomMargins.put(view, initial);
        }
        params.bottomMargin = initial + bottom;
        view.setLayoutParams(params);
    }

    // =============================================PERMISSIONS==================================

    public void ensureHavePermission(String[] permissions, int explanationId, int settingsHintId, Action1<Object> onGranted) {
        ensureHavePermission(permissions, explanationId, settingsHintId, onGranted, null);
    }

    /**
     * Runs onGranted with param at once when every permission is granted. Otherwise the missing
     * ones are requested, and onGranted runs when the user grants all of them. On a refusal the
     * explanation (explanationId) is shown; when Android no longer asks the user, the hint on how
     * to allow it in the system settings (settingsHintId) is added and the dialog leads there. 0
     * means no text.
     */
    public void ensureHavePermission(String[] permissions, int explanationId, int settingsHintId, Action1<Object> onGranted, Object param) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty()) {
            if (onGranted != null) onGranted.call(param);
            return;
        }
        pendingPermissionRequest = new PermissionRequest(permissions, explanationId, settingsHintId, onGranted, param);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS) return;
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (request == null) return;

        boolean allGranted = grantResults.length > 0;
        boolean blocked = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    blocked = true;
            }
        }
        if (allGranted) {
            if (request.onGranted != null) request.onGranted.call(request.param);
            return;
        }
        showPermissionRefused(request, blocked);
    }

    private void showPermissionRefused(PermissionRequest request, boolean blocked) {
        StringBuilder message = new StringBuilder();
        if (request.explanationId != 0) message.append(getString(request.explanationId));
        if (blocked && request.settingsHintId != 0) {
            if (message.length() > 0) message.append("\n\n");
            message.append(getString(request.settingsHintId));
        }
        if (message.length() == 0 || isFinishing()) return;
        final boolean openSettings = blocked;
        new UserDialog().setShowImage(false).setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_HI,
                new int[]{R.string.cancel, 0, openSettings ? R.string.action_settings : R.string.ok}, message.toString(), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        if (openSettings)
                            GUIUtils.showSystemPermissions(GnomActivityBase.this);
                        else
                            ensureHavePermission(request.permissions, request.explanationId, request.settingsHintId, request.onGranted, request.param);
                    }
                }, true);
    }

    private static class PermissionRequest {
        final String[] permissions;
        final int explanationId;
        final int settingsHintId;
        final Action1<Object> onGranted;
        final Object param;

        PermissionRequest(String[] permissions, int explanationId, int settingsHintId, Action1<Object> onGranted, Object param) {
            this.permissions = permissions;
            this.explanationId = explanationId;
            this.settingsHintId = settingsHintId;
            this.onGranted = onGranted;
            this.param = param;
        }
    }

    // =============================================ACTIVITY RESULTS=============================

    /**
     * Helpers that start activities on behalf of this screen get every result through listener
     * (requestCode, resultCode, data), after the screen itself.
     */
    public void addOnActivityResultListener(Action3<Integer, Integer, Intent> listener) {
        if (listener != null) activityResultListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Action3<Integer, Integer, Intent> listener : new ArrayList<>(activityResultListeners)) {
            try {
                listener.call(requestCode, resultCode, data);
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
        checkShowcasePoint(ShowcaseHelperBase.POINT_ACTIVITY_RESULT, new Object[]{requestCode, resultCode, data});
    }

    // =============================================SHOWCASE=====================================

    /**
     * The helper is told that the screen is created once the current step (onCreate, which sets
     * the helper before it builds the views the hints point at) is done; later it hears of resume,
     * pause and activity results.
     */
    public void setShowcaseHelper(ShowcaseHelperBase helper) {
        showcaseHelper = helper;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isFinishing()) checkShowcasePoint(ShowcaseHelperBase.POINT_CREATE_ACTIVITY, null);
        });
    }

    public void checkShowcasePoint(String pointCode, Object[] params) {
        if (showcaseHelper == null) return;
        try {
            showcaseHelper.checkPoint(this, pointCode, params);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Without a showcase helper no view is known for any key.
     */
    @Override
    public View getShowcaseViewByKey(String key) {
        if (showcaseHelper == null) return null;
        return showcaseHelper.getShowcaseViewByKey(this, key);
    }
}
