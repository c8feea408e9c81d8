/*
 * Shows a list of client messages, one row each, with the recipient, date, text, a status icon,
 * the channels the message was already sent by, and buttons to send, pick another channel or
 * delete. Binding stores each row's ClientMessageInfo as the tag of its name TextView, and the
 * single click handler reads it back from there, whichever child view was tapped. reset() fills
 * mainChannel and channels from settings, and binding and the options panel both read them.
 * openedPanel remembers the channel panel last opened, so the next click can collapse it.
 */
package guru.gnom_dev.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.MessagesActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditMessagesFragment;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ClientMessageListAdapter extends RecyclerView.Adapter<ClientMessageListAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Read once, when the adapter is constructed; reset() does not refresh it.
     */
    private boolean allowSendMessages = DeviceServices.canSendMessagesFromThisDevice();
    /**
     * Set when the options button opens a row's channel panel. Every later click hides it first,
     * so a panel opened in one row closes when anything else is tapped.
     */
    private View openedPanel = null;
    private boolean highlightNotSentMessages = false;
    /**
     * Stands in for MessageSynchEntity.PIPE_DEFAULT when a client has no preferred pipe; refreshed
     * by reset().
     */
    private int mainChannel;
    /**
     * Channel ids in display order. In the options panel the i-th tagged button shows channels[i].
     * An empty list hides the options button in every row.
     */
    private List<SimplePlainListEntity> channels;

    /**
     * The caller's list instance. The adapter removes entries from it itself when a message is
     * deleted locally or a prepared message is sent.
     */
    private final List<ClientMessageInfo> items;
    /**
     * Receives the row's item when the row itself is tapped; while null, row taps do nothing
     * beyond closing an open panel.
     */
    private Action1<ClientMessageInfo> onItemClickedFactory;

    public ClientMessageListAdapter(List<ClientMessageInfo> items) {
        this.items = items;
        reset();
    }

    /**
     * Prepends "1," to the order string so channel 1 leads it. Only when
     * PaymentLogic.canUseMessagesExt allows it is the stored "msg_chan_order" setting used;
     * otherwise the default order is used.
     */
    public void reset() {
        mainChannel = MessageServices.getMainPipe();
        String defChanOrder = SettingsServices.getDefaultChannelsOrder(DBTools.getContext());
        if (PaymentLogic.canUseMessagesExt(null))
            channels = SettingsServices.getActiveMessageChannelsOrder("1," + SettingsServices.get("msg_chan_order", defChanOrder));
        else
            channels = SettingsServices.getActiveMessageChannelsOrder("1," + defChanOrder);
    }

    /**
     * Unlike getItem, there is no range check, so a position at or past the end throws from
     * List.get.
     */
    public ClientMessageInfo getClientAt(int position) {
        return items.get(position);
    }

    /**
     * Returns null instead of throwing when the list is null or the position is at or past the
     * end, e.g. position 3 with three items.
     */
    public ClientMessageInfo getItem(int position) {
        return items == null || !(position < items.size()) ? null : items.get(position);
    }

    /**
     * reset() runs first so that the rebinding triggered by the notify sees the current main
     * channel and channel order.
     */
    public void resetAndNotifyDataSetChanged() {
        reset();
        super.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView time;
        public TextView missedTextView;
        public TextView sendType1TextView;
        public TextView sendType2TextView;
        public TextView sendType3TextView;
        public TextView sendType4TextView;
        public TextView sendType5TextView;

        public View sendButton;
        public View optionsButton;
        public View deleteButton;
        public View closeButton;
        public View otherButtonsPanel;
        public View sendButtonPanel;
        public View optionsButtonPanel;

        public TextView name;
        public TextView descr;
        public ImageView errorTextView;

        /**
         * Every clickable child is wired to the adapter's onClick, which tells them apart by id or
         * tag. It then climbs one or two parents to reach clientNameTextView, so the layout
         * nesting must stay as it is.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.timeTextView);

            missedTextView = itemView.findViewById(R.id.missedTextView);

            sendType1TextView = (TextView) itemView.findViewById(R.id.sendType1TextView);
            sendType2TextView = (TextView) itemView.findViewById(R.id.sendType2TextView);
            sendType3TextView = (TextView) itemView.findViewById(R.id.sendType3TextView);
            sendType4TextView = (TextView) itemView.findViewById(R.id.sendType4TextView);
            sendType5TextView = (TextView) itemView.findViewById(R.id.sendType5TextView);

            otherButtonsPanel = itemView.findViewById(R.id.otherButtonsPanel);
            closeButton = itemView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(ClientMessageListAdapter.this::onClick);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(ClientMessageListAdapter.this::onClick);
            sendButton = itemView.findViewById(R.id.sendButton);
            sendButtonPanel = itemView.findViewById(R.id.sendButtonPanel);
            sendButtonPanel.setOnClickListener(ClientMessageListAdapter.this::onClick);
            optionsButton = itemView.findViewById(R.id.optionsButton);
            optionsButtonPanel = itemView.findViewById(R.id.optionsButtonPanel);
            optionsButtonPanel.setOnClickListener(ClientMessageListAdapter.this::onClick);
            // Each view tagged "MSSGR_TAG" inside the panel is a channel button; onClick
            // recognises them by that same tag string.
            for (View v : GUIUtils.getViewsByTag((ViewGroup) otherButtonsPanel, "MSSGR_TAG")) {
                v.setOnClickListener(ClientMessageListAdapter.this::onClick);
            }
            name = (TextView) itemView.findViewById(R.id.clientNameTextView);
            descr = (TextView) itemView.findViewById(R.id.descrTextView);
            errorTextView = (ImageView) itemView.findViewById(R.id.errorTextView);
            errorTextView.setOnClickListener(ClientMessageListAdapter.this::onClick);
            // onClick matches the row itself by R.id.parentLayout, so the root of
            // item_messages_clients_list must carry that id.
            itemView.setOnClickListener(ClientMessageListAdapter.this::onClick);
        }
    }

    @Override
    public ClientMessageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_messages_clients_list, parent, false);
        return new ClientMessageListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ClientMessageListAdapter.ViewHolder holder, int position) {
        // Every property is set on every bind, including hidden ones, because holders are recycled
        // between positions.
        ClientMessageInfo client = items.get(position);
        holder.name.setText(client.clientName);
        boolean sent = client.isSent();
        // The prefix is non-empty only for incoming messages.
        String outgoing = client.isIncoming ? "➘ Sms " : "";
        String date = DateUtils.toShortDateWithToday(DBTools.getContext(), client.time, true, DateUtils.getSystemDateFormat()) + " " + DateUtils.toTimeString(client.time);
        holder.time.setText(outgoing + date);
        holder.name.setText(client.clientName);
        // This tag is the only link from a row's views back to its item; every branch of onClick
        // reads it.
        holder.name.setTag(client);
        // Outgoing messages that are not sent are drawn in the theme's error colour, all others in
        // fore_color_new. getThemeColor's result is passed to ContextCompat.getColor as a colour
        // resource id.
        if (highlightNotSentMessages) {
            holder.name.setTextColor(ContextCompat.getColor(holder.name.getContext(),
                    !sent && !client.isIncoming ? GUIUtils.getThemeColor(holder.name.getContext(), R.attr.error) : GUIUtils.getThemeColor(holder.name.getContext(), R.attr.fore_color_new)));
        }
        holder.descr.setText(client.getFullMessageText());

        // An error takes precedence over info; with neither, the icon is removed from the layout.
        if (client.hasError()) {
            holder.errorTextView.setImageDrawable(ContextCompat.getDrawable(DBTools.getContext(), R.drawable.alarm));
            GUIUtils.setImageColor(holder.errorTextView, ContextCompat.getColor(holder.name.getContext(), GUIUtils.getThemeColor(holder.name.getContext(), R.attr.error)));
            holder.errorTextView.setVisibility(View.VISIBLE);
        } else if (client.hasInfo()) {
            holder.errorTextView.setImageDrawable(ContextCompat.getDrawable(DBTools.getContext(), R.drawable.info));
            GUIUtils.setImageColor(holder.errorTextView, ContextCompat.getColor(holder.name.getContext(), R.color.icon));
            holder.errorTextView.setVisibility(View.VISIBLE);
        } else
            holder.errorTextView.setVisibility(View.GONE);

        // For a message not sent, no channel labels appear, whatever getSentPipeNames would
        // return.
        List<String> sentPipeNames = sent ? client.getSentPipeNames() : new ArrayList<>();

        // There are five fixed label slots, and names past the fifth are not shown. With two
        // names, slots 1 and 2 are visible and slots 3 to 5 are GONE.
        holder.sendType1TextView.setVisibility(sentPipeNames.size() > 0 ? View.VISIBLE : View.GONE);
        holder.sendType2TextView.setVisibility(sentPipeNames.size() > 1 ? View.VISIBLE : View.GONE);
        holder.sendType3TextView.setVisibility(sentPipeNames.size() > 2 ? View.VISIBLE : View.GONE);
        holder.sendType4TextView.setVisibility(sentPipeNames.size() > 3 ? View.VISIBLE : View.GONE);
        holder.sendType5TextView.setVisibility(sentPipeNames.size() > 4 ? View.VISIBLE : View.GONE);

        // Hidden slots still get text, "✓ " alone, so a recycled row cannot keep a previous item's
        // channel names.
        holder.sendType1TextView.setText("✓ " + (sentPipeNames.size() > 0 ? sentPipeNames.get(0) : ""));
        holder.sendType2TextView.setText("✓ " + (sentPipeNames.size() > 1 ? sentPipeNames.get(1) : ""));
        holder.sendType3TextView.setText("✓ " + (sentPipeNames.size() > 2 ? sentPipeNames.get(2) : ""));
        holder.sendType4TextView.setText("✓ " + (sentPipeNames.size() > 3 ? sentPipeNames.get(3) : ""));
        holder.sendType5TextView.setText("✓ " + (sentPipeNames.size() > 4 ? sentPipeNames.get(4) : ""));

        holder.missedTextView.setVisibility(client.isMissed()
                ? View.VISIBLE
                : View.GONE
        );

        // This pipe is stored as the tag of both send-related panels. A send tap reads it as the
        // channel to use, and the options tap reads it as the mask to leave out of the
        // alternatives.
        int msgPipe = client.clientPrefPipe == MessageSynchEntity.PIPE_DEFAULT ? mainChannel : client.clientPrefPipe;

        // Sending is offered only for outgoing messages that are not missed, on a device that is
        // allowed to send.
        holder.sendButtonPanel.setVisibility(!client.isIncoming && allowSendMessages && !client.isMissed() ? View.VISIBLE : View.GONE);
        holder.sendButtonPanel.setTag(msgPipe);
        holder.sendButton.setTag(msgPipe);
        holder.sendButton.setBackground(MessageServices.getDrawableByPipe(msgPipe));
        // A message already sent still shows the send button, only dimmed.
        holder.sendButton.setAlpha(sent ? 0.4f : 1.0f);

        holder.optionsButtonPanel.setVisibility(client.isIncoming || channels.size() == 0 || !allowSendMessages ? View.GONE : View.VISIBLE);
        holder.optionsButtonPanel.setTag(msgPipe);
        holder.optionsButton.setAlpha(sent ? .1f : 0.4f);

        // Collapsed on every bind so that a recycled holder does not show the panel another row
        // had opened.
        holder.otherButtonsPanel.setVisibility(View.GONE);
    }

    private int getStateColor(ClientMessageInfo item) {
        return (item.getStatus() == MessageSynchEntity.STATUS_PROCESSING || item.getStatus() == MessageSynchEntity.STATUS_FAILED) ? ContextCompat.getColor(DBTools.getContext(), R.color.warning)
                : (item.getStatus() == MessageSynchEntity.STATUS_FAILED_FINAL ? ContextCompat.getColor(DBTools.getContext(), GUIUtils.getThemeColor(DBTools.getContext(), R.attr.error))
                : item.getStatus() == MessageSynchEntity.STATUS_DELIVERED ? ContextCompat.getColor(DBTools.getContext(), R.color.dprimary_dark)
                : 0
        );
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Drops the reference to a row view held since the last options tap.
     */
    public void dispose() {
        openedPanel = null;
    }

    @Override
    public void onClick(View v) {
        try {
            if (openedPanel != null)
                openedPanel.setVisibility(View.GONE);
            if (v.getId() == R.id.parentLayout) {
                View viewToHook = v.findViewById(R.id.clientNameTextView);
                ClientMessageInfo cli = (ClientMessageInfo) viewToHook.getTag();

                if (onItemClickedFactory != null)
                    onItemClickedFactory.call(cli);
            } else if (v.getId() == R.id.errorTextView) {
                // The error icon is a direct sibling of the name view, so one parent up is enough
                // to find the item.
                View viewToHook = ((ViewGroup) v.getParent()).findViewById(R.id.clientNameTextView);
                ClientMessageInfo cli = (ClientMessageInfo) viewToHook.getTag();
                ClientEditMessagesFragment.showMessageInfo((Activity) v.getContext(), cli.getMessage());

            } else if (v.getId() == R.id.deleteButton) {
                // The delete button is searched for two levels up, in the grandparent. The context
                // is cast to MessagesActivity, so deleting only works when the list is hosted
                // there; otherwise the cast throws and the toast below appears.
                View viewToHook = ((ViewGroup) v.getParent().getParent()).findViewById(R.id.clientNameTextView);
                ClientMessageInfo msgInfo = (ClientMessageInfo) viewToHook.getTag();

                // The user is asked only for a real pack (packId not 0) holding more than one
                // message. With three messages in the pack the dialog shows the count 3; a single
                // message is removed without asking.
                boolean deletePack = msgInfo.packId != 0 && MessageDA.getInstance().getCountByMessagePack(msgInfo.packId) > 1;
                MessagesActivity context = (MessagesActivity) viewToHook.getContext();
                if (deletePack) {
                    // "No" removes just this message, and "Yes" removes it with fullRemove set.
                    new UserDialog().setCancelable(true)
                            .show(
                                    context, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.no, 0, R.string.yes},
                                    DBTools.getContext().getString(R.string.delete_message_pack) + "?\n\n"
                                            + DBTools.getContext().getString(R.string.client_messages) + ", "
                                            + DBTools.getContext().getString(R.string.amount_hint).toLowerCase() + ": "
                                            + MessageDA.getInstance().getCountByMessagePack(msgInfo.packId)
                                    , new DialogListener() {
                                        @Override
                                        public void onNegativeClick(Object listener) {
                                            removeMessage(context, msgInfo, false);
                                        }

                                        @Override
                                        public void onPositiveClick(Object listener) {
                                            removeMessage(context, msgInfo, true);
                                        }
                                    }, true
                            );

                } else {
                    removeMessage(context, msgInfo, false);
                }

            } else if (v.getId() == R.id.sendButtonPanel) {
                View viewToHook = ((ViewGroup) v.getParent()).findViewById(R.id.clientNameTextView);
                ClientMessageInfo msgInfo = (ClientMessageInfo) viewToHook.getTag();
                // The pipe comes from the tag set during binding: the client's preferred pipe, or
                // mainChannel.
                sendManualMessage((Activity) v.getContext(), msgInfo, (Integer) v.getTag());

            } else if (v.getId() == R.id.optionsButtonPanel) {
                View otherButtonsPanel = ((ViewGroup) v.getParent()).findViewById(R.id.otherButtonsPanel);
                otherButtonsPanel.setVisibility(View.VISIBLE);
                openedPanel = otherButtonsPanel;
                View viewToHook = ((ViewGroup) v.getParent()).findViewById(R.id.clientNameTextView);
                ClientMessageInfo msgInfo = (ClientMessageInfo) viewToHook.getTag();
                View sendButtonPanel = ((ViewGroup) v.getParent()).findViewById(R.id.sendButtonPanel);
                // mask is the pipe of the main send button. withMainType tells whether that button
                // is shown, since only then is its pipe already on offer.
                int mask = (Integer) sendButtonPanel.getTag();
                boolean withMainType = sendButtonPanel != null && sendButtonPanel.getVisibility() == View.VISIBLE;

                List<View> viewsByTag = GUIUtils.getViewsByTag((ViewGroup) otherButtonsPanel, "MSSGR_TAG");
                int i = 0;
                // Buttons and channels are paired by index, and buttons beyond the channel count
                // stay GONE. A skipped channel leaves a gap rather than shifting the rest. For
                // example, with channels [1, 4, 8], mask 4 and a visible send button, button 0
                // shows 1, button 1 is GONE, button 2 shows 8 and the rest are GONE.
                for (View view : viewsByTag) {
                    int visibility = View.GONE;
                    if (i < channels.size()) {
                        int pipeType = channels.get(i).id;
                        if (!(mask == pipeType && withMainType)) {
                            if (canAddChannelForClient(msgInfo.clientId, pipeType)) {
                                visibility = View.VISIBLE;
                                ((ImageView) view).setImageDrawable(MessageServices.getDrawableByPipe(pipeType));
                                // The pipe is stored under the itemHolderTag key because the plain
                                // tag must stay "MSSGR_TAG" for dispatch.
                                view.setTag(R.string.itemHolderTag, pipeType);
                            }
                        }
                    }
                    view.setVisibility(visibility);
                    i++;
                }

            } else if (v.getId() == R.id.closeButton) {
                // The close button sits one level deeper, so the panel is found from its
                // grandparent. openedPanel is not cleared here.
                View otherButtonsPanel = ((ViewGroup) v.getParent().getParent()).findViewById(R.id.otherButtonsPanel);
                otherButtonsPanel.setVisibility(View.GONE);
            } else if ("MSSGR_TAG".equals(v.getTag())) {
                // This reads the pipe stored when the options panel was last filled.
                int pipeType = (int) v.getTag(R.string.itemHolderTag);
                View viewToHook = ((ViewGroup) v.getParent().getParent()).findViewById(R.id.clientNameTextView);
                ClientMessageInfo msgInfo = (ClientMessageInfo) viewToHook.getTag();
                sendManualMessage((Activity) v.getContext(), msgInfo, pipeType);
            }

        } catch (Exception e) {
            // An exception from any handler is printed and shown, so a click does not
            // propagate it. The list is rebound in case an item was already removed.
            e.printStackTrace();
            ClientMessageListAdapter.this.notifyDataSetChanged();
            Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean canAddChannelForClient(String clientId, int pipeType) {
        return true;
    }

    private void removeMessage(MessagesActivity context, ClientMessageInfo msgInfo, boolean fullRemove) {
        // The planned entry is removed before the message is deleted. A full removal reloads the
        // whole activity; otherwise only this item leaves the list and the rows rebind.
        MessageServices.removePlanedMessage(msgInfo);
        MessageServices.delete(msgInfo.getMessage(), fullRemove);
        if (fullRemove) {
            context.reload();
        } else {
            items.remove(msgInfo);
            ClientMessageListAdapter.this.notifyDataSetChanged();
        }
    }

    private void sendManualMessage(Activity context, ClientMessageInfo cli, Integer pipeType) {
        // Does nothing for a null item. It also returns when the pipe is neither 1 nor 256 and
        // PaymentLogic.canUseMessengers refuses.
        if (cli == null || pipeType != 1 && pipeType != 256 && !PaymentLogic.canUseMessengers(context)) {
            return;
        }
        // send through the Telegram API without confirmation when it is the main channel and available
        boolean showConfirm = true;
        // The "msg_confirm" setting defaults to false. PIPE_AUTO_MESSENGERS is narrowed to PIPE_TG
        // only when all three Telegram checks pass; otherwise confirmation stays on and the pipe
        // is unchanged.
        if ((pipeType == MessageSynchEntity.PIPE_TG || pipeType == MessageSynchEntity.PIPE_AUTO_MESSENGERS) && !SettingsServices.getBool("msg_confirm", false))
            if (MessageServices.isTelegramMainChannel()
                    && PhoneUtils.isGnomApiOkForTelegram(context, false)
                    && SendMessageService.canStartTelegramApi(context)) {
                showConfirm = false;
                pipeType = MessageSynchEntity.PIPE_TG;
            }

        // A null messageId marks a prepared message not yet stored. It is built from the planned
        // entity, inserted, attached to the item and dropped from the list, since it is now a real
        // message.
        if (cli.messageId == null) {//prepared msg
            IEntity planned = MessageServices.removePlanedMessage(cli);
            MessageSynchEntity msg = new MessageSynchEntity(cli.getFullMessageText(), cli.getClient(), planned);
            ArrayList<MessageSynchEntity> messageSynchEntities = new ArrayList<>();
            messageSynchEntities.add(msg);
            MessageServices.insert(context, messageSynchEntities);
            cli.setMessage(msg);
            items.remove(cli);
        }
        // The message is limited to the single chosen pipe before it is re-prepared and handed to
        // the sender by id.
        cli.getMessage().setPipes(pipeType);
        MessageServices.prepareToSendMessageAgain(cli.getMessage());
        MessageServices.sendTextByMessengerChannel(context, cli.getMessage().getId(), showConfirm);
        ClientMessageListAdapter.this.notifyDataSetChanged();
        // Only SMS and Telegram sends trigger an immediate flush; its label names the channel
        // title.
        if ((pipeType == MessageSynchEntity.PIPE_SMS || pipeType == MessageSynchEntity.PIPE_TG)) {
            SendMessageService.flush(context, false, "ManualSend+" + MessageServices.getChannelTitleById(context, pipeType));
        }
    }

    public void setContactsAvailable(boolean hasContacts) {
    }

    /**
     * The callback runs when a row itself is tapped; passing null disables it.
     */
    public void setFactories(Action1<ClientMessageInfo> itemClickedFactory) {
        onItemClickedFactory = itemClickedFactory;
    }

    /**
     * Takes effect at the next bind, so call a notify method to recolour rows already shown.
     */
    public void setHighlightNotSentMessages(boolean highlightNotSentMessages) {
        this.highlightNotSentMessages = highlightNotSentMessages;
    }


    /**
     * Returning false leaves the long click unconsumed, so it is passed on.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

}
