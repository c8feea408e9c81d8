/*
 * Binds StartupFragment's clickable views to its @OnClick handlers and fills its two @BindView
 * fields, then undoes all of it in unbind. Every view looked up here is required, so construction
 * throws if the layout lacks any of the five ids. Each view with a listener is kept in its own
 * field so unbind can detach it, and unbind may run only once.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/** Привязка вью для {@link StartupFragment}. */
public class StartupFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind call sees null and throws.
   */
  private StartupFragment target;

  private View view7f090797;
  private View view7f0907e2;
  private View view7f09045e;
  private View view7f0905dc;
  private View view7f09035a;

  public StartupFragment_ViewBinding(final StartupFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.usageConditionTextView, "method 'onTermsClick'");
    // The same required view is cast to TextView for the field and also gets the terms click
    // listener.
    target.usageConditionTextView = Utils.castView(view, R.id.usageConditionTextView, "field 'usageConditionTextView'", TextView.class);
    view7f090797 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onTermsClick(); }
    });
    view = Utils.findRequiredView(source, R.id.yandexSignInButton, "method 'onYandexSignInClick'");
    target.yandexSignInButton = view;
    view7f0907e2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onYandexSignInClick(); }
    });
    view = Utils.findRequiredView(source, R.id.loginButton, "method 'onSignInClick'");
    view7f09045e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      // Only onSignInClick takes the clicked view, so p0 is passed through here.
      @Override public void doClick(View p0) { target.onSignInClick(p0); }
    });
    view = Utils.findRequiredView(source, R.id.registerButton, "method 'onSignUpClick'");
    view7f0905dc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onSignUpClick(); }
    });
    view = Utils.findRequiredView(source, R.id.googleSignInButton, "method 'onGoogleSignInClick'");
    view7f09035a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) { target.onGoogleSignInClick(); }
    });
  }

  @Override
  public void unbind() {
    StartupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are cleared before the listeners are detached. After unbind, these fields are
    // null, so the fragment must not use them.
    target.usageConditionTextView = null;
    target.yandexSignInButton = null;

    view7f090797.setOnClickListener(null);
    view7f090797 = null;
    view7f0907e2.setOnClickListener(null);
    view7f0907e2 = null;
    view7f09045e.setOnClickListener(null);
    view7f09045e = null;
    view7f0905dc.setOnClickListener(null);
    view7f0905dc = null;
    view7f09035a.setOnClickListener(null);
    view7f09035a = null;
  }
}
