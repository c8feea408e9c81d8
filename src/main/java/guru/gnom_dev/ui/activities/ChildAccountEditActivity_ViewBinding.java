/*
 * Connects the activity's view fields and handler methods to the views of its layout, and later
 * disconnects them. The constructor looks up each view by resource id under a root view and stores
 * it in the matching activity field. Some views also get a checked-change or click listener that
 * forwards to a method on the activity, and unbind reverses both steps. Every lookup is optional,
 * so a layout missing an id leaves that field null and attaches no listener instead of failing.
 * The superclass binding runs first in the constructor and last in unbind, so base fields are set
 * before this class's fields and cleared after them.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;

/**
 * Keeps only what unbind needs to undo the constructor: the bound activity and each view that was
 * given a listener.
 */
public class ChildAccountEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Non-null from construction until unbind. Unbind sets it to null and checks it first, which is
   * how a second unbind call is detected.
   */
  private ChildAccountEditActivity target;

  /**
   * Each ListenerView field holds the exact view a listener was set on, or stays null when the
   * layout had no such id. Unbind therefore removes only listeners that were actually installed.
   */
  private View isAdminSwitchListenerView;

  private View isMarketologSwitchListenerView;

  private View permCreateEventsForOtherSwitchListenerView;

  private View isTrackAllEmpsNotificationsSwitchListenerView;

  private View sendEmailButtonListenerView;

  private View servicesTextViewListenerView;

  private View setupMaterialsButtonListenerView;

  private View setupGoodsButtonListenerView;

  private View setupScheduleButtonListenerView;

  /**
   * Filled only if availableForWebCheckBoxView exists and is a SwitchCompat; castView above the
   * listener enforces that type before the cast to CompoundButton.
   */
  private View availableForWebCheckBoxViewListenerView;

  private View salaryTextViewListenerView;

  private View titleGoodsTextViewListenerView;

  private View salaryGoodsTextViewListenerView;

  /**
   * This view and the ones declared after it, except sendEmail-style fields above, are partly
   * listener-only. titleSalaryTextView, branchButton, materialChooserButton, goodChooserButton,
   * scheduleButton, phoneButton and sendSmsPhoneButton get no activity field, so these references
   * are the only ones this class holds to them.
   */
  private View titleSalaryTextViewListenerView;

  private View branchButtonListenerView;

  private View materialChooserButtonListenerView;

  private View goodChooserButtonListenerView;

  private View scheduleButtonListenerView;

  private View phoneButtonListenerView;

  private View sendSmsPhoneButtonListenerView;

  /**
   * Activity shortcut that searches the window's decor view. It must run after the content view is
   * set; otherwise no id is found and every field ends up null without an error.
   */
  public ChildAccountEditActivity_ViewBinding(ChildAccountEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * source is the root searched for every id. Views outside that subtree are not found and behave
   * as if absent from the layout.
   */
  public ChildAccountEditActivity_ViewBinding(final ChildAccountEditActivity target,
      View source) {
    // The superclass binds its own fields for the same target and root before any field of this
    // class is assigned.
    super(target, source);

    // Stored so unbind can reach the activity and detect whether it was already called.
    this.target = target;

    // Reused for each view that needs a listener. The same looked-up instance is stored in the
    // activity field, given the listener and remembered for unbind.
    View view;
    // findOptionalViewAsType returns null when the id is absent. It throws IllegalStateException
    // naming the quoted field when the view has the wrong type, so a type mismatch fails here at
    // bind time.
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", EditText.class);
    target.headerEditText = Utils.findOptionalViewAsType(source, R.id.headerEditText, "field 'headerEditText'", EditText.class);
    target.shortcutEditText = Utils.findOptionalViewAsType(source, R.id.shortcutEditText, "field 'shortcutEditText'", EditText.class);
    target.isAdminLayout = Utils.findOptionalViewAsType(source, R.id.isAdminLayout, "field 'isAdminLayout'", ConstraintLayout.class);
    // The lookup is split in two so the raw view stays available for the listener. If findViewById
    // returns null, castView also yields null and the null check below skips the listener.
    view = source.findViewById(R.id.isAdminSwitch);
    target.isAdminSwitch = Utils.castView(view, R.id.isAdminSwitch, "field 'isAdminSwitch'", SwitchCompat.class);
    if (view != null) {
      isAdminSwitchListenerView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // Only the new checked state is forwarded. CompoundButton also fires this when code
          // calls setChecked with a different value, so setting the switch from code reaches
          // isAdminSwitch too.
          target.isAdminSwitch(p1);
        }
      });
    }
    target.permReportsLayout = Utils.findOptionalViewAsType(source, R.id.permReportsLayout, "field 'permReportsLayout'", ViewGroup.class);
    target.permReportsSwitch = Utils.findOptionalViewAsType(source, R.id.permReportsSwitch, "field 'permReportsSwitch'", SwitchCompat.class);
    view = source.findViewById(R.id.isMarketologSwitch);
    target.isMarketologSwitch = Utils.castView(view, R.id.isMarketologSwitch, "field 'isMarketologSwitch'", SwitchCompat.class);
    if (view != null) {
      isMarketologSwitchListenerView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // Same pattern as the admin switch: the handler receives only the new state, including
          // changes made from code.
          target.isMarketologSwitch(p1);
        }
      });
    }
    // Assigned straight from findViewById, without castView's named-field error. If the field type
    // is narrower than View, a mismatch surfaces as a plain ClassCastException; a missing id just
    // leaves the field null.
    target.isMarketologDescr = source.findViewById(R.id.isMarketologDescr);
    target.permitionsLayout = Utils.findOptionalViewAsType(source, R.id.permitionsLayout, "field 'permitionsLayout'", ViewGroup.class);
    target.permChangeEventsSwitch = Utils.findOptionalViewAsType(source, R.id.permChangeEventsSwitch, "field 'permChangeEventsSwitch'", SwitchCompat.class);
    target.permDeleteEventsSwitch = Utils.findOptionalViewAsType(source, R.id.permDeleteEventsSwitch, "field 'permDeleteEventsSwitch'", SwitchCompat.class);
    view = source.findViewById(R.id.permCreateEventsForOtherSwitch);
    target.permCreateEventsForOtherSwitch = Utils.castView(view, R.id.permCreateEventsForOtherSwitch, "field 'permCreateEventsForOtherSwitch'", SwitchCompat.class);
    if (view != null) {
      permCreateEventsForOtherSwitchListenerView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // The handler receives only the boolean state, not the switch.
          target.onPermCreateEventsForOtherSwitch(p1);
        }
      });
    }
    target.permViewEventsForOtherSwitch = Utils.findOptionalViewAsType(source, R.id.permViewEventsForOtherSwitch, "field 'permViewEventsForOtherSwitch'", SwitchCompat.class);
    target.permChangeScheduleSwitch = Utils.findOptionalViewAsType(source, R.id.permChangeScheduleSwitch, "field 'permChangeScheduleSwitch'", SwitchCompat.class);
    target.seeClientContactsSwitch = Utils.findOptionalViewAsType(source, R.id.seeClientContactsSwitch, "field 'seeClientContactsSwitch'", SwitchCompat.class);
    target.seeFinancesSwitch = Utils.findOptionalViewAsType(source, R.id.seeFinancesSwitch, "field 'seeFinancesSwitch'", SwitchCompat.class);
    target.permStatisticsSwitch = Utils.findOptionalViewAsType(source, R.id.permStatisticsSwitch, "field 'permStatisticsSwitch'", SwitchCompat.class);
    target.notificationsLayout = Utils.findOptionalViewAsType(source, R.id.notificationsLayout, "field 'notificationsLayout'", ConstraintLayout.class);
    view = source.findViewById(R.id.isTrackAllEmpsNotificationsSwitch);
    target.isTrackAllEmpsNotificationsSwitch = Utils.castView(view, R.id.isTrackAllEmpsNotificationsSwitch, "field 'isTrackAllEmpsNotificationsSwitch'", SwitchCompat.class);
    if (view != null) {
      isTrackAllEmpsNotificationsSwitchListenerView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // Both the switch and its new state are passed on, unlike the admin, marketolog and
          // create-events switches, which pass only the state.
          target.onTrackAllEmpsNotificationsCheckedChanged(p0, p1);
        }
      });
    }
    target.isGetNotificationsSwitch = Utils.findOptionalViewAsType(source, R.id.isGetNotificationsSwitch, "field 'isGetNotificationsSwitch'", SwitchCompat.class);
    target.isGetDoneNotificationsSwitch = Utils.findOptionalViewAsType(source, R.id.isGetDoneNotificationsSwitch, "field 'isGetDoneNotificationsSwitch'", SwitchCompat.class);
    target.employeeLayout = Utils.findOptionalViewAsType(source, R.id.employeeLayout, "field 'employeeLayout'", ViewGroup.class);
    target.emailEditText = Utils.findOptionalViewAsType(source, R.id.emailEditText, "field 'emailEditText'", TextView.class);
    target.passwordEditText = Utils.findOptionalViewAsType(source, R.id.passwordEditText, "field 'passwordEditText'", EditText.class);
    // Bound without a listener. Any click handling for this view has to be installed by the
    // activity itself.
    target.passShowButton = source.findViewById(R.id.passShowButton);
    view = source.findViewById(R.id.sendEmailButton);
    target.sendEmailButton = Utils.castView(view, R.id.sendEmailButton, "field 'sendEmailButton'", ImageView.class);
    if (view != null) {
      sendEmailButtonListenerView = view;
      // DebouncingOnClickListener ignores clicks that arrive before the main thread runs the
      // re-enable it posts after a handled click. This suppression is shared by all such
      // listeners, so a quick double tap calls onSendEmailClick once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The clicked view is not forwarded; the handler takes no arguments.
          target.onSendEmailClick();
        }
      });
    }
    target.phoneEditText = Utils.findOptionalViewAsType(source, R.id.phoneEditText, "field 'phoneEditText'", EditText.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    target.colorLayout = Utils.findOptionalViewAsType(source, R.id.colorLayout, "field 'colorLayout'", ConstraintLayout.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    view = source.findViewById(R.id.servicesTextView);
    target.servicesTextView = Utils.castView(view, R.id.servicesTextView, "field 'servicesTextView'", TextView.class);
    if (view != null) {
      servicesTextViewListenerView = view;
      // A TextView acting as a button: tapping the services text opens the chooser through
      // onServiceChooserButtonClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onServiceChooserButtonClick();
        }
      });
    }
    target.specialMaterialsSwitchView = Utils.findOptionalViewAsType(source, R.id.specialMaterialsSwitchView, "field 'specialMaterialsSwitchView'", SwitchCompat.class);
    view = source.findViewById(R.id.setupMaterialsButton);
    target.setupMaterialsButton = Utils.castView(view, R.id.setupMaterialsButton, "field 'setupMaterialsButton'", ImageView.class);
    if (view != null) {
      setupMaterialsButtonListenerView = view;
      // Only the settings button is clickable here; specialMaterialsSwitchView above is bound
      // without a listener.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSetupMaterialsButtonClick();
        }
      });
    }
    target.materialsLayout = Utils.findOptionalViewAsType(source, R.id.materialsLayout, "field 'materialsLayout'", ConstraintLayout.class);
    target.specialGoodsSwitchView = Utils.findOptionalViewAsType(source, R.id.specialGoodsSwitchView, "field 'specialGoodsSwitchView'", SwitchCompat.class);
    view = source.findViewById(R.id.setupGoodsButton);
    target.setupGoodsButton = Utils.castView(view, R.id.setupGoodsButton, "field 'setupGoodsButton'", ImageView.class);
    if (view != null) {
      setupGoodsButtonListenerView = view;
      // Mirrors the materials block: the goods switch has no listener, and only setupGoodsButton
      // forwards clicks.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSetupGoodsButtonClick();
        }
      });
    }
    target.goodsLayout = Utils.findOptionalViewAsType(source, R.id.goodsLayout, "field 'goodsLayout'", ConstraintLayout.class);
    // The layout id is scheduleSwitchView while the field is isSpecialScheduleSwitchView. Renaming
    // either one requires updating this lookup, and the quoted name is what appears in a
    // type-mismatch error.
    target.isSpecialScheduleSwitchView = Utils.findOptionalViewAsType(source, R.id.scheduleSwitchView, "field 'isSpecialScheduleSwitchView'", SwitchCompat.class);
    view = source.findViewById(R.id.setupScheduleButton);
    target.setupScheduleButton = Utils.castView(view, R.id.setupScheduleButton, "field 'setupScheduleButton'", ImageView.class);
    if (view != null) {
      setupScheduleButtonListenerView = view;
      // Mirrors the materials and goods blocks for the schedule settings button.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSetupScheduleButtonClick();
        }
      });
    }
    target.scheduleLayout = Utils.findOptionalViewAsType(source, R.id.scheduleLayout, "field 'scheduleLayout'", ConstraintLayout.class);
    target.branchLayout = Utils.findOptionalViewAsType(source, R.id.branchLayout, "field 'branchLayout'", ConstraintLayout.class);
    target.branchColorImageView = Utils.findOptionalViewAsType(source, R.id.branchColorImageView, "field 'branchColorImageView'", ImageView.class);
    target.branchTextView = Utils.findOptionalViewAsType(source, R.id.branchTextView, "field 'branchTextView'", TextView.class);
    // Assigned without a type check, like the other plain findViewById fields; a missing id leaves
    // it null.
    target.isPrivateLayout = source.findViewById(R.id.isPrivateLayout);
    view = source.findViewById(R.id.availableForWebCheckBoxView);
    target.availableForWebCheckBoxView = Utils.castView(view, R.id.availableForWebCheckBoxView, "field 'availableForWebCheckBoxView'", SwitchCompat.class);
    if (view != null) {
      availableForWebCheckBoxViewListenerView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // Forwards both the switch and its new state to the activity.
          target.onAvailableForWebCheckBoxViewCheckedChanged(p0, p1);
        }
      });
    }
    target.webDescriptionEditText = Utils.findOptionalViewAsType(source, R.id.webDescriptionEditText, "field 'webDescriptionEditText'", AppCompatEditText.class);
    // Container views such as salaryLayout, salaryMinMaxPanel and salaryGoodsPanel are bound raw
    // and get no listener.
    target.salaryLayout = source.findViewById(R.id.salaryLayout);
    target.salaryValueEditText = Utils.findOptionalViewAsType(source, R.id.salaryValueEditText, "field 'salaryValueEditText'", EditText.class);
    view = source.findViewById(R.id.salaryTextView);
    target.salaryTextView = Utils.castView(view, R.id.salaryTextView, "field 'salaryTextView'", TextView.class);
    if (view != null) {
      salaryTextViewListenerView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Passes the clicked view. titleSalaryTextView further down calls the same method, so p0
          // is the only thing that tells the two sources apart.
          target.onChooseSalaryClick(p0);
        }
      });
    }
    target.salaryMinMaxPanel = source.findViewById(R.id.salaryMinMaxPanel);
    target.salaryMinValueEditText = Utils.findOptionalViewAsType(source, R.id.salaryMinValueEditText, "field 'salaryMinValueEditText'", EditText.class);
    target.salaryMaxValueEditText = Utils.findOptionalViewAsType(source, R.id.salaryMaxValueEditText, "field 'salaryMaxValueEditText'", EditText.class);
    target.salaryGoodsPanel = source.findViewById(R.id.salaryGoodsPanel);
    view = source.findViewById(R.id.titleGoodsTextView);
    target.titleGoodsTextView = Utils.castView(view, R.id.titleGoodsTextView, "field 'titleGoodsTextView'", TextView.class);
    if (view != null) {
      titleGoodsTextViewListenerView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // titleGoodsTextView and salaryGoodsTextView both route to onChooseSalaryGoodsClick with
          // the clicked view as argument.
          target.onChooseSalaryGoodsClick(p0);
        }
      });
    }
    target.salaryGoodsValueEditText = Utils.findOptionalViewAsType(source, R.id.salaryGoodsValueEditText, "field 'salaryGoodsValueEditText'", EditText.class);
    view = source.findViewById(R.id.salaryGoodsTextView);
    target.salaryGoodsTextView = Utils.castView(view, R.id.salaryGoodsTextView, "field 'salaryGoodsTextView'", TextView.class);
    if (view != null) {
      salaryGoodsTextViewListenerView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onChooseSalaryGoodsClick(p0);
        }
      });
    }
    // Bound for display only; clicks on shortcutButton are not wired here.
    target.shortcutButton = Utils.findOptionalViewAsType(source, R.id.shortcutButton, "field 'shortcutButton'", AppCompatButton.class);
    // From here to the end, views receive only a listener and no activity field. The activity
    // cannot reach them through this binding, and unbind has no field to null for them.
    view = source.findViewById(R.id.titleSalaryTextView);
    if (view != null) {
      titleSalaryTextViewListenerView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onChooseSalaryClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.branchButton);
    if (view != null) {
      branchButtonListenerView = view;
      // Debounced like the other click listeners; the branch handler takes no arguments.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBranchButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.materialChooserButton);
    if (view != null) {
      materialChooserButtonListenerView = view;
      // Opens the material chooser; distinct from setupMaterialsButton above, which calls
      // onSetupMaterialsButtonClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMaterialChooserButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.goodChooserButton);
    if (view != null) {
      goodChooserButtonListenerView = view;
      // The id is goodChooserButton but the handler is onGoodsChooserButtonClick; both names must
      // match exactly what the activity declares.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onGoodsChooserButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.scheduleButton);
    if (view != null) {
      scheduleButtonListenerView = view;
      // Distinct from setupScheduleButton above, which calls onSetupScheduleButtonClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onScheduleButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.phoneButton);
    if (view != null) {
      phoneButtonListenerView = view;
      // No field is kept for phoneButton, so the activity reads the number from phoneEditText
      // rather than from this view.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onPhoneButtonClick();
        }
      });
    }
    view = source.findViewById(R.id.sendSmsPhoneButton);
    if (view != null) {
      sendSmsPhoneButtonListenerView = view;
      // Last listener set up; it is also the last one cleared in unbind.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSendSmsPhoneButtonClick();
        }
      });
    }
  }

  /**
   * Undoes the constructor and may be called only once per binding. The anonymous listeners
   * capture target, so removing them stops the views from keeping the activity reachable after
   * unbind.
   */
  @Override
  public void unbind() {
    // Copied into a local because the field is set to null on the next line while the activity's
    // fields still need clearing.
    ChildAccountEditActivity target = this.target;
    // A second call fails loudly instead of doing nothing, which exposes a double unbind in the
    // calling lifecycle code.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other work, so even if a later step throws, the binding already counts as
    // unbound.
    this.target = null;

    // Every field the constructor assigned is reset to null, so code that touches these fields
    // after unbind must expect null. Listener-only views have no field and are not listed.
    target.titleEditText = null;
    target.headerEditText = null;
    target.shortcutEditText = null;
    target.isAdminLayout = null;
    target.isAdminSwitch = null;
    target.permReportsLayout = null;
    target.permReportsSwitch = null;
    target.isMarketologSwitch = null;
    target.isMarketologDescr = null;
    target.permitionsLayout = null;
    target.permChangeEventsSwitch = null;
    target.permDeleteEventsSwitch = null;
    target.permCreateEventsForOtherSwitch = null;
    target.permViewEventsForOtherSwitch = null;
    target.permChangeScheduleSwitch = null;
    target.seeClientContactsSwitch = null;
    target.seeFinancesSwitch = null;
    target.permStatisticsSwitch = null;
    target.notificationsLayout = null;
    target.isTrackAllEmpsNotificationsSwitch = null;
    target.isGetNotificationsSwitch = null;
    target.isGetDoneNotificationsSwitch = null;
    target.employeeLayout = null;
    target.emailEditText = null;
    target.passwordEditText = null;
    target.passShowButton = null;
    target.sendEmailButton = null;
    target.phoneEditText = null;
    target.commentEditText = null;
    target.colorLayout = null;
    target.parentLayout = null;
    target.servicesTextView = null;
    target.specialMaterialsSwitchView = null;
    target.setupMaterialsButton = null;
    target.materialsLayout = null;
    target.specialGoodsSwitchView = null;
    target.setupGoodsButton = null;
    target.goodsLayout = null;
    target.isSpecialScheduleSwitchView = null;
    target.setupScheduleButton = null;
    target.scheduleLayout = null;
    target.branchLayout = null;
    target.branchColorImageView = null;
    target.branchTextView = null;
    target.isPrivateLayout = null;
    target.availableForWebCheckBoxView = null;
    target.webDescriptionEditText = null;
    target.salaryLayout = null;
    target.salaryValueEditText = null;
    target.salaryTextView = null;
    target.salaryMinMaxPanel = null;
    target.salaryMinValueEditText = null;
    target.salaryMaxValueEditText = null;
    target.salaryGoodsPanel = null;
    target.titleGoodsTextView = null;
    target.salaryGoodsValueEditText = null;
    target.salaryGoodsTextView = null;
    target.shortcutButton = null;

    // Checked-change listeners are removed through CompoundButton, because
    // setOnClickListener(null) would leave them in place. The stored view is non-null only if the
    // constructor found the switch and attached a listener.
    if (isAdminSwitchListenerView != null) {
      ((CompoundButton) isAdminSwitchListenerView).setOnCheckedChangeListener(null);
      isAdminSwitchListenerView = null;
    }
    if (isMarketologSwitchListenerView != null) {
      ((CompoundButton) isMarketologSwitchListenerView).setOnCheckedChangeListener(null);
      isMarketologSwitchListenerView = null;
    }
    if (permCreateEventsForOtherSwitchListenerView != null) {
      ((CompoundButton) permCreateEventsForOtherSwitchListenerView).setOnCheckedChangeListener(null);
      permCreateEventsForOtherSwitchListenerView = null;
    }
    if (isTrackAllEmpsNotificationsSwitchListenerView != null) {
      ((CompoundButton) isTrackAllEmpsNotificationsSwitchListenerView).setOnCheckedChangeListener(null);
      isTrackAllEmpsNotificationsSwitchListenerView = null;
    }
    // Click listeners are removed with setOnClickListener(null), which also drops the debouncing
    // wrapper. The reference is then cleared so the binding no longer holds the view.
    if (sendEmailButtonListenerView != null) {
      sendEmailButtonListenerView.setOnClickListener(null);
      sendEmailButtonListenerView = null;
    }
    if (servicesTextViewListenerView != null) {
      servicesTextViewListenerView.setOnClickListener(null);
      servicesTextViewListenerView = null;
    }
    if (setupMaterialsButtonListenerView != null) {
      setupMaterialsButtonListenerView.setOnClickListener(null);
      setupMaterialsButtonListenerView = null;
    }
    if (setupGoodsButtonListenerView != null) {
      setupGoodsButtonListenerView.setOnClickListener(null);
      setupGoodsButtonListenerView = null;
    }
    if (setupScheduleButtonListenerView != null) {
      setupScheduleButtonListenerView.setOnClickListener(null);
      setupScheduleButtonListenerView = null;
    }
    // The only checked-change listener after the notification switches; it is removed the same way
    // as the others.
    if (availableForWebCheckBoxViewListenerView != null) {
      ((CompoundButton) availableForWebCheckBoxViewListenerView).setOnCheckedChangeListener(null);
      availableForWebCheckBoxViewListenerView = null;
    }
    if (salaryTextViewListenerView != null) {
      salaryTextViewListenerView.setOnClickListener(null);
      salaryTextViewListenerView = null;
    }
    if (titleGoodsTextViewListenerView != null) {
      titleGoodsTextViewListenerView.setOnClickListener(null);
      titleGoodsTextViewListenerView = null;
    }
    if (salaryGoodsTextViewListenerView != null) {
      salaryGoodsTextViewListenerView.setOnClickListener(null);
      salaryGoodsTextViewListenerView = null;
    }
    // Cleared even though no activity field exists for this view; the listener reference is the
    // only link to it.
    if (titleSalaryTextViewListenerView != null) {
      titleSalaryTextViewListenerView.setOnClickListener(null);
      titleSalaryTextViewListenerView = null;
    }
    if (branchButtonListenerView != null) {
      branchButtonListenerView.setOnClickListener(null);
      branchButtonListenerView = null;
    }
    if (materialChooserButtonListenerView != null) {
      materialChooserButtonListenerView.setOnClickListener(null);
      materialChooserButtonListenerView = null;
    }
    if (goodChooserButtonListenerView != null) {
      goodChooserButtonListenerView.setOnClickListener(null);
      goodChooserButtonListenerView = null;
    }
    if (scheduleButtonListenerView != null) {
      scheduleButtonListenerView.setOnClickListener(null);
      scheduleButtonListenerView = null;
    }
    if (phoneButtonListenerView != null) {
      phoneButtonListenerView.setOnClickListener(null);
      phoneButtonListenerView = null;
    }
    // Last of the listener removals, matching the order in which the constructor installed them.
    if (sendSmsPhoneButtonListenerView != null) {
      sendSmsPhoneButtonListenerView.setOnClickListener(null);
      sendSmsPhoneButtonListenerView = null;
    }

    // The superclass is unbound last, mirroring the constructor, so base fields stay valid while
    // this class's cleanup runs.
    super.unbind();
  }
}
