/*
 * Generic helpers that read and bulk-update one column of any table, keyed by an id column;
 * getEntitiesForUpdate returns (id, value) pairs in the same shape that directUpdateValue takes.
 */
package guru.gnom_dev.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.core.util.Pair;

import java.util.List;

public class UtilsDA extends BaseDA {
    /**
     * Table and column names are joined into the SQL text, while ids and values are bound; each
     * pair's first is the id and its second the new value, and isHasChangedFilds also sets changed
     * = 1.
     */
    public void directUpdateValue(String tablename, String idColumn, String fieldName, List<Pair<String, String>> data, boolean isHasChangedFilds) {
        if (data == null || data.size() == 0) return;

        execute((db) -> {

            String changedQuery = isHasChangedFilds ? ", changed = 1" : "";
            String query = "update " + tablename + " set " + fieldName + "=? " + changedQuery + " where " + idColumn + " = ?";
            SQLiteStatement statement = compileStatement(db, query);
            // All updates run in one transaction; if any of them throws, the transaction ends
            // without being marked successful, so none of the rows change.
            beginTransaction(db);
            try {
                for (Pair<String, String> item : data) {
                    statement.bindString(1, item.second);
                    statement.bindString(2, item.first);
                    statement.execute();
                    statement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
                statement.close();
            }
        });
    }

    public List<Pair<String, String>> getEntitiesForUpdate(String tablename, String idColumn, String fieldname, String filter) {
        return runListQuery("select " + idColumn + ", " + fieldname + " from " + tablename + " where " + filter, null, (cursor) -> new Pair<>(cursor.getString(0), cursor.getString(1)));
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
    }

    @Override
    public String getTablename() {
        return null;
    }
}
