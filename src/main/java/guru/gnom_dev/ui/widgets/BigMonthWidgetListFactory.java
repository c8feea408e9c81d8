/*
 * Supplies the event rows shown under the month widget's grid. onDataSetChanged picks the events
 * by the command stored under WIDGET_COMMAND_BUTTON: the widget's tasks, today's events, or the
 * events of the selected day. getViewAt turns each event into a row. Each row has a title in the
 * event's colour, done and cancelled icons, and alternating backgrounds. A fill-in intent carries
 * the event id.
 */
package guru.gnom_dev.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.List;

/**
 * Supplies the event list items of the big month widget.
 */
@SuppressWarnings("deprecation")
public class BigMonthWidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    Context context;
    int widgetID;

    /**
     * Null until the first onDataSetChanged. If the stored action matches none of the three known
     * commands, the previous list is kept.
     */
    List<BookingSynchEntity> events;

    BigMonthWidgetListFactory(Context context, Intent intent) {
        this.context = context;
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Returns the number of loaded events.
     */
    @Override
    public int getCount() {
        return events == null ? 0 : events.size();
    }

    /**
     * Used to give loading view until the data loads completely.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    /**
     * Specifies the layout of each list item.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_bigmonth_list_item);
        if (events != null && events.size() > position) {
            BookingSynchEntity item = events.get(position);

            rv.setTextViewText(R.id.titleTextView, item.getFullTitle(true, false));

            // An event that uses the default event colour shows in the normal day text colour. Any
            // other colour is applied as is.
            int color = item.getColor(false);
            rv.setInt(R.id.titleTextView, "setTextColor",
                    SettingsServices.getDefaultEventColor() == color ?
                            ContextCompat.getColor(context, R.color.calendar_text_day_main) : color);

            rv.setInt(R.id.completeImageView, "setVisibility", item.isDone() ? View.VISIBLE : View.GONE);
            rv.setInt(R.id.canceledImageView, "setVisibility", item.isCanceled() ? View.VISIBLE : View.GONE);

            // Even positions use the main background and odd ones the white panel, giving striped
            // rows.
            rv.setInt(R.id.parentLayout, "setBackgroundColor", ContextCompat.getColor(context,
                    (position % 2 == 0 ? R.color.background_main_main : R.color.background_white_panel_main)));

            Bundle extras = new Bundle();
            extras.putString("clicked_event", item.id);
            // The extra is "gc" when isOriginalGoogleCalEvent is true and empty otherwise, so the
            // click handler can tell the two kinds apart.
            extras.putString("clicked_event_param", item.isOriginalGoogleCalEvent() ? "gc" : "");
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.parentLayout, fillInIntent);
        }
        return rv;
    }

    /**
     * Just return 1 or you can return the count of view types you have.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * @return true, the same id always refers to the same object.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Reloads the events when the widget data changes.
     */
    @Override
    public void onDataSetChanged() {
        loadData();
    }

    private void loadData() {
        DateUtils.resetDayStarts();
        String defaltAction = MonthWidgetBase.ACTION_WIDGET_RECEIVER_TASKS;
        // If no command has been stored, the tasks list is shown.
        String action = ExtendedPreferences.get("WIDGET_COMMAND_BUTTON", defaltAction);
        int[] ids = ChildAccountEntity.getSelectedAsArray();
        boolean googleCalendars = SettingsServices.getBool(
                "google_cal_in_widget", true);
        if (MonthWidgetBase.ACTION_WIDGET_RECEIVER_TASKS.equals(action)) {
            events = new BookingServices().getTodayWidgetTasks(true, 200);
        } else if (MonthWidgetBase.ACTION_WIDGET_RECEIVER_TODAY.equals(action)) {
            // ScheduleSettings is prepared for the first selected employee before getDayEvents is
            // called.
            ScheduleSettings.getInstance(ChildAccountEntity.getSelectedFirstEmployee());
            events = ScheduleSettings.getDayEvents(DateUtils.getTodayStart(),
                    googleCalendars, ids);
        } else if (MonthWidgetBase.ACTION_WIDGET_RECEIVER_NONE.equals(action)) {
            int day = ExtendedPreferences.getInt("guru.gnom_dev.ActionReceiverWidget.SELECTED_DAY", -1);
            long lastSelection = ExtendedPreferences.getLong("guru.gnom_dev.ActionReceiverWidget.SELECTED_DAY_CHANGED", 0);
            // the selected day falls back to today after two hours
            if (day == -1 || System.currentTimeMillis() - lastSelection > 7200000L) {
                day = DateUtils.getTodayId();
                ExtendedPreferences.setInt("guru.gnom_dev.ActionReceiverWidget.SELECTED_DAY", day);
            }
            ScheduleSettings.getInstance(ChildAccountEntity.getSelectedFirstEmployee());
            events = ScheduleSettings.getDayEvents(DateUtils.convertDayIdToTicks(day),
                    googleCalendars, ids);
        }
    }
}
