/*
 * Handles the account's setup and upkeep: setup after login or on first initialization, choosing
 * server URLs by the stored country, logging out this device or others, phone confirmation,
 * support chats, feedback, and periodic cleanup. State is kept mainly in two preference stores:
 * ExtendedPreferences holds device-local flags and timestamps, and SettingsServices holds account
 * settings. Methods share keys through these stores; for example checkCountry writes the country
 * key "w" that defineServerList reads. initializeAccount runs checkSettings and
 * addInitialStatistics before a background login. performDailyWorkout calls performWeeklyWorkout
 * first, and both are gated by stored timestamps.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ChangeJournalDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.db.GnomDB;
import guru.gnom_dev.db.InternalLogDA;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.DeviceEntity;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SendMsgUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.showview.ShowcaseBuilder;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceInterfaceActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsActivity;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * Has no fields and every method is static, so state lives only in the stores and database
 * accessors it calls.
 */
public class AccountServices {

    /**
     * Marks several first-run prompts as already handled and sets the navigation open count to -1.
     * START_USAGE_ON_DEVICE is written only when it is still 0, so an existing device start time
     * survives a later login. The reinstall setup flag is taken from PaymentLogic.isSuperTrial at
     * that moment, and onFirstDataLoadDone computes it again later.
     */
    static public void initAccountAfterLogin() {
        ExtendedPreferences.setInt("nav_open_count", -1);
        ExtendedPreferences.setLong("REMIND_ABOUT_VIDEO", 0);
        ExtendedPreferences.setBool("info_main_search", true);
        ExtendedPreferences.setBool("ASKED_FOR_GOOGLE_DRIVE", true);
        ExtendedPreferences.setBool("ShowWidgetInfoActivity.Shown", true);
        ExtendedPreferences.setBool("PhoneCallService.SHOW_OVERLAY_DEFINED", true);


        if (ExtendedPreferences.getLong("START_USAGE_ON_DEVICE", 0) == 0)
        {
            ExtendedPreferences.setLong("START_USAGE_ON_DEVICE", System.currentTimeMillis());
            ExtendedPreferences.setBool("SHOW_BRF_ON_REINST", !PaymentLogic.isSuperTrial());
        }
    }


    /**
     * A missing account_start reads as the default -1, which is below the cutoff, so both a
     * missing and an implausibly old start are reset to now. Only in that case is the trial expiry
     * recomputed, after the new start is written.
     */
    public static void checkSettings() {
        // account start is missing or earlier than 1980
        if (SettingsServices.getLong("account_start", -1) < 315532800000L) {
            SettingsServices.setLong("account_start", System.currentTimeMillis());
            PaymentLogic.defineTrialExpirationDate();
        }


        // The locale is written twice, first as a placeholder, so the stored value passes through
        // a change even when it already equals the app's locale string; that same locale then
        // feeds the country fallback.
        String curLocale = DBTools.getContext().getString(R.string.locale);
        SettingsServices.set("locale", "temp");
        SettingsServices.set("locale", curLocale);
        checkCountry(curLocale);
    }

    /**
     * Acts only while "w" is empty, so a stored country is never recomputed here. The phone's
     * country ISO is preferred. Otherwise one of the six listed locales is used as is, and any
     * other locale is logged and stored as "xx". For example, no phone country plus locale "it"
     * gives "xx", which defineServerList treats like "ru".
     */
    private static void checkCountry(String curLocale) {
        String w = SettingsServices.get("w", null);
        if (TextUtils.isEmpty(w)) {
            w = PhoneUtils.getCurrentCountryIso();
            if (TextUtils.isEmpty(w)) {
                if (!"ru".equals(curLocale) &&
                        !"en".equals(curLocale) &&
                        !"de".equals(curLocale) &&
                        !"es".equals(curLocale) &&
                        !"fr".equals(curLocale) &&
                        !"pt".equals(curLocale)) {
                    ErrorServices.save("Account", "CountryError_" + curLocale);
                    w = "xx";
                } else {
                    w = curLocale;
                }
            }
            SettingsServices.set("w", w);
        }
    }

