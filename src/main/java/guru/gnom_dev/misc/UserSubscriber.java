/*
 * Signs the saved user email up to a mailing list by posting a form through HttpHelper on a new
 * thread. subscribeUser reads the email and display name, chooses a list id from the service-type
 * setting, and passes a callback that ignores the result. stopSubscribeTimerTask cancels the timer
 * and its task, then drops the activity and listener references.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.os.Handler;

import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import rx.functions.Func1;

public class UserSubscriber {
    private Activity parentActivity;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private Handler handler = new Handler();
    private int counter = 0;
    private DialogListener dialogListener;

    public UserSubscriber(Activity parent) {
        // The activity is handed to HttpHelper with each post and is cleared by dispose.
        parentActivity = parent;
    }

    public void subscribeUser() {
        // onSubscribtionSent ignores the result code and returns null, so the outcome of the post
        // is never acted on.
        subscribeUserInternal(this::onSubscribtionSent);
    }

    public void setListener(DialogListener l) {
        dialogListener = l;
    }

    private void subscribeUserInternal(Func1<Integer, String> callback) {
        String email = ExtendedPreferences.get("uem", "");
        if (email == null) return;
        // Emails containing either listed substring are skipped, and no request is made for them.
        if (!email.contains("vendor.example") && !email.contains("jane.q.sample")) {

            String name = SettingsServices.get("display_name", "");
            boolean isTest = SettingsServices.getBool("prefs_serv_type", false);

            // When "prefs_serv_type" is true (isTest), the first list id is used; otherwise the
            // second.
            String listId = isTest ? "5988738" : "6020834";

            Map<String, String> postParams = new HashMap<>();
            postParams.put("email", email);
            postParams.put("f_4699074", name);
            postParams.put("charset", "UTF-8");
            postParams.put("default_list_id", listId);
            postParams.put("overwrite", "2");
            postParams.put("is_v5", "1");

            // The TreeMap sends the parameters in ascending key order: charset, default_list_id,
            // email, f_4699074, is_v5, overwrite.
            TreeMap<String, String> sortedParams = new TreeMap<String, String>(postParams);
            String hash = "YOUR_SUBSCRIBE_HASH";
            String url = "http://cp.unisender.ru/ru/subscribe?hash=" + hash;

            HttpHelper hh = new HttpHelper();
            // The post runs on a new thread, so this method returns before the request finishes.
            // The callback later receives an integer result.
            hh.invokePostInNewThread(url, sortedParams, false, parentActivity, callback);
        }
    }

    private String onSubscribtionSent(int resultCode) {
        return null;
    }

    private void dispose() {
        dialogListener = null;
        parentActivity = null;
    }
    public void stopSubscribeTimerTask() {
        // Does something only when a timer exists. It cancels the timer and the task, clears the
        // handler and calls dispose, so the activity and listener references are gone afterwards.
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            handler = null;
            dispose();
        }
    }
}
