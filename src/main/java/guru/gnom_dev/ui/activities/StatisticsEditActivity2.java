package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.bl.statistics.FilterBase;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity2;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;

import java.util.List;

/**
 * Report editor: title, what is counted (category), how it is shown (output type), grouping and
 * period, and the filters StatisticsServices offers for it. Gets and returns (RESULT_OK) the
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
        periodTextView.setOnClickListener(v -> choose(StatisticsServices.getPeriodTypes(this), currentEntity.getPeriodType(), id -> currentEntity.setPeriodType(id)));
        findViewById(R.id.addFilterButton).setOnClickListener(v -> chooseFilter());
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

    private void chooseFilter() {
        List<FilterBase> filters = StatisticsServices.getNewFilterOptions(currentEntity);
        GUIUtils.showDialogAsContextMenu(this, FilterBase.getPairs(filters), null, (dlg, value) -> {
            FilterBase filter = filters.get((Integer) value);
            ViewGroup filterLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_statistics_filter, filtersContainer, false);
            filtersContainer.addView(filterLayout);
            filter.fillContainer(this, filterLayout, null, true);
        });
    }

    private void entityToForm() {
        if (TextUtils.isEmpty(titleEditText.getText()) && !TextUtils.isEmpty(currentEntity.getTitle()))
            titleEditText.setText(currentEntity.getTitle());
        categoryTextView.setText(StatisticsServices.getCategoryName(this, currentEntity.getCategory()));
        outputTypeTextView.setText(StatisticsServices.getOutputTypeName(this, currentEntity.getOutputType()));
        groupByTextView.setText(StatisticsServices.getGroupByName(this, currentEntity.getGroupBy()));
        periodTextView.setText(StatisticsServices.getPeriodName(this, currentEntity.getPeriodType()));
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
        ExtrasServices.save(currentEntity);
        TrackUtils.onAction(this, "SaveReport");
        getIntent().putExtra("report", currentEntity);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
