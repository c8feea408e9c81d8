/*
 * Supplies the statistics screens with stored report definitions, query results and the localized
 * option lists used to build a report. StatisticsSynchEntity items are saved as JSON in settings,
 * turned into filter maps and passed to BookingDA and MessageServices for counts and lists, or
 * cloned into one item per calendar month. StatisticsSynchEntity2 items drive the option lists:
 * each getter returns (id, name) pairs, with the name taken from the matching get...Name switch.
 * Some entries appear only for the clients or events category, or when stored data or settings
 * allow. The nested StatisticsReportFilter decodes a filter value string that carries a comparison
 * prefix or a "from;to" date pair.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.statistics.FilterBase;
import guru.gnom_dev.bl.statistics.FilterColor;
import guru.gnom_dev.bl.statistics.FilterDate;
import guru.gnom_dev.bl.statistics.FilterHeader;
import guru.gnom_dev.bl.statistics.FilterMaterials;
import guru.gnom_dev.bl.statistics.FilterServices;
import guru.gnom_dev.bl.statistics.FilterStatus;
import guru.gnom_dev.bl.statistics.FilterText;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity2;
import guru.gnom_dev.misc.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.functions.Func1;

public class StatisticsServices {
    public static void saveAll(List<StatisticsSynchEntity> items) {
        // Iterates backwards so that removing an element does not shift the next unvisited one.
        // Items with SUBJECT_NONE are dropped from the caller's list itself, not from a copy,
        // and are never saved.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getSubjectType() == StatisticsSynchEntity.SUBJECT_NONE) {
                items.remove(i);
            }
        }
        // Each remaining item is serialized with toJSON() and the list is written under the
        // settings key "reportFormulas", in the order the caller gave it.
        SettingsServices.putEntityListToSettings("reportFormulas",
                items,
                x -> {},
                o -> ((StatisticsSynchEntity) o).toJSON());
    }

    /**
     * Flattens an item's filters into a map keyed by filter type. When two filters share a type,
     * the later one in getFilters() wins because put replaces the earlier value. An item with no
     * filters gives an empty map.
     */
    public static HashMap<Integer, String> getFilterValues(StatisticsSynchEntity item) {
        HashMap<Integer, String> filterValues = new HashMap<>();
        for (StatisticsSynchEntity.StatisticsReportFilter filter : item.getFilters()) {
            filterValues.put(filter.getFilterType(), filter.getValue());
        }
        return filterValues;
    }

    /**
     * Runs the conversion to extras only for the account whose id is 0, and only while no
     * statistics extra is found, so a call after a successful conversion does nothing.
     */
    public static void checkIfStatisticsConvertedToExtra() {
        if (ChildAccountEntity.getCurrentAccountId() == 0
                && ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_STATISTICS, true).size() == 0) {
            ExtrasServices.convertToExtra1();
        }
    }

    /**
     * Counts events in the item's query window that match its filter map and its status SQL
     * condition; the counting itself is done by BookingDA.
     */
    public double getAppointmentsWithServicesCount(StatisticsSynchEntity item) {
        HashMap<Integer, String> filters = getFilterValues(item);
        return BookingDA.getInstance().getEventsWithServicesCount(item.getQueryFilterFrom(), item.getQueryFilterTo(), filters, item.getStatusSqlCondition());
    }

    /**
     * Uses only the item's query window; its filters and status condition play no part in the SMS
     * count.
     */
    public int getSentSMSCount(StatisticsSynchEntity item) {
        return new MessageServices().getPackOfLastSmsCount(item.getQueryFilterFrom(), item.getQueryFilterTo());
    }

    /**
     * Takes the same inputs as getAppointmentsWithServicesCount, but returns the matching events
     * instead of their count.
     */
    public List<BookingSynchEntity> getEventsWithServicesList(StatisticsSynchEntity item) {
        HashMap<Integer, String> filters = getFilterValues(item);
        return BookingDA.getInstance().getEventsWithServicesList(item.getQueryFilterFrom(), item.getQueryFilterTo(), filters, item.getStatusSqlCondition());
    }

    /**
     * Clones baseItem once per calendar month, from the month holding from to the month holding
     * to, newest first. A zero from means the start time of the earliest regular event, and a zero
     * to means now. Example: from in mid-March and to in mid-May give March, April and May, which
     * the reverse turns into May, April, March.
     */
    public List<StatisticsSynchEntity> getStatisticItemMonthlyList(long from, long to, StatisticsSynchEntity baseItem) {
        List<StatisticsSynchEntity> sub;
        sub = new ArrayList<>();
        // Starting at zero makes the first loop test pass, so at least one month item is always
        // built.
        long next = 0L;
        if (from == 0) {
            from = BookingDA.getInstance().getMinStartTimeOfRegularEvent();
        }
        if (to == 0) {
            to = System.currentTimeMillis();
        }
        // Snaps the start back to the beginning of the first day of that month, so each period
        // covers whole months.
        long monthStart = DateUtils.getDayStart(DateUtils.getFirstDayOfMonth(from));
        // The base item is serialized once, and each month item is built from that same JSON
        // string.
        String baseJson = baseItem.toJSON().toString();
        // The month containing to is still added, because the loop stops only after next, the
        // start of the following month, reaches to.
        while (next < to) {
            next = DateUtils.addMonth(monthStart, 1);
            StatisticsSynchEntity item = new StatisticsSynchEntity(baseJson);
            item.uid = String.valueOf(from);
            item.title = DateUtils.getMonthName(DateUtils.getMonth(monthStart)) + DateUtils.format(monthStart, " yyyy");
            item.position = -1;
            item.dateRangeType = StatisticsSynchEntity.DATE_RANGE_PERIOD;
            item.fromPeriodValue = monthStart;
            item.toPeriodValue = next - 86400000L;  // last day of the month
            sub.add(item);

            monthStart = next;
            from++;  // keeps the uid of every month item unique
        }
        // Months are built oldest first, so reversing puts the newest at index 0.
        Collections.reverse(sub);
        return sub;
    }

    /**
     * One outcome/income item per month, from the first regular event up to now, newest first.
     */
    public List<StatisticsSynchEntity> getOutcomeIncomePerMonth() {
        // Only the subject type is set here; getStatisticItemMonthlyList fills in the dates,
        // titles and uids.
        StatisticsSynchEntity baseItem = new StatisticsSynchEntity();
        baseItem.subjectType = StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME;
        return getStatisticItemMonthlyList(0, 0, baseItem);
    }

    /**
     * Asks for confirmation before deleting a report. The callback receives 0 when the user
     * cancels, and Activity.RESULT_OK after ExtrasServices.delete has run; its String result is
     * not used.
     */
    public void onDiscardStatistics(Activity activity, StatisticsSynchEntity2 item, Func1<Integer, String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.ensure_data_delete_message);
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            callback.call(0);
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.yes,
                (dialog, id) -> {
                    // The delete runs before the callback, so by the time RESULT_OK arrives the
                    // report has already been removed.
                    ExtrasServices.delete(item);
                    callback.call(Activity.RESULT_OK);
                    dialog.cancel();
                });
        builder.show();
    }

    /**
     * Pairs a filter type with an encoded value string. Text values may start with "^", number
     * values with ">=", ">", "<=" or "<", and date values hold "from;to" as two millisecond
     * numbers.
     */
    public static class StatisticsReportFilter {
        private int filterType;
        private String value;

        public StatisticsReportFilter() {}

        public StatisticsReportFilter(int filterType, String value) {
            this.filterType = filterType;
            this.value = value;
        }

        public int getFilterType() {
            return filterType;
        }

        public void setFilterType(int filterType) {
            this.filterType = filterType;
        }

        /**
         * Strips the operator prefix for display. Two-character prefixes are tested first, so
         * ">=10" shows as "10" rather than "=10"; a value with no known prefix is returned
         * unchanged.
         */
        public String getDisplayValue() {
            if (value.startsWith(">=") || value.startsWith("<=")) {
                return value.substring(2);
            } else
            if (value.startsWith("^") || value.startsWith(">") || value.startsWith("<")) {
                return value.substring(1);
            } else {
                return value;
            }
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Returns true unless the value starts with "^", so a plain text value counts as a
         * contains match.
         */
        public boolean getTextIsContainValue() {
            return !value.startsWith("^");
        }

        /**
         * Maps the prefix to a condition index: ">=" is 0, ">" is 1, "<=" is 2 and "<" is 3. ">="
         * must be tested before ">", and "<=" before "<", because each longer prefix also starts
         * with the shorter one. A value with no prefix falls back to 0, the same as ">=".
         */
        public int getNumberConditionId() {
            if (value.startsWith(">=")) {
                return 0;
            } else if (value.startsWith(">")) {
                return 1;
            } else if (value.startsWith("<=")) {
                return 2;
            } else if (value.startsWith("<")) {
                return 3;
            } else {
                return 0;
            }
        }

        /**
         * Reads the part before the first ";" as milliseconds; for example, "1000;5000" gives
         * 1000. A parse failure, a missing value or a result of zero or less yields the start of
         * today.
         */
        public long getDateFromValue() {
            long ret = 0;
            try {
                ret = Long.parseLong(value.split(";")[0]);
            } catch(Exception ex) {
            }
            if (ret <= 0) {
                ret = DateUtils.getTodayStart();
            }
            return ret;
        }

        /**
         * Reads the part after the first ";". When that part is absent, unparsable or not
         * positive, the end defaults to today's start plus 2678400000 ms, which is 31 days; for
         * example, "1000" alone has no second part and takes that default.
         */
        public long getDateToValue() {
            long ret = 0;
            try {
                ret = Long.parseLong(value.split(";")[1]);
            } catch(Exception ex) {
            }
            if (ret <= 0) {
                ret = DateUtils.getTodayStart() + 2678400000L;
            }
            return ret;
        }
    }

    /**
     * Returns (category id, localized name) pairs in a fixed order, with each name supplied by
     * getCategoryName.
     */
    public static List<Pair<Integer, String>> getReportCategories(Context context) {
        List<Pair<Integer, String>> list = new ArrayList<>();
        list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_EVENTS, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_EVENTS)));
        list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_CLIENTS, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_CLIENTS)));
        list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_SERVICES, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_SERVICES)));
        list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_MATERIALS, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_MATERIALS)));
        list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_GOODS, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_GOODS)));
        list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_TASKS, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_TASKS)));
        // Employees are offered only when more than one child account exists.
        if (ChildAccountEntity.getTotalCount() > 1) {
            list.add(new Pair<>(StatisticsSynchEntity2.CATEGORY_EMPLOYEES, getCategoryName(context, StatisticsSynchEntity2.CATEGORY_EMPLOYEES)));
        }
        return list;
    }

    /**
     * Builds (output type id, localized name) pairs through getOutputTypeName: four entries
     * always, and a fifth for clients.
     */
    public static List<Pair<Integer, String>> getOutputTypes(Context context, StatisticsSynchEntity2 item) {
        List<Pair<Integer, String>> list = new ArrayList<>();
        list.add(new Pair<>(StatisticsSynchEntity2.OUTPUT_TYPE_LIST, getOutputTypeName(context, StatisticsSynchEntity2.OUTPUT_TYPE_LIST)));
        list.add(new Pair<>(StatisticsSynchEntity2.OUTPUT_TYPE_INCOME, getOutputTypeName(context, StatisticsSynchEntity2.OUTPUT_TYPE_INCOME)));
        list.add(new Pair<>(StatisticsSynchEntity2.OUTPUT_TYPE_AMOUNT, getOutputTypeName(context, StatisticsSynchEntity2.OUTPUT_TYPE_AMOUNT)));
        list.add(new Pair<>(StatisticsSynchEntity2.OUTPUT_TYPE_DURATION, getOutputTypeName(context, StatisticsSynchEntity2.OUTPUT_TYPE_DURATION)));
        // The balance output is offered only for clients.
        if (item.getCategory() == StatisticsSynchEntity2.CATEGORY_CLIENTS) {
            list.add(new Pair<>(StatisticsSynchEntity2.OUTPUT_TYPE_BALANCE, getOutputTypeName(context, StatisticsSynchEntity2.OUTPUT_TYPE_BALANCE)));
        }
        return list;
    }

    /**
     * Builds group-by choices as (id, name) pairs: five entries always, and six for the clients
     * category.
     */
    public static List<Pair<Integer, String>> getReportGroupByTypes(Context context, StatisticsSynchEntity2 item) {
        List<Pair<Integer, String>> list = new ArrayList<>();
        list.add(new Pair<>(StatisticsSynchEntity2.GROUP_BY_ITEM, getGroupByName(context, StatisticsSynchEntity2.GROUP_BY_ITEM)));
        list.add(new Pair<>(StatisticsSynchEntity2.GROUP_BY_YEAR, getGroupByName(context, StatisticsSynchEntity2.GROUP_BY_YEAR)));
        list.add(new Pair<>(StatisticsSynchEntity2.GROUP_BY_MONTH, getGroupByName(context, StatisticsSynchEntity2.GROUP_BY_MONTH)));
        list.add(new Pair<>(StatisticsSynchEntity2.GROUP_BY_WEEK, getGroupByName(context, StatisticsSynchEntity2.GROUP_BY_WEEK)));
        list.add(new Pair<>(StatisticsSynchEntity2.GROUP_BY_DAY, getGroupByName(context, StatisticsSynchEntity2.GROUP_BY_DAY)));
        // Grouping by meeting count is offered only for clients.
        if (item.getCategory() == StatisticsSynchEntity2.CATEGORY_CLIENTS) {
            list.add(new Pair<>(StatisticsSynchEntity2.GROUP_BY_MEETING_COUNT, getGroupByName(context, StatisticsSynchEntity2.GROUP_BY_MEETING_COUNT)));
        }
        return list;
    }

    /**
     * Builds period choices as (id, name) pairs, with six entries whatever the item.
     */
    public static List<Pair<Integer, String>> getPeriodTypes(Context context) {
        List<Pair<Integer, String>> list = new ArrayList<>();
        list.add(new Pair<>(StatisticsSynchEntity2.PERIOD_ALL, getPeriodName(context, StatisticsSynchEntity2.PERIOD_ALL)));
        list.add(new Pair<>(StatisticsSynchEntity2.PERIOD_EXACT, getPeriodName(context, StatisticsSynchEntity2.PERIOD_EXACT)));
        // Ids are not in list order: PERIOD_LAST is listed before PERIOD_CURRENT. Callers must use the pair's first
        // value, not the list position.
        list.add(new Pair<>(StatisticsSynchEntity2.PERIOD_LAST, getPeriodName(context, StatisticsSynchEntity2.PERIOD_LAST)));
        list.add(new Pair<>(StatisticsSynchEntity2.PERIOD_CURRENT, getPeriodName(context, StatisticsSynchEntity2.PERIOD_CURRENT)));
        list.add(new Pair<>(StatisticsSynchEntity2.PERIOD_NEXT, getPeriodName(context, StatisticsSynchEntity2.PERIOD_NEXT)));
        list.add(new Pair<>(StatisticsSynchEntity2.PERIOD_PREV, getPeriodName(context, StatisticsSynchEntity2.PERIOD_PREV)));
        return list;
    }

    /**
     * Ids here are simply the positions in the string array, so the meaning of each id depends on
     * the order of statistics_dateRange_this.
     */
    public static List<Pair<Integer, String>> getDateRangeTypes(Context context) {
        List<Pair<Integer, String>> list = new ArrayList<>();

        String[] arr = context.getResources().getStringArray(R.array.statistics_dateRange_this);
        for (int i = 0; i < arr.length; i++) {
            list.add(new Pair<>(i, arr[i]));
        }

        return list;
    }

    /**
     * Uses the same position-as-id scheme as getDateRangeTypes, over the rdata_freq3 array.
     */
    public static List<Pair<Integer, String>> getDateRangeLastTypes(Context context) {
        List<Pair<Integer, String>> list = new ArrayList<>();

        String[] arr = context.getResources().getStringArray(R.array.rdata_freq3);
        for (int i = 0; i < arr.length; i++) {
            list.add(new Pair<>(i, arr[i]));
        }

        return list;
    }

    /**
     * Maps a category id to its localized name. An id outside the switch gets a fixed,
     * untranslated marker string instead of an exception.
     */
    public static String getCategoryName(Context context, int val) {
        switch (val) {
            case StatisticsSynchEntity2.CATEGORY_TASKS:
                return context.getString(R.string.tasks);
            case StatisticsSynchEntity2.CATEGORY_CLIENTS:
                return context.getString(R.string.clients);
            case StatisticsSynchEntity2.CATEGORY_EVENTS:
                return context.getString(R.string.events);
            case StatisticsSynchEntity2.CATEGORY_MATERIALS:
                return context.getString(R.string.materials);
            case StatisticsSynchEntity2.CATEGORY_GOODS:
                return context.getString(R.string.goods);
            case StatisticsSynchEntity2.CATEGORY_SERVICES:
                return context.getString(R.string.services);
            case StatisticsSynchEntity2.CATEGORY_EMPLOYEES:
                return context.getString(R.string.employees);
            default:
                return "getReportCategoryName, Unknown";
        }
    }

    /**
     * Maps an output type id to its localized name; unknown ids get a fixed marker string.
     */
    public static String getOutputTypeName(Context context, int val) {
        switch (val) {
            case StatisticsSynchEntity2.OUTPUT_TYPE_LIST:
                return context.getString(R.string.list);
            case StatisticsSynchEntity2.OUTPUT_TYPE_AMOUNT:
                return context.getString(R.string.amount_hint);
            case StatisticsSynchEntity2.OUTPUT_TYPE_DURATION:
                return context.getString(R.string.duration);
            case StatisticsSynchEntity2.OUTPUT_TYPE_BALANCE:
                return context.getString(R.string.totalBalance);
            case StatisticsSynchEntity2.OUTPUT_TYPE_INCOME:
                return context.getString(R.string.event_outcome_income_text);
            default:
                return "getReportOutputTypeName, Unknown";
        }
    }

    /**
     * Maps a group-by id to its localized name; unknown ids get a fixed marker string.
     */
    public static String getGroupByName(Context context, int val) {
        switch (val) {
            case StatisticsSynchEntity2.GROUP_BY_ITEM:
                return context.getString(R.string.no_grouping);
            case StatisticsSynchEntity2.GROUP_BY_MEETING_COUNT:
                return context.getString(R.string.by_meeting_count);
            case StatisticsSynchEntity2.GROUP_BY_YEAR:
                return context.getString(R.string.by_year);
            case StatisticsSynchEntity2.GROUP_BY_MONTH:
                return context.getString(R.string.by_month);
            case StatisticsSynchEntity2.GROUP_BY_WEEK:
                return context.getString(R.string.by_week);
            case StatisticsSynchEntity2.GROUP_BY_DAY:
                return context.getString(R.string.by_day);
            default:
                return "getReportGroupByName, Unknown";
        }
    }

    /**
     * Maps a period id to its localized name; unknown ids get a fixed marker string.
     */
    public static String getPeriodName(Context context, int val) {
        switch (val) {
            case StatisticsSynchEntity2.PERIOD_ALL:
                return context.getString(R.string.period_all);
            case StatisticsSynchEntity2.PERIOD_EXACT:
                return context.getString(R.string.period_exact);
            case StatisticsSynchEntity2.PERIOD_LAST:
                return context.getString(R.string.period_last);
            case StatisticsSynchEntity2.PERIOD_CURRENT:
                return context.getString(R.string.period_current);
            case StatisticsSynchEntity2.PERIOD_NEXT:
                return context.getString(R.string.period_next);
            case StatisticsSynchEntity2.PERIOD_PREV:
                return context.getString(R.string.period_prev);
            default:
                return "getPeriodName, Unknown";
        }
    }

    /**
     * Builds the list of filters a user can add to the item. The list starts with a "choose"
     * entry, followed by status, header, three text, creation date and color filters. Service and
     * material filters depend on stored materials and settings. Custom fields appear only for
     * events or clients, and only when PaymentLogic.canUseBusiness allows.
     */
    public static List<FilterBase> getNewFilterOptions(StatisticsSynchEntity2 item) {
        List<FilterBase> filters = new ArrayList<>();
        Context ctx = DBTools.getContext();
        // The first entry is a placeholder with an empty key and data type INPUT_TYPE_NONE.
        filters.add(new FilterBase("", ctx.getString(R.string.choose), FilterBase.INPUT_TYPE_NONE));
        filters.add(new FilterStatus());
        filters.add(new FilterHeader());

        // Each text filter is keyed by a "b."-prefixed name, and only the header text filter is
        // given an icon.
        filters.add(new FilterText("b.header_text", R.drawable.vector_text));
        filters.add(new FilterText("b.comment_text"));
        filters.add(new FilterText("b.result_text"));

        filters.add(new FilterDate("b.createdDt", R.drawable.calendar_days));

        // The services filter is offered only when MaterialDA reports at least one row.
        if (MaterialDA.getInstance().anyRow()) {
            filters.add(new FilterServices());
        }
        // Material filter 0 depends on "prefs_use_materials" and filter 1 on "prefs_use_sells".
        // Both settings default to off, and both filters also need a stored row.
        if (MaterialDA.getInstance().anyRow()) {
            if (SettingsServices.getBool("prefs_use_materials", false)) {
                filters.add(new FilterMaterials(0));
            }
            if (SettingsServices.getBool("prefs_use_sells", false)) {
                filters.add(new FilterMaterials(1));
            }
        }

        filters.add(new FilterColor());

        // Custom booking fields go with the events category and custom client fields with the
        // clients category; other categories get no custom fields.
        boolean band = item.getCategory() == StatisticsSynchEntity2.CATEGORY_EVENTS;
        if (PaymentLogic.canUseBusiness(null)) {
            if (band) {
                addCustomFields(CustomFieldEntity.getAll("book"), filters, StatisticsSynchEntity2.FILTER_BY_CUSTOM_FIELD_BOOKING);
            }

            if (item.getCategory() == StatisticsSynchEntity2.CATEGORY_CLIENTS) {
                addCustomFields(CustomFieldEntity.getAll("client"), filters, StatisticsSynchEntity2.FILTER_BY_CUSTOM_FIELD_CLIENT);
            }
        }
        return filters;
    }

    /**
     * Adds one filter for each custom field whose fldType is zero or more, keyed by field id plus
     * prefix written as a decimal string. For example, id 7 gives the string form of 7 + prefix. A
     * null list adds nothing.
     */
    private static void addCustomFields(List<CustomFieldEntity> customFields, List<FilterBase> filters, int prefix) {
        if (customFields != null) {
            for (CustomFieldEntity field : customFields) {

                if (field.fldType > -1) {
                    filters.add(new FilterBase("" + (field.id + prefix), field.getTitle(), CustomFieldsService.getReportDataType(field.fldType)));
                }
            }
        }
    }
}