    /**
     * Does the full setup for a newly created account. Defaults are applied before checkSettings,
     * which then fills account_start and the country. Unlike initAccountAfterLogin,
     * START_USAGE_ON_DEVICE is overwritten with now unconditionally, so performDailyWorkout skips
     * its work for the next day. ACCOUNT_STATE 3 is stored and the device is registered as main
     * before the background login starts.
     */
    static public void initializeAccount() {
        ScheduleSettings.onAccountInit();
        DatesServices.ensureDateCreated(DateUtils.getTodayId());

        PreferenceNotificationsActivity.setDefaults();
        PreferenceInterfaceActivity.setDefaults();
        SettingsServices.setDefaults();

        SettingsServices.checkTimeZone(true, TimeZone.getDefault());
        checkSettings();
        AccountServices.addInitialStatistics();

        ExtendedPreferences.setBool("first_dataload_done", true);
        ExtendedPreferences.setInt("GUIDE_PERSONAL_MESSAGE_SHOWN", 1);
        long currTime = System.currentTimeMillis();
        ExtendedPreferences.setLong("START_USAGE_ON_DEVICE", currTime);
        // 86400000 ms is one day: the video reminder time is placed one day before now, and the
        // password-change suggestion and phone check one day after.
        ExtendedPreferences.setLong("REMIND_ABOUT_VIDEO", currTime - 86400000L);
        ExtendedPreferences.setLong("lastPassChangeSuggestionTime", currTime + 86400000L);
        ExtendedPreferences.setLong("CheckPhoneTime", currTime + 86400000L);
        ShowcaseBuilder.startShow("WORK_START");
        ExtendedPreferences.setInt("ACCOUNT_STATE", 3);
        DeviceServices.setThisAsMainDevice();
        DeviceServices.reset();

        tryLogin();
    }

    /**
     * Returns server base URLs in preference order. checkSettings runs first so that the country
     * key "w" exists. A custom stored server comes back alone and the "server" setting is left
     * untouched. Otherwise "ru", empty or "xx" picks the first built-in URL and any other country
     * picks the second. The choice is stored as "server" and placed first; for example, w = "de"
     * yields [second, first]. A new mutable list is returned each time.
     */
    public static List<String> defineServerList() {
        checkSettings();

        // A stored "server" that is neither built-in server (e.g. a local server) is kept as the only one.
        String storedServer = SettingsServices.get("server", "");
        if (!TextUtils.isEmpty(storedServer) && !List.of("https://server-one.example/API/", "https://server-two.example/").contains(storedServer))
            return new ArrayList<>(List.of(storedServer));

        String country = SettingsServices.get("w", "ru");
        if (TextUtils.isEmpty(country) || TextUtils.equals("xx", country))
        {
            country = "ru";
        }

        String mainServerUrl = TextUtils.equals("ru", country) ? "https://server-one.example/API/" : "https://server-two.example/";
        SettingsServices.set("server", mainServerUrl);
        List<String> serverUrl = new ArrayList<>(List.of("https://server-one.example/API/", "https://server-two.example/"));
        // Removing and then inserting at index 0 moves the main URL to the front and keeps the
        // other as a fallback, so this branch always returns exactly two entries.
        serverUrl.remove(mainServerUrl);
        serverUrl.add(0, mainServerUrl);
        return serverUrl;
    }

    /**
     * Skipped when a Google e-mail is stored. Otherwise it logs in on a new thread with the user
     * name from FileStoredSettings and the password from ExtendedPreferences. The StringBuilder
     * argument is never read afterwards and exceptions are swallowed, so the caller gets no
     * outcome.
     */
    private static void tryLogin() {
        if (!TextUtils.isEmpty(ExtendedPreferences.get("USER_GOOGLE_EMAIL", "")))
        {
            return;
        }
        new Thread(() -> {
            try {
                String userName = FileStoredSettings.get("__USER_NAME__", "");
                String userPass = ExtendedPreferences.get("__USER_PASS__", "");
                HttpFactory.getHelper().login(userName, userPass, new StringBuilder());
            } catch (Exception e) {
                // login failures are ignored here
            }
        }).start();
    }

    /**
     * Both the display name and the phone must be non-empty; sendFeedback uses this to require a
     * profile before writing to the developer.
     */
    public static boolean isProfileFilled() {
        String displayName = SettingsServices.get("display_name", "");
        String myPhone = SettingsServices.get("phone", "");
        return !TextUtils.isEmpty(displayName)
                && !TextUtils.isEmpty(myPhone);
    }

    /**
     * Either a confirmed phone or a Telegram user name is enough. Unlike startWASupport, this does
     * not check that the confirmed phone equals the current one.
     */
    public static boolean isProfileConfirmed() {
        String myPhoneConf = SettingsServices.get("phone_confirmed", "");
        String tgUser = SettingsServices.get("tg_user", "");

        return !TextUtils.isEmpty(myPhoneConf) || !TextUtils.isEmpty(tgUser);
    }

