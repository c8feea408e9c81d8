/*
 * Drives the home-screen widget that shows today's events with open, add and settings buttons.
 * Clicks on buttons and list rows come back to onReceive as broadcasts to this provider. onReceive
 * starts the matching activity, then rebuilds every placed instance. buildUpdate builds the views:
 * it wires the buttons, writes the header, and attaches the scrollable list, whose rows are
 * supplied by TodayEventsWidgetListService. Widget options live in the nested Settings class,
 * cached in a static field and stored as JSON through SettingsServices.
 */
package guru.gnom_dev.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.StartGnomActivity;
import guru.gnom_dev.ui.activities.settings.PrefWidgetsActivity;

import org.json.JSONObject;

public class TodayEventsWidget extends AppWidgetProvider {

    /**
     * These colours and strings are loaded once, by the first onUpdate that finds
     * startButtonBackground still zero, and stay in static fields for the life of the process.
     */
    public static int startButtonBackground = 0;
    public static int startButtonBackgroundPressed = 0;
    public static String todayString, tasksString;

    final String LOG_TAG = "myLogs";
    public static String ACTION_WIDGET_TODAY_OPEN = "guru.gnom_dev.TodayWidget.OPEN";
    public static String ACTION_WIDGET_TODAY_SETTINGS = "guru.gnom_dev.TodayWidget.SETTINGS";
    public static String ACTION_WIDGET_TODAY_NEW = "guru.gnom_dev.TodayWidget.NEW";
    public static String LIST_EVENT_ON_CLICK = "guru.gnom_dev.TodayWidget.itemclick";

    /**
     * Extra keys shared with TodayEventsWidgetListFactory, which puts the event id and a "gc" or
     * empty marker into each row's fill-in intent; onReceive reads them back.
     */
    static final String CLICKED_EVENT = "clicked_event";
    static final String CLICKED_EVENT_PARAM = "clicked_event_param";

    /**
     * This layout is inflated on every update, and this receiver class is the target of all click
     * broadcasts and of the instance lookup in onReceive.
     */
    int layoutId = R.layout.widget_today;
    Class<?> classObj = TodayEventsWidget.class;

    /**
     * Holds the widget options parsed from the JSON stored under sett_widget_today. Key c is the
     * day count, d shows done events when 1, n shows non-scheduled events when 1, and f is the
     * font size step. A missing key falls back to 1 day, done hidden, non-scheduled shown and step
     * 0.
     */
    public static class Settings {
        private int daysCount;
        private boolean isShowNonScheduled;
        private boolean showDone;
        private int fontSize;

        public Settings() {
            daysCount = 1;
            isShowNonScheduled = true;
            // If the stored text is not valid JSON, the constructor throws and the empty catch
            // swallows it, so the defaults above stay.
            try {
                String json = SettingsServices.get("sett_widget_today", "");
                JSONObject jdata = new JSONObject(json);
                setDaysCount(jdata.optInt("c", 1));
                setShowDone(jdata.optInt("d", 0) == 1);
                setShowNonScheduled(jdata.optInt("n", 1) == 1);
                setFontSize(jdata.optInt("f", 0));
            } catch (Exception ex) {
            }
        }

        public int getDaysCount() {
            return daysCount;
        }

        public void setDaysCount(int daysCount) {
            this.daysCount = daysCount;
        }

        public boolean isShowDone() {
            return showDone;
        }

        public void setShowDone(boolean showDone) {
            this.showDone = showDone;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public boolean isShowNonScheduled() {
            return isShowNonScheduled;
        }

        public void setShowNonScheduled(boolean showNonScheduled) {
            isShowNonScheduled = showNonScheduled;
        }

        /**
         * Maps steps 1 to 3 onto their dimension resources, and any other value, 0 included, onto
         * the base size. It then divides the pixel size by screen density: a 24 px dimension at
         * density 2.0 gives 12.0, which the list factory passes to setTextSize.
         */
        public float getFontSizeFloat(Context context) {
            int size;
            int fontSize = getFontSize();
            switch (fontSize) {
                case 1:
                    size = R.dimen.widget_text_size_S1;
                    break;
                case 2:
                    size = R.dimen.widget_text_size_S2;
                    break;
                case 3:
                    size = R.dimen.widget_text_size_S3;
                    break;
                default:
                    size = R.dimen.widget_text_size;
            }

            return context.getResources().getDimensionPixelSize(size) / context.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Built lazily by getSettings. Volatile, so that when resetSettings sets it to null the next
     * getSettings call on any thread rereads the stored JSON.
     */
    private static volatile Settings _settings;

    public static synchronized Settings getSettings() {
        if (_settings == null) {
            _settings = new Settings();
        }
        return _settings;
    }

    public static void resetSettings() {
        _settings = null;
    }

    /**
     * Writes only values that differ from the constructor's defaults. Example: 3 days with done
     * events shown and the default font saves {"c":3,"d":1}. A day count of 0 or less is not
     * written and reads back as 1.
     */
    public static void saveSettings() {
        try {
            Settings settings = getSettings();
            JSONObject jdata = new JSONObject();
            int avalue = settings.getDaysCount();
            if (avalue > 1) jdata.put("c", avalue);
            if (settings.isShowDone()) jdata.put("d", 1);
            if (!settings.isShowNonScheduled()) jdata.put("n", 0);
            avalue = settings.getFontSize();
            if (avalue > 0) jdata.put("f", avalue);
            SettingsServices.set("sett_widget_today", jdata.toString());
        } catch (Exception e) {
        }
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
        TrackUtils.onActionSpecial(this, "onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (startButtonBackground == 0) {
            startButtonBackground = ContextCompat.getColor(context, R.color.apptheme_opaq_color);
            startButtonBackgroundPressed = ContextCompat.getColor(context, R.color.button_default_bgcolor);
            todayString = context.getString(R.string.today);
            tasksString = context.getString(R.string.tasks);
        }

        // Views are built on a new thread, off the main thread that delivers broadcasts. Each ID
        // is pushed once inside buildUpdate and again here with the returned views.
        new Thread(() -> {
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetID = appWidgetIds[i];
                appWidgetManager.updateAppWidget(appWidgetID,
                        buildUpdate(context, appWidgetID, appWidgetManager));
            }
        }).start();

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Buttons are always wired and the header always shows the date, but the list adapter is
     * attached only when AccountUtils reports a current authentication. The two notify calls make
     * the list factory's onDataSetChanged reload its events.
     */
    public RemoteViews buildUpdate(Context context, int appWidgetID, AppWidgetManager appWidgetManager) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);

        initCommandButtons(context, widgetView, appWidgetID);
        boolean currentAuth = AccountUtils.checkCurrentAuth();
        updateHeader(context, widgetView, currentAuth);
        if (currentAuth) {
            initList(context, widgetView, appWidgetID);
        }

        appWidgetManager.updateAppWidget(appWidgetID, widgetView);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetID, R.id.daysGridView);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetID, R.id.eventsListView);

