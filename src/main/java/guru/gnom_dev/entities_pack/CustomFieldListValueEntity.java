/*
 * Holds one item of a list-type custom field and converts whole item lists to and from a JSON
 * array of {i, t, p} objects. getListFromJson raises the shared static MaxId while parsing, and
 * saveListToString writes id, title and position back.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.bl.ErrorServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldListValueEntity extends PlainListEntityBase {

    public static int MaxId = -1;

    public CustomFieldListValueEntity() {
    }

    /**
     * Keys are read in order, so a missing "t" leaves the id set but title and position at their
     * defaults; the error is saved, not thrown.
     */
    public CustomFieldListValueEntity(JSONObject jobj) {
        try {
            // всегда присваиваем ид из JSON
            id = jobj.getInt("i");
            setTitle(jobj.getString("t"));
            position = jobj.getInt("p");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public static List getListFromJson(String jsonInfo) {
        List elements = new ArrayList();

        try {
            // Invalid JSON ends parsing silently. Items read before the failure are still
            // returned.
            JSONArray jarr = new JSONArray(jsonInfo);
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                CustomFieldListValueEntity l = new CustomFieldListValueEntity(jobj);
                // MaxId is never reset here, so it stays the largest item id of any list parsed so
                // far.
                CustomFieldListValueEntity.MaxId = l.id > CustomFieldListValueEntity.MaxId ? l.id : CustomFieldListValueEntity.MaxId;
                elements.add(l);
            }
        } catch (JSONException e) {
        }
        return elements;
    }

    public static String saveListToString(List<PlainListEntityBase> list) {
        JSONArray arr = new JSONArray();
        for (PlainListEntityBase l : list) {
            JSONObject j = new JSONObject();
            try {
                j.put("i", l.id);
                j.put("t", l.getTitle());
                j.put("p", l.position);
                arr.put(j);
            } catch (JSONException e) {
                ErrorServices.save(e);
            }
        }
        return arr.toString();
    }
}
