/*
 * Binds the client edit screen's optional screenDisablerLayout on top of the bindings inherited
 * from the base action-bar activity binding, and releases it again on unbind.
 */
package guru.gnom_dev.ui.activities.clients;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity_ViewBinding;

public class ClientEditActivity_ViewBinding extends GnomActionBarOkActivity_ViewBinding {
  private ClientEditActivity target;

  public ClientEditActivity_ViewBinding(ClientEditActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ClientEditActivity_ViewBinding(ClientEditActivity target, View source) {
    super(target, source);

    this.target = target;

    // As an optional binding, a layout without this view leaves the field null instead of failing.
    target.screenDisablerLayout = Utils.findOptionalViewAsType(source, R.id.screenDisablerLayout, "field 'screenDisablerLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ClientEditActivity target = this.target;
    // Clearing target first makes a second unbind fail fast; the subclass field is nulled before
    // super.unbind releases the inherited bindings.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screenDisablerLayout = null;

    super.unbind();
  }
}
