/*
 * Month widget variant bound to the standard month layout resource.
 */
package guru.gnom_dev.ui.widgets;

import guru.gnom_dev.R;

public class MonthWidget extends MonthWidgetBase {
	public MonthWidget() {
		super(R.layout.widget_month, MonthWidget.class);
	}
}
