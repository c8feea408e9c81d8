/*
 * Binds the month fragment's pager by id as an optional view, so pagerMonths may be null if the
 * layout lacks it; unbind clears it and throws if run twice.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CalendarMonthFragment_ViewBinding implements Unbinder {
    private CalendarMonthFragment target;

    public CalendarMonthFragment_ViewBinding(CalendarMonthFragment target, View source) {
        this.target = target;

        target.pagerMonths = Utils.findOptionalViewAsType(source, R.id.pagerMonths, "field 'pagerMonths'", ViewPager.class);
    }

    @Override
    public void unbind() {
        CalendarMonthFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pagerMonths = null;
    }
}
