/*
 * Drives the on-screen tutorial for a plain reorderable list screen. When the "create" checkpoint
 * fires, it waits half a second and starts the "events_setup_settings2#" showcase only if the list
 * then holds more than three items and allows dragging. getShowcaseViewByKey maps the showcase's
 * keys to the add button or to the drag handle of a list row, and throws for any other key.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.showview.ShowcaseHelperBase;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;

import rx.exceptions.OnErrorNotImplementedException;

public class PlainListActivityShowcaseHelper extends ShowcaseHelperBase{

    private final DraggableRecyclerViewBasedActivityHelper<PlainListEntityBase> listViewHelper;

    public PlainListActivityShowcaseHelper(DraggableRecyclerViewBasedActivityHelper<PlainListEntityBase> listViewHelper) {
        this.listViewHelper = listViewHelper;
    }

    @Override
    public void checkPoint(Activity parent, String checkPointName, Object[] args) {
        super.checkPoint(parent, checkPointName, args);
        try {
            switch (checkPointName) {
                case "create": {
                    // The list size and drag checks run when the delayed task executes, not when
                    // the checkpoint fires, so they see the data as it is half a second later.
                    new Handler().postDelayed(() -> {
                        if (listViewHelper != null && listViewHelper.getDataSource() != null && listViewHelper.getDataSource().size() > 3 && listViewHelper.isDraggableItems())
                            startShowcase(parent, "events_setup_settings2#");
                    }, 500);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        switch (key){
            case "addButton": return activity.findViewById(R.id.mainActionButton);
            // Takes the drag handle from child index 1, the second row currently attached to the
            // list view.
            case "item_drag": return listViewHelper.listView.getChildAt(1).findViewById(R.id.dragger);
        }
        // Any key other than the two above ends in an exception rather than a null view.
        throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
    }
}
