/*
 * Holds the definition of one client or booking field, either built-in (negative type) or
 * user-defined (zero or above), and stores lists of these as JSON in app settings under a key
 * chosen by the target string. getAll loads a list; for the two view targets it merges the saved
 * id list with the current client fields through initClientFieldsList. saveAll writes a list back,
 * first giving new client and booking fields ids through checkIds. The static MaxIdC and MaxIdB
 * counters are shared by every caller: getAll raises them while loading, and checkIds loads them
 * first when they are still -1. Each field also travels through a Parcel and through short-keyed
 * JSON, with an extra JSON data object for message texts that is cached in messageDataObj and
 * flattened into valueJsonStr.
 */
package guru.gnom_dev.entities_pack;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.CustomFieldValuesDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.ChooseImageDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceContactsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

public class CustomFieldEntity extends PlainListParcelableEntity {
    /**
     * Negative types mark built-in fields: client ones from -1001 down, booking ones from -1 down.
     * Zero and above are value types of user-defined fields.
     * initBookingClientViewListForBrowseMode and initClientFieldsList use the sign to tell the two
     * kinds apart.
     */
    public final static int FLD_TYPE_NONE = -1;
    public final static int FLD_TYPE_CLIENT_TITLE = -1001;
    public final static int FLD_TYPE_CLIENT_PHONE = -1002;
    public final static int FLD_TYPE_CLIENT_COMMENT = -1003;
    public final static int FLD_TYPE_CLIENT_DISCOUNT = -1004;
    public final static int FLD_TYPE_CLIENT_BALANCE = -1005;
    public final static int FLD_TYPE_CLIENT_CONTACT_DATA = -1006;
    public final static int FLD_TYPE_CLIENT_GROUPS = -1007;
    public final static int FLD_TYPE_CLIENT_LEAD = -1008;
    public final static int FLD_TYPE_CLIENT_CONGRATS = -1009;
    public final static int FLD_TYPE_CLIENT_ATTACHMENTS = -1010;
    public final static int FLD_TYPE_CLIENT_EVERNOTE = -1011;
    public final static int FLD_TYPE_CLIENT_INFO_CONTACTS = -1012;
    public final static int FLD_TYPE_CLIENT_ADDRESS = -1013;
    public final static int FLD_TYPE_CLIENT_NOTES = -1014;
    public final static int FLD_TYPE_EVENT_TITLE = -1;
    public final static int FLD_TYPE_EVENT_RESULT = -2;
    public final static int FLD_TYPE_EVENT_DATE = -3;
    public final static int FLD_TYPE_EVENT_CLIENT = -4;
    public final static int FLD_TYPE_EVENT_SERVICE = -5;
    public final static int FLD_TYPE_EVENT_FINANCE = -6;
    public final static int FLD_TYPE_EVENT_SMS = -7;
    public final static int FLD_TYPE_EVENT_COMMENT = -8;
    public final static int FLD_TYPE_EVENT_ALARM = -9;
    public final static int FLD_TYPE_EVENT_ATTACHMENTS = -10;
    public final static int FLD_TYPE_EVENT_COLOR = -11;
    public final static int FLD_TYPE_EVENT_CREATED = -12;
    public final static int FLD_TYPE_EVENT_EVERNOTE = -13;
    public final static int FLD_TYPE_EVENT_EMPLOYEES = -14;
    public final static int FLD_TYPE_EVENT_ADDRESS = -15;
    public final static int FLD_TYPE_EVENT_NOTES = -16;
    public final static int FLD_TYPE_EVENT_MATERIALS = -17;
    public final static int FLD_TYPE_EVENT_GOODS = -18;
    public static final int FLD_TYPE_INT = 0;
    public static final int FLD_TYPE_DOUBLE = 1;
    public static final int FLD_TYPE_MONEY = 2;
    public static final int FLD_TYPE_STRING = 3;
    public static final int FLD_TYPE_TEXT = 4;
    public static final int FLD_TYPE_DATE = 5;
    public static final int FLD_TYPE_BOOL = 6;
    public static final int FLD_TYPE_LIST = 7;
    public static final int FLD_TYPE_LINK = 8;
    public static final int FLD_TYPE_LOCATION = 9;
    public static final int FLD_TYPE_EMAIL = 10;
    public static final int FLD_TYPE_PHONE = 11;
    public static final int FLD_TYPE_STAGES = 12;
    public static final int FLD_TYPE_CONTACTS = 13;
    public static final int FLD_TYPE_EDITABLE_SUBTASKS = 14;
    /**
     * Target strings pick the settings key used in getAll and saveAll. The two view targets store
     * only which client fields are shown and in what order.
     */
    public static final String TARGET_CLIENT = "client";
    public static final String TARGET_BOOKING = "book";
    public static final String TARGET_CLIENT_LIST_VIEW = "view_client_list";
    public static final String TARGET_BOOKING_CLIENT_VIEW = "view_booking_client";
    /**
     * Values of specificParam. Only FLD_PARAM_MULTILIST makes the message-text getters return
     * stored text.
     */
    public static final int FLD_PARAM_LIST = 0;
    public static final int FLD_PARAM_MULTILIST = 1;
    /**
     * Highest client (MaxIdC) and booking (MaxIdB) field id seen so far; -1 means not loaded yet.
     * These only ever grow.
     */
    public static int MaxIdC = -1;
    public static int MaxIdB = -1;
    public int fldType;
    /**
     * Stored under "r" and left out of the JSON when 0, which reads back as 0 again.
     */
    public int specificParam;
    public String comment;
    public String helpText;
    /**
     * For FLD_TYPE_CONTACTS this is a numeric category id; for other types getValuesText reads it
     * as a JSON array of list items.
     */
    public String values;
    public boolean hidden;
    public String target;
    public String imageName;
    // data JSON object and its string form
    private String valueJsonStr;
    /**
     * Parsed lazily from valueJsonStr by dataObject. The message setters change only this object
     * until updateDataObjectString copies it back into valueJsonStr.
     */
    private JSONObject messageDataObj;

