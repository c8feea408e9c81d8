/*
 * Stores client date entries, each tied to a client id and carrying start, reminder and SMS times,
 * in the client_dates SQLite table, and answers list, notification and series queries over them.
 * Every read goes through getSelectQuery, whose column order getFilledEntity reads by index, so
 * the two must change together; insertOrUpdate writes the same fields through one compiled
 * insert-or-replace statement. Most queries skip rows with status -1 and treat status 9 apart from
 * lower statuses, and a row whose id equals its parentId heads a series. Time windows are built
 * from DateUtils.getTodayStart plus fixed millisecond offsets.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.network.DataSynchService;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ClientDatesDA extends BaseSynchDA<ClientDateSynchEntity> {

    @Override
    public String getTablename() {
        return "client_dates";
    }

    @Override
    protected void createTable(final SQLiteDatabase db) {
        // The create statement has no until, discount, startDiscount or endDiscount columns; those
        // come from upgrade steps 957 and 1117, and getSelectQuery and insertOrUpdate both read
        // and write them.
        execSQL(db, "create table " + getTablename()
                + " (id integer primary key, title text, clientId text, date integer, startDt integer, sendSmsDt integer, notifyMeDt integer, notified integer, isPersonal integer, message text, templateId integer, parentId, status integer, changed integer, rowversion integer, initialjson text)");
        // Both indexes lead with status because the queries below filter on status together with
        // start, reminder or SMS times.
        execSQL(db, "create index startDt_Idx1 on " + getTablename() + "(status, startDt)");
        execSQL(db, "create index startDt_Idx2 on " + getTablename() + "(status, notifyMeDt, sendSmsDt)");
    }

    @Override
    protected void upgradeTableTo(final SQLiteDatabase db, int version) {
        // Versions without a case change nothing in this table.
        switch (version) {
            case 957:
                execSQL(db, "alter table " + getTablename() + " add column until integer");
                break;
            case 1117:
                execSQL(db, "alter table " + getTablename() + " add column discount integer");
                execSQL(db, "alter table " + getTablename() + " add column startDiscount integer");
                execSQL(db, "alter table " + getTablename() + " add column endDiscount integer");
                break;
        }
    }

    @Override
    protected String getSelectQuery() {
        // Column positions here are the indexes getFilledEntity reads, from 0 for id to 18 for
        // initialjson, so adding a column means updating both.
        return "select t.id, t.title, t.clientId, t.date, t.startDt, t.sendSmsDt, t.discount, t.startDiscount, t.endDiscount, t.notifyMeDt, t.notified, t.isPersonal, t.message, t.templateId, t.parentId, t.until, t.status, t.rowversion, t.initialjson from " + getTablename() + " t ";
    }

    public List<ClientDateSynchEntity> getActiveDatesByClientId(String clientId) {
        List<ClientDateSynchEntity> result = new ArrayList<>();
        // A null or empty client id returns an empty list without a query, and a failing query is
        // logged through ErrorServices and also leaves the empty list.
        if (TextUtils.isEmpty(clientId)) return result;
        // Only non-deleted series heads, where id equals parentId, are returned, earliest start
        // first.
        try {
            // без контроля по дате
            result = runListQuery(getSelectQuery() + " where status > -1  and clientId = ? and id=parentId order by startDt asc", new String[]{clientId}, this::getFilledEntity);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    @NonNull
    public List<ClientDateSynchEntity> getNearestDatesForClient(String clientId) { //предыдущие 3 дня + следующие 7 дней
        List<ClientDateSynchEntity> result = new ArrayList<>();
        if (TextUtils.isEmpty(clientId)) return result;
        try {
            long todayStart = DateUtils.getTodayStart();
            // For today's start T the window runs from T minus 259200000 ms up to T plus 604800000
            // ms, and only rows with isPersonal = 1 are kept.
            long dt = todayStart - 3 * 24 * 60 * 60 * 1000L;
            long dt2 = todayStart + 7 * 24 * 60 * 60 * 1000L;
            result = runListQuery(getSelectQuery() + " where status > -1 and startDt >= " + dt + " and startDt < " + dt2 + " and clientId = ? and isPersonal = 1 order by startDt asc", new String[]{clientId}, this::getFilledEntity);

        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    @Override
    public void insertOrUpdate(List<ClientDateSynchEntity> list, final Boolean updateSysData) {
        // Null or empty input returns before any database work, so no sync is started.
        if (list == null || list.size() == 0) return;
        // A one-element array lets the lambda passed to execute record whether a sync is needed,
        // since a captured local must be effectively final.
        final boolean[] startSynch = {false};
        execute(db -> {
            prepareForUpdate(db, updateSysData);
            try (SQLiteStatement statement = compileStatement(db, "INSERT Or Replace INTO " + getTablename() + " (id, title, clientId, date, startDt, sendSmsDt, discount, startDiscount, endDiscount, notifyMeDt, notified, isPersonal, message, templateId, parentId, until, status, changed, rowversion, initialjson) " +
                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The transaction begins after the statement is compiled, and endTransaction runs
                // in the finally block even when a row fails.
                beginTransaction(db);
                long currTime = System.currentTimeMillis();
                // новые id выдаются последовательно начиная с текущего времени
                long newId = currTime;
                for (ClientDateSynchEntity entity : list) {
                    // Zero ids are replaced with consecutive values from the batch time, so three
                    // new entities saved at time T get T, T+1 and T+2, and their initial JSON is
                    // captured at that point.
                    if (entity.id == 0) {
                        entity.id = newId;
                        setInitialJson(entity);
                        newId++;
                    }
                    // Entities without a clientId are skipped after receiving an id, so they are
                    // neither merged nor written.
                    if (entity.clientId == null) {
                        continue;
                    }
                    // The value from getMergedEntity is stored in the changed column; 1 is the
                    // value that can trigger a sync below, and any value above zero stamps a new
                    // rowVersion.
                    int changed = getMergedEntity(entity, updateSysData);

                    // A sync is requested only for plain saves (updateSysData null) that produced
                    // changed == 1, and once true the flag stays true for the rest of the batch.
                    startSynch[0] = startSynch[0] || (updateSysData == null && changed == 1);

                    statement.bindLong(1, entity.id);
                    setNullableStringParam(statement, 2, entity.title);
                    statement.bindString(3, entity.clientId);
                    statement.bindLong(4, entity.date);
                    statement.bindLong(5, entity.startDt);
                    statement.bindLong(6, entity.sendSmsDt);
                    statement.bindLong(7, entity.discount);
                    statement.bindLong(8, entity.startDiscount);
                    statement.bindLong(9, entity.endDiscount);
                    statement.bindLong(10, entity.notifyMeDt);
                    statement.bindLong(11, entity.notified ? 1 : 0);
                    statement.bindLong(12, entity.isPersonal ? 1 : 0);
                    // A null message is stored as an empty string, while a null title goes through
                    // setNullableStringParam.
                    statement.bindString(13, entity.message == null ? "" : entity.message);
                    statement.bindLong(14, entity.templateId);
                    // A zero parentId makes the row its own parent, which is how the id=parentId
                    // queries recognise series heads.
                    if (entity.parentId == 0) entity.parentId = entity.id;
                    statement.bindLong(15, entity.parentId);
                    statement.bindLong(16, entity.until);
                    statement.bindLong(17, entity.getStatus());
                    statement.bindLong(18, changed);
                    // rowVersion moves to the batch time only when the row counts as changed;
                    // otherwise the entity's existing version is written.
                    if (changed > 0) {
                        entity.rowVersion = currTime;
                    }
                    statement.bindLong(19, entity.rowVersion);
                    // The snapshot is refreshed when updateSysData is null or true and kept as
                    // loaded when it is false.
                    if (updateSysData == null || updateSysData) {
                        setInitialJson(entity);
                    }
                    setNullableStringParam(statement, 20, entity.initialJson);

                    statement.execute();
                    // Bindings are cleared before the compiled statement is reused for the next
                    // entity.
                    statement.clearBindings();
                }
                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
        // The sync service starts only after execute returns, outside the transaction.
        if (startSynch[0]) {
            DataSynchService.start(getContext());
        }
    }


    @Override
    public Class<ClientDateSynchEntity> getEntityClass() {
        return ClientDateSynchEntity.class;
    }

    @Override
    protected ClientDateSynchEntity getFilledEntity(@NotNull Cursor c) {
        ClientDateSynchEntity entity = new ClientDateSynchEntity();
        // Indexes follow getSelectQuery; notified and isPersonal are true only for a stored 1, so
        // any other value reads as false.
        entity.id = c.getLong(0);
        entity.title = c.getString(1);
        entity.clientId = c.getString(2);

        entity.date = c.getLong(3);
        entity.startDt = c.getLong(4);
        entity.sendSmsDt = c.getLong(5);
        entity.discount = c.getInt(6);
        entity.startDiscount = c.getLong(7);
        entity.endDiscount = c.getLong(8);
        entity.notifyMeDt = c.getLong(9);
        entity.notified = (c.getLong(10) == 1);
        entity.isPersonal = (c.getLong(11) == 1);
        entity.message = c.getString(12);
        entity.templateId = c.getInt(13);
        entity.parentId = c.getLong(14);
        entity.until = c.getLong(15);

        entity.status = c.getInt(16);
        entity.rowVersion = c.getLong(17);
        entity.initialJson = c.getString(18);
        return entity;
    }


    public static ClientDatesDA getInstance() {
        return new ClientDatesDA();
    }

    public List<BaseSynchEntity> getChangedDates() {
        // No status filter is applied, so rows with status -1 and changed = 2 are returned too.
        return runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity);
    }

    @NonNull
    public List<ClientDateSynchEntity> getActualClientsDates(boolean withBook) {
        //текущие даты (по дате напоминания или просто попадает на сегодня)
        long now = System.currentTimeMillis();

        // todayEnd is the start of tomorrow; 24*60*60*1000 is 86400000 and fits in an int, so no
        // long suffix is needed here.
        long todayStart = DateUtils.getTodayStart();
        long todayEnd = todayStart + 24 * 60 * 60 * 1000;

        // Values are bound in placeholder order: now for the reminder bound, todayEnd for the
        // start bound, then with bookings todayStart and todayEnd for the status 9 range. Only
        // rows of non-deleted clients are returned, newest date first.
        return runListQuery(getSelectQuery() + " where " + getActualClientsDatesCondition(withBook) + " and clientId in (select id from clients where status > -1) order by date desc",
                withBook ? new String[]{"" + now, "" + todayEnd, "" + todayStart, "" + todayEnd} : new String[]{"" + now, "" + todayEnd}, this::getFilledEntity);
    }

    @NonNull
    private String getActualClientsDatesCondition(boolean withBook) {
        // Matches non-deleted rows with status below 9 whose reminder time is set and already
        // reached or whose start is before tomorrow, plus, when withBook is true, status 9 rows
        // starting today. It holds two placeholders, or four with withBook, and callers must pass
        // values in that order.
        return
                " status > -1 " +
                        "and ((status < 9 and ((notifyMeDt <= ? and notifyMeDt > 0) or startDt < ?))" +
                        (withBook ? " or (status = 9 and startDt >= ? and startDt < ?)" : "") +
                        ") ";
    }


    @NonNull
    public List<ClientDateSynchEntity> getOldClientsDates() {
        //прошедшие даты сегодня разница и более и не попадающие в актуальные (если запись не прошла)
        long now = System.currentTimeMillis();

        long todayStart = DateUtils.getTodayStart();
        long todayEnd = todayStart + 24 * 60 * 60 * 1000;

        // Old means starting before today, or status 9 with a reminder or SMS time before today,
        // minus any row the actual-dates condition with bookings would pick. The first three
        // values are todayStart and the last four feed that condition; at most 2000 rows, newest
        // start first.
        return runListQuery(getSelectQuery() + " where status > -1  and (startDt < ? or ((notifyMeDt < ? or sendSmsDt < ?) and status = 9))  " +
                        "and id not in (select id from client_dates where " + getActualClientsDatesCondition(true) + ") " +
                        "and clientId in (select id from clients where status > -1) order by startDt desc LIMIT 2000",
                new String[]{"" + todayStart, "" + todayStart, "" + todayStart, "" + now, "" + todayEnd, "" + todayStart, "" + todayEnd}, this::getFilledEntity);
    }


    @NonNull
    public List<ClientDateSynchEntity> getFutureClientsDates() { // до 32 дней
        // The upper bound needs the L suffix because 32 days is 2764800000 ms, beyond int range,
        // while the one-day lower bound of 86400000 fits.
        long todayStart = DateUtils.getTodayStart();
        //с начала завтрашнего дня до 00.00 через 32 дня
        return runListQuery(getSelectQuery() + " where status > -1 and startDt >= ? and startDt < ? and clientId in (select id from clients where status > -1) order by startDt asc LIMIT 2000",
                new String[]{"" + (todayStart + 24 * 60 * 60 * 1000), "" + (todayStart + 32 * 24 * 60 * 60 * 1000L)}, this::getFilledEntity);
    }

    @NonNull
    public List<ClientDateSynchEntity> getFutureClientsDates(String clientId) {
        //будущие даты клиента, не попадающие в актуальные
        if (TextUtils.isEmpty(clientId)) return new ArrayList<>();
        // The range starts at tomorrow's start, only statuses 0 to 8 qualify, and rows matched by
        // the actual-dates condition are excluded. Values are clientId, todayEnd, then the four
        // the condition needs; at most 20 rows, earliest first.
        long now = System.currentTimeMillis();

        long todayStart = DateUtils.getTodayStart();
        long todayEnd = todayStart + 24 * 60 * 60 * 1000;
        return runListQuery(getSelectQuery() + " where clientId = ? and status > -1 and status < 9 and startDt >= ?  and id not in (select id from client_dates where " + getActualClientsDatesCondition(true) + ") order by startDt asc LIMIT 20",
                new String[]{clientId, "" + todayEnd, "" + now, "" + todayEnd, "" + todayStart, "" + todayEnd}, this::getFilledEntity);
    }


    @Nullable
    public ClientDateSynchEntity getLastByParentId(long parentId) {
        // Picks the latest-starting non-deleted child of a series, leaving out the head row whose
        // id equals parentId.
        return runSingleQuery(getSelectQuery() + " where  status > -1 and parentId = " + parentId + " and id!= " + parentId + " order by startDt desc LIMIT 1", null, this::getFilledEntity);
    }

    @NonNull
    public List<ClientDateSynchEntity> getByParentId(long parentId) {
        // Same filter as getLastByParentId, but every child is returned, newest start first.
        return runListQuery(getSelectQuery() + " where  status > -1 and parentId = " + parentId + " and id!= " + parentId + " order by startDt desc", null, this::getFilledEntity);
    }

    @NonNull
    public List<ClientDateSynchEntity> getByTemplateId(long templateId) {
        // Only statuses 0 to 8 are returned, so status 9 rows of the template are left out.
        return runListQuery(getSelectQuery() + " where status > -1 and status < 9 and templateId = " + templateId, null, this::getFilledEntity);
    }


    @Nullable
    public ClientDateSynchEntity getById(long dateId) {
        // No status filter, so deleted rows are found too.
        return runSingleQuery(getSelectQuery() + " where id = " + dateId, null, this::getFilledEntity);
    }

    @Override
    public ClientDateSynchEntity getById(String dateId) {
        if (dateId == null) {
            return null;
        }
        return runSingleQuery(getSelectQuery() + " where id = ?", new String[]{dateId}, this::getFilledEntity);
    }

    @NonNull
    public List<ClientDateSynchEntity> getNotificationsToExecute(long currTime, int maxReminders) {
        // The lookback is maxReminders days: with maxReminders 3 and currTime T, prevTime is T
        // minus 259200000. Multiplying by 86400000L keeps the product in long arithmetic.
        long prevTime = currTime - maxReminders * 86400000L;
        // A row qualifies when its SMS time, or its reminder time not yet marked notified, lies
        // strictly between prevTime and currTime; status 9 and deleted rows are excluded.
        return runListQuery(getSelectQuery() + " where status > -1 and status != 9  and ((sendSmsDt!=0 and sendSmsDt < " + currTime + " and sendSmsDt > " + prevTime + ") or (notified =0 and notifyMeDt!=0 and notifyMeDt < " + currTime + " and notifyMeDt >" + prevTime + ")) ", null, this::getFilledEntity);
    }

    @NonNull
    public List<ClientDateSynchEntity> getDatesToGenerateForNextYear() {
        long currTime = System.currentTimeMillis();
        // Picks series heads whose until is 0 or still ahead and whose series has no non-deleted
        // row starting now or later; both placeholders get the current time.
        return runListQuery(getSelectQuery() + " where status > -1 and id=parentId and (until=0 or until>?) and parentId not in (select parentId from client_dates where status > -1 and startDt>=?)", new String[]{"" + currTime, "" + currTime}, this::getFilledEntity);
    }


    public List<ClientDateSynchEntity> getNotifications(long prevTime) {
        // Unlike getNotificationsToExecute there is no upper bound: any SMS time after prevTime,
        // or any unnotified reminder after it, qualifies.
        return runListQuery(getSelectQuery() + " where status > -1 and status != 9  and (sendSmsDt > " + prevTime + " or (notified =0 and notifyMeDt!=0 and notifyMeDt > " + prevTime + ")) ", null, this::getFilledEntity);
    }

    public long getNearestNotificationTime(long currTime) {
        long minDtNotifyMe = runSingleQuery("select min(notifyMeDt) from " + getTablename() + " where status > -1 and status != 9  and notifyMeDt >= " + currTime + " and notified = 0", null, c -> c.getLong(0));
        long minDtSms = runSingleQuery("select min(sendSmsDt) from " + getTablename() + " where status > -1 and status != 9  and sendSmsDt >= " + currTime, null, c -> c.getLong(0));

        // Zero stands for no pending time. Reminder 0 and SMS 500 give 500, reminder 400 and SMS
        // 500 give 400, and both 0 give 0.
        if (minDtNotifyMe == 0) minDtNotifyMe = minDtSms;
        if (minDtSms != 0)
            minDtNotifyMe = Math.min(minDtNotifyMe, minDtSms);
        return minDtNotifyMe;
    }

    public boolean hasAnyData() {
        // The filter is != -1 rather than > -1, and select 1 yields 1 when such a row exists, so
        // any count above zero means data is present.
        Integer cnt = runSingleQuery("select 1 from " + getTablename() + " where status != -1 LIMIT 1", null, 0, c -> c.getInt(0));
        return cnt > 0;
    }

    public void replaceTargetClientId(String oldClientIds, String clientId) {
        // oldClientIds is pasted in as the SQL in-list, so it must already be a comma-separated
        // list of quoted ids; clientId is wrapped in single quotes.
        execute(db -> execSQL(db, "update " + getTablename() + " set clientId = '" + clientId + "' where clientId in (" + oldClientIds + ")"));
    }
}
