package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpHelperBase;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.ChangePassActivity;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarOkActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.List;

/**
 * The account: the owner's name, address and phone (edited in
 * PreferenceGeneralEditContactDialogFragment), e-mail, tariff, the main device, the server, the
 * devices list and password/cookies/account actions.
 */
public class PreferenceGeneralActivity extends GnomActionBarOkActivity {

    View editContactButton;
    TextView emailTextView;
    TextView nameTextView;
    TextView addressTextView;
    TextView phoneTextView;
    TextView phoneSubtitleTextView;
    TextView tariffTextView;
    SwitchCompat isMainDeviceCheckbox;
    TextView tariffSubtitleTextView;
    ImageView nameAlarmImageView;
    ImageView addressAlarmImageView;
    ViewGroup confirmCodeLayout;
    View confirmButton;
    EditText confirmCodeEditText;
    ImageView phoneAlarmImageView;
    ImageView phoneConfirmedImageView;
    ImageView tariffAlarmImageView;
    TextView serverTitle;
    View changeServerButton;
    View removeAccountButton;
    View showDevicesButton;

    private boolean filling;

    private static final java.util.Map<String, String> COUNTRY_PHONE_CODES = new java.util.HashMap<>();

    static {
        String[] pairs = {"ru", "7", "kz", "7", "by", "375", "ua", "380", "uz", "998", "kg", "996", "am", "374",
                "ge", "995", "az", "994", "md", "373", "tj", "992", "lv", "371", "lt", "370", "ee", "372",
                "us", "1", "ca", "1", "gb", "44", "de", "49", "fr", "33", "it", "39", "es", "34", "pl", "48",
                "il", "972", "tr", "90", "cy", "357", "rs", "381", "cz", "420", "fi", "358"};
        for (int i = 0; i < pairs.length; i += 2)
            COUNTRY_PHONE_CODES.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Stores the phone prefix of the SIM's (or locale's) country, e.g. "+7" for "ru".
     */
    public static void defineDefaultPhonePrefix(Activity activity) {
        String prefix = "";
        try {
            String iso = PhoneUtils.getCurrentCountryIso();
            if (!TextUtils.isEmpty(iso)) {
                String code = COUNTRY_PHONE_CODES.get(iso.toLowerCase());
                if (code != null)
                    prefix = "+" + code;
            }
        } catch (Throwable e) {
            TrackUtils.onAction(activity, "PhonePrefixError", "e", String.valueOf(e.getMessage()));
        }
        SettingsServices.set(SettingsServices.PHONE_PREFIX, prefix);
    }

    public static void openPaymentPage(Activity activity) {
        PaymentLogic.startPaymentWorkflow(activity, null);
    }

    /**
     * The web cabinet of the account on the server's site.
     */
    public static void openWebCabinet(Activity activity) {
        WebViewActivity.start(activity, GnomApi.getWebPoint() + activity.getString(R.string.locale) + "/Master/Options/", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        setTitle(R.string.activity_about_title);
        fillForm();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainActionButton);
    }

    private void fillForm() {
        filling = true;
        String name = SettingsServices.get("display_name", "");
        String address = SettingsServices.get("address", "");
        String phone = SettingsServices.get("phone", "");
        setText(nameTextView, name);
        setText(addressTextView, address);
        setText(phoneTextView, phone);
        setText(emailTextView, FileStoredSettings.get("__USER_NAME__", ""));
        setVisible(nameAlarmImageView, TextUtils.isEmpty(name));
        setVisible(addressAlarmImageView, TextUtils.isEmpty(address));
        setVisible(phoneAlarmImageView, TextUtils.isEmpty(phone));
        boolean confirmed = AccountServices.isProfileConfirmed();
        setVisible(phoneConfirmedImageView, confirmed);
        setText(phoneSubtitleTextView, confirmed ? "" : getString(R.string.confirm));
        setVisible(confirmCodeLayout, false);

        PaymentLogic.PaymentStatus status = PaymentLogic.getCurrentPaymentStatus();
        setText(tariffTextView, ExtendedPreferences.get("CURRENT_TARIF", ""));
        long paidUntil = PaymentLogic.getSubscriptionPaidUntil();
        setText(tariffSubtitleTextView, paidUntil > 0 && paidUntil != Long.MAX_VALUE ? DateUtils.toDateString(paidUntil) : "");
        setVisible(tariffAlarmImageView, !status.canWork());

        if (isMainDeviceCheckbox != null)
            isMainDeviceCheckbox.setChecked(DeviceServices.isMainDevice());
        setText(serverTitle, GnomApi.getEndPoint());
        boolean isRoot = ChildAccountEntity.getCurrent().isRootAdmin();
        setVisible(removeAccountButton, isRoot);
        setVisible(changeServerButton, isRoot);
        filling = false;
    }

