/*
 * Date filter whose condition rows use the plain text item layout, showing each condition's "t"
 * value in its input field.
 */
package guru.gnom_dev.bl.statistics;

import android.view.ViewGroup;
import android.widget.EditText;

import guru.gnom_dev.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фильтр по дате
 */
public class FilterDate extends FilterWhichContaines {

    public FilterDate(String id) {
        this(id, R.drawable.calendar_days);
    }

    /**
     * Both constructors register the filter as INPUT_TYPE_DATE; the one-argument form uses the
     * calendar icon.
     */
    public FilterDate(String id, int iconId) {
        super(id, INPUT_TYPE_DATE, iconId);
    }

    @Override
    protected void fillItemWithValue(ViewGroup filterItemLayout, JSONObject objFilterCondition) {
        String value = objFilterCondition.optString("t", "");
        EditText sEditView = filterItemLayout.findViewById(R.id.valueEditText);
        sEditView.setText(value);
    }

    @Override
    protected void valueToForm(ViewGroup filterItemLayout, JSONObject objFilterCondition) {
        //в списке условий должно быть хотя бы одно, пусть и пустое
        JSONArray values = objFilterCondition.optJSONArray("v");
        // A missing "v" yields a new local array; an existing empty one gets an empty condition
        // object appended in place before the base class fills the form.
        if (values == null) values = new JSONArray();
        if (values.length() == 0) values.put(new JSONObject());
        super.valueToForm(filterItemLayout, objFilterCondition);
    }

    @Override
    protected int getFilterItemLayout() {
        return R.layout.item_statistics_filter_item_text;
    }

}
