/*
 * Connects the payment fragment's fields and click handler to views in an inflated layout, and
 * later disconnects them. The constructor looks up the clickable layout as required and the two
 * text views as optional, then attaches a debouncing click listener that forwards to
 * onGotoPaymentLayout. unbind nulls the fields, detaches that listener and may run only once.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class MainActivity_NeedPaymentFragment_ViewBinding implements Unbinder {
  private MainActivity_NeedPaymentFragment target;

  /**
   * Holds the clickable view so unbind can still remove its listener after the target's field is
   * cleared.
   */
  private View view2131297121;

  public MainActivity_NeedPaymentFragment_ViewBinding(final MainActivity_NeedPaymentFragment target,
      View source) {
    this.target = target;

    View view;
    // A required lookup fails when the id is absent; the description string names the handler in
    // that error.
    view = Utils.findRequiredView(source, R.id.gotoPaymentLayout, "method 'onGotoPaymentLayout'");
    target.gotoPaymentLayout = view;
    view2131297121 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGotoPaymentLayout();
      }
    });
    // Optional lookups give null instead of failing when the view is missing.
    target.gotoPaymentTextView = Utils.findOptionalViewAsType(source, R.id.gotoPayment1TextView, "field 'gotoPaymentTextView'", TextView.class);
    target.gotoPayment2TextView = Utils.findOptionalViewAsType(source, R.id.gotoPayment2TextView, "field 'gotoPayment2TextView'", TextView.class);
  }

  @Override
  public void unbind() {
    MainActivity_NeedPaymentFragment target = this.target;
    // A second call throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gotoPaymentLayout = null;
    target.gotoPaymentTextView = null;
    target.gotoPayment2TextView = null;

    view2131297121.setOnClickListener(null);
    view2131297121 = null;
  }
}
