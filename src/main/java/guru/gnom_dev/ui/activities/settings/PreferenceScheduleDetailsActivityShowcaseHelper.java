/*
 * On the "create" checkpoint, waits one second and then runs the "schedule_details_setup#"
 * showcase. Other checkpoint names reach only the base class, and failures are recorded, not
 * thrown.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Handler;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

public class PreferenceScheduleDetailsActivityShowcaseHelper extends ShowcaseHelperBase {
    @Override
    public synchronized void checkPoint(Activity ctx, String what, Object[] args) {
        super.checkPoint(ctx, what, args);
        try {
            switch (what) {
                case "create":
                    new Handler().postDelayed(() -> {
                        startShowcase(ctx, "schedule_details_setup#", showcaseCloseResult -> {
                            // The "schedule_changes#" showcase follows only when the first one
                            // closes with result -1.
                            if (showcaseCloseResult == -1)
                                startShowcase(ctx, "schedule_changes#");
                        });
                    }, 1000);
                    break;
            }

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }
}
