/*
 * Describes one UI hint and records whether it has been shown, using ExtendedPreferences under the
 * hint's key. A hint counts as shown once the stored count reaches HintServices.HINT_MAX_SHOWS.
 * setShown writes either that maximum or 0 and copies the value into isOn. The key also serves as
 * the entity id, and the title is a string resource looked up through the DBTools context.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.bl.HintServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.ExtendedPreferences;

public class HintEntity extends IEntity {
    public int id;
    public int categoryId;
    public String key;
    public int descriptionResource;
    public int iconResource;
    public int margin;
    public boolean isOn;

    public HintEntity(int id, int categoryId, String key, int descriptionResource, int iconResource, int margin) {
        this.id = id;
        this.categoryId = categoryId;
        this.key = key;
        this.descriptionResource = descriptionResource;
        this.iconResource = iconResource;
        this.margin = margin;
    }

    public boolean isShown() {
        // A missing key reads as 0. For example, with a maximum of 3, stored counts 0 to 2 mean
        // not shown and 3 or more mean shown.
        return ExtendedPreferences.getInt(this.key, 0) >= HintServices.HINT_MAX_SHOWS;
    }

    public void setShown(boolean value) {
        // Writing 0 lets the hint show again. isShown reads only the stored preference and never
        // the isOn field.
        ExtendedPreferences.setInt(this.key, value ? HintServices.HINT_MAX_SHOWS : 0);
        this.isOn = value;
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getTitle() {
        return DBTools.getContext().getString(descriptionResource);
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T entity) {
        return this.equals(entity);
    }
}
