/*
 * statisticsItem is read from the arguments in onCreate. getData loads one row per material for it
 * from MaterialStockHistoryServices, and getNewAdapter fills each statistics row with the amount,
 * turnover and profit. onClick opens TaskListActivity with the same statisticsItem, the tapped
 * material and a select type that depends on the subject type.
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
import guru.gnom_dev.bl.MaterialStockHistoryServices;
import guru.gnom_dev.entities_pack.MaterialStatisticsEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.TaskListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Amount, turnover and profit per material (or goods, SUBJECT_GOODS_PROFIT) used by the events of the
 * "statisticsItem" argument. A tap lists the events that used the material.
 */
public class MaterialStatisticsFragment extends GnomFragmentWithRecycleView<MaterialStatisticsEntity> {

    private StatisticsSynchEntity statisticsItem;

    @Override
    protected void onHandleArguments(Bundle args) {
        // A missing key gives null; a value of another type would throw ClassCastException here.
        statisticsItem = args == null ? null : (StatisticsSynchEntity) args.get("statisticsItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout has the mainScrollView, progressBar and noResultTextView ids that the audio
        // records list also uses.
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    protected List<MaterialStatisticsEntity> getData() {
        // Without a statistics item there is nothing to query, so the list stays empty.
        if (statisticsItem == null)
            return new ArrayList<>();
        try {
            return new MaterialStockHistoryServices().getStatistics(statisticsItem);
        } catch (Exception e) {
            ErrorServices.save(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<MaterialStatisticsEntity> list) {
        return new StatisticsRowAdapter<>(list, true, (holder, entity) -> {
            // the entity has no title of its own: the material's name, or "total" for the sum row
            String name = entity.getMaterial() == null ? holder.itemView.getContext().getString(R.string.totalU) : entity.getMaterial().name;
            holder.title.setText(GUIUtils.getUnderlinedString(name + ": " + MathUtils.toMoney(entity.amount)));
            holder.sumValue1.setText(MathUtils.toMoney(entity.turnOver));
            holder.sumValue2.setText("+" + MathUtils.toMoney(entity.profit));
            // The total layout is hidden for every row, the sum row included.
            holder.totalLayout.setVisibility(View.GONE);
        });
    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {
        MaterialStatisticsEntity item = getItem(position);
        // Taps on the sum row, which has no material, and on positions with no item do nothing.
        if (item == null || item.getMaterial() == null)
            return;
        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        intent.putExtra("statisticsItem", statisticsItem);
        intent.putExtra("material", item.getMaterial());
        // SUBJECT_GOODS_PROFIT selects the goods list; any other subject type selects the
        // materials list.
        intent.putExtra("type", statisticsItem.getSubjectType() == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT
                ? EventPlainListFragment.SELECT_TYPE_STATISTICS_GOODS : EventPlainListFragment.SELECT_TYPE_STATISTICS_MATERIALS);
        startActivity(intent);
    }
}
