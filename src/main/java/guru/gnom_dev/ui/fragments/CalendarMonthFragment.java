/*
 * Month calendar page that shows months in a ViewPager and keeps its current date in step with
 * other calendar views through shared preferences. Changes to CALENDAR_DATE_CHANGED move the pager
 * to the new month, update_gui refreshes its pages, and picking a day in the pager publishes that
 * day. onDateChanged is the single path that moves the pager and is guarded by the changing flag.
 * Page swipes set current directly and publish UPDATE_CALENDAR_TITLE. The listener lives from
 * attach to detach; the pager adapter is built on resume and disposed with the view.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.adapters.CalendarMonthsPagerAdapter;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;

import java.util.ArrayList;

import rx.functions.Action0;

public class CalendarMonthFragment extends GnomFragment {

    private boolean changing;
    /**
     * Current day, set from arguments, saved state, the listener path and page swipes.
     */
    private DateSynchEntity current;

    @BindView(R.id.pagerMonths)
    ViewPager pagerMonths;

    private SharedPreferences.OnSharedPreferenceChangeListener onExtendedPrefsChangedListener = (sharedPreferences, key) -> {
        if(isHidden() || !isAdded()) return;
        try {
            switch (key) {
                case "CALENDAR_DATE_CHANGED":
                    updateCurrentDate(SelectionSource.WHEEL);
                    break;

                case "update_gui":
                    // Read into a local because pagerMonths is nulled when the view is destroyed.
                    ViewPager pager = pagerMonths;
                    if (pager != null && pager.getAdapter() != null) {
                        pagerMonths.getAdapter().notifyDataSetChanged();
                    }
                    break;
            }
        } catch (IllegalStateException e) {
        }
    };

    /**
     * Moves to the published day only when its month differs from the current one, so day changes
     * inside the shown month leave the pager alone.
     */
    private void updateCurrentDate(SelectionSource selectionSource) {
        int newDay = ExtendedPreferences.getInt("CALENDAR_DATE_CHANGED", 0);
        // Day ids are yyyyMMdd, so dividing by 100 compares year and month only
        if (newDay != 0 && current.id / 100 != newDay / 100) {
            onDateChanged(newDay, selectionSource);
        }
    }

    /**
     * Passes the starting day id as BUNDLE_TICKS, which onHandleArguments reads back.
     */
    public static CalendarMonthFragment newInstance(int dayId) {
        CalendarMonthFragment fragment = new CalendarMonthFragment();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_TICKS", dayId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onHandleArguments(Bundle args) {
        current = DatesServices.getDate(getArguments().getInt("BUNDLE_TICKS", DateUtils.getTodayId()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null && current != null) {
            outState.putInt("currentDateId", current.id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // After recreation, a saved id overrides the argument date; zero means none was saved.
            int lastDateId = savedInstanceState == null ? 0 : savedInstanceState.getInt("currentDateId");
            if (lastDateId != 0) {
                current = DatesServices.getDate(lastDateId);
            }
            // The create-done event is tracked in the finally block, so it is logged even when
            // inflation fails and null is returned.
            TrackUtils.onActionSpecial(this, "MonthCalendarFragmentCreate");
            return inflater.inflate(R.layout.fragment_calendar_month, container, false);
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        } finally {
            TrackUtils.onActionSpecial(this, "MonthCalendarFragmentCreateDone");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // When shown again, it catches up on any date published while hidden and jumps there
            // without animation.
            updateCurrentDate(SelectionSource.CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // There is no resolved date, so the app is restarted instead of building the pager.
        if (current == null) {
            GnomApplication.restart(getContext());
            return;
        }
        setupPager();
        if (pagerMonths.getAdapter() != null) {
            pagerMonths.getAdapter().notifyDataSetChanged();
        }
        // Jumps to the current month without animation.
        onDateChanged(current.id, SelectionSource.CODE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach, so the listener follows attachment rather than
        // the view; the listener itself still checks isAdded and hidden.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);
        onExtendedPrefsChangedListener = null;
    }

    @Override
    protected void updateParameters(Bundle args) {
        // A missing dayId becomes 0, which onDateChanged ignores.
        if (args != null) {
            onDateChanged(args.getInt("dayId", 0), SelectionSource.CODE);
        }
    }

    private void setupPager() {
        // Builds the adapter only once per view, so repeated resumes reuse it.
        if (pagerMonths.getAdapter() == null) {
            CalendarMonthsPagerAdapter adapter = new CalendarMonthsPagerAdapter(getActivity(),
                    new CalendarClickAdapter((MainActivity) getActivity()) {
                @Override
                public void onChangeDate(long ticks) {
                    // Picking a day switches the month view back to the day view and leaves other views
                    // unchanged.
                    if (DeviceBasedPreferences.getInt("CalendarViewType", 0) == MainActivity.CALENDAR_VIEW_MONTH) {
                        DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_DAY);
                    }
                    // Reset first so listeners are notified even when the same day is selected again
                    ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", 0);
                    ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", DateUtils.getDayId(ticks));
                }

                @Override
                public void onContextMenuClick(View view, ArrayList<BookingSynchEntity> events, long ticks, int position) {
                    // A long press opens the date menu for that day; the events and position are
                    // not used.
                    CalendarMonthFragment.this.onDateLongClick(DatesServices.getDate(DateUtils.getDayId(ticks)));
                }
            });
            // Keeps one page on each side of the shown month ready.
            pagerMonths.setOffscreenPageLimit(1);
            pagerMonths.setAdapter(adapter);
            pagerMonths.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // A swipe to a month makes its first day current and republishes the title.
                    // current is set directly, not through onDateChanged, so the pager is not
                    // moved again.
                    int[] yearAndMonth = DateUtils.getYearAndMonthByMonthIdx(position);
                    DateSynchEntity date = DatesServices.getDate(Integer.valueOf(yearAndMonth[0]),
                            Integer.valueOf(yearAndMonth[1]), Integer.valueOf(1));
                    if (date != null && date.id != 0) {
                        ExtendedPreferences.setInt("UPDATE_CALENDAR_TITLE", date.id);
                        CalendarMonthFragment.this.current = date;
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Disposes the adapter and drops the pager's listeners before the view goes, then nulls
        // pagerMonths, which the update_gui branch checks.
        if (pagerMonths != null) {
            CalendarMonthsPagerAdapter adapter = (CalendarMonthsPagerAdapter) pagerMonths.getAdapter();
            if (adapter != null) {
                adapter.dispose();
            }
            pagerMonths.setAdapter(null);
            pagerMonths.clearOnPageChangeListeners();
            pagerMonths = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CalendarClickAdapter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the day and moves the pager to its month, smooth-scrolling unless the change came from
     * CODE.
     */
    public void onDateChanged(Integer dateId, SelectionSource selectionSource) {
        changing(() -> {
            if (dateId != null && dateId != 0) {
                DateSynchEntity date = current = DatesServices.getDate(dateId);
                pagerMonths.setCurrentItem(DateUtils.getMonthIdx(date.id), selectionSource != SelectionSource.CODE);
            }
        });
    }

    private void onDateLongClick(DateSynchEntity date) {
        CalendarClickAdapter.showMenuOnDateLongClick(getActivity(), date);
    }

    private void changing(Action0 action) {
        if (!changing) {
            try {
                changing = true;
                action.call();
            } finally {
                changing = false;
            }
        }
    }

    public void refreshView() {
    }

    /**
     * Only CODE is told apart here: it turns off smooth scrolling.
     */
    private enum SelectionSource {
        WHEEL, PAGER, CODE
    }
}
