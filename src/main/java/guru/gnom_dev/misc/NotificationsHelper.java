/*
 * Builds, posts and cancels the app's Android notifications for bookings, online orders, client
 * dates, general messages, pending outgoing messages and foreground services. Each public create
 * method first calls init, which registers the channels on Android 8 and later; it then builds
 * PendingIntents that open activities or send an ALARM_CLOSE broadcast, checks the Android 13
 * notification permission and posts under a fixed or derived id. Fixed ids sit just above
 * Integer.MIN_VALUE, and general notifications rotate through a separate id range kept in a static
 * counter. Event notifications are also recorded in a shared static map, from which
 * checkSummaryItems and showEventsSummaryItem build or remove a group summary, and order
 * notifications get their own summary once three or more are listed.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.NotificationPanelDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationPanelEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.phone.GnomBroadcastReceiver;
import guru.gnom_dev.phone.ManualSendMsgService;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.AlarmAlertActivity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.MessagesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateless utility with static members only; most entry points are synchronized on the class, so
 * builders, the id counter and the event map are changed by one thread at a time.
 */
public class NotificationsHelper {
	public final static int NOTIFICATION_ID_SYNCH_SERVICE = Integer.MIN_VALUE + 5;
	public final static int NOTIFICATION_ID_ALARM_SERVICE = Integer.MIN_VALUE + 4;
	public final static int NOTIFICATION_ID_MESSAGING_SERVICE = Integer.MIN_VALUE + 3;
	private final static int NOTIFICATION_ID_SUMMARY_ORDER = Integer.MIN_VALUE;
	public final static int NOTIFICATION_ID_SUMMARY_EVENT = Integer.MIN_VALUE + 7;
	private final static String GROUP_KEY_ORDER = "guru.gnom_dev.ORDER";
	private final static String GROUP_KEY_COMMON = "guru.gnom_dev.COMMON";
	private final static String GROUP_KEY_EVENT = "guru.gnom_dev.EVENT";
	public final static String CHANNEL_PHONECALL_SERVICE = "guru.gnom_dev.alarm";
	public final static String CHANNEL_ORDER = "Online Orders";
	public final static String CHANNEL_COMMON = "Common Information";
	public final static String CHANNEL_ALARM = "Event Alerts";
	public final static String CHANNEL_SILENT = "Low Priority";
	public final static String CHANNEL_SEND_MESSAGES = "SendMessages";
	public final static int NOTIFICATION_ID_SEND_BY_MESSENGERS = Integer.MIN_VALUE + 1;
	public final static int NOTIFICATION_ID_SEND_MESSAGES = Integer.MIN_VALUE + 10;
	public final static int NOTIFICATION_ID_PHONE_CALL_SERVICE = Integer.MIN_VALUE + 6;
	/**
	 * Set only after all channels were created on Android 8 or later, so on older versions init
	 * runs again on each call and does nothing.
	 */
	private static boolean initialized;
	/**
	 * Maps each posted event notification id to its text. The summary reads the texts, and
	 * cancelEventNotifications walks the keys to cancel and remove them.
	 */
	private static ConcurrentHashMap<Integer, String> eventNotificationIds = new ConcurrentHashMap<>();
	public final static int NOTIFICATION_ID_EVENT_ALARM = Integer.MIN_VALUE + 8;
	public final static int NOTIFICATION_ID_MATERIAL_END = Integer.MIN_VALUE + 9;
	public final static int NOTIFICATION_ID_CLIENT_DATES = Integer.MIN_VALUE + 2;

	/**
	 * Last id handed out for general notifications. The range MIN_VALUE+100 to MIN_VALUE+10000
	 * stays clear of the fixed ids MIN_VALUE to MIN_VALUE+10.
	 */
	private static int commonNotificationCurrentId = Integer.MIN_VALUE + 100;

