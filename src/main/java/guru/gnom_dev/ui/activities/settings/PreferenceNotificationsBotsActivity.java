/*
 * Builds a settings screen for one bot messaging channel, identified by the name, description and
 * pipe number passed in the launching intent. Rows are added only for admin accounts. They are an
 * on/off switch that adds this pipe to, or removes it from, the stored msg_pipes value through
 * MessageServices; a chooser for bot_sending_time; and an editor for the bot_link_msg text. The
 * switch refuses to turn on unless the SMS pipe is already in that value. Each row writes straight
 * to SettingsServices when changed, with no separate save step.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

public class PreferenceNotificationsBotsActivity extends PreferenceBaseActivity {

    /**
     * Channel name from the "name" extra; it is used in the title and as the switch label.
     */
    private String messenderType;
    private String description;
    private int pipe;

    /**
     * Adds a row whose subtitle shows the stored bot_link_msg text and that opens an editor dialog
     * on click.
     */
    private void addLinkTextLayout(LayoutInflater li) {

        String linkMsg = SettingsServices.get("bot_link_msg", getString(R.string.bot_link_message_suffix));
        LinearLayout layout = addCommandButton(li, getString(R.string.settings_send_bot_linktext), linkMsg,
                getString(R.string.bot_link_message_description_prefix) + getString(R.string.bot_link_message_description) + getString(R.string.ask_for_send_botcode_to_clients));

        layout.setOnClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.info_in_sms);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            final EditText input = new EditText(this);
            alert.setView(input);
            // The editor is filled from the stored value on each click, not from the subtitle, so
            // it shows what was last saved.
            input.setText(SettingsServices.get("bot_link_msg", getString(R.string.bot_link_message_suffix)));
            alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                String txt = input.getText().toString();
                // Saves the text as typed, an empty string included, and then mirrors it into the
                // row's subtitle.
                SettingsServices.set("bot_link_msg", txt);
                TextView sub = layout.findViewById(R.id.subtitleTextView);
                sub.setText(txt);
            });
            alert.show();
        });
    }

    private void addMainSwitcher(LayoutInflater li) {

        // pipeType is read once when the screen is built to set the initial state; each toggle
        // derives the new mask from the current stored value.
        int pipeType = SettingsServices.getInt("msg_pipes", 1);
        boolean check = MessageServices.usesPipe(pipeType, pipe);
        CompoundButton cb = addCheckBox(li, messenderType, "", check, false);
        // When bot messaging is unavailable, the switch shows its stored state but cannot be
        // changed.
        cb.setEnabled(GnomApi.canUseBotMessaging());

        cb.setOnCheckedChangeListener((cb1, value) -> {
            // Reads msg_pipes again instead of reusing pipeType, so changes saved elsewhere since
            // the screen was built (for example the SMS screen removing pipe 1) are kept.
            int currentPipeType = SettingsServices.getInt("msg_pipes", 1);
            // bots only work when SMS is enabled
            if (value && !MessageServices.usesPipe(currentPipeType, MessageSynchEntity.PIPE_SMS)) {
                new UserDialog().setCancelable(true)
                        .show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok},
                                getString(R.string.need_sms_on) + " " + getString(R.string.how_bot_works), null, false);
                // Unchecking fires this listener again with false, which removes this pipe from
                // the current stored mask and saves it.
                cb1.setChecked(false);
                return;
            }

            int newPipeType = (value) ? MessageServices.addPipe(currentPipeType, pipe) : MessageServices.removePipe(currentPipeType, pipe);
            SettingsServices.setInt("msg_pipes", newPipeType);
        });
    }

    private void addSendDelayLayout(LayoutInflater li) {
        final String items[] = getResources().getStringArray(R.array.message_send_delay_text);

        // A one-element array lets the dialog lambda update the selected index. A stored value
        // outside the known set, e.g. 30, maps to index 1 and shows items[1] until the user picks
        // again.
        final int intervalIndex[] = new int[]{getSendDelayIndex(SettingsServices.getInt("bot_sending_time", 15))};

        LinearLayout layout = addCommandButton(li, getString(R.string.settings_send_bot_algorythm), items[intervalIndex[0]]);

        layout.setOnClickListener(v -> {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            // Picking an item saves its delay at once and closes the dialog; e.g. item 3 stores 60
            // and shows items[3] as the subtitle.
            alert.setSingleChoiceItems(items, intervalIndex[0], (dialog, item) -> {

                int delay = getSendDelayByIndex(item);
                SettingsServices.setInt("bot_sending_time", delay);
                intervalIndex[0] = item;
                TextView sub = layout.findViewById(R.id.subtitleTextView);
                sub.setText(items[item]);
                dialog.cancel();
            });

            alert.show();
        });
    }

    /**
     * Maps a list position to the stored delay: 0 to 0, 1 to 5, 2 to 15, 3 to 60, 4 to 240, and
     * any other position to 5. It must stay in step with getSendDelayIndex and the order of
     * message_send_delay_text.
     */
    private int getSendDelayByIndex(int index) {
        if (index == 0) return 0;
        if (index == 1) return 5;
        if (index == 2) return 15;
        if (index == 3) return 60;
        if (index == 4) return 240;
        return 5;
    }

    /**
     * Inverse of getSendDelayByIndex; an unknown value falls back to index 1, the same entry that
     * an unknown index yields.
     */
    private int getSendDelayIndex(int timeout) {
        if (timeout == 0) return 0;
        if (timeout == 5) return 1;
        if (timeout == 15) return 2;
        if (timeout == 60) return 3;
        if (timeout == 240) return 4;
        return 1;
    }

    @Override
    protected void fillWithContent() {

        super.fillWithContent();

        // Without PERMISSION_ADMIN only the base content is shown.
        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_ADMIN)) {
            return;
        }

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        addMainSwitcher(li);
        addSendDelayLayout(li);
        addLinkTextLayout(li);
        addDescription(li, description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before fillWithContent because the rows use messenderType, pipe and
        // description.
        messenderType = getIntent().getStringExtra("name");
        description = getIntent().getStringExtra("desc");
        pipe = getIntent().getIntExtra("pipe", 100);

        setTitle(getString(R.string.title_activity_settings) + ": " + messenderType);

        fillWithContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
