/*
 * Start screen of the auth flow, with login, register, Google and Yandex sign-in buttons and a
 * terms link. Each click is logged through TrackUtils and then handed to the host activity, which
 * does the actual navigation or sign-in. Registration is the only action this fragment can refuse
 * on its own.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

/**
 * Entry screen of the auth flow. Login and register go through the host's startFragment, so
 * AuthActivity and StartupActivity both host it; the platform sign-in handlers cast the host to
 * AuthActivity.
 */
public class StartupFragment extends GnomFragment {

    @BindView(R.id.usageConditionTextView)
    TextView usageConditionTextView;

    @BindView(R.id.yandexSignInButton)
    View yandexSignInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_startup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String locale = getString(R.string.locale);
        // The terms link and the Yandex button appear only when the locale string resource is
        // "ru". Otherwise both are GONE and take no space.
        usageConditionTextView.setVisibility("ru".equals(locale) ? View.VISIBLE : View.GONE);
        usageConditionTextView.setText(getString(R.string.usage_condition_link_text));
        yandexSignInButton.setVisibility("ru".equals(locale) ? View.VISIBLE : View.GONE);
    }


    /**
     * Receives the clicked view from the binding but does not use it.
     */
    @OnClick(R.id.loginButton)
    public void onSignInClick(View view){

        TrackUtils.onAction(this, "OnLoginClick");
        ((GnomActivityBase)getActivity()).startFragment(AuthActivity.FRAGMENT_LOGIN);

    }

    @OnClick(R.id.registerButton)
    public void onSignUpClick(){

        // Registration is refused when a user name is already stored on the device. A dialog names
        // that user, and the method returns without tracking or navigation.
        String login = FileStoredSettings.get("__USER_NAME__", "");
        if(!TextUtils.isEmpty(login)) {
            new UserDialog().setShowImage(false).show(getActivity(), UserDialog.GNOM_EXPRESSION_ASK,
                    String.format(getString(R.string.another_user_used_device), login), null, true);
            return;
        }

        TrackUtils.onAction(this, "OnRegisterClick");
        ((GnomActivityBase)getActivity()).startFragment(AuthActivity.FRAGMENT_REGISTER);
    }

    /**
     * The provider key passed to startPlatformAuth, "google" here and "yandex" below, selects the
     * sign-in service.
     */
    @OnClick(R.id.googleSignInButton)
    public void onGoogleSignInClick() {
        TrackUtils.onAction(this, "OnGoogleAuthClick");
        ((AuthActivity)getActivity()).startPlatformAuth("google");
    }

    @OnClick(R.id.yandexSignInButton)
    public void onYandexSignInClick(){
        TrackUtils.onAction(this, "OnYandexAuthClick");
        ((AuthActivity)getActivity()).startPlatformAuth("yandex");
    }

    @OnClick(R.id.usageConditionTextView)
    public void onTermsClick(){
        TrackUtils.onAction(this, "ShowUsageCondition");
        // Opens the terms page with an implicit ACTION_VIEW intent, so the system chooses the app
        // that shows it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-vendor.example/ru/Page/Details/terms-of-service")));
    }

}
