/*
 * List item wrapping one booking entity; its identity is the entity's id, so replacing the entity
 * through setEvent also changes the id the list sees.
 */
package guru.gnom_dev.ui.fragments;

import guru.gnom_dev.entities_pack.BookingSynchEntity;

public class CalendarEventListFragmentItemEvent extends CalendarEventListFragmentItem {

    private BookingSynchEntity event;

    public CalendarEventListFragmentItemEvent(BookingSynchEntity event) {
        this(TYPE_EVENT, event);
    }

    /**
     * Lets subclasses wrap an event under their own type constant.
     */
    protected CalendarEventListFragmentItemEvent(int type, BookingSynchEntity event) {
        super(type);
        this.event = event;
    }

    public BookingSynchEntity getEvent() {
        return event;
    }

    @Override
    protected String getId() {
        return event.getId();
    }

    public void setEvent(BookingSynchEntity event) {
        this.event = event;
    }
}
