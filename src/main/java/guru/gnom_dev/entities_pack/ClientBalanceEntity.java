/*
 * A client balance change: an amount tied to a client and optionally a booking, with a comment,
 * change type and status. It travels both as a Parcel and as a synchronization JSON object with
 * short keys. loadFromJSON and toJSON map the fields to the keys id, w, c, b, a, i, t and s on top
 * of the base entity's own JSON. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.misc.GUIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientBalanceEntity extends BaseSynchEntity implements Parcelable {
    /**
     * Status code: 0 by default, and also 0 when the JSON lacks "s".
     */
    public int Status = 0;

    /**
     * Change-type codes stored in type; the four-argument constructor uses CHANGE_TYPE_BOOKING.
     */
    public static final int CHANGE_TYPE_BOOKING = 0;
    public static final int CHANGE_TYPE_CLIENT = 1;
    public static final int CHANGE_TYPE_FIT = 2;
    public static final int CHANGE_TYPE_ONLINE_PAYMENT = 3;

    public static final Parcelable.Creator<ClientBalanceEntity> CREATOR = new Parcelable.Creator<ClientBalanceEntity>() {
        public ClientBalanceEntity createFromParcel(Parcel in) {
            return new ClientBalanceEntity(in);
        }

        public ClientBalanceEntity[] newArray(int size) {
            return new ClientBalanceEntity[size];
        }
    };
    public String clientId;
    public String BookingId;
    public double value;
    public String Comments;
    public int type;
    public String Id;
    public long time;

    public ClientBalanceEntity() {
    }

    /**
     * Order must mirror writeToParcel exactly (Id, time, clientId, BookingId, Comments, value,
     * type, Status); reordering either side shifts every later field.
     */
    public ClientBalanceEntity(Parcel in) {
        this.Id = in.readString();
        this.time = in.readLong();
        this.clientId = in.readString();
        this.BookingId = in.readString();
        this.Comments = in.readString();
        this.value = in.readDouble();
        this.type = in.readInt();
        this.Status = in.readInt();
    }

    public ClientBalanceEntity(String clientId, double value, String BookingId, String comment) {
        this(clientId, value, BookingId, comment, CHANGE_TYPE_BOOKING);
    }

    public ClientBalanceEntity(String clientId, double value, String BookingId, String comment, int type) {
        this.clientId = clientId;
        this.BookingId = BookingId;
        this.value = value;
        this.Comments = comment;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getId() {
        // String.valueOf turns a null Id into the text "null" instead of returning null.
        return String.valueOf(Id);
    }

    @Override
    public String[] getSynchProps() {
        // Short JSON keys of the synchronized properties, the same keys toJSON writes besides id.
        return new String[]{"w", "c", "b", "a", "i", "t", "s"};
    }

    @Override
    public void loadFromJSON(JSONObject jsonObject) throws JSONException {
        super.loadFromJSON(jsonObject);
        Id = jsonObject.getString("id");
        // When "w" is missing, the time comes from GUIUtils.safeParseL applied to Id, with the
        // current time as its default.
        this.time = jsonObject.optLong("w", GUIUtils.safeParseL(Id, System.currentTimeMillis()));
        this.clientId = jsonObject.getString("c");
        this.BookingId = optString(jsonObject, "b");
        this.Comments = optString(jsonObject, "a");
        // The net amount is incoming minus outgoing, each defaulting to 0. For example, i=100 and
        // o=30 give 70. toJSON writes the net back only under "i", so the value reloads as 70.
        this.value = jsonObject.optDouble("i", 0.0d) - jsonObject.optDouble("o", 0.0d);
        this.type = jsonObject.optInt("t", CHANGE_TYPE_BOOKING);
        this.Status = jsonObject.optInt("s", 0);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject ret = super.toJSON();
        ret.put("id", Id);
        ret.put("w", time);
        ret.put("c", clientId);
        addOptToJSON(ret, "b", BookingId);
        addOptToJSON(ret, "a", Comments);
        addOptToJSON(ret, "i", value);
        addOptToJSON(ret, "t", type);
        addOptToJSON(ret, "s", Status);
        return ret;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Id);
        dest.writeLong(this.time);
        dest.writeString(this.clientId);
        dest.writeString(this.BookingId);
        dest.writeString(this.Comments);
        dest.writeDouble(this.value);
        dest.writeInt(this.type);
        dest.writeInt(this.Status);
    }
}
