/*
 * Turns online orders that sync downloads into local bookings, handles a user's accept or reject
 * of an order, finds orders the server has that local sync missed, and stores the online-booking
 * date window. After a download, processDownloadedEntitiesBeforeInsert marks old orders deleted,
 * then onAfterDownloadedEntitiesInserted passes new orders to ensureOrdersAreCorrected. That
 * method groups the orders by booking id and sends each to createBookingByOrder or
 * createSetOfEventsByOrders, then saves all the orders at once through insertOrUpdate. State is
 * shared through settings such as "online_auto_accept" and through preferences such as
 * "processing_order", "OrderFirstSychDone" and "unread_awaits".
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MiscDA;
import guru.gnom_dev.db.NotificationPanelDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.db.RecurringRulesDA;
import guru.gnom_dev.db.SettingsDA;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CompanyBranchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GGNetworkException;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.EventActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func0;

/**
 * Sync service for orders; the sync base class calls the overridden hooks below with the entities
 * it downloads, and the static helpers serve UI and background callers.
 */
public class OrderServices extends SynchService {


    /**
     * Action codes for processOrderOld: accept opens the event editor, and the two reject codes
     * differ only in whether the client is notified.
     */
    public static final int ACTION_ACCEPT = 0;
    public static final int ACTION_REJECT = 1;
    public static final int ACTION_REJECT_SMS = 2;

