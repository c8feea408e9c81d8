/*
 * Drives the client-group feature end to end through Robolectric: the contacts settings screen
 * opens the groups list, a group is added there through its edit dialog, the client card's chooser
 * gives it to a client, and saving the category list without it takes it off the client. Each test
 * starts from cleared local data and a fresh sign-in. The main looper is idled after every click
 * so that posted work has run before the next assertion. The group helper reads the stored
 * categories back by title, so the assertions check what was persisted, not what is on screen.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;

/**
 * Client groups: made in the groups list as the contacts settings open it (PlainListActivity,
 * kind 4), given to a client on the client card, and taken off every client when the group is
 * removed from the list (ClientServices.saveAllClientCategories).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCategoriesTest {

    @Before
    public void signIn() {
        // Clearing local data before signing in keeps groups and clients left by an earlier test
        // out of the lookups by title.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    /**
     * Runs any work still posted on the main looper so that it finishes inside this test instead
     * of running in the next one.
     */
    @After
    public void idleAfter() {
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the stored categories for an exact title and returns the first match. It returns null
     * when none matches, which the final check relies on to show the group is gone.
     */
    private static ClientCategory group(String title) {
        for (ClientCategory c : ClientServices.getClientCategoryEntities())
            if (title.equals(c.getTitle())) return c;
        return null;
    }

    @Test
    public void newGroupIsGivenToAClientOnHerCardAndRemovedWithTheGroup() {
        PreferenceContactsActivity contacts = Robolectric.buildActivity(PreferenceContactsActivity.class).setup().get();
        TextView row = ShownTexts.find(contacts.getWindow().getDecorView(), contacts.getString(R.string.prefs_client_groups_list));
        // The row found is the preference's title text; the click listener sits on one of its
        // ancestors, so the loop climbs parents until it reaches a view that has one.
        View clickable = row;
        while (!clickable.hasOnClickListeners()) clickable = (View) clickable.getParent();
        clickable.performClick();
        idle();
        Intent listIntent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(PlainListActivity.KIND_USER_GROUP, listIntent.getIntExtra("kind", -1));

        // "+" in the groups list, a title typed, OK, then back: the group is stored
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.inputEditText)).setText("VIP");
        ((EditText) edit.findViewById(R.id.subtitleEditText)).setText("best clients");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Backing out of the list is what stores the new group, which the lookup by title right
        // after checks.
        list.onBackPressed();
        idle();
        assertTrue(list.isFinishing());
        ClientCategory vip = group("VIP");
        assertNotNull(vip);
        assertEquals("best clients", vip.description);

        // the client card's groups row: VIP ticked, then saved
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class,
                new Intent().putExtra("client", ClientsDA.getInstance().getClientById(anna.id))).setup().get();
        idle();
        card.findViewById(R.id.categoriesPanel).performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView groups = chooser.findViewById(R.id.list);
        // Finds the group's position among the chooser's laid-out rows by title. It stays at -1
        // when the group is not shown, and the assertion after the loop rejects that.
        int at = -1;
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView title = groups.getChildAt(i).findViewById(R.id.titleTextView);
            if ("VIP".contentEquals(title.getText())) at = i;
        }
        assertTrue(at >= 0);
        // The row is ticked and OK applies the choice to the card, which must then show the group
        // before the main button saves the client.
        groups.performItemClick(groups.getChildAt(at), at, at);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(ShownTexts.find(card.findViewById(R.id.categoriesPanel), "VIP"));
        card.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(card.isFinishing());
        assertTrue(ClientsDA.getInstance().getClientById(anna.id).hasCategory(vip.id));

        // the group taken out of the list (as the list saves it): the client loses it too
        List<ClientCategory> rest = new ArrayList<>();
        for (ClientCategory c : ClientServices.getClientCategoryEntities())
            if (c.id != vip.id) rest.add(c);
        // Saving the reduced list, built the way the groups list would save it after a removal,
        // must delete the group and also clear it from the client, as the two assertions check.
        ClientServices.saveAllClientCategories(rest, true);
        assertEquals(null, group("VIP"));
        assertFalse(ClientsDA.getInstance().getClientById(anna.id).hasCategory(vip.id));
    }
}
