package guru.gnom_dev.bl;
import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.GeoObject;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.EventActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientServices extends SynchService {

    public static String getTargetContactBookText(Context context) {
        String value = SettingsServices.get("phone_contact_book", null);
        // An unset or empty setting shows the localized "device" text.
        if (TextUtils.isEmpty(value)) {
            value = context.getString(R.string.device);
        }
        return value;
    }

    /**
     * Template fields of the event, the client and the previous event.
     */
    public static List<String> getAllClientFieldsForCall(Context context) {
        // Three groups are built in order: event, client, previous event. The previous-event group
        // has no address or custom fields. Each entry is "[" + group + "." + field + "]", which
        // getSnapValue later splits by prefix and suffix.
        List<String> eventFieldsList = new ArrayList<String>();
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.header_title) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.datetime) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.comments_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.booking_result_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.services) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.event_income_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.event_outcome_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.event) + "." + context.getString(R.string.address) + "]");
        eventFieldsList.addAll(CustomFieldsService.getCustomFieldHashForTemplates("book", context.getString(R.string.event)).keySet());

        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.name_title) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.comments_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.bonuses) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.totalBalance) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.addClientGroups) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.address) + "]");
        eventFieldsList.add("[" + context.getString(R.string.client) + "." + context.getString(R.string.source) + "]");
        eventFieldsList.addAll(CustomFieldsService.getCustomFieldHashForTemplates("client", context.getString(R.string.client)).keySet());

        eventFieldsList.add("[" + context.getString(R.string.prev_event)+ "." + context.getString(R.string.header_title) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.datetime) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.comments_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.booking_result_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.services) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.event_income_text) + "]");
        eventFieldsList.add("[" + context.getString(R.string.prev_event) + "." + context.getString(R.string.event_outcome_text) + "]");
        return eventFieldsList;
    }

    private static class ClientsDataHolder {
        public List<ClientSynchEntity> contacts;
        public String[] names;
        public boolean[] values;
        /**
         * A one-element array, so code holding a reference can flip the flag; clear() resets the
         * value without replacing the array.
         */
        public boolean[] canceledFlag = {false};
        public void clear(){
            contacts = null;
            names = null;
            values = null;
            canceledFlag[0] = false;
        }
    }
    private ClientsDataHolder clientsDataHolder = new ClientsDataHolder();


    public static String getDefaultSnapTemplate(Context context){
        return "[" + context.getString(R.string.event) + "." + context.getString(R.string.datetime) + "]" + "\n" +
                "[" + context.getString(R.string.event) + "." + context.getString(R.string.header_title) + "]" +
                "[" + context.getString(R.string.event) + "." + context.getString(R.string.comments_text) + "]" + "\n" +
                "[" + context.getString(R.string.event) + "." + context.getString(R.string.services) + "]"+ "\n" +
                "[" + context.getString(R.string.client) + "." + context.getString(R.string.comments_text) + "]";
    }

    /**
     * Resolves one "[Group.Field]" placeholder by matching the localized prefix and suffix, so
     * titles must be built from the same string resources as getAllClientFieldsForCall. Empty
     * titles and unknown groups give an empty string.
     */
    public static String getSnapValue(Context context, String title, BookingSynchEntity entity, ClientSynchEntity client, BookingSynchEntity prevEvent) {
        if(TextUtils.isEmpty(title)){
            return "";
        }else if(title.startsWith(context.getString(R.string.event) + ".") ||
                title.startsWith(context.getString(R.string.prev_event) + ".") ){

            // An event-scoped field with no event yields an empty string; the previous-event null
            // check follows, so each prefix checks only its own source.
            if(title.startsWith(context.getString(R.string.event) + ".") && entity == null)
                return "";

            BookingSynchEntity paramEvent = entity;
            if(title.startsWith(context.getString(R.string.prev_event) + ".")){
                if(prevEvent == null)
                    return "";
                paramEvent = prevEvent;
            }
            if(title.endsWith("." + context.getString(R.string.header_title))){
                return paramEvent.title;

            }else if(title.endsWith("." + context.getString(R.string.datetime))){
                String prefix = "";
                if(paramEvent.isCanceled()){
                    prefix = context.getString(R.string.event_canceled_text) + ":";
                }
                return prefix + context.getString(R.string.booking) + ": " + DateUtils.toShortDateTimeWithTodayForCalling(context, paramEvent.getStartDt());
            }else if(title.endsWith("." + context.getString(R.string.comments_text))){
                return paramEvent.comments;

            }else if(title.endsWith("." + context.getString(R.string.services))){
                String services = paramEvent.getServicesTitles();
                return services;

            }else if(title.endsWith("." + context.getString(R.string.event_income_text))){
                // Zero renders as an empty string rather than a formatted zero, so the template
                // line stays blank.
                return (paramEvent.getIncome() == 0)?"":MathUtils.toMoney(paramEvent.getIncome());

            }else if(title.endsWith("." + context.getString(R.string.event_outcome_text))){
                return (paramEvent.getOutcome() == 0)?"":MathUtils.toMoney(paramEvent.getOutcome());

            }else if(title.endsWith("." + context.getString(R.string.address))){
                GeoObject geoObject = paramEvent.getGeoObject();
                if((geoObject != null) && !TextUtils.isEmpty(geoObject.getText())){
                    return geoObject.getText();
                }else{
                    return "";
                }

            }else{

                // Event or previous-event fields not matched above, such as custom-field
                // placeholders, are resolved by SmsHelper against whichever event the prefix
                // selected.
                return SmsHelper.getValueByField(title, paramEvent, client, 0, false);

            }
        }else if(title.startsWith(context.getString(R.string.client) + ".")){
            if(client == null)
                return "";

            if(title.endsWith("." + context.getString(R.string.comments_text))){
                return client.descr;

            }else if(title.endsWith("." + context.getString(R.string.name_title))){
                return client.getAppeal();

            }else if(title.endsWith("." + context.getString(R.string.bonuses))){
                double bonuses = client.getBonuses();
                return (bonuses == 0)? "":MathUtils.toMoney(bonuses);

            }else if(title.endsWith("." + context.getString(R.string.totalBalance))){
                double balance = ClientBalanceServices.getClientAvailableBalance(client.id, null);
                return (balance==0)? "":MathUtils.toMoney(balance);

            }else if(title.endsWith("." + context.getString(R.string.event_income_text))){
                double income = client.getSumIncome();
                return (income == 0)? "":MathUtils.toMoney(income);

            }else if(title.endsWith("." + context.getString(R.string.addClientGroups))){
                String groups = client.getCategoriesTitles();
                return groups;

            }else if(title.endsWith("." + context.getString(R.string.address))){
                GeoObject geoObject = client.getGeoObject();
                if((geoObject != null) && !TextUtils.isEmpty(geoObject.getText())){
                    return geoObject.getText();
                }

            }else if(title.endsWith("." + context.getString(R.string.source))){
                ClientServices clientService = new ClientServices();
                ClientSynchEntity otherClient = clientService.getClientById(client.leadClientId);
                return (otherClient != null)? otherClient.name:"";

            }

            // Client fields not matched above, including the address field when the client has no
            // address text, go to SmsHelper with the current event, never the previous one.
            return SmsHelper.getValueByField(title, entity, client, 0, false);
        }else{
            return "";
        }
    }

    /**
     * Never returns null: a stored client, a phone-book contact or an empty entity. The trace map
     * must be non-null once the raw-phone lookup misses. Synchronized on the class, so concurrent
     * lookups run one at a time.
     */
    public static synchronized ClientSynchEntity loadLocallyByNumber(Context context, String inputNumber, Map<String, String> trace) {
        String correctPhoneNumber = PhoneUtils.correctPhoneNumber(inputNumber);

        // The same-phone lookup is tried before the plain phone lookup, and a hit here returns
        // before anything is written to the trace.
        ClientSynchEntity gnomClient = ClientsDA.getInstance().getSamePhoneClientByRawPhone(correctPhoneNumber);
        if (gnomClient != null) {
            return gnomClient;
        }
        gnomClient = ClientsDA.getInstance().getClientByPhone(correctPhoneNumber);

        trace.put("phone", inputNumber);
        trace.put("corrected", correctPhoneNumber);
        trace.put("ce.id", gnomClient == null? "null" : gnomClient.id);

        try {
            // A stored client with an empty phone is not returned; the phone book is searched
            // instead.
            if ((gnomClient != null) && !TextUtils.isEmpty(gnomClient.phone)) {
                return gnomClient;
            }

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
            // The contact carries the number as passed in, not the corrected form used for the
            // database lookups.
            phoneContact.phone = inputNumber;
            return phoneContact;

        } catch (SecurityException ex) {
            trace.put("SecurityException", ex.getMessage());
            GUIUtils.makeSnack(context, context.getString(R.string.ask_for_overlay_permission));
        } catch (Exception ex) {
            trace.put("Exception", ex.getMessage());
            ErrorServices.save(ex, "param::" + inputNumber);
        }
        return new ClientSynchEntity();
    }

    public static void startSelectClient(ClientSynchEntity client) {
        startSelectClient(client, new HashMap<>());
    }

    public static void startSelectClient(ClientSynchEntity client, Map<String, String> trace) {
        if (client == null) {
            return;
        }
        try {
            int calendarViewType = DeviceBasedPreferences.getInt("CalendarViewType", 0);
            // View types 0, 1 and 4 pick up the client through stored start parameters; every
            // other type opens the event screen directly.
            boolean selected = (calendarViewType == 0) || (calendarViewType == 1) || (calendarViewType == 4);

            if (selected) {
                JSONObject prefs = new JSONObject();
                prefs.put("startType", "client");
                prefs.put("client", client.toJSON());
                prefs.put("params", new JSONObject(trace));
                prefs.put("time", System.currentTimeMillis());
                // The data is written before the APPLY_START_PARAMS stamp, so a reader triggered
                // by the stamp finds the client data already stored.
                ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", prefs.toString());
                ExtendedPreferences.setLong("APPLY_START_PARAMS", System.currentTimeMillis());

            } else {

                // The booking is marked non-scheduled after the client is added.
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

    public static void removeAwaitingClients(List<ClientSynchEntity> gcoClientsFromPhoneBook) {
        boolean needsFlush = false;
        List<AwaitingClientEntity> awaitingClients = AwaitingClientEntity.getAll();
        // Walking backwards keeps earlier indexes valid after remove(i).
        for(int i = awaitingClients.size() - 1; i >= 0; i--){
            for(ClientSynchEntity gcoClientsFromPhoneBook_item : gcoClientsFromPhoneBook){
                if(gcoClientsFromPhoneBook_item.getId().equals(awaitingClients.get(i).clientId)){
                    awaitingClients.remove(i);
                    needsFlush = true;
                    // Stops at the first match so get(i) is never read again after its entry is
                    // removed.
                    break;
                }
            }
        }
        // Saves only when something was removed.
        if(needsFlush){
            AwaitingClientEntity.saveAll(awaitingClients);
        }
    }

    public static ClientSynchEntity getClientsByTelegramData(String tgId, String tgUsername) {
        try {
            String[] socials = new String[]{tgId, tgUsername};
            List<ClientSynchEntity> clients = ClientsDA.getInstance().getBySocials(socials);
            // The first client matching either the Telegram id or the user name wins; for each
            // client the id is checked before the user name.
            for(ClientSynchEntity client : clients){
                if(TextUtils.equals(client.getTelegramId(), tgId)) {
                    return client;
                }
                if(TextUtils.equals(client.getTelegramUserName(), tgUsername)){
                    return client;
                }
            }
        } catch (Exception e) {
            // Any lookup failure is reported the same way as no match.
            return null;
        }
        return null;
    }

    public static void correctClientFields(boolean postNewNames){
        Context context = ClientServices.getContext();
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll("client");
        boolean needsFlush = false;
        // Backward iteration lets fields be removed by index inside the loop.
        for (int i = fields.size() - 1; i >= 0; i--) {
            CustomFieldEntity field = fields.get(i);
            // Each fldType and imageName pair is rewritten once; the new imageName no longer
            // matches, so later runs skip it.
            if ((field.fldType == -1006) && (field.imageName.equals("at"))){
                field.imageName = "id";
                field.hidden = false;
                field.setTitle(context.getString(R.string.social_contacts));
                needsFlush = true;
            }
            if ((field.fldType == -1001) && (field.imageName.equals("id"))){
                field.imageName = "text";
                needsFlush = true;
            }
            if ((field.fldType == -1004) && (field.imageName.equals("badge"))){
                field.imageName = "percent";
                needsFlush = true;
            }
            if (field.fldType == -1011){
                fields.remove(i);
                needsFlush = true;
            }

            // With postNewNames every field that has a built-in name is retitled, so the list is
            // saved on every such run.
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

    public static void correctEventFields(boolean postNewNames){
        Context context = ClientServices.getContext();
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll("book");
        boolean needsFlush = false;
        // Backward iteration lets fields be removed by index inside the loop.
        for (int i = fields.size() - 1; i >= 0; i--) {
            CustomFieldEntity field = fields.get(i);
            if(field.fldType == -13){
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

    public static void convertEmailToSocials(List<ClientSynchEntity> clients) {
        List<ClientSynchEntity> reallyChanged = new ArrayList<>();
        // checkEmailField reports its own change; an old-format Telegram user name moves into the
        // "tg" social entry and also marks the client changed.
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
        // Only changed clients are written. The call is made even when the list is empty.
        ClientsDA.getInstance().insertOrUpdate(reallyChanged);
    }

    /**
     * Each known pipe is a single bit value. Unknown values, zero and combinations of bits all map
     * to "email".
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
     * Both Telegram keys share one icon. "email" gets its own icon, and any other type falls back
     * to the generic email drawable. A null socialType throws, as a switch on a null String does.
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
     * Unknown types give an empty title rather than null.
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

    public static void setTgUserId(String clientId, String id) {
        // An id of "0" is ignored, and an existing Telegram id is kept.
        if("0".equals(id)){
            return;
        }
        ClientSynchEntity client = ClientsDA.getInstance().getClientById(clientId);
        if(client != null){
            client.setSocial("tgUserId", id);
            // The stamp records the day the id was stored.
            client.setSocial("tgStamp", "" + DateUtils.getTodayId());
            ClientsDA.getInstance().insertOrUpdate(Collections.singletonList(client));
        }
    }

    /**
     * Precondition: the client and its geo object are non-null. Only an empty address is filled,
     * and only when the "copy_phone_names" setting is on.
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

    public static ClientSynchEntity getClientByInstagramId(String instagramId) {
        if(TextUtils.isEmpty(instagramId)){
            return null;
        }

        // Searches for the JSON fragment of the stored socials, so id 123 becomes instagram":"123"
        // and matches that exact key and value. When several clients match, the first is returned.
        List<ClientSynchEntity> list = ClientsDA.getInstance().getBySocials(new String[]{String.format("instagram\":\"%s\"", instagramId)});
        if(!list.isEmpty()){
            return list.get(0);
        }

        return null;
    }
}
