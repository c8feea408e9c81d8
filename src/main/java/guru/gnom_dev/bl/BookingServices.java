/*
 * Saves, deletes and lists calendar bookings through BookingDA, and carries each change on to
 * bonuses, client balances, orders, notes, change logs, material stock, online dates and the
 * Google calendar. A user save enters at saveBooking(context, old, new, action), which applies
 * autocomplete and then waits in checkClients until new clients are stored and their address-book
 * callbacks have returned. afterClientsCheck then normalises notifications and discount, merges
 * with the stored row and passes a saveBooking reference to
 * RecurringEventServices.processSaveEvent; the seven-argument saveBooking performs the writes.
 * Deletions and order cancels can then lead the user through up to three message dialogs, in the
 * fixed order deleted, changed and new clients. The remaining methods build list data for screens
 * and widgets, run the throttled background autocomplete of past events, and keep the static
 * bookingCount cache.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.db.InternalLogDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChangesLogSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.GeoObject;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.FileViewerHelperBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action4;

public class BookingServices extends SynchService {
    public static int getBookingStatus(String bookingId) {
        return BookingDA.getInstance().getBookingStatus(bookingId);
    }

    /**
     * Deletes every booking from the getMaxNonScheduledTicks() bound up to dateTo and returns how
     * many were found. updater receives a progress line before each deletion. No sync is started
     * per booking.
     */
    public static int deleteUntil(long dateTo, Action1<String> updater) {
        BookingServices bookingServices = new BookingServices();
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(DateUtils.getMaxNonScheduledTicks(), dateTo, null);
        for (int i = 0; i < bookings.size(); i++) {
            // Progress text counts from one, for example "3 <counter_of> 10" for the third of ten
            // bookings.
            updater.call((i + 1) + " " + DBTools.getContext().getString(R.string.counter_of) + " " + bookings.size());
            // The same object is passed as both the new and the old state. deleteBooking marks it
            // deleted in place, so every later comparison between the two states inside
            // deleteBooking sees no difference.
            bookingServices.deleteBooking(bookings.get(i), bookings.get(i), 0, false);
        }

        return bookings.size();
    }

    /**
     * Recomputes bonuses for completed bookings from dateFrom up to now and returns how many it
     * touched. It does nothing and returns 0 in three cases: dateFrom is 0, bonuses are off, or a
     * child account (current id not 0) is active.
     */
    public static int generateBonusesFromDate(long dateFrom) {
        if (dateFrom == 0 || !BonusServices.useBonuses() || ChildAccountEntity.getCurrentAccountId() != 0) {
            return 0;
        }

        // Only events with STATUS_DONE are kept from this query. Each is handled below.
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(dateFrom, System.currentTimeMillis(), null, true, true, "0");
        List<BookingSynchEntity> processedEvents = new ArrayList<>();
        for (BookingSynchEntity event : bookings) {
            if (event.getStatus() == BookingSynchEntity.STATUS_DONE) {
                processedEvents.add(event);
            }
        }

        // Each event is briefly set to STATUS_NONE and then back to STATUS_DONE, with
        // updateBonusesForEvent called for both states. BonusServices therefore sees a leave-done
        // change followed by an enter-done change. The entity ends with its original status, and
        // nothing is written to the booking table here.
        for (BookingSynchEntity event : processedEvents) {
            event.setStatus(BookingSynchEntity.STATUS_NONE);
            BonusServices.updateBonusesForEvent(event, false);
            event.setStatus(BookingSynchEntity.STATUS_DONE);
            BonusServices.updateBonusesForEvent(event, false);
        }

        return processedEvents.size();
    }

    /**
     * Service income is total income minus goods income. For example, income 100 with goods sold
     * for 30 gives 70.
     */
    public static double getIncomeOnServices(BookingSynchEntity entity) {
        return entity.getIncome() - getIncomeOnGoods(entity);
    }

    /**
     * Profit on services removes the whole outcome and then the goods profit. Example: income 100,
     * outcome 40, goods income 30 and goods cost 10 give 100 - 40 - 20 = 40.
     */
    public static double getProfitOnServices(BookingSynchEntity entity) {
        return entity.getIncome() - entity.getOutcome() - getProfitOnGoods(entity);
    }

    /**
     * Sums the cost arrays of all client goods: index 1 goes into outcome and index 2 into income.
     * Returns {outcome, income}, so a booking without goods gives {0, 0}.
     */
    private static double[] getGoodsTotals(BookingSynchEntity entity) {
        double outcome = 0;
        double income = 0;

        Collection<double[]> values = entity.getClientGoodsCosts().values();
        for (double[] value : values) {
            outcome += value[1];
            income += value[2];
        }

        return new double[]{outcome, income};
    }

    public static double getIncomeOnGoods(BookingSynchEntity entity) {
        return getGoodsTotals(entity)[1];
    }

    public static double getProfitOnGoods(BookingSynchEntity entity) {
        double[] totals = getGoodsTotals(entity);
        return totals[1] - totals[0];
    }

    /**
     * Cache for getCount; -1 means nothing is cached yet. A value is stored only when a count
     * exceeds 100, and getCount returns the cache whenever it is above 20.
     */
    private static int bookingCount = -1;

    /**
     * A null booking is passed on to BookingDA as a null id.
     */
    public static boolean setProcessingBooking(BookingSynchEntity booking) {
        return BookingDA.getInstance().setProcessingBooking(booking == null ? null : booking.id);
    }

    /**
     * Re-types the bookings of one service after its accounted-for-web flag changed; this runs
     * only when online booking is in use. If the service now counts for web, the NOWEB variants go
     * back to REGULAR or FEW_DAYS. Otherwise REGULAR and FEW_DAYS bookings switch to type 10 or
     * 13, but only when none of their services counts for web. Changed bookings are saved in one
     * batch.
     */
    public static void updateTypeByServiceAccountedForNoWeb(ServiceSynchEntity serviceSynchEntity) {
        if (OnlineDatesServices.usesOnlineBooking()) {
            List<BookingSynchEntity> bookingList = BookingDA.getInstance().getByServiceId(serviceSynchEntity.id);
            List<BookingSynchEntity> eventsForSave = new ArrayList<>();
            for (BookingSynchEntity booking : bookingList) {
                if (serviceSynchEntity.getAccountedForWeb()) {
                    if (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB) {
                        booking.eventType = BookingSynchEntity.EVENT_TYPE_REGULAR;
                    } else if (booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB) {
                        booking.eventType = BookingSynchEntity.EVENT_TYPE_FEW_DAYS;
                    } else {
                        // Bookings of any other type need no change and are left out of the save
                        // list.
                        continue;
                    }

                    eventsForSave.add(booking);
                } else {
                    if (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR) {
                        if (checkEventForChangeToNoWeb(booking, serviceSynchEntity, 10)) {
                            eventsForSave.add(booking);
                        }
                    } else if (booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS) {
                        if (checkEventForChangeToNoWeb(booking, serviceSynchEntity, 13)) {
                            eventsForSave.add(booking);
                        }
                    }
                }
            }

            BookingServices bookingServices = new BookingServices();
            // insertOrUpdate(List) returns at once for an empty list, so nothing is written when
            // no booking changed. Otherwise it runs the material stock check before writing.
            bookingServices.insertOrUpdate(eventsForSave);
        }
    }

    /**
     * Returns false for bookings that are already a NOWEB type, and for bookings with any service
     * whose resolved entity counts for web. Services whose entity resolves to null are ignored.
     * When it returns true, eventType has already been set to newEventType, so the caller only
     * needs to save.
     */
    private static boolean checkEventForChangeToNoWeb(BookingSynchEntity booking, ServiceSynchEntity currentService, int newEventType) {
        if (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB || booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB) {
            return false;
        }

        List<ServiceDataContainer> allServices = booking.getAllServices();
        for (ServiceDataContainer service : allServices) {
            if (service.getEntity(true) != null) {
                if (service.getEntity(true).getAccountedForWeb()) {
                    return false;
                }
            }
        }

        booking.eventType = newEventType;

        return true;
    }

    /**
     * Keeps a booking's NOWEB variant in step with its services: REGULAR and FEW_DAYS become NOWEB
     * when no service counts for web, and the NOWEB types revert when one does. Service entities
     * that resolve to null count as not for web. A booking with no services keeps its type, and
     * other event types are never changed.
     */
    public static void updateEventTypeForNoWebByServices(BookingSynchEntity booking) {
        if (booking.getServicesCount() == 0) {
            return;
        }

        boolean allServicesNoWeb = true;
        for (ServiceDataContainer service : booking.getAllServices()) {
            ServiceSynchEntity serviceSynchEntity = service.getEntity(true);
            // One service that counts for web decides the result, so the scan stops there.
            if (serviceSynchEntity != null && serviceSynchEntity.getAccountedForWeb()) {
                allServicesNoWeb = false;
                break;
            }
        }

        if (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR && allServicesNoWeb) {
            booking.eventType = BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB;
        } else if (booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS && allServicesNoWeb) {
            booking.eventType = BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB;
        } else if (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB && !allServicesNoWeb) {
            booking.eventType = BookingSynchEntity.EVENT_TYPE_REGULAR;
        } else if (booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB && !allServicesNoWeb) {
            booking.eventType = BookingSynchEntity.EVENT_TYPE_FEW_DAYS;
        }

    }

    /**
     * Moves every scheduled booking by millisecondsOffset inside a non-cancelable progress dialog.
     * It then updates all online dates, starts a sync and refreshes the GUI. An offset of 0
     * returns before any dialog is shown.
     */
    public static void shiftAllEvents(Activity activity, long millisecondsOffset) {
        if (millisecondsOffset == 0) {
            return;
        }

        new CustomProgressDialog(activity).setText(activity.getString(R.string.data_process_progress_message)).setCancelableDialog(false).setFactory(() -> {
            final String resultMessage;
            try {
                List<BookingSynchEntity> allBookings = BookingDA.getInstance().getAll();
                // The loop runs backwards so that non-scheduled bookings can be removed by index
                // without skipping the next item. Removed bookings are neither shifted nor saved.
                for (int i = allBookings.size() - 1; i >= 0; i--) {
                    BookingSynchEntity booking = allBookings.get(i);
                    if (booking.isNonScheduled()) {
                        allBookings.remove(i);
                    } else {
                        // Start and end move by the same amount, so the duration is kept. An
                        // offset of 3600000 turns a 10:00-11:00 event into 11:00-12:00.
                        booking.startDt += millisecondsOffset;
                        booking.endDt += millisecondsOffset;
                    }
                }

                // The batch goes straight to BookingDA, so updateMaterialStock and
                // checkUnscheduledHappened in this class do not run for the shifted events.
                BookingDA.getInstance().insertOrUpdate(allBookings);
                OnlineDatesServices.updateAll("SynchOnClick");
                DataSynchService.start(activity, true);
                GnomApplication.fireUpdateGui();
                resultMessage = activity.getString(R.string.operation_succeed);
            } catch (Exception e) {
                // On an Exception the error is stored and a failure snack is posted to the UI
                // thread. The return that follows skips the success snack.
                ErrorServices.save(e);
                activity.runOnUiThread(() -> {
                    try {
                        GnomApplication.fireUpdateGui();
                        GUIUtils.makeSnack(activity, activity.getString(R.string.operation_failed));
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                    }
                });
                return;
            } catch (Throwable e) {
                activity.runOnUiThread(() -> {
                    try {
                        GnomApplication.fireUpdateGui();
                        GUIUtils.makeSnack(activity, activity.getString(R.string.operation_failed));
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                    }
                });
                throw e;
            }

            // resultMessage is assigned only when every step in the try block finished, so this
            // snack always reports success.
            activity.runOnUiThread(() -> {
                try {
                    GnomApplication.fireUpdateGui();
                    GUIUtils.makeSnack(activity, resultMessage);
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            });
        }).show();
    }

    /**
     * Chooses how much of the list to load around date. Returns {rangeStart, count}, where the
     * second element is a booking count, not an end time: the number of list bookings from
     * rangeStart to the chosen end, with a floor of 200. All counts respect the selected employees
     * and the CalendarShowCompleted device setting.
     */
    public static long[] getInitialRangeForList(long date) {
        int[] employeeIds = ChildAccountEntity.getSelectedAsArray();
        boolean showCompleted = DeviceBasedPreferences.getInt("CalendarShowCompleted", 0) == 1;

        long rangeStart = DateUtils.addDays(date, -7);
        long weekAfter = DateUtils.addDays(date, 7);
        long monthAfter = DateUtils.addDays(date, 30);

        // Few events in the last week - take a wider range into the past
        if (BookingDA.getInstance().getBookingsCountForList(rangeStart, date, employeeIds, showCompleted, "0,10,1") <= 100) {
            // For example, with 80 list bookings in the previous week the start moves back to 90
            // days before date.
            rangeStart = DateUtils.addDays(date, -90);
        }

        // The start is never later than today's start, so for a future date the range still begins
        // today.
        if (rangeStart > DateUtils.getTodayStart()) {
            rangeStart = DateUtils.getTodayStart();
        }

        long rangeEnd;
        // The end grows in steps. It is one week ahead if that week already holds 100 or more
        // bookings, else 30 days if those do, else 90 days.
        if (BookingDA.getInstance().getBookingsCountForList(date, weekAfter, employeeIds, showCompleted, "0,10,1") >= 100) {
            rangeEnd = weekAfter;
        } else if (BookingDA.getInstance().getBookingsCountForList(date, monthAfter, employeeIds, showCompleted, "0,10,1") >= 100) {
            rangeEnd = monthAfter;
        } else {
            rangeEnd = DateUtils.addDays(date, 90);
        }

        // If 50 bookings fall in the range, the second element is 200; if 350 do, it is 350.
        return new long[]{rangeStart,
                Math.max(200, BookingDA.getInstance().getBookingsCountForList(rangeStart, rangeEnd, employeeIds, showCompleted, "0,10,1"))};
    }

    /**
     * Saves a booking that was built without an editing screen. A blank booking with
     * STATUS_ORDER_UNPROCESSED serves as the old state. This path skips updateStatus, the merge
     * with the stored row and recurring processing. It calls the seven-argument saveBooking with
     * doSave true and needActions false, so date resets, the Google calendar and the message flush
     * are not run.
     */
    public void autoSaveBooking(BookingSynchEntity newBooking) {
        BookingSynchEntity oldBooking = new BookingSynchEntity();
        oldBooking.setStatus(BookingSynchEntity.STATUS_ORDER_UNPROCESSED);
        checkClients(getContext(), oldBooking, newBooking, null, (context, oldBookingItem, newBookingItem, action) -> {
            checkNotifications(newBookingItem);
            checkIncomeAndDiscount(newBookingItem);

            saveBooking(getContext(), newBookingItem, oldBookingItem, null, true, false, 0);
        });
    }

    /**
     * Arguments are in the order old then new, unlike the seven-argument overload. The
     * autocomplete status is applied first. The rest is handed to afterClientsCheck, which may run
     * later from an address-book callback instead of before this method returns.
     */
    public void saveBooking(Context context, BookingSynchEntity oldBooking, BookingSynchEntity newBooking, Action1<Integer> action) {
        Log.d("GNOM_DB", "SaveBookings start");
        updateStatus(newBooking, oldBooking);
        checkClients(context, oldBooking, newBooking, action, this::afterClientsCheck);
    }

    /**
     * Runs once every client of the booking is stored. Notifications and discount are normalised
     * on the new state, and the stored row is merged with the old and new states.
     * RecurringEventServices then decides how a recurring change is applied and calls the passed
     * saveBooking reference.
     */
    private void afterClientsCheck(Context context, BookingSynchEntity oldBooking, BookingSynchEntity newBooking, Action1<Integer> action) {
        checkNotifications(newBooking);
        checkIncomeAndDiscount(newBooking);

        // This row is read before any write of this save, so it holds the database state from
        // before the edit. It is null for a booking that has never been stored.
        BookingSynchEntity originalBooking = BookingDA.getInstance().getById(newBooking.id);
        Log.d("GNOM_SYNCH", "Save1: " + newBooking.title + ":" + newBooking.comments);
        mergeOnSaveEntity(originalBooking, oldBooking, newBooking);
        new RecurringEventServices().processSaveEvent(context, newBooking, originalBooking, action, this::saveBooking);
    }

    private void updateStatus(BookingSynchEntity newEntity, BookingSynchEntity oldEntity) {
        boolean needUpdateStatus = needUpdateStatusForAutocompleteSetting(newEntity, oldEntity);
        if (needUpdateStatus) {
            newEntity.setStatus(BookingSynchEntity.STATUS_DONE);
        }
    }

    /**
     * Autocomplete applies only to a timed event (eventType 0 or 10, as in getIncompleteBookings)
     * that meets all of these: it has ended, still has status 0 and was not canceled before.
     * prefs_serv_autodone must also be on. In addition, the balance mode is 0 or 1 or the event is
     * already paid.
     */
    public boolean needUpdateStatusForAutocompleteSetting(BookingSynchEntity newEntity, BookingSynchEntity oldEntity) {
        // eventType % 10 == 0 accepts any type whose last digit is 0. For example, 0 and 10 pass
        // and 13 does not.
        return !newEntity.isNonScheduled() && newEntity.eventType % 10 == 0 &&
                System.currentTimeMillis() > newEntity.endDt && newEntity.getStatus() == BookingSynchEntity.STATUS_NONE &&
                (oldEntity == null || oldEntity.getStatus() != BookingSynchEntity.STATUS_CANCELED) &&
                SettingsServices.getBool("prefs_serv_autodone", true) &&
                (SettingsServices.getUseBalance() == ClientBalanceServices.TYPE_NONE || SettingsServices.getUseBalance() == ClientBalanceServices.TYPE_SIMPLE || newEntity.isPaid());
    }

    /**
     * Recalculates a full copy of the booking from its services, leaving the original untouched.
     * When the recalculated income equals the current income, both discount fields are cleared.
     * Example: services totalling 100 with income 100 mean no discount is in effect, so stale
     * percent and value are dropped; an income of 90 keeps them.
     */
    private void checkIncomeAndDiscount(BookingSynchEntity newEntity) {
        BookingSynchEntity checkBooking = (BookingSynchEntity) newEntity.fullCopy();
        checkBooking.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_SERVICE, true, false, null);

        if (newEntity.getIncome() == checkBooking.getIncome()) {
            newEntity.setDiscountPercent(null);
            newEntity.setDiscountValue(null);
        }
    }

    /**
     * Performs the writes of a save. With doSave false, only action receives -1, and the message
     * flush still runs if needActions is set. With doSave true, action receives -1 after the first
     * write and its side effects. This happens before the second write, the group-service update
     * and the date and Google calendar work.
     */
    public void saveBooking(Context context, BookingSynchEntity newBooking, BookingSynchEntity oldBooking, Action1<Integer> action, boolean doSave, boolean needActions, int googleChangeAction) {
        if (doSave) {
            Log.d("GNOM_DB", "Save Bookings...");
            // Every saved booking becomes non-virtual, and its notification-created flag starts
            // false again.
            newBooking.isNotificationCreated = false;
            newBooking.isVirtual = false;

            // Read from the old state before anything changes. At the end it decides whether the
            // immediate notification is sent, just as for a brand-new booking.
            boolean recreateOrder = oldBooking != null && oldBooking.isUnprocessedOrder();

            long currentTime = System.currentTimeMillis();
            // A done booking moved from the past into the future goes back to STATUS_NONE, unless
            // it is now deleted or canceled. For example, a booking done yesterday at 10:00 and
            // moved to tomorrow at 10:00 becomes STATUS_NONE.
            if (oldBooking != null && oldBooking.isDone() && oldBooking.getStartDt() < currentTime && newBooking.getStartDt() > currentTime &&
                    newBooking.getStatus() != BookingSynchEntity.STATUS_DELETED && newBooking.getStatus() != BookingSynchEntity.STATUS_CANCELED) {
                newBooking.setStatus(BookingSynchEntity.STATUS_NONE);
            }

            if (!TextUtils.isEmpty(newBooking.employeeIds)) {
                // A list that ends with ';' but does not start with one gets a leading ';'. For
                // example, '3;5;' becomes ';3;5;'. The case is also stored as an error.
                if (newBooking.employeeIds.endsWith(";") && !newBooking.employeeIds.startsWith(";")) {
                    newBooking.employeeIds = ";" + newBooking.employeeIds;

                    ErrorServices.save(new IllegalArgumentException("Invalid employeeIds"));
                }
            }

            newBooking.ensureInitialized();

            // This first write runs the stock check and checkUnscheduledHappened. For a no-time
            // event that has just become done or canceled, the latter can set its start and end.
            insertOrUpdate(newBooking);

            InternalLogDA.getInstance().insert("Created " + BookingDA.getInstance().getTablename() + " " + newBooking.id, newBooking.getFullTitle(true, false));

            // Bonuses, notes and payments each compare the old and new states after the row is
            // stored. Payments use the same instant that the done-in-past check used.
            updateEventBonusesOnSave(newBooking, oldBooking);

            NoteServices.onSaveLinkedEntity(newBooking, oldBooking);
            ClientBalanceServices clientBalanceServices = new ClientBalanceServices();
            clientBalanceServices.savePayments(oldBooking, newBooking, false, currentTime);


            // Pending orders linked to this booking are moved on to match its new status.
            checkOrder(newBooking);

            if (PaymentLogic.canSaveChangeLog()) {
                saveChangesLog(oldBooking, newBooking);
            }

            // The immediate notification goes out for a booking with no old state, or one whose
            // old state was an unprocessed order.
            if (oldBooking == null || recreateOrder) {
                NotificationServices.sendNotificationForNow(context, newBooking);
            }

            if (action != null) {
                action.call(-1);
            }


            // Second write, without the stock check and checkUnscheduledHappened. It stores the
            // booking again after the services above have worked on it.
            insertOrUpdate(newBooking, false);

            // The ngroup_services setting is updated when either the new or the old state is a
            // non-scheduled group service.
            if (newBooking.isNonScheduled() && newBooking.isGroupService() ||
                    oldBooking != null && oldBooking.isNonScheduled() && oldBooking.isGroupService()) {
                saveNonScheduledGroupService(newBooking, oldBooking);
            }

            if (needActions) {
                // Grouping is old != null && ((not a no-time event && start or end moved) ||
                // online order). Day availability is therefore reset for a timed booking that was
                // moved, and always for online orders.
                if (oldBooking != null && (!oldBooking.isNoTimeEvent() &&
                        (oldBooking.getStartDt() != newBooking.getStartDt() || oldBooking.endDt != newBooking.endDt) ||
                        newBooking._isOnlineOrder)) {
                    // Every day from the old start to the old end is reset for each of the old
                    // employees. The resulting date rows are then pushed to the online schedule.
                    int startDay = DateUtils.getDayId(oldBooking.startDt);
                    int endDay = DateUtils.getDayId(oldBooking.endDt);
                    for (int employee : oldBooking.getEmployeeArray()) {
                        DatesServices.resetDates(DateUtils.getRange(startDay, endDay), employee);
                    }

                    List<DateSynchEntity> resetDates = DatesDA.getInstance().getDatesRange(DateUtils.getDayId(oldBooking.getStartDt()), DateUtils.getDayId(oldBooking.endDt), oldBooking.getEmployeeArray());
                    OnlineDatesServices.update(resetDates);
                }
                // googleChangeAction is passed through, so a recurring change can apply to one
                // event or to more of the series.
                GoogleCalendarHelper.saveEvent(getContext(), newBooking, oldBooking, googleChangeAction);
            }

        } else if (action != null) {
            action.call(-1);
        }

        if (needActions) {
            // Queued messages are sent whenever needActions is set, including when nothing was
            // saved.
            SendMessageService.flush(getContext(), true, "SaveBooking");
        }

        Log.d("GNOM_DB", "Save Bookings Done");
    }

    /**
     * Maintains the ngroup_services setting. It is a JSON object keyed by service id, and each
     * entry holds the booking id in 'e', the client count in 'c' and the group size in 'm'. An
     * entry may also be a plain booking-id string. Work is done only if the booking is new, its
     * open-group state changed, or its client count changed.
     */
    private void saveNonScheduledGroupService(BookingSynchEntity newBooking, BookingSynchEntity oldBooking) {
        String groupServices = SettingsServices.get("ngroup_services", "");
        boolean needSave = false;

        // Open group booking: not deleted, canceled or done, a group service, and without a time.
        boolean newBookingIsGroup = !newBooking.isDeleted() &&
                !newBooking.isCanceled() &&
                !newBooking.isDone() &&
                newBooking.isGroupService() &&
                newBooking.isNoTimeEvent();

        boolean oldBookingIsGroup = oldBooking != null &&
                !oldBooking.isDeleted() &&
                !oldBooking.isCanceled() &&
                !oldBooking.isDone() &&
                oldBooking.isGroupService() &&
                oldBooking.isNoTimeEvent();

        if (newBookingIsGroup != oldBookingIsGroup || oldBooking == null || newBooking.getClientsCount() != oldBooking.getClientsCount()) {
            BookingDA bookingDA = BookingDA.getInstance();

            List<String> invalidServices = new ArrayList<>();
            try {
                JSONObject serviceMetaData;
                if (TextUtils.isEmpty(groupServices)) {
                    serviceMetaData = new JSONObject();
                } else {
                    serviceMetaData = new JSONObject(groupServices);
                }

                // Each stored entry is checked against its booking. Keys whose booking is no
                // longer an open non-scheduled group service are collected here and removed after
                // the loop, not while keys() is being iterated.
                Iterator<String> keys = serviceMetaData.keys();
                boolean exists = false;
                while (keys.hasNext()) {
                    String key = keys.next();

                    JSONObject serviceEntry = serviceMetaData.optJSONObject(key);
                    String bookingId = serviceEntry != null ? serviceEntry.optString("e") : serviceMetaData.optString(key);
                    BookingSynchEntity booking = bookingDA.getById(bookingId);
                    // An entry whose booking id is not found in the database is kept, and it never
                    // counts as this booking.
                    if (booking != null) {
                        boolean isValid = !booking.isDeleted() && !booking.isCanceled() && !booking.isDone() && booking.isGroupService() &&
                                booking.isNonScheduled();
                        if (!isValid) {
                            invalidServices.add(key);
                        }

                        if (TextUtils.equals(newBooking.id, booking.id)) {
                            // Уже существует, ничего делать не надо
                            exists = true;
                        }
                    }
                }

                for (String invalidService : invalidServices) {
                    serviceMetaData.remove(invalidService);
                    needSave = true;
                }

                // A new open group booking is added under the id of its first service, and only if
                // that service has a group size above 0. JSONObject.put replaces any entry already
                // stored under that service id.
                if (newBookingIsGroup && !exists) {
                    ServiceSynchEntity service = newBooking.getServiceAt(0);
                    if (service != null && service.getGroupSize() > 0) {
                        // Сохраняем услугу в список групповых
                        JSONObject serviceJson = new JSONObject();
                        serviceJson.put("e", newBooking.id);
                        serviceJson.put("c", newBooking.getClientsCount());
                        serviceJson.put("m", service.getGroupSize());

                        serviceMetaData.put(service.id, serviceJson);
                        needSave = true;
                    }
                }

                // The setting is written only when something was removed or added. A JSON error is
                // stored and leaves the setting as it was.
                if (needSave) {
                    SettingsServices.set("ngroup_services", serviceMetaData.toString());
                }
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }
    }

    /**
     * Writes a change-log entry holding the JSON diff from old to new. With no old state, or one
     * without an id, the diff stays empty and an entry with empty changes is still written;
     * getChangesText later shows such an entry as a new event. A diff of '{}' or '[]' writes
     * nothing. If getDiff throws, the entry is written with an empty diff.
     */
    public void saveChangesLog(BookingSynchEntity oldEvent, BookingSynchEntity newEvent) {
        String diff = "";
        if (oldEvent != null && !TextUtils.isEmpty(oldEvent.getId())) {
            try {
                diff = oldEvent.getDiff(newEvent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!"{}".equals(diff) && !"[]".equals(diff)) {
            ChangesLogSynchEntity changes = new ChangesLogSynchEntity();
            changes.id = newEvent.getId();
            changes.date = System.currentTimeMillis();
            changes.employeeIds = newEvent.employeeIds;
            changes.changerId = ChildAccountEntity.getCurrent().id;
            changes.status = 0;
            changes.changes = diff;

            new ChangesLogServices().insertOrUpdate(changes);
        }
    }

    /**
     * Turns a stored change object, which maps field keys to [old, new] arrays, into one line per
     * field. For example, {"t":["A","B"]} becomes "<header_title>: A -> B". A newline follows each
     * field for which getDiffText returns true, and the final newline is trimmed. On a parse error
     * the error is stored and the text built so far is returned.
     */
    public String getChangesText(String changesJson) {
        if (TextUtils.isEmpty(changesJson)) {
            return getContext().getString(R.string.new_event_added_to_calendar);
        }

        StringBuilder builder = new StringBuilder();
        try {
            JSONObject json = new JSONObject(changesJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray diffValues = json.getJSONArray(key);
                Object oldValue = diffValues.get(0);
                Object newValue = diffValues.get(1);

                if (getDiffText(builder, key, oldValue, newValue)) {
                    builder.append("\n");
                }
            }

        } catch (JSONException e) {
            ErrorServices.save(e);
        }

        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Appends the text for one changed field. Returns true only when the text needs a separating
     * newline after it. Keys without a label return false; on debug accounts the raw "key: old ->
     * new" is still appended for them, without a newline. Key 'cv' is compared field by field, and
     * the other keys are rendered by getFieldValueText.
     */
    private boolean getDiffText(StringBuilder builder, String key, Object oldValue, Object newValue) {
        String fieldName = getFieldNameByKey(key);
        if (fieldName == null) {
            if (AccountUtils.isDebugAccount()) {
                if (oldValue != null && newValue != null) {
                    builder.append(key).append(": ").append(oldValue).append(" -> ").append(newValue);
                }
            }
            return false;
        }

        if ("cv".equals(key)) {
            // Custom fields
            Map<Integer, String> result = new HashMap<>();
            try {
                // Custom fields are arrays of {f: field id, v: value}. Old values are indexed by
                // id. Each new value then either removes its entry, when unchanged, or replaces it
                // with 'old -> new', and empty values show as ''. Example: old [{f:5,v:'a'}] and
                // new [{f:5,v:'b'}] leave 5 -> "a -> b". A field found only in the old array keeps
                // its bare old value.
                JSONArray oldCf = new JSONArray(oldValue.toString());
                JSONArray newCf = new JSONArray(newValue.toString());

                for (int i = 0; i < oldCf.length(); i++) {
                    JSONObject couple = oldCf.getJSONObject(i);
                    result.put(couple.getInt("f"), couple.optString("v"));
                }

                for (int i = 0; i < newCf.length(); i++) {
                    JSONObject couple = newCf.getJSONObject(i);
                    int customFieldId = couple.getInt("f");
                    String oldCode = result.get(customFieldId);
                    String newCode = couple.optString("v");

                    if (TextUtils.isEmpty(oldCode)) {
                        oldCode = "''";
                    }

                    if (TextUtils.isEmpty(newCode)) {
                        newCode = "''";
                    }

                    if (TextUtils.equals(oldCode, newCode)) {
                        result.remove(customFieldId);
                    } else {
                        String text = oldCode + " -> " + newCode;
                        result.put(customFieldId, text);
                    }
                }
            } catch (JSONException e) {
                ErrorServices.save(e);
            }

            // If no custom field differs, nothing was appended, so no newline is wanted.
            if (result.size() == 0) {
                return false;
            }

            for (Integer fieldId : result.keySet()) {
                String value = CustomFieldsService.getFieldName(fieldId) + ": " + result.get(fieldId);
                builder.append(value).append("\n");
            }

            // The last newline is dropped here because getChangesText appends one after this
            // field.
            builder.setLength(builder.length() - 1);

            return true;
        }

        boolean result = false;
        String oldString = getFieldValueText(key, oldValue, true);
        // null, empty and '{}' all render as "", so a change between two of them counts as no
        // change.
        if ("null".equals(oldString) || TextUtils.isEmpty(oldString) || "{}".equals(oldString)) {
            oldString = "\"\"";
        }
        String newString = getFieldValueText(key, newValue, false);
        if ("null".equals(newString) || TextUtils.isEmpty(newString) || "{}".equals(newString)) {
            newString = "\"\"";
        }

        // Only differing texts are written. For keys r, m, g and u, the old side renders as the
        // 'changed' text and the new side as the #$NULL$# marker. These keys therefore always
        // produce "label: changed", without an arrow.
        if (!oldString.equals(newString)) {
            builder.append(fieldName).append(": ").append(oldString);
            if (!"#$NULL$#".equals(newString) && !TextUtils.isEmpty(newString)) {
                builder.append(" -> ").append(newString);
            }
            result = true;
        }

        return result;
    }

    /**
     * Renders one raw diff value by key. b and e become short date-times, o and i money, and w the
     * service titles of a temporary booking. cl becomes short client names, s status text and y an
     * employee header. r, m, g and u give 'changed' for the old side and the #$NULL$# marker for
     * the new side. Any other key, cv included, uses value.toString().
     */
    private String getFieldValueText(String key, Object value, boolean isOldValue) {
        switch (key) {
            case "b":
            case "e":
                // The cast needs the parsed JSON value to be a Long.
                return DateUtils.toShortDateTime((long) value);
            case "t":
            case "j":
            case "d":
            case "z":
                return value.toString();
            case "o":
            case "i":
                // An amount that cannot be parsed is shown as 0.
                return MathUtils.toMoney(GUIUtils.safeParseD(value.toString(), 0));
            case "w":
                BookingSynchEntity tempBooking = new BookingSynchEntity();
                tempBooking.setServicesJson(value.toString());
                return tempBooking.getServicesTitlesForClients(true);
            case "r":
            case "m":
            case "g":
            case "u":
                return isOldValue ? getContext().getString(R.string.changed) : "#$NULL$#";
            case "cl":
                tempBooking = new BookingSynchEntity();
                tempBooking.setClientIds(value.toString());
                return tempBooking.getClientsNamesShort(getContext(), true);
            case "s":
                int status = Integer.parseInt(value.toString());
                return getStatusText(status);

            case "y":
                ChildAccountEntity childAccountEntity;
                try {
                    int employeeId = 0;
                    // The employee value may be a ';'-separated list such as ';3;5;', in which
                    // case the first non-empty part (3) is used. It may also be a plain number
                    // string or an Integer. A parse or cast failure is stored, and it is shown as
                    // administrator, as is an id without an account.
                    if (value instanceof String) {

                        if (((String) value).contains(";")) {
                            String[] strings = TextUtilsExt.split((String) value, ";");
                            for (String string : strings) {
                                if (!TextUtils.isEmpty(string)) {
                                    employeeId = Integer.parseInt(string);
                                    break;
                                }
                            }
                        } else {
                            employeeId = Integer.parseInt(value.toString());
                        }
                    } else {
                        employeeId = (int) value;
                    }

                    childAccountEntity = ChildAccountEntity.getById(employeeId);
                } catch (Exception ex) {
                    ErrorServices.save(ex, "Fail to parse " + value);
                    childAccountEntity = null;
                }

                return childAccountEntity == null ? getContext().getString(R.string.administrator) : childAccountEntity.getHeader();

            case "cv":
            default:
                break;
        }

        return value.toString();
    }

    /**
     * A status not listed here renders as "".
     */
    private String getStatusText(int status) {
        int resourceId = 0;
        switch (status) {
            case BookingSynchEntity.STATUS_ORDER_UNPROCESSED:
                resourceId = R.string.event_unprocessed_text;
                break;
            case BookingSynchEntity.STATUS_NONE:
                resourceId = R.string.event_status_none_text;
                break;
            case BookingSynchEntity.STATUS_DONE:
                resourceId = R.string.event_happened_text;
                break;
            case BookingSynchEntity.STATUS_CANCELED:
                resourceId = R.string.event_canceled_text;
                break;
            case BookingSynchEntity.STATUS_DELETED:
                resourceId = R.string.deleted1;
                break;
        }

        return resourceId == 0 ? "\"\"" : getContext().getString(resourceId);
    }

    /**
     * Keys a, v, c and any unlisted key return null, so getDiffText does not show them (except the
     * raw text on debug accounts).
     */
    private String getFieldNameByKey(String key) {
        int resourceId = 0;
        switch (key) {
            case "b":
                resourceId = R.string.start_text;
                break;
            case "e":
                resourceId = R.string.finish_text;
                break;
            case "t":
                resourceId = R.string.header_title;
                break;
            case "j":
                resourceId = R.string.map_point;
                break;
            case "o":
                resourceId = R.string.event_outcome_text;
                break;
            case "i":
                resourceId = R.string.event_income_text;
                break;
            case "w":
                resourceId = R.string.service;
                break;
            case "r":
                resourceId = R.string.setup_event_periodicy_text;
                break;
            case "a":
            case "v":
                break;
            case "m":
                resourceId = R.string.expenses;
                break;
            case "g":
                resourceId = R.string.all_goods;
                break;
            case "cv":
                resourceId = R.string.fields;
                break;
            case "d":
                resourceId = R.string.comments_text;
                break;
            case "c":
                break;
            case "z":
                resourceId = R.string.result_title;
                break;
            case "u":
                resourceId = R.string.color;
                break;
            case "cl":
                resourceId = R.string.clients;
                break;
            case "s":
                resourceId = R.string.status;
                break;

            case "y":
                resourceId = R.string.employee;
                break;

        }

        return resourceId == 0 ? null : getContext().getString(resourceId);
    }

    /**
     * New clients are saved. When the booking has a non-empty place, every client is saved again,
     * taking that place if the client has none. onCheckFinished runs once, after the address-book
     * callbacks of all new clients have returned.
     */
    private void checkClients(Context context, BookingSynchEntity oldBooking, BookingSynchEntity newBooking, Action1<Integer> action, Action4<Context, BookingSynchEntity, BookingSynchEntity, Action1<Integer>> onCheckFinished) {
        int clientsCount = newBooking.getClientsCount();
        boolean checkComplete = true;
        // pending starts at 1 as a guard held by this method. Each new client adds one, and its
        // address-book callback takes one away. The decrement after the loop releases the guard,
        // so the count reaches 0 only after both the loop and every callback are finished, in
        // whichever order they end. Example: two new clients raise it to 3; if both callbacks
        // already returned, the final decrement takes 1 to 0.
        int[] pending = {1};
        if (clientsCount > 0) {
            GeoObject geoObject = newBooking.getGeoObject();
            ClientServices clientServices = new ClientServices();
            StringBuilder saveIds = new StringBuilder();
            for (int i = 0; i < clientsCount; i++) {
                ClientSynchEntity client = newBooking.getClientAt(i);

                if (client != null) {
                    // A client counts as new when it has no id yet or is flagged to be saved.
                    boolean clientNewForReal = client.id == null || client._isNewAndNeedToSave;

                    // Existing clients are saved again when the booking has a non-empty place. A
                    // client whose place text is null takes the booking's text and coordinates
                    // first.
                    if (clientNewForReal || (geoObject != null && !geoObject.isEmpty())) {
                        if (geoObject != null && client.getGeoObject().getText() == null) {
                            client.updateGeoObject(geoObject.text, geoObject.lat, geoObject.lng);
                        }
                        clientServices.insertOrUpdate(client, true);
                        newBooking.updateClientId(i);
                    }

                    if (clientNewForReal) {
                        pending[0]++;
                        PhoneUtils.saveToAddressBook(context, client, null, context instanceof Activity, false, item -> {
                            if (--pending[0] == 0) {
                                onCheckFinished.call(context, oldBooking, newBooking, action);
                            }
                        });
                        checkComplete = false;
                    }

                    if (saveIds.length() > 0) {
                        saveIds.append(";");
                    }
                    saveIds.append(client.id);


                }
            }
        }


        // When no client was new, checkComplete short-circuits the decrement and the callback runs
        // directly. The guard count is left untouched.
        if (checkComplete || --pending[0] == 0) {
            onCheckFinished.call(context, oldBooking, newBooking, action);
        }


    }

    /**
     * Removes message notifications from a booking that is canceled, or that has no clients and is
     * not a group service. Other notification types stay. The walk goes backwards so that removing
     * by index does not shift the items still to be visited.
     */
    private void checkNotifications(BookingSynchEntity booking) {
        if (booking.getClientsCount() == 0 && !booking.isGroupService() || booking.isCanceled()) {
            ArrayList<NotificationEntity> notifications = booking.getNotifications();
            for (int i = notifications.size() - 1; i >= 0; i--) {
                if (notifications.get(i).type == NotificationEntity.TYPE_MESSAGE) {
                    booking.removeNotification(i);
                }
            }
        }
    }

    /**
     * Downloaded bookings are inserted as they arrive.
     */
    @Override
    protected void processDownloadedEntitiesBeforeInsert(List<BaseSynchEntity> entities, boolean isFullLoad) {

    }

    /**
     * Collects changed bookings for upload. When use_gr_serv is on and the main account (id 0) is
     * active, group-service events are first made non-virtual up to 40 days after the end of the
     * booking period.
     */
    @Override
    protected List<BaseSynchEntity> getChanges() {
        if (SettingsServices.getBool("use_gr_serv", false) && ChildAccountEntity.getCurrentAccountId() == 0) {
            long lastBookingDate = DateUtils.convertDayIdToTicks(OrderServices.getBookingPeriodData().getUntilDayId());
            // 40 days in milliseconds is 40 * 86400000, added to the start of the period's last
            // day.
            long noRealDate = lastBookingDate + 86400000L * 40;

            BookingDA.getInstance().setNonVirtualForGroupServEvents(noRealDate);
        }
        return BookingDA.getInstance().getChangedBookings();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return BookingDA.getInstance();
    }

    public BookingSynchEntity getLastBooking(ClientSynchEntity clientEntity, boolean inListOnly) {
        BookingSynchEntity result = null;

        // Returns null when the client or its id is missing.
        if (clientEntity != null && clientEntity.id != null) {
            result = BookingDA.getInstance().getLastBookingByClientId(clientEntity.id, inListOnly);
        }

        return result;
    }

    /**
     * Returns null, not an empty list, when the client or its id is null.
     */
    public List<BookingSynchEntity> getPreviousBookings(ClientSynchEntity clientEntity, long datetime, int limit) {
        List<BookingSynchEntity> result = null;

        if (clientEntity != null && clientEntity.id != null) {
            result = BookingDA.getInstance().getLastBookingsByClientId(clientEntity.id, datetime, limit, false);
        }

        return result;
    }

    public boolean getClientHasOtherBookings(ClientSynchEntity client, String eventId) {
        if (client != null && client.id != null) {
            return BookingDA.getInstance().getClientHasOtherRealBookings(client.id, eventId);
        }

        return false;
    }

    public List<BookingSynchEntity> getNextBookings(ClientSynchEntity clientEntity, long datetime, int limit) {
        List<BookingSynchEntity> result = null;

        if (clientEntity != null && clientEntity.id != null) {
            result = BookingDA.getInstance().getNextBookingsByClientId(clientEntity.id, datetime, limit, false);
        }

        return result;
    }

    /**
     * Takes only the first of the client's nearest bookings. Returns null for a missing client or
     * id, and when there is no booking.
     */
    public BookingSynchEntity getNearestBooking(ClientSynchEntity clientEntity) {
        BookingSynchEntity result = null;
        List<BookingSynchEntity> bookings;

        if (clientEntity != null && clientEntity.id != null) {
            bookings = BookingDA.getInstance().getNearestBookingsByClientId(clientEntity.id, 1);
            if (bookings.size() > 0) {
                result = bookings.get(0);
            }
        }


        return result;
    }

    /**
     * Deletes a booking and applies the side effects of a save. An event that came from the Google
     * calendar is only removed there. Otherwise the series is updated first and the row is
     * written; then bonuses, orders, payments and the Google calendar follow. Next, the orders of
     * the series events returned by deleteRecurringEvent are checked, and their dependent files
     * are marked deleted.
     */
    private void deleteBooking(BookingSynchEntity newBooking, BookingSynchEntity oldBooking, int googleChangeAction, boolean needSync) {
        if (newBooking.isOriginalGoogleCalEvent()) {
            GoogleCalendarHelper.deleteEvent(getContext(), newBooking.id);
            return;
        }

        boolean recreateOrder = oldBooking != null && oldBooking.isUnprocessedOrder();
        newBooking.setDeleted();

        // isNew is checked after setDeleted, so a booking that was never stored comes back to the
        // caller flagged deleted without any write.
        if (newBooking.isNew()) {
            return;
        }

        RecurringEventServices recurringEventServices = new RecurringEventServices();
        List<BookingSynchEntity> updatedEvents = recurringEventServices.deleteRecurringEvent(newBooking, googleChangeAction, true);

        insertOrUpdate(newBooking);
        updateEventBonusesOnSave(newBooking, oldBooking);

        checkOrder(newBooking);

        ClientBalanceServices clientBalanceServices = new ClientBalanceServices();
        clientBalanceServices.deleteForBooking(newBooking);

        GoogleCalendarHelper.saveEvent(getContext(), newBooking, oldBooking, googleChangeAction);
        // deleteRecurringEvent may return null. An empty list keeps the loops and the file update
        // below simple.
        if (updatedEvents == null) {
            updatedEvents = new ArrayList<>();
        }

        for (BookingSynchEntity updatedEvent : updatedEvents) {
            checkOrder(updatedEvent);
        }

        if (needSync) {
            DataSynchService.start(getContext());
        }

        FileViewerHelperBase.setDependantFilesDeleted(getContext(), updatedEvents);
    }

    /**
     * Bonuses are updated only when either status is STATUS_DONE and the status or a client's bonuses
     * changed. hadAndHasStatus marks an event that was and still is completed.
     */
    private void updateEventBonusesOnSave(BookingSynchEntity newBooking, BookingSynchEntity oldBooking) {
        if (BonusServices.useBonuses()) {
            // A missing old state counts as STATUS_NONE, so a new booking saved as done is treated
            // as a status change.
            int oldStatus = oldBooking == null ? BookingSynchEntity.STATUS_NONE : oldBooking.getStatus();
            if (newBooking.getStatus() == BookingSynchEntity.STATUS_DONE || oldStatus == BookingSynchEntity.STATUS_DONE) {
                boolean clientsBonusesChanged = checkNeedUpdateBonuses(newBooking, oldBooking);
                if (newBooking.getStatus() != oldStatus || clientsBonusesChanged) {
                    boolean hadAndHasStatus = newBooking.getStatus() == BookingSynchEntity.STATUS_DONE && oldStatus == BookingSynchEntity.STATUS_DONE;
                    BonusServices.updateBonusesForEvent(newBooking, hadAndHasStatus);
                }
            }
        }
    }

    /**
     * Returns true when the client set, or any client's bonus or bonuses used, differs between old
     * and new; matching is by client id. With no old state, any client at all counts as a change.
     */
    private boolean checkNeedUpdateBonuses(BookingSynchEntity newBooking, BookingSynchEntity oldBooking) {
        if (oldBooking == null) {
            return newBooking.getClientsCount() > 0;
        }

        if (newBooking.getClientsCount() != newBooking.getClientsCount()) {
            return true;
        }

        List<ClientSynchEntity> allClientsNew = newBooking.getAllClientsList();
        List<ClientSynchEntity> allClientsOld = oldBooking.getAllClientsList();
        Map<String, ClientSynchEntity> dictionaryOld = new HashMap<>();
        for (ClientSynchEntity client : allClientsOld) {
            dictionaryOld.put(client.getId(), client);
        }

        // Walks backwards over the new clients. Each matched pair is removed from both sides, so
        // ids left in the old map belong to clients that were dropped. Example: old {A, B} and new
        // {A}, with equal values for A, leaves B, so the result is true.
        for (int i = allClientsNew.size() - 1; i >= 0; i--) {
            ClientSynchEntity clientNew = newBooking.getClientAt(i);
            ClientSynchEntity oldClient = dictionaryOld.get(clientNew.getId());
            if (oldClient == null) {
                return true;
            }

            if (newBooking.getBonus(clientNew) != oldBooking.getBonus(oldClient) ||
                    newBooking.getBonusesUsed(clientNew) != oldBooking.getBonusesUsed(oldClient)) {
                return true;
            }

            allClientsNew.remove(i);
            dictionaryOld.remove(oldClient.getId());
        }


        return dictionaryOld.size() > 0;
    }

    /**
     * Moves the orders linked to an event on, following the rules below. Null entries are skipped.
     * Only the orders that changed are saved.
     */
    private void checkOrder(BookingSynchEntity event) {
        List<OrderSynchEntity> updatedOrders = new ArrayList<>();
        for (OrderSynchEntity order : OrderDA.getInstance().getByBookingId(event.id)) {
            if (order == null) {
                continue;
            }

            if (order.status == OrderSynchEntity.STATUS_UNPROCESSED) {
                // Unprocessed orders become accepted, or rejected when the event is deleted or canceled.
                // Orders canceled by the client become processed.
                order.status = event.getStatus() == BookingSynchEntity.STATUS_DELETED || event.getStatus() == BookingSynchEntity.STATUS_CANCELED ? OrderSynchEntity.STATUS_REJECTED : OrderSynchEntity.STATUS_ACCEPTED;
                updatedOrders.add(order);
            }

            if (order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT) {
                order.status = OrderSynchEntity.STATUS_PROCESSED;
                updatedOrders.add(order);
            }
        }

        OrderServices orderServices = new OrderServices();
        orderServices.insertOrUpdate(updatedOrders);
    }

    /**
     * A full copy taken before any change lets the message flow compare the two states. The
     * booking is written first; orders are rejected afterwards. With sendSms, clientForSms is
     * added and the booking is flagged as an online order after the write, so neither change is
     * stored here. The flag makes the message flow drop change messages. Without sendSms, action
     * gets 0.
     */
    public void cancelOrderBooking(Activity activity, BookingSynchEntity booking, ClientSynchEntity clientForSms, boolean sendSms, Action1<Integer> action) {
        BookingSynchEntity oldBooking = (BookingSynchEntity) booking.fullCopy();

        // A group service booking stays, with status 0; any other booking is deleted. All of its
        // orders are rejected.
        if (booking.isGroupService()) {
            booking.setStatus(BookingSynchEntity.STATUS_NONE);
        } else {
            booking.setDeleted();
        }
        insertOrUpdate(booking);

        List<OrderSynchEntity> orders = OrderDA.getInstance().getByBookingId(booking.id);
        List<OrderSynchEntity> updatedOrders = new ArrayList<>();
        for (OrderSynchEntity order : orders) {
            order.status = OrderSynchEntity.STATUS_REJECTED;
            updatedOrders.add(order);
        }
        new OrderServices().insertOrUpdate(updatedOrders);

        if (sendSms) {
            booking.addClient(clientForSms);
            booking._isOnlineOrder = true;

            sendSMSOnDeleteOrChange(activity, booking, oldBooking, action, true, false);
        } else {
            if (action != null) {
                action.call(0);
            }
        }
    }

    /**
     * Overlapping bookings, minus those whose start and end fall on different calendar days.
     */
    public List<BookingSynchEntity> getBookingIntersection(BookingSynchEntity booking) {
        List<BookingSynchEntity> intersection = BookingDA.getInstance().getIntersectedBookings(booking);

        for (int i = intersection.size() - 1; i >= 0; i--) {
            if (DateUtils.getDayStart(intersection.get(i).getStartDt()) != DateUtils.getDayStart(intersection.get(i).endDt)) {
                intersection.remove(i);
            }

        }

        return intersection;
    }

    public List<BookingSynchEntity> getOrderBookingIntersection(BookingSynchEntity orderBooking) {
        List<BookingSynchEntity> intersection = BookingDA.getInstance().getIntersectedAllBookings(orderBooking);

        return intersection;
    }

    /**
     * Only a deleted booking is restored, to STATUS_NONE. The change is in memory only, and
     * callback receives -1.
     */
    public void onRestoreBooking(BookingSynchEntity booking, Action1<Integer> callback) {
        if (booking.getStatus() != BookingSynchEntity.STATUS_DELETED) {
            return;
        }

        booking.setStatus(BookingSynchEntity.STATUS_NONE);

        if (callback != null) {
            callback.call(-1);
        }
    }

    /**
     * Asks before deleting. A booking outside a series, or whose series lists no bookings, gets a
     * yes/cancel dialog and is deleted with change action 0. A series member gets a single-choice
     * list of change types, and the chosen action is passed to deleteBooking. Cancel calls
     * callback with 0. Errors while building the dialog are stored.
     */
    public void onDiscardBooking(Activity activity, BookingSynchEntity booking, Action1<Integer> callback) {
        if (activity == null || booking == null) {
            return;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(booking.isMeeting() ? R.string.ensure_booking_delete_message : R.string.ensure_event_delete_message);
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                if (callback != null) {
                    callback.call(0);
                }

                dialogInterface.cancel();
            });

            List<BookingSynchEntity> recurrentEvents = booking.recurringId == 0 ? null : new RecurringEventServices().getAllBookingOfRecurrentSerie(booking.getRecurringEntity(), 0L);

            if (recurrentEvents == null || recurrentEvents.size() <= 0) {
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    deleteBooking(activity, booking, callback, 0);
                    dialog.cancel();
                });
            } else {
                // existsOnSchedule is true when the booking is the first item of the series list.
                // It is passed on to shape the offered change types.
                boolean existsOnSchedule = false;
                if (recurrentEvents.size() > 0) {
                    BookingSynchEntity firstRecurrentEvent = recurrentEvents.get(0);
                    existsOnSchedule = firstRecurrentEvent.id.equals(booking.id);
                }

                List<String> labels = new ArrayList<>();
                List<Integer> actions = new ArrayList<>();
                RecurringEventServices.getChangeTypes(existsOnSchedule, false, labels, actions);

                builder.setSingleChoiceItems(labels.toArray(new String[labels.size()]), -1, (dialogInterface, i) -> {
                    int action = actions.get(i);
                    deleteBooking(activity, booking, callback, action);
                    dialogInterface.cancel();
                });
            }

            builder.show();
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Reads the stored row as the old state, deletes with a sync, logs the change if allowed, and
     * then starts the message flow in delete mode.
     */
    private void deleteBooking(Activity activity, BookingSynchEntity newBooking, Action1<Integer> action, int googleChangeAction) {
        BookingSynchEntity oldBooking = BookingDA.getInstance().getById(newBooking.id);

        deleteBooking(newBooking, oldBooking, googleChangeAction, true);
        if (PaymentLogic.canSaveChangeLog()) {
            saveChangesLog(oldBooking, newBooking);
        }

        sendSMSOnDeleteOrChange(activity, newBooking, oldBooking, action, true, false);
    }

    /**
     * Decides whether clients are told about a deleted or changed booking. If so, it chains up to
     * three dialogs: deleted clients, then changed clients, then new clients. When the flow stops
     * early because sending is skipped or there are no recipients, action gets -1 in delete mode
     * and 0 otherwise. When messaging is unavailable it gets -1.
     */
    public void sendSMSOnDeleteOrChange(Activity activity, BookingSynchEntity newBooking, BookingSynchEntity oldBooking, Action1<Integer> action, boolean isDelete, boolean forceSending) {
        long currentTime = System.currentTimeMillis();
        // Sending is skipped in three cases. First: the old and new start are both in the past.
        // Second: an existing booking changed, update messages are off, and it is neither an
        // online order nor a group service. Third: an online order with orders_skip_sms on.
        // Example: moving yesterday's 10:00 booking to 12:00 the same day sends nothing.
        boolean skipSending = (oldBooking != null && oldBooking.getStartDt() < currentTime && newBooking.getStartDt() < currentTime)
                || oldBooking != null && !oldBooking.isNew() &&
                !SettingsServices.getBool("prefs_sendSMS_notification_update_booking", true) &&
                !newBooking._isOnlineOrder && !newBooking.isGroupService()
                || (newBooking._isOnlineOrder && SettingsServices.getBool("orders_skip_sms", false));
        if (skipSending) {
            if (action != null) {
                action.call(isDelete ? -1 : 0);
            }

            return;
        }

        ArrayList<Pair<ClientSynchEntity, String>> deletedClients = new ArrayList<>();
        ArrayList<Pair<ClientSynchEntity, String>> changedClients = new ArrayList<>();
        ArrayList<Pair<ClientSynchEntity, String>> newClients = new ArrayList<>();

        NotificationEntity.MessageInfo[] messageInfos = new NotificationEntity.MessageInfo[3];

        boolean isGroup = newBooking.isGroupService();

        // Fills the three client lists and messageInfos. Below, index 0 is used with deleted
        // clients, 1 with changed and 2 with new.
        SmsHelper.getSMSNotificationText(newBooking, oldBooking, deletedClients, changedClients, newClients, messageInfos, isGroup, currentTime);

        if (deletedClients.isEmpty() && changedClients.isEmpty() && newClients.isEmpty()) {
            if (action != null) {
                action.call(isDelete ? -1 : 0);
            }

            return;
        }

        // For online orders the changed-clients step is dropped unless forceSending, so only
        // deleted and new clients can get a message.
        if (newBooking._isOnlineOrder && !changedClients.isEmpty() && !forceSending) {
            changedClients = new ArrayList<>();
            messageInfos[1] = null;
        }

        // Without simple messages allowed or any configured pipe, action gets -1 even outside
        // delete mode.
        if (!PaymentLogic.canUseSimpleMessages(null) || MessageServices.getPipesFromSettings() == 0) {
            if (action != null) {
                action.call(-1);
            }
            return;
        }

        // The deleted-clients dialog appears only if a client has a pipe and a message exists.
        // Closing it continues with changed clients whatever its result.
        if (hasClientsToSendMessages(deletedClients) && messageInfos[0] != null) {
            // changedClients may be reassigned above, and the lambda needs an effectively final
            // variable, so it is copied first.
            ArrayList<Pair<ClientSynchEntity, String>> finalChangedClients = changedClients;
            SendMessageDialog2 dialog = new SendMessageDialog2();
            dialog.setCancelable(false).setShowList(true).setOnDialogClosed(dialogResult -> {
                sendSMSForChanged(activity, finalChangedClients, newClients, newBooking, messageInfos, action);
            }).show(activity, getContext().getString(R.string.skip), deletedClients, newBooking, messageInfos[0], null);
        } else {
            sendSMSForChanged(activity, changedClients, newClients, newBooking, messageInfos, action);
        }
    }

    /**
     * Returns true when at least one client in the list has a pipe other than PIPE_NONE. An empty
     * list gives false.
     */
    private boolean hasClientsToSendMessages(ArrayList<Pair<ClientSynchEntity, String>> messages) {
        if (messages.isEmpty()) {
            return false;
        }

        for (Pair<ClientSynchEntity, String> message : messages) {
            if (message.first.getPipes() != MessageSynchEntity.PIPE_NONE) {
                return true;
            }
        }

        return false;
    }

    /**
     * The changed-clients dialog also needs a non-empty message text. Either way the chain
     * continues with new clients.
     */
    private void sendSMSForChanged(Activity activity, ArrayList<Pair<ClientSynchEntity, String>> changedClients, ArrayList<Pair<ClientSynchEntity, String>> newClients, BookingSynchEntity newBooking, NotificationEntity.MessageInfo[] messageInfos, Action1<Integer> action) {
        if (hasClientsToSendMessages(changedClients) && messageInfos[1] != null && !TextUtils.isEmpty(messageInfos[1].text)) {
            SendMessageDialog2 dialog = new SendMessageDialog2();
            dialog.setCancelable(false).setShowList(true).setOnDialogClosed(dialogResult -> {
                sendSMSForNew(activity, newClients, newBooking, messageInfos, action);
            }).show(activity, getContext().getString(R.string.skip), changedClients, newBooking, messageInfos[1], null);
        } else {
            sendSMSForNew(activity, newClients, newBooking, messageInfos, action);
        }
    }

    /**
     * Last step of the chain. Unlike the two earlier dialogs this one is cancelable. action gets 1
     * only when the dialog returns 1, and -1 in every other case, including a missing new-client
     * message or no client with a pipe.
     */
    private void sendSMSForNew(Activity activity, ArrayList<Pair<ClientSynchEntity, String>> newClients, BookingSynchEntity newBooking, NotificationEntity.MessageInfo[] messageInfos, Action1<Integer> action) {
        if (hasClientsToSendMessages(newClients)) {
            TrackUtils.onActionSpecial(this, "SMSTRACK_sendSMSForNew", "Clients", "" + newClients.size());

            if (messageInfos[2] == null) {
                if (action != null) {
                    action.call(-1);
                }
                return;
            }

            SendMessageDialog2 dialog = new SendMessageDialog2();
            dialog.setCancelable(true).setShowList(true).setOnDialogClosed(dialogResult -> {
                if (action != null) {
                    action.call(dialogResult == 1 ? dialogResult : -1);
                }
            }).show(activity, getContext().getString(R.string.skip), newClients, newBooking, messageInfos[2], null);
        } else {
            if (action != null) {
                action.call(-1);
            }
        }
    }

    /**
     * Loads a booking and turns it into a copy that starts near newStartDt. Status is reset, the
     * result cleared and recurrence reset. The start is snapped by getStartSpecial, the duration
     * is kept, and notifications are copied from the source booking. Returns null for an unknown
     * id.
     */
    public BookingSynchEntity copyBookingById(String bookingId, long newStartDt) {
        BookingSynchEntity newBooking = BookingDA.getInstance().getById(bookingId);
        if (newBooking == null) {
            return null;
        }

        newBooking.setStatus(BookingSynchEntity.STATUS_NONE);
        newBooking.result = "";
        newBooking.resetRecurring();

        // The duration is measured before the start changes, so a 10:00-11:30 source keeps 90
        // minutes.
        long period = newBooking.endDt - newBooking.getStartDt();

        newBooking.setStartDt(getStartSpecial(newStartDt, newBooking.startDt));
        newBooking.setEndDt(newBooking.startDt + period);

        newBooking.copyNotificationsFromBooking(bookingId);

        return newBooking;
    }

    /**
     * Snaps a new start back to the original time of day when the two differ by less than an hour.
     * Example: original at 10:00 and dtToCheck at 10:40 on another day give 10:00 that day, while
     * 11:30 is kept. A dtToCheck of 0 is returned as is.
     */
    public static long getStartSpecial(long dtToCheck, long initialDt) {
        long newStartDate = dtToCheck;

        if (dtToCheck != 0) {
            long oldTime = initialDt - DateUtils.getDayStart(initialDt);
            long newTime = newStartDate - DateUtils.getDayStart(newStartDate);

            if (newTime - oldTime != 0) {
                if (Math.abs(newTime - oldTime) < 3600000L) {
                    newStartDate = DateUtils.getDayStart(newStartDate) + oldTime;
                }
            }
        }
        return newStartDate;
    }

    /**
     * Date rows are created up to the end day before the query runs.
     */
    public List<BookingSynchEntity> getBookings(long startdate, long enddate, int[] employeeId) {

        DatesServices.ensureDateCreated(DateUtils.getDayId(enddate));

        return BookingDA.getInstance().getBookings(startdate, enddate, employeeId);
    }

    /**
     * Removes bookings whose id is already in lastOnes and records the others, so an event met
     * again in a later section is left out there. Unsaved bookings are never removed or recorded.
     * lastOnes is shared across calls and grows; the same list object is returned.
     */
    private List<BookingSynchEntity> removeFewDaysEventsFromList(HashSet<String> lastOnes, List<BookingSynchEntity> dsList) {
        BookingSynchEntity dataSourceEntity;
        for (int i = dsList.size() - 1; i >= 0; i--) {
            dataSourceEntity = dsList.get(i);
            if (!dataSourceEntity.isNew()) {
                if (lastOnes.contains(dataSourceEntity.id)) {
                    dsList.remove(dataSourceEntity);
                } else {
                    lastOnes.add(dataSourceEntity.id);
                }
            }
        }

        return dsList;
    }


    /**
     * Builds the task list in sections: missed events, today, tomorrow, someday (non-scheduled),
     * and later, which covers 30 days from the day after tomorrow. With withHeaders each section
     * starts with a header entity, and a header whose section stays empty is marked virtual. With
     * maxCountBound > 0, the list returns once it holds that many items plus the headers added so
     * far.
     */
    public List<BookingSynchEntity> getActiveBookings(boolean addGoogleEvents, boolean withHeaders, boolean withDone, int maxCountBound) {
        List<BookingSynchEntity> activeEvents = new ArrayList<>();

        int[] employeeIds = ChildAccountEntity.getSelectedAsArray();
        boolean sortByColor = SettingsServices.getBool("use_color_order", false);

        BookingSynchEntity boundEntity = new BookingSynchEntity();
        int headersCounter = 0;
        HashSet<String> lastOnes = new HashSet<>();
        // Limited to 500. The missed header is added only when this list is not empty, so it never
        // needs to be marked virtual.
        List<BookingSynchEntity> missedIntance = BookingDA.getInstance().getNoTimeEventsMissed(employeeIds, DateUtils.getTodayStart(), 500);

        missedIntance = removeFewDaysEventsFromList(lastOnes, missedIntance);


        if (missedIntance != null && missedIntance.size() > 0) {
            if (withHeaders) {
                headersCounter++;

                boundEntity = new BookingSynchEntity();
                boundEntity.title = getContext().getString(R.string.missed_events);
                boundEntity.eventType = BookingSynchEntity.EVENT_TYPE_HEADER_MISSED;

                activeEvents.add(boundEntity);
            }

            missedIntance = sortEventsByColor(missedIntance, sortByColor, null);

            activeEvents.addAll(missedIntance);
        }

        // For example, a bound of 5 with one header returns as soon as 6 entries are present.
        if (maxCountBound > 0 && activeEvents.size() >= maxCountBound + headersCounter) {
            return activeEvents;
        }


        if (withHeaders) {
            headersCounter++;
            boundEntity = new BookingSynchEntity();
            boundEntity.title = getContext().getString(R.string.today);
            boundEntity.eventType = BookingSynchEntity.EVENT_TYPE_HEADER_TODAY;

            activeEvents.add(boundEntity);
        }

        // Counting starts after the today header, so the difference below is the number of
        // bookings added for today.
        int addedTodayCount = activeEvents.size();
        long startDate = DateUtils.getTodayStart();
        // With colour sorting, type '1' bookings are sorted on their own and placed first. Types
        // '0,10,3,13' follow in query order. Only the second group goes through
        // removeFewDaysEventsFromList.
        if (sortByColor) {
            BookingDA bookingDA = BookingDA.getInstance();
            List<BookingSynchEntity> coloredList = bookingDA.getBookings(startDate, startDate + 86400000L, employeeIds, false, withDone, "1");
            doColorSort(sortByColor, coloredList, null);

            activeEvents.addAll(coloredList);

            activeEvents.addAll(removeFewDaysEventsFromList(lastOnes, BookingDA.getInstance().getBookings(startDate, startDate + 86400000L, employeeIds, false, withDone, "0,10,3,13")));
        } else {
            activeEvents.addAll(removeFewDaysEventsFromList(lastOnes, BookingDA.getInstance().getBookings(startDate, startDate + 86400000L, employeeIds, false, withDone, "1,0,10,3,13")));
        }
        addedTodayCount = activeEvents.size() - addedTodayCount;
        if (addedTodayCount == 0) {
            boundEntity.isVirtual = true;
        }

        if (maxCountBound > 0 && activeEvents.size() >= maxCountBound + headersCounter) {
            return activeEvents;
        }

        if (withHeaders) {
            headersCounter++;
            boundEntity = new BookingSynchEntity();
            boundEntity.title = getContext().getString(R.string.tomorrow);
            boundEntity.eventType = BookingSynchEntity.EVENT_TYPE_HEADER_TOMORROW;

            activeEvents.add(boundEntity);
        }

        int addedTomorrowCount = activeEvents.size();
        if (sortByColor) {
            BookingDA bookingDA = BookingDA.getInstance();
            List<BookingSynchEntity> coloredList = bookingDA.getBookings(startDate + 86400000L, startDate + 86400000L * 2, employeeIds, false, false, "1");
            doColorSort(sortByColor, coloredList, null);

            activeEvents.addAll(coloredList);
            activeEvents.addAll(removeFewDaysEventsFromList(lastOnes, BookingDA.getInstance().getBookings(startDate + 86400000L, startDate + 86400000L * 2, employeeIds, false, false, "0,10,3,13")));
        } else {
            activeEvents.addAll(removeFewDaysEventsFromList(lastOnes, BookingDA.getInstance().getBookings(startDate + 86400000L, startDate + 86400000L * 2, employeeIds, false, false, "1,0,10,3,13")));
        }

        addedTomorrowCount = activeEvents.size() - addedTomorrowCount;
        if (addedTomorrowCount == 0) {
            boundEntity.isVirtual = true;
        }

        if (maxCountBound > 0 && activeEvents.size() >= maxCountBound + headersCounter) {
            return activeEvents;
        }


        if (withHeaders) {
            headersCounter++;
            boundEntity = new BookingSynchEntity();
            boundEntity.title = getContext().getString(R.string.someday);
            boundEntity.eventType = BookingSynchEntity.EVENT_TYPE_HEADER_SOMEDAY;

            activeEvents.add(boundEntity);
        }

        int addedSomedayCount = activeEvents.size();
        List<BookingSynchEntity> someDayBookings = getActiveNonscheduledBookings(employeeIds, addGoogleEvents, withDone);

        doColorSort(sortByColor, someDayBookings, null);
        activeEvents.addAll(someDayBookings);

        addedSomedayCount = activeEvents.size() - addedSomedayCount;
        if (addedSomedayCount == 0) {
            boundEntity.isVirtual = true;
        }

        if (maxCountBound > 0 && activeEvents.size() >= maxCountBound + headersCounter) {
            return activeEvents;
        }

        // Recurring series already shown in an earlier section are collected, so the later section
        // lists each series at most once.
        HashSet<Long> addedRecurringEntities = new HashSet<>();
        for (BookingSynchEntity item : activeEvents) {
            if (item.recurringId != 0) {
                addedRecurringEntities.add(item.recurringId);
            }
        }

        if (withHeaders) {
            boundEntity = new BookingSynchEntity();
            boundEntity.title = getContext().getString(R.string.later);
            boundEntity.eventType = BookingSynchEntity.EVENT_TYPE_HEADER_LATER;

            activeEvents.add(boundEntity);
        }

        int addedLaterCount = activeEvents.size();
        // From the start of the day after tomorrow up to 32 days after today's start.
        List<BookingSynchEntity> later = BookingDA.getInstance().getBookings(startDate + 2 * 86400000L, startDate + 32 * 86400000L, employeeIds, false, false, "1,0,10,3,13");
        later = removeFewDaysEventsFromList(lastOnes, later);

        List<BookingSynchEntity> laterUnique = new ArrayList<>();
        for (BookingSynchEntity entity : later) {
            // Only the first occurrence of each recurring series in this range is kept, and the
            // kept items are flagged _isLater.
            if (entity.recurringId != 0 && addedRecurringEntities.contains(entity.recurringId)) {
                continue;
            }

            addedRecurringEntities.add(entity.recurringId);
            entity._isLater = true;
            laterUnique.add(entity);
        }

        laterUnique = sortEventsByColor(laterUnique, sortByColor, null);
        activeEvents.addAll(laterUnique);

        addedLaterCount = activeEvents.size() - addedLaterCount;
        if (addedLaterCount == 0) {
            boundEntity.isVirtual = true;
        }

        return activeEvents;
    }

    /**
     * With sortByColor off, the list is passed back unchanged. Otherwise each item's _colorOrder
     * is set from the position of its colour, and the list is sorted in place by status, then
     * colour position, then start. updater, if given, receives the same list. Example: two items
     * of equal status at colour positions 2 and 1 come out as 1, 2.
     */
    public static List<BookingSynchEntity> doColorSort(boolean sortByColor, List<BookingSynchEntity> sampleList, Action1<List<BookingSynchEntity>> updater) {
        if (!sortByColor) {
            if (updater != null) {
                updater.call(sampleList);
            }
            return sampleList;
        }

        for (BookingSynchEntity item : sampleList) {
            item._colorOrder = ColorEntity.getPositionByColor(item.getColor(true));
        }

        Collections.sort(sampleList, (entity1, entity2) -> {
            if (entity1.getStatus() < entity2.getStatus()) {
                return -1;
            }

            if (entity1.getStatus() > entity2.getStatus()) {
                return 1;
            }

            if (entity1._colorOrder < entity2._colorOrder) {
                return -1;
            }

            if (entity1._colorOrder > entity2._colorOrder) {
                return 1;
            }

            if (entity1.startDt < entity2.startDt) {
                return -1;
            }

            return entity1.startDt > entity2.startDt ? 1 : 0;
        });

        if (updater != null) {
            updater.call(sampleList);
        }

        return sampleList;
    }


    /**
     * Splits a list ordered by start into day groups, colour-sorts each group and concatenates
     * them. Every multi-day event seen so far is copied. When a group is flushed, copies of the
     * ones still running at its day start go to its front. The first flush happens with
     * currentDayStart 0 and an empty group, so it adds nothing. updater is called once per group.
     */
    public static List<BookingSynchEntity> sortEventsByColor(List<BookingSynchEntity> srcList, boolean sortByColor, Action1<List<BookingSynchEntity>> updater) {
        List<BookingSynchEntity> resultList = new ArrayList<>();

        long currentDayStart = 0;
        ArrayList<BookingSynchEntity> dayListToSort = new ArrayList<>();
        ArrayList<BookingSynchEntity> fewDaysEvents = new ArrayList<>();
        for (int i = 0; i < srcList.size(); i++) {
            BookingSynchEntity srcItem = srcList.get(i);
            long itemDayStart = DateUtils.getDayStart(srcItem.getStartDt());
            if (currentDayStart == 0 || currentDayStart != itemDayStart) {
                addFewDayEventsDuplicate(currentDayStart, dayListToSort, fewDaysEvents);
                resultList.addAll(doColorSort(sortByColor, dayListToSort, updater));
                currentDayStart = itemDayStart;
                dayListToSort = new ArrayList<>();
            }

            // An event that ends on a later day than it starts is remembered, so the following day
            // groups get a copy of it.
            if (itemDayStart != DateUtils.getDayStart(srcItem.endDt)) {
                fewDaysEvents.add((BookingSynchEntity) srcItem.fullCopy());
            }
            dayListToSort.add(srcItem);
        }

        addFewDayEventsDuplicate(currentDayStart, dayListToSort, fewDaysEvents);

        resultList.addAll(doColorSort(sortByColor, dayListToSort, updater));

        return resultList;
    }

    /**
     * Groups a start-ordered list by day without sorting. Each group, with copies of running
     * multi-day events at its front, is passed to dailyListUpdater together with its day start.
     * Empty groups are not passed. An empty source returns at once.
     */
    public static void sortEventsDaily(List<BookingSynchEntity> srcList, Action2<Long, List<BookingSynchEntity>> dailyListUpdater) {
        List<BookingSynchEntity> resultList = new ArrayList<>();

        long currentDayStart = 0;
        long nextDayStart = 0;
        ArrayList<BookingSynchEntity> dayListToSort = new ArrayList<>();
        ArrayList<BookingSynchEntity> fewDaysEvents = new ArrayList<>();

        if (srcList.isEmpty()) {
            return;
        }

        BookingSynchEntity srcItem;
        srcItem = srcList.get(0);

        currentDayStart = DateUtils.getDayStart(srcItem.getStartDt());
        // Adding a day and an hour before taking the day start lands on the next day, even when
        // that day is 23 or 25 hours long.
        nextDayStart = DateUtils.getDayStart(currentDayStart + 86400000L + 3600000L);

        for (int i = 0; i < srcList.size(); i++) {
            srcItem = srcList.get(i);
            // A new group begins only when an item reaches the next day start. The group's day is
            // that item's day, so days without items are skipped.
            if (srcItem.getStartDt() >= nextDayStart) {
                addFewDayEventsDuplicate(currentDayStart, dayListToSort, fewDaysEvents);
                if (dailyListUpdater != null && !dayListToSort.isEmpty()) {
                    dailyListUpdater.call(currentDayStart, dayListToSort);
                }

                dayListToSort = new ArrayList<>();

                currentDayStart = DateUtils.getDayStart(srcItem.getStartDt());
                nextDayStart = DateUtils.getDayStart(currentDayStart + 86400000L + 3600000L);
            }

            if (srcItem.isFewDaysEvent()) {
                fewDaysEvents.add((BookingSynchEntity) srcItem.fullCopy());
            }
            dayListToSort.add(srcItem);
        }

        addFewDayEventsDuplicate(currentDayStart, dayListToSort, fewDaysEvents);
        if (dailyListUpdater != null && !dayListToSort.isEmpty()) {
            dailyListUpdater.call(currentDayStart, dayListToSort);
        }
    }

    /**
     * For each remembered multi-day event that started before dateStart and ends after it, a copy
     * that starts at dateStart is inserted at the front of the day list. The copies are flagged
     * _fewDaysVirtuaInList and keep their relative order. Example: an event from Monday 20:00 to
     * Wednesday 10:00 gets a copy at the start of both the Tuesday and Wednesday groups.
     */
    private static void addFewDayEventsDuplicate(long dateStart, ArrayList<BookingSynchEntity> dayListToSort, ArrayList<BookingSynchEntity> fewDaysEvents) {
        int dupsEntitiesCounter = 0;
        for (BookingSynchEntity item : fewDaysEvents) {
            if (item.startDt < dateStart && item.endDt > dateStart) {
                BookingSynchEntity newDuplicate = (BookingSynchEntity) item.fullCopy();
                newDuplicate.startDt = dateStart;
                newDuplicate._fewDaysVirtuaInList = true;

                dayListToSort.add(dupsEntitiesCounter, newDuplicate);
                dupsEntitiesCounter++;
            }
        }
    }


    /**
     * Widget list: missed events up to maxCountBound, then today's type '1,2' bookings, then, if
     * show_google_calendar_events is on, non-scheduled bookings plus today's Google events. The
     * bound only decides whether the first part already fills the list.
     */
    public List<BookingSynchEntity> getTodayWidgetTasks(boolean withDone, int maxCountBound) {
        List<BookingSynchEntity> todayActive = new ArrayList<>();

        int[] employeeIds = ChildAccountEntity.getSelectedAsArray();
        List<BookingSynchEntity> missedIntance = BookingDA.getInstance().getNoTimeEventsMissed(employeeIds, DateUtils.getTodayStart(), maxCountBound);
        if (missedIntance != null && missedIntance.size() > 0) {
            todayActive.addAll(missedIntance);
        }

        if (maxCountBound > 0 && todayActive.size() >= maxCountBound) {
            return todayActive;
        }

        long startDate = DateUtils.getTodayStart();
        List<BookingSynchEntity> todayList = BookingDA.getInstance().getBookings(startDate, startDate + 86400000L, employeeIds, false, withDone, "1,2");
        todayActive.addAll(todayList);

        if (SettingsServices.getBool("show_google_calendar_events", false)) {
            List<BookingSynchEntity> googleCalEvents = getActiveNonscheduledBookings(employeeIds, true, withDone);
            todayActive.addAll(googleCalEvents);
        }

        return todayActive;
    }

    /**
     * Done bookings are removed unless withDone is set. addGoogleEvents appends Google calendar
     * events for today.
     */
    public List<BookingSynchEntity> getActiveNonscheduledBookings(int[] employeeIds, boolean addGoogleEvents, boolean withDone) {

        List<BookingSynchEntity> someDayBookings = BookingDA.getInstance().getActiveNonscheduledBookings(employeeIds);
        if (!withDone) {
            for (int i = someDayBookings.size() - 1; i >= 0; i--) {
                if (someDayBookings.get(i).isDone()) {
                    someDayBookings.remove(i);
                }
            }
        }

        if (addGoogleEvents) {
            long startDate = DateUtils.getTodayStart();
            someDayBookings.addAll(GoogleCalendarHelper.getEvents(getContext(), startDate, startDate + 86400000L, true));
        }
        return someDayBookings;
    }

    public List<BookingSynchEntity> getMissedBookings() {
        return BookingDA.getInstance().getMissedBookings();
    }

    public List<BookingSynchEntity> getCompleteBookings(int countLimit) {
        long startDt = DateUtils.getTomorrowStart();
        int[] employeeIds = ChildAccountEntity.getSelectedAsArray();
        return BookingDA.getInstance().getBookingsByStatus(employeeIds, BookingSynchEntity.STATUS_DONE, startDt, countLimit);
    }

    public List<BookingSynchEntity> getCompleteBookingsByClientId(String clientId) {
        return BookingDA.getInstance().getCompleteBookingsByClientId(clientId, 0L);
    }

    public List<BookingSynchEntity> getCanceledBookings(int countLimit) {
        long startDt = DateUtils.getTomorrowStart();
        int[] employeeIds = ChildAccountEntity.getSelectedAsArray();
        return BookingDA.getInstance().getBookingsByStatus(employeeIds, BookingSynchEntity.STATUS_CANCELED, startDt, countLimit);
    }

    /**
     * Falls back to the count of non-scheduled bookings only when today has no active tasks.
     */
    public int getActiveTasksCount() {
        int result = BookingDA.getInstance().getTodayActiveTasksCount(ChildAccountEntity.getSelectedAsArray());
        if (result == 0) {
            result = BookingDA.getInstance().getActiveNonscheduledBookingsCount();
        }

        return result;
    }

    /**
     * Asks for one item without headers, so the first entry is a booking, not a header.
     */
    public BookingSynchEntity getFirstActiveBooking() {
        List<BookingSynchEntity> bookings = getActiveBookings(false, false, false, 1);
        return bookings == null || bookings.size() == 0 ? null : bookings.get(0);
    }

    public void insertOrUpdate(List<BookingSynchEntity> entities) {
        insertOrUpdate(entities, true);
    }

    /**
     * A null or empty list writes nothing. The stock check compares against the stored rows, so it
     * must run before the write replaces them.
     */
    public void insertOrUpdate(List<BookingSynchEntity> entities, boolean checkStock) {
        if (entities == null || entities.size() == 0) {
            return;
        }

        if (checkStock) {
            updateMaterialStock(entities);
        }

        BookingDA.getInstance().insertOrUpdate(entities);
    }

    /**
     * Runs after downloaded bookings are stored. Once the first data load is done, virtual
     * recurring instances that the downloaded bookings replace are deleted. On the main device
     * with autocomplete on, a downloaded past timed booking still at STATUS_NONE clears the
     * correction timestamp.
     */
    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> entitiesToSave, boolean processOnlyNewAndChanged) {
        if (entitiesToSave == null || entitiesToSave.isEmpty()) {
            return;
        }

        if (ExtendedPreferences.getBool("first_dataload_done", false)) {
            removeConvertedRecurringEvents(entitiesToSave);
        }

        // A past event without status has arrived - reset the correction time so that the next correction is not skipped
        if (DeviceServices.isMainDevice() && SettingsServices.getBool("prefs_serv_autodone", true)) {
            long currentTime = System.currentTimeMillis();
            for (BaseSynchEntity item : entitiesToSave) {
                BookingSynchEntity booking = (BookingSynchEntity) item;
                if (booking.getStatus() == BookingSynchEntity.STATUS_NONE &&
                        (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR || booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB) &&
                        booking.endDt < currentTime) {
                    // With 0 stored, currentTime - lastCheck exceeds 180000 on the next
                    // correctBookings call, so that call runs.
                    ExtendedPreferences.setLong("LAST_BOOKING_CORRECTION", 0L);
                    break;
                }
            }
        }
    }

    /**
     * For each downloaded booking of a series, a virtual booking of the same series on the same
     * day is marked deleted. All of them are written in one batch straight to BookingDA, without
     * stock checks.
     */
    private void removeConvertedRecurringEvents(List<BaseSynchEntity> entitiesToSave) {
        List<BookingSynchEntity> eventsToRemove = new ArrayList<>();
        for (BaseSynchEntity item : entitiesToSave) {
            BookingSynchEntity booking = (BookingSynchEntity) item;
            if (booking.recurringId == 0) {
                continue;
            }

            long startDt = DateUtils.getDayStart(booking.startDt);
            BookingSynchEntity existEvent = BookingDA.getInstance().getVirtualBooking(booking.recurringId, startDt, startDt + 86400000L);
            if (existEvent != null) {
                existEvent.setStatus(BookingSynchEntity.STATUS_DELETED);
                eventsToRemove.add(existEvent);
            }
        }
        BookingDA.getInstance().insertOrUpdate(eventsToRemove);
    }

    /**
     * Works out stock movements from done-status changes against the stored rows. This happens
     * only when materials or sells are on. A booking entering done lists its materials and goods
     * in newStocks. One leaving done lists the stored ones in oldStocks. Virtual bookings, and new
     * ones that are not done, are skipped. Example: stored done, now canceled, sends the stored
     * materials and goods back through oldStocks.
     */
    private void updateMaterialStock(List<BookingSynchEntity> entities) {
        if (!SettingsServices.getBool("prefs_use_materials", false) && !SettingsServices.getBool("prefs_use_sells", false)) {
            return;
        }
        ArrayList<String> newStocks = new ArrayList<>();
        ArrayList<String> oldStocks = new ArrayList<>();

        BookingDA bookingDA = BookingDA.getInstance();

        for (BookingSynchEntity entity : entities) {
            if (entity.isVirtual || entity.isNew() && !entity.isDone()) {
                continue;
            }
            BookingSynchEntity existsBooking = bookingDA.getById(entity.id);

            if (existsBooking == null && entity.isDone()) {
                newStocks.add(entity.materialsData);
                newStocks.add(entity.goodsData);
            } else if (existsBooking != null && existsBooking.isDone() != entity.isDone()) {
                if (entity.isDone()) {
                    newStocks.add(entity.materialsData);
                    newStocks.add(entity.goodsData);
                }

                if (existsBooking.isDone()) {
                    oldStocks.add(existsBooking.materialsData);
                    oldStocks.add(existsBooking.goodsData);
                }
            } else if (existsBooking != null && entity.isDone() && existsBooking.isDone() && !TextUtils.equals(entity.materialsData, existsBooking.materialsData)) {
                newStocks.add(entity.materialsData);
                oldStocks.add(existsBooking.materialsData);
            }
            // Goods are compared on their own, because for bookings done on both sides the else-if
            // chain above only handles materials.
            if (existsBooking != null && entity.isDone() && existsBooking.isDone() && !TextUtils.equals(entity.goodsData, existsBooking.goodsData)) {
                newStocks.add(entity.goodsData);
                oldStocks.add(existsBooking.goodsData);
            }
        }
        if (newStocks.size() > 0 || oldStocks.size() > 0) {
            new MaterialServices().updateStock(newStocks, oldStocks);
        }
    }

    public void insertOrUpdate(BookingSynchEntity entity) {
        insertOrUpdate(entity, true);
    }

    /**
     * checkUnscheduledHappened is tied to checkStock, so a write with checkStock false also leaves
     * event times untouched.
     */
    public void insertOrUpdate(BookingSynchEntity entity, boolean checkStock) {
        if (checkStock) {
            checkUnscheduledHappened(entity);
        }
        List<BookingSynchEntity> tmpList = new ArrayList<>();
        tmpList.add(entity);
        insertOrUpdate(tmpList, checkStock);
    }

    /**
     * Affects events whose type does not end in 0 that are done or canceled, when the stored
     * status differs or no row is stored. A no-date-no-time event gets now as its start and end
     * and becomes EVENT_TYPE_NO_TIME. A no-time event keeps its day and gets the current time of
     * day. Returns the stored row, or null. Example: a no-time event on the 5th marked done at
     * 14:20 gets 14:20 on the 5th.
     */
    public BookingSynchEntity checkUnscheduledHappened(BookingSynchEntity entity) {
        BookingSynchEntity unchangedEntity = null;
        if (entity.eventType % 10 != 0) {
            if (entity.isDone() || entity.isCanceled()) {
                unchangedEntity = BookingDA.getInstance().getById(entity.id);

                if (unchangedEntity == null || unchangedEntity.getStatus() != entity.getStatus()) {
                    if (entity.eventType == BookingSynchEntity.EVENT_TYPE_NO_DATE_NO_TIME) {
                        entity.startDt = System.currentTimeMillis();
                        entity.endDt = entity.getStartDt();
                        entity.eventType = BookingSynchEntity.EVENT_TYPE_NO_TIME;
                    } else if (entity.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME) {
                        entity.startDt = DateUtils.getDayStart(entity.startDt) + (System.currentTimeMillis() - DateUtils.getTodayStart());
                        entity.endDt = entity.getStartDt();
                    }
                }
            }
        }


        return unchangedEntity;
    }

    public List<BookingSynchEntity> getActualBookingsForClient(String clientId, int limit, int notes) {
        return BookingDA.getInstance().getBookingByClientId(clientId, limit, notes, Long.MAX_VALUE);
    }

    /**
     * Ids are joined into a quoted list; for example [a, b] becomes 'a','b'.
     */
    public int[] getActualBookingsCountsForClient(List<String> clienIds) {
        return BookingDA.getInstance().getBookingCountsByClientId("'" + StringUtils.join(clienIds, "','") + "'");
    }

    /**
     * Throttled autocomplete. It returns when the last run was under 180000 ms (3 minutes) ago;
     * otherwise it stamps the time and works on a new thread. Only the main device completes
     * bookings, and other devices record their skip in results. Results are tracked when bookings
     * were completed, and stored as an error entry when showTrack is set.
     */
    public static void correctBookings(boolean showTrack) {
        long currentTime = System.currentTimeMillis();
        long lastCheck = ExtendedPreferences.getLong("LAST_BOOKING_CORRECTION", 0L);
        if (currentTime - lastCheck < 180000L) {
            return;
        }

        // The timestamp is stored before the thread starts, so calls in quick succession do not
        // start a second run.
        ExtendedPreferences.setLong("LAST_BOOKING_CORRECTION", currentTime);
        AccountUtils.updateLastAppUsage(currentTime);

        final Map<String, String> results = new HashMap<>();

        new Thread(() -> {
            int countResult = 0;
            try {
                boolean autoDoneSettings = SettingsServices.getBool("prefs_serv_autodone", true);
                results.put("settingOn", autoDoneSettings ? "1" : "0");
                if (autoDoneSettings) {
                    int trackBalance = SettingsServices.getUseBalance();
                    if (DeviceServices.isMainDevice()) {
                        countResult = makeBookingsComplete(true, results);
                        if (countResult > 0) {
                            GnomApplication.fireUpdateGui();
                            DataSynchService.start(getContext());
                        }
                        results.put("count", "" + countResult);
                    } else {
                        results.put("skip ", "" + trackBalance);
                        results.put("device ", DeviceServices.getDeviceId());
                    }
                }


            } catch (Exception ex) {
                results.put("Ex1m", ex.getMessage());
                results.put("Ex1s", ErrorDA.getCustomStackTrace(ex));
            } finally {
                if (countResult > 0) {
                    TrackUtils.onAction("BookingServices", "CorrectBookings", results);
                }

                if (showTrack) {
                    ErrorServices.save("CorrectBookings", new JSONObject(results).toString());
                }
            }
        }).start();
    }

    /**
     * Both overloads are static synchronized, so runs on different threads take turns.
     */
    public static synchronized int makeBookingsComplete(boolean needToCheckOrders, Map<String, String> results) {
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getIncompleteBookings();
        return makeBookingsComplete(bookings, needToCheckOrders, results);
    }

    /**
     * Returns the size of the input list, not the number changed. Bookings already done and paid
     * (or done with balance off), and canceled or deleted ones, are logged as Pass1 or Pass2 and
     * not saved, but they are still counted.
     */
    public static synchronized int makeBookingsComplete(List<BookingSynchEntity> bookings, boolean needToCheckOrders, Map<String, String> results) {
        if (bookings == null || bookings.isEmpty()) {
            return 0;
        }

        int balanceStatus = SettingsServices.getUseBalance();
        ArrayList<String> deductMaterialData = new ArrayList<>();
        ArrayList<BookingSynchEntity> entitiesToSave = new ArrayList<>();

        ClientBalanceServices clientBalanceServices = new ClientBalanceServices();
        results.put("trackBalance", "" + balanceStatus);

        long currentTime = System.currentTimeMillis();
        for (BookingSynchEntity booking : bookings) {
            if (booking.getStatus() == BookingSynchEntity.STATUS_DONE &&
                    (booking.isPaid() || balanceStatus == ClientBalanceServices.TYPE_NONE)) {
                results.put("Pass1:" + booking.getId(), booking.getStatus() + ":" + booking.isPaid());
                continue;
            } else if (booking.getStatus() == BookingSynchEntity.STATUS_CANCELED ||
                    booking.getStatus() == BookingSynchEntity.STATUS_DELETED) {
                results.put("Pass2:" + booking.getId(), "" + booking.getStatus());
                continue;
            }

            boolean forcePaid;

            // Extended balance: unpaid bookings are paid through ClientBalanceServices. Simple
            // balance: a booking that is not done is set done and paid, and forcePaid makes the
            // deduction below run even though it is now done.
            if (balanceStatus == ClientBalanceServices.TYPE_EXTENDED) {
                if (!booking.isPaid()) {
                    clientBalanceServices.setBookingPaid(booking, needToCheckOrders, currentTime);
                }
                forcePaid = false;
            } else if (balanceStatus == ClientBalanceServices.TYPE_SIMPLE && !booking.isDone()) {
                booking.setStatus(BookingSynchEntity.STATUS_DONE);
                clientBalanceServices.setBookingPaid(booking, needToCheckOrders, currentTime);
                forcePaid = true;
            } else {
                forcePaid = false;
            }

            results.put("For:" + booking.getId(), "" + booking.getStatus());

            // Materials and goods are deducted only for bookings that were not done, or were just
            // forced done. For example, a booking already done but unpaid under extended balance
            // gets paid and deducts nothing.
            if (!booking.isDone() || forcePaid) {
                if (!TextUtils.isEmpty(booking.materialsData)) {
                    deductMaterialData.add(booking.materialsData);
                }
                if (!TextUtils.isEmpty(booking.goodsData)) {
                    deductMaterialData.add(booking.goodsData);
                }

                booking.setStatus(BookingSynchEntity.STATUS_DONE);
            }

            booking.isVirtual = false;
            entitiesToSave.add(booking);
        }

        BookingDA.getInstance().insertOrUpdate(entitiesToSave);
        new MaterialServices().updateStock(deductMaterialData, null);
        return bookings.size();
    }

    /**
     * Lists free start times on the day of startTicks for an event of the given length.
     * startTicksList is filled in step with the returned labels. Returns null when the day has no
     * bookings. It offers three kinds of option: a time before the first booking, the end of each
     * booking followed by a large enough gap, and the end of the last booking if the event still
     * fits before midnight. Bookings are read in list order.
     */
    public List<String> getTimeOptions(long startTicks, long endTicks, List<Long> startTicksList) {
        long interval = endTicks - startTicks;
        List<String> result = new ArrayList<>();

        BookingSynchEntity requestDtEntity = new BookingSynchEntity();
        requestDtEntity.setStartDt(Math.max(startTicks, System.currentTimeMillis()));
        requestDtEntity.setEndDt(requestDtEntity.getStartDt() + interval);

        long dayStart = DateUtils.getDayStart(startTicks);
        long dayEnd = dayStart + 86400000L;

        List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(dayStart, dayEnd, ChildAccountEntity.getSelectedAsArray(), true, true, null);
        if (bookings == null || bookings.size() == 0) {
            return null;
        }

        long from = dayStart;
        long to;

        // Example: a length of 1 h and a first booking at 09:00 give 'any time until 08:00'.
        long firstStartDt = bookings.get(0).getStartDt() - interval;

        if (firstStartDt > from) {
            result.add(getContext().getString(R.string.any_time_until) + " " + DateUtils.toTimeString(firstStartDt));
            startTicksList.add(firstStartDt);
        }

        BookingSynchEntity iBooking;
        for (int i = 0; i < bookings.size() - 1; i++) {
            iBooking = bookings.get(i);
            BookingSynchEntity nextBooking = bookings.get(i + 1);

            // Example: bookings at 10:00-11:00 and 13:00-14:00 with a length of 1 h offer 11:00. A
            // gap of exactly the length is not offered.
            if (nextBooking.getStartDt() - iBooking.endDt > interval) {
                to = iBooking.endDt;
                result.add(DateUtils.toTimeString(to));
                startTicksList.add(to);
            }
        }

        int lastIndex = bookings.size() - 1;
        iBooking = bookings.get(lastIndex);

        // Skipped when the last booking's end is already an option, so no time appears twice.
        if (!startTicksList.contains(iBooking.endDt) && iBooking.endDt + interval < dayEnd) {
            from = iBooking.endDt;
            result.add(getContext().getString(R.string.any_time_from) + " " + DateUtils.toTimeString(from));
            startTicksList.add(from);
        }
        return result;
    }

    public double[] getSum(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getSums(statistics.getQueryFilterFrom(), statistics.getQueryFilterTo(), StatisticsServices.getFilterValues(statistics), statistics.getStatusSqlCondition());


    }

    public double getAvgSum(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getAvgSum(statistics);
    }


    public double getMaterial(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getAvgSum(statistics);
    }

    public int getActionsCount(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getActionsCount(statistics.getQueryFilterFrom(), statistics.getQueryFilterTo(), StatisticsServices.getFilterValues(statistics), statistics.getStatusSqlCondition());
    }

    public List<BookingSynchEntity> getActionsList(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getActionsList(statistics.getQueryFilterFrom(), statistics.getQueryFilterTo(), StatisticsServices.getFilterValues(statistics), statistics.getStatusSqlCondition());
    }

    public List<BookingSynchEntity> getOutcomeIncomeList(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getOutcomeIncomeList(statistics.getQueryFilterFrom(), statistics.getQueryFilterTo(), StatisticsServices.getFilterValues(statistics), statistics.getStatusSqlCondition());
    }


    /**
     * Groups the list into periods and returns rows of {periodStart, income, outcome}, followed by
     * a totals row whose date is 0. A new period begins when an item falls before the current
     * period start, so the list is expected newest first. Leading periods with no amounts are not
     * added.
     */
    public List<double[]> getOutcomeIncomeTable(StatisticsSynchEntity statistics, int type) {
        List<double[]> result = new ArrayList<>();

        long dateEnd;
        List<BookingSynchEntity> dsList = getOutcomeIncomeList(statistics);

        double[] line;
        BookingSynchEntity bookingEntity;
        double outcome = 0.0, income = 0.0, totalIncome = 0.0, totalOutcome = 0.0;
        if (dsList.size() > 0) {
            dateEnd = getPeriodStart(dsList.get(0).startDt, type, dsList.get(0).startDt > DateUtils.getTomorrowStart());

            for (int i = 0; i < dsList.size(); ) {
                bookingEntity = dsList.get(i);

                // The item is older than the current period. The period is closed, the bound steps
                // back one period, and the same item is checked again without advancing i. Empty
                // periods after the first row still add rows of zeros.
                if (bookingEntity.startDt < dateEnd) {
                    totalIncome += income;
                    totalOutcome += outcome;

                    if (!(result.size() == 0 && MathUtils.isEqual(0, income) && MathUtils.isEqual(0, outcome))) {
                        line = new double[3];
                        line[0] = dateEnd;
                        line[1] = income;
                        line[2] = outcome;

                        result.add(line);
                    }

                    income = 0;
                    outcome = 0;
                    // dateEnd - 1 is in the previous period, and that period's start becomes the
                    // new bound.
                    dateEnd = getPeriodStart(dateEnd - 1, type, false);
                    continue;
                } else {
                    income += bookingEntity.getIncome();
                    outcome += bookingEntity.getOutcome();
                }

                i++;
            }

            // The last open period is added only when one of its amounts is not zero.
            if (!MathUtils.isEqual(0, income) || !MathUtils.isEqual(0, outcome)) {
                totalIncome += income;
                totalOutcome += outcome;

                line = new double[3];
                line[0] = dateEnd;
                line[1] = income;
                line[2] = outcome;

                result.add(line);
            }
        }

        line = new double[3];
        line[0] = 0;
        line[1] = totalIncome;
        line[2] = totalOutcome;
        result.add(line);

        return result;

    }

    /**
     * With addPeriod, types 1 and 2 first move date to the last millisecond of its month or year.
     * The result is the day start for type 1, the month start for type 2 and the year start for
     * type 3. Any other type throws IllegalArgumentException.
     */
    private long getPeriodStart(long date, int type, boolean addPeriod) {
        if (addPeriod) {
            switch (type) {
                case 1:
                    date = DateUtils.addMonth(DateUtils.getMonthStart(date), 1) - 1;
                    break;
                case 2: {
                    date = DateUtils.getYearStart(date);
                    date = DateUtils.addYear(date, 1) - 1;
                    break;
                }
                default:
                    break;
            }
        }

        switch (type) {
            case 1:
                return DateUtils.getDayStart(date);
            case 2:
                return DateUtils.getMonthStart(date);
            case 3:
                return DateUtils.getYearStart(date);
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    public long getServicesTimeSum(StatisticsSynchEntity statistics) {
        return BookingDA.getInstance().getTimeSum(statistics.getQueryFilterFrom(), statistics.getQueryFilterTo(), StatisticsServices.getFilterValues(statistics), statistics.getStatusSqlCondition());
    }

    /**
     * Counts bookings from 0 up to 372 days ahead. A cached value above 20 is returned as is. A
     * fresh count is cached only when it exceeds 100, so smaller accounts are counted on every
     * call.
     */
    public static int getCount() {
        if (bookingCount > 20) {
            return bookingCount;
        }

        int result = BookingDA.getInstance().getBookingsCount(0L, System.currentTimeMillis() + 32140800000L, false, false);
        if (result > 100) {
            bookingCount = result;
        }

        return result;
    }

    /**
     * Fills each date's _events with the bookings that start on that day. dates must hold at least
     * one day, in order. A sentinel day after the last one is appended to give the last real day
     * an end bound, and it is removed at the end. Requested Google events are merged and
     * everything is re-sorted by start.
     */
    public void fillDatesWithEventsForCalendar(List<DateSynchEntity> dates, boolean withGoogleCalendar) {
        DateSynchEntity lastEntity = new DateSynchEntity();
        lastEntity.setId(DateUtils.addDays(dates.get(dates.size() - 1).id, 1));
        dates.add(lastEntity);

        BookingDA bookingDA = BookingDA.getInstance();

        long periodStart = dates.get(0).getTicks();
        long periodEnd = lastEntity.getTicks();
        List<BookingSynchEntity> entities = new ArrayList<>();
        int googleCount = 0;
        if (withGoogleCalendar) {
            entities.addAll(GoogleCalendarHelper.getEvents(DBTools.getContext(), periodStart, periodEnd, false));
            googleCount = entities.size();
        }
        entities.addAll(bookingDA.getBookings(periodStart, periodEnd, ChildAccountEntity.getSelectedAsArray(), false, true, "0,10,3,13,1"));
        // The database list is already in start order. Sorting is needed only after Google events
        // have been put in front.
        if (googleCount > 0) {
            entities.sort(Comparator.comparingLong(BookingSynchEntity::getStartDt));
        }

        long startDt = dates.get(1).getTicks();

        List<BookingSynchEntity> dayList = new ArrayList<>();
        int oldDateIndex = 0;
        int newDateIndex = 1;

        HashSet<String> cycledIds = new HashSet<>();
        int showForEmployeeId = ChildAccountEntity.getCurrentAccountId();
        boolean isAdmin = ChildAccountEntity.getCurrent().isAdmin();
        boolean hideCanceled = SettingsServices.getBool("hide_canceled", false);

        BookingSynchEntity dsEntity;
        for (int i = 0; i < entities.size(); i++) {
            dsEntity = entities.get(i);

            if (hideCanceled && dsEntity.isCanceled()) {
                continue;
            }

            // Non-admins see only bookings that list them as an employee or that they created.
            if (!isAdmin && !TextUtilsExt.contains(dsEntity.getEmployeeArray(), showForEmployeeId) && (dsEntity.creatorId != showForEmployeeId)) {
                continue;
            }

            // A booking at or after the next day's start closes the current day and moves both
            // indexes on. Days with no bookings in between therefore get empty lists.
            if (dsEntity.getStartDt() >= startDt) {
                dates.get(newDateIndex - 1)._events = dayList;
                cycledIds.clear();
                dayList = new ArrayList<>();
                oldDateIndex++;
                newDateIndex++;

                // The loop stops once no day is left after the current one. The remaining bookings
                // lie beyond the period.
                if (oldDateIndex + 1 >= dates.size()) {
                    break;
                }
                startDt = dates.get(newDateIndex).getTicks();

                // Check the same event against the next day
                i--;
                continue;
            }

            if (!cycledIds.contains(dsEntity.id)) {
                cycledIds.add(dsEntity.id);
                dayList.add(dsEntity);
            }
        }

        // Assigns the day still open when the loop ends.
        dates.get(newDateIndex - 1)._events = dayList;
        dates.remove(lastEntity);
    }

    public static void setUnprocessedBookingActive(String bookingId) {
        BookingDA.getInstance().setUnprocessedBookingActive(bookingId);
    }

    /**
     * Without search text, the month-based list is loaded. With it, the filter search returns up
     * to 1000 items and ignores month, limit and employees.
     */
    public static List<BookingSynchEntity> getEventStartList(long monthStart, int limit, int[] employeeId, boolean showUnassigned, String search) {
        List<BookingSynchEntity> result;

        if (TextUtils.isEmpty(search)) {
            result = getEventList(monthStart, 0, limit, employeeId, showUnassigned);
        } else {
            result = BookingDA.getInstance().getBookingsByFilter(search, 1000);
        }

        return result;
    }

    /**
     * Date rows are created up to 12 months after monthStart before the query runs, and the last
     * day is cut from the result.
     */
    public static List<BookingSynchEntity> getEventList(long monthStart, int offset, int limit, int[] employeeId, boolean showUnassigned) {
        long fillingStart = DateUtils.addMonth(monthStart, 12);
        DatesServices.ensureDateCreated(DateUtils.getDayId(fillingStart));

        List<BookingSynchEntity> result = getEventListInternal(monthStart, offset, limit, employeeId, showUnassigned);

        removeLastDay(result);

        return result;
    }

    /**
     * Removes every item on the day of the last item, unless there are fewer than two items or
     * they all start within 24 hours of the first. Example: items on the 1st, 2nd and 3rd lose
     * those on the 3rd.
     */
    private static void removeLastDay(List<BookingSynchEntity> result) {
        if (result.size() < 2) {
            return;
        }

        if ((result.get(result.size() - 1).startDt - result.get(0).startDt) < 86400000L) {
            return;
        }

        long lastDayStart = DateUtils.getDayStart(result.get(result.size() - 1).startDt);
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).startDt >= lastDayStart) {
                result.remove(i);
            }
        }
    }

    /**
     * Admins pass 0 in place of their account id.
     */
    private static List<BookingSynchEntity> getEventListInternal(long monthStart, int offset, int limit, int[] employeeId, boolean showUnassigned) {
        return BookingDA.getInstance().getEventList(monthStart, limit, offset, employeeId, showUnassigned, ChildAccountEntity.getCurrent().isAdmin() ? 0 : ChildAccountEntity.getCurrentAccountId());

    }

    public void resetChildAccount(int oldId, int newId) {
        BookingDA.getInstance().resetChildAccount(oldId, newId);
    }

    public void removeTemporaryEvents() {
        BookingDA.getInstance().deleteCreatingInProgress();
    }

    public void deleteOneSetInProgressEvent(BookingSynchEntity event) {
        BookingDA.getInstance().deleteById(event.id);
    }

    /**
     * For a booking with exactly one client, lists that client's nearest bookings (up to 10) as
     * 'date time' lines after a leading newline. Otherwise, or when there are none, it returns an
     * empty string. For example, two bookings give "\n<date> <time>\n<date> <time>\n".
     */
    public static String getNextAppointmentsText(BookingSynchEntity booking, String separator) {
        if (booking == null) {
            return "";
        }

        int clientsCount = booking.getClientsCount();
        if (clientsCount != 1) {
            return "";
        }

        ClientSynchEntity client = booking.getClientAt(0);
        if (client == null || client.id == null) {
            return "";
        }

        List<BookingSynchEntity> nextBookings = BookingDA.getInstance().getNearestBookingsByClientId(client.id, 10);
        if (nextBookings.size() == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (BookingSynchEntity next : nextBookings) {
            result.append(DateUtils.format(next.getStartDt(), separator)).append(" ").append(DateUtils.toTimeString(next.getStartDt())).append("\n");
        }

        if (result.length() > 0) {
            result.insert(0, "\n");
        }
        return result.toString();
    }

    /**
     * Applies to a single-client booking whose notifications changed, or any single-client booking
     * when forceClear is set. The client's earlier bookings, fetched with this booking's start as
     * the bound, lose message notifications aimed at the end or at creation that have a negative
     * shift. Changed bookings are returned for the caller to save; nothing is written here.
     */
    public List<BookingSynchEntity> removeRedundantNotificationsForPreviousBookings(BookingSynchEntity bookingSynchEntity, boolean forceClear) {
        List<BookingSynchEntity> changedBookings = new ArrayList<>();
        if (bookingSynchEntity.getClientsCount() == 1 &&
                (forceClear || bookingSynchEntity.isNotificationChanged())) {
            List<BookingSynchEntity> previousBookings = BookingDA.getInstance().getBookingByClientId(bookingSynchEntity.getClientAt(0).id, 0, 10, bookingSynchEntity.startDt);

            if (previousBookings != null && previousBookings.size() > 0) {
                for (BookingSynchEntity previousBooking : previousBookings) {
                    ArrayList<NotificationEntity> notifications = previousBooking.getNotifications();

                    int removedNotificationsCounter = 0;
                    if (notifications != null) {
                        for (int i = notifications.size() - 1; i >= 0; i--) {
                            NotificationEntity notificationEntity = notifications.get(i);

                            if (notificationEntity.type == NotificationEntity.TYPE_MESSAGE &&
                                    (notificationEntity.timeAim == NotificationEntity.AIM_END || notificationEntity.timeAim == NotificationEntity.AIM_CREATE)) {
                                if (notificationEntity.getShiftMilliseconds() < 0) {
                                    notifications.remove(i);
                                    removedNotificationsCounter++;
                                }
                            }
                        }
                    }

                    if (removedNotificationsCounter != 0) {
                        previousBooking.setNotificationData();
                        changedBookings.add(previousBooking);
                    }
                }

            }
        }


        return changedBookings;
    }

    /**
     * Uses the client's balance to mark their last completed unpaid bookings as paid, in list
     * order. A booking is paid only while the balance stays greater than its debt. Example:
     * balance 100 with debts 30, 50 and 40 pays the first two, leaving 20, and skips the third (20
     * <= 40). A debt that does not fit is skipped, but later smaller ones can still be paid.
     */
    public void checkBookingsDebt(ClientSynchEntity client, double balance) {
        List<BookingSynchEntity> notPaidBookings = BookingDA.getInstance().getLastCompleteNotPaidBookings(client.id);
        List<BookingSynchEntity> modifiedBookings = new ArrayList<>();

        for (BookingSynchEntity booking : notPaidBookings) {
            double debt = booking.getDebt();
            if (booking.isPaid() || balance <= debt) {
                continue;
            }
            booking.forceSetPaid();
            modifiedBookings.add(booking);
            balance -= debt;
        }

        insertOrUpdate(modifiedBookings);
    }

    /**
     * Copies one employee's bookings from the day at startDt to the day newDt. Virtual and
     * recurring bookings are left out. A single booking is copied at once. Several open a
     * multi-select list with every item checked, and the chosen ones are copied after
     * confirmation. Equal days return at once.
     */
    public void copyAllEvents(Activity activity, long startDt, long newDt, int employeeId) {
        if (startDt == newDt) {
            return;
        }


        // startDt is treated as a day start, and the range ends one millisecond before the next
        // day.
        List<BookingSynchEntity> eventsForCopy = BookingDA.getInstance().getBookings(startDt, startDt + 86399999L, new int[]{employeeId});
        for (int i = eventsForCopy.size() - 1; i >= 0; i--) {
            BookingSynchEntity booking = eventsForCopy.get(i);
            if (booking.isVirtual || booking.recurringId != 0) {
                eventsForCopy.remove(i);
            }
        }

        if (eventsForCopy.size() == 0) {
            return;
        }

        if (eventsForCopy.size() == 1) {
            doCopyBookings(eventsForCopy, newDt);
        } else {
            List<Boolean> checkedItems = new ArrayList<>();
            for (BookingSynchEntity booking : eventsForCopy) {
                checkedItems.add(true);
            }

            CustomAlertDialog<BookingSynchEntity> dialog = new CustomAlertDialog<>();
            dialog.setUp(activity, eventsForCopy, (bookingSynchEntity, view) -> {
                TextView tv = view.findViewById(R.id.titleTextView);
                tv.setText(bookingSynchEntity.getFullTitle(true, false));
            }, objects -> {
                if (objects != null && objects.size() > 0) {
                    String message = String.format(activity.getString(R.string.copy_all_events_confirm), "" + objects.size(), DateUtils.toDateString(newDt));
                    new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, message, new DialogListener() {
                        @Override
                        public void onPositiveClick(Object additionalData) {
                            doCopyBookings(objects, newDt);
                        }
                    }, true);
                }

            }).setMultiple(checkedItems).setTitle(activity.getString(R.string.copy)).show();
        }
    }

    /**
     * Each copy keeps its time of day and duration on newDt, so 10:00-11:30 stays 10:00-11:30. It
     * gets STATUS_NONE, payStatus 0 and an empty result, and all copies are written with stock
     * checks. Because the loop runs backwards, the calendar scrolls to the copy of the last source
     * item.
     */
    private void doCopyBookings(List<BookingSynchEntity> eventsForCopy, long newDt) {
        List<BookingSynchEntity> newEvents = new ArrayList<>();
        for (int i = eventsForCopy.size() - 1; i >= 0; i--) {
            BookingSynchEntity newEntity = eventsForCopy.get(i).copyRecurringData();
            long period = newEntity.endDt - newEntity.startDt;
            newEntity.startDt = newEntity.startDt - DateUtils.getDayStart(newEntity.startDt) + newDt;
            newEntity.endDt = newEntity.startDt + period;
            newEntity.setStatus(BookingSynchEntity.STATUS_NONE);
            newEntity.payStatus = 0;
            newEntity.result = "";

            newEvents.add(newEntity);
        }

        insertOrUpdate(newEvents, true);
        GnomApplication.fireUpdateGui();

        ExtendedPreferences.setLong("scroll_calendar_to_event", newEvents.get(0).startDt);
    }
}
