/*
 * Tests the export path from a statistics table to a shared .xlsx file. The test saves one
 * finished booking with income 100, opens StatisticsTableActivity for an income report and polls
 * until its data table has rows. It then clicks the export menu item and polls for a started
 * activity. It checks that this is a chooser wrapping a send intent with a stream URI and then
 * reads that workbook back as a zip. tearDown drains the main looper and calls TimedWork.await so
 * queued work finishes before the next test.
 */
package guru.gnom_dev.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.ui.activities.StatisticsTableActivity;

/**
 * Export: a report's table goes to the server (Company/ExportReport), the .xlsx it answers is
 * saved in the export folder and handed to the share chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportUtilsTest {

    @After
    public void tearDown() throws Exception {
        // Runs the main-looper tasks the test left behind before TimedWork.await, so work they
        // post is also waited for.
        shadowOf(Looper.getMainLooper()).idle();
        TimedWork.await();
    }

    @Test
    public void reportTableIsExportedToXlsxAndShared() throws Exception {
        ServerAccounts.register("export");
        Calendar c = Calendar.getInstance();
        // Day 15 at 12:00 keeps the start inside the current month for any date the test runs on,
        // and the one-hour booking (12:00 to 13:00) on a single day.
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.set(Calendar.HOUR_OF_DAY, 12);
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = UUID.randomUUID().toString();
        booking.title = "Haircut";
        booking.setStartDt(c.getTimeInMillis());
        // 3,600,000 ms is one hour after the start.
        booking.endDt = c.getTimeInMillis() + 3600000L;
        booking.setIncome(100);
        booking.setStatus(BookingSynchEntity.STATUS_DONE);
        new BookingServices().saveBooking(SignedInTestData.context(), booking, null, null, true, false, 0);

        StatisticsSynchEntity report = new StatisticsSynchEntity();
        report.title = "Income";
        report.subjectType = StatisticsSynchEntity.SUBJECT_OUTCOME_INCOME;
        // The report is passed to the activity as the "statisticsItem" extra.
        Intent open = new Intent(SignedInTestData.context(), StatisticsTableActivity.class).putExtra("statisticsItem", report);
        StatisticsTableActivity table = Robolectric.buildActivity(StatisticsTableActivity.class, open).setup().get();
        // Polls for at most 200 rounds of 50 ms sleep plus 50 ms park, about 20 s. It stops once
        // the table has a child row, and it goes on without failing if the table is still empty.
        for (int i = 0; i < 200 && ((android.widget.TableLayout) table.findViewById(R.id.dataTable)).getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
        }

        shadowOf(table).clickMenuItem(R.id.export_to_file);
        Intent shared = null;
        // getNextStartedActivity removes the intent it returns, so the loop stops at the first
        // started activity.
        for (int i = 0; i < 200 && shared == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shared = shadowOf(table).getNextStartedActivity();
            if (shared == null) { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
        }
        assertNotNull("nothing shared", shared);
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and the file URI sits on that
        // inner intent.
        Intent send = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertEquals("message/rfc822", send.getType());

        // the saved workbook, in the export folder, holds the report's total row
        File[] files = new File(ExportUtils.getPathToExportFiles(table)).listFiles();
        // Exactly one file is expected, so the export folder must hold nothing but this export.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().endsWith(".xlsx"));
        StringBuilder sheet = new StringBuilder();
        // The workbook is read through the shared content URI, and an .xlsx is a zip whose entries
        // with "sheet1" in the name hold the first sheet's cells.
        try (InputStream in = table.getContentResolver().openInputStream(stream);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().contains("sheet1"))
                    sheet.append(new String(zip.readAllBytes(), "UTF-8"));
            }
        }
        assertTrue(sheet.toString(), sheet.toString().contains(table.getString(R.string.totalU)));
        // Income 100 appears formatted with two decimals as "100.00" next to the total label.
        assertTrue(sheet.toString(), sheet.toString().contains("100.00"));
    }
}
