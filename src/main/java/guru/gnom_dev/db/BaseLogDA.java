/*
 * Same data-access contract as BaseDA, but for the separate log database and guarded by its own
 * lock. Transactions go straight to SQLite with no nesting counter. Every step runs under the lock
 * and saves any exception instead of rethrowing it.
 */
package guru.gnom_dev.db;

import android.database.sqlite.SQLiteDatabase;

import rx.functions.Action0;
import rx.functions.Action1;

public abstract class BaseLogDA extends BaseDACore {
    private static final Object LOGDB_LOCK = new Object();

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return DBTools.getLogDatabase();
    }

    @Override
    protected void dropTable() {
        execute(dbA -> execSQL(dbA, "delete from " + getTablename()));
    }

    @Override
    protected void upgradeTable(SQLiteDatabase db, int currentVersion) {
        // Runs the upgrade under the log lock. A failing upgrade is saved rather than thrown.
        execute( () -> upgradeTableTo(db, currentVersion));
    }

    /**
     * Begin, success and end each take the lock separately, so the lock is not held for the whole
     * transaction.
     */
    protected void beginTransaction(SQLiteDatabase dbA) {
        execute( () -> dbA.beginTransaction());
    }

    protected void setTransactionSuccessful(SQLiteDatabase dbA) {
        execute( () -> dbA.setTransactionSuccessful());
    }

    protected void endTransaction(SQLiteDatabase dbA) {
        execute( () -> dbA.endTransaction());
    }

    /**
     * Unlike BaseDA.execute, failures are saved but not written to Log.d.
     */
    protected void execute(Action0 runnable) {
        try {
            synchronized (LOGDB_LOCK) {
                runnable.call();
            }
        } catch (Exception e) {
            BaseDACore.saveException(e);
        }
    }

    protected void execute(Action1<SQLiteDatabase> runnable) {
        try {
            synchronized (LOGDB_LOCK) {
                runnable.call(getWritableDatabase());
            }
        } catch (Exception e) {
            BaseDACore.saveException(e);
        }
    }
}