    public CustomFieldEntity() {
    }

    public CustomFieldEntity(String target) {
        this.target = target;
    }

    public CustomFieldEntity(JSONObject jsonObject) {
        loadFromJSON(jsonObject);
    }

    /**
     * Position defaults to the id, so built-in fields made this way sort by their type-like id.
     */
    public CustomFieldEntity(int fldType, int id, String title, String imageName) {
        this(fldType, id, id, title, imageName);
    }

    public CustomFieldEntity(int fldType, int id, int position, String title, String imageName) {
        this.fldType = fldType;
        this.id = id;
        this.position = position;
        this.setTitle(title);
        this.imageName = imageName;
    }

    /**
     * For client and booking targets, builds each stored entry into a field and raises the
     * matching max-id counter. For the view targets, the saved ids are merged with the live client
     * fields, so every returned entry is a full client field definition. Any other target gives an
     * empty list.
     */
    public static List<CustomFieldEntity> getAll(String target) {
        List<CustomFieldEntity> list = new ArrayList<>();
        switch (target) {
            case TARGET_CLIENT:
                SettingsServices.getEntityListFromSettings("custom_fields", e -> {
                    CustomFieldEntity cf = new CustomFieldEntity(e);
                    // Keeps the highest id, so checkIds can hand out the next free one.
                    CustomFieldEntity.MaxIdC = cf.id > CustomFieldEntity.MaxIdC ? cf.id : CustomFieldEntity.MaxIdC;
                    list.add(cf);
                });
                break;
            case TARGET_BOOKING:
                SettingsServices.getEntityListFromSettings("custom_fields_booking", e -> {
                    CustomFieldEntity cf = new CustomFieldEntity(e);
                    CustomFieldEntity.MaxIdB = cf.id > CustomFieldEntity.MaxIdB ? cf.id : CustomFieldEntity.MaxIdB;
                    list.add(cf);
                });
                break;
            case TARGET_CLIENT_LIST_VIEW:
                SettingsServices.getEntityListFromSettings("custom_fields_client_list", e -> list.add(new CustomFieldEntity(e)));
                // When nothing has been saved yet, a filter turns on the default set of phone,
                // comment, balance and groups and hides the rest. Once entries exist, the saved
                // list alone decides what is shown.
                boolean isEntriesCreated = list.size() > 0;
                HashSet<Integer> additionalIds = new HashSet<>();
                additionalIds.addAll(Arrays.asList(FLD_TYPE_CLIENT_PHONE, FLD_TYPE_CLIENT_COMMENT, FLD_TYPE_CLIENT_DISCOUNT, FLD_TYPE_CLIENT_BALANCE, FLD_TYPE_CLIENT_GROUPS, FLD_TYPE_CLIENT_LEAD, FLD_TYPE_CLIENT_CONGRATS,FLD_TYPE_CLIENT_INFO_CONTACTS, FLD_TYPE_CLIENT_ADDRESS));
                initClientFieldsList(list, additionalIds, isEntriesCreated ? null : (c) -> c.fldType == FLD_TYPE_CLIENT_PHONE || c.fldType == FLD_TYPE_CLIENT_COMMENT || c.fldType == FLD_TYPE_CLIENT_BALANCE || c.fldType == FLD_TYPE_CLIENT_GROUPS);
                break;
            case TARGET_BOOKING_CLIENT_VIEW:
                SettingsServices.getEntityListFromSettings("custom_fields_book_view", e -> list.add(new CustomFieldEntity(e)));
                additionalIds = new HashSet<>();
                additionalIds.addAll(Arrays.asList(FLD_TYPE_CLIENT_COMMENT, FLD_TYPE_CLIENT_LEAD, FLD_TYPE_CLIENT_CONGRATS, FLD_TYPE_CLIENT_ADDRESS, FLD_TYPE_CLIENT_INFO_CONTACTS));
                // With no filter, a field is shown exactly when its id is present in the saved
                // book-view list.
                initClientFieldsList(list, additionalIds, null);
                break;
        }
        return list;
    }

