/*
 * Base class for the HTTP helpers. It declares the request, login and registration operations that
 * each storage-specific subclass implements. It keeps the shared login state in
 * ExtendedPreferences under HTTPS_COOKIES and LOGIN_REFRESH_TOKEN. registerByEmail builds an
 * account map and hands it to the subclass's invokeLogin. invokeSpecialRequest is a self-contained
 * request to a full URL: it checks connectivity, sets headers, reads the body through an optional
 * stream reader and maps failures to GGNetworkException or AuthenticatorException.
 */
package guru.gnom_dev.misc;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

import rx.functions.Action3;
import rx.functions.Func1;

public abstract class HttpHelperBase {

    /**
     * Public preference key names for user and app-version data; no code in this class reads them.
     */
    public static final String PREFERENCE_USER_GUID = "uid";
    public static final String PREFERENCE_USER_EMAIL = "uem";
    public static final String PREFERENCE_TEMP_USER_ID = "temp_uid";
    public static final String PREFERENCE_EMAIL_CONFIRMED = "app_user_email_confirmed";

    public static final String PREFERENCE_PUB_APPVERSION = "app_build_version_published";
    public static final String PREFERENCE_MIN_APPVERSION = "app_build_version_on_server";
    public static final String PREFERENCE_SUBSCRIPTION_EMAIL_SENT = "subscription_email_sent";

    private static final String TAG = "HttpHelperBase";

    /**
     * Cookies count as present whenever the stored HTTPS_COOKIES value is non-empty; clearCookies
     * empties it so this turns false.
     */
    public static boolean hasCookie() {
        String cookieTimestamp = ExtendedPreferences.get("HTTPS_COOKIES", "");
        return !TextUtils.isEmpty(cookieTimestamp);
    }

    public abstract void logout(boolean clearAccount);

    /**
     * Only checks that some refresh token is stored, not whether the server still accepts it.
     */
    public static boolean loginDataIsValid() {
        String refreshToken = ExtendedPreferences.get("LOGIN_REFRESH_TOKEN", "");
        return !TextUtils.isEmpty(refreshToken);
    }

    public static void clearCookies(String traceInfo) {
        ExtendedPreferences.set("HTTPS_COOKIES", "");
        TrackUtils.onAction("HttpHelper", "ClearCookie", "v", traceInfo);
    }

    /**
     * Besides storing the token, it prints a stack trace, so each token change leaves its caller
     * path in the log.
     */
    protected static void setRefreshToken(String refreshToken) {
        ExtendedPreferences.set("LOGIN_REFRESH_TOKEN", refreshToken);
        new Exception("RefreshTokenCHange").printStackTrace();
    }

    /**
     * HttpFactory.login relies on login returning null for success, and registerByEmail relies on
     * invokeLogin.
     */
    public abstract String invokeJSONPost(String relativeUrl, Map<String, String> jsonData) throws IOException, AuthenticatorException;
    public abstract String invokeJSONPost(String relativeUrl, Map<String, String> jsonData, boolean logged) throws IOException, AuthenticatorException;
    public abstract String invokeJSONPost(String relativeUrl, String jsonValue, boolean logged) throws IOException, AuthenticatorException;
    public abstract String invokeJSONPost(String relativeUrl, String jsonValue, Map<String, String> customMethods, boolean logged) throws IOException, AuthenticatorException;
    public abstract String invokeJSONPost(String host, String relativeUrl) throws IOException, AuthenticatorException;
    public abstract String invokeLogin(Map<String, String> jsonData, boolean forced, StringBuilder errorInfo) throws IOException, AuthenticationException;
    public abstract String invokeLoginWithPlatform(Map<String, String> jsonData, boolean forced, String traceData) throws IOException, AuthenticationException;
    public abstract String[] invokePost(String relativeUrl, String data, Func1<InputStream, String> streamReader) throws IOException, AuthenticatorException;
    public abstract String[] invokeGet(String relativeUrl, Map<String, String> customMethods) throws IOException, AuthenticatorException;
    public abstract String login(String userName, String password,
                                 final StringBuilder errorInfo)
            throws AuthenticationException, IOException, JSONException;
    public abstract void registerWithPlatform(String traceId, Context context, String idToken,
                                              String displayName, boolean forced, Action3<String, Boolean, Exception> callback);
    /**
     * Sends email and password through invokeLogin with forced set to true; the StringBuilder
     * passed there is created here and never returned, so any trace written to it is lost.
     */
    public String registerByEmail(String email, String password, String source) throws IOException, AuthenticationException {
        Map<String, String> accountData = new HashMap<>();
        accountData.put("email", email);
        accountData.put("password", password);
        // The referrer saved by InstallReferrerReceiver is joined to source only for the tracking
        // event: source "menu" with referrer "abc" gives "menu:abc".
        String refString = ExtendedPreferences.get("REFERRER", "");
        String ref = source + ':' + (refString == null ? "" : refString);
        accountData.put("refString", "");
        TrackUtils.onAction(this, "OnRegister", "ref", ref);
        return invokeLogin(accountData, true, new StringBuilder());
    }


