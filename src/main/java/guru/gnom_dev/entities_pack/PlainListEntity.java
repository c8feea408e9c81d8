/*
 * Concrete list entry built from a title and an optional color, which defaults to 0.
 */
package guru.gnom_dev.entities_pack;

public class PlainListEntity extends PlainListEntityBase {

    public PlainListEntity(String title) {
        this(title, 0);
    }

    public PlainListEntity(String title, int color) {
        setTitle(title);
        setColor(color);
    }

}
