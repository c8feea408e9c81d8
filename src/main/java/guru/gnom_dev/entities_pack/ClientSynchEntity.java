/*
 * Holds one client record and converts it to and from the sync JSON form (toJSON and loadFromJSON)
 * and an Android Parcel, whose read and write orders must match field for field. Many attributes
 * live in the inherited extras hash or in a lazily parsed social-contacts JSON object rather than
 * in fields: attachments, geo data, bonuses, discount, price category, register code and info
 * contacts. Counts, balances, finances, notes, the last meeting and category lists are fetched
 * through service and DA classes on first use and then cached per instance. Custom field
 * definitions are shared by all clients through one static, lazily initialised list. The same
 * record also supplies export cells, share text and template substitution values.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.IExportable;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSynchEntity extends BaseSynchEntityWithExtras implements Parcelable, IExportable, IEntityWithAttachments, IEntityWithGeoData, IEntityWithSharedData, ICustomFieldsContainer {

    public static final String SOCIAL_TYPE_FB = "fb";
    public static final String SOCIAL_TYPE_VK = "vk";
    public static final String SOCIAL_TYPE_VIBER = "viber";
    public static final String SOCIAL_TYPE_WHATSAPP = "whatsapp";
    public static final String SOCIAL_TYPE_INSTAGRAM = "instagram";
    public static final String SOCIAL_TYPE_SMS = "sms";
    public static final String SOCIAL_TYPE_EMAIL = "email";
    public static final String SOCIAL_TYPE_TELEGRAM_ID = "tgUserId";
    public static final String SOCIAL_TYPE_TELEGRAM_UPDATED = "tgStamp";
    public static final String SOCIAL_TYPE_TELEGRAM_NAME = "tgUsername";
    public static final String SOCIAL_TYPE_TELEGRAM_DISPLAY_NAME = "tgDisplayName";
    public static final String SOCIAL_TYPE_TELEGRAM_PHONE = "tgPhone";
    public static final String SOCIAL_TYPE_WHATSAPP_BUS = "whatsapp_b";
    public static final String SOCIAL_TYPE_MAX = "max";
    /**
     * Palette for client avatars: getColorByLongId reduces an id to an index into these 26
     * entries, so every client with the same id gets the same color.
     */
    private static final int[] colorIds = {
            R.color.ev_color1,
            R.color.ev_color2,
            R.color.ev_color3,
            R.color.ev_color4,
            R.color.ev_color5,
            R.color.ev_color6,
            R.color.ev_color7,
            R.color.ev_color8,
            R.color.ev_color9,
            R.color.ev_color10,
            R.color.ev_color11,
            R.color.ev_color12,
            R.color.ev_color13,
            R.color.ev_color14,
            R.color.ev_color15,
            R.color.ev_color16,
            R.color.ev_color17,
            R.color.ev_color18,
            R.color.ev_color19,
            R.color.ev_color20,
            R.color.ev_color21,
            R.color.ev_color22,
            R.color.ev_color23,
            R.color.ev_color24,
            R.color.ev_color25,
            R.color.ev_color26
    };
    /**
     * Returned by getSynchProps; these are JSON keys that toJSON and loadFromJSON also use, though
     * created is written under "b", which is not in this list.
     */
    static String[] synchProps = {"n", "r", "y", "a", "c", "p", "e", "dc", "l", "x", "d", "t", "s", "w", "cv"};
    public static final int STATUS_DELETED = -1;
    public static final int REMINDER_TYPE_NONE = -1;
    public static final int REMINDER_TYPE_ANY = 0;
    public static final int REMINDER_TYPE_SMS = 1;
    public static final int REMINDER_TYPE_MESSENGER = 2;
    /**
     * Rebuilds instances through the protected Parcel constructor, so any change to writeToParcel
     * must be mirrored there in the same order.
     */
    public static final Creator<ClientSynchEntity> CREATOR = new Creator<ClientSynchEntity>() {
        public ClientSynchEntity createFromParcel(Parcel in) {
            return new ClientSynchEntity(in);
        }

        public ClientSynchEntity[] newArray(int size) {
            return new ClientSynchEntity[size];
        }
    };
    /**
     * Shared by all clients; it is volatile so a list published by the synchronized
     * initCustomFields is seen by the unsynchronized null check in getCustomFields.
     */
    private static volatile List<CustomFieldEntity> customFields;
    public String id;
    public String name;
    public long rowid;
    public String appeal;
    /**
     * Stored as ";id;id;" with a leading and trailing separator, which hasCategory relies on when
     * it searches for ";id;".
     */
    public String categories;
    public String phone;
    public String descr;
    public String leadClientId = "";
    /**
     * The getPriceCategoryIdOld migration overwrites any non-negative value here with a negated
     * price category id.
     */
    public int discountOld;
    public String tags;
    public int status;
    public long created;
    public String wishes;
    public String customValuesPersisted;
    public String bComments;
    public double bSum;
    public boolean isBalanceIncome;
    /**
     * Underscore-prefixed fields are per-instance working state; toJSON writes none of them, and
     * only _date, _duration, _needFindName and _isNewAndNeedToSave go into the parcel.
     */
    public boolean _selected;
    public boolean _needFindName;
    public boolean _isNewAndNeedToSave;
    public boolean _isMerged;
    public int _treeLevel;
    public boolean _isExpanded;
    public long _date;
    public long _duration;
    public Double _paidValue;
    public String email;
    public String _botRegisterLink;
    public String _extraInfo;
    public boolean _canSendMessage;
    private Integer _directChildrenCount;
    private Integer _allChildrenCount;
    /**
     * A bit mask that getPipes exposes and MessageServices.usesPipe tests; PIPE_DEFAULT and
     * PIPE_NONE are compared against it directly.
     */
    private int pipes = MessageSynchEntity.PIPE_DEFAULT;
    /**
     * Lazily filled pair in which index 0 is income and index 1 is outcome; once loaded it is
     * never refreshed by this class.
     */
    private double[] _finances;

    /**
     * Gives JSON-backed text fields their empty forms ("[]" for wishes and custom values) and
     * marks lastMeetingTime as not yet loaded with -1.
     */
    public ClientSynchEntity() {
        super();
        _canSendMessage = true;
        _selected = false;
        _date = -1;
        wishes = "[]";
        bSum = 0.0d;
        isBalanceIncome = false;
        bComments = "";
        allNotes = new ArrayList<>();
        customValuesPersisted = "[]";
        lastMeetingTime = -1;
    }

    /**
     * Repeats the default constructor's initialisation and then reads the values back in exactly
     * the order writeToParcel wrote them; a reordering on either side shifts every later value.
     */
    protected ClientSynchEntity(Parcel in) {
        super();
        _canSendMessage = true;
        _selected = false;
        _date = -1;
        wishes = "[]";
        bSum = 0.0d;
        isBalanceIncome = false;
        bComments = "";
        allNotes = new ArrayList<>();
        customValuesPersisted = "[]";
        lastMeetingTime = -1;
        id = in.readString();
        name = in.readString();
        _date = in.readLong();
        _duration = in.readLong();
        pipes = in.readInt();
        appeal = in.readString();
        categories = in.readString();
        phone = in.readString();
        // The social contacts are read as the raw string; they are parsed into JSON only on first
        // access through parseSocials.
        setSocialContacts(in.readString());
        descr = in.readString();
        leadClientId = in.readString();
        setExtras(in.readString());
        discountOld = in.readInt();
        tags = in.readString();
        rowVersion = in.readLong();
        wishes = in.readString();
        status = in.readInt();
        created = in.readLong();
        initialJson = in.readString();
        customValuesPersisted = in.readString();
        _needFindName = (in.readInt() == 1);
        _isNewAndNeedToSave = (in.readInt() == 1);
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * Writes the parsed social contacts and extras through their getters, so pending in-memory
     * changes to them are serialised rather than a stale raw string.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeLong(_date);
        dest.writeLong(_duration);
        dest.writeInt(getPipes());
        dest.writeString(appeal);
        dest.writeString(categories);
        dest.writeString(phone);
        dest.writeString(getSocialContacts());
        dest.writeString(descr);
        dest.writeString(leadClientId);
        dest.writeString(getExtras());
        dest.writeInt(discountOld);
        dest.writeString(tags);
        dest.writeLong(rowVersion);
        dest.writeString(wishes);
        dest.writeInt(status);
        dest.writeLong(created);
        dest.writeString(initialJson);
        dest.writeString(customValuesPersisted);
        dest.writeInt(_needFindName ? 1 : 0);
        dest.writeInt(_isNewAndNeedToSave ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Rebuilds both objects' extras strings first so getExtras compares current hash contents;
     * wishes, custom values and rowVersion are not part of this comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ClientSynchEntity) {
            ClientSynchEntity entity = (ClientSynchEntity) o;
            entity.buildExtras();
            buildExtras();
            return TextUtils.equals(entity.id, id) &&
                    TextUtils.equals(entity.name, name) &&
                    entity.pipes == pipes &&
                    TextUtils.equals(entity.appeal, appeal) &&
                    TextUtils.equals(entity.categories, categories) &&
                    TextUtils.equals(entity.phone, phone) &&
                    TextUtilsExt.equalsIgnoreNullForJSON(entity.getSocialContacts(), getSocialContacts()) &&
                    TextUtils.equals(entity.descr, descr) &&
                    TextUtils.equals(entity.leadClientId, leadClientId) &&
                    TextUtilsExt.equalsIgnoreNullForJSON(entity.getExtras(), getExtras()) &&
                    entity.discountOld == discountOld &&
                    TextUtils.equals(entity.tags, tags) &&
                    entity.status == status &&
                    entity.created == created;
        }
        // Objects that are not clients fall through to the inherited equals.
        return super.equals(o);
    }

    /**
     * Получение доп поля для этого типа объекта
     */
    @Override
    public List<CustomFieldEntity> getCustomFields() {
        // The unsynchronized null test avoids taking the lock once the list exists;
        // initCustomFields checks again inside its lock.
        if (customFields == null) {
            initCustomFields();
        }
        return customFields;
    }

    /**
     * Loads the stored client field definitions and, if none has the FLD_TYPE_CLIENT_INFO_CONTACTS
     * type, treats the standard set as never saved.
     */
    private synchronized static void initCustomFields() {
        if (customFields != null) {
            return;
        }
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll("client");
        //проверяем, сохранены ли ранее стандартные поля. Если не сохранены, сохраняем и вызываем рекурсивно еще раз
        for (CustomFieldEntity field : fields) {
            //Базовый признак того, что стандартные поля сохранены ранее - присутствие "контактов" в списке
            if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS) {
                customFields = fields;
                return;
            }
        }
        //здесь мы не вернулись, значит, стандартные поля не для всех сохранены
        //удаляем системные поля из полученного списка
        for(int i=fields.size()-1; i>=0; i--){
            if (fields.get(i).fldType < 0){
                fields.remove(i);
            }
        }
        // Inserting at index 0 places the twelve standard fields ahead of the user's own fields
        // before the combined list is saved.
        fields.addAll(0, getStandardFields());
        CustomFieldEntity.saveAll(fields, "client");
        customFields = fields;
        // customFields is already assigned at this point, so this recursive call returns on its
        // first check without reloading.
        initCustomFields();

    }



    /**
     * Builds the twelve built-in fields at positions 0 to 11; the last one, the info-contacts
     * field, is hidden and serves as the marker that initCustomFields looks for.
     */
    public static List<CustomFieldEntity> getStandardFields() {
        ArrayList<CustomFieldEntity> res = new ArrayList<>();
        Context context = DBTools.getContext();
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_TITLE, 0);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_PHONE, 1);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT, 2);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT, 3);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE, 4);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA, 5);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_GROUPS, 6);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_LEAD, 7);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_CONGRATS, 8);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS, 9);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS, 10);
        addFieldToList(context, res, CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS, 11).setHidden(true);
        return res;
    }

    private static CustomFieldEntity addFieldToList(Context context, List<CustomFieldEntity> res, int type, int pos) {
        CustomFieldEntity fld = new CustomFieldEntity(type, pos, getFieldName(context, type), getFieldImageName(type));
        res.add(fld);
        return fld;
    }

    /**
     * Unknown types return null here, whereas getFieldImageName throws for them, so addFieldToList
     * only works for the twelve types listed.
     */
    public static String getFieldName(Context context, int type) {
        switch (type) {
            case CustomFieldEntity.FLD_TYPE_CLIENT_TITLE:
                return context.getString(R.string.client_name_hint);
            case CustomFieldEntity.FLD_TYPE_CLIENT_PHONE:
                return context.getString(R.string.phone_hint_text_ex);
            case CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT:
                return context.getString(R.string.comments_text);
            case CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT:
                return context.getString(R.string.discount);
            case CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE:
                return context.getString(R.string.totalBalance);
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA:
                return context.getString(R.string.social_contacts);
            case CustomFieldEntity.FLD_TYPE_CLIENT_GROUPS:
                return context.getString(R.string.addClientGroups);
            case CustomFieldEntity.FLD_TYPE_CLIENT_LEAD:
                return context.getString(R.string.parent_user);
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONGRATS:
                return context.getString(R.string.wishes);
            case CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS:
                return context.getString(R.string.info_contacts);
            case CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS:
                return context.getString(R.string.address);
            case CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS:
                return context.getString(R.string.attach_text);
            default:
                return null;
        }
    }

    public static String getFieldImageName(int type) {
        switch (type) {
            case CustomFieldEntity.FLD_TYPE_CLIENT_TITLE:
                return "text";
            case CustomFieldEntity.FLD_TYPE_CLIENT_PHONE:
                return "phone";
            case CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT:
                return "comment";
            case CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT:
                return "percent";
            case CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE:
                return "scales";
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA:
                return "id";
            case CustomFieldEntity.FLD_TYPE_CLIENT_GROUPS:
                return "list";
            case CustomFieldEntity.FLD_TYPE_CLIENT_LEAD:
                return "users";
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONGRATS:
                return "gift";
            case CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS:
                return "user_add";
            case CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS:
                return "address";
            case CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS:
                return "attachment";
            default:
                throw new IllegalArgumentException("Unknown field " + type);
        }
    }

    /**
     * Clears the shared definitions so the next getCustomFields call reloads them, possibly
     * re-saving the standard set.
     */
    public static void resetCustomFields() {
        customFields = null;
    }

    /**
     * Raw map keyed by field id; getCustomFieldsValues casts it to Map of Integer to
     * CustomFieldValueEntity.
     */
    private HashMap customFieldsValues;

    @Override
    public Map<Integer, CustomFieldValueEntity> getCustomFieldsValues() {
        if (customFieldsValues == null) {
            customFieldsValues = new HashMap<Integer, CustomFieldValueEntity>();
            //это предварительное заполнение коллекции, чтобы возвращать ее сразу после
            //заполнения из внешнего источника (а не только при наличии значений)

            List<CustomFieldEntity> fields = getCustomFields();
            for (CustomFieldEntity field : fields) {
                customFieldsValues.put(field.id, null);
            }
            // Filled once per instance; later edits go through setCustomFieldValue into this same
            // cached map.
            CustomFieldsService.fillCustomFieldsValuesByObjId(getId(), customFieldsValues);
        }
        return customFieldsValues;
    }

    @Override
    public String getCustomValuesPersisted() {
        return customValuesPersisted;
    }

    /**
     * The id string must parse as an int, otherwise parseInt throws; setting null on a field with
     * no value entry is a no-op, and any other value creates or updates the entry.
     */
    @Override
    public void setCustomFieldValue(String fldIdStr, String value) {
        int fldId = Integer.parseInt(fldIdStr);
        Map<Integer, CustomFieldValueEntity> vals = getCustomFieldsValues();
        CustomFieldValueEntity fldVal = vals.get(fldId);
        if (fldVal == null && value == null) {
            return;
        }
        if (fldVal == null) {
            fldVal = new CustomFieldValueEntity();
            fldVal.fldId = fldIdStr;
            vals.put(fldId, fldVal);
        }
        fldVal.setValue(value);
    }

    public String getName(Context context) {
        if (TextUtils.isEmpty(name)) {
            return context.getString(R.string.client_name_unknown);
        } else {
            return name;
        }
    }

    public boolean isUnknown(Context context) {
        return context.getString(R.string.client_name_unknown).equals(getName(context));
    }

    /**
     * For an empty or "unknown" name, returns the whole phone string in parentheses when asked,
     * e.g. phone "111;222" gives "(111;222)".
     */
    public String getName(Context context, boolean showFirstPhone) {
        if (TextUtils.isEmpty(name) || context.getString(R.string.client_name_unknown).equals(name)) {
            String phone = getPhone();
            if (!showFirstPhone || TextUtils.isEmpty(phone)) {
                return context.getString(R.string.client_name_unknown);
            } else {
                return "(" + getPhone() + ")";
            }
        } else {
            return name;
        }
    }

    public String getPhone() {
        if (phone == null) {
            return "";
        } else {
            return phone;
        }
    }

    /**
     * Prefers the masked phone; without a phone it falls back to the stored username returned by
     * getTelegramUserName, then to "".
     */
    public String getPhoneFieldText() {
        if (!TextUtils.isEmpty(phone)) {
            return GUIUtils.maskPhone(phone);
        } else {
            String tgUserName = getTelegramUserName();
            if (!TextUtils.isEmpty(tgUserName)) {
                return tgUserName;
            } else {
                return "";
            }
        }
    }

    public String getDescr() {
        if (descr == null) {
            return "";
        } else {
            return descr;
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns the text before the first ";", so an empty phone yields "" and "111;222" yields
     * "111".
     */
    public String getSinglePhone() {
        String[] p = getPhone().split(";");
        if (p.length > 0){
            return p[0];
        } else {
            return "";
        }
    }

    /**
     * Optional keys go through addOptToJSON, while the name is always written under "n"; pipes
     * uses -1 as its omission default.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        addOptToJSON(json, "id", id);
        json.put("n", name);

        addOptToJSON(json, "y", getPipes(), -1L);
        addOptToJSON(json, "a", appeal);
        addOptToJSON(json, "c", categories);
        addOptToJSON(json, "p", phone);
        addOptToJSON(json, "e", getSocialContacts());
        addOptToJSON(json, "dc", descr);
        addOptToJSON(json, "l", leadClientId);
        addOptToJSON(json, "x", getExtras(), true);
        addOptToJSON(json, "d", discountOld);
        addOptToJSON(json, "t", tags);
        addOptToJSON(json, "s", status);
        addOptToJSON(json, "w", wishes, true);
        addOptToJSON(json, "cv", customValuesPersisted, true);
        addOptToJSON(json, "b", created);
        return json;
    }

    /**
     * Missing keys fall back to empty strings, except id (null), pipes (-1), discountOld and
     * status (0), created (0) and custom values ("[]").
     */
    @Override
    public void loadFromJSON(JSONObject json) throws JSONException {
        super.loadFromJSON(json);
        id = json.optString("id", null);
        name = json.optString("n", "");
        pipes = json.optInt("y", -1);//default mask

        appeal = optString(json, "a", "");
        categories = optString(json, "c", "");
        phone = optString(json, "p", "");
        // Replaces only the raw social string; a socialJson already parsed on this instance keeps
        // precedence in getSocialContacts.
        setSocialContacts(optString(json, "e", ""));
        descr = optString(json, "dc", "");
        leadClientId = optString(json, "l", "");
        setExtras(optString(json, "x", ""));
        discountOld = json.optInt("d", 0);
        tags = optString(json, "t", "");
        status = json.optInt("s", 0);
        created = json.optLong("b", 0);
        wishes = optString(json, "w", "");
        customValuesPersisted = optString(json, "cv", "[]");

    }

    public String toString() {
        return name == null ? getPhone() : name;
    }

    public String getId() {
        return id;
    }

    /**
     * Both finance getters share one service call that fills _finances; whichever is called first
     * loads both values.
     */
    public double getSumOutcome() {
        if (_finances == null) {
            ClientServices services = new ClientServices();
            _finances = services.getIncomeAndOutcome(id);
        }
        return _finances[1];
    }

    public double getSumIncome() {
        if (_finances == null) {
            ClientServices services = new ClientServices();
            _finances = services.getIncomeAndOutcome(id);
        }
        return _finances[0];
    }

    private long lastMeetingTime = -1;

    /**
     * -1 means not loaded; when no booking exists the cache holds 0, so the service is queried at
     * most once per instance.
     */
    public long getLastMeeting() {
        if (lastMeetingTime == -1) {
            BookingSynchEntity entity = new BookingServices().getLastBooking(this, false);
            lastMeetingTime = entity == null ? 0 : entity.endDt;
        }
        return lastMeetingTime;
    }

    /**
     * Any failure while resolving the category is saved through ErrorServices and reported as
     * null.
     */
    public PriceCategory getPriceCategory(boolean usePriceCategories) {
        try {
            return PriceCategory.getCategoryById(getPriceCategoryId(usePriceCategories), true);
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }


    /**
     * Migrates the old discount field: a non-negative discountOld is replaced by the negated
     * default category id, and the negation is undone on return, e.g. discountOld -3 returns 3.
     */
    public int getPriceCategoryIdOld(boolean usePriceCategories) {
        if (!usePriceCategories) {
            return -1;

        }
        if (discountOld >= 0) {
            //переносим значение из старой скидки
            discountOld = PriceCategory.getDefaultId() * -1;
        }
        return -1 * discountOld;

    }

    public int getPriceCategoryId(boolean usePriceCategories) {
        if (!usePriceCategories) {
            return -1;

        }
        return getPriceCategoryId();

    }

    public void setPriceCategory(PriceCategory pc) {
        setPriceCategoryId(pc == null ? null : pc.id);
    }


    public void setupDiscount(boolean usePriceCategories) {
    }

    /**
     * With price categories enabled the discount is 0; otherwise it is the larger of the
     * date-based discount and the extras discount, e.g. dates 10 and extras 15 give 15.
     */
    public double getDiscount(boolean usePriceCategories, long now) {
        if (usePriceCategories) {
            return 0;
        } else {
            //если не используется фича категорий цен - берем большую из скидки клиента и доп скидки по датам
            return Math.max(getDiscountClientDates(now), getDiscount());
        }
    }

    /**
     * берется самая большая из пересекающихся систем скидок
     */
    public int getDiscountClientDates(long date) {
        int res = 0;
        if (date == 0) {
            date = Calendar.getInstance().getTimeInMillis();
        }
        List<ClientDateSynchEntity> discounts = ClientServices.getAllClientDates(this);
        for (int i = 0; i < discounts.size(); i++) {
            ClientDateSynchEntity cl = discounts.get(i);
            if (date >= cl.startDiscount && date <= cl.endDiscount) {
                if (cl.discount > res) {
                    res = cl.discount;
                }
            }
        }
        return res;
    }

    private List<ClientCategory> categoryList;

    public List<ClientCategory> getCategories() {
        if (categoryList == null) {
            categoryList = parseCategories();
        }
        return categoryList;
    }

    /**
     * Resetting categoryList forces getCategories to reparse the new string on its next call.
     */
    public void setCategories(String categories) {
        this.categories = categories;
        categoryList = null;
    }

    /**
     * Produces the ";id;id;" form, e.g. ids 2 and 5 give ";2;5;", and an empty list gives "".
     */
    public void setCategories(List<ClientCategory> categoriesList) {
        StringBuilder builder = new StringBuilder();
        for (ClientCategory cc : categoriesList) {
            builder.append(cc.getId()).append(";");
        }
        categories = builder.length() > 0 ? (";" + builder.toString()) : "";
        categoryList = null;
    }

    private List<ClientCategory> parseCategories() {
        return ClientServices.getCategoriesByText(categories);
    }

    /**
     * Joins titles with ", " and trims the final separator, so an empty list yields "".
     */
    public String getCategoriesTitles() {
        List<ClientCategory> categories = getCategories();
        StringBuilder builder = new StringBuilder();
        for (ClientCategory category : categories) {
            builder.append(category.getTitle()).append(", ");
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 2);
        }
        return builder.toString();
    }

    /**
     * Returns ids joined by ";" without the leading and trailing separators that the categories
     * field itself uses, e.g. "2;5".
     */
    public String getCategoriesIds() {
        List<ClientCategory> categories = getCategories();
        StringBuilder builder = new StringBuilder();
        for (ClientCategory category : categories) {
            builder.append(category.id).append(";");
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Matching on ";id;" keeps id 1 from matching inside ";12;".
     */
    public boolean hasCategory(int categoryId) {
        return categories != null && categories.contains(";" + categoryId + ";");
    }

    public boolean hasCategory(String categoryId) {
        return categories != null && categories.contains(";" + categoryId + ";");
    }

    public void addCategories(List<Integer> categoriesToAdd) {
        setCategories(TextUtilsExt.updateIdStringWithListFast(categories, categoriesToAdd, true));
    }

    public void removeCategories(List<Integer> categoriesToRemove) {
        setCategories(TextUtilsExt.updateIdStringWithListFast(categories, categoriesToRemove, false));
    }

    /**
     * Appends to a string that already ends with ";" (";2;" plus 7 gives ";2;7;"); any other
     * value, including null or "", is replaced by ";7;".
     */
    public void addCategory(int categoryId) {
        if (hasCategory(categoryId)) {
            return;
        }
        if (categories != null && categories.endsWith(";")) {
            categories = categories + categoryId + ";";
        } else {
            categories = ";" + categoryId + ";";
        }
        categoryList = null;
    }

    /**
     * Drops the note wrapper from the in-memory list, then loads the note itself and asks a fresh
     * wrapper to detach the given client from it.
     */
    public void removeNoteClient(String noteId, String clientId) {
        for (int i = 0; i < allNotes.size(); i++) {
            if (TextUtils.equals(allNotes.get(i).id, noteId)) {
                allNotes.remove(i);
            }
        }
        NoteDA da = NoteDA.getInstance();
        NoteSynchEntity entity = da.getById(noteId);
        if (entity != null) {
            NoteWrapper entBack = new NoteWrapper(entity);
            entBack.removeEntity(noteId, clientId);
        }
    }


    /**
     * Replacing ";id;" with ";" keeps neighbouring separators intact, e.g. removing 2 from ";2;5;"
     * leaves ";5;".
     */
    public void removeCategory(int categoryId) {
        if (categories != null) {
            categories = categories.replace(";" + categoryId + ";", ";");
        }
        categoryList = null;
    }


    public List<Integer> getCategoryColors() {
        List<Integer> result = new ArrayList<>();
        List<ClientCategory> categoriesList = getCategories();
        // Sorts the cached list from getCategories in place by position, so that list keeps the
        // sorted order for later callers.
        Collections.sort(categoriesList, (lhs, rhs) -> {
            return lhs.position > rhs.position ? 1 : (lhs.position == rhs.position ? 0 : -1);

        });
        for (ClientCategory category : categoriesList) {
            // Categories whose color is 0 contribute nothing, so the result can be shorter than
            // the category list.
            if (category.getColor() != 0) {
                result.add(category.getColor());
            }
        }
        return result;
    }

    /**
     * Leaves an appeal that is already set untouched; otherwise the service picks one, using a
     * single-element list.
     */
    public void setupAppeal() {
        //ничего, если уже задано
        if (!TextUtils.isEmpty(appeal)) {
            return;
        }
        List<ClientSynchEntity> cles = new ArrayList<>();
        cles.add(this);
        ClientServices.checkAndPickAppeals(cles);
    }

    /**
     * Assigns a fresh UUID only when no id exists and flags the record as new so callers know to
     * save it.
     */
    public void initWithUID() {
        if (getId() == null) {
            id = MathUtils.getNewUUID();
            _isNewAndNeedToSave = true;
        }
    }

    public void setDiscountOld1(int discountPercent) {
        this.discountOld = discountPercent;
    }

    /**
     * For an empty or unknown name the letter comes from index 1 of the unknown-name resource
     * string, not index 0.
     */
    public String get1CharName(Context context) {
        String res;
        if (name == null || "".equals(name) || name.equals(context.getString(R.string.client_name_unknown))) {
            res = context.getString(R.string.client_name_unknown).charAt(1) + "";
        } else {
            res = name.charAt(0) + "";
        }
        return res.toUpperCase();
    }

    /**
     * Color follows the client id, then the stored messenger id, and finally the theme's default
     * description color.
     */
    public int getUserColorId() {
        if (TextUtils.isEmpty(id)) {
            String tgId = getTelegramId();
            if (!TextUtils.isEmpty(tgId)) {
                return getColorByLongId(tgId);
            } else {
                return GUIUtils.getThemeColor(GnomApplication.getInstance().getApplicationContext(), R.attr.fore_color_descr_def);
            }
        } else {
            return getColorByLongId(id);
        }
    }

    /**
     * Reads the first eight bytes of the id as a long; any exception, such as an id shorter than
     * eight bytes or a negative remainder producing a negative index, falls back to the theme
     * color.
     */
    private int getColorByLongId(String id) {
        int res;
        try {
            byte[] bytes = id.getBytes();
            long dd = ByteBuffer.wrap(bytes).asLongBuffer().get();
            res = colorIds[(int) (dd % colorIds.length)];
        } catch (Exception e) {
            res = GUIUtils.getThemeColor(GnomApplication.getInstance().getApplicationContext(), R.attr.fore_color_descr_def);
        }
        return res;
    }

    /**
     * Unlike equals, also compares wishes and custom field values, and returns false rather than
     * delegating for objects that are not clients.
     */
    @Override
    public <T extends IEntity> boolean equalsFull(T o) {
        if (o instanceof ClientSynchEntity) {
            ClientSynchEntity entity = (ClientSynchEntity) o;
            entity.buildExtras();
            buildExtras();
            return
                    TextUtilsExt.equalsIgnoreNull(id, entity.id) &&
                            TextUtilsExt.equalsIgnoreNull(name, entity.name) &&
                            pipes == entity.pipes &&
                            TextUtilsExt.equalsIgnoreNull(appeal, entity.appeal) &&
                            TextUtilsExt.equalsIgnoreNull(categories, entity.categories) &&
                            TextUtilsExt.equalsIgnoreNull(phone, entity.phone) &&
                            TextUtilsExt.equalsIgnoreNullForJSON(getSocialContacts(), entity.getSocialContacts()) &&
                            TextUtilsExt.equalsIgnoreNull(descr, entity.descr) &&
                            TextUtilsExt.equalsIgnoreNull(leadClientId, entity.leadClientId) &&
                            TextUtilsExt.equalsIgnoreNullForJSON(getExtras(), entity.getExtras()) &&
                            discountOld == entity.discountOld &&
                            TextUtilsExt.equalsIgnoreNull(tags, entity.tags) &&
                            status == entity.status &&
                            created == entity.created &&
                            TextUtilsExt.equalsIgnoreNull(wishes, entity.wishes) &&
                            CustomFieldsService.compareCustomFields(this, entity);
        } else {
            return false;
        }
    }


    /**
     * Yields at most one address, from the social contacts' email key.
     */
    @Override
    public String[] getShareEmail() {
        List<String> res = new ArrayList<>();
        String email = getEmail();
        if (!TextUtils.isEmpty(email)) {
            res.add(email);
        }
        return res.toArray(new String[]{});
    }

    @Override
    public String getShareFullText() {
        return "";
    }

    @Override
    public String getShareShortDescription() {
        Context context = DBTools.getContext();
        return getName(context) + ", " + getPhone();
    }

    /**
     * @return Возвращает пары - файл + идентификтор вложения в облаке
     */
    @SuppressWarnings("unchecked")
    public List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> res = new ArrayList<>();
        try {
            HashMap extrasHash = getExtrasHash();
            String attchStr = (String) extrasHash.get("attc");
            if (TextUtils.isEmpty(attchStr)) {
                return res;
            }
            JSONObject attchJson = new JSONObject(attchStr);
            Iterator<String> keys = attchJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("v".equals(key)) {
                    for (String v : Arrays.asList(attchJson.getString("v").split(";"))) {
                        res.add(new Pair<>(v, ""));
                    }
                } else {
                    res.add(new Pair<>(key, attchJson.optString(key, "")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Wrappers may hold only a note id until their entity is requested; getNoteAt and getAllNotes
     * call getEntity on them.
     */
    private ArrayList<NoteWrapper> allNotes = new ArrayList<>();

    public int getNotesCount() {
        return allNotes.size();
    }

    /**
     * A wrapper whose note cannot be loaded is removed here, so the count drops and later
     * positions shift down by one.
     */
    public NoteSynchEntity getNoteAt(int position) {
        if (allNotes.size() <= position) {
            return null;
        }
        NoteSynchEntity note = allNotes.get(position).getEntity();
        if (note == null)
        {
            allNotes.remove(position);
        }
        return note;
    }

    /**
     * Replaces an existing wrapper with the same note id (the last match, if several) or appends a
     * new one.
     */
    public void addNote(NoteSynchEntity note) {
        if (note == null) {
            return;
        }
        NoteWrapper nw = new NoteWrapper(note);
        int replaceIndex = -1;
        for (int i = 0; i < allNotes.size(); i++) {
            if (TextUtils.equals(allNotes.get(i).id, note.id)) {
                replaceIndex = i;
            }
        }
        if (replaceIndex == -1)
            allNotes.add(nw);
        else
            allNotes.set(replaceIndex, nw);
    }

    /**
     * Replaces the whole list with id-only wrappers and skips empty ids.
     */
    public void setNoteIds(List<String> noteIds) {
        allNotes = new ArrayList<>();
        for (String noteId : noteIds) {
            if (TextUtils.isEmpty(noteId)) {
                continue;
            }
            allNotes.add(new NoteWrapper(noteId));
        }
    }

    /**
     * Skips notes that cannot be loaded without removing their wrappers, unlike getNoteAt.
     */
    public List<NoteSynchEntity> getAllNotes()
    {
        List<NoteSynchEntity> res = new ArrayList<>();
        for (int i=0; i< allNotes.size(); i++)
        {
            NoteSynchEntity note = allNotes.get(i).getEntity();
            if (note != null)
            {
                res.add(note);
            }
        }
        return res;
    }


    @SuppressWarnings("unchecked")
    public void setAttachmentsList(List<Pair<String, String>> attachmentsMap) {
        if (attachmentsMap == null || attachmentsMap.size() == 0) {
            (getExtrasHash()).put("attc", "");
        } else {
            try {
                JSONObject json = new JSONObject();
                for (Pair<String, String> val : attachmentsMap) {
                    json.put(val.first, val.second);
                }
                (getExtrasHash()).put("attc", json.toString());
            } catch (Exception e) {
            }
        }
    }


    /**
     * Sets the cloud id of the first attachment with that file name and rewrites the whole
     * attachment entry; an empty name or id does nothing.
     */
    @Override
    public void setAttachmentDriveId(String fileName, String driveId) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(driveId)) {
            return;
        }
        List<Pair<String, String>> files = getAttachmentsList();
        for (int i = 0; i < files.size(); i++) {
            Pair<String, String> val = files.get(i);
            if (TextUtils.equals(val.first, fileName)) {
                files.set(i, new Pair<>(val.first, driveId));
                break;
            }
        }
        setAttachmentsList(files);
    }

    /**
     * buildExtras must run first so the extras string written to the database reflects the current
     * hash.
     */
    @Override
    public void updateAttachments() {
        buildExtras();
        ClientsDA.getInstance().updateExtras(id, getExtras());
    }

    /**
     * Builds the greeting from the email start text, adds the appeal when present and ends with
     * "!".
     */
    public String getAppeal() {
        StringBuilder builder = new StringBuilder();
        Context context = DBTools.getContext();
        builder.append(context.getResources().getString(R.string.email_start_text));
        if (!TextUtils.isEmpty(appeal)) {
            builder.append(" ").append(appeal);
        }
        builder.append("!");
        return builder.toString();

    }

    private GeoObject geoObject;

    /**
     * Parses the extras "geo" entry once per instance; a missing entry or a parse error both yield
     * an empty GeoObject, which stays cached.
     */
    @Override
    @SuppressWarnings("unchecked")
    public GeoObject getGeoObject() {

        if (geoObject == null) {
            HashMap extrasHash = getExtrasHash();
            String geoStr = (String) extrasHash.get("geo");
            if (geoStr == null) {
                if (geoObject == null) {
                    geoObject = new GeoObject();
                }
                return geoObject;
            }
            try {
                JSONObject json = new JSONObject(geoStr);
                // Reads text from "t", latitude from "a", longitude from "g" and the flag from
                // "f", where only the value 1 counts as true.
                geoObject = new GeoObject(json.getString("t"), json.optDouble("a", 0),
                        json.optDouble("g", 0), json.optInt("f", 0) == 1);
            } catch (JSONException e) {
                if (geoObject == null) {
                    geoObject = new GeoObject();
                }
            }
        }
        return geoObject;
    }

    @Override
    public void updateGeoObject(String text, double lat, double lng) {
        GeoObject go = getGeoObject();
        go.text = text;
        go.lat = lat;
        go.lng = lng;
        updateGeoObject();
    }

    @Override
    public void updateGeoObject(String text) {
        getGeoObject().text = text;
        updateGeoObject();
    }

    /**
     * Writes the cached object back into the extras hash, storing "" when it is empty.
     */
    @SuppressWarnings("unchecked")
    public synchronized void updateGeoObject() {
        if (getGeoObject().isEmpty()) {
            HashMap extrasHash = getExtrasHash();
            extrasHash.put("geo", "");
        } else {
            JSONObject json = new JSONObject();
            fillGeoJSON(json, getGeoObject());
            (getExtrasHash()).put("geo", json.toString());
        }
    }


    /**
     * Writes text and coordinates only; the "f" flag read by getGeoObject is not written here.
     */
    private void fillGeoJSON(JSONObject json, GeoObject geoObject) {
        try {
            json.put("t", geoObject.getText());
            json.put("a", geoObject.getLatitude());
            json.put("g", geoObject.getLongitude());
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * The column order here must match getValues cell by cell: twelve fixed columns, then each
     * custom field with a non-negative type.
     */
    @Override
    public ICell[] getHeaders(Context context) {
        List<ICell> res = new ArrayList<>();
        res.add(ExportUtils.getCell("Name", "s", "b"));
        res.add(ExportUtils.getCell("Appeal", "s", "b"));
        res.add(ExportUtils.getCell("Phone", "s", "b"));
        res.add(ExportUtils.getCell("Address", "s", "b"));
        res.add(ExportUtils.getCell("Email", "s", "b"));
        res.add(ExportUtils.getCell("Income", "m", "b"));
        res.add(ExportUtils.getCell("Outcome", "m", "b"));
        res.add(ExportUtils.getCell("Balance", "m", "b"));
        res.add(ExportUtils.getCell("Groups", "s", "b"));
        // The setting decides whether this column is titled Price or Discount, which getValues
        // mirrors through getPriceCategory.
        if (SettingsServices.getBool("prefs_price_cat", false)) {
            res.add(ExportUtils.getCell("Price", "s", "b"));
        } else {
            res.add(ExportUtils.getCell("Discount", "m", "b"));
        }
        res.add(ExportUtils.getCell("Comments", "s", "b"));
        res.add(ExportUtils.getCell("Date", "s", "b"));

        List<CustomFieldEntity> customFields = getCustomFields();
        for (CustomFieldEntity fld : customFields)
        {
            if (fld.fldType < 0) //пропускаем стандартные поля (по ним выше экспорт идет)
            {
                continue;
            }
            res.add(ExportUtils.getCell(fld.getTitle(), CustomFieldsService.customFldTypeToExportType(fld.fldType), "b"));
        }
        return res.toArray(new ICell[res.size()]);
    }

    /**
     * Returns a single row whose cells follow the order of getHeaders.
     */
    @Override
    public List<ICell[]> getValues(Context context) {
        List<ICell[]> res = new ArrayList<>();
        GeoObject go = getGeoObject();
        List<ICell> rows = new ArrayList<>();
        rows.add(ExportUtils.getCell(name, "", ""));
        rows.add(ExportUtils.getCell(appeal, "", ""));
        //телефон и email не выгружаются для маркетолога
        rows.add(ExportUtils.getCell(ChildAccountEntity.getCurrent().isMarketolog() ? "" : getPhone(), "", ""));
        rows.add(ExportUtils.getCell(go == null ? "" : go.getText(), "", ""));
        rows.add(ExportUtils.getCell(ChildAccountEntity.getCurrent().isMarketolog() ? "" : getEmail(), "", ""));
        rows.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", getSumIncome()), "", ""));
        rows.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", getSumOutcome()), "", ""));
        // The Balance column uses the available balance, not getBalance.
        rows.add(ExportUtils.getCell(String.format(Locale.US, "%.2f", ClientBalanceServices.getClientAvailableBalance(id, null)), "", ""));
        rows.add(ExportUtils.getCell(getCategoriesTitles(), "", ""));
        PriceCategory pc = getPriceCategory(SettingsServices.getBool("prefs_price_cat", false));
        // A null category falls back to the numeric discount; a negative category id gives an
        // empty cell, any other id its title.
        if (pc != null) {
            if (pc.id < 0) {
                //скидка (старая)
                rows.add(ExportUtils.getCell());
            } else {
                rows.add(ExportUtils.getCell(pc.getTitle(), "", ""));
            }
        } else {
            rows.add(ExportUtils.getCell(String.valueOf(getDiscount(false, 0)), "", ""));
        }
        rows.add(ExportUtils.getCell(getDescr(), "", ""));
        rows.add(ExportUtils.getCell(DateUtils.toShortDateTime(getLastMeeting()), "", ""));
        List<CustomFieldEntity> customFields = getCustomFields();
        Map<Integer, CustomFieldValueEntity> values = getCustomFieldsValues();
        for (CustomFieldEntity fld : customFields)
        {
            if (fld.fldType < 0) //пропускаем стандартные поля (по ним выше экспорт идет)
            {
                continue;
            }
            CustomFieldValueEntity value = values.get(fld.id);
            if (value == null || TextUtils.isEmpty(value.getValue()))
            {
               rows.add(ExportUtils.getCell());
            }
            else
            {
                // Values of other types are exported as stored; an unparsable or zero date gives
                // an empty cell.
                if (fld.fldType == CustomFieldEntity.FLD_TYPE_DATE)
                {
                    long date = GUIUtils.safeParseL(value.getValue(), 0L);
                    if (date == 0L)
                    {
                        rows.add(ExportUtils.getCell());
                    }
                    else
                    {
                        // Date fields (type 5) are shifted by the zone offset at that instant,
                        // daylight saving included. For example, at UTC+3, 0 plus 10,800,000 ms is
                        // exported as 10800000.
                        rows.add(ExportUtils.getCell(String.valueOf(date + DateUtils.getCurrentTimeZone().getOffset(date)), "", ""));
                    }
                }
                else
                {
                    rows.add(ExportUtils.getCell(value.getValue(), "", ""));
                }
            }
        }
        res.add(rows.toArray(new ICell[rows.size()]));
        return res;
    }

    /**
     * Cached after the first query until clearChildren is called.
     */
    public int getChildrenCount() {
        if (_directChildrenCount == null) {
            _directChildrenCount = new ClientServices().getChildrenCount(getId());
        }
        return _directChildrenCount;
    }

    /**
     * The first call's filter arguments determine the cached count, and later calls with other
     * filters return it unchanged until clearChildren.
     */
    public int getAllChildrenCount(String includeCategories, String excludeCategories) {
        if (_allChildrenCount == null) {
            _allChildrenCount = new ClientServices().getAllChildrenCount(getId(), includeCategories, excludeCategories);
        }
        return _allChildrenCount;
    }

    public void clearChildren() {
        _allChildrenCount = null;
        _directChildrenCount = null;
    }

    /**
     * An empty or null filter string means no condition of that kind.
     */
    public boolean isFitToCategoryFilter(String applyCategories, String excludeCategories) {
        String[] applyArr = TextUtils.isEmpty(applyCategories) ? new String[0] : applyCategories.split(";");
        String[] dontApplyArr = TextUtils.isEmpty(excludeCategories) ? new String[0] : excludeCategories.split(";");
        return isFitToCategoryFilter(applyArr, dontApplyArr);
    }

    /**
     * With no include list every client passes unless excluded, e.g. include {} and exclude {"3"}
     * rejects only clients in category 3.
     */
    public boolean isFitToCategoryFilter(String applyCategories[], String excludeCategories[]) {
        //здесь применяется условие ИЛИ для условий - т.е. если указаны 2 категории как positive, то в эту группу
        //попадают клиенты с хотя бы одной из категорий.
        //И условие И - для исключающих категорий. Т.е. указываем 2 категории как negative, и в группу попадает только
        //клиент, у которого нет ни одной из указанных данных категорий
        boolean showPositive = applyCategories.length == 0;
        for (int i = 0; i < applyCategories.length; i++) {
            if (hasCategory(applyCategories[i])) {
                showPositive = true;
                break;
            }
        }
        for (int i = 0; i < excludeCategories.length; i++) {
            if (hasCategory(excludeCategories[i])) {
                return false;
            }
        }
        return showPositive;

    }

    /**
     * Strips all whitespace before splitting, so "111 22;333" gives "11122" and "333".
     */
    public String[] getAllPhones() {
        if (TextUtils.isEmpty(phone)) {
            return new String[]{};
        }
        String p = phone.replaceAll("[\\s]", "");
        return p.split(";");
    }

    /**
     * Removes the number together with its trailing ";" first, then any remaining bare occurrence;
     * spaces are stripped from the whole string as well.
     */
    public void removePhone(String phoneToRemove) {
        if (TextUtils.isEmpty(phoneToRemove)) {
            return;
        }
        if (phone != null) {
            phone = phone.replaceAll(" ", "").replace(phoneToRemove + ";", "").replace(phoneToRemove, "");
        }
    }

    public String getEvernoteData() {
        return getExtrasHash().get("ev");
    }

    public void setEvernoteData(String evernoteData) {
        setExtrasString("ev", evernoteData);
    }

    public String getTelegramUserNameOld() {
        HashMap extrasHash = getExtrasHash();
        String str = (String) extrasHash.get("tg");
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(str);
            return json.optString("n");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * PIPE_DEFAULT shows the default label; otherwise the titles of all used channels are joined,
     * or the do-not-send label when none is used.
     */
    public String getPipesText(Context context) {
        if (getPipes() == MessageSynchEntity.PIPE_DEFAULT) {
            return context.getString(R.string.by_default);
        } else {
            int[] allChannels = MessageServices.getAllChannels();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < allChannels.length; i++) {
                int ch = allChannels[i];
                if (usesPipe(ch)) {
                    builder.append(MessageServices.getChannelTitleById(context, ch)).append(", ");
                }
            }
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 2);
            } else {
                builder.append(context.getString(R.string.dont_send));
            }
            return builder.toString();
        }
    }

    @Override
    public boolean isDeleted() {
        return status == STATUS_DELETED;
    }

    /**
     * Normalises each number, drops those that correction returns as null, and removes duplicates
     * while keeping first-seen order.
     */
    public void checkPhones() {
        HashSet<String> added = new HashSet<>();
        ArrayList<String> res = new ArrayList<>();
        String[] p = getAllPhones();
        for (String aP : p) {
            String correctedPhone = PhoneUtils.correctPhoneNumber(aP);
            if (correctedPhone != null && !added.contains(correctedPhone)) {
                res.add(correctedPhone);
                added.add(correctedPhone);
            }
        }
        phone = res.size() == 0 ? "" : TextUtils.join(";", res.toArray(new String[res.size()]));
    }

    public boolean isBlackListed() {
        return hasCategory(ClientCategory.BlackListId);
    }

    /**
     * Stored as "code;millis" so getRegisterCode can check its age.
     */
    public void setBotRegisterCode(String code) {
        setExtrasString("bc", code + ";" + System.currentTimeMillis());
    }

    public String getActiveRegisterCode() {
        return getRegisterCode(false);
    }

    public boolean hasRegisterCode() {
        return !TextUtils.isEmpty(getRegisterCode(true));
    }

    //получение кода регистрации клиента, хранится в виде код;время_генерации.
    //без ignoreTime код действителен 3 часа с момента генерации
    private String getRegisterCode(boolean ignoreTime) {
        // The limit is 3 * 60 * 60 * 1000 = 10,800,000 ms; a missing or malformed time part
        // returns null unless ignoreTime skips the check.
        HashMap extrasHash = getExtrasHash();
        String str = (String) extrasHash.get("bc");
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        try {
            String[] parts = str.split(";");
            String code = parts[0];
            if (!ignoreTime) {
                long time = Long.parseLong(parts[1]);
                if (System.currentTimeMillis() - time > 3 * 60 * 60 * 1000) {
                    return null;
                }
            }
            return code;
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean usesPipe(int pipeId) {
        return MessageServices.usesPipe(getPipes(), pipeId);

    }

    public boolean usesAnyPipe() {
        return getPipes() != MessageSynchEntity.PIPE_NONE;
    }

    //pipes = -1; default mask
    public int getPipes() {
        return pipes;
    }

    public void setPipes(int pipes) {
        this.pipes = pipes;
    }

    /**
     * Null or empty input removes the key; otherwise the ids are joined with ";" and the final
     * separator is trimmed.
     */
    public void setInfoContacts(List<ClientSynchEntity> clients) {
        if (clients == null || clients.size() == 0) {
            getExtrasHash().remove("info_contacts");
        } else {
            //здесь просто список идентификаторов через ";"
            StringBuilder builder = new StringBuilder();
            for (ClientSynchEntity cle : clients) {
                builder.append(cle.id).append(";");
            }
            builder.setLength(builder.length() - 1);
            getExtrasHash().put("info_contacts", builder.toString());
        }
    }

    /**
     * Uses replaceAll, so the id is treated as a regular expression; an absent key is written back
     * as null.
     */
    public void removeInfoContact(ClientSynchEntity ce) {
        if (ce == null || TextUtils.isEmpty(ce.id)) {
            return;
        }
        String str = getExtrasHash().get("info_contacts");
        String newValue;
        if (str == null || !str.contains(ce.id)) {
            newValue = str;
        } else {
            newValue = str.replaceAll(ce.id + ";", "").replaceAll(ce.id, "");
        }
        setExtrasString("info_contacts", newValue);
    }


    /**
     * An absent key yields an empty list, while an empty stored string yields one empty id.
     */
    public List<String> getInfoContactIds() {
        HashMap extrasHash = getExtrasHash();
        String str = (String) extrasHash.get("info_contacts");
        List<String> res = new ArrayList<>();
        if (str == null) {
            return res;
        }
        res.addAll(Arrays.asList(str.split(";")));
        return res;
    }

    public List<ClientWrapper> getInfoContactContainers() {
        List<String> ids = getInfoContactIds();
        List<ClientWrapper> result = new ArrayList<>();
        for (String id : ids) {
            result.add(new ClientWrapper(id));
        }
        return result;
    }

    public double getBonuses() {
        return getExtrasDouble("bn", 0.0);
    }

    public void setBonuses(double val) {
        setExtrasDouble("bn", val);
    }

    public double getDiscount() {
        return getExtrasDouble("d", 0.0);
    }

    public void setDiscount(Double val) {
        setExtrasDouble("d", val);
    }

    /**
     * Integer.MIN_VALUE marks an absent extras value and is replaced by the default price category
     * id.
     */
    public int getPriceCategoryId() {
        int defPriceCatId = Integer.MIN_VALUE;
        int result = getExtrasInt("pc", defPriceCatId);
        if (result == defPriceCatId) {
            result = PriceCategory.getDefaultId();
        }
        return result;
    }

    public void setPriceCategoryId(Integer val) {
        setExtrasInt("pc", val);
    }

    /**
     * Takes the schema of the first category, in list order, that has one; otherwise returns a
     * default schema.
     */
    public BonusSchema getBonusSchema() {
        List<ClientCategory> cats = getCategories();
        for (ClientCategory cc : cats) {
            if (!TextUtils.isEmpty(cc.bonusSchema)) {
                return new BonusSchema(cc.bonusSchema);
            }
        }
        return new BonusSchema();
    }

    /**
     * Falls back from the client's appeal to the common appeal setting and then to the resource
     * text, treating an empty or unknown-name value as missing at each step.
     */
    public String getFinalAppeal(Context context) {
        String res = appeal;
        if (res == null || "".equals(res) || res.equals(context.getString(R.string.client_name_unknown))) {
            res = SettingsServices.get("common_appeal",
                    context.getString(R.string.prefs_sendSMS_notification_common_appeal_text));
        }
        if (res == null || "".equals(res) || res.equals(context.getString(R.string.client_name_unknown))) {
            res = context.getString(R.string.prefs_sendSMS_notification_common_appeal_text);
        }
        return res;
    }

    public String getSnapInfo(Context context) {
        // A missing template, one starting with ";", or a short one ending with ";" is replaced by
        // the default and saved back to settings.
        String partsS = SettingsServices.get("lpanel_data", null);
        if (partsS == null || partsS.startsWith(";")
                || (partsS.length() < 15 && partsS.endsWith(";"))) {
            partsS = ClientServices.getDefaultSnapTemplate(context);
            SettingsServices.set("lpanel_data", partsS);
        }
        BookingSynchEntity nextBref = new BookingServices().getNearestBooking(this);
        BookingSynchEntity lastBref = new BookingServices().getLastBooking(this, true);
        // Without an upcoming booking the last booking is shown as the next one, and it is then
        // cleared as "last" so it is not shown twice.
        if (nextBref == null) {
            nextBref = lastBref;
        }
        if (nextBref != null && lastBref != null && TextUtils.equals(lastBref.id, nextBref.id)) {
            lastBref = null;
        }
        StringBuilder sb = new StringBuilder();
        // Each "[name]rest" segment passes the text before "]" to getSnapValue and appends the
        // text after it unchanged.
        String[] parts = partsS.split("\\[");
        for (String part : parts) {
            String[] vals = part.split("]");
            if (vals == null || vals.length == 0) {
                continue;
            }
            sb.append(ClientServices.getSnapValue(context, vals[0], nextBref, this, lastBref));
            if (vals.length > 1) {
                sb.append(vals[1]);
            }
        }
        // Collapses repeated spaces and blank lines left by empty values.
        return sb.toString().replaceAll("[ ]+", " ").replaceAll("[\n]+", "\n").trim();
    }


    private Double balanceValue;
    private Double availableBalance;

    public double getBalance() {
        if (balanceValue == null) {
            balanceValue = ClientBalanceServices.getClientBalance(id, null);
        }
        return balanceValue;
    }

    /**
     * The first call's booking id determines the cached value until resetBalance.
     */
    public double getAvailableBalance(String clientBookingId) {
        if (availableBalance == null) {
            availableBalance = ClientBalanceServices.getClientAvailableBalance(id, clientBookingId);
        }
        return availableBalance;
    }

    public void resetBalance() {
        availableBalance = balanceValue = null;
    }

    public String getEmailOld() {
        return email;
    }

    public void setEmailOld(String email) {
        this.email = email;
    }

    /**
     * Raw social JSON text; once parseSocials has built socialJson, that object is the source of
     * truth and getSocialContacts reserialises it.
     */
    private String socials;

    public String getEmail() {
        parseSocials();
        return socialJson.optString(SOCIAL_TYPE_EMAIL, "");
    }

    /**
     * The stamp is a day id; data older than 86,400,000 ms (one day), a missing stamp or an
     * unparsable one all allow an update.
     */
    public boolean canUpdateTgData() {
        parseSocials();
        String tgStamp = socialJson.optString(SOCIAL_TYPE_TELEGRAM_UPDATED, "");
        if (TextUtils.isEmpty(tgStamp)) {
            return true;
        }
        try {
            int dayId = Integer.parseInt(tgStamp);
            long ageMillis = System.currentTimeMillis() - DateUtils.convertDayIdToTicks(dayId);
            return ageMillis > 86400000L;
        } catch (Exception ex) {
            return true;
        }
    }

    public String getTelegramId() {
        parseSocials();
        String res = socialJson.optString(SOCIAL_TYPE_TELEGRAM_ID, "");
        // The literal text "null" stored under this key is treated as absent.
        if ("null".equals(res)) {
            return "";
        } else {
            return res;
        }
    }

    /**
     * Returns 0 when the id is empty or not a valid long.
     */
    public long getTelegramIdVal() {
        long value = 0;
        try {
            String str = getTelegramId();
            if (!TextUtils.isEmpty(str)) {
                value = Long.parseLong(str);
            }
        } catch (Exception ex) {
            //OK
        }
        return value;

    }

    public String getInstagramId() {
        parseSocials();
        return socialJson.optString(SOCIAL_TYPE_INSTAGRAM, "");
    }

    public String getTelegramUserName() {
        parseSocials();
        return socialJson.optString(SOCIAL_TYPE_TELEGRAM_NAME, "");
    }

    public String getTelegramDisplayName() {
        parseSocials();
        return socialJson.optString(SOCIAL_TYPE_TELEGRAM_DISPLAY_NAME, "");
    }

    public String getMaxUserName() {
        parseSocials();
        return socialJson.optString(SOCIAL_TYPE_MAX, "");
    }

    public void setEmail(String email) {
        setEmail(email, false);
    }

    /**
     * When asked, appends the replaced address and today's date to bComments, unless the address
     * is unchanged ignoring case or already mentioned there.
     */
    public void setEmail(String email, boolean addOldToComments) {
        if (addOldToComments) {
            try {
                String oldEmail = getEmail();
                if (!TextUtils.isEmpty(oldEmail)
                        && (TextUtils.isEmpty(email) || !TextUtils.equals(oldEmail.toLowerCase(), email.toLowerCase()))
                        &&
                        (TextUtils.isEmpty(bComments) || !bComments.toLowerCase().contains(oldEmail.toLowerCase()))) {
                    bComments = bComments + "\n" + oldEmail + " " + DBTools.getContext().getString(R.string.date_to) + " " + DateUtils.toShortDate(System.currentTimeMillis());
                }
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }
        setSocial(SOCIAL_TYPE_EMAIL, email);
    }

    /**
     * An empty value or the text "null" removes the key instead of storing it.
     */
    public void setSocial(String socialId, String value) {
        parseSocials();
        try {
            if (TextUtils.isEmpty(value) || "null".equals(value)) {
                socialJson.remove(socialId);
            } else {
                socialJson.put(socialId, value);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Copies through toString so the two clients do not share one JSON object; if the source was
     * never parsed, this client's own raw string is parsed on next access.
     */
    public void copySocial(ClientSynchEntity cle) {
        try {
            if (cle.socialJson == null) {
                socialJson = null;
            } else {
                socialJson = new JSONObject(cle.socialJson.toString());
            }
        } catch (JSONException ex) {
            // OK
        }
    }

    public String getSocial(String socialId, String def) {
        parseSocials();
        return socialJson.optString(socialId, def);
    }

    /**
     * Instagram and the tgUsername key get an "@" prefix when non-empty.
     */
    public String getSocialText(String socialId, String def) {
        String value = getSocial(socialId, def);
        if (TextUtilsExt.contains(new String[]{SOCIAL_TYPE_INSTAGRAM, SOCIAL_TYPE_TELEGRAM_NAME}, socialId) && !TextUtils.isEmpty(value)) {
            value = "@" + value;
        }
        return value;
    }

    private JSONObject socialJson;

    /**
     * Parses once; invalid or empty text yields an empty object, so later writes replace the
     * unparsable content when reserialised.
     */
    private void parseSocials() {
        if (socialJson == null) {
            try {
                socialJson = TextUtils.isEmpty(socials) ? new JSONObject() : new JSONObject(socials);
            } catch (JSONException e) {
                socialJson = new JSONObject();
            }
        }
    }

    public void setSocialContacts(String socialContacts) {
        socials = socialContacts;
    }

    public String getSocialContacts(){
        if (socialJson != null){
            socials = socialJson.toString();
        }
        return socials;
    }

    /**
     * Moves the old email field into socials; a bare address without a leading "{" becomes
     * {"email":...}, and true is returned only for that conversion.
     */
    public boolean checkEmailField() {
        if (!TextUtils.isEmpty(getEmailOld())) {
            socials = getEmailOld();
            setEmailOld("");
        }
        if (!TextUtils.isEmpty(socials)) {
            if (!socials.startsWith("{") && socials.contains("@")) {
                try {
                    socials = new JSONObject().put(SOCIAL_TYPE_EMAIL, socials).toString();
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Only the instagram key is taken from the input, and without overwrite it fills only an empty
     * value; parse errors are ignored.
     */
    public void addSocialData(String extraData, boolean overwrite) {
        if (TextUtils.isEmpty(extraData)) {
            return;
        }
        try {
            JSONObject data = new JSONObject(extraData);
            String instaId = data.optString(SOCIAL_TYPE_INSTAGRAM);
            if (!TextUtils.isEmpty(instaId)) {
                if (overwrite || TextUtils.isEmpty(getSocial(SOCIAL_TYPE_INSTAGRAM, ""))) {
                    setSocial(SOCIAL_TYPE_INSTAGRAM, instaId);
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Names from resources are compared after isEqualFieldName strips their first and last
     * characters; an unmatched name returns "[fieldName]" so the placeholder stays visible.
     */
    public String getValueTextByFieldName(Context context, String fieldName, BookingSynchEntity aBref, boolean forUser) {
        if (isEqualFieldName(context.getString(R.string.prefs_sendSMS_name_text), fieldName)) {
            return getFinalAppeal(context).trim();
        }
        if (context.getString(R.string.comments_text).equals(fieldName)) {
            return getDescr();
        }
        if (context.getString(R.string.phone).equals(fieldName)) {
            return getPhone();
        }
        if ("Email".equals(fieldName)) {
            return getEmail();
        }
        if (context.getString(R.string.address).equals(fieldName)) {
            return getGeoObject().getText();
        }
        if (context.getString(R.string.bonuses).equals(fieldName)) {
            if (BonusServices.useBonuses()) {
                double bVal = BonusDA.getInstance().getBonusesForClient(id);
                return bVal == 0 ? "0" : MathUtils.toMoney(bVal);
            } else {
                return "";
            }
        }
        if (context.getString(R.string.totalBalance).equals(fieldName)) {
            if (SettingsServices.getUseBalance() != ClientBalanceServices.TYPE_NONE) {
                double bVal = ClientBalanceServices.getClientAvailableBalance(id, null);
                return bVal == 0 ? "0" : MathUtils.toMoney(bVal);
            } else {
                return "";
            }
        }
        if (isEqualFieldName(context.getString(R.string.prefs_sendSMS_cost_text), fieldName) && aBref != null) {
            // A single-client booking returns the booking income; otherwise the client's own
            // income is multiplied by its count.
            if (aBref.getClientsCount() == 1) {
                return "" + MathUtils.toMoney(aBref.getIncome());
            }
            BookingSynchEntity.ClientData cd = aBref.getClientsCosts().get(id);
            if (cd != null) {
                return "" + MathUtils.toMoney(cd.income * cd.getCount());
            }
        }

        if (isEqualFieldName("[" + context.getString(R.string.participants) + "]", fieldName) && aBref != null) {
            return "" + aBref.getCountOfClient(this);
        }

        HashMap<String, CustomFieldEntity> hashForTemplates = CustomFieldsService.getCustomFieldHashForTemplates("client", "");
        for (String key : hashForTemplates.keySet()) {
            if (isEqualFieldName(key, fieldName)) {
                CustomFieldValueEntity val = getCustomFieldsValues().get(hashForTemplates.get(key).id);
                CharSequence formattedText = val == null ? "" : val.getFormattedText(context, hashForTemplates.get(key).fldType, forUser);
                return formattedText == null ? "" : formattedText.toString();
            }
        }
        return "[" + fieldName + "]";

    }

    /**
     * Drops the first and last characters of val1, e.g. "[cost]" matches "cost".
     */
    private boolean isEqualFieldName(String val1, String val2) {
        return val1.substring(1, val1.length() - 1).equals(val2);//first and last symbols should be cut off
    }

    /**
     * Keeps cleaned numbers longer than three characters that were absent before the call; the
     * check is against the numbers captured before the loop, so a number repeated within the input
     * is appended each time.
     */
    public void addPhones(String phones) {
        if (TextUtils.isEmpty(phones)) {
            return;
        }
        String[] selfPhones = getAllPhones();
        String[] newPhones = phones.split(";");
        for (String s : newPhones) {
            String correctedPhone = PhoneUtils.cleanPhoneNumber(s);
            if (!TextUtils.isEmpty(correctedPhone) && correctedPhone.length() > 3 && !TextUtilsExt.contains(selfPhones, correctedPhone)) {
                phone = (TextUtils.isEmpty(phone) ? "" : phone + ";") + correctedPhone;
            }
        }
    }

    public void copyTgData(ClientSynchEntity source) {
        setSocial(SOCIAL_TYPE_TELEGRAM_PHONE, source.getSocial(SOCIAL_TYPE_TELEGRAM_PHONE, ""));
        setSocial(SOCIAL_TYPE_TELEGRAM_ID, source.getTelegramId());
        setSocial(SOCIAL_TYPE_TELEGRAM_NAME, source.getTelegramUserName());
        setSocial(SOCIAL_TYPE_TELEGRAM_DISPLAY_NAME, source.getTelegramDisplayName());
    }

    /**
     * Each empty value removes its key, including the stamp, so canUpdateTgData then returns true.
     */
    public void resetSocialTelegram() {
        setSocial(SOCIAL_TYPE_TELEGRAM_ID, "");
        setSocial(SOCIAL_TYPE_TELEGRAM_DISPLAY_NAME, "");
        setSocial(SOCIAL_TYPE_TELEGRAM_PHONE, "");
        setSocial(SOCIAL_TYPE_TELEGRAM_UPDATED, "");
        setSocial(SOCIAL_TYPE_TELEGRAM_NAME, "");
    }

    /**
     * True when a positive numeric id or a non-empty username is stored.
     */
    public boolean hasTelegramData() {
        return (getTelegramIdVal() > 0 || !TextUtils.isEmpty(getTelegramUserName()));
    }


}
