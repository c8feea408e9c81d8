/*
 * Shows a dialog that lets the user edit a message and send it to one or more clients over a
 * chosen channel. The public show methods turn the client list into pairs, store the text,
 * targets, event and callbacks in shared fields, then build an anonymous Dialog whose onCreate
 * sets up the editor, template picker, channel buttons and client checklist from those fields. A
 * click on a channel button sends the editor text to the target clients through MessageServices
 * and then cancels the dialog. Each pass through the overridden cancel reports the stored result
 * code and the first target client to the two callbacks. The fluent setters must be called before
 * show, since show and onCreate read their fields.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ClientWrapper;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.phone.ManualSendMsgService;
import guru.gnom_dev.ui.adapters.ClientEntityCheckableListAdapter;
import guru.gnom_dev.ui.adapters.FileViewerHelperForMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import rx.functions.Action1;

public class SendMessageDialog2 {
    /**
     * Passed to Dialog.setCancelable when the dialog is built; false keeps the back key and
     * outside taps from closing it.
     */
    boolean cancelable = false;
    /**
     * A copy of the list given to show; the checklist, the send call and onClose read it, while
     * the info-contact expansion only affects the text and the channel choice.
     */
    List<Pair<ClientSynchEntity, String>> targetClients;
    private Action1<Integer> actionFactory;
    private Action1<ClientSynchEntity> onClose;
    /**
     * Holds the text being edited and the resolved channel; template picks also write into it.
     */
    private NotificationEntity notification = new NotificationEntity();
    /**
     * Starting check state of every client in the multi-client list and of the select-all box.
     */
    private boolean initialChecked = true;
    private BookingSynchEntity event;
    private boolean showTemplateButton = true;
    private FileViewerHelperForMessage currentFileHelper;
    /**
     * Result code passed to actionFactory on cancel: the buttons set RESULT_OK (-1) or
     * RESULT_CANCELED (0), and any other close, such as the PIPE_NONE auto-cancel, keeps the value
     * already held, initially 1. show does not reset it, so a reused instance keeps its last
     * value.
     */
    private int dialogResult = 1;
    private String negativeButtonText;
    /**
     * Shows the select-all box even for lists of five or fewer clients.
     */
    private boolean forceShowList;

    /**
     * Wraps each client in a Pair with an empty string and delegates with the default cancel
     * label; clients must be non-null here because it is iterated before the main overload's
     * checks.
     */
    public void show(final Activity context, ArrayList<ClientSynchEntity> clients, final BookingSynchEntity event, NotificationEntity.MessageInfo info,
                     Action1<ClientSynchEntity> onClose) {
        List<Pair<ClientSynchEntity, String>> cliZZ = new ArrayList<>();
        for (ClientSynchEntity cEntity : clients)
            cliZZ.add(new Pair<>(cEntity, ""));
        show(context, null, cliZZ, event, info, onClose);
    }

    /**
     * Same as the main overload with a null negative label, so the cancel button shows the
     * standard cancel string.
     */
    public void show(final Activity context, List<Pair<ClientSynchEntity, String>> clients, BookingSynchEntity event,
                     NotificationEntity.MessageInfo info, Action1<ClientSynchEntity> onClose) {
        show(context, null, clients, event, info, onClose);
    }

    /**
     * Stores the inputs in the instance fields, then builds and shows the dialog; all view setup
     * happens later in the dialog's onCreate. Exceptions while building are logged through
     * ErrorServices instead of thrown, and a BadTokenException, raised when the window cannot be
     * attached, is dropped.
     */
    public void show(final Activity context, String negativeButtonText, List<Pair<ClientSynchEntity, String>> clients, final BookingSynchEntity event,
                     final NotificationEntity.MessageInfo msg, final Action1<ClientSynchEntity> onClose) {
        try {
            // The dialog is skipped for null clients, for a null msg, or for no clients whatever
            // the text: the send path and onClose only reach the given clients.
            boolean val = clients == null || msg == null || clients.size() == 0;

            if (val)
                return;

            // A finishing activity cannot host a new window, so nothing is shown; a null context
            // passes this check.
            if (context != null && context.isFinishing())
                return;

            String text = msg.text;

            // The count adds the size of the event's info-contact map, which counts roles rather
            // than people. Example: one client and an event with no info contacts gives 1, so the
            // template is filled for that client now; one client plus one role gives 2 and the
            // text stays a template here.
            if (clients.size() + (event == null ? 0 : event.getInfoContacts().size()) == 1) {
                ClientSynchEntity client = clients.get(0).first;
                text = SmsHelper.getTextFromTemplateWithClient(text, client, event);
            }

            this.negativeButtonText = negativeButtonText;

            notification.textToSend = text;
            // A new list, so later changes to the caller's list do not alter the targets.
            targetClients = new ArrayList<>(clients);

            this.event = event;

            this.onClose = onClose;

            // onCreate runs during dialog.show(), after setContentView below, so every
            // findViewById in it sees the send_msg_dialog layout.
            final Dialog dialog = new Dialog(context) {
                ViewGroup mRootView;
                private boolean skipChangeFlagForAll;

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    List<Pair<ClientSynchEntity, String>> clientsWithInfoContacts = getClientListWithInfoContacts(targetClients, event);

                    // When the expanded list has one entry, the text is filled for it; text
                    // already filled in show passes through the filler again.
                    if (clientsWithInfoContacts.size() == 1) {
                        ClientSynchEntity client = clientsWithInfoContacts.get(0).first;
                        notification.textToSend = SmsHelper.getTextFromTemplateWithClient(notification.textToSend, client, event);
                    }

                    final EditText editText = findViewById(R.id.messageEditText);
                    editText.setText(notification.textToSend);

                    setupTemplateButton(editText);
                    setupCancelButton();
                    setupChooseButton();
                    // PIPE_NONE stops setup before the channel is stored and the list is built;
                    // the dialog then cancels itself once shown.
                    final int channel = setupChannelButtonsPanel(clientsWithInfoContacts);
                    if (channel == MessageSynchEntity.PIPE_NONE)
                        return;

                    notification.setChannel(channel);

                    generateListPanel();

                    mRootView = findViewById(android.R.id.content);

                    setupAttachmentsLayout();
                }

                private void setupAttachmentsLayout() {
                    ViewGroup panel = findViewById(R.id.attachmentPanel);
                    if (panel != null) {
                        notification.getChannel();
                        if (PaymentLogic.canUseMessengers(null))
                            DeviceServices.canSendMessagesFromThisDevice();
                    }
                }

                // The choose button is offered only when the device can send messages, the plan
                // allows a custom channel order and the stored order is neither empty nor "0". Its
                // tag holds the open state, starting at FALSE; each click flips it through
                // setChooseButtonState.
                private void setupChooseButton() {
                    boolean val = DeviceServices.canSendMessagesFromThisDevice();

                    TextView chooseButton = findViewById(R.id.chooseTextView);
                    int visibility_ = View.GONE;
                    {

                        // Without the feature the order is forced empty, which hides the button;
                        // otherwise the saved setting is used, falling back to the default order.
                        final String order = !PaymentLogic.canUseEventTextOrder(null)
                                ? "" : SettingsServices.get("msg_chan_order", SettingsServices.getDefaultChannelsOrder(context));

                        visibility_ = TextUtils.isEmpty(order) || "0".equals(order) || !val ? View.GONE : View.VISIBLE;
                    }
                    chooseButton.setVisibility(visibility_);
                    chooseButton.setTag(Boolean.FALSE);
                    chooseButton.setOnClickListener(v -> setChooseButtonState(!(Boolean) v.getTag()));

                }

                private void setupCancelButton() {
                    final TextView cancelButton = findViewById(R.id.cancelTextView);
                    // RESULT_CANCELED is set before cancel so the overridden cancel reports it.
                    cancelButton.setOnClickListener(view -> {
                        dialogResult = Activity.RESULT_CANCELED;
                        cancel();
                    });

                    cancelButton.setText(TextUtils.isEmpty(negativeButtonText) ? getContext().getString(R.string.cancel) : negativeButtonText);
                }

                // Resolves the message channel to a concrete pipe and binds it to the main send
                // button; with one recipient the client's own pipe, derived from the message
                // channel, is used. The checks run in order, so a main pipe equal to
                // PIPE_AUTO_MESSENGERS is resolved again to the first auto messenger. Example:
                // PIPE_DEFAULT with auto messengers unavailable gives 1, and the send button gets
                // pipe 1's icon.
                private int setupChannelButtonsPanel(List<Pair<ClientSynchEntity, String>> clients) {
                    int channel = msg.channel;
                    if (clients.size() == 1)
                        channel = MessageServices.getPipeForClient(clients.get(0).first, channel);

                    // 0: no message channel. The dialog is not shown yet here, so it is cancelled
                    // once it shows, and the setup stops.
                    if (channel == MessageSynchEntity.PIPE_NONE) {
                        setOnShowListener(d -> cancel());
                        return channel;
                    }

                    // -1: main channel
                    if (channel == MessageSynchEntity.PIPE_DEFAULT) {
                        boolean canUse = MessageServices.canUseAutoMessengers();
                        channel = canUse ? MessageServices.getMainPipe() : 1;
                    }
                    // 4: any auto messenger
                    if (channel == MessageSynchEntity.PIPE_AUTO_MESSENGERS)
                        channel = MessageServices.getFirstAutoMessengerId();

                    View mainButton = findViewById(R.id.sendButton);
                    addClickListener(mainButton, channel);

                    View sendButtonImageView = findViewById(R.id.sendButtonImageView);
                    sendButtonImageView.setBackground(MessageServices.getDrawableByPipe(channel));

                    prepareExtraButtonsPanel(channel);

                    return channel;
                }

                // The picked template is filled with the event and the start of today, then with
                // the client when there is exactly one target, and it replaces whatever the user
                // typed. Attachments follow the template only while a file helper is present.
                private void setupTemplateButton(final EditText editText) {
                    TextView smsListButton = findViewById(R.id.smsListButton);
                    if (smsListButton != null) {
                        smsListButton.setVisibility(showTemplateButton ? View.VISIBLE : View.GONE);
                        smsListButton.setOnClickListener(v -> {
                            SelectSmsTemplateDialog.chooseTemplate(context, template -> {
                                notification.textToSend = SmsHelper.fillTemplateWithData(template.getSubtitle(), event, DateUtils.getTodayStart());
                                if (targetClients.size() == 1) {
                                    ClientSynchEntity client = targetClients.get(0).first;
                                    notification.textToSend = SmsHelper.getTextFromTemplateWithClient(notification.textToSend, client, event);
                                }

                                editText.setText(notification.textToSend);

                                if (currentFileHelper != null) {
                                    notification.setAttachmentsList(template.getAttachmentsList());
                                    currentFileHelper.setupFilePanel((ViewGroup) findViewById(R.id.attachmentPanel).getParent(), notification);
                                }

                            }, null);
                        });
                    }
                }

                // Builds the checkable list only for two or more targets; with one target the
                // panel is hidden and no flags are touched. Each client starts with _selected and
                // _canSendMessage equal to initialChecked.
                private void generateListPanel() {
                    View panel = findViewById(R.id.multiClientsPanel);
                    panel.setVisibility(targetClients.size() > 1 ? View.VISIBLE : View.GONE);

                    if (targetClients.size() < 2)
                        return;

                    for (Pair<ClientSynchEntity, String> pair : targetClients) {
                        pair.first._selected = initialChecked;
                        pair.first._canSendMessage = initialChecked;
                    }

                    RecyclerView listView = findViewById(R.id.listView);
                    listView.setLayoutManager(new LinearLayoutManager(getContext()));

                    final ClientEntityCheckableListAdapter adapter = new ClientEntityCheckableListAdapter(context, targetClients);
                    listView.setAdapter(adapter);

                    if (targetClients.size() == 1) {
                        targetClients.get(0).first._selected = true;
                        targetClients.get(0).first._canSendMessage = true;
                    }
                    final CompoundButton checkAllCheckBox = findViewById(R.id.selectAllCheckBox);
                    // Select-all appears for more than five clients or after setShowList(true).
                    checkAllCheckBox.setVisibility(targetClients.size() > 5 || forceShowList ? View.VISIBLE : View.GONE);
                    // Select-all sets both flags on every target and redraws the list;
                    // skipChangeFlagForAll lets the row handler uncheck the box without clearing
                    // everyone.
                    checkAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (skipChangeFlagForAll)
                            return;

                        for (Pair<ClientSynchEntity, String> c : targetClients) {
                            c.first._selected = isChecked;
                            c.first._canSendMessage = isChecked;
                        }

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    });
                    // Called after the listener is attached, so if the box's state changes here
                    // the listener also applies initialChecked to all clients.
                    checkAllCheckBox.setChecked(initialChecked);

                    // A row click toggles both flags of that client together and mirrors them in
                    // its checkbox. Unchecking a client unchecks select-all under the skip flag;
                    // checking one never re-checks select-all.
                    adapter.setOnItemClickListener((view, position) -> {
                        final ClientSynchEntity client = targetClients.get(position).first;

                        client._canSendMessage = !client._canSendMessage;
                        client._selected = client._canSendMessage;

                        CheckBox cb = view.findViewById(R.id.checkBox);
                        cb.setChecked(client._canSendMessage);

                        if (!client._canSendMessage) {
                            skipChangeFlagForAll = true;
                            checkAllCheckBox.setChecked(false);
                            skipChangeFlagForAll = false;
                        }
                    });
                }

                /**
                 * Добавление кнопок для других каналов передачи
                 */
                private void prepareExtraButtonsPanel(final int mainChannel) {
                    final ViewGroup buttonsPanel = findViewById(R.id.otherButtonsPanel);
                    final List<SimplePlainListEntity> channels = SettingsServices.getActiveMessageChannelsOrder();

                    List<View> msssgrViews = GUIUtils.getViewsByTag(buttonsPanel, "MSSGR_TAG");

                    // Tagged views are matched to the active channel order by position, not
                    // packed. Example: order [A, main, C] with four tagged views shows A in slot
                    // 0, hides slot 1 for the main channel, shows C in slot 2 and hides slot 3,
                    // which has no channel.
                    int i = 0;
                    for (View imageView : msssgrViews) {
                        int visibility = View.GONE;

                        if (i < channels.size()) {
                            final int channel = channels.get(i).id;

                            // Only the first target is checked, so with several clients the e-mail
                            // button depends on that one client's address.
                            if (mainChannel != channel && canAddChannelForClient(targetClients.get(0).first, channel)) {

                                imageView.setBackground(MessageServices.getDrawableByPipe(channel));
                                addClickListener(imageView, channel);
                                visibility = View.VISIBLE;
                            }
                        }
                        imageView.setVisibility(visibility);

                        i++;
                    }
                }

                // E-mail is the only channel with a per-client condition; every other channel is
                // allowed.
                private boolean canAddChannelForClient(ClientSynchEntity client, int channel) {
                    boolean ok = true;

                    // 2: e-mail channel
                    if (channel == MessageSynchEntity.PIPE_EMAIL)
                        ok = !TextUtils.isEmpty(client.getEmail());

                    return ok;
                }

                private void setChooseButtonState(boolean state) {
                    View chooseTextView = findViewById(R.id.chooseTextView);
                    View otherButtonsPanel = findViewById(R.id.otherButtonsPanel);
                    otherButtonsPanel.setVisibility(state ? View.VISIBLE : View.GONE);
                    // Stores the new state so the next click on the choose button inverts it.
                    chooseTextView.setTag(state);
                }

                // The channel travels in the view's tag and is read back on click, so one listener
                // serves the main and the extra buttons.
                private void addClickListener(View button, int tag) {
                    button.setTag(tag);
                    button.setOnClickListener(v -> {
                        // The message is sent before RESULT_OK is recorded. When sendMessage has
                        // itself cancelled with RESULT_CANCELED, nothing more is done.
                        if (!sendMessage((Integer) v.getTag()))
                            return;
                        dialogResult = Activity.RESULT_OK;
                        cancel();
                    });
                }

                // Returns false after cancelling with RESULT_CANCELED when the plan does not allow
                // simple messages or, for more than one target, when ManualSendMsgService cannot
                // start. The text is read from the editor, so user edits are what gets sent.
                private boolean sendMessage(Integer channel) {
                    if (!PaymentLogic.canUseSimpleMessages(context)) {
                        dialogResult = Activity.RESULT_CANCELED;
                        cancel();
                        return false;
                    }

                    if (targetClients.size() > 1) {
                        if (!ManualSendMsgService.canStart(context, true)) {
                            dialogResult = Activity.RESULT_CANCELED;
                            cancel();
                            return false;
                        }
                    }

                    final EditText editText = findViewById(R.id.messageEditText);

                    String text = editText.getText().toString();

                    String data = null;
                    // The file helper is saved and disposed before sending, and attachments are
                    // packed as a JSON object under a "files" key. If building it throws, data
                    // stays null and the text is sent without attachments.
                    if (currentFileHelper != null) {
                        currentFileHelper.saveImagesChanges();
                        currentFileHelper.dispose();
                        if (notification != null && notification.hasAttachments())
                            try {
                                JSONObject dataZZ = new JSONObject();
                                dataZZ.put("files", notification.getAttachmentsAsJson());
                                data = dataZZ.toString();
                            } catch (Exception e) {

                            }
                    }

                    // The whole target list goes out on the channel taken from the clicked
                    // button's tag.
                    MessageServices.sendTextNow(context, text, event, targetClients, channel, data);
                    return true;
                }

                @Override
                protected void onStop() {
                    // Detaches the cancel and choose listeners and frees the file helper when the
                    // dialog stops.
                    GUIUtils.hideKeyboard(findViewById(R.id.messageEditText));

                    findViewById(R.id.cancelTextView).setOnClickListener(null);
                    findViewById(R.id.chooseTextView).setOnClickListener(null);

                    if (currentFileHelper != null) {
                        currentFileHelper.dispose();
                        currentFileHelper = null;
                    }

                    super.onStop();
                }

                @Override
                public void cancel() {
                    GUIUtils.hideKeyboard(findViewById(R.id.messageEditText));

                    super.cancel();

                    if (actionFactory != null)
                        actionFactory.call(dialogResult);

                    if (onClose != null)
                        onClose.call(targetClients.get(0).first);
                }
            };

            // The title feature has to be requested before setContentView; the transparent
            // background leaves only the layout's own shape visible.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.send_msg_dialog);
            dialog.setCancelable(cancelable);
            dialog.show();

        } catch (WindowManager.BadTokenException ignored) {

        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Returns the input list unchanged when there is no event or its info-contact map is empty.
     * Otherwise it builds a new list without duplicate ids: each client followed by its own info
     * contacts, then each role's contacts not yet listed, in the map's iteration order. Example:
     * clients [A with contact B, C] and roles {r: [B, D]} give [A, B, C, D]. Added contacts carry
     * an empty string, and wrappers without an entity are skipped.
     */
    private static List<Pair<ClientSynchEntity, String>> getClientListWithInfoContacts(List<Pair<ClientSynchEntity, String>> clients, BookingSynchEntity event) {
        HashMap<String, List<ClientWrapper>> map = event == null ? null : event.getInfoContacts();
        if (map != null && map.size() > 0) {

            List<Pair<ClientSynchEntity, String>> newClients = new ArrayList<>();
            Set<String> usedClientIds = new HashSet<>();

            for (Pair<ClientSynchEntity, String> pair : clients) {
                if (usedClientIds.contains(pair.first.id))
                    continue;

                newClients.add(pair);
                usedClientIds.add(pair.first.id);

                List<ClientWrapper> cli = pair.first.getInfoContactContainers();
                if (cli != null) {
                    for (ClientWrapper wrapper : cli) {
                        ClientSynchEntity c = wrapper.getEntity();
                        if (c != null && !usedClientIds.contains(c.id)) {
                            newClients.add(new Pair<>(c, ""));
                            usedClientIds.add(c.id);
                        }
                    }
                }
            }

            for (String role : map.keySet()) {
                List<ClientWrapper> cli = map.get(role);
                for (ClientWrapper wrapper : cli) {
                    ClientSynchEntity c = wrapper.getEntity();
                    if (c != null && !usedClientIds.contains(c.id)) {
                        newClients.add(new Pair<>(c, ""));
                        usedClientIds.add(c.id);
                    }
                }
            }

            clients = newClients;
        }

        return clients;
    }

    /**
     * The fluent setters return this for chaining; this one, initialChecked, the template flag and
     * the list flag take effect only when set before show.
     */
    public SendMessageDialog2 setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public SendMessageDialog2 setInitialChecked(boolean initialChecked) {
        this.initialChecked = initialChecked;
        return this;
    }

    public SendMessageDialog2 showTemplatesButton(boolean yes) {
        this.showTemplateButton = yes;
        return this;
    }

    public SendMessageDialog2 setShowList(boolean val) {
        this.forceShowList = val;
        return this;
    }

    /**
     * The action is read when cancel runs, so it can be set any time before the dialog closes.
     */
    public SendMessageDialog2 setOnDialogClosed(Action1<Integer> action) {
        actionFactory = action;
        return this;
    }
}
