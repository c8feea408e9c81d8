/*
 * The constructor binds one required view, with no type check, into the target's field, and unbind
 * clears it once.
 */
package guru.gnom_dev.ui.fragments;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

/**
 * ButterKnife binding of EventPlainListFragment: the dragger panel of fragment_tasks is required.
 */
public class EventPlainListFragment_ViewBinding implements Unbinder {
  private EventPlainListFragment target;

  @UiThread
  public EventPlainListFragment_ViewBinding(EventPlainListFragment target, View source) {
    this.target = target;

    target.draggerFragmentLayout = Utils.findRequiredView(source, R.id.draggerFragmentLayout, "field 'draggerFragmentLayout'");
  }

  @Override
  public void unbind() {
    EventPlainListFragment target = this.target;
    // A second call throws, which GnomFragment.unbind catches.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.draggerFragmentLayout = null;
  }
}
