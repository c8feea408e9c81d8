/*
 * Keeps a per-client ledger of signed money entries in an SQLite table, each optionally tied to a
 * booking and carrying a type, a status and a changed flag. insertOrUpdate is the batch write
 * path: it fills missing ids and times, merges each entity through getMergedEntity, writes all
 * rows in one transaction and may start DataSynchService afterwards. The query methods sum or list
 * rows whose status is not -1. Several removal methods only mark rows with status -1 and changed =
 * 1, while removeObsolete deletes rows outright.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ClientBalanceSynchEntity;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.Arrays;
import java.util.List;

public class ClientBalanceDA extends BaseSynchDA<ClientBalanceSynchEntity> {

    public static final String tableName = "client_balance";

    /**
     * Each call builds a fresh instance, and this class keeps no instance fields of its own.
     */
    public static ClientBalanceDA getInstance() { return new ClientBalanceDA(); }

    @Override
    public String getTablename() { return tableName; }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        // The column order here, in getSelectQuery, in getFilledEntity and in the insert statement
        // must stay aligned. The changed column is written but never read back into entities.
        execSQL(db, "create table " + tableName + "(id text primary key, time integer, clientId text not null, " +
                "bookingId text, comments text, type integer default 0, value double default 0, rowversion integer, " +
                "initialjson text, status integer, changed integer)");
        // Serves the many lookups that filter by clientId together with status != -1.
        execSQL(db, "create index " + tableName + "_Idx1 on " + tableName + "(clientId, status)");
        execSQL(db, "create index " + tableName + "_Idx2 on " + tableName + "(status, type)");
    }

    @Override
    public void insertOrUpdate(List<ClientBalanceSynchEntity> entities, Boolean restoreRequest) {
        // An empty batch returns before touching the database, so no sync can start.
        if (entities.size() == 0) return;

        // A one-element array lets the lambda set a flag that is read after execute returns.
        final boolean[] startSynchService = new boolean[]{false};
        execute(db -> {
            prepareForUpdate(db, restoreRequest);
            try (SQLiteStatement st = compileStatement(db, "Insert OR Replace into client_balance(id, time, clientId, bookingId, comments, type, value, " +
                        "rowversion, initialjson, status, changed) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // If any row fails, setTransactionSuccessful is skipped and endTransaction in the
                // finally block rolls back the whole batch.
                beginTransaction(db);
                // One timestamp serves the whole batch as the new rowversion and as the default
                // time.
                long newRowVersion = System.currentTimeMillis();
                for (ClientBalanceSynchEntity entity : entities) {
                    // Rows without a clientId are skipped silently, since the column is declared
                    // not null.
                    if (TextUtils.isEmpty(entity.clientId)) continue;
                    // A freshly generated id gets its initial JSON right away, even when the later
                    // refresh at the restoreRequest check is skipped.
                    if (TextUtils.isEmpty(entity.Id)) {
                        entity.Id = MathUtils.getNewUUID();
                        setInitialJson(entity);
                    }
                    if (entity.time == 0) entity.time = newRowVersion;
                    int changed = getMergedEntity(entity, restoreRequest);
                    // Sync starts only for plain saves, where restoreRequest is null, and only
                    // when the merge reports 1. For example, addBalanceEntity passes false, so it
                    // never starts sync.
                    startSynchService[0] = startSynchService[0] || restoreRequest == null && changed == 1;

                    // Binding positions follow the column list of the insert statement, one
                    // increment per column.
                    int index = 0;
                    st.bindString(++index, entity.Id);
                    st.bindLong(++index, entity.time);
                    st.bindString(++index, entity.clientId);

                    setNullableStringParam(st, ++index, entity.bookingId);
                    setNullableStringParam(st, ++index, entity.Comments);

                    st.bindLong(++index, entity.type);
                    st.bindDouble(++index, entity.value);

                    // An unchanged merge keeps the stored rowVersion, so only real changes get the
                    // batch timestamp.
                    if (changed > 0) entity.rowVersion = newRowVersion;
                    st.bindLong(++index, entity.rowVersion);

                    // The null check comes first, so an unboxed null never throws. A false
                    // restoreRequest keeps the existing initialJson.
                    if (restoreRequest == null || restoreRequest) setInitialJson(entity);
                    setNullableStringParam(st, ++index, entity.initialJson);

                    st.bindLong(++index, entity.status);

                    st.bindLong(++index, changed);

                    st.execute();
                    // The compiled statement is reused for the next entity, so earlier bindings
                    // are cleared first.
                    st.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
        // The service starts only after the transaction has been committed or rolled back.
        if (startSynchService[0]) DataSynchService.start(getContext());
    }

    @Override
    protected ClientBalanceSynchEntity getFilledEntity(Cursor cursor) {
        ClientBalanceSynchEntity clientBalanceSynchEntity = new ClientBalanceSynchEntity();
        int index = 0;
        // The read order matches getSelectQuery. The changed column is not selected, so entities
        // loaded here do not carry it.
        clientBalanceSynchEntity.Id = cursor.getString(index);
        clientBalanceSynchEntity.time = cursor.getLong(++index);
        clientBalanceSynchEntity.clientId = cursor.getString(++index);
        clientBalanceSynchEntity.bookingId = cursor.getString(++index);
        clientBalanceSynchEntity.Comments = cursor.getString(++index);
        clientBalanceSynchEntity.type = cursor.getInt(++index);
        clientBalanceSynchEntity.value = cursor.getDouble(++index);
        clientBalanceSynchEntity.rowVersion = cursor.getLong(++index);
        clientBalanceSynchEntity.initialJson = cursor.getString(++index);
        clientBalanceSynchEntity.status = cursor.getInt(++index);
        return clientBalanceSynchEntity;
    }

    @Override
    protected String getSelectQuery() { return "Select id, time, clientId, bookingId, comments, type, value, rowversion, initialjson, status from " + tableName; }

    @Override
    public Class<ClientBalanceSynchEntity> getEntityClass() { return ClientBalanceSynchEntity.class; }

    /**
     * Returns only rows whose changed flag is 2, not the rows that the update methods below mark
     * with 1.
     */
    public List<BaseSynchEntity> getChanges() { return runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity); }

    /**
     * A non-null bookingId leaves out that booking's entries but keeps entries with no booking.
     * The explicit null test is needed because SQL `bookingId != ?` is not true for NULL. Example:
     * rows +100 (no booking), -40 (booking B) and -30 (booking C) give 70 for booking B.
     */
    public double getBalance(String clientId, String bookingId) {
        String query = "select SUM(value) from " + tableName;
        query += " where status != -1 and clientId = ? ";
        String[] params = new String[]{clientId};
        if (bookingId != null) {
            query += " and (bookingId is null or bookingId != ?) ";
            params = new String[]{clientId, bookingId};
        }
        return runSingleQuery(query, params, cursor -> cursor.getDouble(0));
    }

    public List<ClientBalanceSynchEntity> getBalanceList(String clientId, String bookingId, String orderBy) {
        // Zero-value entries are left out of the list, though getBalance still counts them in its
        // sum, where they add nothing.
        String query = getSelectQuery() + " where status != -1 and clientId = ? and value != 0 ";
        String[] params = new String[]{clientId};
        if (bookingId != null) {
            query += " and (bookingId is null or bookingId != ?) ";
            params = new String[]{clientId, bookingId};
        }
        // orderBy is appended as raw SQL, so callers must pass a valid column list.
        query += " order by " + orderBy;
        return runListQuery(query, params, this::getFilledEntity);
    }

    public List<ClientBalanceSynchEntity> getBalanceList(long from, long to) {
        String query = getSelectQuery() + " where status != -1 and value != 0 ";
        // A bound of zero or less leaves that side open. from is inclusive and to is exclusive.
        if (from > 0) query += " AND time >= " + from;
        if (to > 0) query += " AND time < " + to;
        query += " order by time desc, clientId asc, value asc";
        return runListQuery(query, null, this::getFilledEntity);
    }

    public List<ClientBalanceSynchEntity> getForBooking(String bookingId) {
        String query = getSelectQuery() + " where status != -1 and value != 0 and bookingId = ?";
        String[] params = new String[]{bookingId};
        return runListQuery(query, params, this::getFilledEntity);
    }

    public double getClientTotalIncome(String clientId) {
        return runSingleQuery("select SUM(value) from " + tableName + " where status != -1 and clientId = ? and value>0", new String[]{clientId}, cursor -> cursor.getDouble(0));
    }

    /**
     * Any non-deleted row counts, even one whose value is 0.
     */
    public boolean hasBalance(String clientId) {
        if (clientId == null) return false;
        return anyRow("select 1 from " + tableName + " where status != -1 and clientId = ?", new String[]{clientId});
    }

    public void addBalanceEntity(String clientId, double value, String bookingId, String comments, int type) {
        ClientBalanceSynchEntity clientBalance = new ClientBalanceSynchEntity();
        clientBalance.time = System.currentTimeMillis();
        clientBalance.clientId = clientId;
        clientBalance.bookingId = bookingId;
        // The type parameter set two lines below replaces this value.
        clientBalance.type = ClientBalanceSynchEntity.CHANGE_TYPE_BOOKING;
        clientBalance.value = value;
        clientBalance.type = type;
        clientBalance.Comments = comments;
        // Passing false means this write never starts sync and does not refresh initialJson.
        insertOrUpdate(Arrays.asList(clientBalance), false);
    }

    public void replaceTargetClientId(String oldClientIds, String newClientId) {
        // oldClientIds is placed into the IN list as is, so it must already be a comma-separated
        // list of quoted SQL literals.
        execute(db -> execSQL(db, "update " + getTablename() + " set clientId = ?, changed = 1 where clientId in (" + oldClientIds + ")", new String[]{newClientId}));
    }

    public void remove(String clientId) {
        execute(db -> execSQL(db, "update " + getTablename() + " set status=-1, changed = 1 where clientId = ?", new String[]{clientId}));
    }

    public void remove(String clientId, String bookingId, double value) {
        // The value is bound as its Java string form, for example 50.0 becomes "50.0".
        execute(db -> execSQL(db, "update " + getTablename() + " set status=-1, changed = 1 where clientId = ? and status != -1 and bookingId=? and value = ?",
                new String[]{clientId, bookingId, "" + value}));
    }

    public double getPaidForBooking(String clientId, String bookingId) {
        // In SQLite, `==` means the same as `=`.
        String query = "select SUM(value) from " + tableName + " where status != -1 and clientId = ? and bookingId == ? and value > 0 ";
        return runSingleQuery(query, new String[]{clientId, bookingId}, cursor -> cursor.getDouble(0));
    }

    public double getPaidOnlineForBooking(String clientId, String bookingId) {
        String query = "select SUM(value) from " + tableName + " where status != -1 and clientId = ? and bookingId = ? and value > 0 and type = 3";
        return runSingleQuery(query, new String[]{clientId, bookingId}, cursor -> cursor.getDouble(0));
    }

    /**
     * The time of the booking's negative entry serves as a cutoff, then all of the client's
     * non-deleted entries up to and including that time are summed. Example: +100 at t1, the
     * booking's -60 at t2 and +20 at t3 give 40. If no such entry exists, the result is 0.
     */
    public double getBalanceAfterBookingComplete(String clientId, String bookingId) {
        String query = "select time from " + tableName + " where status != -1 and clientId = ? and bookingId == ? and value < 0";
        // A null cursor maps to 0, which then falls through to the return of 0.
        Long completionTime = runSingleQuery(query, new String[]{clientId, bookingId}, cursor -> cursor == null ? 0L : cursor.getLong(0));
        if (completionTime != null && completionTime > 0) {
            query = "select SUM(value) from " + tableName + " where status != -1 and clientId = ? and time <= " + completionTime;
            return runSingleQuery(query, new String[]{clientId}, cursor -> cursor.getDouble(0));
        }
        return 0;
    }

    public void removeById(String id) {
        execute(db -> execSQL(db, "update " + getTablename() + " set status=-1, changed = 1 where id = ?", new String[]{id}));
    }

    public List<ClientBalanceSynchEntity> getOnlinePaymentsToProcess() {
        // Unlike the other queries, this one selects status 2 directly, so it also skips deleted
        // rows.
        return runListQuery(getSelectQuery() + " where status = 2" +
                " and value != 0 ", null, this::getFilledEntity);
    }

    public List<String> getClientsWithBalance() {
        return runListQuery("select distinct clientId from " + tableName + " where status != -1 and value != 0", null, cursor -> cursor.getString(0));
    }

    public void removeOldInvalidBalance() {
        execute(db -> {
            long firstOfJanuary2020 = 1577836800000L;
            // Only entries whose value is exactly 1 and whose time is before the fixed
            // epoch-millisecond cutoff are soft-deleted.
            execSQL(db, "update " + getTablename() + " set status=-1, changed = 1 where value=1 and time < " + firstOfJanuary2020);
        });
    }

    public void deleteUntil(long time) {
        // Rows strictly older than time are loaded, marked deleted and written back through
        // insertOrUpdate, so they pass through the merge. Because false is passed, sync does not
        // start.
        List<ClientBalanceSynchEntity> entities = runListQuery(getSelectQuery() + " where time<" + time, null, this::getFilledEntity);
        for (ClientBalanceSynchEntity entity : entities)
            entity.status = ClientBalanceSynchEntity.STATUS_DELETED;
        insertOrUpdate(entities, false);
    }

    public void updateForEvent(String clientId, String bookingId, double value) {
        execute(db -> {
            long currentTime = System.currentTimeMillis();
            // Negative entries for the booking become -value and positive ones become value, both
            // stamped with the same time. Example: value 80 sets charges to -80 and payments to
            // 80. Rows of any status are updated, deleted ones included.
            String query = "update " + getTablename() + " set value=?, changed = 1, time=? where clientId = ? and bookingId = ? and value < 0";
            execSQL(db, query, new Object[]{-1.0 * value, currentTime, clientId, bookingId});
            query = "update " + getTablename() + " set value=?, changed = 1, time=? where clientId = ? and bookingId = ? and value > 0";
            execSQL(db, query, new Object[]{value, currentTime, clientId, bookingId});
        });
    }

    public void removeObsolete() {
        // This physically deletes rows: soft-deleted ones, ones with no or empty booking, and ones
        // whose booking is missing from, or deleted in, the bookings table.
        execute(db -> execSQL(db, "delete from " + getTablename() + " where status=-1 or bookingId='' or bookingId is null or bookingId not in (select id from bookings bb where bb.status != -1)"));
    }
}
