/*
 * Shows a client's message history as a chat list and lets the user write, schedule, route, attach
 * files to and send new messages. loadData asks the ViewModel to load messages, and its LiveData
 * delivers them to messagesObserver. There fitItemsUI adds day dividers and spacing flags before
 * onGetChildView renders each row. The first load waits until the fragment is both started and
 * visible; later reloads come from onResume, sends, context-menu actions and a shared-preference
 * key. Composer state lives in view tags: channelButton holds the channel value, timerTextView the
 * scheduled send time (0 means none) and attachBtn a cancel marker, while currentMessage holds the
 * draft that attachments belong to.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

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
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.ManualSendMsgService;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;
import guru.gnom_dev.ui.fragments.GnomFragment;
import guru.gnom_dev.ui.fragments.IPagedFragment;
import guru.gnom_dev.view_model.ClientEditMessagesViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClientEditMessagesFragment extends GnomFragment implements IPagedFragment {
    @BindView(R.id.channelButton)
    TextView channelButton;
    @BindView(R.id.attachImageView)
    ImageView attachBtn;
    @BindView(R.id.filesGridLayout)
    ViewGroup filesGridLayout;
    @BindView(R.id.mainScrollView)
    DraggableRecyclerView mainScrollView;
    @BindView(R.id.timerImageView)
    ImageView timerImageView;
    @BindView(R.id.timerTextView)
    TextView timerTextView;
    @BindView(R.id.selectTemplateImageView)
    ImageView selectTemplateImageView;
    @BindView(R.id.delayedMessageTxt)
    TextView delayedMessageTxt;
    @BindView(R.id.sendImageView)
    ImageView sendImageView;
    @BindView(R.id.messageEditText)
    AppCompatAutoCompleteTextView messageEditText;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.imagesPanel)
    ViewGroup imagesPanel;
    @BindView(R.id.attachedContainer)
    ViewGroup attachedContainer;
    @BindView(R.id.optionsButton)
    View optionsButton;
    @BindView(R.id.optionsPanel)
    View optionsPanel;

    /**
     * Values that identify context-menu entries; fillContextMenuItems creates them and
     * onContextMenuSelected switches on them.
     */
    private static final int MENU_VALUE_EDIT = 10;
    private static final int MENU_VALUE_COPY = 11;
    private static final int MENU_VALUE_DELETE = 12;
    private static final int MENU_VALUE_SEND_NOW = 13;
    private static final int MENU_VALUE_DELETE_PACK = 15;
    private DraggableRecyclerViewBasedActivityHelper<ClientMessageListItem> listViewHelper;
    private ImageViewerHelper imageViewHelper;
    /**
     * Request codes for startActivityForResult. They are a separate namespace from the menu
     * values, so OPEN_EVENT sharing 10 with MENU_VALUE_EDIT causes no clash.
     */
    private static final int OPEN_EVENT = 10;
    private static final int WISH_EDIT_ACTIVITY = 20;

    /**
     * Time of the last delivered data load, or 0 before the first one; onResume uses it to
     * throttle reloads.
     */
    private long loadDataTimestamp = 0;
    /**
     * These two flags together gate the first load: firstLoadData runs from whichever of onStart
     * or setUserVisibleHint makes both true.
     */
    private boolean isVisibleFragment;
    private boolean isStartedFragment;
    /**
     * Draft message that picked attachments are bound to. It is created lazily by
     * initAttachedPanel and reused by onSendMessageClick when present.
     */
    private MessageSynchEntity currentMessage = null;
    /**
     * Fixed once in onCreate, so a change in the business state takes effect only when the
     * fragment is created again.
     */
    private boolean canUseAttachments;
    private List<SmsTemplateEntity> messageTemplateList;
    private ClientEditMessagesViewModel viewModel;


    /**
     * fitItemsUI rewrites the list in place, so it must run before setDataSource for the dividers
     * and noSpace flags to reach the adapter. Each load also resets the channel to the first auto
     * messenger, so a channel picked earlier does not survive a reload.
     */
    private final Observer<List<ClientMessageListItem>> messagesObserver = itemsList -> {
        int lastReadItemIndex = fitItemsUI(itemsList);

        listViewHelper.setDataSource(itemsList);

        updateChannelButton(MessageServices.getFirstAutoMessengerId());

        loadDataTimestamp = System.currentTimeMillis();

        scrollToBottom(false, lastReadItemIndex);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Responds only to the "msg_updated" key. The value "new_message" triggers a full reload. Any
     * non-empty value is also used as a message id, so that single row is refreshed from the
     * database. Exceptions are logged rather than thrown, because the listener runs outside normal
     * UI flow.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sharedPreferences, s) -> {
        try {
            switch (s) {
                case "msg_updated":
                    String val = ExtendedPreferences.get("msg_updated", "");
                    if ("new_message".equals(val)) {
                        loadData();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        updateOneMessage(val);
                    }
                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    };

    /**
     * Scans the shown rows linearly and replaces the first row whose message id matches with a
     * fresh copy from MessageDA. It then redraws the list; if no row matches, nothing changes.
     */
    private void updateOneMessage(String id) {
        for (ClientMessageListItem item : listViewHelper.getDataSource()) {
            if (item.getMessage() != null && TextUtils.equals(id, item.getMessage().getId())) {
                item.setMessage(MessageDA.getInstance().getMessageById(id));
                listViewHelper.refresh();
                return;
            }
        }
    }

    /**
     * Only afterTextChanged does anything: it switches the send, template and delayed-label
     * controls to match the current text.
     */
    private TextWatcher messageTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateCommandButtons(editable.toString());
        }
    };
    private PlainEntitySearchHelper titleSearchHelper;

    @Override
    protected void onHandleArguments(Bundle arguments) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing null follows the same call used in onViewCreated for the template search helper.
        canUseAttachments = PaymentLogic.canUseBusiness(null);

        viewModel = new ViewModelProvider(this).get(ClientEditMessagesViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStartedFragment = true;

        // The page may become visible before it is started; in that case setUserVisibleHint has
        // already set the flag and the load starts here.
        if (isVisibleFragment) {
            firstLoadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        try {
            // The observer is bound to the view lifecycle, and onDestroyView also removes it
            // explicitly. A recreated view therefore never has two observers attached.
            viewModel.getMessagesLiveData().observe(getViewLifecycleOwner(), messagesObserver);

            // Paired with the unregister call in onDestroyView, so the preference listener lives
            // exactly as long as the view.
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);

            TrackUtils.onActionSpecial(this, "MessagesFragmentCreate");
            return inflater.inflate(R.layout.fragment_messages, group, false);
        } catch (Exception err) {
            ErrorServices.save(err);
            // Returning null leaves the fragment without a view. The finally block still records
            // the completion event.
            return null;
        } finally {
            TrackUtils.onActionSpecial(this, "MessageFragmentCreateDone");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only if at least one load has finished and more than 5000 ms have passed since.
        // For example, a load at t=0 followed by a resume at t=3000 is skipped, while a resume at
        // t=6000 reloads.
        if (loadDataTimestamp != 0 && System.currentTimeMillis() - loadDataTimestamp > 5000) {
            loadData();
        }
    }

    private View onGetChildView(int index, ClientMessageListItem item, View view, boolean isSelected) {
        ViewHolder viewHolder;
        // The holder is cached in a view tag so recycled rows skip the findViewById lookups; the
        // item itself goes into a second tag for later lookup.
        if (!(view.getTag(R.string.itemHolderTag) instanceof ViewHolder)) {
            viewHolder = new ViewHolder(view);
            view.setTag(R.string.itemHolderTag, viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag(R.string.itemHolderTag);
        }

        view.setTag(R.string.itemValueTag, item);

        // Item type 1 marks a date divider as built by fitItemsUI. Dividers reuse the message slot
        // only for their label text.
        boolean isDivider = (item.getItemType() == 1);
        MessageSynchEntity message = item.getMessage();

        if (message == null) {
            return view;
        }

        viewHolder.incomeLayout.setVisibility(!isDivider && message.incoming ? View.VISIBLE : View.GONE);
        viewHolder.outcomeLayout.setVisibility(!isDivider && !message.incoming ? View.VISIBLE : View.GONE);
        viewHolder.dividerLayout.setVisibility(isDivider ? View.VISIBLE : View.GONE);

        if (isDivider) {
            viewHolder.dividerText.setText(message.getText());
        } else {
            TextView textView = message.incoming ? viewHolder.incomeText : viewHolder.outcomeText;
            TextView timeView = message.incoming ? viewHolder.incomeTime : viewHolder.outcomeTime;
            textView.setText(message.getFullText(true, message.time));

            // By operator precedence this reads as (not yet at the minimal sent status and not
            // waiting for telephony confirmation) or already failed. Planned rows then show the
            // planned channels, and others show the channels actually used.
            boolean isPlanned = message.status < MessageSynchEntity.STATUS_MINIMAL_SENT && message.errorCode != MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET || message.isFailed();
            timeView.setText((isPlanned ? message.getPlannedPipeString(getCurrentEntity()) : message.getSentPipesString()) + "\n" + DateUtils.toTimeString(message.time));

            viewHolder.sentStatusImageView.setVisibility(message.status == MessageSynchEntity.STATUS_DELIVERED ? View.VISIBLE : View.GONE);

            boolean isPast = message.time < System.currentTimeMillis();
            // A resend is offered only for outgoing messages that are still planned but whose send
            // time has already passed.
            boolean canResendNow = !message.incoming && isPlanned && isPast;
            boolean isFailed = message.status == MessageSynchEntity.STATUS_FAILED_FILE;
            viewHolder.statusButton.setVisibility(canResendNow || isFailed ? View.VISIBLE : View.GONE);
            viewHolder.statusButton.setTag(item);

            // A waiting icon appears for items flagged planned whose time is still ahead.
            // Resendable rows never show it, because the status button takes that place.
            boolean isSimplePlanned = item.isPlanned && !isPast;
            if (canResendNow) {
                isSimplePlanned = false;
            }

            if (message.isFailed()) {
                viewHolder.statusImageView.setColorFilter(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.error)));
            } else {
                viewHolder.statusImageView.clearColorFilter();
            }

            viewHolder.attachedImg.setVisibility(message.hasFiles() ? View.VISIBLE : View.GONE);

            // The go-to button appears only on outgoing, non-waiting, non-resendable rows that
            // reference an entity id.
            viewHolder.gotoItemButton.setVisibility(!isSimplePlanned && !canResendNow && !message.incoming && !TextUtils.isEmpty(message.entityId) ? View.VISIBLE : View.GONE);
            viewHolder.waitItemButton.setVisibility(isSimplePlanned ? View.VISIBLE : View.GONE);

            viewHolder.gotoItemButton.setTag(item);
            // Listeners are set again on every bind because row views are recycled across
            // different items.
            viewHolder.gotoItemButton.setOnClickListener(v -> {
                ClientMessageListItem tmpItem = (ClientMessageListItem) v.getTag();
                if (tmpItem != null) {
                    openTargetEntity(item.getMessage().entityId);
                }
            });

            // The waiting icon reuses the go-to action, so both open the linked entity.
            viewHolder.waitItemButton.setOnClickListener(v -> {
                viewHolder.gotoItemButton.performClick();
            });

            viewHolder.statusButton.setOnClickListener(v -> {
                ClientMessageListItem tmpItem = (ClientMessageListItem) v.getTag();
                if (tmpItem != null) {
                    MessageSynchEntity m = item.getMessage();
                    ClientEditMessagesFragment.showMessageInfo(getActivity(), m);
                }
            });

            // noSpace is set by fitItemsUI for consecutive messages in the same direction, which
            // packs them without a gap.
            viewHolder.spacer.setVisibility(item.noSpace ? View.GONE : View.VISIBLE);
        }

        return view;
    }

    /**
     * Builds a status or error explanation and shows it in a dialog, logging the error code when a
     * dialog is shown. The passed message is changed: an ERROR_CODE_NONE code is replaced by the
     * last stored SMS send error, or 0.
     */
    public static void showMessageInfo(Activity context, MessageSynchEntity m) {
        if (m == null || context == null) {
            return;
        }

        if (m.errorCode == MessageSynchEntity.ERROR_CODE_NONE) {
            m.errorCode = ExtendedPreferences.getInt("LAST_SMS_SEND_ERROR", 0);
        }
        String extendedMessage = "";
        String errorDescr = "";
        // The delivered text survives only if the else branch below finds no missed status and an
        // empty error string, since a delivered status is not STATUS_SENT.
        if (m.status == MessageSynchEntity.STATUS_DELIVERED) {
            errorDescr = context.getString(R.string.sms_delivered);
        }

        if (m.status == MessageSynchEntity.STATUS_SENT) {
            errorDescr = context.getString(R.string.sms_sent);
        } else {
            if (m.status == MessageSynchEntity.STATUS_FAILED_MISSED) {
                errorDescr = context.getString(R.string.actions_title_tasks_missed);
            } else if (!TextUtils.isEmpty(m.getErrorString(context))) {
                errorDescr = m.getErrorString(context);
            }
        }

        // When there is a channel-change description, it follows the status text after a blank
        // line.
        if (!TextUtils.isEmpty(m.getChangePipeString())) {
            extendedMessage = errorDescr + "\n\n" + m.getChangePipeString();
        } else {
            extendedMessage = errorDescr;
        }

        if (!TextUtils.isEmpty(extendedMessage)) {
            new UserDialog().setShowImage(false).setCancelable(true)
                    .show(context, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, extendedMessage, null, true);

            TrackUtils.onActionSpecial(context, "SendMessageError", "code", "" + m.errorCode);
        }
    }

    /**
     * The id is first looked up as a booking and then as a client date; if neither exists, nothing
     * opens. Opening a booking requires the host ClientEditActivity to validate, and the client is
     * saved first so the event screen sees current data.
     */
    private void openTargetEntity(String targetId) {
        BookingSynchEntity guest = BookingDA.getInstance().getById(targetId);

        if (guest != null && guest.id != null) {
            if (((ClientEditActivity) getActivity()).validateData()) {
                ((ClientEditActivity) getActivity()).saveData(false);

                Intent param = new Intent(getContext(), EventActivity.class);

                Bundle bookingBundle = new Bundle();
                bookingBundle.putParcelable("booking", guest);
                param.putExtra("bookingBundle", bookingBundle);

                // This extra is passed as the string "1" rather than a boolean.
                param.putExtra("suppressClientEdit", "1");

                startActivityForResult(param, OPEN_EVENT);
            }
        } else {
            ClientDateSynchEntity date = ClientDatesDA.getInstance().getById(targetId);

            if (date != null) {
                Intent param = new Intent(getContext(), ClientDateEditActivity.class);
                param.putExtra("entity", date);
                param.putExtra("client", getCurrentEntity());
                startActivityForResult(param, WISH_EDIT_ACTIVITY);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list helper owns the RecyclerView; rows are drawn by onGetChildView, and long-press
        // menus come from the two context-menu methods.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(getActivity(), R.layout.item_messages_list);
        listViewHelper.setUp((ViewGroup) view);

        listViewHelper.setChildViewFactory(this::onGetChildView);
        listViewHelper.setContextMenuListener(this::fillContextMenuItems, this::onContextMenuSelected);

        // When the list's bottom edge moves up, it scrolls to the last item once the relayout has
        // settled.
        listViewHelper.listView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The 100 ms delay lets the list finish relayout before it scrolls.
            if (bottom < oldBottom) {
                listViewHelper.listView.postDelayed(() -> {
                    scrollToBottom(false, listViewHelper.getDataSource().size() - 1);
                }, 100);
            }
        });

        // The input grows to at most 12 lines.
        messageEditText.setMaxLines(12);
        messageEditText.addTextChangedListener(messageTextChangeListener);

        if (PaymentLogic.canUseBusiness(null)) {
            // Typed-text template suggestions are wired up only for business users; selecting one
            // replaces the input with the filled template.
            titleSearchHelper = new PlainEntitySearchHelper(messageEditText, 2,
                    (str) -> getMessageTemplatesByTypedText(str),
                    (item) -> onTemplateSelected((SmsTemplateEntity) item, messageEditText));
        }

        // While the page is still hidden, the bar is shown ahead of time so it is already spinning
        // when the first load starts.
        if (progressBar != null && !isVisibleFragment) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisibleFragment = isVisibleToUser;
        // Handles the case where the fragment is already started when it becomes visible; onStart
        // handles the opposite order.
        if (isStartedFragment && isVisibleToUser) {
            firstLoadData();
        }
    }

    private void firstLoadData() {
        // Loads only when no messages are held yet, so switching back to this page does not reload
        // existing data.
        if (!isHasMessagesData()) {
            initToolbar();
        }
    }

    private void onTemplateSelected(SmsTemplateEntity templateEntity, AppCompatAutoCompleteTextView autocomplete) {
        setInputResult(templateEntity);
    }


    /**
     * Case-insensitive substring match on the title, using the default locale. Templates with a
     * null title are skipped, and an empty string matches every titled template.
     */
    private List<PlainListEntityBase> getMessageTemplatesByTypedText(String s) {
        List<PlainListEntityBase> l = new ArrayList<>();
        String lowerText = s.toLowerCase();
        for (PlainListEntityBase i : getMessageTemplateList()) {
            if (i.getTitle() != null && i.getTitle().toLowerCase().contains(lowerText)) {
                l.add(i);
            }
        }
        return l;
    }

    /**
     * Loaded once and cached for the fragment's lifetime, so templates added later are not
     * suggested until the fragment is recreated.
     */
    private List<SmsTemplateEntity> getMessageTemplateList() {
        if (messageTemplateList == null) {
            messageTemplateList = SmsTemplateEntity.getAll();
        }
        return messageTemplateList;
    }

    /**
     * Assumes the host activity is a ClientEditActivity; any other host fails on the cast.
     */
    private ClientSynchEntity getCurrentEntity() {
        return ((ClientEditActivity) getActivity()).getClient();
    }

    @Override
    public void initToolbar() {
        // initToolbar performs the first data load for this page.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStartedFragment = false;
    }

    @Override
    public void onDestroyView() {
        // Tears down everything onCreateView and onViewCreated attached, in reverse, so nothing
        // keeps a reference to the destroyed views.
        viewModel.getMessagesLiveData().removeObserver(messagesObserver);

        if (messageEditText != null) {
            messageEditText.removeTextChangedListener(messageTextChangeListener);
        }

        if (titleSearchHelper != null) {
            titleSearchHelper.dispose();
            titleSearchHelper = null;
        }

        disposeAttachedPanel();

        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onPhoneStateListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Also called from onDestroyView; every step in disposeAttachedPanel is null-guarded, so
        // running it twice does nothing harmful.
        disposeAttachedPanel();
        super.onDestroy();
    }

    /**
     * Builds the long-press menu. Edit appears for planned items with a linked entity, and Copy
     * always. Outgoing messages add send now or send again (when this device can send), delete,
     * and delete pack when the pack holds more than one message. An exception keeps the entries
     * added before it.
     */
    private void fillContextMenuItems(ClientMessageListItem clientMessageListItem, ArrayList<Pair<Integer, String>> menuItems) {
        try {
            if (clientMessageListItem.isPlanned && clientMessageListItem.getMessage().entityId != null) {
                menuItems.add(new Pair<Integer, String>(MENU_VALUE_EDIT, getString(R.string.edit_command_text)));
            }

            menuItems.add(new Pair<Integer, String>(MENU_VALUE_COPY, getString(R.string.copy)));

            MessageSynchEntity message = clientMessageListItem.getMessage();
            if (message != null && !message.incoming) {


                if (DeviceServices.canSendMessagesFromThisDevice()) {
                    // The label reads "again" for messages already sent successfully and "now"
                    // otherwise, which matches the two branches of MENU_VALUE_SEND_NOW.
                    menuItems.add(new Pair<Integer, String>(MENU_VALUE_SEND_NOW, getString(R.string.send) + ", " + getString(message.isSentWithSuccess() ? R.string.again : R.string.now_text)));
                }
                menuItems.add(new Pair<Integer, String>(MENU_VALUE_DELETE, getString(R.string.delete)));

                if (message.packId != 0 && MessageDA.getInstance().getCountByMessagePack(message.packId) > 1) {
                    menuItems.add(new Pair<Integer, String>(MENU_VALUE_DELETE_PACK, getString(R.string.delete_message_pack)));
                }
            }
        } catch (Exception err) {

        }
    }

    /**
     * Each action ends with loadData, so the list shows the new state.
     */
    private void onContextMenuSelected(ClientMessageListItem clientMessageListItem, RecyclerListAdapter recyclerListAdapter, int value) {
        TrackUtils.onAction(this, "ContextMenu", "Val", "" + value);

        if (clientMessageListItem == null) {
            return;
        }

        MessageSynchEntity message = clientMessageListItem.getMessage();

        switch (value) {
            case MENU_VALUE_COPY:
                if (message != null && GUIUtils.copyToClipboard(getActivity(), message.getFullText())) {
                    GUIUtils.makeSnack(getActivity(), getString(R.string.text_copied));
                }
                break;

            case MENU_VALUE_SEND_NOW:
                if (!message.isSentWithSuccess()) {
                    // Not sent yet: send the existing message now
                    MessageServices.sendFutureMessageNow(getContext(), message);
                } else {
                    // Already sent: send a new copy of it
                    MessageServices.sendMessageCopyNow(getActivity(), message, getCurrentEntity());
                }

                // An SMS-channel message also starts the sync service; the manual send service is
                // started for every message.
                if (message.usesPipe(MessageSynchEntity.PIPE_SMS)) {
                    DataSynchService.start(getActivity());
                }

                ManualSendMsgService.start(getContext(), true);

                loadData();
                TrackUtils.onAction(this, "MoveToToday");
                break;

            case MENU_VALUE_EDIT:
                // The same guards as in the menu builder are checked again here, so only planned
                // items that carry a message open their entity.
                if (!clientMessageListItem.isPlanned) {
                    return;
                }
                if (message == null) {
                    return;
                }
                openTargetEntity(message.entityId);
                break;

            case MENU_VALUE_DELETE:
                // The boolean selects whether the whole message pack is deleted (true) or only
                // this message (false).
                MessageServices.delete(message, false);
                loadData();
                TrackUtils.onAction(this, "DelFromContext");
                break;

            case MENU_VALUE_DELETE_PACK:
                MessageServices.delete(message, true);
                loadData();
                TrackUtils.onAction(this, "DelPackFromContext");
                break;
        }
    }

    /**
     * Removes old dividers, marks consecutive messages in the same direction with noSpace, and
     * inserts a divider whenever the day start changes. For example, outgoing 10:00 and 11:00 on
     * day A and incoming 09:00 on day B become: divider A, msg, msg (noSpace), divider B, msg. It
     * returns the index after the last item earlier than now, or 0 if none is.
     */
    private int fitItemsUI(List<ClientMessageListItem> itemsList) {
        List<ClientMessageListItem> items = new ArrayList<>();
        Boolean prevIncoming = null;
        // Starting at 0 makes the first message always open with a divider, unless its day start
        // is itself 0.
        long prevDayMils = 0;
        for (ClientMessageListItem item : itemsList) {
            if (item.getItemType() == 1) {
                continue;
            }

            if (prevIncoming != null && item.getMessage().incoming == prevIncoming) {
                item.noSpace = true;
            }

            long itemDayMils = DateUtils.getDayStart(item.getMessage().time);
            if (itemDayMils != prevDayMils) {
                items.add(ClientMessageListItem.createDivider(getContext(), itemDayMils));
            }

            items.add(item);

            prevIncoming = item.getMessage().incoming;
            prevDayMils = itemDayMils;
        }

        // The passed list is changed in place, so the caller's reference now holds the rebuilt
        // rows.
        itemsList.clear();
        itemsList.addAll(items);

        int idx = 0;
        long now = System.currentTimeMillis();
        for (int i = itemsList.size() - 1; i >= 0; i--) {
            if (itemsList.get(i).getMessage().time < now) {
                // For five rows all in the past, this returns 5; scrollToBottom later clamps it to
                // the last index, 4.
                idx = i + 1;
                break;
            }
        }
        return idx;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (imageViewHelper != null) {
            // Picker results are forwarded to the image helper, which owns the attach flow.
            imageViewHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.optionsButton)
    public void onOptionsButtonClick(View view) {
        // A non-zero tag is a scheduled send time; toggling the options panel clears it, so a
        // hidden panel never hides an active timer.
        Long timerVal = (Long) timerTextView.getTag();
        if (timerVal == null) {
            timerVal = 0L;
        }

        if (timerVal != 0L) {
            resetTimer();
        }

        int isVisible = optionsPanel.getVisibility();
        optionsPanel.setVisibility(isVisible == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void resetTimer() {
        setMessageSendTime(0);
    }

    @OnClick(R.id.attachImageView)
    public void onAttachFile(View v) {
        // A non-empty tag is the "x" set by onImagesLoaded; in that state the button cancels by
        // rebuilding an empty panel instead of adding another file.
        if (v.getTag() != null && !v.getTag().equals("")) {
            updateAttachedPanel();
        } else {
            initAttachedPanel();

            if (imageViewHelper != null) {
                TrackUtils.onActionSpecial(this, "BtnAddFile");
                imageViewHelper.onAddPhotoButtonClick("addPicture");
                GUIUtils.hideKeyboard(messageEditText);
            }
        }
    }

    /**
     * Runs only for business users. If there is no draft, it drops any old image helper and
     * creates a draft message with the typed text, or "file" when the input is empty. The new
     * helper is bound to that draft, so picked images belong to the message that will be sent.
     */
    private void initAttachedPanel() {
        if (canUseAttachments) {
            if (imageViewHelper != null && currentMessage == null) {
                imageViewHelper.dispose();
                imageViewHelper = null;
            }

            if (currentMessage == null) {
                String text = messageEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    text = "file";
                }

                // The channel tag may still be unset if no load has finished; it is filled first,
                // because the cast below needs an Integer.
                if (channelButton.getTag() == null) {
                    updateChannelButton(MessageServices.getFirstAutoMessengerId());
                }
                int msgType = (Integer) channelButton.getTag();
                ClientSynchEntity clientEntity = getCurrentEntity();
                currentMessage = MessageServices.setupMessageFile(getActivity(), getActivity(), text, msgType, clientEntity);
            }

            if (imageViewHelper == null) {
                imageViewHelper = new ImageViewerHelper((GnomActivityBase) getActivity(), attachedContainer, 4);

                imageViewHelper.setOnImagesLoadedListener(this::onImagesLoaded)
                        .setEditable(false);

                imageViewHelper.setCurrentEntity(currentMessage).build();
                imageViewHelper.setFragment(this);
            }
        }
    }

    @OnClick(R.id.setTimerButton)
    public void onSetTimerButtonClick(View v) {
        // The button toggles: with a timer set, it clears it; otherwise it opens a date picker and
        // then a time picker.
        Long timerVal = (Long) timerTextView.getTag();
        if (timerVal == null) {
            timerVal = 0L;
        }

        if (timerVal != 0) {
            resetTimer();
        } else {
            GUIUtils.hideKeyboard(messageEditText);

            Calendar calendar = DateUtils.mkCalendar();
            long val = System.currentTimeMillis();
            calendar.setTimeInMillis(val);

            int[] vals = DateUtils.getHourAndMinute(val);

            new DatePickerDialog(
                    GUIUtils.getContextForDatePicker(getActivity()),
                    (view1, year, month, dayOfMonth) -> {
                        // DatePickerDialog reports months from 0, so the month is passed on plus
                        // one.
                        long timeTicks = DateUtils.getTicksOfDate(year, month + 1, dayOfMonth);

                        // The result is the day's ticks plus the picked time: 14:30 adds
                        // 14*3600000 + 30*60000 = 52,200,000 ms. The picker starts at the current
                        // hour and minute.
                        TimePickerDialogInterface timePickerDialog = TimePickerDialogFactory.createTimePickerDialog(getActivity(),
                                (view2, hourOfDay, minute) -> setMessageSendTime(timeTicks + (hourOfDay * 3600000L) + (minute * 60000L)),
                                vals[0], vals[1]);

                        timePickerDialog.setPermanentTitle(getString(R.string.time));
                        timePickerDialog.show();
                    },
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();

        }
        // This runs before the dialogs close; setMessageSendTime refreshes the buttons again once
        // a time is chosen.
        updateCommandButtons(messageEditText.getText().toString());
    }

    /**
     * Stores the scheduled time as a Long in the view tag, which other methods read back, with 0
     * clearing the timer. The icon is tinted with the warning color while a time is set.
     */
    private void setMessageSendTime(long l) {
        timerTextView.setVisibility(l == 0 ? View.GONE : View.VISIBLE);
        timerTextView.setText(l == 0 ? "" : DateUtils.toNoYearDateTimeString(l));
        timerTextView.setTag(l);
        timerImageView.setColorFilter(ContextCompat.getColor(getContext(), l == 0 ? GUIUtils.getThemeColor(getContext(), R.attr.fore_color_descr_def) : R.color.warning));
        updateCommandButtons(messageEditText.getText().toString());
    }

    @OnClick({R.id.sendByClientMessages, R.id.sendImageView})
    public void onSendMessageClick(View view) {
        // Pending image changes are saved first, so the draft's files are current before it is
        // sent.
        if (imageViewHelper != null) {
            imageViewHelper.saveImagesChanges();
        }

        String text = messageEditText.getText().toString();
        if (!validateSendText(text)) {
            return;
        }

        if (channelButton.getTag() == null) {
            updateChannelButton(MessageServices.getFirstAutoMessengerId());
        }
        int msgType = (Integer) channelButton.getTag();
        ClientSynchEntity clientEntity = getCurrentEntity();

        Long timer = (Long) timerTextView.getTag();
        if (timer == null) {
            timer = 0L;
        }

        // A scheduled send hides the options panel, which holds the timer control.
        if (timer != 0) {
            optionsPanel.setVisibility(View.GONE);
        }

        int lastReadItemIndex = 0;
        MessageSynchEntity newMessage = currentMessage;
        // With a draft, its files are saved together with the text, channel and timer. Otherwise a
        // plain message is created, and a null result aborts the send with the input left
        // unchanged.
        if (newMessage != null) {
            MessageServices.saveMessageFiles(getActivity(), newMessage, text, msgType, clientEntity, null, timer);
        } else {
            newMessage = MessageServices.setupNewMessage(getActivity(), getActivity(), text, msgType, clientEntity, timer);
            if (newMessage == null) {
                return;
            }
        }

        ClientMessageListItem clientMessageListItem = new ClientMessageListItem(newMessage);
        int c = listViewHelper.getDataSource().size();
        MessageSynchEntity lastMessage = c == 0 ? null : listViewHelper.getDataSource().get(c - 1).getMessage();
        clientMessageListItem.noSpace = lastMessage == null || !newMessage.incoming;

        // Finds the position just after the last shown message older than the new one, which is
        // where the new message is expected to appear once the reload finishes.
        for (int i = listViewHelper.getDataSource().size() - 1; i >= 0; i--) {
            MessageSynchEntity m = listViewHelper.getDataSource().get(i).getMessage();
            if (m != null && m.time < newMessage.time) {
                lastReadItemIndex = i + 1;
                break;
            }
        }

        loadData();
        setMessageSendTime(0);
        messageEditText.setText("");
        currentMessage = null;
        updateCommandButtons("");
        // Rebuilding the panel drops the sent draft; for business users it also creates a fresh
        // draft at once.
        updateAttachedPanel();
        GUIUtils.hideKeyboard(messageEditText);

        // The target is one past the insertion point and is clamped by scrollToBottom. With five
        // rows all older than the new message, i=4 gives 5 and then 6, which is clamped to the
        // last row. The 500 ms delay gives the reload time to post.
        int finalLastReadItemIndex = lastReadItemIndex + 1;
        new Handler().postDelayed(() -> {
            scrollToBottom(true, finalLastReadItemIndex);
        }, 500);

        PaymentLogic.checkOnSaveMessage();
    }

    /**
     * Releases the image helper and forgets the draft without deleting it; it also clears the file
     * thumbnails.
     */
    private void disposeAttachedPanel() {
        if (imageViewHelper != null) {
            imageViewHelper.dispose();
            imageViewHelper = null;
        }
        if (currentMessage != null) {
            currentMessage = null;
        }

        if (filesGridLayout != null) {
            filesGridLayout.removeAllViews();
        }
    }

    /**
     * Restores the attach button from cancel mode to its normal icon and empty tag, then rebuilds
     * the panel from scratch.
     */
    private void updateAttachedPanel() {
        if (imagesPanel != null) {
            imagesPanel.setVisibility(View.GONE);
        }

        attachBtn.setTag(null);
        attachBtn.setImageResource(R.drawable.vector_attachment);

        disposeAttachedPanel();
        initAttachedPanel();
    }

    /**
     * Empty text fails silently. Text that still contains template fields fails with a message,
     * because those fields must be filled before sending.
     */
    private boolean validateSendText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        if (SmsHelper.hasTemplateFields(text)) {
            GUIUtils.makeSnack(messageEditText, R.string.invalid_send_text);
            return false;
        }

        return true;
    }

    /**
     * With empty text, only the template picker shows. With text and no timer, the send button
     * shows. With text and a timer, the delayed-message label replaces the send button.
     */
    private void updateCommandButtons(String text) {
        boolean isEmpty = TextUtils.isEmpty(text);
        Long timer = (Long) timerTextView.getTag();
        if (timer == null) {
            timer = 0L;
        }

        sendImageView.setVisibility(isEmpty || timer != 0 ? View.GONE : View.VISIBLE);
        selectTemplateImageView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        delayedMessageTxt.setVisibility(isEmpty || timer == 0 ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.selectTemplateImageView)
    public void onSelectTemplateClick(View view) {
        // With no templates yet, it opens the SMS template list editor instead of an empty
        // chooser.
        if (SmsTemplateEntity.getAll().size() == 0) {
            Intent intent = new Intent(getActivity(), PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_SMS_TEMPLATE);
            getActivity().startActivity(intent);
        } else {
            SelectSmsTemplateDialog.chooseTemplate(getActivity(), (message) -> {
                setInputResult(message);
            }, null);
        }
    }

    /**
     * Replaces the whole input with the template body (its subtitle), with client fields filled
     * in.
     */
    private void setInputResult(SmsTemplateEntity message) {
        String text = SmsHelper.getTextFromTemplateWithClient(message.getSubtitle(), getCurrentEntity(), null);
        messageEditText.setText(text);
    }

    @OnClick(R.id.channelButton)
    public void onChannelButtonClick(View view) {
        // items and checks are kept index-aligned, so each entry's checked state matches the
        // current channel value.
        ArrayList<Pair<Integer, String>> items = new ArrayList<>();
        List<Boolean> checks = new ArrayList<>();
        if (channelButton.getTag() == null) {
            updateChannelButton(MessageServices.getFirstAutoMessengerId());
        }
        int messageType = (Integer) channelButton.getTag();

        if (MessageServices.isSMSSettingOn()) {
            items.add(new Pair<Integer, String>(MessageSynchEntity.PIPE_SMS, MessageSynchEntity.getPipeString(MessageSynchEntity.PIPE_SMS)));
            checks.add(MessageServices.usesPipe(messageType, MessageSynchEntity.PIPE_SMS));
        }

        if (MessageServices.canUseAutoEmail()) {
            items.add(new Pair<Integer, String>(MessageSynchEntity.PIPE_EMAIL, MessageSynchEntity.getPipeString(MessageSynchEntity.PIPE_EMAIL)));
            checks.add(MessageServices.usesPipe(messageType, MessageSynchEntity.PIPE_EMAIL));
        }

        List<SimplePlainListEntity> messageChannels = SettingsServices.getActiveMessageChannelsOrder();
        for (SimplePlainListEntity i : messageChannels) {
            // Entries with id 1 or 2 are skipped in the configured channel order.
            if (1 == i.id || 2 == i.id) {
                continue;
            }
            items.add(new Pair<Integer, String>(i.id, i.getTitle()));
            checks.add(MessageServices.usesPipe(messageType, i.id));
        }

        CustomAlertDialog<Pair<Integer, String>> customAlertDialog = new CustomAlertDialog<Pair<Integer, String>>()
                .setUp(getActivity(), items, (pair, item) -> {
                    TextView textView = item.findViewById(R.id.titleTextView);
                    textView.setText(pair.second);
                }, (checked) -> {
                    // An empty selection is ignored, so the previous channel stays. Otherwise the
                    // ids of the checked entries are summed into one value; for example, ids 4 and
                    // 8 give 12.
                    if (checked != null && checked.size() > 0) {
                        int v = 0;
                        for (Pair<Integer, String> i : checked) {
                            v += i.first;
                        }
                        setMessageTargetChannels(v);
                    }
                });

        customAlertDialog.show();
    }

    /**
     * When the settings allow no channels, the button is hidden and the channel is forced to 0,
     * whatever value was requested.
     */
    private void updateChannelButton(int messageType) {
        int messageTypeFromSettings = MessageServices.getPipesFromSettings();
        if (messageTypeFromSettings == 0) {
            channelButton.setVisibility(View.GONE);
            setMessageTargetChannels(messageTypeFromSettings);
        } else {
            setMessageTargetChannels(messageType);
        }
    }

    /**
     * The tag holds the channel as an Integer, which the send, attach and channel methods read
     * back. The attach button is hidden only for value 1.
     */
    private void setMessageTargetChannels(int msgType) {
        channelButton.setText(MessageSynchEntity.getPipeString(msgType, 2));
        channelButton.setTag(msgType);
        if (attachBtn != null) {
            if (msgType == 1) {
                attachBtn.setVisibility(View.GONE);
            } else {
                attachBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds one row's subviews so onGetChildView can skip repeated lookups; both message texts
     * have clickable links.
     */
    public class ViewHolder {
        View dividerLayout;
        View incomeLayout;
        View outcomeLayout;
        TextView dividerText;
        TextView incomeText;
        TextView outcomeText;
        TextView outcomeTime;
        TextView incomeTime;
        View gotoItemButton;
        View waitItemButton;
        View statusButton;
        ImageView statusImageView;
        ImageView attachedImg;
        View sentStatusImageView;
        View spacer;

        public ViewHolder(View view) {
            dividerLayout = view.findViewById(R.id.dividerLayout);
            dividerText = view.findViewById(R.id.dividerText);
            incomeLayout = view.findViewById(R.id.incomeLayout);
            outcomeLayout = view.findViewById(R.id.outcomeLayout);
            incomeText = view.findViewById(R.id.incomeTextView);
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
            attachedImg = view.findViewById(R.id.attachedImg);
            spacer = view.findViewById(R.id.spacer);
        }
    }

    /**
     * Clamps the index to the last item. An empty list has no row to scroll to.
     */
    private void scrollToBottom(boolean smooth, int index) {
        List<ClientMessageListItem> items = listViewHelper.getDataSource();

        if (index > items.size() - 1) {
            index = items.size() - 1;
        }
        if (index < 0) {
            return;
        }

        // For example, a list of 3 with index 7 scrolls to position 2.
        if (smooth) {
            listViewHelper.listView.smoothScrollToPosition(index);
        } else {
            listViewHelper.listView.scrollToPosition(index);
        }
    }

    /**
     * True only after a load has delivered a non-empty list; firstLoadData uses this to skip
     * reloading.
     */
    public boolean isHasMessagesData() {
        return viewModel != null && viewModel.getMessagesLiveData().getValue() != null && viewModel.getMessagesLiveData().getValue().size() > 0;
    }

    /**
     * Does nothing for a zero count, so the padding and cancel mode appear only once at least one
     * image is loaded.
     */
    public void onImagesLoaded(int imagesCount) {
        if (imagesCount > 0 && getContext() != null) {
            // Pad the list so the last message stays visible above the attached images panel
            int scrollPadding = GUIUtils.dpToPx(150, getContext());
            mainScrollView.setPadding(mainScrollView.getPaddingLeft(), mainScrollView.getPaddingTop(), mainScrollView.getPaddingRight(), scrollPadding);
            mainScrollView.setClipToPadding(false);

            // Turn the attach button into a cancel button
            attachBtn.setImageResource(R.drawable.vector_x);
            attachBtn.setTag("x");
        }
    }

    /**
     * Shows the bar and asks the ViewModel for this client's messages; messagesObserver hides the
     * bar when the list arrives. Before onViewCreated has built the list helper, it hides the bar
     * again and loads nothing.
     */
    public void loadData() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (listViewHelper == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            return;
        }

        viewModel.loadMessages(getActivity(), getCurrentEntity());
    }
}
