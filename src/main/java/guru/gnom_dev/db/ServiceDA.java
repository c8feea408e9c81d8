/*
 * Stores service records in the SQLite table "services" and booking-derived rows in
 * "services_rating", mapping rows to ServiceSynchEntity through one fixed column order shared by
 * getSelectQuery and getFilledEntity. Reads go through the base class helpers runSingleQuery and
 * runListQuery, and getServiceById can answer from a static process-wide cache that insertOrUpdate
 * and updatePositions fill and removeRedundant clears. insertOrUpdate gives new entities an id,
 * merges each with its stored row through getMergedEntity, writes the batch in one transaction and
 * starts DataSynchService when a row is flagged for upload. fillServiceRating rebuilds rating rows
 * per booking, and getServiceRatings counts them per service.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceRateEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDA extends BaseSynchDA<ServiceSynchEntity> {

    /**
     * Cache keyed by service id. It is static because getInstance hands out a new object on every
     * call, and it is synchronized because several threads may read or fill it.
     */
    private final static Map<String, ServiceSynchEntity> hashMap = Collections.synchronizedMap(new HashMap<>());

    private static long lastNewId = 0;

    /**
     * Yields strictly increasing ids within the process even when several are made in the same
     * second. With seconds=1000 and lastNewId=0 the result is "1000"; a second call with 1000
     * gives "1001"; a later call with 1005 jumps to "1005".
     */
    private static synchronized String nextNewId(long seconds) {
        lastNewId = Math.max(seconds, lastNewId + 1);
        return "" + lastNewId;
    }

    /**
     * Each call returns a fresh object; all shared state lives in the static fields.
     */
    public static ServiceDA getInstance() {
        return new ServiceDA();
    }

    @Override
    public String getTablename() {
        return "services";
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table services (id text primary key, title text, name text, duration integer, status integer, changed integer, position integer, income Numeric, outcome Numeric, private integer, tags text,"
                + "materialsData text, color integer, hourlyType integer, categories text, priceArray text, webDescr text, courseSetSize integer,"
                + "groupSize integer, targetEmps text, extras text,rowversion integer, initialjson text)");
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        // Upgrading to version 949 drops and recreates the rating table, so existing rating rows
        // are lost. The clientId index serves the per-client filter in getServiceRatings.
        if (newVersion == 949) {
            execSQL(db, "drop table if exists services_rating");
            execSQL(db, "create table services_rating (bookingId text, clientId text, serviceId text, startDt integer, primary key (bookingId, clientId, serviceId))");
            execSQL(db, "create index if not exists serv_ratingIdx on services_rating(clientId)");
        }
    }

    @Override
    protected String getSelectQuery() {
        return getSelectQuery("");
    }

    /**
     * Column positions here must match the cursor indexes 0 to 20 in getFilledEntity. Extra
     * columns are appended after initialjson so those indexes stay valid.
     */
    private String getSelectQuery(String additionalColumns) {
        return "Select s.id, s.title, s.name, s.categories, s.duration, s.courseSetSize, s.status, s.position, s.income, s.hourlyType, s.materialsData, s.priceArray, s.webDescr, s.private, s.tags, s.color," +
                " s.groupSize, s.targetEmps, s.extras, s.rowversion, s.initialjson " + (TextUtils.isEmpty(additionalColumns) ? "" : ", " + additionalColumns) + " from services s ";
    }

    /**
     * A null id returns null without a query. useHash=false skips the cache read, but a row found
     * in the database still replaces the cached copy. A missing row returns null and caches
     * nothing.
     */
    public ServiceSynchEntity getServiceById(String id, boolean useHash) {
        if (id == null) return null;
        ServiceSynchEntity entity = null;
        if (useHash) {
            entity = hashMap.get(id);
            if (entity != null) return entity;
        }
        entity = runSingleQuery(getSelectQuery() + " where id = ? ", new String[]{id}, (cursor) -> {
            return getFilledEntity(cursor);
        });
        if (entity != null) hashMap.put(id, entity);

        return entity;
    }

    /**
     * Builds one placeholder per id, so three ids give "id in (?,?,?)". Null or empty input
     * returns null, not an empty list. Rows with status -1 or lower are left out, and groupedOnly
     * further requires groupSize of at least 1.
     */
    public List<ServiceSynchEntity> getServiceList(String[] id, boolean groupedOnly) {
        if (id == null || id.length == 0) return null;
        String groupSizeRestrict = "";
        if (groupedOnly) groupSizeRestrict = " AND groupSize >= 1 ";
        return runListQuery(getSelectQuery() + " where status > -1 " + groupSizeRestrict + " and id in (" + TextUtils.join(",", java.util.Collections.nCopies(id.length, "?")) + ")", id, this::getFilledEntity);
    }

    public List<ServiceSynchEntity> getAllServices(boolean groupedOnly) {
        String groupSizeRestrict = "";
        if (groupedOnly) groupSizeRestrict = " AND groupSize >= 1 ";
        // Sorted by position first and by id descending among equal positions.
        return runListQuery(getSelectQuery() + " where status > -1 " + groupSizeRestrict + " order by position asc, id desc", null, this::getFilledEntity);
    }

    public int getAllServicesCount() {
        return (int) runSingleQuery("select count(id) from services where status > -1 order by position asc, id desc", null, (cursor) -> cursor.getInt(0));
    }

    public List<ServiceSynchEntity> getServicesToCleanup() {
        // Cleanup candidates are rows with status -1 whose changed flag is 0, so deleted rows
        // still flagged as changed stay in the table.
        return runListQuery(getSelectQuery() + " where status == -1 and changed = 0 ", null, this::getFilledEntity);
    }

    @Override
    protected ServiceSynchEntity getFilledEntity(Cursor cursor) {
        // Indexes follow the column order of getSelectQuery. The hourlyType column fills
        // paymentBase, and any nonzero "private" value counts as true.
        ServiceSynchEntity entity = new ServiceSynchEntity();
        entity.id = cursor.getString(0);
        entity.title = cursor.getString(1);
        entity.name = cursor.getString(2);
        entity.categories = cursor.getString(3);
        entity.duration = cursor.getInt(4);
        entity.courseSetSize = cursor.getInt(5);
        entity.status = cursor.getInt(6);
        entity.position = cursor.getInt(7);
        entity.income = cursor.getDouble(8);
        entity.paymentBase = cursor.getInt(9);
        entity.materialsData = cursor.getString(10);
        entity.priceArray = cursor.getString(11);
        entity.webDescription = cursor.getString(12);
        entity.isPrivate = cursor.getInt(13) != 0;
        entity.tags = cursor.getString(14);
        entity.color = cursor.getInt(15);
        entity.groupSize = cursor.getInt(16);
        entity.setEmpsAndResourceString(cursor.getString(17));
        entity.setExtras(cursor.getString(18));
        entity.rowVersion = cursor.getLong(19);
        entity.initialJson = cursor.getString(20);
        return entity;
    }

    public List<BaseSynchEntity> getChangedServices() {
        // Rows with changed = 2 are returned, typed as BaseSynchEntity.
        return runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity);
    }

    @Override
    public void insertOrUpdate(final List<ServiceSynchEntity> entities, Boolean useCurrentRowVersion) {
        if (entities == null || entities.isEmpty()) return;

        // A one-element array lets the lambda set a flag that is read after execute returns, since
        // a lambda can only capture effectively final locals.
        final boolean[] hasUploads = new boolean[]{false};
        execute((db) -> {
            prepareForUpdate(db, useCurrentRowVersion);
            try (SQLiteStatement stmt = compileStatement(db, "INSERT OR REPLACE INTO services (id, title, name, categories, duration, courseSetSize, status, position, income, hourlyType, materialsData, priceArray, webDescr," +
                    " private, tags, color, groupSize, targetEmps, extras, changed, rowversion, initialjson) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                beginTransaction(db);
                // One clock reading serves the whole batch: its seconds seed generated ids and its
                // milliseconds become the rowversion of rows flagged for upload. For
                // curTime=5000123, num is 5000.
                long curTime = System.currentTimeMillis();
                long num = curTime / 1000;
                for (ServiceSynchEntity entity : entities) {
                    // An entity with no id gets a generated one, and its initialJson snapshot is
                    // taken before the merge.
                    if (entity.id == null) {
                        entity.id = nextNewId(num);
                        setInitialJson(entity);
                    }
                    // The merge result is stored in the changed column. Any value above 0 stamps
                    // the new rowversion, but only exactly 1 marks the batch for a sync start.
                    int upload = getMergedEntity(entity, useCurrentRowVersion);
                    hasUploads[0] = hasUploads[0] || upload == 1;
                    stmt.bindString(1, entity.id);
                    // Title is bound with bindString, which throws on null; that sends control to
                    // the catch, and the batch is never marked successful.
                    stmt.bindString(2, entity.title);
                    setNullableStringParam(stmt, 3, entity.name);
                    setNullableStringParam(stmt, 4, entity.categories);
                    stmt.bindLong(5, entity.duration);
                    stmt.bindLong(6, entity.courseSetSize);
                    stmt.bindLong(7, entity.status);
                    stmt.bindLong(8, entity.position);
                    stmt.bindDouble(9, entity.income);
                    stmt.bindLong(10, entity.paymentBase);
                    setNullableStringParam(stmt, 11, entity.materialsData);
                    setNullableStringParam(stmt, 12, entity.priceArray);
                    setNullableStringParam(stmt, 13, entity.webDescription);
                    stmt.bindLong(14, entity.isPrivate ? 1 : 0);
                    setNullableStringParam(stmt, 15, entity.tags);
                    stmt.bindLong(16, entity.color);
                    stmt.bindLong(17, entity.groupSize);
                    setNullableStringParam(stmt, 18, entity.getEmpsAndResourceString());
                    setNullableStringParam(stmt, 19, entity.getExtras());
                    stmt.bindLong(20, upload);
                    if (upload > 0) {
                        entity.rowVersion = curTime;
                    }
                    stmt.bindLong(21, entity.rowVersion);
                    // The initialJson snapshot is refreshed when useCurrentRowVersion is null or
                    // true; with false the stored snapshot is written back unchanged.
                    if (useCurrentRowVersion == null || useCurrentRowVersion) setInitialJson(entity);
                    setNullableStringParam(stmt, 22, entity.initialJson);

                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
                // The cache is refreshed only once the transaction has been marked successful, so
                // a failed batch leaves cached entries as they were.
                for (ServiceSynchEntity entity : entities) {
                    hashMap.put(entity.id, entity);
                }
            } catch (Exception e) {
                // Errors are recorded through ErrorServices and swallowed; the caller gets no
                // signal, and endTransaction rolls back because success was never set.
                ErrorServices.save(e);
            } finally {
                endTransaction(db);
            }
        });

        // The sync service starts only after the database work has returned.
        if (hasUploads[0]) DataSynchService.start(getContext());

    }

    @Override
    public Class<ServiceSynchEntity> getEntityClass() {
        return ServiceSynchEntity.class;
    }

    @Override
    public void removeRedundant(SQLiteDatabase db) {
        List<ServiceSynchEntity> scheds = getServicesToCleanup();
        if (scheds == null || scheds.isEmpty()) return;
        try (SQLiteStatement statementUpd = compileStatement(db, "update services set status = -2 where id = ?");
             SQLiteStatement statementRemove = compileStatement(db, "delete from services where id = ?")) {
            beginTransaction(db);
            for (ServiceSynchEntity ent : scheds) {
                // Counts bookings not at status -1 whose serviceList holds the id followed by a
                // semicolon; id "12" gives the pattern "%12;%".
                int bookingCount = runSingleQuery("select count(id) from bookings where status != -1 and serviceList IS NOT NULL and serviceList like ?", new String[]{"%" + ent.getId() + ";%"}, (cursor) -> {
                    return cursor.getInt(0);
                });

                // services still referenced by bookings are only marked, the rest are deleted
                if (bookingCount == 0) {
                    statementRemove.bindString(1, ent.id);
                    statementRemove.execute();
                    statementRemove.clearBindings();
                } else {
                    // A still-referenced service is kept with status -2, which moves it out of the
                    // cleanup query's status == -1 filter.
                    statementUpd.bindString(1, ent.id);
                    statementUpd.execute();
                    statementUpd.clearBindings();
                }
            }
            setTransactionSuccessful(db);
        } finally {
            endTransaction(db);
            // The cache is emptied whatever the outcome, so later reads reload from the table.
            hashMap.clear();
        }
    }

    /**
     * Null or empty input does nothing.
     */
    public void updatePositions(List<ServiceSynchEntity> schedules) {
        if (schedules == null || schedules.size() == 0) return;

        execute((db) -> {
            // The "position != ?" condition makes the update a no-op when the stored position
            // already matches, so the changed flag is set only on real moves.
            try (SQLiteStatement stmt = compileStatement(db, "UPDATE services set position = ?, changed = 1 where id = ? and position != ?")) {
                beginTransaction(db);
                for (ServiceSynchEntity entity : schedules) {
                    stmt.bindLong(1, entity.position);
                    stmt.bindString(2, entity.id);
                    stmt.bindLong(3, entity.position);

                    stmt.execute();
                    stmt.clearBindings();
                    // The cache takes the passed entity even when no row was changed.
                    hashMap.put(entity.id, entity);
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    public List<ServiceSynchEntity> getServicesByText(String text) {
        // The search text is wrapped in % on both sides, so it matches anywhere in title or name;
        // rows with status -1 or lower are skipped.
        return runListQuery(getSelectQuery() + " where status > -1 and (title like ? or name like ?)", new String[]{"%" + text + "%", "%" + text + "%"}, this::getFilledEntity);
    }

    public void fillServiceRating(List<BookingSynchEntity> bookings) {
        if (bookings == null || bookings.size() == 0) return;
        final List<ServiceRateEntity> serviceRateUpdates = new ArrayList<>();
        final List<ServiceRateEntity> servicesToDelete = new ArrayList<>();
        for (BookingSynchEntity entity : bookings) {
            // Virtual bookings are skipped completely: their old rating rows are neither deleted
            // nor replaced.
            if (entity.isVirtual) continue;
            // The booking's old rating rows are removed first; one with status -1 gets no new rows.
            servicesToDelete.add(new ServiceRateEntity(entity.id));
            if (entity.getStatus() == BookingSynchEntity.STATUS_DELETED) {
                continue;
            }
            // One row per service and client pair: two services and three clients give six rows.
            // The key (bookingId, clientId, serviceId) lets INSERT OR REPLACE collapse repeats.
            for (ServiceDataContainer data : entity.getAllServices()) {
                for (String client : entity.getClientIds()) {
                    ServiceRateEntity newRating = new ServiceRateEntity(entity.id);
                    newRating.clientId = client;
                    newRating.serviceId = data.id;
                    newRating.time = entity.startDt;
                    serviceRateUpdates.add(newRating);
                }
            }
        }
        // All deletes run before any insert within one transaction, so a re-saved booking ends up
        // with only its current rows.
        execute((db) -> {
            SQLiteStatement stmt = compileStatement(db, "INSERT OR REPLACE INTO services_rating (bookingId, clientId, serviceId, startDt) values(?, ?, ?, ?)");
            SQLiteStatement stmtDelete = compileStatement(db, "DELETE FROM services_rating where bookingId=?");
            beginTransaction(db);
            try {
                for (ServiceRateEntity rate : servicesToDelete) {
                    stmtDelete.bindString(1, rate.bookingId);
                    stmtDelete.execute();
                    stmtDelete.clearBindings();
                }
                for (ServiceRateEntity rate : serviceRateUpdates) {
                    stmt.bindString(1, rate.bookingId);
                    stmt.bindString(2, rate.clientId);
                    stmt.bindString(3, rate.serviceId);
                    stmt.bindLong(4, rate.time);
                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
                // The statements are closed by hand after the transaction ends.
                stmt.close();
                stmtDelete.close();
            }
        });
    }

    public HashMap<String, Long> getServiceRatings(String clientId) {
        // Without a client, each row counts once per service; services with status -1 are left
        // out.
        String serviceRateQuery = "select serviceId, count(bookingId) as servCount from services_rating where  serviceId in (select id from services where status != -1) Group by serviceId";
        String[] queryArgs = null;
        if (!TextUtils.isEmpty(clientId)) {
            // the client's own bookings outweigh everyone else's
            serviceRateQuery =
                    "select serviceId, count(bookingId)*1000000 as servCount from services_rating where clientId=? and  serviceId in (select id from services where status != -1) " +
                            "Group by serviceId " +
                            "UNION select serviceId, count(bookingId) as servCount from services_rating where clientId!=? and  serviceId in (select id from services where status != -1) Group by serviceId";
            // With a client, their rows are multiplied by 1000000, so one own booking (1000000)
            // outweighs 999 bookings by others.
            queryArgs = new String[]{clientId, clientId};
        }
        final HashMap<String, Long> result = new HashMap<>();
        // Each result row is put into the map by serviceId; the mapper returns null because the
        // list from runListQuery is not used.
        runListQuery(serviceRateQuery, queryArgs, (cursor) -> {
            result.put(cursor.getString(0), cursor.getLong(1));
            return null;
        });
        return result;
    }

    public boolean hasAnyGroupService() {
        // True when at least one service not at status -1 has groupSize above 0.
        return (int) runSingleQuery("select count(id) from services where status!=-1 and groupSize>0", null, (cursor) -> cursor.getInt(0)) > 0;
    }

    public void deleteGroupServices() {
        execute((db) -> {
            // Every group service becomes a single service flagged changed = 1; the static cache
            // is not touched.
            execSQL(db, "update services set groupSize = 0, changed = 1 where groupSize>0");
        });
    }

    public void setAllChanged() {
        execute((db) -> {
            // Flags every row not at status -1 as changed = 1.
            execSQL(db, "update services set changed = 1 where status!=-1");
        });
    }
}
