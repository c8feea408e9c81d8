/*
 * Runs a calendar day screen made of two linked pagers: a week ruler strip and a day pager, whose
 * page positions are date indexes from DatesServices. setupPagers is called from both
 * onViewCreated and onResume but only creates an adapter for a pager that has none, so repeated
 * calls do not rebuild anything. Day swipes, ruler taps and week swipes are all passed to the base
 * class's onDateChanged or onWeekChanged, and the onDateChanged(boolean) override moves both
 * pagers and the ruler highlight to the current date. A preference listener, registered in
 * onCreateView and removed in onDestroyView, resizes the ruler.
 */
package guru.gnom_dev.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.adapters.CalendarDaysPagerAdapter;
import guru.gnom_dev.ui.adapters.CalendarWeeksPagerOnDayWidgetAdapter;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;

public class CalendarDayPagerFragment extends CalendarFragmentBase {

    /**
     * Filled by an optional lookup, so this stays null when the layout has no such view; every use
     * checks it for null first.
     */
    @BindView(R.id.calendar_weeks)
    ViewPager pagerWeeks;

    @BindView(R.id.calendar_days)
    ViewPager pagerDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            super.onCreateView(inflater, container, savedInstanceState);
            // Registered before inflating; the matching unregister is in onDestroyView, so the
            // listener lives exactly as long as the view.
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);
            return inflater.inflate(R.layout.fragment_calendar_day_pager, container, false);
        } catch (Exception e) {
            // Any failure is saved, and null is returned, so the fragment then has no view.
            ErrorServices.save(e);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the view was ready before the fragment was added, since
        // setupPagers returns early while isAdded is false.
        setupPagers();
        if (pagerWeeks.getAdapter() != null) {
            ((CalendarWeeksPagerOnDayWidgetAdapter) pagerWeeks.getAdapter()).updateUseServices();
            pagerWeeks.getAdapter().notifyDataSetChanged();
        }
        // Re-applies the stored selection with source CODE so both pagers match it after resuming.
        if (getCurrent() != null)
            onDateChanged(getCurrent().id, SelectionSource.CODE);
    }

    /**
     * Only the "update_gui" key triggers a ruler resize. A null key makes the string switch throw,
     * and that is caught and saved like any other failure.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sharedPreferences, key) -> {
        try {
            switch (key) {
                case "update_gui" -> setDayRulerAppearance();
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDayRulerAppearance();
        setupPagers();
    }

    /**
     * The height is chosen in priority order: the max time slot setting wins, then employee
     * columns, then the default. With the time slot off and two employee columns, the ruler takes
     * the "when_emps" height and gets elevation 0; with no employee columns, it gets the panel
     * elevation.
     */
    private void setDayRulerAppearance() {
        if (pagerWeeks != null) {
            boolean showEmpCol = ChildAccountEntity.getShowCalendarEmployeeColumnsCount() != 0;

            ViewGroup.LayoutParams lp = pagerWeeks.getLayoutParams();
            lp.height = getContext().getResources().getDimensionPixelSize(SettingsServices.canUseMaxTimeSlot() ? R.dimen.calendar_day_ruler_height_with_time : showEmpCol ? R.dimen.calendar_day_ruler_height_when_emps : R.dimen.calendar_day_ruler_height);
            pagerWeeks.setLayoutParams(lp);
            ViewCompat.setElevation(pagerWeeks, showEmpCol ? 0 : getContext().getResources().getDimensionPixelSize(R.dimen.calendar_panel_elevation));
        }
    }

    private void setupPagers() {
        // The adapters need getChildFragmentManager and getActivity, which are only usable once
        // the fragment is added.
        if (!isAdded())
            return;

        if (pagerDays != null) {
            if (pagerDays.getAdapter() == null) {
                pagerDays.setVisibility(View.VISIBLE);
                pagerDays.setOffscreenPageLimit(1);

                // Pager positions equal DateSynchEntity.idx, so today's idx is the page asked for
                // here.
                DateSynchEntity today = DatesServices.getDate(DateUtils.getTodayId());
                pagerDays.setCurrentItem(today.idx, false);

                pagerDays.setAdapter(new CalendarDaysPagerAdapter(getChildFragmentManager()));
                pagerDays.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Turns the page position back into a date; the null check skips positions
                        // that have no date entry.
                        DateSynchEntity date = DatesServices.getDateByIdx(position, 0);
                        if (date != null)
                            onDateChanged(date.id, SelectionSource.PAGER);
                    }
                });
            }
        }

        if (pagerWeeks != null) {
            if (pagerWeeks.getAdapter() == null) {
                // A tap and a long press both select the tapped day with source WHEEL. The long
                // press also opens the date menu and returns false.
                final CalendarWeeksPagerOnDayWidgetAdapter adapter = new CalendarWeeksPagerOnDayWidgetAdapter(getActivity(), new CalendarWeeksPagerOnDayWidgetAdapter.OnCalendarClickListener() {
                    @Override
                    public void onCalendarClick(Long dateTicks) {
                        onDateChanged(DateUtils.getDayId(dateTicks), SelectionSource.WHEEL);
                    }

                    @Override
                    public boolean onCalendarLongClick(Long dateTicks) {
                        onDateChanged(DateUtils.getDayId(dateTicks), SelectionSource.WHEEL);
                        onDateLongClick(dateTicks);
                        return false;
                    }
                });
                pagerWeeks.setOffscreenPageLimit(1);
                pagerWeeks.setAdapter(adapter);
                pagerWeeks.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Week swipes report only the start of the week at that index; they do not
                        // select a day.
                        onWeekChanged(DatesServices.getWeekStartByIdx(position));
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Each adapter is disposed and detached, its listeners are cleared, and the field is
        // nulled. Later callbacks such as onDateChanged and setDayRulerAppearance then stop at
        // their null checks.
        if (pagerDays != null) {
            CalendarDaysPagerAdapter adapter = (CalendarDaysPagerAdapter) pagerDays.getAdapter();
            if (adapter != null)
                adapter.dispose();
            pagerDays.setAdapter(null);
            pagerDays.clearOnPageChangeListeners();
            pagerDays = null;
        }

        if (pagerWeeks != null) {
            CalendarWeeksPagerOnDayWidgetAdapter adapter = (CalendarWeeksPagerOnDayWidgetAdapter) pagerWeeks.getAdapter();
            if (adapter != null) {
                adapter.dispose();
            }
            pagerWeeks.setAdapter(null);
            pagerWeeks.clearOnPageChangeListeners();
            pagerWeeks = null;
        }

        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);
        super.onDestroyView();
    }

    @Override
    protected void onDateChanged(boolean forceScroll) {
        DateSynchEntity date = getCurrent();
        if (pagerWeeks == null || date == null)
            return;

        CalendarWeeksPagerOnDayWidgetAdapter adapter = ((CalendarWeeksPagerOnDayWidgetAdapter) pagerWeeks.getAdapter());
        pagerDays.setCurrentItem(date.idx, forceScroll);
        pagerWeeks.setCurrentItem(date.getWeekIdx(), forceScroll);
        adapter.setCurrentItem(date.getTicks());
    }

    private void onDateLongClick(Long dateTicks) {
        // The menu is skipped when more than one employee is selected; for example, a selection of
        // {3, 7} returns here. A null or single-employee selection goes on to the menu.
        int dayId = DateUtils.getDayId(dateTicks);
        int[] selectedEmpIds = ChildAccountEntity.getSelectedAsArray();
        if (selectedEmpIds != null && selectedEmpIds.length > 1)
            return;
        DateSynchEntity date = DatesServices.getDate(dayId);
        CalendarClickAdapter.showMenuOnDateLongClick(getActivity(), date);
    }
}
