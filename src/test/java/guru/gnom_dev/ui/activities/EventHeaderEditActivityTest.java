/*
 * Robolectric test that a booking template saved from the templates list is stored, listed and
 * applied to a new booking. setUp signs in, enables service types, adds the haircut service and
 * dismisses the first-run hints before any screen is built. The test follows the list's "+" into
 * EventHeaderEditActivity, picks the service with chooseHaircut, saves, checks EventHeader
 * storage, and passes the result back to the list. It then opens a booking form, picks the
 * template from its title dialog and saves the booking. tearDown waits for timed work that the
 * save leaves behind.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;

/**
 * Booking templates (settings' "templates" list, kind 3): a template added from the list with a
 * title and a priced service is stored and listed, and picking its title on a new booking gives
 * the booking that service and its price.
 */
@RunWith(RobolectricTestRunner.class)
public class EventHeaderEditActivityTest {

    @Before
    public void setUp() {
        SignedInTestData.signIn();
        // The setting is turned on before the service is added and before any screen is built.
        SettingsServices.setBool("prefs_serv_type", true);
        SignedInTestData.addHaircutService();
        // All hints are dismissed up front; the main screen tests note that these hints block the
        // screens' menus.
        ShowcaseDA.getInstance().dismissAll();
    }

    @After
    public void tearDown() throws InterruptedException {
        // the booking's save leaves timed work behind
        TimedWork.await();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service list opened by the intent: tick "Haircut", then its OK; its result handed back to the opener. */
    static void chooseHaircut(Activity opener, Intent choose) {
        // The chooser is built from the intent the opener recorded, so it gets the same extras.
        ChooseServiceListActivity chooser = Robolectric.buildActivity(ChooseServiceListActivity.class, choose).setup().get();
        idle();
        RecyclerView rows = chooser.findViewById(R.id.mainScrollView);
        // A RecyclerView creates its rows only when measured and laid out; without this,
        // getChildAt(0) is null. measure(0, 0) passes unspecified specs, and layout gives it a
        // 1000 by 3000 box.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        assertNotNull(ShownTexts.find(rows.getChildAt(0), "Haircut"));
        // Clicking the row's name area ticks it; the action button then confirms the choice.
        rows.getChildAt(0).findViewById(R.id.nameLayout).performClick();
        chooser.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result is handed over with the original choose intent, so Robolectric delivers it
        // under the request code the opener used.
        shadowOf(opener).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
    }

    @Test
    public void templateWithServiceIsStoredListedAndPricesTheBookingItIsPickedOn() {
        // KIND_HEADER makes the plain list show templates.
        Intent listIntent = new Intent(SignedInTestData.context(), PlainListActivity.class).putExtra("kind", PlainListActivity.KIND_HEADER);
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The "+" starts the editor for a result; the list refreshes only when that result is
        // handed back below.
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(EventHeaderEditActivity.class.getName(), editIntent.getComponent().getClassName());

        EventHeaderEditActivity edit = Robolectric.buildActivity(EventHeaderEditActivity.class, editIntent).setup().get();
        idle();
        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Haircut visit");
        edit.findViewById(R.id.serviceLayout).performClick();
        idle();
        Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ChooseServiceListActivity.class.getName(), choose.getComponent().getClassName());
        // After this returns, the editor has handled the chooser's result, so the picked service
        // shows in its details container.
        chooseHaircut(edit, choose);
        assertNotNull(ShownTexts.find(edit.findViewById(R.id.serviceLayoutDetailsContainer), "Haircut"));

        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        // Saving both finishes the editor and sets RESULT_OK.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        List<EventHeader> stored = EventHeader.getAll();
        assertEquals(1, stored.size());
        assertEquals("Haircut visit", stored.get(0).getTitle());
        // "svc-cut" is matched inside the stored services JSON, not parsed, so any text holding
        // that id passes.
        assertTrue(stored.get(0).getServicesJson().contains("svc-cut"));
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        // The new title is searched anywhere in the list's window.
        assertNotNull(ShownTexts.find(list.getWindow().getDecorView(), "Haircut visit"));

        // a new booking: its title chooser offers the template; picking it brings the service and price
        // (a booking's services need a client; its reminders need notifications and exact alarms allowed)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed together with the notification permission granted above, before
        // the booking form opens.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        EventActivity event = EventActivityTest.open(EventActivityTest.meeting(EventActivityTest.client("Anna", "+79160000001"),
                EventActivityTest.tomorrowAt(10), EventActivityTest.tomorrowAt(11)));
        // The title button opens a dialog listing the stored templates; exactly one exists here.
        event.findViewById(R.id.titleListButton).performClick();
        idle();
        ListView headers = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, headers.getAdapter().getCount());
        // A row view is built from the adapter for position 0 and passed to performItemClick, as a
        // tap on it would.
        headers.performItemClick(headers.getAdapter().getView(0, null, headers), 0, 0);
        idle();
        assertEquals("Haircut visit", ((EditText) event.findViewById(R.id.titleEditText)).getText().toString());
        // Commas become dots, then every character but digits and dots is dropped. For example, "1
        // 000,00" becomes "1 000.00" and then "1000.00", which parses to 1000.0.
        assertEquals(1000.0, Double.parseDouble(((TextView) event.findViewById(R.id.costEditText)).getText().toString()
                .replace(",", ".").replaceAll("[^0-9.]", "")), 0.001);
        event.findViewById(R.id.mainActionButton).performClick();
        idle();
        List<BookingSynchEntity> all = BookingDA.getInstance().getAll();
        assertEquals(1, all.size());
        assertEquals("Haircut visit", all.get(0).title);
        assertEquals(1, all.get(0).getServicesCount());
        assertEquals("svc-cut", all.get(0).getServiceAt(0).id);
        // The saved booking's income equals the price the template brought.
        assertEquals(1000.0, all.get(0).getIncome(), 0.001);
    }
}
