/*
 * Adds server synchronization for entities in the main database, using the changed column: 0 means
 * synced, 1 means a local change is pending, and 2 means the row is in the pack being sent.
 * setSyncFlag chooses the pack. cleanChangedAndInitialJson resets sent rows to 0 and saves their
 * JSON as initialjson. That saved JSON is the base that MergeEnities uses for a three-way merge of
 * server entities with local ones. prepareForUpdate compiles the statement that getMergedEntity
 * reads, and endTransaction closes it.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.entities_pack.BaseSynchEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSynchDA<T extends BaseSynchEntity> extends BaseDA {
    /**
     * Compiled by prepareForUpdate only when updated is null, and closed on every endTransaction
     * without being cleared.
     */
    protected SQLiteStatement selectStatement;
    /**
     * Largest number of rows marked changed=2 in one pack.
     */
    private static final int sendPackSize = 950;

    @Override
    protected void endTransaction(SQLiteDatabase dbA) {
        super.endTransaction(dbA);
        if (selectStatement != null) {
            selectStatement.close();
        }
    }

    public final T createEntityFromJSON(JSONObject jo) {
        T materialEntity = null;
        try {
            // Needs a public no-argument constructor. If it fails null is returned, and if loading
            // fails a partly filled entity is returned.
            materialEntity = getEntityClass().newInstance();
            materialEntity.loadFromJSON(jo);
        } catch (Exception e) {
            saveException(e);
        }
        return materialEntity;
    }

    public abstract Class<T> getEntityClass();

    public final List<T> getEntityListFromJSON(JSONArray products) throws JSONException {
        List<T> phs = null;
        // A null or empty array gives null, as does a single "null" string. Otherwise the list can
        // hold null entries from failed rows.
        if (products!= null && products.length()!=0) {
            if ((products.length() == 1) && ("null".equals(products.getString(0))))
                return null;
            phs = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                phs.add(createEntityFromJSON(products.getJSONObject(i)));
            }
        }
        return phs;
    }

    /**
     * Marks entities with changed = 1 as being synchronized (changed = 2).
     * If more than sendPackSize entities were marked, only sendPackSize of them stay marked.
     * @param packStarted set to true if more than sendPackSize entities were marked
     * @return true if any entity is marked for synchronization
     */
    public boolean setSyncFlag(final boolean packStarted[]) {
        // An array so the lambda can write the count back.
        final int[] steps = {0};
        execute(dbA -> {
            ContentValues cv = new ContentValues();
            cv.put("changed", 2);
            // Example: 1200 rows at changed=1 all become 2. Because 1200 > 950, every row at 2,
            // including any left from an earlier pack, goes back to 1, then 950 are set to 2,
            // leaving 250 pending and packStarted true.
            steps[0] = dbA.update(getTablename(), cv, "changed=1", null);
            if (steps[0] >  sendPackSize)
            {
                execSQL(dbA, "update " + getTablename() + " set changed=1 where changed=2");
                execSQL(dbA,"update " + getTablename() + " set changed=2 where id in (select id from " + getTablename() + " where changed=1 LIMIT " + sendPackSize +")");
            }
            packStarted[0] = (steps[0] > sendPackSize);
        });
        // If the update failed or nothing was pending, the result depends on whether rows from an
        // earlier pack are still at 2.
        if (steps[0] > 0) return true;
        String q = "SELECT EXISTS(SELECT 1 FROM " + getTablename() + " WHERE changed=2 limit 1)";
        return runSingleQuery(q, null, 0, (cursor) -> cursor.getInt(0) ) != 0;
    }

    public void insertOrUpdate(final List<T> changedEntityes) {
        insertOrUpdate(changedEntityes, false);
    }

    public void removeRedundant(SQLiteDatabase db) {
        // delete removed entities that have no pending changes
        execSQL(db, "delete from " + getTablename() + " where status = -1 AND changed = 0");
    }

    public void cleanChangedAndInitialJson(SQLiteDatabase dbA) throws JSONException {
        // The entities are read through getWritableDatabase, while the update goes through dbA.
        // Each sent row gets changed=0 and its current JSON as initialjson, which becomes the base
        // for later merges.
        List<T> changedEntityes = runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity);
        if (!changedEntityes.isEmpty()) {
            try (SQLiteStatement statement = compileStatement(dbA,
                    "update " + getTablename() + " set changed = 0, initialjson = ? where id = ?")) {
                for (T entity : changedEntityes) {
                    statement.bindString(1, entity.toJSON().toString());
                    statement.bindString(2, entity.getId());
                    statement.execute();
                    statement.clearBindings();
                }
            }
        }
    }


    abstract protected String getSelectQuery();

    protected abstract T getFilledEntity(Cursor cursor);

    public abstract void insertOrUpdate(final List<T> changedEntityes, final Boolean updated);

    public T getById(String value) {
        if (TextUtils.isEmpty(value)) return null;
        return runSingleQuery(getSelectQuery() + " where id = ? ", new String[]{value}, this::getFilledEntity);
    }

    /**
     * For each sync property where the local and server values differ, mergeValuesForOneField
     * decides the outcome against the initialjson base. Accepted server values are written into
     * the local JSON, which is then loaded into prepared. Example: with no changed rows, prepared
     * keeps its own rowVersion and false is returned whatever was merged.
     */
    public boolean MergeEnities(BaseSynchEntity localt, BaseSynchEntity prepared, boolean changed) throws JSONException {
        String localV, servV;
        JSONObject lb = localt.toJSON(), fe = prepared.toJSON(), locla = TextUtils.isEmpty(localt.initialJson) ? null : new JSONObject(localt.initialJson);
        long so = prepared.rowVersion, slo = localt.rowVersion;
        boolean applyserver = false;
        for (String field : prepared.getSynchProps()) {
            if (!TextUtils.equals((localV = lb.optString(field, "")), (servV = fe.optString(field, "")))) {
                applyserver = mergeValuesForOneField(lb, so, slo,  field, localV, servV, locla != null ? locla.optString(field, null) : null, applyserver);
            }
        }
        if (applyserver) {
            prepared.loadFromJSON(lb);
            if (!changed) {
                prepared.rowVersion = so;
            }
        }

        return (changed ? applyserver : false);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    protected boolean mergeValuesForOneField(JSONObject localunversioned,long serverUpdated, long serverLocalUpdated, String field, String localV, String servV, String local, boolean applyserver) throws JSONException {
        if (TextUtils.equals(servV, localV)) {
        }
        else if (local == null) {
            if (!"".equals(servV)) {
                applyserver = true;
                Log.d("GNOM_SYNCH", "BaseDA_insertBooking, applyserver1:" + field + ":" + servV);
                applyValue(localunversioned, field, servV);
            }
        } else if (TextUtils.equals(localV, local) || TextUtils.equals(servV, local)) {
            if (!TextUtils.equals(servV, local)) {
                applyserver = true;
                Log.d("GNOM_SYNCH", "BaseDA_insertBooking, applyserver2:" + field + ":" + servV);
                applyValue(localunversioned, field, servV);
            }
        } else
        {
            MergeValues(localunversioned, serverUpdated, serverLocalUpdated, field, servV, localV);
            applyserver = true;
        }
        return applyserver;
    }

    /**
     * An empty server value removes the field instead of storing "".
     */
    protected void applyValue(JSONObject localunversioned, String field, String servV) throws JSONException {
        if (TextUtils.isEmpty(servV)) {
            localunversioned.remove(field);
        } else {
            localunversioned.put(field, servV);
        }
    }

    private boolean MergeValues(JSONObject localunversioned,long serverUpdated, long serverLocalUpdated, String field, String servV, String localV) throws JSONException {
        Log.d("GNOM_SYNCH", "BaseDA_insertBooking, MergeValues: " + (serverUpdated - serverLocalUpdated));
        // Example: serverUpdated 5 against local 3 takes the server value, and equal versions keep
        // the local one.
        if (serverUpdated > serverLocalUpdated) {
            Log.d("GNOM_SYNCH", "BaseDA_insertBooking, MergeValues, apply server " + field + ":" + servV);
            applyValue(localunversioned, field, servV);
            return true;
        } else {
            Log.d("GNOM_SYNCH", "BaseDA_insertBooking, MergeValues, keep local "+ field + ":" + localV);
            return false;
        }
    }

    /**
     * Only the null mode needs to look up pending changes per id.
     */
    protected void prepareForUpdate(SQLiteDatabase dbA, Boolean updated) {
        if (updated == null)
            selectStatement = compileStatement(dbA, "SELECT SUM(changed) FROM " + getTablename() + " where id = ?");
    }

    /**
     * With null, the row's summed changed value above 0 means local edits are pending, and 1 is
     * returned only when the merge reports applied values. This needs prepareForUpdate(dbA, null)
     * earlier in the same transaction. false returns 1 and true returns 0 with no lookup.
     */
    protected int getMergedEntity(BaseSynchEntity entity, Boolean updated) {
        boolean changed = true;
        if (updated == null) {
            selectStatement.bindString(1, entity.getId());
            changed = (int) selectStatement.simpleQueryForLong() > 0;
            selectStatement.clearBindings();
            return mergeWithCurrentEntity(entity, changed) ? 1 : 0;
        } else if (!updated)
            return 1;
        else
            return 0;
    }

    protected void setInitialJson(BaseSynchEntity entity) {
        try {
            entity.initialJson = entity.toJSON().toString();
        } catch (Exception e) {
            saveException(e);
        }
    }

    /**
     * With no stored entity of that id there is nothing to merge, so false is returned.
     */
    private boolean mergeWithCurrentEntity(BaseSynchEntity _entity, boolean changed) {
        T existingEntity = getById(_entity.getId());
        if (existingEntity == null)
            return false;
        try {
            return MergeEnities(existingEntity, _entity, changed);
        } catch (JSONException e) {
            saveException(e);
        }
        return false;
    }
}
