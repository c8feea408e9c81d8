/*
 * Syncs pending local image changes to a Drive folder titled "Gnom Guru Images" and loads images
 * back from that folder. onStartCommand builds and connects a GoogleApiClient and reads every row
 * of FileChangeStackDA as (uid, path, state). It sends state "1" to upload and state "2" to
 * delete, drops any other row, and records each dispatched uid in processFileChangesUids. Each
 * operation reports back to onProcessFileDone with a code (-1 done, 0 failed, -2 too large), which
 * removes the row on success and stops the service once nothing is pending. Every Drive operation
 * first resolves the folder through getOrCreateGnomGuruImageFolder and a Func2 callback that gets
 * an Object[] whose layout each handler reads by position. The static loadImageFileFromGoogleDrive
 * path uses the same folder lookup without a running service.
 */
package guru.gnom_dev.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.widget.DataBufferAdapter;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.FileChangeStackDA;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.functions.Func2;

public class UploadGoogleDriveFilesService extends Service {

   /**
    * Used as the MIME filter for every upload, delete and load started in this class.
    */
   static final String MIME_IMAGE = "image/jpeg";
   static final String MIME_FOLDER = "application/vnd.google-apps.folder";

   /**
    * Static, so it is shared by all instances and by the static load path. onDestroy resets it,
    * and the next lookup then starts from the preference-stored id.
    */
   private static DriveFolder _gnomGuruImagesDriveFolder = null;

   /**
    * Used as a set of uids whose operation is still in flight; the values are always null. It also
    * stops a uid from being dispatched twice while it is pending.
    */
   private HashMap<String, String> processFileChangesUids;
   private GoogleApiClient _mGoogleApiClient;

   /**
    * Blocks in await until the folder is created, so it must not be called on the main thread. It
    * returns null when no client is given.
    */
   public static DriveFolder createFolderOnGoogleDrive(GoogleApiClient _mGoogleApiClient, DriveFolder parent, String folderName) {
      MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(folderName).build();
      if (null != _mGoogleApiClient) {
         DriveFolder.DriveFolderResult res = parent.createFolder(_mGoogleApiClient, changeSet).await();
         return res.getDriveFolder();
      } else {
         return null;
      }
   }

   /**
    * params holds [uid, DriveContentsResult, MetadataChangeSet, result callback]. With no folder
    * the prepared contents are discarded and 0 is reported. Otherwise the file is created
    * asynchronously and the callback gets -1 on success or 0 on failure. The String return exists
    * only to fit Func2 and is always null.
    */
   private String createGoogleDriveFile(Object[] params, DriveFolder driveFolder) {
      final String uid = (String) params[0];
      DriveApi.DriveContentsResult contentResults = (DriveApi.DriveContentsResult) params[1];
      MetadataChangeSet metadataChangeSet = (MetadataChangeSet) (params[2]);
      final Func2<String, Integer, String> result = (Func2<String, Integer, String>) params[3];
      if (null == driveFolder) {
         contentResults.getDriveContents().discard(_mGoogleApiClient);
         if (null != result) {
            result.call(uid, 0);
         }
         return null;
      }
      driveFolder.createFile(_mGoogleApiClient, metadataChangeSet, contentResults.getDriveContents())
            .setResultCallback(driveFileResult -> {
               if (!driveFileResult.getStatus().isSuccess()) {
                  ErrorServices.save("Google Drive", "Failed to create new contents.");
                  result.call(uid, 0);
                  return;
               }
               if (null != result) {
                  result.call(uid, -1);
               }
            });
      return null;
   }

   private void deleteFileOnDrive(GoogleApiClient _mGoogleApiClient, DriveId driveId) {
      // The delete is asynchronous and its outcome is not observed.
      DriveFile driveFile = driveId.asDriveFile();
      if (null != driveFile) {
         driveFile.delete(_mGoogleApiClient);
      }
   }

