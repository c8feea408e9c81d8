/*
 * Binds ClientSearchActivity's view fields and click handlers to a view tree with ButterKnife's
 * helpers, after the parent binding has done its part. Most fields are looked up as optional, so a
 * layout without one of them leaves that field null. The three clickable views get debounced
 * listeners that forward to the activity's methods. unbind undoes all of this, and a second call
 * throws.
 */
package guru.gnom_dev.ui.activities.clients;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.l4digital.fastscroll.FastScrollRecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity_ViewBinding;

public class ClientSearchActivity_ViewBinding extends GnomActionBarAddActivity_ViewBinding {
    /**
     * Set to null in unbind; a null value there means the bindings were already cleared.
     */
    private ClientSearchActivity target;

    /**
     * These three fields keep the clicked views so unbind can detach the exact listeners set here;
     * each stays null when its view is missing from the layout.
     */
    private View view7f090394;

    private View view7f0904aa;

    private View view7f090178;

    public ClientSearchActivity_ViewBinding(ClientSearchActivity target) {
        // Uses the window's decor view as the root, so the lookups search the whole activity
        // hierarchy.
        this(target, target.getWindow().getDecorView());
    }

    public ClientSearchActivity_ViewBinding(final ClientSearchActivity target, View source) {
        // The parent binding runs first, so the base activity's fields are bound before these.
        super(target, source);

        this.target = target;

        target.noResultTextView = Utils.findOptionalViewAsType(source, R.id.noResultTextView, "field 'noResultTextView'", TextView.class);
        target.mainScrollView = Utils.findOptionalViewAsType(source, R.id.mainScrollView, "field 'mainScrollView'", FastScrollRecyclerView.class);
        target.shimmerLayout = Utils.findOptionalViewAsType(source, R.id.shimmer_view_container, "field 'shimmerLayout'", ShimmerFrameLayout.class);
        target.moreButtonsContainer = Utils.findOptionalViewAsType(source, R.id.moreButtonsContainer, "field 'moreButtonsContainer'", LinearLayout.class);
        target.startHintLayout = Utils.findOptionalViewAsType(source, R.id.startHintLayout, "field 'startHintLayout'", LinearLayout.class);
        View view;
        view = source.findViewById(R.id.hintActionButton);
        target.hintActionButton = Utils.castView(view, R.id.hintActionButton, "field 'hintActionButton'", Button.class);
        if (view != null) {
            view7f090394 = view;
            // ButterKnife's debouncing listener drops repeat taps arriving in quick succession, so
            // the handler runs once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onHintActionButtonClick();
                }
            });
        }
        target.hintTextView = Utils.findOptionalViewAsType(source, R.id.hintTextView, "field 'hintTextView'", TextView.class);
        view = source.findViewById(R.id.messengersActionButton);
        target.messengersActionButton = Utils.castView(view, R.id.messengersActionButton, "field 'messengersActionButton'", ImageView.class);
        if (view != null) {
            view7f0904aa = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    // This handler, unlike the other two, receives the clicked view.
                    target.onMessengersActionButtonClick(p0);
                }
            });
        }
        view = source.findViewById(R.id.cancelBtn);
        target.cancelBtn = Utils.castView(view, R.id.cancelBtn, "field 'cancelBtn'", ConstraintLayout.class);
        if (view != null) {
            view7f090178 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.cancelSelect();
                }
            });
        }
        target.selectTxt = Utils.findOptionalViewAsType(source, R.id.selectTxt, "field 'selectTxt'", TextView.class);
    }

    @Override
    public void unbind() {
        ClientSearchActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so any later unbind hits the check above.
        this.target = null;

        target.noResultTextView = null;
        target.mainScrollView = null;
        target.shimmerLayout = null;
        target.moreButtonsContainer = null;
        target.startHintLayout = null;
        target.hintActionButton = null;
        target.hintTextView = null;
        target.messengersActionButton = null;
        target.cancelBtn = null;
        target.selectTxt = null;

        if (view7f090394 != null) {
            view7f090394.setOnClickListener(null);
            view7f090394 = null;
        }
        if (view7f0904aa != null) {
            view7f0904aa.setOnClickListener(null);
            view7f0904aa = null;
        }
        if (view7f090178 != null) {
            view7f090178.setOnClickListener(null);
            view7f090178 = null;
        }

        // Runs last, after this class has released its own fields and listeners.
        super.unbind();
    }
}
