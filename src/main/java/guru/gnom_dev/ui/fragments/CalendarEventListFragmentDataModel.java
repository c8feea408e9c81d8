/*
 * Builds the flat row list for the calendar event list and loads it in packs. Bookings from
 * BookingServices, plus Google Calendar events when that setting is on, are split by day and
 * grouped per day by the "calendar_list_grouping" preference. They become event rows, group
 * headers and month headers, with an optional "show more" button at the top and a placeholder kept
 * last. loadFirstDataSet must run first: it clears everything and stores the employee selection,
 * completed flag, start ticks and counts that loadNextDataPack reuses to append the next packSize
 * bookings.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.GoogleCalendarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarEventListFragmentDataModel {
    /**
     * Static and synchronized, so all instances share one map, and clear() empties it for all of
     * them. Keys are booking ids for single rows and header ids for groups.
     */
    private static final Map<String, CalendarEventListFragmentItem> itemsHash = Collections.synchronizedMap(new HashMap<>());
    private List<CalendarEventListFragmentItem> listToShow = null;
    /**
     * Sentinel grouping value: every event gets its own row.
     */
    public static final int GROUPING_TYPE_NONE = -100000;
    /**
     * Ids of Google events already appended, so packs with overlapping time ranges add each one
     * only once.
     */
    private HashMap<String, BookingSynchEntity> googleEventsHash = new HashMap<>();
    private boolean showLoadButton;
    /**
     * Number of database bookings fetched so far; it is the offset for the next pack.
     */
    private int loadedDbBookingsCount = 0;
    private int packSize;
    private int[] lastLoadedEmployeeIds;
    private boolean showCompletedEvents;
    private long loadStartTicks;
    /**
     * After the first load this is the day start of the last booking; after later packs it is that
     * booking's start. It marks the start of the next Google event range.
     */
    private long loadedUntil;

    public void clear() {
        itemsHash.clear();
        googleEventsHash.clear();
        // Goes through getShowList so clear works even before any list exists.
        getShowList().clear();
    }

    public synchronized List<CalendarEventListFragmentItem> getShowList() {
        if (listToShow == null) {
            listToShow = new ArrayList<>();
        }
        return listToShow;
    }


    public boolean isEmpty() {
        return listToShow.isEmpty();
    }

    /**
     * @return list position of event for nearest date >=dayID
     */
    public int getPositionForTicks(int dayId) {
        // Returns the first event, child or group-header row (types up to TYPE_GROUP_HEADER) whose
        // day is on or after dayId. Rows [month header, event day 100, event day 105] with dayId
        // 103 give 2. With no match it returns the last index, or -1 for an empty list.
        for (int i = 0; i < getShowList().size(); i++) {
            if (getShowList().get(i).getItemType() <= CalendarEventListFragmentItem.TYPE_GROUP_HEADER && getShowList().get(i).getDayId() >= dayId)
                return i;
        }
        return getShowList().size() - 1;
    }

    // need to remove virtual events of long multi days events
    private void removeVirtualFewDaysEvents(ArrayList<CalendarEventListFragmentItem> eventsToShow) {
        for (int i = eventsToShow.size() - 1; i >= 0; i--) {
            if (getShowList().get(i).getItemType() == CalendarEventListFragmentItem.TYPE_EVENT || getShowList().get(i).getItemType() == CalendarEventListFragmentItem.TYPE_CHILD_EVENT)
                if (((CalendarEventListFragmentItemEvent) eventsToShow.get(i)).getEvent()._fewDaysVirtuaInList) {
                    eventsToShow.remove(i);
                }

        }
    }

    private void appendEvents(final Context context, final List<BookingSynchEntity> events, long startTicks, long endTicks) {
        // A null or empty pack adds nothing, not even Google events.
        if (events != null && !events.isEmpty()) {
            addGoogleEvents(context, events, startTicks, endTicks);
            // the bottom placeholder is taken off and appended again after the new items
            List<CalendarEventListFragmentItem> items = getShowList();
            // The placeholder is removed first, so the last remaining row is a real item whose
            // month seeds the new rows.
            CalendarEventListFragmentItem dummyItem = removeBottomPlaceHolder(items);
            // The one-element array carries the last month across packs, so a month header is
            // added only when the month changes; -1 for an empty list forces the first header.
            List<CalendarEventListFragmentItem> itemsToShow = buildListFragmentItemsFromBookings(context, events, new int[]{items.isEmpty() ? -1 : DateUtils.getYearMonthFromId(items.get(items.size() - 1).getDayId())});
            // The button is only added at the top of a list that starts empty.
            if (items.isEmpty() && showLoadButton)
                items.add(new CalendarEventListFragmentItemButton(context.getString(R.string.show_more)));
            items.addAll(itemsToShow);
            items.add(dummyItem == null ? new CalendarEventListFragmentItemDummyPlaceholder() : dummyItem);
        }
    }

    private CalendarEventListFragmentItem removeBottomPlaceHolder(List<CalendarEventListFragmentItem> items) {
        if (!items.isEmpty()) {
            CalendarEventListFragmentItem last = items.get(items.size() - 1);
            if (last.getItemType() == CalendarEventListFragmentItem.TYPE_DUMMY_PLACE_HOLDER) {
                items.remove(last);
                return last;
            }
        }
        return null;
    }

    private void resetPreparedData() {
    }

    /**
     * @param lastMonthHolder - array of one item will be used only to hold lastMonth, not for output
     */
    private synchronized List<CalendarEventListFragmentItem> buildListFragmentItemsFromBookings(final Context context, final List<BookingSynchEntity> selectedEvents, final int[] lastMonthHolder) {
        resetPreparedData();
        List<CalendarEventListFragmentItem> eventsToShow = new ArrayList<>();
        final int groupBy = DeviceBasedPreferences.getInt("calendar_list_grouping", GROUPING_TYPE_NONE);

        BookingServices.sortEventsDaily(selectedEvents, (dayTicks, events) -> {
            int dayId = DateUtils.getDayId(dayTicks);

            List<Pair<String, List<BookingSynchEntity>>> eventsGolups = groupListItems(context, dayTicks, events, groupBy);

            for (int i = 0; i < eventsGolups.size(); i++) {
                List<BookingSynchEntity> eventListByTitle = eventsGolups.get(i).second;

                CalendarEventListFragmentItem item;
                if (eventListByTitle.size() == 1) {
                    item = new CalendarEventListFragmentItemEvent(eventListByTitle.get(0));
                    itemsHash.put(eventListByTitle.get(0).id, item);
                } else {
                    item = new CalendarEventListFragmentItemGroupHeader(eventsGolups.get(i).first, dayId);
                    ((CalendarEventListFragmentItemGroupHeader) item).addChildren(eventListByTitle);
                    itemsHash.put(item.getId(), item);
                }

                // Only the first row of each day shows the date, and a month header goes before it
                // when the previous day fell in another month.
                if (i == 0) {
                    item.setShowDate(true);

                    int yearMonthOfEvent = DateUtils.getYearMonthFromId(dayId);
                    int monthOfEvent = DateUtils.getMonthFromId(dayId);

                    if (lastMonthHolder[0] != yearMonthOfEvent) {
                        String monthName = DateUtils.getMonthName(monthOfEvent) + ", " + DateUtils.getYear(dayTicks);
                        lastMonthHolder[0] = yearMonthOfEvent;
                        eventsToShow.add(new CalendarEventListFragmentItemMonthHeader(monthName));
                    }
                }
                item.setDayId(dayId);
                eventsToShow.add(item);
            }
        });
        return eventsToShow;
    }

    /**
     * NONE gives one single-event group per event, and -3 puts the whole day into one group titled
     * with the date. For -14, -11, -12, -1 and -2, events are sorted by key and split into runs of
     * equal keys. Any other value returns no groups, so that day adds no rows.
     */
    private List<Pair<String, List<BookingSynchEntity>>> groupListItems(Context context, Long dayTicks, List<BookingSynchEntity> events, int groupBy) {

        List<Pair<String, List<BookingSynchEntity>>> resultList = new ArrayList<>();

        List<BookingSynchEntity> eventListByTitle = null;
        if (groupBy == GROUPING_TYPE_NONE) {
            for (BookingSynchEntity event : events)
                resultList.add(new Pair<>(null, Collections.singletonList(event)));
        } else if (groupBy == -3)
            resultList.add(new Pair<>(DateUtils.toNoYearDateString(dayTicks, false), events));
        else if (groupBy == -14
                || groupBy == -11
                || groupBy == -12
                || groupBy == -1
                || groupBy == -2) {

            // Sorts the caller's list in place.
            events.sort((o1, o2) -> {
                String key1 = getEventGroupKeyValue(o1, groupBy);
                String key2 = getEventGroupKeyValue(o2, groupBy);
                return key1.compareTo(key2);
            });

            String groupKey = "@#NONE@#";
            for (BookingSynchEntity booking : events) {
                String key = getEventGroupKeyValue(booking, groupBy);
                // The null check makes the first booking open a group even if its key equals the
                // starting marker.
                if (!TextUtils.equals(groupKey, key) || eventListByTitle == null) {
                    eventListByTitle = new ArrayList<>();
                    resultList.add(new Pair<>(getEventGroupKeyText(context, booking, groupBy), eventListByTitle));
                }
                groupKey = key;
                eventListByTitle.add(booking);
            }
        }

        return resultList;
    }

    /**
     * The header text is a color name for -11 and employee names for -14; for other types it is
     * the raw key.
     */
    private String getEventGroupKeyText(Context context, BookingSynchEntity event, int groupBy) {
        if (groupBy == -11)
            return ColorEntity.getTextByColor(context, event.getColor());
        if (groupBy == -14)
            return ChildAccountEntity.getNamesListText(event.getEmployeeList());
        return getEventGroupKeyValue(event, groupBy);
    }

    /**
     * Any lookup failure, such as a missing creator account, is printed and leaves result null. A
     * null or empty result becomes "", so the comparator never sees null and keyless bookings sort
     * first, together.
     */
    private String getEventGroupKeyValue(BookingSynchEntity booking, int groupBy) {
        String result = null;
        try {
            if (groupBy == -14)
                result = booking.employeeIds;
            else if (groupBy == -11)
                result = "" + ColorEntity.getPositionByColor(booking.getColor());
            else if (groupBy == -12)
                result = ChildAccountEntity.get(booking.creatorId).getTitle();
            else if (groupBy == -1)
                result = booking.title;
            else if (groupBy == -2)
                result = booking.result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(result))
            result = "";
        return result;
    }

    public boolean refreshEvent(BookingSynchEntity event) {
        return false;
    }

    public int[] update(CalendarEventListFragmentItem item) {
        // The header's children are always removed first, then put back right after the header
        // only if it is expanded. The returned range is {position, position + children}; a header
        // at 4 with 3 children gives {4, 7}. Other row types return null.
        if (item.getItemType() == CalendarEventListFragmentItem.TYPE_GROUP_HEADER) {
            CalendarEventListFragmentItemGroupHeader groupHeader = (CalendarEventListFragmentItemGroupHeader) item;
            List<CalendarEventListFragmentItem> showList = getShowList();
            int position = showList.indexOf(groupHeader);
            showList.removeAll(groupHeader.getChildren());
            if (groupHeader.isExpanded())
                showList.addAll(position + 1, groupHeader.getChildren());
            return new int[]{position, position + groupHeader.getChildren().size()};
        }
        return null;
    }

    private void addGoogleEvents(final Context context, List<BookingSynchEntity> events, long startTicks, long endTicks) {
        // Both calls to getEvents, with false and then true, run only when the setting is on. New
        // events are appended to the caller's list, so they are grouped together with the
        // bookings.
        Boolean showGoogleEvents = SettingsServices.getBool("show_google_calendar_events", false);
        if (!showGoogleEvents)
            return;
        List<BookingSynchEntity> googleEventList = GoogleCalendarHelper.getEvents(context, startTicks, endTicks, false);
        for (BookingSynchEntity event : googleEventList) {
            if (!googleEventsHash.containsKey(event.id)) {
                events.add(event);
                googleEventsHash.put(event.id, event);
            }
        }

        googleEventList = GoogleCalendarHelper.getEvents(context, startTicks, endTicks, true);
        for (BookingSynchEntity event : googleEventList) {
            if (!googleEventsHash.containsKey(event.id)) {
                events.add(event);
                googleEventsHash.put(event.id, event);
            }
        }
    }

    public void loadFirstDataSet(Context activity, String title, long loadStartTicks, boolean loadFromDbStart) {
        // Clears the shared hash too, then snapshots the settings and selection that every later
        // pack reuses.
        clear();
        lastLoadedEmployeeIds = ChildAccountEntity.getSelectedAsArray();
        this.loadStartTicks = loadStartTicks;
        showCompletedEvents = DeviceBasedPreferences.getInt("CalendarShowCompleted", 0) == 1;
        List<BookingSynchEntity> _allEvents = BookingServices.getEventStartList(loadStartTicks, packSize,
                lastLoadedEmployeeIds, showCompletedEvents, title);
        loadedDbBookingsCount = _allEvents.size();
        showLoadButton = false;
        // The load button needs three things: the load did not start at the database start, the
        // results are not empty, and the start is not before the earliest regular event.
        if (!loadFromDbStart && !_allEvents.isEmpty() && loadStartTicks >= BookingDA.getInstance().getMinStartTimeOfRegularEvent())
            showLoadButton = true;
        // With no results, loadedUntil keeps its old value; appendEvents then adds nothing.
        if (loadedDbBookingsCount > 0)
            loadedUntil = DateUtils.getDayStart(_allEvents.get(_allEvents.size() - 1).startDt);
        appendEvents(activity, _allEvents, loadStartTicks, loadedUntil);
    }

    public void setPackSize(int packSize) {
        this.packSize = packSize;
    }

    /**
     * Compares element by element, so the same ids in a different order count as changed. If
     * either array is null, it reports unchanged.
     */
    public boolean isEmployeeListNotChanged() {
        int[] selectedEmpIds = ChildAccountEntity.getSelectedAsArray();
        if (selectedEmpIds != null && lastLoadedEmployeeIds != null) {
            if (selectedEmpIds.length != lastLoadedEmployeeIds.length)
                return false;
            for (int i = 0; i < selectedEmpIds.length; i++) {
                if (selectedEmpIds[i] != lastLoadedEmployeeIds[i])
                    return false;
            }
        }
        return true;
    }

    public void loadNextDataPack(Context activity) {
        long startTicks = loadedUntil;
        // Fetches from the original start, skipping the bookings already loaded. The Google range
        // runs from the previous loadedUntil to the new last start.
        List<BookingSynchEntity> _allEvents = BookingServices.getEventList(loadStartTicks, loadedDbBookingsCount, packSize,
                lastLoadedEmployeeIds, showCompletedEvents);
        // Appends only when the list already has rows.
        if (!_allEvents.isEmpty() && !isEmpty()) {
            loadedDbBookingsCount += _allEvents.size();
            loadedUntil = _allEvents.get(_allEvents.size() - 1).startDt;
            appendEvents(activity, _allEvents, startTicks, loadedUntil);
        }
    }
}