    // для основного аккаунта: если настройки нет, заполняем ее пользовательскими полями клиента и сохраняем
    public static void initBookingClientViewListForBrowseMode() {
        // Runs only for account id 0. For other accounts the stored setting is left as it is.
        if (ChildAccountEntity.getCurrentAccountId() == 0) {
            List<CustomFieldEntity> list = new ArrayList<>();
            SettingsServices.getEntityListFromSettings("custom_fields_book_view", e -> list.add(new CustomFieldEntity(e)));
            if (list.size() == 0) {
                List<CustomFieldEntity> clFieldList = CustomFieldEntity.getAll(TARGET_CLIENT);
                for (int i = 0; i < clFieldList.size(); i++) {
                    CustomFieldEntity field = clFieldList.get(i);
                    // Only user-defined fields (type 0 or above) are copied, so built-in client
                    // fields start out absent from the book view.
                    if (field.fldType >= 0) {
                        list.add(field);
                    }
                }
            }
            // Saved even when the list came from settings. saveAll then writes back only the ids
            // of entries that are not hidden.
            CustomFieldEntity.saveAll(list, TARGET_BOOKING_CLIENT_VIEW);
        }
    }

    /**
     * Walks the saved list backwards, so removing an entry doesn't shift the ones still to visit.
     * Each saved id is replaced by the live client field and marked shown. Ids with no live field,
     * and built-in fields outside additionalIds, are dropped. Positions are counted in walking
     * order, so with saved [A, B, C] C gets 0, B 1 and A 2. Live fields left over are then
     * appended hidden, and a non-null filter finally resets the hidden flag of every entry.
     */
    private static void initClientFieldsList(List<CustomFieldEntity> list, HashSet<Integer> additionalIds, Func1<CustomFieldEntity, Boolean> enabledFilter) {
        List<CustomFieldEntity> actualClFieldsList = CustomFieldEntity.getAll(TARGET_CLIENT);
        HashMap<Integer, CustomFieldEntity> actualFieldsMap = new HashMap<>();
        for (int i = 0; i < actualClFieldsList.size(); i++) {
            actualFieldsMap.put(actualClFieldsList.get(i).id, actualClFieldsList.get(i));
        }
        int fieldsListIndex = 0;
        for (int listIndex = list.size() - 1; listIndex >= 0; listIndex--) {
            int id = list.get(listIndex).id;
            // Removing from the map means the second loop sees only unused fields. A duplicate id
            // in the saved list finds nothing the second time and is dropped.
            CustomFieldEntity actualFld = actualFieldsMap.remove(id);
            if (actualFld != null) {
                // системные поля, не входящие в набор допустимых, убираем из списка
                if (actualFld.fldType < 0 && !additionalIds.contains(actualFld.fldType)) {
                    list.remove(listIndex);
                    continue;
                }
                actualFld.setHidden(false);
                actualFld.position = fieldsListIndex;
                list.set(listIndex, actualFld);
                fieldsListIndex++;
            } else {
                list.remove(listIndex);
            }
        }
        // добавляем не использованные поля в конец
        Set<Integer> fieldsSet = actualFieldsMap.keySet();
        // HashMap key order is unspecified, so the appended hidden fields follow no fixed order.
        for (Integer index : fieldsSet) {
            CustomFieldEntity actualFld = actualFieldsMap.get(index);
            if (actualFld.fldType < 0 && !additionalIds.contains(actualFld.fldType)) {
                continue;
            }
            actualFld.position = fieldsListIndex;
            fieldsListIndex++;
            list.add(actualFld.setHidden(true));
        }
        // The filter overrides hidden flags set by both loops, including those of fields taken
        // from the saved list.
        if (enabledFilter != null) {
            for (CustomFieldEntity fld : list) {
                fld.setHidden(!enabledFilter.call(fld));
            }
        }
    }

