/*
 * Holds one push message: its type, note id, texts, the activity and id it targets, and the
 * result-post and action-title data. getId gives the numeric id as text, getTitle returns the
 * message, and equalsFull delegates to equals. toString lists every field, with string values
 * quoted, for logging.
 */
package guru.gnom_dev.entities_pack;

public class PushEntity extends IEntity {

    public long id;
    public int type;
    public int noteId;
    public String message;
    public String description;
    public String targetActivity;
    public String targetId;
    public String resultPost;
    public String actionTitle;

    public PushEntity() {}

    public @Override String getId() {
        return id + "";
    }

    @Override
    public String getTitle() {
        return message;
    }

    @Override
    public <T extends IEntity> boolean equalsFull(T other) {
        return this.equals(other);
    }

    @Override
    public String toString() {
        return "PushEntity{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", noteId=" + noteId +
                ", message='" + message + '\'' +
                ", description='" + description + '\'' +
                ", targetActivity='" + targetActivity + '\'' +
                ", targetId='" + targetId + '\'' +
                ", resultPost='" + resultPost + '\'' +
                ", actionTitle='" + actionTitle + '\'' +
                '}';
    }
}
