package guru.gnom_dev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import gnomserver.GnomServer;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.SettingsDA;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpFactory;

/**
 * Accounts on the server stand-in, made and signed in the way the register and login screens do
 * it (RegisterUserFragment.startCreateAccount, LoginFragment.tryLogin / loadDataFromServer).
 */
public class ServerAccounts {

    public static final String PASSWORD = "secret77";

    private static int counter;

    /** Points the app at a running stand-in (after GnomApplication set up the DB). */
    public static void useServer() {
        SettingsServices.set("server", GnomServer.start());
    }

    public static String newEmail(String who) {
        return who + (++counter) + "." + System.nanoTime() + "@example.com";
    }

    /** A new company account on this device, signed in, as after the register screen. */
    public static String register(String who) throws Exception {
        SettingsDA.getInstance().resetHash();
        SignedInTestData.freshProcess();
        useServer();
        String email = newEmail(who);
        AccountServices.defineServerList();
        AccountServices.initializeAccount();
        String reply = HttpFactory.getHelper().registerByEmail(email, PASSWORD, "");
        if (reply == null || !reply.contains("\"result\":0")) throw new IllegalStateException(reply);
        SettingsServices.set("my_email", email);
        ExtendedPreferences.setInt("ACCOUNT_STATE", 2);
        FileStoredSettings.set("__USER_NAME__", email);
        ExtendedPreferences.set("__USER_PASS__", PASSWORD);
        return email;
    }

    /** Signs in and runs the first data load and sync, as the login screen does; returns the error or null. */
    public static String signIn(String email, String password) throws Exception {
        useServer();
        HttpFactory.login(email, password, new StringBuilder());
        AccountServices.initAccountAfterLogin();
        String error = SynchService.loadDataFirstTime(RuntimeEnvironment.getApplication(), s -> {
        }).getErrorText();
        AccountServices.onFirstDataLoadDone();
        if (error != null) return error;
        // the regular sync that the first load starts (DataSynchService.start)
        return SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).getErrorText();
    }

    /**
     * Another device of the account (signed in on its own) writes rows to a table, as its sync
     * does: Account/LoginCompanyMobile, then Company/WriteChanges1 with its session cookie.
     */
    public static void writeFromOtherDevice(String email, String table, JSONArray rows) throws Exception {
        String device = "other-device";
        HttpURLConnection login = post("Account/LoginCompanyMobile", "application/x-www-form-urlencoded",
                "Email=" + URLEncoder.encode(email, "UTF-8") + "&Password=" + PASSWORD + "&device=" + device, null);
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.getInputStream().close();
        JSONObject request = new JSONObject().put("device", device).put("versions", new JSONObject())
                .put("data", new JSONObject().put(table, rows));
        HttpURLConnection write = post("Company/WriteChanges1", "application/json", request.toString(), cookie);
        if (write.getResponseCode() != 200) throw new IllegalStateException("WriteChanges1: " + write.getResponseCode());
        write.getInputStream().close();
    }

    private static HttpURLConnection post(String api, String contentType, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GnomServer.start() + api).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", contentType);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** What "clear data" in the system settings leaves: an empty database and no preferences. */
    public static void clearLocalData() {
        Context app = RuntimeEnvironment.getApplication();
        SignedInTestData.endLeftoverWork();
        DBTools.dispose();
        app.deleteDatabase("gnomguru.db");
        app.deleteDatabase("gnomguru_log.db");
        app.getSharedPreferences("guru.gnom_dev_preferences", 0).edit().clear().commit();
        SettingsDA.getInstance().resetHash();
        SignedInTestData.freshProcess();
    }
}
