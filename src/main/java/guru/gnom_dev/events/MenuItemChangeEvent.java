/*
 * Event object that carries the position of a changed menu item.
 */
package guru.gnom_dev.events;

public class MenuItemChangeEvent {
    public final int position;

    public MenuItemChangeEvent(int position) {
        this.position = position;
    }
}
