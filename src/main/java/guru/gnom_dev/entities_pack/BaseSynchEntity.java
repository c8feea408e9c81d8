/*
 * Base for entities that sync as JSON, carrying a rowVersion and helpers that write only
 * non-default values. Subclasses extend toJSON and loadFromJSON, and equalsFull treats two
 * entities as equal when their toJSON strings match.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseSynchEntity extends IEntity {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DELETED = -1;

    public long rowVersion = 0;

    /**
     * Shared by every instance; each constructor call puts the same rowVersion key again, which
     * leaves the map unchanged.
     */
    static Map<String, String> jsonPropsMap = new HashMap<>();

    BaseSynchEntity() {
        jsonPropsMap.put("rowVersion", "rv");
    }

    @Override
    public String getTitle() {
        return "";
    }

    public abstract String[] getSynchProps();

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(jsonPropsMap.get("rowVersion"), rowVersion);

        return json;
    }

    public void loadFromJSON(JSONObject json) throws JSONException {
        rowVersion = json.optLong(jsonPropsMap.get("rowVersion"), 0);
    }

    public final String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public final String optString(JSONObject json, String key, String defaultValue) {
        String result = json.optString(key, defaultValue);
        // A stored JSON null comes back from optString as the text null, so that text is mapped to
        // the default.
        return "null".equals(result) ? defaultValue : result;
    }

    @Override
    public <T extends  IEntity> boolean equalsFull(T obj) {
        // Any failure, including obj not being a BaseSynchEntity, gives false rather than an
        // exception.
        try {
            BaseSynchEntity other = (BaseSynchEntity) obj;
            return TextUtils.equals(this.toJSON().toString(), other.toJSON().toString());
        } catch (Exception e) {
            return false;
        }
    }

    public String initialJson;

    protected void addOptToJSON(JSONObject json, String key, String value, boolean ignoreEmpty) throws JSONException {
        // The text of an empty JSON object or array counts as empty and is skipped like an empty
        // string.
        value = "{}".equals(value) || "[]".equals(value) ? null : value;
        addOptToJSON(json, key, value);
    }

    protected void addOptToJSON(JSONObject json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }

    protected void addOptToJSON(JSONObject json, String key, boolean value) throws JSONException {
        // false becomes 0 and is therefore left out.
        addOptToJSON(json, key, value ? 1 : 0);
    }

    protected void addOptToJSON(JSONObject json, String key, long value) throws JSONException {
        addOptToJSON(json, key, value, 0);
    }

    protected void addOptToJSON(JSONObject json, String key, long value, long defaultValue) throws JSONException {
        if (value != defaultValue) {
            json.put(key, value);
        }
    }

    protected void addOptToJSON(JSONObject json, String key, double value) throws JSONException {
        // Zero is left out, and whole values are written as long, so 3.0 is stored as 3 while 2.5
        // stays 2.5.
        if (value != 0) {
            long val = (long) value;
            if (value == val) {
                json.put(key, val);
            } else {
                json.put(key, value);
            }
        }
    }
}
