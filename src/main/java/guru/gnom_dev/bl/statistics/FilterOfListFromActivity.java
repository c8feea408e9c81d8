package guru.gnom_dev.bl.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.StatisticsEditActivity2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Произвольный фильтр по списку, по нажатию на поле открывается activity,
 * на вход ей отдаем выбранные значения, она возвращает выбранный список.
 */
public  abstract class FilterOfListFromActivity<T extends IEntity> extends FilterWhichContaines {

    /**
     * Конструктор
     * @param idFilter идентификатор фильтра
     * @param imgRes иконка для фильтра
     */
    public FilterOfListFromActivity(String idFilter, int imgRes) {
        super(idFilter, INPUT_TYPE_LIST, imgRes);
        //одно условие на фильтр, несколько значений выбираются внутри него
        setUseMultipleCondition(false);
    }

    @Override
    protected void fillItemWithValue(ViewGroup filterItemLayout, JSONObject objFilterCondition) {
        String ids = objFilterCondition.optString("t", ""); //ID разделены ";"
        TextView sEditView = filterItemLayout.findViewById(R.id.valueEditText);
        // Only entities found for the stored ids are shown, so unknown ids drop out of both the
        // text and the tag.
        List<T> entities = getListByIds(ids);

        //показываем заголовки как список через запятую
        List<String> selectedIds = new ArrayList<>();       //список ИД выбранных записей
        String str = TextUtilsExt.join(entities, ", ", ent -> {
            //формируем список ИД выделенных
            selectedIds.add(ent.getId());
            // the name as the chooser's result shows it (a service's getTitle is "id:name")
            return ent.toString();
        });
        sEditView.setText(str);
        // Here the tag holds a List of ids. After a selection in the activity it holds the
        // ";"-joined id string instead.
        sEditView.setTag(R.string.value1, selectedIds);

        //по нажатию открывается activity для выбора
        sEditView.setOnClickListener(v -> {
            Object tag = sEditView.getTag(R.string.value1);
            showSelectEntitiesActivity(tag instanceof String ? getListByIds((String) tag) : entities, sEditView);
        });
    }

    /**
     * Метод должен вернуть коллекцию сущностей по их ID
     * @param ids ID, разделенные ";"
     * @return коллекцию сущностей, которые и будут показаны на экране
     */
    protected abstract List<T> getListByIds(String ids);

    /**
     * The view's context must be StatisticsEditActivity2, which owns the result launcher; any
     * other context fails the cast.
     */
    private void showSelectEntitiesActivity(List<T> selectedServices, TextView control) {
        //вызываем запуск новой активити, данные от которой нужно будет перехватить при обратном вызове
        StatisticsEditActivity2 activity = (StatisticsEditActivity2) control.getContext();
        activity.launchIntent(
                getIntentToSelectEntities(control.getContext(), selectedServices),
                result -> {
                    // A cancelled or failed result leaves the text and the tag unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        //1) выберем все наименования через ИЛИ
                        control.setText(getTextToShowAfterSelect(activity, result.getData()));
                        //2) выберем все ИД, которые были выбраны
                        control.setTag(R.string.value1, getResultIdsAfterSelect(result.getData()));
                    }
                }
        );
    }

    /**
     * Builds the display text for the chosen entities from the activity's result intent.
     */
    protected abstract String getTextToShowAfterSelect(Context ctx, Intent data);

    /**
     * Must return the chosen ids in the same ";"-joined form that getListByIds accepts.
     */
    protected abstract String getResultIdsAfterSelect(Intent data);

    /**
     * Builds the chooser intent and passes it the current selection.
     */
    protected abstract Intent getIntentToSelectEntities(Context context, List<T> selectedEntities);
}
