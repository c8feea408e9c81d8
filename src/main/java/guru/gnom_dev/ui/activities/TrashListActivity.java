package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.fragments.TrashListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's Trash: hosts TrashListFragment with the deleted (status -1) bookings and clients.
 * A row opens its item read-only (requests 20 and 12 come back here); the list is loaded again
 * then, so a restored item leaves it.
 */
public class TrashListActivity extends GnomActionBarActivity {

    private TrashListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setTitle(R.string.trash);

        listFragment = (TrashListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (listFragment == null) {
            listFragment = new TrashListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, listFragment).commitNow();
        }
        listFragment.loadData(TrashListActivity::getDeletedItems);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        listFragment.loadData(TrashListActivity::getDeletedItems);
    }

    /**
     * Newest deleted bookings first (of the current employee, as the calendar filters them), then
     * the deleted clients by name.
     */
    private static List<IEntity> getDeletedItems() {
        List<IEntity> result = new ArrayList<>();
        result.addAll(BookingDA.getInstance().getBookingsByStatus(null, BookingSynchEntity.STATUS_DELETED, Long.MAX_VALUE, 0));
        result.addAll(new ClientServices().getArchivedList());
        return result;
    }
}
