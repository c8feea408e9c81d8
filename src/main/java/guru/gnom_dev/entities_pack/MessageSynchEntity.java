/*
 * Holds one client message for synchronization, Android parcelling and sending. It records the
 * message's routing as a bit mask of channels (pipes), a delivery status, an error code and a JSON
 * send log in mSendInfo. The long constructor builds a message from a client: it expands the text
 * template and resolves automatic-messenger routing. The parcel path and the JSON path each carry
 * the same set of fields, which leaves out imageId, the selection flag and the cached full text.
 * Sending code writes outcomes through setSendByChannel and changePipeOnSendFail, and the display
 * helpers read that same log back as channel names and reasons.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides sync and parcelling, the class serves list selection through ICheckable and supplies
 * attachment and share data, all stored in the inherited extras map.
 */
public class MessageSynchEntity extends BaseSynchEntityWithExtras implements IEntityWithAttachments, IEntityWithSharedData, Parcelable, ICheckable {


    public String id;
    public String contactId;
    public String entityId;
    /**
     * Template-expanded message text; change it only through setText so the cached fullText is
     * cleared as well.
     */
    private String text = "";
    public String imageId;
    /**
     * JSON object text, or empty for no log. Keys are pipe numbers as strings, each mapping to an
     * object with a send time "t" and an optional detail "d". There are also "changePipe:<millis>"
     * keys holding "pipe" and "reason".
     */
    public String mSendInfo = "";

    /**
     * Client phone as normalized by PhoneUtils when the long constructor runs; getTargetId reads
     * the client again instead of using this value.
     */
    public String targetId;
    public String createdByDevice;

    public boolean incoming;
    /**
     * One of the STATUS_ constants; changePipeOnSendFail resets it to 0 so the message is handled
     * again on the new pipe.
     */
    public int status;

    /**
     * Bit mask of PIPE_ flags. PIPE_DEFAULT (-1) has every bit set, which matters for the bit
     * tests in getPlannedPipeString and getPipeString.
     */
    private int pipes = PIPE_DEFAULT;

    public long time;
    /**
     * Starts equal to time in the long constructor.
     */
    public long targetTime;


    /**
     * Holds either an ERROR_CODE_ constant or a SmsManager result code; getErrorString maps both
     * kinds to text.
     */
    public int errorCode;
    public int packId;

    /**
     * Selection state for ICheckable; it is neither parcelled nor serialized to JSON.
     */
    private boolean _mSelected;
    /**
     * One of the URGENT_ constants.
     */
    private int urgentValue;
    /**
     * The convenience constructors pass 0 here.
     */
    public long expireAt;

    public MessageSynchEntity() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; if one read is moved or
     * dropped, every later field gets the wrong value. incoming travels as 1 or 0.
     */
    protected MessageSynchEntity(Parcel in) {
        id = in.readString();
        text = in.readString();
        mSendInfo = in.readString();
        entityId = in.readString();
        contactId = in.readString();
        targetId = in.readString();
        createdByDevice = in.readString();
        setExtras(in.readString());
        incoming = in.readInt() == 1;
        status = in.readInt();
        expireAt = in.readLong();
        pipes = in.readInt();
        time = in.readLong();
        targetTime = in.readLong();
        errorCode = in.readInt();
        urgentValue = in.readInt();
        packId = in.readInt();
    }

    public static final Creator<MessageSynchEntity> CREATOR = new Creator<MessageSynchEntity>() {
        @Override
        public MessageSynchEntity createFromParcel(Parcel in) {
            return new MessageSynchEntity(in);
        }

        @Override
        public MessageSynchEntity[] newArray(int size) {
            return new MessageSynchEntity[size];
        }
    };

    public MessageSynchEntity(String text, ClientSynchEntity client) {
        this(text, client, null);
    }

    /**
     * Uses the current time, the pipes from settings, no expiry and no extras; the long
     * constructor rejects a null client or empty text.
     */
    public MessageSynchEntity(String text, ClientSynchEntity client, IEntity item) {
        this(System.currentTimeMillis(), text, client, item, MessageServices.getPipesFromSettings(), 0, null);
    }

