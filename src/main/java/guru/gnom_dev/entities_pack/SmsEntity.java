/*
 * Represents one SMS message record with its phone, related booking, part count, timestamps and
 * retry count. It can be selected in lists, passed between Android components as a Parcel, and
 * exported as a table row. The client is looked up by phone through the clients data access, and
 * the export uses that lookup to fill the client name column.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.IExportable;

import java.util.ArrayList;
import java.util.List;

public class SmsEntity extends IEntity implements ICheckable, IExportable, Parcelable {

    public String id;
    public String message;
    public String phone;
    public String bookingId;
    public int parts;
    public long created;
    public long delivered;
    public int tries;
    private boolean mSelected;

    public SmsEntity() {
    }

    public SmsEntity(String id, String smsText, String phone, String bookingId, int parts, long created) {
        this.id = id;
        this.message = smsText;
        this.phone = phone;
        this.bookingId = bookingId;
        this.parts = parts;
        this.created = created;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other corrupts every field after the change. Selection, _name, client and clientDateId
     * are not carried and come back at their defaults.
     */
    public SmsEntity(Parcel source) {
        id = source.readString();
        message = source.readString();
        phone = source.readString();
        bookingId = source.readString();
        parts = source.readInt();
        created = source.readLong();
        delivered = source.readLong();
        tries = source.readInt();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return message;
    }

    /**
     * Compares all eight persisted fields, using TextUtils.equals so two null strings count as
     * equal. Selection state is ignored, and any argument that is not an SmsEntity, including
     * null, gives false.
     */
    @Override
    public <T extends IEntity> boolean equalsFull(T entity) {
        if (entity instanceof SmsEntity) {
            SmsEntity e = (SmsEntity) entity;
            return TextUtils.equals(id, e.id)
                && TextUtils.equals(message, e.message)
                && TextUtils.equals(phone, e.phone)
                && TextUtils.equals(bookingId, e.bookingId)
                && parts == e.parts
                && created == e.created
                && delivered == e.delivered
                && tries == e.tries;
        }
        return false;
    }

    @Override
    public boolean getSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Filled only as a side effect of getClient finding a client.
     */
    public String _name;

    private ClientSynchEntity client;

    /**
     * Queries the clients store on every call rather than reusing the cached client. When no
     * client matches the phone, client becomes null but _name keeps whatever it held before.
     */
    public ClientSynchEntity getClient() {
        client = ClientsDA.getInstance().getClientByPhone(phone);
        if (client != null) _name = client.name;
        return client;
    }

    public String clientDateId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(message);
        parcel.writeString(phone);
        parcel.writeString(bookingId);
        parcel.writeInt(parts);
        parcel.writeLong(created);
        parcel.writeLong(delivered);
        parcel.writeInt(tries);
    }

    public static final Creator<SmsEntity> CREATOR = new Creator<SmsEntity>() {

        @Override
        public SmsEntity createFromParcel(Parcel source) {
            return new SmsEntity(source);
        }

        @Override
        public SmsEntity[] newArray(int size) {
            return new SmsEntity[size];
        }
    };

    @Override
    public ICell[] getHeaders(Context context) {
        return new ICell[]{
                ExportUtils.getCell("Date", "d", "b"),
                ExportUtils.getCell("Client", "s", "b"),
                ExportUtils.getCell("Phone", "s", "b"),
                ExportUtils.getCell("Status", "s", "b"),
                ExportUtils.getCell("Message", "s", "b")
        };
    }

    @Override
    public List<ICell[]> getValues(Context context) {
        List<ICell[]> rowsSet = new ArrayList<ICell[]>();
        ClientSynchEntity c = getClient();
        String name = c == null ? "" : c.getName(context);
        ICell[] row = new ICell[5];
        // Exports a single row per message, with columns in the same order as getHeaders. The date
        // cell joins the very short date and the time of created with one space between them.
        row[0] = ExportUtils.getCell(DateUtils.toVeryShortDateString(created) + " " + DateUtils.toTimeString(created), "", "");
        row[1] = ExportUtils.getCell(name, "", "");
        row[2] = ExportUtils.getCell(phone, "", "");
        // Status is judged by a non-empty id alone, not by the delivered timestamp, so any message
        // with an id is exported with the delivered label and all others get an empty cell.
        row[3] = ExportUtils.getCell(!TextUtils.isEmpty(this.id) ? (String) context.getText(R.string.sms_delivered_status) : "", "", "");
        row[4] = ExportUtils.getCell(message, "", "");
        rowsSet.add(row);
        return rowsSet;
    }

}
