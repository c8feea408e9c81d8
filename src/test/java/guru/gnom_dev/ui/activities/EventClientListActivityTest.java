/*
 * Robolectric tests of the info-contacts list screen, reached from a client card or from a group
 * booking. Clients are first saved through ClientServices, and the contacts settings switch is
 * flipped. Then annasCard opens Anna's card, and openList follows the card's info-contacts row
 * into EventClientListActivity, built from the intent the card started. Each test changes the
 * panels, hands a search result to the list with receiveResult, and then passes the list's result
 * intent back to the card or booking. The field bob is filled only by annasCard, so a test must
 * call annasCard before it reads bob.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceContactsActivity;

/**
 * The info contacts of a client, as the client card opens them: the contacts settings switch the
 * card's info-contacts row on, the row opens EventClientListActivity, which shows a panel for each
 * contact stored with the client; and the clients of a group booking, as the booking opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventClientListActivityTest {

    /**
     * Bob as saved by annasCard; a later test reloads him from ClientsDA by his id. JUnit makes a
     * new instance for each test, so this is null until annasCard runs in that test.
     */
    private ClientSynchEntity bob;

    @Before
    public void signIn() {
        // Local data is cleared before signing in, so the order matters: signIn runs on an emptied
        // store.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far, so work posted by clicks and lifecycle
        // calls settles before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order for the first CompoundButton whose text equals title;
     * returns null when none matches. contentEquals compares against the CharSequence text whether
     * it is a String or a styled text.
     */
    private static CompoundButton findSwitch(View root, String title) {
        if (root instanceof CompoundButton && title.contentEquals(((CompoundButton) root).getText()))
            return (CompoundButton) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CompoundButton found = findSwitch(((ViewGroup) root).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Builds, saves and returns the caller's own instance, not a reloaded copy; that is why
     * annasCard reloads Anna from ClientsDA before handing her to the card.
     */
    private static ClientSynchEntity saveClient(String name, String phone, ClientSynchEntity infoContact) {
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = name;
        client.appeal = name;
        client.phone = phone;
        // A null infoContact leaves the contacts unset; otherwise the client gets a one-element
        // list.
        if (infoContact != null)
            client.setInfoContacts(Collections.singletonList(infoContact));
        new ClientServices().saveClient(null, client, false);
        return client;
    }

    /** Anna's card with Bob as her info contact, the settings' switch turned on as the user does. */
    private ClientEditActivity annasCard() {
        // Bob is saved before Anna, so he already exists when she is saved with him as her
        // contact.
        bob = saveClient("Bob Smith", "+79160000002", null);
        ClientSynchEntity anna = saveClient("Anna Petrova", "+79160000001", bob);
        PreferenceContactsActivity settings = Robolectric.buildActivity(PreferenceContactsActivity.class).setup().get();
        // performClick toggles the switch, so this turns the setting on only if it starts off. If
        // no switch has that title, findSwitch returns null and this line throws.
        findSwitch(settings.getWindow().getDecorView(), settings.getString(R.string.info_contacts)).performClick();
        idle();
        // The settings screen is closed after idle, so whatever the click queued has run before
        // the card opens.
        settings.finish();
        // The card gets Anna as stored in ClientsDA, carrying what saveClient wrote, rather than
        // the in-memory object.
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class,
                new Intent().putExtra("client", ClientsDA.getInstance().getClientById(anna.id))).setup().get();
        idle();
        return card;
    }

    private static EventClientListActivity openList(ClientEditActivity card) {
        // The click is followed by idle so that the card's start of the list is recorded before it
        // is read below.
        card.findViewById(R.id.addInfoContactsLayout).performClick();
        idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields
        // the next started screen once.
        Intent listIntent = shadowOf(card).getNextStartedActivity();
        assertEquals(EventClientListActivity.class.getName(), listIntent.getComponent().getClassName());
        // Building the list from the captured intent gives it the same extras the card sent.
        EventClientListActivity list = Robolectric.buildActivity(EventClientListActivity.class, listIntent).setup().get();
        idle();
        return list;
    }

    @Test
    public void clientCardOpensTheListOfTheClientsInfoContacts() {
        EventClientListActivity list = openList(annasCard());
        // The list is titled with the owner's name, not with a contact's.
        assertEquals("Anna Petrova", list.getTitle().toString());
        ViewGroup panels = list.findViewById(R.id.fragment_container);
        // One panel per stored contact: Anna has only Bob.
        assertEquals(1, panels.getChildCount());
        assertEquals("Bob Smith", ((TextView) panels.getChildAt(0).findViewById(R.id.clientTitle)).getText().toString());
        assertEquals("+79160000002", ((TextView) panels.getChildAt(0).findViewById(R.id.clientPhone)).getText().toString());
    }

    @Test
    public void contactsRemovedAndAddedInTheListGoBackToTheCard() {
        // Carl is stored before the card opens, so the search result below can hand back a client
        // that exists in the store.
        ClientSynchEntity carl = saveClient("Carl Jones", "+79160000003", null);
        ClientEditActivity card = annasCard();
        EventClientListActivity list = openList(card);
        ViewGroup panels = list.findViewById(R.id.fragment_container);
        panels.getChildAt(0).findViewById(R.id.clientRemoveButton).performClick();
        // No idle is needed: the panel is gone as soon as the remove click returns.
        assertEquals(0, panels.getChildCount());

        // "+" opens the client search; the client picked there is listed
        list.findViewById(R.id.mainActionButton).performClick();
        // The "+" starts the search for a result, and the request kind travels in the "request"
        // extra.
        Intent search = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ClientSearchActivity.REQUEST_SEARCH, search.getIntExtra("request", -1));
        // Stands in for the search returning: an array of picked clients under the "clients"
        // extra.
        shadowOf(list).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("clients", new ClientSynchEntity[]{carl}));
        assertEquals(1, panels.getChildCount());
        assertEquals("Carl Jones", ((TextView) panels.getChildAt(0).findViewById(R.id.clientTitle)).getText().toString());

        // back: the card now names Carl, not Bob, as Anna's info contact
        list.onBackPressed();
        // Back alone sets RESULT_OK; no separate save action is needed.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric matches list.getIntent() to the card's recorded start, so the result reaches
        // the card with the request code the card used.
        shadowOf(card).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        // The card's row now names only Carl, so the removal of Bob and the addition of Carl both
        // came back.
        assertEquals("Carl Jones", ((TextView) card.findViewById(R.id.infoContactsTextView)).getText().toString());
    }

    @Test
    public void contactPickedAgainInTheSearchIsListedOnce() {
        EventClientListActivity list = openList(annasCard());
        ViewGroup panels = list.findViewById(R.id.fragment_container);
        list.findViewById(R.id.mainActionButton).performClick();
        Intent search = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("clients", new ClientSynchEntity[]{ClientsDA.getInstance().getClientById(bob.id)}));
        // Still one panel: a client already listed is not added a second time.
        assertEquals(1, panels.getChildCount());
        assertEquals("Bob Smith", ((TextView) panels.getChildAt(0).findViewById(R.id.clientTitle)).getText().toString());
    }

    /** The system hands a screen a parcelled copy of an intent, not the sender's objects. */
    private static Intent delivered(Intent intent) {
        // The intent is written into a Parcel and rewound with setDataPosition(0) before it is
        // read back. The Parcel is recycled once the copy exists.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's extras are read with the app's class loader, so its own Parcelable entities
        // in them can be unparcelled.
        copy.setExtrasClassLoader(EventClientListActivity.class.getClassLoader());
        return copy;
    }

    @Test
    public void bookingWithFourClientsOpensTheListOfAllAndABonusChangedThereShowsInTheBooking() {
        // Bonuses are turned on before the booking opens, so the panels show the bonuses field
        // clicked below.
        SettingsServices.setBool("use_bonus", true);
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(EventActivityTest.tomorrowAt(10));
        booking.endDt = EventActivityTest.tomorrowAt(11);
        String[] names = {"Anna", "Bob", "Carl", "Dora"};
        for (int i = 0; i < names.length; i++)
            booking.addClient(SignedInTestData.addClient(names[i], "+7916000000" + i));
        EventActivity event = EventActivityTest.open(booking);
        ViewGroup bookingPanels = event.findViewById(R.id.clientListContentLayout);
        // The booking form shows three panels for four clients, so the fourth is reached only
        // through the list.
        assertEquals(3, bookingPanels.getChildCount());

        // the count line over the three shown clients opens the list of all four
        event.findViewById(R.id.clientCountTextView).performClick();
        ShadowActivity.IntentForResult started = shadowOf(event).getNextStartedActivityForResult();
        // The list was started for a result with MANAGE_CLIENT_PACK, and the booking handles the
        // result under that code.
        assertEquals(EventActivity.MANAGE_CLIENT_PACK, started.requestCode);
        // The list works on a parcelled copy, so its changes can reach the booking only through
        // the result intent.
        EventClientListActivity list = Robolectric.buildActivity(EventClientListActivity.class, delivered(started.intent)).setup().get();
        ViewGroup panels = list.findViewById(R.id.fragment_container);
        // All four are listed, in the order they were added to the booking.
        assertEquals(4, panels.getChildCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) panels.getChildAt(i).findViewById(R.id.clientTitle)).getText().toString());

        // Anna's bonuses field opens the bonus dialog: 50 for this booking
        panels.getChildAt(0).findViewById(R.id.clientBonuses).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextView)).setText("50");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After 50 is entered, the field reads "0 (-50)", i.e. a shown value of 0 with the change
        // of -50 in parentheses.
        assertEquals("0 (-50)", ((TextView) panels.getChildAt(0).findViewById(R.id.clientBonuses)).getText().toString());

        // back in the booking, her panel shows it
        list.onBackPressed();
        // The result is parcelled as well, so the booking reads the change from a copy, as it
        // would on a device.
        shadowOf(event).receiveResult(started.intent, Activity.RESULT_OK, delivered(shadowOf(list).getResultIntent()));
        idle();
        assertEquals("0 (-50)", ((TextView) bookingPanels.getChildAt(0).findViewById(R.id.clientBonuses)).getText().toString());
    }
}
