package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.ClientTreeFragmentActivity;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import rx.functions.Func1;

public class ClientServices extends SynchService {
    private ClientsDataHolder clientsDataHolder = new ClientsDataHolder();

    /**
     * Any non-empty phone is enough regardless of channels, and getPhone() must not return null
     * here. Telegram ids take precedence over Instagram. Without a phone, messaging depends on
     * whether the matching channel is present.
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
                String namePhone = name.replaceAll("[\\s-+\\d()\\[\\]{}]", "");
                if ((namePhone.length() == 0)) {
                    nameIsPhone = true;
                    phone = name;
                }
            }

            List<ClientSynchEntity> tmpClients = new ArrayList<>();
            Set<String> guessedNumbers = new HashSet<>();


            if (phone != null) {
                // Several numbers may come joined by ";". Every corrected number is collected for
                // a new client, but the database is queried only until the first number finds a
                // match.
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
                tmpClients = ClientsDA.getInstance().getClientsByRawText(name, 1, false);
                if (tmpClients.size() == 0) {
                    map.put("byName", "size=0");
                }
            }

            ClientSynchEntity client2;

            if (tmpClients.size() == 0) {
                // client not found by fuzzy check, so create new empty one
                client2 = new ClientSynchEntity();
                if (nameIsPhone) {
                    client2.name = DBTools.getContext().getString(R.string.client_name_unknown);
                } else {
                    client2.name = name;
                }
                client2.appeal = getAppealFromName(client2.name);
                // guessedNumbers is a HashSet, so duplicate numbers collapse and the joined order
                // is not the input order.
                client2.phone = TextUtils.join(";", guessedNumbers);
                if (TextUtils.isEmpty(client2.phone)) {
                    // Fallback for when no number was gathered from phone: try to read the name
                    // itself as a number.
                    String guessedName = PhoneUtils.correctPhoneNumber(name);
                    if (!TextUtils.isEmpty(guessedName)) {
                        client2.phone = guessedName;
                    }
                }
            } else {
                client2 = tmpClients.get(0);
                map.put("found 1", "id=" + client2.id + " - " + client2.phone);
            }
            client2.addSocialData(social, false);

            return client2;

        } finally {
            TrackUtils.onAction("PhoneUtils", "GetClientFromPhoneParam" , map);
        }
    }

    public static ClientSynchEntity getClientBySocialData(String social) {
        if(TextUtils.isEmpty(social)){
            return null;
        }
        try {
            JSONObject json = new JSONObject(social);
            // Only the "instagram" key is used. Malformed JSON yields null rather than an
            // exception.
            return getClientByInstagramId(json.optString("instagram"));
        }catch (Exception ex){
            return null;
        }
    }

    public static boolean isEqualByContactData(ClientSynchEntity client1, ClientSynchEntity client2){
        if (client1!=null && client2!=null){
            // An empty phone or Instagram id never counts as a match.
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
     * For each client, a contact name equal to the current name keeps it and stops the search.
     * Otherwise the first non-empty contact name over all phones is taken, and the appeal is
     * recomputed from it. Returns how many clients were changed.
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
        return changedClients.size();
    }

    public static List<ClientSynchEntity> getClientsByNote(String note){
        if(TextUtils.isEmpty(note)){
            return new ArrayList<>();
        }

        return ClientsDA.getInstance().getClientsForNote( note);
    }

    public static String getClientNamesList(List<ClientSynchEntity> list, boolean clientContactName){
        StringBuilder builder = new StringBuilder();
        Context context = DBTools.getContext();
        for(ClientSynchEntity client:list){
            if(client!=null) {
                builder.append(client.getName(context, clientContactName)).append(", ");
            }
        }
        if(builder.length()>0) {
            // Drops the trailing ", ", so ["A","B"] gives "A, B". Null entries are skipped.
            builder.setLength(builder.length() - 2);
        }
        return builder.toString();
    }

    public static void startLeadActivity(FragmentActivity act, ClientSynchEntity client){
        // Clients without an id are not opened.
        if(client.id == null){
            return;
        }
        TrackUtils.onAction(act, "viewLeadLayout");
        Intent intent = new Intent(act, ClientTreeFragmentActivity.class);
        intent.putExtra("client", client);
        act.startActivity(intent);
    }

    public static void showBonusHistoryRecords(Activity activity, ClientSynchEntity client){
        if(client == null || client.id == null){
            return;
        }

        Intent intent = new Intent(activity,InfoListActivity.class );
        intent.putExtra("id", client.id);
        intent.putExtra("type", 7);
        activity.startActivity(intent);
        TrackUtils.onAction(activity, "BtnBonus");
    }


    public static void showBalanceRecords(Activity activity, ClientSynchEntity client){
        if(client == null || client.id == null){
            return;
        }

        Intent intent = new Intent(activity,InfoListActivity.class );
        intent.putExtra("id", client.id);
        intent.putExtra("type", 0);
        // The result returns to the caller's onActivityResult with request code 1003.
        activity.startActivityForResult(intent, 1003);
        TrackUtils.onAction(activity, "BtnBalance");
    }

    public static void setMaxContact(String content) {
        try {
            JSONObject jsonObject=new JSONObject(content);
            // Both "n" and "p" are required, since getString throws when either is missing. Any
            // failure in this method is silently ignored.
            String nickname=jsonObject.getString("n");
            String phone=jsonObject.getString("p");

            List<ClientSynchEntity> clients = ClientsDA.getInstance().getClientsByRawText(PhoneUtils.correctPhoneNumber(phone), 1, false);
            List<ClientSynchEntity> changedClients = new ArrayList<>();
            for (ClientSynchEntity client : clients) {
                // Only clients whose "max" value differs are saved.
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
     * Throws IllegalStateException while the Telegram API is throttled, so callers must catch it
     * to show the message.
     */
    public static boolean updateClientTelegramData(Context context, ClientSynchEntity client, Map<String, String> log) {

        if(!client.canUpdateTgData()){ // его не нужно обновлять - выходим
            return false;
        }

        if(!SendMessageService.canStartTelegramApi(context)){ // ограничение запроса к телеграм API
            long nextTgStart = System.currentTimeMillis();
            nextTgStart = ExtendedPreferences.getLong("NEXT_TG_START", 0) - nextTgStart;
            // Whole minutes left until NEXT_TG_START. For example, 90000 ms gives 1. Anything
            // under 60000 ms divides to 0, so it is raised to 1 and the message never says "0"
            // while a wait is still pending.
            long remTime = nextTgStart / 60000;
            if(nextTgStart > 0 && nextTgStart < 60000){
                remTime = 1;
            }
            throw new IllegalStateException( String.format(context.getString(R.string.messenger_busy_send_later), "Telegram", ""+remTime));
        }
        boolean found = false;
        boolean createTrack = true;
        // The first phone registered in Telegram wins and the loop stops. A null result means the
        // lookup failed, which suppresses the empty record. An exception skips that phone and
        // leaves createTrack unchanged.
        for(String phone : client.getAllPhones()) {       // проверим все телефоны у клиента
            if (!TextUtils.isEmpty(phone) ) {           // телефон не пустой
                try {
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

    private static void updateClientTelegramDataInternal(ClientSynchEntity client, PhoneUtils.TelegramClientData clientData, Map<String, String> log) {
        // Log keys are prefixed with the phone, so the empty record writes keys such as
        // ".GotTgId".
        log.put(clientData.phone+".GotTgId", ""+clientData.id);
        log.put(clientData.phone+".GotTgName", clientData.tgName);
        log.put(clientData.phone+".GotTgDispName", clientData.displayName);
        // A Telegram name that already appears inside the phone string is not stored as
        // tgUsername.
        boolean different = !TextUtils.isEmpty(clientData.tgName) && !clientData.phone.contains(clientData.tgName);
        // Saves only when id, display name or a storable username actually differs from what the
        // client holds. tgStamp is refreshed only on such a save.
        if(!TextUtils.equals(client.getSocial("tgUserId", ""), ""+clientData.id) || (different && !TextUtils.equals(client.getSocial("tgUsername", ""), clientData.tgName)) || !TextUtils.equals(client.getSocial("tgDisplayName", ""), clientData.displayName)) {
            client.setSocial("tgUserId", "" + clientData.id);
            if(different) {
                client.setSocial("tgUsername", clientData.tgName);
            }
            client.setSocial("tgDisplayName", clientData.displayName);
            client.setSocial("tgPhone", clientData.phone);
            client.setSocial("tgStamp", ""+DateUtils.getTodayId());
            ClientsDA.getInstance().insertOrUpdate(Collections.singletonList(client));
            log.put(clientData.phone+"_UpdateC", "1");
        }
    }

    /**
     * Admin only. A negative discountOld becomes a price category, for example -3 gives category
     * 3. A positive one becomes a discount, for example 5 gives 5.0. Zero clears the target field.
     * Every client is rewritten, and the return value counts all clients, not only changed ones.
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
            return updatedCnt;
        }
        return 0;
    }

    @Override
    protected List<BaseSynchEntity> getChanges() {
        return ClientsDA.getInstance().getChangedClients();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return ClientsDA.getInstance();
    }

    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> downloadedEntities, boolean isFirstDownload) {
        // The superclass runs first. Every downloaded entity must be a ClientSynchEntity or the
        // cast fails.
        super.onAfterDownloadedEntitiesInserted(downloadedEntities, isFirstDownload);
        ArrayList<ClientSynchEntity> list = new ArrayList<ClientSynchEntity>();
        for (BaseSynchEntity e: downloadedEntities) {
            list.add((ClientSynchEntity) e);
        }
        convertEmailToSocials(list);
    }

    public static ClientSynchEntity getClientByLastCallPhone() {

        String correctedPhone = PhoneUtils.correctPhoneNumber(ExtendedPreferences.get("utils_TelephonyManager_last_call_number"));

        ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(correctedPhone);


        return client;
    }

    public static List<ClientSynchEntity> getClientByName(String name) {
        return ClientsDA.getInstance().getClientsByRawName(name);
    }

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

    public void defineClientsFromPhone(final Activity activity, final int groupForImport, Func1<Integer, String> onAfterSelect) {
        new CustomProgressDialog(activity)
                .setText(activity.getString(R.string.data_process_progress_message))
                .setCancelableDialog(true)
                .setFactory(() -> {
                    try {
                        // Passing -1 as the group preselects entries that already have a database
                        // id.
                        prepareClientsDataHolder(activity, groupForImport, -1);
                    } catch (final Exception e) {
                        ErrorServices.save(e);
                    } finally {
                        activity.runOnUiThread(() -> {
                            try {
                                showChooseClientsDialog(activity, -1, onAfterSelect, this::addOrDeleteSelectedContacts);
                            } catch (Exception ex) { }
                        });
                    }
                })
                .setOnCancel(dialog -> clientsDataHolder.canceledFlag[0] = true)
                .show();
    }

    private void prepareClientsDataHolder(Activity activity, int clientSelectMethod, int currentGroupId) {
        clientsDataHolder.clear();

        List clientsForGroup;
        // 0 reads up to 10000 phone contacts and 1 reads the last 300 calls. Any other value loads
        // all clients from the database.
        if (clientSelectMethod == 0) {
            clientsForGroup = PhoneUtils.getPhoneContactsByName(this.getContext(), null, clientsDataHolder.canceledFlag, 10000);
        } else if (clientSelectMethod == 1) {
            clientsForGroup = PhoneUtils.getLastCallsContacts(activity, 300, true, false);
        } else {
            clientsForGroup = ClientsDA.getInstance().getAllClientsByCategories(null, 0, 0);
        }

        int elementsCount = clientsForGroup.size();
        // Index 0 is the select-all toggle, so contact i sits at index i + 1.
        String[] names = new String[elementsCount + 1];
        boolean[] values = new boolean[elementsCount + 1];

        // первый параметр - выбрать всех клиентов на вкладке.
        names[0] = getContext().getString(R.string.select_unselect_all);
        values[0] = false;

        // проверим, нет ли у этих клиентов каких-то групп уже/или мобил
        String unknownClient = getContext().getString(R.string.client_name_unknown);
        for (int i = 0; i < clientsForGroup.size(); ++i) {
            ClientSynchEntity cs = (ClientSynchEntity) clientsForGroup.get(i);
            // Clients with the unknown-client name are listed by phone instead.
            names[i + 1] = unknownClient.equals(cs.name) ? cs.getPhone() : cs.name;
            values[i + 1] = currentGroupId > -1 ? cs.hasCategory(currentGroupId) : cs.id != null;
        }

        clientsDataHolder.contacts = clientsForGroup;
        clientsDataHolder.names = names;
        clientsDataHolder.values = values;
        ExtendedPreferences.setBool("alreadySelectedClients", true);
    }

    private void showChooseClientsDialog(Activity activity, Object groupId, Func1<Integer, String> onAfterSelect, Func1<Object, String> onBtnClick) {
        // After a cancel, the holder is cleared and no dialog is shown.
        if(clientsDataHolder.canceledFlag[0]) {
            clientsDataHolder.clear();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.frame_pref4_choose_clients);
        // Not cancelable, so only the two buttons close the dialog and report back through
        // onAfterSelect.
        builder.setCancelable(false);
        builder.setMultiChoiceItems(clientsDataHolder.names, clientsDataHolder.values, (dialog, which, isChecked) -> {
            if(which == 0) {     // check/uncheck all
                // Both the backing array and the visible list must be updated, because the list
                // view does not write to values on its own.
                for(int i = 1; i < clientsDataHolder.values.length; ++i) {
                    clientsDataHolder.values[i] = isChecked;
                    ((AlertDialog)dialog).getListView().setItemChecked(i, isChecked);
                }
            } else {            // check/ uncheck current
                clientsDataHolder.values[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // OK passes groupId to onBtnClick, then reports -1. Cancel clears the holder and
            // reports 0.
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
}
