/*
 * Connects an EventActivity to the views of its inflated layout and sends their clicks to the
 * activity's handler methods. The main constructor first lets the base binding bind its own
 * fields. It then looks up each view id under the source view, stores most of them in fields of
 * the activity, and attaches a debouncing click listener wherever a handler exists. Every view
 * that gets a listener is also kept in a private field here. unbind later uses those fields to
 * clear the activity's view fields, detach each listener, and finally hand off to the base class.
 * Most lookups are optional: an id that is missing from the layout leaves its field null and skips
 * its listener.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;
import guru.gnom_dev.ui.controls.ColorPickerPanel;

/**
 * Extends the base edit-activity binding, so each EventActivity binding also carries the base
 * class's bindings. This subclass adds only the event-specific views and listeners, and its unbind
 * clears them before calling up the chain.
 */
public class EventActivity_ViewBinding extends EntityEditActivity_ViewBinding {

  /**
   * The activity that is bound, set once in the constructor and cleared first thing in unbind. A
   * null value here is how unbind tells that the bindings were already released.
   */
  private EventActivity target;

  /**
   * This field and the ones below hold each view that was given a click listener, so unbind can
   * detach the listener later. A field stays null when its id was not found in the layout, and
   * unbind then skips it. For the buttonTimeTo through geoShowButton views, which are never stored
   * on the activity, these fields are the only reference kept to them.
   */
  private View googleCalInfoPanelClickView;
  private View titleListButtonClickView;
  private View addDateShortcutLayoutClickView;
  private View dateInfoTextViewClickView;
  private View makeRegularTextViewClickView;
  private View timeIntersectionImageViewClickView;
  private View buttonTimeFromClickView;
  private View timeFrom2TextViewClickView;
  private View timeTo2TextViewClickView;
  private View dateFrom2TextViewClickView;
  private View dateTo2TextViewClickView;
  private View deleteDateButton1ClickView;
  private View setRepeatButtonClickView;
  private View showSetEventsButtonClickView;
  private View optionsDateButtonClickView;
  private View deleteDateButton2ClickView;
  private View addClientPanelClickView;
  private View addFromLastCallClickView;
  private View employeeLayoutClickView;
  private View serviceLayoutClickView;
  private View materialsLayoutClickView;
  private View sellsLayoutClickView;
  private View salary1LabelClickView;
  private View salary2LabelClickView;
  private View costEditTextClickView;
  private View outcomeLinkLabelClickView;
  private View discountButtonClickView;
  private View recalcCostsListButtonClickView;
  private View costsListButtonClickView;
  private View eventCanceledSwitchClickView;
  private View eventHappenedSwitchClickView;
  private View cancelClickView;
  private View resultActionButtonClickView;
  private View resultEditButtonClickView;
  private View resultListButtonClickView;
  private View buttonTimeToClickView;
  private View showMoreLayoutClickView;
  private View buttonDateLayoutClickView;
  private View addDateTxtClickView;
  private View dateDeleteImgClickView;
  private View addNotesTextClickView;
  private View addNewNoteButtonClickView;
  private View searchNoteButtonClickView;
  private View employeeShortcutPanelClickView;
  private View geoShowButtonClickView;

