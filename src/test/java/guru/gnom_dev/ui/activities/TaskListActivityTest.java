package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;

/**
 * The tasks screen, as the drawer's "Tasks" section opens it: it lists the open tasks, and the
 * check mark of a row marks its task done in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

    @Before
    public void signIn() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    @Test
    public void listsTaskAndChecksItDone() {
        BookingSynchEntity task = new BookingSynchEntity();
        task.id = UUID.randomUUID().toString();
        task.title = "Buy towels";
        task.initNonScheduled();
        task.createdDt = System.currentTimeMillis();
        new BookingServices().saveBooking(SignedInTestData.context(), task, null, null, true, false, 0);

        TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = null;
        List<View> titles = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.titleTextView, titles);
        StringBuilder shown = new StringBuilder();
        for (View title : titles) {
            shown.append(((TextView) title).getText()).append(';');
            if (((TextView) title).getText().toString().contains("Buy towels")) row = title;
        }
        assertNotNull(shown.toString(), row);

        View itemLayout = row;
        while (itemLayout.getId() != R.id.itemLayout) itemLayout = (View) itemLayout.getParent();
        itemLayout.findViewById(R.id.checkedImageView).performClick();
        for (int i = 0; i < 100 && BookingDA.getInstance().getById(task.id).getStatus() != 1000; i++) {
            { SystemClock.sleep(50); java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1000, BookingDA.getInstance().getById(task.id).getStatus());
    }
}
