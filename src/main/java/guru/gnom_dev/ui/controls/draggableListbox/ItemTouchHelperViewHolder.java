package guru.gnom_dev.ui.controls.draggableListbox;

/**
 * In RecyclerListAdapter these show and hide the opaqueCover view while an item is dragged or
 * swiped.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when the {@link androidx.recyclerview.widget.ItemTouchHelper} first registers an item as being moved or swiped.
     * Implementations should update the item view to indicate it's active state.
     */
    void onItemSelected();


    /**
     * Called when the {@link androidx.recyclerview.widget.ItemTouchHelper} has completed the move or swipe, and the active item
     * state should be cleared.
     */
    void onItemClear();
}
