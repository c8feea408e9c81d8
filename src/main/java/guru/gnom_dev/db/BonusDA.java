/*
 * Stores client bonus records in the "bonuses" SQLite table, fetches them, and sums them for
 * synchronisation and balance lookups. Reads go through getSelectQuery and getFilledEntity, whose
 * column orders must match. insertOrUpdate writes a batch in one transaction, sets each row's
 * changed flag and rowversion, and may start DataSynchService afterwards. Queries that read a
 * balance count only status 0 rows. setExpired moves old status 0 rows to status -2, and most
 * lookups leave out status -1 rows.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BonusSynchEntity;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.List;

/**
 * Each getInstance call returns a new object, so the DA holds no shared state of its own.
 */
public class BonusDA extends BaseSynchDA<BonusSynchEntity>{

    public static BonusDA getInstance() {
        return new BonusDA();
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table bonuses (id text primary key, clientId text, entityId text, value Numeric, description text, type integer, created integer, status integer, changed integer, rowversion integer, initialjson text)");
        // The index leads with status and clientId, the columns that the balance, expiry and
        // per-client queries filter on.
        execSQL(db, "create index bonus_entityIdx on bonuses(status, clientId, type, entityId)");
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int targetVersion) {

    }


    @Override
    public String getTablename() {
        return "bonuses";
    }

    public List<BaseSynchEntity> getChanged() {
        // Rows with changed = 2 are the ones handed back by getChanged; the table's changed column
        // itself is not selected.
        String query = getSelectQuery() + " where changed = 2";
        return runListQuery(query, null, cur -> getFilledEntity(cur));
    }

    @Override
    protected String getSelectQuery() {
        // The column order here fixes the cursor indexes 0 to 9 that getFilledEntity reads;
        // changed is not selected.
        return "Select id, clientId, entityId, value, description, type, created, status, rowversion, initialjson from "
                + getTablename() + " ";
    }

    @Override
    protected BonusSynchEntity getFilledEntity(Cursor cursor) {
        BonusSynchEntity e = new BonusSynchEntity();
        e.id = cursor.getString(0);
        e.clientId = cursor.getString(1);
        e.entityId = cursor.getString(2);
        e.value = cursor.getDouble(3);
        e.description = cursor.getString(4);
        e.type = cursor.getInt(5);
        e.created = cursor.getLong(6);
        e.status = cursor.getInt(7);
        e.rowVersion = cursor.getLong(8);
        e.initialJson = cursor.getString(9);
        return e;
    }

