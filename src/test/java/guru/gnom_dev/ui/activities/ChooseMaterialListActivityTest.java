/*
 * Exercises materials and goods on a booking. setUp signs in, turns materials on, adds a haircut
 * service and a material with id 11 (10 in stock, cost 150), then stores and opens a booking for
 * tomorrow 10:00–11:00 with income 1000. The first test goes from the booking screen through the
 * materials chooser and back, and checks the shown count, the new cost and the saved materials
 * JSON. The second saves the same booking through BookingServices, passing the previous state, and
 * checks how the two stocks move.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;

/**
 * Materials of a booking: the booking's materials panel opens the materials chooser, plus on a
 * row counts a portion at the material's price, OK hands the selection back, and the booking
 * shows the material and saves it with its cost in the income.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseMaterialListActivityTest {

    private EventActivity booking;

    @Before
    public void setUp() {
        SignedInTestData.signIn();
        SettingsServices.setBool("prefs_use_materials", true);
        SignedInTestData.addHaircutService();
        MaterialSynchEntity shampoo = new MaterialSynchEntity();
        shampoo.id = 11;
        shampoo.name = "Shampoo";
        shampoo.comments = "";
        shampoo.amount = 10;
        shampoo.cost = 150;
        shampoo.prime = 50;
        new MaterialServices().insertOrUpdate(shampoo);

        BookingSynchEntity stored = EventActivityTest.storedMeeting("Anna", "+79160000001", EventActivityTest.tomorrowAt(10), EventActivityTest.tomorrowAt(11));
        stored.setServicesJson("[{\"id\":\"svc-cut\"}]");
        stored.setIncome(1000);
        // The booking is saved again with its service and income before it is opened, so the
        // screen loads these values.
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), stored, null, null, true, false, 0);
        // Showcase hints are dismissed after saving, just before the screen opens, so none of them
        // covers the views the tests click.
        ShowcaseDA.getInstance().dismissAll();
        booking = EventActivityTest.open(BookingDA.getInstance().getById(stored.id));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenMaterialIsShownAndSavedWithItsCost() throws Exception {
        booking.findViewById(R.id.materialsLayout).performClick();
        idle();
        Intent choose = shadowOf(booking).getNextStartedActivityForResult().intent;
        assertEquals(ChooseMaterialListActivity.class.getName(), choose.getComponent().getClassName());

        ChooseMaterialListActivity chooser = Robolectric.buildActivity(ChooseMaterialListActivity.class, choose).setup().get();
        idle();
        RecyclerView rows = chooser.findViewById(R.id.mainScrollView);
        // The RecyclerView has no child rows until it is measured and laid out, and getChildAt(0)
        // needs a row.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        View row = rows.getChildAt(0);
        assertNotNull(ShownTexts.find(row, "Shampoo"));
        row.findViewById(R.id.plusAmountButton).performClick();
        row.findViewById(R.id.plusAmountButton).performClick();
        // 2 × 150
        assertEquals(300.0, Double.parseDouble(((TextView) row.findViewById(R.id.totalTextView)).getText().toString()), 0.001);
        View ok = chooser.findViewById(R.id.mainActionButton);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        idle();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        shadowOf(booking).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        View shown = booking.findViewById(R.id.materialLayoutDetailsContainer);
        assertNotNull(ShownTexts.find(shown, "Shampoo"));
        TextView count = shown.findViewById(R.id.countButton);
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("2 "));
        TextView cost = booking.findViewById(R.id.costEditText);
        // The cost is shown formatted, so commas become dots and every other non-digit is removed,
        // for example "1 300,00" becomes "1300.00". The expected 1300 is the 1000 income plus the
        // 300 of material.
        assertEquals(1300.0, Double.parseDouble(cost.getText().toString().replace(",", ".").replaceAll("[^0-9.]", "")), 0.001);

        booking.findViewById(R.id.mainActionButton).performClick();
        idle();
        // Only one booking is stored, so the first in the list is the saved one.
        BookingSynchEntity saved = BookingDA.getInstance().getAll().get(0);
        assertEquals(1300.0, saved.getIncome(), 0.001);
        JSONArray materials = new JSONArray(saved.materialsData);
        assertEquals(1, materials.length());
        JSONObject line = materials.getJSONObject(0);
        assertEquals(11, line.getLong("id"));
        // In each materials line, c holds the count and p the line's total price: 2 and 2 × 150 =
        // 300.
        assertEquals(2.0, line.getDouble("c"), 0.001);
        assertEquals(300.0, line.getDouble("p"), 0.001);
    }

    @Test
    public void changedMaterialsAndGoodsOfADoneBookingMoveBothStocks() {
        SettingsServices.setBool("prefs_use_sells", true);
        MaterialSynchEntity comb = new MaterialSynchEntity();
        comb.id = 21;
        comb.kind = MaterialSynchEntity.KIND_GOODS;
        comb.name = "Comb";
        comb.comments = "";
        comb.amount = 10;
        comb.cost = 100;
        new MaterialServices().insertOrUpdate(comb);

        // done with one shampoo used and one comb sold
        BookingSynchEntity done = BookingDA.getInstance().getAll().get(0);
        // The copy is taken before any change and passed to saveBooking as the previous state that
        // the new one is compared with.
        BookingSynchEntity old = (BookingSynchEntity) done.fullCopy();
        done.materialsData = "[{\"id\":11,\"c\":1,\"p\":150}]";
        done.goodsData = "[{\"id\":21,\"c\":1,\"p\":100}]";
        done.setStatus(BookingSynchEntity.STATUS_DONE);
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), done, old, null, true, false, 0);
        // Marking the booking done with one of each takes one from both stocks: 10 to 9.
        assertEquals(9, MaterialDA.getInstance().getById("11").amount, 0.001);
        assertEquals(9, MaterialDA.getInstance().getById("21").amount, 0.001);

        // corrected afterwards: two shampoos and three combs
        old = BookingDA.getInstance().getById(done.id);
        BookingSynchEntity corrected = (BookingSynchEntity) old.fullCopy();
        corrected.materialsData = "[{\"id\":11,\"c\":2,\"p\":300}]";
        corrected.goodsData = "[{\"id\":21,\"c\":3,\"p\":300}]";
        new BookingServices().saveBooking(RuntimeEnvironment.getApplication(), corrected, old, null, true, false, 0);
        // The stock moves only by the change in count: shampoo 9 − (2 − 1) = 8 and comb 9 − (3 −
        // 1) = 7. Taking the full new counts again would give 7 and 6.
        assertEquals(8, MaterialDA.getInstance().getById("11").amount, 0.001);
        assertEquals(7, MaterialDA.getInstance().getById("21").amount, 0.001);
    }
}
