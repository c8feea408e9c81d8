/*
 * Stand-in for the old Google Drive Android API (com.google.android.gms:play-services-drive),
 * which no registry serves; not the real library. Google Drive is a host service that this
 * machine does not have: every Drive call answers with a failed status, and nothing is stored.
 */
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in only (the real library has no such class): the answers of a Drive that
 * is not there. Each call gives a result whose status is API_NOT_CONNECTED and which holds no
 * data; callbacks get it on the main thread, as the real API delivers them.
 */
final class UnavailableDrive {
    static final Status NOT_AVAILABLE = new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Drive is not available on this device");

    private UnavailableDrive() {
    }

    static final class Answer implements DriveApi.MetadataBufferResult, DriveApi.DriveContentsResult,
            DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult, DriveResource.MetadataResult {
        @Override
        public Status getStatus() {
            return NOT_AVAILABLE;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return new MetadataBuffer();
        }

        @Override
        public DriveContents getDriveContents() {
            return null;
        }

        @Override
        public DriveFolder getDriveFolder() {
            return null;
        }

        @Override
        public DriveFile getDriveFile() {
            return null;
        }

        @Override
        public Metadata getMetadata() {
            return null;
        }
    }

    static final class Pending<R extends Result> extends PendingResult<R> {
        private final R result;
        private boolean canceled;

        Pending(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            // Returns at once and ignores the time limit, since the result already exists; the
            // real PendingResult.await blocks the calling thread until the result arrives or the
            // time runs out.
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) callback.onResult(result);
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            // The time and unit are ignored, so no timed-out status is ever delivered, whereas the
            // real PendingResult gives one when the result is late.
            setResultCallback(callback);
        }
    }

    @SuppressWarnings("unchecked")
    static <R extends Result> PendingResult<R> answer() {
        return new Pending<>((R) new Answer());
    }

    static final class Api implements DriveApi {
        @Override
        public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
            return answer();
        }

        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
            return answer();
        }

        @Override
        public DriveFolder getRootFolder(GoogleApiClient client) {
            return new Resource(DriveId.decodeFromString("DriveId:root"));
        }
    }

    static final class Resource implements DriveFile, DriveFolder {
        private final DriveId driveId;

        Resource(DriveId driveId) {
            this.driveId = driveId;
        }

        @Override
        public DriveId getDriveId() {
            return driveId;
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client) {
            return new Pending<>(NOT_AVAILABLE);
        }

        @Override
        public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
            return answer();
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
            return answer();
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
            return answer();
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
            return answer();
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
            return answer();
        }
    }
}
