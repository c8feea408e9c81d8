/*
 * Represents one dated event for a client, such as a birthday, with a main time startDt and
 * notify, SMS and discount times stored as absolute epoch milliseconds. Helper methods convert
 * those times to and from whole-day offsets relative to startDt. copyFromTemplate fills the times
 * and message from a ClientDateCategory. The client, the template and the color are looked up
 * lazily and cached in private fields. The entity syncs as JSON with short keys and passes between
 * components as a Parcel. getMessagesToSend turns it into a MessageSynchEntity when a message can
 * actually be sent.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;

public class ClientDateSynchEntity extends BaseSynchEntity implements Parcelable {
    //region Props
    public long id;
    public String title;
    public String clientId;
    public long date;
    public long until;
    public long startDt;//main date
    public long sendSmsDt;
    public int discount;
    public long startDiscount;
    public long endDiscount;
    public long notifyMeDt;
    public int templateId = -1;
    public boolean notified;
    public boolean isPersonal;
    public String message;
    public long parentId;
    public int status;
    public boolean _needCreateNextClientDate;
    public boolean _selected;

    private ClientSynchEntity _client;
    private ClientDateCategory _template;
    /**
     * Returned by getSynchProps; each entry is a key that toJSON writes.
     */
    static String[] synchProps = new String[]{"a", "d", "z", "n", "t", "c", "f", "r", "m", "o", "p", "s", "di", "sd", "ed"};

    /**
     * setStatus watches transitions into and out of this value to maintain
     * _needCreateNextClientDate.
     */
    public static final int STATUS_DONE = 9;

    public int getDaysBeforeForNotify(){
        // Zero means no notification. Otherwise the result is whole days, truncated: notify 36
        // hours before startDt gives 1, and 48 hours gives 2.
        if (notifyMeDt == 0) return 0;
        return (int)((startDt - notifyMeDt) / 86400000L);
    }
    public int getDaysBeforeForSms(){
        if (sendSmsDt == 0) return 0;
        return (int)((startDt - sendSmsDt) / 86400000L);
    }

    public void setDaysBeforeDiscount(int numberOfDays){
        // The int is promoted to long by the long literal, so large day counts don't overflow.
        // Example: 3 days sets startDiscount = startDt - 259200000.
        startDiscount = startDt - numberOfDays * 86400000L;
    }

    public void setDaysAfterDiscount(int numberOfDays){
        endDiscount = startDt + numberOfDays * 86400000L;
    }

    public int getDaysBeforeDiscount(){
        // Zero means no discount window; passing 0 to setDaysBeforeDiscount stores startDt itself,
        // which also reads back as 0 days.
        if (startDiscount == 0) return 0;
        return (int)((startDt - startDiscount) / 86400000L);
    }

    public int getDaysAfterDiscount(){
        if (endDiscount == 0) return 0;
        return (int)((endDiscount - startDt) / 86400000L);
    }

    public ClientDateCategory getTemplate(){
        // Returns the cached category. A templateId of -1 means no template, and a failed lookup
        // leaves the cache null, so it is retried on the next call.
        if (_template == null && templateId != -1)
            _template = ClientDateCategory.getById(templateId);
        return _template;
    }
    public void setTemplateId(int templateId){
        this.templateId = templateId;
        // Dropping the cache makes the next getTemplate load the category for the new id.
        _template = null;
    }

    public int getColor(){
        // _color has three states: 0 means not yet resolved, Integer.MIN_VALUE means resolved to
        // no color, and any other value is the cached color. The template lookup therefore runs at
        // most until it settles on a color or on MIN_VALUE.
        if (_color == Integer.MIN_VALUE) return 0;
        if (_color != 0) return _color;
        ClientDateCategory thisTemplate = ClientDateCategory.getById(templateId);
        if (thisTemplate != null) _color = thisTemplate.getColor();
        if (_color == 0) {
            _color = Integer.MIN_VALUE;//just mark not to search next time
            return 0;
        }
        return _color;
    }

    /**
     * calculates execution time as the nearest annual occurrence of the date
     */
    public void defineExecutionTime(){
            // Overwrites startDt from date, and leaves date itself unchanged.
            startDt = DateUtils.getNearestAnnualDate(date);
    }

    public ClientSynchEntity getClient() {
        // Cached after the first successful lookup; a null result is retried on every call.
        if (_client == null)
            _client = ClientsDA.getInstance().getClientById(this.clientId);
        return _client;
    }

    public void setClient(ClientSynchEntity client) {
        // client must be non-null, because its id is read straight away.
        clientId = client.getId();
        _client = client;
    }

    /**
     * Color cache used by getColor; see its three states there.
     */
    private int _color;
    //endregion

    //region BaseEntity implementation
    @Override
    public String getId() {
        return String.valueOf(this.id);
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Keys a, d, z and n are always put, matching the getLong reads in loadFromJSON; the rest
        // go through addOptToJSON.
        JSONObject json = super.toJSON();
        json.put("id", id);
        json.put("a", date);
        addOptToJSON(json, "u", until);
        json.put("d", startDt);
        json.put("z", sendSmsDt);
        addOptToJSON(json, "di", discount);
        addOptToJSON(json, "sd", startDiscount);
        addOptToJSON(json, "ed", endDiscount);
        json.put("n", notifyMeDt);
        addOptToJSON(json, "t", title);
        addOptToJSON(json, "c", clientId);
        addOptToJSON(json, "f", notified);
        addOptToJSON(json, "r", isPersonal);
        addOptToJSON(json, "m", message);
        addOptToJSON(json, "o", templateId);
        addOptToJSON(json, "p", parentId);
        addOptToJSON(json, "s", getStatus());
        return json;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        // getLong throws JSONException when id, a, d, z or n is missing, so these five are
        // mandatory for a valid record.
        this.id = json.getLong("id");
        this.date = json.getLong("a");
        this.until = json.optLong("u", 0);
        this.startDt = json.getLong("d");
        this.sendSmsDt = json.getLong("z");
        this.discount = json.optInt("di", 0);
        this.startDiscount = json.optLong("sd", 0);
        this.endDiscount = json.optLong("ed", 0);
        this.notifyMeDt = json.getLong("n");
        this.title = optString(json, "t", ""); //important! for optional fields must set default values, if they will no be overridden by direct json properties
        this.clientId = optString(json, "c", "");
        this.notified = json.optInt("f", 0) == 1;
        this.isPersonal = json.optInt("r", 0) == 1;
        this.message = optString(json, "m", "");
        // A missing o gives -1, the no-template value that getTemplate checks for.
        this.templateId = json.optInt("o", -1);
        // optLong without a fallback returns 0 when p is missing.
        this.parentId = json.optLong("p");
        this.status = json.optInt("s", 0);
    }
    //endregion

    //region Setters and getters
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Example: 0 to 9 sets the flag, 9 to 0 clears it, and 9 to 9 or 3 to 5 leaves it
        // unchanged. Loading from JSON, a Parcel or copyTo assigns status directly and never
        // touches the flag.
        if (this.status != STATUS_DONE && status == STATUS_DONE)
            _needCreateNextClientDate = true;
        else if (this.status == STATUS_DONE && status != STATUS_DONE)
            _needCreateNextClientDate = false;

        this.status = status;
    }


    //endregion

    public boolean isDone(){return this.status == STATUS_DONE;}

    public ClientDateSynchEntity(){
    }

    public void copyTo(ClientDateSynchEntity to){
        //id is not copied
        to.title = this.title;
        to.clientId = this.clientId;
        to.date = this.date;
        to.until = this.until;
        to.startDt = this.startDt;
        to.sendSmsDt = this.sendSmsDt;
        to.discount = this.discount;
        to.startDiscount = this.startDiscount;
        to.endDiscount = this.endDiscount;
        to.notifyMeDt = this.notifyMeDt;
        to.message = this.message;
        to.templateId = this.templateId;
        to.parentId = this.parentId;
        to.isPersonal = this.isPersonal;
        // The copy always starts unnotified with status 0. The target's cached client, template
        // and color are left as they were.
        to.notified = false;
        to.status = 0;
    }

    public MessageSynchEntity getMessagesToSend(){
        // Uses a fresh lookup instead of the getClient cache. A message is built only when the
        // text is non-empty, pipes are enabled in settings, the client exists, has a pipe and
        // isn't deleted, and at least one of the SMS or notify times is set; otherwise the result
        // is null.
        ClientSynchEntity client = ClientsDA.getInstance().getClientById(this.clientId);
        if (!TextUtils.isEmpty(message) &&
                MessageServices.getPipesFromSettings() != 0 &&
                client != null && client.getPipes() != MessageSynchEntity.PIPE_NONE &&
                client.status != ClientSynchEntity.STATUS_DELETED &&
                (sendSmsDt != 0 || notifyMeDt != 0))
            return new MessageSynchEntity(message, client, this);
        else
            return null;
    }

    public String getClientName(){
        // Returns null for an unknown clientId.
        ClientSynchEntity client = ClientsDA.getInstance().getClientById(clientId);
        if (client == null) return null;
        return client.getName(DBTools.getContext());
    }

    public void copyFromTemplate(ClientDateCategory category, Action0 onSave) {
        title = category.getTitle();

        // Without a client, the title and times are still copied but message is left as it was.
        ClientSynchEntity client = getClient();
        if (client != null){
            client.setupAppeal();
            if (!TextUtils.isEmpty(category.msgTemplate))
                message = category.msgTemplate.replace(DBTools.getContext().getString(R.string.prefs_sendSMS_name_text), client.getFinalAppeal(DBTools.getContext()));
        }
        // startDt must be rebuilt before the lines below, because notify, SMS and discount times
        // are all offsets from it. Example: timeH 10 and timeM 30 add 36000000 + 1800000 =
        // 37800000 ms to the day start.
        startDt = DateUtils.getDayStart(startDt) //reset to date start
                + category.timeH * 3600000L + category.timeM * 60000L;
        // A disabled notify or SMS gives 0, which the day getters and getMessagesToSend read as
        // not set; shiftNotifyDays 2 puts notify 172800000 ms before startDt.
        notifyMeDt = category.isNotify ? startDt - category.shiftNotifyDays * 86400000L : 0;
        sendSmsDt = category.isSendSms ? startDt - category.shiftSmsDays * 86400000L : 0;
        discount = category.discount;
        // Non-positive day counts give 0, meaning no window on that side.
        startDiscount = category.discountDateBefore > 0 ? startDt - category.discountDateBefore * 86400000L : 0;
        endDiscount = category.discountDateAfter > 0 ? startDt  + category.discountDateAfter * 86400000L : 0;
        until = category.until != 0 ? category.until : 0;
    }

    //region Parcelable
    public ClientDateSynchEntity(Parcel in) {
        // Same field order as writeToParcel, including the inherited rowVersion and initialJson.
        id = in.readLong();
        title = in.readString();
        clientId = in.readString();
        date = in.readLong();
        until = in.readLong();
        startDt = in.readLong();
        sendSmsDt = in.readLong();
        discount = in.readInt();
        startDiscount = in.readLong();
        endDiscount = in.readLong();
        notifyMeDt = in.readLong();
        notified = in.readInt() == 1;
        isPersonal = in.readInt() == 1;
        message = in.readString();
        templateId = in.readInt();
        parentId = in.readLong();
        status = in.readInt();
        rowVersion = in.readLong();
        initialJson = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(clientId);
        dest.writeLong(date);
        dest.writeLong(until);
        dest.writeLong(startDt);
        dest.writeLong(sendSmsDt);
        dest.writeInt(discount);
        dest.writeLong(startDiscount);
        dest.writeLong(endDiscount);
        dest.writeLong(notifyMeDt);
        dest.writeInt(notified ? 1 : 0);
        dest.writeInt(isPersonal ? 1 : 0);
        dest.writeString(message);
        dest.writeInt(templateId);
        dest.writeLong(parentId);
        dest.writeInt(getStatus());
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ClientDateSynchEntity> CREATOR = new Parcelable.Creator<ClientDateSynchEntity>() {
        @Override
        public ClientDateSynchEntity createFromParcel(Parcel in) {
            return new ClientDateSynchEntity(in);
        }

        @Override
        public ClientDateSynchEntity[] newArray(int size) {
            return new ClientDateSynchEntity[size];
        }
    };
//endregion
}
