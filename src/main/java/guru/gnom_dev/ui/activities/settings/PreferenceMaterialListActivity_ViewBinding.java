/*
 * Connects views in the PreferenceMaterialListActivity layout to that activity's fields and click
 * handlers, and detaches them again in unbind. All the lookups here are optional, so a layout
 * without a given id leaves that field null and attaches no listener to it. The constructor runs
 * this class's bindings only after the base binding has run its own, and unbind clears them in the
 * reverse order. A second call to unbind throws.
 */
package guru.gnom_dev.ui.activities.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.l4digital.fastscroll.FastScroller;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity_ViewBinding;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;

public class PreferenceMaterialListActivity_ViewBinding extends GnomActionBarAddActivity_ViewBinding {
  private PreferenceMaterialListActivity target;

  /**
   * The cancel button view, kept so that unbind can remove its click listener; it stays null when
   * the layout has no cancelBtn.
   */
  private View view7f090178;

  private View view7f090033;

  public PreferenceMaterialListActivity_ViewBinding(PreferenceMaterialListActivity target) {
    // With only the activity given, the window's decor view is the root used for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceMaterialListActivity_ViewBinding(final PreferenceMaterialListActivity target,
      View source) {
    super(target, source);

    this.target = target;

    // findOptionalViewAsType returns null instead of throwing when the id is missing, and casts
    // the view to the given type when it is present.
    target.scrollRecyclerView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'scrollRecyclerView'", DraggableRecyclerView.class);
    target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parent, "field 'parentLayout'", ViewGroup.class);
    target.shimmerLayout = Utils.findOptionalViewAsType(source, R.id.shimmer_view_container, "field 'shimmerLayout'", ShimmerFrameLayout.class);
    target.fastScroller = Utils.findOptionalViewAsType(source, R.id.fast_scroller, "field 'fastScroller'", FastScroller.class);
    View view;
    // The view comes from plain findViewById so that a missing button gives null; castView then
    // assigns it, and the listener is attached only when the view was found.
    view = source.findViewById(R.id.cancelBtn);
    target.cancelBtn = Utils.castView(view, R.id.cancelBtn, "field 'cancelBtn'", ConstraintLayout.class);
    if (view != null) {
      view7f090178 = view;
      // The debouncing listener drops repeated clicks that arrive in quick succession, so
      // cancelSelect is not run twice by one double tap.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.cancelSelect();
        }
      });
    }
    target.selectTxt = Utils.findOptionalViewAsType(source, R.id.selectTxt, "field 'selectTxt'", TextView.class);
    view = source.findViewById(R.id.actionButton);
    if (view != null) {
      view7f090033 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onActionButtonClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    PreferenceMaterialListActivity target = this.target;
    // The target is cleared first, so a second unbind reaches this check and fails.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollRecyclerView = null;
    target.noResultTextView = null;
    target.parentLayout = null;
    target.shimmerLayout = null;
    target.fastScroller = null;
    target.cancelBtn = null;
    target.selectTxt = null;

    if (view7f090178 != null) {
      view7f090178.setOnClickListener(null);
      view7f090178 = null;
    }
    if (view7f090033 != null) {
      view7f090033.setOnClickListener(null);
      view7f090033 = null;
    }

    // The base class clears its own bindings last, which is the reverse of the constructor's
    // order.
    super.unbind();
  }
}
