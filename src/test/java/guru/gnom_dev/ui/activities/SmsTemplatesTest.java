/*
 * Drives the message-template screens under Robolectric, starting each test signed in. The first
 * test walks list, editor, store and list again, handing the list's start intent and the editor's
 * result between separately built activities. The second switches off the use-name option on the
 * notification templates screen, confirms the reset, leaves and checks the stored booking
 * templates. Each step that clicks, shows a dialog or delivers a result is followed by draining
 * the main looper before anything is asserted.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationTemplatesActivity;

import java.util.List;

/**
 * Message templates (the template picker's "change" opens this list): a template added from the
 * list needs a title, is stored among the company extras and is listed. The booking templates reset
 * with the name switched off hold no name.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTemplatesTest {

    @Before
    public void setUp() {
        // Runs before each test, so both tests begin with the shared signed-in test data.
        SignedInTestData.signIn();
    }

    private static void idle() {
        // Runs every task queued on the main looper; posted click handlers, dialogs and delivered
        // results only take effect after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void templateAddedFromListIsStoredAndListed() {
        // The list is opened with the SMS-template kind, so its main action is expected to start
        // the template editor.
        Intent listIntent = new Intent(SignedInTestData.context(), PlainListActivity.class).putExtra("kind", PlainListActivity.KIND_SMS_TEMPLATE);
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The list starts the editor for a result; the captured intent is reused to build the
        // editor and later to hand the result back, so the request matches.
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SmsTemplateEditActivity.class.getName(), editIntent.getComponent().getClassName());

        // Built from the list's own intent, so the editor receives whatever extras the list put
        // in.
        SmsTemplateEditActivity edit = Robolectric.buildActivity(SmsTemplateEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.commentEditText)).setText("Dear client, see you soon");
        // no title: the save is refused
        edit.findViewById(R.id.mainActionButton).performClick();
        // The refused save must leave the editor open and store nothing.
        idle();
        assertFalse(edit.isFinishing());
        // Zero entries under this query is the baseline that the count of one below is compared
        // to.
        assertEquals(0, ExtrasDA.getInstance().getByType(2, true).size());

        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Reminder");
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Same query as the empty check above, so exactly one entry shows a single store.
        List<ExtraSynchEntity> stored = ExtrasDA.getInstance().getByType(2, true);
        assertEquals(1, stored.size());
        // The stored value is parsed back into a template, to check that title and text both
        // survived storing.
        SmsTemplateEntity template = new SmsTemplateEntity(stored.get(0).value);
        assertEquals("Reminder", template.getTitle());
        assertEquals("Dear client, see you soon", template.getText());

        // The list and editor are independent test activities, so the editor's result is delivered
        // by hand; without it the list is not told to refresh.
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        // ShownTexts.find searches the list's whole view tree for the new title.
        assertNotNull(ShownTexts.find(list.getWindow().getDecorView(), "Reminder"));
    }

    @Test
    public void templatesResetWithoutNameHoldNoName() {
        PreferenceNotificationTemplatesActivity screen = Robolectric.buildActivity(PreferenceNotificationTemplatesActivity.class).setup().get();
        // Finds the label of the use-name preference, then climbs the parents to the row that
        // holds its checkbox; the loop relies on such an ancestor existing.
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), screen.getString(R.string.prefs_use_name_in_msg));
        while (row.findViewById(R.id.checkBoxView) == null) row = (View) row.getParent();
        CompoundButton useName = row.findViewById(R.id.checkBoxView);
        // The option starts on, so one click switches it off.
        assertTrue(useName.isChecked());
        useName.performClick();
        // The click is expected to open a confirmation dialog, which the next line answers with
        // its positive button.
        idle();
        // "reset the templates?" - yes
        ShownTexts.latestShowing(d -> d.findViewById(R.id.positiveButton) != null).findViewById(R.id.positiveButton).performClick();
        idle();

        // Leaving through the home item must finish the screen; the settings are read only after
        // that.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(screen.isFinishing());
        // The default of true makes a missing value fail, so this proves that false was stored.
        assertFalse(SettingsServices.getBool("prefs_use_name_in_msg", true));
        // The name text that no reset template may still contain.
        String name = screen.getString(R.string.prefs_sendSMS_name_text);
        for (String key : new String[]{"prefs_sendSMS_notification_new_booking_text", "prefs_sendSMS_notification_update_booking_text",
                "prefs_sendSMS_notification_delete_booking_text", "prefs_sendSMS_notification_recall_booking_text",
                "prefs_sendSMS_notification_invite_booking_text", "prefs_sendSMS_notification_complete_text"}) {
            // A null default makes a missing key fail assertNotNull; the key and the stored text
            // serve as the failure messages.
            String stored = SettingsServices.get(key, null);
            assertNotNull(key, stored);
            assertFalse(stored, stored.contains(name));
        }
    }
}
