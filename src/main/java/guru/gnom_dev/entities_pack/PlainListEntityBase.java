/*
 * Base for simple titled, colored list entries; equals compares id, color, position and title, and
 * equalsFull reuses it.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

public abstract class PlainListEntityBase extends IEntity implements IColoredEntity {

    /**
     * Stays -1 until assigned; getId uses it only when uid is null.
     */
    public int id = -1;
    public String uid;
    public int position;		// sort order
    private String title;
    private int color;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlainListEntityBase) {
            PlainListEntityBase other = (PlainListEntityBase) obj;
            // uid is not part of equality, so entries with the same id, color, position and title
            // are equal whatever their uid.
            return id == other.id
                    && getColor() == other.getColor()
                    && position == other.position
                    && TextUtils.equals(getTitle(), other.getTitle())
                    ;
        }

        return false;
    }

    public String toString()
    {
        return getTitle();
    }

    public String getTitle() {
        // A null title is replaced by "" and stored, so getTitle and toString never return null.
        if (title == null)
            title = "";
        return title;
    }

    @Override
    public String getId() {
        // uid takes priority: uid "a1" gives "a1", while no uid and id 7 gives "7".
        return  uid == null ? id + "" : uid;
    }

    public String getSubtitle() { return ""; }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T other) {
        return equals(other);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
