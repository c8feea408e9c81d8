/*
 * Sends queued outgoing messages over SMS, email and Telegram, and can start manual sending mode,
 * after checking per-channel permissions and a minimum delay between sends. flush builds five
 * capability flags, checks the delay since LAST_MESSAGE_SEND_TIME, and then calls flushInternal.
 * flushInternal lets only one pass run at a time by submitting doFlush to a single-thread executor
 * guarded by RUNNING. doFlush goes through SMS, email, Telegram and manual mode in that order.
 * Waiting or failing paths call postponeSendingProcess, which keeps a single postpone record with
 * the next send time and sets up the next alarm. If any change needs syncing, the pass ends by
 * starting DataSynchService.
 */
package guru.gnom_dev.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.InternalLogDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackBotDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.misc.GGNetworkException;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.email.MailSender;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.misc.SendSmsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.AuthenticationFailedException;

public class SendMessageService {
    private static boolean isFlushingNow;
    /**
     * One worker thread, so doFlush passes never run in parallel, whichever thread asked for them.
     */
    private static final ExecutorService A_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set before a pass is submitted and cleared in that pass's finally block. A flush that
     * arrives while it is set is dropped, not queued.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * All three checks must pass. The null passed to the payment check is used the same way by
     * every capability check in this class.
     */
    public static boolean canSendSms() {
        return DeviceServices.canSendMessagesFromThisDevice()
                && MessageServices.isSMSSettingOn()
                && PaymentLogic.canUseSimpleMessages(null);
    }

    /**
     * The payment gate comes first. After that, any one of these is enough: auto messengers, at
     * least one active channel in the configured order, or the forced-manual setting m_fmanual.
     */
    private static boolean canSendManualMessages() {
        if (!PaymentLogic.canUseSimpleMessages(null))
            return false;

        return MessageServices.canUseAutoMessengers()
                || SettingsServices.getActiveMessageChannelsOrder().size() > 0
                || SettingsServices.getBool("m_fmanual", false);
    }

    /**
     * Differs from canSendByTgOnDevice only in the last check: general API automation here, the
     * Telegram-specific check there.
     */
    public static boolean canSendByMessengersOnDevice(Context context) {
        return MessageServices.canUseAutoMessengers()
                && DeviceServices.canSendMessagesFromThisDevice()
                && PhoneUtils.isGnomApiAutomationOn(context, false);
    }

    public static boolean canSendByTgOnDevice(Context context) {
        return MessageServices.canUseAutoMessengers()
                && DeviceServices.canSendMessagesFromThisDevice()
                && PhoneUtils.isGnomApiOkForTelegram(context, false);
    }


    /**
     * Needs the m_msg setting to contain "Tg", as well as the same checks as canSendByTgOnDevice.
     * An empty setting always gives false.
     */
    public static boolean canSendAutoTelegramOnDevice(Context context) {
        String msg = SettingsServices.get("m_msg", "");
        return !TextUtils.isEmpty(msg) && msg.contains("Tg")
                && MessageServices.canUseAutoMessengers()
                && DeviceServices.canSendMessagesFromThisDevice()
                && PhoneUtils.isGnomApiOkForTelegram(context, false);
    }

    /**
     * Email needs device capability, the auto-email option and the business payment level.
     */
    private static boolean canSendEmail() {
        return PhoneUtils.canSendEmailFromThisDevice(false)
                && MessageServices.canUseAutoEmail()
                && PaymentLogic.canUseBusiness(null);
    }

    /**
     * Returns without doing anything if the device may not send, if none of the five channels is
     * usable, or if the minimum delay since the last send has not passed. The caller argument is
     * not read here.
     */
    public static void flush(Context context, boolean forceStart, String caller) {
        if (!DeviceServices.canSendMessagesFromThisDevice()) {
            return;
        }

        // 0 - SMS, 1 - email, 2 - Telegram, 3 - manual, 4 - messengers
        boolean[] canSendOnThisDevice = new boolean[] {
                canSendSms(),
                canSendEmail(),
                canSendAutoTelegramOnDevice(context),
                canSendManualMessages(),
                canSendByMessengersOnDevice(context)
        };

        // With no usable channel there is nothing to send, so no delay check or postponement is
        // done either.
        if (!canSendOnThisDevice[0]
                && !canSendOnThisDevice[1]
                && !canSendOnThisDevice[2]
                && !canSendOnThisDevice[3]
                && !canSendOnThisDevice[4]) {
            return;
        }

        // Check interval
        if (!checkLastMessageInterval(context)) {
            return;
        }

        // The confirmation setting only chooses which thread calls flushInternal. flushInternal
        // just submits to the executor, so doFlush always runs on the executor thread.
        boolean isConfirmRequired = SettingsServices.getBool("msg_confirm", false);
        if (forceStart || !isConfirmRequired) {
            // The thread is named with the current time in milliseconds, so each spawned thread
            // has its own name.
            new Thread(() -> flushInternal(context, canSendOnThisDevice), "" + System.currentTimeMillis()).start();
        } else {
            flushInternal(context, canSendOnThisDevice);
        }
    }