    /**
     * Example: time 0, a null client or empty text all throw IllegalArgumentException before any
     * field is set, so a half-built message is never returned.
     */
    public MessageSynchEntity(long time, String text, ClientSynchEntity client, IEntity entity,
                              int pipes, long expireAt, String extras) {
        if (time == 0 || client == null || TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("time=" + time + ";text=" + text + ";" + client);
        }
        this.time = time;
        targetTime = time;
        this.expireAt = expireAt;
        contactId = client.id;
        entityId = entity == null ? null : entity.getId();
        targetId = PhoneUtils.correctPhoneNumber(client.getSinglePhone());
        // The template is filled with client data, and with booking data only when the entity is a
        // BookingSynchEntity; any other entity adds only its id.
        setText(SmsHelper.getTextFromTemplateWithClient(text, client, entity instanceof BookingSynchEntity ? (BookingSynchEntity) entity : null));
        // Nothing in this constructor assigns an id, so a new message has none until one is set
        // elsewhere.
        id = null;
        createdByDevice = DeviceServices.getDeviceId();

        // Automatic-messenger routing defers to the client's own setting. For example, pipes 4
        // with client pipes 16 gives 16, while pipes 4 with client pipes -1 keeps 4.
        this.pipes = pipes == PIPE_AUTO_MESSENGERS && client.getPipes() != PIPE_DEFAULT ? client.getPipes() : pipes;
        // Extras are only replaced when some are given, so the base class's existing extras
        // survive a null or empty value.
        if (!TextUtils.isEmpty(extras)) {
            setExtras(extras);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write in the same order as the Parcel constructor reads.
        dest.writeString(id);
        dest.writeString(text);
        dest.writeString(mSendInfo);
        dest.writeString(entityId);
        dest.writeString(contactId);
        dest.writeString(targetId);
        dest.writeString(createdByDevice);
        dest.writeString(getExtras());
        dest.writeInt(incoming ? 1 : 0);
        dest.writeInt(status);
        dest.writeLong(expireAt);
        dest.writeInt(pipes);
        dest.writeLong(time);
        dest.writeLong(targetTime);
        dest.writeInt(errorCode);
        dest.writeInt(urgentValue);
        dest.writeInt(packId);
    }

    @Override
    public boolean getSelected() {
        return _mSelected;
    }

    @Override
    public void setSelected(boolean checked) {
        _mSelected = checked;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Each field goes out under a short key. loadFromJSON reads the same keys back, so
        // renaming one on either side breaks round trips.
        JSONObject sub = super.toJSON();
        sub.put("id", id);
        addOptToJSON(sub, "v", text);
        addOptToJSON(sub, "w", mSendInfo);
        addOptToJSON(sub, "c", contactId);
        addOptToJSON(sub, "b", entityId);
        addOptToJSON(sub, "a", targetId);
        addOptToJSON(sub, "z", createdByDevice);
        addOptToJSON(sub, "at", getExtras(), true);
        addOptToJSON(sub, "d", incoming);
        addOptToJSON(sub, "s", status);
        addOptToJSON(sub, "f", expireAt);
        // PIPE_DEFAULT is passed here as the same default that loadFromJSON falls back to when "i"
        // is missing.
        addOptToJSON(sub, "i", pipes, (long) PIPE_DEFAULT);
        addOptToJSON(sub, "t", time);
        addOptToJSON(sub, "x", targetTime);
        addOptToJSON(sub, "e", errorCode);
        addOptToJSON(sub, "u", urgentValue);
        addOptToJSON(sub, "p", packId);
        return sub;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        // Every key falls back to a default except "t", which is read with getLong. JSON without a
        // time therefore throws JSONException partway through, after the earlier fields have
        // already been overwritten.
        super.loadFromJSON(json);
        this.id = optString(json, "id");
        this.text = optString(json, "v", "");
        this.mSendInfo = optString(json, "w", "");
        this.contactId = optString(json, "c", "");
        this.entityId = optString(json, "b", "");
        this.targetId = json.optString("a", "");
        this.createdByDevice = json.optString("z", "");
        setExtras(optString(json, "at", ""));
        this.incoming = json.optInt("d", 0) == 1;
        this.status = json.optInt("s", 0);
        this.expireAt = json.optLong("f", 0);
        this.pipes = json.optInt("i", PIPE_DEFAULT);
        this.errorCode = json.optInt("e", 0);

        this.time = json.getLong("t");
        this.targetTime = json.optLong("x", 0);
        this.urgentValue = json.optInt("u", URGENT_NONE);
        this.packId = json.optInt("p", 0);
    }

    /**
     * getSynchProps returns this shared array itself, so a caller that modifies it changes it for
     * every message.
     */
    static String[] synchProps = new String[]{"v", "w", "c", "b", "a", "z", "at", "d", "s", "y", "m", "h", "i", "t", "x", "e", "u", "p"};

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when ids match and every field compared by equalsIgnoreId matches.
        if (!(obj instanceof MessageSynchEntity)) {
            return false;
        }
        var o = (MessageSynchEntity) obj;
        return TextUtils.equals(o.id, this.id) && equalsIgnoreId(o);
    }

