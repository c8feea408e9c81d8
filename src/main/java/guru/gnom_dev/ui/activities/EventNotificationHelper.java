/*
 * Keeps the reminder lists of a booking form in step with a BookingSynchEntity: alarms and
 * notifications for the user go in one container, and messages to clients go in an SMS panel. The
 * add buttons are wired to onClick, which goes through addAlarm or addMessage. These pick a
 * NotificationEntity from a last-used list, a template dialog or SpecialNotificationDialog, then
 * hand it to addNotificationToParent, which checks permissions, time, client and duplicates before
 * attaching it to currentEvent and refreshing the form. dataToForm rebuilds both containers from
 * currentEvent, filtering and sorting the entries, and each row's handlers edit time, channel or
 * text, or delete and rebuild. Row text views carry their NotificationEntity as a view tag, so
 * edits set _needUpdate and updateNotificationData re-serializes the event from those tags.
 */
package guru.gnom_dev.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.base.HelpDialogHelper;
import guru.gnom_dev.ui.activities.base.IEntityForm;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.SpecialNotificationDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsAdvancedActivity;
import guru.gnom_dev.ui.adapters.FileViewerHelperForBookingMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;

public class EventNotificationHelper implements View.OnClickListener {
    public static final String SUBFOLDER_TEMPLATES = "MsgTemplates";
    // notification types
    private static final int TYPE_ALARM = 0;
    /**
     * Codes compared with NotificationEntity.type and passed to SpecialNotificationDialog as the
     * default type. Type 2 entries are listed in the SMS panel, types 0 and 1 in the alarm
     * container, and rows of any other type are not built.
     */
    private static final int TYPE_NOTIFICATION = 1;
    private static final int TYPE_MESSAGE = 2;
    /**
     * Number of entries handed to the alarm container on its last rebuild, hidden invalid rows
     * included; hasReminders adds it to smsReminders.
     */
    private int alarmReminders;
    /**
     * Read only in the constructor when deciding whether to create currentFileHelper.
     */
    private boolean useImagesInMessages = true;

    /**
     * When false, dataToForm does not set the SMS panel's visibility while a client is reachable,
     * and updateMessageToShow shows textToSend without filling in booking or client data.
     */
    boolean canChangeSmsRemindersPanelVisibility = true;
    /**
     * Set by a row's delete handler when a send-now entry is removed from a booking whose initial
     * status is an unprocessed order; nothing in this class resets it.
     */
    boolean sendNowForOrderRemoved = false;
    /**
     * Serialized notification data of the entity, stored at the end of
     * deleteRedundantNotifications.
     */
    public String lastNotificationData;

    private GnomActivityBase parentForm;
    private LayoutInflater inflater;
    private HelpDialogHelper helpDialogHelper;
    private ViewGroup remindersContainer;
    /**
     * State of the booking before editing; may be null, and every use checks for that before
     * reading its status.
     */
    private BookingSynchEntity initialEvent;
    private BookingSynchEntity currentEvent;
    /**
     * In this mode adding replaces all notifications with one entry from
     * NotificationEntity.buildSmsForFinished, rows hide their title and channel, and the add
     * controls show only while the list is empty.
     */
    private boolean isSingleNotification;
    private ViewGroup smsRemindersPanel;
    private ViewGroup smsRemindersContainer;
    private View addSmsRemindersLayout;
    private View addSmsRemindersButton;
    /**
     * Present only when an SMS panel was given, image messages are allowed and useImagesInMessages
     * was true at construction; every use checks for null.
     */
    private FileViewerHelperForBookingMessages currentFileHelper;
    private int smsReminders;
    /**
     * When true, the SMS panel is always shown, dataToForm skips all time and client-type filters,
     * and message text set on an entry is shown as is.
     */
    private boolean skipTimeCheck;
    private View addRemindersLayout;
    private View addRemindersButton;

    /**
     * Cancelled in dispose, and when refreshing message texts throws.
     */
    private Timer typeTimer;

    /**
     * Either panel may be null and is then left alone. A non-null smsRemindersPanel must contain
     * smsRemindersDetailsContainer, addSmsRemindersLayout and addSmsRemindersButton, and a
     * non-null remindersContainer must contain remindersDetailsContainer, addRemindersLayout and
     * addRemindersButton, or the listener setup throws.
     */
    public EventNotificationHelper(GnomActivityBase parentForm
                                    , BookingSynchEntity currentEvent
                                    , BookingSynchEntity initialEvent
                                    , ViewGroup smsRemindersPanel
                                    , ViewGroup remindersContainer
                                    , boolean isSingleNotification) {
        this.parentForm = parentForm;
        inflater = (LayoutInflater) parentForm.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currentEvent = currentEvent;
        this.initialEvent = initialEvent;
        this.isSingleNotification = isSingleNotification;
        this.smsRemindersPanel = smsRemindersPanel;
        if (smsRemindersPanel != null) {
            smsRemindersContainer = smsRemindersPanel.findViewById(R.id.smsRemindersDetailsContainer);
            addSmsRemindersLayout = smsRemindersPanel.findViewById(R.id.addSmsRemindersLayout);
            addSmsRemindersButton = smsRemindersPanel.findViewById(R.id.addSmsRemindersButton);
            addSmsRemindersLayout.setOnClickListener(this);
            addSmsRemindersButton.setOnClickListener(this);
            // useImagesInMessages is read here, during construction. Calling
            // setUseImagesInMessages(false) afterwards releases the file helper.
            if(MessageServices.canSendImageInMessage() && useImagesInMessages) {
                currentFileHelper = new FileViewerHelperForBookingMessages(parentForm)
                        .setCurrentEntity(currentEvent)
                        .build(true);
            }
        }
        if (remindersContainer != null) {
            // The field holds the inner details container, not the view passed in; rows are added
            // to this inner view.
            this.remindersContainer = remindersContainer.findViewById(R.id.remindersDetailsContainer);
            addRemindersLayout = remindersContainer.findViewById(R.id.addRemindersLayout);
            addRemindersButton = remindersContainer.findViewById(R.id.addRemindersButton);
            addRemindersLayout.setOnClickListener(this);
            addRemindersButton.setOnClickListener(this);
        }
        // Applies the starting SMS panel visibility, which then depends only on
        // MessageServices.canSendMessages.
        setSkipTimeCheck(false);
    }

