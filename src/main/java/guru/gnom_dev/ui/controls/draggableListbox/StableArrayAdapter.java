/*
 * ArrayAdapter that reports stable ids taken from a map of each entity's id to its position, built
 * at construction. It draws rows through an optional child-view factory, which also receives the
 * dragging flag. Items must implement IEntity.
 */
package guru.gnom_dev.ui.controls.draggableListbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import guru.gnom_dev.entities_pack.IEntity;

import java.util.HashMap;
import java.util.List;

import rx.functions.Func4;

public class StableArrayAdapter<T> extends ArrayAdapter<T> {

    final int INVALID_ID = -1;
    HashMap<String, Integer> mIdMap = new HashMap<>();
    private Func4<Integer, T, View, Boolean, View> childViewFactory;
    private boolean isDragging;

    public StableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        rebuildMap();
    }

    public void rebuildMap() {
        mIdMap.clear();
        buildIdMap();
    }

    private void buildIdMap() {
        for (int i = 0; i < getCount(); ++i) {
            IEntity idDB = (IEntity) getItem(i);
            mIdMap.put(idDB.getId(), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions, or an id missing from the map, give -1; for items with ids "a"
        // and "b", position 1 yields 1.
        if (position < 0 || mIdMap == null || position >= mIdMap.size() || position >= getCount()) {
            return INVALID_ID;
        }
        IEntity item = (IEntity) getItem(position);
        if (item == null) {
            return INVALID_ID;
        }
        String id = item.getId();
        Integer i = mIdMap.get(id);
        if (i == null) {
            return INVALID_ID;
        }
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (childViewFactory != null) {
            // Without a factory, the recycled view is returned unchanged.
            return childViewFactory.call(position, getItem(position), convertView, isDragging);
        }
        return convertView;
    }

    @Override
    public void remove(T object) {
        super.remove(object);
        // Re-adds entries for the remaining items so their ids point at their new positions.
        buildIdMap();
    }

    public void setChildViewFactory(Func4<Integer, T, View, Boolean, View> factory) {
        childViewFactory = factory;
    }

    /**
     * Each later getView call reads this flag.
     */
    public void setDragging(boolean dragging) {
        isDragging = dragging;
    }
}
