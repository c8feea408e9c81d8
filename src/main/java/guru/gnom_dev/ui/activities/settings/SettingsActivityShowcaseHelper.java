/*
 * Drives the guided tour of the settings screen. On the "create" checkpoint it starts the
 * "events_setup_settings0#" showcase half a second later, and it resolves showcase keys to views
 * of SettingsActivity.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

import rx.exceptions.OnErrorNotImplementedException;

public class SettingsActivityShowcaseHelper extends ShowcaseHelperBase {

    @Override
    public void checkPoint(Activity activity, String message, Object[] data) {
        super.checkPoint(activity, message, data);
        try {
            // Only "create" acts; other messages stop after the base call. Exceptions here are
            // saved through ErrorServices instead of being thrown.
            switch (message) {
                case "create":
                    // The 500 ms delay gives the rows built in onCreate time to appear before the
                    // showcase targets them.
                    new Handler().postDelayed(() -> startShowcase(activity, "events_setup_settings0#"),
                            500);
                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        // "item_event" is the only known key; it casts the activity to SettingsActivity, and any
        // other key throws.
        switch (key) {
            case "item_event":
                return ((SettingsActivity) activity).getEventsItem();
            default:
                throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
        }
    }
}
