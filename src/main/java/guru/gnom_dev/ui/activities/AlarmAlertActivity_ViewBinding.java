/*
 * Connects an AlarmAlertActivity to its views. The constructor copies seven optional views into
 * the activity's fields. It also hooks the close and show-event buttons to the activity's click
 * handlers. unbind undoes both and may run only once per binding.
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

public class AlarmAlertActivity_ViewBinding implements Unbinder {
  private AlarmAlertActivity target;

  private View closeBtnView;
  private View showEventBtnView;

  public AlarmAlertActivity_ViewBinding(AlarmAlertActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public AlarmAlertActivity_ViewBinding(final AlarmAlertActivity target, View source) {
    this.target = target;

    // Optional lookups leave the field null when the id is not in the layout, so the activity must
    // null-check these seven fields.
    target.currentTimeTextView = Utils.findOptionalViewAsType(source, R.id.currentTimeTextView, "field 'currentTimeTextView'", TextView.class);
    target.eventTextView = Utils.findOptionalViewAsType(source, R.id.eventTitle, "field 'eventTextView'", TextView.class);
    target.eventTime = Utils.findOptionalViewAsType(source, R.id.eventTime, "field 'eventTime'", TextView.class);
    target.eventClientsLayout = Utils.findOptionalViewAsType(source, R.id.eventClientsLayout, "field 'eventClientsLayout'", LinearLayout.class);
    target.eventClients = Utils.findOptionalViewAsType(source, R.id.eventClients, "field 'eventClients'", TextView.class);
    target.detailsTextView = Utils.findOptionalViewAsType(source, R.id.detailsTextView, "field 'detailsTextView'", TextView.class);
    target.clientImg = Utils.findOptionalViewAsType(source, R.id.clientImg, "field 'clientImg'", ImageView.class);
    // A required lookup throws when the id is missing; the quoted description names the handler in
    // that error.
    closeBtnView = Utils.findRequiredView(source, R.id.closeBtn, "method 'onCloseClick'");
    // The debouncing listener drops rapid repeat taps, so a double tap triggers onCloseClick once.
    closeBtnView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClick(v);
      }
    });
    showEventBtnView = Utils.findRequiredView(source, R.id.showEventBtn, "method 'onShowEventClick'");
    showEventBtnView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowEventClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    AlarmAlertActivity target = this.target;
    // A second unbind call throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentTimeTextView = null;
    target.eventTextView = null;
    target.eventTime = null;
    target.eventClientsLayout = null;
    target.eventClients = null;
    target.detailsTextView = null;
    target.clientImg = null;

    // Removing the listeners stops the buttons from keeping a reference to the activity after
    // unbind.
    closeBtnView.setOnClickListener(null);
    closeBtnView = null;
    showEventBtnView.setOnClickListener(null);
    showEventBtnView = null;
  }
}
