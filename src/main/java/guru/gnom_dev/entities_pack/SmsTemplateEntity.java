/*
 * Models a message template: title, text, color, three timing fields and attachments kept as a
 * JSON string of name-to-value pairs. Templates are stored as extras of type TYPE_MSG_TEMPLATE,
 * where the extra's id becomes uid, its pos becomes position and its value holds the compact JSON
 * written by getJSON and read by the String constructor. convertToExtras copies templates from the
 * "sms_tmpl" settings list into extras, but only when no template extras exist yet. The class is
 * also Parcelable, with the Parcel constructor reading fields in writeToParcel's order.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsTemplateEntity extends PlainListParcelableEntity implements IExtraSynchEntity, IEntityWithAttachments {

    /**
     * Shared by all instances; it starts at -1 and nothing in this class changes it.
     */
    public static int MaxId = -1;

    /**
     * Lists show the message text as the subtitle.
     */
    @Override
    public String getSubtitle() {
        return this.text;
    }

    private String text = "";

    /**
     * Each timing field treats 0 as unset: getJSON leaves zero values out and both JSON
     * constructors default a missing key back to 0, so the round trip keeps the value.
     */
    private long secondsAmount = 0;

    private int timeAim = 0;
    private long startTimeSeconds = 0;

    /**
     * JSON object text mapping attachment names to values; null or empty means no attachments.
     */
    private String attachmentString;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setSecondsAmount(long seconds) {
        this.secondsAmount = seconds;
    }

    public long getSecondsAmount() {
        return this.secondsAmount;
    }

    public int getTimeAim() {
        return this.timeAim;
    }

    public void setTimeAim(int timeAim) {
        this.timeAim = timeAim;
    }

    public long getStartTimeSeconds() {
        return this.startTimeSeconds;
    }

    public void setStartTimeSeconds(long startTimeSeconds) {
        this.startTimeSeconds = startTimeSeconds;
    }

    public SmsTemplateEntity() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them, field for field.
     */
    private SmsTemplateEntity(Parcel in) {
        this.id = in.readInt();
        this.uid = in.readString();
        this.setTitle(in.readString());
        this.setText(in.readString());
        this.timeAim = in.readInt();
        this.secondsAmount = in.readLong();
        this.startTimeSeconds = in.readLong();
        this.attachmentString = in.readString();
        this.setColor(in.readInt());
        this.position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uid);
        dest.writeString(this.getTitle());
        dest.writeString(this.getText());
        dest.writeInt(this.timeAim);
        dest.writeLong(this.secondsAmount);
        dest.writeLong(this.startTimeSeconds);
        dest.writeString(this.attachmentString);
        dest.writeInt(this.getColor());
        dest.writeInt(this.position);
    }

    /**
     * Parses the stored extra form, which has no id or position; getAll and getById set uid and
     * position afterwards. A missing "t", "v" or "c" stops parsing at that key and is logged, and
     * malformed text fails before any field is set.
     */
    public SmsTemplateEntity(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.setTitle(jsonObject.getString("t"));
            this.text = jsonObject.getString("v");
            this.setColor(jsonObject.getInt("c"));
            this.secondsAmount = jsonObject.optLong("s", 0);
            this.timeAim = jsonObject.optInt("a", 0);
            this.startTimeSeconds = jsonObject.optLong("b", 0);
            this.attachmentString = jsonObject.optString("att", "");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Parses an entry of the settings list form, which also requires "i" for id and "p" for
     * position.
     */
    public SmsTemplateEntity(JSONObject jsonObject) {
        try {
            this.setTitle(jsonObject.getString("t"));
            this.text = jsonObject.getString("v");
            this.id = jsonObject.getInt("i");
            this.position = jsonObject.getInt("p");
            this.setColor(jsonObject.getInt("c"));
            this.secondsAmount = jsonObject.optLong("s", 0);
            this.timeAim = jsonObject.optInt("a", 0);
            this.startTimeSeconds = jsonObject.optLong("b", 0);
            this.attachmentString = jsonObject.optString("att", "");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public static final Parcelable.Creator<SmsTemplateEntity> CREATOR = new Parcelable.Creator<SmsTemplateEntity>() {
        @Override
        public SmsTemplateEntity createFromParcel(Parcel in) {
            return new SmsTemplateEntity(in);
        }

        @Override
        public SmsTemplateEntity[] newArray(int size) {
            return new SmsTemplateEntity[size];
        }
    };

    /**
     * Builds one template per template extra; uid and position come from the extra itself, not
     * from its JSON.
     */
    public static List<SmsTemplateEntity> getAll() {
        List<SmsTemplateEntity> smsTemplates = new ArrayList<>();
        for (ExtraSynchEntity ex : ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_MSG_TEMPLATE, true)) {
            SmsTemplateEntity templateEntity = new SmsTemplateEntity(ex.value);
            templateEntity.uid = ex.id;
            templateEntity.position = ex.pos;
            smsTemplates.add(templateEntity);
        }
        return smsTemplates;
    }

    public static SmsTemplateEntity getById(String id) {
        // Returns null when no extra matches the id.
        ExtraSynchEntity e = ExtrasDA.getInstance().getById(2, id);
        if (e != null) {
            SmsTemplateEntity smsTemplate = new SmsTemplateEntity(e.value);
            smsTemplate.uid = e.id;
            smsTemplate.position = e.pos;
            return smsTemplate;
        }

        return null;
    }

    /**
     * Writes the short keys the String constructor reads; on a JSON error it logs and returns
     * null.
     */
    private JSONObject getJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("t", this.getTitle());
            json.put("v", this.text);
            json.put("c", this.getColor());
            if (this.secondsAmount != 0)
                json.put("s", this.secondsAmount);
            if (this.timeAim != 0)
                json.put("a", this.timeAim);
            if (this.startTimeSeconds != 0)
                json.put("b", this.startTimeSeconds);
            // Attachments are written only when non-empty, and optString reads a missing key back
            // as an empty string.
            if (!TextUtils.isEmpty(this.attachmentString)) {
                json.put("att", this.attachmentString);
            }

        } catch (JSONException e) {
            ErrorServices.save(e);
            json = null;
        }

        return json;
    }

    /**
     * Each settings entry gets a new UUID from MathUtils and keeps its position in pos; "i" and
     * "p" are removed before storing so the value matches the form getJSON writes.
     */
    public static void convertToExtras() {
        List<ExtraSynchEntity> templates = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("sms_tmpl", o -> {
            // Parsed only to read the position; the stored value is the raw object minus id and
            // position.
            SmsTemplateEntity smsTemplate = new SmsTemplateEntity(o);
            ExtraSynchEntity ex = new ExtraSynchEntity(ExtraSynchEntity.TYPE_MSG_TEMPLATE);
            ex.id = MathUtils.getNewUUID();
            ex.pos = smsTemplate.position;
            o.remove("i");
            o.remove("p");
            ex.value = o.toString();
            templates.add(ex);
        });
        // Inserts only when the settings held entries and no template extras exist, so once any
        // template extra exists, later runs insert nothing.
        if (templates.size() > 0 && ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_MSG_TEMPLATE, true).size() == 0)
            ExtrasDA.getInstance().insertOrSkip(templates);
    }

    @Override
    public ExtraSynchEntity toExtraEntity() {
        ExtraSynchEntity e = new ExtraSynchEntity(ExtraSynchEntity.TYPE_MSG_TEMPLATE);
        e.id = this.uid;
        e.pos = this.position;
        e.value = getJSON().toString();
        return e;
    }

    @Override
    public void setUID(String id) {
        this.uid = id;
    }

    /**
     * True for any non-empty attachment string, even one getAttachmentsList cannot parse.
     */
    public boolean hasAttachments() {
        return !TextUtils.isEmpty(attachmentString);
    }

    @Override
    public List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> resultList = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(attachmentString))
                return resultList;

            JSONObject jsonObject = new JSONObject(attachmentString);
            Iterator<String> keys= jsonObject.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                resultList.add(new Pair<>(key, jsonObject.optString(key, "")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    @Override
    public void setAttachmentsList(List<Pair<String, String>> list) {
        // A null or empty list clears attachments. Null values are stored as empty strings, a
        // repeated name keeps its last value, and if building the object fails the previous string
        // is kept.
        if (list == null || list.size() == 0) {
            this.attachmentString = "";
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            for (Pair<String, String> pair : list) {
                jsonObject.put(pair.first, pair.second == null ? "" : pair.second);
            }
            this.attachmentString = jsonObject.toString();
        } catch (Exception e) {
        }
    }

    @Override
    public void setAttachmentDriveId(String oldFileName, String newDriveId) {
        // Replaces the value of the first attachment whose name occurs inside oldFileName, so name
        // "a.jpg" matches "/tmp/a.jpg"; the list is then rewritten and the search stops. Blank
        // arguments or no match leave attachments unchanged.
        if (TextUtils.isEmpty(oldFileName) || TextUtils.isEmpty(newDriveId))
            return;

        List<Pair<String, String>> list = getAttachmentsList();
        for (int i = 0; i < list.size(); i++) {
            Pair<String, String> item = list.get(i);
            if (oldFileName.contains(item.first)) {
                list.set(i, new Pair<>(item.first, newDriveId));
                setAttachmentsList(list);
                return;
            }
        }
    }

    /**
     * Returns the first pair, or null when there are none or the string cannot be parsed.
     */
    public Pair<String, String> getAttachment() {
        if (!hasAttachments())
            return null;
        List<Pair<String, String>> list = getAttachmentsList();
        if (list == null || list.size() == 0)
            return null;
        else
            return list.get(0);
    }

    @Override
    public void updateAttachments() {
        ExtrasServices.save(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
