package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import guru.gnom_dev.ui.activities.base.GnomActivityBase;

/**
 * Base of the app's fragments. The arguments are handed to onHandleArguments when the fragment is
 * created; the views are bound (ButterKnife) when its view is created and unbound when it is
 * destroyed. Panels shown over a screen take new parameters in updateParameters and close
 * themselves with finish.
 */
public class GnomFragment extends Fragment {
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onHandleArguments(getArguments());
    }

    /**
     * Gets the fragment arguments, which may be null.
     */
    protected void onHandleArguments(Bundle arguments) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rebind(view);
    }

    /**
     * Binds the fields and click handlers of this fragment against view again, e.g. after views
     * were added to it.
     */
    protected void rebind(View view) {
        unbind();
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GnomActivityBase)
            ((GnomActivityBase) getActivity()).onFragmentChange(this);
    }

    @Override
    public void onDestroyView() {
        unbind();
        super.onDestroyView();
    }

    private void unbind() {
        if (unbinder == null) return;
        try {
            unbinder.unbind();
        } catch (IllegalStateException e) {
            // already unbound
        }
        unbinder = null;
    }

    /**
     * Applies new parameters to a fragment that is already shown (panels of the main screen).
     */
    protected void updateParameters(Bundle parameters) {
    }

    /**
     * Clears the state of the fragment; called before it is removed.
     */
    protected void reset() {
    }

    /**
     * Removes this fragment from its screen.
     */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        GnomFragmentManager.removeFragment(activity, this);
    }

    /**
     * Called by the host screen when its main action button is clicked.
     */
    public void onMainActionButtonClick() {
    }
}
