/*
 * Represents one employee's calendar day. The day is written to and read from a JSON object with
 * short keys, and its discount data lives in the extras string. Derived data (available periods
 * and counted event ids) is filled on first read through DatesServices.fillDatesEventsData, and
 * the copy methods move that data between instances. The schedule string and its parsed
 * scheduleJson are kept in step: setSchedule drops the parsed object, and each special-schedule
 * setter writes the object back to the string through updateSpecialSchedule. Discounts are a
 * day-wide id under extras key "d" and time ranges under "dt".
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateSynchEntity extends BaseSynchEntityWithExtras {
    /**
     * Longest free slot in milliseconds. It is only set from outside through setMaxAvailableSlot,
     * and hasEnoughAvailableTime compares it against the configured duration.
     */
    private long _maxAvailableSlot;
    public int employeeId;
    private String availablePeriods;
    public boolean isWorking;
    public int id;
    /**
     * Day index that getWeekDay and getWeekIdx work from, in steps of seven per week.
     */
    public int idx;
    private String schedule;
    private String badge;
    /**
     * Cached result of DateUtils.convertDayIdToTicks(id); zero means it has not been computed yet.
     */
    private long ticks;
    public HashSet<String> eventsForCount;
    public List<BookingSynchEntity> _events;
    public boolean _isToday;
    public boolean _isNew;
    public int status;
    public boolean _hasColorFlag;
    public String[] _workingPeriods;
    public static final String PAST_DATE_FLAG = "X";
    public static final int STATUS_SYNCHABLE = 1;
    /**
     * Each key here is one that toJSON writes: "h" schedule, "i" working flag, "b" badge, "s"
     * status.
     */
    static String[] synchProps = {
            "h",
            "i"
            , "b"
            , "s"
    };

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * If nothing is cached, this fills the cache for this day alone through a one-element list. If
     * the fill still leaves the field null, null is returned.
     */
    public String getAvailablePeriods() {
        if(availablePeriods == null)
            DatesServices.fillDatesEventsData(Collections.singletonList(this), false);
        return availablePeriods;
    }

    public boolean hasAvailablePeriods() {
        return !TextUtils.isEmpty(getAvailablePeriods());
    }

    public void setAvailablePeriods(String value) {
        availablePeriods = value;
    }

    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = super.toJSON();
        jsonObject.put("id", id);
        // Where addOptToJSON gets a fourth argument, that value is the same default loadFromJSON
        // falls back to (1 for "i", STATUS_SYNCHABLE for "s"), so the value survives a round trip.
        addOptToJSON(jsonObject, "y", employeeId);
        jsonObject.put("x", idx);
        addOptToJSON(jsonObject, "i", isWorking ? 1 : 0, 1);
        addOptToJSON(jsonObject, "h", schedule);
        addOptToJSON(jsonObject, "b", getBadge());
        addOptToJSON(jsonObject, "s", status, STATUS_SYNCHABLE);

        // The extras are rebuilt before getExtras is read, the same way equalsTo does it, so "e"
        // carries the current extras values.
        buildExtras();
        addOptToJSON(jsonObject, "e", getExtras(), true);
        return jsonObject;
    }

    /**
     * The keys "id" and "x" are required and throw JSONException when missing; every other key
     * falls back to a default.
     */
    public void loadFromJSON(JSONObject jsonObject) throws JSONException {
        super.loadFromJSON(jsonObject);
        // setId reports ids below DateUtils.getMinDateId to ErrorServices but still stores them.
        setId(jsonObject.getInt("id"));
        employeeId = jsonObject.optInt("y", 0);
        idx = jsonObject.getInt("x");
        isWorking = jsonObject.optInt("i", 1) == 1;
        setSchedule(optString(jsonObject, "h", ""));
        setBadge(optString(jsonObject, "b", ""));
        status = jsonObject.optInt("s", STATUS_SYNCHABLE);
        setExtras(optString(jsonObject, "e", ""));
    }

    public long getTicks() {
        if(ticks == 0)
            ticks = DateUtils.convertDayIdToTicks(id);
        return ticks;
    }

    /**
     * Copies the stored fields plus the cached ticks, periods and slot. The eventsForCount set is
     * shared rather than copied, so addEventsForCountS on one instance shows in the other.
     * _events, _workingPeriods and _hasColorFlag are not copied.
     */
    public DateSynchEntity clone(){
        DateSynchEntity clone = new DateSynchEntity();
        clone.setId(id);
        clone.employeeId = this.employeeId;
        clone.idx = this.idx;
        clone.status = this.status;
        clone.isWorking = this.isWorking;
        clone.schedule = this.schedule;
        clone.badge = this.badge;
        clone.setExtras(getExtras());
        clone.ticks = this.ticks;
        clone.setAvailablePeriods(availablePeriods);
        clone.eventsForCount = eventsForCount;
        clone._isToday = _isToday;
        clone._maxAvailableSlot = _maxAvailableSlot;
        clone._isNew = _isNew;
        return clone;
    }

    /**
     * Compares only the fields that toJSON writes, never the cached data. Extras are rebuilt on
     * both sides first so that the extras strings are current.
     */
    public boolean equalsTo(DateSynchEntity other) {
        buildExtras();
        other.buildExtras();
        return other.id == id && other.idx == idx && other.status == status && other.isWorking == isWorking && other.employeeId == employeeId &&
                TextUtilsExt.equalsIgnoreNull(other.schedule, schedule) && TextUtilsExt.equalsIgnoreNull(other.getBadge(), getBadge()) &&
                TextUtilsExt.equalsIgnoreNull(other.getExtras(), getExtras());
    }

    public int getWeekDay() {
        // Gives a result from 1 to 7 for non-negative idx, for example idx 0 → (1 % 7) + 1 = 2,
        // idx 5 → (6 % 7) + 1 = 7, idx 6 → (7 % 7) + 1 = 1.
        return ((idx % 7 + 1) % 7) + 1;
    }

    public int getWeekIdx() {
        // When the first day of the week is 2, idx is used as it is. Otherwise idx is shifted by
        // one, which moves the week boundary. For example, idx 13 gives 13/7 + 8573 = 8574 when
        // the first day is 2, and 14/7 + 8573 = 8575 otherwise.
        int ft = ScheduleSettings.getInstance(0).getFirstDayOfWeek();
        int i = ft == 2 ? 0 : -1;
        return (idx - i) / 7 + 8573;
    }

    /**
     * The id packs year, month and day as decimal digits, for example 12340506 gives year 1234,
     * month 5 and day 6.
     */
    public int getYear() {
        return id / 10000;
    }

    public int getMonth() {
        return (id % 10000) / 100;
    }

    public int getDay() {
        return (id % 100);
    }

    public void setId(int id) {
        this.id = id;
        if (id < DateUtils.getMinDateId())
            ErrorServices.save(new Exception("invalid day id" + id));
    }

    /**
     * A non-working day gets an empty array and an empty list. Otherwise each period from
     * ScheduleSettings is formatted into _workingPeriods in the same order, and the raw periods
     * are returned.
     */
    public List<long[]> setWorkingPeriods() {
        if(!isWorking) {
            _workingPeriods = new String[0];
            return new ArrayList<>();
        }
        List<long[]> periods = ScheduleSettings.getDayWorkingPeriods(this, false);
        _workingPeriods = new String[periods.size()];
        for (int i = 0; i < periods.size(); i++)
            _workingPeriods[i] = DateUtils.toShortDayPeriodString(periods.get(i));
        return periods;
    }


    /**
     * Parses the schedule once and caches the result. An empty schedule gives an empty object,
     * text starting with "{" is parsed as JSON, and anything else is read as the older
     * "key=value;..." form. A parse failure also gives an empty object, so callers never receive
     * null.
     */
    private JSONObject getSpecialScheduleJson(){
        if(scheduleJson == null){
            try {
                if (TextUtils.isEmpty(schedule))
                    scheduleJson = new JSONObject();
                else if(schedule.startsWith("{"))
                    scheduleJson = new JSONObject(schedule);
                else scheduleJson = convertOldSpecialSchedule();
            } catch (JSONException e) {
                scheduleJson = new JSONObject();
            }
        }
        return scheduleJson;
    }

    /**
     * Reads "w=" as 1 only when its value is exactly "1", otherwise 0, and keeps "p=" with every
     * "00000" run removed. scheduleJson is assigned before updateSpecialSchedule runs, so that
     * call reuses this object instead of parsing again. The call then rewrites schedule as JSON,
     * so the next parse takes the JSON branch.
     */
    public JSONObject convertOldSpecialSchedule() throws JSONException {
        scheduleJson = new JSONObject();
        String[] parts = TextUtilsExt.split(schedule, ";");
        for (String part : parts) {
            if (part.startsWith("w=")) {
                String value = part.substring(2);
                scheduleJson.put("w", "1".equals(value) ? 1 : 0);
            }
            if (part.startsWith("p=")) {
                String value = part.substring(2);
                scheduleJson.put("p", value.replaceAll("00000", ""));
            }
        }
        updateSpecialSchedule();
        return scheduleJson;
    }

    /**
     * An object with no keys turns schedule into "", which makes hasSpecialSchedule false.
     */
    private void updateSpecialSchedule() {
        if(scheduleJson == null || !getSpecialScheduleJson().keys().hasNext())
            schedule = "";
        else
            schedule = getSpecialScheduleJson().toString();
    }

    public boolean hasSpecialSchedule() {
        return !TextUtils.isEmpty(schedule);
    }

    public void setSchedule(String value) {
        schedule = value;
        // Clearing the cached object makes the next getSpecialScheduleJson parse the new value.
        scheduleJson = null;
    }

    public String getSchedule() {
        return schedule;
    }

    private JSONObject scheduleJson;

    /**
     * Returns one of three states: null when there is no special schedule or no "w" key, and
     * otherwise true or false.
     */
    public Boolean getSpecialScheduleIsWorking() {
        if(!hasSpecialSchedule())
            return null;
        int working = getSpecialScheduleJson().optInt("w", -1);
        return working == -1 ? null : working == 1;
    }

    public String getSpecialSchedulePeriods() {
        if(!hasSpecialSchedule())
            return null;
        return getSpecialScheduleJson().optString("p", null);
    }

    /**
     * An empty value removes "p". A failed put is ignored, and the object is written back to
     * schedule either way.
     */
    public void setSchedulePeriods(String schedulePeriods) {
        if(TextUtils.isEmpty(schedulePeriods))
            getSpecialScheduleJson().remove("p");
        else try {
                getSpecialScheduleJson().put("p", schedulePeriods);
            } catch (JSONException e) {
            }
        updateSpecialSchedule();
    }

    /**
     * A null argument removes "w", which makes getSpecialScheduleIsWorking return null again.
     */
    public void setScheduleSpecialWorking(Boolean isWorking) {
        if(isWorking == null)
            getSpecialScheduleJson().remove("w");
        else try {
            getSpecialScheduleJson().put("w", isWorking ? 1 : 0);
        } catch (JSONException e) {
        }
        updateSpecialSchedule();
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    /**
     * Fills the cache for this day on first use and counts 0 if the set is still null.
     */
    public int getEventsCount() {
        if(eventsForCount == null)
            DatesServices.fillDatesEventsData(Collections.singletonList(this), false);
        return eventsForCount != null ? eventsForCount.size() : 0;
    }

    /**
     * Returns a new list, so callers cannot change the cached set.
     */
    public List<String> getEventsForCount() {
        if(eventsForCount == null)
            DatesServices.fillDatesEventsData(Collections.singletonList(this), false);
        List<String> result = new ArrayList<>();
        if(eventsForCount != null)
            result.addAll(eventsForCount);
        return result;
    }

    /**
     * Replaces the set. A null list leaves an empty set rather than null, so the lazy fill in the
     * getters does not run again. No-time events and empty ids are skipped, and a duplicate id
     * counts once.
     */
    public void setEventsForCount(List<BookingSynchEntity> events) {
        this.eventsForCount = new HashSet<>();
        if(events == null) return;
        for(BookingSynchEntity event : events) {
            if(event.isNoTimeEvent() || TextUtils.isEmpty(event.id)) continue;
            eventsForCount.add(event.id);
        }
    }

    public void setEventsForCountS(List<String> eventIds) {
        this.eventsForCount = new HashSet<>();
        if(eventIds == null) return;
        for(String id : eventIds){
            if(!TextUtils.isEmpty(id))
                eventsForCount.add(id);
        }
    }

    /**
     * Unlike setEventsForCountS, this keeps the existing ids and merges the new ones in.
     */
    public void addEventsForCountS(List<String> eventIds) {
        if(eventsForCount == null)
            this.eventsForCount = new HashSet<>();
        if(eventIds == null) return;
        for(String id : eventIds){
            if(!TextUtils.isEmpty(id))
                eventsForCount.add(id);
        }
    }

    /**
     * Copies references to the other day's cached data, so both instances share the same set, list
     * and array objects.
     */
    public void copyFrom(DateSynchEntity other) {
        eventsForCount = other.eventsForCount;
        availablePeriods = other.availablePeriods;
        setExtras(other.getExtras());
        _events = other._events;
        _workingPeriods = other._workingPeriods;
        _isToday = other._isToday;
        _maxAvailableSlot = other._maxAvailableSlot;
        _hasColorFlag = other._hasColorFlag;
    }

    /**
     * A narrower copy than copyFrom: it leaves out extras, _events, _isToday and _hasColorFlag.
     */
    public void copyCachedData(DateSynchEntity other) {
        this.eventsForCount = other.eventsForCount;
        this.availablePeriods = other.availablePeriods;
        this._workingPeriods = other._workingPeriods;
        _maxAvailableSlot = other._maxAvailableSlot;
    }

    public void copyDiscountFrom(DateSynchEntity other){
        setDayDiscountId(other.getDayDiscountId());
        setDayDiscountPeriods(other.getDayDiscountPeriods());
        _hasColorFlag = other._hasColorFlag;
    }

    /**
     * Round-trips the other day through JSON, then copies its cached data, and finally puts back
     * this day's id and employeeId. The result is a copy of the content that keeps this day's
     * identity.
     */
    public void copyAllFrom(DateSynchEntity other) {
        int savedId = id;
        int savedEmployeeId = employeeId;

        try {
            loadFromJSON(other.toJSON());
            copyFrom(other);
            id = savedId;
            employeeId = savedEmployeeId;
        } catch (JSONException e) {
        }
    }

    public boolean hasEnoughAvailableTime() {
        // The duration setting is read in minutes and converted to milliseconds, for example 60 →
        // 3,600,000.
        final long slotTime = SettingsServices.getInt("duration", 60, 10) * 60000L;
        return getMaxAvailableSlot() >= slotTime;
    }

    public long getMaxAvailableSlot() {
        return _maxAvailableSlot;
    }

    public void setMaxAvailableSlot(long value) {
        _maxAvailableSlot = value;
    }

    /**
     * Each "dt" entry covers ticks from s*100000 up to, but not including, e*100000. For example,
     * s=3 and e=5 match ticks 300000 to 499999. The first match returns its "v". When nothing
     * matches or the JSON fails to parse, the day-wide id is used.
     */
    public int getDiscountId(long ticks){
        String dayDiscounts = getExtrasString("dt", null);
        if(!TextUtils.isEmpty(dayDiscounts)) {
            try {
                JSONArray array = new JSONArray(dayDiscounts);
                for(int i = 0; i < array.length(); i++){
                    JSONObject jObj = array.optJSONObject(i);
                    long s = jObj.getLong("s");
                    long e = jObj.getLong("e");
                    if(ticks >= s * 100000 && ticks < e * 100000) {
                        return jObj.getInt("v");
                    }
                }
            } catch (JSONException e) {
            }
        }
        return getDayDiscountId();
    }

    public boolean hasDayDiscountPeriods(){
        if(!PaymentLogic.canUseTimeDiscounts(null))
            return false;
        String dayDiscounts = getExtrasString("dt", null);
        return !TextUtils.isEmpty(dayDiscounts);
    }

    public boolean hasDayDiscount(){
        if(!PaymentLogic.canUseTimeDiscounts(null))
            return false;
        // Integer.MAX_VALUE marks a missing key. Both a missing key and 0 mean there is no day
        // discount.
        int dayDiscount = getExtrasInt("d", Integer.MAX_VALUE);
        return dayDiscount != Integer.MAX_VALUE && dayDiscount != 0;
    }

    /**
     * Returns an empty list when time discounts are not allowed. If parsing fails, the entries
     * read before the failure are kept.
     */
    public List<Triple<Long, Long, Integer>> getDayDiscountPeriods() {
        String dayDiscounts = getExtrasString("dt", null);
        List<Triple<Long, Long, Integer>> periods = new ArrayList<>();
        if(!PaymentLogic.canUseTimeDiscounts(null))
            return periods;
        if(!TextUtils.isEmpty(dayDiscounts)) {
            try {
                JSONArray array = new JSONArray(dayDiscounts);
                for(int i = 0; i < array.length(); i++){
                    JSONObject jObj = array.optJSONObject(i);
                    long s = jObj.getLong("s");
                    long e = jObj.getLong("e");
                    int v = jObj.getInt("v");
                    periods.add(new Triple<>(s, e, v));
                }
            } catch (JSONException e) {
            }
        }
        return periods;
    }

    /**
     * Returns 0.0 when time discounts are not allowed; otherwise the day-wide id is looked up
     * through DatesServices.
     */
    public Double getDayDiscount(){
        if(!PaymentLogic.canUseTimeDiscounts(null))
            return 0.0;
        return DatesServices.getDiscountValue(getDayDiscountId());
    }

    public int getDayDiscountId() {
        Integer d = getExtrasInt("d", Integer.MAX_VALUE);
        // Returns 0 when the key is missing (null or the MAX_VALUE sentinel).
        return d == null || d == Integer.MAX_VALUE ? 0 : d;
    }

    public void setDayDiscountId(int value) {
        // Zero is passed as null rather than stored as 0.
        setExtrasInt("d",value == 0 ? null : value);
    }

    /**
     * Periods with a null or zero value are dropped. An exception keeps the periods built so far,
     * and the array is written to "dt" even when it is empty.
     */
    public void setDayDiscountPeriods(List<Triple<Long, Long, Integer>> dayDiscounts) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < dayDiscounts.size(); i++) {
                Triple<Long, Long, Integer> period = dayDiscounts.get(i);
                if(period.component3() == null || period.component3() == 0)
                    continue;
                JSONObject jObj = new JSONObject();
                jObj.put("s", period.component1());
                jObj.put("e", period.component2());
                jObj.put("v", period.component3());
                array.put(jObj);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        setExtrasString("dt", array.toString());
    }
}
