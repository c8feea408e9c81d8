/*
 * Builds notification message texts for bookings and their clients. Templates are read from
 * settings, stored either as JSON or as plain text, and fall back to string resources when a
 * setting is missing or unreadable. Before filling, getSMSNotificationText picks a template by
 * change type and settings and can strip the name placeholder. fillTemplateWithData then replaces
 * each bracketed field with values looked up through getValueByField from the booking first and
 * the client second. The list-based getSMSNotificationText compares the clients of the stored and
 * current booking, sorts them into cancellation, date-change and new-recipient lists, and fills
 * the three result slots.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SmsHelper {

    private static final String NAME_REPLACEMENT = "##;name;$#";

    /**
     * Change types picked by the callers; BOOKING_CHANGE_TYPE_OTHER matches no branch in
     * getSMSNotificationText, so it always yields null.
     */
    public static final int BOOKING_CHANGE_TYPE_OTHER = 0;
    public static final int BOOKING_CHANGE_TYPE_NEW = 1;
    public static final int BOOKING_CHANGE_TYPE_UPDATE_TIME = 2;
    public static final int BOOKING_CHANGE_TYPE_DELETE = 3;

    private static Context getContext() {
        return DBTools.getContext();
    }

    /**
     * New bookings always get a template; updates and deletions return null when the update
     * notification setting is off, the booking is not an online order and forAll is false.
     */
    public static NotificationEntity.MessageInfo getSMSNotificationText(BookingSynchEntity booking, int changeType, boolean forAll, long servicesToUseDuration) {
        NotificationEntity.MessageInfo msgInfo = null;
        boolean sendSmsOnBookingUpdated = SettingsServices.getBool("prefs_sendSMS_notification_update_booking", true) || booking._isOnlineOrder;
        if (changeType == BOOKING_CHANGE_TYPE_NEW) {
            msgInfo = getSMSTempateForNewBooking();
        } else if (changeType == BOOKING_CHANGE_TYPE_UPDATE_TIME) {
            if (!sendSmsOnBookingUpdated && !forAll) return null;
            msgInfo = getSMSTempateForUpdateBooking();
        } else if (changeType == BOOKING_CHANGE_TYPE_DELETE) {
            if (!sendSmsOnBookingUpdated && !forAll) return null;
            msgInfo = getSMSTempateForDeleteBooking();
        }
        if (msgInfo == null) return null;
        String text = msgInfo.text;
        boolean useNames = SettingsServices.getBool("prefs_use_name_in_msg", true);
        // The three removals go from the longest variant to the bare one; removing the bare name
        // text first would leave a stray comma or ", " behind.
        if (!useNames) {
            text = text.replace(getContext().getString(R.string.prefs_sendSMS_name_text) + ", ", "");
            text = text.replace(getContext().getString(R.string.prefs_sendSMS_name_text) + ",", "");
            text = text.replace(getContext().getString(R.string.prefs_sendSMS_name_text), "");
        }
        // Trimmed after filling because empty field values can leave spaces at the ends.
        text = fillTemplateWithData(text, booking, servicesToUseDuration).trim();
        return msgInfo.makeClone().setText(text);
    }

    public static String fillTemplateWithData(String msgTemplate, BookingSynchEntity booking, long servicesToUseDuration) {
        return fillTemplateWithData(msgTemplate, booking, null, servicesToUseDuration);
    }

    public static String getTextFromTemplateWithClient(String templateText, ClientSynchEntity client, BookingSynchEntity booking) {
        return getTextFromTemplateWithClient(templateText, client, booking, 0);
    }

    public static String getTextFromTemplateWithClient(String templateText, ClientSynchEntity client, BookingSynchEntity booking, long timeForEventServices) {
        return fillTemplateWithData(templateText, booking, client, timeForEventServices);
    }

    /**
     * Removes the day_on word when whitespace, that word, whitespace and one of the relativeDays
     * entries follow each other, keeping a single space before the entry. The entries are joined
     * with "|" into one regex alternation, and the last bar is cut off. Empty input gives "", and
     * an empty day_on resource leaves the text unchanged.
     */
    private static String correctDay(String str) {
        if (TextUtils.isEmpty(str)) return "";
        String dayOn = getContext().getString(R.string.day_on);
        if (TextUtils.isEmpty(dayOn)) return str;
        String[] relu = getContext().getResources().getStringArray(R.array.relativeDays);
        StringBuilder sb = new StringBuilder();
        for (String x : relu) {
            sb.append(x).append("|");
        }
        sb.setLength(sb.length() - 1);
        return str.replaceAll("[\\s]+(" + dayOn + ")[\\s]+(" + sb.toString() + ")", " $2");
    }

    /**
     * A non-empty custom message replaces the recall template text but keeps the template's other
     * fields; it is filled without a client.
     */
    public static NotificationEntity.MessageInfo getSmsRecallText(BookingSynchEntity entity, String customMessage, long servicesToUseDuration) {
        NotificationEntity.MessageInfo msgInfo = getSMSTempateForRecall();
        if (TextUtils.isEmpty(customMessage)) {
            customMessage = msgInfo.text;
        }
        customMessage = fillTemplateWithData(customMessage, entity, servicesToUseDuration);
        return msgInfo.makeClone().setText(customMessage);
    }

    /**
     * Chooses the text in this order. When PaymentLogic.canUseMessagesAppeals is false, the
     * templateId resource is used and settings are ignored. An empty setting gives the
     * alternateTemplateId resource. A value that is not JSON is used verbatim as plain text. A
     * JSON value without "t" gives the alternate resource. A resource id of 0 gives "", and every
     * fallback carries code -1.
     */
    private static NotificationEntity.MessageInfo getMsgTemplate(String settingsKey, int templateId, int alternateTemplateId) {
        if (!PaymentLogic.canUseMessagesAppeals()) {
            return new NotificationEntity.MessageInfo(-1, templateId != 0 ? getContext().getString(templateId) : "");
        }
        String json = SettingsServices.get(settingsKey, null);
        if (TextUtils.isEmpty(json)) {
            return new NotificationEntity.MessageInfo(-1, alternateTemplateId != 0 ? getContext().getString(alternateTemplateId) : "");
        }
        JSONObject jo;
        try {
            jo = new JSONObject(json);
        } catch (Exception e) {
            // stored value is plain text, not JSON
            try {
                return new NotificationEntity.MessageInfo(-1, json);
            } catch (Exception e1) {
                return new NotificationEntity.MessageInfo(-1, alternateTemplateId != 0 ? getContext().getString(alternateTemplateId) : "");
            }
        }
        try {
            // "c" defaults to -1 and "v" to 0, "at" defaults to the empty string, and only "t" is
            // required.
            return new NotificationEntity.MessageInfo(jo.optInt("c", -1), jo.getString("t"), jo.optInt("v", 0), jo.optString("at"));
        } catch (Exception e) {
        }
        return new NotificationEntity.MessageInfo(-1, alternateTemplateId != 0 ? getContext().getString(alternateTemplateId) : "");
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateNewBooking() {
        return getMsgTemplate("prefs_sendSMS_notification_new_booking_text", R.string.prefs_sendSMS_notification_new_booking_text, R.string.prefs_sendSMS_notification_new_booking_text_n);
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateUpdate() {
        return getMsgTemplate("prefs_sendSMS_notification_update_booking_text", R.string.prefs_sendSMS_notification_update_booking_text, R.string.prefs_sendSMS_notification_update_booking_text_n);
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateDelete() {
        return getMsgTemplate("prefs_sendSMS_notification_delete_booking_text", R.string.prefs_sendSMS_notification_delete_booking_text, R.string.prefs_sendSMS_notification_delete_booking_text_n);
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateInvite() {
        return getMsgTemplate("prefs_sendSMS_notification_invite_booking_text", R.string.prefs_sendSMS_notification_invite_text, R.string.prefs_sendSMS_notification_invite_text_n);
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateRecall() {
        return getMsgTemplate("prefs_sendSMS_notification_recall_booking_text", R.string.prefs_sendSMS_notification_recall_text, R.string.prefs_sendSMS_notification_recall_text_n);
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateAfterVisit() {
        return getMsgTemplate("prefs_sendSMS_notification_complete_text", R.string.prefs_sendSMS_notification_after_visit_text, R.string.prefs_sendSMS_notification_after_visit_text_n);
    }

    @NonNull
    private static NotificationEntity.MessageInfo _getTemplateForNewClient() {
        // Passes 0 for both resource ids, so this template is "" whenever no stored text applies.
        return getMsgTemplate("prefs_sendSMS_notification_new_client_text", 0, 0);
    }

    /**
     * Overwrites every template setting with the chosen resource text; the new-client template is
     * reset to "".
     */
    public static void restoreDefaultTemplates(boolean useNewVersionTemplate) {
        setSettingValue("prefs_sendSMS_notification_new_booking_text", getContext().getString(useNewVersionTemplate ? R.string.prefs_sendSMS_notification_new_booking_text_n : R.string.prefs_sendSMS_notification_new_booking_text), -1);
        setSettingValue("prefs_sendSMS_notification_update_booking_text", getContext().getString(useNewVersionTemplate ? R.string.prefs_sendSMS_notification_update_booking_text_n : R.string.prefs_sendSMS_notification_update_booking_text), -1);
        setSettingValue("prefs_sendSMS_notification_delete_booking_text", getContext().getString(useNewVersionTemplate ? R.string.prefs_sendSMS_notification_delete_booking_text_n : R.string.prefs_sendSMS_notification_delete_booking_text), -1);
        setSettingValue("prefs_sendSMS_notification_invite_booking_text", getContext().getString(useNewVersionTemplate ? R.string.prefs_sendSMS_notification_invite_text_n : R.string.prefs_sendSMS_notification_invite_text), -1);
        setSettingValue("prefs_sendSMS_notification_recall_booking_text", getContext().getString(useNewVersionTemplate ? R.string.prefs_sendSMS_notification_recall_text_n : R.string.prefs_sendSMS_notification_recall_text), -1);
        setSettingValue("prefs_sendSMS_notification_complete_text", getContext().getString(useNewVersionTemplate ? R.string.prefs_sendSMS_notification_after_visit_text_n : R.string.prefs_sendSMS_notification_after_visit_text), -1);
        setSettingValue("prefs_sendSMS_notification_new_client_text", "", -1);
    }

    /**
     * Stores {"t": value}, adding "c" only when the type is not -1; on any failure nothing is
     * stored and the error is dropped.
     */
    private static void setSettingValue(String key, String value, int messageTypeId) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("t", value);
            if (messageTypeId != -1) {
                jo.put("c", messageTypeId);
            }
            SettingsServices.set(key, jo.toString());
        } catch (Exception ignore) {
        }
    }

    public static NotificationEntity.MessageInfo getSMSTempateForNewBooking() {
        return _getTemplateNewBooking();
    }

    public static NotificationEntity.MessageInfo getSMSTempateForUpdateBooking() {
        return _getTemplateUpdate();
    }

    public static NotificationEntity.MessageInfo getSMSTempateForDeleteBooking() {
        return _getTemplateDelete();
    }

    public static NotificationEntity.MessageInfo getSMSTempateForInvite() {
        return _getTemplateInvite();
    }

    public static NotificationEntity.MessageInfo getSMSTempateForRecall() {
        return _getTemplateRecall();
    }

    public static NotificationEntity.MessageInfo getSMSTempateAfterVisit() {
        return _getTemplateAfterVisit();
    }

    public static NotificationEntity.MessageInfo getSMSTempateNewClient() {
        return _getTemplateForNewClient();
    }

    /**
     * Appends to the three caller-owned lists and writes result[0] (cancellation), result[1] (date
     * change) and result[2] (message for new recipients); result must have at least three slots.
     */
    public static void getSMSNotificationText(BookingSynchEntity booking, BookingSynchEntity whatWasInDatabase,
                                              ArrayList<Pair<ClientSynchEntity, String>> withNew,
                                              ArrayList<Pair<ClientSynchEntity, String>> withDate,
                                              ArrayList<Pair<ClientSynchEntity, String>> withAnything,
                                              NotificationEntity.MessageInfo[] result, boolean forAll, long servicesToUseDuration) {
        // deleting only when the stored booking was still active and the current one is deleted or canceled
        boolean isDeleting = !(whatWasInDatabase != null && (whatWasInDatabase.isDeleted() || whatWasInDatabase.isCanceled()))
                && (booking.isDeleted() || booking.isCanceled());
        // Read once before the loop and applied to every client already on the stored booking.
        boolean isDateTimeChanged = booking.isDateChanged();
        List<Pair<ClientSynchEntity, String>> whatWasInDatabaseClients;
        List<Pair<ClientSynchEntity, String>> nowIs;
        // A missing or still-new stored booking has no earlier recipients, so every current client
        // counts as new to the booking.
        if (whatWasInDatabase != null && !whatWasInDatabase.isNew()) {
            whatWasInDatabaseClients = whatWasInDatabase.getAllClientsToSendMessage(0);
        } else {
            whatWasInDatabaseClients = new ArrayList<Pair<ClientSynchEntity, String>>();
        }
        nowIs = booking.getAllClientsToSendMessage(3);

        for (Iterator<Pair<ClientSynchEntity, String>> it = nowIs.iterator(); it.hasNext(); ) {
            Pair<ClientSynchEntity, String> client = it.next();
            if (client == null) continue;
            // Clients that ClientServices does not allow to receive messages are left out of all
            // three lists.
            if (!ClientServices.canGetMessage(client.first)) continue;
            ClientSynchEntity wasEt = getById(whatWasInDatabaseClients, client.first);

            if (!isDeleting) {
                // A client already on the stored booking is notified only of a date change, unless
                // the stored booking was an unprocessed order; in that case the client is treated
                // as new.
                if (wasEt != null && whatWasInDatabase != null && !whatWasInDatabase.isNew() && whatWasInDatabase.getStatus() != BookingSynchEntity.STATUS_ORDER_UNPROCESSED && whatWasInDatabase.getStatus() != BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE) {//old
                    if (isDateTimeChanged) {
                        withDate.add(client);
                    }
                } else {//new for this booking
                    withAnything.add(client);
                }
            } else {//is deleting
                // When cancelling, only clients who were already on the booking are told, except
                // for online orders, where every current client is told.
                if (wasEt != null || booking._isOnlineOrder) {
                    withNew.add(client);
                }
            }
        }
        // Clients dropped from the booking who have a phone number also receive the cancellation
        // text, through the same list.
        for (Pair<ClientSynchEntity, String> et : whatWasInDatabaseClients) {
            if (et != null && et.first.getPhone().length() != 0 && getById(nowIs, et.first) == null)
                withNew.add(et);
        }
        // A template is built only for a non-empty list; it can still be null when the settings
        // turn that change type off.
        result[0] = withNew.isEmpty() ? null : getFilledTemplate(booking, BOOKING_CHANGE_TYPE_DELETE, forAll, servicesToUseDuration);
        result[1] = withDate.isEmpty() ? null : getFilledTemplate(booking, BOOKING_CHANGE_TYPE_UPDATE_TIME, forAll, servicesToUseDuration);
        // The new-recipient text is the booking's own current message with a booking link
        // appended, filled like the others.
        NotificationEntity.MessageInfo infoForNow = booking.getMessageNotificationsForNow();
        if (infoForNow == null || withAnything.isEmpty()) {
            result[2] = null;
        } else {
            String text = NotificationServices.appendBookingLink(getContext(), infoForNow.text, booking);
            text = fillTemplateWithData(text, booking, servicesToUseDuration);
            result[2] = infoForNow.makeClone().setText(text);
        }
    }

    private static NotificationEntity.MessageInfo getFilledTemplate(BookingSynchEntity booking, int changeType, boolean forAll, long servicesToUseDuration) {
        // The text is already filled once inside getSMSNotificationText; this second pass only
        // looks up bracketed fields that the first pass left.
        NotificationEntity.MessageInfo msgInfo = getSMSNotificationText(booking, changeType, forAll, servicesToUseDuration);
        if (msgInfo == null) return null;
        String text = fillTemplateWithData(msgInfo.text, booking, servicesToUseDuration);
        return msgInfo.makeClone().setText(text);
    }

    /**
     * Matches by id and returns the entity stored in the list; a client with a null id never
     * matches, and null pairs are skipped.
     */
    private static ClientSynchEntity getById(List<Pair<ClientSynchEntity, String>> clients, ClientSynchEntity client) {
        if (client.id == null) return null;
        for (Pair<ClientSynchEntity, String> clientCausedIds : clients) {
            if (clientCausedIds == null) continue;
            if (client.id.equals(clientCausedIds.first.id))
                return clientCausedIds.first;
        }
        return null;
    }

    /**
     * Any "[" counts, even without a closing bracket.
     */
    public static boolean hasTemplateFields(String template) {
        if (template == null) return false;
        return template.contains("[");
    }

    public static String fillTemplateWithData(String msgTemplate, BookingSynchEntity booking, ClientSynchEntity client, long servicesToUseDuration) {
        if (TextUtils.isEmpty(msgTemplate)) return "";
        // The booking's date, time and discount are refreshed before any field is read.
        if (booking != null) booking.updateDateTimeDiscount();
        msgTemplate = msgTemplate.trim();
        // Runs of brackets collapse to one, so "[[x]]" becomes "[x]".
        msgTemplate = msgTemplate.replaceAll("[\\[]+", "[").replaceAll("[\\]]+", "]");
        String format = SettingsServices.get("sms_date_format", "w, d MMMM, EEEE");
        // When the date format contains w or E, the separate day field is removed together with
        // any commas and spaces that follow it.
        if (format.contains("w") || format.contains("E")) {
            String dayStr = getContext().getString(R.string.prefs_sendSMS_day_text).replaceAll("(\\[|\\])", "");
            msgTemplate = msgTemplate.replaceAll("\\[" + dayStr + "\\][,\\s]*", "");
        }
        StringBuilder sb = new StringBuilder();
        int prevIndex = 0;
        int indexBegin = msgTemplate.indexOf("[", 0);
        int indexEnd = msgTemplate.indexOf("]", indexBegin);
        String datetimeStr = DBTools.getContext().getString(R.string.prefs_sendSMS_date_text).replaceAll("[\\[\\]]", "");
        // Scans left to right: text between fields is copied unchanged, and each bracketed field
        // is replaced. An opening bracket with no closing one after it ends the loop, and the rest
        // is copied as it is.
        while (indexBegin > -1 && indexEnd > -1) {
            String field = msgTemplate.substring(indexBegin + 1, indexEnd);
            // A nested opening bracket is dropped from the field name, so "[a[b]" is looked up as
            // "ab".
            if (field.lastIndexOf("[") > -1) {
                field = field.replaceAll("\\[", "");
            }
            sb.append(msgTemplate.substring(prevIndex, indexBegin));
            // without a duration the date field is kept as is, behind a marker
            boolean skip = servicesToUseDuration == 0 && TextUtils.equals(field, datetimeStr);
            // With zero duration the date field is not resolved; a marker holds its place so
            // correctDay cannot alter it, and afterwards the marker becomes the date resource text
            // itself.
            if (skip) {
                sb.append("#ЩШЩ#");
            } else {
                sb.append(getValueByField(field, booking, client, servicesToUseDuration, true));
            }
            prevIndex = indexEnd + 1;
            indexBegin = msgTemplate.indexOf("[", prevIndex);
            indexEnd = msgTemplate.indexOf("]", indexBegin);
        }
        sb.append(msgTemplate.substring(prevIndex));
        msgTemplate = sb.toString();
        // Collapses runs of space characters left by empty values; tabs and newlines are kept.
        msgTemplate = msgTemplate.replaceAll("[ ]+", " ");
        msgTemplate = correctDay(msgTemplate);
        msgTemplate = msgTemplate.replaceAll("#ЩШЩ#", DBTools.getContext().getString(R.string.prefs_sendSMS_date_text));
        return msgTemplate;
    }

    /**
     * A prefix is a resource word followed by a dot, such as the client word plus "." followed by
     * a sub-field. Prefixed event and service fields are both looked up in the booking, and
     * prefixed client fields in the client. After that the whole field name is tried on the
     * booking and then on the client. A result equal to the bracketed name counts as not found and
     * passes to the next step; if nothing matches, "[field]" is returned so the placeholder stays
     * visible in the output.
     */
    public static String getValueByField(String field, BookingSynchEntity booking, ClientSynchEntity client, long servicesToUseDuration, boolean isEditor) {
        String ret;
        Context ctx = getContext();
        String eventPrefix = ctx.getString(R.string.event) + ".";
        String clientPrefix = ctx.getString(R.string.client) + ".";
        String servicePrefix = ctx.getString(R.string.service) + ".";

        if (field.startsWith(eventPrefix)) {
            if (booking != null) {
                String subField = field.substring(eventPrefix.length());
                ret = booking.getValueTextByFieldName(ctx, subField, servicesToUseDuration);
                if (!TextUtils.equals(ret, "[" + subField + "]")) return ret;
            }
        }
        if (field.startsWith(servicePrefix)) {
            if (booking != null) {
                String subField = field.substring(servicePrefix.length());
                ret = booking.getValueTextByFieldName(ctx, subField, servicesToUseDuration);
                if (!TextUtils.equals(ret, "[" + subField + "]")) return ret;
            }
        }
        if (field.startsWith(clientPrefix)) {
            if (client != null) {
                String subField = field.substring(clientPrefix.length());
                ret = client.getValueTextByFieldName(ctx, subField, booking, isEditor);
                if (!TextUtils.equals(ret, "[" + subField + "]")) return ret;
            }
        }
        if (booking != null) {
            ret = booking.getValueTextByFieldName(ctx, field, servicesToUseDuration);
            if (!TextUtils.equals(ret, "[" + field + "]")) return ret;
        }
        if (client != null) {
            ret = client.getValueTextByFieldName(ctx, field, booking, true);
            if (!TextUtils.equals(ret, "[" + field + "]")) return ret;
        }
        return "[" + field + "]";
    }
}
