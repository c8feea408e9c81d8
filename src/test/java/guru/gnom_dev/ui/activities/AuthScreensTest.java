/*
 * Drives sign-in, registration, forgotten and changed password, and log-out through the app's
 * screens against GnomServer. Before each test freshInstall clears local data, and after each test
 * the main looper is idled. StartProgramTest's helpers do most of the work. registerOnServer
 * creates an account before the UI runs, signIn drives the login screen and returns the
 * AuthActivity, launch opens the start screen, and waitFor polls a condition. current reads the
 * fragment in the auth activity's fragment_container, which is how a test tells which step of a
 * flow is showing.
 */
package guru.gnom_dev.ui.activities;

import static guru.gnom_dev.StartProgramTest.idle;
import static guru.gnom_dev.StartProgramTest.launch;
import static guru.gnom_dev.StartProgramTest.registerOnServer;
import static guru.gnom_dev.StartProgramTest.signIn;
import static guru.gnom_dev.StartProgramTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.bl.SettingsServices;

/**
 * Sign in, register, forgot and change password, log out: through the app's own screens against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {

    @Test
    public void wrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
        String email = ServerAccounts.newEmail("owner");
        // The account exists with secret1, and the login below uses a different password.
        registerOnServer(email, "secret1");

        // With the wrong password the AuthActivity must stay open.
        AuthActivity auth = signIn(email, "secret2");

        assertFalse(auth.isFinishing());
        // The error view belongs to the fragment now in the container, not to the activity.
        TextView error = current(auth).getView().findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(auth.getString(R.string.login_invalid_login_pass_msg), error.getText().toString());
        // Launching again still opens AuthActivity, because the failed attempt left no one signed
        // in.
        assertTrue(launch() instanceof AuthActivity);
    }

    @Test
    public void registeringOnTheRegisterScreenSignsTheNewAccountIn() throws Exception {
        // Set before launch, so the screens talk to the server.
        ServerAccounts.useServer();
        String email = ServerAccounts.newEmail("new");
        AuthActivity auth = (AuthActivity) launch();
        // The start fragment's register button swaps in RegisterUserFragment. idle lets that
        // change happen.
        current(auth).getView().findViewById(R.id.registerButton).performClick();
        idle();
        RegisterUserFragment register = (RegisterUserFragment) current(auth);
        ((EditText) register.getView().findViewById(R.id.userEditText)).setText(email);
        ((EditText) register.getView().findViewById(R.id.passwordEditText)).setText("short");
        register.getView().findViewById(R.id.createAccountButton).performClick();
        idle();
        // "short" is refused with the minimum-length message. "secret1" below passes.
        assertEquals(auth.getString(R.string.pass_min_length_message),
                ((TextView) register.getView().findViewById(R.id.errorTextView)).getText().toString());

        ((EditText) register.getView().findViewById(R.id.passwordEditText)).setText("secret1");
        register.getView().findViewById(R.id.createAccountButton).performClick();
        idle();
        // A confirmation dialog appears before the account is created, and its positive button
        // goes ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Registration finishes off the main thread, so the test polls until RegisterInfoFragment
        // shows.
        waitFor(() -> current(auth) instanceof RegisterInfoFragment);
        current(auth).getView().findViewById(R.id.nextButton).performClick();
        idle();
        // A second press of nextButton finishes the info steps and starts MainActivity.
        current(auth).getView().findViewById(R.id.nextButton).performClick();
        idle();

        // The next started activity must be MainActivity, with AuthActivity finishing.
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
        // the new account stays signed in: the next start opens the calendar
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void registeringWhileTheServerCannotBeReachedShowsAnErrorAndStaysOnTheScreen() throws Exception {
        ServerAccounts.useServer();
        AuthActivity auth = (AuthActivity) launch();
        current(auth).getView().findViewById(R.id.registerButton).performClick();
        idle();
        // Captured before the server address is changed, so only the request below goes to the
        // unreachable address.
        RegisterUserFragment register = (RegisterUserFragment) current(auth);
        // nothing listens at this address
        SettingsServices.set("server", "http://127.0.0.1:9");
        ((EditText) register.getView().findViewById(R.id.userEditText)).setText(ServerAccounts.newEmail("new"));
        ((EditText) register.getView().findViewById(R.id.passwordEditText)).setText("secret1");
        register.getView().findViewById(R.id.createAccountButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // After the confirmation, the latest dialog is the progress dialog. It is held here so
        // later dialogs do not replace it while waiting.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        idle();

        // The failed request leaves the register step in place with its error shown.
        assertTrue(current(auth) instanceof RegisterUserFragment);
        assertFalse(auth.isFinishing());
        TextView error = register.getView().findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void forgottenPasswordIsMailedAndSignsIn() throws Exception {
        String email = ServerAccounts.newEmail("forgot");
        registerOnServer(email, "secret1");
        AuthActivity auth = (AuthActivity) launch();
        // The start fragment's login button swaps in the login form.
        current(auth).getView().findViewById(R.id.loginButton).performClick();
        idle();
        View login = current(auth).getView();
        ((EditText) login.findViewById(R.id.userEditText)).setText(email);
        // the link under the login button, by its word
        ShownTexts.findExact(login, auth.getString(R.string.lay2_forgot_password)).performClick();
        // Waits for a shown dialog whose message is the new-password text. dialogText returns ""
        // for dialogs without that view, so other dialogs never match.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && auth.getString(R.string.activity_login_new_password_msg).equals(dialogText(ShadowDialog.getLatestDialog())));

        List<String> mails = GnomServer.getMails(email);
        assertEquals(1, mails.size());
        // The new password is the text after the last space of the one mail. For example, a mail
        // ending "password abc123" gives "abc123".
        String newPassword = mails.get(0).substring(mails.get(0).lastIndexOf(' ') + 1).trim();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(newPassword);
        login.findViewById(R.id.loginButton).performClick();
        // Signing in with the mailed password finishes the auth screen.
        waitFor(auth::isFinishing);
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        String email = ServerAccounts.newEmail("change");
        registerOnServer(email, "secret1");
        // The sign-in with secret1 succeeds, which is shown by the activity finishing.
        assertTrue(signIn(email, "secret1").isFinishing());

        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.oldPassEditText)).setText("secret9");
        ((EditText) change.findViewById(R.id.newPassEditText)).setText("secret2");
        change.findViewById(R.id.changePassButton).performClick();
        idle();
        // A wrong old password is refused and the screen stays open.
        assertEquals(change.getString(R.string.invalid_old_pass), ((TextView) change.findViewById(R.id.errorTextView)).getText().toString());

        ((EditText) change.findViewById(R.id.oldPassEditText)).setText("secret1");
        change.findViewById(R.id.changePassButton).performClick();
        // With the right old password the screen closes and the error view is gone.
        waitFor(change::isFinishing);
        assertEquals(View.GONE, change.findViewById(R.id.errorTextView).getVisibility());

        // signed out; the old password is refused, the new one signs in
        assertFalse(signIn(email, "secret1").isFinishing());
        // Only the new password now signs in.
        assertTrue(signIn(email, "secret2").isFinishing());
    }

    @Test
    public void logOutFromTheMenuReturnsToTheStartScreen() throws Exception {
        String email = ServerAccounts.newEmail("out");
        registerOnServer(email, "secret1");
        signIn(email, "secret1");
        MainActivity main = (MainActivity) launch();

        // The drawer's list holds the menu rows, and the row whose title is the exit text is found
        // by its shown word.
        ListView footer = main.getNavigationDrawerFragment().fDrawerListView;
        String exit = main.getString(R.string.exit);
        // Stays -1 if no row matches. If several match, the last one wins.
        int position = -1;
        for (int i = 0; i < footer.getAdapter().getCount(); i++) {
            View row = footer.getAdapter().getView(i, null, footer);
            if (exit.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) position = i;
        }
        // Clicks the row the way a tap would, with position passed as both position and id.
        footer.performItemClick(footer.getAdapter().getView(position, null, footer), position, position);
        idle();

        assertTrue(main.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Activity start = launch();
        assertTrue(start instanceof AuthActivity);
        // After log-out, launch opens the start screen with StartupFragment in the container.
        assertTrue(current((AuthActivity) start) instanceof StartupFragment);
    }

    @Before
    public void freshInstall() {
        // Each test starts from cleared local data, so launch begins from the signed-out start
        // screen.
        ServerAccounts.clearLocalData();
    }

    @After
    public void idleLeftovers() {
        // ButterKnife's click debouncing is switched on again by a message on the main looper
        idle();
    }

    private static Fragment current(AuthActivity auth) {
        // Null when the container holds no fragment.
        return auth.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String dialogText(Dialog dialog) {
        // Returns "" when the dialog has no messageTextView, so callers can compare without a null
        // check.
        TextView text = dialog.findViewById(R.id.messageTextView);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void startupScreenOpensRegisterAndLoginAndSignsIn() throws Exception {
        String email = ServerAccounts.newEmail("startup");
        registerOnServer(email, "secret1");

        // This first StartupActivity only checks that the register button swaps in
        // RegisterUserFragment.
        StartupActivity register = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle();
        register.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.registerButton).performClick();
        idle();
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RegisterUserFragment);

        // A second, new StartupActivity goes through the login form.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle();
        startup.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.loginButton).performClick();
        idle();
        View login = startup.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((EditText) login.findViewById(R.id.userEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(startup::isFinishing);
        // A successful sign-in from the startup screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }
}
