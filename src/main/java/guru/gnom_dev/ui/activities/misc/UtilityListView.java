package guru.gnom_dev.ui.activities.misc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for ListViews placed inside a scrolling container.
 */
public class UtilityListView {

    /**
     * Sets the list's height to the total height of all its rows and dividers, so it shows every
     * row without scrolling by itself. Does nothing without an adapter.
     */
    public static void setDynamicHeight(ListView listView) {
        if (listView == null) return;
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int width = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
