/*
 * Builds the list of saved reports, calculates each one, and routes taps to the matching result
 * screen or editor. getData first runs the statistics-to-extra conversion check and then reads the
 * stored reports. It appends the editor reports rebuilt by editorReport and finally calculates
 * every item. The main action and long taps open editors under REQUEST_EDIT, and onActivityResult
 * reloads the list when an editor returns RESULT_OK. editorReport is shared by loading and
 * long-tap editing, so both see an editor report with the same uid and position.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity2;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.StatisticsEditActivity;
import guru.gnom_dev.ui.activities.StatisticsEditActivity2;
import guru.gnom_dev.ui.activities.StatisticsTableActivity;
import guru.gnom_dev.ui.activities.TaskListActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved reports (extras of type 3, the default ones included, then those of the report editor,
 * type 5, computed as StatisticsSynchEntity2.toStatisticsEntity gives them) with their calculated
 * results. A tap opens the report's result screen, a long tap its editor, the main action button
 * the report editor for a new one.
 */
public class StatisticsListFragment extends GnomFragmentWithRecycleView<StatisticsSynchEntity> {

    /**
     * Shared by creating and editing reports; only results with this code trigger a reload.
     */
    private static final int REQUEST_EDIT = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    protected List<StatisticsSynchEntity> getData() {
        List<StatisticsSynchEntity> result = new ArrayList<>();
        try {
            StatisticsServices.checkIfStatisticsConvertedToExtra();
            result = StatisticsSynchEntity.getAll();
            for (ExtraSynchEntity extra : ExtrasDA.getInstance().getByType(ExtraSynchEntity.TYPE_STATISTICS2, true))
                result.add(editorReport(extra).toStatisticsEntity());
            // Every item, old or editor-made, is calculated only after the whole list is built.
            for (StatisticsSynchEntity item : result)
                item.calculate();
        } catch (Exception e) {
            // If getAll itself throws, result is still the empty list. If a later step fails, the
            // partly built list is returned, possibly with items not yet calculated.
            ErrorServices.save(e);
        }
        return result;
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<StatisticsSynchEntity> list) {
        return new StatisticsRowAdapter<>(list, true, (holder, entity) -> {
            holder.title.setText(GUIUtils.getUnderlinedString(entity.title));
            // A row shows a single value only when the report has a simple result and it was
            // calculated. Otherwise the sum lines are shown, and only if calculatedValues exists.
            // With neither, the row shows just the title.
            boolean simple = entity.hasSimpleResult() && entity.calculatedValue != null;
            holder.value.setText(simple ? entity.calculatedValue : "");
            holder.value.setVisibility(simple ? View.VISIBLE : View.GONE);
            boolean sums = !simple && entity.calculatedValues != null;
            holder.sumLayout.setVisibility(sums ? View.VISIBLE : View.GONE);
            // A null second result hides that line rather than showing an empty one.
            String result2 = sums ? entity.getResult2() : null;
            holder.sumValue1.setText(sums ? entity.getResult1() : "");
            holder.sumValue2.setText(result2 == null ? "" : result2);
            holder.sumValue2.setVisibility(result2 == null ? View.GONE : View.VISIBLE);
            // The total line needs the sum lines to be shown and the report to have a total.
            boolean total = sums && entity.hasResultTotal();
            holder.totalLayout.setVisibility(total ? View.VISIBLE : View.GONE);
            holder.sumValue3.setText(total ? entity.getResultTotal() : "");
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor leaves the list as it was; only a confirmed edit reloads it.
        if (requestCode == REQUEST_EDIT && resultCode == android.app.Activity.RESULT_OK)
            loadData();
    }

    @Override
    public void onMainActionButtonClick() {
        startActivityForResult(new Intent(getActivity(), StatisticsEditActivity2.class), REQUEST_EDIT);
    }

    @Override
    public void onLongClick(View view, int position) {
        StatisticsSynchEntity item = getItem(position);
        if (item == null)
            return;
        // Looks up an editor-type extra with the report's uid. If one exists, the report was made
        // by the new editor and is reopened there as a StatisticsSynchEntity2. Otherwise the old
        // editor gets the item itself.
        ExtraSynchEntity extra = ExtrasDA.getInstance().getById(ExtraSynchEntity.TYPE_STATISTICS2, item.uid);
        Intent intent = new Intent(getActivity(), StatisticsEditActivity.class);
        intent.putExtra("report", item);
        if (extra != null)
            intent = new Intent(getActivity(), StatisticsEditActivity2.class).putExtra("report", editorReport(extra));
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private static StatisticsSynchEntity2 editorReport(ExtraSynchEntity extra) {
        // The report body is parsed from the extra's value. The extra's id and pos become uid and
        // position, which is what lets onLongClick find the same extra again by uid.
        StatisticsSynchEntity2 report = new StatisticsSynchEntity2(extra.value);
        report.uid = extra.id;
        report.position = extra.pos;
        return report;
    }

    /**
     * Monthly tables and lists by their operation, other reports by what they count.
     */
    @Override
    public void onClick(View view, int position, MotionEvent event) {
        StatisticsSynchEntity item = getItem(position);
        if (item == null)
            return;
        int subject = item.getSubjectType();
        Intent intent = new Intent(getActivity(), InfoListActivity.class);
        // This id only reaches InfoListActivity; the branches that replace the intent drop it.
        intent.putExtra("id", "0");
        // The operation is checked before the subject, so a monthly table or list wins over
        // whatever subject the report counts.
        if (item.getType() == StatisticsSynchEntity.OPERATION_TABLE_MONTHLY) {
            intent = new Intent(getActivity(), StatisticsTableActivity.class);
        } else if (item.getType() == StatisticsSynchEntity.OPERATION_LIST_MONTHLY) {
            intent.putExtra("type", InfoListActivity.TYPE_MONTHLY_STATS);
        } else if (subject == StatisticsSynchEntity.SUBJECT_SALARY) {
            intent.putExtra("type", InfoListActivity.TYPE_SALARY);
        } else if (subject == StatisticsSynchEntity.SUBJECT_BALANCE_INCOME) {
            intent.putExtra("type", InfoListActivity.TYPE_BALANCE_STAT);
        } else if (subject == StatisticsSynchEntity.SUBJECT_MAT_PROFIT || subject == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT) {
            intent.putExtra("type", InfoListActivity.TYPE_MATERIAL_STATS);
        } else if (subject == StatisticsSynchEntity.SUBJECT_CLIENTS) {
            intent = new Intent(getActivity(), ClientSearchActivity.class);
            intent.putExtra("statistics", item);
        } else if (subject == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME || subject == StatisticsSynchEntity.SUBJECT_ACTIONS
                || subject == StatisticsSynchEntity.SUBJECT_SERVICES || subject == StatisticsSynchEntity.SUBJECT_SERVICES_TIME) {
            intent = new Intent(getActivity(), TaskListActivity.class);
            // Both the services subject and the services-time subject map to the same services
            // list type.
            intent.putExtra("type", subject == StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME ? EventPlainListFragment.SELECT_TYPE_STATISTICS_INCOME_OUTCOME
                    : subject == StatisticsSynchEntity.SUBJECT_ACTIONS ? EventPlainListFragment.SELECT_TYPE_STATISTICS_ACTIONS
                    : EventPlainListFragment.SELECT_TYPE_STATISTICS_SERVICES);
        } else {
            // Subjects not handled above make the tap do nothing.
            return;
        }
        // Every screen started here receives the tapped report as statisticsItem.
        intent.putExtra("statisticsItem", item);
        startActivity(intent);
    }
}
