/*
 * Handles a link opened from outside the app by reading the t (type) and v (value) query
 * parameters from the intent data, or from a "param" string extra when there is no data. Type s
 * opens the payment page or the web cabinet, r0 opens the start screen when the value equals the
 * stored user name, c opens a contact card and b opens a booking, with c and b values
 * Base64-decoded first. Missing or bad input shows an error dialog that finishes the activity on
 * OK; otherwise the activity finishes right after routing.
 */
package guru.gnom_dev.ui.activities.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.gpb.util.Base64;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.StartGnomActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;

/**
    t - тип 'c' контакт, 'b' -бровирование записи
    v - значение, который соответствует типу

*/
public class ExternalLinkActivity extends GnomActionBarActivity {

    /**
     * Builds a link of type s with value payment, which onCreate routes to the payment page.
     */
    public static String getLinkToPayment() {
        return "https://app.example/Shared/?t=s&v=payment";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();

        if (uri == null) {
            String param = getIntent().getStringExtra("param");
            if (param == null) {
                showError("Invalid link");
                return;
            }
            uri = Uri.parse(param);
        }

        if(uri != null) {
            String type = uri.getQueryParameter("t");
            String value = uri.getQueryParameter("v");
            // Both parameters are required even for types that ignore the value.
            if(type == null || value == null) {
                showError("Incorrect params");
                return;
            }
            // Only the payment and web values act; any other value just finishes the activity.
            if("s".equals(type)){
                switch (value){
                    case "payment":
                        PreferenceGeneralActivity.openPaymentPage(this);
                        break;
                    case "web":
                        PreferenceGeneralActivity.openWebCabinet(this);
                        break;
                }
            }else  if("r0".equals(type)){
                String userName = FileStoredSettings.get("__USER_NAME__");
                // The start screen opens only when the link carries the same name as the one
                // stored under __USER_NAME__.
                if(userName.equals(value)){
                    Intent intent = new Intent(this, StartGnomActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                }
            }

            // Decoding runs for every type, but only c and b use the result; if decoding throws,
            // the error is saved and the raw value is kept.
            try { value = new String(Base64.decode(value));  } catch (Exception e) {ErrorServices.save(e); }

            if("c".equals(type)) {
                // карточка контакта
                try {
                    // Sends an action intent limited to this app's package with the decoded
                    // contact id; a failure to start is saved, not shown.
                    Intent intent = new Intent("guru.gnom_dev.action.OPEN_CONTACT");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("guru.gnom_dev");
                    intent.putExtra("id", value);
                    startActivity(intent);
                }catch (Exception e){
                    ErrorServices.save(e);
                }
            } else if("b".equals(type)) {
                // событие
                BookingSynchEntity booking = BookingDA.getInstance().getById(value);
                // A missing or deleted booking shows the absence message, and the activity stays
                // open until the user taps OK.
                if(booking == null || booking.isDeleted()){
                    showError(getString(R.string.object_is_absent));
                    return;
                }

                // The booking id reaches the start screen as a stored startup parameter rather
                // than an intent extra.
                ExtendedPreferences.setStartupParameters("START_TYPE_EVENT", value);
                Intent intent = new Intent(this, StartGnomActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
            }
        }
        // Reached only when no error dialog returned early; the error path finishes from the
        // dialog's OK instead.
        finish();
    }

    private void showError(String message) {
        // Hides this activity's window so only the non-cancelable dialog is visible, leaving OK,
        // which finishes the activity, as the only exit.
        setVisible(false);
            new UserDialog().setCancelable(false).show(
                    this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok},
                    message,
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object param) {
                            finish();
                        }
                    },
                    true
            );
        }
    }