    /**
     * Passes the owner id to the attachment helper and does nothing without one; returns this for
     * chaining.
     */
    public EventNotificationHelper setEntityUID(String parentUid){
        if(currentFileHelper != null) {
            currentFileHelper.setEntityId(parentUid);
        }
        return this;
    }

    /**
     * Passing false disposes and drops the attachment helper. Passing true later does not create a
     * new one, because creation happens only in the constructor.
     */
    public EventNotificationHelper setUseImagesInMessages(boolean useImagesInMessages) {
        this.useImagesInMessages = useImagesInMessages;
        if(!useImagesInMessages && currentFileHelper != null) {
            currentFileHelper.dispose();
            currentFileHelper = null;
        }
        return this;
    }

    /**
     * Shows or hides the SMS container, both add controls and the panel together. dataToForm may
     * change the panel's visibility again on the next rebuild.
     */
    public void setSkipTimeCheck(boolean skipTimeCheck) {
        this.skipTimeCheck = skipTimeCheck;
        boolean isVisible = skipTimeCheck || MessageServices.canSendMessages();
        if(smsRemindersPanel != null){
            smsRemindersContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            addSmsRemindersLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            addSmsRemindersButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            smsRemindersPanel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Outside single mode, the user picks from the last-used list for TARGET_ME. Choosing the
     * "other" entry, or a list that has only one entry, opens SpecialNotificationDialog instead.
     */
    public void addAlarm() {
        if(isSingleNotification){
            currentEvent.clearNotifications();
            addNotificationToParent(currentEvent, NotificationEntity.buildSmsForFinished());
            return;
        }
        boolean isService = !currentEvent.isGroupService();
        boolean isNew = currentEvent.isNew();
        String[] ALL_NOTIFICATION = NotificationEntity.getLastUsedListAsTexts(parentForm, NotificationEntity.TARGET_ME, isService, isNew);
        // With a single entry the chooser is skipped and the custom dialog opens directly.
        if (ALL_NOTIFICATION.length == 1) {
            addSpecialNotification(currentEvent, TYPE_ALARM);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(parentForm);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            // -1 preselects nothing, so tapping a row acts at once and then closes the dialog;
            // cancel is the only button.
            builder.setSingleChoiceItems(ALL_NOTIFICATION, -1, (dialog, which) -> {
                final String selectedText = ALL_NOTIFICATION[which];
                if (selectedText.equals(parentForm.getString(R.string.other_text))) {
                    addSpecialNotification(currentEvent, TYPE_ALARM);
                } else {
                    ((IEntityForm) parentForm).formToEntity();
                    // The `which` index from the text list is used on getLastUsedList(TARGET_ME,
                    // isService), so both lists must keep the same order. The copy, not the list
                    // entry itself, is attached to the event.
                    NotificationEntity newAlarm = NotificationEntity.getLastUsedList(NotificationEntity.TARGET_ME, isService).get(which).copy();
                    addNotificationToParent(currentEvent, newAlarm);
                }
                dialog.cancel();
            });
            builder.show();
        }
    }

    /**
     * The template dialog is used when the extended-messages check passes, or when the
     * simple-messages check with the form fails; only a user with simple messages and no extended
     * messages gets the last-used list in addMessageForCalendarTariff.
     */
    public void addMessage() {
        if(isSingleNotification){
            currentEvent.clearNotifications();
            addNotificationToParent(currentEvent, NotificationEntity.buildSmsForFinished());
            return;
        }
        if(PaymentLogic.canUseMessagesExt(null) || !PaymentLogic.canUseSimpleMessages(parentForm)) {
            SelectSmsTemplateDialog.chooseTemplate(parentForm
                    , smsTemplateEntity -> {
                                // Builds a send-now message and then copies the template's text,
                                // timing and id over it, with the default channel.
                                NotificationEntity newSms = NotificationEntity.buildSmsNow();
                                newSms.setTextToSend(smsTemplateEntity.getSubtitle());
                                newSms.setChannel(MessageSynchEntity.PIPE_DEFAULT);
                newSms.timeAim = smsTemplateEntity.getTimeAim();
                newSms.secondsAmount = smsTemplateEntity.getSecondsAmount();
                newSms.startTimeSeconds = smsTemplateEntity.getStartTimeSeconds();
                // A template with neither an offset nor a start time gets secondsAmount -2 instead
                // of leaving both at zero.
                if(newSms.secondsAmount == 0 && newSms.startTimeSeconds == 0) {
                    newSms.secondsAmount = -2L;
                }
                                // A non-empty _templateId stops addNotificationToParent from
                                // opening the text editor for the new row.
                                newSms._templateId = smsTemplateEntity.getId();
                                addNotificationToParent(currentEvent, newSms);
                            }
                    , this::addOtherMessage
            );
        } else {
            addMessageForCalendarTariff();
        }
    }

    /**
     * Same chooser as addAlarm, but over the TARGET_CLIENTS list with isNew false. Here the
     * neutral "other" button only calls PaymentLogic.canUseBusiness and closes the dialog; it does
     * not open the custom dialog.
     */
    private void addMessageForCalendarTariff() {
        boolean isService = !currentEvent.isGroupService();
        String[] DIFFERENT_MESSAGES = NotificationEntity.getLastUsedListAsTexts(parentForm, NotificationEntity.TARGET_CLIENTS, isService, false);
        if (DIFFERENT_MESSAGES.length == 1) {
            addSpecialNotification(currentEvent, TYPE_MESSAGE);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(parentForm);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.other_text, (dialog, which) -> {
                PaymentLogic.canUseBusiness(parentForm);
                dialog.cancel();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            builder.setSingleChoiceItems(DIFFERENT_MESSAGES, -1, (dialog, which) -> {
                final String selectedText = DIFFERENT_MESSAGES[which];
                if (selectedText.equals(parentForm.getString(R.string.other_text))) {
                    addSpecialNotification(currentEvent, TYPE_MESSAGE);
                } else {
                    ((IEntityForm) parentForm).formToEntity();
                    NotificationEntity newSms = NotificationEntity.getLastUsedList(NotificationEntity.TARGET_CLIENTS, isService).get(which).copy();
                    // An entry without text gets the recall template's text, so the message is
                    // never added empty.
                    if(TextUtils.isEmpty(newSms.textToSend)) {
                        newSms.setTextToSend(SmsHelper.getSMSTempateForRecall().text);
                    }
                    addNotificationToParent(currentEvent, newSms);
                }
                dialog.cancel();
            });
            builder.show();
        }
    }

    private void addOtherMessage() {
        addSpecialNotification(currentEvent, TYPE_MESSAGE);
    }

    /**
     * Single gate for every new notification. Each step adds a key to addDetails, and the finally
     * block sends that map to TrackUtils even on an early return. Only the first matching branch
     * of the time, send-now, client and duplicate chain runs, so a notification is attached only
     * when none of the earlier branches matched.
     */
    private void addNotificationToParent(BookingSynchEntity notificationClient, NotificationEntity recallNotification) {
        Map<String, String> addDetails = new HashMap<>();
        try {
            // A null booking adds nothing; the finally block still reports currentIsNull.
            if(notificationClient == null){
                addDetails.put("currentIsNull", "1");
                return;
            }
            // Pending row edits are serialized before the snapshot, so the "saved" value shows the
            // state just before this add.
            updateNotificationData();
            notificationClient.setNotificationData();
            addDetails.put("saved", notificationClient.notificationData);
            addDetails.put("savedCount", "" + notificationClient.getNotifications().size());
            // The else-if chain asks for at most one permission per add, and the next add asks for
            // the next missing one. The request is asynchronous, so the notification is still
            // processed below whatever the user answers. Exact alarm access is a special access,
            // asked for on save (PhoneUtils.checkExactTimePermission).
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            (recallNotification.type == TYPE_ALARM ||
                            recallNotification.type == TYPE_NOTIFICATION
                            ) &&
                            ContextCompat.checkSelfPermission(this.parentForm, Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        this.parentForm, new String[]{Manifest.permission.USE_FULL_SCREEN_INTENT}, 0
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(this.parentForm, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        this.parentForm, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0
                );
            }
            // An alarm with a non-zero timeAim, for a user with simple messages but no extended
            // messages, runs the extended-messages check with the form. Its result does not stop
            // the add.
            if(recallNotification.type == TYPE_ALARM) {
                if (PaymentLogic.canUseSimpleMessages(null) && !PaymentLogic.canUseMessagesExt(null)) {
                    if (recallNotification.timeAim != 0) {
                        PaymentLogic.canUseMessagesExt(parentForm);
                    }
                }
            }
            // When no start time can be computed, a snackbar links to the advanced notification
            // settings and nothing is added.
            if (!recallNotification.updateStartTime(notificationClient)) {
                addDetails.put("timeIsSet", "0");
                GUIUtils.makeSnackA(parentForm, parentForm.getString(R.string.notification_time_setting_on), 0)
                        .setAction(R.string.setup_short_title, (view) -> {
                            parentForm.startActivity(new Intent(parentForm, PreferenceNotificationsAdvancedActivity.class));
                        })
                        .show();
                return;
            } else if(!skipTimeCheck && !recallNotification.isSendNow() && !recallNotification.isTimeNull()
                    && recallNotification.timeAim != NotificationEntity.AIM_CREATE
                    && recallNotification.startDt <= System.currentTimeMillis()){
                // A timed entry whose start is not after now only triggers a warning, and the
                // chain stops here, so it is not added. For example, an entry computed for one
                // minute ago shows the in-past message, unless skipTimeCheck is set, the entry is
                // send-now or timeless, or its aim is AIM_CREATE.
                addDetails.put("inPast", "1");
                GUIUtils.makeSnack(parentForm, parentForm.getString(R.string.notification_in_past_message_text));
            }else if(!notificationClient.isNew() && recallNotification.isSendNow() && parentForm instanceof EventActivity){
                // On a saved booking opened in EventActivity, a send-now message is sent right
                // away through the activity with the booking data filled in, and it is not added
                // to the list.
                addDetails.put("sendSMS", "1");
                ((EventActivity)parentForm).sendSMSToClients(SmsHelper.getSmsRecallText(notificationClient, recallNotification.textToSend, System.currentTimeMillis()));
            }else if(recallNotification.type == TYPE_MESSAGE && !notificationClient.hasClientAvailableForMessages(skipTimeCheck)){
                // A client message for a booking with no client that can receive messages is
                // refused with a snackbar.
                addDetails.put("NoClient", "1");
                GUIUtils.makeSnack(parentForm
                        , parentForm.getString(R.string.message_to_client_forbidden)
                );
            } else if (notificationClient.addNotification(recallNotification)) {
                addDetails.put("added", recallNotification.textToSend);
                ((IEntityForm) parentForm).entityToForm();
                if (!recallNotification.isTimeNull()
                    && TextUtils.isEmpty(recallNotification._templateId)) { // notifications made from a template are not opened for editing
                    startEditNotification(recallNotification);
                }
            } else {
                addDetails.put("alreadyCreated", "1");
                GUIUtils.makeSnack(parentForm, parentForm.getString(R.string.duplicate_notification_message_text));
            }
            // Attachment extras are only logged here; they are not used to decide anything.
            if (recallNotification.getAttachmentsList().size() > 0){
                addDetails.put("extras", recallNotification.getExtras());
            }
        } finally {
            if(notificationClient != null) {
                addDetails.put("addResult", notificationClient.notificationData);
                addDetails.put("addResultCount",notificationClient.getNotifications() != null ?
                        "" + notificationClient.getNotifications().size() : "null");
            }
            TrackUtils.onActionSpecial(this, "addNotificationToParent", addDetails);
        }
    }

    /**
     * Needs the extended-messages tariff. After 500 ms, so that the rows from entityToForm exist,
     * it flushes the entry and opens the text dialog on any SMS row whose flushed fData matches.
     * Only SMS rows are searched, so an alarm never gets a dialog here.
     */
    private void startEditNotification(NotificationEntity notificationClient) {
        if (PaymentLogic.canUseMessagesExt(null)) {
            new Handler().postDelayed(() -> {
                notificationClient.flush();
                for (View tv : GUIUtils.getViewsById(smsRemindersContainer, R.id.textTextView)) {
                    // Every row text view in the SMS container carries its NotificationEntity as
                    // the view tag.
                    NotificationEntity client = (NotificationEntity) tv.getTag();
                    client.flush();
                    if (client.fData.equals(notificationClient.fData)) {
                        onClick(tv);
                    }
                }
            }, 500);
        }
    }

    /**
     * Copies the form into the entity before opening the dialog, and allows the AIM_CREATE timing
     * only while the booking is new. The chosen entry goes through addNotificationToParent like
     * every other add.
     */
    private void addSpecialNotification(BookingSynchEntity currentEvent, int defaultType) {
        ((IEntityForm) parentForm).formToEntity();
        SpecialNotificationDialog dlg = new SpecialNotificationDialog(parentForm)
                .setAllowAimCreated(currentEvent.isNew())
                ;
        dlg.show(null, defaultType, notification -> addNotificationToParent(currentEvent, notification));
    }

    /**
     * Rebuilds both lists from currentEvent. Entries get an id and a fresh start time, are sorted,
     * and are then filtered: some are skipped entirely, and others are kept but marked invalid,
     * which hides their row.
     */
    public void dataToForm() {
        // With no booking the helper releases its views and the form.
        if(currentEvent == null) {
            dispose();
            return;
        }

        long now = System.currentTimeMillis();
        ArrayList<NotificationEntity> realNotifications;
        // Only event types whose code is a multiple of ten show notifications; for example type 20
        // lists its entries and type 21 renders empty lists.
        if (currentEvent.eventType % 10 == 0) {
            realNotifications = currentEvent.getNotifications();
        } else {
            realNotifications = new ArrayList<>();
        }

        Log.d("GNOM_NOTIFICATION","update: " + currentEvent.getNotifications().size() + "###" + currentEvent.notificationData);

        // Fills in missing ids and recomputes startDt from the booking, which both the sort and
        // the time checks below rely on.
        for (NotificationEntity clientNotification : realNotifications) {
            if(TextUtils.isEmpty(clientNotification.id)){
                clientNotification.id = MathUtils.getNewUUID();
            }
            clientNotification.updateStartTime(currentEvent);
        }

        // Entries with secondsAmount -1 go first, ordered by descending filter type; all others
        // follow by ascending startDt. For example, two -1 entries with filter types 2 and 1
        // compare as -compare(2,1) = -1, so the type 2 entry comes first; a -1 entry against one
        // with secondsAmount 5 also compares as -1.
        Collections.sort(realNotifications, (a, b) -> {
            if(a.secondsAmount == -1 && b.secondsAmount == -1 && a.secondsAmount == b.secondsAmount){
                return -Integer.compare(a.getFilterType(), b.getFilterType());
            } else if(a.secondsAmount == -1 || b.secondsAmount == -1){
                if(a.secondsAmount == b.secondsAmount){
                    return 0;
                }
                return a.secondsAmount != -1 ? 1 : -1;
            }
            return a.startDt >= b.startDt ? (a.startDt > b.startDt ? 1 : 0) : -1;
        });
        ArrayList<NotificationEntity> alarms = new ArrayList<>();
        ArrayList<NotificationEntity> messages = new ArrayList<>();

        // Output flags filled by hasClientAvailableForMessages: index 0 is checked for
        // FILTER_TYPE_NEW_CLIENT entries and index 1 for FILTER_TYPE_OLD_CLIENT entries.
        boolean[] canUseForTypeAimManualOut = new boolean[]{false, false};
        boolean isClientReadyToMessages = currentEvent.hasClientAvailableForMessages(skipTimeCheck
                , canUseForTypeAimManualOut);
        // A booking without a recurrence value counts as unplanned for the past-time checks.
        boolean isUnplannedBooking = TextUtils.isEmpty(currentEvent.getRecurringEntity().value);
        for (int i = 0; i < realNotifications.size(); i++) {
            NotificationEntity notification = realNotifications.get(i);
            // Reset on every rebuild, so an entry marked invalid earlier can show again once its
            // time is valid.
            notification._isTimeValid = true;
            // When no client can receive messages, message entries are left out of both lists, not
            // just hidden.
            if(notification.type == TYPE_MESSAGE && !isClientReadyToMessages){
                continue;
            }
            if(!skipTimeCheck) {
                // On a saved booking, a send-now entry tied to an entity is hidden unless the
                // initial booking was an unprocessed order.
                if (
                    notification.isSendNow() && !currentEvent.isNew() &&
                        initialEvent != null && initialEvent.getStatus() != BookingSynchEntity.STATUS_ORDER_UNPROCESSED && initialEvent.getStatus() != BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE
                        && notification.entityId != null
                ) {
                    continue;
                }
                if(notification.isSendNow()) {
                    // FILTER_TYPE_NEW_CLIENT needs the first flag from hasClientAvailableForMessages and
                    // FILTER_TYPE_OLD_CLIENT the second. Any other filter type passes.
                    if(notification.getFilterType() == NotificationEntity.FILTER_TYPE_NEW_CLIENT ?
                                !canUseForTypeAimManualOut[0]
                            : notification.getFilterType() == NotificationEntity.FILTER_TYPE_OLD_CLIENT &&
                                !canUseForTypeAimManualOut[1]
                    ){
                        continue;
                    }
                    else if(!currentEvent.isNew()
                            && notification.entityId != null) {
                        // Without the initial state the entry cannot be checked against orders and
                        // is hidden.
                        if(initialEvent == null){
                            continue;
                        } else {
                            // Reads active orders from the database; the entry is hidden when the
                            // first order was cancelled by the client.
                            List<OrderSynchEntity> orders = OrderDA.getInstance().getActiveOrdersByBookingId(currentEvent.id);
                            if (orders != null && orders.size() > 0 && orders.get(0).status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT) {
                                continue;
                            }
                        }
                    }
                    // Send-now entries are hidden for a group service, and for a one-off booking
                    // that has already started.
                    if ((currentEvent.getStartDt() < now && currentEvent.recurringId == 0) || currentEvent.isGroupService()) {
                        continue;
                    }
                } else if(notification.timeAim != NotificationEntity.AIM_CREATE && notification.startDt < now &&
                        (isUnplannedBooking || !currentEvent.isNew())){
                    notification._isTimeValid = false;
                }
                // On a new unplanned booking, a message that canAssign rejects at the current time
                // is also marked invalid.
                if (currentEvent.isNew() && notification.type == TYPE_MESSAGE &&
                        !notification.canAssign(now)
                        && isUnplannedBooking
                ) {
                    notification._isTimeValid = false;
                }
            }
            if (notification.type == TYPE_MESSAGE) {
                messages.add(notification);
            } else {
                alarms.add(notification);
            }
        }
        if (remindersContainer != null) {
            updateRemindersContainer(remindersContainer, addRemindersLayout, addRemindersButton, alarms, now);
        }
        if (smsRemindersPanel != null) {
            // With no reachable client the panel is hidden and emptied, and the SMS count drops to
            // zero.
            if(!isClientReadyToMessages){
                smsRemindersPanel.setVisibility(View.GONE);
                resetRemindersContainer(smsRemindersContainer);
                smsReminders = 0;
            } else {
                if (canChangeSmsRemindersPanelVisibility) {
                    // Shown when skipTimeCheck is set, or unless the booking is new and its start
                    // is already past.
                    smsRemindersPanel.setVisibility(
                            (skipTimeCheck || (isClientReadyToMessages && !(currentEvent.isNew() && currentEvent.getStartDt() < now))
                            ) ? View.VISIBLE : View.GONE
                    );
                }
                if (isClientReadyToMessages) {
                    updateRemindersContainer(smsRemindersContainer, addSmsRemindersLayout, addSmsRemindersButton, messages, now);
                }
            }
        }
    }

    /**
     * Clears the container, adds one row per entry, replaces the help helper and stores the count.
     * The count goes to smsReminders only when the container passed in is the SMS container
     * itself; any other container updates alarmReminders.
     */
    private void updateRemindersContainer(ViewGroup remindersContainer, View addRemindersLayout, View addRemindersButton, ArrayList<NotificationEntity> alarms, long now) {
        // Also hides the container; it becomes visible again only when a valid row is added.
        resetRemindersContainer(remindersContainer);
        if (isSingleNotification) {
            addRemindersLayout.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
            addRemindersButton.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
        }

        int position = 0;
        for(NotificationEntity cn : alarms){
            addNotificationPanelItem(remindersContainer, cn, position == alarms.size() - 1);
            position++;
        }

        if (helpDialogHelper != null)
            helpDialogHelper.dispose();
        helpDialogHelper = new HelpDialogHelper(parentForm);

        if(smsRemindersContainer == remindersContainer){
            smsReminders = alarms.size();
        } else {
            alarmReminders = alarms.size();
        }
    }

    /**
     * True when the last rebuild listed any entry, including rows hidden as invalid.
     */
    public boolean hasReminders() {
        return smsReminders + alarmReminders > 0;
    }

    /**
     * Inflates the SMS or the reminder layout by type, links its views to the entry and wires the
     * title, channel, text and delete handlers.
     */
    private void addNotificationPanelItem(ViewGroup remindersContainer, NotificationEntity notificationItem, boolean isLast) {
        if(notificationItem.type != TYPE_MESSAGE && notificationItem.type != TYPE_ALARM && notificationItem.type != TYPE_NOTIFICATION){
            return;
        }
        ViewGroup convertView = (ViewGroup) inflater.inflate(notificationItem.type == TYPE_MESSAGE ?
                R.layout.item_reminder_sms : R.layout.item_reminder, null);
        // An invalid entry still gets a row, but the row is hidden.
        convertView.setVisibility(!notificationItem._isTimeValid ? View.GONE : View.VISIBLE);
        // The container stays visible once any valid row has been added. For example, an invalid
        // row followed by a valid row leaves it visible, while only invalid rows leave it hidden
        // after the reset.
        remindersContainer.setVisibility(remindersContainer.getVisibility() == View.VISIBLE || notificationItem._isTimeValid ? View.VISIBLE : View.GONE);
        remindersContainer.addView(convertView);

        TextView chanal = convertView.findViewById(R.id.channelTextView);
        TextView title = convertView.findViewById(R.id.titleTextView);
        TextView message = convertView.findViewById(R.id.textTextView);
        // The text view's tag is how onClick, startEditNotification, updateNotificationData and
        // the title and channel handlers find the entry.
        message.setTag(notificationItem);
        if(notificationItem.type == TYPE_MESSAGE) {
            title.setText(notificationItem.toString(parentForm, true));
            title.setTextColor(ContextCompat.getColor(this.parentForm,
                    notificationItem.isTimeNull() || notificationItem.isSendNow() ? GUIUtils.getThemeColor(this.parentForm, R.attr.text_color_subtitle_new) : GUIUtils.getThemeColor(this.parentForm, R.attr.text_color_subtitle_new)
            ));
            title.setOnClickListener(this::onChangeMsgTimeClick);
            Pair<String, Integer> textAndChanalId = getSmsTextString(notificationItem);
            message.setText(textAndChanalId.first);
            // R.id.data keeps the raw text, and the R.id.text2 marker lets
            // updateMessageAllShowTexts find message rows.
            message.setTag(R.id.data, notificationItem.textToSend);
            message.setTag(R.id.text2, TEXT_VIEW_TAG);
            message.setOnClickListener(this);
            chanal.setVisibility(MessageServices.isAutomationMessagesSettingOn() ? View.VISIBLE : View.GONE);
            String chanalText = notificationItem.getChannelText(chanal.getContext(), skipTimeCheck);
            // For a booking with exactly one client, a default-channel entry shows that client's
            // own channel when the client has one other than the default.
            if(notificationItem.isDefaultChannel() && currentEvent.getClientsCount() == 1) {
                ClientSynchEntity client = currentEvent.getClientAt(0);
                if(client != null){
                    int pipes = client.getPipes();
                    if(pipes != MessageSynchEntity.PIPE_DEFAULT) {
                        chanalText = MessageServices.getChannelTitleById(parentForm, pipes);
                    }
                }
            }
            chanal.setText(chanalText);
            chanal.setOnClickListener(this::onChangeChannelClick);
            if(currentFileHelper != null){
                currentFileHelper.setupFilePanel(convertView, notificationItem);
            }
        }else{
            title.setText(notificationItem.toString(parentForm, true));
            title.setOnClickListener(this::onChangeAlarmTimeClick);
            message.setText(parentForm.getString(notificationItem.type == TYPE_ALARM? R.string.alarmclock : R.string.notification));
        }

        if(isSingleNotification) {
            title.setVisibility(View.GONE);
            chanal.setVisibility(View.GONE);
        }

        View deleteItem = convertView.findViewById(R.id.deleteImage);
        deleteItem.setTag(notificationItem);
        // The entry is read from the view tag at click time. Its attachments are dropped and it is
        // removed from the booking, and the lists are rebuilt from scratch.
        deleteItem.setOnClickListener((v) -> {
            NotificationEntity reminder = (NotificationEntity) v.getTag();
            if(currentFileHelper != null) {
                currentFileHelper.onDeleteNotification(reminder);
            }
            // Records that a send-now entry was removed from an unprocessed order.
            if (reminder.isSendNow()
                    && initialEvent != null
                    && (initialEvent.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED || initialEvent.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE)) {
                sendNowForOrderRemoved = true;
            }
            currentEvent.removeNotification(reminder);
            dataToForm();
        });
    }

    /**
     * Only runs when the extended-messages check with the form passes. The entry is found through
     * the sibling text view, and after the dialog the title is refreshed in the error color when
     * the entry has no time.
     */
    private void onChangeMsgTimeClick(View title) {
        GUIUtils.hideKeyboard(title);
        if(PaymentLogic.canUseMessagesExt(parentForm)) {
            View convertView = (ViewGroup) title.getParent();
            final TextView message = convertView.findViewById(R.id.textTextView);
            NotificationEntity notificationItem = (NotificationEntity) message.getTag();
            SpecialNotificationDialog dlg = new SpecialNotificationDialog(parentForm);
            dlg.show(notificationItem, notificationItem.type, notification -> {
                notificationItem._needUpdate = true;
                TextView titleTv = (TextView) title;
                titleTv.setText(notificationItem.toString(parentForm, true));
                titleTv.setTextColor(ContextCompat.getColor(this.parentForm,
                        notificationItem.isTimeNull() ?
                                GUIUtils.getThemeColor(this.parentForm, R.attr.error) :
                                GUIUtils.getThemeColor(this.parentForm, R.attr.action)
                ));
            });
        }
    }

    /**
     * Same as the message time edit without the tariff check, but send-now entries also get the
     * error color. A timed entry built from a template also writes its new timing back to that
     * template and saves it, so later uses of the template get the same timing.
     */
    private void onChangeAlarmTimeClick(View title) {
        GUIUtils.hideKeyboard(title);
        View convertView = (ViewGroup) title.getParent();
        final TextView message = convertView.findViewById(R.id.textTextView);
        NotificationEntity notificationItem = (NotificationEntity) message.getTag();
        SpecialNotificationDialog dlg = new SpecialNotificationDialog(parentForm);
        dlg.show(notificationItem, notificationItem.type, notification -> {
            notificationItem._needUpdate = true;
            TextView titleTv = (TextView) title;
            titleTv.setText(notificationItem.toString(parentForm, true));
            titleTv.setTextColor(ContextCompat.getColor(this.parentForm,
                    notificationItem.isTimeNull() || notificationItem.isSendNow() ?
                            GUIUtils.getThemeColor(this.parentForm, R.attr.error) :
                            GUIUtils.getThemeColor(this.parentForm, R.attr.action)
            ));
            if(!notificationItem.isTimeNull()) {
                SmsTemplateEntity templateEntity = SmsTemplateEntity.getById(notificationItem._templateId);
                if(templateEntity != null) {
                    templateEntity.setSecondsAmount(notificationItem.secondsAmount);
                    templateEntity.setTimeAim(notificationItem.timeAim);
                    templateEntity.setStartTimeSeconds(notificationItem.startTimeSeconds);
                    ExtrasServices.save(templateEntity);
                }
            }
        });
    }

    /**
     * Builds the channel list from the automatic channels, with SMS as id 1 first when SMS is on.
     * The picker opens only when there are at least two channels; for example, one automatic
     * channel with SMS off shows nothing. A "by default" entry with id -1 is then put at the top.
     */
    private void onChangeChannelClick(View chanalTv) {
        List<SimplePlainListEntity> lst = SettingsServices.getAllAutoMessageChannels();
        if(MessageServices.isSMSSettingOn()) {
            lst.add(0, new SimplePlainListEntity(1, true, "Sms"));
        }
        if(lst.size() > 1) {
            lst.add(0, new SimplePlainListEntity(-1, true, chanalTv.getContext().getString(R.string.by_default)));

            CustomAlertDialog pickerDlg = new CustomAlertDialog<>();
            // Row renderer: the default entry uses the white panel background and all others the
            // main background.
            pickerDlg.setUp(parentForm, lst, (Action2<SimplePlainListEntity, View>) (el, controls) -> {
                ((TextView)controls.findViewById(R.id.titleTextView)).setText(el.getTitle());
                controls.setBackgroundColor(ContextCompat.getColor(parentForm,
                        el.id == -1 ? GUIUtils.getThemeColor(parentForm, R.attr.background_white_panel)
                                : GUIUtils.getThemeColor(parentForm, R.attr.background_main)));
            }, (Action1<List>) selectedLinks -> {
                // An empty or null selection leaves the entry unchanged.
                if(selectedLinks == null || selectedLinks.size() == 0){
                    return;
                }
                int id = ((SimplePlainListEntity) selectedLinks.get(0)).id;
                chanalTv.setTag(id);
                ((TextView)chanalTv).setText(MessageServices.getChannelTitleById(chanalTv.getContext(), id));
                View convertView = (ViewGroup) chanalTv.getParent();
                final TextView message = convertView.findViewById(R.id.textTextView);
                NotificationEntity notificationItem = (NotificationEntity) message.getTag();
                // Sets the entry's channel, marks it for re-serialization and refreshes its
                // attachment panel, since the channel can change what can be attached.
                notificationItem.setChannel(id);
                notificationItem._needUpdate = true;
                if(currentFileHelper != null) {
                    currentFileHelper.updateAttachedPanel(notificationItem);
                }
            });
            pickerDlg.show();
        }
    }

    /**
     * Text and channel for a message row. Only for a single-client booking without skipTimeCheck,
     * and only when the count of info contacts for that client is zero, the client's data is
     * filled into the text and the client's channel replaces the entry's preferred one.
     */
    private Pair<String, Integer> getSmsTextString(NotificationEntity notificationItem) {
        String messageText = getNotificationText(notificationItem);
        int channelId = notificationItem.preferredChannel;
        if (!skipTimeCheck && this.currentEvent.getClientsCount() == 1) {
            if(currentEvent.getInfoContactsCount(currentEvent.getClientAt(0)) == 0){
                ClientSynchEntity client = this.currentEvent.getClientAt(0);
                channelId = client.getPipes();
                messageText = SmsHelper.getTextFromTemplateWithClient(messageText, client, this.currentEvent, notificationItem.startDt);
            }
        }
        return new Pair<>(messageText, channelId);
    }

    /**
     * With skipTimeCheck, text already set on the entry is shown as is; otherwise it is filled
     * with the booking's data for the entry's start time.
     */
    private String getNotificationText(NotificationEntity notificationItem) {
        if(skipTimeCheck && !TextUtils.isEmpty(notificationItem.textToSend)){
            return notificationItem.textToSend;
        }
        return SmsHelper.getSmsRecallText(currentEvent, notificationItem.textToSend, notificationItem.startDt).text;
    }

    /**
     * Detaches listeners and removes children from the last one down to the first, then hides the
     * container.
     */
    private void resetRemindersContainer(ViewGroup remindersContainer) {
        GUIUtils.removeAllListeners(remindersContainer);
        for (int i = remindersContainer.getChildCount() - 1; i >= 0 ; i--) {
            remindersContainer.removeViewAt(i);
        }
        remindersContainer.setVisibility(View.GONE);
    }

    /**
     * Releases the help helper, the timer, both containers, the form and the booking. Most methods
     * here read parentForm or currentEvent, so after this only dataToForm's early return is free
     * of them.
     */
    public void dispose() {
        if (helpDialogHelper != null) {
            helpDialogHelper.dispose();
            helpDialogHelper = null;
        }
        if(typeTimer != null){
            typeTimer.cancel();
            typeTimer = null;
        }
        parentForm = null;
        inflater = null;
        if (remindersContainer != null) {
            resetRemindersContainer(remindersContainer);
            remindersContainer = null;
        }
        if (smsRemindersContainer != null) {
            resetRemindersContainer(smsRemindersContainer);
            smsRemindersContainer = null;
        }
        smsRemindersPanel = null;
        addRemindersLayout = null;
        addSmsRemindersLayout = null;
        addSmsRemindersButton = null;
        addRemindersButton = null;
        currentEvent = null;
        if(currentFileHelper != null) {
            currentFileHelper.dispose();
        }
    }

    /**
     * Removes entries that should not be saved, walking backwards so that removals by index do not
     * shift entries not yet checked. It ends by serializing the entity and keeping the result in
     * lastNotificationData.
     */
    public void deleteRedundantNotifications(BookingSynchEntity entity, boolean ignoreNotOnTime, boolean deleteFromClient) {
        ArrayList<NotificationEntity> clientReminders = entity.getNotifications();
        long now = System.currentTimeMillis();
        for (int i = clientReminders.size() - 1; i >= 0; i--) {
            NotificationEntity realNotification = clientReminders.get(i);
            // Everything goes for a booking without a time, and also when deleteFromClient is set
            // and the booking has already started.
            if(entity.isNoTimeEvent() || (deleteFromClient && entity.startDt < now)){
                entity.removeNotification(realNotification);
            } else if(realNotification.type == TYPE_MESSAGE && !entity.hasClientAvailableForMessages(false)){
                entity.removeNotification(realNotification);
            } else if(ignoreNotOnTime && realNotification.type == TYPE_MESSAGE && realNotification.isSendNow()) {
                entity.removeNotification(i);
            } else if(TextUtils.isEmpty(entity.getRecurringEntity().value)){
                realNotification.updateStartTime(entity);
                if(!realNotification.isSendNow()) {
                    if(realNotification._isTimeValid){
                        if (entity.isNew() && realNotification.type == TYPE_MESSAGE && !realNotification.canAssign(now)) {
                            entity.removeNotification(i);
                        } else if(realNotification.startDt < now){
                            entity.removeNotification(i);
                        }
                    }
                }
            }
        }
        entity.setNotificationData();
        lastNotificationData = entity.notificationData;
    }

    /**
     * Re-serializes the booking at most once if any row, SMS rows first and then alarm rows, has
     * an entry marked _needUpdate.
     */
    public void updateNotificationData() {
        for(View container : GUIUtils.getViewsById(smsRemindersContainer, R.id.textTextView)){
            NotificationEntity client = (NotificationEntity)container.getTag();
            if(client != null && client._needUpdate){
                currentEvent.setNotificationData();
                return;
            }
        }
        for(View container : GUIUtils.getViewsById(remindersContainer, R.id.textTextView)){
            NotificationEntity client1 = (NotificationEntity)container.getTag();
            if(client1 != null && client1._needUpdate){
                currentEvent.setNotificationData();
                break;
            }
        }
    }

    /**
     * Saves image changes through the attachment helper; does nothing without one.
     */
    public void saveAttachedFiles() {
        if(currentFileHelper != null) {
            currentFileHelper.saveImagesChanges();
        }
    }

    /**
     * Callback of the template dialog: editText is the tapped message view, whose tag is the entry
     * that gets the chosen text.
     */
    private void onSmsTextSelected(Object editText, String text) {
        if(editText instanceof TextView) {
            NotificationEntity notification = (NotificationEntity) ((View)editText).getTag();
            notification.setTextToSend(text);
            notification._needUpdate = true;
            updateMessageToShow((TextView) editText);
        }
    }

    private static final String TEXT_VIEW_TAG = "MESSAGE_TEXT_VIEW";
    /**
     * Refreshes the displayed text of every message row found by the R.id.text2 marker. Any
     * exception is caught and printed so that a refresh never breaks the caller.
     */
    public void updateMessageAllShowTexts() {
        try {
            for (View tv : GUIUtils.getViewsByTag(smsRemindersPanel, R.id.text2, TEXT_VIEW_TAG)) {
                updateMessageToShow((TextView)tv);
            }
        } catch(Exception e) {
            if(typeTimer != null){
                typeTimer.cancel();
                typeTimer = null;
            }
            e.printStackTrace();
        }
    }

    /**
     * For an entry tied to the creation time, the fill uses the start of today; otherwise it uses
     * the entry's startDt. Client data is filled in only for a single-client booking.
     */
    private void updateMessageToShow(TextView tv) {
        NotificationEntity notification = (NotificationEntity) tv.getTag();
        String text = notification.textToSend;
        if (canChangeSmsRemindersPanelVisibility) {
            long startTs = notification.isRelateToCreated() ? DateUtils.getTodayStart() : notification.startDt;

            text = SmsHelper.fillTemplateWithData(notification.textToSend, currentEvent, startTs);
            if (currentEvent.getClientsCount() == 1) {
                text = SmsHelper.getTextFromTemplateWithClient(text, currentEvent.getClientAt(0), currentEvent, startTs);
            }
        }
        tv.setText(text);
    }

    /**
     * Text rows open the template text dialog, which needs the extended-messages tariff. The two
     * add controls of each panel route to addAlarm or addMessage.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.textTextView) {
            if (PaymentLogic.canUseMessagesExt(parentForm)) {
                NotificationEntity clientNotification = (NotificationEntity) view.getTag();
                // Tells the dialog whether the booking has a start time to use in the text.
                boolean hasParentStartDt = currentEvent.getStartDt() != 0;
                String notificationText = TextUtils.isEmpty(clientNotification.textToSend) ?
                        SmsHelper.getSMSTempateForRecall().text :
                        clientNotification.textToSend;
                new SelectSmsTemplateDialog()
                        .show(parentForm, view, notificationText, hasParentStartDt, this::onSmsTextSelected);
            }
        } else if (id == R.id.addRemindersLayout || id == R.id.addRemindersButton) {
            TrackUtils.onActionSpecial(this, "BtnAddReminder");
            GUIUtils.hideKeyboard(view);
            addAlarm();
        } else if (id == R.id.addSmsRemindersLayout || id == R.id.addSmsRemindersButton) {
            TrackUtils.onActionSpecial(this, "BtnAddSMSReminder");
            GUIUtils.hideKeyboard(view);
            ((IEntityForm)parentForm).formToEntity();
            addMessage();
        }
    }

    public void setCanChangeSmsRemindersPanelVisibility(boolean v) {
        canChangeSmsRemindersPanelVisibility = v;
    }

    /**
     * First message text view in the SMS container, or null when there are no message rows.
     */
    public View getFirstMessageTextBox() {
        ArrayList<View> containers = GUIUtils.getViewsById(smsRemindersContainer, R.id.textTextView);
        return containers.size() > 0 ? containers.get(0) : null;
    }

    /**
     * Forwards the files-created callback to the attachment helper; does nothing without one.
     */
    public void setOnFilesCreatedFactory(Action3<String, String, String> action) {
        if(currentFileHelper != null) {
            currentFileHelper.setOnFilesCreatedFactory(action);
        }
    }
}
