/*
 * Robolectric tests drive the booking screen, EventActivity, the way a user would: they open it
 * from the intent EventActivity.openForEvent sends, fill or pick fields, press the main action
 * button and then read what BookingDA stored. Before each test, local data is cleared, an "owner"
 * account is registered, and notifications and exact alarms are allowed. After each test,
 * TimedWork is awaited and then GnomServer is stopped. The helpers client and meeting build
 * entities that are not stored, while storedMeeting and storedHaircutMeeting save them first.
 * Dialogs and started activities are reached through Robolectric shadows, and the main looper is
 * idled after each click so that posted work has run before anything is asserted.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ExtrasServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.GnomInfoProviderTest;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.settings.PreferenceContactsActivity;
import guru.gnom_dev.ui.controls.time_picker.CustomTimePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    /** Starts EventActivity from the intent EventActivity.openForEvent sends. */
    /** Anna's meeting tomorrow 10-11 with the "Haircut" service at 1000, stored. */
    private static BookingSynchEntity storedHaircutMeeting() {
        BookingSynchEntity booking = storedMeeting("Anna", "+79160000001", tomorrowAt(10), tomorrowAt(11));
        // The booking that storedMeeting already saved, with its random id, is saved a second time
        // with one service and an income of 1000 set on the same entity.
        booking.setServicesJson("[{\"id\":\"svc-cut\"}]");
        booking.setIncome(1000);
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), booking, null, null, true, false, 0);
        return booking;
    }

    static EventActivity open(BookingSynchEntity booking) {
        // An empty parameter map opens the booking as a plain edit, with no forceSave or resetId.
        return open(booking, new HashMap<>());
    }

    static EventActivity open(BookingSynchEntity booking, Map<String, String> params) {
        // openForEvent needs an activity to start from, so a bare Activity is built as the host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EventActivity.openForEvent(host, booking, params);
        // openForEvent starts the screen for a result, so the intent is taken from the host's
        // started-for-result record and not from its plain started activities.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        // Work that the screen posts while it sets up (filling views, showing warnings) runs only
        // when the main looper is idled, so it has finished before any test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static long tomorrowAt(int hour) {
        // This is the start of today plus one day plus hour hours, in milliseconds. For hour 10 it
        // is dayStart + 86400000 + 36000000. The long literal keeps hour * 3600000L in long
        // arithmetic.
        return DateUtils.getDayStart(System.currentTimeMillis()) + 86400000L + hour * 3600000L;
    }

    @Before
    public void setUp() throws Exception {
        ServerAccounts.clearLocalData();
        // Local data is cleared before the account is registered, so each test starts with no
        // bookings, clients or settings left from an earlier test.
        ServerAccounts.register("owner");
        // The user allowed notifications and exact alarms (the booking's reminders need both).
        Application app = RuntimeEnvironment.getApplication();
        // Without these two grants the reminders that a saved booking sets up could not be posted
        // or scheduled.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Background work started by a save is awaited before the server stops, so that it does
        // not run into the next test's cleared data.
        TimedWork.await();
        GnomServer.stop();
    }

    @Test
    public void newEventIsSavedWithItsTitle() {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(tomorrowAt(10));
        booking.endDt = tomorrowAt(11);
        EventActivity activity = open(booking);

        EditText title = activity.findViewById(R.id.titleEditText);
        assertNotNull(title);
        title.setText("Haircut");
        // performClick returns true only when a click listener is set, so this also checks that
        // the button is wired.
        assertTrue(activity.findViewById(R.id.mainActionButton).performClick());
        shadowOf(Looper.getMainLooper()).idle();

        // Finishing the screen is the sign that the save went through. Exactly one booking is
        // stored, with the typed title and the start time that was set.
        assertTrue(activity.isFinishing());
        List<BookingSynchEntity> all = BookingDA.getInstance().getAll();
        assertEquals(1, all.size());
        assertEquals("Haircut", all.get(0).title);
        assertEquals(tomorrowAt(10), all.get(0).getStartDt());
    }

    @Test
    public void spinnerTimePickerTurnedBackFromNoonGivesTheMorningHour() {
        // Settings → Interface → time picker: Spinner
        DeviceBasedPreferences.setInt("interface_timepicker", 1);
        // Noon is chosen so that one step back crosses from PM to AM.
        EventActivity activity = open(meeting(client("Anna", "+79160000001"), tomorrowAt(12), tomorrowAt(13)));
        activity.findViewById(R.id.buttonTimeFrom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomTimePickerDialog picker = (CustomTimePickerDialog) ShownTexts.latestShowing(d -> d instanceof CustomTimePickerDialog);
        NumberPicker hour = picker.findViewById(R.id.hourPicker);
        // The wheel shows 12 in twelve-hour form, and the AM/PM part reads PM.
        assertEquals("12 PM", hour.getValue() + " " + picker.timePicker.getAmPm());
        // the hour wheel turned one step back (its scroll runs frame by frame): 12 PM to 11 AM
        hour.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        hour.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        // The scroll runs on a Scroller, so twenty 50 ms frames (one second of looper time) are
        // advanced, and computeScroll is called after each to move the wheel to its settled value.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            hour.computeScroll();
        }
        assertEquals(11, hour.getValue());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming 11 AM must give tomorrow at 11:00, not 23:00, so the AM half of the day is
        // kept.
        assertEquals(tomorrowAt(11), activity.getCurrentEvent().getStartDt());
    }

    static ClientSynchEntity client(String name, String phone) {
        // The client gets a UID but is not stored; a booking saved with it stores it.
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = name;
        client.phone = phone;
        return client;
    }

    static BookingSynchEntity meeting(ClientSynchEntity client, long start, long end) {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(start);
        booking.endDt = end;
        // The client is only attached here; whether it is stored depends on how the booking is
        // later saved.
        booking.addClient(client);
        return booking;
    }

    /** A booking with its client, both stored as the app stores them. */
    static BookingSynchEntity storedMeeting(String clientName, String phone, long start, long end) {
        ClientSynchEntity client = client(clientName, phone);
        new ClientServices().insertOrUpdate(client);
        BookingSynchEntity booking = meeting(client, start, end);
        // A fixed id is set before the save so that tests can later load this exact booking with
        // BookingDA.getById.
        booking.id = UUID.randomUUID().toString();
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), booking, null, null, true, false, 0);
        return booking;
    }

    @Test
    public void overlappingBookingWarnsAndMovesToAFreeTime() {
        storedMeeting("Anna", "+79160000001", tomorrowAt(10), tomorrowAt(11));

        // The overlap check runs with the services panel (services switched on in the settings).
        SettingsServices.setBool("prefs_serv_type", true);
        // Boris's booking runs 10:30–11:30, 1800000 ms later than Anna's 10:00–11:00, so the two
        // overlap by half an hour and the warning icon must show.
        EventActivity activity = open(meeting(client("Boris", "+79160000002"), tomorrowAt(10) + 1800000L, tomorrowAt(11) + 1800000L));
        View warning = activity.findViewById(R.id.timeIntersectionImageView);
        assertEquals(View.VISIBLE, warning.getVisibility());

        // The warning offers free times; the first one after "ignore" moves the booking there.
        warning.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        // Index 1 is the first free time after the "ignore" entry at index 0, per the comment
        // above.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        BookingSynchEntity moved = activity.getCurrentEvent();
        // The move keeps the one-hour length (3600000 ms) and leaves no overlap with any stored
        // booking.
        assertEquals(3600000L, moved.endDt - moved.getStartDt());
        assertTrue(new BookingServices().getBookingIntersection(moved).isEmpty());

        activity.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<BookingSynchEntity> all = BookingDA.getInstance().getAll();
        // Both bookings are stored after the save, and neither overlaps another.
        assertEquals(2, all.size());
        for (BookingSynchEntity b : all)
            assertTrue(new BookingServices().getBookingIntersection(b).isEmpty());
    }

    @Test
    public void newClientOfASavedBookingGoesToThePhoneBookWhenTheSettingIsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The contacts provider is replaced by the test phone book, so a write to the phone book
        // lands where PhoneBook.rawContactOf can find it.
        Robolectric.setupContentProvider(GnomInfoProviderTest.PhoneBook.class, ContactsContract.AUTHORITY);
        // Settings → Contacts: "Save new contacts to the phone book"
        PreferenceContactsActivity settings = Robolectric.buildActivity(PreferenceContactsActivity.class).setup().get();
        // The setting is found by its shown text. The walk then goes up through parent views until
        // it reaches the row holding the checkbox, because the text view itself has no checkbox.
        View row = ShownTexts.findExact(settings.getWindow().getDecorView(), settings.getString(R.string.save_new_contacts_to_phonebook));
        while (row.findViewById(R.id.checkBoxView) == null) row = (View) row.getParent();
        row.findViewById(R.id.checkBoxView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Maria is a client who has not been stored yet. Saving her booking while the setting is
        // on must add her under her phone number with her full name.
        EventActivity activity = open(meeting(client("Maria Ivanova", "+79165550000"), tomorrowAt(10), tomorrowAt(11)));
        activity.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maria Ivanova", GnomInfoProviderTest.PhoneBook.nameOf(GnomInfoProviderTest.PhoneBook.rawContactOf("+79165550000")));
    }

    @Test
    public void bookingWithTwoNewClientsIsSavedOnce() {
        BookingSynchEntity booking = meeting(client("Maria Ivanova", "+79165550000"), tomorrowAt(10), tomorrowAt(11));
        booking.addClient(client("Olga Petrova", "+79165550001"));
        // saved as the booking screen saves it; its result callback closes the screen
        int[] results = {0};
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), null, booking, result -> results[0]++);
        shadowOf(Looper.getMainLooper()).idle();

        // The callback ran exactly once, and one booking is stored even though it carries two
        // clients who were both new.
        assertEquals(1, results[0]);
        assertEquals(1, BookingDA.getInstance().getAll().size());
    }

    @Test
    public void weeklyRepeatSavesBookingsAWeekApart() {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(tomorrowAt(10));
        booking.endDt = tomorrowAt(11);
        EventActivity activity = open(booking);
        ((EditText) activity.findViewById(R.id.titleEditText)).setText("Yoga");

        // Repeat -> "Every week": the repeat screen gets the rule and hands it back.
        activity.findViewById(R.id.setRepeatButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = dialog.getListView();
        int weekly = -1;
        for (int i = 0; i < types.getAdapter().getCount(); i++)
            if ("Every week".equals(types.getAdapter().getItem(i))) weekly = i;
        types.performItemClick(types.getAdapter().getView(weekly, null, types), weekly, weekly);
        shadowOf(Looper.getMainLooper()).idle();
        Intent repeatIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The repeat screen is built from EventActivity's own intent, and its result intent is
        // handed back unchanged, as if the user accepted the weekly rule without editing it.
        SpecialRepeatsActivity repeats = Robolectric.buildActivity(SpecialRepeatsActivity.class, repeatIntent).setup().get();
        shadowOf(activity).receiveResult(repeatIntent, Activity.RESULT_OK, shadowOf(repeats).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<BookingSynchEntity> all = BookingDA.getInstance().getAll();
        // At least three bookings must exist so that the first three weekly starts can be checked.
        // Each must keep the title "Yoga" and the one-hour length.
        assertTrue(String.valueOf(all.size()), all.size() >= 3);
        java.util.Set<Long> starts = new java.util.TreeSet<>();
        for (BookingSynchEntity b : all) {
            assertEquals("Yoga", b.title);
            assertEquals(3600000L, b.endDt - b.getStartDt());
            starts.add(b.getStartDt());
        }
        long day = 86400000L;
        assertTrue(starts.contains(tomorrowAt(10)));
        // With T as tomorrow at 10:00, the starts must include T, T + 604800000 and T +
        // 1209600000, and must not include T + 86400000, which would be a daily step.
        assertTrue(starts.contains(tomorrowAt(10) + 7 * day));
        assertTrue(starts.contains(tomorrowAt(10) + 14 * day));
        assertFalse(starts.contains(tomorrowAt(10) + day));
    }

    @Test
    public void customRepeatIntervalCanBeRetypedOverATwoDigitValue() {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(tomorrowAt(10));
        booking.endDt = tomorrowAt(11);
        EventActivity activity = open(booking);

        // Repeat -> the last entry opens the custom repeat screen.
        activity.findViewById(R.id.setRepeatButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The custom repeat entry is taken as the last item in the list, whatever the list length
        // is.
        int custom = types.getAdapter().getCount() - 1;
        types.performItemClick(types.getAdapter().getView(custom, null, types), custom, custom);
        shadowOf(Looper.getMainLooper()).idle();
        Intent repeatIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SpecialRepeatsActivity repeats = Robolectric.buildActivity(SpecialRepeatsActivity.class, repeatIntent).setup().get();

        // "every 10", then the user selects the number and types 2 over it
        EditText interval = repeats.findViewById(R.id.intervalEditText);
        interval.setText("10");
        // The whole "10" is replaced by "2" in one edit, which is what typing over a selection
        // does. The check is that the field keeps only "2" and not a mix with the old digits.
        interval.getText().replace(0, interval.getText().length(), "2");
        assertEquals("2", interval.getText().toString());
    }

    @Test
    public void chosenServiceIsPricedWithTheClientsDiscount() {
        SettingsServices.setBool("prefs_serv_type", true);
        SignedInTestData.addHaircutService();
        ClientSynchEntity anna = client("Anna", "+79160000001");
        // A 10% discount on a service priced at 1000 should give 1000 × 0.9 = 900.
        anna.setDiscount(10.0);

        EventActivity activity = open(meeting(anna, tomorrowAt(10), tomorrowAt(11)));
        activity.findViewById(R.id.serviceLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChooseServiceListActivity.class.getName(), choose.getComponent().getClassName());
        // What the service list hands back when "Haircut" is ticked once.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("selectedJSON", "[{\"id\":\"svc-cut\",\"c\":1}]"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView cost = activity.findViewById(R.id.costEditText);
        // The cost text is cut down to a number: a decimal comma becomes a dot and every other
        // character except digits and dots is dropped, so "900,00" becomes 900.00.
        assertEquals(900.0, Double.parseDouble(cost.getText().toString().replace(",", ".").replaceAll("[^0-9.]", "")), 0.001);

        activity.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<BookingSynchEntity> all = BookingDA.getInstance().getAll();
        assertEquals(1, all.size());
        // The stored booking keeps the discounted price and the one service.
        assertEquals(900.0, all.get(0).getIncome(), 0.001);
        assertEquals(1, all.get(0).getServicesCount());
        // The new client was stored with the booking.
        assertEquals("Anna", all.get(0).getClientAt(0).name);
    }

    @Test
    public void pastedCopyIsANewBookingAtTheNewDayWithoutTheResult() {
        BookingSynchEntity original = storedMeeting("Anna", "+79160000001", tomorrowAt(10), tomorrowAt(11));
        original.title = "Haircut";
        original.result = "Done well";
        // A result text and a non-zero status are set so that the test can check the copy drops
        // both.
        original.setStatus(1000);
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), original, null, null, true, false, 0);

        // Paste in the calendar two days later at 10:40, as CalendarClickAdapter's "paste" does.
        long day = 86400000L;
        // The paste target is two days after the original at 10:40 (tomorrowAt(10) + 2 × 86400000
        // + 40 × 60000).
        BookingSynchEntity copy = new BookingServices().copyBookingById(original.id, tomorrowAt(10) + 2 * day + 40 * 60000L);
        Map<String, String> params = new HashMap<>();
        params.put("forceSave", "1");
        // These two parameters are the ones the calendar's paste passes, so that the copy is saved
        // as its own booking and not over the original.
        params.put("resetId", "1");
        EventActivity activity = open(copy, params);
        activity.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<BookingSynchEntity> all = BookingDA.getInstance().getAll();
        assertEquals(2, all.size());
        BookingSynchEntity stored = BookingDA.getInstance().getById(original.id);
        // The original keeps its own day and result after the copy is saved.
        assertEquals(tomorrowAt(10), stored.getStartDt());
        assertEquals("Done well", stored.result);
        // Exactly two bookings exist, so the pasted one is whichever of the two does not have the
        // original's id.
        BookingSynchEntity pasted = all.get(0).id.equals(original.id) ? all.get(1) : all.get(0);
        // Same time of day (10:40 snaps to the original 10:00), same length, title and client.
        assertEquals(tomorrowAt(10) + 2 * day, pasted.getStartDt());
        assertEquals(3600000L, pasted.endDt - pasted.getStartDt());
        assertEquals("Haircut", pasted.title);
        assertEquals(stored.getClientIds(), pasted.getClientIds());
        // The copy starts over with status 0 and an empty result.
        assertEquals(0, pasted.getStatus());
        assertTrue(TextUtils.isEmpty(pasted.result));
    }

    @Test
    public void sharedDataCarriesTheClientServiceAndCostFromTheChosenTemplate() {
        SignedInTestData.addHaircutService();
        SmsTemplateEntity template = new SmsTemplateEntity();
        template.setTitle("Bill");
        // The placeholders are expected to be filled from the booking: client name, service names
        // and cost.
        template.setText("[Client]: [Services] = [Cost]");
        ExtrasServices.save(template);
        BookingSynchEntity booking = storedHaircutMeeting();

        ShowcaseDA.getInstance().dismissAll();
        EventActivity activity = open(BookingDA.getInstance().getById(booking.id));
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.action_share_data);
        assertTrue(share.isVisible());
        // The menu action is called directly so that the test does not depend on how the options
        // menu is shown.
        assertTrue(activity.onOptionsItemSelected(share));
        shadowOf(Looper.getMainLooper()).idle();
        // The list offers "now", then the saved templates.
        ListView templates = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // There are two entries: index 0 is "now" and index 1 is the one saved template.
        assertEquals(2, templates.getAdapter().getCount());
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share goes out as a chooser that wraps ACTION_SEND, whose text is the template with
        // Anna, Haircut and the money form of 1000 filled in.
        assertEquals("Anna: Haircut = " + MathUtils.toMoney(1000), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void printedInvoiceIsThePdfTheServerMadeForTheChosenTemplate() throws Exception {
        SignedInTestData.addHaircutService();
        // The document templates as the company settings hold them (set up on the web site): two invoices, one act.
        SettingsServices.set(SettingsServices.DOC_TEMPLATES,
                "[{\"t\":0,\"n\":\"Simple\",\"i\":\"11\"},{\"t\":0,\"n\":\"Detailed\",\"i\":\"12\"},{\"t\":1,\"n\":\"Act\",\"i\":\"13\"}]");
        BookingSynchEntity booking = storedHaircutMeeting();

        ShowcaseDA.getInstance().dismissAll();
        EventActivity activity = open(BookingDA.getInstance().getById(booking.id));
        MenuItem print = shadowOf(activity).getOptionsMenu().findItem(R.id.action_print_event);
        assertTrue(print.isVisible());
        assertTrue(activity.onOptionsItemSelected(print));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the invoice templates are offered; "Detailed" is taken.
        android.app.Dialog templatesDialog = ShadowDialog.getLatestDialog();
        ListView templates = templatesDialog.findViewById(R.id.list);
        // Only the two invoices are listed, so index 1 is "Detailed", whose id 12 must appear in
        // the PDF.
        assertEquals(2, templates.getAdapter().getCount());
        templates.performItemClick(templates.getAdapter().getView(1, null, templates), 1, 1);

        // The server's answer is saved, then open / mail is offered.
        android.app.Dialog offer = null;
        // The PDF comes back from the server off the main thread, so the test polls for up to 10
        // seconds (200 × 50 ms) for a new showing AlertDialog other than the templates list.
        for (int i = 0; i < 200 && offer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && latest != templatesDialog && latest.isShowing()) offer = latest;
        }
        assertNotNull("nothing offered", offer);
        File[] saved = new File(guru.gnom_dev.misc.ExportUtils.getPathToExportFiles(activity)).listFiles();
        // One file is saved in the export folder, and its name ends with a space, the booking id
        // and ".pdf".
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().endsWith(" " + booking.id + ".pdf"));
        // ISO-8859-1 maps each byte to one char, so the PDF's text literals can be searched as a
        // string whatever bytes surround them.
        String pdf = new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf, pdf.contains("(Invoice #12 "));
        assertTrue(pdf, pdf.contains("Client: Anna +79160000001"));
        assertTrue(pdf, pdf.contains("(Haircut  1 \u00d7 1000 = 1000)"));

        ListView actions = offer.findViewById(R.id.list);
        // Entry 0 of the offer opens the file, giving a chooser that wraps an ACTION_VIEW intent
        // for application/pdf.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }
}
