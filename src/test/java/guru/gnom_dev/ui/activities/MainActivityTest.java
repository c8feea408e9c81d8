/*
 * Robolectric tests of the signed-in main screen. setUp signs in and builds MainActivity through a
 * controller kept in opened. The tests click drawer and menu rows built from their adapters, take
 * the started intents from the shadow, and build the target screens from those intents. They
 * advance the main looper, with idle or idleFor, past the screen's timed start-up dialogs and
 * launches. The reinstall test registers accounts on GnomServer, and tearDown waits for TimedWork
 * before stopping that server. classOf and title turn intents and section ids into classes and
 * titles for the assertions.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.StartProgramTest;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceBriefOnReinstallActivity;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;
import guru.gnom_dev.ui.activities.tutorial.TutorialsHeadsActivity;
import guru.gnom_dev.ui.fragments.CalendarDayPagerFragment;
import guru.gnom_dev.ui.fragments.CalendarEventListFragment;
import guru.gnom_dev.ui.fragments.CalendarMonthFragment;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The main screen of a signed-in account: the drawer lists the sections of the admin menu and
 * each opens its own screen; the toolbar menu switches the calendar view.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The controller is kept so a test can take the setup screen through pause, stop and destroy.
     */
    private ActivityController<MainActivity> opened;
    private MainActivity activity;

    @Before
    public void setUp() {
        SignedInTestData.signIn();
        // setup takes the screen through create, start and resume.
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        activity = opened.get();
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
        // Titles are the keys; Help and About both lead to HelpActivity. The logout section is
        // absent because it is only checked to be listed, never clicked.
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
        // This local shadows the field of the same name. Map.equals ignores the map type and
        // order, so it can be compared with the HashMap above.
        Map<String, Class<?>> opened = new LinkedHashMap<>();
        String exitTitle = title(NavigationDrawerFragment.SECTION_LOGOUT);
        boolean exitListed = false;
        // Both drawer lists are walked: the sections are split between mDrawerListView and
        // fDrawerListView.
        for (ListView list : new ListView[]{drawer.mDrawerListView, drawer.fDrawerListView}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A fresh row is built from the adapter for each position, to read its title and
                // to pass to performItemClick.
                View row = list.getAdapter().getView(i, null, list);
                String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
                if (title.equals(exitTitle)) {
                    exitListed = true;
                    continue;
                }
                list.performItemClick(row, i, i);
                idle();
                // A null here means the click started nothing; the message names the section.
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertNotNull("section '" + title + "' opened nothing", next);
                opened.put(title, classOf(next));
                // The screen the section opens starts with the intent it got.
                Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
                idle();
                // The opened screen must not finish right after setup with the intent it was
                // given.
                assertFalse(title, screen.isFinishing());
            }
        }
        // Every clicked row must open the expected class, and no extra title may appear. Two rows
        // with the same title would collapse into one key.
        assertEquals(expected, opened);
        assertTrue(exitListed);
        assertFalse(activity.isFinishing());

        // The profile header opens the general settings for the root admin.
        activity.findViewById(R.id.profileDataLayout).performClick();
        idle();
        // The class is taken from the next started intent after the header click.
        assertEquals(guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity.class,
                classOf(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void sectionsAppendedToTheStoredDrawerOrderEachGetTheirOwnPlace() {
        // the first build of the admin drawer stores its order, the sections beyond the initial
        // ones appended after them
        Set<Integer> positions = new HashSet<>();
        // Set.add returns false for a place already seen, so any two sections sharing a position
        // fail here.
        for (NavigationMenuItemSetting item : NavigationMenuItemSetting.getAll())
            assertTrue("place " + item.position + " taken twice", positions.add(item.position));
        // More stored places than initial sections shows that the appended sections received
        // places too.
        assertTrue(positions.size() > NavigationDrawerFragment.getInitialMenuIds().size());
    }

    @Test
    public void changeLogInTheDrawerListsADeletedBooking() throws Exception {
        // the user has left the first-run guide (its hints block the screens' menus)
        ShowcaseDA.getInstance().dismissAll();
        // The booking is opened as reloaded from BookingDA, so the form deletes the stored record.
        BookingSynchEntity booking = SignedInTestData.addBooking("Cancelled perm",
                EventActivityTest.tomorrowAt(10), EventActivityTest.tomorrowAt(11));
        EventActivity event = EventActivityTest.open(BookingDA.getInstance().getById(booking.id));
        // The delete asks for confirmation; the latest showing AlertDialog is the one confirmed
        // next.
        shadowOf(event).clickMenuItem(R.id.action_delete);
        idle();
        ((AlertDialog) ShownTexts.latestShowing(d -> d instanceof AlertDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the admin shows the (hidden by default) Change log section; the drawer opens it
        NavigationMenuItemSetting.setNavItemHidden(NavigationDrawerFragment.SECTION_CHANGE_LOG, false);
        // A new main screen is built after the section is unhidden, so its drawer is built with
        // the section shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView sections = main.getNavigationDrawerFragment().mDrawerListView;
        String changeLog = title(NavigationDrawerFragment.SECTION_CHANGE_LOG);
        // Every row titled as the change log is clicked. If none matches, no intent is started and
        // building the log screen below fails.
        for (int i = 0; i < sections.getAdapter().getCount(); i++) {
            View row = sections.getAdapter().getView(i, null, sections);
            if (changeLog.equals(((TextView) row.findViewById(R.id.title)).getText().toString()))
                sections.performItemClick(row, i, i);
        }
        idle();
        InfoListActivity log = Robolectric.buildActivity(InfoListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // the list loads on a background task
        RecyclerView list = log.findViewById(R.id.mainScrollView);
        TextView row = null;
        // Up to 200 passes of 50 ms each, about 10 s in all. Each pass runs the looper, lays the
        // list out at 1080 by 1920 so any loaded rows exist, and looks for the deleted booking's
        // title.
        for (int i = 0; i < 200 && row == null; i++) {
            Thread.sleep(50);
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            row = ShownTexts.find(list, "Cancelled perm");
        }
        assertNotNull(row);
    }

    /** The text of the dialog the main screen shows 1.5 s after it opens. */
    private static String startUpMessage() {
        // Advancing 2 s passes the 1.5 s delay; the latest dialog is then the start-up message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void startUpNoticesShowOneAtATime() {
        // past the first-run message, with a changed time zone and an old subscription to tell of
        ExtendedPreferences.setInt("GUIDE_PERSONAL_MESSAGE_SHOWN", 0);
        // The time zone flag and the old subscription flag are both set, yet only one notice is
        // expected per opening.
        ExtendedPreferences.setInt("tzChanged", 1);
        ExtendedPreferences.setLong("NEED_INFORM_ABOUT_OLD_SUBSCRIPTION", System.currentTimeMillis());
        // The time zone notice comes first while the subscription notice waits.
        assertEquals(activity.getString(R.string.time_zone_is_changed), startUpMessage());
        // Closing the first notice with its positive button comes before a new main screen is
        // opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();

        // A second opening of the main screen shows the notice that waited.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(activity.getString(R.string.user_have_old_subscription), startUpMessage());
    }

    @Test
    public void quickSetupOpensOnceAfterAReinstallOfAnAccountPastItsFirstDays() throws Exception {
        // the user leaves the set-up's main screen after its start-up chain
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The setup screen is destroyed, so it is not still running while the sign-ins below open
        // new screens.
        opened.pause().stop().destroy();
        // an account that started 20 days ago (the server keeps the earliest start), and a brand-new one
        String old = ServerAccounts.newEmail("old");
        StartProgramTest.registerOnServer(old, ServerAccounts.PASSWORD);
        // USAGE_START is set 20 days back: 20 × 86,400,000 ms = 1,728,000,000 ms before now.
        ServerAccounts.writeFromOtherDevice(old, "company_settings", new JSONArray().put(new JSONObject()
                .put("id", SettingsServices.USAGE_START).put("v", "" + (System.currentTimeMillis() - 20 * 86400000L))));
        String fresh = ServerAccounts.newEmail("new");
        StartProgramTest.registerOnServer(fresh, ServerAccounts.PASSWORD);

        // a fresh install signs in to the old account: the main screen opens the quick setup, once
        ServerAccounts.clearLocalData();
        // The sign-in screen is finishing once sign-in has gone through.
        assertTrue(StartProgramTest.signIn(old, ServerAccounts.PASSWORD).isFinishing());
        assertEquals(PreferenceBriefOnReinstallActivity.class, startedByMainScreen());
        // A second opening starts nothing, so the quick setup is offered once.
        assertNull(startedByMainScreen());

        // a fresh install signs in to the brand-new account: nothing is opened
        ServerAccounts.clearLocalData();
        assertTrue(StartProgramTest.signIn(fresh, ServerAccounts.PASSWORD).isFinishing());
        assertNull(startedByMainScreen());
    }

    /** What the main screen, opened by the launcher, starts 1.5 s after it opens; then the user leaves it. */
    private static Class<? extends Activity> startedByMainScreen() throws Exception {
        // The launcher, started with ACTION_MAIN, is expected to hand over to MainActivity.
        StartGnomActivity launcher = Robolectric.buildActivity(StartGnomActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(next));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Starts made during setup are cleared, so only what the screen starts after its delay is
        // caught.
        shadowOf(main.get()).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // The screen is destroyed, so the next call's fresh main screen is the only one running.
        main.pause().stop().destroy();
        return started == null ? null : classOf(started);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Timed work is awaited first, because it may still be in progress when the server stops.
        TimedWork.await();
        GnomServer.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // A class that cannot be found becomes an AssertionError, so the test fails rather
            // than the helper declaring a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private String title(int section) {
        // Uses the drawer's own title method, so the expected titles match whatever the drawer
        // shows in the current locale.
        return NavigationDrawerFragment.getItemTitle(activity, section);
    }

    @Test
    public void toolbarActionsShowTheirTitles() {
        // The menu icons are placeholders with no word: the toolbar shows the action's title.
        TextView today = activity.findViewById(R.id.action_today);
        // isShown requires the view and all its parents to be visible, not only to exist in the
        // layout.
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
        // The calendar type dialog offers five views.
        assertEquals(5, types.getAdapter().getCount());
        int month = -1;
        // Finds the month row by its item's toString. If none matches, month stays -1 and getView
        // below fails.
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
        // inSearchMode is read straight from the activity's field.
        assertTrue(activity.inSearchMode);
        // Back in search mode returns to the day pager; the asserts after it check that the app
        // did not finish.
        activity.onBackPressed();
        idle();
        assertFalse(activity.inSearchMode);
        assertTrue(calendar() instanceof CalendarDayPagerFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerAdapterShowsItemsAddedAfterClear() {
        java.util.ArrayList<String[]> items = new java.util.ArrayList<>();
        // Each item is a title and a drawable id written as a string.
        items.add(new String[]{"first", "" + R.drawable.ic_launcher});
        guru.gnom_dev.ui.adapters.NavDrawerArrayAdapter adapter =
                new guru.gnom_dev.ui.adapters.NavDrawerArrayAdapter(activity, items, R.layout.item_nav_drawer);
        // The adapter is cleared before adding, so the count shows only items added after the
        // clear.
        adapter.clear();
        adapter.add(new String[]{"second", "" + R.drawable.ic_launcher});
        assertEquals(1, adapter.getCount());
        assertEquals("second", adapter.getItem(0)[0]);
        adapter.clear();
        assertEquals(0, adapter.getCount());
    }
}

