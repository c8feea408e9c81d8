/*
 * Wires a service-editing screen to its layout: each constructor looks up views by resource id,
 * stores them in the activity's fields and attaches click, text-change and checked-change
 * listeners that forward to activity methods. Lookups are optional, so a layout missing an id
 * leaves the matching activity field null and attaches no listener. Each view that gets a listener
 * is also kept in a private field here. `unbind` uses those fields to detach the listeners, clears
 * every activity field, and then hands off to the base binding. `unbind` must follow a constructor
 * call and may run only once per instance.
 */
package guru.gnom_dev.ui.activities.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;
import guru.gnom_dev.ui.controls.ColorPickerLastList;

public class ServiceEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Activity whose fields are filled; set to null by `unbind`, which is how a second `unbind` call
   * is detected.
   */
  private ServiceEditActivity target;

  /**
   * Each View field like this one keeps a view that received a listener, so `unbind` can detach
   * it; it stays null when the layout has no view with that id.
   */
  private View addDayDurationClickedView;

  /**
   * Kept so `unbind` can pass the exact same watcher instance to `removeTextChangedListener`,
   * which removes only a listener it was given before.
   */
  private TextWatcher incomeEditTextWatcher;
  private View incomeEditTextView;

  private View materialsClickView;

  private View unitButtonView;

  private View serviceCategoriesClickView;

  private View isGroupServiceCheckBoxView;

  private View employeeClickView;

  private View employeeConditionClickView;

  private View workplaceClickView;

  private View workplaceConditionClickView;

  private View scheduleClickView;

  private View courseSetSizeClickView;

  private View isPrivateCheckBoxViewView;

  private View costsListClickView;

  /**
   * Uses the window's decor view as the search root, so every id is looked up across the whole
   * activity window.
   */
  public ServiceEditActivity_ViewBinding(ServiceEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * `source` is the root searched for every id; it must already contain the inflated layout, or
   * all optional fields end up null.
   */
  public ServiceEditActivity_ViewBinding(final ServiceEditActivity target, View source) {
    // The base binding fills its own fields from the same root before this class fills the
    // service-specific ones.
    super(target, source);

    this.target = target;

    View view;
    // `findOptionalViewAsType` returns null when the id is absent, and casts the found view to the
    // given class; a view of another class makes the cast fail.
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", AppCompatEditText.class);
    target.nameLayout = Utils.findOptionalViewAsType(source, R.id.nameLayout, "field 'nameLayout'", ViewGroup.class);
    target.nameEditText = Utils.findOptionalViewAsType(source, R.id.nameEditText, "field 'nameEditText'", AppCompatEditText.class);
    target.durationDayTextView = Utils.findOptionalViewAsType(source, R.id.durationTextView, "field 'durationDayTextView'", TextView.class);
    target.panelDays = Utils.findOptionalViewAsType(source, R.id.panelDays, "field 'panelDays'", ConstraintLayout.class);
    // Stored as a plain View with no cast, so any view type under this id is accepted.
    view = source.findViewById(R.id.addDayDurationView);
    target.addDayDurationView = view;
    if (view != null) {
      addDayDurationClickedView = view;
      // Through ButterKnife's debouncing listener, a burst of rapid taps runs
      // `onAddDayDurationClick` once instead of once per tap.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddDayDurationClick();
        }
      });
    }
    // The ids differ from the field names: the hours field comes from `durationHoursTextView` and
    // the minutes field from `minutesTextView`, both cast to EditText.
    target.durationHoursEditText = Utils.findOptionalViewAsType(source, R.id.durationHoursTextView, "field 'durationHoursEditText'", EditText.class);
    target.durationMinutesTextView = Utils.findOptionalViewAsType(source, R.id.minutesTextView, "field 'durationMinutesTextView'", EditText.class);
    target.financesLayout = Utils.findOptionalViewAsType(source, R.id.financesLayout, "field 'financesLayout'", ConstraintLayout.class);
    target.financesHelpImage = Utils.findOptionalViewAsType(source, R.id.financesHelpImage, "field 'financesHelpImage'", ImageView.class);
    // Unlike the optional lookups, the view is kept in `view` so it can also receive the watcher;
    // `castView` on a null view leaves the field null.
    view = source.findViewById(R.id.incomeEditText);
    target.incomeEditText = Utils.castView(view, R.id.incomeEditText, "field 'incomeEditText'", EditText.class);
    if (view != null) {
      incomeEditTextView = view;
      // Only `onTextChanged` forwards; the before and after callbacks are empty.
      incomeEditTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
          // Runs on every text change, including text set by code through `setText`, so the
          // handler is also reached while the activity fills the form.
          target.onIncomeEditTextTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
        }

        @Override
        public void afterTextChanged(Editable p0) {
        }
      };
      ((TextView) view).addTextChangedListener(incomeEditTextWatcher);
    }
    target.priceCategoryTableLayout = Utils.findOptionalViewAsType(source, R.id.priceCategoryTableLayout, "field 'priceCategoryTableLayout'", LinearLayout.class);
    // Assigned with plain `findViewById` and no type check, so the field receives the raw view or
    // null.
    target.discountLayout = source.findViewById(R.id.discountLayout);
    target.applyDiscountCheckBoxView = Utils.findOptionalViewAsType(source, R.id.applyDiscountCheckBoxView, "field 'applyDiscountCheckBoxView'", SwitchCompat.class);
    // The whole materials layout is the click target, not only the `addMaterialTextView` inside
    // it.
    view = source.findViewById(R.id.materialsLayout);
    target.materialsLayout = Utils.castView(view, R.id.materialsLayout, "field 'materialsLayout'", ConstraintLayout.class);
    if (view != null) {
      materialsClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddMaterialTextViewClick();
        }
      });
    }
    target.materialLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.materialLayoutDetailsContainer, "field 'materialLayoutDetailsContainer'", LinearLayout.class);
    target.addMaterialTextView = Utils.findOptionalViewAsType(source, R.id.addMaterialTextView, "field 'addMaterialTextView'", TextView.class);
    target.totalPanel = Utils.findOptionalViewAsType(source, R.id.totalPanel, "field 'totalPanel'", ViewGroup.class);
    target.totalTextView = Utils.findOptionalViewAsType(source, R.id.totalTextView, "field 'totalTextView'", TextView.class);
    view = source.findViewById(R.id.unitButton);
    target.unitButton = Utils.castView(view, R.id.unitButton, "field 'unitButton'", Button.class);
    if (view != null) {
      unitButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The tapped view is passed along, so the handler receives the button itself.
          target.onUnitButtonClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.serviceCategoriesLayout);
    target.serviceCategoriesLayout = Utils.castView(view, R.id.serviceCategoriesLayout, "field 'serviceCategoriesLayout'", ViewGroup.class);
    if (view != null) {
      serviceCategoriesClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onServiceCategoriesClick();
        }
      });
    }
    target.addCategoriesTextView = Utils.findOptionalViewAsType(source, R.id.addCategoriesTextView, "field 'addCategoriesTextView'", TextView.class);
    target.categoriesLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.categoriesLayoutDetailsContainer, "field 'categoriesLayoutDetailsContainer'", LinearLayout.class);
    target.isGroupServiceLayout = Utils.findOptionalViewAsType(source, R.id.isGroupServiceLayout, "field 'isGroupServiceLayout'", ViewGroup.class);
    view = source.findViewById(R.id.isGroupServiceCheckBox);
    // Cast to CompoundButton because checked-change listeners exist only on that type; a plain
    // view under this id makes the cast fail.
    target.isGroupServiceCheckBox = Utils.castView(view, R.id.isGroupServiceCheckBox, "field 'isGroupServiceCheckBox'", CompoundButton.class);
    if (view != null) {
      // Registers a checked-change listener rather than a click listener, so the handler sees the
      // new state as the second argument.
      isGroupServiceCheckBoxView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // Also fires when code calls `setChecked` with a different state, not only on user taps.
          target.onGroupServiceCheckBoxCheckedChanged(p0, p1);
        }
      });
    }
    target.groupSizeLayout = Utils.findOptionalViewAsType(source, R.id.groupSizeLayout, "field 'groupSizeLayout'", ViewGroup.class);
    target.groupSizeEditText = Utils.findOptionalViewAsType(source, R.id.groupSizeEditText, "field 'groupSizeEditText'", EditText.class);
    view = source.findViewById(R.id.employeeLayout);
    target.employeeLayout = Utils.castView(view, R.id.employeeLayout, "field 'employeeLayout'", ViewGroup.class);
    if (view != null) {
      employeeClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The clicked view is passed, which is the only thing telling this shared handler which
          // layout was tapped (see the workplace layout below).
          target.onChooseTargetEmployeeClick(p0);
        }
      });
    }
    target.targetEmployeesTextView = Utils.findOptionalViewAsType(source, R.id.employeesTextView, "field 'targetEmployeesTextView'", TextView.class);
    view = source.findViewById(R.id.employeeConditionButton);
    // Stored as a plain View; any view type with this id is accepted.
    target.employeeConditionButton = view;
    if (view != null) {
      employeeConditionClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEmployeeConditionButtonClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.workplaceLayout);
    target.workplaceLayout = Utils.castView(view, R.id.workplaceLayout, "field 'workplaceLayout'", ViewGroup.class);
    if (view != null) {
      workplaceClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The workplace layout calls the same handler as the employee layout; the handler gets
          // `workplaceLayout` as the argument and must branch on it.
          target.onChooseTargetEmployeeClick(p0);
        }
      });
    }
    target.workplaceTextView = Utils.findOptionalViewAsType(source, R.id.workplaceTextView, "field 'workplaceTextView'", TextView.class);
    view = source.findViewById(R.id.workplaceConditionButton);
    target.workplaceConditionButton = view;
    if (view != null) {
      workplaceConditionClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Shares `onEmployeeConditionButtonClick` with the employee condition button; the passed
          // view tells the two apart.
          target.onEmployeeConditionButtonClick(p0);
        }
      });
    }
    target.colorLayout = Utils.findOptionalViewAsType(source, R.id.colorLayout, "field 'colorLayout'", ConstraintLayout.class);
    target.colorChooserPanel = Utils.findOptionalViewAsType(source, R.id.colorChooserPanel, "field 'colorChooserPanel'", ColorPickerLastList.class);
    view = source.findViewById(R.id.scheduleLayout);
    target.scheduleLayout = Utils.castView(view, R.id.scheduleLayout, "field 'scheduleLayout'", ViewGroup.class);
    if (view != null) {
      scheduleClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Tapping anywhere in the schedule layout triggers the handler.
          target.onScheduleLayoutClick();
        }
      });
    }
    target.isPrivateLayout = Utils.findOptionalViewAsType(source, R.id.isPrivateLayout, "field 'isPrivateLayout'", ViewGroup.class);
    target.webDescriptionEditText = Utils.findOptionalViewAsType(source, R.id.webDescriptionEditText, "field 'webDescriptionEditText'", AppCompatEditText.class);
    view = source.findViewById(R.id.courseSetSizeLayout);
    // Kept as a plain View so any container type works as the click target.
    target.courseSetSizeLayout = view;
    if (view != null) {
      courseSetSizeClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // A tap on the course-set-size layout reaches `onAvailableForWebSetSizeClick`.
          target.onAvailableForWebSetSizeClick();
        }
      });
    }
    target.courseSetSizeEditText = Utils.findOptionalViewAsType(source, R.id.courseSetSizeEditText, "field 'courseSetSizeEditText'", EditText.class);
    target.maxServiceCountEditText = Utils.findOptionalViewAsType(source, R.id.maxServiceCountEditText, "field 'maxServiceCountEditText'", EditText.class);
    view = source.findViewById(R.id.availableForWebCheckBoxView);
    // The view with id `availableForWebCheckBoxView` fills the `isPrivateCheckBoxView` field and
    // must be a SwitchCompat; its state changes go to
    // `onAvailableForWebCheckBoxViewCheckedChanged`.
    target.isPrivateCheckBoxView = Utils.castView(view, R.id.availableForWebCheckBoxView, "field 'isPrivateCheckBoxView'", SwitchCompat.class);
    if (view != null) {
      isPrivateCheckBoxViewView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onAvailableForWebCheckBoxViewCheckedChanged(p0, p1);
        }
      });
    }
    view = source.findViewById(R.id.costsListButton);
    // The costs list button is an ImageView; clicks are debounced like the other buttons.
    target.costsListButton = Utils.castView(view, R.id.costsListButton, "field 'costsListButton'", ImageView.class);
    if (view != null) {
      costsListClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.oncostsListButton();
        }
      });
    }
    // A plain lookup with no cast and no listener, like `discountLayout`.
    target.scheduleVisibilityLayout = source.findViewById(R.id.scheduleVisibilityLayout);
    target.accountedForOnlineScheduleSwitch = Utils.findOptionalViewAsType(source, R.id.accountedForOnlineScheduleSwitch, "field 'accountedForOnlineScheduleSwitch'", SwitchCompat.class);
  }

  /**
   * Releases the view references and listeners in three steps: activity fields, then listeners,
   * then the base binding.
   */
  @Override
  public void unbind() {
    ServiceEditActivity target = this.target;
    // Guards against a second call: the first call sets `target` to null, so a repeat throws
    // instead of touching released fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field work, so a failure later in this method still leaves the binding
    // marked as released.
    this.target = null;

    // Every view field set in the constructor is nulled, including those that stayed null, so the
    // activity keeps no view references after unbinding.
    target.parentLayout = null;
    target.titleEditText = null;
    target.nameLayout = null;
    target.nameEditText = null;
    target.durationDayTextView = null;
    target.panelDays = null;
    target.addDayDurationView = null;
    target.durationHoursEditText = null;
    target.durationMinutesTextView = null;
    target.financesLayout = null;
    target.financesHelpImage = null;
    target.incomeEditText = null;
    target.priceCategoryTableLayout = null;
    target.discountLayout = null;
    target.applyDiscountCheckBoxView = null;
    target.materialsLayout = null;
    target.materialLayoutDetailsContainer = null;
    target.addMaterialTextView = null;
    target.totalPanel = null;
    target.totalTextView = null;
    target.unitButton = null;
    target.serviceCategoriesLayout = null;
    target.addCategoriesTextView = null;
    target.categoriesLayoutDetailsContainer = null;
    target.isGroupServiceLayout = null;
    target.isGroupServiceCheckBox = null;
    target.groupSizeLayout = null;
    target.groupSizeEditText = null;
    target.employeeLayout = null;
    target.targetEmployeesTextView = null;
    target.employeeConditionButton = null;
    target.workplaceLayout = null;
    target.workplaceTextView = null;
    target.workplaceConditionButton = null;
    target.colorLayout = null;
    target.colorChooserPanel = null;
    target.scheduleLayout = null;
    target.isPrivateLayout = null;
    target.webDescriptionEditText = null;
    target.courseSetSizeLayout = null;
    target.courseSetSizeEditText = null;
    target.maxServiceCountEditText = null;
    target.isPrivateCheckBoxView = null;
    target.costsListButton = null;
    target.scheduleVisibilityLayout = null;
    target.accountedForOnlineScheduleSwitch = null;

    // Each listener block first checks its stored view; for example, if the layout lacked
    // `addDayDurationView`, this field stayed null and the block is skipped.
    if (addDayDurationClickedView != null) {
      addDayDurationClickedView.setOnClickListener(null);
      addDayDurationClickedView = null;
    }
    // Removes the same watcher instance that was added; passing a new one would leave the original
    // attached.
    if (incomeEditTextView != null) {
      ((TextView) incomeEditTextView).removeTextChangedListener(incomeEditTextWatcher);
      incomeEditTextWatcher = null;
      incomeEditTextView = null;
    }
    if (materialsClickView != null) {
      materialsClickView.setOnClickListener(null);
      materialsClickView = null;
    }
    if (unitButtonView != null) {
      unitButtonView.setOnClickListener(null);
      unitButtonView = null;
    }
    if (serviceCategoriesClickView != null) {
      serviceCategoriesClickView.setOnClickListener(null);
      serviceCategoriesClickView = null;
    }
    // The checked listener is cleared with the same CompoundButton cast used when it was attached.
    if (isGroupServiceCheckBoxView != null) {
      ((CompoundButton) isGroupServiceCheckBoxView).setOnCheckedChangeListener(null);
      isGroupServiceCheckBoxView = null;
    }
    if (employeeClickView != null) {
      employeeClickView.setOnClickListener(null);
      employeeClickView = null;
    }
    if (employeeConditionClickView != null) {
      employeeConditionClickView.setOnClickListener(null);
      employeeConditionClickView = null;
    }
    if (workplaceClickView != null) {
      workplaceClickView.setOnClickListener(null);
      workplaceClickView = null;
    }
    if (workplaceConditionClickView != null) {
      workplaceConditionClickView.setOnClickListener(null);
      workplaceConditionClickView = null;
    }
    if (scheduleClickView != null) {
      scheduleClickView.setOnClickListener(null);
      scheduleClickView = null;
    }
    if (courseSetSizeClickView != null) {
      courseSetSizeClickView.setOnClickListener(null);
      courseSetSizeClickView = null;
    }
    // Clears the checked listener of the `availableForWebCheckBoxView` switch, the view stored
    // under this field.
    if (isPrivateCheckBoxViewView != null) {
      ((CompoundButton) isPrivateCheckBoxViewView).setOnCheckedChangeListener(null);
      isPrivateCheckBoxViewView = null;
    }
    if (costsListClickView != null) {
      costsListClickView.setOnClickListener(null);
      costsListClickView = null;
    }

    // Runs last, so the base binding releases its own fields after this class has finished with
    // its views.
    super.unbind();
  }
}