    /**
     * ACCOUNT_STATE 0 and an empty stored password are written before the server logout is
     * requested.
     */
    public static void logout() {
        ExtendedPreferences.setInt("ACCOUNT_STATE", 0);
        ExtendedPreferences.set("__USER_PASS__", "");
        TrackUtils.onAction("AccountServices", "Logout");
        HttpFactory.getHelper().logout(true);
    }

    /**
     * Works on a background thread and sends nothing when the list is null or empty. Device ids go
     * under "d" together with push type 13 and a text naming this device's model. The note object
     * is serialized to a string and nested inside the root object as "note". The response is
     * parsed only far enough to read an integer "result", so a missing key or bad JSON is tracked
     * as a failure like any network error.
     */
    static public void logoutDevices(List<DeviceEntity> devices) {
        new Thread(() -> {
            JSONObject requestData = null;
            try {
                requestData = new JSONObject();
                JSONArray deviceJson = new JSONArray();
                if (devices == null || devices.size() == 0) {
                    return;
                }

                for (DeviceEntity i : devices) {
                    deviceJson.put(i.idString);
                }

                requestData.put("d", deviceJson); //devices
                requestData.put("t", 13); //push type
                requestData.put("text", "I am " + DeviceServices.getDeviceModelOld());

                JSONObject root = new JSONObject();
                root.put("note", requestData.toString());


                String res = HttpFactory.getHelper().invokeJSONPost("Company/PushNote1", root.toString());
                if (res != null) {
                    JSONObject j = new JSONObject(res);
                    j.getInt("result");
                }


            } catch (Exception e) {
                TrackUtils.onAction("logoutDevices", "Failed", e);
            }
        }).start();
    }

    /**
     * The phone counts as confirmed only when phone_confirmed equals the current phone, so
     * changing the phone after confirming sends the user through confirmation again. A confirmed
     * user gets a WhatsApp chat to the support number with a start text.
     */
    static public void startWASupport(Activity context)
    {
        String email = "+15550100000";

        String myPhone = SettingsServices.get("phone", null);
        String myPhoneConf = SettingsServices.get("phone_confirmed", null);
        if (!TextUtils.isEmpty(myPhone) && TextUtils.equals(myPhone, myPhoneConf))
        {
            String text = context.getString(R.string.help_whatsapp_start);
            SendMsgUtils.startWhatsAppAny(context, email, text);
        } else
        {
            AccountServices.confirmByWA(context);
        }
    }


    /**
     * Requires a confirmed phone as in startWASupport and also a stored Telegram user. On success
     * it opens the support chat link and copies the login to the clipboard: the stored user name
     * for the main account (id 0), or a child account's e-mail. Otherwise it falls back to
     * Telegram confirmation.
     */
    static public void startTgSupportChat(Activity activity) {

        if (activity == null) {
            return;
        }

        String myPhone = SettingsServices.get("phone", null);
        String myPhoneConf = SettingsServices.get("phone_confirmed", null);
        String tgUser = SettingsServices.get("tg_user", null);
        if (!TextUtils.isEmpty(myPhone) && TextUtils.equals(myPhone, myPhoneConf) && !TextUtils.isEmpty(tgUser)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://t.me/HelpDeskSupport"));
            activity.startActivity(i);
            String login = ChildAccountEntity.getCurrent().id == 0 ? FileStoredSettings.get("__USER_NAME__", "") : ChildAccountEntity.getCurrent().email;
            GUIUtils.copyToClipboard(activity, login, false);
            GUIUtils.makeToast(activity, String.format(activity.getString(R.string.login_is_copied_buffer), activity.getString(R.string.your_login)), Toast.LENGTH_LONG);
        } else {
            AccountServices.confirmByTG(activity);
        }
    }

    /**
     * Opens the chat link with the stored "uid" as its start parameter, without any confirmation
     * check.
     */
    static public void startMaxSupportChat(Activity activity) {

        if (activity == null) {
            return;
        }

        String userId = ExtendedPreferences.get("uid");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://max.ru/id0000000000_bot?start=GnoMx:" + userId));
        activity.startActivity(i);

    }

    /**
     * doConfirm passes the generated code here only after the server accepted it. The WhatsApp
     * message carries the confirmation text followed by " code:" and that code.
     */
    static public void confirmByWA(Activity activity) {
        doConfirm(activity, code -> {
            String email = "+15550100000";
            String myText = activity.getString(R.string.gg_phone_confirmation_text) + " code:" + code;

            SendMsgUtils.startWhatsAppAny(activity, email, myText);
        });
    }

