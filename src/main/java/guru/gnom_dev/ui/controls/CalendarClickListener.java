/*
 * Callbacks a calendar raises to open bookings, show a context menu, create bookings over a
 * start-to-end tick range, and change date.
 */
package guru.gnom_dev.ui.controls;

import android.view.View;

import guru.gnom_dev.entities_pack.BookingSynchEntity;

import java.util.ArrayList;

public interface CalendarClickListener {
    public void onOpenBookingClick(BookingSynchEntity booking);
    public void onOpenBookingLongClick(BookingSynchEntity booking);
    /**
     * Gets the anchor view and every booking at the touched tick time.
     */
    public void onContextMenuClick( View anchorView,ArrayList<BookingSynchEntity> bookings, long ticks,int empIndex);
    public void onCreateBookingClick(long start,long end,int empIndex);
    public void onCreateBookingLongClick(long start,long end,int empIndex);
    public void onChangeDate(long ticks);
    public void dispose();
}
