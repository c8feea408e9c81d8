/*
 * Connects an OrdersFragment to three views of its layout. Every lookup is optional, so a missing
 * id leaves that field null instead of failing. unbind clears the fields and throws when called a
 * second time.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class OrdersFragment_ViewBinding implements Unbinder {
  private OrdersFragment target;

  public OrdersFragment_ViewBinding(OrdersFragment target, View source) {
    this.target = target;

    target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
    target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", RecyclerView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    OrdersFragment target = this.target;
    // The target is cleared before the fields, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noResultTextView = null;
    target.mainScrollView = null;
    target.progressBar = null;
  }
}
