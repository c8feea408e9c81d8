/*
 * Stores orders in the orders table and answers queries by id, booking and processing status.
 * insertOrUpdate writes whole batches with INSERT OR REPLACE after passing each entity through
 * getMergedEntity, whose result becomes the stored changed flag. rowversion becomes the batch time
 * whenever that flag is positive. When a batch has a change of 1 and forInitialJson is null,
 * DataSynchService is started after the write. getChangedItems returns the rows flagged changed =
 * 2. delete marks an order with status -2 and changed = 1 rather than removing the row.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.List;

public class OrderDA extends BaseSynchDA<OrderSynchEntity> {

    public static OrderDA getInstance() {
        return new OrderDA();
    }

    @Override
    public String getTablename() {
        return "orders";
    }

    @Override
    protected void createTable(SQLiteDatabase db){
        // The bookingId index backs the several lookups by bookingId below.
        execSQL(db, "create table orders (id text primary key, customer_name text, customer_phone text, date text, time text, services text, status integer, bookingId text, duration integer, comments text, reserved integer, employeeId text, extras text,"
                +"changed integer, rowversion integer, initialjson text)");
        execSQL(db, "create index bookingId_Idx on orders(bookingId)");
    }

    /**
     * No versioned steps; the table exists only in the shape createTable defines.
     */
    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
    }

    @Override
    protected String getSelectQuery() {
        return getSelectQuery("");
    }

    /**
     * Extra fields are appended after the fixed sixteen columns, so getFilledEntity's indexes
     * 0..15 stay valid. An empty or null string adds nothing.
     */
    private String getSelectQuery(String fields) {
        return "select id, customer_name, customer_phone, date, time, services, comments, bookingId, extras, duration, status, employeeId, reserved, changed, rowversion, initialjson "
                + (TextUtils.isEmpty(fields) ? "" : ", " + fields) +
                " from " + getTablename() + " ";
    }

    /**
     * A null id returns null without querying.
     */
    public OrderSynchEntity getOrderById(String orderId) {
        if(orderId == null){
            return null;
        }
        return runSingleQuery(getSelectQuery() + " where id = ? ", new String[]{orderId}, this::getFilledEntity);
    }

    /**
     * Statuses 1 and -3 are the unprocessed ones, as in getUnprocessedOrders. Rows are ordered by
     * bookingId ascending, then newest id first, and only one row is returned.
     */
    public OrderSynchEntity getFirstUnprocessed() {
        return runSingleQuery(getSelectQuery() + " where status in (1, -3) order by bookingId, id desc LIMIT 1", null, this::getFilledEntity);
    }

    public List<OrderSynchEntity> getByBookingId(String bookingId) {
        // Excludes only status -1, so processed orders and orders at -2 are included.
        return runListQuery(getSelectQuery() + " where bookingId = ? AND status != -1 order by id desc", new String[]{bookingId}, this::getFilledEntity);
    }

    public List<OrderSynchEntity> getActiveOrdersByBookingId(String bookingId) {
        // A null or empty bookingId returns an empty list without querying.
        if(TextUtils.isEmpty(bookingId)){
            return new ArrayList<>();
        }else{
            return runListQuery(getSelectQuery() + " where bookingId = ? AND status in (1, -3) order by id desc", new String[]{bookingId}, this::getFilledEntity);
        }
    }

    public List<OrderSynchEntity> getUnprocessedOrders() {
        return runListQuery(getSelectQuery() + " where status in (1, -3) order by bookingId, id desc", null, this::getFilledEntity);
    }

    public List<OrderSynchEntity> getUnprocessedNoBookingOrders() {
        return runListQuery(getSelectQuery() + " where status = 0 order by bookingId, id desc", null, this::getFilledEntity);
    }

    public List<BaseSynchEntity> getChangedItems() {
        return runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity);
    }

    @Override
    protected OrderSynchEntity getFilledEntity(Cursor cursor) {
        OrderSynchEntity result = new OrderSynchEntity();
        int index = 0;
        result.id = cursor.getString(index++);
        result.customerName = cursor.getString(index++);
        result.customerPhone = cursor.getString(index++);
        result.date = cursor.getString(index++);
        result.time = cursor.getString(index++);
        result.services = cursor.getString(index++);
        result.comments = cursor.getString(index++);
        result.bookingId = cursor.getString(index++);
        result.setExtras(cursor.getString(index++));
        result.duration = cursor.getInt(index++);
        result.status = cursor.getInt(index++);
        result.employeeId = cursor.getString(index++);
        result.reserved = cursor.getInt(index++);
        result.changed = cursor.getInt(index++);
        result.rowVersion = cursor.getLong(index++);
        result.initialJson = cursor.getString(index++);
        return result;
    }

    @Override
    public void insertOrUpdate(final List<OrderSynchEntity> list, Boolean forInitialJson) {
        // A null or empty list does nothing. All entities share one transaction and one timestamp.
        if (list == null || list.size() == 0) return;
        boolean[] hasChanges = new boolean[] {false};
        execute(db -> {
            prepareForUpdate(db, forInitialJson);
            try (SQLiteStatement stmt = compileStatement(db, "INSERT OR REPLACE INTO " + getTablename() +
                    " (id, customer_name, customer_phone, date, time, services, comments, bookingId, extras, duration, status, employeeId, reserved, changed, rowversion, initialjson)"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                beginTransaction(db);
                long now = System.currentTimeMillis();
                // New ids come from the batch time in seconds, incremented for each entity without
                // an id. With now = 5000 ms, the first new order gets "5" and the next gets "6".
                long newOrderId = now / 1000;
                for (OrderSynchEntity p : list) {
                    if(p.id == null){
                        p.id = "" + newOrderId;
                        // A new order gets its initial JSON before merging, so getMergedEntity
                        // sees it.
                        setInitialJson(p);
                        newOrderId++;
                    }

                    int changed = getMergedEntity(p, forInitialJson);
                    // Only a merge result of 1 with forInitialJson null marks the batch for the
                    // sync start after the write.
                    hasChanges[0] |= forInitialJson == null && changed == 1;

                    stmt.bindString(1, p.id);
                    stmt.bindString(2, p.customerName);
                    setNullableStringParam(stmt, 3, p.customerPhone);
                    setNullableStringParam(stmt, 4, p.date);
                    stmt.bindString(5, p.time);
                    stmt.bindString(6, p.services);
                    setNullableStringParam(stmt, 7, p.comments);
                    stmt.bindString(8, p.bookingId);
                    setNullableStringParam(stmt, 9, p.getExtras());
                    stmt.bindLong(10, p.duration);
                    stmt.bindLong(11, p.status);
                    setNullableStringParam(stmt, 12, p.employeeId);
                    stmt.bindLong(13, p.reserved);

                    // orders with status 1 are stored as unchanged
                    stmt.bindLong(14, p.status == 1 ? 0L : changed);
                    // Any positive changed value advances rowVersion to the batch time, even when
                    // the status-1 rule above stores changed as 0.
                    if (changed > 0) {
                        p.rowVersion = now;
                    }
                    stmt.bindLong(15, p.rowVersion);

                    // The initial JSON is refreshed when forInitialJson is null or true; with
                    // false, whatever initialJson the entity already carries is written.
                    if (forInitialJson == null || forInitialJson) {
                        setInitialJson(p);
                    }
                    setNullableStringParam(stmt, 16, p.initialJson);

                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            }
            finally {
                endTransaction(db);
            }
        });

        // Runs only after execute has returned, once the transaction is closed.
        if (hasChanges[0]) {
            DataSynchService.start(getContext());
        }
    }

    @Override
    public Class<OrderSynchEntity> getEntityClass() {
        return OrderSynchEntity.class;
    }

    public List<OrderSynchEntity> getOrders(String[] orderIds) {
        if (orderIds == null || orderIds.length == 0) {
            return new ArrayList<>();
        }

        // Builds one placeholder per id and trims the trailing comma, so three ids give "?,?,?".
        // The ids themselves are bound as query arguments.
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < orderIds.length; i++) {
            filter.append("?,");
        }
        filter.setLength(filter.length() - 1);
        return runListQuery(getSelectQuery() + " where id in (" + filter.toString() + ") order by id desc", orderIds, this::getFilledEntity);

    }

    public List<OrderSynchEntity> getLastOrders(int limit) {
        // Most recently written first, by rowversion, limited to statuses 1, 2 and -2.
        return runListQuery(getSelectQuery() + " where status in (1,2,-2) order by rowversion desc LIMIT " + limit, null, this::getFilledEntity);
    }

    public void delete(SQLiteDatabase db, String orderId) {
        // Only an order not already at -2 is updated, so repeating the call does not flag it
        // changed again.
        execute(db1 -> execSQL(db1, "update " + getTablename() + " set changed = 1, status=-2 where id = ? and status != -2", new String[] {orderId}));
    }
}
