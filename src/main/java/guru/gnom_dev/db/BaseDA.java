/*
 * Data-access base for the main database that runs work under one static lock and nests
 * transactions through a process-wide counter. Only the outermost beginTransaction and
 * endTransaction reach SQLite, and setTransactionSuccessful takes effect only at depth 1. Calls
 * must pair: each beginTransaction needs a matching endTransaction, because the counter is shared
 * by every subclass and thread.
 */
package guru.gnom_dev.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import rx.functions.Action0;
import rx.functions.Action1;

public abstract class BaseDA extends BaseDACore {
    private static final Object DBLOCK = new Object();
    /**
     * Current nesting depth of beginTransaction calls across all BaseDA instances. 0 means no
     * transaction is open.
     */
    private static volatile int transactionCounter = 0;

    /**
     * Returns true only on the step from 0 to 1, which is when a real SQLite transaction must
     * start.
     */
    public static  boolean addTransaction()
    {
        synchronized (BaseDA.class)
        {
            transactionCounter++;
            return transactionCounter == 1;
        }
    }

    /**
     * A static synchronized method locks BaseDA.class, the same monitor addTransaction uses. Extra
     * calls below zero are clamped to 0 and still return true.
     */
    public static synchronized boolean removeTransaction()
    {
        transactionCounter--;
        if (transactionCounter <= 0) {
            transactionCounter = 0;
            return true;
        }
        return false;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return DBTools.getWritableDatabase();
    }

    @Override
    protected void dropTable() {
        // Empties the table but keeps its schema.
        execute(dbA -> execSQL(dbA, "delete from " + getTablename()));
    }

    @Override
    protected void upgradeTable(SQLiteDatabase db, int currentVersion) {
        synchronized (DBLOCK) {
            upgradeTableTo(db, currentVersion);
        }
    }

    protected void beginTransaction(SQLiteDatabase dbA) {
        if (!addTransaction()) {
          Log.d("GNOM_DB", "already transacted, passed, " + transactionCounter);
          return;
        }
        Log.d("GNOM_DB", "beginTransaction...");
        dbA.beginTransaction();
        Log.d("GNOM_DB", Thread.currentThread().getId() + " beginTransaction done");
    }

    protected void setTransactionSuccessful(SQLiteDatabase dbA) {
        // Only depth 1 marks success. Example: inside a nested block at depth 2 the call is
        // skipped, so the outermost caller must mark success itself.
        if (transactionCounter != 1) {
            Log.d("GNOM_DB", "setTransactionSuccessful, passed," + transactionCounter);
            return;
        }
        Log.d("GNOM_DB", "setTransactionSuccessful...");
        dbA.setTransactionSuccessful();
        Log.d("GNOM_DB", Thread.currentThread().getId() + " setTransactionSuccessful done");
    }

    protected void endTransaction(SQLiteDatabase dbA) {
        if (!removeTransaction()) {
            Log.d("GNOM_DB", "still transacted, passed, " + transactionCounter);
            return;
        }
        Log.d("GNOM_DB", "endTransaction...");
        dbA.endTransaction();
        Log.d("GNOM_DB", Thread.currentThread().getId() + " endTransaction done");
    }

    /**
     * Failures are recorded and logged, not rethrown, so callers cannot tell a failed action from
     * a successful one.
     */
    protected void execute(Action0 runnable) {
        synchronized (DBLOCK) {
            try {
                runnable.call();
            } catch (Exception e) {
                BaseDACore.saveException(e);
                Log.d("GNOM_DB", "Exception " + e.getMessage());
            }
        }
    }

    protected void execute(Action1<SQLiteDatabase> runnable) {
        synchronized (DBLOCK) {
            try {
                runnable.call(getWritableDatabase());
            } catch (Exception e) {
                BaseDACore.saveException(e);
                Log.d("GNOM_DB", "Exception " + e.getMessage());
            }
        }
    }

    public static void dispose() {
    }
}
