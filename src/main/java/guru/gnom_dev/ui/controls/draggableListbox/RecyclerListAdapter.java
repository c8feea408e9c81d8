/*
 * Adapter that shows and reorders a caller's list in place: the list passed to the constructor is
 * stored without copying and is changed directly by moves, dismissals and clear. Item views are
 * inflated from one layout resource and filled by an optional child-view factory. A visible drag
 * handle starts a drag through the given OnStartDragListener, and a move can be vetoed by the
 * can-move callback. An id-to-position map is rebuilt after removals, which requires the items to
 * implement IEntity.
 */
package guru.gnom_dev.ui.controls.draggableListbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.IEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.functions.Func2;
import rx.functions.Func4;

public class RecyclerListAdapter<T> extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    final int INVALID_ID = -1;
    private HashMap<String, Integer> mIdMap = new HashMap<>();

    private final List<T> mItems;
    private final OnStartDragListener mDragStartListener;
    private Func4<Integer, T, View, Boolean, View> mChildViewFactory;
    private int mItemViewResourceId;
    private Func2<Integer, Integer, Boolean> canMoveToPosFactory;
    private int bottomInset;

    public RecyclerListAdapter(Context context, int resourceId, List<T> items, OnStartDragListener dragListener) {
        mItems = items;
        mItemViewResourceId = resourceId;
        mDragStartListener = dragListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(mItemViewResourceId, parent, false);
        return new ItemViewHolder(itemView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        if (mChildViewFactory != null) {
            // The factory's return value is not used, so it must fill holder.itemView in place;
            // the last argument is always true.
            mChildViewFactory.call(position, getItem(position), holder.itemView, true);
        }
        if (holder.dragHandleView != null && holder.dragHandleView.getVisibility() == View.VISIBLE) {
            // Start a drag whenever the handle view is touched
            holder.dragHandleView.setOnTouchListener((v, event) -> {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            });
        } else {
            View itemView = holder.itemView;
            // The original bottom padding is cached in a view tag on the first bind, so rebinding
            // a recycled view that was once last does not add the inset twice.
            Integer basePaddingBottom = (Integer) itemView.getTag(R.string.trade_margin);
            if (basePaddingBottom == null) {
                basePaddingBottom = itemView.getPaddingBottom();
                itemView.setTag(R.string.trade_margin, basePaddingBottom);
            }
            // For example, a base padding of 8 and an inset of 40 give the last item 48 and every
            // other item 8.
            if (position == getItemCount() - 1) {
                // the last item gets the bottom inset added to its padding
                itemView.setPadding(itemView.getPaddingStart(), itemView.getPaddingTop(), itemView.getPaddingEnd(),
                        basePaddingBottom + bottomInset);
            } else {
                itemView.setPadding(itemView.getPaddingStart(), itemView.getPaddingTop(), itemView.getPaddingEnd(), basePaddingBottom);
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Throws on a position outside the list. The map is rebuilt because the position of every
        // later item shifts down by one.
        mItems.remove(position);
        notifyItemRemoved(position);
        rebuildMap();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A vetoed move leaves the list and the display unchanged.
        if (canMoveToPosFactory != null && !canMoveToPosFactory.call(fromPosition, toPosition)) {
            return true;
        }
        // Swapping exchanges only the two positions, and the items between them keep their places.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void setCanMoveToPositionFactory(Func2<Integer, Integer, Boolean> canMoveToPosFactory) {
        this.canMoveToPosFactory = canMoveToPosFactory;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<T> getItems() {
        return mItems;
    }

    public void rebuildMap() {
        mIdMap.clear();
        buildIdMap();
    }

    public void remove(T item) {
        // The item must be in the list, since a -1 from indexOf is passed straight to
        // onItemDismiss.
        int pos = mItems.indexOf(item);
        onItemDismiss(pos);
    }

    public void setChildViewFactory(Func4<Integer, T, View, Boolean, View> factory) {
        mChildViewFactory = factory;
    }

    /**
     * ViewHolder for a RecyclerView whose items can be re-ordered.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {
        public final ImageView dragHandleView;
        int itemColor;

        public ItemViewHolder(View itemView) {
            super(itemView);
            dragHandleView = itemView.findViewById(R.id.dragger);
        }

        @Override
        public void onItemSelected() {
            // The opaqueCover view, when the layout has one, is shown while the item is dragged or
            // swiped and hidden again in onItemClear.
            View cover = itemView.findViewById(R.id.opaqueCover);
            if (cover != null) {
                cover.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemClear() {
            View cover = itemView.findViewById(R.id.opaqueCover);
            if (cover != null) {
                cover.setVisibility(View.GONE);
            }
        }
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    public void clear() {
        mItems.clear();
        rebuildMap();
        notifyDataSetChanged();
    }

    /**
     * Maps each entity id to its position. With duplicate ids the last position wins, and a
     * non-IEntity item throws ClassCastException.
     */
    public void buildIdMap() {
        for (int i = 0; i < getItemCount(); i++) {
            IEntity idDB = (IEntity) getItem(i);
            mIdMap.put(idDB.getId(), i);
        }
    }

    /**
     * Takes effect on the next bind of the last item, because no refresh is requested here.
     */
    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }
}
