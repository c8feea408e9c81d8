package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * Amount, turnover and profit per material (or goods, subject type 11) used by the events of the
 * "statisticsItem" argument. A tap lists the events that used the material.
 */
public class MaterialStatisticsFragment extends GnomFragmentWithRecycleView<MaterialStatisticsEntity> {

    private StatisticsSynchEntity statisticsItem;

    @Override
    protected void onHandleArguments(Bundle args) {
        statisticsItem = args == null ? null : (StatisticsSynchEntity) args.get("statisticsItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    protected List<MaterialStatisticsEntity> getData() {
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
        return new MaterialAdapter(list);
    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {
        MaterialStatisticsEntity item = getItem(position);
        if (item == null || item.getMaterial() == null)
            return;
        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        intent.putExtra("statisticsItem", statisticsItem);
        intent.putExtra("material", item.getMaterial());
        intent.putExtra("type", statisticsItem.getSubjectType() == 11
                ? EventPlainListFragment.SELECT_TYPE_STATISTICS_GOODS : EventPlainListFragment.SELECT_TYPE_STATISTICS_MATERIALS);
        startActivity(intent);
    }

    private static class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.ViewHolder> implements IItemHolder<MaterialStatisticsEntity> {
        private final List<MaterialStatisticsEntity> items;

        MaterialAdapter(List<MaterialStatisticsEntity> items) {
            this.items = items == null ? new ArrayList<>() : items;
        }

        @Override
        public MaterialStatisticsEntity getItem(int position) {
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics_draggable, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MaterialStatisticsEntity entity = items.get(position);
            // the entity has no title of its own: the material's name, or "total" for the sum row
            String name = entity.getMaterial() == null ? holder.itemView.getContext().getString(R.string.totalU) : entity.getMaterial().name;
            holder.title.setText(GUIUtils.getUnderlinedString(name + ": " + MathUtils.toMoney(entity.amount)));
            holder.sumValue1.setText(MathUtils.toMoney(entity.turnOver));
            holder.sumValue2.setText("+" + MathUtils.toMoney(entity.profit));
            holder.totalLayout.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final View totalLayout;
            final TextView sumValue1;
            final TextView sumValue2;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.titleTextView);
                totalLayout = itemView.findViewById(R.id.totalLayout);
                sumValue1 = itemView.findViewById(R.id.valueTextView1);
                sumValue2 = itemView.findViewById(R.id.valueTextView2);
                itemView.findViewById(R.id.dragger).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.valueTextView).setVisibility(View.GONE);
                itemView.findViewById(R.id.sumLayout).setVisibility(View.VISIBLE);
            }
        }
    }
}
