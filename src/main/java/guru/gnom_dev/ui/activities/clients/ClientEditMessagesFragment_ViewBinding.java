/*
 * Butter Knife binding for ClientEditMessagesFragment. The constructor finds views in the
 * fragment's view tree, stores them in the fragment's fields and attaches debounced click handlers
 * that call the fragment's methods. unbind undoes both. Required views make the constructor throw
 * when the layout lacks them; optional views are simply left null. Each clickable view is also
 * kept in a private field, so unbind can detach its listener. unbind may run only once, because a
 * second call throws.
 */
package guru.gnom_dev.ui.activities.clients;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;

public class ClientEditMessagesFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null marks bindings that are already released.
   */
  private ClientEditMessagesFragment target;

  /**
   * Each clickable view is kept here only so unbind can remove its listener.
   */
  private View optionsButtonView;

  private View channelButtonView;

  private View timerView;

  private View selectTemplateView;

  private View sendView;

  private View delayedMessageView;

  private View attachView;

  public ClientEditMessagesFragment_ViewBinding(final ClientEditMessagesFragment target,
      View source) {
    this.target = target;

    View view;
    // Optional lookup: the field stays null if the layout has no such view, and a view of the
    // wrong type raises an error naming the field.
    target.messageEditText = Utils.findOptionalViewAsType(source, R.id.messageEditText, "field 'messageEditText'", AppCompatAutoCompleteTextView.class);
    // Required lookup: a missing view throws IllegalStateException whose message includes the
    // given description.
    view = Utils.findRequiredView(source, R.id.optionsButton, "method 'onOptionsButtonClick'");
    target.optionsButton = view;
    optionsButtonView = view;
    // DebouncingOnClickListener drops further clicks that come in before the first one has been
    // handled, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOptionsButtonClick(p0);
      }
    });
    // Plain findViewById with no type check and no error: optionsPanel is null when the layout
    // lacks it.
    target.optionsPanel = source.findViewById(R.id.optionsPanel);
    view = Utils.findRequiredView(source, R.id.channelButton, "method 'onChannelButtonClick'");
    // castView checks that the required view is a TextView and otherwise throws, naming the field.
    target.channelButton = Utils.castView(view, R.id.channelButton, "field 'channelButton'", TextView.class);
    channelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChannelButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.timerImageView, "method 'onSetTimerButtonClick'");
    target.timerImageView = Utils.castView(view, R.id.timerImageView, "field 'timerImageView'", ImageView.class);
    timerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSetTimerButtonClick(p0);
      }
    });
    target.timerTextView = Utils.findOptionalViewAsType(source, R.id.timerTextView, "field 'timerTextView'", TextView.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", DraggableRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.selectTemplateImageView, "method 'onSelectTemplateClick'");
    target.selectTemplateImageView = Utils.castView(view, R.id.selectTemplateImageView, "field 'selectTemplateImageView'", ImageView.class);
    selectTemplateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectTemplateClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sendImageView, "method 'onSendMessageClick'");
    target.sendImageView = Utils.castView(view, R.id.sendImageView, "field 'sendImageView'", ImageView.class);
    sendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick(p0);
      }
    });
    // The delayed-message label sends through the same onSendMessageClick handler as the send
    // icon.
    view = Utils.findRequiredView(source, R.id.delayedMessageTxt, "method 'onSendMessageClick'");
    target.delayedMessageTxt = Utils.castView(view, R.id.delayedMessageTxt, "field 'delayedMessageTxt'", TextView.class);
    delayedMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.attachImageView, "method 'onAttachFile'");
    target.attachBtn = Utils.castView(view, R.id.attachImageView, "field 'attachBtn'", ImageView.class);
    attachView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttachFile(p0);
      }
    });
    target.attachedContainer = Utils.findOptionalViewAsType(source, R.id.attachedContainer, "field 'attachedContainer'", ViewGroup.class);
    target.filesGridLayout = Utils.findOptionalViewAsType(source, R.id.filesGridLayout, "field 'filesGridLayout'", ViewGroup.class);
    target.imagesPanel = Utils.findOptionalViewAsType(source, R.id.imagesPanel, "field 'imagesPanel'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ClientEditMessagesFragment target = this.target;
    // A second unbind fails here instead of silently clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is released first, so the binding no longer holds the fragment even while the
    // fields are being cleared.
    this.target = null;

    target.messageEditText = null;
    target.optionsButton = null;
    target.optionsPanel = null;
    target.channelButton = null;
    target.timerImageView = null;
    target.timerTextView = null;
    target.progressBar = null;
    target.mainScrollView = null;
    target.selectTemplateImageView = null;
    target.sendImageView = null;
    target.delayedMessageTxt = null;
    target.attachBtn = null;
    target.attachedContainer = null;
    target.filesGridLayout = null;
    target.imagesPanel = null;

    // These views were found as required views in the constructor, so they are non-null here;
    // removing the listeners also drops the listeners' references to the fragment.
    optionsButtonView.setOnClickListener(null);
    optionsButtonView = null;
    channelButtonView.setOnClickListener(null);
    channelButtonView = null;
    timerView.setOnClickListener(null);
    timerView = null;
    selectTemplateView.setOnClickListener(null);
    selectTemplateView = null;
    sendView.setOnClickListener(null);
    sendView = null;
    delayedMessageView.setOnClickListener(null);
    delayedMessageView = null;
    attachView.setOnClickListener(null);
    attachView = null;
  }
}
