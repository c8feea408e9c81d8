/*
 * Records one change to a client's money balance, signed so that positive adds and negative takes
 * away, optionally tied to a booking. It syncs as short-key JSON, travels between components as a
 * Parcel, and exports as one table row (date, amount, comments) whose columns match getHeaders.
 * The type constants mark the source of the change, such as a booking, a manual client edit or an
 * online payment or chargeback.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.IExportable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientBalanceSynchEntity extends BaseSynchEntity implements Parcelable, IExportable {
    public static final int CHANGE_TYPE_BOOKING = 0;
    public static final int CHANGE_TYPE_CLIENT = 1;
    public static final int CHANGE_TYPE_FIT = 2;
    public static final int CHANGE_TYPE_ONLINE_PAYMENT = 3;
    public static final int CHANGE_TYPE_ONLINE_CHARGEBACK = 4;
    public static final int CHANGE_TYPE_ONLINE_PAYMENT_ONLINE_BOOKING = 5;

    static String[] synchProps = {"w", "c", "b", "a", "i", "t", "s"};

    public static final Creator<ClientBalanceSynchEntity> CREATOR = new Creator<ClientBalanceSynchEntity>() {
        @Override
        public ClientBalanceSynchEntity createFromParcel(Parcel in) {
            return new ClientBalanceSynchEntity(in);
        }

        @Override
        public ClientBalanceSynchEntity[] newArray(int size) {
            return new ClientBalanceSynchEntity[size];
        }
    };

    public long time;
    public double value;
    public String clientId;
    public String bookingId;
    public String Comments;
    public String Id;
    public int type;
    /**
     * Starts at 0 for new records; STATUS_TO_PROCESS is the other status named here.
     */
    public int status = 0;

    public static final int STATUS_TO_PROCESS = 2;

    public ClientBalanceSynchEntity() {
    }

    public ClientBalanceSynchEntity(Parcel in) {
        Id = in.readString();
        time = in.readLong();
        clientId = in.readString();
        bookingId = in.readString();
        Comments = in.readString();
        value = in.readDouble();
        type = in.readInt();
        status = in.readInt();
        this.rowVersion = in.readLong();
        this.initialJson = in.readString();

    }

    public ClientBalanceSynchEntity(String clientId, double value, String bookingId, String comments, int changeType, long time) {
        this.clientId = clientId;
        this.bookingId = bookingId;
        this.value = value;
        this.Comments = comments;
        this.type = changeType;
        this.time = time;
    }

    /**
     * Shortcut for the common case of a change made by a booking.
     */
    public ClientBalanceSynchEntity(String clientId, double value, String bookingId, String comments, long time) {
        this(clientId, value, bookingId, comments, CHANGE_TYPE_BOOKING, time);
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put("id", Id);
        json.put("w", time);
        json.put("c", clientId);
        addOptToJSON(json, "b", bookingId);
        addOptToJSON(json, "a", Comments);
        addOptToJSON(json, "i", value);
        addOptToJSON(json, "t", type);
        addOptToJSON(json, "s", status);
        return json;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        Id = json.getString("id");
        // When "w" is missing the time is taken from the id parsed as a number, and if that fails,
        // from the current clock.
        time = json.optLong("w", GUIUtils.safeParseL(Id, System.currentTimeMillis()));
        clientId = json.getString("c");
        bookingId = optString(json, "b");
        Comments = optString(json, "a");
        value = json.optDouble("i", 0);
        // Incoming data may split the amount into "i" and "o"; the net is stored, for example
        // i=500 with no o gives 500 and i=0 with o=300 gives -300. toJSON writes only the net "i".
        value -= json.optDouble("o", 0);
        type = json.optInt("t", 0);
        status = json.optInt("s", 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeLong(time);
        dest.writeString(clientId);
        dest.writeString(bookingId);
        dest.writeString(Comments);
        dest.writeDouble(value);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeLong(this.rowVersion);
        dest.writeString(this.initialJson);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getId() {
        // String.valueOf on a null Id gives the text "null" rather than null.
        return String.valueOf(Id);
    }

    @Override
    public ICell[] getHeaders(Context ctx) {
        List<ICell> row = new ArrayList<>();

        row.add(ExportUtils.getCell(ctx.getString(R.string.datetime), "d", "b"));
        row.add(ExportUtils.getCell(ctx.getString(R.string.cost), "m", "b"));
        row.add(ExportUtils.getCell(ctx.getString(R.string.comments_text), "s", "b"));

        return row.toArray(new ICell[row.size()]);
    }

    @Override
    public List<ICell[]> getValues(Context ctx) {
        List<ICell[]> rows = new ArrayList<>();
        List<ICell> row = new ArrayList<>();

        // Adds the zone's offset at that instant so the exported milliseconds read as local time.
        // TimeZone.getRawOffset leaves out daylight saving.
        row.add(ExportUtils.getCell(String.valueOf(time + DateUtils.getCurrentTimeZone().getOffset(time)), "", ""));
        // Locale.US keeps a dot as decimal separator whatever the device locale, for example -300
        // becomes "-300.00".
        row.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", value), "", ""));
        row.add(ExportUtils.getCell(Comments, "", ""));


        rows.add(row.toArray(new ICell[row.size()]));
        return rows;
    }

}
