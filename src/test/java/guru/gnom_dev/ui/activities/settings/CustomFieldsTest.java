/*
 * Exercises custom fields for bookings and clients. It covers the events settings opening the
 * field list, CustomFieldEditActivity refusing and then accepting a field, and the list storing
 * fields when it stops. Further tests check that field ids survive a reopen, that the type spinner
 * matches a stored client field, that values typed over several lines all go in, and that the
 * field service picks up a new client field after a reset. Results between activities are passed
 * by hand with receiveResult, because separately built Robolectric activities do not deliver them
 * to each other. Stored fields are read back through CustomFieldEntity.getAll with the same target
 * string the list was opened with.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.entities_pack.CustomFieldEntity;

/**
 * Booking custom fields: Settings > Events > fields list > add, edited in CustomFieldEditActivity,
 * stored for the bookings form on leaving the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {

    @Before
    public void newAccount() {
        // Local data is not cleared here, which is why the first test counts fields relative to
        // those already stored.
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks from the title up through its parents and clicks the first view that has a listener.
     * It returns false if none has one, and the caller asserts against that.
     */
    private static boolean clickRow(View title) {
        for (View v = title; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.hasOnClickListeners()) return v.performClick();
        return false;
    }

    @Test
    public void fieldAddedFromEventSettingsIsStoredForBookings() {
        PreferenceEventsActivity events = Robolectric.buildActivity(PreferenceEventsActivity.class).setup().get();
        assertTrue(clickRow(ShownTexts.findExact(events.getWindow().getDecorView(), events.getString(R.string.CustomFieldListTitle))));
        idle();
        Intent listIntent = shadowOf(events).getNextStartedActivity();
        assertEquals(PlainListActivity.class.getName(), listIntent.getComponent().getClassName());
        assertEquals("book", listIntent.getStringExtra("target"));

        ActivityController<PlainListActivity> listController = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup();
        PlainListActivity list = listController.get();
        // Taken before the add, so the later size check holds whatever booking fields were stored
        // already.
        int before = CustomFieldEntity.getAll("book").size();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CustomFieldEditActivity.class.getName(), forResult.intent.getComponent().getClassName());

        CustomFieldEditActivity edit = Robolectric.buildActivity(CustomFieldEditActivity.class, forResult.intent).setup().get();
        idle();
        EditText title = edit.findViewById(R.id.titleEditText);
        Spinner type = edit.findViewById(R.id.typeSpinner);

        // Refused: no title; a title another field has; no type chosen.
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertFalse(edit.isFinishing());
        // The edit screen receives the other fields' titles in the list extra. The duplicate-title
        // case is tried only when that list has a first entry that is not null.
        String[] others = forResult.intent.getStringArrayExtra("list");
        if (others.length > 0 && others[0] != null) {
            title.setText(others[0]);
            edit.findViewById(R.id.mainActionButton).performClick();
            idle();
            assertFalse(edit.isFinishing());
        }
        // A new, unique title with still no type chosen must still be refused.
        title.setText("Car plate");
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertFalse(edit.isFinishing());

        type.setSelection(3); // line of text
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The result is handed to the list by hand, and the list stores its fields only once it
        // stops, so pause().stop() comes before reading them back.
        shadowOf(list).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        listController.pause().stop();

        List<CustomFieldEntity> stored = CustomFieldEntity.getAll("book");
        assertEquals(before + 1, stored.size());
        CustomFieldEntity added = null;
        for (CustomFieldEntity f : stored) if ("Car plate".equals(f.getTitle())) added = f;
        assertNotNull(added);
        assertEquals(3, added.fldType);
        assertFalse(added.hidden);
    }

    @Test
    public void firstFieldKeepsItsIdWhenTheListIsLeftAgain() {
        CustomFieldEntity.MaxIdB = -1; // a fresh process
        Intent listIntent = new Intent(SignedInTestData.context(), PlainListActivity.class);
        listIntent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD);
        listIntent.putExtra("target", "book");
        ActivityController<PlainListActivity> listController = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup();
        PlainListActivity list = listController.get();
        // This test needs an empty booking field list, so the first field added here is the first
        // one stored.
        assertEquals(0, CustomFieldEntity.getAll("book").size());
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
        CustomFieldEditActivity edit = Robolectric.buildActivity(CustomFieldEditActivity.class, forResult.intent).setup().get();
        idle();
        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Car plate");
        ((Spinner) edit.findViewById(R.id.typeSpinner)).setSelection(3);
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        shadowOf(list).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        listController.pause().stop();
        int id = fieldId("Car plate");

        // the list opened and left again keeps the field's id (its stored values hang on it)
        Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().pause().stop();
        // Opening and stopping the list again stores its fields a second time; the id found by
        // title must equal the one stored the first time.
        assertEquals(id, fieldId("Car plate"));
    }

    @Test
    public void storedClientFieldOpensWithItsOwnType() {
        // client fields leave out type 12, so type 13 (Contacts) is not at list position 13
        CustomFieldEntity field = new CustomFieldEntity(13, 5, "Friends", null);
        field.target = "client";
        Intent intent = new Intent(SignedInTestData.context(), CustomFieldEditActivity.class);
        intent.putExtra("result", field);
        CustomFieldEditActivity edit = Robolectric.buildActivity(CustomFieldEditActivity.class, intent).setup().get();
        idle();
        // The stored field arrives in the result extra. Comparing the spinner's selected text with
        // entry 13 of custom_field_type catches a position offset caused by the client list
        // leaving a type out.
        String[] types = edit.getResources().getStringArray(R.array.custom_field_type);
        assertEquals(types[13], ((Spinner) edit.findViewById(R.id.typeSpinner)).getSelectedItem().toString());
    }

    @Test
    public void listValuesTypedAfterABlankLineAreAdded() {
        Intent intent = new Intent(SignedInTestData.context(), PlainListActivity.class);
        intent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD_VALUES);
        // An empty values extra opens the list with no rows, so the count afterwards is only the
        // values typed.
        intent.putExtra("values", "");
        PlainListActivity list = Robolectric.buildActivity(PlainListActivity.class, intent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShownTexts.latestShowing(d -> d.findViewById(R.id.inputEditText) != null);
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText("\nRed\nGreen");
        // The text starts with a newline. The blank first line must not stop the rest, and each
        // following line becomes a row, which gives two.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.mainScrollView)).getAdapter().getItemCount());
    }

    /**
     * Returns the id of the stored booking field with this exact title, or fails the test when no
     * field has it.
     */
    private static int fieldId(String title) {
        for (CustomFieldEntity f : CustomFieldEntity.getAll("book")) if (title.equals(f.getTitle())) return f.id;
        throw new AssertionError(title);
    }

    @Test
    public void clientFieldAddedLaterIsKnownAfterReset() {
        // The reset drops what the service holds, so the next call reads the stored fields; the
        // size taken here is the baseline.
        guru.gnom_dev.bl.CustomFieldsService.reset();
        List<CustomFieldEntity> fields = CustomFieldEntity.getAll("client");
        int known = guru.gnom_dev.bl.CustomFieldsService.getClientFieldsHash().size();
        CustomFieldEntity field = new CustomFieldEntity(3, 0, "Car plate", null);
        field.target = "client";
        fields.add(field);
        // The field is saved straight to storage, bypassing the service; only after the second
        // reset must the client field map hold one more entry than the baseline.
        CustomFieldEntity.saveAll(fields, "client");

        guru.gnom_dev.bl.CustomFieldsService.reset();
        assertEquals(known + 1, guru.gnom_dev.bl.CustomFieldsService.getClientFieldsHash().size());
    }
}
