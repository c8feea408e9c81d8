/*
 * Home-screen widget whose whole surface sends a click broadcast back to this provider, but only
 * once the current account is authenticated. onReceive turns that click into a client-from-call
 * startup parameter and launches StartGnomActivity in a new task. onUpdate builds each instance's
 * RemoteViews on a background thread through buildUpdate, which attaches the click handler only
 * when AccountUtils.checkCurrentAuth passes. After any broadcast that carries extras, onReceive
 * refreshes every instance of this provider.
 */
package guru.gnom_dev.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.StartGnomActivity;

public class ClientFromCallWidget extends AppWidgetProvider {
	 final String LOG_TAG = "myLogs";
	 /**
	  * Action of the click broadcast. onReceive matches it case-insensitively.
	  */
	 public static String ACTION_WIDGET_CREATE_CLIENT_ACTION = "guru.gnom_dev.CreateClientWidget.ACTION";
	 static final String CLICKED_EVENT="clicked_event";
	 static final String CLICKED_EVENT_PARAM="clicked_event_param";
	 
	 /**
	  * Serves as the broadcast target in setButtonClickIntent and as the ComponentName used in
	  * onReceive to find all instances.
	  */
	 Class<?> classObj = ClientFromCallWidget.class;
	 int layoutId= R.layout.widget_createclient;
	 
	 @Override
	 public void onEnabled(Context context) {
	   super.onEnabled(context);// Enter relevant functionality for when the first widget is created
		 TrackUtils.onActionSpecial(this, "onEnabled");
	 }
	 
	 @Override
	 public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
	      final int[] appWidgetIds) {

		 // Views are built in a background thread
		 new Thread(() -> {
			final int N = appWidgetIds.length;
			 for (int i = 0; i < N; i++) {
			   int appWidgetId = appWidgetIds[i];
			   // buildUpdate already pushes the views itself, so each instance receives the same
			   // RemoteViews twice. The work runs off the calling thread, so onUpdate returns
			   // before it finishes.
			   appWidgetManager.updateAppWidget(appWidgetId, buildUpdate(context, appWidgetId, appWidgetManager));
			 }
		 }).start();

	   super.onUpdate(context, appWidgetManager, appWidgetIds);
	 }
	 
	 public RemoteViews buildUpdate(final Context context, final int appWidgetId, final AppWidgetManager appWidgetManager){
		 final RemoteViews widgetView = new RemoteViews(context.getPackageName(), layoutId);

		 // Without authentication the layout is shown with no click handler, and taps do nothing
		 // until an update that runs after sign-in.
		 if (AccountUtils.checkCurrentAuth()) {
			 initCommandButtons(context, widgetView, appWidgetId);
		 }
		 appWidgetManager.updateAppWidget(appWidgetId, widgetView);
		 return widgetView;
	 }

	private void initCommandButtons(final Context context, final RemoteViews widgetView, final int appWidgetId) {
		setButtonClickIntent(context, widgetView, appWidgetId, R.id.parentLayout, ACTION_WIDGET_CREATE_CLIENT_ACTION);
	}


	 @Override
	 public void onReceive(Context context, Intent intent) {
	   // The base class first routes the framework's own widget broadcasts (update, deleted,
	   // enabled, disabled) to the matching callbacks.
	   super.onReceive(context, intent);
	   
	   // Click broadcasts always carry EXTRA_APPWIDGET_ID, so their extras are non-null.
	   // Broadcasts without extras stop here and trigger no refresh.
	   if (intent.getExtras()==null||context==null)
		   return;
	   final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

	///////////////////////////////// Добавление нового клиента ////////////////////////
	   if (ACTION_WIDGET_CREATE_CLIENT_ACTION.equalsIgnoreCase(intent.getAction())){
		   // The parameter is stored before the launch, so it is already present when
		   // StartGnomActivity starts.
		   ExtendedPreferences.setStartupParameters("START_TYPE_CLIENT_FROM_CALL", "");
		   
		   final Intent activityIntent = new Intent(context, StartGnomActivity.class);
		   // NEW_TASK is required because a broadcast receiver's context has no task to start an
		   // activity in.
		   activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		   context.startActivity(activityIntent);
	   }
		   
		   // Refreshes every instance of this provider class, not only the one that was tapped.
		   ComponentName thisWidget = new ComponentName(context.getPackageName(), classObj.getName());
		   int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	
	   // обновляем виджеты
	   onUpdate(context, appWidgetManager, appWidgetIds);
	 }

	private void setButtonClickIntent(final Context context, final RemoteViews widgetView, final int appWidgetId, final int buttonResId, final String actionReceiverClassIntent) {
		final Intent buttonIntent = new Intent(context, classObj);
		buttonIntent.setAction(actionReceiverClassIntent);
		buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The request code 0 is shared by all buttons. The system treats intents that differ only
		// in extras as the same PendingIntent, so only the action keeps two buttons apart.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PhoneUtils.getPendingIntentMutable(0));
		widgetView.setOnClickPendingIntent(buttonResId, actionPendingIntent);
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
