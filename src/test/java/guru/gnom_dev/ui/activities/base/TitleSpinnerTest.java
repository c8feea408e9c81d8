/*
 * Drives three screens that put their choices into the toolbar title spinner and checks that
 * picking a choice changes what they list. Each test stores its data through the app's services,
 * then reaches the screen as a user would: the drawer; a calendar booking and its services panel;
 * or settings, its services screen and the loyalty row. Each next activity is built from the
 * intent the previous one recorded. titleSpinner checks that the spinner is visible with exactly
 * the given choices, and choose selects a position and idles. setUp clears data and dismisses the
 * first-run hints; tearDown idles and waits for TimedWork.
 */
package guru.gnom_dev.ui.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.ChooseServiceListActivity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.clients.AllClientsDatesListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceBonusesActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceServicesActivity;
import guru.gnom_dev.ui.activities.settings.SettingsActivity;
import guru.gnom_dev.ui.activities.settings.SettingsStoredTest;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * Screens whose choices are in the toolbar's title spinner (GnomActionBarActivity.setTitleSpinner):
 * the drawer's client dates, the booking's service chooser and the bonuses settings show it, and a
 * choice there changes what they list.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleSpinnerTest {

    @Before
    public void signIn() {
        // Each test starts from an empty local store, so the category and client counts below
        // depend only on what it adds.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        ShowcaseDA.getInstance().dismissAll();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Posted UI work runs first, then TimedWork is awaited, so background saves end before the
        // next test clears data.
        idle();
        TimedWork.await();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's toolbar spinner, shown, with these choices. */
    private static Spinner titleSpinner(Activity screen, String... choices) {
        // Both the spinner's container and the spinner itself must be visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.titleSpinnerLayout).getVisibility());
        Spinner spinner = screen.findViewById(R.id.titleSpinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The choices are read as each adapter item's toString, in order, and compared as lists,
        // so a missing, extra or reordered choice fails.
        String[] shown = new String[spinner.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = spinner.getItemAtPosition(i).toString();
        assertEquals(Arrays.asList(choices), Arrays.asList(shown));
        return spinner;
    }

    /** The choice the user picks in the spinner's drop-down. */
    private static void choose(Spinner spinner, int position) {
        // The screen's selection listener and the reload it triggers run during the idle that
        // follows.
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void clientDatesFromTheDrawerListNextMonthsDateUnderUpcomingOnly() {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        // A date one month from now, starting at noon of that day.
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        ClientDateSynchEntity birthday = new ClientDateSynchEntity();
        birthday.clientId = anna.id;
        birthday.title = "Birthday";
        birthday.message = "Happy birthday!";
        birthday.date = nextMonth.getTimeInMillis();
        birthday.startDt = DateUtils.getDayStart(nextMonth.getTimeInMillis()) + 12 * 3600000L;
        new ClientDatesServices().insertOrUpdate(birthday);

        // the admin shows the (hidden by default) section; the drawer opens it
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The section is hidden by default: one main screen is set up before it is unhidden, and a
        // second, built afterwards, provides the drawer that lists it.
        NavigationMenuItemSetting.setNavItemHidden(NavigationDrawerFragment.SECTION_WISHES, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShownTexts.pickDrawerItem(main, main.getString(R.string.wishes));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AllClientsDatesListActivity.class.getName(), opened.getComponent().getClassName());
        AllClientsDatesListActivity dates = Robolectric.buildActivity(AllClientsDatesListActivity.class, opened).setup().get();
        idle();

        // Three choices in this order; position 0 lists nothing for a date a month away, position
        // 1 lists the client's date, and going back to 0 empties the list again.
        Spinner spinner = titleSpinner(dates, dates.getString(R.string.actions_title_client_dates_actual),
                dates.getString(R.string.actions_title_client_dates_future), dates.getString(R.string.actions_title_client_dates));
        RecyclerView rows = dates.findViewById(R.id.mainScrollView);
        assertEquals(0, rows.getAdapter().getItemCount());
        choose(spinner, 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(ShownTexts.find(rows, "Anna"));
        choose(spinner, 0);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /**
     * Each service gets income 1000, 60 minutes and a single category, written as the category id
     * between semicolons.
     */
    private static ServiceSynchEntity service(String id, String title, int categoryId) {
        ServiceSynchEntity service = new ServiceSynchEntity();
        service.id = id;
        service.title = title;
        service.income = 1000;
        service.duration = 60;
        service.setCategories(";" + categoryId + ";");
        new ServiceServices().insertOrUpdate(service);
        return service;
    }

    @Test
    public void bookingsServiceChooserSwitchesToASecondCategory() {
        // With prefs_serv_type on and two saved service categories, the chooser lists the category
        // titles after its three fixed choices.
        SettingsServices.setBool("prefs_serv_type", true);
        ServiceCategoryEntity hair = new ServiceCategoryEntity(1, "Hair");
        ServiceCategoryEntity nails = new ServiceCategoryEntity(2, "Nails");
        // Nails gets position 1, so Hair comes first: Hair is choice 3 and Nails choice 4.
        nails.position = 1;
        ServiceServices.saveAllServiceCategories(Arrays.asList(hair, nails));
        service("svc-cut", "Haircut", 1);
        service("svc-mani", "Manicure", 2);
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        BookingSynchEntity stored = new BookingSynchEntity();
        stored.id = java.util.UUID.randomUUID().toString();
        stored.startDt = DateUtils.getDayStart(System.currentTimeMillis()) + 86400000L + 10 * 3600000L;
        stored.endDt = stored.startDt + 3600000L;
        stored.addClient(anna);
        new BookingServices().saveBooking(SignedInTestData.context(), stored, null, null, true, false, 0);

        // the booking opened from the calendar; its services panel opens the chooser
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Opens the stored booking as a calendar tap would; the editor is started for a result and
        // built from that intent.
        new CalendarClickAdapter(main).onOpenBookingClick(stored);
        EventActivity booking = Robolectric.buildActivity(EventActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        booking.findViewById(R.id.serviceLayout).performClick();
        idle();
        Intent choose = shadowOf(booking).getNextStartedActivityForResult().intent;
        ChooseServiceListActivity chooser = Robolectric.buildActivity(ChooseServiceListActivity.class, choose).setup().get();
        idle();

        Spinner spinner = titleSpinner(chooser, chooser.getString(R.string.services_text), chooser.getString(R.string.alphabetically),
                chooser.getString(R.string.by_frequency), "Hair", "Nails");
        RecyclerView rows = chooser.findViewById(R.id.mainScrollView);
        // With the first choice both services are listed; choice 4, Nails, leaves only the
        // manicure.
        assertEquals(2, rows.getAdapter().getItemCount());
        choose(spinner, 4);
        // After the choice the list is measured and laid out by hand at 1000 by 3000, so the new
        // items are bound into rows ShownTexts can search.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(ShownTexts.find(rows, "Manicure"));
        assertNull(ShownTexts.find(rows, "Haircut"));
    }

    @Test
    public void bonusesSettingsSwitchToAClientCategorysValues() {
        // Services and bonuses are both switched on so the settings show the loyalty program row.
        SettingsServices.setBool("prefs_serv_type", true);
        SettingsServices.setBool("use_bonus", true);
        List<ClientCategory> categories = ClientCategory.getAll();
        // A client category with id 50 is added after the existing ones, with a bonusSchema
        // holding 500, which the start bonus row must show once it is chosen; the whole list is
        // then saved again.
        ClientCategory vip = new ClientCategory(50, "VIP");
        vip.position = categories.size();
        vip.bonusSchema = "{\"st\":500}";
        categories.add(vip);
        ClientServices.saveAllClientCategories(categories, false);

        // settings, its services screen, the loyalty program row
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsStoredTest.rowOf finds a settings row by its text; each click records an intent,
        // which builds the next screen.
        SettingsStoredTest.rowOf(settings, settings.getString(R.string.activity_settings_services_text)).performClick();
        idle();
        PreferenceServicesActivity services = Robolectric.buildActivity(PreferenceServicesActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        SettingsStoredTest.rowOf(services, services.getString(R.string.prefs_loyalty_program)).performClick();
        idle();
        Intent opened = shadowOf(services).getNextStartedActivity();
        assertEquals(PreferenceBonusesActivity.class.getName(), opened.getComponent().getClassName());
        PreferenceBonusesActivity bonuses = Robolectric.buildActivity(PreferenceBonusesActivity.class, opened).setup().get();
        idle();

        // "by default", then the client categories (the black list among them)
        List<String> choices = new ArrayList<>();
        // The expected choices are the by-default entry followed by every stored client category's
        // title in getAll order, so the test follows whatever categories exist besides VIP.
        choices.add(bonuses.getString(R.string.by_default));
        for (ClientCategory category : ClientCategory.getAll()) choices.add(category.getTitle());
        Spinner spinner = titleSpinner(bonuses, choices.toArray(new String[0]));
        // The default schema shows 0; picking VIP, by its index in the expected choices, shows
        // 500.
        assertEquals("0", startBonus(bonuses));
        choose(spinner, choices.indexOf("VIP"));
        assertEquals("500", startBonus(bonuses));
    }

    /** The start bonus row's value. */
    private static String startBonus(Activity bonuses) {
        // The row is found by its exact label in the whole window, then its ancestors are climbed
        // until one holds a subtitle view, whose text is the value.
        View row = ShownTexts.findExact(bonuses.getWindow().getDecorView(), bonuses.getString(R.string.bonus_start_value));
        while (row.findViewById(R.id.subtitleTextView) == null) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.subtitleTextView)).getText().toString();
    }
}
