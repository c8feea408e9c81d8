/*
 * Stores statistics report definitions in statistics_reports for BaseSynchDA-based sync. A status
 * of -1 marks a row that getAllReports, getChanged and getMaxPosition skip, and cleanUp deletes
 * such rows once changed is 2. insertOrUpdate writes a batch in one transaction with INSERT OR
 * REPLACE. It assigns ids and positions to new reports and sets the changed flag from
 * clearChanged. getChanged returns the live reports only when some row has changed = 1.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;

import java.util.ArrayList;
import java.util.List;

public class StatisticsDA extends BaseSynchDA<StatisticsSynchEntity> {

    public static StatisticsDA getInstance() {
        return new StatisticsDA();
    }

    @Override
    public String getTablename() {
        return "statistics_reports";
    }

    @Override
    protected void dropTable(SQLiteDatabase db) {
        // Deletes the rows only; the table and its schema stay.
        db.execSQL("delete from statistics_reports");
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        db.execSQL("create table statistics_reports (id text primary key, title text, formula text, position integer, type integer, changed integer, status integer)");
    }

    /**
     * No upgrade steps exist, so the schema comes only from createTable.
     */
    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int upgradeTo) {

    }

    @Override
    protected String getSelectQuery() {
        // The column order id, title, formula, position, type, status matches indexes 0 to 5 in
        // getFilledEntity; changed is not selected.
        return "Select s.id, s.title, s.formula, s.position, s.type, s.status from statistics_reports s ";
    }

    public StatisticsSynchEntity getReportById(String id) {
        // A null id returns null without running a query.
        if (id == null) return null;
        String SELECT_BY_ID_QUERY = getSelectQuery() + " where id = ? ";
        return (StatisticsSynchEntity) this.runSingleQuery(SELECT_BY_ID_QUERY, new String[]{id},
                cursor -> getFilledEntity(cursor));
    }


    public List<StatisticsSynchEntity> getAllReports() {
        // Highest position first, with id descending as the tie-break.
        String SELECT_ALL_QUERY = getSelectQuery() + " where status != -1 order by position desc, id desc ";
        List<StatisticsSynchEntity> result = (List<StatisticsSynchEntity>) this.runListQuery(SELECT_ALL_QUERY, null,
                cursor -> getFilledEntity(cursor));

        return result;
    }

    @Override
    protected StatisticsSynchEntity getFilledEntity(Cursor cursor) {
        StatisticsSynchEntity entity = new StatisticsSynchEntity();
        entity.id = cursor.getString(0);
        entity.title = cursor.getString(1);
        entity.setFormula(cursor.getString(2));
        entity.position = cursor.getInt(3);
        entity.type = cursor.getInt(4);
        entity.status = cursor.getInt(5);
        return entity;
    }

    public List<BaseSynchEntity> getChanged() {
        String SELECT_CHECK_QUERY = "select count(id) from statistics_reports where changed = 1 ";
        Integer entitiesCount = (Integer) this.runSingleQuery(SELECT_CHECK_QUERY, null,
                cursor -> cursor.getInt(0));
        // A zero count returns an empty list. Otherwise every report whose status is not -1 is
        // returned, not only the flagged ones.
        if (entitiesCount == 0) return new ArrayList<>();
        String SELECT_QUERY = getSelectQuery() + " where status != -1 ";
        List<BaseSynchEntity> entities;
        entities = (List<BaseSynchEntity>) this.runListQuery(SELECT_QUERY, null,
                cursor -> getFilledEntity(cursor));
        return entities;
    }

    @Override
    public void insertOrUpdate(List<StatisticsSynchEntity> entities, Object clearChanged) {

        // An empty or null batch returns early, before the table could be cleared.
        if (entities == null || entities.size() == 0) return;

        SQLiteDatabase db = getWritableDatabase();

        // A true clearChanged wipes all rows first, so the table ends up holding only this batch.
        if (clearChanged != null && (Boolean) clearChanged)
            dropTable(db);

        String INSERT_QUERY = "INSERT OR REPLACE INTO statistics_reports (id, title, formula, position, type, status, changed) values(?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement stmt = db.compileStatement(INSERT_QUERY);

        // The dropTable call above runs before this transaction begins.
        db.beginTransaction();
        try {
            // Epoch seconds; the post-increment gives each id-less entity in the batch its own id,
            // e.g. 5000 yields "5000" then "5001".
            long curTime = System.currentTimeMillis() / 1000L;
            for (StatisticsSynchEntity entity : entities) {
                if (entity.id == null) {
                    entity.id = "" + (curTime++);
                    // With no live rows max(position) is NULL, which getInt reads as 0, so the new
                    // report gets position 1.
                    entity.position = getMaxPosition() + 1;
                }

                stmt.bindString(1, entity.id);
                stmt.bindString(2, entity.title);
                stmt.bindString(3, entity.getFormula());
                stmt.bindLong(4, entity.position);
                stmt.bindLong(5, entity.type);
                stmt.bindLong(6, entity.status);
                // A null clearChanged keeps the value from getChanged(id); true writes 0 and false
                // writes 1.
                if (clearChanged == null)
                    stmt.bindLong(7, getChanged(entity.getId()));
                else
                    stmt.bindLong(7, ((boolean) clearChanged) ? 0 : 1);

                stmt.execute();
                // Clears the bindings so the compiled statement can be reused for the next entity.
                stmt.clearBindings();
            }
            // Marked successful only after every row executes, so an exception ends the
            // transaction without committing any row of the batch.
            db.setTransactionSuccessful();
        } finally {
            this.endTransaction(db);
            stmt.close();
        }
    }

       private int getMaxPosition() {
        String SELECT_MAX_POS = "select max(position) from statistics_reports where status != -1 ";
        Integer maxPos = (Integer) this.runSingleQuery(SELECT_MAX_POS, null,
                cursor -> cursor.getInt(0));

        return maxPos;
    }

    @Override
    public Class<StatisticsSynchEntity> getEntityClass() {
        return StatisticsSynchEntity.class;
    }

    @Override
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only rows that have both status -1 and changed 2.
        db.execSQL("delete from statistics_reports where status = -1 and changed = 2");
    }
}
