/*
 * Keeps a local SQLite history of stock movements for materials and maps each row to
 * MaterialStockHistorySynchEntity. The ids are time-based: new rows get the current time in
 * seconds, kept increasing. That is why period queries and getSum filter on the id. insertOrUpdate
 * follows the same batch pattern as MaterialDA, using changed flags, row versions and a sync start
 * after local edits. getSum adds up cost over a time window, an optional list of material ids, and
 * the active materials of one kind.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.MaterialStockHistorySynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.network.DataSynchService;

import java.util.HashMap;
import java.util.List;

public class MaterialStockHistoryDA extends BaseSynchDA<MaterialStockHistorySynchEntity> {
    /**
     * Static so ids keep increasing even though getInstance creates a new object on every call.
     */
    private static long lastUsedId;

    public static MaterialStockHistoryDA getInstance() {
        return new MaterialStockHistoryDA();
    }

    @Override
    public String getTablename() {
        return "materials_history";
    }

   @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table " + getTablename() + " (id integer primary key, " +
                "materialId integer, amount Numeric, cost Numeric, " +
                "status integer, comments text," +
                "changed integer, " +
                "rowversion integer, " +
                "initialjson text" +
                ")");
    }

    @Override
    protected String getSelectQuery() {
        // The column order here, with comments before status, must match the positional reads in
        // getFilledEntity.
        return "Select mh.id, mh.materialId, mh.amount, mh.cost, mh.comments, mh.status, mh.rowversion, mh.initialjson " +
                " from " + getTablename() + " mh ";
    }

    public List<MaterialStockHistorySynchEntity> getAllByMaterialId(long materialId) {
        // Rows come back newest id first. Since ids are time-based, that is roughly most recent
        // entry first.
        return runListQuery(getSelectQuery() + " where status != -1 " +
                "AND materialId = " + materialId + " order by id desc ", null, this::getFilledEntity);
    }

    public double getTotalAmountByMaterialId(long materialId) {
        // The total adds amounts over all rows for the material that are not marked deleted.
        return runSingleQuery("select sum(amount) from " + getTablename() + " where status != -1 " +
                "AND materialId = " + materialId, null, cursor -> cursor.getDouble(0));
    }
    public List<MaterialStockHistorySynchEntity> getAll() {
        return runListQuery(getSelectQuery() + " where status != -1 order by id desc", null, this::getFilledEntity);
    }

    public List<MaterialStockHistorySynchEntity> getAllByPeriod(long startTime, long endTime) {
        // BETWEEN includes both bounds, so endTime - 1 makes the end exclusive: start 100 and end
        // 200 match ids 100 through 199.
        return runListQuery(getSelectQuery() + " where (id between ? and ?) and status != -1", new String[]{"" + startTime, "" + (endTime - 1)}, this::getFilledEntity);
    }

    @Override
    protected MaterialStockHistorySynchEntity getFilledEntity(Cursor c) {
        MaterialStockHistorySynchEntity materialStockHistory = new MaterialStockHistorySynchEntity();
        int i = 0;
        materialStockHistory.id = c.getLong(i++);
        materialStockHistory.materialId = c.getLong(i++);
        materialStockHistory.amount = c.getDouble(i++);
        materialStockHistory.cost = c.getDouble(i++);
        materialStockHistory.comments = c.getString(i++);
        materialStockHistory.status = c.getInt(i++);
        materialStockHistory.rowVersion = c.getLong(i++);
        materialStockHistory.initialJson = c.getString(i++);

        return materialStockHistory;
    }

    public List<BaseSynchEntity> getChangedItems() {
        String query = getSelectQuery() + " where changed = 2";
        return runListQuery(query, null, this::getFilledEntity);
    }

    @Override
    public void insertOrUpdate(List<MaterialStockHistorySynchEntity> localItems, Boolean isEqual) {
        if (localItems == null || localItems.size() == 0) {
            return;
        }
        // A one-element array so the lambda can record whether a sync is needed.
        final boolean[] isNeedSync = {false};
        execute(db -> {
            prepareForUpdate(db, isEqual);

            try (SQLiteStatement stm = compileStatement(db,
                        "INSERT OR REPLACE INTO " + getTablename() +
                            " (id, materialId, amount, cost, comments, status, changed, rowversion, initialjson) values" +
                            "(?, ?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                beginTransaction(db);
                long dateTimeNow = System.currentTimeMillis();
                // new ids are taken from the current time in seconds, kept increasing
                lastUsedId = Math.max(lastUsedId, dateTimeNow / 1000);
                for (MaterialStockHistorySynchEntity materialStockHistory : localItems) {
                    if(materialStockHistory.id == 0) {
                        // New entries take the next time-based id; entries that already have an id
                        // keep it.
                        materialStockHistory.id = lastUsedId++;
                        setInitialJson(materialStockHistory);
                    }
                    int changedEntity = getMergedEntity(materialStockHistory, isEqual);
                    // A sync is requested only for calls with a null isEqual where a row comes
                    // back with changed 1.
                    isNeedSync[0] = isNeedSync[0] || (isEqual == null && changedEntity == 1);

                    int i = 0;
                    stm.bindLong(++i, materialStockHistory.id);
                    stm.bindLong(++i, materialStockHistory.materialId);
                    stm.bindDouble(++i, materialStockHistory.amount);
                    stm.bindDouble(++i, materialStockHistory.cost);
                    setNullableStringParam(stm, ++i, materialStockHistory.comments);
                    stm.bindLong(++i, materialStockHistory.status);
                    stm.bindLong(++i, changedEntity);
                    // A changed row gets the current time as its row version, and that value is
                    // written back to the entity.
                    stm.bindLong(++i, changedEntity > 0 ? (materialStockHistory.rowVersion = dateTimeNow) : materialStockHistory.rowVersion);
                    if(isEqual == null || isEqual) {
                        setInitialJson(materialStockHistory);
                    }
                    setNullableStringParam(stm, ++i, materialStockHistory.initialJson);

                    stm.execute();

                    // Bindings are cleared so the next row cannot inherit a value from this one.
                    stm.clearBindings();
                }

                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });

        // The sync service is started after the transaction has ended.
        if (isNeedSync[0]) {
            DataSynchService.start(getContext());
        }
    }

    @Override
    public Class<MaterialStockHistorySynchEntity> getEntityClass() {
        return MaterialStockHistorySynchEntity.class;
    }

    public double getSum(long fromTime, long toTime, HashMap<Integer, String> filters, int materialKind) {
        String query;
        // Times are in milliseconds and are divided by 1000 to compare with the seconds-based ids:
        // a fromTime of 5000000 gives id >= 5000. A zero or negative value means no lower bound.
        if(fromTime > 0) {
            query = "select sum(cost) from " + getTablename() + " where status != -1 " +
                    " AND id >= " + (int) (fromTime / 1000);
        } else {
            query = "select sum(cost) from " + getTablename() + " where status != -1 ";
        }
        if(toTime > 0) {
            // The upper bound is exclusive: a toTime of 6000000 gives id < 6000.
            query += " AND id < " + (int)(toTime/1000);
        }

        // The material filter holds semicolon-separated material ids, which are spliced into the IN
        // list as they stand.
        String usedMaterials = filters.get(StatisticsSynchEntity.FILTER_BY_MATERIAL);
        if(!TextUtils.isEmpty(usedMaterials)) {
            query += " AND materialId in (";
            int i = 0;
            // Ids are joined with commas, so "3;7" becomes "materialId in (3,7)".
            for (String usedItem : usedMaterials.split(";")) {
                if(i > 0) {
                    query += ",";
                }
                query += usedItem ;
                i++;
            }
            query += ") ";
        }
        // The result is always limited to materials of the given kind that are not marked deleted.
        query += " and materialId in (select id from " + MaterialDA.getInstance().getTablename() + " where status != -1 and kind=" + materialKind + ")";

        return runSingleQuery(query, null, cursor -> cursor.getDouble(0));
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
    }
}
