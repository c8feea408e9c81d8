/*
 * Holds one stock item, either a material or goods, with its amounts, costs, per-category prices,
 * target employees and attachments. It converts the item to and from a Parcel and a compact JSON
 * object whose short keys are listed in synchProps. Several fields are text lists: categories and
 * emps are ";id;" lists searched with contains, priceArray holds "pcid:price" pairs joined by ";",
 * and attachments are a JSON string stored under "attc" in the extras map. The unit and the
 * category objects are looked up lazily and cached, and setUnitId and setCategories clear those
 * caches. Display helpers build portion counts, remaining amounts and purchase suggestions from
 * amount, portion, purchaseSize, targetAmount, minAmount and prime.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MaterialSynchEntity extends BaseSynchEntityWithExtras implements Parcelable, IEntityWithAttachments {
    /**
     * Short JSON keys, the same ones toJSON writes and loadFromJSON reads, returned by
     * getSynchProps; "id" is written separately and is not in this list.
     */
    static String[] synchProps = new String[]{
            "n", "g", "c", "s", "a", "h", "z", "b", "u", "q", "k",
            "em", //target employees
            "r", "m", "d", "e", //prime
            "x","y", //extras and price array
            "o", "t", "p",
    };
    public static final int KIND_MATERIAL = 0;
    public static final int KIND_GOODS = 1;

    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_INACTIVE = -2;

    public static final int TYPE_PAYABLE = 0;//requires payment
    public static final int TYPE_INCLUDED = 1; //already included in price of something
    public static final int TYPE_COMMON_EXPENSE = 2;//for common expenses

    public long id;
    public String name;
    public String categories;
    public String comments;
    public int status;
    public double amount;
    public double purchaseSize;
    public double targetAmount;
    public double minAmount;
    /**
     * The display helpers treat a portion of 0 as 1 and write 1 back into this field, because they
     * divide amount by it.
     */
    public double portion = 1.0;
    public int unitId;
    public int kind;
    public String emps;

    public double cost;
    public double prime;

    public int position;

    public String priceArray;

    public int includedType;

    public boolean taskCreated;

    /**
     * Resolved unit cached by getUnitId; setUnitId clears it so the next read looks the unit up
     * again.
     */
    private UnitEntity unit;

    public boolean _selected = false; //just for selecting in lists

    /**
     * Lazy cache built from categories; it is cleared only by setCategories, so assigning the
     * categories field directly leaves stale objects here.
     */
    private List<MaterialCategoryEntity> categoryList;

    /**
     * Reads must follow exactly the order of writeToParcel, so a field added to one must be added
     * at the same position in the other. _selected, unit and categoryList are not carried and
     * start empty.
     */
    protected MaterialSynchEntity(Parcel in) {
        id = in.readLong();
        name = in.readString();
        categories = in.readString();
        comments = in.readString();
        status = in.readInt();
        amount = in.readDouble();
        purchaseSize = in.readDouble();
        targetAmount = in.readDouble();
        minAmount = in.readDouble();
        portion = in.readDouble();
        unitId = in.readInt();
        kind = in.readInt();
        emps = in.readString();
        cost = in.readDouble();
        prime = in.readDouble();
        setExtras(in.readString());
        priceArray = in.readString();
        includedType = in.readInt();
        // The boolean travels as an int, 1 for true.
        taskCreated = in.readInt() == 1;
        position = in.readInt();
        rowVersion = in.readLong();
        initialJson = in.readString();
    }

    public static final Creator<MaterialSynchEntity> CREATOR = new Creator<MaterialSynchEntity>() {
        @Override
        public MaterialSynchEntity createFromParcel(Parcel in) {
            return new MaterialSynchEntity(in);
        }

        @Override
        public MaterialSynchEntity[] newArray(int size) {
            return new MaterialSynchEntity[size];
        }
    };

    @Override
    public String[] getSynchProps() {
        return synchProps;
    }

    public MaterialSynchEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is mirrored by the Parcel constructor.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(categories);
        dest.writeString(comments);
        dest.writeInt(status);
        dest.writeDouble(amount);
        dest.writeDouble(purchaseSize);
        dest.writeDouble(targetAmount);
        dest.writeDouble(minAmount);
        dest.writeDouble(portion);
        dest.writeInt(unitId);
        dest.writeInt(kind);
        dest.writeString(emps);
        dest.writeDouble(cost);
        dest.writeDouble(prime);
        dest.writeString(getExtras());
        dest.writeString(priceArray);
        dest.writeInt(includedType);
        dest.writeInt(taskCreated ? 1 : 0);
        dest.writeInt(position);
        dest.writeLong(rowVersion);
        dest.writeString(initialJson);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The base class fields are written first, and this entity's fields are added under the
        // short keys from synchProps.
        JSONObject si = super.toJSON();
        si.put("id", id);
        addOptToJSON(si, "n", name);
        addOptToJSON(si, "g", categories);
        addOptToJSON(si, "c", comments);
        addOptToJSON(si, "s", status);
        addOptToJSON(si, "a", amount);
        addOptToJSON(si, "h", purchaseSize);
        addOptToJSON(si, "z", targetAmount);
        addOptToJSON(si, "b", minAmount);
        addOptToJSON(si, "u", portion);
        addOptToJSON(si, "q", unitId);
        addOptToJSON(si, "k", kind);
        addOptToJSON(si, "em", emps);
        addOptToJSON(si, "d", cost);
        addOptToJSON(si, "e", prime);
        addOptToJSON(si, "x", getExtras());
        addOptToJSON(si, "y", priceArray);
        addOptToJSON(si, "o", includedType);
        addOptToJSON(si, "t", taskCreated);
        addOptToJSON(si, "p", position);
        return si;
    }

    @Override
    public void loadFromJSON(JSONObject src) throws JSONException {
        super.loadFromJSON(src);
        // getLong throws JSONException when "id" is missing, while every other key falls back to a
        // default.
        id = src.getLong("id");
        name = optString(src, "n", "");
        categories = optString(src, "g", "");
        comments = optString(src, "c", "");
        status = src.optInt("s", 0);
        amount = src.optDouble("a", 0);
        purchaseSize = src.optDouble("h", 0);
        targetAmount = src.optDouble("z", 0);
        minAmount = src.optDouble("b", 0);
        // A missing "u" gives 0 here rather than the 1.0 field default; the display helpers later
        // turn 0 into 1.
        portion = src.optDouble("u", 0);
        unitId = src.optInt("q", 0);
        kind = src.optInt("k", 0);
        emps = src.optString("em", "");
        cost = src.optDouble("d", 0);
        prime = src.optDouble("e", 0);
        setExtras(optString(src, "x", ""));
        priceArray = optString(src, "y", "");
        includedType = src.optInt("o", 0);
        taskCreated = src.optInt("t", 0) == 1;
        position = src.optInt("p", 0);
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T b) {
        if (b instanceof MaterialSynchEntity) {
            MaterialSynchEntity bme = (MaterialSynchEntity) b;
            // All persisted fields are compared, doubles with exact ==, text through
            // equalsIgnoreNull and the extras through a JSON-aware comparison.
            return bme.id == id && TextUtilsExt.equalsIgnoreNull(bme.name, name)
                    && TextUtilsExt.equalsIgnoreNull(bme.categories, categories)
                    && TextUtilsExt.equalsIgnoreNull(bme.comments, comments)
                    && bme.status == status && bme.amount == amount
                    && bme.purchaseSize == purchaseSize
                    && bme.targetAmount == targetAmount
                    && bme.minAmount == minAmount && bme.portion == portion
                    && bme.unitId == unitId && bme.kind == kind
                    && TextUtilsExt.equalsIgnoreNull(bme.emps, emps)
                    && bme.cost == cost && bme.prime == prime
                    && bme.position == position
                    && TextUtilsExt.equalsIgnoreNullForJSON(bme.getExtras(), getExtras())
                    && TextUtilsExt.equalsIgnoreNull(bme.priceArray, priceArray)
                    && bme.includedType == includedType
                    && bme.taskCreated == taskCreated
                    && bme.position == position
                    ;
        }
        // Any other entity type falls back to the base equals.
        return super.equals(b);
    }

    public String getId() {
        // The numeric id is returned as a decimal string.
        return "" + id;
    }

    @Override
    public List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> list = new ArrayList<>();

        try {
            // "attc" holds a JSON object. The key "v" lists file names separated by ";", each with
            // an empty value; any other key is a name mapped to its value. For example
            // {"v":"a.jpg;b.jpg","c.pdf":"X1"} yields (a.jpg,""), (b.jpg,"") and (c.pdf,"X1"). A
            // parse error prints the stack trace and returns whatever pairs were collected so far.
            String attc = getExtrasHash().get("attc");
            if (TextUtils.isEmpty(attc)) return list;

            JSONObject o = new JSONObject(attc);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("v".equals(key)) {
                    String[] vs = o.getString("v").split(";");
                    for (String att : Arrays.asList(vs)) {
                        list.add(new Pair<>(att, ""));
                    }
                } else {
                    list.add(new Pair<>(key, o.optString(key, "")));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void setAttachmentsList(List<Pair<String, String>> list) {
        // An empty or null list stores "", which getAttachmentsList reads as no attachments.
        if (list == null || list.size() == 0) {
            getExtrasHash().put("attc", "");
            return;
        }

        try {
            JSONObject o = new JSONObject();
            for (Pair<String, String> pair : list) {
                // Every pair becomes its own key, so the "v" form is never written back, and a
                // repeated name keeps only its last value. If put throws, the exception is
                // swallowed and "attc" keeps its previous text.
                o.put(pair.first, pair.second);
            }
            getExtrasHash().put("attc", o.toString());
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Read-modify-write over the whole attachment list: only the first pair with this name gets
     * the drive id. When no name matches, the list is still saved again, which rewrites any "v"
     * entries as separate keys.
     */
    @Override
    public void setAttachmentDriveId(String name, String driveId) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(driveId)) {
            return;
        }

        List<Pair<String, String>> list = getAttachmentsList();
        for (int i = 0; i < list.size(); i++) {
            Pair<String, String> pair = list.get(i);
            if (TextUtils.equals(pair.first, name)) {
                Pair<String, String> big = new Pair<>(pair.first, driveId);
                list.set(i, big);
                break;
            }
        }

        setAttachmentsList(list);
    }

    @Override
    public void updateAttachments() {
        // buildExtras runs before getExtras is read, and the result is then saved to the row with
        // this id.
        buildExtras();
        MaterialDA.getInstance().updateExtras(String.valueOf(id), getExtras());
    }

    public String getNameForList() {
        return name;
    }

    /**
     * When portion differs from 1, the text shows the number of portions as (int)(amount /
     * round(portion, 3)). For amount 10 and portion 0.25 that is 40 portions of "0.25"; a portion
     * of 2 prints as "2". The rest is shown with two decimals unless the item is a common expense,
     * and non-blank comments are appended after ", ".
     */
    public String getCommentsForList(Context cont) {
        if (portion == 0) portion = 1;
        String port = "";
        if (portion != 1) {
            // intnum is true when portion is whole, so it prints as "2" rather than "2.0".
            int pint = (int) portion;
            boolean intnum = (pint == portion);

            port = ", " + String.format(cont.getString(R.string.material_portions_string),
                    "" + (int) (amount / MathUtils.round(portion, 3)))+" "+cont.getString(R.string.material_per_portion)+" "+
                    (intnum ? ""+pint : ""+portion)+" "+getUnitString();
        }
        String temp = includedType != TYPE_COMMON_EXPENSE
                ? "(" + String.format(cont.getString(R.string.material_rest_string) + ": %1$,.2f", amount) + port + ")"
                : "";
        if (!TextUtils.isEmpty(comments.trim()))
            temp += ", " + comments;
        return temp;
    }

    /**
     * Materials get a portion count in parentheses, computed as in getCommentsForList. Goods get
     * the rest amount in the default double format followed by the unit title.
     */
    public String getPortionsComment(Context cont) {
        if (portion == 0) portion = 1;
        if (kind == KIND_MATERIAL) {
            int pint = (int) portion;
            boolean intnum = (pint == portion);

            String port = " "+cont.getString(R.string.material_per_portion)+" "+(intnum ? ""+pint : ""+portion)+" "+getUnitString();
            String portcount = String.format(cont.getString(R.string.material_portions_string),
                    "" + (int) (amount / MathUtils.round(portion, 3)))+port;
            return "(" + portcount + ")";
        }
        //else - for goods
        return cont.getString(R.string.rest)+": "+amount+" "+getUnitString();
    }

    @Override
    public String toString() {
        return name;
    }

    public int getUnitId() {
        // Fallback chain: the stored unitId, then unit 0, then the first unit of the list. The id
        // of the resolved unit is returned, so it can differ from the unitId field.
        if (unit == null) {
            unit = UnitEntity.getUnitById(unitId);
            if (unit == null)
                unit = UnitEntity.getUnitById(0);
            if (unit == null)
                unit = UnitEntity.getFirstOfList();
        }
        return unit.id;
    }

    /**
     * Clearing the cache makes the next getUnitId resolve the new id.
     */
    public void setUnitId(int id) {
        this.unitId = id;
        unit = null;
    }

    public String getUnitString() {
        int id = getUnitId();
        // The resolved id is looked up again. On failure the configured units setting is logged
        // with the id, and an empty title is returned.
        UnitEntity ue = UnitEntity.getUnitById(id);
        if (ue == null) {
            Context cont = DBTools.getContext();
            ErrorServices.save("MaterialSynchEntity",
                    "Can not find unit " + id + ", in" + SettingsServices.get("units",
                            cont.getString(R.string.material_units_default)));
            return "";
        }
        return ue.getTitle();
    }

    public int getKind() {
        return kind;
    }

    public boolean isMaterial() {
        return kind == KIND_MATERIAL;
    }

    public boolean isGoods() {
        return kind == KIND_GOODS;
    }

    /**
     * For priceArray "1:150.0;3:99.5", pcid 3 gives 99.5 and pcid 2 gives 0. An entry without ":"
     * throws, and the exception is swallowed, so 0 is returned unless a match came earlier.
     */
    public double getPriceByPriceCategory(int pcid) {
        double res = 0;

        if (TextUtils.isEmpty(priceArray)) return res;

        try {
            String[] items = priceArray.split(";");
            String pcn = "" + pcid;

            for (String item : items) {
                String[] pair = item.split(":");
                if (pcn.equals(pair[0])) {
                    res = GUIUtils.safeParseD(pair[1], 0);
                    break;
                }
            }
        } catch (Exception e) {
            //do nothing
        }

        return res;
    }

    /**
     * Parses every "pcid:price" entry in stored order. Any entry that fails, such as a non-numeric
     * category id or a missing ":", makes the whole result null, as does an empty priceArray.
     */
    public ArrayList<Pair<Integer, Double>> getAllPrices() {
        if (TextUtils.isEmpty(priceArray)) return null;

        try {
            ArrayList<Pair<Integer, Double>> res = new ArrayList<>();
            String[] items = priceArray.split(";");
            for (String item : items) {
                String[] pair = item.split(":");
                res.add(new Pair<>(
                        Integer.parseInt(pair[0]), GUIUtils.safeParseD(pair[1], 0)));
            }
            return res;
        } catch (Exception e) {
            //do nothing
        }

        return null;
    }

    /**
     * The caller's list is sorted in place by category id and joined as "id:price" with ";". For
     * example [(3,99.5),(1,150.0)] becomes "1:150.0;3:99.5". An empty or null list clears the
     * prices.
     */
    public void setPriceArray(ArrayList<Pair<Integer, Double>> prices) {
        if (prices == null || prices.size() == 0) {
            priceArray = "";
            return;
        }
        Collections.sort(prices, (o1, o2) ->
                o1.first < o2.first ? -1 : (
                        o1.first == o2.first ? 0 : 1));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < prices.size(); i++) {
            sb.append(prices.get(i).first)
                    .append(":")
                    .append(prices.get(i).second)
                    .append(";");
        }
        //delete last
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        priceArray = sb.toString();
    }

    public List<MaterialCategoryEntity> getCategories() {
        if (categoryList == null) categoryList = parseCategories();
        return categoryList;
    }

    public void setCategories(String categories) {
        this.categories = categories;
        categoryList = null;
    }

    private List<MaterialCategoryEntity> parseCategories() {
        if (TextUtils.isEmpty(categories)) return new ArrayList<>();

        // The lookup receives the item's kind together with the raw categories text.
        return MaterialServices.getCategoriesByText(getKind(), categories);
    }

    /**
     * Titles are joined with ", " and the trailing separator is cut; no categories gives "".
     */
    public String getCategoriesTitles() {
        List<MaterialCategoryEntity> list = getCategories();
        StringBuilder sb = new StringBuilder();
        for (MaterialCategoryEntity item : list) {
            sb.append(item.getTitle()).append(", ");
        }
        if (sb.length() > 0) sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    public boolean hasCategory(int id) {
        return hasCategory("" + id);
    }

    /**
     * The id must appear wrapped in ";", so ";3;7;" matches "3" and "7", but ";37;" does not match
     * "3".
     */
    public boolean hasCategory(String id) {
        return null != categories && categories.contains(";" + id + ";");
    }

    /**
     * Copies only the plain fields. Extras, taskCreated, rowVersion and initialJson are not
     * copied, and the target's cached unit and categories are left untouched.
     */
    public void copyTo(MaterialSynchEntity b) {
        b.id = this.id;
        b.name = this.name;
        b.categories = this.categories;
        b.comments = this.comments;
        b.status = this.status;
        b.amount = this.amount;
        b.purchaseSize = this.purchaseSize;
        b.targetAmount = this.targetAmount;
        b.minAmount = this.minAmount;
        b.portion = this.portion;
        b.unitId = this.unitId;
        b.kind = this.kind;
        b.emps = this.emps;
        b.cost = this.cost;
        b.prime = this.prime;
        b.position = this.position;
        b.priceArray = this.priceArray;
        b.includedType = this.includedType;
    }

    /**
     * A suggestion appears only when a target is set, the minimum is positive and the stock is
     * below it. The text has the form "quantity unit*prime=cost", for example 8kg*2=16 with money
     * formatting.
     */
    public String getToBuyText() {
        if (targetAmount != 0 && minAmount > 0 && amount < minAmount) {
            double money = getAmountToBuy();
            double cost = prime * money;
            return String.format(Locale.getDefault(), "%s%s*%s=%s",
                    MathUtils.toMoney(money),
                    getUnitString(),
                    MathUtils.toMoney(prime),
                    MathUtils.toMoney(cost)
            );
        }
        return "";
    }

    /**
     * Counts up from the current amount in purchaseSize steps until the target is reached, with a
     * step of 0 treated as 1. For amount 3, target 10 and step 4 the count goes 3, 7, 11, so 8 is
     * bought.
     */
    private double getAmountToBuy() {
        double required = amount, step = purchaseSize;
        if (step == 0) step = 1;
        while (targetAmount > (required)) required += step;
        return required - amount;
    }

    /**
     * Uses the same condition as getToBuyText and returns prime times the quantity to buy, or 0.
     */
    public double getToBuyCost() {
        if (targetAmount != 0 && minAmount > 0 && amount < minAmount) {
            double money = getAmountToBuy();
            return prime * money;
        }
        return 0;
    }

    public int getType() {
        return includedType;
    }

    /**
     * A null or empty emps gives false here, while isAvailableForEmployee treats the same value as
     * allowed for everyone.
     */
    public boolean hasTargetEmployee(int id) {
        return null != emps && emps.contains(";" + id + ";");
    }

    public String getEmployeesTargetText() {
        return ChildAccountEntity.getNamesListText(emps);
    }

    /**
     * Builds the ";1;5;" form that hasTargetEmployee and isAvailableForEmployee search; an empty
     * or null list stores "", which means no restriction.
     */
    public void setTargetEmployees(List<ChildAccountEntity> target) {
        if (target == null || target.size() == 0) {
            emps = "";
            return;
        }

        StringBuilder sb = new StringBuilder(";");
        for (ChildAccountEntity item : target) {
            sb.append(item.id).append(";");
        }

        emps = sb.toString();
    }

    public boolean isAvailableForEmployee(String id) {
        // The id must appear wrapped in ";" exactly as in emps.
        if (TextUtils.isEmpty(emps)) return true;//default without restrictions
        return emps.contains(";"+id+";");
    }

    /**
     * Prices are joined with ", " in stored order, and null is returned when there is no price
     * array. If parsing fails, getAllPrices returns null, the loop throws, the error is logged and
     * an empty string is returned.
     */
    public String getPricesString() {
        ArrayList<Pair<Integer, Double>> prices = getAllPrices();
        if (TextUtils.isEmpty(priceArray)) return null;
        StringBuilder sb = new StringBuilder();
        try {

            for (Pair<Integer, Double> item : prices)
                sb.append(MathUtils.toMoney(item.second)).append(", ");
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        if (sb.length() > 2) sb.setLength(sb.length() - 2);
        return sb.toString();
    }
}
