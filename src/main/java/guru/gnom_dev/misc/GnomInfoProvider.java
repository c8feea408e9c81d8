/*
 * Answers queries from outside apps through an Android content provider, using the query call as a
 * command channel rather than a table read. query matches the URI to a numeric code and sends it
 * to one handler. Selection, sortOrder and selectionArgs carry phones, JSON payloads, package
 * names or action names, and projection is ignored. Results come back in one of three ways: as
 * JSON in the message of a thrown IllegalArgumentException, as extras on an empty cursor, or as
 * null. Every handler relies on DBTools.setUp having run at the start of query. The external-app
 * launcher shares static de-duplication state across calls under one lock.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.phone.PhoneCallReceiver;
import guru.gnom_dev.phone.SendMessageService;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GnomInfoProvider extends ContentProvider {

    /**
     * Provider authority. The UriMatcher registers every path under it, and getType builds each
     * MIME subtype from it.
     */
    public static final String AUTHORITY = "guru.gnom_dev.providers";

    /**
     * No delete is supported. Every action, writes included, arrives through query instead.
     */
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        int type = uriMatcher.match(uri);
        String msgType = "";
        String msgMimeType = "";
        switch (type) {
            case URI_CLIENT_INFO:
                msgType = CLIENT_INFO;
                msgMimeType = SET_STRING;
                break;
            case URI_CLIENT_INFO_ID:
                msgType = CLIENT_INFO;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_CLIENT_EVENTS:
                msgType = CLIENT_EVENT_LIST;
                msgMimeType = SET_STRING;
                break;
            case URI_CLIENT_EVENTS_ID:
                msgType = CLIENT_EVENT_LIST;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_MSG_LIST:
                msgType = CLIENT_MSG_LIST;
                msgMimeType = SET_STRING;
                break;
            case URI_MSG_LIST_ID:
                msgType = CLIENT_MSG_LIST;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_SAVE_TRACK:
                msgType = SAVE_TRACK;
                msgMimeType = SET_STRING;
                break;
            case URI_SAVE_TRACK_ID:
                msgType = SAVE_TRACK;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_SAVE_ERROR:
                msgType = SAVE_ERROR;
                msgMimeType = SET_STRING;
                break;
            case URI_SAVE_ERROR_ID:
                msgType = SAVE_ERROR;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_SET_CALL_STATE:
                msgType = SET_CALL_STATE;
                msgMimeType = SET_STRING;
                break;
            case URI_SET_CALL_STATE_ID:
                msgType = SET_CALL_STATE;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_SEND_SMS:
                msgType = SEND_SMS;
                msgMimeType = SET_STRING;
                break;
            case URI_SEND_SMS_ID:
                msgType = SEND_SMS;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_AUTOMATION:
                msgType = AUTOMATION;
                msgMimeType = SET_STRING;
                break;
            case URI_AUTOMATION_ID:
                msgType = AUTOMATION;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_START_EXTERNAL_APP:
                msgType = START_EXTERNAL_APP;
                msgMimeType = SET_STRING;
                break;
            case URI_START_EXTERNAL_APP_ID:
                msgType = START_EXTERNAL_APP;
                msgMimeType = SINGLE_STRING;
                break;
            case URI_SAVE_CONTACT:
                msgType = SAVE_CONTACT;
                msgMimeType = SET_STRING;
                break;
            case URI_SAVE_CONTACT_ID:
                msgType = SAVE_CONTACT;
                msgMimeType = SINGLE_STRING;
                break;
        }

        // For a URI no case handles, both strings stay empty and the result is just AUTHORITY plus
        // a dot. Unlike query, this path throws nothing.
        return msgMimeType + AUTHORITY + "." + msgType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Does no setup here. Database access is prepared on each query call instead.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Single entry point for all commands. The plain and "/#" forms of each path share one branch,
     * and the numeric id segment is never read.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Must run before any DA or service call below, because every handler reads the database
        // through them.
        DBTools.setUp(getContext());

        // When isSuperTrial is true, every URI gets null before matching, including URIs that
        // would otherwise throw "Wrong URI".
        if (PaymentLogic.isSuperTrial())
            return null;

        // Records each incoming call with its uri, selection and sortOrder joined by "#" and "@".
        TrackUtils.onActionSpecial("GnomProvider", "getQuery", "p", uri + "#" + selection + "@" + sortOrder);

        int type = uriMatcher.match(uri);

        switch (type) {

            case URI_CLIENT_INFO_ID:
            case URI_CLIENT_INFO:
                // The selection holds the phone number to look up.
                return getClientInfo(selection);

            case URI_CLIENT_EVENTS_ID:
            case URI_CLIENT_EVENTS:
                // The first three selectionArgs identify the client.
                return getClientEvents(selectionArgs);

            case URI_MSG_LIST_ID:
            case URI_MSG_LIST:
                // selectionArgs identify the client. A non-empty sortOrder holds a JSON message to
                // save or delete.
                return getClientMessages(selectionArgs, sortOrder);

            case URI_START_EXTERNAL_APP_ID:
            case URI_START_EXTERNAL_APP:
                // selection is the URL, sortOrder is the package name, and the first selectionArg
                // is a JSON options object. Null args give null JSON, which the handler treats as
                // "wait".
                return startExternalApp(getContext(), selection, sortOrder, selectionArgs != null ? selectionArgs[0] : null);

            case URI_SAVE_CONTACT_ID:
            case URI_SAVE_CONTACT:
                // The selection is the phone number of the contact to store.
                return saveContact(getContext(), selection);

            case URI_SAVE_ERROR_ID:
            case URI_SAVE_ERROR:
                // Stores the error as "sortOrder:selection" under the tag "ExternalException",
                // then returns nothing.
                ErrorServices.save("ExternalException", sortOrder + ":" + selection);
                return null;

            case URI_SAVE_TRACK_ID:
            case URI_SAVE_TRACK:
                // When TextUtilsExt.contains finds "special" among selectionArgs, the special
                // tracking channel is used. An empty sortOrder falls back to the label "Track".
                if (TextUtilsExt.contains(selectionArgs, "special"))
                    TrackUtils.onActionSpecial("ExternalTrack", TextUtils.isEmpty(sortOrder) ? "Track" : sortOrder, "v", selection);
                else
                    TrackUtils.onAction("ExternalTrack", TextUtils.isEmpty(sortOrder) ? "Track" : sortOrder, "v", selection);
                return null;

            case URI_SET_CALL_STATE_ID:
            case URI_SET_CALL_STATE:
                // The optional stateVoip query parameter becomes an int. When it is absent the
                // value is -1, and saveCallStateFromExternal then parses the state from selection.
                // A non-numeric value throws NumberFormatException back to the caller.
                String sStateVoip = uri.getQueryParameter("stateVoip");
                int iStateVoip = sStateVoip != null ? Integer.parseInt(sStateVoip) : -1;
                Cursor cursor = saveCallStateFromExternal(this, selection, sortOrder, iStateVoip);
                return cursor;

            case URI_AUTOMATION_ID:
            case URI_AUTOMATION:
                // selection names the action and sortOrder carries its payload. A non-null result
                // is wrapped as the "result" extra of an empty cursor, and a null result returns a
                // null cursor.
                String result = processAutomationAction(getContext(), selection, sortOrder);
                if (result == null) {
                    return null;
                } else {
                    cursor = getEmptyCursor();
                    final Bundle bundle = new Bundle();
                    bundle.putString("result", result);
                    cursor.setExtras(bundle);
                }
                return cursor;
            default:
                // Any URI that matches none of the cases above is rejected here.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
    }

    /**
     * Dispatches an automation action by name. Only getContactByInstagramId and getData can return
     * non-null. startWAExt and onSMSReceived reach handlers that return null on every path. An
     * unknown action falls through to null, and a null action throws NullPointerException from the
     * string switch.
     */
    public String processAutomationAction(Context cxt, String action, String json) {
        Log.d("GNOM_MSG", "processAutomationAction: " + action);
        switch (action) {
            case "SetMaxContact":
                ClientServices.setMaxContact(json);
                return null;
            case "updatePrefs":
                PhoneUtils.resetGnomApiParams();
                return null;
            case "messageSent":
                onMessageSent(cxt, json);
                return null;
            case "messageFail":
                PhoneUtils.onMessageSendFailed(cxt, json);
                return null;
            case "setAutomationOn":
                SettingsServices.onSetAutomationOn(cxt);
                return null;
            case "updateGS":
                PhoneUtils.askForGnomApiInstall(cxt);
                return null;
            case "deviceActive":
                // Passes the action name, not the payload, so the handler only logs
                // "deviceActive".
                onDeviceActive(cxt, action);
                return null;
            case "contact_fetched":
                // Clears the key first, so it always passes through an empty value before holding
                // "ACTION_CONTFTCH:" followed by the payload.
                ExtendedPreferences.set("AUTOMATION_ACTION", "");
                ExtendedPreferences.set("AUTOMATION_ACTION", "ACTION_CONTFTCH:" + json);
                return null;
            case "startWAExt":
                return onMessageTextSent(cxt, json);
            case "messageSentFile":
                // A file message that was sent is handled exactly like a text message that was
                // sent.
                onMessageSent(cxt, json);
                return null;
            case "messageFailFile":
                onMessageFailedFiles(cxt, json);
                return null;
            case "automationFailed":
                onAutomationFailed(cxt, json);
                return null;
            case "closed":
                PhoneUtils.resetGnomApiParams();
                return null;
            case "getContactByInstagramId":
                return onGetContactByInstagramId(cxt, json);
            case "getData":
                return onGetData(json);
            case "onSMSReceived":
                return onSmsReceived(cxt, json);
        }
        return null;
    }

    /**
     * Recognises only the query "useTg" and answers {"v": true|false} from hasTelegramChannel. Any
     * other input, or an exception while building the answer, yields "{}".
     */
    private String onGetData(String json) {
        JSONObject answer = new JSONObject();
        try {
            if (TextUtils.equals("useTg", json)) {
               answer.put("v", MessageServices.hasTelegramChannel());
            }
        } catch (Exception ignored) {

        }

        return answer.toString();
    }

    // Forwards a received SMS {"n": sender, "t": text} to the Telegram client set in the settings
    private String onSmsReceived(Context cxt, String json) {

        // Returns null on every path. Input is dropped silently when the setting is empty, the
        // client no longer exists, the API check fails, or parsing throws.
        try {
            Log.d("GNOM_FWD", json);

            String idSmsToTelegram = SettingsServices.get("sms_to_tg", null);
            if (TextUtils.isEmpty(idSmsToTelegram))
                return null;

            ClientSynchEntity client = ClientsDA.getInstance().getClientById(idSmsToTelegram);
            if (client == null)
                return null;

            if (PhoneUtils.isGnomApiOkForTelegram(cxt, false)) {
                JSONObject obj = new JSONObject(json);
                // Missing keys read as empty strings. Example: {"n":"+100","t":"hi"} becomes
                // "+100: hi".
                String msg = obj.optString("n") + ": " + obj.optString("t");

                // The extras string is just the current time in milliseconds.
                String extras = "" + System.currentTimeMillis();
                PhoneUtils.startExternalTelegram(cxt, client.getSinglePhone(), msg, extras, client, null);
            }

        } catch (Exception e) {
        }

        return null;
    }

    // {"instagramId":"...","name":"..."}
    private String onGetContactByInstagramId(Context cxt, String json) {
        if (!AccountUtils.checkCurrentAuth()) {
            throw new IllegalStateException(cxt.getString(R.string.need_log_into_app));
        }

        if (!PaymentLogic.canUseMessengers(null)) {
            throw new IllegalStateException(String.format(cxt.getString(R.string.need_xx_tariff), cxt.getString(R.string.payment_feature_tarif_expert)));
        }

        String instagramId = null, name = null;
        try {
            JSONObject params = new JSONObject(json);
            name = params.getString("name");
            instagramId = params.getString("instagramId");

            ClientSynchEntity client = ClientServices.getClientByInstagramId(instagramId);
            if (client != null) {
                JSONObject result = new JSONObject();
                result.put("name", client.getName(cxt));
                result.put("phone", client.getSinglePhone());
                return result.toString();
            }

        } catch (Exception e) {
            // Parse or lookup errors are recorded under the label "startNewEvent" rather than
            // rethrown.
            TrackUtils.onAction(cxt, "startNewEvent", e);
        } finally {
            // Runs on every path after the checks. If parsing failed early, this records
            // "null:null".
            TrackUtils.onAction(cxt, "onGetContactByInstagramId", "id", name + ":" + instagramId);
        }

        return null;
    }

    /**
     * Acts only on the device family that DeviceServices checks for. On that device it sets the
     * last sync time to five minutes ago (5*60*1000 = 300000 ms), then lets needSynchNow decide
     * whether a sync starts.
     */
    private void onDeviceActive(Context cxt, String data) {

        Log.d("GNOM_PROVIDER_QUERY_ALM", data);
        if (DeviceServices.isHuawei()) {
            ExtendedPreferences.setLong("lastDBSynchTime", System.currentTimeMillis() - 5 * 60 * 1000);
            if (DataSynchService.needSynchNow()) {
                DataSynchService.start(cxt);
            }
        }
    }

    /**
     * The payload is nested. The outer object's "json" field is a string that is itself JSON
     * holding messageId. Messages already sent, delivered or failed on files are left as they are.
     * Any other message has its status set to 0 and saved with its full text. Errors are
     * swallowed.
     */
    private void onAutomationFailed(Context cxt, String data) {
        try {
            JSONObject params = new JSONObject(data);
            String realData = params.getString("json");

            params = new JSONObject(realData);
            String messageId = params.getString("messageId");

            MessageSynchEntity message = MessageDA.getInstance().getMessageById(messageId);
            if (message == null || message.status == MessageSynchEntity.STATUS_SENT || message.status == MessageSynchEntity.STATUS_DELIVERED || message.status == MessageSynchEntity.STATUS_FAILED_FILE) {
                return;
            }

            message.status = 0;
            MessageDA.getInstance().update(message, message.getFullText(true), false);
        } catch (Exception e) {

        }

    }

    private void onMessageFailedFiles(Context cxt, String data) {
        try {
            // Unlocks sending before parsing, so even a malformed payload releases the lock.
            PhoneUtils.unlockMessageSending();
            JSONObject result = new JSONObject(data);

            String messageId = result.getString("messageId");
            String source = result.getString("source");
            MessageSynchEntity message = MessageDA.getInstance().getMessageById(messageId);
            // Writes back the value just read, so the forwarded JSON keeps its "source" field.
            result.put("source", source);
            // Sent and delivered messages are never downgraded.
            if (message != null && message.status != MessageSynchEntity.STATUS_SENT && message.status != MessageSynchEntity.STATUS_DELIVERED) {
                // The failed-file status and error code are applied only when a file send was in
                // progress and the message has files. Otherwise only the channel and stack are
                // updated.
                if (message.status == MessageSynchEntity.STATUS_PROCESSING_SENT_FILE && message.hasFiles()) {
                    message.errorCode = MessageSynchEntity.ERROR_CODE_SEND_FILE_PROBLEM;
                    message.status = MessageSynchEntity.STATUS_FAILED_FILE;
                }

                // The source name is mapped to a pipe id, which is then stored as the channel the
                // message went through.
                int pipeId = MessageServices.getPipeIdByName(source);
                message.setSendByChannel(pipeId);

                MsgStackEntity stack = MessageStackDA.getInstance().getById(messageId);
                MessageServices.setSmsFiledSentFile(cxt, stack, message, pipeId, System.currentTimeMillis(), "from gnom receiver");
                MessageServices.updateClientPipeAfterSend(message, pipeId);
            }

            // Fires even when no message was found, as long as messageId and source parsed.
            SendMessageService.fireUpdateOnMessageHasBeenSent(cxt, result.toString());
            TrackUtils.onAction("Messages", "SendFailedFiles", "v", result + "#" + message);

            Log.d("GNOM_AUTOMATION", "GnomInfoProviderF:" + result.optString("track"));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty data skips processing, but the finally block still unlocks message sending. Parse or
     * update errors are saved through ErrorServices.
     */
    private void onMessageSent(Context cxt, String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject result = new JSONObject(data);
                MessageServices.updateMessageAfterSend(cxt, result, true, "from gnom receiver");

                Log.d("GNOM_AUTOMATION", "GnomInfoProviderS:" + result.optString("track"));
            }

        } catch (Exception e) {
            ErrorServices.save(e);
        } finally {
            PhoneUtils.unlockMessageSending();
        }

    }

    /**
     * Always returns null. Without messageId it only logs. A missing "source" throws
     * JSONException, which is saved. A message that cannot be found still gets the tracking calls.
     */
    private String onMessageTextSent(Context cxt, String data) {
        try {
            if (TextUtils.isEmpty(data))
                return null;

            Log.d("GNOM_MSG", "onMessageTextSent: 1");
            JSONObject result = new JSONObject(data);
            String messageId = result.optString("messageId");

            if (!TextUtils.isEmpty(messageId)) {
                String source = result.getString("source");
                MessageSynchEntity message = MessageDA.getInstance().getMessageById(messageId);

                int pipeId = MessageServices.getPipeIdByName(source);

                Log.d("GNOM_MSG", "onMessageTextSent: 2");
                if (message != null) {
                    // Records the channel before setSmsTextSent, so the sent state is stored
                    // together with the pipe used.
                    message.setSendByChannel(pipeId);
                    Log.d("GNOM_MSG", "onMessageTextSent: 22");
                    MsgStackEntity stack = MessageStackDA.getInstance().getById(messageId);

                    Log.d("GNOM_MSG", "onMessageTextSent: 221");
                    MessageServices.setSmsTextSent(cxt, stack, message, pipeId, System.currentTimeMillis(), "from gnom receiver");
                    Log.d("GNOM_MSG", "onMessageTextSent: 23");
                    MessageServices.updateClientPipeAfterSend(message, pipeId);
                }

                Log.d("GNOM_MSG", "onMessageTextSent: 3");
                TrackUtils.onAction("Messages", "SendDone Text", "v", data);
                TrackUtils.onAction("Messages", "File in a process send", "f", data);

                Log.d("GNOM_AUTOMATION", "GnomInfoProviderS:" + result.optString("track"));
            }

        } catch (Exception e) {
            ErrorServices.save(e);
        }

        Log.d("GNOM_MSG", "onMessageTextSent: 4");
        return null;
    }

    /**
     * Passes the client info in Json format to the caller as the message of an IllegalArgumentException
     * Possible URI:
     * content://guru.gnom_dev.providers/client_info/
     * content://guru.gnom_dev.providers/client_info/#
     * <p>
     */
    private Cursor getClientInfo(String phone) {
        // Never returns normally, and the finally block tracks which outcome key (NoAuth,
        // NoTariff, Ok, NoClient) was set. Auth and tariff failures throw IllegalStateException.
        // Otherwise the client JSON, with snapshot info and category titles added, is thrown as an
        // IllegalArgumentException message. The message is "" when no client matches or the JSON
        // fails.
        Map<String, String> info = new HashMap<>();
        try {

            if (!AccountUtils.checkCurrentAuth()) {
                info.put("NoAuth", "1");
                throw new IllegalStateException(getContext().getString(R.string.need_log_into_app));
            }

            if (!PaymentLogic.canUseBusiness(null)) {
                info.put("NoTariff", "1");
                throw new IllegalStateException(String.format(getContext().getString(R.string.need_xx_tariff), getContext().getString(R.string.payment_feature_tarif_expert)));
            }

            ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(phone);
            String clientInfo = "";
            if (client != null) {
                try {
                    JSONObject jsonObj = client.toJSON();
                    jsonObj.put("cinfo", client.getSnapInfo(getContext()));
                    jsonObj.put("cinfo_categories", client.getCategoriesTitles());
                    clientInfo = jsonObj.toString();
                    // "Ok" is recorded only after the JSON built successfully. A JSONException
                    // leaves info without any outcome key.
                    info.put("Ok", phone);
                } catch (JSONException e) {
                }

            } else
                info.put("NoClient", "1");

            //To send a info
            throw new IllegalArgumentException(clientInfo);

        } finally {
            TrackUtils.onAction("InfoProvider", "GetClientInfo", info);
        }

    }

    /**
     * Reports a client's bookings as a JSON array thrown in an IllegalArgumentException message,
     * with "" when there is no client. Fewer than three args or null args raise an exception that
     * the generic catch records, so the method returns null instead of throwing.
     */
    private Cursor getClientEvents(String[] args) {
        Map<String, String> info = new HashMap<>();
        try {
            if (!AccountUtils.checkCurrentAuth()) {
                info.put("NoAuth", "1");
                throw new IllegalStateException(getContext().getString(R.string.need_log_into_app));
            } else {
                info.put("Auth", "Ok");
            }

            if (!PaymentLogic.canUseMessengers(null)) {
                info.put("NoTariff", "1");
                throw new IllegalStateException(String.format(getContext().getString(R.string.need_xx_tariff), getContext().getString(R.string.payment_feature_tarif_expert)));
            }

            // Reads args[0..2] without a length check. A short array throws here and is caught by
            // the generic handler below.
            info.put("p0", args[0]);
            info.put("p1", args[1]);
            info.put("p2", args[2]);

            ClientSynchEntity client = ClientServices.tryGetClientFromPhoneParam(args[0], args[1], args[2]);
            String clientInfo = "";
            if (client != null) {
                info.put("ClientId", client.id);
                info.put("CName", client.name);
                info.put("CPhone", client.phone);

                try {
                    List<BookingSynchEntity> bookings = new ArrayList<>();
                    List<BookingSynchEntity> lastBookings = BookingDA.getInstance().getLastBookingsByClientId(client.id, System.currentTimeMillis(), 2, false);
                    List<BookingSynchEntity> nearestBookings = BookingDA.getInstance().getNearestBookingsByClientId(client.id, 5);
                    // Merges the two booking lists, then sorts them by start time, earliest first,
                    // so the caller gets one chronological list.
                    bookings.addAll(lastBookings);
                    bookings.addAll(nearestBookings);

                    Collections.sort(bookings, (b1, b2) -> Long.compare(b1.startDt, b2.startDt));

                    JSONArray eventJsonArr = new JSONArray();
                    for (BookingSynchEntity event : bookings) {
                        eventJsonArr.put(getBookingAsSimpleJson(event));
                    }

                    clientInfo = eventJsonArr.toString();
                } catch (JSONException e) {
                }
            } else {
                info.put("NoClient", "1");
            }

            throw new IllegalArgumentException(clientInfo);

        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            TrackUtils.onAction("InfoProvider", "GetClientInfo", e);
        } finally {
            TrackUtils.onAction("InfoProvider", "GetClientInfo", info);
        }

        return null;
    }

    /**
     * Static, so every provider instance shares one lock. The lock serialises the read and update
     * of the two de-duplication fields below.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Time in milliseconds of the last accepted launch. It starts at 0, so the first launch is
     * never treated as a duplicate.
     */
    private static long lastStartExternalAppCommandTime = 0;
    /**
     * Key of the last accepted launch, in the form "package:url".
     */
    private static String lastStartExternalAppCommand = "";

    /**
     * Launches another app and reports the outcome in cursor extras. "r" is 0 on success, -2 for a
     * duplicate and -3 on an exception, with "e" holding the text. The early return inside the try
     * still unlocks through finally.
     */
    private Cursor startExternalApp(Context cxt, String url, String pkgName, String jsonParams) {

        Cursor mCursor = null;

        try {
            lock.lock();
            long curTime = System.currentTimeMillis();
            String curCommand = pkgName + ":" + url;

            Bundle res = new Bundle();
            res.putInt("r", 0); //Ok

            boolean needWait = true;
            try {
                // Any parse failure, including null or absent options, is caught and leaves
                // needWait true.
                JSONObject jsonObj = new JSONObject(jsonParams); //{"NoWait": 1}
                if (jsonObj.optInt("NoWait", 0) == 1)
                    needWait = false;

            } catch (Exception e) {
            }

            // Example: "pkg:url" accepted at t=0 and repeated at t=9000 ms gives 9000 < 10000, so
            // it is rejected. At t=11000 ms it runs. NoWait=1 skips the check entirely.
            if (needWait) {  //The same command is ignored for 10 seconds
                if (curTime - lastStartExternalAppCommandTime < 10 * 1000) {
                    if (TextUtils.equals(curCommand, lastStartExternalAppCommand)) {
                        TrackUtils.onActionSpecial("InfoProvider", "startExternalAppDuplicateError", "v", curCommand);
                        res.putInt("r", -2);  //DuplicateError
                        res.putString("e", "DuplicateError");

                        mCursor = getEmptyCursor();
                        mCursor.setExtras(res);
                        return mCursor;
                    }
                }
            }

            try {
                // The command is recorded before the launch attempt, so a launch that then fails
                // still blocks an identical retry for ten seconds.
                lastStartExternalAppCommandTime = curTime;
                lastStartExternalAppCommand = curCommand;
                TrackUtils.onActionSpecial("InfoProvider", "startExternalApp", "v, " + pkgName, url);

                Map<String, String> dats = new HashMap<>();
                dats.put("uri", url);
                dats.put("packageName", pkgName);
                // For this one package the URL is ignored and the app's launch intent is used with
                // task-clearing flags. If the package has no launch intent,
                // getLaunchIntentForPackage returns null, and the resulting exception is reported
                // as r=-3. A null pkgName also fails here and gives r=-3.
                if (pkgName.equals("ru.oneme.app")) {
                    Intent launchIntent = cxt.getPackageManager().getLaunchIntentForPackage(pkgName);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    cxt.startActivity(launchIntent);
                } else {
                    // The intent is limited to the given package only when one was supplied.
                    // Otherwise the system resolves the URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (!TextUtils.isEmpty(pkgName))
                        intent.setPackage(pkgName);
                    // FLAG_ACTIVITY_NEW_TASK is required because the provider's context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cxt.startActivity(intent);
                }

                // Tracked only after startActivity returned without throwing.
                TrackUtils.onActionSpecial("InfoProvider", "startExternalApp", dats);

            } catch (Exception e) {
                res.putInt("r", -3);  //Not ok - unknown exception;
                res.putString("e", e.getMessage());
            }

            mCursor = getEmptyCursor();
            mCursor.setExtras(res);

        } finally {
            lock.unlock();
        }

        return mCursor;
    }

    /**
     * Reports in the boolean extra "result" whether the phone ends up in the address book.
     * "result" starts as false. It becomes true at once if the number is already there. Otherwise
     * the matching client is saved and the callback sets the result from whether rc equals
     * Activity.RESULT_OK. The "error" extra explains a missing client or an exception.
     */
    private Cursor saveContact(Context cxt, String phone) {
        Map<String, String> info = new HashMap<>();
        Bundle res = new Bundle();
        res.putBoolean("result", false);
        try {
            info.put("p", phone);

            boolean canSave = PhoneUtils.isInPhoneBook(cxt, phone);
            if (canSave) {
                res.putBoolean("result", true);
            } else {
                ClientSynchEntity client = ClientsDA.getInstance().getClientByPhone(phone);
                if (client == null) {
                    res.putString("error", "No client");
                } else {
                    PhoneUtils.saveToAddressBook(cxt, client, null, false, true, (rc) -> {
                        res.putBoolean("result", rc == Activity.RESULT_OK);
                    });
                }
            }

        } catch (Exception e) {
            res.putString("error", e.getMessage());
        } finally {
            TrackUtils.onActionSpecial("InfoProvider", "saveContact", info);
        }

        Cursor cursor = getEmptyCursor();
        cursor.setExtras(res);
        return cursor;
    }

    /**
     * A cursor with zero rows and zero columns, used only as a carrier for setExtras. With
     * getCount returning 0, callers never reach the column getters.
     */
    private Cursor getEmptyCursor() {
        return new AbstractCursor() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public String[] getColumnNames() {
                return new String[0];
            }

            @Override
            public String getString(int column) {
                return null;
            }

            @Override
            public short getShort(int column) {
                return 0;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }

            @Override
            public long getLong(int column) {
                return 0;
            }

            @Override
            public float getFloat(int column) {
                return 0;
            }

            @Override
            public double getDouble(int column) {
                return 0;
            }

            @Override
            public boolean isNull(int column) {
                return false;
            }
        };
    }

    /**
     * These path segments serve both as UriMatcher paths and as MIME subtype suffixes in getType.
     * Changing one changes both the accepted URI and its type.
     */
    public final static String CLIENT_INFO = "client_info";
    public final static String CLIENT_EVENT_LIST = "event_list";
    public final static String CLIENT_MSG_LIST = "msg_list";
    public final static String SAVE_TRACK = "save_track";
    public final static String SAVE_ERROR = "save_error";
    public final static String SET_CALL_STATE = "call_state";
    public final static String AUTOMATION = "automation";
    public final static String SEND_SMS = "send_sms";
    public final static String START_EXTERNAL_APP = "start_external_app";
    public final static String SAVE_CONTACT = "save_contact_for_phone";


    /**
     * Identifies a client from args[0..2], then either writes a message from the jsonStr payload
     * or lists planned messages. Both outcomes are thrown as an IllegalArgumentException message.
     * A short args array throws IndexOutOfBoundsException, which is converted into an
     * IllegalArgumentException carrying its text.
     */
    private Cursor getClientMessages(String[] args, String jsonStr) {

        Map<String, String> info = new HashMap<>();
        String resultData = "";
        try {
            if (!AccountUtils.checkCurrentAuth()) {
                info.put("NoAuth", "1");
                throw new IllegalStateException(getContext().getString(R.string.need_log_into_app));
            }

            if (!PaymentLogic.canUseMessengers(null)) {
                info.put("NoTariff", "1");
                throw new IllegalStateException(String.format(getContext().getString(R.string.need_xx_tariff), getContext().getString(R.string.payment_feature_tarif_expert)));
            }

            ClientSynchEntity client = ClientServices.tryGetClientFromPhoneParam(args[0], args[1], args[2]);
            if (client != null) {
                info.put("Client", client.getId());

                // A message to delete or to save is passed as JSON
                if (!TextUtils.isEmpty(jsonStr)) {
                    String resultError = "";
                    try {
                        JSONObject jsonFields = new JSONObject(jsonStr);
                        // The id is optional. text, time, pipe, status and extras are required,
                        // and a missing one throws JSONException before resultError is set, so the
                        // caller gets "".
                        String mId = jsonFields.optString("id");
                        String text = jsonFields.getString("text");
                        long mTime = jsonFields.getLong("time");
                        String mPipe = jsonFields.getString("pipe");
                        int pipeId = MessageServices.getPipeIdByName(mPipe);
                        long status = jsonFields.getInt("status");
                        String mFiles = jsonFields.getString("extras");

                        // Defaults the reply to the failure text. A non-delete whose time is not
                        // in the future keeps this text.
                        resultError = getContext().getString(R.string.operation_failed);
                        // Deletion needs both the deleted status and an id.
                        if (status == MessageSynchEntity.STATUS_DELETED && !TextUtils.isEmpty(mId)) {
                            MessageServices.delete(MessageDA.getInstance().getMessageById(mId), false);
                            resultError = getContext().getString(R.string.operation_succeed);
                        } else if (mTime > System.currentTimeMillis()) {
                            // A client found without an id is stored first, so the new message can
                            // reference it.
                            if (client.id == null)
                                new ClientServices().insertOrUpdate(client);

                            if (TextUtils.isEmpty(mId)) {
                                MessageServices.setupNewMessage(getContext(), null, text, pipeId, client, mTime);
                            } else {
                                MessageSynchEntity message = MessageDA.getInstance().getMessageById(mId);
                                // The IllegalArgumentException thrown here is not a JSONException,
                                // so it passes through the inner catch and is re-thrown by the
                                // outer one.
                                if (message == null)
                                    throw new IllegalArgumentException(resultError);

                                message.targetTime = mTime;
                                message.time = mTime;
                                message.setPipes(pipeId);
                                message.setText(text);
                                message.setExtras(mFiles);
                                List<MessageSynchEntity> listForUpdate = new ArrayList<MessageSynchEntity>();
                                listForUpdate.add(message);
                                MessageDA.getInstance().insertOrUpdate(listForUpdate);

                                // Only the update branch reschedules the alarm, using the new
                                // time.
                                AlarmService.setupNextAlarm(getContext(), mTime, 0, "ExternalMsgCreated");
                            }

                            resultError = getContext().getString(R.string.successfully_saved);

                        }
                    } catch (JSONException e) {

                    }

                    // Always ends the write path, so a write never falls through into listing.
                    throw new IllegalArgumentException(resultError);
                }

                //To get the list
                try {
                    List<MessageSynchEntity> messages = MessageServices.loadPlannedMessages(client);

                    JSONArray messagesArr = new JSONArray();
                    int n = 0;
                    for (MessageSynchEntity msg : messages) {
                        messagesArr.put(getMessageAsSimpleJson(msg));
                        n++;
                        // The check runs after adding, so the loop stops once n reaches 52 and the
                        // result holds at most 52 messages.
                        if (n > 51)
                            break;
                    }
                    resultData = messagesArr.toString();

                } catch (JSONException e) {
                }

            } else {
                info.put("NoClient", "1");
            }

            // Carries the JSON list, or "" when no client matched or a JSONException interrupted
            // the listing.
            throw new IllegalArgumentException(resultData);

        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e.toString());
        } catch (Exception e) {
            TrackUtils.onAction("InfoProvider", "GetClientInfo", e);
        } finally {
            TrackUtils.onAction("InfoProvider", "GetClientInfo", info);
        }

        return null;
    }

    /**
     * Flattens a booking into plain JSON for outside callers. It adds date and time strings
     * formatted for display with the provider context.
     */
    private JSONObject getBookingAsSimpleJson(BookingSynchEntity booking) throws JSONException {
        JSONObject eventJson = new JSONObject();
        eventJson.put("id", booking.id);
        eventJson.put("startDt", booking.startDt);
        eventJson.put("endDt", booking.endDt);
        eventJson.put("status", booking.getStatus());
        eventJson.put("payStatus", booking.payStatus);
        eventJson.put("text", booking.getFullTitle(true, true));
        eventJson.put("color", booking.getColor(false));
        eventJson.put("dateStr", DateUtils.toLongNoYearDateString(getContext(), booking.startDt, true));
        eventJson.put("timeStr", booking.getTimeRangeString(true));
        return eventJson;
    }

    /**
     * Flattens a message for outside callers. The status is sent both as a raw number and as
     * localized text.
     */
    private JSONObject getMessageAsSimpleJson(MessageSynchEntity message) throws JSONException {
        JSONObject msgJson = new JSONObject();
        msgJson.put("id", message.id);
        msgJson.put("time", message.time);
        msgJson.put("text", message.getFullText());
        msgJson.put("status", message.status);
        msgJson.put("entityId", message.entityId);
        msgJson.put("statusStr", message.getStatusText(getContext()));
        msgJson.put("pipe", message.getPipesString());
        msgJson.put("dateStr", DateUtils.toLongNoYearDateString(getContext(), message.time, true));
        msgJson.put("timeStr", DateUtils.toTimeString(message.time));

        return msgJson;
    }

    /**
     * static synchronized, so concurrent call-state updates run one at a time. When pri is -1 the
     * state is parsed from the selection string. That parse sits outside the try, so a non-numeric
     * value propagates to the caller. pri is passed on unchanged, so the receiver still sees -1 in
     * that case. Always returns null.
     */
    private static synchronized Cursor saveCallStateFromExternal(GnomInfoProvider ctx, String state, String phone, int pri) {
        int stateVoip = pri;
        if (stateVoip == -1)
            stateVoip = Integer.parseInt(state);

        try {
            TrackUtils.onActionSpecial("ExternalTrack", "CallStateChanged " + state + ":" + phone);
            Context cxt = ctx.getContext();
            // Logs "1" when the context is null and "0" otherwise.
            Log.d("GGP", "StateSetContext " + (cxt == null ? "1" : "0"));
            PhoneCallReceiver.onStartFromExternal(cxt, stateVoip, phone, pri);

        } catch (Exception e) {
            Log.d("GGP", "StateSetContextException " + e.getMessage());
            try {
                // Waits 100 ms, re-reads the context and tries exactly once more. A second failure
                // is only tracked.
                Thread.sleep(100);
                Context cxt = ctx.getContext();
                Log.d("GGP", "Try 2, StateSetContext " + (cxt == null ? "1" : "0"));
                PhoneCallReceiver.onStartFromExternal(cxt, stateVoip, phone, pri);
            }catch (Exception e1) {
                TrackUtils.onActionSpecial("ExternalTrack", "Try2 failed " + state + ":" + phone);
            }
        }

        return null;
    }

    /**
     * Prefix for MIME types of the plain-path (collection) form.
     */
    static final String SET_STRING = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.";
    /**
     * Prefix for MIME types of the "/#" (single-item) form.
     */
    static final String SINGLE_STRING = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.";


    /**
     * Match codes, one pair per path. The values need only be unique because getType and query
     * switch on them. Gaps in numbering order have no effect.
     */
    static final int URI_CLIENT_INFO = 1;
    static final int URI_CLIENT_INFO_ID = 2;
    static final int URI_CLIENT_EVENTS = 13;
    static final int URI_CLIENT_EVENTS_ID = 14;
    static final int URI_MSG_LIST = 15;
    static final int URI_MSG_LIST_ID = 16;
    static final int URI_SAVE_TRACK = 5;
    static final int URI_SAVE_TRACK_ID = 6;
    static final int URI_SAVE_ERROR = 3;
    static final int URI_SAVE_ERROR_ID = 4;
    static final int URI_SET_CALL_STATE = 7;
    static final int URI_SET_CALL_STATE_ID = 8;
    static final int URI_AUTOMATION = 9;
    static final int URI_AUTOMATION_ID = 10;
    static final int URI_SEND_SMS = 11;
    static final int URI_SEND_SMS_ID = 12;

    static final int URI_START_EXTERNAL_APP = 17;
    static final int URI_START_EXTERNAL_APP_ID = 18;
    static final int URI_SAVE_CONTACT = 19;
    static final int URI_SAVE_CONTACT_ID = 20;


    private static final UriMatcher uriMatcher;

    static {
        // Unmatched URIs yield NO_MATCH, which reaches query's default branch. "/#" accepts only a
        // numeric final segment.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, CLIENT_INFO, URI_CLIENT_INFO);
        uriMatcher.addURI(AUTHORITY, CLIENT_INFO + "/#", URI_CLIENT_INFO_ID);
        uriMatcher.addURI(AUTHORITY, SAVE_ERROR, URI_SAVE_ERROR);
        uriMatcher.addURI(AUTHORITY, SAVE_ERROR + "/#", URI_SAVE_ERROR_ID);
        uriMatcher.addURI(AUTHORITY, SAVE_TRACK, URI_SAVE_TRACK);
        uriMatcher.addURI(AUTHORITY, SAVE_TRACK + "/#", URI_SAVE_TRACK_ID);
        uriMatcher.addURI(AUTHORITY, SET_CALL_STATE, URI_SET_CALL_STATE);
        uriMatcher.addURI(AUTHORITY, SET_CALL_STATE + "/#", URI_SET_CALL_STATE_ID);
        uriMatcher.addURI(AUTHORITY, AUTOMATION, URI_AUTOMATION);
        uriMatcher.addURI(AUTHORITY, AUTOMATION + "/#", URI_AUTOMATION_ID);
        uriMatcher.addURI(AUTHORITY, SEND_SMS, URI_SEND_SMS);
        uriMatcher.addURI(AUTHORITY, SEND_SMS + "/#", URI_SEND_SMS_ID);
        uriMatcher.addURI(AUTHORITY, CLIENT_EVENT_LIST, URI_CLIENT_EVENTS);
        uriMatcher.addURI(AUTHORITY, CLIENT_EVENT_LIST + "/#", URI_CLIENT_EVENTS_ID);
        uriMatcher.addURI(AUTHORITY, CLIENT_MSG_LIST, URI_MSG_LIST);
        uriMatcher.addURI(AUTHORITY, CLIENT_MSG_LIST + "/#", URI_MSG_LIST_ID);
        uriMatcher.addURI(AUTHORITY, START_EXTERNAL_APP, URI_START_EXTERNAL_APP);
        uriMatcher.addURI(AUTHORITY, START_EXTERNAL_APP + "/#", URI_START_EXTERNAL_APP_ID);
        uriMatcher.addURI(AUTHORITY, SAVE_CONTACT, URI_SAVE_CONTACT);
        uriMatcher.addURI(AUTHORITY, SAVE_CONTACT + "/#", URI_SAVE_CONTACT_ID);
    }


    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        // Not supported. Writes go through query actions instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Prefers the provider's own context and falls back to DBTools.getContext() when
     * super.getContext() returns null.
     */
    public Context getContextX(){
        Context cnt = super.getContext();
        if(cnt!=null)
            return cnt;

        return DBTools.getContext();
    }
}
