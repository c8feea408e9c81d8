/*
 * The constructor fills three fields of the target from source, with the list typed as
 * FastScrollRecyclerView, and unbind sets them back to null.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import com.l4digital.fastscroll.FastScrollRecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of EventsListFragment: the fast-scroll list, its progress bar and the empty-
 * result text are required in fragment_events_list.
 */
public class EventsListFragment_ViewBinding implements Unbinder {
  private EventsListFragment target;

  @UiThread
  public EventsListFragment_ViewBinding(EventsListFragment target, View source) {
    this.target = target;

    // The lookup fails if the view is missing or is not a FastScrollRecyclerView.
    target.mainScrollView = Utils.findRequiredViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", FastScrollRecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.noResultTextView = Utils.findRequiredViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    EventsListFragment target = this.target;
    // A second unbind throws IllegalStateException, which GnomFragment.unbind catches and ignores.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScrollView = null;
    target.progressBar = null;
    target.noResultTextView = null;
  }
}
