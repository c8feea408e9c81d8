/*
 * Records one stock movement of a material: quantity, cost, comments and a status, where 11 is the
 * status constant named for bookings. It moves between components as a Parcel in a fixed field
 * order and to the server as JSON under `id` plus the five keys in `synchProps`.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialStockHistorySynchEntity extends BaseSynchEntity implements Parcelable {
    public static final int STATUS_FROM_BOOKING = 11;
    public long id, materialId;
    public double amount, cost;
    public String comments;
    public int status;
    /**
     * Lists the same short keys that `toJSON` writes besides `id`.
     */
    static String[] synchProps = new String[]{"m", "a", "c", "d", "s"};

    public MaterialStockHistorySynchEntity() {

    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    public static final Parcelable.Creator<MaterialStockHistorySynchEntity> CREATOR = new Parcelable.Creator<MaterialStockHistorySynchEntity>() {
        public MaterialStockHistorySynchEntity createFromParcel(Parcel in) {
            return new MaterialStockHistorySynchEntity(in);
        }

        public MaterialStockHistorySynchEntity[] newArray(int size) {
            return new MaterialStockHistorySynchEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the exact order `writeToParcel` writes: two longs, two doubles, a string, an int,
     * then the inherited `rowVersion` and `initialJson`.
     */
    protected MaterialStockHistorySynchEntity(Parcel in) {
        id = in.readLong();
        materialId = in.readLong();
        amount = in.readDouble();
        cost = in.readDouble();
        comments = in.readString();
        status = in.readInt();
        rowVersion = in.readLong();
        initialJson = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(materialId);
        dest.writeDouble(amount);
        dest.writeDouble(cost);
        dest.writeString(comments);
        dest.writeInt(status);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    /**
     * `id` and `m` are required, and `getLong` throws `JSONException` if either is missing or not
     * numeric. Amount and cost default to 0, comments to an empty string and status to 0.
     */
    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        this.id = json.getLong("id");
        this.materialId = json.getLong("m");
        this.amount = json.optDouble("a", 0);
        this.cost = json.optDouble("c", 0);
        this.comments = optString(json, "d", "");
        this.status = json.optInt("s", 0);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = super.toJSON();
        // Id and material id are always written, while the other fields go through the base
        // `addOptToJSON` helper.
        obj.put("id", this.id);
        obj.put("m", this.materialId);
        addOptToJSON(obj, "a", amount);
        addOptToJSON(obj, "c", cost);
        addOptToJSON(obj, "d", comments);
        addOptToJSON(obj, "s", status);

        return obj;
    }

    @Override
    public String getId() {
        // Converts the numeric id to text, for example 42 becomes "42" and an unset id becomes
        // "0".
        return this.id + "";
    }
}
