/*
 * Holds the server endpoints, package names and version-code thresholds used for companion apps,
 * plus two static server calls. The server base comes from the "server" setting through
 * getEndPoint, with GNOM_END_POINT as the default. getWebPoint and getWebPoint2 swap the
 * GNOM_END_POINT_YANDEX API base for its web counterparts. sendSMS and sendWARegistryData post a
 * JSON body through HttpFactory's helper and map the reply to null on success or to a message.
 */
package guru.gnom_dev.network;

import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.HttpFactory;

import org.json.JSONObject;

public class GnomApi {
    public static final boolean FORWARD_SMS_TO_EMAIL = false;
    public static final int GNOM_MESSAGES_MAX_CODE = 66;
    public static final String GNOM_END_POINT_FB = "https://www.facebook.com/sampleapp";
    public static final String GNOM_END_POINT_VK = "https://vk.com/sampleapp";
    public static final String GNOM_END_POINT_YANDEX = "https://booking-host.example/API/";
    public static final String GNOM_END_POINT_YANDEX_WEB = "https://booking-host.example/";
    public static final String GNOM_END_POINT_YANDEX_WEB2 = "https://booking-web.example/";
    public static final boolean USE_MESSAGE_ATTACHMENT = false;
    /**
     * These fields call getEndPoint during class initialization, so they keep the server setting
     * from when GnomApi was first loaded; later changes show only through the getters.
     * GNOM_END_POINT is a compile-time constant, so it is usable here even though it is declared
     * below.
     */
    public static final String GNOM_END_POINT_SHARED = getEndPoint() + "Shared/";
    public static final String GNOM_END_POINT1 = getEndPoint();
    public static final String GNOM_END_POINT2 = getWebPoint2();
    public static final String GNOM_MY_VISITS_BOOKING_LINK = getWebPoint2() + "b/";
    public static final String GNOM_END_POINT = "https://app-host.example/";
    public static final String GNOM_MESSAGES_INTERNAL = "internal";

    public static final int GNOM_MESSAGES_MIN_CODE = 5;
    public static final int GNOM_MESSAGES_MIN_CODE_FOR_MAX = 70;

    public static final String GNOM_MESSAGES_URL = "guru.gnom.gnom_sms";
    public static final int GNOM_MESSAGES_AVAILABLE_CODE = 41;
    public static final int GNOM_GNOM_SERVICES_AVAILABLE_CODE = 30;
    public static final int GNOM_GNOM_SERVICES_MIN_CODE = 17;
    public static final String GNOM_CALLER_URL = "phonedialer.gnom.guru";
    public static final String GNOM_CALLER_INFO_URL = "guru.gnom.call_info";
    public static final String TEXTTO_URL = "guru.gnom.textto";
    public static final int TEXTTO_AVAILABLE_CODE = 4;
    public static final int TEXTTO_MIN_CODE = 4;
    public static final int GNOM_CALLER_MIN_CODE = 17;
    public static final String GNOM_API_LOCATION = "https://app-host.example/downloads/services.apk";
    public static final String GNOM_API_FILE_NAME = "gnom_services.apk";
    public static final int GGS_VERSION_SENDFILES = 58;

    /**
     * Only the "ru" locale gets the first handle; every other locale gets the second.
     */
    public static String getGnomInstagramLink(Context context) {
        String locale = context.getString(R.string.locale);
        switch (locale) {
            case "ru":
                return "sampleapp";
            default:
                return "sampleapp_en";
        }
    }

    /**
     * Returns null on success. It returns "internet problem" when there is no reply, and an error
     * string for a non-zero result or any exception.
     */
    public static String sendSMS(String ph, String txt) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("phone", ph);
            jo.put("text", txt);

            String reply = HttpFactory.getHelper().invokeJSONPost("Company/SendSms", jo.toString());
            if (reply == null) {
                return "internet problem";
            } else {
                JSONObject jr = new JSONObject(reply);
                // getInt throws when "result" is missing, and the catch below turns that into a
                // "SendSms, ..." message.
                int res = jr.getInt("result");
                if (res != 0) {
                    String text = jr.optString("errorText");
                    String stack = jr.optString("callStack");
                    // optString returns "" for absent keys, so a -1 without details reads "error
                    // state:server exception, ". Any other non-zero result, for example 3, gives
                    // "error state:out of tries".
                    return "error state:" + (res == -1 ? "server exception, " + text + stack : "out of tries");
                }
            }

            return null;
        } catch (Exception ex) {
            return "SendSms, " + ex.getMessage();
        }
    }

    /**
     * Follows the same reply protocol as sendSMS, but a -1 result carries no server text or call
     * stack.
     */
    public static String sendWARegistryData(String ph, String code) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("phone", ph);
            jo.put("code", code);

            String reply = HttpFactory.getHelper().invokeJSONPost("Company/SetWAPhoneConfirmationData", jo.toString());
            if (reply == null) {
                return "internet problem";
            } else {
                JSONObject jr = new JSONObject(reply);
                int res = jr.getInt("result");
                if (res != 0) {
                    return "error state:" + (res == -1 ? "server exception" : "out of tries");
                }
            }

            return null;
        } catch (Exception ex) {
            // As in sendSMS, an exception here returns a message, so null always means success.
            return "SendWAReg, " + ex.getMessage();
        }
    }

    /**
     * Reads the saved setting on every call, unlike the static fields that captured it once.
     */
    public static String getEndPoint() {
        return SettingsServices.get("server", GnomApi.GNOM_END_POINT);
    }

    public static String getWebPoint() {
        String url = getEndPoint();
            // Only the exact GNOM_END_POINT_YANDEX string is swapped; any other value, including a
            // custom server, is returned as it is.
            if (TextUtils.equals(GNOM_END_POINT_YANDEX, url)) {
                url = GNOM_END_POINT_YANDEX_WEB;
            }

        return url;
    }
    /**
     * Messenger bots (WhatsApp, Viber) run on the main service only; accounts served through the
     * Yandex endpoint send by SMS and e-mail.
     */
    public static boolean canUseBotMessaging() {
        // The comparison is exact, so any endpoint other than GNOM_END_POINT_YANDEX counts as
        // allowing bots.
        return !TextUtils.equals(GNOM_END_POINT_YANDEX, getEndPoint());
    }

    /**
     * Same as getWebPoint, but maps to GNOM_END_POINT_YANDEX_WEB2; GNOM_END_POINT2 and
     * GNOM_MY_VISITS_BOOKING_LINK are built from it.
     */
    public static String getWebPoint2() {
        String url = getEndPoint();
            if (TextUtils.equals(GNOM_END_POINT_YANDEX, url)) {
                url = GNOM_END_POINT_YANDEX_WEB2;
            }

        return url;
    }
}
