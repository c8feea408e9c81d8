/*
 * Shows the stock change history of one material in a list managed by GnomFragmentWithRecycleView.
 * onHandleArguments parses the material id from the "id" string argument, getData fetches that
 * material's history, and getNewAdapter wraps it in ShipmentAdapter. Each row shows a date derived
 * from the entry id, an optional comment, the cost and a signed amount. A delete button asks for
 * confirmation, marks the entry deleted, subtracts its amount from the material's stock, saves
 * both and reloads the list.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialStockHistoryServices;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.MaterialStockHistorySynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class MaterialShipmentsFragment extends GnomFragmentWithRecycleView<MaterialStockHistorySynchEntity> {

    private long materialId;

    @Override
    protected void onHandleArguments(Bundle arguments) {
        // Reads getArguments() rather than the passed-in Bundle. A missing "id" falls back to "",
        // which fails to parse; the error is logged and materialId stays 0, so getData returns an
        // empty list.
        final String materialIdStr = getArguments().getString("id", "");
        try {
            this.materialId = Long.parseLong(materialIdStr);
        } catch(Exception e) {
            e.printStackTrace();
            ErrorServices.save(e);
        }
    }

    /**
     * Adapter factory for the base class; the list is used as given and not copied.
     */
    protected RecyclerView.Adapter getNewAdapter(final List<MaterialStockHistorySynchEntity> data) {
        return new ShipmentAdapter(data);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        // Reuses fragment_audio_records_list as this screen's layout.
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    /**
     * An id of 0 or less skips the query and returns an empty list. A query that throws is logged
     * and also gives an empty list. null is returned only if the code outside the inner try
     * throws.
     */
    protected List<MaterialStockHistorySynchEntity> getData() {
        try {
            List<MaterialStockHistorySynchEntity> logEntities = new ArrayList<>();
            try {
                if (materialId > 0) {
                    logEntities = new MaterialStockHistoryServices()
                            .getStockChangeHistory(materialId);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return logEntities;
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }

    /**
     * Binds history entries to item_stock_history_list rows and exposes them to the base class
     * through IItemHolder.
     */
    private class ShipmentAdapter extends RecyclerView.Adapter<ShipmentAdapter.ViewHolder>
            implements GnomFragmentWithRecycleView.IItemHolder<MaterialStockHistorySynchEntity> {

        @Override
        public MaterialStockHistorySynchEntity getItem(int i) { return items.get(i); }

        private final List<MaterialStockHistorySynchEntity> items;
        public List<MaterialStockHistorySynchEntity> getItems() { return items; }

        public ShipmentAdapter(List<MaterialStockHistorySynchEntity> items) {
            this.items = items;
        }

        public class ViewHolder extends  RecyclerView.ViewHolder {

            private View itemLayout;
            TextView dateTextView;
            TextView commentsTextView;
            TextView amountTextView;
            TextView costTextView;
            FrameLayout deleteImage;

            public ViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.itemLayout);
                dateTextView = (TextView) view.findViewById(R.id.dateTextView);
                commentsTextView = (TextView) view.findViewById(R.id.commentsTextView);
                amountTextView = (TextView) view.findViewById(R.id.amountTextView);
                costTextView = (TextView) view.findViewById(R.id.costTextView);
                deleteImage = view.findViewById(R.id.deleteImage);
            }
        }

        @Override
        public ShipmentAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_stock_history_list, viewGroup, false);

            ViewHolder holder = new ViewHolder(view);

            // Each holder gets one listener when it is created. The listener finds the entry in
            // the tag that onBindViewHolder sets on deleteImage, so it always acts on the row
            // currently bound. A null tag does nothing.
            holder.deleteImage.setOnClickListener(d -> {
                final MaterialStockHistorySynchEntity entity = (MaterialStockHistorySynchEntity) d.getTag();
                if (entity != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.ensure_data_delete_message);
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        // The entry is marked deleted and saved rather than removed, and its
                        // amount is taken off the material's stock: a material at 10 with an entry
                        // of 3 becomes 7. If the material is not found, only the entry is saved.
                        entity.status = MaterialStockHistorySynchEntity.STATUS_DELETED;
                        MaterialSynchEntity material = new MaterialDA().getById("" + entity.materialId);
                        if (material != null) {
                            material.amount = material.amount - entity.amount;
                            List<MaterialSynchEntity> list = new ArrayList<>();
                            list.add(material);
                            new MaterialDA().insertOrUpdate(list, false);
                        }
                        new MaterialStockHistoryServices().save(entity);
                        dialog.cancel();
                        // Reloads through the base class so that the rows reflect the saved
                        // change.
                        loadData();
                    });
                    builder.show();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            final MaterialStockHistorySynchEntity entity = items.get(i);
            // A null or empty comment hides the comment view instead of showing a blank line.
            final String comments = TextUtils.isEmpty(entity.comments) ? "" : entity.comments;
            if (TextUtils.isEmpty(comments)) {
                viewHolder.commentsTextView.setVisibility(View.GONE);
            } else {
                viewHolder.commentsTextView.setVisibility(View.VISIBLE);
                viewHolder.commentsTextView.setText(comments);
            }
            // The entry id is used as a timestamp in seconds. Multiplying by 1000L turns it into
            // milliseconds in long arithmetic, so id 90 becomes 90000.
            viewHolder.dateTextView.setText(
                    DateUtils.toShortDate2(entity.id * 1000L)
                    + "\n"
                    + DateUtils.toTimeString(entity.id * 1000L));
            final String costTxt = MathUtils.toMoney(entity.cost);
            viewHolder.costTextView.setText(costTxt);

            // Entries with status 11 show their amount negated, so 3 shows as -3. Any amount that
            // ends up negative is coloured red_link; the rest use the theme's fore_color_new.
            final double amount = entity.amount * (entity.status == 11 ? -1 : 1);
            final String txtAmount = MathUtils.toMoney(amount);
            viewHolder.amountTextView.setText(txtAmount);
            viewHolder.amountTextView.setTextColor(ContextCompat.getColor(getContext(), (amount < 0)
                            ? R.color.red_link
                            : GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new))
            );
            viewHolder.deleteImage.setTag(entity);

            // Status 11 rows hide the delete button with INVISIBLE, which keeps the row layout the
            // same width.
            final int visibility = entity.status == 11 ? View.INVISIBLE : View.VISIBLE;
            // Only the last row gets the extra getBottomInset() padding. Bottom padding is rebuilt
            // from the top padding on every bind, so the inset does not build up on recycled
            // holders.
            final boolean isLast = i == items.size() - 1;
            viewHolder.deleteImage.setVisibility(visibility);
            viewHolder.itemLayout.setPadding(
                    viewHolder.itemLayout.getPaddingLeft(),
                    viewHolder.itemLayout.getPaddingTop(),
                    viewHolder.itemLayout.getPaddingRight(),
                    viewHolder.itemLayout.getPaddingTop() + (isLast ? getBottomInset() : 0));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

}