  /**
   * Convenience constructor for binding straight to an activity, using the activity's whole window
   * as the search root.
   */
  @UiThread
  public EventActivity_ViewBinding(EventActivity target) {
    // The decor view is the root of the window, so findViewById from it can reach any id in the
    // activity's content layout.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The target is final because every anonymous listener below captures it and calls its handler
   * directly, without going through this.target.
   */
  @UiThread
  public EventActivity_ViewBinding(final EventActivity target, View source) {
    // The base class binds its fields first, so the base-class views are already set on the
    // activity before any event-specific view is looked up.
    super(target, source);

    this.target = target;

    // findOptionalViewAsType returns null when the id is absent. When the view exists but is not
    // of the requested class, it throws an IllegalStateException whose message carries the quoted
    // field description, here "field 'googleCalLabel'".
    target.googleCalLabel = Utils.findOptionalViewAsType(source, R.id.googleCalLabel, "field 'googleCalLabel'", TextView.class);
    // A plain findViewById with no described cast. Its generic result is inferred from the field's
    // declared type, so if that type is narrower than View, a view of the wrong class fails with a
    // bare ClassCastException instead of the described error.
    target.googleCalInfoPanel = source.findViewById(R.id.googleCalInfoPanel);
    // Checked because the panel may be missing from the layout. In that case neither a listener
    // nor a click-view reference is recorded, and unbind skips this view.
    if (target.googleCalInfoPanel != null) {
      // Recorded before the listener is set, so every view that gets a listener is also reachable
      // from unbind.
      googleCalInfoPanelClickView = target.googleCalInfoPanel;
      // DebouncingOnClickListener keeps one enable flag shared by all its instances. After a click
      // it blocks further clicks until a posted task re-enables it. If two taps on any bound views
      // arrive before then, only the first handler runs.
      target.googleCalInfoPanel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The handler takes no arguments, so the activity cannot tell which view was clicked.
          // Here it does not need to, since this listener is attached to one panel only.
          target.onConvertFromCoogleCalendarClick();
        }
      });
    }
    // The views from here to titleEditText are bound without listeners. The activity reads or
    // changes them but never gets clicks from them through this binding.
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", LinearLayout.class);
    target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", NestedScrollView.class);
    target.titleLayout = Utils.findOptionalViewAsType(source, R.id.titleLayout, "field 'titleLayout'", ViewGroup.class);
    target.titleHelpImage = Utils.findOptionalViewAsType(source, R.id.titleHelpImage, "field 'titleHelpImage'", ImageView.class);
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", TextView.class);
    // The title list button gets a listener; titleEditText above does not.
    target.titleListButton = source.findViewById(R.id.titleListButton);
    if (target.titleListButton != null) {
      titleListButtonClickView = target.titleListButton;
      target.titleListButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTitleListClick();
        }
      });
    }
    // Bound in two steps: a local lookup, then castView to check the type. castView passes a null
    // through unchanged, so a missing id still leaves the field null. A view of the wrong class
    // throws with the "field 'addDateShortcutLayout'" description. The listener is set on the same
    // local reference.
    View addDateShortcutLayout = source.findViewById(R.id.addDateShortcutLayout);
    target.addDateShortcutLayout = Utils.castView(addDateShortcutLayout, R.id.addDateShortcutLayout, "field 'addDateShortcutLayout'", ViewGroup.class);
    if (addDateShortcutLayout != null) {
      addDateShortcutLayoutClickView = addDateShortcutLayout;
      addDateShortcutLayout.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The same handler is also reached from the addDateTxt view further down, so both entry
          // points must stay in step if the handler's contract changes.
          target.onAddDateShortcutLayoutClick();
        }
      });
    }
    target.dateTimeLayout = Utils.findOptionalViewAsType(source, R.id.dateTimeLayout, "field 'dateTimeLayout'", ViewGroup.class);
    target.dateFromTextView = Utils.findOptionalViewAsType(source, R.id.dateFromTextView, "field 'dateFromTextView'", TextView.class);
    // The local variable lets the null check and the listener use the raw View, while the field
    // gets the cast TextView. Both refer to the same object.
    View dateInfoTextView = source.findViewById(R.id.dateInfoTextView);
    target.dateInfoTextView = Utils.castView(dateInfoTextView, R.id.dateInfoTextView, "field 'dateInfoTextView'", TextView.class);
    if (dateInfoTextView != null) {
      dateInfoTextViewClickView = dateInfoTextView;
      dateInfoTextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDateInfoTextViewClick();
        }
      });
    }
    // The field name and the layout id differ: dateInfoTextViewFew is filled from
    // R.id.dateInfoTextView1. Renaming either one means editing this line and the matching null
    // assignment in unbind.
    target.dateInfoTextViewFew = Utils.findOptionalViewAsType(source, R.id.dateInfoTextView1, "field 'dateInfoTextViewFew'", TextView.class);
    View makeRegularTextView = source.findViewById(R.id.makeRegularTextView);
    target.makeRegularTextView = Utils.castView(makeRegularTextView, R.id.makeRegularTextView, "field 'makeRegularTextView'", TextView.class);
    if (makeRegularTextView != null) {
      makeRegularTextViewClickView = makeRegularTextView;
      makeRegularTextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMakeRegularTextViewClick();
        }
      });
    }
    target.timeLayout = Utils.findOptionalViewAsType(source, R.id.timeLayout, "field 'timeLayout'", ViewGroup.class);
    target.timeImageView = Utils.findOptionalViewAsType(source, R.id.timeImageView, "field 'timeImageView'", ImageView.class);
    // Bound with a type check as an ImageView, and clickable through
    // onTimeIntersectionImageViewClick.
    View timeIntersectionImageView = source.findViewById(R.id.timeIntersectionImageView);
    target.timeIntersectionImageView = Utils.castView(timeIntersectionImageView, R.id.timeIntersectionImageView, "field 'timeIntersectionImageView'", ImageView.class);
    if (timeIntersectionImageView != null) {
      timeIntersectionImageViewClickView = timeIntersectionImageView;
      timeIntersectionImageView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTimeIntersectionImageViewClick();
        }
      });
    }
    target.timeFromTextView = Utils.findOptionalViewAsType(source, R.id.timeFromTextView, "field 'timeFromTextView'", TextView.class);
    target.timeToTextView = Utils.findOptionalViewAsType(source, R.id.timeToTextView, "field 'timeToTextView'", TextView.class);
    // buttonTimeFrom, timeFrom2TextView, timeTo2TextView and the later buttonTimeTo view all call
    // onTimeButtonClick. Each passes the clicked view, which is the only way the handler can tell
    // start time from end time.
    target.buttonTimeFrom = source.findViewById(R.id.buttonTimeFrom);
    if (target.buttonTimeFrom != null) {
      buttonTimeFromClickView = target.buttonTimeFrom;
      target.buttonTimeFrom.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // p0 is the view the listener is attached to, so for this button it is the same object
          // as target.buttonTimeFrom.
          target.onTimeButtonClick(p0);
        }
      });
    }
    View timeFrom2TextView = source.findViewById(R.id.timeFrom2TextView);
    target.timeFrom2TextView = Utils.castView(timeFrom2TextView, R.id.timeFrom2TextView, "field 'timeFrom2TextView'", TextView.class);
    if (timeFrom2TextView != null) {
      timeFrom2TextViewClickView = timeFrom2TextView;
      timeFrom2TextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTimeButtonClick(p0);
        }
      });
    }
    View timeTo2TextView = source.findViewById(R.id.timeTo2TextView);
    target.timeTo2TextView = Utils.castView(timeTo2TextView, R.id.timeTo2TextView, "field 'timeTo2TextView'", TextView.class);
    if (timeTo2TextView != null) {
      timeTo2TextViewClickView = timeTo2TextView;
      timeTo2TextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTimeButtonClick(p0);
        }
      });
    }
    // dateFrom2TextView, dateTo2TextView and the later buttonDateLayout all share onDateClick,
    // which is given the clicked view so it can tell them apart.
    View dateFrom2TextView = source.findViewById(R.id.dateFrom2TextView);
    target.dateFrom2TextView = Utils.castView(dateFrom2TextView, R.id.dateFrom2TextView, "field 'dateFrom2TextView'", TextView.class);
    if (dateFrom2TextView != null) {
      dateFrom2TextViewClickView = dateFrom2TextView;
      dateFrom2TextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDateClick(p0);
        }
      });
    }
    View dateTo2TextView = source.findViewById(R.id.dateTo2TextView);
    target.dateTo2TextView = Utils.castView(dateTo2TextView, R.id.dateTo2TextView, "field 'dateTo2TextView'", TextView.class);
    if (dateTo2TextView != null) {
      dateTo2TextViewClickView = dateTo2TextView;
      dateTo2TextView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDateClick(p0);
        }
      });
    }
    // deleteDateButton1, optionsDateButton, deleteDateButton2 and the later dateDeleteImg all call
    // the same onDeleteDateImageClick. That handler takes no view, so all four act the same when
    // clicked.
    target.deleteDateButton1 = source.findViewById(R.id.deleteDateButton1);
    if (target.deleteDateButton1 != null) {
      deleteDateButton1ClickView = target.deleteDateButton1;
      target.deleteDateButton1.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDeleteDateImageClick();
        }
      });
    }
    target.deleteDateButton1Image = Utils.findOptionalViewAsType(source, R.id.deleteDateButton1Image, "field 'deleteDateButton1Image'", ImageView.class);
    // setRepeatButton and showSetEventsButton each pass the clicked view to their own handler,
    // unlike the delete buttons.
    target.setRepeatButton = source.findViewById(R.id.setRepeatButton);
    if (target.setRepeatButton != null) {
      setRepeatButtonClickView = target.setRepeatButton;
      target.setRepeatButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSetRepeatButtonClick(p0);
        }
      });
    }
    target.showSetEventsButton = source.findViewById(R.id.showSetEventsButton);
    if (target.showSetEventsButton != null) {
      showSetEventsButtonClickView = target.showSetEventsButton;
      target.showSetEventsButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onShowRepeatEventsButtonClick(p0);
        }
      });
    }
    // Both date layouts are bound without listeners, as plain references the activity can show or
    // hide.
    target.dateOneDayLayout = source.findViewById(R.id.dateOneDayLayout);
    target.dateFewDaysLayout = source.findViewById(R.id.dateFewDaysLayout);
    // This options button is wired to onDeleteDateImageClick, the same handler as the delete
    // buttons around it. Clicking it does not reach any separate options handler.
    target.optionsDateButton = source.findViewById(R.id.optionsDateButton);
    if (target.optionsDateButton != null) {
      optionsDateButtonClickView = target.optionsDateButton;
      target.optionsDateButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDeleteDateImageClick();
        }
      });
    }
    target.deleteDateButton2 = source.findViewById(R.id.deleteDateButton2);
    if (target.deleteDateButton2 != null) {
      deleteDateButton2ClickView = target.deleteDateButton2;
      target.deleteDateButton2.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDeleteDateImageClick();
        }
      });
    }
    target.commentLayout = Utils.findOptionalViewAsType(source, R.id.commentLayout, "field 'commentLayout'", ViewGroup.class);
    // Bound as AppCompatEditText. A layout that uses a plain EditText under this id will fail the
    // type check with the "field 'commentEditText'" message.
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    // clientListLayout, addClientLayout and clientsLayout use plain findViewById, so they get no
    // described type check.
    target.clientListLayout = source.findViewById(R.id.clientListLayout);
    target.addClientHelpImage = Utils.findOptionalViewAsType(source, R.id.addClientHelpImage, "field 'addClientHelpImage'", ImageView.class);
    target.addClientLayout = source.findViewById(R.id.addClientLayout);
    // Of the client views, only addClientPanel and addFromLastCall below get listeners. Each calls
    // its own participant handler with no arguments.
    target.addClientPanel = source.findViewById(R.id.addClientPanel);
    if (target.addClientPanel != null) {
      addClientPanelClickView = target.addClientPanel;
      target.addClientPanel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddParticipantClick();
        }
      });
    }
    target.clientsLayout = source.findViewById(R.id.clientsLayout);
    target.clientCountTextView = Utils.findOptionalViewAsType(source, R.id.clientCountTextView, "field 'clientCountTextView'", TextView.class);
    target.clientListContentLayout = Utils.findOptionalViewAsType(source, R.id.clientListContentLayout, "field 'clientListContentLayout'", ViewGroup.class);
    // The two reminder panels are bound only as containers. Nothing here attaches listeners to
    // them or to their children.
    target.smsRemindersPanel = Utils.findOptionalViewAsType(source, R.id.smsRemindersPanel, "field 'smsRemindersPanel'", ViewGroup.class);
    target.alarmRemindersPanel = Utils.findOptionalViewAsType(source, R.id.alarmRemindersPanel, "field 'alarmRemindersPanel'", ViewGroup.class);
    target.addFromLastCall = source.findViewById(R.id.addFromLastCall);
    if (target.addFromLastCall != null) {
      addFromLastCallClickView = target.addFromLastCall;
      target.addFromLastCall.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddParticipantLastCallClick();
        }
      });
    }
    // The whole employee layout is clickable, while its details container and add label below are
    // bound only as plain fields.
    View employeeLayout = source.findViewById(R.id.employeeLayout);
    target.employeeLayout = Utils.castView(employeeLayout, R.id.employeeLayout, "field 'employeeLayout'", ViewGroup.class);
    if (employeeLayout != null) {
      employeeLayoutClickView = employeeLayout;
      employeeLayout.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEmployeesLayoutClick();
        }
      });
    }
    target.employeesLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.employeesLayoutDetailsContainer, "field 'employeesLayoutDetailsContainer'", LinearLayout.class);
    target.addEmployeeTextView = Utils.findOptionalViewAsType(source, R.id.addEmployeeTextView, "field 'addEmployeeTextView'", TextView.class);
    // The three panels are bound here, before their clickable layouts. Their order among the
    // bindings does not matter, because each lookup is independent.
    target.servicePanel = Utils.findOptionalViewAsType(source, R.id.servicePanel, "field 'servicePanel'", ViewGroup.class);
    target.materialsPanel = Utils.findOptionalViewAsType(source, R.id.materialsPanel, "field 'materialsPanel'", ViewGroup.class);
    target.sellsPanel = Utils.findOptionalViewAsType(source, R.id.sellsPanel, "field 'sellsPanel'", ViewGroup.class);
    View serviceLayout = source.findViewById(R.id.serviceLayout);
    target.serviceLayout = Utils.castView(serviceLayout, R.id.serviceLayout, "field 'serviceLayout'", ViewGroup.class);
    if (serviceLayout != null) {
      serviceLayoutClickView = serviceLayout;
      serviceLayout.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onServiceLayoutClick();
        }
      });
    }
    target.serviceLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.serviceLayoutDetailsContainer, "field 'serviceLayoutDetailsContainer'", LinearLayout.class);
    target.addServiceTextView = Utils.findOptionalViewAsType(source, R.id.addServiceTextView, "field 'addServiceTextView'", TextView.class);
    // materialsLayout and sellsLayout below both call onMaterialsLayoutClick. The handler receives
    // the clicked view, so that is how it tells materials from sells.
    View materialsLayout = source.findViewById(R.id.materialsLayout);
    target.materialsLayout = Utils.castView(materialsLayout, R.id.materialsLayout, "field 'materialsLayout'", ViewGroup.class);
    if (materialsLayout != null) {
      materialsLayoutClickView = materialsLayout;
      materialsLayout.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMaterialsLayoutClick(p0);
        }
      });
    }
    target.addMaterialTextView = Utils.findOptionalViewAsType(source, R.id.addMaterialTextView, "field 'addMaterialTextView'", TextView.class);
    target.materialLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.materialLayoutDetailsContainer, "field 'materialLayoutDetailsContainer'", LinearLayout.class);
    View sellsLayout = source.findViewById(R.id.sellsLayout);
    target.sellsLayout = Utils.castView(sellsLayout, R.id.sellsLayout, "field 'sellsLayout'", ViewGroup.class);
    if (sellsLayout != null) {
      sellsLayoutClickView = sellsLayout;
      sellsLayout.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Same handler as materialsLayout; p0 here is the sells layout.
          target.onMaterialsLayoutClick(p0);
        }
      });
    }
    target.addSellsTextView = Utils.findOptionalViewAsType(source, R.id.addSellsTextView, "field 'addSellsTextView'", TextView.class);
    target.sellLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.sellLayoutDetailsContainer, "field 'sellLayoutDetailsContainer'", LinearLayout.class);
    target.financesLayout = Utils.findOptionalViewAsType(source, R.id.financesLayout, "field 'financesLayout'", ViewGroup.class);
    target.outcomeLabel = Utils.findOptionalViewAsType(source, R.id.outcomeLabel, "field 'outcomeLabel'", TextView.class);
    // outcomeEditText and incomeEditText are bound only as typed EditText fields, with no click
    // handling.
    target.outcomeEditText = Utils.findOptionalViewAsType(source, R.id.outcomeEditText, "field 'outcomeEditText'", EditText.class);
    target.incomeEditText = Utils.findOptionalViewAsType(source, R.id.incomeEditText, "field 'incomeEditText'", EditText.class);
    // Both salary labels call onSalaryClick with no argument, so a click on either one is handled
    // the same way.
    View salary1Label = source.findViewById(R.id.salary1Label);
    target.salary1Label = Utils.castView(salary1Label, R.id.salary1Label, "field 'salary1Label'", TextView.class);
    if (salary1Label != null) {
      salary1LabelClickView = salary1Label;
      salary1Label.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSalaryClick();
        }
      });
    }
    View salary2Label = source.findViewById(R.id.salary2Label);
    target.salary2Label = Utils.castView(salary2Label, R.id.salary2Label, "field 'salary2Label'", TextView.class);
    if (salary2Label != null) {
      salary2LabelClickView = salary2Label;
      salary2Label.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSalaryClick();
        }
      });
    }
    target.financesSellLayout = Utils.findOptionalViewAsType(source, R.id.financesSellLayout, "field 'financesSellLayout'", ViewGroup.class);
    // The cost field is an EditText that also has a click listener. Its clicks go through the
    // debouncing listener to onCostEditTextClick, like the buttons.
    View costEditText = source.findViewById(R.id.costEditText);
    target.costEditText = Utils.castView(costEditText, R.id.costEditText, "field 'costEditText'", EditText.class);
    if (costEditText != null) {
      costEditTextClickView = costEditText;
      costEditText.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCostEditTextClick();
        }
      });
    }
    target.costTextView = Utils.findOptionalViewAsType(source, R.id.costTextView, "field 'costTextView'", TextView.class);
    View outcomeLinkLabel = source.findViewById(R.id.outcomeLinkLabel);
    target.outcomeLinkLabel = Utils.castView(outcomeLinkLabel, R.id.outcomeLinkLabel, "field 'outcomeLinkLabel'", TextView.class);
    if (outcomeLinkLabel != null) {
      outcomeLinkLabelClickView = outcomeLinkLabel;
      outcomeLinkLabel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onOutcomeLinkLabelClick();
        }
      });
    }
    // discountButton, recalcCostsListButton and costsListButton each have their own handler. For
    // example, if a layout has no R.id.discountButton, target.discountButton stays null,
    // discountButtonClickView is never set, and unbind skips its block.
    target.discountButton = source.findViewById(R.id.discountButton);
    if (target.discountButton != null) {
      discountButtonClickView = target.discountButton;
      target.discountButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDiscountButtonClick();
        }
      });
    }
    target.recalcCostsListButton = source.findViewById(R.id.recalcCostsListButton);
    if (target.recalcCostsListButton != null) {
      recalcCostsListButtonClickView = target.recalcCostsListButton;
      target.recalcCostsListButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRecalcCostsListClick();
        }
      });
    }
    target.costsListButton = source.findViewById(R.id.costsListButton);
    if (target.costsListButton != null) {
      costsListButtonClickView = target.costsListButton;
      target.costsListButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCostsListClick();
        }
      });
    }
    target.discountTextView = Utils.findOptionalViewAsType(source, R.id.discountTextView, "field 'discountTextView'", TextView.class);
    target.discountImageView = Utils.findOptionalViewAsType(source, R.id.discountImageView, "field 'discountImageView'", ImageView.class);
    target.meetingResultsParentLayout = Utils.findOptionalViewAsType(source, R.id.meetingResultsParentLayout, "field 'meetingResultsParentLayout'", ViewGroup.class);
    target.meetingResults = Utils.findOptionalViewAsType(source, R.id.meetingResults, "field 'meetingResults'", ViewGroup.class);
    // The circle image is bound only as a field, without a listener.
    target.circle = Utils.findOptionalViewAsType(source, R.id.circle, "field 'circle'", ImageView.class);
    // The canceled switch and the happened switch below both call
    // onEventHappenedSwitchCheckedChanged. That handler gets the clicked view as a TextView, so it
    // tells them apart by the view it is given.
    View eventCanceledSwitch = source.findViewById(R.id.eventCanceledSwitch);
    target.eventCanceledSwitch = Utils.castView(eventCanceledSwitch, R.id.eventCanceledSwitch, "field 'eventCanceledSwitch'", TextView.class);
    if (eventCanceledSwitch != null) {
      eventCanceledSwitchClickView = eventCanceledSwitch;
      eventCanceledSwitch.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // castParam casts the clicked view to TextView and throws an IllegalStateException
          // naming doClick and the handler if it is not one. It cannot throw here, because
          // castView above has already checked that this view is a TextView.
          target.onEventHappenedSwitchCheckedChanged(Utils.castParam(p0, "doClick", 0, "onEventHappenedSwitchCheckedChanged", 0, TextView.class));
        }
      });
    }
    View eventHappenedSwitch = source.findViewById(R.id.eventHappenedSwitch);
    target.eventHappenedSwitch = Utils.castView(eventHappenedSwitch, R.id.eventHappenedSwitch, "field 'eventHappenedSwitch'", TextView.class);
    if (eventHappenedSwitch != null) {
      eventHappenedSwitchClickView = eventHappenedSwitch;
      eventHappenedSwitch.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEventHappenedSwitchCheckedChanged(Utils.castParam(p0, "doClick", 0, "onEventHappenedSwitchCheckedChanged", 0, TextView.class));
        }
      });
    }
    // The layout id is cancel, but the activity field is eventCanceled and the click view is
    // cancelClickView. Keep all three names in mind when renaming.
    View cancel = source.findViewById(R.id.cancel);
    // Type-checked as ImageView. Its clicks go to onEventCancel, not to the switch handler used by
    // eventCanceledSwitch.
    target.eventCanceled = Utils.castView(cancel, R.id.cancel, "field 'eventCanceled'", ImageView.class);
    if (cancel != null) {
      cancelClickView = cancel;
      cancel.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEventCancel();
        }
      });
    }
    target.editResultPanel = Utils.findOptionalViewAsType(source, R.id.editResultPanel, "field 'editResultPanel'", ViewGroup.class);
    View resultActionButton = source.findViewById(R.id.resultActionButton);
    target.resultActionButton = Utils.castView(resultActionButton, R.id.resultActionButton, "field 'resultActionButton'", TextView.class);
    if (resultActionButton != null) {
      resultActionButtonClickView = resultActionButton;
      resultActionButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onResultActionButtonClick();
        }
      });
    }
    // Clicks on the result edit button call oneEditResult, the handler name as it exists on the
    // activity.
    target.resultEditButton = source.findViewById(R.id.resultEditButton);
    if (target.resultEditButton != null) {
      resultEditButtonClickView = target.resultEditButton;
      target.resultEditButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.oneEditResult();
        }
      });
    }
    target.resultActionTextView = Utils.findOptionalViewAsType(source, R.id.resultActionTextView, "field 'resultActionTextView'", TextView.class);
    target.resultActionSaveTextView = Utils.findOptionalViewAsType(source, R.id.resultActionSaveTextView, "field 'resultActionSaveTextView'", TextView.class);
    // resultActionButton, resultEditButton and resultListButton each have their own listener. The
    // two result text views and resultEditText are bound only as fields.
    target.resultListButton = source.findViewById(R.id.resultListButton);
    if (target.resultListButton != null) {
      resultListButtonClickView = target.resultListButton;
      target.resultListButton.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onResultListClick();
        }
      });
    }
    target.resultEditText = Utils.findOptionalViewAsType(source, R.id.resultEditText, "field 'resultEditText'", AppCompatEditText.class);
    // colorLayout and geoLayout below are plain lookups with no type check or listener.
    target.colorLayout = source.findViewById(R.id.colorLayout);
    target.notesEditPanel = Utils.findOptionalViewAsType(source, R.id.notesEditPanel, "field 'notesEditPanel'", ViewGroup.class);
    // createdInfoPanel is type-checked as a ColorPickerPanel, a custom control. A layout that puts
    // any other view class under this id fails with the "field 'createdInfoPanel'" message.
    target.createdInfoPanel = Utils.findOptionalViewAsType(source, R.id.createdInfoPanel, "field 'createdInfoPanel'", ColorPickerPanel.class);
    target.addFileTextView = Utils.findOptionalViewAsType(source, R.id.addFileTextView, "field 'addFileTextView'", TextView.class);
    target.addPhotoButton = Utils.findOptionalViewAsType(source, R.id.addPhotoButton, "field 'addPhotoButton'", ImageView.class);
    target.geoLayout = source.findViewById(R.id.geoLayout);
    // From here on, views are looked up only to attach listeners and are not stored on the
    // activity. The matching click-view field, here buttonTimeToClickView, is the only reference
    // kept, and unbind uses it to detach the listener.
    View temp1 = source.findViewById(R.id.buttonTimeTo);
    if (temp1 != null) {
      buttonTimeToClickView = temp1;
      temp1.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Joins the time handler shared with buttonTimeFrom and the two time text views. p0 is
          // the buttonTimeTo view itself.
          target.onTimeButtonClick(p0);
        }
      });
    }
    View temp2 = source.findViewById(R.id.showMoreLayout);
    if (temp2 != null) {
      showMoreLayoutClickView = temp2;
      temp2.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // onShowMoreClick receives the clicked view, which is the showMoreLayout view.
          target.onShowMoreClick(p0);
        }
      });
    }
    View temp3 = source.findViewById(R.id.buttonDateLayout);
    if (temp3 != null) {
      buttonDateLayoutClickView = temp3;
      temp3.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // A third way into onDateClick besides the two date text views. The handler receives the
          // buttonDateLayout view.
          target.onDateClick(p0);
        }
      });
    }
    View temp4 = source.findViewById(R.id.addDateTxt);
    if (temp4 != null) {
      addDateTxtClickView = temp4;
      temp4.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // addDateTxt reaches the same handler as addDateShortcutLayout, so both entry points add
          // a date the same way.
          target.onAddDateShortcutLayoutClick();
        }
      });
    }
    View temp5 = source.findViewById(R.id.dateDeleteImg);
    if (temp5 != null) {
      dateDeleteImgClickView = temp5;
      temp5.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The fourth view wired to onDeleteDateImageClick.
          target.onDeleteDateImageClick();
        }
      });
    }
    // addNotesText and addNewNoteButton below both call onAddNoteClick with no argument, so they
    // behave the same.
    View temp6 = source.findViewById(R.id.addNotesText);
    if (temp6 != null) {
      addNotesTextClickView = temp6;
      temp6.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddNoteClick();
        }
      });
    }
    View temp7 = source.findViewById(R.id.addNewNoteButton);
    if (temp7 != null) {
      addNewNoteButtonClickView = temp7;
      temp7.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddNoteClick();
        }
      });
    }
    // The search-note button has its own handler, separate from the two add-note views.
    View temp8 = source.findViewById(R.id.searchNoteButton);
    if (temp8 != null) {
      searchNoteButtonClickView = temp8;
      temp8.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSearchNoteClick();
        }
      });
    }
    View temp9 = source.findViewById(R.id.employeeShortcutPanel);
    if (temp9 != null) {
      employeeShortcutPanelClickView = temp9;
      temp9.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The handler name has no on prefix, unlike the others. It is called exactly as the
          // activity declares it.
          target.employeeShortcutPanelClick();
        }
      });
    }
    // The last binding. The geo show button calls onGeoShowButtonClick, while geoLayout above is
    // only stored.
    View temp10 = source.findViewById(R.id.geoShowButton);
    if (temp10 != null) {
      geoShowButtonClickView = temp10;
      temp10.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onGeoShowButtonClick();
        }
      });
    }
  }

  @CallSuper
  @Override
  public void unbind() {
    // Copied to a local because the field is nulled on the next lines, but the views still need
    // clearing through it.
    EventActivity target = this.target;
    // A second unbind finds the field already null and throws here, before any view field,
    // listener or base-class state is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before anything else, so a call that fails partway through still counts as unbound,
    // and a repeat call throws.
    this.target = null;

    // Clears each view field the constructor set on the activity, so the activity no longer refers
    // to views from a layout that may be gone. Views that only got listeners were never stored on
    // the activity and are not listed here.
    target.googleCalLabel = null;
    target.googleCalInfoPanel = null;
    target.parentLayout = null;
    target.mainScrollView = null;
    target.titleLayout = null;
    target.titleHelpImage = null;
    target.titleEditText = null;
    target.titleListButton = null;
    target.addDateShortcutLayout = null;
    target.dateTimeLayout = null;
    target.dateFromTextView = null;
    target.dateInfoTextView = null;
    target.dateInfoTextViewFew = null;
    target.makeRegularTextView = null;
    target.timeLayout = null;
    target.timeImageView = null;
    target.timeIntersectionImageView = null;
    target.timeFromTextView = null;
    target.timeToTextView = null;
    // Clearing a field does not remove the listener on the view. Listeners are detached separately
    // below, through the click-view fields.
    target.buttonTimeFrom = null;
    target.timeFrom2TextView = null;
    target.timeTo2TextView = null;
    target.dateFrom2TextView = null;
    target.dateTo2TextView = null;
    target.deleteDateButton1 = null;
    target.deleteDateButton1Image = null;
    target.setRepeatButton = null;
    target.showSetEventsButton = null;
    target.dateOneDayLayout = null;
    target.dateFewDaysLayout = null;
    target.optionsDateButton = null;
    target.deleteDateButton2 = null;
    target.commentLayout = null;
    target.commentEditText = null;
    target.clientListLayout = null;
    target.addClientHelpImage = null;
    target.addClientLayout = null;
    target.addClientPanel = null;
    target.clientsLayout = null;
    target.clientCountTextView = null;
    target.clientListContentLayout = null;
    target.smsRemindersPanel = null;
    target.alarmRemindersPanel = null;
    target.addFromLastCall = null;
    target.employeeLayout = null;
    target.employeesLayoutDetailsContainer = null;
    target.addEmployeeTextView = null;
    target.servicePanel = null;
    target.materialsPanel = null;
    target.sellsPanel = null;
    target.serviceLayout = null;
    target.serviceLayoutDetailsContainer = null;
    target.addServiceTextView = null;
    target.materialsLayout = null;
    target.addMaterialTextView = null;
    target.materialLayoutDetailsContainer = null;
    target.sellsLayout = null;
    target.addSellsTextView = null;
    target.sellLayoutDetailsContainer = null;
    target.financesLayout = null;
    target.outcomeLabel = null;
    target.outcomeEditText = null;
    target.incomeEditText = null;
    target.salary1Label = null;
    target.salary2Label = null;
    target.financesSellLayout = null;
    target.costEditText = null;
    target.costTextView = null;
    target.outcomeLinkLabel = null;
    target.discountButton = null;
    target.recalcCostsListButton = null;
    target.costsListButton = null;
    target.discountTextView = null;
    target.discountImageView = null;
    target.meetingResultsParentLayout = null;
    target.meetingResults = null;
    target.circle = null;
    target.eventCanceledSwitch = null;
    target.eventHappenedSwitch = null;
    // eventCanceled is the field filled from R.id.cancel, cleared here along with the two switch
    // fields.
    target.eventCanceled = null;
    target.editResultPanel = null;
    target.resultActionButton = null;
    target.resultEditButton = null;
    target.resultActionTextView = null;
    target.resultActionSaveTextView = null;
    target.resultListButton = null;
    target.resultEditText = null;
    target.colorLayout = null;
    target.notesEditPanel = null;
    target.createdInfoPanel = null;
    target.addFileTextView = null;
    target.addPhotoButton = null;
    // Last activity field. The listener cleanup below runs whether or not any of these fields were
    // null to begin with.
    target.geoLayout = null;

    // Each listener captures the activity, so the view holds the listener and the listener holds
    // the activity. Setting the listener to null breaks that chain. The null check skips views
    // whose ids were missing when binding.
    if (googleCalInfoPanelClickView != null) {
      googleCalInfoPanelClickView.setOnClickListener(null);
      // Nulling the click-view field drops this binding's own reference to the view too.
      googleCalInfoPanelClickView = null;
    }
    if (titleListButtonClickView != null) {
      titleListButtonClickView.setOnClickListener(null);
      titleListButtonClickView = null;
    }
    if (addDateShortcutLayoutClickView != null) {
      addDateShortcutLayoutClickView.setOnClickListener(null);
      addDateShortcutLayoutClickView = null;
    }
    if (dateInfoTextViewClickView != null) {
      dateInfoTextViewClickView.setOnClickListener(null);
      dateInfoTextViewClickView = null;
    }
    if (makeRegularTextViewClickView != null) {
      makeRegularTextViewClickView.setOnClickListener(null);
      makeRegularTextViewClickView = null;
    }
    if (timeIntersectionImageViewClickView != null) {
      timeIntersectionImageViewClickView.setOnClickListener(null);
      timeIntersectionImageViewClickView = null;
    }
    if (buttonTimeFromClickView != null) {
      buttonTimeFromClickView.setOnClickListener(null);
      buttonTimeFromClickView = null;
    }
    if (timeFrom2TextViewClickView != null) {
      timeFrom2TextViewClickView.setOnClickListener(null);
      timeFrom2TextViewClickView = null;
    }
    if (timeTo2TextViewClickView != null) {
      timeTo2TextViewClickView.setOnClickListener(null);
      timeTo2TextViewClickView = null;
    }
    if (dateFrom2TextViewClickView != null) {
      dateFrom2TextViewClickView.setOnClickListener(null);
      dateFrom2TextViewClickView = null;
    }
    if (dateTo2TextViewClickView != null) {
      dateTo2TextViewClickView.setOnClickListener(null);
      dateTo2TextViewClickView = null;
    }
    if (deleteDateButton1ClickView != null) {
      deleteDateButton1ClickView.setOnClickListener(null);
      deleteDateButton1ClickView = null;
    }
    if (setRepeatButtonClickView != null) {
      setRepeatButtonClickView.setOnClickListener(null);
      setRepeatButtonClickView = null;
    }
    if (showSetEventsButtonClickView != null) {
      showSetEventsButtonClickView.setOnClickListener(null);
      showSetEventsButtonClickView = null;
    }
    if (optionsDateButtonClickView != null) {
      optionsDateButtonClickView.setOnClickListener(null);
      optionsDateButtonClickView = null;
    }
    if (deleteDateButton2ClickView != null) {
      deleteDateButton2ClickView.setOnClickListener(null);
      deleteDateButton2ClickView = null;
    }
    if (addClientPanelClickView != null) {
      addClientPanelClickView.setOnClickListener(null);
      addClientPanelClickView = null;
    }
    if (addFromLastCallClickView != null) {
      addFromLastCallClickView.setOnClickListener(null);
      addFromLastCallClickView = null;
    }
    if (employeeLayoutClickView != null) {
      employeeLayoutClickView.setOnClickListener(null);
      employeeLayoutClickView = null;
    }
    if (serviceLayoutClickView != null) {
      serviceLayoutClickView.setOnClickListener(null);
      serviceLayoutClickView = null;
    }
    if (materialsLayoutClickView != null) {
      materialsLayoutClickView.setOnClickListener(null);
      materialsLayoutClickView = null;
    }
    if (sellsLayoutClickView != null) {
      sellsLayoutClickView.setOnClickListener(null);
      sellsLayoutClickView = null;
    }
    if (salary1LabelClickView != null) {
      salary1LabelClickView.setOnClickListener(null);
      salary1LabelClickView = null;
    }
    if (salary2LabelClickView != null) {
      salary2LabelClickView.setOnClickListener(null);
      salary2LabelClickView = null;
    }
    if (costEditTextClickView != null) {
      costEditTextClickView.setOnClickListener(null);
      costEditTextClickView = null;
    }
    if (outcomeLinkLabelClickView != null) {
      outcomeLinkLabelClickView.setOnClickListener(null);
      outcomeLinkLabelClickView = null;
    }
    if (discountButtonClickView != null) {
      discountButtonClickView.setOnClickListener(null);
      discountButtonClickView = null;
    }
    if (recalcCostsListButtonClickView != null) {
      recalcCostsListButtonClickView.setOnClickListener(null);
      recalcCostsListButtonClickView = null;
    }
    if (costsListButtonClickView != null) {
      costsListButtonClickView.setOnClickListener(null);
      costsListButtonClickView = null;
    }
    if (eventCanceledSwitchClickView != null) {
      eventCanceledSwitchClickView.setOnClickListener(null);
      eventCanceledSwitchClickView = null;
    }
    if (eventHappenedSwitchClickView != null) {
      eventHappenedSwitchClickView.setOnClickListener(null);
      eventHappenedSwitchClickView = null;
    }
    if (cancelClickView != null) {
      cancelClickView.setOnClickListener(null);
      cancelClickView = null;
    }
    if (resultActionButtonClickView != null) {
      resultActionButtonClickView.setOnClickListener(null);
      resultActionButtonClickView = null;
    }
    if (resultEditButtonClickView != null) {
      resultEditButtonClickView.setOnClickListener(null);
      resultEditButtonClickView = null;
    }
    if (resultListButtonClickView != null) {
      resultListButtonClickView.setOnClickListener(null);
      resultListButtonClickView = null;
    }
    // From here the blocks detach the listener-only views such as buttonTimeTo. The activity has
    // no field for them, so these click-view fields are the only way to reach them.
    if (buttonTimeToClickView != null) {
      buttonTimeToClickView.setOnClickListener(null);
      buttonTimeToClickView = null;
    }
    if (showMoreLayoutClickView != null) {
      showMoreLayoutClickView.setOnClickListener(null);
      showMoreLayoutClickView = null;
    }
    if (buttonDateLayoutClickView != null) {
      buttonDateLayoutClickView.setOnClickListener(null);
      buttonDateLayoutClickView = null;
    }
    if (addDateTxtClickView != null) {
      addDateTxtClickView.setOnClickListener(null);
      addDateTxtClickView = null;
    }
    if (dateDeleteImgClickView != null) {
      dateDeleteImgClickView.setOnClickListener(null);
      dateDeleteImgClickView = null;
    }
    if (addNotesTextClickView != null) {
      addNotesTextClickView.setOnClickListener(null);
      addNotesTextClickView = null;
    }
    if (addNewNoteButtonClickView != null) {
      addNewNoteButtonClickView.setOnClickListener(null);
      addNewNoteButtonClickView = null;
    }
    if (searchNoteButtonClickView != null) {
      searchNoteButtonClickView.setOnClickListener(null);
      searchNoteButtonClickView = null;
    }
    if (employeeShortcutPanelClickView != null) {
      employeeShortcutPanelClickView.setOnClickListener(null);
      employeeShortcutPanelClickView = null;
    }
    // Last listener to detach. After this block, no view that got a listener in the constructor
    // still points at the activity through this binding.
    if (geoShowButtonClickView != null) {
      geoShowButtonClickView.setOnClickListener(null);
      geoShowButtonClickView = null;
    }

    // The base class releases its own bindings last, after this class's fields and listeners are
    // cleared. This matches the constructor, which bound the base first and the event views after
    // it.
    super.unbind();
  }
}