    /**
     * changed is a three-state Boolean passed on to prepareForUpdate and getMergedEntity; null and
     * true both refresh initialJson, and only null can trigger a sync start.
     */
    @Override
    public void insertOrUpdate(List<BonusSynchEntity> bonuses, Boolean changed){
        // A null or empty list returns before any database work, so no sync can start.
        if (bonuses == null || bonuses.size() == 0)
            return;
        // A one-element array lets the lambda passed to execute set a flag that is read after
        // execute returns.
        boolean[] hasChanged = new boolean[]{false};
        String query = "INSERT OR REPLACE INTO " + getTablename() + " (id, clientId, entityId, value, description, type, created, status, changed, rowversion, initialjson) values(?, ?, ?, ?, ?, ?, ?," +
                " ?, ?, ?, ?)";
        execute(db -> {
            prepareForUpdate(db, changed);
            try (SQLiteStatement stmt = compileStatement(db, query)) {
                beginTransaction(db);

                long now = System.currentTimeMillis();
                for (BonusSynchEntity bonus : bonuses) {
                    // Bonuses that have no id get a new UUID and an initial JSON snapshot before
                    // the merge check.
                    if (bonus.id == null){
                        bonus.id = MathUtils.getNewUUID();
                        setInitialJson(bonus);
                    }
                    int merged = getMergedEntity(bonus, changed);
                    // The flag becomes true only when changed is null and getMergedEntity returned
                    // 1 for at least one bonus.
                    hasChanged[0] = hasChanged[0] || (changed == null && merged == 1); //changed in admin
                    stmt.bindString(1, bonus.id);

                    stmt.bindString(2, bonus.clientId);
                    setNullableStringParam(stmt, 3, bonus.entityId);
                    stmt.bindDouble(4, bonus.value);
                    setNullableStringParam(stmt, 5, bonus.description);
                    stmt.bindLong(6, bonus.type);
                    stmt.bindLong(7, bonus.created);
                    stmt.bindLong(8, bonus.status);

                    // The merge result is stored as the changed column, and any positive value
                    // also stamps rowversion with the batch time shared by the whole loop.
                    stmt.bindLong(9, merged);
                    if (merged > 0) {
                        bonus.rowVersion = now;
                    }
                    stmt.bindLong(10, bonus.rowVersion);
                    //Если загружены данные с сервера или если сохраняем администратор
                    if (changed == null || changed) {
                        setInitialJson(bonus);
                    }
                    setNullableStringParam(stmt, 11, bonus.initialJson);
                    stmt.execute();
                    // clearBindings keeps values from one bonus out of the next, because entityId
                    // and description are bound only through setNullableStringParam.
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            } catch (Exception e) {
                // An exception is handed to saveException and not rethrown; without
                // setTransactionSuccessful, endTransaction then rolls back the whole batch.
                saveException(e);
            } finally {
                endTransaction(db);
            }
        });
        // The sync service starts after execute has returned, outside the database work.
        if (hasChanged[0])
            DataSynchService.start(getContext());
    }

    @Override
    public Class<BonusSynchEntity> getEntityClass() {
        return BonusSynchEntity.class;
    }

    public List<BonusSynchEntity> getByClientId(String clientId){
        // An empty or null clientId gives an empty list, while getByEntityId and
        // getActiveByClientId return null for the same input.
        if (TextUtils.isEmpty(clientId))
            return new ArrayList<>();
        String query = getSelectQuery() + " where clientId = ? AND status != -1 order by created desc";
        return runListQuery(query, new String[]{clientId}, cur -> getFilledEntity(cur));
    }

    @Override
    public BonusSynchEntity getById(String id) {
        if (TextUtils.isEmpty(id))
            return null;
        String query = getSelectQuery() + " where id = ? AND status != -1";
        return runSingleQuery(query, new String[]{id}, cur -> getFilledEntity(cur));
    }


    public List<BonusSynchEntity> getByEntityId(String entityId){
        if (TextUtils.isEmpty(entityId))
            return null;
        String query = getSelectQuery() + " where entityId = ? AND status = 0";
        return runListQuery(query, new String[]{entityId}, cur -> getFilledEntity(cur));
    }

    public double getBonusesForClient(String clientId){
       return getBonusesForClient(clientId, null);
    }

    public double getBonusesForClient(String clientId, String[] excludedEntities){
       return getBonusesForClient(clientId, excludedEntities, false);
    }

    /**
     * Sums value over status 0 rows of one client, with the newest entries listed after the
     * exclusion rules.
     */
    public double getBonusesForClient(String clientId, String[] excludedEntities, boolean excludeBirthday){
        if (TextUtils.isEmpty(clientId))
            return 0;
        String excluded = "";
        // Example: ids {"a","b"} with excludeBirthday false give " and (entityId is null or
        // entityId not in ('a','b') or type != 0)". Type 0 rows tied to a or b are dropped and
        // every other row is kept. With true, the type clause is empty, so rows tied to a or b are
        // dropped whatever their type.
        if (excludedEntities != null){
            StringBuilder sb = new StringBuilder();
            for (String ex : excludedEntities){
                // quotes are doubled so the id stays a single SQL literal
                sb.append("'").append(String.valueOf(ex).replace("'", "''")).append("',");
            }
            // Removes the trailing comma left by the loop.
            if (sb.length() > 0)
                sb.setLength(sb.length() - 1);
            String birthDays = excludeBirthday ? "" : "or type != 0";
            excluded = " and (entityId is null or entityId not in (" + sb.toString() + ") "+birthDays+")";
        }
        String query = "select sum(value) from " + getTablename() + " where status =0 and clientId = ? " + excluded ;
        return runSingleQuery(query, new String[]{clientId}, cur-> cur.getDouble(0));
    }

    public void setExpired(String clientId, long lifeWindow){
        // lifeWindow is a created timestamp, and rows created before it are marked status -2 with
        // changed = 1.
        String queryUpdateBonusStatus = "update " + getTablename() + " set changed = 1, status = -2 where status = 0 and clientId = ? and created < " + lifeWindow;
        execute(db -> execSQL(db, queryUpdateBonusStatus, new String[]{clientId}));
    }

    public long getLastBonusChangeForClient(String clientId){
        String query = "select created from bonuses where status =0 and clientId = ? order by created desc limit 1 ";
        Long result = runSingleQuery(query, new String[]{clientId}, cur-> cur.getLong(0));
        // A client with no active bonus has no row, so the null result maps to 0.
        return result == null ? 0 : result;
    }

    public List<BonusSynchEntity> getActiveByClientId(String clientId){
        if (TextUtils.isEmpty(clientId))
            return null;
        String query = getSelectQuery() + " where status =0 and clientId = ? order by created asc";
        return runListQuery(query, new String[]{clientId}, cur -> getFilledEntity(cur));
    }
}
