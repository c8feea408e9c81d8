/*
 * Holds the stored value of one custom field for one object, keyed by objId and fldId. JSON holds
 * only the field id and value, so objId is set by the caller, while a Parcel carries all three.
 * getFormattedText turns the raw string into display text according to the field type passed in,
 * looking up clients, settings and resources as needed.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldValueEntity extends IEntity implements Parcelable {
    public String objId;
    public String fldId;
    private String value;

    /**
     * Reads in the same order writeToParcel writes: objId, fldId, value.
     */
    public CustomFieldValueEntity(Parcel parcel) {
        this.objId = parcel.readString();
        this.fldId = parcel.readString();
        this.setValue(parcel.readString());
    }

    /**
     * objId is not part of the JSON, so it stays null until the caller sets it. A missing "f"
     * throws JSONException to the caller.
     */
    public CustomFieldValueEntity(JSONObject jo) throws JSONException {
        this.fldId = jo.getString("f");
        this.setValue(jo.optString("v"));
    }

    public CustomFieldValueEntity() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.objId);
        parcel.writeString(this.fldId);
        parcel.writeString(this.getValue());
    }

    public static final Creator<CustomFieldValueEntity> CREATOR = new Creator<CustomFieldValueEntity>() {
        public CustomFieldValueEntity createFromParcel(Parcel in) {
            return new CustomFieldValueEntity(in);
        }

        public CustomFieldValueEntity[] newArray(int size) {
            return new CustomFieldValueEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("f", this.fldId);
        jsonObject.put("v", this.getValue());
        return jsonObject;
    }

    @Override
    public String getId() {
        // Joins both keys: objId "12" and fldId "3" give "12_3". A null objId gives "null_3".
        return objId + "_" + fldId;
    }

    @Override
    public String getTitle() {
        return getValue();
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T obj) {
        return this.equals(obj);
    }

    /**
     * Dates are stored as a long in text; 0 or unparsable text shows as "". With formatDate the
     * pattern comes from the "sms_date_format" setting. Booleans show on only for exactly "1".
     * Contacts values are client ids, and an unknown id gives "". Location values are parsed into
     * a geo object for their text. Other types return the raw value.
     */
    public CharSequence getFormattedText(Context context, int customFldType, boolean formatDate) {
        switch (customFldType) {
            case CustomFieldEntity.FLD_TYPE_DATE:
                long date = GUIUtils.safeParseL(getValue(), 0L);
                if (date == 0) {
                    return "";
                }
                if (formatDate) {
                    return DateUtils.format(date, SettingsServices.get("sms_date_format", "w, d MMMM, EEEE"), 0L);
                } else {
                    return DateUtils.toDateString(date);
                }
            case CustomFieldEntity.FLD_TYPE_BOOL:
                return context.getString(TextUtils.equals("1", getValue()) ? R.string.is_on : R.string.is_off);
            case CustomFieldEntity.FLD_TYPE_CONTACTS:
                if (TextUtils.isEmpty(getValue())) {
                    return "";
                }
                ClientSynchEntity client = ClientServices.getClientById(getValue());
                return client != null ? client.name : "";
            case CustomFieldEntity.FLD_TYPE_LIST:
            case CustomFieldEntity.FLD_TYPE_DOUBLE:
            case CustomFieldEntity.FLD_TYPE_STRING:
            case CustomFieldEntity.FLD_TYPE_INT:
            case CustomFieldEntity.FLD_TYPE_TEXT:
            case CustomFieldEntity.FLD_TYPE_MONEY:
            case CustomFieldEntity.FLD_TYPE_EMAIL:
            case CustomFieldEntity.FLD_TYPE_PHONE:
                return getValue();
            case CustomFieldEntity.FLD_TYPE_LOCATION:
                GeoObject gmh = GoogleMapHelper.parse(getValue());
                return gmh.getText();
            default:
                return getValue();
        }
    }

    /**
     * Returns the parsed long only for date fields. Every other type, and unparsable text, gives
     * 0.
     */
    public long getDateFormattedEditText(int customFldType) {
        long date = 0;
        switch (customFldType) {
            case CustomFieldEntity.FLD_TYPE_DATE:
                date = GUIUtils.safeParseL(getValue(), 0L);
                if (date == 0) {
                    return 0;
                }
                break;
        }
        return date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
