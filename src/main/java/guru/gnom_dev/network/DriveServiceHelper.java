/*
 * Wraps a Google Drive REST client so that image uploads, downloads, folder lookups and sharing
 * changes run off the calling thread. Most public methods hand a lambda to one single-thread
 * executor through Tasks.call, so their Drive calls run one at a time in submission order, and
 * each returns a Task for the caller to observe. Several catch UserRecoverableAuthIOException,
 * launch its consent intent from the given Context, and resolve the Task to null or a status
 * string instead of failing. Images go up through createFile into a folder whose ID comes from
 * getFolderId or findOrCreateSubFolder. They come back through readFile, which falls back to a
 * lookup by name when the ID is empty or gets a 404.
 */
package guru.gnom_dev.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.FileChangeStackDA;
import guru.gnom_dev.misc.ImageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Triple;

import rx.functions.Action1;

/**
 * A utility for performing read/write operations on Drive files via the REST API and opening a
 * file picker UI via Storage Access Framework.
 */
public class DriveServiceHelper {
    /**
     * Log tag, also passed as the tracking key to TrackUtils.onAction in readFile.
     */
    private static final String LOG = "GNOM_IMG";
    public static final String DRIVE_ROOT_FOLDER_NAME = "Gnom Guru Images";
    /**
     * Static, so it is shared by every instance: uploads from different helpers, each with its own
     * executor, still never run at the same time.
     */
    private static final Object createLockObject = new Object();
    /**
     * Executor to run network tasks in background
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Every request goes through this client; findOrCreateSubFolder is the only method that tests
     * it for null.
     */
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    // Escapes a value for use inside a quoted Drive query term
    private static String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, O'Neil becomes O\'Neil and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Uploads the local image into the given Drive folder and returns its name and file ID.
     */
    public Task<Pair<String, String>> createFile(final Context context, final String filePath, final String folderId, final String changeId, final Action1<String> addToFailed) {
        if (mExecutor == null) return null;

        // The Pair holds the local file name first and the new Drive file ID second; the Task
        // resolves to null when nothing was uploaded.
        return Tasks.call(mExecutor, () -> {
            // The lock spans the pending check, the upload and the delete, so two uploads of the
            // same change can't both pass hasId before either removes it.
            synchronized (createLockObject) {
                try {
                    // The upload runs only while changeId is still pending in FileChangeStackDA;
                    // otherwise the block falls through to the final return null.
                    boolean hasId = FileChangeStackDA.getInstance().hasId(changeId);
                    if (hasId) {
                        // The callback gets the path before the upload runs, so it fires even when
                        // tryCreateFile then throws or returns null.
                        if (addToFailed != null) {
                            addToFailed.call(filePath);
                        }
                        Pair<String, String> result = tryCreateFile(filePath, folderId);
                        Log.d(LOG, "ImageViewerHelper_createFile3: " + filePath +
                                (result == null ? "null" : result.first + "#" + result.second));
                        // The pending change is removed only when a Drive ID came back; a null
                        // result, as with an empty folderId, leaves it in FileChangeStackDA.
                        if (result != null && !TextUtils.isEmpty(result.second)) {
                            FileChangeStackDA.getInstance().delete(changeId);
                        }

                        Log.d(LOG, hasId + ", ImageViewerHelper_createFile: done, " + filePath);
                        return result;
                    }
                } catch (UserRecoverableAuthIOException ex) {
                    Log.d(LOG, "DriveServiceHelper_UserRecoverableAuthIOException: " + ex.getMessage());
                    context.startActivity(ex.getIntent());
                    return null;
                }
            }

            return null;
        });
    }

