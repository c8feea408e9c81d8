/*
 * Runs as a foreground service during a phone or VoIP call and shows a small draggable window over
 * other apps with the caller's client details and a slide-to-open launch button. onStartCommand
 * takes a call state from the telephony service, or from a "stateVoip" extra. It can also poll
 * every 500 ms until the phone is idle. Ringing and off-hook states create the window and fill it
 * from the client found by the last call number. The idle state removes the window, may open a
 * one-time info activity, and stops the service. Call data is shared with other code through
 * ExtendedPreferences keys, and a change listener on those keys refreshes the window, hides it or
 * re-runs the state handling.
 */
package guru.gnom_dev.phone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.ui.activities.StartGnomActivity;
import guru.gnom_dev.ui.activities.misc.ShowScreenWidgetOptionsActivity;
import guru.gnom_dev.ui.activities.misc.ShowWidgetInfoActivity;

import java.util.HashMap;
import java.util.List;

public class PhoneCallService extends Service {
    /**
     * This class reads the last number and incoming flag but does not write them here; a change of
     * the number key makes the listener reload the client shown in the window.
     */
    public static final String PREFERENCE_LAST_NUMBER = "utils_TelephonyManager_last_call_number";
    public static final String PREFERENCE_LAST_CALL_IS_INCOMING = "utils_TelephonyManager_last_call_number_incoming";
    public static final String PREFERENCE_CALL_ACCEPTED_BY_GG_BUTTON = "utils_TelephonyManager_call_accepted_by_GG";
    public static final String PREFERENCE_LAST_NUMBER_DATE = "utils_TelephonyManager_last_call_number_date";
    /**
     * Only a change to this key is observed; its stored value is never read here, the state is
     * re-read from telephony or taken as idle instead.
     */
    public static final String PREFERENCE_STATE_INT = "utils_TelephonyManager_state_int";
    /**
     * Read by getPhonePrevState with idle as the default; nothing in this class writes it.
     */
    public static final String PREFERENCE_STATE_PREV_INT = "utils_TelephonyManager_state_prev_int";
    public static final String PREFERENCE_STATE_STOP_RECORD = "utils_TelephonyManager_state_stop";
    /**
     * When non-empty, this text replaces the notification title built from the app and caller
     * name.
     */
    public static final String PREFERENCE_CALLER_DATA = "utils_TelephonyManager_caller_data";
    /**
     * Vertical window position in pixels, written on every drag move and used as the starting y
     * the next time the window is created.
     */
    public static final String PREFERENCE_OFFSET_Y = "Overlay_OffsetY";
    public static final String PREFERENCE_AUTOMATED_MESSENGER_RINGING = "ExternalMessengerRinging";
    public static final String PREFERENCE_SHOW_LAUNCH_BTN_ON_CALL_PANEL = "prefs_optimize_incoming_call_panel";

    public static final String PREFERENCE_OPT_OPEN_ON_CALL = "prefs_open_app_type";
    public static final int PREFERENCE_OPT_OPEN_ON_CALL_YES = 0;
    public static final int PREFERENCE_OPT_OPEN_ON_CALL_CLIENTS = 1;
    public static final int PREFERENCE_OPT_OPEN_ON_CALL_NO = 2;

    /**
     * Any change to this key stops the service, whatever value is stored.
     */
    public static final String HIDE_OVERLAY = "PhoneCallOverlay_hide";

    public static final String CATEGORY = "PhoneCallOverlay";
    /**
     * One-time flag: the first idle after a shown window opens the widget options screen and sets
     * this to true, so that screen never opens again.
     */
    public static final String SHOW_OVERLAY_DEFINED = "PhoneCallService.SHOW_OVERLAY_DEFINED";

    public static final int PHONE_CALL_SERVICE_JOB_ID = 2;
    /**
     * -1 means no VoIP state has arrived; once onStartCommand stores a "stateVoip" value,
     * listener-driven state changes take the VoIP path instead of reading telephony.
     */
    private int currentStateCall = -1;
    /**
     * Created on the main thread with the service and drives the end-of-call polling; onIdle and
     * onDestroy set it to null, which stops the polling runnable from rescheduling itself.
     */
    Handler timerStopHandler = new Handler();

