/*
 * Base for one settings row tied to a stored setting key. Subclasses inflate the row into
 * layoutItem in createLayout, return their input view from getView, and write changes in save,
 * which reports whether anything was stored.
 */
package guru.gnom_dev.ui.activities.settings.preferenceControls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PreferenceBaseControl {
    protected ViewGroup layoutItem;
    private final String settingKey;

    public PreferenceBaseControl(String key) {
        settingKey = key;
    }
    public String getKey() {
        return settingKey;
    }
    public abstract ViewGroup createLayout(LayoutInflater inflater);

    public abstract boolean save();

    public void setVisibility(int visibility) {
        // Before createLayout has run, layoutItem is null and the call has no effect.
        if (layoutItem != null) {
            layoutItem.setVisibility(visibility);
        }
    }

    public abstract View getView() ;
}
