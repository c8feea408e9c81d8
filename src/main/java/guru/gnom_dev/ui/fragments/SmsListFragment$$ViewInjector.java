/*
 * Looks up the three views the SMS list fragment needs by their ids in the given source and stores
 * them, cast to their widget types, in the fragment's fields; reset sets those same fields back to
 * null.
 */
package guru.gnom_dev.ui.fragments;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import guru.gnom_dev.R;

public class SmsListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SmsListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.noResultTextView, "field 'noResultTextView'");
    target.noResultTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.mainScrollView, "field 'mainScrollView'");
    target.mainScrollView = (RecyclerView) view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
  }

  /**
   * Leaves the fragment holding no references to the views.
   */
  public static void reset(SmsListFragment target) {
    target.noResultTextView = null;
    target.mainScrollView = null;
    target.progressBar = null;
  }
}
