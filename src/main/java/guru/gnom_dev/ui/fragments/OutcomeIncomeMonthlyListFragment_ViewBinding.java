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
 * ButterKnife binding of OutcomeIncomeMonthlyListFragment: all three views are @Nullable, so a
 * missing id leaves its field null.
 */
public class OutcomeIncomeMonthlyListFragment_ViewBinding implements Unbinder {
  private OutcomeIncomeMonthlyListFragment target;

  @UiThread
  public OutcomeIncomeMonthlyListFragment_ViewBinding(OutcomeIncomeMonthlyListFragment target, View source) {
    this.target = target;

    target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", RecyclerView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    OutcomeIncomeMonthlyListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScrollView = null;
    target.progressBar = null;
    target.noResultTextView = null;
  }
}
