/*
 * Collapsible header for one day's group in the event list, holding a title, a day id, an expanded
 * flag and a mutable list of child items. Children come either as booking entities, each wrapped
 * as a child event tagged with this header's id, or as ready-made items. The id is created lazily
 * once and then stays fixed.
 */
package guru.gnom_dev.ui.fragments;

import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CalendarEventListFragmentItemGroupHeader extends CalendarEventListFragmentItem {

    private String _id;
    private final String title;
    private boolean expanded;
    private List<CalendarEventListFragmentItem> children = new ArrayList<>();

    public CalendarEventListFragmentItemGroupHeader(String title, int dayId) {
        super(TYPE_GROUP_HEADER);
        this.title = title;
        setDayId(dayId);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Calling getId here makes sure the header's id exists, so every child gets the same parent
     * id.
     */
    public void addChildren(List<BookingSynchEntity> eventsFromDayGroup) {
        for (BookingSynchEntity entity : eventsFromDayGroup) {
            children.add(new CalendarEventListFragmentItemChildEvent(entity, getId()));
        }
    }

    @Override
    protected synchronized String getId() {
        if (_id == null) {
            _id = MathUtils.getNewUUID();
        }
        return _id;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Returns the backing list itself, so changes made by the caller show up in this header.
     */
    public List<CalendarEventListFragmentItem> getChildren() {
        return children;
    }

    public synchronized void addChildren(Collection<? extends CalendarEventListFragmentItem> list) {
        children.addAll(list);
    }

    public synchronized void removeChildren(Collection<? extends CalendarEventListFragmentItem> list) {
        for (CalendarEventListFragmentItem item : list) {
            children.remove(item);
        }
    }

    public synchronized void removeAllChildren() {
        children.clear();
    }
}
