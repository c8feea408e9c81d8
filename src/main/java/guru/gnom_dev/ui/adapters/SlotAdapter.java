/*
 * Shows one day's time slots as buttons in a RecyclerView, each with an optional discount badge,
 * and reports the chosen slot through OnItemClickListener. Rows read slot points by position from
 * the DaySlotsInfo given at construction. Clicks made before a listener is set do nothing.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.MathUtils;

public class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.ViewHolder> {

    private DatesServices.DaySlotsInfo slot;
    private OnItemClickListener mListener;
    /**
     * Evaluated once when the adapter is created, so later changes are not picked up until a new
     * adapter is built.
     */
    private boolean canShowDiscounts = PaymentLogic.canUseTimeDiscounts(null);
    private Context context;
    /**
     * Employee ids reported on click; when null, the slot's own employee id is reported instead.
     */
    private final int[] andConditionedEmps;

    public SlotAdapter(Context activity, DatesServices.DaySlotsInfo slot, int[] andConditionedEmps) {
        this.slot = slot;
        this.context = activity;
        this.andConditionedEmps = andConditionedEmps;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_slot_time, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.time.setText(DateUtils.toTimeString(slot.getPoints().get(position).getTime()));
        // The badge is hidden first because holders are recycled and an earlier binding may have
        // shown it.
        holder.discountTxt.setVisibility(View.GONE);

        if (canShowDiscounts) {
            DayDiscountEntity entity = DatesServices.getDiscountEntity(slot.getPoints().get(position).getDiscountId());
            if (entity != null && entity.value != 0) {
                Double discount = entity.value;
                if (discount != null) {
                    // The sign is inverted for display: positive values show "-" and negative ones
                    // "+", followed by the absolute value and "%". A value of 10 shows "-", then
                    // MathUtils.toMoney(10), then "%".
                    String discountStr = discount == 0d ? "" : discount < 0d ? "+" : "-";
                    discountStr += MathUtils.toMoney(Math.abs(discount)) + "%";
                    holder.discountTxt.setText(discountStr);

                    // A color of 0 leaves the layout's own badge tint in place.
                    if (entity.getColor() != 0) {
                        holder.discountTxt.setBackgroundTintList(ColorStateList.valueOf(entity.getColor()));
                    }
                    holder.discountTxt.setVisibility(View.VISIBLE);
                }
            }
        }

        holder.time.setOnClickListener(v -> {
            if (mListener != null) {
                long day = DateUtils.convertDayIdToTicks(slot.getDayId());
                long time = slot.getPoints().get(position).getTime();
                // Reports the position, the day converted from its day id to ticks, the slot's
                // time and the employee ids. The position is the one captured when the row was
                // bound.
                mListener.onItemClick(position,
                        day,
                        time,
                        andConditionedEmps == null ? new int[]{slot.getEmployeeId()} : andConditionedEmps);
            }
        });

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public Button time;
        public TextView discountTxt;

        public ViewHolder(View v) {
            super(v);
            time = (Button) v.findViewById(R.id.timeBtn);
            discountTxt = (TextView) v.findViewById(R.id.discountTxt);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, long day, long time, final int[] employeeIds);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null slot gives an empty list.
        return slot == null ? 0 : slot.getPoints().size();
    }
}
