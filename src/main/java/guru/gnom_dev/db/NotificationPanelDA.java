/*
 * Stores panel notifications in the panel_notifications SQLite table and reads them back as
 * NotificationPanelEntity objects. Rows are soft-deleted by setting status to -1, per row, per
 * entityId or per type. They are physically removed only by removeDeleted, removeById or
 * removeByEntityId. The table is built by the versioned upgrade steps rather than createTable.
 * Every read goes through getSelectQuery plus getFilledEntity, whose column indexes must stay in
 * step.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NotificationPanelEntity;

import java.util.List;

public class NotificationPanelDA extends BaseDA{
    /**
     * Returns a new accessor on each call; the class holds no fields, so all state lives in the
     * database.
     */
    public static NotificationPanelDA getInstance(){
        return new NotificationPanelDA();
    }

    @Override
    public String getTablename() {
        return "panel_notifications";
    }

    /**
     * Left empty because the table only comes into being through upgradeTableTo: version 932
     * creates it and 933 adds status.
     */
    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 932:
                // id is autoincrement, so inserts never supply it and later rows get larger ids,
                // which the newest-first ordering in getOrderNotifications relies on.
                execSQL(db, "create table panel_notifications (id integer primary key autoincrement, "
                        + "type integer, entityId text, title text, txt text, iconId integer)");
                // Backs the lookups, updates and deletes that filter by entityId.
                execSQL(db, "create index panel_notifications_entityIdx on panel_notifications(entityId)");
                break;
            case 933:
                execSQL(db, "alter table panel_notifications add column status integer");
                break;
        }
    }

    /**
     * This column order fixes indexes 0..6 read in getFilledEntity; a new column must be added at
     * the end of both, or every later index shifted.
     */
    private String getSelectQuery() {
        return "Select p.id, p.type, p.entityId, p.title, p.txt, p.iconId, p.status from panel_notifications p ";
    }

    /**
     * A null or empty list returns without touching the database. One compiled statement is reused
     * for every entity inside a single transaction.
     */
    public void save(final List<NotificationPanelEntity> list) {
        if (list == null || list.size() == 0) return;
        execute(db -> {
            try (SQLiteStatement stmt = compileStatement(db, "INSERT OR IGNORE INTO panel_notifications" +
                    " (type, entityId, title, txt, iconId, status) values(?, ?, ?, ?, ?, ?)")) {
                beginTransaction(db);
                for (NotificationPanelEntity p: list) {
                    stmt.bindLong(1, p.type);
                    setNullableStringParam(stmt, 2, p.entityId);
                    setNullableStringParam(stmt, 3, p.title);
                    setNullableStringParam(stmt, 4, p.text);
                    stmt.bindLong(5, p.iconId);
                    stmt.bindLong(6, p.status);
                    stmt.execute();
                    // Clears bindings so no value from one entity carries into the next.
                    stmt.clearBindings();
                }
                // Reached only after the whole loop, so an exception skips it and endTransaction
                // in finally closes the transaction without marking it successful.
                setTransactionSuccessful(db);
            }
            finally {
                endTransaction(db);
            }
        });
    }

    /**
     * Single-row insert; id is not supplied, so the database assigns the next autoincrement value.
     */
    public void save(NotificationPanelEntity entity) {
        execute(db -> {
            ContentValues cv = new ContentValues();
            cv.put("type", entity.type);
            cv.put("entityId", entity.entityId);
            cv.put("title", entity.title);
            cv.put("txt", entity.text);
            cv.put("iconId", entity.iconId);
            cv.put("status", entity.status);
            db.insert("panel_notifications", null, cv);
        });
    }

    private NotificationPanelEntity getFilledEntity (final Cursor cursor) {
        NotificationPanelEntity result = new NotificationPanelEntity();
        result.id = cursor.getInt(0);
        result.type = cursor.getInt(1);
        result.entityId = cursor.getString(2);
        result.title = cursor.getString(3);
        result.text = cursor.getString(4);
        result.iconId = cursor.getInt(5);
        result.status = cursor.getInt(6);
        return result;
    }

    /**
     * Marks every notification linked to each failed entity as deleted in one transaction; an
     * entity with several notifications gets all of them marked. A null or empty list does
     * nothing.
     */
    public void setDeletedForEntities(List<IEntity> failedEntities) {
        if (failedEntities == null || failedEntities.size() == 0) return;
        execute(db -> {
            try (SQLiteStatement stmt = compileStatement(db, "UPDATE panel_notifications set status = -1 where entityId=?")) {
                beginTransaction(db);
                for (IEntity e: failedEntities) {
                    stmt.bindString(1, e.getId());
                    stmt.execute();
                    stmt.clearBindings();
                }
                setTransactionSuccessful(db);
            }
            finally {
                endTransaction(db);
            }
        });
    }

    /**
     * Returns how many rows were marked. The one-element array carries the count out of the
     * lambda, since a lambda cannot assign a local variable; three matching rows yield 3, none
     * yields 0.
     */
    public int setDeletedByType(int type) {
        int[] result = new int[] {0};
        execute(db -> {
            ContentValues cv = new ContentValues();
            cv.put("status", -1);
            result[0] = db.update("panel_notifications", cv, "type=" + type, null);
        });
        return result[0];
    }

    public void removeById(int id) {
       execute(db -> db.delete("panel_notifications", "id=" + id, null));
    }

    public void removeByEntityId(int entityId) {
        execute(db -> db.delete("panel_notifications", "entityId=" + entityId, null));
    }

    public List<NotificationPanelEntity> getOrderNotifications() {
        // Only types 3 and 4, newest first because id is autoincrement. A row whose status is NULL
        // counts as live, so it matches this query but not getDeletedNotifications.
        return runListQuery(getSelectQuery() + " where ifnull(status, 0)!=-1 and type in (4,3) order by id desc", null, this::getFilledEntity);
    }

    /**
     * Returns -1 when no row has this entityId.
     */
    public int getIdByOrderId(String entityId) {
        return runSingleQuery("select id from panel_notifications where entityId=?", new String[]{entityId},
                -1 , c -> c.getInt(0));
    }

    public NotificationPanelEntity getNotificationByEntityId(String orderId) {
        return runSingleQuery(getSelectQuery() + " where entityId=? ", new String[]{orderId}, this::getFilledEntity);
    }

    /**
     * Lists the soft-deleted rows, exactly the ones removeDeleted would erase.
     */
    public List<NotificationPanelEntity> getDeletedNotifications() {
        return runListQuery(getSelectQuery() + " where status=-1", null, this::getFilledEntity);
    }

    /**
     * Physically removes every row whose status is -1.
     */
    public void removeDeleted() {
        execute(db -> db.delete("panel_notifications", "status=-1", null));
    }

    /**
     * Soft-deletes one row by id; it stays readable through getById until removeDeleted runs.
     */
    public void setDeleted(int id) {
        execute(db -> {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", -1);
            db.update("panel_notifications", contentValues, "id=" + id, null);
        });
    }

    public NotificationPanelEntity getById(int id) {
        return runSingleQuery(getSelectQuery() + " where id=" + id, null, this::getFilledEntity);
    }

}
