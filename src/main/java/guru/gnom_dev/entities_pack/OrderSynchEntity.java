/*
 * Sync entity for a customer order, carried as a Parcelable and as JSON under the short keys
 * listed in synchProps. Parcel values are positional, so the Parcel constructor and writeToParcel
 * must handle the same fields in the same order. getTicks turns the integer date string and the
 * "H:mm" time string into a cached start time. Two fixed date values act as markers for awaiting
 * and unscheduled orders. Several getters read optional values such as email, branch, consent and
 * expected date from the extras map held by the base class.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.misc.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSynchEntity extends BaseSynchEntityWithExtras implements Parcelable {

    /**
     * When the parsed date equals this value, getTicks returns the constant itself instead of a
     * converted time, which is how isAwaitingOrder detects it; NON_SCHEDULED_ORDER works the same
     * way for isNoScheduleOrder.
     */
    public static final long AWAITING_ORDER_TICKS = 19700101;
    public static final long NON_SCHEDULED_ORDER = 19700102;
    public static final int STATUS_REJECTED = -2;
    public static final int STATUS_CANCELED_BY_CLIENT = -3;

    public static final int EXPECTED_TIME_RANGE_NONE = 0;
    public static final int EXPECTED_TIME_RANGE_MORNING = 1;
    public static final int EXPECTED_TIME_RANGE_DAY = 2;
    public static final int EXPECTED_TIME_RANGE_EVENING = 3;

    public OrderSynchEntity() {

    }

    /**
     * Keys match the ones toJSON writes, e.g. "rs" for reserved and "u" for duration.
     */
    static String[] synchProps = new String[] {
            "n", "p", "d", "t", "r", "c", "s", "y", "rs", "b", "e", "u"
    };
    public @Override String[] getSynchProps() {
        return synchProps;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same position in both methods, or every later value shifts.
     */
    protected OrderSynchEntity(Parcel in) {
        id = in.readString();
        customerName = in.readString();
        customerPhone = in.readString();
        date = in.readString();
        time = in.readString();
        services = in.readString();
        comments = in.readString();
        status = in.readInt();
        employeeId = in.readString();
        reserved = in.readInt();
        bookingId = in.readString();
        // Extras travel as one string passed through setExtras, mirroring getExtras in
        // writeToParcel.
        setExtras(in.readString());
        duration = in.readInt();
        rowVersion = in.readLong();
        initialJson = in.readString();
    }

    public static final Creator<OrderSynchEntity> CREATOR = new Creator<OrderSynchEntity>() {
        @Override
        public OrderSynchEntity createFromParcel(Parcel in) {
            return new OrderSynchEntity(in);
        }

        @Override
        public OrderSynchEntity[] newArray(int size) {
            return new OrderSynchEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(customerName);
        dest.writeString(customerPhone);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(services);
        dest.writeString(comments);
        dest.writeInt(status);
        dest.writeString(employeeId);
        dest.writeInt(reserved);
        dest.writeString(bookingId);
        dest.writeString(getExtras());
        dest.writeInt(duration);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    public static final int STATUS_UNPROCESSED = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_PROCESSED = 3;

    /**
     * Not written by toJSON or writeToParcel, so it does not survive either round trip.
     */
    public int changed;
    public String id;
    public String customerName;
    public String customerPhone;
    public String date;
    public String time;
    public int status;
    public String employeeId;
    public int reserved;
    public String services;
    public String comments;
    public String bookingId;
    public int duration;

    public JSONObject toJSON() throws JSONException {
        JSONObject o = super.toJSON();
        o.put("id", id);

        addOptToJSON(o, "n", customerName);
        addOptToJSON(o, "p", customerPhone);
        addOptToJSON(o, "d", date);
        addOptToJSON(o, "t", time);
        addOptToJSON(o, "r", services);
        addOptToJSON(o, "c", comments);
        addOptToJSON(o, "s", status);
        addOptToJSON(o, "y", employeeId);
        addOptToJSON(o, "rs", reserved);
        addOptToJSON(o, "b", bookingId);
        addOptToJSON(o, "e", getExtras());
        addOptToJSON(o, "u", duration);
        return o;
    }

    public void loadFromJSON(JSONObject j) throws JSONException {
        super.loadFromJSON(j);
        // getString throws JSONException when "id" is absent; every other key has a default, e.g.
        // strings become "" and employeeId becomes ";0;".
        id = j.getString("id");

        customerName = optString(j, "n", "");
        customerPhone = optString(j, "p", "");
        date = optString(j, "d", "");
        time = optString(j, "t", "");
        services = optString(j, "r", "");
        comments = optString(j, "c", "");
        status = j.optInt("s", 0);
        employeeId = optString(j, "y", ";0;");
        reserved = j.optInt("rs", 0);
        bookingId = optString(j, "b", "");
        setExtras(optString(j, "e", ""));
        duration = j.optInt("u", 0);
    }

    public @Override String getId() {
        return id;
    }

    public @Override String getTitle() {
        return customerPhone + ":" + date + ":" + time;
    }

    /**
     * Cached start time, where 0 means not yet computed; nothing in this class resets it after
     * date or time change.
     */
    long startDt;
    public long getTicks() {
        // An empty date leaves startDt at 0, so getTicks returns 0 and both isAwaitingOrder and
        // isNoScheduleOrder report false.
        if (startDt == 0 && !TextUtils.isEmpty(date)) {

            // date must hold only digits, otherwise parseInt throws NumberFormatException.
            int dte = Integer.parseInt(date);
            if (dte == AWAITING_ORDER_TICKS) {
                startDt = AWAITING_ORDER_TICKS;
            }
            else if (dte == NON_SCHEDULED_ORDER){
                startDt = NON_SCHEDULED_ORDER;
            }
            else{
                // For time "14:30" this passes hour 14 and minute 30; a time without a colon or
                // with non-numeric parts throws.
                String[] tm = time.split(":");
                startDt = DateUtils.convertDayIdToTicks(dte, Integer.parseInt(tm[0]), Integer.parseInt(tm[1]));
            }
        }

        return startDt;
    }

    public boolean isAwaitingOrder() {
        return getTicks() == AWAITING_ORDER_TICKS;
    }
    public boolean isNoScheduleOrder() {
        return getTicks() == NON_SCHEDULED_ORDER;
    }

    @Override
    public String toString() {
        return "Order for " + customerName + "|" + customerPhone;
    }

    public BookingSynchEntity getBooking() {
        // Looks the booking up through BookingDA on every call; nothing is cached.
        return BookingDA.getInstance().getById(bookingId);
    }

    public String getEmail() {
        // The extras key "e" holds the email; a missing or empty value becomes "" here, while
        // getSuggestedId maps the same case to null.
        String e = getExtrasHash().get("e");
        return TextUtils.isEmpty(e) ? "" : e;
    }

    public String getSuggestedId() {
        String e = getExtrasHash().get("suggestedId");
        return TextUtils.isEmpty(e) ? null : e;
    }

    public int getConsent() {
        String o = getExtrasHash().get("consent");

        // A missing "consent" and a non-numeric one both give 0.
        if (o != null) {
            try {
                return Integer.parseInt(o);
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    public int getBranchId() {
        String o = getExtrasHash().get("b");
        // Returns -1 for a missing, empty or non-numeric "b".
        if (!TextUtils.isEmpty(o)) {
            try {
                return Integer.parseInt(o);
            } catch(Exception ex) {
                return -1;
            }
        }
        return -1;
    }

    // Ranges are milliseconds from midnight: 12:00 = 43200000, 16:00 = 57600000
    public long[] getExpectedTimeRange() {
        String o = getExtrasHash().get("dt");
        // A non-numeric "dt" throws here. Example: "dt" = "2" gives {43200000, 57600000}, and any
        // value other than 1 to 3 gives {0, 0}.
        int timeRange = TextUtils.isEmpty(o) ? 0 : Integer.parseInt(o);
        switch (timeRange) {
            case EXPECTED_TIME_RANGE_MORNING:
                return new long[] {0, 43200000L};
            case EXPECTED_TIME_RANGE_DAY:
                return new long[] {43200000L, 57600000L};
            case EXPECTED_TIME_RANGE_EVENING:
                return new long[] {57600000L, 0};
            default:
                return new long[] {0, 0};
        }
    }

    public int getExpectedDate() {
        String o = getExtrasHash().get("d");
        int date = TextUtils.isEmpty(o) ? 0 : Integer.parseInt(o);
        // Negative values and values above 20500101 collapse to 0, the same result as a missing
        // "d"; a non-numeric "d" throws during parsing.
        return date >= 0 && date <= 20500101 ? date : 0;
    }

    public String getServicesJson() {
        // Converts the services string through ServiceServices on every call rather than storing
        // the JSON form.
        return ServiceServices.convertOldServicesIdsToJson(services);
    }
}
