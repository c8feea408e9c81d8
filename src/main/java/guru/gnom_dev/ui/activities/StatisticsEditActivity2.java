package guru.gnom_dev.ui.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.bl.statistics.FilterBase;
import guru.gnom_dev.bl.statistics.FilterColor;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity2;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * Report editor: title, what is counted (category), how it is shown (output type), grouping and
 * period (with its range, count or dates), and the filters StatisticsServices offers for it (a
 * report's stored ones shown again). Gets and returns (RESULT_OK) the
 * "report" extra; a new report is stored on save. Filters that pick a list of entities start
 * their chooser through launchIntent.
 */
public class StatisticsEditActivity2 extends GnomActionBarOkActivity {

    private StatisticsSynchEntity2 currentEntity;
    private EditText titleEditText;
    private TextView categoryTextView;
    private TextView outputTypeTextView;
    private TextView groupByTextView;
    private TextView periodTextView;
    private ViewGroup filtersContainer;
    private ActivityResultLauncher<Intent> resultLauncher;
    private ActivityResultCallback<ActivityResult> pendingCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            ActivityResultCallback<ActivityResult> callback = pendingCallback;
            pendingCallback = null;
            if (callback != null)
                callback.onActivityResult(result);
        });
        setContentView(R.layout.activity_statistics_edit2);
        setTitle(R.string.section_reports);

        currentEntity = getIntent().getParcelableExtra("report");
        if (currentEntity == null)
            currentEntity = new StatisticsSynchEntity2();

        titleEditText = findViewById(R.id.titleEditText);
        categoryTextView = findViewById(R.id.categoryTextView);
        outputTypeTextView = findViewById(R.id.outputTypeTextView);
        groupByTextView = findViewById(R.id.groupByTextView);
        periodTextView = findViewById(R.id.periodTextView);
        filtersContainer = findViewById(R.id.filtersContainer);

        categoryTextView.setOnClickListener(v -> choose(StatisticsServices.getReportCategories(this), currentEntity.getCategory(), id -> currentEntity.setReportCategory(id)));
        outputTypeTextView.setOnClickListener(v -> choose(StatisticsServices.getOutputTypes(this, currentEntity), currentEntity.getOutputType(), id -> currentEntity.setOutputType(id)));
        groupByTextView.setOnClickListener(v -> choose(StatisticsServices.getReportGroupByTypes(this, currentEntity), currentEntity.getGroupBy(), id -> currentEntity.setReportGroupBy(id)));
        periodTextView.setOnClickListener(v -> choose(StatisticsServices.getPeriodTypes(this), currentEntity.getPeriodType(), id -> {
            currentEntity.setPeriodType(id);
            currentEntity.setDateRangeType(0);
            choosePeriodRange(id);
        }));
        findViewById(R.id.addFilterButton).setOnClickListener(v -> chooseFilter());
        List<FilterBase> filters = StatisticsServices.getNewFilterOptions(currentEntity);
        for (int i = 0; i < currentEntity.getFiltersCount(); i++)
            for (FilterBase filter : filters)
                if (currentEntity.getFilterDataJsonAt(i) != null && filter.getId().equals(currentEntity.getFilterDataJsonAt(i).optString("id")))
                    addFilter(filter, currentEntity.getFilterDataJsonAt(i));
        entityToForm();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainActionButton);
    }

    /**
     * Starts intent and hands its result to callback (one request at a time).
     */
    public void launchIntent(Intent intent, ActivityResultCallback<ActivityResult> callback) {
        pendingCallback = callback;
        resultLauncher.launch(intent);
    }

    private interface IdSetter {
        void set(int id);
    }

    private void choose(List<Pair<Integer, String>> items, int current, IdSetter setter) {
        GUIUtils.showDialogAsContextMenu(this, items, current, (dlg, value) -> {
            setter.set((Integer) value);
            entityToForm();
        });
    }

    /**
     * What the period type still needs: its range type (this, previous or next month, year or
     * week), a count and its unit (the last days, weeks, months...) or the two dates (an exact
     * period).
     */
    private void choosePeriodRange(int periodType) {
        if (periodType == StatisticsSynchEntity2.PERIOD_LAST)
            GUIUtils.getValueFromDialog(this, getString(R.string.period_last), InputType.TYPE_CLASS_NUMBER,
                    "" + Math.max(1, currentEntity.getPeriodValue()), null, value -> {
                        currentEntity.setPeriodValue(GUIUtils.safeParse(value, 1));
                        choose(StatisticsServices.getDateRangeLastTypes(this), currentEntity.getDateRangeType(), currentEntity::setDateRangeType);
                    }, null, null);
        else if (periodType == StatisticsSynchEntity2.PERIOD_EXACT)
            pickDate(currentEntity.getPeriodDateFrom(), from -> {
                currentEntity.setPeriodDateFrom(from);
                pickDate(currentEntity.getPeriodDateTo(), currentEntity::setPeriodDateTo);
            });
        else if (periodType != StatisticsSynchEntity2.PERIOD_ALL)
            choose(StatisticsServices.getDateRangeTypes(this), currentEntity.getDateRangeType(), currentEntity::setDateRangeType);
    }

    /**
     * Picks a day (date, or today when 0) and hands its start to onPicked.
     */
    private void pickDate(long date, Action1<Long> onPicked) {
        Calendar calendar = DateUtils.mkCalendar();
        calendar.setTimeInMillis(date == 0 ? System.currentTimeMillis() : date);
        new DatePickerDialog(GUIUtils.getContextForDatePicker(this), (view, year, month, day) -> {
            calendar.set(year, month, day);
            onPicked.call(DateUtils.getDayStart(calendar.getTimeInMillis()));
            entityToForm();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void chooseFilter() {
        List<FilterBase> filters = StatisticsServices.getNewFilterOptions(currentEntity);
        GUIUtils.showDialogAsContextMenu(this, FilterBase.getPairs(filters), null,
                (dlg, value) -> addFilter(filters.get((Integer) value), new JSONObject()));
    }

    /**
     * Shows filter with its stored data (an empty object for a new one); the layout keeps the
     * filter as its tag.
     */
    private void addFilter(FilterBase filter, JSONObject data) {
        ViewGroup filterLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_statistics_filter, filtersContainer, false);
        filterLayout.setTag(filter);
        filtersContainer.addView(filterLayout);
        filter.fillContainer(this, filterLayout, data, true);
    }

    /**
     * The filter shown in filterLayout as it is stored: its id and its conditions ("v"), each with
     * the contains choice ("out") and the value ("t": the text, or the chosen ids joined by ";";
     * the color filter keeps its colors under "v").
     */
    private static JSONObject formToFilter(ViewGroup filterLayout) {
        FilterBase filter = (FilterBase) filterLayout.getTag();
        JSONObject result = new JSONObject();
        try {
            JSONArray conditions = new JSONArray();
            ViewGroup rows = filterLayout.findViewById(R.id.containerLayout);
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                TextView value = rows.getChildAt(i).findViewById(R.id.valueEditText);
                View contains = rows.getChildAt(i).findViewById(R.id.filterContainButton);
                Object ids = value.getTag(R.string.value1);
                conditions.put(new JSONObject()
                        .put("out", contains == null || contains.getTag(R.string.value1) == null ? 0 : contains.getTag(R.string.value1))
                        .put(filter instanceof FilterColor ? "v" : "t", ids instanceof List ? TextUtils.join(";", (List<?>) ids)
                                : ids != null ? ids.toString() : value.getText().toString()));
            }
            result.put("id", filter.getId()).put("v", conditions);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return result;
    }

    private void entityToForm() {
        if (TextUtils.isEmpty(titleEditText.getText()) && !TextUtils.isEmpty(currentEntity.getTitle()))
            titleEditText.setText(currentEntity.getTitle());
        categoryTextView.setText(StatisticsServices.getCategoryName(this, currentEntity.getCategory()));
        outputTypeTextView.setText(StatisticsServices.getOutputTypeName(this, currentEntity.getOutputType()));
        groupByTextView.setText(StatisticsServices.getGroupByName(this, currentEntity.getGroupBy()));
        periodTextView.setText(getPeriodText());
    }

    private String getPeriodText() {
        int period = currentEntity.getPeriodType(), range = currentEntity.getDateRangeType();
        String text = StatisticsServices.getPeriodName(this, period);
        if (period == StatisticsSynchEntity2.PERIOD_LAST)
            return text + " " + currentEntity.getPeriodValue() + " " + StatisticsServices.getDateRangeLastTypes(this).get(range).second;
        if (period == StatisticsSynchEntity2.PERIOD_EXACT)
            return text + " " + DateUtils.toDateString(currentEntity.getPeriodDateFrom()) + " - " + DateUtils.toDateString(currentEntity.getPeriodDateTo());
        return period == StatisticsSynchEntity2.PERIOD_ALL ? text : text + " " + StatisticsServices.getDateRangeTypes(this).get(range).second;
    }

    @Override
    public boolean validateData() {
        if (TextUtils.isEmpty(titleEditText.getText().toString().trim()))
            titleEditText.setText(StatisticsServices.getCategoryName(this, currentEntity.getCategory()));
        return true;
    }

    @Override
    public void saveData() {
        currentEntity.setTitle(titleEditText.getText().toString().trim());
        currentEntity.resetFilters();
        for (int i = 0; i < filtersContainer.getChildCount(); i++)
            currentEntity.setFilterDataJsonAt(i, formToFilter((ViewGroup) filtersContainer.getChildAt(i)));
        ExtrasServices.save(currentEntity);
        TrackUtils.onAction(this, "SaveReport");
        getIntent().putExtra("report", currentEntity);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
