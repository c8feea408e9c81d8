/*
 * Formats instants as localized date and time text in the app's chosen time zone, and converts
 * between epoch milliseconds, yyyyMMdd integer day ids, running day indexes, month indexes and
 * counted-noun strings. Four shared Calendar objects, each paired with its own lock object, do the
 * field arithmetic. Pattern-based text goes through format(Date, String, TimeZone, long), which
 * can also swap week-pattern letters for a relative day name. The zone, the name arrays, the hour
 * masks, the cached day starts and the caches of rendered times all live in static fields.
 * ensureInit, reset or setCurrentTimeZone must run before the Calendar-based helpers, because the
 * static initializer creates only the two string caches.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class DateUtils {

    /**
     * Fixed-length spans in milliseconds that ignore daylight-saving shifts. Adding DURATION_DAY
     * across a clock change moves the local time by an hour, whereas addDays uses Calendar.add and
     * keeps it.
     */
    public static final long DURATION_HOUR = 60*60*1000L;
    public static final long DURATION_DAY = 24*DURATION_HOUR;
    public static final long DURATION_WEEK = DURATION_DAY*7L;
    /**
     * A fixed 31 days, not a calendar month. init steps by it from 4 January 2016 and lands on 4
     * Feb, 6 Mar, 6 Apr and so on up to 10 Dec, one day in each month.
     */
    public static final long DURATION_MONTH = DURATION_DAY*31L;

    public static final long DURATION_MINUTE = 60*1000L;

    private static final int minDateTicksId = 19990101; // 01.01.1999

    /**
     * isNonScheduledTicks treats every instant before this mark as non-scheduled. It is a fixed
     * UTC instant, so its local date depends on the zone.
     */
    private static final long maxNonScheduledTicks = 915148800000L; // 01.01.1999 00:00 UTC

    /**
     * Computed lazily from the default locale's pattern and never cleared, not even by reset, so
     * it keeps its first answer for as long as the class stays loaded.
     */
    private static Boolean _isMonthFirstinCurrentLocale;

    /**
     * Rendered hour labels keyed by the exact tick value. No size limit is applied, and reset
     * empties the map because the text depends on the zone and the hour format.
     */
    private static final Map<Long, String> hoursHash;

    /**
     * Rendered clock times keyed by ticks; toTimeString empties the map once it holds more than
     * 100000 entries. A concurrent map lets several threads read and fill it without the lock
     * objects.
     */
    private static final Map<Long, String> timeHash;

    /**
     * Resolved lazily by getCurrentTimeZone. Null means the settings are read again on the next
     * call.
     */
    private static TimeZone timeZone;

    /**
     * The month arrays have 13 slots, so the 1-based month from getMonth indexes them directly;
     * slot 0 stays null.
     */
    private static String[] monthNames;
    private static String[] shortMonthNames;
    /**
     * The weekday arrays start at Monday (index 0) and end at Sunday (index 6), whatever first day
     * of the week is configured.
     */
    private static String[] weekDays;
    private static String[] weekDaysShort;
    /**
     * Each shared calendar has its own lock object. Code that sets fields and then reads them must
     * hold the matching lock, so that another thread cannot change the fields in between.
     */
    private static Calendar todayObtain;
    private static final Object todayObtainSyncObj = new Object();

    private static Calendar dayOfMonthObtain;
    private static final Object dayOfMonthObtainSyncObj = new Object();

    private static Calendar dayOfWeekObtain;
    private static final Object dayOfWeekObtainSyncObj = new Object();

    private static Calendar dayIdxCalendar;
    private static final Object dayIdxCalendarSyncObj = new Object();


    /**
     * Cached local midnights for today and tomorrow, in milliseconds; 0 marks a value that must be
     * recomputed.
     */
    private static long todayStart;
    private static long tomorrowStart;

    /**
     * The device's short date pattern, fetched once and kept even across reset.
     */
    private static String systemDateFormat;

    /**
     * Reads the schedule setting on every call, so a change there takes effect at once in
     * mkCalendar and in the weekday-name methods.
     */
    public static Boolean getWeekStartSunday() {
        return ScheduleSettings.getInstance(0).getFirstDayOfWeek() == Calendar.SUNDAY;
    }

    /**
     * Runs initBase first because the name loops format through the zone, calendars and hour
     * settings it prepares. It then renders month and weekday names from a fixed Monday, 4 January
     * 2016, in the current zone and the default locale.
     */
    private static synchronized void init() {
        initBase();
        long time;
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.set(2016,0,4, 0,0 ,0);
            dayOfMonthObtain.set(Calendar.MILLISECOND, 0);
            time = dayOfMonthObtain.getTimeInMillis();
        }
        shortMonthNames = new String[13];
        monthNames = new String[13];
        long monthTime = time;
        // Starts at 1 so that monthNames[m] matches the 1-based month number. LLLL gives the
        // standalone month form, which is capitalized; MMM gives the abbreviation.
        for (int i = 1; i < shortMonthNames.length; i++) {
            monthNames[i] = TextUtilsExt.capitalize(format(monthTime, "LLLL"), true);
            shortMonthNames[i] = format(monthTime, "MMM");
            monthTime += DURATION_MONTH;
        }
        weekDays = new String[7];
        weekDaysShort = new String[7];
        // 04.01.2016 is a Monday, so the week day names start from Monday
        for (int i = 0; i < weekDays.length; i++) {
            // Each step adds 24 hours, so both arrays run Monday to Sunday. getWeekDayNames and
            // getWeekDayShortName rely on this order when they rotate or index.
            weekDays[i] = format(time, "EEEE");
            // Short names are first cut with TextUtilsExt.cutToLength and then capped at three
            // characters by the check below.
            weekDaysShort[i] = TextUtilsExt.cutToLength(format(time, "E"), 2, false, true);
            if (weekDaysShort[i].length() > 3)
                weekDaysShort[i] = weekDaysShort[i].substring(0, 3);
            time += DURATION_DAY;
        }
    }

    static {
        // Only the two string caches are built here. The calendars and name arrays stay null until
        // init, reset or setCurrentTimeZone runs, which is what ensureInit checks for.
        hoursHash = new ConcurrentHashMap<>();

        timeHash = new ConcurrentHashMap<>();

    }

    /**
     * Clearing timeZone makes init resolve the zone from settings again. The caches are emptied
     * because their text was rendered under the old zone and hour format.
     * isMonthFirstinCurrentLocale and getSystemDateFormat keep their cached values.
     */
    public static void reset() {
        timeZone = null;
        hoursHash.clear();
        timeHash.clear();
        init();
    }

    /**
     * dayOfMonthObtain is null only before the first initialization, so later calls do nothing.
     */
    public static void ensureInit() {
        if (dayOfMonthObtain == null)
            reset();
    }

    /**
     * Adds the zone's total offset at that instant, daylight saving included, turning an absolute
     * instant into wall-clock milliseconds. In a zone at UTC+3, 0 becomes 10800000.
     */
    public static long  adjustTimeForCurrentTimeZone(long ticks) {
        TimeZone tz = getCurrentTimeZone();
        int offset = tz.getOffset(ticks);
        return ticks + offset;
    }

    /**
     * Reads the shared today calendar under its lock, so the year is the one in the app's zone,
     * not necessarily the device's.
     */
    public static int getCurrentYear() {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(System.currentTimeMillis());
            return todayObtain.get(Calendar.YEAR);
        }
    }

    /**
     * When tz_special is set, a stored zone id wins. Without a stored id, a stored offset other
     * than the -999 sentinel is mapped to a zone; the offset is in milliseconds, since
     * getTimeZoneByOffset compares it with getRawOffset. When tz_special is not set, the device
     * default is used.
     */
    public static TimeZone getCurrentTimeZone() {
        if (timeZone == null) {
            try {
                boolean tz_special = SettingsServices.getBool("tz_special", false);
                if (tz_special) {
                    int timeZoneOffset = SettingsServices.getInt("timeZoneOffset", -999);
                    String timeZoneId = SettingsServices.get("timeZoneId", null);
                    if (timeZoneId == null && timeZoneOffset != -999)
                        timeZoneId = DateUtils.getTimeZoneByOffset(timeZoneOffset).getID();
                    try {
                        timeZone = TimeZone.getTimeZone(timeZoneId);
                    }
                    catch (Exception e) {
                        // If looking up the id throws, the zone is rebuilt from the stored offset
                        // alone.
                        timeZone = TimeZone.getTimeZone(DateUtils.getTimeZoneByOffset(timeZoneOffset).getID());
                    }
                }
                else {
                    timeZone = TimeZone.getDefault();
                }
            } catch (Exception ex) {
                // Any failure while reading settings or resolving the offset falls back to the
                // device default.
                timeZone = TimeZone.getDefault();
            }
        }
        return timeZone;
    }

    /**
     * Does nothing when the id equals the current one. reset must run first, because it nulls
     * timeZone and rebuilds everything from the settings zone. Only afterwards is the given zone
     * stored and initBase repeated, so that the four shared calendars, the day starts and the hour
     * masks use it. ScheduleSettings is reset last, once the new zone is in place.
     */
    public static void setCurrentTimeZone(TimeZone timeZone) {
        if (DateUtils.timeZone == null || !TextUtils.equals(DateUtils.timeZone.getID(), timeZone.getID())) {
            // time zone is changed
            reset();
            DateUtils.timeZone = timeZone;
            initBase();
            ScheduleSettings.reset();
        }
    }

    /**
     * Creates fresh calendars in the current zone, replacing the objects the lock-holding helpers
     * use rather than updating them. Day starts are cleared because they depend on the zone.
     * initHourFormat comes last because it writes into todayObtain.
     */
    private static void initBase() {
        todayObtain = Calendar.getInstance();
        dayIdxCalendar = Calendar.getInstance();
        dayOfMonthObtain = Calendar.getInstance();
        dayOfWeekObtain = Calendar.getInstance();
        todayObtain.setTimeZone(getCurrentTimeZone());
        dayIdxCalendar.setTimeZone(getCurrentTimeZone());
        dayOfMonthObtain.setTimeZone(getCurrentTimeZone());
        dayOfWeekObtain.setTimeZone(getCurrentTimeZone());

        resetDayStarts();

        initHourFormat();
    }


    /**
     * Zeroes both cached midnights under the today lock, so getTodayStart and getTomorrowStart
     * recompute them on their next call.
     */
    public static void resetDayStarts() {
        synchronized (todayObtainSyncObj) {
            todayStart = 0;
            tomorrowStart = 0;
        }
    }

    /**
     * Filled by initHourFormat. Until then a24HoursFormat is false, so getHHmm and the other
     * pattern getters return 12-hour patterns.
     */
    static boolean a24HoursFormat;
    /**
     * The masks are the 1 AM and 1 PM hour rendered with the ha pattern and lowercased, for
     * instance 1am and 1pm in English. getHourString swaps the 1 for the wanted hour.
     */
    static String aAmHourMask;
    static String aPmHourMask;

    private static void initHourFormat() {
        a24HoursFormat = android.text.format.DateFormat.is24HourFormat(DBTools.getContext());

        if (!a24HoursFormat) {
            // Only the hour matters here; month index 1 is February, but the date has no effect on
            // the rendered hour label. The masks are left untouched when the device uses 24-hour
            // time.
            todayObtain.set(2000, 1, 1, 1, 0);
            aAmHourMask = format(todayObtain, getHH()).toLowerCase(Locale.ROOT);
            todayObtain.set(2000, 1, 1, 13, 0);
            aPmHourMask = format(todayObtain, getHH()).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Returns the device zone when its raw offset already equals the requested offset. Otherwise
     * it searches zones whose raw offset is the target, then one hour less, then one hour more,
     * and accepts only a zone whose offset right now, daylight saving included, equals the target.
     * For a target of +2 h, a zone with raw offset +1 h that is currently on summer time matches
     * in the second search.
     */
    public static TimeZone getTimeZoneByOffset(int offset) {
        try {
            TimeZone os = TimeZone.getDefault();
            if (os.getRawOffset() == offset)
                return os;
            String id = os.getID();
            int ind = id.indexOf("/");
            String zoneSub = null;
            // zoneSub is a leading part of the device zone id, taken from before the first '/'. It
            // lets candidates from the same region win. An id with no '/' leaves zoneSub null,
            // which turns that preference off.
            if (ind != -1) {
                zoneSub = id.substring(0, ind - 1);
            }
            long now = System.currentTimeMillis();
            TimeZone tz = getTimeZone(offset, zoneSub, now, TimeZone.getAvailableIDs(offset));
            if (tz != null)
                return tz;

            tz = getTimeZone(offset, zoneSub, now, TimeZone.getAvailableIDs(offset - (int) DURATION_HOUR));
            if (tz != null)
                return tz;

            tz = getTimeZone(offset, zoneSub, now, TimeZone.getAvailableIDs(offset + (int) DURATION_HOUR));
            if (tz != null)
                return tz;
            else
                return TimeZone.getDefault();
        }
        catch (Exception ex) {
            // Errors are recorded through ErrorServices, and the device default is returned.
            ErrorServices.save(ex);
            return TimeZone.getDefault();
        }
    }

    /**
     * Scans the ids in order. An id containing zoneSub whose current offset equals the target is
     * returned at once, while the first matching id without zoneSub is kept as a fallback. Ids
     * that contain zoneSub but do not match are skipped and never become the fallback. Returns
     * null for a null or empty list, or when nothing matches.
     */
    private static TimeZone getTimeZone(int offset, String zoneSub, long date, String[] ids) {
        TimeZone tz = null;
        if (ids != null && ids.length > 0) {
            for (String id : ids) {
                if (zoneSub != null && id.contains(zoneSub)) {
                    TimeZone test = TimeZone.getTimeZone(id);
                    if (test.getOffset(date) == offset) {
                        return test;
                    }
                }
                else if (tz == null) {
                    TimeZone test = TimeZone.getTimeZone(id);
                    if (test.getOffset(date) == offset) {
                        tz = test;
                    }
                }
            }
        }
        return tz;
    }

    /**
     * Returns a new Calendar on each call, so callers may keep and change it freely. Its first day
     * of the week follows the schedule setting, unlike the shared calendars, which keep the locale
     * default.
     */
    public static Calendar mkCalendar() {
        Calendar calendar = Calendar.getInstance(getCurrentTimeZone());
        calendar.setFirstDayOfWeek(getWeekStartSunday() ? Calendar.SUNDAY : Calendar.MONDAY);
        return calendar;
    }

    /**
     * month is 1-based and the time is local midnight with zero milliseconds, so mkCalendar(2024,
     * 3, 5) is 5 March 2024 00:00:00.000 in the app zone.
     */
    public static Calendar mkCalendar(int year, int month, int day) {
        Calendar calendar = mkCalendar();
        calendar.set(year, month - 1, day, 0 ,0 ,0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Gives the same instant as mkCalendar(year, month, day) but works on the shared calendar
     * under its lock. Calendar is lenient, so getTicksOfDate(2024, 13, 1) yields 1 January 2025.
     */
    public static long getTicksOfDate(int year, int month, int day) {
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.set(year, month - 1, day, 0, 0, 0);
            dayOfMonthObtain.set(Calendar.MILLISECOND, 0);
            return dayOfMonthObtain.getTimeInMillis();
        }
    }

    /**
     * Moves to day 1 but keeps the time of day: 15 March 14:30 becomes 1 March 14:30.
     * getMonthStart gives midnight instead.
     */
    public static long getFirstDayOfMonth(long ticks) {
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.setTimeInMillis(ticks);
            dayOfMonthObtain.set(Calendar.DAY_OF_MONTH, 1);
            return dayOfMonthObtain.getTimeInMillis();
        }
    }

    /**
     * Only the date fields are set. Unlike the three-argument overload, the hour, minute, second
     * and millisecond keep the values from the moment of creation.
     */
    public static Calendar mkCalendar(int weekStartDay, int year, int month, int day) {
        Calendar calendar = mkCalendar();
        calendar.setFirstDayOfWeek(weekStartDay);
        calendar.set(year, month - 1, day);
        return calendar;
    }

    public static Calendar mkCalendar(long ticks) {
        Calendar calendar = mkCalendar();
        calendar.setTimeInMillis(ticks);
        return calendar;
    }

    /**
     * period holds two offsets from local midnight in milliseconds; for example, {32400000,
     * 63000000} gives 9-17:30.
     */
    public static String toShortDayPeriodString(long[] period) {
        return getHourAndMinutesString(period[0]) + "-" + getHourAndMinutesString(period[1]);
    }

    /**
     * Treats ticks as a length of time, not an instant. Hours are whole DURATION_HOURs, minutes
     * are the remainder, and seconds are dropped: 34200000 gives 9:30, 32400000 gives 9, and
     * 32700000 gives 9:05. Values past 24 hours are not wrapped.
     */
    public static String getHourAndMinutesString(long ticks) {
        int hours = (int) (ticks / DURATION_HOUR);
        int mins = (int) ((ticks - (hours * DURATION_HOUR)) / DURATION_MINUTE);
        return (hours) + (mins == 0 ? "" : ((mins < 10 ? ":0" : ":") + mins));
    }

    /**
     * An instant ending in 999 ms is pushed to the next whole second, so an interval end such as
     * 10:59:59.999 shows as 11:00 rather than 10:59.
     */
    public static String toTimeString(long ticks) {
        if (ticks % 1000 == 999)
            ticks++;
        String res = timeHash.get(ticks);
        if (res == null) {
            // The cache is emptied all at once instead of evicting single entries.
            if (timeHash.size() > 100000) {
                timeHash.clear();
            }
            // Lowercased, so a 12-hour time prints am or pm in lower case.
            res = format(ticks, getHHmm()).toLowerCase();
            timeHash.put(ticks, res);
        }
        return res;
    }

    public static SpannableString toUnderlinedTimeString(long ticks) {
        String res = toTimeString(ticks);
        return GUIUtils.getUnderlinedString(res);
    }

    /**
     * Formats the duration as if it were an instant in the current zone, with the same 999 ms
     * rounding as toTimeString. Values of DURATION_HOUR or more take the hour-minute-second
     * pattern; shorter ones, such as 90000 ms, take mm:ss.
     */
    public static String toDurationString(long duration) {
        if (duration % 1000 == 999)
            duration++;
        if (duration >= DURATION_HOUR) {
            return format(duration, getHHmmss()).toLowerCase();
        }
        else
            return format(duration, "mm:ss").toLowerCase();
    }

    /**
     * Unlike toTimeString, the output includes seconds, keeps the case chosen by the formatter and
     * is not cached.
     */
    public static String toLongTimeString(long ticks) {
        return format(ticks, getHHmmss());
    }

    public static String toTimeString(Calendar calendar) {
        return toTimeString(calendar.getTimeInMillis());
    }

    /**
     * isMonthFirstinCurrentLocale chooses between a month-first and a day-first layout, here and
     * in most of the methods below.
     */
    public static String toDateString(long ticks) {
        return format(ticks, isMonthFirstinCurrentLocale() ? "MMMM d, yyyy" : "d MMMM, yyyy");
    }

    /**
     * Zero ticks is treated as no date and yields an empty string, as in the next few methods.
     */
    public static String toShortDateTime(long ticks) {
        if (ticks == 0)
            return "";
        return format(ticks, (isMonthFirstinCurrentLocale() ? "MM/dd/yyyy " : "dd/MM/yyyy ") + getHHmm());
    }

    public static String toShortDate2(long ticks) {
        if (ticks == 0)
            return "";
        return format(ticks, (isMonthFirstinCurrentLocale() ? "MM/dd/yyyy " : "dd/MM/yyyy "));
    }

    public static String toDateTimeWithWeek(long ticks) {
        if (ticks == 0)
            return "";
        return format(ticks, (isMonthFirstinCurrentLocale() ? "EE, MMM d, yyyy " : "EE, d MMM yyyy ") + getHHmm());
    }


    /**
     * Compact form with a two-digit year; 5 March 2024 renders as 240305.
     */
    public static String toShortDate(long ticks) {
        if (ticks == 0)
            return "";
        return format(ticks, "yyMMdd");
    }

    /**
     * Uses a fixed 24-hour pattern whatever the device setting, e.g. 20240305_1430.
     */
    public static String toDateTimeForFile(long ticks) {
        if (ticks == 0)
            return "";
        return format(ticks, "yyyyMMdd_HHmm");
    }

    /**
     * The digits match the day id of the same local date, e.g. 20240305.
     */
    public static String toDateStringForRule(long ticks) {
        if (ticks == 0)
            return "";
        return format(ticks, "yyyyMMdd");
    }

    public static String toShortSysDateTime(long ticks) {
        return format(ticks, "MMddHHmm");
    }

    public static String toShortSysDateTimeExt(long ticks) {
        return format(ticks, "MMdd HH:mm:ss");
    }

    /**
     * Caches by exact tick value with no size limit, unlike toTimeString, and does not lowercase
     * the am/pm marker.
     */
    public static String toHours(long ticks) {
        String res = hoursHash.get(ticks);
        if ( res == null) {
            res = format(ticks, getHH());
            hoursHash.put(ticks, res);
        }
        return res;
    }

    public static String toNoYearDateString(long ticks, boolean shortMonth) {
        String monthName = (shortMonth ? "MMM" : "MMMM");
        return format(ticks, isMonthFirstinCurrentLocale() ? monthName + " d" : "d " + monthName);
    }

    /**
     * Dates in the current year get the full month name and no year. Other years get the short
     * month and a two-digit year; in 2024 a day-first locale renders 5 March 2023 with the pattern
     * d MMM, yy.
     */
    public static String toDateStringCalendarTitle(long ticks) {
        int currentYear = getCurrentYear();
        int messageYear = getYear(ticks);
        String monthText = (currentYear != messageYear ? "MMM" : "MMMM");

        String yearText = (currentYear != messageYear ? ", yy" : "");

        return format(ticks, isMonthFirstinCurrentLocale() ? monthText + " d" + yearText : "d " + monthText + yearText);
    }


    /**
     * getMonth returns a 1-based month, which matches the layout of the month name arrays.
     */
    public static String toMonthString(long ticks) {
        return getMonthName(getMonth(ticks));
    }

    public static String toWeekDayString(@NonNull Context context, long msgTime, long objTime) {
        // daysBetween counts local days from objTime to msgTime. The difference between the two
        // midnights is divided by 24 hours and rounded, so 23- or 25-hour days around clock
        // changes still count as one. With objTime today and msgTime tomorrow it is 1.
        int daysBetween = Math.round(((float)getDayStart(msgTime) - (float)getDayStart(objTime)) / (float)DURATION_DAY);
        // Relative names are used only for 0, 1 or 2 days after a non-zero objTime, and only when
        // canUseRelativeDays agrees. Every other case falls back to the abbreviated weekday.
        if (objTime == 0 || daysBetween >= 3 || daysBetween < 0 || !canUseRelativeDays(context))
            return format(msgTime, "EE");
        else
            return context.getResources().getStringArray(R.array.relativeDays)[daysBetween];
    }

    public static String toInWeekDayString(@NonNull Context context, long msgTime, long objTime) {
        int daysBetween = Math.round(((float)getDayStart(msgTime) - (float)getDayStart(objTime)) / (float)DURATION_DAY);
        if (objTime == 0 || daysBetween >= 3 || daysBetween < 0 || !canUseRelativeDays(context))
        {
            // For the pt and pt-rBR resource locales, a separate in_week_day array is used,
            // indexed by DAY_OF_WEEK - 1, so Sunday is 0 and Saturday is 6.
            if (context.getString(R.string.locale).equals("pt") ||
                context.getString(R.string.locale).equals("pt-rBR")) {
                int dayOfWeek = DateUtils.getDayOfWeek(msgTime);
                return context.getResources().getStringArray(R.array.in_week_day)[dayOfWeek-1];
            }
            else {
                return format(msgTime, "EEEE");
            }
        }
        else
            return context.getResources().getStringArray(R.array.relativeDays)[daysBetween];
    }

    /**
     * Follows the same rules as toWeekDayString but returns an empty string when no relative name
     * applies. format relies on this to decide whether to drop its marker.
     */
    public static String toRelativeDayString(@NonNull Context context, long msgTime, long objTime) {
        int daysBetween = Math.round(((float)getDayStart(msgTime) - (float)getDayStart(objTime)) / (float)DURATION_DAY);
        if (objTime == 0 || daysBetween >= 3 || daysBetween < 0 || !canUseRelativeDays(context))
            return "";
        else
            return context.getResources().getStringArray(R.array.relativeDays)[daysBetween];
    }

    /**
     * Relative names require the app's locale resource string to equal the device language code
     * exactly, and the SMS time setting to be available.
     */
    private static boolean canUseRelativeDays(@NonNull Context context) {
        if (!context.getString(R.string.locale).equals(Locale.getDefault().getLanguage()))
            return false;
        return SettingsServices.isAvailableSmsTime();
    }

    public static String toLongDateTimeString(long ticks) {
        return format(ticks, (isMonthFirstinCurrentLocale() ? "MMMM d, yyyy, EEEE, " : "d MMMM, yyyy, EEEE, ") + getHHmm());
    }

    public static String toShortDateTimeString(long ticks) {
        return format(ticks, (isMonthFirstinCurrentLocale() ? "MMM d, " : "d MMM ") + getHHmm());
    }


    public static String toLongDateTimeString2(long ticks) {
        return format(ticks, (isMonthFirstinCurrentLocale() ? "EE, MMMM d, yyyy, " : "EE, d MMMM, yyyy, ") + getHHmm());
    }

    public static String toNoYearDateTimeString(long ticks) {
        return format(ticks, (isMonthFirstinCurrentLocale() ? "MMMM d, " : "d MMMM, ") + getHHmm());
    }

    public static String toLongNoYearDateString(Context context, long ticks, boolean abbreviatedWeekDayName) {
        // In the full form the prefix becomes "w, E, "; in the abbreviated form it is just "E, ".
        // The full day-first pattern is therefore w, E, d MMMM, yyyy, and format later replaces w
        // with a relative day name or removes it.
        String prefix = (abbreviatedWeekDayName ? "" : "w") + (TextUtils.isEmpty(abbreviatedWeekDayName ? "" : "w") ? "" : ", ");
        prefix += "E, ";
        String monthName = (abbreviatedWeekDayName ? "MMM." : "MMMM");
        String postfix = (abbreviatedWeekDayName ? "" : ", yyyy");
        String formatString = (isMonthFirstinCurrentLocale() ? prefix + monthName + " d" + postfix : prefix + "d " + monthName + postfix);
        String result = format(ticks, formatString);
        // Only the first character is uppercased, which matters where the locale writes day or
        // month names in lower case.
        if (result.length() > 0) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    public static String toDateTimeForAlarmString(long ticks) {
        // The relative day is measured from the current time, because format(long, String) passes
        // now as objTime. A date with no relative name keeps only the month and day.
        String formatString = (isMonthFirstinCurrentLocale() ? "w, MMMM d" : "w, d MMMM");
        String result = format(ticks, formatString);
        if (result.length() > 0) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    public static String toLongNoYearDateString2(Context context, long ticks) {
        String formatString = (isMonthFirstinCurrentLocale() ? "MMMM d" : "d MMMM");
        formatString += ", EEEE";
        String result = format(ticks, formatString);
        if (!result.isEmpty())
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        return result;
    }


    /**
     * Reads the default locale's combined date-time pattern and compares the first d with the
     * first M. M/d/yy h:mm a gives true; dd.MM.yy HH:mm gives false.
     */
    public static boolean isMonthFirstinCurrentLocale() {
        if (_isMonthFirstinCurrentLocale == null) {
            SimpleDateFormat df = new SimpleDateFormat();
            String formatString = df.toLocalizedPattern();
            int posD = formatString.indexOf("d");
            int posM = formatString.indexOf("M");
            _isMonthFirstinCurrentLocale = posM < posD;
        }
        return _isMonthFirstinCurrentLocale;
    }

    /**
     * When the day is yesterday, today or tomorrow, its name replaces the weekday part of the
     * pattern. Otherwise the abbreviated weekday leads.
     */
    public static String toLongDateString(Context context, long ticks) {
        String dayName = getRelativeDayString(context, ticks, false);

        String longDateString = (dayName == null ? "EE, " : "") + (isMonthFirstinCurrentLocale() ? "MMMM d, yyyy" :  "d MMMM yyyy");
        String result = (dayName != null ? dayName + ", " : "") +
                format(ticks, longDateString);
        if (result.length() > 0) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;

    }

    /**
     * forContact turns today into an empty string rather than null, so callers can tell "today"
     * apart from "no relative name".
     */
    private static String getRelativeDayString(Context context, long ticks, boolean forContact) {
        String dayName = null;

        // justNow is the offset from today's local midnight, compared in fixed 24-hour spans. From
        // -24 h inclusive up to just below 0 is yesterday, 0 to under 24 h is today, 24 h to under
        // 48 h is tomorrow, and anything else gives null. A time 30 hours after midnight is
        // tomorrow.
        long justNow = ticks - getTodayStart();
        if (justNow < 0 && -justNow <= DURATION_DAY)
            dayName = context.getResources().getString(R.string.yesterday);
        else if (justNow >= 0 && justNow < DURATION_DAY)
            dayName = forContact ? "" : context.getResources().getString(R.string.today);
        else if (justNow > 0 && justNow < 2 * DURATION_DAY)
            dayName = context.getResources().getString(R.string.tomorrow);
        return dayName;
    }

    /**
     * A relative name replaces the date part and is followed by a comma and the time. Other days
     * show the short date and the time.
     */
    public static String toShortDateTimeWithToday(Context context, long ticks) {
        String dayName = getRelativeDayString(context, ticks, false);
        String shortDateString = (dayName == null ? (isMonthFirstinCurrentLocale() ? "MMM d, " : "d MMM ") : "") + getHHmm();
        String result = (dayName != null ? dayName + ", " : "") +
                format(ticks, shortDateString);
        if (result.length() > 0) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    /**
     * Like toShortDateTimeWithToday, except that other days also show the weekday, a two-digit day
     * and the year.
     */
    public static String toShortDateTimeWithTodayForCalling(Context context, long ticks) {
        String dayName = getRelativeDayString(context, ticks, false);
        String shortDateString = (dayName == null ? (isMonthFirstinCurrentLocale() ? "EE, MMM dd, yyyy, " : "EE, dd MMM yyyy, ") : "") + getHHmm();
        String result = (dayName != null ? dayName + ", " : "") +
                format(ticks, shortDateString);
        if (result.length() > 0) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    /**
     * Passes forContact, so today yields an empty name; TextUtils.isEmpty then drops the prefix
     * and newline, leaving only the time. Other days print two lines, the date or relative name
     * above the time.
     */
    public static String toShortDateForLastContact(Context context, long ticks) {
        String dayName = getRelativeDayString(context, ticks, true);
        String shortDateString = (dayName == null ? (isMonthFirstinCurrentLocale() ? "MMM d\n" : "d MMM\n") : "") + getHHmm();
        String result = (!TextUtils.isEmpty(dayName) ? dayName + "\n" : "") +
                format(ticks, shortDateString);
        if (result.length() > 0) {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    /**
     * spaceForToday is passed as forContact, so when it is true, today returns an empty string. A
     * relative name is returned alone, with no time; otherwise pattern is applied.
     */
    public static String toShortDateWithToday(Context context, long ticks, boolean spaceForToday, String pattern) {
        String dayName = getRelativeDayString(context, ticks, spaceForToday);

        return dayName != null ? dayName : format(ticks, pattern);
    }

    public static String toDateString(Calendar calendar) {
        return format(calendar.getTimeInMillis(), isMonthFirstinCurrentLocale() ? "MMMM d, yyyy" : "d MMMM, yyyy");
    }

    public static String toDateString2(long ticks) {
        return format(ticks, isMonthFirstinCurrentLocale() ? "MMM d, yyyy" : "d MMM yyyy");
    }

    public static String toShortDateString2(long ticks) {
        return format(ticks, isMonthFirstinCurrentLocale() ? "MMM d" : "d MMM");
    }

    /**
     * Casts Android's short date format to SimpleDateFormat to read its localized pattern, then
     * keeps the pattern for later calls.
     */
    public static String getSystemDateFormat() {
        if (systemDateFormat == null) {
            systemDateFormat = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(DBTools.getContext())).toLocalizedPattern();
        }
        return systemDateFormat;
    }

    public static String toShortDateSystemString(long ticks) {
        return format(ticks, getSystemDateFormat());
    }

    public static String toShortDateString(long ticks) {
        return format(ticks, isMonthFirstinCurrentLocale() ? "MMM d yy" : "d MMM yy");
    }

    public static String toShortDateNoSpaceString(long ticks) {
        return format(ticks, isMonthFirstinCurrentLocale() ? "MMM d,yy" : "d MMM yy");
    }

    /**
     * Shrinks a four-digit year in the system pattern to two digits, e.g. dd.MM.yyyy becomes
     * dd.MM.yy. Other patterns pass through unchanged.
     */
    public static String toVeryShortDateString(long ticks) {
        String pattern = getSystemDateFormat();
        pattern = pattern.replace("yyyy", "yy");
        return format(ticks, pattern);
    }

    public static String format(Calendar calendar, String format) {
        return format(calendar.getTimeInMillis(), format);
    }

    /**
     * Overloads without objTime use the current time as the reference for relative day names.
     */
    public static String format(long ticks, String format) {
        return format(new Date(ticks), format, getCurrentTimeZone(), System.currentTimeMillis());
    }

    public static String format(long ticks, String format, long objTime) {
        return format(new Date(ticks), format, getCurrentTimeZone(), objTime);
    }

    public static String format(Date date, String format) {
        return format(date, format, getCurrentTimeZone(), System.currentTimeMillis());
    }

    /**
     * The marker is not an ASCII letter, so SimpleDateFormat copies it into the output unchanged
     * instead of treating it as a pattern field. The method then acts on the marker in the
     * finished text.
     */
    public static String format(Date date, String format, TimeZone tz, long objTime) {
        try {
            // week patterns are replaced by a marker which is later substituted with a relative day name
            String formatReplaced = format.replaceAll("[wW]+","\u0419");
            java.text.DateFormat dateFormat = mkDateFormatter(formatReplaced);
            dateFormat.setTimeZone(tz);
            String result = dateFormat.format(date);
            // With objTime 0, or when no relative name applies, the marker is removed together
            // with any following commas and spaces. With pattern w, d MMMM, a date three days
            // after objTime therefore renders as just the day and month.
            if (formatReplaced.contains("\u0419")) {
                if (objTime == 0)
                    return result.replaceAll("\u0419[, ]*", "");
                long ticks = date.getTime();
                String dayName = toRelativeDayString(DBTools.getContext(), ticks, objTime);
                if (canUseRelativeDays(DBTools.getContext()) && !TextUtils.isEmpty(dayName))
                    return result.replaceAll("\u0419", dayName);
                return result.replaceAll("\u0419[, ]*", "");
            }
            return result;
        }
        catch (Exception ex) {
            // Any exception, such as one from an invalid pattern, yields an empty string instead
            // of propagating.
            return "";
        }
    }

    /**
     * Creates a new SimpleDateFormat on each call, so no formatter instance is shared between
     * threads. The default locale supplies the names.
     */
    public static java.text.DateFormat mkDateFormatter(String format) {
        return new SimpleDateFormat(format, Locale.getDefault());
    }

    /**
     * Each getter sets the shared calendar and reads one field inside the same lock, so the set
     * and the read happen together.
     */
    public static int getDayOfMonth(long ticks) {
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.setTimeInMillis(ticks);
            return dayOfMonthObtain.get(Calendar.DAY_OF_MONTH);
        }
    }

    public static int getDayOfWeek(long ticks) {
        synchronized (dayOfWeekObtainSyncObj) {
            dayOfWeekObtain.setTimeInMillis(ticks);
            return dayOfWeekObtain.get(Calendar.DAY_OF_WEEK);
        }
    }

    /**
     * WEEK_OF_YEAR follows this calendar's locale-default week rules, not the schedule's first day
     * of week that mkCalendar applies.
     */
    public static int getWeekNum(long ticks) {
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.setTimeInMillis(ticks);
            return dayOfMonthObtain.get(Calendar.WEEK_OF_YEAR);
        }
    }

    /**
     * Returns local midnight of the given instant in the app zone.
     */
    public static long getDayStart(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            todayObtain.set(Calendar.HOUR_OF_DAY, 0);
            todayObtain.set(Calendar.MINUTE, 0);
            todayObtain.set(Calendar.SECOND, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            return todayObtain.getTimeInMillis();
        }
    }

    /**
     * Anchor pair for day indexes: day id 20230401 has index 12647, and every other day's index is
     * that value plus its distance in days.
     */
    private static int start_id = 20230401;
    private static int start_idx = 12647;

    /**
     * Walks a shared calendar from the anchor to the requested day id, counting days as it goes.
     * yyyyMMdd integers sort in date order, so comparing them tells the loops which way to move.
     */
    public static int getDayIdxFromId(int id) {
        synchronized (dayIdxCalendarSyncObj) {
            final Calendar dayIdxCalendar = DateUtils.dayIdxCalendar;
            // MONTH 3 is April, so together with the lines below this puts the calendar on the
            // anchor day 20230401 at midnight.
            dayIdxCalendar.set(Calendar.YEAR, 2023);
            dayIdxCalendar.set(Calendar.MONTH,3);
            dayIdxCalendar.set(Calendar.DAY_OF_MONTH,1);
            dayIdxCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dayIdxCalendar.set(Calendar.MINUTE, 0);
            dayIdxCalendar.set(Calendar.SECOND, 0);
            dayIdxCalendar.set(Calendar.MILLISECOND, 0);
            int year = getYearFromId(id);
            int delta = year - 2023;
            int baseId = start_id;
            int baseIdx = start_idx;
            // For a year more than one away, the walk first jumps (|delta| - 1) * 365 days. baseId
            // is then read back from the calendar, so id and index stay in step even though leap
            // days shift the landing date. For 2026, delta is 3 and the jump of 730 days lands on
            // 31 March 2025.
            if (Math.abs(delta) > 1) {
                int dir = delta < 0 ? -1 : 1;
                int daysDelta = (Math.abs(delta) - 1)*365*dir;
                dayIdxCalendar.add(Calendar.DAY_OF_MONTH, daysDelta);
                baseId = getDayIdOfCalendar(dayIdxCalendar);
                baseIdx = baseIdx + daysDelta;
            }

            if (id == baseId)
                return baseIdx;

            // move in 20-day steps first, then day by day
            int dir30 =  id > baseId ? 1 : -1;
            // Takes 20-day steps until the walk reaches or passes id, and returns at once on an
            // exact hit. For 20230425 it goes to 20230421, then to 20230511 (index 12687), and
            // stops past the target.
            while (dir30 > 0 && baseId < id || dir30 < 0 && baseId > id) {
                dayIdxCalendar.add(Calendar.DAY_OF_MONTH, 20*dir30);
                baseId = getDayIdOfCalendar(dayIdxCalendar);
                baseIdx += (20*dir30);
                if (id == baseId)
                    return baseIdx;
            }

            // Then moves one day at a time back toward id. From 20230511 it takes 16 steps to
            // 20230425 and returns 12671, which is 12647 + 24.
            int dir =  id > baseId ? 1 : -1;
            while (dir > 0 && baseId < id || dir < 0 && baseId > id) {
                dayIdxCalendar.add(Calendar.DAY_OF_MONTH, dir);
                baseId = getDayIdOfCalendar(dayIdxCalendar);
                baseIdx += (dir);
                if (id == baseId)
                    return baseIdx;
            }
            // An id that names no real date, such as 20230231, is never hit exactly. The
            // day-by-day walk stops on the first real day past it, 1 March 2023 here, and returns
            // that day's index.
            return baseIdx;
        }
    }

    /**
     * Builds the yyyyMMdd id; 5 March 2024 gives 20240305.
     */
    private static int getDayIdOfCalendar(Calendar calendar) {
        return calendar.get(Calendar.YEAR)*10000 + (calendar.get(Calendar.MONTH) + 1)*100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Inverse of getDayIdxFromId: moves from the anchor by calendar days, so 12671 gives 20230425.
     */
    public static int getDayIdFromIdx(int idx) {
        int idDelta = idx - start_idx;
        return addDays(start_id, idDelta);
    }

    public static long getMonthStart(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            todayObtain.set(Calendar.DAY_OF_MONTH, 1);
            todayObtain.set(Calendar.HOUR_OF_DAY, 0);
            todayObtain.set(Calendar.MINUTE, 0);
            todayObtain.set(Calendar.SECOND, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            return todayObtain.getTimeInMillis();
        }
    }

    public static long getYearStart(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            todayObtain.set(Calendar.MONTH, 0);
            todayObtain.set(Calendar.DAY_OF_MONTH, 1);
            todayObtain.set(Calendar.HOUR_OF_DAY, 0);
            todayObtain.set(Calendar.MINUTE, 0);
            todayObtain.set(Calendar.SECOND, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            return todayObtain.getTimeInMillis();
        }

    }

    /**
     * Uses the local date in the app zone, which can differ from the UTC date near midnight.
     */
    public static int getDayId(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            return getDayId(todayObtain.get(Calendar.YEAR), todayObtain.get(Calendar.MONTH)+1, todayObtain.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Calendar.add keeps the local clock time across daylight-saving changes, unlike adding days *
     * DURATION_DAY.
     */
    public static long addDays(long ticks, int days) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            todayObtain.add(Calendar.DAY_OF_MONTH, days);
            return todayObtain.getTimeInMillis();
        }
    }

    /**
     * convertDayIdToTicks takes todayObtainSyncObj again. Java monitors are reentrant, so the
     * nested lock on the same thread does not block. addDays(20240228, 2) gives 20240301, because
     * 2024 has a 29 February.
     */
    public static int addDays(int id, int days) {
        synchronized (todayObtainSyncObj) {
            long ticks = convertDayIdToTicks(id);
            todayObtain.setTimeInMillis(ticks);
            todayObtain.add(Calendar.DAY_OF_MONTH, days);
            return getDayId(todayObtain.get(Calendar.YEAR), todayObtain.get(Calendar.MONTH)+1, todayObtain.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Ids below 19700000 are rejected. The lenient calendar rolls out-of-range fields over, so
     * 20240132 becomes 1 February 2024 at midnight.
     */
    public static long convertDayIdToTicks(int id) {
        if (id < 19700000)
            throw new IllegalArgumentException("Invalid id " + id);
        int year = id/10000;
        int month = DateUtils.getMonthFromId(id);
        int day = id%100;
        synchronized (todayObtainSyncObj) {
            todayObtain.set(year, month - 1, day, 0, 0, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            return todayObtain.getTimeInMillis();
        }
    }

    /**
     * Same as the previous overload, but at the given local hour and minute.
     */
    public static long convertDayIdToTicks(int id, int hour, int minute) {
        if (id < 19700000)
            throw new IllegalArgumentException("Invalid id " + id);
        int year = id/10000;
        int month = DateUtils.getMonthFromId(id);
        int day = id%100;

        synchronized (todayObtainSyncObj) {
            todayObtain.set(year, month - 1, day, hour, minute, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            return todayObtain.getTimeInMillis();
        }
    }


    public static int getDayFromId(int id) {
        if (id < 19700000)
            throw new IllegalArgumentException("Invalid id");
        return id%100;
    }

    /**
     * For 20240315 the year part is 2024, and the result is 3.
     */
    public static int getMonthFromId(int id) {
        if (id < 19700000)
            throw new IllegalArgumentException("Invalid id " + id);
        int year = id/10000;
        return (id - year*10000)/100;
    }

    /**
     * Drops the day, so 20240315 gives 202403.
     */
    public static int getYearMonthFromId(int id) {
        if (id < 19700000)
            throw new IllegalArgumentException("Invalid id " + id);
        int year = id/10000;
        return year*100 + ((id - year*10000)/100);
    }

    private static int start_idx_year = 2000;

    /**
     * Counts months from start_idx_year, with January 2000 as 1; 20240315 gives 24 * 12 + 3 = 291.
     * No range check is made.
     */
    public static int getMonthIdx(int id) {
        int year = id/10000;
        int month = (id - year*10000)/100;
        return (year - start_idx_year)*12 + month;
    }

    /**
     * Inverse of getMonthIdx. A remainder of 0 means December of the previous year, so 288 gives
     * {2023, 12} and 291 gives {2024, 3}.
     */
    public static int[] getYearAndMonthByMonthIdx(int idx) {
        int yearIdDelta = idx/12;
        int month = idx%12;
        int year = start_idx_year + (month == 0 ? yearIdDelta - 1 : yearIdDelta);
        month = month == 0 ? 12 : month;
        return new int[] {year, month};
    }

    public static int getYearFromId(int id) {
        if (id < 19700000)
            throw new IllegalArgumentException("Invalid id");
        return id/10000;
    }

    public static int getMonth(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            return todayObtain.get(Calendar.MONTH) + 1;
        }
    }

    public static int getDay(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            return todayObtain.get(Calendar.DAY_OF_MONTH);
        }
    }

    public static int getYear(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            return todayObtain.get(Calendar.YEAR);
        }
    }


    /**
     * Packs the parts without validation; month is 1-based.
     */
    public static int getDayId(int year, int month, int day) {
        return year*10000 + month*100 + day;
    }

    public static int getTodayId() {
        return DateUtils.getDayId(System.currentTimeMillis());
    }

    /**
     * Recomputes only when nothing is cached or more than 24 hours have passed since the cached
     * midnight. It clears tomorrowStart at the same time so the two values stay consistent.
     */
    public static long getTodayStart() {
        long ticks = System.currentTimeMillis();
        if (todayStart == 0 || todayStart + DURATION_DAY < ticks) {
            synchronized (todayObtainSyncObj) {
                todayStart = DateUtils.getDayStart(ticks);
                tomorrowStart = 0;
            }
        }
        return todayStart;
    }

    /**
     * Calls getTodayStart first, so a day change also clears the cached tomorrow. The next
     * midnight comes from Calendar.add, so it is correct on 23- and 25-hour days.
     */
    public static long getTomorrowStart() {
        getTodayStart();
        if (tomorrowStart == 0)
        {
            synchronized (todayObtainSyncObj) {
                todayObtain.setTimeInMillis(System.currentTimeMillis());
                todayObtain.set(Calendar.HOUR_OF_DAY, 0);
                todayObtain.set(Calendar.MINUTE, 0);
                todayObtain.set(Calendar.SECOND, 0);
                todayObtain.set(Calendar.MILLISECOND, 0);
                todayObtain.add(Calendar.DAY_OF_MONTH, 1);
                tomorrowStart = todayObtain.getTimeInMillis();
            }
        }
        return tomorrowStart;
    }

    public static Calendar getTodayStartCalendar() {
        return mkCalendar(getDayStart(System.currentTimeMillis()));
    }

    /**
     * The suffix helpers pick a grammatical form from a resource array through getItemWithSuffix.
     * exceptNumber leaves out the leading number.
     */
    public static String getMonthsWithSuffix(Context context, int number, boolean exceptNumber) {
        String[] suffixes = context.getResources().getStringArray(R.array.month_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }

    public static String getDaysWithSuffix(Context context, int number) {
        return getDaysWithSuffix(context, number, false, false);
    }

    /**
     * shortSuffix bypasses the plural rules and uses a single short resource string.
     */
    public static String getDaysWithSuffix(Context context, int number, boolean exceptNumber, boolean shortSuffix) {
        if (shortSuffix)
            return (exceptNumber ? "" : number + " ") + context.getString(R.string.day_suffix_short);

        String[] suffixes = context.getResources().getStringArray(R.array.day_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }

    public static String getHoursWithSuffix(Context context, int number, boolean exceptNumber, boolean short_) {
        if (short_)
            return (exceptNumber ? "" : number + " ") + context.getString(R.string.hour_suffix_short);
        String[] suffixes = context.getResources().getStringArray(R.array.hour_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }

    public static String getYearsWithSuffix(Context context, int number, boolean exceptNumber) {
        String[] suffixes = context.getResources().getStringArray(R.array.year_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }

    public static String getMinutesWithSuffix(Context context, int number, boolean exceptNumber, boolean short_) {
        if (short_)
            return (exceptNumber ? "" : number + " ") + context.getString(R.string.minute_suffix_short);
        String[] suffixes = context.getResources().getStringArray(R.array.minute_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }

    public static String getSecondsWithSuffix(Context context, int number, boolean exceptNumber, boolean short_) {
        if (short_)
            return (exceptNumber ? "" : number + " ") + context.getString(R.string.second_suffix_short);
        String[] suffixes = context.getResources().getStringArray(R.array.second_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }

    public static String getParticipantsWithSuffixFor(Context context, int number, boolean exceptNumber) {
        String[] suffixes = context.getResources().getStringArray(R.array.participant2_suffix);
        return getItemWithSuffix(number, suffixes, exceptNumber);
    }


    /**
     * Returns the hour part of the absolute duration once whole days are removed: 90000000 ms,
     * which is 25 hours, gives 1.
     */
    public static String getHoursOutMilliseconds(long millisecond) {
        return ""+(Math.abs(millisecond/1000)%86400)/3600;
    }
    /**
     * Returns the minutes within the hour. A negative input keeps its sign, so -90000 ms gives -1.
     */
    public static String getMinutesFromMilliseconds(long millisecond) {
        return String.valueOf((int) ((millisecond/DURATION_MINUTE)%60));
    }
    /**
     * Returns whole days, truncated toward zero.
     */
    public static String getDaysFromMilliseconds(long millisecond) {
        return String.valueOf((int) (millisecond/DURATION_DAY));
    }

    /**
     * Splits the absolute value into days, hours and minutes and drops the seconds. 90300000 ms
     * gives day 1, hour 1 and minute 5.
     */
    public static String millisecondsToString(Context context, long milliseconds, boolean withPrefixAndSuffix, boolean short_) {
        boolean minus = milliseconds < 0;

        milliseconds = Math.abs(milliseconds);
        milliseconds /= 1000;
        long day = milliseconds / 86400;
        long days = milliseconds % 86400;
        long hour = days / 3600;
        long hours = days % 3600;
        long min = hours / 60;

        String result = "";
        if (day != 0)
            result = day + " " + DateUtils.getDaysWithSuffix(context, (int) day, true, short_);
        // A zero hour is still shown between days and minutes. 86700000 ms, one day and five
        // minutes, prints the day, 0 hours and 5 minutes.
        if (hour != 0 || (day > 0 && min > 0)) {
            if (result.length() > 0) result = result + " ";
            result = result + hour + " " + DateUtils.getHoursWithSuffix(context, (int) hour, true, short_);
        }
        if (min != 0) {
            if (result.length() > 0) result = result + " ";
            result = result + min + " " + context.getString(R.string.time_short_suffix_minutes);
        }
        // Without prefix and suffix, anything under a minute returns an empty string.
        if (!withPrefixAndSuffix)
            return result;

        // Under a minute uses the in-time text. Otherwise negative input wraps the amount in the
        // after wording and positive input in the before wording.
        if (TextUtils.isEmpty(result)) {
            result = context.getString(R.string.in_time_suffix);
        } else if (minus) {
            result = context.getString(R.string.time_after_prefix) + " " +
                    result + " " +
                    context.getString(R.string.time_after_suffix);
        } else {
            result = context.getString(R.string.time_before_prefix) + " " +
                    result + " " +
                    context.getString(R.string.time_before_suffix);
        }

        return result.toString();
    }

    /**
     * Hours are not capped at 24, so 95400000 ms gives 26 hours and 30 minutes. The sign and
     * seconds are dropped, and anything under a minute returns an empty string.
     */
    public static String millisecondsToStringNoDays(Context context, long milliseconds, boolean shortVersion) {

        milliseconds = Math.abs(milliseconds);
        milliseconds /= 1000;
        long hour = milliseconds / (60 * 60);
        long min = (milliseconds % (60 * 60)) / 60;

        String result = "";
        if (hour != 0) {
            if (result.length() > 0) result = result + " ";
            result = result + hour + " " + DateUtils.getHoursWithSuffix(context, (int) hour, true, shortVersion);
        }
        if (min != 0) {
            if (result.length() > 0) result = result + " ";
            result = result + min + " " + context.getString(R.string.time_short_suffix_minutes);
        }

        return result;
    }

    /**
     * Returns the hour, minute and second within the day and discards whole days; 90061000 ms
     * gives {1, 1, 1}.
     */
    public static int[] ticksToHourAndMinutesAndSeconds(long ticks) {
        int[] time = new int[3];
        ticks /= 1000;
        long day = ticks / 86400;
        long hourMinuteSeconds = ticks % 86400;
        long hours = hourMinuteSeconds / 3600;
        long seconds = hourMinuteSeconds % 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        time[0] = (int)hours;
        time[1] = (int)minutes;
        time[2] = (int)seconds;
        return time;
    }

    /**
     * Uses index 0 for numbers ending in 1, index 1 for those ending in 2 to 4 and index 2
     * otherwise; when the last two digits are 5 to 19, index 2 is always used. So 1 and 21 use 0,
     * 3 and 22 use 1, and 11, 12 and 105 use 2. The array needs at least three entries.
     */
    private static String getItemWithSuffix(int n, String[] suffixes, boolean exceptNumber) {
        int index = 2;
        if (n%100 > 4 && (n%100 < 20))
            return (!exceptNumber ? n + " " : "") + suffixes[index];
        int n10 = n%10;
        if (n10 == 1)
            index = 0;
        else if (n10 > 1 && n10 < 5)
            index = 1;
        return (!exceptNumber ? n + " " : "") + suffixes[index];
    }

    /**
     * ticks is an offset from today's local midnight, not an instant; 34200000 gives {9, 30}.
     * getTodayStart takes the same lock again, which Java allows.
     */
    public static int[] getHourAndMinuteFromUTC(long ticks) {
        synchronized (todayObtainSyncObj) {
            long dayStart = getTodayStart();
            todayObtain.setTimeInMillis(dayStart + ticks);
            return new int[]{todayObtain.get(Calendar.HOUR_OF_DAY), todayObtain.get(Calendar.MINUTE)};
        }
    }

    public static int[] getHourAndMinute(long ticks) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(ticks);
            return new int[] {todayObtain.get(Calendar.HOUR_OF_DAY), todayObtain.get(Calendar.MINUTE)};
        }
    }

    /**
     * The argument is an hour from 0 to 23, zero-padded in 24-hour mode (e.g. 09). In 12-hour
     * mode, hours 0 to 11 use the AM mask with 0 shown as 12, and 12 to 23 use the PM mask with 13
     * to 23 shown as 1 to 11. In English, 0 gives 12am, 12 gives 12pm and 13 gives 1pm.
     */
    public static String getHourString(int toUTC) {
        if (is24HoursFormat())
            return String.format("%02d", toUTC);
        else
            return toUTC < 12 ? aAmHourMask.replace("1", "" + (toUTC == 0 ? 12 : toUTC)) : aPmHourMask.replace("1", "" + (toUTC > 12 ? toUTC - 12 : toUTC));
    }

    public static boolean is24HoursFormat() {
        return a24HoursFormat;
    }

    public static String getHHmm() {
        return is24HoursFormat() ? "HH:mm" : "h:mma";
    }

    public static String getHH() {
        return is24HoursFormat() ? "HH" : "ha";
    }

    public static String getHHmmss() {
        return is24HoursFormat() ? "HH:mm:ss" : "h:mm:ss a";
    }


    /**
     * Inverse of getHourAndMinuteFromUTC: returns milliseconds from today's local midnight to
     * hour:minute, so 9 and 30 give 34200000. The nested getDayStart call takes the same lock
     * again.
     */
    public static int getUTCFromHourAndMinute(int hour, int minute) {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(System.currentTimeMillis());
            todayObtain.set(Calendar.HOUR_OF_DAY, hour);
            todayObtain.set(Calendar.MINUTE, minute);
            todayObtain.set(Calendar.SECOND, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            long toTime = todayObtain.getTimeInMillis();
            long dayStart = getDayStart(toTime);
            int toUTC = (int) (toTime - dayStart);
            return toUTC;
        }
    }

    /**
     * Returns the current instant truncated to the start of its hour in the app zone.
     */
    public static long getCurrentHour() {
        synchronized (todayObtainSyncObj) {
            todayObtain.setTimeInMillis(System.currentTimeMillis());
            todayObtain.set(Calendar.MINUTE, 0);
            todayObtain.set(Calendar.SECOND, 0);
            todayObtain.set(Calendar.MILLISECOND, 0);
            return todayObtain.getTimeInMillis();
        }
    }

    //It is Tuesday always
    public static long getTuesdayForDay(long day) {
        // Setting DAY_OF_WEEK moves within the calendar's current week, as defined by its
        // locale-default first day. With Sunday-first weeks, a Sunday would jump forward two days,
        // so the code first steps back a week. Sunday 10 March 2024 thus gives Tuesday 5 March,
        // the same as in a Monday-first locale. The time of day is kept.
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.setTimeInMillis(day);
            if(dayOfMonthObtain.getFirstDayOfWeek()==Calendar.SUNDAY && dayOfMonthObtain.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
                dayOfMonthObtain.add(Calendar.DAY_OF_MONTH, -7);
            dayOfMonthObtain.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            return dayOfMonthObtain.getTimeInMillis();
        }
    }

    /**
     * Calendar.add clamps the day to the target month's length, so 31 January 2024 plus one month
     * is 29 February 2024.
     */
    public static synchronized long addMonth(long ticks, int delta) {
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.setTimeInMillis(ticks);
            dayOfMonthObtain.add(Calendar.MONTH, delta);
            return dayOfMonthObtain.getTimeInMillis();
        }
    }

    public static synchronized long addYear(long ticks, int delta) {
        synchronized (dayOfMonthObtainSyncObj) {
            dayOfMonthObtain.setTimeInMillis(ticks);
            dayOfMonthObtain.add(Calendar.YEAR, delta);
            return dayOfMonthObtain.getTimeInMillis();
        }
    }


    /**
     * Adds whole years until the date is strictly after now. A date earlier today in the current
     * year moves to next year, and a date already in the future is returned unchanged.
     */
    public static synchronized long getNearestAnnualDate(long time) {
        synchronized (dayOfMonthObtainSyncObj) {
            long now = System.currentTimeMillis();
            dayOfMonthObtain.setTimeInMillis(time);
            while (dayOfMonthObtain.getTimeInMillis() <= now) {
                dayOfMonthObtain.add(Calendar.YEAR, 1);
            }
            return dayOfMonthObtain.getTimeInMillis();
        }
    }

    /**
     * month is 1-based, matching the array layout; the names are built on first use if needed.
     */
    public static synchronized String getMonthName(int month) {
        if (monthNames == null)
            init();
        return monthNames[month];
    }

    public static String getMonthNameShort(int month) {
        if (shortMonthNames == null)
            init();
        return shortMonthNames[month];
    }

    /**
     * dayOfWeek is a Monday-based index, 0 for Monday through 6 for Sunday, not a Calendar
     * constant.
     */
    public static String getWeekDayName(int dayOfWeek) {
        if (weekDays == null)
            init();
        return weekDays[dayOfWeek];
    }

    @NonNull
    public static String getWeekDayShortName(int dayOfWeek) {
        // A missing entry becomes an empty string, so callers of this overload get no null.
        String name = getWeekDayShortName(dayOfWeek, false);
        if (name == null)
            name = "";
        return name;
    }

    /**
     * When nameWeekDaysFromSunday is false, dayOfWeek is a Calendar constant mapped onto the
     * Monday-based array: MONDAY (2) gives index 0, SATURDAY (7) gives 5 and SUNDAY (1) gives 1 +
     * 7 - 2 = 6. When it is true, the value indexes the array directly.
     */
    public static String getWeekDayShortName(int dayOfWeek, boolean nameWeekDaysFromSunday) {
        if (weekDaysShort == null)
            init();
        if (nameWeekDaysFromSunday)
            return weekDaysShort[dayOfWeek];
        else
            return weekDaysShort[(dayOfWeek < 2 ? dayOfWeek + 7 : dayOfWeek) - 2];
    }

    /**
     * With Sunday-first weeks, a new array is built with Sunday moved to the front. Otherwise the
     * cached array itself is returned, so changing the result changes the cache.
     */
    public static String[] getWeekDayNames() {
        if (weekDays == null)
            init();
        String[] res;
        if (getWeekStartSunday()) {
            res = new String[7];
            res[0] = weekDays[6];
            for (int i = 1; i < res.length; i++) {
                res[i] = weekDays[i-1];
            }
        }
        else
            res = weekDays;
        return res;
    }

    public static String[] getWeekDayShortNames() {
        if (weekDaysShort == null)
            init();
        String[] res;
        if (getWeekStartSunday()) {
            res = new String[7];
            res[0] = weekDaysShort[6];
            for (int i = 1; i < res.length; i++) {
                res[i] = weekDaysShort[i-1];
            }
        }
        else
            res = weekDaysShort;
        return res;
    }

    /**
     * Maps a Calendar DAY_OF_WEEK to a column in the configured week. Sunday-first gives SUNDAY 0
     * and SATURDAY 6; Monday-first gives MONDAY 0 and SUNDAY 6.
     */
    public static int getWeekIdxByJavaWeekDay(int dayOfWeek) {
        if (DateUtils.getWeekStartSunday())
            return dayOfWeek - 1;
        return dayOfWeek - 2 < 0 ? 6 : dayOfWeek - 2;
    }

    /**
     * True when the moment 24 hours later falls in a different month.
     */
    public static boolean isLastDayOfMonth(long ticks) {
        int thisMonth = DateUtils.getMonth(ticks);
        return thisMonth != DateUtils.getMonth(ticks + DURATION_DAY);
    }

    /**
     * todayObtain is created in initBase, so this reports whether any initialization has run.
     */
    public static boolean isInitialized() {
        return todayObtain != null;
    }

    public static long moveToLastDayOfMonth(long ticks) {
        // The remainder of ticks modulo 10000, less than ten seconds' worth, is carried over onto
        // local midnight of the month's last day. For any time in March, the code finds 1 April,
        // steps back one calendar day to 31 March 00:00 and adds the remainder.
        long addNumber = ticks % 10000;
        long firstDayOfMonth = getDayStart(getFirstDayOfMonth(addMonth(getFirstDayOfMonth(ticks), 1))); // first day of the next month
        long lastDayNumber = addDays(firstDayOfMonth, -1); // the day before it
        return lastDayNumber + addNumber;
    }

    /**
     * Builds candidate date patterns, each paired with a rendering of the current time. A set
     * removes duplicates, for example when the stored pattern equals a built-in one, and the list
     * is then sorted alphabetically.
     */
    public static List<Pair<String, String>> getFormatList() {
        List<Pair<String, String>> formatList = new ArrayList<>();
        Set<String> formats = new HashSet<>();

        SimpleDateFormat df = new SimpleDateFormat();
        String pat = df.toLocalizedPattern();
        // Strips hour, minute and am/pm letters, colons and whitespace from the locale's date-time
        // pattern, so M/d/yy h:mm a becomes M/d/yy.
        formats.add(pat.replaceAll("[hHma:\\s]", ""));

        // The stored SMS date format is added as well, so a custom choice appears even when it is
        // not one of the built-in patterns.
        pat = SettingsServices.get("sms_date_format", "w, d MMMM, EEEE");
        formats.add(pat);

        if (DateUtils.isMonthFirstinCurrentLocale()) {
            formats.add("w, EEEE, MMMM d");
            formats.add("w, MMMM d, EEEE");

            formats.add("MM.dd.yyyy");
            formats.add("MM/dd/yyyy");
            formats.add("MM-dd-yyyy");

            formats.add("MMM d, yyyy");
            formats.add("MMMM d, yyyy");

            formats.add("MM.dd.yy");
            formats.add("MM/dd/yy");

            formats.add("yyyy/MM/dd");
            formats.add("yyyy, MMM d");

        } else {
            formats.add("w, EEEE, d MMMM");
            formats.add("w, d MMMM, EEEE");

            formats.add("dd.MM.yyyy");
            formats.add("dd/MM/yyyy");
            formats.add("dd-MM-yyyy");

            formats.add("d MMM yyyy");
            formats.add("d MMMM, yyyy");

            formats.add("dd.MM.yy");
            formats.add("dd/MM/yy");

            formats.add("yyyy/dd/MM");
            formats.add("yyyy, d MMM");
        }

        List<String> list = new ArrayList<String>(formats);

        Collections.sort(list, (s1, s2) -> s1.compareTo(s2));

        // Samples render the current time with objTime set to now. Any w therefore becomes the
        // same-day relative name when relative names are allowed, and disappears otherwise.
        long now = System.currentTimeMillis();
        for (String format : list) {
            formatList.add(new Pair<>(format, DateUtils.format(now, format)));
        }
        return formatList;
    }


    /**
     * Instants from today show only the time; any other day shows the short system date.
     */
    public static String toRelatedToNowText(long objTime) {
        if (DateUtils.getTodayStart() == getDayStart(objTime))
            return toTimeString(objTime);
        else
            return toVeryShortDateString(objTime);
    }

    /**
     * Returns an inclusive list of day ids stepped by calendar day: 20240228 to 20240301 gives
     * three ids, including 20240229. The list is empty when start is after end.
     */
    public static List<Integer> getRange(int startDayId, int endDayDayId) {
        List<Integer> dates = new ArrayList<>();
        int currentDayId = startDayId;
        while (currentDayId <= endDayDayId) {
            dates.add(currentDayId);
            currentDayId = DateUtils.addDays(currentDayId, 1);
        }
        return dates;
    }

    /**
     * Converts days, hours and minutes to the total number of minutes
     */
    public static int convertToMilliseconds(int daysBefore, int hoursBefore, int minutesBefore) {
        // 1 day, 2 hours and 5 minutes give 1440 + 120 + 5 = 1565.
        return (daysBefore*24*60)+(hoursBefore*60)+minutesBefore;
    }

    public static long getMaxNonScheduledTicks() {
        return maxNonScheduledTicks;
    }

    public static int getMinDateId() {
        return minDateTicksId;
    }

    /**
     * Compares raw milliseconds with the 1999 mark, so 0 and any negative value count as
     * non-scheduled.
     */
    public static boolean isNonScheduledTicks(long ticks) {
        return ticks < maxNonScheduledTicks;
    }
}
