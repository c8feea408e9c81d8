/*
 * Shows a dialog for writing one message to a group of clients, lets the user pick recipients, and
 * passes the result to MessageServices to be queued. The fluent setters configure the instance,
 * then show checks each client's appeal, builds the recipient list (widened by info contacts), and
 * calls generateView to wire the text box, checkable list, select-all switch and counters.
 * Recipient choice lives in each entity's _selected and _canSendMessage flags, which the list, the
 * counters and the select-all switch all read and write. Each button reports to the closed
 * callback (-1 sent, 0 negative, 1 neutral) and then calls dispose, which leaves the instance
 * without its activity or views.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientDataContainer;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.adapters.ClientEntityCheckableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

/**
 * Setters return this so calls can be chained; they take effect only if called before show, since
 * show and generateView read the fields.
 */
public class SendMessageDialog {
    private Activity parent;
    private boolean initialChecked = true; // начальное состояние чекбоксов
    /**
     * Closed callback: receives -1 after a send (from the dialog or the skip path), 0 from the
     * negative button and 1 from the neutral button.
     */
    private Action1<Integer> actionFactory;

    private TextView titleTextView, textCounterTextView;
    private EditText inputTextEdit;
    private SwitchCompat urgentCheckBox, selectAllCheckBox;
    /**
     * The list given to show; setInputResult reads it to decide whether client placeholders can be
     * filled.
     */
    private List<ClientSynchEntity> clientsList;
    /**
     * The list actually displayed, possibly widened with info contacts; getSelectedClientsCount
     * counts over it, so it must be set before the first updateCounters call.
     */
    private List<ClientSynchEntity> shownClientsList;
    /**
     * Set by the first sendSms call and never cleared, so a second send on the same instance does
     * nothing.
     */
    private boolean sendMessageIsProcessed;
    private String neutralButtonTitle;
    /**
     * Raised while a row click unchecks the select-all switch, so its listener does not then
     * uncheck every client.
     */
    private boolean skipChangeFlagForAll;
    /**
     * canSendSMS is filled in generateView; while false, updateCounters treats any text as a
     * single message part.
     */
    private boolean canSendSMS, forceShowList = false, showTemplateButton = true, cancelable = false;
    private boolean skipDialog = false;
    private BookingSynchEntity event;
    private FrameLayout frameView;
    private TextWatcher textChangeWatcher;

    public SendMessageDialog(Activity parent) {
        super();
        this.parent = parent;
    }

    public SendMessageDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public SendMessageDialog setInitialChecked(boolean initialChecked) {
        this.initialChecked = initialChecked;
        return this;
    }

    public SendMessageDialog setNeutralButton(String neutralButtonTitle) {
        this.neutralButtonTitle = neutralButtonTitle;
        return this;
    }

    public SendMessageDialog setOnDialogClosed(Action1<Integer> actionFactory) {
        this.actionFactory = actionFactory;
        return this;
    }

    /**
     * Forces the recipient list to stay visible even when there is only one client.
     */
    public SendMessageDialog setShowList(boolean forceShowList) {
        this.forceShowList = forceShowList;
        return this;
    }

    /**
     * When set, show sends at once without building any dialog.
     */
    public SendMessageDialog setSkipDialog(boolean skipDialog) {
        this.skipDialog = skipDialog;
        return this;
    }

