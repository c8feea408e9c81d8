/*
 * Service filter: the field opens the service chooser seeded with the current services, and the
 * returned "selectedJSON" extra becomes titles joined by a localized "or" for display plus a
 * ";"-joined id string for storage.
 */
package guru.gnom_dev.bl.statistics;

import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.db.ServiceDA;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.ChooseServiceListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Фильтр по Услугам
 */
public class FilterServices extends FilterOfListFromActivity<ServiceSynchEntity> {

    public FilterServices() {
        super(STATISTICS_FILTER_ID_EVENT_SERVICE, R.drawable.wrench);
    }

    @Override
    protected List<ServiceSynchEntity> getListByIds(String ids) {
        // The same lookup, with the same false flag, resolves services after selection, so saved
        // and newly chosen ids load alike.
        String[] idLst = TextUtilsExt.split(ids, ";");
        return ServiceDA.getInstance().getServiceList(idLst, false);
    }

    @Override
    protected String getTextToShowAfterSelect(Context ctx, Intent data) {
        String idsJson = data.getStringExtra("selectedJSON");
        String[] selectedServices = ServiceServices.getJsonAsIdArray(idsJson);
        List<ServiceSynchEntity> services = ServiceDA.getInstance().getServiceList(selectedServices, false);
        String title = TextUtilsExt.join(services, " " + ctx.getString(R.string.or) + " ", ent -> ent.title);
        // Long selections are cut to 200 characters so the field text stays bounded.
        return TextUtilsExt.cutToLength(title, 200);
    }

    @Override
    protected String getResultIdsAfterSelect(Intent data) {
        String idsJson = data.getStringExtra("selectedJSON");
        String[] ids = ServiceServices.getJsonAsIdArray(idsJson);
        // Example: chosen ids 3 and 7 give "3;7", the format getListByIds splits.
        return TextUtilsExt.join(ids, ";");
    }

    @Override
    protected Intent getIntentToSelectEntities(Context context, List<ServiceSynchEntity> selectedEntities) {
        Intent intent = new Intent(context, ChooseServiceListActivity.class);
        intent.putExtra("selectedJSON", ServiceServices.getListAsJson(selectedEntities).toString());
        intent.putExtra("showAll", 1);
        intent.putExtra("suppressCount", 1);//в фильтрах не надо выводить кол-во услуг в правой части экрана
        return intent;
    }

}
