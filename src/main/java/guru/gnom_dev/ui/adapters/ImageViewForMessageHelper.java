/*
 * Image viewer helper for messages that passes the activity and panel straight to
 * ImageViewerHelper.
 */
package guru.gnom_dev.ui.adapters;

import android.view.ViewGroup;

import guru.gnom_dev.ui.activities.base.GnomActivityBase;

public class ImageViewForMessageHelper extends ImageViewerHelper {

    public ImageViewForMessageHelper(GnomActivityBase parentActivity, ViewGroup panelUp) {
        super(parentActivity, panelUp);
    }

    private void updatePanelVisibility(int newVisibility) {}

}
