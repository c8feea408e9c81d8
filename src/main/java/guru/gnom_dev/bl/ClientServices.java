/*
 * Business logic for clients, built on SynchService. It finds clients by phone number, name or
 * social handle, and builds the bracketed template fields used in call snapshots along with their
 * values. It also maps message pipes to social types, keeps client categories and appeals, merges
 * duplicate clients, drives the multi-choice dialogs for importing or grouping contacts, and
 * assembles lists of planned messages. Most saving goes through the ClientsDA singleton, but the
 * instance insertOrUpdate methods first try to reuse the id of an existing client that has the
 * same phone. The selection dialogs share the clientsDataHolder field: prepareClientsDataHolder
 * fills it inside a progress-dialog factory, showChooseClientsDialog reads it on the UI thread,
 * and the button handlers clear it.
 */
package guru.gnom_dev.bl;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientBalanceDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.CustomFieldValuesDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.GeoObject;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.ClientTreeFragmentActivity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Supplies the sync layer with changed clients and the client DA through the overrides further
 * down. Most helpers are static and reach a Context through getContext() or DBTools.getContext().
 */
public class ClientServices extends SynchService {

    /**
     * Returns the stored phone_contact_book setting. When the setting is missing or empty it falls
     * back to the localized device label, so callers always get display text.
     */
    public static String getTargetContactBookText(Context context) {
        String value = SettingsServices.get("phone_contact_book", null);
        if (TextUtils.isEmpty(value)) {
            value = context.getString(R.string.device);
        }
        return value;
    }

