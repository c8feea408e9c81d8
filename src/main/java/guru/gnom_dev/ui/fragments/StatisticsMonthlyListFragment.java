/*
 * Splits the period item from the fragment arguments into one row per month and shows each month's
 * outcome, income and total. getData copies the argument item and asks StatisticsServices for the
 * monthly items between its query-filter bounds. BookingServices.getSum then fills each item's
 * sums, and the item is flagged as calculated. The adapter reads the sums as outcome at index 0
 * and income at index 1. A tap passes that month's item, not the original period, to
 * TaskListActivity.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.TaskListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per month of the "statisticsItem" argument's period with its outcome and income. A tap
 * opens that month's events in TaskListActivity.
 */
public class StatisticsMonthlyListFragment extends GnomFragmentWithRecycleView<StatisticsSynchEntity> {

    /**
     * Null when the argument is missing; getData then returns an empty list without querying.
     */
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
    protected List<StatisticsSynchEntity> getData() {
        List<StatisticsSynchEntity> result = new ArrayList<>();
        if (statisticsItem == null)
            return result;
        try {
            // The monthly query works on a fullCopy of the argument item, not on the argument
            // object itself.
            StatisticsSynchEntity base = (StatisticsSynchEntity) statisticsItem.fullCopy();
            result = new StatisticsServices().getStatisticItemMonthlyList(base.getQueryFilterFrom(), base.getQueryFilterTo(), base);
            BookingServices bookingServices = new BookingServices();
            for (StatisticsSynchEntity item : result) {
                // The binder reads index 0 as outcome and index 1 as income.
                item.calculatedValues = bookingServices.getSum(item);
                item.isCalculated = true;
            }
        } catch (Exception e) {
            // If the monthly list cannot be built, result stays empty. If a later getSum fails,
            // the items after it keep no sums and are shown with zero amounts.
            ErrorServices.save(e);
        }
        return result;
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<StatisticsSynchEntity> list) {
        return new StatisticsRowAdapter<>(list, true, (holder, entity) -> {
            holder.title.setText(GUIUtils.getUnderlinedString(entity.title));
            // Missing sums count as zero, so such a row hides both amount lines and the total.
            double outcome = entity.calculatedValues == null ? 0 : entity.calculatedValues[0];
            double income = entity.calculatedValues == null ? 0 : entity.calculatedValues[1];
            holder.sumValue1.setText("-" + MathUtils.toMoney(outcome));
            holder.sumValue1.setVisibility(outcome != 0 ? View.VISIBLE : View.GONE);
            holder.sumValue2.setText("+" + MathUtils.toMoney(income));
            holder.sumValue2.setVisibility(income != 0 ? View.VISIBLE : View.GONE);
            // The total appears only when both amounts are non-zero. Example: outcome 200 and
            // income 500 show "-200", "+500" and a total of 300 as formatted by toMoney.
            holder.totalLayout.setVisibility(outcome != 0 && income != 0 ? View.VISIBLE : View.GONE);
            // The total is income minus outcome and is negative when the month spent more than it
            // earned.
            holder.sumValue3.setText(MathUtils.toMoney(income - outcome));
        });
    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {
        StatisticsSynchEntity item = getItem(position);
        if (item == null)
            return;
        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        intent.putExtra("statisticsItem", item);
        startActivity(intent);
    }
}
