/*
 * Keeps the online-booking date store in step with local dates across the booking window: today
 * through the configured booking period plus 40 days. A full rebuild runs at most once a day when
 * sync starts, and changed bookings refresh only their own dates. Everything is skipped unless
 * online booking is set up and this device may process it. getChanges and getEntityDA hand the
 * store to the base sync logic.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;

import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.db.OnlineDatesDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.OnlineDateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class OnlineDatesServices extends SynchService {
    @Override
    protected boolean setStartSynchFlag(boolean[] hasNew) {
        long forcedLoad = ExtendedPreferences.getLong("LAST_ONLINE_DATES_FULL_SYNCH", 0L);
        // More than a day (86400000 ms) since the last full rebuild forces one. The timestamp is
        // only saved when updateAll actually rebuilds, so with online booking off the check
        // repeats on every start.
        if (System.currentTimeMillis() - forcedLoad > 86400000L) {
            updateAll("DailySynch");
        }

        return super.setStartSynchFlag(hasNew);
    }

    public static boolean shouldUpdateDatesForOnlineBooking() {
        return usesOnlineBooking() && DeviceServices.canProcessOnlineBooking();
    }

    public static boolean usesOnlineBooking() {
        // Needs both a non-empty "myPageURL" setting and the payment plan allowing online booking.
        return !TextUtils.isEmpty(SettingsServices.get("myPageURL", null)) && PaymentLogic.canUseOnlineBooking(null);
    }

    // Dates for all period to book services
    public static int getDaysCountToSendForOnlineBooking() {
        return OrderServices.getBookingPeriodData().getDayCountFromToday() + 40;
    }

    public static OnlineDateSynchEntity fromDate(DateSynchEntity date, String groupServices) {
        OnlineDateSynchEntity onlineDate = new OnlineDateSynchEntity();
        onlineDate.id = date.id;
        onlineDate.employeeId = date.employeeId;
        // Dates without available periods get an empty string rather than their stored value.
        onlineDate.setAvailablePeriods(date.hasAvailablePeriods() ? date.getAvailablePeriods() : "");
        onlineDate.groupServices = groupServices;

        return onlineDate;
    }

    // Update stored online dates data
    public static void updateAll(String reason) {
        if (shouldUpdateDatesForOnlineBooking()) {
            int from = DateUtils.getTodayId();
            // Example: a 30-day booking period gives a window of 70 days, so to is the day id of
            // now plus 70 × 86400000 ms.
            int to = DateUtils.getDayId(System.currentTimeMillis() + getDaysCountToSendForOnlineBooking() * 86400000L);

            // Clear stored online dates before refilling them
            OnlineDatesDA.getInstance().deleteAll();
            // Ensures date records exist up to the window end before the range is read.
            DatesServices.ensureDateCreated(to, true);

            List<DateSynchEntity> dates = DatesDA.getInstance().getDatesRange(from, to, ChildAccountServices.getEmpsToSendAvailableTimeData());
            Map props = new HashMap<>();

            // The same props map is then filled with the range and reason for tracking; the
            // rebuild time is recorded before tracking.
            DatesServices.fillDatesEventsData(dates, true, props);
            ExtendedPreferences.setLong("LAST_ONLINE_DATES_FULL_SYNCH", System.currentTimeMillis());

            props.put("from", from + "");
            props.put("to", to + "");
            props.put("count", dates.size() + "");
            props.put("reason", reason);

            TrackUtils.onAction("OnlineDatesServices", "UpdateAll", props);
        }
    }

    // Update stored online dates data for the given dates
    public static void update(List<DateSynchEntity> datesToUpdate) {
        // Unlike updateAll, nothing is deleted; only the given dates that fall within today
        // through the window end are refreshed.
        if (shouldUpdateDatesForOnlineBooking()) {
            int from = DateUtils.getTodayId();
            int to = DateUtils.getDayId(System.currentTimeMillis() + getDaysCountToSendForOnlineBooking() * 86400000L);

            DatesServices.ensureDateCreated(to, true);

            List<DateSynchEntity> dates = new ArrayList<>();
            // The loop runs from the end, so accepted dates are collected in reverse order.
            for (int i = datesToUpdate.size() - 1; i >= 0; i--) {
                DateSynchEntity date = datesToUpdate.get(i);
                if (from <= date.id && date.id <= to)
                    dates.add(date);
            }
            DatesServices.fillDatesEventsData(dates, true);
        }
    }

    public static void updateOnBookings(List<BookingSynchEntity> bookings) {
        // Does nothing until the first data load has finished.
        if (ExtendedPreferences.getBool("first_dataload_done", false)) {
            update(getDatesForBookings(bookings));
        }
    }

    private static List<DateSynchEntity> getDatesForBookings(List<?> bookingsSynch) {
        // Empty or null input, or online booking being off, yields an empty list.
        if (bookingsSynch == null || bookingsSynch.size() == 0 || !shouldUpdateDatesForOnlineBooking()) {
            return new ArrayList<>();
        }

        int to = DateUtils.getDayId(System.currentTimeMillis() + getDaysCountToSendForOnlineBooking() * 86400000L);
        DatesServices.ensureDateCreated(to, true);

        List<DateSynchEntity> dates = new ArrayList<>();
        HashSet<String> uniqueDates = new HashSet<>();
        // The list is cast unchecked, so every element must be a BookingSynchEntity.
        for (BookingSynchEntity booking : (List<BookingSynchEntity>) bookingsSynch) {
            if (booking.isNonScheduled())
                continue;

            // Non-scheduled bookings and bookings past the window end are skipped; earlier ones
            // still pass here and are dropped later by update.
            int bookingDate = DateUtils.getDayId(booking.getStartDt());
            if (bookingDate > to)
                continue;
            int[] emps = booking.getEmployeeArray();
            List<DateSynchEntity> bookingDates = DatesDA.getInstance().getDates(bookingDate, emps);
            for (DateSynchEntity date : bookingDates)
                if (uniqueDates.add("" + date.id + date.employeeId))
                    dates.add(date);
        }

        return dates;
    }

    @Override
    protected List<BaseSynchEntity> getChanges() {
        // The double cast through List<?> converts the list's element type without copying it.
        return (List<BaseSynchEntity>) (List<?>) OnlineDatesDA.getInstance().getChangedItems();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return OnlineDatesDA.getInstance();
    }
}
