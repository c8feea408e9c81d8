/*
 * Keeps two string caches backed by SQLite: per-table version strings in data_versions, and
 * key/value pairs grouped by a type in hash_container. Each cache has a synchronized in-memory map
 * in front of its table. Reads try the map first and fall back to the table. Writes update the map
 * first and the table afterwards. The public static hash methods do nothing, or return null, until
 * the "first_dataload_done" preference is true. Also holds diagnostic helpers that run
 * caller-supplied SQL and return text or cursors, plus a sync cleanup that delegates to each
 * service's entity DA.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import androidx.core.util.Pair;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance; the static methods reach the table helpers through getInstance().
 */
public class MiscDA extends BaseDA {
    private static final MiscDA _instance = new MiscDA();

    public static MiscDA getInstance() {
        return _instance;
    }
    /**
     * Caches getDataVersion results by table name, including the "0" default for a missing row, so
     * each table is queried at most once until setDataVersion overwrites the entry.
     */
    private static final Map<String,String> tableVersionHash = Collections.synchronizedMap(new HashMap<>());

    public static final String HASH_TYPE_DATE_ADDONS = "dt_addons";

    /**
     * Maps a hash type to its own synchronized id-to-value map; entries are created on demand by
     * getMapByType.
     */
    private static final Map<String, Map<String,String>> hashedValues = Collections.synchronizedMap(new HashMap<>());

    @Override
    protected void createTable(SQLiteDatabase db){
        execSQL(db, "create table data_versions (id text primary key, version text)");
    }

    @Override
    public String getTablename() {
        return "data_versions";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase database, int upgradeTo){
        switch(upgradeTo) {
            // The composite key (type, id) lets "insert or replace" overwrite a single id within a
            // type without touching other types.
            case 1157:
                execSQL(database, "create table hash_container (type text, id text, value text, created integer, " +
                        "PRIMARY KEY (type, id))");
                break;
        }
    }


    // Pairs with a null value are removed from the cache and the table
    public static void putHashedValues(String type, List<Pair<String, String>> values) {
        // Before the first data load the call is a no-op: nothing is cached and nothing is stored.
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return;
        }

        if (values == null || values.isEmpty()) {
            return;
        }

