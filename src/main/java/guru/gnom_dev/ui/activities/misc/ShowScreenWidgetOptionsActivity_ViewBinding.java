package guru.gnom_dev.ui.activities.misc;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * Butter Knife binding for ShowScreenWidgetOptionsActivity: the constructors find the root panel,
 * the title and message text views, and the five option buttons in the given view, by default the
 * window's decor view, and store them in the activity's fields. unbind() sets all eight fields
 * back to null and works only once.
 */
public class ShowScreenWidgetOptionsActivity_ViewBinding implements Unbinder {
    private ShowScreenWidgetOptionsActivity target;

    public ShowScreenWidgetOptionsActivity_ViewBinding(ShowScreenWidgetOptionsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ShowScreenWidgetOptionsActivity_ViewBinding(ShowScreenWidgetOptionsActivity target, View source) {
        this.target = target;

        // Every lookup is optional, so an id missing from the layout leaves its field null instead
        // of throwing; the activity's loop then fails on a missing option button it needs.
        target.parentPanel = Utils.findOptionalViewAsType(source, R.id.parentPanel, "field 'parentPanel'", LinearLayout.class);
        target.titleTextView = Utils.findOptionalViewAsType(source, R.id.titleTextView, "field 'titleTextView'", TextView.class);
        target.messageTextView = Utils.findOptionalViewAsType(source, R.id.messageTextView, "field 'messageTextView'", TextView.class);
        target.option0Button = Utils.findOptionalViewAsType(source, R.id.option0Button, "field 'option0Button'", Button.class);
        target.option1Button = Utils.findOptionalViewAsType(source, R.id.option1Button, "field 'option1Button'", Button.class);
        target.option2Button = Utils.findOptionalViewAsType(source, R.id.option2Button, "field 'option2Button'", Button.class);
        target.option3Button = Utils.findOptionalViewAsType(source, R.id.option3Button, "field 'option3Button'", Button.class);
        target.option4Button = Utils.findOptionalViewAsType(source, R.id.option4Button, "field 'option4Button'", Button.class);
    }

    @Override
    public void unbind() {
        ShowScreenWidgetOptionsActivity target = this.target;
        // The first unbind() clears target, so a second call throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parentPanel = null;
        target.titleTextView = null;
        target.messageTextView = null;
        target.option0Button = null;
        target.option1Button = null;
        target.option2Button = null;
        target.option3Button = null;
        target.option4Button = null;
    }
}
