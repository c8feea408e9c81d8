/*
 * Shows one client's message history as a chat-style list inside ClientEditActivity. loadData
 * merges the client's stored messages, SMS read from the phone for the client's numbers, and
 * planned messages built from pending booking notifications and client dates. It then sorts them
 * by time, inserts day dividers and scrolls to the first item later than now. A shared-preference
 * listener reloads the list or refreshes a single row when "msg_updated" changes. The compose bar
 * inserts a new outgoing message on the channels held in channelButton's tag. A per-row context
 * menu offers copy, delete, send now and WhatsApp forwarding.
 */
package guru.gnom_dev.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageListItem;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.clients.ClientDateEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClientMessagesFragment extends GnomFragment {

    /**
     * Action ids carried in the context-menu pairs built by fillContextMenuItems and dispatched in
     * onContextMenuSelected.
     */
    private static final int MENU_VALUE_EDIT = 10;
    private static final int MENU_VALUE_COPY = 11;
    private static final int MENU_VALUE_DELETE = 12;
    private static final int MENU_VALUE_SEND_NOW = 13;
    private static final int MENU_VALUE_SEND_NOW_VIA_DEFAULT_APP = 14;
    private static final int MENU_VALUE_DELETE_PACK = 15;
    private static final int MENU_VALUE_SEND_WHATSAPP = 16;
    /**
     * Request codes for startActivityForResult, a separate value space from the menu ids, so
     * OPEN_EVENT sharing 10 with MENU_VALUE_EDIT does not clash.
     */
    private static final int OPEN_EVENT = 10;
    private static final int WISH_EDIT_ACTIVITY = 20;

    /**
     * Its tag holds the chosen channel sum as an Integer. setMessageTargetChannels writes it and
     * onSendMessageClick reads it, so loadData must have run before a send.
     */
    @Nullable
    @BindView(R.id.channelButton)
    TextView channelButton;

    @Nullable
    @BindView(R.id.messageEditText)
    EditText messageEditText;

    @Nullable
    @BindView(R.id.sendImageView)
    ImageView sendImageView;

    @Nullable
    @BindView(R.id.selectTemplateImageView)
    ImageView selectTemplateImageView;

    /**
     * Registered in onCreateView and unregistered in onDestroyView. The value "new_message" forces
     * a full reload; any non-empty value, including that one after the reload, is then looked up
     * as a message id to refresh one row.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (prefs, key) -> {
        try {
            String lastUpdated = "";
            // Only the "msg_updated" key is handled; changes to any other preference key are
            // ignored.
            switch (key) {
                case "msg_updated":
                    lastUpdated = ExtendedPreferences.get("msg_updated", "");
                    if ("new_message".equals(lastUpdated))
                        loadData();
                    if (!TextUtils.isEmpty(lastUpdated))
                        updateOneMessage(lastUpdated);
                    break;
            }
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown so a bad update cannot escape the
            // preference callback.
            ErrorServices.save(e);
        }
    };

    /**
     * Null until onViewCreated runs; loadData returns early while it is null.
     */
    private DraggableRecyclerViewBasedActivityHelper<ClientMessageListItem> listViewHelper;
    /**
     * Stays false until the first loadData finishes, so onResume reloads only once an initial load
     * has happened.
     */
    private boolean canLoadData;

    /**
     * Keeps the send and template buttons in step with the input text; added in onViewCreated and
     * removed in onDestroyView.
     */
    private TextWatcher messageTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCommandButtons(s.toString());
        }
    };


    /**
     * Adds menu entries into contextMenuItems in place. Edit is offered only for planned items and
     * copy for every item. The rest depends on the message's direction, pipes, pack and status.
     */
    private String fillContextMenuItems(ClientMessageListItem item, ArrayList<Pair<Integer, String>> contextMenuItems) {
        if (item.isPlanned)
            contextMenuItems.add(new Pair(MENU_VALUE_EDIT, getString(R.string.edit_command_text)));
        contextMenuItems.add(new Pair(MENU_VALUE_COPY, getString(R.string.copy)));
        MessageSynchEntity message = item.getMessage();
        if (message != null) {
            // An incoming message on pipe 1 (SMS) cannot be deleted or sent, so such items get
            // only copy, plus edit if planned.
            boolean hasSMS = message.incoming && message.usesPipe(1);
            if (!hasSMS)
                contextMenuItems.add(new Pair(MENU_VALUE_DELETE, getString(R.string.delete)));
            if (!hasSMS && message.packId != 0)
                contextMenuItems.add(new Pair(MENU_VALUE_DELETE_PACK, getString(R.string.delete_message_pack)));

            // Both send entries share one label. Planned items get the immediate-send action;
            // others below STATUS_SENT get the default SMS app action. Sent or planned-incoming
            // items get neither.
            if (!hasSMS && item.isPlanned)
                contextMenuItems.add(new Pair(MENU_VALUE_SEND_NOW, getString(R.string.send_sms) + ", " + getString(R.string.now_text)));
            else if (!hasSMS && message.status < MessageSynchEntity.STATUS_SENT)
                contextMenuItems.add(new Pair(MENU_VALUE_SEND_NOW_VIA_DEFAULT_APP, getString(R.string.send_sms) + ", " + getString(R.string.now_text)));
        }
        // WhatsApp forwarding is offered only for outgoing messages and only when the app is
        // installed.
        if (message != null && !message.incoming && GUIUtils.isWhatsAppInstalled(getContext()))
            contextMenuItems.add(new Pair(MENU_VALUE_SEND_WHATSAPP, getString(R.string.send_to_whatsapp)));

        return null;
    }

    /**
     * @return first index of items after current time
     */
    private int fitItemsUI(List<ClientMessageListItem> tempList) {
        // Two passes over a time-sorted list. The first marks consecutive same-direction rows as
        // noSpace and inserts a divider before the first row of each day. The second finds the
        // start of the future part.
        Boolean lastWasIncoming = null;
        long lastStartDt = 0;
        List<ClientMessageListItem> itemsWithDividers = new ArrayList<>();
        for (ClientMessageListItem item : tempList) {
            // lastWasIncoming is null for the first row, so that row never gets noSpace here.
            if (lastWasIncoming != null && item.getMessage().incoming == lastWasIncoming)
                item.noSpace = true;
            long msgStartDay = DateUtils.getDayStart(item.getMessage().time);
            // lastStartDt starts at 0, so the first row gets a divider; with unsorted input the
            // same day could get several dividers.
            if (msgStartDay != lastStartDt) {
                ClientMessageListItem dateListItem = ClientMessageListItem.createDivider(getContext(), msgStartDay);
                itemsWithDividers.add(dateListItem);
            }
            itemsWithDividers.add(item);
            lastWasIncoming = item.getMessage().incoming;
            lastStartDt = msgStartDay;
        }
        // The caller's list is replaced in place, so the caller sees the dividers without using a
        // return value.
        tempList.clear();
        tempList.addAll(itemsWithDividers);

        long now = System.currentTimeMillis();
        int firstItemAfterNow = 0;
        // Scans backwards for the last row older than now and returns the index after it. For
        // example, [divider, past, future] returns 2; if no row is in the past it returns 0.
        for (int i = tempList.size() - 1; i >= 0; i--) {
            ClientMessageListItem item = tempList.get(i);
            if (item.getMessage().time < now) {
                firstItemAfterNow = i + 1;
                break;
            }
        }
        return firstItemAfterNow;
    }


    private ClientSynchEntity getCurrentEntity() {
        // Casts the host, so this fragment works only inside ClientEditActivity.
        return ((ClientEditActivity) getActivity()).getClient();
    }

    /**
     * All future reminders
     */
    private List<ClientMessageListItem> loadPlannedData() {
        // Planned messages get their scheduled time rather than a creation time, so the sort in
        // loadData places them among real messages by send moment.
        ArrayList<MessageSynchEntity> plannedMessages = new ArrayList<>();
        List<NotificationEntity> futureNotifications = NotificationDA.getInstance().getNotificationsToExecuteByClient(getCurrentEntity().id);

        BookingDA bookingDA = BookingDA.getInstance();
        // A one-element target list, so createMessagesToSend builds messages only for this client.
        List<ClientSynchEntity> targets = Arrays.asList(getCurrentEntity());

        for (NotificationEntity notification : futureNotifications) {
            // TYPE_ALARM and type 4 notifications, and notifications with TARGET_ME, produce no planned
            // messages here.
            if (notification.type == NotificationEntity.TYPE_ALARM || notification.type == 4)
                continue;
            // Reminders addressed to the user rather than the client are not shown in the client's
            // history.
            if (notification.target == NotificationEntity.TARGET_ME)
                continue;
            BookingSynchEntity booking = bookingDA.getById(notification.entityId);

            // skip notifications of deleted bookings
            if (booking == null)
                continue;

            // The recall text is built from the notification's own text and the day start of its
            // scheduled time.
            List<MessageSynchEntity> messages = MessageServices.createMessagesToSend(targets, booking, SmsHelper.getSmsRecallText(booking, notification.textToSend, DateUtils.getDayStart(notification.startDt)));
            for (MessageSynchEntity m : messages) {
                // Every message produced for one notification shares the notification's start
                // time.
                m.time = notification.startDt;
                plannedMessages.add(m);
            }
        }

        List<ClientDateSynchEntity> clientDates = ClientDatesDA.getInstance().getFutureClientsDates(getCurrentEntity().id);
        for (ClientDateSynchEntity clientDate : clientDates) {
            // A client date contributes at most one message, timed at its sendSmsDt; dates
            // returning null add nothing.
            MessageSynchEntity message = clientDate.getMessagesToSend();
            if (message != null) {
                message.time = clientDate.sendSmsDt;
                plannedMessages.add(message);
            }
        }

        List<ClientMessageListItem> tempList = new ArrayList<>();
        for (MessageSynchEntity message : plannedMessages) {
            ClientMessageListItem msgListItem = new ClientMessageListItem(message);
            // isPlanned drives edit and send-now menu entries and the wait button in
            // onGetChildView.
            msgListItem.isPlanned = true;
            tempList.add(msgListItem);
        }

        return tempList;
    }

    private List<ClientMessageListItem> loadSentMessages() {
        List<ClientMessageListItem> tempList = new ArrayList<>();
        // Status refresh from the phone runs only when this device can auto-send and
        // isGnomPhoneApiInstalled reports 0.
        boolean sendFromMe = PhoneUtils.canSendAutoSMSFromThisDevice() && PhoneUtils.isGnomPhoneApiInstalled(getActivity()) == 0;
        MessageServices messageServices = new MessageServices();
        for (MessageSynchEntity message : messageServices.getClientMessages(getCurrentEntity().id)) {
            if (sendFromMe)
                PhoneUtils.tryUpdateMessageStatus(getContext(), null, message);
            tempList.add(new ClientMessageListItem(message));
        }
        String[] phones = getCurrentEntity().getAllPhones();
        // A client with no phones shows only stored messages.
        if (phones != null && phones.length != 0) {
            ArrayList<MessageSynchEntity> phoneSms = PhoneUtils.getLastSmsByPhone(getContext(), phones);
            String confirmationText = getString(R.string.gg_phone_confirmation_text);
            for (MessageSynchEntity message : phoneSms) {
                // Phone SMS with null text, or containing the app's confirmation text, are left
                // out of the history.
                if (message.text != null && !message.text.contains(confirmationText))
                    tempList.add(new ClientMessageListItem(message));
            }

        }
        return tempList;
    }

    private void onContextMenuSelected(ClientMessageListItem item, RecyclerListAdapter adapter, int actionId) {
        // Every action is tracked, including those on a null item, before the null check returns.
        TrackUtils.onAction(this, "ContextMenu", "Val", actionId + "");
        if (item == null)
            return;
        MessageSynchEntity message = item.getMessage();
        switch (actionId) {
            case MENU_VALUE_EDIT:
                if (item.isPlanned && message != null)
                    openTargetEntity(message.entityId);
                break;
            case MENU_VALUE_COPY:
                if (message != null) {
                    boolean copied = GUIUtils.copyToClipboard(getActivity(), message.text);
                    if (copied)
                        GUIUtils.makeSnack(getActivity(), getString(R.string.text_copied), 0).show();
                }
                break;
            case MENU_VALUE_SEND_WHATSAPP:
                if (message != null) {
                    GUIUtils.copyToClipboard(getActivity(), message.text);
                    GUIUtils.startWhatsAppIntent(getActivity(), message.targetId, message.text);
                    TrackUtils.onAction(this, "SendToWA");
                }
                break;
            case MENU_VALUE_DELETE:
                // The row is removed from the list and the list redrawn in place, without a full
                // reload. DELETE_PACK below differs only by passing true for the pack.
                MessageServices.delete(message, false);
                listViewHelper.getDataSource().remove(item);
                listViewHelper.refresh();
                TrackUtils.onAction(this, "DelFromContext");
                break;

            case MENU_VALUE_DELETE_PACK:
                MessageServices.delete(message, true);
                listViewHelper.getDataSource().remove(item);
                listViewHelper.refresh();
                TrackUtils.onAction(this, "DelPackFromContext");
                break;

            case MENU_VALUE_SEND_NOW:
                // A full reload follows because the planned entry becomes a real message with a
                // new time.
                MessageServices.sendFutureMessageNow(getContext(), message);
                loadData();
                TrackUtils.onAction(this, "MoveToToday");
                break;
            case MENU_VALUE_SEND_NOW_VIA_DEFAULT_APP:
                if (message != null) {
                    // Opens the system SMS screen and marks the message sent at once, without
                    // waiting for the user to send; the list is not reloaded here.
                    PhoneUtils.sendSmsSystemActivity(getContext(), message.targetId, message.text);
                    MessageServices.setSmsSent(getContext(), null, message, "from send fragment");
                }
                break;
        }
    }

    private View onGetChildView(int position, ClientMessageListItem item, View recycledView, boolean isExpanded) {
        // Rows reuse a ViewHolder cached in the view tag itemHolderTag, and the bound item is
        // stored under itemValueTag.
        ViewHolder holder;
        Object currentHolder = recycledView.getTag(R.string.itemHolderTag);

        if (!(currentHolder instanceof ViewHolder)) {
            holder = new ViewHolder(recycledView);
            recycledView.setTag(R.string.itemHolderTag, holder);
        } else {
            holder = (ViewHolder) currentHolder;
        }

        recycledView.setTag(R.string.itemValueTag, item);

        // Item type 1 is a day divider, whose label comes from its message text.
        boolean isDate = item.getItemType() == 1;

        MessageSynchEntity message = item.getMessage();
        // A row without a message keeps whatever the recycled view last showed.
        if (message == null)
            return recycledView;

        // setting visible/invisible layouts
        holder.incomeLayout.setVisibility(!isDate && message.incoming ? View.VISIBLE : View.GONE);
        holder.outcomeLayout.setVisibility(!isDate && !message.incoming ? View.VISIBLE : View.GONE);
        holder.dividerLayout.setVisibility(isDate ? View.VISIBLE : View.GONE);

        if (isDate) {
            holder.dividerText.setText(message.text);
        } else {
            TextView textView = message.incoming ? holder.incomeText : holder.outcomeText;
            TextView timeView = message.incoming ? holder.incomeTime : holder.outcomeTime;
            textView.setText(message.text);

            // A message counts as sent when status or botSentStatus is 5 or more, or when the
            // error is the no-telephony-confirmation code. For example, status 4 with
            // botSentStatus 5 is sent, unless status is STATUS_FAILED_FINAL.
            boolean sent = (message.status >= 5) || (message.botSentStatus >= 5)
                    || (message.errorCode == MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET);
            // a delivery error counts as not sent
            sent = sent && (message.status != MessageSynchEntity.STATUS_FAILED_FINAL);
            // The time label shows the pipes actually used once sent, otherwise the requested
            // pipes, then the time of day on a second line.
            timeView.setText((sent ? message.getSentPipesString() : message.getPipesString()) + "\n" + DateUtils.toTimeString(message.time));

            holder.sentStatusImageView.setVisibility(message.status == 6 ? View.VISIBLE : View.GONE);

            boolean past = message.time < System.currentTimeMillis();
            // An outgoing message past its time that is not sent gets statusButton, which opens
            // showMessageInfo with the error details.
            boolean showWhatsAppButton = !message.incoming && !sent && past;
            holder.statusButton.setVisibility(showWhatsAppButton ? View.VISIBLE : View.GONE);
            holder.statusButton.setTag(item);
            // The wait button appears only for planned rows still in the future that do not show
            // the status button.
            boolean showGotoEntityButton = item.isPlanned && !past && !showWhatsAppButton;
            if (message.status == 9)
                holder.statusImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.ddanger));
            else
                holder.statusImageView.clearColorFilter();

            // The goto button appears for outgoing rows linked to an entity when neither other
            // button shows, so at most one of the three is visible.
            holder.gotoItemButton.setVisibility(!showGotoEntityButton && !showWhatsAppButton && !message.incoming && !TextUtils.isEmpty(message.entityId) ? View.VISIBLE : View.GONE);
            holder.waitItemButton.setVisibility(showGotoEntityButton ? View.VISIBLE : View.GONE);
            holder.gotoItemButton.setTag(item);
            // Listeners are reassigned on every bind, so the captured item always matches the
            // current row; the tag only guards against a null item.
            holder.gotoItemButton.setOnClickListener(v -> {
                if ((ClientMessageListItem) v.getTag() != null)
                    openTargetEntity(item.getMessage().entityId);
            });
            holder.waitItemButton.setOnClickListener(v -> {
                // performClick runs the goto listener even while that button is hidden, so both
                // buttons open the same entity.
                holder.gotoItemButton.performClick();
            });
            holder.statusButton.setOnClickListener(v -> {
                if ((ClientMessageListItem) v.getTag() != null) {
                    showMessageInfo(getActivity(), item.getMessage());
                }
            });
            holder.spacer.setVisibility(item.noSpace ? View.GONE : View.VISIBLE);


        }
        return recycledView;
    }

    private void openTargetEntity(String eventId) {
        // The id is tried first as a booking and then as a client date; if neither exists nothing
        // opens.
        BookingSynchEntity booking = BookingDA.getInstance().getById(eventId);
        if (booking == null || booking.id == null) {
            ClientDateSynchEntity clientDates = ClientDatesDA.getInstance().getById(eventId);

            if (clientDates != null) {
                Intent intent = new Intent(getContext(), ClientDateEditActivity.class);
                intent.putExtra("entity", clientDates);
                intent.putExtra("client", getCurrentEntity());
                startActivityForResult(intent, WISH_EDIT_ACTIVITY);
            }
            return;
        }
        // The client form must validate and be saved before the event screen opens; an invalid
        // form cancels navigation.
        if (!((ClientEditActivity) getActivity()).validateData())
            return;
        ((ClientEditActivity) getActivity()).saveData(false);
        Intent intent = new Intent(getContext(), EventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("booking", booking);
        intent.putExtra("bookingBundle", bundle);
        // Marks the event screen to not edit the client, since this fragment's activity already
        // owns that client.
        intent.putExtra("suppressClientEdit", "1");
        startActivityForResult(intent, OPEN_EVENT);
    }

    private void scrollToBottom(boolean animate, int firstItemAfterNow) {
        // Clamps the target to the last index, so callers may pass a position past the end, such
        // as newItemPos + 1.
        List<ClientMessageListItem> list = listViewHelper.getDataSource();
        if (firstItemAfterNow > list.size() - 1)
            firstItemAfterNow = list.size() - 1;

        if (animate)
            listViewHelper.listView.smoothScrollToPosition(firstItemAfterNow);
        else
            listViewHelper.listView.scrollToPosition(firstItemAfterNow);
    }

    private void setInputResult(String result) {
        // Fills the chosen template's fields with the current client's data before placing it in
        // the input.
        messageEditText.setText(SmsHelper.getTextFromTemplateWithClient(result, getCurrentEntity()));
    }

    /**
     * Pipes are sums of 1 (SMS), 10 (WhatsApp), 100 (Viber/bots) and 1000 (email); for example SMS
     * plus email is 1001. Without validate, SMS may be stripped by removeSMSPipeIfRequired, while
     * a user's own choice keeps it.
     */
    private void setMessageTargetChannels(int pipes, boolean validate) {
        if (!validate)
            pipes = MessageServices.removeSMSPipeIfRequired(pipes);
        channelButton.setText(MessageSynchEntity.getPipeString(pipes, 2));
        channelButton.setTag(pipes);
    }

    public static void showMessageInfo(Activity activity, MessageSynchEntity message) {
        if (message == null || activity == null)
            return;
        // With no error code on the message, the last stored SMS send error is copied onto it,
        // which changes the passed message.
        if (message.errorCode == 0)
            message.errorCode = ExtendedPreferences.getInt("LAST_SMS_SEND_ERROR", 0);
        String errorMessage = message.status == MessageSynchEntity.STATUS_DELIVERED ? activity.getString(R.string.sms_delivered) : message.getErrorString(activity);
        // The dialog and tracking happen only when an error code is set, so a delivered message
        // with no error shows nothing.
        if (message.errorCode != MessageSynchEntity.ERROR_CODE_NONE) {
            UserDialog dialog = new UserDialog();
            dialog
                    .setShowImage(false)
                    .setCancelable(true)
                    .show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, errorMessage, null, true);
            TrackUtils.onActionSpecial(activity, "SendMessageError", "code", message.errorCode + "");
        }
    }

    private void updateChannelButton(int pipesUsedPreviously) {
        // Counts channel groups in settings: SMS, messengers (WhatsApp or Viber, only while bot
        // messaging is allowed) and email.
        int pipes = MessageServices.getPipesFromSettings();
        boolean botDisabled = !GnomApi.canUseBotMessaging();
        boolean whatsAppUsed = MessageServices.usesPipe(pipes, 10) && !botDisabled;
        boolean viberUsed = MessageServices.usesPipe(pipes, 100) && !botDisabled;
        boolean smsUsed = MessageServices.usesPipe(pipes, 1);
        boolean emailUsed = MessageServices.usesPipe(pipes, 1000);

        // With one group, the button is hidden and the settings pipes are used. Otherwise the last
        // message's pipes are preselected. For example, SMS plus WhatsApp with bots disabled
        // counts 1 and hides the button.
        if ((smsUsed ? 1 : 0) + (whatsAppUsed || viberUsed ? 1 : 0) + (emailUsed ? 1 : 0) == 1) {
            channelButton.setVisibility(View.GONE);
            setMessageTargetChannels(pipes, false);
        } else {
            channelButton.setVisibility(View.VISIBLE);
            setMessageTargetChannels(pipesUsedPreviously, false);
        }
    }

    private void updateCommandButtons(String text) {
        // Exactly one of send or template is visible, so an empty input offers templates instead
        // of sending.
        boolean noText = TextUtils.isEmpty(text);
        sendImageView.setVisibility(noText ? View.GONE : View.VISIBLE);
        selectTemplateImageView.setVisibility(noText ? View.VISIBLE : View.GONE);
    }

    private void updateOneMessage(String lastUpdated) {
        // Only the first row whose message id matches is reloaded from MessageDA; no match leaves
        // the list unchanged.
        List<ClientMessageListItem> list = listViewHelper.getDataSource();
        for (ClientMessageListItem item : list) {
            if (item.getMessage() != null && TextUtils.equals(lastUpdated, item.getMessage().getId())) {
                MessageSynchEntity entity = MessageDA.getInstance().getMessageById(lastUpdated);
                item.setMessage(entity);
                listViewHelper.refresh();
                break;
            }
        }
    }

    private boolean validateSendText(String text) {
        // Empty text fails silently; text still holding template fields fails with a snackbar so
        // placeholders are never sent.
        if (TextUtils.isEmpty(text))
            return false;
        if (SmsHelper.hasTemplateFields(text)) {
            GUIUtils.makeSnack(messageEditText, R.string.invalid_send_text, Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Caches the views of one item_messages_list row. Each row holds divider, incoming and
     * outgoing layouts, and only one is shown per item.
     */
    public class ViewHolder {
        View dividerLayout;
        TextView dividerText;

        View incomeLayout;
        View outcomeLayout;

        TextView incomeText;
        TextView outcomeText;
        TextView incomeTime;
        TextView outcomeTime;
        View sentStatusImageView;
        ImageView statusImageView;
        View gotoItemButton;
        View waitItemButton;
        View statusButton;
        View spacer;

        public ViewHolder(View view) {
            dividerLayout = view.findViewById(R.id.dividerLayout);
            dividerText = view.findViewById(R.id.dividerText);

            incomeLayout = view.findViewById(R.id.incomeLayout);
            outcomeLayout = view.findViewById(R.id.outcomeLayout);
            incomeText = view.findViewById(R.id.incomeTextView);
            // Makes links inside message text clickable in both bubble directions.
            incomeText.setLinksClickable(true);
            outcomeText = view.findViewById(R.id.outcomeTextView);
            outcomeText.setLinksClickable(true);
            incomeTime = view.findViewById(R.id.incomeTime);
            outcomeTime = view.findViewById(R.id.outcomeTime);
            sentStatusImageView = view.findViewById(R.id.sentStatusImageView);
            gotoItemButton = view.findViewById(R.id.gotoItemButton);
            waitItemButton = view.findViewById(R.id.waitItemButton);
            statusButton = view.findViewById(R.id.statusButton);
            statusImageView = view.findViewById(R.id.statusImageView);
            spacer = view.findViewById(R.id.spacer);
        }
    }

    @Override
    protected void onHandleArguments(Bundle arguments) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are not handled here; the list refreshes on return through onResume once
        // canLoadData is set.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Registered before inflation so preference updates during this view's life reach the
            // list; onDestroyView undoes it.
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);
            TrackUtils.onActionSpecial(this, "MessagesFragmentCreate");
            return inflater.inflate(R.layout.fragment_messages, container, false);
        } catch (Exception r) {
            ErrorServices.save(r);
        } finally {
            TrackUtils.onActionSpecial(this, "MessageFragmentCreateDone");
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners added in onCreateView and onViewCreated, so callbacks stop once
        // the view is gone.
        messageEditText.removeTextChangedListener(messageTextChangeListener);
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads after returning from the booking or client-date screens, picking up changes made
        // there.
        if (canLoadData)
            loadData();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(getActivity(), R.layout.item_messages_list);
        // The list helper must exist before loadData, which otherwise returns without doing
        // anything.
        listViewHelper.setUp(false, false);
        listViewHelper.setChildViewFactory((position, item, recycledView, isExpanded) -> onGetChildView((int) position, item, recycledView, (boolean) isExpanded));
        listViewHelper.setContextMenuListener((position, values) -> fillContextMenuItems(position, values),
                (position, adapter, actionId) -> onContextMenuSelected(position, adapter, (int) actionId));
        listViewHelper.listView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            // When the list's bottom edge moves up, the list jumps to its last row after 100 ms so
            // the newest messages stay visible.
            if (bottom < oldBottom) {
                listViewHelper.listView.postDelayed(() -> {
                    scrollToBottom(false, listViewHelper.getDataSource().size() - 1);
                }, 100);
            }
        });

        messageEditText.addTextChangedListener(messageTextChangeListener);

        ViewPager pager = ((ClientEditActivity) getActivity()).getPager();
        // Loads now only when the pager shows page 0; otherwise the first load waits for a later
        // initToolbar call.
        if (pager != null && pager.getCurrentItem() == 0)
            initToolbar();
    }

    @OnClick(R.id.selectTemplateImageView)
    public void onSelectTemplateClick(View view) {
        // The picked template is merged with the client's data and replaces the input text.
        SelectSmsTemplateDialog.chooseTemplate(getActivity(), result -> setInputResult(result));
    }

    @OnClick(R.id.sendImageView)
    public void onSendMessageClick(View view) {
        // Checks run in order: text, payment for messages, then the child-account role, so each
        // failure stops the send before anything is stored.
        String text = messageEditText.getText().toString();
        if (!validateSendText(text))
            return;

        if (!PaymentLogic.canUseMessages(getActivity()))
            return;

        boolean cantSendMessages = ChildAccountEntity.getCurrent().isMarketolog();
        if (cantSendMessages) {
            GUIUtils.makeSnack(messageEditText, R.string.no_permissions, Snackbar.LENGTH_LONG).show();
            return;
        }

        MessageSynchEntity message = new MessageSynchEntity(text, getCurrentEntity(), null);
        // Uses the pipes stored in channelButton's tag by setMessageTargetChannels.
        message.setPipes((int) (channelButton.getTag()));
        message.errorCode = MessageSynchEntity.ERROR_CODE_NONE;
        ArrayList<MessageSynchEntity> messagesToInsert = new ArrayList<>();
        messagesToInsert.add(message);
        MessageServices.insert(getActivity(), messagesToInsert);
        ClientMessageListItem newListItem = new ClientMessageListItem(message);

        int listSize = listViewHelper.getDataSource().size();
        // The new outgoing row sits flush when the list is empty or the last row is outgoing.
        newListItem.noSpace = listSize == 0 || !listViewHelper.getDataSource().get(listSize - 1).getMessage().incoming;

        int newItemPos = 0;
        // Inserts after the last row older than the new message, so planned future rows stay below
        // it. With no older row it goes to position 0. No day divider is added until the next
        // loadData.
        for (int i = listViewHelper.getDataSource().size() - 1; i >= 0; i--) {
            ClientMessageListItem item = listViewHelper.getDataSource().get(i);
            if (item.getMessage().time < message.time) {
                newItemPos = i + 1;
                break;
            }
        }
        listViewHelper.getDataSource().add(newItemPos, newListItem);
        listViewHelper.refresh();

        messageEditText.setText("");
        updateCommandButtons("");
        GUIUtils.hideKeyboard(messageEditText);

        int finalNewItemPos = newItemPos;
        // Scrolls after 500 ms to the row after the new one, which scrollToBottom clamps to the
        // last index.
        new Handler().postDelayed(() -> {
            scrollToBottom(true, finalNewItemPos + 1);
        }, 500);
    }

    @OnClick(R.id.channelButton)
    public void onChannelButtonClick(View view) {
        ArrayList<Pair<Integer, String>> currentChannels = new ArrayList<>();
        List<Boolean> selected = new ArrayList<>();
        // Only channels the account can use are offered, none preselected; with none available no
        // dialog opens.
        if (MessageServices.canUseSMS()) {
            currentChannels.add(new Pair<>(1, MessageSynchEntity.getPipeString(1)));
            selected.add(false);
        }
        if (MessageServices.canUseWhatsApp()) {
            currentChannels.add(new Pair<>(10, MessageSynchEntity.getPipeString(10)));
            selected.add(false);
        }

        if (MessageServices.canUseBots()) {
            currentChannels.add(new Pair<>(100, MessageSynchEntity.getPipeString(100)));
            selected.add(false);
        }

        if (MessageServices.canUseEmail()) {
            currentChannels.add(new Pair<>(1000, MessageSynchEntity.getPipeString(1000)));
            selected.add(false);
        }
        if (currentChannels.size() == 0)
            return;

        new CustomAlertDialog<Pair<Integer, String>>()
                .setUp(getActivity(), currentChannels,
                        (item, view1) -> {
                            ((TextView) view1.findViewById(R.id.titleTextView)).setText(item.second);
                            TextView subtitle = view1.findViewById(R.id.subtitleTextView);
                            subtitle.setVisibility(item.first == 0 ? View.VISIBLE : View.GONE);
                            if (item.first == 0)
                                subtitle.setText(getContext().getString(R.string.messenger_all));

                        }, (List<Pair<Integer, String>> res) -> {
                            if (res == null || res.size() <= 0)
                                return;
                            // Selected channel values are summed into pipes; for example SMS and
                            // email give 1001. An empty selection keeps the current pipes.
                            int pipes = 0;
                            for (Pair<Integer, String> item : res) {
                                pipes += item.first;
                            }

                            setMessageTargetChannels(pipes, true);
                        })
                .setMultiple(selected).show();
    }

    public void initToolbar() {
        // Marks the client's messages read before loading, so the reload reflects the new read
        // state.
        MessageServices.setReadForClient(getCurrentEntity().id);
        loadData();
    }

    public void loadData() {
        if (listViewHelper == null) {
            return;
        }

        // Stored and phone messages come first and planned ones are appended, then the sort merges
        // them by time.
        List<ClientMessageListItem> list = loadSentMessages();
        list.addAll(loadPlannedData());
        if (list.size() > 1)
            Collections.sort(list, (o1, o2) -> o1.getMessage().time > o2.getMessage().time ? 1 : o1.getMessage().time < o2.getMessage().time ? -1 : 0);
        // Inserts dividers in place and returns the index of the first future row, used as the
        // scroll target.
        int scrollPosition = fitItemsUI(list);

        listViewHelper.setDataSource(list);
        // Preselects the channels of the newest row, or SMS (1) when the list is empty.
        int channel = list.size() > 0 ? list.get(list.size() - 1).getMessage().getPipes() : 1;
        updateChannelButton(channel);
        // Set only after a full load, enabling reloads in onResume from then on.
        canLoadData = true;
        scrollToBottom(false, scrollPosition);
    }
}
