/*
 * Edits a message template together with the channel it should be sent through, storing both as
 * one JSON string under the setting key: "t" holds the text and "c" holds the channel, left out
 * when the channel is -1. getMessageInfo parses the stored value when the row is built, and the
 * chosen channel lives in a NotificationEntity kept as the action button's tag. The channel dialog
 * and save both read that tag. Stored values that are not JSON are taken as plain text with the
 * default channel.
 */
package guru.gnom_dev.ui.activities.settings.preferenceControls;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceEditMessageText extends PreferenceEditText {
    private TextView action;
    /**
     * Holds the raw stored string, not the text shown, so save compares its serialized JSON
     * against it.
     */
    private String initialValue;

    public PreferenceEditMessageText(String title, String key, String defaultValue) {
        super(title, key, defaultValue);
    }

    @Override
    protected void create(LayoutInflater inflater) {
        // Unlike the base create, this keeps the template list button and the action button
        // visible.
        layoutItem = (ViewGroup) inflater.inflate(R.layout.item_preference_simple_edit_with_action, null);
    }

    @Override
    public ViewGroup createLayout(LayoutInflater inflater) {
        // The base createLayout calls the overridden create and valueToControl, so action and its
        // tag are already set when this line returns.
        super.createLayout(inflater);

        action = layoutItem.findViewById(R.id.actionButton);
        action.setVisibility(MessageServices.isAutomationMessagesSettingOn() ? View.VISIBLE : View.GONE);
        action.setOnClickListener( v -> onActionClick());

        layoutItem.findViewById(R.id.titleListButton).setOnClickListener( this::onShowListClick);
        return layoutItem;
    }

    private void onShowListClick(View view) {
        // Inserts the chosen field at the cursor or over the selection. Selection bounds can be -1
        // when there is no cursor, hence the clamp to 0. They can also be reversed: start 5 and
        // end 2 replace the range 2 to 5.
        SelectSmsTemplateDialog.chooseField((Activity) view.getContext(), true, ( v) -> {
            int start = Math.max(editText.getSelectionStart(), 0);
            int end = Math.max(editText.getSelectionEnd(), 0);
            editText.getText().replace(Math.min(start, end), Math.max(start, end),
                    v, 0, v.length());
        });
    }

    private void onActionClick() {
        List<SimplePlainListEntity> values = SettingsServices.getAllAutoMessageChannels();
        // When SMS is on, an "Sms" entry with id 1 is put at the head of the returned channel
        // list, ahead of the channels from settings.
        if( MessageServices.isSMSSettingOn())
            values.add(0, new SimplePlainListEntity(1, true, "Sms"));

        CustomAlertDialog<SimplePlainListEntity> dialog = new CustomAlertDialog<>();
        dialog.setUp((Activity) action.getContext(), values, ( o, v) -> {
                    TextView text = v.findViewById(R.id.titleTextView);
                    text.setText(o.getTitle() );
                }, list -> {
                    // Only the first selected channel is used; an empty or null result leaves the
                    // current channel unchanged.
                    if (list != null && list.size() != 0) {
                        setSelectedChannel(list.get(0).id);
                    }
                });

        dialog.setNeutralButton( action.getContext().getString(R.string.by_default), () -> {
            // PIPE_DEFAULT means default, so save will leave out "c".
            setSelectedChannel(MessageSynchEntity.PIPE_DEFAULT);
        });
        dialog.show();
    }

    private void setSelectedChannel(int channelId) {
        // Relies on valueToControl having set the NotificationEntity tag on action.
        NotificationEntity prefs = (NotificationEntity) action.getTag();
        prefs.preferredChannel = channelId;
        action.setText(prefs.getChannelText(action.getContext(), true));
    }

    @Override
    public boolean save() {
        if( editText == null)
            return false;

        String value = editText.getText().toString();
        NotificationEntity prefs = (NotificationEntity) action.getTag();
        int preferredChannel = -1;
        if( prefs != null)
            preferredChannel = prefs.preferredChannel;

        try {
            JSONObject json = new JSONObject();
            // With channel -1 the JSON is just {"t": text}.
            if( preferredChannel != -1)
                json.put("c", preferredChannel);

            json.put("t", value);

            String messagePreferences = json.toString();
            // A change is detected by string comparison. For example, a stored plain text "Hi"
            // left unedited still differs from its JSON form, so it is rewritten as JSON.
            if (!TextUtils.equals(messagePreferences, initialValue)) {
                SettingsServices.set(getKey(), messagePreferences);
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    protected void valueToControl() {
        // Does not call the base valueToControl, so the base class's initialValue is never set for
        // this control.
        Pair<String, Integer> messages = getMessageInfo(SettingsServices.get(getKey(), defaultValue));
        editText.setText(messages.first);
        editText.setHint( TextUtilsExt.cutToLength2( this.defaultValue, 30, true));

        action = layoutItem.findViewById(R.id.actionButton);
        NotificationEntity entity = new NotificationEntity();
        entity.preferredChannel = messages.second;
        action.setText( entity.getChannelText( editText.getContext(), true));
        action.setTag(entity);
    }

    private Pair<String, Integer> getMessageInfo(String saveValue) {
        // A literal "null" string is treated as empty, which gives empty text and the default
        // channel.
        if( saveValue == null || saveValue.equals("null"))
            saveValue = "";
        initialValue = saveValue;

        if( TextUtils.isEmpty(saveValue))
            return new Pair<>("", MessageSynchEntity.PIPE_DEFAULT);

        int preferredChannel = MessageSynchEntity.PIPE_DEFAULT;
        JSONObject json;

        try {
            json = new JSONObject(saveValue);
        } catch (JSONException e) {
            // Text that does not parse as JSON is shown as it is, with the default channel.
            return new Pair<>(saveValue, preferredChannel);
        }

        // A JSON value without "c" gives channel -1, not PIPE_DEFAULT.
        preferredChannel = json.optInt( "c", -1);
        return Pair.create(json.optString( "t"), preferredChannel);
    }
}
