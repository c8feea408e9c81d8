/*
 * Shows the "schedule_setup#" showcase when the activity reports the "create" checkpoint, after
 * the base class has handled that checkpoint; any other checkpoint gets only the base handling.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

public class PreferenceScheduleActivityShowcaseHelper extends ShowcaseHelperBase {
    @Override
    public synchronized void checkPoint(Activity activity, String checkPoint, Object[] controls) {
        super.checkPoint(activity, checkPoint, controls);
        try {
            switch (checkPoint) {
                case "create":
                    startShowcase(activity, "schedule_setup#");
                    break;
            }
        } catch (Exception e) {
            // Failures while starting the showcase are recorded rather than thrown, so checkPoint
            // returns normally; exceptions from super.checkPoint are outside the try and still
            // propagate.
            ErrorServices.save(e);
        }
    }
}
