/*
 * Connects ChoosePaymentWizardFragment to its layout. The constructor looks up the four
 * LinearLayout containers under the given root and assigns them to the fragment's fields, and
 * unbind sets them back to null. The lookups are optional, so a missing id leaves its field null
 * instead of failing. unbind may run once per instance; a second call throws IllegalStateException
 * because target has already been cleared.
 */
package guru.gnom_dev.ui.activities.payments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ChoosePaymentWizardFragment_ViewBinding implements Unbinder {
    private ChoosePaymentWizardFragment target;

    public ChoosePaymentWizardFragment_ViewBinding(ChoosePaymentWizardFragment target, View source) {
        this.target = target;

        target.wizardParent = Utils.findOptionalViewAsType(source, R.id.wizardParent, "field 'wizardParent'", LinearLayout.class);
        target.calendarOptionsContainer = Utils.findOptionalViewAsType(source, R.id.calendarOptionsContainer, "field 'calendarOptionsContainer'", LinearLayout.class);
        target.assistOptionsContainer = Utils.findOptionalViewAsType(source, R.id.assistOptionsContainer, "field 'assistOptionsContainer'", LinearLayout.class);
        target.expertOptionsContainer = Utils.findOptionalViewAsType(source, R.id.expertOptionsContainer, "field 'expertOptionsContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ChoosePaymentWizardFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.wizardParent = null;
        target.calendarOptionsContainer = null;
        target.assistOptionsContainer = null;
        target.expertOptionsContainer = null;

    }
}
