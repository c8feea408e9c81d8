package guru.gnom_dev.ui.adapters;

/**
 * Told which day (its ticks) was tapped in a week page.
 */
public interface OnCalendarClickListener {
    void onCalendarClick(Long date);
}
