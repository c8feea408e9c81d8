/*
 * Robolectric tests of ClientEditActivity, the client card. One opens the card from a shared
 * client link through ExternalLinkActivity. One saves a new client, which is refused while the
 * appeal is empty and accepted once it is typed. One checks that leaving the name field fills the
 * appeal from a known first name. Each test starts from cleared local data and a fresh sign-in,
 * and runs the main looper after UI steps.
 */
package guru.gnom_dev.ui.activities.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.ui.activities.misc.ExternalLinkActivity;

/**
 * The client card as the client list opens it for a new client: typed into its common page and
 * saved with its main button.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientEditActivityTest {

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedContactLinkOpensThatClient() {
        ClientSynchEntity client = SignedInTestData.addClient("Linked Lena", "+79160000002");
        // The link built by ExportUtils.getLink for the stored client is passed as the "param"
        // extra, the same way a shared link arrives.
        Intent link = new Intent(SignedInTestData.context(), ExternalLinkActivity.class).putExtra("param", ExportUtils.getLink(client));
        ExternalLinkActivity opener = Robolectric.buildActivity(ExternalLinkActivity.class, link).setup().get();
        // The intent the link activity started to show the client.
        Intent open = shadowOf(opener).getNextStartedActivity();

        // The intent is resolved through the package manager, so the check covers the manifest
        // routing that intent to the card, not just the intent's own target.
        ResolveInfo handler = SignedInTestData.context().getPackageManager().resolveActivity(open, 0);
        assertEquals(ClientEditActivity.class.getName(), handler.activityInfo.name);
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class, open).setup().get();
        idle();
        // The card built from that intent shows the linked client, both its id and its typed name.
        assertEquals(client.id, card.getClient().id);
        assertEquals("Linked Lena", ((EditText) card.findViewById(R.id.nameEditText)).getText().toString());
    }

    @Test
    public void newClientNeedsAnAppealThenIsSaved() {
        // An empty intent carries no client, so the card opens for a new one.
        ClientEditActivity activity = Robolectric.buildActivity(ClientEditActivity.class, new Intent()).setup().get();
        idle();
        EditText name = activity.findViewById(R.id.nameEditText);
        EditText phone = activity.findViewById(R.id.onePhoneEditText);
        EditText appeal = activity.findViewById(R.id.appealEditText);
        // Each field gets focus before it is typed into, so its focus-change handling runs as it
        // would for a user.
        name.requestFocus();
        name.setText("Jane Doe");
        phone.requestFocus();
        phone.setText("+79161234567");

        // a name with no known first name leaves the appeal empty: the save is refused
        activity.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, ClientsDA.getInstance().getAll().size());

        appeal.setText("Jane");
        activity.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // A successful save finishes with RESULT_OK, and the one stored client holds the typed
        // name, appeal and phone.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<ClientSynchEntity> all = ClientsDA.getInstance().getAll();
        assertEquals(1, all.size());
        assertEquals("Jane Doe", all.get(0).name);
        assertEquals("Jane", all.get(0).appeal);
        assertEquals("+79161234567", all.get(0).getPhone());
    }

    @Test
    public void leavingTheNameFillsTheAppealFromAKnownFirstName() {
        ClientEditActivity activity = Robolectric.buildActivity(ClientEditActivity.class, new Intent()).setup().get();
        idle();
        EditText name = activity.findViewById(R.id.nameEditText);
        name.requestFocus();
        name.setText("Петрова Анна");
        // Moving focus to the phone field makes the name lose focus. That fills the appeal with
        // the known first name, "Анна" from "Петрова Анна".
        activity.findViewById(R.id.onePhoneEditText).requestFocus();
        assertEquals("Анна", ((EditText) activity.findViewById(R.id.appealEditText)).getText().toString());
    }
}
