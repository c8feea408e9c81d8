/*
 * Builds and runs the Google Drive group of a settings screen: a master switch, an account row
 * with a sign-in button, a per-device checkbox, a folder row and a permitted-accounts row. The
 * click and check listeners update a lazily created GoogleDriveState, which keeps the "use_GD"
 * setting and the per-device flag in storage, and then call checkGoogleDriveState. That method
 * pushes the state back into every view and may start an asynchronous root-folder check whose
 * callback calls it again. The changeFromCode flag is shared by all of these and stops the
 * listeners from acting while code is updating the views. checkGoogleDriveState dereferences views
 * that only the define* methods assign, so defineGoogleDriveSection must run before build or
 * onActivityResult.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.FileChangeStackDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.FileViewerHelperBase;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;

import java.util.Timer;
import java.util.TimerTask;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func2;

public class GoogleDriveSetupHelper {

    private final FileViewerHelperBase fileViewHelper;
    /**
     * Listener for the group's key switcher. It writes "use_GD" straight to settings without going
     * through GoogleDriveState, so the in-memory useGoogleDrive value is not updated by this path.
     */
    Func2<CompoundButton, Boolean, Boolean> checkedChangeListener = (button, b) -> {
        SettingsServices.setBool("use_GD", b);

        return true;
    };
    /**
     * Row views are assigned by the define* methods and stay null until defineGoogleDriveSection
     * has run.
     */
    private final PreferenceBaseActivity parentActivity;
    private CompoundButton googleDriveButton;
    private ViewGroup googleDriveFolderButton;
    private ViewGroup googleAccountButton;
    private ViewGroup permittedAccountsButton;
    private ViewGroup useGoogleDriveOnThisDeviceLayout;

    /**
     * The helper is bound to an empty ClientSynchEntity. Its user-complete callback passes the
     * account name to checkGoogleAccount, which needs googleAccountButton to be assigned already.
     */
    public GoogleDriveSetupHelper(PreferenceBaseActivity parentActivity) {
        this.parentActivity = parentActivity;
        fileViewHelper = new FileViewerHelperBase(parentActivity);
        fileViewHelper.setOnRequestUserCompleteFactory(s -> checkGoogleAccount(s));
        fileViewHelper.setCurrentEntity(new ClientSynchEntity())
                .build(false);
    }

    /**
     * Cancels only the timer most recently started by startUploadFilesTimer, because each new
     * timer replaces the reference.
     */
    public void dispose() {
        if (uploadFilesTimer != null)
            uploadFilesTimer.cancel();
        if (fileViewHelper != null)
            fileViewHelper.dispose();
    }

    private GoogleDriveState _driveStateObject;

    /**
     * The state is created on first use, not in the constructor. Its constructor reads the
     * settings and fileViewHelper at that moment. It may also reset "use_GD" to false and start
     * account-client initialisation.
     */
    private GoogleDriveState getDriveState() {
        if (_driveStateObject == null)
            _driveStateObject = new GoogleDriveState(parentActivity);
        return _driveStateObject;
    }

    /**
     * Define View for GoogleDrive group preference item
     */
    public SettingsCollapsableGroup defineGoogleDriveSection(LayoutInflater inflater) {
        SettingsCollapsableGroup settingsCollapsableGroup = new SettingsCollapsableGroup();
        // The order of these calls sets the order of the rows: switch, account, this device,
        // folder, permitted accounts.
        settingsCollapsableGroup.addKeySwitcher(null, defineSwitcherForAdmin(inflater), checkedChangeListener)
                .add(defineChooseAccount(inflater))
                .add(defineUseOnThisDevice(inflater))
                .add(defineDriveFolder(inflater))
                .add(defineAllowedAccounts(inflater));

        return settingsCollapsableGroup;
    }

    private View defineAllowedAccounts(LayoutInflater inflater) {
        permittedAccountsButton = parentActivity.addButtonPreference(inflater, parentActivity.getString(R.string.google_drive_accounts), "", 0, parentActivity.getString(R.string.use_google_drive_shared));
        permittedAccountsButton.setOnClickListener((v) -> defineGoogleDriveFolderPermittedAccountsClick());
        // This admin-only visibility applies only at creation. Every run of checkGoogleDriveState
        // replaces it with a stricter condition.
        permittedAccountsButton.setVisibility(ChildAccountEntity.getCurrent().isAdmin() ? View.VISIBLE : View.GONE);

        return permittedAccountsButton;
    }

    private View defineDriveFolder(LayoutInflater inflater) {
        // Shows the "choose" text while no main folder id is stored; otherwise shows the folder's
        // name and id.
        String driveFolderNameText = TextUtils.isEmpty(fileViewHelper.getDataStorageInfo().getMainFolderId()) ?
                parentActivity.getString(R.string.choose) : fileViewHelper.getDataStorageInfo().getMainFolderNameAndId();
        googleDriveFolderButton = parentActivity.addButtonPreference(inflater, parentActivity.getString(R.string.folder_for_files), driveFolderNameText, 0);
        googleDriveFolderButton.setOnClickListener((v) -> defineSelectGoogleDriveFolderClick());
        // Only admins can click the row. Whether it is visible is decided later by
        // updateGoogleDriveFolderItem.
        googleDriveFolderButton.setEnabled(ChildAccountEntity.getCurrent().isAdmin());

        return googleDriveFolderButton;
    }

    private View defineUseOnThisDevice(LayoutInflater inflater) {
        useGoogleDriveOnThisDeviceLayout = parentActivity.addCheckBoxPreference(inflater, parentActivity.getString(R.string.use_on_this_device),
                null, FileUtils.getUseGoogleDriveOnThisDevice(), 0, (button, b) -> {
                    // While code is changing the views, the listener does nothing and returns
                    // true.
                    if (!changeFromCode) {
                        // Turning the box off is saved at once and then shown across the whole
                        // group.
                        if (!b) {
                            getDriveState().setUseOnThisDevice(b);
                            checkGoogleDriveState();
                        } else {
                            // On Android 13 and later hasStoragePermissions always returns true,
                            // so this early uncheck only happens on older versions without storage
                            // permissions.
                            if (!hasStoragePermissions())
                                button.setChecked(false);

                            boolean needSetPerm = true;
                            // From Android 13 (TIRAMISU) on, the legacy storage permissions are
                            // not requested, and the same decision below runs directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                needSetPerm = false;

                            if (needSetPerm)
                                parentActivity.ensureHavePermission(new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.extra_permission_required_storage,
                                        R.string.define_permissions_in_settings,
                                        (unused) -> {
                                            // The device can be enabled only while the master
                                            // switch is on; otherwise the box is reverted instead
                                            // of saving the flag.
                                            if (b && !getDriveState().getUseGoogleDrive()) {
                                                button.setChecked(false);
                                            } else {
                                                getDriveState().setUseOnThisDevice(b);
                                                checkGoogleDriveState();
                                            }
                                        }, null);
                            else {
                                if (b && !getDriveState().getUseGoogleDrive()) {
                                    button.setChecked(false);
                                } else {
                                    getDriveState().setUseOnThisDevice(b);
                                    checkGoogleDriveState();
                                }
                            }
                        }

                        return false;
                    }

                    return true;
                });

        return useGoogleDriveOnThisDeviceLayout;
    }

    private View defineChooseAccount(LayoutInflater inflater) {
        // The title is a literal string. The subtitle starts as the "choose" text until
        // checkGoogleAccount fills in a name.
        googleAccountButton = parentActivity.addButtonPreference(inflater, "Google Drive Account", parentActivity.getString(R.string.choose), 0);
        // define Google signin button
        Button signInButton = (Button) inflater.inflate(R.layout.item_preference_google_signin, null);
        ((ViewGroup) googleAccountButton.findViewById(R.id.dummyContainer)).addView(signInButton);
        // Acts as a toggle. When signed in, it revokes access and then refreshes the row with
        // whatever name the helper now reports. When not signed in, it starts the sign-in flow,
        // whose result comes back through onActivityResult.
        googleAccountButton.setOnClickListener((v)-> {
            if (getDriveState().isSignedIn()) {
                signOut(parentActivity, () -> checkGoogleAccount(fileViewHelper.getUseGoogleDriveAccountName()));
            } else {
                fileViewHelper.initGoogleAccountClient(true, false);
            }
        });

        return googleAccountButton;
    }

    /**
     * Builds a Google Sign-In client with default options plus email and revokes this app's access
     * for the account. The action runs from a completion listener, so it runs whether the revoke
     * succeeded or failed.
     */
    public void signOut(Activity activity, Action0 action) {
        Log.d("GNOM_IMG", "signOut 1");
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        final GoogleSignInClient googleClient = GoogleSignIn.getClient(activity, gso);

        Log.d("GNOM_IMG", "signOut 2, " + (googleClient != null));

        if (googleClient != null) {
            googleClient.revokeAccess().addOnCompleteListener(task -> {
                Log.d("GNOM_IMG", "revokeAccess done");
                if (action != null) {
                    action.call();
                }
            });
        }
    }

    private View defineSwitcherForAdmin(LayoutInflater inflater) {
        // The switch's first checked state comes from whether an account is signed in, not from
        // "use_GD". The delayed checkGoogleDriveState in build later sets it from useGoogleDrive.
        boolean isSignedIn = getDriveState().isSignedIn();
        View item = PreferenceBaseActivity.addCheckBoxPreference(parentActivity, inflater, 1, "Google Drive", null,
                isSignedIn, 0, parentActivity.getString(R.string.use_google_drive_for_images),
                // check listener
                (button, b) -> {
            // Turning the switch on without business rights resyncs the views so the switch shows
            // the stored state again. If this happens while changeFromCode is set,
            // checkGoogleDriveState returns early.
            if (b && !PaymentLogic.canUseBusiness(parentActivity)) {
                // return state
                checkGoogleDriveState();

                return false;
            } else if (b && !changeFromCode) {
                // A user turning the switch on must confirm first. OK saves with force and
                // resyncs; cancel unchecks the switch.
                new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, parentActivity.getString(R.string.primary_account_synch_description), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object attach) {
                        getDriveState().setUseGoogleDrive(b, true);
                        checkGoogleDriveState();
                    }

                    @Override
                    public void onNegativeClick(Object attach) {
                        button.setChecked(false);
                    }
                }, false);

                return false;
            } else if (!changeFromCode) {
                // A user turning the switch off is saved with force. That writes "use_GD" false
                // and, on a single device, also clears the per-device flag.
                getDriveState().setUseGoogleDrive(b, true);
                checkGoogleDriveState();

                return false;
            }

            return true;
        });
        googleDriveButton = (CompoundButton) item.findViewById(R.id.checkBoxView);

        return item;
    }

    private void defineGoogleDriveFolderPermittedAccountsClick() {
        // Asks for an email address. "allow" grants that account access to the Drive folder and
        // "forbid" removes it. Both report back through showShareFolderResult.
        GUIUtils.getValueFromDialog(parentActivity, parentActivity.getString(R.string.access), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "",
                parentActivity.getString(R.string.activity_register_user_enter_email_message),
                parentActivity.getString(R.string.allow), (userResponse) -> {
                    fileViewHelper.setDriveFolderAccess(userResponse, true, this::showShareFolderResult);
                }, parentActivity.getString(R.string.forbid), (userResponse) -> {
                    fileViewHelper.setDriveFolderAccess(userResponse, false, this::showShareFolderResult);
                }, parentActivity.getString(R.string.cancel), null);
    }

    private void showShareFolderResult(String result) {
        // Only the exact string "ok" counts as success. Any other result, including null, is shown
        // after the failure message with a space between them.
        boolean isOk = TextUtils.equals("ok", result);
        if (isOk)
            updatePermittedAccountsButton();

        GUIUtils.makeSnack(parentActivity, isOk ? parentActivity.getString(R.string.operation_succeed) : parentActivity.getString(R.string.operation_failed) + " " + result);
    }

    private void checkGoogleAccount(String name) {
        // The account row is visible only while Drive use is on. An empty or null name hides the
        // title and subtitle and shows the sign-in button container instead.
        googleAccountButton.setVisibility(getDriveState().getUseGoogleDrive() ? View.VISIBLE : View.GONE);

        boolean nameIsEmpty = TextUtils.isEmpty(name);
        String nameText = nameIsEmpty ? parentActivity.getString(R.string.choose) : name;
        googleAccountButton.findViewById(R.id.subtitleTextView).setVisibility(nameIsEmpty ? View.GONE : View.VISIBLE);
        googleAccountButton.findViewById(R.id.titleTextView).setVisibility(nameIsEmpty ? View.GONE : View.VISIBLE);
        googleAccountButton.findViewById(R.id.dummyContainer).setVisibility(nameIsEmpty ? View.VISIBLE : View.GONE);

        ((TextView) googleAccountButton.findViewById(R.id.subtitleTextView)).setText(nameText);
        // The tag keeps the raw name, possibly null. The missing-folder dialog in
        // defineSelectGoogleDriveFolderClick reads it back.
        googleAccountButton.setTag(name);

        // After this call the signed-in flag depends only on whether the helper reported a
        // non-empty account name.
        getDriveState().setSignedIn(!TextUtils.isEmpty(name));
    }

    private void updatePermittedAccountsButton() {
        ((TextView) permittedAccountsButton.findViewById(R.id.subtitleTextView)).setText("...");
        // Shows "..." while the lookup runs. A null result becomes empty text; otherwise the
        // accounts are joined with ", ", so two accounts a and b show as "a, b".
        fileViewHelper.getFolderPermittedAccounts(fileViewHelper.getDataStorageInfo().getMainFolderId(), (data) -> {
            String permittedAccounts = data == null ? "" : TextUtilsExt.join(data, ", ", s -> s.toString());
            ((TextView) permittedAccountsButton.findViewById(R.id.subtitleTextView)).setText(permittedAccounts);
        });
    }

    private void updateGoogleDriveFolderItem() {
        // Returns early because this can be called before the folder row has been built.
        if (googleDriveFolderButton == null)
            return;
        // The folder row is shown only when Drive use is on and an account is signed in.
        googleDriveFolderButton.setVisibility(getDriveState().getUseGoogleDrive() && getDriveState().isSignedIn() ? View.VISIBLE : View.GONE);
        TextView subtitleTextView = ((TextView) googleDriveFolderButton.findViewById(R.id.subtitleTextView));
        subtitleTextView.setVisibility(View.VISIBLE);
        String textToShow = getDriveState().getFolderNameText();
        Log.d("GNOM_IMG", "updateGoogleDriveFolderItem, subtitleTextView " + textToShow);
        subtitleTextView.setText(textToShow);

        // Uses the error colour for any non-null state other than "exists", which includes
        // "checking", "create" and "absent". A null state, shown as "...", uses the default
        // description colour.
        subtitleTextView.setTextColor(ContextCompat.getColor(parentActivity, GUIUtils.getThemeColor(parentActivity, !"exists".equals(getDriveState().getFolderCheckState()) && getDriveState().getFolderCheckState() != null ? R.attr.error : R.attr.fore_color_descr_def)));
    }

    private int folderClickCounter;
    /**
     * If the folder is already confirmed, the click only counts toward the hidden action.
     * Otherwise canConnectToGoogleDrive checks network, business rights and sign-in, and starts
     * the account client as a side effect. Then either a folder is created when no id is stored,
     * or the user chooses between creating one and signing in again with full access.
     */
    private void defineSelectGoogleDriveFolderClick() {
        // check if exists
        if (getDriveState().hasFolder) {
            onFolderItemClick();
        } else if (canConnectToGoogleDrive()) {
            if (TextUtils.isEmpty(fileViewHelper.getDataStorageInfo().getMainFolderId())) {
                createDriveFolder();
            } else if (!getDriveState().hasFolder) {
                // The account name comes from the tag set in checkGoogleAccount. Null is replaced
                // with an empty string so the formatted message never contains "null".
                String accountName = (String) googleAccountButton.getTag();
                if (TextUtils.isEmpty(accountName))
                    accountName = "";
                // ask create or use another account
                new UserDialog().setCancelable(true).show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK,
                        new int[]{R.string.create, 0, R.string.full_access},
                        String.format(parentActivity.getString(R.string.no_drive_folder_for_account), accountName), new DialogListener() {
                            @Override
                            public void onNegativeClick(Object attach) {
                                createDriveFolder();
                            }

                            @Override
                            public void onPositiveClick(Object attach) {
                                // The full-access path revokes access, saves the
                                // GOOGLE_DRIVE_FULL_ACCESS preference, and starts the account
                                // client again with its second argument true. If no account is
                                // signed in, choosing this does nothing.
                                if (getDriveState().isSignedIn()) {
                                    signOut(parentActivity, () -> {
                                        checkGoogleAccount(fileViewHelper.getUseGoogleDriveAccountName());
                                        ExtendedPreferences.setBool("GOOGLE_DRIVE_FULL_ACCESS", true);
                                        fileViewHelper.initGoogleAccountClient( true, true);
                                    });
                                }
                            }
                        }, true);
            }
        }
    }

    private void onFolderItemClick() {
        long currentTimeMillis = System.currentTimeMillis();
        // Counts a click when it follows the previous one within 1000 ms, or when no series is
        // running (time 0). A slower click resets the count to 0.
        if (currentTimeMillis - lastFilderItemClickTime < 1000 || lastFilderItemClickTime == 0)
            folderClickCounter++;
        else
            folderClickCounter = 0;

        lastFilderItemClickTime = currentTimeMillis;
        // hidden action after more than 10 fast clicks
        if (folderClickCounter > 10) {
            // If the change queue already holds entries, the upload resumes with a progress
            // dialog. If not, the user is asked to confirm a full synchronisation scan.
            if (FileChangeStackDA.getInstance().hasData()) {
                continueUploadToGoogleDrive();
            } else {
                new UserDialog().show(parentActivity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.cancel, 0, R.string.ok}, parentActivity.getString(R.string.synch_service_title) + "?", new DialogListener() {
                            @Override
                            public void onPositiveClick(Object attach) {
                                startImageSynch();
                            }
                        },
                        true);
            }
            // Both values are reset so the next series starts again from the first-click rule.
            folderClickCounter = 0;
            lastFilderItemClickTime = 0;
        }
    }

    private void continueUploadToGoogleDrive() {
        // The dialog cannot be cancelled and stays open when its work finishes. Only the timer
        // started below, or a failure, closes it.
        CustomProgressDialog customProgressDialog = new CustomProgressDialog(parentActivity)
                .setText(parentActivity.getString(R.string.data_process_progress_message))
                .setCancelableDialog(false).setKeepOpenedOnFinish(true);
        // The factory receives a callback that changes the dialog title. The upload is started
        // first, and then the timer watches the queue until it is empty.
        customProgressDialog.setFactory((titleChangeFactory) -> {
            fileViewHelper.updateGoogleDrive(titleChangeFactory);
            // start timer to check rest items for upload
            startUploadFilesTimer(customProgressDialog, titleChangeFactory);
        });
        customProgressDialog.show();
    }

    private Timer uploadFilesTimer;

    private void startUploadFilesTimer(CustomProgressDialog customProgressDialog, Action1<String> titleChangeFactory) {
        Timer __timer = new Timer();
        // Keeps only the latest timer. Starting a second one leaves the first running without a
        // reference that dispose can cancel.
        uploadFilesTimer = __timer;
        // The first check runs after 1 s, then every 2 s, on the Timer's own thread. The timer
        // cancels itself and closes the dialog when the upload queue count reaches 0 (dispose also
        // cancels it); until then it updates the title with the remaining count.
        __timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // check rest items for upload
                int countFilesToUpload = FileChangeStackDA.getInstance().getCount();
                // An empty queue ends the polling: the dialog is closed and this timer stops
                // itself.
                if (countFilesToUpload == 0) {
                    customProgressDialog.dismiss();
                    __timer.cancel();
                } else {
                    // show amount of files to upload
                    titleChangeFactory.call("Uploading...\n\nFiles to upload: " + countFilesToUpload);
                }
            }
        }, 1000, 2000);
    }

    private void startImageSynch() {
        // Runs a full scan with a fresh ImageViewerHelper that has no entity attached, reporting
        // progress through the dialog title. Afterwards it polls the upload queue the same way
        // continueUploadToGoogleDrive does.
        CustomProgressDialog customProgressDialog = new CustomProgressDialog(parentActivity)
                .setText(parentActivity.getString(R.string.data_process_progress_message))
                .setCancelableDialog(false).setKeepOpenedOnFinish(true);
        customProgressDialog.setFactory((titleChangeFactory) -> {
            // The message starts as failure and changes to success only after
            // checkAllFilesToUpload returns without throwing.
            String msg = parentActivity.getString(R.string.operation_failed);
            try {

                ImageViewerHelper imageViewerHelper = new ImageViewerHelper(parentActivity, null);
                imageViewerHelper.initGoogleAccountClient(false, false);
                imageViewerHelper.build(false);
                imageViewerHelper.checkAllFilesToUpload(titleChangeFactory);
                msg = parentActivity.getString(R.string.operation_succeed);

                startUploadFilesTimer(customProgressDialog, titleChangeFactory);
            } catch (Exception exc) {
                ErrorServices.save(exc);
                customProgressDialog.dismiss();
            } finally {
                final String msgFin = msg;
                // The snackbar is posted to the UI thread whether the scan succeeded or failed.
                // Its own errors are saved instead of being thrown.
                parentActivity.runOnUiThread(() -> {
                    try {
                        GUIUtils.makeSnack(parentActivity, msgFin);
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                });
            }
        });

        customProgressDialog.show();
    }

    private void createDriveFolder() {
        // Clearing the state makes the folder row show "..." while the folder is being created.
        getDriveState().setDriveCheckState(null);
        updateGoogleDriveFolderItem();
        fileViewHelper.createRootFolder((id, error) -> {
            Log.d("GNOM_IMG", "5, set checked ");
            // A non-null id turns Drive use on with force. It also marks the folder as present,
            // which turns the per-device flag on and sets the state to "exists". The error
            // argument is not read; the views are resynced in every case.
            if (id != null) {
                getDriveState().setUseGoogleDrive(true, true);
                getDriveState().setHasFolder(true);
            }
            checkGoogleDriveState();
        });
    }

    private boolean hasStoragePermissions() {
        // From Android 13 on, the legacy storage permissions are not checked. Earlier versions
        // need both read and write to be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The checks run in order and stop at the first failure. No network shows a snackbar, missing
     * business rights fail silently, and a missing Google account starts a sign-in request.
     * Success also starts the account client.
     */
    private boolean canConnectToGoogleDrive() {
        if (!PhoneUtils.isNetworkAvailable(parentActivity)) {
            GUIUtils.makeSnack(parentActivity, parentActivity.getString(R.string.no_internet_connection));
            Log.d("GNOM_IMG", "2, set checked ");

            return false;
        } else if (!PaymentLogic.canUseBusiness(parentActivity)) {
            Log.d("GNOM_IMG", "3, set checked ");

            return false;
        } else if (!tryConnectToGoogleDrive()) {
            Log.d("GNOM_IMG", "4, set checked ");

            return false;
        } else {
            fileViewHelper.initGoogleAccountClient( true, false);
        }

        return true;
    }

    public boolean tryConnectToGoogleDrive() {
        // check if has Google account on phone
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(parentActivity);
        if (account == null) {
            ImageViewerHelper.requestUserSignIn(parentActivity);

            return false;
        }
        TrackUtils.onAction(this, "GoogleDriveAccountGetOk");

        return true;
    }

    /**
     * In-memory copy of the Drive settings for this screen. The use and per-device flags are
     * written to storage when they are set. isSignedIn, hasFolder and folderCheckState are kept
     * only in memory. hasFolder starts false each time the object is created, so the folder is
     * checked again.
     */
    private class GoogleDriveState {
        private final boolean isSingleDevice;
        private final Activity activity;
        private boolean useGoogleDrive;

        public boolean getUseGoogleDrive() {
            return useGoogleDrive;
        }

        /**
         * The field is always updated, but it is saved only when enabling or when force is set;
         * for example, (false, false) changes memory only. On a single device the per-device flag
         * follows the same value.
         */
        public void setUseGoogleDrive(boolean useGoogleDrive, boolean force) {
            Log.d("GNOM_IMG","setUseGoogleDrive " + useGoogleDrive + force);
            this.useGoogleDrive = useGoogleDrive;
            if (useGoogleDrive || force) {
                SettingsServices.setBool("use_GD", useGoogleDrive);
                if (isSingleDevice) {
                    FileUtils.setUseGoogleDriveOnThisDevice(useGoogleDrive);
                    setUseOnThisDevice(useGoogleDrive);
                }
            }
        }

        private boolean useOnThisDevice;

        /**
         * Without business rights, "use_GD" is reset to false before it is read, so useGoogleDrive
         * starts false. It counts as a single device when the devices count is below 2.
         */
        public GoogleDriveState(Activity activity) {
            this.activity = activity;
            if (!PaymentLogic.canUseBusiness(null))
                SettingsServices.setBool("use_GD", false);
            this.isSingleDevice = AccountUtils.getDevicesCount() < 2;
            useGoogleDrive = SettingsServices.getBool("use_GD", false);
            useOnThisDevice = FileUtils.getUseGoogleDriveOnThisDevice();
            folderId = fileViewHelper.getDataStorageInfo().getMainFolderId();
            isSignedIn = GoogleSignIn.getLastSignedInAccount(activity) != null;
            // When Drive use is on but no account is cached, the constructor starts the account
            // client to get the user signed in.
            if (useGoogleDrive && !isSignedIn) {
                fileViewHelper.initGoogleAccountClient( true, false);
            }
            hasFolder = false;
        }

        public boolean getUseOnThisDevice() {
            return useOnThisDevice;
        }

        public void setUseOnThisDevice(boolean useOnThisDevice) {
            this.useOnThisDevice = useOnThisDevice;
            FileUtils.setUseGoogleDriveOnThisDevice(useOnThisDevice);
        }

        /**
         * Writes both flags unconditionally, unlike setUseGoogleDrive, which may skip the write.
         */
        public void save() {
            SettingsServices.setBool("use_GD", useGoogleDrive);
            FileUtils.setUseGoogleDriveOnThisDevice(useOnThisDevice);
        }

        private String folderId;
        private boolean isSignedIn;

        public boolean isSignedIn() {
            return isSignedIn;
        }

        /**
         * "exists" shows the folder name and id; any other state is turned into text by
         * getFolderCheckStateText.
         */
        public String getFolderNameText() {
            String folderNameText;
            if ("exists".equals(getFolderCheckState()))
                folderNameText = fileViewHelper.getDataStorageInfo().getMainFolderNameAndId();
            else
                folderNameText = getFolderCheckStateText();
            return folderNameText;
        }

        private String getFolderCheckState() {
            return folderCheckState;
        }

        /**
         * Maps the state to display text: null becomes "...", and "absent" adds a creator line
         * when the creator is known. Any state not listed, such as "checking", is shown as is.
         */
        private String getFolderCheckStateText() {
            if (folderCheckState == null)
                return "...";

            switch (folderCheckState) {
                case "error":
                    return parentActivity.getString(R.string.error);
                case "absent":
                    String creator = fileViewHelper.getDataStorageInfo().getMainFolderCreator();
                    return parentActivity.getString(R.string.assigned_folder_absent)
                            + (creator == null ? "" : "\n" + parentActivity.getString(R.string.created1) + ":" + fileViewHelper.getDataStorageInfo().getMainFolderCreator());
                case "create":
                    return parentActivity.getString(R.string.create);
                default:
                    return folderCheckState;
            }
        }

        private String folderCheckState;

        private boolean hasFolder;

        /**
         * Null counts as false. The per-device flag is forced to match, so a missing folder also
         * turns this device off, which is saved to storage.
         */
        public void setHasFolder(Boolean hasFolder) {
            this.hasFolder = hasFolder != null && hasFolder;
            setUseOnThisDevice(this.hasFolder);
            folderCheckState = this.hasFolder ? "exists" : "absent";
        }

        public void setSignedIn(boolean isSignedIn) {
            this.isSignedIn = isSignedIn;
        }

        public void setDriveCheckState(String state) {
            folderCheckState = state;
        }
    }

    /**
     * Zero means no click series is running.
     */
    private long lastFilderItemClickTime;
    /**
     * Set only inside checkGoogleDriveState. The check listeners read it to ignore changes that
     * code, not the user, made to the views.
     */
    private boolean changeFromCode;

    /**
     * check state of Google Drive
     */
    private void checkGoogleDriveState() {
        // The colour is set before the guard, so a nested call also recolours the switch before it
        // returns.
        googleDriveButton.setTextColor(ContextCompat.getColor(parentActivity, R.color.apptheme_opaq_color2));
        if (changeFromCode)
            return;
        try {
            // If checkRootFolderExists calls back before this method returns, the nested call
            // stops at the guard because the flag is still set. The finally block always clears
            // it.
            changeFromCode = true;
            googleDriveButton.setTextColor(ContextCompat.getColor(parentActivity, R.color.apptheme_opaq_color2));
            // One is added to the devices count. So needInitFolder below needs a count of 0, and
            // the permitted-accounts row needs a count of 1 or more; for example, a count of 1
            // gives 2.
            int devicesCount = AccountUtils.getDevicesCount() + 1;
            Log.d("GNOM_IMG", "needUseDrive, " + PaymentLogic.canUseBusiness(null) + SettingsServices.getBool("use_GD", false) +FileUtils.getUseGoogleDriveOnThisDevice() + SettingsServices.get("storage_data", null) + (GoogleSignIn.getLastSignedInAccount(parentActivity) != null));
            Log.d("GNOM_IMG", "stateObject, " + getDriveState().getUseGoogleDrive()+ getDriveState().isSignedIn() + ", " + getDriveState().getUseOnThisDevice()+ fileViewHelper.getDataStorageInfo().getMainFolderId());
            // Only account id 0 can change the master switch.
            googleDriveButton.setEnabled(ChildAccountEntity.getCurrentAccountId() == 0);
            googleDriveButton.setChecked(getDriveState().getUseGoogleDrive());
            // This also refreshes the signed-in flag from the helper's account name before the
            // checks below use it.
            checkGoogleAccount(fileViewHelper.getUseGoogleDriveAccountName());
            updateGoogleDriveFolderItem();

            // When this device is on and signed in, the account client starts. On a lone device
            // with no stored folder id, the folder click runs automatically and leads to folder
            // creation. Otherwise the per-device flag is saved as off.
            if (getDriveState().getUseOnThisDevice() && getDriveState().isSignedIn) {
                Log.d("GNOM_IMG", "useGoogleDriveOnThisDeviceButton to On ");
                fileViewHelper.initGoogleAccountClient(true, true);

                boolean needInitFolder = devicesCount < 2 && TextUtils.isEmpty(fileViewHelper.getDataStorageInfo().getMainFolderId());
                if (needInitFolder) {
                    Log.d("GNOM_IMG", "invoke folder click ");
                    defineSelectGoogleDriveFolderClick();
                }
            } else {
                Log.d("GNOM_IMG", "1 getDriveState() setUseOnThisDevice false");
                getDriveState().setUseOnThisDevice(false);
            }

            CompoundButton useOnThisDeviceCheckBox = (CompoundButton) useGoogleDriveOnThisDeviceLayout.findViewById(R.id.checkBoxView);
            // The checkbox shows on only when storage permissions are also granted.
            useOnThisDeviceCheckBox.setChecked(getDriveState().getUseOnThisDevice() && hasStoragePermissions());

            // With no stored folder id, the state becomes "create" and the method returns early,
            // skipping the permitted-accounts refresh and the Drive update. With an id, the
            // callback records the result (null gives "error") and runs this method again. Found:
            // hasFolder is true and the check is skipped. Absent or error: setHasFolder(false)
            // turns this device off, so the condition fails and the checks stop.
            if (getDriveState().getUseGoogleDrive() && getDriveState().isSignedIn() && getDriveState().getUseOnThisDevice() && !getDriveState().hasFolder) {
                Log.d("GNOM_IMG", "start check folder");
                fileViewHelper.initGoogleAccountClient(true, false);
                if (TextUtils.isEmpty(fileViewHelper.getDataStorageInfo().getMainFolderId())) {
                    getDriveState().setDriveCheckState("create");
                    updateGoogleDriveFolderItem();
                    return;
                } else {
                    getDriveState().setDriveCheckState("checking");
                    fileViewHelper.checkRootFolderExists((isExists) -> {
                        Log.d("GNOM_IMG", "check folder result" + isExists);
                        getDriveState().setHasFolder(isExists);
                        getDriveState().setDriveCheckState(isExists == null ? "error" : (isExists ? "exists" : "absent"));

                        if (isExists != null && isExists) {
                            updatePermittedAccountsButton();
                        }

                        checkGoogleDriveState();
                    });
                }
            }

            // check visibility if changeable on current account
            permittedAccountsButton.setVisibility(ChildAccountEntity.getCurrentAccountId() == 0 && getDriveState().getUseGoogleDrive() && getDriveState().hasFolder
                    && devicesCount > 1 ? View.VISIBLE : View.GONE);
            permittedAccountsButton.findViewById(R.id.subtitleTextView).setVisibility(View.VISIBLE);
            // The list is refreshed on every pass, even when the row is hidden.
            updatePermittedAccountsButton();
            fileViewHelper.updateGoogleDrive();
        } finally {
            changeFromCode = false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This helper treats REQUEST_CODE_SIGN_IN as the Google sign-in result.
        if (requestCode == FileViewerHelperBase.REQUEST_CODE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (fileViewHelper != null) {
                fileViewHelper.handleSignInResult(task);
                // The per-device flag is read back from storage after the helper has handled the
                // sign-in result, and then the whole group is resynced.
                getDriveState().setUseOnThisDevice(FileUtils.getUseGoogleDriveOnThisDevice());
                // Update state
                checkGoogleDriveState();
            }
        }
    }

    public void build() {
        // A Handler created this way uses the calling thread's Looper. The first resync runs 500
        // ms later and needs the section views to exist by then.
        Handler handler = new Handler();

        handler.postDelayed(this::checkGoogleDriveState, 500);
    }
}
