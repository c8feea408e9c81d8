/*
 * Holds one typed record of extra data that is synced to the server. The `type` field selects the
 * kind of record (event header, message template, statistics, device setting and others), `pos`
 * orders records, and `value` carries the content as a string. A record moves between Android
 * components as a Parcel in a fixed field order. It moves to and from the server as JSON under the
 * keys `id`, `t`, `p`, `v` and `s`. Equality first matches `id` and then compares the remaining
 * fields through `equalsIgnoreId`.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.misc.TextUtilsExt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Дополнительные данные для синхронизации на сервер
 */
public class ExtraSynchEntity extends BaseSynchEntity implements Parcelable {
    public final static String SEPARATOR = "$@$";

    public static final int TYPE_EVENT_HEADER = 1;
    public static final int TYPE_MSG_TEMPLATE = 2;

    public static final int TYPE_STATISTICS = 3;
    public static final int TYPE_STATISTICS2 = 5;

    public static final int TYPE_EMP_DEFAULT_MESSAGES = 4;

    public static final int TYPE_DEVICE_SETTING = 6;

    public static final int TYPE_SYSTEM_PUSH_VALUE = 999;


    public String id;

    public int type;
    public int pos;
    public String value;

    public int status;

    /**
     * `getSynchProps` returns this empty array, so this class declares no property keys through
     * it.
     */
    static String[] synchProps = new String[]{};

    public ExtraSynchEntity() {
    }

    public ExtraSynchEntity(int type) {
        this.type = type;
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    public static final Parcelable.Creator<ExtraSynchEntity> CREATOR = new Parcelable.Creator<ExtraSynchEntity>() {
        public ExtraSynchEntity createFromParcel(Parcel in) {
            return new ExtraSynchEntity(in);
        }

        public ExtraSynchEntity[] newArray(int size) {
            return new ExtraSynchEntity[size];
        }
    };

    /**
     * Reads fields in exactly the order `writeToParcel` writes them, ending with the inherited
     * `rowVersion` and `initialJson`. Changing either side alone shifts every later field.
     */
    protected ExtraSynchEntity(Parcel in) {
        id = in.readString();
        type = in.readInt();
        pos = in.readInt();
        value = in.readString();
        status = in.readInt();
        rowVersion = in.readLong();
        initialJson = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeInt(pos);
        dest.writeString(value);
        dest.writeInt(status);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        // Base fields load first. A missing `t`, `p` or `s` becomes 0 and a missing `v` becomes an
        // empty string.
        super.loadFromJSON(json);
        this.id = optString(json, "id");

        this.type = json.optInt("t", 0);
        this.pos = json.optInt("p", 0);
        this.value = json.optString("v", "");
        this.status = json.optInt("s", 0);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The id is always written, while type, position, value and status go through the base
        // `addOptToJSON` helper.
        JSONObject obj = super.toJSON();
        obj.put("id", this.id);

        addOptToJSON(obj, "t", type);
        addOptToJSON(obj, "p", pos);
        addOptToJSON(obj, "v", value);
        addOptToJSON(obj, "s", status);

        return obj;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or any other class. `TextUtils.equals` treats two null ids as
        // equal, so two records without ids are compared on their other fields.
        if (obj instanceof ExtraSynchEntity) {
            ExtraSynchEntity that = (ExtraSynchEntity) obj;
            if (TextUtils.equals(that.id, id)) {
                return equalsIgnoreId(that);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares value, type, position and status but not id. A null argument throws
     * `NullPointerException` when `obj.value` is read.
     */
    public boolean equalsIgnoreId(ExtraSynchEntity obj) {
        return TextUtilsExt.equalsIgnoreNull(obj.value, value) &&
                obj.type == type &&
                obj.pos == pos &&
                obj.status == status;

    }
}
