/*
 * Builds, stores and dispatches outgoing client messages, and also acts as the SynchService for
 * message rows. createMessagesToSend turns an event's clients into MessageSynchEntity rows; insert
 * filters them and saves them through MessageDA; sendRightAwayAndSave then either hands them to
 * sendTextByMessengerChannel, which opens an external app or the device automation, or leaves them
 * for the send stack, which SendMessageService.flush and AlarmService drain. Channels ("pipes")
 * are int bit flags combined with addPipe, removePipe and usesPipe. The automation order is the
 * colon-separated m_msg setting of short codes such as "Tg:WApp", translated by getPipeIdByName
 * and getPipeNameByPipeId. Results come back through updateMessageAfterSend and setSmsDone, and
 * the UI is signalled through ExtendedPreferences keys instead of direct calls.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackBotDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ClientWrapper;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SendMsgUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сообщения (смски + звонки)
 */
public class MessageServices extends SynchService {
    public static final String NEW_MESSAGE = "new_message";
    /**
     * Request codes handed to the SendMsgUtils launchers: the TEXT code for every text launch, the
     * FILE code only when WhatsApp or WhatsApp Business is opened with attachments and an empty
     * text.
     */
    public static final int START_MESSENGER_TO_SEND_TEXT = 43213;
    public static final int START_MESSENGER_TO_SEND_FILE = 43214;

    /**
     * Error codes; ERR_NONE (0) is what StoreSpecificUtils.isOkForSms returns when SMS is usable,
     * and it is the errorCode given to new messages and restored after a successful send.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_TARIFF_FOR_SMS = 1;
    public static final int ERR_DEVICE = 2;
    public static final int ERR_PERMS_SMS = 3;
    public static final int ERR_INSTALL_TT = 4;
    public static final int ERR_PERMS_SMS_TT = 5;
    public static final int ERR_INSTALL_GGS = 6;
    public static final int ERR_TARIFF_FOR_MESSENGERS = 7;
    public static final int ERR_NO_AUTOMATION = 8;
    public static final int ERR_PERMS_TG = 9;


    /**
     * Возвращает иконку по типу канала для сообщения
     *
     * @param pipe ид канала
     * @return иконка для канала
     */
    public static Drawable getDrawableByPipe(int pipe) {
        // Each pipe flag maps to its own icon; unknown values fall to the cross icon. Pipe 4 has
        // no icon of its own and is resolved recursively to the first channel of the m_msg
        // automation list, or to the SMS pipe when m_msg is empty.
        switch (pipe) {
            case 1:
                return ContextCompat.getDrawable(getContext(), R.drawable.sms);
            case 2:
                return ContextCompat.getDrawable(getContext(), R.drawable.email);
            case 16:
                return ContextCompat.getDrawable(getContext(), R.drawable.whatsapp);
            case 4096:
                return ContextCompat.getDrawable(getContext(), R.drawable.whatsapp_b);
            case 32:
                return ContextCompat.getDrawable(getContext(), R.drawable.viber);
            case 256:
                return ContextCompat.getDrawable(getContext(), R.drawable.telegram);
            case 512:
                return ContextCompat.getDrawable(getContext(), R.drawable.v_messenger);
            case 1024:
                return ContextCompat.getDrawable(getContext(), R.drawable.v_skype);
            case 2048:
                return ContextCompat.getDrawable(getContext(), R.drawable.v_vk);
            case 8192:
                return ContextCompat.getDrawable(getContext(), R.drawable.instagram);
            case 16384:
                return ContextCompat.getDrawable(getContext(), R.drawable.max_logo);
            case 4:
                return getDrawableByPipe(getFirstAutoMessengerId());
            default:
                return ContextCompat.getDrawable(getContext(), R.drawable.vector_cross);
        }
    }


    /**
     * Отправить сообщение сейчас
     *
     * @param activity Для показа сообщения
     * @param text     Текст для отправки
     * @param pipes    Канал отправки
     */
    public static void sendTextNow(final Activity activity, String text, BookingSynchEntity bookingSyncEntity, List<Pair<ClientSynchEntity, String>> clients, int pipes, String extras) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Without the extended messaging tariff, any pipe value above 1 is downgraded to 1; for
        // example a request for pipe 16 becomes pipe 1, while 1 itself or lower values pass
        // unchanged.
        int pipe = pipes > 1 && !PaymentLogic.canUseMessagesExt(null) ? 1 : pipes;

        // Both checks only warn through the snack channel; the message is still created and saved,
        // so another device or a later retry can send it.
        if (!DeviceServices.canSendMessagesFromThisDevice()) {
            fireShowSentMessageSnack(activity.getString(R.string.message_created_to_send_other_device));
        }

        if (!PhoneUtils.isNetworkAvailable(activity)) {
            fireShowSentMessageSnack(activity.getString(R.string.no_internet_connection));
        }

