/*
 * Records a named event, with optional parameters, at the moment of construction and serializes it
 * for synchronization under keys t, n, p and u.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.misc.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackSynchEntity extends BaseSynchEntity {

    public long time;
    public String name;
    public String params;
    public String userId;
    static String[] synchProps={"t","n","p","u"};

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    public TrackSynchEntity() {
    }

    public TrackSynchEntity(String name) {
        this(name, null);
    }

    public TrackSynchEntity(String name, String params) {
        this();
        this.time = System.currentTimeMillis();
        this.name = name;
        this.params = params;
    }

    @Override
    public String getId() {
        // The creation time in milliseconds doubles as the id, so two tracks made in the same
        // millisecond share one id.
        return time + "";
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {

    }


    public JSONObject toJSON() throws JSONException {
        JSONObject jo = super.toJSON();
        // The time is passed through DateUtils.adjustTimeForCurrentTimeZone only in the output;
        // the field keeps the raw value.
        jo.put("t", DateUtils.adjustTimeForCurrentTimeZone(this.time));
        jo.put("n", this.name);
        // putOpt skips null params and userId, so those keys are absent rather than null.
        jo.putOpt("p", this.params);
        jo.putOpt("u", this.userId);
        return jo;
    }
}
