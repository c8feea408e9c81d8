/*
 * Opens chats and share screens in external messengers (SMS, e-mail, WhatsApp, Viber, Telegram,
 * Skype, Instagram, Facebook Messenger and the app in PACKANE_NAME_MAX) by building platform
 * intents from a phone, a client record or a text. Most entry points pass a lambda that builds the
 * intent to startMessageIntentInternal. That method starts the intent, treats a null intent as a
 * quiet false, and turns an exception into a snack and a tracked error. The WhatsApp, SMS and Max
 * paths run their own chains of fallback attempts instead. Telegram is the most involved path:
 * getTgIntent tries a stored username, then a link type chosen by device preference, then both
 * again after refreshing the client's Telegram data, then an address-book profile, recording each
 * outcome in a tracking map. The class keeps no state besides its constants; settings and device
 * preferences are read on each call.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Func0;

public class SendMsgUtils {

    /**
     * Values of the device preference tg_chat_launch, read in trySendAccordingToLaunchType; types
     * 0 to 3 address the chat by phone, and types 4 and 5 address it by Telegram user id.
     */
    public static final int TG_CHAT_LAUNCH_TYPE_0 = 0; // tg://resolve?phone={phone}&text={txt}
    public static final int TG_CHAT_LAUNCH_TYPE_1 = 1; // https://t.me/{phone}?text={txt}
    public static final int TG_CHAT_LAUNCH_TYPE_2 = 2; // https://t.me/{phone}
    public static final int TG_CHAT_LAUNCH_TYPE_3 = 3; // tg://resolve?phone={phone}
    public static final int TG_CHAT_LAUNCH_TYPE_4 = 4; // tg://openmessage?user_id={id}
    public static final int TG_CHAT_LAUNCH_TYPE_5 = 5; // tg://user?id={id}

    /**
     * Package of the app the code calls Max; startMaxIntent binds its text share to this package
     * and launches it directly when there is no text.
     */
    public static final String PACKANE_NAME_MAX = "ru.oneme.app";

    //----------------------------------------------------------------------------------------------
    public static void startWhatsAppAny(Context context, String phone, String text) {
        // appFlag 0 sets no package, so any app that handles the whatsapp scheme may open the
        // link; request code 0 and no attachments.
        startWhatsAppIntentInternal(context, phone, text, 0, 0, null);
    }


    public static void startWhatsApp(Context context, String phone, String text, int startActivityCode) {
        startWhatsApp(context, phone, text, startActivityCode, null);
    }


    /**
     * appFlag 1 binds the intent to the consumer WhatsApp package; with a non-null first uri, only
     * that file is shared and the text is not attached.
     */
    public static void startWhatsApp(Context context, String phone, String text, int startActivityCode, List<Uri> uris) {
        startWhatsAppIntentInternal(context, phone, text, startActivityCode, 1, uris);
    }

    public static void startWhatsAppBisness(Context context, String phone,
                                            String text, int startActivityCode, List<Uri> uris) {
        // appFlag 2 binds the intent to the WhatsApp Business package.
        startWhatsAppIntentInternal(context, phone, text, startActivityCode, 2, uris);
    }

    private static void startWhatsAppIntentInternal(Context context, String phone,
                                                    String text, int startActivityCode, int appFlag, List<Uri> uris) {
        try {
            // Without a phone there is no chat to open, so the call does nothing and shows
            // nothing.
            if (TextUtils.isEmpty(phone))
                return;

            String textParam = TextUtils.isEmpty(text) ? "" : ("&text=" + GUIUtils.getUriEncodedText(text));

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=" + phone + textParam));

            // The send intent replaces the chat link, so the phone and text are not carried with
            // the file. The read grant lets the receiving app open a content uri owned by this
            // app.
            if (uris != null && uris.get(0) != null) { //sending 1 file
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("*/*");
            }

            if (appFlag == 1) {
                intent.setPackage("com.whatsapp");
            } else if (appFlag == 2) {
                intent.setPackage("com.whatsapp.w4b");
            }
            startActivityOrForResult(context, startActivityCode, intent);
        } catch (Exception e2) {
            try {
                // The web fallback rebuilds the text the same way but never attaches files, even
                // when uris were given.
                String textParam = (TextUtils.isEmpty(text)) ? "" : ("&text=" + GUIUtils.getUriEncodedText(text));
                Intent whatsappIntentWeb = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=" + phone + textParam));
                if (appFlag == 1) {
                    whatsappIntentWeb.setPackage("com.whatsapp");
                } else if (appFlag == 2) {
                    whatsappIntentWeb.setPackage("com.whatsapp.w4b");
                }
                startActivityOrForResult(context, startActivityCode, whatsappIntentWeb);
            } catch (Exception e) {
                // Reached only when the web link fails as well.
                GUIUtils.makeSnack(context, context.getString(R.string.operation_failed));
                TrackUtils.onAction("SendIntent", "SendError", e);
            }
        }
    }

    /**
     * Variant without a finally callback, for callers that ignore whether an intent was started.
     */
    private static void startMessageIntentInternal(Context context, int startActivityCode, Func0<Intent> compute) {
        startMessageIntentInternal(context, startActivityCode, compute, null);
    }

    /**
     * Builds an intent with compute and starts it, returning true only when a non-null intent was
     * started. A null intent means compute already handled the case (store page, toast, contact
     * save), so no snack is shown. An exception shows the failure snack and is tracked. onFinally
     * runs exactly once on every path, including a null context.
     */
    private static boolean startMessageIntentInternal(Context context, int startActivityCode,
                                                      Func0<Intent> compute, Action0 onFinally) {
        // Checked before compute runs, because both compute and the snack need the context.
        if (context == null) {
            if (onFinally != null)
                onFinally.call();

            return false;
        }

        try {
            // Runs synchronously on the caller's thread, so lambdas that query contacts or
            // settings block it until they return.
            Intent chatIntent = compute.call();

            if (chatIntent == null) {
                return false;
            } else {
                startActivityOrForResult(context, startActivityCode, chatIntent);
            }

            return true;
        } catch (Exception e) {
            GUIUtils.makeSnack(context, context.getString(R.string.operation_failed));
            TrackUtils.onAction("SendIntent", "SendError", e);
            return false;
        } finally {
            if (onFinally != null)
                onFinally.call();
        }
    }

    /**
     * An Activity starts the target for a result under startActivityCode, so its onActivityResult
     * sees the return. Any other context has no task to host the new activity, so the platform
     * requires FLAG_ACTIVITY_NEW_TASK, and no result comes back.
     */
    private static void startActivityOrForResult(Context context, int startActivityCode, Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, startActivityCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static void startActivityOrForResult1(Context context, int startActivityCode, Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, startActivityCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    //----------------------------------------------------------------------------------------------

    public static void startEmailIntent(Context context, String email, String subject, String body, int startActivityCode) {
        startMessageIntentInternal(context, startActivityCode,
                () -> {
                    String messageForOpen = "mailto:" + (TextUtils.isEmpty(email) ? "" : email) +
                            "?&subject=" + Uri.encode(subject) +
                            "&body=" + Uri.encode(body);
                    Intent mailIntent = new Intent(Intent.ACTION_VIEW);
                    mailIntent.setData(Uri.parse(messageForOpen));

                    return mailIntent;
                });
    }

    //----------------------------------------------------------------------------------------------

    public static void startViberIntent(Context context, ClientSynchEntity client, int startActivityCode) {
        // Each of the client's phones is looked up in the address book for a Viber message data
        // row; the first hit opens that row directly.
        startMessageIntentInternal(context, startActivityCode, () -> {
            // A one-element array lets PhoneUtils report, as an out value, that a Viber profile
            // exists even when it has no message row.
            boolean[] viberProfileFound = {false};
            for (String phone : client.getAllPhones()) {
                Uri uri = PhoneUtils.getUriFromPhoneNumbers(context, phone,
                        "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message", viberProfileFound);
                if (uri != null) { //viber profile found
                    Intent chatIntent = new Intent(Intent.ACTION_VIEW, uri);
                    chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return chatIntent;
                }
            }

            // A profile without a message row falls back to the viber chat link built from the
            // client's single phone, bound to the Viber package.
            if (viberProfileFound[0]) { // but uri for message is null
                // Example: +7 (900) 123-45-67 becomes 79001234567, because the regex drops
                // whitespace, square brackets, parentheses, plus and minus.
                String viberUri = "viber://chat?number=" + client.getSinglePhone().replaceAll("[\\s\\[\\]()+-]", "");
                Intent chatIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viberUri));
                chatIntent.setPackage("com.viber.voip");
                return chatIntent;
            }

            // The next step writes to the address book, so a failed contact-permission check stops
            // here; returning null keeps the failure snack from showing.
            if ((context instanceof Activity) &&
                    !PreferenceNotificationsActivity.checkContactPermissionForMessenger((Activity) context, "Viber", null))
                return null;

            // The client is saved as a contact; on RESULT_OK the whole lookup runs again after one
            // second, and any other result ends the attempt.
            PhoneUtils.saveToAddressBook(context, client, null, (context instanceof Activity), true, integer -> {
                if (integer == Activity.RESULT_OK) {
                    // new Handler() binds to the looper of the thread running this callback, so
                    // the callback must arrive on a thread that has one, such as the main thread.
                    new Handler().postDelayed(() -> startViberIntent(context, client, startActivityCode), 1000);
                }
            });

            // Null for now; a chat can only be started by the delayed retry.
            return null;
        });
    }

    //----------------------------------------------------------------------------------------------

    public static void startFbMessengerIntent(Context context, ClientSynchEntity client, int startActivityCode) {
        startMessageIntentInternal(context, startActivityCode, () -> {
            Intent chatIntent = new Intent();
            chatIntent.setAction(Intent.ACTION_VIEW);
            chatIntent.putExtra(Intent.EXTRA_TEXT, "Hello");
            chatIntent.setPackage("com.facebook.orca");

            chatIntent.setData(Uri.parse("https://m.me/100000000000000"));
            return chatIntent;
        });
    }

    //----------------------------------------------------------------------------------------------
    public static void startSmsIntent(Context context, String number, String message, int startActivityCode) {

        try {
            Intent intent;
            // The sms_send_old_model setting selects the legacy mms-sms view intent with address
            // and sms_body extras; otherwise the smsto: SENDTO form is used.
            if (SettingsServices.getBool("sms_send_old_model", false)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", number);
                intent.putExtra("sms_body", message);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

            } else {
                intent = new Intent(Intent.ACTION_SENDTO);
                // Example: number 79001234567 gives smsto:79001234567, with the message in the
                // sms_body extra.
                intent.setData(Uri.parse("smsto:" + number));
                intent.putExtra("sms_body", message);
            }

            startActivityOrForResult(context, startActivityCode, intent);
        } catch (Exception e) {
            // Each failed attempt appends its message after ::, so the final tracking event shows
            // why all three attempts failed.
            String errorMessage = e.getMessage();
            try {
                // Second attempt: a plain-text send aimed at the default SMS app when the platform
                // reports one, and otherwise left for the system to resolve.
                final String myPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setDataAndType(Uri.parse("smsto:" + number), "text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                if (myPackageName != null) {
                    intent.setPackage(myPackageName);
                }
                startActivityOrForResult(context, startActivityCode, intent);
            } catch (Exception e1) {
                errorMessage = errorMessage + "::" + e1.getMessage();
                try {
                    // Third attempt: a view intent on an sms uri built with Uri.fromParts, which
                    // encodes the number as the scheme-specific part.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                    intent.putExtra("sms_body", message);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityOrForResult(context, startActivityCode, intent);
                } catch (Exception e2) {

                    errorMessage = errorMessage + "::" + e2.getMessage();

                    // The tracked event carries the message text after the error chain.
                    TrackUtils.onAction("SendSmsIntent", "SendSmsIntentError23", "v",
                            errorMessage + ":" + message);
                    GUIUtils.makeSnack(context, context.getString(R.string.operation_failed));
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------

    public static void startSkypeIntent(Context context, String message, int startActivityCode) {
        startMessageIntentInternal(context, startActivityCode, () -> {
            // A missing app sends the user to its store page and returns null, so no failure snack
            // follows.
            if (!GUIUtils.isAppInstalled("com.skype.raider")) {
                GUIUtils.goToGooglePlay(context, "com.skype.raider");
                return null;
            }

            // The launch intent is reused and turned into a text send bound to the Skype package;
            // ACTION_SEND replaces the launcher action.
            Intent chatIntent = context.getPackageManager().getLaunchIntentForPackage("com.skype.raider");
            chatIntent.setType("text/html");
            chatIntent.setAction(Intent.ACTION_SEND);
            chatIntent.putExtra(Intent.EXTRA_TEXT, message);
            return chatIntent;
        });
    }

    //----------------------------------------------------------------------------------------------

    public static void startTelegramIntent(Context context, String message, int startActivityCode) {
        startMessageIntentInternal(context, startActivityCode, () -> {
            // Tries the main Telegram package, then the same name with .web appended; the store
            // page always offers the main package.
            String pckName = "org.telegram.messenger";
            if (!GUIUtils.isAppInstalled(pckName)) {
                pckName = pckName + ".web";
                if (!GUIUtils.isAppInstalled(pckName)) {
                    GUIUtils.goToGooglePlay(context, "org.telegram.messenger");
                    return null;
                }
            }

            // Reuses the launch intent the same way as the Skype path and sends the message as
            // text.
            Intent chatIntent = context.getPackageManager().getLaunchIntentForPackage(pckName);
            chatIntent.setType("text/html");
            chatIntent.setAction(Intent.ACTION_SEND);
            chatIntent.putExtra(Intent.EXTRA_TEXT, message);

            return chatIntent;
        });
    }

    /**
     * Returns whether a Telegram intent was started. onFinally is handed to
     * startMessageIntentInternal and runs once however the attempt ends. noTgAutozap disables both
     * the username path and the external chat fill.
     */
    public static boolean startTelegramIntent(Context context, ClientSynchEntity client, String preferredMsgFromUI,
                                              int requestCode, Action0 onFinally, boolean noTgAutozap) {

        return startMessageIntentInternal(context, requestCode, () -> {
            Intent intent = getTgIntent(context, client, preferredMsgFromUI, noTgAutozap);

            // getTgIntent marks the intent with two helper extras; they are read here and removed
            // before the intent is started.
            if (intent != null && !TextUtils.isEmpty(preferredMsgFromUI)) {
                String displayName = intent.getStringExtra("tgDisplayName");
                // Holds the needAutomation extra, which is true when the chosen link cannot carry
                // the message: a contact uri, or launch types 2 to 5 with a message.
                boolean noAutomation = intent.getBooleanExtra("needAutomation", false);
                if (!noTgAutozap && noAutomation) {
                    // PhoneUtils is handed the client, the display name and the message, so the
                    // text can reach a chat whose link did not carry it.
                    PhoneUtils.startExternalTelegramChatFill(context, client, displayName, preferredMsgFromUI);
                }
                intent.removeExtra("needAutomation");
                intent.removeExtra("tgDisplayName");
            }

            return intent;
        }, onFinally);
    }


    /**
     * Picks how to open a Telegram chat with the client. It returns a ready view intent, or null
     * after a failure branch sets the toast text. Every path records into extra, which the finally
     * block tracks under an event name built from the phone via TextUtilsExt.cutToLength.
     */
    private static Intent getTgIntent(Context context, ClientSynchEntity client, String preferredMsgFromUI, boolean noTgAutozap) {
        Map<String, String> extra = new HashMap<>();
        String toMessage = "";
        Intent intent = null;

        try {

            boolean[] tgProfileFound = {false};
            boolean apiOk = PhoneUtils.isGnomApiOkForTelegram(context, false);

            long tgId = client.getTelegramIdVal();
            // Recorded before any change, so the tracked event shows the id as it was when the
            // attempt began, even if updateClientTelegramData changes it later.
            extra.put("start tgUserId", "" + tgId);
            extra.put("phone", "" + client.getSinglePhone());
            extra.put("apiOk", "" + apiOk);

            intent = new Intent(Intent.ACTION_VIEW);
            // One intent is shared by all attempts; the helpers set its data and extras only when
            // they succeed, so a failed attempt leaves it untouched for the next one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (trySendTgByUserName(client, preferredMsgFromUI, intent, extra, noTgAutozap)) {
                extra.put("startPoint", "1");
                return intent;
            }

            if (!trySendAccordingToLaunchType(context, client, preferredMsgFromUI, intent, extra)) {

                // A true result from updateClientTelegramData leads to one more pass over both
                // lookups, which read the client's Telegram fields again.
                if (ClientServices.updateClientTelegramData(context, client, extra)) {
                    if (trySendTgByUserName(client, preferredMsgFromUI, intent, extra, noTgAutozap) ||
                            trySendAccordingToLaunchType(context, client, preferredMsgFromUI, intent, extra)) {
                        extra.put("startPoint", "2");
                        return intent;
                    }
                } else {
                    // An id of -1 after a failed refresh, with apiOk true, ends the search with
                    // the not-registered toast.
                    if (apiOk && (client.getTelegramIdVal() == -1)) {
                        toMessage = client.getName(context) + ", " + context.getString(R.string.user_not_registered);
                        return null;
                    }
                }

                // Reached when the refresh succeeded but neither lookup worked, or when it failed
                // outside the -1 case: each phone is checked for a Telegram profile data row in
                // the address book.
                for (String phone : client.getAllPhones()) {
                    Uri uri = PhoneUtils.getUriFromPhoneNumbers(context, phone,
                            "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile", tgProfileFound);
                    if (uri != null) {
                        intent.setData(uri);
                        // A contact uri cannot carry text, so the caller is asked to fill the
                        // chat.
                        intent.putExtra("needAutomation", true);
                        extra.put("res", "StartByContactUri " + uri);
                        extra.put("startPoint", "3");

                        return intent;
                    }
                }

                // Checked only after the address book, so a contact row still opens a chat when
                // apiOk is false.
                if (!apiOk) {
                    extra.put("res", "telegramApi NOT Ok");
                    toMessage = context.getString(R.string.problem) + ": " +
                            context.getString(R.string.gnom_guru_messages) + ", " +
                            context.getString(R.string.switch_on).toLowerCase() + " Telegram";

                    return null;
                }

                // A profile row without a usable uri ends with the not-registered toast.
                if (tgProfileFound[0]) {
                    extra.put("res", "NoContactInPhone");
                    toMessage = client.getName(context) + ", " + context.getString(R.string.user_not_registered);

                    return null;
                }

                // A failed contact-permission check ends the attempt with the not-registered
                // toast.
                if ((context instanceof Activity) &&
                        !PreferenceNotificationsActivity.checkContactPermissionForMessenger((Activity) context, "Telegram", null)) {
                    extra.put("res", "NoPermsToSaveContacts");
                    toMessage = client.getName(context) + " - " + context.getString(R.string.user_not_registered);

                    return null;
                }

                extra.put("res", "SimpleReturn");
                toMessage = client.getName(context) + ": " + context.getString(R.string.user_not_registered);
                return null;
            }

            // The first launch-type attempt succeeded.
            extra.put("startPoint", "1");
            return intent;
        } catch (IllegalStateException t) {
            GUIUtils.makeToast(context, t.getMessage());
            return null;
        } finally {
            TrackUtils.onAction("SendMsg", "StartTgIntent" +
                    TextUtilsExt.cutToLength(client.getSinglePhone(), 4, false, false), extra);
            // The toast comes last, after tracking, and only when a failure branch set toMessage.
            if (!TextUtils.isEmpty(toMessage)) {
                GUIUtils.makeToast(context, toMessage);
            }
        }
    }

    private static boolean trySendTgByUserName(ClientSynchEntity client, String preferredMsgFromUI,
                                               Intent intent, Map<String, String> extra, boolean noTgAutozap) {


        if (noTgAutozap)
            return false;

        String username = client.getTelegramUserName();
        if (!TextUtils.isEmpty(username)) {
            if (!TextUtils.isEmpty(preferredMsgFromUI)) {
                try {
                    preferredMsgFromUI = "&text=" + URLEncoder.encode(preferredMsgFromUI, "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                }
            }
            String transferredPhone = "tg://resolve?domain=" + username + preferredMsgFromUI;
            intent.setData(Uri.parse(transferredPhone));
            extra.put("tgUsername", username);
            extra.put("res", "StartByPresetDomain " + username);
            // The text travels in the link, so no chat fill is needed.
            intent.putExtra("needAutomation", false);
            return true;
        }

        return false;
    }


    /**
     * Builds the chat link for the type stored in the tg_chat_launch device preference. It returns
     * false, leaving the intent untouched, when Telegram is not installed, when the needed phone
     * or id is absent, or when a fill would be needed but the client has no display name.
     */
    private static boolean trySendAccordingToLaunchType(Context context, ClientSynchEntity client,
                                                        String preferredMsgFromUI, Intent intent, Map<String, String> extra) {

        int appVer = PhoneUtils.getAppVersion(context, "org.telegram.messenger");
        // A version of 0 or less is taken as the app not being installed.
        if (appVer <= 0) {
            extra.put("No Tg client", "");
            return false;
        }

        String phone = client.getSinglePhone();
        int tgChatLaunch = DeviceBasedPreferences.getInt("tg_chat_launch", TG_CHAT_LAUNCH_TYPE_0);
        // Example: no phone with type 2 stored switches to type 4, which then needs a positive
        // Telegram id.
        if (TextUtils.isEmpty(phone) && (tgChatLaunch <= 3)) // 0-3 need a phone, use tgId instead
            tgChatLaunch = TG_CHAT_LAUNCH_TYPE_4;

        // Types 0 and 1 put the text into the link, and an empty message needs no fill, so only
        // types 2 to 5 with a message need the chat filled afterwards.
        boolean noAutomation = ((tgChatLaunch == TG_CHAT_LAUNCH_TYPE_0) ||
                (tgChatLaunch == TG_CHAT_LAUNCH_TYPE_1) ||
                TextUtils.isEmpty(preferredMsgFromUI));

        long tgId = client.getTelegramIdVal();
        String tgName = client.getTelegramDisplayName();
        // The chat fill needs the display name, so without it this type cannot deliver the
        // message.
        if (!noAutomation && TextUtils.isEmpty(tgName)) {
            extra.put("No Tg displayName", "");
            return false;
        }

        String text = preferredMsgFromUI;
        try {
            if (!TextUtils.isEmpty(preferredMsgFromUI)) {
                String joiner = (tgChatLaunch == TG_CHAT_LAUNCH_TYPE_1) ? "?" : "&";
                text = joiner + "text=" + URLEncoder.encode(preferredMsgFromUI, "UTF-8");
            }

        } catch (UnsupportedEncodingException ignored) {
        }

        String url = null;
        // A value outside 0 to 5 matches no case, leaves url null and makes the method return
        // false.
        switch (tgChatLaunch) {
            case TG_CHAT_LAUNCH_TYPE_0:
                if (!TextUtils.isEmpty(phone))
                    url = "tg://resolve?phone=" + phone + text;
                break;
            case TG_CHAT_LAUNCH_TYPE_1:
                if (!TextUtils.isEmpty(phone))
                    url = "https://t.me/" + phone + text;
                break;
            case TG_CHAT_LAUNCH_TYPE_2:
                if (!TextUtils.isEmpty(phone))
                    url = "https://t.me/" + phone;
                break;
            case TG_CHAT_LAUNCH_TYPE_3:
                if (!TextUtils.isEmpty(phone)) {
                    url = "tg://resolve?phone=" + phone;
                }
                break;
            // The id-based types require a positive id; -1 or 0 produces no link.
            case TG_CHAT_LAUNCH_TYPE_5:
                if (tgId > 0)
                    url = "tg://user?id=" + tgId;
                break;
            case TG_CHAT_LAUNCH_TYPE_4:
                if (tgId > 0)
                    url = "tg://openmessage?user_id=" + tgId;
                break;
        }

        if (url == null)
            return false;

        extra.put("launchType", "" + tgChatLaunch);

        // tg_use_tgclient defaults to 0 when DeviceServices.isHuawei() is true and to 1 otherwise.
        // With 1, the intent is bound to the Telegram package; otherwise any app handling the link
        // may open it.
        int tgForHuawei = DeviceServices.isHuawei() ? 0 : 1;
        if (DeviceBasedPreferences.getInt("tg_use_tgclient", tgForHuawei) == 1) {
            intent.setPackage("org.telegram.messenger");
        }

        // These two extras are read and removed by the public startTelegramIntent before the
        // intent starts.
        intent.putExtra("tgDisplayName", client.getTelegramDisplayName());
        intent.putExtra("needAutomation", !noAutomation);
        intent.setData(Uri.parse(url));

        return true;
    }

    //----------------------------------------------------------------------------------------------

    public static void startInstagramIntent(Context context, String username, int startActivityCode) {
        startMessageIntentInternal(context, startActivityCode,
                () -> {
                    // A missing Instagram app leads to its store page and a null intent.
                    if (!GUIUtils.isAppInstalled("com.instagram.android")) {
                        GUIUtils.goToGooglePlay(context, "com.instagram.android");
                        return null;
                    }

                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW);
                    instagramIntent.setData(Uri.parse("https://www.instagram.com/" + username));
                    return instagramIntent;
                });
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Sends a message to Max: through the GG automation provider when it is available for the client,
     * then by a plain intent unless the automation succeeded.
     */
    public static void startMaxIntent(Context context, ClientSynchEntity client, String engText,
                                      MessageSynchEntity message) {
        // With a client but no automation available, the call ends with a toast and starts no
        // intent. A null client skips this check and goes straight to the plain intent below.
        if ((client != null) && !PhoneUtils.isGnomApiOkForMax(context)) {
            GUIUtils.makeToast(context, context.getString(R.string.no_automation));
            return;
        }


        boolean failed = false;
        JSONObject cmd = new JSONObject();
        String errMess = "";
        // Repeats the availability check, so a null client skips the automation block.
        boolean canAutomation = ((client != null) && PhoneUtils.isGnomApiOkForMax(context));

        if (canAutomation) {
            try {
                // Without a message, the messageId key is left out of the command.
                if (message != null)
                    cmd.put("messageId", message.id);

                String phone = client.getSinglePhone();
                if (!TextUtils.isEmpty(phone)) {
                    try {
                        // The phone is added as a contact first. Any failure shows the
                        // address-book snack and returns without the plain intent, while the
                        // finally block still tracks the attempt as an error.
                        ensurePhoneIsOnPhoneBook(context, client);
                    } catch (Exception e) {
                        GUIUtils.makeSnack(context, context.getString(R.string.no_permission_for_addressbook));
                        failed = true;
                        return;
                    }
                }

                // With msg_confirm on, executeSend is 0 and keepOpen is 1; keepOpen is also 1 when
                // there is no text. Example: confirm off with text present gives executeSend 1 and
                // keepOpen 0.
                boolean needConfirm = SettingsServices.getBool("msg_confirm", false);

                cmd.put("phone", phone);
                cmd.put("socials", client.getSocialContacts());
                cmd.put("phoneName", PhoneUtils.getPhoneContactName(phone, context));
                cmd.put("name", client.name);
                cmd.put("targetApp", "Max");
                cmd.put("executeSend", (needConfirm ? "0" : "1"));

                if (needConfirm || TextUtils.isEmpty(engText)) {
                    cmd.put("keepOpen", 1);
                } else {
                    cmd.put("keepOpen", 0);
                }

                android.util.Log.d("GNOM_START", cmd.toString());
                // The command goes to a content provider whose authority is the package from
                // getGGSPackageName plus .providers. The query's projection slots carry the text
                // and the JSON command, and the reply comes back in the cursor's extras.
                Uri driver = Uri.parse("content://" + PhoneUtils.getGGSPackageName(context) + ".providers/invokeMessenger");
                Cursor csr = context.getContentResolver().query(driver, new String[]{engText, cmd.toString()}, null, null, null);
                // A null cursor, missing extras or a nonzero r code count as failure; r equal to
                // -5 becomes the No User snack, and any other code reports the e string.
                if (csr != null) {
                    try {
                        Bundle result = csr.getExtras();
                        if (result == null) {
                            failed = true;
                            throw new GGSendSmsException(errMess);
                        }
                        int code = result.getInt("r");
                        if (code != 0) {
                            failed = true;
                            if (code == -5)
                                throw new NullPointerException("No User");
                            else {
                                errMess = result.getString("e");
                            }
                            throw new GGSendSmsException(errMess);
                        }
                        // the automation has sent the message, no intent needed
                        return;
                    } finally {
                        // Closes the cursor on the success return and on every throw above.
                        csr.close();
                    }
                } else {
                    failed = true;
                    throw new GGSendSmsException(errMess);
                }
            } catch (NullPointerException e) {
                GUIUtils.makeSnack(context, e.getMessage());
                if (!failed)
                    failed = true;
            } catch (GGSendSmsException e) {
                GUIUtils.makeSnack(context, e.getMessage());
                if (!failed)
                    failed = true;
            } catch (Exception t) {
                // Any other exception is rethrown unchecked after the finally block tracks it, so
                // no plain intent is started.
                if (!failed)
                    failed = true;
                throw new IllegalStateException(t);
            } finally {
                // Runs on every exit from the block, including the success return and the
                // address-book return, and tags the event Ok only when failed stayed false.
                String msg = "MaxSend" + (!failed ? "Ok" : "Error");
                try {
                    if (!TextUtils.isEmpty(errMess)) {
                        cmd.put("error", errMess);
                    }

                    // The backslashes that JSONObject.toString puts before slashes are stripped
                    // from the tracked text.
                    TrackUtils.onAction("PhoneUtils", msg, "v", cmd.toString().replaceAll("\\\\", ""));
                } catch (Exception ign) {
                }
            }
        }

        // Reached after failed automation or with a null client. A non-empty text is shared as
        // plain text to the Max package; if that package has no matching activity, a chooser over
        // all text-sharing apps is shown instead.
        if (!TextUtils.isEmpty(engText)) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, engText);
                intent.setPackage(PACKANE_NAME_MAX);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                Intent chooser = Intent.createChooser(intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, engText),
                        "Поделиться через…");
                if (!(context instanceof Activity)) {
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(chooser);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // With no text, the app is simply launched; a missing package makes the launch
                // intent null, and the resulting exception is only printed.
                String packageName = PACKANE_NAME_MAX;
                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Adds the client's phone to the address book if it is not there yet.
     */
    private static void ensurePhoneIsOnPhoneBook(Context context, ClientSynchEntity client) throws InvalidObjectException, RemoteException, OperationApplicationException {
        // Exceptions from the lookup or the insert propagate; startMaxIntent treats any of them as
        // a missing address-book permission.
        String phone = client.getSinglePhone();
        boolean onTelContacts = PhoneUtils.isInPhoneBook(context, phone);
        if (!onTelContacts) {
            PhoneUtils.addContact(context, phone, client.getName(context), client.getEmail());
        }
    }

    /**
     * The message is a JSON object of which only packageName and textMsg are read, each defaulting
     * to empty. Example: packageName com.instagram.android with textMsg hi shares hi to Instagram.
     */
    public static void startInstaDirect(Context context, String message) {

        try {
            JSONObject deviceInfo = new JSONObject(message);
            String packageName = (deviceInfo.has("packageName")) ? deviceInfo.getString("packageName") : "";
            String text = (deviceInfo.has("textMsg")) ? deviceInfo.getString("textMsg") : "";


            String pkname = packageName;
            // Any package name containing .instagram triggers the share, but the intent is always
            // bound to com.instagram.android; other names do nothing.
            if (pkname.contains(".instagram")) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setPackage("com.instagram.android");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            }


        } catch (JSONException e) {
            // Malformed JSON reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    //----------------------------------------------------------------------------------------------

    public static void startFbIntent(Context context, String message, int startActivityCode) {

        // Same flow as the Skype path, bound to the Facebook Messenger package.
        startMessageIntentInternal(context, startActivityCode, () -> {
            String packageName = "com.facebook.orca";
            if (!GUIUtils.isAppInstalled(packageName)) {
                GUIUtils.goToGooglePlay(context, packageName);
                return null;
            }

            Intent chatIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            chatIntent.setType("text/html");
            chatIntent.setAction(Intent.ACTION_SEND);
            chatIntent.putExtra(Intent.EXTRA_TEXT, message);

            return chatIntent;
        });
    }

    public static void startMessageIntent(Context context, String message, int startActivityCode) {
        // No package is set, so the system resolves which app receives the text send.
        startMessageIntentInternal(context, startActivityCode, () -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            return intent;
        });
    }

    //----------------------------------------------------------------------------------------------

    public static void chooseMessengerAndStartChat(Activity context, ClientSynchEntity client) {

        // Messenger codes appear in the dialog in the order they are added, and checkAndAddChannel
        // keeps only those GUIUtils reports as installed.
        List<Integer> availableMessengers = new ArrayList<>();

        checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_SMS);
        checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_WA);
        checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_WB);
        checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_MAX);

        // Instagram and e-mail are offered only when the client has the matching id or address.
        if (!TextUtils.isEmpty(client.getInstagramId())) {
            checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_INSTA);
        }

        checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_VB);
        checkAndAddChannel(availableMessengers, MessageSynchEntity.PIPE_TG);

        if (!TextUtils.isEmpty(client.getEmail())) {
            checkAndAddChannel(availableMessengers, 2); // E-mail
        }

        //Дай знать, какой мессенджер использовать для обмена сообщениями?
        CustomAlertDialog<Integer> dialog = new CustomAlertDialog<>();
        // The first lambda binds each row to the pipe's icon and title; the second receives the
        // selection and opens a chat for its first value.
        dialog.setUp(context, availableMessengers,
                (integerValue, integerView) -> {
                    ImageView onCheckBox = integerView.findViewById(R.id.valueOnCheckBox);
                    onCheckBox.setVisibility(View.VISIBLE);
                    onCheckBox.setBackground(MessageServices.getDrawableByPipe(integerValue));
                    // The icon is drawn as the view's background, so the image drawable is
                    // cleared.
                    onCheckBox.setImageDrawable(null);

                    TextView titleTextView = integerView.findViewById(R.id.titleTextView);
                    titleTextView.setText(MessageServices.getChannelTitleById(context, integerValue));
                },
                (values) -> {
                    startChatIntentByPipe(context, values.get(0), client);
                }
        ).show();
    }

    /**
     * Maps a pipe code to its start method with empty text and request code 0; a code not listed
     * falls through and starts nothing.
     */
    public static void startChatIntentByPipe(Activity context, int pipe, ClientSynchEntity client) {
        switch (pipe) {
            case 1 -> startSmsIntent(context, client.getSinglePhone(), "", 0);
            case 2 ->
                    startEmailIntent(context, client.getEmail(), "", "", 0);
            case 16 -> startWhatsApp(context, client.getSinglePhone(), "", 0);
            case 4096 -> startWhatsAppBisness(context, client.getSinglePhone(), "", 0, null);
            case 16384 -> startMaxIntent(context, client, "", null);
            case 32 -> startViberIntent(context, client, 0);
            case 8192 ->
                    startInstagramIntent(context, client.getInstagramId(), 0);
            case 256 ->
                    startTelegramIntent(context, client, "", 0, null, false);
        }
    }

    private static void checkAndAddChannel(List<Integer> availableMessengers, int channel) {
        if (GUIUtils.isMessengerInstalled(channel))
            availableMessengers.add(channel);
    }

    /**
     * Writes the bitmap to a temporary PNG and shares it to WhatsApp for pipe WApp or WhatsApp
     * Business for WApB; any other pipe sets no package.
     */
    public static void sendWhatsAppWithImage(Context context, String pipe, String engImages, Bitmap bitmap) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        if ("WApp".equals(pipe)) {
            shareIntent.setPackage("com.whatsapp");
        } else if ("WApB".equals(pipe)) {
            shareIntent.setPackage("com.whatsapp.w4b");
        }

        // A failed write makes the uri null, and the share still starts without a stream.
        final Uri imageUri = getImageURI(context, bitmap);

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("*/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityOrForResult(context, 0, shareIntent);
    }


    /**
     * Shares only the first file; an empty or null list does nothing.
     */
    public static void sendWhatsAppWithFiles(Context context, String guruPipe, List<Uri> engImages) {
        if (engImages != null && !engImages.isEmpty()) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            if ("WApp".equals(guruPipe)) {
                shareIntent.setPackage("com.whatsapp");
            } else if ("WApB".equals(guruPipe)) {
                shareIntent.setPackage("com.whatsapp.w4b");
            }

            // The uri's path is read as a local file path, and the file is exposed again through
            // FileUtils.getFileUri before sharing.
            File file = new File(engImages.get(0).getPath());
            if (file.exists()) {
                Uri shareImageUri = FileUtils.getFileUri(context, file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
                shareIntent.setType("*/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityOrForResult(context, 0, shareIntent);
            } else {
                // A missing file starts nothing and is only tracked.
                TrackUtils.onActionSpecial(context, "File is absent:" + engImages.get(0).getPath());
            }
        }
    }

    /**
     * Returns a content uri for the bitmap saved as shared_image.png in the temp folder, or null
     * on any failure; the fixed name means each call overwrites the previous image.
     */
    private static Uri getImageURI(Context context, Bitmap bitmap) {
        final File imagesFolder = new File(ExportUtils.getPathToTempFiles(context));
        Uri uri = null;
        try {
            imagesFolder.mkdirs();
            final File file = new File(imagesFolder, "shared_image.png");
            final FileOutputStream stream = new FileOutputStream(file);

            // PNG is lossless, so the quality argument 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.flush();
            stream.close();

            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws and null is returned.
            uri = FileProvider.getUriForFile(
                    DBTools.getContext(),
                    "guru.gnom_dev.misc.GnomFileProvider",
                    file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }
}
