/*
 * Hands the widget host a BigMonthWidgetListFactory for the event list, built from the application
 * context and the intent.
 */
package guru.gnom_dev.ui.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class BigMonthWidgetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new BigMonthWidgetListFactory(getApplicationContext(), intent));
    }
}
