/*
 * Connects the schedule settings screen's views to its handlers. The save button is required and
 * is stored in the activity's saveButton field. The employee shortcut panel is optional and gets a
 * click handler only when the layout contains it. Both handlers use debouncing listeners that call
 * the activity's methods. unbind reverses this exactly once, clearing listeners and references
 * before the base binding unbinds its own views.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceScheduleActivity_ViewBinding extends PreferenceBaseActivity_ViewBinding {
  private PreferenceScheduleActivity target;

  private View view2131296551;

  private View view2131296524;

  public PreferenceScheduleActivity_ViewBinding(PreferenceScheduleActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceScheduleActivity_ViewBinding(final PreferenceScheduleActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.saveButton, "method 'onSaveClick'");
    target.saveButton = view;
    view2131296551 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    // Looked up without the required check: a layout lacking this panel leaves view2131296524
    // null, and unbind skips it.
    view = source.findViewById(R.id.employeeShortcutPanel);
    if (view != null) {
      view2131296524 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.employeeShortcutPanel();
        }
      });
    }
  }

  @Override
  public void unbind() {
    PreferenceScheduleActivity target = this.target;
    // A second unbind throws here because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveButton = null;

    view2131296551.setOnClickListener(null);
    view2131296551 = null;
    if (view2131296524 != null) {
      view2131296524.setOnClickListener(null);
      view2131296524 = null;
    }

    super.unbind();
  }
}
