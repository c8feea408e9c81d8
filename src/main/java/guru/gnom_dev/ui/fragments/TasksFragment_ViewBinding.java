/*
 * Binds the views of the fragment's inflated layout to the target fragment and forwards their
 * clicks to its handler methods. The constructor looks up each view in source once, stores it in
 * the target's field, keeps a private reference to each clicked view and attaches a debouncing
 * listener that calls the matching handler. unbind undoes all of this in one call: it nulls the
 * target's fields, removes every listener and drops the references. The constructor runs on the UI
 * thread before any handler can fire, and unbind can run only once.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of TasksFragment. Every view is required in fragment_tasks: the mode, save
 * and past-tasks buttons and the strip's text get both a field and a click handler, the hide
 * button only a handler.
 */
public class TasksFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are live; unbind sets it to null, so a second unbind throws.
   */
  private TasksFragment target;

  /**
   * The click-view fields let unbind remove the listeners after it has already nulled the target's
   * fields.
   */
  private View changeModeViewClickView;

  private View savePositionsViewClickView;

  private View showPastTasksImageViewClickView;

  private View nonScheduledEventTextViewClickView;

  /**
   * The hide button has no field on the target, so this is the only reference to it that unbind
   * can use.
   */
  private View hideTaskActionButtonClickView;

  @UiThread
  public TasksFragment_ViewBinding(final TasksFragment target, View source) {
    this.target = target;

    // Reused for each lookup; findRequiredView throws if the id is missing from source, so every
    // view here must exist.
    View view;
    view = Utils.findRequiredView(source, R.id.changeModeView, "field 'changeModeView' and method 'onChangeModeViewClick'");
    target.changeModeView = view;
    changeModeViewClickView = view;
    // ButterKnife's debouncing listener lets a quick double tap reach the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeModeViewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.savePositionsView, "field 'savePositionsView' and method 'onSaveButtonClick'");
    target.savePositionsView = view;
    savePositionsViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.showPastTasksImageView, "field 'showPastTasksImageView' and method 'onShowPastTasksImageViewClick'");
    target.showPastTasksImageView = view;
    showPastTasksImageViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowPastTasksImageViewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.nonScheduledEventTextView, "field 'nonScheduledEventTextView' and method 'onNonScheduledEventTextViewClick'");
    // The listener goes on the plain View, but the field is typed TextView; castView throws,
    // naming the field, if the view is not a TextView.
    target.nonScheduledEventTextView = Utils.castView(view, R.id.nonScheduledEventTextView, "field 'nonScheduledEventTextView'", TextView.class);
    nonScheduledEventTextViewClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNonScheduledEventTextViewClick();
      }
    });
    // These two views are only bound, with no listener, so unbind just nulls their fields.
    target.taskTimeTextView = Utils.findRequiredViewAsType(source, R.id.taskTimeTextView, "field 'taskTimeTextView'", TextView.class);
    target.draggerFragmentLayout = Utils.findRequiredView(source, R.id.draggerFragmentLayout, "field 'draggerFragmentLayout'");
    // The description names only the method because this view has no field.
    view = Utils.findRequiredView(source, R.id.hideTaskActionButton, "method 'onHideTaskActionButtonClick'");
    hideTaskActionButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHideTaskActionButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    TasksFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a repeated call fails at the guard above instead of touching views that
    // were already released.
    this.target = null;

    target.changeModeView = null;
    target.savePositionsView = null;
    target.showPastTasksImageView = null;
    target.nonScheduledEventTextView = null;
    target.taskTimeTextView = null;
    target.draggerFragmentLayout = null;

    // Listeners are removed through the private references, because the target's fields were
    // nulled above.
    changeModeViewClickView.setOnClickListener(null);
    changeModeViewClickView = null;
    savePositionsViewClickView.setOnClickListener(null);
    savePositionsViewClickView = null;
    showPastTasksImageViewClickView.setOnClickListener(null);
    showPastTasksImageViewClickView = null;
    nonScheduledEventTextViewClickView.setOnClickListener(null);
    nonScheduledEventTextViewClickView = null;
    hideTaskActionButtonClickView.setOnClickListener(null);
    hideTaskActionButtonClickView = null;
  }
}
