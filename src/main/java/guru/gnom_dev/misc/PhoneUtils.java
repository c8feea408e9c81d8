/*
 * Gathers the static helpers that the app calls for device-level work: normalizing phone numbers,
 * reading the phone book, call log and SMS providers, checking connectivity, power and permission
 * state, and sending messages. Messenger automation goes through another installed app: each
 * command is a JSON object passed, together with the text, as the projection of a content-provider
 * query on its "<package>.providers/<path>" uri, and the answer comes back in the cursor extras,
 * where "r" equal to 0 means done. In-memory state is the cached parameter bundle of that app, a
 * one-minute send lock set before a message is handed over and cleared by its answer, a failure
 * report or timeout, and the screen receiver; the list of sent message ids with timestamps lives
 * in ExtendedPreferences and backs both the duplicate check and the hourly SMS cap. Most readers
 * return an empty list, null or "" when a permission is missing or a query throws, logging the
 * error instead of passing it on.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;
import guru.gnom_dev.entities_pack.SmsEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.phone.ScreenStateReceiver;
import guru.gnom_dev.phone.SendMessageService;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceGnomServicesActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Device helpers: phone numbers, the phone book, the call log and device SMS, network and
 * permission checks, installed companion apps (the services app that automates messengers,
 * reached through its content provider "<package>.providers/..."), and sending SMS from this
 * device.
 */
public class PhoneUtils {
    /**
     * Text that may be a phone number: digits, '+', brackets, dashes and spaces.
     */
    public static final Pattern phoneSymbolsPattern = Pattern.compile("[+0-9()\\-\\s]+");

