package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity_ViewBinding;

import jp.wasabeef.richeditor.RichEditor;

/**
 * ButterKnife binding of TimeSlotsActivity. The bound fields are required in activity_time_slots;
 * the employee, date, day count and duration views open their pickers on click, and the
 * optional icons beside them (engage1-3) do the same.
 */
public class TimeSlotsActivity_ViewBinding extends GnomActionBarOkActivity_ViewBinding {
  private TimeSlotsActivity target;

  private View dateFromTextViewClickView;

  private View dayCountTextViewClickView;

  private View durationTextViewClickView;

  private View employeeTextViewClickView;

  private View containerEmployeeClickView;

  private View editButtonClickView;

  private View engage1ClickView;

  private View engage2ClickView;

  private View engage3ClickView;

  @UiThread
  public TimeSlotsActivity_ViewBinding(TimeSlotsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TimeSlotsActivity_ViewBinding(final TimeSlotsActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.containerSlots = Utils.findRequiredViewAsType(source, R.id.containerSlots, "field 'containerSlots'", NestedScrollView.class);
    target.slotsRecycler = Utils.findRequiredViewAsType(source, R.id.slotsView, "field 'slotsRecycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.dateFromTextView, "field 'dateFromTextView' and method 'onDateClick'");
    target.dateFromTextView = Utils.castView(view, R.id.dateFromTextView, "field 'dateFromTextView'", TextView.class);
    dateFromTextViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDateClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dayCountTextView, "field 'dayCountTextView' and method 'onDayCountClick'");
    target.dayCountTextView = Utils.castView(view, R.id.dayCountTextView, "field 'dayCountTextView'", TextView.class);
    dayCountTextViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayCountClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.durationTextView, "field 'durationTextView' and method 'onDurationClick'");
    target.durationTextView = Utils.castView(view, R.id.durationTextView, "field 'durationTextView'", TextView.class);
    durationTextViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDurationClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.employeeTextView, "field 'employeeTextView' and method 'onEmployeeClick'");
    target.employeeTextView = Utils.castView(view, R.id.employeeTextView, "field 'employeeTextView'", TextView.class);
    employeeTextViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmployeeClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.containerEmployee, "field 'containerEmployee' and method 'onEmployeeClick'");
    target.containerEmployee = view;
    containerEmployeeClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmployeeClick(p0);
      }
    });
    target.linkTxt = Utils.findRequiredViewAsType(source, R.id.linkTxt, "field 'linkTxt'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editButton, "field 'editButton' and method 'onEditClick'");
    target.editButton = view;
    editButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditClick(p0);
      }
    });
    target.mEditor = Utils.findRequiredViewAsType(source, R.id.editor, "field 'mEditor'", RichEditor.class);
    view = source.findViewById(R.id.engage1);
    if (view != null) {
      engage1ClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onEmployeeClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.engage2);
    if (view != null) {
      engage2ClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDateClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.engage3);
    if (view != null) {
      engage3ClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDayCountClick(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    TimeSlotsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.containerSlots = null;
    target.slotsRecycler = null;
    target.dateFromTextView = null;
    target.dayCountTextView = null;
    target.durationTextView = null;
    target.employeeTextView = null;
    target.containerEmployee = null;
    target.linkTxt = null;
    target.editButton = null;
    target.mEditor = null;

    dateFromTextViewClickView.setOnClickListener(null);
    dateFromTextViewClickView = null;
    dayCountTextViewClickView.setOnClickListener(null);
    dayCountTextViewClickView = null;
    durationTextViewClickView.setOnClickListener(null);
    durationTextViewClickView = null;
    employeeTextViewClickView.setOnClickListener(null);
    employeeTextViewClickView = null;
    containerEmployeeClickView.setOnClickListener(null);
    containerEmployeeClickView = null;
    editButtonClickView.setOnClickListener(null);
    editButtonClickView = null;
    if (engage1ClickView != null) {
      engage1ClickView.setOnClickListener(null);
      engage1ClickView = null;
    }
    if (engage2ClickView != null) {
      engage2ClickView.setOnClickListener(null);
      engage2ClickView = null;
    }
    if (engage3ClickView != null) {
      engage3ClickView.setOnClickListener(null);
      engage3ClickView = null;
    }

    super.unbind();
  }
}
