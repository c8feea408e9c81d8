/*
 * Keeps an internal log in the "internalLog" table. Each insert records a timestamp, a readable
 * time, an id made from the conversation id and that timestamp, and a text description; a map is
 * first turned into JSON. cleanup deletes entries older than 30 days, and getInstance hands out
 * one shared instance.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import guru.gnom_dev.misc.DateUtils;

import java.util.Map;

import org.json.JSONObject;

public class InternalLogDA extends BaseLogDA {
    private static volatile InternalLogDA _instance;

    /**
     * Lazy creation is synchronized, so all callers of getInstance share one instance.
     */
    public synchronized static InternalLogDA getInstance() {
        if(_instance == null)
            _instance  = new InternalLogDA();
        return _instance;
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
    }

    @Override
    public String getTablename() {
        return "internalLog";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            // At version 1185 the table is dropped and recreated, so any earlier rows are lost at
            // that step.
            case 1185:
                execSQL(db, "drop table if exists " + getTablename());
                execSQL(db, "create table " + getTablename() + " (created integer, createdTxt text, id text, description text)");
                break;

        }
    }

    protected String getSelectQuery() {
        return "Select rowid, created, createdTxt, id, description from " + getTablename() + " ";
    }

    public void insert(String conversationId, Map<String, String> logRecord) {
        // The map becomes a JSON object text such as {"k":"v"}.
        insert(conversationId, (new JSONObject(logRecord)).toString());
    }

    public void insert(String conversationId, final String logRecord) {
        execute(db -> {
            Log.d("InternalLog", conversationId + ":" + logRecord);
            ContentValues values = new ContentValues();
            long created = System.currentTimeMillis();
            // For example, conversation "c1" at time 123 gives "c1_123"; two inserts for one
            // conversation in the same millisecond get equal ids, and the table has no key to
            // reject them.
            values.put("id", (conversationId + "_" + created));
            values.put("created", created);
            values.put("createdTxt", DateUtils.toShortSysDateTimeExt(created));
            values.put("description", logRecord);

            db.insert(getTablename(), null, values);
        });
    }

    public void cleanup() {
        // The cutoff is the current time moved back 30 days by DateUtils.addDays and compared with
        // created in milliseconds.
        execute(db -> db.delete(getTablename(), "created < " + DateUtils.addDays(System.currentTimeMillis(), -30), null));
    }

    public String getLast(int records) {
        return "";
    }

    private String timeWrap(String id) {
        int delim = id.lastIndexOf("_");
        if(delim < 0)
            return id;

        String timeString = id.substring(delim+1);

        return id.substring(0,delim) + "#" + DateUtils.toShortSysDateTimeExt(Long.parseLong(timeString));
    }
}
