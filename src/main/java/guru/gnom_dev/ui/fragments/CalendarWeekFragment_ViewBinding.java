/*
 * Binds the widget field of CalendarWeekFragment to the view with id R.id.calendar and clears that
 * field again on unbind.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.controls.CalendarWeekWidget;

public class CalendarWeekFragment_ViewBinding implements Unbinder {
  private CalendarWeekFragment target;

  @UiThread
  public CalendarWeekFragment_ViewBinding(CalendarWeekFragment target, View source) {
    this.target = target;

    // The optional lookup leaves widget null instead of failing when the view is absent.
    target.widget = Utils.findOptionalViewAsType(source, R.id.calendar, "field 'widget'", CalendarWeekWidget.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarWeekFragment target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.widget = null;
  }
}
