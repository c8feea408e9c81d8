package guru.gnom_dev.ui.activities;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.RecurringEventServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.db.RecurringRulesDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {

    private EventRepeatHelper repeatEventHelper;
    private String autoAction;

    private EventActivityBalanceHelper clientBalanceHelper;

    @BindView(R.id.meetingResults) ViewGroup meetingResults;
    @BindView(R.id.resultActionButton) TextView resultActionButton;
    @BindView(R.id.resultListButton) View resultListButton;
    @BindView(R.id.resultEditButton) View resultEditButton;
    @BindView(R.id.resultEditText) AppCompatEditText resultEditText;
    @BindView(R.id.eventHappenedSwitch) TextView eventHappenedSwitch;
    @BindView(R.id.eventCanceledSwitch) TextView eventCanceledSwitch;
    @BindView(R.id.titleEditText) TextView titleEditText;
    private boolean isCancelOrder;

    private boolean changeControlsDataFromCode;
    private boolean useDefaultNotifications = true;

    private boolean useBonuses;
    private boolean initialFastCreate;
    private long moveToTime;

    private boolean isFewDaysLongEvent;
    private boolean discountSetOnStart = false;
    private OrderSynchEntity currentOrder;

    //<editor-fold desc="All setDateTime goes from here">

    private void showCustomTimePickerDialog(long minTime, long maxTime, boolean isStartDate, final long delta, int id) {
        // The title reads "start" only for a start pick on an event that has a time.
        String title = getString(isStartDate && !currentEntity.isNoTimeEvent() ? R.string.start_text : R.string.finish_text);
        final int[] min = DateUtils.getHourAndMinute(minTime);
        final int[] max = DateUtils.getHourAndMinute(maxTime);

        TimePickerDialogInterface tpdi = TimePickerDialogFactory.createTimePickerDialog(this, (timePicket, hourOfDay, minute) -> {
            if (isStartDate) {
                // The start picker opens at minTime's clock time, but the shift is measured from
                // maxTime's clock time, and both ends move by it so the duration stays the same.
                // For example, with maxTime at 09:00 and 10:30 picked, the shift is 90 minutes
                // (5,400,000 ms).
                long newHoursMinutes = (hourOfDay * 60 + minute) - (max[0] * 60 + max[1]);
                long startDelta = newHoursMinutes * 60000;
                currentEntity.setStartDt(currentEntity.getStartDt() + startDelta);
                currentEntity.setEndDt(currentEntity.endDt + startDelta);
            } else {
                if (hourOfDay == 0 && minute == 0 && id == R.id.timeFrom2TextView) {
                    //Если ткнули в 0 в часах окончания, выберем конец виртуального дня
                    currentEntity.endDt = DateUtils.getDayStart(currentEntity.endDt) + 86400000L;
                } else {
                    // Hour 0 counts as 24, so a midnight pick moves the end past midnight. For
                    // example, with the end at 18:30 and 00:20 picked: 1460 - 1110 = 350 minutes,
                    // giving 00:20 the next day. Picking 17:15 instead gives 1035 - 1110 = -75
                    // minutes.
                    long minutesDelta = 60 * (hourOfDay == 0 ? 24 : hourOfDay) + minute - (max[0] * 60 + max[1]);
                    long endDelta = minutesDelta * 60000;
                    currentEntity.endDt = currentEntity.endDt + endDelta;
                }

                // A single-day event must never end at or before its start, so the start is pulled
                // back to one hour before the new end.
                if (!isFewDaysLongEvent && currentEntity.endDt <= currentEntity.getStartDt())
                    currentEntity.setStartDt(currentEntity.endDt - 3600000L);
            }
            currentEntity.setDateChanged();
            isFewDaysLongEvent = currentEntity.isFewDaysEvent();
            setupTimeFields();

            // With duration_takes_gaps on, a start change recalculates costs directly instead of
            // filtering services by duration.
            if (isStartDate && SettingsServices.getBool("duration_takes_gaps", false)) {
                currentEntity.calculateServiceAndMaterialCosts(1, false, true, null);
            } else {
                double oldIncome = currentEntity.getIncome();
                String oldServices = currentEntity.servicesJson;
                String filteredServices = currentEntity.getServicesJsonUpdatedByDuration(delta, currentEntity.endDt - currentEntity.getStartDt());

                // When a duration change alters the service list, onServiceListChanging takes
                // over. The early return skips entityToForm and tracking below. Salary is reset
                // only if the income actually changed.
                if (null != filteredServices && !TextUtils.equals(filteredServices, oldServices)) {
                    onServiceListChanging(filteredServices, true);
                    if (oldIncome != currentEntity.getIncome())
                        currentEntity.resetSalary();
                    return;
                }
            }

            entityToForm();

            TrackUtils.onActionSpecial(this, isStartDate ? "BtnTimeStart" : "BtnTimeFinish");
        }, min[0], min[1]);

        tpdi.setPermanentTitle(title);
        tpdi.setOnCancelListener(dialog -> {

        });
        tpdi.show();
    }
    //</editor-fold>

    @OnClick(R.id.showMoreBtn)
    @Optional
    public void onShowMoreClick(View view) {
        // The form is saved into the entity before rebuilding, so edits survive showing more
        // fields.
        formToEntity();
        entityToForm();
        view.setVisibility(View.GONE);
    }


    @OnClick({R.id.buttonDateLayout, R.id.dateFrom1TextView, R.id.dateFrom2TextView})
    @Optional
    public void onDateClick(final View button) {
        if (isFinishing())
            return;

        // Events in a daily recurring series cannot have their date changed here. The click is
        // ignored silently.
        if (currentEntity.recurringId != 0) {
            RecurringEntity recurringEntity = RecurringRulesDA.getInstance().getById(currentEntity.recurringId);
            if (null != recurringEntity && "DAILY".equals(recurringEntity.get("FREQ")))
                return;
        }

        GUIUtils.hideKeyboard(titleEditText);

        final Calendar cal = DateUtils.mkCalendar();
        // buttonDateLayout and dateFrom2TextView edit the start, and dateFrom1TextView edits the
        // end.
        final boolean isStartDate = button.getId() == R.id.buttonDateLayout || button.getId() == R.id.dateFrom2TextView;
        cal.setTimeInMillis(isStartDate ? currentEntity.getStartDt() : currentEntity.endDt);

        new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
                (datePick, year, month, dayOfMonth) -> onDateChanged(year, month, dayOfMonth, isStartDate),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDateChanged(int year, int month, int dayOfMonth, boolean isStartDate) {
        // Days up to the minimal allowed date are ignored
        if (DateUtils.getMinDateId() >= DateUtils.getDayId(year, month, dayOfMonth))
            return;

        // The form is read first so the duration below reflects unsaved edits.
        formToEntity();
        long delta = currentEntity.endDt - currentEntity.getStartDt();
        final Calendar cal1 = DateUtils.mkCalendar();
        cal1.setTimeInMillis(isStartDate ? currentEntity.getStartDt() : currentEntity.endDt);
        // Only the day changes and the time of day is kept. For a single-day event with start
        // 10:00 and end 11:30 (90 minutes), moving the start to another day moves the end to 11:30
        // on that day. A multi-day event keeps its end.
        cal1.set(Calendar.YEAR, year);
        cal1.set(Calendar.MONTH, month);
        cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (isStartDate) {
            currentEntity.startDt = cal1.getTimeInMillis();
            if (!isFewDaysLongEvent)
                currentEntity.setEndDt(currentEntity.getStartDt() + delta);
            // The date/time discount is reevaluated only when the start moves.
            updateDateTimeDiscount();
        } else {
            currentEntity.endDt = cal1.getTimeInMillis();
        }
        currentEntity.setDateChanged();
        entityToForm();
        TrackUtils.onAction(this, "BtnDate");
    }

    @OnClick(R.id.set_repeat_date)
    @Optional
    public void onSetRepeatButtonClick(View view) {
        if (currentEntity == null) {
            return;
        }
        TrackUtils.onAction(this, "BtnRepeatDate");
        GUIUtils.hideKeyboard(view);

        if (!PaymentLogic.canUseRepeatEvents(this)) {
            return;
        }

        // The series begins at the event's current start.
        currentEntity.getRecurringEntity().begin = currentEntity.getStartDt();
        repeatEventHelper.setRepeat(currentEntity);
    }

    @OnClick(R.id.show_repeat_events)
    @Optional
    public void onShowRepeatEventsButtonClick(View view) {
        if (currentEntity == null) {
            return;
        }

        GUIUtils.hideKeyboard(view);

        RecurringEventServices recurringEventServices = new RecurringEventServices();
        List<BookingSynchEntity> eventsSet = recurringEventServices.getAllBookingOfRecurrentSerie(currentEntity.getRecurringEntity(), 0L);
        // With fewer than two events, the series has nothing besides this one to show.
        if (eventsSet.size() < 2)
            return;
        //Remove current event from the list
        for (int i = 0; i < eventsSet.size(); i++) {
            if (TextUtils.equals(eventsSet.get(i).id, currentEntity.id)) {
                eventsSet.remove(i);
            }
        }

        new CustomAlertDialog<BookingSynchEntity>()
                .setUp(this, eventsSet, (booking, view1) -> {
                    TextView titleTextView = view1.findViewById(R.id.titleTextView);
                    titleTextView.setText(DateUtils.toNoYearDateTimeString(booking.startDt));

                    TextView subtitleTV = view1.findViewById(R.id.subtitleTextView);
                    subtitleTV.setVisibility(View.VISIBLE);
                    subtitleTV.setText(booking.getTitleForMeetingsMenu());
                }, (list) -> {
                    if (null != list && list.size() > 0)
                        openForEvent(this, list.get(0));
                })
                .setNeutralButton(getString(R.string.add), () -> {
                    // A new set is started only from a form that passes validation.
                    if (validate()) {
                        startCreateEventSet();
                    }
                })
                .show();
    }

    @OnClick({R.id.eventHappenedSwitch, R.id.eventCanceledSwitch})
    @Optional
    public void onEventHappenedSwitchCheckedChanged(TextView btnView) {
        designEventDoneCancel(btnView);

        boolean isHappenedBtn = btnView.getId() == R.id.eventHappenedSwitch;
        if (isHappenedBtn)
            eventCanceledSwitch.setVisibility(View.INVISIBLE);
        else
            eventHappenedSwitch.setVisibility(View.INVISIBLE);

        // Programmatic toggling only changes the look and must not write back into the entity.
        if (changeControlsDataFromCode)
            return;

        formToEntity();

        if (isHappenedBtn)
            if (null != clientBalanceHelper)
                clientBalanceHelper.setBookingComplete(true);

        // The actual end is offered only when the setting is on, the event has clients, it has
        // already started, and it started today.
        if (isHappenedBtn
                            && SettingsServices.getBool("prefs_serv_setEnd", false)
                            && currentEntity.getClientsCount() > 0
                            && System.currentTimeMillis() > currentEntity.getStartDt()
                            && DateUtils.getTodayStart() - DateUtils.getDayStart(currentEntity.getStartDt()) == 0) {
            // The end-time picker opens at the current time. Passing id 0 means a 00:00 pick is
            // never treated as the end of the virtual day.
            showCustomTimePickerDialog(System.currentTimeMillis(), currentEntity.endDt, currentEntity.eventType % 10 != 0, currentEntity.endDt - currentEntity.getStartDt(), 0);
        }

        entityToForm();
    }

    @OnClick(2131296631)
    @Optional
    public void onEventCancel() {
        // This has to be read before both switches are made visible again, because the visible one
        // tells which state is being undone.
        boolean wasHappened = eventHappenedSwitch.getVisibility() == View.VISIBLE;
        eventHappenedSwitch.setVisibility(View.VISIBLE);
        eventCanceledSwitch.setVisibility(View.VISIBLE);

        meetingResults.setBackgroundTintList(null);

        formToEntity();

        if (wasHappened) {
            designEvenNotDoneCancel(eventHappenedSwitch);
            if (null != clientBalanceHelper)
                clientBalanceHelper.setBookingComplete(false);
        } else
            designEvenNotDoneCancel(eventCanceledSwitch);

        // formToEntity may have set times, so a no-time event is normalised again.
        if (null != currentEntity && currentEntity.isNoTimeEvent())
            currentEntity.makeNoTime();

        // Undoing "happened" clears used bonuses, recalculates them, and reapplies client costs.
        if (wasHappened && currentEntity.getClientsCount() > 0) {
            if (useBonuses) {
                currentEntity.resetUsedBonus();
                BonusServices.calculateEventBonuses(currentEntity);
            }
            currentEntity.setClientCosts(currentEntity.getClientsCosts());
        }
        entityToForm();
    }

    @OnClick(R.id.resultEditButton)
    @Optional
    public void oneEditResult() {
        setResultPanelVisible(true);
        resultEditText.requestFocus();

    }

    private void setResultPanelVisible(boolean editMode) {
        resultListButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        resultEditText.setVisibility(editMode ? View.VISIBLE : View.GONE);
        resultEditButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        resultActionButton.setGravity(editMode ? Gravity.CENTER : (Gravity.END | Gravity.CENTER_VERTICAL));
    }

    private void setBookingCanceledFromOnline(final OrderSynchEntity order) {
        currentEntity._isOnlineOrder = true;
        isCancelOrder = true;
        // A single-client booking is cancelled outright. Status 10 is the same status the CANCEL
        // auto action sets.
        if (currentEntity.getClientsCount() == 1) {
            currentEntity.setStatus(10);

            // An existing result text is not overwritten.
            if (TextUtils.isEmpty(currentEntity.result)) {
                long time = OrderServices.getTimeFromGmtString(order.date, order.time);
                currentEntity.result = getString(R.string.event_canceled_by_client_text) + " " + DateUtils.toShortDateTime(time) + ": " + order.comments;
            }
        } else {
            // With several clients, only the cancelling client is removed, and only if the user
            // accepts the dialog, shown after one second.
            new Handler().postDelayed(() -> {
                final ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(PhoneUtils.correctPhoneNumber(order.customerPhone));
                new UserDialog().setShowImage(false).setHeader(getString(R.string.booking_cancellation)).show(this, 1, new int[] {R.string.cancel, 0, R.string.accept}, client.getName(this, true) + ", " + getString(R.string.event_canceled_by_client_text) + ": \n\n" + order.comments, new DialogListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        EventActivity.this.currentEntity.removeClient(client);
                        EventActivity.this.entityToForm();
                    }
                }, true);
            }, 1000L);
        }
    }

    private void initializeEntity(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            initFromSavedState(savedInstanceState);
        } else {
            ExtendedPreferences.setLong("START_APP_TIME", -1L);
            getParamsFromBundle(getIntent().getExtras());
            // An unprocessed order with no clients yet is treated like a new event, and gets
            // default notifications if they are enabled.
            if (currentEntity.isNew() || (currentEntity.isUnprocessedOrder() && currentEntity.getClientsCount() == 0)) {
                if (useDefaultNotifications) {
                    currentEntity.initializeWithDefaultNotifications();
                }
                setIsNewEntity(true);
            }
            updateDateTimeDiscount();
            currentEntity.prepareForEdit();

            // A pending notification for an existing event is cancelled while it is being edited.
            if (!currentEntity.isNew())
                NotificationsHelper.cancelNotification(this, currentEntity.getUniqueIntId());

            // This runs after prepareForEdit and before the move, auto action and order data below
            // are applied.
            setupInitialClone();

            Map<String, String> trackDataMap = new HashMap<>();
            trackDataMap.put("IsNew", currentEntity.isNew() + "");
            // An event whose start equals its end is tracked as a task.
            trackDataMap.put("IsTask", (currentEntity.getStartDt() == currentEntity.endDt) + "");
            trackDataMap.put("IsFast", initialFastCreate ? "1" : "0");
            TrackUtils.onActionSpecial(this, "OpenManageBooking", trackDataMap);

            // The event is moved to moveToTime while its duration is kept.
            if (moveToTime != 0) {
                long delta = currentEntity.endDt - currentEntity.getStartDt();
                currentEntity.setStartDt(moveToTime);
                currentEntity.endDt = currentEntity.getStartDt() + delta;
            }

            if (!TextUtils.isEmpty(autoAction)) {
                if ("CANCEL".equals(autoAction)) {
                    // CANCEL maps to status 10 and DELETE to status -1. Any other value is
                    // ignored.
                    currentEntity.setStatus(10);
                } else if ("DELETE".equals(autoAction)) {
                    currentEntity.setStatus(-1);
                }
            }

            boolean hasGroupService = currentEntity.isGroupService();
            List<OrderSynchEntity> orders = OrderDA.getInstance().getActiveOrdersByBookingId(currentEntity.id);
            // Order data is merged for unprocessed orders, or for group services that have active
            // orders.
            if (currentEntity.isUnprocessedOrder() || hasGroupService && orders.size() > 0) {
                // Only a non-group booking takes the current time and account as its creator.
                if (!hasGroupService) {
                    currentEntity.createdDt = System.currentTimeMillis();
                    currentEntity.creatorId = ChildAccountEntity.getCurrentAccountId();
                }
                for (OrderSynchEntity order : orders) {
                    // After the loop, currentOrder holds the last active order.
                    currentOrder = order;

                    // Status -3 marks an order cancelled online.
                    if (order.status == -3) {
                        setBookingCanceledFromOnline(order);
                    } else {
                        OrderServices.fillBooking(this, currentEntity, order);
                    }
                }
                // Outcome and income are recalculated only when materials, goods or services are
                // present.
                if (!TextUtils.isEmpty(currentEntity.materialsData)
                            || !TextUtils.isEmpty(currentEntity.goodsData)
                            || currentEntity.getServicesCount() > 0
                )
                    recalculateOutcomeAndIncome(1, true);
            } else if (null != currentOrder && currentOrder.status == -3)
                setBookingCanceledFromOnline(currentOrder);

            List<ClientSynchEntity> clients = new ArrayList<>();
            for (int i = 0; i < currentEntity.getClientsCount(); i++) {
                ClientSynchEntity client = currentEntity.getClientAt(i);
                clients.add(client);
                BonusServices.checkClient(client);
            }

            copyAddressFromClient();
            PhoneUtils.checkUpdatedPhonebookContacts(this, clients);
            copyDataFromPrevAppointment();

            // Both the current and the initial entity get notes, so they hold the same notes.
            NoteServices.fillWithNotes(currentEntity);
            NoteServices.fillWithNotes(initialEntity);
        }
    }

    private void updateDateTimeDiscount() {
        // This records whether a date/time discount applied.
        discountSetOnStart = currentEntity.updateDateTimeDiscount();
    }
}
