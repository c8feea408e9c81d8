/*
 * Drives the booking screen under Robolectric to check that its address button starts the map
 * screen for a result, and that an address typed and saved there comes back into the booking's
 * address field. Each test starts from cleared local data with a freshly registered account,
 * dismissed showcase hints and location and notification permissions granted, and ends by waiting
 * on TimedWork before stopping GnomServer.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.ui.activities.misc.MapActivity;

/** Sub-screens the booking screen opens, built from the intent it starts. */
@RunWith(RobolectricTestRunner.class)
public class BookingSubscreensTest {

    @Before
    public void setUp() throws Exception {
        ServerAccounts.clearLocalData();
        ServerAccounts.register("owner");
        ShowcaseDA.getInstance().dismissAll();
        // Granting these permissions on the application's shadow lets permission checks in the
        // screens under test pass without a system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws InterruptedException {
        // TimedWork is awaited before the server stops, so queued work does not run against a
        // stopped server.
        TimedWork.await();
        GnomServer.stop();
    }

    @Test
    public void addressButtonOfABookingWithoutAddressOpensTheMapAndTakesItsAddress() {
        BookingSynchEntity booking = EventActivityTest.storedMeeting("Anna", "+79160000001",
                EventActivityTest.tomorrowAt(10), EventActivityTest.tomorrowAt(11));
        EventActivity activity = EventActivityTest.open(BookingDA.getInstance().getById(booking.id));
        activity.findViewById(R.id.geoShowButton).performClick();
        // Clicks are handled through the main looper, so it is idled before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This intent is passed back unchanged to receiveResult below, so the result matches the
        // booking screen's own request.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        // The map screen is built from the booking screen's own intent, so it starts with whatever
        // extras that screen sent.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        ((TextView) map.findViewById(R.id.addressEditText)).setText("Tverskaya 1");
        map.saveData();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals("Tverskaya 1", result.getStringExtra("Address"));
        // The map's result intent is delivered to the booking screen as the answer to its request;
        // the idle that follows lets the screen apply it to its address field.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tverskaya 1", ((TextView) activity.findViewById(R.id.geoAutoCompleteText)).getText().toString());
    }
}