    /**
     * Preference key of the list of "id|millis" entries written by saveLastSentMessage and read by
     * isDuplicate and checkSentMessageStackSize; at most 100 entries are kept.
     */
    private static final String PREF_SENT_MESSAGES = "SMS_SENT_LIST";
    /**
     * Flag set by setWaitForScreenActivated and cleared by onScreenActivated; it is stored in
     * preferences, so the wait outlives the process, while the registered receiver does not.
     */
    private static final String PREF_WAIT_FOR_SCREEN = "WAIT_FOR_SCREEN_ACTIVE";
    /**
     * Preference key of the user's call recording switch; useRecordCalls also needs PaymentLogic
     * to allow it.
     */
    private static final String PREF_USE_RECORD_CALLS = "pref_record_calls";
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); also multiplied up for the day and
     * year spans below.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Package that must be installed before isGnomApiOkForTelegram reports Telegram automation as
     * usable.
     */
    private static final String TELEGRAM_PACKAGE = "org.telegram.messenger";
    /**
     * Package that must be installed before isGnomApiOkForInstagram reports true.
     */
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * The services app's parameters, read once from its provider; null until read.
     */
    private static volatile Bundle gnomApiParams;
    /**
     * Wall-clock millis when a message was last handed to the services app, 0 when none is
     * pending; volatile so a write by one thread is seen by the next check on another.
     */
    private static volatile long messageSendingLockedAt;
    /**
     * Screen-on receiver, non-null only while registered on the application context; read and
     * written only inside the synchronized setWaitForScreenActivated and onScreenActivated.
     */
    private static ScreenStateReceiver screenReceiver;

    /**
     * Telegram account as reported by the services app; the constructor turns null strings into ""
     * so callers can test them with isEmpty alone.
     */
    public static class TelegramClientData {
        public String phone;
        public long id;
        public String tgName;
        public String displayName;

        public TelegramClientData(String phone, long id, String tgName, String displayName) {
            this.phone = phone == null ? "" : phone;
            this.id = id;
            this.tgName = tgName == null ? "" : tgName;
            this.displayName = displayName == null ? "" : displayName;
        }

        /**
         * The answer's id defaults to -1 in getTelegramUsername and an unparsable id becomes 0 in
         * getContactTelegramData, so only a positive id counts as a real account.
         */
        public boolean isRegistered() {
            return id > 0;
        }
    }

    /**
     * Every helper that takes no context reads the one stored in DBTools, so that must be set
     * before they run.
     */
    private static Context getContext() {
        return DBTools.getContext();
    }

    // ---------------------------------------------------------------- phone numbers

    /**
     * Leaves digits and a leading '+' only; null gives "".
     */
    public static String cleanPhoneNumber(String phone) {
        // Example: "+7 (900) 123-45-67" gives "+79001234567". A '+' is kept only when nothing has
        // been kept before it, so "(+7)" keeps it but "1+2" gives "12"; trimming first lets " +1"
        // keep its plus.
        if (phone == null) return "";
        StringBuilder sb = new StringBuilder();
        String trimmed = phone.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The number in its international form ("+79001234567" from "8 (900) 123-45-67" in Russia).
     * Text that is not a phone number gives "".
     */
    public static String correctPhoneNumber(String phone) {
        // Letters or other symbols reject the whole text, so "call 8900" gives "" rather than a
        // partial number.
        if (TextUtils.isEmpty(phone) || !phoneSymbolsPattern.matcher(phone.trim()).matches()) return "";
        String clean = cleanPhoneNumber(phone);
        // Text made only of symbols, such as "+()" or "--", passes the pattern but has no digits
        // and gives "".
        if (clean.replace("+", "").length() == 0) return "";
        // A number that already starts with '+' is returned as cleaned, with no country logic.
        if (clean.startsWith("+")) return clean;
        // "00" is the international dialling prefix: "0049301234" becomes "+49301234". The length
        // test lets very short strings like "0012" fall through to the short-number rule, which
        // keeps them.
        if (clean.startsWith("00") && clean.length() > 4) return "+" + clean.substring(2);
        // short service numbers stay as they are
        if (clean.length() < 7) return clean;

        // The country picks the national rules below; it comes from a stored setting and falls
        // back to the SIM or network country.
        String country = getAccountCountry();
        // "ru" and "kz" share country code 7 and write mobile numbers with a leading 8 or 7:
        // "89001234567" (11 digits) becomes "+79001234567". This runs before the user prefix, so
        // for these countries it wins.
        if (("ru".equals(country) || "kz".equals(country)) && clean.length() == 11
                && (clean.startsWith("8") || clean.startsWith("7"))) {
            return "+7" + clean.substring(1);
        }
        // A user-set prefix replaces a trunk '0': with prefix "44", "07700900123" becomes
        // "+447700900123"; a '+' is added when the prefix lacks one.
        String prefix = SettingsServices.get(SettingsServices.PHONE_PREFIX, null);
        if (!TextUtils.isEmpty(prefix) && clean.startsWith("0")) {
            return (prefix.startsWith("+") ? prefix : "+" + prefix) + clean.substring(1);
        }
        // Otherwise the platform formats the number for the two-letter region; when it can't, the
        // cleaned digits are returned without a plus.
        if (!TextUtils.isEmpty(country) && country.length() == 2) {
            String e164 = PhoneNumberUtils.formatNumberToE164(clean, country.toUpperCase(Locale.US));
            if (!TextUtils.isEmpty(e164)) return e164;
        }
        return clean;
    }

    /**
     * An empty or "xx" value of the stored setting counts as unset; a failure reading the setting
     * is swallowed so formatting still works. The result is lower case or "", so callers compare
     * it with "ru" and "kz" directly.
     */
    private static String getAccountCountry() {
        String country = null;
        try {
            country = SettingsServices.get("w", null);
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(country) || "xx".equals(country)) country = getCurrentCountryIso();
        return country == null ? "" : country.toLowerCase(Locale.US);
    }

    /**
     * The first of several numbers separated by ';' or ','.
     */
    public static String getSinglePhone(String phones) {
        // Example: "+7900; 8900" gives "+7900", and ", ,+7900" skips the blank parts and also
        // gives "+7900"; all blank parts give "".
        if (TextUtils.isEmpty(phones)) return "";
        String[] parts = phones.split("[;,]");
        for (String part : parts) {
            if (!TextUtils.isEmpty(part.trim())) return part.trim();
        }
        return "";
    }

    /**
     * The country of the SIM, or of the network; "" when unknown.
     */
    public static String getCurrentCountryIso() {
        // The SIM country is tried first, the network country covers devices where it is empty,
        // and any failure gives "".
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String iso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) iso = tm.getNetworkCountryIso();
            return iso == null ? "" : iso.toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceId() {
        return DeviceServices.getDeviceId();
    }

    // ---------------------------------------------------------------- device state

    public static boolean isNetworkAvailable(Context context) {
        // A null context falls back to the stored app context; with neither, or on any error, the
        // device counts as offline.
        if (context == null) context = getContext();
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            // Uses the older NetworkInfo api and asks for connected, not merely connecting.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Connected through Wi-Fi, ethernet, or a mobile network that is not a slow one.
     */
    public static boolean isConnectedFast(Context context) {
        // Offline is never fast. Only the mobile subtypes listed below count as slow; any other
        // subtype, including unknown ones, and any error count as fast.
        if (!isNetworkAvailable(context)) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            // Wi-Fi, ethernet and every other non-mobile type count as fast.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                default:
                    return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reads the global setting; 0 or an absent value means off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Devices without a radio can't send SMS; getSMSRejectionReason,
     * getSendAutoMessageRejectionReason and canUseSms test this first.
     */
    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasAlarmPermission(Context context) {
        // Below Android 12 (S) exact alarms need no user grant, so the answer there is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * Without the exact alarm permission the system screen to grant it is opened.
     */
    public static boolean checkExactTimePermission(Activity activity) {
        // When not allowed the grant screen opens and false is returned even though the user may
        // grant it there, so the caller has to check again later.
        if (hasAlarmPermission(activity)) return true;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return false;
    }

    /**
     * True when the app is not held back by battery optimization.
     */
    public static boolean isPowerSaveModeOk(Context context) {
        // A missing PowerManager counts as fine.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void checkPowerSaveMode(Activity activity) {
        // The direct per-app request is tried first; when that screen can't start, the general
        // battery optimization list opens from the catch block, where a further failure reaches
        // the caller.
        if (isPowerSaveModeOk(activity)) return;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /**
     * The screen to let the app start after boot is a vendor one (Xiaomi, Huawei, ...).
     */
    private static Intent getAutoStartupIntent() {
        // A null manufacturer becomes "" so the contains tests below need no null check.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        Intent intent = new Intent();
        // Each known vendor gets its own settings activity by explicit component; the component
        // may not exist on a given build, which canAddAutoStartupButton tests.
        if (manufacturer.contains("xiaomi")) {
            intent.setComponent(new android.content.ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            intent.setComponent(new android.content.ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        } else if (manufacturer.contains("oppo")) {
            intent.setComponent(new android.content.ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        } else if (manufacturer.contains("vivo")) {
            intent.setComponent(new android.content.ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        } else {
            // Other manufacturers have no such screen here, and callers get null.
            return null;
        }
        return intent;
    }

    public static boolean canAddAutoStartupButton() {
        Intent intent = getAutoStartupIntent();
        // The button is offered only when the component resolves to an activity on this device.
        return intent != null && getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static void addAutoStartup(Activity activity) {
        Intent intent = getAutoStartupIntent();
        try {
            // A null intent does nothing; a failing start is logged.
            if (intent != null) activity.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Opens the app's system settings, where showing on the locked screen is allowed.
     */
    public static void lockedScreenStartup(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * With the draw-over-apps permission onGranted runs at once; otherwise the message is shown
     * and the system screen to grant it opens for requestCode.
     */
    public static void checkPermissionForPopup(Activity activity, int requestCode, Action0 onGranted, int messageResId) {
        // With the permission already held, onGranted runs synchronously and no dialog appears.
        if (Settings.canDrawOverlays(activity)) {
            if (onGranted != null) onGranted.call();
            return;
        }
        // The positive button only opens the system screen; onGranted is not called afterwards,
        // and the result arrives at the activity's onActivityResult with requestCode.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, activity.getString(messageResId), new DialogListener() {
            @Override
            public void onPositiveClick(Object data) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
            }
        }, false);
    }

    /**
     * Automated messengers need the draw-over-apps permission; without it the request is shown
     * once and false returned.
     */
    public static boolean checkOverlayForMessagesShown(Activity activity) {
        // The request is shown only on the first call ever, as the flag lives in preferences;
        // every later call returns true even without the permission, so only that first call
        // returns false.
        if (Settings.canDrawOverlays(activity)) return true;
        if (ExtendedPreferences.getBool("OVERLAY_FOR_MESSAGES_ASKED", false)) return true;
        ExtendedPreferences.setBool("OVERLAY_FOR_MESSAGES_ASKED", true);
        // Request code 1 and no onGranted: nothing here acts on the outcome of this request.
        checkPermissionForPopup(activity, 1, null, R.string.ask_for_overlay_permission_for_msg);
        return false;
    }

    /**
     * FLAG_MUTABLE exists from Android 12 (S); older versions get the flags unchanged.
     */
    public static int getPendingIntentMutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }

    /**
     * FLAG_IMMUTABLE is added on every version.
     */
    public static int getPendingIntentImmutable(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }

    // ---------------------------------------------------------------- installed apps

    public static int getAppVersion(Context context, String packageName) {
        // Narrows the long version code to int; -1 means not installed.
        return (int) getAppVersion(context, packageName, -1);
    }

    /**
     * The installed version code of packageName, or defValue when it is not installed.
     */
    public static long getAppVersion(Context context, String packageName, int defValue) {
        // Any failure, mainly a package that is not installed, gives defValue.
        if (context == null) context = getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // From Android 9 (P) the long version code is read; the int field is used before that.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * The package whose provider receives the automation commands and whose version gates them.
     */
    public static String getGGSPackageName(Context context) {
        return GnomApi.GNOM_MESSAGES_URL;
    }

    public static long getGGSVersion(Context context) {
        return getAppVersion(context, getGGSPackageName(context), -1);
    }

    public static long getGnomMessagesVersion(Context context, int defValue) {
        return getAppVersion(context, GnomApi.GNOM_MESSAGES_URL, defValue);
    }

    /**
     * Example with minVersion 30: not installed (-1) gives ABSENT, version 25 gives OLD, 30 or
     * more gives OK.
     */
    private static int getInstallState(Context context, String packageName, int minVersion) {
        long version = getAppVersion(context, packageName, -1);
        if (version < 0) return StoreSpecificUtils.API_INSTALL_STATE_ABSENT;
        if (version < minVersion) return StoreSpecificUtils.API_INSTALL_STATE_OLD;
        return StoreSpecificUtils.API_INSTALL_STATE_OK;
    }

    public static int isGnomMessagesApiInstalled(Context context) {
        return getInstallState(context, GnomApi.GNOM_MESSAGES_URL, GnomApi.GNOM_MESSAGES_MIN_CODE);
    }

    public static int isGnomPhoneCallerApiInstalled(Context context) {
        return getInstallState(context, GnomApi.GNOM_CALLER_URL, GnomApi.GNOM_CALLER_MIN_CODE);
    }

    /**
     * The SMS api is built in: 0 means it is usable.
     */
    public static int isGnomPhoneApiInstalled(Context context) {
        return StoreSpecificUtils.isGnomPhoneSmsApiInstalled(context);
    }

    public static int isGnomPhoneSmsApiInstalled(Context context) {
        return StoreSpecificUtils.isGnomPhoneSmsApiInstalled(context);
    }

    /**
     * Offers to install (or update) the services app that automates messengers.
     */
    public static void askForGnomApiInstall(Context context) {
        TrackUtils.onAction("PhoneUtils", "AskForGnomApiInstall");
        // Without an activity no screen can be started from here, so a notification naming the
        // missing file is shown instead.
        if (!(context instanceof Activity)) {
            NotificationsHelper.createCommonNotification(context, context.getString(R.string.app_name),
                    context.getString(R.string.app_not_installed) + ": " + GnomApi.GNOM_API_FILE_NAME, null, null);
            return;
        }
        // The settings screen receives the package to install or update.
        Intent intent = new Intent(context, PreferenceGnomServicesActivity.class);
        intent.putExtra(PreferenceGnomServicesActivity.APP_URL_PARAM, getGGSPackageName(context));
        context.startActivity(intent);
    }

    public static boolean ensureGnomApiInstall(Activity activity) {
        // Only a current install counts; an old version also leads to the install offer.
        if (isGnomMessagesApiInstalled(activity) == StoreSpecificUtils.API_INSTALL_STATE_OK) return true;
        askForGnomApiInstall(activity);
        return false;
    }

    public static void startGnomPhoneApi(Activity activity, boolean background) {
        startPackage(activity, GnomApi.GNOM_MESSAGES_URL, background);
    }

    public static void startCallerInfo(Activity activity, boolean background) {
        startPackage(activity, GnomApi.GNOM_CALLER_URL, background);
    }

    /**
     * Passes the flag to the started app as the "background" extra. A package that isn't installed
     * opens its store page only for a foreground start; a background start then does nothing.
     */
    private static void startPackage(Activity activity, String packageName, boolean background) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                if (!background) GUIUtils.goToGooglePlay(activity, packageName);
                return;
            }
            intent.putExtra("background", background);
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    // ---------------------------------------------------------------- services app (automation)

    private static Uri getGnomApiUri(Context context, String path) {
        return Uri.parse("content://" + getGGSPackageName(context) + ".providers/" + path);
    }

    /**
     * The services app's state ("automation", "tg", "max", "insta" flags), read from its
     * provider once until reset; empty when the app is absent.
     */
    private static Bundle getGnomApiParams(Context context) {
        // The volatile field is read once into a local, so a reset by another thread between the
        // test and the return can't make this return null.
        Bundle params = gnomApiParams;
        if (params != null) return params;
        params = new Bundle();
        // When the services app is too old or absent the empty bundle is cached too, so later flag
        // tests give false without another version check until resetGnomApiParams.
        if (getGGSVersion(context) >= GnomApi.GNOM_GNOM_SERVICES_MIN_CODE) {
            // The cursor is closed by try-with-resources; the parameters travel in its extras, not
            // its rows.
            try (Cursor cursor = context.getContentResolver().query(getGnomApiUri(context, "getParams"), null, null, null, null)) {
                if (cursor != null && cursor.getExtras() != null) {
                    params.putAll(cursor.getExtras());
                }
            } catch (Exception e) {
                // A failing provider leaves the bundle empty, so every flag reads false, and the
                // error is tracked.
                TrackUtils.onActionSpecial("PhoneUtils", "GnomApiParams", e);
            }
        }
        // Two threads may both query and store here; each stores a complete bundle, so the later
        // one simply replaces the other.
        gnomApiParams = params;
        return params;
    }

    public static void resetGnomApiParams() {
        // Makes the next flag test read the provider again; StoreSpecificUtils' own state is reset
        // with it.
        gnomApiParams = null;
        StoreSpecificUtils.reset();
    }

    public static boolean isGnomApiAutomationOn(Context context, boolean askIfOff) {
        if (context == null) context = getContext();
        // "automation" defaults to false, so an absent app, an old app and a failed read all mean
        // off.
        boolean on = getGnomApiParams(context).getBoolean("automation", false);
        // askIfOff opens the install or update offer.
        if (!on && askIfOff) askForGnomApiInstall(context);
        return on;
    }

    public static boolean isGnomApiOkForTelegram(Context context, boolean askIfNot) {
        if (context == null) context = getContext();
        // All three must hold: a services app version of at least GNOM_MESSAGES_AVAILABLE_CODE,
        // Telegram installed, and the "tg" flag; the automation flag is not part of this test.
        boolean ok = getGGSVersion(context) >= GnomApi.GNOM_MESSAGES_AVAILABLE_CODE
                && GUIUtils.isAppInstalled(TELEGRAM_PACKAGE)
                && getGnomApiParams(context).getBoolean("tg", false);
        if (!ok && askIfNot) askForGnomApiInstall(context);
        return ok;
    }

    /**
     * Automation is tested first without asking, so when it is off no install offer appears even
     * with askIfNot; the offer can only come from the Telegram test.
     */
    public static boolean isGnomApiAutomationOkForTelegram(Context context, boolean askIfNot) {
        return isGnomApiAutomationOn(context, false) && isGnomApiOkForTelegram(context, askIfNot);
    }

    public static boolean isGnomApiOkForMax(Context context) {
        if (context == null) context = getContext();
        // Needs the version for Max, the Max package installed and automation on; this test never
        // offers an install.
        return getGGSVersion(context) >= GnomApi.GNOM_MESSAGES_MIN_CODE_FOR_MAX
                && GUIUtils.isAppInstalled(SendMsgUtils.PACKANE_NAME_MAX)
                && isGnomApiAutomationOn(context, false);
    }

    public static boolean isGnomApiOkForInstagram(Context context, boolean askIfNot) {
        if (context == null) context = getContext();
        // Needs a services app version code of at least 45, Instagram installed and automation on.
        boolean ok = getGGSVersion(context) >= 45 && GUIUtils.isAppInstalled(INSTAGRAM_PACKAGE)
                && isGnomApiAutomationOn(context, false);
        if (!ok && askIfNot) askForGnomApiInstall(context);
        return ok;
    }

    /**
     * Sends a command to the services app; its answer comes in the cursor extras, "r" 0 for done.
     */
    private static Bundle invokeGnomApi(Context context, String path, String text, JSONObject cmd) {
        // The provider gets the text and the JSON command as the two projection entries; a null
        // text is sent as "".
        try (Cursor cursor = context.getContentResolver().query(getGnomApiUri(context, path),
                new String[]{text == null ? "" : text, cmd.toString()}, null, null, null)) {
            // A null cursor means no answer, which isGnomApiDone treats as failure.
            return cursor == null ? null : cursor.getExtras();
        } catch (Exception e) {
            // Errors such as an absent provider are tracked and give null, never an exception.
            TrackUtils.onActionSpecial("PhoneUtils", "InvokeGnomApi_" + path, e);
            return null;
        }
    }

    /**
     * A missing "r" defaults to -1, so an answer without a result code counts as not done.
     */
    private static boolean isGnomApiDone(Bundle result) {
        return result != null && result.getInt("r", -1) == 0;
    }

    /**
     * Stamped before the command is sent, so the window covers the time the services app is
     * working on it.
     */
    private static void lockMessageSending() {
        messageSendingLockedAt = System.currentTimeMillis();
    }

    /**
     * The services app answered the message handed to it.
     */
    public static void unlockMessageSending() {
        messageSendingLockedAt = 0;
    }

    /**
     * A message handed to the services app holds the next one back for up to a minute.
     */
    private static boolean isMessageSendingLocked() {
        // Example: locked at 10:00:00, a test at 10:00:30 is locked and one at 10:01:01 is free
        // again even with no answer, so a lost answer can't hold sending back for longer than a
        // minute.
        return messageSendingLockedAt != 0 && System.currentTimeMillis() - messageSendingLockedAt < 60000L;
    }

    /**
     * The services app could not send a message: it is marked failed.
     */
    public static void onMessageSendFailed(Context context, String json) {
        // Unlocked first, so the next message is freed even when the json is empty or can't be
        // parsed.
        unlockMessageSending();
        try {
            if (TextUtils.isEmpty(json)) return;
            // false marks the message as not sent.
            MessageServices.updateMessageAfterSend(context, new JSONObject(json), false, "from gnom receiver");
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Sends the text by Telegram: through the services app when it automates Telegram, otherwise
     * by opening Telegram's chat with the text.
     */
    public static void startExternalTelegram(Context context, String phone, String text, String messageId, ClientSynchEntity client, List<Uri> files) {
        // While another message holds the lock, this one skips the services app and opens Telegram
        // directly.
        if (isGnomApiAutomationOkForTelegram(context, false) && !isMessageSendingLocked()) {
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("phone", phone);
                cmd.put("messageId", messageId);
                cmd.put("targetApp", "Telegram");
                cmd.put("name", client == null ? "" : client.name);
                // tgUserId is 0 when there is no client.
                cmd.put("tgUserId", client == null ? 0 : client.getTelegramIdVal());
                if (files != null && !files.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for (Uri uri : files) {
                        // Each file uri is granted to the services app for reading before its
                        // string goes in the command, since another package reads it.
                        context.grantUriPermission(getGGSPackageName(context), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        array.put(uri.toString());
                    }
                    cmd.put("files", array);
                }
                // executeSend is "0" when the "msg_confirm" setting is on and "1" otherwise.
                cmd.put("executeSend", SettingsServices.getBool("msg_confirm", false) ? "0" : "1");
                // The lock is set before the call so a parallel sender sees it while the provider
                // works.
                lockMessageSending();
                // Done: the lock stays until the answer or a failure report clears it, or the
                // minute passes.
                if (isGnomApiDone(invokeGnomApi(context, "invokeMessenger", text, cmd))) return;
                // Not done: the lock is released and the method falls through to opening Telegram
                // directly.
                unlockMessageSending();
            } catch (JSONException e) {
                ErrorServices.save(e);
            }
        }
        if (client != null && context instanceof Activity) {
            SendMsgUtils.startTelegramIntent(context, client, text, 0, null, false);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?phone=" + cleanPhoneNumber(phone).replace("+", "") + "&text=" + Uri.encode(text)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                TrackUtils.onAction("PhoneUtils", "StartTelegramFailed", e);
            }
        }
    }

    /**
     * After Telegram opened the chat, the services app types the message in it.
     */
    public static void startExternalTelegramChatFill(Context context, ClientSynchEntity client, String displayName, String text) {
        // No lock is set here; this only fills a chat already open.
        if (!isGnomApiAutomationOkForTelegram(context, false)) return;
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("phone", client == null ? "" : client.getSinglePhone());
            cmd.put("tgDisplayName", displayName == null ? "" : displayName);
            cmd.put("targetApp", "Telegram");
            cmd.put("fillOnly", 1);
            // The answer is ignored.
            invokeGnomApi(context, "invokeMessenger", text, cmd);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Hands a message to the services app for the automated messengers in pipes; targetPhones[0]
     * gets how many numbers it was handed for.
     */
    public static void startExternalMessengers(Context context, ClientSynchEntity client, String phone, String text,
                                               MessageSynchEntity entity, int pipes, int[] targetPhones, List<Uri> files) throws JSONException {
        // Reset first, so a caller that catches the exceptions below reads 0.
        targetPhones[0] = 0;
        if (!isGnomApiAutomationOn(context, false)) {
            // Unlike the Telegram path there is no fallback: the caller gets the exception, and no
            // lock has been set yet.
            throw new IllegalStateException("GnomGuru Services automation is off");
        }
        JSONObject cmd = new JSONObject();
        cmd.put("phone", phone);
        cmd.put("messageId", entity == null ? "" : entity.id);
        cmd.put("pipes", pipes);
        cmd.put("name", client == null ? "" : client.name);
        cmd.put("socials", client == null ? "" : client.getSocialContacts());
        // This is null without the contacts permission or a match; JSONObject.put with a null
        // value removes the key, so the field is then absent.
        cmd.put("phoneName", getPhoneContactName(phone, context));
        cmd.put("executeSend", SettingsServices.getBool("msg_confirm", false) ? "0" : "1");
        if (files != null && !files.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Uri uri : files) {
                context.grantUriPermission(getGGSPackageName(context), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                array.put(uri.toString());
            }
            cmd.put("files", array);
        }
        // The lock is set before the call and released again when the answer is not done.
        lockMessageSending();
        Bundle result = invokeGnomApi(context, "invokeMessengers", text, cmd);
        if (!isGnomApiDone(result)) {
            unlockMessageSending();
            // The services app's "e" text, or a fixed text when there was no answer, becomes the
            // exception message.
            throw new IllegalStateException(result == null ? "GnomGuru Services no answer" : result.getString("e", "GnomGuru Services error"));
        }
        // 1 tells the caller the message was handed over for its phone.
        targetPhones[0] = 1;
    }

    /**
     * The files of a message go to WhatsApp through the services app.
     */
    public static void sendWaFiles(Context context, String source, MessageSynchEntity message, String phone) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("phone", phone);
            cmd.put("messageId", message.id);
            cmd.put("source", source);
            cmd.put("targetApp", source);
            JSONArray files = new JSONArray();
            // Only the first value of each attachment pair goes in the list; a null list sends an
            // empty array.
            if (message.getAttachmentsList() != null) {
                for (Pair<String, String> attachment : message.getAttachmentsList()) {
                    files.put(attachment.first);
                }
            }
            cmd.put("files", files);
            lockMessageSending();
            // The full message text travels with the files; the lock stays on success as in the
            // other hand-overs.
            if (!isGnomApiDone(invokeGnomApi(context, "invokeMessengerFiles", message.getFullText(), cmd))) {
                unlockMessageSending();
            }
        } catch (Exception e) {
            // Any error, including a null message, also releases the lock.
            unlockMessageSending();
            ErrorServices.save(e);
        }
    }

    /**
     * Asks the services app to read the contact of the open chat in a messenger; it answers with
     * "contact_fetched" through the info provider.
     */
    public static void fetchMessengerContact(Activity activity, String pipeName) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("targetApp", pipeName);
            // No lock and no test of "r": only a missing answer counts as failure.
            Bundle result = invokeGnomApi(activity, "fetchContact", "", cmd);
            // A null answer means the provider could not be reached, so the install offer opens.
            if (result == null) askForGnomApiInstall(activity);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * The Telegram account of a phone, as the services app finds it; null when unknown.
     */
    public static TelegramClientData getTelegramUsername(Context context, String phone, long telegramId) {
        if (!isGnomApiOkForTelegram(context, false)) return null;
        try {
            JSONObject cmd = new JSONObject();
            // The phone is sent in international form; text that is not a phone becomes "".
            cmd.put("phone", correctPhoneNumber(phone));
            cmd.put("tgUserId", telegramId);
            Bundle result = invokeGnomApi(context, "getTelegramUser", "", cmd);
            if (!isGnomApiDone(result)) return null;
            // Missing fields fall back to the phone asked for, id -1 (not registered) and ""
            // names.
            return new TelegramClientData(result.getString("phone", phone), result.getLong("id", -1),
                    result.getString("username", ""), result.getString("displayName", ""));
        } catch (JSONException e) {
            ErrorServices.save(e);
            return null;
        }
    }

    /**
     * Fills the client's Telegram data for the given Telegram id; true when found.
     */
    public static boolean getContactTelegramData(Activity activity, ClientSynchEntity client, String telegramId) {
        long id;
        try {
            // A null or non-numeric id becomes 0; the phone is still sent.
            id = Long.parseLong(telegramId);
        } catch (Exception e) {
            id = 0;
        }
        TelegramClientData data = getTelegramUsername(activity, client.getSinglePhone(), id);
        // Not found or id not positive: the client is left untouched.
        if (data == null || !data.isRegistered()) return false;
        // The id is always stored, while the names only overwrite with non-empty values.
        client.setSocial("tgUserId", "" + data.id);
        if (!TextUtils.isEmpty(data.tgName)) client.setSocial("tgUsername", data.tgName);
        if (!TextUtils.isEmpty(data.displayName)) client.setSocial("tgDisplayName", data.displayName);
        return true;
    }

    /**
     * The last Telegram chats, as the services app lists them.
     */
    public static List<ClientSynchEntity> getLastTelegramContacts(Activity activity, int count) {
        List<ClientSynchEntity> result = new ArrayList<>();
        // An empty list, not null, when Telegram is not usable.
        if (!isGnomApiOkForTelegram(activity, false)) return result;
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("count", count);
            Bundle answer = invokeGnomApi(activity, "getTelegramChats", "", cmd);
            if (!isGnomApiDone(answer)) return result;
            // "v" holds a JSON array as text; a missing value parses as an empty array.
            JSONArray chats = new JSONArray(answer.getString("v", "[]"));
            for (int i = 0; i < chats.length(); i++) {
                JSONObject chat = chats.getJSONObject(i);
                ClientSynchEntity client = new ClientSynchEntity();
                client.name = chat.optString("displayName", "");
                // Each chat becomes a new unsaved client; its phone is normalized and may be "".
                client.phone = correctPhoneNumber(chat.optString("phone", ""));
                client.setSocial("tgUserId", "" + chat.optLong("id", 0));
                client.setSocial("tgUsername", chat.optString("username", ""));
                // The chat time goes into _date, as the call date does in getLastCallsContacts.
                client._date = chat.optLong("time", 0);
                result.add(client);
            }
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * Telegram messages with the client, read by the services app.
     */
    public static List<MessageSynchEntity> getClientTelegramMessages(Context context, ClientSynchEntity client, String[] phones) {
        List<MessageSynchEntity> result = new ArrayList<>();
        // A null client or unusable Telegram gives an empty list.
        if (client == null || !isGnomApiOkForTelegram(context, false)) return result;
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("tgUserId", client.getTelegramIdVal());
            cmd.put("phones", new JSONArray(phones == null ? new String[0] : phones));
            Bundle answer = invokeGnomApi(context, "getTelegramMessages", "", cmd);
            if (!isGnomApiDone(answer)) return result;
            JSONArray items = new JSONArray(answer.getString("v", "[]"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                MessageSynchEntity message = new MessageSynchEntity();
                // Ids get a "tg" prefix; an item without an id uses its position, so the third
                // item becomes "tg2".
                message.id = "tg" + item.optString("id", "" + i);
                message.contactId = client.id;
                // Every message is addressed to the client's first phone.
                message.targetId = client.getSinglePhone();
                message.time = item.optLong("time", 0);
                message.incoming = item.optBoolean("incoming", false);
                // Read messages are marked delivered whatever their direction.
                message.status = MessageSynchEntity.STATUS_DELIVERED;
                message.setPipes(MessageSynchEntity.PIPE_TG);
                message.setText(item.optString("text", ""));
                result.add(message);
            }
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
        return result;
    }

    // ---------------------------------------------------------------- phone book

    private static boolean canReadContacts(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The phone book contact id for the phone, or null.
     */
    public static Long getContactIdByPhone(Context context, String phone) {
        // Uses the platform phone lookup, which matches a number in its different written forms;
        // the first match wins. Null on an empty phone, missing permission or no match.
        if (TextUtils.isEmpty(phone) || !canReadContacts(context)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getLong(0);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return null;
    }

    /**
     * Same lookup as getContactIdByPhone but returns the display name; a null context uses the app
     * context.
     */
    public static String getPhoneContactName(String phone, Context context) {
        if (context == null) context = getContext();
        if (TextUtils.isEmpty(phone) || !canReadContacts(context)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return null;
    }

    /**
     * The phone book name for the phone, or the phone itself when it is not there.
     */
    public static String getContactName(String phone, Context context) {
        // Example: no phone book name for "+79001234567" gives "+79001234567".
        String name = getPhoneContactName(phone, context);
        return TextUtils.isEmpty(name) ? phone : name;
    }

    public static boolean isInPhoneBook(Context context, String phone) {
        return getContactIdByPhone(context, phone) != null;
    }

    /**
     * The contact's organization, notes and e-mails as text, one per line.
     */
    public static String getContactData(Context context, String contactId) {
        // The text "null" is rejected too. Returns null on such input or a missing permission, and
        // "" when no matching rows exist.
        if (TextUtils.isEmpty(contactId) || "null".equals(contactId) || !canReadContacts(context)) return null;
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String mime = cursor.getString(0);
                String value = cursor.getString(1);
                if (TextUtils.isEmpty(value)) continue;
                // Other kinds, such as phone numbers and names, are skipped.
                if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)
                        || ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime)
                        || ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    // Values are joined with newlines, with none leading or trailing.
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(value);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return sb.toString();
    }

    /**
     * {e-mail, note} of the phone book contact with this phone; null when there is none.
     */
    public static String[] getEmailAndNoteByPhone(String phone) {
        Context context = getContext();
        Long contactId = getContactIdByPhone(context, phone);
        // No contact or no permission gives null, while a contact without e-mail or note gives
        // {null, null}.
        if (contactId == null) return null;
        String[] result = new String[]{null, null};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Only the first e-mail and first note are kept; the else branch can only see
                // notes because the query selects just these two types.
                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
                    if (result[0] == null) result[0] = cursor.getString(1);
                } else if (result[1] == null) {
                    result[1] = cursor.getString(1);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * The postal address of the client's phone book contact.
     */
    public static String getAddress(Context context, ClientSynchEntity client) {
        // The client's first phone is looked up; no phone book contact gives null.
        if (client == null) return null;
        Long contactId = getContactIdByPhone(context, client.getSinglePhone());
        if (contactId == null) return null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null)) {
            // Only the first postal address is returned.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return null;
    }

    public static Bitmap getPhotoByPhone(Context context, String phone) {
        // Only the first of several numbers is looked up.
        Long contactId = getContactIdByPhone(context, getSinglePhone(phone));
        if (contactId == null) return null;
        try {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
            try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
                // The stream is closed by the try; any read or decode error gives null.
                return stream == null ? null : BitmapFactory.decodeStream(stream);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The data row of the contact with this phone that a messenger (mimeType) added, as a uri to
     * open its chat; found[0] tells whether the messenger knows the contact.
     */
    public static Uri getUriFromPhoneNumbers(Context context, String phone, String mimeType, boolean[] found) {
        // found is only ever set to true, so a caller passing it sets it false first.
        Long contactId = getContactIdByPhone(context, phone);
        if (contactId == null) return null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), mimeType}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (found != null && found.length > 0) found[0] = true;
                // The uri points at the messenger's data row, not at the contact.
                return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(cursor.getLong(0)));
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return null;
    }

    /**
     * Rows are grouped by contact id: a further number of a contact already seen is appended with
     * ';' instead of creating another client.
     */
    private static ArrayList<ClientSynchEntity> queryPhoneContacts(Context context, String selection, String[] args,
                                                                 boolean[] canceledFlag, int maxCount) {
        ArrayList<ClientSynchEntity> result = new ArrayList<>();
        // An empty list without the contacts permission.
        if (!canReadContacts(context)) return result;
        HashMap<String, ClientSynchEntity> byContact = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                selection, args, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                // canceledFlag[0] is tested before each row, so another thread can stop a long
                // read.
                if (canceledFlag != null && canceledFlag.length > 0 && canceledFlag[0]) break;
                String contactId = cursor.getString(0);
                // Numbers that correctPhoneNumber rejects are skipped.
                String phone = correctPhoneNumber(cursor.getString(2));
                if (TextUtils.isEmpty(phone)) continue;
                ClientSynchEntity client = byContact.get(contactId);
                if (client == null) {
                    // maxCount counts contacts, not numbers; reading stops at the first row that
                    // would create one more.
                    if (result.size() >= maxCount) break;
                    client = new ClientSynchEntity();
                    client.name = cursor.getString(1);
                    client.phone = phone;
                    byContact.put(contactId, client);
                    result.add(client);
                } else if (!TextUtilsExt.contains(client.getAllPhones(), phone)) {
                    client.phone += ";" + phone;
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * Phone book contacts whose name contains one of names (all contacts for null).
     */
    public static ArrayList<ClientSynchEntity> getPhoneContactsByName(Context context, String[] names, boolean[] canceledFlag, int maxCount) {
        // Null or empty names means no filter at all.
        if (names == null || names.length == 0) {
            return queryPhoneContacts(context, null, null, canceledFlag, maxCount);
        }
        StringBuilder selection = new StringBuilder();
        String[] args = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            if (i > 0) selection.append(" OR ");
            selection.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).append(" LIKE ?");
            // Example: names {"Ann", "Bob"} give "display_name LIKE ? OR display_name LIKE ?" with
            // args "%Ann%" and "%Bob%".
            args[i] = "%" + names[i] + "%";
        }
        return queryPhoneContacts(context, selection.toString(), args, canceledFlag, maxCount);
    }

    /**
     * Phone book contacts whose number contains one of phones (digits compared).
     */
    public static List<ClientSynchEntity> getPhoneContactsByPhone(Context context, String[] phones, boolean[] canceledFlag, int maxCount) {
        if (phones == null || phones.length == 0) return new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String phone : phones) {
            // Only digits are compared; entries without digits are dropped.
            String digits = cleanPhoneNumber(phone).replace("+", "");
            if (TextUtils.isEmpty(digits)) continue;
            if (args.size() > 0) selection.append(" OR ");
            // Spaces, dashes and brackets are removed from the stored number in SQL so it can be
            // compared with plain digits.
            selection.append("REPLACE(REPLACE(REPLACE(REPLACE(").append(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    .append(", ' ', ''), '-', ''), '(', ''), ')', '') LIKE ?");
            // Only the last 10 digits are matched, so national and international forms find each
            // other: "+79001234567" searches "%9001234567%", which also matches a stored "8 (900)
            // 123-45-67".
            args.add("%" + (digits.length() > 10 ? digits.substring(digits.length() - 10) : digits) + "%");
        }
        // No usable phone gives an empty list instead of an unfiltered query.
        if (args.isEmpty()) return new ArrayList<>();
        return queryPhoneContacts(context, selection.toString(), args.toArray(new String[0]), canceledFlag, maxCount);
    }

    public static List<ClientSynchEntity> getAllPhoneContacts(Context context) {
        // No filter, no cancel flag and no limit.
        return queryPhoneContacts(context, null, null, null, Integer.MAX_VALUE);
    }

    /**
     * With the "copy_phone_names" setting, clients take the name their number has in the phone
     * book; with save the changed clients are stored.
     */
    public static void checkUpdatedPhonebookContacts(Context context, List<ClientSynchEntity> clients, boolean save) {
        // Nothing happens when the "copy_phone_names" setting is off.
        if (clients == null || clients.isEmpty() || !SettingsServices.getBool("copy_phone_names", false)) return;
        List<ClientSynchEntity> changed = new ArrayList<>();
        for (ClientSynchEntity client : clients) {
            if (client == null) continue;
            // Only each client's first phone is looked up.
            String name = getPhoneContactName(client.getSinglePhone(), context);
            if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, client.name)) {
                client.name = name;
                // _needFindName is cleared because a name was found.
                client._needFindName = false;
                changed.add(client);
            }
        }
        if (save && !changed.isEmpty()) {
            List<ClientSynchEntity> stored = new ArrayList<>();
            for (ClientSynchEntity client : changed) {
                // Clients without an id are renamed in memory only.
                if (!TextUtils.isEmpty(client.id)) stored.add(client);
            }
            if (!stored.isEmpty()) ClientsDA.getInstance().insertOrUpdate(stored);
        }
    }

    public static void checkUpdatedPhonebookContacts(Context context, List<ClientSynchEntity> clients) {
        checkUpdatedPhonebookContacts(context, clients, true);
    }

    /**
     * Wraps the one client in a list and always saves.
     */
    public static void checkUpdatedPhonebookContacts(Context context, ClientSynchEntity client) {
        List<ClientSynchEntity> list = new ArrayList<>();
        list.add(client);
        checkUpdatedPhonebookContacts(context, list, true);
    }

    /**
     * Adds a phone book contact through the system editor.
     */
    public static void addContact(Context context, String phone, String name, String email) {
        // Opens the system editor prefilled; nothing is stored until the user confirms there.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        if (!TextUtils.isEmpty(email)) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        // Starting an activity from a non-activity context needs NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Stores the client in the phone book (when the caller asks for it or the "save new contacts
     * to the phone book" setting is on, and the number is not there yet), in the account chosen
     * in the settings (the device's own book when none); onDone gets Activity.RESULT_OK when
     * stored, RESULT_CANCELED otherwise.
     */
    public static void saveToAddressBook(Context context, ClientSynchEntity client, String accountName, boolean showResult,
                                         boolean asked, Action1<Integer> onDone) {
        // Stays RESULT_CANCELED for every skipped or failed case, so a given onDone is called once
        // either way.
        int result = Activity.RESULT_CANCELED;
        try {
            String phone = client == null ? null : client.getSinglePhone();
            // All must hold: a phone, the caller's request or the setting, the write permission,
            // and the number not yet in the phone book.
            if (!TextUtils.isEmpty(phone) && (asked || SettingsServices.getBool(SettingsServices.SAVE_NEW_CONTACTS_TO_PHONEBOOK, false))
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && !isInPhoneBook(context, phone)) {
                // An explicit accountName wins over the CONTACT_BOOK setting.
                String book = accountName != null ? accountName : SettingsServices.get(SettingsServices.CONTACT_BOOK, null);
                Account account = null;
                // The last account with a matching name wins; when none matches, account stays
                // null and the raw contact is stored with null account type and name.
                for (Account a : AccountManager.get(context).getAccounts()) {
                    if (a.name.equals(book)) account = a;
                }
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
                        .build());
                // Back reference 0 puts the raw contact id created by the first operation into the
                // data rows, which is why that insert must stay first in the batch.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, client.getName(context))
                        .build());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
                // On failure the exception is logged and the result stays canceled.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                result = Activity.RESULT_OK;
                if (showResult) GUIUtils.makeToast(context, client.getName(context));
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        if (onDone != null) onDone.call(result);
    }

    // ---------------------------------------------------------------- call log

    private static boolean canReadCallLog(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canUseLastCalls(Activity activity) {
        if (canReadCallLog(activity)) return true;
        // Without the permission, hands over to StoreSpecificUtils.getLastPhoneContacts with count
        // 1 and returns false.
        StoreSpecificUtils.getLastPhoneContacts(activity, 1, false, false);
        return false;
    }

    /**
     * Callers of the last calls, one per number, newest first, as clients (the stored client when
     * the number is known, otherwise a new one named from the phone book, or the unknown-client
     * name when the call log has none). filterDeleted skips numbers of deleted clients; oneYear
     * looks one year back only.
     */
    public static List<ClientSynchEntity> getLastCallsContacts(Context context, int maxCount, boolean filterDeleted, boolean oneYear) {
        List<ClientSynchEntity> result = new ArrayList<>();
        if (!canReadCallLog(context)) return result;
        HashSet<String> seen = new HashSet<>();
        // With oneYear the cut-off is now minus 365 × 24 hours; otherwise minDate 0 lets every
        // call through.
        long minDate = oneYear ? System.currentTimeMillis() - 365L * 24 * HOUR : 0;
        try (Cursor cursor = StoreSpecificUtils.getLastCallsCursor(context,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME})) {
            // maxCount counts distinct callers, not call rows.
            while (cursor != null && cursor.moveToNext() && result.size() < maxCount) {
                long date = cursor.getLong(1);
                // The loop stops at the first older call instead of skipping it, so it needs the
                // cursor ordered newest first.
                if (date < minDate) break;
                String phone = correctPhoneNumber(cursor.getString(0));
                // seen keeps only the first, that is newest, call per normalized number.
                if (TextUtils.isEmpty(phone) || !seen.add(phone)) continue;
                ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(phone);
                // Deleted clients are skipped with filterDeleted; otherwise the stored deleted
                // client is returned as it is.
                if (client != null && client.status == ClientSynchEntity.STATUS_DELETED) {
                    if (filterDeleted) continue;
                }
                if (client == null) {
                    client = new ClientSynchEntity();
                    client.phone = phone;
                    // A new client takes the call log's cached name; with none it gets the
                    // unknown-client text and _needFindName is set.
                    client.name = cursor.getString(3);
                    client._needFindName = TextUtils.isEmpty(client.name);
                    if (client._needFindName) client.name = context.getString(R.string.client_name_unknown);
                }
                // The returned client, stored or new, gets the call date and duration in its
                // underscore fields.
                client._date = date;
                client._duration = cursor.getLong(2);
                result.add(client);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * The last callers as context menu items (client, title).
     */
    public static ArrayList<Pair<Object, String>> getLastCallsContactsMenuItems(Activity activity, int maxCount) {
        ArrayList<Pair<Object, String>> items = new ArrayList<>();
        for (ClientSynchEntity client : StoreSpecificUtils.getLastPhoneContacts(activity, maxCount, true, false)) {
            // Each title is the client's name, a comma and the call time.
            String title = client.getName(activity, true) + ", " + DateUtils.toTimeString(client._date);
            items.add(new Pair<>(client, title));
        }
        return items;
    }

    /**
     * Calls with any of the phones, newest first; the duration is in seconds.
     */
    public static List<AudioRecordEntity> getLastCallsForContact(Context context, String[] phones, int maxCount, boolean onlyIncoming) {
        List<AudioRecordEntity> result = new ArrayList<>();
        if (phones == null || phones.length == 0 || !canReadCallLog(context)) return result;
        // The wanted set holds normalized numbers so both sides are compared in the same form.
        HashSet<String> wanted = new HashSet<>();
        for (String phone : phones) {
            String corrected = correctPhoneNumber(phone);
            if (!TextUtils.isEmpty(corrected)) wanted.add(corrected);
        }
        try (Cursor cursor = StoreSpecificUtils.getLastCallsCursor(context,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE})) {
            while (cursor != null && cursor.moveToNext() && result.size() < maxCount) {
                String phone = correctPhoneNumber(cursor.getString(0));
                if (!wanted.contains(phone)) continue;
                int type = cursor.getInt(3);
                // Missed calls count as incoming.
                boolean incoming = type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.MISSED_TYPE;
                if (onlyIncoming && !incoming) continue;
                AudioRecordEntity record = new AudioRecordEntity();
                record.setPhone(phone);
                record.setDate(cursor.getLong(1));
                record.setDuration(cursor.getLong(2));
                record.setIncoming(incoming);
                // The stored client may be null for an unknown number.
                record.setClient(ClientsDA.getInstance().getClientByPhone(phone));
                result.add(record);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    public static void makeCall(Context context, String phone) {
        // Opens the dialer with the first number filled in; no call is placed.
        if (TextUtils.isEmpty(phone)) return;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(getSinglePhone(phone))));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            TrackUtils.onAction("PhoneUtils", "MakeCall");
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    // ---------------------------------------------------------------- device SMS

    private static boolean canReadSms(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * SMS of the device (inbox and sent) with any of the phones, newest first.
     */
    public static ArrayList<MessageSynchEntity> getLastSmsByPhone(Context context, String[] phones) {
        ArrayList<MessageSynchEntity> result = new ArrayList<>();
        if (phones == null || phones.length == 0 || !canReadSms(context)) return result;
        HashSet<String> wanted = new HashSet<>();
        for (String phone : phones) {
            String corrected = correctPhoneNumber(phone);
            if (!TextUtils.isEmpty(corrected)) wanted.add(corrected);
        }
        // Each box gives up to 200 matching messages; the two lists are then merged newest first.
        readSms(context, StoreSpecificUtils.getSmsInboxUrl(null), true, wanted, 200, result);
        readSms(context, StoreSpecificUtils.getSmsOutboxUrl(null), false, wanted, 200, result);
        result.sort((a, b) -> Long.compare(b.time, a.time));
        return result;
    }

    private static void readSms(Context context, String url, boolean incoming, HashSet<String> wanted, int maxCount,
                                List<MessageSynchEntity> result) {
        // Rows come newest first, so the 200 kept are the latest ones.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(url),
                new String[]{"_id", "address", "date", "body"}, null, null, "date desc")) {
            int count = 0;
            // count rises only on matches, so when few messages match the whole box is read.
            while (cursor != null && cursor.moveToNext() && count < maxCount) {
                String phone = correctPhoneNumber(cursor.getString(1));
                if (!wanted.contains(phone)) continue;
                MessageSynchEntity message = new MessageSynchEntity();
                // Device SMS ids are prefixed with "sms".
                message.id = "sms" + cursor.getString(0);
                message.targetId = phone;
                message.time = cursor.getLong(2);
                message.incoming = incoming;
                message.status = MessageSynchEntity.STATUS_DELIVERED;
                message.setPipes(MessageSynchEntity.PIPE_SMS);
                message.setText(cursor.getString(3));
                result.add(message);
                count++;
            }
        } catch (Exception e) {
            TrackUtils.onActionSpecial("PhoneUtils", "ReadSms", e);
        }
    }

    /**
     * The latest device SMS per number (at most count numbers, daysBack days back).
     */
    public static ArrayList<ClientMessageInfo> getLastSmsInfos(Context context, int count, int daysBack) {
        ArrayList<ClientMessageInfo> result = new ArrayList<>();
        if (!canReadSms(context)) return result;
        // Example: daysBack 7 gives now minus 7 × 24 hours; the 24L keeps the product in long.
        long minDate = System.currentTimeMillis() - daysBack * 24L * HOUR;
        HashSet<String> seen = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"),
                new String[]{"_id", "address", "date", "body", "type"}, "date > ?", new String[]{String.valueOf(minDate)}, "date desc")) {
            while (cursor != null && cursor.moveToNext() && result.size() < count) {
                String phone = correctPhoneNumber(cursor.getString(1));
                // One entry per number: only its newest message is kept, and count limits the
                // numbers.
                if (TextUtils.isEmpty(phone) || !seen.add(phone)) continue;
                ClientMessageInfo info = new ClientMessageInfo();
                info.messageId = "sms" + cursor.getString(0);
                info.clientPhone = phone;
                info.time = cursor.getLong(2);
                info.messageText = cursor.getString(3);
                // Type 1 is the inbox type of the SMS provider; every other type counts as
                // outgoing.
                info.isIncoming = cursor.getInt(4) == 1;
                info.clientPrefPipe = MessageSynchEntity.PIPE_SMS;
                result.add(info);
            }
        } catch (Exception e) {
            TrackUtils.onActionSpecial("PhoneUtils", "ReadSmsInfos", e);
        }
        return result;
    }

    /**
     * Takes the delivery state of an SMS sent from this device from the device's sent box.
     */
    public static void tryUpdateMessageStatus(Context context, MsgStackEntity stack, MessageSynchEntity message) {
        // Only messages in STATUS_SENT are checked.
        if (message == null || message.status != MessageSynchEntity.STATUS_SENT || !canReadSms(context)) return;
        // Matches on exact address and text; the newest matching row is used.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(StoreSpecificUtils.getSmsOutboxUrl(null)),
                new String[]{"status", "date"}, "address = ? AND body = ?",
                new String[]{message.targetId, message.getFullText()}, "date desc")) {
            if (cursor != null && cursor.moveToFirst()) {
                int smsStatus = cursor.getInt(0);
                // Status 0 is the provider's complete value; any other state leaves the message
                // unchanged.
                if (smsStatus == 0) {
                    MessageServices.setSmsDelivered(context, stack, message, MessageSynchEntity.PIPE_SMS, cursor.getLong(1), "device sent box");
                }
            }
        } catch (Exception e) {
            TrackUtils.onActionSpecial("PhoneUtils", "UpdateMessageStatus", e);
        }
    }

    public static int getSMSParts(String text) {
        // Empty text counts as one part.
        if (TextUtils.isEmpty(text)) return 1;
        try {
            // The first value of calculateLength is the number of parts, with the text counted in
            // its real encoding since 7-bit is not forced: 160 plain characters fit one part, 161
            // take two.
            int[] info = SmsMessage.calculateLength(text, false);
            return Math.max(1, info[0]);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * The SIM cards (subscription id, name) of the device.
     */
    public static List<Pair<Integer, String>> getSimNames(Context context) {
        List<Pair<Integer, String>> result = new ArrayList<>();
        // An empty list without READ_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return result;
        }
        try {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (list != null) {
                // The first value is the 1-based position in the active list; a missing display
                // name becomes "SIM 1", "SIM 2" and so on.
                int index = 1;
                for (SubscriptionInfo info : list) {
                    CharSequence name = info.getDisplayName();
                    result.add(new Pair<>(index++, name == null ? "SIM " + (index - 1) : name.toString()));
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * The name of SIM simId (1-based, as the "sms_sim" setting); 0 is the default SIM.
     */
    public static String getSimName(Context context, int simId) {
        // 0 or below gives the localized default label.
        if (simId <= 0) return context.getString(R.string.by_default);
        for (Pair<Integer, String> sim : getSimNames(context)) {
            if (sim.first == simId) return sim.second;
        }
        // A position with no active SIM still gives "SIM n".
        return "SIM " + simId;
    }

    public static boolean canUseSms(Activity activity, boolean askForPermissions) {
        // Without telephony SMS is never usable.
        if (!hasTelephonyFeature(activity)) return false;
        return StoreSpecificUtils.isOkForSms(activity, askForPermissions) == MessageServices.ERR_NONE;
    }

    /**
     * This device sends the automatic SMS (it is the one chosen in the settings).
     */
    public static boolean canSendAutoSMSFromThisDevice() {
        return DeviceServices.canSendMessagesFromThisDevice() && MessageServices.isSMSSettingOn();
    }

    public static boolean canSendEmailFromThisDevice(boolean checkSettings) {
        // No e-mail settings means no device sends e-mail.
        String settings = SettingsServices.get(SettingsServices.EMAIL_SETTINGS, null);
        if (TextUtils.isEmpty(settings)) return false;
        String device = SettingsServices.get("email_device", null);
        // An empty "email_device" setting lets any device send.
        boolean thisDevice = TextUtils.isEmpty(device) || TextUtils.equals(device, DeviceServices.getDeviceId());
        if (!checkSettings) return thisDevice;
        // checkSettings also needs a stored mail password.
        return thisDevice && !TextUtils.isEmpty(ExtendedPreferences.get(ExtendedPreferences.MSG_EMAIL_PASS, null));
    }

    public static boolean canSendSmsNow() {
        // 27 is the hourly cap handed to checkSentMessageStackSize.
        return SettingsServices.isAvailableSmsTime() && checkSentMessageStackSize(27);
    }

    /**
     * Why SMS can't be sent from this device now, or null.
     */
    public static String getSMSRejectionReason(Context context) {
        // Tests run in a fixed order and the first failing one is returned; some reasons are
        // localized texts, others fixed English.
        if (!hasTelephonyFeature(context)) return "no telephony";
        if (isAirplaneModeOn(context)) return context.getString(R.string.no_radio_airplane_mode);
        if (StoreSpecificUtils.isOkForSms(context, false) != MessageServices.ERR_NONE) return context.getString(R.string.no_permissions);
        if (!SettingsServices.isAvailableSmsTime()) return "not sms time";
        if (!checkSentMessageStackSize(27)) return "hour limit";
        return null;
    }

    /**
     * ERROR_CODE_NONE when an automatic message can go now; otherwise the code that
     * SendMessageService handles: airplane mode, no telephony, no permissions, no services app,
     * or the screen is off (messengers are automated on the screen).
     */
    public static int getSendAutoMessageRejectionReason(Context context, boolean isSms) {
        // SMS: telephony, airplane mode, then permissions; the time window and hourly cap are not
        // tested here.
        if (isSms) {
            if (!hasTelephonyFeature(context)) return MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_FEATURE;
            if (isAirplaneModeOn(context)) return MessageSynchEntity.ERROR_CODE_AIRPLAIN_MODE;
            if (StoreSpecificUtils.isOkForSms(context, false) != MessageServices.ERR_NONE) return MessageSynchEntity.ERROR_CODE_NO_PERMISSION;
            return MessageSynchEntity.ERROR_CODE_NONE;
        }
        // Messenger path: the automation flag first, then the screen.
        if (!isGnomApiAutomationOn(context, false)) return MessageSynchEntity.ERROR_CODE_OLD_GNOM_SERVICES;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A dark screen or a locked keyguard both count as screen off.
        if ((pm != null && !pm.isInteractive()) || (km != null && km.isKeyguardLocked())) return MessageSynchEntity.ERROR_CODE_SCREEN_IS_OFF;
        return MessageSynchEntity.ERROR_CODE_NONE;
    }

    /**
     * Sends one message of the send queue as SMS; 0 when handed to the system.
     */
    public static int sendOneTextMessage(Context context, MsgStackEntity stack, MessageSynchEntity message, Map<String, String> info) {
        String text = message.getFullText();
        try {
            StoreSpecificUtils.startExternalSMS(context, message.targetId, text, message.id);
            // Records the part count of the text when info is given.
            if (info != null) info.put("smsParts", "" + getSMSParts(text));
            return MessageSynchEntity.ERROR_CODE_NONE;
        } catch (IllegalArgumentException e) {
            String reason = e.getMessage() == null ? "" : e.getMessage();
            if (info != null) info.put("smsError", reason);
            // The exception text is mapped by keywords in this order, so a text naming both
            // permission and phone maps to no permission; any other text means try later.
            if (reason.contains("permission")) return MessageSynchEntity.ERROR_CODE_NO_PERMISSION;
            if (reason.contains("Airplane")) return MessageSynchEntity.ERROR_CODE_AIRPLAIN_MODE;
            if (reason.contains("Telephony")) return MessageSynchEntity.ERROR_CODE_NO_TELEPHONY_FEATURE;
            if (reason.contains("phone")) return MessageSynchEntity.ERROR_CODE_PHONE_NUMBER_INVALID;
            if (reason.contains("text")) return MessageSynchEntity.ERROR_CODE_MESSAGE_TEXT_INVALID;
            return MessageSynchEntity.ERROR_CODE_TRY_LATER;
        } catch (SecurityException e) {
            return MessageSynchEntity.ERROR_CODE_NO_PERMISSION;
        } catch (Exception e) {
            ErrorServices.save(e);
            return MessageSynchEntity.ERROR_CODE_TRY_LATER;
        }
    }

    /**
     * Sends a message of the old SMS queue: 0 sent, 2 try again in a minute, 3 postpone an
     * hour, 4 wait for the allowed SMS time.
     */
    public static int sendOneTextMessage(Context context, SmsEntity sms) {
        // The time window is tested first, so outside the allowed hours 4 wins over the hourly
        // cap's 3.
        if (!SettingsServices.isAvailableSmsTime()) return 4;
        if (!checkSentMessageStackSize(27)) return 3;
        try {
            StoreSpecificUtils.startExternalSMS(context, sms.phone, sms.message, sms.id);
            return 0;
        } catch (IllegalArgumentException e) {
            // An argument error retries in a minute in airplane mode, otherwise an hour later.
            return isAirplaneModeOn(context) ? 2 : 3;
        } catch (Exception e) {
            ErrorServices.save(e);
            // Other errors are logged and retried in a minute.
            return 2;
        }
    }

    private static ArrayList<String> getSentMessages() {
        ArrayList<String> list = ExtendedPreferences.getList(PREF_SENT_MESSAGES);
        // A missing list reads as empty.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Remembers a sent message (id and time) for the duplicate check and the hourly limit.
     */
    public static synchronized void saveLastSentMessage(String messageId) {
        ArrayList<String> list = getSentMessages();
        // Entries are "<id>|<millis>", for example "m1|123456", and a null id is stored as ""; the
        // oldest entries beyond 100 are dropped.
        list.add((messageId == null ? "" : messageId) + "|" + System.currentTimeMillis());
        while (list.size() > 100) list.remove(0);
        // synchronized keeps concurrent read-modify-write calls in this process from losing
        // entries.
        ExtendedPreferences.setList(list, PREF_SENT_MESSAGES);
    }

    /**
     * The message with this id was sent already.
     */
    public static synchronized boolean isDuplicate(String messageId) {
        // Empty ids are never duplicates.
        if (TextUtils.isEmpty(messageId)) return false;
        for (String item : getSentMessages()) {
            // The '|' after the id keeps "m1" from matching "m12|...".
            if (item.startsWith(messageId + "|")) return true;
        }
        return false;
    }

    /**
     * Fewer than maxPerHour messages were sent in the last hour.
     */
    public static synchronized boolean checkSentMessageStackSize(int maxPerHour) {
        long from = System.currentTimeMillis() - HOUR;
        int count = 0;
        for (String item : getSentMessages()) {
            // lastIndexOf lets ids that contain '|' still parse; entries whose time fails to parse
            // are not counted.
            int split = item.lastIndexOf('|');
            try {
                if (split >= 0 && Long.parseLong(item.substring(split + 1)) > from) count++;
            } catch (NumberFormatException ignored) {
            }
        }
        // Example with maxPerHour 27: 26 entries in the last hour allow sending, 27 do not; since
        // at most 100 entries are kept, a cap above 100 always passes.
        return count < maxPerHour;
    }

    /**
     * Opens the system SMS app with the text.
     */
    public static void sendSmsSystemActivity(Context context, String phone, String text) {
        // Only the first number is used, and the text goes in the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(getSinglePhone(phone))));
        intent.putExtra("sms_body", text);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    public static void startExternalSMS(Context context, String phone, String text, String messageId) {
        StoreSpecificUtils.startExternalSMS(context, phone, text, messageId);
    }

    /**
     * Messenger sending waits until the screen is on again; then the send queue is flushed.
     */
    public static synchronized void setWaitForScreenActivated(Context context) {
        // The flag is saved first, so it is set even when the receiver can't be registered.
        ExtendedPreferences.setBool(PREF_WAIT_FOR_SCREEN, true);
        // Registered at most once; later calls only set the flag.
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Registered on the application context, so it outlives the calling activity.
            try {
                // screen broadcasts come from the system only
                context.getApplicationContext().registerReceiver(screenReceiver, filter);
            } catch (Exception e) {
                // Cleared on failure so the next call tries to register again.
                screenReceiver = null;
                ErrorServices.save(e);
            }
        }
    }

    public static synchronized void onScreenActivated(Context context) {
        // SCREEN_ON and USER_PRESENT can both arrive; the flag is cleared before the flush, so
        // only the first of them flushes.
        if (!ExtendedPreferences.getBool(PREF_WAIT_FOR_SCREEN, false)) return;
        ExtendedPreferences.setBool(PREF_WAIT_FOR_SCREEN, false);
        if (screenReceiver != null) {
            try {
                // Unregister errors are ignored and the field is cleared anyway.
                context.getApplicationContext().unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
            screenReceiver = null;
        }
        SendMessageService.flush(context, false, "ScreenOn");
    }

    // ---------------------------------------------------------------- call recording

    /**
     * Calls are recorded when it is switched on and the plan has it.
     */
    public static boolean useRecordCalls() {
        // Both the user switch and PaymentLogic.canUseCallRecording must allow it.
        return ExtendedPreferences.getBool(PREF_USE_RECORD_CALLS, false) && PaymentLogic.canUseCallRecording(null);
    }

    public static void setUseCallRecord(boolean use) {
        ExtendedPreferences.setBool(PREF_USE_RECORD_CALLS, use);
    }
}
