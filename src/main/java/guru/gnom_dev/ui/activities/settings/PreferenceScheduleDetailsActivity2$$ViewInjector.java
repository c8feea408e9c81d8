/*
 * Binds the schedule activity's views to its fields and handlers. inject looks up the month pager
 * and the employee panel in the source, stores the pager in the target's field, and routes the
 * panel's clicks to the target's employeeShortcutPanel method.
 */
package guru.gnom_dev.ui.activities.settings;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import guru.gnom_dev.R;

// Generated code from Butter Knife. Do not modify!
@SuppressWarnings("unchecked")
public class PreferenceScheduleDetailsActivity2$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final guru.gnom_dev.ui.activities.settings.PreferenceScheduleDetailsActivity2 target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pagerMonths, "field 'pagerMonths'");
    target.pagerMonths = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.employeeShortcutPanel, "method 'employeeShortcutPanel'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.employeeShortcutPanel();
        }
      });
  }

  /**
   * Clears only the pager field; the click listener set in inject stays attached to the panel
   * view.
   */
  public static void reset(guru.gnom_dev.ui.activities.settings.PreferenceScheduleDetailsActivity2 target) {
    target.pagerMonths = null;
  }
}
