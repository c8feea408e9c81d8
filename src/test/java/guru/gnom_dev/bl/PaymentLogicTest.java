package guru.gnom_dev.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gnomserver.GnomServer;
import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ui.activities.AuthActivity;

/**
 * The feature gate the screens ask before a business feature: open to every account in its trial,
 * closed to an unpaid account afterwards, with the plan it needs shown to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentLogicTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void freshInstall() {
        ServerAccounts.clearLocalData();
        PaymentLogic.reset();
    }

    @Test
    public void newAccountMayUseBusinessFeaturesInItsTrial() {
        // what registering does: the account starts now
        AccountServices.checkSettings();

        assertTrue(PaymentLogic.isTrialPeriod());
        assertTrue(PaymentLogic.canUseBusiness(null));
        assertTrue(PaymentLogic.canUseEmployees(null));
    }

    @Test
    public void unpaidAccountIsRefusedAfterItsTrial() {
        // the account's start as its settings come from the server: 20 days ago, never paid
        SettingsServices.setLong(SettingsServices.USAGE_START, System.currentTimeMillis() - 20 * DAY);
        AccountServices.checkSettings();
        Activity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();

        assertFalse(PaymentLogic.isTrialPeriod());
        assertFalse(PaymentLogic.canUseBusiness(screen));
        String needed = String.format(screen.getString(R.string.need_xx_tariff),
                PaymentLogic.getTariffName(screen, PaymentLogic.TARIFF_BUSINESS));
        assertEquals(needed, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        assertFalse(PaymentLogic.canUseBasic(null));
    }

    @Test
    public void paidStateOrTrialEndWrittenByADeviceThroughSyncIsNotTaken() throws Exception {
        String email = ServerAccounts.register("owner");
        // the account started 20 days ago: its trial is over
        SettingsServices.setLong(SettingsServices.USAGE_START, System.currentTimeMillis() - 20 * DAY);
        PaymentLogic.defineTrialExpirationDate();
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());
        assertFalse(PaymentLogic.canUseBasic(null));

        // another device of the company writes a paid state and a later trial end through its sync
        ServerAccounts.writeFromOtherDevice(email, "company_settings", new JSONArray()
                .put(new JSONObject().put("id", SettingsServices.TRIAL_EXPIRATION_TIME).put("v", "" + (System.currentTimeMillis() + 365 * DAY)))
                .put(new JSONObject().put("id", SettingsServices.PAYMENT_STATUS).put("v", "{\"c\":999}")));
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());
        PaymentLogic.reset();

        assertFalse(PaymentLogic.canUseBasic(null));
        assertFalse(PaymentLogic.hasAnySubscription());
        String stored = GnomServer.getRows(email, "company_settings").toString();
        assertFalse(stored, stored.contains(SettingsServices.TRIAL_EXPIRATION_TIME) || stored.contains(SettingsServices.PAYMENT_STATUS));
    }
}
