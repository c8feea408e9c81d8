/*
 * Placeholder list item of the dummy type whose only data is an identifier, created on first
 * request and then kept for the item's lifetime.
 */
package guru.gnom_dev.ui.fragments;

import guru.gnom_dev.misc.MathUtils;

public class CalendarEventListFragmentItemDummyPlaceholder extends CalendarEventListFragmentItem {
    private String _id;

    public CalendarEventListFragmentItemDummyPlaceholder() {
        super(TYPE_DUMMY_PLACE_HOLDER);
    }

    @Override
    protected synchronized String getId() {
        if (_id == null) {
            _id = MathUtils.getNewUUID();
        }
        return _id;
    }
}
