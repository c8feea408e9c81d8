/*
 * Every event that RecyclerView offers before its children is fed to the gesture detector. A tap
 * is reported from onInterceptTouchEvent when the detector returns true for it, and a long press
 * from the detector's own callback. Both find the row under the finger and skip rows with no
 * adapter position. onInterceptTouchEvent always returns false, so RecyclerView never takes the
 * touch stream.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into ClickListener calls with the row
 * view and its adapter position. The touch still reaches the row's own views.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final ClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes gestureDetector.onTouchEvent return true on the up
                // event of a tap, which is the signal onInterceptTouchEvent checks.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // A row that is being removed or waiting for an adapter update has NO_POSITION
                    // and gets no call.
                    if (position != RecyclerView.NO_POSITION) clickListener.onLongClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector gets the event only when a row lies under it and a listener is set.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) clickListener.onClick(child, position, e);
        }
        // Returning false leaves the touch with the row's own views and with scrolling.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Gets the row view and its adapter position for each tap and long press on a row.
     */
    public interface ClickListener {
        /**
         * e is the tap in RecyclerView coordinates.
         */
        void onClick(View view, int position, MotionEvent e);

        void onLongClick(View view, int position);
    }
}