    public void show(String negativeButtonTitle, List<ClientSynchEntity> clientsList, BookingSynchEntity event, String startingText) {
        TrackUtils.onActionSpecial(this, "SMSTRACK_sendMessageDialogShow", "txt", startingText);
        this.event = event;
        this.clientsList = clientsList;
        // If a client lacks an appeal, clientListValid has already shown a warning; this dialog is
        // not built and the closed callback is not called.
        if (!clientListValid(clientsList)) {
            TrackUtils.onAction(this, "SMSTRACK_sendMessageDialogClientsNotValid");
            dispose();
            return;
        }
        // The skip path sends to the original list, not widened with info contacts, and with the
        // starting text left unchanged.
        if (skipDialog) {
            sendSms(parent, clientsList, startingText);
            if (actionFactory != null)
                actionFactory.call(-1);
            dispose();
            return;
        }

        if (parent == null || parent.isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setCancelable(cancelable);
        // The layout is inflated into this frame; the button handlers find the edit text through
        // it and check it for null because dispose clears it.
        frameView = new FrameLayout(parent);
        builder.setView(frameView);
        AlertDialog dialog = builder.create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_sms_contacts, frameView);
        List<ClientSynchEntity> clientListWithInfoContacts = getClientListWithInfoContacts(clientsList, event);
        shownClientsList = clientListWithInfoContacts;
        // With exactly one recipient the client placeholders in the starting text are filled for
        // that client; with several the text stays a template.
        generateView(dialogView, clientListWithInfoContacts, clientListWithInfoContacts.size() == 1 ? SmsHelper.getTextFromTemplateWithClient(startingText, clientListWithInfoContacts.get(0)) : startingText);

        // Sends the trimmed text to the shown list; a send failure is logged so the keyboard is
        // still hidden, the dialog closed and -1 still reported.
        builder.setPositiveButton(R.string.send, (d, whichButton) -> {
            if (frameView != null) {
                EditText inputTextEdit = frameView.findViewById(R.id.smsEditText);
                try {
                    String msg = inputTextEdit.getText().toString().trim();
                    sendSms(parent, clientListWithInfoContacts, msg);
                } catch (Exception t) {
                    ErrorServices.save(t);
                }
                GUIUtils.hideKeyboard(inputTextEdit);
                d.cancel();
                if (actionFactory != null)
                    actionFactory.call(-1);
            }
            dispose();
        });
        // A null title falls back to the standard cancel string.
        builder.setNegativeButton(negativeButtonTitle == null ? parent.getString(R.string.cancel) : negativeButtonTitle, (d, whichButton) -> {
            if (frameView != null) {
                GUIUtils.hideKeyboard((EditText) frameView.findViewById(R.id.smsEditText));
                if (d != null)
                    d.cancel();
                if (actionFactory != null)
                    actionFactory.call(0);
                dispose();
            }
        });
        if (neutralButtonTitle != null) {
            builder.setNeutralButton(neutralButtonTitle, (d, whichButton) -> {
                if (frameView != null) {
                    GUIUtils.hideKeyboard((EditText) frameView.findViewById(R.id.smsEditText));
                    if (d != null)
                        d.cancel();
                    if (actionFactory != null)
                        actionFactory.call(1);
                    dispose();
                }
            });
        }
        // Failures while showing the dialog are logged rather than thrown to the caller.
        try {
            builder.show();
        } catch (Exception t) {
            ErrorServices.save(t);
        }
    }

