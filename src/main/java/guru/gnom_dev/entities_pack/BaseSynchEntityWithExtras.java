/*
 * Keeps an entity's extra fields in one JSON string, with a lazily parsed map of string values
 * that the typed getters and setters read and change. Once the map exists it is the master copy:
 * getExtras rebuilds the string from it. A string given to setExtras is therefore overwritten
 * unless resetExtras drops the map first.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSynchEntityWithExtras extends BaseSynchEntity {
    private String extras = "";

    private HashMap<String, String> extrasHash;


    public String getExtras() {
        buildExtras();
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /**
     * Only keys with non-empty values are written, in sorted order, so the same contents give the
     * same string. An empty map yields an empty string, and a JSON error keeps the old string.
     */
    protected void buildExtras() {
        if (extrasHash == null) return;
        if (extrasHash.size() == 0) {
            this.extras = "";
            return;
        }
        try {
            JSONObject json = new JSONObject();
            List<String> keys = new ArrayList<>(extrasHash.keySet());
            Collections.sort(keys);
            for(String key: keys) {
                String value = extrasHash.get(key);
                if (!TextUtils.isEmpty(value)) {
                    json.put(key, value);
                }
            }
            extras = json.toString();
        } catch (JSONException e) {
        }
    }

    protected HashMap<String, String> getExtrasHash() {
        if (extrasHash == null) {
            extrasHash = new HashMap<>();
            if (!TextUtils.isEmpty(extras)) {
                try {
                    JSONObject json = new JSONObject(extras);
                    // Every value, numeric or nested, is kept as its toString text; a parse error
                    // leaves the map with whatever was read before it.
                    for (
                            Iterator<String> iter = json.keys();
                            iter.hasNext(); ) {
                        String key = iter.next();
                        Object value = json.get(key);
                        extrasHash.put(key, value.toString());
                    }
                } catch (JSONException e) {
                }
            }
        }

        return extrasHash;
    }

    protected double getExtrasDouble(String key, double defaultValue) {
        String value = getExtrasHash().get(key);
        return TextUtils.isEmpty(value) ? defaultValue : GUIUtils.safeParseD(value, defaultValue);
    }

    protected int getExtrasInt(String key, int defaultValue) {
        String value = getExtrasHash().get(key);
        return TextUtils.isEmpty(value) ? defaultValue : GUIUtils.safeParse(value, defaultValue);
    }

    protected String getExtrasString(String key, String defaultValue) {
        String value = getExtrasHash().get(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    protected void setExtrasDouble(String key, Double value) {
        // Null removes the key; other values are stored after MathUtils.round with precision 3.
        if (value == null) getExtrasHash().remove(key);
        else
            getExtrasHash().put(key, "" + MathUtils.round(value, 3));
    }

    protected void setExtrasInt(String key, Integer value) {
        if (value == null) getExtrasHash().remove(key);
        else
            getExtrasHash().put(key, "" + value);
    }

    protected void setExtrasString(String key, String value) {
        // An empty string removes the key, which matches buildExtras skipping empty values anyway.
        if (TextUtils.isEmpty(value)) getExtrasHash().remove(key);
        else
            getExtrasHash().put(key, "" + value);
    }

    public void resetExtras() {
        extrasHash = null;
    }
}
