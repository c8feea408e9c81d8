/*
 * Caches per-day, per-employee online booking availability in the online_dates table, keyed by
 * (id, employeeId), where id is a day id compared with DateUtils day ids. insertOrUpdate writes
 * each batch with an insert-then-conditional-update pair, and starts DataSynchService only when
 * forInitialJson is false. Rows before today are purged by removeRedundant and again at the start
 * of getChangedItems. getChangedItems hands out rows with changed = 2 only while online booking is
 * usable, and cleanChangedAndInitialJson resets such rows back to 0.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.OnlineDateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class OnlineDatesDA extends BaseSynchDA<OnlineDateSynchEntity> {

    public static OnlineDatesDA getInstance() {
        return new OnlineDatesDA();
    }

    @Override
    public String getTablename() {
        return "online_dates";
    }

    @Override
    protected void createTable(SQLiteDatabase db) {

    }

    /**
     * Version 1040 drops any existing table and recreates it, so earlier cached rows are
     * discarded. The composite key lets the same day appear once per employee.
     */
    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 1040:
                execSQL(db, "drop table if exists online_dates");
                execSQL(db, "create table online_dates (id integer, employeeId integer, availablePeriods text, groupServices text, changed integer, rowversion integer, initialjson text, "
                        + "PRIMARY KEY (id, employeeId))");

        }
    }

    @Override
    protected String getSelectQuery() {
        // getFilledEntity reads columns 0 to 3 and 5 of this list by index, so the order here must
        // match it.
        return "Select id, employeeId, availablePeriods, groupServices, changed, rowversion from online_dates ";
    }

    @Override
    protected OnlineDateSynchEntity getFilledEntity(final Cursor cursor) {
        OnlineDateSynchEntity result = new OnlineDateSynchEntity();
        result.id = cursor.getInt(0);
        result.employeeId = cursor.getInt(1);
        result.setAvailablePeriods(cursor.getString(2));
        result.groupServices = cursor.getString(3);
        result.rowVersion = cursor.getLong(5);
        return result;
    }

    @Override
    public void insertOrUpdate(final List<OnlineDateSynchEntity> list, Boolean forInitialJson) {
        if (list == null) return;
        if (list.isEmpty()) return;

        boolean[] hasChanges = new boolean[] {forInitialJson != null && !forInitialJson};
        execute(db -> {
            prepareForUpdate(db, forInitialJson);
            // For each entity the insert runs first and is ignored when the (id, employeeId) key
            // already exists. The update then changes the row only when availablePeriods or
            // groupServices differ. A brand-new row already holds the values the update compares,
            // so the update leaves it alone. An existing row with unchanged text keeps its old
            // rowversion and changed flag.
            SQLiteStatement stmti = compileStatement(db, "INSERT OR IGNORE INTO " + getTablename() +
                    "(id, employeeId, availablePeriods, groupServices, changed, rowversion) values(?, ?, ?, ?, ?, ?)");
            SQLiteStatement stmtu = compileStatement(db, "UPDATE " + getTablename()
                    + " set availablePeriods=?, groupServices=?, changed=?, rowversion=?  where id=? and employeeId=? and (availablePeriods!=? or groupServices!=?)");
            try {
                beginTransaction(db);
                // One timestamp for the whole batch, so every row written here shares the same
                // rowversion.
                long updateStamp = System.currentTimeMillis();
                for (OnlineDateSynchEntity p: list) {
                    stmti.bindLong(1, p.id);
                    stmti.bindLong(2, p.employeeId);
                    setNullAsEmptyStringParam(stmti, 3, p.getAvailablePeriods());
                    setNullAsEmptyStringParam(stmti, 4, p.groupServices);
                    stmti.bindLong(5, forInitialJson != null && !forInitialJson ? 1L : 0L);
                    stmti.bindLong(6, updateStamp);
                    stmti.execute();
                    stmti.clearBindings();

                    stmtu.bindLong(5, p.id);
                    stmtu.bindLong(6, p.employeeId);
                    setNullAsEmptyStringParam(stmtu, 1, p.getAvailablePeriods());
                    setNullAsEmptyStringParam(stmtu, 7, p.getAvailablePeriods());
                    setNullAsEmptyStringParam(stmtu, 2, p.groupServices);
                    setNullAsEmptyStringParam(stmtu, 8, p.groupServices);
                    stmtu.bindLong(3, forInitialJson != null && !forInitialJson ? 1L : 0L);
                    stmtu.bindLong(4, updateStamp);
                    stmtu.execute();
                    stmtu.clearBindings();
                }
                setTransactionSuccessful(db);
            }
            finally {
                // Ends the transaction first, then closes both statements, which happens even if
                // the loop threw.
                endTransaction(db);
                stmti.close();
                stmtu.close();
            }
        });

        // Checked after execute returns, so the sync starts only once the batch has been written.
        if (hasChanges[0]) {
            DataSynchService.start(DBTools.getContext());
        }
    }

    @Override
    public Class<OnlineDateSynchEntity> getEntityClass() {
        return OnlineDateSynchEntity.class;
    }

    @Override
    public void removeRedundant(SQLiteDatabase db) {
        // Drops every day before today, using the day id held in the id column.
        execSQL(db, "delete from " + getTablename() + " where id<" + DateUtils.getTodayId());
    }

    public void deleteAll() {
        execute(db -> execSQL(db, "delete from " + getTablename()));
    }

    @Override
    public void cleanChangedAndInitialJson(SQLiteDatabase db){
        // Reads rows still flagged changed = 2 and resets each to 0 by its composite key; with
        // none found, no statement is compiled.
        List<OnlineDateSynchEntity> stuckEntities = runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity);

        if(!stuckEntities.isEmpty()){
            try (SQLiteStatement stmt = compileStatement(db, "update " + getTablename() + " set changed = 0 where id = ? and employeeId = ?")) {

                for (OnlineDateSynchEntity entity : stuckEntities) {
                    stmt.bindString(1, entity.getId());
                    stmt.bindLong(2, entity.employeeId);
                    stmt.execute();
                    stmt.clearBindings();
                }
            }
        }
    }

    public List<OnlineDateSynchEntity> getDates(int dayId, int[] emplIds) {
        // Matches one exact day, narrowed by the employee filter clause DatesDA builds from
        // emplIds.
        return runListQuery(getSelectQuery() + " where id = " + dayId + DatesDA.getEmployeeIdsFilter(emplIds), null, this::getFilledEntity);
    }

    public OnlineDateSynchEntity getById(int dateId, int employeeId) {
        return runSingleQuery(getSelectQuery() + " where id = " + dateId + " and employeeId=" + employeeId, null, this::getFilledEntity);
    }

    /**
     * Both bounds are inclusive, oldest day first, across all employees.
     */
    public List<OnlineDateSynchEntity> getDatesRange(int dayFromId, int dayToId) {
        return runListQuery(getSelectQuery() + " where id >= " + dayFromId + " and id <= " + dayToId + " order by id asc",
                null, this::getFilledEntity);
    }

    /**
     * The upper bound is exclusive here, unlike getDatesRange, and a limit of 0 or below adds no
     * LIMIT. With dayFromId 10, dayToId 13, limit 2 and asc false, at most days 12 and 11 come
     * back for that employee.
     */
    public List<OnlineDateSynchEntity> getDates(int employeeId, int dayFromId, int dayToId, int limit, boolean asc) {
        return runListQuery(getSelectQuery() + " where id>=" + dayFromId + " and id < "+ dayToId
                        + DatesDA.getEmployeeIdsFilter(new int[]{employeeId}) + " order by id " + (asc ? "asc" : "desc") + (limit > 0 ? " LIMIT " + limit : ""),
                null, this::getFilledEntity);
    }

    public List<BaseSynchEntity> getChangedItems() {
        // Purges past days before selecting, so rows for days already gone are never offered.
        execute(db -> execSQL(db, "delete from " + getTablename() + " where id<" + DateUtils.getTodayId()));

        // Changed rows are returned only when the device can process online booking, myPageURL is
        // non-empty and payment logic allows online booking. Otherwise the result is an empty list
        // and the rows keep their flag.
        if(DeviceServices.canProcessOnlineBooking() &&
                !TextUtils.isEmpty(SettingsServices.get("myPageURL", null)) &&
                PaymentLogic.canUseOnlineBooking(null)){

            // Caps the window at 40 days past the last day of the booking period.
            String filter = " where changed = 2 and id <" +
                    DateUtils.addDays(OrderServices.getBookingPeriodData().getUntilDayId(), 40);

            return runListQuery(getSelectQuery() + filter, null, this::getFilledEntity);
        }else{
            return new ArrayList<>();
        }
    }
}
