/*
 * Stores error records and events in the "errors" table of the log database and reads them back.
 * saveError and saveEvent each build a row and insert it inside execute. getErrors reads the rows
 * with the rowid as entity id, and clearData deletes the rows of a given list by that id.
 * saveError(Throwable) also prints the trace, prefixes the message with the device id and reports
 * the failure through TrackUtils. executeSelect runs a select over the same connection and returns
 * the rows as text.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ErrorSynchEntity;
import guru.gnom_dev.misc.GUIUtils;

import java.util.List;

public class ErrorDA extends BaseSynchLogDA<ErrorSynchEntity> {

    /**
     * Returns a new instance on each call; nothing is shared between instances here.
     */
    public static ErrorDA getInstance() {
        return new ErrorDA();
    }

    @Override
    public String getTablename() {
        return "errors";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion){

        // LogDB.onUpgrade calls this once per version in turn, so the table is created only when
        // the step for version 1157 is reached.
        switch (newVersion) {
            case 1157:
                // The inserts in this class never fill id, so rows are addressed through the
                // implicit rowid, as getSelectQuery and clearData do.
                execSQL(db, "create table errors (id primary key, appversion integer, type text, message text, callstack text)");
                break;
        }
    }

    @Override
    public void insertOrUpdate(List<ErrorSynchEntity> dataFromServer, Boolean canRewriteClientChanges) {

    }

    /**
     * Stores an empty callstack rather than null.
     */
    public void saveError(String type, String message) {
        saveError(type, message, "");
    }

    public void saveError(String type, String message, String callstack) {
        execute(db -> {
            ContentValues values = new ContentValues();
            values.put("type", type);
            // appversion comes from the running app here, while saveEvent takes it from the
            // caller.
            values.put("appversion", GUIUtils.getApplicationVersionCode());
            values.put("message", message);
            values.put("callstack", callstack);

            db.insert(getTablename(), null, values);
        });
    }

    public void saveEvent(String type, String callstack, int appVersion, String message) {
        execute(db -> {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("appversion", appVersion);
            values.put("message", message);
            values.put("callstack", callstack);

            db.insert(getTablename(), null, values);
        });
    }

    public void saveError(Throwable t, String description_optional) {
        // "; " is appended only when a description is given, so the message reads "device:desc;
        // text" or just "device:text".
        String problemDescription = description_optional;
        if (!TextUtils.isEmpty(description_optional))
            problemDescription = description_optional + "; ";

        // The trace is printed before the try block, so it is logged even if storing the record
        // fails.
        t.printStackTrace();
        // Any exception while building, storing or tracking the record is caught below and only
        // printed, so this method does not throw back to the caller.
        try {
            ContentValues values = new ContentValues();
            values.put("type", t.getClass().getName());
            int versionCode = GUIUtils.getApplicationVersionCode();
            values.put("appversion", versionCode);
            // For example, device "D1", description "sync" and exception message "timeout" give
            // "D1:sync; timeout"; a null exception message is appended as the text "null".
            values.put("message",DeviceServices.getDeviceId() + ":" + problemDescription + t.getMessage());
            String callstack = getCustomStackTrace(t);
            // A trace longer than 3000 characters is cut to its first 2999 characters.
            if (null != callstack && callstack.length() > 3000)
                callstack = callstack.substring(0,2999);
            values.put("callstack", callstack);

            execute(db -> db.insert(getTablename(), null, values));

            int sdk = Build.VERSION.SDK_INT;
            // The tracked text carries the app version and SDK level instead of the device id,
            // e.g. version 1200 on SDK 33 gives "1200:33 sync; timeout".
            TrackUtils.onAction(DBTools.getContext(), "InternalError", "msg", versionCode + ":" + sdk + " " + problemDescription + t.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getSelectQuery() {
        return "Select rowid, type, appversion, message, callstack from errors";
    }

    @Override
    protected ErrorSynchEntity getFilledEntity(Cursor cursor) {
        ErrorSynchEntity entity = new ErrorSynchEntity();

        // A failed column read is ignored and the partly filled entity is still returned.
        try{
            // id holds the rowid as a string, which clearData later passes back to delete exactly
            // this row.
            entity.id = cursor.getString(0);
            entity.type = cursor.getString(1);
            entity.appVersion = cursor.getInt(2);
            entity.message = cursor.getString(3);
            entity.callStack = cursor.getString(4);
        } catch (Exception e) {  }

        return entity;
    }

    public List<BaseSynchEntity> getErrors() {
        return runListQuery(getSelectQuery(), null, this::getFilledEntity);
    }

    @Override
    public Class<ErrorSynchEntity> getEntityClass() {
        return ErrorSynchEntity.class;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    /**
     * Deletes one row per entity by rowid, and all of the deletes run within a single execute
     * call.
     */
    public void clearData(List<BaseSynchEntity> sent) {
        execute(db -> {
            for (BaseSynchEntity entity : sent)
                db.delete(getTablename(), "rowid = ?", new String[]{entity.getId()});
        });
    }

    /**
     * Returns "" for null; otherwise returns the full stack trace text from the framework's Log
     * utility.
     */
    public static String getCustomStackTrace(Throwable t) {
        if (t == null)
            return "";

        return Log.getStackTraceString(t);
    }

    @Override
    public void cleanUp() {
    }

    /**
     * "select " is prefixed to sql, so callers pass only the rest, e.g. "count(*) from errors".
     * Each row becomes one line, with every column value followed by ";".
     */
    public String executeSelect(String sql) {
        // A one-element array lets the lambda passed to execute hand its result back.
        final String[] result = {""};

        execute(db -> {
            if (!db.isOpen())
                result[0] = "error";

            try (Cursor dbCursor = db.rawQuery("select " + sql, null)) {
                StringBuilder sb = new StringBuilder();
                dbCursor.moveToFirst();
                while (!dbCursor.isAfterLast()) {

                    // A null column value is appended as the text "null".
                    for (int i = 0; i < dbCursor.getColumnCount(); i++)
                        sb.append(dbCursor.getString(i)).append(";");
                    sb.append("\n");
                    // Reading stops once the text passes 32000 characters; the last row can push
                    // it past that limit, so the text is cut to exactly 32000 below.
                    if (sb.length() > 32000)
                        break;
                    dbCursor.moveToNext();
                }
                if (sb.length() > 32000)
                    sb.setLength(32000);
                result[0] = sb.toString();
            }
        });

        return result[0];
    }
}
