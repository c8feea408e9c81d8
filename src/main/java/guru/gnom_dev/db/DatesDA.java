/*
 * Reads and writes the dates table, where each row holds one day (id) for one employee
 * (employeeId): working flag, schedule, badge, status and extras, plus the sync columns changed,
 * rowversion and initialjson. Most read methods append day ids and the clause from
 * getEmployeeIdsFilter to getSelectQuery and map rows with getFilledEntity. insertOrUpdate writes
 * a batch in one transaction: prepareForUpdate first, then for each entity getMergedEntity, the
 * status and changed rules, and the insert and update statements. Afterwards a new thread may
 * refresh online dates and start data sync.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.network.DataSynchService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class DatesDA extends BaseSynchDA<DateSynchEntity> {
    /**
     * Returns a new instance on every call; no instance is shared.
     */
    public static DatesDA getInstance(){
        return new DatesDA();
    }
    @Override
    public String getTablename() {
        return "dates";
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
        // Step 1041 drops and recreates the table, losing all rows, with (id, employeeId) as
        // primary key and (idx, employeeId) unique; step 1111 adds the extras column that
        // getSelectQuery and both write statements rely on.
        switch(version){
            case 1041:
                execSQL(db, "drop index if exists dates_Idx");
                execSQL(db, "drop table if exists dates");
                execSQL(db, "create table dates " +
                        "(id integer, idx integer, employeeId integer, isWorking integer,  " +
                        "schedule text, badge text, status integer, changed integer, rowversion integer, initialjson text, PRIMARY KEY (id, employeeId))"
                );
                execSQL(db, "create unique index if not exists dates_Idx on dates(idx, employeeId)");
                break;
            case 1111:
                execSQL(db, "alter table dates add column extras text");

                break;
        }
    }

    /**
     * Creates nothing; the dates table and its index come only from the 1041 step of
     * upgradeTableTo.
     */
    @Override
    protected void createTable(SQLiteDatabase s) {

    }

    @Override
    protected String getSelectQuery() {
        // Column order fixes the cursor indexes read in getFilledEntity: 0 id, 1 idx, 2
        // employeeId, 3 isWorking, 4 schedule, 5 badge, 6 status, 7 extras, 8 changed, 9
        // rowversion, 10 initialjson.
        return "Select ad.id, ad.idx, ad.employeeId, ad.isWorking, ad.schedule, ad.badge, ad.status, ad.extras, ad.changed, ad.rowversion, ad.initialjson from dates ad ";
    }

    @Override
    protected DateSynchEntity getFilledEntity(Cursor cursor) {
        DateSynchEntity dateEntity = new DateSynchEntity();
        dateEntity.id = cursor.getInt(0);
        dateEntity.idx = cursor.getInt(1);
        dateEntity.employeeId = cursor.getInt(2);
        dateEntity.isWorking = cursor.getInt(3) == 1;
        dateEntity.setSchedule(cursor.getString(4));
        dateEntity.setBadge(cursor.getString(5));
        dateEntity.status = cursor.getInt(6);
        dateEntity.setExtras(cursor.getString(7));
        // Index 8 (changed) is skipped, so entities read back carry no changed value from the row.
        dateEntity.rowVersion = cursor.getLong(9);
        dateEntity.initialJson = cursor.getString(10);
        return dateEntity;
    }

    public void insertOrUpdate(DateSynchEntity syncEntity) {
        // Passing false makes getMergedEntity return 1, so the entity is stored with changed = 1
        // unless its status stays 0; no initial JSON is set and no sync is started.
        insertOrUpdate(Collections.singletonList(syncEntity), false);
    }

    @Override
    public void insertOrUpdate(final List<DateSynchEntity> dates, final Boolean fromServer){
        // Null or empty input returns before any database work or background thread.
        if(dates== null || dates.isEmpty()) return;

        // One-element arrays let the transaction lambda set flags that the background thread reads
        // afterwards.
        boolean[] sync = new boolean[]{false};
        boolean[] online = new boolean[]{false};
        this.execute((db)->{
            // With fromServer null this compiles selectStatement, which getMergedEntity uses for
            // each entity, so it must run before the loop.
            prepareForUpdate(db, fromServer);

            //2. Prepare to insert or ignore
            String insertQuery = "INSERT OR IGNORE INTO " + getTablename() + "(id, idx, employeeId, isWorking, schedule, badge, status, extras, changed, rowversion, initialjson) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            //3. Update with conditions
            String updateQuery = "UPDATE " + getTablename() +
                    " set isWorking=?, schedule=?, badge=?, status=?, extras=?, changed=?, rowversion=?, initialjson=? " +
                    " where id=? and employeeId=? and (isWorking is not ? or schedule is not ? or badge is not ? or status is not ? or extras is not ?)";
            // The update only rewrites a row whose isWorking, schedule, badge, status or extras
            // differ, compared with the null-aware IS NOT, so an unchanged entity keeps its stored
            // changed and rowversion; the insert skips a row whose (id, employeeId) or (idx,
            // employeeId) already exists.
            try (SQLiteStatement insertStatement = compileStatement(db, insertQuery);
                 SQLiteStatement updateStatement = compileStatement(db, updateQuery)) {

                // The transaction begins inside the try so the finally always ends it; if any
                // entity throws, setTransactionSuccessful is skipped before endTransaction.
                this.beginTransaction(db);
                long now = System.currentTimeMillis();

                int todayId = DateUtils.getTodayId();

                // Initial JSON is written for null and true; with false the entity's initialJson
                // is left as it came.
                boolean insertInitialJson =fromServer==null|| fromServer;
                for (DateSynchEntity entity : dates) {
                    // Any entity on or after today's day id makes the online refresh run once
                    // after the batch.
                    online[0] = (online[0] || entity.id >= todayId);

                    int isNewObject = getMergedEntity(entity, fromServer);
                    // A changed entity with status 0 that carries a special schedule, badge or
                    // extras is promoted to status 1; any entity still at status 0 then counts as
                    // unchanged. Example: status 0 with a badge and isNewObject 1 gives status 1
                    // and changed 1, while status 0 with nothing set gives changed 0.
                    if (isNewObject==1 && entity.status==0 && (entity.hasSpecialSchedule() || !TextUtils.isEmpty(entity.getBadge()) || !TextUtils.isEmpty(entity.getExtras())))
                        entity.status = 1;
                    if (entity.status == 0)
                        isNewObject = 0;

                    // Sync is requested only when a merge with the stored row (fromServer null)
                    // produced a change.
                    boolean needToSync = fromServer==null && isNewObject == 1;
                    sync[0]=(sync[0] || needToSync);

                    // Only changed entities get the batch timestamp as rowversion; the others keep
                    // the value they came with.
                    if (isNewObject > 0)
                        entity.rowVersion=now;
                    if (insertInitialJson) {
                        setInitialJson(entity);
                    }

                    // When initial JSON is written, insert-or-ignore is followed by the update, so
                    // the row is present whether or not it existed; the _isNew branch below then
                    // runs one of the two statements again.
                    if (insertInitialJson){
                        executeInsert(insertStatement, entity, isNewObject);
                        executeUpdate(updateStatement, entity, isNewObject);
                    }
                    //Если объект новый
                    if(entity._isNew){
                        executeInsert(insertStatement, entity, isNewObject);
                    }
                    else{
                        executeUpdate(updateStatement, entity, isNewObject);
                    }
                    // Runs for every entity, whether or not a statement changed a row.
                    DatesServices.resetDate(entity.id, entity.employeeId);
                }


                this.setTransactionSuccessful(db);
            }finally{
                this.endTransaction(db);
            }
        });


        // Starts after execute returns, on a new thread each call, and does work only when the
        // loop set online or sync; it gets the same list that was written.
        Thread onlineThread=new Thread(()->{
                if(online[0]) {
                    OnlineDatesServices.update(dates);
                }
                if(sync[0]){
                    DataSynchService.start(DBTools.getContext());
                }
        });
        onlineThread.start();
    }

    private void executeUpdate(SQLiteStatement updateStatement, DateSynchEntity entity, int isNewObject) {
        // Parameters 1-8 are the new values, 9-10 the key, and 11-15 repeat the compared fields
        // for the IS NOT checks; all three groups must keep the order of updateQuery.
        updateStatement.bindLong(1, entity.isWorking?1:0);
        setNullAsEmptyStringParam(updateStatement, 2, entity.getSchedule());
        setNullAsEmptyStringParam(updateStatement, 3, entity.getBadge());
        updateStatement.bindLong(4, entity.status);
        setNullAsEmptyStringParam(updateStatement, 5, entity.getExtras());
        // changed receives isNewObject, which is 0 or 1 here.
        updateStatement.bindLong(6, isNewObject);
        updateStatement.bindLong(7, entity.rowVersion);
        setNullAsEmptyStringParam(updateStatement, 8, entity.initialJson);

        updateStatement.bindLong(9, entity.id);
        updateStatement.bindLong(10, entity.employeeId);

        updateStatement.bindLong(11, entity.isWorking?1:0);
        setNullAsEmptyStringParam(updateStatement, 12, entity.getSchedule());
        setNullAsEmptyStringParam(updateStatement, 13, entity.getBadge());
        updateStatement.bindLong(14, entity.status);
        setNullAsEmptyStringParam(updateStatement, 15, entity.getExtras());

        updateStatement.execute();
        // Bindings are cleared so values from one entity never carry over to the next.
        updateStatement.clearBindings();
    }

    private void executeInsert(SQLiteStatement insertStatement, DateSynchEntity entity, int isNewObject) {
        // Bind order follows the column list of insertQuery; initialjson goes through
        // setNullableStringParam here, while the update binds it with setNullAsEmptyStringParam.
        insertStatement.bindLong(1, entity.id);
        insertStatement.bindLong(2, entity.idx);
        insertStatement.bindLong(3, entity.employeeId);
        insertStatement.bindLong(4, entity.isWorking?1:0);
        setNullAsEmptyStringParam(insertStatement, 5, entity.getSchedule());
        setNullAsEmptyStringParam(insertStatement, 6, entity.getBadge());
        insertStatement.bindLong(7, entity.status);
        setNullAsEmptyStringParam(insertStatement, 8, entity.getExtras());
        insertStatement.bindLong(9, isNewObject);
        insertStatement.bindLong(10, entity.rowVersion);
        setNullableStringParam(insertStatement, 11, entity.initialJson);
        insertStatement.execute();
        insertStatement.clearBindings();
    }

    @Override
    public Class<DateSynchEntity> getEntityClass() {
        return DateSynchEntity.class;
    }

    @Override
    public void cleanChangedAndInitialJson(SQLiteDatabase db) throws JSONException {
        // Rows marked changed = 2 are reset to 0 and their initialjson is replaced by the entity's
        // current JSON; the rows are read through runListQuery, while the updates go through the
        // given db.
        List<DateSynchEntity> changed = runListQuery(getSelectQuery() + " where changed = 2", null, this::getFilledEntity);
        if (!changed.isEmpty()) {
            String updateQuery = "update " + getTablename() + " set changed = 0, initialjson = ? where id = ? and employeeId = ?";
            try (SQLiteStatement sqLiteStatement = compileStatement(db, updateQuery)) {
                DateSynchEntity dateSynchEntity;
                // clearBindings runs as the loop's update step, after each execute.
                for (Iterator<DateSynchEntity> iterator = changed.iterator(); iterator.hasNext(); sqLiteStatement.clearBindings()) {
                    dateSynchEntity = iterator.next();
                    sqLiteStatement.bindString(1, dateSynchEntity.toJSON().toString());
                    sqLiteStatement.bindString(2, dateSynchEntity.getId());
                    sqLiteStatement.bindLong(3, dateSynchEntity.employeeId);
                    sqLiteStatement.execute();
                }
            }
        }
    }

    public List<DateSynchEntity> getDates(int fromDate, int[] employeeIds) {
        // Matches exactly one day id; with null or empty employeeIds the current account filter
        // applies.
        return runListQuery(getSelectQuery() + " where id = " + fromDate + getEmployeeIdsFilter(employeeIds), (String[])null, this::getFilledEntity);
    }

    public DateSynchEntity getDateByIdx(int idx){
        // Matches idx across all employees; the unique index is on (idx, employeeId), so several
        // rows can share one idx.
        return runSingleQuery(getSelectQuery() + " where idx = " + idx, null, this::getFilledEntity);
    }

    public DateSynchEntity getById(int id, int employeeId) {
        return runSingleQuery(getSelectQuery() + " where id = "+id +" and employeeId="+employeeId, null, this::getFilledEntity);
    }

    /**
     * @param fromIdx date idx  inclusive
     * @param toIdx date idx inclusive
     * @param employeeIds  employees of goals or null for current employees of goals
     * @return list of dates
     */
    public List<DateSynchEntity> getDatesByIdx(int fromIdx, int toIdx, int[] employeeIds) {
        return runListQuery(
                getSelectQuery()
                        + " where idx>= "
                        + fromIdx
                        +" and idx<="
                        +toIdx
                        +getEmployeeIdsFilter(employeeIds)+" order by employeeId, id"
                , (String[])null
                , this::getFilledEntity
        );
    }

    public DateSynchEntity getMinDate(){
        // Earliest and latest rows over all employees, with no employee filter.
        return runSingleQuery(""+getSelectQuery()+" order by id asc LIMIT 1", null, this::getFilledEntity);
    }

    public DateSynchEntity getMaxDate(){
        return runSingleQuery(""+getSelectQuery()+" order by id desc LIMIT 1", null, this::getFilledEntity);
    }

    public int getMinId(){
        Integer byCondition=runSingleQuery("select min(id) from "+getTablename(), null, cursor->cursor.getInt(0));
        // A null result maps to 0.
        return byCondition==null?0:byCondition;
    }

    public int getMaxId(){
        Integer byCondition=runSingleQuery("select max(id) from "+getTablename(), null, cursor->cursor.getInt(0));
        return byCondition==null?0:byCondition;
    }

    public HashMap<Integer, Integer> getMinIds(){
        HashMap<Integer, Integer> res=new HashMap<Integer, Integer>();
        // One entry per employeeId in the table, mapped to its smallest day id; getMaxIds does the
        // same with the largest.
        List<Pair<Integer, Integer>> byCondition=runListQuery("select employeeId, min(id) from "+getTablename()+" group by employeeId", null, cursor->new Pair<Integer, Integer>(cursor.getInt(0), cursor.getInt(1)));
        for(int i=0;i<byCondition.size();i++)
            res.put(byCondition.get(i).first, byCondition.get(i).second);
        return res;
    }

    public HashMap<Integer, Integer> getMaxIds(){
        HashMap<Integer, Integer> res=new HashMap<Integer, Integer>();
        List<Pair<Integer, Integer>> byCondition=runListQuery("select employeeId, max(id) from "+getTablename()+" group by employeeId", null, cursor->new Pair<Integer, Integer>(cursor.getInt(0), cursor.getInt(1)));
        for(int i=0;i<byCondition.size();i++)
            res.put(byCondition.get(i).first, byCondition.get(i).second);

        return res;
    }

    public int getMaxIdx(){
        return runSingleQuery("select max(idx) from "+getTablename(), null, cursor->cursor.getInt(0));
    }


    /**
     * @param fromDate date id inclusive
     * @param toDate date id inclusive
     * @param employeeId  employee of goals or null for current employees of goals
     * @return list of dates
     */
    public List<DateSynchEntity> getDatesRange(int fromDate, int toDate, int[] employeeId) {
        // Both ends are inclusive and the sort is by day only, so rows of several employees
        // interleave.
        return runListQuery(getSelectQuery() + " where id >= " + fromDate + " and id <= " + toDate
                +getEmployeeIdsFilter(employeeId) +" order by id asc", (String[])null, this::getFilledEntity);
    }

    public List<DateSynchEntity> getDates(int employeeId, int fromDate, int toDate, int limit, boolean isAsc) {
        // fromDate is inclusive, toDate exclusive, and a limit of 0 or less adds no LIMIT. The
        // employeeId goes in as a one-element array, so 0 filters on employeeId in (0) instead of
        // the current account.
        return runListQuery(getSelectQuery() + " where id>="+fromDate
                +" and id < "+toDate+getEmployeeIdsFilter(new int[]{employeeId})+" order by id "+(isAsc?"asc":"desc")+(limit>0?(" LIMIT "+limit):""), (String[])null, this::getFilledEntity);
    }

    public List<DateSynchEntity> getWorkingDays(long fromDate, long toDate, int[] employeeIds) {
        // fromDate is exclusive, toDate inclusive, and only working days are returned.
        return runListQuery(getSelectQuery() + " where id > " + fromDate + " and id <= " + toDate+" and isWorking = 1 "+getEmployeeIdsFilter(employeeIds)+" order by id asc", (String[])null, this::getFilledEntity);
    }







    public DateSynchEntity getDate(int year, int month, int day) {
        // Packs the date as yyyymmdd digits: month 3 and day 7 add 307 to year * 10000.
        return getDate(year * 10000 + month * 100 + day);
    }

    /**
     *
     * @param id date id
     * @return date with employeeId 0
     */
    public DateSynchEntity getDate(int id){
        // Always uses employeeId 0, ignoring the current account.
        return runSingleQuery(getSelectQuery() + " where id = " + id +" and employeeId=0  order by id ", (String[])null, this::getFilledEntity);
    }

    public DateSynchEntity getDate(int id, int employeeId) {
        return runSingleQuery(getSelectQuery() + " where id = " + id + getEmployeeIdsFilter(new int[]{employeeId})+" order by id ", (String[])null, this::getFilledEntity);
    }

    /**
     * @param employeeIds default current employees of goals
     */
    public static String getEmployeeIdsFilter(int[] employeeIds) {
        String employeeFilter="";
        // Null or empty input falls back to the current account id, and id 0 means no filter.
        // Example: {4, 7} gives " AND employeeId in (4,7) ", and null with current account 5 gives
        // " AND employeeId=5 ". The clause starts with AND, so the query must already have a
        // where.
        if(employeeIds==null || employeeIds.length==0) {
            int employeeId= ChildAccountEntity.getCurrentAccountId();
            if(employeeId==0) return "";
            return " AND employeeId="+employeeId+" ";
        }
        else
            employeeFilter=" AND employeeId in ("+ StringUtils.join(ArrayUtils.toObject(employeeIds),",")+") ";
        return employeeFilter;
    }

    /**
     *
     * @param fromId - date id (inclusive)
     * @param toId - date id (inclusive)
     * @return key - employeeId, value - dayId, value
     */
    public HashMap<Integer, HashMap<Integer, DateSynchEntity>> getDatesRangeById(int fromId, int toId, int[] employeeIds) {
        // Sorted by employeeId so the loop can open a new inner map each time employeeId changes.
        String query = getSelectQuery() + " where id >= " + fromId + " and id <=" + toId+getEmployeeIdsFilter(employeeIds)+" order by employeeId, id ";
        HashMap<Integer, HashMap<Integer, DateSynchEntity>> res=new HashMap<>();
        HashMap<Integer, DateSynchEntity>ref=null;
        // ref == null opens the first map whatever this starting value is. Example: rows (1,d1),
        // (1,d2), (2,d1) give {1: {d1, d2}, 2: {d1}}.
        int lastEmlId=-999;
        for(DateSynchEntity date:runListQuery(query, (String[])null, this::getFilledEntity)){
            if(ref==null || lastEmlId!=date.employeeId){
                ref=new HashMap<>();
                res.put(date.employeeId, ref);
            }
            ref.put(date.id, date);
            lastEmlId=date.employeeId;
        }
        return res;
    }


    public List<DateSynchEntity> getDatesByIds(String datesString) {
        // datesString is inserted as-is, so it must be a comma-separated list of day ids; no
        // employee filter is applied.
        return runListQuery(getSelectQuery() + " where id in (" + datesString + ")", (String[])null, this::getFilledEntity);
    }

    public void deleteByEmployeeId(int employeeId) {
        // Ids of 0 or less do nothing. Rows with status 1 are kept as status -1 with changed = 1,
        // rows with status 0 are deleted, and other statuses are left untouched.
        if(employeeId>0){
            this.execute((db)->{
                execSQL(db, "update dates set status=-1, changed=1 where status=1 and employeeId=" + employeeId);
                execSQL(db, "delete from dates where status=0 and employeeId=" + employeeId);
            });
        }
    }

    public List<BaseSynchEntity> getChangedItems(){
        // Unlike cleanChangedAndInitialJson, rows with status 0 are left out.
        return runListQuery(getSelectQuery()+ " where changed = 2 and status != 0", null, this::getFilledEntity);
    }

    public List<DateSynchEntity> getAllDates(int employeeId){
        // status >= -1 keeps the rows that deleteByEmployeeId marked -1.
        return runListQuery(getSelectQuery()+" where status >= -1"+getEmployeeIdsFilter(new int[]{employeeId}), (String[])null, this::getFilledEntity);
    }

    @Override
    protected void prepareForUpdate(SQLiteDatabase db, Boolean fromServer){
        // selectStatement is compiled only here, and getMergedEntity reads it only when fromServer
        // is null, so both checks must stay in step.
        if(fromServer==null) {
            String selectQuery = "SELECT SUM(changed) FROM " + getTablename() + " where id = ? and employeeId=?";
            selectStatement = compileStatement(db, selectQuery);
        }
    }

    @Override
    protected int getMergedEntity(BaseSynchEntity synchEntity, Boolean fromServer) {
        //Пытаемся прочитать текущий объект с которым будем работать
        boolean isLocalEntity;
        int isNewObject;
        if(fromServer == null) {
            selectStatement.bindString(1, synchEntity.getId());
            selectStatement.bindLong(2, ((DateSynchEntity)synchEntity).employeeId);
            // isLocalEntity is true when the stored changed values for this key sum above 0, and
            // it is passed on to MergeEnities.
            int changed = (int) selectStatement.simpleQueryForLong();
            selectStatement.clearBindings();
            isLocalEntity = changed > 0;
            isNewObject = mergeWithCurrentEntity(synchEntity, isLocalEntity);
        }
        else{
            // false yields 1 and true yields 0, without reading the stored row.
            isNewObject = !fromServer?1:0;
        }
        return isNewObject;
    }

    private int mergeWithCurrentEntity(BaseSynchEntity synchEntity, boolean isLocalEntity) {
        int isNewObject = 0;
        // Merges only with a stored row whose status is not 0; a missing row, a row with status 0
        // or a JSON error from MergeEnities gives 0.
        DateSynchEntity current = getById(((DateSynchEntity)synchEntity).id, ((DateSynchEntity)synchEntity).employeeId);

        //Сливаем только с существующим объектом, у которого статус не 0
        if(current!=null && current.status != 0){
            try {
                boolean needUpdate = MergeEnities(current, synchEntity, isLocalEntity);
                isNewObject = needUpdate?1:0;
            } catch (JSONException e) {
                //Не обновляем объект, поскольку он пришел содержит неправильный формат JSON
                //Хотя можно было добавлять каждое поле отдельно, но это нужно делать в ручную ибо не рефлексия
                //Так, что пусть прийдет еще раз с пересозданным JSON
                isNewObject = 0;
            }
        }
        return isNewObject;
    }

    public List<DateSynchEntity> getPastDatesToUpdate(int employeeId, int idToCheck, int maxId) {
        // Day ids from idToCheck inclusive to maxId exclusive with status 0, for one employee
        // given directly rather than through getEmployeeIdsFilter.
        return runListQuery(getSelectQuery()+" where id >="+idToCheck+" and employeeId="+employeeId+" and id<"+maxId+" and status=0", (String[])null, this::getFilledEntity);
    }

    public void removeSpecialSchedule(int employeeId, long currentSelectedDate) {
        this.execute((db)->{
            // Clears the special schedule from currentSelectedDate onward and sets changed = 1
            // only on rows that had one; rowversion is left as it was.
            execSQL(db, "update "+getTablename()+" set schedule=null, changed=1 where employeeId="+employeeId+" and id>="+currentSelectedDate+" and schedule is not null ");
        });
    }
}
