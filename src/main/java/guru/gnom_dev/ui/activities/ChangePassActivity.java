/*
 * Lets the user change the account password, or set one when AccountUtils.needChangePassword()
 * says it is required; in that mode the old-password field is hidden and the stored password is
 * sent as the old one. Each show button reveals its field's text only while it is held down. A
 * click on the change button checks the input locally, then posts old and new passwords to the
 * server inside a progress dialog. The background work writes its outcome into errorText, and the
 * finally block passes it to afterChangePass on the UI thread, which shows the error or reports
 * success and closes the screen.
 */
package guru.gnom_dev.ui.activities;

import android.accounts.AuthenticatorException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.HttpHelperBase;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePassActivity extends GnomActionBarActivity {
    /**
     * Outcome shared by the background request and afterChangePass: null means success, any other
     * value is the message to show.
     */
    private String errorText;

    @BindView(R.id.errorTextView)
    TextView errorTextView;

    @BindView(R.id.oldPassEditText)
    EditText oldPassEditText;

    @BindView(R.id.oldPassShowButton)
    View oldPassShowButton;

    @BindView(R.id.newPassEditText)
    EditText newPassEditText;

    @BindView(R.id.newPassShowButton)
    View newPassShowButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass);
        // In set-password mode, focus and the keyboard go to the new-password field, since the old
        // one is hidden.
        boolean needChangePassword = AccountUtils.needChangePassword();
        if (needChangePassword) {
            oldPassEditText.setVisibility(View.GONE);
            oldPassShowButton.setVisibility(View.GONE);
            setTitle(R.string.set_pass_title);
        }
        // Both show buttons share one handler, which picks the field by which button sent the
        // event.
        oldPassShowButton.setOnTouchListener((v, event) -> showPass(v, event));
        newPassShowButton.setOnTouchListener((v, event) -> showPass(v, event));
        GUIUtils.showKeyboard(needChangePassword ? newPassEditText : oldPassEditText, true);
    }

    // Shows the password in plain text while the button is held down
    private boolean showPass(View senderButton, MotionEvent event) {
        EditText editText = senderButton == oldPassShowButton ? oldPassEditText : newPassEditText;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            editText.setSelection(editText.getText().length());
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setSelection(editText.getText().length());
            return true;
        }
        // Other actions, such as a move while held, are not consumed, so the text stays visible
        // until ACTION_UP arrives.
        return false;
    }

    @OnClick(R.id.changePassButton)
    public void onChangePassClick(final View v) {
        errorTextView.setVisibility(View.GONE);
        tryChangePass();
    }

    private void tryChangePass() {
        final String savedPass = ExtendedPreferences.get("__USER_PASS__", null);
        boolean needChangePassword = AccountUtils.needChangePassword();
        // In set-password mode oldPass equals savedPass, so the check below always passes.
        final String oldPass = needChangePassword ? savedPass : oldPassEditText.getText().toString();
        String newPass = newPassEditText.getText().toString();
        // With no stored password, the old password is not checked here and is left to the server.
        if (savedPass != null && !savedPass.equals(oldPass)) {
            errorText = getString(R.string.invalid_old_pass);
            afterChangePass();
            return;
        }

        // Requires at least 6 characters, e.g. "abc12" (5) is rejected and "abc123" (6) passes.
        if (TextUtils.isEmpty(newPass) || newPass.length() < 6) {
            errorText = getString(R.string.pass_min_length_message);
            afterChangePass();
            return;
        }

        new CustomProgressDialog(this).setText(getString(R.string.load_data_from_server_progress)).setFactory(() -> {
            try {
                // Cleared first so that a successful run leaves null and afterChangePass treats it
                // as success.
                errorText = null;
                Map<String, String> parameters = new HashMap<>();
                parameters.put("old", oldPass);
                parameters.put("new", newPass);
                HttpHelperBase helper = HttpFactory.getHelper();
                String response = helper.invokeJSONPost("Account/ChangePasswordMobile", parameters);
                // A null response is reported as no connection.
                if (response == null) {
                    errorText = getString(R.string.error_no_internet) + ":12";
                } else {
                    JSONObject jr = new JSONObject(response);
                    int result = jr.getInt("result");
                    // Result 0 stores the new password, logs out and restarts the app; -2 reuses
                    // the local length message; any other value shows the server's errorText.
                    switch (result) {
                        case 0:
                            ExtendedPreferences.set("__USER_PASS__", newPass);
                            helper.logout(true);
                            ExtendedPreferences.get("uem", "");
                            GnomApplication.restart(ChangePassActivity.this);
                            break;
                        case -2:
                            errorText = getString(R.string.pass_min_length_message);
                            break;
                        default:
                            errorText = jr.getString("errorText");
                            break;
                    }
                }
            } catch (AuthenticatorException e) {
                // On an authentication failure the cookies are cleared before a generic failure
                // message is set.
                HttpHelperBase.clearCookies("On change pass");
                TrackUtils.onActionSpecial(this, "Failed", e);
                errorText = getString(R.string.operation_failed);
            } catch (Exception e) {
                TrackUtils.onActionSpecial(this, "Failed", e);
                errorText = e.getLocalizedMessage();
            } finally {
                // Runs on every path; view updates must happen on the UI thread, and any exception
                // while reporting is swallowed so the dialog flow still ends.
                runOnUiThread(() -> {
                    try {
                        Map<String, String> className = new HashMap<>();
                        className.put("LastError", errorText);
                        // "1" marks a change made in set-password mode, "0" a normal change.
                        className.put("AfterRegister", needChangePassword ? "1" : "0");
                        TrackUtils.onAction(this, "OnChangePass", className);
                        afterChangePass();
                    } catch (Exception ignored) {
                    }
                });
            }
        }).show();
    }

    /**
     * Called directly for local validation errors and from the request's finally block; on success
     * it shows a snackbar and then finishes the activity.
     */
    protected void afterChangePass() {
        if (errorText != null) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorText);
        } else {
            errorTextView.setVisibility(View.GONE);
            GUIUtils.makeSnack(errorTextView, getString(R.string.pass_change_done), Snackbar.LENGTH_LONG);
            finish();
        }
    }
}
