/*
 * Shows one week of the calendar in a CalendarWeekWidget, for a day id passed in through the
 * fragment arguments. newInstance stores that id and the click callback, onHandleArguments turns
 * the id into weekStartDate, and onResume redraws the widget for that date. onViewCreated wires
 * the widget to a CalendarClickAdapter, which forwards date changes to the callback and opens a
 * date menu for day ruler long clicks. It also registers a preferences listener whose "update_gui"
 * key reruns onResume. onDestroyView undoes this wiring and clears the widget and the date.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.adapters.OnCalendarClickListener;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;
import guru.gnom_dev.ui.controls.CalendarWeekWidget;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CalendarWeekFragment extends GnomFragment
{
    private static final String BUNDLE_CALENDAR = "BUNDLE_CALENDAR";
    /**
     * Set only by newInstance and not stored in the arguments bundle, so a fragment created any
     * other way has none; onChangeDate then skips the call.
     */
    private OnCalendarClickListener clickListener;
    private CalendarClickAdapter      calendarClickListener;
    // Refreshes the week when a GUI update is signalled through the extended preferences
    private SharedPreferences.OnSharedPreferenceChangeListener onExtendedPrefsChangedListener = (sharedPreferences, key) -> {
        // Any IllegalStateException raised by the forced refresh is swallowed, so a signal that
        // arrives while the fragment cannot refresh is simply dropped.
        try {
            switch (key)
            {
                case "update_gui":
                    // Calls onResume directly to rerun the widget refresh outside the normal
                    // lifecycle order.
                    onResume();
                    return;
            }
        } catch (IllegalStateException x) {
            return;
        }
    };
    /**
     * Resolved from the day id in the arguments and cleared in onDestroyView.
     */
    private DateSynchEntity        weekStartDate;
    /**
     * Bound as optional, so it is null when the layout lacks R.id.calendar and after
     * onDestroyView; onResume and onDestroyView check for that.
     */
    @BindView(R.id.calendar)
    CalendarWeekWidget             widget;

    private void setCalendarClickListener(OnCalendarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The date is a day id kept in the arguments bundle, while the listener lives only in a field.
     */
    public static CalendarWeekFragment newInstance(int date, OnCalendarClickListener clickListener)
    {
        CalendarWeekFragment f = new CalendarWeekFragment();
        f.setCalendarClickListener(clickListener);
        Bundle b = new Bundle();
        b.putInt(BUNDLE_CALENDAR, date);
        f.setArguments(b);
        return f;
    }


    @Override
    protected void onHandleArguments(Bundle arguments) {
        // A missing argument falls back to 0, which is passed on to DatesServices.getDate
        // unchanged.
        int date = arguments.getInt(BUNDLE_CALENDAR, 0);
        weekStartDate = DatesServices.getDate(date);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle argz)
    {
        return inflater.inflate(R.layout.widget_calendar_week_all, container, false);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (widget != null) {
            widget.notifyDataSetChanged(weekStartDate);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);

        // The process duration comes from the "duration" setting and is taken as minutes.
        widget.setProcessDuration(SettingsServices.getInt("duration", 60, 10), TimeUnit.MINUTES);
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        calendarClickListener = new CalendarClickAdapter((MainActivity)getActivity()) {
            @Override
            public void onChangeDate(long date) {
                if (clickListener != null)
                    clickListener.onCalendarClick(date);
            }
            @Override
            public void onContextMenuClick(View calendarWidget, @Nullable ArrayList<BookingSynchEntity> bookings, long x, int mode) {
                // No bookings means the click was on the day ruler
                if (bookings == null) {
                    onDayRullerLongClick(x);
                } else {
                    super.onContextMenuClick(calendarWidget, bookings, x, mode);
                }
            }
        };
        widget.setOnCalendarClickListener(calendarClickListener);
    }

    private void onDayRullerLongClick(long x) {
        // x is a timestamp, and 0 opens no menu; any other value is reduced to a day id, and the
        // menu is shown for that day's entity.
        if (x == 0) return;
        DateSynchEntity d = DatesServices.getDate(DateUtils.getDayId(x));
        CalendarClickAdapter.showMenuOnDateLongClick(getActivity(), d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go both to the base class and to CalendarClickAdapter's static handler.
        CalendarClickAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // The listener is kept, so onViewCreated registers it again when the view is recreated.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getActivity(), onExtendedPrefsChangedListener);
        // The adapter is disposed before the widget drops it, and widget is nulled so that a later
        // onResume skips the refresh.
        if (widget != null) {
            if (calendarClickListener != null) {
                calendarClickListener.dispose();
                calendarClickListener = null;
            }
            widget.setOnCalendarClickListener(null);
            widget.setOnClickListener(null);
            widget = null;
        }
        weekStartDate = null;

        super.onDestroyView();
    }
}
