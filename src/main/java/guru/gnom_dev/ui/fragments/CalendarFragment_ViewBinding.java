/*
 * Binds CalendarFragment's view fields to views found under a root view, attaches three click
 * handlers that call the fragment's methods, and undoes both in unbind. Every lookup is optional.
 * A view missing from the layout leaves its field null and gets no listener, so the fragment has
 * to null-check these fields. The constructor is marked for the UI thread. unbind may run once per
 * binding; a second call throws IllegalStateException. The three View fields exist only so that
 * unbind can detach the listeners it attached.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class CalendarFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null here means the binding was already
   * released.
   */
  private CalendarFragment target;

  /**
   * Kept only when the unprocessedClientAction view was found and given a listener; otherwise it
   * stays null.
   */
  private View view7f0904b2;

  /**
   * Kept only when the unprocessedOrderClientPanel view was found; that panel has a listener but
   * no field on the fragment.
   */
  private View view7f0904b9;

  /**
   * Kept only when the unprocessedClientTimeCount view was found and given a listener.
   */
  private View view7f0904b8;

  @UiThread
  public CalendarFragment_ViewBinding(final CalendarFragment target, View source) {
    this.target = target;

    View view;
    // findOptionalViewAsType yields null when the id is absent from the layout instead of failing.
    target.pagerTypeWeeks = Utils.findOptionalViewAsType(source, R.id.calendar_type_weeks, "field 'pagerTypeWeeks'", ViewPager.class);
    target.pagerWeeks = Utils.findOptionalViewAsType(source, R.id.calendar_weeks, "field 'pagerWeeks'", ViewPager.class);
    target.pagerDays = Utils.findOptionalViewAsType(source, R.id.calendar_days, "field 'pagerDays'", ViewPager.class);
    target.unprocessedClientTime = Utils.findOptionalViewAsType(source, R.id.unprocessedClientTime, "field 'unprocessedClientTime'", TextView.class);
    // Looked up with findViewById directly because the same view serves both the field and the
    // click listener.
    view = source.findViewById(R.id.unprocessedClientTimeCount);
    target.unprocessedClientTimeCount = Utils.castView(view, R.id.unprocessedClientTimeCount, "field 'unprocessedClientTimeCount'", TextView.class);
    if (view != null) {
      view7f0904b8 = view;
      // Butter Knife's debouncing listener ignores further clicks until the main thread re-enables
      // it, so a double tap calls the handler once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onUnprocessedClientTimeCountClick();
        }
      });
    }
    target.unprocessedClientName = Utils.findOptionalViewAsType(source, R.id.unprocessedClientName, "field 'unprocessedClientName'", TextView.class);
    target.unprocessedClientPrevVisit = Utils.findOptionalViewAsType(source, R.id.unprocessedClientPrevVisit, "field 'unprocessedClientPrevVisit'", TextView.class);
    target.unprocessedClientPhone = Utils.findOptionalViewAsType(source, R.id.unprocessedClientPhone, "field 'unprocessedClientPhone'", TextView.class);
    target.unprocessedClientDescr = Utils.findOptionalViewAsType(source, R.id.unprocessedClientDescr, "field 'unprocessedClientDescr'", TextView.class);
    view = source.findViewById(R.id.unprocessedClientAction);
    target.unprocessedClientAction = Utils.castView(view, R.id.unprocessedClientAction, "field 'unprocessedClientAction'", ImageView.class);
    if (view != null) {
      view7f0904b2 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onUnprocessedClientActionClick();
        }
      });
    }
    target.unprocessedOrderPanel = Utils.findOptionalViewAsType(source, R.id.unprocessedOrderPanel, "field 'unprocessedOrderPanel'", LinearLayout.class);
    target.clientPanelContainer = Utils.findOptionalViewAsType(source, R.id.clientPanelContainer, "field 'clientPanelContainer'", FrameLayout.class);
    target.screenNotificationPanel = Utils.findOptionalViewAsType(source, R.id.screenNotificationPanel, "field 'screenNotificationPanel'", LinearLayout.class);
    // Only a listener is bound here; the fragment gets no field for this panel.
    view = source.findViewById(R.id.unprocessedOrderClientPanel);
    if (view != null) {
      view7f0904b9 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onUnprocessedOrderClientPanelClick();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that any later unbind call hits the guard above.
    this.target = null;

    target.pagerTypeWeeks = null;
    target.pagerWeeks = null;
    target.pagerDays = null;
    target.unprocessedClientTime = null;
    target.unprocessedClientTimeCount = null;
    target.unprocessedClientName = null;
    target.unprocessedClientPrevVisit = null;
    target.unprocessedClientPhone = null;
    target.unprocessedClientDescr = null;
    target.unprocessedClientAction = null;
    target.unprocessedOrderPanel = null;
    target.clientPanelContainer = null;
    target.screenNotificationPanel = null;

    // These null checks mirror the optional lookups: a view that was absent at bind time never got
    // a listener.
    if (view7f0904b8 != null) {
      view7f0904b8.setOnClickListener(null);
      view7f0904b8 = null;
    }
    if (view7f0904b2 != null) {
      view7f0904b2.setOnClickListener(null);
      view7f0904b2 = null;
    }
    if (view7f0904b9 != null) {
      view7f0904b9.setOnClickListener(null);
      view7f0904b9 = null;
    }
  }
}
