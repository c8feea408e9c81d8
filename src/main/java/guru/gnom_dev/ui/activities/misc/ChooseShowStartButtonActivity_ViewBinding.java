/*
 * Connects the activity's annotated view fields to views found by id, and clears them again. The
 * one-argument constructor searches the activity's whole window by using its decor view as the
 * root. unbind nulls every field it set and drops the activity reference.
 */
package guru.gnom_dev.ui.activities.misc;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ChooseShowStartButtonActivity_ViewBinding implements Unbinder {
  private ChooseShowStartButtonActivity target;

  /**
   * Call this only after the content view is set; otherwise the decor view holds none of these ids
   * and every field is left null.
   */
  public ChooseShowStartButtonActivity_ViewBinding(ChooseShowStartButtonActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ChooseShowStartButtonActivity_ViewBinding(ChooseShowStartButtonActivity target,
      View source) {
    this.target = target;

    // An optional lookup leaves a field null instead of failing when the layout lacks that id.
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
    ChooseShowStartButtonActivity target = this.target;
    // A second unbind call throws, because the first call already cleared the target.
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
