/*
 * Rebuilds the client rows of the event screen from a booking, each row backed by an
 * EventClientListActivity.ViewHolder, and keeps those holders so their bonus panels can be
 * refreshed later. Before every rebuild the old rows lose their listeners and images. Passing a
 * null booking to setupPanel clears the rows and releases the screen and inflater.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

import java.util.ArrayList;

/**
 * Shows up to three client rows of the parent activity in its clientListContentLayout; the count
 * line above them opens the list of all the booking's clients.
 */
public class EventClientsHelper {
    /**
     * dispose sets both parent and inflater to null, after which the panel must not be set up
     * again.
     */
    private EventActivity parent;
    private LayoutInflater inflater;
    private boolean suppressClientEdit = false;

    /**
     * These three settings are read once when the helper is created; later changes apply only to a
     * new helper.
     */
    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    private boolean useBalance = SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_NONE;
    private boolean useBonus = BonusServices.useBonuses();

    private ArrayList<EventClientListActivity.ViewHolder> clientPanelsList = new ArrayList<>();

    public EventClientsHelper(EventActivity parent, LayoutInflater inflater) {
        this.parent = parent;
        this.inflater = inflater;
    }

    public void setupPanel(boolean isVisible, BookingSynchEntity event) {
        if (isVisible) {
            buildClientsPanel(event);
        }
        if (event == null) {
            dispose();
        }
    }

    public void dataToForm() {
        if (useBonus) {
            for (EventClientListActivity.ViewHolder i : clientPanelsList) {
                i.updateBonusesPanel();
            }
        }
    }

    private void dispose() {
        buildClientsPanel(null);
        parent = null;
        inflater = null;
    }

    private void buildClientsPanel(BookingSynchEntity event) {
        if (parent.clientListContentLayout == null) {
            return;
        }

        // The holder list is cleared together with the views, so dataToForm never updates rows
        // that are no longer shown.
        traverseTree(parent.clientListContentLayout);
        parent.clientListContentLayout.removeAllViews();
        clientPanelsList.clear();

        if (event == null) {
            return;
        }
        if (parent.clientCountTextView != null)
            parent.clientCountTextView.setOnClickListener(v -> openClientList());

        for (int index = 0; index < event.getClientsCount(); index++) {
            // At most three rows are built, and a null client still uses one of the three places,
            // so with five clients only indices 0 to 2 are checked.
            if (index == 3) {
                break;
            }
            ClientSynchEntity ci = event.getClientAt(index);
            if (ci != null) {
                addClientPanel(parent.clientListContentLayout, inflater, ci);
            }
        }
    }

    private void openClientList() {
        Intent intent = new Intent(parent, EventClientListActivity.class);
        // The result comes back to the screen with request code MANAGE_CLIENT_PACK.
        intent.putExtra("booking", parent.getCurrentEvent());
        intent.putExtra("usePriceCategories", usePriceCategories);
        intent.putExtra("suppressClientEdit", suppressClientEdit);
        parent.startActivityForResult(intent, EventActivity.MANAGE_CLIENT_PACK);
    }

    private void addClientPanel(ViewGroup panel, LayoutInflater inflater, ClientSynchEntity item) {
        View itemPanel = inflater.inflate(R.layout.item_manage_booking_client, null);
        itemPanel.setTag(R.string.itemValueTag, item);
        panel.addView(itemPanel);
        EventClientListActivity.ViewHolder holder = new EventClientListActivity.ViewHolder(parent, itemPanel);
        // The holder gets both the current and the initial booking, plus the flags read at
        // construction and the current suppressClientEdit value.
        holder.setup(parent.getCurrentEvent(), parent.getInitialEvent(),
                item, usePriceCategories, suppressClientEdit, useBalance, useBonus, false);
        holder.fill(itemPanel.getContext(), item);
        clientPanelsList.add(holder);
    }

    private void traverseTree(View v) {
        // Only groups, images and the two client text ids are handled; group views themselves are
        // never matched by id.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            vg.setOnLongClickListener(null);
            for (int m = 0; m < vg.getChildCount(); m++) {
                traverseTree(vg.getChildAt(m));
            }
        } else if (v instanceof ImageView) {
            ((ImageView) v).setOnClickListener(null);
            ((ImageView) v).setOnLongClickListener(null);
            ((ImageView) v).setImageBitmap(null);
        } else if (v.getId() == R.id.clientAppeal) {
            ((TextView) v).setOnClickListener(null);
        } else if (v.getId() == R.id.clientTitle) {
            ((TextView) v).setOnLongClickListener(null);
        }
    }

    /**
     * Takes effect on the next rebuild and the next opening of the client list; rows already built
     * keep the earlier value.
     */
    public void setSuppressClientEdit(boolean suppressClientEdit) {
        this.suppressClientEdit = suppressClientEdit;
    }
}
