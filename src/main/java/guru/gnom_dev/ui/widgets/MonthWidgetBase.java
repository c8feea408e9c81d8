/*
 * Calendar widget provider shared by the month widget variants; each subclass supplies a layout
 * and its own class, and that class receives every click broadcast. onUpdate caches colors and
 * strings, then builds views on a background thread through buildUpdate. buildUpdate draws the
 * month header, wires the buttons and shades the Today/Tasks start buttons; when the account is
 * authenticated it also attaches remote adapters for the day grid and the event list. onReceive
 * turns clicks into preference changes (shown month, selected day, active start button) or into
 * app launches, then rebuilds all instances of the same class. All of this state lives in
 * ExtendedPreferences under fixed keys, so every variant reads the same values.
 */
package guru.gnom_dev.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.StartGnomActivity;

public class MonthWidgetBase extends AppWidgetProvider {
	 final String LOG_TAG = "myLogs";
	 /**
	  * Holds the first-day-of-month ticks of the month being shown. 0 means unset, and readers
	  * then fall back to the current month.
	  */
	 public static String PREFERENCE_LAST_MONTH = "guru.gnom_dev.MonthWidgetBase.LAST_MONTH_TICKS";
	 public static String LIST_EVENT_ON_CLICK="guru.gnom_dev.MonthWidgetBase.itemclick";
	 public static String ACTION_WIDGET_RECEIVER_TODAY = "guru.gnom_dev.ActionReceiverWidget.TODAY";
	 public static String ACTION_WIDGET_RECEIVER_NEW = "guru.gnom_dev.ActionReceiverWidget.NEW";
	 public static String ACTION_WIDGET_RECEIVER_TASKS = "guru.gnom_dev.ActionReceiverWidget.TASKS";
	 public static String ACTION_WIDGET_RECEIVER_NONE = "guru.gnom_dev.ActionReceiverWidget.NONE";
	 private static final String ACTION_WIDGET_RECEIVER_PREV_MONTH = "guru.gnom_dev.ActionReceiverWidget.PREV";
	 private static final String ACTION_WIDGET_RECEIVER_NEXT_MONTH = "guru.gnom_dev.ActionReceiverWidget.NEXT";
	 public static String DAY_ACTION_ON_CLICK="guru.gnom_dev.MonthWidgetBase.dayclick";
	 static final String CLICKED_EVENT="clicked_event";
	 static final String CLICKED_EVENT_PARAM="clicked_event_param";
	 static final String CLICKED_DAY_ID="clicked_day_ticks";
	 /**
	  * Preference key for the id of the selected day. A grid click's CLICKED_DAY_ID is compared
	  * against it.
	  */
	 static final String SELECTED_DAY_ID="guru.gnom_dev.ActionReceiverWidget.SELECTED_DAY";
	 /**
	  * Set to the current wall-clock millis whenever a grid tap changes the selection.
	  */
	 static final String SELECTED_DAY_ID_CHANGED="guru.gnom_dev.ActionReceiverWidget.SELECTED_DAY_CHANGED";
	 /**
	  * Preference key for the active start button. It holds ACTION_WIDGET_RECEIVER_TODAY, _TASKS
	  * or _NONE; readers default to TASKS.
	  */
	 public static final String WIDGET_START_BUTTON ="WIDGET_COMMAND_BUTTON";

	 /**
	  * The provider class that all click broadcasts are addressed to, and whose instances are
	  * refreshed after each broadcast.
	  */
	 Class<?> classObj;

	 /**
	  * Static, process-wide cache shared by all subclasses and filled on the first onUpdate. A 0
	  * here marks it as not yet loaded.
	  */
	 public static int startButtonBackground=0;
	 public static int startButtonBackgroundPressed;
	 public static int textColorDefault;
	 public static int textColorInactive;
	 public static String todayString;
	 public static String tasksString;

	 int layoutId;

	public MonthWidgetBase(final int currentLayoutId, final Class<?> nextClass) {
		layoutId = currentLayoutId;
		classObj = nextClass;
	}

