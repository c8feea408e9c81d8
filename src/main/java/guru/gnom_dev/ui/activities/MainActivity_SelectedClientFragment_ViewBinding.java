/*
 * Connects the selected-client fragment's fields to views under a given root view, and routes
 * clicks from four views to the fragment's handlers. Every lookup is optional, so a missing id
 * leaves the field null and, for a clickable view, attaches no listener. The constructor stores
 * each view that got a listener so that unbind can later detach it after clearing the fragment's
 * fields. Unbind works once per binding; a second call throws.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class MainActivity_SelectedClientFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views; unbind sets it to null, which is how a repeated unbind is
   * detected.
   */
  private MainActivity_SelectedClientFragment target;

  /**
   * Left button as found in the layout, kept only so unbind can remove its listener; null when the
   * layout lacks it.
   */
  private View view7f0a01e2;

  /**
   * Right button, kept for the same reason as the left one.
   */
  private View view7f0a0214;

  /**
   * Time hint view, kept for the same reason.
   */
  private View view7f0a02fd;

  /**
   * Client panel, which gets a listener but has no field in the fragment.
   */
  private View view7f0a00d7;

  public MainActivity_SelectedClientFragment_ViewBinding(final MainActivity_SelectedClientFragment target, View source) {
    this.target = target;

    View view;
    target.clientTitleTextView = Utils.findOptionalViewAsType(source, R.id.client_title, "field 'clientTitleTextView'", TextView.class);
    target.clientDescriptionTextView = Utils.findOptionalViewAsType(source, R.id.client_description, "field 'clientDescriptionTextView'", TextView.class);
    target.subtitleGreen1TextView = Utils.findOptionalViewAsType(source, R.id.subtitle_green1, "field 'subtitleGreen1TextView'", TextView.class);
    target.subtitleGreenTextView = Utils.findOptionalViewAsType(source, R.id.subtitle_green2, "field 'subtitleGreenTextView'", TextView.class);
    // Found once and then cast, so the same view can fill the field and take the listener; a null
    // view gives a null field and skips the listener.
    view = source.findViewById(R.id.leftButton);
    target.leftButton = Utils.castView(view, R.id.leftButton, "field 'leftButton'", AppCompatButton.class);
    if (view != null) {
      view7f0a01e2 = view;
      // Both buttons call onButtonClick with the clicked view, which is the only thing that tells
      // the two apart in this call.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onButtonClick(p0);
        }
      });
    }
    target.leftImage = Utils.findOptionalViewAsType(source, R.id.leftImage, "field 'leftImage'", ImageView.class);
    view = source.findViewById(R.id.rightButton);
    target.rightButton = Utils.castView(view, R.id.rightButton, "field 'rightButton'", AppCompatButton.class);
    if (view != null) {
      view7f0a0214 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onButtonClick(p0);
        }
      });
    }
    target.packWorkflowLayout = Utils.findOptionalViewAsType(source, R.id.packWorkflowLayout, "field 'packWorkflowLayout'", View.class);
    view = source.findViewById(R.id.selectedTimeHintTextView);
    target.selectedTimeHintTextView = Utils.castView(view, R.id.selectedTimeHintTextView, "field 'selectedTimeHintTextView'", View.class);
    if (view != null) {
      view7f0a02fd = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTimeHintTextClick();
        }
      });
    }
    target.finishCreateSerieButton = Utils.findOptionalViewAsType(source, R.id.finishCreateSerieButton, "field 'finishCreateSerieButton'", View.class);
    view = source.findViewById(R.id.clientPanel);
    if (view != null) {
      view7f0a00d7 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClientPanelClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    MainActivity_SelectedClientFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding is released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clientTitleTextView = null;
    target.clientDescriptionTextView = null;
    target.subtitleGreen1TextView = null;
    target.subtitleGreenTextView = null;
    target.leftButton = null;
    target.leftImage = null;
    target.rightButton = null;
    target.packWorkflowLayout = null;
    target.selectedTimeHintTextView = null;
    target.finishCreateSerieButton = null;

    // Only views that existed at bind time got listeners, so only those are detached and their
    // references dropped.
    if (view7f0a01e2 != null) {
      view7f0a01e2.setOnClickListener(null);
      view7f0a01e2 = null;
    }
    if (view7f0a0214 != null) {
      view7f0a0214.setOnClickListener(null);
      view7f0a0214 = null;
    }
    if (view7f0a02fd != null) {
      view7f0a02fd.setOnClickListener(null);
      view7f0a02fd = null;
    }
    if (view7f0a00d7 != null) {
      view7f0a00d7.setOnClickListener(null);
      view7f0a00d7 = null;
    }
  }
}
