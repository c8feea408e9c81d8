/*
 * Plain-list filter whose selectable entries are all event headers.
 */
package guru.gnom_dev.bl.statistics;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.IEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Фильтр по заголовкам событий
 */
public class FilterHeader extends FilterOfPlainListEntities {

    public FilterHeader() {
        super(STATISTICS_FILTER_ID_EVENT_HEADER, R.drawable.vector_text);
    }


    @Override
    protected List<IEntity> getAllEntities() {
        // Copied into a new List<IEntity> because List<EventHeader> cannot be returned as that
        // type; the base class also removes items from the returned list.
        List<EventHeader> lst = EventHeader.getAll();
        return new ArrayList<>(lst);
    }

}
