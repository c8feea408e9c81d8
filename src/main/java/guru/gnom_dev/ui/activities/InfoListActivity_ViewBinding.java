/*
 * Connects InfoListActivity to its views from a root view. It finds the fragment container and the
 * main action button, and sends debounced button clicks to onMainActionButtonClick. unbind clears
 * those fields and the listener, and works only once.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class InfoListActivity_ViewBinding implements Unbinder {
  private InfoListActivity target;

  private View mainActionButtonView;

  public InfoListActivity_ViewBinding(InfoListActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public InfoListActivity_ViewBinding(final InfoListActivity target, View source) {
    this.target = target;

    target.fragmentContainer = Utils.findOptionalViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", LinearLayout.class);
    View view;
    view = source.findViewById(R.id.mainActionButton);
    target.mainActionButton = view;
    // The button may be absent from the layout; then no listener is attached and unbind skips it.
    if (view != null) {
      mainActionButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMainActionButtonClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    InfoListActivity target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;
    target.mainActionButton = null;

    if (mainActionButtonView != null) {
      mainActionButtonView.setOnClickListener(null);
      mainActionButtonView = null;
    }
  }
}
