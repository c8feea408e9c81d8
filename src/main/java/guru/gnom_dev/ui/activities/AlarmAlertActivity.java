/*
 * Shows a full-screen alert over the lock screen when an alarm fires, for either one booking or a
 * set of orders named in the launching intent's extras. onCreate loads the entity, fills one of
 * two layouts and starts a background thread that vibrates and plays a looping tone on the alarm
 * stream. The close or show button, a delayed timer, or a change to the "stop_alarm_screen"
 * preference ends the alert. The UI thread and the preparation thread share the shouldPrepareMedia
 * flag under synchronized(this), so a stop that arrives during preparation keeps the player from
 * starting. onStop always silences the alert and schedules the next alarm, and onDestroy
 * unregisters what onCreate registered.
 */
package guru.gnom_dev.ui.activities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmInfo;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.AlarmAlertManager;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.phone.ScreenStateReceiver;
import guru.gnom_dev.ui.activities.base.GnomActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * AlarmAlert Activity.  Shows when the alarm is fired.
 */
public class AlarmAlertActivity extends GnomActivity {

    /**
     * Loaded from the "id" extra and null in orders mode; whether it is null picks the layout and
     * the branch in startMainActivity.
     */
    private BookingSynchEntity booking;
    /**
     * Created and assigned on the preparation thread, then stopped, released and nulled by
     * stopAlarm on the UI thread.
     */
    private MediaPlayer mediaPlayer;
    @BindView(R.id.currentTimeTextView)     TextView currentTimeTextView;
    @BindView(R.id.detailsTextView) TextView detailsTextView;
    @BindView(R.id.eventTitle) TextView eventTextView;
    @BindView(R.id.eventTime) TextView eventTime;
    @BindView(R.id.eventClients) TextView eventClients;
    @BindView(R.id.eventClientsLayout)
    LinearLayout eventClientsLayout;
    @BindView(R.id.clientImg) ImageView clientImg;
    /**
     * Loaded from the comma-separated "orderIds" extra and sorted by ticks in onCreate, so get(0)
     * is the earliest order.
     */
    List<OrderSynchEntity> orders;
    boolean saveState = false;
    private String title;
    private Vibrator vibrator;

    /**
     * Volatile so the UI thread reads the latest thread reference when it interrupts or replaces
     * it.
     */
    private volatile Thread preparationThreadAlarm;

    /**
     * Uses the notification id from the "ntfsId" extra, defaulting to 0. In orders mode it opens
     * the main screen on the earliest order's day; otherwise it removes the alert's own task.
     */
    @OnClick(R.id.closeBtn) public void onCloseClick(View v){
        stopAlarmFinish("CloseClick");
        NotificationsHelper.cancelNotification(this, getIntent().getIntExtra("ntfsId", 0));
        if (orders != null && orders.size() > 0){
            startMainActivity();
        } else{
            removeAlarmAlertStack();
        }
    }

