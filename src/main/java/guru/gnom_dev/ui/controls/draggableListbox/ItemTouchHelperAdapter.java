/*
 * Callbacks through which a drag helper moves or removes list items by position.
 */
package guru.gnom_dev.ui.controls.draggableListbox;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
