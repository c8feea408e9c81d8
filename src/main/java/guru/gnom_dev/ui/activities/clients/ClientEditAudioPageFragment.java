/*
 * Lists the current client's audio recordings in a child list fragment and drives the action-bar
 * menu that acts on the selected records. After the view is created, the client is read from the
 * hosting ClientEditActivity, and loadData is handed to the list fragment. loadData scans the
 * recordings directory, keeps files whose parsed phone appears inside the client's phone, and
 * sorts them. Selection callbacks from the list update the selectedAll flag and then call
 * updateMenu, which toggles the delete, share and copy items and swaps the home indicator icon.
 * The list fragment carries out the delete, share and copy actions itself.
 */
package guru.gnom_dev.ui.activities.clients;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.AudioRecordUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.fragments.AudioRecordsListFragment;
import guru.gnom_dev.ui.fragments.GnomFragment;
import guru.gnom_dev.ui.fragments.ICheckableListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientEditAudioPageFragment
    extends GnomFragment implements IClientEditCheckableListPage {

    private AudioRecordsListFragment listFragment;

    private MenuItem deleteRecordsItem;
    private MenuItem shareRecordsItem;
    private MenuItem copyRecordsItem;
    private MenuItem settingsMenuItem;
    private MenuItem searchMenuItem;

    /**
     * Only selectAll sets this to true; unselectAll clears it, and a selection change in the list
     * can also clear it.
     */
    private boolean selectedAll;

    private ClientSynchEntity currentEntity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clientedit_audio_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listFragment = (AudioRecordsListFragment)getChildFragmentManager().findFragmentById(R.id.listFragment);
        listFragment.setShowClientBitmap(false);

        listFragment.setOnSelectionChangedListener(new AudioRecordsListFragment.OnSelectionChangedListener() {
            @Override
            public void onItemClicked(int index) {

            }

            @Override
            public void onSelectionChanged(int index) {
                AudioRecordEntity entity = listFragment.getItem(index);

                // This can keep selectedAll true but never turn it on. It stays true only when the
                // changed item exists, is now selected and the list still has a selection, so
                // unselecting any single record clears it.
                selectedAll = entity != null && entity.getSelected() && selectedAll && listFragment.hasSelected();

                updateMenu();
            }
        });

        currentEntity = ((ClientEditActivity)getActivity()).getClient();

        // a client without a real name gets no records loaded
        if (getActivity().getString(R.string.client_name_unknown).equals(currentEntity.getName(getActivity()))) {
            // When the name equals the unknown-client placeholder, the name field is blanked and
            // loadData is never passed to the list.
            currentEntity.name = "";
        } else {
            listFragment.loadData(this::loadData);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items already in the menu, so only this fragment's inflated items remain.
        menu.clear();

        inflater.inflate(R.menu.activitty_audio_records, menu);

        deleteRecordsItem = menu.findItem(R.id.action_delete_records);
        shareRecordsItem = menu.findItem(R.id.action_share_records);
        copyRecordsItem = menu.findItem(R.id.action_copy_records);

        settingsMenuItem = menu.findItem(R.id.action_settings);
        searchMenuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Share and copy are hidden here, but updateMenu at the end sets them again from the
        // current selection, so only settings and search are sure to stay hidden.
        if (settingsMenuItem != null)
            settingsMenuItem.setVisible(false);

        if (searchMenuItem != null)
            searchMenuItem.setVisible(false);

        if (shareRecordsItem != null)
            shareRecordsItem.setVisible(false);

        if (copyRecordsItem != null)
            copyRecordsItem.setVisible(false);

        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_delete_records:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.ensure_audio_record_delete_message);
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                });
                // Records are deleted only after the user confirms; cancelling just dismisses the
                // dialog.
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    listFragment.deleteSelected();
                    dialog.cancel();
                });

                builder.show();

                break;

            case R.id.action_share_records:
                listFragment.shareSelected();

                break;

            case R.id.action_copy_records:
                listFragment.copySelected();

                break;
        }

        // Every branch reaches this line, so the superclass result is returned even for the ids
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    private List<AudioRecordEntity> loadData() {
        List<AudioRecordEntity> result = new ArrayList<>();

        String path = ExportUtils.getPathToAudioRecords(getContext());

        File file = new File(path);
        FilenameFilter filter = (dir, name) -> {
            return AudioRecordUtils.extFilter(name);
        };
        // listFiles returns null when the path is not a readable directory, and an empty list is
        // returned in that case.
        File[] files = file.listFiles(filter);

        if (files == null)
            return result;

        for (File recordFile : files) {
            // A file whose name cannot be parsed yields null and is skipped.
            AudioRecordEntity record = AudioRecordUtils.ParseFileName(recordFile);

            if (record == null)
                continue;

            // This is a substring test. For example, a client phone "+15551234" matches a record
            // phone "5551234".
            if (this.currentEntity.getPhone().contains(record.getPhone())) {
                record.setClient(this.currentEntity);
                result.add(record);
            }
        }

        // newest records first
        Collections.sort(result, (entity1, entity2) -> {
            long d1 = entity1.getDate();
            long d2 = entity2.getDate();

            // For d1=200 and d2=100 this returns -1, so the record with the later date sorts
            // first. Equal dates keep their relative order, because Collections.sort is stable.
            return d1 > d2 ? -1 : d1 == d2 ? 0 : 1;
        });

        return result;
    }

    @Override
    public void updateMenu() {
        // The three menu fields are used without null checks, so onCreateOptionsMenu must have run
        // before this method is called.
        boolean option_visible = listFragment != null && listFragment.hasSelected();

        deleteRecordsItem.setVisible(option_visible);
        shareRecordsItem.setVisible(option_visible);
        copyRecordsItem.setVisible(option_visible);

        GnomActionBarActivity activity = (GnomActionBarActivity) getActivity();

        // While records are selected, the home icon is a checkbox, shown checked when selectedAll
        // is true. With no selection, it is a back arrow.
        Drawable icon = option_visible ? ContextCompat.getDrawable(activity, selectedAll ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox) :
                ContextCompat.getDrawable(activity, R.drawable.icon_arrow_left);

        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        icon.mutate();
        icon.setColorFilter(ContextCompat.getColor(activity, R.color.btn_green_txt), PorterDuff.Mode.SRC_ATOP);

        activity.getSupportActionBar().setHomeAsUpIndicator(null);
        activity.getSupportActionBar().setHomeAsUpIndicator(icon);
    }

    @Override
    public ICheckableListFragment getListFragment() {
        return listFragment;
    }

    @Override
    public boolean getSelectedAll() {
        return selectedAll;
    }

    @Override
    public void selectAll() {
        // Only the flag changes here; neither the list items nor the menu are touched.
        selectedAll = true;
    }

    @Override
    public void unselectAll() {
        selectedAll = false;
    }
}
