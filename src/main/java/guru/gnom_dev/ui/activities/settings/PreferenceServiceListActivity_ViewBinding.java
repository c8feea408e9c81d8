/*
 * Attaches the views of a PreferenceServiceListActivity layout to that activity's fields and
 * routes clicks on the cancel button to cancelSelect. The constructor lets the parent binding run
 * first, then fills this class's fields. unbind works in reverse: it clears these fields and the
 * cancel listener, then calls the parent unbind.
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

public class PreferenceServiceListActivity_ViewBinding extends GnomActionBarAddActivity_ViewBinding {
  private PreferenceServiceListActivity target;

  /**
   * Kept only so unbind can detach the click listener; it stays null when the layout has no
   * cancelBtn view.
   */
  private View cancelBtnView;

  public PreferenceServiceListActivity_ViewBinding(PreferenceServiceListActivity target) {
    // Binds against the window's decor view, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public PreferenceServiceListActivity_ViewBinding(final PreferenceServiceListActivity target,
      View source) {
    super(target, source);

    this.target = target;

    // Assigned without a type check; the field is null when the layout lacks this id.
    target.mainActionButton = source.findViewById(R.id.mainActionButton);
    // Optional lookups leave the field null rather than failing when the id is absent from the
    // layout.
    target.scrollRecyclerView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'scrollRecyclerView'", DraggableRecyclerView.class);
    target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
    target.parentLayout = Utils.findOptionalViewAsType(source, R.id.parent, "field 'parentLayout'", ViewGroup.class);
    target.shimmerLayout = Utils.findOptionalViewAsType(source, R.id.shimmer_view_container, "field 'shimmerLayout'", ShimmerFrameLayout.class);
    target.fastScroller = Utils.findOptionalViewAsType(source, R.id.fast_scroller, "field 'fastScroller'", FastScroller.class);
    View view;
    view = source.findViewById(R.id.cancelBtn);
    target.cancelBtn = Utils.castView(view, R.id.cancelBtn, "field 'cancelBtn'", ConstraintLayout.class);
    // The listener is attached only when the view exists; the debouncing listener drops clicks
    // that come in quick succession.
    if (view != null) {
      cancelBtnView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.cancelSelect();
        }
      });
    }
    target.selectTxt = Utils.findOptionalViewAsType(source, R.id.selectTxt, "field 'selectTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    PreferenceServiceListActivity target = this.target;
    // A second unbind throws, because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainActionButton = null;
    target.scrollRecyclerView = null;
    target.noResultTextView = null;
    target.parentLayout = null;
    target.shimmerLayout = null;
    target.fastScroller = null;
    target.cancelBtn = null;
    target.selectTxt = null;

    // Detaching the listener stops the view from holding a reference to the activity through the
    // anonymous listener.
    if (cancelBtnView != null) {
      cancelBtnView.setOnClickListener(null);
      cancelBtnView = null;
    }

    super.unbind();
  }
}