    /**
     * relativeUrl is opened as given, so it must be a complete URL. The result is a pair holding
     * the body text (or the stream reader's result) and the response Content-Type; a permanent
     * redirect gives a pair whose first entry is "redirected".
     */
    public String[] invokeSpecialRequest(Context context, String relativeUrl, Map<String, String> customParams, boolean isJSON,
                                  Func1<InputStream, String> streamReader, String traceInfo) throws AuthenticatorException, IOException {
        String result = null;
        String contentType = null;

        if (!PhoneUtils.isNetworkAvailable(context)) {
            throw new GGNetworkException(context.getString(R.string.no_internet_connection), "");
        }

        InputStream inputStream = null;
        String url = relativeUrl;
        Log.d(TAG, "url is " + url);
        HttpURLConnection urlConnection = null;
        try {
            Log.d(TAG, "prepare request " + url);
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty( "Accept-Charset", "UTF-8");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // Custom entries are sent as request headers; setRequestProperty replaces an existing
            // value, so they can override the Accept and Content-Type set above.
            if (customParams != null && customParams.size() > 0) {
                for (String headerName : customParams.keySet()) {
                    urlConnection.setRequestProperty(headerName, customParams.get(headerName));
                }
            }

            // JSON mode switches to POST with 120000 ms (two-minute) connect and read timeouts and
            // adds the deviceId header, plus debug=1 for a debug account. These are set after the
            // custom headers and so win over them. Otherwise the connection keeps its default GET
            // method and timeouts.
            if (isJSON) {
                urlConnection.setConnectTimeout(120000);
                urlConnection.setReadTimeout(120000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.getRequestMethod();
                urlConnection.setRequestProperty("deviceId", DeviceServices.getDeviceId());
                if (AccountUtils.isDebugAccount()) {
                    urlConnection.setRequestProperty("debug", "1");
                }

            }
            // getResponseCode sends the request; the content type is read before any status check
            // so it is there for the result.
            int responseCode = urlConnection.getResponseCode();
            contentType = urlConnection.getContentType();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String redirectUrl = "";
                return new String[]{"redirected", redirectUrl};
            }
            // a temporary redirect is retried once
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP && !TextUtils.equals("302", traceInfo)) {
                return invokeSpecialRequest(context, url, customParams, isJSON, streamReader, "302");

            }
            // Any status of 400 or above is thrown as an IOException with the server's response
            // message, which the IOException handler below turns into a GGNetworkException.
            if (responseCode >= 400) {
                new IOException("Server error " +  responseCode + ":" + url);
                String resultStr = urlConnection.getResponseMessage();
                TrackUtils.onActionSpecial(this, "responseCode " + responseCode, "q", url);
                throw new IOException(resultStr);
            }
            inputStream = urlConnection.getInputStream();
            try {
                // Without a streamReader the body is read as a string by ImageUtils; the stream is
                // closed even if reading throws.
                result = streamReader != null ? streamReader.call(inputStream) : ImageUtils.convertStreamToString(inputStream);
            }
            finally {
                inputStream.close();
            }
        } catch (UnknownHostException ex) {
            throw new GGNetworkException(context.getString(R.string.no_internet_connection), "0" + ex.getMessage());

        } catch (JSONException ex) {
            ErrorServices.save(ex);
            throw new GGNetworkException("Synch problem1", "1" + ex.getMessage());
        } catch (AuthenticationException ex) {
            TrackUtils.onAction(this, "AuthenticationException", "s", ex.getMessage());
            throw new AuthenticatorException(ex.getMessage());
        } catch (AuthenticatorException ex) {
            TrackUtils.onAction(this, "AuthenticatorException1", "s", ex.getMessage());
            throw ex;
        }
        catch (NullPointerException | InternalError ex) {
            throw new GGNetworkException(context.getString(R.string.no_internet_connection), "1" + ex.getMessage());
        }
        catch (SocketTimeoutException | SocketException | HttpRetryException ex) {
            throw new GGNetworkException("GG Timeout", "1" + ex.getMessage());
        }
        catch (IOException ex) {
            String errMsg = ex.getMessage();
            if (errMsg != null && errMsg.toLowerCase().contains("chain validation failed")) {
                errMsg = context.getString(R.string.error_bad_device_datetime);
            }
            throw new GGNetworkException("Unable to reach server", "1:" + errMsg);
        } catch (Exception ex) {
            String errMsg = ex.getMessage();
            if (errMsg != null && errMsg.toLowerCase().contains("chain validation failed")) {
                errMsg = context.getString(R.string.error_bad_device_datetime);
            }
            throw new GGNetworkException("Unable to reach server", "1:" + errMsg);
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ignored) {}
            }
        }
        return new String[] {result, contentType};
    }
}
