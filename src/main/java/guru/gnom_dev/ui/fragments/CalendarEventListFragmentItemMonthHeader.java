/*
 * Month header item in the event list carrying a display title; its id is created on first request
 * and then reused.
 */
package guru.gnom_dev.ui.fragments;

import guru.gnom_dev.misc.MathUtils;

public class CalendarEventListFragmentItemMonthHeader extends CalendarEventListFragmentItem {
    private String _id;
    private String title;

    public CalendarEventListFragmentItemMonthHeader(String title) {
        super(TYPE_MONTH_HEADER);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Synchronized so two threads asking at the same moment still get one id.
     */
    @Override
    protected synchronized String getId() {
        if (_id == null) {
            _id = MathUtils.getNewUUID();
        }
        return _id;
    }
}
