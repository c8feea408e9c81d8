package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;

/**
 * The network tree (who brought whom), as the client card's "lead" row opens it for a client:
 * the path down to her is opened and she is marked; a row with children opens below; a client
 * picked in the search screen is put under the chosen row.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTreeTest {

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    @After
    public void idleAfter() {
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ClientSynchEntity client(String name, String phone, ClientSynchEntity lead) {
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = name;
        client.appeal = name;
        client.phone = phone;
        if (lead != null) client.leadClientId = lead.id;
        new ClientServices().saveClient(null, client, false);
        return client;
    }

    /** Waits for the tree's background load (its progress bar goes when the rows are in). */
    private static RecyclerView rows(ClientTreeFragmentActivity tree) {
        View progress = tree.findViewById(R.id.progressBar);
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // rows loaded without the progress bar reach the list on the screen's thread
        idle();
        return tree.findViewById(R.id.recyclerView);
    }

    /** An open or close of one row loads in the background without the progress bar: wait for it. */
    private static RecyclerView rowsShowing(ClientTreeFragmentActivity tree, String expected) {
        RecyclerView rows = rows(tree);
        for (int i = 0; i < 200 && !expected.equals(shown(rows)); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            rows = rows(tree);
        }
        assertEquals(expected, shown(rows));
        return rows;
    }

    /** The rows in the adapter: depth and name, e.g. "0Boris 1Anna". */
    private static String shown(RecyclerView rows) {
        ClientTreeFragment.CustomAdapter adapter = (ClientTreeFragment.CustomAdapter) rows.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++)
            sb.append(adapter.getItem(i)._treeLevel).append(adapter.getItem(i).name).append(' ');
        return sb.toString().trim();
    }

    /** The row shown for a client (scrolled to), as the screen draws it. */
    private static View rowOf(RecyclerView rows, String name) {
        ClientTreeFragment.CustomAdapter adapter = (ClientTreeFragment.CustomAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).name)) {
                rows.scrollToPosition(i);
                idle();
                View row = rows.findViewHolderForAdapterPosition(i).itemView;
                assertEquals(name, ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
                return row;
            }
        }
        throw new AssertionError(name + " not in " + shown(rows));
    }

    @Test
    public void treeOpensDownToTheClientAndTakesANewReferral() {
        ClientSynchEntity boris = client("Boris", "+79160000002", null);
        ClientSynchEntity anna = client("Anna", "+79160000001", boris);
        client("Clara", "+79160000003", anna);
        ClientSynchEntity eve = client("Eve", "+79160000005", null);

        FragmentActivity card = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ClientServices.startLeadActivity(card, anna);
        Intent intent = shadowOf(card).getNextStartedActivity();
        ClientTreeFragmentActivity tree = Robolectric.buildActivity(ClientTreeFragmentActivity.class, intent).setup().get();
        RecyclerView rows = rows(tree);

        // top level, Boris opened to show Anna one level down; Clara is still closed under Anna
        assertEquals("0Boris 1Anna 0Eve", shown(rows));
        TextView annaName = rowOf(rows, "Anna").findViewById(R.id.titleTextView);
        assertEquals(tree.getColor(R.color.apptheme_color), annaName.getCurrentTextColor());
        assertEquals("1", ((TextView) rowOf(rows, "Anna").findViewById(R.id.countTextView)).getText().toString());

        rowOf(rows, "Anna").findViewById(R.id.navButton).performClick();
        rows = rowsShowing(tree, "0Boris 1Anna 2Clara 0Eve");

        // Boris closed again hides both levels below him
        rowOf(rows, "Boris").findViewById(R.id.navButton).performClick();
        rows = rowsShowing(tree, "0Boris 0Eve");

        // Eve picked in the search screen is put under Boris
        rowOf(rows, "Boris").findViewById(R.id.itemLayout).performClick();
        rows = rows(tree);
        View add = rowOf(rows, "Boris").findViewById(R.id.addButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        idle();
        ShadowActivity.IntentForResult search = shadowOf(tree).getNextStartedActivityForResult();
        assertEquals(ClientSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        Intent picked = new Intent().putExtra("clients", new Parcelable[]{ClientsDA.getInstance().getClientById(eve.id)});
        shadowOf(tree).receiveResult(search.intent, Activity.RESULT_OK, picked);
        rows(tree);
        assertEquals(boris.id, ClientsDA.getInstance().getClientById(eve.id).leadClientId);
        assertEquals(2, new ClientServices().getClientsByParentId(boris.id, null, null).size());
    }

    @Test
    public void clientPutUnderAClosedRowOpensItWithTheNewChild() {
        ClientSynchEntity boris = client("Boris", "+79160000002", null);
        client("Anna", "+79160000001", boris);
        ClientSynchEntity eve = client("Eve", "+79160000005", null);
        ClientTreeFragmentActivity tree = Robolectric.buildActivity(ClientTreeFragmentActivity.class).setup().get();
        RecyclerView rows = rowsShowing(tree, "0Boris 0Eve");

        rowOf(rows, "Boris").findViewById(R.id.itemLayout).performClick();
        rows = rows(tree);
        rowOf(rows, "Boris").findViewById(R.id.addButton).performClick();
        idle();
        ShadowActivity.IntentForResult search = shadowOf(tree).getNextStartedActivityForResult();
        Intent picked = new Intent().putExtra("clients", new Parcelable[]{ClientsDA.getInstance().getClientById(eve.id)});
        shadowOf(tree).receiveResult(search.intent, Activity.RESULT_OK, picked);
        rows = rows(tree);
        for (int i = 0; i < 100 && !shown(rows).startsWith("0Boris 1Anna 1Eve"); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            rows = rows(tree);
        }
        assertTrue(shown(rows), shown(rows).startsWith("0Boris 1Anna 1Eve"));
    }

    @Test
    public void openedRowChangesTheListOnlyWhenItsRowsAreShown() {
        ClientSynchEntity boris = client("Boris", "+79160000002", null);
        client("Anna", "+79160000001", boris);
        client("Eve", "+79160000005", null);
        ClientTreeFragmentActivity tree = Robolectric.buildActivity(ClientTreeFragmentActivity.class).setup().get();
        RecyclerView rows = rowsShowing(tree, "0Boris 0Eve");
        View open = rowOf(rows, "Boris").findViewById(R.id.navButton);

        // Boris's children are read at once; their rows reach the screen's thread after that
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            open.performClick();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        assertEquals("0Boris 0Eve", shown(rows));
        idle();
        assertEquals("0Boris 1Anna 0Eve", shown(rows));
    }
}
