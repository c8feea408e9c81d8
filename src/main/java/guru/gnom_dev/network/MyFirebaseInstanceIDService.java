/*
 * Keeps the current Firebase messaging token in preferences and posts it to the server, using a
 * boolean flag to record whether the server accepted it. A token refresh stores the new token,
 * clears the flag and tries to send at once. startSynch can be called again later, and it resends
 * until the server replies with result 0. The send is synchronized so overlapping retries run one
 * after another, and any network or parse failure leaves the flag false for the next attempt.
 */
package guru.gnom_dev.network;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.HttpHelper;
import guru.gnom_dev.misc.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final String GCM_TOKEN = "gcmToken";
    public static final String SENT_TOKEN_TO_SERVER = "sentFirebaseTokenToServer";

    @Override
    public void onTokenRefresh() {
        MyFirebaseInstanceIDService.reset();
    }

    public static void reset() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ExtendedPreferences.put(GCM_TOKEN, refreshedToken);
        // Clearing the flag before startSynch forces a send, because otherwise an earlier accepted
        // token would block the new one.
        ExtendedPreferences.putBool(SENT_TOKEN_TO_SERVER, false);
        startSynch();
        TrackUtils.onAction("App_GCMId","","id",refreshedToken);

    }

    public static void startSynch() {
        if(!ExtendedPreferences.getBool(SENT_TOKEN_TO_SERVER,false)){
            sendRegistrationToServer(ExtendedPreferences.get(GCM_TOKEN,""));
        }
    }

    /**
     * An empty token sends nothing and leaves the flag as it is.
     */
    private synchronized static void sendRegistrationToServer(String tokenToSend) {
        if (!TextUtils.isEmpty(tokenToSend)) {
            HttpHelper httpHelper = new HttpHelper();
            Map<String, String> params = new HashMap<>();
            params.put("id", tokenToSend);
            params.put("deviceId", PhoneUtils.getDeviceId());

            try{
                String ret = httpHelper.invokePost("Company/SetGCMId2", params);
                if(ret!=null){
                    try {
                        JSONObject json = new JSONObject(ret);
                        int returnValue = json.getInt("result");
                        // Only a JSON reply with result 0 marks the token as sent. A null reply,
                        // any other value or an exception leaves it unsent, so startSynch tries
                        // again.
                        if(returnValue==0){
                            ExtendedPreferences.putBool(SENT_TOKEN_TO_SERVER, true);
                        }
                    } catch (JSONException e) {
                    }
                }
            }catch(Exception ex){
            }
        }
    }
}
