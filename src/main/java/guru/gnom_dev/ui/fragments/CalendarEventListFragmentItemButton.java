/*
 * A "load more" button row holding its title. Its id is a new UUID made on first request under a
 * lock, then kept for that row.
 */
package guru.gnom_dev.ui.fragments;

import guru.gnom_dev.misc.MathUtils;

public class CalendarEventListFragmentItemButton extends CalendarEventListFragmentItem {
    private String title;
    private String _id;

    public CalendarEventListFragmentItemButton(String title) {
        super(CalendarEventListFragmentItem.TYPE_LOAD_BUTTON);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    protected synchronized String getId() {
        if (_id == null)
            _id = MathUtils.getNewUUID();
        return _id;
    }
}
