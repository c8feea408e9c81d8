/*
 * Holds one client-date template (title, color, message, notify and SMS flags with day shifts, and
 * a repeat mode) as a plain list entity. It converts to and from a JSON object with short keys,
 * and to and from a Parcel, each in its own fixed field order.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.bl.ErrorServices;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDateTemplateEntity extends PlainListEntityBase implements Parcelable{
    //region Fields
    public static final int REPEAT_ANNUAYLY = 0;
    /**
     * Values for repeat; the JSON constructor defaults a missing r to 0, which is REPEAT_ANNUAYLY.
     */
    public static final int REPEAT_ONCE = 1;
    public static final int ACTION_REMIND = 0;
    public static final int ACTION_SEND = 1;
    public static final int ACTION_IGNORE = 2;

    public static long MaxId = 0;

    public String message;
    public boolean isNotifyMe;
    public boolean isSendSms;
    public int notificationShift;
    public int sendSmsShift;
    public int repeat;//annually or once
    //endregion

    //region Parcelable
    public ClientDateTemplateEntity() {
    }

    protected ClientDateTemplateEntity(Parcel in) {
        // Must match the write order in writeToParcel exactly; booleans travel as ints 1 and 0.
        id = in.readInt();
        setTitle(in.readString());
        setColor(in.readInt());
        message = in.readString();
        isSendSms = in.readInt() == 1;
        sendSmsShift = in.readInt();
        isNotifyMe = in.readInt() == 1;
        notificationShift = in.readInt();
        repeat = in.readInt();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(getTitle());
        dest.writeInt(getColor());
        dest.writeString(message);
        dest.writeInt(isSendSms ? 1 :0);
        dest.writeInt(sendSmsShift);
        dest.writeInt(isNotifyMe? 1 : 0);
        dest.writeInt(notificationShift);
        dest.writeInt(repeat);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ClientDateTemplateEntity> CREATOR = new Parcelable.Creator<ClientDateTemplateEntity>() {
        @Override
        public ClientDateTemplateEntity createFromParcel(Parcel in) {
            return new ClientDateTemplateEntity(in);
        }

        @Override
        public ClientDateTemplateEntity[] newArray(int size) {
            return new ClientDateTemplateEntity[size];
        }
    };
    //endregion

    public ClientDateTemplateEntity(JSONObject jsonObject) {
        try {
            // Only id is required. If it is missing, the JSONException is logged and every other
            // field keeps its default, with title and color never set. Title is read from c and
            // color from o, which differ from the keys ClientDateCategory uses.
            id = jsonObject.getInt("id");
            setTitle(jsonObject.optString("c", ""));
            setColor(jsonObject.optInt("o", 0));
            message = jsonObject.optString("m", "");
            isSendSms = jsonObject.optInt("q", 0) == 1;
            sendSmsShift = jsonObject.optInt("s", 0);
            isNotifyMe = jsonObject.optInt("w", 0) == 1;
            notificationShift = jsonObject.optInt("n", 0);
            repeat = jsonObject.optInt("r", 0);

        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Keys mirror the JSON constructor, so the output reads back into an equal object. Failures
     * are swallowed and whatever was put so far is returned. Under org.json, putting a null
     * message removes the key, and reading it back then gives "".
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("c", getTitle());
            json.put("o", getColor());
            json.put("m", message);
            json.put("q", isSendSms ? 1 : 0);
            json.put("s", sendSmsShift);
            json.put("w", isNotifyMe ? 1 : 0);
            json.put("n", notificationShift);
            json.put("r", repeat);
        } catch (Exception ignored) {
        }
        return json;
    }

}
