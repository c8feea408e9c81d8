/*
 * Builds the SMS settings screen for admin accounts. It shows a main SMS switch. On devices with
 * telephony and a device id, it also shows a switch for whether this device sends automatic SMS,
 * an informational SIM row, and a minimum delay editor. The main switch writes pipe 1 into
 * msg_pipes together with the USE_SMS setting, and the bot screens require that pipe before they
 * can be enabled. The device switch stores the chosen device id under autosms_device: "-1" when
 * turning it off is confirmed, otherwise the previous sender is written back. A help menu item
 * opens the SMS issues page.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.tutorial.HelpActivity;

public class PreferenceNotificationsSmsActivity extends PreferenceBaseActivity {

    /**
     * Sender id from autosms_device as read when the screen was built; the listener compares
     * against it to tell whether this device was the sender at that time.
     */
    private String autoSmsSendDevice;

    private View defineDeviceToSendSMS(LayoutInflater li, final String deviceId) {
        autoSmsSendDevice = SettingsServices.get("autosms_device", null);
        // Null and "0" are handled alike, so the first visit on any device with no stored sender
        // makes that device the sender.
        if (autoSmsSendDevice == null || "0".equals(autoSmsSendDevice)) {
            // определяем эту девайс как устройство для отправки SMS-сообщений
            SettingsServices.set("autosms_device", deviceId);
            autoSmsSendDevice = deviceId;
        }

        // Captured before the listener can change anything, for the initial checked state set at
        // the end.
        String oldDevice = autoSmsSendDevice;
        final CompoundButton cb = addCheckBox(li, getString(R.string.send_from_this_device), "", false, false,
                getString(R.string.help_pref_send_device));
        cb.setOnCheckedChangeListener((checkedValue, t) -> {
            // Forcing the box off calls this listener again with false. That call hits this same
            // check and returns, so no setting changes.
            if (!PhoneUtils.canUseSms(this, true)) {
                cb.setChecked(false);
                return;
            }

            if (t) {
                // определяем эту девайс как устройство для отправки SMS-сообщений
                SettingsServices.set("autosms_device", deviceId);
                ExtendedPreferences.putInt("LAST_DATE_ENTITY_SYNCH", 0);
                TrackUtils.onAction(this, "SetDevice", "type", "thisOn");
            } else {
                // возвращаем как было
                if (deviceId.equals(autoSmsSendDevice)) {
                    // если как у нас - тогда нужно спросить
                    String s = SettingsServices.get("myPageURL", null);
                    // With no myPageURL stored, the box stays unchecked while autosms_device keeps
                    // this device, so nothing is saved.
                    if (TextUtils.isEmpty(s)) {
                        return;
                    }

                    new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI,
                                               new String[]{getString(R.string.cancel), null, getString(R.string.ok)},
                                               getString(R.string.cancel_auto_sms_device), new DialogListener() {
                                @Override
                                public void onNegativeClick(Object tag) {
                                    // не было подтверждения
                                    cb.setChecked(true);
                                }

                                @Override
                                public void onPositiveClick(Object tag) {
                                    SettingsServices.set("autosms_device", "-1");
                                    TrackUtils.onAction(this, "SetDevice", "type", "thisOff");
                                }
                            }, true);
                } else {
                    // Another device was the sender when the screen opened, so unchecking writes
                    // that id back.
                    SettingsServices.set("autosms_device", autoSmsSendDevice);
                    TrackUtils.onAction(this, "SetDevice", "type", "prevOn");
                }
            }
        });
        // The listener is already attached, so setting the box to true here runs it once with
        // true: this device is saved again, LAST_DATE_ENTITY_SYNCH is zeroed and "thisOn" is
        // tracked. A false value is no change from the initial state and triggers nothing.
        cb.setChecked(PhoneUtils.canUseSms(this, true) && deviceId.equals(oldDevice));

        return (View) cb.getParent();
    }

    /**
     * Adds a row that only shows an explanatory dialog; nothing is stored.
     */
    private void defineSMSCenterChooser(LayoutInflater li) {
        LinearLayout layout = addCommandButton(li, getString(R.string.change_sim_fo_sms_title));

        layout.setOnClickListener(v -> {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.change_sim_fo_sms_title);
            alert.setMessage(R.string.change_sim_fo_sms_text);
            alert.setCancelable(true);
            alert.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
            alert.show();
        });
    }

    private void defineSMSDelay(LayoutInflater li) {

        // A one-element array lets the dialog lambda update the shown value; it defaults to 3 when
        // sms_delay is unset.
        final int sendingDelay[] = new int[]{SettingsServices.getInt("sms_delay", 3)};

        LinearLayout layout = addCommandButton(li, getString(R.string.min_sms_delay),
                                             DateUtils.getSecondsWithSuffix(this, sendingDelay[0], false, false));

        TextView sub = layout.findViewById(R.id.subtitleTextView);

        layout.setOnClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.interval_seconds);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            final EditText input = new EditText(this);
            input.setText("" + sendingDelay[0]);
            input.setInputType(GUIUtils.isBrokenDeviceForNumberField() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
            GUIUtils.showKeyboard(input, true);
            alert.setView(input);
            alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                GUIUtils.hideKeyboard(input);
                String delayText = input.getText().toString();
                try {
                    // Examples: empty text gives 3. "abc" throws and gives 1, which is then raised
                    // to 3 below. "1000" is lowered to 600.
                    sendingDelay[0] = TextUtils.isEmpty(delayText) ? 3 : Integer.parseInt(delayText);
                } catch (Exception e) {
                    sendingDelay[0] = 1;
                }
                // delay is kept between 3 and 600 seconds
                if (sendingDelay[0] < 3) {
                    sendingDelay[0] = 3;
                }
                if (sendingDelay[0] > 600) {
                    sendingDelay[0] = 600;
                }

                SettingsServices.setInt("sms_delay", sendingDelay[0]);
                sub.setText(DateUtils.getSecondsWithSuffix(this, sendingDelay[0], false, false));

                dialog.cancel();
            });
            // This replaces the earlier negative button, so Cancel hides the keyboard; the dialog
            // still closes on the click.
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> GUIUtils.hideKeyboard(input));
            alert.show();
        });
    }

    @Override
    protected void fillWithContent() {

        super.fillWithContent();

        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_ADMIN)) {
            return;
        }

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pipe 1 is SMS; the bot screens also need this bit before they can be enabled. Sending
        // SMS itself is decided by m_sms, written with it.
        int pipeType = SettingsServices.getInt("msg_pipes", 1);
        // The box starts checked only when both pipe 1 and the separate SMS setting are on.
        boolean hasAccess = MessageServices.usesPipe(pipeType, 1) && MessageServices.isSMSSettingOn();

        CompoundButton cb = addCheckBox(li, "SMS", "", hasAccess, false);
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Reverting fires this listener again with false, which saves the setting as off.
            if (isChecked && !PhoneUtils.ensureGnomApiInstall(this)) {
                cb.setChecked(false);
                return;
            }

            int currentPipeType = SettingsServices.getInt("msg_pipes", 1);
            int newPipeType = (isChecked) ? MessageServices.addPipe(currentPipeType, 1) : MessageServices.removePipe(currentPipeType, 1);

            SettingsServices.setInt("msg_pipes", newPipeType);
            SettingsServices.setInt(SettingsServices.USE_SMS, isChecked ? 1 : 0);
        });

        String deviceId = PhoneUtils.getDeviceId();
        // Device-specific rows need a device id for autosms_device and telephony hardware;
        // otherwise only the main switch is shown.
        if (deviceId != null && PhoneUtils.hasTelephonyFeature(this)) {

            // задаём, отправляет ли это устройство SMS
            defineDeviceToSendSMS(li, deviceId);

            defineSMSCenterChooser(li);

            // минимальная задержка
            defineSMSDelay(li);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_activity_settings) + ": SMS");

        fillWithContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_with_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When canProcessMenuClick refuses, the click is passed to the base class without being
        // handled here.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        int id = item.getItemId();

        if (id == R.id.action_help) {
            WebViewActivity.start(this, HelpActivity.SMS_ISSUES_PAGE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
