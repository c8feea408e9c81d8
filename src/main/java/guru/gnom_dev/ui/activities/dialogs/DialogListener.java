/*
 * Empty positive, negative and neutral click handlers that subclasses override as needed.
 */
package guru.gnom_dev.ui.activities.dialogs;

public class DialogListener {
    public void onPositiveClick(Object data) {
    }

    public void onNegativeClick(Object data) {
    }

    public void onNeutralClick(Object data) {
    }
}
