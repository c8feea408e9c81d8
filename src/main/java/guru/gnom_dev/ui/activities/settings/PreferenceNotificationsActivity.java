/*
 * Builds the client-messages settings screen: button rows that open sub-screens, an optional
 * checkbox that makes this device the message sender, and rows for autostart and battery
 * optimisation. The static define helpers take any PreferenceBaseActivity and an inflater, so
 * other settings screens can build the same rows. Each helper returns a view, or null, that
 * fillWithContent adds to a SettingsBuilder group. Nothing is shown until build() attaches the
 * groups to mainLayout. setDefaults and checkContactPermissionForMessenger work without an
 * instance of this screen.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

import rx.functions.Action1;

/**
 * Messages to clients: channels (SMS, messengers and bots), templates, default reminders, the
 * device that sends them and the phone permissions sending needs.
 */
public class PreferenceNotificationsActivity extends PreferenceBaseActivity {

    /**
     * The "send from this device" choice made on this screen; null when not chosen here.
     */
    public static Boolean sendSmsFromThisDevice;

    /**
     * Assigned at the start of fillWithContent, before any defineScreen call; defineScreen reads
     * it, so calling defineScreen earlier would hand addButtonPreference a null inflater.
     */
    private LayoutInflater inflater;

    /**
     * Written once for a new account; values already stored are kept.
     */
    public static void setDefaults() {
        // Asking with a null default separates a key that has no stored value from one already
        // holding a value, so an existing 0 or false is left unchanged.
        if (SettingsServices.get("msg_pipes", null) == null)
            SettingsServices.setInt("msg_pipes", 1);
        if (SettingsServices.get("ntf_for_msg", null) == null)
            SettingsServices.setBool("ntf_for_msg", true);
    }

    /**
     * Gives "<auto messages label>: <messengers>", for example "Auto messages: Telegram"; an empty
     * messenger text still leaves the label followed by ": ".
     */
    public static String getAutoMessengersSubtitle(Context context) {
        String messengers = MessageServices.getAutoMessengersText(SettingsServices.getBool("m_fmanual", false));
        return context.getString(R.string.auto_messages) + ": " + messengers;
    }

    /**
     * Saving a client to the phone book, which a messenger needs to find it, takes WRITE_CONTACTS.
     * Returns true when it is granted; otherwise asks for it (onGranted runs after a grant).
     */
    public static boolean checkContactPermissionForMessenger(Activity activity, String messengerName, Action1<Object> onGranted) {
        // When the permission is already granted, nothing is tracked and nothing is asked.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            return true;
        // Records the missing permission together with the messenger name before any request is
        // made.
        TrackUtils.onAction(activity, "NoContactPermission", "m", messengerName);
        // Only a GnomActivityBase can start the request; for any other activity nothing is asked
        // and onGranted never runs.
        if (activity instanceof GnomActivityBase) {
            ((GnomActivityBase) activity).ensureHavePermission(new String[]{Manifest.permission.WRITE_CONTACTS},
                    R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, onGranted);
        }
        // False even when a request has just started, so callers must continue from onGranted
        // rather than from this return value.
        return false;
    }

    public static View defineAutostart(PreferenceBaseActivity activity, LayoutInflater inflater) {
        // Returns null on phones where no autostart button can be added, and that null goes
        // straight into the builder's add.
        if (!PhoneUtils.canAddAutoStartupButton())
            return null;
        ViewGroup layout = activity.addButtonPreference(inflater, activity.getString(R.string.autostart));
        layout.setOnClickListener(view -> PhoneUtils.addAutoStartup(activity));
        return layout;
    }

    public static View definePowerSave(PreferenceBaseActivity activity, LayoutInflater inflater) {
        // The initial tick reflects the power-save state at the moment the row is built.
        boolean checked = PhoneUtils.isPowerSaveModeOk(activity);
        return addCheckBoxPreference(activity, inflater, activity.getString(R.string.setup_title) + ", " + activity.getString(R.string.battery_optimization),
                "", checked, 0, null, (CompoundButton buttonView, Boolean isChecked) -> {
                    // Only a switch to checked while the state is not ok opens the system check;
                    // unchecking does nothing, and the listener returns true either way.
                    if (isChecked && !PhoneUtils.isPowerSaveModeOk(activity))
                        PhoneUtils.checkPowerSaveMode(activity);
                    return true;
                });
    }

