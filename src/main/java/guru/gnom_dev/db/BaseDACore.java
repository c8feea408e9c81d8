/*
 * Query helpers shared by the data-access classes: string binding that maps null-like values,
 * single-value, existence and list queries driven by a cursor-mapping function, and a
 * table-existence check. Subclasses supply the database, table name and schema hooks. The query
 * helpers return a default or an empty result when the database is closed, and close their cursor
 * in a finally block.
 */
package guru.gnom_dev.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public abstract class BaseDACore {
    protected Context getContext()
    {
        return DBTools.getContext();
    }

    /**
     * Both null and the literal text "null" are stored as an empty string. Positions are 1-based,
     * as SQLiteStatement requires.
     */
    public static void setNullAsEmptyStringParam(SQLiteStatement statement, int position, String value) {
        if (value == null || "null".equals(value))
            value = "";
        statement.bindString(position, value);
    }

    /**
     * null, the text "null" and "" all become SQL NULL.
     */
    public static void setNullableStringParam(SQLiteStatement statement, int position, String value) {
        if (value == null || "null".equals(value) || "".equals(value)) {
            statement.bindNull(position);
        } else {
            statement.bindString(position, value);
        }
    }

    public abstract String getTablename();

    public boolean anyRow()
    {
        // Rows with status -1 are ignored, so the result is true only if some row has another
        // status.
        String q = "select rowid from " + getTablename() + " where status != -1 limit 1";
        String value = runSingleQuery(q, null, cursor -> cursor.getString(0));
        return  value!= null;
    }
    public final int getChanged(String id)
    {
        String q = "select changed from " + getTablename() + " where id=?";
        // Returns 0 when the id is not found or the query fails.
        return runSingleQuery(q, new String[]{id}, 0, cursor -> cursor.getInt(0));
    }

    public <T> T runSingleQuery(String sql, String[] params, Func1<Cursor, T> itemHandler) {
        return runSingleQuery(sql, params, null, itemHandler);
    }

    public <T> T runSingleQuery(String sql, String[] params, T defaultValue, Func1<Cursor, T> itemHandler) {
        return runSingleQuery(getWritableDatabase(), sql, params, defaultValue, itemHandler);
    }

    /**
     * Only the first row reaches itemHandler. Query and handler exceptions are saved and the
     * default is returned.
     */
    public <T> T runSingleQuery(SQLiteDatabase db, String sql, String[] params, T defaultValue, Func1<Cursor, T> itemHandler) {
        if (!db.isOpen())
            return defaultValue;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, params);
            if (cursor != null && cursor.moveToFirst())
                return itemHandler.call(cursor);
            else
                return defaultValue;
        } catch (Exception e) {
            BaseDACore.saveException(e);
            return defaultValue;
        } finally {
            close(cursor);
        }
    }

    public boolean anyRow(String sql, String[] params) {
        return anyRow(getWritableDatabase(), sql, params);
    }

    public boolean anyRow(SQLiteDatabase db, String sql, String[] params) {
        // Unlike runSingleQuery, an exception from rawQuery is not caught here and reaches the
        // caller.
        if (!db.isOpen())
            return false;
        Cursor cursor = db.rawQuery(sql, params);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            } else
                return false;
        } finally {
            close(cursor);
        }
    }

    public <T> List<T> runListQuery(String sql, String[] params, Func1<Cursor, T> itemHandler) {
        return runListQuery(getWritableDatabase(), sql, params, itemHandler);
    }

    public <T> List<T> runListQuery(SQLiteDatabase db, String sql, String[] params, Func1<Cursor, T> itemHandler) {
        if (!db.isOpen())
            return new ArrayList<>();
        // rawQuery sits outside the try, so its exceptions propagate. A failure while mapping
        // stops the loop and returns the rows collected so far.
        Cursor cursor = db.rawQuery(sql, params);
        List<T> result = new ArrayList<>();
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                result.add(itemHandler.call(cursor));
        } catch (Exception e) {
            BaseDACore.saveException(e);
        } finally {
            close(cursor);
        }
        return result;
    }

    private void close(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    public boolean isTableExists(String tableName, SQLiteDatabase db) {
        // Looks the name up in sqlite_master. Any matching row means the table exists.
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(tableName)});
        try {
            if (cursor != null) {
                return cursor.getCount() > 0;
            }
        } finally {
            close(cursor);
        }
        return false;
    }

    public boolean isTableExists(String tableName) {
        return isTableExists(tableName, getWritableDatabase());
    }

    protected abstract SQLiteDatabase getWritableDatabase();

    protected abstract void dropTable();

    protected abstract void upgradeTable(SQLiteDatabase db, int currentVersion);

    protected abstract void upgradeTableTo(SQLiteDatabase db, int currentVersion);

    protected abstract void createTable(SQLiteDatabase db);

    /**
     * Every error is recorded, and a full disk also shows a long toast to the user.
     */
    protected static void saveException(Exception e) {
        ErrorServices.save(e);
        if (e instanceof SQLiteFullException)
            GUIUtils.makeToast(DBTools.getContext(), "Failed, out of Disc space", Toast.LENGTH_LONG);
    }

    protected void execSQL(SQLiteDatabase db, String sql) {
        execSQL(db, sql, new String[0]);
    }

    /**
     * Each statement is logged before it runs.
     */
    protected void execSQL(SQLiteDatabase db, String sql, Object[] params) {
        Log.d("GNOM_DB", " Exec: " + sql);
        db.execSQL(sql, params);
    }

    protected SQLiteStatement compileStatement(SQLiteDatabase db, String statement) {
        return db.compileStatement(statement);
    }

}
