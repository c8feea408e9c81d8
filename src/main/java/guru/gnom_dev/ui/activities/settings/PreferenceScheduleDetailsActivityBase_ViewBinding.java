/*
 * Connects the activity to its views: the constructor assigns the pager and the copy-mode views by
 * id and attaches debounced click listeners that forward the cancel, undo, OK and employee panel
 * taps to the matching activity methods. unbind reverses this by clearing those fields and
 * listeners and dropping the target.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PreferenceScheduleDetailsActivityBase_ViewBinding implements Unbinder {
  private PreferenceScheduleDetailsActivityBase target;

  /**
   * The clicked views are kept so that unbind can remove their listeners.
   */
  private View view2131296633;

  private View view2131298174;

  private View view2131297570;

  private View view2131296993;

  public PreferenceScheduleDetailsActivityBase_ViewBinding(
      PreferenceScheduleDetailsActivityBase target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceScheduleDetailsActivityBase_ViewBinding(
      final PreferenceScheduleDetailsActivityBase target, View source) {
    this.target = target;

    // These five fields use optional lookups and stay null when the layout lacks the view; the
    // four click targets below use required lookups instead.
    target.pagerMonths = Utils.findOptionalViewAsType(source, R.id.pagerMonths, "field 'pagerMonths'", ViewPager.class);
    target.copyLayout1 = Utils.findOptionalViewAsType(source, R.id.copyLayout1, "field 'copyLayout1'", ViewGroup.class);
    target.copySubtitle = Utils.findOptionalViewAsType(source, R.id.copySubtitle, "field 'copySubtitle'", TextView.class);
    target.copyTitleTextView = Utils.findOptionalViewAsType(source, R.id.copyTitle, "field 'copyTitleTextView'", TextView.class);
    target.copyLayout2 = Utils.findOptionalViewAsType(source, R.id.copyLayout2, "field 'copyLayout2'", ViewGroup.class);
    View view;
    view = Utils.findRequiredView(source, R.id.cancelButton, "method 'onCancelCopyClick'");
    view2131296633 = view;
    // The debouncing listener ignores a click that follows another one too quickly, so double taps
    // do not run a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelCopyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.undoButton, "method 'onUndoCopiedClick'");
    view2131298174 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUndoCopiedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.okButton, "method 'onSaveCopiedClick'");
    view2131297570 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveCopiedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.employeeShortcutPanel, "method 'employeeShortcutPanel'");
    view2131296993 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.employeeShortcutPanel();
      }
    });
  }

  @Override
  public void unbind() {
    PreferenceScheduleDetailsActivityBase target = this.target;
    // A second unbind call throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pagerMonths = null;
    target.copyLayout1 = null;
    target.copySubtitle = null;
    target.copyTitleTextView = null;
    target.copyLayout2 = null;

    view2131296633.setOnClickListener(null);
    view2131296633 = null;
    view2131298174.setOnClickListener(null);
    view2131298174 = null;
    view2131297570.setOnClickListener(null);
    view2131297570 = null;
    view2131296993.setOnClickListener(null);
    view2131296993 = null;
  }
}