    /**
     * Same flow as confirmByWA, but the message goes through a Telegram intent built from a
     * ClientSynchEntity whose Telegram user name is the support account.
     */
    static public void confirmByTG(Activity activity) {
        doConfirm(activity, code -> {
            String email = ChildAccountEntity.getCurrent().id == 0 ? FileStoredSettings.get("__USER_NAME__", "") : ChildAccountEntity.getCurrent().email;
            String myText = activity.getString(R.string.gg_phone_confirmation_text) + " code:" + code;

            ClientSynchEntity c = new ClientSynchEntity();
            c.setSocial("tgUsername", "HelpDeskSupport");
            SendMsgUtils.startTelegramIntent(activity, c, myText, 0, null, false);
        });

    }

   /**
    * Runs the registration in the factory of a cancellable progress dialog. A null result from
    * sendWARegistryData means success. The finally block always posts the outcome to the UI
    * thread. On success the action receives the code and then the activity is finished. On failure
    * the error is only tracked and nothing is shown to the user. If generating the code throws,
    * the error is non-null, so the action never sees a null code.
    */
   private static void doConfirm(Activity activity, Action1<String> action) {
        new CustomProgressDialog(activity)
                .setText(activity.getString(R.string.data_process_progress_message))
                .setCancelableDialog(true).setFactory(() -> {
            // null means the registration data was accepted, otherwise it holds the error text
            String error = null;
            String code = null;
            try {
                // 16 characters drawn with SecureRandom and restricted to letters and digits; with
                // start and end both 0 the library uses its default character range.
                code = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
                error = GnomApi.sendWARegistryData("", code);
            } catch (Exception e) {
                ErrorServices.save(e);
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                String finalCode = code;
                String finalError = error;
                if (activity != null) {
                    try {
                        activity.runOnUiThread(() -> {
                            try {
                                if (finalError == null) {

                                    if (action != null)
                                    {
                                        action.call(finalCode);
                                    }

                                    activity.finish();
                                } else {
                                    TrackUtils.onActionSpecial("PrefGeneralActiviry", "ConfirmFailed", "v", finalError);
                                }
                            } catch (Exception e) {
                                // errors in the UI callback are ignored
                            }
                        });
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                }
            }

        }).show();
    }


    /**
     * Picks the first available channel: WhatsApp, then Telegram. Otherwise the profile must be
     * filled, and if it is not, a dialog offers to open the general settings. Only then is a
     * non-cancellable dialog shown with a category spinner and a comment field.
     */
    static public void sendFeedback(Activity activity)
    {
        if (GUIUtils.isWhatsAppInstalled())
        {
            startWASupport(activity);
            return;
        }
        if (GUIUtils.isTelegramInstalled())
        {
            startTgSupportChat(activity);
            return;
        }

        if (!isProfileFilled()) {
            UserDialog d = new UserDialog();
            d.show(activity, UserDialog.GNOM_EXPRESSION_ASK,
                    new String[]{null, null, activity.getString(R.string.ok)},
                    activity.getString(R.string.fill_profile_for_developer_response),
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object sender) {
                            activity.startActivity(new Intent(activity, PreferenceGeneralActivity.class));
                        }
                    },
                    true);
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false);
        // Both button handlers capture this same inflated view, so they read the spinner choice
        // and the text that the user entered.
        final View view = createSendMsgPanel(activity);
        AppCompatEditText edt = view.findViewById(R.id.commentEditText);
        alertDialogBuilder.setView(view);
        GUIUtils.showKeyboard(edt, false);
        alertDialogBuilder.setPositiveButton(R.string.ok,
                (dialog, id) -> {
                    AppCompatEditText edt1 = view.findViewById(R.id.commentEditText);
                    Spinner spinnerMock = view.findViewById(R.id.spinner);


                    String comment = edt1.getText().toString();
                    saveFeedback(activity, spinnerMock.getSelectedItemPosition(), comment);
                    GUIUtils.hideKeyboard(edt1);
                    dialog.cancel();
                })
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> {
                            GUIUtils.hideKeyboard(view);
                            dialog.cancel();
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Inflated without a parent so the dialog supplies the layout. A minimum width far above any
     * screen makes the panel take the widest space the dialog allows. The spinner order gives the
     * indices used by saveFeedback: 0 wish, 1 problem, 2 error.
     */
    private static View createSendMsgPanel(Activity activity) {

        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) li.inflate(R.layout.dialog_send_msg_to_developer, null);
        view.setMinimumWidth(10000);
        TextView myEmailTextView = view.findViewById(R.id.myEmailTextView);
        myEmailTextView.setText(String.format(activity.getString(R.string.my_email_text),
                FileStoredSettings.get("__USER_NAME__", "")));



        Spinner spinner = view.findViewById(R.id.spinner);
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(activity.getString(R.string.feedback_wish));
        spinnerArray.add(activity.getString(R.string.feedback_problem));
        spinnerArray.add(activity.getString(R.string.feedback_error));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        return view;
    }

