/*
 * Base activity for settings screens whose subclasses rebuild mainLayout in fillWithContent from
 * row builders; each builder inflates a row, seeds it from SettingsServices and wires its
 * listeners. Switches with a key and colour pickers write their setting as soon as the user
 * changes them. Edit texts and save-on-exit switches instead join valueViews, carrying a String[]
 * tag of {control type, key, value} that saveData checks and writes. Saving runs from onPause and
 * from the Up button, each time after validateData, which subclasses may override.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.base.HelpDialogHelper;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;
import guru.gnom_dev.ui.activities.settings.preferenceControls.PreferenceBaseControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;

public abstract class PreferenceBaseActivity extends GnomActionBarActivity {
    final String LOG_TAG = "myLogs";

    /**
     * Control type codes stored as element 0 of a value view's String[] tag; saveData picks its
     * check and its maximum length from this code.
     */
    static final protected String CONTROL_TYPE_SIMPLE_EDIT_TEXT = "0";
    static final protected String CONTROL_TYPE_MULTILPE_EDIT_TEXT = "1";
    static final protected String CONTROL_TYPE_CHECKBOX = "3";
    static final protected String CONTROL_TYPE_BUTTON = "4";
    static final protected String CONTROL_TYPE_SPINNER = "5";
    static final protected String CONTROL_TYPE_COLOR_PICKER = "6";

    /**
     * Views whose String[] tags saveData walks; fillWithContent recreates the list, and onDestroy
     * clears it and sets it to null.
     */
    ArrayList<View> valueViews;

    @BindView(R.id.mainLayout)
    LinearLayout mainLayout;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Controls added through addPreference, keyed by their getKey(); a second control with the
     * same key replaces the first here, though both rows stay in mainLayout.
     */
    HashMap<String, PreferenceBaseControl> preferenceControlMap = new HashMap<>();
    /**
     * Taken from the "employeeId" intent extra; stays 0 when the activity starts without extras or
     * without that extra.
     */
    private int employeeId;
    /**
     * Stays false until the delayed task in onStart sets it, so onResume does not rebuild the rows
     * during the first start.
     */
    private boolean fillOnResume = false;
    private HelpDialogHelper helpDialogHelper;

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routed through the override below, so the action bar gets its Up arrow as soon as the
        // layout is set; subclasses can change the layout through getLayoutId.
        setContentView(getLayoutId());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            employeeId = extras.getInt("employeeId", 0);
        }

    }

    protected int getLayoutId() {
        return R.layout.activity_preference_general;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Builds the rows each time the activity becomes visible. The flag below is set only 500
        // ms later, so the onResume that comes right after the first onStart does not rebuild the
        // whole list a second time.
        fillWithContent();
        // The delay also holds back creating the help dialog helper until after the first layout
        // pass has been posted.
        new Handler().postDelayed(() -> {
            helpDialogHelper = new HelpDialogHelper(this);
            setFillOnResume(true);
        }, 500);
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainLayout);
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        // Listeners are removed from the whole row tree before the references are dropped, so the
        // lambdas that capture this activity are released along with the views.
        if (mainLayout != null) {
            GUIUtils.removeAllListeners(mainLayout);
            mainLayout = null;
        }
        if (valueViews != null) {
            valueViews.clear();
            valueViews = null;
        }
        if (helpDialogHelper != null) {
            helpDialogHelper.dispose();
            helpDialogHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Shows or hides the progress bar; calls made after onDestroy or before binding, when
     * progressBar is null, do nothing.
     */
    public void isProgress(boolean isVisible) {
        if (progressBar != null) {
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        ActionBar actionBar = getSupportActionBar();
        // Layouts with no support action bar keep the plain content view and get no Up arrow.
        if (actionBar == null) {
            return;
        }

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the base class reports that menu clicks can't be handled right now, the item goes
        // straight to the default handling.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        // The Up arrow saves and closes only when validateData passes; otherwise it falls through
        // to the default handling. The finish call leads to onPause, which runs validateData and
        // saveData once more.
        if (item.getItemId() == android.R.id.home) {
            if (validateData()) {
                saveData();
                setResult(Activity.RESULT_OK);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    protected int getEmployeeId() {
        return employeeId;
    }

    protected void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Returns true for empty input, so the field is optional. Spaces and dashes are removed first;
     * the rest must be 10 to 13 digits with an optional leading plus. For example, "+1
     * 234-567-8901" becomes "+12345678901", which has 11 digits and passes. On failure a snackbar
     * names the field and the method returns false.
     */
    protected boolean checkPhoneFormat(String value, View parent) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        value = value.replace(" ", "");
        value = value.replace("-", "");
        if (!value.matches("^[+]?[0-9]{10,13}$")) {
            GUIUtils.makeSnack(parent, getString(R.string.error_invalid_format)
                    + " " + getString(R.string.for_field)
                    + " '" + getFieldTitle(parent) + "'", Snackbar.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Rejects null or empty text and text longer than maxSize, showing a snackbar that names the
     * field; saveData uses 300 for single-line and 1000 for multi-line editors.
     */
    protected boolean checkNotEmptyAndSize(String value, View parent, int maxSize) {
        if ((value == null) || (value.length() == 0)) {
            GUIUtils.makeSnack(parent, getString(R.string.error_empty_field)
                    + " '" + getFieldTitle(parent) + "'", Snackbar.LENGTH_LONG);
            return false;
        }
        if (value.length() > maxSize) {
            GUIUtils.makeSnack(parent, getString(R.string.error_string_overflow)
                    + " " + getString(R.string.for_field)
                    + " '" + getFieldTitle(parent) + "'", Snackbar.LENGTH_LONG);

            return false;
        }
        return true;
    }

    /**
     * Reads the row title from the view's parent; the parent must be a LinearLayout holding a
     * TextView with id titleTextView, which is how addEditText builds its rows.
     */
    private String getFieldTitle(View parent) {
        return ((TextView) ((LinearLayout) parent.getParent()).findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * Gate run before every save from onPause and from the Up arrow; the default accepts
     * everything, and subclasses override it to check fields across the whole screen.
     */
    public boolean validateData() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen in any way (home, another app, finishing) stores the values that are
        // still pending, but only when validation passes.
        if (validateData()) {
            saveData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFillOnResume()) {
            fillWithContent();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Hides the soft keyboard when state is restored, so a recreated screen does not open with
        // the keyboard up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void setFillOnResume(boolean fillOnResume) {
        this.fillOnResume = fillOnResume;
    }

    protected boolean isFillOnResume() {
        return fillOnResume;
    }


    /**
     * Subclasses override this to add their rows and must call it first: it creates valueViews,
     * which addEditText and addCheckBox add to, and it empties mainLayout so a rebuild does not
     * duplicate rows.
     */
    protected void fillWithContent() {
        valueViews = new ArrayList<>();

        mainLayout.removeAllViews();
    }

    /**
     * Walks each value view's tag {type, key, value} and writes value to key when the view's check
     * passes; views without a tag are skipped. Editors fail on empty or overlong text and show a
     * snackbar but are not written. Switches copy their live checked state into the tag first,
     * spinners always pass, and buttons pass once a value is set. Colour pickers are skipped
     * because their dialog stores the choice at once.
     */
    public void saveData() {
        boolean isFirstValid = true;
        for (View view : valueViews) {
            String[] params = (String[]) view.getTag();
            boolean isValid = false;
            if (params != null) {
                if (CONTROL_TYPE_SIMPLE_EDIT_TEXT.equals(params[0])) {
                    isValid = checkNotEmptyAndSize(params[2], view, 300);
                } else if (CONTROL_TYPE_MULTILPE_EDIT_TEXT.equals(params[0])) {
                    isValid = checkNotEmptyAndSize(params[2], view, 1000);
                } else if (CONTROL_TYPE_CHECKBOX.equals(params[0])) {
                    CompoundButton checkBoxView = (CompoundButton) view;
                    // The tag was filled when the row was built, so the live switch state has to
                    // be copied in here; that lets a subclass replace the change listener and
                    // still have the value saved.
                    params[2] = checkBoxView.isChecked() ? "true" : "false";
                    isValid = true;
                } else if (CONTROL_TYPE_SPINNER.equals(params[0])) {
                    isValid = true;
                } else if (CONTROL_TYPE_BUTTON.equals(params[0])) {
                    isValid = params[2] != null;
                } else if (CONTROL_TYPE_COLOR_PICKER.equals(params[0])) {
                    //updated immediately
                    continue;
                }

                if (isValid) {
                    SettingsServices.set(params[1], params[2]);
                }

            }

            if (isFirstValid && isValid) {
                continue;
            }

            isFirstValid = false;
        }
    }

    /**
     * The overloads below fill in defaults (regular type, no icon, no help text, no callbacks) and
     * all end in the ten-argument static form.
     */
    protected ViewGroup addCheckBoxPreference(LayoutInflater inflater, String title, String key, boolean csettingValue) {
        return addCheckBoxPreference(inflater, CHECK_BOX_TYPE_REGULAR, title, key, csettingValue, 0, (Func2<CompoundButton, Boolean, Boolean>) null);
    }

    protected ViewGroup addCheckBoxPreference(LayoutInflater inflater, String title, String key, boolean csettingValue, int iconId, Func2<CompoundButton, Boolean, Boolean> onValueFunc) {
        return addCheckBoxPreference(this, inflater, CHECK_BOX_TYPE_REGULAR, title, key, csettingValue, iconId, null, onValueFunc);
    }

    protected ViewGroup addCheckBoxPreference(LayoutInflater inflater, int type, String title, String key, boolean csettingValue, int iconId, Func2<CompoundButton, Boolean, Boolean> onValueFunc) {
        return addCheckBoxPreference(this, inflater, type, title, key, csettingValue, iconId, null, onValueFunc);
    }

    protected ViewGroup addCheckBoxPreference(LayoutInflater inflater, String title, String key, boolean csettingValue, String helpText) {
        return addCheckBoxPreference(this, inflater, CHECK_BOX_TYPE_REGULAR, title, key, csettingValue, 0, helpText, null);
    }

    protected ViewGroup addCheckBoxPreference(LayoutInflater inflater, String title, String key, boolean csettingValue, int iconId, String helpText) {
        return addCheckBoxPreference(this, inflater, CHECK_BOX_TYPE_REGULAR, title, key, csettingValue, iconId, helpText, null);
    }

    protected ViewGroup addCheckBoxPreference(LayoutInflater inflater, int type, String title, String key, boolean csettingValue, int iconId, String helpText) {
        return addCheckBoxPreference(this, inflater, type, title, key, csettingValue, iconId, helpText, null);
    }


    /**
     * Row styles for addCheckBoxPreference: regular rows keep an invisible icon slot for
     * alignment, while title rows drop the slot entirely.
     */
    final static protected int CHECK_BOX_TYPE_REGULAR = 0;
    final static protected int CHECK_BOX_TYPE_TITLE = 1;

    protected static ViewGroup addCheckBoxPreference(PreferenceBaseActivity activity, LayoutInflater inflater, String title, String key, boolean csettingValue, int iconId, String helpText, Func2<CompoundButton, Boolean, Boolean> onValueFunc) {
        return addCheckBoxPreference(activity, inflater, CHECK_BOX_TYPE_REGULAR, title, key, csettingValue, iconId, helpText, onValueFunc);
    }

    protected static ViewGroup addCheckBoxPreference(PreferenceBaseActivity activity, LayoutInflater inflater, int type, String title, String key, boolean csettingValue, int iconId, String helpText, Func2<CompoundButton, Boolean, Boolean> onValueFunc) {
        return addCheckBoxPreference(activity, inflater, type, title, key, csettingValue, iconId, helpText, null, onValueFunc);
    }

    protected static ViewGroup addCheckBoxPreference(PreferenceBaseActivity activity, LayoutInflater inflater, String title, String key, boolean csettingValue, int iconId, String helpText, Action0 iconClick, Func2<CompoundButton, Boolean, Boolean> onValueFunc) {
        return addCheckBoxPreference(activity, inflater, CHECK_BOX_TYPE_REGULAR, title, key, csettingValue, iconId, helpText, iconClick, onValueFunc);
    }

    /**
     * Builds a switch row and returns its root. With a non-empty key the switch starts from the
     * stored boolean, using csettingValue as the default, and each change is written back. With an
     * empty key it starts from csettingValue and nothing is stored. The initial state is set
     * before the listener is attached, so it triggers neither onValueFunc nor a write.
     */
    protected static ViewGroup addCheckBoxPreference(PreferenceBaseActivity activity, LayoutInflater inflater, int type, String title, String key, boolean csettingValue, int iconId, String helpText, Action0 iconClick, Func2<CompoundButton, Boolean, Boolean> onValueFunc) {
        ViewGroup panelLayout;
        switch (type) {
            case CHECK_BOX_TYPE_TITLE:
                panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_checkbox_title, null);
                break;
            case CHECK_BOX_TYPE_REGULAR:
                panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_checkbox, null);
                break;
            default:
                panelLayout = (ViewGroup) inflater.inflate(0, null);
                break;

        }

        SwitchCompat checkBox = panelLayout.findViewById(R.id.checkBoxView);
        checkBox.setText(title);
        if (!TextUtils.isEmpty(key)) {
            checkBox.setChecked(SettingsServices.getBool(key, csettingValue));
        } else {
            checkBox.setChecked(csettingValue);
        }
        // onValueFunc may veto a change. The veto flips the switch back, which fires this listener
        // again with the opposite value, so onValueFunc is asked about the restored state too, and
        // if it accepts, that state is written to the key.
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            boolean isValid = true;
            if (onValueFunc != null) {
                isValid = onValueFunc.call(compoundButton, checked);
            }
            if (isValid) {
                if (!TextUtils.isEmpty(key)) {
                    SettingsServices.setBool(key, checked);
                }
            } else {
                compoundButton.setChecked(!checked);
            }
        });

        setupIcon(activity, iconId, helpText, iconClick, panelLayout, type == CHECK_BOX_TYPE_REGULAR);
        return panelLayout;
    }

    /**
     * Finds the enclosing groupContainerLayout of any view inside it and switches its rounded
     * background between the normal and error drawables; it does nothing if there is no such
     * ancestor.
     */
    protected static void updateGroupErrorState(View anyView, boolean isValid) {
        View containerLayout = GUIUtils.getParentById(anyView, R.id.groupContainerLayout);
        if (containerLayout != null) {
            containerLayout.setBackground(ContextCompat.getDrawable(anyView.getContext(), isValid ? R.drawable.background_rounded16 : R.drawable.background_rounded16_error));
        }
    }

    private static void setupIcon(PreferenceBaseActivity activity, int iconId, String helpText, ViewGroup panelLayout, boolean isVisibleWhenNoIcon) {
        setupIcon(activity, iconId, helpText, null, panelLayout, isVisibleWhenNoIcon);
    }

    /**
     * Sets up the icon slot at the start of a row. A caption icon means there is help text or a
     * click action. The slot is visible when there is an icon or a caption icon; otherwise it is
     * INVISIBLE, keeping its width, when isVisibleWhenNoIcon is true, and GONE when it is false.
     */
    private static void setupIcon(PreferenceBaseActivity activity, int iconId, String helpText, Action0 iconClick, ViewGroup panelLayout, boolean isVisibleWhenNoIcon) {
        View helpImageContainer = panelLayout.findViewById(R.id.helpImage);
        View iconInfoImage = panelLayout.findViewById(R.id.iconInfoImageView);
        ImageView iconImage = panelLayout.findViewById(R.id.iconSpecial);
        boolean isCaptionIcon = !TextUtils.isEmpty(helpText) || iconClick != null;
        helpImageContainer.setVisibility(iconId != 0 || isCaptionIcon ? View.VISIBLE : isVisibleWhenNoIcon ? View.INVISIBLE : View.GONE);

        if (iconId != 0) {
            iconImage.setImageDrawable(AppCompatResources.getDrawable(activity, iconId));
            // An icon that also acts as a caption button gets the subtitle tint and a rounded
            // background; a purely decorative icon gets the description tint and no background.
            GUIUtils.setImageColor(iconImage, ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity, isCaptionIcon ? R.attr.text_color_subtitle_new : R.attr.fore_color_descr_def)));
            iconImage.setBackground(isCaptionIcon ? ContextCompat.getDrawable(activity, R.drawable.icon_background_r4) : null);
            iconImage.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.GONE);
        }
        // The generic info image appears only when there is no custom icon but there is help text
        // or an action, so the row still has something to tap.
        iconInfoImage.setVisibility(iconId != 0 ? View.GONE : isCaptionIcon ? View.VISIBLE : View.GONE);

        // A click action takes precedence; without one, the help text is stored as the slot's
        // content description.
        if (iconClick != null) {
            helpImageContainer.setOnClickListener(v -> iconClick.call());
        } else {
            helpImageContainer.setContentDescription(helpText);
        }
    }

    /**
     * Switch row with a title, an optional subtitle and an icon; the panel's tag always holds the
     * current Boolean state, so callers can read it back from the returned root.
     */
    protected ViewGroup addCheckBoxExt1(LayoutInflater inflater, String title, String subTitle, boolean value, int iconId, Func1<View, Boolean> onClickFunc, Func2<SwitchCompat, Boolean, Boolean> onValueFunc, Action0 iconClick) {
        ViewGroup panelLayout;
        panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_checkbox_ext, null);
        panelLayout.setTag(value);

        LinearLayout titleLayout = panelLayout.findViewById(R.id.titleLayout);
        SwitchCompat checkBox = panelLayout.findViewById(R.id.checkBoxView);

        // Tapping the title toggles the switch unless onClickFunc returns false. The toggle then
        // goes through the switch listener below, so onValueFunc can still reject it.
        titleLayout.setOnClickListener(view -> {
            boolean isValid = true;
            if (onClickFunc != null) {
                isValid = onClickFunc.call(titleLayout);
            }
            if (isValid) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        checkBox.setChecked(value);
        // A rejected change is reverted. The revert fires this listener again with the old value,
        // and the tag ends up holding whatever state the switch finally shows.
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            boolean accepted = true;
            if (onValueFunc != null) {
                accepted = onValueFunc.call(checkBox, checked);
            }
            if (!accepted) {
                checked = !checked;
                compoundButton.setChecked(checked);
            }

            panelLayout.setTag(checked);
        });

        TextView titleLabel = panelLayout.findViewById(R.id.titleTextView);
        titleLabel.setText(title);

        TextView subTitleLabel = panelLayout.findViewById(R.id.subtitleTextView);
        subTitleLabel.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
        subTitleLabel.setText(subTitle);

        setupIcon(this, iconId, null, iconClick, panelLayout, true);

        return panelLayout;
    }

    /**
     * Row of the last colour picker the user tapped; it is written on each tap.
     */
    private View lastColorChooserParent;

    protected View addColorPickerPreference(LayoutInflater inflater, String title, String key, int iconId) {
        return addColorPickerPreference(inflater, title, key, iconId, null);
    }

    /**
     * Colour picker row whose value is stored as an int under key, with -1 meaning no colour is
     * set. The dialog offers a reset button only when a colour is already stored. Its callback
     * stores the first chosen colour, or -1 for an empty or null list, and redraws the row right
     * away; this is why saveData skips colour pickers.
     */
    protected View addColorPickerPreference(LayoutInflater inflater, String title, String key, int iconId, String helpText) {
        ViewGroup panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_color_picker, null);
        ((TextView) panelLayout.findViewById(R.id.titleTextView)).setText(title);

        updateColorPicker(key, panelLayout);

        panelLayout.setOnClickListener(v -> {
            lastColorChooserParent = v;

            new ChooseColorDialog()
                    .setUseResetAsNeutralButton(SettingsServices.getInt(key, -1) != -1)
                    .show(this, (colors) -> {
                        SettingsServices.setInt(key, colors != null && colors.size() != 0 ? colors.get(0) : -1);
                        updateColorPicker(key, panelLayout);
                    });
        });

        setupIcon(this, iconId, helpText, panelLayout, true);

        return panelLayout;
    }

    /**
     * Row with two separate targets: tapping the row runs onClickListener and tapping actionButton
     * runs onActionClick. A non-zero iconId is drawn as the start drawable of actionImageView, not
     * in the icon slot, which is always set up with no icon.
     */
    protected View addButtonWithActionPreference(LayoutInflater inflater, String title, String subTitle, int iconId, String helpText, View.OnClickListener onClickListener, View.OnClickListener onActionClick) {
        ViewGroup panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_with_action, null);

        if (iconId != 0) {
            AppCompatButton buttonView = panelLayout.findViewById(R.id.actionImageView);
            buttonView.setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(inflater.getContext(), iconId), null, null, null);
        }

        ((TextView) panelLayout.findViewById(R.id.titleTextView)).setText(title);

        TextView subTitleTextView = panelLayout.findViewById(R.id.subtitleTextView);
        subTitleTextView.setText(subTitle);
        subTitleTextView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);

        panelLayout.setOnClickListener(onClickListener);
        panelLayout.findViewById(R.id.actionButton).setOnClickListener(onActionClick);

        setupIcon(this, 0, helpText, panelLayout, true);
        return panelLayout;
    }

    /**
     * Redraws a colour row from the stored int. -1 shows the plus image; any other value shows the
     * swatch, tinted through the theme. When the "show_color_idx" setting is on and the colour has
     * an index above 0, that index is written on the swatch.
     */
    private static void updateColorPicker(String key, ViewGroup panelLayout) {
        View plusImageView = panelLayout.findViewById(R.id.actionImageView);
        AppCompatButton colorImageView = (AppCompatButton) panelLayout.findViewById(R.id.colorImageView);

        int color = SettingsServices.getInt(key, -1);
        plusImageView.setVisibility(color == -1 ? View.VISIBLE : View.GONE);
        colorImageView.setVisibility(color != -1 ? View.VISIBLE : View.GONE);
        if (color != -1) {
            GUIUtils.setColorFilter(colorImageView.getBackground(), GUIUtils.getThemedColor(colorImageView.getContext(), color));

            int colorIdx = ColorEntity.getColorIndex(color);
            colorImageView.setText(SettingsServices.getBool("show_color_idx", false) && colorIdx > 0 ? colorIdx + "" : "");
        }
    }

    protected ViewGroup addButtonPreference(LayoutInflater inflater, CharSequence title) {
        return addButtonPreference(inflater, title, null, 0, null);
    }

    protected ViewGroup addButtonPreference(LayoutInflater inflater, CharSequence title, CharSequence value, int iconId) {
        return addButtonPreference(inflater, title, value, iconId, null);
    }

    /**
     * Plain tappable row; the title and subtitle are each hidden when empty. The caller attaches
     * the click listener to the returned root.
     */
    protected ViewGroup addButtonPreference(LayoutInflater inflater, CharSequence title, CharSequence value, int iconId, String helpText) {

        ViewGroup panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_button, null);

        TextView titleTextView = (TextView) panelLayout.findViewById(R.id.titleTextView);
        titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleTextView.setText(title);

        TextView subTitleTextView = (TextView) panelLayout.findViewById(R.id.subtitleTextView);
        subTitleTextView.setText(value);
        subTitleTextView.setVisibility(!TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);

        setupIcon(this, iconId, helpText, panelLayout, true);

        return panelLayout;
    }

    /**
     * Segmented selector. Each pair gives a button's state value and its label, and stateValue
     * starts selected. The row's width, minus two margins, is split evenly: with a 1080 px screen,
     * a 16 px margin and 3 buttons, each button is (1080 - 32) / 3 = 349 px. An empty list would
     * divide by zero.
     */
    protected ViewGroup addStatesButton(LayoutInflater inflater, List<Pair<Integer, String>> buttonList, int stateValue, Func2<View, Integer, Boolean> onClick) {

        ViewGroup panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_states, null);
        int sizeMargin = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.action_button_margin);
        int sizeMarginLarge = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.dPanel_margin);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(sizeMargin, sizeMarginLarge, sizeMargin, sizeMargin);
        panelLayout.setLayoutParams(layoutParams);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int buttonWidth = (screenWidth - 2 * sizeMargin) / buttonList.size();
        // Held in a one-element array so the click lambda can change the selection.
        final int[] selectedValue = new int[]{stateValue};
        final List<Button> buttons = new ArrayList<>();
        View.OnClickListener onButtonClick = v -> {
            int state = (int) v.getTag();
            // onClick can refuse a state by returning false; the selection and the button colours
            // then stay as they were.
            if (!onClick.call(v, state)) {
                return;
            }
            selectedValue[0] = state;

            // Redraws every button, so only the one whose tag equals the new state looks selected.
            for (Button button : buttons) {
                updateStateButton(button, (int) button.getTag() == selectedValue[0]);
            }
        };

        for (int i = 0; i < buttonList.size(); i++) {
            Pair<Integer, String> buttonDef = buttonList.get(i);

            Button buttonView = (Button) inflater.inflate(R.layout.item_settings_states_button, null);

            buttonView.setText(buttonDef.second);
            buttonView.setTag(buttonDef.first);
            buttonView.setOnClickListener(onButtonClick);
            buttonView.setWidth(buttonWidth);

            // buttonDef.first is an Integer and selectedValue[0] an int, so this compares values
            // after unboxing, not references.
            updateStateButton(buttonView, buttonDef.first == selectedValue[0]);
            buttons.add(buttonView);
            panelLayout.addView(buttonView);
        }
        return panelLayout;
    }

    /**
     * Selected buttons get the subtitle colour as background and green text; the others get the
     * panel background colour and subtitle-coloured text.
     */
    private void updateStateButton(Button button, boolean isSelected) {
        GUIUtils.setColorFilter(button.getBackground(), ContextCompat.getColor(button.getContext(), isSelected ? GUIUtils.getThemeColor(button.getContext(), R.attr.text_color_subtitle_new) : GUIUtils.getThemeColor(button.getContext(), R.attr.background_white_panel)));
        button.setTextColor(ContextCompat.getColor(button.getContext(), isSelected ? R.color.btn_green_txt : GUIUtils.getThemeColor(button.getContext(), R.attr.text_color_subtitle_new)));
    }


    /**
     * Styles for addButton: green keeps the layout's own look, and white swaps in a green frame
     * with subtitle-coloured text.
     */
    final static protected int BUTTON_TYPE_GREEN = 0;
    final static protected int BUTTON_TYPE_WHITE = 1;

    protected ViewGroup addButton(LayoutInflater inflater, CharSequence title, Action0 command) {
        return addButton(inflater, title, null, BUTTON_TYPE_GREEN, command);
    }

    protected ViewGroup addButton(LayoutInflater inflater, CharSequence title, CharSequence value, int type, Action0 command) {
        return addButton(inflater, title, value, type, command, 0);
    }

    /**
     * A full-width button row with an optional subtitle. A null command makes the button do
     * nothing.
     */
    protected ViewGroup addButton(LayoutInflater inflater, CharSequence title, CharSequence value, int type, Action0 command, int topMargin) {

        ViewGroup panelLayout = (ViewGroup) inflater.inflate(R.layout.item_settings_button_plain, null);

        TextView titleTextView = (TextView) panelLayout.findViewById(R.id.titleTextView);
        titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleTextView.setText(title);

        TextView subTitleTextView = (TextView) panelLayout.findViewById(R.id.subtitleTextView);
        subTitleTextView.setVisibility(!TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
        subTitleTextView.setText(value);

        View buttonContainer = panelLayout.findViewById(R.id.button);
        switch (type) {
            case BUTTON_TYPE_WHITE:
                buttonContainer.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_green_frame));
                titleTextView.setTextColor(ContextCompat.getColor(titleTextView.getContext(), GUIUtils.getThemeColor(titleTextView.getContext(), R.attr.text_color_subtitle_new)));
                break;
        }

        buttonContainer.setOnClickListener((v) -> {
            if (command != null)
                command.call();
        });

        // Only the top margin changes; the other margins are kept, and default constraint params
        // are created when the button has none yet.
        if (topMargin != 0) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) buttonContainer.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMargins(layoutParams.leftMargin, topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            buttonContainer.setLayoutParams(layoutParams);
        }
        return panelLayout;
    }

    /**
     * Row helpers of the screens that fill mainLayout directly instead of through SettingsBuilder.
     * Each builds its row with the matching form above, adds it to mainLayout and returns the part
     * the caller works with.
     */
    protected void addHeader(LayoutInflater inflater, String title, boolean withTopMargin) {
        // The group title layout's root may itself be the title TextView, so the id is checked
        // before searching its children. A top margin separates this group from the one above it.
        View titleContainer = inflater.inflate(R.layout.settings_group_title, null);
        TextView textView = titleContainer.getId() == R.id.groupTitleTextView ? (TextView) titleContainer : (TextView) titleContainer.findViewById(R.id.groupTitleTextView);
        textView.setText(title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, withTopMargin ? getResources().getDimensionPixelSize(R.dimen.dPanel_margin) : 0, 0, 0);
        titleContainer.setLayoutParams(params);
        mainLayout.addView(titleContainer);
    }

    /**
     * Plain text paragraph with the action-button margin as padding on all sides.
     */
    protected void addDescription(LayoutInflater inflater, String text) {
        TextView textView = new TextView(inflater.getContext());
        int margin = getResources().getDimensionPixelSize(R.dimen.action_button_margin);
        textView.setPadding(margin, margin, margin, margin);
        textView.setText(text);
        mainLayout.addView(textView);
    }

    protected LinearLayout addCommandButton(LayoutInflater inflater, String title) {
        return addCommandButton(inflater, title, null, null);
    }

    protected LinearLayout addCommandButton(LayoutInflater inflater, String title, String value) {
        return addCommandButton(inflater, title, value, null);
    }

    protected LinearLayout addCommandButton(LayoutInflater inflater, String title, String value, String helpText) {
        // The cast requires item_settings_button's root to be a LinearLayout. The row is added to
        // the screen, and the caller attaches the click handling.
        LinearLayout panelLayout = (LinearLayout) addButtonPreference(inflater, title, value, 0, helpText);
        mainLayout.addView(panelLayout);
        return panelLayout;
    }

    protected CompoundButton addCheckBox(LayoutInflater inflater, String title, String key, boolean value) {
        return addCheckBox(inflater, title, key, value, false, null);
    }

    protected CompoundButton addCheckBox(LayoutInflater inflater, String title, String key, boolean value, boolean saveOnExit) {
        return addCheckBox(inflater, title, key, value, saveOnExit, null);
    }

    /**
     * With saveOnExit the switch joins valueViews, so saveData stores it under key even when the
     * caller replaces its change listener. Without it the caller stores the value itself.
     */
    protected CompoundButton addCheckBox(LayoutInflater inflater, String title, String key, boolean value, boolean saveOnExit, String helpText) {
        // The row already stores every change under key through its own listener; the tag below
        // lets saveData write the live state as well.
        ViewGroup panelLayout = addCheckBoxPreference(inflater, title, key, value, helpText);
        CompoundButton checkBox = panelLayout.findViewById(R.id.checkBoxView);
        // Seeds the tag from the state read from settings, not from the value argument, so an
        // already stored setting wins over the default.
        checkBox.setTag(new String[]{CONTROL_TYPE_CHECKBOX, key, checkBox.isChecked() ? "true" : "false"});
        if (saveOnExit) {
            valueViews.add(checkBox);
        }
        mainLayout.addView(panelLayout);
        return checkBox;
    }

    /**
     * The key stays unset (-1) until a colour is picked; readers then fall back to defaultColor,
     * and the row shows that state with its plus image.
     */
    protected LinearLayout addColorPicker(LayoutInflater inflater, String title, String key, int defaultColor) {
        // The cast requires item_settings_color_picker's root to be a LinearLayout.
        LinearLayout panelLayout = (LinearLayout) addColorPickerPreference(inflater, title, key, 0);
        mainLayout.addView(panelLayout);
        return panelLayout;
    }

    /**
     * The editor shows the stored value (defaultValue when unset) and keeps its tag
     * {controlType, key, current text} up to date for saveData.
     */
    protected EditText addEditText(LayoutInflater inflater, String title, String defaultValue, String key, String hint, String controlType) {
        // The row is built in code, not inflated, and its title gets the titleTextView id so that
        // checkNotEmptyAndSize can name the field in its error messages.
        LinearLayout panelLayout = new LinearLayout(inflater.getContext());
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.action_button_margin);
        panelLayout.setPadding(margin, margin, margin, margin);

        TextView titleTextView = new TextView(inflater.getContext());
        titleTextView.setId(R.id.titleTextView);
        titleTextView.setText(title);
        panelLayout.addView(titleTextView);

        String value = SettingsServices.get(key, defaultValue);
        EditText editText = new EditText(inflater.getContext());
        // Multi-line editors accept line breaks and capitalise sentences; every other control type
        // becomes a single-line field.
        if (CONTROL_TYPE_MULTILPE_EDIT_TEXT.equals(controlType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else {
            editText.setSingleLine(true);
        }
        editText.setText(value);
        editText.setHint(hint);
        // The same array is the tag and is captured by the watcher, so each edit updates the value
        // saveData writes, without a read from the view.
        final String[] params = new String[]{controlType, key, value};
        editText.setTag(params);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                params[2] = s.toString();
            }
        });
        panelLayout.addView(editText);

        // Every editor is saved on exit; unlike addCheckBox, there is no opt-out.
        valueViews.add(editText);
        mainLayout.addView(panelLayout);
        return editText;
    }

    /**
     * The control builds its own view. The map lets subclasses find it again by key after the
     * screen has been filled.
     */
    protected void addPreference(LayoutInflater inflater, PreferenceBaseControl preferenceControl) {
        mainLayout.addView(preferenceControl.createLayout(inflater));
        preferenceControlMap.put(preferenceControl.getKey(), preferenceControl);
    }

    /**
     * Empty spacer whose height argument, in pixels, becomes its top margin, pushing the rows
     * added after it down by that amount.
     */
    protected View addDummyView(int height) {
        View view = new View(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, height, 0, 0);
        view.setLayoutParams(params);

        mainLayout.addView(view);

        return view;
    }


}
