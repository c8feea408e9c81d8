/*
 * Talks to the app's backend over HttpURLConnection: it builds URLs from GnomApi.getEndPoint(),
 * sends JSON or form bodies, and returns the reply text, usually paired with its content type. All
 * GET and POST wrappers end in invokeRequest, which adds a bearer token, retries once on some
 * failures, and turns network errors into GGNetworkException after scheduling a sync ten minutes
 * later. The login methods (password, register and external sign-in) write the bearer token,
 * refresh token, cookies, user id and version data into ExtendedPreferences, which every instance
 * shares. Authorized calls need a stored refresh token, and setAuthToken logs in again with saved
 * credentials whenever the bearer token has been cleared.
 */
package guru.gnom_dev.misc;

import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.ErrorDA;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.network.GnomApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action3;
import rx.functions.Func1;

/**
 * Has no instance fields besides inherited ones, so throwaway instances such as those made in
 * logout and invokePostInNewThread behave the same as any other; all session state is in
 * preferences and static fields.
 */
public class HttpHelperYandexStorage extends HttpHelperBase {

    private static final String TAG = "HttpYandex";
    /**
     * Preference key holding the bearer token that setAuthToken puts in the Authorization header;
     * clearCookies and logout set it to an empty string.
     */
    private static final String YANDEX_CONNECTION_TOKEN = "Ya-token";
    private static final int ONLINE_STATUS_OFF = 0;
    private static final int ONLINE_STATUS_ON = 1;
    /**
     * Static, so every instance shares the same value; it is read and written only through
     * setOnlineStatus and getOnlineStatus.
     */
    private static int onlineStatus;
    /**
     * Response header read by both login methods to collect the cookies they store in the
     * HTTPS_COOKIES preference.
     */
    static final String COOKIES_HEADER = "Set-Cookie";
    static java.lang.Object synchObject = new Object();