   /**
    * params holds [uid, client, local File, mime, result callback]. With no folder, or when the
    * child query fails, 0 is reported.
    */
   private String deleteGoogleDriveFile(Object[] params, DriveFolder driveFolder) {
      final String uid = (String) params[0];
      GoogleApiClient _mGoogleApiClient = (GoogleApiClient) params[1];
      File localFile = (File) params[2];
      String mime = (String) params[3];
      final Func2<String, Integer, String> result = (Func2<String, Integer, String>) params[4];
      if (null == driveFolder) {
         if (null != result) {
            result.call(uid, 0);
         }
         return null;
      }
      // Titles match exactly, so only children titled with the local name are deleted.
      Query query = new Query.Builder()
            .addFilter(Filters.eq(SearchableField.TITLE, localFile.getName()))
            .addFilter(Filters.eq(SearchableField.TRASHED, false))
            .addFilter(Filters.eq(SearchableField.MIME_TYPE, mime))
            .build();
      // -1 is reported as soon as the delete calls are issued; their results are not waited for. A
      // query that finds no match also reports -1.
      driveFolder.queryChildren(_mGoogleApiClient, query).setResultCallback(metadataBufferResult -> {
         if (!metadataBufferResult.getStatus().isSuccess()) {
            // TODO: resolve problems with local dir
            if (null != result) {
               result.call(uid, 0);
            }
            return;
         }

         // The adapter only wraps the metadata buffer so its entries can be read by index.
         DataBufferAdapter<Metadata> dataAdapter = new DataBufferAdapter<Metadata>(this, 0);
         dataAdapter.append(metadataBufferResult.getMetadataBuffer());
         for (int i = 0; i < dataAdapter.getCount(); i++) {
            Metadata m = dataAdapter.getItem(i);
            final DriveFile file = m.getDriveId().asDriveFile();
            file.delete(_mGoogleApiClient);
         }
         dataAdapter.clear();
         if (null != result) {
            result.call(uid, -1);
         }
      });

      return null;
   }

   /**
    * params holds ["deleteData", client, File[], mime]; any other tag, or a null folder, does
    * nothing. Each local name has every ".del" removed before matching on Drive, so "img1.jpg.del"
    * is looked up as "img1.jpg". There is no completion callback.
    */
   private String deleteGoogleDriveFiles(Object[] params, DriveFolder driveFolder) {

      final String tag = (String) params[0];
      if ("deleteData".equals(tag)) {  //TODO: here we can add another mode
         if (null != driveFolder) {
            GoogleApiClient _mGoogleApiClient = (GoogleApiClient) params[1];
            File[] localFiles = (File[]) params[2];
            final String mime = (String) params[3];  // from different kind of files

            for (File localFile : localFiles) {  // erase all files which are not in the list of process or already processed
               Query query = new Query.Builder()
                     .addFilter(Filters.eq(SearchableField.TITLE, localFile.getName().replace(".del", "")))
                     .addFilter(Filters.eq(SearchableField.TRASHED, false))
                     .addFilter(Filters.eq(SearchableField.MIME_TYPE, mime))
                     .build();
               driveFolder.queryChildren(_mGoogleApiClient, query).setResultCallback(metadataBufferResult -> {
                  if (!metadataBufferResult.getStatus().isSuccess()) {
                     // TODO: resolve problems with local files
                  } else {
                     DataBufferAdapter<Metadata> dataAdapter = new DataBufferAdapter<Metadata>(this, 0);
                     dataAdapter.append(metadataBufferResult.getMetadataBuffer());
                     // When Drive has no matching file, the local marker file is deleted at once.
                     // Otherwise it is deleted after each successful Drive delete, and a failed
                     // query keeps it.
                     if (dataAdapter.getCount() == 0) {
                        localFile.delete();
                     } else {
                        for (int i = 0; i < dataAdapter.getCount(); i++) {
                           Metadata m = dataAdapter.getItem(i);
                           final DriveFile file = m.getDriveId().asDriveFile();
                           ResultCallback<Status> deleteFileFromDriveCallBack = new ResultCallback<Status>() {
                              @Override
                              public void onResult(Status status) {
                                 if (!status.getStatus().isSuccess()) {
                                    // TODO: here possible to store list of unsuccessfullty deleted files for better performance
                                 } else {
                                    localFile.delete();
                                 }
                              }
                           };
                           file.delete(_mGoogleApiClient).setResultCallback(deleteFileFromDriveCallBack);
                        }
                     }
                     dataAdapter.clear();
                  }
               });
            }
         }
      }
      return null;
   }

