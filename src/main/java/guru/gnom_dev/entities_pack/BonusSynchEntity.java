/*
 * Holds one bonus transaction for a client, moved between the local store and sync as JSON with
 * short keys and passed between Android components as a Parcel. The type constants tell what
 * produced the record and value holds the amount. toJSON and loadFromJSON mirror each other on the
 * same keys and defaults, and both first call the base class for its shared fields. getClient
 * looks up the owning client through the client data access layer.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.misc.TextUtilsExt;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusSynchEntity extends BaseSynchEntity implements Parcelable {

    public static final int TYPE_EVENT_COMPLETE = 0;
    public static final int TYPE_APPLIED = 1;
    public static final int TYPE_GREETINGS = 2;
    public static final int TYPE_BIRTHDAY = 3;
    public static final int TYPE_MANUAL_CHANGE = 5;
    public static final int TYPE_FRIEND_LEVEL_0 = 10;
    public static final int TYPE_FRIEND_LEVEL1 = 11;
    public static final int TYPE_FRIEND_LEVEL2 = 12;
    public static final int TYPE_FRIEND_LEVEL3 = 13;

    public static final int STATUS_EXPIRED = -2;

    /**
     * Short JSON keys returned by getSynchProps; "id" is written separately and is not in this
     * list.
     */
    static String[] synchProps = {"c", "e", "v", "d", "t", "s", "p"};

    public String id;
    public String clientId;
    public String entityId;
    public double value;
    public String description;
    public long created;
    public int status;
    public int type;

    public BonusSynchEntity() {
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including the base rowVersion
     * and initialJson; reordering either side corrupts the restored object.
     */
    protected BonusSynchEntity(Parcel in) {
        id = in.readString();
        clientId = in.readString();
        entityId = in.readString();
        value = in.readDouble();
        description = in.readString();
        created = in.readLong();
        status = in.readInt();
        type = in.readInt();
        this.rowVersion = in.readLong();
        this.initialJson = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(clientId);
        dest.writeString(entityId);
        dest.writeDouble(value);
        dest.writeString(description);
        dest.writeLong(created);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeLong(this.rowVersion);
        dest.writeString(this.initialJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BonusSynchEntity> CREATOR = new Creator<BonusSynchEntity>() {
        @Override
        public BonusSynchEntity createFromParcel(Parcel in) {
            return new BonusSynchEntity(in);
        }

        @Override
        public BonusSynchEntity[] newArray(int size) {
            return new BonusSynchEntity[size];
        }
    };

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("id", id);
        addOptToJSON(json, "c", clientId);
        addOptToJSON(json, "e", entityId);
        addOptToJSON(json, "v", value);
        addOptToJSON(json, "d", description);
        addOptToJSON(json, "t", created);
        addOptToJSON(json, "s", status);
        addOptToJSON(json, "p", type);
        return json;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        // Missing string keys load as empty strings and missing numbers as 0, so an absent status
        // or type reads as 0, which for type is TYPE_EVENT_COMPLETE.
        id = optString(json, "id");
        clientId = optString(json, "c", "");
        entityId = optString(json, "e", "");
        value = json.optDouble("v", 0);
        description = json.optString("d", "");
        created = json.optLong("t", 0);
        status = json.optInt("s", 0);
        type = json.optInt("p", 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when ids match and every other field matches as in equalsIgnoreId; a null
        // argument fails the instanceof check and returns false.
        if (!(o instanceof BonusSynchEntity)) {
            return false;
        }
        BonusSynchEntity bonus = (BonusSynchEntity) o;
        return (TextUtils.equals(bonus.id, this.id))
                && (equalsIgnoreId(bonus));
    }

    /**
     * Compares content regardless of id, so two separately created records with the same client,
     * booking, amount, time, status and type match here.
     */
    public boolean equalsIgnoreId(BonusSynchEntity bonus) {
        return TextUtilsExt.equalsIgnoreNull(bonus.clientId, this.clientId) &&
                TextUtilsExt.equalsIgnoreNull(bonus.entityId, this.entityId) &&
                TextUtilsExt.equalsIgnoreNull(bonus.description, this.description) &&
                bonus.created == this.created &&
                bonus.value == this.value &&
                bonus.status == this.status &&
                bonus.type == this.type
                ;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Queries the data access layer on each call rather than caching the result.
     */
    public ClientSynchEntity getClient(){
        return ClientsDA.getInstance().getClientById(clientId);
    }

}
