/*
 * Adapter shared by the statistics and orders lists. It holds the item list and inflates one row
 * layout per holder. At creation it sets which value area is visible from the sums flag, then
 * delegates all per-row content to the caller's Binder. getItem serves the fragments' tap handlers
 * and returns null for positions past the end of the list.
 */
package guru.gnom_dev.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of R.layout.item_statistics_draggable for the statistics and orders lists. The dragger is
 * hidden; with "sums" the row shows the sum lines instead of the single value, otherwise the single
 * value alone. The binder fills each row.
 */
public class StatisticsRowAdapter<T> extends RecyclerView.Adapter<StatisticsRowAdapter.ViewHolder> implements GnomFragmentWithRecycleView.IItemHolder<T> {
    private final List<T> items;
    private final boolean sums;
    private final Binder<T> binder;

    public StatisticsRowAdapter(List<T> items, boolean sums, Binder<T> binder) {
        // A null list becomes empty. The given list is stored as is, so later changes made through
        // the caller's reference show up here.
        this.items = items == null ? new ArrayList<>() : items;
        this.sums = sums;
        this.binder = binder;
    }

    @Override
    public T getItem(int position) {
        // Positions past the end give null, which the fragments check for; a negative position
        // would still throw from List.get.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics_draggable, parent, false));
        // This choice is made once per holder; binders such as the one in StatisticsListFragment
        // may change visibility again on every bind.
        if (sums)
            holder.value.setVisibility(View.GONE);
        else
            holder.sumLayout.setVisibility(View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No bounds check is made here, because RecyclerView only binds positions below
        // getItemCount.
        binder.bind(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called for fresh and recycled holders alike. A recycled row keeps the previous item's text
     * and visibility, so a binder must set every view it touches in both branches.
     */
    public interface Binder<T> {
        void bind(ViewHolder holder, T item);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;
        final View sumLayout;
        final View totalLayout;
        final TextView sumValue1;
        final TextView sumValue2;
        final TextView sumValue3;

        ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for an id missing from the row layout; only the dragger is
            // used here, so a layout without it makes construction throw NullPointerException.
            title = itemView.findViewById(R.id.titleTextView);
            value = itemView.findViewById(R.id.valueTextView);
            sumLayout = itemView.findViewById(R.id.sumLayout);
            totalLayout = itemView.findViewById(R.id.totalLayout);
            sumValue1 = itemView.findViewById(R.id.valueTextView1);
            sumValue2 = itemView.findViewById(R.id.valueTextView2);
            sumValue3 = itemView.findViewById(R.id.valueTextView3);
            // INVISIBLE rather than GONE keeps the dragger's space, so rows stay aligned with the
            // draggable layout.
            itemView.findViewById(R.id.dragger).setVisibility(View.INVISIBLE);
        }
    }
}