   /**
    * Searches the whole Drive, not one folder, for a non-trashed item matching the optional title
    * and mime. A hit is cached, its encoded id is persisted to preferences, and it is passed on. A
    * miss creates the folder under the root.
    */
   private static void findOrCreate(GoogleApiClient _mGoogleApiClient, String gnomGuruImageFolderName, String mime,
                                    final Object[] params, final Func2<Object[], DriveFolder, String> callback) {

      ArrayList<Filter> filters = new ArrayList<>();
      filters.add(Filters.eq(SearchableField.TRASHED, false));
      if (null != gnomGuruImageFolderName) {
         filters.add(Filters.eq(SearchableField.TITLE, gnomGuruImageFolderName));
      }
      if (null != mime) {
         filters.add(Filters.eq(SearchableField.MIME_TYPE, mime));
      }

      Query query = new Query.Builder().addFilter(Filters.and(filters)).build();
      Drive.DriveApi.query(_mGoogleApiClient, query).setResultCallback(metadataBufferResult -> {
         DriveId driveId = getDriveId(metadataBufferResult);
         if (null != driveId) { // found needed folder
            _gnomGuruImagesDriveFolder = driveId.asDriveFolder();
            ExtendedPreferences.put("GOOGLE_DOCS_IMAGE_FOLDER_ID", driveId.encodeToString());
            callback.call(params, _gnomGuruImagesDriveFolder);
            return;
         }
         if (null != _gnomGuruImagesDriveFolder) { // it is possiable that already somebody else just have created a new folder)
            callback.call(params, _gnomGuruImagesDriveFolder);
            return;
         }
         MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(gnomGuruImageFolderName).build();
         DriveFolder rootFolder = Drive.DriveApi.getRootFolder(_mGoogleApiClient);

         // When a concurrent lookup has already cached a folder, the one created here is deleted
         // if its id differs and the cached folder is passed on. On failure or an exception the
         // callback gets null, so the caller's null-folder branch reports failure.
         rootFolder.createFolder(_mGoogleApiClient, changeSet).setResultCallback(driveFolderResult -> {
            DriveFolder resultFolder = null;
            try {
               if (driveFolderResult.getStatus().isSuccess()) {
                  DriveFolder driveFolder = driveFolderResult.getDriveFolder();
                  if (null == _gnomGuruImagesDriveFolder) {
                     _gnomGuruImagesDriveFolder = driveFolder;
                  } else {
                     // it is possiable that already somebody else just have created a new folder
                     // we need remove it
                     if (!driveFolder.getDriveId().toString().equals(_gnomGuruImagesDriveFolder.getDriveId().toString())) {
                        driveFolder.delete(_mGoogleApiClient);
                     }
                  }
                  resultFolder = _gnomGuruImagesDriveFolder;
               }
            } catch (Exception ignor) {
               ErrorServices.save(ignor);
            }
            callback.call(params, resultFolder);  // if something went wrond we should not try again and again

         });
      });
   }

   /**
    * Returns the id of the first entry that is non-null, valid and not trashed. It returns null on
    * a failed status, when nothing matches, or on an exception, which is logged. The buffer is
    * closed in every case.
    */
   private static DriveId getDriveId(DriveApi.MetadataBufferResult metadataBufferResult) {
      if (metadataBufferResult.getStatus().isSuccess()) {
         MetadataBuffer metadataBuffer = null;
         try {
            metadataBuffer = metadataBufferResult.getMetadataBuffer();
            for (Metadata metadata : metadataBuffer) {
               if (null != metadata && metadata.isDataValid() && !metadata.isTrashed()) {
                  return metadata.getDriveId();
               }
            }
         } catch (Exception ignor) {
            ErrorServices.save(ignor);
         } finally {
            if (null != metadataBuffer) {
               metadataBuffer.close();
            }
         }

      }
      return null;
   }

   /**
    * Matches non-trashed folders titled "Gnom Guru" with the folder MIME type. The image-folder
    * lookup in this class uses "Gnom Guru Images" instead.
    */
   private static Query getGnomGuruFolderQuery() {
      ArrayList<Filter> filters = new ArrayList<>();
      filters.add(Filters.eq(SearchableField.TRASHED, false));
      filters.add(Filters.eq(SearchableField.TITLE, "Gnom Guru"));
      filters.add(Filters.eq(SearchableField.MIME_TYPE, MIME_FOLDER));
      Query query = new Query.Builder()
            .addFilter(Filters.and(filters))
            .build();
      return query;
   }

