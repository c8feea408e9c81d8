package guru.gnom_dev.ui.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a plain list of items; subclasses create and fill the rows. A null
 * list shows no rows.
 */
public abstract class PlainListAdapter<T> extends RecyclerView.Adapter<PlainListAdapter.ViewHolder> {
    private final List<T> items;

    public PlainListAdapter(List<T> items) {
        this.items = items;
    }

    public T getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
