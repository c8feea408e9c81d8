package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.events.MenuItemChangeEvent;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.phone.CallRecordService;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * Call recording: an outgoing call (the system's NEW_OUTGOING_CALL, then PHONE_STATE idle) is
 * recorded by CallRecordService into the records folder, named with the call's length, and the
 * audio records screen lists it under the client's name; deleting it there removes the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Signed in, call recording on and Anna Petrova (+79161234567) a client. */
    private void signInWithRecordingOnAndAnnaAsClient() {
        SignedInTestData.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // what the recording settings' switch stores
        PhoneUtils.setUseCallRecord(true);
        ClientSynchEntity client = new ClientSynchEntity();
        client.initWithUID();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
    }

    @Test
    public void recordedOutgoingCallIsListed() throws Exception {
        signInWithRecordingOnAndAnnaAsClient();

        // the user dials the client: the system tells the number, then the phone is off hook
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+79161234567"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("the recorder was not started", started);
        } while (!CallRecordService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(CallRecordService.class, started).create().startCommand(0, 1);
        File folder = new File(ExportUtils.getPathToAudioRecords(app));
        assertTrue("nothing recorded", folder.isDirectory() && folder.list().length == 1);

        // a call longer than 5 s is kept; hanging up ends the recording
        Thread.sleep(5100);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        String[] files = folder.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("\\+79161234567_\\d+_out_[5-9]\\d{3}\\.3gpp"));

        // the records section of the main screen opens the list
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onMenuItemChanged(new MenuItemChangeEvent(NavigationDrawerFragment.SECTION_RECORDS));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioRecordsActivity.class.getName(), open.getComponent().getClassName());
        AudioRecordsActivity records = Robolectric.buildActivity(AudioRecordsActivity.class, open).setup().get();
        RecyclerView list = records.findViewById(R.id.mainScrollView);
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getChildCount());
        assertEquals("Anna Petrova", ((TextView) list.getChildAt(0).findViewById(R.id.clientNameTextView)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.callTimeTextView)).getText().toString().matches("00:0[5-9]"));

        // a checked record is deleted with its file
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(records).clickMenuItem(R.id.action_delete_records);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folder.list().length);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void searchTypedThenClearedDoesNotReplaceTheFullList() throws Exception {
        signInWithRecordingOnAndAnnaAsClient();
        File folder = new File(ExportUtils.getPathToAudioRecords(app));
        folder.mkdirs();
        assertTrue(new File(folder, "+79161234567_" + System.currentTimeMillis() + "_out_6000.3gpp").createNewFile());

        AudioRecordsActivity records = Robolectric.buildActivity(AudioRecordsActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.mainScrollView);
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getChildCount());

        // the user types past the search threshold, then clears the field and closes the search
        shadowOf(Looper.getMainLooper()).idle();
        // the screen's menu is the toolbar's: it does not pass onCreateOptionsMenu on to the shadow
        SearchView searchView = (SearchView) ((Toolbar) records.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery("Anna", false);
        searchView.setQuery("Annax", false);
        searchView.setQuery("", false);
        searchView.setIconified(true);
        // past the 1 s typing delay: the full list stays
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Anna Petrova", ((TextView) list.getChildAt(0).findViewById(R.id.clientNameTextView)).getText().toString());
    }
}
