/*
 * Signs a user in with email and password, offers platform sign-in and password reset, and after
 * the first successful login pulls the initial data from the server. A login click goes through
 * tryUserLogin, which checks the user name stored on the device, then tryLogin runs the HTTP login
 * inside a progress dialog whose finally block posts afterTryLogin to the UI thread; that either
 * shows the error or continues to loadDataFromServer. Password reset follows the same pattern
 * through resetPassword and afterResetPassword. The request body and the UI callback share the
 * errorText field: the request sets it and the callback reads it, with null meaning success.
 */
package guru.gnom_dev.ui.activities;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.ChildAccountServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * Login screen. The platform sign-in handlers cast getActivity() to AuthActivity; the register
 * link and the end of login go through the host's startFragment, so StartupActivity hosts it too.
 */
public class LoginFragment extends GnomFragment {

    /**
     * Request code matched in onActivityResult; a RESULT_OK reply carries the chosen account name,
     * which fillWithCurrentAccount puts into the user field.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 102;
    /**
     * These bound fields are package-visible so LoginFragment_ViewBinding can assign them, and
     * they become null again when it unbinds.
     */
    @BindView(R.id.errorTextView)
    TextView errorTextView;
    @BindView(R.id.userEditText)
    EditText userEditText;
    @BindView(R.id.passwordEditText)
    EditText passwordEditText;
    @BindView(R.id.passShowButton)
    View passShowButton;
    @BindView(R.id.messageTextView)
    TextView messageTextView;
    @BindView(R.id.yandexSignInButton)
    View yandexSignInButton;
    /**
     * Flipped by each press of passShowButton; true means the password is shown as plain text.
     */
    private boolean passVisible;
    /**
     * Result of the last login or reset request: null means success, otherwise the message to
     * show; set in the progress dialog's body and read by afterTryLogin or afterResetPassword on
     * the UI thread.
     */
    private String errorText;
    /**
     * True while the new-password dialog is open, so onViewCreated can reopen it after recreation;
     * cleared by that dialog's positive button.
     */
    private boolean isVisibleUserDialog = false;
    /**
     * Passed to HttpFactory.login to collect a trace of the attempt, cleared at the start of each
     * tryLogin, and shown in a dialog when the error text is tapped.
     */
    private StringBuilder trackBuilder = new StringBuilder();

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // yandexSignInButton is shown only when the locale resource string is exactly "ru".
        String locale = getString(R.string.locale);
        yandexSignInButton.setVisibility(locale.equals("ru") ? View.VISIBLE : View.GONE);
        //пробуем скрыть лог
        errorTextView.setVisibility(View.GONE);
        // Prefills the user field from the account email; in debug mode it is overwritten with the
        // short placeholders that hideErrorsAndTryLogin swaps for the demo account.
        userEditText.setText(AccountUtils.getAccountEmail(getActivity()));
        if (AccountUtils.isDebugMode()) {
            userEditText.setText("g");
            passwordEditText.setText("gh");
        }
        // Restores what onSaveInstanceState wrote: a non-empty saved error is shown again, and an
        // open reset dialog is reopened with the same text and a listener that clears the flag.
        if (savedInstanceState != null) {
            errorText = savedInstanceState.getString("errorText");
            isVisibleUserDialog = savedInstanceState.getBoolean("isVisibleUserDialog");
            if (errorText != null && !errorText.isEmpty()) {
                errorTextView.setText(errorText);
                errorTextView.setVisibility(View.VISIBLE);
            }
            if (isVisibleUserDialog) {
                new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, getString(R.string.ok)},
                        getString(R.string.activity_login_new_password_msg),
                        new DialogListener() {
                            @Override
                            public void onPositiveClick(Object param) {
                                isVisibleUserDialog = false;
                            }
                        }, true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the error only while the view is visible, so a hidden old message is not restored;
        // a null value leaves the view hidden on restore.
        outState.putString("errorText", errorTextView.getVisibility() == View.VISIBLE ? errorTextView.getText().toString() : null);
        outState.putBoolean("isVisibleUserDialog", isVisibleUserDialog);
    }

