/*
 * Supplies the rows of the widget's event list. The host calls onDataSetChanged, which reloads
 * events through ScheduleSettings using the shared widget settings, and then calls getViewAt for
 * each row. Rows with an event id become tappable event lines, and rows without one become day
 * separators.
 */
package guru.gnom_dev.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;

import java.util.List;

public class TodayEventsWidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    Context context = null;
    int widgetID;
    List<BookingSynchEntity> events;

    TodayEventsWidgetListFactory(Context context, Intent intent) {
        this.context = context;
        // Without the extra, the ID falls back to INVALID_APPWIDGET_ID.
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void onCreate() {
    }

    private void loadData() {
        try {
            int days = TodayEventsWidget.getSettings().getDaysCount();
            boolean showDone = TodayEventsWidget.getSettings().isShowDone();
            boolean showAll = TodayEventsWidget.getSettings().isShowNonScheduled();
            boolean show_gc = SettingsServices.getBool("google_cal_in_widget", true);
            // The day count is clamped to at least 1, so a stored 0 still loads today. If loading
            // throws, the error is saved and the previous list, or null (which shows as zero
            // rows), is kept.
            events = ScheduleSettings.getTodayEvents(context, Math.max(1, days), showDone, show_gc, showAll);
        } catch (Exception err) {
            ErrorServices.save(err);
        }
    }

    public void onDestroy() {
    }

    public int getCount() {
        return (events == null) ? 0 : events.size();
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_today_list_item);
        try {
            // A position past the list's end yields an empty row instead of throwing.
            if (events == null || events.size() <= position) return rv;

            BookingSynchEntity event = events.get(position);

            // Rows are reused, so both branches set the visibility of every view they toggle. A
            // separator shows _monthNameInList and gets no fill-in intent, so tapping it does
            // nothing.
            if (TextUtils.isEmpty(event.id)) {
                rv.setInt(R.id.bgcolor, "setVisibility", View.GONE);
                rv.setInt(R.id.titleTextView, "setVisibility", View.GONE);
                rv.setInt(R.id.dayTextView, "setVisibility", View.VISIBLE);
                rv.setTextViewText(R.id.dayTextView, event._monthNameInList);
                rv.setInt(R.id.completeImageView, "setVisibility", View.GONE);
                rv.setInt(R.id.canceledImageView, "setVisibility", View.GONE);
                rv.setInt(R.id.employeeMarkerLayout, "setBackgroundColor", ContextCompat.getColor(context, R.color.transparent));
            } else {
                String time = event.getTimeRangeString(false);
                rv.setInt(R.id.bgcolor, "setColorFilter", event.getColor(false));
                rv.setInt(R.id.bgcolor, "setVisibility", View.VISIBLE);
                rv.setInt(R.id.titleTextView, "setVisibility", View.VISIBLE);
                rv.setInt(R.id.dayTextView, "setVisibility", View.GONE);
                rv.setFloat(R.id.titleTextView, "setTextSize", TodayEventsWidget.getSettings().getFontSizeFloat(context));
                // The space is added only when a time range exists, so an event with an empty time
                // string shows just its title.
                rv.setTextViewText(R.id.titleTextView, time + ((time.length() == 0) ? "" : " ") + event.getFullTitle(true, true));
                rv.setInt(R.id.completeImageView, "setVisibility", event.isDone() ? View.VISIBLE : View.GONE);
                rv.setInt(R.id.canceledImageView, "setVisibility", event.isCanceled() ? View.VISIBLE : View.GONE);
                rv.setInt(R.id.employeeMarkerLayout, "setBackgroundColor", event.getEmployeeColorForList(context));

                Bundle extras = new Bundle();
                extras.putString(TodayEventsWidget.CLICKED_EVENT, event.id);
                // The "gc" marker flags entries that come from Google Calendar; onReceive stores
                // it with the id as a startup parameter.
                extras.putString(TodayEventsWidget.CLICKED_EVENT_PARAM, event.isOriginalGoogleCalEvent() ? "gc" : "");

                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.bgcolor, fillInIntent);
            }
        } catch (Exception err) {
            ErrorServices.save(err);
        }
        return rv;
    }

    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        // Row position serves as the item ID.
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void onDataSetChanged() {
        loadData();
    }
}
