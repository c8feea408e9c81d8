/*
 * Launcher routing screen: it applies the theme and splash screen, refreshes push and API setup
 * when launched without extras, and repairs an inconsistent login flag. It then opens either the
 * main screen or the auth screen and closes itself. If anything throws, the exception is saved
 * through ErrorServices and the activity stays open without routing.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import guru.gnom_dev.PushMessagingService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpHelperBase;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.network.DataSynchService;

public class StartGnomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ThemeManager(this);
        // The splash screen is installed before super.onCreate, as the androidx splash screen
        // library requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        try {

            // Only a launch without extras resets the API parameters and requests a push token.
            // Launches that carry extras, such as openDay, skip this step.
            if (this.getIntent().getExtras() == null) {
                PhoneUtils.resetGnomApiParams();
                PushMessagingService.obtainToken(this);
            }

             // A user marked logged in while ACCOUNT_STATE is still ACCOUNT_STATE_NONE is treated
             // as stale. The state is set to 3 and the logged-in flag is cleared, and both writes
             // happen before checkCurrentAuth runs.
             boolean needResetData = ExtendedPreferences.getBool("__USER_IS_LOGGEDIN__") &&
                     ExtendedPreferences.getInt("ACCOUNT_STATE", 0) == ExtendedPreferences.ACCOUNT_STATE_NONE ;

            if (needResetData) {
                ExtendedPreferences.setInt("ACCOUNT_STATE", 3);
                ExtendedPreferences.setBool("__USER_IS_LOGGEDIN__", false);
            }

            if (AccountUtils.checkCurrentAuth()) {

                ExtendedPreferences.setLong("LAST_MAIN_ACTIVITY_USAGE", 0);
                startMainActivity();
            } else {

                Log.d("GNOM_AUTH_CHECK", ExtendedPreferences.getInt("ACCOUNT_STATE", 0) + ":" + HttpHelperBase.hasCookie() + ":" + ExtendedPreferences.getBool("first_dataload_done", false));
                startActivity(new Intent(this, AuthActivity.class));
            }
            finish();
        } catch (Exception e) {
            ErrorServices.save(e);
            e.printStackTrace();
        }
    }

    private void startMainActivity() {
        try {
            DataSynchService.start(this, true);
            Intent intent = new Intent(this, MainActivity.class);
            // openDay is forwarded only when it is positive. A missing extra reads as 0 and is
            // dropped.
            long openDay = this.getIntent().getLongExtra("openDay", 0);
            if(openDay > 0)
                intent.putExtra("openDay", openDay);
            this.startActivity(intent);
            setResult(RESULT_OK, intent);
            TrackUtils.onApplicationStarted();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }
}
