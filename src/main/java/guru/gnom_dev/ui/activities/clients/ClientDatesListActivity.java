/*
 * Lists the dates stored for one client and lets the user open a date in an editor, delete it, or
 * add a new one. The list is reloaded whenever an edit may have changed it. The client arrives in
 * the launching intent. Each load fetches that client's dates and hands them to a list helper,
 * whose row rendering, click and context menu callbacks point back into this class. Reloads happen
 * after a successful edit, after a delete, and when a watched preference key changes. On leaving,
 * the client's wishes are returned with RESULT_OK.
 */
package guru.gnom_dev.ui.activities.clients;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ClientDatesListActivity extends GnomActionBarAddActivity {
    /**
     * Request code checked in onActivityResult, so only a return from this screen's editor can
     * trigger a reload.
     */
    private static final int WISH_EDIT_ACTIVITY = 10;
    /**
     * Context menu tags; onContextMenuSelected acts on these two values and ignores any other tag.
     */
    private static final int MENU_VALUE_SHOW = 0;
    private static final int MENU_VALUE_DELETE = 3;
    private DraggableRecyclerViewBasedActivityHelper<ClientDateSynchEntity> listViewHelper;
    private ClientSynchEntity currentClient;
    /**
     * Kept in a field so the same instance can be unregistered in onDestroy. Only the
     * CLIENT_DATES_TEMPLATE_CHANGE key with a nonzero stored value triggers a reload, and that
     * reload never auto-opens the editor.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
        if (TextUtils.equals("CLIENT_DATES_TEMPLATE_CHANGE", key)) {
            long lastDateChange = ExtendedPreferences.getLong("CLIENT_DATES_TEMPLATE_CHANGE", 0L);
            if (lastDateChange != 0) {
                loadData(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the launching intent to carry the client under "client"; every load and every
        // editor launch uses this object.
        this.currentClient = (ClientSynchEntity) getIntent().getExtras().get("client");

        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, R.layout.item_service_draggable);
        listViewHelper.setUp();
        listViewHelper.setInviteUserToAddFirstEntity(true);
        listViewHelper.setContextMenuListener(this::fillContextMenuItems, this::onContextMenuSelected);
        listViewHelper.setOnItemClickListener(this::onItemClick);
        listViewHelper.setDraggableItems(false);
        // The helper is fully configured before the first load, so rows are drawn by
        // onGetChildView and clicks and menus reach this class; dragging is off, so rows hide
        // their drag handle.
        listViewHelper.setChildViewFactory(this::onGetChildView);

        ((TextView) this.findViewById(R.id.addItemHint)).setText(getString(R.string.add_wishes_hint));

        setTitle(currentClient.getName(this));
        // Passing true lets an empty list open the editor for a new date right away; every later
        // load passes false.
        loadData(true);

        ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
    }

    private View onGetChildView(int index, ClientDateSynchEntity clientDateEntity, View convertView, boolean isSelected) {
        ViewHolder viewHolder;
        // The holder is cached in a tag on the row view, so a recycled row skips the findViewById
        // calls.
        if (convertView.getTag(R.string.itemHolderTag) instanceof ViewHolder) {
            viewHolder = (ViewHolder) convertView.getTag(R.string.itemHolderTag);
        } else {
            viewHolder = new ViewHolder();
            viewHolder.colorBadge = convertView.findViewById(R.id.colorBadgeView);
            viewHolder.title = convertView.findViewById(R.id.titleTextView);
            viewHolder.subTitle = convertView.findViewById(R.id.subtitleTextView);
            viewHolder.categoriesContainer = convertView.findViewById(R.id.categoriesContainerLayout);
            viewHolder.dragger = convertView.findViewById(R.id.dragger);

            convertView.setTag(R.string.itemHolderTag, viewHolder);
        }

        // The entity tag is set on every bind because a recycled row may still carry the entity it
        // showed before.
        convertView.setTag(R.string.itemValueTag, clientDateEntity);
        viewHolder.colorBadge.setColor(clientDateEntity.getColor());
        viewHolder.title.setText(DateUtils.toShortDateSystemString(clientDateEntity.startDt) + " - " + clientDateEntity.title);
        viewHolder.subTitle.setText(clientDateEntity.message);
        // isEmpty is true for null as well as for an empty string, so the subtitle is hidden
        // whenever there is no message.
        viewHolder.subTitle.setVisibility(TextUtils.isEmpty(clientDateEntity.message) ? View.GONE : View.VISIBLE);
        viewHolder.dragger.setVisibility(listViewHelper.isDraggableItems() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private void fillContextMenuItems(ClientDateSynchEntity value, ArrayList<Pair<Integer, String>> menuItems) {
        menuItems.add(new Pair<>(MENU_VALUE_SHOW, getString(R.string.show)));
        menuItems.add(new Pair<>(MENU_VALUE_DELETE, getString(R.string.delete)));
    }

    private void onContextMenuSelected(ClientDateSynchEntity value, RecyclerListAdapter adapter, int tag) {
        switch (tag) {
            case MENU_VALUE_SHOW:
                showSelected(value);
                break;
            case MENU_VALUE_DELETE:
                deleteSelected(value);
                break;
        }
    }

    private void deleteSelected(ClientDateSynchEntity selectedValue) {
        ClientDatesServices clientDatesServices = new ClientDatesServices();
        // Reloads with false, so deleting the last date leaves an empty list instead of reopening
        // the editor.
        clientDatesServices.discard(selectedValue);
        loadData(false);
    }

    private void onItemClick(ClientDateSynchEntity value) {
        showSelected(value);
    }

    private void showSelected(ClientDateSynchEntity value) {
        Intent intent = new Intent(this, ClientDateEditActivity.class);
        // A null value opens the editor for a new date; the current client is passed in every
        // case.
        intent.putExtra("entity", value);
        intent.putExtra("client", currentClient);
        startActivityForResult(intent, WISH_EDIT_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WISH_EDIT_ACTIVITY) {
            // A cancelled edit leaves the list as it is.
            if (resultCode == RESULT_OK) {
                loadData(false);
            }
        }
    }

    private void loadData(boolean showEmptyHint) {
        List<ClientDateSynchEntity> wishes = ClientServices.getAllClientDates(currentClient);

        listViewHelper.setDataSource(wishes);

        if (wishes.size() == 0 && showEmptyHint) {
            showSelected(null);
        }
    }

    @Override
    public boolean onHomeBtnPressed(MenuItem item) {
        Intent intent = new Intent();
        // The home button and the system back key both return the client's wishes with RESULT_OK,
        // so the caller gets the same result either way.
        intent.putExtra("wishes", currentClient.wishes);
        setResult(RESULT_OK, intent);

        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("wishes", currentClient.wishes);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (listViewHelper != null) {
            listViewHelper.dispose();
        }
        listViewHelper = null;
        // Unregistering happens before the field is nulled, so the exact instance that was
        // registered is removed.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        onSharedPreferenceChangeListener = null;
        super.onDestroy();
    }

    @Override
    public void onAddActionButton()
    {
        showSelected(null);
    }

    /**
     * Per-row holder, stored in the row view under itemHolderTag.
     */
    static class ViewHolder {
        private ColorBadgeView colorBadge;
        private TextView title;
        private TextView subTitle;
        public ViewGroup categoriesContainer;
        public View dragger;
    }
}
