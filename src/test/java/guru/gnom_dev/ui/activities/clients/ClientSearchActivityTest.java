/*
 * Drives the clients list opened in browse mode. Clients are saved through ClientServices, the
 * activity is built with Robolectric, and waitFor polls the main looper until the RecyclerView
 * shows the expected rows. A row tap is sent as raw touch events, and the intent it starts is used
 * to build a client card; the card's save is then checked in the database. Other tests check a
 * row's appeal line, and that reloading through the title spinner swaps the adapter without adding
 * item decorations. addClient and waitFor are package-visible; the last-calls test uses waitFor
 * too.
 */
package guru.gnom_dev.ui.activities.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

/**
 * The clients list as the drawer's "Clients" section opens it: it lists the stored clients, and
 * a tap on a row opens the client card, whose save changes the stored client.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSearchActivityTest {

    @Before
    public void signIn() {
        // Clearing local data first makes the stored-client counts exact: two clients after two
        // addClient calls.
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    /**
     * initWithUID is called before the save. The returned entity's id is what the edit test later
     * uses to read the client back.
     */
    static ClientSynchEntity addClient(String name, String appeal, String phone) {
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = name;
        client.appeal = appeal;
        client.phone = phone;
        client.initWithUID();
        new ClientServices().saveClient(null, client, false);
        return client;
    }

    /**
     * Makes up to 200 passes until done is true. Each pass idles the main looper, then sleeps 50
     * ms twice: SystemClock.sleep advances Robolectric's clock so delayed posts come due, and
     * parkNanos gives real threads 50 ms of wall time. If the condition never holds, it returns
     * quietly after the last pass and leaves the failure to the caller's asserts. The final idle
     * runs whatever the last pass posted.
     */
    static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends DOWN then UP, 50 ms apart, to the list itself, so the list's own touch handling sees a
     * tap. The point is at the row's vertical middle, 10 px in from its right edge: a row at left
     * 0 with width 1080 is tapped at x 1070.
     */
    private static void tap(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listsClientsAndOpensTheTappedOneForEdit() {
        ClientSynchEntity jane = addClient("Jane Doe", "Jane", "+79160000001");
        addClient("Bob Smith", "Bob", "+79160000002");

        Intent intent = new Intent(SignedInTestData.context(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_BROWSE);
        ClientSearchActivity activity = Robolectric.buildActivity(ClientSearchActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.mainScrollView);
        // Child count is checked as well as adapter count, because rows exist as views only after
        // layout, and the loop below reads the views.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = null;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.clientNameTextView)).getText().toString();
            names.append(name).append(';');
            if (name.equals("Jane Doe")) row = list.getChildAt(i);
        }
        // On failure, the message lists every name found, separated by ';'.
        assertNotNull(names.toString(), row);

        tap(list, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must start ClientEditActivity. Its intent is then used to build the card, so the
        // card receives the same extras.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(ClientEditActivity.class.getName(), edit.getComponent().getClassName());

        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = card.findViewById(R.id.nameEditText);
        assertEquals("Jane Doe", name.getText().toString());
        name.setText("Jane Roe");
        card.findViewById(R.id.mainActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving finishes the card, and the count stays at two, so the save changed the existing
        // client rather than adding one.
        assertTrue(card.isFinishing());
        assertEquals(2, ClientsDA.getInstance().getAll().size());
        ClientSynchEntity saved = ClientsDA.getInstance().getClientById(jane.id);
        assertEquals("Jane Roe", saved.name);
    }

    private static ClientSearchActivity openList() {
        Intent intent = new Intent(SignedInTestData.context(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_BROWSE);
        return Robolectric.buildActivity(ClientSearchActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheClientsAppealInItsRow() {
        addClient("Jane Doe", "Janie", "+79160000001");
        RecyclerView list = openList().findViewById(R.id.mainScrollView);
        // Visibility is part of the wait, so the assertions do not run before the row has been
        // bound with its appeal.
        waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.appealTextView).getVisibility() == View.VISIBLE);
        TextView appeal = list.getChildAt(0).findViewById(R.id.appealTextView);
        assertEquals(View.VISIBLE, appeal.getVisibility());
        assertEquals("Janie", appeal.getText().toString());
    }

    @Test
    public void reloadingTheListKeepsOneSwipeHandler() {
        addClient("Jane Doe", "Jane", "+79160000001");
        ClientSearchActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.mainScrollView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        RecyclerView.Adapter first = list.getAdapter();
        int decorations = list.getItemDecorationCount();

        // Selecting spinner item 0 reloads the list. The wait ends only once a new adapter has
        // replaced the first one.
        activity.onTitleSpinnerItemSelected(null, 0);
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != first && list.getChildCount() == 1);
        assertTrue(list.getAdapter() != first);
        // The decoration count must match the count before the reload; a reload that added another
        // decoration would break this.
        assertEquals(decorations, list.getItemDecorationCount());
    }
}
