/*
 * Keeps user feedback messages in a local feedbacks table. saveFeedback adds a row, hasChanged
 * reports whether any row exists, getFeedbacks reads them all and clearFeedbacks empties the
 * table. The generic insertOrUpdate, upgrade and cleanUp hooks do nothing here, so rows enter only
 * through saveFeedback.
 */
package guru.gnom_dev.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.FeedbackSynchEntity;

import java.util.List;

public class FeedbackDA extends BaseSynchDA<FeedbackSynchEntity> {

    public static FeedbackDA getInstance() {
        return new FeedbackDA();
    }

    protected void dropTable(SQLiteDatabase db) {
        db.execSQL("delete from feedbacks");
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        // The id column has no declared type, and saveFeedback supplies only fbType and message.
        String sql = "create table feedbacks (" +
                "id primary key, fbType integer, message text" +
                ")";
        db.execSQL(sql);
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
    }

    @Override
    public void insertOrUpdate(List<FeedbackSynchEntity> items,  Boolean sync) {
    }

    /**
     * Inserts one row per call; the same type and message given twice make two rows.
     */
    public void saveFeedback(int fbType, String message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues newValues = new ContentValues();

        newValues.put("fbType", fbType);
        newValues.put("message", message);

        db.insert(getTablename(), null, newValues);
    }

    public boolean hasChanged() {
        String query = "select 1 from " + getTablename() + " limit 1";
        // The query returns the constant 1 for the first row it finds, so the result is true when
        // at least one feedback row exists.
        return runSingleQuery(query, null, 0, c->c.getInt(0)) != 0;
    }

    public List<BaseSynchEntity> getFeedbacks() {
        return runListQuery(getSelectQuery(), null, c-> getFilledEntity(c));
    }

    @Override
    protected FeedbackSynchEntity getFilledEntity(Cursor c) {
        FeedbackSynchEntity e = new FeedbackSynchEntity();
        e.id = c.getString(0);
        // fbType is stored as an integer but read as text, so SQLite returns 3 as "3".
        e.fbType = c.getString(1);
        e.message = c.getString(2);
        return e;
    }

    @Override
    public Class<FeedbackSynchEntity> getEntityClass() {
        return FeedbackSynchEntity.class;
    }

    public void cleanUp() {

    }

    public void clearFeedbacks() {
        // Runs the same statement as dropTable, so the table itself stays.
        getWritableDatabase().execSQL("delete from feedbacks");
    }

    @Override
    protected String getSelectQuery() {
        // The column order matches the indices read in getFilledEntity.
        return "Select id, fbType, message from feedbacks";
    }

    @Override
    public String getTablename() {
        return "feedbacks";
    }
}
