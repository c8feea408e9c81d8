/*
 * Shared date-tracking logic for calendar fragments: it keeps the currently shown day, restores it
 * from arguments or saved state, and syncs it with other views through the CALENDAR_DATE_CHANGED
 * preference. A preference listener, registered on resume and removed when the view is destroyed,
 * reacts to date, refresh and view-type keys by calling onDateChanged. That method loads the day
 * and calls the onDateChanged(boolean) hook. The changing flag keeps this flow from re-entering
 * itself.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;

import rx.functions.Action0;

public class CalendarFragmentBase extends GnomFragment {

    public static final int WORKING_HOURS_ACTIVITY = 156;
    private DateSynchEntity current;

    @Override
    protected void onHandleArguments(Bundle args) {
        super.onHandleArguments(args);
        // The BUNDLE_TICKS argument holds a day id; today's id is used when it is absent.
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
            // Zero means nothing was saved, so the date from the arguments stays.
            int lastDateId = savedInstanceState == null ? 0 : savedInstanceState.getInt("currentDateId");
            if (lastDateId != 0) {
                current = DatesServices.getDate(lastDateId);
            }
            return null;
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // There is no resolved date to show, so the app is restarted and the listener is left
        // unregistered.
        if (current == null) {
            GnomApplication.restart(getContext());
            return;
        }
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getActivity(), onPhoneStateListener);
    }

    @Override
    public void onDestroyView() {
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getActivity(), onPhoneStateListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CalendarClickAdapter.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean changing;

    /**
     * Publishes the target day at once, then 100 ms later, on the calling thread's looper,
     * publishes the exact time as GOTO_EVENT.
     */
    public void scrollToDateTime(long ticks) {
        ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", DateUtils.getDayId(ticks));
        // Reset first so listeners are notified even when the same event is requested again
        new Handler().postDelayed(() -> {
            ExtendedPreferences.setLong("GOTO_EVENT", 0);
            ExtendedPreferences.setLong("GOTO_EVENT", ticks);

        }, 100);
    }

    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sharedPreferences, key) -> {
        // Events arriving while the fragment is hidden or detached are ignored.
        if(isHidden() || !isAdded()) return;
        try {
            switch (key) {
                case "CALENDAR_DATE_CHANGED":
                    int newDay = ExtendedPreferences.getInt("CALENDAR_DATE_CHANGED", 0);
                    // Only a different day triggers a change, so the echo of this fragment's own
                    // write in onDateChanged is skipped.
                    if(newDay != 0 && current.id != newDay) {
                        onDateChanged(newDay, SelectionSource.WHEEL);
                    }
                    break;

                case "update_gui":
                case "update_cal_ui":
                    // Re-applies the current day to refresh the view without moving it.
                    onDateChanged(current.id, SelectionSource.WHEEL);
                    break;

                case "CalendarViewType":
                    if (current != null) {
                        onDateChanged(current.id, SelectionSource.WHEEL);
                    }
                    break;

                case "scroll_calendar_to_event":
                    long ticks;
                    ticks = ExtendedPreferences.getLong("scroll_calendar_to_event", 0);
                    // A zero or negative value means there is no target time.
                    if (ticks > 0) {
                        scrollToDateTime(ticks);
                    }
                    break;
            }
        } catch (IllegalStateException e) {
            ErrorServices.save(e);
        }
    };

    protected DateSynchEntity getCurrent() {
        return current;
    }

    /**
     * Hook for subclasses, called after current is updated; isUser is false only when the change
     * came from CODE.
     */
    protected void onDateChanged(boolean isUser) {

    }

    protected enum SelectionSource {
        WHEEL, PAGER, CODE
    }
    protected void onDateChanged(Integer dateId, SelectionSource selectionSource) {
        changing(() -> {
            // Null, zero and ids below 19990101 are rejected, so only yyyyMMdd-style ids load a
            // date.
            if (dateId != null && dateId != 0 && dateId >= 19990101) {
                current = DatesServices.getDate(dateId);
                onDateChanged(selectionSource != SelectionSource.CODE);
                ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", current.id);
            }
        });
    }

    protected void onWeekChanged(DateSynchEntity dateSynchEntity) {
        if (getCurrent() == null) {
            return;
        }

        // The week difference times seven shifts the current index by whole weeks; for example,
        // weeks 10 to 12 give diff 2 and idx plus 14.
        int diff = dateSynchEntity.getWeekIdx() - getCurrent().getWeekIdx();

        onDateChanged(DatesServices.getDateByIdx(current.idx + diff * 7, 0).id, SelectionSource.WHEEL);
    }

    /**
     * Runs the action only when no other change is in progress. A nested call is dropped, not
     * queued, and the finally block clears the flag even if the action throws.
     */
    protected void changing(Action0 action) {
        if (!changing) {
            try {
                changing = true;
                action.call();
            } finally {
                changing = false;
            }
        }
    }
}
