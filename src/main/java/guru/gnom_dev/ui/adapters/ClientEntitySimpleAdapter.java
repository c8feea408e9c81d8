/*
 * Lists clients in a two-line item, showing the name as the title and the phone plus an optional
 * description as the subtitle. The adapter keeps its own reference to the list it was given, and
 * getItem reads from that reference. clear empties the list through the base adapter and also
 * directly, then sets the reference to null, so getItem must not be called after clear.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.ClientSynchEntity;

import java.util.List;

public class ClientEntitySimpleAdapter extends GnomArrayAdapter<ClientSynchEntity> {

private List<ClientSynchEntity> objects;

public ClientEntitySimpleAdapter(Context context, List<ClientSynchEntity> objects) {
    super(context, objects);
    this.objects = objects;
}

@Override
protected View onCreateView(int position, ViewGroup parent) {
    return LayoutInflater.from(getContext()).inflate(R.layout.item_spaced, parent, false);
}

@Override
public ClientSynchEntity getItem(int position) {
    return objects.get(position);
}

@Override
protected void onBindView(int position, View view) {
    TextView clientNameTextView = (TextView) view.findViewById(R.id.titleTextView);
    TextView clientTelTextView = (TextView) view.findViewById(R.id.subtitleTextView);
    ClientSynchEntity client = getItem(position);
    // The ", descr" suffix is added only when descr is non-empty, giving "phone, descr"; otherwise
    // just the phone.
    clientTelTextView.setText(getItem(position).getPhone() + (TextUtils.isEmpty(client.descr) ? "" : ", " + client.descr));
    clientNameTextView.setText(getItem(position).name);
}

@Override
public void clear() {
    super.clear();
    objects.clear();
    objects = null;
}
}
