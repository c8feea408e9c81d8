/*
 * Coordinator behavior for the client edit screen's floating action button: each time a dependent
 * view changes, it hides the button on the first pager page and shows it on every other page.
 */
package guru.gnom_dev.ui.activities.clients;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import guru.gnom_dev.R;

public class ClientEditFabBehavior extends FloatingActionButton.Behavior {
    /**
     * Default constructor for instantiating FloatingActionButtonBehavior.
     */
    public ClientEditFabBehavior() {
        super();
    }

    /**
     * Constructor for inflating FloatingActionButtonBehavior from layout.
     *
     * @param context The application environment.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ClientEditFabBehavior(Context context, AttributeSet attrs) {
        // The XML constructor ignores context and attrs; only the dependency callback matters.
        super();
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, final @NonNull FloatingActionButton child, View dependency) {

        // The pager is looked up by id in the coordinator on every call, so the button follows the
        // current page index.
        ViewPager viewPager = parent.findViewById(R.id.client_edit_pager);
        if (viewPager.getCurrentItem() == 0) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onShown(fab);
                    // After the hide animation ends, the button is set to INVISIBLE, so it keeps
                    // its layout space.
                    fab.setVisibility(View.INVISIBLE);
                }
            });

        } else
            child.show();
        return super.onDependentViewChanged(parent, child, dependency);
    }

}
