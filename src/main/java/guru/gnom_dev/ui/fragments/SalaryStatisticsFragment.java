/*
 * Lists salary per employee for the period passed in the fragment arguments. onHandleArguments
 * stores the period item. getData hands that item to ChildAccountServices.getStatistics. The
 * adapter shows each employee with an event count and salary, and a tap forwards the same period
 * item, the employee's account and the salary list type to TaskListActivity. A missing argument or
 * a failing load gives an empty list.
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
import guru.gnom_dev.bl.ChildAccountServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.SalaryStatisticsEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.TaskListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Salary per employee over the "statisticsItem" argument's period. A tap lists the completed
 * events the salary comes from.
 */
public class SalaryStatisticsFragment extends GnomFragmentWithRecycleView<SalaryStatisticsEntity> {

    /**
     * Null when there are no arguments or the key is absent; getData then returns an empty list
     * without querying.
     */
    private StatisticsSynchEntity statisticsItem;

    @Override
    protected void onHandleArguments(Bundle args) {
        // The value is cast directly, so a value of another type under this key throws
        // ClassCastException.
        statisticsItem = args == null ? null : (StatisticsSynchEntity) args.get("statisticsItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    protected List<SalaryStatisticsEntity> getData() {
        if (statisticsItem == null)
            return new ArrayList<>();
        try {
            return ChildAccountServices.getStatistics(statisticsItem);
        } catch (Exception e) {
            ErrorServices.save(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<SalaryStatisticsEntity> list) {
        return new StatisticsRowAdapter<>(list, false, (holder, entity) -> {
            // An entity without a child account shows an empty name. The count in brackets is the
            // number of events, for example "Team A (3)" for three events.
            String name = entity.getChildAccount() == null ? "" : entity.getChildAccount().getTitle();
            holder.title.setText(GUIUtils.getUnderlinedString(name + " (" + entity.getEvents().size() + ")"));
            // The salary is formatted as money by MathUtils.toMoney.
            holder.value.setText(MathUtils.toMoney(entity.salary));
        });
    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {
        SalaryStatisticsEntity item = getItem(position);
        // Rows without an account ignore the tap, since the next screen needs one.
        if (item == null || item.getChildAccount() == null)
            return;
        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        // The original period item is passed along, so the event list covers the same period as
        // this screen.
        intent.putExtra("statisticsItem", statisticsItem);
        intent.putExtra("account", item.getChildAccount());
        intent.putExtra("type", EventPlainListFragment.SELECT_TYPE_STATISTICS_SALARY);
        startActivity(intent);
    }
}