    @Override
    public String getSubtitle() {
        return comment;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor. valueJsonStr is
        // written as last flattened, so edits made through the message setters after the last
        // toJSON or equalsFull call exist only in messageDataObj.
        parcel.writeInt(this.id);
        parcel.writeString(this.getTitle());
        parcel.writeInt(this.fldType);
        parcel.writeInt(this.specificParam);
        parcel.writeString(this.comment);
        parcel.writeString(this.helpText);
        parcel.writeString(this.values);
        parcel.writeString(this.valueJsonStr);
        parcel.writeString(this.target);
        parcel.writeInt(this.position);
        parcel.writeString(this.imageName);
        parcel.writeInt(this.hidden ? 1 : 0);


    }

    public static final Parcelable.Creator<CustomFieldEntity> CREATOR = new Parcelable.Creator<CustomFieldEntity>() {
        public CustomFieldEntity createFromParcel(Parcel in) {
            return new CustomFieldEntity(in);
        }

        public CustomFieldEntity[] newArray(int size) {
            return new CustomFieldEntity[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. messageDataObj stays null
     * until dataObject parses valueJsonStr.
     */
    public CustomFieldEntity(Parcel parcel) {
        this.id = parcel.readInt();
        this.setTitle(parcel.readString());
        this.fldType = parcel.readInt();
        this.specificParam = parcel.readInt();
        this.comment = parcel.readString();
        this.helpText = parcel.readString();
        this.values = parcel.readString();
        this.valueJsonStr = parcel.readString();
        this.target = parcel.readString();
        this.position = parcel.readInt();
        this.imageName = parcel.readString();
        this.hidden = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes short keys. "r", "c", "ht", "v", "json" and "h" are left out when zero, empty or
     * false, and loadFromJSON reads these back with matching defaults. Failures are logged and
     * saved, and the object built so far is still returned.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("t", getTitle());
            jsonObject.put("f", fldType);
            if (specificParam != 0)
                jsonObject.put("r", specificParam);
            if (!TextUtils.isEmpty(comment))
                jsonObject.put("c", comment);
            if (!TextUtils.isEmpty(helpText))
                jsonObject.put("ht", helpText);
            if (!TextUtils.isEmpty(values))
                jsonObject.put("v", values);
            // Flattens the cached data object first, so pending message-text edits are what gets
            // written.
            updateDataObjectString();
            if (!TextUtils.isEmpty(valueJsonStr))
                jsonObject.put("json", valueJsonStr);
            jsonObject.put("p", position);
            jsonObject.put("a", target);
            jsonObject.put("i", imageName);
            if (hidden)
                jsonObject.put("h", 1);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorServices.save(e);
        }
        return jsonObject;
    }

    private void updateDataObjectString() {
        // An empty data object becomes "", which keeps the "json" key out of toJSON.
        valueJsonStr = dataObject().length() > 0 ? dataObject().toString() : "";
    }

    /**
     * "id" is the only required key. If it is missing, getInt throws before any other field is set
     * and the error is only recorded. imageName falls back to "wrench" and hidden is true only for
     * "h" equal to 1.
     */
    public void loadFromJSON(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getInt("id");
            this.setTitle(jsonObject.optString("t"));
            this.fldType = jsonObject.optInt("f");
            this.specificParam = jsonObject.optInt("r");
            this.comment = jsonObject.optString("c", "");
            this.helpText = jsonObject.optString("ht", "");
            this.values = jsonObject.optString("v");
            valueJsonStr = jsonObject.optString("json");
            this.position = jsonObject.optInt("p");
            this.target = jsonObject.optString("a");
            this.imageName = jsonObject.optString("i", "wrench");
            this.hidden = jsonObject.optInt("h", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorServices.save(e);
        }
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T obj) {
        if (!(obj instanceof CustomFieldEntity)) return false;
        CustomFieldEntity cf = (CustomFieldEntity) obj;
        // Both sides are flattened first, so pending data-object edits take part in the
        // comparison.
        updateDataObjectString();
        cf.updateDataObjectString();
        return this.id == cf.id && TextUtilsExt.equalsIgnoreNull(getTitle(), cf.getTitle()) && this.fldType == cf.fldType && specificParam == cf.specificParam && TextUtils.equals(this.comment, cf.comment) && TextUtils.equals(this.helpText, cf.helpText) && this.position == cf.position && TextUtils.equals(this.target, cf.target) && TextUtilsExt.equalsIgnoreNull(this.values, cf.values) && TextUtilsExt.equalsJsonString(this.valueJsonStr, cf.valueJsonStr) && TextUtils.equals(this.imageName, cf.imageName) && hidden == cf.hidden;
    }

    /**
     * The id argument is one of the target strings. Client and booking lists get their ids checked
     * before writing, so the stored "maxId" is already up to date, and each call clears the custom
     * fields cached by the matching sync entity class. View targets store only ids.
     */
    public static void saveAll(List entities, String id) {
        switch (id) {
            case TARGET_CLIENT:
                checkIds(entities, id);
                SettingsServices.putEntityListToSettings("custom_fields", entities, bundle -> {
                    bundle.put("maxId", CustomFieldEntity.MaxIdC);
                }, entity -> ((CustomFieldEntity) entity).toJSON());
                ClientSynchEntity.resetCustomFields();
                break;

            case TARGET_BOOKING:
                checkIds(entities, id);
                SettingsServices.putEntityListToSettings("custom_fields_booking", entities, bundle -> {
                    bundle.put("maxId", CustomFieldEntity.MaxIdB);
                }, entity -> {
                    CustomFieldEntity fld = ((CustomFieldEntity) entity);
                    // заголовок "R.string.sms" заменяем на "R.string.client_messages"
                    if (TextUtils.equals(fld.getTitle(), DBTools.getContext().getString(R.string.sms))) {
                        fld.setTitle(DBTools.getContext().getString(R.string.client_messages));
                    }
                    return fld.toJSON();
                });
                BookingSynchEntity.resetCustomFields();
                break;
            case TARGET_CLIENT_LIST_VIEW:
                SettingsServices.putEntityListToSettings("custom_fields_client_list", entities, null, entity -> {
                    CustomFieldEntity fld = ((CustomFieldEntity) entity);
                    // Hidden fields produce null instead of an object. On the next load,
                    // initClientFieldsList treats any id missing from the saved list as hidden.
                    if (fld.hidden) return null;
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", fld.id);
                    } catch (JSONException e) {
                    }
                    return obj;
                });
                break;
            case TARGET_BOOKING_CLIENT_VIEW:
                SettingsServices.putEntityListToSettings("custom_fields_book_view", entities, null, entity -> {
                    CustomFieldEntity fld = ((CustomFieldEntity) entity);
                    if (fld.hidden) return null;
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", fld.id);
                    } catch (JSONException e) {
                    }
                    return obj;
                });
                break;
        }
    }

