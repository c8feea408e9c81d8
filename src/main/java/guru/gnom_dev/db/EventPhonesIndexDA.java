/*
 * Stores phone-index rows in the SQLite table event_phones_index, using BaseSynchDA's generic
 * query and sync helpers. The table comes from upgrade steps, not from createTable. Removal is
 * soft: rows get status -1 and changed 1, and cleanUp later deletes removed rows whose changed is
 * 0. insertOrUpdate writes a batch in one transaction under a class-wide lock, and it may start a
 * sync run when local edits need uploading.
 */
package guru.gnom_dev.db;

import org.json.JSONException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.EventPhonesSynchEntity;
import guru.gnom_dev.network.DataSynchService;

import java.util.List;

public class EventPhonesIndexDA extends BaseSynchDA<EventPhonesSynchEntity> {
    /**
     * Static because getInstance returns a new object on every call, so a per-instance lock would
     * not keep writers apart.
     */
    private static Object synchLock = new Object();
    EventPhonesIndexDA() { }
    public static EventPhonesIndexDA getInstance() { return new EventPhonesIndexDA(); }

    /**
     * Deletes the rows but keeps the table and its index.
     */
    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("delete from event_phones_index");
    }

    /**
     * Left empty because the schema is built only by upgradeTableTo. Version 539 indexes the table
     * that 538 creates, so they must run in that order.
     */
    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {

        switch (version) {
            case 538:
                db.execSQL("create table event_phones_index (id text primary key, clientId text, eventId text, status integer, changed integer, rowversion integer, initialjson" +
                        " text)");
                break;

            case 539:
                // Serves the eventId filter in removeByEventId.
                db.execSQL("create index eventIdx on event_phones_index(eventId)");
                break;
        }

    }

    @Override
    protected String getSelectQuery() {
        // The column order must match the indices 0 to 5 read in getFilledEntity; the changed
        // column is not read back.
        return "Select id, clientId, eventId, status, rowversion, " +
                "initialjson from event_phones_index";
    }

    @Override
    protected EventPhonesSynchEntity getFilledEntity(Cursor c) {
        EventPhonesSynchEntity a = new EventPhonesSynchEntity();
        a.id = c.getString(0);
        a.clientId = c.getString(1);
        a.eventId = c.getString(2);
        a.status = c.getInt(3);
        a.rowVersion = c.getLong(4);
        a.initialJson = c.getString(5);
        return a;
    }

    @Override
    public String getTablename() {
        return "event_phones_index";
    }

    /**
     * Only rows with changed = 2 are returned; rows set to 1, such as those written by
     * removeByEventId, are not.
     */
    public List<BaseSynchEntity> getChanged() {
        return runListQuery(getSelectQuery() + " where changed = 2", null, c-> getFilledEntity(c));
    }

    @Override
    public void insertOrUpdate(List<EventPhonesSynchEntity> items,  Boolean sync) {
        insertOrUpdate(getWritableDatabase(), items, sync);
    }

    /**
     * A null or empty list returns before any logging or locking.
     */
    public void insertOrUpdate(SQLiteDatabase db, List<EventPhonesSynchEntity> items,  Boolean sync) {
        if (items == null || items.size() == 0)
            return;
        Log.d("GNOM_EVENTP", "EventPhonesInsertStart");
        synchronized (synchLock) {
            Log.d("GNOM_EVENTP", "EventPhonesInsertStart1");
            prepareForUpdate(db, sync);

            SQLiteStatement insertOrReplace = db.compileStatement("INSERT OR REPLACE INTO event_phones_index (id, clientId, eventId, " +
                    "status, changed, rowversion, " +
                    "initialjson) values(?, ?, ?, ?, ?, ?, ?)" );

            boolean needSynch = false;
            beginTransaction(db);
            try {
                long currentTime = System.currentTimeMillis();
                // Fallback ids are seconds of the batch time, bumped per row: at 5000 ms, three
                // id-less rows get "5", "6" and "7".
                long updatedId = currentTime/1000;
                for(EventPhonesSynchEntity a : items) {
                    if (a.id == null)
                    {
                        a.id =  "" + (updatedId);
                        setInitialJson(a);
                        updatedId++;
                    }
                    // The merge result is stored as the row's changed flag. A sync run is
                    // requested only for local writes (sync null) whose result is 1.
                    int changed = getMergedEntity(a, sync);

                    if (!needSynch && sync == null && changed == 1)
                        needSynch = true;

                    insertOrReplace.bindString(1, a.id);
                    insertOrReplace.bindString(2, a.clientId);
                    insertOrReplace.bindString(3, a.eventId);
                    insertOrReplace.bindLong(4, a.status);
                    insertOrReplace.bindLong(5, changed);
                    // A changed row gets the batch time as its version; otherwise its loaded
                    // rowVersion is written back unchanged.
                    if (changed > 0) {
                        a.rowVersion =currentTime;
                    }
                    insertOrReplace.bindLong(6, a.rowVersion);

                    // initialJson is refreshed for local writes and sync true, and stored as it is
                    // when sync is false.
                    if (sync == null || sync) {
                        setInitialJson(a);
                    }
                    setNullableStringParam(insertOrReplace, 7, a.initialJson);

                    insertOrReplace.execute();
                    insertOrReplace.clearBindings();
                }
                setTransactionSuccessful(db);
            }
            finally {
                // Because this runs in finally, a sync run can start even if a later row threw
                // after needSynch was set.
                endTransaction(db);
                insertOrReplace.close();
                if (needSynch) {
                    DataSynchService.start(getContext());
                }
            }
        }
        Log.d("GNOM_EVENTP", "EventPhonesInsertStartDone");

    }

    @Override
    public Class<EventPhonesSynchEntity> getEntityClass() {
        return EventPhonesSynchEntity.class;
    }

    /**
     * The delete runs after the helper, so it sees whatever changed values the helper leaves. Only
     * removed rows with changed 0 are dropped.
     */
    public void cleanUp() throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        cleanChangedAndInitialJson(db);
        db.execSQL(" delete from event_phones_index where status = -1 AND changed = 0");
    }

    public void removeByEventId(String eventId) {
        final SQLiteDatabase db = getWritableDatabase();
        // The eventId is bound as a parameter. Matching rows stay in the table until cleanUp
        // deletes them.
        db.execSQL(" update event_phones_index set status = -1, changed = 1 where eventId = ?", new String[] {eventId});
    }
}
