/*
 * Butter Knife view binding for GnomChooseListActivity: after the base class binds its views, it
 * looks up mainScrollView in the source view, which defaults to the window's decor view. unbind
 * clears the field and throws if it is called a second time.
 */
package guru.gnom_dev.ui.activities.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import guru.gnom_dev.R;

public class GnomChooseListActivity_ViewBinding extends GnomActionBarOkActivity_ViewBinding {
  private GnomChooseListActivity target;

  public GnomChooseListActivity_ViewBinding(GnomChooseListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GnomChooseListActivity_ViewBinding(GnomChooseListActivity target, View source) {
    super(target, source);

    this.target = target;

    // Optional lookup, so a layout without this id leaves the field null instead of failing.
    target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GnomChooseListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainScrollView = null;

    super.unbind();
  }
}
