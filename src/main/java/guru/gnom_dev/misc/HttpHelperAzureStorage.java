/*
 * Sends the app's HTTP calls to the backend endpoint and keeps the session cookie and login state
 * in preferences. The invokeGet, invokeJSONPost and invokePost entry points all funnel into
 * invokeRequest. That method checks the network and login state and builds the URL from the
 * endpoint plus encoded query parameters. It then attaches the stored cookie, logging in first
 * with the saved user name and password when none is stored, writes any body, and turns response
 * codes and transport errors into results, one retry or GGNetworkException. The login methods post
 * form-encoded fields, save the Set-Cookie headers as one string under "HTTPS_COOKIES", and read
 * the reply's "result" code into preference keys such as ACCOUNT_STATE, uid and the update
 * deadline. Most failure paths also schedule a sync run ten minutes later through
 * DataSynchService.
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
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action3;
import rx.functions.Func1;

/**
 * Overrides the request and login entry points of HttpHelperBase and relies on its inherited
 * loginDataIsValid, clearCookies and setRefreshToken.
 */
public class HttpHelperAzureStorage extends HttpHelperBase {

    /**
     * Response header whose values invokeLogin and invokeLoginWithPlatform parse into the saved
     * cookie string.
     */
    static final String COOKIES_HEADER = "Set-Cookie";
    private final static String TAG = "HttpHelperAzure";

    /**
     * Uses the same preference key that the login methods write and setCookies reads, so an empty
     * saved string means the next authenticated request logs in first.
     */
    public static boolean hasCookie() {
        return !TextUtils.isEmpty(ExtendedPreferences.get("HTTPS_COOKIES", ""));
    }

    static {
        // Runs once when the class loads and turns off HTTP keep-alive for the whole process, so
        // each HttpURLConnection opens its own socket instead of reusing a pooled one.
        System.setProperty("http.keepAlive", "false");
    }

    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    static Object synchObject = new Object();

    /**
     * Package-private, so only classes in guru.gnom_dev.misc can construct it.
     */
    HttpHelperAzureStorage() {
    }

    @Override
    public void registerWithPlatform(String platform, Context context, String email, String id_token, boolean joinEmail,
                                     Action3<String, Boolean, Exception> callback) {

        // The whole exchange runs on a new plain thread, so the callback is also invoked off the
        // UI thread and callers must post back themselves before touching views.
        Thread t = new Thread(() -> {
            boolean newUser = false;
            String result = "";
            Exception ex = null;
            try {
                // invokeLoginWithPlatform adds token, device, provider and register to this same
                // map before posting it.
                Map<String, String> params = new HashMap<String, String>();
                params.put("id_token", id_token);
                params.put("locale", context.getString(R.string.locale));
                params.put("aguid", AccountUtils.getUserGUID());
                params.put("email", email);

                // joinEmail is sent as the "register" field. A null or empty reply skips all
                // parsing and reaches the final callback with no message and no exception.
                String resultLogin = invokeLoginWithPlatform(params, joinEmail, platform);
                if (!TextUtils.isEmpty(resultLogin)) {
                    // convertStreamToString returns "Exception: SSLException" when the read fails
                    // mid-stream; such a marker is handed to the callback as the message with no
                    // exception, and the return skips the final callback.
                    if (resultLogin.startsWith("Exception:")) {
                        callback.call(resultLogin, newUser, null);
                        return;
                    }
                    JSONObject jsonResult = new JSONObject(resultLogin);
                    // Read before "result", so the callback gets the new-user flag even when the
                    // server reports an error code.
                    newUser = jsonResult.optInt("nu", 0) == 1;
                    // getInt throws JSONException when "result" is missing, which falls into the
                    // generic catch and becomes the callback message.
                    int resultValue = jsonResult.getInt("result");
                    // Code 0 means success, -1 bad credentials (also resets ACCOUNT_STATE to 0),
                    // -5 a device bound to another user; any other code passes the server's
                    // "errorText" through.
                    if (resultValue == 0) {
                        updateMinAppVersion(jsonResult);
                        ExtendedPreferences.setLong("app_build_version_published", jsonResult.optInt("pv", 0));
                        ExtendedPreferences.setLong("app_user_email_confirmed", jsonResult.optInt("c", 1));
                        long st = jsonResult.optLong("st", 0);

                        String uid = jsonResult.optString("userId", "id");
                        ExtendedPreferences.set("uid", uid);
                        String rt = jsonResult.optString("rt", "");
                        // An absent "rt" stores an empty refresh token; invokeLogin later sends
                        // whatever is saved under LOGIN_REFRESH_TOKEN as its "rt" field.
                        setRefreshToken(rt);
                        TrackUtils.onAction("AppInstall", "" + GUIUtils.getApplicationVersionCode());
                    } else if (resultValue == -1) {
                        result = context.getString(R.string.login_invalid_login_pass_msg);
                        ExtendedPreferences.setInt("ACCOUNT_STATE", 0);
                    } else if (resultValue == -5) {
                        // The format placeholder in the localized text is filled with the email
                        // the caller passed in.
                        result = String.format(getContext().getString(R.string.another_user_used_device), email);
                    } else {
                        result = jsonResult.getString("errorText");
                    }
                }
            } catch (GGAuthException ex1) {
                // Auth rejections reach the callback only as the exception, with the message left
                // as an empty string.
                ex = ex1;
            } catch (IOException ex1) {
                // The ":6" tag differs from the ":7" and ":8" tags that login adds to the same
                // no-internet text, and the raw exception text follows on a new line.
                TrackUtils.onAction(context, "login2", "msg", ex1.getMessage());
                result = context.getString(R.string.error_no_internet) + ":6" + "\n" + ex1.getMessage();
                ex = ex1;
            } catch (Exception ex1) {
                TrackUtils.onAction(context, "login", ex1);
                result = ex1.getMessage();
                ex = ex1;
            }
            // Success is reported only when there is neither a message nor an exception; for
            // example a -1 reply yields the invalid-login text with a null exception.
            if (TextUtils.isEmpty(result) && ex == null)
                callback.call(null, newUser, null);
            else
                callback.call(result, newUser, ex);

        });
        t.start();
    }

