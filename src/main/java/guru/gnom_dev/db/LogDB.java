/*
 * Manages the separate "gnomguru_log.db" database in the same way as GnomDB: its schema version is
 * the app version code, and its tables are built by replaying numbered steps for the error, track
 * and internal log objects listed below.
 */
package guru.gnom_dev.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import guru.gnom_dev.misc.GUIUtils;

public class LogDB extends SQLiteOpenHelper {
    public static final int LAST_DB_CHANGE_APP_VERSION = 722;
    public static final int DB_VERSION_MIN = 2;

    private static final Object createSynchObject = new Object();

    /**
     * These instances are created here directly, separate from any instance that getInstance
     * returns.
     */
    private static final BaseDACore[] DAInstances = new BaseDACore[]{
            new ErrorDA(),
            new TrackDA(),
            new InternalLogDA()
    };

    public LogDB(Context context) {
        super(context, "gnomguru_log.db", null, GUIUtils.getApplicationVersionCode());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (createSynchObject) {
            for(int i = 0; i < DAInstances.length; ++i) {
                DAInstances[i].createTable(db);
            }

            // A new database runs every step after DB_VERSION_MIN up to the current version.
            onUpgrade(db, DB_VERSION_MIN, GUIUtils.getApplicationVersionCode());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("GG upd", "UPGRADE DB oldVersion=" + oldVersion + " - newVersion=" + newVersion);

        for (int newVer = oldVersion + 1; newVer <= newVersion; ++newVer) {
            for(int i = 0; i < DAInstances.length; ++i) {
                // Calls upgradeTableTo directly for each version, in list order.
                DAInstances[i].upgradeTableTo(db, newVer);
            }
        }
    }

}
