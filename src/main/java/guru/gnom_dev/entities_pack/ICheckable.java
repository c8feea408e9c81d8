/*
 * Contract for items whose selected state is read and set.
 */
package guru.gnom_dev.entities_pack;

public interface ICheckable {
    boolean getSelected();
    void setSelected(boolean selected);
}
