/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveApi {
    PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    DriveFolder getRootFolder(GoogleApiClient client);

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }
}
