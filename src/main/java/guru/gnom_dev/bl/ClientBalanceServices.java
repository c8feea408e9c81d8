/*
 * Keeps a per-client balance ledger in step with bookings. Each ClientBalanceSynchEntity row is a
 * signed amount for a client and usually a booking: positive rows are payments and negative rows
 * are charges for executed bookings. The use-balance setting read through SettingsServices selects
 * how payments are recorded. TYPE_NONE skips bookkeeping, TYPE_SIMPLE ties payment to completion,
 * and TYPE_EXTENDED subtracts reserved sums and tracks debt. savePayments compares a booking's old
 * and new state and writes rows; deleteForBooking, deleteExecuted and setBookingPaid undo or
 * replay them, while downloaded and online-payment rows are resolved to clients through their
 * orders.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientBalanceDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientBalanceSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SynchService so synchronisation can fetch local changes and the data-access object
 * through getChanges and getEntityDA, and hand downloaded rows to
 * onAfterDownloadedEntitiesInserted.
 */
public class ClientBalanceServices extends SynchService {
    /**
     * Values compared with SettingsServices.getUseBalance throughout this class.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_SIMPLE = 1;
    public static final int TYPE_EXTENDED = 2;

    /**
     * Returns ledger rows inside the filter's time window; the range query itself runs in the
     * data-access object.
     */
    public static List<ClientBalanceSynchEntity> getStatistics(StatisticsSynchEntity filter) {
        return ClientBalanceDA.getInstance().getBalanceList(filter.getQueryFilterFrom(), filter.getQueryFilterTo());
    }

    @Override
    protected List<BaseSynchEntity> getChanges() {
        return ClientBalanceDA.getInstance().getChanges();
    }
    @Override
    public BaseSynchDA getEntityDA() {
        return ClientBalanceDA.getInstance();
    }

