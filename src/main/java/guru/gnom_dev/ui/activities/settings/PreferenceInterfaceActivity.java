/*
 * Builds the interface settings screen as rows grouped by a SettingsBuilder, where each define
 * method returns one row (or null) wired to a stored preference. Per-device values go through
 * DeviceBasedPreferences, shared values through SettingsServices, and several handlers stamp the
 * current time into ExtendedPreferences keys such as "INVALIDATE_CALENDAR" and "update_cal_ui" so
 * that code reading those stamps can notice a change. Whether the current child account is an
 * admin decides which groups are built at all. Two rows start child activities whose results come
 * back through onActivityResult: the system date settings rebuild the whole screen, and request 18
 * refreshes the event text order subtitle.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ThemeManager;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.controls.time_picker.CustomTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class PreferenceInterfaceActivity extends PreferenceBaseActivity {
    /**
     * Request code for the system date settings screen; onActivityResult rebuilds every row when
     * it comes back, so the 24-hour checkbox shows the system value again.
     */
    private static final int SETTINGS_FORMAT24 = 11;
    /**
     * Matches the value 0 that updateTimePickerStyle can return and store under
     * "interface_timepicker".
     */
    public static final int TIMEPICKER_TYPE_CLOCK = 0;
    /**
     * Matches the value 1 that updateTimePickerStyle can return and store under
     * "interface_timepicker".
     */
    public static final int TIMEPICKER_TYPE_SPINNER = 1;
    /**
     * Assigned at the start of fillWithContent, before any define method runs, because every one
     * of them passes it on to build its row.
     */
    LayoutInflater inflater;
    /**
     * Read from the launching intent; it decides whether the list group is built first or after
     * the color group.
     */
    private boolean showEventListSettingsFirst;
    /**
     * Kept so onActivityResult can refresh the subtitle after request 18. It is only set when the
     * event text order row is built (admin accounts), and that same row is the only one that
     * starts request 18.
     */
    private TextView textOrderValueTextView;

    /**
     * Saves the ScheduleSettings instance returned for 0.
     */
    public static void setDefaults() {
        ScheduleSettings.getInstance(0).save();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.interface_text);
        showEventListSettingsFirst = getIntent().getBooleanExtra("showEventListSettingsFirst", false);
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop so the default colors are reset and the "update_cal_ui" stamp
        // is written every time the screen leaves the foreground.
        SettingsServices.resetDefaultColors();
        ExtendedPreferences.setLong("update_cal_ui", System.currentTimeMillis());
        super.onStop();
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // When false, the admin-only groups are skipped and null is passed in place of the
        // browse-mode row.
        boolean role = ChildAccountEntity.getCurrent().isAdmin();
        SettingsBuilder settingsBuilder = new SettingsBuilder(this);
        // The list group is built in exactly one of two places: here at the top when the extra
        // asked for it, or by the matching block after the color group otherwise.
        if (showEventListSettingsFirst) {
            ViewGroup showCompleted = defineShowCompletedEvents();
            ViewGroup eventsViewGroping = defineGroupField();
            String s = getString(R.string.activity_settings_sched_appearance_text) + ", " + getString(R.string.list);
            settingsBuilder.addGroup(s).add(showCompleted).add(eventsViewGroping);
        }
        //common part
        settingsBuilder.addGroup("")
                .add(defineColorTheme())
                .add(role ? defineUseBrowseMode() : null)
                .add(defineTimePickerType())
                .add(defineTimeStepSize());

        if (role) {
            settingsBuilder.addGroup(getString(R.string.activity_settings_sched_appearance_text))
                    .add(defineEventTextOrder())
                    .add(defineTimeGrid())
                    .add(defineIncomeOutcomePanelPast())
                    .add(defineIncomeOutcomePanelFuture())
                    .add(defineShowLargestInterval())
                    .add(defineHideZeroCounter())
                    .add(defineNightHours())
                    .add(defineHideCanceledEvents())
            ;
            settingsBuilder.addGroup(getString(R.string.color))
                    .add(defineShowColorForServices())
                    .add(defineUseSpecialColorForDone())
                    .add(defineUseSpecialColorForCanceled())
                    .add(defineUseSpecialColorForOnline())
                    .add(defineUseColorPriority())
                    .add(defineShowColorIndex());
        }
        // Mirror of the block at the top; the two conditions are opposites, so the list group
        // appears exactly once.
        if (!showEventListSettingsFirst) {
            ViewGroup showCompleted = defineShowCompletedEvents();
            ViewGroup eventsViewGroping = defineGroupField();
            String s = getString(R.string.activity_settings_sched_appearance_text) + ", " + getString(R.string.list);
            settingsBuilder.addGroup(s).add(showCompleted).add(eventsViewGroping);
        }
        // Two font rows: calType 0 edits the day key "interface_eventtext_size", and any other
        // value edits "interface_eventtext_size_w" with the week title.
        settingsBuilder.addGroup(getString(R.string.fonts))
                .add(defineEventTextSize(0))
                .add(defineEventTextSize(1))
        ;
        if (role) {
            settingsBuilder
                    .addGroup(getString(R.string.showcase_head_messages_features))
                    .add(defineSortTaskByColors())
                    .add(defineShowTaskBottomPanel())
                    .add(defineChangeModeByOrientation());
            settingsBuilder
                    .addGroup(getString(R.string.other_text))
                    .add(define24HoursFormat());
        }
        // The container is attached and the rows are built only after every group has been added,
        // so the group order above is the order on screen.
        settingsBuilder.setContainer(mainLayout).build();
    }

    private ViewGroup defineShowCompletedEvents() {
        // Stored as an int rather than a boolean; any nonzero value counts as shown, and the
        // callback writes back only 1 or 0.
        final boolean show = DeviceBasedPreferences.getInt("CalendarShowCompleted", 0) != 0;
        return addCheckBoxPreference(inflater,
                getString(R.string.show_completed_events),
                null,
                show,
                0,
                (v, p) -> {
                    int isChecked = p ? 1 : 0;
                    DeviceBasedPreferences.setInt("CalendarShowCompleted", isChecked);
                    return true;
                });
    }

    // определяет по какому признаку группировать события в календаре (в дне событии);
    private ViewGroup defineGroupField() {
        // The codes are negative values, and -100000 stands for the "nothing" option, which is
        // also the default when nothing has been stored yet.
        final int group = DeviceBasedPreferences.getInt("calendar_list_grouping", -100000);
        List<Pair<Integer, String>> options = new ArrayList<>();
        options.add(new Pair<>(-100000, getString(R.string.nothing)));
        options.add(new Pair<>(-1, getString(R.string.title)));
        options.add(new Pair<>(-3, getString(R.string.date_event_component)));
        options.add(new Pair<>(-11, getString(R.string.color)));
        options.add(new Pair<>(-2, getString(R.string.booking_result_text)));
        // The creator and company-object options are offered only when more than one child account
        // exists.
        if (ChildAccountEntity.getAll().size() > 1) {
            options.add(new Pair<>(-12, getString(R.string.creator)));
            options.add(new Pair<>(-14, getString(R.string.activity_company_objects)));
        }
        // Stays empty when the stored code matches no offered option, for example -12 stored while
        // only one account remains, so the row then shows no subtitle.
        String value = "";
        for (Pair<Integer, String> p : options)
            if (p.first == group) value = p.second;
        ViewGroup button = addButtonPreference(inflater, getString(R.string.grouping_in_day), value, R.drawable.component);
        TextView groupingTextView = button.findViewById(R.id.subtitleTextView);
        // Each dialog row shows the option's label. On selection, the first selected pair updates
        // the subtitle and its code is stored at once, with no separate save step.
        button.setOnClickListener(v -> new CustomAlertDialog<Pair<Integer, String>>().setUp(PreferenceInterfaceActivity.this, options, (p, view) -> ((TextView) view.findViewById(R.id.titleTextView)).setText(p.second), selected -> {
            groupingTextView.setText(selected.get(0).second);
            DeviceBasedPreferences.setInt("calendar_list_grouping", selected.get(0).first);
        }).show());
        return button;
    }


    private View define24HoursFormat() {
        // The checkbox only mirrors DateFormat.is24HourFormat; its callback always returns false
        // and its box is made unclickable, so a tap reaches the row listener, which opens the
        // system date settings instead.
        View cp = addCheckBoxPreference(inflater, getString(R.string.use_24_hours_format), null, DateFormat.is24HourFormat(this), 0, (v, p) -> false);
        View view = cp.findViewById(R.id.checkBoxView);
        view.setClickable(false);
        cp.setOnClickListener(v -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            startActivityForResult(intent, SETTINGS_FORMAT24);
        });
        return cp;
    }

    private View defineShowColorIndex() {
        final String prefName = "show_color_idx";
        return addCheckBoxPreference(inflater, getString(R.string.show_color_index), prefName, false, 0, (v, n) -> {
            // After a toggle, the whole screen is rebuilt one second later on the Handler of the
            // thread that created it.
            new Handler().postDelayed(PreferenceInterfaceActivity.this::fillWithContent, 1000);
            return true;
        });
    }

    private View defineShowTaskBottomPanel() {
        final String prefName = "show_events_panel";
        final boolean show = true;
        return addCheckBoxPreference(inflater, getString(R.string.show_task_panel), prefName, show);
    }

    private View defineSortTaskByColors() {
        final String prefName = "use_color_order";
        return addCheckBoxPreference(inflater, getString(R.string.use_color_order), prefName, false, getString(R.string.help_pref_use_color_order));
    }


    private View defineShowColorForServices() {
        final String prefName = "widget_service_color";
        // The service color row is built only while "prefs_serv_type" is true (default true);
        // otherwise null is returned in its place.
        boolean showColorForService = SettingsServices.getBool("prefs_serv_type", true);
        if (showColorForService) {
            return addCheckBoxPreference(inflater, getString(R.string.use_widget_service_colors), prefName, false,
                    R.drawable.color_palette, getString(R.string.display_all_serv_colors));
        } else return null;
    }

    private View defineHideZeroCounter() {
        return addCheckBoxPreference(inflater, getString(R.string.hide_zero_counters), "hide_0_counter", false, R.drawable.eye_off,
                getString(R.string.help_pref_hide_zero_for_free_days));
    }

    private View defineIncomeOutcomePanelPast() {
        final String showDaySumKey = "show_day_sum";
        return addCheckBoxPreference(inflater, getString(R.string.show_day_sum), showDaySumKey, true, R.drawable.salary,
                getString(R.string.help_pref_show_day_finance));
    }

    private View defineIncomeOutcomePanelFuture() {
        final String showDaySumKey = "show_day_sum_f";
        return addCheckBoxPreference(inflater, getString(R.string.show_day_sum_future), showDaySumKey, false, R.drawable.salary,
                getString(R.string.help_pref_show_future_finance));
    }

    private View defineChangeModeByOrientation() {
        String prefName = "week_landscp";
        return addCheckBoxPreference(inflater, getString(R.string.use_show_week_for_landscape), prefName, true, 0,
                (view, params) -> {
                    ExtendedPreferences.setLong("CALENDAR_ORIENTATION_USAGE", System.currentTimeMillis());
                    return true;
                });
    }

    private View defineShowLargestInterval() {
        final String showMaxSlot = "show_max_slot";
        // The check is called with a null argument here. When it fails, the stored value is forced
        // to false before the row is built, so the row starts unchecked.
        boolean canEnabled = PaymentLogic.canUseOnlineBooking(null);
        if (!canEnabled) SettingsServices.setBool(showMaxSlot, false);
        // The callback returns true for unchecking without any check. Checking reruns the online
        // booking check, this time with the activity, and returns its result.
        return addCheckBoxPreference(inflater, getString(R.string.show_max_time_slot), showMaxSlot, false, 0, (v, p) -> !p || PaymentLogic.canUseOnlineBooking(this));
    }

    private View defineHideCanceledEvents() {
        final String showMaxSlot = "hide_canceled";
        return addCheckBoxPreference(inflater, getString(R.string.hide_canceled_events), showMaxSlot, false, 0, (String) null);
    }


    private View defineColorTheme() {
        final String[] themesDict = getResources().getStringArray(R.array.color_theme_options);
        // Only the first three theme names are offered, so a stored index of 3 or more is shown as
        // theme 0.
        final String[] themes = new String[]{themesDict[0], themesDict[1], themesDict[2]};
        int c = DeviceBasedPreferences.getInt("interface_theme", 0);
        if (c >= 3) c = 0;
        final View carTypeButton = addButtonPreference(inflater, getString(R.string.color_theme), themes[c], R.drawable.color_scheme);
        int finalC = c;
        carTypeButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceInterfaceActivity.this);
            builder.setTitle(R.string.color_theme);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            // Rebuilt from finalC on every click, so the dialog always preselects the theme that
            // was read when the row was built, not the one chosen last in this session.
            final int[] newTax = {finalC};
            builder.setSingleChoiceItems(themes, newTax[0], (dialog, item) -> {
                ((TextView) carTypeButton.findViewById(R.id.subtitleTextView)).setText(themes[item]);
                newTax[0] = item;
                // The subtitle is changed first, then ThemeManager receives the chosen index, and
                // only after that is the dialog closed.
                ThemeManager.setNewThemeColor(PreferenceInterfaceActivity.this, item);
                dialog.cancel();
            });
            builder.show();
        });
        return carTypeButton;
    }

    private ViewGroup defineUseBrowseMode() {
        return addCheckBoxPreference(inflater, getString(R.string.use_browse_mode), "hide_empty_fields", false, R.drawable.eye_off, (String) null);
    }

    private ViewGroup defineTimePickerType() {
        final String[] types = getResources().getStringArray(R.array.timepicker_type_text);

        // One-element array so the dialog callback can update the preselected index that later
        // clicks use; the normalized value 0 or 1 indexes the types array.
        final int[] checked = {updateTimePickerStyle()};
        final ViewGroup addButtonPreference = addButtonPreference(inflater, getString(R.string.activity_pref_time_picker_type), types[checked[0]], R.drawable.component);
        TextView tv = addButtonPreference.findViewById(R.id.subtitleTextView);
        addButtonPreference.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceInterfaceActivity.this);
            builder.setTitle(R.string.activity_pref_time_picker_type);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            builder.setSingleChoiceItems(types, checked[0], (dialog, item) -> {
                tv.setText(types[item]);
                checked[0] = item;
                DeviceBasedPreferences.setInt("interface_timepicker", item);
                dialog.cancel();
            });
            builder.show();
        });
        return addButtonPreference;
    }

    /**
     * Normalizes the stored picker type and writes the mapped value back, so later reads already
     * see 0 or 1. Example: a stored 3 becomes 1 and is saved; a stored 7 becomes 0 and is saved; 0
     * or 1 is returned unchanged with no write.
     */
    public static int updateTimePickerStyle() {
        int checked = DeviceBasedPreferences.getInt("interface_timepicker", 0);
        if (!(checked == 0 || checked == 1)) {
            // older picker types 2 and 3 map to the spinner, anything else to the clock
            checked = (checked == 2 || checked == 3) ? 1 : 0;
            DeviceBasedPreferences.setInt("interface_timepicker", checked);
        }
        return checked;
    }

    private ViewGroup defineTimeStepSize() {
        final String[] minutes = getResources().getStringArray(R.array.timepicker_interval_text);
        final String[] values = getResources().getStringArray(R.array.timepicker_interval_values);
        final int[] checked = {0};
        DeviceBasedPreferences.getInt("interface_timepicker", 0);
        // The stored minutes are turned into a string so they can be compared with the string
        // entries of timepicker_interval_values; when nothing has been stored, the default comes
        // from CustomTimePickerDialog.
        String storedValue = "" + DeviceBasedPreferences.getInt("prefs_optimize_timepicker_interval", CustomTimePickerDialog.getPickerDefaultInterval());
        // The first exact string match picks the label index. If there is no match, index 0 is
        // kept, so minutes[0] is shown.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(storedValue)) {
                checked[0] = i;
                break;
            }
        }
        final ViewGroup addButtonPreference = addButtonPreference(inflater, getString(R.string.activity_pref_fastbooking_time_interval_text), minutes[checked[0]], 0);
        TextView tv = addButtonPreference.findViewById(R.id.subtitleTextView);
        addButtonPreference.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceInterfaceActivity.this);
            builder.setTitle(R.string.frame_pref_fast_interval);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            builder.setSingleChoiceItems(minutes, checked[0], (dialog, item) -> {
                // Stores the parsed minute count rather than the list index, and shows it
                // formatted by DateUtils instead of taking the label from the array.
                int minutes1 = Integer.parseInt(values[item]);
                tv.setText(DateUtils.getMinutesWithSuffix(PreferenceInterfaceActivity.this, minutes1, false, false));
                checked[0] = item;
                DeviceBasedPreferences.setInt("prefs_optimize_timepicker_interval", minutes1);
                dialog.cancel();
            });
            builder.show();
        });
        return addButtonPreference;

    }

    private View defineTimeGrid() {
        String prefName = "cal_grid_size";
        final int gridSize = SettingsServices.getInt(prefName, 60, 10);
        final View addButtonPreference = addButtonPreference(inflater, getString(R.string.activity_pref_grid_size_text), DateUtils.millisecondsToString(this, gridSize * 60000L, false, false), R.drawable.clock);
        // The duration dialog starts from the stored value, read again at click time. Any result
        // below 10 is replaced by 60, for example 5 becomes 60, before it is saved and shown.
        addButtonPreference.setOnClickListener(v -> GUIUtils.showDurationDialog(PreferenceInterfaceActivity.this, SettingsServices.getInt(prefName, 60, 10), (Integer result) -> {
            if (result < 10) result = 60;
            SettingsServices.setInt(prefName, result);
            TextView tv = addButtonPreference.findViewById(R.id.subtitleTextView);
            // Minutes are converted to milliseconds for display, so 60 becomes 3,600,000 ms.
            tv.setText(DateUtils.millisecondsToString(this, result * 60000L, false, false));
            ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
        }));
        return addButtonPreference;
    }

    private View defineUseSpecialColorForCanceled() {
        return addColorPickerPreference(inflater, getString(R.string.canceled_event_color), "color_cancel", 0);
    }

    private View defineUseSpecialColorForDone() {
        return addColorPickerPreference(inflater, getString(R.string.complete_event_color), "color_done", 0);
    }

    private View defineUseSpecialColorForOnline() {
        return addColorPickerPreference(inflater, getString(R.string.online_booking), "color_online", 0);
    }

    private View defineUseColorPriority() {
        // The row has no subtitle. It opens the color list for ordering and expects no result
        // back.
        final View addButtonPreference = addButtonPreference(inflater, getString(R.string.color_order), "", R.drawable.sort);
        addButtonPreference.setOnClickListener(v -> {
            Intent intent = new Intent(PreferenceInterfaceActivity.this, PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_COLORS);
            startActivity(intent);
        });
        return addButtonPreference;
    }


    private View defineNightHours() {
        final int[] checked = {SettingsServices.getInt("nightH", 6)};
        String t = DateUtils.getHoursWithSuffix(this, checked[0], false, false);
        // An empty formatted text, as for 0 hours, is replaced by "0 " followed by the hours word,
        // so the row never shows a blank subtitle.
        t = TextUtils.isEmpty(t) ? ("0 " + getString(R.string.hours)) : t;
        final View addButtonPreference = addButtonPreference(inflater, getString(R.string.activity_pref_appearance_night_hours), t, 0);
        TextView tv = addButtonPreference.findViewById(R.id.subtitleTextView);
        addButtonPreference.setOnClickListener(v -> GUIUtils.getValueFromDialog(
                PreferenceInterfaceActivity.this,
                getString(R.string.night_hours_amount),
                InputType.TYPE_CLASS_NUMBER,
                "" + checked[0],
                "0", (String newValue) -> {
                    try {
                        // Empty input or input that fails to parse both become 0.
                        checked[0] = TextUtils.isEmpty(newValue) ? 0 : Integer.parseInt(newValue);
                    } catch (Exception e) {
                        checked[0] = 0;
                    }
                    // Values above 20 are reset to 0, so 25 is stored as 0 while 20 is kept.
                    if (checked[0] > 20) checked[0] = 0;
                    SettingsServices.setInt("nightH", checked[0]);
                    String text = DateUtils.getHoursWithSuffix(this, checked[0], false, false);
                    tv.setText(TextUtils.isEmpty(text) ? ("0 " + getString(R.string.hours)) : text);
                    ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
                },
                null, null));
        return addButtonPreference;

    }

    private View defineEventTextSize(int calType) {
        final int[] checked = {0};
        final String[] minutes = getResources().getStringArray(R.array.text_size_text);
        final String[] values = getResources().getStringArray(R.array.text_size_value);
        final String lbl = calType == 0 ? "interface_eventtext_size" : "interface_eventtext_size_w";
        // The stored int, default 0, is compared as a string with text_size_value entries; if
        // nothing matches, index 0 stays selected.
        String storedValue = "" + DeviceBasedPreferences.getInt(lbl, 0);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(storedValue)) {
                checked[0] = i;
                break;
            }
        }
        final int title = calType == 0 ? R.string.activity_pref_fastbooking_text_size :
                R.string.activity_pref_fastbooking_text_size_week;
        final View addButtonPreference = addButtonPreference(inflater, getString(title), minutes[checked[0]], 0);
        TextView tv = addButtonPreference.findViewById(R.id.subtitleTextView);
        addButtonPreference.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceInterfaceActivity.this);
            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            builder.setSingleChoiceItems(minutes, checked[0], (dialog, item) -> {
                tv.setText(minutes[item]);
                checked[0] = item;
                // Stores the parsed size value from text_size_value, not the list index. The
                // calendar stamp is written so views reading it can pick up the new size.
                DeviceBasedPreferences.setInt(lbl, Integer.parseInt(values[item]));
                ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
                dialog.cancel();
            });
            builder.show();
        });
        return addButtonPreference;
    }

    private View defineEventTextOrder() {
        View addButtonPreference = addButtonPreference(inflater, getString(R.string.activity_pref_fastbooking_order_size),
                SettingsServices.getEventAppearanceOrderListText(), R.drawable.layout_list);
        textOrderValueTextView = addButtonPreference.findViewById(R.id.subtitleTextView);
        addButtonPreference.setOnClickListener(v -> {
            // The order list opens only when PaymentLogic allows this feature for the activity;
            // otherwise the tap does nothing here.
            if (PaymentLogic.canUseEventTextOrder(PreferenceInterfaceActivity.this)) {
                Intent intent = new Intent(PreferenceInterfaceActivity.this, PlainListActivity.class);
                intent.putExtra("kind", PlainListActivity.KIND_EVENT_APPEARANCE_ORDER);
                startActivityForResult(intent, 18);
            }
        });
        return addButtonPreference;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the system date settings rebuilds every row, so the 24-hour checkbox
        // shows the current system value.
        if (requestCode == SETTINGS_FORMAT24) fillWithContent();
        else if (requestCode == 18) {
            textOrderValueTextView.setText(SettingsServices.getEventAppearanceOrderListText());
            ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
        }
    }

    @Override
    public void saveData() {
        super.saveData();
        // After the base save, the GUI update is posted to run 100 ms later rather than called
        // directly.
        new Handler().postDelayed(GnomApplication::fireUpdateGui, 100);
    }
}