    /**
     * Calls buildExtras on both messages first so each extras string reflects its current map,
     * which means the comparison can change both objects' stored extras text. imageId and the
     * selection flag are not compared.
     */
    public boolean equalsIgnoreId(MessageSynchEntity message) {
        message.buildExtras();
        buildExtras();

        return TextUtils.equals(message.text, text) &&
                TextUtils.equals(message.mSendInfo, mSendInfo) &&
                message.time == time &&
                message.targetTime == targetTime &&
                TextUtilsExt.equalsIgnoreNullForJSON(message.getExtras(), getExtras()) &&
                message.incoming == incoming &&
                message.status == status &&
                message.expireAt == expireAt &&
                message.pipes == pipes &&
                message.errorCode == errorCode &&
                message.urgentValue == urgentValue &&
                message.packId == packId &&
                TextUtils.equals(message.contactId, contactId) &&
                TextUtils.equals(message.entityId, entityId) &&
                TextUtils.equals(message.targetId, targetId) &&
                TextUtils.equals(message.createdByDevice, createdByDevice);
    }

    //region share data
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        // Example: id "m1" with targetId "+100" gives "m1:+100".
        return id + ":" + targetId;
    }


    @Override
    public String[] getShareEmail() {
        return new String[0];
    }

    @Override
    public String getShareFullText() {
        return "";
    }

    @Override
    public String getShareShortDescription() {
        // Calls getClient twice, and each call is a separate ClientsDA lookup.
        return getClient().getName(DBTools.getContext()) + ", " + getClient().getPhone();
    }

    @Override
    public String getAppeal() {
        // Builds the greeting resource, then the client's appeal after a space if it has one, then
        // "!".
        StringBuilder builder = new StringBuilder();
        builder.append(DBTools.getContext().getResources().getString(R.string.email_start_text));
        if (!TextUtils.isEmpty(getClient().appeal)) {
            builder.append(" ").append(getClient().appeal);
        }
        builder.append("!");
        return builder.toString();
    }

    //endregion

    //region Attachments
    @Override
    public List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> list = new ArrayList<>();
        try {
            // The "files" extra is a JSON array of one-key objects, where each key names a file
            // and its value is a drive id or empty. Every key of every object becomes one pair.
            String filesStr = getExtrasHash().get("files");
            if (TextUtils.isEmpty(filesStr)) {
                return list;
            }
            JSONArray jsonArray = new JSONArray(filesStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    list.add(new Pair<>(key, obj.optString(key, "")));
                }
            }
        } catch (Exception ex) {
            // On a parse failure, the pairs read so far are returned rather than an empty list.
            ex.printStackTrace();
        }
        return list;
    }

    @Override
    public void setAttachmentsList(List<Pair<String, String>> attachmentsList) {
        // A null or empty list removes the "files" entry instead of storing an empty array.
        if (attachmentsList == null || attachmentsList.size() == 0) {
            getExtrasHash().remove("files");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            // Each pair becomes its own one-key object, so two pairs with the same name stay
            // separate.
            for (Pair<String, String> attachment : attachmentsList) {
                JSONObject obj = new JSONObject();
                obj.put(attachment.first, attachment.second);
                jsonArray.put(obj);
            }
            getExtrasHash().put("files", jsonArray.toString());
        } catch (Exception ex) {
        }
    }

    public void createIdFiles() {
        // Builds the key from targetId and the current milliseconds, and replaces any earlier key.
        String key = targetId + "_" + System.currentTimeMillis();
        getExtrasHash().put(FILE_ID_KEY, key);
    }

    public String getIdFiles() {
        // The key is created on first use, so repeated calls return the same key until
        // createIdFiles runs again.
        String key = getExtrasHash().get(FILE_ID_KEY);
        if (key == null) {
            createIdFiles();
            key = getExtrasHash().get(FILE_ID_KEY);
        }
        return key;
    }


    @Override
    public void setAttachmentDriveId(String attachmentPath, String driveId) {
        // Empty inputs change nothing.
        if (TextUtils.isEmpty(attachmentPath) || TextUtils.isEmpty(driveId)) {
            return;
        }
        List<Pair<String, String>> attachmentList = getAttachmentsList();
        for (int i = 0; i < attachmentList.size(); i++) {
            Pair<String, String> attachment = attachmentList.get(i);
            // A pair matches when its name is a substring of the path. For example,
            // "/data/photo.jpg" matches "photo.jpg".
            if (!attachmentPath.contains(attachment.first)) {
                continue;
            }
            attachmentList.set(i, new Pair<>(attachment.first, driveId));
            // Only the first match gets the drive id, and the whole list is written back into
            // extras at once.
            setAttachmentsList(attachmentList);
            return;
        }
    }

    @Override
    public void updateAttachments() {
        // The extras map has to be rebuilt into its string before that string is written to
        // storage.
        this.buildExtras();
        MessageDA.getInstance().updateExtras(id, this.getExtras());
    }

