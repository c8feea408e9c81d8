/*
 * A RecyclerView for reorderable lists whose item views carry their value in the itemValueTag tag.
 * Setting an adapter, which must implement ItemTouchHelperAdapter, attaches an ItemTouchHelper and
 * a linear layout manager, and the adapter's drag handles call back into onStartDrag to begin a
 * drag. Touches are watched without being intercepted. A gesture detector turns single taps into
 * calls to the item-click callback, and long presses into a context menu whose entries and
 * selection handling come from the two callbacks given to setContextMenuListener.
 */
package guru.gnom_dev.ui.controls.draggableListbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;

public class DraggableRecyclerView<T> extends RecyclerView implements OnStartDragListener, RecyclerView.OnItemTouchListener {
    private ItemTouchHelper mItemTouchHelper;

    private Action2<T, ArrayList<Pair<Object, String>>> mContextMenuItemsFactory;
    private Action3<T, RecyclerListAdapter, Integer> mContextMenuItemSelectedFactory;
    private Action1<T> mOnItemClickFactory;
    private GestureDetector gestureDetector;
    private boolean mDraggable;

    public DraggableRecyclerView(Context context) {
        super(context, null);

    }

    /**
     * Only this constructor registers the touch listener and creates the gesture detector, so taps
     * and long presses are handled only for views built with attributes.
     */
    public DraggableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnItemTouchListener(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap to the right of a visible valueSwitch view's left edge returns false, so
                // tapping the switch does not also count as an item click.
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    View childView = child.findViewById(R.id.valueSwitch);
                    if (childView != null && childView.getVisibility() == VISIBLE) {
                        if (childView.getX() < e.getX()) {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    // Without a drag handle, any long press opens the menu. With a handle, only a
                    // press whose x lies past the handle's width does, and a handle of zero width
                    // blocks the menu.
                    View childView = child.findViewById(R.id.dragger);
                    if (childView == null) {
                        onLongClick(child);
                    } else {
                        if (childView.getWidth() > 0) {
                            if (childView.getWidth() < e.getX()) {
                                onLongClick(child);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Listener for manual initiation of a drag.
     *
     * @param viewHolder The ViewHolder to drag.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Needs setAdapter to have run and dispose not to have run, because otherwise the helper
        // is null.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);

        setHasFixedSize(true);

        // The cast throws if the adapter does not implement ItemTouchHelperAdapter, and each call
        // builds a new helper and layout manager.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback((ItemTouchHelperAdapter) adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        setLayoutManager(mLayoutManager);
    }

    /**
     * Unregisters the touch listener and drops the callbacks so the view no longer holds onto
     * them.
     */
    public void dispose() {
        removeOnItemTouchListener(this);
        mItemTouchHelper = null;
        mContextMenuItemsFactory = null;
        mContextMenuItemSelectedFactory = null;
        mOnItemClickFactory = null;
    }

    public void setContextMenuListener(Action2<T, ArrayList<Pair<Object, String>>> mContextMenuItemsFactory,
                                       Action3<T, RecyclerListAdapter, Integer> mContextMenuItemSelectedFactory) {
        this.mContextMenuItemsFactory = mContextMenuItemsFactory;
        this.mContextMenuItemSelectedFactory = mContextMenuItemSelectedFactory;
    }

    public void setOnItemClickFactory(Action1<T> mOnItemClickFactory) {
        this.mOnItemClickFactory = mOnItemClickFactory;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    private void onClick(View view, int pos) {
        if (mOnItemClickFactory != null) {
            Object value = view.getTag(R.string.itemValueTag);
            mOnItemClickFactory.call((T)value);
        }
    }

    private void onLongClick(View view) {
        T value = (T)view.getTag(R.string.itemValueTag);
        showContextMenu(value);
    }

    public void showContextMenu(T value) {
        // The factory fills a fresh list each time, and no dialog is shown when there is no
        // factory or the list stays empty.
        ArrayList<Pair<Object, String>> menuItems = new ArrayList<>();
        if (mContextMenuItemsFactory != null) {
            mContextMenuItemsFactory.call(value, menuItems);
            if (menuItems.size() > 0) {
                GUIUtils.showDialogAsContextMenu(getContext(), menuItems, value, this::onContextMenuItemSelected);
            }
        }
    }

    private String onContextMenuItemSelected(Object value, Object menuItem) {
        if (mContextMenuItemSelectedFactory != null) {
            // The chosen menu item is passed on cast to Integer, together with the item value and
            // the current adapter cast to RecyclerListAdapter.
            mContextMenuItemSelectedFactory.call((T)value, (RecyclerListAdapter) getAdapter(), (Integer) menuItem);
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        View child = rv.findChildViewUnder(event.getX(), event.getY());
        if (child != null) {
            // The detector sees every event over a child and returns true only when onSingleTapUp
            // accepted a tap, which then becomes an item click. Returning false below leaves the
            // event to the RecyclerView.
            if (gestureDetector.onTouchEvent(event)) {
                onClick(child, rv.getChildPosition(child));
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void setBottomInset(int bottomInset) {
        if (isDraggable()) {
            // Bottom padding is set only in draggable mode and is 10 px more than the inset; the
            // call also resets the other three paddings to zero.
            setPadding(0, 0, 0, bottomInset + 10);
        }
    }
}