        // Memory is updated before the table, so getHashedValue already returns the new value
        // while the table write is still pending.
        Map<String,String> map = getMapByType(type);
        for (Pair<String,String> pair : values) {
            if (pair.second == null) {
                map.remove(pair.first);
            } else {
                map.put(pair.first, pair.second);
            }
        }
        // The whole list, null-valued pairs included, is passed on; saveHashedValsToTable splits
        // it into upserts and deletes.
        getInstance().saveHashedValsToTable(type, values);
    }
    
    public static String getHashedValue(String type, String entity) {
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return null;
        }
        Map<String,String> map = getMapByType(type);
        // Only found values are cached, so an id absent from the table is looked up in the
        // database on every call.
        String res = map.get(entity);
        if (res != null) {
            return res;
        }
        res = getInstance().getHashedValueFromTable(type, entity);
        if (res != null) {
            map.put(entity, res);
        }
        return res;
    }

    /**
     * entityBase is used unchanged as a LIKE pattern, so the caller supplies any wildcard, e.g.
     * "abc%" loads every id starting with "abc". Results are merged into the map; existing entries
     * are kept.
     */
    public static void loadHashedValues(String type, String entityBase) {
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return;
        }
        Map<String,String> map = getMapByType(type);
        Map<String,String> res = getInstance().getHashedValuesFromTable(type, entityBase);
        map.putAll(res);
    }

    /**
     * Loads ids in the half-open text range [entityFrom, entityTo), e.g. "a" to "b" loads every id
     * starting with "a". Results are merged, not replaced.
     */
    public static void loadHashedValues(String type, String entityFrom, String entityTo) {
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return;
        }
        Map<String,String> map = getMapByType(type);
        Map<String,String> res = getInstance().getHashedValuesFromTable(type, entityFrom, entityTo);
        map.putAll(res);
    }

    // Lazily creates the in-memory cache for the given hash type
    private static Map<String,String> getMapByType(String type) {
        synchronized (hashedValues) {
            Map<String,String> map = hashedValues.get(type);
            if (map == null) {
                map = Collections.synchronizedMap(new HashMap<>());
                hashedValues.put(type, map);
            }
            return map;
        }
    }

    private String getHashedValueFromTable(String type, String id) {
        return runSingleQuery("Select value from hash_container where type=? and id =?", new String[]{type, id},cursor -> cursor.getString(0));
    }

    private Map<String, String> getHashedValuesFromTable(String type, String entityBase) {
        Map<String,String> res = new HashMap<>();
        runListQuery("Select id, value from hash_container where type=? and id like ?", new String[]{type, entityBase},
            cursor -> {
                res.put(cursor.getString(0), cursor.getString(1));
                return null;
            });
        return res;
    }

    private Map<String, String> getHashedValuesFromTable(String type, String entityFrom, String entityTo) {
        Map<String,String> res = new HashMap<>();
        runListQuery("Select id, value from hash_container where type=? and id >= ? and id < ?", new String[]{type, entityFrom, entityTo},
            cursor -> {
                res.put(cursor.getString(0), cursor.getString(1));
                return null;
            });
        return res;
    }

    private void saveHashedValsToTable(String type, List<Pair<String, String>> values) {
        // Null-valued ids are collected inside the callback and deleted only after the upsert
        // transaction has finished, in a separate transaction.
        List<String> deletingIDs = new ArrayList<>();
        execute(db -> {
            String sql = "insert or replace into hash_container(type, id, value, created) values (?, ?, ?, ?) ";
            try (SQLiteStatement statement = compileStatement(db, sql)) {
                // All upserts commit together; if an exception skips setTransactionSuccessful,
                // endTransaction in the finally block rolls the batch back.
                beginTransaction(db);
                // Every row written by one call gets the same created timestamp.
                long now = System.currentTimeMillis();
                for (Pair<String, String> val : values) {
                    if (val.second != null) {
                        setNullableStringParam(statement, 1, type);
                        statement.bindString(2, val.first);
                        setNullableStringParam(statement, 3, val.second);
                        statement.bindLong(4, now);
                        statement.execute();
                        // Clears the bound parameters so the compiled statement can be reused for
                        // the next pair.
                        statement.clearBindings();
                    } else {
                        deletingIDs.add(val.first);
                    }
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
        if (!deletingIDs.isEmpty()) {
            removeHashedValsToTable(type, deletingIDs);
        }
    }

    public static void removeHashedValue(String type, String val) {
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return;
        }
        // Removes the entry from memory first, then deletes the table row.
        getMapByType(type).remove(val);
        getInstance().removeHashedValsToTable(type, Collections.singletonList(val));
    }

    public static void resetHashedValues(String type) {
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return;
        }
        // Empties the per-type map, then deletes every table row of that type.
        getMapByType(type).clear();
        getInstance().resetHashedVals(type);
    }

    private void removeHashedValsToTable(String type, List<String> deletingIds) {
        execute(db -> {
            String sql = "delete from hash_container where type=? and id=? ";
            try (SQLiteStatement statement = compileStatement(db, sql)) {
                beginTransaction(db);
                for (String id : deletingIds) {
                    setNullableStringParam(statement, 1, type);
                    statement.bindString(2, id);
                    statement.execute();
                    statement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
    }

    private void resetHashedVals(String type) {
        execute(db -> execSQL(db,"delete from hash_container where type='" + type + "'"));
    }

    /**
     * Once a version has been read it stays cached, so only changes made through setDataVersion
     * become visible afterwards.
     */
    public static String getTableVersion(String tableName) {
        String res = tableVersionHash.get(tableName);
        if(res != null) {
            return res;
        }
        res = getInstance().getDataVersion(tableName);
        tableVersionHash.put(tableName, res);
        return res;
    }

    public String getDataVersion(String tableName) {
        String dbValue = runSingleQuery("Select version from data_versions where id = ? ", new String[]{tableName}, cursor -> cursor.getString(0));
        // A table with no version row is reported as "0".
        if(dbValue == null) {
            dbValue = "0";
        }
        return dbValue;
    }

    public void setDataVersion(String tableName, String version) {
        execute(db -> {
            execSQL(db, "insert or replace into data_versions(id, version) values ('" + tableName + "', '" + version + "') ");
            // The cache is refreshed inside the same callback, right after the row is written.
            tableVersionHash.put(tableName, version);
        });
    }

    public void removeSynchFlag(final List<SynchService> synchServices) {
        execute(db -> {
            int changesCnt = runSingleQuery("Select count(*) from company_settings where changed = 1", null, cursor -> cursor.getInt(0));

            // All services' changed flags are cleared in one transaction. An exception is saved
            // rather than rethrown, and the transaction then ends without success, rolling every
            // service back.
            beginTransaction(db);
            try {
                for (SynchService synchService : synchServices) {
                    synchService.getEntityDA().cleanChangedAndInitialJson(db);
                }
                setTransactionSuccessful(db);
            } catch (Exception ex) {
                saveException(ex);
            } finally {
                endTransaction(db);
            }
            changesCnt = runSingleQuery("Select count(*) from company_settings where changed = 1", null, cursor -> cursor.getInt(0));
        });
    }

    /**
     * Returns a two-element list. Slot 0 holds the query cursor, positioned on its first row, or
     * null when there are no rows or an error occurs. Slot 1 holds a one-column cursor containing
     * "Success" or the exception message. The caller owns slot 0 and must close it.
     */
    public ArrayList<Cursor> getData(SQLiteDatabase sqLiteDatabase, String sql){
        String[] columns = new String[] { "mesage" };
        ArrayList<Cursor> alc = new ArrayList<>(2);
        Cursor cursor = null;
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);
        try{

            cursor =  sqLiteDatabase.rawQuery(sql,null);
            matrixCursor.addRow(new Object[] { "Success" });
            alc.set(1,matrixCursor);
            // An empty result cursor is closed here and slot 0 stays null.
            if (cursor != null && cursor.getCount() > 0) {
                alc.set(0,cursor);
                cursor.moveToFirst();
            } else if (cursor != null) {
                cursor.close();
            }
            return alc ;
        } catch (SQLException sqlEx){
            Log.d("printing exception",sqlEx.getMessage()) ;
            // Concatenating with "" turns a null message into the text "null" instead of storing a
            // null cell.
            matrixCursor.addRow(new Object[] { ""+sqlEx.getMessage() });
            alc.set(1,matrixCursor);
            return alc;
        } catch (Exception ex){
            Log.d("printing exception", ex.getMessage()) ;
            matrixCursor.addRow(new Object[] { ""+ex.getMessage() });
            alc.set(1,matrixCursor);
            return alc;
        }

    }
    /**
     * Tries the main writable database first; on SQLiteException it retries the same SQL on the
     * log database, so queries on log-only tables still succeed. Other errors are saved and "" is
     * returned.
     */
    public String executeSelect(String sql) {
        String res = "";
        try {
            res = executeSelect(DBTools.getWritableDatabase(), sql);
        } catch (SQLiteException e) {
            try {
                res = executeSelect(DBTools.getLogDatabase(), sql);
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return res;
    }

    /**
     * "select " is prepended, so the caller passes only the rest of the query. For example,
     * "count(*) from data_versions" with five rows yields "5;\n". Every column value is followed
     * by ";" and every row ends with a newline.
     */
    public String executeSelect(SQLiteDatabase db, String sql) {
        final String[] sres = {""};
        if(!db.isOpen()) {
            sres[0] = "error";
        }
        try (Cursor cursor = db.rawQuery("select " + sql, null)) {
            StringBuilder sb = new StringBuilder();
            cursor.moveToFirst();
            while(!cursor.isAfterLast() ) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    sb.append(cursor.getString(i)).append(";");
                }
                sb.append("\n");
                // Reading stops after the first row that pushes the text past 32000 characters.
                // The text is then cut to exactly 32000, so the last row may be partial.
                if(sb.length() > 32000) {
                    break;
                }
                cursor.moveToNext();
            }
            if(sb.length() > 32000) {
                sb.setLength(32000);
            }
            sres[0] = sb.toString();
        }
        return sres[0];
    }

    /**
     * Runs the caller's statement through execSQL and reports "Update done." once it has executed.
     */
    public String executeUpdateFromExternalPush(String sql) {
        final String[] sres = {""};
        execute(db -> {
            if (!db.isOpen()) {
                sres[0] = "error";
            }
            execSQL(db, sql);
            sres[0] = "Update done." ;
        });
        return sres[0];
            }

    /**
     * Only entries that are BaseSynchDA instances are cleaned; any other DA in the array is
     * skipped.
     */
    public void removeRedundantEntities(BaseDA[] daToDelete) {
        execute(writableDatabase -> {
            for (BaseDA baseDA : daToDelete) {
                if (baseDA instanceof BaseSynchDA) {
                    ((BaseSynchDA) baseDA).removeRedundant(baseDA.getWritableDatabase());
                }
            }
        });
    }

}