	@Override
	 public void onEnabled(Context context) {
	   super.onEnabled(context);// Enter relevant functionality for when the first widget is created
		 // Runs when the first instance of this class is placed. It makes Tasks the active start
		 // button and the current month the shown month.
		 ExtendedPreferences.setBool("ShowWidgetInfoActivity.Shown", true);
		 ExtendedPreferences.set(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_TASKS);
		 ExtendedPreferences.setLong(PREFERENCE_LAST_MONTH, DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart()));
		 TrackUtils.onAction(this, "onEnabled");
	 }
	 
	@Override
	 public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
	      final int[] appWidgetIds) {
		 // Loaded on the calling thread before the worker is started, so Thread.start makes these
		 // values visible to buildUpdate.
		 if (startButtonBackground == 0) {
			 startButtonBackground = ContextCompat.getColor(context, R.color.apptheme_opaq_color);
			 startButtonBackgroundPressed = ContextCompat.getColor(context, R.color.background_dark_green);
			 textColorDefault = ContextCompat.getColor(context, R.color.btn_green_txt);
			 textColorInactive = ContextCompat.getColor(context, R.color.fore_color_descr_def_main);
			 todayString = context.getString(R.string.today);
			 tasksString = context.getString(R.string.tasks);
		 }

		 // Views are built in a background thread
			 new Thread(() -> {
				 final int N = appWidgetIds.length;
				 for (int i = 0; i < N; i++) {
					 int appWidgetId = appWidgetIds[i];
					 // Building runs off the broadcast thread because updateStartButtonsState and
					 // the adapters query events and tasks. buildUpdate also pushes the views
					 // itself, so each instance is updated twice per pass.
					 appWidgetManager.updateAppWidget(appWidgetId, buildUpdate(context, appWidgetId, appWidgetManager));
				 }
			 }).start();

	   super.onUpdate(context, appWidgetManager, appWidgetIds);
	 }
	 
	public RemoteViews buildUpdate(final Context context, final int appWidgetId, final AppWidgetManager appWidgetManager){
		 final RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);
		 // The header, the button wiring and the start-button shading are applied whether or not
		 // the account is authenticated. The day grid and event list are attached only after
		 // AccountUtils.checkCurrentAuth passes.
		 updateHeader(widgetView);
		 initCommandButtons(context, widgetView, appWidgetId);
		 updateStartButtonsState(widgetView);
		 if (AccountUtils.checkCurrentAuth()) {
			 initDays(context, widgetView, appWidgetId);
			 initList(context, widgetView, appWidgetId);

		 }
		 appWidgetManager.updateAppWidget(appWidgetId, widgetView);
		 // обновляем ListView
		 appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.daysGridView);
		 appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.eventsListView);

		 return widgetView;
	 }

	private void updateHeader(final RemoteViews widgetView) {
		final long lastMonth = ExtendedPreferences.getLong(PREFERENCE_LAST_MONTH, 0L);
		// Same fallback as changeMonth: an unset preference shows the current month without
		// storing it.
		final long monthTicks = (lastMonth == 0L ? DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart()) : lastMonth);
		 // The year is reduced modulo 100 with no padding: 2024 gives "24", 2005 gives "5".
		 final String currentMonth = DateUtils.getMonthName(DateUtils.getMonth(monthTicks)) + " " + DateUtils.getYear(monthTicks) % 100;
		widgetView.setTextViewText(R.id.monthTextView, currentMonth.toUpperCase());



		final int[] monthHeadersViews = new int[]{
		R.id.dayTitle0View,
		R.id.dayTitle1View,
		R.id.dayTitle2View,
		R.id.dayTitle3View,
		R.id.dayTitle4View,
		R.id.dayTitle5View,
		R.id.dayTitle6View
	};


		final String [] dayNamesShort =DateUtils.getWeekDayShortNames();
		// Fills exactly seven headers, so getWeekDayShortNames must return at least seven entries
		// or the loop throws ArrayIndexOutOfBoundsException.
		for (int iHeaders = 0; iHeaders < 7; iHeaders++) {
			widgetView.setTextViewText(monthHeadersViews[iHeaders], dayNamesShort[iHeaders]);

		}
	}

	/**
	 * Each button gets its own action, which keeps their PendingIntents apart under the shared
	 * request code 0.
	 */
	private void initCommandButtons(final Context context, final RemoteViews widgetView, final int appWidgetId) {
		setButtonClickIntent(context, widgetView, appWidgetId, R.id.navLeftImageView, MonthWidgetBase.ACTION_WIDGET_RECEIVER_PREV_MONTH);
		setButtonClickIntent(context, widgetView, appWidgetId, R.id.navRightImageView, MonthWidgetBase.ACTION_WIDGET_RECEIVER_NEXT_MONTH);
		setButtonClickIntent(context, widgetView, appWidgetId, R.id.todayButton, ACTION_WIDGET_RECEIVER_TODAY);
		setButtonClickIntent(context, widgetView, appWidgetId, R.id.tasksButton, ACTION_WIDGET_RECEIVER_TASKS);
		setButtonClickIntent(context, widgetView, appWidgetId, R.id.addNewImageView, ACTION_WIDGET_RECEIVER_NEW);
	}


	 @Override
	 public void onReceive(Context context, Intent intent) {
	   super.onReceive(context, intent);
	   
	   // Broadcasts without extras end here with no refresh.
	   if (intent.getExtras()==null)
		   return;
	///////////////////////////////// Нажатие на день ////////////////////////
	   if (intent.getAction().equalsIgnoreCase(DAY_ACTION_ON_CLICK)) {
		   // Tapping the day that is already selected opens the app at that day. Tapping any other
		   // day only selects it, and Today becomes the active start button only if that day is
		   // today. The stored id defaults to 0 when nothing is selected.
		   final int clickedTick = intent.getIntExtra(CLICKED_DAY_ID, -1);
		   if (clickedTick != -1) {
			   if (ExtendedPreferences.getInt(SELECTED_DAY_ID, 0)==clickedTick){
				   ExtendedPreferences.setStartupParameters("START_TYPE_MAIN", ""+clickedTick);
				   
				   final Intent activityIntent = new Intent(context, StartGnomActivity.class);
				   activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				   context.startActivity(activityIntent);
			   }else{
				   ExtendedPreferences.setInt(SELECTED_DAY_ID,clickedTick);
				   ExtendedPreferences.setLong(SELECTED_DAY_ID_CHANGED,System.currentTimeMillis());
				   ExtendedPreferences.set(WIDGET_START_BUTTON, (clickedTick == DateUtils.getTodayId()?ACTION_WIDGET_RECEIVER_TODAY:ACTION_WIDGET_RECEIVER_NONE));
			   }
		   }
	   }
	///////////////////////////////// Нажатие на элемент списка ////////////////////////
	   if (intent.getAction().equalsIgnoreCase(LIST_EVENT_ON_CLICK)){
		   // These extras come from the list item merged into the eventsListView template. Without
		   // CLICKED_EVENT nothing is launched.
		   String startUrl=intent.getStringExtra(CLICKED_EVENT);
		   String startTitle=intent.getStringExtra(CLICKED_EVENT_PARAM);
		   if (startUrl!=null) {
			   
			   ExtendedPreferences.setStartupParameters("START_TYPE_EVENT", startUrl, startTitle);
			   
			   final Intent activityIntent = new Intent(context, StartGnomActivity.class);
			   activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			   context.startActivity(activityIntent);
		   }
	   }
	///////////////////////////////// Элементы навигации ////////////////////////
	   final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		  ///////////////////////////////// ToDay ////////////////////////
	   final String startButton = ExtendedPreferences.get(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_TASKS);

	   // Today and Tasks follow a two-tap rule: a tap on an inactive button makes it active, and a
	   // tap on the already active button opens the app. A Today tap that only activates also
	   // jumps back to the current month and selects today.
	   if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_RECEIVER_TODAY)) {
	     if (ACTION_WIDGET_RECEIVER_TODAY.equals(startButton)) {
		     ExtendedPreferences.setStartupParameters("START_TYPE_MAIN", "" + DateUtils.getTodayId());
		     
		     final Intent activityIntent = new Intent(context, StartGnomActivity.class);
		     activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		     context.startActivity(activityIntent);

	     } else {
			 ExtendedPreferences.setLong(PREFERENCE_LAST_MONTH,DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart()));
			 ExtendedPreferences.setInt(SELECTED_DAY_ID, DateUtils.getTodayId());

			 ExtendedPreferences.set(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_TODAY);
	    }
	     
	///////////////////////////////// Tasks ////////////////////////
	   } else if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_RECEIVER_TASKS)) {
	     // NONE fails this check as well. After month navigation a Tasks tap therefore only
	     // re-activates Tasks, even though updateStartButtonsState draws NONE the same as Tasks.
	     if (ACTION_WIDGET_RECEIVER_TASKS.equals(startButton)) {
		     ExtendedPreferences.setStartupParameters("START_TYPE_TASKS", "0");
		     
		     final Intent activityIntent = new Intent(context, StartGnomActivity.class);
		     activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		     context.startActivity(activityIntent);

		 } else {
		     ExtendedPreferences.set(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_TASKS);
	     }
	     
	///////////////////////////////// New ////////////////////////
	   } else if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_RECEIVER_NEW)) {
	     // With Tasks active, a new task is started. Otherwise (Today or NONE) the app opens at
	     // the selected day; the -1 default here falls back to today's id.
	     if (ACTION_WIDGET_RECEIVER_TASKS.equals(ExtendedPreferences.get(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_TASKS))) {
		     ExtendedPreferences.setStartupParameters("START_TYPE_TASKS_NEW", "0");
		     
		     final Intent activityIntent = new Intent(context, StartGnomActivity.class);
		     activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		     context.startActivity(activityIntent);
	     } else {

		     final int selectedTick = ExtendedPreferences.getInt(SELECTED_DAY_ID, -1);
		     ExtendedPreferences.setStartupParameters("START_TYPE_MAIN", "" + (selectedTick == -1 ? DateUtils.getTodayId() : selectedTick));
		     
		     final Intent activityIntent = new Intent(context, StartGnomActivity.class);
		     activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		     context.startActivity(activityIntent);
	     }	     
	 //////////////////////////////////////////Перейти на предыдущий месяц////////////////////////////////
	   } else if (intent.getAction().equalsIgnoreCase(MonthWidgetBase.ACTION_WIDGET_RECEIVER_PREV_MONTH)){
				{
					// Only the shown month, and possibly the start button, change; the selected
					// day stays as it was.
					changeMonth(-1);
				}
	 //////////////////////////////////////////Перейти на следующий месяц////////////////////////////////
	   } else if (intent.getAction().equalsIgnoreCase(MonthWidgetBase.ACTION_WIDGET_RECEIVER_NEXT_MONTH)){
		    {
				changeMonth(1);
			}
	   }

		   // Runs for every broadcast that has extras, including framework ones, and rebuilds all
		   // instances of this subclass so the adapters reload with the new preferences.
		   ComponentName thisWidget = new ComponentName(context.getPackageName(), classObj.getName());
		   int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	
	   // обновляем виджеты
	   onUpdate(context, appWidgetManager, appWidgetIds);
	 }

	/**
	 * Steps the shown month by offset from the stored value, or from the current month if the
	 * value is unset. Moving off the current month sets the start button to NONE. Landing back on
	 * the current month leaves the button as it is.
	 */
	private void changeMonth(final int offset) {

		long lastMonth = ExtendedPreferences.getLong(PREFERENCE_LAST_MONTH, 0L);
		if (lastMonth == 0L) {
			lastMonth = DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart());
		}
			lastMonth = DateUtils.addMonth(lastMonth, offset);
			ExtendedPreferences.setLong(PREFERENCE_LAST_MONTH, lastMonth);
			final long todayMonthTicks = DateUtils.getFirstDayOfMonth(DateUtils.getTodayStart());
			if (lastMonth != todayMonthTicks){
				ExtendedPreferences.set(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_NONE);
			}
	}

	private void initDays(final Context context, final RemoteViews widgetView, final int appWidgetId) {
		// Адаптер сетки дней
		Intent intentListView = new Intent(context, BigMonthWidgetService.class);
		// Передаем параметры
		intentListView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Encodes the intent, including the widget id extra, into its data URI.
		// Intent.filterEquals then sees a distinct adapter intent for each widget, which extras
		// alone would not give.
		intentListView.setData(Uri.parse(intentListView.toUri(Intent.URI_INTENT_SCHEME)));
		// Создаем адаптер
		widgetView.setRemoteAdapter(R.id.daysGridView, intentListView);
		// Обработчик кликов
		Intent clickIntent = new Intent(context, classObj);
		clickIntent.setAction(DAY_ACTION_ON_CLICK);
		PendingIntent clickPI = PendingIntent
		  .getBroadcast(context, 0,
			clickIntent, PhoneUtils.getPendingIntentMutable(0));
		// This is only a template. Each grid cell has to supply CLICKED_DAY_ID through its fill-in
		// intent for onReceive to act on the tap.
		widgetView.setPendingIntentTemplate(R.id.daysGridView, clickPI);
	}


	private void initList(final Context context, final RemoteViews widgetView, final int appWidgetId) {
		// Адаптер ListView-а
		Intent intentListView = new Intent(context, BigMonthWidgetListService.class);
		// Передаем параметры
		intentListView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Same per-widget data URI as in initDays, so each widget's list adapter stays separate.
		intentListView.setData(Uri.parse(intentListView.toUri(Intent.URI_INTENT_SCHEME)));
		// Создаем адаптер
		widgetView.setRemoteAdapter(R.id.eventsListView, intentListView);
		// Обработчик кликов
		Intent clickIntent = new Intent(context, classObj);
		clickIntent.setAction(LIST_EVENT_ON_CLICK);
        PendingIntent clickPI = PendingIntent
          .getBroadcast(context, 0,
            clickIntent, PhoneUtils.getPendingIntentMutable(0));
		// Cells supply CLICKED_EVENT and CLICKED_EVENT_PARAM through fill-in intents. onReceive
		// launches only when CLICKED_EVENT is present.
		widgetView.setPendingIntentTemplate(R.id.eventsListView, clickPI);
	}

	private void setButtonClickIntent(final Context context, final RemoteViews widgetView, final int appWidgetId, final int buttonResId, final String actionReceiverClassIntent) {
		final Intent buttonIntent = new Intent(context, classObj);
		buttonIntent.setAction(actionReceiverClassIntent);
		buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PhoneUtils.getPendingIntentMutable(0));
		widgetView.setOnClickPendingIntent(buttonResId, actionPendingIntent);
	}


	private void updateStartButtonsState(final RemoteViews widgetView) {
		// 0 means the color cache in onUpdate has not been filled in this process yet, so the
		// shading and count labels are left as the layout defines them.
		if (startButtonBackgroundPressed == 0) {
			return;
		}
		final String startButton = ExtendedPreferences.get(WIDGET_START_BUTTON, ACTION_WIDGET_RECEIVER_TASKS);
		// Only TODAY highlights the Today button; both TASKS and NONE highlight Tasks.
		final boolean todayState = ACTION_WIDGET_RECEIVER_TODAY.equals(startButton);
		widgetView.setInt(R.id.todayButton, "setBackgroundColor", todayState ? startButtonBackgroundPressed : startButtonBackground);
		widgetView.setInt(R.id.goTodayImageView, "setVisibility", todayState ? View.VISIBLE : View.GONE);
		widgetView.setInt(R.id.tasksButton, "setBackgroundColor", !todayState ? startButtonBackgroundPressed : startButtonBackground);
		widgetView.setInt(R.id.goTasksImageView, "setVisibility", !todayState ? View.VISIBLE : View.GONE);


		// Appends today's event count for the first selected employee and the selected accounts.
		// For example, 3 events gives the today string followed by "(3)".
		widgetView.setTextViewText(R.id.todayTextView, todayString + "(" + ScheduleSettings.getInstance(ChildAccountEntity.getSelectedFirstEmployee()).getDayEvents(DateUtils.getTodayStart(), true, ChildAccountEntity.getSelectedAsArray()).size() + ")");
		widgetView.setInt(R.id.todayTextView, "setTextColor", todayState ? textColorDefault : textColorInactive);
		widgetView.setInt(R.id.todayImageView, "setColorFilter", todayState ? textColorDefault : textColorInactive);

		// The tasks count comes from getTodayWidgetTasks(false, 200) and is appended in the same
		// way.
		widgetView.setTextViewText(R.id.tasksTextView, tasksString + "(" + new BookingServices().getTodayWidgetTasks(false, 200).size() + ")");
		widgetView.setInt(R.id.tasksTextView, "setTextColor", !todayState ? textColorDefault : textColorInactive);
		widgetView.setInt(R.id.tasksImageView, "setColorFilter", !todayState ? textColorDefault : textColorInactive);
	}


	 @Override
	 public void onDeleted(Context context, int[] appWidgetIds) {
	   super.onDeleted(context, appWidgetIds);
	 }
	 
	 @Override
	 public void onDisabled(Context context) {
		 super.onDisabled(context);
	 }
}
