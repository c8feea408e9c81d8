/*
 * Exercises the report editor with a report built in setUp and passed in the "report" extra. It
 * checks the shown settings, adds a services filter through the filter dialog, answers the service
 * chooser that the filter's text starts for a result, and checks the report that OK stores and
 * returns. The helpers chain: addServicesFilter returns the filter's text view, openChooser taps
 * it and returns the captured chooser intent, and EventHeaderEditActivityTest.chooseHaircut
 * answers that intent. The editor is rebuilt before every test, so added filters never carry over
 * between tests.
 */
package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.db.ExtrasDA;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity2;

/**
 * Report editor (StatisticsEditActivity2), started as its contract says with a report in the
 * "report" extra: it shows the report's settings, a services filter added from the filter menu
 * picks its services in the service list, and OK stores the report and returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsEditActivity2Test {

    /**
     * The activity under test, built anew in setUp for each test.
     */
    private StatisticsEditActivity2 editor;

    /** The Haircut service, and a material: the services filter is offered once there are materials. */
    static void addServiceAndMaterial() {
        // The Haircut service whose id "svc-cut" the filter assertions expect.
        SignedInTestData.addHaircutService();
        MaterialSynchEntity shampoo = new MaterialSynchEntity();
        shampoo.id = 11;
        shampoo.name = "Shampoo";
        shampoo.comments = "";
        new MaterialServices().insertOrUpdate(shampoo);
    }

    @Before
    public void setUp() {
        SignedInTestData.signIn();
        addServiceAndMaterial();

        // Each setting is set explicitly, so the shown labels and the stored copy can both be
        // compared against these values.
        StatisticsSynchEntity2 report = new StatisticsSynchEntity2();
        report.setTitle("Clients by month");
        report.setReportCategory(StatisticsSynchEntity2.CATEGORY_CLIENTS);
        report.setOutputType(StatisticsSynchEntity2.OUTPUT_TYPE_INCOME);
        report.setReportGroupBy(StatisticsSynchEntity2.GROUP_BY_MONTH);
        report.setPeriodType(StatisticsSynchEntity2.PERIOD_LAST);
        report.setPeriodValue(3);
        report.setDateRangeType(1);
        // The report travels as a Parcelable extra; the returned one is read back with
        // getParcelableExtra.
        Intent intent = new Intent(SignedInTestData.context(), StatisticsEditActivity2.class).putExtra("report", report);
        // setup() runs the activity through create, start and resume, so its views are filled
        // before any test reads them.
        editor = Robolectric.buildActivity(StatisticsEditActivity2.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the current text of the view with this id; a view that is not a TextView fails with a
     * ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Adds the services filter from the filter menu; returns the text that shows its services. */
    private TextView addServicesFilter() {
        editor.findViewById(R.id.addFilterButton).performClick();
        idle();
        // The filter menu is expected to be the latest dialog, an AlertDialog showing a list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String services = editor.getString(R.string.services);
        // Entries are matched by toString against the localized services label and each match is
        // clicked; if none matches, no filter is added and assertNotNull below fails.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (services.equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        idle();
        // The value field is looked up only inside the filters container, so a view with the same
        // id elsewhere is not picked.
        TextView value = editor.findViewById(R.id.filtersContainer).findViewById(R.id.valueEditText);
        assertNotNull(value);
        return value;
    }

    /** Taps the filter's text; returns what it started for a result. */
    private Intent openChooser(TextView value) {
        value.performClick();
        idle();
        // getNextStartedActivityForResult consumes the recorded start, so a second openChooser
        // call sees the second start rather than the first.
        Intent choose = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ChooseServiceListActivity.class.getName(), choose.getComponent().getClassName());
        return choose;
    }

    @Test
    public void showsTheReportPicksAServiceForItsFilterAndStoresIt() {
        assertEquals(editor.getString(R.string.clients), text(editor, R.id.categoryTextView));
        assertEquals(editor.getString(R.string.event_outcome_income_text), text(editor, R.id.outputTypeTextView));
        assertEquals(editor.getString(R.string.by_month), text(editor, R.id.groupByTextView));
        // The expected period text joins the period label with the value 3 and a unit.
        assertEquals(editor.getString(R.string.period_last) + " 3 weeks", text(editor, R.id.periodTextView));
        assertEquals("Clients by month", text(editor, R.id.titleEditText));

        TextView value = addServicesFilter();
        Intent choose = openChooser(value);
        // Answers the chooser the way the event header test does, picking Haircut.
        EventHeaderEditActivityTest.chooseHaircut(editor, choose);
        assertEquals("Haircut", value.getText().toString());
        // The picked ids are kept as a tag under key R.string.value1, apart from the shown name.
        assertEquals("svc-cut", value.getTag(R.string.value1));

        editor.findViewById(R.id.mainActionButton).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The returned report must carry an id, which is then used to read the stored extra and
        // compare its fields with what setUp set.
        StatisticsSynchEntity2 returned = shadowOf(editor).getResultIntent().getParcelableExtra("report");
        assertNotNull(returned.getId());
        StatisticsSynchEntity2 stored = new StatisticsSynchEntity2(ExtrasDA.getInstance().getById(returned.getId()).value);
        assertEquals("Clients by month", stored.getTitle());
        assertEquals(StatisticsSynchEntity2.CATEGORY_CLIENTS, stored.getCategory());
        assertEquals(StatisticsSynchEntity2.OUTPUT_TYPE_INCOME, stored.getOutputType());
        assertEquals(StatisticsSynchEntity2.GROUP_BY_MONTH, stored.getGroupBy());
        assertEquals(StatisticsSynchEntity2.PERIOD_LAST, stored.getPeriodType());
    }

    @Test
    public void serviceListOpenedAgainShowsTheServicePickedBefore() {
        TextView value = addServicesFilter();
        EventHeaderEditActivityTest.chooseHaircut(editor, openChooser(value));
        assertEquals("Haircut", value.getText().toString());

        Intent again = openChooser(value);
        // The reopened chooser gets the current pick as JSON in "selectedJSON"; the JSON itself is
        // the failure message.
        assertTrue(again.getStringExtra("selectedJSON"), again.getStringExtra("selectedJSON").contains("svc-cut"));
    }

    @Test
    public void cancelledServiceListLeavesTheFilterAsItWas() {
        TextView value = addServicesFilter();
        CharSequence before = value.getText();
        // Captured before cancelling, so assertSame can show that the tag object itself is
        // untouched, not merely an equal value.
        Object ids = value.getTag(R.string.value1);
        // A cancel with no data comes back from the chooser.
        shadowOf(editor).receiveResult(openChooser(value), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(before.toString(), value.getText().toString());
        assertSame(ids, value.getTag(R.string.value1));
    }
}
