package guru.gnom_dev.ui.activities.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.WebViewActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;

import java.nio.charset.StandardCharsets;

/**
 * The Google payment screen opened from the web cabinet's payment link: it shows the link's
 * tariff, pack and price; there is no store on this machine, so paying ends in the "unable to set
 * up the payment" dialog and the account stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentViaGoogleActivityTest {

    @Before
    public void newAccount() {
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cabinet's page asks its WebView for the payment link; the screen it leads to. */
    private static PaymentViaGoogleActivity followPaymentLink(WebViewActivity cabinet, String tariffJson) {
        WebView web = cabinet.findViewById(R.id.mainWebView);
        String data = Uri.encode(Base64.encodeToString(tariffJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                GnomApi.getEndPoint() + cabinet.getString(R.string.locale) + "/Payment/PayGoogle?tuntil=0&data=" + data);
        Intent intent = shadowOf(cabinet).getNextStartedActivity();
        assertEquals(PaymentViaGoogleActivity.class.getName(), intent.getComponent().getClassName());
        PaymentViaGoogleActivity screen = Robolectric.buildActivity(PaymentViaGoogleActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static Dialog unableToPayDialog(PaymentViaGoogleActivity screen) {
        String unable = screen.getString(R.string.unable_to_setup_payment);
        return ShownTexts.latestShowing(d -> ShownTexts.find(d.getWindow().getDecorView(), unable) != null);
    }

    private static String text(PaymentViaGoogleActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void cabinetLinkShowsPackAndPriceAndPayEndsUnableToPay() {
        PreferenceGeneralActivity general = Robolectric.buildActivity(PreferenceGeneralActivity.class).setup().get();
        general.findViewById(R.id.payButton).performClick();
        idle();
        WebViewActivity cabinet = Robolectric.buildActivity(WebViewActivity.class, shadowOf(general).getNextStartedActivity()).setup().get();

        // 10 a month in dollars: 39 buys more than 3 months at 9.5, the first pack with a discount
        PaymentViaGoogleActivity usd = followPaymentLink(cabinet, "{\"fs\":[{\"n\":\"Online booking\"}],\"f\":{\"c\":\"USD\",\"v\":1},\"t\":10}");
        assertEquals("• Online booking", text(usd, R.id.tarifTextView));
        assertEquals("$ 39.0", text(usd, R.id.productTextView));
        assertTrue(text(usd, R.id.tarifDescTextView), text(usd, R.id.tarifDescTextView).contains("$ 9.5"));

        // No store here: the billing setup does not end OK, and the screen says so; so does paying.
        Dialog setupFailed = unableToPayDialog(usd);
        assertNotNull(setupFailed);
        setupFailed.findViewById(R.id.positiveButton).performClick();
        idle();
        assertFalse(setupFailed.isShowing());
        usd.findViewById(R.id.paymentButton).performClick();
        idle();
        assertNotNull(unableToPayDialog(usd));
        assertFalse(PaymentLogic.hasAnySubscription());
        assertEquals(0, PaymentLogic.getCurrentPaymentStatus().code);
        assertTrue(PaymentLogic.isTrialPeriod());

        // 700 a month in roubles: 4990 buys more than 3 months at 665, the first pack with a discount
        PaymentViaGoogleActivity rub = followPaymentLink(cabinet, "{\"fs\":[\"Calendar\"],\"f\":{\"c\":\"RUB\",\"v\":1},\"t\":700}");
        assertEquals("4990.0 Руб.", text(rub, R.id.productTextView));
    }

    @Test
    public void backOnAnotherCabinetPageReturnsToThePageBefore() {
        PreferenceGeneralActivity general = Robolectric.buildActivity(PreferenceGeneralActivity.class).setup().get();
        general.findViewById(R.id.payButton).performClick();
        idle();
        WebViewActivity cabinet = Robolectric.buildActivity(WebViewActivity.class, shadowOf(general).getNextStartedActivity()).setup().get();
        WebView web = cabinet.findViewById(R.id.mainWebView);
        String first = shadowOf(web).getLastLoadedUrl();

        String next = GnomApi.getEndPoint() + cabinet.getString(R.string.locale) + "/Cabinet/Tariffs";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        assertEquals(next, shadowOf(web).getLastLoadedUrl());

        cabinet.onBackPressed();
        idle();
        assertFalse(cabinet.isFinishing());
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
    }
}
