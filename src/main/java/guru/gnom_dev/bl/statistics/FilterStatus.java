/*
 * Status filter offering a fixed two-entry list with localized labels and allowing only one choice
 * in the dialog.
 */
package guru.gnom_dev.bl.statistics;

import guru.gnom_dev.R;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.PlainListEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Фильтр по статусам событий
 */
public class FilterStatus extends FilterOfPlainListEntities {

    public FilterStatus() {
        super(STATISTICS_FILTER_ID_EVENT_STATUS, R.drawable.check_mark);
        setCanSelectMultiple(false);//только одиночный выбор
        setUseMultipleCondition(false);//при добавлении фильтра одного условия достаточно
    }

    @Override
    protected List<IEntity> getAllEntities() {
        // A new list is built on each call, which matters because the base class removes unmatched
        // entries from the returned list while resolving saved ids.
        List<IEntity> ents = new ArrayList<>();
        PlainListEntityBase ent = new PlainListEntity(DBTools.getContext().getString(R.string.event_happened_text));
        ent.id = 1000;
        ents.add(ent);
        ent = new PlainListEntity(DBTools.getContext().getString(R.string.event_canceled_text));
        ent.id = 10;
        ents.add(ent);
        return new ArrayList<>(ents);
    }

}
