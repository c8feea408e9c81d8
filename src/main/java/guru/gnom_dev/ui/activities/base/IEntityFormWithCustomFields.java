/*
 * Entity form that also accepts custom field values set by name.
 */
package guru.gnom_dev.ui.activities.base;

public interface IEntityFormWithCustomFields extends IEntityForm {
    void setCustomFieldValue(String name, String value);
}
