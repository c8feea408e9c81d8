/*
 * Immutable holder of an object type, object id and comment, set once in the constructor and not
 * exposed by this class.
 */
package guru.gnom_dev.entities_pack;

public class LogEntity {
    private final String objectType;
    private final String objectId;
    private final String comment;

    public LogEntity(String objectType, String objectId, String comment) {
        this.objectType = objectType;
        this.objectId = objectId;
        this.comment = comment;
    }
}
