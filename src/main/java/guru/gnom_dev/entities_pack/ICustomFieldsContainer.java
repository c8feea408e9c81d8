/*
 * Contract for entities with custom fields: their definitions, values keyed by integer, a
 * persisted string form, and setting a value by field name.
 */
package guru.gnom_dev.entities_pack;

import java.util.List;
import java.util.Map;

public interface ICustomFieldsContainer {
    List<CustomFieldEntity> getCustomFields();

    String getId();
    Map<Integer, CustomFieldValueEntity> getCustomFieldsValues();
    String getCustomValuesPersisted();

    public void setCustomFieldValue(String name, String value);
}
