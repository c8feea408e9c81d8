/*
 * An event row of type TYPE_CHILD_EVENT that also keeps the id of the group header it sits under.
 */
package guru.gnom_dev.ui.fragments;

import guru.gnom_dev.entities_pack.BookingSynchEntity;

public class CalendarEventListFragmentItemChildEvent extends CalendarEventListFragmentItemEvent {
    private String groupHeaderId;

    public CalendarEventListFragmentItemChildEvent(BookingSynchEntity item, String groupHeaderId) {
        super(TYPE_CHILD_EVENT, item);
        this.groupHeaderId = groupHeaderId;
    }

    public String getGroupHeaderId() {
        return groupHeaderId;
    }
}
