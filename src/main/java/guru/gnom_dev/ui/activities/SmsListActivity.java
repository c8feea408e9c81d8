/*
 * Shows SMS messages in a selectable list fragment, in one of two modes. When started with a
 * statistics item, it lists the sent messages in that item's date range and offers an export.
 * Otherwise a title spinner switches between one client's sent, queued, planned and failed
 * messages. Every load goes through the fragment's loadData callback into loadData(int), which
 * caches the list in dataSource for the export. Fragment selection changes drive the home icon and
 * the delete item through updateMenu, clicks are dispatched by loadType, and any activity that
 * returns a result triggers a reload.
 */
package guru.gnom_dev.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.db.SmsDA;
import guru.gnom_dev.db.SmsStackDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SmsEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientDateEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsActivity;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;
import guru.gnom_dev.ui.fragments.SmsListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmsListActivity extends GnomActionBarActivity {

    private static final int MENU_SHOW_EVENT_ITEM = 0;
    private static final int MENU_SEND_SMS_ITEM = 1;
    private static final int MENU_DELETE_SMS_ITEM = 2;

    /**
     * These values double as spinner positions: onCreate inserts the labels at these indices, and
     * onTitleSpinnerItemSelected copies the position straight into loadType, so both must keep the
     * same order.
     */
    private static final int LOAD_TYPE_SENT = 0;
    private static final int LOAD_TYPE_TO_SEND_FOR_CLIENT = 1;
    private static final int LOAD_TYPE_PLANNED = 2;
    private static final int LOAD_TYPE_ERROR = 3;
    /**
     * Request code for the client editor; onActivityResult reloads for any request code, so this
     * value is not checked anywhere.
     */
    private static final int EDIT_CLIENT = 100;
    private SmsListFragment listFragment;
    private int loadType;
    /**
     * True while the home button shows the all-selected checkbox. It is toggled by
     * onHomeBtnPressed and reset when the spinner changes.
     */
    private boolean selectedAll;
    private MenuItem sendMenuItem;
    private MenuItem deleteMenuItem;

    private ClientSynchEntity currentClient = null;
    private StatisticsSynchEntity statisticsItem;

    /**
     * Last list produced by loadData, which doExport reads. It stays null until the first load, or
     * when a DA query returns null.
     */
    private List<SmsEntity> dataSource = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_list);

        // Both extras are optional. A null currentClient is passed as-is to the per-client DA
        // queries, and a non-null statisticsItem switches the activity to statistics mode.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            currentClient = b.getParcelable("client");
            statisticsItem = (StatisticsSynchEntity) b.get("statisticsItem");
        }

        listFragment = (SmsListFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);
        listFragment.setOnSelectionChangedListener(new SmsListFragment.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int itemPosition) {
                SmsEntity item = listFragment.getItem(itemPosition);
                // The flag survives only if it was already true, the changed item is still
                // selected and something is selected. Unselecting any single row therefore drops
                // the all-selected state.
                selectedAll = item != null && item.getSelected() && selectedAll && listFragment.hasSelected();
                updateMenu();
            }

            @Override
            public void onItemClicked(int position) {
                SmsEntity item = listFragment.getItem(position);
                if (item != null) {
                    // Failed rows open an action menu, planned rows open their event or client
                    // date, and sent or queued rows open the client editor.
                    switch (loadType) {
                        case LOAD_TYPE_ERROR:
                            failedSMSClick(item, position);
                            break;
                        case LOAD_TYPE_PLANNED:
                            plannedSMSClick(item);
                            break;
                        case LOAD_TYPE_SENT:
                        case LOAD_TYPE_TO_SEND_FOR_CLIENT:
                            startClientEdit(item.getClient(), EDIT_CLIENT);
                            break;
                    }
                }
            }

            @Override
            public void onItemLongClick(int position) {
                SmsEntity item = listFragment.getItem(position);
                // Only the failed list reacts to a long press, showing the same action menu as a
                // tap.
                if (loadType == LOAD_TYPE_ERROR)
                    failedSMSClick(item, position);
            }
        });

        // Statistics mode has a fixed title and no spinner, so the load starts here with
        // LOAD_TYPE_SENT. In spinner mode, loading happens in onTitleSpinnerItemSelected.
        if (statisticsItem != null) {
            setTitle(R.string.sent_sms);
        } else {
            List<Object> list = new ArrayList<>();
            // Each add inserts at an index equal to the current list size (0, 1, 2, 3), so it
            // behaves like an append and the labels line up with the LOAD_TYPE values.
            list.add(LOAD_TYPE_SENT, getString(R.string.sent_sms));
            list.add(LOAD_TYPE_TO_SEND_FOR_CLIENT, getString(R.string.sms_to_send));
            list.add(LOAD_TYPE_PLANNED, getString(R.string.planned_sms));
            list.add(LOAD_TYPE_ERROR, getString(R.string.failed_sms));
            setTitleSpinner(list);
        }
        if (statisticsItem != null)
            listFragment.loadData(() -> loadData(LOAD_TYPE_SENT));

        // The SMS-on-new-device info is shown only when SEND_SMS is already usable. Otherwise the
        // permission request is issued inside the helper instead.
        if (showAskForPermissionsDialog()) {
            MainActivityUserMessages.showInfoForSmsOnNewDeviceIgnoreFlag(this);
        }
    }

    /**
     * Returns true below API 23, where runtime permissions do not exist, or when SEND_SMS is
     * granted. When it is not granted, it asks for it and returns false.
     */
    private boolean showAskForPermissionsDialog() {
        boolean result;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            int selfPermSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
            result = selfPermSMS == PackageManager.PERMISSION_GRANTED;
            if (!result) {
                ensureHavePermission(new String[] { Manifest.permission.SEND_SMS }, R.string.extra_permission_required4, 0,null,null);
            }
        }
        return result;
    }

    @Override
    protected void onTitleSpinnerItemSelected(Object item, int position) {
        super.onTitleSpinnerItemSelected(item, position);
        loadType = position;
        // Starts the new list with the home toggle cleared, before the reload replaces the rows.
        selectedAll = false;
        listFragment.loadData(() -> loadData(loadType));
        // Both dialog callbacks store 1 under this key; the negative one also opens the
        // notification settings screen. The dialog appears each time the planned list is chosen on
        // a device that cannot send SMS automatically.
        final String paramNewDeviceSmsTask="INFO_ABOUT_SMS_DEVICE_SHOWN";
        if (loadType == LOAD_TYPE_PLANNED && !PhoneUtils.canSendAutoSMSFromThisDevice()) {
            UserDialog userDialog = new UserDialog();
            userDialog.show(this, UserDialog.GNOM_EXPRESSION_HI, new String[]{getString(R.string.setup_title), null, getString(R.string.ok)},
                    getString(R.string.new_device_setup_sms),
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object par) {
                            ExtendedPreferences.putInt(paramNewDeviceSmsTask,1);
                        }

                        @Override
                        public void onNegativeClick(Object par) {
                            ExtendedPreferences.putInt(paramNewDeviceSmsTask,1);
                            startActivity(new Intent(SmsListActivity.this, PreferenceNotificationsActivity.class));
                        }
                    } , true);
        }
        // After a switch, nothing is selected: the home icon goes back to the arrow and both
        // actions are hidden. The null checks cover a selection callback arriving before the menu
        // has been created.
        updateHomeAction(false);
        if(deleteMenuItem != null) deleteMenuItem.setVisible(false);
        if(sendMenuItem != null) sendMenuItem.setVisible(false);
    }

    @Override
    protected void onDestroy() {
        currentClient = null;
        statisticsItem = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The client editor, event screen and client date editor can all change what is listed, so
        // the current list is reloaded after any of them returns. The guard covers a result
        // arriving without a fragment.
        if(listFragment != null)
            listFragment.loadData(() -> loadData(loadType));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are merged into one menu. The export submenu is visible only in
        // statistics mode, and the delete and send items are kept for updateMenu to toggle.
        getMenuInflater().inflate(R.menu.activitty_sms_list, menu);
        getMenuInflater().inflate(R.menu.activity_question, menu);
        MenuItem moreForStatistics = menu.findItem(R.id.moreForStatistics);
        moreForStatistics.setVisible(this.statisticsItem != null);

        deleteMenuItem = menu.findItem(R.id.action_delete_sms);
        sendMenuItem = menu.findItem(R.id.action_send_sms);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints the send icon white each time the menu is prepared.
        if(sendMenuItem != null)
            DrawableCompat.setTint(sendMenuItem.getIcon(), ContextCompat.getColor(this, R.color.text_color_white));

        // updateMenu dereferences the captured menu items, so it is called here after
        // onCreateOptionsMenu has filled them.
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if(!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        switch(item.getItemId()) {
            case R.id.action_delete_sms:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.ensure_sms_delete_message);
                dialog.setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.cancel());
                // The fragment hands each selected id to deleteSms, which picks the table
                // according to the current loadType.
                dialog.setPositiveButton(R.string.yes, (dialog12, which) -> {
                    listFragment.deleteSelected((id) -> SmsListActivity.this.deleteSms((String) id));
                    dialog12.cancel();
                });
                dialog.show();
                break;
            case R.id.export_to_file: doExport(); break;
            case R.id.action_question: WebViewActivity.start(this, HelpActivity.SMS_ISSUES_PAGE); break;

        }

        // Every item, handled or not, is still passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Works only in statistics mode with at least one loaded row. The export runs on a worker
     * thread behind a cancelable progress dialog, and the result is shown back on the UI thread.
     */
    private void doExport() {

        if (statisticsItem == null)
            return;

        if (dataSource == null || dataSource.size() == 0)
            return;

        final ProgressDialog synchServerProgress;
        synchServerProgress = ProgressDialog.show(this, "", getString(R.string.load_data_from_server_progress),
                true, true);

        (new Thread(() -> {
            String fileName = null;

            try {
                // A local copy keeps the item for the share callback even if onDestroy clears the
                // field while the thread is still running.
                StatisticsSynchEntity finalStatItem = statisticsItem;
                fileName = ExportUtils.doExcelExport(this, dataSource, finalStatItem, filePath ->
                        ExportUtils.sendResult(this, (String) filePath, finalStatItem.title, new ArrayList<String>() {})
                );
            } finally {
                // Running in finally means the dialog is dismissed even if the export throws. In
                // that case fileName stays null and no snackbar is shown.
                String finalFileName = fileName;
                runOnUiThread(() -> {
                    try {
                        // An IllegalArgumentException from dismissing or showing here is ignored;
                        // any other exception is logged through ErrorServices.
                        synchServerProgress.dismiss();

                        if(!TextUtils.isEmpty(finalFileName))
                            GUIUtils.makeSnack(listFragment.getView(), finalFileName, Snackbar.LENGTH_LONG).show();
                    } catch (IllegalArgumentException ex) {
                        // ok
                    } catch(Exception ex) {
                        ErrorServices.save(ex);
                    }
                });
            }
        })).start();

    }

    /**
     * Queued messages are stored through SmsStackDA; sent, failed and planned ids go to SmsDA.
     */
    final void deleteSms(String id) {
        if (loadType == LOAD_TYPE_TO_SEND_FOR_CLIENT) {
            SmsStackDA.getInstance().delete(id);
        } else {
            SmsDA.getInstance().deleteSms(id);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onHomeBtnPressed(MenuItem item) {
        // Below Lollipop, the home button keeps its default behaviour and never acts as a
        // select-all toggle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return super.onHomeBtnPressed(item);
        }

        // With nothing selected, home behaves as back. Otherwise it flips between select-all and
        // unselect-all. For example, with 2 of 5 rows selected and the flag false, one press
        // selects all 5 and shows the active checkbox, and the next press clears every row.
        // Returning false stops the default up navigation.
        boolean showActions = listFragment != null && listFragment.hasSelected();
        if(!showActions)
            return super.onHomeBtnPressed(item);

        selectedAll = !selectedAll;
        Drawable upArrow = ContextCompat.getDrawable(this, selectedAll ? R.drawable.vector_checkbox_active : R.drawable.icon_arrow_left);
        upArrow.setColorFilter(ContextCompat.getColor(SmsListActivity.this, R.color.button_ok_textcolor), PorterDuff.Mode.SRC_ATOP);
        if (selectedAll) {
            listFragment.selectAll();
        } else {
            listFragment.unselectAll();
        }
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Recomputes the icon and the delete visibility from the new selection; it ends up with
        // the same icon as the one set just above.
        updateMenu();

        return false;
    }

    /**
     * Delete is visible exactly when something is selected, and send is always hidden.
     */
    private void updateMenu() {
        boolean canDelete = listFragment != null && listFragment.hasSelected();
        updateHomeAction(canDelete);

        deleteMenuItem.setVisible(canDelete);

        sendMenuItem.setVisible(false);
    }

    private void updateHomeAction(boolean canDelete) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Picks one of three icons: the back arrow when nothing is selected, an empty checkbox
            // when some rows are selected, and the active checkbox when selectedAll is set.
            Drawable upArrow = canDelete ? ContextCompat.getDrawable(this, selectedAll ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox) : ContextCompat.getDrawable(this, R.drawable.icon_arrow_left);
            upArrow.setColorFilter(ContextCompat.getColor(SmsListActivity.this, R.color.button_ok_textcolor), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
    }

    private void startClientEdit(ClientSynchEntity client, int editCode) {
        Intent intent = new Intent(this, ClientEditActivity.class);
        intent.putExtra("client", client);
        startActivityForResult(intent, editCode);
    }

    /**
     * In statistics mode, loadType is ignored and the last-SMS pack within the item's filter range
     * is loaded. The fragment always receives a non-null list, while dataSource may stay null.
     * Selection is turned off only for planned rows, which are built in memory and have no stored
     * id.
     */
    private List<SmsEntity> loadData(int loadType) {
        if (statisticsItem != null) {
            dataSource = SmsDA.getInstance().getPackOfLastSms(statisticsItem.getQueryFilterFrom(), statisticsItem.getQueryFilterTo());
        } else {
            switch (loadType) {
                case LOAD_TYPE_ERROR:
                    dataSource = SmsDA.getInstance().getFailedListForClient(currentClient);
                    break;
                case LOAD_TYPE_PLANNED:
                    dataSource = getPlannedSMS();
                    break;
                case LOAD_TYPE_SENT:
                    dataSource = SmsDA.getInstance().getSentListForClient(currentClient);
                    break;
                case LOAD_TYPE_TO_SEND_FOR_CLIENT:
                    dataSource = SmsStackDA.getInstance().getListForClient(currentClient);
                    break;
            }
        }
        if (listFragment != null) {
            listFragment.setCanSelect(loadType != LOAD_TYPE_PLANNED);
        }
        return dataSource == null ? new ArrayList<>() : dataSource;
    }

    private void sendSms(SmsEntity sms) {
        PhoneUtils.sendSmsSystemActivity(this,sms.phone,sms.message);
    }

    /**
     * Builds the planned list from pending notifications rather than from stored SMS rows. It
     * returns an empty list when this device cannot send SMS automatically.
     */
    private List<SmsEntity> getPlannedSMS() {
        List<SmsEntity> result = new ArrayList<>();

        if(!PhoneUtils.canSendAutoSMSFromThisDevice())
            return result;

        long currentTime = System.currentTimeMillis();

        // look 31 days ahead
        NotificationDA da = NotificationDA.getInstance();
        // 2678400000 ms equals 31 × 86400000, which is the 31-day horizon named above.
        List<NotificationEntity> notifications = da.getNotificationsToExecute(2678400000L + currentTime);

        BookingDA bda = BookingDA.getInstance();
        long todayStart = DateUtils.getDayStart(currentTime);
        for (NotificationEntity ne : notifications) {
            // Only type 2 notifications produce rows; other types are skipped. A booking that no
            // longer exists is skipped too.
            switch (ne.type) {
                // recall SMS notification
                case 2: {
                    BookingSynchEntity be = bda.getEventById(ne.entityId);
                    if (be == null)
                        break;
                    // Each phone and text pair returned for the booking's clients becomes one row
                    // linked back to the booking through bookingId.
                    List<String[]> mc = SendMessageDialog.getSmsResultPhonesAndTexts(be.getAllClientsList(), be, SmsHelper.getSmsRecallText(be, ne.textToSend, todayStart));
                    for (String[] m : mc) {
                        SmsEntity e = new SmsEntity(null, m[1], m[0], ne.entityId, 1, ne.startDt);
                        e.bookingId = ne.entityId;
                        result.add(e);
                    }
                }
                break;
            }
        }
        ClientDatesDA ca = new ClientDatesDA();
        List<ClientDateSynchEntity> clientDates = ca.getNotificationsToExecute(2678400000L + currentTime);
        for (ClientDateSynchEntity date : clientDates) {
            // A client date contributes a row only if it has a send time and getSMSToSend returns
            // a pair. The clientDateId lets plannedSMSClick reopen it.
            if (date.sendSmsDt > 0) {
                Pair<String, String> smsToSend = date.getSMSToSend();
                if (smsToSend != null) {
                    SmsEntity e = new SmsEntity(null, smsToSend.second, smsToSend.first, null, 1, date.sendSmsDt);
                    e.clientDateId = date.getId();
                    result.add(e);
                }
            }
        }
        // Sorts ascending by created. The explicit 1/0/-1 comparison avoids narrowing a long
        // difference to int, which could overflow. For example, created values 500, 200 and 300
        // end up as 200, 300, 500.
        Collections.sort(result, (t1, t2) -> (t1.created > t2.created) ? 1 : ((t1.created == t2.created) ? 0 : -1));
        return result;
    }

    /**
     * Builds an action menu with ids 0 (open event, offered only when the booking still exists), 1
     * (send) and 2 (delete). The chosen id goes to onContextMenuItemSelected along with the row
     * position.
     */
    private void failedSMSClick(final SmsEntity sms, final int position) {
        ArrayList<Pair<Object, String>> menuItems = new ArrayList<>();

        BookingDA bda = BookingDA.getInstance();
        BookingSynchEntity booking = bda.getEventById(sms.bookingId);
        if(booking != null)
            menuItems.add(new Pair(0, getString(R.string.event)));
        menuItems.add(new Pair(1, getString(R.string.send)));
        menuItems.add(new Pair(2, getString(R.string.delete)));
        GUIUtils.showDialogAsContextMenu(this, menuItems, sms, (msg, id) -> onContextMenuItemSelected((SmsEntity) msg, (Integer) id, position));
    }

    /**
     * Id 0 reuses plannedSMSClick to open the event. Id 1 hands the phone and text to the system
     * SMS screen. Id 2 deletes the row from SmsDA and removes it from the fragment at that
     * position without reloading.
     */
    private String onContextMenuItemSelected(SmsEntity msg, int id, final int position) {

        switch (id) {
            case 0:
                plannedSMSClick(msg);
                break;
            case 1:
                sendSms(msg);
                break;
            case 2:
                SmsDA.getInstance().deleteSms(msg.id);
                listFragment.deleteItem(position);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * The two branches are independent: a row with both a booking id and a client date id opens
     * both screens. The client date editor uses request code 1, and its result triggers the reload
     * in onActivityResult.
     */
    private void plannedSMSClick(final SmsEntity sms) {
        if (!TextUtils.isEmpty(sms.bookingId)) {
            BookingDA dba = BookingDA.getInstance();
            BookingSynchEntity booking = dba.getEventById(sms.bookingId);
            if (booking != null) {
                EventActivity.openForEvent(this, booking);
            }
        }
        if (!TextUtils.isEmpty(sms.clientDateId)) {
            ClientDatesDA cda = ClientDatesDA.getInstance();
            ClientDateSynchEntity cd = cda.getById(sms.clientDateId);
            if (cd != null) {
                Intent activity = new Intent(this, ClientDateEditActivity.class);
                activity.putExtra("entity", cd);
                startActivityForResult(activity, 1);
            }
        }
    }

}
