/*
 * Connects the annotated fields of StatisticsTableActivity to views found under a source view, and
 * routes clicks on commentTextView to onCommentClick; unbind undoes both. commentTextView is
 * looked up as a required view, so binding fails without it. Every other field is optional and is
 * left null when its id is missing from the layout.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.mikephil.charting.charts.BarChart;

import guru.gnom_dev.R;

public class StatisticsTableActivity_ViewBinding implements Unbinder {
    private StatisticsTableActivity target;

    /**
     * Keeps the comment view so unbind can remove its click listener.
     */
    private View view2131296747;

    public StatisticsTableActivity_ViewBinding(StatisticsTableActivity target) {
        // Binds against the window's decor view, so the content view has to be set before this
        // runs.
        this(target, target.getWindow().getDecorView());
    }

    public StatisticsTableActivity_ViewBinding(final StatisticsTableActivity target, View source) {
        this.target = target;

        View view;
        target.periodSpinner = Utils.findOptionalViewAsType(source, R.id.periodSpinner, "field 'periodSpinner'", AppCompatSpinner.class);
        target.hintTextView = Utils.findOptionalViewAsType(source, R.id.hintTextView, "field 'hintTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.commentTextView, "method 'onCommentClick'");
        target.commentTextView = Utils.castView(view, R.id.commentTextView, "field 'commentTextView'", TextView.class);
        view2131296747 = view;
        // The debouncing listener ignores repeated clicks that arrive in quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onCommentClick(clickedView);
            }
        });
        target.dataTable = Utils.findOptionalViewAsType(source, R.id.dataTable, "field 'dataTable'", TableLayout.class);
        target.shimmerLayout = Utils.findOptionalViewAsType(source, R.id.shimmer_view_container, "field 'shimmerLayout'", ShimmerFrameLayout.class);
        // Looked up without a type check, and null when the id is absent.
        target.mainScrollView = source.findViewById(R.id.mainScrollView);
        target.chart = Utils.findOptionalViewAsType(source, R.id.chart1, "field 'chart'", BarChart.class);
        target.spinnerVisibleChart = Utils.findOptionalViewAsType(source, R.id.visibleCharts, "field 'spinnerVisibleChart'", Spinner.class);
    }

    @Override
    public void unbind() {
        StatisticsTableActivity target = this.target;
        // A second unbind fails because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.periodSpinner = null;
        target.hintTextView = null;
        target.commentTextView = null;
        target.dataTable = null;
        target.shimmerLayout = null;
        target.mainScrollView = null;
        target.chart = null;
        target.spinnerVisibleChart = null;

        view2131296747.setOnClickListener(null);
        view2131296747 = null;
    }
}
