/*
 * Holds one bookable service record (names, prices, duration, materials, categories and the
 * employees and resources it needs) and moves it between sync JSON, an Android Parcel and another
 * instance. Several fields are compact strings that are parsed on demand into caches: categories
 * into categoryList, empsAndResourceString into the target lists and conditions, and the list
 * description into _description. Setters clear the matching cache so the next getter parses again.
 * Pricing combines income, or a per-category value from priceArray, with materials cost, a percent
 * discount and a time multiplier. Edits to employee or resource targets change the parsed lists,
 * then rebuild the JSON string and parse it back so both stay in step.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSynchEntity extends BaseSynchEntityWithExtras implements Parcelable, IColoredEntity {
    /**
     * Short keys returned by getSynchProps; they are the same keys that toJSON writes and
     * loadFromJSON reads, while id is handled separately in both.
     */
    static String[] synchProps = {"t", "n", "c", "s", "i", "y", "p", "m", "q", "a",
            "w", "d", "z", "u", "g", "e", "xx", "h"};
    public String id, title, name, categories;
    /**
     * paymentBase is one of the PAYMENT_BASE_* values or a unit id (ids above PAYMENT_BASE_MAX get
     * a "/" prefix in getUnitStringWithPrefix); duration is in minutes; color 0 means the settings
     * default.
     */
    public int status, paymentBase, position, duration, courseSetSize, color = 0, groupSize;
    public double income;
    public String materialsData, tags, priceArray, webDescription;
    public boolean _selected = false, _isHidden;
    /**
     * Holds JSON with optional "emp" and "res" id arrays and "empCond"/"resCond" strings. A
     * condition is written only when it differs from "or", and "no" marks a side with no
     * requirement.
     */
    private String empsAndResourceString, empsCondition, resCondition;
    /**
     * A null list means not parsed yet; getTargetEmployees and getTargetResources fill both lists
     * on first use.
     */
    private List<Integer> targetEmployees, targetResources;
    public boolean isPrivate;
    /**
     * Two-element cache built by getDescriptionForList (name, then time and cost); it stays until
     * resetDescriptionForList sets it back to null.
     */
    private String[] _description;
    public static final int PAYMENT_BASE_SERVICE = 0, PAYMENT_BASE_HOUR = 1, PAYMENT_BASE_MINUTE = 2, PAYMENT_BASE_MAX = 99;
    /**
     * Parsed form of categories, built lazily by getCategories and cleared whenever setCategories
     * replaces the string.
     */
    private List<ServiceCategoryEntity> categoryList;

    /**
     * New entities start private; both the Parcel constructor and loadFromJSON overwrite this
     * flag.
     */
    public ServiceSynchEntity() {
        isPrivate = true;
    }

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so a field added to one must be
     * added at the same position in the other. The employee string goes through its setter so the
     * parsed target lists are cleared.
     */
    protected ServiceSynchEntity(Parcel in) {
        id = in.readString();
        title = in.readString();
        name = in.readString();
        categories = in.readString();
        status = in.readInt();
        income = in.readDouble();
        paymentBase = in.readInt();
        materialsData = in.readString();
        position = in.readInt();
        tags = in.readString();
        priceArray = in.readString();
        webDescription = in.readString();
        duration = in.readInt();
        courseSetSize = in.readInt();
        color = in.readInt();
        groupSize = in.readInt();
        setEmpsAndResourceString(in.readString());
        setExtras(in.readString());
        isPrivate = in.readInt() != 0;
        rowVersion = in.readLong();
        initialJson = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(categories);
        dest.writeInt(status);
        dest.writeDouble(income);
        dest.writeInt(paymentBase);
        dest.writeString(materialsData);
        dest.writeInt(position);
        dest.writeString(tags);
        dest.writeString(priceArray);
        dest.writeString(webDescription);
        dest.writeInt(duration);
        dest.writeInt(courseSetSize);
        dest.writeInt(color);
        dest.writeInt(groupSize);
        dest.writeString(empsAndResourceString);
        dest.writeString(getExtras());
        dest.writeInt(isPrivate ? 1 : 0);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = super.toJSON();
        result.put("id", id);
        addOptToJSON(result, "t", title);
        addOptToJSON(result, "n", name);
        addOptToJSON(result, "c", categories);
        addOptToJSON(result, "s", status);
        addOptToJSON(result, "i", income);
        addOptToJSON(result, "y", paymentBase);
        addOptToJSON(result, "p", position);

        addOptToJSON(result, "m", materialsData);
        addOptToJSON(result, "q", tags);
        addOptToJSON(result, "a", priceArray);
        addOptToJSON(result, "w", webDescription);

        addOptToJSON(result, "d", duration);
        addOptToJSON(result, "z", courseSetSize);
        addOptToJSON(result, "u", color);
        addOptToJSON(result, "g", groupSize);
        addOptToJSON(result, "e", getEmpsAndResourceString());
        addOptToJSON(result, "xx", getExtras());
        addOptToJSON(result, "h", isPrivate);
        return result;
    }

    @Override
    public void loadFromJSON(JSONObject source) throws JSONException {
        super.loadFromJSON(source);
        id = source.getString("id");
        title = optString(source, "t", "");
        name = optString(source, "n", "");
        categories = optString(source, "c", "");

        status = source.optInt("s", 0);
        income = source.optDouble("i", 0);
        paymentBase = source.optInt("y", 0);
        position = source.optInt("p", 0);

        materialsData = optString(source, "m", "");
        tags = optString(source, "q", "");
        priceArray = optString(source, "a", "");
        webDescription = optString(source, "w", "");

        duration = source.optInt("d", 0);
        courseSetSize = source.optInt("z", 0);
        color = source.optInt("u", 0);
        groupSize = source.optInt("g", 0);
        setEmpsAndResourceString(source.optString("e", ""));
        setExtras(source.optString("xx", ""));
        isPrivate = source.optInt("h", 0) != 0;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        // Uses name rather than title, so id "7" with name "Cut" gives "7:Cut".
        return id + ":" + name;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        // A stored 0 counts as unset and falls back to the global default service color.
        return color != 0 ? color : SettingsServices.getDefaultServiceColor();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceSynchEntity> CREATOR = new Creator<ServiceSynchEntity>() {
        @Override
        public ServiceSynchEntity createFromParcel(Parcel in) {
            return new ServiceSynchEntity(in);
        }

        @Override
        public ServiceSynchEntity[] newArray(int size) {
            return new ServiceSynchEntity[size];
        }
    };

    /**
     * Falls back to name when title is empty; getNameForList does the opposite.
     */
    public String getTitleForList() {
        if (TextUtils.isEmpty(title)) return name;
        return title;
    }

    public String getNameForList() {
        if (TextUtils.isEmpty(name)) return title;
        return name;
    }

    /**
     * Builds the pair only once and then returns the cached array. A later call with another
     * context or showPriceList gets the old text until resetDescriptionForList runs.
     */
    public String[] getDescriptionForList(Context context, boolean showPriceList) {
        if (_description == null) {
            String descr1 = "", descr2 = "";

            double price;
            if (showPriceList) {
                descr2 = getPricesString();
            } else {
                double[] materialsOutcome = new double[2];
                // The second slot of materialsOutcome is taken as the materials price; category -1
                // is passed, so no price category is chosen.
                MaterialServices.materialsDataToTotalOutcome(0, materialsData, materialsOutcome, -1, 0.0, false, null);
                price = income + materialsOutcome[1];
                descr2 = descr2 + MathUtils.round(price, 2);
                // The cost has the unit suffix only for non-service units. For example income 10
                // plus materials 2.5 gives "12.5" followed by the unit text.
                if (paymentBase != 0) descr2 += getUnitStringWithPrefix();
            }

            if (!TextUtils.isEmpty(name))
                descr1 = name;
            String duration2 = "";
            if (duration > 0) {
                // duration is kept in minutes
                duration2 = context.getResources().getString(R.string.time) + ": "
                        + String.format("%s", DateUtils.millisecondsToString(context, duration * 60 * 1000, false, true)) + "; ";
            }
            // descr2 is null only when showPriceList is set and priceArray is empty
            // (getPricesString returns null), and then the cost part is left out.
            String costText = descr2 != null ? context.getResources().getString(R.string.cost) + ": " + descr2 : "";
            String descr = duration2 + costText;
            _description = new String[]{descr1, descr};
        }
        return _description;
    }

    /**
     * Call after changing price, name, materials or duration so the next getDescriptionForList
     * rebuilds the text.
     */
    public void resetDescriptionForList() {
        _description = null;
    }

    /**
     * Same price logic as getDescriptionForList, but rebuilt on each call, with no duration and
     * with name and cost joined by a newline.
     */
    public String getDescriptionForPdf(Context context, boolean showPriceList) {
        String descr1 = "", descr2 = "";

        double price;
        if (showPriceList) {
            descr2 = getPricesString();
        } else {
            double[] materialsOutcome = new double[2];
            MaterialServices.materialsDataToTotalOutcome(0, materialsData, materialsOutcome, -1, 0.0, false, null);
            price = income + materialsOutcome[1];
            descr2 = descr2 + MathUtils.round(price, 2);
            if (paymentBase != 0) descr2 += getUnitStringWithPrefix();
        }

        if (!TextUtils.isEmpty(name))
            descr1 = name + "\n";
        descr1 += descr2 != null ? context.getResources().getString(R.string.cost) + ": " + descr2 : "";
        return descr1;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * The discount applies only when the caller allows it and isApplyDiscount agrees. For hourly
     * units the count is treated as minutes and divided by 60, so 1200 per hour for 90 gives 1200
     * * 90 / 60 = 1800. For minute units the price is multiplied by the count directly, and a
     * count of 0 or less leaves the base cost unchanged.
     */
    public double getCostByDuration(int priceCategoryId, double percentDiscount, int customCount, boolean canUsePercentDiscount) {
        double baseCost = getBaseCost(priceCategoryId, percentDiscount, canUsePercentDiscount && isApplyDiscount());
        if (isDependOnTime() && customCount > 0)
            baseCost *= ((double) customCount / (paymentBase == PAYMENT_BASE_HOUR ? 60 : 1));
        return baseCost;
    }

    /**
     * A category id of -1 or less uses income. Any other id uses the priceArray entry, and a
     * category with no entry gives 0. A 15% discount on 1000 gives 1000 * 85 / 100 = 850.
     */
    private double getBaseCost(int priceCategoryId, double percentDiscount, boolean applyDiscount) {
        double baseCost = income;
        if (priceCategoryId > -1) {
            baseCost = getPriceByPriceCategory(priceCategoryId);
        }
        if (percentDiscount != 0 && applyDiscount) {
            baseCost = baseCost * (100 - percentDiscount) / 100;
        }
        return baseCost;
    }

    public List<ServiceCategoryEntity> getCategories() {
        if (categoryList == null) {
            categoryList = parseCategories();
        }
        return categoryList;
    }

    public void setCategories(String categories) {
        this.categories = categories;
        categoryList = null;
    }

    private List<ServiceCategoryEntity> parseCategories() {
        List<ServiceCategoryEntity> res = new ArrayList<>();
        // An empty string returns an empty list without asking ServiceServices.
        if (TextUtils.isEmpty(categories)) return res;
        return ServiceServices.getCategoriesByText(categories);
    }

    /**
     * Joins titles with ", " and trims the trailing separator; no categories gives "".
     */
    public String getCategoriesTitles() {
        List<ServiceCategoryEntity> categories = getCategories();
        StringBuilder res = new StringBuilder();
        for (ServiceCategoryEntity category : categories) {
            res.append(category.getTitle()).append(", ");
        }
        if (res.length() > 0) res.setLength(res.length() - 2);
        return res.toString();
    }

    /**
     * Matches only an id with ';' on both sides, so ";3;12;" matches 3 and 12 but not 1 or 2. An
     * id at the very start or end without that separator is not found.
     */
    public boolean hasCategory(int catId) {
        return categories != null && categories.contains(";" + Integer.toString(catId) + ";");
    }

    public boolean hasCategory(String catId) {
        return categories != null && categories.contains(";" + catId + ";");
    }

    /**
     * The true flag adds the ids and false removes them; the result goes through setCategories so
     * the cached list is dropped.
     */
    public void addCategories(List<Integer> categoriesToSet) {
        String newCategories = TextUtilsExt.updateIdStringWithListFast(categories, categoriesToSet, true);
        setCategories(newCategories);
    }

    public void removeCategories(List<Integer> categoriesToSet) {
        String newCategories = TextUtilsExt.updateIdStringWithListFast(categories, categoriesToSet, false);
        setCategories(newCategories);
    }

    /**
     * Fields are assigned directly, so the target's cached categories, parsed employee and
     * resource lists and description are left as they were. rowVersion and initialJson are not
     * copied.
     */
    public void copyTo(ServiceSynchEntity another) {
        another.id = id;
        another.title = title;
        another.name = name;
        another.categories = categories;
        another.status = status;
        another.income = income;
        another.paymentBase = paymentBase;
        another.materialsData = materialsData;
        another.position = position;
        another.tags = tags;
        another.priceArray = priceArray;
        another.webDescription = webDescription;
        another.duration = duration;
        another.courseSetSize = courseSetSize;
        another.color = color;
        another.groupSize = groupSize;
        another.empsAndResourceString = empsAndResourceString;
        another.setExtras(getExtras());
        another.isPrivate = isPrivate;
    }

    /**
     * priceArray holds "categoryId:price" pairs separated by ';'. For "1:500;3:750" and id 3 the
     * result is 750. A missing id or a malformed entry gives 0 because parse errors are swallowed.
     */
    public double getPriceByPriceCategory(int priceCategoryId) {
        double res = 0;
        if (TextUtils.isEmpty(priceArray)) return res;
        try {
            String[] prices = priceArray.split(";");
            String targetId = priceCategoryId + "";
            for (String priceData : prices) {
                String[] priceDataArray = priceData.split(":");
                if (targetId.equals(priceDataArray[0])) {
                    return GUIUtils.safeParseD(priceDataArray[1], 0);
                }
            }
        } catch (Exception ignore) {
        }
        return res;
    }

    /**
     * An empty priceArray yields a single pair for the default category with price 0. A malformed
     * entry stops parsing and keeps the pairs read before it.
     */
    public List<Pair<Integer, Double>> getPriceArray() {
        List<Pair<Integer, Double>> res = new ArrayList<>();
        if (TextUtils.isEmpty(priceArray)) {
            res.add(new Pair<Integer, Double>(PriceCategory.getDefaultId(), 0.d));
            return res;
        }
        try {
            String[] prices = priceArray.split(";");
            for (String price : prices) {
                String[] priceData = price.split(":");
                res.add(new Pair<Integer, Double>(Integer.parseInt(priceData[0]), GUIUtils.safeParseD(priceData[1], 0)));
            }
        } catch (Exception ignore) {
        }
        return res;
    }

    /**
     * Each category's price is added to the materials cost priced for that same category, so
     * "1:500;3:750" with 50 of materials in each becomes "550.0, 800.0". An empty priceArray
     * returns null. A parse error is logged and whatever was built so far is still returned.
     */
    public String getPricesString() {
        if (TextUtils.isEmpty(priceArray)) return null;
        StringBuilder res = new StringBuilder();
        try {
            String[] prices = priceArray.split(";");
            for (String priceData : prices) {
                String[] priceDataArray = priceData.split(":");
                double basePrice = GUIUtils.safeParseD(priceDataArray[1]);
                double[] materialsOutcome = new double[2];
                MaterialServices.materialsDataToTotalOutcome(0, materialsData, materialsOutcome, Integer.parseInt(priceDataArray[0]), 0.0, false, null);
                double matPrice = materialsOutcome[1];
                res.append(basePrice + matPrice).append(", ");
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        if (res.length() > 2) res.setLength(res.length() - 2);
        return res.toString();
    }

    /**
     * Pairs with a zero price are dropped, so [(1,500.0),(2,0.0),(3,750.0)] is stored as
     * "1:500.0;3:750.0". A null or empty list stores "".
     */
    public void setPriceArray(List<Pair<Integer, Double>> array) {
        if (array == null || array.size() == 0) {
            priceArray = "";
            return;
        }
        StringBuilder res = new StringBuilder();
        Pair<Integer, Double> item;
        for (int i = 0; i < array.size(); i++) {
            item = array.get(i);
            if (item.second != 0) {
                res.append(item.first).append(":").append(item.second).append(";");
            }
        }
        if (res.length() > 0) res.setLength(res.length() - 1);
        priceArray = res.toString();
    }

    /**
     * A stored 0 or a missing "omc" value reads as 1.
     */
    public double getOnlineMaxCount() {
        double res = getExtrasDouble("omc", 0);
        if (res == 0) res = 1;
        return res;
    }

    /**
     * Passes null for 0 and 1, so only values other than the default of 1 are stored as explicit
     * numbers.
     */
    public void setOnlineMaxCount(double value) {
        Double val = value != 0 && value != 1 ? value : null;
        setExtrasDouble("omc", val);
    }

    /**
     * Only the "no" case stores a value ("-1"); the getter treats any other value, or none, as
     * yes.
     */
    public void setAccountedForWeb(boolean isYes) {
        setExtrasString("web", isYes ? null : "-1");
    }


    public boolean getAccountedForWeb() {
        return !"-1".equals(getExtrasString("web", ""));
    }

    /**
     * "ap" defaults to 1, so a discount applies unless it was set to 0. The "prefs_price_cat"
     * preference being on makes it apply in every case.
     */
    public boolean isApplyDiscount() {
        return getExtrasDouble("ap", 1) != 0 || SettingsServices.getBool("prefs_price_cat", false);
    }

    public void setApplyDiscount(boolean status) {
        // Enabling passes null and disabling stores 0.0, the one value isApplyDiscount treats as
        // off.
        setExtrasDouble("ap", status ? null : 0.0);
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T other) {
        if (!(other instanceof ServiceSynchEntity)) return false;
        ServiceSynchEntity existing = (ServiceSynchEntity) other;
        return TextUtilsExt.equalsIgnoreNull(id, existing.id) &&
                TextUtilsExt.equalsIgnoreNull(title, existing.title) &&
                TextUtilsExt.equalsIgnoreNull(name, existing.name) &&
                TextUtilsExt.equalsIgnoreNull(categories, existing.categories) &&
                status == existing.status &&
                income == existing.income &&
                paymentBase == existing.paymentBase &&
                position == existing.position &&
                TextUtilsExt.equalsIgnoreNull(materialsData, existing.materialsData) &&
                TextUtilsExt.equalsIgnoreNull(tags, existing.tags) &&
                TextUtilsExt.equalsIgnoreNull(priceArray, existing.priceArray) &&
                TextUtilsExt.equalsIgnoreNull(webDescription, existing.webDescription) &&
                TextUtilsExt.equalsJsonString(empsAndResourceString, existing.empsAndResourceString) &&
                TextUtilsExt.equalsIgnoreNullForJSON(getExtras(), existing.getExtras()) &&
                duration == existing.duration &&
                courseSetSize == existing.courseSetSize &&
                color == existing.color &&
                groupSize == existing.groupSize &&
                isPrivate == existing.isPrivate;
    }

    /**
     * Values of 1 or less read as 1.
     */
    public int getCourseSetSize() {
        return courseSetSize > 1 ? courseSetSize : 1;
    }

    /**
     * Stores only whole numbers above 1: "5" gives 5, while "1", "0" and "abc" all give 0.
     */
    public void setCourseSetSize(String newValue) {
        try {
            int val = Integer.parseInt(newValue);
            if (val > 1) {
                courseSetSize = val;
                return;
            }
        } catch (Exception ignore) {
        }
        courseSetSize = 0;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    /**
     * With null, both lists are searched through a new combined list so neither stored list is
     * changed. The Integer entries are unboxed for the == comparison.
     */
    public boolean hasTargetEmpOrResource(int employeeId, Boolean isEmployee) {
        List<Integer> target;
        if (isEmployee == null) {
            target = new ArrayList<>(getTargetEmployees());
            target.addAll(getTargetResources());
        } else if (isEmployee) {
            target = getTargetEmployees();
        } else {
            target = getTargetResources();
        }
        for (Integer targetEmployee : target) {
            if (targetEmployee == employeeId) return true;
        }
        return false;
    }

    /**
     * A null list marks that side as having no requirement (condition "no") in
     * updateConditionOnEmpsChanged.
     */
    public void setTargetEmps(List<ChildAccountEntity> target, boolean isEmps) {
        if (isEmps) targetEmployees = getIds(target);
        else targetResources = getIds(target);
        updateConditionOnEmpsChanged(target, isEmps);
    }

    /**
     * Returns null for a null input so the caller can tell "no requirement" from an empty
     * selection.
     */
    private List<Integer> getIds(List<ChildAccountEntity> target) {
        if (target == null) return null;
        List<Integer> res = new ArrayList<>();
        for (ChildAccountEntity ca : target) {
            res.add(ca.id);
        }
        return res;
    }

    /**
     * A null target sets that side's condition to "no". A non-null target turns a "no" back into
     * "or" and leaves any other condition alone. Either way the JSON string is rebuilt afterwards.
     */
    public void updateConditionOnEmpsChanged(List<ChildAccountEntity> target, boolean isEmps) {
        if (target == null) {
            if (isEmps) {
                empsCondition = "no";
            } else {
                resCondition = "no";
            }
        } else {
            if ("no".equals(isEmps ? empsCondition : resCondition))
                if (isEmps) {
                    empsCondition = "or";
                } else {
                    resCondition = "or";
                }
        }
        rebuildTargetEmpAndResourceString();
    }

    public String getEmpResTargetText(Context context, boolean isEmps) {
        // "no" shows the localized "no". Otherwise the target names are joined with the localized
        // condition word, using index 1 of the array for "or" and index 0 for any other value.
        if ("no".equals(isEmps ? getEmpsCondition() : getResCondition())) return context.getString(R.string.no);
        else {
            int condition = "or".equals(isEmps ? getEmpsCondition() : getResCondition()) ? 1 : 0;
            String strCondition = context.getResources().getStringArray(R.array.statistics_condition1)[condition].toLowerCase();
            return ChildAccountEntity.getNamesListText(isEmps ? targetEmployees : targetResources).replaceAll(", ", " " + strCondition + " ");
        }
    }

    /**
     * Each getter triggers one parse that fills both lists and both conditions together.
     */
    public List<Integer> getTargetEmployees() {
        if (targetEmployees == null) parseEmpsAndResourcesString();
        return targetEmployees;
    }

    public String getEmpsCondition() {
        if (empsCondition == null) parseEmpsAndResourcesString();
        return empsCondition;
    }

    public String getResCondition() {
        if (resCondition == null) parseEmpsAndResourcesString();
        return resCondition;
    }

    public List<Integer> getTargetResources() {
        if (targetResources == null) parseEmpsAndResourcesString();
        return targetResources;
    }

    /**
     * Both lists are replaced before reading, so malformed JSON leaves them empty. Missing
     * conditions default to "or", and a side set to "no" keeps an empty list even if ids are
     * stored. For {"emp":[4,9],"resCond":"no"} the result is employees [4,9] with "or", and
     * resources [] with "no".
     */
    private void parseEmpsAndResourcesString() {
        targetEmployees = new ArrayList<>();
        targetResources = new ArrayList<>();
        try {
            JSONObject json;
            if (TextUtils.isEmpty(empsAndResourceString)) json = new JSONObject();
            else {
                json = new JSONObject(empsAndResourceString);
            }
            empsCondition = json.optString("empCond", "or");
            resCondition = json.optString("resCond", "or");
            if (!"no".equals(empsCondition)) fillWithEmpOrRes(targetEmployees, json, "emp");
            if (!"no".equals(resCondition)) fillWithEmpOrRes(targetResources, json, "res");
        } catch (JSONException ignore) {
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * A missing or empty array adds nothing; a non-numeric entry throws JSONException, which the
     * caller ignores.
     */
    private void fillWithEmpOrRes(List<Integer> target, JSONObject json, String tag) throws JSONException {
        JSONArray currentArray = json.optJSONArray(tag);
        if (currentArray == null || currentArray.length() <= 0) return;
        for (int i = 0; i < currentArray.length(); i++) {
            target.add(currentArray.getInt(i));
        }
    }

    /**
     * Only the lists are cleared; the conditions are refreshed when a list getter next triggers
     * parsing.
     */
    public void setEmpsAndResourceString(String empsAndResourceString) {
        this.empsAndResourceString = empsAndResourceString;
        targetEmployees = null;
        targetResources = null;
    }


    public String getEmpsAndResourceString() {
        return empsAndResourceString;
    }

    /**
     * An empty list with an active condition means every employee or resource qualifies, so it is
     * first expanded to all of them. With employees 1, 2 and 3 and no stored targets, removing 2
     * leaves [1,3]. Only the first match is removed, and the return value says whether one was
     * found.
     */
    public boolean removeTargetEmployeeOrResource(int empOrResId, boolean isEmployee) {
        List<Integer> target;
        if (isEmployee) target = getTargetEmployees();
        else target = getTargetResources();

        boolean removed = false;
        String empCondition = isEmployee ? getEmpsCondition() : getResCondition();
        // an empty target list with an active condition means "everyone", so expand it first
        if (target.size() == 0 && !"no".equals(empCondition)) {
            List<ChildAccountEntity> all = isEmployee ? ChildAccountEntity.getAllEmployees() : ChildAccountEntity.getAllResources();
            for (ChildAccountEntity ca : all) {
                target.add(ca.id);
            }
        }
        for (int i = 0; i < target.size(); i++) {
            if (target.get(i) == empOrResId) {
                target.remove(i);
                removed = true;
                break;
            }
        }
        // If nothing remains, id 0 clears the whole employee and resource string, while any other
        // id switches this side to "no".
        if (target.size() == 0) {
            if (empOrResId == 0) {
                setEmpsAndResourceString("");
            } else {
                updateConditionOnEmpsChanged(null, isEmployee);
            }
            return removed;
        }
        if (removed) rebuildTargetEmpAndResourceString();
        return removed;
    }

    /**
     * Appends without a duplicate check. A side that was "no" becomes "or" through
     * setEmpsOrResourceCondition, which also rebuilds the string, so only one rebuild happens.
     */
    public boolean addTargetEmployeeOrResource(int empOrResId, boolean isEmployee) {
        List<Integer> target = isEmployee ? getTargetEmployees() : getTargetResources();
        String condition = isEmployee ? empsCondition : resCondition;
        target.add(empOrResId);
        if ("no".equals(condition)) setEmpsOrResourceCondition("or", isEmployee);
        else rebuildTargetEmpAndResourceString();
        return false;
    }

    /**
     * Both lists empty with an active employee condition stores "", which means no requirement.
     * Otherwise only non-empty arrays and non-"or" conditions are written, so employees [4] with
     * resource condition "no" gives {"emp":[4],"resCond":"no"}. The finally block parses the
     * string again so the lists and conditions match what was stored.
     */
    private void rebuildTargetEmpAndResourceString() {
        JSONObject json = new JSONObject();
        List<Integer> target = getTargetEmployees();
        List<Integer> resources = getTargetResources();
        String empCondition = getEmpsCondition();
        String resCondition = getResCondition();
        try {
            if (target.size() == 0 && resources.size() == 0 && !"no".equals(empCondition)) {
                empsAndResourceString = "";
            } else {
                try {

                    addTargetEmpResArray(json, target, "emp");
                    addTargetEmpResArray(json, resources, "res");

                    if (!"or".equals(empCondition)) json.put("empCond", empCondition);
                    if (!"or".equals(resCondition)) json.put("resCond", resCondition);
                    empsAndResourceString = json.toString();
                } catch (JSONException ignored) {
                }
            }
        } finally {
            parseEmpsAndResourcesString();
        }
    }

    /**
     * An empty list leaves its key out entirely.
     */
    private void addTargetEmpResArray(JSONObject json, List<Integer> target, String tag) throws JSONException {
        if (target.size() > 0) {
            JSONArray currentArray = new JSONArray();
            json.put(tag, currentArray);
            for (int id : target) {
                currentArray.put(id);
            }
        }
    }

    /**
     * The condition is written to the field first and then serialized by the rebuild.
     */
    public void setEmpsOrResourceCondition(String condition, boolean isEmps) {
        if (isEmps) empsCondition = condition;
        else resCondition = condition;
        rebuildTargetEmpAndResourceString();
    }

    /**
     * With no stored requirement, nothing is added. defineEmpResArrays returns two lists, and the
     * first is checked against the employee settings and the second against the resource settings.
     * Because of ||, resources are not checked when employees were already added.
     */
    public boolean addRequiredEmpsAndRes(List<Integer> target, List<ChildAccountEntity> all, long[] scheduleBoundaries) {
        if (TextUtils.isEmpty(getEmpsAndResourceString())) return false;
        List<Integer>[] empsAndRes = ServiceServices.defineEmpResArrays(target, all);
        return checkAndAddEmpOrRes(target, getEmpsCondition(), getTargetEmployees(), empsAndRes[0], scheduleBoundaries)
                || checkAndAddEmpOrRes(target, getResCondition(), getTargetResources(), empsAndRes[1], scheduleBoundaries);
    }

    /**
     * Returns true when there is no stored requirement, or when the resource condition is "no" and
     * no employees are targeted. Otherwise at least one targeted employee or resource must already
     * be in target.
     */
    public boolean availableForEmpsOrRes(List<Integer> target, List<ChildAccountEntity> all) {
        if (TextUtils.isEmpty(getEmpsAndResourceString())) return true;
        if ("no".equals(getResCondition()) && getTargetEmployees().size() == 0) return true;

        List<Integer>[] empsAndRes = ServiceServices.defineEmpResArrays(target, all);
        return hasTargetEmployeeForService(getEmpsCondition(), getTargetEmployees(), empsAndRes[0])
                || hasTargetEmployeeForService(getResCondition(), getTargetResources(), empsAndRes[1]);
    }

    /**
     * A "no" condition or an empty target list never matches; otherwise any overlap with the
     * chosen ids is enough.
     */
    private boolean hasTargetEmployeeForService(String condition, List<Integer> targetEmployees, List<Integer> alEmps) {
        if ("no".equals(condition)) return false;
        else {
            if (targetEmployees.size() == 0) return false;
            else {
                for (Integer te : targetEmployees) {
                    if (alEmps.contains(te)) return true;
                }
                return false;
            }
        }
    }

    /**
     * "no" adds nothing. "or" adds nothing when that side already has entries; otherwise, on the
     * first missing target it adds the first employee DatesServices finds free in
     * scheduleBoundaries and returns true. Any other condition adds every missing target: targets
     * [4,9] with 4 present adds 9 and returns true.
     */
    private boolean checkAndAddEmpOrRes(List<Integer> employee, String empCondition, List<Integer> target, List<Integer> alanEmps, long[] scheduleBoundaries) {
        boolean added = false;
        if (!"no".equals(empCondition)) {
            if (!("or".equals(empCondition) && alanEmps.size() > 0)) {
                for (Integer id : target) {
                    if (!employee.contains(id)) {
                        if ("or".equals(empCondition)) {
                            int firstAvailableEmp = DatesServices.getFirstAvailableEmpForPeriod(target, scheduleBoundaries);
                            employee.add(firstAvailableEmp);
                            return true;
                        }
                        employee.add(id);
                        added = true;
                    }
                }
            }
        }
        return added;
    }

    /**
     * A null unit falls back to built-in unit 0 titled with the first hourly_type string. The id
     * goes into paymentBase and the title into extras "un", which getUnitString reads first.
     */
    public void setUnit(UnitEntity newUnitEntity) {
        if (newUnitEntity == null) {
            String[] units = DBTools.getContext().getResources().getStringArray(R.array.hourly_type);
            newUnitEntity = new UnitEntity(0, units[0], 0);
        }
        paymentBase = newUnitEntity.id;
        setExtrasString("un", newUnitEntity.getTitle());
    }

    /**
     * Out-of-range built-in ids fall back to the first hourly_type entry.
     */
    public String getUnitString() {
        String res = getExtrasString("un", null);
        if (!TextUtils.isEmpty(res)) return res;

        String[] units = DBTools.getContext().getResources().getStringArray(R.array.hourly_type);
        if (paymentBase < PAYMENT_BASE_MAX && paymentBase < units.length) {
            return units[paymentBase];
        } else {
            return units[0];
        }
    }

    /**
     * 0 gives "". Ids above PAYMENT_BASE_MAX are prefixed with "/" and all others with a space, so
     * 1 gives " " plus the unit and 150 gives "/" plus its title.
     */
    public String getUnitStringWithPrefix() {
        if (paymentBase == 0) return "";
        StringBuilder res = new StringBuilder();
        res.append(paymentBase > PAYMENT_BASE_MAX ? "/" : " ");
        res.append(getUnitString());
        return res.toString();
    }

    /**
     * An id missing from unitMap passes null to setUnit, which resets paymentBase to 0. Returns
     * true when there was no stored title before or when the title changed.
     */
    public boolean updateUnitString(HashMap<Integer, UnitEntity> unitMap) {
        String previous = getExtrasString("un", null);
        UnitEntity unit = unitMap.get(paymentBase);
        setUnit(unit);
        String current = getExtrasString("un", null);
        return previous == null || !previous.equals(current);
    }

    /**
     * Only hourly and per-minute units scale the cost in getCostByDuration.
     */
    public boolean isDependOnTime() {
        return paymentBase == PAYMENT_BASE_HOUR || paymentBase == PAYMENT_BASE_MINUTE;
    }
}
