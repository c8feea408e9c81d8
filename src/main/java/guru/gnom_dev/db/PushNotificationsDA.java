/*
 * Persists push notifications in push_notifications and reads them back by type or id. savePush
 * assigns ids from the clock, guarded by a static counter so they keep increasing across all
 * instances. getById treats 0 as no id, and remove deletes by the entity's id.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.PushEntity;

public class PushNotificationsDA extends BaseDA {

    public static PushNotificationsDA getInstance(){
        return new PushNotificationsDA();
    }

    @Override
    public String getTablename() {
        return "push_notifications";
    }

    @Override
    protected void createTable(SQLiteDatabase db) {   }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
       switch (newVersion) {
           case 75:
               execSQL(db, "create table push_notifications (id primary key, type integer, noteId integer, message text, target_activity text, target_id text, result_post text, actionTitle text)");
               break;
           case 879:
               execSQL(db, "alter table push_notifications add column description text");
               break;
       }
    }

    private String getSelectQuery() {
        return "Select p.id, p.type, p.noteId, p.message, p.description, p.target_activity, p.target_id, p.result_post, p.actionTitle from push_notifications p ";
    }

    /**
     * Shared by every instance, since getInstance creates a new object per call; it holds the last
     * id handed out in this process.
     */
    private static long lastUsedId = 0;

    public void savePush(PushEntity entity) {
        // Only an unsaved entity (id 0) gets a new id. Math.max keeps ids strictly increasing
        // within one millisecond: two saves at now = 1000 get 1000 and 1001, and a third at 1000
        // gets 1002.
        if (entity.id == 0) {
            long now = System.currentTimeMillis();
            entity.id = lastUsedId = Math.max(lastUsedId + 1, now);
        }
        execute(db -> {
            ContentValues cv = new ContentValues();
            cv.put("id", entity.id);
            cv.put("type", entity.type);
            cv.put("noteId", entity.noteId);
            cv.put("message", entity.message);
            cv.put("description", entity.description);
            cv.put("target_activity", entity.targetActivity);
            cv.put("target_id", entity.targetId);
            cv.put("result_post", entity.resultPost);
            cv.put("actionTitle", entity.actionTitle);
            db.insert("push_notifications", null, cv);
        });
    }

    /**
     * Indexes follow getSelectQuery's column order, where description sits at index 4 though the
     * table gained it last.
     */
    private PushEntity getFilledEntity (final Cursor cursor) {
        PushEntity result = new PushEntity();
        result.id = cursor.getLong(0);
        result.type = cursor.getInt(1);
        result.noteId = cursor.getInt(2);
        result.message = cursor.getString(3);
        result.description = cursor.getString(4);
        result.targetActivity = cursor.getString(5);
        result.targetId = cursor.getString(6);
        result.resultPost = cursor.getString(7);
        result.actionTitle = cursor.getString(8);
        return result;
    }

    public PushEntity getNotificationByType(int messageType) {
        // Ordered by id ascending, so the earliest-saved notification of that type comes first.
        return runSingleQuery(getSelectQuery() + " where type= " + messageType + " order by id", null, this::getFilledEntity);
    }

    public PushEntity getById (long id) {
        // 0 is the id of an unsaved entity, so no query is made.
        if (id == 0) {
            return null;
        }
        return runSingleQuery(getSelectQuery() + " where id=" + id + " order by id", null, this::getFilledEntity);
    }

    public void remove(PushEntity current) {
        // A null entity does nothing.
        if(current == null){
            return;
        }
        execute(db -> db.delete("push_notifications", "id=" + current.id, null));
    }

}
