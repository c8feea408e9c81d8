/*
 * Builds the schedule-appearance settings screen by adding headers, check boxes, color pickers and
 * command rows through base-class helpers, each tied to a SettingsServices key. Most rows save
 * their value as soon as it changes, and many then write the current time into an
 * ExtendedPreferences key such as INVALIDATE_CALENDAR to signal the change. Two rows hand off to
 * other activities: the 24-hour row opens the system date settings (request SETTINGS_FORMAT24),
 * and the text-order row opens PlainListActivity (request 18). onActivityResult refreshes those
 * rows when the user comes back. saveData restarts the application when the max-slot check box
 * differs from its state when the screen was built.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;

public class PreferenceScheduleAppearanceActivity extends PreferenceBaseActivity {
    private static final int SETTINGS_FORMAT24 = 11;

    /**
     * Takes ScheduleSettings instance 0 and saves it unchanged, so whatever values that instance
     * already holds are written out.
     */
    public static void setDefaults() {
        ScheduleSettings ss = ScheduleSettings.getInstance(0);

        ss.save();
    }

    /**
     * These are one-element arrays so that the lambdas and anonymous listeners can update the
     * selected index; defineEventTextSize fills them from the stored sizes.
     */
    private int[] textSizeCurrentIndex = new int[]{0};
    private int[] textSizeWCurrentIndex = new int[]{0};
    private int[] textOrderCurrentIndex = new int[]{0};
    private CompoundButton cbIs24HoursFormat, slotButton;
    /**
     * This holds the max-slot check state captured when the screen was built, and saveData
     * compares it with the final state. Because a rebuild reassigns it, it always matches the
     * latest build.
     */
    private boolean showSlotValue = false;
    private TextView textOrderValueTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_settings_sched_appearance_text);

        fillWithContent();
    }

    @Override
    protected void onStop() {
        // Resets the default colors held by SettingsServices each time the screen stops, before
        // the base class handles the stop.
        SettingsServices.resetDefaultColors();
        super.onStop();
    }

    @Override
    protected void fillWithContent() {
        // This method runs again after mainLayout.removeAllViews() when show_color_idx is toggled,
        // so every row it adds must be safe to build more than once.
        super.fillWithContent();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addHeader(inflater, getString(R.string.fonts_and_colors), false);
        defineColorTheme(inflater);
        defineEventTextSize(inflater, 0, textSizeCurrentIndex);
        defineEventTextSize(inflater, 1, textSizeWCurrentIndex);
        addColorPicker(inflater, getString(R.string.activity_pref_fastbooking_event_default_color), "defcolor_event", getResources().getColor(R.color.ev_color3));

        // The service color picker and the widget-colors box appear only while prefs_serv_type is
        // true, which is the default.
        if (SettingsServices.getBool("prefs_serv_type", true)) {
            addColorPicker(inflater, getString(R.string.activity_pref_fastbooking_service_default_color), "defcolor_serv", getResources().getColor(R.color.ev_color19));
            addCheckBox(inflater, getString(R.string.use_widget_service_colors), "widget_service_color", false, true, getString(R.string.display_all_serv_colors));
        }

        defineUseSpecialColorForDone(inflater);
        CompoundButton cbShowCancel = addCheckBox(inflater, getString(R.string.hide_canceled_events), "hide_canceled", false, false);

        // This listener saves hide_canceled itself and then has DatesServices recalculate every
        // date, passing a reason string.
        cbShowCancel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsServices.setBool("hide_canceled", isChecked);
            DatesServices.recalculateAllDates("HideCancelChanged");
        });

        defineUseSpecialColorForCanceled(inflater);
        addCheckBox(inflater, getString(R.string.use_color_order), "use_color_order", false, true, getString(R.string.help_pref_use_color_order));

        defineUseColorPriority(inflater);

        // Toggling the color index rebuilds the whole screen from scratch rather than updating
        // single rows.
        addCheckBox(inflater, getString(R.string.show_color_index), "show_color_idx", false, true).setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsServices.setBool("show_color_idx", isChecked);
            mainLayout.removeAllViews();
            fillWithContent();
        });

        addHeader(inflater, getString(R.string.rest_hints), true);

        addCheckBox(inflater, getString(R.string.show_day_sum), "show_day_sum", true, true, getString(R.string.help_pref_show_day_finance));
        addCheckBox(inflater, getString(R.string.show_day_sum_future), "show_day_sum_f", false, true, getString(R.string.help_pref_show_future_finance));

        defineEventTextOrder(inflater);

        slotButton = addCheckBox(inflater, getString(R.string.show_max_time_slot), "show_max_slot", false, true);
        showSlotValue = slotButton.isChecked();

        // If the user checks the box while PaymentLogic does not allow online booking, it is
        // unchecked again at once. Unchecking needs no check.
        slotButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !PaymentLogic.canUseOnlineBooking(PreferenceScheduleAppearanceActivity.this)) {
                buttonView.setChecked(false);
            }
        });

        // At build time the check runs with a null context, and the box is forced off when online
        // booking is not allowed. The listener above ignores unchecking, so this adds no second
        // check.
        if (!PaymentLogic.canUseOnlineBooking(null)) {
            slotButton.setChecked(false);
        }

        defineTimeGrid(inflater);

        defineNightHours(inflater);

        addCheckBox(inflater, getString(R.string.hide_zero_counters), "hide_0_counter", false, true, getString(R.string.help_pref_hide_zero_for_free_days));

        addCheckBox(inflater, getString(R.string.use_show_week_for_landscape), "week_landscp", true).setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsServices.setBool("week_landscp", isChecked);
            ExtendedPreferences.setLong("CALENDAR_ORIENTATION_USAGE", System.currentTimeMillis());
        });

        // The 24-hour box has no settings key and mirrors the system setting. It is made
        // non-clickable so that a tap goes to its parent row, which opens the system date
        // settings; the result is handled in onActivityResult.
        cbIs24HoursFormat = addCheckBox(inflater, getString(R.string.use_24_hours_format), null, DateFormat.is24HourFormat(this), false);
        cbIs24HoursFormat.setClickable(false);
        LinearLayout l = (LinearLayout) cbIs24HoursFormat.getParent();

        l.setOnClickListener(v -> startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), SETTINGS_FORMAT24));
        addCheckBox(inflater, getString(R.string.show_task_panel), "show_events_panel", true, true);
    }

    /**
     * The subtitle shows the entry of color_theme_options at the stored color_theme index (default
     * 0). Picking a theme saves the index, reapplies the theme through GUIUtils.setupColorTheme,
     * closes the dialog and leaves the screen through finishCancel.
     */
    private void defineColorTheme(LayoutInflater inflater) {
        final String[] c_text = getResources().getStringArray(R.array.color_theme_options);
        int color_theme_idx = SettingsServices.getInt("color_theme", 0);
        final LinearLayout l = addCommandButton(inflater, getString(R.string.color_theme), c_text[color_theme_idx]);

        l.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceScheduleAppearanceActivity.this);
            builder.setTitle(R.string.color_theme);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final int theme[] = new int[]{color_theme_idx};
            builder.setSingleChoiceItems(c_text, theme[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    TextView tv = l.findViewById(R.id.subtitleTextView);

                    tv.setText(c_text[item]);
                    theme[0] = item;
                    SettingsServices.setInt("color_theme", item);
                    GUIUtils.setupColorTheme();
                    dialog.cancel();
                    finishCancel();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * cal_grid_size holds the grid step in minutes; the local named color_theme_idx stores that
     * value here. The subtitle converts it to milliseconds, so for example 30 minutes becomes
     * 1,800,000 ms before formatting.
     */
    private void defineTimeGrid(LayoutInflater inflater) {

        int color_theme_idx = SettingsServices.getInt("cal_grid_size", 60, 10);
        final LinearLayout l = addCommandButton(inflater, getString(R.string.activity_pref_grid_size_text), DateUtils.millisecondsToString(this, color_theme_idx * 60000L, false, false));

        // The dialog starts from a fresh read of the setting, not the value captured above, so it
        // shows the latest saved size.
        l.setOnClickListener(v -> GUIUtils.showDurationDialog(PreferenceScheduleAppearanceActivity.this, SettingsServices.getInt("cal_grid_size", 60, 10), minutes -> {
            TextView tv = l.findViewById(R.id.subtitleTextView);

            // A choice under 10 minutes is stored as 60 instead. For example, picking 5 saves and
            // shows 60.
            if (minutes < 10) {
                minutes = 60;
            }
            SettingsServices.setInt("cal_grid_size", minutes);

            tv.setText(DateUtils.millisecondsToString(PreferenceScheduleAppearanceActivity.this, minutes * 60000L, false, false));

            ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());

        }));
    }

    /**
     * Color.WHITE stands for "no special color". The check box is on when the stored color is
     * anything else, and the picker is shown only then. Turning the box on stores ev_color30 and
     * turning it off stores white, so white itself can't be kept as a chosen canceled color.
     */
    private void defineUseSpecialColorForCanceled(LayoutInflater inflater) {
        int color = SettingsServices.getInt("color_cancel", Color.WHITE);
        CompoundButton cb = addCheckBox(inflater, getString(R.string.use_special_color_for_canceled), null, color != Color.WHITE);
        final LinearLayout colorPanel = addColorPicker(inflater, getString(R.string.canceled_event_color), "color_cancel", getResources().getColor(R.color.ev_color30));

        colorPanel.setVisibility(color == Color.WHITE ? View.GONE : View.VISIBLE);

        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsServices.setInt("color_cancel", isChecked ? getResources().getColor(R.color.ev_color30) : Color.WHITE);
            colorPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * This follows the same white-means-off scheme as the canceled color, using color_done and
     * ev_color28 as the starting color.
     */
    private void defineUseSpecialColorForDone(LayoutInflater inflater) {
        int color = SettingsServices.getInt("color_done", Color.WHITE);
        CompoundButton cb = addCheckBox(inflater, getString(R.string.use_special_color_for_done), null, color != Color.WHITE);
        final LinearLayout colorPanel = addColorPicker(inflater, getString(R.string.complete_event_color), "color_done", getResources().getColor(R.color.ev_color28));

        colorPanel.setVisibility(color == Color.WHITE ? View.GONE : View.VISIBLE);

        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsServices.setInt("color_done", isChecked ? getResources().getColor(R.color.ev_color28) : Color.WHITE);
            colorPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Opens the color list in PlainListActivity with KIND_COLORS and expects no result. The row's
     * subtitle is left empty.
     */
    private void defineUseColorPriority(LayoutInflater inflater) {
        addCommandButton(inflater, getString(R.string.color_order), "").setOnClickListener(view -> {
            Intent intent = new Intent(this, PlainListActivity.class);

            intent.putExtra("kind", PlainListActivity.KIND_COLORS);
            startActivity(intent);
        });
    }

    /**
     * nightH (default 6) is held in an array so the dialog callback can update it, and the next
     * time the dialog opens it starts from the last saved value. If the formatter returns empty
     * text, "0" plus the hours label is shown instead.
     */
    private void defineNightHours(LayoutInflater inflater) {
        int[] nightH = new int[]{SettingsServices.getInt("nightH", 6)};
        String hours = DateUtils.getHoursWithSuffix(this, nightH[0], false, false);

        if (TextUtils.isEmpty(hours)) {
            hours = "0 " + getString(R.string.hours);
        }

        final LinearLayout l = addCommandButton(inflater, getString(R.string.activity_pref_appearance_night_hours), hours);
        final TextView tv = l.findViewById(R.id.subtitleTextView);

        l.setOnClickListener(v -> {
            GUIUtils.getValueFromDialog(PreferenceScheduleAppearanceActivity.this, getString(R.string.night_hours_amount), InputType.TYPE_CLASS_NUMBER, nightH[0] + "", "0", text -> {
                // Empty or unparsable input becomes 0.
                try {
                    nightH[0] = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
                } catch (Exception ex) {
                    nightH[0] = 0;
                }
                // Any value above 20 is reset to 0, so "24" saves 0 while "8" saves 8.
                if (nightH[0] > 20) {
                    nightH[0] = 0;
                }
                SettingsServices.setInt("nightH", nightH[0]);

                String hours2 = DateUtils.getHoursWithSuffix(PreferenceScheduleAppearanceActivity.this, nightH[0], false, false);

                if (TextUtils.isEmpty(hours2)) {
                    hours2 = "0 " + getString(R.string.hours);
                }
                tv.setText(hours2);


                ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
            }, null, null);
        });
    }

    /**
     * Mode 0 uses event_tsize; any other mode uses event_tsize_w. The stored int is matched
     * against the text_size_value strings by string comparison. If nothing matches, the index
     * keeps its earlier value, which starts at 0. The label array text_size_text must line up
     * index by index with the value array.
     */
    private void defineEventTextSize(LayoutInflater inflater, final int mode, int[] textSizeCurrentIndex) {
        final String[] textSize = getResources().getStringArray(R.array.text_size_text);
        final String[] textSizeValues = getResources().getStringArray(R.array.text_size_value);
        final String PREFS_KEY = mode == 0 ? "event_tsize" : "event_tsize_w";
        String currTextSize = SettingsServices.getInt(PREFS_KEY, 0) + "";

        for (int i = 0; i < textSizeValues.length; i++) {
            if (textSizeValues[i].equals(currTextSize)) {
                textSizeCurrentIndex[0] = i;
                break;
            }
        }
        final int titleRes = mode == 0 ? R.string.activity_pref_fastbooking_text_size : R.string.activity_pref_fastbooking_text_size_week;

        final LinearLayout l = addCommandButton(inflater, getString(titleRes), textSize[textSizeCurrentIndex[0]]);

        final TextView tv = l.findViewById(R.id.subtitleTextView);

        l.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceScheduleAppearanceActivity.this);
            builder.setTitle(titleRes);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.setSingleChoiceItems(textSize, textSizeCurrentIndex[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    tv.setText(textSize[item]);

                    textSizeCurrentIndex[0] = item;
                    // The number saved comes from text_size_value at the chosen position, not the
                    // position itself, which is why the loop above maps the stored number back to
                    // an index.
                    SettingsServices.setInt(PREFS_KEY, Integer.parseInt(textSizeValues[item]));

                    ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    private void defineEventTextOrder(LayoutInflater inflater) {
        final int currTextOrder = SettingsServices.getInt("event_valorder", 2);

        textOrderCurrentIndex[0] = currTextOrder;
        // The subtitle comes from SettingsServices.getEventAppearanceOrderListText(), and the view
        // is kept so onActivityResult can refresh it.
        final LinearLayout l = addCommandButton(inflater, getString(R.string.activity_pref_fastbooking_order_size),
                SettingsServices.getEventAppearanceOrderListText());

        textOrderValueTextView = l.findViewById(R.id.subtitleTextView);
        l.setOnClickListener(v -> {
            // The order list opens only when PaymentLogic.canUseEventTextOrder allows it. Request
            // code 18 is matched in onActivityResult.
            if (PaymentLogic.canUseEventTextOrder(this)) {
                Intent intent = new Intent(this, PlainListActivity.class);

                intent.putExtra("kind", PlainListActivity.KIND_EVENT_APPEARANCE_ORDER);
                startActivityForResult(intent, 18);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SETTINGS_FORMAT24:
                // On return from system settings, the box is compared with the current system
                // format. Only when they differ is the box updated and the application restarted.
                if (cbIs24HoursFormat.isChecked() != DateFormat.is24HourFormat(this)) {
                    cbIs24HoursFormat.setChecked(DateFormat.is24HourFormat(this));
                    GnomApplication.restart(this);
                }
                break;
            case 18:
                // This runs for any result code, so the subtitle and the calendar invalidation
                // happen even if the list was just closed.
                textOrderValueTextView.setText(SettingsServices.getEventAppearanceOrderListText());
                ExtendedPreferences.setLong("INVALIDATE_CALENDAR", System.currentTimeMillis());
                break;
        }
    }

    @Override
    public void saveData() {
        super.saveData();

        // Handler() binds to the calling thread's looper, so update_gui is stamped on that thread
        // one second after saving.
        new Handler().postDelayed(() -> ExtendedPreferences.setLong("update_gui", System.currentTimeMillis()), 1000);

        // Restarts only when the max-slot box was toggled after this screen was last built.
        if (showSlotValue != slotButton.isChecked()) {
            GnomApplication.restart(this);
        }
    }
}
