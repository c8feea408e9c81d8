/*
 * Connects CalendarDayFragment's view fields to its inflated layout and routes clicks on the sum
 * layout to onExpandFinancePanelClick through ButterKnife's debouncing listener, which drops rapid
 * repeated clicks. Only the sum layout is required; the other views are looked up optionally and
 * may be null, which is why the fragment null-checks them. unbind clears every field and the click
 * listener, and can succeed only once.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.controls.CalendarDayWidget;

public class CalendarDayFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which marks the binding as cleared.
     */
    private CalendarDayFragment target;

    /**
     * Kept so unbind can detach the click listener from the sum layout.
     */
    private View view7f0906ce;

    public CalendarDayFragment_ViewBinding(final CalendarDayFragment target, View source) {
        this.target = target;

        View view;
        target.widget = Utils.findOptionalViewAsType(source, R.id.calendar, "field 'widget'", CalendarDayWidget.class);
        // Required lookup: binding fails if sumLayout is missing, unlike the optional lookups
        // below.
        view = Utils.findRequiredView(source, R.id.sumLayout, "method 'onExpandFinancePanelClick'");
        target.sumLayout = view;
        view7f0906ce = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onExpandFinancePanelClick();
            }
        });
        target.pastDayOverlayLayout = source.findViewById(R.id.pastDayOverlayLayout);
        target.expandImage = Utils.findOptionalViewAsType(source, R.id.expandImage, "field 'expandImage'", ImageView.class);
        target.shortInfoPanel = source.findViewById(R.id.shortInfoPanel);
        target.fullInfoPanel = source.findViewById(R.id.fullInfoPanel);
        target.incomeTextView = Utils.findOptionalViewAsType(source, R.id.incomeTextView, "field 'incomeTextView'", TextView.class);
        target.outcomeTextView = Utils.findOptionalViewAsType(source, R.id.outcomeTextView, "field 'outcomeTextView'", TextView.class);
        target.totalTextView = Utils.findOptionalViewAsType(source, R.id.totalTextView, "field 'totalTextView'", TextView.class);
        target.total2TextView = Utils.findOptionalViewAsType(source, R.id.total2TextView, "field 'total2TextView'", TextView.class);
        target.salaryLayout = source.findViewById(R.id.salaryLayout);
        target.employeeSalaryTextView = Utils.findOptionalViewAsType(source, R.id.employeeSalaryTextView, "field 'employeeSalaryTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        CalendarDayFragment target = this.target;
        // A second unbind call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.widget = null;
        target.sumLayout = null;
        target.pastDayOverlayLayout = null;
        target.expandImage = null;
        target.shortInfoPanel = null;
        target.fullInfoPanel = null;
        target.incomeTextView = null;
        target.outcomeTextView = null;
        target.totalTextView = null;
        target.total2TextView = null;
        target.salaryLayout = null;
        target.employeeSalaryTextView = null;

        // Detaching the listener stops the view from holding a reference to the fragment.
        view7f0906ce.setOnClickListener(null);
        view7f0906ce = null;
    }
}
