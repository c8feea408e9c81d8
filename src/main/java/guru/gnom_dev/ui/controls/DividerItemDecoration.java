/*
 * Draws separator lines between adjacent rows and, in getItemOffsets, reserves a gap of the same
 * size after each row, so each line fills that gap. The last row, and any view without an adapter
 * position, gets neither a line nor a gap. Line thickness comes from a dimension and is at least 1
 * px; the colour is resolved from the theme once, in the constructor. The lines and onDrawAction
 * run in onDraw, which RecyclerView calls before it draws the rows.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;

import rx.functions.Action1;

/**
 * Thin separator lines between the rows of a list, in the theme's separator colour. It also hands
 * the canvas to onDrawAction on every draw pass, so a caller can paint over the rows (e.g. swipe
 * buttons).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Compared only with LinearLayout.VERTICAL; any other value is treated as horizontal.
     */
    private final int orientation;
    private final Action1<Canvas> onDrawAction;
    /**
     * When false, no lines are drawn and no gaps are reserved.
     */
    private final boolean showDivider;
    private final Paint paint = new Paint();
    private final int dividerSize;

    /**
     * @param orientation  LinearLayout.VERTICAL (1) draws lines under rows, HORIZONTAL (0) right of
     *                     them
     * @param onDrawAction may be null
     * @param showDivider  false draws no lines and only calls onDrawAction
     */
    public DividerItemDecoration(Context context, int orientation, Action1<Canvas> onDrawAction, boolean showDivider) {
        this.orientation = orientation;
        this.onDrawAction = onDrawAction;
        this.showDivider = showDivider;
        // getThemeColor's result is used as a colour resource id; the colour is fixed here, so a
        // theme change needs a new decoration.
        paint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.separator)));
        paint.setStyle(Paint.Style.FILL);
        // The floor of 1 keeps a line visible when the dimension resolves to 0 px.
        dividerSize = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.calendar_separator_height));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (showDivider) {
            if (orientation == LinearLayout.VERTICAL) drawVertical(c, parent);
            else drawHorizontal(c, parent);
        }
        // Runs even when lines are off, and after any lines, on the same canvas.
        if (onDrawAction != null) onDrawAction.call(c);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // Each line spans the list's inner width, not the width of the row.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(parent, child)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Follows the row's animated offset: with bottom 200, bottomMargin 4 and translationY
            // 10.4, the line runs from 214 to 214 + dividerSize.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + dividerSize, paint);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(parent, child)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same rule across: the right edge plus rightMargin plus the rounded translationX.
            int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            c.drawRect(left, top, left + dividerSize, bottom, paint);
        }
    }

    private static boolean isLast(RecyclerView parent, View child) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(child);
        // No adapter, or NO_POSITION (a view not tied to an adapter item), counts as last, so such
        // a view gets no line and no gap.
        return adapter == null || position == RecyclerView.NO_POSITION || position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!showDivider || isLast(parent, view)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // The gap sits below or to the right of the row and equals the drawn line, so the line
        // falls exactly into it.
        if (orientation == LinearLayout.VERTICAL) outRect.set(0, 0, 0, dividerSize);
        else outRect.set(0, 0, dividerSize, 0);
    }
}
