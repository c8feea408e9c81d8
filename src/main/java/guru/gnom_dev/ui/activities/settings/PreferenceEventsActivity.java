/*
 * Builds the events settings screen as rows of preferences. fillWithContent groups the rows with a
 * SettingsBuilder and shows some groups only to admin accounts or to the main account with a
 * subscription. Each define method reads its current value from SettingsServices,
 * DeviceBasedPreferences or ExtendedPreferences, builds a row, and attaches a handler that writes
 * the new value back and refreshes the row's subtitle. The four booking-link rows keep their
 * layouts in shared fields, and the link checkbox handler shows or hides them together. The alarm
 * melody chooser loads its list in a background task, caches it in melodiesList, and plays
 * previews through the shared mediaPlayer, which is released when the dialog is dismissed and when
 * the activity is destroyed.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmInfo;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Overrides the base activity's fillWithContent hook and places its rows into the inherited
 * mainLayout with the inherited add*Preference row factories.
 */
public class PreferenceEventsActivity extends PreferenceBaseActivity {
    /**
     * Preview player for the melody chooser. At most one exists at a time, because each new
     * selection releases the previous one, and releaseMediaPlayer sets this back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set at the start of fillWithContent, so every define method that inflates a row depends on
     * being called after that assignment.
     */
    private LayoutInflater inflater;
    /**
     * Rows that are shown only while "use_book_link" is on. Each is assigned by its own define
     * method during fillWithContent and then toggled by the checkbox handler in defineAddLink.
     */
    private ViewGroup cancelBookingPeriodLayout, priceInLinkLayout, moreTextForCustomerLayout, confirmBookingInLinkLayout;
    /**
     * Cached melody list: index 0 holds captions and index 1 holds the matching URI strings. An
     * empty array means "not loaded yet", so the next tap on the melody row starts a load.
     */
    private String[][] melodiesList = new String[][]{};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.events);
        this.setShowcaseHelper(new PreferenceEventsActivityShowcaseHelper());
    }

    @Override
    protected void onStop() {
        // Runs on every stop, so the default colors are reset whenever the screen leaves the
        // foreground, including after the default event color has been changed here.
        SettingsServices.resetDefaultColors();
        super.onStop();
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        // Must come before any define call, because those methods pass this inflater to the row
        // factories.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final SettingsBuilder builder = new SettingsBuilder(this);

        // Booking form and default-value groups are built only for admin accounts. Non-admins skip
        // these define methods entirely.
        if (ChildAccountEntity.getCurrent().isAdmin()) {
            builder.addGroup(getString(R.string.booking_form))
                    .add(defineFields())
                    .add(defineClientFields())
                    .add(defineEventTemplates())
                    .add(defineEventResultTemplates());

            builder.addGroup(getString(R.string.by_default))
                    .add(defineDefaultEventType())
                    .add(defineDefaultDuration())
                    .add(defineEventDefaultColor());
        }

        // Rows are added in this order, but the four link-dependent layout fields are all assigned
        // while this chain runs. That happens before the user can tap the link checkbox whose
        // handler uses them.
        builder.addGroup(getString(R.string.booking) + ", " + getString(R.string.link))
                .add(defineAddLink())
                .add(defineLinkInfoText())
                .add(defineConfirmBooking())
                .add(defineShowPriceInLink())
                .add(defineCancelBookingPeriod());

        // Passes null instead of a row where it should not appear: the default alert list for
        // non-admins, and the skip-alarms switch when the device has no id. defineClientFields and
        // defineScreenLockPermission can also return null.
        builder.addGroup(getString(R.string.alarmclock))
                    .add(ChildAccountEntity.getCurrent().isAdmin() ? defineDefaultAlertList() : null)
                    .add(!TextUtils.isEmpty(DeviceServices.getDeviceId()) ? defineSkipAlarmsSwitch() : null)
                    .add(defineAlarmPermissions())
                    .add(defineAlarmClockMelody())
                    .add(defineDefaultVolumeSound())
                    .add(defineUseSilentMode())
                    .add(defineAlarmClockVibrate())
                    .add(defineAlarmDuration())
                    .add(defineAlarmShowAlways());

        builder.addGroup(getString(R.string.app_permissions))
                .add(PreferenceNotificationsActivity.defineAutostart(this, inflater))
                .add(PreferenceNotificationsActivity.definePowerSave(this, inflater))
                .add(defineScreenLockPermission());

        // Feature checkboxes bound directly to setting keys. The boolean argument is the default
        // used when the key has never been stored.
        if (ChildAccountEntity.getCurrent().isAdmin())
            builder.addGroup(getString(R.string.showcase_head_messages_features))
                    .add(addCheckBoxPreference(inflater,
                            getString(R.string.activity_pref_fastbooking_check_missing_events),
                            "prefs_optimize_check_missing_events", false))
                    .add(addCheckBoxPreference(inflater,
                            getString(R.string.activity_pref_worktime_gap_for_duration),
                            "duration_takes_gaps", false, getString(R.string.help_pref_use_time_gap_for_duration)))
                    .add(addCheckBoxPreference(inflater, getString(R.string.activity_pref_use_event_set),
                            "use_event_set", true, getString(R.string.help_event_serie)))
                    .add(addCheckBoxPreference(inflater,
                            getString(R.string.activity_pref_fastbooking_check_meeting_intersections),
                            "follow_mtng_intersect", true))
                    .add(addCheckBoxPreference(inflater,
                            getString(R.string.activity_pref_auto_copy),
                            "copy_meeting", false, getString(R.string.help_copy_data_of_prev_event)))
                    .add(addCheckBoxPreference(inflater,
                            getString(R.string.activity_pref_copy_address),
                            "copy_address", true, getString(R.string.help_copy_address)));

        // Bulk shift and delete actions appear only for the main account (id 0) and only when any
        // subscription is active.
        if (ChildAccountEntity.getCurrentAccountId() == 0 && PaymentLogic.hasAnySubscription())
            builder.addGroup(getString(R.string.other_text))
                    .add(shiftEvents())
                    .add(defineRemoveEvents());

        // Nothing is visible until build attaches the collected groups to mainLayout.
        builder.setContainer(mainLayout).build();
    }

    /**
     * Opens the default notification list screen with showType 0.
     */
    private ViewGroup defineDefaultAlertList() {
        ViewGroup result = addButtonPreference(inflater,
                getString(R.string.activity_settings_auto_alert_text),
                getString(R.string.activity_settings_auto_alert_descr), R.drawable.alarm_check);
        result.setOnClickListener(view -> {
            final Intent intent = new Intent(this, PreferenceDefaultNotificationListActivity.class);
            intent.putExtra("showType", 0);
            startActivity(intent);
        });
        return result;
    }

    private ViewGroup defineDefaultVolumeSound() {
        // Stored as a fraction from 0 to 1 and shown as a percentage. For example, 0.75f is shown
        // as 75%, and the default 1.0f is shown as 100%.
        int volumeLevel = (int) (ExtendedPreferences.getFloat("setting_client_alarm_volume", 1.0f ) * 100);

        ViewGroup item = addButtonPreference(inflater, getString(R.string.activity_pref_ntfs_alarm_volume), volumeLevel + "%", 0);

        // The dialog rereads the stored value instead of using volumeLevel, so reopening it after
        // a save starts from the saved level.
        item.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.activity_pref_ntfs_alarm_volume));

            View dialogView = getLayoutInflater().inflate(R.layout.volume_dialog, null);
            builder.setView(dialogView);

            TextView volumePercentage = dialogView.findViewById(R.id.volumePercentage);
            SeekBar volumeSeekBar = dialogView.findViewById(R.id.volumeSeekBar);

            int currentLevel = (int) (ExtendedPreferences.getFloat("setting_client_alarm_volume", 1.0f ) * 100);
            volumePercentage.setText(currentLevel + "%");

            // Seek bar progress is the percentage itself. Dragging updates only the label, and
            // nothing is stored until OK is pressed.
            volumeSeekBar.setProgress(currentLevel);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumePercentage.setText(progress + "%");
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Converts the percentage back to a fraction, for example 40 becomes 0.4f. The
                    // subtitle of the clicked row (view) then receives the label text.
                    ExtendedPreferences.setFloat("setting_client_alarm_volume", volumeSeekBar.getProgress() / 100f );
                    final TextView subtitle = view.findViewById(R.id.subtitleTextView);
                    subtitle.setText(volumePercentage.getText().toString());
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });

        return item;
    }

    private View defineEventDefaultColor() {
        // Color picker row stored under "defcolor_event".
        return addColorPickerPreference(inflater, getString(R.string.activity_pref_fastbooking_event_default_color), "defcolor_event", R.drawable.color_palette);
    }

    private View defineAddLink() {
        // Without the required plan, the stored flag is forced off every time the screen is built,
        // so the box starts unchecked. When checked, the handler shows the four dependent rows;
        // when unchecked, it hides them.
        if (!PaymentLogic.canUseCancelBooking(null)) SettingsServices.setBool("use_book_link", false); // Disable function
        return addCheckBoxPreference(this, inflater, getString(R.string.prefs_send_booking_link), "use_book_link", false,
                    0, String.format(getString(R.string.help_pref_send_booking_link), getString(R.string.expert_subscription)),
                    (btn, checked) -> {
                        cancelBookingPeriodLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                        priceInLinkLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                        moreTextForCustomerLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                        confirmBookingInLinkLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                        return true;
                    });
    }

    private View defineConfirmBooking() {
        // Also forced off without the plan. Turning the box on is allowed only if
        // canUseOnlineBooking(this) passes; otherwise the check is reverted and nothing is stored.
        if (!PaymentLogic.canUseCancelBooking(null)) SettingsServices.setBool("confirm_bookings", false); // Disable function
        confirmBookingInLinkLayout = addCheckBoxPreference(inflater,
                getString(R.string.help_pref_confirm_booking_by_link), "confirm_bookings",
                false, R.drawable.check_mark, (btn, checked) -> {
                    if (checked) {
                        if (PaymentLogic.canUseOnlineBooking(this))
                            SettingsServices.setBool("confirm_bookings", true);
                        else
                            btn.setChecked(false);
                    }
                    else SettingsServices.setBool("confirm_bookings", false);
                    return true;
        });
        // Initial visibility follows "use_book_link", matching what the link checkbox handler
        // would set.
        confirmBookingInLinkLayout.setVisibility(SettingsServices.getBool("use_book_link", false) ? View.VISIBLE : View.GONE);
        return confirmBookingInLinkLayout;
    }

    private ViewGroup defineCancelBookingPeriod() {
        // Single-element array so the dialog callback can update the hours shared with the label.
        // 0 means cancellation at any time, and for example 24 is shown via 24 * 3600000 =
        // 86,400,000 ms.
        final int[] timeLimit = {SettingsServices.getInt("booking_cancel_min_time", 24)};
        cancelBookingPeriodLayout = addButtonPreference(inflater, getString(R.string.booking_cancellation),
                timeLimit[0] == 0 ? getString(R.string.any_time) :
                        String.format(getString(R.string.booking_cancel_min_time),
                                DateUtils.millisecondsToStringNoDays(this, timeLimit[0] * 3600000, false)), R.drawable.vector_x);
        cancelBookingPeriodLayout.setVisibility(SettingsServices.getBool("use_book_link", false) ? View.VISIBLE : View.GONE);
        final TextView cancelTextView = cancelBookingPeriodLayout.findViewById(R.id.subtitleTextView);

        cancelBookingPeriodLayout.setOnClickListener((view) ->
            GUIUtils.getValueFromDialog(this, getString(R.string.time) + ", " + getString(R.string.hours),
                    InputType.TYPE_CLASS_NUMBER, timeLimit[0] + "", "24",
                    (answer) -> {
                        // Input that does not parse becomes 0, meaning "any time". Values are
                        // clamped to 0–200 hours, and 200 * 3600000 = 720,000,000 still fits in an
                        // int.
                        timeLimit[0] = GUIUtils.safeParse(answer, 0);
                        if (timeLimit[0] < 0) timeLimit[0] = 0;
                        if (timeLimit[0] > 200) timeLimit[0] = 200;
                        SettingsServices.setInt("booking_cancel_min_time", timeLimit[0]);
                        cancelTextView.setText(timeLimit[0] == 0 ? getString(R.string.any_time) :
                                String.format(getString(R.string.booking_cancel_min_time),
                                        DateUtils.millisecondsToStringNoDays(this, timeLimit[0] * 3600000, false)));
                    }, null, null));

        return cancelBookingPeriodLayout;
    }

    private ViewGroup defineShowPriceInLink() {
        priceInLinkLayout = addCheckBoxPreference(this, inflater,
                getString(R.string.prefs_show_price_in_link), "price_in_link", false,
                R.drawable.banknote, null, null);
        priceInLinkLayout.setVisibility(SettingsServices.getBool("use_book_link", false) ? View.VISIBLE : View.GONE);
        return priceInLinkLayout;
    }

    private ViewGroup defineLinkInfoText() {
        // Stored as HTML and rendered with Html.fromHtml in the subtitle. The edit dialog gets the
        // text with its html tags stripped by fromHtmlText.
        final String[] text = {SettingsServices.get("event_lnk_info_txt", "")};
        moreTextForCustomerLayout = addButtonPreference(inflater, getString(R.string.extra_information),
                Html.fromHtml(text[0], Html.FROM_HTML_MODE_COMPACT), R.drawable.long_txt);
        moreTextForCustomerLayout.setVisibility(SettingsServices.getBool("use_book_link", false) ? View.VISIBLE : View.GONE);
        final TextView infoTextView = moreTextForCustomerLayout.findViewById(R.id.subtitleTextView);

        // Define handlers
        moreTextForCustomerLayout.setOnClickListener((view) ->
            GUIUtils.getValueFromDialog(this, getString(R.string.extra_information),
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT, fromHtmlText(text[0]),
                    getString(R.string.enter_text),
                    (answer) -> {
                        // Trims the answer, cuts it to 2000 characters, then wraps it in html tags
                        // and turns newlines into breaks before storing. For example, "Hi\nBye" is
                        // stored as "<html>Hi<br/>Bye</html>". Both the array and the stored value
                        // receive the wrapped form.
                        text[0] = TextUtilsExt.cutToLength(answer.trim(), 2000);
                        SettingsServices.set("event_lnk_info_txt", text[0] = correctHtmlText(text[0]));
                        infoTextView.setText(Html.fromHtml(text[0], Html.FROM_HTML_MODE_COMPACT));
                        // An empty answer is stored as "" and hides the subtitle.
                        infoTextView.setVisibility(TextUtils.isEmpty(text[0]) ? View.GONE : View.VISIBLE);
                    }, null, null));

        return moreTextForCustomerLayout;
    }

    private String fromHtmlText(final String text) {
        return text.replaceAll("</*(html|HTML|Html)>", "");
    }

    private String correctHtmlText(final String text) {
        // The checks use a lowercased, trimmed copy, but tags are added to the original text. For
        // example, "  <HTML>x" already counts as starting with <html>, so only "</html>" is
        // appended.
        String testedText = text.toLowerCase().trim();
        String result = text;

        // Blank input returns "" without tags, so nothing is displayed for it.
        if (TextUtils.isEmpty(testedText)) return ""; // i.e. empty text isn't needed in such tags
        if (!testedText.startsWith("<html>")) result = "<html>" + result;
        if (!testedText.endsWith("</html>")) result = result + "</html>";
        // Newlines are replaced only after wrapping, so the added tags never gain breaks.
        return result.replaceAll("\n", "<br/>");
    }

    private ViewGroup defineEventTemplates() {
        // Opens PlainListActivity for header templates. The last argument is a hint text for the
        // row.
        ViewGroup result = addButtonPreference(inflater, getString(R.string.header_templates),
                null, R.drawable.template, getString(R.string.add_headers_hint));
        result.setOnClickListener((view) -> {
            Intent notificationTemplatesIntent = new Intent(this, PlainListActivity.class);
            // "kind" selects which list PlainListActivity shows.
            notificationTemplatesIntent.putExtra("kind", PlainListActivity.KIND_HEADER);
            startActivity(notificationTemplatesIntent);
        });
        return result;
    }

    private ViewGroup defineEventResultTemplates() {
        ViewGroup panel = addButtonPreference(inflater, getString(R.string.prefs_result_list),
                null, R.drawable.magic_wand);
        panel.setOnClickListener((view) -> {
            Intent notificationTemplatesIntent = new Intent(this, PlainListActivity.class);
            // Same list screen as the header templates, switched to result actions by the kind
            // extra.
            notificationTemplatesIntent.putExtra("kind", PlainListActivity.KIND_RESULT_ACTION);
            startActivity(notificationTemplatesIntent);
        });
        return panel;
    }

    private ViewGroup defineFields() {
        ViewGroup panel = addButtonPreference(inflater, getString(R.string.CustomFieldListTitle), null, R.drawable.list_checks);
        // Tags the help icon with "item_fields". The client fields row uses the same tag.
        panel.findViewById(R.id.helpImage).setTag("item_fields");
        panel.setOnClickListener((view) -> {
            Intent notificationTemplatesIntent = new Intent(this, PlainListActivity.class);
            notificationTemplatesIntent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD);
            // "target" picks which field set the custom-field list edits: "book" here, and
            // "view_booking_client" in defineClientFields.
            notificationTemplatesIntent.putExtra("target", "book"); // Item (book)
            startActivity(notificationTemplatesIntent);
        });
        return panel;
    }

    private ViewGroup defineClientFields() {
        // Additional customization for client's information panel from booking form
        ViewGroup panel = null;
        // The client fields row appears only when custom fields are allowed, the account is the
        // main one (id 0) and "hide_empty_fields" is on. Otherwise null is returned and no row is
        // added.
        if (PaymentLogic.canUseCustomFields(null) && ChildAccountEntity.getCurrentAccountId() == 0 &&
                SettingsServices.getBool("hide_empty_fields", false)) {
            panel = addButtonPreference(inflater, getString(R.string.client) + ", " +
                            getString(R.string.CustomFieldListTitle),
                    getString(R.string.in_browse_mode), R.drawable.user);
            panel.findViewById(R.id.helpImage).setTag("item_fields");
            panel.setOnClickListener((view) -> {
                Intent notificationTemplatesIntent = new Intent(this, PlainListActivity.class);
                notificationTemplatesIntent.putExtra("kind", PlainListActivity.KIND_CUSTOM_FIELD);
                notificationTemplatesIntent.putExtra("target",
                        "view_booking_client");
                startActivity(notificationTemplatesIntent);
            });
        }
        return panel;
    }

    /**
     * Two-step removal. The first dialog (buttons cancel, –, ok) opens a date picker on its
     * positive button. The chosen date is capped at the start of today, and a second confirmation
     * then runs deleteEventsUntil.
     */
    private ViewGroup defineRemoveEvents() {
        ViewGroup result = addButtonPreference(inflater,
                String.format(getString(R.string.remove_old), getString(R.string.events)),
                null, R.drawable.trash_2);
        result.setOnClickListener((view) -> {
            final UserDialog userDialog = new UserDialog();
            userDialog.setCancelable(true).setShowImage(false);
            userDialog.show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.ok},
                    String.format(getString(R.string.choose_date_delete_to), getString(R.string.events)),
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object result) {
                            Calendar cal = DateUtils.mkCalendar();
                            // The picker opens six months before the current date.
                            cal.add(Calendar.MONTH, -6);
                            DatePickerDialog picker = new DatePickerDialog(GUIUtils.getContextForDatePicker(PreferenceEventsActivity.this),
                                    (view, year, month, day) -> {
                                        // The date picker's month is zero-based, so 1 is added
                                        // before converting the date to ticks.
                                        long ticks = DateUtils.getTicksOfDate(year, month + 1, day);
                                        // Caps the limit at the start of today, so a future date
                                        // removes nothing past today.
                                        ticks = Math.min(ticks, DateUtils.getTodayStart());
                                        final long finalTicks = ticks;
                                        UserDialog areYouSure = new UserDialog();
                                        areYouSure.setCancelable(true).setShowImage(false);
                                        // This dialog lists OK first ({ok, 0, cancel}), the
                                        // reverse of the first dialog. The deletion is therefore
                                        // wired to onNegativeClick, the slot OK holds in this
                                        // order.
                                        areYouSure.show(PreferenceEventsActivity.this, UserDialog.GNOM_EXPRESSION_HI,
                                                new int[]{R.string.ok, 0, R.string.cancel},
                                                String.format(PreferenceEventsActivity.this.getString(R.string.data_delete_confirm),
                                                        getString(R.string.events), DateUtils.toDateString(finalTicks)), new DialogListener() {
                                            @Override
                                            public void onNegativeClick(Object result) {
                                                deleteEventsUntil(finalTicks);
                                            }
                                        }, true);
                                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                            picker.setTitle(PreferenceEventsActivity.this.getString(R.string.remove_until));
                            picker.show();
                        }
                    }, true);
        });
        return result;
    }

    /**
     * Runs the deletion inside a progress dialog's factory. Success shows a snack. Any exception
     * is tracked and its message kept, and the finally block always reports the outcome.
     */
    private void deleteEventsUntil(long untilTicks) {
        new CustomProgressDialog(this).setText(getString(R.string.data_process_progress_message))
                .setFactory((dialog) -> {
                    String lastError = "";
                    try {
                        Thread.sleep(500);
                        // deleteUntil is repeated while it returns a positive value, and the
                        // progress dialog is passed to each call.
                        while (BookingServices.deleteUntil(untilTicks, dialog) > 0)
                            BookingServices.deleteUntil(untilTicks, dialog);
                        GUIUtils.makeSnack(this, getString(R.string.deleted1));
                    } catch (Exception e) {
                        TrackUtils.onActionSpecial(this, "Failed", e);
                        lastError = e.getLocalizedMessage();
                    } finally {
                        final String finalLastError = lastError;
                        // Posted to the UI thread. Reports an "OnEventsDelete" action whose
                        // LastError is empty on success, and shows a snack only when there was an
                        // error. Exceptions during reporting are swallowed.
                        runOnUiThread(() -> {
                            try {
                                Map<String, String> map = new HashMap<>();
                                map.put("LastError", finalLastError);
                                TrackUtils.onAction(this, "OnEventsDelete", map);
                                if (!TextUtils.isEmpty(finalLastError))
                                    GUIUtils.makeSnack(this, finalLastError);
                            } catch (Exception ignored) {}
                        });
                    }
                })
                .show();
    }

    /**
     * Confirms with a warning, then asks for a signed number of minutes and shifts all events by
     * that amount.
     */
    private ViewGroup shiftEvents() {
        ViewGroup result = addButtonPreference(inflater, getString(R.string.shift_all_events),
                null, R.drawable.time_down_up);
        result.setOnClickListener((view) -> {
            final UserDialog userDialog = new UserDialog();
            userDialog.setCancelable(true).setShowImage(false);
            userDialog.show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.ok},
                    getString(R.string.move_events_warning), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object result) {
                            GUIUtils.getValueFromDialog(PreferenceEventsActivity.this,
                                    String.format(getString(R.string.shift), getString(R.string.in_minutes)),
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, "", getString(R.string.enter_value_hint),
                                    (answer) -> {
                                        // Zero or unparsable input shows a failure snack.
                                        // Otherwise minutes are converted to milliseconds as a
                                        // long, for example -90 becomes -5,400,000 ms.
                                        int value = GUIUtils.safeParse(answer, 0);
                                        if (value == 0)
                                            GUIUtils.makeSnack(PreferenceEventsActivity.this, getString(R.string.operation_failed));
                                        else
                                            BookingServices.shiftAllEvents(PreferenceEventsActivity.this,
                                                    value * 60000L);
                                    }, null, null);
                        }
                    }, true);
        });
        return result;
    }

    private ViewGroup defineDefaultEventType() {
        // Dialog positions 0–4 map to stored types {0, 1, 2, 3, 10}.
        final String[] descriptions = getResources().getStringArray(R.array.event_types);
        final int[] nonDoubledEventTypes = {0, 1, 2, 3, 10};

        final int[] defaultType = new int[]{SettingsServices.getInt("def_event_type", 0)};
        // Remap to GUI
        if (defaultType[0] == 10) defaultType[0] = 4;

        ViewGroup result = addButtonPreference(inflater, getString(R.string.default_event_type_text),
                    descriptions[defaultType[0]], R.drawable.category);
        final TextView text = result.findViewById(R.id.subtitleTextView);

        result.setOnClickListener((view) -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.choose_command));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel,
                    (dialogInterface, i) -> dialogInterface.cancel());

            builder.setSingleChoiceItems(descriptions, defaultType[0],
                    (dialog, item) -> {
                        text.setText(descriptions[item]);
                        defaultType[0] = item;
                        // Stores the mapped type, not the list position, while defaultType keeps
                        // the position used to preselect the dialog.
                        SettingsServices.setInt("def_event_type", nonDoubledEventTypes[item]);
                        dialog.cancel();
                    });
            builder.show();
        });
        return result;
    }

    private ViewGroup defineDefaultDuration() {
        final int minDuration = 10;
        // Default duration in minutes, read with minDuration passed as the lower-bound argument.
        // The subtitle shows minutes * 60000 ms.
        int duration = SettingsServices.getInt("duration", 60, minDuration);

        ViewGroup result = addButtonPreference(inflater, getString(R.string.activity_pref_default_duration_text),
                DateUtils.millisecondsToString(this, duration * 60000L,
                        false, false), R.drawable.clock);

        result.setOnClickListener(view1 ->
                GUIUtils.showDurationDialog(this, SettingsServices.getInt("duration", 60, minDuration),
                    (minutes) -> {
                        // A result below 10 minutes is replaced with 60, not with the minimum. For
                        // example, 5 becomes 60.
                        if (minutes < minDuration) minutes = 60;
                        SettingsServices.setInt("duration", minutes);
                        final TextView textView = result.findViewById(R.id.subtitleTextView);
                        textView.setText(DateUtils.millisecondsToString(this, minutes * 60000L,
                                false, false));
                    }));
        return result;
    }

    private ViewGroup defineSkipAlarmsSwitch() {
        // Created with an empty key. The check state is then set and saved here against the
        // per-device value "alarm_skip_device" as 1 or 0.
        ViewGroup panel = addCheckBoxPreference(inflater, getString(R.string.activity_pref_ntfs_skip_alarms),
                "", false, getString(R.string.help_pref_alarms_on_this_device));
        final CompoundButton view = panel.findViewById(R.id.checkBoxView);
        view.setChecked(DeviceBasedPreferences.getInt("alarm_skip_device", 0) == 1);
        view.setOnCheckedChangeListener((v, checked) -> {
            if (checked)
                DeviceBasedPreferences.setInt("alarm_skip_device", 1);
            else
                DeviceBasedPreferences.setInt("alarm_skip_device", 0);
        });
        return panel;
    }

    private ViewGroup defineAlarmPermissions() {
        ViewGroup result = addButtonPreference(inflater, getString(R.string.frame_alarmclock_permissions),
                getString(R.string.app_permissions), R.drawable.unlock);
        result.setOnClickListener(view -> {
            // Notification permission has to be requested at runtime on Android 13 and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            } else {
                final UserDialog userDialog = new UserDialog();
                userDialog.show(this, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0,
                                R.string.action_settings}, getString(R.string.alarm_permission_desc),
                        new DialogListener() {
                            @Override
                            public void onPositiveClick(Object result) {
                                GUIUtils.showSystemPermissions(PreferenceEventsActivity.this);
                            }
                        }, false);
            }
        });
        return result;
    }

    private ViewGroup defineUseSilentMode() {
        // Per-device flag stored as 0 or 1, and any non-zero value reads as on. The vibrate and
        // show-always rows use the same pattern.
        final boolean checked = DeviceBasedPreferences.getInt("alarm_silentmode", 0) != 0;
        return addCheckBoxPreference(inflater,
                getString(R.string.activity_pref_ntfs_use_silent_mode),
                null, checked, 0,
                (btn, value) -> {
                    DeviceBasedPreferences.setInt("alarm_silentmode", value ? 1 : 0);
                    return true;
                });
    }

    private ViewGroup defineAlarmClockVibrate() {
        final boolean checked = DeviceBasedPreferences.getInt("alarm_vibrate", 0) != 0;
        return addCheckBoxPreference(inflater,
                getString(R.string.activity_pref_ntfs_alarmclock_vibrate),
                null, checked, 0,
                (btn, isChecked) -> {
                    DeviceBasedPreferences.setInt("alarm_vibrate", isChecked ? 1 : 0);
                    return true;
                });
    }

    private ViewGroup defineAlarmClockMelody() {
        // A missing alias or "DEFAULT" is shown as the "by default" label. The saved path is
        // captured once for the first load.
        final String melodyAlias = DeviceBasedPreferences.get("alarm_melody", null);
        final String path = DeviceBasedPreferences.get("alarm_melodypath", "");
        // Array holder so the click lambda can refer to the row it is attached to.
        final ViewGroup[] result = new ViewGroup[1];
        result[0] = addButtonPreference(inflater, getString(R.string.frame_ntfs_alarmclock_melody),
                melodyAlias == null || "DEFAULT".equals(melodyAlias) ? getString(R.string.by_default) : melodyAlias,
                R.drawable.music);

        result[0].setOnClickListener(view -> {
            // Disabling the row ignores repeat taps until the dialog is shown or loading fails.
            // onDialogMelodies and onPostExecute enable it again.
            result[0].setEnabled(false);
            // The first tap loads the list in the background behind a progress indicator. Later
            // taps reuse the cache and read the currently saved path, because the captured path
            // may be outdated after a change.
            if (melodiesList.length == 0) {
                isProgress(true);
                (new LoadMelodiesTask(result[0], path, RingtoneManager.TYPE_ALARM, true)).execute();
            }
            else {
                onDialogMelodies(result[0], melodiesList, DeviceBasedPreferences.get("alarm_melodypath", ""));
            }
        });

        return result[0];
    }

    private ViewGroup defineAlarmDuration() {
        // Alarm duration in seconds, 600 by default. Input is clamped to 0–10000, and 0 means no
        // limit.
        final int[] duration = {DeviceBasedPreferences.getInt("alarm_duration", 600)};
        ViewGroup panel = addButtonPreference(inflater, getString(R.string.duration),
                getDurationText(duration[0]), R.drawable.clock);
        panel.setOnClickListener((view) ->
                GUIUtils.getValueFromDialog(this, getString(R.string.interval_seconds), InputType.TYPE_CLASS_NUMBER,
                        "" + duration[0], getString(R.string.second_suffix_short), (answer -> {
                            // Unparsable input becomes 0, which is shown as "no limit".
                            duration[0] = GUIUtils.safeParse(answer, 0);
                            if (duration[0] > 10000) duration[0] = 10000;
                            if (duration[0] < 0) duration[0] = 0;
                            DeviceBasedPreferences.setInt("alarm_duration", duration[0]);

                            final TextView text = panel.findViewById(R.id.subtitleTextView);
                            text.setText(getDurationText(duration[0]));
                        }), null, null));
        return panel;
    }

    /**
     * Splits seconds into hours, minutes and seconds and appends only the non-zero parts, each
     * followed by a space. For example, 3725 gives 1 hour, 2 minutes and 5 seconds, while 600
     * gives only minutes. 10000 * 1000 still fits in an int.
     */
    private String getDurationText(int duration) {
        if (duration == 0) return getString(R.string.no_limit);
        else {
            int[] clock = DateUtils.ticksToHourAndMinutesAndSeconds(duration * 1000);
            final StringBuilder result = new StringBuilder();
            if (clock[0] > 0) result.append(DateUtils.getHoursWithSuffix(this, clock[0], false, false)).append(" ");
            if (clock[1] > 0) result.append(DateUtils.getMinutesWithSuffix(this, clock[1], false, false)).append(" ");
            if (clock[2] > 0) result.append(DateUtils.getSecondsWithSuffix(this, clock[2], false, false)).append(" ");
            return result.toString();
        }
    }

    /**
     * melodies[0] and melodies[1] are parallel caption and URI arrays. An empty caption list only
     * re-enables the row and returns.
     */
    private void onDialogMelodies(final ViewGroup layoutItem, final String[][] melodies, final String path) {
        if (melodies[0].length == 0) {
            layoutItem.setEnabled(true);
            return;
        }

        int[] melodyId = {0};

        // Preselects the entry whose URI equals the saved path, or index 0 when none matches or
        // the path is null.
        if (path != null)
            for (int i = 0; i < melodies[1].length; i++) {
                if (path.equals(melodies[1][i])) {
                    melodyId[0] = i;
                    break;
                }
            }

        String caption = melodies[0][melodyId[0]];
        final TextView text = layoutItem.findViewById(R.id.subtitleTextView);
        // The subtitle shows the preselected caption before the user confirms. If the saved path
        // is not in the list, this is the first entry's caption.
        text.setText(caption);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.frame_ntfs_alarmclock_choose_melody);
        builder.setCancelable(true);
        // Any close of the dialog, including OK and Cancel, stops and frees the preview.
        builder.setOnDismissListener(dialogInterface -> releaseMediaPlayer());

        builder.setSingleChoiceItems(melodies[0], melodyId[0],
                (dialog, item) -> {
                    melodyId[0] = item;
                    if (mediaPlayer != null) releaseMediaPlayer();
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setVolume(1f, 1f);
                        mediaPlayer.setDataSource(PreferenceEventsActivity.this, Uri.parse(melodies[1][melodyId[0]]));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        mediaPlayer.release();
                    }
                });

        // OK stores the selected caption and URI per device, updates the subtitle, and resets
        // AlarmInfo after the new values are saved.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            releaseMediaPlayer();
            DeviceBasedPreferences.set("alarm_melody", melodies[0][melodyId[0]]);
            DeviceBasedPreferences.set("alarm_melodypath", melodies[1][melodyId[0]]);
            final TextView text1 = layoutItem.findViewById(R.id.subtitleTextView);
            text1.setText(melodies[0][melodyId[0]]);
            AlarmInfo.reset();
            dialogInterface.cancel();
        });

        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            releaseMediaPlayer();
            dialogInterface.cancel();
        });

        builder.show();
        // Re-enables the row disabled by the click handler once the dialog is on screen.
        layoutItem.setEnabled(true);
    }

    private ViewGroup defineAlarmShowAlways() {
        final boolean checked = DeviceBasedPreferences.getInt("alarm_show_always", 0) != 0;
        return addCheckBoxPreference(inflater,
                getString(R.string.pref_alarm_show_always),
                null, checked, 0,
                (btn, value) -> {
                    DeviceBasedPreferences.setInt("alarm_show_always", value ? 1 : 0);
                    return true;
                });
    }

    /**
     * The row is offered only while ACCESS_NOTIFICATION_POLICY is not granted; otherwise null is
     * returned and no row appears.
     */
    private ViewGroup defineScreenLockPermission() {
        ViewGroup panel = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            panel = addButtonPreference(inflater, getString(R.string.lock_screen_permission));
            panel.setOnClickListener((view) -> PhoneUtils.lockedScreenStartup(this));
        }
        return panel;
    }

    /**
     * Loads the list of melodies of the given ringtone type off the UI thread. When isUseDialog is
     * set, it opens the chooser once the list arrives.
     */
    private class LoadMelodiesTask extends AsyncTask<String, Void, String[][]> {
        private final ViewGroup layoutItem;
        private final String melodyPath;
        private final int type;
        private final boolean isUseDialog;

        public LoadMelodiesTask( ViewGroup layoutItem, String melodyPath, int kind, boolean isUseDialog ) {
            this.layoutItem = layoutItem;
            this.melodyPath = melodyPath;
            this.type = kind;
            this.isUseDialog = isUseDialog;
        }

        @Override
        protected String[][] doInBackground(String... method) {
            try {
                // Any failure is saved through ErrorServices and turned into null, which
                // onPostExecute treats as a failed load.
                return AlarmInfo.getMelodyPathArray(DBTools.getContext(), type);
            } catch (Exception e) {
                ErrorServices.save(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[][] melodies) {
            // Clears the cache first, so a failed load leaves it empty and the next tap tries
            // again. A successful result replaces it.
            melodiesList = new String[][]{};
            if (melodies == null) {
                layoutItem.setEnabled(true);
                isProgress(false);
                return;
            }
            melodiesList = melodies;
            if (isUseDialog) onDialogMelodies(layoutItem, melodies, melodyPath);
            isProgress(false);
        }
    }

    /**
     * Stops and releases the preview and clears the field. stop can throw IllegalStateException
     * when the player never started, so each step is guarded. A call with no player returns at
     * once.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer == null) return;
        try { mediaPlayer.stop(); } catch (IllegalStateException ignore) {}
        try { mediaPlayer.release(); } catch (Exception ignore) {}
        mediaPlayer = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Adds nothing beyond the base handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Drops the cached list and releases any running preview, so playback does not continue
        // after the activity is gone.
        if (melodiesList != null) melodiesList = null;
        releaseMediaPlayer();
        super.onDestroy();
    }
}