    /**
     * An empty comment does nothing and shows nothing. Otherwise the text is stored through
     * ErrorServices under "Feedback" plus the spinner index (a problem report becomes
     * "Feedback1"), and both a snackbar and a confirmation dialog are shown.
     */
    private static void saveFeedback(Activity activity, int feedbackProject, String comment) {
        {
            if (!TextUtils.isEmpty(comment)) {
                ErrorServices.save("Feedback" + feedbackProject, comment);
                GUIUtils.makeSnack(activity, R.string.message_is_sent);
                UserDialog dialog = new UserDialog();
                dialog.setShowImage(false);
                dialog.show(activity, UserDialog.GNOM_EXPRESSION_HI,
                        new String[]{null, null, activity.getString(R.string.ok)},
                        activity.getString(R.string.message_is_sent),
                        null, true);
            }
        }
    }

    public static void onFirstDataLoadDone() {
        ShowcaseDA.getInstance().dismissAll();
        // The quick setup after a reinstall goes by the account's start, which has come with the data
        // (at login, before it, a fresh install counts the start from now).
        ExtendedPreferences.setBool("SHOW_BRF_ON_REINST", !PaymentLogic.isSuperTrial());
    }


    /**
     * Builds the default reports from a JSON array string resource. Each item becomes a statistics
     * extra with a fresh UUID and the position parsed by StatisticsSynchEntity. "id" and "p" are
     * removed from the stored JSON, and "f" is replaced by a JSON object. All items are saved in
     * one insertOrUpdate call, so a JSON error in any item leaves none saved.
     */
    public static void addInitialStatistics() {
        try {
            List<ExtraSynchEntity> extras = new ArrayList<>();

            JSONArray stats = new JSONArray(DBTools.getContext().getString(R.string.default_reports));
            for (int a = 0; a < stats.length(); a++) {
                JSONObject o1 = stats.getJSONObject(a);
                StatisticsSynchEntity s = new StatisticsSynchEntity(o1);
                ExtraSynchEntity e = new ExtraSynchEntity(ExtraSynchEntity.TYPE_STATISTICS);
                e.id = MathUtils.getNewUUID();
                e.pos = s.position;
                // o and o1 start as the same item object; o1 is then reused to hold the formula. A
                // formula string starting with "{" is parsed directly, and any other formula comes
                // from getFormulaJSON.
                JSONObject o = o1;
                o1.remove("id");
                o.remove("p");

                o1 = s.getFormula().startsWith("{") ? new JSONObject(s.getFormula()) : s.getFormulaJSON();
                o.remove("f");
                o.put("f", o1);
                e.value = o.toString();
                extras.add(e);
            }

            ExtrasDA.getInstance().insertOrUpdate(extras);

        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Starts the sync service only when neither a confirmed phone nor a Telegram user is stored.
     */
    public static void ensureProfileConfirmed(Activity context) {
        if (!isProfileConfirmed())
            DataSynchService.start(context);
    }

    /**
     * Synchronized on the class together with performWeeklyWorkout, so overlapping calls run one
     * after another. Nothing runs within one day of START_USAGE_ON_DEVICE. Past that, the weekly
     * check always runs, and the daily part runs only when today's date id is greater than the
     * stored one.
     */
    synchronized static public void performDailyWorkout(Activity activity)
    {
        if (ExtendedPreferences.getLong("START_USAGE_ON_DEVICE") > System.currentTimeMillis() - 86400000L)
        {
            return;
        }

        performWeeklyWorkout(activity);

        int dateToLaunch = DateUtils.getTodayId();
        int lastDateLaunched = ExtendedPreferences.getInt("LAST_DAILY_WORKOUT", 0);

        if (dateToLaunch - lastDateLaunched > 0) {


            try {
                GnomDB.removeDeletedItems();
                GoogleMapHelper.updateSettings();
                OrderServices.checkMissedOrders();

                // Only the main account (id 0) updates client dates and raises bcount. The count
                // never decreases: with bcount 10 and 12 bookings it becomes 12, and with 8
                // bookings it stays 10.
                if (ChildAccountEntity.getCurrentAccountId() == 0) {
                    ClientDatesServices cds = new ClientDatesServices();
                    cds.updateDates();
                    int allBookings = BookingDA.getInstance().getCountAllNonVirtual();
                    if (SettingsServices.getInt("bcount", 0) < allBookings) {
                        SettingsServices.setInt("bcount", allBookings);
                    }
                }
            } catch (Exception e) {
                TrackUtils.onAction("AccountUtils", "DailyWorkoutError", e);
            }

            // Stored even when the work above threw, so a failing day is not retried until the
            // next date.
            ExtendedPreferences.setInt("LAST_DAILY_WORKOUT", dateToLaunch);
        }
    }

    /**
     * A missing timestamp reads as 0, so the first call runs. The new timestamp is stored before
     * the cleanup, so a failure is not retried for three days.
     */
    synchronized static public void performWeeklyWorkout(Activity activity) {
        long currentTimeStamp = System.currentTimeMillis();
        long timeFromLastLaunch = currentTimeStamp - ExtendedPreferences.getLong("LAST_WEEKLY_WORKOUT", 0);
        // runs at most once every three days
        if (timeFromLastLaunch > 259200000L) {
            ExtendedPreferences.setLong("LAST_WEEKLY_WORKOUT", currentTimeStamp);
            InternalLogDA.getInstance().cleanup();
            ChangeJournalDA.getInstance().deleteOld();
            // 604800000 ms is seven days: failed messages from before the start of the day a week
            // ago are deleted.
            MessageDA.getInstance().deleteFailedUntil(DateUtils.getTodayStart() - 604800000L);
            MessageDA.getInstance().deleteNonSent();

            try {
                // Each helper app is started only when it is installed at or above the given
                // version code. The caller-info helper also requires prefs_open_app_type below 2.
                if (PhoneUtils.getAppVersion(activity, "guru.gnom.gnom_sms") >= 55 && DeviceServices.canSendMessagesFromThisDevice()) {
                    PhoneUtils.startGnomPhoneApi(activity, true);
                }

                int smsGnomRes = SettingsServices.getInt("prefs_open_app_type", 0);

                if (smsGnomRes < 2 && PhoneUtils.getAppVersion(activity, "phonedialer.gnom.guru") >= 23) {
                    PhoneUtils.startCallerInfo(activity, true);
                }
            } catch (Exception e) {
                TrackUtils.onAction("AccountUtils", "WeeklyWorkoutError", e);
            }
        }
    }


    /**
     * When the messenger checked by isMaxInstalled is present, a chooser lists it first, followed
     * by Telegram and WhatsApp if installed. An empty or null selection does nothing. Without it,
     * WhatsApp or WhatsApp Business is tried first, then Telegram, and finally the help screen.
     * Unlike sendFeedback, WhatsApp Business also counts here.
     */
    static public void startHelpChat(Activity activity)
    {
        boolean isMax = GUIUtils.isMaxInstalled();
        if (isMax)
        {
            List<String> variants = new ArrayList<>();

            variants.add("Max");
            if (GUIUtils.isTelegramInstalled())
            {
                variants.add("Telegram");
            }
            if (GUIUtils.isWhatsAppInstalled() || GUIUtils.isWhatsAppBusinessInstalled())
            {
                variants.add("WhatsApp");
            }

            new CustomAlertDialog<String>().setUp(activity, variants, strings -> {
                if (strings == null || strings.isEmpty())
                {
                    return;
                }
                String val = strings.get(0);

                if ("Max".equals(val))
                {
                    startMaxSupportChat(activity);
                }
                else if ("WhatsApp".equals(val))
                {
                    startWASupport(activity);
                } else if ("Telegram".equals(val))
                {
                    startTgSupportChat(activity);
                }
            }).show();
        }
        else
        {
            if (GUIUtils.isWhatsAppInstalled() || GUIUtils.isWhatsAppBusinessInstalled())
            {
                AccountServices.startWASupport(activity);
            } else if (GUIUtils.isTelegramInstalled())
            {
                AccountServices.startTgSupportChat(activity);
            } else
            {
                activity.startActivity(new Intent(activity, HelpActivity.class));
            }
         }
    }
}
