/*
 * Sends SMS messages through the platform SmsManager after checking permissions, device state and
 * duplicates. It also checks and requests the SMS and call-log permissions, and queries the call
 * log and the SMS inbox. startExternalSMS collects diagnostic key-value pairs in a map and passes
 * that map into doSendSms, which adds its own entries. A finally block then reports the map
 * through TrackUtils whatever the outcome. The SMS permission result is cached in a static field,
 * which isGnomApiSmsPermissionsOn fills lazily and reset clears.
 */
package guru.gnom_dev.messages.sms;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.phone.SmsDeliveredReceiver;
import guru.gnom_dev.phone.SmsSentReceiver;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; the cached permission flag is the one piece of state they share.
 */
public class StoreSpecificUtils {
    /**
     * Install-state codes; isGnomPhoneSmsApiInstalled returns 0, which matches
     * API_INSTALL_STATE_OK.
     */
    public static final int API_INSTALL_STATE_OK = 0;
    public static final int API_INSTALL_STATE_ABSENT = 1;
    public static final int API_INSTALL_STATE_OLD = 2;

    /**
     * The checks run in order, and the first one that fails records a STOP reason and throws
     * IllegalArgumentException; that exception reaches the caller after the finally block has
     * reported the error. Failures inside doSendSms are caught and recorded as SEND_ErrorA but not
     * rethrown, so callers only see exceptions for failed preconditions.
     */
    public static void startExternalSMS(Context co, String phone, String text, String msgId) {
        boolean sendOk = false;
        Map<String, String> params = new HashMap<>();
        try {
            params.put("phone", phone);
            params.put("text", text);
            // SEND_SMS and READ_SMS must both be granted; missing either one stops here.
            if (ContextCompat.checkSelfPermission(co, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(co, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                params.put("STOP", "no SMS permission");
                throw new IllegalArgumentException("No Sms permission");
            } else if (ContextCompat.checkSelfPermission(co, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                params.put("STOP", "no Phone state permission");
                throw new IllegalArgumentException("No Phone state permission");
            } else if (PhoneUtils.isAirplaneModeOn(co)) {
                params.put("STOP", "Airplane Mode On");
                throw new IllegalArgumentException("Airplane Mode On");
            } else if (!PhoneUtils.hasTelephonyFeature(co)) {
                params.put("STOP", "no Telephony");
                throw new IllegalArgumentException("No Telephony");
            } else if (TextUtils.isEmpty(phone)) {
                params.put("STOP", "phone is empty");
                throw new IllegalArgumentException("phone is empty");
            } else if (TextUtils.isEmpty(text)) {
                params.put("STOP", "text is empty");
                throw new IllegalArgumentException("text is empty");
            } else if (PhoneUtils.isDuplicate(msgId)) {
                params.put("MsgSendDuplicate", msgId + ": " + phone + ": " + text);
                sendOk = true;
            } else {
                long binderT = 0;
                // In track mode 2, the calling identity is cleared so the send runs under this
                // process's own identity; the finally block restores the saved token under the
                // same mode check.
                if (AccountUtils.getTrackMode() == 2) {
                    binderT = Binder.clearCallingIdentity();
                    params.put("BinderClear", "1");
                }

                try {
                    doSendSms(co, text, phone, SettingsServices.getInt("sms_sim", 0), msgId, params);
                    // The send time and msgId are recorded only after doSendSms returns without
                    // throwing.
                    ExtendedPreferences.setLong("LAST_MESSAGE_SEND_TIME", System.currentTimeMillis());
                    PhoneUtils.saveLastSentMessage(msgId);
                    params.put("SendSMSDone", "1");
                    sendOk = true;
                } catch (Exception e) {
                    params.put("SEND_ErrorA", e.getMessage());
                } finally {
                    if (AccountUtils.getTrackMode() == 2) {
                        Binder.restoreCallingIdentity(binderT);
                    }
                }
            }
        } finally {
            // Runs on every path, including thrown precondition failures, so each attempt is
            // tracked with either the OkInfo or the Error suffix.
            TrackUtils.onAction("PhoneUtils", "SMSEX_Result" + (sendOk ? "OkInfo" : "Error"), params);
        }
    }

    /**
     * Picks an SmsManager by track mode, splits the body into parts and attaches a sent and a
     * delivery PendingIntent to each part before sending. A sim of 0 keeps that manager; a
     * non-zero sim is a 1-based index into the active subscriptions, used only when more than one
     * SIM is active.
     */
    private static void doSendSms(Context context, String smsBody, String number, int sim, String msgId, Map<String, String> params) {
        SmsManager smsManager;
        if (AccountUtils.getTrackMode() == 2 || AccountUtils.getTrackMode() == 3) {
            smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
            params.put("SmsManager", "getSmsManagerForSubscriptionId_Default");
        } else {
            smsManager = SmsManager.getDefault();
            params.put("SmsManager", "JustDefault");
        }

        // divideMessage returns the parts that each fit one SMS; sendMultipartTextMessage takes
        // intent lists of matching length.
        ArrayList<String> texts = smsManager.divideMessage(smsBody);
        ArrayList<PendingIntent> sentPIs = new ArrayList<>();
        ArrayList<PendingIntent> delivPIs = new ArrayList<>();

        // The receivers are registered in the manifest only, so the report intents name them.
        Intent sentIntent = new Intent("SMS_SENT");
        sentIntent.setClass(context, SmsSentReceiver.class);
        sentIntent.putExtra("param1", msgId);
        // The request code comes from msgId.hashCode with FLAG_UPDATE_CURRENT, so a repeated msgId
        // reuses and updates the same PendingIntent; the sent and delivered intents differ in
        // action and class, so they stay separate.
        PendingIntent piSend = PendingIntent.getBroadcast(context, msgId.hashCode(), sentIntent, PhoneUtils.getPendingIntentImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

        Intent deliveryIntent = new Intent("SMS_DELIVERED");
        deliveryIntent.setClass(context, SmsDeliveredReceiver.class);
        deliveryIntent.putExtra("param1", msgId);
        PendingIntent piDel = PendingIntent.getBroadcast(context, msgId.hashCode(), deliveryIntent, PhoneUtils.getPendingIntentImmutable(PendingIntent.FLAG_UPDATE_CURRENT));

        // Every part gets the same pair of intents, so the report for any part carries the same
        // msgId extra.
        for (int i = 0; i < texts.size(); i++) {
            sentPIs.add(i, piSend);
            delivPIs.add(i, piDel);
        }

        if (sim != 0) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            // The subscription list below needs READ_PHONE_STATE; without it this throws, and
            // startExternalSMS records the exception as SEND_ErrorA.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("No Phone state permission...");
            }

            if (subscriptionManager.getActiveSubscriptionInfoCount() > 1) { // When we have more than one SIM card
                List subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                // For example, sim 2 selects subscriptions.get(1), the second active subscription.
                Object subscription = subscriptions.get(sim - 1);
                smsManager = SmsManager.getSmsManagerForSubscriptionId(((SubscriptionInfo) subscription).getSubscriptionId());
                smsManager.sendMultipartTextMessage(number, null, texts, sentPIs, delivPIs);
                return;
            }
        }

        // Reached when sim is 0 or only one SIM is active; the manager chosen at the top is used.
        smsManager.sendMultipartTextMessage(number, null, texts, sentPIs, delivPIs);
    }


    /**
     * A null value means the permissions have not been checked yet.
     */
    private static Boolean _isGnomApiSmsPermissionsOn;

    /**
     * Returns the cached permission state; if checkThat is <b>true</b> and the cached state is negative,
     * permissions are checked again (and requested when possible).
     */
    public static boolean isGnomApiSmsPermissionsOn(Context co, boolean checkThat) {
        // A cached true is returned without rechecking, even when checkThat is set. A first call
        // with checkThat false computes the value without prompting, and later calls with false
        // reuse it.
        if (_isGnomApiSmsPermissionsOn == null || checkThat && !_isGnomApiSmsPermissionsOn) {
            _isGnomApiSmsPermissionsOn = isOkForSms(co, checkThat) == MessageServices.ERR_NONE;
        }
        return _isGnomApiSmsPermissionsOn;
    }

    /**
     * ERR_NONE - Ok
     * ERR_PERMS_SMS - no permissions
     *
     * @param askForPermissions true - request missing permissions when co is an Activity
     */
    public static int isOkForSms(Context co, boolean askForPermissions) {
        boolean permissionsOk;
        // All three permissions must be granted; any one missing gives ERR_PERMS_SMS.
        if (co.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && co.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && co.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            permissionsOk = true;
        } else {
            permissionsOk = false;
        }

        // The request is asynchronous, so this call still returns ERR_PERMS_SMS; the result arrives in the
        // activity under request code 150.
        if (!permissionsOk && askForPermissions && co instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) co, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS}, 150);
        }

