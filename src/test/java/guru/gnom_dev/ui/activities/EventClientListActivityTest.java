package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceContactsActivity;

/**
 * The info contacts of a client, as the client card opens them: the contacts settings switch the
 * card's info-contacts row on, the row opens EventClientListActivity, which shows a panel for each
 * contact stored with the client.
 */
@RunWith(RobolectricTestRunner.class)
public class EventClientListActivityTest {

    private ClientSynchEntity bob;

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    private static ClientSynchEntity saveClient(String name, String phone, ClientSynchEntity infoContact) {
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = name;
        client.appeal = name;
        client.phone = phone;
        if (infoContact != null)
            client.setInfoContacts(Collections.singletonList(infoContact));
        new ClientServices().saveClient(null, client, false);
        return client;
    }

    /** Anna's card with Bob as her info contact, the settings' switch turned on as the user does. */
    private ClientEditActivity annasCard() {
        bob = saveClient("Bob Smith", "+79160000002", null);
        ClientSynchEntity anna = saveClient("Anna Petrova", "+79160000001", bob);
        PreferenceContactsActivity settings = Robolectric.buildActivity(PreferenceContactsActivity.class).setup().get();
        findSwitch(settings.getWindow().getDecorView(), settings.getString(R.string.info_contacts)).performClick();
        idle();
        settings.finish();
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class,
                new Intent().putExtra("client", ClientsDA.getInstance().getClientById(anna.id))).setup().get();
        idle();
        return card;
    }

    private static EventClientListActivity openList(ClientEditActivity card) {
        card.findViewById(R.id.addInfoContactsLayout).performClick();
        idle();
        Intent listIntent = shadowOf(card).getNextStartedActivity();
        assertEquals(EventClientListActivity.class.getName(), listIntent.getComponent().getClassName());
        EventClientListActivity list = Robolectric.buildActivity(EventClientListActivity.class, listIntent).setup().get();
        idle();
        return list;
    }

    @Test
    public void clientCardOpensTheListOfTheClientsInfoContacts() {
        EventClientListActivity list = openList(annasCard());
        assertEquals("Anna Petrova", list.getTitle().toString());
        ViewGroup panels = list.findViewById(R.id.fragment_container);
        assertEquals(1, panels.getChildCount());
        assertEquals("Bob Smith", ((TextView) panels.getChildAt(0).findViewById(R.id.clientTitle)).getText().toString());
        assertEquals("+79160000002", ((TextView) panels.getChildAt(0).findViewById(R.id.clientPhone)).getText().toString());
    }

    @Test
    public void contactsRemovedAndAddedInTheListGoBackToTheCard() {
        ClientSynchEntity carl = saveClient("Carl Jones", "+79160000003", null);
        ClientEditActivity card = annasCard();
        EventClientListActivity list = openList(card);
        ViewGroup panels = list.findViewById(R.id.fragment_container);
        panels.getChildAt(0).findViewById(R.id.clientRemoveButton).performClick();
        assertEquals(0, panels.getChildCount());

        // "+" opens the client search; the client picked there is listed
        list.findViewById(R.id.mainActionButton).performClick();
        Intent search = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ClientSearchActivity.REQUEST_SEARCH, search.getIntExtra("request", -1));
        shadowOf(list).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("clients", new ClientSynchEntity[]{carl}));
        assertEquals(1, panels.getChildCount());
        assertEquals("Carl Jones", ((TextView) panels.getChildAt(0).findViewById(R.id.clientTitle)).getText().toString());

        // back: the card now names Carl, not Bob, as Anna's info contact
        list.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(card).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        assertEquals("Carl Jones", ((TextView) card.findViewById(R.id.infoContactsTextView)).getText().toString());
    }
}
