/*
 * Represents one setting as an id-value pair that syncs through the base entity's JSON handling
 * and can be passed between Android components as a Parcelable. Only the value, under key "v", is
 * listed as a synced property, while the id travels under "id". Parceling writes id, value,
 * rowVersion and initialJson, and the Parcel constructor must read them back in that same order.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingSynchEntity extends BaseSynchEntity implements Parcelable {

    /**
     * One shared array returned by getSynchProps, so every caller gets the same instance.
     */
    static String[] synchProps = {"v"};
    public String id;
    public String value;

    @Override
    public String[] getSynchProps() {
        return SettingSynchEntity.synchProps;
    }

    public SettingSynchEntity() {
    }

    public SettingSynchEntity(String id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other scrambles restored objects.
     */
    protected SettingSynchEntity(Parcel in) {
        id = in.readString();
        value = in.readString();
        rowVersion = in.readLong();
        initialJson = in.readString();
    }

    public static final Creator<SettingSynchEntity> CREATOR = new Creator<SettingSynchEntity>() {
        @Override
        public SettingSynchEntity createFromParcel(Parcel in) {
            return new SettingSynchEntity(in);
        }

        @Override
        public SettingSynchEntity[] newArray(int size) {
            return new SettingSynchEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Base fields are written first, then id always, and value through addOptToJSON.
        JSONObject json = super.toJSON();
        json.put("id", id);
        addOptToJSON(json, "v", value);
        return json;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        // Keeps the current id when the JSON has none, while value is read with an empty-string
        // default when "v" is absent.
        if (json.has("id"))
            id = json.getString("id");
        value = optString(json, "v", "");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        // Title and toString both render as id:value, so id "lang" with value "en" gives
        // "lang:en".
        return id + ":" + value;
    }

    @Override
    public String toString() {
        return id + ":" + value;
    }
}
