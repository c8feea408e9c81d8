/*
 * A page of the client editing screen that lists recent calls with the client, drawn from the
 * phone's call log through PhoneUtils for all of the client's numbers. As on the events page,
 * loading waits until the page is both started and visible, and runs only while the list holds no
 * calls yet. The list fragment is given this page's loadData as the source it calls to fetch
 * records. The host must be a ClientEditActivity, which supplies the client.
 */
package guru.gnom_dev.ui.activities.clients;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.fragments.GnomFragment;
import guru.gnom_dev.ui.fragments.LastCallsListFragment;

import java.util.List;

public class ClientEditLastCallsPageFragment extends GnomFragment {

    private LastCallsListFragment listFragment;

    private ClientSynchEntity currentEntity;

    private boolean isVisibleFragment;
    private boolean isStartedFragment;

    @Override
    public void onStart() {
        super.onStart();
        isStartedFragment = true;
        if (isVisibleFragment) {
            firstLoadData();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clientedit_lastcalls_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listFragment = (LastCallsListFragment) getChildFragmentManager().findFragmentById(R.id.listFragment);
        // Client pictures are turned off because every row belongs to the same client.
        listFragment.setShowClientBitmap(false);

        currentEntity = ((ClientEditActivity) getActivity()).getClient();

        // When the displayed name equals the localized "unknown client" text, the entity's name is
        // set to empty, so the placeholder is not kept as a name.
        if (getActivity().getString(R.string.client_name_unknown).equals(currentEntity.getName(getActivity()))) {
            currentEntity.name = "";

        }

        // The progress bar shows only while the page is off screen and no calls have loaded yet.
        if (listFragment != null && listFragment.getProgressBar() != null && !isVisibleFragment && !listFragment.isHasLastCalsData()) {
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
     * Loads once per empty list; a page that already has call data is not reloaded when it becomes
     * visible again.
     */
    private void firstLoadData() {
        if (listFragment != null && listFragment.isAdded() && !listFragment.isHasLastCalsData()) {
            initToolbar();
        }

    }


    /**
     * Passes loadData as a method reference, so the list fragment decides when to fetch;
     * exceptions are recorded through ErrorServices.
     */
    public void initToolbar() {
        if (listFragment == null)
            return;
        try {

            listFragment.loadData(this::loadData);

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns at most 50 call records matching any of the client's phone numbers.
     */
    private List<AudioRecordEntity> loadData() {
        return PhoneUtils.getLastCallsForContact(getContext(), currentEntity.getAllPhones(), 50, false);
    }
}
