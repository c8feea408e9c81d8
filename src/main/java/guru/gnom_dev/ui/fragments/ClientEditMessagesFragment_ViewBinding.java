/*
 * Connects a ClientEditMessagesFragment to the views of its layout and later disconnects it. The
 * constructor looks up each view by id and stores it in the fragment. Optional lookups may leave a
 * field null, while required lookups throw when the id is missing. Five clickable views get
 * debounced listeners that forward to fragment methods. Those views are also kept in view7f…
 * fields so that unbind can detach their listeners, null the fragment's fields, and refuse a
 * second call.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ClientEditMessagesFragment_ViewBinding implements Unbinder {
  private ClientEditMessagesFragment target;

  /**
   * Kept only so that unbind can remove this view's click listener; the same holds for the four
   * fields below.
   */
  private View view7f090430;

  private View view7f090164;

  private View view7f0905f0;

  private View view7f090506;

  private View view7f090516;

  public ClientEditMessagesFragment_ViewBinding(final ClientEditMessagesFragment target,
      View source) {
    this.target = target;

    View view;
    // Optional: left null when the layout lacks this id.
    target.messageEditText = Utils.findOptionalViewAsType(source, R.id.messageEditText, "field 'messageEditText'", AppCompatAutoCompleteTextView.class);
    // Required: the lookup throws with this description if the id is absent from the source view.
    view = Utils.findRequiredView(source, R.id.optionsButton, "method 'onOptionsButtonClick'");
    target.optionsButton = view;
    view7f090430 = view;
    // The debouncing listener suppresses rapid repeat clicks before forwarding to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOptionsButtonClick(p0);
      }
    });
    // A plain lookup with no type check; it is null if the layout lacks the panel.
    target.optionsPanel = source.findViewById(R.id.optionsPanel);
    view = Utils.findRequiredView(source, R.id.channelButton, "method 'onChannelButtonClick'");
    // The cast throws if the view is not a TextView.
    target.channelButton = Utils.castView(view, R.id.channelButton, "field 'channelButton'", TextView.class);
    view7f090164 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChannelButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.timerImageView, "method 'onSetTimerButtonClick'");
    target.timerImageView = Utils.castView(view, R.id.timerImageView, "field 'timerImageView'", ImageView.class);
    view7f0905f0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSetTimerButtonClick(p0);
      }
    });
    target.timerTextView = Utils.findOptionalViewAsType(source, R.id.timerTextView, "field 'timerTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.selectTemplateImageView, "method 'onSelectTemplateClick'");
    target.selectTemplateImageView = Utils.castView(view, R.id.selectTemplateImageView, "field 'selectTemplateImageView'", ImageView.class);
    view7f090506 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectTemplateClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sendImageView, "method 'onSendMessageClick'");
    target.sendImageView = Utils.castView(view, R.id.sendImageView, "field 'sendImageView'", ImageView.class);
    view7f090516 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ClientEditMessagesFragment target = this.target;
    // A second unbind fails here rather than nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageEditText = null;
    target.optionsButton = null;
    target.optionsPanel = null;
    target.channelButton = null;
    target.timerImageView = null;
    target.timerTextView = null;
    target.selectTemplateImageView = null;
    target.sendImageView = null;

    // Detaching the listeners stops the views from holding on to the fragment through the
    // anonymous classes.
    view7f090430.setOnClickListener(null);
    view7f090430 = null;
    view7f090164.setOnClickListener(null);
    view7f090164 = null;
    view7f0905f0.setOnClickListener(null);
    view7f0905f0 = null;
    view7f090506.setOnClickListener(null);
    view7f090506 = null;
    view7f090516.setOnClickListener(null);
    view7f090516 = null;
  }
}
