/*
 * Robolectric tests of the services catalogue. The first adds a service through the list and
 * editor, reads it back through ServiceDA and checks that the list shows it. The second checks
 * that, with materials switched on, the editor's add-material line starts the material chooser.
 * The third checks that service ratings are counted from one booking, and recounted when that
 * booking's services change. Each test signs in first and drains the main looper after clicks that
 * post work.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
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
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.ui.activities.ChooseMaterialListActivity;

import java.util.List;

/**
 * Services catalogue (drawer "Services"): the add button opens the service editor, the saved
 * service lands in the services table and shows in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesCatalogueTest {

    @Before
    public void setUp() {
        SignedInTestData.signIn();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so posted work is done before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addServiceFromListSavesAndShowsIt() {
        PreferenceServiceListActivity list = Robolectric.buildActivity(PreferenceServiceListActivity.class).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        // The add button must start the editor for a result; its intent is kept to route the
        // result back later.
        Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ServiceEditActivity.class.getName(), editIntent.getComponent().getClassName());

        ServiceEditActivity edit = Robolectric.buildActivity(ServiceEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.titleEditText)).setText("Haircut");
        ((EditText) edit.findViewById(R.id.incomeEditText)).setText("1500");
        edit.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        List<ServiceSynchEntity> services = ServiceDA.getInstance().getAllServices(false);
        // One row means the save stored the service exactly once.
        assertEquals(1, services.size());
        ServiceSynchEntity saved = services.get(0);
        assertEquals("Haircut", saved.title);
        assertEquals(1500d, saved.income, 0.001);

        // Handing the editor's result back to the list is what must make the new row appear; both
        // the title and the income text are looked up in it.
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertNotNull(ShownTexts.find(list.findViewById(R.id.mainScrollView), "Haircut"));
        assertNotNull(ShownTexts.find(list.findViewById(R.id.mainScrollView), "1500"));
    }

    @Test
    public void addMaterialLineOpensTheMaterialChooser() {
        // Materials are switched on in settings before the editor is built, and the test expects
        // the add-material line then to be found by its exact text.
        SettingsServices.setBool("prefs_use_materials", true);
        ServiceEditActivity edit = Robolectric.buildActivity(ServiceEditActivity.class).setup().get();
        ShownTexts.tap(ShownTexts.findExact(edit.getWindow().getDecorView(), edit.getString(R.string.ev_add_material)));
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ChooseMaterialListActivity.class.getName(), chooser.getComponent().getClassName());
    }

    /** A booking with two services counts for each of them; once one is taken off, only for the other. */
    @Test
    public void aBookingWithTwoServicesCountsForEachOfThem() {
        SignedInTestData.addHaircutService();
        // A second service, svc-color, is stored beside the one the helper adds, so the booking
        // below can name both ids.
        ServiceSynchEntity coloring = new ServiceSynchEntity();
        coloring.id = "svc-color";
        coloring.title = "Coloring";
        coloring.income = 2000;
        coloring.duration = 60;
        new guru.gnom_dev.bl.ServiceServices().insertOrUpdate(coloring);
        guru.gnom_dev.entities_pack.BookingSynchEntity booking = new guru.gnom_dev.entities_pack.BookingSynchEntity();
        booking.id = "bk-1";
        booking.title = "Haircut and coloring";
        booking.startDt = System.currentTimeMillis();
        booking.endDt = booking.startDt + 3600000L;
        booking.setServicesJson("[{\"id\":\"svc-cut\"},{\"id\":\"svc-color\"}]");
        booking.setClientIds(";client-1;");
        // The ratings map is copied into a TreeMap so toString lists keys in sorted order and the
        // expected string does not depend on the map's own order.
        ServiceDA.getInstance().fillServiceRating(java.util.Collections.singletonList(booking));
        assertEquals("{svc-color=1, svc-cut=1}", new java.util.TreeMap<>(ServiceDA.getInstance().getServiceRatings(null)).toString());

        booking.setServicesJson("[{\"id\":\"svc-cut\"}]");
        // The same booking, bk-1, is rated again with only svc-cut. The expected map has svc-cut
        // at 1 and no svc-color, so rating a booking again replaces its earlier counts; adding to
        // them would give svc-cut=2 and keep svc-color=1.
        ServiceDA.getInstance().fillServiceRating(java.util.Collections.singletonList(booking));
        assertEquals("{svc-cut=1}", new java.util.TreeMap<>(ServiceDA.getInstance().getServiceRatings(null)).toString());
    }
}
