/*
 * Builds, sends and rewrites the message texts attached to bookings. When a booking is saved, any
 * notifications flagged to go out at once are collected and handed to AlarmService, with the
 * booking link added where settings allow. When template placeholders or whole templates change,
 * stored texts in settings, bookings and notifications are rewritten by string replacement. Two
 * helpers render a notification list as readable text and filter notifications by type and time.
 */
package guru.gnom_dev.bl;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.SettingsDA;
import guru.gnom_dev.db.UtilsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.network.GnomApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action0;

public class NotificationServices {

    public static synchronized void sendNotificationForNow(Context context, BookingSynchEntity bookingSynch) {
        // Immediate sending is off for bookings with no time or no date and time, and when neither
        // SMS nor automation messages are enabled; otherwise the "pref_confirm_msg_new" setting
        // decides.
        boolean doNotSendImmediately;
        if (bookingSynch.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME || bookingSynch.eventType == BookingSynchEntity.EVENT_TYPE_NO_DATE_NO_TIME ||
                !(MessageServices.isSMSSettingOn() || MessageServices.isAutomationMessagesSettingOn()))
            doNotSendImmediately = true;
        else
            doNotSendImmediately = SettingsServices.getBool("pref_confirm_msg_new", false);

        ArrayList<NotificationEntity> notifications = new ArrayList<>();
        long now = System.currentTimeMillis();

        if (bookingSynch.hasClientAvailableForMessages(false)) {
            for (NotificationEntity notification : bookingSynch.getNotifications()) {
                // Only notifications marked send-now, with an empty entityId, on a booking that
                // starts after now, qualify; when doNotSendImmediately is true nothing is
                // collected. The text is changed on the notification object itself.
                if (notification.isSendNow() && TextUtils.isEmpty(notification.entityId) && bookingSynch.getStartDt() > now
                    && !doNotSendImmediately) {
                    notifications.add(notification);
                    notification.textToSend = appendBookingLink(context, notification.textToSend, bookingSynch);
                }
            }

            if (notifications.size() > 0) {
                // In special mode processing runs on the calling thread; otherwise it runs on a
                // new thread, so it may finish after this synchronized method has returned.
                if (SettingsDA.isSpecialMode())
                    AlarmService.processNotifications(context, notifications, DeviceServices.canSendMessagesFromThisDevice(), bookingSynch, true);
                else {
                    new Thread(() ->
                            AlarmService.processNotifications(context, notifications, DeviceServices.canSendMessagesFromThisDevice(), bookingSynch, true)
                    ).start();
                }
            }
        }
    }

    /**
     * If "use_book_link" is set and the booking has a single client, the booking's external link is appended
     */
    public static String appendBookingLink(Context context, String message, BookingSynchEntity bookingSynch) {
        // An empty or null message yields null. Otherwise, for a single-client booking with the
        // setting on, "Hi" becomes "Hi\n" plus the external link. A message that already contains
        // the visits-link marker is returned unchanged, so the link is never added twice.
        if (TextUtils.isEmpty(message))
            return null;
        else if (PaymentLogic.canUseCancelBooking(null) && SettingsServices.getBool("use_book_link", false) && bookingSynch != null &&
                bookingSynch.getClientsCount() == 1 && !message.contains(GnomApi.GNOM_MY_VISITS_BOOKING_LINK))
            return message + "\n" + bookingSynch.getExternalLink();
        else
            return message;
    }

    /**
     * Replaces notification texts that exactly equal an old template with the new template at the
     * same index, in bookings from now up to a fixed span ahead. newTemplates must be at least as
     * long as oldTemplates.
     */
    public static synchronized void restartForAllBookings(List<String> oldTemplates, List<String> newTemplates) {
        if (oldTemplates == null || oldTemplates.size() == 0)
            return;

        List<BookingSynchEntity> bookings = BookingDA.getInstance().getBookings(System.currentTimeMillis(), System.currentTimeMillis() + 321408000000L, null);
        List<BookingSynchEntity> bookingsChanged = new ArrayList<>();

        for (BookingSynchEntity booking : bookings) {
            ArrayList<NotificationEntity> notifications = booking.getNotifications();

            int cnt = notifications.size();
            // Counts down from the last notification while matches are removed and added back.
            while (--cnt >= 0) {
                NotificationEntity notification = notifications.get(cnt);

                if (!TextUtils.isEmpty(notification.textToSend))
                    for (int i = 0; i < oldTemplates.size(); i++) {
                        if (notification.textToSend.equals(oldTemplates.get(i))) {
                            booking.removeNotification(notification);
                            notification.setTextToSend(newTemplates.get(i));
                            booking.addNotification(notification);

                            bookingsChanged.add(booking);
                        }
                    }
            }
        }

        // Every fetched booking is written back, whether or not any of its texts matched.
        BookingDA.getInstance().insertOrUpdate(bookings);
    }

