/*
 * Contract for entities whose colour is stored and read as an int.
 */
package guru.gnom_dev.entities_pack;

public interface IColoredEntity {
    void setColor(int color);
    int getColor();
}
