/*
 * Month widget variant bound to the large month layout.
 */
package guru.gnom_dev.ui.widgets;

import guru.gnom_dev.R;

public class FullMonthWidget extends MonthWidgetBase {
	public FullMonthWidget() {
		super(R.layout.widget_month_big, FullMonthWidget.class);
	}
}
