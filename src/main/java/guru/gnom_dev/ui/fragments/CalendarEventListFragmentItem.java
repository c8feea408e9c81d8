/*
 * Base row of the calendar event list: a fixed type code, a day id and a show-date flag. The
 * numeric order of the types matters, because getPositionForTicks treats types up to
 * TYPE_GROUP_HEADER as day rows.
 */
package guru.gnom_dev.ui.fragments;

public abstract class CalendarEventListFragmentItem {
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_CHILD_EVENT = 1;
    public static final int TYPE_GROUP_HEADER = 2;
    public static final int TYPE_MONTH_HEADER = 3;
    public static final int TYPE_LOAD_BUTTON = 4;
    public static final int TYPE_DUMMY_PLACE_HOLDER = 5;
    private boolean _showDate = false;
    private int type;
    private int _dayId;

    public CalendarEventListFragmentItem(int type) {
        this.type = type;
    }

    public int getItemType() {
        return type;
    }

    public boolean showDate() {
        return _showDate;
    }

    public void setShowDate(boolean showDate) {
        // which mean date will be shown in this item, during filling header
        this._showDate = showDate;
    }

    public int getDayId() {
        return _dayId;
    }

    public void setDayId(int dayId) {
        this._dayId = dayId;
    }

    /**
     * Returns -1 for rows that have no start time.
     */
    public long getStartDt() {
        return -1;
    }

    protected abstract String getId();
}
