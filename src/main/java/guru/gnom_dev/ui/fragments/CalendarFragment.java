/*
 * Calendar fragment adding nothing to GnomFragment beyond its own type.
 */
package guru.gnom_dev.ui.fragments;

public class CalendarFragment extends GnomFragment {
}
