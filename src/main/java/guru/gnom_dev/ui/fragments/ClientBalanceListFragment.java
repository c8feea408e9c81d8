/*
 * Lists balance records either from a client's history or, when that client has no balance
 * records, from a statistics item restored from saved state. getData picks the source.
 * BalanceRecordAdapter builds a description for each record from its type, its linked booking and
 * its comments, then formats and colours a signed amount. It tags both the row and its delete icon
 * with the record. The fragment itself is the click listener for those views: the delete icon
 * removes one record after confirmation, and a row tap opens the linked booking with client
 * editing suppressed. Menu actions remove all balance for the client or export the loaded rows,
 * the main action button adds a balance entry, and every change path calls loadData to refresh.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientBalanceDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientBalanceSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientBalanceListFragment extends GnomFragmentWithRecycleView<ClientBalanceSynchEntity> implements View.OnClickListener {
    private String clientId;
    private String excludeBookingId;
    private boolean showReserved;
    private StatisticsSynchEntity statisticsItem;

    @Override
    protected void onHandleArguments(Bundle savedInstanceState) {
        // clientId defaults to the empty string, excludeBookingId defaults to null, and
        // showReserved is true only when the int argument equals exactly 1.
        clientId = getArguments().getString("clientId", "");
        excludeBookingId = getArguments().getString("excludeBookingId", null);
        showReserved = getArguments().getInt("showReserved", 0) == 1;
        // statisticsItem comes from the saved-state bundle, not from the arguments. When it is
        // non-null it switches getData and row binding into statistics mode.
        statisticsItem = (StatisticsSynchEntity) savedInstanceState.get("statisticsItem");
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<ClientBalanceSynchEntity> items) {
        return new BalanceRecordAdapter(items);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                // Confirming removes every balance record of clientId through
                // ClientBalanceServices, then reloadsоthe list so the rows reflect the removal.
                new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.yes, 0, R.string.no}, getString(R.string.data_delete_warn), new DialogListener() {
                    @Override
                    public void onNegativeClick(Object userData) {
                        ClientBalanceServices.removeBalance(clientId);
                        loadData();
                    }
                }, true);
                return true;
            }
            case R.id.export_to_file: {
                exportData();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void exportData() {
        // Export runs only when an adapter exists and holds at least one row. It exports exactly
        // the rows currently shown.
        if (getEntityAdapter() != null) {
            BalanceRecordAdapter adapter = (BalanceRecordAdapter) getEntityAdapter();
            List<ClientBalanceSynchEntity> items = adapter.items;
            if (items != null && items.size() != 0) {
                // The export comment reads "<totalBalance label>: <client name>", with the client
                // looked up again by clientId.
                String comment = getString(R.string.totalBalance) + ": " + ClientServices.getClientById(clientId).getName(getContext());
                ExportUtils.doExcelExportWithGUI(getActivity(), items, comment);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    public void onMainActionButtonClick() {
        // onChangeBalance is passed as a method reference, so the dialog's result flows straight
        // into a new balance entry.
        ClientEditCommonPageFragment.showChangeBalanceDialog(getActivity(), true, this::onChangeBalance);
    }

    /**
     * The client is re-read from ClientsDA on each change. value and isBonus go to
     * addBalanceEntry, and loadData then shows the new row.
     */
    public void onChangeBalance(Double value, String isBonus, Boolean negative) {
        ClientSynchEntity client = ClientsDA.getInstance().getClientById(clientId);
        new ClientBalanceServices().addBalanceEntity(client, value, null, isBonus, 1);
        loadData();
    }

    @Override
    public void onClick(View view) {
        // Both the delete icon and the whole row use this listener, so the view id is what tells a
        // delete request from a row tap.
        if (view.getId() == R.id.deleteImage) {
            // The tag is the record bound in onBindViewHolder, so after recycling it always refers
            // to the row's current record.
            final ClientBalanceSynchEntity item = (ClientBalanceSynchEntity) view.getTag();
            if (item != null) {
                new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.yes, 0, R.string.no}, getString(R.string.data_delete_warn), new DialogListener() {
                    @Override
                    public void onNegativeClick(Object userData) {
                        new ClientBalanceDA().removeById(item.getId());
                        loadData();
                    }
                }, true);
            }
        } else {
            // A row tap with no bookingId does nothing, and a missing booking is ignored as well.
            ClientBalanceSynchEntity item = (ClientBalanceSynchEntity) view.getTag();
            if (!TextUtils.isEmpty(item.bookingId)) {
                BookingSynchEntity booking = BookingDA.getInstance().getById(item.bookingId);
                if (booking != null) {
                    // The "suppressClientEdit" flag and the -1 argument go to EventActivity along
                    // with the booking.
                    Map<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("suppressClientEdit", "1");
                    EventActivity.openForEvent(getActivity(), booking, -1, eventParams);
                }
            }
        }

    }


    @Override
    protected List<ClientBalanceSynchEntity> getData() {
        // The inner catch logs the failure and returns data as it stands, which is the empty list
        // if neither source was reached. Only a failure outside it yields null.
        try {
            List<ClientBalanceSynchEntity> data = new ArrayList<>();
            try {
                // Client history takes priority whenever the client has balance records; the
                // statistics list is used only otherwise. The last argument is true only when
                // getUseBalance() returns TYPE_EXTENDED.
                if (clientId != null && !TextUtils.isEmpty(clientId) && ClientBalanceDA.getInstance().hasBalance(clientId)) {
                    // excludeBookingId is passed through unchanged and may be null.
                    data = ClientBalanceServices.getClientHistory(clientId, excludeBookingId, SettingsServices.getUseBalance() == ClientBalanceServices.TYPE_EXTENDED);
                }else if (statisticsItem != null) { // если список оборотов
                    // Reached only when clientId is null or empty, or when the client has no
                    // balance records.
                    data = ClientBalanceServices.getStatistics(statisticsItem);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return data;
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }

    /**
     * The adapter reads the list it was given directly. exportData relies on this to read the
     * items field.
     */
    private class BalanceRecordAdapter extends RecyclerView.Adapter<BalanceRecordAdapter.ViewHolder>
            implements IItemHolder<ClientBalanceSynchEntity> {
        private final List<ClientBalanceSynchEntity> items;

        public BalanceRecordAdapter(List<ClientBalanceSynchEntity> items) {
            this.items = items;
        }

        @Override
        public ClientBalanceSynchEntity getItem(int pos) {
            return items.get(pos);
        }

        public List<ClientBalanceSynchEntity> getItems() {
            return items;
        }

        public BalanceRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client_balance_list, parent, false);
            return new ViewHolder(view);
        }

        public void onBindViewHolder(final BalanceRecordAdapter.ViewHolder holder, int position) {
            ClientBalanceSynchEntity balance = this.items.get(position);
            // The booking is looked up on every bind. An empty bookingId skips the lookup and
            // leaves booking null.
            final BookingSynchEntity booking = TextUtils.isEmpty(balance.bookingId) ? null : BookingDA.getInstance().getById(balance.bookingId);

            // Online-payment types start the message with the online payment label, and a
            // chargeback adds ", chargeback" after it. Every other type starts with an empty
            // message.
            String message = "";
            if (balance.type == ClientBalanceSynchEntity.CHANGE_TYPE_ONLINE_PAYMENT || balance.type == ClientBalanceSynchEntity.CHANGE_TYPE_ONLINE_PAYMENT_ONLINE_BOOKING) {
                message = getString(R.string.online_payment);
            } else if (balance.type == ClientBalanceSynchEntity.CHANGE_TYPE_ONLINE_CHARGEBACK) {
                message = getString(R.string.online_payment) + ", " + getString(R.string.chargeback);
            }
            // With a booking, the booking label is appended after ", ", followed by a space and
            // its start time unless the booking is non-scheduled. Outside statistics mode, the
            // services titles and comments then follow on a new line. Without a booking, a type
            // below 2 that is not a chargeback replaces the whole message with the add/remove
            // title joined to the comments by ", ".
            if (booking != null) {
                message = TextUtilsExt.append(message, getString(R.string.booking), ", ");
                message += (booking.isNonScheduled() ? "" : " " + DateUtils.toShortDateTime(booking.startDt));
                if (statisticsItem == null) // если список из подробной статистики, то не показываем доп инфу
                    message = TextUtilsExt.append(message, TextUtilsExt.append(booking.getServicesTitles(), balance.Comments, ", "), "\n");
            } else if (balance.type < 2 && balance.type != ClientBalanceSynchEntity.CHANGE_TYPE_ONLINE_CHARGEBACK)
                message = TextUtilsExt.append(getString(R.string.add_balance_s_title) + "/" + getString(R.string.remove_balance_s_title), balance.Comments, ", ");

            // In statistics mode the rows belong to different clients, so each row gets its
            // client's name on a new line. An unknown clientId adds nothing.
            if (statisticsItem != null) { // если список оборотов
                ClientSynchEntity client = ClientsDA.getInstance().getClientById(balance.clientId);
                if (client != null)
                    message += "\n" + client.name;
            }
            // Visibility is set on every bind, so the text view is shown even when the message is
            // empty.
            holder.serviceTextView.setVisibility(View.VISIBLE);
            holder.serviceTextView.setText(message);

            String dateTime = DateUtils.toShortDateTime(balance.time);
            holder.dateTextView.setText(dateTime);
            holder.deleteImage.setTag(balance);
            holder.itemView.setTag(balance);

            // Only positive values get a leading "+". For example, 150 becomes "+" followed by
            // toMoney(150), while 0 and negative values are shown as toMoney returns them.
            String sVal = (balance.value == 0 || balance.value < 0 ? "" : "+") + MathUtils.toMoney(balance.value);
            holder.sumTextView.setText(sVal);
            // Values of zero or below take the theme's error colour, and positive values take
            // dprimary_dark.
            holder.sumTextView.setTextColor(ContextCompat.getColor(getContext(), balance.value <= 0 ? GUIUtils.getThemeColor(getContext(), R.attr.error) : R.color.dprimary_dark));
            // Bottom padding is recomputed on each bind from the top padding, and the last row
            // gets getBottomInset added so recycled rows drop the inset again.
            holder.itemLayout.setPadding(
                    holder.itemLayout.getPaddingLeft(),
                    holder.itemLayout.getPaddingTop(),
                    holder.itemLayout.getPaddingRight(),
                    holder.itemLayout.getPaddingTop() + (position == items.size() - 1 ? getBottomInset() : 0)
            );
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View itemLayout;
            ImageView deleteImage;
            TextView dateTextView, sumTextView, serviceTextView;

            public ViewHolder(View v) {
                super(v);
                itemLayout = v.findViewById(R.id.itemLayout);
                deleteImage = v.findViewById(R.id.deleteImage);
                dateTextView = v.findViewById(R.id.dateTextView);
                serviceTextView = v.findViewById(R.id.serviceTextView);
                sumTextView = v.findViewById(R.id.sumTextView);
                // Listeners are attached once when the holder is created. The tags refreshed in
                // onBindViewHolder then tell the shared listener which record was clicked.
                v.setOnClickListener(ClientBalanceListFragment.this);
                deleteImage.setOnClickListener(ClientBalanceListFragment.this);
            }
        }


    }


}
