/*
 * Binds the required save button of PreferenceNotificationSystemTemplatesActivity to its field and
 * to onSaveClick, on top of the base binding, and unbind clears the field and listener before the
 * base unbind.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceNotificationSystemTemplatesActivity_ViewBinding extends PreferenceBaseActivity_ViewBinding {
  private PreferenceNotificationSystemTemplatesActivity target;

  private View view7f09060d;

  public PreferenceNotificationSystemTemplatesActivity_ViewBinding(
      PreferenceNotificationSystemTemplatesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceNotificationSystemTemplatesActivity_ViewBinding(
      final PreferenceNotificationSystemTemplatesActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, which is why the listener is attached here
    // without a null check.
    view = Utils.findRequiredView(source, R.id.saveButton, "method 'onSaveClick'");
    target.saveButton = view;
    view7f09060d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
  }

  @Override
  public void unbind() {
    PreferenceNotificationSystemTemplatesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveButton = null;

    // The view is always set once the constructor has finished, so no null check is made here.
    view7f09060d.setOnClickListener(null);
    view7f09060d = null;

    super.unbind();
  }
}
