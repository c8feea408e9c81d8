/*
 * Shows a dialog-style screen where the user picks how the app should open on a phone call, with a
 * mock client card as a preview and one button per choice. onCreate fills the preview and wires
 * each button to processResult with its index. processResult stores the choice, asks for the
 * overlay permission, and then either finishes at once or waits for onActivityResult.
 * onActivityResult replaces the stored choice when the permission is still missing, and onDestroy
 * stops the preview animation and detaches listeners. The fromSettings extra, read once in
 * onCreate, changes the message text and the tracking label.
 */
package guru.gnom_dev.ui.activities.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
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
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.phone.PhoneCallService;

public class ChooseShowStartButtonActivity extends Activity {
    /**
     * Request code passed with the permission check; onActivityResult only acts on results that
     * carry this value.
     */
    private static final int SETUP_OVERLAY = 10;
    /**
     * True unless the launching intent sets the extra to false; processResult uses it for the
     * tracking suffix.
     */
    private boolean fromSettings;
    @BindView(R.id.titleTextView)
    TextView titleTextView;
    @BindView(R.id.messageTextView)
    TextView messageTextView;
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
    @BindView(R.id.parentPanel)
    LinearLayout parentPanel;
    
    private ImageView waveAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features have to be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog cannot dismiss it, so the user has to make a choice.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_choose_startbtn_options);
        ButterKnife.bind(this);
        // A missing extra counts as opened from settings, so the settings hint is appended only
        // when the caller passes false.
        fromSettings = getIntent().getBooleanExtra("fromSettings", true);
        titleTextView.setText(R.string.attention);
        messageTextView.setText(getString(R.string.choose_startbtn_options_text) + (fromSettings ? "" : getString(R.string.can_change_in_settings_addon)));
            waveAnimation = (ImageView) findViewById(R.id.waveAnimationView);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_launch_wave_to_right);
            waveAnimation.startAnimation(slide);
            ((LinearLayout) findViewById(R.id.infoLinearLayout)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.infoDateLayout)).setVisibility(View.VISIBLE);
            TextView infoTextView = (TextView) findViewById(R.id.infoTextView);
            infoTextView.setVisibility(View.VISIBLE);
            String clientName = getString(R.string.overlay_example_name);
            // The preview uses the client behind the last call when one is found; otherwise it
            // keeps the example name.
            ClientSynchEntity fromPhoneMap = ClientServices.getClientByLastCallPhone();
            if (fromPhoneMap != null) {
                clientName = fromPhoneMap.getName(this);
            }
            // A client whose name resolves to the unknown-name text also gets the example name, so
            // the preview never shows that placeholder.
            if (getString(R.string.client_name_unknown).equals(clientName))
                clientName = getString(R.string.overlay_example_name);
            infoTextView.setText(clientName);
            TextView infoDateView = (TextView) findViewById(R.id.infoDateView);
            infoDateView.setVisibility(View.VISIBLE);
            // example booking shown one day ahead
            String dateStr = DateUtils.toShortDateTimeWithToday(this, System.currentTimeMillis() + 86400000L);
            infoDateView.setText(dateStr);

            TextView infoServicesView = (TextView) findViewById(R.id.infoServicesView);
            infoServicesView.setVisibility(View.VISIBLE);
            infoServicesView.setText(R.string.overlay_example_description);
            
            findViewById(R.id.clientInfoPanel).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.clientInfoView)).setText(R.string.overlay_example_client);

            // Button i maps to choice i. The string array may have at most five items, or
            // buttons[i] goes out of bounds. Buttons past the array length keep the visibility set
            // in the layout.
            Button[] buttons = {option0Button, option1Button, option2Button, option3Button, option4Button};
            View.OnClickListener onClickListener = view -> {
                // The tag set in the loop is the item's index, so the stored preference value is
                // the position in the string array.
                int position = (int) view.getTag();
                processResult(position);
                // Runs after processResult, which may have called finish(). That does not stop
                // this line, so the saved offset is still reset to 0.
                ExtendedPreferences.setInt("Overlay_OffsetY", 0);
            };
            String[] itemsArray = getResources().getStringArray(R.array.frame_fastbooking_start_on_call);
            for (int i = 0; i < itemsArray.length; i++) {
                buttons[i].setText(itemsArray[i]);
                buttons[i].setTag(i);
                buttons[i].setVisibility(View.VISIBLE);
                buttons[i].setOnClickListener(onClickListener);
            }
    }

    private void processResult(int position) {
        // Stores the chosen index as the open mode and records that a choice has been made.
        SettingsServices.setInt("prefs_open_app_type", position);
        ExtendedPreferences.setBool("PhoneCallService.SHOW_OVERLAY_DEFINED", true);
        // The tracking value is the index plus an S when opened from settings; for example, choice
        // 3 from settings sends 3S.
        TrackUtils.onAction(this, "SetLaunchPanel", "val", position + (fromSettings ? "S" : ""));
        // Uses SETUP_OVERLAY as the request code, which is the value onActivityResult matches.
        PhoneUtils.checkPermissionForPopup(this, SETUP_OVERLAY, null, R.string.ask_for_overlay_permission);
        // Hands the launching intent back unchanged as the OK result. Without the permission,
        // any choice but 2 waits for the permission screen's result.
        setResult(Activity.RESULT_OK, getIntent());
        // Choice 2 finishes without the permission; when the permission is already granted, every
        // choice finishes here.
        if (position == 2 || Settings.canDrawOverlays(this))
            finish();
    }

    //region ==onActivityResult==
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Without overlay permission the stored choice is replaced with the NO mode, whatever the user
            // picked.
            case SETUP_OVERLAY: {
                if (!Settings.canDrawOverlays(this)) {
                    TrackUtils.onAction(this, "SetLaunchPanelPermissionFailed");
                    SettingsServices.setInt("prefs_open_app_type", PhoneCallService.PREFERENCE_OPT_OPEN_ON_CALL_NO);
                }
                finish();
                break;
            }
        }
    }
    //endregion

    //region ==Base==
    @Override
    protected void onDestroy() {
        // Clears the running slide animation before the reference is dropped, so the view is not
        // left animating.
        if (waveAnimation != null) {
            waveAnimation.clearAnimation();
            waveAnimation = null;
        }
        // Listener cleanup runs before super.onDestroy, while parentPanel is still bound.
        GUIUtils.removeAllListeners(parentPanel);
        super.onDestroy();
    }
    //endregion
}
