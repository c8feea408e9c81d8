/*
 * A page of the client editing screen that lists the client's bookings in an embedded events list
 * and opens a tapped booking in EventActivity. Loading waits until the page is both started and
 * visible to the user: onStart and setUserVisibleHint each set their own flag and call
 * firstLoadData once the other flag is already set. firstLoadData loads only while the list has no
 * events yet. Coming back from an opened event with RESULT_OK reloads the list. The host activity
 * must be a ClientEditActivity, which supplies the client and the id of the event the screen was
 * opened from.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;
import guru.gnom_dev.ui.fragments.EventsListFragment;
import guru.gnom_dev.ui.fragments.GnomFragment;
import guru.gnom_dev.ui.fragments.IPagedFragment;

import java.util.ArrayList;

public class ClientEditEventsPageFragment extends GnomFragment implements IPagedFragment {

    /**
     * Request code given to startActivityForResult and checked in onActivityResult, so only
     * results from opened events trigger a reload.
     */
    static final int OPEN_EVENT = 12;
    private EventsListFragment listFragment;
    private ClientSynchEntity currentEntity;

    /**
     * Set by setUserVisibleHint; together with isStartedFragment it decides when the first load
     * may run.
     */
    private boolean isVisibleFragment;
    private boolean isStartedFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        isStartedFragment = true;
        if (isVisibleFragment) {
            firstLoadData();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clientedit_events_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the host activity, so the page only works inside ClientEditActivity; any other
        // host throws ClassCastException here.
        currentEntity = ((ClientEditActivity) getActivity()).getClient();

        listFragment = (EventsListFragment) getChildFragmentManager().findFragmentById(R.id.listFragment);
        // The list is tied to the client before any load, so the bookings it fetches belong to
        // this client.
        listFragment.currentClient = currentEntity;
        listFragment.setOnItemClickListener(new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position, MotionEvent e) {
                BookingSynchEntity entity = listFragment.getItem(position);
                // Rows without a booking or booking id are ignored and open nothing.
                if (entity == null || entity.id == null)
                    return;

                ((ClientEditActivity) getActivity()).formToEntity();
                Intent intent = new Intent(getContext(), EventActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("booking", entity);
                intent.putExtra("bookingBundle", bundle);

                String eventid = ((ClientEditActivity) getActivity()).getOpenFromEventId();
                // The booking the client screen was opened from opens read-only ("readOnly" =
                // "1"); any other booking opens editable.
                if (TextUtils.equals(entity.id, eventid))
                    intent.putExtra("readOnly", "1");

                startActivityForResult(intent, OPEN_EVENT);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        // While the page is still off screen, the list shows its progress bar so a pending load is
        // visible when the user swipes to it.
        if (listFragment != null && listFragment.getProgressBar() != null && !isVisibleFragment) {
            listFragment.getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisibleFragment = isVisibleToUser;
        if (isStartedFragment && isVisibleFragment) {
            firstLoadData();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        isStartedFragment = false;

    }

    /**
     * The isHasEventsData check keeps repeated visibility changes from reloading a list that is
     * already filled; isAdded avoids loading into a detached child.
     */
    private void firstLoadData() {
        if (listFragment != null && listFragment.isAdded() && !listFragment.isHasEventsData()) {
            initToolbar();
        }

    }


    /**
     * Here this only reloads the events list; any exception from loading is recorded through
     * ErrorServices instead of being thrown.
     */
    @Override
    public void initToolbar() {
        if (listFragment == null)
            return;
        try {
            listFragment.loadData();

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other results leave the current list unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == OPEN_EVENT) {
            initToolbar();
        }
    }

    /**
     * Passes the entities on to the list; calls made before onViewCreated are dropped because
     * listFragment is still null.
     */
    public void setMergeArray(ArrayList<ClientSynchEntity> entities) {
        if (listFragment != null)
            listFragment.setMergeArray(entities);

    }
}
