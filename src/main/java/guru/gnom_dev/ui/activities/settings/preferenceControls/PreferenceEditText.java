/*
 * A settings row with a title and a multi-line EditText bound to one string setting. createLayout
 * inflates the row through create, binds the title and editor, then loads the stored value with
 * valueToControl. Subclasses override create and valueToControl to change the layout and how
 * values are loaded. save writes the text back only when it differs from the value loaded.
 */
package guru.gnom_dev.ui.activities.settings.preferenceControls;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.TextUtilsExt;

public class PreferenceEditText extends PreferenceBaseControl {
    protected final String defaultValue;
    private final String title;
    protected EditText editText;
    /**
     * Value loaded by valueToControl; save compares against it to skip writes that change nothing.
     */
    private String initialValue;

    public PreferenceEditText(String title, String settingKey, String defaultValue) {
        super(settingKey);
        this.title = title;
        this.defaultValue = defaultValue;
    }

    @Override
    public View getView() {
        return editText;
    }

    @Override
    public ViewGroup createLayout(LayoutInflater inflater) {
        // Must run first so that layoutItem exists for the lookups below.
        create(inflater);

        TextView title = layoutItem.findViewById(R.id.titleTextView);
        title.setText(this.title);
        editText = layoutItem.findViewById(R.id.valueEditText);
        editText.setLines(2);
        editText.setMaxLines(50);

        // Runs last because it needs editText to be assigned.
        valueToControl();

        return layoutItem;
    }

    @Override
    public boolean save() {
        if( editText == null)
            return false;

        String value = editText.getText().toString();
        if (!TextUtils.equals(value, initialValue)) {
            SettingsServices.set(getKey(), value);
            return true;
        }
        return false;
    }

    protected void valueToControl() {
        String value = SettingsServices.get(getKey(), defaultValue);
        // A stored literal "null" is shown as an empty field.
        if( value == null || value.equals("null"))
            value = "";

        initialValue = value;
        editText.setText(value);
        // The hint shows the default value, shortened by cutToLength2 with a limit of 30.
        editText.setHint( TextUtilsExt.cutToLength2( this.defaultValue, 30, true));
    }

    protected void create(LayoutInflater inflater) {
        layoutItem = (ViewGroup) inflater.inflate(R.layout.item_preference_simple_edit_with_action, null);
        layoutItem.findViewById(R.id.titleListButton).setVisibility(View.GONE);
        // INVISIBLE rather than GONE, so the action button still takes up its space in the row.
        layoutItem.findViewById(R.id.actionButton).setVisibility(View.INVISIBLE);
    }

    public void requestFocus() {
        if( editText != null)
            editText.requestFocus();
    }

    public void setText( String text) {
        if( editText != null)
            editText.setText( text);
    }

    public String getText() {
        if( editText != null)
            return editText.getText().toString();
        return "";
    }

    /**
     * Takes a color resource id, not a color value; ContextCompat resolves it through the editor's
     * context.
     */
    public void setBackgroundColor( int colorId) {
        if( editText != null)
            editText.setBackgroundColor(ContextCompat.getColor(editText.getContext(), colorId));
    }
}
