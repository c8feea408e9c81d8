/*
 * Builds the editing panel for a statistics filter whose stored form is a JSON object with a "v"
 * array of condition objects, one row per condition. fillContainer inflates the panel, sets its
 * icon and title, and hands off to valueToForm, which adds each row through addConditionElement.
 * Each row gets an "or" label unless it is the first, a delete button, an optional
 * contains/does-not-contain selector kept as a 0/1 tag, and subclass content from
 * fillItemWithValue. useMultipleCondition is read each time a panel or row is built, so
 * setUseMultipleCondition must be called before fillContainer. With it off, the add link is hidden
 * and rows cannot be deleted.
 */
package guru.gnom_dev.bl.statistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FilterWhichContaines extends FilterBase {
    private int iconId;
    /**
     * Defaults to true, so conditions can be added and removed unless a subclass turns this off.
     */
    private boolean useMultipleCondition = true;

    public FilterWhichContaines(String name, int order, int iconId) {
        // The base title comes from getFilterTitle for the name, using the database helper's
        // context because no Activity is available during construction.
        super(name, FilterWhichContaines.getFilterTitle(DBTools.getContext(), name), order);
        this.iconId = iconId;
    }

    protected void setUseMultipleCondition(boolean useMultipleCondition) {
        this.useMultipleCondition = useMultipleCondition;
    }

    @Override
    public void fillContainer(Activity context, ViewGroup container, JSONObject filter, boolean small) {
        ViewGroup rootView = (ViewGroup) ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_statistics_filter_item, null);
        container.addView(rootView);
        // An iconId of 0 leaves the layout's own image in place.
        if (iconId != 0) {
            ((ImageView) rootView.findViewById(R.id.itemImageView)).setImageDrawable(ContextCompat.getDrawable(context, iconId));
        }
        TextView edSpinner = rootView.findViewById(R.id.filterTextView);
        edSpinner.setText(getTitle());
        initFilterSubPanel(rootView, filter);
    }

    private void initFilterSubPanel(ViewGroup rootView, JSONObject filter) {
        ViewGroup itemContainer = rootView.findViewById(R.id.containerLayout);
        valueToForm(itemContainer, filter);
        if (useMultipleCondition) {
            // Each click adds a blank row from getNewFilterValue to the same container that
            // valueToForm filled.
            rootView.findViewById(R.id.addValueTextView).setOnClickListener(v -> addConditionElement((LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), itemContainer, getNewFilterValue()));
        } else {
            rootView.findViewById(R.id.addValueTextView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAddNewFilter(ViewGroup view) {
        ViewGroup itemContainer = view.findViewById(R.id.containerLayout);
        // Fires the click handler of the value field in the last row. Nothing happens when there
        // are no rows or that row has no valueEditText.
        if (itemContainer.getChildCount() > 0) {
            View edit = itemContainer.getChildAt(itemContainer.getChildCount() - 1).findViewById(R.id.valueEditText);
            if (edit !=null)
                edit.performClick();
        }

    }

    protected JSONObject getNewFilterValue() {
        return new JSONObject();
    }

    protected void valueToForm(ViewGroup itemsContainer, JSONObject filter) {
        JSONObject tf = filter;
        if (tf == null) {
            tf = new JSONObject();
        }
        // A null filter, a missing "v" array and an empty array all produce a single blank row, so
        // the panel always shows at least one condition.
        JSONArray qArray = tf.optJSONArray("v");
        if (qArray == null) {
            qArray = new JSONArray();
        }
        if (qArray.length() == 0) {
            qArray.put(new JSONObject());
        }
        LayoutInflater inflater = (LayoutInflater) itemsContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // An element that is not a JSON object throws and ends the loop. Rows added before it stay
        // on screen.
        try {
            for (int i = 0; i < qArray.length(); i++) {
                addConditionElement(inflater, itemsContainer, qArray.getJSONObject(i));
            }
        } catch (Exception ignored) {

        }
    }

    protected ViewGroup addConditionElement(LayoutInflater inflater, ViewGroup itemsContainer, JSONObject value) {
        final ViewGroup filterEntityView = (ViewGroup) inflater.inflate(getFilterItemLayout(), null);
        itemsContainer.addView(filterEntityView);
        // The child count already includes this row, so the first row sees 1 and gets INVISIBLE,
        // which keeps its space. Every later row shows "or".
        filterEntityView.findViewById(R.id.orTextView).setVisibility(itemsContainer.getChildCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        filterEntityView.findViewById(R.id.deleteImage).setOnClickListener(v -> itemsContainer.removeView(filterEntityView));
        final TextView valueButton = filterEntityView.findViewById(R.id.filterContainButton);
        if (valueButton != null) {
            final Context context = itemsContainer.getContext();
            final List<String> valueTitles = Arrays.asList(context.getResources().getStringArray(R.array.contains));
            // "out" indexes R.array.contains, and a missing key gives 0, the first title. An index
            // outside the array throws here.
            valueButton.setText(valueTitles.get(value.optInt("out")));
            valueButton.setTag(R.string.value1, value.optInt("out"));
            valueButton.setOnClickListener(v ->
                    new CustomAlertDialog<String>().setUp((Activity) context, valueTitles, selected -> {
                        valueButton.setText(selected.get(0));
                        // Only the first selected title is used. The tag becomes 0 when it equals
                        // the first title and 1 for any other, e.g. picking the second entry
                        // stores 1.
                        valueButton.setTag(R.string.value1, !TextUtils.equals(selected.get(0), valueTitles.get(0)) ? 1 : 0);
                    }).show());

        }
        // In single-condition mode only the delete icon is hidden. Rows from the stored "v" array
        // are still all shown.
        if (!useMultipleCondition) {
            View v = filterEntityView.findViewById(R.id.deleteImage);
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
        fillItemWithValue(filterEntityView,value);
        return filterEntityView;
    }

    /**
     * Called after the row is attached to the container, with the condition object for that row
     * (possibly empty).
     */
    protected abstract void fillItemWithValue(ViewGroup filterEntityView, JSONObject value);

    /**
     * An overriding layout must contain orTextView and deleteImage, because addConditionElement
     * uses them without null checks. filterContainButton is optional.
     */
    protected int getFilterItemLayout() {
        return R.layout.item_statistics_filter_item_button;
    }
}