    /**
     * Any exception or a missing TelephonyManager is reported as CALL_STATE_IDLE, so callers read
     * an error as "no call" and move toward the idle flow.
     */
    public static int getPhoneState() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) DBTools.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null)
                return TelephonyManager.CALL_STATE_IDLE;
            return telephonyManager.getCallState();
        } catch (Exception ignore) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    public static int getPhonePrevState() {
        return ExtendedPreferences.getInt(PREFERENCE_STATE_PREV_INT, TelephonyManager.CALL_STATE_IDLE);
    }

    public static boolean isOffHook() {
        return getPhoneState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    public static boolean isRinging() {
        return getPhoneState() == TelephonyManager.CALL_STATE_RINGING;
    }

    public static boolean isIdle() {
        return getPhoneState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Reacts to three keys independently, so one change event can both refresh client info and
     * stop the service if both keys were involved.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPref, key) -> {
        if (TextUtils.equals(PREFERENCE_LAST_NUMBER, key)) {
            try {
                fillClientInfo();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }
        if (TextUtils.equals(PhoneCallService.HIDE_OVERLAY, key)) {
            stopMeNow();
        }
        if (TextUtils.equals(PREFERENCE_STATE_INT, key)) {
            // On the VoIP path the state is passed as 0, which equals
            // TelephonyManager.CALL_STATE_IDLE, so any state-key change ends the call flow.
            if(currentStateCall == (-1)){
                processCurrentState(getPhoneState());
            }
            else{
                processCurrentStateVoip(0);
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The returned Binder exposes no methods; binding only keeps the service alive and gives
        // callers nothing to call.
        return new Binder();
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            new ThemeManager(this);

            // Goes to the foreground first, with an empty caller name, before tracking and window
            // setup run.
            prepareNotification("");

            TrackUtils.onActionSpecial(this, "Create");
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);

            // Paired with the unregister call in onDestroy; the listener field is cleared there so
            // it is unregistered at most once.
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private void startMyOwnForeground(String calleName) {
        // Example: with an empty calleName the channel is named "<app name>: ", and on later
        // starts with a client it shows that client's name.
        String name = getString(R.string.app_name) + ": " + calleName;
        String NOTIFICATION_CHANNEL_ID = "guru.gnom_dev.alarm";

        NotificationManager notificationManager=(NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Creating a channel with an id that already exists does not add a second channel, so
        // repeated calls on each start are allowed.
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, NOTIFICATION_CHANNEL_ID);
        String callerData = ExtendedPreferences.get(PREFERENCE_CALLER_DATA, null);
        // Stored caller data wins over the computed name for the notification title, while the
        // channel keeps the computed name.
        if (!TextUtils.isEmpty(callerData)) name = callerData;
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Uses the same notification id as the pre-Oreo branch, so both paths post into one
        // notification slot.
        startForeground(6003, notification);
    }

    @Override
    public void onDestroy() {
        TrackUtils.onActionSpecial(this, "Destroy");
        try {
            // Pending polling and bring-to-front callbacks are removed before the field is
            // cleared; clearing alone would leave already-queued runnables to fire.
            if (timerStopHandler != null) {
                timerStopHandler.removeCallbacksAndMessages(null);
                timerStopHandler = null;
            }
            // Also calls stopMeNow, so stopForeground and stopSelf run again during destroy.
            hideOverlayWindow();
            if (onSharedPreferenceChangeListener != null) {
                ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
                onSharedPreferenceChangeListener = null;
            }
        } catch (Exception ignore) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = super.onStartCommand(intent, flags, startId);

        // Android passes a null intent when it restarts a sticky service after killing its
        // process; with no call data the service stops at once.
        if (intent == null) {
            stopMeNow();
            return res;
        }

        String appName = getString(R.string.call_service_title);
        // Title fallback order: the client's name from the "client" extra, else the
        // call_service_title string; caller data from preferences then overrides it for the
        // notification text.
        ClientSynchEntity client = intent.getParcelableExtra("client");
        if (client != null) appName = client.getName(getApplicationContext());
        String callerData = ExtendedPreferences.get(PREFERENCE_CALLER_DATA, null);
        if (TextUtils.isEmpty(callerData)) callerData = appName;

        prepareNotification(appName);
        NotificationsHelper.startForegroundService(this, -2147483642, "guru.gnom_dev.alarm", getString(R.string.call_service_title), callerData);
        TrackUtils.onActionSpecial(this, "Start");
        try {
            ClientSynchEntity clientLast = intent.getParcelableExtra("client");
            // The client is only replaced when the extra is present, so a later start without one
            // keeps the client from an earlier start.
            if (clientLast != null) {
                callingClient = clientLast;
            }

            // Polling mode: the runnable checks the phone state; when idle it dispatches once and
            // stops, otherwise it reposts itself in 500 ms and schedules a bring-to-front of the
            // window 2 seconds later, one per tick.
            if (intent.getIntExtra("useStopTimer", 0) == 1) {
                Runnable checkEndCall = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getPhoneState() == TelephonyManager.CALL_STATE_IDLE) {
                                // When the starting intent carried a VoIP state, that state, not
                                // telephony idle, decides the next step: 0 ends the call flow and
                                // 2 takes the off-hook path.
                                if(intent.getIntExtra("stateVoip", -1) != -1){
                                    int stateVoip = intent.getIntExtra("stateVoip", -1);
                                    processCurrentStateVoip(stateVoip);
                                }
                                else {
                                    processCurrentState(TelephonyManager.CALL_STATE_IDLE);
                                }

                            } else {
                                // Reposting depends on the field still being set, so onIdle or
                                // onDestroy nulling it is what ends the loop.
                                if (timerStopHandler != null)
                                    timerStopHandler.postDelayed(this, 500);
                                Handler myHandler = new Handler();
                                myHandler.postDelayed(() -> {
                                    try {
                                        if (overlay != null)
                                            overlay.bringToFront();
                                    } catch (final Exception e) {
                                        ErrorServices.save(e);
                                    }
                                }, 2000);
                            }
                        } catch (Exception ex) {
                            ErrorServices.save(ex);
                        }
                    }
                };

                // A delay of 0 queues the first check behind the immediate state dispatch below,
                // which runs synchronously first.
                if (timerStopHandler != null)
                    timerStopHandler.postDelayed(checkEndCall, 0);
            }
            if(intent.getIntExtra("stateVoip", -1) != -1){
                int stateVoip = intent.getIntExtra("stateVoip", -1);
                // Stored so later state-key changes seen by the preference listener use the VoIP
                // path.
                currentStateCall = stateVoip;
                processCurrentStateVoip(stateVoip);
            }
            else {
                int state = getPhoneState();
                processCurrentState(state);
            }
        } catch (Exception e) {
            // A failure is only logged as a tracking event; the service keeps running in the
            // foreground with whatever state was reached.
            TrackUtils.onAction(this, "StartError", "msg", e.getLocalizedMessage());
        }

        return res;
    }

    private void prepareNotification(String appName) {
        // Notification channels exist only from Android O, so older versions go to the foreground
        // with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground(appName);
        } else {
            startForeground(6003, new Notification());
        }
    }

    private void processCurrentState(int res) {
        // Ringing, or off-hook on an outgoing call, goes to onRinging. Example: an outgoing call
        // stores incoming=false, so OFFHOOK with that flag reaches onRinging. An answered incoming
        // call (flag true, also the default when missing) falls to the next branch.
        if (res == TelephonyManager.CALL_STATE_RINGING ||
            ( !ExtendedPreferences.getBool( PREFERENCE_LAST_CALL_IS_INCOMING, true ) && (res == TelephonyManager.CALL_STATE_OFFHOOK)  ) ) {
            String lastNumber = ExtendedPreferences.get( PREFERENCE_LAST_NUMBER, null );
            if(lastNumber == null){
                TrackUtils.onAction(this, "IncomingNull");
            }
            onRinging( lastNumber );
        } else if (res == TelephonyManager.CALL_STATE_OFFHOOK) {
            String lastNumber = ExtendedPreferences.get( PREFERENCE_LAST_NUMBER, null );
            if(lastNumber == null){
                TrackUtils.onAction(this, "IncomingNull");
            }
            // This read defaults to false, unlike the true default in the first condition, so a
            // missing flag is logged as outgoing here.
            boolean isIncomingCall = ExtendedPreferences.getBool( PREFERENCE_LAST_CALL_IS_INCOMING, false );
            startShowOverlay( lastNumber, isIncomingCall);
        } else if (res == TelephonyManager.CALL_STATE_IDLE) {
            // The accepted-by-button flag is reset on every idle state before the idle flow runs.
            ExtendedPreferences.setBool( PREFERENCE_CALL_ACCEPTED_BY_GG_BUTTON, false );
            onIdle();
        }
    }

    private void processCurrentStateVoip(int res) {
        // VoIP states have no ringing branch: only off-hook (2) and idle (0) act, and any other
        // value is ignored.
        if ( (res == TelephonyManager.CALL_STATE_OFFHOOK)  )
        {
            String lastNumber = ExtendedPreferences.get( PREFERENCE_LAST_NUMBER, null );
            if(lastNumber == null){
                TrackUtils.onAction(this, "IncomingNull");
            }
            boolean isIncomingCall = ExtendedPreferences.getBool( PREFERENCE_LAST_CALL_IS_INCOMING, false );
            startShowOverlay( lastNumber , isIncomingCall);
        } else if (res == TelephonyManager.CALL_STATE_IDLE) {
            ExtendedPreferences.setBool( PREFERENCE_CALL_ACCEPTED_BY_GG_BUTTON, false );
            onIdle();
        }
    }

    //START RINGING BLOCK-------------------------------------------------------------
    protected void onRinging(String lastNumber) {
        // A missing number ends here with no window, while startShowOverlay continues even when
        // the number is null.
        if (lastNumber == null) return;
        try {
            // Both checks run before the condition so each logs its own failure reason; the window
            // needs both to pass.
            boolean canStartApplication = canStartApplication();
            boolean canShow = canShowOverlay();
            HashMap<String, String> pars = new HashMap<String, String>();
            pars.put("p", lastNumber);
            pars.put("p1", PhoneUtils.correctPhoneNumber(ExtendedPreferences.get(PREFERENCE_LAST_NUMBER)));
            pars.put("canStart", canStartApplication ? "1" : "0");
            pars.put("canShow", canShow ? "1" : "0");
            TrackUtils.onAction(this, "Ringing", pars);
            // The window must exist before fillClientInfo, which returns early when there is no
            // window.
            if (canStartApplication && canShow) showOverlayWindow();
            fillClientInfo();

            // The client name is logged after fillClientInfo because that call sets callingClient.
            pars.put("n", callingClient == null ? "null" : callingClient.name);
            TrackUtils.onAction(this, "Ringing2", pars);

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    protected void startShowOverlay(String lastNumber, boolean isIncomingCall) {
        try {
            boolean canStartApplication = canStartApplication();
            // With && the overlay check is skipped when authorisation fails, so only the auth
            // failure is logged in that case.
            if (canStartApplication && canShowOverlay()) showOverlayWindow();
            fillClientInfo();

            HashMap<String, String> pars = new HashMap<String, String>();
            pars.put("p", lastNumber);
            pars.put("incoming", isIncomingCall ? "1" : "0");
            pars.put("canStart", canStartApplication ? "1" : "0");
            pars.put("n", callingClient == null ? "null" : callingClient.name);
            TrackUtils.onAction(this, "OffHook", pars);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Returns false when a window already exists, so repeated ringing or off-hook events do not
     * add a second window.
     */
    private boolean canShowOverlay() {
        try {
            if (overlay != null) {
                TrackUtils.onActionSpecial(this, "failShowOverlayWindow", "reason", "already shown");
                return false;
            }

            // Needs both the draw-over-other-apps permission (Settings.canDrawOverlays, API 23+)
            // and READ_PHONE_STATE.
            boolean canIt = Settings.canDrawOverlays(this)
                    && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!canIt) {
                TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "no permissions");
            }
            return canIt;
        } catch (Exception e) {
            ErrorServices.save(e, "Cought and processed");
            TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "exception");
            return false;
        }
    }

    private boolean canStartApplication(){
        // Logged under the same event name as the overlay checks, with the reason "auth error".
        if(!AccountUtils.checkCurrentAuth()) {
            TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "auth error");
            return false;
        }
        return true;
    }
    //END RINGING BLOCK-------------------------------------------------------------

    //START IDLE BLOCK-------------------------------------------------------------
    protected void onIdle() {
        // Stops the polling runnable from rescheduling; callbacks already queued on the handler
        // still run.
        timerStopHandler = null;
        callingClient = null;

        // Computed before the window is hidden, because getIntentToShow returns null once overlay
        // is null.
        Intent toShow = getIntentToShow();

        // After 500 ms the window is removed, which also stops the service, and then the chosen
        // screen is opened; finally clears overlay even if removal throws.
        new Handler().postDelayed(() -> {
            try {
                hideOverlayWindow();
                if (toShow != null) {
                    // NEW_TASK is needed because the activity is started from a Service context.
                    toShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(toShow);
                }
            } catch (Exception ignore) {
            } finally {
                overlay = null;
            }
        }, 500);
    }

    private Intent getIntentToShow() {
        if (overlay == null) return null;
        long now = System.currentTimeMillis();
        // Only applies when a window was shown for this call. The first such idle opens the
        // options screen. Later, once only, the info screen opens when the account is older than
        // 24*60*60*1000*2 = 172,800,000 ms (two days), which fits in an int.
        if (!ExtendedPreferences.getBool(SHOW_OVERLAY_DEFINED, false)) {
            ExtendedPreferences.setBool(SHOW_OVERLAY_DEFINED, true);
            return new Intent(this, ShowScreenWidgetOptionsActivity.class);
        }
        if (!ExtendedPreferences.getBool("ShowWidgetInfoActivity.Shown", false) && now - AccountUtils.getAccountStart() > 24 * 60 * 60 * 1000 * 2) {
            ExtendedPreferences.setBool("ShowWidgetInfoActivity.Shown", true);
            return new Intent(this, ShowWidgetInfoActivity.class);
        }

        return null;
    }

    //END IDLE BLOCK  -------------------------------------------------------------

    //START WINDOW PART-------------------------------------------------------------
    private WindowManager windowManager;
    /**
     * Non-null from the moment the window is built, and kept even if adding it fails; it is the
     * "already shown" guard and the precondition for fillClientInfo and getIntentToShow.
     */
    private FrameLayout overlay;
    private ImageView launchButton, waveAnimation;
    private View arrowTextView;
    private LayoutInflater inflater;
    /**
     * Set from the "client" extra or looked up by the last call phone in fillClientInfo; cleared
     * on idle and when the window is hidden.
     */
    private ClientSynchEntity callingClient;
    /**
     * Toggled by the expand button and kept by the service instance, so it is not reset when a new
     * window is built.
     */
    private boolean isExpanded;

    private void showOverlayWindow() {
        try {
            TrackUtils.onActionSpecial(this, "showOverlayWindowStart");
            // Android O and later require TYPE_APPLICATION_OVERLAY for app windows drawn over
            // others; older versions use TYPE_SYSTEM_ERROR.
            int OVERLAY_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

            // Not focusable, so key input stays with the call screen; the other flags keep the
            // window visible and the screen on while the device is locked.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,

                    OVERLAY_TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT
            );
            overlay = new FrameLayout(this);

            View widget = inflater.inflate(R.layout.widget_overlay, null);
            launchButton = widget.findViewById(R.id.actionButton);
            // The launch button has its own horizontal slide handler, separate from the vertical
            // drag on the whole window.
            launchButton.setOnTouchListener((v, event) -> processLaunchButtonTouch(event));

            overlay.setFocusable(true);
            overlay.setFocusableInTouchMode(true);
            overlay.setClickable(true);
            overlay.addView(widget);

            ImageView arrowImageView = widget.findViewById(R.id.waveAnimationView);

            waveAnimation = arrowImageView;
            // This animation is cleared in hideOverlayWindow through the waveAnimation field.
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_launch_wave_to_right);
            arrowImageView.startAnimation(slide);


            // Besides returning the drag listener, this call sets the starting x and y in params,
            // so it must run before addView uses them.
            overlay.setOnTouchListener(getPositionChangeListener(params));

            try {
                TrackUtils.onActionSpecial(this, "overlayWindowAdding", "val", overlay == null ? "0" : "1");
                if (overlay != null) {
                    windowManager.addView(overlay, params);
                    TrackUtils.onActionSpecial(this, "overlayWindowIsAdded");
                }
            } catch (Exception e) {
                // A permission failure is recognised only by the word "permission" in the message
                // and is tracked instead of saved as an error.
                if (e.getMessage() != null && e.getMessage().contains("permission")) {
                    TrackUtils.onAction("Overlay", "ShowPermissionError");
                }
                else{
                    ErrorServices.save(e);
                }
            }

            TrackUtils.onActionSpecial(this, "showOverlayWindowDone");
        } catch (WindowManager.BadTokenException e) {
            TrackUtils.onActionSpecial(this, "showOverlayWindowFailed", e);
        } catch (Exception e) {
            ErrorServices.save(e);
            TrackUtils.onActionSpecial(this, "showOverlayWindowFailed", e);
        }
    }

    private void fillClientInfo() {
        if (overlay == null) return;
        // The client is found from the stored last call phone, not passed in, so a change to the
        // number key followed by this call refreshes the window.
        callingClient = ClientServices.getClientByLastCallPhone();

        String name="", clientInfo="";
        if (overlay != null) {
            ViewGroup infoLayout = overlay.findViewById(R.id.infoLinearLayout);
            arrowTextView = overlay.findViewById(R.id.arrowBigImageView);
            // A known client shows the info block; an unknown number shows only the arrow hint
            // instead.
            infoLayout.setVisibility(callingClient != null ? View.VISIBLE : View.GONE);
            arrowTextView.setVisibility(callingClient != null ? View.GONE : View.VISIBLE);
            if (callingClient != null) {
                name = callingClient.getName(this);
                clientInfo = callingClient.getSnapInfo(this);
                ((TextView) overlay.findViewById(R.id.nameTextView)).setText(name);
                // Without the basic plan the client details are replaced by the upgrade message,
                // which also keeps the expand button visible.
                if(!PaymentLogic.canUseBasic(null))
                    clientInfo = getString(R.string.upgrade_account);
                View panel = overlay.findViewById(R.id.clientInfoPanel);
                ImageView expand = overlay.findViewById(R.id.expandButton);
                expand.setVisibility(TextUtils.isEmpty(clientInfo) ? View.GONE : View.VISIBLE);
                // Each call installs a new listener; it toggles the shared isExpanded flag and
                // shows the matching chevron.
                expand.setOnClickListener( (v)-> {
                    isExpanded =! isExpanded;
                    panel.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                    expand.setImageDrawable( ContextCompat.getDrawable(this, isExpanded ? R.drawable.chevron_up: R.drawable.chevron_down ));
                });
                if (!TextUtils.isEmpty(clientInfo))
                    ((TextView) overlay.findViewById(R.id.clientInfoView)).setText(clientInfo);

                setupCategoryColors(callingClient.getCategoryColors());
            }
            TrackUtils.onAction(this, "ShowLaunchButton " + name, "p", clientInfo);
        }
    }

    private void setupCategoryColors(List<Integer> colors){
        ImageView[] views = new ImageView[]{
                overlay.findViewById(R.id.categoryView1),
                overlay.findViewById(R.id.categoryView2),
                overlay.findViewById(R.id.categoryView3),
                overlay.findViewById(R.id.categoryView4)
        };

        // At most four colours are shown; extra colours are ignored, and with two colours only the
        // first two views are set visible, the others keep their layout visibility.
        for (int i = 0 ; i < views.length && i < colors.size(); i++) {
            GUIUtils.setImageColor(views[i], colors.get(i));
            views[i].setVisibility(View.VISIBLE);
        }
    }

    private View.OnTouchListener getPositionChangeListener(final WindowManager.LayoutParams params) {
        try {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The window starts 170 px from the right edge of the display. Example: on a 1080 px
            // wide screen x = 910, and y comes from the saved offset.
            params.x = width - 170;
            params.y = ExtendedPreferences.getInt(PREFERENCE_OFFSET_Y, 0);
            TrackUtils.onActionSpecial(this, "showOverlayWindowPos", "Y", "" + params.y);

            return new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float startRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startRawY = event.getRawY();
                                startX = params.x;
                                startY = params.y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                params.x = startX;
                                // Dragging moves only vertically: x is reset to its start value.
                                // Example: start y 100, finger down at rawY 500 and moved to 560
                                // gives y 160, which is saved at once.
                                params.y = startY + Math.round((event.getRawY() - startRawY));
                                ExtendedPreferences.setInt(PREFERENCE_OFFSET_Y, params.y);
                                windowManager.updateViewLayout(overlay, params);
                                break;
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                    return true;
                }
            };
        }
        catch (Exception e){
            ErrorServices.save(e);
        }
        // On failure null is returned, and setOnTouchListener(null) leaves the window without drag
        // handling.
        return null;
    }

    /**
     * Drag state kept between touch events of the launch button; parms is null whenever no slide
     * is active.
     */
    FrameLayout.LayoutParams parms = null;
    float dx = 0;

    private boolean processLaunchButtonTouch(MotionEvent event) {
        try {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    parms = (FrameLayout.LayoutParams) launchButton.getLayoutParams();
                    // dx is the offset between the finger and the button margin. Example: a down
                    // at rawX 106 with margin 6 gives dx 100.
                    dx = event.getRawX() - parms.leftMargin;

                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    int left = 0;
                    if (parms != null) {
                        parms.leftMargin = (int) (x - dx);
                        // A margin outside 0..270 is not applied. With dx 100, a move to rawX 200
                        // sets margin 100, rawX 360 gives 260 and launches, and rawX 400 gives 300
                        // and is ignored.
                        if (parms.leftMargin < left || parms.leftMargin > 270) break;
                        if (parms.leftMargin > 250) {
                            try {
                                // Clearing parms first makes later move events of the same gesture
                                // do nothing after the launch.
                                parms = null;
                                openManageBookingActivity();
                                // Runs the idle flow, which resets the accepted flag, hides the
                                // window and stops the service.
                                processCurrentState(TelephonyManager.CALL_STATE_IDLE);
                            } catch (Exception e) {
                                ErrorServices.save(e);
                            }
                        } else launchButton.setLayoutParams(parms);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    dx = 0;
                    if (parms != null) {
                        // Releasing before the threshold snaps the button back to a 6 px left
                        // margin.
                        parms.leftMargin = 6;
                        launchButton.setLayoutParams(parms);
                    }
                    parms = null;
                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return true;
    }

    private void openManageBookingActivity() {
        try {
            Intent intent = new Intent(this, StartGnomActivity.class);
            // A Service has no task of its own, so NEW_TASK is required to start an activity from
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

            startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private void hideOverlayWindow() {
        try {
            TrackUtils.onActionSpecial(this, "HideOverlayStart");
            if (overlay != null) {
                try {
                    // Removal errors are ignored, such as when the window was never added after a
                    // failed addView.
                    windowManager.removeViewImmediate(overlay);
                } catch (Exception e) {
                }
                View panel = overlay.findViewById(R.id.clientInfoPanel);
                if(panel!=null)panel.setVisibility(View.GONE);
                overlay.setOnTouchListener(null);
                overlay = null;
                // Clearing parms ends any launch-button slide in progress.
                parms = null;
            }

            if (waveAnimation != null) {
                waveAnimation.clearAnimation();
                waveAnimation = null;
            }
            if (launchButton != null) {
                launchButton.setOnTouchListener(null);
                launchButton = null;
            }
            callingClient = null;
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        // Runs even when no window existed, so hiding always ends the service.
        stopMeNow();
        TrackUtils.onActionSpecial(this, "HideOverlayDone");
    }

    //END WINDOW PART---------------------------------------------------------------

    private void stopMeNow() {
        try {
            // Removes the foreground notification before stopping; stopSelf ends the service
            // whatever start requests came before.
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    public static String getLastPhoneCallNumber() {
        // Reads the number stored under PREFERENCE_LAST_NUMBER, the same key the change listener
        // watches.
        return ExtendedPreferences.get(PREFERENCE_LAST_NUMBER);
    }
}
