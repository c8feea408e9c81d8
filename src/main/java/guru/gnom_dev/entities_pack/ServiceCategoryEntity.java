/*
 * Holds a service category as a plain list item, built empty, from an id and title, or from a
 * compact JSON object whose short keys carry title, id, color and position.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.bl.ErrorServices;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCategoryEntity extends PlainListEntityBase {

    /**
     * Shared by all instances; it starts at -1 and nothing in this class changes it.
     */
    public static int MaxId = -1;

    public ServiceCategoryEntity() {

    }

    public ServiceCategoryEntity(int id, String title) {
        this();

        this.id = id;
        this.setTitle(title);
    }

    public ServiceCategoryEntity(JSONObject jsonObject) {
        // Keys are read in order t, i, c, p; a missing required key stops parsing there, so later
        // fields keep their defaults and the error is logged, not thrown.
        try {

            this.setTitle(jsonObject.getString("t"));
            this.id = jsonObject.getInt("i");
            this.setColor(jsonObject.optInt("c", 0));
            this.position = jsonObject.getInt("p");

        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

}
