/*
 * Callback with a single no-argument onSave notification.
 */
package guru.gnom_dev.ui.activities.clients;

public interface OnClientEditSaveListener {
    void onSave();
}
