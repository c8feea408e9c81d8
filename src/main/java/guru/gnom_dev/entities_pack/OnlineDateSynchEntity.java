/*
 * Sync record for one day of an employee's online availability, keyed by an integer day id whose
 * decimal digits hold year, month and day. It is written to and read from JSON with short keys
 * ("y", "g", "p") on top of the base entity's fields. setId and getTicks share a cached tick
 * value, which setId clears so that the next getTicks call recomputes it. clone and equalsTo both
 * work with the same four fields: id, employee, group services and available periods.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDateSynchEntity extends BaseSynchEntity {
    /**
     * Empty, so getSynchProps returns no property keys for this type.
     */
    static String[] synchProps = new String[] { };

    public @Override String[] getSynchProps() {
        return synchProps;
    }

    public int id;
    public int employeeId;
    public String groupServices;
    private long ticks;
    public String availablePeriods;
    public String getAvailablePeriods() {
        return availablePeriods;
    }

    public void setAvailablePeriods(String availablePeriods) {
        this.availablePeriods = availablePeriods;
    }

    public @Override String getId() { return id + ""; }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = super.toJSON();
        o.put("id", id);
        addOptToJSON(o, "y", employeeId);
        addOptToJSON(o, "g", groupServices);
        addOptToJSON(o, "p", availablePeriods);
        return o;
    }

    @Override
    public void loadFromJSON(JSONObject a) throws JSONException {
        super.loadFromJSON(a);
        // "id" is read with getInt, so a missing or non-numeric id throws JSONException, while the
        // other keys fall back to 0 or null.
        setId(a.getInt("id"));
        employeeId = a.optInt("y", 0);
        groupServices = optString(a, "g", null);
        setAvailablePeriods(optString(a, "p", null));
    }

    /**
     * Computed from id on the first call and cached. setId clears the cache, and clone
     * copies it.
     */
    public long getTicks() {
        if (ticks == 0) {
            ticks = DateUtils.convertDayIdToTicks(id);
        }
        return ticks;
    }

    public OnlineDateSynchEntity clone() {
        OnlineDateSynchEntity r = new OnlineDateSynchEntity();
        r.setId(id);
        // Copying the cache directly keeps it valid, because it was derived from the same id that
        // setId has just assigned.
        r.ticks = ticks;
        r.groupServices = groupServices;
        r.employeeId = employeeId;
        r.setAvailablePeriods(availablePeriods);
        return r;
    }

    public boolean equalsTo(OnlineDateSynchEntity other) {
        return other.id == id
                && other.employeeId == employeeId
                && TextUtilsExt.equalsIgnoreNull(other.groupServices, groupServices)
                && TextUtilsExt.equalsIgnoreNull(other.availablePeriods, availablePeriods)
                ;
    }

    public int getYear() {
        // Worked example: id 12345678 gives year 12345678 / 10000 = 1234, month (12345678 % 10000)
        // / 100 = 56 and day 12345678 % 100 = 78.
        return id / 10000;
    }

    public int getMonth() {
        return (id % 10000) / 100;
    }

    public int getDay() {
        return id % 100;
    }

    public void setId(int id) {
        this.id = id;
        // Resetting to 0 makes the next getTicks call recompute from the new id.
        this.ticks = 0;
        // An id below DateUtils.getMinDateId is still stored; it is only reported through
        // ErrorServices, not rejected.
        if (id < DateUtils.getMinDateId())
            ErrorServices.save(new Exception("invalid day id" + id));
    }
}
