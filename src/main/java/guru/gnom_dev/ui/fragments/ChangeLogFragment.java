/*
 * Shows change-log records, either for the one entity named by the "id" argument or, when that
 * argument is "all", the latest records across entities. onHandleArguments fixes entityId and
 * entityType. getData loads records through ChangesLogServices and drops those whose changes text
 * is an empty JSON object or array. ShipmentAdapter binds each record into an item_change_log row.
 * In "all" mode each row shows the record's text line and a tap opens the booking whose id equals
 * the record's id; for a single entity that line is hidden and taps do nothing.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ChangesLogServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ChangesLogDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChangesLogSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogFragment extends GnomFragmentWithRecycleView<ChangesLogSynchEntity> {
    private String entityId;
    private int entityType;

    @Override
    protected void onHandleArguments(final Bundle savedInstanceState) {
        // A missing "id" becomes the empty string, which getData treats as "load nothing". A
        // missing "type" becomes 0, which is later handed to getChangesText for every row.
        entityId = this.getArguments().getString("id", "");
        entityType = this.getArguments().getInt("type", 0);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The reset runs before super.onViewCreated, so it comes ahead of whatever list setup the
        // base class does there.
        CustomFieldsService.reset();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                // The buttons are yes, none and no, and the deletion is done in onNegativeClick.
                // deleteAll takes no entity argument, so what it removes does not depend on
                // entityId.
                new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.yes, 0, R.string.no}, getString(R.string.data_delete_warn), new DialogListener() {
                    @Override
                    public void onNegativeClick(Object userData) {
                        ChangesLogDA.getInstance().deleteAll();
                    }
                }, true);
                // Returning true marks the menu item as handled, so the base class never sees
                // action_delete.
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<ChangesLogSynchEntity> items) {
        return new ShipmentAdapter(items);
    }

    @Override
    protected List<ChangesLogSynchEntity> getData() {
        // The inner catch logs the failure and returns whatever result holds at that moment: the
        // empty list if loading threw, or a partly filtered list if filtering threw. The outer
        // catch can only return null.
        try {
            List<ChangesLogSynchEntity> result = new ArrayList<>();
            try {
                // An empty entityId leaves result as the empty list. "all" selects getLatest, and
                // any other id selects getById. If a service returns null, result.size() throws,
                // the inner catch logs it, and null is returned.
                if (!TextUtils.isEmpty(entityId))
                    if ("all".equals(entityId))
                        result = new ChangesLogServices().getLatest();
                    else
                        result = new ChangesLogServices().getById(entityId);
                // The loop walks backwards so remove(i) only shifts elements already visited. For
                // example, with [a, "{}", b], i=2 keeps b, i=1 removes the empty one, and i=0
                // keeps a.
                for (int i = result.size() - 1; i >= 0; i--) {
                    ChangesLogSynchEntity item = result.get(i);
                    // These are exact string comparisons, so variants with whitespace such as "{
                    // }" stay in the list.
                    if ("{}".equals(item.changes) || "[]".equals(item.changes))
                        result.remove(i);

                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return result;
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }

    @Override
    public void onClick(View v, int pos, MotionEvent ev) {
        ChangesLogSynchEntity item = getItem(pos);
        if (item != null) {
            // Navigation exists only in "all" mode, where item.id is looked up as a booking id. If
            // no booking is found, the tap is ignored.
            if ("all".equals(entityId)) {
                BookingSynchEntity entity = BookingDA.getInstance().getById(item.id);
                if (entity != null)
                    EventActivity.openForEvent(getActivity(), entity);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated unattached (false) because the fragment's container attaches it.
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    /**
     * The adapter keeps the list reference it is given and reads it directly for getItem, binding
     * and the item count.
     */
    private class ShipmentAdapter extends RecyclerView.Adapter<ShipmentAdapter.ViewHolder>
            implements IItemHolder<ChangesLogSynchEntity> {
        private final List<ChangesLogSynchEntity> items;

        public ShipmentAdapter(List<ChangesLogSynchEntity> items) {
            this.items = items;
        }

        @Override
        public ChangesLogSynchEntity getItem(int pos) {
            return items.get(pos);
        }

        public ShipmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_change_log, parent, false);
            return new ShipmentAdapter.ViewHolder(view);
        }

        public void onBindViewHolder(final ShipmentAdapter.ViewHolder holder, int position) {
            ChangesLogSynchEntity item = this.items.get(position);
            final String text = item.getText(getContext());
            // The text is set even when the view is hidden, so only visibility depends on the
            // mode.
            holder.nameTextView.setVisibility("all".equals(entityId) ? View.VISIBLE : View.GONE);
            holder.nameTextView.setText(text);
            holder.valueTextView.setText(item.getChangesText(entityType));
            // If changerId matches no ChildAccountEntity, the changer column is blank.
            ChildAccountEntity userInfo = ChildAccountEntity.getById(item.changerId);
            holder.changerTextView.setText(userInfo == null ? "" : userInfo.getHeader());
            holder.dateTextView.setText(DateUtils.toShortDateTime(item.date));
            // Bottom padding is rebuilt from the top padding on every bind, and the last row gets
            // getBottomInset added. Recycled holders therefore do not keep the extra inset after
            // they stop being last.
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

        /**
         * The child views are looked up once per holder, not on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View itemLayout;
            TextView nameTextView, valueTextView, dateTextView, changerTextView;

            public ViewHolder(View v) {
                super(v);
                itemLayout = v.findViewById(R.id.itemLayout);
                nameTextView = v.findViewById(R.id.nameTextView);
                valueTextView = v.findViewById(R.id.valueTextView);
                dateTextView = v.findViewById(R.id.dateTextView);
                changerTextView = v.findViewById(R.id.changerTextView);
            }
        }


    }


}
