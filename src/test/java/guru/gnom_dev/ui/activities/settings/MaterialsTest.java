/*
 * Robolectric tests that drive the materials list and editor through their views, then read the
 * saved rows back through the material and stock-history data-access singletons. Each test signs
 * in first. Each test builds activities with Robolectric and drains the main looper with idle
 * after every click that may post work, so dialogs, finishes and results exist before the next
 * step. The first test chains list, editor, list again and history screen by handing each started
 * intent to the next built activity. The other two build the editor directly and check the stored
 * cost or cost price.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.db.MaterialStockHistoryDA;
import guru.gnom_dev.entities_pack.MaterialStockHistorySynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.MaterialEditActivity;

import java.util.List;

/**
 * Materials (drawer "Materials"): a material added from the list with a first delivery is stored
 * with its stock and unit cost, the delivery goes to the stock history, and the history screen
 * lists it. Deliveries priced in total are taken per unit, and the chosen recalculation of the
 * cost price is the one applied.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

    /**
     * Signs in before each test; the activities and data-access reads below all run under that
     * account.
     */
    @Before
    public void setUp() {
        SignedInTestData.signIn();
    }

    /**
     * Runs the tasks queued on the main looper. Without it, posted work such as showing a dialog,
     * finishing the editor or delivering a result would not yet have happened when the next step
     * or assertion runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addMaterialWithDeliveryStoresStockAndHistory() {
        // Kind 0 is passed to the list here and to the reopened editor later, and
        // getAllMaterials(0) reads the same kind back, so all three refer to one set of materials.
        Intent listIntent = new Intent(SignedInTestData.context(), PreferenceMaterialListActivity.class).putExtra("kind", 0);
        PreferenceMaterialListActivity list = Robolectric.buildActivity(PreferenceMaterialListActivity.class, listIntent).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The add button must start the editor for a result; its intent is kept so the editor's
        // result can later be handed back to this same list with receiveResult.
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(MaterialEditActivity.class.getName(), editIntent.getComponent().getClassName());

        // The editor is built from the very intent the list started, so whatever extras the list
        // put in reach it.
        MaterialEditActivity edit = Robolectric.buildActivity(MaterialEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Shampoo");
        // A delivery of 4 units costing 20 in all: the first one sets the unit cost to 5.
        edit.findViewById(R.id.amountPanel).performClick();
        idle();
        // Tapping the amount panel shows an AlertDialog, and getLatestDialog picks it up because
        // it is the most recent dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.volumeEditText)).setText("4");
        ((EditText) dialog.findViewById(R.id.costEditText)).setText("20");
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText("First delivery");
        // Confirming hands the delivery to the editor; idle lets the dialog's handling finish
        // before saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Saving must finish the editor with RESULT_OK; that result is what the list receives
        // further down.
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        List<MaterialSynchEntity> materials = MaterialDA.getInstance().getAllMaterials(0);
        // A single row shows the delivery did not create a second material.
        assertEquals(1, materials.size());
        MaterialSynchEntity saved = materials.get(0);
        assertEquals("Shampoo", saved.name);
        assertEquals(4d, saved.amount, 0.001);
        // prime is the unit cost: 20 in all over 4 units gives 5.
        assertEquals(5d, saved.prime, 0.001);
        // History rows are looked up by the saved material's id; the one row keeps the total cost
        // 20, not the per-unit 5.
        List<MaterialStockHistorySynchEntity> history = MaterialStockHistoryDA.getInstance().getAllByMaterialId(saved.id);
        assertEquals(1, history.size());
        assertEquals(4d, history.get(0).amount, 0.001);
        assertEquals(20d, history.get(0).cost, 0.001);
        assertEquals("First delivery", history.get(0).comments);

        // The list shows it after the editor returns; its history button opens the deliveries.
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertNotNull(ShownTexts.find(list.findViewById(R.id.mainScrollView), "Shampoo"));

        // The saved entity goes in the "entity" extra, so the reopened editor works on the stored
        // material whose history the button opens.
        Intent reopen = new Intent(SignedInTestData.context(), MaterialEditActivity.class).putExtra("entity", saved).putExtra("kind", 0);
        MaterialEditActivity again = Robolectric.buildActivity(MaterialEditActivity.class, reopen).setup().get();
        again.findViewById(R.id.historyButton).performClick();
        idle();
        Intent historyIntent = shadowOf(again).getNextStartedActivityForResult().intent;
        InfoListActivity historyScreen = Robolectric.buildActivity(InfoListActivity.class, historyIntent).setup().get();
        // Polls at most 100 times, about 5 seconds of 50 ms sleeps, draining the looper each time
        // until the history text is shown. The loop waits for work that may finish off the main
        // thread, and the assertion after it fails if the text never appears.
        for (int i = 0; i < 100 && ShownTexts.find(historyScreen.findViewById(R.id.fragment_container), "First delivery") == null; i++) {
            idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertNotNull(ShownTexts.find(historyScreen.findViewById(R.id.fragment_container), "First delivery"));
    }

    @Test
    public void portionTypedAsZeroKeepsTheTypedCost() {
        Intent editIntent = new Intent(SignedInTestData.context(), MaterialEditActivity.class).putExtra("kind", 0);
        MaterialEditActivity edit = Robolectric.buildActivity(MaterialEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Gel");
        ((EditText) edit.findViewById(R.id.portionEditText)).setText("0");
        ((EditText) edit.findViewById(R.id.portionCostEditText)).setText("30");
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();

        MaterialSynchEntity saved = MaterialDA.getInstance().getAllMaterials(0).get(0);
        assertEquals(30d, saved.cost, 0.001);
    }

    /** Taps the amount text and enters a delivery of volume units costing cost in total. */
    private static void deliver(MaterialEditActivity edit, String volume, String cost) {
        // This taps amountTextView, a different view from the amountPanel used in the first test.
        // latestShowing with this predicate takes the showing dialog that has a volume field, so
        // another dialog shown after it is not picked up.
        ShownTexts.tap(edit.findViewById(R.id.amountTextView));
        AlertDialog dialog = (AlertDialog) ShownTexts.latestShowing(d -> d.findViewById(R.id.volumeEditText) != null);
        ((EditText) dialog.findViewById(R.id.volumeEditText)).setText(volume);
        ((EditText) dialog.findViewById(R.id.costEditText)).setText(cost);
        // The cost-type spinner is set by matching the item label "Total price", not by position,
        // so the order of its items does not matter. If no item has that label, the selection is
        // left unchanged.
        Spinner costType = dialog.findViewById(R.id.costTypeButton);
        for (int i = 0; i < costType.getCount(); i++)
            if ("Total price".equals(costType.getItemAtPosition(i))) costType.setSelection(i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deliveriesPricedInTotalAreAveraged() {
        Intent editIntent = new Intent(SignedInTestData.context(), MaterialEditActivity.class).putExtra("kind", 0);
        MaterialEditActivity edit = Robolectric.buildActivity(MaterialEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Hair dye");
        // 10 units for 50 in all: 5 each
        deliver(edit, "10", "50");
        // 10 more for 300 in all, averaged with the 10 in stock: (50 + 300) / 20
        deliver(edit, "10", "300");
        // After the second delivery a menu item picks how the cost price is recalculated.
        // Averaging gives (10 × 5 + 10 × 30) / 20 = 350 / 20 = 17.5, whereas the new batch alone
        // would be 300 / 10 = 30 per unit.
        ShownTexts.pickMenuItem("Average the cost price");
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();

        MaterialSynchEntity saved = MaterialDA.getInstance().getAllMaterials(0).get(0);
        // Stock is the sum of both deliveries: 10 + 10.
        assertEquals(20d, saved.amount, 0.001);
        assertEquals(17.5d, saved.prime, 0.001);
    }
}
