/*
 * Wires the views of SpecialRepeatsActivity's layout into the activity's fields and hooks the main
 * action button to onMainActionClick, and unbind later reverses this. The lookups go through the
 * window's decor view, so the constructor must run after the activity has set its content view.
 * unbind may run only once per binding. Most fields come from optional lookups that stay null when
 * the layout lacks the id, while the action button is required.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/** Привязка вью для {@link SpecialRepeatsActivity}. */
public class SpecialRepeatsActivity_ViewBinding implements Unbinder {
    /**
     * Activity being bound. unbind sets it to null, which is how a second unbind call is detected.
     */
    private SpecialRepeatsActivity target;

    /**
     * Kept only so that unbind can detach the click listener from the main action button.
     */
    private View view7f090465;

    public SpecialRepeatsActivity_ViewBinding(SpecialRepeatsActivity activity) {
        this(activity, activity.getWindow().getDecorView());
    }

    public SpecialRepeatsActivity_ViewBinding(final SpecialRepeatsActivity target, View source) {
        this.target = target;

        View view;
        // Optional lookups return null instead of throwing when the id is missing, so the activity
        // must null-check these fields before use.
        target.intervalEditText = Utils.findOptionalViewAsType(source, R.id.intervalEditText, "field 'intervalEditText'", EditText.class);
        target.recurringTypeSpinner = Utils.findOptionalViewAsType(source, R.id.recurringTypeSpinner, "field 'recurringTypeSpinner'", Spinner.class);
        target.weekDayContainer = Utils.findOptionalViewAsType(source, R.id.weekDayContainer, "field 'weekDayContainer'", ConstraintLayout.class);
        target.checkBoxNeverEnd = Utils.findOptionalViewAsType(source, R.id.checkBoxNeverEnd, "field 'checkBoxNeverEnd'", CheckBox.class);
        target.dateCheckBox = Utils.findOptionalViewAsType(source, R.id.dateCheckBox, "field 'dateCheckBox'", CheckBox.class);
        target.limitEditTextDate = Utils.findOptionalViewAsType(source, R.id.limitEditTextDate, "field 'limitEditTextDate'", TextView.class);
        target.timesTxt = Utils.findOptionalViewAsType(source, R.id.timesTxt, "field 'timesTxt'", TextView.class);
        // Assigned with a plain findViewById, so this field is not cast to a widget type and is
        // likewise null when the layout has no such id.
        target.numberContainer = source.findViewById(R.id.numberContainer);
        target.numberCheckBox = Utils.findOptionalViewAsType(source, R.id.numberCheckBox, "field 'numberCheckBox'", CheckBox.class);
        target.limitEditTextNumber = Utils.findOptionalViewAsType(source, R.id.limitEditTextNumber, "field 'limitEditTextNumber'", EditText.class);
        target.monthDataSpinner = Utils.findOptionalViewAsType(source, R.id.monthDataSpinner, "field 'monthDataSpinner'", Spinner.class);
        // Required lookup: binding throws if the layout has no mainActionButton.
        view = Utils.findRequiredView(source, R.id.mainActionButton, "method 'onMainActionClick'");
        view7f090465 = view;
        // The debouncing listener drops a click that arrives right after another one, so a double
        // tap does not run onMainActionClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) { target.onMainActionClick(); }
        });
    }

    @Override
    public void unbind() {
        SpecialRepeatsActivity target = this.target;
        if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
        this.target = null;
        target.intervalEditText = null;
        target.recurringTypeSpinner = null;
        target.weekDayContainer = null;
        target.checkBoxNeverEnd = null;
        target.dateCheckBox = null;
        target.limitEditTextDate = null;
        target.timesTxt = null;
        target.numberContainer = null;
        target.numberCheckBox = null;
        target.limitEditTextNumber = null;
        target.monthDataSpinner = null;

        view7f090465.setOnClickListener(null);
        view7f090465 = null;
    }
}
