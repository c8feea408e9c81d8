/*
 * Signs a user in with a Yandex account and stores the resulting profile in app preferences.
 * `init` registers a login launcher on the activity, and it must run before `signIn`, which stores
 * the three callbacks in fields and launches the login screen. The launcher's result handler reads
 * those same fields. On success, a background thread fetches the account profile with the OAuth
 * token, writes platform, token, name, email and phone to `ExtendedPreferences`, and posts the
 * callbacks to the UI thread. On failure, the stored credentials are cleared and the error is
 * reported and tracked.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.tasks.OnSuccessListener;
import com.yandex.authsdk.YandexAuthException;
import com.yandex.authsdk.YandexAuthLoginOptions;
import com.yandex.authsdk.YandexAuthOptions;
import com.yandex.authsdk.YandexAuthResult;
import com.yandex.authsdk.YandexAuthSdk;
import com.yandex.authsdk.YandexAuthToken;

import guru.gnom_dev.bl.TrackUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;

public class YandexSignInHelper extends PlatformSignInHelper {
    private static final String TAG = "YandexSignInHelper";

    /**
     * Created only in `init`, so calling `signIn` before `init` fails with a NullPointerException
     * at `launch`.
     */
    public ActivityResultLauncher<YandexAuthLoginOptions> activityResultLauncher;

    /**
     * Replaced by every `signIn` call and read later by the result handler and the background
     * thread, so a second sign-in started before the first finishes takes over its callbacks.
     */
    private OnSuccessListener<Integer> onSuccessListener;
    private Action1<Exception> onSignInFailed;
    private Action0 onFinishedListener;

    @Override
    public YandexSignInHelper init(final ComponentActivity activity) {
        YandexAuthSdk sdk = YandexAuthSdk.create(
                new YandexAuthOptions(activity)
        );

        // AndroidX requires `registerForActivityResult` to be called before the activity is
        // started, which is why this is done in `init` rather than in `signIn`.
        activityResultLauncher = activity.registerForActivityResult(
                sdk.getContract(),
                result -> {
                    // Only the success path runs the profile request, which calls the finished
                    // listener itself. The failure path never calls the finished listener. Any
                    // other result type only calls the finished listener.
                    if (result instanceof YandexAuthResult.Success) {
                        final YandexAuthToken token = ((YandexAuthResult.Success) result).getToken();
                        final String value = token.getValue();

                        onSuccessYandexAuth(activity, token);
                    } else if (result instanceof YandexAuthResult.Failure) {
                        onProccessYandexAuthError(activity,
                                ((YandexAuthResult.Failure) result).getException()
                        );
                    } else if (onFinishedListener != null) {
                        onFinishedListener.call();
                    }
                }
        );

        return this;
    }

    private void onSuccessYandexAuth(final Context context, final YandexAuthToken token) {
        // The HTTP request runs off the main thread. Every callback is posted back through
        // `GUIUtils.runOnUiThread`.
        new Thread(() -> {
            try {
                //делаем запрос на получение данных о пользователе
                HttpHelperBase http = HttpFactory.getHelper();
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "OAuth " + token.getValue());
                String[] result = http.invokeSpecialRequest(context, "https://login.yandex.ru/info?",
                        headers, false, null, "");
                // The check treats `result[0]` as the response body and `result[1]` as text
                // containing the content type. An empty or non-JSON reply leaves the preferences
                // untouched, yet success is still reported below, because that depends only on the
                // token.
                if(result != null && result.length == 2 && !TextUtils.isEmpty(result[0])
                        && TextUtils.indexOf(result[1], "application/json") > -1) {
                    JSONObject json = new JSONObject(result[0]);

                    ExtendedPreferences.set("USER_CONNECTION_PLATFORM", "yandex");
                    ExtendedPreferences.set("USER_GOOGLE_TOKEN", token.getValue());
                    // Token-based sign-in has no password, so any earlier one is blanked.
                    ExtendedPreferences.set("USER_GOOGLE_PASS", "");
                    ExtendedPreferences.set("USER_GOOGLE_NAME",
                            json.optString("name",""));
                    ExtendedPreferences.set("USER_GOOGLE_EMAIL",
                            json.optString("default_email",""));

                    // The phone key is written only when the profile has a `default_phone` object;
                    // otherwise an earlier stored phone stays.
                    JSONObject phoneObj = json.optJSONObject("default_phone");
                    if (phoneObj != null) {
                        ExtendedPreferences.set("USER_GOOGLE_PHONE",
                                phoneObj.optString("number",""));
                    }

                }

                // Success is reported with -1 whenever the token is non-empty, whether or not the
                // profile was parsed.
                if (onSuccessListener != null && !TextUtils.isEmpty(token.getValue())) {
                    GUIUtils.runOnUiThread(() -> onSuccessListener.onSuccess(token != null ? -1 : 0));

                }

            } catch (Exception e) {
                e.printStackTrace();

                if (onSignInFailed != null) {
                    GUIUtils.runOnUiThread(() -> onSignInFailed.call(e));
                }
            } finally {
                // Runs after either the success or the failure callback has been posted, so
                // listeners see it last.
                if (onFinishedListener != null) {
                    GUIUtils.runOnUiThread(() -> {
                        onFinishedListener.call();
                    });
                }
            }
        }).start();
    }

    private void onProccessYandexAuthError(final Context context, final YandexAuthException e) {
        // Clears stored credentials before reporting, so a failed attempt leaves no half-signed-in
        // state.
        signOut();

        //обработка ошибки авторизации
        if (onSignInFailed != null) {
            onSignInFailed.call(e);
        }

        TrackUtils.onAction(this, "YandexAuthError", e);
    }

    @Override
    public void signIn(final Activity activity, final OnSuccessListener<Integer> onSuccessListener,
                       final Action1<Exception> onSignInFailed,
                       final Action0 onFinishedListener) {
        this.onSuccessListener = onSuccessListener;
        this.onSignInFailed = onSignInFailed;
        this.onFinishedListener = onFinishedListener;

        // Default options; nothing is customised for the login screen.
        YandexAuthLoginOptions loginOptions = new YandexAuthLoginOptions();

        activityResultLauncher.launch(loginOptions);
    }

    @Override
    public String getPlatformName() {
        return "yandex";
    }

    /**
     * Nulls six credential keys but leaves `USER_CONNECTION_PLATFORM` as it was.
     */
    public void signOut() {
        ExtendedPreferences.set("USER_GOOGLE_TOKEN", null);
        ExtendedPreferences.set("USER_GOOGLE_PASS", null);
        ExtendedPreferences.set("USER_GOOGLE_NAME", null);
        ExtendedPreferences.set("USER_GOOGLE_PHONE", null);
        ExtendedPreferences.set("USER_GOOGLE_EMAIL", null);
        ExtendedPreferences.set("USER_GOOGLE_IMAGE_URI", null);
    }
}