    /**
     * Adds the order's customer to the booking as a client, filling blank client fields from the
     * order. If the client is already in the booking, it returns before the booking is marked as
     * an online order and before services are copied. Does nothing when either argument is null.
     */
    public static void fillBooking(Context context, BookingSynchEntity bookingEntity, OrderSynchEntity orderEntity) {
        if (orderEntity == null) {
            return;
        }
        if (bookingEntity == null) {
            return;
        }
        // Looks the client up by the order's phone; the id check below handles a result that has
        // no stored id yet.
        ClientSynchEntity client = ClientServices.loadLocallyByNumber(context, orderEntity.customerPhone, new HashMap<>());
        if (TextUtils.isEmpty(client.getEmail())) {
            client.setEmail(orderEntity.getEmail(), true);
        }
        if (TextUtils.isEmpty(client.name)) {
            client.name = orderEntity.customerName;
            client.setupAppeal();
        }
        if (TextUtils.isEmpty(client.appeal)) {
            client.appeal = orderEntity.customerName;
        }
        // A client without an id gets a fresh UID, and the order's suggested id replaces it when
        // one is present, so the client keeps that id.
        if (client.getId() == null) {
            client.initWithUID();
            String suggestedId = orderEntity.getSuggestedId();
            if (suggestedId != null) {
                client.id = suggestedId;
            }
        }
        // A deleted client is brought back to status 0 so the booking does not point at a deleted
        // record.
        if (client.status == ClientSynchEntity.STATUS_DELETED) {
            client.status = 0;
        }
        if (bookingEntity.getClientIndex(client) != -1) {
            return;
        }
        bookingEntity.addClient(client, true);
        bookingEntity._isOnlineOrder = true;

        //if it is not group service, fill services manually
        boolean groupService = bookingEntity.isGroupService();
        // For a group service, the count of the first service entry becomes this client's seat
        // count, and the JSON count is reset to 1. For example, [{"id":"s1","c":3}] gives the
        // client a count of 3 and stores [{"id":"s1","c":1}]. Nothing changes when the count is
        // already 1 or the id is empty.
        if (groupService) {
            try {
                JSONArray servicesArray = new JSONArray(orderEntity.getServicesJson());
                if (servicesArray.length() > 0) {
                    JSONObject jsonObject = servicesArray.getJSONObject(0);
                    String serviceId = jsonObject.optString("id", "");
                    int count = jsonObject.optInt("c", 1);
                    if (!TextUtils.isEmpty(serviceId) && count != 1) {
                        jsonObject.put("c", 1);
                        bookingEntity.setCountOfClient(client.id, count);
                        bookingEntity.setServicesJson(servicesArray.toString());
                    }
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        } else if (bookingEntity.getServicesCount() == 0) {
            bookingEntity.setServicesJson(orderEntity.services);
        }
    }

    public static boolean shouldForceSynch() {
        return OnlineDatesServices.shouldUpdateDatesForOnlineBooking();
    }

    /**
     * Runs on its own thread: it asks the server for unprocessed order ids and checks each id
     * against the local orders table. If the local table version equals the server's and at least
     * one order is missing locally, it lowers the local version and starts a sync so the missing
     * orders download again.
     */
    public static void checkMissedOrders() {
        new Thread(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                String res = HttpFactory.getHelper().invokeJSONPost("Company/GetUnprocessedOrders", jsonObject.toString());
                jsonObject = new JSONObject(res);
                int result = jsonObject.optInt("result", -1);
                // A result of 0 is the only case handled; any other value, or a missing one (-1),
                // skips the check and leaves the first-sync flag unchanged.
                if (result == 0) {
                    JSONObject list = jsonObject.getJSONObject("list");
                    String serverVersion = list.getLong("v") + "";
                    String clientVerson = MiscDA.getTableVersion("orders");
                    JSONArray jsonlist = list.getJSONArray("ids");
                    long minActionDate = Long.MAX_VALUE;
                    Map<String, String> mapStats = new HashMap<>();
                    mapStats.put("serverV", serverVersion);
                    mapStats.put("currentV", clientVerson);
                    boolean wasMissedOrder = false;
                    for (int i = 0; i < jsonlist.length(); i++) {
                        JSONObject idVersionObject = jsonlist.getJSONObject(i);
                        String orderId = idVersionObject.getString("id");
                        OrderSynchEntity orderById = OrderDA.getInstance().getOrderById(orderId);
                        // Only ids that have no local order count as missed; the smallest "v"
                        // among them becomes the point to rewind to.
                        if (orderById == null) {
                            long orderDate = idVersionObject.getLong("v");
                            if (orderDate < minActionDate) {
                                minActionDate = orderDate;
                            }
                            mapStats.put(i + ":missed", orderId);
                            wasMissedOrder = true;
                        }
                    }
                    //если версии сошлись и по результатам анализа был пропущен заказ
                    if (TextUtils.equals(serverVersion, clientVerson) && wasMissedOrder) {
                        // Lowers the version one minute (60,000 ms) below the oldest missed order.
                        // For example, missed values of 900,000 and 1,000,000 set the version to
                        // 840,000, so the next sync requests changes from before both orders.
                        minActionDate -= 60*1000;
                        mapStats.put("downVerTo", minActionDate + "");
                        MiscDA.getInstance().setDataVersion("orders", minActionDate + "");
                        DataSynchService.start(DBTools.getContext());
                        // The first successful check only sets the flag; missed orders are
                        // reported as errors only on later checks.
                        if (ExtendedPreferences.getBool("OrderFirstSychDone", false)) {
                            ErrorServices.save("ORDER_MISSED", new JSONObject(mapStats).toString());
                        }
                    }
                    ExtendedPreferences.setBool("OrderFirstSychDone", true);
                }
            } catch (GGNetworkException e) {
                TrackUtils.onAction("OrderServices", "NetworkError", e);
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }).start();
    }

    /**
     * Reads the online booking window, stored as JSON {"t":type,"v":value}. An older plain-number
     * value such as "30" is rewritten as {"t":0, "v":30}, and an empty or non-numeric value
     * becomes a 100-day period. Each rewrite calls this method again to parse the stored JSON.
     */
    public static BookingPeriod getBookingPeriodData() {
        String datesPackSize = SettingsServices.get("dates_pack_size", "");
        if (TextUtils.isEmpty(datesPackSize) || !datesPackSize.startsWith("{")) {
            int value = 100;
            try {
                value = Integer.parseInt(datesPackSize);
            } catch (NumberFormatException e) {

            }
            SettingsServices.set("dates_pack_size", "{\"t\":" + BookingPeriod.TYPE_PERIOD + ", \"v\": " + value + "}");
            return getBookingPeriodData();
        }
        try {
            JSONObject jsonObject = new JSONObject(datesPackSize);
            // Missing keys fall back to TYPE_PERIOD (0) and 100 days.
            return new BookingPeriod(jsonObject.optInt("t", 0), jsonObject.optInt("v", 100));
        } catch (JSONException e) {
            // A value that starts with "{" but is not valid JSON is replaced by the 100-day
            // default.
            SettingsServices.set("dates_pack_size", "{\"t\":" + BookingPeriod.TYPE_PERIOD + ", \"v\": 100}");
            return getBookingPeriodData();
        }
    }

    /**
     * Writes the same JSON form that getBookingPeriodData parses.
     */
    public static void setBookingPeriodData(BookingPeriod periodData) {
        SettingsServices.set("dates_pack_size", "{\"t\":" + periodData.type + ", \"v\": " + periodData.value + "}");
    }

    @Override
    protected List<BaseSynchEntity> getChanges() {
        return OrderDA.getInstance().getChangedItems();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return OrderDA.getInstance();
    }

    /**
     * Saves the orders, then removes notification-panel entries for every order whose status is no
     * longer unprocessed, so only pending orders keep a notification.
     */
    public void insertOrUpdate(List<OrderSynchEntity> entities) {
        OrderDA.getInstance().insertOrUpdate(entities);
        List<IEntity> notificationList = new ArrayList<>();
        for (OrderSynchEntity entity : entities) {
            if (entity.status != OrderSynchEntity.STATUS_UNPROCESSED) {
                notificationList.add(entity);
            }
        }
        NotificationPanelServices.removeForEntites(getContext(), notificationList);
    }

    /**
     * Single-order form of the list save, with the same notification cleanup.
     */
    public void insertOrUpdate(OrderSynchEntity entity) {
        List<OrderSynchEntity> list = new ArrayList<>();
        list.add(entity);
        insertOrUpdate(list);
    }

    /**
     * Handles an accept or reject chosen for one order. Accept opens EventActivity with flags so
     * it creates the booking at once; the callback is not used on this path. Reject finds or
     * builds the client and opens a confirmation dialog before cancelling. Returns quietly if
     * either entity is null.
     */
    public void processOrderOld(Activity activity, OrderSynchEntity orderEntity, BookingSynchEntity bookingEntity, int action, Func0 callbackFromEventAddCallback, boolean smsReminderForSet) {
        if (bookingEntity == null) {
            return;
        }
        if (orderEntity == null) {
            return;
        }


        switch (action) {
            case ACTION_ACCEPT:
                Map<String, String> map = new HashMap<>();
                map.put("forceSave", "1");
                map.put("fastCreate", "1");
                // Set to true by processOrderSet, so bookings accepted as part of a set skip the
                // SMS reminder.
                if (smsReminderForSet) {
                    map.put("skipSmsReminder", "1");
                }
                map.put("autoAction", "CREATE");
                EventActivity.openForEvent(activity, bookingEntity, map);
                break;
            case ACTION_REJECT:
            case ACTION_REJECT_SMS:

                ClientSynchEntity anyClient = null;
                //find existing client by phone
                List<ClientSynchEntity> clients = ClientsDA.getInstance().getClientsByRawPhone(orderEntity.customerPhone);
                // If several clients share the phone, the first one returned is used.
                if (clients != null && clients.size() > 0) {
                    anyClient = clients.get(0);
                }

                //create new client if not found by phone
                if (anyClient == null) {
                    // The fallback client is built in memory only; it is passed on for the cancel
                    // notification and is not saved here.
                    anyClient = new ClientSynchEntity();
                    anyClient.setupDiscount(SettingsServices.getBool("prefs_price_cat", false));
                    anyClient.phone = PhoneUtils.correctPhoneNumber(orderEntity.customerPhone);
                    anyClient.name = orderEntity.customerName;
                    anyClient.appeal = orderEntity.customerName;
                    anyClient.setEmail(orderEntity.getEmail(), true);
                }

                //cancel order and send notification
                cancelOrder(activity, orderEntity, bookingEntity, anyClient, action == ACTION_REJECT_SMS, callbackFromEventAddCallback);

                break;
        }
    }

    /**
     * Asks for confirmation before cancelling. If the booking belongs to a recurring series, a
     * second dialog asks whether to cancel every booking in the series. "Yes" cancels the other
     * bookings, with no callback, and then this one; "No" cancels only this one. Dialog errors are
     * saved and not rethrown.
     */
    private void cancelOrder(Activity activity, OrderSynchEntity orderEntity, BookingSynchEntity bookingEntity, ClientSynchEntity anyClient, boolean deliveryNotification, Func0 callback) {
        if (activity == null) return;
        if (bookingEntity == null) return;
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.ensure_order_delete_message);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                if (bookingEntity.recurringId != 0) {
                    AlertDialog.Builder recBuilder = new AlertDialog.Builder(activity);
                    recBuilder.setTitle(R.string.ensure_delete_all_bookings_for_client);
                    recBuilder.setNegativeButton(R.string.no, (dialog2, which2) -> {
                        dialog2.cancel();
                        cancelOrderInternal(activity, bookingEntity, anyClient, deliveryNotification, callback);
                    });
                    recBuilder.setPositiveButton(R.string.yes, (dialog2, which2) -> {
                        RecurringEventServices recurringEventServices = new RecurringEventServices();
                        List<BookingSynchEntity> allBooking = recurringEventServices.getAllBookingOfRecurrentSerie(bookingEntity.getRecurringEntity(), 0);
                        BookingServices bookingServices = new BookingServices();
                        for (int i = 0; i < allBooking.size(); i++) {
                            BookingSynchEntity item = allBooking.get(i);
                            // This booking is skipped here because cancelOrderInternal cancels it
                            // afterwards; that way the callback runs only once.
                            if (!TextUtils.equals(item.id, bookingEntity.id)) {
                                bookingServices.cancelOrderBooking(activity, item, anyClient, deliveryNotification, null);
                            }
                        }

                        dialog2.cancel();

                        cancelOrderInternal(activity, bookingEntity, anyClient, deliveryNotification, callback);
                    });

                    recBuilder.show();
                } else {
                    cancelOrderInternal(activity, bookingEntity, anyClient, deliveryNotification, callback);
                }
                // Closes the first dialog after the series dialog, if any, has been shown.
                dialog.cancel();
            });

            builder.show();

        } catch (Exception e) {
            ErrorServices.save(e);
        }

    }

    /**
     * Cancels the booking, passing cancelResultFactory as the result callback, and then calls the
     * caller's callback once cancelOrderBooking returns.
     */
    private void cancelOrderInternal(Activity activity, BookingSynchEntity bookingEntity, ClientSynchEntity anyClient, boolean deliveryNotification, Func0 callback) {
        BookingServices bookingServices = new BookingServices();
        bookingServices.cancelOrderBooking(activity, bookingEntity, anyClient, deliveryNotification, this::cancelResultFactory);
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Result callback for cancelOrderBooking; it returns null for any item count.
     */
    private String cancelResultFactory(int itemsDone) {
        return null;
    }

    /**
     * Sets start and end from the order's day id, "HH:mm" time and duration in minutes. For
     * example, a duration of 45 puts endDt 2,700,000 ms after startDt. If the date or time is
     * empty, the times are left unchanged.
     */
    private static void setOrderTime(BookingSynchEntity event, String date, String time, long duration) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(time)) {
            return;
        }

        event.startDt = getTimeFromGmtString(date, time);
        event.endDt = event.startDt + duration * 60 * 1000;
    }

    /**
     * The date is a day id in decimal and the time is "HH:mm". For example, "14:30" gives hour 14
     * and minute 30. A malformed value throws NumberFormatException, or
     * ArrayIndexOutOfBoundsException when there is no colon.
     */
    public static long getTimeFromGmtString(String date, String time) {
        String[] timeArray = time.split(":");
        return DateUtils.convertDayIdToTicks(Integer.parseInt(date), Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]));
    }

    /**
     * Each entry in objects is a semicolon-joined list of booking ids from allNew. A course with
     * more than one booking gets one "SET" recurring rule, which is saved and whose id is given to
     * every booking of the course.
     */
    public static void correctCourseSetEvents(HashMap<String, BookingSynchEntity> allNew, HashSet<String> objects) {
        for (String item : objects) {
            String[] bookingIds = item.split(";");
            ArrayList<BookingSynchEntity> courseList = new ArrayList<>();
            for (String bookingId : bookingIds) {
                courseList.add(allNew.get(bookingId));
            }
            if (courseList.size() > 1) {
                // Sorts by start time so that the rule begins at the earliest booking.
                Collections.sort(courseList, (o1, o2) -> {
                    if (o1.startDt < o2.startDt) {
                        return -1;
                    } else if (o1.startDt == o2.startDt) {
                        return 0;
                    } else {
                        return 1;
                    }
                });

                BookingSynchEntity bookingEntity = courseList.get(0);
                bookingEntity.setRecurringData("SET");

                RecurringEntity recEntity = bookingEntity.getRecurringEntity();
                recEntity.begin = bookingEntity.getStartDt();
                // The rule ends one day (86,400,000 ms) after the last booking's start, so that
                // last booking falls inside the rule.
                recEntity.end = courseList.get(courseList.size() - 1).startDt + 86400000L;
                RecurringRulesDA.getInstance().insertOrUpdate(recEntity);
                for (BookingSynchEntity eventItem : courseList) {
                    eventItem.recurringId = recEntity.id;
                }
            }

        }
    }

    /**
     * Applies one accept or reject to every unprocessed order booking that shares this booking's
     * recurring id. Each booking is matched with its first order, or with null, in which case
     * processOrderOld skips it. No callback is passed.
     */
    public static void processOrderSet(Activity activity, BookingSynchEntity bookingEntity, boolean accept) {
        OrderDA orderDA = OrderDA.getInstance();

        List<BookingSynchEntity> courseList = BookingDA.getInstance().getAllUnprocessedOrderBookings();
        for (BookingSynchEntity booking : courseList) {
            if (booking.recurringId == bookingEntity.recurringId) {
                List<OrderSynchEntity> alleachBooking = orderDA.getByBookingId(booking.id);
                new OrderServices().processOrderOld(activity, alleachBooking.size() == 0 ? null : alleachBooking.get(0), booking, accept ? ACTION_ACCEPT : ACTION_REJECT, null, true);
            }
        }
    }

    /**
     * Synchronized, so concurrent download handlers cannot create bookings for the same orders at
     * once. It creates or links a booking for each order, collects the orders with their new
     * status and booking id, saves them together, and with auto-accept on pushes the touched
     * bookings to Google Calendar. A debug trail of at most 5,000 characters is tracked.
     */
    private synchronized static void ensureOrdersAreCorrected(ArrayList<OrderSynchEntity> orders) {
        if (orders != null && orders.size() != 0) {
            List<OrderSynchEntity> ordersToSave = new ArrayList<>();
            List<BookingSynchEntity> bookingsToUpdateDates = new ArrayList<>();
            StringBuilder debugInfo = new StringBuilder();
            HashMap<String, List<OrderSynchEntity>> txnOrders = new HashMap<>();
            try {
                for (OrderSynchEntity item : orders) {
                    debugInfo.append("1:").append(item.id).append(":").append(item.bookingId).append("\n");
                    // Orders without a booking id get a new booking; no-schedule orders reuse
                    // their stored booking, which may be null.
                    if (TextUtils.isEmpty(item.bookingId) || item.isNoScheduleOrder()) {
                        BookingSynchEntity bookingEntity;
                        if (TextUtils.isEmpty(item.bookingId)) {
                            bookingEntity = new BookingSynchEntity();
                        } else {
                            bookingEntity = BookingDA.getInstance().getById(item.bookingId);
                        }
                        createBookingByOrder(ordersToSave, bookingEntity, item, 0);
                        // the booking of a no-schedule order may have been removed
                        if (bookingEntity != null) {
                            debugInfo.append("2:Created booking ").append(bookingEntity.toJSON().toString()).append("#").append(item.toJSON().toString()).append("\n");
                            bookingsToUpdateDates.add(bookingEntity);
                        }
                    } else {
                        // Orders that already name a booking are grouped by booking id, so several
                        // orders for one booking id are handled as a course below.
                        List<OrderSynchEntity> curentTxnList = txnOrders.get(item.bookingId);
                        if (curentTxnList == null) {
                            curentTxnList = new ArrayList<>();
                            txnOrders.put(item.bookingId, curentTxnList);
                        }
                        curentTxnList.add(item);
                    }
                }
                if (txnOrders.size() > 0) {
                    for (String key : txnOrders.keySet()) {
                        List<OrderSynchEntity> orderList = txnOrders.get(key);
                        if (orderList.size() > 1) {
                            //ищем на клиенте курсу, все заказы добавляем туда или создаем новую
                            BookingSynchEntity bookingSaved = BookingDA.getInstance().getById(key);
                            // If the booking named by several orders is not stored locally, a new
                            // recurring set is built from the orders; otherwise every order is
                            // filled into the stored booking.
                            if (bookingSaved == null) {
                                createSetOfEventsByOrders(ordersToSave, orderList, bookingsToUpdateDates);
                                debugInfo.append("3:createSetOfEventsByOrders, ").append(bookingsToUpdateDates.size()).append("\n");
                            } else {
                                for (OrderSynchEntity order : orderList) {
                                    createBookingByOrder(ordersToSave, bookingSaved, order, 0);
                                }
                                bookingsToUpdateDates.add(bookingSaved);
                            }
                        } else {
                            OrderSynchEntity order = orderList.get(0);
                            BookingSynchEntity bookingSaved = BookingDA.getInstance().getById(order.bookingId);
                            if (bookingSaved == null) {
                                // A single order whose booking is not stored locally is marked
                                // deleted and saved with that status.
                                order.status = OrderSynchEntity.STATUS_DELETED;
                                ordersToSave.add(order);
                            } else {
                                createBookingByOrder(ordersToSave, bookingSaved, order, 0);
                                bookingsToUpdateDates.add(bookingSaved);
                                debugInfo.append("4:bookingCreatedOnServer, ").append(bookingSaved.toJSON().toString()).append("\n");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
            TrackUtils.onAction(new OrderServices(), "CorrectOrders", "v", TextUtilsExt.cutToLength(debugInfo.toString(), 5000));
            // All orders are saved after the loop. If toJSON throws, the loop stops and only the
            // orders collected so far are saved.
            new OrderServices().insertOrUpdate(ordersToSave);

            if (bookingsToUpdateDates.size() > 0 && SettingsServices.getBool("online_auto_accept", false)) {
                updateDatesAndGoogleCalendar(bookingsToUpdateDates);
            }
        }
    }

    /**
     * Saves each booking to Google Calendar on a background thread so the caller is not blocked.
     * Returns at once for a null or empty list.
     */
    private static void updateDatesAndGoogleCalendar(List<BookingSynchEntity> bookingsToUpdateDates) {
        if (bookingsToUpdateDates == null || bookingsToUpdateDates.size() == 0) {
            return;
        }
        new Thread(() -> {
            for (BookingSynchEntity item : bookingsToUpdateDates) {
                GoogleCalendarHelper.saveEvent(getContext(), item, null, 0);
            }
        }).start();

    }

    /**
     * Builds a course from several orders: the orders are sorted by time, the first one fills a
     * template booking used only to create the "SET" rule, and each order then gets a new booking
     * that carries the rule id.
     */
    private static void createSetOfEventsByOrders(List<OrderSynchEntity> ordersToSave, List<OrderSynchEntity> orderList, List<BookingSynchEntity> bookingsToUpdateDates) {
        Collections.sort(orderList, (o1, o2) -> ((Long) o1.getTicks()).compareTo(o2.getTicks()));
        BookingSynchEntity booking = new BookingSynchEntity();
        fillBookingBaseDataByOrder(booking, orderList.get(0));
        booking.setRecurringData("SET");

        RecurringEntity recEntity = booking.getRecurringEntity();
        recEntity.begin = booking.getStartDt();
        // As in correctCourseSetEvents, the rule ends one day after the last order's time.
        recEntity.end = orderList.get(orderList.size() - 1).getTicks() + 86400000L;
        RecurringRulesDA.getInstance().insertOrUpdate(recEntity);
        booking.recurringId = recEntity.id;


        for (OrderSynchEntity item : orderList) {
            BookingSynchEntity existedBooking = new BookingSynchEntity();
            createBookingByOrder(ordersToSave, existedBooking, item, recEntity.id);
            bookingsToUpdateDates.add(existedBooking);
        }

    }

    /**
     * Fills or creates the booking for one order and always appends the order to ordersToSave.
     * Awaiting orders go to the awaiting list. No-schedule orders are deleted if they have no
     * booking, and otherwise stay unprocessed. Scheduled orders get a booking, which is
     * auto-accepted only when the setting is on and nothing overlaps.
     */
    private synchronized static void createBookingByOrder(List<OrderSynchEntity> ordersToSave, BookingSynchEntity actualBooking, OrderSynchEntity item, long recurringId) {
        if (item.isAwaitingOrder()) {
            processAwaitingClientOrder(item);
        } else {
            if (item.isNoScheduleOrder()) {
                if (actualBooking == null) {
                    item.status = OrderSynchEntity.STATUS_DELETED;
                } else {
                    fillBookingBaseDataByOrder(actualBooking, item);
                    item.status = OrderSynchEntity.STATUS_UNPROCESSED;
                }
            } else {
                fillBookingBaseDataByOrder(actualBooking, item);
                boolean existsBooking = false;
                boolean autoApproveOrders = SettingsServices.getBool("online_auto_accept", false);
                // A slot counts as taken if any booking overlaps it; with child accounts, an
                // overlap with the same client's bookings also counts.
                boolean hasIntersectedBookings = BookingDA.getInstance().getIntersectedAllBookings(actualBooking).size() != 0;
                if (ChildAccountEntity.getTotalCount() > 0) {
                    hasIntersectedBookings = hasIntersectedBookings || BookingDA.getInstance().getIntersectedBookingsOfTheClient(actualBooking).size() != 0;
                }

                if (recurringId != 0) {
                    actualBooking.recurringId = recurringId;
                }

                // Before inserting a new booking, it looks for a booking that starts in the same
                // second for the same employees and already carries this order id. This keeps a
                // re-downloaded order from creating a second booking.
                if (actualBooking.isNew()) {
                    List<BookingSynchEntity> allTxnBookings = BookingDA.getInstance().getBookings(actualBooking.startDt, actualBooking.startDt + 1000, actualBooking.getEmployeeArray());
                    for (BookingSynchEntity eachBooking : allTxnBookings) {
                        if (item.getId().equals(eachBooking.getOrder())) {
                            existsBooking = true;
                            actualBooking = eachBooking;
                            break;
                        }
                    }

                    if (!existsBooking) {
                        if (autoApproveOrders && !hasIntersectedBookings) {
                            doAutoAcceptOrder(actualBooking, item);
                        } else {
                            List<BookingSynchEntity> bookings = new ArrayList<>(Collections.singletonList(actualBooking));
                            BookingDA.getInstance().insertOrUpdate(bookings, true);
                        }
                    }
                    item.bookingId = actualBooking.id;
                    // The status follows the booking: an auto-accepted booking has STATUS_NONE, so
                    // the order becomes accepted; a booking left as an order request keeps the
                    // order unprocessed.
                    item.status = actualBooking.getStatus() == BookingSynchEntity.STATUS_NONE ? OrderSynchEntity.STATUS_ACCEPTED : OrderSynchEntity.STATUS_UNPROCESSED;

                } else {
                    // For an existing booking the order links to it and stays unprocessed,
                    // whatever the auto-accept setting.
                    item.bookingId = actualBooking.id;
                    item.status = OrderSynchEntity.STATUS_UNPROCESSED;
                }
            }
        }

        ordersToSave.add(item);
    }

    /**
     * Turns the order's new booking into an accepted booking. It inserts the booking, sets up
     * notifications, adds the client and services through fillBooking, recalculates costs, and
     * auto-saves.
     */
    private static void doAutoAcceptOrder(BookingSynchEntity actualBooking, OrderSynchEntity item) {
        actualBooking.setStatus(BookingSynchEntity.STATUS_NONE);
        actualBooking.createdDt = System.currentTimeMillis();
        actualBooking.creatorId = ChildAccountEntity.getCurrentAccountId();
        List<BookingSynchEntity> bookings = new ArrayList<>(Collections.singletonList(actualBooking));
        // The booking is inserted before notifications and the client are added.
        BookingDA.getInstance().insertOrUpdate(bookings, true);
        actualBooking.initializeWithDefaultNotifications();
        // With "orders_skip_sms" on, the default notifications just added are removed again.
        if (SettingsServices.getBool("orders_skip_sms", false)) {
            actualBooking.removeNotificationForNow();
        }
        fillBooking(getContext(), actualBooking, item);
        actualBooking.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_SERVICE, false, true, null);
        String doNotSendSettingKey = "pref_confirm_msg_new";
        String updatedAutoApprove = "Tg";
        SettingsDA settingsDA = SettingsDA.getInstance();
        // While autoSaveBooking runs, three settings are overridden in special mode and reset in
        // finally, even if saving throws. "m_msg" becomes "Tg" only when the current message
        // contains "Tg", and otherwise it is empty.
        try {
            SettingsDA.setSpecialMode(true);
            settingsDA.setSettingTemporary(doNotSendSettingKey, "false");
            settingsDA.setSettingTemporary("m_fmanual", "false");
            String currentMessage = SettingsServices.get("m_msg", "");
            settingsDA.setSettingTemporary("m_msg", currentMessage == null || !currentMessage.contains("Tg") ? "" : updatedAutoApprove);
            new BookingServices().autoSaveBooking(actualBooking);
        } finally {
            settingsDA.resetSettingTemporary(doNotSendSettingKey);
            settingsDA.resetSettingTemporary("m_msg");
            settingsDA.resetSettingTemporary("m_fmanual");

            SettingsDA.setSpecialMode(false);
        }
    }

    /**
     * Puts an awaiting-type order on the awaiting-clients list instead of booking it. The order is
     * marked accepted with the booking id "awaiting" first, so it keeps that status even when the
     * client is already listed and the method returns early.
     */
    private static void processAwaitingClientOrder(OrderSynchEntity item) {
        item.bookingId = "awaiting";
        item.status = OrderSynchEntity.STATUS_ACCEPTED;
        AwaitingClientEntity awaitingPost = new AwaitingClientEntity();
        String correctPhoneNumber = PhoneUtils.correctPhoneNumber(item.customerPhone);
        // The client is matched by the normalized phone; if none is found, an unsaved client is
        // built from the order.
        ClientSynchEntity foundClient = ClientsDA.getInstance().getClientByPhone(correctPhoneNumber);
        if (foundClient == null) {
            foundClient = new ClientSynchEntity();
            foundClient.name = item.customerName;
            foundClient.phone = correctPhoneNumber;
            foundClient.setEmail(item.getEmail(), true);
        }
        if (AwaitingClientEntity.hasInList(foundClient.id)) {
            return;
        }

        // The description starts with the online-booking label, then adds the order's name when it
        // differs from the client's name, and then the order comments, each joined by a comma.
        StringBuilder awaitText = new StringBuilder(DBTools.getContext().getString(R.string.online_booking));
        if (!TextUtils.equals(foundClient.name, item.customerName)) {
            TextUtilsExt.appendByComma(awaitText, item.customerName);
        }
        awaitingPost.setServicesJson(item.getServicesJson());
        // Element 0 of the expected range is the earliest start and element 1 the latest.
        long[] timeRange = item.getExpectedTimeRange();
        awaitingPost.startTimeFrom = timeRange[0];
        awaitingPost.startTimeTo = timeRange[1];
        awaitingPost.startDate = item.getExpectedDate();

        TextUtilsExt.appendByComma(awaitText, item.comments);
        // A client without an id is saved so the awaiting entry can reference its id.
        if (foundClient.id == null) {
            new ClientServices().insertOrUpdate(foundClient);
        }
        awaitingPost.clientId = foundClient.id;
        awaitingPost.description = awaitText.toString();
        // The whole list is read, extended and saved again, and the menu item is shown along with
        // an incremented unread counter.
        List<AwaitingClientEntity> awaitingList = AwaitingClientEntity.getAll();
        awaitingList.add(awaitingPost);
        AwaitingClientEntity.saveAll(awaitingList);
        NavigationMenuItemSetting.setNavItemHidden(17, false);

        int unreadItems = ExtendedPreferences.getInt("unread_awaits", 0);
        unreadItems++;
        ExtendedPreferences.setInt("unread_awaits", unreadItems);
    }

    /**
     * For a non-group booking, sets the title to the online-booking label (with ": branch title"
     * when the branch is found), the comments, the time and the employees. A group booking keeps
     * its own title, time and employees. Both kinds get the unprocessed-order status and the order
     * id.
     */
    private static void fillBookingBaseDataByOrder(BookingSynchEntity actualBooking, OrderSynchEntity item) {
        boolean groupService = actualBooking.isGroupService();
        if (!groupService) {
            actualBooking.title = DBTools.getContext().getString(R.string.online_booking);
            CompanyBranchEntity branchEntity = CompanyBranchEntity.getById(item.getBranchId());
            if (branchEntity != null) {
                actualBooking.title += ": " + branchEntity.getTitle();
            }
            actualBooking.comments = item.comments;
            setOrderTime(actualBooking, item.date, item.time, item.duration);
            actualBooking.setEmployeeIds(item.employeeId);
        }
        actualBooking.setStatus(BookingSynchEntity.STATUS_ORDER_UNPROCESSED);
        actualBooking.setOrder(item.getId());
    }

    @Override
    protected void processDownloadedEntitiesBeforeInsert(List<BaseSynchEntity> entities, boolean isUpdate) {
        // Start of today minus 604,800,000 ms.
        long limitTimeLong = DateUtils.getTodayStart() - 604800000L;

        StringBuilder orderTrackString = null;
        // The log of incoming orders is built only for updates; it records id, date, time and
        // phone for each order and is cut to 5,000 characters.
        if (isUpdate) {
            orderTrackString = new StringBuilder();
        }
        for (BaseSynchEntity item : entities) {
            OrderSynchEntity orderEntity = (OrderSynchEntity) item;
            long ticks = orderEntity.getTicks();
            // Orders more than seven days (604,800,000 ms) before the start of today are marked
            // -1, so they are skipped after insert. Ticks at or below NON_SCHEDULED_ORDER are left unchanged.
            if (ticks > OrderSynchEntity.NON_SCHEDULED_ORDER && ticks < limitTimeLong) {
                //old orders
                orderEntity.status = OrderSynchEntity.STATUS_DELETED;
            }

            if (orderTrackString != null) {
                orderTrackString.append(orderEntity.id).append(":").append(orderEntity.date).append("-").append(orderEntity.time).
                        append("-").append(orderEntity.customerPhone).append("\n");
            }
        }

        if (orderTrackString != null) {
            TrackUtils.onAction(new OrderServices(), "IncomingOrders", "v", TextUtilsExt.cutToLength(orderTrackString.toString(), 5000));
        }

    }

    /**
     * Runs only when the device may process online bookings. New orders (status 0) get a
     * notification and go through ensureOrdersAreCorrected. Orders cancelled by the client get
     * only a notification, and are marked deleted when their booking is gone, cancelled or
     * deleted. Orders already marked deleted are skipped.
     */
    @Override
    protected synchronized void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> items, boolean isUpdate) {
        if (items == null || items.size() <= 0 || !DeviceServices.canProcessOnlineBooking()) {
            return;
        }

        ArrayList<OrderSynchEntity> orders = new ArrayList<>();
        ArrayList<OrderSynchEntity> notificationList = new ArrayList<>();
        for (BaseSynchEntity item : items) {
            OrderSynchEntity orderEntity = (OrderSynchEntity) item;
            if (orderEntity.status == OrderSynchEntity.STATUS_DELETED) {
                continue;
            }
            if (orderEntity.status == 0) {
                notificationList.add(orderEntity);
                orders.add(orderEntity);
            } else if (orderEntity.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT) {
                notificationList.add(orderEntity);
                BookingSynchEntity bookingById = orderEntity.getBooking();
                if (bookingById == null || (bookingById.isCanceled() || bookingById.isDeleted())) {
                    orderEntity.status = OrderSynchEntity.STATUS_DELETED;
                }
            }
        }
        ensureOrdersAreCorrected(orders);

        // Notifications are created in descending id order.
        Collections.sort(notificationList, (o1, o2) -> (o1.id.compareTo(o2.id)) * -1);
        NotificationPanelServices.createForOrders(getContext(), notificationList);
        ArrayList<IEntity> notificationToDelete = new ArrayList<>();
        for (int i = notificationList.size() - 1; i >= 0; i--) {
            // Each order is reloaded from storage because ensureOrdersAreCorrected may have
            // accepted it; notifications for orders that are now accepted are marked deleted.
            OrderSynchEntity orderEntity = OrderDA.getInstance().getOrderById(notificationList.get(i).id);
            if (orderEntity != null && orderEntity.status == OrderSynchEntity.STATUS_ACCEPTED) {
                notificationToDelete.add(orderEntity);

            }
        }
        NotificationPanelDA.getInstance().setDeletedForEntities(notificationToDelete);
    }

    public static OrderSynchEntity getUnprocessedOrder() {
        return showUnprocessedOnlineOrder();
    }

    /**
     * Keeps showing the order saved under "processing_order" while it is still pending. If that
     * order is missing or in a final status, the next unprocessed one is fetched, and when none
     * remains the preference is cleared. The newly found order is not written back to the
     * preference.
     */
    private static OrderSynchEntity showUnprocessedOnlineOrder() {
        String currentId = ExtendedPreferences.get("processing_order", null);
        OrderSynchEntity orderEntity = OrderDA.getInstance().getOrderById(currentId);
        //pull all pending orders
        if (orderEntity == null ||
                orderEntity.status == OrderSynchEntity.STATUS_REJECTED ||
                orderEntity.status == OrderSynchEntity.STATUS_ACCEPTED ||
                orderEntity.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT ||
                orderEntity.status == OrderSynchEntity.STATUS_PROCESSED) {
            orderEntity = getUnprocessedOrderInternal();
        }
        if (orderEntity == null) {
            ExtendedPreferences.set("processing_order", null);
        }
        return orderEntity;
    }

    /**
     * Returns the first unprocessed order that has a local booking, or null. A client-cancelled
     * order whose booking status is not STATUS_NONE is marked processed and saved, and the search
     * starts again. An order with no booking is logged along with all unprocessed orders, and null
     * is returned.
     */
    public static OrderSynchEntity getUnprocessedOrderInternal() {
        if (!DeviceServices.canProcessOnlineBooking()) {
            return null;
        }

        OrderSynchEntity entity = OrderDA.getInstance().getFirstUnprocessed();
        if (entity == null) {
            return null;//no unprocessed orders
        }
        BookingSynchEntity bookingEntity = entity.getBooking();

        if (entity.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT) {
            if (bookingEntity != null) {
                if (bookingEntity.getStatus() != BookingSynchEntity.STATUS_NONE) {
                    entity.status = OrderSynchEntity.STATUS_PROCESSED;
                    List<OrderSynchEntity> items = new ArrayList<>();
                    items.add(entity);
                    new OrderServices().insertOrUpdate(items);
                    return getUnprocessedOrder();
                }
            }
        }

        if (bookingEntity == null) {
            StringBuilder error = new StringBuilder();
            try {
                List<OrderSynchEntity> unprocessedItems = OrderDA.getInstance().getUnprocessedOrders();
                error.append("size:").append(unprocessedItems.size()).append("\n");
                for (OrderSynchEntity item : unprocessedItems) {
                    error.append(item.toJSON().toString()).append("\n");
                }
            } catch (JSONException e) {
            }
            TrackUtils.onAction("OrderServices", "NullBookingError", "v", error.toString());
            return null;
        }

        return entity;

    }

    /**
     * The online booking window: TYPE_PERIOD holds a number of days from today and TYPE_UNTIL
     * holds a last day id.
     */
    public static class BookingPeriod {
        public static final int TYPE_PERIOD = 0;
        public static final int TYPE_UNTIL = 1;

        /**
         * Chooses how value is read: as a day count or as a day id.
         */
        private int type;
        private int value;

        public BookingPeriod(int type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * A period is shown as a day count with a suffix; an until value is shown as the
         * online-booking label, "before" and the date of the day id.
         */
        public String getTitle(Context context) {
            if (type == TYPE_PERIOD) {
                return String.format(context.getString(R.string.settings_online_dates_range), DateUtils.getDaysWithSuffix(context, value, false, false));
            } else {
                return context.getString(R.string.online_booking) + " " + context.getString(R.string.before).toLowerCase(Locale.ROOT) + " " + DateUtils.toDateString(DateUtils.convertDayIdToTicks(value));
            }
        }

        /**
         * Each setter changes both fields, so type and value always match.
         */
        public void setDayCount(int value) {
            this.type = TYPE_PERIOD;
            this.value = value;
        }

        public void setDayUntil(int value) {
            this.type = TYPE_UNTIL;
            this.value = value;
        }

        /**
         * For TYPE_UNTIL, firstSecond cancels out, so the result is the milliseconds from today's
         * start to the target day's start divided by one day and truncated. For example, a target
         * three days ahead gives 3, and a past date gives a negative count.
         */
        public int getDayCountFromToday() {
            if (type == TYPE_PERIOD) {
                return value;
            } else {
                double baseSecond = DateUtils.getDayStart(DateUtils.convertDayIdToTicks(getValue())) - DateUtils.getTodayStart();
                double firstSecond = DateUtils.getTodayStart();
                double nextDay = DateUtils.getTodayStart() + baseSecond;
                return (int) ((nextDay - firstSecond) / (double) (1000 * 60 * 60 * 24));
            }
        }

        /**
         * For TYPE_PERIOD, returns the day id that lies value days after today's start. For
         * example, a value of 30 gives the day id 30 days ahead.
         */
        public int getUntilDayId() {
            if (type == TYPE_UNTIL) {
                return value;
            } else {
                return DateUtils.getDayId(value * 86400000L + DateUtils.getTodayStart());
            }
        }


    }

}
