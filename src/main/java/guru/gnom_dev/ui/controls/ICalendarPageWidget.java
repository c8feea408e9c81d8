/*
 * Calendar page view contract driven by the gesture helper: it converts between screen y, scroll
 * position and time in milliseconds, reports scroll offset, heights and hidden hours, finds
 * bookings and the employee at a point, and applies zoom, scroll and redraw requests.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.view.MotionEvent;

import guru.gnom_dev.entities_pack.BookingSynchEntity;

import java.util.ArrayList;

public interface ICalendarPageWidget {
    float computeScrollPositionByTime(long millis);

    long computeTimeByScreenPosition(float y);

    long getCalendar();

    Context getContext();

    int getEmployeeIdByX(float x);

    float getHiddenHours();

    void getLocationOnScreen(int[] location);

    float getOffsetY();

    float getSсrollableHeight();

    ArrayList<BookingSynchEntity> getTargetBookingEntities(float x, float y, boolean centerOnly);

    float getWidgetHeight();

    void invalidate();

    boolean onSingleTapConfirmed(MotionEvent event, CalendarClickAdapter calendarClickListener);

    void resetHiddenHours();

    void scrollToOffset(float delta, boolean immediate);

    void scrollToTimeMillis(long millis, boolean immediate);

    void zoomTo(float zoomNew, boolean immediate);
}
