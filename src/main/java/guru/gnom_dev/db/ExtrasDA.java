/*
 * Keeps company extras in the "company_extras" table and merges incoming server data into it. Each
 * row carries a type, a position, a text value, a status (-1 is excluded as deleted, 0 is used for
 * listing), a changed flag, a rowversion timestamp and an initial JSON snapshot.
 * insertOrUpdateInternal writes a batch in one transaction using INSERT OR REPLACE, or INSERT OR
 * IGNORE for insertOrSkip. Each row is merged through getMergedEntity, and DataSynchService is
 * started when a merge with a null rewrite flag yields changed = 1. Readers build on
 * getSelectQuery and getFilledEntity, whose column orders must match.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.List;

public class ExtrasDA extends BaseSynchDA<ExtraSynchEntity> {

    public static ExtrasDA getInstance() {
        return new ExtrasDA();
    }

    @Override
    public String getTablename() {
        return "company_extras";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion){

        switch (newVersion) {

            // Initial schema; the index on type serves the getByType queries.
            case 898:
                execSQL(db, "create table company_extras (id text primary key, type integer, pos integer, value text, status integer, changed integer, rowversion integer, initialjson text)");
                execSQL(db, "create index extras_Indx on company_extras(type)");
                break;

            // The condition status > -1 leaves rows that are already deleted untouched;
            // insertOrUpdateInternal skips the same empty "t" pattern on input.
            case 914:
                // mark type 3 entries with an empty "t" value as deleted
                execSQL(db, "update company_extras set changed = 1, status=-1 where type=3 and value like '%\"t\":\"\",%' and status >-1");
                break;

        }

    }

    public List<BaseSynchEntity> getChanged() {
        // Selects rows whose changed flag is 2; getSelectQuery ends with a space so the where
        // clause can be appended directly.
        return runListQuery( getSelectQuery() + " where changed = 2", null, this::getFilledEntity );
    }

    @Override
    protected String getSelectQuery() {
        // The column order here fixes the indexes read in getFilledEntity.
        return "Select id, type, pos, value, status, rowversion, initialjson from company_extras ";
    }

    @Override
    protected ExtraSynchEntity getFilledEntity(Cursor cursor) {
        ExtraSynchEntity entity = new ExtraSynchEntity();

        entity.id = cursor.getString(0);
        entity.type = cursor.getInt(1);
        entity.pos = cursor.getInt(2);
        entity.value = cursor.getString(3);
        entity.status = cursor.getInt(4);
        entity.rowVersion = cursor.getLong(5);
        entity.initialJson = cursor.getString(6);

        return entity;
    }

    /**
     * With IGNORE, an existing row with the same id is left untouched, and the rewrite flag passed
     * on is false.
     */
    public void insertOrSkip(List<ExtraSynchEntity> dataFromServer) {
        insertOrUpdateInternal(dataFromServer, false, true);
    }

    @Override
    public void insertOrUpdate(List<ExtraSynchEntity> dataFromServer, Boolean canRewriteClientChanges) {
        insertOrUpdateInternal(dataFromServer, canRewriteClientChanges, false);
    }

    public void insertOrUpdateInternal(List<ExtraSynchEntity> dataFromServer, Boolean canRewriteClientChanges, boolean isSkip) {
        // A null or empty list returns before the database is touched or sync is started.
        if(dataFromServer == null || dataFromServer.size() == 0) return;
        // A one-element array lets the lambda set the flag that is checked after execute returns.
        final boolean []isUpdateCritical = {false};

        execute(db -> {
            prepareForUpdate(db, canRewriteClientChanges);

            String insertOrReplace = "INSERT";
            String conflictBehaviour = isSkip ? "IGNORE" : "REPLACE";

            String insertRowQuery = insertOrReplace + " OR " + conflictBehaviour
                + " INTO " + getTablename()
                + " (id, type, pos, value, status, changed, rowversion, initialjson) values(?, ?, ?, ?, ?, ?, ?, ?)";

            // The statement is compiled once and reused for each row after clearBindings; it is
            // closed by try-with-resources, and the finally block ends the transaction whether or
            // not the loop completed.
            try (SQLiteStatement stmt = compileStatement(db, insertRowQuery)) {
                beginTransaction(db);

                // Every row changed in one batch gets the same rowversion timestamp.
                final long rowVersion = System.currentTimeMillis();

                for (ExtraSynchEntity extra : dataFromServer) {
                    // A row arriving without an id gets a new UUID and an initial JSON snapshot
                    // before it is merged.
                    if(extra.id == null) {
                        extra.id = MathUtils.getNewUUID();
                        setInitialJson(extra);
                    }

                    // A statistics row that is not deleted and whose value contains an empty "t"
                    // field is skipped entirely, so it is neither inserted nor merged.
                    if(extra.type == ExtraSynchEntity.TYPE_STATISTICS && extra.status != ExtraSynchEntity.STATUS_DELETED
                            && extra.value != null && extra.value.contains("\"t\":\"\",")) {
                        // invalid data found
                        continue;
                    }

                    // getMergedEntity's result is written to the changed column. The batch counts
                    // as critical only when this result is 1 while canRewriteClientChanges is
                    // null.
                    int isChanged = getMergedEntity(extra, canRewriteClientChanges);
                    isUpdateCritical[0] = isUpdateCritical[0] || (canRewriteClientChanges == null && isChanged == 1);

                    stmt.bindString(1, extra.id);
                    stmt.bindLong(2, extra.type);
                    stmt.bindLong(3, extra.pos);
                    setNullableStringParam(stmt, 4, extra.value);
                    stmt.bindLong(5, extra.status);
                    stmt.bindLong(6, isChanged);

                    // Only rows with a positive changed value get the batch timestamp; the other
                    // rows keep the rowversion they arrived with.
                    if(isChanged > 0) extra.rowVersion = rowVersion;
                    stmt.bindLong(7, extra.rowVersion);

                    // The snapshot is refreshed when the flag is null or true; when it is false,
                    // the incoming initialJson is stored as it is.
                    if (canRewriteClientChanges == null || canRewriteClientChanges) setInitialJson(extra);
                    setNullableStringParam(stmt, 8, extra.initialJson);

                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });

        // Sync is started after execute returns, and at most once per batch.
        if(isUpdateCritical[0])
            DataSynchService.start(getContext());
    }

    @Override
    public Class<ExtraSynchEntity> getEntityClass() {
        return ExtraSynchEntity.class;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    @Override
    public ExtraSynchEntity getById(String uid) {
        // A null or empty id returns null without running a query; rows with status -1 are not
        // returned.
        if (TextUtils.isEmpty(uid)) return null;
        return runSingleQuery(getSelectQuery() + " where id = ? AND status != -1", new String[]{uid}, this::getFilledEntity);
    }

    public List<ExtraSynchEntity> getByType(int extraType, boolean isOrderAsc) {
        // Only rows with status 0 are listed, sorted by pos; the type is concatenated into the SQL
        // as an int.
        return runListQuery( getSelectQuery() + " where type = " + extraType + " AND status = 0 order by pos " + (isOrderAsc ? "ASC" : "DESC"), null, this::getFilledEntity);
    }

    public List<ExtraSynchEntity> getByType(int extraType, int extraId) {
        // Matches pos against extraId and does not filter on status, so deleted rows are included.
        return runListQuery( getSelectQuery() + " where type = " + extraType + " AND pos = " + extraId, null, this::getFilledEntity);
    }

    /**
     * Matches type 6 rows whose id starts with the device id followed by "$@$", e.g. "abc$@$theme"
     * for device "abc", and returns (id, value) pairs.
     */
    public List<Pair<String, String>> getByDevice(String deviceId) {
        return runListQuery(
                "Select id, value from company_extras where type = 6 and id like ?",
                new String[]{deviceId + "$@$%"}, cursor -> new Pair<>(cursor.getString(0), cursor.getString(1))
        );
    }

    public boolean hasAnyDevicePreference(String deviceId) {
        String id = runSingleQuery(
                "Select id from company_extras where type = 6 and id like ? limit 1",
                new String[]{deviceId + "$@$%"}, cursor -> cursor.getString(0)
        );
        return id != null;
    }

    /**
     * Returns the type 6 id with the highest rowversion across all devices, or null when there is
     * none.
     */
    public String getRecentDevicePreferenceId() {
        String id = runSingleQuery(
                "Select id from company_extras where type = 6 order by rowversion desc limit 1",
                null, cursor -> cursor.getString(0)
        );
        return id;
    }

    /**
     * For each listed uid of the given type, this sets pos, marks the row changed and stamps one
     * shared timestamp. The condition pos != ? skips rows already at that position, so their
     * changed flag and rowversion stay the same.
     */
    public void updatePositions(int extraType, List<PlainListEntityBase> positions) {
        if (positions == null || positions.size() == 0) return;

        execute(db -> {
            String updateRowQuery = "UPDATE " + getTablename() + " set pos = ?, changed = 1, rowVersion=?" +
                    " where id = ? and type = " + extraType + " and pos != ?";

            try (SQLiteStatement stmt = compileStatement(db, updateRowQuery)) {
                beginTransaction(db);
                final long timeStamp = System.currentTimeMillis();
                for (PlainListEntityBase entity: positions) {
                    stmt.bindLong(1, entity.position);
                    stmt.bindLong(2, timeStamp);
                    stmt.bindString(3, entity.uid);
                    stmt.bindLong(4, entity.position);

                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    public ExtraSynchEntity getById(int extraType, String uid) {
        if (TextUtils.isEmpty(uid)) return null;
        // Like getById(String), but the type must also match; extraType is bound as a string.
        return runSingleQuery(getSelectQuery() + " where id = ? and type = ? AND status != -1", new String[]{uid, extraType + ""}, this::getFilledEntity);
    }

}
