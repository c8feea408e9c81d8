/*
 * Wires the fragment's two ViewPager fields to the calendar_weeks and calendar_days views inside
 * the inflated view. Both lookups are optional, so a missing view leaves its field null.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CalendarDayPagerFragment_ViewBinding implements Unbinder {
    private CalendarDayPagerFragment target;

    public CalendarDayPagerFragment_ViewBinding(CalendarDayPagerFragment target, View source) {
        this.target = target;

        target.pagerWeeks = Utils.findOptionalViewAsType(source, R.id.calendar_weeks, "field 'pagerWeeks'", ViewPager.class);
        target.pagerDays = Utils.findOptionalViewAsType(source, R.id.calendar_days, "field 'pagerDays'", ViewPager.class);
    }

    @Override
    public void unbind() {
        CalendarDayPagerFragment target = this.target;
        // Unbinding twice throws, because the first call clears target; the fields are nulled only
        // on that first call.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pagerWeeks = null;
        target.pagerDays = null;
    }
}
