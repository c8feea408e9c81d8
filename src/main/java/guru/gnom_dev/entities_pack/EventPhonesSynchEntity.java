/*
 * Models a link between a client and an event as a syncable record, and carries it across Android
 * Parcels and to and from compact JSON. The static block registers short JSON keys in the
 * inherited jsonPropsMap and lists the keys used as synch properties. toJSON and loadFromJSON use
 * those same short keys, "c", "b" and "s", so all three places must change together. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPhonesSynchEntity extends BaseSynchEntity implements Parcelable {
    /**
     * Short keys that getSynchProps hands to the base class. "id" is not among them, so only
     * client, event and status count as synch properties.
     */
    static String[] synchProps;
    public String id;
    public String clientId;
    public String eventId;
    public int status = 0;

    public EventPhonesSynchEntity() {
    }

    static {
        // Maps each field name to its short wire key in the shared map inherited from
        // BaseSynchEntity. This runs once, when the class loads.
        jsonPropsMap.put("id", "id");
        jsonPropsMap.put("clientId", "c");
        jsonPropsMap.put("eventId", "b");
        jsonPropsMap.put("status", "s");

        synchProps = new String[]{"c", "b", "s"};
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, clientId, eventId,
     * status, rowVersion, initialJson. Changing one order without the other shifts and corrupts
     * every later field.
     */
    protected EventPhonesSynchEntity(Parcel in) {
        this.id = in.readString();
        this.clientId = in.readString();
        this.eventId = in.readString();
        this.status = in.readInt();
        this.rowVersion = in.readLong();
        this.initialJson = in.readString();
    }

    public static final Creator<EventPhonesSynchEntity> CREATOR = new Creator<EventPhonesSynchEntity>() {
        @Override
        public EventPhonesSynchEntity createFromParcel(Parcel in) {
            return new EventPhonesSynchEntity(in);
        }

        @Override
        public EventPhonesSynchEntity[] newArray(int size) {
            return new EventPhonesSynchEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.clientId);
        dest.writeString(this.eventId);
        dest.writeInt(this.status);
        dest.writeLong(this.rowVersion);
        dest.writeString(this.initialJson);
    }

    public boolean isDeleted() {
        // A status equal to STATUS_DELETED marks a soft deletion: setDeleted changes only this
        // field and keeps the record itself.
        return this.status == STATUS_DELETED;
    }

    public void setDeleted() {
        this.status = STATUS_DELETED;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EventPhonesSynchEntity) {
            EventPhonesSynchEntity adr = (EventPhonesSynchEntity) obj;
            // Equality compares only id and clientId, so records that differ only in eventId or
            // status compare equal. TextUtils.equals treats two nulls as equal.
            return TextUtils.equals(adr.id, id) && TextUtils.equals(adr.clientId, clientId);
        }
        return false;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = super.toJSON();

        obj.put("id", id);
        addOptToJSON(obj, "c", clientId);
        addOptToJSON(obj, "b", eventId);
        addOptToJSON(obj, "s", status);

        return obj;
    }


    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);

        // id is required, and getString throws JSONException when it is missing. The other fields
        // fall back instead: clientId to "", eventId to "" through optString, and status to 0.
        id = json.getString("id");
        clientId = optString(json, "c", "");
        eventId = json.optString("b");
        status = json.optInt("s", 0);
    }

    @Override
    public String getId() {
        return id;
    }

}
