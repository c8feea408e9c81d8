/*
 * Shows client dates (actual, future or passed, picked in the title spinner) in a recycler list.
 * Each row can be set to status 9 or back, opened, deleted, called or sent a message, and several
 * rows can be switched on for one bulk message. onCreate wires the list helper to the row binder
 * and the context-menu callbacks, and the spinner index drives loadData, which swaps the helper's
 * data source. Every status change is saved through updateClientDates and then either refreshes
 * the adapter or reloads the list. currentSelectType remembers the spinner choice, so preference
 * changes, deletions and returns from edit screens reload the same list.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.functions.Action1;

/**
 * Serves as click listener for the row buttons and change listener for the row switches, and both
 * find their entity through view tags set in onGetWishChildView.
 */
public class AllClientsDatesListActivity extends GnomActionBarActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    /**
     * Indexes of the title spinner entries. onTitleSpinnerItemSelected passes the index straight
     * to loadData, so these must match the order in which onCreate adds the titles.
     */
    public static final int SELECT_TYPE_ACTUAL = 0;
    public static final int SELECT_TYPE_FUTURE = 1;
    public static final int SELECT_TYPE_PASSED = 2;

    /**
     * Values handed back through the context-menu callback, being whatever fillContextMenuItems
     * paired with the chosen title.
     */
    private static final int MENU_VALUE_EXECUTE = 1;
    private static final int MENU_VALUE_SHOW = 2;
    private static final int MENU_VALUE_DELETE = 5;

    /**
     * Request codes for startActivityForResult, and onActivityResult reloads the list for either
     * one.
     */
    private static final int CLIENT_DATE_EDIT = 10;
    private static final int CLIENT_EDIT = 11;
    private DraggableRecyclerViewBasedActivityHelper<ClientDateSynchEntity> listViewHelper;
    private ViewHolder holder;
    /**
     * Row colors keyed by templateId, filled lazily by getColorOfItem.
     */
    private HashMap<Integer, Integer> colorMap = new HashMap<>();
    /**
     * Set in onCreateOptionsMenu and made visible only while at least one row switch is on.
     */
    private MenuItem wishAllMenuItem;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    /**
     * Spinner index of the list now shown, reused by every reload.
     */
    private int currentSelectType = SELECT_TYPE_ACTUAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, R.layout.item_task_wish);
        listViewHelper.setUp();
        List<Object> choose = new ArrayList<>();
        choose.add(getString(R.string.actions_title_client_dates_actual));
        choose.add(getString(R.string.actions_title_client_dates_future));
        choose.add(getString(R.string.actions_title_client_dates));
        setTitleSpinner(choose);
        listViewHelper.setContextMenuListener(this::fillContextMenuItems, this::onContextMenuSelected);
        listViewHelper.setOnItemClickListener(this::onItemClick);
        // Dragging and adding rows are turned off, and an empty list shows the no-data hint set
        // below instead of an invitation to add a first entity.
        listViewHelper.setDraggableItems(false);
        listViewHelper.canAddItem(false);
        listViewHelper.setChildViewFactory(this::onGetWishChildView);
        listViewHelper.setInviteUserToAddFirstEntity(false);

        ((TextView) findViewById(R.id.addItemHint)).setText(getString(R.string.no_data_text));

        // The listener is kept in a field so onDestroy can unregister the same instance. It
        // reloads the current list when the CLIENT_DATES_TEMPLATE_CHANGE key changes and the
        // stored value is non-zero, and a zero value causes no reload.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
            if (TextUtils.equals("CLIENT_DATES_TEMPLATE_CHANGE", key)) {
                long changeTime = ExtendedPreferences.getLong("CLIENT_DATES_TEMPLATE_CHANGE", 0L);
                if (changeTime != 0) {
                    loadData(currentSelectType);
                }
            }
        });
        NotificationsHelper.cancelNotification(this, -2147483646);
    }

    @Override
    protected void onDestroy() {
        // The helper is disposed and both references dropped before the base class tears down.
        if (listViewHelper != null) {
            listViewHelper.dispose();
        }
        listViewHelper = null;
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        onSharedPreferenceChangeListener = null;
        super.onDestroy();
    }

    /**
     * Binds one row. A ViewHolder is created once per view and cached under itemHolderTag, then
     * every call rewrites each field, because a recycled view still carries the previous entity's
     * texts, tags and visibility. The entity goes under itemValueTag on the row and on each
     * clickable child so onClick can find it, while the switch uses the wish tag read by
     * onCheckedChanged.
     */
    private View onGetWishChildView(int position, ClientDateSynchEntity entity, View view, Boolean addingItems) {
        if (view.getTag(R.string.itemHolderTag) instanceof AllClientsDatesListActivity.ViewHolder) {
            holder = (AllClientsDatesListActivity.ViewHolder) view.getTag(R.string.itemHolderTag);
        } else {
            holder = new AllClientsDatesListActivity.ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.nameTextView);
            holder.date = (TextView) view.findViewById(R.id.dateTextView);
            holder.title = (TextView) view.findViewById(R.id.titleTextView);
            holder.anniversaryTextView = (TextView) view.findViewById(R.id.anniversaryTextView);
            holder.message = (TextView) view.findViewById(R.id.messageTextView);
            holder.chkBox = (SwitchCompat) view.findViewById(R.id.valueSwitch);
            holder.chkBoxDone = (ImageView) view.findViewById(R.id.checkedImageView);
            holder.callButton = (ImageView) view.findViewById(R.id.callButton);
            holder.sendButton = (ImageView) view.findViewById(R.id.sendButton);
            holder.phone = (TextView) view.findViewById(R.id.phoneTextView);
            view.setTag(R.string.itemHolderTag, holder);
        }
        view.setTag(R.string.itemValueTag, entity);
        // A missing client gives an empty name and phone instead of failing.
        ClientSynchEntity client = entity.getClient();
        holder.name.setText(GUIUtils.getUnderlinedString(client == null ? "" : client.getName(this)));
        holder.name.setTag(R.string.itemValueTag, entity);
        // Rows at status 9 use the description color for name and message and hide the switch,
        // call and send buttons, and every other status shows them.
        holder.name.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, entity.getStatus() != 9 ? R.attr.text_color_subtitle_new : R.attr.fore_color_descr_def)));

        // The difference between these two years drives the anniversary label. With a difference
        // of 10 on a personal date the label shows, and with 7 or 0 it stays hidden.
        int startYear = DateUtils.getYear(entity.startDt);
        int dateYear = DateUtils.getYear(entity.date);

        // round anniversaries (every 5 years) are highlighted for personal dates
        holder.anniversaryTextView.setVisibility(entity.isPersonal && (startYear - dateYear) != 0 && (startYear - dateYear) % 5 == 0 ? View.VISIBLE : View.GONE);
        holder.anniversaryTextView.setText(String.format(getString(R.string.anniversary), DateUtils.getYearsWithSuffix(this, startYear - dateYear, false)));

        holder.message.setText(entity.message);
        holder.message.setTag(R.string.itemValueTag, entity);
        holder.message.setTextColor(ContextCompat.getColor(this, entity.getStatus() != 9 ? R.color.green_link : GUIUtils.getThemeColor(this, R.attr.fore_color_descr_def)));
        holder.date.setText(DateUtils.toShortDateSystemString(entity.startDt));
        holder.title.setText(entity.title);
        holder.title.setTag(R.string.itemValueTag, entity);
        // The listener is removed before setChecked so that restoring a recycled row's switch does
        // not run onCheckedChanged against the tag still holding the previous entity. It is
        // attached again once the tag is updated.
        holder.chkBox.setOnCheckedChangeListener(null);
        holder.chkBox.setChecked(entity._selected);
        holder.chkBox.setTag(R.string.wish, entity);
        holder.chkBox.setVisibility(entity.getStatus() != 9 ? View.VISIBLE : View.GONE);
        holder.chkBoxDone.setImageDrawable(ContextCompat.getDrawable(this, entity.getStatus() == 9 ? R.drawable.check_mark_on : R.drawable.check_mark_off));
        // The done icon is tinted with the per-template color from getColorOfItem.
        GUIUtils.setImageColor(holder.chkBoxDone, getColorOfItem(entity));
        holder.chkBoxDone.setOnClickListener(this);
        holder.chkBoxDone.setTag(R.string.itemValueTag, entity);
        holder.phone.setText(client != null ? client.getSinglePhone() : "");
        holder.chkBox.setOnCheckedChangeListener(this);
        holder.title.setOnClickListener(this);
        holder.message.setOnClickListener(this);
        holder.name.setOnClickListener(this);
        holder.callButton.setVisibility(entity.getStatus() != 9 ? View.VISIBLE : View.GONE);
        holder.callButton.setOnClickListener(this);
        holder.callButton.setTag(R.string.itemValueTag, entity);
        holder.sendButton.setVisibility(entity.getStatus() != 9 ? View.VISIBLE : View.GONE);
        holder.sendButton.setOnClickListener(this);
        holder.sendButton.setTag(R.string.itemValueTag, entity);

        return view;
    }

    /**
     * Returns the cached color for the entity's templateId, computing it from the first entity
     * seen with that id. A transparent color (0) is replaced with opaque white, and later entities
     * with the same templateId get the cached value even if their own color differs.
     */
    private int getColorOfItem(ClientDateSynchEntity entity) {
        Integer color = colorMap.get(entity.templateId);
        if (color == null) {
            color = entity.getColor();
            if (color == Color.TRANSPARENT) {
                color = 0xFFFFFFFF;
            }
            colorMap.put(entity.templateId, color);
        }
        return color;
    }

    /**
     * The first entry's label follows the row's state: status 9 offers not_executed, and any other
     * status offers executed.
     */
    private void fillContextMenuItems(ClientDateSynchEntity wish, ArrayList<Pair<Integer, String>> items) {
        items.add(new Pair<>(MENU_VALUE_EXECUTE, getString(wish.getStatus() == 9 ? R.string.not_executed : R.string.executed)));
        items.add(new Pair<>(MENU_VALUE_SHOW, getString(R.string.show)));
        items.add(new Pair<>(MENU_VALUE_DELETE, getString(R.string.delete)));
    }

    /**
     * Execute toggles status between 9 and 0, saves it and only refreshes the adapter, since the
     * row stays in the list. Delete sets STATUS_DELETED after the user confirms in the dialog,
     * saves it and reloads the current list from the database.
     */
    private void onContextMenuSelected(ClientDateSynchEntity selectedItem, RecyclerListAdapter<ClientDateSynchEntity> adapter, int menuValue) {

        TrackUtils.onAction(this, "ContextMenu", "Val", "" + menuValue);
         switch (menuValue) {
            case MENU_VALUE_EXECUTE:
                selectedItem.setStatus(selectedItem.getStatus() == 9 ? 0 : 9);
                updateClientDates(selectedItem);
                adapter.notifyDataSetChanged();
                TrackUtils.onAction(this, "DoneFromContext");
                break;
            case MENU_VALUE_SHOW:
                Intent clientDateEditIntent = new Intent(this, ClientDateEditActivity.class);
                clientDateEditIntent.putExtra("entity", selectedItem);
                // Comes back through onActivityResult as CLIENT_DATE_EDIT, which reloads the list
                // on RESULT_OK.
                startActivityForResult(clientDateEditIntent, CLIENT_DATE_EDIT);
                break;
            case MENU_VALUE_DELETE:
                new UserDialog().show(AllClientsDatesListActivity.this, UserDialog.GNOM_EXPRESSION_ASK, new String[]{getString(R.string.cancel), null, getString(R.string.ok)}, getString(R.string.delete_client_date), new DialogListener() {

                    @Override
                    public void onPositiveClick(Object dlgValue) {
                        selectedItem.setStatus(ClientDateSynchEntity.STATUS_DELETED);
                        updateClientDates(selectedItem);
                        loadData(currentSelectType);
                        TrackUtils.onAction(this, "DelFromContext");
                    }
                }, true);
                 break;
        }
    }

    @Override
    public void onClick(View v) {
        // The entity comes from the tag set in onGetWishChildView. The done icon toggles status
        // between 9 and 0, saves it and refreshes the adapter.
        ClientDateSynchEntity wish = (ClientDateSynchEntity) v.getTag(R.string.itemValueTag);
        if (v.getId() == R.id.checkedImageView) {
            wish.setStatus(wish.getStatus() != 9 ? 9 : 0);
            updateClientDates(wish);
            listViewHelper.getAdapter().notifyDataSetChanged();
        }

        // Sending is offered only for rows not at status 9. The dialog gets one recipient pair of
        // the row's client and an empty string, plus a message built from the main pipe and the
        // row's message, and only a RESULT_OK close marks the row 9 and saves it.
        if (v.getId() == R.id.sendButton && wish != null) {
            if (wish.getStatus() != 9) {
                SendMessageDialog2 smsDialog = new SendMessageDialog2();
                ClientSynchEntity client = wish.getClient();
                smsDialog.setOnDialogClosed((result) -> {
                    if (result == Activity.RESULT_OK) {
                        wish.setStatus(9);
                        updateClientDates(wish);
                        listViewHelper.getAdapter().notifyDataSetChanged();

                    }
                }).show(this, new ArrayList<>(Collections.singletonList(new Pair<>(client, ""))), (BookingSynchEntity) null, new NotificationEntity.MessageInfo(MessageServices.getMainPipe(), wish.message), (Action1) null);
            }
        } else if (v.getId() == R.id.nameTextView && wish != null) {
            ClientSynchEntity client = wish.getClient();
            // Returns as CLIENT_EDIT, which reloads the list so changed client details show in the
            // rows.
            Intent intent = new Intent(this, ClientEditActivity.class);
            intent.putExtra("client", client);
            startActivityForResult(intent, CLIENT_EDIT);
        } else if (v.getId() == R.id.callButton && wish != null) {
            ClientSynchEntity client = wish.getClient();
            if (client != null) {
                // Dials the client's single phone, and a row without a client does nothing.
                PhoneUtils.makeCall(this, client.getSinglePhone());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the entity's _selected flag in step with its switch and shows the bulk-send item
        // while any row is selected. Checking shows it at once. Unchecking scans the data source,
        // which already holds the new false value, so unchecking the last selected row hides the
        // item and unchecking one of two keeps it.
        ClientDateSynchEntity clientDateEntity = (ClientDateSynchEntity) buttonView.getTag(R.string.wish);
        if (buttonView.getId() == R.id.valueSwitch) {
            boolean valueSet = isChecked;
            clientDateEntity._selected = isChecked;
            if (!isChecked) {
                for (ClientDateSynchEntity client : listViewHelper.getDataSource()) {
                    valueSet |= client._selected;
                }
            }
            wishAllMenuItem.setVisible(valueSet);
        }
    }

    /**
     * Index 0 loads actual dates, 1 future and 2 passed, and any other index passes null to the
     * helper.
     */
    private void loadData(int i) {
        List<ClientDateSynchEntity> dates = null;
        if (i == SELECT_TYPE_ACTUAL) {
            dates = new ClientDatesDA().getActualClientsDates(true);
        } else if (i == SELECT_TYPE_FUTURE) {
            dates = new ClientDatesDA().getFutureClientsDates();
        } else if (i == SELECT_TYPE_PASSED) {
            dates = new ClientDatesDA().getOldClientsDates();
        }
        listViewHelper.setDataSource(dates);
    }

    @Override
    protected void onTitleSpinnerItemSelected(Object selectedItem, int selectedItemIndex) {
        super.onTitleSpinnerItemSelected(selectedItem, selectedItemIndex);
        // Stored before loading so that later reloads use the same list.
        currentSelectType = selectedItemIndex;
        loadData(selectedItemIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_client_dates, menu);
        wishAllMenuItem = menu.findItem(R.id.action_wish_all);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bulk-send item is handled here only when canProcessMenuClick returns true, and
        // everything else goes to the base class.
        if (canProcessMenuClick())
            switch (item.getItemId()) {
                case R.id.action_wish_all:
                    sendWishForSelected();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After confirmation, builds one message per selected row whose client exists and has a pipe
     * other than PIPE_NONE, copying the client's pipes onto the message. Those rows are set to
     * status 9 and saved in one batch after the messages are inserted. Selected rows without a
     * client or pipe stay unchanged, and the adapter is refreshed rather than reloaded.
     */
    private void sendWishForSelected() {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.wish_alls_selected);
        adb.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        adb.setPositiveButton(R.string.send_sms, (dialog, id) -> {

            ArrayList<MessageSynchEntity> messagesList = new ArrayList<>();
            List<ClientDateSynchEntity> tasks = new ArrayList<>();

            for (ClientDateSynchEntity clientDate : listViewHelper.getDataSource()) {

                if (clientDate._selected) {
                    ClientSynchEntity client = clientDate.getClient();

                    if (client != null && client.getPipes() != MessageSynchEntity.PIPE_NONE) {

                        MessageSynchEntity message = new MessageSynchEntity(clientDate.message, client, clientDate);
                        message.setPipes(client.getPipes());
                        messagesList.add(message);

                        clientDate.setStatus(9);
                        tasks.add(clientDate);
                    }
                }

            }

            MessageServices.insert(this, messagesList);
            updateClientDates(tasks);

            listViewHelper.getAdapter().notifyDataSetChanged();


        });
        adb.show();
    }

    /**
     * Sets status 9 on each adapter row not already at 9, saves only those rows in one batch, then
     * refreshes the adapter.
     */
    private void setDoneForAll() {
        TrackUtils.onAction(this, "DoneForAll");

        RecyclerListAdapter<ClientDateSynchEntity> a = listViewHelper.getAdapter();
        List<ClientDateSynchEntity> tasks = new ArrayList<>(a.getItemCount());
        for (int i = 0; i < a.getItemCount(); i++) {
            ClientDateSynchEntity item = a.getItem(i);
            if (item.getStatus() != 9) {
                item.setStatus(9);
                tasks.add(item);
            }
        }
        updateClientDates(tasks);


        a.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Records the stop time in preferences under the key ic.
        ExtendedPreferences.setLong("ic", System.currentTimeMillis());
    }

    private void onItemClick(ClientDateSynchEntity clientDateSynchEntity) {

    }

    /**
     * Single and batch save paths, each creating a new ClientDatesServices and calling the
     * matching insertOrUpdate overload.
     */
    private void updateClientDates(ClientDateSynchEntity clientDate) {
        ClientDatesServices clientDatesServices = new ClientDatesServices();
        clientDatesServices.insertOrUpdate(clientDate);
    }

    private void updateClientDates(List<ClientDateSynchEntity> clientDates) {
        ClientDatesServices clientDatesServices = new ClientDatesServices();
        clientDatesServices.insertOrUpdate(clientDates);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reloads only when an edit screen returned RESULT_OK with data, so a cancelled edit
        // leaves the list as it is.
        if (resultCode == RESULT_OK && intent != null) {
            if (requestCode == CLIENT_DATE_EDIT || requestCode == CLIENT_EDIT) {
                loadData(currentSelectType);
            }
        }
    }

    /**
     * Child views of one row, looked up once and reused through the view tag.
     */
    static class ViewHolder {
        private TextView name;
        private TextView date;
        private TextView title;
        private TextView message;
        private SwitchCompat chkBox;
        private ImageView chkBoxDone;
        private ImageView callButton;
        private ImageView sendButton;
        public TextView phone;
        public TextView anniversaryTextView;
    }


}
