/*
 * Describes an error reported to the user, with name serving as the title, a message, an id, a
 * creation time and a TYPE_* kind.
 */
package guru.gnom_dev.entities_pack;

public class UserErrorEntity extends IEntity{

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PERMISSION = 1;
    public String name;
    public String message;
    public String id;
    public long created;
    public long type;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T entity) {
        // Delegates to equals, so full and plain comparison give the same answer.
        return this.equals(entity);
    }

    public UserErrorEntity(String name, String message, int type) {
        this.name = name;
        this.message = message;
        // Creation time is stamped here; the id stays null.
        this.created = System.currentTimeMillis();
        this.type = type;
    }

    public UserErrorEntity() {
    }
}
