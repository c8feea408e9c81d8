/*
 * Wraps a RecyclerView and configures it with a vertical linear layout, the default animator, an
 * optional divider and an adapter. Callers can then add a tap listener and swipe buttons. The
 * divider decoration receives onDraw as its draw callback, and onDraw forwards the canvas to the
 * swipe controller, so swipe buttons are painted during the decoration pass. setSwipeListener
 * replaces any earlier ItemTouchHelper. dispose detaches the listener, the decoration, the helper
 * and the adapter, then drops the view and context references; after that, methods that
 * dereference recyclerView must not be called.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.ui.activities.misc.ListSwipeButtonInfo;
import guru.gnom_dev.ui.activities.misc.ListSwipeController;
import guru.gnom_dev.ui.controls.DividerItemDecoration;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;

import java.util.List;

import rx.functions.Action2;

public class RecyclerViewHelper {

    private Context context;
    private RecyclerView recyclerView;
    private RecyclerTouchListener touchListener;
    private ListSwipeController swipeController;
    private ItemTouchHelper itemTouchHelper;
    private DividerItemDecoration dividerItemDecoration;

    /**
     * Defaults to drawing a divider.
     */
    public RecyclerViewHelper(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        this(context, recyclerView, adapter, true);
    }

    public RecyclerViewHelper(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter, boolean setDivider) {
        this.context = context;
        this.recyclerView = recyclerView;
        // With no view, only context is stored. Of the later methods, only
        // setVerticalScrollBarEnabled and dispose check for null.
        if (recyclerView == null) {
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(recyclerView.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (setDivider && dividerItemDecoration == null) {
            // onDraw is passed as the decoration's draw callback, linking divider drawing to the
            // swipe controller.
            dividerItemDecoration = new DividerItemDecoration(context, 1, this::onDraw, setDivider);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * LinearLayoutManager that reports no predictive item animations, so the RecyclerView skips
     * the extra pre-layout pass those animations use.
     */
    public class LinearLayoutManagerWrapper extends LinearLayoutManager {

        public LinearLayoutManagerWrapper(Context context) {
            super(context);
        }

        public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public LinearLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Does nothing until setSwipeListener has created a controller.
     */
    private void onDraw(Canvas c) {
        if (swipeController != null) {
            swipeController.onDraw(c);
        }
    }

    public void setTouchListener(RecyclerTouchListener.ClickListener listener) {
        // Each call adds a new listener, and the field tracks only the latest; dispose removes
        // that one.
        touchListener = new RecyclerTouchListener(context, recyclerView, listener);
        recyclerView.addOnItemTouchListener(touchListener);
    }

    public void setVerticalScrollBarEnabled(boolean enable) {
        if (recyclerView != null) {
            recyclerView.setVerticalScrollBarEnabled(enable);
        }
    }

    public void dispose() {
        this.context = null;
        if (recyclerView != null) {
            if (touchListener != null) {
                recyclerView.removeOnItemTouchListener(touchListener);
                touchListener = null;
            }
            if (dividerItemDecoration != null) {
                recyclerView.removeItemDecoration(dividerItemDecoration);
                dividerItemDecoration = null;
            }
            if (itemTouchHelper != null) {
                // Attaching to null detaches the helper from the view.
                itemTouchHelper.attachToRecyclerView(null);
                itemTouchHelper = null;
            }
            // Clearing the adapter unhooks it from the view before the reference is dropped.
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
    }

    public void setSwipeListener(List<ListSwipeButtonInfo> buttonInfoList, Action2<String, Integer> swipedAction) {
        // A fresh controller is built on every call, replacing the one onDraw paints with.
        swipeController = new ListSwipeController(recyclerView.getContext(), buttonInfoList, swipedAction);
        if (itemTouchHelper != null) {
            // The old helper is detached first so only one swipe handler stays attached to the
            // view.
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void removeSwipeListener() {
        // Resets the swipe state only; the ItemTouchHelper remains attached.
        if (swipeController != null) {
            swipeController.resetSwipeState();
        }
    }

    public RecyclerView.Adapter getAdapter() {
        // Reads the adapter from the view, so it reflects any adapter set after construction.
        return recyclerView.getAdapter();
    }
}
