/*
 * Hosts a ViewPager whose pages are week tables, with the page position serving as the week index.
 * The pager is set up once, after the view exists. A page swipe reports the new week's start
 * through onWeekChanged, and a date click inside a week table reports that day through
 * onDateChanged as a WHEEL selection. onDateChanged(boolean) moves the pager back to the current
 * date's week, and onResume refreshes the pages and re-applies the current date.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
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
import guru.gnom_dev.ui.adapters.CalendarWeekTablePagerAdapter;
import guru.gnom_dev.ui.adapters.OnCalendarClickListener;

public class CalendarWeekTablePagerFragment extends CalendarFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        super.onCreateView(inflater, container, bundle);

        return inflater.inflate(R.layout.fragment_calendar_week_table_pager, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the week pages on every resume, then moves the pager to the current date with
        // CODE as the source.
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
        // Skipped while not attached, because getChildFragmentManager needs a host.
        if (!isAdded())
            return;
        if (pagerWeeks != null) {
            if (pagerWeeks.getAdapter() == null) {
                // The adapter is created only once, so a repeated call does not add a second page
                // listener.
                pagerWeeks.setOffscreenPageLimit(1);
                pagerWeeks.setAdapter(new CalendarWeekTablePagerAdapter(getChildFragmentManager(),
                        new OnCalendarClickListener() {
                            @Override
                            public void onCalendarClick(Long ticks) {
                                CalendarWeekTablePagerFragment.this.onDateChanged(DateUtils.getDayId(ticks), SelectionSource.WHEEL);
                            }
                        }));
                pagerWeeks.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // The page position is passed to getWeekStartByIdx as a week index.
                        onWeekChanged(DatesServices.getWeekStartByIdx(position));
                    }
                });
            }
            pagerWeeks.setVisibility(View.VISIBLE);
        }
    }

    //region Overriden
    @Override
    public void onDestroyView() {
        if (pagerWeeks != null) {
            // The adapter and listeners are released so that the destroyed view keeps no page
            // fragments alive.
            pagerWeeks.setAdapter(null);
            pagerWeeks.clearOnPageChangeListeners();
            pagerWeeks = null;
        }
        super.onDestroyView();
    }
    //endregion

    //region movement
    @Override
    protected void onDateChanged(boolean relative) {
        DateSynchEntity date = getCurrent();

        // The second argument is the smooth-scroll flag, so relative moves animate.
        if (pagerWeeks != null && date != null)
            pagerWeeks.setCurrentItem(date.getWeekIdx(), relative);
    }

    //endregion

    @Nullable
    @BindView(R.id.calendar_weeks)
    ViewPager pagerWeeks;


}