    /**
     * Runs after synchronised rows are stored, and only the main device post-processes them. Only
     * rows with status 2 are handled, and each is reset to status 0 before saving so it is not
     * handled again.
     */
    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> entities, boolean isHash) {
        super.onAfterDownloadedEntitiesInserted(entities, isHash);
        if (entities == null || entities.isEmpty() || !DeviceServices.isMainDevice())
            return;
        // Handled rows and bookings whose payment state changes are collected here and saved in
        // two batches after the loop.
        List<ClientBalanceSynchEntity> clientBalanceList = new ArrayList<>();
        List<BookingSynchEntity> bookingsToUpdate = new ArrayList<>();
        Context context = getContext();
        for (BaseSynchEntity entity: entities) {
            ClientBalanceSynchEntity balance = (ClientBalanceSynchEntity) entity;
            if (balance.status != 2)
                continue;
            balance.status = 0;
            // A type 5 row holds an order id in bookingId. The order's normalised phone finds or
            // creates the client, and the row is rewritten as type 3 against the order's booking.
            // If the order is missing, the row is still saved, keeping type 5 but with status 0.
            if (balance.type == 5) {
                OrderSynchEntity order = OrderDA.getInstance().getOrderById(balance.bookingId);
                if (order != null) {
                    String correctedPhone = PhoneUtils.correctPhoneNumber(order.customerPhone);
                    ClientSynchEntity knownClient = ClientsDA.getInstance().getClientByPhone(correctedPhone);
                    // When no client has the normalised phone, one is built from the order's raw
                    // phone, name and email and inserted; its id is then copied into the row.
                    if (knownClient == null) {
                        knownClient = new ClientSynchEntity();
                        knownClient.phone = order.customerPhone;
                        knownClient.name = order.customerName;
                        knownClient.setEmail(order.getEmail());
                        List<ClientSynchEntity> newClientsList = new ArrayList<>();
                        newClientsList.add(knownClient);
                        ClientsDA.getInstance().insertOrUpdate(newClientsList);
                    }
                    balance.clientId = knownClient.id;
                    balance.bookingId = order.bookingId;
                    balance.type = 3;
                    BookingSynchEntity booking = BookingDA.getInstance().getById(balance.bookingId);
                    // A payment that covers the whole booking income marks the booking paid. For
                    // example, value 50 against income 50 marks it paid, while 49 leaves it
                    // unchanged.
                    if (booking != null && balance.value >= booking.getIncome()) {
                        booking.forceSetPaid();
                        bookingsToUpdate.add(booking);
                    }
                }
            } else if (balance.type == 3) {
                // If the booking no longer exists locally, the row is skipped and not saved, so it
                // keeps status 2.
                BookingSynchEntity booking = BookingDA.getInstance().getById(balance.bookingId);
                if (booking == null)
                    continue;
                if (balance.value >= booking.getIncome()) {
                    booking.forceSetPaid();
                    bookingsToUpdate.add(booking);
                }
            } else if (balance.type == 4) {
                // For a type 4 row, the booking's pay status is reset to 0 and its payment link is
                // cleared. The row is retyped to 3 and saved with the deleted status.
                BookingSynchEntity booking = BookingDA.getInstance().getById(balance.bookingId);
                if (booking == null)
                    continue;
                balance.type = 3;
                booking.payStatus = 0;
                booking.resetPaymentLink();
                balance.status = ClientBalanceSynchEntity.STATUS_DELETED;
                bookingsToUpdate.add(booking);
            }
            clientBalanceList.add(balance);
        }
        ClientBalanceDA.getInstance().insertOrUpdate(clientBalanceList);
        BookingDA.getInstance().insertOrUpdate(bookingsToUpdate);
        // A new synchronisation run starts only when some rows were rewritten.
        if (!clientBalanceList.isEmpty())
            DataSynchService.start(context);
    }

    /**
     * An empty client id returns 0 without a query.
     */
    public static double getClientBalance(String clientId, String sourceBookingId) {
        if (TextUtils.isEmpty(clientId))
            return 0;
        return ClientBalanceDA.getInstance().getBalance(clientId, sourceBookingId);
    }

    /**
     * In simple mode the available balance is the plain balance. In any other mode, sums reserved
     * by the client's bookings are subtracted; for example, balance 100 with 30 reserved gives 70.
     */
    public static double getClientAvailableBalance(String clientId, String sourceBookingId) {
        if (TextUtils.isEmpty(clientId))
            return 0;
        if (SettingsServices.getUseBalance() == TYPE_SIMPLE)
            return getClientBalance(clientId, sourceBookingId);
        return ClientBalanceDA.getInstance().getBalance(clientId, sourceBookingId) -
                BookingDA.getInstance().getReservedSum(clientId, sourceBookingId);
    }

    public static double getClientTotalIncome(final String clientId) {
        if (TextUtils.isEmpty(clientId))
            return 0;
        return ClientBalanceDA.getInstance().getClientTotalIncome(clientId);
    }

    /**
     * Adds each completed booking's income for this client, counting 0 for bookings with pay
     * status 1. For example, complete bookings of 40 and 60, where the second has pay status 1,
     * give 40.
     */
    public static double getCompleteNotPaidBookingsSum(final String clientId) {
        double result = 0d;
        List<BookingSynchEntity> completeNotPaidBookings = new BookingServices().getCompleteBookingsByClientId(clientId);
        for (BookingSynchEntity completeNotPaidBooking: completeNotPaidBookings)
            result +=
                    (completeNotPaidBooking.payStatus == 1 ? 0 :
                            completeNotPaidBooking.getIncomeByClient(clientId));
        return result;
    }

    /**
     * A positive sum then has BookingServices settle the client's debts against the new total
     * balance; zero or negative sums skip that step.
     */
    public void addBalanceEntity(ClientSynchEntity client, double sum, String bookingId, String comment, int type) {
        ClientBalanceDA.getInstance().addBalanceEntity(client.id, sum, bookingId, comment, type);
        if (sum > 0)
            new BookingServices().checkBookingsDebt(client, getClientBalance(client.id, null));
    }

    public void insert(List<ClientBalanceSynchEntity> clientBalanceList) {
        ClientBalanceDA.getInstance().insertOrUpdate(clientBalanceList);
    }

    /**
     * Marks every row of the booking deleted. When their values net to zero or more, one
     * compensating row of that sum is added for the first client, with no booking id. For example,
     * rows +80 and -50 give a new row of 30, while a lone -50 adds nothing.
     */
    public void deleteForBooking(BookingSynchEntity booking) {
        List<ClientBalanceSynchEntity> clientBalanceList = ClientBalanceDA.getInstance().getForBooking(booking.id);
        double sum = 0;
        for (ClientBalanceSynchEntity balance: clientBalanceList) {
            sum += balance.value;
            balance.status = ClientBalanceSynchEntity.STATUS_DELETED;
        }
        if (sum >= 0) {
            ClientSynchEntity client = booking.getClientAt(0);
            if (client != null) {
                String description = getContext().getString(R.string.paid) + ", " + getContext().getString(R.string.booking) + " "
                        + DateUtils.toShortDate(booking.startDt) + ", " + getContext().getString(R.string.deleted1);
                ClientBalanceSynchEntity clientBalance = new ClientBalanceSynchEntity(client.id, sum, null, description, System.currentTimeMillis());
                clientBalanceList.add(clientBalance);
            }
        }
        ClientBalanceDA.getInstance().insertOrUpdate(clientBalanceList);
    }

    /**
     * Marks deleted only this client's rows for the booking. The whole fetched list is written
     * back, so other clients' rows are saved unchanged.
     */
    public void deleteForBooking(BookingSynchEntity booking, ClientSynchEntity client) {
        List<ClientBalanceSynchEntity> clientBalanceList = ClientBalanceDA.getInstance().getForBooking(booking.id);
        List<ClientBalanceSynchEntity> needToRemove = new ArrayList<>();
        for (ClientBalanceSynchEntity balance: clientBalanceList) {
            if (TextUtils.equals(balance.clientId, client.id)) {
                needToRemove.add(balance);
                balance.status = ClientBalanceSynchEntity.STATUS_DELETED;
            }
        }
        ClientBalanceDA.getInstance().insertOrUpdate(clientBalanceList);
    }

    /**
     * Returns rows newest first. With addReservedSums it appends one unsaved row per reserved
     * booking, holding minus this client's income and stamped with the booking's rowVersion.
     */
    public static List<ClientBalanceSynchEntity> getClientHistory(String forClientId, String bookingId, boolean addReservedSums) {
        List<ClientBalanceSynchEntity> balanceList = ClientBalanceDA.getInstance().getBalanceList(forClientId, bookingId, "time desc");
        if (!addReservedSums)
            return balanceList;
        List<BookingSynchEntity> reservedList = BookingDA.getInstance().getReserved(forClientId, bookingId);
        for (BookingSynchEntity reserved: reservedList) {
            ClientBalanceSynchEntity temp = new ClientBalanceSynchEntity(forClientId, -reserved.getIncomeByClient(forClientId),
                    reserved.id, getContext().getString(R.string.paid), reserved.rowVersion);
            temp.time = reserved.rowVersion;
            balanceList.add(temp);
        }
        // Re-sorting by time descending places the appended reserved rows among the stored rows
        // instead of after them.
        Collections.sort(balanceList, (o1, o2) -> Long.compare(o2.time, o1.time));
        return balanceList;
    }

    /**
     * Records ledger rows for each client of the changed booking. A positive _paidValue becomes a
     * payment row, and becoming done adds a charge of minus income. Ceasing to be done removes the
     * charge or all rows, depending on mode. originalBooking may be null for a new booking, and
     * time stamps every row added here.
     */
    public void savePayments(BookingSynchEntity originalBooking, BookingSynchEntity changedBooking, boolean savingByTimes, long time) {
        int useBalance = SettingsServices.getUseBalance();
        if (useBalance == TYPE_NONE)
            return;
        // In simple mode the pay status simply follows completion.
        if (useBalance == TYPE_SIMPLE)
            changedBooking.payStatus = (changedBooking.isDone() ? 1 : 0);
        boolean isOldBookingDone = (originalBooking != null && originalBooking.isDone());
        // In simple mode the old booking counts as paid exactly when it was done. Otherwise it
        // must exist, not be deleted and be paid.
        boolean isOldBookingPaid = useBalance == TYPE_SIMPLE ? isOldBookingDone : (originalBooking != null && !originalBooking.isDeleted() &&
                originalBooking.isPaid());
        List<ClientBalanceSynchEntity> balance = new ArrayList<>();
        // When the client count changed, rows of clients dropped from the booking are marked
        // deleted before new rows are built.
        if (originalBooking != null && originalBooking.getClientsCount() != changedBooking.getClientsCount()) {
            for (int i = 0; i < originalBooking.getClientsCount(); i++) {
                ClientSynchEntity client = originalBooking.getClientAt(i);
                if (!changedBooking.hasClient(client))
                    new ClientBalanceServices().deleteForBooking(changedBooking, client);
            }
        }
        for (ClientSynchEntity client : changedBooking.getAllClientsList()) {
            BookingSynchEntity.ClientData clientData = changedBooking.getClientsCosts().get(client.id);
            // A per-client cost overrides the booking income; without one, each client is charged
            // the full booking income.
            double income = clientData == null ? changedBooking.getIncome() : clientData.income;
            String paidComment = "";
            // Payment handling runs only if the old booking was not paid and either the client
            // paid a non-zero amount now or the booking is done.
            if (!isOldBookingPaid &&
                    ((client._paidValue != null && client._paidValue != 0) ||
                            (!isOldBookingPaid && changedBooking.isDone()))) {
                // Projected balance is the current balance plus the amount paid now minus income.
                // For example, balance 20, paid 30 and income 80 give -30, which yields the
                // surcharge comment, a debt of 30 and pay status 0.
                double balanceAfterPayment = client.getBalance() +
                        (client._paidValue == null ? 0 : client._paidValue) -
                        (income);
                String comment;
                if (balanceAfterPayment == 0) {
                    comment = getContext().getString(R.string.paid);
                    changedBooking.setDebt(0);
                } else if (balanceAfterPayment < 0) {
                    comment = getContext().getString(client._paidValue != null && client._paidValue > 0 ?
                            R.string.surcharge : R.string.add_owe);
                    // Debt is capped at this booking's income, so older debt is not assigned to
                    // it. For example, balance -100 with nothing paid and income 40 gives -140,
                    // but a debt of 40.
                    double debt = Math.min(-balanceAfterPayment, income);
                    paidComment = ", " + comment + " " + MathUtils.toMoney(debt);
                    changedBooking.setDebt(debt);
                    changedBooking.payStatus = 0;
                } else {
                    comment = getContext().getString(R.string.overpaid) + " " + MathUtils.toMoney(balanceAfterPayment);
                    changedBooking.setDebt(0);
                }
                // Only a positive payment creates a row; otherwise only the debt, the comment and
                // the pay status change.
                if (client._paidValue != null && client._paidValue > 0)
                    balance.add(new ClientBalanceSynchEntity(client.id, client._paidValue,
                            changedBooking.id, comment, time));
                // A projected balance of zero or more marks the booking paid, even when earlier
                // credit alone covers the income.
                if (balanceAfterPayment >= 0)
                    changedBooking.payStatus = 1;
            }
            // On the change to done, a charge row of minus income is added. Its comment gets the
            // debt note unless saving by time.
            if (!isOldBookingDone && changedBooking.isDone()) {
                // When saving by time and the balance is exactly 0, a payment row of the same
                // income is added first, so the charge nets to zero.
                if (savingByTimes && client.getBalance() == 0) {
                    // предоплата
                    balance.add(new ClientBalanceSynchEntity(client.id, income,
                            changedBooking.id,
                            getContext().getString(R.string.paid) + " (" + getContext().getString(R.string.by_time) + ")", time));
                }
                balance.add(new ClientBalanceSynchEntity(client.id, -income,
                        changedBooking.id,
                        getContext().getString(R.string.executed) + (savingByTimes ? " (" + getContext().getString(R.string.by_time) + ")" : paidComment), time));
            } else if (isOldBookingDone && !changedBooking.isDone()) {
                // Extended mode removes only the matching charge row of minus income and clears
                // the debt. Simple mode marks all of the booking's rows deleted.
                if (useBalance == TYPE_EXTENDED) {
                    new ClientBalanceServices().deleteExecuted(client.id, changedBooking.id, -income);
                    changedBooking.setDebt(0);
                } else if (useBalance == TYPE_SIMPLE) {
                    new ClientBalanceServices().deleteForBooking(changedBooking);
                }
            } else if (isOldBookingDone && changedBooking.isDone()) {
                // In simple mode, a changed income on a booking that stays done goes to
                // updateForEvent for this client and booking instead of adding rows.
                if (originalBooking.getIncome() != changedBooking.getIncome() &&
                        useBalance == TYPE_SIMPLE) {
                    ClientBalanceDA.getInstance().updateForEvent(client.id, changedBooking.id, income);
                }
            }
        }
        // New rows for all clients are saved in one batch after the loop.
        new ClientBalanceServices().insert(balance);
    }

    /**
     * Runs only in simple mode on the main device. Marks deleted each positive booking-type row
     * whose comment contains the paid-by-time text that savePayments writes.
     */
    public static void correctAutoBalanceFor952() {
        if (SettingsServices.getUseBalance() != TYPE_SIMPLE || !DeviceServices.isMainDevice())
            return;
        List<ClientBalanceSynchEntity> balanceList = ClientBalanceDA.getInstance().getBalanceList(0L, 0L);
        List<ClientBalanceSynchEntity> toSave = new ArrayList<>();
        // Built from the same localized strings as the by-time payment comment, so it matches the
        // current locale's wording.
        String badSearchString = getContext().getString(R.string.paid) + " (" + getContext().getString(R.string.by_time) + ")";
        for (int i = 0; i < balanceList.size(); i++) {
            ClientBalanceSynchEntity balanceItem =  balanceList.get(i);
            if (balanceItem.value > 0 && balanceItem.type == ClientBalanceSynchEntity.CHANGE_TYPE_BOOKING && balanceItem.Comments != null && balanceItem.Comments.contains(badSearchString)) {
                balanceItem.status = ClientBalanceSynchEntity.STATUS_DELETED;
                toSave.add(balanceItem);
            }
        }
        ClientBalanceDA.getInstance().insertOrUpdate(toSave);
    }

    /**
     * Completes, through makeBookingsComplete, the client's past meetings with non-zero income
     * that are not canceled, deleted or paid, from up to 10000 actual bookings.
     */
    public static void fitBalanceBeforeFirstChange(String clientId) {
        final int limit = 10000;
        final int offset = 0;
        List<BookingSynchEntity> bookingList = new BookingServices().getActualBookingsForClient(clientId, offset, limit);
        long today = System.currentTimeMillis();
        // Iterating from the end keeps removals from shifting indices not yet visited.
        for (int i = bookingList.size() - 1; i >= 0; i--) {
            BookingSynchEntity booking = bookingList.get(i);
            // стираем будущие встречи и отмененные
            if (booking.endDt >= today ||
                    booking.getStatus() == BookingSynchEntity.STATUS_CANCELED ||
                    booking.getStatus() == BookingSynchEntity.STATUS_DELETED ||
                    booking.getIncome() == 0 ||
                    !booking.isMeeting() ||
                    booking.isPaid())
                bookingList.remove(i);
        }
        new BookingServices().makeBookingsComplete(bookingList, false, new HashMap<>());
    }

    public static void removeBalance(String clientId) {
        ClientBalanceDA.getInstance().remove(clientId);
    }

    /**
     * Removes rows matching client, booking and value. savePayments passes minus income, so
     * payment rows of the booking stay.
     */
    public void deleteExecuted(String clientId, String bookingId, double value) {
        ClientBalanceDA.getInstance().remove(clientId, bookingId, value);
    }

    /**
     * Null, already paid and non-meeting bookings return at once. Otherwise the booking gets pay
     * status 1 and, if savePayment is set, savePayments runs in by-time mode from a fresh entity
     * with pay status 0, with endTime stamping the rows.
     */
    public void setBookingPaid(BookingSynchEntity booking, boolean savePayment, long endTime) {
        if (booking == null || booking.isPaid() || !booking.isMeeting())
            return;
        // нам на входе не старое состояние, поэтому формируем его руками
        BookingSynchEntity oldState = new BookingSynchEntity();
        oldState.payStatus = 0;
        booking.payStatus = 1;
        if (savePayment)
            savePayments(oldState, booking, true, endTime);
    }

    /**
     * Empty client or booking ids return 0 without a query.
     */
    public double getPaidForBooking(String clientId, String bookingId) {
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(bookingId))
            return 0;
        return ClientBalanceDA.getInstance().getPaidForBooking(clientId, bookingId);
    }

    /**
     * Empty client or booking ids return 0 without a query.
     */
    public double getBalanceAfterBookingComplete(String clientId, String bookingId) {
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(bookingId))
            return 0;
        return ClientBalanceDA.getInstance().getBalanceAfterBookingComplete(clientId, bookingId);
    }

    /**
     * A negative balance is raised to the balance after this booking's completion when that is
     * higher. For example, -50 and -20 give -20, while a balance of 10 is returned as is.
     */
    public double getBalanceForDone(String clientId, String bookingId) {
        double balance = getClientBalance(clientId, null);
        if (balance < 0)
            balance = Math.max(balance, getBalanceAfterBookingComplete(clientId, bookingId));
        return balance;
    }

    /**
     * Returns null at once when this device may not process online bookings. Otherwise each
     * pending online row is resolved through its order, as in the download handler. The whole
     * fetched list is then saved, including rows whose order was missing, and the row for
     * incomeOrder's order id is returned, or null.
     */
    public static ClientBalanceSynchEntity checkForOnlinePayment(OrderSynchEntity incomeOrder) {
        if (!DeviceServices.canProcessOnlineBooking())
            return null;
        List<ClientBalanceSynchEntity> onlineSourceBalanceList = ClientBalanceDA.getInstance().getOnlinePaymentsToProcess();
        ClientBalanceSynchEntity result = null;
        for (int i = onlineSourceBalanceList.size() - 1; i >= 0; i--) {
            ClientBalanceSynchEntity balance = onlineSourceBalanceList.get(i);
            OrderSynchEntity order = OrderDA.getInstance().getOrderById(balance.bookingId);
            if (order == null)
                continue;
            String correctedPhone = PhoneUtils.correctPhoneNumber(order.customerPhone);
            ClientSynchEntity knownClient = ClientsDA.getInstance().getClientByPhone(correctedPhone);
            if (knownClient == null) {
                knownClient = new ClientSynchEntity();
                knownClient.phone = order.customerPhone;
                knownClient.name = order.customerName;
                knownClient.setEmail(order.getEmail());
                List<ClientSynchEntity> newClientsList = new ArrayList<>();
                newClientsList.add(knownClient);
                ClientsDA.getInstance().insertOrUpdate(newClientsList);
            }
            balance.clientId = knownClient.id;
            balance.bookingId = order.bookingId;
            balance.type = 3;
            // Iteration runs backwards, so if several rows match, the one nearest the start of the
            // list is returned.
            if (order.id == incomeOrder.id) {
                result = balance;
            }
        }
        ClientBalanceDA.getInstance().insertOrUpdate(onlineSourceBalanceList);
        return result;
    }

    /**
     * Runs the rebuild behind a cancelable progress dialog. Any failure is logged, and a success
     * or failure snack is then shown on the UI thread. On failure, the use_balance setting is set
     * to 0, the value of TYPE_NONE.
     */
    public static void checkClientBalance(Activity activity) {
        new CustomProgressDialog(activity).
                setText(activity.getString(R.string.wait)).
                setCancelableDialog(true).
                setFactory(() -> {
                    // A one-element array lets the lambdas record the message, because captured
                    // locals must be effectively final.
                    final String[] errorText = {null};
                    try {
                        checkClientBalanceInternal();
                    } catch (Exception e) {
                        ErrorServices.save(e);
                        errorText[0] = e.getMessage();
                    } finally {
                        try {
                            activity.runOnUiThread(() -> {
                                try {
                                    GUIUtils.makeSnack(activity,
                                            getContext().getString(errorText[0] == null ? R.string.operation_succeed : R.string.operation_failed));
                                    if (errorText[0] != null)
                                        SettingsServices.setInt("use_balance", 0);
                                } catch (Exception e) {
                                }
                            });
                        } catch (Exception e) {
                            ErrorServices.save(e);
                        }
                    }
                }).
                show();
    }

    /**
     * First removes old invalid rows through the data-access object. Then, for each client with
     * balance rows, it finds completed bookings whose recorded charges differ from the client's
     * cost. Those bookings are rebuilt by deleting their rows and replaying setBookingPaid at the
     * booking's end time.
     */
    private static void checkClientBalanceInternal() {
        ClientBalanceDA clientBalanceDA = ClientBalanceDA.getInstance();
        ClientBalanceServices clientBalanceServices = new ClientBalanceServices();
        clientBalanceDA.removeOldInvalidBalance();
        List<String> clientsWithBalance = clientBalanceDA.getClientsWithBalance();
        for (String clientId : clientsWithBalance) {
            List<ClientBalanceSynchEntity> clientBalanceHistory = clientBalanceDA.getBalanceList(clientId, null, "time asc");
            // History is ascending, so index 0 is the earliest row. Bookings are taken from the
            // later of that time and a fixed cutoff.
            long minDate = Math.max(1567296000000L, clientBalanceHistory.get(0).time);
            List<BookingSynchEntity> completeBookingsByClientId = BookingDA.getInstance().getCompleteBookingsByClientId(clientId, minDate);
            if (completeBookingsByClientId.size() == 0)
                continue;
            HashMap<BookingSynchEntity, ClientBalanceCostInfo> bookingBalanceHash = getBookingBalanceHash(completeBookingsByClientId, clientBalanceHistory);
            for (BookingSynchEntity booking : completeBookingsByClientId) {
                ClientBalanceCostInfo info = bookingBalanceHash.get(booking);
                double executedSum = info.executedSum;
                double clientIncome = getClientCostInBooking(clientId, booking);
                // A booking whose charges equal the client's cost is left alone; for example, cost
                // 50 and charges 50 are skipped.
                if (clientIncome == executedSum)
                    continue;
                // A booking that has charges but whose payments differ from the cost is also
                // skipped. For example, cost 50, charged 40 and paid 30 is skipped, while the same
                // booking with nothing charged would be rebuilt.
                if (info.executedSum != 0 && info.paidSum != clientIncome)
                    continue;
                new ClientBalanceServices().deleteForBooking(booking);
                clientBalanceServices.setBookingPaid(booking, true, booking.endDt);
            }
        }
    }

    /**
     * Totals each booking's non-zero rows by sign, then maps every completed booking to its
     * totals. Bookings without rows get an empty entry, so lookups in the caller find an entry for
     * every completed booking.
     */
    private static HashMap<BookingSynchEntity, ClientBalanceCostInfo> getBookingBalanceHash(List<BookingSynchEntity> completeBookingsByClientId, List<ClientBalanceSynchEntity> clientBalanceHistory) {
        HashMap<String, ClientBalanceCostInfo> result = new HashMap<>();
        for (ClientBalanceSynchEntity balance : clientBalanceHistory) {
            ClientBalanceCostInfo info = result.get(balance.bookingId);
            if (balance.value == 0)
                continue;
            if (info == null) {
                info = new ClientBalanceCostInfo();
                result.put(balance.bookingId, info);
            }
            if (balance.value < 0) {
                info.executedSum += balance.value * -1;
            } else
                info.paidSum += balance.value;
        }
        HashMap<BookingSynchEntity, ClientBalanceCostInfo> bookingMap = new HashMap<>();
        for (BookingSynchEntity booking : completeBookingsByClientId) {
            ClientBalanceCostInfo info = result.get(booking.id);
            if (info == null)
                info = new ClientBalanceCostInfo();
            bookingMap.put(booking, info);
        }
        return bookingMap;
    }

    /**
     * Returns the client's per-client income, or 0 when no cost map or entry exists; savePayments
     * instead falls back to the whole booking income.
     */
    private static double getClientCostInBooking(String clientId, BookingSynchEntity booking) {
        HashMap<String, BookingSynchEntity.ClientData> clientsCosts = booking.getClientsCosts();
        if (clientsCosts != null) {
            BookingSynchEntity.ClientData clientData = clientsCosts.get(clientId);
            if (clientData != null)
                return clientData.income;
        }
        return 0;
    }


    /**
     * executedSum adds negative rows as a positive amount, and paidSum adds positive rows.
     */
    private static class ClientBalanceCostInfo {
        public double executedSum;
        public double paidSum;
    }
}
