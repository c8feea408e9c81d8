/*
 * Shows a chat-style history of one client's messages as a tab of the client editing screen, and
 * lets the user write and send new ones. loadData collects stored, device SMS, optional Telegram
 * and planned messages for the client of the hosting ClientEditActivity. It sorts them by time,
 * drops near-duplicates, inserts day dividers and hands the result to the recycler helper. The
 * compose bar keeps its state in view tags: the chosen channel sum sits in channelButton's tag and
 * the scheduled send time in timerTextView's tag, and onSendMessageClick reads both. A
 * shared-preferences listener, registered in onCreateView and removed in onDestroyView, reloads
 * the list or refreshes one row when "msg_updated" changes.
 */
package guru.gnom_dev.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageListItem;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.ManualSendMsgService;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.clients.ClientDateEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.PlainEntitySearchHelper;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.CustomTimePickerDialog;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Casts getActivity() to ClientEditActivity in several places (client, pager, validation), so it
 * only works hosted by that activity.
 */
public class ClientEditMessagesFragment extends GnomFragment
        implements IPagedFragment {

    /**
     * Created in onViewCreated; until then it is null and loadData returns early. Its data source
     * is the displayed list, which this class edits in place and then redraws with refresh().
     */
    private DraggableRecyclerViewBasedActivityHelper<ClientMessageListItem> listViewHelper;
    @BindView(R.id.optionsPanel) View optionsPanel;
    @BindView(R.id.channelButton) TextView channelButton;
    @BindView(R.id.timerTextView) TextView timerTextView;
    @BindView(R.id.timerImageView) ImageView timerImageView;
    @BindView(R.id.sendImageView) ImageView sendImageView;
    @BindView(R.id.selectTemplateImageView) ImageView selectTemplateImageView;
    @BindView(R.id.optionsButton) View optionsButton;
    @BindView(R.id.messageEditText) AppCompatAutoCompleteTextView messageEditText;

    /**
     * Wall-clock ms of the last loadData; 0 means no load yet, which onResume treats as "do not
     * reload".
     */
    private long loadDataTimestamp = 0L;
    /**
     * Exists only when PaymentLogic.canUseBusiness(null) held in onViewCreated; disposed and
     * nulled in onDestroyView.
     */
    private PlainEntitySearchHelper titleSearchHelper;
    /**
     * Filled once on first use by getMessageTemplateList and not reset while the fragment lives,
     * so autocomplete keeps the templates read at that moment.
     */
    private List<SmsTemplateEntity> messageTemplateList;

    /**
     * Acts only on key "msg_updated": the value "new_message" forces a full reload, and any
     * non-empty value, that one included, is then passed to updateOneMessage as a message id.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sharedPreferences, key) -> {
        try {
            switch (key) {
                case "msg_updated":
                    String sentPack = ExtendedPreferences.get("msg_updated", "");
                    if ("new_message".equals(sentPack))
                        loadData();
                    if (!TextUtils.isEmpty(sentPack)) {
                        updateOneMessage(sentPack);
                    }

                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    };

    /**
     * Request codes passed to startActivityForResult for the booking screen and the client date
     * screen.
     */
    private static final int OPEN_EVENT = 10;
    private static final int WISH_EDIT_ACTIVITY = 20;
    /**
     * Ids for context menu entries, built in fillContextMenuItems and dispatched in
     * onContextMenuSelected; they share numbers with the request codes but are used separately.
     */
    private static final int MENU_VALUE_EDIT = 10;
    private static final int MENU_VALUE_COPY = 11;
    private static final int MENU_VALUE_DELETE = 12;
    private static final int MENU_VALUE_SEND_NOW = 13;
    private static final int MENU_VALUE_DELETE_PACK = 15;

    /**
     * Scans rows in order and skips those without a message. At the first row whose message id
     * equals sentMsgId it reloads that message from MessageDA, swaps it in, redraws the list and
     * stops. No match leaves the list untouched.
     */
    private void updateOneMessage(String sentMsgId) {
        for (ClientMessageListItem itemEntity : listViewHelper.getDataSource()) {
            if (itemEntity.getMessage() == null) continue;
            if (TextUtils.equals(sentMsgId, itemEntity.getMessage().getId())) {
                MessageSynchEntity refreshed = MessageDA.getInstance().getMessageById(sentMsgId);
                itemEntity.setMessage(refreshed);
                listViewHelper.refresh();
                break;
            }
        }
    }

    /**
     * Reads no arguments; the client always comes from the host activity.
     */
    @Override
    protected void onHandleArguments(Bundle savedInstanceState) {

    }

    /**
     * Registers the preference listener here; onDestroyView unregisters it, so the two must stay
     * paired. If inflation throws, the error is saved and a null view is returned, and the closing
     * tracking event fires either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        try {
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);
            TrackUtils.onActionSpecial(this, "MessagesFragmentCreate");
            v = inflater.inflate(R.layout.fragment_messages, container, false);
        } catch (Exception e) {
            ErrorServices.save(e);
            v = null;
        } finally {
            TrackUtils.onActionSpecial(this, "MessageFragmentCreateDone");
        }

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when a load already happened and more than 5000 ms have passed. Example:
        // last load at 1000, resume at 4000 gives 3000 and is skipped; resume at 7000 gives 6000
        // and reloads. A never-loaded fragment is not loaded from here.
        if (!(loadDataTimestamp == 0 || System.currentTimeMillis() - loadDataTimestamp <= 5000))
            loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list must exist before loadData or the layout listener below can work.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(getActivity(), R.layout.item_messages_list);
        listViewHelper.setUp(false, false);
        listViewHelper.setChildViewFactory((position, value, convertView, isEditMode) -> onGetChildView((int) position, value, convertView, (boolean) isEditMode));

        listViewHelper.setContextMenuListener(
                (item, items) -> {
                    fillContextMenuItems(item, items);
                },

                (value, adapter, id) -> {
                    onContextMenuSelected(value, adapter, (int) id);
                }
        );

        // A shrinking bottom edge is taken as the soft keyboard opening. After 100 ms the list
        // jumps to its last row so the newest messages stay in view.
        listViewHelper.listView.addOnLayoutChangeListener((view1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    //keyboard shown
                    if (bottom < oldBottom) {
                        listViewHelper.listView.postDelayed(() -> {
                                    scrollToBottom(false, listViewHelper.getDataSource().size() - 1);
                                }
                                , 100);
                    }
                }
        );

        // Lets the input grow to 12 lines before it scrolls internally.
        messageEditText.setMaxLines(12);
        messageEditText.addTextChangedListener(messageTextChangeListener);
        // Template autocomplete by title is only wired for business use; the search helper gets
        // the typed text and the chosen template fills the input through onTemplateSelected.
        if (PaymentLogic.canUseBusiness(null)) {
            titleSearchHelper = new PlainEntitySearchHelper(messageEditText,
                    2,
                    txt -> getMessageTemplatesByTypedText(txt),
                    entity -> onTemplateSelected((SmsTemplateEntity) entity, messageEditText)
            );
        }

        // The first load starts here only when the pager's current item is 0. Otherwise it waits
        // for initToolbar, because onResume skips fragments that were never loaded.
        ViewPager pager = ((ClientEditActivity) getActivity()).getPager();
        if (pager != null) {
            if (pager.getCurrentItem() == 0) {
                initToolbar();
            }
        }
    }

    /**
     * After every edit it switches between the send button (text present) and the template button
     * (empty input).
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
     * The view argument is not used; the template always goes into messageEditText through
     * setInputResult.
     */
    private void onTemplateSelected(SmsTemplateEntity entity, AppCompatAutoCompleteTextView view) {
        setInputResult(entity);
    }

    /**
     * Matches case-insensitively as a substring of template titles and skips templates with no
     * title. Example: typing "rem" finds "Reminder tomorrow". An empty needle would match every
     * titled template.
     */
    private List<PlainListEntityBase> getMessageTemplatesByTypedText(String txt) {
        String needle = txt.toLowerCase();
        List<PlainListEntityBase> found = new ArrayList<PlainListEntityBase>();
        for (PlainListEntityBase entity : getMessageTemplateList()) {
            if (entity.getTitle() != null) {
                String title = entity.getTitle().toLowerCase();
                if (title.contains(needle))
                    found.add(entity);
            }
        }
        return found;
    }

    /**
     * Lazy cache: the first call reads all templates and later calls reuse that list.
     */
    private List<SmsTemplateEntity> getMessageTemplateList() {
        if (messageTemplateList == null) {
            messageTemplateList = SmsTemplateEntity.getAll();
        }
        return messageTemplateList;
    }

    private ClientSynchEntity getCurrentEntity() {
        return ((ClientEditActivity) getActivity()).getClient();
    }

    /**
     * For this page, showing the toolbar means reloading the message list.
     */
    @Override
    public void initToolbar() {
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reverses onViewCreated and onCreateView: removes the text watcher, disposes the search
     * helper and unregisters the preference listener before the view goes.
     */
    @Override
    public void onDestroyView() {
        if (messageEditText != null)
            messageEditText.removeTextChangedListener(messageTextChangeListener);

        if (titleSearchHelper != null) {
            titleSearchHelper.dispose();
            titleSearchHelper = null;
        }

        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);

        super.onDestroyView();
    }

    /**
     * Builds the menu entries in display order. Edit appears only for planned items and Copy
     * always. Outgoing messages add Send, labelled "again" once sent successfully and "now"
     * otherwise, but only if this device can send; they also add Delete, and Delete pack when the
     * pack holds more than one message. Any exception is swallowed, which leaves the entries added
     * so far.
     */
    private void fillContextMenuItems(ClientMessageListItem item, ArrayList<Pair<Integer, String>> items) {
        try {
            if (item.isPlanned)
                items.add(new Pair<Integer, String>(MENU_VALUE_EDIT, getString(R.string.edit_command_text)));

            items.add(new Pair<Integer, String>(MENU_VALUE_COPY, getString(R.string.copy)));
            MessageSynchEntity message = item.getMessage();
            if (message != null && !message.incoming) {
                if (DeviceServices.canSendMessagesFromThisDevice())
                    items.add(new Pair<Integer, String>(MENU_VALUE_SEND_NOW, getString(R.string.send) + ", " + getString(message.isSentWithSuccess() ? R.string.again : R.string.now_text)));
                items.add(new Pair<Integer, String>(MENU_VALUE_DELETE, getString(R.string.delete)));
                if (message.packId != 0) {
                    int packItems = MessageDA.getInstance().getCountByMessagePack(message.packId);
                    if (packItems > 1)
                        items.add(new Pair<Integer, String>(MENU_VALUE_DELETE_PACK, getString(R.string.delete_message_pack)));
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Logs the chosen value, ignores a null item, then carries out the menu id from
     * fillContextMenuItems.
     */
    private void onContextMenuSelected(ClientMessageListItem item, RecyclerListAdapter adapter, int value) {
        TrackUtils.onAction(this, "ContextMenu", "Val", "" + value);
        if (item == null) return;

        MessageSynchEntity message = item.getMessage();
        switch (value) {
            case MENU_VALUE_EDIT:
                if (item.isPlanned && message != null)
                    openTargetEntity(message.entityId);
                break;

            case MENU_VALUE_COPY:
                if (message != null) {
                    boolean copied = GUIUtils.copyToClipboard(getActivity(), message.getFullText());
                    if (copied)
                        GUIUtils.makeSnack(getActivity(), getString(R.string.text_copied), 0).show();
                }
                break;

            // Deletes only this message, then removes the row locally without a reload, so
            // dividers and spacing are not recomputed.
            case MENU_VALUE_DELETE:
                MessageServices.delete(message, false);
                listViewHelper.getDataSource().remove(item);
                listViewHelper.refresh();
                TrackUtils.onAction(this, "DelFromContext");
                break;

            // A message not yet sent successfully is sent as is; a sent one is sent again as a
            // copy. The sync service is started only for SMS pipe messages, the manual send
            // service always, and the list is reloaded to show the new state.
            case MENU_VALUE_SEND_NOW:
                if (!message.isSentWithSuccess()) {
                    MessageServices.sendFutureMessageNow(getContext(), message);
                } else {
                    MessageServices.sendMessageCopyNow(getContext(), message);
                }

                if (message.usesPipe(MessageSynchEntity.PIPE_SMS)) {
                    DataSynchService.start(getActivity());
                }
                ManualSendMsgService.start(getContext(), true);

                loadData();
                TrackUtils.onAction(this, "MoveToToday");
                break;
            // Deletes the message together with its pack (true flag) but removes only this row
            // from the list until the next reload.
            case MENU_VALUE_DELETE_PACK:
                MessageServices.delete(message, true);
                listViewHelper.getDataSource().remove(item);
                listViewHelper.refresh();
                TrackUtils.onAction(this, "DelPackFromContext");
                break;
        }
    }

    @OnClick(R.id.optionsButton)
    public void onOptionsButtonClick(View v) {
        // Toggles the extra options panel between visible and gone.
        int visibility = optionsPanel.getVisibility();
        optionsPanel.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Works as a toggle: with a send time already set, a tap clears it. Otherwise it shows a date
     * picker and then a time picker, both starting at the current date and time.
     */
    @OnClick(R.id.timerImageView)
    public void onSetTimerButtonClick(View v) {
        Object tag = timerTextView.getTag();
        long sendTime = tag == null ? 0L : ((Long) tag).longValue();
        if (sendTime != 0) {
            setMessageSendTime(0);
            return;
        }

        GUIUtils.hideKeyboard(messageEditText);

        Calendar cur = DateUtils.mkCalendar();
        long now = System.currentTimeMillis();
        cur.setTimeInMillis(now);
        int[] time = DateUtils.getHourAndMinute(now);

        DatePickerDialog dlg = new DatePickerDialog(GUIUtils.getContextForDatePicker(getActivity()),
                (view, year, month, dayOfMonth) -> {
                    // The picker gives a zero-based month, hence the +1 before getTicksOfDate.
                    long nextSendDate = DateUtils.getTicksOfDate(year, month + 1, dayOfMonth);
                    CustomTimePickerDialog timeDialog = new CustomTimePickerDialog(getActivity(), (view1, hourOfDay, minute) -> {
                        // Adds the chosen hour and minute to the date ticks. Example: 14:30 adds
                        // 14*3600000 + 30*60000 = 52,200,000 ms.
                        long nextSendValue = nextSendDate + hourOfDay * 3600000L + minute * 60000L;
                        setMessageSendTime(nextSendValue);
                    }, time[0], time[1]);

                    timeDialog.setPermanentTitle(getString(R.string.time));
                    timeDialog.show();
                },
                cur.get(Calendar.YEAR),
                cur.get(Calendar.MONTH),
                cur.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    /**
     * 0 means no scheduled time: the label is hidden and the icon greyed out. Any other value
     * shows a no-year date-time and uses the warning tint. The tag stores the value as a Long,
     * which the click handlers unbox.
     */
    private void setMessageSendTime(long nextSendValue) {
        timerTextView.setVisibility(nextSendValue == 0 ? View.GONE : View.VISIBLE);
        timerTextView.setText(nextSendValue == 0 ? "" : DateUtils.toNoYearDateTimeString(nextSendValue));
        timerTextView.setTag(nextSendValue);
        timerImageView.setColorFilter(ContextCompat.getColor(getContext(), nextSendValue == 0 ? R.color.text_color_subtitle : R.color.dwarning));
    }

    /**
     * Sends the typed text over the channels in channelButton's tag, scheduled at timerTextView's
     * time (0 when unset). The new row is put in time order, the compose state is reset, and the
     * list scrolls to the new row.
     */
    @OnClick(R.id.sendImageView)
    public void onSendMessageClick(View v) {
        String text = messageEditText.getText().toString();
        if (!validateSendText(text))
            return;

        int channels = (Integer) channelButton.getTag();
        ClientSynchEntity client = getCurrentEntity();

        Object tag = timerTextView.getTag();
        long sendTime = tag == null ? 0L : ((Long) tag).longValue();
        // A null result stops here and leaves the typed text and timer as they are.
        MessageSynchEntity newMessage = MessageServices.setupNewMessage(getActivity(), getActivity(), text, channels, client, sendTime);
        if (newMessage == null)
            return;

        ClientMessageListItem newItem = new ClientMessageListItem(newMessage);

        int insertPosition = 0;
        int cnt = listViewHelper.getDataSource().size();
        // The spacer above the new row shows only when the list already ends with a message and
        // the new one is incoming; otherwise the row is drawn tight.
        MessageSynchEntity last = cnt == 0 ? null : listViewHelper.getDataSource().get(cnt - 1).getMessage();
        if (last != null && newMessage.incoming)
            newItem.noSpace = false;
        else
            newItem.noSpace = true;

        // Walks back from the end to the last row older than the new message and inserts right
        // after it. With no older row it goes to position 0. Example: row times 5, 9, 12 and new
        // time 10 give position 2.
        for (int i = listViewHelper.getDataSource().size() - 1; i >= 0; i--) {
            MessageSynchEntity message = listViewHelper.getDataSource().get(i).getMessage();
            if (message != null && message.time < newMessage.time) {
                insertPosition = i + 1;
                break;
            }
        }
        listViewHelper.getDataSource().add(insertPosition, newItem);
        listViewHelper.refresh();

        setMessageSendTime(0);
        messageEditText.setText("");
        updateCommandButtons("");
        GUIUtils.hideKeyboard(messageEditText);

        // Copied to a final variable for the lambda; after 500 ms it smooth-scrolls to the row
        // after the insert, and scrollToBottom clamps that to the last index.
        final int bottomPosition = insertPosition;
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(() -> scrollToBottom(true, bottomPosition + 1), 500);
        PaymentLogic.checkOnSaveMessage();

    }

    /**
     * Empty text is refused silently. Text still holding unresolved template fields is refused
     * with a long snackbar.
     */
    private boolean validateSendText(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        if (SmsHelper.hasTemplateFields(text)) {
            GUIUtils.makeSnack(messageEditText, R.string.invalid_send_text, Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void updateCommandButtons(String str) {
        boolean empty = TextUtils.isEmpty(str);
        sendImageView.setVisibility(empty ? View.GONE : View.VISIBLE);
        selectTemplateImageView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * With no templates saved, it opens the template list editor instead of the picker.
     */
    @OnClick(R.id.selectTemplateImageView)
    public void onSelectTemplateClick(View v) {
        List<SmsTemplateEntity> all = SmsTemplateEntity.getAll();
        if (all.size() == 0) {
            Intent i = new Intent(getActivity(), PlainListActivity.class);
            i.putExtra("kind", PlainListActivity.KIND_SMS_TEMPLATE);
            getActivity().startActivity(i);
            return;
        }

        SelectSmsTemplateDialog.chooseTemplate(getActivity(), entity -> setInputResult(entity), null);

    }

    /**
     * Fills the template body (its subtitle) with the current client's data and replaces the whole
     * input with it.
     */
    private void setInputResult(SmsTemplateEntity entity) {
        String fromTemplate = SmsHelper.getTextFromTemplateWithClient(entity.getSubtitle(), getCurrentEntity(), null);
        messageEditText.setText(fromTemplate);
    }

    /**
     * Builds a multi-select of channels, each ticked if the current tag value includes its pipe.
     * SMS and email come first when available, then the active channels from settings except ids
     * 1, 2, and 64 while SMS is on. The picked ids are summed into the new channel value.
     */
    @OnClick(R.id.channelButton)
    public void onChannelButtonClick(View v) {

        ArrayList<Pair<Integer, String>> payLoad = new ArrayList<>();

        List<Boolean> enabled = new ArrayList<>();
        int channel = (Integer) channelButton.getTag();

        boolean canSendSMS = MessageServices.isSMSSettingOn();
        if (canSendSMS) {
            payLoad.add(new Pair(MessageSynchEntity.PIPE_SMS, MessageSynchEntity.getPipeString(MessageSynchEntity.PIPE_SMS)));
            enabled.add(MessageServices.usesPipe(channel, MessageSynchEntity.PIPE_SMS));
        }
        if (MessageServices.canUseAutoEmail()) {
            payLoad.add(new Pair(MessageSynchEntity.PIPE_EMAIL, MessageSynchEntity.getPipeString(MessageSynchEntity.PIPE_EMAIL)));
            enabled.add(MessageServices.usesPipe(channel, MessageSynchEntity.PIPE_EMAIL));
        }

        ArrayList<SimplePlainListEntity> listItems = (ArrayList<SimplePlainListEntity>) SettingsServices.getActiveMessageChannelsOrder();
        for (SimplePlainListEntity entity : listItems) {
            if (1 != entity.id
                    && 2 != entity.id
                    && !(64 == entity.id && canSendSMS)) {

                // Pair is used raw here, so the element types are not checked by the compiler.
                payLoad.add(new Pair(entity.id, entity.getTitle()));
                enabled.add(MessageServices.usesPipe(channel, entity.id));
            }
        }

        CustomAlertDialog<Pair<Integer, String>> dlg = new CustomAlertDialog<>();
        dlg.setUp(getActivity(), payLoad, (pair, itemView) -> {

            TextView textView = itemView.findViewById(R.id.titleTextView);
            textView.setText(pair.second);

            textView = itemView.findViewById(R.id.subtitleTextView);
            // Only the entry with id 0 gets a subtitle, the "all messengers" text.
            textView.setVisibility(pair.first == 0 ? View.VISIBLE : View.GONE);
            if (pair.first == 0)
                textView.setText(getContext().getString(R.string.messenger_all));

        }, result -> {
            // Cancelling or picking nothing keeps the current channels.
            if (result == null || result.size() <= 0)
                return;

            // The ids are added together into one value. Example: picking ids 4 and 8 gives 12.
            int newValue = 0;
            for (Pair<Integer, String> oneResult : result) {
                newValue += oneResult.first;
            }

            setMessageTargetChannels(newValue);

        }
        );

        dlg.show();

    }

    /**
     * Holds the views of one list row so they are looked up once per recycled view; both message
     * texts allow tapping links.
     */
    public class ViewHolder {
        View incomeLayout, outcomeLayout, sentStatusImageView;
        TextView dividerText, incomeText, outcomeText, incomeTime, outcomeTime;
        View dividerLayout;
        View statusButton, gotoItemButton, waitItemButton;
        ImageView statusImageView;
        View spacer;

        public ViewHolder(View convertView) {
            dividerLayout = convertView.findViewById(R.id.dividerLayout);
            dividerText = convertView.findViewById(R.id.dividerText);

            incomeLayout = convertView.findViewById(R.id.incomeLayout);
            outcomeLayout = convertView.findViewById(R.id.outcomeLayout);

            incomeText = convertView.findViewById(R.id.incomeTextView);
            incomeText.setLinksClickable(true);

            outcomeText = convertView.findViewById(R.id.outcomeTextView);
            outcomeText.setLinksClickable(true);

            incomeTime = convertView.findViewById(R.id.incomeTime);
            outcomeTime = convertView.findViewById(R.id.outcomeTime);
            sentStatusImageView = convertView.findViewById(R.id.sentStatusImageView);
            gotoItemButton = convertView.findViewById(R.id.gotoItemButton);
            waitItemButton = convertView.findViewById(R.id.waitItemButton);
            statusButton = convertView.findViewById(R.id.statusButton);
            statusImageView = convertView.findViewById(R.id.statusImageView);

            spacer = convertView.findViewById(R.id.spacer);
        }

    }

    /**
     * Reuses the holder kept under itemHolderTag and stores the item under itemValueTag. A row
     * without a message is returned unchanged, so a recycled view keeps its earlier content.
     * Divider rows show only the message text; other rows fill the incoming or outgoing bubble.
     */
    private View onGetChildView(int position, ClientMessageListItem item, View convertView, boolean isEditMode) {
        final ViewHolder holder;
        Object tag = convertView.getTag(R.string.itemHolderTag);
        if (!(tag instanceof ViewHolder)) {
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.itemHolderTag, holder);

        } else {
            holder = (ViewHolder) tag;

        }

        convertView.setTag(R.string.itemValueTag, item);

        boolean isDivider = item.getItemType() == 1;

        final MessageSynchEntity message = item.getMessage();
        if (message == null)
            return convertView;

        holder.incomeLayout.setVisibility(!isDivider && message.incoming ? View.VISIBLE : View.GONE);
        holder.outcomeLayout.setVisibility(!isDivider && !message.incoming ? View.VISIBLE : View.GONE);
        holder.dividerLayout.setVisibility(isDivider ? View.VISIBLE : View.GONE);
        if (isDivider)
            holder.dividerText.setText(message.getText());
        else {
            TextView textView = message.incoming ? holder.incomeText : holder.outcomeText;
            TextView timeView = message.incoming ? holder.incomeTime : holder.outcomeTime;

            textView.setText(message.getFullText(true, message.time));
            // Counts as planned if not yet at the minimal sent status and not waiting for
            // telephony confirmation, or if it failed. This is derived from the message itself,
            // separate from item.isPlanned.
            boolean isPlanned = (message.status < MessageSynchEntity.STATUS_MINIMAL_SENT && message.errorCode != MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET) || message.isFailed();

            // Planned messages show their planned pipes for the current client, others their sent
            // pipes, with the time on a second line.
            timeView.setText((isPlanned ? message.getPlannedPipeString(getCurrentEntity()) : message.getSentPipesString())
                    + "\n" + DateUtils.toTimeString(message.time));

            holder.sentStatusImageView.setVisibility(message.status == MessageSynchEntity.STATUS_DELIVERED ? View.VISIBLE : View.GONE);

            boolean isInPast = message.time < System.currentTimeMillis();

            // The status button marks an outgoing message whose time has passed but that is still
            // planned or failed.
            boolean showStatus = !message.incoming && isPlanned && isInPast;
            holder.statusButton.setVisibility(showStatus ? View.VISIBLE : View.GONE);
            holder.statusButton.setTag(item);

            // The waiting look is for planned items still in the future; a shown status button
            // turns it off.
            boolean italicIt = item.isPlanned && !isInPast;

            if (showStatus)
                italicIt = false;

            if (message.isFailed())
                holder.statusImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.ddanger));
            else
                holder.statusImageView.clearColorFilter();

            // Shown only for outgoing rows linked to an entity (entityId set) that are neither
            // waiting nor flagged with a status.
            holder.gotoItemButton.setVisibility(!italicIt && !showStatus && !message.incoming && !TextUtils.isEmpty(message.entityId) ? View.VISIBLE : View.GONE);
            holder.waitItemButton.setVisibility(italicIt ? View.VISIBLE : View.GONE);

            holder.gotoItemButton.setTag(item);
            // The tag only serves as a null guard; the entity opened comes from the captured item.
            holder.gotoItemButton.setOnClickListener(view -> {
                ClientMessageListItem itemm = (ClientMessageListItem) view.getTag();
                if (itemm == null) return;
                openTargetEntity(item.getMessage().entityId);
            });

            // The wait button simply repeats the go-to button's click.
            holder.waitItemButton.setOnClickListener(view -> {
                holder.gotoItemButton.performClick();
            });


            holder.statusButton.setOnClickListener(view -> {
                ClientMessageListItem itemm = (ClientMessageListItem) view.getTag();
                if (itemm == null) return;
                MessageSynchEntity messageSynchEntity = item.getMessage();
                showMessageInfo(getActivity(), messageSynchEntity);
            });

            holder.spacer.setVisibility(item.noSpace ? View.GONE : View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Shows a dialog about a message's delivery. If it has no error code, the last saved SMS send
     * error is written into the entity. The text defaults to "delivered" for delivered messages
     * and is replaced by "sent", "missed", or the error text, in that order of checks. Any pipe
     * change note is appended. Nothing is shown when the text stays empty.
     */
    public static void showMessageInfo(Activity activity, MessageSynchEntity messageSynchEntity) {
        if (messageSynchEntity == null || activity == null)
            return;


        if (messageSynchEntity.errorCode == MessageSynchEntity.ERROR_CODE_NONE)
            messageSynchEntity.errorCode = ExtendedPreferences.getInt("LAST_SMS_SEND_ERROR", 0);

        String text = messageSynchEntity.status == MessageSynchEntity.STATUS_DELIVERED ? activity.getString(R.string.sms_delivered) : "";

        if (messageSynchEntity.status == MessageSynchEntity.STATUS_SENT)
            text = activity.getString(R.string.sms_sent);
        else if (messageSynchEntity.status == MessageSynchEntity.STATUS_FAILED_MISSED)
            text = activity.getString(R.string.actions_title_tasks_missed);
        else if (!TextUtils.isEmpty(messageSynchEntity.getErrorString(activity)))
            text = messageSynchEntity.getErrorString(activity);

        String pipes = "";
        if (!TextUtils.isEmpty(messageSynchEntity.getChangePipeString())) {
            pipes = "\n" + activity.getString(R.string.messengers) + "\n" + messageSynchEntity.getChangePipeString();
            text += pipes;
        }
        if (!TextUtils.isEmpty(text)) {
            new UserDialog()
                    .setShowImage(false)
                    .setCancelable(true)
                    .show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, text, null, true);

            TrackUtils.onActionSpecial(activity, "SendMessageError", "code", "" + messageSynchEntity.errorCode);
        }
    }

    /**
     * Tries a booking first. If none has this id, it opens a client date with that id, if one
     * exists. Before a booking opens, the client must pass validateData and is saved, so unsaved
     * client edits are not lost when leaving.
     */
    private void openTargetEntity(String entityId) {
        BookingSynchEntity booking = BookingDA.getInstance().getById(entityId);
        if (booking == null || booking.id == null) {
            ClientDateSynchEntity dateEntity = ClientDatesDA.getInstance().getById(entityId);
            if (dateEntity != null)
                openDate(dateEntity);
            return;
        }

        if (((ClientEditActivity) getActivity()).validateData()) {
            ((ClientEditActivity) getActivity()).saveData(false);

            Intent i = new Intent(getContext(), EventActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("booking", booking);
            i.putExtra("bookingBundle", bundle);
            i.putExtra("suppressClientEdit", "1");

            startActivityForResult(i, OPEN_EVENT);
        }
    }

    private void openDate(ClientDateSynchEntity dateEntity) {
        Intent intent = new Intent(getContext(), ClientDateEditActivity.class);
        intent.putExtra("entity", dateEntity);
        intent.putExtra("client", getCurrentEntity());
        startActivityForResult(intent, WISH_EDIT_ACTIVITY);

    }

    /**
     * Rebuilds the list in this order: stored and device messages plus planned ones, sort,
     * de-duplicate, add dividers, bind. It then resets the channel button to the first auto
     * messenger and scrolls to the first future row.
     */
    public void loadData() {
        if (listViewHelper == null)
            return;

        List<ClientMessageListItem> source = loadSentMessages();
        source.addAll(loadPlannedData());
        // Sorts ascending by message time; equal times keep their relative order because the sort
        // is stable.
        if (source.size() > 1)
            Collections.sort(source, (o1, o2) -> o1.getMessage().time > o2.getMessage().time ? 1 : o1.getMessage().time < o2.getMessage().time ? -1 : 0);

        Boolean wasIncoming = null;
        long lastFilteredTime = 0;
        String lastFilteredText = null;

        // Walks from newest to oldest and compares each row with the last row kept. A row is
        // dropped when it has the same direction, is less than 30 s apart, and has the same full
        // text with all whitespace removed. Example: outgoing "Hi there" at 10:00:20 and "Hithere"
        // at 10:00:05 keep only the later one.
        for (int i = source.size() - 1; i >= 0; i--) {
            ClientMessageListItem anItem = source.get(i);
            // hide message duplicates
            if (wasIncoming != null && wasIncoming == anItem.getMessage().incoming
                    && Math.abs(lastFilteredTime - anItem.getMessage().time) < 30000L
                    && TextUtils.equals(lastFilteredText, anItem.getMessage().getFullText().replaceAll("\\s", ""))) {

                source.remove(i);

            } else {
                lastFilteredTime = anItem.getMessage().time;
                lastFilteredText = anItem.getMessage().getFullText().replaceAll("\\s", "");
                wasIncoming = anItem.getMessage().incoming;
            }
        }

        int threeIndex = fitItemsUI(source);

        listViewHelper.setDataSource(source);

        // Each reload replaces any channel choice the user made with the first auto messenger.
        updateChannelButton(MessageServices.getFirstAutoMessengerId());
        loadDataTimestamp = System.currentTimeMillis();

        scrollToBottom(false, threeIndex);
    }

    /**
     * Clamps the index to the last row, then either animates or jumps.
     */
    private void scrollToBottom(boolean scrollToBottom, int threeIndex) {
        List<ClientMessageListItem> dataSource = listViewHelper.getDataSource();
        if (threeIndex > dataSource.size() - 1)
            threeIndex = dataSource.size() - 1;

        if (scrollToBottom)
            listViewHelper.listView.smoothScrollToPosition(threeIndex);
        else
            listViewHelper.listView.scrollToPosition(threeIndex);
    }

    /**
     * Rebuilds the list with a divider before the first message of each day. It sets noSpace on a
     * message that follows one in the same direction. It returns the index just after the last row
     * timed before now. Example: [divider, past, past, future] returns 3, the first future row.
     */
    private int fitItemsUI(List<ClientMessageListItem> source) {
        List<ClientMessageListItem> actualDataSource = new ArrayList<>();

        Boolean lastWasIncoming = null;
        long lastScanItemTicks = 0;
        for (ClientMessageListItem item : source) {
            //collapsing neighboring messages
            if (lastWasIncoming != null && (item.getMessage().incoming == lastWasIncoming))
                item.noSpace = true;

            //date separators...
            long ticks = DateUtils.getDayStart(item.getMessage().time);
            // The first message always gets a divider, because the running day start begins at 0.
            if (ticks != lastScanItemTicks) {
                actualDataSource.add(ClientMessageListItem.createDivider(getContext(), ticks));
            }
            actualDataSource.add(item);
            lastWasIncoming = item.getMessage().incoming;
            lastScanItemTicks = ticks;
        }

        source.clear();
        source.addAll(actualDataSource);

        long now = System.currentTimeMillis();
        int result = 0;
        for (int i = source.size() - 1; i >= 0; i--) {
            ClientMessageListItem item = source.get(i);
            if (item.getMessage().time < now) {
                result = i + 1;
                break;
            }
        }

        return result;
    }

    /**
     * When settings enable no pipes, the button is hidden and the channel value set to 0.
     * Otherwise it shows autoChannel.
     */
    private void updateChannelButton(int autoChannel) {
        int enabledChannels = MessageServices.getPipesFromSettings();
        if (enabledChannels == 0) {
            channelButton.setVisibility(View.GONE);
            setMessageTargetChannels(enabledChannels);
            return;
        }

        channelButton.setVisibility(View.VISIBLE);
        setMessageTargetChannels(autoChannel);
    }

    /**
     * The tag is the channel value that sending and the channel dialog read back.
     */
    private void setMessageTargetChannels(int autoChannel) {
        channelButton.setText(MessageSynchEntity.getPipeString(autoChannel, 2));
        channelButton.setTag(autoChannel);
    }

    /**
     * Collects messages that are already due: the client's stored messages with times up to now
     * and the device SMS for the client's phones. Telegram messages are added when Telegram is on.
     */
    private List<ClientMessageListItem> loadSentMessages() {
        List<ClientMessageListItem> result = new ArrayList<>();

        // Status refresh from the phone is attempted only when this device can send and
        // isGnomPhoneSmsApiInstalled returns 0.
        boolean useLocalSMSIntegration =
                DeviceServices.canSendMessagesFromThisDevice()
                        && PhoneUtils.isGnomPhoneSmsApiInstalled(getActivity()) == 0;

        long now = System.currentTimeMillis();
        List<MessageSynchEntity> sentMessages = new MessageServices().getClientMessages(getCurrentEntity().id);
        for (MessageSynchEntity item : sentMessages) {
            if (item.time > now)
                continue;
            if (useLocalSMSIntegration) {
                PhoneUtils.tryUpdateMessageStatus(getContext(), null, item);
            }

            result.add(new ClientMessageListItem(item));
        }

        String[] phones = getCurrentEntity().getAllPhones();
        if (phones != null && phones.length != 0) {
            ArrayList<MessageSynchEntity> messages = PhoneUtils.getLastSmsByPhone(getContext(), phones);
            String phoneConfirmationText = getString(R.string.gg_phone_confirmation_text);
            for (MessageSynchEntity message : messages) {
                // Skips device SMS with no text and those containing the phone confirmation text.
                if (message.getText() == null || message.getText().contains(phoneConfirmationText))
                    continue;
                result.add(new ClientMessageListItem(message));
            }

            if (MessageServices.useTelegram()) {
                List<MessageSynchEntity> telegrams = PhoneUtils.getClientTelegramMessages(getContext(), getCurrentEntity(), phones);
                for (MessageSynchEntity message : telegrams) {
                    if (message.time > now)
                        continue;
                    result.add(new ClientMessageListItem(message));
                }
            }

        }

        return result;
    }

    /**
     * Marks each item as planned, which enables the Edit menu entry and the waiting look for
     * future rows.
     */
    private List<ClientMessageListItem> loadPlannedData() {
        List<MessageSynchEntity> source = MessageServices.loadPlannedMessages(getCurrentEntity());
        List<ClientMessageListItem> result = new ArrayList<>();
        for (MessageSynchEntity item : source) {
            ClientMessageListItem viewItem = new ClientMessageListItem(item);
            viewItem.isPlanned = true;
            result.add(viewItem);
        }
        return result;
    }

}