    private static void setText(TextView view, String text) {
        if (view != null)
            view.setText(text);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onEditContactButtonClick(View view) {
        PreferenceGeneralEditContactDialogFragment.newInstance(SettingsServices.get("display_name", ""),
                SettingsServices.get("address", ""), SettingsServices.get("phone", ""))
                .show(getSupportFragmentManager(), "contact");
    }

    /**
     * Called by PreferenceGeneralEditContactDialogFragment with the edited values.
     */
    public void onContactDataChanged(String name, String address, String phone) {
        boolean phoneChanged = !TextUtils.equals(phone, SettingsServices.get("phone", ""));
        SettingsServices.set("display_name", name);
        SettingsServices.set("address", address);
        SettingsServices.set("phone", phone);
        if (phoneChanged)
            SettingsServices.set("phone_confirmed", "");
        TrackUtils.onAction(this, "ContactChanged");
        setResult(RESULT_OK);
        fillForm();
    }

    public void onMainDeviceCheckedChanged(CompoundButton view, boolean checked) {
        if (filling || !checked)
            return;
        DeviceServices.setThisAsMainDevice();
        DeviceServices.reset();
        TrackUtils.onAction(this, "SetMainDevice");
    }

    public void onConfirmPhoneButtonClick(View view) {
        AccountServices.ensureProfileConfirmed(this);
    }

    public void onChangeServerClick() {
        List<String> servers = AccountServices.defineServerList();
        int[] checked = {Math.max(0, servers.indexOf(GnomApi.getEndPoint()))};
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(servers.toArray(new String[0]), checked[0], (dialog, item) -> checked[0] = item)
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    SettingsServices.set("server", servers.get(checked[0]));
                    setText(serverTitle, GnomApi.getEndPoint());
                })
                .show();
    }

    public void onRemoveAccountButtonClick() {
        new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.yes}, getString(R.string.ensure_data_delete_message), new DialogListener() {
            @Override
            public void onPositiveClick(Object data) {
                TrackUtils.onAction(PreferenceGeneralActivity.this, "RemoveAccount");
                AccountServices.logout();
                finishAffinity();
            }
        }, true);
    }

    public void onShowDevicesButtonClick() {
        Intent intent = new Intent(this, PlainListActivity.class);
        intent.putExtra("kind", PlainListActivity.KIND_DEVICES_LIST);
        startActivity(intent);
    }

    public void onPayButtonClick() {
        openPaymentPage(this);
    }

    public void onTariffDescriptionButtonClick() {
        new UserDialog().setShowImage(false).setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_HI, getString(R.string.choose_payment_plan_text), null, false);
    }

    public void onRestoreButtonClick() {
        startActivity(new Intent(this, ChangePassActivity.class));
    }

    public void onClearCookiesButtonClick() {
        HttpHelperBase.clearCookies("FromSettings");
        GUIUtils.makeSnack(this, R.string.operation_succeed, 0);
    }

    public void onGotoWebButtonClick() {
        openWebCabinet(this);
    }

    @Override
    public void saveData() {
        setResult(RESULT_OK);
        finish();
    }
}
