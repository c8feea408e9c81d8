/*
 * Edits a bonus schema either as the default or for one client category. The title spinner lists
 * all client categories behind a "by default" entry with id -1. Selecting an entry first saves any
 * pending edits through saveData, then loads the schema for the new selection into
 * currentBonusSchema and rebuilds all rows with fillWithContent. Each row dialog writes directly
 * into currentBonusSchema. saveData persists only when the schema reports a change: through
 * BonusSchema.save for the default entry, or by writing its JSON into the matching category and
 * saving the whole category list.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BonusSchema;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceBonusesActivity extends PreferenceBaseActivity {

    /**
     * The schema being edited. It is replaced on each spinner selection and mutated in place by
     * every row dialog.
     */
    private BonusSchema currentBonusSchema;
    /**
     * Stays null until the first spinner selection; saveData compares its id with -1 to decide
     * where to persist.
     */
    private ClientCategory currentSelectionCategory;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives saveData a schema to check when the spinner fires its first selection before any
        // category has been chosen.
        currentBonusSchema = new BonusSchema();
        setFormTitle();
    }

    //здесь устанавливаем строку с выбором категории клиентов
    public void setFormTitle() {
        final List<Object> listForSpinner = new ArrayList<>();
        listForSpinner.addAll(ClientCategory.getAll());

        // Sentinel entry at position 0: id -1 marks the default schema, not a stored category.
        listForSpinner.add(0, new ClientCategory(-1, getString(R.string.by_default)));

        setTitleSpinner(listForSpinner);
    }

    //обработчик выбора в спинере
    @Override
    protected void onTitleSpinnerItemSelected(Object item, int position) {
        //данные с предыдущей вкладки, если были изменения
        saveData();

        currentSelectionCategory = (ClientCategory) item;
        // The default entry gets a fresh BonusSchema. A real category uses its own JSON, or the
        // global "bonus_schema" setting when that JSON is empty, so a category with no own schema
        // starts from the shared one.
        if (currentSelectionCategory.id == -1)
            currentBonusSchema = new BonusSchema();
        else {
            String json = currentSelectionCategory.getBonusSchema();
            if (TextUtils.isEmpty(json))
                json = SettingsServices.get("bonus_schema", "");
            currentBonusSchema = new BonusSchema(json);
        }

        // Rebuilds every row so they show values from the newly loaded schema.
        fillWithContent();
    }


    @Override
    public void saveData() {
        // Nothing is written unless the schema reports a change, so switching categories without
        // edits costs no save.
        if (currentBonusSchema.isChanged()) {
            if (currentSelectionCategory.id == -1)
                currentBonusSchema.save();
            else {
                //поехали искать в общем списке и апдейтить конкретный
                List<ClientCategory> allCategories = ClientCategory.getAll();
                // Works on a freshly loaded list, writes the JSON into every entry whose id
                // matches the selection, and then passes the whole list to
                // saveAllClientCategories.
                for (int i = 0; i < allCategories.size(); i++) {
                    ClientCategory category = allCategories.get(i);
                    if (category.id == currentSelectionCategory.id)
                        category.bonusSchema = currentBonusSchema.toJson();
                }

                ClientServices.saveAllClientCategories(allCategories, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();

        // This method runs again on each spinner selection and after an add-type change, so
        // earlier rows are removed first to avoid duplicates.
        mainLayout.removeAllViews();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SettingsBuilder settingsBuilder = new SettingsBuilder(this);

        settingsBuilder
                .addGroup(getString(R.string.bonus_add_schema))
                .add(defineStartBonus())
                .add(defineAddType())
                .add(defineAddValue())
                .add(defineUseBonusForGoods());
        settingsBuilder
                .addGroup(getString(R.string.friends))
                .add(defineAddValueNextLevel(1))
                .add(defineAddValueNextLevel(2))
                .add(defineAddValueNextLevel(3))
                .add(defineAddValueNextLevelDuration());
        settingsBuilder
                .addGroup(getString(R.string.bonus_remove_schema))
                .add(defineMaxUsage())
                .add(defineExpiration());

        settingsBuilder
                .setContainer(mainLayout)
                .build();
    }

    private View defineAddType() {
        final String[] values_text = getResources().getStringArray(R.array.bonus_add_type);
        // The add type is used directly as an index into the bonus_add_type array, so stored types
        // must stay within its bounds.
        final int[] currentFineType = {currentBonusSchema.getAddType()};

        final ViewGroup container = addButtonPreference(inflater, getString(R.string.bonus_add_text), values_text[currentFineType[0]], 0);
        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.choose);
            builder.setCancelable(true);

            builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            builder.setSingleChoiceItems(values_text, currentFineType[0], (dialog, which) -> {
                currentFineType[0] = which;
                subtitleTextView.setText(values_text[which]);
                // After the type is stored, the whole screen is rebuilt from the schema, so the
                // other rows reflect the new type.
                currentBonusSchema.setAddType(which);

                dialog.cancel();

                fillWithContent();
            });

            builder.show();
        });

        return container;
    }


    private View defineAddValue() {
        final double[] currentValue = {currentBonusSchema.getAddValue()};
        final ViewGroup container = addButtonPreference(inflater, getString(R.string.bonus_add_value), currentBonusSchema.getValueText(), 0);
        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        // Input type 1 is InputType.TYPE_CLASS_TEXT, so a '%' sign can be typed; it is stripped
        // before parsing.
        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                getString(R.string.bonus_add_value),
                1,
                "" + currentValue[0],
                "0",

                newValue -> {
                    // Parses with a fallback of 10. Unless the add type is 2, the value is clamped
                    // to 0..100, so "150%" becomes 100 and "-5" becomes 0. Type 2 keeps any value.
                    currentValue[0] = GUIUtils.safeParseD(newValue.replaceAll("%", ""), 10);

                    if (currentBonusSchema.getAddType() != 2) {
                        currentValue[0] = Math.min(100, Math.max(currentValue[0], 0));
                    }

                    currentBonusSchema.setAddValue(currentValue[0]);
                    subtitleTextView.setText(currentBonusSchema.getValueText());
                },
                null, null));

        return container;
    }


    private View defineUseBonusForGoods() {
        // The row exists only when the "prefs_use_sells" setting is on; otherwise null is
        // returned.
        if (!SettingsServices.getBool("prefs_use_sells", false))
            return null;

        boolean[] useBonusForGoods = {currentBonusSchema.getUseBonusForGoods()};


        return addCheckBoxPreference(this, inflater, getString(R.string.bonus_use_for_goods), null, useBonusForGoods[0],
                R.drawable.products,
                null,
                (button, isChecked) -> {
                    useBonusForGoods[0] = isChecked;
                    currentBonusSchema.setUseBonusForGoods(useBonusForGoods[0]);
                    return true;
                });
    }

    private View defineStartBonus() {
        final double[] currentValue = {currentBonusSchema.getStartBonus()};
        // The start bonus is shown as money both initially and after each edit.
        final ViewGroup container = addButtonPreference(inflater, getString(R.string.bonus_start_value), MathUtils.toMoney(currentBonusSchema.getStartBonus()), R.drawable.gift);
        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                getString(R.string.bonus_start_value),
                InputType.TYPE_CLASS_NUMBER,
                MathUtils.toMoney(currentValue[0]),
                "0",

                newValue -> {
                    // The input is numeric but '%' is still stripped. Unparsable input falls back
                    // to 0, and the value is not clamped.
                    currentValue[0] = GUIUtils.safeParseD(newValue.replaceAll("%", ""), 0);
                    currentBonusSchema.setStartBonus(currentValue[0]);

                    subtitleTextView.setText(MathUtils.toMoney(currentBonusSchema.getStartBonus()));
                },
                null, null));

        return container;
    }


    private View defineAddValueNextLevel(final int level) {
        // Levels 1 to 3 each get a row. Only level 1 carries an icon and the friend-program help
        // text.
        final double[] currentValue = {currentBonusSchema.getAddValueForLevel(level, null)};
        final String title = String.format(getString(R.string.bonus_add_for_level), "" + level);

        final ViewGroup container = addButtonPreference(inflater,
                title,
                currentBonusSchema.getAddValueTextForLevel(level),
                (level == 1 ? R.drawable.users : 0),
                level == 1 ? getString(R.string.loyalty_program_friend_help) : null);

        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                String.format(getString(R.string.bonus_add_for_level_short), "" + level),
                1,
                "" + currentValue[0],
                "0",

                newValue -> {
                    // Same clamping rule as the base add value, tied to the current add type, but
                    // with a fallback of 0 instead of 10.
                    currentValue[0] = GUIUtils.safeParseD(newValue.replaceAll("%", ""), 0);

                    if (currentBonusSchema.getAddType() != 2) {
                        currentValue[0] = Math.min(100, Math.max(currentValue[0], 0));
                    }

                    currentBonusSchema.setAddValueForLevel(level, currentValue[0]);
                    subtitleTextView.setText(currentBonusSchema.getAddValueTextForLevel(level));
                },
                null, null));

        return container;
    }

    private View defineAddValueNextLevelDuration() {
        final int[] currentValue = {currentBonusSchema.getAddValueForLevelDuration()};
        // The title is reused as the dialog prompt below.
        final String title = String.format(getString(R.string.duration));

        final ViewGroup container = addButtonPreference(inflater,
                title,
                currentBonusSchema.getAddValueForLevelDurationText(),
                0);

        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                title,
                InputType.TYPE_CLASS_NUMBER,
                "" + currentValue[0],
                "0",

                newValue -> {
                    // Parsed as a whole number with a fallback of 0.
                    currentValue[0] = GUIUtils.safeParse(newValue.replaceAll("%", ""), 0);
                    currentBonusSchema.setAddValueForLevelDuration(currentValue[0]);
                    subtitleTextView.setText(currentBonusSchema.getAddValueForLevelDurationText());
                },
                null, null));

        return container;
    }


    private View defineMaxUsage() {
        final double[] currentValue = {currentBonusSchema.getMaxUsage()};
        final ViewGroup container = addButtonPreference(inflater, getString(R.string.bonus_max_usage), currentBonusSchema.getMaxUsageText(this), R.drawable.maximize);
        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                getString(R.string.maximum) + ", " + getString(R.string.value_or_percent),
                1,
                "" + currentValue[0] + (currentBonusSchema.getMaxUsageType() == 0 ? "%" : ""),
                "0",

                newValue -> {
                    // Type 0 means percent and type 1 an absolute amount. Empty input or input
                    // containing '%' stays type 0. For example, "30%" gives type 0 with value 30,
                    // and "500" gives type 1 with value 500.
                    int type = 0;
                    if (!TextUtils.isEmpty(newValue) && !newValue.contains("%"))
                        type = 1;

                    // 100 is the fallback passed to safeParseD, and only percent values are
                    // clamped to 0..100, so "120%" is stored as 100.
                    currentValue[0] = GUIUtils.safeParseD(newValue.replaceAll("%", ""), 100);

                    currentBonusSchema.setMaxUsageType(type);
                    if (type == 0)
                        currentValue[0] = Math.min(100, Math.max(currentValue[0], 0));

                    currentBonusSchema.setMaxUsage(currentValue[0]);
                    subtitleTextView.setText(currentBonusSchema.getMaxUsageText(this));
                },
                null, null));

        return container;
    }

    private View defineExpiration() {
        final int[] currentValue = {currentBonusSchema.getExpirationDays()};
        final ViewGroup container = addButtonPreference(inflater, getString(R.string.bonus_expiration_title), currentBonusSchema.getExpirationDaysText(this), R.drawable.clock);
        final TextView subtitleTextView = container.findViewById(R.id.subtitleTextView);

        container.setOnClickListener(v -> GUIUtils.getValueFromDialog(this,
                getString(R.string.days_amount_hint),
                InputType.TYPE_CLASS_NUMBER,
                "" + currentValue[0],
                "0",

                newValue -> {
                    try {
                        // Empty or unparsable input both store 0 expiration days.
                        currentValue[0] = TextUtils.isEmpty(newValue) ? 0 : Integer.parseInt(newValue);
                    } catch (Exception e) {
                        currentValue[0] = 0;
                    }
                    currentBonusSchema.setExpirationDays(currentValue[0]);
                    subtitleTextView.setText(currentBonusSchema.getExpirationDaysText(this));
                },
                null, null));

        return container;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
