package guru.gnom_dev.ui.activities.base;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of GnomActionBarAddActivity: a click on the optional main action button runs
 * onMainActionButtonClick.
 */
public class GnomActionBarAddActivity_ViewBinding implements Unbinder {
  private GnomActionBarAddActivity target;

  private View mainActionButtonClickView;

  @UiThread
  public GnomActionBarAddActivity_ViewBinding(GnomActionBarAddActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GnomActionBarAddActivity_ViewBinding(final GnomActionBarAddActivity target, View source) {
    this.target = target;

    View view;
    view = source.findViewById(R.id.mainActionButton);
    if (view != null) {
      mainActionButtonClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMainActionButtonClick();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    if (mainActionButtonClickView != null) {
      mainActionButtonClickView.setOnClickListener(null);
      mainActionButtonClickView = null;
    }
  }
}