    // assigns ids to new fields and keeps the max id up to date
    private static void checkIds(List entities, String id) {
        // Gives every field with id 0 or less the next id after the current max. Example: MaxIdC 5
        // and a new field with id 0 gives id 6. With no stored fields the counter stays -1 after
        // getAll, and Math.max(-1, 0) + 1 gives 1. Ids above the max raise it, so later new fields
        // never reuse them. Unknown targets change nothing.
        switch (id) {
            case TARGET_CLIENT:
                if (CustomFieldEntity.MaxIdC == -1) { // loading stored fields initializes the max id
                    getAll(id);
                }
                for (CustomFieldEntity fld : (List<CustomFieldEntity>) entities) {
                    if (fld.id <= 0) {
                        CustomFieldEntity.MaxIdC = Math.max(CustomFieldEntity.MaxIdC, 0) + 1;
                        fld.id = MaxIdC;
                    }
                    CustomFieldEntity.MaxIdC = fld.id > CustomFieldEntity.MaxIdC ? fld.id : CustomFieldEntity.MaxIdC;
                }
                break;
            case TARGET_BOOKING:
                if (CustomFieldEntity.MaxIdB == -1) { // loading stored fields initializes the max id
                    getAll(id);
                }
                for (CustomFieldEntity fld : (List<CustomFieldEntity>) entities) {
                    if (fld.id <= 0) {
                        CustomFieldEntity.MaxIdB = Math.max(CustomFieldEntity.MaxIdB, 0) + 1;
                        fld.id = MaxIdB;
                    }
                    CustomFieldEntity.MaxIdB = fld.id > CustomFieldEntity.MaxIdB ? fld.id : CustomFieldEntity.MaxIdB;
                }
                break;
        }
    }

