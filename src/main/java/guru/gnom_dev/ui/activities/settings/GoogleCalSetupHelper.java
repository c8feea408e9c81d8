/*
 * Builds the Google Calendar section of a settings screen as a collapsible group of preference
 * rows and handles what each row does when changed. Admin accounts get a master switch plus rows
 * for the source calendars, the target calendar, the comment template and widget display. Other
 * accounts get a single permission checkbox, and only if "show_google_calendar_events" is already
 * on. Most rows first check that both calendar permissions are granted, then open a chooser dialog
 * whose result is written to SettingsServices and shown in the row's subtitle. Click lambdas keep
 * the current value in one-element arrays, so a later click reopens the dialog with the last
 * choice.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import org.json.JSONArray;

import rx.functions.Func2;

public class GoogleCalSetupHelper {

    private PreferenceBaseActivity parentActivity;

    public GoogleCalSetupHelper(PreferenceBaseActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Returns null for a non-admin when calendar events are turned off, so the caller must handle
     * a missing section. For admins the same checkedChangeListener is given both to the switch
     * view and to the group's key switcher.
     */
    public SettingsCollapsableGroup defineGoogleSeсtion(LayoutInflater inflater) {
        SettingsCollapsableGroup googleCalendarGroup = new SettingsCollapsableGroup();
        if (isCurrentChildAdmin()) {
            googleCalendarGroup.addKeySwitcher(null, defineSwitcherForAdmin(inflater), checkedChangeListener)
                    .add(defineCalendarList(inflater))
                    .add(defineTargetCalendar(inflater))
                    .add(defineCommentTemplate(inflater))
                    .add(defineShowInWidget(inflater));
        } else {
            if (!SettingsServices.getBool("show_google_calendar_events", false)) {
                return null;
            }
            googleCalendarGroup.addKeySwitcher(null, defineForNonAdmin(inflater), null);
        }
        return googleCalendarGroup;
    }

    private boolean isCurrentChildAdmin() {
        ChildAccountEntity currentChild = ChildAccountEntity.getCurrent();
        return currentChild.isAdmin();
    }

    private View defineShowInWidget(LayoutInflater inflater) {
        return PreferenceBaseActivity.addCheckBoxPreference(parentActivity, inflater, parentActivity.getString(R.string.google_cal_in_widget), "google_cal_in_widget", true, 0,
                parentActivity.getString(R.string.on_desktop), null);
    }

    private View defineCommentTemplate(LayoutInflater inflater) {
        // A one-element array lets the click lambda and the dialog callback update the value that
        // the next click starts from; it defaults to a string resource when no template is stored.
        final String[] values = {SettingsServices.get("google_cal_template", parentActivity.getString(R.string.prefs_sendSMS_comment_text))};
        final ViewGroup google_cal_comment_template = parentActivity.addButtonPreference(inflater, parentActivity.getString(R.string.google_calendar_comment_template), values[0], 0);
        google_cal_comment_template.setOnClickListener(v -> {
            // Without permission this click only starts the permission request and returns; the
            // user has to tap again to open the template chooser.
            if (!isGoogleCalendarPermissionGranted(parentActivity)) {
                parentActivity.ensureHavePermission(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                        R.string.extra_permission_required_calendar, 0, null, null);
                return;
            }
            onChangeCalendarTemplate(values, (TextView) google_cal_comment_template.findViewById(R.id.subtitleTextView));
        });
        return google_cal_comment_template;
    }

    private View defineForNonAdmin(LayoutInflater inflater) {
        boolean gcPermissions = isGoogleCalendarPermissionGranted(parentActivity);
        // When permission is missing the lambda returns false and starts a request; the result
        // callback then sets the checkbox to the actual permission state, for example unchecked if
        // the user denied access.
        return PreferenceBaseActivity.addCheckBoxPreference(parentActivity, inflater, "Google Calendar", "", gcPermissions, 0, parentActivity.getString(R.string.gc_descr), (buttonView, isChecked) -> {
            if (isChecked && !isGoogleCalendarPermissionGranted(parentActivity)) {
                parentActivity.ensureHavePermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                        R.string.extra_permission_required_calendar,
                        R.string.define_permissions_in_settings,
                        result -> {
                            buttonView.setChecked(isGoogleCalendarPermissionGranted(parentActivity));
                        },
                        null);
                return false;
            }
            return true;
        });
    }

    private View defineSwitcherForAdmin(LayoutInflater inflater) {
        boolean gcPermissions = isGoogleCalendarPermissionGranted(parentActivity);
        // The switch shows as on only when both hold, so a stored true with revoked permission
        // still shows it off.
        boolean showEvents = SettingsServices.getBool("show_google_calendar_events", false);
        return PreferenceBaseActivity.addCheckBoxPreference(parentActivity, inflater, 1, "Google Calendar", null, gcPermissions && showEvents, 0, parentActivity.getString(R.string.gc_descr), checkedChangeListener);
    }

    private View defineCalendarList(LayoutInflater inflater) {
        String idsSource = SettingsServices.get("gc_source_ids", "");
        if (idsSource != null) {
            // The stored value is a JSON array string; stripping the brackets gives the display
            // text, for example ["Work","Home"] becomes "Work","Home" with the quotes kept.
            idsSource = idsSource.replaceAll("[\\[\\]]", "");
        }
        // An empty selection shows the "choose" label instead of a blank subtitle.
        if(TextUtils.isEmpty(idsSource)) idsSource =  parentActivity.getString(R.string.choose);
        final ViewGroup google_cal_source_ids = parentActivity.addButtonPreference(inflater, parentActivity.getString(R.string.source_google_calendar), idsSource, 0);

        google_cal_source_ids.setOnClickListener(v -> {
            // Unlike the other rows there is no return here, so the chooser is still attempted
            // after the permission request starts; it exits early if no calendar names come back.
            if (!isGoogleCalendarPermissionGranted(parentActivity)) {
                parentActivity.ensureHavePermission(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, R.string.extra_permission_required_calendar, 0, null, null);
            }
            // The value is reread at click time rather than taken from the build-time copy, so a
            // selection saved by an earlier dialog is reflected.
            String idsSource1 = SettingsServices.get("gc_source_ids", "");
            if (idsSource1 == null) return;
            idsSource1 = idsSource1.replaceAll("[\\[\\]]", "");
            onChangeCalendarSource(idsSource1, (TextView) google_cal_source_ids.findViewById(R.id.subtitleTextView));
            // The tracked value is the permission flag joined to the id text, for example
            // true"Work".
            TrackUtils.onAction(parentActivity, "SelectGoogleCalSource", "v", isGoogleCalendarPermissionGranted(parentActivity) + idsSource1);
        });
        return google_cal_source_ids;
    }

    private View defineTargetCalendar(LayoutInflater inflater) {
        final String[] values = new String[]{SettingsServices.get("gc_target", "")};
        final ViewGroup google_cal_target = parentActivity.addButtonPreference(inflater, parentActivity.getString(R.string.target_google_calendar), values[0], 0);

        google_cal_target.setOnClickListener(v -> {
            if (!isGoogleCalendarPermissionGranted(parentActivity)) {
                parentActivity.ensureHavePermission(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, R.string.extra_permission_required_calendar, 0, null, null);
                // Along with the permission request, a snackbar offers a shortcut to the system
                // permission screen.
                GUIUtils.makeSnackA(parentActivity, parentActivity.getString(R.string.no_permissions), 0)
                        .setAction(parentActivity.getString(R.string.check), view -> {
                            GUIUtils.showSystemPermissions(parentActivity);
                        });
                return;
            }
            onChangeCalendarTarget(values, (TextView) google_cal_target.findViewById(R.id.subtitleTextView));
        });
        return google_cal_target;
    }

    /**
     * Shared listener for the admin master switch. Turning it on without permission shows two
     * confirmation dialogs in a row, then requests both permissions and sets the switch to the
     * result; a negative answer at either step unchecks it. That path returns false and does not
     * save the setting.
     */
    Func2<CompoundButton, Boolean, Boolean> checkedChangeListener = (buttonView, isChecked) -> {
        if (isChecked && !isGoogleCalendarPermissionGranted(parentActivity)) {
            new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, parentActivity.getString(R.string.google_calendar_permission_desc), new DialogListener() {
                @Override
                public void onPositiveClick(Object object) {
                    new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, parentActivity.getString(R.string.primary_account_synch_description), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object object) {
                            parentActivity.ensureHavePermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                                    R.string.extra_permission_required_calendar,
                                    R.string.define_permissions_in_settings,
                                    result -> {
                                        buttonView.setChecked(isGoogleCalendarPermissionGranted(parentActivity));
                                    },
                                    null);
                        }

                        @Override
                        public void onNegativeClick(Object object) {
                            buttonView.setChecked(false);
                        }
                    }, false);
                }

                @Override
                public void onNegativeClick(Object object) {
                    buttonView.setChecked(false);
                }
            }, false);
            return false;
        }
        // Reached when turning off, or turning on with permission already granted; only then is
        // the flag written.
        SettingsServices.setBool("show_google_calendar_events", isChecked);
        return true;
    };

    private void onChangeCalendarSource(String idsSource, final TextView targetView) {
        try {
            final String[] gcNames = GoogleCalendarHelper.getGoogleCalendarNames(parentActivity, false);
            if (gcNames == null || gcNames.length == 0) {
                TrackUtils.onAction(this, "NoCalendarsError");
                return;
            }
            AlertDialog.Builder GCDialogBuilder = new AlertDialog.Builder(parentActivity);
            GCDialogBuilder.setTitle(R.string.choose_calendar);
            GCDialogBuilder.setCancelable(true);

            GCDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());

            // Preselects by searching the quoted name in the stripped id text, for example
            // "Work","Home" contains "Work" in quotes, so Work starts checked.
            final boolean[] checked = new boolean[gcNames.length];
            for (int i = 0; i < gcNames.length; i++) {
                checked[i] = idsSource == null ? false : idsSource.contains("\"" + gcNames[i] + "\"");
            }
            GCDialogBuilder.setMultiChoiceItems(gcNames, checked, (dialog, item, b) -> {
                // The dialog writes each toggle straight into this array, which the dismiss
                // handler then reads.
                checked[item] = b;
            });
            // The selection is saved on any dismissal, so leaving through the cancel button or by
            // tapping outside also keeps the toggles made.
            GCDialogBuilder.setOnDismissListener(dialog -> {
                final JSONArray checkedItems = new JSONArray();
                try {
                    for (int i = 0; i < gcNames.length && i < checked.length; i++) {
                        if (checked[i]) {
                            checkedItems.put(gcNames[i]);
                        }
                    }
                    // The subtitle gets the bracket-free text, while the setting keeps the full
                    // JSON array, which becomes [] when nothing is checked.
                    String newValue = checkedItems.length() == 0 ? "" : checkedItems.toString().replaceAll("[\\[\\]]", "");
                    targetView.setText(checkedItems.length() == 0 ? parentActivity.getString(R.string.choose) : newValue);
                    SettingsServices.set("gc_source_ids", checkedItems.toString());
                    // The stored read ids are reset to null whenever the source list changes.
                    ExtendedPreferences.set("google_cal_read_ids", null);
                } catch (Exception e) {
                }
            });
            // A builder holds only one negative button, so this OK label replaces the Cancel set
            // above; both call cancel, which dismisses and saves.
            GCDialogBuilder.setNegativeButton(parentActivity.getString(R.string.ok), (dialog, id) -> dialog.cancel());
            GCDialogBuilder.show();

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private void onChangeCalendarTarget(final String[] values, final TextView targetView) {
        try {
            // Normalizing null to empty keeps the equals comparison below from throwing.
            if (values[0] == null) {
                values[0] = "";
            }
            String currentItem = values[0];
            final String[] gcNames = GoogleCalendarHelper.getGoogleCalendarNames(parentActivity, true);
            if (gcNames == null || gcNames.length == 0) {
                TrackUtils.onAction(this, "NoCalendarsError");
                return;
            }

            AlertDialog.Builder GCDialogBuilder = new AlertDialog.Builder(parentActivity);
            GCDialogBuilder.setTitle(R.string.choose_calendar);
            GCDialogBuilder.setCancelable(true);

            GCDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());

            // Falls back to index 0 when the stored name matches none, for example stored "" with
            // names [Nothing, Work] preselects the first entry.
            int selectedItem = 0;
            for (int i = 0; i < gcNames.length; i++)
                if (currentItem.equals(gcNames[i])) {
                    selectedItem = i;
                    break;
                }

            GCDialogBuilder.setSingleChoiceItems(gcNames, selectedItem, (dialog, item) -> {
                try {
                    targetView.setText(gcNames[item]);
                    targetView.setVisibility(View.VISIBLE);
                    values[0] = gcNames[item];
                    // Picking the entry equal to the "nothing" string stores an empty target
                    // instead of that label.
                    SettingsServices.set("gc_target", parentActivity.getString(R.string.nothing).equals(gcNames[item]) ? "" : gcNames[item]);
                    ExtendedPreferences.set("google_cal_read_ids", null);
                    // The cached target id is reset to -1 along with the read ids whenever the
                    // target changes.
                    ExtendedPreferences.setLong("GOOGLE_CALENDAR_TARGET_ID", -1L);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                // The dialog closes right after one pick, even if saving threw and was logged.
                dialog.cancel();
            });
            GCDialogBuilder.show();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private void onChangeCalendarTemplate(final String[] values, final TextView targetView) {
        try {
            // Template editing is gated on PaymentLogic.canUseOnlineBooking and returns silently
            // when that is false.
            if (!PaymentLogic.canUseOnlineBooking(parentActivity)) return;
            new SelectSmsTemplateDialog().show(parentActivity, null, values[0], true, (v, sms) -> {
                try {
                    // Whitespace is trimmed and a blank result is ignored, leaving the previous
                    // template in place.
                    sms = sms.trim();
                    if (TextUtils.isEmpty(sms)) {
                        return;
                    }
                    targetView.setText(sms);
                    targetView.setVisibility(View.VISIBLE);
                    values[0] = sms;
                    SettingsServices.set("google_cal_template", sms);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
            });
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Both permissions must be granted; having only one of them returns false.
     */
    public static boolean isGoogleCalendarPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }
}
