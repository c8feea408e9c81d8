/*
 * Runs a foreground service that floats a draggable overlay window over other apps, showing the
 * first queued automation message (recipient, text, queue size). The overlay offers buttons to
 * send it on a chosen channel, delete it, postpone the queue or open the messages screen. Static
 * start() checks auth, postponement and overlay permission, then either starts the service or
 * hands the fresh queue to the running instance kept in _instance. After each send or delete,
 * updateMessagePanel re-reads the queue and animates in the next message, and the service stops
 * itself once the queue is empty. A preferences listener reacts to sent-message and automation
 * keys, which lets automatic sends chain one message at a time.
 */
package guru.gnom_dev.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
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

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpHelperBase;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.MessagesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ManualSendMsgService extends Service implements View.OnClickListener {
    public static final String HIDE_OVERLAY = "SendMsgOverlay_hide";
    public static final String MESSAGE_SENT = "SendMsgOverlay_sent";
    public static final String PREFERENCE_OFFSET_Y = "SendMsgOverlay_OffsetY";
    /**
     * Static, so it serializes sendMessage across the click handler, the preferences listener and
     * the auto-click timer, whichever of them triggers a send.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Set in onCreate and cleared first thing in onDestroy; the static start, reset and isShown
     * methods reach the running service only through it, and null means no service is running.
     */
    private static ManualSendMsgService _instance;
    /**
     * Pipe chosen by fillDataPanel for the message on screen. showOverlayWindow fills the panel
     * before calling prepareOptionsPanel, so the options panel can leave this channel out of the
     * alternative buttons.
     */
    private int mainChannel = MessageSynchEntity.PIPE_SMS;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private FrameLayout overlay;
    private View textLayout;
    /**
     * startLaunchTimer only schedules while this is null, and cancelling does not set it back to
     * null, so a service instance runs at most one auto-click schedule.
     */
    private Timer launchTimer;
    /**
     * Counts automatic sends in the current chain; fireAutoSendMessage stops acting at 100, and
     * the counter returns to 0 on a manual send click or when the queue runs dry.
     */
    private int sendMessagePackCounter = 0;

    /**
     * Holds the last AUTOMATION_ACTION value acted on, so the same value written again does not
     * fire a second automatic send.
     */
    private volatile String lastMessageSentParam = "";

    /**
     * A MESSAGE_SENT change refreshes the panel after 100 ms. An AUTOMATION_ACTION value
     * containing ACTION_MSG_SENT triggers the next automatic send, but only while the overlay
     * exists and the value differs from the previous one. SMS_SENT_MESSAGE text is shown as a
     * snack while the service runs.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences1, key) -> {
        Log.d("GNOM_MSG_SEND", "1Got " + key);
        if (TextUtils.equals(MESSAGE_SENT, key)) {
            Log.d("GNOM_MSG_SEND", "Got MESSAGE_SENT=" + ExtendedPreferences.getLong(MESSAGE_SENT, -1));
            updateMessagePanel(100);
        } else if (TextUtils.equals("AUTOMATION_ACTION", key)) {
            String param = ExtendedPreferences.get(key, null);
            if (overlay != null &&
                    !TextUtils.isEmpty(param) && param.contains("ACTION_MSG_SENT") && !TextUtils.equals(lastMessageSentParam, param)) {
                lastMessageSentParam = param;
                fireAutoSendMessage();
            }
        } else if(TextUtils.equals("SMS_SENT_MESSAGE", key)) {
            String left = ExtendedPreferences.get(key, null);
            if (_instance != null && !TextUtils.isEmpty(left)) {
                GUIUtils.makeSnack(this, left);
            }
        }
    };

    /**
     * Rebuilds the send-messages notification and, if the service is running, reloads the queue;
     * updateData stops the service when nothing is left to send.
     */
    public static void reset(Context context) {
        NotificationsHelper.createSendMessagesNotification(context, null);
        ManualSendMsgService service = _instance;
        if(service != null) {
            service.updateData();
        }
    }

    /**
     * Takes one message from the queue. Passing the one-element list to updateData stops the
     * service when it is empty; otherwise, with the overlay already up, it only refreshes the
     * panel. The message is then sent. If a chain of at least one automatic send has just emptied
     * the queue, MainActivity is opened. Once the counter reaches 100, further triggers are
     * ignored until a manual send resets it.
     */
    private void fireAutoSendMessage() {
        if(sendMessagePackCounter < 100) {
            List<MessageSynchEntity> list = MessageServices.getAutomationMessagesToSend(1);
            updateData(list);
            if( !list.isEmpty()) {
                Log.d("GNOM_WA_THREAD", "Fire autosend for " + list.get(0).getFullText());
                sendMessage(list.get(0));
                sendMessagePackCounter++;
            } else {
                if(sendMessagePackCounter > 0) {
                    Intent intentNew = new Intent(this, MainActivity.class);
                    intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentNew);
                }
                sendMessagePackCounter = 0;
            }
        }
    }

    /**
     * Returns a bare Binder that exposes no methods, so a bound client gets no API from this
     * service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        try {
            // Failures anywhere in setup are saved through ErrorServices rather than thrown, so
            // service creation itself does not fail.
            super.onCreate();
            new ThemeManager(this);
            // The instance is published before the listener is registered, so a preference change
            // arriving right after registration already sees a running service.
            _instance = this;

            TrackUtils.onActionSpecial(this, "Create");

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Creates a silent, high-importance channel and posts an ongoing notification. Android
     * requires a service launched with startForegroundService to call startForeground shortly
     * afterwards.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "guru.gnom_dev.send_msg";
        String channelName = getString(R.string.app_name) + ", " + getString(R.string.send_service_title);

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setSound(null, null);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(channelName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // The same notification id is used in the pre-O branch of onStartCommand, so both paths
        // post and later remove the same notification.
        startForeground(6005, notification);
    }

    @Override
    public void onDestroy() {
        TrackUtils.onActionSpecial(this, "Destroy");
        // Cleared before teardown so static callers stop reaching this instance while it is being
        // dismantled.
        _instance = null;
        try {
            cancelAutoClickTimer();

            if (textLayout != null) {
                textLayout.clearAnimation();
                textLayout = null;
            }
            // Besides removing the window, hideOverlayWindow also calls stopMeNow and re-checks
            // the automation notification.
            hideOverlayWindow();
            if (onSharedPreferenceChangeListener != null) {
                ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
                // Nulled so a repeated onDestroy skips unregistering a second time.
                onSharedPreferenceChangeListener = null;
            }

        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    private void cancelAutoClickTimer() {
        try {
            if (launchTimer != null) {
                launchTimer.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class result is returned unchanged, so restart behavior after the process is
        // killed is whatever Service provides by default.
        int res = super.onStartCommand(intent, flags, startId);
        // Foreground promotion happens only for a real start intent; a start with a null intent
        // skips it but still loads the queue below.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startMyOwnForeground();
            } else {
                startForeground(6005, new Notification());
            }
        }
        updateData();
        return res;
    }

    private void updateData() {
        // Requests 21 messages, one more than the 20 the badge in fillDataPanel can show exactly,
        // so a longer queue can be displayed as "20+".
        List<MessageSynchEntity> list = MessageServices.getAutomationMessagesToSend(21);
        updateData(list);
    }

    /**
     * An empty list stops the service. With permission and no window yet, the overlay is created.
     * Otherwise the panel is refreshed, which does nothing while no overlay exists, so without
     * permission nothing is shown.
     */
    private void updateData(List<MessageSynchEntity> list) {
        Log.d("GNOM_MANUAL_MSG", "StartSendManualCommand");
        TrackUtils.onActionSpecial(this, "Start");
        if(!list.isEmpty()) {
            if (canShowOverlay()) {
                showOverlayWindow(list);
            } else {
                updateMessagePanel(100);
            }
        } else {
            stopMeNow();
        }
    }

    /**
     * True whenever a service instance exists, even if its overlay was never added.
     */
    public static boolean isShown() {
        return _instance != null;
    }

    /**
     * Returns false when the overlay already exists, when overlay permission is missing, or when
     * the check throws; each reason is tracked separately.
     */
    private boolean canShowOverlay() {
        try {
            if (overlay != null) {
                TrackUtils.onActionSpecial(this, "failShowOverlayWindow", "reason", "already shown");
                return false;
            }
            boolean canShow = Settings.canDrawOverlays(this);
            if(!canShow) {
                TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "no permissions");
            }
            return canShow;
        } catch (Exception e) {
            ErrorServices.save(e, "Cought and processed");
            TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "exception");
            return false;
        }
    }

    private synchronized void showOverlayWindow(List<MessageSynchEntity> list) {
        try {
            TrackUtils.onActionSpecial(this, "showOverlayWindowStart");

            // Before Android O the overlay uses the older system-error window type; O and later
            // require TYPE_APPLICATION_OVERLAY.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            // Not focusable, so key input stays with the app underneath; the flags also keep the
            // screen on, show the window over the lock screen and turn the screen on.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

            overlay = new FrameLayout(this);
            View view = inflater.inflate(R.layout.widget_send_msg, null);

            // The queue lives in the root view's tag; every click handler and fillDataPanel read
            // the current message as element 0 of this list.
            view.setTag(list);

            // Runs before prepareOptionsPanel so that mainChannel reflects this message when the
            // alternative buttons are chosen.
            showNextMessageToSend(view, false);

            // The options button's tag records whether the options panel is open; onClick flips it
            // on each press.
            view.findViewById(R.id.optionsButton).setTag(false);
            view.findViewById(R.id.optionsButton).setOnClickListener(this);
            view.findViewById(R.id.closeButton).setOnClickListener(this);
            view.findViewById(R.id.viewButton).setOnClickListener(this);

            prepareOptionsPanel(view);
            preparePostponeSendingPanel(view);

            try {
                if (overlay != null) {
                    overlay.setFocusable(true);
                    overlay.setFocusableInTouchMode(true);
                    overlay.setClickable(true);

                    overlay.addView(view);
                    startLaunchTimer(view.findViewById(R.id.sendButtonPanel));
                    // Position params are filled in here, before the posted addView below runs, so
                    // the window appears at the stored or reset offset.
                    overlay.setOnTouchListener(getPositionChangeListener(params, shouldResetY(list)));
                    GUIUtils.runOnUiThread(() -> {
                        try {
                            windowManager.addView(overlay, params);
                        } catch(Exception e) {
                            TrackUtils.onActionSpecial(this, "AddOverlayError", e);
                        }
                    });
                }
            } catch(Exception e) {
                // Permission failures are only tracked; other failures are saved as errors.
                if(e.getMessage() != null && e.getMessage().contains("permission")) {
                    TrackUtils.onAction("Overlay", "ShowPermissionError");
                } else {
                    ErrorServices.save(e);
                }
            }
        } catch (WindowManager.BadTokenException e) {
            TrackUtils.onActionSpecial(this, "showOverlayWindowFailed", e);
        } catch (Exception e) {
            ErrorServices.save(e);
            TrackUtils.onActionSpecial(this, "showOverlayWindowFailed", e);
        } finally {
            // Runs whether or not the window was added: it stamps the send time and cancels the
            // auto-messengers notification.
            ExtendedPreferences.setLong(MESSAGE_SENT, System.currentTimeMillis());
            NotificationsHelper.cancelAutoMessengersNotification(this);
        }
    }

    /**
     * Decides whether the overlay should open at the top of the screen instead of the saved
     * vertical offset. The first message's pipe, with the auto-messenger pipe mapped to a concrete
     * messenger, must equal PIPE_MAX.
     */
    private boolean shouldResetY(List<MessageSynchEntity> list) {
        
        if(list == null || list.isEmpty()) {
            return false;
        }
        int pipes = list.get(0).getPipes();
        // pipe 4 stands for the first automated messenger
        pipes = pipes == MessageSynchEntity.PIPE_AUTO_MESSENGERS? MessageServices.getFirstAutoMessengerId(): pipes;
        return pipes == MessageSynchEntity.PIPE_MAX; 
    }

    /**
     * Auto-click runs only when the sendPanelAutoClick setting and automation are both on. After 2
     * s, and then every 1 s, it checks the lock state. On the first tick with the device unlocked
     * it clicks the send panel on the UI thread and cancels itself. For example, locked for 5 s
     * then unlocked means one click on the next tick.
     */
    private void startLaunchTimer(View sendButton) {
        if (launchTimer == null) {
            if(!SettingsServices.getBool("sendPanelAutoClick", false)) {
                return;
            }
            if(!PhoneUtils.isGnomApiAutomationOn(this, false)) {
                return;
            }

            launchTimer = new Timer();
            launchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!DeviceServices.isDeviceLocked(ManualSendMsgService.this)) {
                        Log.d("GNOM_PANEL", "start sending");
                        GUIUtils.runOnUiThread(() -> {
                            try {
                                onClick(sendButton);
                            } catch(Exception e) {
                                TrackUtils.onActionSpecial(this, "AddOverlayError", e);
                            }
                        });
                        // Cancelled right after posting the click, so the send button is pressed
                        // at most once per timer.
                        launchTimer.cancel();
                    }
                }
            }, 2000, 1000);
        }
    }

    /**
     * Swaps the options button icon between a close cross and the chats icon and shows or hides
     * the alternative-channel panel to match.
     */
    private void setOptionsVisible(boolean setOptions, View view) {

        ((ImageView)view.findViewById(R.id.imgOptionsBtn)).setImageResource(setOptions? R.drawable.vector_x: R.drawable.message_chats);

        view.findViewById(R.id.optionsPanelM).setVisibility(setOptions ? View.VISIBLE : View.GONE);

    }

    /**
     * With animation, the data swap is delayed 1000 ms so the new message appears during the
     * swipe. A repeat count of 1 plays the swipe twice, and fillDataPanel stops it by clearing the
     * animation.
     */
    private synchronized void showNextMessageToSend(final View view, boolean needAnimation) {

        textLayout = view.findViewById(R.id.textLayout);

        if(needAnimation) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipe_up1);
            anim.setRepeatCount(1);
            textLayout.startAnimation(anim);

            new Handler().postDelayed(() -> {
                fillDataPanel(view);

            }, 1000);
        } else {
            fillDataPanel(view);
        }

    }

    private synchronized void fillDataPanel(View view) {

        List<MessageSynchEntity> list = (List<MessageSynchEntity>) view.getTag();
        // An empty queue leaves the previous message's content on screen.
        if (list.isEmpty()) {
            return;
        }

        TextView name = (TextView) view.findViewById(R.id.nameTextView);
        ImageView color = (ImageView) view.findViewById(R.id.colorClient);
        TextView message = (TextView) view.findViewById(R.id.messageTextView);

        ImageView countImageView = (ImageView) view.findViewById(R.id.countImageView);
        TextView countTextView = (TextView) view.findViewById(R.id.countTextView);

        int manualSentCount = ExtendedPreferences.getInt("MANUAL_SENT_COUNT", 0);
        if(manualSentCount <= 10) {
            String addText = getString(R.string.messages_to_send) + ": ";
        }

        MessageSynchEntity msg = list.get(0);

        ClientSynchEntity client = msg.getClient();
        // Without a linked client, the raw target id is shown in place of a name, and no color is
        // applied.
        String text = client == null ? msg.targetId : client.name;

        int clientchannels = client == null?MessageSynchEntity.PIPE_DEFAULT:client.getPipes();

        name.setText(text);

        if(client != null) {
            GUIUtils.setImageColor(color, ContextCompat.getColor(this, client.getUserColorId()));
        }

        message.setText(msg.getFullText(true));
        Log.d("GNOM_MSG_SEND", "Fill panel, Message is " + list.get(0).getFullText());

        if(textLayout != null) {
            textLayout.clearAnimation();
        }

        int count = list.size();
        // The badge shows only for more than one message: 1 hides it, 5 shows "5", and 21 fetched
        // messages show "20+".
        countImageView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        countTextView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        countTextView.setText("" + (count > 20 ? "20+" : count));

        View sendPanel = view.findViewById(R.id.sendButtonPanel);
        ImageView ivSend = (ImageView) view.findViewById(R.id.sendButton);
        
        // The message's own pipe wins unless the client's pipes are invalid, in which case the
        // account's main pipe is the starting point.
        int newChannel = msg.getPipes();
        if (!MessageServices.isValidPipe(clientchannels)) {
            newChannel = MessageServices.getMainPipe();
        }
        
        // -1, 4 and 0 leave the channel to the client or to the device messengers
        if (newChannel != MessageSynchEntity.PIPE_DEFAULT && newChannel != MessageSynchEntity.PIPE_AUTO_MESSENGERS && newChannel != MessageSynchEntity.PIPE_NONE) {
            mainChannel = newChannel;
        } else if (clientchannels != MessageSynchEntity.PIPE_DEFAULT) {
            if (MessageServices.isValidPipe(clientchannels)) {
                mainChannel = clientchannels;
            } else {
                mainChannel = MessageServices.getMainPipe();
            }
        } else if(SendMessageService.canSendByMessengersOnDevice(getApplicationContext())) {
            mainChannel = MessageSynchEntity.PIPE_AUTO_MESSENGERS;
        }
        if(!MessageServices.isValidPipe(mainChannel)) {
            mainChannel = MessageServices.getMainPipe();
        }

        // 256 is Telegram
        if(((mainChannel == MessageSynchEntity.PIPE_AUTO_MESSENGERS && MessageServices.getFirstAutoMessengerId() == MessageSynchEntity.PIPE_TG) || mainChannel == MessageSynchEntity.PIPE_TG) && client != null) {
            // For Telegram, the contact must be reachable there; otherwise the next auto messenger
            // after Telegram is used.
            mainChannel = validateContactForTgOrGetNextChannel(client, sendPanel, mainChannel);
        }

        // For the auto-messenger pipe, the icon shows the first concrete messenger rather than a
        // generic one.
        ivSend.setBackground(MessageServices.getDrawableByPipe(mainChannel == MessageSynchEntity.PIPE_AUTO_MESSENGERS? MessageServices.getFirstAutoMessengerId(): mainChannel));
        ivSend.setAlpha(1.0f);

        // The chosen pipe is stored on the send panel, and sendMessageOnClick reads it back as the
        // channel to send on.
        sendPanel.setTag(mainChannel);
        sendPanel.setOnClickListener(this);
    }

    /**
     * A stored Telegram id or username is accepted directly. Otherwise a phone lookup is done, and
     * an unregistered or missing result switches to the next auto messenger after Telegram by
     * name. Every other path returns 256 whatever channel was passed in.
     */
    private int validateContactForTgOrGetNextChannel(ClientSynchEntity client, View view, int channel) {
        if(TextUtils.isEmpty(client.getTelegramId()) && TextUtils.isEmpty(client.getTelegramUserName())) {
            PhoneUtils.TelegramClientData data = PhoneUtils.getTelegramUsername(view.getContext(), client.getSinglePhone(), client.getTelegramIdVal());
            if (data == null || !data.isRegistered()) {
                return MessageServices.getNextAutoMessengerId(MessageServices.getPipeNameByPipeId(MessageSynchEntity.PIPE_TG));
            }
        }
        return 256;
    }

    private View.OnTouchListener getPositionChangeListener(final WindowManager.LayoutParams params, boolean resetY) {
        try {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Horizontal position is computed from the display width and the overlay's current
            // width; the vertical offset is 0 on reset or the last dragged value.
            params.x = width - overlay.getWidth();
            params.y = resetY? 0: ExtendedPreferences.getInt(PREFERENCE_OFFSET_Y, 0);
            TrackUtils.onActionSpecial(this, "showOverlayWindowPos", "Y", "" + params.y);

            // Dragging moves the window only vertically: x is pinned to its value at touch-down,
            // and y follows the finger. For example, a start y of 300 with the finger moved 120 px
            // down gives y = 420. Each move is saved, so the next overlay opens at the same
            // height.
            return (new View.OnTouchListener() {
                private float startRawY;
                private int startX;
                private int startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startRawY = event.getRawY();

                                startX = params.x;
                                startY = params.y;

                                break;
                            case MotionEvent.ACTION_UP:
                                break;
                            case MotionEvent.ACTION_MOVE:
                                params.x = startX;
                                params.y = startY + Math.round(event.getRawY() - startRawY);

                                ExtendedPreferences.setInt(PREFERENCE_OFFSET_Y, params.y);
                                if (overlay != null) {
                                    windowManager.updateViewLayout(overlay, params);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            ErrorServices.save(e);
            // On failure, no drag listener is installed, and the overlay cannot be moved.
            return null;
        }
    }

    /**
     * removeViewImmediate detaches the window synchronously, before the references are dropped.
     * Removal errors are ignored so that the service still stops and the notification check still
     * runs.
     */
    private void hideOverlayWindow() {
        try {
            TrackUtils.onActionSpecial(this, "HideOverlayStart");
            if (overlay != null) {
                try {
                    windowManager.removeViewImmediate(overlay);
                } catch (Exception ignore) {
                }

                overlay.setOnTouchListener(null);
                overlay = null;
                parms = null;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        stopMeNow();
        MessageServices.checkAndShowAutomationNotification(getBaseContext());
        TrackUtils.onActionSpecial(this, "HideOverlayDone");
    }

    /**
     * Only hides the overlay on the UI thread; the window itself is removed when stopSelf leads to
     * onDestroy and hideOverlayWindow. stopForeground(true) also removes the foreground
     * notification.
     */
    private void stopMeNow() {
        try {
            if (overlay != null) {
                GUIUtils.runOnUiThread(() -> {
                    try {
                        if (overlay != null) {
                            overlay.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });
            }
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Time of the last accepted click, used by canProcessClick for a 400 ms debounce.
     */
    private long lastClickTime = 0;

    /**
     * Rejected clicks do not move the window forward. For example, clicks at 1000, 1300 and 1450
     * ms: the first and third are accepted, and the second is dropped.
     */
    private boolean canProcessClick() {
        if (lastClickTime > System.currentTimeMillis() - 400) {
            return false;
        } else {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Fills up to four alternative send buttons from the active channel order, skipping the main
     * channel. Unused slots are hidden. For example, order [A, main, B] gives button 1 = A, button
     * 2 = B, and buttons 3 and 4 gone. The buttons are built once per overlay, not per message.
     */
    private void prepareOptionsPanel(View view) {
        view.findViewById(R.id.buttonCancel).setOnClickListener(this);
        view.findViewById(R.id.buttonLater).setOnClickListener(this);

        List<SimplePlainListEntity> optionalChannels = SettingsServices.getActiveMessageChannelsOrder();
        int mainOption = this.mainChannel == MessageSynchEntity.PIPE_AUTO_MESSENGERS ? MessageServices.getFirstAutoMessengerId() : this.mainChannel;

        int[] ids = new int[]{R.id.buttonSend1, R.id.buttonSend2, R.id.buttonSend3, R.id.buttonSend4};
        int addedIndex = 0;
        for (int i = 0; i < optionalChannels.size() && addedIndex < ids.length; i++) {
            int optionID = optionalChannels.get(i).id;
            if (optionID == mainOption) {
                continue;
            }
            initOptionalSendButton(view, ids[addedIndex], optionID);
            addedIndex++;
        }
        while(addedIndex < ids.length) {
            view.findViewById(ids[addedIndex]).setVisibility(View.GONE);
            addedIndex++;
        }
    }

    private void preparePostponeSendingPanel(View view) {
        view.findViewById(R.id.mCloseButton).setOnClickListener(this);
        view.findViewById(R.id.hCloseButton).setOnClickListener(this);
        view.findViewById(R.id.hiddenCloseBtn).setOnClickListener(this);

        TextView mText = view.findViewById(R.id.mCloseTxt);
        TextView hText = view.findViewById(R.id.hCloseTxt);

        String minSuffix = getString(R.string.time_short_suffix_minutes);
        if(minSuffix != null && minSuffix.length() > 0) {
            // The minutes label is "5" plus the first character of the localized minutes suffix;
            // if the suffix is empty, the layout's default text stays.
            mText.setText("5" + minSuffix.charAt(0));
        }
        hText.setText("1" + getString(R.string.hour_suffix_short));
    }

    private void initOptionalSendButton(View parent, int buttonId, int pipe) {
        View button = parent.findViewById(buttonId);
        // Integer.MIN_VALUE marks an entry without a pipe, and its slot is hidden.
        if(pipe != Integer.MIN_VALUE) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
            button.setTag(pipe);
            button.setBackground(MessageServices.getDrawableByPipe(pipe));
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including one rejected by the debounce, cancels the pending auto-click.
        cancelAutoClickTimer();
        if(!canProcessClick()) {
            return;
        }
        // The close button opens a panel offering 5-minute or 1-hour postponement and disables
        // itself until hiddenCloseBtn closes the panel again.
        if (v.getId() == R.id.closeButton) {
            View view = GUIUtils.getParentById(v, R.id.parentLayout);
            ViewGroup closePanel = view.findViewById(R.id.closePanel);

            view.findViewById(R.id.closeButton).setEnabled(false);
            closePanel.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.mCloseButton) {
            // 1000 * 60 * 5 = 300000 ms is five minutes; the hour option below is 3600000 ms.
            postponeSending(1000 * 60 * 5);
        } else if (v.getId() == R.id.hCloseButton) {
            postponeSending(1000 * 60 * 60);
        } else if (v.getId() == R.id.hiddenCloseBtn) {
            View view = GUIUtils.getParentById(v, R.id.parentLayout);
            ViewGroup closePanel = view.findViewById(R.id.closePanel);

            view.findViewById(R.id.closeButton).setEnabled(true);
            closePanel.setVisibility(View.GONE);
        } else if (v.getId() == R.id.optionsButton) {
            // The tag holds the current visibility, so the panel is set to the opposite state and
            // the tag is flipped to match.
            boolean show = (boolean) v.getTag();
            View view = GUIUtils.getParentById(v, R.id.parentLayout);

            setOptionsVisible(!show, view);
            v.setTag(!show);
        } else if (v.getId() == R.id.viewButton) {
            // Opening the messages screen also postpones the queue for five minutes, so the
            // overlay does not come straight back.
            postponeSending(1000 * 60 * 5);

            Intent intent = new Intent(this, MessagesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v.getId() == R.id.sendButtonPanel || v.getId() == R.id.buttonSend1 || v.getId() == R.id.buttonSend2 || v.getId() == R.id.buttonSend3 || v.getId() == R.id.buttonSend4) {
            // A manual send starts a new automatic chain count.
            sendMessagePackCounter = 0;

            cancelAutoClickTimer();
            sendMessageOnClick(v);
        } else if (v.getId() == R.id.buttonCancel) {
            cancelAutoClickTimer();
            View view = GUIUtils.getParentById(v, R.id.parentLayout);

            List<MessageSynchEntity> list = (List<MessageSynchEntity>) view.getTag();
            MessageSynchEntity entity = list.get(0);

            // STATUS_DELETED is saved, then the panel re-queries the queue.
            entity.status = MessageSynchEntity.STATUS_DELETED;

            // The change is saved before the re-query, so the refreshed queue already reflects the
            // deletion.
            MessageServices.update(entity);

            updateMessagePanel(100);
        } else if (v.getId() == R.id.buttonLater) {
            cancelAutoClickTimer();
            postponeSending(1000 * 60 * 60);
        }
    }

    /**
     * Re-reads up to 21 messages and replaces the root tag, so element 0 becomes the next message.
     * The panel then animates after the given delay on the main thread. An empty queue stops the
     * service, and nothing happens while no overlay exists.
     */
    private synchronized void updateMessagePanel(final long delay) {
        try {
            if(overlay == null) {
                return;
            }
            List<MessageSynchEntity> list = MessageServices.getAutomationMessagesToSend(21);
            final View view = overlay.findViewById(R.id.parentLayout);

            view.setTag(list);
            if (!list.isEmpty()) {
                GUIUtils.runOnUiThread(() -> new Handler().postDelayed(() -> {
                    try {
                        showNextMessageToSend(view, true);
                    } catch(Exception ignored) {}
                }, delay));
            } else {
                GUIUtils.runOnUiThread(() -> {
                    stopMeNow();

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMessageOnClick(View v) {


        View view = GUIUtils.getParentById(v, R.id.parentLayout);

        List<MessageSynchEntity> list = (List<MessageSynchEntity>) view.getTag();
        // The send panel carries mainChannel, and each alternative button carries its own pipe;
        // the pipe is saved on the message before sending.
        int channel = (int) v.getTag();
        MessageSynchEntity entity = list.get(0);
        entity.setPipes(channel);
        MessageServices.update(entity);

        sendMessage(entity);

    }

    /**
     * Sends and saves under the static lock, then moves the overlay if needed. For WA and WB
     * messages with files, the attachment send is started separately. The panel refreshes
     * immediately for the auto-messenger pipe and after 1 s for others.
     */
    private void sendMessage(MessageSynchEntity entity) {
        try{
            lock.lock();
            Log.d("GNOM_WA_THREAD", "SendMessage start: " + entity.getFullText());
            MessageServices.sendRightAwayAndSave(this, entity, true);
            int channel = entity.getPipes();
            updateOverlayPosition(channel);
            if(entity.hasFiles() && (channel == MessageSynchEntity.PIPE_WA || channel == MessageSynchEntity.PIPE_WB)) {
                MessageServices.startSendFile(this, entity);
            }
            updateMessagePanel(entity.getPipes() == MessageSynchEntity.PIPE_AUTO_MESSENGERS ? 0 : 1000);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only messages going through PIPE_MAX, directly or as the first auto messenger, jump the
     * overlay to the top. This jump is not saved as the drag offset.
     */
    private void updateOverlayPosition(int channel) {
        channel = channel == MessageSynchEntity.PIPE_AUTO_MESSENGERS? MessageServices.getFirstAutoMessengerId(): channel;
        if(channel == MessageSynchEntity.PIPE_MAX) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
            params.y = 0;
            windowManager.updateViewLayout(overlay, params);            
        }
    }

    /**
     * Shows how long sending is paused and stops the service. The next-allowed time is then stored
     * on the next loop pass, and canStart refuses non-forced starts until that time.
     * SendMessageService is told about the same delay.
     */
    private void postponeSending(final long millis) {
        GUIUtils.makeToast(this, String.format(getString(R.string.message_postponed_for_hour), DateUtils.millisecondsToString(this, millis, false, false)), 1);
        stopMeNow();

        new Handler().post(() -> {
            ExtendedPreferences.setLong("SEND_MANUAL_MESSAGE_NEXT_TIME", System.currentTimeMillis() + millis);

            SendMessageService.postponeSendingProcess(this, millis);
        });
    }

    FrameLayout.LayoutParams parms = null;

    /**
     * Returns true only when the start checks pass, this device may send and the queue is
     * non-empty. A new service is started only if none is running. The finally block always gives
     * the list to a running instance, so when any check fails, the list it receives is empty and
     * that instance stops itself.
     */
    public static boolean start(Context context, boolean forced) {
        Log.d("GNOM_MANUAL_MSG", "Service start0");
        boolean serviceStarted = false;
        List<MessageSynchEntity> list = new ArrayList<>();

        try {
            if(canStart(context, forced)) {
                if(DeviceServices.canSendMessagesFromThisDevice()) {
                    list = MessageServices.getAutomationMessagesToSend(21);
                    serviceStarted = !list.isEmpty();
                    if(!list.isEmpty()) {
                        if (_instance == null) {
                            try {
                                Intent intent = new Intent(context, ManualSendMsgService.class);
                                ContextCompat.startForegroundService(context, intent);
                            } catch (IllegalStateException e) {
                                TrackUtils.onAction("ManualPanel", "StartError", e);
                            }
                        }
                    }
                }
            }
        } finally {
            ManualSendMsgService service = _instance;
            if(service != null) {
                service.updateData(list);
            }
        }
        return serviceStarted;
    }

    /**
     * Checks in order: current auth, a pending postponement (unless forced), then overlay
     * permission, which shows a toast when missing. Tracking data is sent only when some reason
     * was recorded.
     */
    public static boolean canStart(Context context, boolean forced) {
        Map<String, String> trackData = new HashMap<>();
        try {

            if (!AccountUtils.checkCurrentAuth()) {
                trackData.put("Auth", "Problem");
                trackData.put("LoginValid", "" + HttpHelperBase.loginDataIsValid());
                TrackUtils.onAction("ManualSendMsgService", "failShowOverlayWindow", "reason", "auth error");
                return false;
            }
            long currentTime = System.currentTimeMillis();
            if(!forced && currentTime < ExtendedPreferences.getLong("SEND_MANUAL_MESSAGE_NEXT_TIME", 0)) {
                // A stored pause more than 2 hours ahead is cleared. For example, a next time 3
                // hours away becomes 0, yet this call still returns false.
                if(ExtendedPreferences.getLong("SEND_MANUAL_MESSAGE_NEXT_TIME", 0) - currentTime > 1000 * 60 * 60 * 2) {
                    ExtendedPreferences.setLong("SEND_MANUAL_MESSAGE_NEXT_TIME", 0);
                }
                trackData.put("Sending postponed", "");
                return false;
            }
            // Reached after the pause has expired or when forced, so any stored pause is cleared.
            ExtendedPreferences.setLong("SEND_MANUAL_MESSAGE_NEXT_TIME", 0);

            if(Settings.canDrawOverlays(context)) {
                return true;
            } else {
                trackData.put("No Overlay permission", "");
                GUIUtils.makeToast(context, context.getString(R.string.permission_popup_windows), 1);
            }
            return false;

        } finally {

            if (!trackData.isEmpty()) {
                TrackUtils.onActionSpecial("ManualSendService", "StartMSMS", trackData);
            }
        }
    }

}
