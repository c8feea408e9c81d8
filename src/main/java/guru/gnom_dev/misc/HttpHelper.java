package guru.gnom_dev.misc;

import android.accounts.AuthenticatorException;
import android.app.Activity;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.DBTools;

import java.io.IOException;
import java.util.Map;

import rx.functions.Func1;

/**
 * Form posts to the app's own server for the older callers (employees, push registration,
 * newsletter). The request goes through the helper that HttpFactory picks for the current
 * endpoint, so the stored cookie is sent and a missing one is obtained by logging in again.
 */
public class HttpHelper {

    /**
     * Forgets the stored server cookie; the next authenticated request logs in again.
     */
    public static void clearCookies() {
        HttpHelperBase.clearCookies("HttpHelper");
    }

    /**
     * Posts params to relativeUrl on the server, authenticated. Returns the response body, or
     * null when there is no connection.
     */
    public String invokePost(String relativeUrl, Map<String, String> params) throws IOException, AuthenticatorException {
        if (!PhoneUtils.isNetworkAvailable(DBTools.getContext())) {
            return null;
        }
        try {
            return HttpFactory.getHelper().invokeJSONPost(relativeUrl, params, true);
        } catch (GGNetworkException e) {
            return null;
        }
    }

    /**
     * Posts on a new thread and reports to callback on the activity's UI thread: 0 when the post
     * went through, -1 otherwise.
     */
    public void invokePostInNewThread(final String relativeUrl, final Map<String, String> params, final boolean authenticated,
                                      final Activity activity, final Func1<Integer, String> callback) {
        new Thread(() -> {
            int result = -1;
            try {
                String response = HttpFactory.getHelper().invokeJSONPost(relativeUrl, params, authenticated);
                result = response != null ? 0 : -1;
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            final int resultCode = result;
            if (activity != null && callback != null) {
                activity.runOnUiThread(() -> callback.call(resultCode));
            }
        }).start();
    }
}
