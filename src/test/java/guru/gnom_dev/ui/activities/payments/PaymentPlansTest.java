/*
 * Tests the subscription-plan flow on a signed-in account. The general preferences' pay button
 * opens WebViewActivity with the cabinet's options page. ChoosePaymentPlanActivity lists three
 * plans' options, and its pay path leaves the account in trial. A store subscription whose last
 * successful check is two days old ends when the plans screen opens. The plan tests build a bare
 * Activity as host, so the intent started by startGPPaymentWorkflow can be read from it and passed
 * to the plans screen. PaymentLogic's stored status is checked before and after.
 */
package guru.gnom_dev.ui.activities.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;

/**
 * Subscription plans: the account's pay button leads to the plans; the store on this machine owns
 * nothing, so a chosen plan is never paid and a store subscription it no longer confirms ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentPlansTest {

    @Before
    public void newAccount() {
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text contains the given substring;
     * it stops at the first hit. Views that are neither a TextView nor a ViewGroup count as no
     * match.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void payButtonOpensTheAccountsPaymentPage() {
        PreferenceGeneralActivity general = Robolectric.buildActivity(PreferenceGeneralActivity.class).setup().get();
        general.findViewById(R.id.payButton).performClick();
        idle();
        Intent next = shadowOf(general).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The failure message is the extras themselves; they must contain the /Master/Options/
        // path.
        assertTrue(String.valueOf(next.getExtras()), String.valueOf(next.getExtras()).contains("/Master/Options/"));
    }

    @Test
    public void planScreenShowsPlansAndChosenPlanIsNotPaid() {
        // Preconditions: the freshly signed-in account starts in trial with no subscription.
        assertTrue(PaymentLogic.isTrialPeriod());
        assertFalse(PaymentLogic.hasAnySubscription());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChoosePaymentPlanActivity.startGPPaymentWorkflow(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ChoosePaymentPlanActivity plans = Robolectric.buildActivity(ChoosePaymentPlanActivity.class, intent).setup().get();
        idle();

        // The three plans with their options.
        String[] options = plans.getResources().getStringArray(R.array.choose_tarif_options);
        // Expected rows: 2 for the first plan and 6 for the second. The third plan is expected to
        // hold the array length minus 8 (2 + 6); with 14 options, for example, it would hold 6.
        assertEquals(2, ((LinearLayout) plans.findViewById(R.id.calendarOptionsContainer)).getChildCount());
        assertEquals(6, ((LinearLayout) plans.findViewById(R.id.assistOptionsContainer)).getChildCount());
        assertEquals(options.length - 8, ((LinearLayout) plans.findViewById(R.id.expertOptionsContainer)).getChildCount());
        assertTrue(hasText(plans.findViewById(R.id.assistOptionsContainer), options[2]));
        String planTitle = ((TextView) plans.findViewById(R.id.okButtonTitle)).getText().toString();
        assertTrue(planTitle, planTitle.startsWith(plans.getString(R.string.paymentplan)));

        // Pay: the period dialog, then the store, whose purchase flow ends without a purchase.
        plans.findViewById(R.id.okButton).performClick();
        idle();
        Dialog periods = ShadowDialog.getLatestDialog();
        assertNotNull(periods);
        periods.findViewById(R.id.tarifButton1).performClick();
        idle();
        // After the first period is chosen, the newest dialog must not be the "unable to set up
        // payment" one.
        assertFalse(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), plans.getString(R.string.unable_to_setup_payment)));

        assertFalse(plans.isFinishing());
        assertFalse(PaymentLogic.hasAnySubscription());
        // Nothing was bought: the screen stays open, the status code is still 0, and the trial
        // continues.
        assertEquals(0, PaymentLogic.getCurrentPaymentStatus().code);
        assertTrue(PaymentLogic.isTrialPeriod());
    }

    @Test
    public void storeSubscriptionNotConfirmedForADayEndsWhenThePlansOpen() {
        // a store subscription last confirmed two days ago (set here by code: nothing on this machine pays)
        PaymentLogic.PaymentStatus status = PaymentLogic.getCurrentPaymentStatus();
        // The stored status is written directly and saved. Its last successful check is 2 × 24 ×
        // 3600 × 1000 = 172,800,000 ms ago.
        status.code = 999;
        status.moneySource = "g";
        status.activePurchaseId = "specialist_gp_1_month";
        status.lastSuccessCheckTime = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        status.save();
        assertTrue(PaymentLogic.hasAnySubscription());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChoosePaymentPlanActivity.startGPPaymentWorkflow(host);
        // The activity is only set up, not kept; opening it is what runs the subscription check.
        Robolectric.buildActivity(ChoosePaymentPlanActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        idle();

        // the store's inventory holds no purchase: the subscription ends, a payment is demanded
        assertEquals(400, PaymentLogic.getCurrentPaymentStatus().code);
        assertFalse(PaymentLogic.hasAnySubscription());
    }
}
