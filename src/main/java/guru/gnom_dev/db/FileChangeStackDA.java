/*
 * Queues file changes in the "filechanges" table, keyed by file path, with status STATUS_NEW or
 * STATUS_DELETE plus a drive file id and a folder id. save adds an entry but keeps any entry
 * already queued for that path. getNext, getAll, hasData, hasId and getCount read the queue as
 * arrays or counts, and delete removes an entry by path.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class FileChangeStackDA extends BaseDA {

    public static final String STATUS_DELETE = "2";
    public static final String STATUS_NEW = "1";

    public static FileChangeStackDA getInstance() {
        return new FileChangeStackDA();
    }

    @Override
    public String getTablename() {
        return "filechanges";
    }

    @Override
    protected void createTable(SQLiteDatabase mapDB) {

    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion){

        switch (newVersion) {
            // The columns fileDriveId and folderId are added by the steps for versions 835 and
            // 1155, so a new database gets them through the same upgrade sequence.
            case 113:
                execSQL(db, "create table filechanges (id primary key, path text, status integer)");
                break;
            case 835:
                execSQL(db, "alter table filechanges add column fileDriveId text");
                break;
            case 1155:
                execSQL(db, "alter table filechanges add column folderId text");
                break;
        }

    }

    /**
     * The path is stored as both the primary key and the path column; because of CONFLICT_IGNORE,
     * a second save for a queued path keeps the first entry's status and ids.
     */
    public void save(String path, String type, String id, String folderId) {
        execute(db -> {
            ContentValues values = new ContentValues();
            values.put("id", path);
            values.put("path", path);
            values.put("status", type);
            values.put("fileDriveId", id);
            values.put("folderId", folderId);

            db.insertWithOnConflict(getTablename(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
        });
    }

    public void delete(String path) {
        execute(db -> db.delete(getTablename(), "id=?", new String[]{path}));
    }

    /**
     * Returns one row with no ordering, as a five-element array; hasData relies on runSingleQuery
     * returning null for an empty table.
     */
    public String[] getNext() {
        return runSingleQuery("select id, path, status, fileDriveId, folderId from " + getTablename() + " LIMIT 1", null, null, this::getFilledEntity);
    }

    public List<String[]> getAll() {
        return runListQuery("select id, path, status, fileDriveId, folderId from " + getTablename(), null, this::getFilledEntity);
    }

    /**
     * The array order is id, path, status, fileDriveId, folderId, matching the select lists above.
     */
    private String[] getFilledEntity(Cursor cursor) {
        return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)};
    }

    public boolean hasData() {
        return runSingleQuery("select id from " + getTablename() + " LIMIT 1", null, null, cursor -> new String[]{cursor.getString(0)}) != null;
    }

    public boolean hasId(String id) {
        return runSingleQuery("select id from " + getTablename() + " where id=?", new String[]{id}, null, cursor -> new String[]{cursor.getString(0)}) != null;
    }

    public int getCount() {
        // count(id) always yields one row, so an empty table gives 0.
        return runSingleQuery("select count(id) from " + getTablename(), null, null, cursor -> cursor.getInt(0));
    }
}
