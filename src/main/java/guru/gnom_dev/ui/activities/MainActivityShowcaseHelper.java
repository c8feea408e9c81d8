/*
 * Decides which guided showcase or prompt dialog to show on the main screen, reacting to named
 * checkpoints reported by the activity. On "resume" it tries, in order, a reminder to watch the
 * intro video, the start guide and then the schedule-changes showcase, stopping at the first that
 * starts. Other checkpoints start a showcase after returning from an opened event or when the
 * navigation menu opens. getShowcaseViewByKey turns showcase keys into the views they point at. A
 * reminder timestamp and guide flags kept in ExtendedPreferences decide which prompts are still
 * due.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ShowcaseEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.VideoUtils;
import guru.gnom_dev.showview.ShowcaseBuilder;
import guru.gnom_dev.showview.ShowcaseHelperBase;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.CalendarFragmentBase;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

import rx.exceptions.OnErrorNotImplementedException;

public class MainActivityShowcaseHelper extends ShowcaseHelperBase {
    @Override
    public synchronized void checkPoint(final Activity activity, String checkpoint, Object[] params) {
        // The base handling runs outside the try block, so its exceptions reach the caller instead
        // of being saved below.
        super.checkPoint(activity, checkpoint, params);

        try {
            switch (checkpoint) {
                case "resume":
                    NavigationDrawerFragment fragment = ((MainActivity) activity).getNavigationDrawerFragment();
                    // Nothing starts while the drawer is open or before the drawer fragment
                    // exists.
                    if (fragment == null || fragment.isDrawerOpen())
                        break;

                    if (!ShowcaseBuilder.hasActiveHead())
                        break;

                    if (ShowcaseBuilder.isShown())
                        break;

                    // Each helper returns true only when it has started something, which ends the
                    // chain so at most one prompt starts per resume.
                    if (remindAboutVideo((MainActivity) activity))
                        break;

                    if (startIntroShowcase((MainActivity) activity))
                        break;

                    if (startShowcase(activity, "schedule_changes#"))
                        break;

                    break;
                case "activity_result":
                    // params[0] must hold the request code as an Integer; a missing or wrongly
                    // typed value throws and is saved by the catch below.
                    int requestCode = (int) params[0];
                    switch (requestCode) {
                        case MainActivity.REQUEST_OPEN_EVENT:
                            // new Handler() binds to the calling thread's Looper, so the showcase
                            // starts on that thread half a second after the result arrives.
                            new Handler().postDelayed(() -> startShowcase(activity, "calendar_schedule_management#"), 500);
                            break;
                    }
                    break;

                case "menu_opened":
                    startShowcase(activity, "navigation_menu#", result -> {
                        // The flag is set whatever result the menu showcase reports.
                        ExtendedPreferences.setBool("HIGHLIGHT_GUIDE_BOOK", true);
                    });
                    break;
            }
        } catch (Exception ex) {
            // Errors are recorded rather than rethrown, so a failing showcase does not break the
            // activity callback that reported the checkpoint.
            ErrorServices.save(ex);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        // Unknown keys throw; findViewById and getChildAt can return null when the view is absent,
        // for example when the drawer list has fewer than five children for "item_first".
        switch (key) {
            case "menu":
                return ((MainActivity) activity).getMenuButtonView();
            case "toolbar_title":
                return activity.findViewById(R.id.toolbar_title);
            case "calendar_choose_time":
                return activity.findViewById(R.id.calendar_days);
            case "calendar_center":
                return activity.findViewById(R.id.fragment_container);
            case "calendar_weeks":
                return activity.findViewById(R.id.calendar_weeks);
            case "menu_caltypes":
                return activity.findViewById(R.id.action_calendarType);
            case "settings":
                return activity.findViewById(R.id.settingsButton);
            case "day2":
                return activity.findViewById(R.id.calendar_tuesday);
            case "item_first":
                return ((MainActivity) activity).getNavigationDrawerFragment().mDrawerListView.getChildAt(4);
            case "item_help":
                return activity.findViewById(R.id.helpImageView);
            case "profile_head":
                return activity.findViewById(R.id.headLayout);

            default:
                throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
        }
    }

    synchronized private boolean remindAboutVideo(final MainActivity activity) {
        if (canShowVideoReminderDialog()) {
            new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new String[]{activity.getString(R.string.later), null, activity.getString(R.string.watch)}, activity.getString(R.string.see_intro_movie), new DialogListener() {
                @Override
                public void onPositiveClick(Object data) {
                    // Recording the time and then storing 0 leaves 0 as the final value, and
                    // canShowVideoReminderDialog returns false for 0, so after watching the
                    // reminder never returns.
                    ExtendedPreferences.setLong("REMIND_ABOUT_VIDEO", System.currentTimeMillis());
                    TrackUtils.onAction(activity, "ShowStartVideo");
                    ExtendedPreferences.setLong("REMIND_ABOUT_VIDEO", 0L);

                    VideoUtils.showYouTubeVideo(activity, 0);
                }

                @Override
                public void onNegativeClick(Object data) {
                    // Storing the current time postpones the reminder by an hour; the resume chain
                    // then runs again, and since the reminder is now not due, the start guide can
                    // be offered.
                    ExtendedPreferences.setLong("REMIND_ABOUT_VIDEO", System.currentTimeMillis());
                    MainActivityShowcaseHelper.this.checkPoint(activity, "resume");
                }
            }, true);

            return true;
        }

        return false;
    }

    private boolean canShowVideoReminderDialog() {
        long currentTime = System.currentTimeMillis();
        // A stored 0 always means no reminder. With a stored time t, at t + 3,600,001 ms the gap
        // exceeds one hour and the dialog is due; at t + 3,600,000 it is not. The second read's
        // default is only reached when the value is nonzero.
        return ExtendedPreferences.getLong("REMIND_ABOUT_VIDEO", 0) != 0 && currentTime - ExtendedPreferences.getLong("REMIND_ABOUT_VIDEO", currentTime) > 3600000;
    }

    private boolean startIntroShowcase(final MainActivity activity) {

        // The start guide is offered only while the video reminder is not due.
        if (!canShowVideoReminderDialog() && ShowcaseBuilder.hasActive("start_guide_start#")) {
            if (!ExtendedPreferences.getBool("START_GUIDE_DIALOG_SHOWN", false)) {
                new Handler().postDelayed(() -> {
                    // The flag is set when the delayed dialog actually appears, one second after
                    // this method has already returned true.
                    ExtendedPreferences.setBool("START_GUIDE_DIALOG_SHOWN", true);

                    new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, activity.getString(R.string.guide_start_msg), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object data) {
                            // start of the day one week ahead
                            long guideWeek = DateUtils.getDayStart(System.currentTimeMillis() + 604800000L);

                            CalendarFragmentBase calendarFragment = activity.getCalendarFragment();
                            if (calendarFragment != null) {
                                calendarFragment.scrollToDateTime(guideWeek);
                                // The guide starts 700 ms after the scroll, and only when a
                                // calendar fragment exists.
                                new Handler().postDelayed(() -> startIntroGuide(activity), 700);
                            }
                        }
                    }, true);
                }, 1000);

                return true;
            }
        }

        // This branch ignores START_GUIDE_DIALOG_SHOWN, so it runs whenever the finished showcase
        // is active and the first branch did not return.
        if (ShowcaseBuilder.hasActive("start_guide_finished#")) {
            new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, activity.getString(R.string.start_guide_finished_msg2), new DialogListener() {
                @Override
                public void onPositiveClick(Object data) {
                    new ShowcaseBuilder().build(activity, "start_guide_finished#", result -> {
                    });
                }
            }, true);
            return true;
        }

        return false;
    }

    private void startIntroGuide(final MainActivity activity) {
        new ShowcaseBuilder().build(activity, "start_guide_start#", result -> {
            // Only a result of -1 leads to the follow-up scroll and pointer; any other result ends
            // the guide here.
            if (result.intValue() == -1) {
                // start of the day two days ahead
                long initialDateTime = DateUtils.getDayStart(System.currentTimeMillis() + 172800000L);
                CalendarFragmentBase calendarFragment = activity.getCalendarFragment();
                if (calendarFragment != null) {
                    calendarFragment.scrollToDateTime(initialDateTime);
                    // The pointer action is attached to the calendar fragment's root view half a
                    // second after the scroll starts.
                    new Handler().postDelayed(() -> ShowcaseBuilder.startActionAfterDismiss(ShowcaseEntity.ACTION_SHOW_POINTER, calendarFragment.getView()), 500);
                }
            }
        });
    }

}
