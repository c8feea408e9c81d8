/*
 * Binds three required views of the inflated layout to the target fragment's fields when it is
 * constructed. Each lookup checks the view's type (RecyclerView, ProgressBar, TextView) and throws
 * if the view is missing or has another type. No listeners are attached. unbind nulls the three
 * fields and forgets the target, so the fragment stops holding views.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of TrashListFragment: the list, its progress bar and the empty-result text
 * are required in fragment_simple_list.
 */
public class TrashListFragment_ViewBinding implements Unbinder {
  private TrashListFragment target;

  @UiThread
  public TrashListFragment_ViewBinding(TrashListFragment target, View source) {
    this.target = target;

    target.mainScrollView = Utils.findRequiredViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.noResultTextView = Utils.findRequiredViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TrashListFragment target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScrollView = null;
    target.progressBar = null;
    target.noResultTextView = null;
  }
}