   /**
    * Looks in three places in order: the static cache, the id stored in preferences, then
    * findOrCreate. A stored id that fails to decode clears both the cache and the preference, so
    * the next attempt queries Drive. A decoded id is used without checking that the folder still
    * exists. When the folder is already known, the callback runs synchronously on the caller's
    * thread.
    */
   private static void getOrCreateGnomGuruImageFolder(final GoogleApiClient _mGoogleApiClient, final Object[] params, final Func2<Object[], DriveFolder, String> callback) {
      // if we already have driveFolder....
      if (null == _gnomGuruImagesDriveFolder) {
         String encodedFolderId = ExtendedPreferences.get("GOOGLE_DOCS_IMAGE_FOLDER_ID", null);
         if (null != encodedFolderId) {
            try {
               DriveId id = DriveId.decodeFromString(encodedFolderId);
               _gnomGuruImagesDriveFolder = id.asDriveFolder();
            } catch (Exception ignor) {
               _gnomGuruImagesDriveFolder = null;
               ExtendedPreferences.put("GOOGLE_DOCS_IMAGE_FOLDER_ID", null);
            }
         }
      }
      if (null != _gnomGuruImagesDriveFolder) {
         callback.call(params, _gnomGuruImagesDriveFolder);
      } else {
         String gnomGuruImageFolderName = "Gnom Guru Images";
         findOrCreate(_mGoogleApiClient, gnomGuruImageFolderName, MIME_FOLDER, params, callback);
      }
   }

