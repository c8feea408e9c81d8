/*
 * Plain record for one notification panel entry; toString joins id, type, entity id, title, text
 * and status with semicolons and leaves out iconId.
 */
package guru.gnom_dev.entities_pack;

public class NotificationPanelEntity {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_ORDER = 3;
    public static final int TYPE_ORDER_AWAITING = 4;

    public int id;
    public int type;
    public String entityId;
    public String title;
    public String text;
    public int status;
    public int iconId;

    @Override
    public String toString() {
        return id + ";" + type + ";" + entityId + ";" + title + ";" + text + ";" + status;
    }
}
