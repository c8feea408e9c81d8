/*
 * Holds one recurrence rule as a semicolon-separated KEY=VALUE string in value, parsed on demand
 * into an ordered map cached in recurringDataMap. Reads go through get, edits go through put or
 * del, and updateValue rebuilds value from the map and drops the cache so the next read reparses
 * it. defineEndValue and defineStartsForEndlessRule expand the rule into day ids by repeatedly
 * advancing a Calendar with setNextRecurrentEvent, updating end and generatedUntil as they go.
 * getText renders a localized description, and the entity travels as JSON with short keys and as a
 * Parcel.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.RecurringEventServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.RecurringRulesDA;
import guru.gnom_dev.misc.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A synced recurrence rule whose value string holds the rule; the parsed map is only a cache of
 * it.
 */
public class RecurringEntity extends BaseSynchEntity implements Parcelable {

    /**
     * Rebuilds an entity through the protected Parcel constructor, which reads fields in the same
     * order that writeToParcel writes them.
     */
    public static final Creator<RecurringEntity> CREATOR = new Creator<RecurringEntity>() {
        @Override
        public RecurringEntity createFromParcel(Parcel in) {
            return new RecurringEntity(in);
        }

        @Override
        public RecurringEntity[] newArray(int size) {
            return new RecurringEntity[size];
        }
    };

    /**
     * Values of the FREQ key; getFreqId maps each one to an index into the localized frequency
     * string arrays.
     */
    public static final String FREQ_SET = "SET";
    public static final String FREQ_DAILY = "DAILY";
    public static final String FREQ_WEEKLY = "WEEKLY";
    public static final String FREQ_MONTHLY = "MONTHLY";
    public static final String FREQ_YEARLY = "YEARLY";
    public static final String FREQ_WORKDAYS = "WORKDAYS";

    /**
     * Start ticks of the series: defineEndValue steps from here, and checkWeekDay and
     * updateStartDt may move it forward.
     */
    public long begin;
    /**
     * 0 means endless (see isEndless); otherwise it is an exclusive limit, because
     * defineStartsForEndlessRule clamps gapEnd to end - 1.
     */
    public long end;
    /**
     * How far occurrences have been produced; when end is nonzero and not beyond this,
     * defineStartsForEndlessRule returns an empty list.
     */
    public long generatedUntil;
    public long id;
    public long parentId;
    public String value;
    public int status;
    /**
     * While false and parentId is set, getUntilValMilliseconds takes UNTIL from the last rule in
     * the parent chain instead of from this rule.
     */
    private boolean untilIsChanged;

    /**
     * If FREQ is missing, the cache is dropped and rebuilt once, in case value changed after the
     * map was parsed; with still no FREQ it returns 0. Otherwise it takes the UNTIL ticks, or end
     * when there is no UNTIL. With a nonzero parentId and untilIsChanged false, the last rule from
     * RecurringRulesDA wins, and that gives 0 when that rule has no UNTIL.
     */
    public long getUntilValMilliseconds() {
        if (get("FREQ") == null) {
            recurringDataMap = null;
            if (get("FREQ") == null)
                return 0;
        }
        long res = get("UNTIL") == null ? end : getRecurringUntilTicks();

        if (0 != parentId && !untilIsChanged) {
            RecurringEntity r = RecurringRulesDA.getInstance().getLastInRule(parentId);
            if (null != r) res = r.getRecurringUntilTicks();
        }

        return res;
    }

    public void setUntilIsChanged(boolean untilIsChanged) {
        this.untilIsChanged = untilIsChanged;
    }

    public boolean getUntilIsChanged() {
        return untilIsChanged;
    }

    /**
     * Short JSON keys used by toJSON and loadFromJSON: v value, s status, b begin, e end, p
     * parentId.
     */
    static String[] synchProps = new String[]{"v", "s", "b", "e", "p"};

    public String[] getSynchProps() {
        return synchProps;
    }

    public RecurringEntity() {
    }

    public RecurringEntity(String value) {
        this.value = value;
    }

    /**
     * Field order must match writeToParcel exactly. begin, end and generatedUntil are not in the
     * parcel, so they are 0 in the copy.
     */
    protected RecurringEntity(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        value = in.readString();
        status = in.readInt();
        untilIsChanged = in.readInt() == 1;
        rowVersion = in.readLong();
        initialJson = in.readString();
        _isNoRepeat = in.readInt() == 1;
    }

