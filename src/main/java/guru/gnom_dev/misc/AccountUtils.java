/*
 * Collects static helpers for the signed-in user's account and device: login and password state
 * checks, email and Google account lookup, permission checks, phone confirmation by code, A/B test
 * bucketing, wake-lock-guarded actions and fingerprint login. Most state is read from
 * ExtendedPreferences, SettingsServices and FileStoredSettings, while two lazily filled caches
 * (abTestIndex, trackMode) and a shared set of wake-lock names live here. getABTestIndex depends
 * on getUserGUID, which creates and stores the user id on first use. trackMode stays cached until
 * reset() is called.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ChildAccountEntity;

import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

public class AccountUtils {

    public static final boolean HideHints = false;
    public static final boolean IsDebug = false;
    public static final boolean IsStage = false;
    public static final boolean TrackActions = true;
    /**
     * Cached A/B bucket; -1 means not yet computed. Once set, it is kept for the rest of the
     * process whatever offers count later calls pass.
     */
    private static int abTestIndex = -1;
    /**
     * Cached "debug" setting; null means it has not been read yet, or reset() cleared it.
     */
    private static Integer trackMode;

    /**
     * Signed in only when all three hold: the stored account state has reached
     * ACCOUNT_INITIALIZED, login data is valid, and the first data load has finished.
     */
    public static boolean checkCurrentAuth() {
        return ExtendedPreferences.getInt("ACCOUNT_STATE", 0) >= ExtendedPreferences.ACCOUNT_INITIALIZED && HttpHelperBase.loginDataIsValid()
                && ExtendedPreferences.getBool("first_dataload_done", false);
    }

    /**
     * Prefers the stored user name. If it is empty, it returns the first device account of Google
     * type whose name is an email address, and otherwise "". Unlike getGoogleAccount, it does not
     * request GET_ACCOUNTS first.
     */
    public static String getAccountEmail(Context context) {
        String ret = FileStoredSettings.get("__USER_NAME__", "");
        if (TextUtils.isEmpty(ret)) {

            ret = "";
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager accountManager = AccountManager.get(context);
            for (Account account : accountManager.getAccounts()) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    String type = account.type;
                    if ("com.google".equals(type)) {
                        return possibleEmail;
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Asks for GET_ACCOUNTS but scans the accounts whatever the answer, because the request runs
     * asynchronously. Returns the first Google-type account whose name is an email, or null if
     * there is none.
     */
    public static String getGoogleAccount(Context context) {
        ensureHavePermission(context, Manifest.permission.GET_ACCOUNTS);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccounts()) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                String type = account.type;
                if ("com.google".equals(type)) {
                    return possibleEmail;

                }
            }
        }
        return null;
    }

    /**
     * The comparisons run on the upper-cased stored user name, so case in the stored value does
     * not matter.
     */
    public static boolean isDebugAccount() {
        String account = FileStoredSettings.get("__USER_NAME__", "").toUpperCase();
        return account.startsWith("DEBUG") && account.endsWith("VENDOR.EXAMPLE") ||
                account.startsWith("J.DOE");
    }

    public static boolean isTestAccount() {
        String account = FileStoredSettings.get("__USER_NAME__", "").toUpperCase();
        return !account.startsWith("DEBUG") && account.endsWith("VENDOR.EXAMPLE");
    }

    public static boolean isTestGPAccount() {
        String account = FileStoredSettings.get("__USER_NAME__", "").toUpperCase();
        return account.startsWith("TEST-GOOGLE") && account.endsWith("VENDOR.EXAMPLE");
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts a request and
     * returns false, so the result comes later in the activity's permission callback. In that case
     * ctx must be an Activity, or the casts throw.
     */
    public static boolean ensureHavePermission(Context ctx, String permission) {
        if (!(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, permission))) {
            boolean showedRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) ctx, permission);
            // The request code passed here tells the callback whether the rationale should have
            // been shown: 152 if so, 151 if not.
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{permission},
                    showedRationale ? 152 : 151);
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when every permission call recording asks for (storage, microphone, phone state) is
     * already granted. Requests nothing.
     */
    public static boolean hasCallRecordPermissions(Context ctx) {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void sendEmailToDevTeam(Activity activity) {
        sendEmail(activity, activity.getString(guru.gnom_dev.R.string.contact_developer), "support.team@vendor.example", activity.getString(guru.gnom_dev.R.string.need_help_with_app), activity.getString(guru.gnom_dev.R.string.contact_developer_email_text));
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and the subject and body
     * come in as extras.
     */
    public static void sendEmail(Activity activity, String title, String mailTo, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailTo));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(emailIntent, title));
    }

    /**
     * If no start time is stored, the current time is returned. Nothing is saved, so each call on
     * a fresh install gives a new value.
     */
    public static long getAccountStart() {
        return SettingsServices.getLong("account_start", System.currentTimeMillis());
    }


    /**
     * Any failure to start the view intent, such as no app handling the URL, is shown to the user
     * as a snackbar and is not thrown.
     */
    public static void openWeb(Activity activity, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception ex) {
            GUIUtils.makeSnack(activity, R.string.unable_to_open_browser);
        }
    }

    /**
     * Buckets the user by the last three hex digits of the user id modulo offers. For example, a
     * uid ending in "1f4" gives 0x1F4 = 500, and 500 % 3 = 2. An empty uid or a parse error
     * returns 0 without caching.
     */
    public static int getABTestIndex(int offers) {
        if (abTestIndex < 0) {
            String uid = AccountUtils.getUserGUID();
            if (TextUtils.isEmpty(uid)) {
                return 0;
            }
            try {
                int len = uid.length();
                // A uid of three characters or fewer leaves abTestIndex at -1, so that value is
                // returned and the index is recomputed on the next call.
                if (len > 3) {
                    abTestIndex = Integer.parseInt(uid.substring(len - 3), 16) % offers;
                }
            } catch (Exception ex) {
                ErrorServices.save(ex);
                return 0;
            }
        }
        return abTestIndex;
    }

    /**
     * True only when the stored password counts as empty and no Google email is stored, so users
     * who signed in with Google are not asked to set a password.
     */
    public static boolean needChangePassword() {
        boolean result = isPasswordEmpty();
        if (result) {
            if (!TextUtils.isEmpty(ExtendedPreferences.get("USER_GOOGLE_EMAIL", null))) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isPasswordEmpty() {
        String password = ExtendedPreferences.get("__USER_PASS__", null);
        // A 26-character value starting with "undf" is treated the same as a missing password.
        return TextUtils.isEmpty(password) || password.length() == 26 && password.startsWith("undf");
    }


    /**
     * Compares the cached track mode with the given value, so it picks up a changed "debug"
     * setting only after reset().
     */
    public static boolean isSpecialDebugAccount(int trackSchedule) {
        return getTrackMode() == trackSchedule;
    }

    /**
     * Accepts the "devices" setting either as an object holding a "list" array or as a bare JSON
     * array. An empty or missing setting counts as 0 devices, and text that parses as neither
     * shape gives 1.
     */
    public static int getDevicesCount() {
        try {
            String devices = SettingsServices.get("devices", null);
            JSONArray devlist;
            try {
                // With an empty setting, the new empty object has no "list" key, so getJSONArray
                // throws and the fallback below produces an empty array.
                JSONObject res = TextUtils.isEmpty(devices) ? new JSONObject() : new JSONObject(devices);
                devlist = res.getJSONArray("list");
            } catch (JSONException je) {
                if (TextUtils.isEmpty(devices)) {
                    devlist = new JSONArray();
                } else {
                    devlist = new JSONArray(devices);
                }
                JSONObject res = new JSONObject();
                res.put("list", devlist);
            }
            return devlist.length();
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * False for account emails ending with the vendor domain or starting with one fixed prefix, so
     * those accounts skip update checks.
     */
    public static boolean canCheckForUpdate() {
        String account = getAccountEmail(DBTools.getContext());
        return !(account == null || account.endsWith("vendor.example") || account.startsWith("jane.r.roe"));
    }

    /**
     * Names of wake locks that executeForcedAction currently holds. Every access locks on the set
     * itself, because release can happen on a Handler thread.
     */
    private static HashSet<String> wakeLockNames = new HashSet<>();

    /**
     * Runs callback under a partial wake lock named after action. If a lock with that name is
     * already tracked, callback runs at once with no new lock, so nested or repeated calls share
     * one lock. With releasePause 0 the lock is released right after callback; otherwise release
     * is posted that many milliseconds later on the caller's looper.
     */
    public static void executeForcedAction(Context ctx, String action, Action0 callback, final long releasePause) {
        boolean tracked;
        synchronized (wakeLockNames) {
            tracked = wakeLockNames.contains(action);
        }
        if (!tracked) {
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, action);
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The 1000 ms timeout lets the system drop the lock by itself even if no release
                // ever runs. Turning off reference counting afterwards means a single release()
                // frees it.
                wakeLock.acquire(1000);
                wakeLock.setReferenceCounted(false);
                synchronized (wakeLockNames) {
                    wakeLockNames.add(action);
                }
            }

            // If callback throws, the lock is released and the name untracked before the exception
            // is passed on, so a later call can take the lock again.
            try {
                callback.call();
            } catch (Exception ex) {
                releaseWakeLock(action, wakeLock, "WakeReleased2");
                throw ex;
            }
            if (releasePause == 0) {
                releaseWakeLock(action, wakeLock, "WakeReleased2");
            } else {
                try {
                    // new Handler() needs a Looper on the calling thread. If it cannot be built,
                    // the RuntimeException catch below releases the lock at once.
                    new Handler().postDelayed(() -> {
                        try {
                            if (wakeLock != null) {
                                releaseWakeLock(action, wakeLock, "WakeReleased1");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // The name is removed here as well as in releaseWakeLock, so the
                            // action is untracked even if the release throws.
                            if (wakeLockNames != null) {
                                synchronized (wakeLockNames) {
                                    wakeLockNames.remove(action);
                                }
                            }
                        }
                    }, releasePause);
                } catch (RuntimeException ex) {
                    releaseWakeLock(action, wakeLock, "WakeReleased2");
                }
            }
        } else {
            callback.call();
        }
    }

    /**
     * Release errors are ignored, but the finally block always removes the name, so the set never
     * keeps a name after a release attempt.
     */
    private static void releaseWakeLock(String action, PowerManager.WakeLock wakeLock, String reasonCode) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception wlex) {
        } finally {
            if (wakeLockNames != null) {
                synchronized (wakeLockNames) {
                    wakeLockNames.remove(action);
                }
            }
        }
    }

    /**
     * Removes "<app name> code:" from the message and keeps the text before the first blank line
     * followed by "#". For example, "App code: 1234\n\n#x" gives " 1234", which tryConfirmPhone
     * trims. A message without that marker is rejected.
     */
    public static String tryConfirmPhoneFromMessage(Context context, String message) {
        // replaceAll reads its first argument as a regular expression, so any regex characters in
        // the app name affect matching.
        String confirmCode = message.replaceAll(context.getString(guru.gnom_dev.R.string.app_name) + " code:", "");
        int ps = confirmCode.indexOf("\n\n#");
        if (ps < 0) {
            return "code is bad:" + confirmCode;
        } else {
            return tryConfirmPhone(confirmCode.substring(0, ps));
        }
    }

    /**
     * Compares the trimmed code with the stored reg_code. On a match it stores reg_phone as both
     * the phone and the confirmed phone, marks user settings for sync, and records
     * "phone:timestamp" in reg_code_done. The returned text says which way it went, and the
     * success text starts with a comma.
     */
    public static String tryConfirmPhone(String confirmCode) {
        String comment;
        String code = ExtendedPreferences.get("reg_code", "");
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(confirmCode) && code.trim().equals(confirmCode.trim())) {
            String phone = ExtendedPreferences.get("reg_phone", "");
            comment = ",code is ok, confirmed";

            SettingsServices.set("phone", phone);
            SettingsServices.set("phone_confirmed", phone);
            ExtendedPreferences.setBool("user_settings_need_synch", true);
            ExtendedPreferences.set("reg_code_done", phone + ":" + System.currentTimeMillis());
        } else {
            comment = "code is bad:" + confirmCode;
        }
        return comment;
    }

    /**
     * Copies the service APK download address to the clipboard before opening the support page, so
     * the user can paste it in a browser. A failure to open the page is ignored.
     */
    public static void openGnomApiLink(Activity activity) {
        String text = "https://vendor.example/downloads/gnom_services.apk";
        GUIUtils.copyToClipboard(activity, text, false);
        try {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse("https://vendor.example/Support/Services"));
            activity.startActivity(in);
        } catch (Exception ignored) {
        }
    }

    public static void reportEvent(Context context, String text) {
    }

    public static boolean getTrackAllActions() {
        return getTrackMode() == 1;
    }

    /**
     * Reads the "debug" setting (default 0) once and serves it from the cache after that.
     */
    public static int getTrackMode() {
        if (trackMode == null) {
            trackMode = SettingsServices.getInt("debug", 0);
        }
        return trackMode;
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static void onApplicationStart(Context context) {
        ChildAccountEntity.reset();
    }

    /**
     * The first call generates and stores a new id and reports an "AppInstall" event with the app
     * version code. Later calls return the stored id, so only that first call reports an install.
     */
    public static String getUserGUID() {
        String ret = ExtendedPreferences.get("uid", null);
        if (ret == null) {
            ret = MathUtils.getNewUUID();
            ExtendedPreferences.set("uid", ret);
            TrackUtils.onAction("AppInstall", GUIUtils.getApplicationVersionCode() + "");
        }
        return ret;
    }

    public static void reset() {
        trackMode = null;
    }

    /**
     * Stores the day id only if it is later than the stored one, so an earlier timestamp never
     * moves last_usage back.
     */
    public static void updateLastAppUsage(long time) {
        int dayCurrent = DateUtils.getDayId(time);
        int dayLast = SettingsServices.getInt("last_usage", 0);
        if (dayLast < dayCurrent) {
            SettingsServices.setInt("last_usage", dayCurrent);
        }
    }

    public static boolean isGoogleSignedIn() {
        return !TextUtils.isEmpty(ExtendedPreferences.get("USER_GOOGLE_TOKEN", ""));
    }

    /**
     * Shows the biometric prompt. Results arrive on the main thread through the main executor, and
     * either callback may be null.
     */
    public static void startFingerAuth(FragmentActivity activity, Action1<BiometricPrompt.AuthenticationResult> successCallback,
                                       Action2<Integer, CharSequence> failCallback) {
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (failCallback != null) {
                    failCallback.call(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (successCallback != null) {
                    successCallback.call(result);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                if (failCallback != null) {
                    // A single failed attempt, such as an unrecognised finger, is reported as code
                    // -1 with "Unknown". The prompt stays open after it.
                    failCallback.call(-1, "Unknown");
                }
            }
        });

        // The negative button is labelled as logout. Pressing it ends the prompt through
        // onAuthenticationError, not through a separate callback.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.entrance))
                .setDescription(activity.getString(R.string.use_finger_to_unlock))
                .setNegativeButtonText(activity.getString(R.string.logout))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Checks for weak biometrics. Three known failure states show a toast before returning false,
     * and any other status returns false without a message.
     */
    public static boolean canUseFingerprint(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {

            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;

            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Toast.makeText(context, "no sensor found!", Toast.LENGTH_SHORT).show();
                return false;

            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Toast.makeText(context, "not available", Toast.LENGTH_SHORT).show();
                return false;

            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Toast.makeText(context, "There is no fingerprint saved on your phone!", Toast.LENGTH_SHORT).show();
                return false;
        }
        return false;
    }
}
