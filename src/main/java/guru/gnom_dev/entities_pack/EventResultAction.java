/*
 * Models a user-defined result action: a titled, colored item carrying a JSON array of sub-actions
 * such as setting a next contact date or sending an SMS. The list lives in settings under
 * "resultActions". getAll reads it and records the largest id in nMaxId; saveAll numbers new
 * entries from that value, then writes them through toJSON. Sub-actions exist only as
 * actionsString, which setSubActions writes and getSubActions parses into SubAction objects.
 * getCancelAction builds a fixed cancellation action in memory.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventResultAction extends PlainListParcelableEntity {
    /**
     * Sub-action type codes stored under "t"; getTypeText uses the same values as indexes into the
     * custom_result_actions string array.
     */
    public static final int RESULT_ACTION_ADD_NEXT_CONTACT_DATE = 0;
    public static final int RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME = 1;
    public static final int RESULT_ACTION_SEND_SMS = 2;
    public static final int RESULT_ACTION_CHANGE_GROUPS = 3;

    public String description = null;
    private String actionsString = null;
    /**
     * Largest id seen by getAll or assigned by checkIds; -1 until the list has been loaded.
     */
    public static int nMaxId = -1;
    /**
     * Fixed negative id of the built-in cancellation action, keeping it apart from saved actions,
     * which checkIds numbers from 1 up.
     */
    public static final int EVENT_CANCELED_ID = -9;

    public EventResultAction() {
        super();
    }


    /**
     * Title, id and position are required; a missing one is logged, and later fields keep their
     * defaults. Absent "a" and "d" stay null.
     */
    public EventResultAction(JSONObject json) {
        super();
        try {
            setTitle(json.getString("t"));
            id = json.getInt("i");
            setColor(json.optInt("c", 0));
            position = json.getInt("p");
            actionsString = json.optString("a", null);
            description = json.optString("d", null);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * The delete-booking SMS template serves as both the description and the text of the single
     * SEND_SMS sub-action, whose value1 is empty. A "color_cancel" setting of -1 means none is
     * set, so the default color stays.
     */
    public static EventResultAction getCancelAction(Context context) {
        EventResultAction action = new EventResultAction();
        action.id = EVENT_CANCELED_ID;
        action.setTitle(context.getString(R.string.sms) + ", " + context.getString(R.string.booking_cancellation));
        action.description = SmsHelper.getSMSTempateForDeleteBooking().text;
        int color = SettingsServices.getInt("color_cancel", -1);
        if (color != -1) action.setColor(color);
        SubAction subAction = new SubAction();
        subAction.type = RESULT_ACTION_SEND_SMS;
        subAction.value1 = "";
        subAction.value2 = SmsHelper.getSMSTempateForDeleteBooking().text;
        List<SubAction> sa = new ArrayList<>();
        sa.add(subAction);
        action.setSubActions(sa);
        return action;
    }

    public static final Creator<EventResultAction> CREATOR = new Creator<EventResultAction>() {
        @Override
        public EventResultAction createFromParcel(Parcel in) {
            return new EventResultAction(in);
        }

        @Override
        public EventResultAction[] newArray(int size) {
            return new EventResultAction[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private EventResultAction(Parcel in) {
        super();
        id = in.readInt();
        setTitle(in.readString());
        setColor(in.readInt());
        position = in.readInt();

        actionsString = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(getTitle());
        parcel.writeInt(getColor());
        parcel.writeInt(position);
        parcel.writeString(actionsString);
        parcel.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getSubtitle() {
        return description;
    }

    /**
     * Looks up the display name of a sub-action type by index; a type outside the array range
     * throws ArrayIndexOutOfBoundsException.
     */
    private String getTypeText(int type) {
        String[] temp = DBTools.getContext().getResources().getStringArray(R.array.custom_result_actions);
        return temp[type];
    }

    /**
     * Also raises nMaxId to the largest loaded id so that checkIds can number new actions after
     * it; the default_event_actions resource is passed along to the settings read.
     */
    public static List<EventResultAction> getAll() {
        List<EventResultAction> entityList = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("resultActions",
                object -> entityList.add(new EventResultAction(object)), DBTools.getContext().getString(R.string.default_event_actions));
        for (EventResultAction o : entityList)
            if (o.id > nMaxId) nMaxId = o.id;
        return entityList;
    }

    /**
     * Numbers new entries before writing. The list is raw, so every element must be an
     * EventResultAction or the cast in the serializer throws.
     */
    public static void saveAll(List data) {
        checkIds(data);
        SettingsServices.putEntityListToSettings("resultActions", data,
            map -> {}, object -> ((EventResultAction) object).toJSON());
    }

    /**
     * Unlike EventHeader, this reads the default color from settings on each call, and it writes
     * id and position. A color of 0 or the default is omitted, as are null actions and
     * description. On a JSONException, the partly filled object is returned, not null.
     */
    public JSONObject toJSON() {
        int defaultColor = SettingsServices.getInt("defcolor_event", ContextCompat.getColor(DBTools.getContext(), R.color.ev_color5));
        JSONObject result = new JSONObject();
        try {
            result.put("t", getTitle());
            result.put("i", id);
            result.put("p", position);
            if (getColor() != 0 && getColor() != defaultColor)
                result.put("c", getColor());
            if (actionsString != null) result.put("a", actionsString);
            if (description != null) result.put("d", description);
            return result;
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * Each entry with id 0 or below gets max(nMaxId, 0) + 1, and nMaxId moves with it. With nMaxId
     * 4, two new actions get 5 and 6; with no saved actions, the first gets 1.
     */
    private static void checkIds(List<EventResultAction> entityList) {
        if (nMaxId == -1) getAll();
        for (EventResultAction t : entityList) {
            if (t.id <= 0) t.id = nMaxId = Math.max(nMaxId, 0) + 1;
        }
    }

    /**
     * Always null; result actions carry no notifications.
     */
    public String getNotificationsString() {
        return null;
    }

    public void setActionsString(String s) {
        actionsString = s;
    }

    public String getActionsString() {
        return actionsString;
    }

    /**
     * Replaces actionsString with a JSON array built from the list. "n" is written only when it
     * differs from 1, and the skip flags only when true, matching the defaults SubAction reads
     * back. A failing put is logged, and the array built so far is stored.
     */
    public void setSubActions(List<SubAction> actions) {
        JSONArray result = new JSONArray();
        try {
            for (SubAction action : actions) {
                JSONObject o = new JSONObject();
                o.put("t", action.type);
                o.put("v1", action.value1);
                o.put("v2", action.value2);
                o.put("v3", action.value3);
                if (action.getNextDateCreationType() != 1)
                    o.put("n", action.getNextDateCreationType());
                if (action.isSkipServices()) o.put("s", 1);
                if (action.isSkipComments()) o.put("c", 1);
                if (action.isSkipHeader()) o.put("h", 1);
                result.put(o);
            }
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        actionsString = result.toString();
    }

    /**
     * Returns an empty list for a null or empty actionsString. On malformed JSON the error is
     * logged, and the sub-actions parsed before it are returned.
     */
    public List<SubAction> getSubActions() {
        List<SubAction> resutl = new ArrayList<>();
        if (TextUtils.isEmpty(actionsString)) return resutl;
        try {
            JSONArray array = new JSONArray(actionsString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                resutl.add(new SubAction(o));
            }
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return resutl;
    }

    /**
     * Returns the first sub-action of the given type, or null; each call parses actionsString
     * again.
     */
    public SubAction getSubAction(int subaction) {
        List<SubAction> subActions = getSubActions();
        for (SubAction subAction : subActions) {
            if (subAction.type == subaction) return subAction;
        }
        return null;
    }

    /**
     * Compares fields one by one, checking actionsString through TextUtilsExt.equalsJsonString
     * rather than exact text; any non-EventResultAction, null included, is unequal.
     */
    @Override
    public <T extends IEntity> boolean equalsFull(T entityBase) {
        if (entityBase instanceof EventResultAction) {
            EventResultAction e = (EventResultAction) entityBase;
            return TextUtils.equals(getTitle(), e.getTitle())
                && id == e.id
                && getColor() == e.getColor()
                && position == e.position
                && TextUtils.equals(description, e.description)
                && TextUtilsExt.equalsJsonString(actionsString, e.actionsString);
        }
        return false;
    }

    /**
     * One step of a result action, held as one element of the actionsString array.
     */
    public static class SubAction {
        public int type;
        public String value1;
        public String value2;
        public String value3;
        /**
         * Defaults to 1, the value setSubActions leaves out of the JSON.
         */
        private int nextDateCreationType = 1;
        private boolean skipServices;
        private boolean skipComments;
        private boolean skipHeader;

        /**
         * Only "t" is required; if it is missing, the error is logged and every field keeps its
         * default, with type 0.
         */
        public SubAction(JSONObject object) {
            try {
                type = object.getInt("t");
                // Absent values stay null rather than becoming empty strings.
                value1 = object.optString("v1", null);
                value2 = object.optString("v2", null);
                value3 = object.optString("v3", null);
                nextDateCreationType = object.optInt("n", 1);
                skipServices = object.optInt("s", 0) == 1;
                skipComments = object.optInt("c", 0) == 1;
                skipHeader = object.optInt("h", 0) == 1;
            } catch (JSONException e) {
                ErrorServices.save(e);
            }
        }

        public SubAction() {
        }

        public int getNextDateCreationType() {
            return nextDateCreationType;
        }

        public void setNextDateCreationType(int nextDateCreationType) {
            this.nextDateCreationType = nextDateCreationType;
        }

        public boolean isSkipHeader() {
            return skipHeader;
        }

        public void setSkipHeader(boolean skipHeader) {
            this.skipHeader = skipHeader;
        }

        public boolean isSkipComments() {
            return skipComments;
        }

        public void setSkipComments(boolean skipComments) {
            this.skipComments = skipComments;
        }

        public boolean isSkipServices() {
            return skipServices;
        }

        public void setSkipServices(boolean skipServices) {
            this.skipServices = skipServices;
        }
    }

}
