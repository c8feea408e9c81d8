/*
 * Builds the components settings screen: calendar and drive sections, an incoming-call panel group
 * for admins outside the super trial, a vcard link for admins on account 0, and fingerprint and
 * app permission rows. onCreate requests a GPS fix and creates both setup helpers that
 * fillWithContent uses, and the drive helper is built after the layout. The panel row runs a chain
 * of checks (phone state, overlay, then from Android 8 the caller-info app and its permissions)
 * before opening the widget options screen for a result. onActivityResult refreshes that row on
 * success and forwards other results to the drive helper.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.GPSUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.dialogs.SelectFieldTemplatesDialog;
import guru.gnom_dev.ui.activities.misc.ShowScreenWidgetOptionsActivity;

import java.util.List;
import java.util.Locale;

import rx.functions.Action0;

public class PreferenceComponentsActivity extends PreferenceBaseActivity {

    /**
     * Request code used both for the overlay permission check and for the widget options screen,
     * so onActivityResult handles both under one code.
     */
    private final int SETUP_OVERLAY = 10;
    private LayoutInflater inflater;
    private GoogleCalSetupHelper calendarSetupHelper;
    private GoogleDriveSetupHelper driveSetupHelper;
    /**
     * Panel row kept so onActivityResult can rewrite its subtitle; only defineScreenPanel assigns
     * it.
     */
    private ViewGroup overlayView;
    private CompoundButton launchButtonCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_settings_components_text);
        saveGpsLocation(this);
        calendarSetupHelper = new GoogleCalSetupHelper(PreferenceComponentsActivity.this);
        driveSetupHelper = new GoogleDriveSetupHelper(PreferenceComponentsActivity.this);
    }

    @Override
    protected void onResume() {
        setFillOnResume(false);
        super.onResume();
    }

    /**
     * Runs onGranted only after the overlay check passes and, from Android 8 (O), only when the
     * caller-info app is installed and has its permissions. A missing app opens its store page and
     * finishes this screen; missing permissions start that app instead. In both of those cases
     * onGranted is skipped.
     */
    public void askForPermissionsForShowCaller(Action0 onGranted) {
        PhoneUtils.checkPermissionForPopup(PreferenceComponentsActivity.this, SETUP_OVERLAY,
                () -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StoreSpecificUtils.isCallerInfoInstalled()) {
                        GUIUtils.goToGooglePlay(this, "phonedialer.gnom.guru");
                        finishCancel();
                        return;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StoreSpecificUtils.isCallerInfoPermissionsOk(this)) {
                        PhoneUtils.startCallerInfo(this, false);
                        return;
                    }
                    if (onGranted != null) {
                        onGranted.call();
                    }
                }, R.string.ask_for_overlay_permission);
    }

    /**
     * Only calls GPSUtils.getGPS with the given context; onCreate calls it before any rows are
     * built.
     */
    public static void saveGpsLocation(Context context) {
        GPSUtils.getGPS(context);
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean isAdmin = ChildAccountEntity.getCurrent().isAdmin();
        final SettingsBuilder builder = new SettingsBuilder(this);
        // Both helpers are created in onCreate, so this method relies on onCreate having run
        // first.
        builder.addGroup(calendarSetupHelper.defineGoogleSeсtion(inflater));

        builder.addGroup(driveSetupHelper.defineGoogleDriveSection(inflater));

        if (isAdmin && !PaymentLogic.isSuperTrial()) {
            builder.addGroup(getString(R.string.incomingcall_panel))
                    .add(defineScreenPanel())
                    .add(defineXiaomiPanelData())
                    .add(defineLaunchPanelData());
        }
        if (isAdmin && ChildAccountEntity.isCurrentAccount(0)) {
            builder.addGroup(getString(R.string.integration)).add(defineVcard());
        }
        builder.addGroup(getString(R.string.other_text)).add(defineUseFingerprint()).add(defineAppPermissions());

        builder.setContainer(mainLayout).build();
        // driveSetupHelper.build() runs only after the whole builder has been attached to
        // mainLayout.
        driveSetupHelper.build();
    }

    private View defineVcard() {
        View layout = addButtonPreference(inflater, getString(R.string.vcard_full_text));
        layout.setOnClickListener((View view) -> {
            GUIUtils.gotoVcard(PreferenceComponentsActivity.this, "gnomappSett");
        });
        return layout;
    }

    private ViewGroup defineScreenPanel() {
        final String[] allVariants = getResources().getStringArray(R.array.frame_fastbooking_start_on_call);
        int openAppVariant = SettingsServices.getInt("prefs_open_app_type", 0);
        // Stored values above 2 fall back to 0 (for example 5 becomes 0), so for non-negative
        // values the index is 0, 1 or 2.
        openAppVariant = openAppVariant > 2 ? 0 : openAppVariant;
        boolean permissionsMissing = false;
        // without the overlay permission the "no permission" variant is shown
        String subTitle = allVariants[Settings.canDrawOverlays(this) ? openAppVariant : 2];
        // From Android 8 outside the super trial, the subtitle is replaced by a missing-app or
        // missing-permissions message; the tariff check below runs last and overrides any earlier
        // subtitle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PaymentLogic.isSuperTrial()) {
            if (!StoreSpecificUtils.isCallerInfoInstalled()) {
                subTitle = String.format(getString(R.string.app_not_installed), getString(R.string.gnom_dialer));
                permissionsMissing = true;
            } else {
                if (!StoreSpecificUtils.isCallerInfoPermissionsOk(this)) {
                    subTitle = getString(R.string.no_permissions);
                    permissionsMissing = true;
                }
                // A missing READ_PHONE_STATE gives the same no-permissions text as failed
                // caller-info permissions.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    subTitle = getString(R.string.no_permissions);
                    permissionsMissing = true;
                }
            }
        }
        if (!PaymentLogic.canUseBusiness(null)) {
            subTitle = String.format(getString(R.string.need_xx_tariff), getString(R.string.payment_feature_tarif_business));
            permissionsMissing = true;
        }

        overlayView = addButtonPreference(inflater,
                getString(R.string.activity_pref_fastbooking_incomingcall_panel_text), subTitle,
                R.drawable.eye_off, getString(R.string.client_info_panel_limit_help));

        TextView subtitleView = (TextView) overlayView.findViewById(R.id.subtitleTextView);
        // Any missing requirement colors the subtitle with the theme's error color; otherwise the
        // default description color is used.
        subtitleView.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, permissionsMissing ? R.attr.error : R.attr.fore_color_descr_def)));
        // Click chain: READ_PHONE_STATE first, then the overlay and caller-info checks, and only
        // then the options screen for a result under SETUP_OVERLAY.
        overlayView.setOnClickListener((View view) -> ensureHavePermission(new String[]{Manifest.permission.READ_PHONE_STATE},
                R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings,
                resp -> askForPermissionsForShowCaller(() -> {
                    Intent intent = new Intent(this, ShowScreenWidgetOptionsActivity.class);
                    intent.putExtra("fromSettings", true);
                    startActivityForResult(intent, SETUP_OVERLAY);
                }), null));

        return overlayView;
    }

    private View defineLaunchPanelData() {
        String lanchData = SettingsServices.get("lpanel_data", null);
        // The template is reset to the default and saved when it is null, starts with a semicolon,
        // or is shorter than 15 characters and ends with one. For example, "ab;" (3 characters) is
        // reset, while a 20-character value ending in ";" is kept.
        if (lanchData == null || lanchData.startsWith(";") || lanchData.length() < 15 && lanchData.endsWith(";")) {
            lanchData = ClientServices.getDefaultSnapTemplate(this);
            SettingsServices.set("lpanel_data", lanchData);
        }
        View layout = addButtonPreference(inflater,
                getString(R.string.activity_pref_fastbooking_launchpanel_data), lanchData, R.drawable.long_txt);
        layout.setOnClickListener((View view) -> {
            List fields = ClientServices.getAllClientFieldsForCall(this);
            SelectFieldTemplatesDialog dlg = new SelectFieldTemplatesDialog();
            // The dialog gets the value read from settings again at click time, not the one
            // captured above, and hands the subtitle view back to onSelectLaunchData.
            dlg.show(this, layout.findViewById(R.id.subtitleTextView),
                    getString(R.string.activity_pref_fastbooking_launchpanel_data),
                    SettingsServices.get("lpanel_data", null), fields,
                    this::onSelectLaunchData);
        });
        return layout;
    }

    private View defineXiaomiPanelData() {
        View layout = null;
        // Locale.ROOT keeps the lowercasing independent of the user's locale; the row exists only
        // for the manufacturer matched here, and null is returned otherwise.
        if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
            layout = addButtonPreference(inflater, getString(R.string.overlay),
                    getString(R.string.overlay_descr_xiomi), R.drawable.eye);
            layout.setOnClickListener((View view) -> startDialogXiaomi(this));
        }
        return layout;
    }

    /**
     * Saves the chosen fields and updates the view only when it is a TextView; any other object
     * leaves the display unchanged.
     */
    private void onSelectLaunchData(Object textView, String fieldsStr) {
        SettingsServices.set("lpanel_data", fieldsStr);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(fieldsStr);
        }
    }

    private View defineUseFingerprint() {
        boolean usesFingerprint = DeviceBasedPreferences.getInt("fingerprint", 0) != 0;
        View layout = addCheckBoxPreference(inflater, getString(R.string.enter_by_fingerprint), null,
                usesFingerprint,
                R.drawable.fingerprint, (CompoundButton buttonView, Boolean isChecked) -> {
                    // Stored per device as 1 only when checked and AccountUtils allows fingerprint
                    // use; every other case, including a check on a device that cannot use it,
                    // stores 0.
                    if (isChecked && AccountUtils.canUseFingerprint(this)) {
                        DeviceBasedPreferences.setInt("fingerprint", 1);
                    } else {
                        DeviceBasedPreferences.setInt("fingerprint", 0);
                    }
                    return true;
                }
        );
        return layout;
    }

    private View defineAppPermissions() {
        View layout = addButtonPreference(inflater, getString(R.string.app_permissions),
                null, R.drawable.unlock);
        layout.setOnClickListener((View view) -> {
            GUIUtils.showSystemPermissions(this);
        });
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == SETUP_OVERLAY) {
            // On success the manufacturer dialog is offered, the subtitle shows the stored variant
            // in the default color, and the method returns without passing the result to the drive
            // helper.
            if (resultCode == RESULT_OK) {
                startDialogXiaomi(this);
                int openAppVariant = SettingsServices.getInt("prefs_open_app_type", 0);
                final String[] allVariants = getResources().getStringArray(R.array.frame_fastbooking_start_on_call);
                TextView subTitleView = overlayView.findViewById(R.id.subtitleTextView);
                subTitleView.setText(allVariants[openAppVariant]);
                subTitleView.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def)));
                return;
            }
        }
        // Every other request code, and SETUP_OVERLAY with a non-OK result, goes to the drive
        // helper.
        if (driveSetupHelper != null) {
            driveSetupHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Does nothing for other manufacturers. The permission editor intent is started only when the
     * user presses OK, and the dialog can be dismissed without starting it.
     */
    public static void startDialogXiaomi(Context context) {
        if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(true);
            alert.setMessage(R.string.overlay_descr_xiomi);
            alert.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> context.startActivity(intent));
            alert.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (launchButtonCheckBox != null) {
            launchButtonCheckBox.setOnCheckedChangeListener(null);
            launchButtonCheckBox = null;
        }
        // Disposed and cleared so that onActivityResult's null check skips the helper after
        // destruction.
        if (driveSetupHelper != null) {
            driveSetupHelper.dispose();
            driveSetupHelper = null;
        }
        super.onDestroy();
    }
}
