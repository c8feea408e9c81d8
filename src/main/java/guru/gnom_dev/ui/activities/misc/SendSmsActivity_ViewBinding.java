/*
 * Butter Knife binding for SendSmsActivity: the constructors look up the title and subtitle text
 * views in the given view, by default the window's decor view, and store them in the activity's
 * fields. unbind() sets them back to null.
 */
package guru.gnom_dev.ui.activities.misc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class SendSmsActivity_ViewBinding implements Unbinder {
    private SendSmsActivity target;

    public SendSmsActivity_ViewBinding(SendSmsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SendSmsActivity_ViewBinding(SendSmsActivity target, View source) {
        this.target = target;

        // Optional lookups leave a field null instead of throwing when the layout lacks that id.
        target.titleTextView = Utils.findOptionalViewAsType(source, R.id.titleTextView, "field 'titleTextView'", TextView.class);
        target.subtitleTextView = Utils.findOptionalViewAsType(source, R.id.subtitleTextView, "field 'subtitleTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        SendSmsActivity target = this.target;
        // A second unbind() throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTextView = null;
        target.subtitleTextView = null;
    }
}