    /**
     * Returns true once more than (sms_delay − 1) seconds have passed since
     * LAST_MESSAGE_SEND_TIME, with the delay capped at 300 s. Example: sms_delay 10, last send at
     * T, now T+5000 ms. nextSendTime is T+9000, so it postpones by 4000+1000 = 5000 ms and returns
     * false. With the default of 3 the gap is 2 s.
     */
    private static boolean checkLastMessageInterval(Context context) {
        boolean isIntervalOk = true;
        long lastSendTime = ExtendedPreferences.getLong("LAST_MESSAGE_SEND_TIME", 0);
        long currentTs = System.currentTimeMillis();

        // If the clock is earlier than the stored time, the stored time is moved back 24 hours and
        // this call fails without postponing. The next call then passes, because 24 h is far more
        // than the 300 s cap.
        if (currentTs < lastSendTime) {
            // что-то пошло не так и у нас системное время не такое, как ранее. устанавливаем LAST_MESSAGE_SEND_TIME 24 часа назад
            ExtendedPreferences.setLong("LAST_MESSAGE_SEND_TIME", currentTs - 86400000L);
            isIntervalOk = false;
        } else {
            int smsDelay = SettingsServices.getInt("sms_delay", 3);
            // A setting of 0 gives −1, so nextSendTime falls 1 s before the last send and the
            // check passes at once.
            smsDelay = Math.min(smsDelay - 1, 5 * 60); // не более 5 минут
            long nextSendTime = lastSendTime + (smsDelay * 1000);

            if (currentTs > nextSendTime) {
                // пора отправить
            } else {
                isIntervalOk = false;
                // The extra second makes the later attempt land strictly after nextSendTime,
                // because the test above uses ">".
                postponeSendingProcess(context, nextSendTime - currentTs + 1000L);
            }
        }

        return isIntervalOk;
    }

    private static void flushInternal(Context context, boolean[] canSendOnThisDevice) {
        // If a pass is already queued or running, this request is ignored. Its capability flags
        // are not merged into the running pass.
        if (!RUNNING.compareAndSet(false, true)) {
            return;
        }

        A_EXECUTOR.execute(() -> {
            try {
                doFlush(context, canSendOnThisDevice);
            } finally {
                RUNNING.set(false);
            }
        });
    }

