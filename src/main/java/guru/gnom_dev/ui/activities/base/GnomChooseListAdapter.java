/*
 * Base RecyclerView adapter for the choose list that edits the parent activity's currentValuesMap
 * directly. An entry whose "c" is 0 is removed rather than stored, and a missing "c" counts as 1.
 * Each method does nothing once the map is null.
 */
package guru.gnom_dev.ui.activities.base;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

abstract public class GnomChooseListAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected GnomChooseListActivity parent;

    public GnomChooseListAdapter(GnomChooseListActivity parent) {
        this.parent = parent;
    }

    protected void addSelectedValue(String id, JSONObject map) {
        if (map.optDouble("c", 1) == 0d)
            removeSelectedValue(id);
        else {
            if (parent.currentValuesMap == null) return;
            parent.currentValuesMap.put(id, map);
        }
    }

    protected void removeSelectedValue(String id) {
        if (parent.currentValuesMap == null) return;
        parent.currentValuesMap.remove(id);
    }

    /**
     * Returns 0 for ids with no entry, so 0 means unselected.
     */
    protected double getCountForSelected(String id) {
        if (parent.currentValuesMap == null) return 0;
        JSONObject dto = (JSONObject) parent.currentValuesMap.get(id);
        if (dto == null) return 0d;
        return dto.optDouble("c", 1d);
    }

    public void dispose() {
        parent = null;
    }
}
