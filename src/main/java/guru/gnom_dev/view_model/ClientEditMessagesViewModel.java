/*
 * Builds one time-ordered list of a client's messages from several sources and publishes it
 * through messagesLiveData. Sent messages come from the app's own store, from the device SMS log
 * for the client's phones and, when enabled, from Telegram. Planned messages are appended and
 * flagged. All of it runs synchronously on the calling thread, and because setValue is used, that
 * thread has to be the main one.
 */
package guru.gnom_dev.view_model;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.entities_pack.ClientMessageListItem;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientEditMessagesViewModel extends ViewModel {
    private MutableLiveData<List<ClientMessageListItem>> messagesLiveData = new MutableLiveData<>();

    public LiveData<List<ClientMessageListItem>> getMessagesLiveData() {
        return messagesLiveData;
    }

    public void loadMessages(Context context, ClientSynchEntity client) {
        List<ClientMessageListItem> messages = loadData(context, client);
        messagesLiveData.setValue(messages);
    }

    private List<ClientMessageListItem> loadData(Context context, ClientSynchEntity client) {
        Log.d("MessagesViewModel", "loadData");
        List<ClientMessageListItem> messages;
        messages = loadSentMessages(context, client);
        messages.addAll(loadPlannedData(client));
        // Sorts in ascending order of message time, oldest first, so sent and planned items
        // interleave by time.
        if (messages.size() > 1)
            Collections.sort(messages, (o1, o2) -> {
                if (o1.getMessage().time > o2.getMessage().time) return 1;
                else if (o1.getMessage().time < o2.getMessage().time) return -1;
                return 0;
            });
        return messages;
    }

    private List<ClientMessageListItem> loadSentMessages(Context context, ClientSynchEntity client) {
        List<ClientMessageListItem> messages = new ArrayList<>();
        // Stored messages get a status refresh only when this device can send messages and the
        // store-specific check returns 0.
        boolean needCheckMessagesStatus = DeviceServices.canSendMessagesFromThisDevice() && StoreSpecificUtils.isGnomPhoneSmsApiInstalled(context) == 0;
        long curTime = System.currentTimeMillis();
        for (MessageSynchEntity m : new MessageServices().getClientMessages(client.id)) {
            // Stored messages with a time later than now are left out of this list.
            if (m.time > curTime) continue;
            if (needCheckMessagesStatus) {
                PhoneUtils.tryUpdateMessageStatus(context, null, m);
            }
            messages.add(new ClientMessageListItem(m));
        }
        String[] phones = client.getAllPhones();
        // Without phones, neither the SMS log nor the Telegram lookup runs, and only the stored
        // messages are returned.
        if (phones == null || phones.length == 0) return messages;
        ArrayList<MessageSynchEntity> phoneMessages = PhoneUtils.getLastSmsByPhone(context, phones);
        String confirmationText = context.getString(R.string.gg_phone_confirmation_text);
        for (MessageSynchEntity m : phoneMessages) {
            // SMS entries without text, or containing the phone confirmation text, are dropped.
            if (m.getText() == null || m.getText().contains(confirmationText)) continue;
            messages.add(new ClientMessageListItem(m));
        }

        if (MessageServices.useTelegram()) {
            for (MessageSynchEntity m : PhoneUtils.getClientTelegramMessages(context, client, phones)) {
                if (m.time > curTime) continue;
                messages.add(new ClientMessageListItem(m));
            }
        }
        return messages;
    }

    private List<ClientMessageListItem> loadPlannedData(ClientSynchEntity client) {
        List<MessageSynchEntity> messages = MessageServices.loadPlannedMessages(client);
        List<ClientMessageListItem> result = new ArrayList<>();
        for (MessageSynchEntity m : messages) {
            ClientMessageListItem item = new ClientMessageListItem(m);
            // Planned messages are not filtered by time, unlike the sent ones.
            item.isPlanned = true;
            result.add(item);
        }
        return result;
    }
}
