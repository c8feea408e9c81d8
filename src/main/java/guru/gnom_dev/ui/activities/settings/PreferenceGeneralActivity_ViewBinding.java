/*
 * Binds PreferenceGeneralActivity's fields to views in its layout and connects clicks and the
 * main-device switch to the activity's handler methods, then undoes all of this in unbind. The
 * constructor runs the base class binding first and then searches under source for each view.
 * Required views fail the binding at once if their id is missing. Optional views are left null,
 * and they get a listener only when they are present. Every view that gets a listener is also kept
 * in a private field, so unbind can detach it even where the activity has no field for it. unbind
 * works once per binding and hands over to the base class last.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity_ViewBinding;

/**
 * Required lookups must succeed or construction fails, so the layout must contain every id looked
 * up with findRequiredView.
 */
public class PreferenceGeneralActivity_ViewBinding extends GnomActionBarOkActivity_ViewBinding {
  /**
   * Activity being bound; unbind sets it to null, and that null is the sign that the bindings are
   * already released.
   */
  private PreferenceGeneralActivity target;

  /**
   * Each of these fields holds a view that has a listener attached, kept only so unbind can remove
   * that listener.
   */
  private View editContactButtonView;

  private View isMainDeviceCheckboxView;

  private View confirmButtonView;

  private View changeServerButtonView;

  private View removeAccountButtonView;

  private View showDevicesButtonView;

  private View editTarifButtonView;

  private View payButtonView;

  private View helpTariffImageView;

  private View phoneLayoutView;

  private View nameLayoutView;

  private View addressLayoutView;

  private View restorePasswordButtonView;

  private View clearCookiesButtonView;

  private View gotoWebButtonView;

