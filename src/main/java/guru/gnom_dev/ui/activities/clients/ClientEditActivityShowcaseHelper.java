/*
 * Maps tour checkpoints of the client edit screen to showcase starts, and maps showcase keys to
 * the views they highlight. checkPoint starts a showcase when the screen is created or when the
 * first tab is selected, and saves any failure instead of throwing. getShowcaseViewByKey returns
 * the view for a key, or null when a conditional layout is hidden or absent, and throws for an
 * unrecognized key.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.PagerTabStrip;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

import rx.exceptions.OnErrorNotImplementedException;

public class ClientEditActivityShowcaseHelper extends ShowcaseHelperBase {
    public static final String TOUR_POINT_CREATE = "create";
    public static final String TOUR_POINT_TAB_CHANGED = "tab_changed";

    @Override
    public void checkPoint(Activity activity, String checkPoint, Object[] args) {
        super.checkPoint(activity, checkPoint, args);
        try {
            // Any other checkpoint falls through and does nothing beyond the base call.
            switch (checkPoint) {
                case TOUR_POINT_CREATE:
                    startShowcase(activity, "messages_for_client1#");
                    break;

                case TOUR_POINT_TAB_CHANGED:
                    // args[0] must be the tab index as an Integer; a missing or differently typed
                    // argument throws, is caught and saved below, and no showcase starts. Position
                    // 0 starts the same showcase as creation, while position 1 does nothing.
                    int position = (int) args[0];
                    if (position == 0) {
                        startShowcase(activity, "messages_for_client1#");
                    }
                    break;
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    public static final String TOUR_POINT_SEND_OPTIONS = "send_options";
    public static final String TOUR_POINT_MSG_PAGE = "msg_page";
    public static final String TOUR_POINT_CHOOSE_CHANNEL = "choose_channel";
    public static final String TOUR_POINT_TEMPLATES = "templates";
    public static final String TOUR_POINT_APPEAL = "appeal";

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        View view = null;
        switch (key) {
            case TOUR_POINT_SEND_OPTIONS:
                view = activity.findViewById(R.id.optionsButton);
                break;

            case TOUR_POINT_MSG_PAGE:
                PagerTabStrip pagerTabStrip = activity.findViewById(R.id.tabStripView);
                view = pagerTabStrip.getChildAt(0);
                break;

            case TOUR_POINT_CHOOSE_CHANNEL:
                View smsButtonLayout = activity.findViewById(R.id.reminderTypeLayout);
                // The channel step gets a view only while its layout exists and is visible;
                // otherwise null is returned for this key.
                if (smsButtonLayout != null && smsButtonLayout.getVisibility() == View.VISIBLE) {
                    view = activity.findViewById(R.id.reminderTypeTextView);
                }
                break;

            case TOUR_POINT_TEMPLATES:
                view = activity.findViewById(R.id.sendButtonPanel);
                break;

            case TOUR_POINT_APPEAL:
                View appealLayout = activity.findViewById(R.id.appealLayout);
                // As with the channel step, the appeal field is returned only while its layout is
                // visible.
                if (appealLayout != null && appealLayout.getVisibility() == View.VISIBLE) {
                    view = activity.findViewById(R.id.appealEditText);
                }
                break;

            default:
                // Any key outside the five constants is treated as an error rather than answered
                // with null.
                throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
        }
        return view;
    }
}
