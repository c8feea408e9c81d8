package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of RegisterInfoFragment. Both texts are @Nullable and the next button is
 * @Optional, so a layout without them leaves the fields null and no listener set.
 */
public class RegisterInfoFragment_ViewBinding implements Unbinder {
  private RegisterInfoFragment target;

  private View nextButtonClickView;

  @UiThread
  public RegisterInfoFragment_ViewBinding(final RegisterInfoFragment target, View source) {
    this.target = target;

    View view;
    target.infoTitleTextView = Utils.findOptionalViewAsType(source, R.id.infoTitleTextView, "field 'infoTitleTextView'", TextView.class);
    target.infoTextView = Utils.findOptionalViewAsType(source, R.id.infoTextView, "field 'infoTextView'", TextView.class);
    view = source.findViewById(R.id.nextButton);
    if (view != null) {
      nextButtonClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNextClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    RegisterInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.infoTitleTextView = null;
    target.infoTextView = null;

    if (nextButtonClickView != null) {
      nextButtonClickView.setOnClickListener(null);
      nextButtonClickView = null;
    }
  }
}
