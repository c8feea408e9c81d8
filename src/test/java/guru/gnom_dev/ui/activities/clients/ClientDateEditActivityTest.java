/*
 * Robolectric tests that drive ClientDateEditActivity for a date the client does not have yet.
 * Each test stores a client through ClientServices and launches the editor with a null "entity"
 * extra and that client. It then picks a category in the chooser dialog the editor opens, types
 * the message and the day, month and year, and presses the main button. Finally it reads the
 * stored dates back with ClientServices.getAllClientDates. Every UI step is followed by idle(), so
 * queued main-thread work has run before anything is asserted.
 */
package guru.gnom_dev.ui.activities.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;

/**
 * A new client date (wish), as the client's dates list opens the editor: the category is picked
 * in the dialog the editor opens, the date and text typed, and the save stores it for the client.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientDateEditActivityTest {

    /**
     * Runs before each test. Local data is cleared first and the test account is signed in after,
     * so each test starts from what those two calls leave behind.
     */
    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    /**
     * Runs every task queued on the main looper. Clicks, dialog shows and list layouts that post
     * work only take effect in the test after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void birthdayIsSavedForTheClient() {
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Jane Doe";
        client.appeal = "Jane";
        client.phone = "+79160000001";
        client.initWithUID();
        // The client is stored before the editor opens, so the later getAllClientDates(client)
        // lookup has a stored client to find dates for.
        new ClientServices().saveClient(null, client, false);

        Intent intent = new Intent();
        // The cast tells the compiler which putExtra overload takes the null. A null entity is
        // what makes the editor open as a new date, with its category chooser shown.
        intent.putExtra("entity", (ClientDateSynchEntity) null);
        intent.putExtra("client", client);
        ClientDateEditActivity activity = Robolectric.buildActivity(ClientDateEditActivity.class, intent).setup().get();
        idle();

        // a new date opens the category chooser: pick "Birthday"
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Only rows the ListView has laid out are child views, so the scan below sees the visible
        // rows and no others.
        ListView categories = chooser.findViewById(R.id.list);
        // Stays -1 if no visible row is titled "Birthday", and the assertion below then fails.
        int birthday = -1;
        for (int i = 0; i < categories.getChildCount(); i++) {
            TextView title = categories.getChildAt(i).findViewById(R.id.titleTextView);
            if ("Birthday".contentEquals(title.getText())) birthday = i;
        }
        assertTrue(birthday >= 0);
        // The row index is passed as both the position and the id.
        categories.performItemClick(categories.getChildAt(birthday), birthday, birthday);
        idle();
        TextView category = activity.findViewById(R.id.addClientDateTextView);
        assertEquals("Birthday", category.getText().toString());
        // If picking a category opened a further dialog, it is dismissed so it cannot stand over
        // the editor. Only the latest dialog is checked.
        if (ShadowDialog.getLatestDialog() != chooser) ShadowDialog.getLatestDialog().dismiss();

        EditText message = activity.findViewById(R.id.messageEdit);
        // With an empty message the save is refused, and the editor stays open.
        message.setText("");
        activity.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // The date is 12 May 1990, typed as day "12", month "05" and year "1990".
        message.setText("Happy birthday, Jane!");
        ((EditText) activity.findViewById(R.id.addDateEdit)).setText("12");
        ((EditText) activity.findViewById(R.id.addMonthEdit)).setText("05");
        ((EditText) activity.findViewById(R.id.addYearEdit)).setText("1990");
        activity.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(activity.isFinishing());

        List<ClientDateSynchEntity> dates = ClientServices.getAllClientDates(client);
        // Exactly one date is stored, which also shows that the refused empty save stored nothing.
        assertEquals(1, dates.size());
        assertEquals("Happy birthday, Jane!", dates.get(0).message);
        assertEquals("Birthday", dates.get(0).title);
    }

    @Test
    public void stopDateIsTenYearsLaterOnTheSameDay() {
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Jane Doe";
        client.appeal = "Jane";
        client.phone = "+79160000001";
        client.initWithUID();
        new ClientServices().saveClient(null, client, false);

        Intent intent = new Intent();
        intent.putExtra("entity", (ClientDateSynchEntity) null);
        intent.putExtra("client", client);
        ClientDateEditActivity activity = Robolectric.buildActivity(ClientDateEditActivity.class, intent).setup().get();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView categories = chooser.findViewById(R.id.list);
        // The first row is taken, whatever category it is.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        idle();
        if (ShadowDialog.getLatestDialog() != chooser) ShadowDialog.getLatestDialog().dismiss();

        ((EditText) activity.findViewById(R.id.messageEdit)).setText("Hello, Jane!");
        ((EditText) activity.findViewById(R.id.addDateEdit)).setText("12");
        ((EditText) activity.findViewById(R.id.addMonthEdit)).setText("05");
        ((EditText) activity.findViewById(R.id.addYearEdit)).setText("1990");
        // "execute until": the stop date offered is ten years after the date, on that same day
        ((CompoundButton) activity.findViewById(R.id.stopSwitch)).setChecked(true);
        // Lets the switch's listener fill in the stop date before the save.
        idle();
        activity.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(activity.isFinishing());

        ClientDateSynchEntity saved = ClientServices.getAllClientDates(client).get(0);
        // The expected stop date is startDt plus 10 years. For a start of 12.05.1990 that gives
        // 12.05.2000.
        long tenYearsOn = DateUtils.addYear(saved.startDt, 10);
        // Only day starts are compared, so the time of day stored in until does not matter.
        assertEquals(DateUtils.getDayStart(tenYearsOn), DateUtils.getDayStart(saved.until));
        assertEquals(DateUtils.toDateString(tenYearsOn),
                ((TextView) activity.findViewById(R.id.stopDateTextView)).getText().toString());
    }
}
