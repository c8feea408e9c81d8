/*
 * Connects RegisterInitialSettingsFragment to its layout. The constructor fills mainScrollView and
 * wires a debounced click on closeButton to onCloseClick, and unbind reverses both. unbind may run
 * only once per instance; a second call throws IllegalStateException because target is already
 * null.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class RegisterInitialSettingsFragment_ViewBinding implements Unbinder {
  private RegisterInitialSettingsFragment target;

  private View view7f0a0297;

  public RegisterInitialSettingsFragment_ViewBinding(final RegisterInitialSettingsFragment target,
      View source) {
    this.target = target;

    View view;
    // Plain findViewById, so a missing mainScrollView leaves the field null, while
    // findRequiredView throws if closeButton is absent.
    target.mainScrollView = source.findViewById(R.id.mainScrollView);
    view = Utils.findRequiredView(source, R.id.closeButton, "method 'onCloseClick'");
    view7f0a0297 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterInitialSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScrollView = null;

    view7f0a0297.setOnClickListener(null);
    view7f0a0297 = null;
  }
}