        // Only ERR_NONE or ERR_PERMS_SMS is ever returned.
        return permissionsOk ? MessageServices.ERR_NONE : MessageServices.ERR_PERMS_SMS;
    }

    /**
     * The built-in SMS API is always available.
     *
     * @return 0 - Ok
     */
    public static int isGnomPhoneSmsApiInstalled(Context co) {
        return isGnomPhoneSmsApiInstalled(co, new String[]{""}, new String[]{""});
    }

    /**
     * Ignores co, writes fixed values into element 0 of each out array and always returns 0, so
     * each array needs at least one element.
     */
    public static int isGnomPhoneSmsApiInstalled(Context co, String[] out_permission, String[] out_reqVer) {
        out_permission[0] = "internal";
        out_reqVer[0] = "0";
        return 0;
    }

    /**
     * Checks for all permissions
     *
     * @return null - Ok, else permissions description
     */
    public static String isGnomApiSmsPermissionsOk(Context co) {
        // Returns null on success, otherwise the localized no_permissions text.
        return isOkForSms(co, false) == MessageServices.ERR_NONE ? null : co.getString(R.string.no_permissions);
    }

    /**
     * The next isGnomApiSmsPermissionsOn call will check the permissions again.
     */
    public static void reset() {
        _isGnomApiSmsPermissionsOn = null;
    }

    /**
     * Returns all call log rows, newest first. Any exception from the query yields null, so
     * callers must handle null as well as an empty cursor.
     */
    public static Cursor getLastCallsCursor(Context co, String[] projection) {
        Cursor c;
        try {
            c = co.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " desc");
        } catch (Exception e) {
            c = null;
        }
        return c;
    }

    public static Cursor getLastSmsCursor(Context co, String projection, String[] selection) {
        Cursor cursor;
        try {
            String[] cursor_col = {"_id", "address", "person", "date", "body", "status"};
            // The projection argument is passed as the selection clause and selection as its
            // arguments, while the columns are fixed. The sort string ends with limit 50, so at
            // most the 50 newest inbox rows come back.
            cursor = co.getContentResolver().query(Uri.parse("content://sms/inbox"), cursor_col, projection, selection, "date desc limit 50");//выв- только последние 50
        } catch (Exception e) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * packageName is not used; the same URI is returned for any argument, and likewise for the
     * sent box below.
     */
    public static String getSmsInboxUrl(String packageName) {
        return "content://sms/inbox";
    }

    public static String getSmsOutboxUrl(String packageName) {
        return "content://sms/sent";
    }

    /**
     * Both caller-info checks return true unconditionally.
     */
    public static boolean isCallerInfoInstalled() {
        return true;
    }

    public static boolean isCallerInfoPermissionsOk(Context c) {
        return true;
    }

    /**
     * Returns the contacts of the last calls; without call log permissions asks for them once
     * and returns an empty list.
     */
    public static List<ClientSynchEntity> getLastPhoneContacts(final Activity context, final int foo, boolean filterDeleted, boolean oneYear) {
        // Needs both READ_PHONE_STATE and READ_CALL_LOG. Without them, the ASK_FOR_READ_CALL_LOG
        // flag lets the explanation dialog appear only on the first such call; later calls just
        // return an empty list.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            return PhoneUtils.getLastCallsContacts(context, foo, filterDeleted, oneYear);
        } else {
            if (!ExtendedPreferences.getBool("ASK_FOR_READ_CALL_LOG")) {
                ExtendedPreferences.setBool(context, "ASK_FOR_READ_CALL_LOG", true);
                // Posts the dialog to the UI thread, where it must be shown.
                GUIUtils.runOnUiThread(() -> showCallLogPermissionRequest(context));
            }
            return new ArrayList<>();
        }
    }

    private static void showCallLogPermissionRequest(final Activity context) {
        new UserDialog().show(context, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, context.getString(R.string.call_log_permission_descr), new DialogListener() {
            @Override
            public void onPositiveClick(Object result) {
                // Request code 151 keeps this result apart from the SMS permission request, which
                // uses 150.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE}, 151);
            }
        }, false);
    }

    /**
     * READ_CALL_LOG is always listed, while READ_SMS and SEND_SMS are listed only when the SMS
     * setting is on; READ_PHONE_STATE is not in this list.
     */
    public static List<String> getAllSpecificPermissions() {
        List<String> res = new ArrayList<>();
        res.add(Manifest.permission.READ_CALL_LOG);
        if (MessageServices.isSMSSettingOn()) {
            res.add(Manifest.permission.READ_SMS);
            res.add(Manifest.permission.SEND_SMS);
        }
        return res;
    }
}
