package guru.gnom_dev.bl;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

import rx.functions.Action0;

public class ClientServices extends SynchService {

    /**
     * canceledFlag is an array so callbacks can change it. clear() resets its content instead of
     * replacing it, so any holder of the array sees the reset.
     */
    private static class ClientsDataHolder {

        public List<ClientSynchEntity> contacts;
        public String[] names;
        public boolean[] values;
        public boolean[] canceledFlag = new boolean[]{false};

        public void clear() {
            contacts = null;
            names = null;
            values = null;
            canceledFlag[0] = false;
        }
    }

    /**
     * Maps each normalized phone to every client that lists it. A client with several
     * ";"-separated phones is filed under each one. A client that lists the same number twice is
     * added twice to that number's list.
     */
    private static HashMap<String, ArrayList<ClientSynchEntity>> getAllClientsPhoneHash() {
        HashMap<String, ArrayList<ClientSynchEntity>> res = new HashMap<>();
        for (ClientSynchEntity client : new ClientsDA().getAll()) {
            if (!TextUtils.isEmpty(client.phone)) {
                for (String phone1 : TextUtilsExt.split(client.phone, ";")) {

                    if (!TextUtils.isEmpty(phone1)) {
                        addClientToHash(PhoneUtils.correctPhoneNumber(phone1), client, res);
                    }

                }

            }
        }
        return res;

    }

    /**
     * Merges alt into target. For name, appeal and description the longer text wins, but only when
     * both sides are non-empty; an empty target field is never filled from alt. Phones are merged
     * only when both clients have one.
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
            // The union of normalized numbers drops duplicates. HashSet order means the rebuilt
            // phone string has no guaranteed order.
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
                // Drops the trailing ";".
                sb.setLength(sb.length() - 1);
            }
            target.phone = sb.toString();


        }
    }

    /**
     * Sorts the list in place by last booking start, ascending, and writes that start into _date.
     * Clients with no booking keep whatever _date they had. The scan runs from the newest entry
     * and skips status -1, which is the status delete() sets. Returns null when no remaining
     * client has a phone.
     */
    private static ClientSynchEntity selectTargetClientFromList(ArrayList<ClientSynchEntity> res) {
        BookingServices svc = new BookingServices();
        for (ClientSynchEntity client : res) {
            BookingSynchEntity lastBooking = svc.getLastBooking(client, false);
            if (lastBooking != null) {
                client._date = lastBooking.startDt;
            }
        }
        // Compares instead of subtracting so large long values cannot overflow the int result.
        Collections.sort(res, (o1, o2) -> o1._date == o2._date ? 0 : (o1._date < o2._date ? -1 : 1));
        for (int i = res.size() - 1; i >= 0; --i) {
            ClientSynchEntity client = res.get(i);
            if (client.status == -1) {
                continue;
            }
            if (!TextUtils.isEmpty(client.phone)) {
                return client;
            }
        }
        return null;
    }

    private static void addClientToHash(String phony, ClientSynchEntity client, HashMap<String, ArrayList<ClientSynchEntity>> res) {
        ArrayList<ClientSynchEntity> all = res.get(phony);
        if (all == null) {
            all = new ArrayList<>();
            res.put(phony, all);
        }
        all.add(client);
    }

    public static List<ClientSynchEntity> getClientsByRowText(String text, int maxCount) {
        return new ClientsDA().getAllClientsByRawText(text, maxCount);
    }

    public static ClientSynchEntity getClientById(String id) {
        return new ClientsDA().getClientById(id);
    }

