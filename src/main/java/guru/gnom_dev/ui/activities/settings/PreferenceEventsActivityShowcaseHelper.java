/*
 * Drives the guided tour for an events settings screen. On the "create" checkpoint it starts the
 * "events_setup_settings1#" showcase after half a second, and it maps tour keys to views. Errors
 * while scheduling the tour are stored through ErrorServices.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.showview.ShowcaseHelperBase;

import java.util.ArrayList;

import rx.exceptions.OnErrorNotImplementedException;

public class PreferenceEventsActivityShowcaseHelper extends ShowcaseHelperBase {

    @Override
    public void checkPoint(final Activity context, String action, Object[] data) {
        super.checkPoint(context, action, data);
        try {
            switch (action) {
                case "create":
                    // new Handler() uses the calling thread's Looper, so checkPoint must run on a
                    // thread that has one; the tour starts 500 ms later.
                    new Handler().postDelayed(() -> startShowcase(context, "events_setup_settings1#"), 500);
                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity context, String tag) {
        switch (tag) {
            case "item_fields":
                // Returns the first view tagged "item_fields" under theParentLayout, or null when
                // there is none.
                ArrayList<View> views = GUIUtils.getViewsByTag((ViewGroup)context.findViewById(R.id.theParentLayout), "item_fields");
                if (views.size() > 0) {
                    return views.get(0);
                } else
                    return null;
            default:
                // Any key other than "item_fields" throws OnErrorNotImplementedException.
                throw new OnErrorNotImplementedException("Unknown showcase key " + tag,new Throwable());
        }
    }
}
