/*
 * Fills navigation drawer rows from String[] items, each holding a title at index 0 and a drawable
 * resource id, as a decimal string, at index 1. Row views are reused through a holder stored in
 * each view's tag.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import guru.gnom_dev.R;

import java.util.ArrayList;

public class NavDrawerArrayAdapter extends ArrayAdapter<String[]> {

    private int layoutResource;
    private ArrayList<String[]> objects;

    public NavDrawerArrayAdapter(Context context, ArrayList<String[]> objects, int layoutResource) {
        // The same list object goes to the superclass and to objects, and getItem reads from
        // objects.
        super(context, layoutResource, objects);

        this.layoutResource = layoutResource;
        this.objects = objects;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHandler viewHandler;

        // Child views are only looked up when a row is first inflated. Reused rows get the holder
        // back from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResource, parent, false);

            TextView tv = (TextView) convertView.findViewById(R.id.title);
            AppCompatImageView iv = (AppCompatImageView) convertView.findViewById(R.id.image);
            TextView count = (TextView) convertView.findViewById(R.id.countTextView);

            viewHandler = new ViewHandler(iv, tv, count);
            convertView.setTag(viewHandler);
        } else
            viewHandler = (ViewHandler) convertView.getTag();

        // Index 1 must parse as an int, or Integer.parseInt throws NumberFormatException.
        viewHandler.iv.setImageResource(Integer.parseInt(getItem(position)[1]));
        viewHandler.tv.setText(getItem(position)[0]);

        return convertView;
    }

    @Override
    public String[] getItem(int i) {
        return objects.get(i);
    }

    private static class ViewHandler {
        public final AppCompatImageView iv;
        public final TextView tv;
        public final TextView count;

        public ViewHandler(AppCompatImageView image, TextView title, TextView count) {
            this.iv = image;
            this.tv = title;
            this.count = count;
        }
    }

    /**
     * The list was stored by reference, so clear also empties the caller's list. The adapter keeps
     * that list, so items added afterwards are shown again.
     */
    @Override
    public void clear() {
        super.clear();

        objects.clear();
    }
}
