/*
 * Binds PreferenceGnomServicesActivity's infoTextView and connects its install button to
 * onInstallButtonClick, passing the clicked view. The install button is required, so a missing id
 * fails the binding, while infoTextView is optional and may stay null. unbind clears the field and
 * detaches the listener. It can run only once, and a second call throws IllegalStateException.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceGnomServicesActivity_ViewBinding implements Unbinder {
  private PreferenceGnomServicesActivity target;

  private View installButtonView;

  @UiThread
  public PreferenceGnomServicesActivity_ViewBinding(PreferenceGnomServicesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreferenceGnomServicesActivity_ViewBinding(final PreferenceGnomServicesActivity target,
      View source) {
    this.target = target;

    View view;
    // Optional lookup; if the id is missing, infoTextView stays null.
    target.infoTextView = Utils.findOptionalViewAsType(source, R.id.infoTextView, "field 'infoTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.installButton, "method 'onInstallButtonClick'");
    installButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInstallButtonClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PreferenceGnomServicesActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.infoTextView = null;

    // Detaching the listener removes the captured reference to the activity.
    installButtonView.setOnClickListener(null);
    installButtonView = null;
  }
}
