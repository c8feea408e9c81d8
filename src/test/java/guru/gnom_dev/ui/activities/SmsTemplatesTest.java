package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.entities_pack.ExtraSynchEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;

import java.util.List;

/**
 * Message templates (the template picker's "change" opens this list): a template added from the
 * list needs a title, is stored among the company extras and is listed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTemplatesTest {

    @Before
    public void setUp() {
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void templateAddedFromListIsStoredAndListed() {
        Intent listIntent = new Intent(SignedInTestData.context(), PlainListActivity.class).putExtra("kind", PlainListActivity.KIND_SMS_TEMPLATE);
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SmsTemplateEditActivity.class.getName(), editIntent.getComponent().getClassName());

        SmsTemplateEditActivity edit = Robolectric.buildActivity(SmsTemplateEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.commentEditText)).setText("Dear client, see you soon");
        // no title: the save is refused
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertFalse(edit.isFinishing());
        assertEquals(0, ExtrasDA.getInstance().getByType(2, true).size());

        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Reminder");
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        List<ExtraSynchEntity> stored = ExtrasDA.getInstance().getByType(2, true);
        assertEquals(1, stored.size());
        SmsTemplateEntity template = new SmsTemplateEntity(stored.get(0).value);
        assertEquals("Reminder", template.getTitle());
        assertEquals("Dear client, see you soon", template.getText());

        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertNotNull(ShownTexts.find(list.getWindow().getDecorView(), "Reminder"));
    }
}
