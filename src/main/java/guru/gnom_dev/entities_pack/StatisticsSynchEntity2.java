/*
 * Holds a statistics report definition: title, color, a kind code and status as plain members, and
 * every other report setting inside one formula JSON object that the typed getters and setters
 * read and write by short keys. A report is built from a JSON object, a JSON string or a Parcel.
 * It goes out as JSON with the formula nested as a string, as a Parcel holding that string plus
 * uid and position, or as an ExtraSynchEntity of TYPE_STATISTICS2. toStatisticsEntity translates
 * the formula into the key set StatisticsSynchEntity reads, so settings are changed through the
 * setters before converting.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.statistics.FilterBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsSynchEntity2 extends PlainListEntityBase implements Parcelable,IExtraSynchEntity {

    /**
     * Output types are stored under formula key "out"; only INCOME, DURATION and BALANCE change
     * the subject chosen in toStatisticsEntity.
     */
    static public final int OUTPUT_TYPE_LIST = 0;
    static public final int OUTPUT_TYPE_INCOME = 1;
    static public final int OUTPUT_TYPE_AMOUNT = 2;
    static public final int OUTPUT_TYPE_DURATION = 3;
    static public final int OUTPUT_TYPE_BALANCE = 4;

    /**
     * Period types are stored under formula key "p" and index DATE_RANGES and RANGE_KEYS, so they
     * must stay within 0..5.
     */
    static public final int PERIOD_ALL = 0;
    static public final int PERIOD_EXACT = 1;
    static public final int PERIOD_CURRENT = 2;
    static public final int PERIOD_LAST = 3;
    static public final int PERIOD_NEXT = 4;
    static public final int PERIOD_PREV = 5;


    /**
     * Filter types are the indexes of FILTER_TYPES; ids not in that list are parsed as numbers,
     * and any type from FILTER_BY_CUSTOM_FIELD_BOOKING up is treated as a text filter.
     */
    static public final int FILTER_NONE = 0;
    static public final int FILTER_BY_SERVICE = 1;
    static public final int FILTER_BY_TEXT_HEADER = 2;
    static public final int FILTER_BY_TEXT_COMMENT = 3;
    static public final int FILTER_BY_MATERIAL = 4;
    static public final int FILTER_BY_GOOD = 5;
    static public final int FILTER_BY_HEADER = 6;
    static public final int FILTER_BY_TEXT_RESULTS = 7;
    static public final int FILTER_BY_EMPLOYEE = 8;
    static public final int FILTER_BY_CREATOR = 9;
    static public final int FILTER_BY_CREATION_DATE = 10;
    static public final int FILTER_BY_CLIENT_INCOME = 11;
    static public final int FILTER_BY_COLOR = 12;
    static public final int FILTER_BY_CUSTOM_FIELD_BOOKING = 10000;
    static public final int FILTER_BY_CUSTOM_FIELD_CLIENT = 20000;


    /**
     * Categories are stored under "cat" and index SUBJECTS, so a value above 6 fails with an index
     * error in toStatisticsEntity.
     */
    static public final int CATEGORY_EVENTS = 0;
    static public final int CATEGORY_CLIENTS = 1;
    static public final int CATEGORY_SERVICES = 2;
    static public final int CATEGORY_MATERIALS = 3;
    static public final int CATEGORY_GOODS = 4;
    static public final int CATEGORY_TASKS = 5;
    static public final int CATEGORY_EMPLOYEES = 6;

    /**
     * Groupings are stored under "gr"; ITEM and MEETING_COUNT give a list or sum operation, every
     * other grouping a monthly one.
     */
    static public final int GROUP_BY_ITEM = 0;
    static public final int GROUP_BY_YEAR = 1;
    static public final int GROUP_BY_MONTH = 2;
    static public final int GROUP_BY_WEEK = 3;
    static public final int GROUP_BY_DAY = 4;
    static public final int GROUP_BY_MEETING_COUNT = 5;

    public static final Creator<StatisticsSynchEntity2> CREATOR = new Creator<StatisticsSynchEntity2>() {
        @Override
        public StatisticsSynchEntity2 createFromParcel(Parcel in) {
            return new StatisticsSynchEntity2(in);
        }

        @Override
        public StatisticsSynchEntity2[] newArray(int size) {
            return new StatisticsSynchEntity2[size];
        }
    };
    /**
     * Top-level keys are t title, f formula, p position, k type, c color and s status; inside the
     * formula "p" means the period type instead.
     */
    static String[] synchProps={"t","f","p","k","c","s"};
    /**
     * Read from and written to "k"; toStatisticsEntity does not use it and derives its own
     * operation code.
     */
    public int type;
    /**
     * Read from "s" on load; toJSON leaves it out, so a copy made through the Parcel comes back
     * with status 0.
     */
    public int status;
    public String calculatedValue;
    public double[] calculatedValues;
    public boolean isCalculated;

    public String[] getSynchProps() {
        return synchProps;
    }

    public StatisticsSynchEntity2() {
    }

    /**
     * If "t" or "f" is missing the JSONException is saved to ErrorServices and the members after
     * it keep their defaults.
     */
    public StatisticsSynchEntity2(JSONObject jo){
        try {
            loadFromJSON(jo);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public StatisticsSynchEntity2(String str){
        parseJsonString(str);
    }

    /**
     * Unlike loadFromJSON every key is optional here and uid and position are not read; text that
     * is not a JSON object is saved to ErrorServices and changes nothing.
     */
    private void parseJsonString(String str){
        try {
            JSONObject jsonReport=new JSONObject(str);
            setTitle(jsonReport.optString("t"));
            // toJSON writes the formula as a nested string
            setFormula(jsonReport.optString("f"));
            this.type=jsonReport.optInt("k",0);
            setColor(jsonReport.optInt("c",0));
            this.status=jsonReport.optInt("s",0);
        } catch (JSONException e) {
            ErrorServices.save(e,str);
        }
    }

    protected StatisticsSynchEntity2(Parcel in) {
        // Read order must match writeToParcel: the JSON string, then uid, then position.
        String str=in.readString();
        parseJsonString(str);

        uid = in.readString();
        position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJSON().toString());
        dest.writeString(uid);
        dest.writeInt(position);
    }

    @Override
    public String getId() {
        return uid;
    }

    public int getType(){
        return type;
    }

    /**
     * Omits uid, position and status, which toExtraEntity and writeToParcel carry alongside; a
     * JSONException is swallowed and whatever was already put is returned.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("t",getTitle());
            jsonObject.put("f",getFormulaJSON().toString());
            jsonObject.put("k",type);
            jsonObject.put("c",getColor());
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    private JSONObject formulaJson;
    /**
     * Created lazily so getters on a report with no formula read an empty object and get their
     * zero defaults.
     */
    private JSONObject getFormulaJSON(){
        if (formulaJson==null)
            formulaJson=new JSONObject();
        return formulaJson;
    }

    /**
     * Zero removes the key instead of storing it, so the formula stays minimal and the getters'
     * default of 0 still returns the same value.
     */
    private void putJsonValue(String key, int value){
        try {
            if (value==0)
                getFormulaJSON().remove(key);
            else
                getFormulaJSON().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same zero-removal rule, used for the long date bounds "b" and "e".
     */
    private void putJsonValue(String key, long value){
        try {
            if (value==0)
                getFormulaJSON().remove(key);
            else
                getFormulaJSON().put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadFromJSON(JSONObject json) throws JSONException {
        // A missing id becomes "noId"; "t" and "f" are required and throw JSONException, while the
        // remaining keys default to 0.
        this.uid = json.optString("id","noId");
        setTitle(json.getString("t"));
        setFormula(json.getString("f"));
        this.position = json.optInt("p");
        this.type = json.optInt("k",0);
        setColor(json.optInt("c",0));
        this.status = json.optInt("s",0);
    }

    public void setFormula(String formula) {
        try {
            // Replaces the whole formula; text that fails to parse keeps the previous formula, or
            // none, which getFormulaJSON then turns into an empty one.
            formulaJson = new JSONObject(formula);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ExtraSynchEntity toExtraEntity() {
        // The value is toJSON's text, so uid and position travel separately in id and pos.
        ExtraSynchEntity extra = new ExtraSynchEntity(ExtraSynchEntity.TYPE_STATISTICS2);
        extra.id = uid;
        extra.pos = position;
        extra.value = toJSON().toString();
        return extra;
    }

    @Override
    public void setUID(String uid) {
        this.uid = uid;
    }

    private void parseJSONFormula(JSONObject json) throws JSONException{

    }
    /////////////// Category

    public int getCategory() {
        return getFormulaJSON().optInt("cat",0);
    }

    public void setReportCategory(int categoryId) {
        putJsonValue("cat",categoryId);
    }

    public int getOutputType() {
        return getFormulaJSON().optInt("out",0);
    }

    public void setOutputType(int outputType) {
        putJsonValue("out",outputType);
    }

    /////////////// Grouping

    public int getGroupBy() {
        return getFormulaJSON().optInt("gr",0);
    }

    public void setReportGroupBy(int grouping) {
        putJsonValue("gr",grouping);
    }


    /////////////// Period

    public int getPeriodType() {
        // Inside the formula "p" is the period type, unrelated to the top-level "p" position.
        return getFormulaJSON().optInt("p",0);
    }

    public void setPeriodType(int periodType){
        putJsonValue("p", periodType);
    }

    public int getDateRangeType() {
        // For PERIOD_LAST this indexes LAST_DAYS; for CURRENT, NEXT and PREV it is copied under
        // the RANGE_KEYS key.
        return getFormulaJSON().optInt("r",0);
    }

    public void setDateRangeType(int rangeType){
        putJsonValue("r", rangeType);
    }

    public long getPeriodDateFrom() {
        return getFormulaJSON().optLong("b",0);
    }

    public void setPeriodDateFrom(long dateFrom){
        putJsonValue("b", dateFrom);
    }

    public long getPeriodDateTo() {
        return getFormulaJSON().optLong("e",0);
    }

    public void setPeriodDateTo(long dateTo){
        putJsonValue("e", dateTo);
    }

    public int getPeriodValue() {
        // Number of units for PERIOD_LAST, multiplied by the LAST_DAYS entry in
        // toStatisticsEntity.
        return getFormulaJSON().optInt("v",0);
    }

    public void setPeriodValue(int val){
        putJsonValue("v", val);
    }

    /////////////// Filters

    public int getFiltersCount(){
        JSONArray filters = getFormulaJSON().optJSONArray("filters");
        return filters == null ? 0 : filters.length();
    }

    public JSONObject getFilterDataJsonAt(int idx){
        JSONArray filters = getFormulaJSON().optJSONArray("filters");
        // With no array an empty object comes back, but an index past the end or a non-object
        // entry gives null, which toStatisticsEntity skips.
        return filters == null ? new JSONObject() : filters.optJSONObject(idx);
    }

    public void setFilterDataJsonAt(int idx, JSONObject filter){
        try {
            // An idx past the end pads the array with nulls; the first filter makes the array.
            if (getFiltersCount() == 0)
                getFormulaJSON().put("filters", new JSONArray());
            getFormulaJSON().optJSONArray("filters").put(idx, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetFilters(){
        try {
            getFormulaJSON().remove("filters");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////// Complete Flags

    public int getCompleteFlags() {
        // Formula "s" holds status bits; toStatisticsEntity ORs more bits into them from the
        // status filter before writing CMPL.
        return getFormulaJSON().optInt("s",0);
    }

    public void setCompleteFlag(Integer flag){
        // A null flag throws NullPointerException while unboxing to the int overload, outside any
        // catch.
        putJsonValue("s",flag);
    }

    ////////////// Computing

    private static final int[] SUBJECTS = {StatisticsSynchEntity.SUBJECT_ACTIONS, StatisticsSynchEntity.SUBJECT_CLIENTS,
            StatisticsSynchEntity.SUBJECT_SERVICES, StatisticsSynchEntity.SUBJECT_MAT_PROFIT, StatisticsSynchEntity.SUBJECT_GOODS_PROFIT,
            StatisticsSynchEntity.SUBJECT_ACTIONS, StatisticsSynchEntity.SUBJECT_SALARY};
    // by period type: the computing date range, and the formula key of its range type
    private static final int[] DATE_RANGES = {StatisticsSynchEntity.DATE_RANGE_ALL, StatisticsSynchEntity.DATE_RANGE_PERIOD,
            StatisticsSynchEntity.DATE_RANGE_THIS, StatisticsSynchEntity.DATE_RANGE_LAST_PERIOD, StatisticsSynchEntity.DATE_RANGE_NEXT,
            StatisticsSynchEntity.DATE_RANGE_PREV};
    /**
     * Indexed by period type; only CURRENT, NEXT and PREV reach their entry, since ALL, EXACT and
     * LAST are handled before it.
     */
    private static final String[] RANGE_KEYS = {"", "", "THIS", "", "NEXT", "PREV"};
    // days in each unit of R.array.rdata_freq3 (days, weeks, months, years; working days and series count none)
    private static final int[] LAST_DAYS = {1, 7, 30, 365, 0, 0};
    // filter ids at their FILTER_BY_* types
    private static final List<String> FILTER_TYPES = Arrays.asList("", FilterBase.STATISTICS_FILTER_ID_EVENT_SERVICE,
            FilterBase.STATISTICS_FILTER_ID_EVENT_HEADER_TEXT, FilterBase.STATISTICS_FILTER_ID_EVENT_COMMENTS_TEXT,
            FilterBase.STATISTICS_FILTER_ID_EVENT_MATERIALS, FilterBase.STATISTICS_FILTER_ID_EVENT_GOODS,
            FilterBase.STATISTICS_FILTER_ID_EVENT_HEADER, FilterBase.STATISTICS_FILTER_ID_EVENT_RESULT_TEXT, "", "",
            FilterBase.STATISTICS_FILTER_ID_EVENT_CREATED_DATE, "", FilterBase.STATISTICS_FILTER_ID_EVENT_COLOR);

    /**
     * This report as StatisticsSynchEntity computes it: category and output type give the subject;
     * the grouping the operation (a list, or by month: the table for income and expenses, else the
     * monthly list); the period its date range; each filter condition a filter of its FILTER_BY_*
     * type (the status filter gives the complete flags, "does not contain" a text a leading "^").
     */
    public StatisticsSynchEntity toStatisticsEntity() {
        // All four come from the formula and default to 0, so an empty formula means events, list
        // output, all time, grouped by item.
        int category = getCategory(), output = getOutputType(), period = getPeriodType(), group = getGroupBy();
        // Example: category EVENTS with output INCOME gives SUBJECT_OUTCOME_INCOME; category
        // CLIENTS with output LIST falls through to SUBJECTS[1], SUBJECT_CLIENTS.
        int subject = category == CATEGORY_EVENTS && output == OUTPUT_TYPE_INCOME ? StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME
                : category == CATEGORY_EVENTS && output == OUTPUT_TYPE_DURATION ? StatisticsSynchEntity.SUBJECT_SERVICES_TIME
                : category == CATEGORY_CLIENTS && output == OUTPUT_TYPE_BALANCE ? StatisticsSynchEntity.SUBJECT_BALANCE_INCOME
                : SUBJECTS[category];
        // Example: that income subject grouped by MONTH gives OPERATION_TABLE_MONTHLY, grouped by
        // ITEM OPERATION_LIST; only the services-time subject gets OPERATION_SUM.
        int operation = group == GROUP_BY_ITEM || group == GROUP_BY_MEETING_COUNT
                ? (subject == StatisticsSynchEntity.SUBJECT_SERVICES_TIME ? StatisticsSynchEntity.OPERATION_SUM : StatisticsSynchEntity.OPERATION_LIST)
                : subject == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME ? StatisticsSynchEntity.OPERATION_TABLE_MONTHLY
                : StatisticsSynchEntity.OPERATION_LIST_MONTHLY;
        JSONObject formula = new JSONObject();
        try {
            formula.put("SUBJ", subject);
            // An out-of-range period throws ArrayIndexOutOfBoundsException here, which the
            // JSONException catch does not handle.
            formula.put("RNGE", DATE_RANGES[period]);
            if (period == PERIOD_EXACT) {
                formula.put("FROM", getPeriodDateFrom());
                formula.put("TOTO", getPeriodDateTo());
            } else if (period == PERIOD_LAST) {
                // Example: value 3 with range type 1 (weeks) gives LAST 3 * 7 = 21; range types 4
                // and 5 give 0.
                formula.put("LAST", getPeriodValue() * LAST_DAYS[getDateRangeType()]);
            } else if (period != PERIOD_ALL) {
                formula.put(RANGE_KEYS[period], getDateRangeType());
            }
            // Starts from the stored flags so the status filter only adds bits to them.
            int complete = getCompleteFlags();
            JSONArray filters = new JSONArray();
            for (int i = 0; i < getFiltersCount(); i++) {
                JSONObject filterData = getFilterDataJsonAt(i);
                if (filterData == null)
                    continue;
                String id = filterData.optString("id");
                JSONArray conditions = filterData.optJSONArray("v");
                // A filter without a "v" array adds nothing.
                for (int j = 0; conditions != null && j < conditions.length(); j++) {
                    JSONObject condition = conditions.getJSONObject(j);
                    boolean not = condition.optInt("out") == 1;
                    // the color filter keeps its colors under "v"
                    String value = condition.optString("t", condition.optString("v"));
                    // Example: value "1000;10" with "out" 1 ORs 4 | 8 = 12 into complete, and the
                    // status filter adds no FLTR entry.
                    if (id.equals(FilterBase.STATISTICS_FILTER_ID_EVENT_STATUS)) {
                        // statuses 1000 (happened) and 10 (cancelled): flags 1 and 2, or 4 and 8 for "not"
                        for (String status : value.split(";"))
                            complete |= (status.equals("1000") ? 1 : status.equals("10") ? 2 : 0) << (not ? 2 : 0);
                        continue;
                    }
                    // A missing id reads as "" and matches index 0, FILTER_NONE; an id neither
                    // listed nor numeric throws NumberFormatException, which is not caught here.
                    int type = FILTER_TYPES.contains(id) ? FILTER_TYPES.indexOf(id) : Integer.parseInt(id);
                    boolean text = type == FILTER_BY_TEXT_HEADER || type == FILTER_BY_TEXT_COMMENT || type == FILTER_BY_TEXT_RESULTS
                            || type >= FILTER_BY_CUSTOM_FIELD_BOOKING;
                    // Example: header text "abc" with "out" 1 becomes {"t":2,"v":"^abc"}; the "^"
                    // is added only for text types.
                    filters.put(new JSONObject().put("t", type).put("v", (not && text ? "^" : "") + value));
                }
            }
            formula.put("CMPL", complete);
            formula.put("FLTR", filters);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        // Here the formula is embedded as an object rather than a string; uid and position are set
        // afterwards because the built text carries neither.
        StatisticsSynchEntity entity = new StatisticsSynchEntity("{\"t\":" + JSONObject.quote(getTitle()) + ",\"f\":" + formula
                + ",\"k\":" + operation + ",\"c\":" + getColor() + "}");
        entity.uid = uid;
        entity.position = position;
        return entity;
    }

    public List<Pair<Boolean,String>> getTextFilter(String filterName){
        return new ArrayList<Pair<Boolean,String>>();
    }
}
