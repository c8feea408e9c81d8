/*
 * Stores materials in a local SQLite table and reads them back as MaterialSynchEntity objects for
 * syncing. Every read builds on the same column list, and getFilledEntity reads those columns by
 * position. insertOrUpdate writes batches in one transaction, gives new rows time-based ids, and
 * sets the changed flag and row version from getMergedEntity's result. When a local edit produces
 * changed 1, the sync service is started. removeRedundant deletes rows marked deleted only if no
 * live booking still refers to them. Other methods filter by kind and status, fix positions and
 * extras, or clamp out-of-range stock amounts here and in the history table.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.network.DataSynchService;

import java.util.Collections;
import java.util.List;

public class MaterialDA extends BaseSynchDA<MaterialSynchEntity> {
    /**
     * Static because getInstance returns a new object on every call, so the counter must outlive
     * instances to keep ids increasing. It is separate from the counter in MaterialStockHistoryDA.
     */
    private static long lastUsedId;

    public static MaterialDA getInstance() {
        return new MaterialDA();
    }

   @Override
    public String getTablename() {
        return "materials";
    }

   @Override
    protected void createTable(SQLiteDatabase db) {
        execSQL(db, "create table " + getTablename() + " (id text primary key, " +
                "name text, comments text, amount Numeric, " +
                "minAmount Numeric, portion Numeric, status integer, position integer, " +
                "changed integer, taskCreated integer, unitId integer," +
                "kind integer, priceArray text, categories text, " +
                "includedToServiceCost integer," +
                "cost Numeric, prime Numeric, " +
                "targetAmount Numeric, purchaseSize Numeric, " +
                "extras text, " +
                "emps text," +
                "rowversion integer, " +
                "initialjson text" +
                ")");
    }

    @Override
    protected String getSelectQuery() {
        return getSelectQuery("");
    }

    /**
     * Any extra field is appended after the fixed columns, so getFilledEntity's positional reads
     * still match the first columns.
     */
    private String getSelectQuery(String extraField) {
        return "Select m.id, m.name, m.categories, m.comments, m.amount, m.purchaseSize, m.targetAmount, m.minAmount, " +
                "m.portion, m.unitId, m.kind, m.emps, m.cost, m.prime, m.extras, m.priceArray, m.taskCreated, " +
                "m.includedToServiceCost, m.status, m.position, m.rowversion, m.initialjson " +
                (TextUtils.isEmpty(extraField) ? "" : (", " + extraField)) + " from " + getTablename() + " m ";
    }

    @Override
    public MaterialSynchEntity getById(String id) {
        // A null id returns null without running a query.
        if(id == null) return null;
        return runSingleQuery(getSelectQuery() + " where id = ? ",
                new String[]{id},
                this::getFilledEntity);
    }

    public List<MaterialSynchEntity> getMaterialsList(int kind, String[] ids) {
        // An empty or null id array returns null, not an empty list.
        if(ids == null || ids.length == 0) return null;
        // One placeholder is generated per id, so three ids give "id in (?,?,?)", bound from the
        // ids array in order.
        return runListQuery(getSelectQuery() +
                        " where status > -1 and kind = " + kind + " " +
                        "and id in (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")",
                ids, this::getFilledEntity);
    }

    public List<MaterialSynchEntity> getAllMaterials(int kind) {
        // Any negative kind drops the kind filter here, while getAllMaterialsCount drops it only
        // for exactly -1.
        String kindSql = kind < 0 ? "" : (" and kind = " + kind);
        return runListQuery(getSelectQuery() + " where status != -1 " + kindSql + " " +
                " order by position asc, id desc", null, this::getFilledEntity);
    }

    public List<MaterialSynchEntity> getAllActiveMaterials(int kind, String extrasIdList, String where, boolean forServiceCost) {
        // Ids in extrasIdList are spliced into the IN list as given, so those rows are returned
        // even when their status is -1 or lower.
        String statusZoneString = TextUtils.isEmpty(extrasIdList) ? ("status > -1") : ("(status > -1 OR id in(" + extrasIdList + "))");

        String andString = " where " + statusZoneString + " and kind = " + kind;
        if (forServiceCost) {
            andString = andString + " and includedToServiceCost=2";
        }
        if (!TextUtils.isEmpty(where)) {
            // The caller's condition is wrapped in parentheses so an OR inside it cannot escape
            // the preceding AND clauses.
            andString = andString + " and (" + where + ")";
        }
        andString = andString + " order by position asc, id desc";
        return runListQuery(getSelectQuery() + andString, null, this::getFilledEntity);
    }

    public int getAllMaterialsCount(int kind) {
        String kindSqlEx = kind == -1 ? "" : " and kind=" + kind;
        return runSingleQuery("select count(id) from " + getTablename() + " where status != -1 " + kindSqlEx + " order by position asc, id desc", null, cursor -> cursor.getInt(0));
    }

    private List<MaterialSynchEntity> getMaterialsToRemove() {
        // Only rows marked deleted whose changed flag is 0 are candidates for physical removal.
        String query = getSelectQuery() + " where status = -1 and changed = 0 ";
        return runListQuery(query, null, this::getFilledEntity);
    }

    @Override
    protected MaterialSynchEntity getFilledEntity(Cursor c) {
        MaterialSynchEntity materialSync = new MaterialSynchEntity();
        // The read order must match the column order in getSelectQuery; the index advances once
        // per column.
        int i = 0;
        materialSync.id = c.getLong(i++);
        materialSync.name = c.getString(i++);
        materialSync.categories = c.getString(i++);
        materialSync.comments = c.getString(i++);
        materialSync.amount = c.getDouble(i++);
        materialSync.purchaseSize = c.getDouble(i++);
        materialSync.targetAmount = c.getDouble(i++);
        materialSync.minAmount = c.getDouble(i++);
        materialSync.portion = c.getDouble(i++);
        materialSync.unitId = c.getInt(i++);
        materialSync.kind = c.getInt(i++);
        materialSync.emps = c.getString(i++);
        materialSync.cost = c.getDouble(i++);
        materialSync.prime = c.getDouble(i++);
        materialSync.setExtras(c.getString(i++));
        materialSync.priceArray = c.getString(i++);
        // Only a stored 1 becomes true; 0, null or any other value reads as false.
        materialSync.taskCreated = c.getInt(i++) == 1;
        materialSync.includedType = c.getInt(i++);
        materialSync.status = c.getInt(i++);
        materialSync.position = c.getInt(i++);
        materialSync.rowVersion = c.getLong(i++);
        materialSync.initialJson = c.getString(i++);

        return materialSync;
    }

    public List<BaseSynchEntity> getChangedMaterials() {
        // Only rows with changed = 2 are returned here.
        String query = getSelectQuery() + " where changed = 2";
        return runListQuery(query, null, this::getFilledEntity);
    }

    @Override
    public void insertOrUpdate(List<MaterialSynchEntity> localMaterials, Boolean isEqual) {
        if (localMaterials == null || localMaterials.size() == 0) {
            return;
        }
        // A one-element array lets the lambda passed to execute set a flag that is read after
        // execute returns.
        final boolean[] isNeedSync = {false};
        execute(db -> {
            prepareForUpdate(db, isEqual);

            try (SQLiteStatement stm = compileStatement(db,
                        "INSERT OR REPLACE INTO " + getTablename() +
                            " (id, name, categories, comments, amount, purchaseSize, targetAmount, minAmount, portion, unitId," +
                            " kind, emps, cost, prime, extras, priceArray, taskCreated, includedToServiceCost, status, position," +
                            " changed, rowversion, initialjson) values" +
                            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The transaction is opened inside the try, so the finally always ends it; an
                // exception on any row skips setTransactionSuccessful.
                beginTransaction(db);
                long dateTimeNow = System.currentTimeMillis();
                // new ids are taken from the current time in seconds, kept increasing
                lastUsedId = Math.max(lastUsedId, dateTimeNow / 1000);
                for (MaterialSynchEntity materialSync : localMaterials) {
                    if (materialSync.id == 0) {
                        // Example: if dateTimeNow / 1000 is 5000 and lastUsedId is already 5003,
                        // two new materials get ids 5003 and 5004, leaving 5005 for the next one.
                        materialSync.id = lastUsedId++;
                        setInitialJson(materialSync);
                    }

                    int changedEntity = getMergedEntity(materialSync, isEqual);
                    // Only calls with a null isEqual can request a sync, and only when a row comes
                    // back with changed 1.
                    isNeedSync[0] = isNeedSync[0] || (isEqual == null && changedEntity == 1);

                    // The bind order must match the column list in the INSERT, which has 23
                    // placeholders.
                    int i = 0;
                    stm.bindLong(++i, materialSync.id);
                    stm.bindString(++i, materialSync.name);
                    setNullableStringParam(stm, ++i, materialSync.categories);
                    stm.bindString(++i, materialSync.comments);
                    stm.bindDouble(++i, materialSync.amount);
                    stm.bindDouble(++i, materialSync.purchaseSize);
                    stm.bindDouble(++i, materialSync.targetAmount);
                    stm.bindDouble(++i, materialSync.minAmount);
                    stm.bindDouble(++i, materialSync.portion);
                    stm.bindLong(++i, materialSync.unitId);
                    stm.bindLong(++i, materialSync.kind);
                    setNullableStringParam(stm, ++i, materialSync.emps);
                    stm.bindDouble(++i, materialSync.cost);
                    stm.bindDouble(++i, materialSync.prime);
                    setNullableStringParam(stm, ++i, materialSync.getExtras());
                    setNullableStringParam(stm, ++i, materialSync.priceArray);
                    stm.bindLong(++i, materialSync.taskCreated ? 1 : 0);
                    stm.bindLong(++i, materialSync.includedType);
                    stm.bindLong(++i, materialSync.status);
                    stm.bindLong(++i, materialSync.position);
                    stm.bindLong(++i, changedEntity);
                    // When the row counts as changed, the current time becomes its row version and
                    // is also written back to the entity.
                    stm.bindLong(++i, changedEntity > 0 ? (materialSync.rowVersion = dateTimeNow) : materialSync.rowVersion);
                    if(isEqual == null || isEqual) {
                        // This runs after the row version above has been assigned to the entity.
                        setInitialJson(materialSync);
                    }
                    setNullableStringParam(stm, ++i, materialSync.initialJson);

                    stm.execute();

                    // Bindings are cleared so no value from one entity carries over to the next
                    // row.
                    stm.clearBindings();
                }

                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });
       // The sync service is started only after execute has returned, outside the transaction.
       if (isNeedSync[0]) {
            DataSynchService.start(getContext());
        }

       // Each non-empty write resets the stored HAS_COMMON_MATERIALS preference to null.
       ExtendedPreferences.set("HAS_COMMON_MATERIALS", null);
    }

    @Override
    public Class<MaterialSynchEntity> getEntityClass() {
        return MaterialSynchEntity.class;
    }

    @Override
    public void removeRedundant(SQLiteDatabase db) {
        List<MaterialSynchEntity> materailsToRemove = getMaterialsToRemove();

        // Nothing is deleted while the current child account has a non-zero id.
        if(materailsToRemove == null || materailsToRemove.isEmpty() || ChildAccountEntity.getCurrent().id != 0) {
            return;
        }

        try (SQLiteStatement stm = compileStatement(db, "delete from " + getTablename() + " where id = ?")) {
            for (MaterialSynchEntity materialSync : materailsToRemove) {
                // only delete materials that no active booking refers to
                String materialSearch = "(materialsData IS NOT NULL and materialsData like '%" + materialSync.getId() + ":%')";
                String goodsSearch = "(goodsData IS NOT NULL and goodsData like '%" + materialSync.getId() + ":%')";
                int count = runSingleQuery("select count(id) from bookings where status != -1 and (" + materialSearch + " or " + goodsSearch +")", null, cursor -> cursor.getInt(0));

                if(count == 0) {
                    stm.bindLong(1, materialSync.id);
                    stm.execute();

                    stm.clearBindings();
                }
            }
        }
    }

    public List<MaterialSynchEntity> getLowAmountMaterials(int materialKind) {
        // Materials with a minAmount of 0 or less have no threshold and are skipped. Ordering by
        // taskCreated lists those without a task (0) first.
        String query = getSelectQuery() + " where status != -1 and kind= " + materialKind + " and minAmount > 0 AND amount < minAmount order by taskCreated, position";
        return runListQuery(query, null, this::getFilledEntity);
    }

    public int getLowAmountNotProcessed(int materialKind) {
        // This counts the same low-stock rows as getLowAmountMaterials, limited to those with
        // taskCreated = 0.
        String query = "select count(id) from " + getTablename() + " where status != -1 and taskCreated = 0 and kind=" + materialKind + " and minAmount > 0 AND amount < minAmount";
        return runSingleQuery(query, null, cursor -> cursor.getInt(0));
    }

    public void updatePosition(List<MaterialSynchEntity> changedItems) {
        if(changedItems == null || changedItems.size() == 0) {
            return;
        }

        execute(db -> {
            // The position check means only rows whose position actually differs are updated and
            // flagged changed = 1. An item already at its stored position is left untouched.
            try (SQLiteStatement stm = compileStatement(db, "UPDATE " + getTablename() + " set position = ?, changed = 1 where id = ? and position != ?")) {
                beginTransaction(db);
                for (MaterialSynchEntity changedItem : changedItems) {
                    stm.bindLong(1, changedItem.position);
                    stm.bindString(2, changedItem.getId());
                    stm.bindLong(3, changedItem.position);
                    stm.execute();

                    stm.clearBindings();
                }

                setTransactionSuccessful(db);
            } finally {
                endTransaction(db);
            }
        });

    }

    public int getMaterialCountByType(int type) {
        // The kind is fixed at 0 here; only the includedToServiceCost value varies.
        String query = "select count(id) from " + getTablename() + " where status > -1 and kind=0 and includedToServiceCost=" + type;
        return runSingleQuery(query, null, cursor -> cursor.getInt(0));
    }

    public void updateExtras(String id, String newExtras) {
        // Both values are bound as parameters, and the row is flagged changed = 1.
        execute(db -> execSQL(db, "update " + getTablename() + " set changed = 1, extras = ? where id = ? ", new String[] {newExtras, id}));
    }

    public void correctAmounts() {
        execute(db -> {
            // Materials whose amount is above 100000 or below -100000 are reset to 1000 and
            // flagged changed.
            execSQL(db, "update " + getTablename() + " set amount=1000, changed=1 where amount>100000 or amount<-100000 ");
            // History rows outside the same range get amount 0 and status -1, which hides them
            // from every status != -1 query in that table.
            execSQL(db, "update " + MaterialStockHistoryDA.getInstance().getTablename() + " set amount=0, status=-1, changed=1 where amount>100000 or amount < -100000 ");
        });
    }

    @Override
    protected void upgradeTableTo(SQLiteDatabase db, int version) {
    }
}