  /**
   * Uses the window's decor view as the root, so every lookup searches the activity's whole view
   * tree.
   */
  @UiThread
  public PreferenceGeneralActivity_ViewBinding(PreferenceGeneralActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreferenceGeneralActivity_ViewBinding(final PreferenceGeneralActivity target,
      View source) {
    // The base class binds its own views before this class binds the settings views.
    super(target, source);

    this.target = target;

    View view;
    // The description string is used in the exception message when the id is absent, so a layout
    // error names the handler that needed the view.
    view = Utils.findRequiredView(source, R.id.editContactButton, "method 'onEditContactButtonClick'");
    target.editContactButton = view;
    editContactButtonView = view;
    // ButterKnife's debouncing listener drops repeated clicks that arrive before the first one has
    // been handled, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditContactButtonClick(p0);
      }
    });
    // Optional lookups leave the field null when the id is absent or the view is not a TextView
    // subtype, so the activity must null-check these fields.
    target.emailTextView = Utils.findOptionalViewAsType(source, R.id.emailTextView, "field 'emailTextView'", TextView.class);
    target.nameTextView = Utils.findOptionalViewAsType(source, R.id.nameTextView, "field 'nameTextView'", TextView.class);
    target.addressTextView = Utils.findOptionalViewAsType(source, R.id.addressTextView, "field 'addressTextView'", TextView.class);
    target.phoneTextView = Utils.findOptionalViewAsType(source, R.id.phoneTextView, "field 'phoneTextView'", TextView.class);
    target.phoneSubtitleTextView = Utils.findOptionalViewAsType(source, R.id.phoneSubtitleTextView, "field 'phoneSubtitleTextView'", TextView.class);
    target.tariffTextView = Utils.findOptionalViewAsType(source, R.id.tariffTextView, "field 'tariffTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.isMainDeviceCheckbox, "method 'onMainDeviceCheckedChanged'");
    // castView fails unless the view is a SwitchCompat; the CompoundButton cast below relies on
    // SwitchCompat being a CompoundButton.
    target.isMainDeviceCheckbox = Utils.castView(view, R.id.isMainDeviceCheckbox, "field 'isMainDeviceCheckbox'", SwitchCompat.class);
    isMainDeviceCheckboxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onMainDeviceCheckedChanged(p0, p1);
      }
    });
    target.tariffSubtitleTextView = Utils.findOptionalViewAsType(source, R.id.tariffSubtitleTextView, "field 'tariffSubtitleTextView'", TextView.class);
    target.nameAlarmImageView = Utils.findOptionalViewAsType(source, R.id.nameAlarmImageView, "field 'nameAlarmImageView'", ImageView.class);
    target.addressAlarmImageView = Utils.findOptionalViewAsType(source, R.id.addressAlarmImageView, "field 'addressAlarmImageView'", ImageView.class);
    target.confirmCodeLayout = Utils.findOptionalViewAsType(source, R.id.confirmCodeLayout, "field 'confirmCodeLayout'", ViewGroup.class);
    // confirmButton is optional, so a plain findViewById is used and the listener is attached only
    // when the view exists; unbind repeats that null check.
    view = source.findViewById(R.id.confirmButton);
    target.confirmButton = view;
    if (view != null) {
      confirmButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onConfirmPhoneButtonClick(p0);
        }
      });
    }
    target.confirmCodeEditText = Utils.findOptionalViewAsType(source, R.id.confirmCodeEditText, "field 'confirmCodeEditText'", EditText.class);
    target.phoneAlarmImageView = Utils.findOptionalViewAsType(source, R.id.phoneAlarmImageView, "field 'phoneAlarmImageView'", ImageView.class);
    target.phoneConfirmedImageView = Utils.findOptionalViewAsType(source, R.id.phoneConfirmedImageView, "field 'phoneConfirmedImageView'", ImageView.class);
    target.tariffAlarmImageView = Utils.findOptionalViewAsType(source, R.id.tariffAlarmImageView, "field 'tariffAlarmImageView'", ImageView.class);
    target.serverTitle = Utils.findOptionalViewAsType(source, R.id.serverTitle, "field 'serverTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.changeServerButton, "method 'onChangeServerClick'");
    target.changeServerButton = view;
    changeServerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeServerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.removeAccountView, "method 'onRemoveAccountButtonClick'");
    target.removeAccountButton = view;
    removeAccountButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveAccountButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.showDevicesButton, "method 'onShowDevicesButtonClick'");
    target.showDevicesButton = view;
    showDevicesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowDevicesButtonClick();
      }
    });
    // editTarifButton and payButton both call onPayButtonClick and have no activity field; they
    // are bound only for their clicks.
    view = Utils.findRequiredView(source, R.id.editTarifButton, "method 'onPayButtonClick'");
    editTarifButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.payButton, "method 'onPayButtonClick'");
    payButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.helpTariffImage, "method 'onTariffDescriptionButtonClick'");
    helpTariffImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTariffDescriptionButtonClick();
      }
    });
    // The phone, name and address rows share onEditContactButtonClick with editContactButton, and
    // each passes itself as the clicked view.
    view = Utils.findRequiredView(source, R.id.phoneLayout, "method 'onEditContactButtonClick'");
    phoneLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditContactButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.nameLayout, "method 'onEditContactButtonClick'");
    nameLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditContactButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.addressLayout, "method 'onEditContactButtonClick'");
    addressLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditContactButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.restorePasswordButton, "method 'onRestoreButtonClick'");
    restorePasswordButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestoreButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.clearCookiesButton, "method 'onClearCookiesButtonClick'");
    clearCookiesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearCookiesButtonClick();
      }
    });
    // gotoWebButton is optional like confirmButton; if it is absent, gotoWebButtonView stays null
    // and unbind skips it.
    view = source.findViewById(R.id.gotoWebButton);
    if (view != null) {
      gotoWebButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onGotoWebButtonClick();
        }
      });
    }
  }

  /**
   * Reverses the constructor. A second call throws IllegalStateException instead of touching
   * fields that are already cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    PreferenceGeneralActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the other steps so that any later call sees the binding as released.
    this.target = null;

    // Nulling the activity's fields stops it from holding on to views after unbinding.
    target.editContactButton = null;
    target.emailTextView = null;
    target.nameTextView = null;
    target.addressTextView = null;
    target.phoneTextView = null;
    target.phoneSubtitleTextView = null;
    target.tariffTextView = null;
    target.isMainDeviceCheckbox = null;
    target.tariffSubtitleTextView = null;
    target.nameAlarmImageView = null;
    target.addressAlarmImageView = null;
    target.confirmCodeLayout = null;
    target.confirmButton = null;
    target.confirmCodeEditText = null;
    target.phoneAlarmImageView = null;
    target.phoneConfirmedImageView = null;
    target.tariffAlarmImageView = null;
    target.serverTitle = null;
    target.changeServerButton = null;
    target.removeAccountButton = null;
    target.showDevicesButton = null;

    // The anonymous listeners capture target, so detaching them removes the views' link back to
    // the activity.
    editContactButtonView.setOnClickListener(null);
    editContactButtonView = null;
    ((CompoundButton) isMainDeviceCheckboxView).setOnCheckedChangeListener(null);
    isMainDeviceCheckboxView = null;
    // Guarded because confirmButton may be absent from the layout; the same applies to
    // gotoWebButton below.
    if (confirmButtonView != null) {
      confirmButtonView.setOnClickListener(null);
      confirmButtonView = null;
    }
    changeServerButtonView.setOnClickListener(null);
    changeServerButtonView = null;
    removeAccountButtonView.setOnClickListener(null);
    removeAccountButtonView = null;
    showDevicesButtonView.setOnClickListener(null);
    showDevicesButtonView = null;
    editTarifButtonView.setOnClickListener(null);
    editTarifButtonView = null;
    payButtonView.setOnClickListener(null);
    payButtonView = null;
    helpTariffImageView.setOnClickListener(null);
    helpTariffImageView = null;
    phoneLayoutView.setOnClickListener(null);
    phoneLayoutView = null;
    nameLayoutView.setOnClickListener(null);
    nameLayoutView = null;
    addressLayoutView.setOnClickListener(null);
    addressLayoutView = null;
    restorePasswordButtonView.setOnClickListener(null);
    restorePasswordButtonView = null;
    clearCookiesButtonView.setOnClickListener(null);
    clearCookiesButtonView = null;
    if (gotoWebButtonView != null) {
      gotoWebButtonView.setOnClickListener(null);
      gotoWebButtonView = null;
    }

    // The base class is unbound last, the reverse of the order used in the constructor.
    super.unbind();
  }
}
