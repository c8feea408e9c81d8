package guru.gnom_dev.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;

/**
 * Edit form for one booking, event or action. A save runs as a chain: validate, saveDataInternal,
 * the past-event warning, the online-set question, the redundant-notification check,
 * saveAfterCheckStartInPast, saveBooking and then onSaveBookingResult. Any step may stop to show a
 * dialog and resume the chain from that dialog's callback.
 */
public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {
    @BindView(R.id.dateFewDaysLayout) View dateFewDaysLayout;

    @BindView(R.id.eventCanceledSwitch) TextView eventCanceledSwitch;

    boolean isReadOnly = false;
    private boolean hasRightsToSave = true;
    boolean _isSavingNew;
    private boolean skipSmsReminder;

    private ImageViewerHelper imageViewHelper;
    private EventNotificationHelper notificationHelper;
    private EventResultAction resultAction;
    private boolean isCancelOrder;
    private boolean isClientInitiatedOnOpen;
    private boolean finished;
    private boolean useGroupServices;
    private boolean ignoreEventIntersections;
    private OrderSynchEntity currentOrder;
    private boolean initialForceSave = false;
    private EventActivityBalanceHelper clientBalanceHelper;
    private boolean _canClose = true;
    private boolean alarmPermissionProblemShown = false; // to show only once per screen

    /**
     * Validates data in form, checks rights and returns true if successful.
     * If not correct it marks the fields incorrect, shows a message and returns false.
     */
    public boolean validate() {
        if (!hasPermissionToModify() || currentEntity == null)
            return false;
        formToEntity();
        // With no clients, services are dropped unless the first service has a group size of at
        // least 1. A null first service drops them too.
        if (currentEntity.getAllClientsList().size() == 0 && currentEntity.getServicesCount() > 0) {
            ServiceSynchEntity firstService = currentEntity.getServiceAt(0);
            if (firstService == null || firstService.getGroupSize() < 1)
                currentEntity.setServicesJson(null);    //  if is no clients, then services are not needed
        }
        if (!currentEntity.isEndTimeValid()) {
            dateFewDaysLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background_error));
            GUIUtils.makeSnack(this, getString(R.string.check_time_min_time));
            TrackUtils.onAction(this, "EndDateInvalid");
            return false;
        }
        // From API 33 posting notifications needs the runtime POST_NOTIFICATIONS grant. Validation
        // fails and the request is shown, so the user must save again after granting.
        if (Build.VERSION.SDK_INT >= 33 && currentEntity.hasValidNotifications() && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ensureHavePermission(new String[] {Manifest.permission.POST_NOTIFICATIONS}, R.string.extra_permission_required_notifications, R.string.define_permissions_in_settings, null, null);
            return false;
        }
        if (currentEntity.isMeeting()) {
            List<BookingSynchEntity> intersectionList = new BookingServices().getBookingIntersection(currentEntity);
            String msg = getIntersectionInfoTitle(intersectionList, false);
            // Overlaps only matter for meetings not yet done, and no dialog is raised while the
            // activity is finishing.
            if (msg != null && !currentEntity.isDone() && !isFinishing()) {
                if (!PaymentLogic.canUseEventsOverlap(this))
                    return false;
                // With intersection tracking on (the default) and not suppressed, validation fails
                // and the save continues only from the dialog's Save button. That button calls
                // saveDataInternal directly, so the client-appeal check below is skipped on that
                // path.
                if (SettingsServices.getBool("follow_mtng_intersect", true) && !ignoreEventIntersections) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.attention);
                        builder.setMessage(msg);
                        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {dialog.cancel();});
                        builder.setPositiveButton(R.string.save, (dialog, which) -> {
                            _canClose = true;
                            saveDataInternal();
                            dialog.cancel();
                        });
                        builder.show();
                    } catch (Exception ignored) {
                    }
                    // Returns false even when the dialog could not be shown.
                    return false;
                }
            }

            ClientServices clientS = new ClientServices();
            final ClientSynchEntity clientAppeal = clientS.checkForAppeal(currentEntity);
            // The user must correct the client's appeal and then save again.
            if (clientAppeal != null && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.attention);
                builder.setMessage(getString(R.string.correct_appeal_for_client) + ": " + clientAppeal.getName(this));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {dialog.cancel();});
                builder.setPositiveButton(R.string.correct_it, (dialog, which) -> {
                    EventClientListActivity.ViewHolder.showClientDetails(this, clientAppeal, currentEntity);
                    dialog.cancel();
                });
                builder.show();
                return false;
            }


        } else {
            if (useGroupServices && currentEntity.getServicesCount() > 0)   // always save action, if at least one service exists
                return true;
            // A non-meeting with no title and no comments but with extras is rejected as an empty
            // note.
            if (TextUtils.isEmpty(currentEntity.title) && TextUtils.isEmpty(currentEntity.comments) && !TextUtils.isEmpty(currentEntity.getExtras())) {
                GUIUtils.makeSnack(this, getString(R.string.note_is_empty_error_text), Snackbar.LENGTH_SHORT);
                return false;
            }
            if (TextUtils.isEmpty(currentEntity.title) && TextUtils.isEmpty(currentEntity.comments) && !isDataChanged()) {
                finishCancel();   // leave without saving
                return false;
            }
        }

        return true;
    }

    private boolean hasPermissionToModify() {
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions));
            return false;
        }

        if (!PaymentLogic.canUseBasic(null)) {
            PaymentLogic.showForcePaymentCantConnectServerDialog(this, getString(R.string.error_for_save_event));
            return false;
        }
        // Without permission 12 the user may add only themselves or resources. Employees already
        // on the initial entity stay allowed. For a new entity the initial list is empty, so any
        // other non-resource employee is refused. Ids with no known account pass.
        if (!ChildAccountEntity.getCurrent().hasPermission(12)) {
            int[] initialEmployees = initialEntity == null ? new int[] {} : initialEntity.getEmployeeArray();
            int userId = ChildAccountEntity.getCurrentAccountId();
            for (int employeeId : currentEntity.getEmployeeArray()) {
                if (employeeId != userId && !TextUtilsExt.contains(initialEmployees, employeeId)) {
                    ChildAccountEntity employee = ChildAccountEntity.getById(employeeId);
                    if (employee != null && !employee.isResource) {
                        GUIUtils.makeSnack(this, getString(R.string.employees) + ", " + getString(R.string.no_permissions));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void saveData() {
        if (validate()) {
            _canClose = true;
            saveDataInternal();
        }
    }

    /** Checks different conditions for saving. */
    private boolean isDataChanged() {
        if (currentEntity.isNew() && currentEntity.getClientsCount() > 0 && isClientInitiatedOnOpen)
            return true; // client was initiated on create form and now form should be saved
        // isChanged is true when nothing needs saving: the form is read-only, or, without a forced
        // save, the entity, images, result action, notes and balance all equal the initial state.
        // The method returns its negation.
        boolean isChanged = isReadOnly
        || !initialForceSave && currentEntity.equalsFull(initialEntity)
        && (imageViewHelper == null || !imageViewHelper.needToSaveChanges)
        && resultAction == null
        && NoteServices.equalNotes(currentEntity, initialEntity)
        && (clientBalanceHelper == null || !clientBalanceHelper.hasChanges());

        return !isChanged;
    }


    /** Saves changes which were made in form to the database. */
    private synchronized void saveDataInternal() {
        // Both this method and onSaveBookingResult are synchronized and stop once finished is set,
        // so no save runs after the form has closed.
        if (finished) return;
        try {
            if (!hasRightsToSave) {
                finishCancel();
                return;
            }
            // Unprocessed orders count as new, so they get a creator and creation time and are
            // treated as new when choosing whether to send messages.
            _isSavingNew = currentEntity.isNew() || currentEntity.isUnprocessedOrder();

            // With nothing changed the form closes without saving, unless it was opened with
            // startEventSetWizard set to 1.
            if ( !isDataChanged() && getIntent().getIntExtra("startEventSetWizard", 0) != 1) {
                finishCancel();
                return;
            }
            // An order with status -3 whose start is unchanged and whose status is 0 closes
            // without saving.
            if (currentOrder != null && currentOrder.status == -3 && initialEntity != null && initialEntity.startDt == currentEntity.startDt && currentEntity.getStatus() == 0) {
                finishCancel();
                return;
            }

            // Events taken from Google Calendar are written back there only when WRITE_CALENDAR is
            // granted. Otherwise they fall through to the local save. If the write fails, the form
            // stays open.
            if (currentEntity.isOriginalGoogleCalEvent() && checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                TrackUtils.onAction(this, "SaveGGEvent");
                try {
                    GoogleCalendarHelper.updateEvent(this, currentEntity, initialEntity, currentEntity.id, false);
                    closeWithSuccess(Activity.RESULT_OK);
                } catch (Exception e) {
                    GUIUtils.makeSnack(this, R.string.error_save_google_calendar);
                }

                return;
            }

            final long timeNow = System.currentTimeMillis();
            if (_isSavingNew) {
                currentEntity.creatorId = ChildAccountEntity.getCurrentAccountId();
                currentEntity.createdDt = timeNow;
            }

            BookingServices bookS = new BookingServices();
            bookS.checkUnscheduledHappened(currentEntity);
            // The past-event check needs all of these: autodone on (the default), end already
            // passed, an eventType whose last decimal digit is 0 (for example 10 or 20), and
            // either a new event or one whose old end was still in the future and whose start
            // moved.
            boolean isEventInPast = SettingsServices.getBool("prefs_serv_autodone", true)
                         && currentEntity.endDt < timeNow
                         && _canClose
                         && (currentEntity.eventType % 10 == 0)
                         && (currentEntity.isNew()
                             || initialEntity != null && initialEntity.endDt > timeNow && initialEntity.getStartDt() != currentEntity.getStartDt());
            if (isEventInPast) {
                // When a balance helper exists and the status is 0, the switch is hidden and the
                // save goes on without asking.
                if (clientBalanceHelper == null || currentEntity.getStatus() != 0) {
                    showEventInPastWarning(() -> {
                        eventCanceledSwitch.setVisibility(View.INVISIBLE);
                        saveAfterCheckStartInPast2();
                    });
                } else {
                    eventCanceledSwitch.setVisibility(View.INVISIBLE);
                    saveAfterCheckStartInPast2();
                }
            } else {
                saveAfterCheckStartInPast2();
            }
        } catch (Exception e) {
            GUIUtils.makeSnack(this, e.getMessage());
            ErrorServices.save(e);
        }

    }

    private void showEventInPastWarning(Action0 ensureSaveMethod) {
        // While finishing no dialog can be shown, so the save proceeds unconfirmed.
        if (isFinishing()) {
            ensureSaveMethod.call();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.ensure_save_event_in_past_message) + ", " +
                                   DateUtils.toLongDateTimeString2(currentEntity.getStartDt()) + "?");
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {dialog.cancel();});
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.cancel();
            ensureSaveMethod.call();
        });
        builder.show();
    }

    private void saveAfterCheckStartInPast2() {
        saveAfterCheckStartInPast3();
    }

    private void saveAfterCheckStartInPast3() {
        // Recurring online orders ask whether to process the whole set. Both answers continue the
        // save, and the GUI refresh is delayed by 1 s.
        if (!skipSmsReminder && (((BookingSynchEntity) currentEntity)._isOnlineOrder) && ((BookingSynchEntity) currentEntity).recurringId != 0) {
            new UserDialog().show(EventActivity.this, 0, new int[]{R.string.no, 0, R.string.yes}, 
                    getString(R.string.ask_save_online_set), new DialogListener() {
                        @Override
                        public void onNegativeClick(Object data) {
                            checkAndRemoveRedundantNotifications();
                            new Handler().postDelayed(GnomApplication::fireUpdateGui, 1000);
                        }

                        @Override
                        public void onPositiveClick(Object data) {
                            checkAndRemoveRedundantNotifications();
                            OrderServices.processOrderSet(EventActivity.this, currentEntity, true);
                            new Handler().postDelayed(GnomApplication::fireUpdateGui, 1000);
                        }
                    }, true);
        } else {
            checkAndRemoveRedundantNotifications();
        }
    }

    private void checkAndRemoveRedundantNotifications() {
        // This check is off by default. When it is off the save continues without it.
        if (!SettingsServices.getBool("check_prev_notifications", false)) {
            saveAfterCheckStartInPast();
            return;
        }
        List<BookingSynchEntity> toUpdate = new BookingServices().removeRedundantNotificationsForPreviousBookings(currentEntity, _isSavingNew);
        if (!toUpdate.isEmpty()) {
            new UserDialog().show(EventActivity.this, 0, new int[]{R.string.no, 0, R.string.yes},
                            getString(R.string.ask_remove_redundand_notifications), new DialogListener() {
                                @Override
                                public void onNegativeClick(Object data) {
                                    saveAfterCheckStartInPast();
                                }

                                @Override
                                public void onPositiveClick(Object data) {
                                    new BookingServices().insertOrUpdate(toUpdate, false);
                                    saveAfterCheckStartInPast();
                                }
                            }, true);
        } else
            saveAfterCheckStartInPast();
    }

    private void saveAfterCheckStartInPast() {
        if (initialForceSave)
            currentEntity.setDateChanged();
        // Without the notification helper nothing is saved. This also keeps notificationHelper
        // non-null in onSaveBookingResult, which is reached only from saveBooking below.
        if (notificationHelper == null)
            return;
        notificationHelper.deleteRedundantNotifications(currentEntity, skipSmsReminder, _isSavingNew);

        // popup about alarm permission
        if (!TextUtils.isEmpty(notificationHelper.lastNotificationData) && !PhoneUtils.checkExactTimePermission(this)) {
            if (alarmPermissionProblemShown) {
                // do nothing, otherwise too many popups
            } else {
                alarmPermissionProblemShown = true; // show this popup only once, otherwise too many popups
                return;
            }
        }

        try {
            new BookingServices().saveBooking(this, initialEntity, currentEntity, this::onSaveBookingResult);
        } catch (SQLiteFullException e) {
            new UserDialog().show(EventActivity.this, 0, new String[]{null, null, getString(R.string.ok)},
                    getString(R.string.no_disk_space), null, true);
        }
    }

    private synchronized void onSaveBookingResult(int result) {
        if (finished) return;
        Map<String, String> eventInfo = new HashMap<>();
        if (initialEntity != null && !initialEntity.isNew()) {
            if (initialEntity.getStartDt() != currentEntity.getStartDt()) {
                eventInfo.put("startDt", "" + currentEntity.getStartDt());
                eventInfo.put("startDt_old", "" + initialEntity.getStartDt());
            }
            if (initialEntity.endDt != currentEntity.endDt) {
                eventInfo.put("endDt", "" + currentEntity.endDt);
                eventInfo.put("endDt_old", "" + initialEntity.endDt);
            }
        }
        if (imageViewHelper != null) {
            imageViewHelper.saveImagesChanges();
        }
        eventInfo.put("id", currentEntity.id);
        eventInfo.put("d", DeviceServices.getDeviceId());
        eventInfo.put("Res", result == Activity.RESULT_OK ? "ok" : "fail");
        eventInfo.put("start", "" + currentEntity.startDt);
        eventInfo.put("end", "" + currentEntity.endDt);
        eventInfo.put("status", "" + currentEntity.getStatus());
        eventInfo.put("nf", "" + notificationHelper.lastNotificationData);
        TrackUtils.onAction(this, "Save", eventInfo);

        final String type_str;
        if (result == Activity.RESULT_OK) {
            final long timeNow = System.currentTimeMillis();
            // A status-0 timed event that has already ended pulls LAST_BOOKING_CORRECTION back to
            // at most one hour before now. With now = 10,000,000: a stored 9,000,000 becomes
            // 6,400,000, and a stored 0 stays 0.
            if (currentEntity.getStatus() == 0 && !currentEntity.isNoTimeEvent() && currentEntity.endDt < timeNow) {
                ExtendedPreferences.setLong("LAST_BOOKING_CORRECTION"
                        , Math.min(timeNow - 3600000L, ExtendedPreferences.getLong("LAST_BOOKING_CORRECTION", 0L)));
            }
            final boolean turnOnMsg = !MessageServices.isSMSSettingOn() && !MessageServices.isAutomationMessagesSettingOn();
            boolean confirmMsgNew = SettingsServices.getBool("pref_confirm_msg_new", false);
            boolean canUseSmsService = PaymentLogic.canUseSimpleMessages(null);
            boolean isEventInFuture = currentEntity.getStartDt() > System.currentTimeMillis();
            // True when there is no initial entity, the initial status is non-negative, the event
            // is a group service, or an order is being cancelled.
            boolean isStatusChanged = initialEntity == null || initialEntity.getStatus() >= 0 || currentEntity.isGroupService() || isCancelOrder;
            // The form closes without messaging when simple messages are unavailable, the event is
            // not in the future, or _canClose is false. It also closes when the event is new or
            // its status is unchanged, unless new-event confirmation is on or both the SMS and
            // automation settings are off.
            if (!canUseSmsService || !isEventInFuture || !_canClose || (_isSavingNew || !isStatusChanged) && !confirmMsgNew && !turnOnMsg) {
                closeWithSuccess(Activity.RESULT_OK);
            } else {
                new BookingServices().sendSMSOnDeleteOrChange(this, getEventCloneForNotifications(), initialEntity, this::closeWithSuccess, false, isCancelOrder);
            }
            return;
        } else if (result == Activity.RESULT_CANCELED)
            type_str = currentEntity.isMeeting()? getString(R.string.booking)
                     : currentEntity.isNoTimeEvent() ? getString(R.string.action) : getString(R.string.event);
        else
            return;
        String msg = type_str + " " + (_isSavingNew ? getString(R.string.successfully_saved) : getString(R.string.successfully_changed));
        GUIUtils.makeSnack(this, msg, Snackbar.LENGTH_SHORT);
        closeWithSuccess(Activity.RESULT_CANCELED);
    }

    /**
     * The copy keeps the date-changed and online-order flags and drops its copied notifications,
     * carrying only the helper's last notification data. Online orders, or any event with
     * new-event confirmation on, get an immediate SMS when none is set for now.
     */
    private BookingSynchEntity getEventCloneForNotifications() {
        BookingSynchEntity eventCopy = (BookingSynchEntity) currentEntity.fullCopy();
        if (currentEntity.isDateChanged())
            eventCopy.setDateChanged();
        eventCopy._isOnlineOrder = ((BookingSynchEntity) currentEntity)._isOnlineOrder;
        eventCopy.clearNotifications();
        eventCopy.notificationData = notificationHelper.lastNotificationData;
        if ((((BookingSynchEntity) currentEntity)._isOnlineOrder || SettingsServices.getBool("pref_confirm_msg_new", false)) && eventCopy.getMessageNotificationsForNow() == null) {
            eventCopy.addNotification(NotificationEntity.buildSmsNow());
        }
        return eventCopy;
    }

}
