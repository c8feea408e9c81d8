/*
 * Stores recurrence rules in the SQLite table rrules and reads them back as RecurringEntity
 * objects, on top of the BaseSynchDA base class. Each write runs inside execute, and batch writes
 * reuse one compiled statement in one transaction. Deletes are soft: they set status to -1 and
 * changed to 1, and most reads skip such rows with status != -1. Rules form series through
 * parentId, which defaults to the row's own id. Some queries also read the bookings table through
 * its recurringId and startDt columns to find or count a series' occurrences.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.List;

public class RecurringRulesDA extends BaseSynchDA<RecurringEntity> {
    /**
     * Each call builds a new instance; nothing is shared between callers.
     */
    public static RecurringRulesDA getInstance() {
        return new RecurringRulesDA();
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table rrules (id Integer primary key, value text, begin Integer, end Integer, " +
                "generatedUntil Integer, changed integer, " +
                "status integer, rowversion integer, initialjson text)");
        // The index leads with status and also covers end, generatedUntil and begin, which
        // getEndlessRules and getRulesToExtend filter on.
        execSQL(db, "create index rrules_status_idx on rrules (status, end, generatedUntil, begin)");
    }

    @Override
    public String getTablename() {
        return "rrules";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        if (newVersion == 1099) {
            execSQL(db, "drop index if exists rrules_parent_idx");
            // If parentId already exists the failing alter is ignored, so the update and index
            // creation below still run.
            try {
                execSQL(db, "alter table rrules add column parentId integer");
            } catch (Exception e) {}
            // Each existing row becomes the head of its own one-rule series.
            execSQL(db, "update rrules set parentId=id");
            execSQL(db, "create index rrules_parent_idx on rrules (status, parentId)");
        }
    }

    /**
     * Rewrites every stored rule whose value contains SKIP=1 with correctGaps, resets
     * generatedUntil to 0 and sets changed to 1. Returns false only when no such rule was found.
     */
    public boolean correctSkipParameter() {
        final boolean[] result = {true};
        execute(db -> { // correct SKIP=1
            // Only id and value are loaded, which is enough because the update below writes only
            // value and fixed columns.
            List<RecurringEntity> recurringEntities = runListQuery(db, "select id, value from rrules where value like '%SKIP=1%' ", null, cursor -> {
                RecurringEntity recurringEntity = new RecurringEntity();
                recurringEntity.id = cursor.getInt(0);
                recurringEntity.value = cursor.getString(1);
                return recurringEntity;
            });
            if (recurringEntities.isEmpty()) {
                result[0] = false;
            }
            for (RecurringEntity recurringEntity: recurringEntities) {
                recurringEntity.correctGaps();
            }
            // With an empty list the transaction is still opened and closed but no row is updated.
            try (SQLiteStatement statement = compileStatement(db, "UPDATE rrules set generatedUntil=0, value=?, changed=1 where id=?")) {
                beginTransaction(db);
                for (RecurringEntity recurringEntity: recurringEntities) {
                    setNullableStringParam(statement, 1, recurringEntity.value);
                    statement.bindLong(2, recurringEntity.id);
                    statement.execute();
                    statement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
        return result[0];
    }

    public RecurringEntity getById(long id) {
        // Id 0 returns null without a query; insertOrUpdate replaces an id of 0 with a temporary
        // id before storing.
        if (id == 0) {
            return null;
        }
        return runSingleQuery(getSelectQueryColumns() + " where id = ? ", new String[] { "" + id }, this::getFilledEntity);
    }

    public List<RecurringEntity> getAll() {
        return runListQuery(getSelectQueryColumns(), null, this::getFilledEntity);
    }

    public List<RecurringEntity> getByParentId(long parentId) {
        return runListQuery(getSelectQueryColumns() + " where status !=-1 and parentId = ? ", new String[] { "" + parentId }, this::getFilledEntity);
    }

    public List<String> getIdsByParentId(long parentId, long from) {
        // Ids come back as strings and only for rules whose begin is strictly after from.
        return runListQuery("select id from rrules where status !=-1 and parentId = ? and begin > ? ", new String[] { "" + parentId, "" + from }, cursor -> cursor.getString(0));
    }

    @Override
    protected String getSelectQuery() {
        return getSelectQueryColumns();
    }

    private String getSelectQueryColumns() {
        return "Select rr.id, rr.parentId, rr.value, rr.status, rr.begin, rr.end, rr.generatedUntil, rr.rowversion, rr.initialjson from rrules rr ";
    }

    @Override
    protected RecurringEntity getFilledEntity(Cursor cursor) {
        RecurringEntity recurringEntity = new RecurringEntity (cursor.getString(2));
        recurringEntity.id = cursor.getInt(0);
        recurringEntity.parentId = cursor.getInt(1);
        recurringEntity.value = cursor.getString(2);
        recurringEntity.status = cursor.getInt(3);
        recurringEntity.begin = cursor.getLong(4);
        recurringEntity.end = cursor.getLong(5);
        recurringEntity.generatedUntil = cursor.getLong(6);
        recurringEntity.rowVersion = cursor.getLong(7);
        recurringEntity.initialJson = cursor.getString(8);
        return recurringEntity;
    }

    public void insertOrUpdate(RecurringEntity recurringEntity) {
        List<RecurringEntity> list = new ArrayList<>();
        list.add(recurringEntity);
        // A single entity is saved as a local edit, with updatedFromServer false.
        insertOrUpdate(list, false);
    }

    /**
     * Writes only generatedUntil; the changed flag and rowversion are left as they are.
     */
    public void updateGeneratedUntil(List<RecurringEntity> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        execute(db -> {
            try (SQLiteStatement statement = compileStatement(db, "UPDATE rrules set generatedUntil = ? where id = ?")) {
                beginTransaction(db);
                for (RecurringEntity entity : list) {
                    statement.bindLong(1, entity.generatedUntil);
                    statement.bindLong(2, entity.id);
                    statement.execute();
                    statement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    @Override
    public void insertOrUpdate(List<RecurringEntity> list, Boolean updatedFromServer) {
        if (list == null || list.size() == 0) {
            return;
        }
        final boolean[] dataChanged = {false};
        execute(db -> {
            prepareForUpdate(db, updatedFromServer);
            try (SQLiteStatement statement = compileStatement(db, "INSERT OR REPLACE INTO rrules (id, parentId, value, status, begin, end, generatedUntil, changed, rowversion, initialjson) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                beginTransaction(db);
                long now = System.currentTimeMillis();
                // Temporary ids are the current time in seconds, incremented per new entity: at
                // 5,000,250 ms the first new entity gets 5000 and the next 5001.
                long tmpid = now / 1000;
                for (RecurringEntity entity : list) {
                    // Rules containing SKIP=1 are left out of the batch entirely, so no row is
                    // written for them.
                    if (TextUtils.indexOf(entity.value, "SKIP=1") > -1) {
                        continue;
                    }
                    if (entity.id == 0) {
                        entity.id = tmpid;
                        // A new entity gets its initialJson snapshot before merging.
                        setInitialJson(entity);
                        tmpid++;
                    }
                    int changed = getMergedEntity(entity, updatedFromServer);
                    // Because && binds tighter than ||, this keeps a true value or adds one only
                    // when updatedFromServer is null and changed is exactly 1.
                    dataChanged[0] = dataChanged[0] || updatedFromServer == null && changed == 1;
                    statement.bindLong(1, entity.id);
                    // Set after the id is known, so a new series head points to itself.
                    if (entity.parentId == 0) {
                        entity.parentId = entity.id;
                    }
                    statement.bindLong(2, entity.parentId);
                    setNullableStringParam(statement, 3, entity.value);
                    statement.bindLong(4, entity.status);
                    statement.bindLong(5, entity.begin);
                    statement.bindLong(6, entity.end);
                    statement.bindLong(7, entity.generatedUntil);
                    statement.bindLong(8, changed);
                    // Any positive changed value stamps rowversion with the batch time; otherwise
                    // the entity's own rowversion is kept.
                    if (changed > 0) {
                        entity.rowVersion = now;
                    }
                    statement.bindLong(9, entity.rowVersion);
                    // A null or true flag refreshes the snapshot; false, the local edit path,
                    // keeps the stored one.
                    if (updatedFromServer == null || updatedFromServer) {
                        setInitialJson(entity);
                    }
                    setNullableStringParam(statement, 10, entity.initialJson);
                    statement.execute();
                    statement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
        // Checked after execute returns, so the service starts once per call and only after the
        // batch has been written.
        if (dataChanged[0]) {
            DataSynchService.start(getContext());
        }
    }

    @Override
    public Class<RecurringEntity> getEntityClass() {
        return RecurringEntity.class;
    }

    /**
     * ids is placed directly inside the IN clause, so it must be a comma-separated list of numeric
     * ids.
     */
    public void deleteRules(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        execute(db -> {
            execSQL(db, "update rrules set status = -1, changed = 1 where id in (" + ids + ") ", new String[0]);
        });
    }

    public void setRulesUpdated(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        execute(db -> execSQL(db, "update rrules set changed = 1 where id in (" + ids + ") ", new String[0]));
    }

    /**
     * Soft-deletes the whole series, head included, because the head's parentId equals its own id.
     */
    public void deleteRulesByParentId(long parentId) {
        if (parentId == 0) {
            return;
        }
        execute(db -> {
            execSQL(db, "update rrules set status = -1, changed = 1 where parentId=" + parentId, new String[0]);
        });
    }

    public List<RecurringEntity> getEndlessRules(long until, boolean fromFuture) {
        // 86400000 ms is one day, so yesterday is the start of the previous day.
        long yesterday = DateUtils.getTodayStart() - 86400000L;
        String endQuery = fromFuture ? "" : " AND end>? ";
        // Argument order follows the placeholders: yesterday fills end>? before until fills
        // generatedUntil<?.
        String[] args = fromFuture ? new String[] { "" + until } : new String[] { "" + yesterday, "" + until };
        return runListQuery(getSelectQueryColumns() +
                " where status != -1 AND (end = 0 OR (end > generatedUntil " + endQuery + ")) AND generatedUntil < ?", args, cursor -> getFilledEntity(cursor));
    }

    /**
     * Endless rules (end 0) qualify only while generatedUntil is below endDate; bounded rules
     * qualify whenever end is past generatedUntil, whatever endDate is.
     */
    public List<RecurringEntity> getRulesToExtend(long endDate) {
        return runListQuery(getSelectQueryColumns() +
        " where status != -1 AND begin != end AND ((end=0 and generatedUntil < ?) OR (end>0 and end > generatedUntil))  ", // begin != end skips one-time rules
                new String[]{"" + endDate}, cursor -> getFilledEntity(cursor));
    }

    public List<BaseSynchEntity> getChangedRules() {
        // Selects rows whose changed flag is 2; in this class that value can only come from
        // getMergedEntity's result in insertOrUpdate.
        return runListQuery(getSelectQueryColumns() + " where changed = 2 ",
                null, this::getFilledEntity);
    }

    /**
     * Changes end only; changed and rowversion stay as they are.
     */
    public void updateEnd(long id, long end) {
        execute(database -> execSQL(database, "update rrules set end = " + end + " where id = " + id, new String[0]));
    }

    public void resetGenerated() {
        // With generatedUntil at 0, every live rule with a positive end and every endless rule,
        // given a positive endDate, matches getRulesToExtend again.
        execute(database -> execSQL(database, "update rrules set generatedUntil = 0", new String[0]));
    }

    public long[] getMinMaxEnd(long begin, long parentId, String value) {
        // Looks at live rules of the series that begin after begin, contain FREQ=value and have no
        // COUNT=.
        return runSingleQuery("select min(end), max(end), max(begin) from rrules where status !=-1 and parentId=" + parentId + " and begin>" + begin + " and value like ? and value not like ? ", new String[]{ "%FREQ=" + value + "%", "%COUNT=%"},
                cursor -> {
            // With no matching rows max(begin) is NULL, which getLong reads as 0, so the method
            // returns null instead of an array.
            return cursor.getLong(2) == 0 ? null : new long[] { cursor.getLong(0), cursor.getLong(1) };
        });
    }

    public RecurringEntity getLastInRule(long parentId) {
        // Finds the latest live booking by startDt among the series' live rules and returns the
        // rule it belongs to.
        return runSingleQuery(getSelectQueryColumns() + " where id in (select recurringId from bookings where status != -1 and recurringId in (select id from rrules where status != -1  and " +
                "parentId=" + parentId + ") order by startDt DESC LIMIT 1)", null, this::getFilledEntity);
    }

    public int getCountInSerie(long parentId, long firstDate) {
        // Counts live bookings of the series (status above -1) that start before firstDate.
        return runSingleQuery( "select count(id) from bookings where status>-1 and startDt < " + firstDate + " and recurringId in " +
                " (select id from rrules where status !=-1 and parentId=" + parentId + " )", null, cursor -> cursor.getInt(0));
    }
}