   /**
    * params holds [Context, fileName, client, result callback]. The callback gets 0 on any failure
    * or when there is no folder, 1 when nothing matches, and -1 with the original file name on
    * success. Every result is posted to the main looper.
    */
   private static String loadGoogleDriveFile(final Object[] params, final DriveFolder driveFolder) {
      final Context context = (Context) params[0];
      String fileName = (String) params[1];
      GoogleApiClient _mGoogleApiClient = (GoogleApiClient) params[2];
      final Func2<Integer, String, String> result = (Func2<Integer, String, String>) params[3];
      if (null == driveFolder) {
         new Handler(Looper.getMainLooper()).post(() -> {
            result.call(0, null);
         });
         return null;
      }

      // The title filter is a contains match, so "abc" matches both "abc.jpg" and "xabc.jpg"; only
      // the first entry returned is loaded.
      Query query = new Query.Builder()
            .addFilter(Filters.contains(SearchableField.TITLE, fileName))
            .addFilter(Filters.eq(SearchableField.TRASHED, false))
            .addFilter(Filters.eq(SearchableField.MIME_TYPE, MIME_IMAGE))
            .build();

         driveFolder.queryChildren(_mGoogleApiClient, query).setResultCallback(metadataBufferResult -> {
            if (!metadataBufferResult.getStatus().isSuccess()) {
               new Handler(Looper.getMainLooper()).post(() -> {
                  result.call(0, null);
               });
            } else {
               DataBufferAdapter<Metadata> dataAdapter = new DataBufferAdapter<Metadata>(context, 0);
               dataAdapter.append(metadataBufferResult.getMetadataBuffer());
               if (dataAdapter.getCount() == 0) {
                  dataAdapter.clear();
                  // FIXME: if file not found on google we should try with other extentions also
                  // currently if we've loaded a png file we don't have possibility to load a jpg file also
                  new Handler(Looper.getMainLooper()).post(() -> {
                     result.call(1, null);   // check another one file
                  });
               } else {
                  Metadata m = dataAdapter.getItem(0);
                  final DriveFile file = m.getDriveId().asDriveFile();
                  dataAdapter.clear();
                  ResultCallback<DriveResource.MetadataResult> metadataCallBack = metadataResult -> {
                     if (!metadataResult.getStatus().isSuccess()) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                           result.call(0, null);
                        });
                        return;
                     } else {
                        // The original filename from the metadata, not the requested name, is
                        // where the content is written and what the callback receives.
                        final String fileOriginalName = metadataResult.getMetadata().getOriginalFilename();
                        file.open(_mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                              .setResultCallback(openResult -> {
                                 if (!openResult.getStatus().isSuccess()) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                       result.call(0, null);
                                    });
                                    return;
                                 } else {
                                    InputStream resIS = openResult.getDriveContents().getInputStream();
                                    try {
                                       ImageUtils.inputStreamToFile(resIS, fileOriginalName);
                                    } finally {
                                       // The opened contents are discarded even when writing the
                                       // file throws.
                                       openResult.getDriveContents().discard(_mGoogleApiClient);
                                    }
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                       result.call(-1, fileOriginalName);
                                    });
                                 }
                              });
                     }
                  };
                  file.getMetadata(_mGoogleApiClient).setResultCallback(metadataCallBack);
               }
            }
         });

      return null;
   }

   /**
    * A null or empty fileName does nothing, and the callback is never called. Exceptions thrown
    * synchronously while resolving the folder are only tracked.
    */
   public static void loadImageFileFromGoogleDrive(final Context context, final String fileName, final GoogleApiClient _mGoogleApiClient, final Func2<Integer, String, String> result) {
      if (!TextUtils.isEmpty(fileName)) {
         try {
            UploadGoogleDriveFilesService.getOrCreateGnomGuruImageFolder(_mGoogleApiClient, new Object[]{context, fileName, _mGoogleApiClient, result}, UploadGoogleDriveFilesService::loadGoogleDriveFile);
         } catch (Exception e) {
            TrackUtils.onAction(new UploadGoogleDriveFilesService(), e.getMessage());
         }
      }
   }

   /**
    * s is the change uid and integer is the result code. -1 deletes the stack row, so the change
    * is not redone. 0 logs an error and keeps the row. Any other code, such as -2 for a file that
    * is too large, keeps the row without logging.
    */
   private String onProcessFileDone(String s, Integer integer) {
      if (-1 == integer) {
         // we need to delete the record from db
         new FileChangeStackDA().delete(s);
      } else if (0 == integer) {
         // TODO: resolve situation when nothing happened
         ErrorServices.save("GoogleDriveError", "Unable to save file:"+s);
      }
      // Every code clears the in-flight mark. With two uploads pending, the first result leaves
      // one and the second leaves none, which stops the service.
      processFileChangesUids.remove(s);
      if (processFileChangesUids.size() == 0) {
         stopSelf();
      }
      return null;
   }

   public static void start(final Context context) {
      try {
         // Uses the application context so the service is not tied to the caller's lifetime. An
         // IllegalStateException from startService is dropped without logging, and any other
         // exception is logged.
         context.startService(new Intent(context.getApplicationContext(), UploadGoogleDriveFilesService.class));
         return;
      } catch (IllegalStateException e) { // TODO this is hack - I don't have idea how to create the service correctly
      } catch (Exception exe) {
         ErrorServices.save(exe);
      }
   }

   /**
    * Kept so onDestroy can unregister the same listener it registered.
    */
   private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener;

   public UploadGoogleDriveFilesService() {
      super();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      if (null != _mGoogleApiClient) {
         _mGoogleApiClient.disconnect();
         if (null != onConnectionFailedListener) {
            _mGoogleApiClient.unregisterConnectionFailedListener(onConnectionFailedListener);
         }
         _mGoogleApiClient = null;
      }
      // Resetting the static cache makes the next run resolve the folder again from preferences.
      _gnomGuruImagesDriveFolder = null;
      if (null != processFileChangesUids) {
         processFileChangesUids.clear();
         processFileChangesUids = null;
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(final Intent intent, int flags, int startId) {
      // A null intent returns at once without touching the stack.
      if (null == intent) return START_NOT_STICKY;
      // The client is built and connected once per service instance, and a connection failure
      // stops the service. Later start commands reuse the client.
      if (null == _mGoogleApiClient) {
         _mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
               .addApi(Drive.API)
               .addScope(Drive.SCOPE_FILE)
               .build();
         onConnectionFailedListener = connectionResult -> {
            // TODO: report error some how
            stopSelf();
         };
         _mGoogleApiClient.registerConnectionFailedListener(onConnectionFailedListener);
         _mGoogleApiClient.connect();
      }
      FileChangeStackDA fileChangeStackDA = new FileChangeStackDA();
      List<String[]> fileChanges = fileChangeStackDA.getAll();
      if (null == processFileChangesUids) {
         processFileChangesUids = new HashMap<>(); // there all files to be saved during the service running
      }
      // Each row is [uid, path, state]. A uid already in the in-flight map is skipped, so a
      // repeated start only adds changes queued since then.
      for (String[] fileChange : fileChanges) {
         final String uid = fileChange[0];
         final String path = fileChange[1];
         final String changeState = fileChange[2];
         if (processFileChangesUids.containsKey(uid)) {
            continue; // already in flight
         }

         if ("1".equals(changeState)) { // saving file
            processFileChangesUids.put(uid, null);
            saveFileToDrive(uid, new File(path), MIME_IMAGE, this::onProcessFileDone);
            continue;
         }
         if ("2".equals(changeState)) { // delete file from drive
            processFileChangesUids.put(uid, null);
            deleteFileFromDrive(uid, new File(path), MIME_IMAGE, this::onProcessFileDone);
            continue;
         }
         // all others is failed operation and should be deleted
         fileChangeStackDA.delete(uid);
      }
      // When nothing was dispatched the service stops here. Otherwise it stops from
      // onProcessFileDone after the last result.
      if (processFileChangesUids.size() == 0) {
         stopSelf();
      }
      // After the system kills the service it is not restarted; unfinished rows stay in the stack
      // for the next start.
      return START_NOT_STICKY;   // we need to run it only once
   }

   /**
    * The whole file is buffered in memory before being written to Drive. The caller caps the size
    * at 12111000 bytes. Exceptions are tracked and reported to the caller as false.
    */
   private boolean uploadFile(final DriveApi.DriveContentsResult contentResults, File localFile) {
      OutputStream outputStream = contentResults.getDriveContents().getOutputStream();
      InputStream inputStream = null;
      try {
         inputStream = new FileInputStream(localFile.getPath());
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         final int BUFFER_SIZE = 1024;
         byte[] buf = new byte[BUFFER_SIZE];
         int size;
         // Reads 1024-byte chunks into memory until read returns -1, then writes them to Drive in
         // one call.
         while (-1 != (size = inputStream.read(buf))) {
            baos.write(buf, 0, size);
         }
         outputStream.write(baos.toByteArray());
         // The Drive output stream is closed only on success, before the contents reach
         // createFile. The finally block closes the input stream again, which does nothing for an
         // already closed FileInputStream.
         outputStream.close();
         inputStream.close();
         baos.close();
      } catch (Exception e) {
         TrackUtils.onAction(this, e.getMessage());
         return false;
      } finally {
         if (null != inputStream) {
            try {
               inputStream.close();
            } catch (Exception ignor) {
            }
         }
      }
      return true;
   }

   public void deleteFileFromDrive(final String uid, final File localFile, final String type, final Func2<String, Integer, String> result) {
      // Captures the client at call time, so a callback that runs later uses the same client even
      // if the field changes.
      final GoogleApiClient _mGoogleApiClient = this._mGoogleApiClient; // just to be sure that this is the same g-client which started
      // The array order must match what deleteGoogleDriveFile reads: uid, client, file, mime,
      // callback.
      Object[] params = new Object[]{uid, _mGoogleApiClient, localFile, type, result};
      getOrCreateGnomGuruImageFolder(_mGoogleApiClient, params, (object, driveFolder) -> {
         return deleteGoogleDriveFile(object, driveFolder);
      });
   }

   public void deleteFilesOnDrive(final File[] files, final String type) {
      final GoogleApiClient _mGoogleApiClient = this._mGoogleApiClient; // just to be sure that this is the same g-client which started
      // No result callback is passed, so these deletes are not tracked in processFileChangesUids.
      Object[] params = new Object[]{"deleteData", _mGoogleApiClient, files, type};
      getOrCreateGnomGuruImageFolder(_mGoogleApiClient, params, (object, driveFolder) -> {
         return deleteGoogleDriveFiles(object, driveFolder);
      });
   }

   /**
    * Creates new Drive contents, rejects files over 12111000 bytes with -2, and copies the file
    * into the contents (0 on failure). It then builds the metadata and hands off to
    * createGoogleDriveFile once the folder is resolved.
    */
   public void saveFileToDrive(final String uid, final File localFile, final String mimeType, final Func2<String, Integer, String> result) {
      Drive.DriveApi.newDriveContents(_mGoogleApiClient)
            .setResultCallback(contentResults -> {
               if (!contentResults.getStatus().isSuccess()) {
                  ErrorServices.save("Google Drive", "Failed to create new contents.");
                  if (null != result) {
                     result.call(uid, 0);
                  }
                  return;
               }
               if (localFile.length() > 12111000) {
                  TrackUtils.onAction(this, "BigFile", "v", "" + localFile.length());
                  if (null != result) {
                     result.call(uid, -2);
                  }
                  return;
               }
               if (!uploadFile(contentResults, localFile)) {
                  contentResults.getDriveContents().discard(_mGoogleApiClient);
                  if (null != result) {
                     result.call(uid, 0);
                  }
                  return;
               }
               // Replaces each ".upl." with ".", so "img.upl.jpg" is titled "img.jpg" on Drive.
               String upName = localFile.getName().replace(".upl.", ".");
               final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                     .setMimeType(mimeType)
                     .setTitle(upName)
                     .build();
               // The array order must match what createGoogleDriveFile reads: uid, contents,
               // metadata, callback.
               Object[] params = new Object[]{uid, contentResults, metadataChangeSet, result};
               getOrCreateGnomGuruImageFolder(_mGoogleApiClient, params, (object, driveFolder) -> {
                  return createGoogleDriveFile(object, driveFolder);
               });
            });
   }

}