    /**
     * checkForAppeal yields a client lacking an appeal, or null; for a hit this shows a warning
     * naming that client and returns false.
     */
    private boolean clientListValid(List<ClientSynchEntity> clientList) {
        ClientServices clientServices = new ClientServices();
        ClientSynchEntity clientWithoutAppeal = clientServices.checkForAppeal(clientList);
        if (clientWithoutAppeal != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle(R.string.attention);
            String message = parent.getString(R.string.correct_appeal_for_client) + ": " + clientWithoutAppeal.getName(parent);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.ok, (d, whichButton) -> d.cancel());
            builder.show();
            return false;
        }
        return true;
    }

    /**
     * Detaches the text watcher and list listeners, empties the adapter and frame, and drops the
     * activity; errors while clearing the adapter are ignored.
     */
    private void dispose() {
        if (inputTextEdit != null)
            inputTextEdit.removeTextChangedListener(textChangeWatcher);
        textChangeWatcher = null;

        if (frameView != null) {
            ListView listView = frameView.findViewById(R.id.listView);
            if (listView != null) {
                listView.setOnItemClickListener(null);
                ClientEntityCheckableListAdapter adapter = (ClientEntityCheckableListAdapter) listView.getAdapter();
                if (adapter != null)
                    try {
                        adapter.clear();
                    } catch (Exception e) {
                        // do nothing
                    }
                listView.setAdapter(null);
            }
            frameView.removeAllViews();
            frameView = null;
        }
        parent = null;
    }

    private void generateView(View mainView, List<ClientSynchEntity> clients, String startingText) {
        titleTextView = mainView.findViewById(R.id.titleTextView);
        textCounterTextView = mainView.findViewById(R.id.textCounterTextView);
        inputTextEdit = mainView.findViewById(R.id.smsEditText);
        // Every edit recomputes the title and length counters from the full text.
        textChangeWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateCounters(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }
        };
        inputTextEdit.addTextChangedListener(textChangeWatcher);
        // setText triggers the watcher, but canSendSMS is not yet read at this point, so the
        // updateCounters call at the end of this method redoes the count.
        inputTextEdit.setText(startingText);
        int position = inputTextEdit.length();
        Selection.setSelection(inputTextEdit.getText(), position);
        if (clients.size() == 1)
            inputTextEdit.requestFocus();

        // Every shown client starts at the configured initial state, overwriting any flags left
        // from earlier use of the same entities.
        for (ClientSynchEntity c : clients)
            c._canSendMessage = c._selected = this.initialChecked;

        ListView listView = mainView.findViewById(R.id.listView);
        listView.setAdapter(new ClientEntityCheckableListAdapter(DBTools.getContext(), clients));
        listView.setItemsCanFocus(false);
        // A single recipient hides the list unless forceShowList is set.
        listView.setVisibility(clients.size() == 1 && !forceShowList ? View.GONE : View.VISIBLE);

        // Runs after the loop above, so a lone client is selected even when initialChecked is
        // false.
        if (clients.size() == 1) {
            // если клиент всего один, он всегда выбран для рассылки
            clients.get(0)._selected = clients.get(0)._canSendMessage = true;
        }
        ImageView helpImageView = mainView.findViewById(R.id.helpImageView);// информация
        helpImageView.setOnClickListener(v -> showUrgentSendDialog());

        urgentCheckBox = frameView.findViewById(R.id.urgentCheckBox);// СМС "urgent"
        // The urgent option is visible only above 10 recipients; sendSms reads the switch whether
        // or not it is visible.
        frameView.findViewById(R.id.urgentLayout).setVisibility(clients.size() > 10 ? View.VISIBLE : View.GONE);

        selectAllCheckBox = frameView.findViewById(R.id.selectAllCheckBox);// выбрать все
        selectAllCheckBox.setVisibility(clients.size() > 5 ? View.VISIBLE : View.GONE);
        selectAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (skipChangeFlagForAll)
                return;

            for (ClientSynchEntity e : clients)
                e._canSendMessage = e._selected = isChecked;

            ClientEntityCheckableListAdapter adapter = (ClientEntityCheckableListAdapter) listView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            updateCounters(inputTextEdit.getText().toString());
        });
        // If this changes the switch's state, its listener sets every client's flags again and
        // refreshes the counters.
        selectAllCheckBox.setChecked(this.initialChecked);
        // Toggles one row and redraws only its icon; unchecking clears select-all under the guard
        // flag, while checking never re-checks it.
        listView.setOnItemClickListener((parent1, view, i, id) -> {
            ClientSynchEntity c = clients.get(i);
            c._canSendMessage = !c._canSendMessage;
            c._selected = c._canSendMessage;
            View imageView = view.findViewById(R.id.checkBox);
            ((AppCompatImageView) imageView).setImageResource(c._canSendMessage ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
            if (!c._canSendMessage) {// снята какая-то галка логично что и общая галка сдвинется
                skipChangeFlagForAll = true;
                selectAllCheckBox.setChecked(false);
                skipChangeFlagForAll = false;
            }
            updateCounters(inputTextEdit.getText().toString());
        });

        TextView smsListButton = mainView.findViewById(R.id.smsListButton);
        if (smsListButton != null) {
            smsListButton.setVisibility(!showTemplateButton ? View.GONE : View.VISIBLE);
            // A chosen template is passed through setInputResult before it replaces the text.
            smsListButton.setOnClickListener(v -> SelectSmsTemplateDialog.chooseTemplate(parent, SendMessageDialog.this::setInputResult));
        }

        canSendSMS = MessageServices.canSendSMS();
        updateCounters(inputTextEdit.getText().toString());
    }

    /**
     * Without info contacts on the event, the caller's list is returned as is. Otherwise it builds
     * a list with no repeated ids: each client followed by its own info contacts, then the event's
     * info contacts. For clients [A, B], where A has info contact C and the event lists C and D,
     * the result is [A, C, B, D].
     */
    private List<ClientSynchEntity> getClientListWithInfoContacts(List<ClientSynchEntity> clients, BookingSynchEntity event) {
        Map<String, List<ClientDataContainer>> infoContacts = event == null ? null : event.getInfoContacts();
        if (infoContacts == null || infoContacts.size() <= 0)
            return clients;

        ArrayList<ClientSynchEntity> arrayList = new ArrayList<>();
        HashSet<String> processed = new HashSet<>();
        for (ClientSynchEntity cit : clients) {
            if (!processed.contains(cit.id)) {
                arrayList.add(cit);
                processed.add(cit.id);

                List<ClientDataContainer> ifc = cit.getInfoContactContainers();
                if (ifc != null) {
                    for (ClientDataContainer cdc : ifc) {
                        ClientSynchEntity cts = cdc.getEntity();
                        if (cts != null && !processed.contains(cts.id)) {
                            arrayList.add(cts);
                            processed.add(cts.id);
                        }
                    }
                }
            }
        }

        List<ClientDataContainer> ifcList;
        for (String s : infoContacts.keySet()) {
            ifcList = infoContacts.get(s);
            for (ClientDataContainer idc : ifcList) {
                ClientSynchEntity cts = idc.getEntity();
                if (cts != null && !processed.contains(cts.id)) {
                    arrayList.add(cts);
                    processed.add(cts.id);
                }
            }
        }

        return arrayList;
    }

    /**
     * Counts selected entries in the shown recipient list, including added info contacts.
     */
    private int getSelectedClientsCount() {
        // Reads shownClientsList, so it needs show to have set that list first.
        int res = 0;
        for (ClientSynchEntity cse : shownClientsList)
            res += (cse._selected ? 1 : 0);
        return res;
    }

    /**
     * Puts the title into the control when it is a TextView; the result is always null.
     */
    private String onSelectFromTitlesList(Object control, String title) {
        if (control instanceof TextView) ((TextView) control).setText(title);
        return null;
    }

    /**
     * отправить сообщение группе клиентов
     *
     * @param parent  parent
     * @param clients - клиенты, кому отправить
     * @param smsText - текст сообщения
     */
    private void sendSms(Activity parent, List<ClientSynchEntity> clients, String smsText) {
        if (sendMessageIsProcessed)
            return;

        sendMessageIsProcessed = true;

        // tracking
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("text", smsText);
        // Logs the size of the list handed in, not the number of selected clients.
        paramMap.put("clients", "" + clients.size());
        paramMap.put("urgent", "" + (urgentCheckBox != null && urgentCheckBox.isChecked()));
        TrackUtils.onAction(parent, "SMSTRACK_sendSms", paramMap);

        List<MessageSynchEntity> listToSend = MessageServices.createMessagesToSend(clients, event, smsText);
        // Seconds since the epoch, reduced modulo 2,000,000,000 so the value fits in an int; every
        // message from this send shares it.
        int packId = (int) ((System.currentTimeMillis() / 1000) % 2000000000);
        // Urgent messages are flagged urgent; all others are set to low priority.
        if (urgentCheckBox != null && urgentCheckBox.isChecked()) {
            for (MessageSynchEntity mcse : listToSend) {
                mcse.setUrgent(true);
                mcse.packId = packId;
            }
        } else {
            for (MessageSynchEntity mcse : listToSend) {
                mcse.setLowPriority();
                mcse.packId = packId;
            }
        }

        MessageServices.insert(parent, listToSend);
    }

    /**
     * Event placeholders are filled against the start of today; client placeholders only when the
     * original list holds exactly one client.
     */
    private void setInputResult(String input) {
        if (event != null)
            input = SmsHelper.getTextFromTemplate(input, event, DateUtils.getTodayStart());
        if (clientsList.size() == 1)
            input = SmsHelper.getTextFromTemplateWithClient(input, clientsList.get(0));
        inputTextEdit.setText(input);
    }

    private void showUrgentSendDialog() {
        new UserDialog().setCancelable(true).
                show(parent, 0, new int[]{R.string.ok}, parent.getString(R.string.info_about_urgent_send), null, true);
    }

    private void updateCounters(String smsText) {
        // The text is resolved against an empty booking, so event placeholders count at the length
        // they take with blank booking data.
        String msgText = SmsHelper.getTextFromTemplate(smsText, new BookingSynchEntity(), System.currentTimeMillis());
        int clientsCounter = getSelectedClientsCount();
        int messageCounter = canSendSMS ? PhoneUtils.getSMSParts(msgText) : 1;
        // For 3 selected clients and a text needing 2 SMS parts the title ends in ": 3*2" and is
        // drawn in the danger color.
        String title = parent.getString(R.string.client_messages) + ": " + clientsCounter + (messageCounter > 1 ? ("*" + messageCounter) : "");
        titleTextView.setText(title);
        titleTextView.setTextColor(ContextCompat.getColor(parent, messageCounter < 2 ? R.color.dgray_dark : R.color.ddanger));
        textCounterTextView.setText(String.format(parent.getString(R.string.text_counter), "" + msgText.length()));
    }

    /**
     * показать диалог рассылки сообщений клиентам
     *
     * @param client    - кому отправить
     * @param startingText - текст
     */
    public void show(ClientSynchEntity client, BookingSynchEntity event, String startingText) {
        // Wraps one client in a list and uses the default negative button.
        List<ClientSynchEntity> listToSend = new ArrayList<>();
        listToSend.add(client);
        show(listToSend, event, startingText);
    }

    /**
     * показать диалог рассылки сообщений клиентам
     *
     * @param listToSend   - кому отправить
     * @param startingText - текст
     */
    public void show(List<ClientSynchEntity> listToSend, BookingSynchEntity event, String startingText) {
        // A null negative title makes the main show use the standard cancel string.
        show(null, listToSend, event, startingText);
    }

    /**
     * Read in generateView, so it must be set before show to hide the template button.
     */
    public SendMessageDialog showTemplatesButton(boolean showTemplatesButton) {
        this.showTemplateButton = showTemplatesButton;
        return this;
    }
}
