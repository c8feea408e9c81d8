/*
 * Models an event template stored as a JSON string inside a generic extra-sync record of type
 * TYPE_EVENT_HEADER. The record id serves as uid and its pos serves as position. getAll and
 * getById load those records and rebuild headers through the string constructor, while
 * toExtraEntity wraps getJSON to go the other way. getJSON uses one-letter keys and omits default
 * values, so the constructors fall back to the same defaults. convertToExtras moves an older
 * settings list under "bookingTitles" into extra records, and getOldStyleId recovers the old
 * integer id from the uid built there.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.common.primitives.Ints;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EventHeader extends PlainListParcelableEntity implements IExtraSynchEntity {
    /**
     * Highest integer id handed out by checkIds; -1 means not yet known, in which case checkIds
     * calls getAll first.
     */
    public static int nMaxId = -1;
    public boolean useNotifications = false;
    public double outcome, income;
    public boolean isWebIgnore;
    public String comment, address;
    private String notificationsString = null;
    private String services = null, materialsData = null;
    /**
     * Read once when the class is loaded, so getJSON compares against the setting's value at that
     * moment. A color equal to it is left out of the JSON and reads back as 0.
     */
    private static int defaultColor
            = SettingsServices.getInt("defcolor_event", ContextCompat.getColor(DBTools.getContext(), R.color.ev_color5));
    public String employeeIds;

    public EventHeader() {
        super();
    }

    /**
     * Builds a header from a settings-list object that still carries its integer id "i" and
     * position "p". Both are required, as is the title. If one is missing, the JSONException is
     * logged and fields after the failing key keep their defaults.
     */
    public EventHeader(JSONObject json) {
        super();
        try {
            id = json.getInt("i");
            setTitle(json.getString("t"));
            setColor(json.optInt("c", 0));
            position = json.getInt("p");
            useNotifications = json.optInt("u", 0) == 1;
            // The null fallback keeps an absent "n" as null, unlike the other text fields, which
            // fall back to an empty string.
            notificationsString = json.optString("n", null);
            outcome = json.optDouble("o", 0.0);
            income = json.optDouble("m", 0.0);
            services = json.optString("s", "");
            materialsData = json.optString("e", "");
            isWebIgnore = json.optInt("w", 0) == 1;
            comment = json.optString("d", "");
            address = json.optString("a", "");
            employeeIds = json.optString("x", "");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Builds a header from the value of an extra record, which has no "i" or "p" keys. id stays at
     * its default, and callers set uid and position from the record itself, as getAll and getById
     * do. Malformed JSON or a missing title is logged and leaves the defaults.
     */
    public EventHeader(String jsonStrung) {
        super();
        try {
            JSONObject json = new JSONObject(jsonStrung);
            setTitle(json.getString("t"));
            setColor(json.optInt("c", 0));
            useNotifications = json.optInt("u", 0) == 1;
            notificationsString = json.optString("n", null);

            outcome = json.optDouble("o", 0.0);
            income = json.optDouble("m", 0.0);
            services = json.optString("s", "");
            materialsData = json.optString("e", "");
            isWebIgnore = json.optInt("w", 0) == 1;
            comment = json.optString("d", "");
            address = json.optString("a", "");
            employeeIds = json.optString("x", "");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Returns one header per event-header extra record, in the order ExtrasDA returns them,
     * copying the record id into uid and pos into position.
     */
    public static List<EventHeader> getAll() {
        List<EventHeader> entityList = new ArrayList<>();
        for (ExtraSynchEntity e : ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_EVENT_HEADER, true)) {
            EventHeader entity = new EventHeader(e.value);
            entity.uid = e.id;
            entity.position = e.pos;
            entityList.add(entity);
        }
        return entityList;
    }

    /**
     * Linear scan over the same records as getAll, matching the record id; returns null when
     * nothing matches.
     */
    public static EventHeader getById(String id) {
        for (ExtraSynchEntity synchEntity : ExtrasDA.getInstance()
            .getByType(ExtraSynchEntity.TYPE_EVENT_HEADER, true))
            if (TextUtils.equals(synchEntity.id, id)) {
                EventHeader entity = new EventHeader(synchEntity.value);
                entity.uid = synchEntity.id;
                entity.position = synchEntity.pos;
                return entity;
            }
        return null;
    }


    /**
     * Writes only non-default values. The title is trimmed; a color of 0 or the default color is
     * dropped; notifications are dropped when null or equal to the "$#$" marker; zero amounts and
     * empty strings are skipped. id, uid and position are never written. Returns null if a put
     * fails.
     */
    public JSONObject getJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("t", getTitle().trim());
            if (getColor() != 0 && getColor() != defaultColor)
                result.put("c", getColor());
            if (useNotifications)
                result.put("u", 1);
            if (notificationsString != null && !"$#$".equals(notificationsString))
                result.put("n", notificationsString);
            if (outcome != 0d) result.put("o", outcome);
            if (income != 0d) result.put("m", income);
            if (!TextUtils.isEmpty(services)) result.put("s", services);
            if (!TextUtils.isEmpty(materialsData)) result.put("e", materialsData);
            if (isWebIgnore)
                result.put("w", 1);
            if (!TextUtils.isEmpty(comment)) result.put("d", comment);
            if (!TextUtils.isEmpty(address)) result.put("a", address);
            if (!TextUtils.isEmpty(employeeIds))
                result.put("x", employeeIds);
            return result;
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return null;
    }

    /**
     * Gives every header with id 0 or below the next number after nMaxId; e.g. with nMaxId 7, two
     * new headers get 8 and 9.
     */
    private static void checkIds(List<EventHeader> entityList) {
        if (nMaxId == -1) getAll();
        for (EventHeader t : entityList) {
            if (t.id <= 0) t.id = ++nMaxId;
        }
    }

    public static final Creator<EventHeader> CREATOR = new Creator<EventHeader>() {
        @Override
        public EventHeader createFromParcel(Parcel in) {
            return new EventHeader(in);
        }

        @Override
        public EventHeader[] newArray(int size) {
            return new EventHeader[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other.
     */
    private EventHeader(Parcel in) {
        super();
        id = in.readInt();
        uid = in.readString();
        setTitle(in.readString());
        setColor(in.readInt());
        position = in.readInt();
        useNotifications = in.readInt() == 1;
        notificationsString = in.readString();
        outcome = in.readDouble();
        income = in.readDouble();
        services = in.readString();
        materialsData = in.readString();
        isWebIgnore = in.readInt() == 1;
        comment = in.readString();
        address = in.readString();
        employeeIds = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(uid);
        parcel.writeString(getTitle());
        parcel.writeInt(getColor());
        parcel.writeInt(position);
        parcel.writeInt(useNotifications ? 1 : 0);
        parcel.writeString(notificationsString);
        parcel.writeDouble(outcome);
        parcel.writeDouble(income);
        parcel.writeString(services);
        parcel.writeString(materialsData);
        parcel.writeInt(isWebIgnore ? 1 : 0);
        parcel.writeString(comment);
        parcel.writeString(address);
        parcel.writeString(employeeIds);
    }

    public void setNotificationString(String _notificationsString) {
        notificationsString = _notificationsString;
    }

    public String getNotificationsString() {
        return notificationsString;
    }

    /**
     * Title, services subtitle, employee names, comment and address each end with ",\n", amounts
     * with ", ", and each notification starts on a new line. Cutting the last two characters
     * removes the trailing separator: a title "Cut" alone gives "Cut,\n", then "Cut". Amounts are
     * rounded to two places.
     */
    public String getDescription(Context context) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(getTitle())) sb.append(getTitle()).append(",\n");
        String subtitle = getSubtitle();
        if (!TextUtils.isEmpty(subtitle)) sb.append(subtitle).append(",\n");
        if (!TextUtils.isEmpty(employeeIds))
            sb.append(ChildAccountEntity.getNamesListText(employeeIds)).append(",\n");
        if (!TextUtils.isEmpty(comment)) sb.append(comment).append(",\n");
        if (!TextUtils.isEmpty(address)) sb.append(address).append(",\n");
        if (income != 0d)
            sb.append(context.getString(R.string.event_income_text)).append(":").append(MathUtils.round(income, 2)).append(", ");
        if (outcome != 0d)
            sb.append(context.getString(R.string.event_outcome_text)).append(":").append(MathUtils.round(outcome, 2)).append(", ");
        for (NotificationEntity notification : NotificationEntity.getNotificationsListFromString(getNotificationsString()))
            sb.append("\n").append(notification.getFullText(context)).append(", ");
        if (sb.length() > 1)
            sb.setLength(sb.length() - 2);
        return sb.toString();
    }


    public void setServiceString(String s) {
        services = s;
    }

    public void setMaterialsDataString(String s) {
        materialsData = s;
    }

    public String getMaterialsData() {
        return materialsData;
    }

    /**
     * Treats an empty JSON array "[]" the same as no services and returns an empty string.
     */
    public String getServicesJson() {
        return "[]".equals(services) ? "" : services;
    }

    /**
     * Compares the getJSON strings, so only persisted fields count: id, uid and position are
     * ignored, and titles differing only by outer spaces match. A non-EventHeader argument or a
     * null JSON raises an exception that is caught and reported as not equal.
     */
    @Override
    public <T extends IEntity> boolean equalsFull(T entityBase) {
        try {
            return TextUtils.equals(getJSON().toString(), ((EventHeader) entityBase).getJSON().toString());
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Builds the subtitle by handing the services JSON to a temporary BookingSynchEntity and
     * taking its services titles.
     */
    @Override
    public String getSubtitle() {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setServicesJson(getServicesJson());
        return booking.getServicesTitles();
    }

    /**
     * Each object is parsed first to learn its old id and position. Then the "$#$" notification
     * value is removed, and "i" and "p" are stripped because the record id and pos carry them. The
     * id is a new UUID, then "converted", then the old id, so old id 7 gives an id ending in
     * "converted7". Records are inserted only when something was read and no event-header extras
     * exist yet, so a repeat run adds nothing.
     */
    public static void convertToExtras() {
        List<ExtraSynchEntity> result = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("bookingTitles", object -> {
            EventHeader header = new EventHeader(object);
            ExtraSynchEntity e = new ExtraSynchEntity(ExtraSynchEntity.TYPE_EVENT_HEADER);
            if ("$#$".equals(object.optString("n", ""))) object.remove("n");
            e.id = MathUtils.getNewUUID() + "converted" + header.id;
            e.pos = header.position;
            object.remove("i");
            object.remove("p");
            e.value = object.toString();
            result.add(e);
        });
        if (result.size() > 0 && ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_EVENT_HEADER, true).size() == 0) {
            ExtrasDA.getInstance().insertOrSkip(result);

        }
    }

    /**
     * Returns the text after the first "converted" in uid, e.g. an id ending in "converted7" gives
     * "7"; a uid without it gives null.
     */
    public String getOldStyleId() {
        if (uid.contains("converted")) {
            try {
                return uid.substring(uid.indexOf("converted") + "converted".length());
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * The record is keyed by uid, so a new header needs initUID before this call to get a record
     * id.
     */
    @Override
    public ExtraSynchEntity toExtraEntity() {
        ExtraSynchEntity e = new ExtraSynchEntity(ExtraSynchEntity.TYPE_EVENT_HEADER);
        JSONObject o = getJSON();
        String s = o.toString();
        e.id = uid;
        e.pos = position;
        e.value = s;
        return e;
    }

    @Override
    public void setUID(String uuid) {
        uid = uuid;
    }

    /**
     * Stores employee ids semicolon-delimited with leading and trailing semicolons, e.g. ids 3 and
     * 5 give ";3;5;". A null or empty list clears the value to an empty string.
     */
    public void setEmployees(List<ChildAccountEntity> choosedEmployees) {
        if (choosedEmployees == null || choosedEmployees.isEmpty()) {
            setEmployeeIds("");
        } else {
            String[] ids = new String[choosedEmployees.size()];
            for (int i = 0; i < choosedEmployees.size(); i++)
                ids[i] = choosedEmployees.get(i).id + "";
            setEmployeeIds(";" + StringUtils.join(ids, ";") + ";");
        }
    }

    /**
     * Null and empty input are both stored as an empty string; an identical value returns early.
     */
    public void setEmployeeIds(String sIds) {
        if (TextUtils.equals(employeeIds, sIds)) return;
        employeeIds = TextUtils.isEmpty(sIds) ? "" : sIds;
    }

    /**
     * Never returns null: empty storage, or a null or empty result from
     * TextUtilsExt.splitToIntArray, yields an empty array.
     */
    public int[] getEmployeeArray() {
        if (TextUtils.isEmpty(employeeIds)) return new int[0];
        int[] ids = TextUtilsExt.splitToIntArray(employeeIds);
        return ids == null || ids.length == 0 ? new int[0] : ids;
    }

    /**
     * Copies into an ArrayList so callers can add or remove items; Ints.asList alone gives a
     * fixed-size view backed by the array.
     */
    public List<Integer> getEmployeeList() {
        return new ArrayList<Integer>(Ints.asList(getEmployeeArray()));
    }

    /**
     * Assigns a new UUID only when uid is null or empty, so repeated calls keep the first one.
     */
    public void initUID() {
        if (TextUtils.isEmpty(uid)) setUID(MathUtils.getNewUUID());
    }


}
