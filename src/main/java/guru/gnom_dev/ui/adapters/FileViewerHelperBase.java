/*
 * Lets a screen attach photos and picked files to an entity, show them, share them, and mirror
 * them to Google Drive. New captures and imports land in temporary files marked "_NEW_", and
 * deletions are marked by a ".del" suffix. saveImagesChanges then moves these into the images
 * folder, queues Drive uploads and deletions in FileChangeStackDA, and updateGoogleDrive replays
 * that queue through DriveServiceHelper. DataStorageInfo keeps the Drive main folder and one
 * subfolder id in settings. Callers set the entity and any subfolder before build(), and
 * subclasses supply display and selection through the empty protected hooks.
 */
package guru.gnom_dev.ui.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.FileChangeStackDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntityWithAttachments;
import guru.gnom_dev.entities_pack.IEntityWithSharedData;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.misc.GGOverflowException;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ImageUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.network.DriveServiceHelper;
import guru.gnom_dev.ui.activities.ImageSliderActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceComponentsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;
import rx.functions.Action4;

/**
 * Base implementation of storing and uploading of files functionality
 */

public class FileViewerHelperBase implements GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG = "GNOM_IMG_BASE";
    /**
     * Byte limit for one attachment. readFileFromUri deletes and rejects an import longer than
     * this, and saveImagesChanges keeps a larger file locally but does not queue it for upload.
     */
    protected static final long MAX_FILE_SIZE = 20111000L;
    /**
     * Public because the static requestUserSignIn can be called from other screens.
     * onActivityResult sends this code to handleSignInResult whatever the result code is.
     */
    public static final int REQUEST_CODE_SIGN_IN = 211;
    /**
     * Static, so one lock is shared by every helper instance. It serializes queue replay in
     * updateGoogleDrive and the blocking subfolder lookup thread in findOrCreateSubFolder.
     */
    private static final Object synchObject = new Object();

    /**
     * Stays null until a signed-in account is available. deleteFile, createFile,
     * getFolderPermittedAccounts and setDriveFolderAccess do nothing while it is null, and
     * createRootFolder reports (null, null).
     */
    private DriveServiceHelper mDriveServiceHelper;

    /**
     * Set when a photo is taken, a file is imported, or an image is marked for deletion.
     * saveImagesChanges returns early unless it is set, and clears it after a successful pass.
     */
    public boolean needToSaveChanges;
    /**
     * These three request codes differ from REQUEST_CODE_SIGN_IN, so onActivityResult can tell
     * every result apart.
     */
    protected static final int REQUEST_TAKE_PHOTO = 124;
    protected static final int REQUEST_PICK_FILE = 125;
    protected static final int REQUEST_SLIDER_PHOTO = 126;

    /**
     * When set, pickers, the camera, the slider and the share chooser are launched from the
     * fragment, so results go to the fragment rather than the activity.
     */
    private Fragment fragment;
    private LinearLayout imageManagePanel;
    private final GnomActivityBase parentActivity;
    private final ViewGroup parentLayout;
    /**
     * Mode strings passed from the layout buttons to onAddPhotoButtonClick and compared in
     * processOnAddPhotoButtonClick.
     */
    public static final String ADD_FILE = "addPicture";
    public static final String NEW_PHOTO = "newPhoto";
    private IEntityWithAttachments currentEntity;
    private DataStorageInfo dataStorageInfo;
    /**
     * Receives (entity uid, file sub-path, Drive file id) each time an upload finishes or a Drive
     * id is learned for an existing file.
     */
    private Action3<String, String, String> onDriveFileCreatedFactory;
    /**
     * Receives the signed-in account's email after a successful sign-in.
     */
    private Action1<String> onRequestUserCompleteFactory;
    private boolean editable;
    /**
     * Set only by build(). While false, onActivityResult, updateForm, saveFileFromActivityResult
     * and saveImagesChanges do nothing.
     */
    private boolean useFunctionality;
    private Action2<String, String> onSubFolderCreatedHandler;
    /**
     * Starts true. Subclasses lower it through setDriveFilesLoadedOk, which makes
     * canRebuildAttachements refuse changes while Drive is in use.
     */
    private boolean driveFilesLoadedOk = true;

    /**
     * Drive folder location persisted as JSON in the "storage_data" setting, with keys "id", "n"
     * and "ow" plus one key named after the subfolder that holds its id. For example, subfolder
     * name "clients" is stored as {"id":…, "n":…, "ow":…, "clients":"<subfolder id>"}.
     */
    public static class DataStorageInfo {
        String mainFolderId, mainFolderName, subFolderId, subFolderName, creator;

        public DataStorageInfo() {
            this(null);
        }

        /**
         * Only the subfolder name is set here; ids and creator come from settings in build().
         */
        public DataStorageInfo(String folderName) {
            this.subFolderName = folderName;
        }

        /**
         * Loads stored values. If no main id exists yet, it migrates the legacy "gd_imagesId" JSON
         * by copying its "id" and saving in the new format. A legacy value that is not valid JSON
         * with "id" makes it return without saving, and any other exception is swallowed, so
         * fields may stay partly set.
         */
        public void build() {
            try {
                String data = SettingsServices.get("storage_data", null);
                // optString returns "" for absent keys, so after this missing values are empty
                // strings rather than null.
                fromJson(TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data));
                if (TextUtils.isEmpty(mainFolderId)) {
                    String oldId = SettingsServices.get("gd_imagesId", null);
                    if (!TextUtils.isEmpty(oldId)) {
                        try {
                            mainFolderId = new JSONObject(oldId).getString("id");
                        } catch (JSONException e) {
                            return;
                        }
                        // The migrated id is non-empty, so update() both writes "storage_data" and
                        // turns Drive on for this device.
                        update();
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }

        /**
         * The subfolder id is read only when a subfolder name is already known, so
         * setDriveSubFolder must run before build() for a stored subfolder id to be picked up.
         */
        private void fromJson(JSONObject jsonObject) {
            mainFolderId = jsonObject.optString("id");
            creator = jsonObject.optString("ow");
            mainFolderName = jsonObject.optString("n");
            if (!TextUtils.isEmpty(subFolderName)) {
                subFolderId = jsonObject.optString(subFolderName);
            }
        }

        /**
         * Each setter calls this to save state. An empty main id erases the setting and turns
         * Drive off on this device. Otherwise the JSON is rewritten and Drive is turned on, and
         * any exception is swallowed.
         */
        private void update() {
            try {
                if (TextUtils.isEmpty(mainFolderId)) {
                    SettingsServices.set("storage_data", null);
                    FileUtils.setUseGoogleDriveOnThisDevice(false);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("id", mainFolderId);
                    json.put("n", mainFolderName);
                    json.put("ow", creator);
                    // The subfolder entry is written only for a real id. The "searching"
                    // placeholder used during lookup is never saved.
                    if (!TextUtils.isEmpty(subFolderName) && !TextUtils.isEmpty(subFolderId) && !"searching".equals(subFolderId))
                        json.put(subFolderName, subFolderId);
                    SettingsServices.set("storage_data", json.toString());
                    FileUtils.setUseGoogleDriveOnThisDevice(true);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        public String getSubFolderName() {
            return subFolderName;
        }

        public void setSubFolder(String subFolderName) {
            this.subFolderName = subFolderName;
        }

        public boolean hasSubFolder() {
            return !TextUtils.isEmpty(subFolderName);
        }

        /**
         * Uploads go to the subfolder when its id is non-empty, otherwise to the main folder.
         */
        private String getFolderId() {
            return TextUtils.isEmpty(subFolderId) ? getMainFolderId() : getSubFolderId();
        }

        public String getMainFolderName() {
            return mainFolderName;
        }

        /**
         * Gives "name, id: " plus the id shortened by cutToLength to 15, or null when either the
         * name or the id is empty.
         */
        public String getMainFolderNameAndId() {
            String folderName = getMainFolderName();
            String folderId = getMainFolderId();
            return !TextUtils.isEmpty(folderName) && !TextUtils.isEmpty(folderId)
                    ? folderName + ", id: " + TextUtilsExt.cutToLength(folderId, 15) : null;
        }

        public String getMainFolderCreator() {
            return creator;
        }

        public String getMainFolderId() {
            return mainFolderId;
        }

        private String getSubFolderId() {
            return subFolderId;
        }

        /**
         * Saves only when the id really changes, so repeated lookups that return the same id do
         * not rewrite settings.
         */
        public void setSubFolderId(String subFolderId) {
            if (!TextUtils.equals(this.subFolderId, subFolderId)) {
                this.subFolderId = subFolderId;
                update();
            }
        }

        /**
         * Saves when either the id or the name differs. A renamed folder with the same id is also
         * saved.
         */
        public void setMainFolder(String folderId, String folderName) {
            if (!TextUtils.equals(mainFolderId, folderId) || !TextUtils.equals(mainFolderName, folderName)) {
                mainFolderId = folderId;
                mainFolderName = folderName;
                update();
            }
        }

        /**
         * Sets the creator only once. Later calls are ignored while a non-empty creator is stored.
         */
        public void setCreator(String creator) {
            if(TextUtils.isEmpty(this.creator)) {
                this.creator = creator;
                update();
            }
        }
    }

    public void setOnFilesCreatedFactory(Action3<String, String, String> actionOnDriveFileCreated) {
        onDriveFileCreatedFactory = actionOnDriveFileCreated;
    }

    public FileViewerHelperBase(GnomActivityBase parentActivity) {
        this(parentActivity, null);
    }

    /**
     * Registers the activity-result listener first, so results reach this helper even without a
     * layout. With a layout, it wires the add and manage buttons it finds; each lookup is
     * optional.
     */
    public FileViewerHelperBase(GnomActivityBase parentActivity, ViewGroup parentLayout) {
        this.parentActivity = parentActivity;
        parentActivity.addOnActivityResultListener(this::onActivityResult);

        this.parentLayout = parentLayout;
        if (parentLayout != null) {
            // The photo button is hidden on devices without any camera, leaving only the add-file
            // option.
            boolean hasCamera = parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            View ppc = parentLayout.findViewById(R.id.addPhotoButton);
            if (ppc != null) {
                ppc.setVisibility(hasCamera ? View.VISIBLE : View.GONE);
                ppc.setOnClickListener((view) -> onAddPhotoButtonClick(NEW_PHOTO));
            }
            View ppcv = parentLayout.findViewById(R.id.addFileTextView);
            if (ppcv != null)
                ppcv.setOnClickListener((view) -> onAddPhotoButtonClick(ADD_FILE));

            imageManagePanel = (LinearLayout) parentLayout.findViewById(R.id.imageManagePanel);
            if (imageManagePanel != null) {
                // The manage panel starts hidden. updateCommandPanelState or the click listener
                // shows it once items are selected.
                imageManagePanel.setVisibility(View.GONE);
                ImageView imageView = (ImageView) imageManagePanel.findViewById(R.id.imageBackImageView);
                if (imageView != null) {
                    imageView.setOnClickListener(this::onImageBackButtonClick);
                }
                imageView = (ImageView) imageManagePanel.findViewById(R.id.imageSendImageView);
                if (imageView != null) {
                    // A null message makes onImageSendButtonClick build the share text from the
                    // entity's shared data.
                    imageView.setOnClickListener((view) -> onImageSendButtonClick(null));
                }

                imageView = (ImageView) imageManagePanel.findViewById(R.id.imageDeleteImageView);
                if (imageView != null) {
                    imageView.setOnClickListener(this::onImageDeleteButtonClick);
                }
            }
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    protected ViewGroup getImageManagePanel() {
        return imageManagePanel;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns this for chaining, without a subfolder-created handler.
     */
    public FileViewerHelperBase setDriveSubFolder(String folderName) {
        setDriveSubFolder(folderName, null);
        return this;
    }

    /**
     * The handler is called from findOrCreateSubFolder's background thread once a subfolder id is
     * found or created.
     */
    public void setDriveSubFolder(String folderName, Action2<String, String> handler) {
        getDataStorageInfo().setSubFolder(folderName);
        onSubFolderCreatedHandler = handler;
    }

    /**
     * Created lazily, so setDriveSubFolder can run before build() loads the stored values.
     */
    public DataStorageInfo getDataStorageInfo() {
        if (dataStorageInfo == null) dataStorageInfo = new DataStorageInfo();
        return dataStorageInfo;
    }

    /**
     * && binds tighter than ||, so this is "Drive not used at all" or "Drive used, enabled on this
     * device, an account signed in, and the last Drive load succeeded". For example, Drive on
     * globally but off on this device gives false, which blocks adding files and saving.
     */
    protected boolean canRebuildAttachements(GnomActivityBase parentActivity) {
        Log.d(LOG, "canRebuildAttachements, useGoogleDrive=" + FileUtils.getUseGoogleDrive() +
                ", useGoogleDriveOnThis=" + FileUtils.getUseGoogleDriveOnThisDevice() +
                ", signed = " + (GoogleSignIn.getLastSignedInAccount(parentActivity) != null) +
                ", loadedOk=" + driveFilesLoadedOk);

        return !FileUtils.getUseGoogleDrive()
                || FileUtils.getUseGoogleDrive() && FileUtils.getUseGoogleDriveOnThisDevice()
                && GoogleSignIn.getLastSignedInAccount(parentActivity) != null && driveFilesLoadedOk;
    }

    protected void setDriveFilesLoadedOk(boolean driveFilesLoadedOk) {
        this.driveFilesLoadedOk = driveFilesLoadedOk;
    }

    /**
     * Drops the fragment and panel references. Later launches fall back to the activity, and
     * panel-dependent code sees null.
     */
    public void dispose() {
        if (fragment != null) {
            fragment = null;
        }
        if (imageManagePanel != null) {
            imageManagePanel = null;
        }
    }

    /**
     * Gives the key embedded in temporary and saved file names and used to filter them in
     * saveImagesChanges. Bookings are initialized before their id is read, messages use their
     * files id, and notifications use the second value of their attachment pair. Clients use id,
     * phone without "+", and a trailing underscore: id "42" and phone "+100" give "42_100_".
     */
    protected String getCurrentUID() {
        if (currentEntity == null) return null;
        if (currentEntity instanceof BookingSynchEntity) {
            ((BookingSynchEntity) currentEntity).ensureInitialized();
            return currentEntity.getId();
        }
        if (currentEntity instanceof MessageSynchEntity) {
            return ((MessageSynchEntity) currentEntity).getIdFiles();
        }
        if (currentEntity instanceof NotificationEntity) {
            return ((NotificationEntity) currentEntity).getAttachment().second;
        }
        if (currentEntity instanceof ClientSynchEntity) {
            return currentEntity.getId() + "_" + ((ClientSynchEntity) currentEntity).getSinglePhone().replace("+", "") + "_";
        }
        return currentEntity.getId();
    }

    public FileViewerHelperBase setCurrentEntity(IEntityWithAttachments entity) {
        currentEntity = entity;
        return this;
    }

    public FileViewerHelperBase build() {
        return build(true);
    }

    /**
     * Loads folder settings, then with functionality on prepares the Drive client. If the entity
     * already has attachments, it schedules checkAndLoadFiles 100 ms later on the calling thread's
     * looper. The base getInitialAttachmentList reads currentEntity, so setCurrentEntity must come
     * first. With functionality off, it hides the attachments layout.
     */
    public FileViewerHelperBase build(boolean useFunctionality) {
        this.useFunctionality = useFunctionality;
        getDataStorageInfo().build();
        if (useFunctionality) {
            if (initGoogleAccountClient()) {
                if (!getInitialAttachmentList().isEmpty()) {
                    // A null message array hides the progress layout rather than showing it.
                    showLoadProgress(null);
                    if (getParentActivity() != null)
                        new Handler().postDelayed(this::checkAndLoadFiles, 100);//start loading right here
                }
            }
        } else {
            // With functionality off, the whole attachments block is hidden so no add or manage
            // controls are offered.
            if (parentLayout != null) {
                View attachments = parentLayout.findViewById(R.id.attachmentsLayout);
                if (attachments != null) attachments.setVisibility(View.GONE);
            }
        }
        return this;
    }

    protected GnomActivityBase getParentActivity() {
        return parentActivity;
    }

    protected ViewGroup getParentLayout() {
        return parentLayout;
    }

    protected IEntityWithAttachments getCurrentEntity() {
        return currentEntity;
    }

    /**
     * Asks through a confirmation dialog rather than starting sign-in directly.
     */
    public boolean initGoogleAccountClient() {
        return initGoogleAccountClient(false, false);
    }

    /**
     * Returns false only when Drive is wanted (on this device, or forced) and no account is signed
     * in. In that case it starts sign-in either directly or after the user confirms a dialog,
     * recording the time in "GOOGLE_DRIVE_FOLDER_MESSAGE". True does not mean a Drive helper
     * exists: with Drive off on the device and no force, it returns true without creating one.
     */
    public boolean initGoogleAccountClient(boolean forceInit, boolean directly) {
        if (FileUtils.getUseGoogleDriveOnThisDevice() || forceInit) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(parentActivity);
            Log.d(LOG, "initGoogleAccountClient, account is null?" + (account == null));
            if (account == null) {
                if(directly) {
                    long time = System.currentTimeMillis();
                    ExtendedPreferences.setLong("GOOGLE_DRIVE_FOLDER_MESSAGE", time);
                    requestUserSignIn(parentActivity);
                } else {
                    UserDialog dialog = new UserDialog().setCancelable(true);
                    dialog.show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, parentActivity.getString(R.string.google_drive_permission_desc), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object value) {
                            ExtendedPreferences.setLong("GOOGLE_DRIVE_FOLDER_MESSAGE", System.currentTimeMillis());
                            requestUserSignIn(parentActivity);
                        }
                    }, false);
                }
                long lastTime = ExtendedPreferences.getLong("GOOGLE_DRIVE_FOLDER_MESSAGE", 0);
                long time = System.currentTimeMillis();
                return false;//open Google SignIn
            } else {
                // An existing helper is reused, so a repeated call does not rebuild the Drive
                // service or retrigger subfolder lookup.
                if (mDriveServiceHelper != null) {
                    Log.d(LOG, "initGoogleAccountClient, mDriveServiceHelper already initialized");
                } else {
                    Log.d(LOG, "initDriveServiceHelper");
                    initDriveServiceHelper(account);
                }
            }
        } else {
            Log.d(LOG, "initGoogleAccountClient, useGoogleDrive=" + FileUtils.getUseGoogleDriveOnThisDevice());
        }
        return true;
    }

    protected DriveServiceHelper getDriveServiceHelper() {
        return mDriveServiceHelper;
    }

    /**
     * The scope is taken from the "GOOGLE_DRIVE_FULL_ACCESS" preference: full Drive access or
     * per-file access, always plus app-folder access. The result comes back with
     * REQUEST_CODE_SIGN_IN to the given activity, and this helper sees it only when that activity
     * is its parent.
     */
    public static void requestUserSignIn(Activity parentActivity) {
        boolean fullAccess = ExtendedPreferences.getBool("GOOGLE_DRIVE_FULL_ACCESS", false);
        String gDriveAccessType = fullAccess ? "https://www.googleapis.com/auth/drive" : "https://www.googleapis.com/auth/drive.file";
        GoogleSignInClient signInClient = GoogleSignIn.getClient(parentActivity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(gDriveAccessType), new Scope(SCOPE_APP_FOLDER))
                        .build());
        parentActivity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }
    /**
     * A compile-time constant, so requestUserSignIn above can use it even though it is declared
     * later.
     */
    private static final String SCOPE_APP_FOLDER = "https://www.googleapis.com/auth/drive.appfolder";


    public void setOnRequestUserCompleteFactory(Action1<String> action) {
        onRequestUserCompleteFactory = action;
    }

    /**
     * Dispatches results by request code, and exceptions are saved rather than thrown. A slider
     * result carrying "deleteImage" is handled whatever its result code. The camera has already
     * written into the file given as EXTRA_OUTPUT, so a photo result only marks changes and
     * refreshes. Picked files are copied in first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (!useFunctionality) return;
        try {
            if (requestCode == REQUEST_SLIDER_PHOTO && resultData != null) {
                String absoluteFileName = resultData.getStringExtra("deleteImage");
                if (absoluteFileName != null && !absoluteFileName.isEmpty()) {
                    File file = new File(absoluteFileName);
                    // Renaming to ".del" defers the deletion. saveImagesChanges later removes the
                    // file and queues its Drive deletion.
                    File newFile = new File(file.getAbsolutePath() + ".del");
                    file.renameTo(newFile);
                    needToSaveChanges = true;
                    updateForm(false);
                    imageManagePanel.setVisibility(View.GONE);
                }
            } else {
                if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PHOTO) {
                    needToSaveChanges = true;
                    FileUtils.getUseGoogleDrive(parentActivity);
                    updateForm(false);

                } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_FILE) {
                    if (resultData == null) {
                        return;
                    }
                    try {
                        saveFileFromActivityResult(resultData);
                        needToSaveChanges = true;
                        FileUtils.getUseGoogleDrive(parentActivity);
                        updateForm(false);
                    } catch (GGOverflowException ex) {
                        GUIUtils.makeSnack(getParentActivity(), ex.getMessage());
                    }
                } else if (requestCode == REQUEST_CODE_SIGN_IN) {
                    // A cancelled or failed sign-in still arrives here. handleSignInResult turns
                    // it into an ApiException and disables Drive on this device.
                    handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(resultData));
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * getResult throws ApiException on failure, so only a real account reaches
     * initDriveServiceHelper. A failure turns Drive off for this device so later calls stop
     * asking.
     */
    public void handleSignInResult(Task<GoogleSignInAccount> result) {
        try {
            GoogleSignInAccount account = result.getResult(ApiException.class);
            initDriveServiceHelper(account);
            if(onRequestUserCompleteFactory != null)
                onRequestUserCompleteFactory.call(account.getEmail());
            TrackUtils.onActionSpecial(this, "GoogleDriveOk");

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            TrackUtils.onAction(this, "signInResult:failed code=" + e.getStatusCode(), e);
            FileUtils.setUseGoogleDriveOnThisDevice(false);
        }
    }

    /**
     * Uses the same scope choice as requestUserSignIn so the credential matches what was granted.
     * It then enables Drive on this device and, when a subfolder name is set, starts the
     * background subfolder lookup.
     */
    private void initDriveServiceHelper(GoogleSignInAccount account){
        Log.d(LOG, "initDriveServiceHelper start");
        boolean fullAccess = ExtendedPreferences.getBool("GOOGLE_DRIVE_FULL_ACCESS", false);
        String gDriveAccessType = fullAccess ? "https://www.googleapis.com/auth/drive" : "https://www.googleapis.com/auth/drive.file";
        List<String> GDscopes = new ArrayList<>();
        GDscopes.add(gDriveAccessType);
        GDscopes.add(SCOPE_APP_FOLDER);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                parentActivity, GDscopes);
        credential.setSelectedAccount(account.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("GnomGuru")
                        .build();
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        FileUtils.setUseGoogleDriveOnThisDevice(true);
        if (getDataStorageInfo().hasSubFolder()) {
            findOrCreateSubFolder(null);
        }
        Log.d(LOG, "initDriveServiceHelper done");
    }

    /**
     * Delegates to the subclass hooks getLocalFilesToShow and filesToForm. With the base hooks it
     * returns false, as it does when functionality is off.
     */
    public boolean updateForm(boolean showToast) {
        if (useFunctionality && parentActivity != null)
            return filesToForm(getLocalFilesToShow());
        else
            return false;
    }

    /**
     * Copies every returned URI into a "_NEW_" temporary file and returns the files copied so far.
     * A multi-select ClipData takes precedence over the single data URI. The size-limit exception
     * is rethrown for the caller to show, and it stops the loop, leaving earlier copies in place.
     * I/O errors are tracked and other errors saved.
     */
    protected List<File> saveFileFromActivityResult(Intent resultData) {
        ArrayList<File> result = new ArrayList<>();
        // && binds tighter than ||, so the early return also covers a result with neither a data
        // URI nor ClipData.
        if (!useFunctionality || resultData == null || resultData.getData() == null && resultData.getClipData() == null)
            return result;
        try {
            String uid = getCurrentUID();
            if (resultData.getClipData() != null) {
                for (int i = 0; i < resultData.getClipData().getItemCount(); i++) {
                    ClipData.Item item = resultData.getClipData().getItemAt(i);
                    readFileFromUri(item.getUri(), uid, result);
                }
            } else if (resultData.getData() != null) {
                readFileFromUri(resultData.getData(), uid, result);
            }
        } catch (GGOverflowException e) {
            throw e;
        } catch (IOException e) {
            TrackUtils.onAction(this, "SaveError", e);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return result;
    }

    /**
     * Streams the content into a temporary file named from uid and "_NEW_", in 1024-byte chunks.
     * The size is checked after the full copy, so an oversized file is written, then deleted and
     * reported. A null stream or a null temporary file skips the URI silently.
     */
    private void readFileFromUri(Uri uri, String uid, List<File> result) throws IOException {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            String mimeType = getMimeTypeByUri(parentActivity, uri);

            is = parentActivity.getContentResolver().openInputStream(uri);
            if (is != null) {
                // The "_NEW_" marker tells saveImagesChanges this file is newly added and must be
                // renamed into the images folder.
                File imageFile = ImageUtils.createTmpImageFileForEntity(parentActivity, uid, "_NEW_", mimeType);
                if (imageFile != null) {
                    os = new FileOutputStream(imageFile);
                    byte[] buff = new byte[1024];
                    int nofByte;
                    while ((nofByte = is.read(buff)) != -1) {
                        os.write(buff, 0, nofByte);
                    }
                    if (imageFile.length() > MAX_FILE_SIZE) {
                        imageFile.delete();
                        throw new GGOverflowException(getParentActivity().getString(R.string.oversized));
                    }
                    result.add(imageFile);
                }
            }
        } finally {
            if (is != null) is.close();
            if (os != null) os.close();
        }
    }




    private static String getMimeTypeByUri(Context context, Uri uri) {
        String mimeType = "*/*";

        String scheme = uri.getScheme();
        if (scheme.compareTo("content") == 0) {
            try {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        int column = cursor.getColumnIndexOrThrow("mime_type");
                        mimeType = cursor.getString(column);
                    } catch (Exception ex) {
                    }
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                TrackUtils.onAction(context, "GetMime", e);
            }
        } else {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = (scheme.compareTo("file") == 0)
                    ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment())) :
                    mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment()));
        }

        return mimeType;
    }

    /**
     * @param messages if array null, hide the panel
     */
    protected void showLoadProgress(String[] messages) {
        try {
            if (parentLayout != null) {
                ViewGroup progresslLayout = (ViewGroup) parentLayout.findViewById(R.id.fileLoadProgressLayout);
                if (progresslLayout != null) {
                    progresslLayout.setVisibility(messages == null || messages.length <= 0 ? View.GONE : View.VISIBLE);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Base returns no selection. Subclasses return the item views whose checkboxes are set, and
     * the panel, delete and back actions act on them.
     */
    protected List<View> getSelectedImages() {
        return new ArrayList<>();
    }

    /**
     * The manage panel is shown only while at least one item is selected.
     */
    protected void updateCommandPanelState() {
        if (imageManagePanel == null)
            return;
        List<View> selectedImageViews = getSelectedImages();
        imageManagePanel.setVisibility(selectedImageViews.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecks every selected item and hides the panel, leaving the files untouched.
     */
    public void onImageBackButtonClick(View v) {
        if (imageManagePanel == null) return;
        List<View> selectedImageViews = getSelectedImages();
        for (int i = 0; i < selectedImageViews.size(); i++) {
            View view = selectedImageViews.get(i);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectCheckBox);
            if (checkBox != null) {
                checkBox.setChecked(false);
            }
        }
        imageManagePanel.setVisibility(View.GONE);
    }

    /**
     * Each selected item's imageView1 tag holds the file's absolute path. Files are renamed to
     * ".del" rather than deleted, so nothing is lost until saveImagesChanges runs.
     */
    public void onImageDeleteButtonClick(View v) {
        List<View> selectedImageViews = getSelectedImages();
        for (int i = 0; i < selectedImageViews.size(); i++) {
            View view = selectedImageViews.get(i);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
            String absoluteFileName = (String) imageView.getTag();
            if (absoluteFileName != null) {
                File file = new File(absoluteFileName);
                File newFile = new File(file.getAbsolutePath() + ".del");
                file.renameTo(newFile);
                needToSaveChanges = true;
            }
        }
        updateForm(false);
        imageManagePanel.setVisibility(View.GONE);
    }

    /**
     * Builds a share intent from the subclass's URIs and launches a chooser. A null URI list
     * aborts. With shared entity data it adds recipients, a subject, and a body of appeal, short
     * description and full text separated by blank lines, unless a message is passed in.
     */
    public void onImageSendButtonClick(String message) {
        try {
            ArrayList<Uri> imageUris = getSendingImagesUris();
            if (imageUris == null)
                return;

            IEntityWithAttachments entity;

            Intent intent = new Intent();
            intent.setAction(imageUris.size() > 1
                    ? Intent.ACTION_SEND_MULTIPLE
                    : Intent.ACTION_SEND);
            // Lets the receiving app read the content URIs being shared.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType(imageUris.size() > 0 ? "image/*" : "text/plain");

            entity = currentEntity;
            if (entity != null && entity instanceof IEntityWithSharedData) {
                IEntityWithSharedData data = (IEntityWithSharedData) entity;
                String[] emails = data.getShareEmail();
                if (emails != null) {
                    intent.putExtra(Intent.EXTRA_EMAIL, emails);
                }
                intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(message) ?
                        data.getAppeal() + "\n\n" +
                                data.getShareShortDescription() + "\n\n" +
                                data.getShareFullText() : message);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, data.getShareShortDescription());
            }

            if (imageUris.size() == 1) {

                intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
            } else if (imageUris.size() > 1) {

                intent.putExtra(Intent.EXTRA_STREAM, imageUris);
            }
            if (fragment != null)
                fragment.startActivity(Intent.createChooser(intent, parentActivity.getResources().getText(R.string.send_data_to)));
            else
                parentActivity.startActivity(Intent.createChooser(intent, parentActivity.getResources().getText(R.string.send_data_to)));
        } catch (Exception ex) {
            ErrorServices.save(ex, message);
        }
    }

    /**
     * Base returns null, so sending is a no-op unless a subclass supplies URIs.
     */
    protected ArrayList<Uri> getSendingImagesUris() {
        return null;
    }

    /**
     * Checks in order. With Drive off on this device, it offers to open the components settings
     * screen. If client setup fails (a sign-in prompt was started), it tracks the failure. If
     * canRebuildAttachements refuses, it does nothing. Only then does it start the capture or
     * picker.
     */
    public void onAddPhotoButtonClick(String mode) {
        GUIUtils.hideKeyboard(getParentActivity());
        if (!FileUtils.getUseGoogleDriveOnThisDevice()) {//try to init Google Drive
            new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, parentActivity.getString(R.string.use_google_drive_for_images), new DialogListener() {
                @Override
                public void onPositiveClick(Object value) {
                    parentActivity.startActivity(new Intent(parentActivity, PreferenceComponentsActivity.class));
                }
            }, true);
        } else if (!initGoogleAccountClient()) {
            TrackUtils.onAction(this, "AddPhoto:fail1" + mode + "::" + FileUtils.getUseGoogleDriveOnThisDevice());
        } else if (!canRebuildAttachements(parentActivity)) {
        } else {
            TrackUtils.onAction(this, "AddPhoto:" + mode);
            processOnAddPhotoButtonClick(mode);
        }
    }

    /**
     * NEW_PHOTO asks for camera permission and starts the camera in the granted callback. ADD_FILE
     * opens a picker for any type with multiple selection, answered under REQUEST_PICK_FILE. Any
     * other mode does nothing.
     */
    protected void processOnAddPhotoButtonClick(String mode) {
        try {
            if (NEW_PHOTO.equals(mode)) {
                getParentActivity().ensureHavePermission(new String[]{android.Manifest.permission.CAMERA},
                        R.string.extra_permission_required_camera,
                        R.string.define_permissions_in_settings,
                        o -> {
                            TrackUtils.onActionSpecial(this, "BtnAddPhoto");
                            startPhotoIntent();
                        }, null);
            } else if (ADD_FILE.equals(mode)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, REQUEST_PICK_FILE);
                } else {
                    parentActivity.startActivityForResult(intent, REQUEST_PICK_FILE);
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Does nothing when no app can capture images or the temporary file cannot be made. Otherwise
     * it creates the "_NEW_" JPEG file first and passes its URI as EXTRA_OUTPUT, so the camera
     * writes straight into it.
     */
    private void startPhotoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(parentActivity.getPackageManager()) != null) {
            String uid = getCurrentUID();
            File photoFile = ImageUtils.createTmpImageFileForEntity(parentActivity, uid, "_NEW_", "image/jpeg");
            if (photoFile != null) {
                Uri photoURI = GUIUtils.getUriForFile(photoFile, takePictureIntent);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                if (fragment != null) {
                    fragment.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } else {
                    parentActivity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    /**
     * Applies the pending changes and always returns true. Temporary files for this entity become
     * final files in imagesFolder, ".del" markers become deletions, and the merged attachment list
     * is stored on the entity. Drive uploads and deletions are queued, and the queue is replayed
     * at the end. It does nothing unless changes are pending, functionality is on, and
     * canRebuildAttachements allows it.
     */
    protected boolean saveImagesChanges(String imagesFolder, String tmpFolder, boolean needToUpload) {
        if (!needToSaveChanges || !useFunctionality || !canRebuildAttachements(parentActivity)) return true;
        // Without a temp folder the images folder itself is scanned, and deletions are not applied
        // at the end.
        boolean noTmpFolder = TextUtils.isEmpty(tmpFolder);
        if (noTmpFolder)
            tmpFolder = imagesFolder;
        try {
            Log.d(LOG, "ImageViewerHelper_saveChanges, " + imagesFolder);
            File destDir = new File(imagesFolder);
            destDir.mkdirs();
            String entityId = getCurrentUID();
            // Picks files whose name holds the entity uid or the "_tmpuid_" placeholder. Sorting
            // by name fixes the order, and with it the numbering given to new files below.
            File[] tmpFiles = new File(tmpFolder).listFiles((File dir, String name) -> name != null && (name.contains(entityId) || name.contains("_tmpuid_")));
            if (tmpFiles != null)
                Arrays.sort(tmpFiles, Comparator.comparing(File::getName));

            List<Pair<String, String>> delFiles = new ArrayList<>();
            List<Pair<String, String>> initPairList = getInitialAttachmentList();
            // prevFilesToKeep starts as every initial attachment (name to Drive id) and loses each
            // one seen among the scanned files. What is left is carried over unchanged at the end.
            HashMap<String, Pair<String, String>> prevFilesToKeep = FileUtils.getAttachementsAsHashMap(initPairList);
            HashMap<String, Pair<String, String>> newFilesToKeep = new HashMap<>();
            if (tmpFiles != null && tmpFiles.length != 0) {
                FileChangeStackDA imageChangeStackDA = new FileChangeStackDA();
                // Read once, so every upload queued in this pass targets the same folder: the
                // subfolder if known, else the main folder.
                String driveFolderId = getDataStorageInfo().getFolderId();
                // The first new file gets no number and each later one gets 1, 2 and so on, so
                // names of files added in one pass do not collide.
                int counter = 0;
                for (File file : tmpFiles) {
                    String fileName = file.getName();
                    // A new file that was also marked ".del" was added and removed before saving,
                    // so it is simply discarded.
                    if (fileName.contains("_NEW_")) {//new file flag
                        if (file.getAbsolutePath().endsWith(".del")) {
                            file.delete();
                        } else {
                            // Example with uid "42_100_": "42_100__NEW_7.jpg" becomes
                            // "42_100_.jpg" for the first file and "42_100_1.jpg" for the second.
                            // Everything from the first "." is kept as the extension. "_tmpuid_"
                            // is first replaced by the real uid.
                            String imageFileName = fileName.replace("_tmpuid_", "_" + entityId + "_");
                            int namePos = imageFileName.indexOf("_NEW_"), extPos = imageFileName.indexOf(".");
                            if (namePos > -1) {
                                imageFileName = imageFileName.substring(0, namePos) +
                                        (counter > 0 ? "" + counter : "") + (extPos < 0 ? "" : imageFileName.substring(extPos));
                            }
                            // Plain string concatenation, so imagesFolder must end with a
                            // separator.
                            File destinationFile = new File(imagesFolder + imageFileName);
                            file.renameTo(destinationFile);
                            // Queues action "1" (upload) with the target folder, only when
                            // uploading is requested and the file is under the size limit.
                            if (destinationFile.length() < FileViewerHelperBase.MAX_FILE_SIZE) { //1 for "to upload"
                                if(needToUpload)
                                    imageChangeStackDA.save(destinationFile.getAbsolutePath(), "1", "", driveFolderId);
                            }
                            // New files start with an empty Drive id. The upload callback reports
                            // the id later through onDriveFileCreated.
                            newFilesToKeep.put(destinationFile.getName(), new Pair<>(destinationFile.getName(), ""));
                            counter++;
                        }
                    } else if (fileName.endsWith(".del")) {//to delete
                        fileName = fileName.replace(".del", "");
                        String idValue = getFileDriveId(initPairList, fileName);
                        Log.d(LOG, "ImageViewerHelper_AddForDel:" + fileName + ", fileId=" + idValue);
                        delFiles.add(new Pair<>(fileName, idValue));
                        prevFilesToKeep.remove(fileName);
                    } else if(canRebuildAttachements(parentActivity)){//just save
                        String idValue = getFileDriveId(initPairList, fileName);
                        Log.d(LOG, "ImageViewerHelper_JustSave:" + fileName + ", fileId=" + idValue);
                        newFilesToKeep.put(fileName, new Pair<>(fileName, idValue));
                        prevFilesToKeep.remove(fileName);
                    }
                }
            }
            // Initial attachments not found on disk are kept as they were, so a missing local copy
            // never drops an attachment.
            for (String key : prevFilesToKeep.keySet()) {
                Log.d(LOG, "ImageViewerHelper_SaveFromInitial:" + key + ", fileId=" +prevFilesToKeep.get(key));
                newFilesToKeep.put(key, prevFilesToKeep.get(key));
            }
            List<Pair<String, String>> updatedPairs = new ArrayList<>(newFilesToKeep.values());
            Log.d(LOG, "ImageViewerHelper_saveChanges, del items:" + delFiles.size());
            // Deletions run only with a separate temp folder. Drive deletions are queued only when
            // Drive is on for this device and uploading is requested.
            if (!noTmpFolder)
                _setFilesDeleted(FileUtils.getUseGoogleDriveOnThisDevice() && needToUpload, imagesFolder, delFiles);

            needToSaveChanges = false;

            // Sorting by name gives the entity a stable attachment order whatever the map's
            // iteration order.
            updatedPairs.sort(Comparator.comparing(pair -> pair.first));
            setAttachmentListOnSave(updatedPairs);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        } finally {
            // Runs even when saving failed, so earlier queued work still gets sent.
            updateGoogleDrive();
        }
        return true;
    }

    /**
     * Hook so subclasses can store the list somewhere other than the entity.
     */
    protected void setAttachmentListOnSave(List<Pair<String, String>> updatedPairs) {
        currentEntity.setAttachmentsList(updatedPairs);
    }

    protected List<Pair<String, String>> getInitialAttachmentList() {
        return currentEntity.getAttachmentsList();
    }

    public boolean updateGoogleDrive() {
        return updateGoogleDrive(null);
    }

    /**
     * Replays the whole FileChangeStackDA queue under the shared lock, only when Drive is on for
     * this device. Rows are read as path, name to save, action, Drive id and folder id. Action "1"
     * uploads, "2" deletes, and any other row is dropped. Returns true when rows were dispatched;
     * the Drive calls are asynchronous, so true does not mean they finished, and rows are removed
     * only in their success callbacks.
     */
    public boolean updateGoogleDrive(Action1<String> onUpdateFactory) {
        boolean result = false;
        if (FileUtils.getUseGoogleDriveOnThisDevice()) {
            synchronized (synchObject) {
                Log.d(LOG, "ImageViewerHelper update GoogleDrive");
                FileChangeStackDA fileChangeStackDA = new FileChangeStackDA();
                List<String[]> items = fileChangeStackDA.getAll();
                // An empty queue means nothing is waiting on local copies, so this entity's
                // leftover temporary files are removed.
                if (items.isEmpty()) ImageUtils.removeTmpFiles(parentActivity, getCurrentUID());//_tmpuid_.*
                Log.d(LOG, "ImageViewerHelper_savedChanges, items to process:" + items.size());
                for (String[] item : items) {
                    String filePath = item[0];
                    String nameToSave = item[1];
                    String action = item[2];
                    String fileId = item[3];
                    String folderId = item[4];

                    if ("1".equals(action)) {
                        createFile(filePath, nameToSave, folderId, onUpdateFactory);
                    } else if ("2".equals(action)) {
                        deleteFile(filePath, fileId);
                    } else {
                        fileChangeStackDA.delete(filePath);
                    }
                }
                if (!items.isEmpty()) result = true;
            }
        }
        return result;
    }

    /**
     * The first pair with this name wins, and "" means no Drive id is known.
     */
    private String getFileDriveId(List<Pair<String, String>> filesList, String fileName) {
        Log.d(LOG, "ImageViewerHelper_getFileDriveIdSize=" + filesList.size());
        for (Pair<String, String> item : filesList) {
            Log.d(LOG, "ImageViewerHelper_getFileDriveId, " + fileName + " $ " + item.first + " && " + item.second);
            if (TextUtils.equals(item.first, fileName)) return item.second;
        }
        return "";
    }

    /**
     * The queue row, keyed by the local path, is removed only on success. A failed deletion stays
     * queued and is retried on the next replay.
     */
    private void deleteFile(String fileNum, String fileId) {
        Log.d(LOG, "ImageViewerHelper_removeFile1, " + fileNum + "::" + fileId + " : " + (mDriveServiceHelper != null));
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.removeFile(fileId)
                    .addOnSuccessListener(v -> {
                        Log.d(LOG, "ImageViewerHelper_removeFile2, " + fileId + "; " + (mDriveServiceHelper != null));
                        FileChangeStackDA.getInstance().delete(fileNum);
                    })
                    .addOnFailureListener((Exception exception) -> {
                        exception.printStackTrace();
                    });
        }
    }

    /**
     * Uploads one queued file. On success it reports the new Drive id and, once the queue is
     * empty, starts DataSynchService. A FileNotFoundException drops the row because the local file
     * is gone. A 404 is taken as a missing folder: the root folder is checked or re-created and
     * the upload retried once per distinct new folder id. Other failures leave the row queued.
     */
    private void createFile(String filePath, final String nameToSave, String subFolder, Action1<String> onUpdateFactory) {

        Log.d(LOG, "ImageViewerHelper_createFile, " + nameToSave + " : " + (mDriveServiceHelper != null));
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.createFile(parentActivity, nameToSave, subFolder,
                    filePath, onUpdateFactory)
                    .addOnSuccessListener((Pair<String, String> result) -> {
                        if (result != null) {
                            try {
                                onDriveFileCreated(result.first, result.second);
                                if (!FileChangeStackDA.getInstance().hasData())
                                    DataSynchService.start(parentActivity);
                            } catch (Exception ex) {
                                ErrorServices.save(ex);
                            }
                        }
                    })
                    .addOnFailureListener((Exception exception) -> {
                        Log.d(LOG, "ImageViewerHelper_createFile: failed, " + exception.getMessage());
                        exception.printStackTrace();
                        TrackUtils.onAction("ImageHelper", "CreateError", exception);
                        if (exception instanceof FileNotFoundException) {
                            FileChangeStackDA.getInstance().delete(filePath);
                        } else if (exception instanceof GoogleJsonResponseException) {
                            GoogleJsonResponseException e = (GoogleJsonResponseException) exception;
                            if (e.getStatusCode() == 404) {
                                Log.d(LOG, "DriveServiceHelper_createFile_404: " + e.getMessage());
                                createRootFolder((id, name) -> {
                                    // Retrying only with a different folder id stops an endless
                                    // loop when the same folder comes back.
                                    if (id != null && !TextUtils.equals(id, subFolder)) {
                                        Log.d(LOG, "ImageViewerHelper_folder created:, " + id + ", " + name);
                                        // The retry uses the folder id just returned, not the
                                        // one from the stack row.
                                        createFile(filePath, nameToSave, id, onUpdateFactory);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Overridable. The base forwards the current entity uid to the registered factory.
     */
    protected void onDriveFileCreated(String subPath, String gDriveId) {
        if(onDriveFileCreatedFactory != null)
            onDriveFileCreatedFactory.call(getCurrentUID(), subPath, gDriveId);
    }

    /**
     * For each pair, strips any ".del" suffix and deletes the local file. When requested, it first
     * queues action "2" with the pair's Drive id and no folder. The local delete happens even when
     * nothing is queued.
     */
    private static void _setFilesDeleted(boolean updateGDrive, String imagesFolder, List<Pair<String, String>> delFiles) {
        if (delFiles == null || delFiles.size() == 0) return;
        FileChangeStackDA fileChangeStackDA = new FileChangeStackDA();
        for (Pair<String, String> item : delFiles) {
            String fileNameToDel = item.first.replace(".del", "");
            File fileToDel = new File(imagesFolder + fileNameToDel);
            if (updateGDrive) {
                fileChangeStackDA.save(fileToDel.getAbsolutePath(), "2", item.second, null);
                Log.d(LOG, "ImageViewerHelper saved to delete " + imagesFolder + "/" + item.first + ", id:" + item.second);
            }
            fileToDel.delete();
        }

    }

    /**
     * Used when bookings are removed: local files whose names contain a booking id are deleted.
     * Every booking's attachments are collected so _setFilesDeleted can queue their Drive
     * deletions when Drive is on for this device. Null bookings and null ids are skipped, and
     * errors are saved.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void setDependantFilesDeleted(Context context, List<BookingSynchEntity> bookings) {
        if (bookings == null || bookings.size() == 0) return;
        try {
            String pictureFolder = ExportUtils.getPathToPictures(context);
            List<Pair<String, String>> deletedImages = new ArrayList<>();
            for (BookingSynchEntity booking : bookings) {
                String id = booking == null ? null : booking.getId();
                if (id == null) continue;
                File[] files = new File(pictureFolder).listFiles((dir, name) -> name.contains(id));
                if (files != null) {
                    if (files.length > 0) {
                        List<Pair<String, String>> filesToDel = booking.getAttachmentsList();
                        for (File file : files) {
                            file.delete();
                            Log.d(LOG, "ImageViewerHelper locally deleted" + file.getName());
                        }
                    }
                }
                deletedImages.addAll(booking.getAttachmentsList());
            }
            Log.d(LOG, "ImageViewerHelper_toDelete, " + deletedImages.size());
            _setFilesDeleted(FileUtils.getUseGoogleDriveOnThisDevice(), pictureFolder, deletedImages);
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Without a resolution it shows the platform error dialog and turns Drive off for this device.
     * Otherwise, including a null result, it retries client setup at most once per 48 hours
     * (172,800,000 ms) using "google_acc_init_time". A retry 10 hours after the last one is
     * skipped.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            if (connectionResult != null && !connectionResult.hasResolution()) {
                GoogleApiAvailability.getInstance().getErrorDialog(parentActivity, connectionResult.getErrorCode(), 0).show();
                FileUtils.setUseGoogleDriveOnThisDevice(false);
                return;
            }
            long mills = System.currentTimeMillis();
            if (mills - ExtendedPreferences.getLong("google_acc_init_time", 0) > 48 * 3600000L) {
                ExtendedPreferences.setLong("google_acc_init_time", mills);
                initGoogleAccountClient();
            }
        } catch (Exception e) {
            TrackUtils.onAction(this, "Exception", "val", e.getMessage());
        }
    }

    /**
     * Returns "" when no account is signed in. setDriveFolderAccess compares this with the target
     * email.
     */
    public String getUseGoogleDriveAccountName() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(parentActivity);
        if (account == null) {
            return "";
        } else {
            return account.getEmail();
        }
    }

    /**
     * The handler gets the account list, or null on failure. It is not called at all when no Drive
     * helper exists.
     */
    public void getFolderPermittedAccounts(String folderId, Action1<List<String>> handler) {
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.getFolderPermittedAccounts(parentActivity, folderId)
                    .addOnSuccessListener(returnedValue -> {
                        if (handler != null)
                            handler.call(returnedValue);
                    })
                    .addOnFailureListener(e -> {
                        if (handler != null)
                            handler.call(null);
                    });
        }
    }

    /**
     * Refuses to change access for the signed-in account itself and passes back a fixed message
     * instead. Otherwise it grants "writer" on the main folder, and the action receives the
     * returned value or the error message. Nothing happens without a Drive helper.
     */
    public void setDriveFolderAccess(String email, boolean needToNotify, Action1<String> action) {
        if(TextUtils.equals(email, getUseGoogleDriveAccountName())) {
            action.call(parentActivity.getString(R.string.fail_remove_self));
            return;
        }
        if (mDriveServiceHelper != null) {
            List<String> emails = new ArrayList<>();
            emails.add(email);
            mDriveServiceHelper.setFolderPermission(parentActivity, getDataStorageInfo().getMainFolderId(), emails, "writer", needToNotify)
                    .addOnSuccessListener(returnedValue -> {
                        if (action != null)
                            action.call(returnedValue);
                    })
                    .addOnFailureListener(e -> {
                        if (action != null)
                            action.call(e.getMessage());
                    });
        }
    }

    /**
     * Reports the usable root folder as (id, name), or (null, null) when setup or lookup fails. A
     * stored id is checked on Drive first. A missing id, a missing folder, or a failed check leads
     * to find-or-create.
     */
    public void createRootFolder(Action2<String, String> onFolderCreated) {
        if(!initGoogleAccountClient()) {
            Log.d(LOG, "createRootFolder, failed1");
            onFolderCreated.call(null, null);
            return;
        }
        if (mDriveServiceHelper == null) {
            Log.d(LOG, "createRootFolder, failed2");
            onFolderCreated.call(null, null);
        } else {
            String folderId = getDataStorageInfo().getMainFolderId();
            if (TextUtils.isEmpty(folderId)) {
                Log.d(LOG, "createRootFolder 3");
                startCreateFolder(onFolderCreated);
            } else {
                checkRootFolderExists(exists -> {
                    // A null result means the existence check itself failed, and it is treated the
                    // same as a missing folder.
                    if (exists == null || !exists) {
                        Log.d(LOG, "createRootFolder 2");
                        startCreateFolder(onFolderCreated);
                    } else {
                        Log.d(LOG, "createRootFolder 1");
                        onFolderCreated.call(folderId, getDataStorageInfo().getMainFolderName());
                    }
                });
            }
        }
    }

    /**
     * Only the main account (id 0) may create folders. Child accounts get a message, and the
     * callback is not invoked.
     */
    private void startCreateFolder(Action2<String, String> onFolderCreated) {
        Log.d(LOG, "startCreateFolder");
        if(ChildAccountEntity.getCurrentAccountId() == 0) {
            findOrCreateRootDriveFolder(onFolderCreated);
        } else {
            GUIUtils.makeSnack(parentActivity, parentActivity.getString(R.string.no_permissions));
        }
    }

    /**
     * Searches for, or creates, the root folder under a fixed name. On success it records the
     * creator (only if none is stored), the folder, and Drive use on this device, then reports
     * immediately or chains to the subfolder lookup. When the result has no id, only a log line is
     * written and the callback is not invoked.
     */
    private void findOrCreateRootDriveFolder(Action2<String, String> onFolderCreated) {
        String rootFolder = "Gnom Guru Images";
        Log.d(LOG, "findOrCreateRootDriveFolder, folderName=" + rootFolder);
        mDriveServiceHelper.getFolderId(parentActivity, rootFolder, ChildAccountEntity.getCurrentAccountId() == 0)
                .addOnSuccessListener(folder -> {
                    if (folder == null || TextUtils.isEmpty(folder.getFirst())) {
                        Log.d(LOG, "findOrCreateRootDriveFolder, folderId=" +
                                (folder == null ? "pair=null" : folder.getFirst()));
                    } else {
                        Log.d(LOG, "findOrCreateRootDriveFolder, folderId=" + folder.getFirst());
                        getDataStorageInfo().setCreator(getUseGoogleDriveAccountName());
                        getDataStorageInfo().setMainFolder(folder.getFirst(), folder.getSecond());
                        FileUtils.setUseGoogleDriveOnThisDevice(true);
                        if (getDataStorageInfo().getSubFolderName() == null) {
                            if (onFolderCreated != null)
                                onFolderCreated.call(folder.getFirst(), folder.getSecond());
                        } else {
                            findOrCreateSubFolder(onFolderCreated);
                        }
                        Log.d(LOG, "findOrCreateRootDriveFolder, Success, Got a folderId=" + folder.getFirst() + ", " + folder.getSecond());
                    }
                })
                .addOnFailureListener((Exception exception) -> {
                    exception.printStackTrace();
                    if (onFolderCreated != null)
                        onFolderCreated.call(null, null);
                    Log.d(LOG, "findOrCreateRootDriveFolder, Failed, Got an Exception " + exception.getMessage());
                });
    }

    /**
     * Reads the name of the stored main folder. mDriveServiceHelper is used without a null check,
     * so it must be initialized first. An empty name turns Drive off for this device, and a
     * renamed folder updates the stored name. The handler gets true or false, or null when the
     * request fails.
     */
    public void checkRootFolderExists(Action1<Boolean> handler) {
        String folderId = getDataStorageInfo().getMainFolderId();
        mDriveServiceHelper.getFolderName(parentActivity, folderId)
                .addOnSuccessListener(folderName -> {
                    Log.d("GNOM_IMG", "isFolderExists, true ? " + folderName);
                    FileUtils.setUseGoogleDriveOnThisDevice(!TextUtils.isEmpty(folderName));
                    if(!TextUtils.equals(folderName, getDataStorageInfo().getMainFolderName()))
                        getDataStorageInfo().setMainFolder(folderId, folderName);
                    if(ChildAccountEntity.getCurrentAccountId() == 0) {
                        getDataStorageInfo().setCreator(getUseGoogleDriveAccountName());
                    }
                    if (handler != null)
                        handler.call(!TextUtils.isEmpty(folderName));
                })
                .addOnFailureListener(e -> {
                    e.printStackTrace();
                    if (handler != null) {
                        Log.d("GNOM_IMG", "isFolderExists, exception " + e.getMessage());
                        handler.call(null);
                    }
                });
    }

    /**
     * Runs only when the main id and subfolder name are known and no subfolder id is stored.
     * Setting the "searching" placeholder synchronously makes a second call during the lookup
     * return at once. The blocking lookup runs on a new thread under the shared lock. On failure
     * the id is reset to null so a later call retries, and on success it is saved and both
     * handlers are called on that background thread.
     */
    private void findOrCreateSubFolder(Action2<String, String> onFolderCreated) {
        DataStorageInfo dataInfo = getDataStorageInfo();
        if (!TextUtils.isEmpty(dataInfo.getMainFolderId()) && !TextUtils.isEmpty(dataInfo.getSubFolderName()) &&
                TextUtils.isEmpty(dataInfo.subFolderId)) {//create subFolder
            dataInfo.subFolderId = "searching";
            new Thread(() -> {
                synchronized (synchObject) {
                    try {
                        Pair<String, String> folder = mDriveServiceHelper.findOrCreateSubFolder(parentActivity, dataInfo.getMainFolderId(), null, dataInfo.getSubFolderName());
                        if (folder == null || TextUtils.isEmpty(folder.first)) {
                            dataInfo.subFolderId = null;
                            Log.d(LOG, "findOrCreateSubFolder, folderId=" +
                                    (folder == null ? "pair=null" : folder.first));
                        } else {
                            dataInfo.setSubFolderId(folder.first);
                            Log.d(LOG, "findOrCreateSubFolder, folderId=" + folder.first);
                            if (onSubFolderCreatedHandler != null)
                                onSubFolderCreatedHandler.call(folder.first, folder.second);
                            if (onFolderCreated != null)
                                onFolderCreated.call(folder.first, folder.second);
                        }
                    } catch (Exception exception) {
                        dataInfo.subFolderId = null;
                        exception.printStackTrace();
                        if (onFolderCreated != null)
                            onFolderCreated.call(null, null);
                        Log.d(LOG, "findOrCreateSubFolder, Failed, Got an Exception " + exception.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Hook started from build(). The base does nothing.
     */
    protected void checkAndLoadFiles() {
    }

    /**
     * Hook that renders the given files. The base shows nothing and returns false.
     */
    protected boolean filesToForm(File[] filteredFiles) {
        return false;
    }

    /**
     * Hook returning the local files to display. The base returns null.
     */
    protected File[] getLocalFilesToShow() {
        return null;
    }

    /**
     * Works on a new thread and reports progress as (loaded, total, names still pending, error).
     * Attachments already present in the search folder are verified against Drive, and the others
     * are downloaded in parallel. With a target folder, ImageUtils.copyFilesToSpecificFolder runs
     * first and the search uses destFolderTmp, otherwise destFolder. Without Drive on this device,
     * or without a helper, it reports (0, 0, null, message).
     */
    protected synchronized void prepareFilesByCheckAndLoadFromDrive(Context context, List<Pair<String, String>> attachementIds, DriveServiceHelper driveServiceHelper, String targetFolder, String destFolder, String destFolderTmp, Action4<Integer, Integer, String[], String> action) {
        new Thread(() -> {
            try {
                final boolean[] error = {false};
                int sizeToLoad = attachementIds.size();

                boolean optimizedLoad = TextUtils.isEmpty(targetFolder);
                boolean specificDestFolder = !optimizedLoad;
                final String[] errorMessage = {null};
                if (!optimizedLoad)
                    ImageUtils.copyFilesToSpecificFolder(targetFolder, destFolder, destFolderTmp);
                String searchFolder = optimizedLoad ? destFolder : destFolderTmp;
                if (FileUtils.getUseGoogleDriveOnThisDevice() && driveServiceHelper != null) {
                    List<Pair<String, String>> toLoad = new ArrayList<>();
                    List<Pair<String, String>> toVerify = new ArrayList<>();
                    Set<String> loadFiles = new HashSet<>();
                    for (Pair<String, String> attachement : attachementIds) {
                        // A match is any file whose name contains the attachment name.
                        File[] searchFiles = new File(searchFolder).listFiles((File file, String name) -> name.contains(attachement.first));//already copied to the search folder
                        if(searchFiles == null || searchFiles.length == 0) {
                            toLoad.add(attachement);
                            loadFiles.add(attachement.first);
                        } else {
                            toVerify.add(attachement);
                        }
                    }

                    // The verification is asynchronous and does not delay the downloads below.
                    checkFilesOnDrive(toVerify, destFolder);

                    // Nothing to download, so a single call reports every attachment as loaded.
                    if (toLoad.isEmpty()) {
                        if (action != null) action.call(sizeToLoad, sizeToLoad, null, null);
                        return;
                    }
                    // The first report gives zero loaded and the full set of names still pending.
                    if (action != null) action.call(0, toLoad.size(), loadFiles.toArray(new String[loadFiles.size()]), null);
                    final int[] loaded = {0};
                    for (int i = 0; i < toLoad.size(); i++) {
                        final Pair<String, String> item = toLoad.get(i);
                        Log.d(LOG, "ImageViewerHelper_FileStartLoad:" + item.first + " :: " + item.second);
                        // The result array holds file name, Drive id and status. An empty status
                        // or "200" counts as success. Completions are serialized on context so the
                        // counter and pending set stay consistent across parallel downloads.
                        driveServiceHelper.readFile(item.first, item.second, destFolder).addOnCompleteListener((task -> {
                            Log.d(LOG, "ImageViewerHelper_FileLoaded:" + task.getResult());
                            try {
                                synchronized (context) {
                                    // The error flag and message reflect the most recent completed
                                    // download, since each completion overwrites them.
                                    error[0] = !TextUtils.isEmpty(task.getResult()[2]) && !TextUtils.equals(task.getResult()[2], "200");
                                    loadFiles.remove(item.first);
                                    errorMessage[0] = error[0] ? task.getResult()[2] : null;
                                    // With a target folder, the downloaded file is also copied
                                    // into the temp folder the screen reads from.
                                    if (specificDestFolder && !TextUtils.isEmpty(task.getResult()[0])) {
                                        ImageUtils.copyFile(new File(destFolder, task.getResult()[0]), destFolderTmp);
                                    }
                                    loaded[0]++;
                                    if (action != null) {// create function "onDriveFileCreated" will call action
                                        // Attachments stored without a Drive id get the downloaded
                                        // file's id through onDriveFileCreated.
                                        if(TextUtils.isEmpty(item.second)) {//drive id has not been initially set
                                            onDriveFileCreated(item.first, task.getResult()[1]);
                                        }
                                        action.call(loaded[0], toLoad.size(), loadFiles.toArray(new String[loadFiles.size()]), errorMessage[0]);
                                    }
                                }
                            } catch (Exception e) {
                                // A failed task makes getResult throw. That is reported with the
                                // current count and the exception message.
                                ErrorServices.save(e);
                                if (action != null) action.call(loaded[0], toLoad.size(), null, e.getMessage());
                            }
                        }));
                    }
                } else {
                    errorMessage[0] = "Google Drive is not initialized";
                    if (action != null) action.call(0, 0, null, errorMessage[0]);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
                if (action != null) action.call(0, 0, null, e.getMessage());
            }
        }).start();
    }

    /**
     * For each attachment present in destFolder, it asks Drive whether the file exists. No Drive
     * id means the file is queued for upload into the current folder, and the queue is replayed at
     * once. A different id is recorded through onDriveFileCreated. Attachments missing locally are
     * skipped, and destFolder must end with a separator.
     */
    protected void checkFilesOnDrive(List<Pair<String, String>> filesToCheck, String destFolder) {
        for (Pair<String, String> pair : filesToCheck) {
            if (!new File(destFolder + pair.first).exists()) continue;
            String driveFolderId = getDataStorageInfo().getFolderId();
            mDriveServiceHelper.exists(pair.first, pair.second).addOnCompleteListener(task -> {
                String[] checkResult = task.getResult();
                if (checkResult != null) {
                    String driveFileId = checkResult[1];
                    if (TextUtils.isEmpty(driveFileId)) {
                        new FileChangeStackDA().save(new File(destFolder + pair.first).getAbsolutePath(), "1", "", driveFolderId);
                        updateGoogleDrive();
                    } else if (!TextUtils.equals(pair.second, driveFileId)) {
                        onDriveFileCreated(checkResult[0], checkResult[1]);
                    }
                }
            });
        }
    }

    /**
     * Lifecycle hooks for subclasses. The no-argument save reports false here.
     */
    public void onActivityStart() {
        //do nothing here
    }

    public void onActivityStop() {
        //do nothing here
    }

    public boolean saveImagesChanges() {
        //do nothing here
        return false;
    }

    /**
     * Inner class, so it reaches the helper's entity, fragment and activity. While the manage
     * panel is visible, a tap toggles the item's checkbox. Otherwise images open in the slider and
     * other files in an external viewer.
     */
    class OnImageClickListener implements View.OnClickListener {
        int _position;

        public OnImageClickListener(int position) {
            _position = position;
        }

        @Override
        public void onClick(View v) {
            try {
                if (getImageManagePanel() != null && getImageManagePanel().getVisibility() == View.VISIBLE) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    CheckBox cb = (CheckBox) parent.findViewById(R.id.selectCheckBox);
                    cb.setChecked(!cb.isChecked());
                } else {
                    // The path is stored under the R.id.data tag here, whereas delete reads
                    // imageView1's plain tag.
                    String absoluteFileName = (String) v.getTag(R.id.data);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUrl(absoluteFileName));
                    if (mimeType != null && mimeType.startsWith("image/")) {//including "image/gif"
                        String uid = getCurrentUID();
                        // The slider receives every image among the entity's temporary files.
                        // filterImages refills fileTags with their paths, and the tapped path is
                        // appended after them.
                        File[] files = ImageUtils.getImageFilesFromTmp(getParentActivity(), uid);
                        ArrayList<String> fileTags = new ArrayList<>();
                        File[] filesImages = filterImages(files, fileTags);
                        fileTags.add(absoluteFileName);
                        Intent intent = new Intent(getParentActivity(), ImageSliderActivity.class);
                        // The slider menu is enabled only when at least one image file was found.
                        intent.putExtra("showMenu", filesImages.length > 0 && filesImages[0] != null);
                        intent.putExtra("file_list", filesImages);
                        intent.putExtra("tag_list", fileTags);
                        intent.putExtra("selectItem", absoluteFileName);
                        if (getFragment() != null)
                            getFragment().startActivityForResult(intent, REQUEST_SLIDER_PHOTO);
                        else
                            getParentActivity().startActivityForResult(intent, REQUEST_SLIDER_PHOTO);
                    } else {
                        // Non-image files open through ACTION_VIEW with a URI from GUIUtils and a
                        // type guessed from the extension.
                        Intent showFile = new Intent(Intent.ACTION_VIEW);
                        Uri photoURI = GUIUtils.getUriForFile(absoluteFileName, showFile);
                        showFile.setDataAndType(photoURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtensionFromUrl(absoluteFileName)));
                        getParentActivity().startActivity(showFile);
                    }
                }
            } catch (Exception e) {
                TrackUtils.onAction(this, "ShowImageError", e);
            }
        }

        private boolean isImageFile(File file) {
            String extension = getFileExtension(file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return mimeType != null && mimeType.startsWith("image/");
        }

        /**
         * Examples: "photo.JPG" gives "jpg", while ".hidden" and "name." give "", because a dot at
         * the start or end is ignored.
         */
        private String getFileExtension(File file) {
            String name = file.getName();
            int dotIndex = name.lastIndexOf(".");
            if (dotIndex > 0 && dotIndex < name.length() - 1) {
                return name.substring(dotIndex + 1).toLowerCase();
            }
            return "";
        }

        /**
         * Clears filePaths first, then keeps only files whose extension maps to an "image/" type,
         * filling filePaths in the same order.
         */
        private File[] filterImages(File[] files, ArrayList<String> filePaths) {
            ArrayList<File> imageFiles = new ArrayList<>();
            if (filePaths.size() > 0) {
                filePaths.clear();
            }
            for (File file : files) {
                if (isImageFile(file)) {
                    imageFiles.add(file);
                    filePaths.add(file.getAbsolutePath());
                }
            }
            File[] resultArray = new File[imageFiles.size()];
            imageFiles.toArray(resultArray);
            return resultArray;
        }


        /**
         * Returns the text after the last "." in the final path segment, with case kept, or ""
         * when there is none. For example, "/data/img/a.v2.jpg?x=1#p" gives "jpg". A "#" or "?" in
         * the very first position is not stripped.
         */
        public String getFileExtensionFromUrl(String url) {
            if (!TextUtils.isEmpty(url)) {
                // Remove fragment identifier, if present.
                int fragmentPos = url.lastIndexOf('#');
                if (fragmentPos > 0) {
                    url = url.substring(0, fragmentPos);
                }
                // Remove query string, if present.
                int queryPos = url.lastIndexOf('?');
                if (queryPos > 0) {
                    url = url.substring(0, queryPos);
                }
                // Remove path, if present.
                int lastSlashPos = url.lastIndexOf('/');
                if (lastSlashPos >= 0) {
                    url = url.substring(lastSlashPos + 1);
                }
                // If we don't have a name remaining, nothing to do.
                if (!url.isEmpty()) {
                    // Identify and return the extension, if any.
                    int lastPeriodPos = url.lastIndexOf('.');
                    if (lastPeriodPos >= 0) {
                        return url.substring(lastPeriodPos + 1);
                    }
                }
            }
            return "";
        }

    }
}
