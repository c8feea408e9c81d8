/*
 * Connects LoginFragment to its inflated view: the constructor looks up each view by id, stores it
 * in the fragment's fields and attaches debounced click listeners that call the fragment's
 * handlers, and unbind undoes all of it. unbind works once; a second call finds target null and
 * throws IllegalStateException.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private LoginFragment target;

  /**
   * Views that hold listeners, kept so unbind can detach them; googleSignInButton, newAccount and
   * loginButton are held only here because the fragment has no fields for them.
   */
  private View errorTextClickTarget;
  private View passShowClickTarget;
  private View messageClickTarget;
  private View yandexClickTarget;
  private View googleClickTarget;
  private View newAccountClickTarget;
  private View loginClickTarget;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    // Views with click handlers are required, so a layout without one fails here; userEditText and
    // passwordEditText are optional and may be left null.
    view = Utils.findRequiredView(source, R.id.errorTextView, "method 'onErrorTextViewClick'");
    target.errorTextView = Utils.castView(view, R.id.errorTextView, "field 'errorTextView'", TextView.class);
    errorTextClickTarget = view;
    // DebouncingOnClickListener drops clicks that follow one another too quickly, so a fast second
    // tap does not run the handler again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onErrorTextViewClick(p0);
      }
    });
    target.userEditText = Utils.findOptionalViewAsType(source, R.id.userEditText, "field 'userEditText'", EditText.class);
    target.passwordEditText = Utils.findOptionalViewAsType(source, R.id.passwordEditText, "field 'passwordEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.passShowButton, "method 'onPasswordSetVisibleClick'");
    target.passShowButton = view;
    passShowClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPasswordSetVisibleClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.messageTextView, "method 'onMessageClick'");
    target.messageTextView = Utils.castView(view, R.id.messageTextView, "field 'messageTextView'", TextView.class);
    messageClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessageClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.yandexSignInButton, "method 'onYandexSignInClick'");
    target.yandexSignInButton = view;
    yandexClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYandexSignInClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.googleSignInButton, "method 'onGoogleSignInClick'");
    googleClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoogleSignInClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.newAccount, "method 'onCreateNewAccount'");
    newAccountClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateNewAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.loginButton, "method 'onLoginClick'");
    loginClickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are released, so any later unbind fails at the check above.
    this.target = null;

    // Nulls the fragment's fields; afterResetPassword's null check on errorTextView depends on
    // this.
    target.errorTextView = null;
    target.userEditText = null;
    target.passwordEditText = null;
    target.passShowButton = null;
    target.messageTextView = null;
    target.yandexSignInButton = null;

    // Detaches each listener so the views stop calling into the fragment once it is unbound.
    errorTextClickTarget.setOnClickListener(null);
    errorTextClickTarget = null;
    passShowClickTarget.setOnClickListener(null);
    passShowClickTarget = null;
    messageClickTarget.setOnClickListener(null);
    messageClickTarget = null;
    yandexClickTarget.setOnClickListener(null);
    yandexClickTarget = null;
    googleClickTarget.setOnClickListener(null);
    googleClickTarget = null;
    newAccountClickTarget.setOnClickListener(null);
    newAccountClickTarget = null;
    loginClickTarget.setOnClickListener(null);
    loginClickTarget = null;
  }
}
