/*
 * Shows a non-cancelable text-input dialog that reuses the SMS template layout. The user can
 * insert entries from a caller-supplied list of field names at the cursor. On OK, the edited text
 * goes back through an Action2 together with the caller's arg. show stores the parent and the
 * field list. getPanel inflates the layout and hides the SMS-specific chips and the template
 * button. onClick opens a CustomAlertDialog picker, and the picker's first chosen entry is passed
 * to insertSelectedField. inputEditText is shared state: getPanel sets it and disposeDialog clears
 * it, so the result must be read before disposal.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Action2;

public class SelectFieldTemplatesDialog implements View.OnClickListener {
    /**
     * Holds the field only while the dialog is open. insertSelectedField dereferences it without a
     * null check, so inserts must happen before either button is pressed.
     */
    private EditText inputEditText;
    private List<String> fields;
    private Activity parentActivity;

    public void show(final Activity parent, final Object arg, String title, String value, List<String> fields, final Action2<Object, String> action) {
        this.parentActivity = parent;
        this.fields = fields;
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        // Without cancel, the dialog can close only through its two buttons, and both run
        // disposeDialog.
        builder.setCancelable(false);
        builder.setView(getPanel(parent, title, value));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            disposeDialog();
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // The text is read before disposeDialog nulls the field. In the opposite order the
            // callback would receive "".
            action.call(arg, getResultString());
            disposeDialog();
            dialog.cancel();
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private String getResultString() {
        // Returns "" once the dialog has been disposed.
        return inputEditText == null ? "" : inputEditText.getText().toString();
    }

    private void disposeDialog() {
        GUIUtils.hideKeyboard(inputEditText);
        inputEditText = null;
    }

    private LinearLayout getPanel(Context context, String title, String value) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_select_sms_template, null);
        inputEditText = layout.findViewById(R.id.inputEditText);
        inputEditText.setText(value);
        TextView titleTextView = layout.findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        // The "SMS_TAG" chips belong to the SMS variant. Here they are hidden and get no click
        // listener, so onClick's tag branch is not reached from them.
        for (View tv : GUIUtils.getViewsByTag(layout, "SMS_TAG")) {
            tv.setVisibility(View.GONE);
        }
        View chooseButton = layout.findViewById(R.id.chooseButton);
        chooseButton.setVisibility(View.GONE);
        chooseButton.setOnClickListener(this);
        TextView chooseFieldButton = layout.findViewById(R.id.chooseFieldButton);
        // With an empty field list the choose button stays hidden, so an empty picker can never
        // open.
        chooseFieldButton.setVisibility(fields.size() > 0 ? View.VISIBLE : View.GONE);
        chooseFieldButton.setText(R.string.choose);
        chooseFieldButton.setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View v) {
        if ("SMS_TAG".equals(v.getTag())) {
            insertSelectedField(((TextView) v).getText().toString());
        } else if (v.getId() == R.id.chooseFieldButton) {
            chooseField(parentActivity, this::insertSelectedField);
        }
    }

    private void insertSelectedField(String field) {
        // Selection indexes can be -1 when the field has no cursor, and clamping turns that into
        // an insert at position 0. A backward selection gives start greater than end, which
        // min/max reorder. For example, a selection from 8 back to 3 gives fromPos 3 and toPos 8,
        // so the field replaces characters 3 to 7.
        int selectionStart = Math.max(inputEditText.getSelectionStart(), 0);
        int selectionEnd = Math.max(inputEditText.getSelectionEnd(), 0);
        int fromPos = Math.min(selectionStart, selectionEnd);
        int toPos = Math.max(selectionStart, selectionEnd);
        Editable editable = inputEditText.getText();
        editable.replace(fromPos, toPos, field, 0, field.length());
    }

    public void chooseField(Activity parent, Action1<String> action) {
        // The picker receives its own copy of fields rather than the list stored on this object.
        List<String> friendTypes = new ArrayList<>();
        friendTypes.addAll(fields);
        CustomAlertDialog<String> dialog = new CustomAlertDialog<String>()
                .setUp(parent, friendTypes, list -> {
                    // Only the first selected entry is inserted. A null or empty selection, or a
                    // null action, does nothing.
                    if (list != null && list.size() > 0 && action != null) {
                        action.call(list.get(0));
                    }
                });
        dialog.show();
    }

    private void setTemplateResult(final String template) {
        inputEditText.setText(template);
    }

}