    static {
        //disable keepAlive
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Package-private, so instances can only be created from this package.
     */
    HttpHelperYandexStorage() {
    }

    /**
     * True while the HTTPS_COOKIES preference is non-empty; both login methods fill it and
     * clearCookies empties it.
     */
    public static boolean hasCookie() {
        return !TextUtils.isEmpty(ExtendedPreferences.get("HTTPS_COOKIES", ""));
    }

    /**
     * Checks only for a stored refresh token, not for the bearer token, which can be empty after
     * clearCookies; invokeRequest refuses authorized calls when this is false.
     */
    public static boolean loginDataIsValid() {
        return !TextUtils.isEmpty(ExtendedPreferences.get("LOGIN_REFRESH_TOKEN", ""));
    }

    @Override
    public void registerWithPlatform(String platform, Context context, String email, String token, boolean isAllowToReceiveMailingFromGnom, Action3<String, Boolean, Exception> onComplete) {
        new Thread(() -> {
            String errorMessage = "";
            // Starts as the mailing consent, is sent as the register flag, and is reset to false
            // when the reply is empty or the call fails before the reply is parsed.
            boolean isRegisteredOnServer = isAllowToReceiveMailingFromGnom;
            Exception exception = null;
            JSONObject loginData = null;
            try {
                Map<String, String> params = new HashMap<>();
                params.put("id_token", token);
                params.put("locale", context.getString(R.string.locale));
                params.put("aguid", AccountUtils.getUserGUID());
                params.put("email", email);
                String response = invokeLoginWithPlatform(params, isRegisteredOnServer, platform);
                if (!TextUtils.isEmpty(response)) {
                    // convertStreamToString returns text starting with "Exception:" when reading
                    // fails; that text goes to the caller as the error with the flag false.
                    if (response.startsWith("Exception:")) {
                        onComplete.call(response, false, null);
                        return;
                    }
                    loginData = new JSONObject(response);
                    updateMinAppVersion(loginData);
                    ExtendedPreferences.setLong("app_build_version_published", loginData.optInt("pv", 0));
                    ExtendedPreferences.setLong("app_user_email_confirmed", loginData.optInt("c", 1));
                    long startUserEmployee = loginData.optLong("st", 0);
                    ExtendedPreferences.set("uid", loginData.optString("userId", "id"));
                    String t = loginData.optString("t", "");
                    // Saving the token and the refresh token here makes later authorized calls
                    // pass loginDataIsValid and setAuthToken without another login.
                    ExtendedPreferences.set(YANDEX_CONNECTION_TOKEN, t);
                    setRefreshToken(loginData.optString("rt", ""));
                    TrackUtils.onAction("AppInstall", GUIUtils.getApplicationVersionCode() + "");
                } else {
                    isRegisteredOnServer = false;
                }
            } catch (GGAuthException ex) {
                isRegisteredOnServer = false;
                exception = ex;
            } catch (IOException ex) {
                isRegisteredOnServer = false;
                TrackUtils.onAction(context, "login2", "msg", ex.getMessage());
                // The ":9" suffix marks this path; login uses ":10" and ":11" for its own network
                // failures.
                errorMessage = context.getString(R.string.error_no_internet) + ":9";
                exception = ex;
            } catch (Exception ex) {
                // failures after the response was parsed keep the requested flag
                if (loginData == null) {
                    isRegisteredOnServer = false;
                }
                TrackUtils.onAction(context, "login", ex);
                errorMessage = ex.getMessage();
                exception = ex;
            }
            // Both checks are needed: an exception with a null message leaves errorMessage empty,
            // but the non-null exception still routes to the failure call.
            if (TextUtils.isEmpty(errorMessage) && exception == null) {
                onComplete.call(null, isRegisteredOnServer, null);
            } else {
                onComplete.call(errorMessage, isRegisteredOnServer, exception);
            }
        }).start();
    }

    @Override
    public String[] invokeGet(String uri, Map<String, String> params) throws AuthenticatorException, IOException {
        return invokeRequest(uri, null, params, false, false, null, "");
    }

    @Override
    public String invokeJSONPost(String uri, Map<String, String> params) throws AuthenticatorException, IOException {
        return invokeJSONPost(uri, params, true);
    }

    @Override
    public String invokeJSONPost(String uri, Map<String, String> params, boolean useAuthorization) throws AuthenticatorException, IOException {
        return invokeJSONPost(uri, null, params, useAuthorization);
    }

    @Override
    public String invokeJSONPost(String uri, String data) throws AuthenticatorException, IOException {
        return invokeJSONPost(uri, data, true);
    }

    @Override
    public String invokeJSONPost(String uri, String data, boolean useAuthorization) throws AuthenticatorException, IOException {
        return invokeJSONPost(uri, data, null, useAuthorization);
    }

    @Override
    public String invokeJSONPost(String uri, String data, Map<String, String> params, boolean useAuthorization) throws AuthenticatorException, IOException {
        String[] response = invokeRequest(uri, data, params, true, useAuthorization, this::convertStreamToString, "");
        if (!TextUtils.isEmpty(response[1]) && !response[1].contains("/json")) {
            clearCookies("bad cookie1");
            response = invokeRequest(uri, data, params, true, useAuthorization, this::convertStreamToString, "");
            if (!TextUtils.isEmpty(response[1]) && !response[1].contains("/json")) {
                throw new AuthenticatorException("bad cookie1");
            }
        }
        return response[0];
    }

    /**
     * Returns the raw {body, content type} pair with no content-type check, unlike invokeJSONPost.
     */
    public String[] invokePost(String uri, String data, Map<String, String> params, boolean useAuthorization) throws AuthenticatorException, IOException {
        return invokeRequest(uri, data, params, true, useAuthorization, null, "");
    }

    @Override
    public String[] invokePost(String uri, String data, Func1<InputStream, String> convertor) throws AuthenticatorException, IOException {
        return invokeRequest(uri, data, null, true, true, convertor, "");
    }

    /**
     * Returns {body, content type}. repeatReason is "" on the first call and names the cause when
     * the method calls itself again (a 302 reply or an exception class name); a retry is skipped
     * when the same reason led to the current call.
     */
    private String[] invokeRequest(String uri, String postParams, Map<String, String> bodyParams,
                                   boolean isPost, boolean useAuthorization,
                                   Func1<InputStream, String> convertor,
                                   String repeatReason) throws AuthenticatorException, IOException {
        String response;
        InputStream in = null;
        HttpURLConnection connection = null;
        // When offline, no connection is opened: a sync is queued for 600000 ms (ten minutes) and
        // GGNetworkException is thrown with an empty detail.
        if (PhoneUtils.isNetworkAvailable(getContext())) {
            // Thrown before the try block, so the catch that logs out below is not reached by this
            // case.
            if (!loginDataIsValid() && useAuthorization) {
                throw new AuthenticatorException();
            }

            String url = uri;
            // Relative paths such as "Account/LogOffMobile" are appended to the endpoint; absolute
            // http or https URLs are used unchanged.
            if (!uri.startsWith("http:") && !uri.startsWith("https:")) {
                url = GnomApi.getEndPoint() + uri;
            }
            Log.d(TAG, "url is " + url);

            // A non-empty map replaces any string body; for example {"a":"1"} becomes the body
            // {"a":"1"}.
            if (bodyParams != null && !bodyParams.isEmpty()) {
                postParams = new JSONObject(bodyParams).toString();
            }

            try {
                Log.d(TAG, "prepare request " + url);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Accept", "*/*");
                // GET is the default; the POST branch below switches the method.
                connection.setRequestMethod("GET");
                // Connect and read each wait up to 120000 ms, two minutes.
                connection.setConnectTimeout(120000);
                connection.setReadTimeout(120000);
                if (useAuthorization) {
                    connection.setRequestProperty("App-Key", "YOUR_APP_KEY");
                }

                // The content type depends only on whether a body exists, not on whether the
                // request is a POST.
                if (postParams != null) {
                    connection.setRequestProperty("Content-Type", "application/json");
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }

                if (useAuthorization) {
                    // May run a full login first; authentication or JSON errors from it reach the
                    // catch blocks below, where authentication errors log out.
                    setAuthToken(connection);
                }

                // Only POST requests get the deviceId header and, for a debug account, the debug
                // header.
                if (isPost) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    String method = connection.getRequestMethod();
                    connection.setRequestProperty("deviceId", DeviceServices.getDeviceId());
                    if (AccountUtils.isDebugAccount()) {
                        connection.setRequestProperty("debug", "1");
                    }
                }
                // Does nothing for a null body; otherwise connects and writes the body before the
                // response code is read.
                applyPostParam(postParams, connection);

                int responseCode = connection.getResponseCode();

                String contentType = connection.getContentType();

                // A 301 on an unauthorized call returns the marker "redirected" and is not
                // followed. A 302 on an authorized call clears the bearer token, so the retry's
                // setAuthToken logs in again; if the retry also gets 302, the code falls through
                // and the body is read as a success.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM && !useAuthorization) {
                    return new String[]{"redirected", ""};
                } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP && useAuthorization) {
                    clearCookies("response " + HttpURLConnection.HTTP_MOVED_TEMP);
                    if (!TextUtils.equals(HttpURLConnection.HTTP_MOVED_TEMP+"", repeatReason)) {
                        return invokeRequest(uri, postParams, bodyParams, isPost, useAuthorization, convertor, HttpURLConnection.HTTP_MOVED_TEMP+"");
                    }
                }

                // Every code below 400, including a 302 that was not retried, is treated as
                // success.
                if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    try {
                        in = connection.getInputStream();
                        response = convertor != null ? convertor.call(in) : convertStreamToString(in);
                    } finally {
                        in.close();
                    }

                    return new String[]{response, contentType};
                }

                // e is used only for logging. The IOException thrown below is caught by the
                // general IOException catch in this same try and reaches the caller as
                // GGNetworkException "Unable to reach server" with detail "1:" plus the server
                // message.
                IOException e = new IOException("Server error " + responseCode + ":" + url);
                String message = connection.getResponseMessage();

                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    if (TrackUtils.canSaveSpecialAction()) {
                        // The log entry joins URL and body with "#$#" so both show in one field.
                        GnomApplication.startLogActivity(getContext(), e, ErrorDA.getCustomStackTrace(e), url + "#$#" + postParams, false);
                    }
                }

                if ("Invalid cheque template".equals(message)) {
                    message = getContext().getString(R.string.invalid_template);
                }
                TrackUtils.onAction(this, "responseCode " + responseCode, "q", url + ":" + postParams);
                ErrorServices.save(e, url + ":" + postParams);
                throw new IOException(message);
            } catch (UnknownHostException | SSLException ex) {
                clearCookies(ex.getMessage());
                if (!TextUtils.equals(ex.getClass().getName(), repeatReason)) {
                    return invokeRequest(uri, postParams, bodyParams, isPost, useAuthorization, convertor, ex.getClass().getName());
                } else {
                    DataSynchService.executeWithDelay(DBTools.getContext(), 600000);
                    throw new GGNetworkException(getContext().getString(R.string.no_internet_connection), "0" + ex.getMessage());
                }
            } catch (SocketTimeoutException | SocketException | HttpRetryException ex) {
                clearCookies(ex.getMessage());
                DataSynchService.executeWithDelay(DBTools.getContext(), 600000);
                throw new GGNetworkException("GG Timeout", "1" + ex.getMessage());
            } catch (IOException e) {
                String message = e.getMessage();
                // A certificate chain validation failure is reported as a device date and time
                // problem, because the message text contains that phrase.
                if (message != null && message.toLowerCase().contains("chain validation failed")) {
                    message = getContext().getString(R.string.error_bad_device_datetime);
                }
                DataSynchService.executeWithDelay(DBTools.getContext(), 600000);
                throw new GGNetworkException("Unable to reach server", "1:" + message);
            } catch (JSONException ex) {
                ErrorServices.save(ex);
                DataSynchService.executeWithDelay(DBTools.getContext(), 600000);
                throw new GGNetworkException("Synch problem1", "1" + ex.getMessage());
            } catch (AuthenticationException ex) {//authorization error
                logout(false);
                TrackUtils.onAction(this, "AuthenticationException", "s", ex.getMessage());
                throw new AuthenticatorException(ex.getMessage());
            } catch (AuthenticatorException authEx) {//authorization error
                logout(false);
                TrackUtils.onAction(this, "AuthenticatorException1", "s", authEx.getMessage());
                throw authEx;
            } catch (NullPointerException | InternalError ex){
                DataSynchService.executeWithDelay(DBTools.getContext(), 600000);
                throw new GGNetworkException(getContext().getString(R.string.no_internet_connection), "1" + ex.getMessage());
            } finally {
                // Runs on every path, including the early returns and the retries; each retry
                // opens and disconnects its own connection.
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        //operation insigificant
                    }
                }
            }
        } else {
            DataSynchService.executeWithDelay(DBTools.getContext(), 600000);
            throw new GGNetworkException(getContext().getString(R.string.no_internet_connection), "");
        }
    }

    /**
     * Encodes the body as UTF-8 and writes it after connecting; a null body writes nothing.
     * IOExceptions pass through unchanged, and other exceptions are saved before being rethrown.
     */
    private void applyPostParam(String params, HttpURLConnection connection) throws IOException {
        if (params != null) {
            byte[] buffer = params.getBytes("UTF-8");
            DataOutputStream writer = null;
            try {
                connection.connect();
                writer = new DataOutputStream(connection.getOutputStream());
                writer.write(buffer);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorServices.save(e);
                throw e;
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }

    /**
     * Uses the context from DBTools, so requests need no Activity.
     */
    private Context getContext() {
        return DBTools.getContext();
    }

    /**
     * When the bearer token is empty, logs in with the saved user name (FileStoredSettings) and
     * password (ExtendedPreferences). A new token is stored only if that login gets a 200 with
     * both tokens; otherwise no Authorization header is set and the request goes out without one.
     */
    private void setAuthToken(HttpURLConnection connection)
            throws AuthenticatorException, AuthenticationException, JSONException, IOException {
        if (TextUtils.isEmpty(ExtendedPreferences.get(YANDEX_CONNECTION_TOKEN, ""))) {
            login(FileStoredSettings.get("__USER_NAME__", ""), ExtendedPreferences.get("__USER_PASS__", null), new StringBuilder());
        }
        String authToken = ExtendedPreferences.get(YANDEX_CONNECTION_TOKEN, "");
        if (!TextUtils.isEmpty(authToken)) {
            // Header form is "Bearer " followed by the stored token.
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
        }
    }

    @Override
    public String invokeLogin(Map<String, String> params, boolean isRegister, StringBuilder result) throws IOException, AuthenticationException {
        String requestUrl = GnomApi.getEndPoint()
                + (isRegister ? "Account/Register/" : "Account/Login/");
        HttpURLConnection httpConnection = null;
        BufferedInputStream responseStream = null;
        String response = null;
        try {
            URL url = new URL(requestUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Accept", "*/*");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Connection", "keep-alive");
            String pushToken = ExtendedPreferences.get("pushToken", null);
            if (!TextUtils.isEmpty(pushToken)) {
                params.put("token", pushToken);
            }
            params.put("device", DeviceServices.getDeviceId());
            params.put("locale", getContext().getString(R.string.locale));
            params.put("aguid", AccountUtils.getUserGUID());
            params.put("refString", "");
            params.put("azureId", AccountUtils.getUserGUID());
            // Sends the current refresh token, which is empty before the first login.
            params.put("rt", ExtendedPreferences.get("LOGIN_REFRESH_TOKEN", ""));
            applyPostParam(params == null ? "" : new JSONObject(params).toString(), httpConnection);
            int responseCode = httpConnection.getResponseCode();
            // For codes of 400 and above the error stream is read, so the server's error body is
            // still available to the checks below.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                TrackUtils.onActionSpecial(null, "InvokeLogin", "ResponseCode", String.valueOf(responseCode));
                responseStream = new BufferedInputStream(httpConnection.getErrorStream());
            } else {
                responseStream = new BufferedInputStream(httpConnection.getInputStream());
            }
            try {
                response = convertStreamToString(responseStream);

                // For the codes GGAuthException.isGGAuthException accepts, the body must be JSON;
                // its "server" field goes into the thrown exception.
                if (GGAuthException.isGGAuthException(responseCode)) {
                    JSONObject additionalInfo = new JSONObject(response);
                    String serverName = additionalInfo.optString("server", "");
                    throw new GGAuthException(responseCode, serverName, "InvokeLogin Yandex");
                }

                if (!response.startsWith("Exception:")) {
                    // Turns a 400 whose JSON has an "errors" object into a handled reply: the
                    // values are joined with ", ", the trailing ", " is cut, and result -9 plus
                    // yaErrorText are added. For example {"Email":"taken","Password":"short"}
                    // gives "taken, short" in key iteration order. The code is then treated as
                    // 200, so the method returns the reply instead of throwing.
                    if (response != null && responseCode == 400) {
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONObject errorsObject = object.optJSONObject("errors");
                            StringBuilder builder = new StringBuilder();
                            Iterator<String> iterator = errorsObject.keys();
                            while (iterator.hasNext()) {
                                builder.append(errorsObject.get(iterator.next())).append(", ");
                            }
                            if (builder.length() > 0) {
                                builder.setLength(builder.length() - 2);
                                object.put("result", -9);
                                object.put("yaErrorText", builder.toString());
                                response = object.toString();
                                responseCode = HttpURLConnection.HTTP_OK;
                            }
                        } catch (Exception ex) {
                            // the original error response is kept
                        }
                    }

                    // Keeps the first cookie parsed from each Set-Cookie header, then stores the
                    // joined list both in the WebView cookie manager for the endpoint and in the
                    // HTTPS_COOKIES preference.
                    List<String> cookies = httpConnection.getHeaderFields().get(COOKIES_HEADER);
                    if (cookies != null) {
                        CookieManager cookieManager = new CookieManager();
                        for (String cookie : cookies) {
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                        android.webkit.CookieManager.getInstance().setCookie(GnomApi.getEndPoint(), TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                        ExtendedPreferences.set("HTTPS_COOKIES", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                    }

                    if (response != null) {
                        JSONObject loginData = new JSONObject(response);
                        // Tokens are replaced only when both "t" and "rt" are non-empty; otherwise
                        // the stored ones stay.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            String t, rt;
                            t = loginData.optString("t");
                            rt = loginData.optString("rt");
                            if (!TextUtils.isEmpty(t) && !TextUtils.isEmpty(rt)) {
                                ExtendedPreferences.set(YANDEX_CONNECTION_TOKEN, t);
                                setRefreshToken(rt);
                            }
                        }
                    } else {
                        throw new IllegalStateException("ChangeEmployeePassword returns null");
                    }
                }
            } finally {
                responseStream.close();
            }
            Log.d(TAG, "login result received");
            // Still 400 or above here only when the error was not rewritten; the body is saved and
            // becomes the exception message.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ErrorServices.save("HttpHelper", response);
                throw new IOException(response);
            }
        } catch (SocketTimeoutException | SocketException ex1) {
            ex1.printStackTrace();
            throw ex1;
        } catch (AuthenticationException ex1) {
            throw ex1;
        } catch (Exception ex) {
            if (TextUtils.equals(ex.getMessage(), "Hostname 'app.example' was not verified")) {
                throw new IOException(ex.getMessage());
            } else {
                throw new IOException(ex.getMessage());
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return response;
    }

    @Override
    public String invokeLoginWithPlatform(Map<String, String> params, boolean isRegister, String platform) throws IOException, AuthenticationException {
        String requestUrl = GnomApi.getEndPoint()
                + "Account/ExternalSignIn/";
        HttpURLConnection httpConnection = null;
        BufferedInputStream responseStream = null;
        String response = null;
        try {
            URL url = new URL(requestUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
            httpConnection.setRequestProperty("Content-Type", "application/json");
            String pushToken = ExtendedPreferences.get("pushToken", null);
            if (!TextUtils.isEmpty(pushToken)) {
                params.put("token", pushToken);
            }
            params.put("device", DeviceServices.getDeviceId());
            params.put("provider", platform);
            params.put("register", "" + isRegister);
            applyPostParam(new JSONObject(params).toString(), httpConnection);

            int responseCode = httpConnection.getResponseCode();

            // Auth status codes throw before any body is read, unlike invokeLogin, which reads the
            // server name from the body.
            if (GGAuthException.isGGAuthException(responseCode)) {
                throw new GGAuthException(responseCode, "Login Yandex by " + platform);
            }

            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                TrackUtils.onActionSpecial(null, "SignInWithGoogle", "ResponseCode", String.valueOf(responseCode));
                responseStream = new BufferedInputStream(httpConnection.getErrorStream());
            } else {
                responseStream = new BufferedInputStream(httpConnection.getInputStream());
            }
            try {
                response = convertStreamToString(responseStream);
                if (!response.startsWith("Exception:")) {
                    List<String> cookies = httpConnection.getHeaderFields().get(COOKIES_HEADER);
                    if (cookies != null) {
                        CookieManager cookieManager = new CookieManager();
                        for (String cookie : cookies) {
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                        android.webkit.CookieManager.getInstance().setCookie(GnomApi.getEndPoint(), TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                        ExtendedPreferences.set("HTTPS_COOKIES", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                    }
                }
            } finally {
                responseStream.close();
            }
            Log.d(TAG, "login result received");
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ErrorServices.save("HttpHelper", response);
                throw new IOException(response);
            }
        } catch (SocketTimeoutException | SocketException ex1) {
            // network failure is passed to the caller
            throw ex1;
        } catch (GGAuthException ex1) {
            throw ex1;
        } catch (Exception ex) {
            // If this branch is taken before the body is read, null is returned;
            // registerWithPlatform treats that as an empty reply and reports not registered with
            // no error.
            if (TextUtils.equals(ex.getMessage(), "Hostname 'app.example' was not verified")) {
                // the response read so far is returned
            } else {
                throw ex;
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Builds a URL query from the map, with values URL-encoded and keys as given; a null value
     * becomes empty. For example {a:"1", b:"x y"} with the question mark gives "?a=1&b=x+y" in map
     * order. A null or empty map gives "" with no "?".
     */
    private String getParamsToString(Map<String, String> params, boolean addQuestionMark) {
        try {
            StringBuilder buffer = new StringBuilder();
            if (params != null && params.size() > 0) {
                if (addQuestionMark) {
                    buffer.append("?");
                }
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    buffer.append(entry.getKey()).append("=");
                    String val = entry.getValue();
                    if (val == null) {
                        val = "";
                    }
                    buffer.append(URLEncoder.encode(val, "UTF-8")).append("&");
                }
                // Drops the trailing "&" left by the loop.
                buffer.setLength(buffer.length() - 1);
            }
            return buffer.toString();
        } catch (UnsupportedEncodingException ex) {
            ErrorServices.save(ex);
            return "";
        }
    }

    /**
     * Reads line by line and ends each line with "\n", so "a\r\nb" becomes "a\nb\n". Read errors
     * return marker text starting with "Exception:", which callers check instead of catching an
     * exception; the stream is closed in every case.
     */
    private String convertStreamToString(InputStream input) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
        String line;
        StringBuilder response = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                response = response.append(line).append("\n");
            }
        } catch (SSLException ex) {
            return "Exception: SSLException";
        } catch (IOException ie) {
            ErrorServices.save(ie);
            return "Exception: IOException";
        } finally { // you should close stream here, it is important
            try {
                input.close();
            } catch (IOException ex) {
                //operation despicable
            }
        }
        return response.toString();
    }

    /**
     * Same reading as convertStreamToString, but returns the lines without terminators, or null on
     * a read error.
     */
    private ArrayList<String> convertStreamToStringArray(InputStream input) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
        String line;
        ArrayList<String> result = new ArrayList<String>(5);
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.add(line);
            }
        } catch (SSLException e) {
            return null;
        } catch (IOException e) {
            ErrorServices.save(e);
            return null;
        } finally { // you should close stream here, it is important
            try {
                input.close();
            } catch (IOException e1) {
                //operation despicable
            }
        }
        return result;
    }

    @Override
    public String login(String login, String password, StringBuilder token) throws AuthenticationException, IOException, JSONException {
        if (!PhoneUtils.isNetworkAvailable(getContext())) {
            TrackUtils.onAction(this, "login1", "msg", "NoNetwork");
            return getContext().getString(R.string.error_no_internet) + ":10";
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("Email", login);
            params.put("Password", password);
            params.put("RememberMe", "true");
            try {
                String response = invokeLogin(params, false, token);

                // Any non-empty reply without the "Exception:" marker is parsed and stored,
                // including a 400 validation reply that invokeLogin rewrote with result -9. Tokens
                // and cookies were already saved inside invokeLogin.
                if (!TextUtils.isEmpty(response)) {
                    if (response.startsWith("Exception:")) {
                        return response;
                    }
                    JSONObject loginData = new JSONObject(response);
                    //save token in Settings
                    FileStoredSettings.set("__USER_NAME__", login);
                    // Sets account state 3, which logout resets to 0.
                    ExtendedPreferences.setInt("ACCOUNT_STATE", 3);
                    ExtendedPreferences.set("__USER_PASS__", password);

                    updateMinAppVersion(loginData);
                    ExtendedPreferences.setLong("app_build_version_published", loginData.optInt("pv", 0));
                    ExtendedPreferences.setLong("app_user_email_confirmed", loginData.optInt("c", 1));
                    long startUserEmployee = loginData.optLong("st", 0);
                    // Reads the previous uid before overwriting it, so AppInstall is tracked only
                    // when no user id was stored yet.
                    String uid = ExtendedPreferences.get("uid", null);

                    ExtendedPreferences.set("uid", loginData.optString("userId", "id"));
                    ExtendedPreferences.set("uem", login);

                    if (uid == null) {
                        TrackUtils.onAction("AppInstall", GUIUtils.getApplicationVersionCode() + "");
                    }
                }
                return null;
            } catch (GGAuthException ex) {
                throw ex;
            } catch (IOException e) {
                String errorInfo = getContext().getString(R.string.error_no_internet) + ":11";
                // Replaces the generic ":11" text with the date and time message when certificate
                // chain validation failed.
                if (e.getMessage().toLowerCase().contains("chain validation failed")) {
                    errorInfo = getContext().getString(R.string.error_bad_device_datetime);
                }

                TrackUtils.onAction(this, "login2", "msg", e.getMessage());
                throw new IOException(errorInfo);
            }
        }
    }

    /**
     * Saves the server's minimum build "av" and sets an update deadline. For example, device 120
     * and server 125 gives now plus 432000000 ms. A missing "av" reads as 0, and a device build of
     * 0 is not compared, so both clear the deadline to 0.
     */
    private void updateMinAppVersion(JSONObject loginData) {
        long buildVersionOnDevice = GUIUtils.getApplicationVersionCode();
        long buildVersionOnServer = loginData.optInt("av", 0);
        ExtendedPreferences.setLong("app_build_version_on_server", buildVersionOnServer);
        if (buildVersionOnDevice == 0 || buildVersionOnDevice >= buildVersionOnServer) {
            ExtendedPreferences.setLong("NEED_UPDATE_END_TIME", 0);
        } else {
            // five days from now
            ExtendedPreferences.setLong("NEED_UPDATE_END_TIME", System.currentTimeMillis() + 432000000L);
        }
    }

    @Override
    public void logout(boolean informServer) {
        if (informServer) {
            try {
                new HttpHelperYandexStorage().invokeJSONPost("Account/LogOffMobile", (String) null);
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }
        clearCookies("logout");
        ExtendedPreferences.setInt("ACCOUNT_STATE", 0);
        ExtendedPreferences.set(YANDEX_CONNECTION_TOKEN, "");
        setRefreshToken("");
    }

    /**
     * Clears the bearer token as well as the stored cookies but keeps the refresh token, so the
     * next authorized request logs in again through setAuthToken. The WebView cookie manager is
     * not changed.
     */
    public static void clearCookies(String comment) {
        ExtendedPreferences.set(YANDEX_CONNECTION_TOKEN, "");
        ExtendedPreferences.set("HTTPS_COOKIES", "");
        TrackUtils.onAction("HttpHelper", "ClearCookie", "v", comment);
    }

    private static void setOnlineStatus(int status) {
        HttpHelperYandexStorage.onlineStatus = status;
    }

    private static int getOnlineStatus() {
        return HttpHelperYandexStorage.onlineStatus;
    }

    /**
     * Runs an authorized or unauthorized JSON post off the UI thread. Status 0 means the post
     * returned null or threw, and -1 means it returned a body, for example "{}". The status goes
     * to onComplete on the activity's UI thread only when both activity and callback are non-null.
     */
    public void invokePostInNewThread(final String uri, Map<String, String> params, boolean useAuthorization, Activity activity, Func1<Integer, String> onComplete) {
        new Thread() {
            @Override
            public void run() {
                int status = -1;
                try {
                    status = new HttpHelperYandexStorage().invokeJSONPost(uri, params, useAuthorization) == null ? 0 : -1;
                } catch (Exception ex) {
                    status = 0;
                    ErrorServices.save(ex);
                } finally {
                    if (activity != null && onComplete != null) {
                        int finalStatus = status;
                        activity.runOnUiThread(() -> onComplete.call(finalStatus));
                    }
                }
            }
        }.start();
    }
}
