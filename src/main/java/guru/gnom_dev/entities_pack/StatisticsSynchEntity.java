/*
 * Holds a saved statistics report: its title, color, result type and a formula made of subject,
 * date range, status bits and filters. It also computes the report's figures through booking,
 * client, material and balance services. The formula comes in one of two forms. The legacy form is
 * a string of "@#@"-separated key/value segments (loadFromJSON, setFormula), parsed lazily by the
 * first getter that calls ensureFormulaParsed. The JSON form is an object read eagerly by
 * parseJsonString, and getFormulaJSON writes this form back. Entities are stored as extra records
 * through toExtraEntity and getAll, and pass through a Parcel as JSON text plus uid and position.
 * getQueryFilterFrom and getQueryFilterTo turn the range settings into millisecond bounds, and
 * calculate stores its figures once, guarded by isCalculated.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ChildAccountServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialStockHistoryServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsSynchEntity extends PlainListEntityBase implements Parcelable, IExtraSynchEntity {

    /**
     * Report subjects held in subjectType; calculate, hasResultTotal and hasSimpleResult branch on
     * these values.
     */
    public static final int SUBJECT_NONE = 0;
    public static final int SUBJECT_OUTCOME_INCOME = 1;
    public static final int SUBJECT_CLIENTS = 2;
    public static final int SUBJECT_ACTIONS = 3;
    public static final int SUBJECT_SERVICES = 4;
    public static final int SUBJECT_SERVICES_TIME = 5;
    public static final int SUBJECT_SMS = 6;
    public static final int SUBJECT_MATERIALS = 7;
    public static final int SUBJECT_GOODS = 8;
    public static final int SUBJECT_AVG_INVOICE = 9;
    public static final int SUBJECT_MAT_PROFIT = 10;
    public static final int SUBJECT_GOODS_PROFIT = 11;
    public static final int SUBJECT_SALARY = 12;
    public static final int SUBJECT_BALANCE_INCOME = 13;
    public static final int SUBJECT_STATIC_OUTCOME_INCOME = -1;

    /**
     * Appointment selection codes. The field initializer for appointmentType uses 4
     * (APPOINTMENT_DOES_NOT_MATTER), while parseJSONFormula falls back to 0 when the key is
     * absent.
     */
    public static final int APPOINTMENT_SCHEDULED = 0;
    public static final int APPOINTMENT_NOT_SCHEDULED = 1;
    public static final int APPOINTMENT_HAPPENED = 2;
    public static final int APPOINTMENT_NOT_HAPPENED = 3;
    public static final int APPOINTMENT_DOES_NOT_MATTER = 4;

    public static final int CLIENT_TYPE_ALL = 0;
    public static final int CLIENT_TYPE_NEW = 1;


    /**
     * Values of dateRangeType; each one selects a branch in getQueryFilterFrom and
     * getQueryFilterTo.
     */
    public static final int DATE_RANGE_ALL = 0;
    public static final int DATE_RANGE_LAST_PERIOD = 1;
    public static final int DATE_RANGE_PERIOD = 2;
    public static final int DATE_RANGE_THIS = 3;
    public static final int DATE_RANGE_PREV = 4;
    public static final int DATE_RANGE_NEXT = 5;

    /**
     * Period units for the THIS, PREV and NEXT range types; TYPE_MONTH is 0, so getFormulaJSON
     * omits those keys when the unit is month.
     */
    public static final int TYPE_MONTH = 0;
    public static final int TYPE_YEAR = 1;
    public static final int TYPE_WEEK = 2;

    /**
     * Filter kinds stored in StatisticsReportFilter.filterType; FILTER_BY_HEADER values are
     * ";"-separated ids that convertFilterEventHeaderIds rewrites.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_BY_SERVICE = 1;
    public static final int FILTER_BY_TEXT_HEADER = 2;
    public static final int FILTER_BY_TEXT_COMMENT = 3;
    public static final int FILTER_BY_MATERIAL = 4;
    public static final int FILTER_BY_GOOD = 5;
    public static final int FILTER_BY_HEADER = 6;
    public static final int FILTER_BY_TEXT_RESULTS = 7;
    public static final int FILTER_BY_EMPLOYEE = 8;
    public static final int FILTER_BY_CREATOR = 9;
    public static final int FILTER_BY_CREATION_DATE = 10;
    public static final int FILTER_BY_CLIENT_INCOME = 11;
    public static final int FILTER_BY_COLOR = 12;
    public static final int FILTER_BY_CUSTOM_FIELD_BOOKING = 10000;
    public static final int FILTER_BY_CUSTOM_FIELD_CLIENT = 20000;

    /**
     * calculate compares these against the "k" result type, and the formula's operationType uses
     * the same codes; getFormulaJSON leaves OPERATION_NONE out of the JSON.
     */
    public static final int OPERATION_NONE = 0;
    public static final int OPERATION_SUM = 1;
    public static final int OPERATION_LIST = 2;
    public static final int OPERATION_LIST_MONTHLY = 3;
    public static final int OPERATION_TABLE_MONTHLY = 4;

    public static final int CONDITION_OR = 0;
    public static final int CONDITION_AND = 1;
    public static final int CONDITION_NOT = 2;

    /**
     * Units produced by setupLast when it splits lastDays into lastPeriodType and lastPeriodValue.
     */
    public static final int PERIOD_NONE = 0;
    public static final int PERIOD_DAY = 1;
    public static final int PERIOD_MONTH = 2;
    public static final int PERIOD_YEAR = 3;

    /**
     * JSON keys this entity syncs, matching those read by loadFromJSON and parseJsonString: title,
     * formula, position, type, color and status.
     */
    static String[] synchProps = new String[]{"t", "f", "p", "k", "c", "s"};

    /**
     * Legacy formula text set by setFormula; parseFormula reads it only when it is non-empty, so
     * an entity built from a JSON formula keeps it null.
     */
    private String formula;

    public String title;
    public int subjectType;
    public int subSubjectType;
    /**
     * Bitmask of appointment status choices: 1 happened, 2 canceled, 4 not happened, 8 not
     * canceled; getCompleteFlagText and getStatusSqlCondition read it bit by bit.
     */
    public int completeFlag;
    private int operationType;
    /**
     * Text result for single-figure subjects; calculatedValues holds a pair whose index 0 is shown
     * with a minus sign and index 1 with a plus sign.
     */
    public String calculatedValue;
    public double calculatedValues[];
    public boolean isCalculated;
    /**
     * Result type from the "k" key; calculate compares it with the OPERATION_ constants.
     */
    public int type;
    public int status;

    private int appointmentType = 4;
    private int subAppointmentCountType;
    private List<StatisticsReportFilter> filters = new ArrayList<>();
    private List<ClientCategoryFilter> clientCategoriesFilters = new ArrayList<>();
    /**
     * Raw JSON array from the legacy CNCJ segment; getClientCategoriesFilters expands it into
     * clientCategoriesFilters on demand.
     */
    private String clientCategoriesJsonString;
    private String extraClientFilter;
    private long extraClientDateStart;
    /**
     * Defaults to one appointment, and getFormulaJSON omits it at that value.
     */
    private int appointmentsCount = 1;
    public int dateRangeType;
    private int thisPeriodType;
    private int prevPeriodType;
    private int nextPeriodType;
    /**
     * Length of the LAST_PERIOD range in days; setupLast also derives lastPeriodType and
     * lastPeriodValue from it.
     */
    private int lastDays;
    private int lastPeriodType;
    private int lastPeriodValue;
    private int orderType;
    public long fromPeriodValue;
    public long toPeriodValue;

    /**
     * Set by parseFormula once the legacy string has been read and cleared by setFormula, so each
     * assigned string is parsed at most once.
     */
    private boolean formulaParsed;

    /**
     * Rebuilds entities through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<StatisticsSynchEntity> CREATOR = new Parcelable.Creator<StatisticsSynchEntity>() {
        @Override
        public StatisticsSynchEntity createFromParcel(Parcel in) {
            return new StatisticsSynchEntity(in);
        }

        @Override
        public StatisticsSynchEntity[] newArray(int size) {
            return new StatisticsSynchEntity[size];
        }
    };

    public StatisticsSynchEntity() {}

    /**
     * Reads JSON text, uid, then position, matching writeToParcel; changing the order on one side
     * alone would misalign every read.
     */
    protected StatisticsSynchEntity(Parcel in) {
        String jsonString = in.readString();
        parseJsonString(jsonString);
        this.uid = in.readString();
        this.position = in.readInt();
    }

    /**
     * Expects the JSON form whose "f" key holds a formula object, as toJSON writes it.
     */
    public StatisticsSynchEntity(String json) {
        parseJsonString(json);
    }

    /**
     * Expects the legacy form whose "f" key holds a formula string. If a required key is missing,
     * the exception is logged, and fields read before the failing key stay set.
     */
    public StatisticsSynchEntity(JSONObject json) {
        try {
            loadFromJSON(json);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public String[] getSynchProps() {
        return synchProps;
    }

    /**
     * A missing or JSON-null "t" becomes an empty title. A missing or non-object "f" throws; the
     * exception is logged with the text, and type, color and status are left unset because they
     * are read later.
     */
    private void parseJsonString(String json) {
        try {
            JSONObject jObj = new JSONObject(json);

            if(jObj.isNull("t")) {
                title = "";
            }
            else {
                title = jObj.getString("t");
            }

            // Fills the formula fields directly without touching formula or formulaParsed. Later,
            // parseFormula returns early on the empty formula and so leaves these values intact.
            parseJSONFormula(jObj.getJSONObject("f"));

            type = jObj.optInt("k", 0);

            setColor(jObj.optInt("c", 0));

            status = jObj.optInt("s", 0);
        } catch (JSONException e) {
            ErrorServices.save(e, json);
        }
    }

    /**
     * The formula is written as the JSON text from toJSON, so a legacy string formula is converted
     * to its object form in the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJSON().toString());
        dest.writeString(uid);
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The uid doubles as the identifier used by the extra-record layer.
     */
    @Override
    public String getId() {
        return uid;
    }

    public int getType() {
        ensureFormulaParsed();
        return type;
    }

    /**
     * Builds the JSON form that parseJsonString reads. Through getFormulaJSON, a legacy formula is
     * parsed first. uid and position are left out because they travel in the parcel or the extra
     * record, and a JSONException yields a partly filled object.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("t", title);
            result.put("f", getFormulaJSON());
            result.put("k", type);
            result.put("c", getColor());
        }
        catch (JSONException e) { }

        return result;
    }

    /**
     * Legacy loader: "f" is kept as a raw formula string and parsed only when a getter needs it.
     * An absent "id" gives the uid "noId", and an absent "p" gives position 0.
     */
    public void loadFromJSON(JSONObject json) throws JSONException {
        uid = json.optString("id", "noId");

        title = json.getString("t");

        setFormula(json.getString("f"));

        position = json.optInt("p");

        type = json.optInt("k", 0);

        setColor(json.optInt("c", 0));

        status = json.optInt("s", 0);
    }

    public int getSubjectType() {
        ensureFormulaParsed();
        return subjectType;
    }

    public int getSubSubjectType() {
        ensureFormulaParsed();
        return subSubjectType;
    }

    public int getAppointmentCountSuffix() {
        ensureFormulaParsed();
        return subAppointmentCountType;
    }

    public int getOperationType() {
        ensureFormulaParsed();
        return operationType;
    }

    /**
     * Clearing formulaParsed makes the next getter reparse. Fields that the new string does not
     * mention keep their earlier values, because parseFormula assigns only the keys it finds.
     */
    public void setFormula(String json) {
        formulaParsed = false;
        formula = json;
    }

    private void ensureFormulaParsed() {
        if (!formulaParsed) {
            parseFormula();
        }
    }

    /**
     * Two entities are equal when the base class matches and their period bounds, operation type,
     * result type and raw formula strings agree. Two formulas held only as parsed fields both have
     * a null string and compare equal here.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof StatisticsSynchEntity) {
            StatisticsSynchEntity otherStatistic = (StatisticsSynchEntity) other;
            return (super.equals(otherStatistic) &&
                    fromPeriodValue == otherStatistic.fromPeriodValue &&
                    toPeriodValue == otherStatistic.toPeriodValue &&
                    operationType == otherStatistic.operationType &&
                    TextUtils.equals(formula, otherStatistic.formula) &&
                    type == otherStatistic.type &&
                    operationType == otherStatistic.operationType);
        }

        return false;
    }

    /**
     * Checks only the legacy string, so an entity whose formula came as a JSON object returns
     * false.
     */
    public boolean hasFormula() {
        return !TextUtils.isEmpty(formula);
    }

    /**
     * Each segment is a four-letter key, one separator character at index 4, and the value from
     * index 5 on; a segment made of RNGE, the separator and 2 sets dateRangeType to 2. Unknown
     * keys are skipped. A non-numeric value throws NumberFormatException, and a segment under five
     * characters throws StringIndexOutOfBoundsException.
     */
    private void parseFormula() throws IllegalArgumentException {
        if (TextUtils.isEmpty(formula)) {
            return;
        }

        String[] formulaParams = formula.split("@#@");
        for (String formulaParam : formulaParams) {
            String type  = formulaParam.substring(0, 4);
            String value = formulaParam.substring(5);
            switch (type) {
                case "ACSF":
                    subAppointmentCountType = Integer.parseInt(value);
                    break;
                case "APTM":
                    appointmentType = Integer.parseInt(value);
                    break;
                case "APCN":
                    // An empty APCN value keeps the default of one appointment instead of failing
                    // Integer.parseInt.
                    if (TextUtils.isEmpty(value)) {
                        appointmentsCount = 1;
                    }
                    else {
                        appointmentsCount = Integer.parseInt(value);
                    }
                    break;
                case "RNGE":
                    dateRangeType = Integer.parseInt(value);
                    break;
                case "THIS":
                    thisPeriodType = Integer.parseInt(value);
                    break;
                case "PREV":
                    prevPeriodType = Integer.parseInt(value);
                    break;
                case "NEXT":
                    nextPeriodType = Integer.parseInt(value);
                    break;
                case "LAST":
                    setupLast(value);
                    break;
                case "FROM":
                    fromPeriodValue = Long.parseLong(value);
                    break;
                case "TOTO":
                    toPeriodValue = Long.parseLong(value);
                    break;
                case "OPER":
                    operationType = Integer.parseInt(value);
                    break;
                case "ORDR":
                    orderType = Integer.parseInt(value);
                    break;
                case "SUBJ":
                    subjectType = Integer.parseInt(value);
                    break;
                case "SSBJ":
                    subSubjectType = Integer.parseInt(value);
                    break;
                case "CMPL":
                    completeFlag = Integer.parseInt(value);
                    break;
                case "FLTR":
                    setupFilters(value);
                    break;
                case "CNCJ":
                    clientCategoriesJsonString = TextUtils.isEmpty(value) ? "" : value;
                    break;
                case "CNTE":
                    extraClientFilter = TextUtils.isEmpty(value) ? "" : value;
                    break;
                case "CNTS":
                    extraClientDateStart = Long.parseLong(value);
                    break;
            }
        }
        // Set only after every segment is read, so an exception leaves the flag false and the next
        // getter retries the parse.
        formulaParsed = true;
    }

    public void clearFilters() {
        filters.clear();
    }

    private void setupFilters(String flValue) {
        filters.clear();
        String[] filtersValue = flValue.split("\\}@\\{");
        for (String filterValue : filtersValue) {
            if (filterValue.startsWith("{")) {
                filterValue = filterValue.substring(1);
            }

            if (filterValue.endsWith("}")) {
                filterValue = filterValue.substring(0, filterValue.length() - 1);
            }
            String[] filterParams = filterValue.split("@%@");
            if (filterParams.length != 2) {
                continue;
            }
            StatisticsReportFilter filter = new StatisticsReportFilter();
            filter.setFilterType(Integer.parseInt(filterParams[0]));
            filter.setValue(filterParams[1]);
            filters.add(filter);
        }
    }

    /**
     * Splits the day count into the largest unit that divides it evenly, testing 365 before 30
     * before 7: 730 gives PERIOD_YEAR 2, 210 gives PERIOD_MONTH 7, 14 gives PERIOD_DAY 2, and 10
     * gives PERIOD_NONE 10. lastDays keeps the raw count for the range queries.
     */
    private void setupLast(String value) {
        lastDays = Integer.parseInt(value);
        if (lastDays == 0) {
            lastPeriodType = PERIOD_NONE;
            lastPeriodValue = lastDays;
        }
        else if (lastDays % 365 == 0) {
            lastPeriodType = PERIOD_YEAR;
            lastPeriodValue = lastDays / 365;
        }
        else if (lastDays % 30 == 0) {
            lastPeriodType = PERIOD_MONTH;
            lastPeriodValue = lastDays / 30;
        }
        else if (lastDays % 7 == 0) {
            lastPeriodType = PERIOD_DAY;
            lastPeriodValue = lastDays / 7;
        }
        else {
            lastPeriodType = PERIOD_NONE;
            lastPeriodValue = lastDays;
        }
    }

    public String getFormula() {
        return formula;
    }

    public int getAppointmentType() {
        return appointmentType;
    }

    /**
     * Synchronized lazy build: when the list is empty, it is rebuilt from
     * clientCategoriesJsonString. An empty string gives an empty list, and a parse error is
     * printed while the entries added before it are kept. Because the test is emptiness, a
     * populated list is returned unchanged.
     */
    public synchronized List<ClientCategoryFilter> getClientCategoriesFilters() {
        ensureFormulaParsed();
        if (clientCategoriesFilters == null || clientCategoriesFilters.size() == 0) {
            try {
                clientCategoriesFilters = new ArrayList<>();
                if (!TextUtils.isEmpty(clientCategoriesJsonString)) {
                    JSONArray array = new JSONArray(clientCategoriesJsonString);
                    for (int i = 0; i < array.length(); i++) {
                        clientCategoriesFilters.add(new ClientCategoryFilter(array.getJSONObject(i)));
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clientCategoriesFilters;
    }

    public int getDateRangeType() {
        ensureFormulaParsed();
        return dateRangeType;
    }

    public int getThisPeriodType() {
        return thisPeriodType;
    }

    public int getPrevPeriodType() {
        return prevPeriodType;
    }

    public int getNextPeriodType() {
        return nextPeriodType;
    }

    public int getLastPeriodValue() {
        return lastPeriodValue;
    }

    public int getLastPeriodType() {
        return lastPeriodType;
    }

    public int getOrderType() {
        return orderType;
    }

    public long getFromPeriodValue() {
        ensureFormulaParsed();
        return fromPeriodValue;
    }

    public long getToPeriodValue() {
        ensureFormulaParsed();
        return toPeriodValue;
    }

    public int getCompleteFlags() {
        return completeFlag;
    }

    /**
     * A null flag means no status selection and is stored as 0.
     */
    public void setCompleteFlag(Integer flag) {
        if(flag == null) {
            completeFlag = 0;
        }
        else {
            completeFlag = flag;
        }
    }

    /**
     * Joins the label of each set bit with ", " and trims the final separator. For example, 5
     * (bits 1 and 4) yields the happened label followed by "not" plus the happened label. A value
     * of 0 returns the prompt string instead.
     */
    public String getCompleteFlagText(Context context) {
        ensureFormulaParsed();
        if (completeFlag == 0) {
            return context.getString(R.string.choose);
        }

        StringBuilder sb = new StringBuilder();
        if ((completeFlag & 1) != 0) {
            sb.append(context.getString(R.string.event_happened_text)).append(", ");
        }
        if ((completeFlag & 2) != 0) {
            sb.append(context.getString(R.string.event_canceled_text)).append(", ");
        }
        if ((completeFlag & 4) != 0) {
            sb.append(context.getString(R.string.not)).append(" ")
                    .append(context.getString(R.string.event_happened_text)).append(", ");
        }
        if ((completeFlag & 8) != 0) {
            sb.append(context.getString(R.string.not)).append(" ")
                    .append(context.getString(R.string.event_canceled_text)).append(", ");
        }

        // Guards the case where only bits above 8 are set and nothing was appended; setLength with
        // a negative length would throw.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 2);
        }

        return sb.toString();
    }

    /**
     * Maps one single-bit value to its label; combined values such as 3, and unknown ids, return
     * "".
     */
    public static String getStatusById(Context context, int statusId) {
        String statusText = "";

        if (statusId == 1) {
            statusText = context.getString(R.string.event_happened_text);
        }
        else if (statusId == 2) {
            statusText = context.getString(R.string.event_canceled_text);
        }
        else if (statusId == 4) {
            statusText = context.getString(R.string.not) + " " + context.getString(R.string.event_happened_text);
        }
        else if (statusId == 8) {
            statusText = context.getString(R.string.not) + " " + context.getString(R.string.event_canceled_text);
        }

        return statusText;
    }

    /**
     * Bits 1 and 2 map to status codes 1000 and 10 inside an IN list, and bits 4 and 8 map to the
     * same codes inside a NOT IN list. Each part begins with AND, so the string can follow
     * existing WHERE conditions. For 9 the result is " AND status in(1000) AND status NOT in(10)",
     * for 4 alone it is " AND status NOT in(1000)", and 0 gives "".
     */
    public String getStatusSqlCondition() {
        String statusStr = "";
        if(completeFlag == 0) {
            return statusStr;
        }
        StringBuilder sb = new StringBuilder();
        if ((completeFlag & 1) != 0) {
            sb.append("1000,");
        }
        if ((completeFlag & 2) != 0) {
            sb.append("10,");
        }
        if(sb.length() > 0) {
            sb.setLength(sb.length() - 1);
            sb.insert(0, " AND status in(");
            sb.append(")");
        }

        StringBuilder sbNot = new StringBuilder();
        if ((completeFlag & 4) != 0) {
            sbNot.append("1000,");
        }
        if ((completeFlag & 8) != 0) {
            sbNot.append("10,");
        }
        if(sbNot.length() > 0) {
            sbNot.setLength(sbNot.length() - 1);
            sb.append(" AND status NOT in(").append(sbNot.toString()).append(")");
        }
        return sb.toString();
    }

    public List<StatisticsReportFilter> getFilters() {
        ensureFormulaParsed();
        return filters;
    }

    /**
     * Start of the query window in milliseconds, paired with getQueryFilterTo. For THIS, PREV and
     * NEXT, the end is the start of the following period. On the 15th of a month with THIS and
     * TYPE_MONTH, the start is the 1st at midnight and the end is the 1st of the next month. An
     * unrecognised range type returns -1.
     */
    public long getQueryFilterFrom() {
        if (getDateRangeType() == DATE_RANGE_ALL) {
            return BookingDA.getInstance().getMinStartTimeOfRegularEvent();
        }
        else if (getDateRangeType() == DATE_RANGE_PERIOD) {
            return getFromPeriodValue();
        }
        else if (getDateRangeType() == DATE_RANGE_LAST_PERIOD) {
            Calendar cal = DateUtils.getTodayStartCalendar();
            // Goes back lastDays whole days from today's midnight; with lastDays 7, the window
            // starts one week before today.
            cal.add(Calendar.DAY_OF_MONTH, -lastDays);
            return cal.getTimeInMillis();
        }
        else if (getDateRangeType() == DATE_RANGE_THIS) {
            Calendar cal = DateUtils.getTodayStartCalendar();

            if (getThisPeriodType() == TYPE_MONTH) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            else if (getThisPeriodType() == TYPE_YEAR) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
            }
            else if (getThisPeriodType() == TYPE_WEEK) {
                // Moves to the first weekday of the calendar's locale in the current week, so week
                // ranges follow the device's week convention.
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
            }
            return cal.getTimeInMillis();
        }
        else if (getDateRangeType() == DATE_RANGE_PREV) {
            Calendar cal = DateUtils.getTodayStartCalendar();

            if (getPrevPeriodType() == TYPE_MONTH) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -1);
            }
            else if (getPrevPeriodType() == TYPE_YEAR) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
                cal.add(Calendar.YEAR, -1);
            }
            else if (getPrevPeriodType() == TYPE_WEEK) {
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                cal.add(Calendar.DAY_OF_MONTH, -7);
            }
            return cal.getTimeInMillis();
        }
        else if (getDateRangeType() == DATE_RANGE_NEXT) {
            Calendar cal = DateUtils.getTodayStartCalendar();

            if (getNextPeriodType() == TYPE_MONTH) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, 1);
            }
            else if (getNextPeriodType() == TYPE_YEAR) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
                cal.add(Calendar.YEAR, 1);
            }
            else if (getNextPeriodType() == TYPE_WEEK) {
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                cal.add(Calendar.DAY_OF_MONTH, 7);
            }
            return cal.getTimeInMillis();
        }
        return -1;
    }

    public long getQueryFilterTo() {
        if (getDateRangeType() == DATE_RANGE_ALL) {
            // Extends one day (86400000 ms) past the last event start, so events on that final day
            // fall inside the window.
            return BookingDA.getInstance().getMaxStartTimeOfRegularEvent() + 86400000L;
        }
        else if (getDateRangeType() == DATE_RANGE_PERIOD) {
            return getToPeriodValue() + 86400000L - 1;// inclusive
        }
        else if (getDateRangeType() == DATE_RANGE_LAST_PERIOD) {
            // With lastDays 0, the range covers all of today. Otherwise it stops at today's
            // midnight, so lastDays 7 covers the seven full days before today and excludes today.
            return DateUtils.getTodayStart() + (lastDays == 0 ? 86400000L : 0);
        }
        else if (getDateRangeType() == DATE_RANGE_THIS) {
            Calendar cal = DateUtils.getTodayStartCalendar();

            if (getThisPeriodType() == TYPE_MONTH) {
                // set to start of the next month
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, 1);
            }
            else if (getThisPeriodType() == TYPE_YEAR) {
                // set to start of the next year
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
                cal.add(Calendar.YEAR, 1);
            }
            else if (getThisPeriodType() == TYPE_WEEK) {
                // set to start of the next week
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                cal.add(Calendar.DAY_OF_MONTH, 7);
            }
            return cal.getTimeInMillis();
        }
        else if (getDateRangeType() == DATE_RANGE_PREV) {
            Calendar cal = DateUtils.getTodayStartCalendar();

            // The previous period ends where the current one begins, which is the same instant
            // getQueryFilterFrom returns for THIS.
            if (getPrevPeriodType() == TYPE_MONTH) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            else if (getPrevPeriodType() == TYPE_YEAR) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
            }
            else if (getPrevPeriodType() == TYPE_WEEK) {
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
            }
            return cal.getTimeInMillis();
        }
        else if (getDateRangeType() == DATE_RANGE_NEXT) {
            Calendar cal = DateUtils.getTodayStartCalendar();

            // The next period ends two units after the current period's start: two months, two
            // years or 14 days.
            if (getNextPeriodType() == TYPE_MONTH) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, 2);
            }
            else if (getNextPeriodType() == TYPE_YEAR) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, 0);
                cal.add(Calendar.YEAR, 2);
            }
            else if (getNextPeriodType() == TYPE_WEEK) {
                int firstDayOfWeek = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                cal.add(Calendar.DAY_OF_MONTH, 14);
            }
            return cal.getTimeInMillis();
        }
        return -1;
    }

    public int getAppointmentsCount() {
        return appointmentsCount;
    }

    /**
     * Clears both the list and its raw JSON source; otherwise getClientCategoriesFilters would
     * rebuild the old entries from the string.
     */
    public void clearClientCategoriesFilters() {
        clientCategoriesFilters.clear();
        clientCategoriesJsonString = "";
    }

    /**
     * Category ids are joined with ";", so ids 3 and 7 give "3;7", and a null or empty list gives
     * "". Going through getClientCategoriesFilters first expands any stored JSON, so the new
     * filter is appended after the existing ones.
     */
    public void addClientCategoriesFilter(List<ClientCategory> categories, int groupCondition, int condition) {
        StringBuilder sb = new StringBuilder();
        if (categories != null && categories.size() > 0) {
            for (ClientCategory cat : categories) {
                sb.append(cat.id).append(";");
            }
            sb.setLength(sb.length() - 1);
        }
        getClientCategoriesFilters().add(new ClientCategoryFilter(sb.toString(), groupCondition, condition));
    }

    public JSONArray getClientCategoriesJSON() {
        JSONArray res = new JSONArray();
        for (ClientCategoryFilter filter : getClientCategoriesFilters()) {
            res.put(filter.getJSON());
        }
        return res;
    }

    public String getExtraClientFilter() {
        return extraClientFilter == null ? "" : extraClientFilter;
    }

    public long getExtraClientDateStart() {
        return extraClientDateStart;
    }

    /**
     * Runs once per instance: isCalculated is set at the end even when no branch matched, so later
     * calls return the first result. getType, which also parses the formula, chooses between SUM
     * and list handling, and subjectType chooses the data service. Results go to calculatedValue
     * as text or to calculatedValues as a pair.
     */
    public void calculate() {
        if(isCalculated) {
            return;
        }

        if (getType() == StatisticsSynchEntity.OPERATION_SUM) {
            if (subjectType == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME) {
                calculatedValues = new BookingServices().getSum(this);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_SERVICES_TIME) {
                long millis = new BookingServices().getServicesTimeSum(this);
                String formatted = DateUtils.millisecondsToStringNoDays(DBTools.getContext(),
                        millis, true);
                // An empty formatted duration becomes "0", so the result is never blank.
                if (TextUtils.isEmpty(formatted)) {
                    formatted = "0";
                }
                calculatedValue = formatted;
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_MATERIALS
                    || subjectType == StatisticsSynchEntity.SUBJECT_GOODS) {
                // The second argument is 0 for materials and 1 for goods.
                calculatedValues = new MaterialStockHistoryServices().getStockChangesSum(this,
                        subjectType == StatisticsSynchEntity.SUBJECT_MATERIALS ? 0 : 1);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_AVG_INVOICE) {
                double[] sums = {new BookingServices().getAvgSum(this)};
                // Two decimals with grouping; 1234.5 becomes "1,234.50" in an English locale.
                calculatedValue = String.format("%1$,.2f", sums[0]);
            }
        } else if (getType() == StatisticsSynchEntity.OPERATION_LIST
                || getType() == StatisticsSynchEntity.OPERATION_LIST_MONTHLY
                || getType() == StatisticsSynchEntity.OPERATION_TABLE_MONTHLY) {
            if (subjectType == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME) {
                calculatedValues = new BookingServices().getSum(this);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_CLIENTS) {
                calculatedValue = "" + new ClientServices().getCount(this);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_ACTIONS) {
                calculatedValue = "" + new BookingServices().getActionsCount(this);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_SERVICES) {
                calculatedValue = "" + TextUtilsExt.toMoneyText(new StatisticsServices().getAppointmentsWithServicesCount(this));
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_SMS) {
                calculatedValue = "" + new StatisticsServices().getSentSMSCount(this);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_SALARY) {
                // Adds the salary of every returned entry; an empty list gives 0.
                double sum = 0;
                List<SalaryStatisticsEntity> cats = ChildAccountServices.getStatistics(this);
                for (SalaryStatisticsEntity cat : cats) {
                    sum += cat.salary;
                }
                calculatedValue = MathUtils.toMoney(sum);
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_BALANCE_INCOME) {
                // Positive changes add to income, while zero and negative changes are negated into
                // the outgoing total. Values 100, -30 and 50 give {30, 150}, and getResultTotal
                // then shows 120.00.
                double balance = 0;
                double income = 0;
                List<ClientBalanceSynchEntity> balances = ClientBalanceServices.getStatistics(this);
                for (ClientBalanceSynchEntity balanceChange : balances) {
                    if (balanceChange.value > 0) {
                        income += balanceChange.value;
                    } else {
                        balance += balanceChange.value * -1;
                    }
                }
                calculatedValues = new double[] {balance, income};
            } else if (subjectType == StatisticsSynchEntity.SUBJECT_MAT_PROFIT
                    || subjectType == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT) {
                // Starts empty, so an empty statistics list yields ""; only the first entry's
                // profit is used.
                calculatedValue = "";

                MaterialStockHistoryServices ps = new MaterialStockHistoryServices();
                List<MaterialStatisticsEntity> stats = ps.getStatistics(this);
                if (!stats.isEmpty()) {
                    calculatedValue = MathUtils.toMoney(stats.get(0).profit);
                }
            }
        }

        isCalculated = true;
    }

    /**
     * Subjects whose calculatedValues pair feeds getResultTotal.
     */
    public boolean hasResultTotal() {
        return subjectType == SUBJECT_OUTCOME_INCOME
                || subjectType == SUBJECT_BALANCE_INCOME;
    }

    public boolean hasSimpleResult() {
        return subjectType == SUBJECT_SERVICES_TIME
                || subjectType == SUBJECT_CLIENTS
                || subjectType == SUBJECT_ACTIONS
                || subjectType == SUBJECT_SERVICES
                || subjectType == SUBJECT_SMS
                || subjectType == SUBJECT_AVG_INVOICE
                || subjectType == SUBJECT_SALARY
                || subjectType == SUBJECT_MAT_PROFIT
                || subjectType == SUBJECT_GOODS_PROFIT;
    }

    /**
     * Index 0 with a leading minus, or "" when nothing was calculated.
     */
    public String getResult1() {
        return calculatedValues != null && calculatedValues.length >= 1
                ? "-" + String.format("%1$,.2f", calculatedValues[0]) : "";
    }

    /**
     * Index 1 with a leading plus, or null for materials and goods subjects and when no pair was
     * stored.
     */
    public String getResult2() {
        return subjectType == SUBJECT_MATERIALS
                || subjectType == SUBJECT_GOODS
                || calculatedValues == null ? null :
                "+" + String.format("%1$,.2f", calculatedValues[1]);
    }

    /**
     * Net figure: index 1 minus index 0. It needs a two-entry calculatedValues array and throws
     * otherwise.
     */
    public String getResultTotal() {
        return String.format("%1$,.2f", calculatedValues[1] - calculatedValues[0],
                Locale.getDefault());
    }

    /**
     * Rebuilds every stored statistics extra from its JSON value, taking uid and position from the
     * extra record rather than from the JSON.
     */
    public static List<StatisticsSynchEntity> getAll() {
        List<StatisticsSynchEntity> result = new ArrayList<>();
        List<ExtraSynchEntity> extras = ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_STATISTICS, true);
        for (ExtraSynchEntity extra : extras) {
            StatisticsSynchEntity entity = new StatisticsSynchEntity(extra.value);
            entity.uid = extra.id;
            entity.position = extra.pos;
            result.add(entity);
        }

        return result;
    }

    /**
     * Inverse of getAll: the JSON form goes into value, while uid and position go into the
     * record's own fields.
     */
    @Override
    public ExtraSynchEntity toExtraEntity() {
        ExtraSynchEntity extra = new ExtraSynchEntity(ExtraSynchEntity.TYPE_STATISTICS);
        extra.id = uid;
        extra.pos = position;
        extra.value = this.toJSON().toString();
        return extra;
    }

    @Override
    public void setUID(String id) {
        this.uid = id;
    }

    /**
     * Migrates report formulas kept in settings under "reportFormulas" into statistics extras.
     * Each entry is loaded in its legacy form, given a new UUID and stripped of id, rv and p. Its
     * string formula is then replaced by the JSON object from getFormulaJSON once header ids are
     * remapped. If nothing converted, addInitialStatistics runs, and the converted list is
     * inserted only when the store holds no statistics extras at that point.
     */
    public static void convertToExtras() {
        List<ExtraSynchEntity> list = new ArrayList<>();

        HashMap<String, String> headerIds = new HashMap<>();
        List<EventHeader> headers = EventHeader.getAll();
        for (EventHeader header : headers) {
            // Maps the part of each header uid after "converted" to the full uid; when the marker
            // is absent, indexOf gives -1 and the key is the uid from index 8 onward.
            String tail = header.uid.substring(header.uid.indexOf("converted") + 9);
            headerIds.put(tail, header.uid);
        }
        SettingsServices.getEntityListFromSettings("reportFormulas", json -> {
            try {
                StatisticsSynchEntity entity = new StatisticsSynchEntity(json);
                ExtraSynchEntity extra = new ExtraSynchEntity(ExtraSynchEntity.TYPE_STATISTICS);
                extra.id = MathUtils.getNewUUID();
                extra.pos = entity.position;

                // Identity and position live on the extra record, so they are dropped from the
                // stored value.
                json.remove("id");
                json.remove("rv");
                json.remove("p");
                // Must run before the remap, because parsing is what fills filters from the legacy
                // string.
                entity.ensureFormulaParsed();
                entity.convertFilterEventHeaderIds(headerIds);
                JSONObject formulaJson = entity.getFormulaJSON();
                json.remove("f");
                json.put("f", formulaJson);

                extra.value = json.toString();
                list.add(extra);
            }
            catch (Exception e) {
                ErrorServices.save(e);
            }
        });

        if (list.size() == 0) {
            AccountServices.addInitialStatistics();
        }
        if (ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_STATISTICS, true).size() == 0) {
            ExtrasDA.getInstance().insertOrSkip(list);
        }
    }

    /**
     * Replaces each id inside header filters with the full uid from the map; other filter types
     * are left as they are.
     */
    private void convertFilterEventHeaderIds(HashMap<String, String> headerIds) {
        if (filters != null && filters.size() > 0) {
            for (StatisticsReportFilter filter : filters) {
                if (filter.filterType == StatisticsSynchEntity.FILTER_BY_HEADER) {
                    String[] headerIdArr = filter.value.split(";");
                    for (int i = 0; i < headerIdArr.length; i++) {
                        headerIdArr[i] = headerIds.get(headerIdArr[i]);
                    }
                    filter.value = TextUtils.join(";", headerIdArr);
                }
            }
        }
    }

    /**
     * Reads the JSON formula. Absent keys reset fields to defaults: APCN to 1, CNTE to empty text,
     * the rest to 0, so nothing carries over from an earlier formula. Both filter lists are
     * cleared and refilled, and a report filter missing "t" or "v" throws.
     */
    private void parseJSONFormula(JSONObject jFormula) throws JSONException {
        operationType = jFormula.optInt("OPER", 0);
        subjectType = jFormula.optInt("SUBJ", 0);
        subSubjectType = jFormula.optInt("SSBJ", 0);
        appointmentType = jFormula.optInt("APTM", 0);
        subAppointmentCountType = jFormula.optInt("ACSF", 0);
        appointmentsCount = jFormula.optInt("APCN", 1);
        extraClientFilter = jFormula.optString("CNTE", "");
        extraClientDateStart = jFormula.optLong("CNTS", 0);
        dateRangeType = jFormula.optInt("RNGE", 0);
        thisPeriodType = jFormula.optInt("THIS", 0);
        prevPeriodType = jFormula.optInt("PREV", 0);
        nextPeriodType = jFormula.optInt("NEXT", 0);
        lastDays = jFormula.optInt("LAST", 0);
        lastPeriodType = jFormula.optInt("LAST_TYPE", 0);
        lastPeriodValue = jFormula.optInt("LAST_VALUE", 0);
        fromPeriodValue = jFormula.optLong("FROM", 0);
        toPeriodValue = jFormula.optLong("TOTO", 0);
        orderType = jFormula.optInt("ORDR", 0);
        completeFlag = jFormula.optInt("CMPL", 0);

        clientCategoriesFilters.clear();
        JSONArray jCCFs = jFormula.optJSONArray("CNCJ");
        if (jCCFs != null) {
            for (int i = 0; i < jCCFs.length(); i++) {
                clientCategoriesFilters.add(new ClientCategoryFilter(jCCFs.getJSONObject(i)));
            }
        }

        filters.clear();
        JSONArray filtersArr = jFormula.optJSONArray("FLTR");
        if(filtersArr != null) {
            for(int i = 0; i < filtersArr.length(); i++) {
                filters.add(new StatisticsReportFilter(
                        filtersArr.getJSONObject(i).getInt("t"),
                        filtersArr.getJSONObject(i).getString("v")));
            }
        }
    }

    /**
     * Writes only non-default values, so an all-default formula becomes {}, and the keys match
     * those parseJSONFormula reads. Client categories come from the raw JSON string when it is
     * present, and from the list otherwise.
     */
    public JSONObject getFormulaJSON() throws JSONException {
        JSONObject res = new JSONObject();
        // Must run before any field is read; otherwise a legacy string formula would be written as
        // defaults.
        ensureFormulaParsed();

        if (operationType != OPERATION_NONE) {
            res.put("OPER", operationType);
        }

        if (subjectType != SUBJECT_NONE) {
            res.put("SUBJ", subjectType);
        }

        if (subSubjectType != SUBJECT_NONE) {
            res.put("SSBJ", subSubjectType);
        }

        if (appointmentType != SUBJECT_NONE) {
            res.put("APTM", appointmentType);
        }

        if (subAppointmentCountType != SUBJECT_NONE) {
            res.put("ACSF", subAppointmentCountType);
        }

        if (!TextUtils.isEmpty(clientCategoriesJsonString)) {
            res.put("CNCJ", new JSONArray(clientCategoriesJsonString));
        }
        else if (clientCategoriesFilters != null && clientCategoriesFilters.size() > 0) {
            res.put("CNCJ", getClientCategoriesJSON());
        }

        if (appointmentsCount != 1) {
            res.put("APCN", appointmentsCount);
        }

        if (!TextUtils.isEmpty(extraClientFilter)) {
            res.put("CNTE", extraClientFilter);
        }

        if (extraClientDateStart != 0) {
            res.put("CNTS", extraClientDateStart);
        }

        if (dateRangeType != DATE_RANGE_ALL) {
            res.put("RNGE", dateRangeType);
        }

        if (thisPeriodType != TYPE_MONTH) {
            res.put("THIS", thisPeriodType);
        }

        if (prevPeriodType != TYPE_MONTH) {
            res.put("PREV", prevPeriodType);
        }

        if (nextPeriodType != TYPE_MONTH) {
            res.put("NEXT", nextPeriodType);
        }

        if (lastDays != 0) {
            res.put("LAST", lastDays);
        }

        if (lastPeriodType != PERIOD_NONE) {
            res.put("LAST_TYPE", lastPeriodType);
        }

        if (lastPeriodValue != 0) {
            res.put("LAST_VALUE", lastPeriodValue);
        }

        if (fromPeriodValue != 0) {
            res.put("FROM", fromPeriodValue);
        }

        if (toPeriodValue != 0) {
            res.put("TOTO", toPeriodValue);
        }

        if (orderType != 0) {
            res.put("ORDR", orderType);
        }

        if (completeFlag != 0) {
            res.put("CMPL", completeFlag);
        }

        if(filters != null && filters.size() > 0) {
            JSONArray filtersArr = new JSONArray();
            res.put("FLTR", filtersArr);
            for (StatisticsReportFilter filter : filters) {
                JSONObject jFilter = new JSONObject();
                jFilter.put("t", filter.filterType);
                jFilter.put("v", filter.value);
                filtersArr.put(jFilter);
            }
        }

        return res;
    }

    /**
     * One client category condition: ";"-separated category ids plus two condition codes, stored
     * in JSON under "v", "in" and "c". Being an inner class, it needs an enclosing entity
     * instance.
     */
    public class ClientCategoryFilter {
        public int inGroupCondition;
        public int condition;
        public String idsList;

        /**
         * Keys are read in the order in, c, v. A missing key is printed, earlier keys stay set,
         * and the rest remain 0 or null.
         */
        public ClientCategoryFilter(JSONObject json) {
            try {
                inGroupCondition = json.getInt("in");
                condition = json.getInt("c");
                idsList = json.getString("v");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ClientCategoryFilter(String catIds, int inGroupCondition, int condition) {
            this.inGroupCondition = inGroupCondition;
            this.condition = condition;
            this.idsList = catIds;
        }

        public JSONObject getJSON() {
            JSONObject res = new JSONObject();
            try {
                res.put("v", idsList);
                res.put("in", inGroupCondition);
                res.put("c", condition);
            } catch (Exception ignored) { }

            return res;
        }

        /**
         * True for any id list without ";", including an empty string.
         */
        public boolean isSingleValue() {
            return idsList != null && !idsList.contains(";");
        }

        /**
         * Returns matching categories in the order the ids appear. An id that is not numeric,
         * including the empty string, throws NumberFormatException, and ids not found in
         * ClientCategory.getAll add nothing.
         */
        public List<ClientCategory> getClientCategoryList() {
            List<ClientCategory> res = new ArrayList<>();

            if (idsList == null) {
                return res;
            }

            String[] catIds = idsList.split(";");
            List<ClientCategory> allCats = ClientCategory.getAll();
            for (String catIdStr : catIds) {
                int catId = Integer.parseInt(catIdStr);
                for (ClientCategory cat : allCats) {
                    if (cat.id == catId) {
                        res.add(cat);
                    }
                }
            }

            return res;
        }
    }

    /**
     * One report filter: a type code and a text value whose prefix may encode a comparison (">=",
     * "<=", ">", "<") or a negated text match ("^").
     */
    public static class StatisticsReportFilter {
        private int filterType;
        private String value;

        public StatisticsReportFilter() {}

        public StatisticsReportFilter(int type, String value) {
            this.filterType = type;
            this.value = value;
        }

        public int getFilterType() {
            return filterType;
        }

        public void setFilterType(int filterType) {
            this.filterType = filterType;
        }

        /**
         * Two-character prefixes are tested first, so ">=100" loses both characters and gives
         * "100".
         */
        public String getDisplayValue() {
            String value = this.value;
            if(value.startsWith(">=") || value.startsWith("<=")) {
                value = value.substring(2);
            }
            else if (value.startsWith("^") || value.startsWith(">") || value.startsWith("<")) {
                value = value.substring(1);
            }

            return value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * A "^" prefix marks a does-not-contain match, so this returns false for such values.
         */
        public boolean getTextIsContainValue() {
            return !value.startsWith("^");
        }

        /**
         * ">=" is tested before ">" and "<=" before "<"; in the other order, ">=5" would give 1.
         * An unprefixed value gives 0, the same as ">=".
         */
        public int getNumberConditionId() {
            if(value.startsWith(">=")) {
                return 0;
            }
            else if(value.startsWith(">")) {
                return 1;
            }
            else if(value.startsWith("<=")) {
                return 2;
            }
            else if(value.startsWith("<")) {
                return 3;
            }
            return 0;
        }

        /**
         * Date ranges are stored as "from;to" millisecond values; a start that is missing,
         * unparseable or not positive falls back to today's midnight.
         */
        public long getDateFromValue() {
            long date = 0;
            try {
                date = Long.parseLong(value.split(";")[0]);
            }
            catch (Exception ignored) { }

            if(date <= 0) {
                date = DateUtils.getTodayStart();
            }

            return date;
        }

        /**
         * A missing second part or an end that is not positive falls back to today's midnight plus
         * the offset below.
         */
        public long getDateToValue() {
            long date = 0;
            try {
                date = Long.parseLong(value.split(";")[1]);
            }
            catch (Exception ignored) { }

            if(date <= 0) {
                // 31 days ahead
                date = DateUtils.getTodayStart() + 2678400000L;
            }

            return date;
        }
    }
}