    /**
     * Each call starts a new thread and returns at once, giving no completion signal. The flag
     * tells the data class whether this field belongs to clients or to bookings.
     */
    public void deleteValues(boolean isClient) {
        if (isClient) {
            new Thread(() -> CustomFieldValuesDA.getInstance().deleteValues(this, true)).start();
        } else {
            new Thread(() -> CustomFieldValuesDA.getInstance().deleteValues(this, false)).start();
        }
    }

    public int getImageResourceId() {
        return ChooseImageDialog.getImageResId(imageName);
    }

    /**
     * Returns this, so a field can be hidden and added to a list in one expression, as
     * initClientFieldsList does.
     */
    public CustomFieldEntity setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    /**
     * The listed built-in types can always be hidden. Other built-in types and all user-defined
     * types return false. For client info contacts the answer is the "client_info_contacts"
     * setting. When that is off and an activity is given, the contacts settings screen is opened
     * and IllegalArgumentException is thrown, so callers that pass an activity must catch it. With
     * a null activity only the setting is returned.
     */
    public boolean canHide(Activity activity) {
        if (fldType == CustomFieldEntity.FLD_TYPE_CLIENT_COMMENT || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_GROUPS || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_LEAD || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_CONGRATS || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS || fldType == CustomFieldEntity.FLD_TYPE_EVENT_CLIENT || fldType == CustomFieldEntity.FLD_TYPE_EVENT_SERVICE || fldType == CustomFieldEntity.FLD_TYPE_EVENT_FINANCE || fldType == CustomFieldEntity.FLD_TYPE_EVENT_SMS || fldType == CustomFieldEntity.FLD_TYPE_EVENT_COMMENT ||
                fldType == CustomFieldEntity.FLD_TYPE_EVENT_ALARM || fldType == CustomFieldEntity.FLD_TYPE_EVENT_ATTACHMENTS || fldType == CustomFieldEntity.FLD_TYPE_EVENT_COLOR || fldType == CustomFieldEntity.FLD_TYPE_EVENT_CREATED || fldType == CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS || fldType == CustomFieldEntity.FLD_TYPE_EVENT_ADDRESS ||
                fldType == CustomFieldEntity.FLD_TYPE_EVENT_NOTES || fldType == CustomFieldEntity.FLD_TYPE_EVENT_MATERIALS || fldType == CustomFieldEntity.FLD_TYPE_EVENT_GOODS) {
            return true;
        } else if (fldType == CustomFieldEntity.FLD_TYPE_CLIENT_INFO_CONTACTS) {
            boolean enabled = SettingsServices.getBool("client_info_contacts", false);
            if (activity != null && !enabled) {
                Intent intent = new Intent(activity, PreferenceContactsActivity.class);
                activity.startActivity(intent);
                throw new IllegalArgumentException();
            }
            return enabled;
        }
        return false;
    }

