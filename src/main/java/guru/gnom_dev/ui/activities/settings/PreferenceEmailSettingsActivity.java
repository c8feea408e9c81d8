/*
 * Edits the SMTP account used to send email (address, password, server, port and signature) and
 * whether this device is the one that sends email automatically. formToSettings copies the fields
 * into an EmailSettings object, but the password goes to ExtendedPreferences under
 * "msg_email_pass" instead. When the address changes, server and port are filled from
 * MailSender.getSmtpByEmail if it returns a configuration. The test button sends a mail to the
 * address itself from a progress dialog's factory and reports back on the UI thread. Back and home
 * both save and finish. The "autoemail_device" setting holds the sending device's id, and this
 * screen writes "-1" there when this device stops sending.
 */
package guru.gnom_dev.ui.activities.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.email.MailSender;
import guru.gnom_dev.misc.email.MailSender.EmailSettings;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import javax.mail.AuthenticationFailedException;

@SuppressLint("NonConstantResourceId")
public class PreferenceEmailSettingsActivity extends GnomActionBarActivity {
    @BindView(R.id.parentLayout) LinearLayout parentLayout;
    @BindView(R.id.emailEditText) EditText emailEditText;
    @BindView(R.id.passwordEditText) EditText passwordEditText;
    @BindView(R.id.smtpEditText) EditText smtpEditText;
    @BindView(R.id.portEditText) EditText portEditText;
    @BindView(R.id.signatureEditText) EditText signatureEditText;
    @BindView(R.id.sendFromDeviceSwitch) SwitchCompat sendFromDeviceSwitch ;
    /**
     * Working copy of the form: formToSettings overwrites its fields, and saveData persists it
     * through save.
     */
    private EmailSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_settings);
        setTitle(R.string.email_settings);
        // loadData reads from settings, so settings must be created first.
        settings = new EmailSettings();
        loadData();

        // The address lookup runs when focus leaves the field, not on each keystroke.
        emailEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                updateSettingsByEmail();
            }
        });
        signatureEditText.setHint(getString(R.string.signature_template_hint));
        // A caller passing highlightPass=1 gets the password field focused and painted with the
        // error background.
        if(getIntent().getIntExtra("highlightPass",0)==1) {
            passwordEditText.requestFocus();
            passwordEditText.setBackgroundColor(ContextCompat.getColor(this, R.color.background_error));
        }
    }

    private void updateSettingsByEmail() {
        String email = emailEditText.getText().toString();
        // An unchanged address returns early, so smtp and port values typed by hand are not
        // overwritten when focus only passes through the field.
        if (TextUtils.equals(email, settings.email))
            return;

        // Index 0 holds the server and index 1 the port. settings.email is updated even when no
        // configuration is found, so the same address is not looked up again.
        String[] smtpConfiguration = MailSender.getSmtpByEmail(email);
        settings.email = email;
        if (smtpConfiguration != null) {
            settings.smtp = smtpConfiguration[0];
            settings.port = smtpConfiguration[1];
            // Only the smtp and port fields are redrawn. Edits in other fields are kept.
            smtpEditText.setText(settings.smtp);
            portEditText.setText(settings.port);
        }
    }

    @SuppressLint("PrivateResource")
    private void loadData() {

        emailEditText.setText(settings.email);
        // The password comes from ExtendedPreferences, not from settings.
        passwordEditText.setText(ExtendedPreferences.get("msg_email_pass", ""));
        smtpEditText.setText(settings.smtp);
        portEditText.setText(settings.port);
        signatureEditText.setText(settings.signature);
        // The switch shows PhoneUtils.canSendEmailFromThisDevice(false), not a stored switch
        // value.
        sendFromDeviceSwitch.setChecked(PhoneUtils.canSendEmailFromThisDevice(false));
    }

    private void formToSettings(){
        settings.email = emailEditText.getText().toString();
        settings.smtp = smtpEditText.getText().toString();
        settings.port = portEditText.getText().toString();
        settings.signature = signatureEditText.getText().toString();
        // The password is written to preferences at once, on every call.
        ExtendedPreferences.set("msg_email_pass", passwordEditText.getText().toString());

    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the base class refuses the click, it falls through to the default handling.
        if (!super.canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like back. validateData always returns true, so saveData runs, and
                // that already sets the result and finishes.
                if(validateData()) {
                    saveData();
                    setResult(RESULT_OK);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick(R.id.passwordHintImageView)
    public void onPasswordHintClick() {
        UserDialog dialog = new UserDialog();
        dialog.setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, getString(R.string.string_email_password_hint), null, false);
    }

    @OnCheckedChanged(R.id.sendFromDeviceSwitch)
    public void onSendFromDeviceSwitchCheckedChanged(boolean isChecked) {
        String thisDevice = DeviceServices.getDeviceId();
        String savedDevice = SettingsServices.get("autoemail_device", null);
        // A missing or "0" saved device is first replaced by this device's id and stored, so the
        // branches below compare against a real id. For example, null saved and this id "A"
        // becomes "A".
        if(savedDevice==null || "0".equals(savedDevice)){
            savedDevice = thisDevice;
            SettingsServices.set("autoemail_device", savedDevice);
        }
        if (isChecked) {
            // Turning on sticks only if settings.isValid(false); otherwise the switch is flipped
            // back off, which calls this handler again with false.
            if (settings.isValid(false)) {
                SettingsServices.set("autoemail_device", thisDevice);
                TrackUtils.onAction(this, "SetEmailDevice","type","thisOn");
            }
            else
                sendFromDeviceSwitch.setChecked(false);
        }else if (thisDevice.equals(savedDevice)) {
            // Turning off on the sending device clears it to "-1" only when a "myPageURL" setting
            // is non-empty; otherwise this device stays the sender.
            if(!TextUtils.isEmpty(SettingsServices.get("myPageURL", null))) {
                SettingsServices.set("autoemail_device", "-1");
                TrackUtils.onAction(this, "SetEmailDevice","type","thisOff");
            }
        }else{
            // Another device is the sender, so its id is written back unchanged and the event is
            // tracked.
            SettingsServices.set("autoemail_device", savedDevice);
            TrackUtils.onAction(this, "SetEmailDevice","type","prevOn");
        }
    }

    @OnClick(R.id.testButton)
    public void onTestButtonClick() {
        try {
            // validateData copies the form into settings first, so the test uses the values now on
            // screen.
            if (validateData()) {
                // Without network, the thrown message is shown by the outer catch through
                // onTestException.
                if (!PhoneUtils.isNetworkAvailable(this))
                    throw new Exception(getString(R.string.no_internet_connection));
                CustomProgressDialog customProgressDialog = new CustomProgressDialog(this).setText(getString(R.string.sending_message) + "...").setCancelableDialog(true);
                // Both outcomes of the send are posted with runOnUiThread, because the factory
                // work may run off the UI thread and dialogs and views must be touched there.
                customProgressDialog.setFactory(() -> {
                    try {
                        // The password is read back from ExtendedPreferences, which formToSettings
                        // has just updated.
                        MailSender sender = new MailSender(settings.email, ExtendedPreferences.get("msg_email_pass", ""), settings.smtp, settings.port);
                        // The address is both sender and recipient, so the test mail returns to
                        // the configured mailbox.
                        sender.sendMail(getString(R.string.app_name) + " test",
                                getString(R.string.email_start_text) + "\n\n" + settings.signature,
                                settings.email,
                                settings.email);
                        runOnUiThread(() -> {
                            UserDialog dialog = new UserDialog();
                            dialog.setCancelable(true).show(PreferenceEmailSettingsActivity.this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, String.format(getString(R.string.test_email_is_sent), settings.email, ""), null, false);
                            // A successful test adds PIPE_EMAIL to "msg_pipes" (default 1). It also
                            // turns the switch on, which runs the switch handler.
                            SettingsServices.setInt("msg_pipes", MessageServices.addPipe(SettingsServices.getInt("msg_pipes", 1), MessageSynchEntity.PIPE_EMAIL));
                            sendFromDeviceSwitch.setChecked(true);
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            try {
                                // Any exception while showing the failure dialog is ignored.
                                onTestException(e);
                            } catch (Exception ignored) {
                            }
                        });
                    }
                });
                customProgressDialog.show();

            }
        } catch (Exception e) {
            onTestException(e);
        }

    }

    private void onTestException(Exception e) {
        // Uses the localized message, falls back to getMessage when that is empty, and replaces
        // either with the invalid login text for an AuthenticationFailedException.
        String message = e.getLocalizedMessage();
        if (TextUtils.isEmpty(message))
            message = e.getMessage();
        if(e instanceof AuthenticationFailedException)
            message = getString(R.string.login_invalid_login_pass_msg);
        UserDialog dialog = new UserDialog();
        dialog.setCancelable(true).show(PreferenceEmailSettingsActivity.this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, message, null, false);
        TrackUtils.onAction(this, "TestEmailFail",e);

    }

    @Override
    public void onBackPressed() {
        // Same path as home: save, then RESULT_OK, then finish.
        if(validateData()) {
            saveData();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }




    public void saveData() {
        if (!validateData())
            return;
        // validateData has already copied the form and stored the password, so settings.save
        // writes current values.
        GUIUtils.hideKeyboard(emailEditText);
        settings.save();
        String defaultDevice = SettingsServices.get("autoemail_device", null);
        String thisDevice = DeviceServices.getDeviceId();
        // If this device is the sender but the switch is off, the setting is cleared to "-1".
        if(thisDevice!=null && thisDevice.equals(defaultDevice) && !sendFromDeviceSwitch.isChecked())
            SettingsServices.set("autoemail_device", "-1");
        close();
    }

    private void close() {
        // Returns the incoming intent with RESULT_OK.
        setResult(RESULT_OK, getIntent());
        finish();
    }


    /**
     * Copies the form into settings and the password into preferences, then returns true in every
     * case, so each caller's check passes.
     */
    public boolean validateData() {
        formToSettings();
        return true;
    }
}
