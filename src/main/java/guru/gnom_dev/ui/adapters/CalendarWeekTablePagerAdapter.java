/*
 * Supplies table-style week fragments to a view pager. Each of 20000 positions becomes a
 * week-start date through DatesServices.getWeekStartByIdx, and that date's id goes to
 * CalendarWeekTableFragment together with the shared click listener.
 */
package guru.gnom_dev.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.ui.fragments.CalendarWeekTableFragment;
import guru.gnom_dev.ui.adapters.OnCalendarClickListener;

public class CalendarWeekTablePagerAdapter extends FragmentStatePagerAdapter {
    public OnCalendarClickListener clickListener;

    public CalendarWeekTablePagerAdapter(FragmentManager fm, OnCalendarClickListener clickListener) {
        super(fm);
        this.clickListener = clickListener;
    }

    @Override
    public Fragment getItem(int position) {
        return CalendarWeekTableFragment.newInstance(DatesServices.getWeekStartByIdx(position).id, clickListener);
    }

    @Override
    public int getCount() {
        return 20000;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate its pages whenever the data set is reported
        // changed.
        return POSITION_NONE;
    }
}
