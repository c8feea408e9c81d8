/*
 * Records one logged change to a booking together with the employees involved, synced as short-key
 * JSON and passable as a Parcel. The id is also used as a booking id: getText loads the booking
 * with that id to build a short, dated title. getChangesText hands the stored changes string to
 * the booking services to render it. employeeIds uses ";0;" as its empty value, which toJSON drops
 * and loadFromJSON restores.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangesLogSynchEntity extends BaseSynchEntity implements Parcelable {
    public static final int ENTITY_TYPE_BOOKING = 0;

    static String[] synchProps = {"d", "e", "x", "c", "l", "s"};

    public String id;
    public long date;
    public int employeeId;
    public String employeeIds;
    public int changerId;
    public String changes;
    public int status;


    public ChangesLogSynchEntity() {
    }

    /**
     * The field order here must match writeToParcel exactly, base rowVersion and initialJson last.
     */
    public ChangesLogSynchEntity(Parcel in) {
        id = in.readString();
        date = in.readLong();
        employeeId = in.readInt();
        employeeIds = in.readString();
        changerId = in.readInt();
        changes = in.readString();
        status = in.readInt();
        this.rowVersion = in.readLong();
        this.initialJson = in.readString();

    }

    public static final Creator<ChangesLogSynchEntity> CREATOR = new Creator<ChangesLogSynchEntity>() {
        @Override
        public ChangesLogSynchEntity createFromParcel(Parcel in) {
            return new ChangesLogSynchEntity(in);
        }

        @Override
        public ChangesLogSynchEntity[] newArray(int size) {
            return new ChangesLogSynchEntity[size];
        }
    };

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("id", id);
        json.put("d", date);
        addOptToJSON(json, "e", employeeId);
        // The default ";0;" is passed as null so the default is not sent; loadFromJSON supplies
        // ";0;" again when "x" is absent.
        addOptToJSON(json, "x", ";0;".equals(employeeIds) ? null : employeeIds);
        addOptToJSON(json, "c", changerId);
        addOptToJSON(json, "l", changes);
        addOptToJSON(json, "s", status);
        return json;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        // getString and getLong throw JSONException when "id" or "d" is missing, so a record
        // without them fails to load, unlike the optional fields below.
        id = json.getString("id");
        date = json.getLong("d");
        employeeId = json.optInt("e", 0);
        employeeIds = optString(json, "x", ";0;");
        changerId = json.optInt("c", 0);
        changes = optString(json, "l");
        status = json.optInt("s", 0);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(date);
        dest.writeInt(employeeId);
        dest.writeString(employeeIds);
        dest.writeInt(changerId);
        dest.writeString(changes);
        dest.writeInt(status);
        dest.writeLong(this.rowVersion);
        dest.writeString(this.initialJson);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only booking entries can be rendered; any other entity type gives an empty string.
     */
    public String getChangesText(int entityType){
        if (entityType == ENTITY_TYPE_BOOKING) {
            return new BookingServices().getChangesText(changes);
        }
        return "";
    }

    /**
     * Returns an empty string when no booking has this id. Otherwise the booking's start date or
     * date-time goes first (unless it is a no-time event), then its full title, and the whole text
     * is cut to 80 characters.
     */
    public String getText(Context ctx){
        String text = "";
        BookingSynchEntity entity = BookingDA.getInstance().getById(this.id);
        if (entity != null){
            if (!entity.isNoTimeEvent()) {
                // a no-time event is shown with the date only
                if (entity.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME){
                    text += DateUtils.toNoYearDateString(entity.startDt, false) + " ";
                } else {
                    text += DateUtils.toNoYearDateTimeString(entity.startDt) + " ";
                }
            }
            text += entity.getFullTitle(true, true);
            text = TextUtilsExt.cutToLength(text, 80);
        }
        return text;
    }
}
