/*
 * Binds the eight day-column views of CalendarWeekTableFragment from the inflated layout by
 * resource id, and clears them again on unbind. findViewById returns null for a missing id, so a
 * layout without one of these ids leaves that field null without an error.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import butterknife.Unbinder;

import guru.gnom_dev.R;

public class CalendarWeekTableFragment_ViewBinding implements Unbinder {
  private CalendarWeekTableFragment target;

  public CalendarWeekTableFragment_ViewBinding(CalendarWeekTableFragment target, View source) {
    this.target = target;

    target.day1View = source.findViewById(R.id.day1Layout);
    target.day2View = source.findViewById(R.id.day2Layout);
    target.day3View = source.findViewById(R.id.day3Layout);
    target.day4View = source.findViewById(R.id.day4Layout);
    target.day5View = source.findViewById(R.id.day5Layout);
    target.day6View = source.findViewById(R.id.day6Layout);
    target.day7View = source.findViewById(R.id.day7Layout);
    target.day8View = source.findViewById(R.id.day8Layout);
  }

  @Override
  public void unbind() {
    CalendarWeekTableFragment target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.day1View = null;
    target.day2View = null;
    target.day3View = null;
    target.day4View = null;
    target.day5View = null;
    target.day6View = null;
    target.day7View = null;
    target.day8View = null;
  }
}
