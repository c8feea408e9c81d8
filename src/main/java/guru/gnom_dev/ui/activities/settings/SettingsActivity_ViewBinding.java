/*
 * Connects the four container fields of SettingsActivity to their views and clears them again. One
 * constructor takes the activity's window decor view as the lookup root, and the other takes any
 * root view. unbind nulls the fields and may run only once.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    public SettingsActivity_ViewBinding(SettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        // Optional lookup: when a layout lacks the id, the field is set to null instead of the
        // lookup failing.
        target.containerLayout1 = Utils.findOptionalViewAsType(source, R.id.containerLayout1, "field 'containerLayout1'", LinearLayout.class);
        target.containerLayout2 = Utils.findOptionalViewAsType(source, R.id.containerLayout2, "field 'containerLayout2'", LinearLayout.class);
        target.containerLayout3 = Utils.findOptionalViewAsType(source, R.id.containerLayout3, "field 'containerLayout3'", LinearLayout.class);
        target.containerLayout4 = Utils.findOptionalViewAsType(source, R.id.containerLayout4, "field 'containerLayout4'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // A second unbind throws because target was already cleared by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.containerLayout1 = null;
        target.containerLayout2 = null;
        target.containerLayout3 = null;
        target.containerLayout4 = null;
    }
}
