package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ClientWrapper;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The info contacts of one client ("parentClient") kept in a booking ("booking"), or without a
 * parent client the booking's own clients (with balance and bonuses): each is shown as a client
 * panel; the main action button adds one from the client search. Back returns the booking with
 * the changed contacts or clients (RESULT_OK). ViewHolder is also the client panel of the booking
 * screen.
 */
public class EventClientListActivity extends GnomActionBarActivity {
    private static final int ADD_CLIENT = 1;

    private BookingSynchEntity booking;
    private BookingSynchEntity initialBooking;
    private ClientSynchEntity parentClient;
    private boolean usePriceCategories;
    private boolean suppressClientEdit;
    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_list);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            booking = extras.getParcelable("booking");
            parentClient = extras.getParcelable("parentClient");
            usePriceCategories = extras.getBoolean("usePriceCategories", false);
            suppressClientEdit = extras.getBoolean("suppressClientEdit", false);
        }
        if (booking == null) {
            finishCancel();
            return;
        }
        initialBooking = (BookingSynchEntity) booking.fullCopy();
        setTitle(parentClient == null ? getString(R.string.clients) : parentClient.getName(this));
        container = findViewById(R.id.fragment_container);
        View addButton = findViewById(R.id.mainActionButton);
        if (addButton != null) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v -> addClient());
        }
        loadData();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.fragment_container);
    }

    /**
     * Rebuilds the panels; BonusServices calls it after a bonus change.
     */
    public void loadData() {
        if (container == null)
            return;
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<ClientWrapper> contacts = parentClient == null ? wrap(booking.getAllClientsList()) : booking.getInfoContacts().get(parentClient.getId());
        if (contacts == null)
            return;
        for (ClientWrapper wrapper : new ArrayList<>(contacts)) {
            ClientSynchEntity client = wrapper.getEntity();
            if (client == null)
                continue;
            View itemPanel = inflater.inflate(R.layout.item_manage_booking_client, container, false);
            itemPanel.setTag(R.string.itemValueTag, client);
            container.addView(itemPanel);
            ViewHolder holder = new ViewHolder(this, itemPanel);
            holder.setup(booking, initialBooking, client, usePriceCategories, suppressClientEdit,
                    SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_NONE, BonusServices.useBonuses(), parentClient != null);
            holder.fill(this, client);
            View removeButton = itemPanel.findViewById(R.id.clientRemoveButton);
            if (removeButton != null) {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(v -> {
                    if (parentClient == null)
                        booking.removeClient(client);
                    else
                        contacts.remove(wrapper);
                    loadData();
                });
            }
        }
    }

    private static List<ClientWrapper> wrap(List<ClientSynchEntity> clients) {
        List<ClientWrapper> out = new ArrayList<>();
        for (ClientSynchEntity client : clients)
            out.add(new ClientWrapper(client));
        return out;
    }

    private static boolean containsClient(List<ClientWrapper> contacts, String id) {
        for (ClientWrapper w : contacts)
            if (w.getEntity() != null && TextUtils.equals(w.getEntity().getId(), id))
                return true;
        return false;
    }

    private void addClient() {
        Intent intent = new Intent(this, ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        startActivityForResult(intent, ADD_CLIENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_CLIENT && resultCode == RESULT_OK && data != null) {
            Parcelable[] clients = data.getParcelableArrayExtra("clients");
            if (clients == null)
                return;
            if (parentClient == null) {
                for (Parcelable p : clients)
                    if (p != null && booking.getClientIndex((ClientSynchEntity) p) < 0)
                        booking.addClient((ClientSynchEntity) p);
                loadData();
                return;
            }
            HashMap<String, List<ClientWrapper>> map = booking.getInfoContacts();
            List<ClientWrapper> contacts = map.get(parentClient.getId());
            if (contacts == null) {
                contacts = new ArrayList<>();
                map.put(parentClient.getId(), contacts);
            }
            for (Parcelable p : clients) {
                ClientSynchEntity client = (ClientSynchEntity) p;
                if (client != null && !TextUtils.equals(client.getId(), parentClient.getId()) && !containsClient(contacts, client.getId()))
                    contacts.add(new ClientWrapper(client));
            }
            loadData();
        }
    }

    @Override
    public void onBackPressed() {
        booking.updateInfoContacts();
        getIntent().putExtra("booking", booking);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * A dialog with the client's last bookings, for accounts that may not open the client card.
     */
    public static void showClientHistoryDialog(Activity activity, ClientSynchEntity client, BookingSynchEntity booking) {
        if (activity == null || client == null || client.id == null)
            return;
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getLastBookingsByClientId(client.id, System.currentTimeMillis(), 20, false);
        StringBuilder sb = new StringBuilder();
        for (BookingSynchEntity item : bookings) {
            if (booking != null && TextUtils.equals(item.id, booking.id))
                continue;
            sb.append(DateUtils.toShortDateTimeString(item.getStartDt()));
            if (!TextUtils.isEmpty(item.title))
                sb.append(" ").append(item.title);
            sb.append("\n");
        }
        new AlertDialog.Builder(activity)
                .setTitle(client.getName(activity))
                .setMessage(sb.length() == 0 ? activity.getString(R.string.no_data) : sb.toString().trim())
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * One client panel (item_manage_booking_client): name, appeal, price category, balance and
     * bonuses. A tap on the name opens the client card unless client editing is suppressed.
     */
    public static class ViewHolder {
        private final Activity parent;
        private final View itemPanel;
        private BookingSynchEntity booking;
        private ClientSynchEntity client;
        private boolean usePriceCategories;
        private boolean suppressClientEdit;
        private boolean useBalance;
        private boolean useBonus;

        public ViewHolder(Activity parent, View itemPanel) {
            this.parent = parent;
            this.itemPanel = itemPanel;
        }

        public void setup(BookingSynchEntity booking, BookingSynchEntity initialBooking, ClientSynchEntity client,
                          boolean usePriceCategories, boolean suppressClientEdit, boolean useBalance, boolean useBonus,
                          boolean isInfoContact) {
            this.booking = booking;
            this.client = client;
            this.usePriceCategories = usePriceCategories;
            this.suppressClientEdit = suppressClientEdit;
            this.useBalance = useBalance && !isInfoContact;
            this.useBonus = useBonus && !isInfoContact;
        }

        public void fill(Context context, ClientSynchEntity client) {
            this.client = client;
            TextView title = itemPanel.findViewById(R.id.clientTitle);
            if (title != null) {
                title.setText(client.getName(context));
                title.setOnClickListener(suppressClientEdit ? null : v -> showClientDetails(parent, client, booking));
            }
            TextView appeal = itemPanel.findViewById(R.id.clientAppeal);
            if (appeal != null) {
                appeal.setVisibility(TextUtils.isEmpty(client.appeal) ? View.GONE : View.VISIBLE);
                appeal.setText(client.appeal);
            }
            TextView phone = itemPanel.findViewById(R.id.clientPhone);
            if (phone != null)
                phone.setText(client.getPhone());
            TextView priceCategory = itemPanel.findViewById(R.id.clientPriceCategory);
            if (priceCategory != null) {
                PriceCategory category = usePriceCategories ? client.getPriceCategory(true) : null;
                priceCategory.setVisibility(category == null ? View.GONE : View.VISIBLE);
                if (category != null)
                    priceCategory.setText(category.getTitle());
            }
            TextView balance = itemPanel.findViewById(R.id.clientBalance);
            if (balance != null) {
                balance.setVisibility(useBalance && client.id != null ? View.VISIBLE : View.GONE);
                if (useBalance && client.id != null)
                    balance.setText(MathUtils.toMoney(ClientBalanceServices.getClientBalance(client.id, booking == null ? null : booking.id)));
            }
            ImageView image = itemPanel.findViewById(R.id.clientImage);
            if (image != null)
                image.setImageResource(R.drawable.user);
            updateBonusesPanel();
        }

        public void updateBonusesPanel() {
            TextView bonuses = itemPanel.findViewById(R.id.clientBonuses);
            if (bonuses == null)
                return;
            boolean show = useBonus && client != null && client.id != null && BonusServices.useBonuses();
            bonuses.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!show)
                return;
            double available = BonusDA.getInstance().getBonusesForClient(client.id, booking == null ? null : new String[]{booking.id});
            double used = booking == null ? 0 : booking.getBonus(client);
            bonuses.setText(MathUtils.toMoney(available) + (used != 0 ? " (-" + MathUtils.toMoney(used) + ")" : ""));
            bonuses.setOnClickListener(v -> BonusServices.showBonusDialog(parent, booking, client, available, used, this::updateBonusesPanel));
        }

        /**
         * Opens the client card; the booking it came from opens read-only from there.
         */
        public static void showClientDetails(Activity activity, ClientSynchEntity client, BookingSynchEntity booking) {
            if (activity == null || client == null)
                return;
            Intent intent = new Intent(activity, ClientEditActivity.class);
            intent.putExtra("client", client);
            intent.putExtra("hideDelete", 1);
            if (booking != null)
                intent.putExtra("eventId", booking.id);
            activity.startActivityForResult(intent, 28);
        }
    }
}
