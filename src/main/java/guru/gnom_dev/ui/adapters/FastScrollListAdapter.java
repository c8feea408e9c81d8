package guru.gnom_dev.ui.adapters;

import android.content.Context;

import com.l4digital.fastscroll.FastScroller;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.ui.controls.draggableListbox.OnStartDragListener;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.List;

/**
 * Adds fast-scroll bubble text to a RecyclerListAdapter that always uses the draggable service row
 * layout.
 */
public class FastScrollListAdapter<T> extends RecyclerListAdapter<T> implements FastScroller.SectionIndexer {




    private final List<T> items;
    /**
     * The helper argument is not passed on or stored; the adapter's own items field refers to the
     * same list given to the base class.
     */
    public FastScrollListAdapter(Context context, List<T> items, OnStartDragListener dragListener, DraggableRecyclerViewBasedActivityHelper<ServiceSynchEntity> helper) {
        super(context, R.layout.item_service_draggable,items,dragListener);
        this.items = items;
    }

    /**
     * Returns the first character of a service title or material name; for example, "Haircut"
     * gives "H". Empty or null text, or any other item type, gives an empty string.
     */
    @Override
    public CharSequence getSectionText(int position) {
        if (items.get(position) instanceof ServiceSynchEntity) {
            ServiceSynchEntity i = (ServiceSynchEntity) items.get(position);
            return i.title != null && !i.title.isEmpty() ? i.title.substring(0, 1) : "";
        }
        else if(items.get(position) instanceof MaterialSynchEntity){
            MaterialSynchEntity i = (MaterialSynchEntity) items.get(position);
            return i.name!=null&&!i.name.isEmpty()?i.name.substring(0, 1):"";
        }

        return "";
    }
}
