/*
 * Holds a message, two button titles and an action with its parameter; dispose drops only the
 * action.
 */
package guru.gnom_dev.ui.activities.misc;

import rx.functions.Func1;

public class AlarmObject {
    public String message;
    public String positiveTitle;
    public String negativeTitle;
    public Func1<Object, String> positiveAction;
    public Object parameter;

    public void dispose() {
        positiveAction = null;
    }
}
