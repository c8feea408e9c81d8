/*
 * Binds the pagerWeeks field of CalendarWeekPagerFragment to the ViewPager with id
 * R.id.calendar_weeks and clears that field again on unbind.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CalendarWeekPagerFragment_ViewBinding implements Unbinder {
  private CalendarWeekPagerFragment target;

  @UiThread
  public CalendarWeekPagerFragment_ViewBinding(CalendarWeekPagerFragment target, View source) {
    this.target = target;

    // The optional lookup leaves pagerWeeks null when the layout lacks that id; setupPagers and
    // onDestroyView check for this.
    target.pagerWeeks = Utils.findOptionalViewAsType(source, R.id.calendar_weeks, "field 'pagerWeeks'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarWeekPagerFragment target = this.target;
    // Unbinding twice throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pagerWeeks = null;
  }
}
