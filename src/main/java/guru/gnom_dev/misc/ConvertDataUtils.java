/*
 * Converts key-value data between Bundle, JSONObject and Map forms, and indexes a list into a
 * HashMap by a key function. All values are handled as strings, with no type information kept.
 */
package guru.gnom_dev.misc;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

public class ConvertDataUtils<T> {
    /**
     * Values are stored as toString() results, and null values are skipped, so those keys are
     * missing from the map.
     */
    public static Map<String, String> toMap(Bundle bundle) {
        Map<String, String> map = new HashMap<>();

        for (String key : bundle.keySet()) {
            Object o = bundle.get(key);
            if (o != null) {
                map.put(key, o.toString());
            }
        }

        return map;
    }

    public static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> i = object.keys();
        while (i.hasNext()) {
            String key = i.next();
            // optString turns a JSON null into the text "null" and turns nested values into their
            // JSON text.
            map.put(key, object.optString(key));
        }
        return map;
    }

    public static void addToBundle(Bundle bundle, JSONObject jsData) {
        if (bundle == null || jsData == null) {
            return;
        }
        try {
            Iterator<String> i = jsData.keys();
            while (i.hasNext()) {
                String key = i.next();
                // getString throws on the first value it cannot convert, and the loop stops there.
                // Keys copied before that point stay in the bundle.
                bundle.putString(key, jsData.getString(key));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns null if list or getKey is null. When two items have the same key, the later one
     * replaces the earlier.
     */
    public HashMap<String, T> toHashMap(List<T> list, Func1<T, String> getKey) {
        if (list == null || getKey == null) {
            return null;
        }

        HashMap<String, T> map = new HashMap<>();
        for (T m : list) {
            map.put(getKey.call(m), m);
        }

        return map;
    }
}
