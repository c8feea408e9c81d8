/*
 * Supplies the day cells of a month-grid app widget. onDataSetChanged reloads the days of the
 * month stored in preferences, or of the current month if none is stored, for the selected
 * accounts. getViewAt then builds one cell per day. It colours the number, counter, month overlay
 * and background only when PaymentLogic.canUseAppWidget allows. Every cell gets a fill-in intent
 * with its day id. Day ids hold the day in id % 100 and year * 100 + month in id / 100.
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
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BigMonthWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	
	Context context;
	int widgetID;
	
	/**
	 * Filled by loadData and read by getCount and getViewAt. It is cleared before each reload, so
	 * a null result from DatesServices leaves it empty.
	 */
	final List<DateSynchEntity> dates = new ArrayList<DateSynchEntity>();
    boolean useServices;
    private int currentMonthId;
	private boolean hideZeroCounter;

    BigMonthWidgetFactory(Context context, Intent intent) {
		this.context = context;
		widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
													AppWidgetManager.INVALID_APPWIDGET_ID);
		// Read once at construction. getCounterColor uses it to decide whether days without free
		// periods get the unavailable colour.
		useServices = SettingsServices.getBool("prefs_serv_type", false)
                        || SettingsServices.getBool("prefs_use_sells", false);
	}

    private void loadData() {
        // A stored value of 0 means no month has been chosen, so the month containing today is
        // used.
        long ticks = ExtendedPreferences.getLong(MonthWidgetBase.PREFERENCE_LAST_MONTH, 0);
        hideZeroCounter = SettingsServices.getBool("hide_0_counter", false);
        if (ticks == 0) ticks = DateUtils.getTodayStart();
        int year = DateUtils.getYear(ticks);
        int month = DateUtils.getMonth(ticks);
        // Same encoding as id / 100 of a day. getViewAt compares the two to spot days that pad the
        // grid from the previous or next month.
        currentMonthId = year * 100 + month;
        int[] ids = ChildAccountEntity.getSelectedAsArray();
        dates.clear();
        List<DateSynchEntity> data = DatesServices.getDatesForMonthCalendar(ids, year, month, false, true);
        if (data == null) return;

        dates.addAll(data);
    }

	public int getCount() {
		return dates == null ? 0 : dates.size();
	}

	public RemoteViews getLoadingView() {
		return null;
	}

	public RemoteViews getViewAt(int position)	{
		RemoteViews rv = new RemoteViews(context.getPackageName(),
                                                R.layout.widget_calendar_day);
		// A position past the end of the list still gets a blank day layout, with no text and no
		// click intent.
		if (dates != null && dates.size() > position) {

            DateSynchEntity item = dates.get(position);
            DateUtils.getTodayId();

            rv.setTextViewText(R.id.calendar_day_number, "" + item.id % 100);
            rv.setFloat(R.id.calendar_day_number, "setTextSize", getDayTextSize(context));

			// When this check fails, the cell keeps only its day number, text size and click
			// intent.
			if (PaymentLogic.canUseAppWidget(null)) {
				rv.setInt(R.id.calendar_day_number, "setTextColor",
						ContextCompat.getColor(context, item.isWorking ?
								R.color.fore_color_new_main : R.color.calendar_text_unavailable_main));

				int color = getCounterColor(item);

                int counterValue = item.getEventsCount();
                // The counter is hidden only when the hide_0_counter setting is on and the day has
                // zero events.
                if (hideZeroCounter && counterValue == 0) {
                    rv.setInt(R.id.calendar_day_counter, "setVisibility", View.GONE);
                } else {
                    rv.setInt(R.id.calendar_day_counter, "setVisibility", View.VISIBLE);
                    rv.setTextViewText(R.id.calendar_day_counter, counterValue + "");
                    rv.setInt(R.id.calendar_day_counter, "setTextColor",
                            ContextCompat.getColor(context, color));
                }

                rv.setInt(R.id.otherMonthOverlayLayout, "setVisibility",
                        item.id / 100 == currentMonthId ? View.GONE : View.VISIBLE);

                rv.setInt(R.id.pastDayOverlayLayout, "setVisibility", View.GONE);

                // A selected day takes priority over today: if the selected day is also today, it
                // gets the selection colour.
                int backgroundColor = item.id == ExtendedPreferences.getInt(
                        "guru.gnom_dev.ActionReceiverWidget.SELECTED_DAY", -1) ? R.color.calendar_selection_main :
                        item._isToday ? R.color.warning : R.color.background_main_main;
                rv.setInt(R.id.parentLayout, "setBackgroundColor", ContextCompat.getColor(context,
                        backgroundColor));
            }

			Bundle extras = new Bundle();
			extras.putInt("clicked_day_ticks", item.id);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			rv.setOnClickFillInIntent(R.id.parentLayout, fillInIntent);
		}
		return rv;
	}

    /**
     * Settings 1 to 3 pick the S1 to S3 sizes, and 0 or any other value picks the default size.
     * The pixel size is divided by the screen density, because setTextSize with a single float
     * reads its value as scaled pixels.
     */
    public static float getDayTextSize(Context context) {
        int size = SettingsServices.getInt("widget_tsize", 0);
        int dimensionId = R.dimen.widget_text_size;
        switch (size) {
            default:
            case 0: dimensionId = R.dimen.widget_text_size; break;
            case 1: dimensionId = R.dimen.widget_text_size_S1; break;
            case 2: dimensionId = R.dimen.widget_text_size_S2; break;
            case 3: dimensionId = R.dimen.widget_text_size_S3; break;
        }
        return context.getResources().getDimensionPixelSize(dimensionId) /
                context.getResources().getDisplayMetrics().density;
    }

    /**
     * Checks run in order: a day id below today's id always gets the past colour. Otherwise the
     * unavailable colour is used only when useServices is on and the day has no available periods.
     * Every other day gets the available colour.
     */
    private int getCounterColor(DateSynchEntity item) {
        return DateUtils.getTodayId() > item.id ? R.color.calendar_text_past_day_main :
                useServices && !item.hasAvailablePeriods() ? R.color.calendar_text_unavailable_main :
                R.color.calendar_text_available_main;
    }

    public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return true;
	}

    public void onCreate() {
    }

	public void onDataSetChanged() {
		loadData();
	}

	public void onDestroy() {
	}

	public long getItemId(int position) {
		return (long) position;
	}

}
