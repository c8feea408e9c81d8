package guru.gnom_dev.bl.statistics;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Произвольный фильтр по списку, который выбирается из диалогового окна; выбранные ID
 * хранятся в TAG поля ввода
 */
public abstract class FilterOfPlainListEntities extends FilterWhichContaines {

    private boolean canSelectMultiple = true;   //признак того, что можно выбирать несколько записей, можно изменять

    /**
     * Конструктор
     * @param idFilter идентификатор фильтра
     * @param imgRes иконка для фильтра
     */
    public FilterOfPlainListEntities(String idFilter, int imgRes) {
        super(idFilter, INPUT_TYPE_LIST, imgRes);
        //одно условие на фильтр, несколько значений выбираются внутри него
        setUseMultipleCondition(false);
    }

    /**
     * When false, setMultiple is never called on the dialog, so the current selection is not
     * passed to it.
     */
    protected void setCanSelectMultiple(boolean canSelectMultiple) {
        this.canSelectMultiple = canSelectMultiple;
    }

    @Override
    protected void fillItemWithValue(ViewGroup filterItemLayout, JSONObject objFilterCondition) {
        String ids = objFilterCondition.optString("t", "");//уже выбранные ID, разделены ";"

        TextView sEditView = filterItemLayout.findViewById(R.id.valueEditText);
        // Entities missing from getAllEntities are dropped, so stale ids vanish from both the text
        // and the tag.
        List<IEntity> arr = getListByIds(ids);

        //показываем заголовки как список через запятую
        List<String> selectedIds = new ArrayList<>();       //список ИД выбранных записей
        String str = TextUtilsExt.join(arr, ", ", ent -> {
            //формируем список ИД выделенных
            selectedIds.add(ent.getId());
            return ent.getTitle();
        });
        sEditView.setText(str);
        sEditView.setTag(R.string.value1, selectedIds);

        //по нажатию вызывается диалог для выбора
        sEditView.setOnClickListener(v -> showSelectEntitiesDialog(getAllEntities(), sEditView));
    }

    private List<IEntity> getListByIds(String ids) {
        List<IEntity> ents = getAllEntities();
        // Ids are wrapped in ";" so that matching is by whole id. For example "1000;10" becomes
        // ";1000;10;", which contains ";10;" but not ";100;".
        String idsFull = ";" + ids + ";";
        //оставляем те сущности, которые участвуют в ID - они по умолчанию будут и выбранными
        for (int i = ents.size() - 1; i >= 0; i--) {
            IEntity ent = ents.get(i);
            if (!idsFull.contains(";" + ent.getId() + ";")) {
                // Walking backwards keeps the indexes valid while removing. getAllEntities must
                // return a mutable list.
                ents.remove(i);
            }
        }
        return ents;
    }

    /**
     * Must return a fresh, mutable list on every call, because getListByIds removes items from it.
     */
    protected abstract List<IEntity> getAllEntities();

    private <T extends IEntity> void showSelectEntitiesDialog(List<T> allEntities, TextView control) {
        List<Boolean> selected = new ArrayList<>();
        // The tag must already hold a List<String>, as set by fillItemWithValue or an earlier
        // dialog result; otherwise the cast or indexOf fails.
        List<String> selIds = (List<String>) control.getTag(R.string.value1);
        for (T ent: allEntities) {
            // Flags line up by index with allEntities.
            selected.add(selIds.indexOf(ent.getId()) != -1);
        }
        Context ctx = control.getContext();
        CustomAlertDialog<T> dialog = new CustomAlertDialog<>();
        dialog.setUp((Activity)ctx, allEntities, (entity, itemView) -> {
            if (entity instanceof PlainListEntityBase) {
                PlainListEntityBase item = (PlainListEntityBase) entity;
                TextView tv = itemView.findViewById(R.id.titleTextView);
                tv.setText(item.getTitle());
                // Color 0 means no color: theme text and background with the black check icon. A
                // set color fills the row background and uses green text and the other check icon.
                tv.setTextColor(ContextCompat.getColor(ctx, item.getColor() == 0 ?
                        GUIUtils.getThemeColor(ctx, R.attr.fore_color_new) :
                        R.color.btn_green_txt));
                itemView.setBackgroundColor(item.getColor() == 0 ?
                        ContextCompat.getColor(ctx, GUIUtils.getThemeColor(ctx, R.attr.background_main)) :
                        item.getColor());
                ImageView img = itemView.findViewById(R.id.valueOnCheckBox);
                img.setImageDrawable(ContextCompat.getDrawable(ctx, item.getColor() == 0 ? R.drawable.icon_check_black : R.drawable.icon_check));
            } else if (entity instanceof MaterialSynchEntity) {
                MaterialSynchEntity item = (MaterialSynchEntity) entity;
                TextView title = itemView.findViewById(R.id.titleTextView);
                title.setText(item.name);
                ImageView img = itemView.findViewById(R.id.valueOnCheckBox);
                img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icon_check_black));
            }
        }, results -> {
            //получение списка результатов в конце
            StringBuilder resultTitles = new StringBuilder();
            List<String> resultIds = new ArrayList<>(); //список выбранных ID
            String delimiter = " " + control.getContext().getString(R.string.or) + " ";//" или "
            for (int i = 0; i < results.size(); i++) {
                // Titles come from toString(), not getTitle(), so they may differ from the text
                // shown at first.
                resultTitles.append(((IEntity) results.get(i)).toString()).append(delimiter);
                resultIds.add(((IEntity) results.get(i)).getId());
            }
            //текст поля служит для показа, а TAG - для хранения ID, которые были выбраны
            control.setText(resultTitles.length() == 0 ? "": resultTitles.substring(0, resultTitles.length() - delimiter.length()));
            control.setTag(R.string.value1, resultIds);
        });
        if (canSelectMultiple) dialog.setMultiple(selected);
        dialog.show();
    }
}
