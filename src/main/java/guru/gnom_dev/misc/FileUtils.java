/*
 * Turns attachment names of messages and notifications into content URIs for viewing, reading
 * missing files from Google Drive when the device setting allows it, and opens them in an image
 * slider or an external viewer. openFiles is the entry point: it picks the loader by entity type.
 * The loader builds a Drive client from the last signed-in Google account, uses local copies first
 * and starts asynchronous Drive reads for the rest, and a LoadFilesListener receives the finished
 * URI list. Drive use depends on a per-device preference that getUseGoogleDrive(Activity) offers
 * to turn on once. The remaining methods are string helpers for extensions and display names.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BaseSynchEntityWithExtras;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.network.DriveServiceHelper;
import guru.gnom_dev.ui.activities.ImageSliderActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceComponentsActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String SCOPE_APP_FOLDER = "https://www.googleapis.com/auth/drive.appfolder";

    /**
     * Copies fileName from pathSrc into pathDest only when both fileName and idFile are non-empty;
     * idFile serves only as that guard. It is synchronized on the class, so Drive completions copy
     * one at a time. The return value is null in every case.
     */
    private static synchronized String copyFileToSpecificPath(final String fileName, final String idFile, String pathSrc, String pathDest) {
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(idFile)) {
            File fileSrc = new File(pathSrc, fileName);
            ImageUtils.copyFile(fileSrc, pathDest);
        }

        return null;
    }

    /**
     * Wraps the file in a content URI under GnomFileProvider's authority and grants read access on
     * it to one fixed package so that app can open it; getUriForFile throws
     * IllegalArgumentException when the file lies outside the provider's configured paths.
     */
    public static Uri getFileUri(Context context, File file) {
        Uri myImageFileUri = FileProvider.getUriForFile(
                context,
                "guru.gnom_dev.misc.GnomFileProvider",
                file);

        context.grantUriPermission("guru.gnom.gnom_sms", myImageFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return myImageFileUri;
    }

    /**
     * Builds an OAuth2 credential for the account's Android account with the per-file Drive scope
     * plus the app-folder scope, and wraps a Drive client built on it in a DriveServiceHelper.
     */
    public static DriveServiceHelper initDriveServiceHelper(Context context, GoogleSignInAccount account) {
        Log.d(TAG, "initDriveServiceHelper start");
        GoogleAccountCredential credential;

        List<String> scopes = new ArrayList<>();
        String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";

        scopes.add(SCOPE_FILE);
        scopes.add(SCOPE_APP_FOLDER);

        credential = GoogleAccountCredential.usingOAuth2(context, scopes);
        credential.setSelectedAccount(account.getAccount());

        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("GnomGuru")
                        .build();


        Log.d(TAG, "initDriveServiceHelper done");
        return new DriveServiceHelper(googleDriveService);
    }


    /**
     * Receives the collected content URIs; the loaders below may finish without calling it.
     */
    public interface LoadFilesListener {
        void onFilesLoaded(List<Uri> urisImages);
    }

    /**
     * Pair.first is the attachment file name and Pair.second is passed to readFile. An attachment
     * already in the entity's temp folder is used directly; the rest are read through Drive
     * asynchronously. The listener fires once, when the URI count equals the number of
     * attachments.
     */
    private static void loadFilesFromGoogleDriveAndLocal(final Context context,
                                                         List<Pair<String, String>> listAttachments,
                                                         final String idSynchEntity,
                                                         final DriveServiceHelper driveServiceHelper,
                                                         final LoadFilesListener loadFilesListener,
                                                         String pathSrc) {

        Uri myImageFileUri;

        final List<Uri> listImages = new ArrayList<>();

        File dir;
        int fileNumber = 0;

        // Holds every attachment name; the cleanup after the loop keeps only temp files with
        // exactly these names.
        HashMap<String, String> listTmpFiles = new HashMap<>();

        for (Pair<String, String> file : listAttachments) {
            listTmpFiles.put(file.first, null);

            // Matches any file in the entity's temp folder whose name contains the attachment
            // name, so a temp file with a suffix also counts as a local copy.
            FilenameFilter filter = (dir1, filename) -> filename.contains(file.first);
            dir = new File(ExportUtils.getPathToSpecificTempFiles(context, idSynchEntity));
            File[] foundFiles = dir.listFiles(filter);

            fileNumber++;
            // listFiles returns null when the temp folder does not exist, so that case also goes
            // to Drive.
            if (foundFiles == null || foundFiles.length == 0) {
                Log.d(TAG, "ImageViewerHelper_FileStartLoad:" + file.first + " :: " + file.second);

                final int tempNumber = fileNumber;

                // The callback treats element 0 of the read result as a file name in the pictures
                // folder and copies that file into the entity's temp folder.
                Task<String[]> task = driveServiceHelper.readFile(file.first, file.second, pathSrc);
                task.addOnCompleteListener((completeListener) -> {
                        Log.d(TAG, "ImageViewerHelper_FileLoaded:" + completeListener.getResult());
                        try {
                            // getResult throws when the read failed; the exception is saved and
                            // this attachment adds no URI, so the size check below is never met
                            // and the listener is not called.
                            copyFileToSpecificPath(completeListener.getResult()[0], idSynchEntity, ExportUtils.getPathToPictures(context), ExportUtils.getPathToSpecificTempFiles(context, idSynchEntity));
                            Uri myImageFileUri1 = getFileUri(context,
                                    new File(ExportUtils.getPathToPictures(context), file.first));
                            if (myImageFileUri1 != null) {
                                listImages.add(myImageFileUri1);
                            }

                            // URIs are added in completion order, so the list can differ from the
                            // attachment order. Example: with three attachments, one local and two
                            // on Drive, the local one adds the first URI right away and the
                            // listener fires in whichever Drive callback adds the third.
                            if (listImages.size() == listAttachments.size()) {
                                loadFilesListener.onFilesLoaded(listImages);
                            }

                        } catch (Exception ex) {
                            ErrorServices.save(ex);
                        }

                    });

            } else {
                try {
                    // The URI points at the copy in the pictures folder, not at the temp file that
                    // was found.
                    myImageFileUri = getFileUri(context,
                            new File(ExportUtils.getPathToPictures(context), file.first));

                    if (myImageFileUri != null) {
                        listImages.add(myImageFileUri);
                    }

                    // When every attachment is local, the listener fires here, synchronously,
                    // before this method returns.
                    if (listImages.size() == listAttachments.size()) {
                        loadFilesListener.onFilesLoaded(listImages);
                    }
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            }
        }

        // Deletes each temp file whose exact name is not an attachment name, together with the
        // same-named file in the pictures folder. This runs right after the Drive reads are
        // started, not after they finish.
        dir = new File(ExportUtils.getPathToSpecificTempFiles(context, idSynchEntity));
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!listTmpFiles.containsKey(file.getName())) {
                    file.delete();
                    new File(ExportUtils.getPathToPictures(context), file.getName()).delete();
                }
            }
        }

        listTmpFiles.clear();

    }

    /**
     * Files already on the phone come first: a non-null list from ensureHasMessageFilesDownloaded
     * is delivered at once, and a null listener is skipped only on that path. Otherwise Drive is
     * used only when the message has a targetId, the device setting is on and an account is signed
     * in. If any of these is missing, the listener is never called. Exceptions are saved, not
     * thrown.
     */
    public static void loadFilesFromGoogleDriveMessage(final Context context,
                                                       final MessageSynchEntity entity,
                                                       final LoadFilesListener loadFilesListener) {


        Log.d("GNOM_MSG", "sendWaFiles 1");
        final List<Pair<String, String>> listAttachments = entity.getAttachmentsList();

        Log.d("GNOM_MSG", "sendWaFiles 2");
        List<Uri> listImages = ImageUtils.ensureHasMessageFilesDownloaded(context, listAttachments);
        Log.d("GNOM_MSG", "sendWaFiles 3");
        if (listImages != null) {
            Log.d("GNOM_MSG", "sendWaFiles 4");
            if (loadFilesListener != null) {
                Log.d("GNOM_MSG", "sendWaFiles 5");
                loadFilesListener.onFilesLoaded(listImages);
                Log.d("GNOM_MSG", "sendWaFiles 6");
            }
            return;
        }
        Log.d("GNOM_MSG", "sendWaFiles 7");

        // if nothing is in phone, try to load from Google Drive

        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
        DriveServiceHelper driveServiceHelper = googleSignInAccount != null ? initDriveServiceHelper(context, googleSignInAccount) : null;

        listImages = new ArrayList<>();

        try {
            // Copies the message's files into its temp folder before the loader searches there for
            // local copies.
            ImageUtils.copyFilesToTmp(context, entity.getIdFiles());

            if (!TextUtils.isEmpty(entity.targetId) && getUseGoogleDriveOnThisDevice() && driveServiceHelper != null) {
                loadFilesFromGoogleDriveAndLocal(context, listAttachments, entity.getIdFiles(), driveServiceHelper, loadFilesListener,
                        ExportUtils.getPathToMessageFiles(context));
            }
        }catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Works like the message loader without the local-first step: it goes straight to the Drive
     * loader, using the second element of the notification's attachment pair as the temp-folder
     * id. With no notification id, the device setting off or no signed-in account, the listener is
     * not called.
     */
    public static void loadFilesFromGoogleDriveNotification(final Context context,
                                                       final NotificationEntity entity,
                                                       final LoadFilesListener loadFilesListener) {

        final List<Pair<String, String>> listAttachments = entity.getAttachmentsList();

        // if nothing is in phone, try to load from Google Drive

        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
        DriveServiceHelper driveServiceHelper = googleSignInAccount != null ? initDriveServiceHelper(context, googleSignInAccount) : null;

        try {
            if (!TextUtils.isEmpty(entity.getId()) && getUseGoogleDriveOnThisDevice() && driveServiceHelper != null) {
                loadFilesFromGoogleDriveAndLocal(context, listAttachments, entity.getAttachment().second, driveServiceHelper, loadFilesListener,
                        ExportUtils.getPathToMessageFiles(context));
            }
        }catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Opens the file named by the view's tag. Images are gathered with the loader for the entity
     * type and shown in the slider with the tapped file selected; image attachments of any other
     * entity type do nothing. Every other type, including a name with no known MIME type, goes to
     * an ACTION_VIEW intent, whose type is then null.
     */
    public static void openFiles(View v, BaseSynchEntityWithExtras synchEntity) {
        if(synchEntity == null) {
            return;
        }
        final String fileName = (String) v.getTag();
        String ext = getFileExtensionFromUrl(fileName);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        if(mime != null && mime.startsWith("image/")) {

            if (synchEntity instanceof MessageSynchEntity) {
                final MessageSynchEntity msgEntity = (MessageSynchEntity) synchEntity;
                final String idFiles = msgEntity.getIdFiles();

                loadFilesFromGoogleDriveMessage(v.getContext(), msgEntity, new LoadFilesListener() {
                    @Override
                    public void onFilesLoaded(List<Uri> urisImages) {
                        startImageSlider(v.getContext(), idFiles, urisImages, fileName);
                    }
                });
            } else if (synchEntity instanceof NotificationEntity) {
                final NotificationEntity msgEntity = (NotificationEntity) synchEntity;
                final String idFiles = msgEntity.getAttachment().second;

                loadFilesFromGoogleDriveNotification(v.getContext(), msgEntity, new LoadFilesListener() {
                    @Override
                    public void onFilesLoaded(List<Uri> urisImages) {
                        startImageSlider(v.getContext(), idFiles, urisImages, fileName);
                    }
                });
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(GUIUtils.getUriForFile(fileName, intent),
                    mime);
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Starts ImageSliderActivity with the image files now in the entity's temp folder, the URI
     * list copied into an ArrayList, and the tapped file name to select.
     */
    private static void startImageSlider(Context context, String idSynchEntity, List<Uri> tag, String fullOrgFileName) {
        File[] filesInFolder = ImageUtils.getImageFilesFromTmp(context, idSynchEntity);

        Intent intent = new Intent(context, ImageSliderActivity.class);
        intent.putExtra("file_list", filesInFolder);
        intent.putExtra("tag_list", new ArrayList<>(tag));
        intent.putExtra("selectItem", fullOrgFileName);
        context.startActivity(intent);
    }

    /**
     * Reads "use_GD" from SettingsServices, which is separate from the device preference
     * "USE_GOOGLE_DRIVE" read by getUseGoogleDriveOnThisDevice; both default to false.
     */
    public static boolean getUseGoogleDrive() {
        return SettingsServices.getBool("use_GD", false);
    }

    /**
     * Asks once whether to use Google Drive for images: only when the device setting is off, the
     * question was not answered before and the network is available. Yes opens the settings screen
     * and No turns the device setting off; both record the answer, so closing the dialog another
     * way lets it appear again.
     */
    public static void getUseGoogleDrive(final Activity act) {
        Log.d(TAG, "ImageViewerHelper_getUseGoogleDrive, " + getUseGoogleDriveOnThisDevice());
        if (!getUseGoogleDriveOnThisDevice() && !ExtendedPreferences.getBool("ASKED_FOR_GOOGLE_DRIVE", false) && PhoneUtils.isNetworkAvailable(act)) {
            DialogListener dialogListener = new DialogListener() {
                @Override
                public void onPositiveClick(final Object setting) {
                    Intent intent = new Intent(act, PreferenceComponentsActivity.class);
                    act.startActivity(intent);
                    ExtendedPreferences.setBool("ASKED_FOR_GOOGLE_DRIVE", true);
                }

                @Override
                public void onNegativeClick(Object object) {
                    FileUtils.setUseGoogleDriveOnThisDevice(false);
                    ExtendedPreferences.setBool("ASKED_FOR_GOOGLE_DRIVE", true);
                }
            };
            new UserDialog().show(act, UserDialog.GNOM_EXPRESSION_ASK, new String[]{act.getString(R.string.no), null, act.getString(R.string.yes)}, act.getString(R.string.use_google_drive_for_images), dialogListener, false);

        }
    }

    public static boolean getUseGoogleDriveOnThisDevice() {
        return ExtendedPreferences.getBool("USE_GOOGLE_DRIVE", false);
    }

    /**
     * Turning the device setting off also clears GOOGLE_DRIVE_FULL_ACCESS; turning it on leaves
     * that flag unchanged.
     */
    public static void setUseGoogleDriveOnThisDevice(boolean value) {
        ExtendedPreferences.setBool("USE_GOOGLE_DRIVE", value);

        if(!value) {
            ExtendedPreferences.setBool("GOOGLE_DRIVE_FULL_ACCESS", false);
        }
    }

    /**
     * Strips a fragment, then a query, then everything up to the last slash, and returns the text
     * after the last dot. Example: "docs/pic.v2.jpg?x=1#top" becomes "docs/pic.v2.jpg?x=1", then
     * "docs/pic.v2.jpg", then "pic.v2.jpg", giving "jpg". Null or empty input, no remaining dot,
     * or a trailing dot gives "".
     */
    public static String getFileExtensionFromUrl(String fileUrl) {
        if(!TextUtils.isEmpty(fileUrl)) {
            fileUrl = fileUrl.toString();
            int i = fileUrl.lastIndexOf('#');
            // The i > 0 checks keep a '#' or '?' at position 0.
            if (i > 0) fileUrl = fileUrl.substring(0, i);
            i = fileUrl.lastIndexOf('?');
            if (i > 0) fileUrl = fileUrl.substring(0, i);
            i = fileUrl.lastIndexOf('/');
            if (i >= 0) fileUrl = fileUrl.substring(i + 1);
            if (!fileUrl.isEmpty()) {
                int dotPos = fileUrl.lastIndexOf('.');
                if (0 <= dotPos) {
                    return fileUrl.substring(dotPos + 1);
                }
            }
        }

        return "";
    }

    /**
     * Keys each pair by its file name; with duplicate names the later pair wins.
     */
    public static HashMap<String,Pair<String, String>> getAttachementsAsHashMap(List<Pair<String, String>> listAttachements){
        HashMap<String,Pair<String, String>> result = new HashMap<>();

        for (Pair<String, String> entry : listAttachements) {
            result.put(entry.first, entry);
        }

        return result;
    }

    /**
     * Keeps the text up to and including the first underscore, drops everything up to the last
     * underscore, cuts the rest of the base to 16 characters and re-adds the extension. Example:
     * "Client_1571854290923_abcdefghijklmnopqrs.png" gives "Client_" + "abcdefghijklmnop" +
     * ".png". Without an underscore the prefix is empty; without a dot, or with the last
     * underscore after the last dot, it throws StringIndexOutOfBoundsException.
     */
    public static String transformFilename(String fullOrgFileName) {
        int dotPos = fullOrgFileName.lastIndexOf('.');
        String prefix = fullOrgFileName.substring(0, fullOrgFileName.indexOf('_') + 1);
        String name = fullOrgFileName.substring(fullOrgFileName.lastIndexOf('_') + 1, dotPos);

        name = name.substring(0, Math.min(name.length(), 16));

        return prefix + name + fullOrgFileName.substring(dotPos);
    }

    /**
     * Cuts the name at the first "_NEW" and appends a dot plus the extension MimeTypeMap reports
     * for the whole name; names without "_NEW", such as "Client_1571854290923_16.jpg", come back
     * unchanged.
     */
    public static String getNameFileUi(String fullOrgFileName) {
        // Client_1571854290923_20.45.jpg_NEW.jpg
        // Client_1571854290923_20.45.jpg_NEWL.jpg
        // Client_1571854290923_16.jpg

        String ext = MimeTypeMap.getFileExtensionFromUrl(fullOrgFileName);
        int begin = fullOrgFileName.indexOf("_NEW");

        return begin < 0 ? fullOrgFileName : fullOrgFileName.substring(0, begin) + '.' + ext;
    }

    /**
     * Cuts only the text before the first dot to 30 characters and keeps just the second
     * dot-separated part after it, so with two extensions such as "tar" and "gz" only the first
     * remains. Names without a dot, or with a base of 30 characters or fewer, come back unchanged.
     */
    public static String getFileNameToShow(String filename) {
        String[] arrFile = filename.split("\\.");
        if(arrFile.length > 1 && arrFile[0].length() > 30) {
            return arrFile[0].substring(0, 30) + '.' + arrFile[1];
        } else {
            return filename;
        }
    }

    /**
     * Two names match when their extensions are equal and their bases are equal, the base being
     * the text before the first "_NEW" or, without one, the name minus its dot and extension.
     * Example: "x_NEW.jpg" and "x_NEWL.jpg" both give base "x" and match; "x.png" and "x.jpg" fail
     * on the extension.
     */
    public static boolean compareNameWithoutTemp(String filenameModel, String filenameFs) {

        String extM = MimeTypeMap.getFileExtensionFromUrl(filenameModel);
        String extF = MimeTypeMap.getFileExtensionFromUrl(filenameFs);

        if(!TextUtils.equals(extM, extF)) {
            return false;
        } else {
            int beginM = filenameModel.indexOf("_NEW");
            int beginF = filenameFs.indexOf("_NEW");

            String nameM = filenameModel.substring(0, beginM < 0 ? filenameModel.length() - extM.length() - 1 : beginM);
            String nameF = filenameFs.substring(0, beginF < 0 ? filenameFs.length() - extF.length() - 1 : beginF);

            return TextUtils.equals(nameM, nameF);
        }
    }

}
