/*
 * Shows a row of recently used colours, loaded from preferences under a key chosen by the host
 * activity type. Each stored entry is a zero-based ColorEntity index kept as a string. init fills
 * as many slots as the screen width allows and turns the next slot into a "more colours" button
 * that opens ChooseColorDialog. It hides the remaining slots. Tapping a recent slot sends a
 * one-colour list to the listener. setPickedColor recolours or marks a slot, rewrites the saved
 * list and moves the selection marker through onSelectedColorListLastPanel.
 */
package guru.gnom_dev.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.ChildAccountEditActivity;
import guru.gnom_dev.ui.activities.ClientDateCategoryEditActivity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.EventHeaderEditActivity;
import guru.gnom_dev.ui.activities.EventResultTextEditActivity;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;
import guru.gnom_dev.ui.activities.settings.ServiceEditActivity;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ColorPickerLastList extends ConstraintLayout implements View.OnClickListener{
    private ImageView colorChooserButtonImage;
    private TextView colorIdxTextView;
    private FrameLayout selectedView;
    private ArrayList<String> listColor = new ArrayList<>();
    /**
     * Both lists load from the same preference. listColor is rewritten on every pick and saved.
     * activeListColor keeps the order as loaded, which is the order of the slots on screen.
     */
    private ArrayList<String> activeListColor = new ArrayList<>();
    boolean showColorIdx = SettingsServices.getBool("show_color_idx",false);
    /**
     * This reads the same setting as showColorIdx, so the two flags always start equal.
     */
    boolean showColorNumber = SettingsServices.getBool("show_color_idx",false);
    private List<Integer> selectedColors = new ArrayList<>();
    private Action1<List<Integer>> colorPickedListener;
    private ArrayList<View> colorItems;
    private String prefName;
    private Context context;
    private int selectedColor;
    /**
     * Number of slots filled from history in init. The slot at this index is the "more colours"
     * button.
     */
    private int recentCount;

    public ColorPickerLastList(Context context) {
        super(context);
        this.context = context;
        init(null);
    }

    public ColorPickerLastList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public ColorPickerLastList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }
    /**
     * The host context is cast to Activity to measure the screen, so it must be an Activity.
     * prefName has to be chosen before the lists are read.
     */
    private void init(AttributeSet attrs) {
        prefName = addListPref(context);
        this.listColor = ExtendedPreferences.getList(prefName);
        this.activeListColor = ExtendedPreferences.getList(prefName);
        View rootView = View.inflate(context, R.layout.item_list_color_last_picker, this);
        colorItems = GUIUtils.getViewsByTag((ViewGroup) rootView, "COLOR_ITEM");
        List<ColorEntity> allColors = ColorEntity.getAll();
        int index = 0;
        if (listColor != null) {
            int sizeSaveRoute = DBTools.getContext().getResources().getDimensionPixelSize(R.dimen.button56);
            int actionButtonSize = DBTools.getContext().getResources().getDimensionPixelSize(R.dimen.action_button_size);
            int sizeScreen = GUIUtils.getScreenRect((Activity) context).getWidth();
            // Slots that fit beside the fixed buttons, minus one for the "more" slot. For example,
            // a width of 1080 with dimensions of 168 and 144 gives (1080-168)/144 = 6, and 6-1 = 5
            // slots.
            int slotCount = (sizeScreen - sizeSaveRoute)/actionButtonSize - 1;
            for (index = 0; index < listColor.size() && index < slotCount ; index++) {
                // Each stored entry must parse as an int and be a valid index into
                // ColorEntity.getAll(), or this line or the get below throws.
                int colorIndex = Integer.parseInt(listColor.get(index));
                View colorImage = colorItems.get(index);
                int colorImageResId = allColors.get(colorIndex).getColor();
                int colorInt = ContextCompat.getColor(context,colorImageResId);
                GUIUtils.setImageColor((AppCompatImageView) colorImage, colorInt);

                final FrameLayout colorItemLayout = (FrameLayout) colorImage.getParent();
                // The slot stores its own colour value so it can be identified later.
                colorItemLayout.setTag(R.id.data, colorInt);
                colorChooserButtonImage = colorItemLayout.findViewById(R.id.color_img);
                colorIdxTextView = colorItemLayout.findViewById(R.id.colorIdxTextView);
                colorIdxTextView.setTag(showColorNumber ? "" + (index + 1) : "");
                // Stored indexes are zero-based, but the displayed number is one-based.
                colorIdxTextView.setText(showColorIdx ? String.valueOf(colorIndex + 1) : "");
                // The lambda captures this slot's colour. A tap sends just that colour to
                // whichever listener is set at that moment.
                colorItemLayout.setOnClickListener(view -> {
                    List<Integer> chosenColors = new ArrayList<>();
                    chosenColors.add(colorInt);
                    if (colorPickedListener != null) colorPickedListener.call(chosenColors);
                });
                updateItem(colorItemLayout, colorInt);
            }
        }
        recentCount = index;
        // When the history is null or empty, index is 0 and the first slot becomes the "more"
        // button. The layout must hold at least index+1 COLOR_ITEM views.
        final FrameLayout colorItemLayout = (FrameLayout) colorItems.get(index).getParent();
        ImageView colorImage = colorItemLayout.findViewById(R.id.color_img);
        colorImage.setImageResource(R.drawable.ellipse_more_colors);
        // The tint is cleared so the button drawable keeps its own colours instead of a slot tint.
        colorImage.setImageTintList(null);
        colorItemLayout.setOnClickListener(this);
        // Slots after the "more" button stay hidden.
        for(int i = index + 1; i < colorItems.size(); i++)
            colorItems.get(i).setVisibility(View.GONE);
    }
    /**
     * getColorIndex is treated as one-based here, while stored entries are zero-based, hence the
     * minus 1. A colour shown in a recent slot marks its own slot; any other colour recolours slot
     * 0, or is only saved when no recent slot is shown.
     */
    public void setPickedColor(int selectedColor) {
        int selectedColorIdx = ColorEntity.getColorIndex(selectedColor);
        View colorImage;
        // searchIndexView returns 0 both for a match at position 0 and for no match. isNewColor is
        // checked first so that a missing colour is not mistaken for slot 0.
        if (activeListColor != null && !isNewColor(String.valueOf(selectedColorIdx - 1), activeListColor)
                && searchIndexView(String.valueOf(selectedColorIdx - 1), activeListColor) < recentCount) {
            int index = searchIndexView(String.valueOf(selectedColorIdx - 1), activeListColor);
            colorImage = colorItems.get(index);
        } else
            colorImage = recentCount > 0 ? colorItems.get(0) : null;
        if (colorImage != null) {
            final FrameLayout colorItemLayout = (FrameLayout) colorImage.getParent();
            colorChooserButtonImage = colorImage.findViewById(R.id.color_img);
            colorIdxTextView = colorItemLayout.findViewById(R.id.colorIdxTextView);
            GUIUtils.setImageColor(colorChooserButtonImage, selectedColor);
            colorIdxTextView.setText(showColorIdx && selectedColorIdx >= 1 ? "" + selectedColorIdx : "");
        }
        // A negative index is made positive before saving. For example, -4 becomes 4 and is saved
        // as "3".
        if (selectedColorIdx < 0) selectedColorIdx = selectedColorIdx * -1;
        listColor = GUIUtils.updateListColor(listColor, String.valueOf(selectedColorIdx - 1));
        ExtendedPreferences.setList(listColor, prefName);
        // isNew is false, so the marker moves without calling the listener again.
        if (colorImage != null) onSelectedColorListLastPanel(colorImage, selectedColor, false);

    }
    /**
     * Shows the check mark only when colorInt is in selectedColors.
     */
    private void updateItem(View colorItemLayout, int colorInt) {
        boolean selected = isColorSelected(colorInt);
        ImageView checkBoxIcon = colorItemLayout.findViewById(R.id.checkBoxView);
        checkBoxIcon.setVisibility(selected?View.VISIBLE:View.GONE);
    }
    public void setOnColorSelectedListener(Action1<List<Integer>> action) {
        colorPickedListener = action;
    }
    private boolean isColorSelected(int color){
        return selectedColors.contains(color);
    }
    @Override
    public void onClick(View v) {
        GUIUtils.hideKeyboard(this);
        // The dialog opens only when a listener is set, and the dialog's result goes straight to
        // that listener.
        if(colorPickedListener!=null) {
            ChooseColorDialog dialog = new ChooseColorDialog();
            dialog.show((Activity) getContext(), colorPickedListener);
        }
    }

    /**
     * Выделение цвета в панели последних цветов
     * @param colorImageView - выбранный из списка
     * @param colorInt - значение цвета
     * @param isNew - передать ли цвет слушателю
     */
    private void onSelectedColorListLastPanel(View colorImageView,int colorInt,boolean isNew)  {
        final FrameLayout colorItemLayout = (FrameLayout) colorImageView.getParent();
        final FrameLayout selectedLayout = selectedView;
        // The previous slot is restored only when it differs from the new one. Otherwise the
        // marker would flip off and then back on.
        if(selectedLayout != null && selectedLayout != colorImageView.getParent()) {
            selectedLayout.findViewById(R.id.colorIdxTextView).setVisibility(View.VISIBLE);
            selectedLayout.findViewById(R.id.select_action).setVisibility(View.GONE);
        }
        colorChooserButtonImage = colorImageView.findViewById(R.id.color_img);
        colorIdxTextView = (TextView) colorItemLayout.findViewById(R.id.colorIdxTextView);
        colorIdxTextView.setVisibility(View.INVISIBLE);
        View view = colorItemLayout.findViewById(R.id.select_action);
        view.setVisibility(View.VISIBLE);
        // When isNew is true, colorPickedListener is called without a null check, so a listener
        // must already be set.
        if (isNew) {
            List<Integer> chosenColors = new ArrayList<>();
            chosenColors.add(colorInt);
            colorPickedListener.call(chosenColors);
        }
        selectedView = (FrameLayout) colorImageView.getParent();
        selectedColor = colorInt;
    }
    /**
     * Each host activity type gets its own preference key, so each screen keeps a separate
     * recent-colour history. Any other context falls back to the last key.
     */
    private String addListPref(Context context){
        String prefName;
        if(context instanceof EventActivity)
            prefName = "event_last_color_picker";
        else if(context instanceof ServiceEditActivity)
            prefName = "service_last_color_picker";
        else if(context instanceof ChildAccountEditActivity)
            prefName = "child_account_last_color_picker";
        else if(context instanceof EventHeaderEditActivity)
            prefName = "event_header_last_color_picker";
        else if(context instanceof EventResultTextEditActivity)
            prefName = "event_result_text_edit_last_color_picker";
        else if(context instanceof ClientDateCategoryEditActivity)
            prefName = "client_date_category_edit_last_color_picker";
        else
            prefName = "sms_template_edit_last_color_picker";
        return prefName;
    }
    /**
     * Returns true when no entry equals kind. An empty list also gives true.
     */
    private static boolean isNewColor(String kind, ArrayList<String> colors){
        for (String s : colors) {
            if (s.equals(kind)) return false;
        }
        return true;
    }
    /**
     * Returns the position of the first match, or 0 when there is none.
     */
    private static int searchIndexView( String selectedColorIdx,ArrayList<String> activeListColor){
        int index = 0;
        for(int i = 0; i < activeListColor.size();i++ ){
            if(activeListColor.get(i).equals(selectedColorIdx)){
                index = i;
                break;
            }
        }
        return index;
    }
}
