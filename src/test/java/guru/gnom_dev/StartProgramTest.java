package guru.gnom_dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gnomserver.GnomServer;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.AuthActivity;
import guru.gnom_dev.ui.activities.LoginFragment;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.StartGnomActivity;
import guru.gnom_dev.ui.activities.StartupFragment;
import guru.gnom_dev.ui.fragments.CalendarDayPagerFragment;

/**
 * The program as its users start it: the launcher StartGnomActivity with GnomApplication. Each
 * test prints the screen it reaches (activity and visible texts) and saves it to target/screens.
 * Also the start command of the README: mvn -B test -Dtest=StartProgramTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgramTest {

    @Before
    public void freshInstall() {
        // the app's statics (DBTools' context) outlive a test: start each one as a fresh install
        ServerAccounts.clearLocalData();
    }

    @After
    public void idleLeftovers() {
        // ButterKnife's click debouncing is switched on again by a message on the main looper
        idle();
    }

    @Test
    public void freshInstallOpensSignIn() throws Exception {
        Activity screen = launch();

        assertTrue(screen instanceof AuthActivity);
        Fragment shown = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof StartupFragment);
        assertTrue(shown.getView().findViewById(R.id.loginButton).isShown());
        assertTrue(shown.getView().findViewById(R.id.registerButton).isShown());
        show("fresh-install", screen);
    }

    @Test
    public void signedInAccountOpensTodaysCalendar() throws Exception {
        String email = ServerAccounts.newEmail("owner");
        registerOnServer(email, "secret1");
        signIn(email, "secret1");

        Activity screen = launch();

        assertTrue(screen instanceof MainActivity);
        Fragment calendar = ((MainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(calendar instanceof CalendarDayPagerFragment);
        ViewPager days = calendar.getView().findViewById(R.id.calendar_days);
        assertEquals(DatesServices.getDate(DateUtils.getTodayId()).idx, days.getCurrentItem());
        show("signed-in", screen);
    }

    // ------------------------------------------------------------------ helpers for the auth tests

    /**
     * Starts the launcher as the home screen does, follows the activity it routes to and returns
     * that one, set up.
     */
    public static Activity launch() throws Exception {
        StartGnomActivity launcher = Robolectric.buildActivity(StartGnomActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        return follow(next);
    }

    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Points the app at the server stand-in and makes an account there, as another device of the
     * user would.
     */
    public static void registerOnServer(String email, String password) throws Exception {
        ServerAccounts.useServer();
        HttpURLConnection c = (HttpURLConnection) new URL(GnomServer.start() + "Account/RegisterCompanyMobile").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&device=other-device").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * Signs in through the app's own screens: launcher, "sign in" on the start screen, e-mail and
     * password typed into the login screen, its login button. Returns the login screen's activity
     * after the background work is over.
     */
    public static AuthActivity signIn(String email, String password) throws Exception {
        ServerAccounts.useServer();
        AuthActivity auth = (AuthActivity) launch();
        Fragment start = auth.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (start instanceof StartupFragment) {
            start.getView().findViewById(R.id.loginButton).performClick();
            idle();
        }
        LoginFragment login = (LoginFragment) auth.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View view = login.getView();
        ((EditText) view.findViewById(R.id.userEditText)).setText(email);
        ((EditText) view.findViewById(R.id.passwordEditText)).setText(password);
        view.findViewById(R.id.loginButton).performClick();
        waitFor(() -> auth.isFinishing() || view.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        return auth;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, at most about 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        idle();
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Prints the activity and the texts visible on it, and saves the screen as a PNG. */
    public static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Fragment shown = activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
        System.out.println("SCREEN " + name + ": StartGnomActivity -> " + activity.getClass().getSimpleName()
                + (shown == null ? "" : " (" + shown.getClass().getSimpleName() + ")"));
        System.out.println("  texts: " + String.join(" | ", texts));
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("  saved " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // views scrolled off the screen (other pager pages) are not shown
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
