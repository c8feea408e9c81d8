/*
 * Represents one queued outgoing message with its part count, retry count, channel, timestamps and
 * pack id. It can be parcelled between Android components and selected in checkable lists. The
 * pipes value starts at -2, meaning not yet derived; getPipes computes it once from channel
 * through MessageServices unless setPipes has already stored a value.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import guru.gnom_dev.bl.MessageServices;

public class MsgStackEntity extends IEntity implements ICheckable, Parcelable {
    public String id;
    public int parts;
    public int tries;
    public int channel;
    /**
     * -2 marks pipes as not yet derived. It is parcelled as is, so a receiving copy derives it
     * lazily too.
     */
    private int pipes = -2;
    public long created;
    public long sent;
    public long nextTry;
    public int packId;

    private boolean mSelected;

    /**
     * Reads must follow the order of writeToParcel, and the selection flag is not carried.
     */
    public MsgStackEntity(Parcel p) {
        id = p.readString();
        parts = p.readInt();
        tries = p.readInt();
        channel = p.readInt();
        pipes = p.readInt();
        created = p.readLong();
        sent = p.readLong();
        nextTry = p.readLong();
        packId = p.readInt();
    }

    public MsgStackEntity() {

    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return getId();
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean val) {
        mSelected = val;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(parts);
        out.writeInt(tries);
        out.writeInt(channel);
        out.writeInt(pipes);
        out.writeLong(created);
        out.writeLong(sent);
        out.writeLong(nextTry);
        out.writeInt(packId);
    }

    public static final Creator<MsgStackEntity> CREATOR
            = new Creator<MsgStackEntity>() {
        public MsgStackEntity createFromParcel(Parcel in) {
            return new MsgStackEntity(in);
        }

        public MsgStackEntity[] newArray(int size) {
            return new MsgStackEntity[size];
        }
    };

    @Override
    public <T extends IEntity> boolean equalsFull(T another) {
        // The full comparison is the same as the base equals.
        return equals(another);
    }

    public int getPipes() {
        // A derived value that is itself -2 is recomputed on each call.
        if (pipes == -2) pipes = MessageServices.convertMessageChannelsToPipes(channel);
        return pipes;
    }

    public void setPipes(int value) {
        pipes = value;
    }
}