    public List<ClientSynchEntity> getClientsByParentId(String parentId, String category, String order) {
        ClientsDA svc = new ClientsDA();
        List<ClientSynchEntity> result = svc.getClientsByParentId(parentId, 0);
        if (TextUtils.isEmpty(category) && TextUtils.isEmpty(order)) {
            return result;
        }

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
                // Decrementing i makes the next pass re-check the element that shifted into this
                // slot.
                result.remove(i);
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



    public String getLeadChainString(List<ClientSynchEntity> leads, ClientSynchEntity currentName) {
        StringBuilder sb = new StringBuilder();
        if (currentName != null) {
            sb.append(currentName.getName(getContext(), true)).append(" -> ");
        }
        for (ClientSynchEntity lead : leads) {
            sb.append(lead.getName(getContext(), true)).append(" -> ");
        }
        if (sb.length() > 0) {
            // Removes the final " -> ", which is 4 characters. With no current client and no leads
            // the result is "".
            sb.setLength(sb.length() - 4);
        }
        return sb.toString();
    }

    public List<ClientSynchEntity> getLeadChain(ClientSynchEntity client) {
        List<ClientSynchEntity> res = new ArrayList<>();
        ClientsDA svc = new ClientsDA();
        // The 1000 cap and the contains check stop the walk on circular lead links. The walk ends
        // after a lead id that does not resolve, because client becomes null.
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
            // Ids are quoted and comma-joined into one list string for getClientsByIds.
            clientids.append("'").append(awaiter.clientId).append("'").append(",");

            //clients are loaded in batches of 21 ids
            if (++count > 20) {
                clientids.setLength(clientids.length() - 1);
                clients.addAll(da.getClientsByIds(clientids.toString()));
                clientids.setLength(0);
                count = 0;
            }
        }
        // Sends the last partial batch. With no awaiting entries, nothing is queried.
        if (count > 0) {
            clientids.setLength(clientids.length() - 1);
            clients.addAll(da.getClientsByIds(clientids.toString()));
        }

        // If a clientId appears twice in the queue, the later entry's position and description
        // win.
        HashMap<String, AwaitingClientEntity> presorts = new HashMap<>();
        for (AwaitingClientEntity awaiter : awaits) {
            presorts.put(awaiter.clientId, awaiter);
        }
        //sort clients by their queue position
        Collections.sort(clients, (awaitingClientEntity, t1) -> {
            int p1 = presorts.get(awaitingClientEntity.id).position;
            int p2 = presorts.get(t1.id).position;
            return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
        });


        for (ClientSynchEntity client : clients) {
            AwaitingClientEntity awaiter = presorts.get(client.id);
            client._extraInfo = awaiter.description;
        }

        return clients;
    }

    public List<ClientSynchEntity> getLastVisitClientsList() {
        return ClientsDA.getInstance().getClientsByLastBookings(1000);
    }


    public List<ClientSynchEntity> getArchivedList() {
        return ClientsDA.getInstance().getByStatus(-1, 0, "name asc");
    }

