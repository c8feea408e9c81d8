/*
 * Shows a floating window that offers to send a message with attached files through a chosen
 * messaging channel. The static start method checks auth, business access, the message and the
 * overlay permission, then either hands the message to the running instance or schedules this
 * JobService with the message JSON in its extras. onStartJob rebuilds the message and calls
 * updateData, which builds the overlay: fillDataPanel picks the main channel, prepareOptionsPanel
 * fills up to four alternative channel buttons, and onClick routes taps to sending, postponing or
 * closing. After each send the panel is refilled while the message still has files; otherwise
 * stopMeNow finishes the job.
 */
package guru.gnom_dev.phone;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.ThemeManager;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SendImageService extends JobService implements View.OnClickListener {
    public static final String HIDE_OVERLAY = "SendMsgOverlay_hide";
    /**
     * Every schedule call in start uses this one job ID.
     */
    public static final int MANUAL_SEND_MSG_SERVICE_JOB_ID = 3;
    /**
     * Preference key holding the time of the last attempt to show the overlay, written in the
     * finally block of showOverlayWindow whether or not the window appeared.
     */
    public static final String MESSAGE_SENT = "SendMsgOverlay_sent";
    /**
     * Preference key for the overlay's vertical position; it is saved on every drag move and read
     * when the overlay is built, so the window reopens at the last dragged height.
     */
    public static final String PREFERENCE_OFFSET_Y = "SendMsgOverlay_OffsetY";
    /**
     * Set in onCreate and cleared first thing in onDestroy; start uses it to choose between
     * handing a message to this instance and scheduling a new job.
     */
    private static SendImageService _instance;
    /**
     * Static lock so sends started by separate clicks run one at a time.
     */
    private static final Lock lock = new ReentrantLock();
    private LayoutInflater inflater;
    private JobParameters jobParameters;
    private FrameLayout overlay;
    private View textLayout;
    private WindowManager windowManager;
    /**
     * Chosen by fillDataPanel and SMS until then; clicks compare the tapped pipe with it, and
     * prepareOptionsPanel leaves it out of the alternative buttons.
     */
    private int mainChannel = MessageSynchEntity.PIPE_SMS;
    private int sendMessagePackCounter = 0;
    /**
     * Set when the user sends through the main channel; the preference listener then finishes the
     * job on the next preference change.
     */
    private boolean isStopService = false;
    /**
     * Any preference change finishes the job once business use is no longer allowed, or once a
     * main-channel send has set isStopService.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, s) -> {
        if (!PaymentLogic.canUseBusiness(null)) {
            stopMeNow();
        } else if (isStopService) {
            stopMeNow();
        }
    };
    FrameLayout.LayoutParams parms = null;

    /**
     * Time of the last accepted click, used by canProcessClick for a 400 ms debounce.
     */
    private long lastClickTime = 0L;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Kept in a field because stopMeNow and updateData need it later for jobFinished.
        jobParameters = params;
        MessageSynchEntity message = null;
        PersistableBundle persistableBundle = params.getExtras();
        if (persistableBundle.containsKey("message_entity")) {
            String json = persistableBundle.getString("message_entity");
            if (json != null) {
                try {
                    message = new MessageSynchEntity();
                    message.loadFromJSON(new JSONObject(json));
                } catch (JSONException e) {
                    TrackUtils.onAction(this, "StartServiceError", e);
                }
            }
        }

        if (message != null) {
            updateData(message);
        } else {
            stopMeNow();
        }
        // Returning true tells the system the work goes on after this method returns and ends only
        // when jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule the job when the system stops it.
        return false;
    }

    //======================== SERVICE ROUTINES
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // The theme is applied before any layout is inflated from this context.
            new ThemeManager(this);
            _instance = this;
            TrackUtils.onActionSpecial(this, "Create");
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            // Registered here and unregistered in onDestroy, so the listener lives exactly as long
            // as this instance.
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    @Override
    public void onDestroy() {
        TrackUtils.onActionSpecial(this, "Destroy");
        // Cleared before teardown so that a concurrent start schedules a new job instead of
        // handing the message to this instance.
        _instance = null;
        try {
            if (textLayout != null) {
                textLayout.clearAnimation();
                textLayout = null;
            }
            // hideOverlayWindow also calls stopMeNow, so jobFinished is reached from destroy as
            // well.
            hideOverlayWindow();
            if (onSharedPreferenceChangeListener != null) {
                ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
                onSharedPreferenceChangeListener = null;
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    private void updateData(MessageSynchEntity message) {
        Log.d("GNOM_IMAGE_MSG", "StartSendManualCommand");
        TrackUtils.onActionSpecial(this, "Start");
        // With an overlay already shown or no overlay permission, canShowOverlay returns false and
        // nothing happens here: the visible overlay keeps its own message and the job stays open.
        if (message != null && message.hasFiles()) {
            if (canShowOverlay()) {
                showOverlayWindow(message);
            }
        } else {
            // A message without files ends the job without rescheduling.
            jobFinished(jobParameters, false);
        }
    }

    //==============================  VIEW-RELATED STUFF ===================================================
    private synchronized void showOverlayWindow(MessageSynchEntity message) {
        try {
            TrackUtils.onActionSpecial(this, "showOverlayWindowStart");
            // not focusable, keep screen on, show when locked, dismiss keyguard, turn screen on
            int flags = 6815880;
            // TYPE_APPLICATION_OVERLAY is required from Android O; earlier versions use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    flags,
                    PixelFormat.TRANSLUCENT);
            overlay = new FrameLayout(this);
            final View overlayView = inflater.inflate(R.layout.widget_send_msg, null);
            // The message rides on the view's tag; fillDataPanel reads it back from here and
            // sendMessageOnClick from the view with id parentLayout.
            overlayView.setTag(message);
            // Must run before prepareOptionsPanel, because it sets mainChannel, which the options
            // panel leaves out.
            showNextMessageToSend(overlayView, false);

            View senderImage = overlayView.findViewById(R.id.optionsButton);
            // The tag holds whether the options panel is open; onClick flips it.
            senderImage.setTag(false);
            senderImage.setOnClickListener(this);
            overlayView.findViewById(R.id.closeButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.viewButton).setOnClickListener(this);
            prepareOptionsPanel(overlayView);
            overlay.setFocusable(true);
            overlay.setFocusableInTouchMode(true);
            overlay.setClickable(true);
            overlay.addView(overlayView);

            // The drag listener also sets the window's starting x and y in params before the view
            // is added.
            overlay.setOnTouchListener(getPositionChangeListener(params));
            try {
                if (overlay != null) {
                    // addView runs on the UI thread and its failure is only tracked there, so the
                    // outer catch sees only errors raised while posting.
                    GUIUtils.runOnUiThread(() -> {
                        try {
                            windowManager.addView(overlay, params);
                        } catch (Exception ex) {
                            TrackUtils.onActionSpecial(this, "AddOverlayError", ex);
                        }
                    });
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null && ex.getMessage().contains("permission")) {
                    TrackUtils.onAction("Overlay", "ShowPermissionError");
                } else {
                    ErrorServices.save(ex);
                }
            }
        } catch (WindowManager.BadTokenException ex) {
            TrackUtils.onActionSpecial(this, "showOverlayWindowFailed", ex);
        } catch (Exception ex) {
            ErrorServices.save(ex);
            TrackUtils.onActionSpecial(this, "showOverlayWindowFailed", ex);
        } finally {
            // Runs even when showing failed, so the timestamp and the notification cancel happen
            // on every attempt.
            ExtendedPreferences.setLong(MESSAGE_SENT, System.currentTimeMillis());
            NotificationsHelper.cancelAutoMessengersNotification(this);
        }
    }

    private void showNextMessageToSend(View overlayView, boolean isRepeated) {
        // Stored in a field so fillDataPanel and onDestroy can clear its animation.
        textLayout = overlayView.findViewById(R.id.textLayout);
        if (isRepeated) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipe_up1);
            // A repeat count of 1 plays the swipe twice; the panel is refilled 1000 ms later, and
            // fillDataPanel clears the animation.
            anim.setRepeatCount(1);
            textLayout.startAnimation(anim);
            Handler handler = new Handler();
            handler.postDelayed(() -> fillDataPanel(overlayView), 1000);
        } else {
            fillDataPanel(overlayView);
        }
    }

    private void fillDataPanel(View overlayView) {
        MessageSynchEntity message = (MessageSynchEntity) overlayView.getTag();
        TextView nameTextView = (TextView) overlayView.findViewById(R.id.nameTextView);
        ImageView colorClient = (ImageView) overlayView.findViewById(R.id.colorClient);
        TextView messageTextView = (TextView) overlayView.findViewById(R.id.messageTextView);
        ImageView countImageView = (ImageView) overlayView.findViewById(R.id.countImageView);
        TextView countTextView = (TextView) overlayView.findViewById(R.id.countTextView);

        int counter = ExtendedPreferences.getInt("MANUAL_SENT_COUNT", 0);
        String text = counter <= 10 ? getString(R.string.messages_to_send) + ": " : "";

        ClientSynchEntity client = message.getClient();
        // Without a client, the target id is shown as the name.
        String name = client == null ? message.targetId : client.name;
        // A client's own pipes force the channel; PIPE_DEFAULT means the client has no preference.
        int forcePipe = client == null ? MessageSynchEntity.PIPE_DEFAULT : client.getPipes();
        nameTextView.setText(name);
        if (client != null) {
            GUIUtils.setImageColor(colorClient, ContextCompat.getColor(this, client.getUserColorId()));
        }

        text = getString(R.string.send) + " " + getString(R.string.file);
        if (textLayout != null) {
            textLayout.clearAnimation();
        }
        countImageView.setVisibility(View.GONE);
        messageTextView.setText(text);

        View sendButtonPanel = overlayView.findViewById(R.id.sendButtonPanel);
        ImageView sendButton = (ImageView) overlayView.findViewById(R.id.sendButton);

        // pipe 4 - messengers on device, 256 - Telegram
        if (forcePipe != MessageSynchEntity.PIPE_DEFAULT) {
            // Order of choice: the client's forced pipe, else auto messengers when the device can
            // send through them, else the global main pipe.
            mainChannel = forcePipe;
        } else {
            if (SendMessageService.canSendByMessengersOnDevice(getApplicationContext())) {
                mainChannel = MessageSynchEntity.PIPE_AUTO_MESSENGERS;
            } else {
                mainChannel = MessageServices.getMainPipe();
            }
        }
        // Telegram counts as the main channel when chosen directly or when it is the first auto
        // messenger.
        boolean tgIsMainChannel = (mainChannel == MessageSynchEntity.PIPE_AUTO_MESSENGERS && MessageServices.getFirstAutoMessengerId() == MessageSynchEntity.PIPE_TG) || mainChannel == MessageSynchEntity.PIPE_TG;
        if (tgIsMainChannel && client != null) {
            mainChannel = validateContactForTgOrGetNextChannel(client, sendButtonPanel, mainChannel);
        }
        //set 'send' button image
        sendButton.setBackground(MessageServices.getDrawableByPipe(mainChannel == MessageSynchEntity.PIPE_AUTO_MESSENGERS ? MessageServices.getFirstAutoMessengerId() : mainChannel));

        sendButton.setAlpha(1F);

        // The tag carries the pipe; sendMessageOnClick reads it back and compares it with
        // mainChannel.
        sendButtonPanel.setTag(mainChannel);
        sendButtonPanel.setOnClickListener(this);
    }

    private int validateContactForTgOrGetNextChannel(ClientSynchEntity client, View sendButtonPanel, int mainChannel) {
        PhoneUtils.TelegramClientData data = PhoneUtils.getTelegramUsername(sendButtonPanel.getContext(), client.getSinglePhone(), client.getTelegramIdVal());
        // When no data comes back or the contact is not registered, the next auto messenger after
        // Telegram is returned; otherwise the given channel is returned unchanged.
        if (data == null || !data.isRegistered()) {
            // contact is not in Telegram: switch to the next auto messenger
            mainChannel = MessageServices.getNextAutoMessengerId(MessageServices.getPipeNameByPipeId(MessageSynchEntity.PIPE_TG));
        }
        return mainChannel;
    }

    private void prepareOptionsPanel(View parentLayout) {
        parentLayout.findViewById(R.id.buttonCancel).setOnClickListener(this);
        parentLayout.findViewById(R.id.buttonLater).setOnClickListener(this);
        List<SimplePlainListEntity> messengerItems = SettingsServices.getActiveMessageChannelsOrder();
        // Auto messengers are resolved to the first auto messenger, so that one is left out of the
        // alternatives as well.
        int forceTargetPipe = mainChannel;
        if (forceTargetPipe == MessageSynchEntity.PIPE_AUTO_MESSENGERS) {
            forceTargetPipe = MessageServices.getFirstAutoMessengerId();
        }
        int[] buttonIds = new int[]{R.id.buttonSend1, R.id.buttonSend2, R.id.buttonSend3, R.id.buttonSend4};
        int btnIndex = 0;
        // Walks the configured channel order, skipping the main channel and SMS, and fills at most
        // four buttons; for example, order [TG, SMS, X, Y] with TG as main gives buttons X and Y,
        // and the last two are hidden below.
        for (int i = 0; i < messengerItems.size() && btnIndex < 4; i++) {
            int pipe = messengerItems.get(i).id;
            if (pipe == forceTargetPipe || pipe == MessageSynchEntity.PIPE_SMS) {
                continue;
            }
            initOptionalSendButton(parentLayout, buttonIds[btnIndex], pipe);
            btnIndex++;
        }
        //hide unused buttons
        if (btnIndex < 4) {
            while (btnIndex < 4) {
                parentLayout.findViewById(buttonIds[btnIndex]).setVisibility(View.GONE);
                btnIndex++;
            }
        }
    }

    private View.OnTouchListener getPositionChangeListener(final WindowManager.LayoutParams params) {
        try {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // Places the window at the display width minus the overlay width, which is 0 here
            // because the overlay has not been laid out yet.
            params.x = width - overlay.getWidth();
            // Restores the last dragged height, or 0 on first use.
            params.y = ExtendedPreferences.getInt(PREFERENCE_OFFSET_Y, 0);

            TrackUtils.onActionSpecial(this, "showOverlayWindowPos", "Y", params.y + "");
            return new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float startRawY;

                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    try {
                        switch (e.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startRawY = e.getRawY();
                                startX = params.x;
                                startY = params.y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                params.x = startX;
                                // Drag is vertical only: x stays at its start value, and y moves
                                // by the finger's travel; for example, down at rawY 500 with y
                                // 100, then move to rawY 560, gives y 160, which is also saved.
                                params.y = startY + Math.round(e.getRawY() - startRawY);
                                ExtendedPreferences.setInt(PREFERENCE_OFFSET_Y, params.y);
                                if (overlay != null) {
                                    windowManager.updateViewLayout(overlay, params);
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                    }
                    // Every touch is consumed, including taps that reach the overlay itself.
                    return true;
                }
            };
        } catch (Exception ex) {
            ErrorServices.save(ex);
            // On failure no drag listener is installed.
            return null;
        }
    }

    private void initOptionalSendButton(View parentLayout, int buttonId, int pipe) {
        View optionalSend = parentLayout.findViewById(buttonId);
        // Integer.MIN_VALUE marks no channel, and the button is hidden.
        if (pipe != Integer.MIN_VALUE) {
            optionalSend.setVisibility(View.VISIBLE);
            optionalSend.setOnClickListener(this);
            optionalSend.setTag(pipe);
            optionalSend.setBackground(MessageServices.getDrawableByPipe(pipe));
        } else {
            optionalSend.setVisibility(View.GONE);
        }
    }

    private boolean canShowOverlay() {
        boolean canShow = false;
        try {
            // A non-null overlay means one is already shown, so a second is refused.
            if (overlay != null) {
                TrackUtils.onActionSpecial(this, "failShowOverlayWindow", "reason", "already shown");
            } else {
                canShow = Settings.canDrawOverlays(this);
                if (!canShow) {
                    TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "no permissions");
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex, "Cought and processed");
            TrackUtils.onAction(this, "failShowOverlayWindow", "reason", "exception");
            canShow = false;
        }
        return canShow;
    }

    private void sendMessage(View view, MessageSynchEntity message) {
        try {
            // Held through the send and the scheduling of the refresh, and released in finally
            // even if sendFile throws.
            lock.lock();
            Log.d("GNOM_IMAGE_MSG", "SendMessage start: " + message.getFullText());
            MessageServices.sendFile(this, message, true);
            Log.d("GNOM_IMAGE_MSG", "SendMessage done: " + message.getFullText());

            // While files remain, the panel is re-tagged and animated to the next send, with no
            // delay for auto messengers and 1000 ms otherwise; when none remain, the job is
            // finished on the UI thread.
            if (message.hasFiles()) {
                GUIUtils.runOnUiThread(() -> {
                    if (view != null) {
                        view.setTag(message);
                        showNextMessageToSend(view, true);
                    }
                }, message.getPipes() == MessageSynchEntity.PIPE_AUTO_MESSENGERS ? 0 : 1000);
            } else {
                GUIUtils.runOnUiThread(this::stopMeNow);
            }
        } finally {
            lock.unlock();
        }
    }

    private void hideOverlayWindow() {
        try {
            TrackUtils.onActionSpecial(this, "HideOverlayStart");
            if (overlay != null) {
                try {
                    // A removal failure is ignored so that the fields are still reset and
                    // stopMeNow still runs.
                    windowManager.removeViewImmediate(overlay);
                } catch (Exception e) {

                }
                overlay.setOnTouchListener(null);
                overlay = null;
                parms = null;
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        stopMeNow();
        MessageServices.checkAndShowAutomationNotification(getBaseContext());
        TrackUtils.onActionSpecial(this, "HideOverlayDone");
    }

    /**
     * Only hides the overlay and finishes the job; removing the window is left to
     * hideOverlayWindow, reached from onDestroy.
     */
    private void stopMeNow() {
        try {
            if (overlay != null) {
                GUIUtils.runOnUiThread(() -> {
                    try {
                        if (overlay != null) {
                            overlay.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                    }
                });
            }
            // false tells the scheduler not to reschedule this job.
            jobFinished(jobParameters, false);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within 400 ms of the previous accepted one are dropped.
        if (!canProcessClick()) {
            return;
        }

        if (v.getId() == R.id.optionsButton) {
            // Flips the options panel and stores the new state back on the button's tag.
            boolean isOptionsVisible = (boolean) v.getTag();
            setOptionsVisible(!isOptionsVisible, GUIUtils.getParentById(v, R.id.parentLayout));
            v.setTag(!isOptionsVisible);
        } else if (v.getId() == R.id.sendButtonPanel || v.getId() == R.id.buttonSend1
                || v.getId() == R.id.buttonSend2 || v.getId() == R.id.buttonSend3
                || v.getId() == R.id.buttonSend4) {
            sendMessagePackCounter = 0;
            sendMessageOnClick(v);
        } else if (v.getId() == R.id.buttonCancel) {
            stopMeNow();
        } else if (v.getId() == R.id.buttonLater) {
            // Postpones by one hour: 1000 * 60 * 60 = 3,600,000 ms.
            postponeSending(1000 * 60 * 60);
        }
    }

    private boolean canProcessClick() {
        // With the last click at t=1000, a click at 1300 is dropped because 1000 > 900, while one
        // at 1401 is accepted and becomes the new reference.
        if (lastClickTime > System.currentTimeMillis() - 400L) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    private void setOptionsVisible(boolean visible, View parentLayout) {
        // The options button shows a close icon while the panel is open and the chats icon while
        // it is closed.
        int resId = visible ? R.drawable.vector_x : R.drawable.message_chats;
        ((ImageView) parentLayout.findViewById(R.id.imgOptionsBtn)).setImageResource(resId);
        parentLayout.findViewById(R.id.optionsPanelM).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void postponeSending(long delay) {
        String toastMessage = String.format(getString(R.string.message_postponed_for_hour), DateUtils.millisecondsToString(this, delay, false, false));
        GUIUtils.makeToast(this, toastMessage, Toast.LENGTH_LONG);
        stopMeNow();
        // The Handler is bound to the calling thread, here the UI thread of onClick, and the
        // next-time preference is written after stopMeNow has already run.
        Handler handler = new Handler();
        handler.post(() -> {
            ExtendedPreferences.setLong("SEND_MANUAL_MESSAGE_NEXT_TIME", System.currentTimeMillis() + delay);
            SendMessageService.postponeSendingProcess(this, delay);
        });
    }

    private void sendMessageOnClick(View view) {
        View parent = GUIUtils.getParentById(view, R.id.parentLayout);
        MessageSynchEntity message = (MessageSynchEntity) parent.getTag();
        // The main send panel and every alternative button set an Integer pipe tag, so this cast
        // relies on onClick only routing those views here.
        int pipe = (int) view.getTag();
        // Choosing the main channel arms isStopService so the service winds down after the send.
        if (pipe == mainChannel) {
            isStopService = true;
        }
        // The tapped channel replaces the message's pipes before sending.
        message.setPipes(pipe);
        sendMessage(parent, message);
    }

    public static boolean start(Context context, MessageSynchEntity message) {
        Log.d("GNOM_IMAGE_MSG", "Service start0");
        boolean checksPassed = false;
        try {
            // Checks run in order and each failure returns false; only a missing overlay
            // permission shows the user a toast.
            if (!AccountUtils.checkCurrentAuth()) {
                TrackUtils.onAction("SendImageService", "failShowOverlayWindow", "reason", "auth error");
                return false;
            }
            if (!PaymentLogic.canUseBusiness(null)) {
                return false;
            }
            if (message == null || !message.hasFiles()) {
                return false;
            }
            if (!Settings.canDrawOverlays(context)) {
                GUIUtils.makeToast(context, context.getString(R.string.permission_popup_windows), Toast.LENGTH_LONG);
                return false;
            }
            checksPassed = true;
        } finally {
            // The finally block hands the message to a running instance only when all checks
            // above have passed.
            if (checksPassed && _instance != null) {
                _instance.updateData(message);
            }
        }
        // Reached only after every check has passed, because each failed check returns from inside
        // the try.
        if (_instance == null) {
            ComponentName componentName = new ComponentName(context, SendImageService.class);

            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(MANUAL_SEND_MSG_SERVICE_JOB_ID, componentName);
            PersistableBundle extr = new PersistableBundle();
            // onStartJob parses this JSON back into a MessageSynchEntity.
            extr.putString("message_entity", message.initialJson);
            jobInfoBuilder.setExtras(extr);
            // Persisted jobs survive a device reboot, and an override deadline of 0 lets the job
            // run as soon as possible.
            jobInfoBuilder.setPersisted(true);
            jobInfoBuilder.setOverrideDeadline(0);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(jobInfoBuilder.build());
            }
        }
        return false;
    }


}
