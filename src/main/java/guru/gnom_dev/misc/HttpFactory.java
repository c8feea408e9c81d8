/*
 * Picks the HTTP helper for an API endpoint and logs a user in by trying candidate servers one
 * after another. login walks the list from AccountServices and asks each server's helper to log
 * in. The first success stores that server under the "server" setting. A wrong-server
 * authentication error jumps to the server named in the error. errorInfo collects a '#'-terminated
 * trace marker for every attempt.
 */
package guru.gnom_dev.misc;

import android.text.TextUtils;

import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.network.GnomApi;

import java.util.List;

public class HttpFactory {

    public static HttpHelperBase getHelper() {
        return getHelper(GnomApi.getEndPoint());
    }

    public static HttpHelperBase getHelper(String endPoint) {
        // Only an exact match with this endpoint gets the Yandex storage helper; any other value,
        // null included, gets the Azure helper.
        if (TextUtils.equals(endPoint, "https://api-host.example/API/")) {
            return new HttpHelperYandexStorage();
        } else {
            return new HttpHelperAzureStorage();
        }
    }

    public static void login(String userName, String password, final StringBuilder errorInfo) throws Exception {
        List<String> servers = AccountServices.defineServerList();
        int i = 0;
        // With an empty list server starts as null, so the loop never runs and the method returns
        // without logging in or throwing.
        String server = servers.isEmpty() ? null : servers.get(0);
        while (server != null) {
            Exception exceptionToThrow = null;
            try {
                errorInfo.append("LoginForSn:").append(server).append("#");
                String errorDescription = getHelper(server).login(userName, password, errorInfo);
                // Null means success; a non-null description becomes the exception that is thrown
                // if no later server succeeds.
                if(errorDescription == null) {
                    errorInfo.append("LoginForSnOKK").append("#");
                    SettingsServices.set("server", server);
                    return;
                }
                exceptionToThrow = new Exception(errorDescription);
            } catch (GGAuthException authEx) {
                errorInfo.append("LoginP2:").append(authEx.getMessage()).append("#");
                exceptionToThrow = authEx;
                // the server redirects the account to another server
                if (authEx.getCode() == GGAuthException.ERROR_CODE_WRONG_SERVER) {
                    server = authEx.getServer();
                    // The redirect retries at the named server without advancing i, so it does not
                    // use up an entry of the list.
                    continue;
                }
            }
            catch (Exception e) {
                errorInfo.append("LoginP3:").append(e.getMessage()).append("#");
                exceptionToThrow = e;
            }
            // Only the failure on the last listed server is thrown; a failure on an earlier entry
            // moves on to the next one.
            if (i == servers.size() - 1) {
                throw exceptionToThrow;
            }
            else
            {
                i++;
                server = i < servers.size() ? servers.get(i) : null;
            }
        }
    }


}
