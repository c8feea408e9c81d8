/*
 * Connects the unprocessed-order fragment's fields to views under a root view, and routes clicks
 * from three views to its handlers. Every lookup is optional, so a missing id leaves the field
 * null and attaches no listener. Views that got a listener are stored so that unbind can detach
 * them after nulling the fragment's fields. Unbind throws if it is called a second time.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class MainActivity_UnprocessedOrderFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null means this binding is already released.
   */
  private MainActivity_UnprocessedOrderFragment target;

  /**
   * Total label, kept only so unbind can remove its listener; null if the layout lacks it.
   */
  private View view7f0a02c6;

  /**
   * Action icon, kept for the same reason.
   */
  private View view7f0a02c8;

  /**
   * Client panel, which gets a listener but has no field in the fragment.
   */
  private View view7f0a02c9;

  public MainActivity_UnprocessedOrderFragment_ViewBinding(final MainActivity_UnprocessedOrderFragment target,
      View source) {
    this.target = target;

    View view;
    target.unprocessedClientTime = Utils.findOptionalViewAsType(source, R.id.unprocessedClientTime, "field 'unprocessedClientTime'", TextView.class);
    // The total label is both a field and a click target, so it is found once and used for both.
    view = source.findViewById(R.id.unprocessedClientTimeCount);
    target.unprocessedClientTimeCount = Utils.castView(view, R.id.unprocessedClientTimeCount, "field 'unprocessedClientTimeCount'", TextView.class);
    if (view != null) {
      view7f0a02c6 = view;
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
    // The fragment also keeps its displayed order in this icon's tag, so a null icon leaves it
    // nowhere to keep it.
    view = source.findViewById(R.id.unprocessedClientAction);
    target.unprocessedClientAction = Utils.castView(view, R.id.unprocessedClientAction, "field 'unprocessedClientAction'", ImageView.class);
    if (view != null) {
      view7f0a02c8 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onUnprocessedClientActionClick();
        }
      });
    }
    target.unprocessedOrderPanel = Utils.findOptionalViewAsType(source, R.id.unprocessedOrderPanel, "field 'unprocessedOrderPanel'", LinearLayout.class);
    view = source.findViewById(R.id.unprocessedOrderClientPanel);
    if (view != null) {
      view7f0a02c9 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onUnprocessedOrderClientPanelClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    MainActivity_UnprocessedOrderFragment target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unprocessedClientTime = null;
    target.unprocessedClientTimeCount = null;
    target.unprocessedClientName = null;
    target.unprocessedClientPrevVisit = null;
    target.unprocessedClientPhone = null;
    target.unprocessedClientDescr = null;
    target.unprocessedClientAction = null;
    target.unprocessedOrderPanel = null;

    // Detaches only the listeners that were attached at bind time, then drops the references.
    if (view7f0a02c6 != null) {
      view7f0a02c6.setOnClickListener(null);
      view7f0a02c6 = null;
    }
    if (view7f0a02c8 != null) {
      view7f0a02c8.setOnClickListener(null);
      view7f0a02c8 = null;
    }
    if (view7f0a02c9 != null) {
      view7f0a02c9.setOnClickListener(null);
      view7f0a02c9 = null;
    }
  }
}
