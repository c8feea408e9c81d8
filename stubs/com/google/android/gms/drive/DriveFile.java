/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 268435456;
    int MODE_WRITE_ONLY = 536870912;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
