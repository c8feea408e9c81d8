package guru.gnom_dev.ui.adapters;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter over plain views that reuses the views of pages scrolled away: getView gets such a
 * view (of the same view type) as convertView to rebind, or null when it must create one. The
 * pagers of this app are (nearly) endless, so subclasses name the page of today.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    static final int IGNORE_ITEM_VIEW_TYPE = -1;

    private final RecycleBin recycleBin = new RecycleBin();

    @Override
    public void notifyDataSetChanged() {
        // Views on screen are rebound when the pager asks for them again.
        recycleBin.scrapActiveViews();
        super.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        View view = null;
        if (viewType != IGNORE_ITEM_VIEW_TYPE) view = recycleBin.getScrapView(viewType);
        view = getView(position, view, container);
        container.addView(view);
        if (viewType != IGNORE_ITEM_VIEW_TYPE) recycleBin.addActiveView(view, viewType);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        int viewType = getItemViewType(position);
        if (viewType != IGNORE_ITEM_VIEW_TYPE) recycleBin.addScrapView(view, viewType);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * IGNORE_ITEM_VIEW_TYPE keeps the page's view out of recycling.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Returns the view of the page at position; convertView, when not null, is an unused view of
     * the same type to fill instead of inflating a new one.
     */
    public abstract View getView(int position, View convertView, ViewGroup container);

    /**
     * Position of the page that shows today.
     */
    protected abstract int getPositionForToday();

    /**
     * Views per type: those on screen (active) and those scrolled away (scrap).
     */
    private static class RecycleBin {
        private final SparseArray<java.util.List<View>> scrapViews = new SparseArray<>();
        private final SparseArray<java.util.List<View>> activeViews = new SparseArray<>();

        View getScrapView(int viewType) {
            java.util.List<View> scrap = scrapViews.get(viewType);
            if (scrap == null || scrap.isEmpty()) return null;
            return scrap.remove(scrap.size() - 1);
        }

        void addScrapView(View view, int viewType) {
            java.util.List<View> active = activeViews.get(viewType);
            if (active != null) active.remove(view);
            listOf(scrapViews, viewType).add(view);
        }

        void addActiveView(View view, int viewType) {
            listOf(activeViews, viewType).add(view);
        }

        /**
         * Drops the record of the views on screen; they leave the pager through destroyItem and
         * become scrap there.
         */
        void scrapActiveViews() {
            activeViews.clear();
        }

        private static java.util.List<View> listOf(SparseArray<java.util.List<View>> array, int viewType) {
            java.util.List<View> list = array.get(viewType);
            if (list == null) {
                list = new java.util.ArrayList<>();
                array.put(viewType, list);
            }
            return list;
        }
    }
}
