/*
 * Hosts a ViewPager of weeks supplied by CalendarDrawableWeeksPagerAdapter and keeps the page in
 * step with the base fragment's current date. Swiping to a page turns its index into a week start
 * and reports it through onWeekChanged. A click inside a week reports its day through
 * onDateChanged with the WHEEL source. When onDateChanged(smooth) is called, the pager moves to
 * the current date's week index. onViewCreated installs the adapter and listener once, and
 * onDestroyView removes them.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.adapters.CalendarDrawableWeeksPagerAdapter;
import guru.gnom_dev.ui.adapters.OnCalendarClickListener;

public class CalendarWeekPagerFragment extends CalendarFragmentBase {

    @BindView(R.id.calendar_weeks)
    ViewPager      pagerWeeks;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view returned by super is discarded; only the pager layout is used.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_calendar_week_pager, container, false);
    }

    @Override
    public void onResume() {
        Log.d("GNOM_PERF", "017:" + System.currentTimeMillis());
        super.onResume();
        // Refreshes the week pages, then reapplies the current date with the CODE source.
        if (pagerWeeks.getAdapter() != null)
            pagerWeeks.getAdapter().notifyDataSetChanged();

        if (getCurrent() != null)
            onDateChanged(getCurrent().id, SelectionSource.CODE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupPagers();
    }

    private void setupPagers() {
        // getChildFragmentManager needs an attached fragment, so setup stops early when the
        // fragment is not added.
        if (!isAdded())
            return;

        // Checking for an existing adapter makes setup run once per view, so the page listener is
        // never added twice.
        if (pagerWeeks != null && pagerWeeks.getAdapter() == null) {
            // Keeps one week on each side of the visible one alive.
            pagerWeeks.setOffscreenPageLimit(1);
            pagerWeeks.setAdapter(new CalendarDrawableWeeksPagerAdapter(getChildFragmentManager(), new OnCalendarClickListener() {

                @Override
                public void onCalendarClick(Long x) {
                    onDateChanged(DateUtils.getDayId(x), SelectionSource.WHEEL);
                }
            }));
            pagerWeeks.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The page position is used as the week index, the same value getWeekIdx
                    // supplies in onDateChanged(boolean).
                    DateSynchEntity weekStart = DatesServices.getWeekStartByIdx(position);
                    CalendarWeekPagerFragment.this.onWeekChanged(weekStart);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (pagerWeeks != null) {

            // Detaching the adapter and listeners stops page callbacks from reaching a fragment
            // whose view is gone.
            pagerWeeks.setAdapter(null);
            pagerWeeks.clearOnPageChangeListeners();
            pagerWeeks = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void onDateChanged(boolean smooth) {
        DateSynchEntity e = getCurrent();
        if (pagerWeeks != null && e != null) {
            pagerWeeks.setCurrentItem(e.getWeekIdx(), smooth);
        }
    }
}