    /**
     * Removes only the first app task whose base intent targets this activity, so the finished
     * alert does not stay in recents. Does nothing if the service is unavailable.
     */
    private void removeAlarmAlertStack() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager!= null)
            for (ActivityManager.AppTask task : activityManager.getAppTasks()){
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info.baseIntent.getComponent() != null
                        && info.baseIntent.getComponent().getClassName().equals(AlarmAlertActivity.class.getName())){
                    task.finishAndRemoveTask();
                    return;
                }
            }
    }

    /**
     * One row of the orders list: title is the date and time, or empty for a non-scheduled order;
     * info is the name, services and comments; hasIntersection controls the warning icon.
     */
    public class OrderAlarmItem{
        public String title;
        public String info;
        public boolean hasIntersection;
    }

    /**
     * Only reachable in booking mode, because fillOrdersGUI hides this button.
     */
    @OnClick(R.id.showEventBtn) public void onShowEventClick(View v){
        stopAlarmFinish("ShowClick");
        NotificationsHelper.cancelNotification(this, getIntent().getIntExtra("ntfsId", 0));
        startMainActivity();
    }

    /**
     * Booking takes precedence and is opened through the custom action with its id; a failure to
     * start it is saved rather than thrown. In orders mode the earliest order's day id is stored
     * as a startup parameter before MainActivity starts.
     */
    private void startMainActivity(){
        if (booking != null) {
            try {
                Intent intent = new Intent("guru.gnom_dev.action.OPEN_EVENT");
                intent.putExtra("id", booking.getId());
                startActivity(intent);
            } catch (Exception ex){
                ErrorServices.save(ex);
            }
        } else if (orders != null && orders.size() > 0){
            ExtendedPreferences.setStartupParameters("START_TYPE_MAIN",
                    String.valueOf(DateUtils.getDayId(orders.get(0).getTicks())));
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window flags are applied before the content is set. On Android 8.0+ the keyguard
        // dismissal is also requested, and the flags are reapplied once it succeeds.
        turnScreenOnAndKeyguardOff();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();
                    turnScreenOnAndKeyguardOff();
                }
            });
        }

        // Registered before the early return below, so the unregister calls in onDestroy always
        // have a matching registration.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, extendedPrefsListener);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, filter);

        setContentView(R.layout.activity_alarm_alert);

        String bookingId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        booking = TextUtils.isEmpty(bookingId) ? null : BookingDA.getInstance().getById(bookingId);
        String orderIds = getIntent().getStringExtra("orderIds");
        if (!TextUtils.isEmpty(orderIds)){
            String[] ids = orderIds.split(",");
            orders = OrderDA.getInstance().getOrders(ids);
        }

        // A missing title, or neither a booking nor an order list resolved, finishes the screen at
        // once without sound or vibration.
        if (title == null || (booking == null && orders == null)) {
            stopAlarmFinish("OnCreate");
            return;
        }
        setTitle(title);

        // Restored playback position, so a recreated alert resumes the tone where it was instead
        // of from the start.
        int mediaPlayerCurrentPosition = 0;
        if (bundle != null) {
            mediaPlayerCurrentPosition = bundle.getInt("mediaPlayerCurrentPosition", 0);
        }

        Log.d("GNOM_ALERT","Create fill start");
        if (orders != null) {
            // Compares with explicit less and greater checks rather than subtracting the long tick
            // values, which avoids overflow in the comparator result.
            Collections.sort(orders, (o1, o2) -> o1.getTicks() < o2.getTicks() ? -1 : o1.getTicks() > o2.getTicks() ? 1 : 0);
            fillOrdersGUI();
        } else {
            fillGUI();
        }

        Log.d("GNOM_ALERT","Create start, start alarm");
        boolean silent = DeviceBasedPreferences.getInt("alarm_silentmode", 0) != 0;

        int ringerMode = startAlarm(mediaPlayerCurrentPosition);

        // Duration in seconds, defaulting to 600. When muted by the silent setting or by a silent
        // or vibrate ringer, a non-positive duration becomes 15, so vibration ends after 15000 ms.
        // With a normal ringer and a duration of 0 or less, no timer is set and the alert runs
        // until the user acts.
        int time = DeviceBasedPreferences.getInt("alarm_duration", 10 * 60);
        if ((silent || ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_SILENT)
                && time <= 0) {
            time = 15;
        }

        if (time > 0) {
            // The handler is bound to the UI thread's looper, so the stop runs on the same thread
            // as the button handlers.
            new Handler().postDelayed(() -> stopAlarmFinish("Timer"), time * 1000);
        }

    }

    @Override
    protected void defineScreenInsets() {
        GnomActivityBase.setupInsets(this, R.id.alarmLayout,
                R.id.alarmLayout, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared again in onStop.
        AlarmAlertManager.setCurrentActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState = true;
        try {
            // The player may still be null or already released; the exception is swallowed, so
            // nothing is saved and a recreated alert plays from position 0.
            outState.putInt("mediaPlayerCurrentPosition", mediaPlayer.getCurrentPosition());
        } catch (Exception e){

        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void turnScreenOnAndKeyguardOff(){
        Window window = getWindow();
        // Android 8.1+ uses the activity methods and older versions use keep-screen-on flags. The
        // legacy lock-screen flags below are still added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            //noinspection deprecation
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Booking mode: shows the event layout and fills title, time, first client and details from
     * the booking.
     */
    private void fillGUI() {
        findViewById(R.id.eventLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.orderLayout).setVisibility(View.GONE);
        Button showBtn = findViewById(R.id.showEventBtn);
        showBtn.setText(R.string.show);
        Button closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setText(R.string.action_close);

        int color = booking.getColor();
        // A color of 0 keeps the layout's default background and button color.
        if (color != 0) {
            findViewById(R.id.alarmLayout).setBackgroundColor(GUIUtils.getThemedColor(this, color));
            ((Button) findViewById(R.id.showEventBtn)).setTextColor(GUIUtils.getThemedColor(this, color));;
        }
        currentTimeTextView.setText(DateUtils.toTimeString(System.currentTimeMillis()));
        String titleText = booking.getFullTitle(false, true);
        eventTextView.setText(titleText);
        eventTextView.setVisibility(TextUtils.isEmpty(booking.title) ? View.GONE : View.VISIBLE);
        String fromTo = getString(R.string.time_from_text) + " " + DateUtils.toTimeString(booking.getStartDt()) + " "
                + getString(R.string.time_to_text) +" " +DateUtils.toTimeString(booking.endDt);
        String timeString = DateUtils.toLongNoYearDateString(this, booking.getStartDt(), false);
        timeString = timeString + "\n" + fromTo;
        // The displayed text is the alarm-format date and time, then a newline, then the "from X
        // to Y" range.
        timeString = DateUtils.toDateTimeForAlarmString(booking.getStartDt()) + "\n" + fromTo;
        eventTime.setText(timeString);
        // Non-scheduled bookings have no meaningful start time, so the time block is hidden.
        eventTime.setVisibility(booking.isNonScheduled() ? View.GONE : View.VISIBLE);
        String detailsText = null;
        int clientscount = booking.getClientsCount();
        if (clientscount > 0){
            ClientSynchEntity client  = booking.getClientAt(0);
            if (client != null){
                detailsText = client.getDescr();
                // With 3 clients, the first client's name is followed by the "and more" text for
                // the remaining 2 participants; with 1 client nothing is appended.
                String more = clientscount == 1 ? ""
                        : String.format(getString(R.string.and_more), "" + DateUtils.getParticipantsWithSuffixFor(this, clientscount - 1, false));
                eventClients.setText(client.getName(this) + " " + more);
                eventClientsLayout.setVisibility(View.VISIBLE);
                // The photo is looked up by the client's phone, and the image view is shown only
                // when one is found.
                Bitmap photo = PhoneUtils.getPhotoByPhone(this, client.phone);
                if (photo != null){
                    clientImg.setImageBitmap(photo);
                    clientImg.setVisibility(View.VISIBLE);
                    clientImg.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
        }
        // The first client's description takes priority, and the booking's comments are used only
        // when there was none.
        if (detailsText == null){
            detailsText = booking.comments;
        }
        if (booking.isPaid()){
            // For example, comments "Call first" on a paid booking become "Call first" plus a
            // newline and the paid label; with no text, only the label is shown.
            detailsText = (detailsText == null ? "" : detailsText + "\n") + getString(R.string.paid);
        }
        detailsTextView.setText(detailsText);
        detailsTextView.setVisibility(TextUtils.isEmpty(detailsText) ? View.GONE : View.VISIBLE);
    }

    /**
     * Orders mode: hides the show button, so the close button, relabeled to show, is the only
     * action and leads to the main screen.
     */
    private void fillOrdersGUI(){
        findViewById(R.id.eventLayout).setVisibility(View.GONE);
        findViewById(R.id.orderLayout).setVisibility(View.VISIBLE);
        Button showBtn = findViewById(R.id.showEventBtn);
        showBtn.setText(R.string.accept_all);
        findViewById(R.id.showEventBtn).setVisibility(View.GONE);
        Button closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setText(R.string.show);
        List<OrderAlarmItem> checkedOrders = CheckOrders(orders);
        OrderAlarmItemsAdapter adapter = new OrderAlarmItemsAdapter(this, checkedOrders);
        ListView listView = (ListView) findViewById(R.id.ordersListView);
        listView.setAdapter(adapter);

        currentTimeTextView.setText(DateUtils.toTimeString(System.currentTimeMillis()));
        String titleText = getString(R.string.alarmOrders);
        // The heading switches to the canceled text only when the earliest order has the
        // canceled-by-client status.
        if (orders != null && orders.size() > 0) {
            // -3: the order was canceled by the client
            if (orders.get(0).status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT){
                titleText = getString(R.string.event_canceled_by_client_text);
            }
        }
        eventTextView.setText(titleText);
    }

    /**
     * Rereads each order by id and skips any that are not found or have no booking. Flags rows
     * whose booking overlaps others, prefers the locally stored client name for the customer's
     * phone over the order's customerName, and fills the booking from the order before reading its
     * service titles.
     */
    private List<OrderAlarmItem> CheckOrders(List<OrderSynchEntity> orders){
        ArrayList<OrderAlarmItem> result = new ArrayList<>();
        if (orders == null) return result;
        for (OrderSynchEntity item : orders) {
            OrderSynchEntity order = OrderDA.getInstance().getOrderById(item.id);
            if (order != null) {
                BookingSynchEntity booking = order.getBooking();
                if (booking == null) continue;
                OrderAlarmItem alarmItem = new OrderAlarmItem();
                List<BookingSynchEntity> intersectedOrders = new BookingServices().getOrderBookingIntersection(booking);
                alarmItem.hasIntersection = intersectedOrders != null && intersectedOrders.size() > 0;
                long startTicks = order.getTicks();
                alarmItem.title = startTicks == OrderSynchEntity.NON_SCHEDULED_ORDER ? ""
                        : DateUtils.toNoYearDateString(startTicks, false) + " " + DateUtils.toTimeString(startTicks);
                ClientSynchEntity clientEntity = ClientServices.loadLocallyByNumber(this, order.customerPhone, new HashMap<>());
                String name = clientEntity != null && !TextUtils.isEmpty(clientEntity.name) ? clientEntity.name : order.customerName;
                OrderServices.fillBooking(this, booking, order);

                // Produces "name: services" with the comments on a second line. The newline is
                // added only for non-empty comments, and null comments add nothing.
                alarmItem.info = name + ": " + booking.getServicesTitles() + (TextUtils.isEmpty(order.comments) ? "" : "\n")
                        + (order.comments != null ? order.comments : "");
                result.add(alarmItem);
            }
        }
        return result;
    }

    public class OrderAlarmItemsAdapter extends ArrayAdapter<OrderAlarmItem> {

        public OrderAlarmItemsAdapter(Context context, List<OrderAlarmItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OrderAlarmItem item = getItem(position);
            if (convertView == null) {
                convertView =  LayoutInflater.from(getContext()).inflate(R.layout.item_order_alarm, parent, false);
            }
            int count = getCount();

            LinearLayout singleLayout = (LinearLayout) convertView.findViewById(R.id.singleOrderLayout);
            LinearLayout multipleLayout = (LinearLayout) convertView.findViewById(R.id.multipleOrdersLayout);
            singleLayout.setVisibility(count > 1 ? View.GONE : View.VISIBLE);
            multipleLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            TextView titleText = (TextView) convertView.findViewById(count > 1 ? R.id.titleTextView : R.id.titleTextView1);
            TextView infoText = (TextView) convertView.findViewById(count > 1 ? R.id.infoTextView : R.id.infoTextView1);
            ImageView intersectionIcon = (ImageView) convertView.findViewById(R.id.imageView1);
            titleText.setText(item.title);
            infoText.setText(item.info);
            intersectionIcon.setVisibility(item.hasIntersection ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }


    private void stopAlarmFinish(String action) {
        stopAlarm(action);
        finish();
    }

    /**
     * Clears the flag under the same lock the preparation thread holds while vibrating, assigning
     * the player and starting it, so nothing starts after this point. Each release step has its
     * own catch, so one failure does not skip the rest. A repeat call finds the flag already false
     * and the player null.
     */
    private void stopAlarm(String action) {
        TrackUtils.onAction(this, "Finish on " + action);
        synchronized (this) {
            shouldPrepareMedia = false;
        }
        if (preparationThreadAlarm != null){
            if (preparationThreadAlarm.isAlive()){
                preparationThreadAlarm.interrupt();
            }
            preparationThreadAlarm = null;
        }

        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ex){

        }
        try {
            mediaPlayer.stop();
        } catch (Exception e){

        }
        try {
            mediaPlayer.release();
        } catch (Exception ex){

        }
        mediaPlayer = null;
    }

    /**
     * Any client that changes "stop_alarm_screen" closes this alert and its notification. A null
     * key makes the switch throw, which is caught and saved.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener extendedPrefsListener
            = (sharedPreferences, key) -> {
                try {
                    switch (key) {
                        case "stop_alarm_screen":
                            stopAlarmFinish("PrefListener");
                            NotificationsHelper.cancelNotification(AlarmAlertActivity.this, getIntent().getIntExtra("ntfsId", 0));
                            break;
                    }
                } catch (Exception ex){
                    ErrorServices.save(ex);
                }
            };
    /**
     * Receives screen on and off broadcasts through the filter built in onCreate.
     */
    BroadcastReceiver screenStateReceiver = new ScreenStateReceiver();

    /**
     * Starts true and is only set false, by stopAlarm; once false, neither startAlarm nor the
     * thread starts any sound or vibration.
     */
    private boolean shouldPrepareMedia = true;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the current ringer mode at once, and onCreate uses it for the timer. The blocking
     * prepare work runs on a new thread, which replaces any earlier one.
     */
    private int startAlarm(int startPos){
        AudioManager audioMgr = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioMgr.getRingerMode();
        if (!shouldPrepareMedia) return ringerMode;

        if (preparationThreadAlarm != null){
            if (preparationThreadAlarm.isAlive()){
                preparationThreadAlarm.interrupt();
            }
            preparationThreadAlarm = null;
        }

        preparationThreadAlarm = new Thread(() -> {
            if (Thread.interrupted()){
                Log.d("GNOM_ALERT","preparation thread interrupted");
                return;
            }

            try {

                if (!shouldPrepareMedia) {
                    Log.d("GNOM_ALERT","Media preparation canceled");
                    return;
                }

                // Volume from preferences, defaulting to full volume of 1.
                float voleme = ExtendedPreferences.getFloat("setting_client_alarm_volume", 1f);
                boolean silent = DeviceBasedPreferences.getInt("alarm_silentmode", 0) != 0;
                // The repeat index for the vibration pattern. Both 0 and 3 repeat until cancel is
                // called: 0 loops the whole pattern, and 3 repeats from its last element.
                int vibrateCount = ringerMode == AudioManager.RINGER_MODE_SILENT ? 3 : 0;
                // The silent setting combined with a silent or vibrate ringer mutes the tone but
                // still loops it at volume 0.
                if (silent && (ringerMode == AudioManager.RINGER_MODE_SILENT
                        || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                    voleme = 0;
                }
                if (AlarmInfo.getVibrate() || silent && (ringerMode == AudioManager.RINGER_MODE_VIBRATE
                        || ringerMode == AudioManager.RINGER_MODE_SILENT)) {
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    try {
                        synchronized (this) {
                            // The pattern waits 1000 ms, vibrates 200 ms, pauses 200 ms and
                            // vibrates 200 ms. It starts only if no stop has arrived.
                            if (shouldPrepareMedia) vibrator.vibrate(new long[]{1000, 200, 200, 200}, vibrateCount);
                        }
                    } catch (Exception ex) {
                        if (mediaPlayer != null) mediaPlayer.release();
                    }
                }

                String toneString = AlarmInfo.getAlarmTonePath(this);
                // With no tone configured, the alert only vibrates.
                if (TextUtils.isEmpty(toneString)) return;

                MediaPlayer player = new MediaPlayer();
                synchronized (this) {
                    // A stop that arrived during setup makes the new player get released here
                    // instead of being published to the field.
                    if (!shouldPrepareMedia) {
                        player.release();
                        return;
                    }
                    mediaPlayer = player;
                }
                try {
                    mediaPlayer.setVolume(voleme, voleme);
                    mediaPlayer.setDataSource(this, Uri.parse(toneString));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.setLooping(true);
                    // Blocks until the source is ready, which is why this runs off the UI thread;
                    // the seek below then restores the saved position.
                    mediaPlayer.prepare();
                    // Resume from the saved position, if any
                    if (startPos > 0) {
                        mediaPlayer.seekTo(startPos);
                    }
                    synchronized (this) {
                        if (shouldPrepareMedia) {
                            mediaPlayer.start();
                        }
                    }
                } catch (IOException ex) {
                    // If the chosen tone cannot be read, the same player is reset and retried with
                    // the system default alarm tone. A second failure is tracked and the player
                    // released.
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setVolume(voleme, voleme);
                        mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        synchronized (this) {
                            if (shouldPrepareMedia) {
                                mediaPlayer.start();
                            }
                        }
                    } catch (Exception ex2) {
                        TrackUtils.onAction(this, "MediaError", ex2);
                        mediaPlayer.release();
                    }
                    // The alarm has been selected by the user, but there is a problem
                    // with the selected alarm, fall back to the default.
                } catch (IllegalArgumentException e) {
                    // Same fallback to the default alarm tone when the chosen URI is rejected as
                    // an argument.
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setVolume(voleme, voleme);
                        mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        synchronized (this) {
                            if (shouldPrepareMedia) {
                                mediaPlayer.start();
                            }
                        }
                    } catch (Exception ex2) {
                        TrackUtils.onAction(this, "MediaError", ex2);
                        mediaPlayer.release();
                    }
                } catch (SecurityException e) {
                    // Same fallback when access to the chosen tone is denied.
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setVolume(voleme, voleme);
                        mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        synchronized (this) {
                            if (shouldPrepareMedia) {
                                mediaPlayer.start();
                            }
                        }
                    } catch (Exception ex2) {
                        TrackUtils.onAction(this, "MediaError", ex2);
                        mediaPlayer.release();
                    }
                } catch (Exception ex){
                    // Any other failure is tracked and the player released, with no fallback tone.
                    TrackUtils.onAction(this, "MediaError2", ex);
                    mediaPlayer.release();
                }
            } catch (Exception ex){
                Log.e("GNOM_ALERT","alarm preparation failed", ex);
                // Saved as an error only while the alarm is still meant to play.
                if (shouldPrepareMedia) ErrorServices.save(ex);
                return;
            }

            Log.d("GNOM_ALERT","finish preparation thread");

        });

        preparationThreadAlarm.start();

        return ringerMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Runs whenever the alert leaves the screen, including after finish. It silences the
        // alert, drops the bitmap, schedules the next alarm and clears the current-activity
        // reference set in onStart.
        super.onStop();
        stopAlarm("Destroy");
        if (clientImg != null) clientImg.setImageBitmap(null);
        AlarmService.setupNextAlarm(this, 0, 0, "Alarm closed");
        AlarmAlertManager.setCurrentActivity(null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and listener registered in onCreate and nulls them.
        unregisterReceiver(screenStateReceiver);
        screenStateReceiver = null;
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, extendedPrefsListener);
        extendedPrefsListener = null;
        super.onDestroy();
    }
}
