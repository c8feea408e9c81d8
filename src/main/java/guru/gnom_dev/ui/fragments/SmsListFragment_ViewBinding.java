package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * Binds the views of SmsListFragment (the binding that SmsListFragment$$ViewInjector made in the
 * old style). Each view is required; binding throws if the layout lacks one of these ids.
 */
public class SmsListFragment_ViewBinding implements Unbinder {
  private SmsListFragment target;

  public SmsListFragment_ViewBinding(SmsListFragment target, View source) {
    this.target = target;

    target.noResultTextView = Utils.findRequiredViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
    target.mainScrollView = Utils.findRequiredViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  /**
   * Nulls the views, which is why the fragment checks progressBar and noResultTextView before use.
   */
  @Override
  public void unbind() {
    SmsListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noResultTextView = null;
    target.mainScrollView = null;
    target.progressBar = null;
  }
}