    /**
     * Set only by setRecurringData(freq, periodBegin) when freq is "NONE". It is not part of the
     * rule string, and only the Parcel carries it.
     */
    private boolean _isNoRepeat;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeString(value);
        dest.writeInt(status);
        dest.writeInt(untilIsChanged ? 1 : 0);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
        dest.writeInt(_isNoRepeat ? 1 : 0);
    }

    /**
     * Only text before the first '#' is parsed. Pairs split on ';', and each pair splits on the
     * first '=' only, so a value may itself contain '='; a pair with no '=' maps to "". Example:
     * "FREQ=WEEKLY ; BYDAY=MO,WE # x" gives {FREQ=WEEKLY, BYDAY=MO,WE}. LinkedHashMap keeps the
     * keys in text order.
     */
    private Map<String, String> getRecurringDataMap() {
        if (recurringDataMap == null) {
            recurringDataMap = new LinkedHashMap<>();
            if (value != null) {
                String[] sections = value.split(" *# *");
                if (sections != null && sections.length > 0) {
                    String[] rData = sections[0].split(" *; *");
                    for (String keyAndVal : rData) {
                        String[] keyAndValArray = keyAndVal.split(" *= *", 2);
                        recurringDataMap.put(keyAndValArray[0], keyAndValArray.length == 1 ? "" : keyAndValArray[1]);
                    }
                }
            }
        }
        return recurringDataMap;
    }

    private Map<String, String> recurringDataMap;
    /**
     * Index matches Calendar.DAY_OF_WEEK (SUNDAY is 1, SATURDAY is 7), and slot 0 is empty, so
     * getActiveWeekDaysString can emit the Calendar constant for each BYDAY code.
     */
    public static final String[] WEEK_DAY_NAMES = new String[]{"", "SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * UNTIL is read by position as four year digits, two month digits and two day digits, the
     * layout setUntil writes; WKST picks the week start of the result. Returns null without UNTIL.
     */
    public Calendar getRecurringUntil() {
        String val = get("UNTIL");
        if (val == null) return null;

        return DateUtils.mkCalendar(
                "SU".equals(get("WKST")) ? Calendar.SUNDAY : Calendar.MONDAY,
                Integer.parseInt(val.substring(0, 4)),
                Integer.parseInt(val.substring(4, 6)),
                Integer.parseInt(val.substring(6, 8))
        );
    }

    /**
     * Same positional parse of UNTIL as getRecurringUntil, returned as ticks; 0 when UNTIL is
     * absent.
     */
    public long getRecurringUntilTicks() {
        String val = get("UNTIL");
        if (val == null) return 0;

        return DateUtils.getTicksOfDate(
                Integer.parseInt(val.substring(0, 4)),
                Integer.parseInt(val.substring(4, 6)),
                Integer.parseInt(val.substring(6, 8))
        );
    }

    /**
     * Starts from an empty map, so any earlier MNLAST or SKIP is dropped. Because put removes
     * empty values, interval 0 or 1, count 0 and null until or weekDays leave their keys out.
     * Example: ("WEEKLY", 2, 0, null, "MO,FR") gives FREQ=WEEKLY;WKST=..;INTERVAL=2;BYDAY=MO,FR.
     */
    public void setRecurringData(String freq, int interval, int count, Long untilMilliseconds, String weekDays) {
        resetMap();
        put("FREQ", freq);
        put("INTERVAL", interval == 1 || interval == 0 ? null : Integer.toString(interval));
        put("COUNT", count == 0 ? null : Integer.toString(count));
        put("UNTIL", untilMilliseconds == null ? null : DateUtils.toDateStringForRule(untilMilliseconds));
        put("BYDAY", weekDays);
        updateValue();
    }

    /**
     * Clearing the cache makes the next get reparse the new string, including the WKST that
     * generateValueString has just set.
     */
    private void updateValue() {
        value = generateValueString(false);
        recurringDataMap = null;
    }

    /**
     * Keys are written in a fixed order, whatever order the map holds. WKST is always rewritten
     * from the first day of week of a new DateUtils.mkCalendar() and is never empty, so sb always
     * has at least one pair and trimming the final ';' cannot go negative. The Google form leaves
     * out SKIP.
     */
    private String generateValueString(boolean forGoogle) {
        StringBuilder sb = new StringBuilder();
        addPair(sb, "FREQ");
        put("WKST", DateUtils.mkCalendar().getFirstDayOfWeek() == Calendar.SUNDAY ? "SU" : "MO");
        addPair(sb, "WKST");
        addPair(sb, "MNLAST");
        addPair(sb, "INTERVAL");
        addPair(sb, "COUNT");
        addPair(sb, "UNTIL");
        addPair(sb, "BYDAY");

        if (!forGoogle) addPair(sb, "SKIP");

        sb.setLength(sb.length() - 1); // удаляем последнюю "точку с запятой"
        return sb.toString();
    }

    private void resetMap() {
        value = null;
        recurringDataMap = null;
    }

    /**
     * Absent keys are skipped; each written pair ends with ';', which the caller trims once at the
     * end.
     */
    private void addPair(StringBuilder sb, String key) {
        String v = get(key);
        if (v != null) {
            sb.append(key).append("=").append(v);
            sb.append(";");
        }
    }

    /**
     * "NONE" sets the no-repeat flag and then counts as an empty frequency. For an empty frequency
     * on a saved rule (id != 0), the series is closed with setUntil at the start of periodBegin's
     * day, one day later (86400000 ms) for NONE; an unsaved rule is cleared instead. Any other
     * frequency rebuilds the rule with only FREQ, plus the WKST that updateValue adds.
     */
    public void setRecurringData(String freq, long periodBegin) {
        setNoRepeat("NONE".equals(freq));
        if (isNoRepeat()) freq = "";

        if (freq == null || "".equals(freq)) {
            if (0 != id) {
                setUntil(DateUtils.getDayStart(periodBegin + (isNoRepeat() ? 86400000L : 0)));
            } else {
                value = null;
                recurringDataMap = null;
            }
        } else {
            recurringDataMap = null;
            value = null;
            put("FREQ", freq);
            updateValue();
        }
    }

    /**
     * Returns null for an absent key. put never stores an empty value, but parsing can yield ""
     * for a pair with no '='.
     */
    public String get(String key) {
        return getRecurringDataMap().get(key);
    }

    /**
     * Null or empty removes the key, which is how callers clear a part. This changes only the
     * cached map; value is rewritten only by a later updateValue call.
     */
    public void put(String key, String value) {
        if (TextUtils.isEmpty(value))
            getRecurringDataMap().remove(key);
        else
            getRecurringDataMap().put(key, value);
    }

    public void del(String key) {
        getRecurringDataMap().remove(key);
    }

    /**
     * Returns null when there is no value or no FREQ. SET rules describe the booking's place in
     * the series; a rule with only FREQ gets a short phrase; other rules get "repeats", the
     * interval, the weekdays and the count or until limits. Any SKIP dates are added last.
     */
    public String getText(Context _context, long thisBeginTicks, BookingSynchEntity mailBooking) {
        if (value == null) return null;
        String freq = get("FREQ");
        if (null == freq) {
            recurringDataMap = null;
            freq = get("FREQ");
            if (null == freq) return null;
        }
        String count = get("COUNT");
        String interval = get("INTERVAL");
        String until = get("UNTIL");
        String byDay = get("BYDAY");
        String skip = get("SKIP");
        String mnLast = get("MNLAST");


        if ("SET".equals(freq)) {
            // pos ends as the 1-based index of the booking whose id matches mailBooking; it stays
            // 0 only when the series list is empty.
            List<BookingSynchEntity> bookings = (List) new RecurringEventServices().getAllBookingOfRecurrentSerie(this, 0);
            if (null == bookings) return "";
            int pos = 0;
            for (BookingSynchEntity b : bookings) {
                pos++;
                if (TextUtils.equals(b.id, mailBooking.id)) {
                    break;
                }
            }
            if (pos == 0)
                return "";
            else
                return DBTools.getContext().getString(R.string.event) + " " + pos + " " + DBTools.getContext().getString(R.string.counter_of) + " " + bookings.size();
        }


        StringBuilder sb = new StringBuilder();
        // A rule with nothing but FREQ (and end 0) gets a short phrase. MNLAST=1 uses item 1 of
        // rdata_freq_m, and weekly adds the weekday name of thisBeginTicks.
        if (count == null && interval == null && until == null && end == 0 && byDay == null) {

            if ("1".equals(mnLast)) {
                sb.append(_context.getResources().getStringArray(R.array.rdata_freq_m)[1]);
            } else {
                sb.append(getFreqString(freq, _context.getResources().getStringArray(R.array.rdata_freq)));
                if (FREQ_WEEKLY.equals(freq)) {
                    sb.append(" (").append(DateUtils.format(thisBeginTicks, "EEEE")).append(")");
                }
            }
        } else {
            sb.append(_context.getString(R.string.repeats_text)).append(" ");

            // A missing INTERVAL counts as 1. Interval 1 uses rdata_freq2; other intervals use the
            // "once per N" text with rdata_freq3.
            int i = Integer.parseInt(interval == null ? "1" : interval);
            if (i == 1) {
                sb.append(getFreqString(freq, _context.getResources().getStringArray(R.array.rdata_freq2)));
            } else {
                sb.append(_context.getString(R.string.once_per_text)).append(" ").append(i).append(" ");
                sb.append(getFreqString(freq, _context.getResources().getStringArray(R.array.rdata_freq3)));
            }

            if (byDay != null) {
                sb.append(" (");
                String[] days = byDay.split(" *, *");
                for (String day : days) {
                    sb.append(getWeekDayByShortVal(_context, day)).append(", ");
                }
                // Removes the trailing ", " after the last weekday.
                sb.setLength(sb.length() - 2);
                sb.append(")");
            }
            boolean untilEmpty = TextUtils.isEmpty(get("UNTIL"));

            if (count != null || !untilEmpty) {
                sb.append("; ");
                if (count != null) {
                    sb.append(_context.getString(R.string.repeats2_textU)).append(": ").append(count);
                }
                if (!untilEmpty) {
                    if (count != null) {
                        sb.append(" ");
                    }
                    sb.append(_context.getString(R.string.time_to_text)).append(" ");
                    sb.append(getUntilDateText());
                }
            }
        }

        // SKIP entries are day ids. Each entry under the threshold starts
        // RecurringEventServices.correctSkipParameter on its own new thread, and this call still
        // formats the raw value through convertDayIdToTicks.
        if (!TextUtils.isEmpty(skip)) {
            sb.append("; ").append(_context.getString(R.string.except_text)).append(" ");
            String[] skipDays = skip.split(" *, *");
            for (int i = 0; i < skipDays.length; i++) {
                int daId = Integer.parseInt(skipDays[i]);
                if (daId < 20010101) {
                    // коррекция пропусков, записанных не в формате идентификатора дня
                    new Thread(() -> RecurringEventServices.correctSkipParameter()).start();
                }
                skipDays[i] = DateUtils.toShortDateString(DateUtils.convertDayIdToTicks(daId));
            }
            sb.append(TextUtils.join(", ", skipDays));
        }

        return sb.toString();
    }

    /**
     * Empty text when getUntilValMilliseconds finds no limit (0).
     */
    public String getUntilDateText() {
        long milliSeconds = getUntilValMilliseconds();
        return milliSeconds == 0 ? "" : DateUtils.toShortDateNoSpaceString(milliSeconds);
    }

    /**
     * The position i of val in rdata_wd_key is passed on as i + 1 to getWeekDayShortName; a code
     * that is not found comes back as a literal text containing it.
     */
    private String getWeekDayByShortVal(Context _context, String val) {
        String[] wd_key = _context.getResources().getStringArray(R.array.rdata_wd_key);
        for (int i = 0; i < wd_key.length; i++) {
            if (wd_key[i].equals(val)) {
                return DateUtils.getWeekDayShortName(i + 1);
            }
        }
        return "unknown argument: " + val;
    }

    /**
     * Indexes into the rdata_freq* string arrays; -1 for any other value.
     */
    private int getFreqId(String s) {
        switch (s) {
            case FREQ_DAILY:
                return 0;
            case FREQ_WEEKLY:
                return 1;
            case FREQ_MONTHLY:
                return 2;
            case FREQ_YEARLY:
                return 3;
            case FREQ_WORKDAYS:
                return 4;
            case FREQ_SET:
                return 5;
            default:
                return -1;
        }
    }

    private String getFreqString(String freq, String[] array) {
        return array[getFreqId(freq)];
    }

    /**
     * id is always written; the other fields go through the base class addOptToJSON under the
     * short keys of synchProps.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject res = super.toJSON();
        res.put("id", id);
        addOptToJSON(res, "v", value);
        addOptToJSON(res, "s", status);
        addOptToJSON(res, "b", begin);
        addOptToJSON(res, "e", end);
        addOptToJSON(res, "p", parentId);

        return res;
    }

    /**
     * id is required, and getLong throws JSONException when it is missing; a missing v becomes "".
     * The cache is dropped so the new value is reparsed. generatedUntil is left untouched.
     */
    public void loadFromJSON(JSONObject src) throws JSONException {
        super.loadFromJSON(src);
        id = src.getLong("id");
        value = optString(src, "v", "");
        recurringDataMap = null;
        status = src.optInt("s", 0);
        begin = src.optLong("b", 0);
        end = src.optLong("e", 0);
        parentId = src.optLong("p", 0);
    }


    /**
     * Returns day ids of occurrences after gapStart, up to gapEnd inclusive and before end. For
     * the calendar frequencies each pass advances first, so gapStart itself is never a candidate.
     * Example: DAILY, gapStart Monday 10:00, gapEnd Thursday 09:00 gives Tuesday and Wednesday,
     * then Thursday 10:00 passes gapEnd and stops the loop. stopByBookingNumber <= 0 means no cap.
     * Dates at or before getMaxNonScheduledTicks are stepped over but not collected. SET rules
     * return an empty list.
     */
    public ArrayList<Integer> defineStartsForEndlessRule(long gapStart, long gapEnd, boolean changeStartDate, int stopByBookingNumber) {
        ArrayList<Integer> gaps = new ArrayList<>();
        if ((end <= generatedUntil && 0 != end) || gapStart >= gapEnd) {
            return gaps;
        }

        if (0 != end)
            gapEnd = Math.min(end - 1, gapEnd);

        // Moves the start to a month end so that MNLAST stepping, which always lands on the last
        // day, keeps that alignment.
        if (changeStartDate && isLastMonthDayRule())
            gapStart = DateUtils.moveToLastDayOfMonth(gapStart);

        // цикл
        long curTicks = gapStart;
        Calendar startCal = DateUtils.mkCalendar();
        startCal.setTimeInMillis(gapStart);
        String wStr = getActiveWeekDaysString();
        boolean hasNext = true;
        while (true) {
            hasNext = setNextRecurrentEvent(startCal, wStr, gapEnd, false);
            curTicks = startCal.getTimeInMillis();
            if (!hasNext || curTicks > gapEnd) break;

            if (stopByBookingNumber > 0 && gaps.size() >= stopByBookingNumber) break;

            if (DateUtils.getMaxNonScheduledTicks() < curTicks)
                gaps.add(DateUtils.getDayId(curTicks));
        }
        return gaps;
    }

    /**
     * Expands occurrences from begin. begin counts as the first occurrence but is never returned,
     * because wsByDay keeps it out of the first pass. That is why COUNT is reduced by one.
     * Example: DAILY, COUNT=3, begin on day D returns [D+1, D+2], with end set to the ticks of D+2
     * plus 1 ms. With UNTIL, end becomes the until ticks minus 1 ms.
     */
    public ArrayList<Integer> defineEndValue(int min) {
        String count = get("COUNT");
        String until = get("UNTIL");
        ArrayList<Integer> _gaps = new ArrayList<>();

        Calendar cc = DateUtils.mkCalendar();
        cc.setTimeInMillis(begin);


        // Endless case: generate up to the later of the newest created date and the day after the
        // booking period's last day. generatedUntil becomes the last millisecond of the last
        // returned day, or maxDateTicks when nothing was returned.
        if (count == null && until == null && 0 == min) {
            end = 0;
            // автопродление
            long untilDefault = DateUtils.convertDayIdToTicks(OrderServices.getBookingPeriodData().getUntilDayId()) + 86400000L;    // до конца периода тоже
            DatesServices.ensureDateCreated(DateUtils.getDayId(begin));
            long maxDateTicks = DateUtils.convertDayIdToTicks(DatesServices.getMaxDateId());

            _gaps = defineStartsForEndlessRule(begin, Math.max(maxDateTicks, untilDefault), false, -1);
            if (null == _gaps || _gaps.isEmpty())
                generatedUntil = maxDateTicks;
            else
                generatedUntil = DateUtils.convertDayIdToTicks(_gaps.get(_gaps.size() - 1)) + 86400000L - 1;

            return _gaps;
        }
        int countInt = count == null ? Integer.MAX_VALUE : Integer.parseInt(count) - 1;
        long untilLong = until == null ? Long.MAX_VALUE : getRecurringUntilTicks() - 1;
        boolean initLimit = false;
        if (countInt != Integer.MAX_VALUE || untilLong != Long.MAX_VALUE) {
            initLimit = true;
        }

        int wsByDay = 1;
        String wStr = getActiveWeekDaysString();
        while (true) {
            if (_gaps.size() >= countInt && count != null) break;
            if (cc.getTimeInMillis() >= untilLong && until != null) break;

            long c = cc.getTimeInMillis();
            if (wsByDay == 0)
                _gaps.add(DateUtils.getDayId(c));
            if (initLimit) {
                if (countInt != Integer.MAX_VALUE) end = c + 1;
                else if (untilLong != Long.MAX_VALUE) end = untilLong;
            }

            // Stops early when stepping fails (SET, or no working day found), or when there is no
            // COUNT or UNTIL and min occurrences are collected; end is reset to 0 in both cases.
            if (!setNextRecurrentEvent(cc, wStr, Long.MAX_VALUE, false) || (count == null && until == null && _gaps.size() == min)) {
                if (_gaps.size() > 0)
                    generatedUntil = DateUtils.convertDayIdToTicks(_gaps.get(_gaps.size() - 1));
                end = 0;
                return _gaps;
            }
            wsByDay = 0;
        }

        if (_gaps.size() > 0)
            generatedUntil = DateUtils.convertDayIdToTicks(_gaps.get(_gaps.size() - 1));
        return _gaps;
    }


    /**
     * Turns BYDAY codes into concatenated Calendar day digits, for example "MO,WE" into "24", so
     * callers can test a day with String.contains. A missing BYDAY gives "".
     */
    private String getActiveWeekDaysString() {
        String byDays = get("BYDAY");
        if (byDays == null) return "";

        String[] byDays_parts = byDays.split(" *,");
        StringBuilder sb = new StringBuilder();
        for (String byDay : byDays_parts) {
            for (int i = 1; i < WEEK_DAY_NAMES.length; i++) {
                if ((byDay).equals(WEEK_DAY_NAMES[i]))
                    sb.append(i);
            }
        }
        return sb.toString();
    }

    /**
     * Moves caX in place to the next occurrence and returns false when there is none. init forces
     * interval 1, and INTERVAL 0 counts as 1. DAILY and unknown frequencies reach the shared adds
     * at the end; unknown ones add nothing.
     */
    private boolean setNextRecurrentEvent(Calendar caX, String wStr, long endTicksOfDay, boolean init) {
        int interval = get("INTERVAL") == null || init ? 1 : Integer.parseInt(get("INTERVAL"));
        interval = interval == 0 ? 1 : interval;
        int month = 0;
        int year = 0;

        String freq = get("FREQ");
        if (FREQ_DAILY.equals(freq)) {

        } else if (FREQ_WEEKLY.equals(freq)) {
            // Walks day by day and jumps (interval - 1) weeks when it enters a new week. Example:
            // interval 2, days Mon and Wed, week starting Monday, caX on a Wednesday: Thu..Sun,
            // then Monday gets +7, landing on the Monday two weeks on, which matches.
            if (!TextUtils.isEmpty(wStr)) {
                int firstWeekDay = caX.getFirstDayOfWeek();
                while (true) {
                    caX.add(Calendar.DATE, 1);
                    if (caX.get(Calendar.DAY_OF_WEEK) == firstWeekDay) {
                        caX.add(Calendar.DATE, (interval - 1) * 7);
                    }
                    if (wStr.contains("" + caX.get(Calendar.DAY_OF_WEEK))) {
                        return true;
                    }
                }
            }
            interval *= 7;
        } else if (FREQ_MONTHLY.equals(freq)) {

            // Last-day rule: add months, then clamp to that month's last day, so the 31st, 30th
            // and 28th or 29th all occur in turn.
            if ("1".equals(get("MNLAST"))) {
                caX.add(Calendar.MONTH, interval);
                int lastDay = caX.getActualMaximum(Calendar.DAY_OF_MONTH);
                caX.set(Calendar.DAY_OF_MONTH, lastDay);
                return true;
            }
            month = interval;
            interval = 0;
        } else if (FREQ_YEARLY.equals(freq)) {
            year = interval;
            interval = 0;

        } else if (FREQ_WORKDAYS.equals(freq)) {
            // Counts working days from caX's day in windows of up to 31 days capped at
            // endTicksOfDay, until it reaches the interval-th one. caX keeps its time of day. It
            // gives up and returns false after 12 windows or once the window start passes
            // endTicksOfDay.
            int cycleCounter = 0;
            int i = 0;

            long dayStart = DateUtils.getDayStart(caX.getTimeInMillis());
            long startTicks = dayStart;
            long prevDayTicks = 0;
            while (true) {
                long finTicks = startTicks + 86400000L * 31; // тоже избыточно большое число
                finTicks = Math.min(finTicks, endTicksOfDay);
                if (startTicks > finTicks) return false;
                List<DateSynchEntity> days = DatesServices.getWorkingDays(DateUtils.getDayId(startTicks), DateUtils.getDayId(finTicks));

                for (int j = 0; j < days.size(); j++) {
                    cycleCounter++;
                    if (cycleCounter == interval) {
                        caX.setTimeInMillis(days.get(j).getTicks() + (caX.getTimeInMillis() - dayStart));
                        return true;
                    } else {
                        prevDayTicks = days.get(j).getTicks();
                    }
                }
                startTicks = Math.max(prevDayTicks, finTicks);
                i++;
                if (i >= 12) {
                    break;
                }
            }
            return i < 12;
        } else if ("SET".equals(freq)) {
            return false;
        } else {
            // неизвестная частота: дата не сдвигается
            interval = 0;
        }
        caX.add(Calendar.DATE, interval);
        caX.add(Calendar.MONTH, month);
        caX.add(Calendar.YEAR, year);
        return true;
    }


    /**
     * For WEEKLY only, moves begin forward one day at a time until its weekday is in BYDAY; if it
     * already is, begin stays the same.
     */
    public void checkWeekDay() {
        String freq = get("FREQ");
        if (!FREQ_WEEKLY.equals(freq)) return;

        Calendar cur = DateUtils.mkCalendar();
        cur.setTimeInMillis(begin);
        String wStr = getActiveWeekDaysString();
        while (!wStr.contains("" + cur.get(Calendar.DAY_OF_WEEK))) {
            cur.add(Calendar.DATE, 1);
        }
        this.begin = cur.getTimeInMillis();
    }

    /**
     * 0 is ignored. Otherwise UNTIL becomes the yyyyMMdd date of value, skips from that day on are
     * dropped, value is regenerated and end is set to the exact ticks.
     */
    public void setUntil(long value) {
        if (0 != value) {
            Calendar cal = DateUtils.mkCalendar();
            cal.setTimeInMillis(value);
            put("UNTIL", new SimpleDateFormat("yyyyMMdd").format(cal.getTime()));
            resetGaps(DateUtils.getDayId(value));
            updateValue();
            end = value;
        }
    }

    /**
     * Only adjusts a COUNT that already exists; a rule without COUNT stays unlimited.
     */
    public void addCount(int deltaCount) {
        String count = get("COUNT");
        if (count != null) {
            put("COUNT", "" + (Integer.parseInt(count) + deltaCount));
        }
    }


    /**
     * SET rules keep no skips. A day id already in SKIP is ignored; otherwise it is added and the
     * list is sorted as text, not as numbers, before the string is rebuilt.
     */
    public void addGap(int daId) {
        String freq = get("FREQ");
        if (FREQ_SET.equals(freq)) return;

        String skip = get("SKIP");
        if (null == skip) {
            put("SKIP", "" + daId);
        } else {
            ArrayList<String> gaps = new ArrayList<>(Arrays.asList(skip.split(" *,")));
            String daIdStr = "" + daId;
            if (gaps.contains(daIdStr))
                return;
            gaps.add(daIdStr);
            Collections.sort(gaps);
            put("SKIP", TextUtils.join(",", gaps));
        }
        updateValue();
    }

    /**
     * Each SKIP entry is multiplied by 100 * 1000; correctGaps reads the results as ticks.
     */
    public HashSet<Long> getGapsSetOld() {
        HashSet<Long> gaps = new HashSet<>();
        String skip = get("SKIP");
        if (null == skip) return gaps;

        String[] skipArray = skip.split(" *, *");
        for (String daId : skipArray)
            gaps.add(Long.parseLong(daId) * 100 * 1000);
        return gaps;
    }

    /**
     * Parses every SKIP entry as a day id; Integer.parseInt throws NumberFormatException on a
     * non-numeric entry.
     */
    public HashSet<Integer> getGaps() {
        HashSet<Integer> gaps = new HashSet<>();
        String skip = get("SKIP");
        if (null == skip) return gaps;

        String[] skipArray = skip.split(" *, *");
        for (String daId : skipArray)
            gaps.add(Integer.parseInt(daId));
        return gaps;
    }

    public boolean isEndless() {
        return end == 0;
    }

    @Override
    public String getId() {
        return "" + id;
    }

    @Override
    public String getTitle() {
        return id + ":" + value;
    }

    public void setLastMonthDay(int i) {
        if (i != 1)
            del("MNLAST");
        else
            put("MNLAST", "1");
        updateValue();
    }

    public boolean isLastMonthDayRule() {
        return "1".equals(get("MNLAST"));
    }

    public String getGoogleRuleString() {
        return generateValueString(true);
    }

    /**
     * Rewrites every SKIP entry through getGapsSetOld and DateUtils.getDayId. HashSet order makes
     * the new order unspecified, and an empty result removes SKIP because put drops empty values.
     */
    public void correctGaps() {
        HashSet<Long> oldGaps = getGapsSetOld();
        StringBuilder sb = new StringBuilder();
        for (Long daTicks : oldGaps)
            sb.append(DateUtils.getDayId(daTicks)).append(",");
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        put("SKIP", sb.toString());
        updateValue();
    }


    /**
     * Сбрасывает список пропусков, начиная с указанной даты.
     *
     * @param dayIdFrom Дата, начиная с которой нужно сбросить все пропуски.
     */
    public void resetGaps(int dayIdFrom) {
        // With no skips it returns before updateValue. Only ids strictly before dayIdFrom are
        // kept; their order follows HashSet iteration, and if none remain SKIP is removed.
        HashSet<Integer> gaps = getGaps();
        if (gaps.size() == 0) return;

        StringBuilder sb = new StringBuilder();
        for (Integer gap : gaps) {
            if (gap < dayIdFrom) {
                sb.append(gap).append(",");
            }
        }
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);


        if (sb.length() == 0) {
            del("SKIP");
        } else {
            put("SKIP", sb.toString());
        }
        updateValue();

    }

    /**
     * Moves the given start onto the first valid occurrence, keeping its time of day, stores it in
     * begin and returns it. WEEKLY steps with init=true (interval 1) to the nearest active
     * weekday; WORKDAYS takes the first day that defineStartsForEndlessRule finds with a cap of
     * one; MONTHLY with MNLAST goes to the month end.
     */
    public long updateStartDt(long begin) {
        String freq = get("FREQ");
        if (FREQ_WEEKLY.equals(freq)) {
            // ищем ближайший активный день недели
            String wStr = getActiveWeekDaysString();
            if (!TextUtils.isEmpty(wStr)) {
                long dayStart = DateUtils.getDayStart(begin);
                Calendar cur = DateUtils.mkCalendar();
                cur.setTimeInMillis(dayStart);
                if (!wStr.contains("" + cur.get(Calendar.DAY_OF_WEEK))) {
                    setNextRecurrentEvent(cur, wStr, Long.MAX_VALUE, true);
                    begin = begin - dayStart + cur.getTimeInMillis();
                }
            }
        }

        if (FREQ_WORKDAYS.equals(freq)) {
            ArrayList<Integer> starts = defineStartsForEndlessRule(begin, Long.MAX_VALUE, false, 1);
            if (starts.size() > 0) {
                int dayId = starts.get(0);
                long delta = begin - DateUtils.getDayStart(begin);
                long dayStart = DateUtils.convertDayIdToTicks(dayId);
                begin = dayStart + delta;
            }
        } else if (FREQ_MONTHLY.equals(freq)) {
            if (isLastMonthDayRule())
                begin = DateUtils.moveToLastDayOfMonth(begin);
        }

        this.begin = begin;
        return begin;
    }

    public boolean isNoRepeat() {
        return _isNoRepeat;
    }

    public void setNoRepeat(boolean newVal) {
        _isNoRepeat = newVal;
    }
}
