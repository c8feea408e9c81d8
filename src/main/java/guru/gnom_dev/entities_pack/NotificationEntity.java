/*
 * Describes one reminder rule for a booking or client date: which signal fires (alarm,
 * notification, client message, or a postponed SMS or synch job), how many seconds before or after
 * an anchor time it fires, and the text, channel, filter and attachments that go with it. A rule
 * is held in two encodings: a compact JSON object and a non-JSON formula string in fData, and
 * parseFData, toJson and buildFormula convert between them and the public fields. Static helpers
 * keep the default rule set and a short recently used list in preferences, topping it up to six
 * from built-in defaults. updateStartTime turns a rule into an absolute time for a
 * BookingSynchEntity, and the Parcelable part ships a rule as entityType, entityId and fData.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEntity extends BaseSynchEntityWithExtras implements IEntityWithAttachments, Parcelable {
    /**
     * Row id of the stored notification; it is not in toJson, the formula or the Parcel, so copies
     * and parcelled instances lose it, while equals still compares it.
     */
    public String id;
    /**
     * Absolute firing time in milliseconds, computed by updateStartTime or set directly for
     * postponed service jobs; toJson writes it under "b" only when non-zero.
     */
    public long startDt;
    /**
     * Serialized rule, either a JSON object (starting with '{') or a formula such as
     * "AS3600S;T:{Hi};"; the setters rebuild it through buildFormula, and equals compares it as
     * text.
     */
    public String fData = "";

    /**
     * Key under which toJson stores filterType; fillFromJson reads it back with FILTER_TYPE_NONE
     * as the default.
     */
    private static final String FILTER_TYPE_FLAG = "f";
    public static final String FILE_ID_KEY = "file_id";


    public final static int TYPE_MESSAGE = 2;
    public final static int TYPE_SMS_SERVICE = 3;
    public final static int TYPE_SYNCH_SERVICE = 5;
    public final static int TYPE_NOTIFICATION = 1;
    public final static int TYPE_ALARM = 0;
    public final static int TYPE_NONE = -1;

    public final static int TARGET_ME = 0;
    public final static int TARGET_CLIENTS = 1;


    /**
     * Kind of signal; toString also uses it as an index into the notification_types string array.
     */
    public int type = TYPE_NONE;
    public final static int TIMEUNIT_MINUTES = 0;
    public final static int TIMEUNIT_HOURS = 1;
    public final static int TIMEUNIT_DAYS = 2;
    public final static int TIMEUNIT_SECONDS = 3;

    /**
     * Offset from the anchor that is subtracted from it, so 3600 fires an hour before and -86400 a
     * day after; -1 marks send now and -2 a time not chosen yet.
     */
    public long secondsAmount;
    /**
     * Non-zero flag stored as "d":1; toString mentions it only for AIM_END rules.
     */
    public int completeRequired;

    /**
     * Which anchor the offset is taken from: booking start, booking end, a time of day from
     * startTimeSeconds, or the booking creation time.
     */
    public int timeAim;
    public final static int AIM_START = 0;
    public final static int AIM_END = 1;
    public final static int AIM_EXACT = 2;
    public final static int AIM_CREATE = 3;
    public final static int AIM_NONE = -1;
    /**
     * Seconds from the start of a day, used as the firing clock time for AIM_EXACT; 32400 gives
     * 09:00.
     */
    public long startTimeSeconds;
    public final static int ENTITY_TYPE_BOOKING = 0;
    public final static int ENTITY_TYPE_CLIENT_DATE = 1;

    /**
     * Message text; once it is non-empty, parseFData returns early, so fData is not read over it.
     */
    public String textToSend;
    public int preferredChannel = MessageSynchEntity.PIPE_DEFAULT;
    public int entityType;
    public String entityId;
    public String _templateId;
    /**
     * Stored under "v" only when non-zero; the buildSms methods copy it from the SmsHelper
     * template.
     */
    public int templateVersion;

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean _needUpdate = false;
    public boolean _isTimeValid = true;


    public NotificationEntity() {
    }

    /**
     * Only entityType, entityId and fData travel through a Parcel; the other fields are rebuilt
     * from fData. An empty fData is sent as the entity's JSON. id is not carried, and startDt and
     * extras are carried only when fData is empty.
     */
    protected NotificationEntity(Parcel in) {
        entityType = in.readInt();
        entityId = in.readString();
        fData = in.readString();
        parseFData();
    }

    /**
     * Builds a bare service entry due at the given absolute time in ms; only type and startDt are
     * set, and toJson carries startDt under "b".
     */
    public static NotificationEntity getPostponeMessageEntity(long timereal) {
        NotificationEntity pnote = new NotificationEntity();
        pnote.startDt = timereal;
        pnote.type = TYPE_SMS_SERVICE;
        return pnote;
    }

    /**
     * Same as getPostponeMessageEntity but for the synch job type.
     */
    public static NotificationEntity getPostponeSynchEntity(long timereal) {
        NotificationEntity pnote = new NotificationEntity();
        pnote.startDt = timereal;
        pnote.type = TYPE_SYNCH_SERVICE;
        return pnote;
    }

    /**
     * Builds an entity from stored fData and fills the other fields from it; parse errors are
     * saved through ErrorServices rather than thrown, leaving default values.
     */
    public NotificationEntity(String fData, int entityType, String entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.fData = fData;
        parseFData();
    }

    /**
     * Text starting with '{' is read as JSON, anything else as a formula. Nothing happens when
     * fData is empty or textToSend is already set, so calling it again after a setter does not
     * overwrite fields. Any exception is saved and the fields filled before it stay.
     */
    public void parseFData() {
        if (fData == null || fData.length() == 0 || !TextUtils.isEmpty(textToSend))
            return;

        try {
            if (fData.startsWith("{")) {
                JSONObject jObj = new JSONObject(fData);
                fillFromJson(jObj);
            } else {
                fillFromOldFData();
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Reads the formula: index 0 holds the A/M prefix, index 1 the type letter, then the offset,
     * an optional "^" plus time of day, the aim letter and ';'. Example "AS3600S;P:2;T:{Hi};"
     * yields TYPE_MESSAGE, offset 3600, AIM_START, channel 2 and text "Hi".
     */
    private void fillFromOldFData() {
        // Removes every "null" substring, including the one StringBuilder writes when getAimChar
        // or getNotificationChar returns null.
        fData = fData.replace("null", "");

        type = getNotificationTypeByChar(fData.charAt(1));
        if (type == TYPE_SMS_SERVICE || type == TYPE_SYNCH_SERVICE) {
            // Service entries hold only a timestamp: the text from index 2 up to, but not
            // including, the last character is parsed as startDt.
            startDt = Long.parseLong(fData.substring(2, fData.length() - 1));
            return;
        }
        // Index of the aim letter, which sits just before the first ';' after the type letter; in
        // "AS3600S;" that is 7 - 1 = 6.
        int parStart = fData.indexOf(";", 2) - 1;
        String[] pars = fData.substring(2, parStart).split("\\^");
        // An offset that is not a number leaves secondsAmount at its previous value.
        try {
            secondsAmount = Long.parseLong(pars[0]);
        } catch (NumberFormatException nfEx) {
        }
        timeAim = getAimTypeByChar(fData.charAt(parStart));
        // The second "^" part is the time of day and exists only in AIM_EXACT formulas.
        if (timeAim == AIM_EXACT)
            startTimeSeconds = Long.parseLong(pars[1]);
        // The channel is looked up only in the segment just before the "T:{" block, so it is read
        // only when a text block exists.
        int ntfPIndex = fData.indexOf(";T:{");
        if (ntfPIndex > 0) {
            // The text ends at the first "};" in the whole string.
            int endT = fData.indexOf("};");
            textToSend = fData.substring(ntfPIndex + 4, endT);
            // The ';' that opens the segment before the text; for "AS3600S;P:2;T:{" it is 7,
            // giving prop "P:2".
            int spIndex = fData.lastIndexOf(";", ntfPIndex - 1);
            if (spIndex > 0) {
                String prop = fData.substring(spIndex + 1, ntfPIndex);
                int pPindex = prop.indexOf("P:");
                if (pPindex > -1)
                    preferredChannel = Integer.parseInt(prop.substring(pPindex + 2));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entityType);
        dest.writeString(entityId);
        dest.writeString(TextUtils.isEmpty(fData) ? toJson().toString() : fData);
    }

    /**
     * Builds a lower-cased summary: type and target, then the offset and anchor wording. A zero
     * offset reads as the specified day, and AIM_START adds no anchor wording. The client filter
     * after send-now is added only when the context's class name contains "Preference".
     */
    public String toString(Context context, boolean hideType) {
        String[] types = context.getResources().getStringArray(R.array.notification_types);
        StringBuilder outSB = new StringBuilder();

        if (!hideType) {
            outSB.append(types[type]);
            // Every type above TYPE_ALARM gets a target: TYPE_MESSAGE goes to clients, the others
            // to me.
            if (type > TYPE_ALARM) {
                outSB.append(" ").append(context.getString(type != TYPE_MESSAGE ? R.string.to_me : R.string.to_clients));
            }
            outSB.append(", ");
        }

        if (isSendNow()) {
            outSB.append(context.getString(R.string.now_text));
            if ((getFilterType() == FILTER_TYPE_NEW_CLIENT || getFilterType() == FILTER_TYPE_OLD_CLIENT)
                    && context.getClass().getName().contains("Preference")) {
                outSB.append(",\n").append(context.
                        getString(getFilterType() == FILTER_TYPE_NEW_CLIENT
                                ? R.string.new_client
                                : getFilterType() == FILTER_TYPE_OLD_CLIENT
                                ? R.string.not_new_client
                                : R.string.menu_action_list_clients).toLowerCase());
            }
        } else if (isTimeNull()) {
            outSB.append(context.getString(R.string.choose));
        } else {
            if (secondsAmount == 0)
                outSB.append(context.getString(R.string.at_specified_day));
            else
                outSB.append(DateUtils.millisecondsToString(context, secondsAmount * 1000, true, false).trim());
            if (timeAim == AIM_END) {
                // A non-negative offset reads as before the end and a negative one as after it, so
                // -86400 from buildSmsForFinished reads as one day after the end.
                outSB.append(" ").append(context.getString(secondsAmount >= 0 ? R.string.before2 : R.string.after)).append(" ").append(context.getString(R.string.end2));
                if (completeRequired != 0) {
                    outSB.append(", ").append(context.getString(R.string.event_happened_only_text).toLowerCase());
                }
            } else if (timeAim == AIM_CREATE) {
                outSB.append(" ").append(context.getString(R.string.notification_until_created));
            } else if (timeAim == AIM_EXACT) {
                outSB.append(" ").append(context.getString(R.string.notification_exact_at)).
                        append(" ").
                        append(DateUtils.toTimeString(DateUtils.getTodayStart() + startTimeSeconds * 1000));
            }
        }
        return outSB.toString().toLowerCase();
    }

    /**
     * Offset in milliseconds, e.g. 3600 s gives 3,600,000; updateStartTime subtracts it from the
     * anchor, so positive values fire earlier.
     */
    public long getShiftMilliseconds() {
        return secondsAmount * 1000;
    }


    /**
     * Builds the built-in set on each call, so the SMS templates are read from SmsHelper each
     * time.
     */
    public static List<NotificationEntity> createDefaults() {
        return getNotificationsListFromString(getDefaultNotificationString());
    }

    /**
     * Extras defaults for the entity type win; when empty, the 'prefs_ntfs_defaults' setting is
     * used, and when that is unset, the built-in JSON. The setting is the same for every entity
     * type.
     */
    public static String getDefaultsString(int entityType) {
        String defaultPredefined = getDefaultNotificationString();
        String defaultExtrasNtfs = ExtrasServices.getDefaultNotifications(entityType);
        if (TextUtils.isEmpty(defaultExtrasNtfs)) {
            defaultExtrasNtfs = SettingsServices.get("prefs_ntfs_defaults", defaultPredefined);
        }
        return defaultExtrasNtfs;
    }

    public static ArrayList<NotificationEntity> getDefaultsList(int entityType) {
        String defaultNotificationsS = getDefaultsString(entityType);
        return getNotificationsListFromString(defaultNotificationsS);
    }

    /**
     * Built-in set as a JSON array: an alarm 600 s before start, a send-now message, a message a
     * day after the end and a message a day before start.
     */
    public static String getDefaultNotificationString() {
        JSONArray defaults = new JSONArray();
        addTemplate(defaults, NotificationEntity.build(TYPE_ALARM, 600, TIMEUNIT_SECONDS));
        addTemplate(defaults, NotificationEntity.buildSmsNow());
        addTemplate(defaults, NotificationEntity.buildSmsForFinished());
        addTemplate(defaults, NotificationEntity.buildSmsForRecall());
        return defaults.toString();
    }

    private static void addTemplate(JSONArray defaults, NotificationEntity notificationEntity) {
        defaults.put(notificationEntity.toJson());
    }

    /**
     * Writes only fields that differ from their defaults, with one-letter keys; "k" and "q" are
     * always written. id and fData are not included, so a JSON round trip drops them. A
     * JSONException leaves the object with the keys put before it.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("k", type);
            json.put("q", secondsAmount);
            if (startDt != 0)
                json.put("b", startDt);
            if (timeAim != AIM_START)
                json.put("a", timeAim);
            if (startTimeSeconds != 0)
                json.put("s", startTimeSeconds);
            if (preferredChannel != MessageSynchEntity.PIPE_DEFAULT)
                json.put("c", preferredChannel);
            if (entityType != ENTITY_TYPE_BOOKING) {
                json.put("y", entityType);
            }
            if (!TextUtils.isEmpty(entityId)) {
                json.put("e", entityId);
            }
            if (!TextUtils.isEmpty(textToSend)) {
                json.put("t", textToSend);
            }
            if (templateVersion != 0) {
                json.put("v", templateVersion);
            }
            if (completeRequired != 0) {
                json.put("d", 1);
            }
            if (!TextUtils.isEmpty(getExtras())) {
                json.put("at", getExtras());
            }

            if (filterType != FILTER_TYPE_NONE) {
                json.put(FILTER_TYPE_FLAG, filterType);
            }

        } catch (JSONException jsonException) {
        }
        return json;
    }

    /**
     * Serializes only type, offset, aim, time of day and channel; equalTemplate compares these
     * strings. It does not return the fData field.
     */
    public String getFData(){
        JSONObject json = new JSONObject();
        try {
            json.put("k", type);
            json.put("q", secondsAmount);
            if (timeAim != AIM_START)
                json.put("a", timeAim);
            if (startTimeSeconds != 0)
                json.put("s", startTimeSeconds);
            if (preferredChannel != MessageSynchEntity.PIPE_DEFAULT)
                json.put("c", preferredChannel);
        } catch (JSONException jsonException) {
        }
        return json.toString();
    }

    /**
     * Creates a fresh entity from JSON; id and fData keep their initial values.
     */
    private static NotificationEntity fromJson(JSONObject json) {
        NotificationEntity notification = new NotificationEntity();
        notification.fillFromJson(json);

        return notification;
    }

    /**
     * Reads the keys written by toJson; a missing "k" gives TYPE_MESSAGE and a missing "c" gives
     * -1. Extras come from "at" and the client filter from "f".
     */
    private void fillFromJson(JSONObject json) {
        type = json.optInt("k", TYPE_MESSAGE);
        startDt = json.optLong("b", 0);
        secondsAmount = json.optInt("q", 0);
        timeAim = json.optInt("a", 0);
        startTimeSeconds = json.optInt("s", 0);
        preferredChannel = json.optInt("c", -1);
        entityType = json.optInt("y", ENTITY_TYPE_BOOKING);
        entityId = json.optString("e", "");
        textToSend = json.optString("t", "");
        templateVersion = json.optInt("v", 0);
        completeRequired = json.optInt("d", 0);
        String nt = optString(json, "at", "");
        setExtras(nt);

        filterType = json.optInt(FILTER_TYPE_FLAG, FILTER_TYPE_NONE);
    }


    /**
     * Sorts the caller's list in place by offset, e.g. -86400, -1, 600, 86400, then saves it as
     * extras defaults for the entity type; bookings also write the 'prefs_ntfs_defaults' setting
     * that getDefaultsString falls back to.
     */
    public static void setDefaultsList(ArrayList<NotificationEntity> notifications, int entityType) {
        if (notifications != null) {
            Collections.sort(notifications, Comparator.comparingLong(n -> n.secondsAmount));
        }
        String defaultSetup = getNotificationsAsString(notifications);
        Log.d("GNOM_NOTIFICATION", "setDefaultsList: " + ((notifications == null ? 0 : notifications.size()) + ":" + entityType));
        if (entityType == 0) {
            SettingsServices.set("prefs_ntfs_defaults", defaultSetup);
        }
        ExtrasServices.saveDefaultNotifications(defaultSetup, entityType);
    }

    /**
     * Parses a JSON array of rules or, when that throws JSONException, formulas joined by "$#$",
     * skipping pieces without ';'. Entries added before a JSONException stay in the list. Any
     * other exception saves what was parsed as the booking defaults and records the error; empty
     * input gives an empty list.
     */
    public static ArrayList<NotificationEntity> getNotificationsListFromString(String formulas) {
        ArrayList<NotificationEntity> notificationEntities = new ArrayList<>();
        if (TextUtils.isEmpty(formulas))
            return notificationEntities;

        try {
            try {
                JSONArray array = new JSONArray(formulas);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject extraJS = array.getJSONObject(i);
                    NotificationEntity notificationEntity = fromJson(extraJS);
                    notificationEntities.add(notificationEntity);
                }
            } catch (JSONException ex) {
                // old formula format, entries separated by "$#$"
                NotificationEntity entity;
                for (String formula : TextUtilsExt.split(formulas, "$#$")) {
                    if (!TextUtils.isEmpty(formula) && formula.contains(";")) {
                        entity = new NotificationEntity();
                        entity.fData = formula;
                        entity.parseFData();
                        notificationEntities.add(entity);
                    }
                }
            }
        } catch (Exception ex) {
            setDefaultsList(notificationEntities, ENTITY_TYPE_BOOKING);
            ErrorServices.save(ex);
        }

        return notificationEntities;
    }

    /**
     * Получить последние использованные, дополненные стандартными значениями нотификаций
     *
     * @return массив NotificationEntity для дальнейшего выбора или редактирования
     */
    public static ArrayList<NotificationEntity> getLastUsedList(int target, boolean includeSendNow) {
        ArrayList<NotificationEntity> alreadyUsedNotifications = getAllNotificationsFromPrefs();
        ArrayList<NotificationEntity> result = new ArrayList<>();
        // Used as a set of offsets already in the result; a stored rule with an offset already
        // present is skipped, e.g. any stored 86400 rule once the recall entry is in.
        HashMap<Long, Long> insertedValues = new HashMap<>();
        // For clients, the built-in send-now entry (when asked for) and the recall entry come
        // before the stored rules.
        if (target == TARGET_CLIENTS && includeSendNow) {
            NotificationEntity nowEntity = buildSmsNow();
            result.add(nowEntity);
            insertedValues.put(nowEntity.secondsAmount, nowEntity.secondsAmount);
        }
        if (target == TARGET_CLIENTS) {
            NotificationEntity afterManual = buildSmsForRecall();
            result.add(afterManual);
            insertedValues.put(afterManual.secondsAmount, afterManual.secondsAmount);
        }
        boolean canUseMessenger = PaymentLogic.canUseMessagesExt(null);

        boolean smsTypeNeeded = (target == TARGET_CLIENTS);
        for (NotificationEntity ralayedNte : alreadyUsedNotifications) {
            if (ralayedNte.isSendNow() && !includeSendNow)
                continue;
            long seconds = ralayedNte.secondsAmount;
            if (insertedValues.containsKey(seconds))
                continue;
            // The type must match the target: only TYPE_MESSAGE for clients, only other types for
            // me. For clients without messenger access, only a rule with the 86400-second offset
            // qualifies.
            if (smsTypeNeeded == (ralayedNte.type == TYPE_MESSAGE)
                    && (target != TARGET_CLIENTS || canUseMessenger || ralayedNte.secondsAmount == 86400L)) {
                result.add(ralayedNte);
                insertedValues.put(seconds, seconds);
            }
        }
        return result;
    }

    /**
     * Reads the stored recent list and tops it up from createDefaults when it has fewer than six
     * entries; the top-up is not written back here.
     */
    private static ArrayList<NotificationEntity> getAllNotificationsFromPrefs() {
        String recentValues = ExtendedPreferences.get("LastUsedNtfs", "");

        ArrayList<NotificationEntity> alreadyUsedNotifications = getNotificationsListFromString(recentValues);

        if (alreadyUsedNotifications == null || alreadyUsedNotifications.size() < 6) {
            addStandardValues(alreadyUsedNotifications);
        }
        return alreadyUsedNotifications;
    }

    /**
     * Получить последние использованные, дополненные стандартными значениями нотификаций
     *
     * @return массив строк с описанием нотификаций для показа пользователю
     */
    public static String[] getLastUsedListAsTexts(Context context, int target, boolean includeSendNow, boolean isDialog) {
        // Keeps the order of getLastUsedList minus filtered entries; creation-anchored rules are
        // dropped unless the list is for a dialog.
        ArrayList<NotificationEntity> result = getLastUsedList(target, includeSendNow);
        ArrayList<String> textsArray = new ArrayList<>();
        boolean canUseMessenger = PaymentLogic.canUseMessagesExt(null);
        for (NotificationEntity entity : result) {
            if (!isDialog && entity.timeAim == AIM_CREATE)
                continue;
            // Same messenger rule as in getLastUsedList, except that send-now entries always pass.
            if ((target != TARGET_CLIENTS || canUseMessenger || entity.isSendNow() || entity.secondsAmount == 86400L)) {
                textsArray.add(entity.toString(context, false));
            }
        }
        // The 'other' choice goes last and appears only when messenger use is allowed or the
        // target is me.
        if (canUseMessenger || target == TARGET_ME)
            textsArray.add(context.getString(R.string.other_text));
        return textsArray.toArray(new String[textsArray.size()]);
    }

    /**
     * Stores the list as the JSON from getNotificationsAsString under 'LastUsedNtfs', the key
     * getAllNotificationsFromPrefs reads.
     */
    private static void updatePreferences(Context context, ArrayList<NotificationEntity> newList) {
        String notificationsAsString = getNotificationsAsString(newList);
        ExtendedPreferences.set("LastUsedNtfs", notificationsAsString);
    }

    /**
     * Serializes rules as a JSON array in list order, keeping the first of any entries with
     * identical JSON text; null or empty input gives "[]".
     */
    public static String getNotificationsAsString(ArrayList<NotificationEntity> newList) {
        JSONArray array = new JSONArray();
        if (newList == null || newList.size() == 0)
            return array.toString();

        HashSet<String> existsList = new HashSet<>();
        for (NotificationEntity entity : newList) {
            String templateString = entity.toJson().toString();
            if (existsList.contains(templateString))
                continue;
            existsList.add(templateString);

            array.put(entity.toJson());
        }
        return array.toString();
    }

    /**
     * Appends built-in rules not already present by JSON text until the list holds six, changing
     * it in place; with four stored entries, at most two are added.
     */
    private static void addStandardValues(ArrayList<NotificationEntity> alreadyUsedNotifications) {
        List<NotificationEntity> standardNotifications = NotificationEntity.createDefaults();
        HashMap<String, String> existsValues = new HashMap<>();
        for (NotificationEntity ntfsEntity : alreadyUsedNotifications)
            existsValues.put(ntfsEntity.toJson().toString(), "");
        for (NotificationEntity ntfsEntity : standardNotifications) {
            // Duplicates are detected by JSON text only.
            String key = ntfsEntity.toJson().toString();
            if (alreadyUsedNotifications.size() < 6 && !existsValues.containsKey(key)) {
                alreadyUsedNotifications.add(ntfsEntity);
                existsValues.put(key, "");
            }
        }
    }

    /**
     * Only a new entry is trimmed to 6; the list is written back in both cases. An equal entry
     * found at index 1 or later is moved to the front, and one at index 0 is left as is.
     */
    public static void addLastUsed(Context context, NotificationEntity entity) {
        ArrayList<NotificationEntity> result = getAllNotificationsFromPrefs();
        int existsIndex = indexInLastUsedList(result, entity);
        if (existsIndex > 0) {
            result.remove(existsIndex);
            result.add(0, entity);
            updatePreferences(context, result);
        } else {
            result.add(0, entity);
            while (result.size() > 6) {
                result.remove(result.size() - 1);
            }
            //записываем назад в настройки
            updatePreferences(context, result);
        }
    }

    /**
     * Returns the first entry equal by equals, which looks at id, startDt, fData, entity binding
     * and extras, not at the timing fields directly.
     */
    private static int indexInLastUsedList(ArrayList<NotificationEntity> result, NotificationEntity entity) {
        for (int index = 0; index < result.size(); index++) {
            NotificationEntity ntEnt = result.get(index);
            if (ntEnt.equals(entity))
                return index;
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NotificationEntity
                && TextUtils.equals(((NotificationEntity) obj).id, this.id)
                && ((NotificationEntity) obj).startDt == this.startDt
                && ((NotificationEntity) obj).fData.equals(this.fData)
                && ((NotificationEntity) obj).entityType == this.entityType
                && TextUtils.equals(((NotificationEntity) obj).entityId, this.entityId)
                && (TextUtilsExt.equalsIgnoreNullForJSON(((NotificationEntity) obj).getExtras(), this.getExtras()));
    }


    /**
     * Compares rules as templates: type, timing and channel through getFData, plus text and
     * extras, ignoring id, startDt and entity binding.
     */
    public boolean equalTemplate(Object obj) {
        return obj instanceof NotificationEntity
                && ((NotificationEntity) obj).getFData().equals(getFData())
                && TextUtils.equals(((NotificationEntity) obj).textToSend, textToSend)
                && (TextUtilsExt.equalsIgnoreNullForJSON(((NotificationEntity) obj).getExtras(), this.getExtras()));
    }


    /**
     * Copies through toJson, so id and fData are not carried into the copy.
     */
    public NotificationEntity copy() {
        return NotificationEntity.fromJson(toJson());
    }

    /**
     * Overwrites the fields carried by toJson; the target's id and fData stay as they were.
     */
    public void copyTo(NotificationEntity others) {
        others.fillFromJson(toJson());
    }

    public static NotificationEntity build(int type, long amount, int timeUnits) {
        return NotificationEntity.build(type, amount, timeUnits, AIM_START, 0);
    }

    public static NotificationEntity build(int type, long amount, int timeUnits, int timeAim, long seconds) {
        return NotificationEntity.build(type, amount, timeUnits, timeAim, seconds, MessageSynchEntity.PIPE_DEFAULT);
    }

    /**
     * Converts the amount with getSeconds and sets textToSend to ""; fData is not built here, so
     * flush or a setter is needed before fData reflects the rule.
     */
    public static NotificationEntity build(int type, long amount, int timeUnits, int timeAim, long seconds, int channel) {
        NotificationEntity result = new NotificationEntity();
        result.type = type;
        result.secondsAmount = getSeconds(amount, timeUnits);
        result.timeAim = timeAim;
        result.startTimeSeconds = seconds;
        result.preferredChannel = channel;
        result.textToSend = "";
        return result;
    }

    public static NotificationEntity buildSmsNow() {
        // Amount -1 with TIMEUNIT_SECONDS gives secondsAmount -1, the send-now marker; text,
        // channel, version and extras come from the new-booking template.
        NotificationEntity result = NotificationEntity.build(TYPE_MESSAGE, -1, TIMEUNIT_SECONDS);
        MessageInfo smsTempateForNewBooking = SmsHelper.getSMSTempateForNewBooking();
        result.setTextToSend(smsTempateForNewBooking.text);
        result.preferredChannel = smsTempateForNewBooking.channel;
        result.templateVersion = smsTempateForNewBooking.templateVersion;
        result.setExtras(smsTempateForNewBooking.extrasData);
        return result;
    }

    public static NotificationEntity buildSmsForFinished() {
        // -24 hours is -86400 seconds, and with AIM_END that means one day after the booking ends.
        NotificationEntity result = NotificationEntity.build(TYPE_MESSAGE, -24, TIMEUNIT_HOURS);
        MessageInfo smsTempateAfterVisit = SmsHelper.getSMSTempateAfterVisit();
        result.setTextToSend(smsTempateAfterVisit.text);
        result.preferredChannel = smsTempateAfterVisit.channel;
        result.templateVersion = smsTempateAfterVisit.templateVersion;
        result.timeAim = AIM_END;
        result.setExtras(smsTempateAfterVisit.extrasData);
        return result;
    }

    public static NotificationEntity buildSmsForRecall() {
        // 24 hours is 86400 seconds before start, the offset getLastUsedList lets through without
        // messenger access.
        NotificationEntity result = NotificationEntity.build(TYPE_MESSAGE, 24, TIMEUNIT_HOURS);
        MessageInfo smsTempateForRecall = SmsHelper.getSMSTempateForRecall();
        result.setTextToSend(smsTempateForRecall.text);
        result.preferredChannel = smsTempateForRecall.channel;
        result.templateVersion = smsTempateForRecall.templateVersion;
        result.setExtras(smsTempateForRecall.extrasData);
        return result;
    }

    /**
     * Always writes the offset in seconds, so the formula does not keep the unit the user picked.
     */
    private static String buildFormula(NotificationEntity entity) {
        return buildFormula(entity.type, entity.secondsAmount, TIMEUNIT_SECONDS, entity.timeAim, entity.startTimeSeconds, entity.textToSend, entity.preferredChannel);
    }

    /**
     * Example: TYPE_MESSAGE, 3600 s, AIM_START, channel 2 and text "Hi" give
     * "AS3600S;P:2;T:{Hi};", the layout fillFromOldFData reads. The channel segment is omitted for
     * PIPE_DEFAULT and the text block for empty text.
     */
    private static String buildFormula(int type, long amount, int timeUnits, int timeAim, long seconds, String message,
                                       int preferredChannel) {
        StringBuilder result = new StringBuilder();
        result.append(type == TYPE_MESSAGE ? "A" : "M");
        result.append(getNotificationChar(type)).
                append(getSeconds(amount, timeUnits));
        if (timeAim == AIM_EXACT)
            result.append("^").append(seconds);
        result.append(getAimChar(timeAim));
        result.append(";");
        if (preferredChannel != MessageSynchEntity.PIPE_DEFAULT) {
            result.append("P:").append(preferredChannel).append(";");
        }
        if (!TextUtils.isEmpty(message))
            result.append("T:{").append(message).append("};");
        return result.toString();
    }

    /**
     * Inverse of getAimChar; the creation aim uses the escaped character, not Latin 'C', in both
     * methods, and an unknown letter gives -1, equal to AIM_NONE.
     */
    private static int getAimTypeByChar(char timeAim) {
        switch (timeAim) {
            case 'S':
                return AIM_START;
            case 'E':
                return AIM_END;
            case 'P':
                return AIM_EXACT;
            case '\u0421':
                return AIM_CREATE;
        }
        return -1;
    }

    private static String getAimChar(int timeAim) {
        switch (timeAim) {
            case AIM_START:
                return "S";
            case AIM_END:
                return "E";
            case AIM_EXACT:
                return "P";
            case AIM_CREATE:
                return "\u0421";
            default:
                return null;
        }
    }

    /**
     * Type letters written at index 1 of a formula; an unknown type gives null.
     */
    private static String getNotificationChar(int type) {
        switch (type) {
            case TYPE_NOTIFICATION:
                return "N";
            case TYPE_MESSAGE:
                return "S";
            case TYPE_SMS_SERVICE:
                return "Z";
            case TYPE_SYNCH_SERVICE:
                return "D";
            case TYPE_ALARM:
                return "A";
            default:
                return null;
        }
    }

    /**
     * Inverse of getNotificationChar; an unknown letter gives TYPE_NONE.
     */
    private static int getNotificationTypeByChar(char type) {
        switch (type) {
            case 'N':
                return TYPE_NOTIFICATION;
            case 'S':
                return TYPE_MESSAGE;
            case 'Z':
                return TYPE_SMS_SERVICE;
            case 'D':
                return TYPE_SYNCH_SERVICE;
            case 'A':
                return TYPE_ALARM;
            default:
                return TYPE_NONE;
        }
    }


    /**
     * 2 TIMEUNIT_DAYS gives 172800 and 90 TIMEUNIT_MINUTES gives 5400; an unknown unit yields 0,
     * which toString shows as the specified day.
     */
    public static long getSeconds(long amount, int timeUnits) {
        long secondsAmount = 0;
        switch (timeUnits) {
            case TIMEUNIT_MINUTES:
                secondsAmount = 60 * amount;
                break;
            case TIMEUNIT_HOURS:
                secondsAmount = 3600 * amount;
                break;
            case TIMEUNIT_DAYS:
                secondsAmount = amount * 24 * 60 * 60;
                break;
            case TIMEUNIT_SECONDS:
                secondsAmount = amount;
                break;
        }
        return secondsAmount;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Attachments live in the extras map under "attc" as JSON object text; any non-empty value
     * counts here, while getAttachment also checks the parsed list.
     */
    public boolean hasAttachments() {
        String path = getExtrasHash().get("attc");
        return !TextUtils.isEmpty(path);
    }

    @Override
    public List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> attachNames = new ArrayList<>();
        try {
            String paths = getExtrasHash().get("attc");
            if (TextUtils.isEmpty(paths))
                return attachNames;
            JSONObject attachs = new JSONObject(paths);
            Iterator<String> keys = attachs.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                if (!"v".equals(path)) {
                    attachNames.add(new Pair<>(path, attachs.optString(path, "")));
                } else {
                    List<String> paths2 = Arrays.asList(attachs.getString("v").split(";"));
                    for (String item : paths2) {
                        attachNames.add(new Pair<>(item, ""));
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attachNames;
    }

    /**
     * Записать список вложений (старые удаляются)
     *
     * @param paths список путей к вложенным файлам
     */
    @Override
    public void setAttachmentsList(List<Pair<String, String>> paths) {
        if (paths == null || paths.size() == 0) {
            getExtrasHash().remove("attc");
        } else {
            try {
                JSONObject attachs = new JSONObject();
                for (Pair<String, String> path : paths) {
                    // A null id is stored as "", and duplicate paths keep the last id because they
                    // become JSON keys.
                    attachs.put(path.first, path.second == null ? "" : path.second);
                }
                getExtrasHash().put("attc", attachs.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Записать новый Id документа на диске, взамен старого
     */
    @Override
    public void setAttachmentDriveId(String filePath, String driveId) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(driveId))
            return;
        List<Pair<String, String>> list = getAttachmentsList();
        for (int i = 0; i < list.size(); i++) {
            Pair<String, String> path = list.get(i);
            // Matches the first attachment whose stored path is contained in filePath; the whole
            // list is rewritten, which also turns a "v" entry into separate keys.
            if (filePath.contains(path.first)) {
                list.set(i, new Pair<>(path.first, driveId));
                setAttachmentsList(list);
                break;
            }
        }
    }

    /**
     * First attachment in JSON key iteration order, or null when there is none.
     */
    public Pair<String, String> getAttachment() {
        if (!hasAttachments())
            return null;
        List<Pair<String, String>> attachmentsList = getAttachmentsList();
        if (attachmentsList.isEmpty())
            return null;
        return attachmentsList.get(0);
    }

    /**
     * Wraps only the first attachment as [{path: id}]; null when there is none.
     */
    public JSONArray getAttachmentsAsJson() {
        Pair<String, String> attachment = getAttachment();
        if (attachment == null)
            return null;
        JSONArray array = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put(attachment.first, attachment.second);
            array.put(item);
        } catch (Exception e) {
        }
        return array;
    }

    /**
     * Обновить данные по приложенным файлам в таблице записи
     */
    @Override
    public void updateAttachments() {
        // Saves only the extras for the row with this id, so a copy or a parcelled entity, which
        // has no id, has no row to update.
        buildExtras();
        NotificationDA.getInstance().updateExtras(id, getExtras());
    }

    @Override
    public String getTitle() {
        return textToSend;
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T obj) {
        return equals(obj);
    }

    @Override
    public String[] getSynchProps() {
        return new String[0];
    }

    /**
     * Computes startDt from the booking and returns whether the rule should be scheduled. Send-now
     * rules become due at once. For client messages with a 'msg_time' setting on a non-dummy
     * booking, offsets of a day or more move to that time of day, and positive offsets under a day
     * return false. Otherwise the offset is subtracted from the end, creation or start time.
     */
    public boolean updateStartTime(BookingSynchEntity cEntity) {
        if (secondsAmount == -1) {
            startDt = System.currentTimeMillis() - 1;
            return true;
        }

        int messageTime = SettingsServices.getInt("msg_time", 0);
        if (type == TYPE_MESSAGE && messageTime != 0 && cEntity.eventType != BookingSynchEntity.EVENT_TYPE_DUMMY) {
            if (Math.abs(getShiftMilliseconds()) >= 86400000L) {
                // Offset 86400 s, booking on day D and msg_time 36000 give 10:00 on day D-1; the
                // booking start is used here whatever timeAim is.
                startDt = DateUtils.getDayStart(cEntity.getStartDt() - getShiftMilliseconds()) + (messageTime * 1000);
                return true;
            } else if (getShiftMilliseconds() > 0 && getShiftMilliseconds() < 86400000L) {
                // Negative offsets under a day fall through to the plain calculation below.
                return false;
            }
        }


        long originalTime;
        if (timeAim == AIM_END)
            originalTime = cEntity.endDt;
        else if (timeAim == AIM_CREATE)
            originalTime = cEntity.createdDt == 0 ? System.currentTimeMillis() + 3600 * 1000 : cEntity.createdDt;
        else
            originalTime = cEntity.startDt;
        if (startTimeSeconds != 0 && timeAim == AIM_EXACT) {
            // Day of the anchor minus the offset plus the time of day: offset 86400 s and
            // startTimeSeconds 32400 fire at 09:00 the day before.
            startDt = DateUtils.getDayStart(originalTime) - getShiftMilliseconds() + (startTimeSeconds * 1000);
        } else if (timeAim == AIM_CREATE) {
            startDt = originalTime - getShiftMilliseconds();
            // Creation-anchored rules count only if due at most 10 seconds in the past: startDt 5
            // s ago gives true, 15 s ago false.
            return System.currentTimeMillis() < startDt + 10000;
        } else {
            startDt = originalTime - getShiftMilliseconds();
        }
        return true;
    }

    /**
     * Rebuilds fData as a formula so it matches the changed field; setChannel, setSecondsAmount
     * and setTargetTime do the same.
     */
    public NotificationEntity setTextToSend(String message) {
        textToSend = message;
        fData = buildFormula(this);
        return this;
    }

    public NotificationEntity setChannel(int channel) {
        preferredChannel = channel;
        fData = buildFormula(this);
        return this;
    }


    /**
     * parseFData re-reads fData only while textToSend is empty, so with text set this returns the
     * field unchanged.
     */
    public int getChannel() {
        parseFData();
        return preferredChannel;
    }

    /**
     * Tells whether the rule can still be used when the current time is the given milliseconds;
     * send-now rules always can.
     */
    public boolean canAssign(long milliseconds) {
        if (isSendNow())
            return true;
        if (timeAim == AIM_EXACT)// для точного времени - не позже чем за 4 часа
            return startDt - milliseconds > (4 * 60 * 60 * 1000);

        // Only non-negative start-anchored offsets are refused within four hours (14,400,000 ms)
        // of startDt, e.g. startDt 3 h ahead gives false; end- and creation-anchored rules and
        // negative offsets always pass.
        return !(getShiftMilliseconds() >= 0 && timeAim == AIM_START && (startDt - milliseconds) < (4 * 60 * 60 * 1000));
    }

    /**
     * -1 is the marker set by buildSmsNow; updateStartTime makes such rules due at once.
     */
    public boolean isSendNow() {
        return secondsAmount == -1;
    }

    /**
     * -2 marks a rule whose time is not chosen yet; toString shows the 'choose' text for it.
     */
    public boolean isTimeNull() {
        return secondsAmount == -2;

    }

    /**
     * Only notification, message and alarm types get a label prefix; the rest is toString with the
     * type hidden.
     */
    public String getFullText(Context context) {
        String result = "";
        switch (type) {
            case NotificationEntity.TYPE_NOTIFICATION:
                result = context.getString(R.string.notification);
                break;
            case NotificationEntity.TYPE_MESSAGE:
                result = context.getString(R.string.messageU);
                break;
            case NotificationEntity.TYPE_ALARM:
                result = context.getString(R.string.alarmclock);
                break;

        }
        if (result.length() > 0)
            result += ", ";
        result += toString(context, true);
        return result;
    }

    /**
     * Maps null and the literal text "null" to "".
     */
    public String getEntityId() {
        return entityId == null || "null".equals(entityId) ? "" : entityId;
    }

    /**
     * Maps null and the literal text "null" to "".
     */
    public String getTextToSend() {
        return textToSend == null || "null".equals(textToSend) ? "" : textToSend;
    }

    public String getChannelText(Context context, boolean clean) {
        return MessageServices.getChannelTitleById(context, getCurrentChannel(clean));
    }

    /**
     * PIPE_DEFAULT means the main channel unless clean is set; PIPE_AUTO_MESSENGERS is always
     * replaced by the first auto messenger id.
     */
    public int getCurrentChannel(boolean clean) {
        int channelId = preferredChannel == MessageSynchEntity.PIPE_DEFAULT && !clean ? MessageServices.getMainPipe() : preferredChannel;
        if (channelId == MessageSynchEntity.PIPE_AUTO_MESSENGERS)
            channelId = MessageServices.getFirstAutoMessengerId();
        return channelId;
    }

    public boolean isDefaultChannel() {
        // Both PIPE_DEFAULT and PIPE_AUTO_MESSENGERS are resolved at send time, so both count as default.
        return preferredChannel == MessageSynchEntity.PIPE_DEFAULT || preferredChannel == MessageSynchEntity.PIPE_AUTO_MESSENGERS;
    }

    public NotificationEntity setSecondsAmount(int i) {
        secondsAmount = i;
        fData = buildFormula(this);
        return this;
    }

    /**
     * Builds fData only when it is empty; existing fData is kept even if fields changed since.
     */
    public void flush() {
        if (TextUtils.isEmpty(fData)) {
            fData = buildFormula(this);
        }
    }

    /**
     * Sets timing from a count and unit, e.g. 2 TIMEUNIT_HOURS gives 7200 seconds.
     */
    public void setTargetTime(int timeNum, int timeUnit, int aimFactor, long seconds) {
        timeAim = aimFactor;
        secondsAmount = getSeconds(timeNum, timeUnit);
        startTimeSeconds = seconds;

        fData = buildFormula(this);
    }

    /**
     * Returns 0 for end-anchored rules, a null booking, and start-anchored rules with a negative
     * offset; otherwise the booking startDt divided by 10000, e.g. 1,234,560,000 gives 123,456.
     */
    public long getExpirationTime(BookingSynchEntity cEntity) {
        long expireAt = 0;

        if (timeAim == AIM_END || cEntity == null) {
            return 0;
        }

        if (timeAim == AIM_START && secondsAmount < 0) {
            return 0;
        }

        expireAt = cEntity.startDt / 10000;

        return expireAt;
    }

    /**
     * True for rules that fire on creation or at once.
     */
    public boolean isRelateToCreated() {
        return timeAim == AIM_CREATE || isSendNow();
    }

    /**
     * Client filter; it is carried only by toJson under "f", not by the formula or getFData.
     */
    private int filterType;

    public static final int FILTER_TYPE_NONE = 0;
    public static final int FILTER_TYPE_NEW_CLIENT = 1;
    public static final int FILTER_TYPE_OLD_CLIENT = 2;

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public int getFilterType() {
        return filterType;
    }


    /**
     * Template data from SmsHelper copied into the buildSms rules: channel, text, template version
     * and extras.
     */
    public static class MessageInfo {
        public int channel;
        public String text;
        public String extrasData;
        public int templateVersion;

        public MessageInfo(int channel, String text) {
            this(channel, text, 0, null);
        }

        public MessageInfo(int channel, String text, int templateVersion, String extrasData) {
            this.channel = channel;
            this.text = text;
            this.templateVersion = templateVersion;
            this.extrasData = extrasData;
        }

        /**
         * Copies fields one by one; the strings are shared references.
         */
        public MessageInfo makeClone(){
            return new MessageInfo(channel, text, templateVersion, extrasData);
        }

        /**
         * Changes this instance and returns it for chaining; use makeClone first to keep the
         * original.
         */
        public MessageInfo setText(String text) {
            this.text = text;
            return this;
        }
    }

    /**
     * Parcelable factory; createFromParcel goes through the Parcel constructor, which restores
     * fields by parsing fData.
     */
    public static final Creator<NotificationEntity> CREATOR = new Creator<NotificationEntity>() {
        @Override
        public NotificationEntity createFromParcel(Parcel in) {
            return new NotificationEntity(in);
        }

        @Override
        public NotificationEntity[] newArray(int size) {
            return new NotificationEntity[size];
        }
    };
}
