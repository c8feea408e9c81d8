/*
 * Carries a feedback message that is only sent outward. `toJSON` writes the feedback type, the
 * message and the application version code, while `loadFromJSON` leaves every field untouched.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.misc.GUIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSynchEntity extends BaseSynchEntity {
    public String id, message, fbType;
    static String[] synchProps = new String[]{"t", "m", "ev"};

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = super.toJSON();
        // `fbType` must hold decimal integer text, for example "2" becomes 2. Null or non-numeric
        // text throws `NumberFormatException`.
        obj.put("t", Integer.parseInt(this.fbType));
        obj.put("m", this.message);
        obj.put("ev", GUIUtils.getApplicationVersionCode());

        return obj;
    }

    @Override
    public String getId() {
        return this.id;
    }
}
