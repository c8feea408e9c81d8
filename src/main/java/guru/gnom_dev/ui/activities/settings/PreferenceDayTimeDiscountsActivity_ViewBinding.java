/*
 * Binds the activity's save button after the base binding has run, so that a click calls saveAData
 * through ButterKnife's debouncing listener. unbind undoes this in the reverse order.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceDayTimeDiscountsActivity_ViewBinding extends PreferenceBaseActivity_ViewBinding {
    private PreferenceDayTimeDiscountsActivity target;

    /**
     * The save button is kept here only so that unbind can detach its listener.
     */
    private View view7f09060d;

    public PreferenceDayTimeDiscountsActivity_ViewBinding(PreferenceDayTimeDiscountsActivity target) {
        // With no source view given, the window's decor view is searched for the bound ids.
        this(target, target.getWindow().getDecorView());
    }

    public PreferenceDayTimeDiscountsActivity_ViewBinding(final PreferenceDayTimeDiscountsActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.saveButton, "method 'saveAData'");
        view7f09060d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveAData();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind throws instead of running twice, because target is cleared on the first
        // call.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        view7f09060d.setOnClickListener(null);
        view7f09060d = null;

        // The base bindings are cleared last, after this class has released its own view.
        super.unbind();
    }
}