    @Override
    public String[] invokeGet(String apiName, Map<String, String> params)
            throws AuthenticatorException, IOException {
        // Unauthenticated GET: no login check, cookies or App-Key header, and the body is read
        // with convertStreamToString; the array holds the body and the response content type.
        return invokeRequest(apiName, null, params, false, false, null, "");
    }

    @Override
    public String invokeJSONPost(String apiName, Map<String, String> params)
            throws AuthenticatorException, IOException {
        // The overloads without the flag default to authenticated, and every invokeJSONPost
        // variant ends in the four-argument form.
        return invokeJSONPost(apiName, params, true);
    }

    @Override
    public String invokeJSONPost(String apiName, Map<String, String> params, boolean authenticated)
            throws AuthenticatorException, IOException {
        // Map values go into the query string and no body is written, so the request carries the
        // form-encoded Content-Type header.
        return invokeJSONPost(apiName, null, params, authenticated);
    }

    @Override
    public String invokeJSONPost(String apiName, String jsonBody)
            throws AuthenticatorException, IOException {
        return invokeJSONPost(apiName, jsonBody, true);
    }

    @Override
    public String invokeJSONPost(String apiName, String jsonBody, boolean authenticated)
            throws AuthenticatorException, IOException {
        // A JSON string is written as the request body with Content-Type application/json and no
        // query parameters.
        return invokeJSONPost(apiName, jsonBody, null, authenticated);
    }

    @Override
    public String invokeJSONPost(String apiName, String body, Map<String, String> params, boolean authenticated)
            throws AuthenticatorException, IOException {
        // result[1] is the response content type. A non-empty type without "/json", such as
        // "text/html; charset=utf-8", is treated as a bad session: cookies are cleared and the
        // request is sent once more, and a second non-JSON reply raises AuthenticatorException. A
        // null or empty type is accepted as is.
        String[] result = invokeRequest(apiName, body, params, true, authenticated, this::convertStreamToString, "");
        if (!TextUtils.isEmpty(result[1]) && !result[1].contains("/json")) {
            clearCookies("bad cookie1");
            result = invokeRequest(apiName, body, params, true, authenticated, this::convertStreamToString, "");
            if (!TextUtils.isEmpty(result[1]) && !result[1].contains("/json"))
                throw new AuthenticatorException("bad cookie1");
        }
        return result[0];
    }

    @Override
    public String[] invokePost(String apiName, String body, Func1<InputStream, String> converter)
            throws AuthenticatorException, IOException {
        // Always an authenticated POST; the caller's converter turns the stream into the string,
        // and no content-type check is made.
        return invokeRequest(apiName, body, null, true, true, converter, "");
    }

