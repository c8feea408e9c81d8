/*
 * Holds one static reference to an AlarmAlertActivity so other code can reach whichever instance
 * was last registered.
 */
package guru.gnom_dev.misc;

import guru.gnom_dev.ui.activities.AlarmAlertActivity;

public class AlarmAlertManager {
    private static AlarmAlertActivity currentActivity;

    public static AlarmAlertActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(AlarmAlertActivity currentActivity) {
        AlarmAlertManager.currentActivity = currentActivity;
    }
}