//endregion
    /**
     * нужно отменять предобработки, когда вносятся изменения д/сообщения
     */
    private String fullText;

    public MessageSynchEntity setText(String text) {
        // Clearing fullText makes the next getFullText recompute it from the new text. Returning
        // this allows chained calls.
        this.text = text;
        this.fullText = null;
        return this;
    }

    public ClientSynchEntity getClient() {
        // Looks the client up on every call; the result is not cached.
        return ClientsDA.getInstance().getClientById(contactId);
    }

    public String getTargetId() {
        var client = getClient();
        // Returns null when the client allows no pipe, and otherwise the client's current phone.
        if (client.getPipes() == PIPE_NONE) {
            return null;
        }
        return client.getSinglePhone();
    }

    public String getPipesString() {
        return getPipeString(getPipes());
    }

    public String getPlannedPipeString(ClientSynchEntity client) {
        // Tests bit 2, the PIPE_AUTO_MESSENGERS flag, and rewrites the field itself, not just the
        // returned text. PIPE_DEFAULT (-1) also has this bit, so -1 is replaced by the client's
        // pipes or by the first auto messenger.
        if (((pipes >> 2) & 1) == 1) {
            if (client.getPipes() != PIPE_DEFAULT) {
                pipes = client.getPipes();
            } else {
                pipes = MessageServices.getFirstAutoMessengerId();
            }
        }
        return getPipesString();
    }

    public String getSentPipesString() {
        StringBuilder builder = new StringBuilder();
        // Lines come from getSentByChannelStrings; the last newline is trimmed.
        for (String string : getSentByChannelStrings()) {
            builder.append(string).append("\n");
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    public void setSendByChannel(int pipe) {
        // Adds or overwrites the entry for this pipe with the current time, so a resend on the
        // same pipe keeps only the latest time.
        try {
            JSONObject json;
            if (TextUtils.isEmpty(mSendInfo)) {
                json = new JSONObject();
            } else {
                json = new JSONObject(mSendInfo);
            }
            JSONObject finalInfo = new JSONObject();
            finalInfo.put("t", System.currentTimeMillis());
            json.put("" + pipe, finalInfo);
            mSendInfo = json.toString();
        } catch (JSONException e) {
        }
        // Status becomes STATUS_SENT_MANUAL even when the log could not be parsed. For example,
        // status 0 becomes 4, while 5, 6 and 13 stay unchanged.
        if (status != STATUS_SENT
                && status != STATUS_DELIVERED
                && status != STATUS_FAILED_FILE) {
            status = STATUS_SENT_MANUAL;
        }
    }

    public void changePipeOnSendFail(int failedHowmanyTries, int newPipe, String ex) {
        try {
            JSONObject json;
            if (TextUtils.isEmpty(mSendInfo)) {
                json = new JSONObject();
            } else {
                json = new JSONObject(mSendInfo);
            }
            // The entry under the given try count, if present, is marked with "s" -1.
            JSONObject failedTr = json.optJSONObject("" + failedHowmanyTries);
            if (failedTr != null) {
                failedTr.put("s", -1);
            }
            JSONObject finalInfo = new JSONObject();
            // The old pipe name is read before setPipes below, so "old->new" is recorded
            // correctly; moving setPipes earlier would log the new name twice.
            finalInfo.put("pipe", MessageServices.getPipeNameByPipeId(getPipes()) + "->" + MessageServices.getPipeNameByPipeId(newPipe));
            finalInfo.put("reason", ex);
            json.put("changePipe:" + System.currentTimeMillis(), finalInfo);
            mSendInfo = json.toString();

            // The pipe switch and the status and error reset happen only when the log was written;
            // a JSONException leaves everything unchanged.
            setPipes(newPipe);
            status = 0;
            errorCode = ERROR_CODE_NONE;
        } catch (JSONException e) {
        }
    }

    public String getChangePipeString() {
        // Checking for the substring first avoids parsing when the log holds no pipe changes.
        if (TextUtils.isEmpty(mSendInfo) || !mSendInfo.contains("changePipe:")) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            JSONObject json;
            if (TextUtils.isEmpty(mSendInfo)) {
                json = new JSONObject();
            } else {
                json = new JSONObject(mSendInfo);
            }
            var keys = json.keys();
            var all = new ArrayList<Pair<Long, String[]>>();
            while (keys.hasNext()) {
                String next = keys.next();
                if (next.startsWith("changePipe:")) {
                    // 11 is the length of "changePipe:", so what remains is the millisecond
                    // timestamp.
                    var changePipe = next.substring(11);
                    all.add(new Pair<>(Long.parseLong(changePipe),
                            new String[]{json.getJSONObject(next).getString("pipe"),
                                    json.getJSONObject(next).getString("reason")}));
                }
            }
            // Sorting by timestamp lists the changes oldest first, because JSON key order is not
            // guaranteed.
            Collections.sort(all, (o1, o2) -> Long.compare(o1.first, o2.first));
            for (var arr : all) {
                String[] ss = arr.second[0].split("->");
                // Example: "SMS->WA" with reason "user not registered" produces "SMS(<localized
                // text>) -> WA". Text without exactly one "->" shows only the reason.
                if (ss.length == 2) {
                    builder.append(ss[0]).append("(").append(getReason(arr.second[1])).append(")").append(" -> ").append(ss[1]);
                } else {
                    builder.append(getReason(arr.second[1]));
                }
                builder.append("\n");
            }
            return builder.toString();
        } catch (Exception ex) {
            ErrorServices.save(ex);
            return "Unknown reason";
        } finally {
            // The finally block runs on every exit, including a normal return, and logs an error
            // whenever no line was produced.
            if (TextUtils.isEmpty(builder)) {
                ErrorServices.save(new Exception("Nothing from nSend:" + mSendInfo));
            }
        }
    }

    /**
     * Maps the two not-registered reasons and "2 tries failed" to localized text; any other reason
     * is returned as is.
     */
    private String getReason(String restart) {
        if (USER_NOT_REGISTERED.equals(restart) || PHONE_NOT_REGISTERED.equals(restart)) {
            return DBTools.getContext().getString(R.string.user_not_registered);
        }
        if ("2 tries failed".equals(restart)) {
            return DBTools.getContext().getString(R.string.operation_failed);
        }
        return restart;
    }

    public List<String> getSentByChannelStrings() {
        var map = getSentByChannelIds();
        var strings = new ArrayList<String>();

        // With an empty log but a sent or delivered status, SMS is assumed so that something is
        // listed.
        if (TextUtils.isEmpty(mSendInfo)) {
            if (status == STATUS_SENT || status == STATUS_DELIVERED) {
                strings.add(MessageServices.getPipeNameByPipeId(PIPE_SMS));
            }
        }
        // Pipes are listed in this fixed order, whatever the order of the log.
        checkForPipe(strings, map, PIPE_SMS);
        checkForPipe(strings, map, PIPE_M_SMS);
        checkForPipe(strings, map, PIPE_WA);
        checkForPipe(strings, map, PIPE_WB);
        checkForPipe(strings, map, PIPE_VB);
        checkForPipe(strings, map, PIPE_EMAIL);
        checkForPipe(strings, map, PIPE_MAX);
        checkForPipe(strings, map, PIPE_INSTA);
        checkForPipe(strings, map, PIPE_FB);
        checkForPipe(strings, map, PIPE_TG);
        checkForPipe(strings, map, PIPE_SK);
        checkForPipe(strings, map, PIPE_VK);
        return strings;
    }

    private void checkForPipe(List<String> strings, HashMap<Integer, String> map, int pipe) {
        var res = map.get(pipe);
        // A detail is shown in parentheses only when it is non-empty. For example, 1 → "SMS", and
        // 1 with "x" → "SMS(x)".
        if (res != null) {
            if (!TextUtils.isEmpty(res)) {
                res = "(" + res + ")";
            }
            strings.add(MessageServices.getPipeNameByPipeId(pipe) + res);
        }
    }

    public HashMap<Integer, String> getSentByChannelIds() {
        var map = new HashMap<Integer, String>();
        try {
            JSONObject json;
            // Keys that are not integers, such as "changePipe:..." entries, fail parseInt in both
            // attempts and are left out of the map.
            if (TextUtils.isEmpty(mSendInfo)) {
                json = new JSONObject();
            } else {
                json = new JSONObject(mSendInfo);
            }
            var keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    // optString gives "" when there is no "d", so "" means sent with no detail.
                    var pc = json.getJSONObject(k).optString("d");
                    map.put(Integer.parseInt(k), pc);
                } catch (Exception e) {
                    // entries that are not objects are recorded without details
                    try {
                        map.put(Integer.parseInt(k), "");
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (JSONException e) {
        }
        return map;
    }


    public boolean isSendRightNow() {
        return urgentValue == URGENT_SEND_RIGHT_NOW;
    }

    public void setLowPriority() {
        urgentValue = URGENT_LOW_PRIORITY;
    }

    public void setForceCreate() {
        urgentValue = URGENT_FORCE_CREATE;
    }

    public void setUrgentValue(int urgentValue) {
        this.urgentValue = urgentValue;
    }

    public int getUrgentValue() {
        return urgentValue;
    }

    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_TO_SEND_BY_MESSENGERS = 3;
    /**
     * STATUS_SENT_MANUAL and STATUS_MINIMAL_SENT share 4, the lower bound of the sent range used
     * by isSentWithSuccess.
     */
    public static final int STATUS_SENT_MANUAL = 4;
    public static final int STATUS_MINIMAL_SENT = 4;
    public static final int STATUS_SENT = 5;
    public static final int STATUS_DELIVERED = 6;
    public static final int STATUS_FAILED = 8;
    public static final int STATUS_FAILED_FINAL = 9;
    public static final int STATUS_FAILED_MISSED = 10;
    public static final int STATUS_PROCESSING_SENT_FILE = 12;
    public static final int STATUS_FAILED_FILE = 13;

    //region ERROR CODE
    public static final int ERROR_CODE_TRY_LATER = 104;
    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_CODE_AIRPLAIN_MODE = 101;
    public static final int ERROR_CODE_NO_TELEPHONY_FEATURE = 102;
    public static final int ERROR_CODE_STACK_LIMIT = 103;
    public static final int ERROR_CODE_NIGHT_HOURS = 105;
    public static final int ERROR_CODE_PHONE_NUMBER_INVALID = 109;
    public static final int ERROR_CODE_MESSENGER_NOT_DELIVERED = 107;
    public static final int ERROR_CODE_CLIENT_INVALID = 112;
    public static final int ERROR_CODE_NO_EMAIL = 113;
    public static final int ERROR_CODE_MESSAGE_TEXT_INVALID = 110;
    public static final int ERROR_CODE_NO_PERMISSION = 111;
    public static final int ERROR_CODE_NO_INTERNET = 108;
    public static final int ERROR_CODE_SENDING_OTHER_DEVICE = 115;
    public static final int ERROR_CODE_SEND_PHONE_PROBLEM = 116;
    public static final int ERROR_CODE_OLD_GNOM_SERVICES = 117;
    public static final int ERROR_CODE_SEND_GNOM_SERVICES_FAILED = 118;
    public static final int ERROR_CODE_SCREEN_IS_OFF = 119;
    public static final int ERROR_CODE_USER_NOT_REGISTERED = 120;
    public static final int ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET = 106;
    public static final int ERROR_CODE_SEND_FILE_PROBLEM = 201;
    public static final int ERROR_CODE_AUTHENTIFICATION = 114;
    public static final int ERROR_CODE_UNKNOWN = 200;

    /**
     * Apart from PIPE_DEFAULT (-1) and PIPE_NONE (0), each pipe is a single bit, so a message's
     * pipes field can combine several.
     */
    public static final int PIPE_DEFAULT = -1;
    public static final int PIPE_NONE = 0;
    public static final int PIPE_SMS = 1;
    public static final int PIPE_EMAIL = 2;
    public static final int PIPE_AUTO_MESSENGERS = 4;
    public static final int PIPE_WA = 16;
    public static final int PIPE_VB = 32;
    public static final int PIPE_M_SMS = 64;
    public static final int PIPE_WB = 4096;
    public static final int PIPE_TG = 256;
    public static final int PIPE_FB = 512;
    public static final int PIPE_SK = 1024;
    public static final int PIPE_VK = 2048;
    public static final int PIPE_INSTA = 8192;
    public static final int PIPE_MAX = 16384;

    /**
     * Values for urgentValue.
     */
    static public final int URGENT_NONE = 0;
    static public final int URGENT_SEND_RIGHT_NOW = 1;
    static public final int URGENT_LOW_PRIORITY = 2;
    static public final int URGENT_FORCE_CREATE = 3;
    static public final String PHONE_NOT_REGISTERED = "phone not registered";
    static public final String USER_NOT_REGISTERED = "user not registered";
    static public final String FILE_ID_KEY = "file_id";
    //endregion

    public static final int DEFAULT_PIPES = PIPE_SMS;

    /**
     * Appends a name for each set bit in a fixed order, each followed by ",\n". Example: 17
     * (SMS|WA) gives "<SMS>,\n<WA>". Bit 2 has no name.
     */
    public static String getPipeString(int pipes) {
        var pipeInfo = new StringBuilder();
        if ((pipes & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_SMS)).append(",\n");
        if (((pipes >> 1) & 1) == 1)
            pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_EMAIL)).append(",\n");
        if (((pipes >> 4) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_WA)).append(",\n");
        if (((pipes >> 5) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_VB)).append(",\n");
        if (((pipes >> 6) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_M_SMS)).append(",\n");

        if (((pipes >> 8) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_TG)).append(",\n");
        if (((pipes >> 9) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_FB)).append(",\n");
        if (((pipes >> 10) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_SK)).append(",\n");
        if (((pipes >> 11) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_VK)).append(",\n");
        if (((pipes >> 12) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_WB)).append(",\n");
        if (((pipes >> 13) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_INSTA)).append(",\n");
        if (((pipes >> 14) & 1) == 1) pipeInfo.append(MessageServices.getPipeNameByPipeId(PIPE_MAX)).append(",\n");
        // Trims the final ",\n", so an empty mask gives "".
        if (pipeInfo.length() > 0) {
            pipeInfo.setLength(pipeInfo.length() - 2);
        }
        return pipeInfo.toString();
    }

    /**
     * Copies characters until the limit-th comma and puts ",.." in its place. Example: three names
     * with limit 2 give "A,\nB,..". A limit of 0 or less gives ",.." for any non-empty text.
     */
    public static String getPipeString(int pipes, int limit) {
        var str = getPipeString(pipes);
        StringBuilder sbr = new StringBuilder();
        int commas = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ',') {
                commas++;
            }
            if (commas >= limit) {
                sbr.append(",..");
                break;
            }
            sbr.append(str.charAt(i));
        }
        return sbr.toString();
    }

    public String getErrorString(Context c) {
        // SmsManager result codes are small values and the app's own codes are 101 and up, so the
        // two sets never collide in this switch.
        switch (errorCode) {
            case ERROR_CODE_MESSENGER_NOT_DELIVERED:
                return c.getString(R.string.messenger_not_delivered);
            case ERROR_CODE_NO_INTERNET:
                return c.getString(R.string.no_internet_connection);
            case ERROR_CODE_AIRPLAIN_MODE:
                return c.getString(R.string.no_radio_airplane_mode);
            case ERROR_CODE_NO_TELEPHONY_FEATURE:
                return c.getString(R.string.sms_send_error_phone_unsupported);
            case ERROR_CODE_STACK_LIMIT:
                return c.getString(R.string.sending_stack_limit);
            case ERROR_CODE_TRY_LATER:
                return c.getString(R.string.sending_try_later);
            case ERROR_CODE_NIGHT_HOURS:
                return c.getString(R.string.sms_night_hours_send_later);
            case ERROR_CODE_PHONE_NUMBER_INVALID:
                return c.getString(R.string.sms_send_error_phone);
            case ERROR_CODE_MESSAGE_TEXT_INVALID:
                return c.getString(R.string.sms_send_error_phone);
            case ERROR_CODE_NO_PERMISSION:
                return c.getString(R.string.sms_send_error_security_problem);
            case ERROR_CODE_SENDING_OTHER_DEVICE:
                return c.getString(R.string.sms_send_error_sending_other_device);
            case ERROR_CODE_SEND_PHONE_PROBLEM:
                return c.getString(R.string.sms_send_error_phone_problem);
            case ERROR_CODE_NO_EMAIL:
                return c.getString(R.string.error_invalid_email);
            case ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET:
                return c.getString(R.string.no_telephony_confirmation);
            case ERROR_CODE_OLD_GNOM_SERVICES:
                return String.format(c.getString(R.string.sms_permission_problem_ask_renew),
                        c.getString(R.string.gnom_guru_messages));
            case ERROR_CODE_SEND_GNOM_SERVICES_FAILED:
                return "in progress...";
            case ERROR_CODE_SCREEN_IS_OFF:
                return c.getString(R.string.sms_screen_off);
            case ERROR_CODE_USER_NOT_REGISTERED:
                return c.getString(R.string.user_not_registered);
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return c.getString(R.string.sms_generic_error);
            case ERROR_CODE_SEND_FILE_PROBLEM:
                return c.getString(R.string.error_code_field_sent_file_def);
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return c.getString(R.string.sms_no_pdu_error);
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return c.getString(R.string.no_radio_network);
            case ERROR_CODE_NONE:
                // With no error, a status of 0 and a time already passed, the text says whether
                // the message is waiting here or is being sent by another device; otherwise it is
                // empty.
                if (status == 0 && time < System.currentTimeMillis()) {
                    return c.getString(!DeviceServices.canSendMessagesFromThisDevice()
                            ? R.string.sms_send_error_sending_other_device
                            : R.string.waiting_tobe_sent);
                }
                return "";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return c.getString(R.string.no_radio_network);
            default:
                return "";
        }
    }

    public int getPipes() {
        return pipes;
    }

    public void setPipes(int pipes) {
        this.pipes = pipes;
    }


    public boolean usesPipe(int pipe) {
        // The bit test is delegated to MessageServices, applied to the current pipes mask.
        return MessageServices.usesPipe(getPipes(), pipe);
    }

    public String getText() {
        return text;
    }

    public String getFullText() {
        return getFullText(false);
    }

    public String getFullText(boolean reset) {
        // Renders against the start of today, not the targetTime field.
        return getFullText(reset, DateUtils.getTodayStart());
    }

    public boolean isFailed() {
        return (status == STATUS_FAILED || status == STATUS_FAILED_FINAL);
    }

    public String getFullText(boolean reset, long targetTime) {
        // The cached text is reused until setText clears it or reset is passed. The booking is
        // looked up by entityId, and a null result caches "".
        if (fullText == null || reset) {
            var booking = BookingDA.getInstance().getById(entityId);
            var message = SmsHelper.getSmsRecallText(booking, text, targetTime);
            fullText = message == null ? "" : message.text;
        }
        return fullText;
    }

    /**
     * см. {@link #STATUS_MINIMAL_SENT} и {@link #STATUS_DELIVERED}
     *
     * @return true если можно считать, что сообщение отослано
     */
    public boolean isSentWithSuccess() {
        // Covers manual send (4), sent (5) and delivered (6).
        return status >= STATUS_MINIMAL_SENT && status <= STATUS_DELIVERED;
    }

    public String getStatusText(Context c) {
        if (isSentWithSuccess()) {
            return c.getString(R.string.message_is_sent);
        } else if (status >= STATUS_FAILED && status <= STATUS_FAILED_FINAL) {
            return c.getString(R.string.error);
        }
        return "";
    }


    @Override
    public String toString() {
        try {
            // Falls back to the default form if JSON building throws.
            return getClass().getName() + "@" + toJSON().toString();
        } catch (Exception e) {
            return super.toString();
        }
    }

    public boolean isContactValid() {
        // A stored phone is enough; otherwise a Telegram id, Telegram user name or Instagram id on
        // the client makes the contact valid.
        if (!TextUtils.isEmpty(targetId)) {
            return true;
        }
        var client = getClient();
        if (client != null) {
            if (!TextUtils.isEmpty(client.getTelegramId())) {
                return true;
            }
            if (!TextUtils.isEmpty(client.getTelegramUserName())) {
                return true;
            }
            if (!TextUtils.isEmpty(client.getInstagramId())) {
                return true;
            }

        }
        return false;
    }

    public boolean hasFiles() {
        // Parses the extras on every call.
        return !getAttachmentsList().isEmpty();
    }
}