        try {
            long eventStart = 0;
            // Only a timed event contributes an expiry, as its start divided by 10000; with no
            // booking or a no-time event the value stays 0, which getAutomationMessagesToSend
            // treats as never expiring.
            if (bookingSyncEntity != null && !bookingSyncEntity.isNoTimeEvent()) {
                eventStart = bookingSyncEntity.startDt / 10000;
            }
            ArrayList<MessageSynchEntity> thisPack = createMessagesToSend(clients, bookingSyncEntity, text, pipe, eventStart, true, extras);
            // A single message keeps packId 0, so delete never treats it as a pack. Several
            // messages share the current time in seconds modulo 2,000,000,000, which fits in an
            // int; for example 1,700,000,000,123 ms gives 1,700,000,000 s and that same value as
            // the id.
            int packId = thisPack.size() < 2 ? 0 : (int) ((System.currentTimeMillis() / 1000) % 2000000000);
            for (MessageSynchEntity m : thisPack) {
                m.setLowPriority();
                m.packId = packId;//если будут доп - рассылаем пачку, для отмены
            }

            // forceNow is true, so on a sending device the first message is sent at once and the
            // others wait in the stack.
            sendRightAwayAndSave(activity, thisPack, true);
        } catch (Exception e) {
            // Any failure while building or sending is tracked and its message text shown to the
            // user; nothing is rethrown.
            TrackUtils.onAction("MessageServer", "SendTextNowError", e);
            GUIUtils.makeSnack(activity, e.getMessage());
        }
    }


    /**
     * Показать снек с отправляемым сообщением
     *
     * @param m Текст сообщения для показа
     */
    public static void fireShowSentMessageSnack(String m) {
        // Nothing is signalled when show_sending_info is off; the setting defaults to on.
        if (SettingsServices.getBool("show_sending_info", true)) {
            //Для обновления и перезаписи сообщения
            ExtendedPreferences.set("SMS_SENT_MESSAGE", "");
            ExtendedPreferences.set("SMS_SENT_MESSAGE", m);
        }
    }


    /**
     * Необходимо ли отправлять сообщение вручную
     */
    public static boolean isForceManual1(Context context, int pipe) {
        // m_fmanual decides for the SMS pipe and msg_confirm for every other pipe; both default to
        // false.
        boolean forseManual = SettingsServices.getBool(pipe == MessageSynchEntity.PIPE_SMS ? "m_fmanual" : "msg_confirm", false);
        boolean result;
        // SMS is forced manual when the store-specific SMS check fails, m_sms is not 1, or manual
        // SMS is requested. Traced case by case, the method reaches the same result as
        // isForceManual for every pipe.
        if (pipe == MessageSynchEntity.PIPE_SMS && (StoreSpecificUtils.isOkForSms(context, false) != ERR_NONE || !isSMSSettingOn() || forseManual)) {
            result = true;
        } else if (pipe != MessageSynchEntity.PIPE_TG && (pipe != MessageSynchEntity.PIPE_AUTO_MESSENGERS || getFirstAutoMessengerId() != MessageSynchEntity.PIPE_TG) || !PhoneUtils.isGnomApiOkForTelegram(context, false)) {
            if (pipe == MessageSynchEntity.PIPE_SMS && StoreSpecificUtils.isOkForSms(context, false) == ERR_NONE) {
                result = forseManual;
            } else if (!PhoneUtils.isGnomApiAutomationOn(context, false)) {
                result = true;
            } else {
                result = forseManual;
            }
        } else {
            // Telegram with a working API is manual only when msg_confirm is set and Telegram
            // automation is also ok; otherwise it is sent automatically.
            result = forseManual && PhoneUtils.isGnomApiAutomationOkForTelegram(context, false);
        }
        return result;
    }

    public static boolean isForceManual(Context context, int pipe) {
        boolean result;
        // Same setting choice as in isForceManual1: m_fmanual for SMS, msg_confirm for any other
        // pipe.
        boolean forseManual = SettingsServices.getBool(pipe == MessageSynchEntity.PIPE_SMS ? "m_fmanual" : "msg_confirm", false);
        // SMS stays automatic only when the platform allows it and m_sms equals 1; then the
        // m_fmanual flag decides.
        if (pipe == MessageSynchEntity.PIPE_SMS) {
            if (StoreSpecificUtils.isOkForSms(context, false) == ERR_NONE && isSMSSettingOn()) {
                result = forseManual;
            } else {
                result = true;
            }
        } else if ((pipe == MessageSynchEntity.PIPE_TG || (pipe == MessageSynchEntity.PIPE_AUTO_MESSENGERS && getFirstAutoMessengerId() == MessageSynchEntity.PIPE_TG))
                && PhoneUtils.isGnomApiOkForTelegram(context, false)) {
            // Telegram, either chosen directly or as the first m_msg channel, with the API
            // available: manual only if confirmation is requested and Telegram automation is ok.
            result = forseManual && PhoneUtils.isGnomApiAutomationOkForTelegram(context, false);
        } else if (!PhoneUtils.isGnomApiAutomationOn(context, false)) {
            // Any other messenger is forced manual when device automation is off, because nothing
            // could send it unattended.
            result = true;
        } else {
            result = forseManual;
        }
        return result;
    }

    synchronized public static void sendTextByMessengerChannel(Context context, String messageId, boolean forceManual) {
        // The message is reloaded by id, so the row as saved is what gets sent; an unknown id
        // yields null, which the overloads below ignore.
        MessageSynchEntity entity = MessageDA.getInstance().getMessageById(messageId);
        sendTextByMessengerChannel(context, entity, forceManual);
    }

    public static void sendTextByMessengerChannel(Context context, MessageSynchEntity entity, boolean forceManual) {
        final Context ctx = context;
        // Work runs on a new thread. Files are fetched first only for an automatic WhatsApp,
        // WhatsApp Business or Telegram message that has files; the loader callback then continues
        // with the loaded URIs. In both paths sendFiles is false, so WhatsApp still receives the
        // text rather than the attachments.
        new Thread(() -> {
            boolean hasFiles = entity != null && !forceManual && entity.hasFiles() && (entity.getPipes() == MessageSynchEntity.PIPE_WA
                    || entity.getPipes() == MessageSynchEntity.PIPE_WB
                    || entity.getPipes() == MessageSynchEntity.PIPE_TG);

            if (hasFiles) {
                FileUtils.loadFilesFromGoogleDriveMessage(ctx, entity, new FileUtils.LoadFilesListener() {
                    @Override
                    public void onFilesLoaded(List<Uri> fileUris) {
                        MessageServices.sendTextByMessengerChannel(ctx, entity, forceManual, fileUris, false);
                    }
                });
            } else {
                sendTextByMessengerChannel(ctx, entity, forceManual, null, false);
            }

        }).start();
    }

    synchronized public static void sendTextByMessengerChannel(Context context, MessageSynchEntity entity, boolean forceManual, List<Uri> fileUris, boolean sendFiles) {
        // Only status 0 proceeds; status is set to STATUS_PROCESSING on this object below, so a
        // repeated call with the same object stops here.
        if (entity == null || entity.status != 0) {
            return;
        }
        Log.d("GNOM_MESSAGING", Thread.currentThread().getId() + ", sendTextByMessengerChannel:" + entity.contactId + ": " + entity.getFullText());
        int pipes = entity.getPipes();
        boolean messages_settings_on = isAutomationMessagesSettingOn();

        // An automatic SMS is never launched from here; only a manual one opens the SMS app
        // further down.
        if (!forceManual && pipes == MessageSynchEntity.PIPE_SMS) {
            return;
        }

        // With an empty m_msg there is no automation, so every channel is treated as manual.
        if (!messages_settings_on) {
            forceManual = true;
        }

        // Returning before the status change keeps the message at status 0, so a later call can
        // try again once the network is back.
        if (!PhoneUtils.isNetworkAvailable(context)) {
            fireShowSentMessageSnack(context.getString(R.string.no_internet_connection));
            return;
        }
        entity.status = MessageSynchEntity.STATUS_PROCESSING;
        // Starts true; each branch that passes the text into an app clears it. Viber, Instagram,
        // Skype, Facebook Messenger and VK never clear it, so the text ends up on the clipboard
        // for the user to paste.
        boolean copyClipboard = true;
        ClientSynchEntity c = entity.getClient();
        // The text sent is rebuilt from the stored template at send time, with booking and client
        // tags filled in.
        String text = getSentText(entity);
        // Automatic path on a device able to send through messengers. For Telegram, when the
        // on-device bot can send and no confirmation is set, the stack is flushed and the method
        // returns without saving; otherwise execution falls through to the manual launch code
        // below with pipes unchanged.
        if (!forceManual && SendMessageService.canSendByMessengersOnDevice(context)) {
            if (pipes == MessageSynchEntity.PIPE_TG || (pipes == MessageSynchEntity.PIPE_AUTO_MESSENGERS && getFirstAutoMessengerId() == MessageSynchEntity.PIPE_TG)) {
                //Телеграм-бот на устройстве и подтверждение не требуется
                if (SendMessageService.canSendByTgOnDevice(context) && !SettingsServices.getBool("msg_confirm", false)) {
                    SendMessageService.flush(context, true, "SendByChnnel");
                    return;
                }
            } else if (pipes == MessageSynchEntity.PIPE_AUTO_MESSENGERS || pipes == MessageSynchEntity.PIPE_WA || pipes == MessageSynchEntity.PIPE_WB || pipes == MessageSynchEntity.PIPE_VB || pipes == MessageSynchEntity.PIPE_MAX || pipes == MessageSynchEntity.PIPE_INSTA) {
                // The other messengers go to PhoneUtils.startExternalMessengers, which receives
                // the loaded file URIs too. The target is the client's single phone, or targetId
                // when no client is attached. A debug account only shows a snack. An exception
                // resets status to 0 so the message can be retried, and every outcome returns
                // early, so the save and counters at the end are skipped.
                try {
                    if (AccountUtils.isDebugAccount()) {
                        GUIUtils.makeSnack(context, "Debug, message was sent via messenger.");
                        return;
                    }
                    String phone = c == null ? entity.targetId : c.getSinglePhone();
                    int[] targetPhones = new int[1];
                    PhoneUtils.startExternalMessengers(context, c, phone, text, entity, pipes, targetPhones, fileUris);
                } catch (Exception exception) {
                    TrackUtils.onAction("MessgService", "startExternalMessengers", exception);
                    entity.status = 0;
                    return;
                }
                return;
            }
        } else if (pipes == MessageSynchEntity.PIPE_AUTO_MESSENGERS) {
            pipes = getFirstAutoMessengerId();
        }

        // The branches test bits with usesPipe, so a pipes value carrying several flags opens
        // several apps one after another.
        if (pipes == MessageSynchEntity.PIPE_SMS) {
            SendMsgUtils.startSmsIntent(context, c == null ? entity.targetId : c.getSinglePhone(), text, START_MESSENGER_TO_SEND_TEXT);
            copyClipboard = false;
        }
        // With sendFiles and at least one URI, WhatsApp gets the attachments and an empty text;
        // otherwise it gets only the text. The target is the client's single phone, or targetId
        // when there is no client.
        if (usesPipe(pipes, MessageSynchEntity.PIPE_WA)){
            if (sendFiles && fileUris != null && fileUris.size() > 0) {
                SendMsgUtils.startWhatsApp(context, c == null ? entity.targetId : c.getSinglePhone(), "", START_MESSENGER_TO_SEND_FILE, fileUris);
            } else {
                SendMsgUtils.startWhatsApp(context, c == null ? entity.targetId : c.getSinglePhone(), text, START_MESSENGER_TO_SEND_TEXT, null);
            }
            copyClipboard = false;
        }
        if (usesPipe(pipes, MessageSynchEntity.PIPE_WB)){
            if (sendFiles && fileUris != null && fileUris.size() > 0) {
                SendMsgUtils.startWhatsAppBisness(context, c == null ? entity.targetId : c.getSinglePhone(), "", START_MESSENGER_TO_SEND_FILE, fileUris);
            } else {
                SendMsgUtils.startWhatsAppBisness(context, c == null ? entity.targetId : c.getSinglePhone(), text, START_MESSENGER_TO_SEND_TEXT, null);
            }
            copyClipboard = false;
        }
        // Viber, Instagram and Max need a client entity because their launchers read client data,
        // not a bare phone.
        if (usesPipe(pipes, MessageSynchEntity.PIPE_VB) && c != null) {
            SendMsgUtils.startViberIntent(context, c, START_MESSENGER_TO_SEND_TEXT);
        }
        if (usesPipe(pipes, MessageSynchEntity.PIPE_INSTA) && c != null) {
            SendMsgUtils.startInstagramIntent(context, c.getInstagramId(), START_MESSENGER_TO_SEND_TEXT);
        }
        // For Max the clipboard copy is skipped only when PhoneUtils reports its API usable; the
        // intent is started either way.
        if (usesPipe(pipes, MessageSynchEntity.PIPE_MAX) && c != null) {
            if (PhoneUtils.isGnomApiOkForMax(context)) {
                copyClipboard = false;
            }
            SendMsgUtils.startMaxIntent(context, c, text, entity);
        }
        // E-mail goes to the client's address, or to targetId when there is no client, with the
        // "event" string as subject.
        if (usesPipe(pipes, MessageSynchEntity.PIPE_EMAIL)) {
            SendMsgUtils.startEmailIntent(context, c == null ? entity.targetId : c.getEmail(),
                    context.getString(R.string.event), text, START_MESSENGER_TO_SEND_TEXT);
            copyClipboard = false;
        }
        if (usesPipe(pipes, MessageSynchEntity.PIPE_SK)) {
            SendMsgUtils.startSkypeIntent(context, text, START_MESSENGER_TO_SEND_TEXT);
        }
        // Telegram with a working API: unless both manual mode is requested and Telegram
        // automation is ok, the message goes through PhoneUtils.startExternalTelegram and the
        // method returns before saving. In the manual case the Telegram app is opened, and the
        // clipboard is used only if that intent fails.
        if (usesPipe(pipes, MessageSynchEntity.PIPE_TG) && c != null) {
            if (PhoneUtils.isGnomApiOkForTelegram(context, false)) {
                if (!forceManual || !PhoneUtils.isGnomApiAutomationOkForTelegram(context, true)) {
                    PhoneUtils.startExternalTelegram(context, c.getSinglePhone(), text, entity.id, c, fileUris);
                    return;
                }
                copyClipboard = !SendMsgUtils.startTelegramIntent(context, c, text, START_MESSENGER_TO_SEND_TEXT, null, false);
            } else if (SendMsgUtils.startTelegramIntent(context, c, text, START_MESSENGER_TO_SEND_TEXT, null, false)) {
                copyClipboard = false;
            }
        }
        if (usesPipe(pipes, MessageSynchEntity.PIPE_FB)) {
            SendMsgUtils.startFbIntent(context, text, START_MESSENGER_TO_SEND_TEXT);
        }
        if (usesPipe(pipes, MessageSynchEntity.PIPE_VK)) {
            SendMsgUtils.startMessageIntent(context, text, START_MESSENGER_TO_SEND_TEXT);
        }

        if (copyClipboard) {
            //Если текст не передан в приложение - скопировать сообщение в clipboard
            GUIUtils.copyToClipboard(context, text);
        }

        // Reached only after a manual launch. The channel actually used is recorded and the row
        // saved with the rendered text; SendMsgOverlay_sent gets the current time, and
        // MANUAL_SENT_COUNT is incremented for each such launch.
        entity.setSendByChannel(pipes);
        update(entity, text, true);
        long ts = System.currentTimeMillis();
        ExtendedPreferences.setLong("SendMsgOverlay_sent", ts);
        Log.d("GNOM_MSG_SEND", "Set MESSAGE_SENT=" + ts);

        int count = ExtendedPreferences.getInt("MANUAL_SENT_COUNT", 0);
        ExtendedPreferences.setInt("MANUAL_SENT_COUNT", count + 1);
    }

    public static String getChannelTitleById(Context ctx, int channel) {
        // Display titles for the settings UI; values with no case, including PIPE_NONE, give an
        // empty string.
        switch (channel) {
            case MessageSynchEntity.PIPE_AUTO_MESSENGERS:
                return ctx.getString(R.string.messengers);
            case MessageSynchEntity.PIPE_SMS:
                return "Sms";
            case MessageSynchEntity.PIPE_VB:
                return "Viber";
            case MessageSynchEntity.PIPE_WA:
                return "WhatsApp";
            case MessageSynchEntity.PIPE_TG:
                return "Telegram";
            case MessageSynchEntity.PIPE_INSTA:
                return "Instagram";
            case MessageSynchEntity.PIPE_MAX:
                return "Max";
            case MessageSynchEntity.PIPE_WB:
                return "WhatsApp Business";
            case MessageSynchEntity.PIPE_SK:
                return "Skype";
            case MessageSynchEntity.PIPE_FB:
                return "Messenger";
            case MessageSynchEntity.PIPE_VK:
                return "VKontakte";
            case MessageSynchEntity.PIPE_DEFAULT:
                return "(" + ctx.getString(R.string.by_default) + ")";
            case MessageSynchEntity.PIPE_EMAIL:
                return ctx.getString(R.string.automatic_email);
        }
        return "";
    }

    public static String getPipeNameByPipeId(int pipe) {
        // Short codes as used in m_msg and in tracking labels; PIPE_M_SMS has its own upper-case
        // code, and unknown values give an empty string.
        switch (pipe) {
            case MessageSynchEntity.PIPE_AUTO_MESSENGERS:
                return "All";
            case MessageSynchEntity.PIPE_SMS:
                return "Sms";
            case MessageSynchEntity.PIPE_EMAIL:
                return "Eml";
            case MessageSynchEntity.PIPE_WA:
                return "WApp";
            case MessageSynchEntity.PIPE_WB:
                return "WApB";
            case MessageSynchEntity.PIPE_VB:
                return "Vb";
            case MessageSynchEntity.PIPE_TG:
                return "Tg";
            case MessageSynchEntity.PIPE_M_SMS:
                return "SMS";
            case MessageSynchEntity.PIPE_FB:
                return "Fb";
            case MessageSynchEntity.PIPE_SK:
                return "Sk";
            case MessageSynchEntity.PIPE_VK:
                return "Vk";
            case MessageSynchEntity.PIPE_INSTA:
                return "In";
            case MessageSynchEntity.PIPE_MAX:
                return "Max";
        }
        return "";
    }

    public static int getPipeIdByName(String channel) {
        // Reverse of the short codes, with aliases: "Sms" and "SMS" both map to the SMS pipe, and
        // "Teleg", "Tg" and "Tlgr" all map to Telegram. Any unlisted name, including an empty one,
        // yields PIPE_NONE, and a null name throws NullPointerException, as a switch on a String
        // does.
        switch (channel) {
            case "WApp":
                return MessageSynchEntity.PIPE_WA;
            case "WApB":
                return MessageSynchEntity.PIPE_WB;
            case "Eml":
                return MessageSynchEntity.PIPE_EMAIL;
            case "Sms":
            case "SMS":
                return MessageSynchEntity.PIPE_SMS;
            case "Teleg":
            case "Tg":
            case "Tlgr":
                return MessageSynchEntity.PIPE_TG;
            case "Vb":
                return MessageSynchEntity.PIPE_VB;
            case "Fb":
                return MessageSynchEntity.PIPE_FB;
            case "Sk":
                return MessageSynchEntity.PIPE_SK;
            case "Vk":
                return MessageSynchEntity.PIPE_VK;
            case "All":
                return MessageSynchEntity.PIPE_AUTO_MESSENGERS;
            case "Max":
                return MessageSynchEntity.PIPE_MAX;
        }
        return MessageSynchEntity.PIPE_NONE;
    }

    public static int[] getAllChannels() {
        // Only concrete single channels, without the automation, default or none values;
        // getPipeForClient uses this to spot client pipes that are not one real channel.
        return new int[]{MessageSynchEntity.PIPE_SMS, MessageSynchEntity.PIPE_EMAIL, MessageSynchEntity.PIPE_WA, MessageSynchEntity.PIPE_WB, MessageSynchEntity.PIPE_VB, MessageSynchEntity.PIPE_TG, MessageSynchEntity.PIPE_INSTA, MessageSynchEntity.PIPE_FB, MessageSynchEntity.PIPE_SK, MessageSynchEntity.PIPE_VK, MessageSynchEntity.PIPE_MAX};
    }

    public static String[] getAllManualChannels() {
        // The same ids getDrawableByPipe has dedicated icons for, except pipe 4, given as strings
        // for preference lists.
        return new String[]{"1", "2", "16", "4096", "256", "32", "8192", "16384", "512", "1024", "2048"};
    }

    /**
     * Возвращает массив поддерживаемых в данный момент мессенджеров для автоматизации
     *
     * @return массив, в формате строк. ID мессенджеров
     */
    public static String[] getAllAutoMessengers() {
        // Instagram is offered only when PhoneUtils reports its API usable. Otherwise Max
        // ("16384") appears only if it is installed, and an empty string remains in its place when
        // it is not, so the array always has five elements.
        if (PhoneUtils.isGnomApiOkForInstagram(DBTools.getContext(), false)) {
            return new String[]{"256", "16", "4096", "16384", "8192", "32"};
        }
        return new String[]{"256", "16", "4096", (GUIUtils.isMaxInstalled() ? "16384" : ""), "32"};
    }


    /**
     * Удаляет запланированное сообщение для клиента
     *
     * @param clientInfo инфа об удаляемом
     * @return сущность, сообщение к которой удалено для перерисовки
     */
    public static IEntity removePlanedMessage(ClientMessageInfo clientInfo) {
        IEntity e = null;
        // Only future booking notifications are handled; every other message type, a missing
        // notification or a missing booking returns null.
        if (clientInfo.type == ClientMessageInfo.TYPE_FUTURE_BOOKING_NOTIFICATION) {
            NotificationEntity notification = NotificationDA.getInstance().getById(clientInfo.entityId);
            if (notification == null) {
                return null;
            }
            e = BookingDA.getInstance().getById(notification.entityId);
            // The notification is dropped from the booking, the booking is saved, and only then is
            // the notification row removed; the booking is returned so the caller can redraw it.
            if (e != null) {
                ((BookingSynchEntity) e).removeNotification(notification);
                new BookingServices().insertOrUpdate((BookingSynchEntity) e, false);
                NotificationDA.getInstance().remove(notification.id);
            } else {
                return null;
            }
        }
        return e;
    }

    /**
     * Базовые проверки на актуальность, пути отправки и т.п.
     *
     * @param activity Активити для диалогов сообщений с ошибками
     * @return Результат: либо строка с текстом ошибки, либо строка R.string.ok - ошибок нет
     */
    public static String getSendFailReason(Activity activity) {
        // Checks run in a fixed order and the first failing one supplies the message; R.string.ok
        // is returned only when every check passes.
        if (isSMSSettingOn()) {
            String failReason = StoreSpecificUtils.isGnomApiSmsPermissionsOk(activity);
            if (!TextUtils.isEmpty(failReason)) {
                return failReason;
            }
        }
        // -1 is the fallback when the version cannot be read, so a missing helper app counts as
        // below 41 and, with automation on, asks for an update.
        long gnomApiVersion = PhoneUtils.getGnomMessagesVersion(activity, -1);

        if (gnomApiVersion < 41 && isAutomationMessagesSettingOn()) {
            TrackUtils.onAction("MessageServices", "CheckSending", "gnomapi_v", gnomApiVersion + "->41");
            return String.format(activity.getString(R.string.sms_permission_problem_ask_renew), activity.getString(R.string.gnom_guru_messages));
        }
        if (!DeviceServices.canSendMessagesFromThisDevice()) {
            return activity.getString(R.string.check) + ": " + activity.getString(R.string.action_settings) + " / " + activity.getString(R.string.activity_settings_notifications_text) + " / " + activity.getString(R.string.send_from_this_device);
        }
        if (!isSMSSettingOn() && !isAutomationMessagesSettingOn()) {
            return activity.getString(R.string.check) + ": " + activity.getString(R.string.action_settings) + " / " + activity.getString(R.string.activity_settings_notifications_text) + " / " + activity.getString(R.string.auto_messages);
        }
        // More than one SIM with sms_sim still 0 means no SIM has been chosen for SMS.
        List<Pair<Integer, String>> names = PhoneUtils.getSimNames(activity);
        if (isSMSSettingOn() && names.size() > 1 && SettingsServices.getInt("sms_sim", 0) == 0) {
            //Выберите sim который будет использоваться для sms сообщений
            return activity.getString(R.string.change) + ": " + activity.getString(R.string.action_settings) + " / " + activity.getString(R.string.activity_settings_notifications_text) + " / " + activity.getString(R.string.advanced_settings)
                    + " / " + activity.getString(R.string.sim_card_for_sms);
        }
        if (!PaymentLogic.canUseSimpleMessages(activity)) {
            return String.format(activity.getString(R.string.gnom_warn_function_not_in_tariff), "\"" + activity.getString(R.string.client_messages) + "\"", PaymentLogic.getTariffName(activity, "CLNT"));
        }
        // Any non-zero msg_time is reported as a setting to check.
        if (SettingsServices.getInt("msg_time", 0) != 0) {
            return activity.getString(R.string.check) + ": " + activity.getString(R.string.action_settings) + " / " + activity.getString(R.string.activity_settings_notifications_text) + " / "
                    + activity.getString(R.string.advanced_settings) + " / " + activity.getString(R.string.reminder_send_time);
        }
        if (!PhoneUtils.isPowerSaveModeOk(activity)) {
            return activity.getString(R.string.check) + ": " + activity.getString(R.string.action_settings) + " / " + activity.getString(R.string.activity_settings_notifications_text) + " / " + activity.getString(R.string.battery_optimization);
        }
        // Honor devices on Android 8.0 (API 26) or newer always stop here with the Honor limits
        // text.
        if (Build.MANUFACTURER.equalsIgnoreCase("honor") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return activity.getString(R.string.honor_auto_messages_limits);
        }
        // A throwaway SMS message with placeholder text and target is run through
        // SendMessageService.canSendAutoMessageNow; a non-zero code is stored on it so
        // getErrorString can turn it into the returned text.
        MessageSynchEntity msg = new MessageSynchEntity();
        msg.setText("gtest");
        msg.targetId = "gtest";
        msg.setPipes(MessageSynchEntity.PIPE_SMS);
        msg.getErrorString(activity);
        int errCode = SendMessageService.canSendAutoMessageNow(activity, msg);
        if (errCode != 0) {
            msg.errorCode = errCode;
            return msg.getErrorString(activity);
        }
        return activity.getString(R.string.ok);
    }


    /**
     * Создает строку с описанием автоматизации сообщения ("Telegram -> WhatsApp -> Viber")
     */
    public static String getAutoMessengersText(boolean firstOnly) {
        // Turns m_msg into a readable chain. For example "Tg:WApp" becomes "Tg -> WApp", then
        // "Telegram -> WApp", then "Telegram -> WhatsApp"; with firstOnly it returns "Telegram".
        // Codes not listed, such as "Max", stay as written.
        String result = "";
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return result;
        }
        r = r.replaceAll(":", " -> ");
        r = r.replace("Tg", "Telegram");
        r = r.replace("Tlgr", "Telegram");
        r = r.replace("WApp", "WhatsApp");
        r = r.replace("WApB", "WhatsApp Business");
        r = r.replace("In", "Instagram");
        r = r.replace("Vb", "Viber");
        if (!firstOnly) {
            return r;
        } else {
            String[] parts = r.split(" -> ");
            // With a single channel the split gives one part and the whole string is returned.
            result = parts.length < 2 ? r : parts[0];
        }
        return result;
    }

    /**
     * Основной канал = телеграм ?
     */
    public static boolean isTelegramMainChannel() {
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return false;
        }
        // Only the exact prefix "Tg" counts as Telegram first here.
        return r.startsWith("Tg");
    }

    /**
     * Есть канал телеграм
     */
    public static boolean hasTelegramChannel() {
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return false;
        }
        // A plain substring test on m_msg.
        return r.contains("Tg");
    }


    /**
     * Каналы авто мессенджеры, настраиваемые в m_msg
     *
     * @return флаги каналов
     */
    public static int getAutoMessengersPipes() {
        // ORs the flag of every m_msg entry into one value; for example "Tg:WApp" gives PIPE_TG |
        // PIPE_WA. addPipe skips non-positive results from unknown names.
        int result = 0;
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return result;
        }
        String[] parts = r.split(":");
        for (String part : parts) {
            int messenger = getPipeIdByName(part);
            result = addPipe(result, messenger);
        }
        return result;
    }

    /**
     * Первый канал в настройке автоматизации, SMS если настройка пуста
     */
    public static int getFirstAutoMessengerId() {
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return MessageSynchEntity.PIPE_SMS;
        }
        String[] parts = r.split(":");
        // Only the first colon-separated code is translated; an unknown code gives PIPE_NONE.
        return getPipeIdByName(parts[0]);
    }


    /**
     * Получить следующий канал после указанного в настройке автоматизации, SMS если его нет
     */
    public static int getNextAutoMessengerId(String current) {
        // Looks up current as an exact short code; for m_msg "Tg:WApp", "Tg" gives PIPE_WA, while
        // "WApp" (the last entry) and any code not in the list give the SMS pipe.
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return MessageSynchEntity.PIPE_SMS;
        }
        String[] parts = r.split(":");
        for (int i = 0; i < parts.length; i++) {
            if (TextUtils.equals(parts[i], current)) {
                if (i < parts.length - 1) {
                    return getPipeIdByName(parts[i + 1]);
                } else {
                    return MessageSynchEntity.PIPE_SMS;
                }
            }
        }
        return MessageSynchEntity.PIPE_SMS;
    }

    /**
     * Главный для клиента канал в автоматизации
     */
    public static int getMainPipe() {
        // With usable automation the result is 4 (all automation messengers). Otherwise only a
        // first m_msg channel of Viber, WhatsApp or WhatsApp Business, or Telegram when its API is
        // ok, is kept, and everything else, including an empty m_msg, falls back to SMS.
        if (canUseAutoMessengers() && PhoneUtils.isGnomApiAutomationOn(DBTools.getContext(), false)) {
            return 4;
        }
        int pipe = getFirstAutoMessengerId();
        boolean isOkPipe = false;

        switch (pipe) {
            case MessageSynchEntity.PIPE_VB:
            case MessageSynchEntity.PIPE_WA:
            case MessageSynchEntity.PIPE_WB:
                isOkPipe = true;
                break;
            case MessageSynchEntity.PIPE_TG:
                if (PhoneUtils.isGnomApiOkForTelegram(DBTools.getContext(), false)) {
                    isOkPipe = true;
                }
                break;
        }

        if (!isOkPipe) {
            pipe = MessageSynchEntity.PIPE_SMS;//другого выбора нет
        }
        return pipe;
    }

    /**
     * Обновляет канал у клиента после отправки сообщения через другой мессенджер
     *
     * @param entity отправленное сообщение
     */
    public static void updateClientPipeAfterSend(MessageSynchEntity entity, int pipe) {
        // Only a client with a positive pipe value is considered, and only a switch between
        // WhatsApp, WhatsApp Business, Viber, Max and Instagram is stored; for example a client on
        // WhatsApp whose message went out via Viber is saved with Viber, while a client on SMS is
        // never changed.
        ClientSynchEntity client = entity.getClient();
        if (client == null) {
            return;
        }
        int clientPipe = client.getPipes();
        if (clientPipe <= 0) {
            return;
        }
        if (clientPipe != pipe && (pipe == MessageSynchEntity.PIPE_WA || pipe == MessageSynchEntity.PIPE_WB ||
                pipe == MessageSynchEntity.PIPE_VB || pipe == MessageSynchEntity.PIPE_MAX || pipe == MessageSynchEntity.PIPE_INSTA)) {
            if (clientPipe == MessageSynchEntity.PIPE_WA || clientPipe == MessageSynchEntity.PIPE_WB ||
                    clientPipe == MessageSynchEntity.PIPE_VB || clientPipe == MessageSynchEntity.PIPE_MAX || clientPipe == MessageSynchEntity.PIPE_INSTA) {
                client.setPipes(pipe);
                new ClientServices().insertOrUpdate(client);
            }
        }
    }

    /**
     * Отображает уведомление с текущими неотправленными сообщениями
     *
     * @param context контекст для работы
     */
    public static void checkAndShowAutomationNotification(Context context) {
        // Only a sending device with usable automation shows the notification, which lists
        // messages due within the next 21 hours.
        if (!canUseAutoMessengers() || !DeviceServices.canSendMessagesFromThisDevice()) {
            return;
        }
        List<MessageSynchEntity> toSend = getAutomationMessagesToSend(21);
        NotificationsHelper.createSendMessagesNotification(context, toSend);
    }

    public static List<MessageSynchEntity> getAutomationMessagesToSend(int hours) {
        List<Integer> list = new ArrayList<>();
        // The pipes to query: 1 unless manual SMS is set, plus the Telegram pipes (256, and 4 when
        // Telegram leads m_msg) unless confirmation is required.
        if (!SettingsServices.getBool("m_fmanual", false)) {
            list.add(1);
        }
        if (!SettingsServices.getBool("msg_confirm", false) && hasTelegramChannel()) {
            if (isTelegramMainChannel()) {
                list.add(4);
            }
            list.add(256);
        }
        List<MessageSynchEntity> result = MessageDA.getInstance().getAutomationMessagesToSend(hours, list);
        if (result.isEmpty()) {
            return result;
        }
        // Same millis/10000 units as expireAt, so the two can be compared directly.
        long ts = System.currentTimeMillis() / 10000;
        boolean isSendingDevice = DeviceServices.canSendMessagesFromThisDevice();
        int j = result.size() - 1;
        boolean hasMissed = false;
        // Walks from the end so that removing index j does not shift entries not yet visited.
        // Messages whose client or finished event is gone are soft-deleted; on the sending device,
        // messages past a non-zero expireAt are marked missed in memory and dropped from the
        // result.
        while (j >= 0) {
            MessageSynchEntity msg = result.get(j);
            if (!checkBookingAndClientBeforeSendMsg(msg)) {
                delete(msg, false);
                result.remove(j);
            } else if (isSendingDevice && msg.expireAt > 0 && msg.expireAt < ts) {//Expired
                msg.status = MessageSynchEntity.STATUS_FAILED_MISSED;
                result.remove(j);
                hasMissed = true;
            }
            j--;
        }
        if (hasMissed) {
            // A single database pass then handles the missed messages using the same timestamp.
            MessageDA.getInstance().checkMissed(ts);
        }
        return result;
    }

    /**
     * Ф-ция отправки сообщения + сохранения, используется во многих местах
     *
     * @param context  Контекст, через который запускаем
     * @param message  Исходное сообщение для отправки
     * @param forceNow Флаг, что отправить надо немедленно
     */
    public static void sendRightAwayAndSave(Context context, MessageSynchEntity message, boolean forceNow) {
        // Wraps a single message in a list for the list overload.
        final ArrayList<MessageSynchEntity> list = new ArrayList<>();
        list.add(message);
        sendRightAwayAndSave(context, list, forceNow);
    }

    /**
     * Ф-ция отправки сообщения + сохранения, используется во многих местах
     *
     * @param context  Контекст, через который запускаем
     * @param messages исходный список сообщений для отправки
     * @param forceNow Флаг, что отправить надо немедленно
     */
    public static void sendRightAwayAndSave(Context context, ArrayList<MessageSynchEntity> messages, boolean forceNow) {
        if (messages.isEmpty()) {
            return;
        }
        try {
            boolean deviceCanSend = DeviceServices.canSendMessagesFromThisDevice();
            // Immediate send on a sending device: only the first message's pipe decides manual
            // mode and only that message is dispatched now. All of them are inserted without
            // starting sync, and the flush afterwards drains the stack for the rest.
            if (forceNow && deviceCanSend) {
                MessageSynchEntity message = messages.get(0);
                boolean isManual = MessageServices.isForceManual(context, message.getPipes());
                insert(context, messages, false);
                if (isManual) {
                    // The manual path keeps the in-memory object, and file loading happens on the
                    // worker thread; the automatic path reloads the row by id after the insert.
                    sendTextByMessengerChannel(context, message, isManual);
                } else {
                    sendTextByMessengerChannel(context, message.getId(), isManual);
                }
                // The second argument is true unless the caller is itself a Service.
                SendMessageService.flush(context, !(context instanceof Service), "InsertMessage");
            } else {
                // Deferred path: the rows are saved and sync is started, and a ready-to-send
                // notification is shown only on a sending device with a foreground activity and
                // either automation or manual SMS enabled.
                insert(context, messages, true);
                if (deviceCanSend && ((GnomApplication) context.getApplicationContext()).getCurrentActivity() != null
                        && (isAutomationMessagesSettingOn() || SettingsServices.getBool("m_fmanual", false))) {

                    NotificationsHelper.createReadyToSendMessagesNotification(context, ClientServices.getMessagesClientsToSend(1000));
                }
            }
            // Checked again so a non-sending device always tells the user another device will do
            // the send.
            if (!DeviceServices.canSendMessagesFromThisDevice()) {
                MessageServices.fireShowSentMessageSnack(context.getString(R.string.message_created_to_send_other_device));
            }
        } catch (Exception e) {
            TrackUtils.onAction("MessageServices", "SendError", e);
        }
    }


    /**
     * Загружает файлы сообщения и отправляет их через канал сообщения
     */
    public static void sendFile(Context context, MessageSynchEntity message, boolean isManual) {
        // Nothing happens for SMS or for a message without files; otherwise the files are loaded
        // and sent with sendFiles true, so WhatsApp receives the attachments.
        boolean hasFiles = message.hasFiles() && message.getPipes() != MessageSynchEntity.PIPE_SMS;

        if (hasFiles) {
            FileUtils.loadFilesFromGoogleDriveMessage(context, message, new FileUtils.LoadFilesListener() {
                @Override
                public void onFilesLoaded(List<Uri> fileUris) {
                    MessageServices.sendTextByMessengerChannel(context, message, isManual, fileUris, true);
                }
            });
        }
    }

    /**
     * Возвращает канал сообщения для конкретного клиента.
     *
     * @param c          Клиент
     * @param defChannel канал по-умолчанию
     * @return Канал
     */
    public static int getPipeForClient(ClientSynchEntity c, int defChannel) {
        // Resolution order: PIPE_NONE is returned as is; PIPE_DEFAULT or any value not in
        // getAllChannels becomes defChannel; anything numerically above PIPE_SMS becomes SMS when
        // m_msg is empty; finally a client with no phone but with Telegram data goes to Telegram
        // when m_msg contains "Tg". For example, a client on PIPE_DEFAULT with no phone,
        // defChannel PIPE_WA and m_msg "Tg:WApp" ends on PIPE_TG.
        int cPipe = c.getPipes();

        int result = cPipe;
        if (cPipe == MessageSynchEntity.PIPE_NONE) {
            return MessageSynchEntity.PIPE_NONE;
        }

        if (result == MessageSynchEntity.PIPE_DEFAULT || TextUtilsExt.indexOf(getAllChannels(), cPipe) <= -1) {
            result = defChannel;
        }
        if (result > MessageSynchEntity.PIPE_SMS && !isAutomationMessagesSettingOn()) {
            result = MessageSynchEntity.PIPE_SMS;
        }
        if (TextUtils.isEmpty(c.getPhone()) && useTelegram() && c.hasTelegramData()) {
            result = MessageSynchEntity.PIPE_TG;
        }
        return result;
    }

    /**
     * Ф-ция, заполняющая сущность МЕССЕДЖ базовыми параметрами
     *
     * @param textToSend Собственно исходнй текст для отправки
     * @param pipes      Флаг канала отправки сообщения
     * @param c          Клиент, которому отправляется сообщение (может быть null)
     * @param time       Время, когда его отправлять (может быть 0, тогда все делается немедленно)
     * @return Созданное сообщение или null
     */
    public static MessageSynchEntity setupNewMessage(Context context, Activity a, String textToSend, int pipes, ClientSynchEntity c, long time) {
        // Returns null without a simple-messages tariff, and for a marketer sub-account after
        // showing a no-permissions snack.
        if (!PaymentLogic.canUseSimpleMessages(a)) {
            return null;
        }
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(context, context.getString(R.string.no_permissions));
            return null;
        }
        MessageSynchEntity message = new MessageSynchEntity(textToSend, c);
        message.setPipes(pipes);
        message.errorCode = ERR_NONE;
        long current = System.currentTimeMillis();
        // Only a time strictly in the future schedules the message and sets an alarm for that
        // moment; 0 or a past time leaves the constructor's time.
        if (time != 0 && time > current) {
            message.targetTime = time;
            message.time = time;
            AlarmService.setupNextAlarm(context, time, 0, "PostpMsgCreated");
        }
        final ArrayList<MessageSynchEntity> list = new ArrayList<>();
        list.add(message);
        // Saved and synced first; a message not scheduled in the future then goes through
        // sendRightAwayAndSave at once.
        insert(context, list);
        if (message.time <= current) {
            MessageServices.sendRightAwayAndSave(context, message, true);
        }
        return message;
    }


    /**
     * Ф-ция, создающая сущность МЕССЕДЖ с базовыми параметрами, без сохранения
     *
     * @param textToSend Собственно исходнй текст для отправки
     * @param pipes      Флаг канала отправки сообщения
     * @param c          Клиент, которому отправляется сообщение (может быть null)
     * @return Созданное сообщение или null
     */
    public static MessageSynchEntity setupMessageFile(Context context, Activity a, String textToSend, int pipes, ClientSynchEntity c) {
        // Applies the same tariff and role checks as setupNewMessage but saves nothing;
        // saveMessageFiles stores the message later.
        if (!PaymentLogic.canUseSimpleMessages(a)) {
            return null;
        }
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(context, context.getString(R.string.no_permissions));
            return null;
        }
        MessageSynchEntity message = new MessageSynchEntity(textToSend, c);
        message.setPipes(pipes);
        message.errorCode = ERR_NONE;
        return message;
    }


    /**
     * сохраняет сообщение с файлом в БД
     *
     * @param textToSend Собственно исходнй текст для отправки
     * @param pipes      Флаг канала отправки сообщения
     * @param c          Клиент, которому отправляется сообщение (может быть null)
     * @param entity     например букинг, данные которого подставляются в шаблон
     * @param time       Время, когда его отправлять (может быть 0, тогда все делается немедленно)
     * @return true
     */
    public static boolean saveMessageFiles(Context context, MessageSynchEntity message, String textToSend, int pipes, ClientSynchEntity c, IEntity entity, long time) {
        long current = System.currentTimeMillis();
        // The template is filled with the client and, only when entity is a booking, with that
        // booking's data.
        message.setText(SmsHelper.getTextFromTemplateWithClient(textToSend, c, entity instanceof BookingSynchEntity ? (BookingSynchEntity) entity : null));
        message.setPipes(pipes);
        // Scheduling rule as in setupNewMessage: only a future time sets time and targetTime and
        // arms the alarm.
        if (time != 0 && time > current) {
            message.targetTime = time;
            message.time = time;
            AlarmService.setupNextAlarm(context, time, 0, "PostpMsgCreated");
        }
        final ArrayList<MessageSynchEntity> list = new ArrayList<>();
        list.add(message);
        insert(context, list);
        return true;
    }

    /**
     * Загружает список запланированных на будущее смс для одного клиента
     *
     * @param c Клиент, для которого грузим смс
     * @return Сам собой, список смс, отсортированных по времени отправки
     */
    public static List<MessageSynchEntity> loadPlannedMessages(ClientSynchEntity c) {
        List<MessageSynchEntity> plannedMessages = new ArrayList<>();

        // A null client or one without an id gives an empty list.
        if (c == null || c.id == null) {
            return plannedMessages;
        }
        // Messages already saved for the future come first; previews from reminders and client
        // dates are added below.
        List<MessageSynchEntity> tempList = MessageDA.getInstance().getFutureMessages(c.id);
        plannedMessages.addAll(tempList);

        List<NotificationEntity> notificationEntities = NotificationDA.getInstance().getNotificationsToExecuteByClient(c.id);

        BookingDA instance = BookingDA.getInstance();
        List<Pair<ClientSynchEntity, String>> clientSynchEntities = Arrays.asList(new Pair<>(c, ""));

        // Only reminder notifications (TYPE_MESSAGE) of existing events are turned into preview
        // messages. These previews are not saved.
        for (NotificationEntity ne : notificationEntities) {
            if (ne.type != NotificationEntity.TYPE_MESSAGE) {
                continue;
            }
            BookingSynchEntity bookingSynchEntity = instance.getById(ne.entityId);
            if (bookingSynchEntity == null) {
                continue;
            }
            ne.updateStartTime(bookingSynchEntity);
            NotificationEntity.MessageInfo mInfo = SmsHelper.getSmsRecallText(bookingSynchEntity, ne.textToSend, DateUtils.getDayStart(ne.startDt));
            String text = mInfo.text;
            // PIPE_DEFAULT on the notification means "use the channel from the template".
            int channel = ne.getChannel() == MessageSynchEntity.PIPE_DEFAULT ? mInfo.channel : ne.getChannel();

            // AIM_END means no expiry. Otherwise the event start is converted to the same
            // 10-second units used for expireAt.
            long aimExpToCreateMessage = ne.timeAim == NotificationEntity.AIM_END ? 0 : (bookingSynchEntity.startDt / 10000);
            List<MessageSynchEntity> messages = createMessagesToSend(clientSynchEntities, bookingSynchEntity, text, channel, aimExpToCreateMessage, false, ne.getExtras());
            for (MessageSynchEntity message : messages) {
                message.time = ne.startDt;
                plannedMessages.add(message);
            }
        }

        // Client dates only yield a message when they have one and a non-zero sendSmsDt, which
        // becomes its time.
        List<ClientDateSynchEntity> dates = ClientDatesDA.getInstance().getFutureClientsDates(c.id);
        for (ClientDateSynchEntity cds : dates) {
            MessageSynchEntity message = cds.getMessagesToSend();
            if (message != null && cds.sendSmsDt != 0) {
                message.time = cds.sendSmsDt;
                plannedMessages.add(message);
            }
        }

        // Ascending by send time.
        Collections.sort(plannedMessages, (e1, e2) -> Long.compare(e1.time, e2.time));
        return plannedMessages;
    }


    /**
     * Проверяет:
     * 1. Удален ли клиент, которому было отправлено смс
     * 2. Удалено/отменено ли прошедшее событие, к которому относится сообщение
     *
     * @param m Проверяемое сообщение
     * @return True, если можно его отправлять
     */
    public static boolean checkBookingAndClientBeforeSendMsg(MessageSynchEntity m) {
        try {
            boolean deleted = false;

            //1. Клиента удалили -> Ничего не делаем
            ClientSynchEntity c = m.getClient();
            // A deleted client blocks the send; a missing client (null) does not.
            if (c != null && c.isDeleted()) {
                deleted = true;
            }
            if (deleted) {
                TrackUtils.onAction("SendSmsService", "NoClientForMsgError", "v", m.toJSON().toString());
                return false;
            }
            //2. Событие удалили/отменили -> не отправляем
            String entityId = m.entityId;
            BookingSynchEntity booking = BookingDA.getInstance().getById(entityId);
            // A booking blocks the send only when it has already ended and is deleted or canceled;
            // a future or missing booking lets the message through.
            if (booking != null && booking.endDt < System.currentTimeMillis()
                    && (booking.isDeleted() || booking.isCanceled())) {
                deleted = true;
            }
            if (deleted) {
                TrackUtils.onAction("SendSmsService", "NoBookingForMsgError", "v", m.toJSON().toString());
                return false;
            }

        } catch (Exception e) {
            // An exception is logged and the message still counts as sendable.
            ErrorServices.save(e);
        }
        return true;
    }


    /**
     * Отправляет смс по неудачному входящему звонку, если это включено в настройках
     */
    public static void sendFailedCallSms(String phone) {
        // These values are collected for tracking on every call, whether or not anything is sent.
        Map<String, String> params = new HashMap<>();
        params.put("DeviceOk", DeviceServices.canSendMessagesFromThisDevice() + "");
        params.put("SmsOn", MessageServices.isSMSSettingOn() + "");
        params.put("phone", phone);
        params.put("TariffOk", PaymentLogic.canSendSmsOnCallFailed(null) + "");
        params.put("SSOCF", SettingsServices.getBool("sms_call_failed", false) + "");

        // An SMS is sent only on a sending device with m_sms on, a non-empty phone,
        // sms_call_failed enabled and a tariff that allows it.
        if (DeviceServices.canSendMessagesFromThisDevice() && MessageServices.isSMSSettingOn() && !TextUtils.isEmpty(phone) && SettingsServices.getBool("sms_call_failed", false) && PaymentLogic.canSendSmsOnCallFailed(null)) {
            try {
                Context context = getContext();
                String template = SettingsServices.get("prefs_sendSMS_notification_call_failed_text", context.getString(R.string.prefs_sendSMS_notification_call_failed_text));
                BookingSynchEntity e = new BookingSynchEntity();
                // The template is filled with an empty booking and today's start, so only tags
                // that do not need event data produce values.
                String text = SmsHelper.fillTemplateWithData(template, e, DateUtils.getTodayStart());
                params.put("template", template);
                params.put("text", text);
                // When saving the call-fail message returns false, nothing is sent.
                if (new MessageDA().saveCallFailSMS(phone, text)) {
                    params.put("save", "1");
                    ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(phone);
                    // An unknown caller or a client not set to PIPE_NONE and not blacklisted gets
                    // the SMS; debug accounts never send.
                    if (!AccountUtils.isDebugAccount() && (client == null || (client.getPipes() != MessageSynchEntity.PIPE_NONE && !client.isBlackListed()))) {
                        PhoneUtils.startExternalSMS(context, phone, text, System.currentTimeMillis() + "");
                    }
                } else {
                    params.put("save", "0");
                }
            } catch (Exception e) {
                TrackUtils.onAction("MessageService", "SendOnCallCancel", e);
                params.put("exception", e.getMessage());
            }
        }

        TrackUtils.onActionSpecial("MessageService", "IncomingCallFailed", params);
    }

    /**
     * Проверяет, был ли в списке звонок старше 3 минут, если первый звонок списка был не более суток назад
     *
     * @param calls Список звонков клиенту
     * @param debug сюда пишутся времена звонков для отладки
     * @return true - такой звонок найден
     */
    private static boolean isAlreadyCalledToday(List<AudioRecordEntity> calls, Map<String, String> debug) {
        long current = System.currentTimeMillis();
        int k = 0;
        for (AudioRecordEntity ca : calls) {
            String key = "call" + k;
            debug.put(key, DateUtils.toShortDateTime(ca.getDate()));
            // 180000 ms is 3 minutes and 86400000 ms is 24 hours. Example: calls 1 and 10 minutes
            // ago, the first listed at 1 minute; the list's first call lies within the last day
            // and the second is older than 3 minutes, so the result is true. Every call visited is
            // written to debug as call0, call1 and so on.
            if (current - ca.getDate() > 180000L
                    && current - calls.get(0).getDate() < 86400000L) {
                debug.put("prevTime", DateUtils.toShortDateTime(ca.getDate()));
                return true;
            }
            k++;
        }
        return false;
    }


    public static void removeChannel(String channel) {
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return;
        }
        String[] parts = r.split(":");
        List<String> messengers = new ArrayList<>();
        String messenger;
        for (int i = 0; i < parts.length; i++) {
            messenger = parts[i];
            // Comparison ignores case, so removing "wapp" takes "WApp" out of "Tg:WApp:Vb",
            // leaving "Tg:Vb"; removing the last entry leaves m_msg empty, which switches
            // automation off.
            if (!TextUtils.equals(channel.toLowerCase(Locale.ROOT), messenger.toLowerCase(Locale.ROOT))) {
                messengers.add(messenger);
            }
        }
        String newChannels = TextUtilsExt.join(messengers, ":", o -> "" + o);
        SettingsServices.set("m_msg", newChannels);
        int msgPipes = SettingsServices.getInt("msg_pipes", 1);
        // The matching flag is also cleared from msg_pipes (default 1), using the channel name
        // exactly as given.
        SettingsServices.setInt("msg_pipes", removePipe(msgPipes, getPipeIdByName(channel)));
    }


    /**
     * Есть в списке авто-мессенджеров Viber
     */
    public static boolean isViberChannelPresent() {
        boolean result;
        // Viber counts as present when it appears in the readable m_msg chain or its flag is set
        // in msg_pipes.
        boolean viberInFavoriteMessengers = getAutoMessengersText(false).contains("Viber");
        int pipes = SettingsServices.getInt("msg_pipes", 1);
        boolean viberInPipes = usesPipe(pipes, MessageSynchEntity.PIPE_VB);
        result = viberInFavoriteMessengers || viberInPipes;
        return result;
    }

    public static boolean isInstagramChannelPresent() {
        boolean result;
        // Matches the "Instagram" that getAutoMessengersText produces from "In", or the Instagram
        // flag in msg_pipes.
        boolean instagramInFavoriteMessengers = getAutoMessengersText(false).contains("Instagram");
        int pipes = SettingsServices.getInt("msg_pipes", 1);
        boolean instagramInPipes = usesPipe(pipes, MessageSynchEntity.PIPE_INSTA);
        result = instagramInFavoriteMessengers || instagramInPipes;
        return result;
    }

    public static boolean isMaxChannelPresent() {
        boolean result;
        // "Max" is not rewritten by getAutoMessengersText, so the raw code is matched, or the Max
        // flag in msg_pipes.
        boolean maxInFavoriteMessengers = getAutoMessengersText(false).contains("Max");
        int pipes = SettingsServices.getInt("msg_pipes", 1);
        boolean maxInPipes = usesPipe(pipes, MessageSynchEntity.PIPE_MAX);
        result = maxInFavoriteMessengers || maxInPipes;
        return result;
    }


    /**
     * Есть в строке каналов WhatsApp
     */
    public static boolean hasWhatsApp(String pipes) {
        // A substring test on a short-code list such as m_msg; null gives false.
        return pipes != null && (pipes.contains("WApp") || pipes.contains("WApB"));
    }


    /**
     * Сохраняет параметры отправки сообщений на устройстве для удаленной диагностики
     */
    public static void executeDebugRequest(Context context) {
        String deviceId = DeviceServices.getDeviceId();
        try {
            // Sending-related settings and checks are collected in a JSONObject, then flattened
            // into "key: value" lines and saved as an error record tagged with the device id; any
            // exception saves its message under the same tag.
            JSONObject params = new JSONObject();
            params.put("MainDevice", DeviceServices.isMainDevice());
            params.put("SDK", android.os.Build.VERSION.SDK_INT);
            params.put("SendingDevice", SettingsServices.get("autosms_device", null));
            params.put("IsSendingDevice", DeviceServices.canSendMessagesFromThisDevice());
            params.put("IsOrderProcessDevice", DeviceServices.canProcessOnlineBooking());
            params.put("isHuawei", DeviceServices.isHuawei());
            params.put("canOverlay", Settings.canDrawOverlays(context));
            params.put("mainPipe", getMainPipe());
            params.put("ForceManual", SettingsServices.getBool("m_fmanual", false));
            params.put("canSendSms", SendMessageService.canSendSms());
            params.put("canUseAutoMessengers", canUseAutoMessengers());
            params.put("canSendAutoTelegramOnDevice", SendMessageService.canSendAutoTelegramOnDevice(context));
            params.put("isGnomApiAutomationOn", PhoneUtils.isGnomApiAutomationOn(context, false));
            params.put("isGnomApiOkForTelegram", PhoneUtils.isGnomApiOkForTelegram(context, false));
            params.put("isSMSSettingOn", isSMSSettingOn());
            params.put("canUseSimpleMessages", PaymentLogic.canUseSimpleMessages(null));
            params.put("USE_AUTOMATION_MSG", SettingsServices.get("m_msg", ""));
            params.put("channelOrder", SettingsServices.get("msg_chan_order", SettingsServices.getDefaultChannelsOrder(context)));
            params.put("canSendEmail", PhoneUtils.canSendEmailFromThisDevice(false));
            MsgStackEntity msgStackEntity = MessageStackDA.getInstance().getNextSMS();
            if (msgStackEntity == null) {
                // The next stack entry's id, or the text "null" when the stack is empty.
                params.put("SmsToSend", "null");
            } else {
                params.put("SmsToSend", msgStackEntity.id);
            }

            StringBuilder stringBuilder = new StringBuilder();
            Iterator keys = params.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                stringBuilder.append(key).append(": ").append(params.get(key)).append("\n");
            }
            ErrorServices.save("RemoteMsgDebug_" + deviceId, "MsgParams", 0, stringBuilder.toString());
        } catch (Exception e) {
            ErrorServices.save("RemoteMsgDebug_" + deviceId, "error", 0, e.getMessage());
        }
    }

    public static boolean isValidPipe(int value) {
        // Accepts -1, 0, 4 and the single-channel flags; a combination of several flags, such as
        // 17, is rejected.
        return Arrays.asList(-1, 0, 1, 2, 4, 16, 32, 256, 512, 1024, 2048, 4096, 8192, 16384).contains(value);
    }

    public static void updateMessageAfterSend(Context context, JSONObject params, boolean sent, String operation) throws JSONException {
        // Only a successful send with a non-empty messageId is applied. "source" is a short code
        // and must be present, otherwise getString throws JSONException to the caller.
        if (!sent) {
            return;
        }
        String messageId = params.optString("messageId");
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        String source = params.getString("source");
        String tgUserIdStr = params.optString("tgUserId", "");
        MessageSynchEntity messageSynchEntity = MessageDA.getInstance().getMessageById(messageId);
        int pipe = MessageServices.getPipeIdByName(source);
        if (messageSynchEntity != null) {
            // An empty or "0" tgUserId is ignored; otherwise the client's stored Telegram id is
            // replaced when it differs.
            if (!TextUtils.isEmpty(tgUserIdStr) && !TextUtils.equals("0", tgUserIdStr)) {
                ClientSynchEntity client = messageSynchEntity.getClient();
                if (client != null && !TextUtils.equals(client.getTelegramId(), tgUserIdStr)) {
                    ClientServices.setTgUserId(client.getId(), tgUserIdStr);
                }
            }
            // The channel is recorded, the message marked delivered with its stack entry and the
            // operation text, and the client's preferred messenger updated.
            messageSynchEntity.setSendByChannel(pipe);
            MessageServices.setSmsDelivered(context, MessageStackDA.getInstance().getById(messageId), messageSynchEntity, pipe, System.currentTimeMillis(), operation);
            updateClientPipeAfterSend(messageSynchEntity, pipe);
        }
    }

    /**
     * Возвращает измененные записи
     */
    @Override
    protected List<BaseSynchEntity> getChanges() {
        // SynchService hook: the sync collects changed message rows through a fresh MessageDA.
        return new MessageDA().getChanged();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return new MessageDA();
    }

    /**
     * Обновляет сущность MessageSynchEntity
     *
     * @param message Сообщение для сохранения
     */
    public static void update(MessageSynchEntity message) {
        // Saves the current text without the clear flag.
        update(message, message.getText(), false);
    }

    public static void prepareToSendMessageAgain(MessageSynchEntity message) {
        if (message == null) {
            return;
        }
        // Only status 0 is saved, and the stack entry is removed. STATUS_SENT_MANUAL is set afterwards on
        // the in-memory object only.
        message.status = 0;
        update(message, message.getText(), true);
        MessageStackDA.getInstance().delete(message.id);
        message.status = MessageSynchEntity.STATUS_SENT_MANUAL;
    }

    public static void update(MessageSynchEntity message, String text, boolean clear) {
        // The msg_updated key is emptied before the id is written, so listeners see a change even
        // when the same message is updated twice in a row.
        MessageDA.getInstance().update(message, text, clear);
        ExtendedPreferences.set("msg_updated", "");
        ExtendedPreferences.set("msg_updated", message.id);
    }


    /**
     * Вставляет сообщение в локальную БД, тут же запускает синхронизацию
     *
     * @param msg новое сообщение
     */
    public static synchronized void insert(Context context, MessageSynchEntity msg) {
        // Wraps one message in a list and saves it with sync started.
        ArrayList<MessageSynchEntity> list = new ArrayList<>();
        list.add(msg);
        insert(context, list);
    }

    /**
     * Вставляет сообщения в локальную БД, тут же запускает синхронизацию
     *
     * @param msgs список новых сообщений
     */
    public static synchronized void insert(Context context, ArrayList<MessageSynchEntity> msgs) {
        insert(context, msgs, true);
    }

    public static synchronized void insert(Context context, ArrayList<MessageSynchEntity> msgs, boolean startSync) {
        // A null list is ignored, and when getPipesFromSettings gives PIPE_NONE nothing is saved
        // at all.
        if (msgs == null) {
            return;
        }

        if (getPipesFromSettings() == MessageSynchEntity.PIPE_NONE) {
            return;
        }
        String noNameClient = context.getString(R.string.client_name_unknown);
        // Filters the caller's list in place, from the end so index removal is correct; the
        // caller's list loses the dropped entries too. Dropped are messages with empty text, text
        // equal to the unknown-client name, an invalid contact, or PIPE_NONE.
        for (int i = msgs.size() - 1; i >= 0; i--) {
            MessageSynchEntity message = msgs.get(i);
            if (TextUtils.isEmpty(message.getFullText())) {
                msgs.remove(i);
                continue;
            }
            if (noNameClient.equals(message.getFullText())) {
                msgs.remove(i);
                continue;
            }
            if (!message.isContactValid() || message.getPipes() == MessageSynchEntity.PIPE_NONE) {
                msgs.remove(i);
            }
        }
        MessageDA.getInstance().insertOrIgnore(msgs);
        // With startSync false the rows are only stored locally until the next sync run.
        if (startSync) {
            DataSynchService.start(DBTools.getContext());
        }
    }

    /**
     * Помечает сообщения для отправки в будильнике
     */
    synchronized public static void checkMessagesToSend() {
        // With manual SMS on, nothing is queued; otherwise due SMS messages are moved to the send
        // stack using the current time.
        if (SettingsServices.getBool("m_fmanual", false)) {
            return;
        }
        MessageDA.getInstance().putSMSMessagesToSendStack(System.currentTimeMillis());
    }

    /**
     * Проверка блеклиста для клиентов сообщений,
     * перехват недавних неотправленных сообщений других устройств для отправки с этого
     *
     * @param entities Список сущностей, пришедший с сервера
     */
    @Override
    protected void processDownloadedEntitiesBeforeInsert(final List<BaseSynchEntity> entities, boolean isFirst) {
        // The blacklist is applied only after the first data load and when use_blacklist is on;
        // messages to blacklisted clients arrive already marked deleted.
        boolean checkBL = ExtendedPreferences.getBool("first_dataload_done", false)
                && SettingsServices.getBool("use_blacklist", false);
        String deviceId = DeviceServices.canSendMessagesFromThisDevice() ? DeviceServices.getDeviceId() : null;
        long currentTimeMillis = System.currentTimeMillis();
        for (BaseSynchEntity entity : entities) {
            MessageSynchEntity m = (MessageSynchEntity) entity;

            if (checkBL) {
                ClientSynchEntity client = m.getClient();
                if (client != null && client.isBlackListed()) {
                    m.status = MessageSynchEntity.STATUS_DELETED;
                }
            }


            // Only a sending device claims messages: an unsent message (status 0) from another
            // device whose time is later than 48 hours ago (172800000 ms) is reassigned to this
            // device and made due one second in the past.
            if (deviceId != null) {
                if (m.status == 0
                        && !TextUtils.equals(m.createdByDevice, deviceId) && currentTimeMillis - m.time < 172800000L) {
                    m.createdByDevice = deviceId;
                    m.time = m.targetTime = (currentTimeMillis - 1000);
                }
            }
        }
    }

    /**
     * Запускает отправку, если загружены сообщения и устройство отправляющее
     *
     * @param entities Загруженные сущности
     */
    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> entities, boolean wasSkype) {
        // Nothing happens for an empty download; otherwise a sending device flushes at once so
        // claimed messages go out without waiting for the alarm.
        if (entities == null || entities.size() == 0) {
            return;
        }
        if (DeviceServices.canSendMessagesFromThisDevice()) {
            AlarmService.performFlush(getContext());
        }
    }


    /**
     * Получение числа смс, отправленных в указанном промежутке времени
     *
     * @return количество, с которым можно сравнить
     */
    public int getPackOfLastSmsCount(long timeFrom, long timeTo) {
        // Delegates the count of SMS in the given time range to MessageDA.
        return MessageDA.getInstance().getSMSByRange(timeFrom, timeTo);
    }

    /**
     * Устанавливает сообщению канал e-mail и сохраняет его
     *
     * @param message Обрабатываемое сообщение с е-мейлом
     * @return обновленное сообщение
     */
    public static MessageSynchEntity setEmailMessageStatus(MessageSynchEntity message) {
        // Switches the message to the e-mail pipe and saves it.
        message.setPipes(MessageSynchEntity.PIPE_EMAIL);
        update(message);
        return message;
    }

    public static void setSmsSent(Context context, MsgStackEntity stack, MessageSynchEntity m, int pipe, long time, String text) {
        // The four wrappers differ only in the status passed on to setSmsDone.
        setSmsDone(context, stack, m, MessageSynchEntity.STATUS_SENT, pipe, time, text);
    }

    public static void setSmsDelivered(Context context, MsgStackEntity stack, MessageSynchEntity m, int pipe, long time, String text) {
        setSmsDone(context, stack, m, MessageSynchEntity.STATUS_DELIVERED, pipe, time, text);
    }

    public static void setSmsTextSent(Context context, MsgStackEntity stack, MessageSynchEntity m, int pipe, long time, String text) {
        setSmsDone(context, stack, m, MessageSynchEntity.STATUS_PROCESSING_SENT_FILE, pipe, time, text);
    }
    public static void setSmsFiledSentFile(Context context, MsgStackEntity stack, MessageSynchEntity m, int pipe, long time, String text) {
        setSmsDone(context, stack, m, MessageSynchEntity.STATUS_FAILED_FILE, pipe, time, text);
    }
    private static void setSmsDone(Context context, MsgStackEntity stack, MessageSynchEntity m, int status, int pipe, long sent, String callInfo) {
        Log.d("GNOM_SMS", "DONE:" + m.errorCode + "," + m.status + "," + status);
        // Already handled when no error is set and the status is the target one or DELIVERED, so a
        // late "sent" report cannot downgrade a delivered message.
        if (m.errorCode == ERR_NONE && (m.status == status || m.status == MessageSynchEntity.STATUS_DELIVERED)) {
            //уже обработано
            return;
        }
        // With a stack entry, its sent time is recorded; without one, any stack row for the
        // message id is removed.
        if (stack != null) {
            stack.sent = sent;
            MessageStackDA.getInstance().update(stack);
        } else {
            MessageStackDA.getInstance().delete(m.id);
        }
        // A deleted message keeps its status. Its stack row has already been handled above.
        if (m.status == MessageSynchEntity.STATUS_DELETED) {
            return;
        }

        // time is overwritten with the moment of sending.
        m.status = status;
        m.time = sent;

        // The error is cleared when there is no stack entry or the message is delivered, but a
        // file-sending problem code is kept.
        if ((stack == null || m.status == MessageSynchEntity.STATUS_DELIVERED) && m.errorCode != MessageSynchEntity.ERROR_CODE_SEND_FILE_PROBLEM) {
            m.errorCode = ERR_NONE;
        }
        // Channel is recorded for sent, delivered and failed-file outcomes, not for the
        // intermediate text-sent-file state.
        if (m.status == MessageSynchEntity.STATUS_SENT || m.status == MessageSynchEntity.STATUS_DELIVERED || m.status == MessageSynchEntity.STATUS_FAILED_FILE) {
            m.setSendByChannel(pipe);
        }
        update(m, getSentText(m), false);
        // Only the last four characters of the target reach tracking; for example "abcdef12"
        // becomes "ef12", and four or fewer stay whole.
        String targetId = m.getTargetId();
        if (!TextUtils.isEmpty(targetId) && targetId.length() > 4) {
            targetId = targetId.substring(targetId.length() - 4);
        }
        if (pipe != MessageSynchEntity.PIPE_TG) {
            TrackUtils.onAction(getPipeNameByPipeId(pipe), (m.status == MessageSynchEntity.STATUS_SENT ? "Sent " : "Delivered ") + targetId, "s", callInfo + "," + m.id);
        }
        // Only SMS and Telegram show a snack; other channels just notify listeners below.
        if (pipe == MessageSynchEntity.PIPE_SMS) {
            MessageServices.fireShowSentMessageSnack(context.getString(m.status == MessageSynchEntity.STATUS_SENT ? R.string.sms_sent : R.string.sms_delivered)
                    + ", " + m.targetId + ":" + m.getFullText());
            Log.d("GNOM_SMS", ErrorDA.getCustomStackTrace(new Exception("status = " + status)));
        } else if (pipe == MessageSynchEntity.PIPE_TG) {
            MessageServices.fireShowSentMessageSnack(context.getString(R.string.tg_sent)
                    + ": " + m.getFullText());
        }

        SendMessageService.fireUpdateOnMessageHasBeenSent(getContext(), m.getId());
    }

    /**
     * Получение текста сообщения перед отправкой. Подставляет спецтеги
     *
     * @param m Сообщение для формирования
     * @return Текст для отправки
     */
    public static String getSentText(MessageSynchEntity m) {
        // Recall tags are filled first using the booking (which may be null) at the current time,
        // then client tags on the result.
        BookingSynchEntity booking = BookingDA.getInstance().getById(m.entityId);
        NotificationEntity.MessageInfo text = SmsHelper.getSmsRecallText(booking, m.getFullText(), System.currentTimeMillis());
        ClientSynchEntity client = m.getClient();
        return SmsHelper.getTextFromTemplateWithClient(text.text, client, booking);
    }


    /**
     * Возвращаем все сообщения клиента для истории
     */
    public List<MessageSynchEntity> getClientMessages(String clientId) {
        // All messages of the client, for its history.
        return MessageDA.getInstance().getByContactId(clientId);
    }


    /**
     * Удалить сообщение (кроме входящих смс)
     * - если к нему есть уведомление в событии, то удалить и уведомление
     *
     * @param m          Исходное сообщение для удаления
     * @param removePack True, если удаляем пачку сообщений. False - если только текущее
     */
    public static void delete(MessageSynchEntity m, boolean removePack) {
        if (m == null) {
            return;
        }
        // Incoming SMS are never deleted here.
        if (m.incoming && m.usesPipe(MessageSynchEntity.PIPE_SMS)) {
            return;
        }
        BookingSynchEntity b = BookingDA.getInstance().getById(m.entityId);
        // Only when the event has a single client is the reminder with the same start time as the
        // message removed from it; the first match is removed and the booking saved.
        if (b != null && b.getClientsCount() == 1) {

            for (NotificationEntity n : b.getNotifications()) {
                if (n.startDt == m.time) {
                    b.removeNotification(n);
                    new BookingServices().insertOrUpdate(b);
                    break;
                }
            }
        }
        // Soft delete: the row stays with STATUS_DELETED, and its stack and bot-stack entries are
        // removed.
        m.status = MessageSynchEntity.STATUS_DELETED;
        List<MessageSynchEntity> list = new ArrayList<>();
        list.add(m);
        MessageDA.getInstance().insertOrUpdate(list);
        MessageStackDA.getInstance().delete(m.id);
        MessageStackBotDA.getInstance().delete(m.id);
        // With removePack and a non-zero packId every message of the pack is soft-deleted too and
        // its stack and bot-stack rows removed.
        if (removePack && m.packId != 0) {
            List<MessageSynchEntity> pack = MessageDA.getInstance().getByMessagePack(m.packId);

            for (MessageSynchEntity pm : pack) {
                pm.status = MessageSynchEntity.STATUS_DELETED;
            }
            MessageDA.getInstance().insertOrUpdate(pack);
            MessageStackDA.getInstance().deleteByPackId(m.packId);
            MessageStackBotDA.getInstance().deleteByPackId(m.packId);
        }
    }


    public static void deleteAllForClient(ClientSynchEntity cl) {
        // Marks all rows of the client as deleted and saves them in one call.
        List<MessageSynchEntity> clientMessages = new MessageServices().getClientMessages(cl.id);
        for (MessageSynchEntity m : clientMessages) {
            m.status = MessageSynchEntity.STATUS_DELETED;
        }
        MessageDA.getInstance().insertOrUpdate(clientMessages);
    }


    public static boolean canSendMessages() {
        // False only when getPipesFromSettings yields PIPE_NONE.
        return getPipesFromSettings() != MessageSynchEntity.PIPE_NONE;
    }

    /**
     * Проверяет настройки и получает канал отправки: все мессенджеры при автоматизации, иначе значение m_sms
     *
     * @return канал отправки
     */
    public static int getPipesFromSettings() {
        // Usable automation gives 4; otherwise the raw m_sms value is returned, -1 when unset.
        if (isAutomationMessagesSettingOn() && PaymentLogic.canUseMessengers(null)) {
            return 4;
        }
        int result = SettingsServices.getInt("m_sms", -1);
        return result;
    }

    /**
     * Функция, отправляющая запланированное будущее сообщение немедленно
     */
    public static void sendFutureMessageNow(Context context, MessageSynchEntity m) {
        if (m == null) {
            return;
        }

        // A reminder of the same start time is removed from the event, and the booking and the
        // notification row are updated directly through their DAs.
        BookingSynchEntity booking = BookingDA.getInstance().getById(m.entityId);
        if (booking != null) {
            ArrayList<NotificationEntity> ns = booking.getNotifications();

            for (int i = 0; i < ns.size(); i++) {
                NotificationEntity n = ns.get(i);
                // Only a reminder notification (TYPE_MESSAGE) with the same start time is removed from
                // the event.
                if (n.startDt == m.time && n.type == NotificationEntity.TYPE_MESSAGE) {
                    booking.removeNotification(n);
                    BookingDA.getInstance().insertOrUpdate(Collections.singletonList(booking));
                    NotificationDA.getInstance().remove(n.getId());
                    break;
                }
            }
        }
        long time = m.time;
        long targetTime = m.targetTime;
        // time and targetTime are saved as one second ago so the stack sees the message as due; a
        // failed-file message is reset to status 0 for another try. Afterwards the in-memory times
        // are restored, while the status change stays.
        m.time = m.targetTime = (System.currentTimeMillis() - 1000);
        if (m.status == MessageSynchEntity.STATUS_FAILED_FILE) {
            m.status = 0;
        }
        List<MessageSynchEntity> list = new ArrayList<>();
        list.add(m);
        MessageDA.getInstance().insertOrUpdate(list);
        m.time = time;
        m.targetTime = targetTime;
    }

    /**
     * Открывает диалог отправки копии сообщения клиенту
     *
     * @param activity    Исходная активити
     * @param m           Исходное сообщение
     * @param attachedCli Клиент - ему шлем
     */
    public static void sendMessageCopyNow(Activity activity, MessageSynchEntity m, ClientSynchEntity attachedCli) {
        List<Pair<ClientSynchEntity, String>> infoClients = new ArrayList<>();
        infoClients.add(new Pair<>(attachedCli, ""));
        // Channel -1 is passed with the message text, and the dialog shows no client list.
        NotificationEntity.MessageInfo info = new NotificationEntity.MessageInfo(-1, m.getText());
        new SendMessageDialog2().setCancelable(true).setShowList(false).setOnDialogClosed(integer -> {})
                .show(activity, getContext().getString(R.string.cancel), infoClients, null, info, null);
    }

    /**
     * Проверяет, заданы ли каналы автоматизации
     *
     * @return True, если необходимо автоматизировать процесс отправки сообщений
     */
    public static boolean isAutomationMessagesSettingOn() {
        // Any non-empty m_msg counts as automation being on.
        return !TextUtils.isEmpty(SettingsServices.get("m_msg", ""));
    }

    /**
     * Телеграм есть среди каналов автоматизации
     */
    public static boolean useTelegram() {
        // Same substring test as hasTelegramChannel.
        String r = SettingsServices.get("m_msg", "");
        if (TextUtils.isEmpty(r)) {
            return false;
        }
        return r.contains("Tg");
    }

    public static boolean canUseAutoMessengers() {
        // Automation needs both a non-empty m_msg and a messengers tariff.
        return isAutomationMessagesSettingOn() && PaymentLogic.canUseMessengers(null);
    }

    public static boolean canCreateMessages() {
        // Messages can be created when SMS is on or automation is usable.
        return isSMSSettingOn() || canUseAutoMessengers();
    }

    /**
     * Проверяет флаг m_sms
     *
     * @return True, если включена отправка SMS
     */
    public static boolean isSMSSettingOn() {
        // Only the value 1 counts; -2 as fallback keeps an unset key off.
        return SettingsServices.getInt("m_sms", -2) == 1;
    }

    /**
     * Удаляет сообщения до указанного времени
     *
     * @param time Время отсечки в мс
     */
    public static void deleteUntil(long time) {
        // Delegates removal of messages older than time to MessageDA.
        MessageDA.getInstance().deleteUntil(time);
    }

    /**
     * Функция формирования списка сообщений для отправки по уведомлению события
     *
     * @param bookingSyncEntity Событие
     * @param notification      уведомление
     * @return Список сущностей, которые можно вставлять куда угодно (в клиент, например)
     */
    public static ArrayList<MessageSynchEntity> createMessagesToSend(BookingSynchEntity bookingSyncEntity, NotificationEntity notification, boolean isManual) {
        // An empty notification text falls back to the default recall template; the booking's
        // clients are taken with argument 0 and the expiry comes from the notification.
        String textToSend = (TextUtils.isEmpty(notification.textToSend)) ?
                SmsHelper.getSMSTempateForRecall().text : notification.textToSend;
        return createMessagesToSend(bookingSyncEntity.getAllClientsToSendMessage(0), bookingSyncEntity, textToSend, notification.getChannel(), notification.getExpirationTime(bookingSyncEntity), isManual, notification.getExtras());
    }

    /**
     * Функция формирования списка сообщений для отправки
     *
     * @param infoClients       Сами клиенты
     * @param bookingSyncEntity Событие
     * @param textToSend        Исходный текст для отправки
     * @param channel           канал отправки
     * @param expirationTime    Время проверки на правильность сообщения
     * @param isManual          Флаг ручной отправки, если false - то выбираем канал из настроек
     * @return Список сущностей, которые можно вставлять куда угодно (в клиент, например)
     */
    public static ArrayList<MessageSynchEntity> createMessagesToSend(List<Pair<ClientSynchEntity, String>> infoClients, BookingSynchEntity bookingSyncEntity, String textToSend, int channel, long expirationTime, boolean isManual, String extras) {
        ArrayList<MessageSynchEntity> result = new ArrayList<>();
        if (TextUtils.isEmpty(textToSend)) {
            return result;
        }
        int pipes = channel;
        // Automatic creation: without usable automation the channel is first overwritten with -1,
        // and a PIPE_DEFAULT value is replaced by getPipesFromSettings. A manual call keeps the
        // channel exactly as given.
        if (!isManual) {
            if (!canUseAutoMessengers()) {
                pipes = -1;
            }
            pipes = pipes == MessageSynchEntity.PIPE_DEFAULT ? MessageServices.getPipesFromSettings() : pipes;
        }
        if (pipes == MessageSynchEntity.PIPE_NONE) {
            return result;
        }
        Map<String, List<ClientWrapper>> infoContacts = bookingSyncEntity == null ? null : bookingSyncEntity.getInfoContacts();

        Set<String> processedClients = new HashSet<>();
        String text = textToSend;
        // One timestamp is shared by every message of the batch.
        long time = System.currentTimeMillis();
        for (int i = 0; i < infoClients.size(); i++) {
            Pair<ClientSynchEntity, String> info = infoClients.get(i);
            ClientSynchEntity c = info.first;
            // Each client's text is the base text plus, on a new line, the pair's second value;
            // with a booking that extra part is filled as a template using the booking's first
            // client. It is built before the skip check, so a skipped pair still sets the text.
            text = textToSend + (TextUtils.isEmpty(info.second) ? "" : ("\n" + (bookingSyncEntity == null ? info.second : SmsHelper.getTextFromTemplateWithClient(info.second, bookingSyncEntity.getClientAt(0), bookingSyncEntity))));
            // processedClients ensures each client id gets one message: the first occurrence wins,
            // so two pairs with the same client yield one message.
            if (c == null || !c._canSendMessage || c.getPipes() == MessageSynchEntity.PIPE_NONE || processedClients.contains(c.id)) {
                continue;
            }
            MessageSynchEntity message = new MessageSynchEntity(time, text, c, bookingSyncEntity, pipes, expirationTime, extras);
            result.add(message);
            processedClients.add(c.id);

            // The client's own info contacts get the same text and settings, under the same per-id
            // check.
            List<ClientWrapper> infoContacts1 = c.getInfoContactContainers();
            if (infoContacts1 != null) {
                for (ClientWrapper clientWrapper : infoContacts1) {
                    ClientSynchEntity clientOO = clientWrapper.getEntity();
                    if (clientOO != null && clientOO._canSendMessage && clientOO.getPipes() != MessageSynchEntity.PIPE_NONE && !processedClients.contains(clientOO.id)) {
                        message = new MessageSynchEntity(time, text, clientOO, bookingSyncEntity, pipes, expirationTime, extras);
                        result.add(message);
                        processedClients.add(clientOO.id);
                    }
                }
            }

            // Then the event's info contacts registered for this client, again skipping ids
            // already handled.
            if (infoContacts != null && infoContacts.get(c.id) != null) {
                List<ClientWrapper> infoContactsClients = infoContacts.get(c.id);
                for (ClientWrapper clientWrapper : infoContactsClients) {
                    ClientSynchEntity clientInfoContacts = clientWrapper.getEntity();
                    if (clientInfoContacts != null && clientInfoContacts._canSendMessage && clientInfoContacts.getPipes() != MessageSynchEntity.PIPE_NONE && !processedClients.contains(clientInfoContacts.id)) {
                        message = new MessageSynchEntity(time, text, clientInfoContacts, bookingSyncEntity, pipes, expirationTime, extras);
                        result.add(message);
                        processedClients.add(clientInfoContacts.id);
                    }
                }
            }

        }
        return result;
    }


    public static void startSendFile(Context context, MessageSynchEntity message) {
        // Runs on the UI thread in manual mode.
        GUIUtils.runOnUiThread(() -> sendFile(context, message, true));
    }

    public static String sendWhatsAppWithFiles(Context context, String jsonString) {
        // Expects messageId, source and phoneSendFile in the JSON; a missing key throws inside the
        // try and is only tracked. The method always returns null, and the finally block tracks
        // every call.
        try {
            JSONObject params = new JSONObject(jsonString);
            String messageId = params.getString("messageId");
            String source = params.getString("source");
            String phoneToSendImage = params.getString("phoneSendFile");
            MessageSynchEntity message = MessageDA.getInstance().getMessageById(messageId);
            if (message != null) {
                PhoneUtils.sendWaFiles(context, source, message, phoneToSendImage);
            }
        } catch (Exception e) {
            TrackUtils.onAction("MsgServices", "startNewEvent", e);
        } finally {
            TrackUtils.onAction("MsgServices", "sendWhatsAppWithImage", "id", "null:null");
        }
        return null;
    }

    public static int addPipe(int pipes, int pipeToAdd) {
        // Non-positive flags are ignored; for example addPipe(1, 16) gives 17.
        if (pipeToAdd <= 0) {
            return pipes;
        }
        pipes = pipes | pipeToAdd;
        return pipes;
    }

    public static boolean canSendImageInMessage() {
        return false;
    }

    public static boolean canUseAutoEmail() {
        return false;
    }

    public static int convertMessageChannelsToPipes(int channel) {
        switch (channel) {
            case -1:
                return 0;
            case 1:
                return 1;
            default:
                return 111;
        }
    }

    public static int removePipe(int pipes, int pipeToRemove) {
        // A non-positive pipes value is returned unchanged; for example removePipe(17, 16) gives
        // 1. A negative pipeToRemove such as -1 has complement 0 and clears every flag.
        if (pipes <= 0) {
            return pipes;
        }
        pipes = pipes & ~pipeToRemove;
        return pipes;
    }

    public static boolean usesPipe(int pipes, int pipeToCheck) {
        // True when any bit is shared; usesPipe(x, 0) is always false.
        return (pipes & pipeToCheck) != 0;
    }
}
