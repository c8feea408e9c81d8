/*
 * Colour filter UI: a single condition row whose value field opens a multi-select colour dialog
 * and is then replaced by a strip of colour swatches. The chosen colours are kept as a ";"-joined
 * string in the value field's tag, which the click handler, the dialog callback and
 * fillContainerWithColors read or write; fillItemWithValue restores that state from the saved "v"
 * string. When the parent already holds a row, that row is refreshed instead of a new one being
 * added.
 */
package guru.gnom_dev.bl.statistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.ChooseColorDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * Фильтр по цвету события
 */
public class FilterColor extends FilterWhichContaines {

    public FilterColor() {
        super(STATISTICS_FILTER_ID_EVENT_COLOR, INPUT_TYPE_COLOR, R.drawable.color_palette);
        setUseMultipleCondition(false);//одно цветовое условие вроде бы вполне достаточно
    }

    @Override
    protected int getFilterItemLayout() {
        return R.layout.item_statistics_filter_item_color;
    }

    @Override
    protected ViewGroup addConditionElement(LayoutInflater inflater, ViewGroup parent, JSONObject objFilterCondition) {
        ViewGroup resLayout;

        //в отличие от базового класса пытаемся вернуть ссылку на существующий элемент управления, чтобы не дублировать
        //функционал, если есть уже элемент
        if (parent.getChildCount() == 0) {
            // The first row is inflated by the base class; both views share one listener, so
            // tapping either the empty text field or the swatch strip reopens the dialog.
            resLayout = super.addConditionElement(inflater, parent, objFilterCondition);
            final ViewGroup panel = resLayout;
            //обработчик на оба поля ввода - по нажатию отображается диалог выбора цвета
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is seeded from the tag at click time rather than from
                    // objFilterCondition, so it shows the latest confirmed choice.
                    showChooseColorDialog(panel, (String) panel.findViewById(R.id.valueEditText).getTag(R.string.value1));
                }
            };
            resLayout.findViewById(R.id.valueEditText).setOnClickListener(clickListener);
            resLayout.findViewById(R.id.containerLayout).setOnClickListener(clickListener);
        } else {
            // Only the existing row's content is refreshed here; no second set of listeners is
            // attached.
            resLayout = (ViewGroup) parent.getChildAt(0);
            fillItemWithValue(resLayout, objFilterCondition);
        }
        return resLayout;
    }

    @Override
    protected void fillItemWithValue(ViewGroup filterItemLayout, JSONObject objFilterCondition) {
        // Example: "12;34" hides the text field, shows the container and draws two swatches, which
        // also stores "12;34" in the tag; an empty or missing "v" shows the bare text field and
        // leaves the tag as it was.
        String value = objFilterCondition.optString("v", "");
        //видимость у полей ввода зеркальная, когда одно показано - другое спрятано
        filterItemLayout.findViewById(R.id.valueEditText).setVisibility(TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);
        filterItemLayout.findViewById(R.id.containerLayout).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(value)) fillContainerWithColors((ViewGroup) filterItemLayout.findViewById(R.id.containerLayout),
                TextUtilsExt.splitToIntList(value));
    }

    private void showChooseColorDialog(ViewGroup filterItemLayout, String defaultVal) {
        // The cast requires the row to have been inflated with an Activity context.
        Activity activity = (Activity) filterItemLayout.getContext();
        new ChooseColorDialog()
                .setSelectMultiple(true)
                .setSelected(TextUtilsExt.splitToIntArray(defaultVal))
                .show(activity, values -> fillContainerWithColors(
                        (ViewGroup) filterItemLayout.findViewById(R.id.containerLayout), values));
    }

    private void fillContainerWithColors(ViewGroup containerLayout, List<Integer> colors) {
        // Clearing first keeps swatches from piling up when the dialog is confirmed again; an
        // empty list shows the text field and sets the tag to an empty string.
        containerLayout.removeAllViews();
        containerLayout.setVisibility(colors.size() == 0 ? View.GONE : View.VISIBLE);
        //поле ввода и контейнер с цветами взаимозаменяемы по видимости: для пользователя это одно и то же поле
        ViewGroup parentVisualControl = (ViewGroup) containerLayout.getParent();
        parentVisualControl.findViewById(R.id.valueEditText).setVisibility(colors.size() == 0 ? View.VISIBLE : View.GONE);
        // the chosen colors, ";"-joined as the filter stores them
        parentVisualControl.findViewById(R.id.valueEditText).setTag(R.string.value1, TextUtils.join(";", colors));
        if (colors.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) containerLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int color : colors
            ) {
                AppCompatImageView img = (AppCompatImageView) inflater.inflate(R.layout.item_statistics_filter_item_color_image, null);
                GUIUtils.setImageColor(img, color);
                containerLayout.addView(img);
            }
        }
    }

}
