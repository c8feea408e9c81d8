/*
 * Connects EventHeaderEditActivity to its layout. The constructor looks up each view in the source
 * view, stores it in the activity's fields, and wires clicks and one switch change to activity
 * methods; unbind undoes both. Lookups are optional, so a view missing from the layout leaves its
 * field null and gets no listener. The viewNNN fields keep the views that received a listener so
 * unbind can detach them, and the base class binding handles its own fields.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.EntityEditActivity_ViewBinding;
import guru.gnom_dev.ui.controls.ColorBadgeView;

public class EventHeaderEditActivity_ViewBinding extends EntityEditActivity_ViewBinding {
  /**
   * Non-null from construction until unbind, which uses null to detect a second call.
   */
  private EventHeaderEditActivity target;

  private View view701;

  private View view564;

  private View view1363;

  private View view335;

  private View view338;

  private View view665;

  private View view898;

  /**
   * Binds against the window's decor view, so lookups find only views already set as the
   * activity's content.
   */
  public EventHeaderEditActivity_ViewBinding(EventHeaderEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EventHeaderEditActivity_ViewBinding(final EventHeaderEditActivity target, View source) {
    // The base class binds its views before this class binds the screen's own fields.
    super(target, source);

    this.target = target;

    // findOptionalViewAsType gives null rather than throwing when the id is absent, and fails when
    // a found view has another type.
    target.colorBadgeView = Utils.findOptionalViewAsType(source, R.id.colorBadgeView, "field 'colorBadgeView'", ColorBadgeView.class);
    target.titleEditText = Utils.findOptionalViewAsType(source, R.id.titleEditText, "field 'titleEditText'", AppCompatEditText.class);
    target.commentEditText = Utils.findOptionalViewAsType(source, R.id.commentEditText, "field 'commentEditText'", AppCompatEditText.class);
    target.addressEditText = Utils.findOptionalViewAsType(source, R.id.addressEditText, "field 'addressEditText'", AppCompatEditText.class);
    // This field, useNotificationsLayout and isWebIgnoreLayout are assigned straight from
    // findViewById, without the type check the other fields get.
    target.employeeLayout = source.findViewById(R.id.employeeLayout);
    target.employeesLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.employeesLayoutDetailsContainer, "field 'employeesLayoutDetailsContainer'", LinearLayout.class);
    target.addEmployeeTextView = Utils.findOptionalViewAsType(source, R.id.addEmployeeTextView, "field 'addEmployeeTextView'", TextView.class);
    target.outcomeEditText = Utils.findOptionalViewAsType(source, R.id.outcomeEditText, "field 'outcomeEditText'", EditText.class);
    target.incomeEditText = Utils.findOptionalViewAsType(source, R.id.incomeEditText, "field 'incomeEditText'", EditText.class);
    target.servicePanel = Utils.findOptionalViewAsType(source, R.id.servicePanel, "field 'servicePanel'", ConstraintLayout.class);
    // The service row is also kept in view701 so its click listener can be removed later; castView
    // leaves the field null when the view is absent.
    view701 = source.findViewById(R.id.serviceLayout);
    target.serviceLayout = Utils.castView(view701, R.id.serviceLayout, "field 'serviceLayout'", ConstraintLayout.class);
    if (view701 != null) {
      this.view701 = view701;
      // DebouncingOnClickListener ignores clicks that follow too quickly after a previous one, so
      // a quick double tap calls onServiceLayoutClick once.
      view701.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onServiceLayoutClick();
        }
      });
    }
    target.serviceLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.serviceLayoutDetailsContainer, "field 'serviceLayoutDetailsContainer'", LinearLayout.class);
    target.addServiceTextView = Utils.findOptionalViewAsType(source, R.id.addServiceTextView, "field 'addServiceTextView'", TextView.class);
    target.materialsPanel = Utils.findOptionalViewAsType(source, R.id.materialsPanel, "field 'materialsPanel'", ConstraintLayout.class);
    view564 = source.findViewById(R.id.materialsLayout);
    target.materialsLayout = Utils.castView(view564, R.id.materialsLayout, "field 'materialsLayout'", ConstraintLayout.class);
    if (view564 != null) {
      this.view564 = view564;
      view564.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMaterialsLayoutClick();
        }
      });
    }
    // matgerialsLayoutDetailsContainer is spelled the same in the id and the field, so a rename
    // must change the layout, the activity and this line together.
    target.matgerialsLayoutDetailsContainer = Utils.findOptionalViewAsType(source, R.id.matgerialsLayoutDetailsContainer, "field 'matgerialsLayoutDetailsContainer'", LinearLayout.class);
    target.addMaterialsTextView = Utils.findOptionalViewAsType(source, R.id.addMaterialsTextView, "field 'addMaterialsTextView'", TextView.class);
    target.financesLayout = Utils.findOptionalViewAsType(source, R.id.financesLayout, "field 'financesLayout'", ViewGroup.class);
    target.useNotificationsLayout = source.findViewById(R.id.useNotificationsLayout);
    view1363 = source.findViewById(R.id.useNotificationsSwitch);
    target.useNotificationsSwitch = Utils.castView(view1363, R.id.useNotificationsSwitch, "field 'useNotificationsSwitch'", SwitchCompat.class);
    // The switch forwards its new checked state for changes made in code as well as by the user,
    // since the change listener does not tell them apart.
    if (view1363 != null) {
      this.view1363 = view1363;
      ((CompoundButton) view1363).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onUseNotificationsSwitchCheckedChanged(p1);
        }
      });
    }
    target.isWebIgnoreLayout = source.findViewById(R.id.isWebIgnoreLayout);
    target.isWebIgnoreSwitch = Utils.findOptionalViewAsType(source, R.id.isWebIgnoreSwitch, "field 'isWebIgnoreSwitch'", SwitchCompat.class);
    target.smsRemindersPanel = Utils.findOptionalViewAsType(source, R.id.smsRemindersPanel, "field 'smsRemindersPanel'", ConstraintLayout.class);
    target.alertRemindersPanel = Utils.findOptionalViewAsType(source, R.id.alertRemindersPanel, "field 'alertRemindersPanel'", ConstraintLayout.class);
    target.colorLayout = Utils.findOptionalViewAsType(source, R.id.colorLayout, "field 'colorLayout'", ConstraintLayout.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ViewGroup.class);
    // Like the service and materials rows, the screen disabler is both stored in an activity field
    // and kept here so its click listener can be detached.
    view335 = source.findViewById(R.id.screenDisablerLayout);
    target.screenDisablerLayout = Utils.castView(view335, R.id.screenDisablerLayout, "field 'screenDisablerLayout'", FrameLayout.class);
    if (view335 != null) {
      this.view335 = view335;
      view335.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onScreenDisablerLayoutClick();
        }
      });
    }
    // The two reminder buttons and the employee panel are not stored in the activity; only their
    // click handlers are bound, and the views are kept here for unbind.
    view338 = source.findViewById(R.id.addRemindersButton);
    if (view338 != null) {
      this.view338 = view338;
      view338.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddRemindersClick();
        }
      });
    }
    view665 = source.findViewById(R.id.addSmsRemindersButton);
    if (view665 != null) {
      this.view665 = view665;
      view665.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onAddSmsReminderClick();
        }
      });
    }
    view898 = source.findViewById(R.id.employeePanel);
    if (view898 != null) {
      this.view898 = view898;
      view898.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEmployeesPanelClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Reading target into a local before nulling the field lets the rest of the method clear the
    // activity's fields, while a second unbind call still fails fast.
    EventHeaderEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field stops the activity from holding these views after unbind.
    target.colorBadgeView = null;
    target.titleEditText = null;
    target.commentEditText = null;
    target.addressEditText = null;
    target.employeeLayout = null;
    target.employeesLayoutDetailsContainer = null;
    target.addEmployeeTextView = null;
    target.outcomeEditText = null;
    target.incomeEditText = null;
    target.servicePanel = null;
    target.serviceLayout = null;
    target.serviceLayoutDetailsContainer = null;
    target.addServiceTextView = null;
    target.materialsPanel = null;
    target.materialsLayout = null;
    target.matgerialsLayoutDetailsContainer = null;
    target.addMaterialsTextView = null;
    target.financesLayout = null;
    target.useNotificationsLayout = null;
    target.useNotificationsSwitch = null;
    target.isWebIgnoreLayout = null;
    target.isWebIgnoreSwitch = null;
    target.smsRemindersPanel = null;
    target.alertRemindersPanel = null;
    target.colorLayout = null;
    target.parentLayout = null;
    target.screenDisablerLayout = null;

    // Listeners are removed only from views that existed at bind time, matching the null checks in
    // the constructor.
    if (view701 != null) {
      view701.setOnClickListener(null);
      view701 = null;
    }
    if (view564 != null) {
      view564.setOnClickListener(null);
      view564 = null;
    }
    // The switch needs its checked-change listener cleared, not a click listener.
    if (view1363 != null) {
      ((CompoundButton) view1363).setOnCheckedChangeListener(null);
      view1363 = null;
    }
    if (view335 != null) {
      view335.setOnClickListener(null);
      view335 = null;
    }
    if (view338 != null) {
      view338.setOnClickListener(null);
      view338 = null;
    }
    if (view665 != null) {
      view665.setOnClickListener(null);
      view665 = null;
    }
    if (view898 != null) {
      view898.setOnClickListener(null);
      view898 = null;
    }

    // The base binding is cleared last, after this class's own fields and listeners.
    super.unbind();
  }
}
