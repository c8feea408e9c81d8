/*
 * Lays its children out in a single row that fills the available width. Measuring takes two
 * passes: the first finds each child's natural width, and the second gives each child an exact
 * width that adds an equal share of the leftover space. The row is as tall as the tallest child.
 * Layout then places children left to right from the left padding, and if their widths still do
 * not fill the row, it spreads the gap again and gives any remainder to the last child.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class UniformFlowLayout extends ViewGroup {
    public UniformFlowLayout(Context context) {
        super(context);
    }

    public UniformFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniformFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get size of available width
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Handle special case when there are no children
        final int childCount = getChildCount();
        // With no children the default ViewGroup measuring applies, which also avoids dividing by
        // a zero child count below.
        if(childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Measure all children without limiting their width
        int maxHeight = 0;
        int totalChildWidth = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            totalChildWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }

        // Measure all children again, sharing the remaining width evenly
        int extraWidth = widthSize - getPaddingLeft() - getPaddingRight() - totalChildWidth;
        int averageChildWidth = totalChildWidth / childCount;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Integer division drops the remainder here, and layout later hands it to the last
            // child.
            int spec = MeasureSpec.makeMeasureSpec(child.getMeasuredWidth() + extraWidth / childCount, MeasureSpec.EXACTLY);
            measureChild(child, spec, heightMeasureSpec);
        }

        // Set our size
        setMeasuredDimension(widthSize, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        int left = getPaddingLeft();
        int top = getPaddingTop();

        // Calculate horizontal space to spare in width
        int horizontalSpareSpace = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < childCount; i++)
            horizontalSpareSpace -= getChildAt(i).getMeasuredWidth();

        // If we have no space to spare just position children back-to-back
        if (horizontalSpareSpace == 0) {
            // Layout children one by one
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                child.layout(left, top, left + width, top + height);
                left += width;
            }
        }
        else {
            // Divide spare space equally between children
            int spaceBetweenChildren = horizontalSpareSpace / childCount;
            // This is the remainder of the even split: for example, 10 px over three children
            // gives 3 each, plus 1 more for the last.
            int extraSpace = horizontalSpareSpace - spaceBetweenChildren * childCount;

            // Position children one-by-one
            for(int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth() + spaceBetweenChildren;
                if (extraSpace != 0 && i == childCount-1) {
                    width = width + extraSpace;
                }
                int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                measureChild(child, widthSpec, child.getMeasuredHeight());
                int height = child.getMeasuredHeight();
                child.layout(left, top, left + width, top + height);
                left += width;
            }
        }
    }
}
