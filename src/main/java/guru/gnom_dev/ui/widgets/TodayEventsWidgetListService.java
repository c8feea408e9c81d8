/*
 * Gives the list widget a new TodayEventsWidgetListFactory, built with the application context and
 * the intent carrying the widget ID.
 */
package guru.gnom_dev.ui.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TodayEventsWidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TodayEventsWidgetListFactory(this.getApplicationContext(), intent);
    }
}
