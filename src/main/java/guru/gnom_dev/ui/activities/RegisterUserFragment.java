/*
 * Lets a new user create an account with email and password, or hands off to Google or Yandex
 * sign-in through AuthActivity. A tap on the create button validates the input and asks for
 * confirmation in a UserDialog. startCreateAccount then sends the request inside a
 * CustomProgressDialog and posts the outcome back with runOnUiThread. Failed server replies go
 * through restartRequest, which can start the whole attempt again up to REGISTER_TRY_COUNT times
 * unless the user cancelled the dialog. The fields registerTryCounter, canTryAgain, errorText and
 * isCreatingAccount carry state between these steps, and onPause reports how far the user got when
 * no account was made.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterUserFragment extends GnomFragment {
    private static final int REGISTER_TRY_COUNT = 10;
    @BindView(R.id.userEditText)
    EditText userEditText;
    @BindView(R.id.passwordEditText)
    EditText passwordEditText;
    @BindView(R.id.errorTextView)
    TextView errorTextView;
    @BindView(R.id.createAccountButton)
    Button createAccountButton;
    @BindView(R.id.usageConditionTextView)
    TextView usageConditionTextView;
    @BindView(R.id.yandexSignInButton)
    View yandexSignInButton;
    /**
     * Counts attempts that ended in a retryable result. It is reset to 0 on each create button
     * tap.
     */
    private int registerTryCounter = 0;
    private boolean isCreatingAccount = false;
    private boolean accountCreatingSucceed = false;
    /**
     * Cleared by cancelling the progress dialog, which stops further retries.
     */
    private boolean canTryAgain = true;
    /**
     * Outcome of the latest attempt. Null leads to onRegistrationSuccess in the finally block, and
     * any text is shown as an error.
     */
    String errorText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String locale = getString(R.string.locale);
        // The Yandex button is shown only when the locale resource equals ru.
        yandexSignInButton.setVisibility("ru".equals(locale) ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.googleSignInButton)
    public void onGoogleSignInClick() {
        TrackUtils.onAction(this, "OnGoogleAuthClick");
        ((AuthActivity) getActivity()).startPlatformAuth("google");
    }

    @OnClick(R.id.yandexSignInButton)
    public void onYandexSignInClick() {
        TrackUtils.onAction(this, "OnYandexAuthClick");
        ((AuthActivity) getActivity()).startPlatformAuth("yandex");
    }


    @OnClick(R.id.usageConditionTextView)
    public void onPrivacyClick() {
        TrackUtils.onAction(this, "PrivacyClick");
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("target", HelpActivity.PRIVACY_PAGE);
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void showError(final String errorText) {
        Activity activity = getActivity();
        // Posts to the UI thread so the request code can call it, and does nothing once the
        // fragment is detached. A null or empty text hides and clears the error view.
        if (activity != null)
            activity.runOnUiThread(() -> {
                if (TextUtils.isEmpty(errorText)) {
                    errorTextView.setVisibility(View.GONE);
                    errorTextView.setText("");
                } else {
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(errorText);
                }
            });
    }

    @OnClick(R.id.createAccountButton)
    public void onCreateAccountClick(View view) {
        // Clears any earlier error before the checks start.
        showError(null);
        //1. check internet connection
        if (!PhoneUtils.isNetworkAvailable(getContext())) {
            showError(getString(R.string.no_internet_connection));
            return;
        }

        // Each tap starts a fresh series of attempts.
        registerTryCounter = 0;
        canTryAgain = true;
        String email = userEditText.getText().toString();
        String pass = passwordEditText.getText().toString();
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(email)) {
            showError(getString(R.string.activity_register_user_enter_email_message));
            map.put("Email", "_Empty_");
            TrackUtils.onAction(this, "OnCreateAccount_errorName", map);
            return;
        }
        // Passwords shorter than 6 characters are rejected, so a 5 letter password shows
        // pass_min_length_message.
        if (TextUtils.isEmpty(pass) || pass.length() < 6) {
            showError(getString(R.string.pass_min_length_message));
            map.put("Email", "_Empty_");
            TrackUtils.onAction(this, "OnCreateAccount_errorPass", map);
            return;
        }

        String promo = "";
        // Registration starts only from the dialog's confirm button; cancel leaves the form as it
        // is.
        new UserDialog().show(getContext(), UserDialog.GNOM_EXPRESSION_HI,
                new String[]{getString(R.string.cancel), null, getString(R.string.confirm)},
                String.format(getString(R.string.ensure_email_correct), email), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object ret) {
                        startCreateAccount(email, pass, promo);
                    }
                }, true);
    }

    private void startCreateAccount(String email, String pass, String promo) {
        // Runs on every attempt, including retries started by restartRequest.
        AccountServices.defineServerList();
        AccountServices.initializeAccount();

        AdWordsConversionReporter.reportWithConversionId(getContext(), "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL", "2.00", false);

        isCreatingAccount = true;
        String message = getString(R.string.activity_register_user_making_account_message);
        // The first attempt shows the base message plus an ellipsis. With registerTryCounter at 2
        // it appends the retry text and 3, then counter_of followed directly by 10, then an
        // ellipsis.
        if (registerTryCounter == 0)
            message += "...";
        else
            message += (". " + getString(R.string.activity_register_user_making_account_retry_message) + " " +
                    (registerTryCounter + 1) + " " + getString(R.string.counter_of) + REGISTER_TRY_COUNT + "...");
        // The dialog can be cancelled only from the second attempt on, and cancelling sets
        // canTryAgain to false.
        new CustomProgressDialog(getContext())
                .setText(message)
                .setCancelableDialog(registerTryCounter > 0)
                .setFactory(() -> {
                    try {
                        String response = HttpFactory.getHelper().registerByEmail(email, pass, promo);
                        errorText = null;
                        // A null response counts as a connection failure and gets the suffix :14.
                        if (response == null) {
                            errorText = getString(R.string.error_no_internet) + ":14";
                        } else {
                            JSONObject jsonObject = new JSONObject(response);
                            int result = jsonObject.getInt("result");
                            // This return still runs the finally block, which sees errorText null
                            // and calls onRegistrationSuccess.
                            if (result == 0)
                                return;

                            // Codes -3 and -4 map to fixed messages, -9 shows the server's
                            // yaErrorText, and any other code goes to restartRequest. The error is
                            // set only when retrying is no longer allowed; for example, result 7
                            // on the tenth attempt gives error_no_internet plus :7.
                            if (result == -3) {
                                errorText = getString(R.string.activity_register_user_email_exists);
                            } else if (result == -4) {
                                errorText = getString(R.string.activity_register_user_invalid_email);
                            } else if (result == -9) {
                                errorText = jsonObject.getString("yaErrorText");
                            } else {
                                restartRequest(email, pass, promo);
                                if (!canTryAgain || registerTryCounter >= REGISTER_TRY_COUNT)
                                    errorText = getString(R.string.error_no_internet) + ":" + result;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception, including a JSONException from a missing result field,
                        // sets errorText through onError.
                        onError(ex, email, pass);
                    } finally {
                        // Runs after every outcome, but is skipped if the fragment no longer has
                        // an activity.
                        Activity activity = getActivity();
                        if (activity != null)
                        activity.runOnUiThread(() -> {
                            try {
                                // Exceptions from the success or error handling are only printed,
                                // so the UI thread callback does not throw.
                                isCreatingAccount = false;
                                if (errorText == null)
                                    onRegistrationSuccess(email, pass, promo);
                                else
                                    showError(errorText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }).setOnCancel(dialog -> canTryAgain = false).show();
    }

    /**
     * Saves the email in settings and in file settings, and the password and the just-registered
     * flag in ExtendedPreferences. It sets ACCOUNT_STATE to 2, then navigates and tracks how many
     * retries it took.
     */
    private void onRegistrationSuccess(String email, String pass, String promo) {
        SettingsServices.set("my_email", email);
        ExtendedPreferences.set("justRegisteredNeedSettings", "100");
        ExtendedPreferences.setInt("ACCOUNT_STATE", 2);
        FileStoredSettings.set("__USER_NAME__", email);
        ExtendedPreferences.set("__USER_PASS__", pass);
        ExtendedPreferences.getLong("lastDBSynchTime", -1L);
        onRegistrationDone(email, pass);
        Map<String, String> map = new HashMap<>();
        map.clear();
        map.put("Tries", "" + registerTryCounter);
        TrackUtils.onAction(RegisterUserFragment.this, "OnCreateAccount_success", map);
    }

    private void onError(Exception ex, String email, String pass) {
        String errorText;
        ex.printStackTrace();
        // Compares exact classes, so only ConnectException and plain IOException get the
        // no-internet text with :15. Other exceptions, including other IOException subclasses,
        // show their localized message.
        if (ex.getClass() == ConnectException.class || ex.getClass() == IOException.class)
            errorText = getString(R.string.error_no_internet) + ":15";
        else
            errorText = ex.getLocalizedMessage();
        // Setting the field makes the finally block show this error instead of treating the
        // attempt as a success.
        this.errorText = errorText;
        showError(errorText);
        Map<String, String> map = new HashMap<>();
        map.put("Tries", "" + registerTryCounter);
        map.put("ErrorText", "" + errorText);
        map.put("Exception", ex.getMessage());
        TrackUtils.onAction(RegisterUserFragment.this, "OnCreateAccount_NError", map);
    }

    /**
     * Increments the counter before deciding, so with REGISTER_TRY_COUNT at 10, a counter reaching
     * 10 stops retrying; a cancel also stops it. Stopping only sends tracking data, and the caller
     * sets the visible error.
     */
    private void restartRequest(String name, String pass, String promo) {
        registerTryCounter++;
        if (canTryAgain && registerTryCounter < REGISTER_TRY_COUNT) {
            startCreateAccount(name, pass, promo);
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("Canceled", canTryAgain ? "false" : "true");
        map.put("Tries", "" + registerTryCounter);
        map.put("Promo", "" + promo);
        map.put("ErrorText", "canceled or many tries no success");
        TrackUtils.onAction(RegisterUserFragment.this, "OnCreateAccount_NError", map);
    }

    /**
     * Sets accountCreatingSucceed before navigating, so onPause skips the close report. Always
     * returns null.
     */
    private String onRegistrationDone(String name, String pass) {
        accountCreatingSucceed = true;
        ((GnomActivityBase) getActivity()).startFragment(AuthActivity.FRAGMENT_USER_INFO);
        return null;


    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs only when no account was made. It reports the error text currently shown, whether a
        // request was running and the retry count.
        if (!accountCreatingSucceed) {
            Map<String, String> map = new HashMap<>();
            map.put("LastError", errorTextView.getText().toString());
            map.put("WhileCreating", isCreatingAccount ? "true" : "false");
            map.put("Tries", "" + registerTryCounter);
            TrackUtils.onAction(RegisterUserFragment.this, "OnCreateAccount_close", map);
        }
    }
}
