/*
 * Records user actions as rows of the track_actions table and hands the oldest ones out in
 * batches. save writes one row per action, or several rows when the parameter JSON is long. Each
 * row is keyed by a millisecond time that the shared static lastUsedTime keeps strictly
 * increasing. getActions marks up to 1000 of the oldest rows with status 1 and returns marked rows
 * below a given time. clearData later deletes only marked rows, so rows inserted between the two
 * calls survive. The IGNORE_TRACK_ACTIONS preference switches off recording, fetching and
 * marked-row deletion, and getActions sets it itself once the table passes 15000 rows.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.TrackSynchEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TrackDA extends BaseSynchLogDA<TrackSynchEntity> {
    /**
     * Last time value used as a key, starting at class load time; it lets save give out a strictly
     * increasing time even when several actions arrive in the same millisecond.
     */
    private static long lastUsedTime = System.currentTimeMillis();

    public static TrackDA getInstance() {
        // Each call returns a new instance; the only state the instances share is the static
        // lastUsedTime.
        return new TrackDA();
    }

    @Override
    public String getTablename() {
        return "track_actions";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        if (newVersion == 1157) {
            // time is the primary key, so each row needs its own time; save leaves status unset,
            // and only getActions sets it to 1.
            execSQL(db, "create table track_actions (time primary key, name text, paramValues text, userid text, status integer)");
            execSQL(db, "create index if not exists status_Idx on track_actions(status)");
        }
    }

    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    public void save(String name) {
        save(name, null);
    }
    public void save(String name, Map<String, String> params) {
        if (ExtendedPreferences.getBool("IGNORE_TRACK_ACTIONS", false)) {
            return;
        }

        final String _name = name.replace("Activity", "A");

        execute((db) -> {
            long currentTime = System.currentTimeMillis();
            // Example: if lastUsedTime is 5000 and the clock still reads 5000, the row gets 5001,
            // so the primary key does not repeat.
            final long startTime = Math.max(currentTime, lastUsedTime + 1);
            currentTime = startTime;
            lastUsedTime = currentTime;

            String paramString = params == null ? null : new JSONObject(params).toString();
            if (paramString != null) {
                paramString = paramString.replaceAll("\\\"", "\"").replaceAll("\\n", "").replaceAll("guru.gnom_dev.", "");
                // Strings without messageId are cut to 4000 characters here, so only strings
                // containing messageId can reach the 10000-character split below.
                if (!paramString.contains("messageId"))
                    paramString = paramString.substring(0, Math.min(4000, paramString.length()));
            }
            try {
                // long parameter strings are stored in several rows with consecutive times
                boolean hasNextPart = true;
                while (hasNextPart) {
                    ContentValues values = new ContentValues();
                    values.put("time", currentTime);
                    values.put("name", _name);
                    final String nextPartParam;
                    if (paramString == null) {
                        hasNextPart = false;
                        nextPartParam = paramString;
                        paramString = null;
                    } else if (paramString.length() > 10000) {
                        // Example: a 25000-character string becomes rows of 10000, 10000 and 5000
                        // characters at times t, t+1 and t+2.
                        nextPartParam = paramString.substring(10000);
                        paramString = paramString.substring(0, 10000);
                    } else {
                        hasNextPart = false;
                        nextPartParam = paramString;
                    }
                    values.put("paramValues", paramString);
                    values.put("userid", AccountUtils.getUserGUID());
                    // Keeps lastUsedTime at the last key actually inserted, so the next save
                    // starts after every part of this one.
                    lastUsedTime = currentTime;
                    currentTime++;
                    db.insert("track_actions", null, values);
                    paramString = nextPartParam;
                }
                Log.d("GNOM_TRACK", _name + ":" + paramString);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        });
    }

    public List<BaseSynchEntity> getActions(long startId) {
        int count = (int) runSingleQuery("select count(time) from track_actions", null, (c) -> c.getInt(0));
        if (count == 0 || ExtendedPreferences.getBool("IGNORE_TRACK_ACTIONS", false)) {
            return new ArrayList<>();
        } else if (count > 15000) {
            // Above 15000 rows, recording is switched off through the preference and nothing is
            // returned; later save calls then return at once.
            ExtendedPreferences.setBool("IGNORE_TRACK_ACTIONS", true);
            return new ArrayList<>();
        }

        // Marks the 1000 oldest rows; rows marked by an earlier call stay marked, so the query
        // below returns them too until clearData removes them.
        execute((db) -> execSQL(db, "UPDATE track_actions set status = 1 where time in (SELECT time                 FROM track_actions                 ORDER BY time                LIMIT 1000)"));
        return runListQuery(getSelectQuery() + " where time < " + startId + " and status = 1", null, this::getFilledEntity);
    }

    @Override
    protected String getSelectQuery() {
        return "Select time, name, paramValues, userid from track_actions ";
    }

    @Override
    protected TrackSynchEntity getFilledEntity(Cursor c) {
        TrackSynchEntity value = new TrackSynchEntity();
        value.time = c.getLong(0);
        value.name = c.getString(1);
        value.params = c.getString(2);
        value.userId = c.getString(3);
        return value;
    }

    @Override
    public void insertOrUpdate(List<TrackSynchEntity> actions, Boolean isServerChanges) {

    }

    @Override
    public Class<TrackSynchEntity> getEntityClass() {
        return TrackSynchEntity.class;
    }

    public void clearData() {
        if (ExtendedPreferences.getBool("IGNORE_TRACK_ACTIONS", false)) {
            return;
        }
        execute((db) -> execSQL(db, "delete from track_actions where status = 1"));
    }

    public void clearAll() {
        execute((db) -> execSQL(db, "delete from track_actions"));
    }

    @Override
    public void cleanUp() {

    }
}
