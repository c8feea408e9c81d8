/*
 * Binds the event list fragment's views. The recycler view is looked up as optional and may stay
 * null, while the add button is required and forwards clicks to onAddEventButtonClick. unbind
 * reverses this once and throws if called again.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CalendarEventListFragment_ViewBinding implements Unbinder {
    private CalendarEventListFragment target;

    /**
     * Kept so unbind can remove the click listener set on it.
     */
    private View addEventButtonView;

    public CalendarEventListFragment_ViewBinding(final CalendarEventListFragment target, View source) {
        this.target = target;

        View view;
        target.eventListRecyclerView = Utils.findOptionalViewAsType(source, R.id.eventListRecyclerView, "field 'eventListRecyclerView'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.addEventButton, "method 'onAddEventButtonClick'");
        addEventButtonView = view;
        // The debouncing listener ignores rapid repeated clicks on the button.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAddEventButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        CalendarEventListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.eventListRecyclerView = null;

        addEventButtonView.setOnClickListener(null);
        addEventButtonView = null;
    }
}
