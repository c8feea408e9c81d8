/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    DriveId getDriveId();

    PendingResult<Status> delete(GoogleApiClient client);

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
