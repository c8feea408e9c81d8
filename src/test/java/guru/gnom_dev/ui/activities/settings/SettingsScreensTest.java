/*
 * A Robolectric crawl of the settings screens, plus two focused checks. settingsOpensEveryScreen
 * clicks each row of the four settings containers and opens each started activity. crawl then
 * switches on visible unchecked switches and clicks every visible view with a click listener,
 * opening what those clicks start and crawling those screens in turn, with the recursion capped by
 * depth. opened and failed are shared across the whole walk: opened stops screens being revisited
 * and is checked for key screens at the end, and failed gathers every exception so one assertion
 * reports them all. The last two tests check that a deleted reminder survives recreation and that
 * the chosen server becomes the API endpoint.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.network.GnomApi;

/**
 * Settings as the drawer opens it for a new account (in its trial): every row opens its screen,
 * and the rows and switches of those screens open theirs (two levels down) without a fault.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void newAccount() {
        // Signs in before each test, so every screen opens for that account.
        SignedInTestData.signIn();
    }

    @Test
    public void settingsOpensEveryScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Every child of these four containers is treated as a settings row that must start an
        // activity when clicked.
        int[] containers = {R.id.containerLayout1, R.id.containerLayout2, R.id.containerLayout3, R.id.containerLayout4};
        Set<String> opened = new LinkedHashSet<>();
        List<String> failed = new ArrayList<>();
        for (int c : containers) {
            LinearLayout l = settings.findViewById(c);
            for (int i = 0; i < l.getChildCount(); i++) {
                View row = l.getChildAt(i);
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity takes the intent off the queue, so the next row's check
                // sees only the activity that row started.
                Intent next = shadowOf(settings).getNextStartedActivity();
                assertNotNull("row " + row.getTag(), next);
                // open returns null when building the screen failed and has already recorded it,
                // so that screen is not crawled.
                Activity screen = open(next, opened, failed);
                if (screen != null) crawl(screen, opened, failed, 1);
            }
        }
        // The message lists every recorded failure, not just the first.
        assertTrue(failed.toString(), failed.isEmpty());
        // Rows of the screens lead on: services list, materials, notification lists, schedule...
        assertTrue(opened.toString(), opened.contains(PreferenceServiceListActivity.class.getName()));
        assertTrue(opened.toString(), opened.contains(PreferenceDefaultNotificationListActivity.class.getName()));
        assertTrue(opened.toString(), opened.contains(PreferenceScheduleDetailsActivity.class.getName()));
    }

    /**
     * Called with depth 1 for screens opened from settings rows. It recurses only while depth is
     * below 2, so depth-2 screens are crawled, but the screens they start are only opened.
     */
    private void crawl(Activity screen, Set<String> opened, List<String> failed, int depth) {
        // Switched-off groups hide their rows: switch every visible switch on first.
        List<View> switches = new ArrayList<>();
        // Switches are turned on first because switched-off groups hide rows, and the clickable
        // views are collected only afterwards.
        collectSwitches(screen.getWindow().getDecorView(), switches);
        for (View v : switches) {
            try {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable t) {
                System.out.println("FAILSWITCH " + screen.getClass().getName() + " " + idName(v));
                t.printStackTrace(System.out);
                // The failure is recorded and the loop goes on, so one broken switch does not hide
                // problems in the rest.
                failed.add("switch " + screen.getClass().getSimpleName() + "/" + idName(v) + ": " + t);
            }
        }
        List<View> clickable = new ArrayList<>();
        // The clickable list is taken once, after the switches; views that later clicks add or
        // reveal are not visited.
        collect(screen.getWindow().getDecorView(), clickable);
        for (View v : clickable) {
            try {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable t) {
                // Robolectric's spinner shadow calls onItemSelected inside setSelection, where
                // Android calls it on the next layout pass: not a fault of the screen.
                if (java.util.Arrays.toString(t.getStackTrace()).contains("ShadowAbsSpinner")) continue;
                System.out.println("FAILCLICK " + screen.getClass().getName() + " " + idName(v));
                t.printStackTrace(System.out);
                failed.add("click " + screen.getClass().getSimpleName() + "/" + idName(v) + ": " + t);
                continue;
            }
            Intent next;
            // Drains every activity the click started. Intents with no component, and classes
            // already opened, are skipped, so each screen class is opened at most once and loops
            // between screens end.
            while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || opened.contains(next.getComponent().getClassName())) continue;
                Activity a = open(next, opened, failed);
                if (a != null && depth < 2) crawl(a, opened, failed, depth + 1);
            }
        }
    }

    /**
     * Uses the resource entry name for views with a positive id and the class name otherwise. If
     * the lookup throws, the raw id number is returned instead.
     */
    private static String idName(View v) {
        try {
            return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    private static void collectSwitches(View v, List<View> out) {
        // Hidden views and their whole subtrees are skipped, which keeps rows inside switched-off
        // groups out.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only unchecked compound buttons are collected, so clicking them switches them on rather
        // than off.
        if (v instanceof android.widget.CompoundButton && !((android.widget.CompoundButton) v).isChecked()) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectSwitches(g.getChildAt(i), out);
        }
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Parents are added before their children, so a clickable row and a clickable view inside
        // it are both clicked, row first.
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private Activity open(Intent next, Set<String> opened, List<String> failed) {
        String name = next.getComponent().getClassName();
        // The class is recorded before building, so a screen that fails to open is not tried again
        // later.
        opened.add(name);
        try {
            // Any throwable while building, including the AssertionError from classOf, is printed,
            // added to failed, and turned into a null return.
            Activity a = Robolectric.buildActivity(classOf(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return a;
        } catch (Throwable t) {
            System.out.println("FAILSCREEN " + name);
            t.printStackTrace(System.out);
            failed.add(name + ": " + t);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deletedDefaultNotificationStaysDeletedAfterRotation() {
        // The controller is kept rather than just the activity so the activity can be recreated
        // from it later.
        ActivityController<PreferenceDefaultNotificationListActivity> controller =
                Robolectric.buildActivity(PreferenceDefaultNotificationListActivity.class).setup();
        // The notification count before deleting is the baseline.
        int count = ((BookingSynchEntity) controller.get().getCurrentEntity()).getNotifications().size();
        // The user deletes one reminder and turns the phone before saving.
        controller.get().findViewById(R.id.deleteImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate tears the activity down and builds it again from saved state. The count must
        // still be one less, so the unsaved deletion carries across the recreation.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count - 1, ((BookingSynchEntity) controller.get().getCurrentEntity()).getNotifications().size());
    }

    @Test
    public void confirmingChangeServerSetsTheChosenServer() {
        // No server stored yet, so both built-in servers are listed (AccountServices.defineServerList).
        SettingsServices.set("server", "");
        // The root admin taps "change server", picks the second listed server and confirms.
        PreferenceGeneralActivity general = Robolectric.buildActivity(PreferenceGeneralActivity.class).setup().get();
        general.findViewById(R.id.changeServerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the showing AlertDialog that lists the servers.
        AlertDialog dialog = (AlertDialog) ShownTexts.latestShowing(d -> d instanceof AlertDialog);
        // Item 1 is the second listed server; its text is picked, then the positive button
        // confirms the choice.
        String other = dialog.getListView().getAdapter().getItem(1).toString();
        ShownTexts.pickMenuItem(other);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The API endpoint must equal the picked item's text exactly.
        assertEquals(other, GnomApi.getEndPoint());
    }
}