        return widgetView;
    }

    private void initCommandButtons(Context context, RemoteViews rv, int appWidgetID) {
        setButtonClickIntent(context, rv, appWidgetID, R.id.headLayout, ACTION_WIDGET_TODAY_OPEN);
        setButtonClickIntent(context, rv, appWidgetID, R.id.addButton, ACTION_WIDGET_TODAY_NEW);
        setButtonClickIntent(context, rv, appWidgetID, R.id.settingsButton, ACTION_WIDGET_TODAY_SETTINGS);
    }

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Broadcasts without extras stop here after the base class has handled them. Button
        // intents carry the widget ID and row taps carry fill-in extras, so both pass.
        if (intent.getExtras() == null) return;
        if (context == null) return;

        // A row tap stores the event id and its marker as startup parameters before launching the
        // main activity, so the activity can find them when it starts.
        if (intent.getAction().equalsIgnoreCase(LIST_EVENT_ON_CLICK)) {
            String idEvent = intent.getStringExtra(CLICKED_EVENT);
            if (idEvent != null) {
                ExtendedPreferences.setStartupParameters("START_TYPE_EVENT", idEvent, intent.getStringExtra(CLICKED_EVENT_PARAM));
                Intent startIntent = new Intent(context, StartGnomActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                context.startActivity(startIntent);
            }
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_TODAY_OPEN)) {
            Intent startIntent = new Intent(context, StartGnomActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(startIntent);
        }

        if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_TODAY_SETTINGS)) {
            // The type extra tells the settings screen which widget's options to edit.
            Intent settingsIntent = new Intent(context, PrefWidgetsActivity.class);
            settingsIntent.putExtra("type", ACTION_WIDGET_TODAY_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_TODAY_NEW)) {
            ExtendedPreferences.setStartupParameters("START_TYPE_TASKS_NEW", "0");
            Intent startIntent = new Intent(context, StartGnomActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(startIntent);
        }

        // Every broadcast that passes the checks ends by rebuilding all placed instances of this
        // provider, so changed settings or login state show up after any tap.
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, classObj)));
    }

    private void initList(Context context, RemoteViews widgetView, int appWidgetID) {
        Intent serviceIntent = new Intent(context, TodayEventsWidgetListService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
        // The data URI is built from the intent itself, including the widget ID. Intents that
        // differ only in extras count as equal, so without this step every widget instance would
        // share one list factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.eventsListView, serviceIntent);

        Intent onClickIntent = new Intent(context, classObj);
        onClickIntent.setAction(LIST_EVENT_ON_CLICK);

        // This broadcast is a template; each row's fill-in intent adds the clicked event's extras
        // to it.
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0,
                onClickIntent, PhoneUtils.getPendingIntentMutable(0));
        widgetView.setPendingIntentTemplate(R.id.eventsListView, onClickPendingIntent);
    }

    /**
     * All buttons share request code 0; their different actions are what keep their PendingIntents
     * apart.
     */
    private void setButtonClickIntent(Context context, RemoteViews rv, int appWidgetID, int viewID, String action) {
        Intent intent = new Intent(context, classObj);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PhoneUtils.getPendingIntentMutable(0));
        rv.setOnClickPendingIntent(viewID, pIntent);
    }

    private void updateHeader(Context context, RemoteViews widgetView, boolean currentAuth) {
        // When not authenticated, "!" is appended to today's date and the list is left unattached.
        String text = currentAuth? "" : "!";
        widgetView.setTextViewText(R.id.weekDayTextView, DateUtils.toWeekDayString(context, System.currentTimeMillis(), 0L));
        widgetView.setTextViewText(R.id.todayTextView, DateUtils.toNoYearDateString(System.currentTimeMillis(), false) +text);
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
}
