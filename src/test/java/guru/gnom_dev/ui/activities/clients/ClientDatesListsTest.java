/*
 * Robolectric tests that walk a client date across several screens: the client card, her dates
 * list, the date editor, the all-clients due list, the categories list and the category editor.
 * Robolectric does not launch an activity that another one starts. So each step reads the intent
 * the previous screen started, through getNextStartedActivity or its ForResult form, builds that
 * activity itself, and passes results back with receiveResult. The helpers fillBirthdayToday,
 * openDateEditor and openBirthdayCategory hold the shared steps. Each test begins from cleared
 * local data and a fresh sign-in.
 */
package guru.gnom_dev.ui.activities.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.entities_pack.ClientDateCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.ClientDateCategoryEditActivity;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;

/**
 * Client dates lists: one client's dates (ClientDatesListActivity, opened by the client card's
 * "add date", which offers the editor at once while she has none) and every client's dates due now
 * (AllClientsDatesListActivity, the drawer's "client dates"): marked done, then deleted. The
 * editor's category chooser leads to the categories list, where a new category is made in its
 * own editor (ClientDateCategoryEditActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientDatesListsTest {

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    /**
     * After each test, runs any main-looper work still queued, so nothing left pending by one test
     * runs during the next.
     */
    @After
    public void idleAfter() {
        idle();
    }

    /**
     * Flushes the main looper. Every click, dialog and result hand-back in these tests is followed
     * by it before anything is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "Birthday" in the editor's category chooser and types today's day and month. */
    private static void fillBirthdayToday(ClientDateEditActivity editor) {
        // Expects the chooser the editor opened to be the latest dialog.
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView categories = chooser.findViewById(R.id.list);
        // The loop stops at the first row titled "Birthday". If no row matches, nothing is
        // clicked.
        for (int i = 0; i < categories.getChildCount(); i++) {
            TextView title = categories.getChildAt(i).findViewById(R.id.titleTextView);
            if ("Birthday".contentEquals(title.getText())) {
                categories.performItemClick(categories.getChildAt(i), i, i);
                break;
            }
        }
        idle();
        if (ShadowDialog.getLatestDialog() != chooser) ShadowDialog.getLatestDialog().dismiss();
        // at 23:59, so that today's date is still ahead (not moved to next year) when the test runs
        editor.findViewById(R.id.sendTimeTextView).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // out of touch mode the clock's hour field holds the focus and puts its hour back on losing it
        time.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        // The time is set to 23:59 only after focus has left the hour field, then confirmed with
        // the OK button.
        time.updateTime(23, 59);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Uses the device's current date in the default time zone. Calendar.MONTH is zero-based,
        // hence the +1: in May it reads 4, and "5" is typed.
        Calendar today = Calendar.getInstance();
        ((EditText) editor.findViewById(R.id.messageEdit)).setText("Happy birthday!");
        ((EditText) editor.findViewById(R.id.addDateEdit)).setText(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
        ((EditText) editor.findViewById(R.id.addMonthEdit)).setText(String.valueOf(today.get(Calendar.MONTH) + 1));
        ((EditText) editor.findViewById(R.id.addYearEdit)).setText("1990");
    }

    /** The date editor her (empty) dates list opens at once, its category chooser shown. */
    private static ClientDateEditActivity openDateEditor(ClientSynchEntity client) {
        // The list gets only the client. Because she has no dates, it starts the editor for a
        // result, and that intent is read next.
        ClientDatesListActivity list = Robolectric.buildActivity(ClientDatesListActivity.class,
                new Intent().putExtra("client", client)).setup().get();
        idle();
        // Takes the editor intent the list started. The editor is then built from it, just as the
        // list would have opened it.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        ClientDateEditActivity editor = Robolectric.buildActivity(ClientDateEditActivity.class, edit).setup().get();
        idle();
        return editor;
    }

    @Test
    public void birthdayAddedFromTheClientsListIsDueTodayThenDoneThenDeleted() {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");

        // the card's "add date" (a tap on its text) opens her dates list
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class, new Intent().putExtra("client", anna)).setup().get();
        idle();
        View addDate = card.findViewById(R.id.addClientDateTextView);
        ViewGroup row = (ViewGroup) addDate.getParent();
        // A real tap is synthesized, a down and then an up 50 ms later at the centre of the text.
        // The events are sent through the parent row, so the row's own touch handling decides what
        // the tap does. The coordinates are in the row's frame, from the child's left/top plus
        // half its size.
        long t = SystemClock.uptimeMillis();
        float x = addDate.getLeft() + addDate.getWidth() / 2f, y = addDate.getTop() + addDate.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The card started the dates list for a result, and the list carries Anna as its "client"
        // extra.
        Intent dates = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(ClientDatesListActivity.class.getName(), dates.getComponent().getClassName());
        assertEquals(anna.id, ((ClientSynchEntity) dates.getParcelableExtra("client")).id);

        // her dates list has none: it opens the editor at once; the saved date comes back listed
        ClientDatesListActivity list = Robolectric.buildActivity(ClientDatesListActivity.class, dates).setup().get();
        idle();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ClientDateEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        ClientDateEditActivity editor = Robolectric.buildActivity(ClientDateEditActivity.class, edit.intent).setup().get();
        idle();
        fillBirthdayToday(editor);
        editor.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Gives the list the editor's result code and intent, as the platform would on return, so
        // the list reloads and shows the new date.
        shadowOf(list).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        RecyclerView rows = list.findViewById(R.id.mainScrollView);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The row title ends in " - Birthday", the category name after the separator.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString().endsWith(" - Birthday"));
        list.onBackPressed();
        // Leaving the list with back reports RESULT_OK to the card.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // every client's dates due now: Anna's birthday, with her name
        AllClientsDatesListActivity all = Robolectric.buildActivity(AllClientsDatesListActivity.class).setup().get();
        idle();
        // This list is built with no extras. It shows the dates due now for every client, and
        // Anna's birthday today is the only one.
        DraggableRecyclerView<ClientDateSynchEntity> dueRows = all.findViewById(R.id.mainScrollView);
        assertEquals(1, dueRows.getAdapter().getItemCount());
        assertEquals("Anna", ((TextView) dueRows.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());

        // its check mark marks it done (stored), and it stays listed for today
        dueRows.getChildAt(0).findViewById(R.id.checkedImageView).performClick();
        idle();
        List<ClientDateSynchEntity> stored = ClientServices.getAllClientDates(anna);
        // After the check mark, the stored status is 9.
        assertEquals(9, stored.get(0).getStatus());
        // getActualClientsDates(true) still returns the date once it is marked done.
        assertEquals(1, new ClientDatesDA().getActualClientsDates(true).size());

        // the row's menu (long press): delete, confirmed: gone from the list and from the client
        dueRows.showContextMenu(stored.get(0));
        idle();
        ShownTexts.pickMenuItem(all.getString(R.string.delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        // Gone both from the visible list and from the client's stored dates.
        assertEquals(0, dueRows.getAdapter().getItemCount());
        assertEquals(0, ClientServices.getAllClientDates(anna).size());
    }

    @Test
    public void categoryMadeFromTheDateEditorsChooserIsStoredAndOffered() {
        ClientDateEditActivity editor = openDateEditor(SignedInTestData.addClient("Anna", "+79160000001"));
        // The category count before the new one is made.
        int before = ClientDateCategory.getAll().size();

        // the chooser's "Change" opens the categories list; its "+" opens the category editor
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent listIntent = shadowOf(editor).getNextStartedActivity();
        // Returns -1 if the "kind" extra is missing.
        assertEquals(PlainListActivity.KIND_CLIENT_DATES, listIntent.getIntExtra("kind", -1));
        PlainListActivity categories = Robolectric.buildActivity(PlainListActivity.class, listIntent).setup().get();
        idle();
        // On the categories list, the main button starts the category editor.
        categories.findViewById(R.id.mainActionButton).performClick();
        idle();
        Intent categoryIntent = shadowOf(categories).getNextStartedActivity();
        assertEquals(ClientDateCategoryEditActivity.class.getName(), categoryIntent.getComponent().getClassName());
        ClientDateCategoryEditActivity category = Robolectric.buildActivity(ClientDateCategoryEditActivity.class, categoryIntent).setup().get();
        idle();
        ((EditText) category.findViewById(R.id.inputEditText)).setText("Name day");
        ((EditText) category.findViewById(R.id.daysBeforeNotifyEdit)).setText("3");
        category.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(category.isFinishing());

        // stored at once, at the top of the list, with a new id
        RecyclerView rows = categories.findViewById(R.id.mainScrollView);
        // The list already has one more row, without being reopened.
        assertEquals(before + 1, rows.getAdapter().getItemCount());
        List<ClientDateCategory> stored = ClientDateCategory.getAll();
        assertEquals("Name day", stored.get(0).getTitle());
        assertEquals(3, stored.get(0).shiftNotifyDays);
        // The new category's id is larger than the next row's. The first stored category is the
        // newest.
        assertTrue(stored.get(0).id > stored.get(1).id);
        // Closes the categories list, leaving the date editor to be checked.
        categories.onBackPressed();
        idle();

        // the date editor's chooser now offers it
        editor.findViewById(R.id.wishCategoriesLayout).performClick();
        idle();
        ListView offered = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        boolean found = false;
        for (int i = 0; i < offered.getChildCount(); i++)
            found |= "Name day".contentEquals(((TextView) offered.getChildAt(i).findViewById(R.id.titleTextView)).getText());
        assertTrue(found);
    }

    /** The categories list's Birthday row opens its editor. */
    private static ClientDateCategoryEditActivity openBirthdayCategory() {
        // Opens the categories list directly, the same way the chooser's "Change" button does.
        PlainListActivity categories = Robolectric.buildActivity(PlainListActivity.class, new Intent()
                .putExtra("kind", PlainListActivity.KIND_CLIENT_DATES)).setup().get();
        idle();
        RecyclerView rows = categories.findViewById(R.id.mainScrollView);
        // Every visible row titled "Birthday" is clicked. The editor started by the last click is
        // the one returned.
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Birthday".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.titleTextView)).getText()))
                rows.getChildAt(i).findViewById(R.id.itemLayout).performClick();
        idle();
        Intent edit = shadowOf(categories).getNextStartedActivity();
        ClientDateCategoryEditActivity category = Robolectric.buildActivity(ClientDateCategoryEditActivity.class, edit).setup().get();
        idle();
        return category;
    }

    @Test
    public void categoryDiscountTypedWithoutPriceCategoriesStaysAfterAnEditWithThem() {
        ClientDateCategoryEditActivity category = openBirthdayCategory();
        ((EditText) category.findViewById(R.id.discountEditText)).setText("10");
        category.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The id is found by title. If several match, the last one wins; if none match, it stays
        // 0.
        int id = 0;
        for (ClientDateCategory c : ClientDateCategory.getAll())
            if ("Birthday".equals(c.getTitle()))
                id = c.id;
        assertEquals(10, ClientDateCategory.getById(id).discount);

        // price categories turned on: the discount fields are hidden, editing the rest keeps it
        SettingsServices.setBool("prefs_price_cat", true);
        category = openBirthdayCategory();
        ((EditText) category.findViewById(R.id.daysBeforeNotifyEdit)).setText("3");
        category.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertEquals(3, ClientDateCategory.getById(id).shiftNotifyDays);
        assertEquals(10, ClientDateCategory.getById(id).discount);
    }

    @Test
    public void categoryDeletedInItsEditorWhileADateUsesItAsksThenMarksTheDateDeleted() {
        ClientSynchEntity anna = SignedInTestData.addClient("Anna", "+79160000001");
        ClientDateEditActivity dateEditor = openDateEditor(anna);
        fillBirthdayToday(dateEditor);
        dateEditor.findViewById(R.id.mainActionButton).performClick();
        idle();
        ClientDateSynchEntity birthday = ClientServices.getAllClientDates(anna).get(0);
        // Keeps the category id so its removal can be checked after the delete.
        int categoryId = birthday.getTemplate().id;

        // the categories list, Birthday's row opens its editor; delete there
        PlainListActivity categories = Robolectric.buildActivity(PlainListActivity.class, new Intent()
                .putExtra("kind", PlainListActivity.KIND_CLIENT_DATES)).setup().get();
        idle();
        RecyclerView rows = categories.findViewById(R.id.mainScrollView);
        int before = rows.getAdapter().getItemCount();
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("Birthday".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.titleTextView)).getText()))
                rows.getChildAt(i).findViewById(R.id.itemLayout).performClick();
        idle();
        Intent edit = shadowOf(categories).getNextStartedActivity();
        ClientDateCategoryEditActivity category = Robolectric.buildActivity(ClientDateCategoryEditActivity.class, edit).setup().get();
        idle();
        // Picks the editor's delete menu item. The editor finishes at once, and the questions are
        // then shown as dialogs.
        shadowOf(category).clickMenuItem(R.id.action_delete);
        idle();
        assertTrue(category.isFinishing());

        // asked first (her date uses it), then the usual "delete?": the date is marked deleted
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The still-open categories list has lost one row.
        assertEquals(before - 1, rows.getAdapter().getItemCount());
        categories.onBackPressed();
        idle();
        assertEquals(null, ClientDateCategory.getById(categoryId));
        // The date is kept but its status becomes -1, while the category itself is gone.
        assertEquals(-1, new ClientDatesDA().getById(birthday.id).getStatus());
    }
}
