/*
 * Shows the call recordings found on storage, newest first, each matched to a client by phone
 * number. The user can select several to delete, share or copy, or tap one to open its client.
 * onCreate wires the list fragment's selection callbacks and builds the search helper; it loads
 * the list only when call recording is allowed and read-storage permission is granted. Selection
 * changes drive updateMenu, which swaps the bulk-action items for search and settings and replaces
 * the back arrow with a checkbox that toggles select-all. Searching replaces the list with entries
 * built from matching clients.
 */
package guru.gnom_dev.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.AudioRecordUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.misc.ListSearchHelper;
import guru.gnom_dev.ui.activities.settings.PreferenceRecordPhoneCallsActivity;
import guru.gnom_dev.ui.fragments.AudioRecordsListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AudioRecordsActivity extends GnomActionBarActivity {

    /**
     * True while select-all is on from the home button; cleared as soon as a selection change
     * breaks it.
     */
    private boolean selectedAll;
    /**
     * Cached in onCreateOptionsMenu. updateMenu dereferences these, so it needs the menu to exist.
     */
    private MenuItem deleteRecordsItem;
    private MenuItem copyRecordsItem;
    private MenuItem shareRecordsItem;
    private MenuItem searchMenuItem;
    private MenuItem settingsMenuItem;

    private AudioRecordsListFragment listFragment;
    private ListSearchHelper listSearchHelper;

    /**
     * Request code used when opening the client edit screen.
     */
    private static final int EDIT_CLIENT = 100;
    private static final int MIN_SYMBOLS_TO_SEARCH = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_records);

        listFragment = (AudioRecordsListFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);
        listFragment.setOnSelectionChangedListener(new AudioRecordsListFragment.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int index) {

                AudioRecordEntity record = listFragment.getItem(index);

                // Select-all stays on only if it was already on, the changed item is still
                // selected and something remains selected. For example, unchecking one item of a
                // fully selected list turns it off, and the home icon falls back to the empty
                // checkbox.
                selectedAll = record != null && record.getSelected() && selectedAll && listFragment.hasSelected();

                updateMenu();
            }

            @Override
            public void onItemClicked(int index) {
                AudioRecordEntity record = listFragment.getItem(index);
                if (record != null) {
                    // Opens the client matched to the recording, which may be a placeholder built
                    // for an unknown number.
                    startClientEdit(record.getClient(), EDIT_CLIENT);
                }
            }
        });
        initForm();
        // Recordings are read from storage only after this permission is granted, and only when
        // call recording is allowed.
        if (PaymentLogic.canUseCallRecording(this))
            ensureHavePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, R.string.extra_permission_required5, 0,
                    a -> {
                        listFragment.loadData(this::getAudioRecords);
                    }, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the listener stops the fragment from holding the anonymous callback, which
        // references this activity, after destruction.
        if (listFragment != null)
            listFragment.setOnSelectionChangedListener(null);
    }

    private void startClientEdit(ClientSynchEntity client, int requestCode) {
        Intent i = new Intent(this, ClientEditActivity.class);
        i.putExtra("client", client);
        startActivityForResult(i, requestCode);
    }

    private void initForm() {

        if (titleTextView != null)
            titleTextView.setMaxLines(1);
        setTitle(R.string.audio_records);

        // Search text goes to fetchCompatibleData; closing the search field reloads the full
        // recordings list from storage.
        listSearchHelper = new ListSearchHelper(this, MIN_SYMBOLS_TO_SEARCH) {
            @Override
            public void onSearch(String text) {
                listFragment.doSearch(text, AudioRecordsActivity.this::fetchCompatibleData);
            }

            @Override
            public void onSearchFieldShow(boolean show) {
                super.onSearchFieldShow(show);

                if (!show)
                    listFragment.loadData(AudioRecordsActivity.this::getAudioRecords);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activitty_audio_records, menu);

        deleteRecordsItem = menu.findItem(R.id.action_delete_records);
        copyRecordsItem = menu.findItem(R.id.action_copy_records);
        shareRecordsItem = menu.findItem(R.id.action_share_records);
        searchMenuItem = menu.findItem(R.id.action_search);
        settingsMenuItem = menu.findItem(R.id.action_settings);

        listSearchHelper.init(menu, 1000);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Tints the share, settings and copy icons white. Share and settings are set hidden on
        // Android N and later and copy below Lollipop; updateMenu then applies the selection-based
        // visibility.
        MenuItem shareRecordsItem = menu.findItem(R.id.action_share_records);

        if (shareRecordsItem != null) {
            DrawableCompat.setTint(shareRecordsItem.getIcon(), ContextCompat.getColor(this, R.color.text_color_white));
            DrawableCompat.setTint(settingsMenuItem.getIcon(), ContextCompat.getColor(this, R.color.text_color_white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareRecordsItem.setVisible(false);
                settingsMenuItem.setVisible(false);
            }
        }

        MenuItem copyRecordsItem = menu.findItem(R.id.action_copy_records);

        if (copyRecordsItem != null) {
            DrawableCompat.setTint(copyRecordsItem.getIcon(), ContextCompat.getColor(this, R.color.text_color_white));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                copyRecordsItem.setVisible(false);
        }

        updateMenu();

        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void copySelected() {
        if (listFragment != null)
            listFragment.copySelected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When canProcessMenuClick refuses, the click goes to the base handler with no action
        // here.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.action_delete_records:
                // Deletion is confirmed in a dialog; only its positive button deletes the selected
                // records.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ensure_audio_record_delete_message);

                // Set up the buttons
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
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
                copySelected();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, PreferenceRecordPhoneCallsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateMenu() {

        // With nothing selected, delete, copy and share are hidden and search and settings are
        // shown; any selection reverses this. Copy is toggled only on Lollipop and later.
        boolean hasSelected = listFragment != null && listFragment.hasSelected();

        deleteRecordsItem.setVisible(hasSelected);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            copyRecordsItem.setVisible(hasSelected);

        shareRecordsItem.setVisible(hasSelected);
        searchMenuItem.setVisible(!hasSelected);
        settingsMenuItem.setVisible(!hasSelected);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Back arrow with no selection, filled checkbox when select-all is on, empty checkbox
            // otherwise. mutate keeps the color filter from affecting other users of the same
            // drawable.
            Drawable homeBtnIcon = hasSelected ?
                    (selectedAll ? ContextCompat.getDrawable(this, R.drawable.vector_checkbox_active) : ContextCompat.getDrawable(this, R.drawable.vector_checkbox)) :
                    ContextCompat.getDrawable(this, R.drawable.icon_arrow_left);

            homeBtnIcon.mutate();
            homeBtnIcon.setColorFilter(ContextCompat.getColor(this, R.color.button_ok_textcolor), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(homeBtnIcon);
        }
    }

    @Override
    public boolean onHomeBtnPressed(MenuItem item) {

        boolean hasSelected = listFragment != null && listFragment.hasSelected();

        // With a selection, the home button flips select-all; on Lollipop and later it also
        // selects or clears every item and refreshes the icon and menu. Without a selection the
        // base handling applies.
        if (hasSelected) {
            selectedAll = !selectedAll;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable homeBtnIcon = ContextCompat.getDrawable(this, (selectedAll ? R.drawable.vector_checkbox_active : R.drawable.icon_arrow_left));

                homeBtnIcon.mutate();
                homeBtnIcon.setColorFilter(ContextCompat.getColor(this, R.color.button_ok_textcolor), PorterDuff.Mode.SRC_ATOP);

                if (selectedAll)
                    listFragment.selectAll();
                else
                    listFragment.unselectAll();

                getSupportActionBar().setHomeAsUpIndicator(homeBtnIcon);
                updateMenu();
            }
            return false;
        } else
            return super.onHomeBtnPressed(item);
    }

    private List<AudioRecordEntity> getAudioRecords() {

        List<AudioRecordEntity> result = new ArrayList<>();

        // Only files that pass the extension filter and whose names parse into a record are kept.
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list.
        File directory = new File(ExportUtils.getPathToAudioRecords(this));

        try {
            File[] list = directory.listFiles((dir, name) -> AudioRecordUtils.extFilter(name));

            if (list == null)
                return result;

            for (File file : list) {
                AudioRecordEntity record = AudioRecordUtils.ParseFileName(file);
                if (record != null) {
                    // The phone from the file name is normalized before lookup. With no matching
                    // client, a placeholder with the unknown-client name and the raw phone is
                    // attached, so every record has a client.
                    ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(PhoneUtils.correctPhoneNumber(record.getPhone()));
                    if (client == null) {
                        client = new ClientSynchEntity();
                        client.name = getString(R.string.client_name_unknown);
                        client.phone = record.getPhone();
                    }
                    record.setClient(client);
                    result.add(record);
                }
            }

            // Sorts by date descending: for dates 200 and 100 the comparator returns -1 and puts
            // 200 first.
            Collections.sort(result, (e1, e2) -> {
                long f1 = e1.getDate();
                long f2 = e2.getDate();
                return f1 > f2 ? -1 : f1 == f2 ? 0 : 1;
            });

        } catch (Exception e) {
            // The exception is saved and whatever was collected so far is returned, unsorted if it
            // came before sorting.
            ErrorServices.save(e);
        }

        return result;
    }

    /**
     * Builds search results from clients whose data matches the text, each wrapped in a record
     * with fixed values and the current time rather than a real file. Empty text or a lookup
     * failure returns null; otherwise the search text is tracked.
     */
    private List<AudioRecordEntity> fetchCompatibleData(String text) {

        if (TextUtils.isEmpty(text))
            return null;

        HashMap<String, String> map = new HashMap<>();
        map.put("Search", text);
        map.put("type", "all");

        ClientsDA da = ClientsDA.getInstance();

        List<AudioRecordEntity> list = new ArrayList<>();

        try {
            for (ClientSynchEntity client : da.getClientsByRawText(text, 0, false))
                list.add(new AudioRecordEntity(client, 100L, System.currentTimeMillis(), true, "record.3gpp"));

        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }

        TrackUtils.onAction(this, "fetchCompatible", map);

        return list;
    }
}
