/*
 * Wires the views of a client-date edit screen to fields and handler methods on the target
 * activity, and later removes that wiring. The constructor runs the base binder first. It then
 * looks up each view in the source view and stores it on the target. For interactive views it also
 * attaches a listener that forwards to a target method and keeps the view in a Ref field. unbind
 * may succeed only once: it clears the target's fields, detaches every listener through the Ref
 * fields, and then lets the base binder clear its own bindings.
 */
package guru.gnom_dev.ui.activities.clients;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

public class ClientDateEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private ClientDateEditActivity target;
  /**
   * Views that received a listener, kept only so unbind can remove it; each stays null if its view
   * was not found in the source.
   */
  private View wishCategoriesLayoutRef;
  private View addClientDateTextViewRef;
  private View notifyMeSwitchRef;
  private View notifyMeTextViewRef;
  private View sendSmsSwitchRef;
  private View notifyMsgTextViewRef;
  private View sendTimeTextViewRef;
  private View stopSwitchRef;
  private View stopDateTextViewRef;
  private View discountButtonRef;
  private View imgHelpDatePickerRef;

  public ClientDateEditActivity_ViewBinding(ClientDateEditActivity target) {
    // Searches the activity's whole window decor view, so every id is looked up across the full
    // window content.
    this(target, target.getWindow().getDecorView());
  }

  public ClientDateEditActivity_ViewBinding(ClientDateEditActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = source.findViewById(R.id.wishCategoriesLayout);
    // An absent view leaves the field null and is skipped by the null check below, so it gets no
    // listener and no Ref; a view of the wrong type makes castView fail.
    target.wishCategoriesLayout = Utils.castView(view, R.id.wishCategoriesLayout, "field 'wishCategoriesLayout'", ViewGroup.class);
    if (view != null) {
      this.wishCategoriesLayoutRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onWishCategoriesClick();
        }
      });
    }
    view = source.findViewById(R.id.addClientDateTextView);
    target.addClientDateTextView = Utils.castView(view, R.id.addClientDateTextView, "field 'addClientDateTextView'", TextView.class);
    if (view != null) {
      this.addClientDateTextViewRef = view;
      // This label runs the same onWishCategoriesClick handler as the wish categories layout
      // above, so tapping either one has the same effect.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onWishCategoriesClick();
        }
      });
    }
    // These optional lookups only fill fields; the views get no listener and therefore no Ref
    // entry for unbind to clean up.
    target.messageEdit = Utils.findOptionalViewAsType(source, R.id.messageEdit, "field 'messageEdit'", AppCompatEditText.class);
    target.addDateEdit = Utils.findOptionalViewAsType(source, R.id.addDateEdit, "field 'addDateEdit'", EditText.class);
    target.addMonthEdit = Utils.findOptionalViewAsType(source, R.id.addMonthEdit, "field 'addMonthEdit'", EditText.class);
    target.addYearEdit = Utils.findOptionalViewAsType(source, R.id.addYearEdit, "field 'addYearEdit'", EditText.class);
    view = source.findViewById(R.id.notifyMeSwitch);
    target.notifyMeSwitch = Utils.castView(view, R.id.notifyMeSwitch, "field 'notifyMeSwitch'", SwitchCompat.class);
    if (view != null) {
      this.notifyMeSwitchRef = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onSwitchCheckedChanged(p0, p1);
        }
      });
    }
    view = source.findViewById(R.id.notifyMeTextView);
    target.notifyMeTextView = Utils.castView(view, R.id.notifyMeTextView, "field 'notifyMeTextView'", Button.class);
    if (view != null) {
      this.notifyMeTextViewRef = view;
      // Both notifyMeTextView and notifyMsgTextView forward the clicked view to
      // onNotifyDayChangeClick, so the handler can tell which one was tapped.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNotifyDayChangeClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.sendSmsSwitch);
    target.sendSmsSwitch = Utils.castView(view, R.id.sendSmsSwitch, "field 'sendSmsSwitch'", SwitchCompat.class);
    if (view != null) {
      this.sendSmsSwitchRef = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onSwitchCheckedChanged(p0, p1);
        }
      });
    }
    target.sendTimeLayout = Utils.findOptionalViewAsType(source, R.id.sendTimeLayout, "field 'sendTimeLayout'", ViewGroup.class);
    view = source.findViewById(R.id.notifyMsgTextView);
    target.notifyMsgTextView = Utils.castView(view, R.id.notifyMsgTextView, "field 'notifyMsgTextView'", TextView.class);
    if (view != null) {
      this.notifyMsgTextViewRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNotifyDayChangeClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.sendTimeTextView);
    target.sendTimeTextView = Utils.castView(view, R.id.sendTimeTextView, "field 'sendTimeTextView'", TextView.class);
    if (view != null) {
      this.sendTimeTextViewRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTimeButtonClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.stopSwitch);
    target.stopSwitch = Utils.castView(view, R.id.stopSwitch, "field 'stopSwitch'", SwitchCompat.class);
    if (view != null) {
      this.stopSwitchRef = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onSwitchCheckedChanged(p0, p1);
        }
      });
    }
    target.executeUntilTextView = Utils.findOptionalViewAsType(source, R.id.executeUntilTextView, "field 'executeUntilTextView'", TextView.class);
    // The stop date label forwards to onUntilButtonClick, while executeUntilTextView above is only
    // stored and has no listener.
    view = source.findViewById(R.id.stopDateTextView);
    target.stopDateTextView = Utils.castView(view, R.id.stopDateTextView, "field 'stopDateTextView'", TextView.class);
    if (view != null) {
      this.stopDateTextViewRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onUntilButtonClick(p0);
        }
      });
    }
    target.priceDiscountLayout = Utils.findOptionalViewAsType(source, R.id.priceDiscountLayout, "field 'priceDiscountLayout'", ViewGroup.class);
    view = source.findViewById(R.id.discountButton);
    target.discountButton = Utils.castView(view, R.id.discountButton, "field 'discountButton'", Button.class);
    if (view != null) {
      this.discountButtonRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDiscountChangeClick(p0);
        }
      });
    }
    target.infoDiscountDates = Utils.findOptionalViewAsType(source, R.id.infoDiscountDates, "field 'infoDiscountDates'", TextView.class);
    // This view is never stored on the target; it is looked up only to attach a click that runs
    // onDateClick, and its Ref is the only handle kept.
    view = source.findViewById(R.id.imgHelpDatePicker);
    if (view != null) {
      this.imgHelpDatePickerRef = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDateClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Reading and clearing this.target before anything else makes a second unbind throw instead of
    // working on an already unbound target.
    ClientDateEditActivity target = this.target;
    if (target == null) throw new java.lang.IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the activity no longer holds these views, and any later read of these fields
    // sees null.
    target.wishCategoriesLayout = null;
    target.addClientDateTextView = null;
    target.messageEdit = null;
    target.addDateEdit = null;
    target.addMonthEdit = null;
    target.addYearEdit = null;
    target.notifyMeSwitch = null;
    target.notifyMeTextView = null;
    target.sendSmsSwitch = null;
    target.sendTimeLayout = null;
    target.notifyMsgTextView = null;
    target.sendTimeTextView = null;
    target.stopSwitch = null;
    target.executeUntilTextView = null;
    target.stopDateTextView = null;
    target.priceDiscountLayout = null;
    target.discountButton = null;
    target.infoDiscountDates = null;

    View view;
    // Listeners are removed through the Ref fields because the target's fields were just nulled;
    // each Ref is also cleared so the binder holds no views.
    view = this.wishCategoriesLayoutRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.wishCategoriesLayoutRef = null;
    }
    view = this.addClientDateTextViewRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.addClientDateTextViewRef = null;
    }
    view = this.notifyMeSwitchRef;
    if (view != null) {
      ((CompoundButton) view).setOnCheckedChangeListener(null);
      this.notifyMeSwitchRef = null;
    }
    view = this.notifyMeTextViewRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.notifyMeTextViewRef = null;
    }
    view = this.sendSmsSwitchRef;
    if (view != null) {
      ((CompoundButton) view).setOnCheckedChangeListener(null);
      this.sendSmsSwitchRef = null;
    }
    view = this.notifyMsgTextViewRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.notifyMsgTextViewRef = null;
    }
    view = this.sendTimeTextViewRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.sendTimeTextViewRef = null;
    }
    view = this.stopSwitchRef;
    if (view != null) {
      ((CompoundButton) view).setOnCheckedChangeListener(null);
      this.stopSwitchRef = null;
    }
    view = this.stopDateTextViewRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.stopDateTextViewRef = null;
    }
    view = this.discountButtonRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.discountButtonRef = null;
    }
    view = this.imgHelpDatePickerRef;
    if (view != null) {
      view.setOnClickListener(null);
      this.imgHelpDatePickerRef = null;
    }

    // The base binder is cleared last, after this class has released everything it added.
    super.unbind();
  }
}
