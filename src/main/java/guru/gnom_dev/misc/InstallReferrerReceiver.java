/*
 * Receives the install referrer broadcast, saves the referrer under REFERRER and posts it to the
 * server on a background thread; the organic store referrer is skipped.
 */
package guru.gnom_dev.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;

import java.util.HashMap;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");
            // The organic store value is neither saved, sent nor tracked.
            if("utm_source=google-play&utm_medium=organic".equals(referrer)) {
                return;
            }
            // A null referrer is still saved, but sending then stops early inside the thread and
            // no tracking event is recorded.
            ExtendedPreferences.set("REFERRER", referrer);
            sendReferrerToServer(context, referrer);
            if(referrer != null) {
                TrackUtils.onAction(this, "OnReferrerGet", "ref", referrer);
            }
        }
        catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * synchronized guards only the start of the thread; the request runs afterwards on that
     * thread, and any failure there is dropped.
     */
    public synchronized static void sendReferrerToServer(Context context, String ref) {
        new Thread(() -> {
            if (TextUtils.isEmpty(ref)) {
                return;
            }
            HttpHelperBase accountHelper;
            Map<String, String> accountData = new HashMap<>();
            accountData.put("guid", "");
            accountData.put("refString", ref);
            try {
                accountHelper = HttpFactory.getHelper();
                accountHelper.invokeJSONPost("Support/SetReferrer", accountData);
            }
            catch (Exception ignored) {
            }
        }).start();

    }

}
