/*
 * Describes a category with an id, title, colour and position. It can be built from an id and
 * title or from a JSON object with the keys `t`, `i`, `c` and `p`.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.bl.ErrorServices;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialCategoryEntity extends PlainListEntityBase {
    public static int MaterialMaxId = -1;
    public static int GoodMaxId = -1;

    public MaterialCategoryEntity() {

    }

    public MaterialCategoryEntity(int id, String title) {
        this();
        this.id = id;
        setTitle(title);
    }

    public MaterialCategoryEntity(JSONObject json) {
        // `t`, `i` and `p` are required and `c` defaults to 0. On a missing required key the
        // exception is logged and the object keeps only the fields set before the failure; for
        // example, a missing `p` leaves title, id and colour set but position unchanged.
        try {
            setTitle(json.getString("t"));
            this.id = json.getInt("i");
            setColor(json.optInt("c", 0));

            this.position = json.getInt("p");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }
}
