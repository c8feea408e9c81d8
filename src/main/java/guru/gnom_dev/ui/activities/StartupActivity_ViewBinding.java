/*
 * Fills StartupActivity's four optional view fields from a view tree and clears them again on
 * unbind. The one-argument constructor searches the activity's window decor view. Optional lookups
 * leave a field null when its view is not in the layout, which is why onFragmentChange checks
 * progressDotsLayout.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class StartupActivity_ViewBinding implements Unbinder {
    private StartupActivity target;

    @UiThread
    public StartupActivity_ViewBinding(StartupActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public StartupActivity_ViewBinding(StartupActivity target, View source) {
        this.target = target;

        target.progressDotsLayout = Utils.findOptionalViewAsType(source, R.id.progressDotsLayout, "field 'progressDotsLayout'", LinearLayout.class);
        target.dot0 = Utils.findOptionalViewAsType(source, R.id.dot0, "field 'dot0'", ImageView.class);
        target.dot1 = Utils.findOptionalViewAsType(source, R.id.dot1, "field 'dot1'", ImageView.class);
        target.dot2 = Utils.findOptionalViewAsType(source, R.id.dot2, "field 'dot2'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        StartupActivity target = this.target;
        // A second unbind throws, because target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressDotsLayout = null;
        target.dot0 = null;
        target.dot1 = null;
        target.dot2 = null;
    }
}
