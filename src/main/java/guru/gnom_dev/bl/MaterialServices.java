/*
 * Turns the material and goods data kept on bookings into lists, per-id maps, display text, price
 * totals and stock changes, and stores material categories in settings. The data is a JSON array
 * of objects with an "id" plus optional "c" and "p" keys. The older "id=c:price;" text form is
 * also accepted, because materialsDataToHashMap passes every input through
 * convertOldMaterialDataToJson before parsing. Most readers build on that map and resolve each id
 * through MaterialDA, skipping ids that no longer resolve. Instance methods mostly forward to
 * MaterialDA, and the category methods share static max-id fields on MaterialCategoryEntity, so a
 * load has to come before a save.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

/**
 * getChanges and getEntityDA hand MaterialDA to the SynchService base; the static helpers need no
 * instance.
 */
public class MaterialServices extends SynchService {
    /**
     * When true, the public updateStock returns at once and no stock amounts change.
     */
    private static boolean skipUpdateStock;
    /**
     * Builds one line per included-type-1 entry, as name + "x " + money-formatted c + unit +
     * ";\n", in descending cost order. It returns "" when the data is empty or nothing matches,
     * which covers the null that materialsDataToList gives for empty input.
     */
    public static String materialsDataToNames(String s) {
        List<Pair<MaterialSynchEntity, JSONObject>> list = materialsDataToList(s,1);
        if (list==null||list.size()==0) return "";
        StringBuilder sb = new StringBuilder();
        for (Pair<MaterialSynchEntity, JSONObject> pair : list) {
            double c = pair.second.optDouble("c",1);
            if (!(c>0)) continue;
            MaterialSynchEntity entity = pair.first;
            if (entity != null) {
                sb.append(entity.name).append("x ").append(MathUtils.toMoney(c)).
                        append(entity.getUnitString()).append(";\n");
            }
        }
        return sb.toString();
    }
    /**
     * A type of -1 accepts every includedType. It returns null for empty input or on any
     * exception, which is logged through ErrorServices. Ids whose material no longer loads are
     * skipped.
     */
    public static List<Pair<MaterialSynchEntity, JSONObject>> materialsDataToList(String json, int type) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            List<Pair<MaterialSynchEntity, JSONObject>> values = new ArrayList<>();
            HashMap<String, JSONObject> map =  materialsDataToHashMap(json);
            MaterialDA materialDA = MaterialDA.getInstance();
            for (String key : map.keySet()) {
                JSONObject materialJson = map.get(key);
                double c = materialJson.optDouble("c",1);
                // The negated test drops zero, negative and NaN counts alike.
                if (!(c>0)) continue;
                MaterialSynchEntity entity = materialDA.getById(key);
                if (entity == null)//handling for deleted
                    continue;
                if (entity.includedType == type || type==-1) {
                    values.add(new Pair<>(entity, materialJson));
                }
            }
            // The comparator is negated, so costs 5, 20 and 10 come out as 20, 10, 5.
            java.util.Collections.sort(values, (a, b) -> Double.compare(a.first.cost, b.first.cost) * -1);
            return values;
        } catch (Exception e) {ErrorServices.save(e);}
        return null;
    }
    public static void materialsDataToTotalOutcome(int clientId, String materialsData,
    double[] result, int priceCategory, double fraction, boolean common, HashMap<Long, double[]> hashMap) {
        HashMap<String, JSONObject> map = materialsDataToHashMap(materialsData);
        materialsDataToTotalOutcome(clientId, map, result, priceCategory, fraction, common, hashMap);
    }
    /**
     * result must have at least two slots. result[0] gets the sum of prime*c, and result[1] gets
     * the sum of outcome prices reduced by fraction percent. When hashMap is non-null it gets {c,
     * prime*c, outcome price} under each material id.
     */
    public static void materialsDataToTotalOutcome(int clientId, HashMap<String, JSONObject> map,
    double[] result, int priceCategory, double fraction, boolean common, HashMap<Long, double[]> hashMap) {
        double resultInput = 0,resultOut = 0;
        MaterialDA materialDA = MaterialDA.getInstance();
        for (String key : map.keySet()) {
            MaterialSynchEntity materialSynchEntity = materialDA.getById(key);
            if (materialSynchEntity==null) continue;
            // With common set, only TYPE_COMMON_EXPENSE materials count; without it they are the
            // ones skipped.
            if (!common&&materialSynchEntity.getType()==MaterialSynchEntity.TYPE_COMMON_EXPENSE||common&&materialSynchEntity.getType()!=MaterialSynchEntity.TYPE_COMMON_EXPENSE) continue;
            JSONObject materialJson = map.get(key);
            double rec = materialJson.optDouble("c",1),outComePrice;
            double inComePrice = materialJson.optDouble("p",0);
            double valueInput = materialSynchEntity.prime * rec;
            // Included and common-expense materials of KIND_MATERIAL add their prime cost but no
            // outcome price.
            if ((materialSynchEntity.includedType == MaterialSynchEntity.TYPE_INCLUDED ||
                    materialSynchEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE) && materialSynchEntity.kind == MaterialSynchEntity.KIND_MATERIAL) {
                outComePrice = 0;
            } else {
                // A stored p of zero or more is taken as the whole line price, not multiplied by
                // c, and a missing p reads as 0. Only a negative p falls back to price times c:
                // cost 10, c 3 and p -1 give 30.
                if (inComePrice>=0) {
                    outComePrice = inComePrice;
                } else {
                    double cost = priceCategory==-1?materialSynchEntity.cost:
                            materialSynchEntity.getPriceByPriceCategory(priceCategory);
                    outComePrice = cost * rec;
                }
            }
            if (hashMap != null) {
                hashMap.put(materialSynchEntity.id,new double[]{rec, valueInput, outComePrice});
            }
            resultInput += valueInput;
            resultOut += outComePrice;
        }
        result[0] = resultInput;
        // For example, resultOut 200 with fraction 15 gives 200 * 85 / 100 = 170.
        result[1] = resultOut * (100 - fraction) / 100;
    }
    /**
     * Writes explicit c and p defaults into the JSON objects of non-common entries, in place, and
     * then serializes the whole map. Common-expense entries and unknown ids stay in the output
     * unchanged.
     */
    public static String getMaterialsDataPerClient(String materialsData) {
        HashMap<String, JSONObject> map = materialsDataToHashMap(materialsData);
        MaterialDA materialDA = MaterialDA.getInstance();
        try {
            for (String key : map.keySet()) {
                MaterialSynchEntity materialSynchEntity = materialDA.getById(key);
                if (materialSynchEntity==null) continue;
                if (materialSynchEntity.getType() == MaterialSynchEntity.TYPE_COMMON_EXPENSE) continue;
                JSONObject materialJson = map.get(key);
                materialJson.put("c", materialJson.optDouble("c",1));
                materialJson.put("p", materialJson.optDouble("p",0));
            }
        } catch (JSONException ignored) {}
        return materialsDataHashMapToJson(map);
    }
    /**
     * Text that is empty or already starts with '[' is returned unchanged. Otherwise "5=2:100;7=1"
     * becomes [{"id":5,"c":2,"p":100},{"id":7,"p":-1}]. A missing price becomes p -1, so totals
     * fall back to cost, while a parsed price of 0 leaves p out.
     */
    public static String convertOldMaterialDataToJson(String materialsDataOld) {
        if (TextUtils.isEmpty(materialsDataOld)) return materialsDataOld;
        if (materialsDataOld.startsWith("[")) return materialsDataOld;
        JSONArray json = new JSONArray();
        try {
            for (String part : materialsDataOld.split(";")) {//id=c:price
                String[] keyValue = part.split("=");
                if (keyValue.length != 2) continue;
                // A non-numeric id throws NumberFormatException, which the JSONException catch
                // does not take. It reaches the caller, and materialsDataToHashMap catches it and
                // returns an empty map.
                Long id = Long.parseLong(keyValue[0]);
                String[] cInc = keyValue[1].split(":");
                double c = GUIUtils.safeParseD(cInc[0], 0);
                double priceOld = -1;
                if (cInc.length>1) {
                    priceOld = GUIUtils.safeParseD(cInc[1], 0);
                }
                if (id > 0&&c>0) {
                    JSONObject data = new JSONObject();
                    data.put("id", id);
                    // c of 1 and p of 0 are left out because every reader defaults to those
                    // values.
                    if (c!=1) {
                        data.put("c", c);
                    }
                    if (priceOld!=0) {
                        data.put("p", priceOld);
                    }
                    json.put(data);
                }
            }
        } catch (JSONException ignored) {}

        return json.toString();
    }
    public static boolean hasCommonMaterials(String materialsData) {
        return materialsDataToHashMapCommonOnly(materialsData).size()>0;
    }
    /**
     * Keeps only entries whose material loads and has includedType TYPE_COMMON_EXPENSE. The keys
     * are copied first so that removing entries does not disturb the key-set iteration.
     */
    public static HashMap<String, JSONObject> materialsDataToHashMapCommonOnly(String materialsData) {
        HashMap<String, JSONObject> map = materialsDataToHashMap(materialsData);
        String[] keys = map.keySet().toArray(new String[map.size()]);
        for (String key : keys) {
            MaterialSynchEntity materialSynchEntity = MaterialDA.getInstance().getById(key);
            if (materialSynchEntity==null||materialSynchEntity.includedType!= MaterialSynchEntity.TYPE_COMMON_EXPENSE) {
                map.remove(key);
            }
        }
        return map;
    }
    /**
     * Keys are the ids as decimal strings. Entries with an id of 0 or less, or with c of 0 or
     * less, are dropped, and a repeated id keeps its last entry. On a parse error the map holds
     * only what came before the failure.
     */
    public static HashMap<String, JSONObject> materialsDataToHashMap(String materialsData) {
        HashMap<String, JSONObject> result = new HashMap<>();
        if (TextUtils.isEmpty(materialsData)) return result;
        try {
            String materialsDataJson = convertOldMaterialDataToJson(materialsData);
            JSONArray jsonArray = new JSONArray(materialsDataJson);
            for (int i = 0;i<jsonArray.length();i++) {
                JSONObject oldJson = jsonArray.getJSONObject(i);
                long id = oldJson.getLong("id");
                double c = oldJson.optDouble("c",1);
                if (id > 0&&c>0) {
                    result.put(""+id, oldJson);
                }
            }
        } catch (Exception e) {ErrorServices.save(e);}
        return result;
    }
    /**
     * Iterates a HashMap, so array order is not tied to input order. A missing c counts as 1 and
     * passes the filter.
     */
    public static String materialsDataHashMapToJson( HashMap<String, JSONObject> map) {
        JSONArray json = new JSONArray();
        for (String key : map.keySet()) {
            JSONObject value = map.get(key);
            if (value!=null&&value.optDouble("c",1)>0) {
                json.put(value);
            }
        }
        return json.toString();
    }
    /**
     * Writes each material with c 1 and p 0, the same values readers assume when the keys are
     * absent.
     */
    public static JSONArray getListAsJson(List<MaterialSynchEntity> values) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (MaterialSynchEntity materialSynchEntity : values) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", materialSynchEntity.id);
                jsonObject.put("c", 1);
                jsonObject.put("p", 0);
                jsonArray.put(jsonObject);
            }
        } catch (Exception ignored) {}
        return jsonArray;
    }
    /**
     * The preference caches a string: empty means none, anything else is the count. Only a missing
     * preference triggers a recount here.
     */
    public static boolean hasCommonMaterials() {
        String value = ExtendedPreferences.get("HAS_COMMON_MATERIALS", null);
        if (value==null) {
            value = updateHasCommonMaterials();
        }
        return value.length()>0;
    }
    /**
     * Counts through MaterialDA and writes the result back to the same preference, so later calls
     * skip the query.
     */
    private static String updateHasCommonMaterials() {
        MaterialDA materialDA = MaterialDA.getInstance();
        int num = materialDA.getMaterialCountByType(2);
        String value = "";
        if (num!=0) {
            value+=num;
        }
        ExtendedPreferences.set("HAS_COMMON_MATERIALS", value);
        return value;
    }
    /**
     * In each material's price list, the first record with category 0 is given priceCategoryId and
     * keeps its price and position. Every material is saved afterward, whether it changed or not.
     */
    public static void correctZeroPrice(int priceCategoryId) {
        MaterialDA materialDA = MaterialDA.getInstance();
        List<MaterialSynchEntity> materialSynchEntities = materialDA.getAllMaterials(-1);
        for (MaterialSynchEntity materialSynchEntity : materialSynchEntities) {
            ArrayList<Pair<Integer, Double>> list = materialSynchEntity.getAllPrices();
            if (list ==null) continue;
            for (int j = 0; j< list.size(); j++) {
                Pair<Integer, Double> record = list.get(j);
                if (record.first==0) {
                    list.remove(j);
                    list.add(j,new Pair<>(priceCategoryId,record.second));
                    break;
                }
            }
            materialSynchEntity.setPriceArray(list);
        }
        materialDA.insertOrUpdate(materialSynchEntities);
    }
    /**
     * Does nothing unless the prefs_price_cat setting is on. Each EditText tag must hold an
     * Integer because of the cast. Percents are matched to prices by list position, not by tag, so
     * entities whose price list differs in length are skipped. The entities are changed in place
     * and the same list is returned.
     */
    public static List<MaterialSynchEntity> changeCostPercent(List<MaterialSynchEntity> entities,
    EditText[] editTextCost, boolean increase) {
        if (!SettingsServices.getBool("prefs_price_cat", false)) return entities;
        List<Pair<Integer, Double>> percentCategory = new ArrayList<>();
        for (EditText editText : editTextCost) {
            int tag = (int) editText.getTag();
            double cost = MathUtils.round(GUIUtils.safeParseD(editText.getText().toString(), 0), 2);
            percentCategory.add(new Pair<>(tag,cost));
        }
        for (MaterialSynchEntity entity : entities) {
            if (!(isPaidMaterial(entity)||entity.isGoods())) continue;
            ArrayList<Pair<Integer, Double>> prices = entity.getAllPrices();
            if (prices==null||prices.size()!=percentCategory.size()) continue;
            ArrayList<Pair<Integer, Double>> newPrices = new ArrayList<>();
            for (int i = 0; i<percentCategory.size(); i++) {
                double percent = percentCategory.get(i).second;
                Pair<Integer, Double> oldPriceRecord = prices.get(i);
                // Increases are capped at 100%, and decreases are not capped. Price 50 with 20%
                // becomes 60 going up and 40 going down, and a 100% decrease gives 0, which is
                // dropped.
                if (increase&&percent>100) {
                    percent = 100;
                }
                double value = oldPriceRecord.second * (1 + (increase?1:-1)*percent / 100);
                if (value>0) {
                    value = MathUtils.round(value, 2);
                    // New records keep the old category id, and a
                    // price that falls to 0 or below is dropped.
                    newPrices.add(new Pair<>(oldPriceRecord.first, value));
                }
            }
            entity.setPriceArray(newPrices);
        }
        return entities;
    }
    /**
     * Paid means neither TYPE_INCLUDED nor TYPE_COMMON_EXPENSE.
     */
    public static boolean isPaidMaterial(MaterialSynchEntity entity) {
       return !(entity.includedType == MaterialSynchEntity.TYPE_INCLUDED || entity.includedType ==MaterialSynchEntity.TYPE_COMMON_EXPENSE);
    }
    protected List<BaseSynchEntity> getChanges() {
        return MaterialDA.getInstance().getChangedMaterials();
    }
    public BaseSynchDA getEntityDA() {
        return MaterialDA.getInstance();
    }
    public List<MaterialSynchEntity> getAllMaterials(int materialType) {
        return MaterialDA.getInstance().getAllMaterials(materialType);
    }
    /**
     * exclude becomes the comma-separated keys of hashMapCommon. include becomes a query fragment
     * such as "emps is null or emps='' or emps like '%;3;%' or emps like '%;8;%'" for employees 3
     * and 8. It is cleared to empty when any known employee lacks special materials (type 0) or
     * special goods (type 1), and it is also empty when employees is null.
     */
    public List<MaterialSynchEntity> getAllActiveMaterials(int materialType, HashMap<String, JSONObject> hashMapCommon,
                                                           int[] employees, boolean withImage) {
        final MaterialDA materialDA = MaterialDA.getInstance();
        StringBuilder exclude = new StringBuilder();
        if (hashMapCommon!=null&&hashMapCommon.size()>0) {
            String[] keys = hashMapCommon.keySet().toArray(new String[hashMapCommon.size()]);
            for (String key: keys) {
                exclude.append(key).append(",");
            }
            // This only runs when at least one key was appended, so it always removes a trailing
            // comma.
            exclude.setLength(exclude.length()-1);
        }
        StringBuilder include = new StringBuilder();
        if (employees!=null) {
            List<ChildAccountEntity> childs = ChildAccountEntity.getAll();
            include.append("emps is null or emps=''");
            for (int employee : employees) {
                ChildAccountEntity child = ChildAccountEntity.getById(employee, childs);
                // Employee ids that match no child account add no clause.
                if (child==null) continue;
                if ((!child.hasSpecialMaterials&&materialType==0)||
                (!child.hasSpecialGoods&&materialType==1)) {
                    include.setLength(0);
                    break;
                }
                include.append(" or emps like '%;").append(employee).append(";%'");
            }
        }
        return materialDA.getAllActiveMaterials(materialType, exclude.toString(), include.toString(), withImage);
    }
    public int getCount(int materialType) {
        return MaterialDA.getInstance().getAllMaterialsCount(materialType);
    }
    public void insertOrUpdate(MaterialSynchEntity entity) {
        ArrayList<MaterialSynchEntity> list = new ArrayList<>();
        list.add(entity);
        MaterialDA.getInstance().insertOrUpdate(list);
    }
    public void insertOrUpdate(List<MaterialSynchEntity> list) {
        MaterialDA.getInstance().insertOrUpdate(list);
    }
    /**
     * Cancel calls the callback with 0. Yes marks the material STATUS_DELETED, saves it, then
     * calls the callback with -1. The callback's return value is ignored.
     */
    public void onDiscardMaterial(Activity activity, MaterialSynchEntity selectedEntity,
                                  Func1<Integer, String> callBackFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.ensure_material_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            callBackFinish.call(0);
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            selectedEntity.status = MaterialSynchEntity.STATUS_DELETED;
            insertOrUpdate(selectedEntity);
            callBackFinish.call(-1);
            dialog.cancel();
        });
        builder.show();
    }
    public List<MaterialSynchEntity> getLowAmountMaterials(int materialType) {
        return MaterialDA.getInstance().getLowAmountMaterials(materialType);
    }
    public boolean needToWarnAboutLowRests(int type) {
        return MaterialDA.getInstance().getLowAmountNotProcessed(type)!=0;
    }
    public void updatePosition(List<MaterialSynchEntity> entities) {
        MaterialDA.getInstance().updatePosition(entities);
    }
    /**
     * New data is counted with -1 and old data with +1, and the net is added to each material's
     * amount. An old c of 3 and a new c of 5 give -2, lowering stock by 2. Missing materials and a
     * net of zero are skipped.
     */
    public void updateStock(ArrayList<String> materialsDataNew, ArrayList<String> materialsDataOld) {
        if (skipUpdateStock) return;
        HashMap<String, double[]> hashMap = new HashMap<>();
        updateStock(materialsDataNew, hashMap, -1);
        updateStock(materialsDataOld, hashMap, 1);
        List<MaterialSynchEntity> mapReadyToSave = new ArrayList<>();
        for (String key : hashMap.keySet()) {
            int c = (int) hashMap.get(key)[0];
            MaterialSynchEntity entity = MaterialDA.getInstance().getById(key);
            if (entity==null||c==0) continue;
            entity.amount = entity.amount+c;
            mapReadyToSave.add(entity);
        }
        insertOrUpdate(mapReadyToSave);
    }
    /**
     * Adds up per id, in slot 0, the signed count, and in slot 1, the sum of p values without a
     * sign.
     */
    private void updateStock(ArrayList<String> materialsData, HashMap<String, double[]> hashMap, int mode) {
        if (materialsData==null) return;
        for (String data:materialsData) {
            if (TextUtils.isEmpty(data)) continue;
            HashMap<String, JSONObject> map =  materialsDataToHashMap(data);
            for (String key : map.keySet()) {
                JSONObject materialJson = map.get(key);
                // The cast truncates, so a c of 2.5 counts as 2.
                int c = (int) materialJson.optDouble("c", 1);
                double[] saved = hashMap.get(key);
                int cSaved = saved==null?0:(int) saved[0];
                double amountSave = saved==null?0:saved[1];
                hashMap.put(key, new double[]{cSaved + mode * c, amountSave + materialJson.optDouble("p", 0)});
            }
        }
    }
    public boolean isInUse() {
        return MaterialDA.getInstance().anyRow();
    }

    //Stock categories
    private static HashMap<Integer, MaterialCategoryEntity> getAllCategoriesAsHashMap(int type) {
        // If two categories share an id, the later one stays in the map.
        List<MaterialCategoryEntity> categoriesEntities = getMaterialCategoryEntities(type);
        HashMap<Integer, MaterialCategoryEntity> result = new HashMap<>();
        for (MaterialCategoryEntity entity : categoriesEntities) {
            result.put(entity.id,entity);
        }
        return result;
    }
    /**
     * Type 0 reads "matCats" and any other type reads "goodCats". A maxId of -1 from settings is
     * replaced by the highest loaded id, and stays -1 when the list is empty. The result is stored
     * in a static field for type 0 or 1, where saveAllMaterialCategories reads it. The list is
     * sorted by ascending position.
     */
    public static List<MaterialCategoryEntity> getMaterialCategoryEntities(int type) {
        String name = type == 0?"matCats":"goodCats";
        List<MaterialCategoryEntity> result = new ArrayList<>();
        int maxId = SettingsServices.getEntityListFromSettings(name, object -> result.add(new MaterialCategoryEntity(object)));
        if (maxId==-1) {
            for (int i = 0; i<result.size(); i++) {
                if (maxId<result.get(i).id) maxId = result.get(i).id;
            }
        }
        if (type == 0) MaterialCategoryEntity.MaterialMaxId = maxId;
        else if (type == 1) MaterialCategoryEntity.GoodMaxId = maxId;
        java.util.Collections.sort(result, (a, b) -> a.position<b.position?-1:
                (a.position>b.position?1:0));
        return result;
    }
    /**
     * The ids are ';'-separated and keep their text order. Blank, unparsable and unknown ids are
     * skipped, and a repeated id is added again.
     */
    public static List<MaterialCategoryEntity> getCategoriesByText(int type, String categoriesText) {
        HashMap<Integer, MaterialCategoryEntity> hashMapCategories = getAllCategoriesAsHashMap(type);
        List<MaterialCategoryEntity> categories = new ArrayList<>();
        for (String idStr:TextUtilsExt.split(categoriesText, ";")) {
            if (TextUtils.isEmpty(idStr)) continue;
            MaterialCategoryEntity entity = hashMapCategories.get(GUIUtils.safeParse(idStr,-1));
            if (entity!=null) {
                categories.add(entity);
            }
        }
        return categories;
    }
    /**
     * Stores maxId from the static fields, so a load should come first or a stale value is
     * written. Each category becomes {t, i, p} plus c only when its color is non-zero.
     */
    public static void saveAllMaterialCategories(int type, List materialCategories) {
        String name = type == 0?"matCats":"goodCats";
        int maxId = type == 0?MaterialCategoryEntity.MaterialMaxId:MaterialCategoryEntity.GoodMaxId;
        SettingsServices.putEntityListToSettings(name,
            materialCategories, map -> map.put("maxId",maxId),
        object -> {
            MaterialCategoryEntity entity = (MaterialCategoryEntity) object;
            JSONObject json = new JSONObject();
            try {
                json.put("t", entity.getTitle());
                json.put("i", entity.id);
                json.put("p", entity.position);
                if (entity.getColor()!=0) {
                    json.put("c", entity.getColor());
                }
                return json;
            } catch (JSONException e) {ErrorServices.save(e);}
            return null;
        });
    }
    public MaterialSynchEntity getById(String key) {
        return MaterialDA.getInstance().getById(key);
    }

    /**
     * A negative bound means an open range. Only done bookings that hold the material are kept,
     * and each gets its income and outcome for this material. The list is sorted with the latest
     * start first.
     */
    public List<BookingSynchEntity> getCompleteBookingsWithMaterial(StatisticsSynchEntity statSynchEntity, MaterialSynchEntity entity) {
        long timeStampFrom = statSynchEntity.getQueryFilterFrom();
        long timeStampTo = statSynchEntity.getQueryFilterTo();
        if (timeStampFrom<0) {
            timeStampFrom = 0;
        }
        if (timeStampTo<0) {
            timeStampTo = Long.MAX_VALUE;
        }
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(timeStampFrom, timeStampTo,
                null, true, true, "");
        if (bookings==null||bookings.size()==0) return new ArrayList<>();
        // A goods profit subject selects goods and any other subject type selects materials.
        boolean isGood = statSynchEntity.getSubjectType() == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT;
        // Goods bookings read the cost map from getClientGoodsCosts, with income at index 2 and
        // outcome at index 1, and are dropped when the id is absent.
        for (int i = bookings.size()-1;i>=0;i--) {     // iterating backwards to remove from the list
            BookingSynchEntity booking = bookings.get(i);
            if (!booking.isDone()||(!isGood&&TextUtils.isEmpty(booking.materialsData))||
            (isGood&&TextUtils.isEmpty(booking.goodsData))) {
                bookings.remove(i);
                continue;
            }
            if (!isGood) {
                HashMap<String, JSONObject> map =  materialsDataToHashMap(isGood?booking.goodsData:booking.materialsData);
                boolean found = false;
                for (String key : map.keySet()) {
                    // The map keys are decimal id strings, so the entity id is turned into a
                    // string to compare.
                    if (!TextUtils.equals(""+entity.id,key)) continue;
                    found = true;
                    JSONObject json = map.get(key);
                    double c = json.optDouble("c",1);
                    double resultOut;
                    double inComePrice = json.optDouble("p",0);
                    // As in the totals, a p of zero or more is the whole income, and only a
                    // negative p uses cost times c.
                    if (inComePrice>=0) {
                        resultOut = inComePrice;
                    } else {
                        double cost = entity.cost;
                        resultOut = cost * c;
                    }
                    double valueInput = entity.prime * c;
                    booking.setIncome(resultOut);
                    booking.setOutcome(valueInput);
                    break;
                }
                if (!found) {
                    bookings.remove(i);
                }
            } else {
                HashMap<Long,double[]> resultsMaterialMap = booking.getClientGoodsCosts();
                double[] costs = resultsMaterialMap.get(entity.id);
                if (costs!=null) {
                    booking.setIncome(costs[2]);
                    booking.setOutcome(costs[1]);
                } else {
                    bookings.remove(i);
                }
            }
        }
        java.util.Collections.sort(bookings, (a, b) -> Long.compare(a.startDt, b.startDt) * -1);
        return bookings;
    }
    /**
     * Wraps every material of the type in a SimplePlainListEntity. isOn shows whether the material
     * is available to the given child id.
     */
    public List getAllMaterialsAsPlainEntities(int childId, int entityType) {
        List categoriesEntities = new ArrayList();
        for(MaterialSynchEntity entity : getAllMaterials(entityType)) {
            SimplePlainListEntity item = new SimplePlainListEntity();
            item.idString = ""+entity.id;
            item.setTitle(entity.getNameForList());
            item.isOn = entity.isAvailableForEmployee(""+childId);
            item.entity = entity;
            categoriesEntities.add(item);
        }
        return categoriesEntities;
    }
    /**
     * Counts the wrapped materials marked available for child id 0.
     */
    public int getAllMaterialsForPlainEntities(int type) {
        List categoriesEntities = new MaterialServices().getAllMaterialsAsPlainEntities(0, type);
        List list = new ArrayList();
        list.addAll(categoriesEntities);
        int totalOn = 0;
        for (Object plainListEntityBase:list) {
            if (((SimplePlainListEntity) plainListEntityBase).isOn) totalOn++;
        }
        return totalOn;
    }
}
