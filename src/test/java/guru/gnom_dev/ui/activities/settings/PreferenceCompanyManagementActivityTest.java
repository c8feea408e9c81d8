/*
 * A Robolectric test of the owner-to-employee flow against a server account. It registers an owner
 * through ServerAccounts, stores two settings and one client locally, then walks the company
 * screen to the employee list and the add-employee form dialog. The form is filled until the
 * server accepts the employee. A booking-data sync is then run by hand, local data is cleared, and
 * the test signs in as the employee to check that the client arrived and admin rights did not.
 * find and clickRowTitled locate the Employees row by its shown text.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

/**
 * Company management: the owner adds an employee from the company screen; the employee's account
 * is made on the server (refused entries add nothing to the list), the employee signs in with it,
 * sees the company's data and is no admin.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceCompanyManagementActivityTest {

    @Before
    public void freshProcess() {
        // Each test starts from SignedInTestData.freshProcess, before any account is registered.
        SignedInTestData.freshProcess();
    }

    @Test
    public void employeeAddedFromCompanyScreenSignsInAndSeesCompanyData() throws Exception {
        // The owner is registered before anything is stored, so the settings and client below
        // belong to the owner's company and are the data the employee must later see.
        ServerAccounts.register("boss");
        SettingsServices.set("display_name", "Salon Boss");
        SettingsServices.set("phone", "+79160000099");
        // The only client; after the employee signs in, exactly this one name must be found
        // locally.
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Galina Shared";
        client.phone = "+79160000042";
        new ClientServices().insertOrUpdate(client);
        // The owner must be admin here, so the later isAdmin false comes from the employee account
        // itself.
        assertTrue(ChildAccountEntity.getCurrent().isAdmin());

        PreferenceCompanyManagementActivity company = Robolectric.buildActivity(PreferenceCompanyManagementActivity.class).setup().get();
        // The row is found by the text of the employees string resource; clickRowTitled then
        // climbs to the view that actually has a click listener.
        clickRowTitled(company.getWindow().getDecorView(), company.getString(R.string.employees));
        Intent listIntent = shadowOf(company).getNextStartedActivity();
        // The default of -1 makes a missing "kind" extra fail the comparison instead of matching.
        assertEquals(PlainListActivity.KIND_EMPLOYEES, listIntent.getIntExtra("kind", -1));
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        // the employee may be picked from the clients; going back gives an empty form
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        // The form dialog is the most recent dialog shown once the pick is cancelled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // two entries refused (no name, then no e-mail) before the right one
        dialog.findViewById(R.id.btnOk).performClick();
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText("Masha");
        dialog.findViewById(R.id.btnOk).performClick();
        // The form must still be showing after the second refused entry, so refusals leave it open
        // for correction.
        assertTrue(dialog.isShowing());
        String email = ServerAccounts.newEmail("employee");
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("maSha123");
        dialog.findViewById(R.id.btnOk).performClick();
        // Waits at most 200 rounds of 50 ms, about 10 seconds, for the server reply to close the
        // dialog. If it stays open, the assertion message carries the dialog's error text.
        for (int i = 0; i < 200 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(((TextView) dialog.findViewById(R.id.errorTextView)).getText().toString(), dialog.isShowing());
        // the list shows the owner's Administrator row once, and Masha
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        // Two rows, the owner's Administrator row and Masha, show that the refused entries added
        // nothing.
        assertEquals(2, rows.getAdapter().getItemCount());

        // the background sync that the saved employee list starts
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        // Local data is cleared first, so the client and account seen after signing in can only
        // have come from the server. The test expects signIn to return null for this account.
        ServerAccounts.clearLocalData();
        assertNull(ServerAccounts.signIn(email, "maSha123"));
        assertEquals(1, ClientsDA.getInstance().getAll().size());
        assertEquals("Galina Shared", ClientsDA.getInstance().getAll().get(0).name);
        ChildAccountEntity me = ChildAccountEntity.getCurrent();
        // A positive id shows the employee's account record came back with a server-assigned id.
        assertTrue(me.id > 0);
        assertEquals(email, me.email);
        assertFalse(me.isAdmin());
        assertFalse(me.hasPermission(1));
    }

    /**
     * The matching view is often a label inside the row, so the loop walks up parents until one
     * has a click listener. If no view shows the title, assertNotNull fails with the title as its
     * message.
     */
    private static void clickRowTitled(View root, String title) {
        View found = find(root, title);
        assertNotNull(title, found);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals title.
     * contentEquals compares content, so styled text matches too.
     */
    private static View find(View v, String title) {
        if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), title);
                if (f != null) return f;
            }
        }
        return null;
    }
}
