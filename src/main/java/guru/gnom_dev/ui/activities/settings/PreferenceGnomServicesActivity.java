/*
 * Shows the status of a companion app whose package id arrives in the "app_url" intent extra, and
 * offers to install or update it from Google Play. onCreate finds the app's display name,
 * installed version and install state. If the app is missing it shows an install prompt; if the
 * state is 2 it shows a renewal prompt and relabels the button "update". Otherwise, when the
 * installed version is below a hard-coded minimum, it opens the store at once. The install button
 * opens the store page and closes the screen as cancelled. The options menu offers feedback.
 */
package guru.gnom_dev.ui.activities.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;

public class PreferenceGnomServicesActivity extends GnomActionBarActivity {
    @BindView(R.id.infoTextView)
    TextView infoTextView;

    /**
     * The value of this extra is a package id that getAppName, getInstalledState and
     * getAvailableVersion compare against.
     */
    public static final String APP_URL_PARAM = "app_url";


    private String applicationUrl;
    /**
     * 2 selects the renewal prompt; ids that are not recognised give 1.
     */
    private int isGnomApiInstalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gnomservices);
        applicationUrl = getIntent().getStringExtra(APP_URL_PARAM);

        String name = getAppName(applicationUrl);
        setTitle(name);
        // -1 is passed as the fallback and is tested below as meaning not installed.
        long application_installed_version = PhoneUtils.getAppVersion(this, applicationUrl, -1);

        isGnomApiInstalled = getInstalledState(applicationUrl);
        View installButton = findViewById(R.id.installButton);
        TextView installTextView = findViewById(R.id.installTextView);
        installTextView.setText(R.string.install);
        // The "fromGP" tag is what lets onInstallButtonClick act, both for a tap and for the
        // direct call further down.
        installButton.setTag("fromGP");

        if (application_installed_version == -1) {
            final String text = String.format(getString(R.string.sms_permission_problem_ask_install), name);
            // Newlines become <br/> because Html.fromHtml treats them as plain whitespace; the
            // renewal text skips this step.
            final String html = text.replaceAll("\n", "<br/>");
            final Spanned spanned = Html.fromHtml(html);
            infoTextView.setText(spanned);
        } else if (isGnomApiInstalled == 2) {
            final String text = String.format(getString(R.string.sms_permission_problem_ask_renew), name);
            final Spanned spanned = Html.fromHtml(text);
            infoTextView.setText(spanned);
            infoTextView.setGravity(Gravity.CENTER);
            installTextView.setText(R.string.update_text);
        } else {
            // For example, guru.gnom.textto installed at version 3 is below the minimum of 4, so
            // the store opens and this screen finishes immediately.
            long available_application_version = getAvailableVersion(applicationUrl);

            if (application_installed_version < available_application_version) {
                onInstallButtonClick(installButton);
            }
        }
    }

    /**
     * Minimum acceptable versions per package; any other id gives 1.
     */
    private long getAvailableVersion(String id) {
        long gnomMessages = 1;
        if (TextUtils.equals(id, "phonedialer.gnom.guru")) {
            gnomMessages = 17;
        }else if (TextUtils.equals(id, "guru.gnom.textto")) {
            gnomMessages = 4;
        }else if (TextUtils.equals(id, "guru.gnom.gnom_sms")) {
            gnomMessages = 41;
        }
        return gnomMessages;
    }

    /**
     * Any id not listed keeps state 1, which sends onCreate to the version-comparison branch.
     */
    private int getInstalledState(String id) {
        int state = 1;
        if (TextUtils.equals(id, "phonedialer.gnom.guru")) {
            state = PhoneUtils.isGnomPhoneCallerApiInstalled(this);
        }else if (TextUtils.equals(id, "guru.gnom.textto")) {
            state = StoreSpecificUtils.isGnomPhoneSmsApiInstalled(this);
        }else if (TextUtils.equals(id, "guru.gnom.gnom_sms")) {
            state = PhoneUtils.isGnomMessagesApiInstalled(this);
        }
        return state;
    }

    /**
     * guru.gnom.gnom_sms and any id not listed both fall back to gnom_guru_messages.
     */
    private String getAppName(String id) {
        int name_id = R.string.gnom_guru_messages;
        if (TextUtils.equals(id, "phonedialer.gnom.guru")) {
            name_id = R.string.gnom_dialer;
        }else if (TextUtils.equals(id, "guru.gnom.textto")) {
            name_id = R.string.textto_appname;
        }
        return getString(name_id);
    }

    @OnClick(R.id.installButton)
    public void onInstallButtonClick(View button) {
        if ("fromGP".equals(button.getTag())) {
            GUIUtils.goToGooglePlay(this, applicationUrl);
            // The screen closes right after handing off to the store, with a cancelled result.
            finishCancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick returns false, the item goes to the superclass without the
        // feedback action.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.action_question:
                AccountServices.sendFeedback(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
