package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of PreferenceBaseActivity. mainLayout, which receives the preference rows,
 * is required; progressBar is optional, since isProgress checks it for null.
 */
public class PreferenceBaseActivity_ViewBinding implements Unbinder {
  private PreferenceBaseActivity target;

  @UiThread
  public PreferenceBaseActivity_ViewBinding(PreferenceBaseActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreferenceBaseActivity_ViewBinding(PreferenceBaseActivity target, View source) {
    this.target = target;

    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.mainLayout, "field 'mainLayout'", LinearLayout.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PreferenceBaseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.progressBar = null;
  }
}
