package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.text.TextUtils;

/**
 * One phone call: a recorded call (file name phone_date_in|out_duration, see AudioRecordUtils)
 * or a call log entry. The duration is as its source gives it: milliseconds for recordings,
 * seconds for the call log.
 */
public class AudioRecordEntity implements ICheckable {
    private String phone;
    private long date;
    private boolean incoming;
    private long duration;
    private String fileName;
    private ClientSynchEntity client;
    private boolean selected;

    public AudioRecordEntity() {
    }

    public AudioRecordEntity(ClientSynchEntity client, long duration, long date, boolean incoming, String fileName) {
        this.client = client;
        this.phone = client != null ? client.phone : null;
        this.duration = duration;
        this.date = date;
        this.incoming = incoming;
        this.fileName = fileName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ClientSynchEntity getClient() {
        return client;
    }

    public void setClient(ClientSynchEntity client) {
        this.client = client;
    }

    /**
     * The client's name, or the phone number when the caller is not a client.
     */
    public String getName(Context context) {
        if (client != null) {
            String name = client.getName(context);
            if (!TextUtils.isEmpty(name)) return name;
        }
        return phone;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
