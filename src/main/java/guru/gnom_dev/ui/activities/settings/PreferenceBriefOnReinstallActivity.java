/*
 * Builds a quick setup screen of checkbox and button rows that show the current state of device
 * permissions and roles and let the user change them. fillWithContent collects the rows through a
 * SettingsBuilder, and each define method returns one row or null. A permission request started
 * from a row reports back in one of three ways: through a base class permission callback, through
 * the dialog in startAskForPermissions, or through onActivityResult. onActivityResult refreshes
 * the popup row and also forwards every result to the drive helper when one exists.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.StoreSpecificParams;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;

public class PreferenceBriefOnReinstallActivity extends PreferenceBaseActivity {

    /**
     * Set at the start of fillWithContent and used by every define method, so those methods may
     * only run after it has been assigned there.
     */
    private LayoutInflater inflater;
    /**
     * Row whose checkbox onActivityResult updates after the overlay settings screen returns. Both
     * defineIsMainDevice and definePopupPermission write it, and fillWithContent calls the popup
     * one later, so for admins the popup row is the one kept.
     */
    private ViewGroup allowPopupView;
    /**
     * Request code passed to the popup permission check and matched again in onActivityResult.
     */
    private static final int ALLOW_POPUP_CODE = 101;
    /**
     * Stays null unless the drive section is built in fillWithContent; onActivityResult and
     * onDestroy check for null before using it.
     */
    private GoogleDriveSetupHelper driveSetupHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.quick_setup);
        // Both resets run once at creation, before the first fill reads state such as the device
        // id.
        PhoneUtils.resetGnomApiParams();
        DeviceServices.reset();
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume() is called, so the flag is already false while the base
        // resume runs.
        setFillOnResume(false);
        super.onResume();
    }

    /**
     * Shows a cancel/agree dialog about contact upload and, only on agree, asks the system for
     * every permission in the list in one request; cancelling requests nothing.
     */
    private void startAskForPermissions() {
        ArrayList<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.INTERNET);
        permissionsList.add(Manifest.permission.READ_PHONE_STATE);

        permissionsList.add(Manifest.permission.READ_CONTACTS);
        permissionsList.add(Manifest.permission.WRITE_CONTACTS);
        // The store-specific permissions are appended to the four fixed ones, so the array holds
        // four entries plus whatever that call returns.
        permissionsList.addAll(StoreSpecificUtils.getAllSpecificPermissions());
        final String[] permissionsArray = permissionsList.toArray(new String[permissionsList.size()]);

        UserDialog dialog = new UserDialog();
        int cntrBut[] = {R.string.cancel, 0, R.string.agree};
        dialog.show(PreferenceBriefOnReinstallActivity.this, UserDialog.GNOM_EXPRESSION_HI, cntrBut, getString(R.string.info_contacts_upload), new DialogListener() {
            @Override
            public void onPositiveClick(Object editText) {
                ActivityCompat.requestPermissions(PreferenceBriefOnReinstallActivity.this, permissionsArray, 151);
            }
        }, false);
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Admin rights gate the first three optional groups, while the permission group and the
        // calendar section are added for every user.
        boolean isAdmin = ChildAccountEntity.getCurrent().isAdmin();
        String deviceId = DeviceServices.getDeviceId();
        final SettingsBuilder builder = new SettingsBuilder(this);
        if (isAdmin) {
            builder.addGroup("").add(defineIsMainDevice());
        }
        //  Notifications
        if (isAdmin && MessageServices.canSendMessages() && PaymentLogic.canUseSimpleMessages(null)) {
            // Added only for admins when messages can be sent and the tariff allows simple
            // messages.
            builder.addGroup("").add(PreferenceNotificationsActivity.defineDeviceToSendMessages(this, inflater, deviceId));
        }

        // Online Booking
        if (isAdmin && !TextUtils.isEmpty(SettingsServices.get("myPageURL", null))
                && PaymentLogic.canUseOnlineBooking(null)) {
            // Also needs a non-empty stored myPageURL besides the admin and tariff checks; an
            // absent or empty value skips the group.
            builder.addGroup("").add(PreferenceOnlineBookingActivity.defineOrderProcessingDevice(this, inflater));
        }

        // Rows that come back as null, such as autostart where no option exists or notifications
        // below API 33, are still passed to add.
        builder.addGroup("")
                .add(defineContactPermissions())
                .add(definePopupPermission())
                .add(defineNotificationPermission())
                .add(defineAutoStartPermission())
                .add(definePowerSaveMode());

        GoogleCalSetupHelper calendarSetupHelper = new GoogleCalSetupHelper(this);
        builder.addGroup(calendarSetupHelper.defineGoogleSeсtion(inflater));

        // The drive helper is created only here, so without this section driveSetupHelper stays
        // null for the life of the screen.
        if (PaymentLogic.canUseBusiness(null) && SettingsServices.getBool("use_GD", false)) {
            driveSetupHelper = new GoogleDriveSetupHelper(this);
            builder.addGroup(driveSetupHelper.defineGoogleDriveSection(inflater));
        }

        // Attaching to mainLayout and building comes last, after every group has been collected.
        builder.setContainer(mainLayout).build();
    }

    /**
     * Starts checked when the power save state is already acceptable; checking runs the system
     * check only if it is still not acceptable, and unchecking does nothing.
     */
    private View definePowerSaveMode() {
        boolean checked = PhoneUtils.isPowerSaveModeOk(this);
        return addCheckBoxPreference(inflater, getString(R.string.setup_title) + ", " + getString(R.string.battery_optimization),
                "", checked, 0, (CompoundButton buttonView, Boolean isChecked) -> {
                    if (isChecked && !PhoneUtils.isPowerSaveModeOk(this)) {
                        PhoneUtils.checkPowerSaveMode(this);
                    }
                    return true;
                }
        );
    }

       private View defineAutoStartPermission() {
        // Returns null when PhoneUtils reports that no auto-start button can be added.
        if (PhoneUtils.canAddAutoStartupButton()) {
            ViewGroup layout = addButtonPreference(inflater, getString(R.string.autostart));
            layout.setOnClickListener((View view) -> PhoneUtils.addAutoStartup(PreferenceBriefOnReinstallActivity.this));
            return layout;
        }
        return null;
    }

 private View defineNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions get a null row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasPermission = ActivityCompat.checkSelfPermission(PreferenceBriefOnReinstallActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            return addCheckBoxPreference(inflater, getString(R.string.PreferenceNotificationsTitle), null,
                    hasPermission, 0, (CompoundButton buttonView, Boolean isChecked) -> {
                        if (isChecked && ActivityCompat.checkSelfPermission(PreferenceBriefOnReinstallActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // Checking without the permission starts the request and then resets
                            // the box to unchecked right away. The callback ticks it again only
                            // once the grant is confirmed, and that second change passes the
                            // listener because the permission is now present.
                            ensureHavePermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, R.string.permission_for_notifications, 0,
                                    (grant) -> {
                                        if (ActivityCompat.checkSelfPermission(PreferenceBriefOnReinstallActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                            buttonView.setChecked(true);
                                        }
                                    }, null);
                            buttonView.setChecked(false);
                        }
                        return true;
                    });
        } else {
            return null;
        }
    }

    private View definePopupPermission() {
        View result;
        // Counts as granted only when both overlay drawing and the alarm permission are present;
        // for example, overlay allowed but alarm missing gives an unchecked box.
        boolean checked = Settings.canDrawOverlays(this);
        boolean hasAlarmPermission = PhoneUtils.hasAlarmPermission(this);
        checked = checked && hasAlarmPermission;
        result = addCheckBoxPreference(inflater, getString(R.string.alarmclock), null,
                checked, 0, (CompoundButton buttonView, Boolean isChecked) -> {
                    // Exact-time permission is checked first; if it is not available the box is
                    // unchecked and no overlay request is started.
                    if (isChecked && !PhoneUtils.checkExactTimePermission(this)) {
                        buttonView.setChecked(false);
                        return true;
                    }
                    if (isChecked) {
                        // The callback ticks the box when the popup check succeeds; otherwise
                        // onActivityResult sets it from the overlay state when the settings screen
                        // returns.
                        PhoneUtils.checkPermissionForPopup(this, ALLOW_POPUP_CODE, () -> buttonView.setChecked(true), R.string.ask_for_overlay_permission_for_msg);
                    }
                    return true;
                }
        );
        allowPopupView = (ViewGroup) result;
        return result;
    }

    private View defineIsMainDevice() {
        // Checking promotes this device only when it is not main yet, so a repeated check writes
        // nothing.
        allowPopupView = addCheckBoxPreference(
                inflater, getString(R.string.main_device), null,
                DeviceServices.isMainDevice(), 0, (CompoundButton buttonView, Boolean isChecked) -> {
                    // the main device cannot be unchecked here, only another device can take over
                    if (!isChecked && DeviceServices.isMainDevice()) {
                        buttonView.setChecked(true);
                    } else if (isChecked && !DeviceServices.isMainDevice()) {
                        DeviceServices.setThisAsMainDevice();
                    }
                    return true;
                }
        );
        return allowPopupView;
    }

    private View defineContactPermissions() {
        // With IGNORE_GOOGLE_STORE_LIMITS false, only READ_CONTACTS decides; when it is true,
        // READ_CALL_LOG must also be granted, so contacts alone give an unchecked box.
        boolean havePerm = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && (!StoreSpecificParams.IGNORE_GOOGLE_STORE_LIMITS || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        return addCheckBoxPreference(inflater, getString(R.string.permission_see_contacts), null,
                havePerm, 0, (CompoundButton buttonView, Boolean isChecked) -> {
                    // Checking opens the explanation dialog; unchecking requests nothing.
                    if (isChecked) {
                        startAskForPermissions();
                    }
                    return true;
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The checkbox is set from the overlay permission alone, whatever resultCode is.
        if (requestCode == ALLOW_POPUP_CODE) {
            if (allowPopupView != null) {
                CompoundButton checkBox = (CompoundButton) allowPopupView.findViewById(R.id.checkBoxView);
                checkBox.setChecked(Settings.canDrawOverlays(this));
            }
        }
        // Every result, including the popup code, is also forwarded to the drive helper when one
        // exists.
        if (driveSetupHelper != null) {
            driveSetupHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared each time the screen stops, so the stored flag reads false once the first visit
        // has ended.
        ExtendedPreferences.setBool("SHOW_BRF_ON_REINST", false);
    }

    @Override
    protected void onDestroy() {

        if (driveSetupHelper != null) {
            driveSetupHelper.dispose();
        }
        // The static field on the notifications screen is reset to null when this screen is
        // destroyed.
        PreferenceNotificationsActivity.sendSmsFromThisDevice = null;
        super.onDestroy();
    }
}
