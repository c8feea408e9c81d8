/*
 * Shows employee accounts as rows with a color badge and a name, and marks the rows whose
 * positions appear in a selection list. Selection is kept by row position, not by entity, so
 * changes to the list or the order of items need a matching update of the selection list. A map,
 * created when view holders are made, returns one shared instance for each group of equal employee
 * entities.
 */
package guru.gnom_dev.ui.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmployessEntityListAdapter extends RecyclerView.Adapter<EmployessEntityListAdapter.ViewHolder> {

    private final List<ChildAccountEntity> items;
    /**
     * Holds adapter positions, not employees; a position marks a row as checked when it equals one
     * of these values.
     */
    private List<Integer> selected = new ArrayList<>();
    /**
     * The map is null until the first onCreateViewHolder call, so getEmployeeEntity must not run
     * before the list has created a row.
     */
    private HashMap<ChildAccountEntity,ChildAccountEntity> employeeHash;

    /**
     * Returns null for a position at or past the end of the list, or when there is no list; a
     * negative position still throws.
     */
    public ChildAccountEntity getItem(int pos){
        return items!=null && pos<items.size() ?items.get(pos):null;
    }

    public EmployessEntityListAdapter(List<ChildAccountEntity> items){
        this.items=items;

    }

    /**
     * Keeps the caller's list itself and does not redraw; the caller must notify the adapter for
     * the new checks to show.
     */
    public void setSelected(List<Integer> selected) {
        this.selected = selected;
    }

    public ChildAccountEntity getEmployeeAt(int pos){
        return getEmployeeEntity(getItem(pos));
    }

    /**
     * Returns the instance stored for an equal key, or stores and returns e the first time, so
     * equal entities resolve to the first instance seen.
     */
    public ChildAccountEntity getEmployeeEntity(ChildAccountEntity e){
        ChildAccountEntity res = employeeHash.get(e);
        if (res==null)
        {
            res=e;
        }
        employeeHash.put(e,res);
        return res;

    }

    @Override
    public EmployessEntityListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new view holder replaces the map with an empty one, which drops instances stored
        // earlier.
        employeeHash = new HashMap<>();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_employee, parent, false);
        return new EmployessEntityListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EmployessEntityListAdapter.ViewHolder holder, final int pos) {
        final ChildAccountEntity currentEmployee = getItem(pos);
        holder.img.setBackgroundTintList(ColorStateList.valueOf(currentEmployee.getColor()));
        holder.name.setText(currentEmployee.getTitle());

        boolean checked=false;


        // Linear scan of the selected positions. Example: selected [0, 3] marks only rows 0 and 3
        // as checked.
        for (int i=0;i<selected.size();i++){
            if (pos==selected.get(i)){
                checked=true;
            }
        }
        // Both branches set the background, frame and check icon, because a recycled holder may
        // still show the state of another row.
        if (checked) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), GUIUtils.getThemeColor(holder.itemView.getContext(), R.attr.selected_color)));
            holder.frameImg.setBackgroundResource(R.drawable.active_frame);
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), GUIUtils.getThemeColor(holder.itemView.getContext(), R.attr.background_main)));

            holder.frameImg.setBackgroundResource(R.drawable.inactive_frame);
            holder.check.setVisibility(View.GONE);
        }

    }
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View img;
        public TextView name;
        public ImageView check;
        public FrameLayout frameImg;

        public ViewHolder(View itemView) {
            super(itemView);
            frameImg = (FrameLayout) itemView.findViewById(R.id.frameImg);
            img = itemView.findViewById(R.id.imageEmployee);
            name = (TextView) itemView.findViewById(R.id.nameTextView);
            check = (ImageView) itemView.findViewById(R.id.selectIcon);
        }
    }
}