    /**
     * Sends through HttpFactory.getHelper() on a new thread. The callback runs on the UI thread,
     * and only when both the activity and the callback are non-null; its return value is ignored.
     */
    public void invokePostInNewThread(final String apiName, final Map<String, String> params, final boolean authenticated,
                                      final Activity mainActivity, final Func1<Integer, String> callback) {
        Thread t = new Thread(() -> {
            // A one-element array lets both lambdas write the result, since captured locals must
            // be effectively final.
            final int[] result = new int[]{-1};
            try {
                String resultString = HttpFactory.getHelper().invokeJSONPost(apiName, params, authenticated);
                // A non-null reply maps to -1, a null reply or any exception to 0.
                result[0] = (resultString != null) ? -1 : 0;
            } catch (Exception ex) {
                ErrorServices.save(ex);
                result[0] = 0;
            } finally {
                if (mainActivity != null && callback != null)
                    mainActivity.runOnUiThread(() -> callback.call(result[0]));
            }
        });
        t.start();
    }

    /**
     * Returns {body, contentType}. retryOnErrorHint is "" on the first call and names the
     * condition behind the current retry ("302" or an exception class name), so the same condition
     * is not retried a second time.
     */
    private String[] invokeRequest(String apiName, String postBody, Map<String, String> params, boolean isPost,
                                   boolean authenticated, Func1<InputStream, String> converter, String retryOnErrorHint) throws AuthenticatorException, IOException {
        // Without a network the call fails before opening a connection and schedules a sync ten
        // minutes later.
        if (!PhoneUtils.isNetworkAvailable(getContext())) {
            DataSynchService.executeWithDelay(DBTools.getContext(), 10 * CommonConstants.MILLISECONDS_IN_MINUTE);
            throw new GGNetworkException(getContext().getString(R.string.no_internet_connection), "");
        }

        // Thrown outside the inner try, so this rejection skips the logout that the
        // AuthenticatorException catch below performs.
        if (!loginDataIsValid() && authenticated) {
            throw new AuthenticatorException();
        }

        // Parameters always go into the query string, POST included; for example {id=5} gives
        // "?id=5", and a null or empty map gives "".
        String paramsString = getParamsToString(params, true);

        // Names starting with "http:" are used as absolute URLs; anything else, including an
        // "https:" URL, is appended to the endpoint, so "Account/LogOffMobile" becomes endpoint +
        // "Account/LogOffMobile".
        String url = ((apiName.startsWith("http:")) ? "" : GnomApi.getEndPoint()) + apiName + paramsString;
        Log.d(TAG, "url is " + url);

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            Log.d(TAG, "prepare request " + url);

            int result;
            String resultString = null, contentType = null;

            try {
                urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                urlConnection.setRequestProperty("Accept", "*/*");
                // The method starts as GET and is switched to POST below when isPost is set;
                // 120000 ms gives two minutes each for connecting and reading.
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(120000);
                urlConnection.setReadTimeout(120000);
                if (authenticated)
                    urlConnection.setRequestProperty("App-Key", "YOUR_APP_KEY");
                // Content-Type depends on whether a body exists, not on isPost, so a GET still
                // carries the form-encoded header.
                if (postBody != null) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                } else {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }

                // setCookies may run a full login first, so an authenticated request can make an
                // extra round trip and raise login's exceptions, which the catches below
                // translate.
                if (authenticated)
                    setCookies(urlConnection);

                // The deviceId and debug headers are only added to POST requests.
                if (isPost) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    String requestType = urlConnection.getRequestMethod();
                    urlConnection.setRequestProperty("deviceId", DeviceServices.getDeviceId());
                    if (AccountUtils.isDebugAccount())
                        urlConnection.setRequestProperty("debug", "1");
                }
                // Must follow every setRequestProperty call, because a connection with a body is
                // connected here and its headers can no longer change.
                applyPostParam(postBody, urlConnection);

                // For a request without a body, this is the call that sends it and waits for the
                // status line.
                result = urlConnection.getResponseCode();
                contentType = urlConnection.getContentType();

                // A 301 on an unauthenticated call returns the "redirected" marker and an empty
                // content type without reading the body.
                if (result == 301 && !authenticated) {
                    return new String[]{"redirected", ""};
                }

                // A 302 on an authenticated call clears the cookies and retries once with hint
                // "302"; if that retry also gets 302, the code falls through and reads the
                // redirect body as a normal result, since 302 is below 400.
                if (result == 302 && authenticated) {
                    clearCookies("response 302");
                    if (!TextUtils.equals("302", retryOnErrorHint)) {
                        return invokeRequest(apiName, postBody, params, isPost, authenticated, converter, "302");
                    }
                }

