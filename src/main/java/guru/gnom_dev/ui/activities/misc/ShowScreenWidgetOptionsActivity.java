/*
 * Dialog-style activity that asks how the app should open on a phone call, showing a sample call
 * overlay (an animated wave, a client name and sample info) above up to five option buttons.
 * Labels come from a string array, and each button's tag is its index, which becomes the saved
 * mode "prefs_open_app_type". processResult saves the mode, asks for overlay permission and
 * finishes with RESULT_OK, or finishes with RESULT_CANCELED when caller-info is missing for modes
 * below NO. onActivityResult falls back to the NO mode if the permission was refused.
 */
package guru.gnom_dev.ui.activities.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.phone.PhoneCallService;

import java.util.List;

public class ShowScreenWidgetOptionsActivity extends Activity {
    /**
     * Request code passed to the overlay permission request and matched in onActivityResult.
     */
    private static final int SETUP_OVERLAY = 10;
    @BindView(R.id.titleTextView)
    TextView titleTextView;
    @BindView(R.id.messageTextView)
    TextView messageTextView;

    @BindView(R.id.parentPanel)
    LinearLayout parentPanel;
    @BindView(R.id.option0Button)
    Button option0Button;
    @BindView(R.id.option1Button)
    Button option1Button;
    @BindView(R.id.option2Button)
    Button option2Button;
    @BindView(R.id.option3Button)
    Button option3Button;
    @BindView(R.id.option4Button)
    Button option4Button;

    private ImageView waveAnimation;
    /**
     * Defaults to true when the extra is absent; when false, the message adds a note that the
     * choice can be changed in settings.
     */
    private boolean fromSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ThemeManager(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog does not close it, so the activity only ends through an option.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_choose_startbtn_options);

        ButterKnife.bind(this);

        fromSettings = getIntent().getBooleanExtra("fromSettings", true);

        titleTextView.setText(R.string.attention);
        messageTextView.setText(getString(R.string.choose_startbtn_options_text) + (fromSettings ? "" : getString(R.string.can_change_in_settings_addon)));

        waveAnimation = findViewById(R.id.waveAnimationView);
        // This local shadows the field; this.waveAnimation below is the ImageView that the
        // animation starts on.
        Animation waveAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_launch_wave_to_right);
        this.waveAnimation.startAnimation(waveAnimation);

        ((ViewGroup) findViewById(R.id.infoLinearLayout)).setVisibility(View.VISIBLE);
        TextView nameTextView = findViewById(R.id.nameTextView);
        nameTextView.setVisibility(View.VISIBLE);
        String name = getString(R.string.overlay_example_name);

        // The name falls back in order: the client from the last call, then the first stored
        // client if that name is the unknown-client string, then the sample name when no clients
        // are stored.
        ClientSynchEntity lastCallClient = ClientServices.getClientByLastCallPhone();
        if (lastCallClient != null) name = lastCallClient.getName(this);
        if (getString(R.string.client_name_unknown).equals(name)) {
            List<ClientSynchEntity> clients = ClientsDA.getInstance().getAll();
            if (clients.size() > 0) name = clients.get(0).getName(this);
            else name = getString(R.string.overlay_example_name);
        }

        nameTextView.setText(name);

        View infoPanel = findViewById(R.id.clientInfoPanel);
        infoPanel.setVisibility(View.VISIBLE);
        TextView infoTextView = findViewById(R.id.clientInfoView);
        infoTextView.setText(R.string.overlay_example_client);

        // The loop below indexes this array by the length of the string array, so that array must
        // have at most five entries; buttons past its length are not set up here.
        Button[] optionButtons = new Button[]{option0Button, option1Button, option2Button, option3Button, option4Button};

        View.OnClickListener onClickListener = (view) -> {
            int newMode = (Integer) view.getTag();
            // For modes 0 and 1, if canUseBusiness(null) is false, the click only calls
            // canUseBusiness(this), and nothing is saved or finished.
            if (newMode < 2 && !PaymentLogic.canUseBusiness(null))
                PaymentLogic.canUseBusiness(this);
            else {
                processResult(newMode);
                // Resets the stored overlay vertical offset after a choice has been processed.
                ExtendedPreferences.setInt("Overlay_OffsetY", 0);
            }
        };

        String[] items = getResources().getStringArray(R.array.frame_fastbooking_start_on_call);
        for (int i = 0; i < items.length; i++) {
            optionButtons[i].setText(items[i]);
            optionButtons[i].setTag(i);
            optionButtons[i].setVisibility(View.VISIBLE);
            optionButtons[i].setOnClickListener(onClickListener);
        }
    }

    private void processResult(int newMode) {
        // The YES and CLIENTS modes also need caller-info installed. Otherwise the result is RESULT_CANCELED
        // and nothing is saved.
        if (newMode < PhoneCallService.PREFERENCE_OPT_OPEN_ON_CALL_NO && !StoreSpecificUtils.isCallerInfoInstalled()) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        } else {
            // The mode is saved before the overlay permission is requested. This activity then
            // finishes with RESULT_OK, straight away for the NO mode or if the permission is already
            // granted, otherwise once the permission screen returns.
            SettingsServices.setInt("prefs_open_app_type", newMode);

            ExtendedPreferences.setBool("PhoneCallService.SHOW_OVERLAY_DEFINED", true);
            // Uses SETUP_OVERLAY so that the result of any permission screen comes back to
            // onActivityResult.
            PhoneUtils.checkPermissionForPopup(this, SETUP_OVERLAY, null, R.string.ask_for_overlay_permission);
            // Set before any wait, so a later finish from onActivityResult also returns RESULT_OK,
            // even when the permission was refused and the mode fell back to NO.
            setResult(RESULT_OK, getIntent());
            if (newMode == PhoneCallService.PREFERENCE_OPT_OPEN_ON_CALL_NO || Settings.canDrawOverlays(this))
                finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, and the activity stays open.
        if (requestCode == SETUP_OVERLAY) {
            // Without overlay permission, the stored mode falls back to the NO mode.
            if (!Settings.canDrawOverlays(this)) {
                TrackUtils.onAction(this, "SetLaunchPanelPermissionFailed");
                SettingsServices.setInt("prefs_open_app_type", PhoneCallService.PREFERENCE_OPT_OPEN_ON_CALL_NO);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the wave animation and drops the view reference before the listeners under
        // parentPanel are removed.
        if (waveAnimation != null) {
            waveAnimation.clearAnimation();
            waveAnimation = null;
        }
        GUIUtils.removeAllListeners(parentPanel);
        super.onDestroy();
    }
}
