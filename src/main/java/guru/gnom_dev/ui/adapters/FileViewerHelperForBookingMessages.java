/*
 * Binds file attachments to the message panels of a booking's notifications, and offers them only
 * on the PIPE_WA, PIPE_WB and PIPE_TG channels. setupFilePanel registers each eligible panel in
 * panelHash and wires its attach and delete buttons. onAttachFile records the tapped notification
 * in processingEntity, so the file picked in saveFileFromActivityResult lands on that
 * notification. Loaded files reach the panels through checkAndLoadFiles, showLoadProgress and
 * filesToForm, matched by attachment name. Deletion marks matching files in the specific temp
 * folder with a .del suffix and clears the notification's list, and the folder path is cached on
 * first use, so setEntityId must come before it.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.IEntityWithAttachments;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.FileUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ImageUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

public class FileViewerHelperForBookingMessages extends FileViewerHelperBase {
    private static final String  LOG = "FileViewerTxtHelper";
    public static final String SUBFOLDER_MESSAGES = "Messaging";
    /**
     * Maps each notification to its message panel; setupFilePanel fills it, and the loops in
     * showLoadProgress and filesToForm touch only these panels.
     */
    protected HashMap<NotificationEntity, ViewGroup> panelHash = new HashMap<>();

    private String currentUID;
    private NotificationEntity processingEntity;
    /**
     * Snapshot of every notification's attachments, taken in setCurrentEntity before any edits and
     * handed back through getInitialAttachmentList.
     */
    private List<Pair<String, String>> initialAttachmentList = new ArrayList<>();
    /**
     * Filled lazily by getSpecificFolder; once set it stays fixed even if currentUID changes
     * later.
     */
    private String _specificFolder;

    public FileViewerHelperForBookingMessages(GnomActivityBase parentActivity) {
        super(parentActivity ,null);
        canRebuildAttachements(parentActivity);
        setDriveSubFolder(SUBFOLDER_MESSAGES);
    }

    @Override
    public FileViewerHelperForBookingMessages setCurrentEntity(IEntityWithAttachments currentEntity) {
        super.setCurrentEntity(currentEntity);
        // In this class getAttachmentsList casts the entity to BookingSynchEntity, so the entity
        // passed here must be one.
        initialAttachmentList = getAttachmentsList();
        return this;
    }


    @Override
    public FileViewerHelperForBookingMessages build(boolean editMode) {
        super.build(editMode);
        return this;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The temp directory is keyed by getCurrentUID, which is the last processed notification's
        // id when no entity id was set.
        ImageUtils.deleteCurrentTmpDirectory(getParentActivity(), getCurrentUID());

        if (panelHash != null) {
            panelHash.clear();
            panelHash = null;
        }

    }

    @Override
    protected void checkAndLoadFiles() {
        try {
            GnomActivityBase activity = getParentActivity();
            // Nothing is fetched when the entity started with no attachments.
            if (initialAttachmentList.size() == 0) return;
            prepareFilesByCheckAndLoadFromDrive(activity, initialAttachmentList, getDriveServiceHelper(), getCurrentUID(), ExportUtils.getPathToMessageFiles(activity),
                    getSpecificFolder(), (progress, max, loading, error) -> GUIUtils.runOnUiThread(() -> {
                        // The form is refreshed once loading finishes (progress reaches max) or on
                        // any error, and the error flag is passed on; the spinners are updated on
                        // every callback.
                        if (progress >= max || !TextUtils.isEmpty(error)) {
                            updateForm(!TextUtils.isEmpty(error));
                        }
                        showLoadProgress(loading);
                    }));
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    protected void showLoadProgress(String[] loading) {
        try {
            // A null list means nothing is loading, so every registered panel's progress view is
            // hidden.
            if (loading == null) loading = new String[0];
            for (NotificationEntity message : panelHash.keySet()) {
                Pair<String, String> attachment = message.getAttachment();
                ViewGroup panel = panelHash.get(message);
                if (panel == null || attachment == null) continue;
                View progressView = panel.findViewById(R.id.progressView);
                if (progressView == null)continue;
                // The spinner stays visible only while this notification's attachment name is in
                // the loading list.
                progressView.setVisibility(TextUtilsExt.contains(loading, attachment.first) ? View.VISIBLE : View.GONE);
            }

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    protected List<Pair<String, String>> getAttachmentsList() {
        List<Pair<String, String>> attachmentsList = new ArrayList<>();
        // Joins the attachments of all notifications in notification order.
        for (NotificationEntity message : ((BookingSynchEntity)getCurrentEntity()).getNotifications()) {
            attachmentsList.addAll(message.getAttachmentsList());
        }
        return attachmentsList;
    }

    @Override
    protected File[] getLocalFilesToShow() {
        return ImageUtils.getImageFilesFromTmp(getParentActivity(), getCurrentUID());
    }

    @Override
    protected boolean filesToForm(File[] filesLoaded) {
        if (filesLoaded == null) return false;
        for (NotificationEntity message : panelHash.keySet()) {
            Pair<String, String> attachment = message.getAttachment();
            ViewGroup panel = panelHash.get(message);
            // Picks the first loaded file whose name matches the attachment name under
            // FileUtils.compareNameWithoutTemp; with no match or no attachment the file is null,
            // and the panel falls back to the attach button.
            File file = panel != null && attachment != null ? Stream.of(filesLoaded)
                    .filter(i -> FileUtils.compareNameWithoutTemp(i.getName(), attachment.first)).findFirst().orElse(null) : null;
            fillAttachmentPanel(panel, file);
        }

        return true;
    }

    private void fillAttachmentPanel(ViewGroup panel, File file) {
        ViewGroup attachmentPanel = panel.findViewById(R.id.attachmentPanel);
        attachmentPanel.setVisibility(file == null ? View.GONE : View.VISIBLE);
        panel.findViewById(R.id.attachBtn).setVisibility(file == null ? View.VISIBLE : View.GONE);
        if (file != null) {

            TextView fileNameTxt = (TextView) attachmentPanel.findViewById(R.id.fileNameTxt);
            if (fileNameTxt != null) {
                String fileName = FileUtils.getFileNameToShow(file.getName());
                // Files of 20111000 bytes or more get a second line: a 25000000-byte file shows
                // its display name, then "!!! " and the oversized string.
                fileNameTxt.setText(file.length() >= 20111000L ? (fileName + "\n!!! " + getParentActivity().getString(R.string.oversized)) : fileName);
            }
            // The click listener created next opens the file through this path tag.
            attachmentPanel.setTag(R.id.data, file.getAbsolutePath());
            attachmentPanel.setOnClickListener(new FileViewerHelperBase.OnImageClickListener(0));
        }
    }

    @Override
    public void onImageDeleteButtonClick(View v) {
        View panel = GUIUtils.getParentById(v, R.id.parentPanel);
        // setupFilePanel or updateAttachedPanel put the notification on the attach button's tag;
        // the delete button reaches it through the enclosing parentPanel.
        deleteAttachmentForNotification((NotificationEntity) panel.findViewById(R.id.attachBtn).getTag());
    }

    protected void deleteAttachmentForNotification(NotificationEntity notification) {
        if (notification == null) return;
        // Recorded so getCurrentUID can fall back to this notification's id when no entity id was
        // set.
        processingEntity = notification;
        Pair<String, String> attachment = notification.getAttachment();
        String fileName = attachment == null ? null : attachment.first;
        if (!TextUtils.isEmpty(fileName)) {
            // Strips the extension found by MimeTypeMap, e.g. "photo.jpg" gives "photo";
            // replaceAll removes every occurrence of that dotted extension.
            String nameWithoutExtension = fileName.replaceAll("\\." + MimeTypeMap.getFileExtensionFromUrl(fileName), "");
            // Selects temp-folder files whose name contains the stem and that are not yet marked;
            // adding .del marks them instead of deleting them.
            File[] filesForRemove = (new File(getSpecificFolder())).listFiles((file, s) -> s.contains(nameWithoutExtension) && !s.endsWith(".del"));
            if (filesForRemove != null) {
                for (File file : filesForRemove) {
                    file.renameTo(new File(file.getAbsolutePath() + ".del"));
                }
            }
        }
        // The attachment is cleared even when the name was empty or no file matched; the form is
        // then redrawn and flagged for saving.
        notification.setAttachmentsList(null);
        updateForm(false);
        needToSaveChanges = true;
    }

    public void setupFilePanel(ViewGroup messagePanel, NotificationEntity notification) {
        int mmsOrEmailChannel = notification.getCurrentChannel(false);
        // Only these three channels get attachments; any other notification is neither registered
        // nor wired.
        if (mmsOrEmailChannel == MessageSynchEntity.PIPE_WA || mmsOrEmailChannel == MessageSynchEntity.PIPE_WB || mmsOrEmailChannel == MessageSynchEntity.PIPE_TG) {
            panelHash.put(notification, messagePanel);
            View attachBtn = messagePanel.findViewById(R.id.attachBtn);
            if (attachBtn != null) {
                attachBtn.setVisibility(View.VISIBLE);
                attachBtn.setTag(notification);
                attachBtn.setOnClickListener(this::onAttachFile);
            }
            View deleteBtn = messagePanel.findViewById(R.id.deleteFileBtn);
            if (deleteBtn != null) {
                deleteBtn.setOnClickListener(this::onImageDeleteButtonClick);
            }
            if (notification.hasAttachments()) {
                // Shows the stored attachment from the specific temp folder under its recorded
                // name.
                fillAttachmentPanel(messagePanel, new File(getSpecificFolder() + "/" + notification.getAttachment().first));
            }
        }
    }

    @Override
    protected List<File> saveFileFromActivityResult(Intent data) {
        List<File> files = super.saveFileFromActivityResult(data);
        if (!files.isEmpty()) {
            List<Pair<String, String>> attachments = new ArrayList<>();
            // Only the first saved file becomes the attachment, with its UI name and a null second
            // value, and it replaces any earlier list; onAttachFile must already have set
            // processingEntity.
            attachments.add(new Pair<>(FileUtils.getNameFileUi(files.get(0).getName()), null));
            processingEntity.setAttachmentsList(attachments);
        }
        return files;
    }

    @Override
    protected List<Pair<String, String>> getInitialAttachmentList() {
        return initialAttachmentList;
    }

    @Override
    protected void setAttachmentListOnSave(List<Pair<String, String>> attachmentsList) {
    }

    @Override
    public boolean saveImagesChanges() {
        // Saves from the specific temp folder into the message files path; the single-message
        // subclass passes false as the last argument.
        return saveImagesChanges(ExportUtils.getPathToMessageFiles(getParentActivity()), getSpecificFolder(), true);
    }

    @Override
    protected String getCurrentUID() {
        // Prefers the id from setEntityId; otherwise it uses the notification being processed, or
        // null when neither is set.
        return currentUID == null && processingEntity !=null ? processingEntity.getId() : currentUID;
    }

    @Override
    protected ArrayList<Uri> getSendingImagesUris() {
        // This helper supplies no URIs for sending.
        return null;
    }

    public void onAttachFile(View view) {
        NotificationEntity notification = (NotificationEntity) view.getTag();
        if (notification != null) {
            // Set before the picker opens, so the result in saveFileFromActivityResult attaches to
            // this notification.
            processingEntity = notification;
            TrackUtils.onActionSpecial(this, "BtnAddFile");
            onAddPhotoButtonClick("addPicture");
            GUIUtils.hideKeyboard(getParentActivity());
            notification._needUpdate = true;
        }
    }

    public void updateAttachedPanel(NotificationEntity notification) {
        // Does nothing for a notification whose panel setupFilePanel never registered.
        ViewGroup messagePanel = panelHash.getOrDefault(notification, null);
        if (messagePanel == null) return;
        ImageView attachBtn = messagePanel.findViewById(R.id.attachBtn);
        ViewGroup attachmentPanel = messagePanel.findViewById(R.id.attachmentPanel);
        int mmsOrEmailChannel = notification.getCurrentChannel(false);
        boolean isAttachAvailable = mmsOrEmailChannel == MessageSynchEntity.PIPE_WA || mmsOrEmailChannel == MessageSynchEntity.PIPE_WB ||
                mmsOrEmailChannel == MessageSynchEntity.PIPE_TG;
        if (attachBtn != null && attachmentPanel != null) {
            if (isAttachAvailable) {
                attachBtn.setVisibility(View.VISIBLE);
                attachBtn.setTag(notification);
                attachBtn.setOnClickListener(this::onAttachFile);
                ViewGroup transientContainerFileName = messagePanel.findViewById(R.id.containerFileName);
                if (transientContainerFileName != null) {
                    Object attachmentName = transientContainerFileName.getTag(R.id.data);
                    // A missing or empty file name on containerFileName means no attachment, so
                    // the attach button shows; any name shows the attachment panel instead.
                    if (attachmentName == null || attachmentName.equals("")) {
                        attachmentPanel.setVisibility(View.GONE);
                        attachBtn.setVisibility(View.VISIBLE);
                    } else {
                        attachmentPanel.setVisibility(View.VISIBLE);
                        attachBtn.setVisibility(View.GONE);
                    }
                }
            } else {
                // The channel has no attachment support, so both controls are hidden.
                attachBtn.setVisibility(View.GONE);
                attachmentPanel.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Affects the cached folder only when called before the first getSpecificFolder call; returns
     * this for chaining.
     */
    public FileViewerHelperBase setEntityId(String id) {
        currentUID = id;
        return this;
    }

    public void onDeleteNotification(NotificationEntity notification) {
        deleteAttachmentForNotification(notification);
    }

    protected String getSpecificFolder() {
        // Computed once, from getCurrentUID at the first call.
        if (_specificFolder == null) _specificFolder = ExportUtils.getPathToSpecificTempFiles(getParentActivity(), getCurrentUID());
        return _specificFolder;
    }
}