    /**
     * Makes this device (deviceId) the one that sends the automatic messages ("autosms_device").
     */
    public static View defineDeviceToSendMessages(PreferenceBaseActivity activity, LayoutInflater inflater, String deviceId) {
        String savedDevice = SettingsServices.get("autosms_device", null);
        // Checked only when the stored sender id equals this device's id; a null device id always
        // shows unchecked.
        boolean thisDevice = deviceId != null && deviceId.equals(savedDevice);
        return addCheckBoxPreference(activity, inflater, activity.getString(R.string.send_from_this_device),
                "", thisDevice, 0, activity.getString(R.string.help_pref_send_device), (CompoundButton buttonView, Boolean isChecked) -> {
                    // Without a device id the listener returns false and stores nothing.
                    if (deviceId == null)
                        return false;
                    sendSmsFromThisDevice = isChecked;
                    // Unchecking stores "-1" instead of removing the key, so afterwards no device
                    // matches the stored sender.
                    SettingsServices.set("autosms_device", isChecked ? deviceId : "-1");
                    // Reset to 0 on every toggle, both on and off.
                    ExtendedPreferences.putInt("LAST_DATE_ENTITY_SYNCH", 0);
                    TrackUtils.onAction(activity, "SetDevice", "type", isChecked ? "thisOn" : "thisOff");
                    return true;
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.client_messages);
        setShowcaseHelper(new PreferenceNotificationsActivityShowcaseHelper());
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        inflater = LayoutInflater.from(this);
        SettingsBuilder builder = new SettingsBuilder(this);
        // Read once, when the content is built.
        boolean isAdmin = ChildAccountEntity.getCurrent().isAdmin();

        // An empty messenger text becomes a null subtitle, not an empty string.
        String messengers = MessageServices.getAutoMessengersText(SettingsServices.getBool("m_fmanual", false));
        builder.addGroup(getString(R.string.auto_messages))
                .add(defineScreen("SMS", null, PreferenceNotificationsSmsActivity.class))
                .add(defineScreen(getString(R.string.auto_messages), TextUtils.isEmpty(messengers) ? null : messengers, PreferenceNotificationsBotsActivity.class));

        builder.addGroup(getString(R.string.client_messages))
                .add(defineScreen(getString(R.string.PreferenceNotificationsTitle), null, PreferenceDefaultNotificationListActivity.class))
                .add(defineScreen(getString(R.string.event_template), null, PreferenceNotificationTemplatesActivity.class))
                .add(defineScreen(getString(R.string.setup_title), null, PreferenceNotificationSystemTemplatesActivity.class))
                .add(defineScreen(getString(R.string.setup_title) + "...", null, PreferenceNotificationsAdvancedActivity.class));

        // The sender-device group exists only for admins and only when messages can be sent at
        // all; otherwise the whole group is left out.
        if (isAdmin && MessageServices.canSendMessages()) {
            builder.addGroup("")
                    .add(defineDeviceToSendMessages(this, inflater, DeviceServices.getDeviceId()));
        }
        builder.addGroup(getString(R.string.app_permissions))
                .add(defineAutostart(this, inflater))
                .add(definePowerSave(this, inflater));

        // The rows only appear on screen after build() places the groups into mainLayout.
        builder.setContainer(mainLayout).build();
    }

    /**
     * Each button row opens the given screen class; it needs the inflater field already set.
     */
    private View defineScreen(String title, String subtitle, Class<?> screen) {
        ViewGroup layout = addButtonPreference(inflater, title, subtitle, 0);
        // A new Intent is made on each click, so repeated taps start the screen again.
        layout.setOnClickListener(v -> startActivity(new Intent(this, screen)));
        return layout;
    }
}
