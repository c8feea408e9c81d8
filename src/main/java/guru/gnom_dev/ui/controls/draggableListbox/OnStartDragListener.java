package guru.gnom_dev.ui.controls.draggableListbox;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by DraggableRecyclerView. RecyclerListAdapter calls it when the drag handle is
 * touched.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