    /**
     * Returns 26 placeholder labels in a fixed order, built from localized resources, so their
     * text follows the current locale. Three are assembled here by wrapping resource strings in
     * square brackets.
     */
    public static String[] getTemplateFields(Context context) {
        return new String[] {
                context.getString(R.string.prefs_sendSMS_name_text),
                context.getString(R.string.prefs_sendSMS_day_text),
                context.getString(R.string.prefs_sendSMS_date_text),
                context.getString(R.string.prefs_sendSMS_time_text),
                context.getString(R.string.prefs_sendSMS_date_end_text),
                context.getString(R.string.prefs_sendSMS_time_end_text),
                context.getString(R.string.prefs_sendSMS_end_text),
                context.getString(R.string.prefs_sendSMS_duration_text),
                context.getString(R.string.prefs_sendSMS_services_text),
                "[" + context.getString(R.string.service) + "." + context.getString(R.string.amount_hint) + "]",
                context.getString(R.string.prefs_sendSMS_goods_text),
                context.getString(R.string.prefs_sendSMS_cost_text),
                context.getString(R.string.prefs_sendSMS_saldo_text),
                context.getString(R.string.prefs_sendSMS_client_text),
                context.getString(R.string.prefs_sendSMS_phones_text),
                context.getString(R.string.prefs_sendSMS_header_text),
                context.getString(R.string.prefs_sendSMS_comment_text),
                "[" + context.getString(R.string.booking_result_text) + "]",
                "[" + context.getString(R.string.employee) + "]",
                context.getString(R.string.prefs_sendSMS_my_address_text),
                context.getString(R.string.prefs_sendSMS_address_text),
                context.getString(R.string.prefs_sendSMS_next_events_text),
                context.getString(R.string.prefs_sendSMS_bonuses_text),
                context.getString(R.string.prefs_sendSMS_link_text),
                context.getString(R.string.prefs_sendSMS_webpage_text),
                context.getString(R.string.prefs_sendSMS_filial_text),
        };
    }

    /**
     * Replace template fields in all stored templates
     */
    public static void changeTemplateFields(String[] from, String[] to) {
        // The from and to arrays are paired by index; StringUtils.replaceEach throws if their
        // lengths differ. Only the settings store gets a callback, resetting the settings hash
        // after a change is saved. Notifications are the one store not sent to the server.
        saveLocaleFieldChanges("company_settings", true, "id", "value", from, to, () -> {
            SettingsDA.getInstance().resetHash();
        });
        saveLocaleFieldChanges("company_extras", true, "id", "value", from, to, null);
        saveLocaleFieldChanges("bookings", true, "id", "nfData", from, to, null);
        saveLocaleFieldChanges("notifications", false, "id", "textToSend", from, to, null);
    }

    /**
     * Replace template fields in the Call panel templates
     */
    public static void changeCallPanelTemplateFields(List<String> from, List<String> to) {
        // StringUtils.replaceEach returns null for a null input, so a missing "lpanel_data" value
        // is written back as null. The second pass matches the one in saveLocaleFieldChanges.
        String value = SettingsServices.get("lpanel_data", null);

        value = StringUtils.replaceEach(value, from.toArray(new String[ from.size() ]), to.toArray(new String[ to.size() ]));
        value = StringUtils.replaceEach(value, from.toArray(new String[ from.size() ]), to.toArray(new String[ to.size() ]));

        SettingsServices.set("lpanel_data", value);
    }

    private static void saveLocaleFieldChanges(String field, boolean saveToServer, String fieldId, String fieldValue, String[] from,
                                               String[] to, Action0 onChangeSaved) {
        // Only rows whose value contains "[" are loaded, since every placeholder is bracketed.
        List<Pair<String, String>> valueForUpdate = new UtilsDA().getEntitiesForUpdate(field, fieldId, fieldValue, fieldValue + " like '%[%'");
        List<Pair<String, String>> valueForUpdateNew = new ArrayList<>();

        for (Pair<String, String> pair : valueForUpdate) {
            String newValue = StringUtils.replaceEach(pair.second, from, to);
            // Second pass over the already replaced value
            newValue = StringUtils.replaceEach(newValue, from, to);

            // Unchanged rows are dropped, so the update and the callback run only if at least one
            // value really changed.
            if (!TextUtils.equals(newValue, pair.second))
                valueForUpdateNew.add(new Pair<>(pair.first, newValue));
        }
        if (valueForUpdateNew.size() > 0) {
            new UtilsDA().directUpdateValue(field, fieldId, fieldValue, valueForUpdateNew, saveToServer);

            if (onChangeSaved != null)
                onChangeSaved.call();
        }
    }

    /**
     * Joins the notifications into one display text. Each is prefixed with its channel when it is
     * not the default. Message texts are filled from the template using the booking's first client
     * and either the booking's creation time or the notification's start time. An empty list gives
     * "".
     */
    public static String getNotificationTextForList(Context context, List<NotificationEntity> notifications, BookingSynchEntity booking) {
        StringBuilder message = new StringBuilder();
        ClientSynchEntity clientSynch = booking == null ? null : booking.getClientAt(0);

        for (NotificationEntity messageInList : notifications) {
            if (messageInList.preferredChannel != MessageSynchEntity.PIPE_DEFAULT)
                message.append(messageInList.getChannelText(context, false)).append(", ");

            message.append(messageInList.toString(context, true));

            if (messageInList.type == NotificationEntity.TYPE_MESSAGE) {
                message.append(":\n");

                String rawText = messageInList.getTextToSend();
                if (booking != null) { // Template fields can be filled only when the booking is known
                    rawText = SmsHelper.getTextFromTemplateWithClient(rawText, clientSynch, booking, messageInList.isRelateToCreated() ?
                            booking.createdDt : messageInList.startDt);
                }
                message.append(rawText);
            } else
                message.append(messageInList.getTextToSend());
            // The last element is found by identity; three newlines follow a message and one
            // follows any other type, with nothing after the last.
            if (messageInList != notifications.get(notifications.size() - 1))
                message.append(messageInList.type == NotificationEntity.TYPE_MESSAGE ? "\n\n\n" : "\n");
        }
        
        return message.toString();
    }

    /**
     * Keeps, in input order, the notifications of the given type whose startDt is at or after
     * minDt.
     */
    public static ArrayList<NotificationEntity> getNotificationsByType(List<NotificationEntity> notifications, int notificationType, long minDt) {
        ArrayList<NotificationEntity> result = new ArrayList<>();
        for (NotificationEntity ne : notifications) {
            if (ne.type == notificationType && ne.startDt >= minDt) {
                result.add(ne);
            }
        }

        return result;
    }

}
