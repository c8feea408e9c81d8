/*
 * Binds a list of per-day slot groups to rows, each showing an optional date header, an optional
 * employee line and a nested grid of time slots. A row shows its header only when its day differs
 * from the previous row's, so groups of the same day must be adjacent. Discount text is added to
 * the header or to the employee line, depending on showEmployee.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import java.util.List;

public class TimeSlotsAdapter extends RecyclerView.Adapter<TimeSlotsAdapter.ViewHolder> {

    private List<DatesServices.DaySlotsInfo> slots;
    private Context context;
    private final boolean showEmployee;
    private final int[] andConditionedEmps;
    private final int columnCount;
    /**
     * Evaluated once when the adapter is constructed, so a later change in discount permission
     * shows only in a new adapter.
     */
    private boolean canShowDiscounts=PaymentLogic.canUseTimeDiscounts(null);
    public TimeSlotsAdapter(Context context, List<DatesServices.DaySlotsInfo> slots,boolean showEmployee,int[] andConditionedEmps,int columnCount) {
        this.slots = slots;
        this.context=context;
        this.showEmployee=showEmployee;
        this.andConditionedEmps=andConditionedEmps;
        this.columnCount=columnCount;
    }
    public DatesServices.DaySlotsInfo getItem(int i) {
        // Returns null for an index at or past the end, or when the list is null; onBindViewHolder
        // then leaves the row unbound.
        return slots!=null&&i<slots.size()? slots.get(i):null;
    }
    @NonNull
    @Override
    public TimeSlotsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_slots, parent, false);
        return new TimeSlotsAdapter.ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DatesServices.DaySlotsInfo item = getItem(position);
        if(item!=null){
            // For position above zero the previous item exists, so only consecutive rows with the
            // same day id share one header.
            boolean firstItemForDate=position==0?true:!(item.getDayId()==getItem(position-1).getDayId());
            holder.header.setVisibility(firstItemForDate?View.VISIBLE:View.GONE);

            String dateText= DateUtils.toLongNoYearDateString2(context,item.getDate().getTicks());
            DayDiscountEntity d=DatesServices.getDiscountEntity(item.getDate().getDayDiscountId());
            // A negative discount value is shown with a plus sign and a positive one with a minus
            // sign; for example -5 gives " (+" then toMoney(5) then "%)". A null entity, a zero
            // value or no permission gives an empty string.
            String discountText=canShowDiscounts&&(d!=null&&d.value!=0)?" ("+(d.value<0?"+":"-")+MathUtils.toMoney(Math.abs(d.value))+"%"+")":"";
            // When the employee line is visible, the discount moves there instead of onto the date
            // header.
            dateText=showEmployee?dateText:(dateText+discountText);
            holder.header.setText(dateText);
            holder.employeesTextView.setVisibility(showEmployee?View.VISIBLE:View.GONE);
            if(showEmployee){
                ChildAccountEntity emp=ChildAccountEntity.get(item.getEmployeeId());
                if(emp!=null){
                    holder.employeesTextView.setText(emp.getTitle()+discountText);
                    // A stored color of 0 means no employee color, so the theme foreground color
                    // is used.
                    holder.employeesTextView.setTextColor(
                            emp.getColor()==0?
                            ContextCompat.getColor(context,GUIUtils.getThemeColor(context,R.attr.fore_color_new))
                            :emp.getColor());
                } else {
                    holder.employeesTextView.setText(discountText);
                    holder.employeesTextView.setTextColor(ContextCompat.getColor(context,GUIUtils.getThemeColor(context,R.attr.fore_color_new)));
                }
            }
            // A fresh grid layout manager and slot adapter are created on each bind because
            // recycled holders may carry another day's slots.
            holder.recyclerViewSlots.setLayoutManager(new GridLayoutManager(context, columnCount));
            SlotAdapter adapter=new SlotAdapter(context,item ,andConditionedEmps);
            holder.recyclerViewSlots.setAdapter(adapter);
            // The context must implement SlotAdapter.OnItemClickListener, or this cast throws
            // ClassCastException.
            adapter.setOnItemClickListener((SlotAdapter.OnItemClickListener)context);
        }
    }
    @Override
    public int getItemCount() {
        return slots==null?0:slots.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView recyclerViewSlots;
        public TextView employeesTextView;
        public TextView header;

        public ViewHolder(View itemView) {
            super(itemView);
            header=itemView.findViewById(R.id.headerText);
            employeesTextView=itemView.findViewById(R.id.employeesTextView);
            recyclerViewSlots=itemView.findViewById(R.id.slotsList);
        }
    }
}
