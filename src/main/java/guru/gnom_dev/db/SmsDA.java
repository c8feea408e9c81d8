package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.SmsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * SMS sent by this device through the old send path (the queue itself is in SmsStackDA). A row
 * with a delivery time counts as sent, a row without one as failed.
 */
public class SmsDA extends BaseDA {

    private static final String SELECT_FIELDS = "select id, message, phone, bookingId, parts, created, delivered from sms ";

    public static SmsDA getInstance() {
        return new SmsDA();
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists sms (id primary key, message text, phone text, bookingId text, parts integer, created integer, delivered integer)");
    }

    @Override
    public String getTablename() {
        return "sms";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int upgradeTo) {
    }

    public void deleteSms(String smsId) {
        if (!isTableExists(getTablename())) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete(getTablename(), "id=?", new String[]{smsId});
    }

    /**
     * Messages created within [from, to]; a negative bound leaves that side open. Newest first.
     */
    public List<SmsEntity> getPackOfLastSms(long from, long to) {
        if (!isTableExists(getTablename())) return new ArrayList<>();
        if (from < 0) from = 0;
        if (to < 0) to = Long.MAX_VALUE;
        return runListQuery(SELECT_FIELDS + "where created >= ? and created <= ? order by created desc LIMIT 1000",
                new String[]{String.valueOf(from), String.valueOf(to)}, this::getFilledEntity);
    }

    public List<SmsEntity> getFailedListForClient(ClientSynchEntity client) {
        return getListForClient(client, "(delivered is null or delivered = 0)");
    }

    public List<SmsEntity> getSentListForClient(ClientSynchEntity client) {
        return getListForClient(client, "delivered > 0");
    }

    /**
     * Without a client every phone is listed.
     */
    private List<SmsEntity> getListForClient(ClientSynchEntity client, String condition) {
        if (!isTableExists(getTablename())) return new ArrayList<>();
        String sql = SELECT_FIELDS + "where " + condition + (client == null ? "" : " and phone = ?") + " order by created desc LIMIT 1000";
        String[] args = client == null ? null : new String[]{String.valueOf(client.getPhone())};
        return runListQuery(sql, args, this::getFilledEntity);
    }

    final SmsEntity getFilledEntity(Cursor cursor) {
        SmsEntity se = new SmsEntity();
        se.id = cursor.getString(0);
        se.message = cursor.getString(1);
        se.phone = cursor.getString(2);
        se.bookingId = cursor.getString(3);
        se.parts = cursor.getInt(4);
        se.created = cursor.getLong(5);
        se.delivered = cursor.getLong(6);
        return se;
    }
}
