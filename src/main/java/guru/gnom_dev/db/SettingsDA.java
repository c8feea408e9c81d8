/*
 * Keeps company settings as id/value rows in "company_settings", fronted by a static in-memory
 * map. getSetting loads the whole table into the map on first use, then answers from the map and
 * also caches the default for ids missing from the table. setSetting writes one locally edited
 * value with changed = 1 and a fresh rowversion, skipping unchanged values and an older
 * _payStatus; insertOrUpdate writes merged batches and starts the sync service when an upload is
 * flagged. setSettingTemporary and resetSettingTemporary change only the map.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.SettingSynchEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDA extends BaseSynchDA<SettingSynchEntity> {
    /**
     * Not final because resetHash swaps in a new map.
     */
    private static Map<String, String> hashMap = Collections.synchronizedMap(new HashMap<String, String>());
    private static SettingsDA instance = new SettingsDA();
    /**
     * Held only in memory and read and written only through the static accessors.
     */
    private static boolean specialMode;


    public static SettingsDA getInstance() {
        return instance;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table company_settings (id text primary key, value text, changed integer)");
    }

    @Override
    public String getTablename() {
        return "company_settings";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 164:
                // Version 164 flags every stored setting as changed = 1.
                execSQL(db, "UPDATE company_settings set changed = 1");
                break;
            case 243:
                // Adds the rowversion and initialjson columns that getSelectQuery and the writes
                // rely on.
                execSQL(db, "alter table company_settings add column rowversion integer");
                execSQL(db, "alter table company_settings add column initialjson text");
                break;
        }
    }

    public List<BaseSynchEntity> getChangedSettings() {
        // The ids 'v' and 'version' are never returned as changed; each returned row is logged
        // under GNOM_SYNCH with the thread id.
        List<BaseSynchEntity> res = runListQuery(getSelectQuery() + " where changed = 2 AND id != 'v' AND id != 'version'", null, this::getFilledEntity);
        for (BaseSynchEntity ent : res) {
            long localThreadId = Thread.currentThread().getId();
            SettingSynchEntity entity = (SettingSynchEntity) ent;
            Log.d("GNOM_SYNCH", localThreadId + " want to send Setting " + entity.id + ":" + entity.value);
        }
        return res;
    }

    @Override
    protected String getSelectQuery() {
        return "Select id, value, rowversion, initialjson from company_settings ";
    }

    public String getSetting(String id, String defaultValue) {
        // The full load runs while the map is empty, which after a first call happens only after
        // resetHash, since every call ends with a put.
        if (hashMap.size() == 0) fillHashMap();
        // containsKey is used so a cached null value is returned as null rather than re-queried.
        if (hashMap.containsKey(id)) return hashMap.get(id);
        String setting = runSingleQuery("Select value from company_settings where id = ? ", new String[]{id}, null, cursor -> cursor.getString(0));
        if (setting != null)
            defaultValue = setting;
        // The default is cached too, so getSetting("x","a") followed by getSetting("x","b")
        // returns "a" both times when x is not stored.
        hashMap.put(id, defaultValue);
        return defaultValue;
    }

    private void fillHashMap() {
        for (SettingSynchEntity entity : runListQuery("Select id, value from company_settings", null, (cursor) -> new SettingSynchEntity(cursor.getString(0), cursor.getString(1)))) {
            hashMap.put(entity.id, entity.value);
        }
    }

    public HashMap<String, String> getAll() {
        // A copy of the map, holding only ids loaded or cached so far.
        return new HashMap<>(hashMap);
    }

    public void resetHash() {
        // The next getSetting sees an empty map and reloads the whole table.
        hashMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    public void setSettingTemporary(String id, String value) {
        // Changes only the map; nothing is written to the table.
        hashMap.put(id, value);
    }

    public void resetSettingTemporary(String id) {
        // The next getSetting for this id misses the map and reads the table again.
        hashMap.remove(id);
    }

    public void setSetting(String id, String value) {
        // Setting display_name to the localized profile text is recorded as an exception; the
        // write still goes ahead.
        if ("display_name".equals(id) && getContext().getString(R.string.activity_settings_profile_text).equals(value))
            ErrorServices.save(new Exception("Name changed to Профиль"));

        // The comparison uses the stored value, not the in-memory map.
        String existingValue = runSingleQuery("Select value from company_settings where id = ? ", new String[]{id}, null, cursor -> cursor.getString(0));
        if ((value == null && existingValue == null) || (value != null && value.equals(existingValue)))
            return;

        // A stored _payStatus with a larger "t" wins: stored t=20 and new t=10 returns without
        // writing. If either value fails to parse or lacks "t", the write proceeds.
        if ("_payStatus".equals(id) && existingValue != null) {
            try {
                JSONObject newStatus = new JSONObject(value);
                JSONObject existingStatus = new JSONObject(existingValue);
                long t1 = newStatus.getLong("t");
                long t2 = existingStatus.getLong("t");
                if (t2 > t1) return;
            } catch (JSONException e) {
            }
        }

        execute((db) -> {
            try (SQLiteStatement statement = compileStatement(db, "INSERT OR REPLACE INTO company_settings (id, value, changed, rowversion) values(?, ?, ?, ?)")) {
                // Logs the old and new value through InternalLogDA.
                InternalLogDA.getInstance().insert("SettingSet:" + id, existingValue + "->" + value);
                long localThreadId = Thread.currentThread().getId();
                Log.d("GNOM_SYNCH", localThreadId + " Save Setting2 " + id + ":" + value + ";" + 1);
                beginTransaction(db);
                try {
                    statement.bindString(1, id);
                    setNullableStringParam(statement, 2, value);
                    // Local edits are always flagged changed = 1 and stamped with the current
                    // time. INSERT OR REPLACE rewrites the whole row, so initialjson is not kept.
                    statement.bindLong(3, 1);
                    statement.bindLong(4, System.currentTimeMillis());
                    statement.execute();
                    statement.clearBindings();
                    setTransactionSuccessful(db);
                    // The map is updated after success is set, before the transaction ends.
                    hashMap.put(id, value);
                } finally {
                    endTransaction(db);
                }
            }
        });

        //отсылка измененных настроек
        if (existingValue != null && !"geo".equals(id)) {
            // A tracking event is sent only when a prior value existed and the id is not "geo";
            // both values are cut to 100 characters.
            TrackUtils.onActionSpecial(this, "ChangeSetting", id, TextUtilsExt.cutToLength(existingValue, 100) + "->" + TextUtilsExt.cutToLength(value, 100));
        }
    }

    @Override
    protected SettingSynchEntity getFilledEntity(Cursor cursor) {
        // Indexes follow the column order of getSelectQuery.
        SettingSynchEntity entity = new SettingSynchEntity();
        entity.id = cursor.getString(0);
        entity.value = cursor.getString(1);
        entity.rowVersion = cursor.getLong(2);
        entity.initialJson = cursor.getString(3);
        return entity;
    }


    @Override
    public void insertOrUpdate(final List<SettingSynchEntity> entities, Boolean useCurrentRowVersion) {
        if (entities == null || entities.isEmpty()) return;

        final boolean[] hasUploads = new boolean[]{false};
        // Read once before the database work; when true, each synced value is also logged to
        // InternalLogDA.
        final boolean first_dataload_done = ExtendedPreferences.getBool("first_dataload_done", false);
        execute((db) -> {
            prepareForUpdate(db, useCurrentRowVersion);
            try (SQLiteStatement statement = compileStatement(db, "INSERT OR REPLACE INTO company_settings (id, value, changed, rowversion, initialjson) values(?, ?, ?, ?, ?)")) {
                beginTransaction(db);
                try {
                    long curTime = System.currentTimeMillis();
                    for (SettingSynchEntity entity : entities) {
                        int upload = getMergedEntity(entity, useCurrentRowVersion);
                        // A row counts toward starting sync only when useCurrentRowVersion is null
                        // and the merge returned 1.
                        hasUploads[0] = hasUploads[0] || (useCurrentRowVersion == null && upload == 1);
                        long localThreadId = Thread.currentThread().getId();
                        Log.d("GNOM_SYNCH", localThreadId + " Save Setting " + entity.id + ":" + entity.value + ";" + useCurrentRowVersion);
                        statement.bindString(1, entity.id);
                        setNullableStringParam(statement, 2, entity.value);
                        statement.bindLong(3, upload);
                        if (upload > 0) {
                            entity.rowVersion = curTime;
                        }
                        statement.bindLong(4, entity.rowVersion);
                        // The initialJson snapshot is refreshed unless useCurrentRowVersion is
                        // false.
                        if (useCurrentRowVersion == null || useCurrentRowVersion) {
                            setInitialJson(entity);
                        }
                        setNullableStringParam(statement, 5, entity.initialJson);
                        statement.execute();
                        if (first_dataload_done)
                            InternalLogDA.getInstance().insert("SettingSet:" + entity.id, "Synch:->" + entity.value);
                        // The map is updated per row before the transaction commits; there is no
                        // catch, so an exception propagates after endTransaction rolls back.
                        hashMap.put(entity.id, entity.value);
                        statement.clearBindings();
                    }
                    setTransactionSuccessful(db);
                } finally {
                    endTransaction(db);
                }
            }
        });

        if (hasUploads[0]) DataSynchService.start(getContext());

    }

    @Override
    public Class<SettingSynchEntity> getEntityClass() {
        return SettingSynchEntity.class;
    }

    @Override
    public void removeRedundant(SQLiteDatabase db) {

    }

    public void setAllUpdated(String like) {
        execute((db) -> {
            // The argument is used as a table name, and every row of that table is flagged changed
            // = 1.
            execSQL(db, "update " + like + " set changed=1");
        });
    }

    @Override
    public boolean MergeEnities(BaseSynchEntity localEnt, BaseSynchEntity remoteEnt, boolean localEntIsProtected2) throws JSONException {
        // _payStatus returns false without calling the base merge; every other id uses the base
        // merge.
        if ("_payStatus".equals(localEnt.getId())) return false;
        return super.MergeEnities(localEnt, remoteEnt, localEntIsProtected2);
    }

    public static void setSpecialMode(boolean b) {
        specialMode = b;
    }

    public static boolean isSpecialMode() {
        return specialMode;
    }
}
