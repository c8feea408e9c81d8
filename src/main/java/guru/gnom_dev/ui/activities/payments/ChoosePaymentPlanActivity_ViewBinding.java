/*
 * Connects the activity's annotated fields and click handler to views found in a root view.
 * Unbinding detaches the listener and clears the references.
 */
package guru.gnom_dev.ui.activities.payments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ChoosePaymentPlanActivity_ViewBinding implements Unbinder {
  private ChoosePaymentPlanActivity target;

  /**
   * Kept so unbind can remove the click listener from the same view.
   */
  private View view7f090522;

  public ChoosePaymentPlanActivity_ViewBinding(ChoosePaymentPlanActivity target) {
    // With no root view given, the window's decor view is used, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ChoosePaymentPlanActivity_ViewBinding(final ChoosePaymentPlanActivity target,
      View source) {
    this.target = target;

    View view;
    target.toolbar_actionbar = source.findViewById(R.id.toolbar_actionbar);
    view = source.findViewById(R.id.okButton);
    target.okButton = Utils.castView(view, R.id.okButton, "field 'okButton'", LinearLayout.class);
    // The OK button is optional, so the click listener is attached only when the view exists; the
    // debounce drops quick repeat taps before onOkButtonClick.
    if (view != null) {
      view7f090522 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onOkButtonClick();
        }
      });
    }
    // Title and subtitle lookups are optional and may leave the fields null.
    target.okButtonTitle = Utils.findOptionalViewAsType(source, R.id.okButtonTitle, "field 'okButtonTitle'", TextView.class);
    target.okButtonSubTitle = Utils.findOptionalViewAsType(source, R.id.okButtonSubTitle, "field 'okButtonSubTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    ChoosePaymentPlanActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar_actionbar = null;
    target.okButton = null;
    target.okButtonTitle = null;
    target.okButtonSubTitle = null;

    if (view7f090522 != null) {
      view7f090522.setOnClickListener(null);
      view7f090522 = null;
    }
  }
}
