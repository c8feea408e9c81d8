/*
 * Binds AuthActivity's progress-dot row and its four dots from the given root into the activity's
 * fields. All lookups are optional, so a missing id leaves that field null. unbind clears the
 * fields and throws if called a second time.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class AuthActivity_ViewBinding implements Unbinder {
  private AuthActivity target;



  public AuthActivity_ViewBinding(AuthActivity target) {
    // Uses the window's decor view as the root, so the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public AuthActivity_ViewBinding(AuthActivity target, View source) {
    this.target = target;

    // AuthActivity.onFragmentChange checks this layout for null, but the four dots are used
    // without that check.
    target.progressDotsLayout = Utils.findOptionalViewAsType(source, R.id.progressDotsLayout, "field 'progressDotsLayout'", LinearLayout.class);

    target.dot0 = Utils.findOptionalViewAsType(source, R.id.dot0, "field 'dot0'", ImageView.class);
    target.dot1 = Utils.findOptionalViewAsType(source, R.id.dot1, "field 'dot1'", ImageView.class);
    target.dot2 = Utils.findOptionalViewAsType(source, R.id.dot2, "field 'dot2'", ImageView.class);
    target.dot3 = Utils.findOptionalViewAsType(source, R.id.dot3, "field 'dot3'", ImageView.class);
  }

  @Override
  public void unbind() {
    AuthActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressDotsLayout = null;
    target.dot0 = null;
    target.dot1 = null;
    target.dot2 = null;
    target.dot3 = null;
  }
}
