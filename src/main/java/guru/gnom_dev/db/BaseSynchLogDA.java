/*
 * Entity access for synchronized records kept in the log database: getById and a default
 * insertOrUpdate like BaseSynchDA's, with no merge or pack support. Subclasses supply the select
 * query, cursor mapping, storage and cleanUp.
 */
package guru.gnom_dev.db;

import android.database.Cursor;
import android.text.TextUtils;

import guru.gnom_dev.entities_pack.BaseSynchEntity;

import java.util.List;

public abstract class BaseSynchLogDA<T extends BaseSynchEntity> extends BaseLogDA {
    abstract public void insertOrUpdate(final List<T> changedEntityes, final Boolean updated);

    abstract public void cleanUp();

    public abstract Class<T> getEntityClass();

    protected abstract String getSelectQuery();

    public void insertOrUpdate(final List<T> changedEntityes) {
        // The one-argument form always passes false.
        insertOrUpdate(changedEntityes, false);
    }

    protected abstract T getFilledEntity(Cursor cursor);

    public T getById(String value) {
        // An empty or null id returns null without querying. Otherwise the first matching row is
        // mapped, or null when none is found.
        if (TextUtils.isEmpty(value)) return null;
        return runSingleQuery(getSelectQuery() + " where id = ? ", new String[]{value}, this::getFilledEntity);
    }

}