    /**
     * Template fields of the event, the client and the previous event.
     */
    public static List<String> getAllClientFieldsForCall(Context context) {
        // Each field is built as "[" + section + "." + field + "]" from localized strings; for
        // example, section text "Event" and field text "Title" give "[Event.Title]". The order is:
        // event fields, then event custom fields, then client fields, then client custom fields,
        // then previous-event fields. getSnapValue later resolves a field by matching its section
        // prefix and field suffix.
        List<String> eventFieldsList = new ArrayList<String>();
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.header_title) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.datetime) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.comments_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.booking_result_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.services) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.event_income_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.event_outcome_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.address) + "]");
        // Only the key set of the custom-field map is added, in whatever order that map yields, so
        // the order of custom fields can differ from the fixed fields above.
        eventFieldsList.addAll(CustomFieldsService.getCustomFieldHashForTemplates("book", context.getString(R.string.event)).keySet());

        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.name_title) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.comments_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.bonuses) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.totalBalance) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.addClientGroups) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.address) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.source) + "]");
        eventFieldsList.addAll(CustomFieldsService.getCustomFieldHashForTemplates("client", context.getString(R.string.client)).keySet());

        // Unlike the current event, the previous event offers no address token and no custom-field
        // tokens.
        eventFieldsList.add("[" + context.getString(R.string.prev_event)+ "." + context.getString(R.string.header_title) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.datetime) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.comments_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.booking_result_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.services) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.event_income_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.event_outcome_text) + "]");
        return eventFieldsList;
    }

    /**
     * Holds one round of contact selection. contacts.get(i) matches names[i + 1] and values[i +
     * 1], and slot 0 of names and values is the select-all entry, so both arrays are one longer
     * than the list.
     */
    private static class ClientsDataHolder {
        public List<ClientSynchEntity> contacts;
        public String[] names;
        public boolean[] values;
        /**
         * This is a one-element array so that the phone-book reader and the progress dialog's
         * cancel listener share one mutable flag. clear() resets the element in place and keeps
         * the same array, so a reference already handed out stays valid.
         */
        public boolean[] canceledFlag = {false};
        public void clear(){
            contacts = null;
            names = null;
            values = null;
            canceledFlag[0] = false;
        }
    }
    /**
     * This state is per instance. A selection round only works when the same ClientServices object
     * runs defineClients..., the dialog and the button handler.
     */
    private ClientsDataHolder clientsDataHolder = new ClientsDataHolder();


    /**
     * Uses the same bracketed tokens as getAllClientFieldsForCall. The event title and event
     * comments tokens sit on one line because no newline separates them; every other token gets
     * its own line.
     */
    public static String getDefaultSnapTemplate(Context context){
        return "[" + context.getString(R.string.event) + "." + context.getString(R.string.datetime) + "]" + "\n" +
                "[" + context.getString(R.string.event) + "." + context.getString(R.string.header_title) + "]" +
                "[" + context.getString(R.string.event) + "." + context.getString(R.string.comments_text) + "]" + "\n" +
                "[" + context.getString(R.string.event) + "." + context.getString(R.string.services) + "]"+ "\n" +
                "[" + context.getString(R.string.client) + "." + context.getString(R.string.comments_text) + "]";
    }

    /**
     * The title is the token text without its square brackets, because matching uses startsWith on
     * "section." and endsWith on ".field". The event and previous-event sections share one branch
     * that only switches the source booking; for example, "PrevEvent.Comments" with a null
     * prevEvent returns "". An empty title or an unknown section gives "".
     */
    public static String getSnapValue(Context context, String title, BookingSynchEntity entity, ClientSynchEntity client, BookingSynchEntity prevEvent) {
        if(TextUtils.isEmpty(title)){
            return "";
        }else if(title.startsWith(context.getString(R.string.event) + ".") ||
                title.startsWith(context.getString(R.string.prev_event) + ".") ){

            // Only an event-prefixed title needs the current booking; the previous-event case
            // checks its own null just below.
            if(title.startsWith(context.getString(R.string.event) + ".") && entity == null)
                return "";

            BookingSynchEntity sourceEvent = entity;
            // A previous-event title reads every field from prevEvent, so the suffix tests below
            // serve both sections unchanged.
            if(title.startsWith(context.getString(R.string.prev_event) + ".")){
                if(prevEvent == null)
                    return "";
                sourceEvent = prevEvent;
            }
            // The suffixes are tested in this order and the first match wins. A suffix that
            // matches none of them goes to SmsHelper, which also handles custom fields.
            if(title.endsWith("." + context.getString(R.string.header_title))){
                return sourceEvent.title;

            }else if(title.endsWith("." + context.getString(R.string.datetime))){
                // A canceled booking gets the localized canceled label and a colon in front of the
                // booking label. The result is prefix + booking label + ": " + the short date-time
                // from DateUtils.
                String prefix = "";
                if(sourceEvent.isCanceled()){
                    prefix = context.getString(R.string.event_canceled_text) + ":";
                }
                return prefix + context.getString(R.string.booking) + ": " + DateUtils.toShortDateTimeWithTodayForCalling(context, sourceEvent.getStartDt());
            }else if(title.endsWith("." + context.getString(R.string.comments_text))){
                return sourceEvent.comments;

            }else if(title.endsWith("." + context.getString(R.string.services))){
                return sourceEvent.getServicesTitles();

            }else if(title.endsWith("." + context.getString(R.string.event_income_text))){
                // A zero amount gives empty text instead of a formatted zero, so a template line
                // for it stays blank; the outcome and client amounts below follow the same rule.
                return (sourceEvent.getIncome() == 0)?"":MathUtils.toMoney(sourceEvent.getIncome());

            }else if(title.endsWith("." + context.getString(R.string.event_outcome_text))){
                return (sourceEvent.getOutcome() == 0)?"":MathUtils.toMoney(sourceEvent.getOutcome());

            }else if(title.endsWith("." + context.getString(R.string.address))){
                GeoObject geoObject = sourceEvent.getGeoObject();
                if((geoObject != null) && !TextUtils.isEmpty(geoObject.getText())){
                    return geoObject.getText();
                }else{
                    return "";
                }

            }else{

                return SmsHelper.getValueByField(title, sourceEvent, client, 0, false);

            }
        }else if(title.startsWith(context.getString(R.string.client) + ".")){
            // Every client field needs a client, so a null client gives "" whatever the field.
            if(client == null)
                return "";

            if(title.endsWith("." + context.getString(R.string.comments_text))){
                return client.descr;

            }else if(title.endsWith("." + context.getString(R.string.name_title))){
                return client.getAppeal();

            }else if(title.endsWith("." + context.getString(R.string.bonuses))){
                // Bonuses come from the entity itself, while the balance just below is computed by
                // ClientBalanceServices from the client id.
                double bonuses = client.getBonuses();
                return (bonuses == 0)? "":MathUtils.toMoney(bonuses);

            }else if(title.endsWith("." + context.getString(R.string.totalBalance))){
                double balance = ClientBalanceServices.getClientAvailableBalance(client.id, null);
                return (balance==0)? "":MathUtils.toMoney(balance);

            }else if(title.endsWith("." + context.getString(R.string.event_income_text))){
                double income = client.getSumIncome();
                return (income == 0)? "":MathUtils.toMoney(income);

            }else if(title.endsWith("." + context.getString(R.string.addClientGroups))){
                // Returns the client's category titles as the entity formats them.
                return client.getCategoriesTitles();

            }else if(title.endsWith("." + context.getString(R.string.address))){
                GeoObject geoObject = client.getGeoObject();
                if((geoObject != null) && !TextUtils.isEmpty(geoObject.getText())){
                    return geoObject.getText();
                }

            }else if(title.endsWith("." + context.getString(R.string.source))){
                // The source is the client whose id is stored in leadClientId, looked up through
                // getClientById. When no such client exists the value is "".
                ClientServices clientService = new ClientServices();
                ClientSynchEntity otherClient = clientService.getClientById(client.leadClientId);
                return (otherClient != null)? otherClient.name:"";

            }

            // Any other client field, custom fields included, is resolved by SmsHelper using the
            // current event, not the previous one.
            return SmsHelper.getValueByField(title, entity, client, 0, false);
        }else{
            return "";
        }
    }

    /**
     * Looks the number up in stages. First it tries a same-phone client by the normalized number.
     * Next it tries a phone lookup, whose result counts only when it has a stored phone. Last it
     * tries the device phone book and builds an unsaved entity from the first contact found.
     * Because the method is static synchronized, concurrent callers are served one at a time, and
     * trace gathers diagnostic keys for the caller.
     */
    public static synchronized ClientSynchEntity loadLocallyByNumber(Context context, String inputNumber, Map<String, String> trace) {
        String correctPhoneNumber = PhoneUtils.correctPhoneNumber(inputNumber);

        ClientSynchEntity gnomClient = ClientsDA.getInstance().getSamePhoneClientByRawPhone(correctPhoneNumber);
        if (gnomClient != null) {
            return gnomClient;
        }
        gnomClient = ClientsDA.getInstance().getClientByPhone(correctPhoneNumber);

        // The trace is only filled after the same-phone lookup misses, so an early hit leaves it
        // untouched.
        trace.put("phone", inputNumber);
        trace.put("corrected", correctPhoneNumber);
        trace.put("ce.id", gnomClient == null? "null" : gnomClient.id);

        try {
            if ((gnomClient != null) && !TextUtils.isEmpty(gnomClient.phone)) {
                return gnomClient;
            }

            // Searches device contacts for the raw input number with a fresh cancel flag and a
            // limit of 1. Whether or not a contact is found, the returned entity carries the raw
            // input as its phone and a non-null name, which is "" when the contact had no name.
            List<ClientSynchEntity> phoneContacts = PhoneUtils.getPhoneContactsByPhone(context, new String[]{inputNumber}, new boolean[1], 1);
            ClientSynchEntity phoneContact = new ClientSynchEntity();

            if((phoneContacts != null) && (phoneContacts.size() > 0)){
                trace.put("ce.id2", "size=" + phoneContacts.size());
                phoneContact = phoneContacts.get(0);
            }

            if (phoneContact.name == null) {
                trace.put("ce.name", "null");
                phoneContact.name = "";
            }
            phoneContact.phone = inputNumber;
            return phoneContact;

        } catch (SecurityException ex) {
            // Both failure paths fall through to a new empty entity, so callers never receive null
            // from this method.
            trace.put("SecurityException", ex.getMessage());
            GUIUtils.makeSnack(context, context.getString(R.string.ask_for_overlay_permission));
        } catch (Exception ex) {
            trace.put("Exception", ex.getMessage());
            ErrorServices.save(ex, "param::" + inputNumber);
        }
        return new ClientSynchEntity();
    }

    public static void startSelectClient(ClientSynchEntity client) {
        // Same as the two-argument form, with an empty trace map.
        startSelectClient(client, new HashMap<>());
    }

    public static void startSelectClient(ClientSynchEntity client, Map<String, String> trace) {
        // A null client does nothing. A JSONException while building the stored parameters is
        // swallowed, leaving no selection recorded.
        if (client == null) {
            return;
        }
        try {
            int calendarViewType = DeviceBasedPreferences.getInt("CalendarViewType", 0);
            // The day, month and week table views pick up the client through stored start parameters; every
            // other type opens the event screen directly.
            boolean selected = (calendarViewType == MainActivity.CALENDAR_VIEW_DAY) || (calendarViewType == MainActivity.CALENDAR_VIEW_MONTH) || (calendarViewType == MainActivity.CALENDAR_VIEW_WEEK_TABLE);

            if (selected) {
                // The selection is stored as JSON containing the start type, the client, the trace
                // and a timestamp. APPLY_START_PARAMS is stamped only after the data is written,
                // so a reader that sees the stamp also finds the data.
                JSONObject prefs = new JSONObject();
                prefs.put("startType", "client");
                prefs.put("client", client.toJSON());
                prefs.put("params", new JSONObject(trace));
                prefs.put("time", System.currentTimeMillis());
                ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", prefs.toString());
                ExtendedPreferences.setLong("APPLY_START_PARAMS", System.currentTimeMillis());

            } else {

                // In other view types, an unsaved booking with this client and no schedule opens
                // in EventActivity. The trace entries travel in the flags map together with
                // FLAG_NEW_TASK.
                BookingSynchEntity entity = new BookingSynchEntity();
                entity.addClient(client);
                entity.initNonScheduled();

                Map<String, String> flags = new HashMap<>();
                flags.put("FLAG_NEW_TASK", "");
                flags.putAll(trace);
                EventActivity.openForEvent(getContext(), entity, flags);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Removes queue entries whose clientId equals the id of any given client. It walks backwards
     * so that a removal does not shift entries not yet visited. For example, with queue [A, B, C]
     * and clients [B], only B goes, and the list is saved only when something was removed.
     */
    public static void removeAwaitingClients(List<ClientSynchEntity> gcoClientsFromPhoneBook) {
        boolean needsFlush = false;
        List<AwaitingClientEntity> awaitingClients = AwaitingClientEntity.getAll();
        for(int i = awaitingClients.size() - 1; i >= 0; i--){
            for(ClientSynchEntity gcoClientsFromPhoneBook_item : gcoClientsFromPhoneBook){
                if(gcoClientsFromPhoneBook_item.getId().equals(awaitingClients.get(i).clientId)){
                    awaitingClients.remove(i);
                    needsFlush = true;
                    break;
                }
            }
        }
        if(needsFlush){
            AwaitingClientEntity.saveAll(awaitingClients);
        }
    }

    /**
     * Fetches clients whose socials contain either value. It returns the first client, in list
     * order, whose Telegram id equals tgId or whose username equals tgUsername, checking both for
     * each client before moving on. Any exception, and an empty result, give null.
     */
    public static ClientSynchEntity getClientsByTelegramData(String tgId, String tgUsername) {
        try {
            String[] socials = new String[]{tgId, tgUsername};
            List<ClientSynchEntity> clients = ClientsDA.getInstance().getBySocials(socials);
            for(ClientSynchEntity client : clients){
                if(TextUtils.equals(client.getTelegramId(), tgId)) {
                    return client;
                }
                if(TextUtils.equals(client.getTelegramUserName(), tgUsername)){
                    return client;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Migrates stored definitions of client custom fields in place and saves them once at the end
     * if anything changed. The loop runs from the end so that fields.remove(i) never skips an
     * entry; a removed field is still retitled below, but it is no longer in the saved list.
     */
    public static void correctClientFields(boolean postNewNames){
        Context context = ClientServices.getContext();
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll("client");
        boolean needsFlush = false;
        for (int i = fields.size() - 1; i >= 0; i--) {
            CustomFieldEntity field = fields.get(i);
            // A contact-data field with the "at" icon becomes a visible "id" field titled with the
            // social-contacts string. Title fields move from "id" to "text", and discount fields
            // move from "badge" to "percent".
            if ((field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA) && (field.imageName.equals("at"))){
                field.imageName = "id";
                field.hidden = false;
                field.setTitle(context.getString(R.string.social_contacts));
                needsFlush = true;
            }
            if ((field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_TITLE) && (field.imageName.equals("id"))){
                field.imageName = "text";
                needsFlush = true;
            }
            if ((field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT) && (field.imageName.equals("badge"))){
                field.imageName = "percent";
                needsFlush = true;
            }
            // Fields of type FLD_TYPE_CLIENT_EVERNOTE are dropped from the stored list.
            if (field.fldType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE){
                fields.remove(i);
                needsFlush = true;
            }

            // With postNewNames, every field that has a non-empty localized name gets that name as
            // its title and forces a save, even when the title was already the same.
            if(postNewNames){
                String fieldName = ClientSynchEntity.getFieldName(context, field.fldType);
                if(!TextUtils.isEmpty(fieldName)){
                    field.setTitle(fieldName);
                    needsFlush = true;
                }
            }

        }
        if (needsFlush) {
            CustomFieldEntity.saveAll(fields, "client");
        }
    }

    /**
     * Same approach as correctClientFields for event fields. It only drops FLD_TYPE_EVENT_EVERNOTE
     * fields and, when asked, retitles fields with CustomFieldsService names; the list is saved
     * only if needsFlush was set.
     */
    public static void correctEventFields(boolean postNewNames){
        Context context = ClientServices.getContext();
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll("book");
        boolean needsFlush = false;
        for (int i = fields.size() - 1; i >= 0; i--) {
            CustomFieldEntity field = fields.get(i);
            if(field.fldType == CustomFieldEntity.FLD_TYPE_EVENT_EVERNOTE){
                fields.remove(i);
                needsFlush = true;
            }

            if(postNewNames){
                String fieldName = CustomFieldsService.getEventFieldName(context, field.fldType);
                if(!TextUtils.isEmpty(fieldName)){
                    field.setTitle(fieldName);
                    needsFlush = true;
                }
            }

        }
        if (needsFlush) {
            CustomFieldEntity.saveAll(fields, "book");
        }
    }

    /**
     * checkEmailField reports whether it changed the client. Any old-format Telegram username is
     * also copied into the "tg" social key. Only changed clients are written, straight through
     * ClientsDA, so the same-phone id reuse in insertOrUpdate does not apply here.
     */
    public static void convertEmailToSocials(List<ClientSynchEntity> clients) {
        List<ClientSynchEntity> reallyChanged = new ArrayList<>();
        for (ClientSynchEntity client : clients) {
            boolean changed = client.checkEmailField();
            String oldFormatTg = client.getTelegramUserNameOld();
            if(!TextUtils.isEmpty(oldFormatTg)){
                client.setSocial("tg", oldFormatTg);
                changed = true;
            }

            if (changed) {
                reallyChanged.add(client);
            }
        }
        ClientsDA.getInstance().insertOrUpdate(reallyChanged);
    }

    /**
     * Maps each single pipe value listed to its social type key. Any other value, for example 0 or
     * 17, gives "email".
     */
    public static String getSocialTypeByPipe(int pipe) {
        switch (pipe){
            case 1:
                return "sms";
            case 16:
                return "whatsapp";
            case 32:
                return "viber";
            case 256:
                return "tgUsername";
            case 512:
                return "fb";
            case 2048:
                return "vk";
            case 4096:
                return "whatsapp_b";
            case 8192:
                return "instagram";
            case 16384:
                return "max";
        }
        return "email";
    }

    /**
     * Both Telegram keys share one icon. The key "email" maps to the gmail drawable, while any
     * unknown key falls back to the generic email drawable. As with any String switch, a null
     * socialType throws NullPointerException.
     */
    public static int getDrawableBySocialType(String socialType) {
        switch (socialType){
            case "tgUsername":
            case "tgUserId":
                return R.drawable.telegram;
            case "whatsapp":
                return R.drawable.whatsapp;
            case "viber":
                return R.drawable.viber;
            case "instagram":
                return R.drawable.instagram;
            case "whatsapp_b":
                return R.drawable.whatsapp_b;
            case "sms":
                return R.drawable.sms;
            case "max":
                return R.drawable.max_logo;
            case "email":
                return R.drawable.gmail;
        }
        return R.drawable.email;
    }

    /**
     * Display titles for the same keys as getDrawableBySocialType. An unknown key gives "", and a
     * null key throws as in that method.
     */
    public static String getSocialTypeTitle(String socialType) {
        switch (socialType){
            case "tgUsername":
            case "tgUserId":
                return "Telegram";
            case "whatsapp":
                return "WhatsApp";
            case "viber":
                return "Viber";
            case "instagram":
                return "Instagram";
            case "whatsapp_b":
                return "WhatsApp Business";
            case "sms":
                return "Sms";
            case "max":
                return "Max";
            case "email":
                return "E-mail";
        }
        return "";
    }

    /**
     * An id of "0" is ignored. Otherwise the Telegram user id and a stamp of today's day id are
     * stored and the client is written directly through ClientsDA. An unknown clientId does
     * nothing.
     */
    public static void setTgUserId(String clientId, String id) {
        if("0".equals(id)){
            return;
        }
        ClientSynchEntity client = ClientsDA.getInstance().getClientById(clientId);
        if(client != null){
            client.setSocial("tgUserId", id);
            client.setSocial("tgStamp", "" + DateUtils.getTodayId());
            ClientsDA.getInstance().insertOrUpdate(Collections.singletonList(client));
        }
    }

    /**
     * Works only when copy_phone_names is on and the client has no address text yet. It then
     * copies the phone-book address into the client's geo object in memory; this method itself
     * saves nothing.
     */
    public static void updateAddressFromPhoneBook(Context context, ClientSynchEntity gnomClient) {
        if(!SettingsServices.getBool("copy_phone_names", false)){
            return;
        }
        String address = gnomClient.getGeoObject().text;
        if (TextUtils.isEmpty(address)) {
            String phoneAddress = PhoneUtils.getAddress(context, gnomClient);
            if (!TextUtils.isEmpty(phoneAddress) && !TextUtils.equals(address, phoneAddress)) {
                gnomClient.getGeoObject().text = phoneAddress;
            }
        }
    }

    /**
     * Searches the socials for the fragment instagram":"<id>", as the pair appears in the stored
     * JSON; for example, id 42 searches for instagram":"42". Returns the first match, or null when
     * nothing matches or the id is empty.
     */
    public static ClientSynchEntity getClientByInstagramId(String instagramId) {
        if(TextUtils.isEmpty(instagramId)){
            return null;
        }

        List<ClientSynchEntity> list = ClientsDA.getInstance().getBySocials(new String[]{String.format("instagram\":\"%s\"", instagramId)});
        if(!list.isEmpty()){
            return list.get(0);
        }

        return null;
    }

    /**
     * A client with a non-empty phone can always be messaged. Without a phone, a Telegram id or
     * username requires a Telegram channel; failing those, an Instagram id requires the Instagram
     * channel; otherwise the answer is false.
     */
    public static boolean canGetMessage(ClientSynchEntity client){
        if(!client.getPhone().isEmpty()){
            return true;
        }
        if (TextUtils.isEmpty(client.getTelegramId()) && TextUtils.isEmpty(client.getTelegramUserName())) {
            if (!TextUtils.isEmpty(client.getInstagramId())) {
                return MessageServices.isInstagramChannelPresent();
            } else {
                return false;
            }
        } else {
            return MessageServices.hasTelegramChannel();
        }
    }

    /**
     * Resolves a client from loose caller data, tried in this order: social JSON, then phone
     * numbers, then name, and finally a new unsaved client. The map is reported to TrackUtils in
     * the finally block, which only paths inside the try reach; the early social hit and the
     * empty-data return are not tracked.
     */
    public static ClientSynchEntity tryGetClientFromPhoneParam(String name, String phone, String social) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("phone", phone);
        map.put("soc", social);

        ClientSynchEntity client;
        if(!TextUtils.isEmpty(social)) {
            client = getClientBySocialData(social);
            if (client != null) {
                return client;
            }
        }

        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(name)) {
            map.put("result", "empty data");
            return null;
        }

        try {
            boolean nameIsPhone = false;

            // если номер не задан а имя похоже на номер, попробуем искать клиента по полю name
            if (TextUtils.isEmpty(phone)) {
                // The regex removes whitespace, '-', '+', digits and all bracket kinds. If nothing
                // is left, the name is made only of phone characters; for example, "(12) 345-67"
                // leaves "" and is then used as the phone. Here name is non-empty, because the
                // empty check above required phone or name.
                String namePhone = name.replaceAll("[\\s-+\\d()\\[\\]{}]", "");
                if ((namePhone.length() == 0)) {
                    nameIsPhone = true;
                    phone = name;
                }
            }

            List<ClientSynchEntity> tmpClients = new ArrayList<>();
            Set<String> guessedNumbers = new HashSet<>();


            if (phone != null) {
                // A phone string can hold several numbers separated by ';'. Every normalized
                // number is collected for a possible new client, but only the first number that
                // finds a client is used, since further searches run only while the result is
                // still empty.
                for (String digitsAndPluses : phone.split(";")) {
                    String guessedPhone = PhoneUtils.correctPhoneNumber(digitsAndPluses);
                    guessedNumbers.add(guessedPhone);
                    if (tmpClients.size() == 0) {
                        tmpClients = ClientsDA.getInstance().getClientsByRawText(guessedPhone, 1, false);
                    }
                }
            }

            if (tmpClients == null || tmpClients.size() == 0) {
                map.put("byPhone", "size=0");
                // With no hit by phone, the name is searched as raw text, limited to one result.
                tmpClients = ClientsDA.getInstance().getClientsByRawText(name, 1, false);
                if (tmpClients.size() == 0) {
                    map.put("byName", "size=0");
                }
            }

            ClientSynchEntity client2;

            if (tmpClients.size() == 0) {
                // client not found by fuzzy check, so create new empty one
                client2 = new ClientSynchEntity();
                // When the name was really a phone, the new client gets the unknown-client label
                // instead. The appeal is derived from the chosen name, and the phone is every
                // guessed number joined with ';', or the normalized name when no number was
                // collected.
                if (nameIsPhone) {
                    client2.name = DBTools.getContext().getString(R.string.client_name_unknown);
                } else {
                    client2.name = name;
                }
                client2.appeal = getAppealFromName(client2.name);
                client2.phone = TextUtils.join(";", guessedNumbers);
                if (TextUtils.isEmpty(client2.phone)) {
                    String guessedName = PhoneUtils.correctPhoneNumber(name);
                    if (!TextUtils.isEmpty(guessedName)) {
                        client2.phone = guessedName;
                    }
                }
            } else {
                client2 = tmpClients.get(0);
                // An existing match is returned as found, with its id and phone recorded in the
                // trace.
                map.put("found 1", "id=" + client2.id + " - " + client2.phone);
            }
            // Social data is attached whether the client was found or newly built; this method
            // never calls insertOrUpdate itself.
            client2.addSocialData(social, false);

            return client2;

        } finally {
            TrackUtils.onAction("PhoneUtils", "GetClientFromPhoneParam" , map);
        }
    }

    /**
     * Parses social as a JSON object and uses only its "instagram" value. optString gives "" for a
     * missing key, which getClientByInstagramId turns into null; malformed JSON also gives null.
     */
    public static ClientSynchEntity getClientBySocialData(String social) {
        if(TextUtils.isEmpty(social)){
            return null;
        }
        try {
            JSONObject json = new JSONObject(social);
            return getClientByInstagramId(json.optString("instagram"));
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Returns true when the phones from getPhone are equal, unless client1's phone is the empty
     * string. Otherwise it returns true when both Instagram ids are equal and non-empty. Either
     * client being null gives false.
     */
    public static boolean isEqualByContactData(ClientSynchEntity client1, ClientSynchEntity client2){
        if (client1!=null && client2!=null){
            if(TextUtils.equals(client1.getPhone(), client2.getPhone()) && !"".equals(client1.getPhone())){
                return true;
            }
            if(TextUtils.equals(client1.getInstagramId(), client2.getInstagramId()) && !TextUtils.isEmpty(client1.getInstagramId())){
                return true;
            }
        }
        return false;
    }

    /**
     * For each client it looks up the phone-book name of every phone. A contact name equal to the
     * current name keeps that name; otherwise the first non-empty contact name wins. For example,
     * with name "Ann" and phones giving "Anna" and then "Ann", nothing changes; if the second
     * phone had no contact, "Anna" replaces the name and the appeal is recomputed.
     */
    public static int copyNamesByPhone(Context context){
        List<ClientSynchEntity> clients = ClientsDA.getInstance().getAll();
        List<ClientSynchEntity> changedClients = new ArrayList<>();
        for(ClientSynchEntity client : clients) {
            String clientName = client.name;
            String selectedName = null;
            for(String phone:client.getAllPhones()) {
                String contactName = PhoneUtils.getPhoneContactName(phone, context);
                if(TextUtils.equals(clientName, contactName)){
                    selectedName = clientName;
                    break;
                }else if (!TextUtils.isEmpty(contactName) && selectedName == null){
                    selectedName = contactName;
                }
            }
            if(!TextUtils.isEmpty(selectedName) && !TextUtils.equals(clientName, selectedName)) {
                client.name = selectedName;
                client.appeal = ClientServices.getAppealFromName(selectedName);
                changedClients.add(client);
            }
        }
        ClientsDA.getInstance().insertOrUpdate(changedClients);
        // The count returned is the number of clients renamed and saved.
        return changedClients.size();
    }

    /**
     * An empty note returns a new empty list without querying.
     */
    public static List<ClientSynchEntity> getClientsByNote(String note){
        if(TextUtils.isEmpty(note)){
            return new ArrayList<>();
        }

        return ClientsDA.getInstance().getClientsForNote( note);
    }

    /**
     * Joins the names of non-null clients with ", " and then trims the final separator. For
     * example, [A, null, B] gives "A, B", and an empty list gives "".
     */
    public static String getClientNamesList(List<ClientSynchEntity> list, boolean clientContactName){
        StringBuilder builder = new StringBuilder();
        Context context = DBTools.getContext();
        for(ClientSynchEntity client:list){
            if(client!=null) {
                builder.append(client.getName(context, clientContactName)).append(", ");
            }
        }
        if(builder.length()>0) {
            builder.setLength(builder.length() - 2);
        }
        return builder.toString();
    }

    public static void startLeadActivity(FragmentActivity act, ClientSynchEntity client){
        // Only saved clients, with a non-null id, can open the lead tree; the whole entity is
        // passed as the "client" extra.
        if(client.id == null){
            return;
        }
        TrackUtils.onAction(act, "viewLeadLayout");
        Intent intent = new Intent(act, ClientTreeFragmentActivity.class);
        intent.putExtra("client", client);
        act.startActivity(intent);
    }

    public static void showBonusHistoryRecords(Activity activity, ClientSynchEntity client){
        // Opens the info list in bonus mode for a saved client. Unlike showBalanceRecords, it does
        // not wait for a result.
        if(client == null || client.id == null){
            return;
        }

        Intent intent = new Intent(activity,InfoListActivity.class );
        intent.putExtra("id", client.id);
        intent.putExtra("type", InfoListActivity.TYPE_CLIENT_BONUS);
        activity.startActivity(intent);
        TrackUtils.onAction(activity, "BtnBonus");
    }


    public static void showBalanceRecords(Activity activity, ClientSynchEntity client){
        if(client == null || client.id == null){
            return;
        }

        // Opens the info list in balance mode with request code 1003, so the calling activity gets
        // the result back in onActivityResult.
        Intent intent = new Intent(activity,InfoListActivity.class );
        intent.putExtra("id", client.id);
        intent.putExtra("type", InfoListActivity.TYPE_CLIENT_BALANCE);
        activity.startActivityForResult(intent, 1003);
        TrackUtils.onAction(activity, "BtnBalance");
    }

    public static void setMaxContact(String content) {
        // The content is a JSON object holding the nickname under "n" and the phone under "p". A
        // missing key or bad JSON throws, and the whole update is silently skipped.
        try {
            JSONObject jsonObject=new JSONObject(content);
            String nickname=jsonObject.getString("n");
            String phone=jsonObject.getString("p");

            // Takes at most one client by the normalized phone and stores the nickname under
            // social "max" only if it differs. The save goes through insertOrUpdate, which
            // includes same-phone id reuse.
            List<ClientSynchEntity> clients = ClientsDA.getInstance().getClientsByRawText(PhoneUtils.correctPhoneNumber(phone), 1, false);
            List<ClientSynchEntity> changedClients = new ArrayList<>();
            for (ClientSynchEntity client : clients) {
                if (!TextUtils.equals(nickname, client.getSocial("max", ""))) {
                    client.setSocial("max", nickname);
                    changedClients.add(client);
                }
            }
            new ClientServices().insertOrUpdate(changedClients);
        }catch (Exception ex){
        }
    }

    /**
     * Refreshes a client's Telegram data by checking each phone in turn. It returns true when a
     * registered account was found and stored. It throws IllegalStateException with a localized
     * message when the Telegram API may not be called yet.
     */
    public static boolean updateClientTelegramData(Context context, ClientSynchEntity client, Map<String, String> log) {

        if(!client.canUpdateTgData()){ // его не нужно обновлять - выходим
            return false;
        }

        if(!SendMessageService.canStartTelegramApi(context)){ // ограничение запроса к телеграм API
            // Converts the time left until NEXT_TG_START into whole minutes, rounded down. Any
            // wait above 0 but under one minute shows as 1. For example, 150000 ms gives 2, and
            // 30000 ms gives 0, which is then raised to 1.
            long nextTgStart = System.currentTimeMillis();
            nextTgStart = ExtendedPreferences.getLong("NEXT_TG_START", 0) - nextTgStart;
            long remTime = nextTgStart / 60000;
            if(nextTgStart > 0 && nextTgStart < 60000){
                remTime = 1;
            }
            throw new IllegalStateException( String.format(context.getString(R.string.messenger_busy_send_later), "Telegram", ""+remTime));
        }
        boolean found = false;
        boolean createTrack = true;
        for(String phone : client.getAllPhones()) {       // проверим все телефоны у клиента
            if (!TextUtils.isEmpty(phone) ) {           // телефон не пустой
                try {
                    // The first registered phone wins: its data is stored, the loop stops and no
                    // empty record is written. A null result means the lookup itself failed, so no
                    // empty record is written for this client either.
                    PhoneUtils.TelegramClientData tgUserData = PhoneUtils.getTelegramUsername(context, phone, client.getTelegramIdVal());
                    if((tgUserData != null) && tgUserData.isRegistered()){
                        updateClientTelegramDataInternal(client, tgUserData, log);
                        found = true;
                        createTrack = false;
                        break;

                    }else if (tgUserData == null){                  // тут вылетели по ошибке какой-то
                        createTrack = false;
                    }
                } catch (Exception ex) {
                }
            }
        }
        // ни один номер не найден в телеграм - сохраним пустые данные
        if(createTrack && ExtendedPreferences.getLong("NEXT_TG_START", 0) < System.currentTimeMillis()){
            updateClientTelegramDataInternal(client, new PhoneUtils.TelegramClientData("", -1, "", ""), log);
        }
        return found;
    }

    /**
     * Logs what was received, using keys prefixed with the phone. It writes the client only when
     * the user id, the display name or, where applicable, the username differs from what is
     * stored. A username contained in the phone text is treated as "not different", so it is
     * neither compared nor stored.
     */
    private static void updateClientTelegramDataInternal(ClientSynchEntity client, PhoneUtils.TelegramClientData clientData, Map<String, String> log) {
        log.put(clientData.phone+".GotTgId", ""+clientData.id);
        log.put(clientData.phone+".GotTgName", clientData.tgName);
        log.put(clientData.phone+".GotTgDispName", clientData.displayName);
        boolean different = !TextUtils.isEmpty(clientData.tgName) && !clientData.phone.contains(clientData.tgName);
        if(!TextUtils.equals(client.getSocial("tgUserId", ""), ""+clientData.id) || (different && !TextUtils.equals(client.getSocial("tgUsername", ""), clientData.tgName)) || !TextUtils.equals(client.getSocial("tgDisplayName", ""), clientData.displayName)) {
            client.setSocial("tgUserId", "" + clientData.id);
            if(different) {
                client.setSocial("tgUsername", clientData.tgName);
            }
            client.setSocial("tgDisplayName", clientData.displayName);
            client.setSocial("tgPhone", clientData.phone);
            // Each write also stamps today's day id and saves through ClientsDA directly, with no
            // same-phone id reuse.
            client.setSocial("tgStamp", ""+DateUtils.getTodayId());
            ClientsDA.getInstance().insertOrUpdate(Collections.singletonList(client));
            log.put(clientData.phone+"_UpdateC", "1");
        }
    }

    /**
     * Runs only for admins. It moves the legacy discountOld value into the current field for every
     * client. With price categories on, a negative value becomes a price category id; for example,
     * -3 gives category 3, and zero or positive gives null. Otherwise a positive value becomes a
     * discount; for example, 15 gives 15.0, and any other value gives null.
     */
    public int correctDiscounts(){
        if(ChildAccountEntity.getCurrent().isAdmin() ){
            List<ClientSynchEntity> list = new ClientsDA().getAll();
            int updatedCnt = list.size();
            boolean usePrice= SettingsServices.getBool("prefs_price_cat", false);
            Integer price_cat;
            Double disc;
            for(ClientSynchEntity client : list){
                if(usePrice) {
                    price_cat = null;
                    if(client.discountOld<0){
                        price_cat = -1*client.discountOld;
                    }
                    client.setPriceCategoryId(price_cat);
                }else{
                    disc = null;
                    if(client.discountOld >0){
                        disc = (double) client.discountOld;
                    }
                    client.setDiscount(disc);
                }
            }
            insertOrUpdate(list);
            // Returns the number of clients loaded, not the number that changed, because every
            // client is saved.
            return updatedCnt;
        }
        return 0;
    }

    @Override
    protected List<BaseSynchEntity> getChanges() {
        // Clients marked as changed locally are what SynchService uploads.
        return ClientsDA.getInstance().getChangedClients();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return ClientsDA.getInstance();
    }

    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> downloadedEntities, boolean isFirstDownload) {
        // After the base handling, downloaded clients go through the email and Telegram-username
        // conversion, so server data gets the same social format as local data.
        super.onAfterDownloadedEntitiesInserted(downloadedEntities, isFirstDownload);
        ArrayList<ClientSynchEntity> list = new ArrayList<ClientSynchEntity>();
        for (BaseSynchEntity e: downloadedEntities) {
            list.add((ClientSynchEntity) e);
        }
        convertEmailToSocials(list);
    }

    public static ClientSynchEntity getClientByLastCallPhone() {

        // Uses the last call number kept in preferences, normalized the same way as other phone
        // lookups; it returns null when no client has that phone.
        String correctedPhone = PhoneUtils.correctPhoneNumber(ExtendedPreferences.get("utils_TelephonyManager_last_call_number"));

        ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(correctedPhone);


        return client;
    }

    public static List<ClientSynchEntity> getClientByName(String name) {
        // Matches names as raw text through the DA.
        return ClientsDA.getInstance().getClientsByRawName(name);
    }

    /**
     * Fills the selection from source clientSelectMethod: 0 reads phone-book contacts, 1 reads
     * recent calls, and any other value reads saved clients. Each row is pre-checked when the
     * client is already in groupId. Whatever the preparation does, the finally block always
     * schedules the dialog on the UI thread, and the dialog returns early if the user canceled the
     * progress.
     */
    public void defineClientsToGroup(final Activity activity, final int clientSelectMethod, final int groupId, Func1<Integer, String> onAfterSelect){
        new CustomProgressDialog(activity)
                .setText(activity.getString(R.string.data_process_progress_message))
                .setCancelableDialog(true)
                .setFactory(() -> {
                    try {
                        prepareClientsDataHolder(activity, clientSelectMethod, groupId);
                    } catch (final Exception e) {
                        ErrorServices.save(e);
                    } finally {
                        activity.runOnUiThread(() -> {
                            try {
                                showChooseClientsDialog(activity, groupId, onAfterSelect, this::addOrDeleteSelectedContactsToGroup);
                            } catch (Exception ex) {
                                ErrorServices.save(ex);
                            }
                        });
                    }
                })
                .setOnCancel(dialog -> clientsDataHolder.canceledFlag[0] = true)
                .show();

    }

    /**
     * groupForImport is passed as the selection method, so it chooses the source list the same
     * way. The group id -1 makes each check mark mean "already saved". If showing the dialog
     * fails, the holder is cleared and onAfterSelect gets 0, as with Cancel.
     */
    public void defineClientsFromPhone(final Activity activity, final int groupForImport, Func1<Integer, String> onAfterSelect) {
        new CustomProgressDialog(activity)
                .setText(activity.getString(R.string.data_process_progress_message))
                .setCancelableDialog(true)
                .setFactory(() -> {
                    try {
                        prepareClientsDataHolder(activity, groupForImport, -1);
                    } catch (final Exception e) {
                        ErrorServices.save(e);
                    } finally {
                        activity.runOnUiThread(() -> {
                            try {
                                showChooseClientsDialog(activity, -1, onAfterSelect, this::addOrDeleteSelectedContacts);
                            } catch (Exception ex) {
                                ErrorServices.save(ex);
                                clientsDataHolder.clear();
                                if (onAfterSelect != null) {
                                    onAfterSelect.call(0);
                                }
                            }
                        });
                    }
                })
                .setOnCancel(dialog -> clientsDataHolder.canceledFlag[0] = true)
                .show();
    }

    private void prepareClientsDataHolder(Activity activity, int clientSelectMethod, int currentGroupId) {
        // Clearing first resets the cancel flag, so a cancel from an earlier round does not abort
        // this one.
        clientsDataHolder.clear();

        List clientsForGroup;
        if (clientSelectMethod == 0) {
            // Only the phone-book read takes the shared cancel flag, with a limit of 10000
            // contacts. The recent-calls source is capped at 300 entries.
            clientsForGroup = PhoneUtils.getPhoneContactsByName(this.getContext(), null, clientsDataHolder.canceledFlag, 10000);
        } else if (clientSelectMethod == 1) {
            clientsForGroup = PhoneUtils.getLastCallsContacts(activity, 300, true, false);
        } else {
            clientsForGroup = ClientsDA.getInstance().getAllClientsByCategories(null, 0, 0);
        }

        int elementsCount = clientsForGroup.size();
        // For example, 2 contacts give arrays of length 3, with index 0 being select-all.
        String[] names = new String[elementsCount + 1];
        boolean[] values = new boolean[elementsCount + 1];

        // первый параметр - выбрать всех клиентов на вкладке.
        names[0] = getContext().getString(R.string.select_unselect_all);
        values[0] = false;

        // проверим, нет ли у этих клиентов каких-то групп уже/или мобил
        String unknownClient = getContext().getString(R.string.client_name_unknown);
        for (int i = 0; i < clientsForGroup.size(); ++i) {
            ClientSynchEntity cs = (ClientSynchEntity) clientsForGroup.get(i);
            // Contacts named with the unknown-client label are listed by phone so that rows can be
            // told apart.
            names[i + 1] = unknownClient.equals(cs.name) ? cs.getPhone() : cs.name;
            // In group mode a row is checked when the contact has the group. In import mode
            // (currentGroupId -1) it is checked when the contact is already saved.
            values[i + 1] = currentGroupId > -1 ? cs.hasCategory(currentGroupId) : cs.id != null;
        }

        clientsDataHolder.contacts = clientsForGroup;
        clientsDataHolder.names = names;
        clientsDataHolder.values = values;
        ExtendedPreferences.setBool("alreadySelectedClients", true);
    }

    private void showChooseClientsDialog(Activity activity, Object groupId, Func1<Integer, String> onAfterSelect, Func1<Object, String> onBtnClick) {
        // A cancel during preparation ends the round with no dialog and no callback.
        if(clientsDataHolder.canceledFlag[0]) {
            clientsDataHolder.clear();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.frame_pref4_choose_clients);
        builder.setCancelable(false);
        // The dialog edits clientsDataHolder.values directly, so the button handlers read the
        // user's choices from the holder.
        builder.setMultiChoiceItems(clientsDataHolder.names, clientsDataHolder.values, (dialog, which, isChecked) -> {
            if(which == 0) {     // check/uncheck all
                // Select-all updates both the array and the visible list rows; the array alone
                // would not redraw checks, and the rows alone would not be saved.
                for(int i = 1; i < clientsDataHolder.values.length; ++i) {
                    clientsDataHolder.values[i] = isChecked;
                    ((AlertDialog)dialog).getListView().setItemChecked(i, isChecked);
                }
            } else {            // check/ uncheck current
                clientsDataHolder.values[which] = isChecked;
            }
        });
        // OK passes groupId to the handler, which saves and clears the holder, and then reports -1
        // to onAfterSelect. Cancel clears the holder and reports 0. The dialog cannot be dismissed
        // without a button.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            onBtnClick.call(groupId);
            dialog.cancel();
            if(onAfterSelect != null) {
                onAfterSelect.call(-1);
            }

        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            clientsDataHolder.clear();
            dialog.cancel();
            if(onAfterSelect != null) {
                onAfterSelect.call(0);
            }

        });
        builder.show();
    }
    /**
     * Built lazily on the first call to getAppealFromName. It maps each lower-cased entry of
     * allAppeals to its original casing.
     */
    private static HashMap<String, String> appealHashMap = null;

    /**
     * Known first names, in the casing an appeal is written with. getAppealFromName picks the
     * first part of a client name found here.
     */
    private static final String[] allAppeals = {
            "Александр", "Алексей", "Анатолий", "Андрей", "Антон", "Аркадий", "Артём", "Артем",
            "Борис", "Вадим", "Валентин", "Валерий", "Василий", "Виктор", "Виталий", "Владимир",
            "Владислав", "Вячеслав", "Геннадий", "Георгий", "Глеб", "Григорий", "Даниил", "Денис",
            "Дмитрий", "Евгений", "Егор", "Иван", "Игорь", "Илья", "Кирилл", "Константин", "Лев",
            "Леонид", "Максим", "Марк", "Матвей", "Михаил", "Никита", "Николай", "Олег", "Павел",
            "Пётр", "Петр", "Роман", "Руслан", "Сергей", "Станислав", "Степан", "Тимофей", "Тимур",
            "Фёдор", "Федор", "Юрий", "Ярослав",
            "Александра", "Алёна", "Алена", "Алина", "Алиса", "Алла", "Анастасия", "Ангелина",
            "Анна", "Валентина", "Валерия", "Вера", "Вероника", "Виктория", "Галина", "Дарья",
            "Диана", "Евгения", "Екатерина", "Елена", "Елизавета", "Жанна", "Зоя", "Инна", "Ирина",
            "Карина", "Кира", "Кристина", "Ксения", "Лариса", "Лидия", "Любовь", "Людмила",
            "Маргарита", "Марина", "Мария", "Надежда", "Наталья", "Наталия", "Нина", "Оксана",
            "Ольга", "Полина", "Светлана", "София", "Софья", "Тамара", "Татьяна", "Ульяна",
            "Юлия", "Яна"
    };

    /**
     * Only contacts that are newly checked and not yet saved get written. Unchecking a saved
     * contact changes nothing here. The extra argument is not used.
     */
    private String addOrDeleteSelectedContacts(Object extra) {
        ArrayList<ClientSynchEntity> result = new ArrayList<>();

        List<ClientCategory> defaultCats = getDefaultCategories();
        boolean setPriceCat = SettingsServices.getBool("prefs_price_cat", false);

        ClientSynchEntity contact;
        for (int i = 1; i < clientsDataHolder.values.length; i++) {
            boolean value = clientsDataHolder.values[i];
            contact = clientsDataHolder.contacts.get(i - 1);
            if (value == (contact.id != null)) // if ==, than already saved
                continue;

            // A new contact gets the default categories, a discount set up according to
            // prefs_price_cat, and the phone book's email and note when they exist, before being
            // saved.
            if (value) {
                contact.setCategories(defaultCats);
                contact.setupDiscount(setPriceCat);

                String[] emailAndnote = PhoneUtils.getEmailAndNoteByPhone(contact.getPhone());
                if (emailAndnote != null) {
                    contact.setEmail(emailAndnote[0]);
                    contact.descr = emailAndnote[1];
                }

                result.add(contact);
            }
        }

        insertOrUpdate(result);

        clientsDataHolder.clear();
        return null;
    }

    /**
     * extra is the group id, passed through from showChooseClientsDialog as an Integer.
     */
    private String addOrDeleteSelectedContactsToGroup(Object extra) {
        int groupId = (Integer) extra;
        ArrayList<ClientSynchEntity> result = new ArrayList<>();

        ClientSynchEntity contact;
        for (int i = 1; i < clientsDataHolder.values.length; i++) {
            boolean value = clientsDataHolder.values[i];
            contact = clientsDataHolder.contacts.get(i - 1);

            // Only rows whose check differs from current membership are touched. A checked contact
            // gains the group, and an unchecked saved contact loses it. Every mismatched row is
            // saved, which also inserts phone-book contacts that were checked and had no id.
            if (value != contact.hasCategory(groupId)) {
                if (value)
                    contact.addCategory(groupId);
                else if (contact.id != null)
                    contact.removeCategory(groupId);
                result.add(contact);
            }
        }

        insertOrUpdate(result);

        clientsDataHolder.clear();
        return null;
    }

    /**
     * Saves with same-phone id reuse turned on.
     */
    public void insertOrUpdate(List<ClientSynchEntity> data) {
        insertOrUpdate(data, true);
    }

    public void insertOrUpdate(List<ClientSynchEntity> data, boolean andNotify) {
        ClientsDA da = ClientsDA.getInstance();

        // With andNotify on, each new client (null id, or flagged _isNewAndNeedToSave) takes the
        // id of a stored client with the same single phone and gets status 0, the value
        // onRestoreClient also uses. For example, importing a contact whose phone already belongs
        // to client "c1" updates "c1" instead of creating a duplicate. Clients that already have
        // ids are left as they are.
        if (andNotify) {
            // reuse the id of an existing client with the same phone
            ClientSynchEntity sameClient;
            for (ClientSynchEntity client : data) {
                if (client.id != null && !client._isNewAndNeedToSave)
                    continue;

                sameClient = da.getSamePhoneClientByRawPhone(client.getSinglePhone());

                if (sameClient != null) {
                    client.id = sameClient.id;
                    client.status = 0;
                }
            }
        }

        da.insertOrUpdate(data);
    }

    /**
     * Asks for confirmation before deleting. Cancel reports 0. Yes marks the client
     * STATUS_DELETED, saves it with same-phone reuse and reports -1; the record is kept with a
     * deleted status.
     */
    public void onDiscardClient(Activity activity, ClientSynchEntity client, Action1<Integer> onResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.ensure_client_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            onResult.call(0);
            dialog.cancel();
            TrackUtils.onActionSpecial(this, "ClientDeleteCancel");
        });
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            client.status = ClientSynchEntity.STATUS_DELETED;
            insertOrUpdate(client);
            onResult.call(-1);
            dialog.cancel();
            TrackUtils.onAction(this, "ClientDeleteOk", "id", client.id);
        });
        builder.show();
    }

    /**
     * Only sets status 0 in memory and reports -1; the caller has to save the client.
     */
    public void onRestoreClient(ClientSynchEntity client, Action1<Integer> onResult) {
        client.status = 0;
        onResult.call(-1);
    }

    /**
     * Saves with same-phone id reuse turned on.
     */
    public void insertOrUpdate(ClientSynchEntity data) {
        insertOrUpdate(data, true);
    }

    public void insertOrUpdate(ClientSynchEntity entity, boolean andNotify) {
        // A new client first picks up email and note from the phone book, as imported contacts do
        // in addOrDeleteSelectedContacts.
        if (entity.id == null || entity._isNewAndNeedToSave)
            defineEmailForNewClient(entity);

        // Integer.MIN_VALUE stands for "never set". With SMS off, search_client_start is set to
        // -999 on the first save and left alone afterwards.
        if (!MessageServices.isSMSSettingOn() && SettingsServices.getInt("search_client_start", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            SettingsServices.setInt("search_client_start", -999);
        }

        List<ClientSynchEntity> list = new ArrayList<>();
        list.add(entity);
        insertOrUpdate(list, andNotify);
    }

    private void defineEmailForNewClient(ClientSynchEntity entity) {
        String[] emailAndnote = PhoneUtils.getEmailAndNoteByPhone(entity.getPhone());
        if (emailAndnote != null) {
            entity.setEmail(emailAndnote[0]);
            entity.descr = emailAndnote[1];
        }
    }

    public double[] getIncomeAndOutcome(String clientServerId) {
		// A null server id gives zero income and outcome without querying.
		if (clientServerId == null)
			return new double[] { 0, 0 };
		
		return ClientsDA.getInstance().getIncomeAndOutcome(clientServerId, System.currentTimeMillis());
	}

    public boolean hasClients() {
        return ClientsDA.getInstance().hasClients();
    }

    public int getCount(StatisticsSynchEntity statRequest) {
        return ClientsDA.getInstance().getCount(statRequest);
    }

    public List getList(StatisticsSynchEntity statRequest) {
        return ClientsDA.getInstance().getList(statRequest);
    }

    public List<ClientSynchEntity> getClientsWithoutAppealInFutureBookings() {
        long now = System.currentTimeMillis();
        // Uses the current time as the cutoff, so only bookings from now onward count.
        return ClientsDA.getInstance().getClientsWithoutAppealInBookings(now);
    }

    public ClientSynchEntity checkForAppeal(BookingSynchEntity booking) {
        return checkForAppeal(booking.getAllClientsList());
    }

    public ClientSynchEntity checkForAppeal(List<ClientSynchEntity> clients) {
        // When prefs_use_name_in_msg is off, nothing is changed. Otherwise every client that has a
        // phone but no appeal gets one guessed from its display name, in memory. Null is returned
        // on every path, so callers see only the changes made to the clients.
        if (!SettingsServices.getBool("prefs_use_name_in_msg", true))
            return null;

        ClientSynchEntity client;
        for (int i = 0; i < clients.size(); i++) {
            client = clients.get(i);
            if (client == null || TextUtils.isEmpty(client.phone) || !TextUtils.isEmpty(client.appeal))
                continue;
			
			String name = client.getName(getContext());
			client.appeal = getAppealFromName(name);
		}
		return null;
	}

	/**
	 * Builds the appeal choices as key and label pairs. Each word of the cleaned name comes first;
	 * then the full name when it has two or more words; then the first two and the middle two
	 * words when it has three or more. For example, words A B C give A, B, C, "A B C", "A B", "B
	 * C".
	 */
	public static ArrayList<Pair<Object,String>> getAppealOptions(String clientName, boolean addEditButton) {
        ArrayList<Pair<Object,String>> options = new ArrayList<>();
        if (!TextUtils.isEmpty(clientName)) {
            // Commas, semicolons, parentheses and dots become spaces, so "Lee,Ann" splits into two
            // words after trimming and capitalizing.
            clientName = StringUtils.replaceEach(clientName, new String[] { ",", ";", "(", ")", "." }, new String[] { " ", " ", " ", " ", " " });
            clientName = TextUtilsExt.capitalize(clientName.trim(), true);
			String[] parts = clientName.split("\\s+");
			for (int i = 0; i < parts.length; i++) {
                String clientNamePart = parts[i];
                options.add(new Pair<>((Object) clientNamePart, clientNamePart));
            }
			if (parts.length > 1)
				options.add(new Pair<>((Object) clientName, clientName));
			if (parts.length > 2) {
				options.add(new Pair<>((Object) (parts[0] + " " + parts[1]), parts[0] + " " + parts[1]));
				options.add(new Pair<>((Object) (parts[1] + " " + parts[2]), parts[1] + " " + parts[2]));
			}
		}
		// The common appeal comes from settings, or the localized default when unset, and is added
		// only if non-empty. The edit entry has a null key so callers can tell it apart from a
		// real appeal.
		String common = SettingsServices.get("common_appeal", getContext().getString(R.string.prefs_sendSMS_notification_common_appeal_text));
		if (!TextUtils.isEmpty(common))
			options.add(new Pair<Object, String>(common, common));

		if (addEditButton)
			options.add(new Pair<Object, String>(null, getContext().getString(R.string.edit_title)));
		return options;
	}

	/**
	 * Loads categories from the "clientCats" settings list, colouring the black-list category. The
	 * returned maxId is -1 when settings hold none, and then the highest loaded id is used; with
	 * no categories it stays -1. The result goes into the static ClientCategory.MaxId before
	 * sorting by position.
	 */
	public static List<ClientCategory> getClientCategoryEntities() {
		final List<ClientCategory> res = new ArrayList<ClientCategory>();
		int maxId = SettingsServices.getEntityListFromSettings("clientCats", item -> {
			ClientCategory cat = new ClientCategory(item);
			res.add(cat);
			if (cat.isBlackList())
				cat.setColor(ContextCompat.getColor(getContext(), R.color.black_list));
		});
		if (maxId == -1) {
			for (int i = 0; i < res.size(); i++) {
				if (maxId < res.get(i).id)
					maxId = res.get(i).id;
			}
		}
		ClientCategory.MaxId = maxId;
		Collections.sort(res, (one, two) -> one.position < two.position ? -1 : (one.position > two.position ? 1 : 0));

		// When client groups cannot be used, the black-list category is removed from the result,
		// so every lookup built on this list also misses it.
		if (!PaymentLogic.canUseClientGroups(null)) { // without client groups the black list is hidden
			for (int i = 0; i < res.size(); i++) {
				if (res.get(i).id == ClientCategory.BlackListId) {
					res.remove(i);
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Builds a map from category id to category over the same filtered list.
	 */
	private static HashMap<Integer, ClientCategory> getAllCategoriesAsHashMap() {
		List<ClientCategory> allClientCats = getClientCategoryEntities();
		HashMap<Integer, ClientCategory> allCategories = new HashMap<Integer, ClientCategory>();
		for (ClientCategory clientCat : allClientCats)
			allCategories.put(clientCat.id, clientCat);
		return allCategories;
	}

	/**
	 * idsAsString holds ids separated by ';'. An empty piece is skipped, and an unparsable piece
	 * becomes -1. For example, ";3;x;7;" gives categories 3 and 7 when both exist.
	 */
	public static List<ClientCategory> getCategoriesByText(String idsAsString) {
		if (TextUtils.isEmpty(idsAsString))
			return new ArrayList<ClientCategory>();
		HashMap<Integer, ClientCategory> allCategories = getAllCategoriesAsHashMap();
		String[] serviceStrings = TextUtilsExt.split(idsAsString, ";");
		List<ClientCategory> cats = new ArrayList<ClientCategory>();

		for (String serviceId : serviceStrings) {
			if (!TextUtils.isEmpty(serviceId)) {
				int id = GUIUtils.safeParse(serviceId, -1);
				ClientCategory clientCat = allCategories.get(id);
				if (clientCat != null)
					cats.add(clientCat);
			}
		}
		return cats;
	}

	/**
	 * Saves categories as JSON objects keyed t (title), i (id), p (position), c (color), a
	 * (default), d (description) and b (bonus schema), plus a "maxId" entry from
	 * ClientCategory.MaxId. Color, default, description and bonus schema are written only when
	 * non-zero, true or non-empty. A JSONException makes the item converter return null.
	 */
	public static void saveAllClientCategories(List<?> clientDep, boolean checkAndMovegroup) {
		boolean wasSaved = SettingsServices.putEntityListToSettings("clientCats", clientDep,
				keyValues -> keyValues.put("maxId", ClientCategory.MaxId), item -> {
				ClientCategory dep = (ClientCategory) item;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("t", dep.getTitle());
                    jsonObject.put("i", dep.id);
                    jsonObject.put("p", dep.position);
                    if (dep.getColor() != 0)
                        jsonObject.put("c", dep.getColor());
                    if (dep.isDefault)
                        jsonObject.put("a", 1);
					if (!TextUtils.isEmpty(dep.description))
						jsonObject.put("d", dep.description);
                    if (!TextUtils.isEmpty(dep.bonusSchema))
                        jsonObject.put("b", dep.bonusSchema);
                } catch (JSONException e) {
                    ErrorServices.save(e);
                    return null;
                }
                return jsonObject;
        });
		// The black-list setting is applied again after every save. When the save succeeded and
		// checkAndMovegroup is set, ids of categories that no longer exist are stripped from every
		// client.
		ClientCategory.useBlackList(SettingsServices.getBool("use_blacklist", false));
		if (wasSaved && checkAndMovegroup)
			checkGroupsForAllClients();
	}

	/**
	 * Client categories are stored as ";id;id;". A client's list is rebuilt keeping only ids that
	 * still exist. For example, ";1;9;" with 9 deleted becomes ";1;", and when nothing is kept the
	 * lone ";" is cut to "". Only clients whose string changed are saved, directly through
	 * ClientsDA.
	 */
	public static void checkGroupsForAllClients() {
		HashMap<Integer, ClientCategory> allCategories = getAllCategoriesAsHashMap();
		HashSet<String> allGroupIds = new HashSet<String>();
		// Ids are compared as strings, so empty pieces from the split never match.
		for (Integer i : allCategories.keySet())
			allGroupIds.add(i + "");

		List<ClientSynchEntity> result = new ArrayList<ClientSynchEntity>();
		for (ClientSynchEntity client : ClientsDA.getInstance().getAll()) {
			if (TextUtils.isEmpty(client.categories))
				continue;

			String[] serviceStrings = TextUtilsExt.split(client.categories, ";");
			StringBuilder newCategories = new StringBuilder(";");
			for (String catId : serviceStrings) {
				if (allGroupIds.contains(catId))
					newCategories.append(catId).append(";");
			}
			if (newCategories.length() == 1)
				newCategories.setLength(0);

			if (!TextUtils.equals(client.categories, newCategories.toString())) {
				client.categories = newCategories.toString();
				result.add(client);
			}
		}
		ClientsDA.getInstance().insertOrUpdate(result);
	}

	/**
	 * Returns the categories flagged isDefault from the filtered list; new imported contacts
	 * receive these.
	 */
	public static List<ClientCategory> getDefaultCategories() {
		List<ClientCategory> dflt = new ArrayList<>();
		for (ClientCategory cat: getClientCategoryEntities()) {
			if (cat.isDefault)
				dflt.add(cat);
		}
		return dflt;
	}
	
	/**
	 * Lower-cases the name, splits it on every character that is not a letter, and returns the
	 * first piece found among the known names, in its canonical casing. For example, "иванов
	 * сергей" gives "Сергей". An empty name, the unknown-client label, or a name with no known
	 * piece gives null.
	 */
	public static String getAppealFromName(String clientName) {
		if (appealHashMap == null) {
			appealHashMap = new HashMap<String, String>();
			for (String appeal : allAppeals)
				appealHashMap.put(appeal.toLowerCase(), appeal);
		}

		if (!TextUtils.isEmpty(clientName) && !getContext().getResources().getString(R.string.client_name_unknown).equals(clientName)) {
			for (String namePart : clientName.toLowerCase().split("[^\\p{L}]")) {
				String rightAppeal = appealHashMap.get(namePart);
				if (rightAppeal != null)
					return rightAppeal;
			}
		}
		return null;
	}

	public static void checkAndPickAppeals(List<ClientSynchEntity> listForAppealChecking) {
		List<ClientSynchEntity> needToSave = new ArrayList<ClientSynchEntity>();

		for (ClientSynchEntity client: listForAppealChecking) {
			// Only clients without an appeal are considered. Unsaved clients (id null) get the
			// appeal in memory but are not queued for saving.
			if (TextUtils.isEmpty(client.appeal)) {
				String appealByClientName = getAppealFromName(client.name);
				if (appealByClientName != null) {
					client.appeal = appealByClientName;
					if (client.id != null)
						needToSave.add(client);
				}
			}

			new ClientServices().insertOrUpdate(needToSave);
		}
	}

	public static List<ClientDateSynchEntity> getAllClientDates(ClientSynchEntity client) {
        // Reads only the active dates for the client's id.
        return new ClientDatesDA().getActiveDatesByClientId(client.id);
    }

    /**
     * Folds the given contacts into mergeTarget at the storage level. It drops nulls and the
     * target itself from the list (the caller's list is changed), soft-deletes the others, moves
     * their bookings, dates, messages and balance records to the target, and removes their custom
     * field values. It does not save the target; mergeClients only combines its fields in memory.
     */
    public void saveMergeContacts(ClientSynchEntity mergeTarget, ArrayList<ClientSynchEntity> list) {
        StringBuilder sb = new StringBuilder("Merge contacts, target=");
        StringBuilder ids = new StringBuilder();
        sb.append(mergeTarget.id).append("--");
        // Walks backwards so that list.remove(i) does not skip the next entry.
        for (int i = list.size() - 1; i >= 0; i--) {
            ClientSynchEntity contact = list.get(i);
            if (contact == null || TextUtils.equals(contact.id, mergeTarget.id)) {
                list.remove(i);
                continue;
            }

            sb.append(contact.id + "**" + contact.phone + "**" + contact.name + ";");
            // The merged contact keeps its record but loses its phone and is marked deleted with
            // STATUS_DELETED, as in onDiscardClient.
            contact.phone = "";
            contact.status = ClientSynchEntity.STATUS_DELETED;
            // The ids are quoted and comma-joined, for example "'a','b'", and the final comma is
            // trimmed before being passed to every DA replace call.
            ids.append("'").append(contact.id).append("',");
        }

		new ClientServices().insertOrUpdate(list);

		if (ids.length() > 0)
			ids.setLength(ids.length() - 1);

		String clientId = mergeTarget.id;
        String idsStr = ids.toString();
        BookingDA.getInstance().replaceTargetClientId(idsStr, clientId);
        new ClientDatesDA().replaceTargetClientId(idsStr, clientId);
        new MessageDA().replaceTargetClientId(idsStr, clientId);
        new ClientBalanceDA().replaceTargetClientId(idsStr, clientId);
		new CustomFieldValuesDA().removeByClientId(idsStr);

        TrackUtils.onAction(this, "MergeContacts", "log", sb.toString());
    }

	/**
	 * Merges the contacts into target in memory only; nothing is saved here. Phones are unioned
	 * without duplicates, keeping the target's phones first. An empty appeal or extras is taken
	 * from the first contact that has one. Descriptions are joined with "; " and emails with ";",
	 * and categories are combined.
	 */
	public static synchronized void mergeClients(ClientSynchEntity target, ArrayList<ClientSynchEntity> list) {
        List<String> allPhones = new ArrayList<>();
        allPhones.addAll(Arrays.asList(target.getAllPhones()));
        for (ClientSynchEntity client : list) {
            if (client == null || TextUtils.equals(client.id, target.id))
                continue;

            for (String phone: client.getAllPhones()) {
				if (!TextUtils.isEmpty(phone) && !allPhones.contains(phone))
					allPhones.add(phone);
			}

			if (TextUtils.isEmpty(target.appeal))
				target.appeal = client.appeal;

            target.descr = TextUtilsExt.append(target.descr, client.descr, "; ");
            target.setEmail(TextUtilsExt.append(target.getEmail(), client.getEmail(), ";"));

			if (!TextUtils.isEmpty(client.categories)) {
				List<ClientCategory> clientCats = target.getCategories();
				String clientRawCats = target.categories;
				// A category is skipped when its ";id;" already appears in the target's raw
				// category string as it was before this contact. Only categories missing from the
				// target are added.
				for (ClientCategory cat: client.getCategories()) {
					if (clientRawCats != null && clientRawCats.contains(";" + cat.getId() + ";"))
						continue;
					clientCats.add(cat);
				}
				target.setCategories(clientCats);
			}

			if (TextUtils.isEmpty(target.getExtras()) && ! TextUtils.isEmpty(client.getExtras()))
				target.setExtras(client.getExtras());
		}
		// For example, target "1;2" merged with a contact having "2;3" gives "1;2;3".
		target.phone = TextUtils.join(";", allPhones.toArray());
    }

    public static synchronized void fixProblemOfDuplicateUsers() {
	}

    private static void removeIncorrectDuplicatePhones(HashMap<String, ArrayList<ClientSynchEntity>> collisions, HashSet<ClientSynchEntity> forSave) {
		StringBuilder  info = new StringBuilder ();
        for (String phone : collisions.keySet()) {
            ArrayList<ClientSynchEntity> list = collisions.get(phone);
			if (list.size() < 2)
				continue;

            // Looks for the first client whose only phone is the shared one.
            int itemWithOnlyOnePhoneIdx = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAllPhones().length == 1) {
                    itemWithOnlyOnePhoneIdx = i;
                    break;
                }
            }
			if (itemWithOnlyOnePhoneIdx > -1) {
				for (int i = 0; i < list.size(); i++) {
					if (i != itemWithOnlyOnePhoneIdx) {
						ClientSynchEntity entity = list.get(i);
						if (entity.getAllPhones().length > 1) {
							entity.removePhone(phone);
							list.remove(entity);
							forSave.add(entity);
							info.append(	entity	.id	).append(" del:").append(phone).append("\n");
						}
					}
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					if (i != itemWithOnlyOnePhoneIdx) {
						ClientSynchEntity entity = list.get(i);
						entity.removePhone(phone);
						list.remove(entity);
						forSave.add(entity);
						info.append(	entity	.id	).append(" del2:").append(phone).append("\n");
					}
				}
			}
        }

		// Removals are logged as "<id> del:<phone>" or "<id> del2:<phone>" lines and sent as one
		// FixPhones event, only when something was removed.
		if (info.length() > 0) {
			TrackUtils.onAction(new ClientServices(), "FixPhones", "v", info.toString());
		}
	}

    /**
     * Maps each normalized phone to the clients that carry it. A client listed under several
     * phones appears in several lists, and two of its numbers that normalize alike put it twice in
     * the same list.
     */
    private static HashMap<String, ArrayList<ClientSynchEntity>> getAllClientsPhoneHash() {
        HashMap<String, ArrayList<ClientSynchEntity>> res = new HashMap<>();
        for (ClientSynchEntity client : new ClientsDA().getAll()) {
            if (!TextUtils.isEmpty(client.phone)) {
                for (String phone : TextUtilsExt.split(client.phone, ";")) {

                    if (!TextUtils.isEmpty(phone)) {
                        addClientToHash(PhoneUtils.correctPhoneNumber(phone), client, res);
                    }

                }

            }
        }
        return res;

    }

    /**
     * Copies into target the longer value of name, appeal and description, but only when both
     * sides are non-empty. Phones become the union of both sides after normalization; because the
     * set is a HashSet, the resulting order is not defined.
     */
    private static void mergeClientData(ClientSynchEntity altClient, ClientSynchEntity target) {

        if (!TextUtils.isEmpty(altClient.name) && !TextUtils.isEmpty(target.name)) {
            if (altClient.name.length() > target.name.length()) {
                target.name = altClient.name;
            }
        }


        if (!TextUtils.isEmpty(altClient.appeal) && !TextUtils.isEmpty(target.appeal)) {
            if (altClient.appeal.length() > target.appeal.length()) {
                target.appeal = altClient.appeal;
            }
        }
        if (!TextUtils.isEmpty(altClient.descr) && !TextUtils.isEmpty(target.descr)) {
            if (altClient.descr.length() > target.descr.length()) {
                target.descr = altClient.descr;
            }
        }

        if (!TextUtils.isEmpty(altClient.phone) && !TextUtils.isEmpty(target.phone)) {
            HashSet<String> phones = new HashSet<>();
            for (String phony : TextUtilsExt.split(target.phone, ";")) {
                phony = PhoneUtils.correctPhoneNumber(phony);
                if (!TextUtils.isEmpty(phony)) {
                    phones.add(phony);
                }
            }
            for (String phony : TextUtilsExt.split(altClient.phone, ";")) {
                phony = PhoneUtils.correctPhoneNumber(phony);
                if (!TextUtils.isEmpty(phony)) {
                    phones.add(phony);
                }
            }

            StringBuilder sb = new StringBuilder();
            for (String phony : phones) {
                if (!TextUtils.isEmpty(phony)) {
                    sb.append(phony).append(";");
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            target.phone = sb.toString();


        }
    }

    /**
     * Gives each client the start time of its last booking as _date and sorts ascending. It then
     * returns the client with the latest date that is not deleted and has a phone, or null if
     * there is none. Clients without a booking keep whatever _date they already had.
     */
    private static ClientSynchEntity selectTargetClientFromList(ArrayList<ClientSynchEntity> res) {
        BookingServices svc = new BookingServices();
        for (ClientSynchEntity client : res) {
            BookingSynchEntity lastBooking = svc.getLastBooking(client, false);
            if (lastBooking != null) {
                client._date = lastBooking.startDt;
            }
        }
        Collections.sort(res, (o1, o2) -> o1._date == o2._date ? 0 : (o1._date < o2._date ? -1 : 1));
        for (int i = res.size() - 1; i >= 0; --i) {
            ClientSynchEntity client = res.get(i);
            if (client.status == ClientSynchEntity.STATUS_DELETED) {
                continue;
            }
            if (!TextUtils.isEmpty(client.phone)) {
                return client;
            }
        }
        return null;
    }

    /**
     * Appends the client to the list under this phone, creating the list on first use.
     */
    private static void addClientToHash(String phony, ClientSynchEntity client, HashMap<String, ArrayList<ClientSynchEntity>> res) {
        ArrayList<ClientSynchEntity> all = res.get(phony);
        if (all == null) {
            all = new ArrayList<>();
            res.put(phony, all);
        }
        all.add(client);
    }

    public static List<ClientSynchEntity> getClientsByRowText(String text, int maxCount) {
        // Raw-text search over all clients, returning at most maxCount results.
        return new ClientsDA().getAllClientsByRawText(text, maxCount);
    }

    public static ClientSynchEntity getClientById(String id) {
        return new ClientsDA().getClientById(id);
    }

    public List<ClientSynchEntity> getClientsByParentId(String parentId, String category, String order) {
        ClientsDA svc = new ClientsDA();
        // Children of parentId, loaded with no filter. They are returned unchanged when neither a
        // category nor an order filter is given.
        List<ClientSynchEntity> result = svc.getClientsByParentId(parentId, 0);
        if (TextUtils.isEmpty(category) && TextUtils.isEmpty(order)) {
            return result;
        }

        // Both filters are ';'-separated id lists. An empty filter becomes an empty array and is
        // passed on as such.
        String[] categoryid = TextUtils.isEmpty(category) ? new String[0] : TextUtilsExt.split(category, ";");
        String[] orderid = TextUtils.isEmpty(order) ? new String[0] : TextUtilsExt.split(order, ";");

        //If category or order conditions are set then we both filter folders for
        //containing these conditions and check that they contain elements fitting conditions
        for (int i = 0; i < result.size(); ++i) {
            String parent = result.get(i).getId();

            ClientSynchEntity entity = result.get(i);
            //elements fitting the filter are kept as is
            if (entity.isFitToCategoryFilter(categoryid, orderid)) {
                continue;
            }
            //if no children - definitely remove
            if (svc.getChildrenCount(parent) == 0) {
                result.remove(i);
                // After a removal the index steps back, so the element that moved into slot i is
                // checked next.
                --i;
            } else if (svc.getAllChildrenCount(parent, category, order) <= 0) {
                result.remove(i);
                --i;
            }
        }
        return result;
    }

    public int getChildrenCount(String parent) {
        return new ClientsDA().getChildrenCount(parent);
    }

    public int getAllChildrenCount(String parent, String category, String order) {
        return new ClientsDA().getAllChildrenCount(parent, category, order);
    }



    /**
     * Joins the current client and then each lead with " -> " and trims the final arrow, which is
     * 4 characters. For example, client C with leads [B, A] gives "C -> B -> A", and no names at
     * all gives "".
     */
    public String getLeadChainString(List<ClientSynchEntity> leads, ClientSynchEntity currentName) {
        StringBuilder sb = new StringBuilder();
        if (currentName != null) {
            sb.append(currentName.getName(getContext(), true)).append(" -> ");
        }
        for (ClientSynchEntity lead : leads) {
            sb.append(lead.getName(getContext(), true)).append(" -> ");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 4);
        }
        return sb.toString();
    }

    /**
     * Follows leadClientId upward, collecting each lead. It stops at a missing client, at a client
     * already in the list (a cycle), or after 1000 entries.
     */
    public List<ClientSynchEntity> getLeadChain(ClientSynchEntity client) {
        List<ClientSynchEntity> res = new ArrayList<>();
        ClientsDA svc = new ClientsDA();
        while (client != null && !TextUtils.isEmpty(client.leadClientId) && res.size() < 1000) {
            client = svc.getClientById(client.leadClientId);
            if (res.contains(client)) {
                break;
            }
            if (client != null) {
                res.add(client);
            }
        }
        return res;
    }

    public List<ClientSynchEntity> getAwaitingList() {
        List<AwaitingClientEntity> awaits = AwaitingClientEntity.getAll();
        List<ClientSynchEntity> clients = new ArrayList<>();
        StringBuilder clientids = new StringBuilder();
        ClientsDA da = ClientsDA.getInstance();
        int count = 0;
        for (AwaitingClientEntity awaiter : awaits) {
            // Ids are quoted and comma-separated; the final comma is trimmed before each query.
            clientids.append("'").append(awaiter.clientId).append("'").append(",");

            //clients are loaded in batches of 21 ids
            if (++count > 20) {
                clientids.setLength(clientids.length() - 1);
                clients.addAll(da.getClientsByIds(clientids.toString()));
                clientids.setLength(0);
                count = 0;
            }
        }
        if (count > 0) {
            clientids.setLength(clientids.length() - 1);
            clients.addAll(da.getClientsByIds(clientids.toString()));
        }

        HashMap<String, AwaitingClientEntity> presorts = new HashMap<>();
        for (AwaitingClientEntity awaiter : awaits) {
            presorts.put(awaiter.clientId, awaiter);
        }
        //sort clients by their queue position
        Collections.sort(clients, (first, second) -> {
            int p1 = presorts.get(first.id).position;
            int p2 = presorts.get(second.id).position;
            return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
        });


        for (ClientSynchEntity client : clients) {
            AwaitingClientEntity awaiter = presorts.get(client.id);
            // Each client's queue description is attached as _extraInfo for display.
            client._extraInfo = awaiter.description;
        }

        return clients;
    }

    public List<ClientSynchEntity> getLastVisitClientsList() {
        // The most recently visited clients according to bookings, capped at 1000.
        return ClientsDA.getInstance().getClientsByLastBookings(1000);
    }


    public List<ClientSynchEntity> getArchivedList() {
        // Soft-deleted clients, sorted by name.
        return ClientsDA.getInstance().getByStatus(ClientSynchEntity.STATUS_DELETED, 0, "name asc");
    }

    /**
     * Bulk version of onDiscardClient. The prompt text is singular or plural by list size. Yes
     * marks every client STATUS_DELETED, saves them together with same-phone reuse, logs the ids
     * with a trailing comma, and then runs the callback if one is given.
     */
    public void delete(Activity ctx, ArrayList<ClientSynchEntity> clients,
                       Action0 onClientDeletedAction) {


        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(clients.size() == 1 ? R.string.ensure_client_delete_message
                : R.string.ensure_clients_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            TrackUtils.onActionSpecial(this, "ClientDeleteCancel");
        });
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            StringBuilder deletedIds = new StringBuilder();
            for (ClientSynchEntity client : clients) {
                client.status = ClientSynchEntity.STATUS_DELETED;
                deletedIds.append(client.id).append(",");
            }
            insertOrUpdate(clients);
            dialog.cancel();
            TrackUtils.onAction(this, "ClientDeleteOk", "ids", deletedIds.toString());
            if (onClientDeletedAction != null) {

                onClientDeletedAction.call();
            }
        });
        builder.show();

    }

    public static List<ClientMessageInfo> lastMessagesClients() {
        List<ClientMessageInfo> list = ClientsDA.getInstance().lastMessagesClients();
        // Statuses are refreshed only when this device may send messages and the SMS API check
        // returns 0.
        boolean smsSendingEnabled = DeviceServices.canSendMessagesFromThisDevice() && StoreSpecificUtils.isGnomPhoneSmsApiInstalled(getContext()) == 0;
        for (ClientMessageInfo info : list) {
            // Only messages still awaiting telephony confirmation, or marked sent, are refreshed;
            // the others are returned as loaded.
            if (!(info.errorCode == MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET || info.getStatus() == MessageSynchEntity.STATUS_SENT)) {
                continue;
            }
            if (smsSendingEnabled) {
                //refresh the status of this message
                MessageSynchEntity msg = MessageDA.getInstance().getMessageById(info.messageId);
                if (msg != null) {
                    PhoneUtils.tryUpdateMessageStatus(getContext(), null, msg);
                    info.errorCode = msg.errorCode;
                    info.setStatus(msg.status);
                }
            }
        }
        return list;
    }

    public static List<ClientMessageInfo> getMessagesClientsToSend(int maxCount) {
        return ClientsDA.getInstance().getMessagesClientsToSend(maxCount);
    }

    /**
     * Collects planned messages from three sources: messages without an event, booking
     * notifications and client dates. It sorts them by time, ascending, and keeps only the
     * earliest entry per client. For example, a client with items at times 5 and 9 appears once,
     * with the item at time 5.
     */
    public static List<ClientMessageInfo> getPlannedMessagesClients() {
        List<ClientMessageInfo> list = new ArrayList<>();
        long now = System.currentTimeMillis();

        addFutureMessages(list);
        addPlannedForEvents(list, now);
        addPlannedForClientDates(list, now);

        Collections.sort(list, (info, t1) -> info.time < t1.time ? -1 : (info.time == t1.time ? 0 : 1));
        List<ClientMessageInfo> result = new ArrayList<>();
        HashSet<String> uniques = new HashSet<>();
        for (ClientMessageInfo info : list) {
            if (!uniques.contains(info.clientId)) {
                uniques.add(info.clientId);
                result.add(info);
            }
        }
        return result;
    }

    private static void addPlannedForClientDates(List<ClientMessageInfo> list, long now) {

        // Looks ahead now + 1728000000 ms (20 days), with 21 passed as the DA's limit. Dates with
        // status 9, with no send time, or with nothing to send are skipped.
        List<ClientDateSynchEntity> clientDates = new ClientDatesDA().getNotificationsToExecute(now + 1728000000L, 21);
        for (ClientDateSynchEntity clientDate : clientDates) {

            if (clientDate.status == 9) {
                continue;
            }

            if (clientDate.sendSmsDt == 0) {
                continue;
            }

            MessageSynchEntity msg = clientDate.getMessagesToSend();
            if (msg == null) {
                continue;
            }


            // Each item takes its recipient data from the message's client and its time from the
            // date's planned send time.
            ClientMessageInfo item = new ClientMessageInfo(ClientMessageInfo.TYPE_FUTURE_DATE_NOTIFICATION);
            item.entityId = clientDate.id + "";
            item.clientId = msg.contactId;
            item.clientName = msg.getClient().name;
            item.clientPhone = msg.getClient().phone;
            item.clientPrefPipe = msg.getClient().getPipes();
            item.packId = msg.packId;
            item.setStatus(0);
            item.messageText = msg.getFullText();
            item.sendInfo = msg.mSendInfo;
            item.time = clientDate.sendSmsDt;
            item.isIncoming = msg.incoming;

            list.add(item);
        }

    }

    private static void addFutureMessages(List<ClientMessageInfo> list) {
        // Takes up to 2000 messages not tied to an event, already in ClientMessageInfo form.
        List<ClientMessageInfo> future = ClientsDA.getInstance().getMessagesNoEventClientsToSend(2000);
        list.addAll(future);
    }

    private static void addPlannedForEvents(List<ClientMessageInfo> list, long now) {
        NotificationDA da = NotificationDA.getInstance();
        BookingDA bookingDA = BookingDA.getInstance();
        for (NotificationEntity notification : da.getNotifications(now)) {
            // Only TYPE_MESSAGE notifications produce entries. Notifications whose booking no longer
            // exists are skipped.
            if (notification.type == NotificationEntity.TYPE_MESSAGE) {
                BookingSynchEntity booking = bookingDA.getById(notification.entityId);
                if (booking == null) {
                    continue;
                }
                // Builds one item for each message the notification would send. The info text is
                // the booking title built from the [h], [s] and [c] tokens, and the message text
                // is rendered for the notification's start time.
                List<MessageSynchEntity> msgs = MessageServices.createMessagesToSend(booking, notification, false);
                for (MessageSynchEntity msg : msgs) {
                    ClientMessageInfo item = new ClientMessageInfo(ClientMessageInfo.TYPE_FUTURE_BOOKING_NOTIFICATION);
                    item.entityId = notification.id;
                    item.clientId = msg.contactId;
                    item.clientName = msg.getClient().name;
                    item.clientPhone = msg.getClient().phone;
                    item.clientPrefPipe = msg.getClient().getPipes();
                    item.infoText = booking.getTitleByTokens(getContext(),
                            new ArrayList<>(Arrays.asList("[h]", "[s]", "[c]"))).toString();
                    item.packId = msg.packId;
                    item.setStatus(0);
                    item.messageText = msg.getFullText(false, notification.startDt);
                    item.messageEntity = msg;
                    item.sendInfo = msg.mSendInfo;
                    item.time = notification.startDt;
                    item.isIncoming = msg.incoming;

                    list.add(item);
                }
            }
        }

    }

    public static int getUnreadAwaitingClients() {
        // Reads the unread count kept in preferences, 0 when it is unset.
        return ExtendedPreferences.getInt("unread_awaits", 0);
    }

    public synchronized static void fixProblemOfFewPhones() {
        // Runs only for account id 0. It saves every client with more than one phone again through
        // ClientsDA, without changing anything here.
        if (ChildAccountEntity.getCurrentAccountId() != 0) {
            return;
        }
        List<ClientSynchEntity> clients = ClientsDA.getInstance().getAll();

        List<ClientSynchEntity> toSave = new ArrayList<>();
        for (ClientSynchEntity client : clients) {
            if (client.getAllPhones().length > 1) {
                toSave.add(client);
            }
        }
        ClientsDA.getInstance().insertOrUpdate(toSave);
    }

    /**
     * Adds each client to the waits list unless it is already there. Unsaved clients are saved
     * first so that the queue entry gets an id. selectedPos[0] ends as the index of the last
     * client found already waiting, or -1. The caller must save waits when true is returned.
     */
    public static boolean addClientListToQueue(Activity ctx, List<ClientSynchEntity> clients, List<PlainListEntityBase> waits, int[] selectedPos) {
        selectedPos[0] = -1;
        boolean needSave = false;
        nextClient:
        for (ClientSynchEntity client : clients) {
            if (client.id == null) {
                new ClientServices().insertOrUpdate(client);
            }
            AwaitingClientEntity newClientAwaits = new AwaitingClientEntity();
            newClientAwaits.clientId = client.id;

            for (int i = 0; i < waits.size(); ++i) {
                if (TextUtils.equals(((AwaitingClientEntity) waits.get(i)).clientId, client.id)) {
                    selectedPos[0] = i;
                    // The labeled continue moves on to the next client, so an existing entry is
                    // never added twice.
                    continue nextClient;
                }
            }
            waits.add(newClientAwaits);
            needSave = true;
        }
        if (needSave) {
            GUIUtils.makeSnack(ctx, ctx.getString(R.string.awaiting_client_added));
        }
        if (selectedPos[0] != -1) {
            GUIUtils.makeSnack(ctx, ctx.getString(R.string.client_is_already_present));
        }
        return needSave;
    }

    /**
     * Wraps the single client in a list, reuses addClientListToQueue, and saves the whole queue
     * only when a new entry was added.
     */
    public void addClientToQueue(Activity ctx, ClientSynchEntity entity) {
        List all = AwaitingClientEntity.getAll();
        List<ClientSynchEntity> clients = new ArrayList<>();
        clients.add(entity);
        int[] selectedPos = new int[]{-1};
        boolean needSave = addClientListToQueue(ctx, clients, all, selectedPos);

        if (needSave) {
            AwaitingClientEntity.saveAll(all);
        }
    }

    /**
     * Adds a balance entry equal to minus each client's current balance, bringing it to zero. For
     * example, a balance of 250 gets an entry of -250 with the localized reset text.
     */
    public static void resetBalance(HashSet<ClientSynchEntity> clients) {
        ClientBalanceServices bse = new ClientBalanceServices();
        for (ClientSynchEntity client : clients) {
            bse.addBalanceEntity(client, -ClientBalanceServices.getClientBalance(client.id, null), null, DBTools.getContext().getString(R.string.reset_balance), 2);
        }
    }

    /**
     * Saves an edited client. Before saving, it merges with the stored record via
     * mergeOnSaveEntity and replaces a pipe value of -2 with PIPE_DEFAULT. showSaveDialog is
     * passed as andNotify, so it also decides whether the id of a same-phone client is reused. Any
     * exception is recorded and swallowed, so callers are not told about a failure.
     */
    public void saveClient(ClientSynchEntity original, ClientSynchEntity client, boolean showSaveDialog) {
        try {
            ClientSynchEntity beforeForMerge = ClientsDA.getInstance().getById(client.id);
            mergeOnSaveEntity(beforeForMerge, original, client);
            if (client.getPipes() == -2) {
                client.setPipes(MessageSynchEntity.PIPE_DEFAULT);
            }
            // On a phone change the Telegram social data is reset, but the stored username is
            // carried over. A new client (no original, e.g. from the phone book import) has none.
            if (original != null && !TextUtils.equals(original.phone, client.phone)) {
                String oldNick = client.getSocial("tgUsername", "");
                client.resetSocialTelegram();
                client.setSocial("tgUsername", oldNick);
            }
            Map<String, String> params = new HashMap<>();
            // The tracked log holds the client JSON before and after the edit, or "null" when
            // there was no original.
            params.put("initial", original == null ? "null" : original.toJSON().toString());
            params.put("result", client.toJSON().toString());

            new ClientServices().insertOrUpdate(client, showSaveDialog);


            // Linked notes are updated after the client is saved, with the original passed for
            // comparison.
            NoteServices.onSaveLinkedEntity(client, original);

            TrackUtils.onAction(this, "SaveContact", "log", new JSONObject(params).toString());
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    public static void correctClientCreatedStamp() {
        // Runs only for account id 0. For each client the DA selects, created is set from its
        // first booking time converted from milliseconds to seconds; for example, 5000 ms gives 5.
        // The clients are saved directly through ClientsDA.
        if (ChildAccountEntity.getCurrentAccountId() != 0) {
            return;
        }
        List<ClientSynchEntity> clients = ClientsDA.getInstance().getClientsToCorrectCreatedStamp();

        BookingDA da = BookingDA.getInstance();
        for (ClientSynchEntity client : clients) {
            client.created = da.getFirstBookingTimeByClientId(client.id) / 1000;
        }
        ClientsDA.getInstance().insertOrUpdate(clients);
    }

    /**
     * True for the pipes that deliver to a phone number: SMS, the WA, VB, WB constants and MAX.
     * Every other pipe gives false.
     */
    public static boolean isPipePhoneBased(int pipe) {
        return pipe == MessageSynchEntity.PIPE_SMS ||
                pipe == MessageSynchEntity.PIPE_WA ||
                pipe == MessageSynchEntity.PIPE_VB ||
                pipe == MessageSynchEntity.PIPE_WB ||
                pipe == MessageSynchEntity.PIPE_MAX;
    }
}
