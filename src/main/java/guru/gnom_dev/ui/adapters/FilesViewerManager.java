/*
 * Holds one shared DriveServiceHelper and a ready-directory flag behind a static instance that is
 * created lazily.
 */
package guru.gnom_dev.ui.adapters;

import guru.gnom_dev.network.DriveServiceHelper;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

public class FilesViewerManager {
    private static FilesViewerManager instance;
    private DriveServiceHelper mDriveServiceHelper;
    private GnomActivityBase parentActivity;
    private boolean isReadyDir = false;

    public FilesViewerManager(GnomActivityBase parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Synchronized so concurrent callers share one instance; after the first call the activity
     * argument is ignored.
     */
    public static synchronized FilesViewerManager getInstance(GnomActivityBase parentActivity) {
        if (instance == null) {
            instance = new FilesViewerManager(parentActivity);
        }
        return instance;
    }

    public void setDriveServiceHelper(DriveServiceHelper driveServiceHelper) {
        mDriveServiceHelper = driveServiceHelper;
    }

    public DriveServiceHelper getDriveServiceHelper() {
        return mDriveServiceHelper;
    }

    public void setIsReadyDir(boolean ready) {
        isReadyDir = ready;
    }

    public boolean isReadyDir() {
        return isReadyDir;
    }

    /**
     * Resets the state and drops the static instance, so the next getInstance builds a fresh one
     * with no helper.
     */
    public void dispose() {
        isReadyDir = false;
        mDriveServiceHelper = null;
        instance = null;
        parentActivity = null;
    }
}
