/*
 * Writes an append-only change journal to the "changes" table, one row per saved entity with its
 * JSON. The caller compiles the insert with prepareSaveStatements(db), calls save any number of
 * times, then releases it with disposeStatements. The table is built only by the 1184 upgrade
 * step, and deleteOld removes rows older than six months.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.misc.DateUtils;

import org.json.JSONException;

//журнал изменений. Изменения не синхронизируются на сервер
public class ChangeJournalDA extends BaseDA {


    public static ChangeJournalDA getInstance() {
        return new ChangeJournalDA();
    }

    @Override
    public String getTablename() {
        return "changes";
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int targetVersion) {
        switch (targetVersion){
            // The 1184 step drops and recreates the table, so every existing journal row is lost
            // at that upgrade.
            case 1184:
                execSQL(db, "drop table if exists " + getTablename());
                execSQL(db, "create table " + getTablename() + " (date integer, entityId text, etype text, changeType integer, value text)");
                break;
        }
    }

    /**
     * Holds the compiled insert between prepareSaveStatements and disposeStatements; while it is
     * null, save does nothing.
     */
    SQLiteStatement stmtSave;
    public void save(long date, int type, BaseSynchEntity e, boolean changesSaved){
        // Without a prepared statement or with a null entity, the call returns silently.
        if (stmtSave != null && e != null) {
            try {
                stmtSave.bindLong(1, date);
                stmtSave.bindString(2, e.getId());
                stmtSave.bindLong(3, type);
                // Binds type to the etype column and changesSaved as 1 or 0 to the changeType
                // column, matching the column order of the insert.
                stmtSave.bindLong(4, changesSaved ? 1 : 0);
                stmtSave.bindString(5, e.toJSON().toString());
                stmtSave.execute();
                stmtSave.clearBindings();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void deleteOld(){
        execute(db -> {
            // Example: a call made in August deletes rows dated before the same moment in
            // February.
            long oldTime = DateUtils.addMonth(System.currentTimeMillis(), -6);
            db.delete(getTablename(), "date<?", new String[]{oldTime+""});
        });
    }

    private String[] getFilledEntity(Cursor cursor) {
        String[] item = new String[5];
        item[0] = cursor.getString(0);
        item[1] = cursor.getString(1);
        item[2] = cursor.getString(2);
        item[3] = cursor.getString(3);
        item[4] = cursor.getString(4);
        return item;
    }

    public ChangeJournalDA prepareSaveStatements(SQLiteDatabase db) {
        stmtSave = compileStatement(db, "Insert into " + getTablename() + "(date, entityId, etype, changeType, value) values (?, ?, ?, ?, ?)");
        return this;
    }


    public void disposeStatements() {
        if (stmtSave != null) {
            stmtSave.close();
            stmtSave = null;
        }
    }
}
