/*
 * Supplies day-page fragments to a view pager, one CalendarDayFragment for each of a fixed 20000
 * positions. Each position is turned into a date id through DatesServices.getDateByIdx, and when
 * no date comes back the page shows today instead.
 */
package guru.gnom_dev.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.fragments.CalendarDayFragment;

public class CalendarDaysPagerAdapter extends FragmentStatePagerAdapter {

    public CalendarDaysPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Negative positions always open today and skip the date lookup.
        if (position < 0)
            return CalendarDayFragment.newInstance(DateUtils.getTodayId());
        // The second argument is passed as 0 here. A null result falls back to today, so each
        // position still yields a page.
        DateSynchEntity date = DatesServices.getDateByIdx(position, 0);
        if (date == null)
            return CalendarDayFragment.newInstance(DateUtils.getTodayId());

        return CalendarDayFragment.newInstance(date.id);
    }

    @Override
    public int getCount() {
        return 20000;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild its pages on each data change instead of
        // keeping the old fragments.
        return POSITION_NONE;
    }

    public void dispose()
    {

    }
}
