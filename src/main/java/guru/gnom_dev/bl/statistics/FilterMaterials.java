/*
 * Goods or materials filter: tapping the field opens the material chooser with the current
 * selection, and its "selectedJSON" result is turned into display names and a ";"-joined id
 * string. The kind value decides the filter id, the icon and which records are loaded.
 */
package guru.gnom_dev.bl.statistics;

import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.ChooseMaterialListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Фильтр по Товарам/Материалам
 */
public class FilterMaterials extends FilterOfListFromActivity<MaterialSynchEntity> {

    //Тип фильтра: 1 - товары, иначе материалы
    private final int kind;

    /**
     * A kind of 1 gives the goods id and icon; any other value gives the materials ones.
     */
    public FilterMaterials(int kind) {
        super(kind == 1 ? STATISTICS_FILTER_ID_EVENT_GOODS : STATISTICS_FILTER_ID_EVENT_MATERIALS,
                kind == 1 ? R.drawable.products : R.drawable.vector_soap);
        this.kind = kind;
    }

    @Override
    protected List<MaterialSynchEntity> getListByIds(String ids) {
        // Turns the stored ";"-joined ids, for example "4;9", into records of this kind.
        return MaterialDA.getInstance().getMaterialsList(kind, TextUtilsExt.split(ids, ";"));
    }

    @Override
    protected String getTextToShowAfterSelect(Context ctx, Intent data) {
        String idsJson = data.getStringExtra("selectedJSON");
        String[] selectedIds = ServiceServices.getJsonAsIdArray(idsJson);
        List<MaterialSynchEntity> mats = MaterialDA.getInstance().getMaterialsList(kind, selectedIds);
        // Names are joined with the localized "or" word and cut to 200 characters for display.
        String title = TextUtilsExt.join(mats, " " + ctx.getString(R.string.or) + " ", ent -> ent.name);
        return TextUtilsExt.cutToLength(title, 200);
    }

    @Override
    protected String getResultIdsAfterSelect(Intent data) {
        String idsJson = data.getStringExtra("selectedJSON");
        String[] ids = ServiceServices.getJsonAsIdArray(idsJson);
        // Example: chosen ids 4 and 9 become "4;9", the same form getListByIds reads back.
        return TextUtilsExt.join(ids, ";");
    }

    @Override
    protected Intent getIntentToSelectEntities(Context context, List<MaterialSynchEntity> selectedEntities) {
        Intent intent = new Intent(context, ChooseMaterialListActivity.class);
        // The current selection goes out in the same extra the chooser's result is read from.
        intent.putExtra("selectedJSON", MaterialServices.getListAsJson(selectedEntities).toString());
        intent.putExtra("kind", kind);
        intent.putExtra("suppressCount", 1);//в фильтрах не надо выводить кол-во в правой части экрана
        return intent;
    }
}