                // Any code below 400 that was not handled above, including other 3xx codes, is
                // read as a successful body.
                if (result < 400) {
                    try {
                        in = urlConnection.getInputStream();
                        if (converter != null)
                            resultString = converter.call(in);
                        else
                            resultString = convertStreamToString(in);
                    } finally {
                        in.close();
                    }
                } else {
                    // For example a 404 with reason "Not Found" is tracked and saved with the URL
                    // and body, then thrown as IOException("Not Found"). The IOException catch
                    // below turns it into GGNetworkException("Unable to reach server", "1:Not
                    // Found") and schedules a sync. A 500 also opens the log activity when
                    // TrackUtils allows it.
                    String errorMessage = "Server error " + result + ":" + url;
                    IOException exception = new IOException(errorMessage);
                    String serverMessage = urlConnection.getResponseMessage();
                    if (result == 500 && TrackUtils.canSaveSpecialAction())
                        GnomApplication.startLogActivity(getContext(), exception, ErrorDA.getCustomStackTrace(exception),
                                url + "#$#" + postBody, false);
                    if ("Invalid cheque template".equals(serverMessage))
                        serverMessage = getContext().getString(R.string.invalid_template);
                    TrackUtils.onAction(this, "responseCode " + result, "q", url + ":" + postBody);
                    ErrorServices.save(exception, url + ":" + postBody);
                    throw new IOException(serverMessage);
                }

