/*
 * Turns automation action strings that hold JSON into a client record or a status tip.
 * getClientFromAction finds an existing client, builds a new one or asks the user, and hands any
 * result to a callback; getInfoTipFromAction builds a sent-message text naming the channel.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import org.json.JSONObject;

import rx.functions.Action1;

public class GnomAutomation {

    public static final String ACTION_CONTACT_FETCHED = "ACTION_CONTFTCH";
    public static final String ACTION_MESSAGE_SENT = "ACTION_MSG_SENT";

    /**
     * Removes every "ACTION_CONTFTCH:" prefix, parses the rest as JSON and reads phone, name,
     * source and soc, each "" when absent. The callback gets a matching existing client, or else a
     * new client when a phone is present. With neither, a dialog appears: its negative choice
     * builds a client with an empty phone and calls the callback, and its positive choice opens
     * client search instead. Parse and other errors are saved and the callback is not called.
     */
    public static void getClientFromAction(Activity activity, String lastMessage, Action1<ClientSynchEntity> onGotClientAction) {
        try {

            lastMessage = lastMessage.replace(ACTION_CONTACT_FETCHED + ":", "");
            JSONObject jsonObject = new JSONObject(lastMessage);

            String rawPhone = jsonObject.optString("phone");
            String phone = PhoneUtils.correctPhoneNumber(rawPhone);
            final String name = jsonObject.optString("name");
            final String source = jsonObject.optString("source");
            final String soc = jsonObject.optString("soc");

            ClientSynchEntity client = ClientServices.tryGetClientFromPhoneParam(name, phone, soc);

            if(client != null) {
                onGotClientAction.call(client);
            } else {
                if (!TextUtils.isEmpty(rawPhone)) {
                    client = new ClientSynchEntity();
                    client.phone = phone;
                    // When the name is just the raw phone, a localized unknown-client name is used
                    // instead.
                    client.name = TextUtils.equals(name, rawPhone) ? DBTools.getContext().getString(R.string.client_name_unknown) : name;
                    client.setPipes(MessageServices.getPipeIdByName(source));
                    client.addSocialData(soc, false);
                    onGotClientAction.call(client);
                } else {
                    UserDialog dialog = new UserDialog();

                    int[] buttonLabels = new int[] {R.string.create, 0, R.string.choose_command};
                    DialogListener listener = new DialogListener() {
                        @Override
                        public void onNegativeClick(Object object) {
                            ClientSynchEntity client = new ClientSynchEntity();
                            client.phone = "";
                            client.name = name;
                            client.setPipes(MessageServices.getPipeIdByName(source));
                            client.addSocialData(soc, false);
                            onGotClientAction.call(client);
                        }

                        @Override
                        public void onPositiveClick(Object object) {
                            final Intent intent = new Intent(activity, ClientSearchActivity.class);

                            intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
                            intent.putExtra("searchStart", SettingsServices.getInt("search_client_start", -2));
                            // Any result returns to the activity's onActivityResult with request
                            // code 22; onGotClientAction is not called on this path.
                            activity.startActivityForResult(intent, 22);
                        }
                    };

                    dialog.show(activity, UserDialog.GNOM_EXPRESSION_ASK, buttonLabels, activity.getString(R.string.no_client_for_socialIds), listener, true);
                }
            }



        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * getString throws when "source" is missing, and any failure is saved and gives null;
     * otherwise it returns the sent-message text followed by the channel title for that source.
     */
    public static String getInfoTipFromAction(Context context, String lastMessage) {
        String res = null;

        try {
            lastMessage = lastMessage.replace(ACTION_CONTACT_FETCHED + ":", "");
            JSONObject jsonObject = new JSONObject(lastMessage);

            String source = jsonObject.getString("source");

            res = context.getString(R.string.message_is_sent) + ", " + MessageServices.getChannelTitleById(context, MessageServices.getPipeIdByName(source));
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }

        return res;
    }
}
