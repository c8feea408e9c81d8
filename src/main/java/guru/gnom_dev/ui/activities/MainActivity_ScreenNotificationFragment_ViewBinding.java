/*
 * Binds the notification fragment's two text views and two click handlers to an inflated layout,
 * and undoes that binding. The action button is required and cast to TextView, and the title is
 * optional. The delete view is required but only gets a listener, with no field in the fragment.
 * Each clickable view is kept here so unbind can detach its debouncing listener; unbind also nulls
 * the target's fields and throws if called twice.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class MainActivity_ScreenNotificationFragment_ViewBinding implements Unbinder {
  private MainActivity_ScreenNotificationFragment target;

  private View view2131297555;

  private View view2131296900;

  public MainActivity_ScreenNotificationFragment_ViewBinding(
      final MainActivity_ScreenNotificationFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.notificationActionButton, "method 'onActionClick'");
    // castView checks that the found view is a TextView; that same view serves as both the field
    // and the click source.
    target.actionButton = Utils.castView(view, R.id.notificationActionButton, "field 'actionButton'", TextView.class);
    view2131297555 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionClick();
      }
    });
    target.notificationTitle = Utils.findOptionalViewAsType(source, R.id.notificationTitle, "field 'notificationTitle'", TextView.class);
    // The delete view is held only by this binding, because the fragment declares no field for it.
    view = Utils.findRequiredView(source, R.id.deleteNotificationView, "method 'onDeleteClick'");
    view2131296900 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity_ScreenNotificationFragment target = this.target;
    // target is cleared on the first call, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionButton = null;
    target.notificationTitle = null;

    view2131297555.setOnClickListener(null);
    view2131297555 = null;
    view2131296900.setOnClickListener(null);
    view2131296900 = null;
  }
}