    /**
     * The channels are handled in a fixed order, and several paths return early. The finally block
     * still starts sync if any channel already set isNeedToUpdate.
     */
    private static void doFlush(Context context, boolean[] canSendOnThisDevice) {
        // Если true, в конце запускается синхронизация данных
        final boolean[] isNeedToUpdate = new boolean[]{false};
        try {
            // From here the context is never an Activity. On Huawei devices, getNextSmsAndSend
            // therefore finds the current activity through the application.
            context = context.getApplicationContext();
            Log.d("GNOM_SEND", "Start flushInternal");

            // 1. SMS
            boolean isSentAtLeastOne = false;
            // SMS is skipped when the forced-manual setting is on, even if SMS sending is
            // otherwise allowed. MessageServices.checkMessagesToSend runs before the stack is
            // read.
            if (canSendOnThisDevice[0] && !SettingsServices.getBool("m_fmanual", false) ){
                MessageServices.checkMessagesToSend();
                MessageStackDA messageStackDA = MessageStackDA.getInstance();
                isSentAtLeastOne = getNextSmsAndSend(context, isNeedToUpdate, messageStackDA);
            }

            // The network check comes after SMS, which is sent before it. Without a network,
            // email, Telegram and manual mode wait for a 10-minute postponement.
            if (!PhoneUtils.isNetworkAvailable(context)) {
                setSendOnConnected(true);
                return;
            }

            // 2. Email
            if (canSendOnThisDevice[1]) {
                // A true result from sendEmailMessages means at least one non-deleted email was
                // processed, not that it was delivered. It still marks the pass as needing sync.
                boolean isSent = sendEmailMessages(context, MessageDA.getInstance().getEmailMessagesToExecute());
                isNeedToUpdate[0] = isSent || isNeedToUpdate[0];
            }

            // 3. Telegram
            if (canSendOnThisDevice[2]
                    && (!SettingsServices.getBool("msg_confirm", false)
                       || !PhoneUtils.isGnomApiAutomationOkForTelegram(context, false))) {
                // A pending NEXT_TG_START ends the whole pass. Manual mode and the notification
                // cancel below are skipped, and canStartTelegramApi has already postponed.
                if (!canStartTelegramApi(context)) {
                    return;
                }

                List<MessageSynchEntity> tgMessages = MessageDA.getInstance().getTelegramMessagesToExecute();
                Log.d("GNOM_SEND", "Telegram msg count = " + tgMessages.size());

                boolean isSent = sendTelegramMessages(context, tgMessages);
                isNeedToUpdate[0] = isSent || isNeedToUpdate[0];

                // Если 30 сообщений, то стоит попробовать еще раз немного погодя
                if (tgMessages.size() == 30) {
                    postponeSendingProcess(context, 60000L);
                    return;
                }
            }

            // 4. Manual mode
            if (canSendOnThisDevice[3]) ManualSendMsgService.start(context, false);

            // The fixed notification id is cancelled when something was sent or changed, when
            // manual mode ran, or when no clients are waiting for messages of kind 4.
            if (isSentAtLeastOne || canSendOnThisDevice[3] || isNeedToUpdate[0]
                    || ClientServices.getMessagesClientsToSend(4).isEmpty()) {
                NotificationsHelper.cancelNotification(context, -2147483638);
            }

            Log.d("GNOM_SEND", "End flushInternal");
        } finally {
            // Runs on every exit path, including early returns after postponing.
            if (isNeedToUpdate[0]) {
                DataSynchService.start(context);
            }
        }
    }

    /**
     * Example: NEXT_TG_START is now+30000 ms. The pass is postponed by 30000 ms and false is
     * returned. A stored 0 or any past time lets Telegram start.
     */
    public static boolean canStartTelegramApi(Context context) {
        long nextStart = ExtendedPreferences.getLong("NEXT_TG_START", 0);
        long curTs = System.currentTimeMillis();
        if (nextStart > curTs) {
            postponeSendingProcess(context, nextStart - curTs);
            return false;
        }

        return true;
    }