    /**
     * Move a file to the Trash.
     */
    public Task<String> removeFile(final String fileId) {
        if (mExecutor == null) return null;

        // Always resolves to null: any exception is only printed, so the result can't tell a
        // successful trash from a failed one.
        return Tasks.call(mExecutor, () -> {
            try {
                // Sending metadata with only trashed set moves the file to the Trash instead of
                // deleting it permanently.
                File file = new File();
                file.setTrashed(true);
                mDriveService.files().update(fileId, file).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        });
    }

    /**
     * Uploads the local file under folderId and returns (local file name, Drive ID), or null when
     * folderId is empty. A missing local file throws before any network call is made.
     */
    private Pair<String, String> tryCreateFile(String filePath, String folderId) throws IOException {
        if (TextUtils.isEmpty(folderId)) {
            Log.d(LOG, "DriveServiceHelper_tryCreateFile: folder is empty, " + filePath);
            return null;
        }
        Log.d(LOG, "DriveServiceHelper_tryCreateFile: " + filePath + " in folder " + folderId);
        java.io.File ioFile = new java.io.File(filePath);
        if (!ioFile.exists()) throw new FileNotFoundException("File" + filePath + " not found");

        String localFilePath = ioFile.getName();
        File file = new File();
        file.setName(localFilePath);
        file.setParents(Collections.singletonList(folderId));

        // The MIME type is fixed to image/jpeg whatever the file's extension is.
        FileContent mediaContent = new FileContent("image/jpeg", ioFile);

        // Only the id field is requested, so the response carries nothing but the new ID.
        File file1 = mDriveService.files().create(file, mediaContent).setFields("id").execute();
        if (file1 == null) throw new IOException("Null result when requesting file creation.");
        String result = file1.getId();
        Log.d(LOG, "DriveServiceHelper_tryCreateFile: result : " + result);
        return new Pair<>(ioFile.getName(), result);
    }

    /**
     * No parent is set, so Drive creates the folder at the root of My Drive. The true flag marks
     * it as newly created, unlike the false that getFolderId returns for a folder it found.
     */
    private Triple<String, String, Boolean> createFolder(String folderName) throws IOException {
        Log.d(LOG, "DriveServiceHelper_createFolder, " + folderName);

        File fileMetadata = new File();
        fileMetadata.setName(folderName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        File rootFolder = mDriveService.files().create(fileMetadata)
                .setFields("id")
                .execute();

        return new Triple<>(rootFolder.getId(), folderName, true);
    }

    /**
     * Searches the whole Drive for a folder with exactly this name and resolves to (id, name,
     * false) for the first match. Only when no page matches and createIfAbsent is set does it
     * create one, resolving to (id, name, true). It resolves to null when the folder is absent and
     * not created, or after an auth prompt.
     */
    public Task<Triple<String, String, Boolean>> getFolderId(final Context context, final String folderName, final boolean createIfAbsent) {
        return Tasks.call(mExecutor, () -> {
            String pageToken = null;
            try {
                do {
                    Log.d(LOG, "DriveServiceHelper_getFolderId, name: " + folderName);

                    FileList result = mDriveService.files().list()
                            .setQ("mimeType='application/vnd.google-apps.folder' and name = '" + escapeQuery(folderName) + "'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    // The loop returns on its first element, so only the first match on the first
                    // non-empty page is used; other folders with the same name are ignored.
                    for (File file : result.getFiles()) {
                        System.out.printf("Found file: %s (%s)\n",
                                file.getName(), file.getId());
                        Log.d(LOG, "DriveServiceHelper_getFolderId, found: " + file.getName() + "::" + file.getId());
                        return new Triple<>(file.getId(), file.getName(), false);
                    }
                    // The next page token is null on the last page, which ends the loop.
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                Log.d(LOG, "DriveServiceHelper_getFolderId, " + folderName + " is absent, creating Folder ? " + createIfAbsent);
                if (createIfAbsent) {
                    return createFolder(folderName);
                }
                return null;
            } catch (UserRecoverableAuthIOException ex) {
                Log.d(LOG, "DriveServiceHelper_getFolderIdInternal_UserRecoverableAuthIOException: " + ex.getMessage());
                context.startActivity(ex.getIntent());
                return null;
            }
        });
    }

    /**
     * Runs on the caller's thread, not on the executor. It lists folders named folderName directly
     * under parent and returns the one whose ID equals preferredId. Otherwise it returns the match
     * seen last across all pages, and only creates a new folder when there is none. For example,
     * with matches A, B, C: preferredId B gives B, preferredId X gives C.
     */
    public Pair<String, String> findOrCreateSubFolder(final Context context, String parent, String preferredId, String folderName) throws IOException {
        try {
            if (mDriveService == null) return null;
            String pageToken = null;
            Pair<String, String> firstItem = null;
            do {
                FileList result = mDriveService.files().list()
                        .setQ("mimeType='application/vnd.google-apps.folder' and name = '" + escapeQuery(folderName) + "' and '" + escapeQuery(parent) + "' in parents")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                for (File file : result.getFiles()) {
                    // An empty preferredId never matches, so the method falls back to the last
                    // listed match.
                    if (!TextUtils.isEmpty(preferredId) && TextUtils.equals(preferredId, file.getId()))
                        return new Pair<>(file.getId(), file.getName());

                    // Overwritten on every match, so after the loop this holds the last folder
                    // listed, not the first.
                    firstItem = new Pair<>(file.getId(), file.getName());
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            if (firstItem != null) return firstItem;
            return createSubFolder(parent, folderName);
        } catch (UserRecoverableAuthIOException ex) {
            // After the auth prompt the method returns null; other IOExceptions reach the caller
            // through the throws clause.
            context.startActivity(ex.getIntent());
        }
        return null;
    }

    /**
     * Asks for both id and name, so the returned Pair is filled from the server's reply.
     */
    private Pair<String, String> createSubFolder(final String parent, String folderName) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(folderName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        fileMetadata.setParents(Collections.singletonList(parent));

        File folder = mDriveService.files().create(fileMetadata)
                .setFields("id, name")
                .execute();

        return new Pair<>(folder.getId(), folder.getName());
    }

    /**
     * Makes one list call and returns the emailAddress of each permission in that response, in
     * order. A permission that has no email address adds a null entry.
     */
    public List<String> getFolderPermittedAccountsInternal(String folderId) throws IOException {
        PermissionList result = mDriveService.permissions().list(folderId)
                .setFields("nextPageToken, permissions(id, emailAddress)")
                .execute();
        List<String> accounts = new ArrayList<>();
        for (Permission p : result.getPermissions()) {
            accounts.add(p.getEmailAddress());
        }

        return accounts;
    }

    /**
     * Returns the permission ID whose email equals this one exactly (case-sensitive) in a single
     * list call, or null when none matches.
     */
    public String getFolderPermittedAccountId(String folderId, String email) throws IOException {
        PermissionList result = mDriveService.permissions().list(folderId)
                .setFields("nextPageToken, permissions(id, emailAddress)")
                .execute();
        for (Permission p : result.getPermissions()) {
            if (TextUtils.equals(email, p.getEmailAddress())) return p.getId();
        }

        return null;
    }

    /**
     * Runs getFolderPermittedAccountsInternal on the executor; after an auth prompt it resolves to
     * null, and other IOExceptions fail the Task.
     */
    public Task<List<String>> getFolderPermittedAccounts(final Context context, String folderId) {
        return Tasks.call(mExecutor, () -> {
            try {
                return getFolderPermittedAccountsInternal(folderId);
            } catch (UserRecoverableAuthIOException ex) {
                Log.d(LOG, "DriveServiceHelper_getFolderIdInternal_UserRecoverableAuthIOException: " + ex.getMessage());
                context.startActivity(ex.getIntent());
                return null;
            }
        });
    }

    /**
     * target true grants role to the email and false revokes its permission. The result is a
     * status string. Every email in the list is processed, and "not found" is returned when any
     * revoke found no matching permission.
     */
    public Task<String> setFolderPermission(final Context context, String folderId, List<String> emails, String role, boolean target) {
        return Tasks.call(mExecutor, () -> {
            String status = "ok";
            try {
                // Both guards return before any Drive call is made.
                if (TextUtils.isEmpty(folderId)) return "no target folder";
                if (emails == null || emails.size() == 0) return "empty parameters";

                for (String email : emails) {
                    Permission userPermission = new Permission()
                            .setType("user")
                            .setRole(role)
                            .setEmailAddress(email);
                    // Granting creates a new permission for each email. Revoking first looks the
                    // permission ID up, which costs one extra list call per email, and then
                    // deletes it.
                    if (target) {
                        mDriveService.permissions().create(folderId, userPermission)
                                .setFields("id")
                                .execute();
                    } else {
                        String id = getFolderPermittedAccountId(folderId, email);
                        if (!TextUtils.isEmpty(id)) {
                            mDriveService.permissions().delete(folderId, id).execute();
                        } else {
                            // Once set, "not found" stays the status even if later emails are
                            // revoked successfully.
                            status = "not found";
                        }
                    }
                }
            } catch (UserRecoverableAuthIOException ex) {
                Log.d(LOG, "DriveServiceHelper_getFolderIdInternal_UserRecoverableAuthIOException: " + ex.getMessage());
                context.startActivity(ex.getIntent());
                return "Auth exception";
            }

            return status;
        });
    }

    /**
     * Collects every folder in the Drive across all pages as (id, name), giving an empty list when
     * there are none. It has no auth catch, so an auth error fails the Task instead of prompting.
     */
    public Task<List<Pair<String, String>>> getAllFolders() {
        return Tasks.call(mExecutor, () -> {
            List<Pair<String, String>> folders = new ArrayList<>();
            String pageToken = null;
            do {

                Log.d(LOG, "DriveServiceHelper_getAllFolders");
                FileList result = mDriveService.files().list()
                        .setQ("mimeType='application/vnd.google-apps.folder'")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken)
                        .execute();
                for (File file : result.getFiles()) {
                    System.out.printf("Found file: %s (%s)\n",
                            file.getName(), file.getId());
                    Log.d(LOG, "DriveServiceHelper_getFolderId, found: " + file.getName() + "::" + file.getId());
                    folders.add(new Pair<String, String>(file.getId(), file.getName()));
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);

            Log.d(LOG, "DriveServiceHelper_getAllFolders, found" + folders.size() + " folders");
            return folders;
        });
    }


    /**
     * Finds the name by scanning folder pages and comparing IDs until one matches, costing one
     * list call per page before the hit. It resolves to null when no folder has the ID, after an
     * auth prompt, or on a 400 response.
     */
    public Task<String> getFolderName(final Context context, final String folderId) {
        if (mExecutor == null) return null;

        return Tasks.call(mExecutor, () -> {
            String pageToken = null;
            try {
                do {
                    Log.d(LOG, "DriveServiceHelper_getFolderName, id: " + folderId);

                    FileList result = mDriveService.files().list()
                            .setQ("mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    for (File file : result.getFiles()) {
                        Log.d(LOG, "DriveServiceHelper_getFolderName: " + file.getName() + "::" + file.getId());
                        if (TextUtils.equals(file.getId(), folderId)) {
                            Log.d(LOG, "DriveServiceHelper_getFolderName, found: " + file.getName() + "::" + file.getId());
                            return file.getName();
                        }
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
            } catch (UserRecoverableAuthIOException ex) {
                Log.d(LOG, "DriveServiceHelper_getFolderNameException: " + ex.getMessage());
                context.startActivity(ex.getIntent());
            } catch (GoogleJsonResponseException ex) {
                Log.d(LOG, "DriveServiceHelper_GoogleJsonResponseException: " + ex.getMessage() + ex.getDetails());
                ex.printStackTrace();
                if (ex.getStatusCode() == 400) return null;

                // An exception thrown from a catch block is not caught by the sibling catch
                // (Exception) below, so every other JSON error status fails the Task.
                throw ex;
            } catch (Exception ex) {
                // Any other failure, including a plain IOException, is only printed, and the
                // method falls through to return null.
                ex.printStackTrace();
            }

            Log.d(LOG, "DriveServiceHelper_getFolderName, " + folderId + " is absent");
            return null;
        });
    }

    /**
     * Downloads the file into the local folder and returns its name, its ID and an error code.
     */
    public Task<String[]> readFile(final String fileName, final String fileId, final String folder) {
        if (mExecutor == null) return null;

        // The array is {fileName, id, null} on success, {null, null, HTTP status} on an HTTP
        // failure, and {null, null, "-1"} for any other exception.
        return Tasks.call(mExecutor, () -> {
            try {
                String id = fileId;

                // getFileId hands back the empty ID unchanged when no file has this name, so the
                // download below then fails.
                if (TextUtils.isEmpty(fileId)) {
                    id = getFileId(fileName, fileId);
                }

                try {
                    return tryLoadByFileId(fileName, folder, id);
                } catch (final HttpResponseException responseEx) {
                    if (responseEx.getStatusCode() == 404) {
                        // On 404 the ID is looked up by name again, with "" as the fallback; if
                        // nothing is found, the retry throws into the outer catches.
                        id = getFileId(fileName, "");
                        return tryLoadByFileId(fileName, folder, id);
                    } else {
                        TrackUtils.onAction(LOG, "Failed to read file from Google Drive: " + fileName, responseEx);
                        return new String[]{null, null, String.valueOf(responseEx.getStatusCode())};
                    }
                }
            } catch (GoogleJsonResponseException gex) {
                // 404s are returned without being reported; other statuses are also saved through
                // ErrorServices, which only this branch does.
                if (gex.getStatusCode() != 404) {
                    ErrorServices.save(gex);
                    TrackUtils.onAction(LOG, "Failed to read file from Google Drive: " + fileName, gex);
                }

                return new String[]{null, null, String.valueOf(gex.getStatusCode())};
            } catch (HttpResponseException hex) {
                if (hex.getStatusCode() != 404) {
                    TrackUtils.onAction(LOG, "Failed to read file from Google Drive: " + fileName, hex);
                }

                return new String[]{null, null, String.valueOf(hex.getStatusCode())};
            } catch (Exception ex) {
                Log.d(LOG, "DriveServiceHelper_readFile exception " + ex.getMessage());
                TrackUtils.onAction(this, "ReadFileError", ex);
            }

            return new String[]{null, null, "-1"};
        });
    }

    /**
     * Returns the ID of the first non-folder file with this exact name from one list call. When
     * none is found it returns the fileId argument unchanged.
     */
    private String getFileId(String fileName, String fileId) throws IOException {
        Log.d(LOG, "ImageViewerHelper_readFile: id is empty");
        FileList result = mDriveService.files().list()
                .setQ("mimeType != 'application/vnd.google-apps.folder' and name = '" + escapeQuery(fileName) + "'")
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name)")
                .execute();
        if (result != null && result.getFiles() != null && result.getFiles().size() > 0) {
            fileId = result.getFiles().get(0).getId();
            Log.d(LOG, "ImageViewerHelper_readFile: id found, " + fileId);
        } else {
            Log.d(LOG, "ImageViewerHelper_readFile: id still empty");
        }
        return fileId;
    }

    /**
     * Downloads the whole file into memory first, then writes it to folder/fileName through
     * ImageUtils; the null third element marks success.
     */
    private String[] tryLoadByFileId(String fileName, String folder, String id) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mDriveService.files().get(id).executeMediaAndDownloadTo(stream);
        java.io.File file = ImageUtils.createFile(folder, fileName);
        ImageUtils.outputStreamToFile(stream, file);

        Log.d(LOG, "DriveServiceHelper_readFile done " + fileName);
        return new String[]{fileName, id, null};
    }

    public Task<String[]> exists(final String fileName, final String fileId) {
        if (mExecutor == null) return null;

        // Resolves to {fileName, id} when the file is found and {fileName, null} on a 404. It
        // resolves to null otherwise, including a name search with no match. For example, an empty
        // fileId with no file of that name gives null, not {fileName, null}.
        return Tasks.call(mExecutor, () -> {
            try {
                if (TextUtils.isEmpty(fileId)) {
                    Log.d(LOG, "ImageViewerHelper_readFile: id is empty");
                    FileList result = mDriveService.files().list()
                            .setQ("mimeType != 'application/vnd.google-apps.folder' and name = '" + escapeQuery(fileName) + "'")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .execute();
                    if (result != null && result.getFiles() != null && !result.getFiles().isEmpty()) {
                        return new String[]{fileName, result.getFiles().get(0).getId()};
                    }
                } else {
                    // Fetching only id and name checks that the ID exists without downloading its
                    // content.
                    File file = mDriveService.files().get(fileId).setFields("id, name").execute();
                    if (file != null) return new String[]{fileName, fileId};
                }
            } catch (GoogleJsonResponseException gex) {
                if (gex.getStatusCode() == 404) {
                    return new String[]{fileName, null};
                }
            } catch (Exception ex) {
                Log.d(LOG, "DriveServiceHelper_readFile exception " + ex.getMessage());
                TrackUtils.onAction(this, "ReadFileError", ex);
            }

            return null;
        });
    }

    /**
     * Updates the file identified by {@code fileId} with the given {@code name} and {@code
     * content}.
     */
    public Task<Void> saveFile(final String fileId, final String name, final String content) {
        if (mExecutor == null) return null;

        return Tasks.call(mExecutor, () -> {
            // Create a File containing any metadata changes.
            File metadata = new File().setName(name);

            // Convert content to an AbstractInputStreamContent instance.
            ByteArrayContent contentStream = ByteArrayContent.fromString(null, content);

            // Update the metadata and contents.
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            // The Task carries no value; any failure of the update propagates and fails it.
            return null;
        });
    }

    /**
     * Returns a {@link FileList} of the files in the user's Drive.
     */
    public Task<FileList> queryFiles() {
        if (mExecutor == null) return null;

        // Returns only the first page the API sends, with default fields; later pages are not
        // fetched.
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("drive").execute());
    }

    /**
     * Returns an {@link Intent} for opening the Storage Access Framework file picker.
     */
    public Intent createFilePickerIntent() {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and the
        // type limits it to plain text.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Opens a file from its {@code uri} returned from the Storage Access Framework file picker
     * initiated by {@link #createFilePickerIntent()}.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(
            ContentResolver contentResolver, Uri uri) {
        if (mExecutor == null) return null;

        return Tasks.call(mExecutor, () -> {
            // Retrieve the document's display name from its metadata.
            String name;
            // try-with-resources closes the cursor; a null or empty cursor throws an IOException
            // that fails the Task.
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    name = cursor.getString(nameIndex);
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }

            // Read the document's contents as a String.
            String content;
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            try (InputStream is = contentResolver.openInputStream(uri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                String separator = "";
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so lines are joined with a newline. For
                    // example, "a\nb" stays "a\nb".
                    stringBuilder.append(separator).append(line);
                    // The separator is set only after the first line, so no newline comes before
                    // it. A final trailing newline is lost: "a\n" reads as "a".
                    separator = "\n";
                }
                content = stringBuilder.toString();
            }

            // The Pair holds the display name first and the text content second.
            return Pair.create(name, content);
        });
    }
}
