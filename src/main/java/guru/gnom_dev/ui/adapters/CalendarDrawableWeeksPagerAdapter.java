/*
 * Supplies week-page fragments to a view pager. Each position becomes a week-start date through
 * DatesServices.getWeekStartByIdx, and that date's id goes to CalendarWeekFragment together with
 * the shared click listener. The page count is fixed at 20000.
 */
package guru.gnom_dev.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.ui.fragments.CalendarWeekFragment;

public class CalendarDrawableWeeksPagerAdapter extends FragmentStatePagerAdapter {

    public OnCalendarClickListener clickListener;

    public CalendarDrawableWeeksPagerAdapter(FragmentManager fm, OnCalendarClickListener clickListener) {
        super(fm);
        this.clickListener = clickListener;
    }

    @Override
    public Fragment getItem(int position) {
        return CalendarWeekFragment.newInstance(DatesServices.getWeekStartByIdx(position).id, clickListener);
    }

    @Override
    public int getCount() {
        return 20000;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE forces each page to be rebuilt on notifyDataSetChanged.
        return POSITION_NONE;
    }
}
