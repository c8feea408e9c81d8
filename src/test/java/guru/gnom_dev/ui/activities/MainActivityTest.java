package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;
import guru.gnom_dev.ui.activities.tutorial.TutorialsHeadsActivity;
import guru.gnom_dev.ui.fragments.CalendarDayPagerFragment;
import guru.gnom_dev.ui.fragments.CalendarEventListFragment;
import guru.gnom_dev.ui.fragments.CalendarMonthFragment;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main screen of a signed-in account: the drawer lists the sections of the admin menu and
 * each opens its own screen; the toolbar menu switches the calendar view.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        SignedInTestData.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment calendar() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void drawerSectionsOpenTheirScreens() {
        Map<String, Class<? extends Activity>> expected = new HashMap<>();
        expected.put(title(NavigationDrawerFragment.SECTION_TASKS), TaskListActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_CLIENTS), ClientSearchActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_NOTES), NotesListActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_TIME_SLOTS), TimeSlotsActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_MESSAGES), MessagesActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_STATISTICS), InfoListActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_GUIDE), TutorialsHeadsActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_HELP), HelpActivity.class);
        expected.put(title(NavigationDrawerFragment.SECTION_ABOUT), HelpActivity.class);

        NavigationDrawerFragment drawer = activity.getNavigationDrawerFragment();
        Map<String, Class<?>> opened = new LinkedHashMap<>();
        String exitTitle = title(NavigationDrawerFragment.SECTION_LOGOUT);
        boolean exitListed = false;
        for (ListView list : new ListView[]{drawer.mDrawerListView, drawer.fDrawerListView}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
                if (title.equals(exitTitle)) {
                    exitListed = true;
                    continue;
                }
                list.performItemClick(row, i, i);
                idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertNotNull("section '" + title + "' opened nothing", next);
                opened.put(title, classOf(next));
                // The screen the section opens starts with the intent it got.
                Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
                idle();
                assertFalse(title, screen.isFinishing());
            }
        }
        assertEquals(expected, opened);
        assertTrue(exitListed);
        assertFalse(activity.isFinishing());

        // The profile header opens the general settings for the root admin.
        activity.findViewById(R.id.profileDataLayout).performClick();
        idle();
        assertEquals(guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity.class,
                classOf(shadowOf(activity).getNextStartedActivity()));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private String title(int section) {
        return NavigationDrawerFragment.getItemTitle(activity, section);
    }

    @Test
    public void toolbarActionsShowTheirTitles() {
        // The menu icons are placeholders with no word: the toolbar shows the action's title.
        TextView today = activity.findViewById(R.id.action_today);
        assertTrue(today.isShown());
        assertEquals(activity.getString(R.string.today), today.getText().toString());
    }

    @Test
    public void toolbarMenuSwitchesCalendarViews() {
        assertTrue(calendar() instanceof CalendarDayPagerFragment);
        assertNotNull(activity.getCalendarFragment());

        // Calendar type: a list of the views; picking "month" shows the month calendar.
        shadowOf(activity).clickMenuItem(R.id.action_calendarType);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView types = dialog.findViewById(R.id.list);
        assertEquals(5, types.getAdapter().getCount());
        int month = -1;
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            if (types.getAdapter().getItem(i).toString().equals(activity.getString(R.string.month_title)))
                month = i;
        types.performItemClick(types.getAdapter().getView(month, null, types), month, month);
        idle();
        assertTrue(calendar() instanceof CalendarMonthFragment);

        // Search shows the event list; back leaves the search for the day view, not the app.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        idle();
        assertTrue(calendar() instanceof CalendarEventListFragment);
        assertTrue(activity.inSearchMode);
        activity.onBackPressed();
        idle();
        assertFalse(activity.inSearchMode);
        assertTrue(calendar() instanceof CalendarDayPagerFragment);
        assertFalse(activity.isFinishing());
    }
}

