/*
 * Shows a list of clients as rows with phone, name and a checkbox, and only the client half of
 * each pair is read. The checkbox state comes from the client's _selected flag each time a row is
 * bound. Taps on either the row or its checkbox go to a single listener along with the adapter
 * position. The adapter never writes _selected, so after a rebind the box shows whatever the
 * listener has stored there.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

import java.util.List;

public class ClientEntityCheckableListAdapter extends RecyclerView.Adapter<ClientEntityCheckableListAdapter.ViewHolder> {

    /**
     * The list is kept by reference, so outside changes appear only after the adapter is notified.
     */
    private List<Pair<ClientSynchEntity, String>> objects;
    private Context context;

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public ClientEntityCheckableListAdapter(Context context, List<Pair<ClientSynchEntity, String>> objects) {
        this.mInflater = LayoutInflater.from(context);
        this.objects = objects;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_checkable_contact_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ClientSynchEntity clientSynchEntity = objects.get(position).first;
        // The description view is hidden on every bind, because recycled rows are never given
        // description text here.
        holder.descr.setVisibility(View.GONE);
        holder.phone.setText(clientSynchEntity.getPhone());
        holder.name.setText(clientSynchEntity.name);
        holder.cb.setChecked(clientSynchEntity._selected);
    }





    // total number of rows
    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Drops the listener and context so that later clicks are ignored by the null check in
     * onClick. The inflater is kept, so rows can still be bound.
     */
    public void clear(){
        mClickListener = null;
        context = null;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name,phone,descr;
        CheckBox cb;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.clientNameTextView);
            phone = itemView.findViewById(R.id.phoneTextView);
            descr = itemView.findViewById(R.id.descrTextView);
            cb =  itemView.findViewById(R.id.checkBox);

            itemView.setOnClickListener(this);
            // The checkbox needs its own listener so that a tap on it reaches the same handler,
            // and the view argument tells the two sources apart.
            cb.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while a removal is pending layout, and
            // that value is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
