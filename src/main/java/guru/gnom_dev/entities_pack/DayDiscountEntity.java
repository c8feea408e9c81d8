/*
 * One discount option in a plain list, built from a short-keyed JSON object or from an id and
 * title. Its percentage value chooses the subtitle: a negative value is shown as a trade margin, a
 * positive one as a discount.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.TextUtilsExt;

import org.json.JSONException;
import org.json.JSONObject;

public class DayDiscountEntity  extends PlainListEntityBase {
public static int MaxId = -1;
    public DayDiscountEntity() {
        super();
    }

    public DayDiscountEntity(int id, String title) {
        super();
        this.id = id;
        setTitle(title);
        value = 0;
    }

    public double value;

    /**
     * "t", "i" and "p" are required. If one is missing, the error is saved and the fields after it
     * keep their defaults.
     */
    public DayDiscountEntity(JSONObject jObj) {
        super();
        try {
            setTitle(jObj.getString("t"));
            id = jObj.getInt("i");
            setColor(jObj.optInt("c", 0));
            position = jObj.getInt("p");
            value = jObj.optDouble("v", 0);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public String getSubtitle() {
        // A zero value shows no subtitle. Otherwise the label is picked by sign and the absolute
        // value is shown, for example -5 is shown as a margin of 5%.
        if(value == 0)
            return "";
        return DBTools.getContext().getString(value < 0 ? R.string.trade_margin : R.string.discount0) + ": " + TextUtilsExt.toMoneyText(Math.abs(value)) + "%";
    }
}
