/*
 * Builds the advanced client-messaging settings screen for admin accounts and writes each choice
 * as soon as the user makes it, to SettingsServices or DeviceBasedPreferences. fillWithContent
 * builds one row per setting through SettingsBuilder in up to four groups. Each define method
 * returns a row whose listeners open dialogs, clamp or check the input, save it and refresh the
 * row's subtitle. The SMS time range is kept in a field and written only in saveData. saveData
 * also starts a background notification recalculation when the reminder time differs from the
 * value read at construction. The date format can be picked from a list or typed in a dialog with
 * a live preview, whose text watcher onDestroy detaches.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SendMsgUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class PreferenceNotificationsAdvancedActivity extends PreferenceBaseActivity {

    /**
     * Request code passed to startActivityForResult by startChooseForwardClient and matched in
     * onActivityResult to pick out the client search result.
     */
    private final static int FORWARD_CLIENT_SEARCH = 2002;

    private LayoutInflater inflater;
    /**
     * SMS sending time range loaded by defineMessageTime and handed to the shared picker from
     * PreferenceOnlineBookingActivity. It is written to storage as a whole only in saveData.
     */
    private long[] smsTime;
    /**
     * Read once when the activity object is constructed, before any edit on this screen, so
     * saveData can tell whether the reminder time changed during this visit.
     */
    private int initialSendingTime = SettingsServices.getInt("msg_time", 0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_activity_settings) + ": " + getString(R.string.client_messages));
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        // Without PERMISSION_ADMIN, the screen gets only what the base class adds.
        if (!ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_ADMIN))
            return;

        // Kept in a field because every define method below passes it to the base class row
        // builders, so it must be set before any group is built.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        SettingsBuilder sb = new SettingsBuilder(this);

        sb.addGroup(getString(R.string.common))
                .add(defineSMSDateFormat())
                .add(defineRemindersSendTime())
                .add(defineShowSendingProcess())
                .add(defineShowNotifications());

        sb.addGroup(getString(R.string.sms))
                .add(defineSIMCard())
                .add(defineSMSDelay())
                .add(defineMessageTime())
                .add(defineSendSmsOnCallFailed())
                .add(defineUseOldSendSmsModel());

        sb.addGroup(getString(R.string.messengers))
                .add(defineSendPanelAutoClick())
        ;
        // The Telegram group and its two rows are added only when the app is found on the device;
        // otherwise neither preference is shown here.
        if (GUIUtils.isTelegramInstalled()) {
            sb.addGroup("Telegram")
                    .add(defineTelegramManualSendType())
                    .add(defineTelegramNativeClientOnly())
            ;
        }


        // Rows are attached to mainLayout only after every group has been defined.
        sb.setContainer(mainLayout)
                .build();
    }

    private View defineTelegramManualSendType() {
        // The stored value is a zero-based index from 0 to 5, while the subtitle counts from one,
        // so a stored 2 is shown as option 3.
        int i = DeviceBasedPreferences.getInt("tg_chat_launch", 0);
        String text = getString(R.string.option);

        // One-element holder so the dialog callback can replace the shown selection from inside
        // the lambda.
        final String selectedOption[] = new String[]{text + " " + (i + 1)};

        ArrayList<String> options = new ArrayList();
        // Builds six labels, and only the first two get a quality suffix: option 1 with best,
        // option 2 with good, then plain option 3 to option 6.
        for (int j = 0; j < 6; j++) {
            String add = "";
            if (j < 2) {
                add = ", " + getString(j == 0 ? R.string.best : R.string.good);
            }
            options.add(text + " " + (j + 1) + add);
        }

        String help = getString(R.string.tg_launch_type_help_descr);
        return addButtonWithActionPreference(inflater, getString(R.string.tg_chat_launch_type), selectedOption[0], R.drawable.vector_play, help,
                v -> new CustomAlertDialog<String>().setUp(this, options, list -> {
                    if (!list.isEmpty()) {
                        String selected = list.get(0);
                        // Maps the chosen label back to its index by text comparison; the index,
                        // not the label, is what gets stored.
                        for (int index = 0; index < 6; index++) {
                            if (TextUtils.equals(selected, options.get(index))) {
                                selectedOption[0] = selected;
                                DeviceBasedPreferences.setInt("tg_chat_launch", index);
                                // The subtitle is found through the clicked view's parent, so the
                                // button and the subtitle must share one row layout.
                                TextView tv = ((ViewGroup) v.getParent()).findViewById(R.id.subtitleTextView);
                                tv.setText(selected);
                            }
                        }
                    }
                }).show(), v -> {
            // The second action builds a throwaway client, not stored here, and opens a Telegram
            // chat with a message stamped with the current time.
            ClientSynchEntity client = new ClientSynchEntity();
            client.name = "Support";
            client.phone = "+10000000000";
            String message = "GnomGuru:" + DateUtils.toTimeString(System.currentTimeMillis());
            SendMsgUtils.startTelegramIntent(this, client, message, 0, null, true);

        });
    }

    private View defineSendPanelAutoClick() {
        return addCheckBoxPreference(this, inflater, getString(R.string.send_panel_auto_click), "sendPanelAutoClick", false, 0, getString(R.string.send_panel_auto_click_help), (button, newValue) -> true);
    }

    private View defineTelegramNativeClientOnly() {
        // Stored as 1 or 0 in device-based preferences. The default is 1, or 0 where the device
        // check in DeviceServices returns true.
        boolean oldValue = (1 == DeviceBasedPreferences.getInt("tg_use_tgclient", !DeviceServices.isHuawei() ? 1 : 0));
        final boolean setValue[] = new boolean[]{oldValue};

        // The listener writes the new value itself, as 1 or 0 under tg_use_tgclient, and always
        // accepts the change.
        return addCheckBoxPreference(inflater, getString(R.string.direct_tg_usage), "", setValue[0], 0, (button, newValue) -> {
            DeviceBasedPreferences.setInt("tg_use_tgclient", newValue ? 1 : 0);
            return true;
        });
    }

    private View defineShowNotifications() {
        return addCheckBoxPreference(inflater, getString(R.string.notification_for_sending), "ntf_for_msg", true);
    }

    private View defineShowSendingProcess() {
        return addCheckBoxPreference(inflater, getString(R.string.inform_about_sending), "show_sending_info", true);
    }

    private View defineUseOldSendSmsModel() {
        return addCheckBoxPreference(inflater, getString(R.string.send_sms_use_old_model), "sms_send_old_model", false, getString(R.string.send_sms_use_old_model_help));
    }

    private View defineRemindersSendTime() {
        // msg_time holds the reminder time as seconds after midnight, with 0 meaning no fixed
        // time. Multiplying by 1000 gives milliseconds, which setMins and the rest of this section
        // use despite the name: 41400 becomes 41,400,000 ms, shown as 11:30.
        int time = SettingsServices.getInt("msg_time", 0);
        int setMins = time * 1000;
        // Shared holder so the row click, the checkbox and the time picker callbacks all see the
        // same current value.
        final int[] setTime = new int[]{setMins};

        return addCheckBoxExt1(inflater, getString(R.string.reminder_send_time), getSendingTime(setTime[0]), setTime[0] != 0, R.drawable.clock,
                v -> {
                    // Tapping the row while a time is set reopens the picker and returns false.
                    // With no time set it returns true and leaves the row to the checkbox
                    // handling.
                    if (setTime[0] != 0) {
                        chooseSendMessageTime((ViewGroup) v.getParent(), setTime);
                        return false;
                    }
                    return true;
                }, (button, newValue) -> {
                    ViewGroup vg = ((ViewGroup) button.getParent());
                    // Unchecking clears the time and saves 0 at once. Checking saves nothing until
                    // a time is picked in the dialog.
                    if (!newValue) {
                        setTime[0] = 0;
                        setSendingTime(vg, 0);
                    } else {
                        chooseSendMessageTime(vg, setTime);
                    }
                    return true;
                },
                () -> new UserDialog().setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.ok}, getString(R.string.reminder_send_time_descr), null, true));
    }

    private void chooseSendMessageTime(ViewGroup vg, int setTime[]) {
        // Starts the picker at the current value, or at 11:00 when none is set; 39,600,000 ms
        // gives hr 11 and mn 0.
        long ms = setTime[0] != 0 ? setTime[0] : 11 * 60 * 60 * 1000; //11 hours
        int hr = (int) (ms / (60 * 60 * 1000));
        int mn = (int) ((ms % (60 * 60 * 1000)) / (60 * 1000));
        TimePickerDialogInterface timePickerDialog = TimePickerDialogFactory.createTimePickerDialog(PreferenceNotificationsAdvancedActivity.this, (view, hourOfDay, minute) -> {
            // Converts the picked clock time to milliseconds after midnight, so 07:15 gives
            // 26,100,000. Picking 00:00 gives 0, which means no fixed time and unchecks the box.
            setTime[0] = 1 * hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000;
            setSendingTime(vg, setTime[0]);
            ((CompoundButton) vg.findViewById(R.id.checkBoxView)).setChecked(setTime[0] != 0);
        }, hr, mn);
        timePickerDialog.setPermanentTitle(getString(R.string.time));
        timePickerDialog.show();
    }

    private void setSendingTime(ViewGroup vg, int mins) {
        // Divides milliseconds by 1000 so msg_time holds seconds; despite the mins name, callers
        // pass milliseconds.
        SettingsServices.setInt("msg_time", mins / 1000);
        ((TextView) vg.findViewById(R.id.subtitleTextView)).setText(getSendingTime(mins));
    }

    private String getSendingTime(int mins) {
        if (mins == 0) {
            return getString(R.string.regular_schedule);
        }
        // Adds the millisecond offset to the start of today so DateUtils can render it as a clock
        // time.
        return getString(R.string.notification_exact_at) + " " + DateUtils.toTimeString(DateUtils.getTodayStart() + mins);
    }

    private ViewGroup defineMessageTime() {
        // Loads the range into the field; edits made through the picker reach storage only when
        // saveData runs.
        smsTime = SettingsServices.getSMSTimeRange();

        ViewGroup vg = addButtonPreference(inflater, getString(R.string.frame_pref3_send_sms_time), null, 0, getString(R.string.help_pref_smstime));
        PreferenceOnlineBookingActivity.setAlarmTimeText(smsTime, vg);

        vg.setOnClickListener(v -> {
            PreferenceOnlineBookingActivity.showCustomTimePickerDialog(PreferenceNotificationsAdvancedActivity.this, true, smsTime, vg);
        });

        return vg;
    }

    private ViewGroup defineSMSDelay() {
        // The delay is in seconds and defaults to 3 when nothing is stored.
        int delay = SettingsServices.getInt("sms_delay", 3);
        final int[] setDelay = new int[]{delay};
        ViewGroup vg = addButtonPreference(inflater, getString(R.string.min_sms_delay), DateUtils.getSecondsWithSuffix(this, delay, false, false), 0);

        final TextView subtitle = vg.findViewById(R.id.subtitleTextView);

        vg.setOnClickListener(v -> {

            GUIUtils.getValueFromDialog(this, getString(R.string.interval_seconds), InputType.TYPE_CLASS_NUMBER, "" + setDelay[0], "0", result -> {
                try {
                    // Empty input falls back to 3 and unparsable input to 1, which the clamp below
                    // then raises to 3.
                    setDelay[0] = TextUtils.isEmpty(result) ? 3 : Integer.parseInt(result);
                } catch (Exception ignored) {
                    setDelay[0] = 1;
                }
                // Keeps the delay between 3 and 600 seconds before it is saved and shown: 2
                // becomes 3 and 700 becomes 600.
                if (setDelay[0] < 3)
                    setDelay[0] = 3;
                if (setDelay[0] > 60 * 10)
                    setDelay[0] = 60 * 10;

                SettingsServices.setInt("sms_delay", setDelay[0]);
                subtitle.setText(DateUtils.getSecondsWithSuffix(this, setDelay[0], false, false));
            }, null, null);

        });
        return vg;
    }

    private ViewGroup defineSIMCard() {
        // SIM ID 0 is used when no SIM has been chosen.
        int simID = SettingsServices.getInt("sms_sim", 0);
        String simName = PhoneUtils.getSimName(this, simID);
        ViewGroup vg = addButtonPreference(inflater, getString(R.string.sim_card_for_sms), simName, 0);
        vg.setOnClickListener(v -> {
            // Without READ_PHONE_STATE the tap only asks for the permission and returns. The user
            // must tap again after granting it to see the list.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 151);
                return;
            }
            List<Pair<Integer, String>> simNames = PhoneUtils.getSimNames(this);
            new CustomAlertDialog<Pair<Integer, String>>().setUp(this, simNames,
                    (pair, view) -> {
                        TextView txt = view.findViewById(R.id.titleTextView);
                        txt.setText(pair.second);
                        // Shows the check mark on the entry whose ID matches the stored SIM, which
                        // is read afresh for each entry.
                        view.findViewById(R.id.valueOnCheckBox).setVisibility(pair.first == SettingsServices.getInt("sms_sim", 0) ? View.VISIBLE : View.GONE);
                    },
                    selected -> {
                        // Only the first selected entry is used, and the stored ID and subtitle
                        // change only when it is not null.
                        Pair<Integer, String> res = selected.get(0);
                        if (res != null) {
                            ((TextView) vg.findViewById(R.id.subtitleTextView)).setText(res.second);
                            SettingsServices.setInt("sms_sim", res.first);
                        }
                    }).show();
        });
        // Tags the row with the SIM ID read at build time; a later selection does not update the
        // tag.
        vg.setTag(simID);
        return vg;
    }

    private ViewGroup forwardClientButton;

    /**
     * Builds the row for forwarding SMS to a Telegram contact. The stored value is a client ID
     * under sms_to_tg, and the subtitle shows that client's name, or nothing when no client
     * matches the ID.
     */
    private ViewGroup defineAutoForward() {

        String clientID = SettingsServices.get("sms_to_tg", "");
        ClientSynchEntity client = ClientsDA.getInstance().getClientById(clientID);

        forwardClientButton = addButtonPreference(inflater, getString(R.string.forward_sms_to_tg),
                client == null ? getString(R.string.nothing) : client.getName(this),
                R.drawable.send, getString(R.string.choose_contact_to_forward));

        forwardClientButton.setOnClickListener(v -> {
            // Both checks must pass before any dialog opens; each returns early on failure.
            if (!PhoneUtils.isGnomApiOkForTelegram(this, true)) return;
            if (StoreSpecificUtils.isOkForSms(this, true) != MessageServices.ERR_NONE) return;
            String clientIDInternal = SettingsServices.get("sms_to_tg", "");
            ClientSynchEntity clientSaved = ClientsDA.getInstance().getClientById(clientIDInternal);
            // With a client already saved, the user chooses between picking a new one and clearing
            // the current one. With none saved, the search opens directly.
            if (clientSaved != null) {
                new UserDialog().setShowImage(false).show(this, UserDialog.GNOM_EXPRESSION_ASK,
                        new int[]{R.string.cancel, 0, R.string.choose_command}, getString(R.string.choose_contact_to_forward), new DialogListener() {
                            @Override
                            public void onPositiveClick(Object param) {
                                startChooseForwardClient();
                            }

                            @Override
                            public void onNegativeClick(Object param) {
                                setupForwardClient(null);
                            }
                        }, false);
            } else {
                startChooseForwardClient();
            }
        });
        return forwardClientButton;
    }


    private void startChooseForwardClient() {
        Intent intent = new Intent(this, ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        intent.putExtra("searchStart", SettingsServices.getInt("search_client_start", -2));
        startActivityForResult(intent, FORWARD_CLIENT_SEARCH);
    }

    private TextWatcher formatTextWatcher;
    private EditText formatDateValueEditText;

    @Override
    protected void onDestroy() {
        // Detaches the watcher from the last created format field and drops both references, so
        // the field stops calling back into this activity.
        if (formatDateValueEditText != null && formatTextWatcher != null) {
            formatDateValueEditText.removeTextChangedListener(formatTextWatcher);
            formatDateValueEditText = null;
            formatTextWatcher = null;
        }
        super.onDestroy();
    }

    @Override
    public void saveData() {
        // The SMS time range is saved here rather than in its picker callback.
        SettingsServices.setSMSTimeRange(smsTime);

        // Runs the recalculation off the UI thread and only when msg_time differs from the value
        // captured at construction. super.saveData is called without waiting for it.
        new Thread(() -> {
            if (initialSendingTime != SettingsServices.getInt("msg_time", 0))
                BookingDA.getInstance().recalculateNotifications();
        }).start();

        super.saveData();
    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the screen content on every result, before the request code is examined.
        fillWithContent();
        // Only an OK result from the client search is handled, and the first client in the
        // returned clients array becomes the forward target. Any failure while reading the extras
        // is swallowed, so the setting stays unchanged.
        if (requestCode == FORWARD_CLIENT_SEARCH && resultCode == Activity.RESULT_OK) {
            try {
                Parcelable[] ps = (Parcelable[]) data.getExtras().get("clients");
                java.util.List<ClientSynchEntity> clients = EventActivity.getClientListFromParcelableArray(ps);
                if (clients != null && !clients.isEmpty()) {
                    setupForwardClient(clients.get(0));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null clears the stored forward target and sets the row subtitle to nothing.
     */
    private void setupForwardClient(ClientSynchEntity clientSelected) {
        if (clientSelected == null) {
            SettingsServices.set("sms_to_tg", "");
            if (forwardClientButton != null) {
                ((TextView) forwardClientButton.findViewById(R.id.subtitleTextView)).setText(getString(R.string.nothing));
            }
        } else {
            try {
                // A client without an ID is inserted first so that there is an ID to store. If the
                // insert throws, nothing is stored and the subtitle is unchanged.
                if (clientSelected.id == null) {
                    new ClientServices().insertOrUpdate(clientSelected);
                }
                SettingsServices.set("sms_to_tg", clientSelected.id);

                if (forwardClientButton != null) {
                    ((TextView) forwardClientButton.findViewById(R.id.subtitleTextView)).setText(clientSelected.getName(this));
                }

            } catch (Exception ignored) {
            }
        }
    }

    private View defineSendSmsOnCallFailed() {
        String setting = "sms_call_failed";
        // The box shows as checked only when the stored flag is on and both the payment check and
        // the caller-info app check pass, so a stored true can appear unchecked.
        final boolean oldValue = SettingsServices.getBool(setting, false) && PaymentLogic.canSendSmsOnCallFailed(null) && StoreSpecificUtils.isCallerInfoInstalled();
        return addCheckBoxPreference(this, inflater, getString(R.string.prefs_sendSMS_notification_call_failed), "", oldValue, 0, getString(R.string.help_pref_send_sms_call_failed), (button, newValue) -> {
            // Turning the option on must pass three gates in order: online booking allowance,
            // caller-info app installed, then its permissions. Returning false at any gate leaves
            // the stored flag untouched.
            if (newValue) {
                if (!PaymentLogic.canUseOnlineBooking(this)) {
                    return false;
                }
                if (!StoreSpecificUtils.isCallerInfoInstalled()) {
                    new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK,
                            new int[]{R.string.cancel, 0, R.string.install},
                            String.format(getString(R.string.app_not_installed), getString(R.string.gnom_dialer)) + "\n\n" + getString(R.string.gnom_dialer_reason),
                            new DialogListener() {
                                @Override
                                public void onPositiveClick(Object param) {
                                    // The positive button opens the store page for the caller-info
                                    // app's package.
                                    GUIUtils.goToGooglePlay(PreferenceNotificationsAdvancedActivity.this, "phonedialer.gnom.guru");
                                }
                            }, true);
                    return false;
                } else {
                    if (!StoreSpecificUtils.isCallerInfoPermissionsOk(this)) {
                        GUIUtils.makeSnack(this, getString(R.string.gnom_dialer) + ", " + getString(R.string.no_permissions));
                        return false;
                    }
                }
            }
            // Turning the option off is never gated and is saved at once.
            SettingsServices.setBool(setting, newValue);
            return true;
        });
    }


    private ViewGroup dateFormatLayout;

    private ViewGroup defineSMSDateFormat() {
        final long now = System.currentTimeMillis();
        // Holds the current pattern for both the list dialog and the free-text dialog, so both
        // update the same value and the same subtitle.
        final String[] format = new String[]{SettingsServices.get("sms_date_format", "w, d MMMM, EEEE")};
        // The subtitle shows the pattern followed by the current date rendered with it, passing
        // the same timestamp to both time arguments.
        String desc = format[0] + " (" + DateUtils.format(now, format[0], now) + ")";

        dateFormatLayout = addButtonPreference(inflater, getString(R.string.frame_pref3_date_format), desc, 0);

        final TextView subtitle = dateFormatLayout.findViewById(R.id.subtitleTextView);

        dateFormatLayout.setOnClickListener(v1 -> {

            // Each pair holds the pattern first and its display label second; the label is shown
            // and the pattern stored.
            List<Pair<String, String>> formats = DateUtils.getFormatList();

            // Its neutral button opens the free-text dialog with the same holder, timestamp and
            // subtitle.
            CustomAlertDialog<Pair<String, String>> customAlertDialog = new CustomAlertDialog<>();
            customAlertDialog.setUp(PreferenceNotificationsAdvancedActivity.this, formats, (object, itemView) -> {
                ((TextView) itemView.findViewById(R.id.titleTextView)).setText(object.second);
            }, list -> {
                if (list != null && list.size() != 0) {
                    Pair<String, String> selected = list.get(0);
                    format[0] = selected.first;
                    SettingsServices.set("sms_date_format", format[0]);
                    subtitle.setText(format[0] + " (" + DateUtils.format(now, format[0], now) + ")");
                }
            }).setNeutralButton(getString(R.string.more), () -> startCustomDateFormatDialog(format, now, subtitle));

            customAlertDialog.show();
        });
        return dateFormatLayout;
    }

    private void startCustomDateFormatDialog(String[] format, long now, TextView subtitle) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.format);
        dialog.setCancelable(true);
        final LinearLayout panel = getFormatPanel(this, format[0]);
        dialog.setView(panel);
        // Requests the keyboard for the pattern field as the dialog is built, and the dismiss
        // listener hides it again.
        GUIUtils.showKeyboard(panel.findViewById(R.id.dateEditText), false);
        dialog.setPositiveButton(R.string.ok,
                (dialog1, which) -> {
                    String res = ((TextView) panel.findViewById(R.id.dateEditText)).getText().toString();
                    // accept only date pattern letters and separators
                    if (res.replaceAll("[,.\\s():dDmMyYeEwW/-]", "").length() == 0 && !TextUtils.isEmpty(res)) {
                        // Turns the letters the filter allows into pattern letters: D to d, Y to
                        // y, m to M, e to E and W to w, so DD.mm.YYYY becomes dd.MM.yyyy.
                        // Lower-case m therefore always means month here.
                        res = res.replaceAll("D", "d").replaceAll("Y", "y").replaceAll("m", "M").replaceAll("e", "E").replaceAll("W", "w");
                        // The pattern is saved only if it renders to a non-empty string; otherwise
                        // the old format stays.
                        if (!TextUtils.isEmpty(DateUtils.format(now, res, now))) {
                            format[0] = res;
                            SettingsServices.set("sms_date_format", format[0]);
                            subtitle.setText(format[0] + " (" + DateUtils.format(now, format[0], now) + ")");
                        }
                    }
                    // The dialog closes whether or not the input was accepted.
                    dialog1.cancel();
                });
        dialog.setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.cancel());
        // Hides the keyboard however the dialog is closed.
        dialog.setOnDismissListener(dialog12 -> GUIUtils.hideKeyboard(panel));
        dialog.show();
    }

    /**
     * Inflates the format panel, fills its field with the given pattern and wires a live preview
     * of that pattern rendered for the current time.
     */
    private LinearLayout getFormatPanel(Activity activity, String description) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout result = (LinearLayout) inflater.inflate(R.layout.panel_choose_format, null);
        ((TextView) result.findViewById(R.id.resultActionTextView)).setText(getString(R.string.result_title));
        TextView valueTextView = result.findViewById(R.id.valueTextView);

        // Kept in a field so onDestroy can detach the watcher; each call replaces the previous
        // references.
        formatDateValueEditText = result.findViewById(R.id.dateEditText);

        formatTextWatcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Strips every allowed character, so an empty remainder means the text uses only
                // permitted letters and separators.
                String check = s.toString().replaceAll("[,.\\s():dDmMyYeEwW/-]", "");
                // Switches the text between the theme's normal and error colours on each edit.
                formatDateValueEditText.setTextColor(ContextCompat.getColor(PreferenceNotificationsAdvancedActivity.this,
                        check.isEmpty() ? GUIUtils.getThemeColor(PreferenceNotificationsAdvancedActivity.this, R.attr.fore_color_new) : GUIUtils.getThemeColor(PreferenceNotificationsAdvancedActivity.this, R.attr.error)));

                // The preview updates only for valid text and uses the same letter mapping as the
                // OK button, so invalid input leaves the last valid preview in place.
                if (check.isEmpty()) {
                    final long now = System.currentTimeMillis();
                    String format = s.toString().replaceAll("D", "d").replaceAll("Y", "y").replaceAll("m", "M").replaceAll("e", "E").replaceAll("W", "w");
                    valueTextView.setText(DateUtils.format(now, format, now));
                }
            }
        };
        formatDateValueEditText.addTextChangedListener(formatTextWatcher);
        // Set after the watcher is attached, so the preview shows the starting pattern at once.
        formatDateValueEditText.setText(description);

        return result;
    }

}
