/*
 * Binds the activity's main action button from a root view when constructed and clears it again on
 * unbind before handing off to the parent binding. The one-argument constructor uses the window's
 * decor view as that root.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity_ViewBinding;

public class PlainListActivity_ViewBinding extends GnomActionBarAddActivity_ViewBinding {
    private PlainListActivity target;

    public PlainListActivity_ViewBinding(PlainListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public PlainListActivity_ViewBinding(PlainListActivity target, View source) {
        super(target, source);

        this.target = target;

        target.mainActionButton = source.findViewById(R.id.mainActionButton);
    }

    @Override
    public void unbind() {
        PlainListActivity target = this.target;
        // The target is nulled just below, so a second unbind fails here instead of clearing
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mainActionButton = null;

        super.unbind();
    }
}