	/**
	 * Deletes the app's channels so their user-visible settings are dropped. It then clears
	 * initialized and calls init, so the channels are created again.
	 */
	public static synchronized void reset(Context context) {
		// Failures are handed to ErrorServices.save, so a caller never sees an exception from
		// reset.
		try {
			NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNotificationManager.deleteNotificationChannel(CHANNEL_COMMON);
				mNotificationManager.deleteNotificationChannel(CHANNEL_ALARM);
				mNotificationManager.deleteNotificationChannel(CHANNEL_ORDER);
				mNotificationManager.deleteNotificationChannel(CHANNEL_SILENT);
				mNotificationManager.deleteNotificationChannel(CHANNEL_SEND_MESSAGES);
			}
			// init returns at once while initialized is true, so the channels would not be created
			// again without clearing it here.
			initialized = false;
			init(context);
		} catch (Exception e) {
			ErrorServices.save(e);
		}
	}

	/**
	 * Registers five channels, each with the user-visible name from resources: four
	 * high-importance ones with lights and vibration, and the low-importance silent channel
	 * without them. If any step throws, initialized stays false and the next call tries again.
	 */
	public static synchronized void init(Context context) {
		try {
			if (!initialized) {
				NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
				// Channels exist only from Android 8, and older versions use the builder's own
				// defaults instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ORDER, context.getString(R.string.online_booking), NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.enableLights(true);
					notificationChannel.enableVibration(true);
					mNotificationManager.createNotificationChannel(notificationChannel);

					notificationChannel = new NotificationChannel(CHANNEL_SEND_MESSAGES, context.getString(R.string.send_service_title), NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.enableLights(true);
					notificationChannel.enableVibration(true);
					mNotificationManager.createNotificationChannel(notificationChannel);

					notificationChannel = new NotificationChannel(CHANNEL_ALARM, context.getString(R.string.gnom_service_alarm_title), NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.enableLights(true);
					notificationChannel.enableVibration(true);
					mNotificationManager.createNotificationChannel(notificationChannel);

					notificationChannel = new NotificationChannel(CHANNEL_COMMON, context.getString(R.string.system), NotificationManager.IMPORTANCE_HIGH);
					notificationChannel.enableLights(true);
					notificationChannel.enableVibration(true);
					mNotificationManager.createNotificationChannel(notificationChannel);

					notificationChannel = new NotificationChannel(CHANNEL_SILENT, context.getString(R.string.change_log), NotificationManager.IMPORTANCE_LOW);
					notificationChannel.enableLights(false);
					notificationChannel.enableVibration(false);
					mNotificationManager.createNotificationChannel(notificationChannel);

					initialized = true;
				}
			}
		} catch (Exception e) {
			ErrorServices.save(e);
		}

	}

	/**
	 * Not synchronized itself; it is called only from the synchronized createCommonNotification.
	 * Trace: from the start value MIN_VALUE+100 the first id is MIN_VALUE+101, and when the
	 * counter is at MIN_VALUE+10000 the next increment exceeds the limit, so it resets and returns
	 * MIN_VALUE+100.
	 */
	private static int getCommonNotificationNextId() {
		commonNotificationCurrentId++;
		if (commonNotificationCurrentId > Integer.MIN_VALUE + 10000)
			commonNotificationCurrentId = Integer.MIN_VALUE + 100;
		return commonNotificationCurrentId;
	}

	private static Uri getSoundUri(Context context) {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}

	/**
	 * Shared base for the event, date, general and message notifications. Auto-cancel removes the
	 * notification when it is tapped, and setOnlyAlertOnce(false) lets a repost with the same id
	 * alert again.
	 */
	private synchronized static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, boolean sound) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
			.setAutoCancel(true)
			.setOnlyAlertOnce(false)
			.setSmallIcon(R.drawable.ic_logo)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo))
			.setWhen(System.currentTimeMillis());

		// A true sound flag selects only vibration and lights as defaults, and false selects
		// DEFAULT_ALL, which includes the default sound.
		b.setDefaults((sound?Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS:Notification.DEFAULT_ALL));
		return b;
	}

	/**
	 * Clears both outgoing-message notifications; they share the message channel but use separate
	 * ids.
	 */
	public static void cancelAutoMessengersNotification(Context context) {
		cancelNotification(context, NOTIFICATION_ID_SEND_BY_MESSENGERS);
		cancelNotification(context, NOTIFICATION_ID_SEND_MESSAGES);
	}

	/**
	 * Iterating a ConcurrentHashMap key set while removing from it is allowed, because its
	 * iterator is weakly consistent and throws no ConcurrentModificationException.
	 * NOTIFICATION_ID_EVENT_ALARM is never put in the map, so it is not cancelled here.
	 */
	public static synchronized void cancelEventNotifications(Context context) {
		try {
			cancelAutoMessengersNotification(context);
			for (Integer ntfid : eventNotificationIds.keySet()) {
				cancelNotification(context, ntfid);
				eventNotificationIds.remove(ntfid);
			}
			cancelNotification(context, NOTIFICATION_ID_SUMMARY_EVENT);
		} catch (Exception e) {
			ErrorServices.save(e);
		}

	}

	/**
	 * Tolerates a missing NotificationManager by doing nothing.
	 */
	public static void cancelNotification(Context context, int nid) {
		NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(nid);
		}
	}

	/**
	 * Ongoing, so the user cannot swipe it away while the service runs, and marked with the
	 * service category.
	 */
	private static Notification createServiceNotification(Context context, String channelId, String title) {
		return new NotificationCompat.Builder(context, channelId)
			.setOngoing(true)
			.setSmallIcon(R.drawable.ic_logo)
			.setContentTitle(title)
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setCategory(Notification.CATEGORY_SERVICE)
			.build();
	}

	/**
	 * Posts a notification for a booking with three targets: tapping opens EventActivity, Show
	 * opens MainActivity through a task stack, and Close sends ALARM_CLOSE to
	 * GnomBroadcastReceiver. Each carries the notification id as ntfsId.
	 */
	public static synchronized void createNotificationForEvent(Context context, String title, BookingSynchEntity booking, String text, int reason) {
		NotificationsHelper.init(context);
		try {

			// The id decides the path below: the shared alarm id gets full-screen handling, and
			// any other id is tracked for the event summary.
			int notificationId = getEventNotificationId(reason, booking);

			// Any notification already posted under this id is removed first, so the new one
			// replaces it rather than updating it.
			NotificationsHelper.cancelNotification(context, notificationId);
			Intent intent = new Intent(context, EventActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("booking", booking);
			bundle.putInt("ntfsId", notificationId);
			intent.putExtra("bookingBundle", bundle);
			final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			Intent parentIntent = new Intent(context, MainActivity.class);
			parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			bundle.putString("type", "START_TYPE_EVENT");
			bundle.putString("id", booking.id);
			bundle.putInt("ntfsId", notificationId);
			parentIntent.putExtra("mainBundle", bundle);
			stackBuilder.addNextIntentWithParentStack(parentIntent);
			// The notification id is the request code and FLAG_CANCEL_CURRENT replaces a pending
			// intent built earlier for that id, so each booking's Show action carries its own
			// extras.
			PendingIntent pparentIntent = stackBuilder.getPendingIntent(notificationId, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_CANCEL_CURRENT));

			Intent closeIntent = new Intent(context, GnomBroadcastReceiver.class);
			closeIntent.setAction("ALARM_CLOSE");
			closeIntent.putExtra("ntfsId", notificationId);
			// The same request code is used for the broadcast, which is a separate kind of
			// PendingIntent from the activity ones, so the two do not replace each other.
			PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, notificationId, closeIntent, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_CANCEL_CURRENT));

			// Reason 2 goes to the low-importance silent channel, and every other reason goes to
			// the alert channel.
			final NotificationCompat.Builder b = NotificationsHelper.getNotificationBuilder(context, reason == 2?CHANNEL_SILENT:CHANNEL_ALARM, false);
			b.setContentText(text)
				.setTicker(text)
				.setContentTitle(title)
				.addAction(R.drawable.vector_x, context.getString(R.string.action_close), closePendingIntent)
				.addAction(R.drawable.icon_arrow, context.getString(R.string.show), pparentIntent)
				.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_CANCEL_CURRENT)));
			b.setGroup(GROUP_KEY_EVENT);


			// Only per-booking ids enter the map; adding one can push the count past two, and then
			// checkSummaryItems posts the event summary.
			if (notificationId != NOTIFICATION_ID_EVENT_ALARM) {
				eventNotificationIds.put(notificationId, text);
				checkSummaryItems(context);
			} else {
				// The full-screen alarm intent is attached only while no alarm activity is shown,
				// so a second alarm does not open another window. On versions before Android 8 the
				// sound is set on the builder, because there is no channel to supply it.
				if (AlarmAlertManager.getCurrentActivity() == null) {
					b.setDefaults(Notification.DEFAULT_ALL);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
						b.setSound(getSoundUri(context));
					intent = new Intent(context, AlarmAlertActivity.class);
					intent.putExtra("id", booking.id);
					intent.putExtra("title", title);
					intent.putExtra("ntfsId", notificationId);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Request code 0 with FLAG_UPDATE_CURRENT means later alarm intents reuse this
					// PendingIntent with fresh extras.
					b.setFullScreenIntent(PendingIntent.getActivity(context, 0, intent, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT)), true);
				}
			}

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			// On Android 13 and later, posting without POST_NOTIFICATIONS is skipped and only
			// tracked. The map entry added above stays in place.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				TrackUtils.onAction("Notification", "PostNotificationError1");
				return;
			}
			notificationManager.notify(notificationId, b.build());
			TrackUtils.onAction(null, "NotificationForEvent", "text", text);
		} catch (Exception e) {
			ErrorServices.save(e);
		}
	}

	/**
	 * Reason 4 while PhoneCallService reports idle maps to one shared alarm id, so a later alarm
	 * replaces an earlier one; otherwise the booking supplies its own int id.
	 */
	private static int getEventNotificationId(int reason, BookingSynchEntity booking) {
		if (reason == 4 && PhoneCallService.isIdle())
			return NOTIFICATION_ID_EVENT_ALARM;
		return booking.getUniqueIntId();
	}

	/**
	 * Uses the fixed NOTIFICATION_ID_CLIENT_DATES, so each call replaces the previous client-date
	 * notification. The MainActivity bundle with type START_TYPE_DATES and id "0" tells the main
	 * screen what to show.
	 */
	public static synchronized void createClientDateNotification(Context context, String text) {
		NotificationsHelper.init(context);
		try {

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = new Bundle();
			bundle.putString("type", "START_TYPE_DATES");
			bundle.putString("id", "0");
			notificationIntent.putExtra("mainBundle", bundle);

			final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntentWithParentStack(notificationIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for this
			// notification and refreshes its extras on each call.
			PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT));

			Intent intentClose = new Intent(context, GnomBroadcastReceiver.class);
			intentClose.setAction("ALARM_CLOSE");
			intentClose.putExtra("ntfsId", NOTIFICATION_ID_CLIENT_DATES);
			PendingIntent pintentClose = PendingIntent.getBroadcast(context, 0, intentClose, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_CANCEL_CURRENT));

			NotificationCompat.Builder b = NotificationsHelper.getNotificationBuilder(context, CHANNEL_COMMON, false);
			b.setContentText(text)
				.setTicker(text)
				.setContentTitle(String.format(context.getString(R.string.client_date_title), ""))
				.setContentIntent(pendingIntent)
				.addAction(R.drawable.vector_x, context.getString(R.string.action_close), pintentClose);
			b.setGroup(GROUP_KEY_COMMON);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				TrackUtils.onAction("Notification", "PostNotificationError2");
				return;
			}
			notificationManager.notify(NOTIFICATION_ID_CLIENT_DATES, b.build());
			TrackUtils.onAction(null, "NotificationForDate", "text", text);
		} catch (Exception e) {
			ErrorServices.save(e);
		}
	}

	/**
	 * Takes the next id from the rotating counter, so successive calls stack up as separate
	 * notifications until the range wraps.
	 */
	public static synchronized void createCommonNotification(Context context, String title, String text, Class activityClass, Bundle bundle) {
		createCommonNotification(context, title, text, getCommonNotificationNextId(), activityClass, bundle);
	}


	/**
	 * Posts a general notification under the given id; activityClass may be null, and then tapping
	 * opens nothing and only the Close action acts.
	 */
	public static synchronized void createCommonNotification(Context context, String title, String text, int id, Class activityClass, Bundle bundle) {

		try {
			init(context);
			Intent notificationIntent = null;
			if (activityClass != null) {
				notificationIntent = new Intent(context, activityClass);
				notificationIntent.putExtra("bundle", bundle);
				// An action that changes with each call makes every Intent differ under
				// Intent.filterEquals, so PendingIntents with request code 0 do not overwrite each
				// other's bundle.
				notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
			}
			Intent intentClose = new Intent(context, GnomBroadcastReceiver.class);
			intentClose.setAction("ALARM_CLOSE");
			intentClose.putExtra("ntfsId", id);
			PendingIntent pintentClose = PendingIntent.getBroadcast(context, id, intentClose, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_CANCEL_CURRENT));

			NotificationCompat.Builder b = NotificationsHelper.getNotificationBuilder(context, CHANNEL_COMMON, false);
			b
				.setContentText(text)
				.setTicker(text)
				.setContentTitle(title)
				.addAction(R.drawable.vector_x, context.getString(R.string.action_close), pintentClose);
			if (notificationIntent != null)
				b.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT)));

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				TrackUtils.onAction("Notification", "PostNotificationError3");
				return;
			}
			notificationManager.notify(id, b.build());
			TrackUtils.onAction(null, "NotificationCommonCreated", "text", text);

		} catch (Exception e) {
			ErrorServices.save(e);
		}
	}

	/**
	 * Opens AlarmAlertActivity directly, without a notification, only when no alarm activity is
	 * showing, the reason is 4 and the device preference alarm_show_always is non-zero. Every
	 * other case falls back to createNotificationForEvent.
	 */
	public static synchronized void createAlarm(Context context, String title, String text, BookingSynchEntity booking, int vibrateReason) {
		boolean showAlwaysWindow = DeviceBasedPreferences.getInt("alarm_show_always", 0) != 0;
		Log.d("GNOM ALARM ACTIVITY", "start " + title + vibrateReason + showAlwaysWindow);
		if (AlarmAlertManager.getCurrentActivity() == null  && vibrateReason == 4 && showAlwaysWindow) {
			Log.d("GNOM ALARM ACTIVITY", "before start " + text);
			Intent intent = new Intent(context, AlarmAlertActivity.class);
			intent.putExtra("id", booking.id);
			intent.putExtra("title", title);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			Log.d("GNOM ALARM ACTIVITY", "started ");
		} else {
			try {
				createNotificationForEvent(context, title, booking, text, vibrateReason);
			} catch (Exception e) {
				ErrorServices.save(e);
			}
		}
	}

	/**
	 * Reposts the order notifications from the NotificationPanelDA store. It first clears the
	 * order summary and deleted entries, then posts one notification per stored entry under its
	 * own id, and adds an inbox summary when three or more were posted. The loop stops after 101
	 * posts.
	 */
	public static void updateOrderNotifications(Context context, ArrayList<NotificationPanelEntity> vibratedNtfs) {
		init(context);
		try {
			// Integer.MIN_VALUE is the same value as NOTIFICATION_ID_SUMMARY_ORDER; the summary is
			// rebuilt below only when enough orders remain.
			cancelNotification(context, Integer.MIN_VALUE);
			removeDeletedNotifications(context);

			List<NotificationPanelEntity> notifications = NotificationPanelDA.getInstance().getOrderNotifications();

			int orderCount = 0;
			OrderSynchEntity entity;
			for (NotificationPanelEntity no : notifications) {
				if (orderCount > 100)
					break;
				PendingIntent pendingIntent = null;

				// An entry whose order is no longer found is still posted, but with a null content
				// intent, so tapping it opens nothing.
				entity = OrderDA.getInstance().getOrderById(no.entityId);
				if (entity != null) {
					Intent notificationIntent = new Intent(context, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle bundle = new Bundle();
					// Awaiting orders open the awaiting-clients screen. Others open the main
					// screen at the order's day and pass the panel entry id as ntfId.
					if (entity.isAwaitingOrder()) {
						bundle.putString("type", "START_TYPE_AWAITING_CLIENTS");
					} else {
						bundle.putString("type", "START_TYPE_MAIN");
						bundle.putString("id", String.valueOf(DateUtils.getDayId(entity.getTicks())));
						bundle.putInt("ntfId", no.id);
					}
					notificationIntent.putExtra("mainBundle", bundle);

					final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					stackBuilder.addNextIntentWithParentStack(notificationIntent);
					// Each panel id is its own request code, so every order keeps a separate
					// pending intent.
					pendingIntent = stackBuilder.getPendingIntent(no.id, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT));
				}

				NotificationCompat.Builder n = new NotificationCompat.Builder(context, CHANNEL_ORDER)
					.setSmallIcon(R.drawable.ic_logo)
					.setContentTitle(no.title)
					.setContentText(no.text)
					.setContentIntent(pendingIntent);

				n.setGroup(GROUP_KEY_ORDER);


				// Only the first posted order may raise the full-screen alarm, and only when the
				// caller passed entries that vibrated, the order exists and the settings in
				// canUseOrderAlarm allow it.
				boolean canUseOrderAlarm = orderCount == 0 && vibratedNtfs != null && vibratedNtfs.size() > 0 && entity!=null && canUseOrderAlarm();
				if (canUseOrderAlarm) {
					if (AlarmAlertManager.getCurrentActivity() == null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
							n.setSound(getSoundUri(context));
						Intent intent = new Intent(context, AlarmAlertActivity.class);
						String alarmTitle = context.getString(R.string.alarmOrdersTitle);
						Map<String, String> extras = new HashMap<>();
						extras.put("orderIds", entity.id);
						StringBuilder idsLine = new StringBuilder();
						if (!DateUtils.isNonScheduledTicks(entity.getTicks()))
							idsLine.append(DateUtils.toShortDateTimeWithToday(context, entity.getTicks())).append(", ");
						String cName = entity.customerName;
						for (String key : extras.keySet()) {
							intent.putExtra(key, extras.get(key));
						}
						intent.putExtra("title", alarmTitle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						n.setFullScreenIntent(PendingIntent.getActivity(context, 0, intent, PhoneUtils.getPendingIntentMutable(PendingIntent.FLAG_UPDATE_CURRENT)), true);

					}
				}


				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					TrackUtils.onAction("Notification", "PostNotificationError3");
					// Returning here ends the whole method, so neither the rest of the orders nor
					// the summary is posted.
					return;
				}
				Notification notification = n.build();
				notificationManager.notify(no.id, notification);
				orderCount++;
			}

			// Three matches the threshold in checkSummaryItems, which cancels this summary when
			// fewer than three order entries remain.
			if (orderCount >= 3) {
				String title = context.getString(R.string.amount_hint) + ": " + orderCount;
				NotificationCompat.InboxStyle n = new NotificationCompat.InboxStyle()
					.setBigContentTitle(title);
				int orderLines = 0;
				for (NotificationPanelEntity no : notifications) {
					// At most 11 lines are listed before the "and more" line. With 15 entries, 11
					// lines are added and then "and more" with 15 - 11 = 4.
					if (orderLines > 10) {
						n.addLine(String.format(context.getString(R.string.and_more), "" + (notifications.size() - 11)));
						break;
					}
					n.addLine(no.text);
					orderLines++;
				}
				Notification summary = new NotificationCompat.Builder(context, CHANNEL_ORDER)
					.setContentTitle(context.getString(R.string.online_booking))
					.setContentText(title)
					.setSmallIcon(R.drawable.ic_logo)
					.setStyle(n)
					//specify which group this notification belongs to
					.setGroup(GROUP_KEY_ORDER)
					//set this notification as the summary for the group
					.setGroupSummary(true)
					.build();
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
				notificationManager.notify(NOTIFICATION_ID_SUMMARY_ORDER, summary);
			}
		} catch (Exception e) {
			ErrorServices.save(e);
		}
	}

	/**
	 * Cancels the notifications of entries marked deleted and then purges those entries from the
	 * store. The summaries are rechecked even when nothing was deleted.
	 */
	public static void removeDeletedNotifications(Context context) {
		try {
			List<NotificationPanelEntity> list = NotificationPanelDA.getInstance().getDeletedNotifications();
			if (list != null && list.size() > 0) {
				for (NotificationPanelEntity no : list) {
					cancelNotification(context, no.id);
				}
				NotificationPanelDA.getInstance().removeDeleted();
			}
			checkSummaryItems(context);
		} catch (Exception ex) {
		}
	}

	/**
	 * Order summary: it is only cancelled here and is posted by updateOrderNotifications. Event
	 * summary: it needs three or more tracked events, so with ids A and B only it is cancelled,
	 * and adding C posts it.
	 */
	private static void checkSummaryItems(Context context) {
		int orderCount = NotificationPanelDA.getInstance().getOrderNotifications().size();
		if (orderCount < 3) {
			cancelNotification(context, NOTIFICATION_ID_SUMMARY_ORDER);
		}
		if (eventNotificationIds.size() > 2) {
			showEventsSummaryItem(context);
		} else {
			cancelNotification(context, NOTIFICATION_ID_SUMMARY_EVENT);
		}
	}

	/**
	 * ConcurrentHashMap gives no iteration order, so the summary lines need not follow posting
	 * order. The summary uses the order channel but joins the event group.
	 */
	private static void showEventsSummaryItem(Context context) {
		String title = context.getString(R.string.amount_hint) + ": " + eventNotificationIds.size();
		NotificationCompat.InboxStyle n = new NotificationCompat.InboxStyle()
			.setBigContentTitle(title);
		int orderLines = 0;
		for (Integer id : eventNotificationIds.keySet()) {
			// Lists up to 101 event texts, then an "and more" line counting entries beyond 101.
			if (orderLines > 100) {
				n.addLine(String.format(context.getString(R.string.and_more), "" + (eventNotificationIds.size() - 101)));
				break;
			}
			n.addLine(eventNotificationIds.get(id));
			orderLines++;
		}
		Notification summary = new NotificationCompat.Builder(context, CHANNEL_ORDER)
			.setContentTitle(context.getString(R.string.notification) + ", " + context.getString(R.string.events))
			.setContentText(title)
			.setSmallIcon(R.drawable.ic_logo)
			.setStyle(n)
			//specify which group this notification belongs to
			.setGroup(GROUP_KEY_EVENT)
			//set this notification as the summary for the group
			.setGroupSummary(true)
			.build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			TrackUtils.onAction("Notification", "PostNotificationError4");
			return;
		}
		notificationManager.notify(NOTIFICATION_ID_SUMMARY_EVENT, summary);
	}


	/**
	 * Decides whether an incoming order may raise the full-screen alarm. Auto-accept or a disabled
	 * ob_alarm setting turns it off. Otherwise the current time must fall inside a window given as
	 * millisecond offsets from the start of today.
	 */
	private static synchronized boolean canUseOrderAlarm() {
		if (SettingsServices.getBool("online_auto_accept", false))
			return false;
		if (!SettingsServices.getBool("ob_alarm", true))
			return false;
		// Default window: 32400000 ms is 9 hours and 72000000 ms is 20 hours after today's start,
		// so without settings the alarm is allowed from 9:00 to 20:00.
		long start = SettingsServices.getLong("ob_alarm_s", 32400000L);
		long finish = SettingsServices.getLong("ob_alarm_f", 72000000L);
		if (start == finish)//empty range means always on
			return true;
		long todayStart = DateUtils.getTodayStart();
		long todayTicks = System.currentTimeMillis();
		// Both ends are inclusive. With the defaults, at 8:59 todayTicks is below todayStart +
		// 32400000, so the method falls through, tracks the values and returns false.
		if (start + todayStart <= todayTicks && finish + todayStart >= todayTicks)
			return true;
		TrackUtils.onAction("OrderNotification", "CanUseAlarm", "v", "false:" + start + ":" + todayStart + ":" + finish + ":" + todayTicks);
		return false;
	}

	/**
	 * Shows one summary notification for automatic messages that still need sending. An empty or
	 * null list, or the ntf_for_msg setting switched off, removes it instead.
	 */
	public static void createSendMessagesNotification(Context context, List<MessageSynchEntity> autoMsgs) {
		NotificationsHelper.init(context);
		if (autoMsgs == null || autoMsgs.size() == 0 ||
			!SettingsServices.getBool("ntf_for_msg", true)) {
			NotificationsHelper.cancelNotification(context, NOTIFICATION_ID_SEND_BY_MESSENGERS);
			return;
		}
		try {
			Intent intent = new Intent(context, MessagesActivity.class);
			// The current time, cast to int, serves as the request code, so each call normally
			// gets a new PendingIntent rather than reusing an earlier one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PhoneUtils.getPendingIntentMutable(0));
			ClientSynchEntity client = autoMsgs.get(0).getClient();
			String msgType, clientName = client == null ? context.getString(R.string.client) : client.name;
			// Names only the first client; with three messages the and_more text receives "2", and
			// a single message adds nothing.
			msgType = autoMsgs.size()==1?"":String.format(context.getString(R.string.and_more), "" + (autoMsgs.size() - 1));
			String message = String.format(context.getString(R.string.send_message_for), clientName, msgType);
			NotificationCompat.Builder b = NotificationsHelper.getNotificationBuilder(context, CHANNEL_SEND_MESSAGES, false);
			b
				.setContentText(message)
				.setTicker(message)
				.setContentTitle(context.getString(R.string.send_messages))
				.addAction(R.drawable.search, context.getString(R.string.check), pendingIntent)
				.setContentIntent(pendingIntent);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				TrackUtils.onAction("Notification", "PostNotificationError5");
				return;
			}
			notificationManager.notify(NOTIFICATION_ID_SEND_BY_MESSENGERS, b.build());
			TrackUtils.onAction("NotificationsHelper", "NotificationCreatedM1", "text", message);
			// Once this notification is posted, the ready-to-send one is removed, so only one of
			// the two stays visible.
			cancelNotification(context, NOTIFICATION_ID_SEND_MESSAGES);
		} catch (Exception e) {
			ErrorServices.save(e);
		}

	}

	/**
	 * Shows the manual ready-to-send notification unless the list is empty or ManualSendMsgService
	 * reports it is shown, in which case it is cancelled. A null list throws inside the try and is
	 * saved by ErrorServices.
	 */
	public static void createReadyToSendMessagesNotification(Context context, List<ClientMessageInfo> messageInfos) {
		NotificationsHelper.init(context);
		try {
			if (messageInfos.size() == 0 || ManualSendMsgService.isShown()) {
				NotificationsHelper.cancelNotification(context, NOTIFICATION_ID_SEND_MESSAGES);
				return;
			}
			Intent intent = new Intent(context, MessagesActivity.class);
			intent.putExtra("type", MessagesActivity.TYPE_TO_SEND);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PhoneUtils.getPendingIntentMutable(0));
			String clientName, msgType;
			clientName = messageInfos.get(0).clientName;
			msgType = messageInfos.size()==1?"":String.format(context.getString(R.string.and_more), "" + (messageInfos.size() - 1));
			String message = String.format(context.getString(R.string.send_message_for), clientName, msgType);
			// Passing true selects vibration and lights as defaults, without the default sound
			// that DEFAULT_ALL adds.
			NotificationCompat.Builder b = NotificationsHelper.getNotificationBuilder(context, CHANNEL_SEND_MESSAGES, true);
			b
				.setContentText(message)
				.setTicker(message)
				.setContentTitle(context.getString(R.string.messages_to_send))
				.addAction(R.drawable.search, context.getString(R.string.check), pendingIntent)
				.setContentIntent(pendingIntent);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				TrackUtils.onAction("Notification", "PostNotificationError6");
				return;
			}
			notificationManager.notify(NOTIFICATION_ID_SEND_MESSAGES, b.build());
			TrackUtils.onAction("NotificationsHelper", "NotificationCreatedM1", "text", message);

		} catch (Exception e) {
			ErrorServices.save(e);
		}

	}

	/**
	 * Puts the service in the foreground under notificationId. On Android 8 and later it registers
	 * the phone-call service channel, and its first notification uses the stored caller data as
	 * title when present, else notificationTitle. Older versions start with an empty Notification.
	 */
	public static void startForegroundService(Service service, int notificationId, String channelId, String notificationTitle, String pendingIntentTitle) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel chan = new NotificationChannel(
					CHANNEL_PHONECALL_SERVICE,
					service.getString(R.string.call_service_title),
					NotificationManager.IMPORTANCE_HIGH);
				chan.setLightColor(Color.BLUE);
				chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(chan);
				NotificationCompat.Builder nb = new NotificationCompat.Builder(service, channelId);
				String callTitle = ExtendedPreferences.get("utils_TelephonyManager_caller_data", null);
				String notification = TextUtils.isEmpty(callTitle)?notificationTitle:callTitle;
				Notification nf = nb
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_logo)
					.setContentTitle(notification)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
				service.startForeground(notificationId, nf);
			} else {
				service.startForeground(notificationId, new Notification());
			}
			// startForeground is called a second time with the same id, so this notification,
			// titled with pendingIntentTitle, replaces the one shown first.
			Notification n = createServiceNotification(service, channelId, pendingIntentTitle);
			service.startForeground(notificationId, n);
		} catch (Exception ex) {
			ErrorServices.save(ex);
		}
	}
}
