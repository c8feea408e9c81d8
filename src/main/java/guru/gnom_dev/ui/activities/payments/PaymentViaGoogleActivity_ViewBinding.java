/*
 * Connects PaymentViaGoogleActivity to its layout. The constructor assigns the four text views and
 * the payment button, and wires click listeners for the payment button and the product panel;
 * unbind undoes all of it. Every lookup is optional, so a view missing from the layout leaves its
 * field null and gets no listener. Clicks pass through DebouncingOnClickListener, which drops
 * rapid repeat clicks, before reaching onPaymentButtonClick or productPanelClick. unbind may run
 * once; a second call throws IllegalStateException.
 */
package guru.gnom_dev.ui.activities.payments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class PaymentViaGoogleActivity_ViewBinding implements Unbinder {
    private PaymentViaGoogleActivity target;

    /**
     * Kept so unbind can detach the listeners from the same views they were set on.
     */
    private View paymentButtonClickView;
    private View productPanelClickView;

    public PaymentViaGoogleActivity_ViewBinding(PaymentViaGoogleActivity target) {
        // Without an explicit root, views are looked up from the window's decor view, so this must
        // run after the content view is set.
        this(target, target.getWindow().getDecorView());
    }

    public PaymentViaGoogleActivity_ViewBinding(PaymentViaGoogleActivity target, View source) {
        this.target = target;

        target.tarifTextView = Utils.findOptionalViewAsType(source, R.id.tarifTextView, "field 'tarifTextView'", TextView.class);
        target.tarifDescTextView = Utils.findOptionalViewAsType(source, R.id.tarifDescTextView, "field 'tarifDescTextView'", TextView.class);
        target.productTextView = Utils.findOptionalViewAsType(source, R.id.productTextView, "field 'productTextView'", TextView.class);
        target.descriptionTextView = Utils.findOptionalViewAsType(source, R.id.descriptionTextView, "field 'descriptionTextView'", TextView.class);

        View view;

        view = source.findViewById(R.id.paymentButton);
        // The payment button is looked up once and serves as both the field and the click target.
        // A missing view leaves the field null.
        target.paymentButton = Utils.castView(view, R.id.paymentButton, "field 'paymentButton'", LinearLayout.class);
        if (view != null) {
            paymentButtonClickView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onPaymentButtonClick();
                }
            });
        }

        view = source.findViewById(R.id.productPanel);
        if (view != null) {
            productPanelClickView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.productPanelClick();
                }
            });
        }
    }

    @Override
    public void unbind() {
        PaymentViaGoogleActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tarifTextView = null;
        target.tarifDescTextView = null;
        target.productTextView = null;
        target.descriptionTextView = null;
        target.paymentButton = null;

        // Detaching the listeners stops the views from calling back into the unbound activity.
        if (paymentButtonClickView != null) {
            paymentButtonClickView.setOnClickListener(null);
            paymentButtonClickView = null;
        }
        if (productPanelClickView != null) {
            productPanelClickView.setOnClickListener(null);
            productPanelClickView = null;
        }
    }
}
