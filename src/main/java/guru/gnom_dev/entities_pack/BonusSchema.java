/*
 * Holds the client bonus settings, loaded from and saved back to the "bonus_schema" setting as
 * compact JSON. The no-argument constructor reads that setting, init fills every field from the
 * JSON with defaults for missing keys, and toJson writes back only non-default values, so a
 * default schema round-trips as "{}". Setters change fields for an editing screen and save()
 * persists them. getAddValueForLevel turns a per-level rate into the bonus amount for one booking.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.MathUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusSchema {
    public static final int ADD_TYPE_PERCENT = 0;
    public static final int ADD_TYPE_PERCENT_OF_PROFIT = 1;
    public static final int ADD_TYPE_FIX = 2;
    /**
     * Becomes true when most setters run and is never cleared here, so isChanged() tells a caller
     * whether edits happened since this object was built.
     */
    private boolean changed;

    public static final int MAX_USAGE_TYPE_PERCENT = 0;
    public static final int MAX_USAGE_TYPE_FIX = 1;

    private int addType;
    private double addValue;
    private double addValueLevel1;
    private double addValueLevel2;
    private double addValueLevel3;
    private int addValueLevelDuration;
    private int expirationDays;
    private double startBonus;
    private boolean useBonusForGoods;

    private double maxUsage;
    private int maxUsageType;

    public BonusSchema() {
        this(SettingsServices.get("bonus_schema", ""));
    }
    public BonusSchema(String json){
        init(json);
    }

    /**
     * An empty or null string gives an empty object, so every field takes its default (percent
     * type, value 10, max usage 100 percent, goods allowed). Malformed JSON throws inside the
     * JSONObject constructor before any assignment, so the exception is swallowed and all fields
     * keep Java defaults (0 and false).
     */
    private void init(String json){
        JSONObject js;
        try {
            if (TextUtils.isEmpty(json)) {
                js = new JSONObject();
            } else {
                js = new JSONObject(json);
            }
            addType = js.optInt("type", ADD_TYPE_PERCENT);
            addValue = js.optDouble("val", 10);
            addValueLevel1 = js.optDouble("val1", 0);
            addValueLevel2 = js.optDouble("val2", 0);
            addValueLevel3 = js.optDouble("val3", 0);
            addValueLevelDuration = js.optInt("valD", 0);
            maxUsageType = js.optInt("mt", MAX_USAGE_TYPE_PERCENT);
            maxUsage = js.optDouble("mx", 100);
            expirationDays = js.optInt("ex", 0);
            startBonus = js.optDouble("st", 0);
            // Any stored value other than 1 turns goods usage off, and toJson writes 0 only in
            // that case.
            useBonusForGoods = js.optInt("gd", 1) == 1;
        } catch (JSONException ignored) {
        }
    }

    public int getAddType() {
        return addType;
    }

    public boolean getUseBonusForGoods() {
        return useBonusForGoods;
    }

    public void setAddType(int addType) {
        this.addType = addType;
        changed = true;
    }

    public double getAddValue() {
        return addValue;
    }

    public void setAddValue(double addValue) {
        this.addValue = addValue;
        changed = true;
    }

    public void setUseBonusForGoods(boolean useBonusForGoods) {
        this.useBonusForGoods = useBonusForGoods;
        changed = true;
    }

    /**
     * Formats the base add value and appends "%" for both percent types; only the fixed type shows
     * a bare number.
     */
    public CharSequence getValueText(){
        return new StringBuilder().append(MathUtils.toMoney(addValue))
                .append(addType != ADD_TYPE_FIX ? "%" : "")
                .toString();
    }

    /**
     * Passes a null booking, so it shows the raw per-level rate rather than a computed amount.
     */
    public CharSequence getAddValueTextForLevel(int level){
        return new StringBuilder().append(MathUtils.toMoney(getAddValueForLevel(level, null)))
                .append(addType != ADD_TYPE_FIX ? "%" : "")
                .toString();
    }

    public boolean isChanged(){
        return changed;
    }

    /**
     * Writes to the same settings key that the no-argument constructor reads.
     */
    public void save(){
        SettingsServices.set("bonus_schema", toJson());
    }

    // Only values that differ from the defaults used in init() are stored
    public String toJson(){
        JSONObject js = new JSONObject();
        try {
            if (addType != ADD_TYPE_PERCENT) {
                js.put("type", addType);
            }
            if (addValue != 10) {
                js.put("val", addValue);
            }
            if (addValueLevel1 != 0) {
                js.put("val1", addValueLevel1);
            }
            if (addValueLevel2 != 0) {
                js.put("val2", addValueLevel2);
            }
            if (addValueLevel3 != 0) {
                js.put("val3", addValueLevel3);
            }
            if (addValueLevelDuration != 0) {
                js.put("valD", addValueLevelDuration);
            }
            if (maxUsageType != MAX_USAGE_TYPE_PERCENT) {
                js.put("mt", maxUsageType);
            }
            if (maxUsage != 100) {
                js.put("mx", maxUsage);
            }
            if (expirationDays != 0) {
                js.put("ex", expirationDays);
            }
            if (startBonus != 0) {
                js.put("st", startBonus);
            }
            if (!useBonusForGoods) {
                js.put("gd", 0);
            }
        } catch (JSONException ignored) {}
        return js.toString();
    }

    /**
     * Levels other than 1, 2 or 3 give 0. Without a booking the raw rate is returned. With one,
     * the rate is scaled by the selected add type and split per client. For example, percent type,
     * level 2 rate 5, income 2000 and 2 clients gives 5*2000/2/100 = 50. Percent of profit with
     * rate 10, income 2000, outcome 500 and 1 client gives 10*1500/1/100 = 150.
     */
    public double getAddValueForLevel(int level, BookingSynchEntity eventSource){
        double val = 0;
        if (level == 1){
            val = addValueLevel1;
        } else if (level == 2){
            val = addValueLevel2;
        } else if (level == 3){
            val = addValueLevel3;
        }

        // A zero rate skips the scaling, so a level with no rate yields 0 whatever the booking.
        if (val != 0 && eventSource != null) {
            int clientsCount = eventSource.getClientsCount();

            switch (getAddType()) {
                case BonusSchema.ADD_TYPE_FIX:
                    break;
                case BonusSchema.ADD_TYPE_PERCENT_OF_PROFIT:
                    double profitLocal = eventSource.getIncome() - eventSource.getOutcome();
                    val = MathUtils.round(val * profitLocal / clientsCount / 100, 2);
                    break;
                case BonusSchema.ADD_TYPE_PERCENT:
                    val = MathUtils.round(val * eventSource.getIncome() / clientsCount / 100, 2);
                    break;
                default:
                    val = 0;
                    break;
            }

            // A loss makes the profit-based amount negative; clamping keeps a bonus from going
            // below zero.
            if (val < 0) val = 0;
        }
        return val;
    }

    /**
     * Separate ifs rather than else-if, but the levels are distinct, so at most one field is
     * written.
     */
    public void setAddValueForLevel(int level, double value){
        if (level == 1){
            addValueLevel1 = value;
        }
        if (level == 2){
            addValueLevel2 = value;
        }
        if (level == 3){
            addValueLevel3 = value;
        }
        changed = true;
    }

    public int getMaxUsageType() {
        return maxUsageType;
    }

    public void setMaxUsageType(int maxUsageType) {
        this.maxUsageType = maxUsageType;
        changed = true;
    }

    public double getMaxUsage() {
        return maxUsage;
    }

    public void setMaxUsage(double maxUsage) {
        this.maxUsage = maxUsage;
        changed = true;
    }

    public String getMaxUsageText(Context ctx) {
        // Percent type reads as "<value>% " plus the "of cost" string; fixed type reads as the
        // "maximum" string followed by the amount.
        if (maxUsageType == MAX_USAGE_TYPE_PERCENT) {
            return MathUtils.toMoney(maxUsage) + "% " + ctx.getString(R.string.of_cost);
        } else {
            return ctx.getString(R.string.maximum) + ": " + MathUtils.toMoney(maxUsage);
        }
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
        changed = true;
    }

    public String getExpirationDaysText(Context ctx) {
        // Zero means bonuses never expire; otherwise the days are counted from the client's last
        // appointment, as the text shows.
        if (expirationDays == 0) {
            return ctx.getString(R.string.never);
        } else {
            return DateUtils.getDaysWithSuffix(ctx, expirationDays) + " " + ctx.getString(R.string.from_last_appointment);
        }
    }

    public double getStartBonus() {
        return startBonus;
    }

    public void setStartBonus(double startBonus) {
        this.startBonus = startBonus;
        changed = true;
    }

    public String getAddValueForLevelDurationText(){
        // Zero is shown as infinity, meaning level rates have no time limit.
        if (addValueLevelDuration == 0){
            return DBTools.getContext().getString(R.string.infinity);
        } else {
            return DateUtils.getDaysWithSuffix(DBTools.getContext(), addValueLevelDuration);
        }
    }

    public int getAddValueForLevelDuration(){
        return addValueLevelDuration;
    }

    public void setAddValueForLevelDuration(int value){
        this.addValueLevelDuration = value;
    }
}
