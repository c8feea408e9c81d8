package guru.gnom_dev.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
}
