/*
 * Binds PreferenceScheduleDetailsActivity views on top of the base binding: an optional
 * pagerMonths ViewPager, and a required employeeShortcutPanel whose debounced clicks call
 * target.employeeShortcutPanel(). unbind clears both and then calls the base unbind, and can
 * succeed only once.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceScheduleDetailsActivity_ViewBinding extends PreferenceScheduleDetailsActivityBase_ViewBinding {
  private PreferenceScheduleDetailsActivity target;

  private View employeeShortcutPanelView;

  public PreferenceScheduleDetailsActivity_ViewBinding(
          PreferenceScheduleDetailsActivity target) {
    // Uses the window's decor view as the root for finding views.
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceScheduleDetailsActivity_ViewBinding(final PreferenceScheduleDetailsActivity target,
                                                       View source) {
    super(target, source);
    this.target = target;

    // This is an optional lookup, so pagerMonths stays null when the layout lacks that id.
    target.pagerMonths = Utils.findOptionalViewAsType(source, R.id.pagerMonths, "field 'pagerMonths'",
            ViewPager.class);
    View view;
    // This is a required lookup, so it throws if the layout has no employeeShortcutPanel.
    view = Utils.findRequiredView(source, R.id.employeeShortcutPanel, "method 'employeeShortcutPanel'");
    employeeShortcutPanelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.employeeShortcutPanel();
      }
    });
  }

  @Override
  public void unbind() {
    PreferenceScheduleDetailsActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pagerMonths = null;

    employeeShortcutPanelView.setOnClickListener(null);
    employeeShortcutPanelView = null;
    super.unbind();
  }
}
