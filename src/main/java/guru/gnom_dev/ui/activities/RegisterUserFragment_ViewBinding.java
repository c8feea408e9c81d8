/*
 * Connects RegisterUserFragment to its layout. The constructor fills its six view fields and hooks
 * debounced clicks on four views to the matching handlers, keeping each of those views in a field
 * so unbind can remove its listener. unbind clears the fragment's fields and listeners and may be
 * called only once; a second call throws IllegalStateException.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class RegisterUserFragment_ViewBinding implements Unbinder {
  private RegisterUserFragment target;

  private View view7f0a01d9;

  private View view7f0a033f;

  private View view7f0a0547;

  private View view7f0a04f2;

  public RegisterUserFragment_ViewBinding(final RegisterUserFragment target, View source) {
    this.target = target;

    View view;
    // Optional lookups leave a field null when the view is absent instead of throwing.
    target.userEditText = Utils.findOptionalViewAsType(source, R.id.userEditText, "field 'userEditText'", EditText.class);
    target.passwordEditText = Utils.findOptionalViewAsType(source, R.id.passwordEditText, "field 'passwordEditText'", EditText.class);
    target.errorTextView = Utils.findOptionalViewAsType(source, R.id.errorTextView, "field 'errorTextView'", TextView.class);
    // findRequiredView throws if the view is missing and castView checks its type, so the create,
    // privacy, Yandex and Google views must all exist in the layout.
    view = Utils.findRequiredView(source, R.id.createAccountButton, "method 'onCreateAccountClick'");
    target.createAccountButton = Utils.castView(view, R.id.createAccountButton, "field 'createAccountButton'", Button.class);
    view7f0a01d9 = view;
    // A debounced listener that ignores rapid repeat taps and passes the clicked view on to
    // onCreateAccountClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateAccountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.usageConditionTextView, "method 'onPrivacyClick'");
    target.usageConditionTextView = Utils.castView(view, R.id.usageConditionTextView, "field 'usageConditionTextView'", TextView.class);
    view7f0a0547 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.yandexSignInButton, "method 'onYandexSignInClick'");
    target.yandexSignInButton = view;
    view7f0a04f2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYandexSignInClick();
      }
    });
    // The Google button gets only a listener; the fragment has no field for it.
    view = Utils.findRequiredView(source, R.id.googleSignInButton, "method 'onGoogleSignInClick'");
    view7f0a033f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoogleSignInClick();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterUserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userEditText = null;
    target.passwordEditText = null;
    target.errorTextView = null;
    target.createAccountButton = null;
    target.usageConditionTextView = null;
    target.yandexSignInButton = null;

    // Each stored view drops its listener so it no longer calls into the fragment.
    view7f0a01d9.setOnClickListener(null);
    view7f0a01d9 = null;
    view7f0a0547.setOnClickListener(null);
    view7f0a0547 = null;
    view7f0a04f2.setOnClickListener(null);
    view7f0a04f2 = null;
    view7f0a033f.setOnClickListener(null);
    view7f0a033f = null;
  }
}
