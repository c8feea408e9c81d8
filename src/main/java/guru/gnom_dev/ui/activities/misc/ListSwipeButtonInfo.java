/*
 * Describes a button revealed by swiping a list row: its command id, icon resource, background
 * colour and side; buttonRect is not set by either constructor.
 */
package guru.gnom_dev.ui.activities.misc;

import android.graphics.RectF;

public class ListSwipeButtonInfo {
    public String commandId;
    public int imageResourceId;
    public int backColor;
    public boolean isLeft;

    public RectF buttonRect;

    public ListSwipeButtonInfo(String commandId, int imageResourceId, int backColor) {
        // Defaults isLeft to false.
        this(commandId, imageResourceId, backColor, false);
    }

    public ListSwipeButtonInfo(String commandId, int imageResourceId, int backColor, boolean isLeft) {
        this.commandId = commandId;
        this.imageResourceId = imageResourceId;
        this.backColor = backColor;
        this.isLeft = isLeft;
    }
}
