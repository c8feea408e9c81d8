/*
 * Base RecyclerView adapter for lists whose items carry a selected flag. It keeps the list it was
 * given and changes the flags on those objects. Changes come through the index methods, through
 * checkAll and unCheckAll, or through a tap on a row's checkBox image when the holder has one set.
 * Single-item changes notify that row and the optional selection listener, while bulk changes
 * notify only the rows.
 */
package guru.gnom_dev.ui.adapters;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ICheckable;

import java.util.List;

public abstract class CheckableListAdapter<T extends ICheckable> extends RecyclerView.Adapter<CheckableListAdapter.ViewHolder> {
    private final List<T> items;
    /**
     * Stops at the first selected item; a null list counts as nothing selected.
     */
    public synchronized boolean hasSelected()
    {
        if(items == null)
            return false;
        int count = items.size();
        for (int i = 0; i < count; i++)
            if(items.get(i).getSelected())
                return true;
        return false;
    }

    public CheckableListAdapter(List<T> items) {
        this.items = items;
    }

    public T getItem(int index) {
        // Returns null for an index at or past the end; smaller indexes go straight to the list.
        return (index < getItemCount()) ? items.get(index) : null;
    }

    public void selectItem(int index) {
        items.get(index).setSelected(true);
        notifyItemChanged(index);
        onSelectionChanged(index);
    }

    public void unSelectItem(int index) {
        items.get(index).setSelected(false);
        notifyItemChanged(index);
        onSelectionChanged(index);
    }

    public void removeItem(int index){
        items.remove(index);
        notifyItemRemoved(index);
        // Rows from the removed index to the end are rebound so their click handlers take the new
        // positions; for example, removing index 1 of 5 rebinds 3 rows.
        notifyItemRangeChanged(index, getItemCount() - index);
        onSelectionChanged(index);
    }

    public boolean isSelected(int index) {
        return items.get(index).getSelected();
    }


    OnSelectionChangedListener mSelectionChangedListener;
    public void SetOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mSelectionChangedListener = listener;
    }

    @Override
    public void onBindViewHolder(CheckableListAdapter.ViewHolder viewHolder, final int position) {
        // получаем элемент по позиции
        final ICheckable item = items.get(position);
        if(viewHolder.checkBox != null) {
            viewHolder.checkBox.setImageResource(item.getSelected()?R.drawable.vector_checkbox_active:R.drawable.vector_checkbox);

            // The handler keeps the position from bind time. It flips the flag, redraws only the
            // image and tells the listener.
            viewHolder.checkBox.setOnClickListener(view -> {
                item.setSelected(!item.getSelected());
                viewHolder.checkBox.setImageResource(item.getSelected()?R.drawable.vector_checkbox_active:R.drawable.vector_checkbox);
                onSelectionChanged(position);
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // наш пользовательский класс view Holder, in кеширует компоненты view
    public class ViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView checkBox;


        public ViewHolder(View view) {
            super(view);
        }
    }

    private void onSelectionChanged(int position) {
        if(mSelectionChangedListener != null)
            mSelectionChangedListener.onSelectionChanged(position);
    }

    public synchronized void checkAll() {
        for(T i : items)
        {
            i.setSelected(true);
        }
        // Bulk changes rebind every row but do not call the selection listener.
        notifyItemRangeChanged(0, getItemCount());
    }

    public synchronized void unCheckAll() {
        for(T i : items)
        {
            i.setSelected(false);
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    public interface OnSelectionChangedListener
    {
        public void onSelectionChanged(int position);
    }
}
