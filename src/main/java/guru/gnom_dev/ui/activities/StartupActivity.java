/*
 * Decides at launch whether to skip straight to MainActivity or show the sign-in and registration
 * flow, then swaps onboarding fragments in one container when startFragment is called with one of
 * the codes below. The useBackStack flag is shared by onBackPressed and startFragment: once the
 * initial-settings step is reached, back presses are ignored and later transactions stay off the
 * back stack. onFragmentChange highlights one of three progress dots for the current registration
 * step. startMainActivity forwards an optional "openDay" extra and finishes this activity.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpHelper;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.fragments.GnomFragment;

public class StartupActivity extends GnomActivityBase {

    public static final int FRAGMENT_LOGIN = 0;
    public static final int FRAGMENT_REGISTER = 1;
    public static final int FRAGMENT_INITIAL_SETTINGS = 2;
    public static final int FRAGMENT_USER_INFO = 3;
    public static final int DONE = -1;
    @Nullable
    @BindView(R.id.progressDotsLayout)
    LinearLayout progressDotsLayout;
    @Nullable
    @BindView(R.id.dot0)
    ImageView dot0;
    @Nullable
    @BindView(R.id.dot1)
    ImageView dot1;
    @Nullable
    @BindView(R.id.dot2)
    ImageView dot2;
    private ImageView[] progressDots;
    private GnomFragment fragment;
    private boolean useBackStack = true;

    private void clearBackStack() {
        useBackStack = false;
    }

    /**
     * After clearBackStack has run, back presses do nothing, so the user cannot return to earlier
     * registration steps.
     */
    @Override
    public void onBackPressed() {
        if (!useBackStack) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            HttpHelper.clearCookies();
            TrackUtils.onApplicationStarted();
            final boolean isUserLoggedIn = ExtendedPreferences.getBool("__USER_IS_LOGGEDIN__");
            int userState = ExtendedPreferences.getInt("ACCOUNT_STATE", 0);
            // A stored logged-in flag with no account state is converted: the state is set to 3
            // and the flag is cleared.
            if (isUserLoggedIn && userState == ExtendedPreferences.ACCOUNT_STATE_NONE) {
                ExtendedPreferences.putInt("ACCOUNT_STATE", 3);
                ExtendedPreferences.putBool("__USER_IS_LOGGEDIN__", false);
            }
            // The state is read again so the fragment choice below sees the value just written.
            userState = ExtendedPreferences.getInt("ACCOUNT_STATE", 0);
            if (AccountUtils.checkCurrentAuth()) {
                TrackUtils.onActionSpecial(this, "onCreate1");
                startMainActivity();
                TrackUtils.onActionSpecial(this, "onCreateStartMainDone");
                return;
            }
            // Window features must be requested before setContentView, so these calls come first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_startup_0);
            // A stored state of 0 starts with StartupFragment; any other value starts with
            // LoginFragment.
            GnomFragment f = userState == 0 ?
                    new StartupFragment() : new LoginFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragment_container, f);
            ft.commit();
            // Array order matters: index 0, 1 and 2 are the positions onFragmentChange picks for
            // the three registration steps.
            progressDots = new ImageView[]{dot0, dot1, dot2};
        } catch (Exception ex) {
            ErrorServices.save(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onFragmentChange(GnomFragment fragment) {
        // The dots layout is an optional binding; without it no dot updates happen.
        if (progressDotsLayout == null) {
            return;
        }
        // Dots are shown only for fragments other than the login and startup screens.
        progressDotsLayout.setVisibility(!(fragment instanceof LoginFragment) && !(fragment instanceof StartupFragment) ? View.VISIBLE : View.GONE);
        // Every dot is first reset to the inactive colour so that only one stays highlighted.
        for (int i = 0; i < progressDots.length; i++) {
            progressDots[i].setColorFilter(getResources().getColor(R.color.dprimary_light));
        }
        int currentDotPos = 0;
        // Example: a RegisterInfoFragment sets index 2 white, while any fragment type not listed
        // here leaves index 0 highlighted.
        if (fragment instanceof RegisterUserFragment) {
            // first dot
        } else if (fragment instanceof RegisterInitialSettingsFragment) {
            currentDotPos = 1;
        } else if (fragment instanceof RegisterInfoFragment) {
            currentDotPos = 2;
        }
        progressDots[currentDotPos].setColorFilter(getResources().getColor(R.color.background_white));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fragments opened through startFragment are stored in this field, so the first
        // fragment added in onCreate receives no forwarded permission results.
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void startFragment(int code) {
        try {
            // DONE leaves for MainActivity without any fragment transaction.
            if (code == DONE) {
                startMainActivity();
                return;
            }
            switch (code) {
                case FRAGMENT_LOGIN:
                    fragment = new LoginFragment();
                    break;
                case FRAGMENT_REGISTER:
                    fragment = new RegisterUserFragment();
                    break;
                case FRAGMENT_INITIAL_SETTINGS:
                    fragment = new RegisterInitialSettingsFragment();
                    break;
                case FRAGMENT_USER_INFO:
                    fragment = new RegisterInfoFragment();
                    break;
                default:
                    break;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The four animations cover enter, exit, pop-enter and pop-exit, so going back slides
            // the other way.
            ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
            ft.replace(R.id.fragment_container, fragment);
            // While back navigation is allowed, each step can be popped by the back button.
            if (useBackStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
            TrackUtils.onAction(fragment, "FCreated");
            // The flag is cleared after the commit, so the initial-settings transaction itself
            // still goes on the back stack, but from now on back presses are ignored and later
            // steps are not stacked.
            if (code == FRAGMENT_INITIAL_SETTINGS) {
                clearBackStack();
            }
        } catch (Exception ex) {

        }
    }

    public void startMainActivity() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // A missing extra reads as 0, so "openDay" is forwarded only when a positive value was
            // passed in.
            long date = this.getIntent().getLongExtra("openDay", 0);
            if (date > 0) {
                intent.putExtra("openDay", date);
            }
            startActivity(intent);
            // The result is set before finish so a caller that started this activity for a result
            // receives RESULT_OK.
            this.setResult(RESULT_OK, intent);

            finish();
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }


}
