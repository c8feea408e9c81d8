/*
 * Contract for entities whose attachments are lists of string pairs, with operations to replace,
 * refresh and assign an id by origin.
 */
package guru.gnom_dev.entities_pack;

import androidx.core.util.Pair;

import java.util.List;

public interface IEntityWithAttachments {
    String getId();
    List<Pair<String, String>> getAttachmentsList();
    void setAttachmentsList(List<Pair<String, String>> list);
    void updateAttachments();
    void setAttachmentDriveId(String origin, String id);
}
