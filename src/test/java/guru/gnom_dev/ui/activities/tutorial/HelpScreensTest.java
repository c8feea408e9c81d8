/*
 * Drives the help screens under Robolectric. Each test builds a real activity, clicks its views or
 * hands it an intent, and drains the main looper. It then checks which activity was started, or
 * which fragment or title is shown. Started intents are read back from the activity's shadow in
 * the order they were recorded, so the clicks must come in the order the assertions expect.
 */
package guru.gnom_dev.ui.activities.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.settings.UserErrorsActivity;
import guru.gnom_dev.ui.fragments.ChangeLogFragment;

/**
 * Help from the drawer: its tutorial and questions buttons, the change log and the user errors list.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * Runs before each test, so each one starts from SignedInTestData.signIn().
     */
    @Before
    public void newAccount() {
        SignedInTestData.signIn();
    }

    /**
     * Runs every task already queued on the main looper. Without it, work posted by a click or by
     * setup would not have run by the time the assertions read the result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpLeadsToTutorialsAndQuestions() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        help.findViewById(R.id.qaButton).performClick();
        idle();
        // getNextStartedActivity removes and returns the oldest recorded start. So this is the
        // questions intent, and the call after the tutorial click sees only the tutorial start.
        Intent qa = shadowOf(help).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), qa.getComponent().getClassName());
        // Only the presence of the target extra is checked, not its value.
        assertNotNull(qa.getStringExtra("target"));

        help.findViewById(R.id.tutorialButton).performClick();
        idle();
        Intent tutorials = shadowOf(help).getNextStartedActivity();
        assertEquals(TutorialsHeadsActivity.class.getName(), tutorials.getComponent().getClassName());
        // Help gives way to the tutorials.
        assertTrue(help.isFinishing());
        // The recorded intent is fed into a fresh TutorialsHeadsActivity, so the tutorials screen
        // is built from exactly what help sends. A non-empty fragment list shows it put up at
        // least one page.
        TutorialsHeadsActivity heads = Robolectric.buildActivity(TutorialsHeadsActivity.class, tutorials).setup().get();
        idle();
        assertTrue(heads.getSupportFragmentManager().getFragments().size() > 0);
    }

    @Test
    public void changeLogAndUserErrorsOpen() {
        // InfoListActivity picks the change log from its type extra. The id extra is given as a
        // String, not a number.
        Intent intent = new Intent(SignedInTestData.context(), InfoListActivity.class);
        intent.putExtra("type", InfoListActivity.TYPE_CHANGE_LOG);
        intent.putExtra("id", "0");
        InfoListActivity log = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        idle();
        Fragment fragment = log.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Passing the fragment as the message makes a failure show what was found instead,
        // including null.
        assertTrue(String.valueOf(fragment), fragment instanceof ChangeLogFragment);

        UserErrorsActivity errors = Robolectric.buildActivity(UserErrorsActivity.class).setup().get();
        idle();
        // The user errors screen is checked only by its title matching the user_error_list string.
        assertEquals(errors.getString(R.string.user_error_list), errors.getTitle().toString());
    }
}