    /**
     * Class-level synchronized, so it shares one lock with sendTelegramMessages and
     * sendEmailMessages. SMS, Telegram and email sending never overlap. The first stack entry
     * fetched is reused as the first message to send.
     */
    public synchronized static boolean getNextSmsAndSend(Context context, boolean[] isNeedToUpdate, MessageStackDA messageStackDA) {
        // While SendSmsActivity is active it handles sending. Returning true makes doFlush treat
        // SMS as having sent something.
        if (SendSmsActivity.isActive()) {
            return true;
        }
        final MsgStackEntity msgStack = messageStackDA.getNextSMS();
        if (msgStack == null) {
            return false;
        } else if (DeviceServices.isHuawei()) {
            Activity activity = getActivityContext(context);
            if (activity != null) {
                context = activity;
            } else {
                Intent intent = new Intent(context, SendSmsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        }

        Log.d("GNOM_SEND", "SendMessagePack start ");
        final boolean[] continueSend = new boolean[] {true};
        MsgStackEntity nextSmsToSend = msgStack;

        // sendSmsMessage clears continueSend first, and only a send-right-now message sets it
        // again. Normally one SMS goes out per pass, and the rest wait for the postponed alarm.
        while (nextSmsToSend != null && continueSend[0]) {
            boolean isSent = sendSmsMessage(context, messageStackDA, nextSmsToSend, continueSend);
            isNeedToUpdate[0] = isSent || isNeedToUpdate[0];

            nextSmsToSend = messageStackDA.getNextSMS();
        }

        Log.d("GNOM_SEND", "SendMessagePack finished");
        // Returns the shared flag. In doFlush it can only have been set by SMS at this point, so
        // it tells whether any SMS change needs syncing.
        return isNeedToUpdate[0];
    }


    /**
     * Returns the given Activity, or else the application's current activity. If the application
     * object is not a GnomApplication, the cast error is logged and null is returned.
     */
    private static Activity getActivityContext(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else {
            try {
                GnomApplication gApp = (GnomApplication) DBTools.getContext();
                Activity activity = gApp.getCurrentActivity();
                if (activity != null) {
                    return activity;
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        }

        return null;
    }

    /**
     * Sends one stack entry and returns true only when the message changed and has an entityId,
     * meaning it needs syncing. The info map collects diagnostics, and the finally block logs it
     * on every path, including early returns with only some keys set.
     */
    public static boolean sendSmsMessage(Context context, MessageStackDA smsDA, MsgStackEntity msgStack, boolean[] continueSend_out) {
        continueSend_out[0] = false;
        boolean isSentMessage = false;
        MessageSynchEntity message = MessageDA.getInstance().getMessageById(msgStack.id);
        // A stack entry without a message row is removed from the stack, so it is not fetched
        // again.
        if (message == null) {
            smsDA.delete(msgStack.id);
            return false;
        }

        int errorCode = MessageSynchEntity.ERROR_CODE_NONE;
        Map<String, String> info = new HashMap<>();
        try {
            // Check status or order or booking or client was removed
            if (!MessageServices.checkBookingAndClientBeforeSendMsg(message)) {
                info.put("checkBookingClientOk", "false");
                // The message is deleted when its booking or client check fails. No postponement
                // is set on this path.
                MessageServices.delete(message, false);    // order or client was removed
                return false;
            }

            errorCode = canSendAutoMessageNow(context, message);
            info.put("ctx", context instanceof Activity ? "activity" : "service");
            info.put("id", "" + message.id);
            info.put("tries", "" + msgStack.tries);
            info.put("status", "" + message.status);
            info.put("time", "" + message.time);
            info.put("pipe", "" + message.getPipes());
            info.put("st_id", "" + msgStack.id);
            info.put("st_cr", "" + msgStack.created);
            info.put("st_sent", "" + msgStack.sent);
            info.put("errCode", "" + errorCode);
            TrackUtils.onAction(context, "SMS_Start", info);

            if (errorCode == MessageSynchEntity.ERROR_CODE_NONE) {
                // A message with status 0 is saved as processing, with "no telephony confirmation
                // yet", before the actual send call.
                if (message.status == 0) {
                    // Set default status and code before sending
                    message.status = MessageSynchEntity.STATUS_PROCESSING;
                    message.errorCode = MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET;
                    MessageServices.update(message);
                }
                errorCode = PhoneUtils.sendOneTextMessage(context, msgStack, message, info);
                info.put("errCode2", "" + errorCode);
            }

            isSentMessage = sendSmsMessage_AfterDone(context, smsDA, msgStack, message, errorCode, continueSend_out);
            return !TextUtils.isEmpty(message.entityId) ? isSentMessage : false;    // если нет entity, то не нужно синхронизировать, а в темп сообщениях нет
        } finally {
            InternalLogDA.getInstance().insert("MsgSMSSend", info);
            TrackUtils.onAction(context, "SMS_Start", info);
        }
    }

    /**
     * The first reason found wins, in this order: device rejection reason, old GnomGuru API
     * installed (the check returns 1), night hours, empty phone, empty text, sent-stack limit of
     * 27. Night hours and the stack limit are ignored for send-right-now messages. Thrown
     * exceptions are mapped to codes below.
     */
    public static int canSendAutoMessageNow(Context context, MessageSynchEntity msg) {
        int errorCode = PhoneUtils.getSendAutoMessageRejectionReason(context, msg.getPipes() == MessageSynchEntity.PIPE_SMS);
        if (errorCode != MessageSynchEntity.ERROR_CODE_NONE) {
            return errorCode;
        }

        String phone = msg.targetId;
        String text = msg.getFullText();

        try {
            if (StoreSpecificUtils.isGnomPhoneSmsApiInstalled(context) == 1) {
                errorCode = MessageSynchEntity.ERROR_CODE_OLD_GNOM_SERVICES;
            } else if (!SettingsServices.isAvailableSmsTime()
                    && !msg.isSendRightNow()) {
                errorCode = MessageSynchEntity.ERROR_CODE_NIGHT_HOURS;
            } else if (TextUtils.isEmpty(phone)) {
                errorCode = MessageSynchEntity.ERROR_CODE_PHONE_NUMBER_INVALID;
            } else if (TextUtils.isEmpty(text)) {
                errorCode = MessageSynchEntity.ERROR_CODE_MESSAGE_TEXT_INVALID;
            } else if (!msg.isSendRightNow() && !PhoneUtils.checkSentMessageStackSize(27)) {
                errorCode = MessageSynchEntity.ERROR_CODE_STACK_LIMIT;
            }
        } catch (IllegalArgumentException e) {
            errorCode = MessageSynchEntity.ERROR_CODE_PHONE_NUMBER_INVALID;
            ErrorServices.save(e, "IllegalArgumentException in sendOneTextMessage, phone:" + phone + ", text:" + text);
        } catch (IllegalStateException e) {
            TrackUtils.onAction("PhoneUtils", "SendSmsError", e);
            // An IllegalStateException is classified by its message text: "permissions" means no
            // permission, "GnomGuru Services" means old services, and anything else means try
            // later.
            if (e.getMessage() != null && e.getMessage().contains("permissions"))
                errorCode = MessageSynchEntity.ERROR_CODE_NO_PERMISSION;
            else if (e.getMessage() != null && e.getMessage().contains("GnomGuru Services"))
                errorCode = MessageSynchEntity.ERROR_CODE_OLD_GNOM_SERVICES;
            else
                errorCode = MessageSynchEntity.ERROR_CODE_TRY_LATER;
        } catch (UnsupportedOperationException e) {
            errorCode = MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_FEATURE;
        } catch (SecurityException e) {
            errorCode = MessageSynchEntity.ERROR_CODE_NO_PERMISSION;
        } catch (Exception e) {
            errorCode = MessageSynchEntity.ERROR_CODE_TRY_LATER;
            ErrorServices.save(e);
            Map<String, String> info = new HashMap<>();
            info.put("message", e.getLocalizedMessage());
            info.put("type", e.getClass().getName());
            TrackUtils.onAction(new PhoneUtils(), "FailSendSms", info);
        }

        return errorCode;
    }

    /**
     * Saves the outcome, sets the backoff and postpones the next pass. LAST_SMS_SEND_ERROR always
     * holds the raw code passed in, before the success case replaces it with "awaiting
     * confirmation".
     */
    private static boolean sendSmsMessage_AfterDone(Context context, MessageStackDA smsDA, MsgStackEntity msgStack, MessageSynchEntity message, int errorCode, boolean[] continueSend_out) {
        boolean isSentMessage = false;
        long nextSendInterval = 0;
        ExtendedPreferences.setInt("LAST_SMS_SEND_ERROR", errorCode);

        int newStatus = message.status;
        boolean isSent = (errorCode == MessageSynchEntity.ERROR_CODE_NONE);
        try {
            if (isSent) {
                // Success marks the stack entry as sent, not deleted. Delivery status is checked
                // again 7 s later on the main thread, and only when the API check returns 0.
                smsDA.setSent(msgStack.id);
                message.errorCode = MessageSynchEntity.ERROR_CODE_NONE;

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Проверяем статус доставки
                    MessageSynchEntity msg = MessageDA.getInstance().getMessageById(message.id);
                    int isApiAvailable = StoreSpecificUtils.isGnomPhoneSmsApiInstalled(context);
                    if (isApiAvailable == 0) {
                        PhoneUtils.tryUpdateMessageStatus(context, msgStack, msg);
                    } else {
                        TrackUtils.onAction("SendMessageService", "GnomAPIError", "v", "" + isApiAvailable);
                    }
                }, 7000L);
                // After a successful send the error code becomes "no telephony confirmation yet",
                // while isSent stays true. The checks below therefore still take the success
                // branches.
                newStatus = MessageSynchEntity.STATUS_SENT;
                isSentMessage = true;
                // sent, waiting for delivery report
                errorCode = MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET;
                nextSendInterval = 60000L;
            } else {
                // Backoff by error: stack limit 2 min, airplane mode or no telephony 10 min, try
                // later or services failed 1 h, no permission 1 min, screen off 15 min. Night
                // hours waits the minutes until the SMS window plus 2. Example: 30 minutes away
                // gives 32 × 60000 = 1,920,000 ms.
                switch (errorCode) {
                    case MessageSynchEntity.ERROR_CODE_STACK_LIMIT:
                        nextSendInterval = 2 * 60000L;
                        break;

                    case MessageSynchEntity.ERROR_CODE_AIRPLAIN_MODE:
                    case MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_FEATURE:
                        nextSendInterval = 10 * 60000L;
                        break;

                    case MessageSynchEntity.ERROR_CODE_TRY_LATER:
                    case MessageSynchEntity.ERROR_CODE_SEND_GNOM_SERVICES_FAILED:
                        nextSendInterval = 60 * 60000L; // 1 час
                        break;

                    case MessageSynchEntity.ERROR_CODE_NO_PERMISSION:
                        nextSendInterval = 60000L;
                        break;
                    case MessageSynchEntity.ERROR_CODE_NIGHT_HOURS: // перенесли на другое время
                        nextSendInterval = (SettingsServices.getMinutesToNearestSmsTime() + 2) * 60000L;
                        break;
                    case MessageSynchEntity.ERROR_CODE_SCREEN_IS_OFF:
                        PhoneUtils.setWaitForScreenActivated(context);
                        nextSendInterval = 60000L * 15;
                        break;

                    // Any other error is final: the entry is removed from both stacks and the
                    // message is marked as finally failed.
                    default:
                        MessageStackDA.getInstance().delete(msgStack.id);
                        MessageStackBotDA.getInstance().delete(msgStack.id);
                        newStatus = MessageSynchEntity.STATUS_FAILED_FINAL;
                        break;
                }
            }

            TrackUtils.onActionSpecial(context, errorCode == MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_CONFIRMATION_YET ? "SMSTRACK_Delivered" : "SMSTRACK_SendSmsServiceZ", "errorCode", "" + errorCode);

            message.setPipes(MessageSynchEntity.PIPE_SMS);
            // These four transient codes are saved, but a status change from them does not count
            // as a send that needs syncing. For any other code, a saved change counts.
            if (errorCode == MessageSynchEntity.ERROR_CODE_TRY_LATER
                    || errorCode == MessageSynchEntity.ERROR_CODE_AIRPLAIN_MODE
                    || errorCode == MessageSynchEntity.ERROR_CODE_NIGHT_HOURS
                    || errorCode == MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_FEATURE
            ) {
                setMessageErrorCode(message, errorCode, newStatus);
            } else {
                boolean isStatusChanged = setMessageErrorCode(message, errorCode, newStatus);
                isSentMessage = isStatusChanged ? true : isSentMessage;
            }

            // Показываем результат отправки
            if (isSent) {
                MessageServices.fireShowSentMessageSnack(context.getString(R.string.message_is_sent) + ", " + message.targetId + ":" + message.getFullText());
                // After a send, the next pass may run at once while the hourly sent stack is under
                // 27. Otherwise it waits one minute.
                nextSendInterval = PhoneUtils.checkSentMessageStackSize(27) ? 0 /*в этом часу еще можем отправить*/ : 60000L;
            } else {
                // The code is set on the message before getErrorString, so the snack text shows
                // this failure.
                message.errorCode = errorCode;
                MessageServices.fireShowSentMessageSnack(context.getString(R.string.message_not_sent) + ": "
                        + message.getErrorString(context) + ", " + message.targetId + ":" + message.getFullText());
                TrackUtils.onAction(context, "SMSTRACK_SendSms", "code", "" + errorCode);
            }

            Log.d("GNOM_SEND", "Send postpone" + nextSendInterval);
            // Send-right-now messages keep the loop in getNextSmsAndSend going and also postpone
            // by 2 s. Other messages wait for the larger of the backoff and sms_delay seconds
            // (capped at 300). Example: backoff 0 with delay 3 gives 3000 ms, and 600000 with
            // delay 3 gives 600000 ms.
            if (message.isSendRightNow()) {
                postponeSendingProcess(context, 2000L);
                continueSend_out[0] = true;
            } else {
                int smsDelay = SettingsServices.getInt("sms_delay", 3);
                smsDelay = Math.min(smsDelay, 5 * 60); // не более 5 минут
                postponeSendingProcess(context, Math.max(nextSendInterval, smsDelay * 1000)); // next flushing process
            }
        }  catch (Exception e) {
            ErrorServices.save(e);
        }

        return isSentMessage;
    }

    /**
     * Returns false without saving when neither code nor status differs. A NONE code forces the
     * sent status and the SMS channel. Status 0 is never stored: it becomes processing, and is
     * logged when this call changed the status to 0. Returns true whenever it saved.
     */
    public static boolean setMessageErrorCode(MessageSynchEntity message, int errorCode, int newStatus) {
        boolean isErrorChanged = message.errorCode != errorCode;
        boolean isStatusChanged = message.status != newStatus;
        if (!isErrorChanged && !isStatusChanged) {
            return false;
        }
        int oldError = message.errorCode;
        int oldStatus = message.status;

        message.errorCode = errorCode;
        message.status = newStatus;
        if (errorCode == MessageSynchEntity.ERROR_CODE_NONE) {
            message.status = MessageSynchEntity.STATUS_SENT;
            message.setSendByChannel(MessageSynchEntity.PIPE_SMS);
        }

        if (message.status == 0) {
            if (isStatusChanged) {
                ErrorServices.save(new IllegalArgumentException("MessageStatusError, "
                        + oldStatus + "->" + message.status + ";"
                        + oldError + "->" + message.errorCode), "SetStatusToZero1");
            }
            message.status = MessageSynchEntity.STATUS_PROCESSING;
        }

        MessageServices.update(message);
        return true;
    }

    /**
     * Opens Telegram for each message, or first loads its Drive files and opens Telegram in the
     * callback. Returns true if at least one message got through its try block; a message whose
     * client is missing also counts after being marked as finally failed. A GGNetworkException
     * stops the batch with a 10-minute postponement and false.
     */
    public synchronized static boolean sendTelegramMessages(Context context, List<MessageSynchEntity> messageList) {
        boolean isSent = false;
        if (messageList == null || messageList.size() == 0) {
            return false;
        }

        boolean isSMSSettingOn = MessageServices.isSMSSettingOn();
        boolean isTelegramFirst = "Tg".equals(SettingsServices.get("m_msg", ""));
        MessageServices.getAutoMessengersPipes();
        try {
            for (final MessageSynchEntity message : messageList) {
                try {
                    Log.d("GNOM_SEND", "Telegram, start send " + message.getFullText());

                    final ClientSynchEntity client = ClientsDA.getInstance().getClientById(message.contactId);
                    if (client == null) {
                        message.status = MessageSynchEntity.STATUS_FAILED_FINAL;
                        message.errorCode = MessageSynchEntity.ERROR_CODE_CLIENT_INVALID;
                        MessageDA.getInstance().update(message, message.getFullText(true), false);
                    } else {
                        if (message.hasFiles()) {
                            FileUtils.loadFilesFromGoogleDriveMessage(context, message,
                                    new FileUtils.LoadFilesListener() {
                                        @Override
                                        public void onFilesLoaded(List<Uri> list) {
                                            PhoneUtils.startExternalTelegram(context, message.targetId, message.getFullText(true), message.id, client, list);
                                        }
                                    });
                        } else {
                            PhoneUtils.startExternalTelegram(context, message.targetId, message.getFullText(true), message.id, client, null);
                        }
                    }

                    Log.d("GNOM_SEND", "Telegram, set status SENT, id=" + message.id);
                    isSent = true;
                } catch (GGNetworkException e) {
                    setSendOnConnected(true);
                    return false;
                } catch (Exception e) {
                    Log.d("GNOM_SEND", "Telegram, on failed3, Exception" + message.id + "#" + e.getMessage());

                    TrackUtils.onAction("SendMsgService", "sendTelegramMessages", e);
                    ErrorServices.save(e);
                    // Other failures mark that message as finally failed with the try-later code,
                    // and the loop moves on to the next message.
                    message.status = MessageSynchEntity.STATUS_FAILED_FINAL;
                    message.errorCode = MessageSynchEntity.ERROR_CODE_TRY_LATER;
                    MessageDA.getInstance().update(message, message.getFullText(true), false);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
            return false;
        }

        return isSent;
    }

    /**
     * Sends each message through one MailSender built from the stored email settings. A missing
     * network gives a 10-minute postponement. A debug account sends nothing. The finally block
     * saves the status of every non-deleted item, including clients without an email address,
     * whose code is left unchanged.
     */
    public static synchronized boolean sendEmailMessages(Context context, List<MessageSynchEntity> list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        if (!PhoneUtils.isNetworkAvailable(context)) {
            setSendOnConnected(true);
            return false;
        }

        if (AccountUtils.isDebugAccount()) {
            return false;
        }
        boolean isSentNow = false;
        try {
            StringBuilder statuses = new StringBuilder();
            MailSender.EmailSettings emailSettings = new MailSender.EmailSettings();
            MailSender sender = new MailSender(emailSettings.email, emailSettings.getPassword(), emailSettings.smtp, emailSettings.port);
            ClientsDA clientsDA = new ClientsDA();

            boolean isHandled = false;
            int errorCode;
            for (MessageSynchEntity item : list) {
                // Deleted items are skipped and do not count as handled.
                if (item.status == MessageSynchEntity.STATUS_DELETED) {
                    continue;
                }
                try {
                    ClientSynchEntity client = clientsDA.getClientById(item.contactId);
                    // A missing or deleted client sets the client-invalid code without sending,
                    // and the status is still saved in the finally block.
                    if (client == null || client.status == ClientSynchEntity.STATUS_DELETED) {
                        item.errorCode = MessageSynchEntity.ERROR_CODE_CLIENT_INVALID;
                    } else if (!TextUtils.isEmpty(client.getEmail())) {
                        String toEmail = client.getEmail();
                        try {
                            sender.sendMail(getSubjectByEntity(context, item), item.getFullText() + "\n\n" + emailSettings.signature, emailSettings.email, toEmail);
                            errorCode = MessageSynchEntity.ERROR_CODE_NONE;
                            MessageServices.fireShowSentMessageSnack(String.format(context.getString(R.string.email_sent), client.getEmail(), item.getFullText()));
                        } catch (AuthenticationFailedException e) {
                            errorCode = MessageSynchEntity.ERROR_CODE_AUTHENTIFICATION;
                        } catch (Exception e) {
                            errorCode = MessageSynchEntity.ERROR_CODE_UNKNOWN;
                            ErrorServices.save(e);
                        }
                        item.errorCode = errorCode;
                        statuses.append(item.getFullText().trim()).append(":").append("" + errorCode).append("; ");
                    }
                } finally {
                    MessageServices.setEmailMessageStatus(item);
                }
                // Set after any non-deleted item, whatever its result. An exception from the
                // client lookup skips this and ends the loop through the outer catch.
                isHandled = true;
            }

            TrackUtils.onAction("SendMessageService", "EmailMessageSend", "txt", System.currentTimeMillis() + ":" + statuses.toString());
            isSentNow = isHandled;
        } catch (GGNetworkException e) {
            setSendOnConnected(true);
        } catch (Exception e) {
            ErrorServices.save(e);
        }

        return isSentNow;
    }

    /**
     * The subject is the booking label plus its start date and time. It is empty when entityId
     * matches no booking.
     */
    private static String getSubjectByEntity(Context context, MessageSynchEntity item) {
        String entityId = item.entityId;
        BookingSynchEntity book = BookingDA.getInstance().getById(entityId);

        if (book != null) {
            return context.getString(R.string.booking) + " " + DateUtils.toLongDateTimeString(book.startDt);
        } else {
            // Booking not found
            return "";
        }
    }


    /**
     * Postpones the next pass by 10 minutes (600000 ms), using the application context from
     * DBTools. The argument is not read.
     */
    private static void setSendOnConnected(boolean hasError) {
        Context context = DBTools.getContext();
        postponeSendingProcess(context, 600000L);
    }

    /**
     * Removes any type-3 records before saving the new one, so only the most recent postponement
     * remains. When one pass calls this several times, the last call wins. Errors are tracked, not
     * thrown.
     */
    public static void postponeSendingProcess(Context context, long next_send_interval) {
        try {
            long nextTime = System.currentTimeMillis() + next_send_interval;
            Log.d("GNOM_SEND", "Postpone until " + DateUtils.toShortSysDateTime(nextTime));

            NotificationDA notificationDA = NotificationDA.getInstance();
            notificationDA.deleteByType(3);
            notificationDA.save(NotificationEntity.getPostponeMessageEntity(nextTime));
            AlarmService.setupNextAlarm(context, 0L, 0L, "Postpone sending " + next_send_interval);
        } catch (Exception e) {
            TrackUtils.onAction(context, "SMSTRACK_postponeSendingProcess.Fail", e);
        }
    }

    /**
     * Unless manual mode is forced for kind 4, the preference is cleared and then set to
     * "ACTION_MSG_SENT:" plus the text, so it passes through an empty value even when the text
     * repeats. In forced manual mode a forced flush starts instead.
     */
    public static void fireUpdateOnMessageHasBeenSent(Context context, String formText) {
        if (!MessageServices.isForceManual(context, 4)) {
            ExtendedPreferences.set("AUTOMATION_ACTION", "");
            ExtendedPreferences.set("AUTOMATION_ACTION", "ACTION_MSG_SENT:" + formText);
        } else {
            flush(context, true, "Message has been sent");
        }
    }
}
