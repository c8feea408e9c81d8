/*
 * Stores per-entity change-log entries in the "changeslog" table, keyed by id and date, so one id
 * holds many dated entries. insertOrUpdate writes batches in a transaction, and the readers map
 * rows through getFilledEntity. Non-admin accounts see only entries whose employeeIds list
 * contains their id, and removeRedundant keeps only the last seven days for them. deleteAll marks
 * every row with status -1 and changed = 1 and does not remove them.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ChangesLogSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;

import java.util.List;

public class ChangesLogDA extends BaseSynchDA<ChangesLogSynchEntity> {
    public static final String tableName = "changeslog";

    public static ChangesLogDA getInstance() {
        return new ChangesLogDA();
    }

    public List<BaseSynchEntity> getChanges() {
        String query = getSelectQuery() + " where changed = 2";
        return runListQuery(query, null, cur -> getFilledEntity(cur));
    }
    @Override
    public String getTablename() {
        return tableName;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        // The composite key (id, date) means INSERT OR REPLACE overwrites only an entry with the
        // same id and timestamp.
        execSQL(db,"create table "+tableName+"(id string, date integer, employeeId integer default 0, changerId integer default 0, changes text,  employeeIds text, rowversion integer, initialjson text, status integer, changed integer, PRIMARY KEY (id, date))");
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int targetVersion) {
    }

    @Override
    public void insertOrUpdate(List<ChangesLogSynchEntity> items, Boolean changes) {
        // items must be non-null, since the loop runs without a null check.
        String query = "Insert OR Replace into " + getTablename() + "(id, date, employeeId, employeeIds, changerId, changes, rowversion, initialjson, status, changed) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        execute(db -> {
            prepareForUpdate(db, changes);

            try (SQLiteStatement statement = compileStatement(db, query)) {
                beginTransaction(db);
                for (ChangesLogSynchEntity item: items) {
                    statement.bindString(1, item.id);
                    statement.bindLong(2, item.date);
                    statement.bindLong(3, item.employeeId);
                    setNullableStringParam(statement, 4, item.employeeIds);
                    statement.bindLong(5, item.changerId);
                    setNullableStringParam(statement, 6, item.changes);
                    statement.bindLong(7, item.rowVersion);
                    setNullableStringParam(statement, 8, item.initialJson);
                    statement.bindLong(9, item.status);

                    // The changed column is 1 only when changes is Boolean.FALSE; null and true
                    // both store 0.
                    statement.bindLong(10, changes != null && !changes ? 1 : 0);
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
    protected ChangesLogSynchEntity getFilledEntity(Cursor cursor) {
        ChangesLogSynchEntity entity = new ChangesLogSynchEntity();
        entity.id = cursor.getString(0);
        entity.date = cursor.getLong(1);
        entity.employeeId = cursor.getInt(2);
        entity.employeeIds = cursor.getString(3);
        entity.changerId = cursor.getInt(4);
        entity.changes = cursor.getString(5);
        entity.status = cursor.getInt(6);
        entity.rowVersion = cursor.getLong(7);
        entity.initialJson = cursor.getString(8);
        return entity;
    }

    @Override
    protected String getSelectQuery() {
        // Column order id, date, employeeId, employeeIds, changerId, changes, status, rowversion,
        // initialjson fixes the indexes read by getFilledEntity.
        return "Select id, date, employeeId, employeeIds, changerId, changes, status, rowversion, initialjson from " + getTablename() ;
    }

    @Override
    public Class<ChangesLogSynchEntity> getEntityClass() {
        return ChangesLogSynchEntity.class;
    }

    @Override
    public void removeRedundant(SQLiteDatabase db) {
        super.removeRedundant(db);
        ChildAccountEntity current = ChildAccountEntity.getCurrent();
        if (!current.isAdmin()) {
            // Seven days in milliseconds is 604,800,000, which still fits in int arithmetic.
            long backwardLimit = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7;
            execSQL(db, "delete from " + getTablename() + " where date < ?", new Object[]{backwardLimit});
        }
    }

    public List<ChangesLogSynchEntity> getListById(String id){
        return getById(id, false, 5000);
    }

    public List<ChangesLogSynchEntity> getById(String id, boolean changed, int limit) {
        // A limit of 0 adds no LIMIT clause and returns every entry for the id, newest first.
        String limitString = limit == 0  ? "" : " LIMIT " + limit;
        String query = getSelectQuery() + " where id = ? order by date desc " + limitString;
        return runListQuery(query, new String[]{id}, cur -> getFilledEntity(cur));
    }

    public ChangesLogSynchEntity getById(String id, long date) {
        String query = getSelectQuery() + " where id = ? and date = ?";
        // The date is bound as a string to match the integer column.
        return runSingleQuery(query, new String[]{id, date + ""}, cur -> getFilledEntity(cur));
    }

    public List<ChangesLogSynchEntity> getLatest() {
        int currentAccountId = ChildAccountEntity.getCurrentAccountId();
        String restrictedQuery = "";
        ChildAccountEntity current = ChildAccountEntity.getCurrent();
        if (!current.isAdmin()) {
            // The pattern needs the id enclosed in semicolons, so a stored list like ";3;7;"
            // matches account 7 but not account 37.
            restrictedQuery = " AND employeeIds like '%;" + currentAccountId + ";%'";
        }
        String query = getSelectQuery() + " where 1=1 " + restrictedQuery + " order by date desc LIMIT 5000";
        return runListQuery(query, null, cur -> getFilledEntity(cur));
    }

    public boolean isEmpty() {
        String query = "select 1 from changeslog LIMIT 1 ";
        // The row mapper returns 1 whenever any row exists, and the default 0 is returned for an
        // empty table.
        return runSingleQuery(query, null, 0, cur -> 1) == 0;
    }

    public void deleteAll() {
        execute(db -> {
            execSQL(db, "update " + getTablename() + " set status = -1, changed = 1");
        });
    }
}