    /**
     * For contacts fields, returns the title of the client category whose id equals values.
     * Otherwise it joins the list item titles with newlines and cuts the last one: items "A" and
     * "B" give "A\nB". Any exception, such as non-numeric values, gives "".
     */
    public String getValuesText() {
        try {
            if (fldType == FLD_TYPE_CONTACTS) {
                if (values == null) {
                    return "";
                }
                List<ClientCategory> cats = ClientCategory.getAll();
                int index = Integer.parseInt(values);
                for (ClientCategory c : cats) {
                    if (c.id == index) {
                        return c.getTitle();
                    }
                }
                return "";
            }
            // Parsing also raises the shared CustomFieldListValueEntity.MaxId as a side effect.
            List<CustomFieldListValueEntity> ents = CustomFieldListValueEntity.getListFromJson(values);
            StringBuilder sb = new StringBuilder();
            for (CustomFieldListValueEntity e : ents) {
                sb.append(e.getTitle()).append("\n");
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Parses valueJsonStr once and caches the object. Text that is not valid JSON is replaced by
     * an empty object, so the next flatten discards it.
     */
    private JSONObject dataObject() {
        if (messageDataObj == null) {
            try {
                messageDataObj = TextUtils.isEmpty(valueJsonStr) ? new JSONObject() : new JSONObject(valueJsonStr);
            } catch (JSONException e) {
                messageDataObj = new JSONObject();
            }
        }
        return messageDataObj;
    }

    public String getMessageNowText() {
        // Reads return "" unless the field is a multilist, but the setters store text whatever
        // specificParam is.
        return specificParam == FLD_PARAM_MULTILIST ? dataObject().optString("now", "") : "";
    }

    public void setMessageNowText(String itemsList) {
        try {
            // With org.json, putting a null value removes the "now" key instead of storing it.
            dataObject().put("now", itemsList);
        } catch (JSONException e) {
        }
    }

    public String getMessageReminderText() {
        return specificParam == FLD_PARAM_MULTILIST ? dataObject().optString("rem", "") : "";
    }

    public void setMessageReminderText(String itemsList) {
        try {
            dataObject().put("rem", itemsList);
        } catch (JSONException e) {
        }
    }
}
