/*
 * Binds ClientMessagesFragment's message input and three clickable views: a channel button, a
 * template picker and a send icon. The three clickable views are required, so binding fails at
 * once if any is missing. Each of them forwards the clicked view to its fragment handler. unbind
 * clears the fields and listeners and may run only once.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class ClientMessagesFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from the constructor until unbind; unbind uses it to detect a second call.
   */
  private ClientMessagesFragment target;

  private View view7f0900f8;

  private View view7f0903c6;

  private View view7f0903d6;

  @UiThread
  public ClientMessagesFragment_ViewBinding(final ClientMessagesFragment target, View source) {
    this.target = target;

    View view;
    // The edit text is optional and has no listener, so its field may be null.
    target.messageEditText = Utils.findOptionalViewAsType(source, R.id.messageEditText, "field 'messageEditText'", EditText.class);
    // findRequiredView throws when the id is missing; the quoted method name only labels that
    // error.
    view = Utils.findRequiredView(source, R.id.channelButton, "method 'onChannelButtonClick'");
    target.channelButton = Utils.castView(view, R.id.channelButton, "field 'channelButton'", TextView.class);
    // Stored so that unbind can remove this listener.
    view7f0900f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChannelButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.selectTemplateImageView, "method 'onSelectTemplateClick'");
    target.selectTemplateImageView = Utils.castView(view, R.id.selectTemplateImageView, "field 'selectTemplateImageView'", ImageView.class);
    view7f0903c6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectTemplateClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sendImageView, "method 'onSendMessageClick'");
    target.sendImageView = Utils.castView(view, R.id.sendImageView, "field 'sendImageView'", ImageView.class);
    view7f0903d6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ClientMessagesFragment target = this.target;
    // A second unbind call fails here rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageEditText = null;
    target.channelButton = null;
    target.selectTemplateImageView = null;
    target.sendImageView = null;

    // No null checks are needed because the constructor either bound all three views or threw.
    view7f0900f8.setOnClickListener(null);
    view7f0900f8 = null;
    view7f0903c6.setOnClickListener(null);
    view7f0903c6 = null;
    view7f0903d6.setOnClickListener(null);
    view7f0903d6 = null;
  }
}