    @OnClick(R.id.googleSignInButton)
    public void onGoogleSignInClick() {
        TrackUtils.onAction(this, "OnGoogleAuthClick");
        ((AuthActivity) getActivity()).startPlatformAuth("google");
    }

    @OnClick(R.id.passShowButton)
    public void onPasswordSetVisibleClick() {
        passVisible = !passVisible;
        // Keeps TYPE_CLASS_TEXT and swaps only the variation: visible-password when passVisible is
        // true, password otherwise.
        int newInputType = InputType.TYPE_CLASS_TEXT | (passVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setInputType(newInputType);
    }

    @OnClick(R.id.yandexSignInButton)
    public void onYandexSignInClick() {
        TrackUtils.onAction(this, "OnYandexAuthClick");
        ((AuthActivity) getActivity()).startPlatformAuth("yandex");
    }

    @OnClick(R.id.newAccount)
    public void onCreateNewAccount() {
        TrackUtils.onAction(this, "OnRegisterClick");
        ((GnomActivityBase) getActivity()).startFragment(AuthActivity.FRAGMENT_REGISTER);
    }

    private void fillWithCurrentAccount(String accountName) {
        // A null name falls back to the account email from AccountUtils.
        if (accountName == null)
            accountName = AccountUtils.getAccountEmail(getContext());
        userEditText.setText(accountName);
        TrackUtils.onAction(null, "AutoFillEmail");
    }

    @OnClick(R.id.loginButton)
    public void onLoginClick(View view) {
        GUIUtils.hideKeyboard(userEditText);
        tryUserLogin();
    }

    @OnClick(R.id.errorTextView)
    public void onErrorTextViewClick(View view) {
        GUIUtils.hideKeyboard(userEditText);
        (new UserDialog())
                .setShowImage(false)
                .setCancelable(true)
                .show(getActivity(), UserDialog.GNOM_EXPRESSION_ASK, trackBuilder.toString(), null, false);
    }

    /**
     * Login goes ahead when no user is stored on this device, when the typed name equals the
     * stored one ignoring case, or when ChildAccountServices knows it as a child login; otherwise
     * the error names the stored user. Example: stored "Ann@x", typed "ann@x" goes ahead; typed
     * "bob@x" goes ahead only if it is a child login.
     */
    private void tryUserLogin() {
        String oldUser = FileStoredSettings.get("__USER_NAME__", "");
        String inputedUserName = userEditText.getText().toString();
        if (TextUtils.isEmpty(oldUser) || oldUser.toLowerCase(Locale.getDefault()).equals(inputedUserName.toLowerCase(Locale.getDefault()))) {
            hideErrorsAndTryLogin(inputedUserName);
        } else {
            String login = inputedUserName;
            if (ChildAccountServices.hasChildLogin(login)) {
                hideErrorsAndTryLogin(login);
            } else {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(String.format(getString(R.string.another_user_used_device), oldUser));
            }
        }
    }

    private void hideErrorsAndTryLogin(String user) {
        errorTextView.setVisibility(View.GONE);
        String passw = passwordEditText.getText().toString();
        // In debug mode the placeholders "g"/"gh" prefilled by onViewCreated are replaced by the
        // demo account before the request.
        if (AccountUtils.isDebugMode() && "g".equals(user) && "gh".equals(passw)) {
            user = "debug@demo.example";
            passw = "DEBUG_PASSWORD";
        }
        tryLogin(user, passw);
    }

    @OnClick(R.id.messageTextView)
    public void onMessageClick(View view) {
        // Reset needs a non-empty user field; otherwise a snackbar asks for a valid email and no
        // request is sent.
        if (TextUtils.isEmpty(userEditText.getText().toString())) {
            GUIUtils.makeSnack(view, R.string.error_invalid_email);
            return;
        }
        GUIUtils.hideKeyboard(userEditText);
        resetPassword();
    }

    private void resetPassword() {
        // Runs the forgot-password POST in a cancelable progress dialog; the body reports only
        // through errorText and touches views only via runOnUiThread.
        new CustomProgressDialog(getContext())
                .setText(getString(R.string.activity_login_passrecover_progress_msg))
                .setCancelableDialog(true)
                .setFactory((progress) -> {
                    try {
                        // Cleared first so that a successful reply leaves null and
                        // afterResetPassword shows the success dialog.
                        errorText = null;
                        String login = userEditText.getText().toString();
                        Map<String, String> params = new HashMap<>();
                        params.put("Email", login);
                        String result = HttpFactory.getHelper().invokeJSONPost("Account/ForgotPasswordMobile", params, false);
                        // A null response is reported as the no-internet message with ":13"
                        // appended.
                        if (result == null)
                            errorText = getString(R.string.error_no_internet) + ":13";
                        else {
                            JSONObject obj = new JSONObject(result);
                            // Any non-zero "result" in the JSON reply is a failure whose message
                            // comes from "errorText"; zero leaves errorText null.
                            if (obj.getInt("result") != 0)
                                errorText = obj.getString("errorText");
                        }
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                        errorText = ex.getMessage();
                    } finally {
                        // The fragment may be detached by the time the request ends; with no
                        // activity the result is dropped and nothing is shown.
                        Activity activity = getActivity();
                        if (activity != null)
                            try {
                                activity.runOnUiThread(() -> {
                                    try {
                                        afterResetPassword();
                                    } catch (Exception ignored) {
                                    }
                                });
                            } catch (Exception ex) {
                                ErrorServices.save(ex);
                            }
                    }
                }).show();
    }

    protected void afterResetPassword() {
        // Returns early once the views are unbound, since unbind nulls the bound fields.
        if (errorTextView == null)
            return;
        if (errorText != null) {
            errorTextView.setVisibility((View.VISIBLE));
            errorTextView.setText(errorText);
        } else {
            errorTextView.setVisibility((View.GONE));
            // Set before showing, so a rotation while the dialog is open reopens it from
            // onViewCreated.
            isVisibleUserDialog = true;
            new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, getString(R.string.ok)},
                    getString(R.string.activity_login_new_password_msg),
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object param) {
                            isVisibleUserDialog = false;
                        }
                    }, true);
        }
        // The requested orientation goes back to unspecified on both outcomes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void tryLogin(String login, String passw) {
        // The trace is cleared before the empty check, so an empty field also leaves no old trace
        // for the error dialog.
        trackBuilder.setLength(0);
        // An empty login or password returns silently: no message and no request.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(passw))
            return;
        new CustomProgressDialog(getContext())
                .setText(getString(R.string.activity_login_authorization_progress_msg))
                .setFactory((progress) -> {
                    try {
                        errorText = null;
                        // Network is checked first, so an offline device gets the no-connection
                        // message instead of an HTTP failure.
                        if (!PhoneUtils.isNetworkAvailable(getContext()))
                            errorText = getString(R.string.no_internet_connection);
                        else
                            HttpFactory.login(login, passw, trackBuilder);
                    } catch (AuthenticationException ex) {
                        // Authentication failures are logged only when TrackUtils allows it; their
                        // message still becomes the visible error.
                        if (TrackUtils.canSaveSpecialAction())
                            ErrorServices.save(ex);
                        errorText = ex.getMessage();
                    } catch (Exception ex) {
                        ErrorServices.save(ex);
                        errorText = ex.getMessage();
                    } finally {
                        // With no activity attached the result is dropped; otherwise afterTryLogin
                        // runs on the UI thread and any exception it throws is swallowed.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                try {
                                    afterTryLogin();
                                } catch (Exception ignored) {
                                }
                            });
                    }

                }).show();
    }

    protected void afterTryLogin() {
        // On error the message is shown and orientation set back to unspecified; on success the
        // error view is hidden and the data load starts, leaving orientation as it is.
        if (errorText != null) {
            errorTextView.setVisibility((View.VISIBLE));
            errorTextView.setText(errorText);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            errorTextView.setVisibility((View.GONE));
            loadDataFromServer();
        }
    }

    private void loadDataFromServer() {
        TrackUtils.onActionSpecial(this, "SynchAndShow", "val", "1");
        // initAccountAfterLogin runs on every successful login, before the first-load check below.
        AccountServices.initAccountAfterLogin();
        // Only the first successful login with "first_dataload_done" unset runs the full sync.
        // Later logins go straight to DONE.
        if (ExtendedPreferences.getBool("first_dataload_done"))
            ((GnomActivityBase) getActivity()).startFragment(AuthActivity.DONE);
        else {
            FragmentActivity activity = getActivity();
            synchDataAndShowProgress(activity, (String errMsg) -> {
                // Preferences are copied only when the sync reported no error, but the app moves
                // to DONE either way.
                if (errMsg == null)
                    DeviceBasedPreferences.copyForNewDevice();
                ((GnomActivityBase) getActivity()).startFragment(AuthActivity.DONE);
            });
        }
    }

    /**
     * Runs SynchService.loadDataFirstTime under a progress dialog, then on the UI thread marks the
     * first load done, refreshes the GUI, shows a sync error if there is one and calls action with
     * the error text, or null on success. It is public and static and needs only the activity and
     * the callback.
     */
    public static void synchDataAndShowProgress(final FragmentActivity activity,
                                                final Action1<String> action) {
        new CustomProgressDialog(activity)
                .setText(activity.getString(R.string.load_data_from_server_progress))
                .setFactory((progress) -> {
                    // A one-element array lets the lambda posted to the UI thread read the value
                    // set in the try and catch blocks, since a captured local String could not be
                    // reassigned.
                    final String[] errMsg = new String[1];
                    errMsg[0] = null;
                    try {
                        // A null error text from the sync result means the load succeeded.
                        errMsg[0] = SynchService.loadDataFirstTime(activity, progress).getErrorText();
                    } catch (AuthenticatorException ex) {
                        errMsg[0] = ex.getLocalizedMessage();
                    } catch (Exception ex) {
                        errMsg[0] = ex.getLocalizedMessage();
                        ErrorServices.save(ex);
                    } finally {
                        if (activity != null)
                            activity.runOnUiThread(() -> {
                                try {
                                    // onFirstDataLoadDone and the GUI refresh run whether or not
                                    // the sync failed, before action is called.
                                    AccountServices.onFirstDataLoadDone();
                                    GnomApplication.fireUpdateGui();
                                    if (errMsg[0] != null)
                                        MainActivityUserMessages.showMessageForUnableToSynch(activity, errMsg[0]);
                                    action.call(errMsg[0]);
                                } catch (IllegalArgumentException ignored) {
                                } catch (Exception ex) {
                                    ErrorServices.save(ex);
                                }
                            });
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the account picker a RESULT_OK reply fills the name; for request code 211 a
        // RESULT_OK intent is read as a Google sign-in result whose email fills the field, and a
        // failure is only tracked.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                fillWithCurrentAccount(accountName);
            }
        } else if (requestCode == 211) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                task
                        .addOnSuccessListener(this::applyAccount)
                        .addOnFailureListener((e) -> {
                            TrackUtils.onAction("ImageHelper", "FailSignIn");
                        });
            }
        }
    }

    private void applyAccount(GoogleSignInAccount googleSignInAccount) {
        // A null account leaves the user field unchanged.
        if (googleSignInAccount == null)
            return;
        fillWithCurrentAccount(googleSignInAccount.getEmail());
    }
}
