/*
 * Connects ChangePassActivity's annotated fields to views found under a root view and routes the
 * change button's clicks to onChangePassClick. unbind reverses this by clearing the fields and
 * detaching the listener.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ChangePassActivity_ViewBinding implements Unbinder {
  private ChangePassActivity target;

  private View view7f090194;

  public ChangePassActivity_ViewBinding(ChangePassActivity target) {
    // Uses the window's decor view as the root, so it must run after setContentView, when the
    // layout exists.
    this(target, target.getWindow().getDecorView());
  }

  public ChangePassActivity_ViewBinding(final ChangePassActivity target, View source) {
    this.target = target;

    View view;
    // These lookups are optional and leave a field null if its view is absent; the show buttons
    // use plain findViewById with the same effect.
    target.errorTextView = Utils.findOptionalViewAsType(source, R.id.errorTextView, "field 'errorTextView'", TextView.class);
    target.oldPassEditText = Utils.findOptionalViewAsType(source, R.id.oldPassEditText, "field 'oldPassEditText'", EditText.class);
    target.oldPassShowButton = source.findViewById(R.id.oldPassShowButton);
    target.newPassEditText = Utils.findOptionalViewAsType(source, R.id.newPassEditText, "field 'newPassEditText'", EditText.class);
    target.newPassShowButton = source.findViewById(R.id.newPassShowButton);
    // The change button is required, and the lookup fails if the layout lacks it.
    view = Utils.findRequiredView(source, R.id.changePassButton, "method 'onChangePassClick'");
    // Kept so that unbind can detach the click listener.
    view7f090194 = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onChangePassClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    ChangePassActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorTextView = null;
    target.oldPassEditText = null;
    target.oldPassShowButton = null;
    target.newPassEditText = null;
    target.newPassShowButton = null;

    view7f090194.setOnClickListener(null);
    view7f090194 = null;
  }
}
