/*
 * Connects the activity's view fields to the layout and routes clicks on six views to its handler
 * methods through debouncing listeners. Each field lookup is optional, so a view missing from the
 * layout leaves its field null and gets no listener. Views that receive a listener are also kept
 * here so unbind can detach them. unbind clears all bound fields and listeners and works once; a
 * second call throws IllegalStateException.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CheckOnlineScheduleActivity_ViewBinding implements Unbinder {
  private CheckOnlineScheduleActivity target;

  private View employeePanel;

  private View serviceLayout;

  private View dateFromLayout;

  private View timeLayout;

  private View actionButton;

  private View resultTextView;

  public CheckOnlineScheduleActivity_ViewBinding(CheckOnlineScheduleActivity target) {
    // Views are looked up from the window's decor view, so the content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public CheckOnlineScheduleActivity_ViewBinding(final CheckOnlineScheduleActivity target,
      View source) {
    this.target = target;

    View view;
    target.employeeLayout = Utils.findOptionalViewAsType(source, R.id.employeeLayoutDiagnostics, "field 'employeeLayout'", LinearLayout.class);
    target.employeesTextView = Utils.findOptionalViewAsType(source, R.id.employeesTextView, "field 'employeesTextView'", TextView.class);
    target.serviceTextView = Utils.findOptionalViewAsType(source, R.id.serviceTextView, "field 'serviceTextView'", TextView.class);
    target.dateTextView = Utils.findOptionalViewAsType(source, R.id.dateFromTextView, "field 'dateTextView'", TextView.class);
    target.timeTextView = Utils.findOptionalViewAsType(source, R.id.timeFromTextView, "field 'timeTextView'", TextView.class);
    view = source.findViewById(R.id.actionButton);
    // castView passes a null view through, and the listener is attached only when the view exists.
    target.actionButton = Utils.castView(view, R.id.actionButton, "field 'actionButton'", Button.class);
    if (view != null) {
      this.actionButton = view;
      // DebouncingOnClickListener drops a repeated click posted before the previous one has been
      // processed, so a quick double tap runs startCheck once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.startCheck(p0);
        }
      });
    }
    target.resultPanel = Utils.findOptionalViewAsType(source, R.id.resultPanel, "field 'resultPanel'", LinearLayout.class);
    view = source.findViewById(R.id.resultTextView);
    target.resultTextView = Utils.castView(view, R.id.resultTextView, "field 'resultTextView'", TextView.class);
    if (view != null) {
      this.resultTextView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.gotoProblem(p0);
        }
      });
    }
    view = source.findViewById(R.id.employeePanel);
    if (view != null) {
      this.employeePanel = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEmployeePanelClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.serviceLayout);
    if (view != null) {
      this.serviceLayout = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onServiceLayoutClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.dateFromLayout);
    if (view != null) {
      this.dateFromLayout = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDateClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.timeLayout);
    if (view != null) {
      this.timeLayout = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTimeClick(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    CheckOnlineScheduleActivity target = this.target;
    // target doubles as the bound flag; it is cleared first so any repeated call fails at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.employeeLayout = null;
    target.employeesTextView = null;
    target.serviceTextView = null;
    target.dateTextView = null;
    target.timeTextView = null;
    target.actionButton = null;
    target.resultPanel = null;
    target.resultTextView = null;

    // Only views that received a listener are non-null here, so each is detached and released
    // once.
    if (employeePanel != null) {
      employeePanel.setOnClickListener(null);
      employeePanel = null;
    }
    if (serviceLayout != null) {
      serviceLayout.setOnClickListener(null);
      serviceLayout = null;
    }
    if (dateFromLayout != null) {
      dateFromLayout.setOnClickListener(null);
      dateFromLayout = null;
    }
    if (timeLayout != null) {
      timeLayout.setOnClickListener(null);
      timeLayout = null;
    }
    if (actionButton != null) {
      actionButton.setOnClickListener(null);
      actionButton = null;
    }
    if (resultTextView != null) {
      resultTextView.setOnClickListener(null);
      resultTextView = null;
    }
  }
}