    public void delete(Activity ctx, ArrayList<ClientSynchEntity> clients,
                       Action0 onClientDeletedAction) {


        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(clients.size() == 1 ? R.string.ensure_client_delete_message
                : R.string.ensure_clients_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            TrackUtils.onActionSpecial(this, "ClientDeleteCancel");
        });
        // Deletion is soft: clients get status -1 and are saved again, which is what
        // getArchivedList reads. The tracked id string keeps a trailing comma.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            StringBuilder deletedIds = new StringBuilder();
            for (ClientSynchEntity client : clients) {
                client.status = -1;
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
        // Status refresh happens only when this device may send messages and the API check returns
        // 0.
        boolean smsSendingEnabled = DeviceServices.canSendMessagesFromThisDevice() && StoreSpecificUtils.isGnomPhoneSmsApiInstalled(getContext()) == 0;
        for (ClientMessageInfo info : list) {
            // Only messages with error code 106 or status 5 are refreshed; all others are returned
            // as stored.
            if (!(info.errorCode == 106 || info.getStatus() == 5)) {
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

    public static List<ClientMessageInfo> getPlannedMessagesClients() {
        List<ClientMessageInfo> list = new ArrayList<>();
        long now = System.currentTimeMillis();

        addFutureMessages(list);
        addPlannedForEvents(list, now);
        addPlannedForClientDates(list, now);

        // Ascending time order makes the following loop keep only the earliest planned message per
        // client.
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

        // Looks ahead 1728000000 ms, which is 20 days (20 × 86400000). At most 21 dates are taken.
        List<ClientDateSynchEntity> clientDates = new ClientDatesDA().getNotificationsToExecute(now + 1728000000L, 21);
        for (ClientDateSynchEntity clientDate : clientDates) {

            // Dates with status 9 are skipped. A zero sendSmsDt means there is no send time, so no
            // entry is made.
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


            ClientMessageInfo item = new ClientMessageInfo(2);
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
        List<ClientMessageInfo> future = ClientsDA.getInstance().getMessagesNoEventClientsToSend(2000);
        list.addAll(future);
    }

    private static void addPlannedForEvents(List<ClientMessageInfo> list, long now) {
        NotificationDA da = NotificationDA.getInstance();
        BookingDA bookingDA = BookingDA.getInstance();
        for (NotificationEntity notification : da.getNotifications(now)) {
            // Only type-2 notifications produce entries. Notifications whose booking no longer
            // exists are skipped.
            if (notification.type == 2) {
                BookingSynchEntity booking = bookingDA.getById(notification.entityId);
                if (booking == null) {
                    continue;
                }
                List<MessageSynchEntity> msgs = MessageServices.createMessagesToSend(booking, notification, false);
                for (MessageSynchEntity msg : msgs) {
                    ClientMessageInfo item = new ClientMessageInfo(1);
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
        return ExtendedPreferences.getInt("unread_awaits", 0);
    }

    /**
     * Runs only on the main account, where the current account id is 0. Every client with more
     * than one phone is written back through insertOrUpdate. Synchronized so two runs cannot
     * overlap.
     */
    public synchronized static void fixProblemOfFewPhones() {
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
     * selectedPos is a one-element out parameter. It ends as the queue index of the last client
     * already present, or -1. Returns true when waits gained an entry; the caller must then save
     * waits. Both snackbars can show in one call.
     */
    public static boolean addClientListToQueue(Activity ctx, List<ClientSynchEntity> clients, List<PlainListEntityBase> waits, int[] selectedPos) {
        selectedPos[0] = -1;
        boolean needSave = false;
        nextClient:
        for (ClientSynchEntity client : clients) {
            if (client.id == null) {
                // The client is stored before its id is copied into the queue entry.
                new ClientServices().insertOrUpdate(client);
            }
            AwaitingClientEntity newClientAwaits = new AwaitingClientEntity();
            newClientAwaits.clientId = client.id;

            for (int i = 0; i < waits.size(); ++i) {
                if (TextUtils.equals(((AwaitingClientEntity) waits.get(i)).clientId, client.id)) {
                    selectedPos[0] = i;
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

    public void addClientToQueue(Activity ctx, ClientSynchEntity entity) {
        // Raw List so it can be passed where List<PlainListEntityBase> is expected.
        List all = AwaitingClientEntity.getAll();
        List<ClientSynchEntity> clients = new ArrayList<>();
        clients.add(entity);
        int[] selectedPos = new int[]{-1};
        boolean needSave = addClientListToQueue(ctx, clients, all, selectedPos);

        if (needSave) {
            AwaitingClientEntity.saveAll(all);
        }
    }

    public static void resetBalance(HashSet<ClientSynchEntity> clients) {
        ClientBalanceServices bse = new ClientBalanceServices();
        for (ClientSynchEntity client : clients) {
            // Books the negative of the current balance so the total becomes zero. For example, a
            // balance of 150 gets an entry of -150.
            bse.addBalanceEntity(client, -ClientBalanceServices.getClientBalance(client.id, null), null, DBTools.getContext().getString(R.string.reset_balance), 2);
        }
    }

    public void saveClient(ClientSynchEntity original, ClientSynchEntity client, boolean showSaveDialog) {
        try {
            ClientSynchEntity beforeForMerge = (ClientSynchEntity) ClientsDA.getInstance().getById(client.id);
            mergeOnSaveEntity(beforeForMerge, original, client);
            // A pipe value of -2 is stored as -1.
            if (client.getPipes() == -2) {
                client.setPipes(-1);
            }
            // On a phone change the Telegram social data is reset, but the stored username is
            // carried over.
            if (!TextUtils.equals(original.phone, client.phone)) {
                String oldNick = client.getSocial("tgUsername", "");
                client.resetSocialTelegram();
                client.setSocial("tgUsername", oldNick);
            }
            Map<String, String> params = new HashMap<>();
            params.put("initial", original == null ? "null" : original.toJSON().toString());
            params.put("result", client.toJSON().toString());

            new ClientServices().insertOrUpdate(client, showSaveDialog);


            NoteServices.onSaveLinkedEntity(client, original);

            TrackUtils.onAction(this, "SaveContact", "log", new JSONObject(params).toString());
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Main account only. created is set to the first booking time converted from ms to seconds;
     * for example, 90000 ms becomes 90.
     */
    public static void correctClientCreatedStamp() {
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
     * Matches exact single-bit values only, so a value combining several of these bits returns
     * false.
     */
    public static boolean isPipePhoneBased(int pipe) {
        return pipe == 1 ||
                pipe == 16 ||
                pipe == 32 ||
                pipe == 4096 ||
                pipe == 16384;
    }

}
