/*
 * Tests the employee card opened from the employees list: the owner saves it with a new phone and
 * password, and the result depends on the server's answer. In the first test the employee is also
 * added on the server, so the change goes through, the card closes, the employee's permission and
 * password are saved locally and synced, and only the new password signs in as that employee. In
 * the second test the server does not have the employee, so the card stays open and the stored
 * password is unchanged. Each test idles the main looper and disposes DBTools at the end.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.GGAuthException;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;

/**
 * An employee's card (employees list -> employee): the owner takes a permission away, sets a new
 * password; the password is changed on the server, and the employee signs in with it and has
 * no such permission.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildAccountEditActivityTest {

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        DBTools.dispose();
    }

    @Test
    public void newPasswordAndPermissionReachTheEmployee() throws Exception {
        ServerAccounts.register("owner");
        Context context = RuntimeEnvironment.getApplication();
        String email = ServerAccounts.newEmail("masha");
        // an employee, as the employees list adds one: in the list, synced, then on the server
        ChildAccountEntity.ensureHasAdminAccount(context);
        List<ChildAccountEntity> accounts = ChildAccountEntity.getAll();
        ChildAccountEntity masha = new ChildAccountEntity(1, "Masha");
        masha.email = email;
        masha.password = "first123";
        masha.setPermission(1, false);
        accounts.add(masha);
        ChildAccountEntity.saveAll(accounts);
        assertTrue(SynchService.synchBookingDataWithServer(context).isOk());
        Map<String, String> post = new HashMap<>();
        post.put("Name", "Masha");
        post.put("Email", email);
        post.put("Password", "first123");
        post.put("EmployeeId", "1");
        // The server account is made directly through the AddEmployee request with the same name,
        // email, password and employee id; a "result":0 in the reply is taken as success.
        assertTrue(HttpFactory.getHelper().invokeJSONPost(context.getString(R.string.locale) + "/Account/AddEmployee", post).contains("\"result\":0"));

        ChildAccountEditActivity card = openMashasCard(context);
        CompoundButton statistics = card.findViewById(R.id.permStatisticsSwitch);
        // an employee, no marketer, without the statistics
        ((CompoundButton) card.findViewById(R.id.isMarketologSwitch)).setChecked(false);
        assertTrue(statistics.isShown());
        assertTrue(statistics.isChecked());
        statistics.setChecked(false);
        ((EditText) card.findViewById(R.id.phoneEditText)).setText("+79160000077");
        ((EditText) card.findViewById(R.id.passwordEditText)).setText("second456");
        card.findViewById(R.id.mainActionButton).performClick();
        // Saving waits on the server, so the loop idles the main looper every 50 ms, at most 200
        // times (about 10 s), until the card finishes.
        for (int i = 0; i < 200 && !card.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(card.isFinishing());
        // Both checks read the stored employee with id 1 again, so they see what the card saved,
        // not the in-memory object.
        assertFalse(ChildAccountEntity.getById(1).hasPermission(14));
        assertEquals("second456", ChildAccountEntity.getById(1).password);
        assertTrue(SynchService.synchBookingDataWithServer(context).isOk());

        // Local data is cleared before each sign-in so the device signs in as the employee and not
        // as the owner.
        ServerAccounts.clearLocalData();
        try {
            ServerAccounts.signIn(email, "first123");
            fail("the old password still signs in");
        } catch (GGAuthException expected) {
        }
        ServerAccounts.clearLocalData();
        // signIn returns null here, and the test takes this as a successful sign-in.
        assertNull(ServerAccounts.signIn(email, "second456"));
        ChildAccountEntity me = ChildAccountEntity.getCurrent();
        assertEquals(1, me.id);
        assertFalse(me.hasPermission(14));
        assertFalse(me.isAdmin());
    }

    @Test
    public void passwordTheServerRejectsKeepsTheCardOpen() throws Exception {
        ServerAccounts.register("owner");
        Context context = RuntimeEnvironment.getApplication();
        // an employee in the list, synced, whose account the server does not have
        ChildAccountEntity.ensureHasAdminAccount(context);
        List<ChildAccountEntity> accounts = ChildAccountEntity.getAll();
        ChildAccountEntity masha = new ChildAccountEntity(1, "Masha");
        masha.email = ServerAccounts.newEmail("masha");
        masha.password = "first123";
        accounts.add(masha);
        ChildAccountEntity.saveAll(accounts);
        assertTrue(SynchService.synchBookingDataWithServer(context).isOk());

        ChildAccountEditActivity card = openMashasCard(context);
        ((EditText) card.findViewById(R.id.phoneEditText)).setText("+79160000077");
        ((EditText) card.findViewById(R.id.passwordEditText)).setText("second456");
        card.findViewById(R.id.mainActionButton).performClick();
        // The progress dialog appears at once on saving, which shows that the server request has
        // started.
        assertTrue(ShownTexts.latestShowing(d -> d instanceof CustomProgressDialog) != null);
        // The loop stops when the card finishes or when the progress dialog is gone, at most 200
        // rounds of 50 ms, so a rejected save does not wait the full time.
        for (int i = 0; i < 200 && !card.isFinishing() && ShownTexts.latestShowing(d -> d instanceof CustomProgressDialog) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the server's answer is in, and the card stays open with nothing saved
        assertNull(ShownTexts.latestShowing(d -> d instanceof CustomProgressDialog));
        assertFalse(card.isFinishing());
        assertEquals("first123", ChildAccountEntity.getById(1).password);
    }

    /** Masha's row in the employee list, tapped: her card opens. */
    private static ChildAccountEditActivity openMashasCard(Context context) {
        Intent listIntent = new Intent(context, PlainListActivity.class);
        listIntent.putExtra("kind", PlainListActivity.KIND_EMPLOYEES);
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        // The list's rows are posted to the main looper, so it is idled before Masha's row is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ShownTexts.find(list.getWindow().getDecorView(), "Masha");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ChildAccountEditActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(ChildAccountEditActivity.class, edit).setup().get();
    }
}
