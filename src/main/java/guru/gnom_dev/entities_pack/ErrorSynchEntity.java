/*
 * Error report for synchronization: toJSON adds the type, app version, message and call stack to
 * the base JSON. loadFromJSON leaves every field unchanged.
 */
package guru.gnom_dev.entities_pack;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorSynchEntity extends BaseSynchEntity {
    public String id;
    public String message;
    public String callStack;
    public String type;
    public int appVersion;

    /**
     * Each key here is one that toJSON writes, in the same order.
     */
    static String[] synchProps = {
            "t",  //type
            "a",  //appVersion
            "m",
            "s"
    };

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = super.toJSON();
        jsonObject.put("t", type);
        jsonObject.put("a", appVersion);
        jsonObject.put("m", message);
        jsonObject.put("s", callStack);
        return jsonObject;
    }

    @Override
    public void loadFromJSON(JSONObject jsonObject) throws JSONException {

    }

    @Override
    public String getId() {
        return id;
    }
}
