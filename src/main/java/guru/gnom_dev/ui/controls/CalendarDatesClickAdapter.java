/*
 * Date-click callback whose default does nothing; mode takes one of the three CELL_CLICK
 * constants.
 */
package guru.gnom_dev.ui.controls;

import guru.gnom_dev.entities_pack.DateSynchEntity;

public class CalendarDatesClickAdapter {
    public static final Integer CELL_CLICK_HEADER=0;
    public static final Integer CELL_CLICK_BODY=1;
    public static final Integer CELL_CLICK_LONG=2;
    public void onDateClick(int mode, DateSynchEntity date) {

    }
}
