/*
 * Hands the widget host a BigMonthWidgetFactory for the day grid, built from the application
 * context and the intent.
 */
package guru.gnom_dev.ui.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressWarnings("deprecation")
public class BigMonthWidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new BigMonthWidgetFactory(getApplicationContext(), intent));
	}

}
