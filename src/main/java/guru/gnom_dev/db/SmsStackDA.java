/*
 * Keeps a SQLite queue of outgoing SMS messages in the sms_stack table. The table is built by
 * BaseDA's versioned upgrade steps rather than by createTable. Either save overload inserts a row
 * with a 24-hour expiry. getNext reads the row with the lowest rowid, getListForClient reads rows
 * for one phone or for all phones, and delete or deleteOld remove rows. getCount purges expired
 * rows before counting, so hasData sees only unexpired messages. getFilledEntity maps the shared
 * five-column select order into an SmsEntity.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.SmsEntity;

import java.util.List;
import java.util.UUID;

public class SmsStackDA extends BaseDA {

    public static SmsStackDA getInstance() {
        return new SmsStackDA();
    }

    /**
     * createTable is empty: the table appears only in upgrade step 77, and steps 127 and 347 later
     * add the expire and bookingId columns.
     */
    @Override
    protected void createTable(SQLiteDatabase db) {
    }

    @Override
    public String getTablename() {
        return "sms_stack";
    }

    protected void dropTable(SQLiteDatabase db) {
        // Clears the rows but keeps the table, so the columns added by the upgrades stay in place.
        db.execSQL("delete from sms_stack");
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int upgradeTo) {
        switch (upgradeTo) {
            case 77:
                db.execSQL("create table sms_stack (id primary key, message text, phone text, tries integer)");
                break;
            case 127:
                db.execSQL("alter table sms_stack add column expire integer");
                break;
            case 347:
                db.execSQL("alter table sms_stack add column bookingId text");
                break;
        }
    }

    // Добавляем сообщение в стек
    public void save(SmsEntity smsEntity) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Keeps the caller's id when one is set, otherwise generates a random UUID.
        values.put("id", (smsEntity.id == null ? UUID.randomUUID().toString() : smsEntity.id));
        values.put("phone", smsEntity.phone);
        values.put("bookingId", smsEntity.bookingId);
        values.put("message", smsEntity.message);
        values.put("tries", smsEntity.tries);
        // Expiry is the current time plus 86,400,000 ms (24 hours), which still fits in an int.
        values.put("expire", System.currentTimeMillis() + 1000 * 60 * 60 * 24);

        // This is a plain insert, so a duplicate id makes insert return -1 and leaves the existing
        // row unchanged.
        db.insert("sms_stack", null, values);
    }

    /**
     * Unlike the entity overload, this one always generates a new UUID for the row.
     */
    public void save(String phone, String message, String bookingId, int tries) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        values.put("phone", phone);
        values.put("bookingId", bookingId);
        values.put("message", message);
        values.put("tries", tries);
        values.put("expire", System.currentTimeMillis() + 1000 * 60 * 60 * 24);

        db.insert("sms_stack", null, values);
    }

    // Удаляем сообщение по id (используем когда сообщение успешно ушло на смс шлюз)
    public void delete(String smsId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(getTablename(), "id=?", new String[]{smsId});
    }

    // Удаляем просроченные сообщения
    public void deleteOld() {
        SQLiteDatabase db = getWritableDatabase();
        // Removes rows whose expire lies in the past; a row with a NULL expire fails the
        // comparison and is kept.
        db.delete(getTablename(), "expire < " + System.currentTimeMillis(), null);
    }

    // Берем следующее сообщение
    public SmsEntity getNext() {
        // Ordering by rowid ascending returns the earliest inserted row that is still in the
        // table.
        String SELECT_QUERY = "select id, phone, bookingId, message, tries from sms_stack order by rowid asc LIMIT 1";
        return this.runSingleQuery(
                SELECT_QUERY,
                null,
                null,
                cursor -> getFilledEntity(cursor));
    }

    // Берем сколько сообщений
    public int getCount() {
        //Удаляем просроченные сообщения
        deleteOld();

        // Runs after deleteOld, so expired rows are not counted.
        String SELECT_QUERY = "select count(id) from sms_stack";
        return this.runSingleQuery(
                SELECT_QUERY,
                null,
                cursor -> cursor.getInt(0));
    }

    public boolean hasData() {
        return getCount() > 0;
    }

    public List<SmsEntity> getListForClient(ClientSynchEntity clientSynchEntity) {
        // With no client every row matches (1=1); otherwise only rows for that phone match. Rows
        // come oldest expiry first, up to 1000.
        String SELECT_BY_ID_QUERY = "select id, phone, bookingId, message, tries from sms_stack where " + (clientSynchEntity == null ? "1=1" : "phone = ?") + " order by expire asc LIMIT 1000";
        String[] args = clientSynchEntity == null ? null : new String[]{String.valueOf(clientSynchEntity.getPhone())};
        return this.runListQuery(SELECT_BY_ID_QUERY, args,
                cursor -> getFilledEntity(cursor));
    }

    final SmsEntity getFilledEntity(Cursor cursor) {
        SmsEntity se = new SmsEntity();
        se.id = cursor.getString(0);
        se.phone = cursor.getString(1);
        se.bookingId = cursor.getString(2);
        se.message = cursor.getString(3);
        se.tries = cursor.getInt(4);
        // created is not stored in the table, so it is always set to 0 here.
        se.created = 0;
        return se;
    }
}
