/*
 * Variant of the booking helper for one notification: attachments come straight from the current
 * entity, the save passes false as its final flag, and the saved list is written back to the
 * stored notification.
 */
package guru.gnom_dev.ui.adapters;

import androidx.core.util.Pair;

import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

import java.util.List;

public class FileViewerHelperForMessage extends FileViewerHelperForBookingMessages {
    private NotificationEntity notification;

    public FileViewerHelperForMessage(GnomActivityBase parentActivity) {
        super(parentActivity);
        canRebuildAttachements(parentActivity);
        setDriveSubFolder(SUBFOLDER_MESSAGES);
    }

    @Override
    protected List<Pair<String, String>> getAttachmentsList() {
        return getCurrentEntity().getAttachmentsList();
    }

    /**
     * An overload, not an override; only this entry point records the notification that
     * setAttachmentListOnSave writes to.
     */
    public FileViewerHelperForBookingMessages setCurrentEntity(NotificationEntity currentEntity) {
        super.setCurrentEntity(currentEntity);
        notification = currentEntity;
        return this;
    }

    @Override
    public boolean saveImagesChanges() {
        return saveImagesChanges(ExportUtils.getPathToMessageFiles(getParentActivity()), getSpecificFolder(), false);
    }

    @Override
    protected void setAttachmentListOnSave(List<Pair<String, String>> files) {
        notification.setAttachmentsList(files);
    }
}