                return new String[]{resultString, contentType};
            } catch (javax.net.ssl.SSLException | java.net.UnknownHostException e) {
                clearCookies(e.getMessage());
                if (TextUtils.equals(e.getClass().getName(), retryOnErrorHint)) {
                    DataSynchService.executeWithDelay(DBTools.getContext(), 10 * CommonConstants.MILLISECONDS_IN_MINUTE);
                    throw new GGNetworkException(getContext().getString(R.string.no_internet_connection),
                            "0" + e.getMessage());
                }
                // retry once, remembering which exception caused the retry
                return invokeRequest(apiName, postBody, params, isPost, authenticated, converter, e.getClass().getName());
            } catch (java.net.SocketTimeoutException | java.net.SocketException | java.net.HttpRetryException e) {
                // Timeouts, socket errors and HttpRetryException are not retried; a "1"-prefixed
                // detail distinguishes them from the SSL and host path.
                clearCookies(e.getMessage());
                DataSynchService.executeWithDelay(DBTools.getContext(), 10 * CommonConstants.MILLISECONDS_IN_MINUTE);
                throw new GGNetworkException("GG Timeout", "1" + e.getMessage());
            } catch (java.lang.NullPointerException | java.lang.InternalError e) {
                DataSynchService.executeWithDelay(DBTools.getContext(), 10 * CommonConstants.MILLISECONDS_IN_MINUTE);
                throw new GGNetworkException(getContext().getString(R.string.no_internet_connection),
                        "1" + e.getMessage());
            } catch (AuthenticatorException e) {
                // logout(false) clears local state without posting LogOffMobile, which would
                // itself go back through invokeRequest.
                logout(false);
                TrackUtils.onAction(this, "AuthenticatorException1", "s", e.getMessage());
                throw e;
            } catch (AuthenticationException e) {
                // AuthenticationException comes from the login that setCookies may run, for
                // example a -1 or -2 result code, and leaves the method as AuthenticatorException.
                logout(false);
                TrackUtils.onAction(this, "AuthenticationException", "s", e.getMessage());
                throw new AuthenticatorException(e.getMessage());
            } catch (JSONException e) {
                ErrorServices.save(e);
                DataSynchService.executeWithDelay(DBTools.getContext(), 10 * CommonConstants.MILLISECONDS_IN_MINUTE);
                throw new GGNetworkException("Synch problem1", "1" + e.getMessage());
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null && errorMessage.toLowerCase().contains("chain validation failed"))
                    errorMessage = getContext().getString(R.string.error_bad_device_datetime);
                DataSynchService.executeWithDelay(DBTools.getContext(), 10 * CommonConstants.MILLISECONDS_IN_MINUTE);
                throw new GGNetworkException("Unable to reach server", "1:" + errorMessage);
            }
        } finally {
            // Errors from disconnect are ignored so they cannot replace the result or the
            // exception already on its way out.
            if (null != urlConnection) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * A null body does nothing, and the connection is then opened by getResponseCode. Otherwise
     * the UTF-8 bytes are written (for example "é" takes two bytes) and the stream is closed in
     * the finally block.
     */
    private void applyPostParam(String body, HttpURLConnection urlConnection)
            throws IOException {
        if (body != null) {
            byte[] outputInBytes = body.getBytes("UTF-8");
            DataOutputStream wr = null;

            try {
                urlConnection.connect();
                wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(outputInBytes);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorServices.save(e);
                throw e;
            } finally {
                if (wr != null)
                    wr.close();
            }
        }
    }

    /**
     * All string lookups and network checks use the context held by DBTools, not the one a caller
     * may pass in.
     */
    private Context getContext() {
        return DBTools.getContext();
    }

    private void setCookies(HttpURLConnection urlConnection)
            throws AuthenticatorException, AuthenticationException, JSONException, IOException {
        // Logs in synchronously when no cookie is saved. The user name comes from
        // FileStoredSettings and the password from ExtendedPreferences, and login's returned
        // message is ignored.
        if (TextUtils.isEmpty(ExtendedPreferences.get("HTTPS_COOKIES", ""))) {
            login(FileStoredSettings.get("__USER_NAME__", ""),
                    ExtendedPreferences.get("__USER_PASS__", null), new StringBuilder());
        }
        // Read again after the possible login; if it is still empty, no Cookie header is sent and
        // the request goes out without a session.
        String cookies = ExtendedPreferences.get("HTTPS_COOKIES", "");
        if (!TextUtils.isEmpty(cookies))
            urlConnection.setRequestProperty("Cookie", cookies);
    }

    /**
     * Posts the login form to the server to authorize a user.
     *
     * @param params          login form fields, e.g. "Email", "Password", "RememberMe"
     * @param isRegistration  Indicates if this is a registration
     */
    @Override
    public String invokeLogin(Map<String, String> params, boolean isRegistration, StringBuilder sb) throws IOException, AuthenticationException {
        // Registration and login post to different endpoints; the rest of the flow is the same.
        String login_api_url = GnomApi.getEndPoint() + (isRegistration ? "Account/RegisterCompanyMobile/" : "Account/LoginCompanyMobile/");

        HttpURLConnection urlConnection = null;
        String resultString = null;

        try {
            urlConnection = (HttpURLConnection) (new URL(login_api_url)).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // Writes into the caller's map, so the caller sees these fields afterwards, and a map
            // that rejects put would throw here.
            String pushToken = ExtendedPreferences.get("pushToken", null);
            if (!TextUtils.isEmpty(pushToken))
                params.put("token", pushToken);
            params.put("device", DeviceServices.getDeviceId());
            params.put("locale", DBTools.getContext().getString(R.string.locale));
            params.put("aguid", AccountUtils.getUserGUID());
            // refString is always sent empty; rt carries the stored refresh token, which login has
            // already put under the same key.
            params.put("refString", "");
            params.put("rt", ExtendedPreferences.get("LOGIN_REFRESH_TOKEN", ""));
            // sb collects a trail of stage markers for the caller; a successful login leaves
            // "InvLogP0:<url>#InvLogP1:200#InvLogP2:200#InvLogP3:NoExcep#".
            sb.append("InvLogP0: " + login_api_url + "#");
            // Form fields go in the body, without the leading "?" used for query strings.
            applyPostParam(getParamsToString(params, false), urlConnection);
            int responseCode = urlConnection.getResponseCode();
            sb.append("InvLogP1:" + responseCode + "#");

            InputStream in = null;
            // Codes of 400 and above are read from the error stream so the server's error body
            // becomes resultString.
            if (responseCode >= 400) {
                TrackUtils.onActionSpecial(null, "InvokeLogin", "ResponseCode", String.valueOf(responseCode));
                in = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }

            try {
                sb.append("InvLogP2:" + responseCode + "#");
                resultString = convertStreamToString(in);
                // Auth status codes are checked before the "Exception:" marker. The body is parsed
                // for its "server" field, so a non-JSON body raises JSONException instead, and the
                // generic catch rethrows it as IOException.
                if (GGAuthException.isGGAuthException(responseCode)) {
                    String server = new JSONObject(resultString).optString("server", "");
                    throw new GGAuthException(responseCode, server, "InvokeLogin Azure");
                } else if (!resultString.startsWith("Exception:")) {
                    sb.append("InvLogP3:NoExcep#");
                    // A new CookieManager is used for each reply, so earlier cookies never carry
                    // over; only the first cookie of each Set-Cookie header is kept. The joined
                    // string is given to the WebView cookie store for the endpoint and saved for
                    // setCookies. A reply without Set-Cookie leaves the saved string unchanged,
                    // and error replies that are not SSL markers also store cookies.
                    List<String> cookies = urlConnection.getHeaderFields().get(COOKIES_HEADER);
                    if (cookies != null) {
                        CookieManager cookieManager = new CookieManager();
                        for (String cookie : cookies)
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        String cookiesString = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
                        android.webkit.CookieManager.getInstance().setCookie(GnomApi.getEndPoint(), cookiesString);
                        ExtendedPreferences.set("HTTPS_COOKIES", cookiesString);
                    }
                    // A registration reply signs the new account in: keep its user id and refresh token.
                    JSONObject registerReply = isRegistration && responseCode < 400 ? new JSONObject(resultString) : null;
                    // optInt defaults to -1, so a reply without "result" is not taken as success;
                    // the plain login path stores uid in login() instead.
                    if (registerReply != null && registerReply.optInt("result", -1) == 0) {
                        ExtendedPreferences.set("uid", registerReply.optString("userId", "id"));
                        setRefreshToken(registerReply.optString("rt", ""));
                    }
                } else {
                    // The SSL failure marker is kept in the trail, cut to 200 characters, and
                    // returned as resultString when the code is below 400.
                    sb.append("InvLogP4:" + TextUtilsExt.cutToLength(resultString, 200) + "#");
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            Log.d(TAG, "login response code is " + responseCode);
            // Checked after the stream is closed. For example a 500 with body "oops" saves the
            // body and throws IOException("oops\n"), since convertStreamToString ends every line
            // with a newline; the generic catch rethrows it with the same message and the trail
            // ends "InvLogP5:#InvLogP8#".
            if (responseCode >= 400) {
                sb.append("InvLogP5:#");
                ErrorServices.save("HttpHelper", resultString);
                throw new IOException(resultString);
            }
        } catch (GGAuthException e) {
            sb.append("InvLogP7#");
            throw e;
        } catch (SocketTimeoutException | SocketException e) {
            sb.append("InvLogP6:" + TextUtilsExt.cutToLength(e.getMessage(), 300) + "#");
            throw e;
        } catch (javax.net.ssl.SSLHandshakeException e) {
            sb.append("InvLogP9#SSLHandshakeExcp");
            throw new IOException(e.getMessage() + "$$" + ErrorDA.getCustomStackTrace(e.getCause()));
        } catch (Exception e) {
            sb.append("InvLogP8#");
            if (!TextUtils.equals(e.getMessage(), "Hostname 'service-host.example' was not verified"))
                throw new IOException(e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return resultString;
    }

    /**
     * Builds a TLS SSLContext whose null key and trust manager arguments select the platform
     * defaults.
     */
    private static void setIgnoreCertificates() throws NoSuchAlgorithmException, KeyManagementException {
        // Use the platform's default trust managers to validate certificate chains
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new java.security.SecureRandom());
        // Changes the default factory for every HttpsURLConnection opened afterwards in the
        // process, not only this class's.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        // Host names are checked by the platform's default host name verifier
    }

    /**
     * Same flow as invokeLogin against the fixed ExternalSignIn endpoint, without a stage trail,
     * and an auth status code is rejected before any body is read.
     */
    @Override
    public String invokeLoginWithPlatform(Map<String, String> params, boolean isRegistration, String platform) throws IOException, AuthenticationException {
        String login_api_url = GnomApi.getEndPoint() + "Account/ExternalSignIn/";

        HttpURLConnection urlConnection = null;
        String resultString = null;

        try {
            urlConnection = (HttpURLConnection) (new URL(login_api_url)).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            String pushToken = ExtendedPreferences.get("pushToken", null);
            if (!TextUtils.isEmpty(pushToken))
                params.put("token", pushToken);
            params.put("device", DeviceServices.getDeviceId());
            params.put("provider", platform);
            // The flag is sent as the text "true" or "false".
            params.put("register", "" + isRegistration);
            applyPostParam(getParamsToString(params, false), urlConnection);
            int responseCode = urlConnection.getResponseCode();

            InputStream in = null;
            try {
                // Throwing before a stream is opened leaves in null, so the finally block skips
                // the close.
                if (GGAuthException.isGGAuthException(responseCode)) {
                    throw new GGAuthException(responseCode, "Login Azure by " + platform);
                } else if (responseCode >= 400) {
                    TrackUtils.onActionSpecial(null, "SignInWith" + platform, "ResponseCode", String.valueOf(responseCode));
                    in = new BufferedInputStream(urlConnection.getErrorStream());
                } else {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }

                resultString = convertStreamToString(in);
                // Stores cookies as invokeLogin does; reading uid and the refresh token from the
                // reply is left to registerWithPlatform.
                if (!resultString.startsWith("Exception:")) {
                    List<String> cookies = urlConnection.getHeaderFields().get(COOKIES_HEADER);
                    if (cookies != null) {
                        CookieManager cookieManager = new CookieManager();
                        for (String cookie : cookies)
                            cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        String cookiesString = TextUtils.join(";", cookieManager.getCookieStore().getCookies());
                        android.webkit.CookieManager.getInstance().setCookie(GnomApi.getEndPoint(), cookiesString);
                        ExtendedPreferences.set("HTTPS_COOKIES", cookiesString);
                    }
                }
            } finally {
                if (in != null)
                    in.close();
            }

            Log.d(TAG, "login response code is " + responseCode);
            // The error body becomes the IOException message, and the generic catch below rethrows
            // it as a new IOException with that same message.
            if (responseCode >= 400) {
                ErrorServices.save("HttpHelper", resultString);
                throw new IOException(resultString);
            }
        } catch (GGAuthException e) {
            throw e;
        } catch (SocketTimeoutException | SocketException e) {
            // network failure: report it to the caller
            throw e;
        } catch (Exception e) {
            // As in invokeLogin, this one hostname-verification message is swallowed and the
            // possibly null resultString is returned.
            if (!TextUtils.equals(e.getMessage(), "Hostname 'service-host.example' was not verified"))
                throw new IOException(e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return resultString;
    }

    /**
     * Keys are appended as they are and values are URL-encoded in UTF-8 with null as empty. For
     * example {a="x y", b=null} with the "?" gives "?a=x+y&b=", and HashMap iteration order
     * decides the parameter order.
     */
    private String getParamsToString(Map<String, String> params, boolean needQuestionSymbol) {
        try {
            StringBuilder paramsString = new StringBuilder();
            if (params != null && params.size() > 0) {
                if (needQuestionSymbol)
                    paramsString.append("?");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    paramsString.append(entry.getKey());
                    paramsString.append("=");
                    String value = entry.getValue();
                    paramsString.append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
                    paramsString.append("&");
                }
                // remove last '&'
                paramsString.setLength(paramsString.length() - 1);
            }
            return paramsString.toString();
        } catch (UnsupportedEncodingException e) {
            ErrorServices.save(e);
        }
        return "";
    }

    /**
     * Reads the stream line by line with the default charset (UTF-8 on Android) and ends every
     * line with "\n", so "a\r\nb" becomes "a\nb\n". The stream is closed in every case.
     */
    private String convertStreamToString(final InputStream is) {
        BufferedReader reader = null;
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (javax.net.ssl.SSLException excp) {
            // Must precede the IOException catch. Callers detect this marker with
            // startsWith("Exception:").
            return "Exception: SSLException";
        } catch (IOException ex) {
            // Other read errors are saved and whatever text was read so far is returned.
            ErrorServices.save(ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }

        return sb.toString();
    }

    /**
     * Returns the lines without terminators, or null when reading fails.
     */
    private ArrayList<String> convertStreamToStringArray(final InputStream is) {
        BufferedReader reader = null;
        ArrayList<String> sb = new ArrayList<>(5);
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.add(line);
            }
        } catch (javax.net.ssl.SSLException excp) {
            return null;
        } catch (IOException ex) {
            ErrorServices.save(ex);
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }

        return sb;
    }

    /**
     * Performs authentication against the backend
     *
     * @throws AuthenticationException
     * @throws IOException
     * @throws JSONException
     */
    @Override
    public String login(String email, String password, StringBuilder sb) throws AuthenticationException, IOException, JSONException {
        // Returns null after a completed exchange, the no-internet text tagged ":7" when offline
        // (no request is made), or the "Exception:" marker as a server error. Result codes -1 and
        // -2 throw AuthenticationException, and any other non-zero code returns null without
        // storing anything.
        String serverError = null;
        if (!PhoneUtils.isNetworkAvailable(getContext())) {
            TrackUtils.onAction(this, "login1", "msg", "NoNetwork");
            return getContext().getString(R.string.error_no_internet) + ":" + 7;
        }
        // A mutable HashMap is needed because invokeLogin adds its own fields to it.
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("Email", email);
        loginParams.put("Password", password);
        loginParams.put("rt", ExtendedPreferences.get("LOGIN_REFRESH_TOKEN", ""));
        loginParams.put("RememberMe", "true");

        sb.append("Login1P1:#");
        try {
            String resultString = invokeLogin(loginParams, false, sb);
            if (!TextUtils.isEmpty(resultString)) {
                if (resultString.startsWith("Exception:")) {
                    serverError = resultString;
                    sb.append("Login1P5:" + resultString + "#");
                } else {
                    JSONObject jsonResult = new JSONObject(resultString);
                    int result = jsonResult.getInt("result");
                    // The saved name and password let setCookies log in again later without the
                    // user. ACCOUNT_STATE becomes 3 here, while logout and a -1 platform reply set
                    // it to 0.
                    if (result == 0) {
                        FileStoredSettings.set("__USER_NAME__", email);
                        ExtendedPreferences.setInt("ACCOUNT_STATE", 3);
                        ExtendedPreferences.set("__USER_PASS__", password);
                        updateMinAppVersion(jsonResult);
                        ExtendedPreferences.setLong("app_build_version_published", jsonResult.optInt("pv", 0));
                        // The "GL" value inside "exak" is saved only when present and non-empty;
                        // otherwise the previous GPLACES value stays.
                        JSONObject exak = jsonResult.optJSONObject("exak");
                        if (exak != null) {
                            String gPlacesKey = exak.optString("GL", null);
                            if (!TextUtils.isEmpty(gPlacesKey))
                                ExtendedPreferences.set("GPLACES", gPlacesKey);
                        }
                        ExtendedPreferences.setLong("app_user_email_confirmed", jsonResult.optInt("c", 1));
                        long st = jsonResult.optLong("st", 0);

                        String uid = jsonResult.optString("userId", "id");
                        String rt = jsonResult.optString("rt", "");
                        setRefreshToken(rt);

                        // Must be read before uid is overwritten on the next lines; AppInstall is
                        // tracked only when no uid was stored before.
                        boolean isFirstStart = (ExtendedPreferences.get("uid", null) == null);

                        ExtendedPreferences.set("uid", uid);
                        ExtendedPreferences.set("uem", email);

                        if (isFirstStart) {
                            TrackUtils.onAction("AppInstall", "" + GUIUtils.getApplicationVersionCode());
                        }
                    } else if (result == -1 || result == -2) {
                        // AuthenticationException is not an IOException, so it passes the catch
                        // below unchanged.
                        throw new AuthenticationException(getContext().getString(R.string.login_invalid_login_pass_msg));
                    }
                }
            } else {
                sb.append("Login1P4:#");
            }
        } catch (GGAuthException e) {
            sb.append("Login1P3:#");
            throw e;
        } catch (IOException e) {
            // Any IOException from invokeLogin, including the rewrapped 4xx and 5xx bodies, is
            // replaced with the no-internet text tagged ":8", or the bad-date text for certificate
            // chain failures; the original message survives only in sb and tracking.
            sb.append("Login1P2:" + e.getMessage() + "#");
            String internetProblem = getContext().getString(R.string.error_no_internet) + ":" + 8;
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("chain validation failed"))
                internetProblem = getContext().getString(R.string.error_bad_device_datetime);
            TrackUtils.onAction(this, "login2", "msg", e.getMessage());
            throw new IOException(internetProblem);
        }

        return serverError;
    }

    /**
     * "av" is the minimum build the server accepts. For example, installed build 120 with av 125
     * sets a deadline five days from now, while av 0 or 120 resets it to 0, as does an unknown
     * installed build of 0.
     */
    private void updateMinAppVersion(JSONObject root) {
        long currentVersionCode = GUIUtils.getApplicationVersionCode();
        long newMinVersionCode = root.optInt("av", 0);
        ExtendedPreferences.setLong("app_build_version_on_server", newMinVersionCode);
        if (currentVersionCode != 0 && currentVersionCode < newMinVersionCode)
            ExtendedPreferences.setLong("NEED_UPDATE_END_TIME", System.currentTimeMillis() + 5 * CommonConstants.MILLISECONDS_IN_DAY);
        else ExtendedPreferences.setLong("NEED_UPDATE_END_TIME", 0);
    }

    /**
     * The server call has to come before the cookies are cleared, since it is an authenticated
     * request; its failures are saved and ignored, and the local cleanup always runs.
     */
    @Override
    public void logout(boolean serverOperation) {
        if (serverOperation) {
            //1.1 Логоф -> пишем на сервер
            try {
                // The String cast selects the body overload; a bare null would be ambiguous
                // between the String and Map overloads and would not compile.
                invokeJSONPost( "Account/LogOffMobile",
                        (String)null);
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }
        //1.2 Удаляем куки
        clearCookies("logout");

        ExtendedPreferences.setInt("ACCOUNT_STATE", 0);

        setRefreshToken("");
    }

    /**
     * A static int starts at zero, which equals ONLINE_STATUS_OFF.
     */
    private static int onlineStatus;
    private static final int ONLINE_STATUS_ON = 1;
    private static final int ONLINE_STATUS_OFF = 0;

    private static void setOnlineStatus(int newStatus) {
        onlineStatus = newStatus;
    }

    private static int getOnlineStatus() {
        return onlineStatus;
    }


}
