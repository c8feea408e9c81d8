/*
 * Binds the statistics editor activity's views and click handlers to its fields, on top of the
 * base OK-activity binding. The constructor first lets the superclass bind its own views, then
 * looks up each view by ID in the source view tree and stores it in the activity. It wires
 * debounced click listeners that forward to the activity's handler methods. The views carrying
 * listeners are kept here so that unbind can detach them. Unbind must be called at most once: it
 * nulls the activity's bound fields, removes the listeners, then delegates to the superclass.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity_ViewBinding;
import guru.gnom_dev.ui.controls.ColorPickerPanel;

/**
 * Holds the bound activity until unbind; a null target marks the binding as already cleared.
 */
public class StatisticsEditActivity_ViewBinding extends GnomActionBarOkActivity_ViewBinding {
  private StatisticsEditActivity target;

  /**
   * Each of these fields keeps a view that received a click listener, so unbind can later set its
   * listener back to null. A field stays null when its view was absent from the layout.
   */
  private View extraClientStartDateClickView;
  private View extraClientFilterClickView;
  private View buttonDateFromClickView;
  private View buttonDateToClickView;
  private View addFilterClickView;
  private View selectStatusClickView;
  private View makeNameClickView;

  /**
   * Convenience constructor that searches the window's decor view, so the activity's content must
   * already be set or every optional lookup comes back null.
   */
  public StatisticsEditActivity_ViewBinding(StatisticsEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The target parameter is final because the anonymous click listeners below capture it and call
   * back into the activity.
   */
  public StatisticsEditActivity_ViewBinding(final StatisticsEditActivity target, View source) {
    // The superclass binds its own views first, so its fields are populated before this class
    // fills in the statistics-specific ones.
    super(target, source);

    this.target = target;

    View view;
    // Every lookup here is optional: a missing ID leaves the field null instead of failing, so one
    // activity class can run against layouts that omit some of these sections.
    target.subjectSpinner = Utils.findOptionalViewAsType(source, R.id.subjectSpinner, "field 'subjectSpinner'", Spinner.class);
    target.subSubjectSpinner = Utils.findOptionalViewAsType(source, R.id.subSubjectSpinner, "field 'subSubjectSpinner'", Spinner.class);
    target.operationLayout = Utils.findOptionalViewAsType(source, R.id.operationLayout, "field 'operationLayout'", LinearLayout.class);
    target.operationTextView = Utils.findOptionalViewAsType(source, R.id.operationTextView, "field 'operationTextView'", TextView.class);
    target.operationSpinner = Utils.findOptionalViewAsType(source, R.id.operationSpinner, "field 'operationSpinner'", Spinner.class);
    target.operationSpinnerLayout = Utils.findOptionalViewAsType(source, R.id.operationSpinnerLayout, "field 'operationSpinnerLayout'", LinearLayout.class);
    target.clientGroupLayout = Utils.findOptionalViewAsType(source, R.id.clientGroupLayout, "field 'clientGroupLayout'", LinearLayout.class);
    target.clientGroupLayoutContainer = Utils.findOptionalViewAsType(source, R.id.clientGroupLayoutContainer, "field 'clientGroupLayoutContainer'", LinearLayout.class);
    target.meetingCountLayout = Utils.findOptionalViewAsType(source, R.id.meetingCountLayout, "field 'meetingCountLayout'", LinearLayout.class);
    target.appointCountSuffixSpinner = Utils.findOptionalViewAsType(source, R.id.appointCountSuffixSpinner, "field 'appointCountSuffixSpinner'", Spinner.class);
    target.extraClientStartDateViewLayout = Utils.findOptionalViewAsType(source, R.id.extraClientStartDateViewLayout, "field 'extraClientStartDateViewLayout'", LinearLayout.class);
    // The raw view is fetched once and reused twice, once cast into the typed field and once as
    // the target of the click listener. The listener is attached only when the view exists.
    view = source.findViewById(R.id.extraClientStartDateView);
    target.extraClientStartDateView = Utils.castView(view, R.id.extraClientStartDateView, "field 'extraClientStartDateView'", Button.class);
    if (view != null) {
      extraClientStartDateClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The start-date button shares onButtonDateRangeClick with the from and to date buttons.
          // The clicked view is passed in so the handler can tell which of the three fired.
          target.onButtonDateRangeClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.extraClientFilterView);
    target.extraClientFilterView = Utils.castView(view, R.id.extraClientFilterView, "field 'extraClientFilterView'", TextView.class);
    if (view != null) {
      extraClientFilterClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onExtraClientFilterViewClick();
        }
      });
    }
    target.appointmentCountTextNumber = Utils.findOptionalViewAsType(source, R.id.appointmentCountTextNumber, "field 'appointmentCountTextNumber'", EditText.class);
    target.meetingHappenedLayout = Utils.findOptionalViewAsType(source, R.id.meetingHappenedLayout, "field 'meetingHappenedLayout'", LinearLayout.class);
    target.appointmentSpinner = Utils.findOptionalViewAsType(source, R.id.appointmentSpinner, "field 'appointmentSpinner'", Spinner.class);
    // Plain findViewById without a type cast, so the field takes whatever view type the layout
    // declares and is null if the ID is missing.
    target.dateLayout = source.findViewById(R.id.dateLayout);
    target.dateRangeSpinner = Utils.findOptionalViewAsType(source, R.id.dateRangeSpinner, "field 'dateRangeSpinner'", Spinner.class);
    target.dateLastPeriodChooserLayout = Utils.findOptionalViewAsType(source, R.id.dateLastPeriodChooserLayout, "field 'dateLastPeriodChooserLayout'", LinearLayout.class);
    target.dateThisPeriodChooserLayout = Utils.findOptionalViewAsType(source, R.id.dateThisPeriodChooserLayout, "field 'dateThisPeriodChooserLayout'", LinearLayout.class);
    target.thisPeriodTypeSpinner = Utils.findOptionalViewAsType(source, R.id.thisPeriodTypeSpinner, "field 'thisPeriodTypeSpinner'", Spinner.class);
    target.lastPeriodTypeSpinner = Utils.findOptionalViewAsType(source, R.id.lastPeriodTypeSpinner, "field 'lastPeriodTypeSpinner'", Spinner.class);
    target.lastPeriodTextNumber = Utils.findOptionalViewAsType(source, R.id.lastPeriodTextNumber, "field 'lastPeriodTextNumber'", EditText.class);
    target.dateFromToLayout = source.findViewById(R.id.dateFromToLayout);
    // The from and to buttons both forward their clicks to the same date-range handler, each
    // passing itself as the argument.
    view = source.findViewById(R.id.buttonDateFrom);
    target.buttonDateFrom = Utils.castView(view, R.id.buttonDateFrom, "field 'buttonDateFrom'", Button.class);
    if (view != null) {
      buttonDateFromClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onButtonDateRangeClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.buttonDateTo);
    target.buttonDateTo = Utils.castView(view, R.id.buttonDateTo, "field 'buttonDateTo'", Button.class);
    if (view != null) {
      buttonDateToClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onButtonDateRangeClick(p0);
        }
      });
    }
    target.filterLayout = Utils.findOptionalViewAsType(source, R.id.filterLayout, "field 'filterLayout'", LinearLayout.class);
    target.filterListLayout = Utils.findOptionalViewAsType(source, R.id.filterListLayout, "field 'filterListLayout'", LinearLayout.class);
    // Clicking the add-filter text view calls onAddFilterViewClick without arguments; the activity
    // is expected to add entries to filterListLayout bound just above.
    view = source.findViewById(R.id.addFilterView);
    target.addFilterView = Utils.castView(view, R.id.addFilterView, "field 'addFilterView'", TextView.class);
    if (view != null) {
      addFilterClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddFilterViewClick();
        }
      });
    }
    target.completedLayout = Utils.findOptionalViewAsType(source, R.id.completedLayout, "field 'completedLayout'", LinearLayout.class);
    // The status selector is both stored as a field and given a click handler, like the other
    // clickable views before it.
    view = source.findViewById(R.id.selectStatusTextView);
    target.selectStatusTextView = Utils.castView(view, R.id.selectStatusTextView, "field 'selectStatusTextView'", TextView.class);
    if (view != null) {
      selectStatusClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSelectStatusTextViewClick();
        }
      });
    }
    target.orderLayout = Utils.findOptionalViewAsType(source, R.id.orderLayout, "field 'orderLayout'", LinearLayout.class);
    target.orderBySpinner = Utils.findOptionalViewAsType(source, R.id.orderBySpinner, "field 'orderBySpinner'", Spinner.class);
    target.titleLayout = Utils.findOptionalViewAsType(source, R.id.titleLayout, "field 'titleLayout'", LinearLayout.class);
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", EditText.class);
    target.colorLayout = Utils.findOptionalViewAsType(source, R.id.colorLayout, "field 'colorLayout'", LinearLayout.class);
    target.colorChooserPanel = Utils.findOptionalViewAsType(source, R.id.colorChooserPanel, "field 'colorChooserPanel'", ColorPickerPanel.class);
    // The make-name button is not stored in any activity field. Only its click is wired to
    // onMakeNameButtonClick, and the view is kept solely so unbind can detach the listener.
    view = source.findViewById(R.id.makeNameButton);
    if (view != null) {
      makeNameClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMakeNameButtonClick();
        }
      });
    }
  }

  /**
   * Tears down the binding in three stages: it nulls the activity's view fields, then removes this
   * class's listeners, then calls the superclass. A second call throws because target is already
   * null.
   */
  @Override
  public void unbind() {
    StatisticsEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before anything else, so any later or repeated unbind call hits the
    // exception above and does not run again.
    this.target = null;

    // Nulling the fields drops the activity's references to views in the layout, so a destroyed
    // view hierarchy is not kept reachable through the activity.
    target.subjectSpinner = null;
    target.subSubjectSpinner = null;
    target.operationLayout = null;
    target.operationTextView = null;
    target.operationSpinner = null;
    target.operationSpinnerLayout = null;
    target.clientGroupLayout = null;
    target.clientGroupLayoutContainer = null;
    target.meetingCountLayout = null;
    target.appointCountSuffixSpinner = null;
    target.extraClientStartDateViewLayout = null;
    target.extraClientStartDateView = null;
    target.extraClientFilterView = null;
    target.appointmentCountTextNumber = null;
    target.meetingHappenedLayout = null;
    target.appointmentSpinner = null;
    target.dateLayout = null;
    target.dateRangeSpinner = null;
    target.dateLastPeriodChooserLayout = null;
    target.dateThisPeriodChooserLayout = null;
    target.thisPeriodTypeSpinner = null;
    target.lastPeriodTypeSpinner = null;
    target.lastPeriodTextNumber = null;
    target.dateFromToLayout = null;
    target.buttonDateFrom = null;
    target.buttonDateTo = null;
    target.filterLayout = null;
    target.filterListLayout = null;
    target.addFilterView = null;
    target.completedLayout = null;
    target.selectStatusTextView = null;
    target.orderLayout = null;
    target.orderBySpinner = null;
    target.titleLayout = null;
    target.titleEditText = null;
    target.colorLayout = null;
    target.colorChooserPanel = null;

    // Each listener captured the activity. Detaching it lets the view release that reference, and
    // clearing the stored view field lets this binding release the view. Absent views are skipped
    // by the null checks.
    if (extraClientStartDateClickView != null) {
      extraClientStartDateClickView.setOnClickListener(null);
      extraClientStartDateClickView = null;
    }
    if (extraClientFilterClickView != null) {
      extraClientFilterClickView.setOnClickListener(null);
      extraClientFilterClickView = null;
    }
    if (buttonDateFromClickView != null) {
      buttonDateFromClickView.setOnClickListener(null);
      buttonDateFromClickView = null;
    }
    if (buttonDateToClickView != null) {
      buttonDateToClickView.setOnClickListener(null);
      buttonDateToClickView = null;
    }
    if (addFilterClickView != null) {
      addFilterClickView.setOnClickListener(null);
      addFilterClickView = null;
    }
    if (selectStatusClickView != null) {
      selectStatusClickView.setOnClickListener(null);
      selectStatusClickView = null;
    }
    if (makeNameClickView != null) {
      makeNameClickView.setOnClickListener(null);
      makeNameClickView = null;
    }

    // The superclass runs last so it can clear the bindings it made in its constructor after this
    // subclass has finished its own cleanup.
    super.unbind();
  }
}
