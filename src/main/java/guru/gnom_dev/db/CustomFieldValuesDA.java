/*
 * Keeps custom field values in the custom_field_values table, one value per object id and field
 * id, and removes them when a field or its owners are dropped. Values are written on a
 * caller-supplied database handle, read back per object with empty-looking values filtered out,
 * and deleted per object or per field. Deleting a field first rewrites every owning client or
 * booking, optionally appending the old value as readable text to its description or comments, and
 * only then deletes the field's rows.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.CustomFieldValueEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldValuesDA extends BaseDA {
    public static CustomFieldValuesDA getInstance() {
        return new CustomFieldValuesDA();
    }

    @Override
    public String getTablename() {
        return "custom_field_values";
    }

    /**
     * No table is created here; it comes from the upgrade step for version 383.
     */
    @Override
    protected void createTable(final SQLiteDatabase db) {
    }

    @Override
    protected void upgradeTableTo(final SQLiteDatabase db, int version) {
        switch (version) {
            case 383:
                // The composite primary key lets the insert-or-replace in insertOrUpdate overwrite
                // the single value an object holds for a field.
                execSQL(db, "create table " + getTablename() + " (objId text not null, fldId integer not null, value text, primary key(objId, fldId))");
                break;
        }
    }

    /**
     * Runs on the caller's database handle without opening its own transaction; null entries and
     * entries without objId are skipped, and fldId is bound as a string.
     */
    public void insertOrUpdate(final SQLiteDatabase db, List<CustomFieldValueEntity> values) {
        if ((values == null) || values.isEmpty()) return;
        try (SQLiteStatement statement = compileStatement(db, "Insert OR Replace into " + getTablename() + " (objId, fldId, value) values (?, ?, ?)")) {
            for (CustomFieldValueEntity value : values) {
                if ((value == null) || TextUtils.isEmpty(value.objId)) continue;
                statement.bindString(1, value.objId);
                statement.bindString(2, value.fldId);
                setNullableStringParam(statement, 3, value.getValue());
                statement.execute();
                statement.clearBindings();
            }
        }
    }

    /**
     * Удаляет все значения полей объекта
     */
    public void delete(final SQLiteDatabase db, String entityId) {
        db.delete(getTablename(), "objId=?", new String[]{entityId});
    }

    protected CustomFieldValueEntity getFilledEntity(@NotNull Cursor c) {
        CustomFieldValueEntity entity = new CustomFieldValueEntity();
        entity.objId = c.getString(0);
        entity.fldId = c.getString(1);
        entity.setValue(c.getString(2));
        return entity;
    }

    protected String getSelectQuery() {
        return " select objId, fldId, value from " + getTablename();
    }

    public List<CustomFieldValueEntity> getFieldValues(String objectId) {
        if (TextUtils.isEmpty(objectId)) return new ArrayList<>();
        List<CustomFieldValueEntity> list = runListQuery(getSelectQuery() + " where objId = ?", new String[]{objectId}, this::getFilledEntity);
        //сечем по пустым
        for (int i = list.size() - 1; i >= 0; i--) {
            // Walking backwards lets remove(i) run without shifting entries still to be visited.
            // Values equal to an empty array, an empty object or one fixed JSON literal with empty
            // and zero fields are dropped.
            CustomFieldValueEntity customFieldValueEntity = list.get(i);
            if ("[]".equals(customFieldValueEntity.getValue()) || "{}".equals(customFieldValueEntity.getValue()) || "{\"t\":\"\",\"a\":0,\"g\":0}".equals(customFieldValueEntity.getValue())) {
                list.remove(i);
            }
        }
        return list;
    }

    public void deleteValues(CustomFieldEntity field, boolean moveToDescr) {
        // The values are read before the final delete because the rewrite steps need them; targets
        // other than client and book go straight to the delete.
        final List<CustomFieldValueEntity> list = runListQuery(getSelectQuery() + " where fldId = ?", new String[]{field.getId()}, this::getFilledEntity);
        switch (field.target) {
            case "client":
                deleteValueFromClients(field, moveToDescr, list);
                break;
            case "book":
                deleteValueFromBookings(field, moveToDescr, list);
                break;
        }
        // fldId is concatenated into the where clause, so field.getId() must be numeric text.
        execute(sqLiteDatabase -> sqLiteDatabase.delete(getTablename(), "fldId=" + field.getId(), null));
    }

    private void deleteValueFromBookings(CustomFieldEntity field, boolean moveToDescr, List<CustomFieldValueEntity> list) {
        BookingDA bookingDA = BookingDA.getInstance();
        List<BookingSynchEntity> entitiesForUpdate = new ArrayList<>();
        for (CustomFieldValueEntity cfv : list) {
            // Values whose booking does not load are skipped here, but their rows are still
            // removed by the delete in deleteValues.
            BookingSynchEntity entity = bookingDA.getById(cfv.objId);
            if (entity != null) {
                if (moveToDescr) {//переносим значение поля сначала в комментарий (он выше)
                    // Dates become long date strings when they parse to a positive number,
                    // multiple-choice values become option titles, and locations become their
                    // text; other types are written as stored.
                    String value = cfv.getValue();
                    if (field.fldType == CustomFieldEntity.FLD_TYPE_DATE) { // дата
                        long lVal = GUIUtils.safeParseL(value, 0L);
                        if (lVal > 0) value = DateUtils.toLongDateString(DBTools.getContext(), lVal);
                    } else if (field.fldType == CustomFieldEntity.FLD_TYPE_STAGES) { // список с множественным выбором
                        value = getListValuesText(field, value);
                    } else if (field.fldType == CustomFieldEntity.FLD_TYPE_LOCATION) { // адрес
                        value = GoogleMapHelper.parse(value).getText();
                    }
                    // With comments "Paid", title "Size" and value "L" the result is "Paid
                    // Size:L;", and trim removes the leading space when comments are empty.
                    if (!TextUtils.isEmpty(value)) //пишем если есть что писать
                        entity.comments = String.format("%s %s:%s;", entity.comments, field.getTitle(), value).trim();
                }
                // The map is rebuilt from stored values minus the removed field, keyed by the
                // parsed field id with 0 for unparsable ids, so empty-looking values filtered by
                // getFieldValues are not carried over.
                entity.getCustomFieldsValues().clear();
                List<CustomFieldValueEntity> fldValues = getFieldValues(cfv.objId);
                for (CustomFieldValueEntity del : fldValues) {
                    if (!del.fldId.equals(field.getId()))
                        entity.getCustomFieldsValues().put(GUIUtils.safeParse(del.fldId, 0), del);
                }
                entitiesForUpdate.add(entity);
            }

        }
        // All affected bookings are saved in one call with updateSysData false.
        bookingDA.insertOrUpdate(entitiesForUpdate, false);
    }

    /**
     * Maps selected option ids to option titles: with field.values
     * [{"i":1,"t":"A"},{"i":2,"t":"B"}] and value [2,5], id 5 has no title and is dropped, giving
     * ["B"]. When nothing maps or the JSON fails to parse, the original value is returned.
     */
    private static String getListValuesText(CustomFieldEntity field, String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONArray result = new JSONArray();
                JSONArray jValues = new JSONArray(value);
                JSONArray json = new JSONArray(field.values);
                Map<Integer, String> map = new HashMap<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonItem = (JSONObject) json.get(i);
                    map.put(jsonItem.optInt("i", 0), jsonItem.optString("t", ""));
                }
                for (int i = 0; i < jValues.length(); i++) {
                    String v = map.get(jValues.getInt(i));
                    if (!TextUtils.isEmpty(v)) {
                        result.put(v);
                    }
                }
                if (result.length() > 0) {
                    value = result.toString();
                }
            } catch (JSONException ignored) {
                //не критично
            }
        }
        return value;
    }

    /**
     * Mirrors deleteValueFromBookings for clients, appending to descr instead of comments and
     * saving through ClientsDA.
     */
    private void deleteValueFromClients(CustomFieldEntity field, boolean moveToDescr, List<CustomFieldValueEntity> list) {
        ClientsDA clientsDA = ClientsDA.getInstance();
        List<ClientSynchEntity> entitiesForUpdate = new ArrayList<>();
        for (CustomFieldValueEntity cfv : list) {
            ClientSynchEntity entity = clientsDA.getClientById(cfv.objId);
            if (entity != null) {
                if (moveToDescr) {//переносим значение поля сначала в коммент (он выше)
                    String value = cfv.getValue();
                    if (field.fldType == CustomFieldEntity.FLD_TYPE_DATE) { // дата
                        long lVal = GUIUtils.safeParseL(value, 0L);
                        if (lVal > 0) value = DateUtils.toLongDateString(DBTools.getContext(), lVal);
                    }
                    if (field.fldType == CustomFieldEntity.FLD_TYPE_STAGES) { // список с множественным выбором
                        value = getListValuesText(field, value);
                    }
                    if (field.fldType == CustomFieldEntity.FLD_TYPE_LOCATION) { // адрес
                        value = GoogleMapHelper.parse(value).getText();
                    }
                    if (!TextUtils.isEmpty(value)) //пишем если есть что писать
                        entity.descr = String.format("%s %s:%s;", entity.descr, field.getTitle(), value).trim();
                }
                entity.getCustomFieldsValues().clear();
                List<CustomFieldValueEntity> fldValues = getFieldValues(cfv.objId);
                for (CustomFieldValueEntity del : fldValues) {
                    if (!del.fldId.equals(field.getId()))
                        entity.getCustomFieldsValues().put(GUIUtils.safeParse(del.fldId, 0), del);
                }
                entitiesForUpdate.add(entity);
            }

        }
        clientsDA.insertOrUpdate(entitiesForUpdate, false);
    }

    public boolean isValueExists(String fieldId) {
        // Counts rows with a non-null value for the field; fieldId is concatenated, so it must be
        // numeric text.
        return runSingleQuery("select count(fldId) from " + getTablename() + " where value is not null and fldId=" + fieldId, null, c -> c.getInt(0)) > 0;
    }

    public void removeByClientId(String clientIds) {
        // clientIds is inserted as the SQL in-list and must already be a comma-separated list of
        // quoted ids; every field value of those objects is removed.
        execute(sqLiteDatabase -> execSQL(sqLiteDatabase, "delete from " + getTablename() + " where objId in (" + clientIds + ")"));
    }
}
