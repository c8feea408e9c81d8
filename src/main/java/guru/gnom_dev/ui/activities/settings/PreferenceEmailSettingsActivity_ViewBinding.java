/*
 * Binds PreferenceEmailSettingsActivity's annotated fields and handlers to views under a root
 * view, following ButterKnife's Unbinder contract. The layout and text fields are looked up as
 * optional. The switch, password hint image and test button are required and get listeners that
 * forward to the activity. The three view fields keep those views so unbind can detach the
 * listeners; unbind clears the target's fields and can succeed only once.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceEmailSettingsActivity_ViewBinding implements Unbinder {
  private PreferenceEmailSettingsActivity target;

  private View view7f090643;

  private View view7f090572;

  private View view7f090701;

  @UiThread
  public PreferenceEmailSettingsActivity_ViewBinding(PreferenceEmailSettingsActivity target) {
    // The root is the window's decor view, so the activity's content must be set before this
    // binding is made.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreferenceEmailSettingsActivity_ViewBinding(final PreferenceEmailSettingsActivity target,
      View source) {
    this.target = target;

    View view;
    // Optional lookups leave a field null when the layout has no view with that id.
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", LinearLayout.class);
    target.emailEditText = Utils.findOptionalViewAsType(source, R.id.emailEditText, "field 'emailEditText'", EditText.class);
    target.passwordEditText = Utils.findOptionalViewAsType(source, R.id.passwordEditText, "field 'passwordEditText'", EditText.class);
    target.smtpEditText = Utils.findOptionalViewAsType(source, R.id.smtpEditText, "field 'smtpEditText'", EditText.class);
    target.portEditText = Utils.findOptionalViewAsType(source, R.id.portEditText, "field 'portEditText'", EditText.class);
    target.signatureEditText = Utils.findOptionalViewAsType(source, R.id.signatureEditText, "field 'signatureEditText'", EditText.class);
    // A required lookup fails when the view is absent, so the layout must contain the switch, the
    // hint image and the test button.
    view = Utils.findRequiredView(source, R.id.sendFromDeviceSwitch, "method 'onSendFromDeviceSwitchCheckedChanged'");
    target.sendFromDeviceSwitch = Utils.castView(view, R.id.sendFromDeviceSwitch, "field 'sendFromDeviceSwitch'", SwitchCompat.class);
    view7f090643 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSendFromDeviceSwitchCheckedChanged(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.passwordHintImageView, "method 'onPasswordHintClick'");
    view7f090572 = view;
    // The debouncing listener ignores further clicks that arrive before the previous one has been
    // handled in the same frame.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override

      public void doClick(View p0) {
        target.onPasswordHintClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.testButton, "method 'onTestButtonClick'");
    view7f090701 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override

      public void doClick(View p0) {
        target.onTestButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PreferenceEmailSettingsActivity target = this.target;
    // target is nulled below, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.parentLayout = null;
    target.emailEditText = null;
    target.passwordEditText = null;
    target.smtpEditText = null;
    target.portEditText = null;
    target.signatureEditText = null;
    target.sendFromDeviceSwitch = null;

    ((CompoundButton) view7f090643).setOnCheckedChangeListener(null);
    view7f090643 = null;
    view7f090572.setOnClickListener(null);
    view7f090572 = null;
    view7f090701.setOnClickListener(null);
    view7f090701 = null;
  }
}
