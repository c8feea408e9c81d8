/*
 * Sync record for one payment, linked to a client and a booking by id strings, with amount,
 * description, reference type and data, creation time and status. It moves through JSON under the
 * short keys in synchProps, and through Parcel, where the protected constructor and writeToParcel
 * must keep the same field order. equals compares the id and then every other field through
 * equalsIgnoreId, so callers can also match payments by content alone. getClient fetches the
 * linked client from ClientsDA on each call.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.misc.TextUtilsExt;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSynchEntity extends BaseSynchEntity implements Parcelable {
    public PaymentSynchEntity() {
    }

    /**
     * Keys follow the order toJSON writes them; here "e" stores bookingId and "i" stores refData.
     */
    static String[] synchProps = new String[] { "c", "e", "v", "d", "r", "i", "t", "s"

    };
    public @Override String[] getSynchProps() {
        return synchProps;
    }


    /**
     * Same order as writeToParcel; a mismatch would shift every later value.
     */
    protected PaymentSynchEntity(Parcel in) {
        id = in.readString();
        clientId = in.readString();
        bookingId = in.readString();
        value = in.readDouble();
        description = in.readString();
        refType = in.readInt();
        refData = in.readString();
        created = in.readLong();
        status = in.readInt();
    }

    public static final Creator<PaymentSynchEntity> CREATOR = new Creator<PaymentSynchEntity>() {
        @Override
        public PaymentSynchEntity createFromParcel(Parcel in) {
            return new PaymentSynchEntity(in);
        }

        @Override
        public PaymentSynchEntity[] newArray(int size) {
            return new PaymentSynchEntity[size];
        }
    };

    public static final int TYPE_BOOKING = 0;

    public String id;
    public String clientId;
    public String bookingId;
    public double value;
    public String description;
    public int refType;
    public String refData;
    public long created;
    public int status;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PaymentSynchEntity) {
            PaymentSynchEntity o = (PaymentSynchEntity) obj;
            // TextUtils.equals counts two null ids as equal.
            return TextUtils.equals(o.id, id) && equalsIgnoreId(o);
        }
        return false;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = super.toJSON();
        o.put("id", id);

        addOptToJSON(o, "c", clientId);
        addOptToJSON(o, "e", bookingId);
        addOptToJSON(o, "v", value);
        addOptToJSON(o, "d", description);
        addOptToJSON(o, "r", refType);
        addOptToJSON(o, "i", refData);
        addOptToJSON(o, "t", created);
        addOptToJSON(o, "s", status);

        return o;
    }

    public void loadFromJSON(JSONObject j) throws JSONException {
        super.loadFromJSON(j);
        id = optString(j, "id");

        // Missing numeric keys fall back to 0 and missing string keys fall back to "".
        clientId = optString(j, "c","");
        bookingId = optString(j, "e","");
        value = j.optDouble("v",0);
        // "d" and "i" are read with JSONObject.optString directly, not the base helper used for
        // "c" and "e".
        description = j.optString("d","");
        refType = j.optInt("r",0);
        refData = j.optString("i","");
        created = j.optLong("t", 0);
        status = j.optInt("s",0);

    }

    public @Override String getId() { return id; }

    public ClientSynchEntity getClient() {
        return ClientsDA.getInstance().getClientById(clientId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean equalsIgnoreId(PaymentSynchEntity o) {
        // Strings are compared with equalsIgnoreNull; value uses exact double ==, so amounts that
        // differ in the last bit count as different.
        return TextUtilsExt.equalsIgnoreNull(o.clientId, clientId)
                && TextUtilsExt.equalsIgnoreNull(o.bookingId, bookingId)
                && o.value == value
                && TextUtilsExt.equalsIgnoreNull(o.description, description)
                && o.refType == refType
                && TextUtilsExt.equalsIgnoreNull(o.refData, refData)
                && o.created == created
                && o.status == status
                ;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the Parcel layout that the protected constructor reads.
        dest.writeString(id);
        dest.writeString(clientId);
        dest.writeString(bookingId);
        dest.writeDouble(value);
        dest.writeString(description);
        dest.writeInt(refType);
        dest.writeString(refData);
        dest.writeLong(created);
        dest.writeInt(status);
    }
}
