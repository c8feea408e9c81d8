/*
 * Binds MainActivity's layout views into its fields and sends taps on the employee shortcut panel
 * to the activity; unbind undoes both. The one-argument constructor searches under the window's
 * decor view, while the two-argument one accepts any root view. unbind may run only once, because
 * a second call finds target cleared and throws.
 */
package guru.gnom_dev.ui.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import guru.gnom_dev.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; a null value marks the bindings as already cleared.
   */
  private MainActivity target;

  /**
   * Keeps the panel that got the click listener so unbind can detach it.
   */
  private View view7f0801d1;

  public MainActivity_ViewBinding(MainActivity target) {
    // Views are looked up under the decor view, so setContentView must already have run, or every
    // optional field stays null and the required panel lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Optional lookup: a missing id leaves the field null instead of failing, but a view of the
    // wrong type throws.
    target.coordinatorLayout = Utils.findOptionalViewAsType(source, R.id.theParentLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.appBarLayout = Utils.findOptionalViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
    target.appBarToolBarLayout = Utils.findOptionalViewAsType(source, R.id.appBarToolBarLayout, "field 'appBarToolBarLayout'", LinearLayout.class);
    target.fragmentTasks = Utils.findOptionalViewAsType(source, R.id.fragment_tasks, "field 'fragmentTasks'", FrameLayout.class);
    target.screenDisablerLayout = Utils.findOptionalViewAsType(source, R.id.screenDisablerLayout, "field 'screenDisablerLayout'", FrameLayout.class);
    target.dateSpan = Utils.findOptionalViewAsType(source, R.id.toolbar_icon_span, "field 'dateSpan'", ImageView.class);
    target.drawerLayout = Utils.findOptionalViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.bottomSheet = Utils.findOptionalViewAsType(source, R.id.bottomSheet, "field 'bottomSheet'", FrameLayout.class);
    // Required lookup: unlike the fields above, a layout without this panel makes construction
    // fail with an exception.
    view = Utils.findRequiredView(source, R.id.employeeShortcutPanel, "method 'employeeShortcutPanel'");
    view7f0801d1 = view;
    // The debouncing listener drops rapid repeat taps, so one double tap does not call the handler
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.employeeShortcutPanel();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later call stops at the guard above.
    this.target = null;

    target.coordinatorLayout = null;
    target.appBarLayout = null;
    target.appBarToolBarLayout = null;
    target.fragmentTasks = null;
    target.screenDisablerLayout = null;
    target.dateSpan = null;
    target.drawerLayout = null;
    target.bottomSheet = null;

    // No null check is needed here, since the constructor either set this view or threw.
    view7f0801d1.setOnClickListener(null);
    view7f0801d1 = null;
  }
}
