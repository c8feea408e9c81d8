package guru.gnom_dev.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.StartProgramTest;

/**
 * The HTTP helper HttpFactory hands out, against the server stand-in: the login form gives a
 * session cookie that is kept and sent with the authenticated posts; a cookie the server no
 * longer knows is replaced by signing in again with the stored user and password.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Before
    public void freshInstall() {
        ServerAccounts.clearLocalData();
    }

    @Test
    public void loginKeepsTheCookieThatAuthenticatedPostsSend() throws Exception {
        String email = ServerAccounts.newEmail("http");
        StartProgramTest.registerOnServer(email, "secret1");

        assertNull(HttpFactory.getHelper().login(email, "secret1", new StringBuilder()));
        String cookie = ExtendedPreferences.get("HTTPS_COOKIES", "");
        assertTrue(cookie, cookie.startsWith("GNOMAUTH="));
        assertTrue(HttpHelperBase.loginDataIsValid());

        // the kept cookie alone authenticates: a second login with this password would fail
        ExtendedPreferences.set("__USER_PASS__", "not-the-password");
        assertEquals(0, addEmployee("first", 1));
        assertEquals(cookie, ExtendedPreferences.get("HTTPS_COOKIES", ""));

        // a cookie the server does not know: signed in again, a new cookie kept
        ExtendedPreferences.set("__USER_PASS__", "secret1");
        ExtendedPreferences.set("HTTPS_COOKIES", "GNOMAUTH=stale");
        assertEquals(0, addEmployee("second", 2));
        String renewed = ExtendedPreferences.get("HTTPS_COOKIES", "");
        assertTrue(renewed.startsWith("GNOMAUTH="));
        assertNotEquals("GNOMAUTH=stale", renewed);
        assertNotEquals(cookie, renewed);
    }

    /** As the employees screen does it. */
    private static int addEmployee(String name, int employeeId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("Name", name);
        params.put("Email", ServerAccounts.newEmail(name));
        params.put("Password", "secret1");
        params.put("EmployeeId", String.valueOf(employeeId));
        String reply = new HttpHelper().invokePost("en/Account/AddEmployee", params);
        return new JSONObject(reply).getInt("result");
    }
}
