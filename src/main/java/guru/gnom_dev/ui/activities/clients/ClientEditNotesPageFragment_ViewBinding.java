/*
 * Butter Knife view binding for ClientEditNotesPageFragment. The constructor copies four optional
 * views from the source view into the fragment's fields, and a view missing from the layout leaves
 * its field null. unbind clears those fields and drops the fragment reference.
 */
package guru.gnom_dev.ui.activities.clients;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ClientEditNotesPageFragment_ViewBinding implements Unbinder {
    private ClientEditNotesPageFragment target;

    @UiThread
    public ClientEditNotesPageFragment_ViewBinding(ClientEditNotesPageFragment target, View source) {
        this.target = target;

        target.toolbarTitle = Utils.findOptionalViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
        target.titleSpinnerLayout = Utils.findOptionalViewAsType(source, R.id.titleSpinnerLayout, "field 'titleSpinnerLayout'", LinearLayout.class);
        target.titleSpinner = Utils.findOptionalViewAsType(source, R.id.titleSpinner, "field 'titleSpinner'", Spinner.class);
        target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ClientEditNotesPageFragment target = this.target;
        // A second unbind finds the target already cleared and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbarTitle = null;
        target.titleSpinnerLayout = null;
        target.titleSpinner = null;
        target.noResultTextView = null;
    }
}
