/*
 * Binds the optional ViewPager of CalendarWeekTablePagerFragment; a layout without calendar_weeks
 * leaves pagerWeeks null instead of failing. unbind clears the field and throws
 * IllegalStateException when it is called a second time.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CalendarWeekTablePagerFragment_ViewBinding implements Unbinder {
  private CalendarWeekTablePagerFragment target;

  public CalendarWeekTablePagerFragment_ViewBinding(CalendarWeekTablePagerFragment target,
      View source) {
    this.target = target;

    target.pagerWeeks = Utils.findOptionalViewAsType(source, R.id.calendar_weeks, "field 'pagerWeeks'", ViewPager.class);
  }

  @Override
  public void unbind() {
    CalendarWeekTablePagerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pagerWeeks = null;
  }
}
