/*
 * Contract for forms that sync their fields with an entity exposed through getCurrentEntity.
 */
package guru.gnom_dev.ui.activities.base;

import guru.gnom_dev.entities_pack.IEntity;

public interface IEntityForm {
    void formToEntity();

    void entityToForm();

    IEntity getCurrentEntity();
}
