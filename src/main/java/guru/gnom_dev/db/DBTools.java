/*
 * Keeps process-wide handles to two SQLite databases in static fields shared by every caller: the
 * main one opened through GnomDB and a log one opened through LogDB. setUp must run first with a
 * Context. It stores the application context and opens both databases once, under LOCK.
 * getWritableDatabase and getLogDatabase hand out those handles and reopen a missing or closed one
 * from its helper. dispose closes everything and clears the fields so a later setUp can open them
 * again.
 */
package guru.gnom_dev.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.util.Log;

import guru.gnom_dev.bl.ErrorServices;

public class DBTools {
    /**
     * Application context saved by setUp and reused when getWritableDatabase rebuilds both
     * databases after a lock error; it is null after dispose.
     */
    private static volatile Context staticContext;
    private static final Object LOCK=new Object();
    private static final DBTools INSTANCE = new DBTools();
    private DBTools(){
    }

    public static DBTools getInstance() {
        return INSTANCE;
    }

    /**
     * Empties every table of the given database, as BaseDA.dropTable empties one: the tables
     * stay, their rows go (UserDA.cleanDatabaseOnUserChange).
     */
    public void dropTables(SQLiteDatabase db) {
        // Leaves out SQLite's own tables and the android_metadata table, so only the app's tables
        // are emptied; each delete runs while the name cursor is still open.
        try (Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%' and name <> 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                db.execSQL("delete from " + cursor.getString(0));
            }
        }
    }
    public static void setUp(Context context) {
        synchronized (LOCK) {
            // Opens only once per cycle: later calls do nothing until dispose has set DATABASE
            // back to null, and a null context leaves everything unopened.
            if (DATABASE == null && context != null) {
                Log.d("GNOM_DB_SETUP", "setUP DB\n" + ErrorDA.getCustomStackTrace(new Exception("DBTools.setUp")));

                staticContext = context.getApplicationContext();
                DBHelper = new GnomDB(staticContext);
                LogDBHelper = new LogDB(staticContext);
                DATABASE = DBHelper.getWritableDatabase();
                LOG_DATABASE = LogDBHelper.getWritableDatabase();
            }
        }
    }

    public static Context getContext(){
        return staticContext;
    }




    public static void dispose() {
        synchronized (LOCK) {
            Log.d("GNOM_DB_SETUP", "Closing DB\n"+ErrorDA.getCustomStackTrace(new Exception("DBTools.dispose")));
            if (DATABASE != null) {
                Log.d("GNOM_DB", "Closing...");
                DATABASE.close();
                // BaseDA.dispose runs only when a main database was open.
                BaseDA.dispose();
                Log.d("GNOM_DB", "Closed");
            }
            else{
                Log.d("GNOM_DB", "Instance is null");
            }
            if (LOG_DATABASE!=null){
                Log.d("GNOM_DB", "Closing Log...");
                LOG_DATABASE.close();
                Log.d("GNOM_DB", "Closed Log");
            }else{
                Log.d("GNOM_DB", "Instance is null");
            }

            if (DBHelper != null) {
                Log.d("GNOM_DB", "GNOM_DB_Helper Closing...");
                DBHelper.close();
                Log.d("GNOM_DB", "GNOM_DB_Helper Closed");
            }
            if (LogDBHelper!=null){
                Log.d("GNOM_DB", "LOG_GNOM_DB_Helper Closing...");
                LogDBHelper.close();
                Log.d("GNOM_DB", "LOG_GNOM_DB_Helper Closed");
            }

            DBHelper = null;
            LogDBHelper=null;
            DATABASE=null;
            LOG_DATABASE=null;
            staticContext=null;
        }
    }
    private static volatile GnomDB DBHelper;
    private static volatile LogDB LogDBHelper;
    private static volatile SQLiteDatabase DATABASE;
    private static volatile SQLiteDatabase LOG_DATABASE;
    public static SQLiteDatabase getWritableDatabase() {
        // A handle that was never opened or has been closed is replaced from DBHelper; if that
        // fails with anything but a lock error, the exception is only logged and the current
        // DATABASE is returned, which may be null or closed.
        if (DATABASE==null || !DATABASE.isOpen()) {
            try {
                if (DATABASE != null) DATABASE.close();
                DATABASE = DBHelper.getWritableDatabase();
            }catch (SQLiteDatabaseLockedException ex){
                Log.d("GNOM_DB", "Try to reopen DB");
                ex.printStackTrace();
                Context context=staticContext;
                try {
                    // On a locked database both databases are torn down and set up again from the
                    // saved context, then this method recurses to return the new handle; an
                    // exception during that rebuild is logged and DATABASE is returned as it
                    // stands.
                    dispose();
                    setUp(context);
                    return getWritableDatabase();
                }catch(Exception e){
                    Log.d("GNOM_DB", "Failed to reopen DB");
                    e.printStackTrace();
                }
            }catch (Exception ex) {
                Log.d("GNOM_DB", "Failed to getWritableDatabase DB");
                ex.printStackTrace();
            }
        }
        return DATABASE;
    }

    public static SQLiteDatabase getLogDatabase() {
        // Same reopen rule as getWritableDatabase, but a lock error is only recorded through
        // ErrorServices, with no rebuild, and LOG_DATABASE is returned as it is.
        if (LOG_DATABASE==null || !LOG_DATABASE.isOpen()) {
            try {
                if (LOG_DATABASE != null) LOG_DATABASE.close();
                LOG_DATABASE = LogDBHelper.getWritableDatabase();
            }catch (SQLiteDatabaseLockedException ex){
                ErrorServices.save(ex);
                ex.printStackTrace();
            }catch (Exception ex) {
                Log.d("GNOM_DB", "Failed to getWritableDatabase DB");
                ErrorServices.save(ex);
                ex.printStackTrace();
            }
        }
        return LOG_DATABASE;
    }
}
