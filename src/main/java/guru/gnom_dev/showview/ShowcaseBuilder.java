/*
 * Runs the in-app tutorial. A named list of steps is loaded from the showcase store and turned
 * into a MaterialShowcaseSequence whose items target views supplied by an IShowcaseActivity, and
 * the sequence is then started. A static flag blocks building a second sequence while one is
 * marked shown. When the sequence ends, the store records the tutorial as finished or dismissed,
 * and the caller's callback receives -1 or 0. Static helpers pick the active tutorial head, run a
 * dismissed step's follow-up action, and add or remove an animated pointer over a view.
 */
package guru.gnom_dev.showview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.ShowcaseEntity;
import guru.gnom_dev.entities_pack.ShowcaseHeadEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.tutorial.TutorialsHeadsActivity;

import java.util.List;

import rx.functions.Action1;

public class ShowcaseBuilder {
    /**
     * Process-wide flag: the first cancel shows a hint dialog, and later cancels open the guide
     * list directly.
     */
    private static boolean messageOnCancelShown;

    /**
     * Set after a sequence starts and cleared in its dismiss listener; build returns at once while
     * it is true.
     */
    private static boolean isShown = false;

    public static boolean hasActive(String showcaseID) {
        // Any exception from the store is reported as "no active tutorial" instead of being
        // thrown.
        try {
            return ShowcaseDA.getInstance().hasActive(showcaseID);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isShown() {
        return isShown;
    }

    private static void setShown(boolean isShown) {
        ShowcaseBuilder.isShown = isShown;
    }

    public static void startShow(String key) {
        // The result is passed on as is; a null head makes the overload below return without
        // changing anything.
        ShowcaseHeadEntity showcaseHead = ShowcaseDA.getInstance().getHeadById(key);
        startShow(showcaseHead);
    }

    public static void startShow(ShowcaseHeadEntity entity) {
        if (entity == null) return;

        // The head id goes into preferences, where hasActiveHead reads it, and the store runs
        // dismissAll before this head is marked active.
        ExtendedPreferences.set("CURRENT_SHOWCASE", entity.id);
        ShowcaseDA.getInstance().dismissAll();
        ShowcaseDA.getInstance().setActive(entity.id);
    }

    public static boolean hasActiveHead() {
        // True once an id is stored under CURRENT_SHOWCASE, as startShow does.
        return ExtendedPreferences.get("CURRENT_SHOWCASE", null) != null;
    }

    public void build(IShowcaseActivity act, String showcaseName, Action1<Integer> onActionCall) {
        // For a provider that is itself the Activity; any other provider makes the cast throw
        // ClassCastException.
        build(act, showcaseName, onActionCall, (Activity) act);
    }

    public synchronized void build(IShowcaseActivity showcaseActivity, String showcaseName, Action1<Integer> onActionCall, Activity activity) {
        // Keeps a second sequence from being stacked over one that is already running.
        if (isShown()) return;
        // Loaded outside the try, so a failure here reaches the caller instead of being saved.
        List<ShowcaseEntity> showcaseList = ShowcaseDA.getInstance().getList(showcaseName);

        try {
            // An empty list does nothing and leaves isShown false.
            if (showcaseList.size() > 0) {
                // Each item gets this config through the sequence: it is drawn over the navigation
                // bar and uses a delay of 500.
                ShowcaseConfig config = new ShowcaseConfig();
                config.setRenderOverNavigationBar(true);
                config.setDelay(500L);

                // Passing showcaseName makes the sequence single-use, which creates the
                // mPrefsManager that the dismiss listener below dereferences.
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, showcaseName);
                sequence.setConfig(config);
                View showcaseViewByKey;
                for (ShowcaseEntity showcaseEntity : showcaseList) {
                    showcaseViewByKey = showcaseActivity.getShowcaseViewByKey(showcaseEntity.getViewKey());
                    // A step without a view is tracked and skipped, unless its shape id is -1;
                    // such a step is added with a null target.
                    if (showcaseViewByKey == null && showcaseEntity.getShapeId() != -1) {
                        TrackUtils.onAction("Showcase", "NoViewFor" + showcaseEntity.getViewKey());
                        continue;
                    }
                    // The step id becomes the item key, and the dismiss button always reads
                    // got_it.
                    sequence.addSequenceItem(showcaseViewByKey, showcaseEntity.id, showcaseEntity.getTitle(), showcaseEntity.getContent(), activity.getString(R.string.got_it), showcaseEntity.getShape(), showcaseEntity.getActionOnDismiss());
                }

                // Called after the last item is gone or from skipTutorial. isCanceled() is true
                // only on the skip path, and it decides the callback value (finished -1, canceled
                // 0), the dialog and the status written back.
                sequence.setOnSequenceDismissedListener(showcaseID -> {
                    setShown(false);
                    sequence.mPrefsManager.resetShowcase();
                    if (onActionCall != null)
                        onActionCall.call(!sequence.isCanceled() ? -1 : 0);
                    // On a cancel, the user also sees the hint dialog or, after the first time,
                    // the guide list.
                    if (sequence.isCanceled()) showDialogOnCancelShowcase(activity);
                    AccountUtils.reportEvent(activity, "Tutorial " + (sequence.isCanceled() ? "canceled, " : "finished, ") + showcaseID);

                    // A finished run updates the head's status, while a canceled one dismisses the
                    // sequence in the store.
                    if (!sequence.isCanceled()) {
                        ShowcaseDA.getInstance().updateTutorialHeadStatus(sequence.mPrefsManager.getShowcaseID());
                    } else
                        ShowcaseDA.getInstance().dismissSequence(sequence.mPrefsManager.getShowcaseID());
                });
                sequence.start();

                // This runs after start, so an exception thrown by start leaves the flag false and
                // build can run again.
                setShown(true);
            }

        } catch (Exception e) {
            // Errors while building or starting are saved, not rethrown.
            ErrorServices.save(e);
        }
    }

    private void showDialogOnCancelShowcase(Activity activity) {
        // Only the first cancel in the process shows the dialog; later ones open the guide list
        // directly.
        if (messageOnCancelShown) {
            TutorialsHeadsActivity.start(activity);
            return;
        }
        messageOnCancelShown = true;

        // The button labels come from the array, and choosing the positive button opens the guide
        // list.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok, 0, R.string.quick_guides}, activity.getString(R.string.use_quick_guide), new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {
                TutorialsHeadsActivity.start(activity);
            }
        }, true);

    }

    /**
     * ACTION_SHOW_POINTER places an animated pointer over the view inside a FrameLayout ancestor.
     * ACTION_SHOW_FINISH_DIALOG shows a completion dialog leading to the guide list. Other values
     * do nothing.
     */
    public static void startActionAfterDismiss(int actionAfterDismiss, View viewByKey) {
        // The pointer must sit in a FrameLayout ancestor of the view; without one, nothing is
        // drawn.
        if (actionAfterDismiss == ShowcaseEntity.ACTION_SHOW_POINTER) {
            ViewGroup frameParent = GUIUtils.getParentByType(viewByKey, FrameLayout.class);
            if (frameParent == null) return;

            setupPointer(frameParent, viewByKey);
        } else if (actionAfterDismiss == ShowcaseEntity.ACTION_SHOW_FINISH_DIALOG) {
            new UserDialog().show(viewByKey.getContext(), UserDialog.GNOM_EXPRESSION_THANKS, new int[]{R.string.ok, 0, R.string.quick_guides}, viewByKey.getContext().getString(R.string.start_guide_finished_msg2), new DialogListener() {
                @Override
                public void onPositiveClick(Object obj) {
                    // Any Activity other than MainActivity is finished before the guide list
                    // starts.
                    if (viewByKey.getContext() instanceof Activity && !(viewByKey.getContext() instanceof MainActivity))
                        ((Activity) viewByKey.getContext()).finish();
                    viewByKey.getContext().startActivity(new Intent(viewByKey.getContext(), TutorialsHeadsActivity.class));
                }
            }, true);
        }
    }

    public static void removePointer(Activity activity) {
        if (activity == null) return;

        try {
            // Looks up the pointer by its id under the content view; one call removes at most the
            // first match.
            View findView = activity.findViewById(android.R.id.content).findViewById(R.id.userGuidePointImageView);
            if (findView == null) return;
            // The animation is cleared before the view is detached, so it stops along with the
            // view.
            findView.clearAnimation();
            ((ViewGroup) findView.getParent()).removeView(findView);
        } catch (Exception e) {
            ErrorServices.save(e);
        }

    }

    private static void setupPointer(ViewGroup findCordView, View viewByKey) {
        try {
            // Inflated without a parent so that it can be added to the chosen ancestor below.
            ShowcasePointerView showcasePointerView = (ShowcasePointerView) ((LayoutInflater) findCordView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.showcase_pointer, null);
            View existsView = findCordView.findViewById(showcasePointerView.getId());
            // An earlier pointer with the same id in this ancestor is removed first, so repeated
            // calls leave a single pointer.
            if (existsView != null) findCordView.removeView(existsView);
            findCordView.addView(showcasePointerView);
            // Tapping the pointer's transparent area stops its animation and removes it.
            showcasePointerView.setTransparentClickListener(v -> {
                showcasePointerView.clearAnimation();
                findCordView.removeView(showcasePointerView);
            });

            int iconUserSize = viewByKey.getContext().getResources().getDimensionPixelSize(R.dimen.nav_icon_size);
            int[] locationOnScreen = new int[2];
            // Converts to the target's on-screen center: for example, a 100x40 view at (200, 300)
            // gives (250, 320).
            viewByKey.getLocationOnScreen(locationOnScreen);
            locationOnScreen[0] += (viewByKey.getWidth() / 2);
            locationOnScreen[1] += (viewByKey.getHeight() / 2);

            int[] rootViewLocation = new int[2];
            ((View) showcasePointerView.getParent()).getLocationOnScreen(rootViewLocation);
            ViewGroup.MarginLayoutParams layoutParams;
            // The params class matches the parent type so that the margins below are applied; each
            // case gives a square of nav_icon_size.
            if (showcasePointerView.getParent() instanceof DrawerLayout)
                layoutParams = new DrawerLayout.LayoutParams(iconUserSize, iconUserSize);
            else if (showcasePointerView.getParent() instanceof CoordinatorLayout)
                layoutParams = new CoordinatorLayout.LayoutParams(iconUserSize, iconUserSize);
            else
                layoutParams = new FrameLayout.LayoutParams(iconUserSize, iconUserSize);

            // The left and top margins center the pointer on the target. With center (250, 320),
            // parent at (0, 80) and size 48, the margins are (226, 216).
            layoutParams.setMargins(locationOnScreen[0] - rootViewLocation[0] - iconUserSize / 2, locationOnScreen[1] - rootViewLocation[1] - iconUserSize / 2, 0, 0);
            showcasePointerView.setLayoutParams(layoutParams);
            showcasePointerView.setColorFilter(ContextCompat.getColor(viewByKey.getContext(), R.color.ev_color23), PorterDuff.Mode.SRC_ATOP);
            showcasePointerView.setVisibility(View.VISIBLE);
            // wave_fadeout is attached to the pointer; removePointer and the tap handler clear it.
            Animation loadAnimation = AnimationUtils.loadAnimation(viewByKey.getContext(), R.anim.wave_fadeout);
            showcasePointerView.setAnimation(loadAnimation);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }
}
