package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import guru.gnom_dev.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An array adapter with extendable view bindings.
 *
 * <p>This adapter uses creation methods that match those in <code>RecyclerView.Adapter</code> as
 * well as overwritable single method for creation and binding.
 *
 * @param <T> The type of adapter
 */
public abstract class GnomArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Instantiates a new array adapter.
     *
     * @param context the context
     */
    public GnomArrayAdapter(final Context context) {
        // Starts with an empty, growable list, so swap, append and update can add and remove
        // items.
        this(context, new ArrayList<>());
    }

    /**
     * Instantiates a new array adapter.
     *
     * @param context context
     * @param elements list of elements
     */
    public GnomArrayAdapter(final Context context, T[] elements) {
        // An array-backed ArrayAdapter cannot grow, so add, remove and insert throw on it.
        // Resource 0 is never inflated because both view methods are overridden.
        super(context, 0, elements);
    }

    /**
     * Instantiates a new array adapter.
     *
     * @param context context
     * @param elements list of elements
     */
    public GnomArrayAdapter(final Context context, List<T> elements) {
        super(context, 0, elements);
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final View view;
        // A recycled view still holds the previous item's content, so onBindView must reset every
        // field it uses.
        if (convertView == null) {
            view = onCreateView(position, parent);
        } else {
            view = convertView;
        }

        onBindView(position, view);
        return view;
    }

    @Override
    public final View getDropDownView(int position, final View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = onCreateDropDownView(position, parent);
        } else {
            view = convertView;
        }

        onBindDropDownView(position, view);
        return view;
    }

    /**
     * Creates the view if it is not reusing a view.
     *
     * @param position the position of the view
     * @param parent the parent ViewGroup
     * @return the created view
     */
    protected abstract View onCreateView(final int position, final ViewGroup parent);

    /**
     * Binds data data to view.
     *
     * @param position the position of the view
     * @param view the created or re-used view
     */
    protected void onBindView(final int position, final View view) {
        onDefaultBindView(position, view, R.id.title);
    }

    /**
     * Creates the drop down view if it is not reusing a drop down view.
     *
     * @param position the position of the drop down view
     * @param parent the parent ViewGroup
     * @return the created view
     */
    protected View onCreateDropDownView(final int position, final ViewGroup parent) {
        return onCreateView(position, parent);
    }

    /**
     * Binds data data to drop down view.
     *
     * @param position the position of the drop down view
     * @param view the created or re-used view for the drop down
     */
    protected void onBindDropDownView(final int position, final View view) {
        onDefaultBindView(position, view, R.id.title);
    }

    /**
     * Inflates a view.
     *
     * @param position the layout resource id to inflate
     * @param parent the parent ViewGroup
     * @return the inflated view
     */
    protected View onDefaultCreateView(final int position, final ViewGroup parent) {
        // The argument named position is used as a layout resource id.
        return LayoutInflater.from(getContext()).inflate(position, parent, false);
    }

    /**
     * Binds data into views with id as TextView.
     *
     * @param position the position of the data
     * @param view the created or reused view
     */
    protected void onDefaultBindView(final int position, final View view, final int id) {
        // The view must contain a TextView with this id. The item's toString() is shown.
        final TextView textView = view.findViewById(id);
        textView.setText(getItem(position).toString());
    }

    /**
     * Exchanges data into the adapter.
     * Resets the original data and appends the new list without notifying on changes.
     * Once all elements are appended the data is notified.
     *
     * @param elements The list of elements to swap
     */
    public void swap(Collection<? extends T> elements) {
        // Notification is off while items are added, so one notifyDataSetChanged covers the whole
        // swap. Null clears the adapter.
        setNotifyOnChange(false);
        clear();
        if (elements != null) {
            for (T element : elements) {
                add(element);
            }
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    /**
     * Find index of item.
     *
     * @param item the item
     * @return the int
     */
    public int indexOf(T item) {
        for (int i = 0; i < getCount(); i++) {
            // This uses equals on the stored item and returns the first match.
            if (getItem(i).equals(item)) return i;
        }
        return -1;
    }

    /**
     * Update element in adapter
     * @param element to update
     */
    public void update(T element) {
        setNotifyOnChange(false);
        int position = indexOf(element);
        if (position >= 0) {
            // Removing and reinserting at the same index swaps in the passed instance. If the
            // element is not found, only a notification is sent.
            remove(element);
            insert(element, position);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    /**
     * Appends the list of elements to the current adapter without clearing the adapter.
     * Data is appended to the end of the current list of elements.
     * No change is notified until all data has been appended.
     *
     * @param elements The list of elements to append
     * @return true, if the operation was successful
     */
    public boolean append(List<T> elements) {
        boolean appended = false;
        setNotifyOnChange(false);
        if (elements != null) {
            for (T element : elements) {
                add(element);
            }
            // Returns false for a null or empty list, but observers are still notified.
            appended = !elements.isEmpty();
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
        return appended;
    }

    /**
     * Get's an object which represents the current elements displayed by the ListView adapter.
     * Updates to this list are not reflected and modifying the list does not change the adapter.
     *
     * @return a copy of a list of the current adapter
     */
    public List<T> getItems() {
        final List<T> elements = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            elements.add(getItem(i));
        }
        return elements;
    }
}
