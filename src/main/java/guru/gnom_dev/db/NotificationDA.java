/*
 * Keeps scheduled notifications in SQLite, keyed by id, with a start time in milliseconds and the
 * owning entity's id stored in the bookingId column. save writes only notifications that start now
 * or later. Readers rebuild entities through getFilledEntity from the fixed column order of
 * getSelectNotificationsQuery. Time-based queries split rows into due ones (startDt at or before a
 * given time) and upcoming ones.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationDA extends BaseDA {
    public static NotificationDA getInstance() {
        return new NotificationDA();
    }

    @Override
    public String getTablename(){
        return "notifications";
    }

    @Override
    protected void createTable(SQLiteDatabase writeDatabase) {
        execSQL(writeDatabase,"create table notifications (id text primary key, fData text, startDt integer, bookingId text, textToSend text)");
        execSQL(writeDatabase,"create index notifications_bookingId_idx on notifications(bookingId)");
        execSQL(writeDatabase,"create index notifications_startDt_idx on notifications(startDt)");
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase writeDatabase, int newVersion) {
        // Each case adds one column for its schema version. createTable makes only the first five
        // columns, so event_type, entityType and extras exist only after these upgrades have run.
        switch (newVersion){
            case 150:
                execSQL(writeDatabase,"alter table notifications add column event_type integer");
                break;
            case 958:
                execSQL(writeDatabase,"alter table notifications add column entityType integer");
                break;
            case 1125:
                execSQL(writeDatabase,"alter table notifications add column extras text");
                break;
        }
    }

    public List<NotificationEntity> getNotificationsByBookingId(String bookingId) {
        if (bookingId == null) {
            return new ArrayList<>();
        }
        return runListQuery(getSelectNotificationsQuery() + " where bookingId = ? order by id", new String[]{bookingId}, this::getFilledEntity);
    }

    public NotificationEntity getById(String id) {
        if (id == null) {
            return null;
        }
        return runSingleQuery(getSelectNotificationsQuery() + " where id = ? ", new String[]{id}, this::getFilledEntity);
    }

    public void save(NotificationEntity entity) {
        if (entity == null) return;
        final long currentMillis = System.currentTimeMillis();

        // startDt is compared with System.currentTimeMillis, so it is in milliseconds. A
        // notification whose start time has already passed is not saved and, if it had no id, is
        // not given one.
        if (entity.startDt < currentMillis){
            return;
        }

        if (entity.id == null) {
            entity.id = MathUtils.getNewUUID();
        }
        // The entity id is written into bookingId and the type into event_type. INSERT OR REPLACE
        // overwrites any row that has the same id.
        execute(db -> execSQL(db, "Insert OR Replace into notifications(id, fData, startDt, entityType, bookingId, textToSend, event_type, extras) values (?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{entity.id, entity.getFData(), entity.startDt, entity.entityType, entity.getEntityId(), entity.getTextToSend(), entity.type, entity.getExtras()} ));
    }

    public void  deleteByType(int type) {
        execute(db -> execSQL(db, "delete from notifications where event_type = " + type));
    }

    private String getSelectNotificationsQuery(){
        return "Select n.id, n.fData, n.startDt, n.entityType, n.bookingId, n.textToSend, n.event_type, n.extras from notifications n ";
    }

    protected NotificationEntity getFilledEntity(Cursor cursor) {
        final String entId = cursor.getString(0);
        final NotificationEntity entity = new NotificationEntity();
        entity.id = entId;
        entity.fData = cursor.getString(1);
        entity.parseFData();
        entity.startDt = cursor.getLong(2);
        entity.entityType = cursor.getInt(3);
        entity.entityId = cursor.getString(4);
        entity.textToSend = cursor.getString(5);
        // Keeps the type set by parseFData when it is zero or more; only a negative type falls
        // back to the event_type column.
        entity.type = entity.type < 0 ? cursor.getInt(6) : entity.type;
        entity.setExtras(cursor.getString(7));
        return entity;
    }

    public int getNotificationsCount() {
        return runSingleQuery("select count(id) from notifications", null, cursor -> cursor.getInt(0));
    }

    public List<NotificationEntity> getNotificationsToExecute(long currTimeMillis) {
        // Due notifications have startDt at or before the given time and are ordered by id, not by
        // time.
        return runListQuery(getSelectNotificationsQuery() + " where startDt <= " + currTimeMillis + " order by id", null, this::getFilledEntity);
    }

    public List<NotificationEntity> getNotifications(long currTimeMillis) {
        // Upcoming notifications include one starting exactly at the given time, and are ordered
        // by start time.
        return runListQuery(getSelectNotificationsQuery() + " where startDt >= " + currTimeMillis + " order by startDt", null, this::getFilledEntity);
    }

    public List<NotificationEntity> getNotificationsToExecuteByClient(String clientId) {
        // Links a notification to a client through client_booking on bookingId, which holds the
        // stored entity id; no time filter is applied.
        return runListQuery(getSelectNotificationsQuery() +
                "inner join client_booking cb on cb.bookingId = n.bookingId " +
                "where cb.clientId = ? " +
                "order by n.startDt", new String[]{String.valueOf(clientId)}, this::getFilledEntity);
    }

    public void removeOldAndExecuted(long startDt) {
        // The bound is inclusive, the same as in getNotificationsToExecute, so every row that
        // query would return for this time is deleted.
        execute(db -> db.delete("notifications", "startDt <= ?", new String[]{"" + startDt}));
    }

    public long getNearestNotificationTime(long startDt) {
        NotificationEntity entity = runSingleQuery(getSelectNotificationsQuery() + " where startDt > ? order by startDt limit 1", new String[]{"" + startDt}, this::getFilledEntity);
        // Returns 0 when no notification starts strictly after startDt.
        if (entity == null) return 0;
        return entity.startDt;
    }

    public void remove(String entityId){
        execute(db -> execSQL(db, "delete from notifications where id = ?", new String[]{entityId}));
    }

    public void updateExtras(String id, String extras) {
        execute(db -> execSQL(db, "update notifications set extras = ? where id = ? ", new String[]{extras, id}));
    }
}
