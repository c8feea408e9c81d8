/*
 * Connects the fragment's recyclerView and progressBar fields to the views with those ids in the
 * source view, leaving a field null when its view is absent. unbind clears both fields.
 */
package guru.gnom_dev.ui.activities.tutorial;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class TutorialsHeadsFragment_ViewBinding implements Unbinder {
  private TutorialsHeadsFragment target;

  public TutorialsHeadsFragment_ViewBinding(TutorialsHeadsFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findOptionalViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TutorialsHeadsFragment target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.progressBar = null;
  }
}
