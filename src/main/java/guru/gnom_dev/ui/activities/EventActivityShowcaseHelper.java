/*
 * Drives the guided tips of the event screen. On screen creation, and after a particular activity
 * result, it decides which showcase to start, and it maps showcase target keys to the views they
 * highlight.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

import rx.exceptions.OnErrorNotImplementedException;

public class EventActivityShowcaseHelper extends ShowcaseHelperBase {
    @Override
    public void checkPoint(Activity activity, String key, Object[] args) {
        super.checkPoint(activity, key, args);
        try {
            switch (key) {
                case "create":
                    // When startShowcase returns false the headers showcase is tried instead, so
                    // at most one of the two starts here.
                    if (!startShowcase(activity, "create_first_event#")) {
                        startShowcase(activity, "events_headers#");
                    }
                    break;
                case "activity_result":
                    // The check runs 500 ms later on the calling thread's looper, so it sees the
                    // event's client count as it is by then; the client showcase starts only if
                    // there is at least one client.
                    if ((int) args[0] == 10000) {
                        new Handler().postDelayed(() -> {
                            if (activity != null && ((EventActivity) activity).currentEntity != null && ((EventActivity) activity).currentEntity.getClientsCount() > 0) {
                                startShowcase(activity, "client_first_picked#");
                            }
                        }, 500);
                    }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        switch (key) {
            case "save_button":
                // Which button is highlighted depends on the hide_empty_fields setting, read on
                // each call.
                return activity.findViewById(SettingsServices.getBool("hide_empty_fields", false) ? R.id.mainSaveButton : R.id.mainActionButton);
            case "title_field":
                return activity.findViewById(R.id.titleEditText);
            case "title_image":
                return activity.findViewById(R.id.addClientHelpImage);
            case "add_client":
                return activity.findViewById(R.id.addClientPanel);
            case "add_service":
                return activity.findViewById(R.id.addServiceTextView);
            case "cost_view":
                return activity.findViewById(R.id.costTextView);
            case "time_to":
                return activity.findViewById(R.id.timeToTextView);
            case "title_headers":
                return activity.findViewById(R.id.titleListButton);
            case "change_msg_txt":
                // Returns null when the reminders container is absent, instead of failing on the
                // nested lookup.
                return activity.findViewById(R.id.smsRemindersDetailsContainer) == null ? null :
                        activity.findViewById(R.id.smsRemindersDetailsContainer).findViewById(R.id.textTextView);
        }
        // Any key without a case throws, so each key a showcase uses must be listed above.
        throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
    }
}
