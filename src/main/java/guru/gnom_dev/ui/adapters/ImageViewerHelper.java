/*
 * Shows an entity's image attachments as a grid of square thumbnails, with an "add" tile after
 * them when the helper is editable. build only looks up the GridLayout when business features are
 * allowed, and later steps skip their work while it is null. checkAndLoadFiles fetches attachments
 * into a per-entity temp folder and calls updateForm when loading ends or fails; filesToForm
 * rebuilds the grid on the UI thread. The grid's tag holds the number of tiles shown, and
 * setImagePanelVisibility reads it to toggle the surrounding panels. tagImagesList collects tile
 * paths for the slider screen, and dispose deletes the temp folder and detaches the grid.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.FileChangeStackDA;
import guru.gnom_dev.entities_pack.IEntityWithAttachments;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.ImageUtils;
import guru.gnom_dev.ui.activities.ImageSliderActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ImageViewerHelper extends FileViewerHelperBase {
    private int columnCount;
    private int gridPadding = 0;
    private ArrayList<Object> tagImagesList = new ArrayList<>();

    private static final String LOG = "GNOM_IMG";
    private int maxCount = Integer.MAX_VALUE;
    private Action1<Integer> onImagesLoadedListener;
    private GridLayout gridLayout;

    /**
     * Keeps the column count and reads the pixel gap between tiles. getColumnWidth later uses both
     * to size each cell.
     */
    public ImageViewerHelper(GnomActivityBase ACTIVITY, ViewGroup parentLayout, int PiecesOnLine) {
        super(ACTIVITY, parentLayout);
        columnCount = PiecesOnLine;
        gridPadding = ACTIVITY.getResources().getDimensionPixelSize(guru.gnom_dev.R.dimen.image_snaps_space);
        canRebuildAttachements(ACTIVITY);
    }

    /**
     * Uses three columns and turns editing on, so tiles show selection checkboxes and an add tile
     * is appended.
     */
    public ImageViewerHelper(GnomActivityBase ACTIVITY, ViewGroup parentLayout) {
        this(ACTIVITY, parentLayout, 3);
        setEditable(true);
    }

    @Override
    public ImageViewerHelper setCurrentEntity(IEntityWithAttachments entity) {
        super.setCurrentEntity(entity);
        return this;
    }

    public ImageViewerHelper setOnImagesLoadedListener(Action1<Integer> onImagesLoadedListener) {
        this.onImagesLoadedListener = onImagesLoadedListener;
        return this;
    }

    @Override
    public ImageViewerHelper build() {
        return build(true);
    }

    @Override
    public ImageViewerHelper build(boolean inBusiness) {
        // The caller's flag only counts if the business check also passes. Without both,
        // gridLayout stays null, so updateForm returns false and filesToForm leaves the screen
        // alone.
        inBusiness = inBusiness && PaymentLogic.canUseBusiness(null);
        super.build(inBusiness);
        if (inBusiness) {
            ViewGroup viewGroup = getParentLayout();
            if (viewGroup != null)
                gridLayout = (GridLayout) viewGroup.findViewById(R.id.filesGridLayout);
        }
        return this;
    }

    private int columnWidth;

    /**
     * Computed once and cached; it is only recomputed while the cached value is not positive.
     * Screen width minus one button and its margin is split into columnCount cells with
     * gridPadding between them. For example, 1080 px, a 168 px button, a 48 px margin, a 12 px gap
     * and 3 columns give (864 - 2*12) / 3 = 280 px.
     */
    private int getColumnWidth() {
        if (columnWidth <= 0) {
            Display display = getParentActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int buttonDimension = getParentActivity().getResources().getDimensionPixelSize(R.dimen.button56);
            int margin = getParentActivity().getResources().getDimensionPixelSize(R.dimen.action_button_margin);
            width -= buttonDimension + margin;
            columnWidth = (width - (columnCount - 1) * gridPadding) / columnCount;
        }
        return columnWidth;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Temp copies are keyed by the entity UID, so this must run while getCurrentUID still
        // returns it.
        ImageUtils.deleteCurrentTmpDirectory(getParentActivity(), getCurrentUID());
        if (gridLayout != null) {
            GUIUtils.removeAllListeners(gridLayout);
            gridLayout = null;
        }
    }

    @Override
    public boolean updateForm(boolean saveChangesFromForm) {
        if (gridLayout == null)
            return false;
        return super.updateForm(saveChangesFromForm);
    }

    @Override
    protected File[] getLocalFilesToShow() {
        return ImageUtils.getImageFilesFromTmp(getParentActivity(), getCurrentUID());
    }

    private int _filesToLoad;

    @Override
    protected boolean filesToForm(File[] files) {
        GUIUtils.runOnUiThread(() -> {
            try {
                if (gridLayout == null) return;
                gridLayout.removeAllViews();
                // Gives the tag an Integer value before any early return, because
                // setImagePanelVisibility casts the tag to int.
                gridLayout.setTag(0);
                if (files == null) {
                    setImagePanelVisibility();
                    return;
                }

                // maxCount caps the tiles shown, but the listener below still gets the full
                // files.length.
                int filesCount = Math.min(maxCount, files.length);
                ArrayList<String> imgFiles = new ArrayList<>();
                for (int i = 0; i < filesCount; i++)
                    imgFiles.add(files[i].getAbsolutePath());
                final int columnWidth = getColumnWidth();

                int existedFilesCount = getCurrentEntity().getAttachmentsList().size();
                Log.d(LOG, "GnomImage_loadBitmapsFromTmpFiles1:" + existedFilesCount + " :: " + imgFiles.size());

                // Unless changes are pending, the loop also runs over attachments with no local
                // file yet. Those indexes decode no bitmap and add no view, but still advance col,
                // so their cells stay empty. For example, with 2 files, 5 attachments and 3
                // columns, tiles fill row 0 columns 0 and 1. The loop ends with i = 5, and the add
                // tile lands at row 1, column 2.
                int max = !needToSaveChanges ? Math.max(imgFiles.size(), existedFilesCount) : imgFiles.size();
                int row = 0;
                int col = 0;
                int i = 0;
                for (; i < max; i++) {
                    // Wraps to the next row before placing, so col is always below columnCount
                    // when a view is laid out.
                    if (col == columnCount) {
                        row++;
                        col = 0;
                    }
                    Bitmap bitmap = i >= imgFiles.size() ? null : ImageUtils.decodeFile(getParentActivity(), imgFiles.get(i), columnWidth, columnWidth, true);
                    if (bitmap != null) {
                        View imageFileView = createPanelImage(i, i >= imgFiles.size() ? null : imgFiles.get(i), bitmap);
                        if (imageFileView == null) {
                            // Reuses this column for the next index, since no view was placed.
                            col--;
                        } else {
                            // The helper may be disposed while bitmaps decode, so the grid is
                            // checked again before each add.
                            if (gridLayout == null) return;
                            setupImageView(col, row, imageFileView);
                            gridLayout.addView(imageFileView);
                        }
                    }

                    col++;
                }
                if (isEditable())  {
                    // The add tile needs at least one loop pass, and it is not shown once maxCount
                    // slots are used.
                    if(i>0) {
                        if(gridLayout!=null) {
                             if(i<maxCount) {
                                 if (col == columnCount) {
                                     row++;
                                     col = 0;
                                 }

                                 View addButton = createPanelImage(i, "add", null);
                                 setupImageView(col, row, addButton);
                                gridLayout.addView(addButton);
                             }
                         }
                    }
                }
                // Stores the capped count of files, not max. Zero here hides the grid in
                // setImagePanelVisibility.
                gridLayout.setTag(filesCount);
                setImagePanelVisibility();
                if (onImagesLoadedListener != null) {
                    onImagesLoadedListener.call(files.length);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
        });

        // Returns as soon as the work is queued, so true only means files was non-null, not that
        // the grid was built.
        return files != null;
    }

    private View createAddButton(int i) {

        return null;
    }

    /**
     * Needs a non-null gridLayout whose tag is an Integer, as filesToForm sets it. Any tiles hide
     * the standalone add controls and show the image panel and grid; zero reverses that. The
     * progress layout is hidden in both cases.
     */
    private void setImagePanelVisibility() {
        int tag = (int) gridLayout.getTag();
        View addFileButton = getParentLayout().findViewById(R.id.addFileTextView);
        if (addFileButton != null)
            addFileButton.setVisibility((tag > 0) ? View.GONE : View.VISIBLE);
        addFileButton = getParentLayout().findViewById(R.id.addPhotoButton);
        if (addFileButton != null)
            addFileButton.setVisibility((tag > 0) ? View.GONE : View.VISIBLE);
        ViewGroup panelImages = (ViewGroup) getParentLayout().findViewById(R.id.imagesPanel);
        if (panelImages != null)
            panelImages.setVisibility((tag == 0) ? View.GONE : View.VISIBLE);
        panelImages = (ViewGroup) getParentLayout().findViewById(R.id.fileLoadProgressLayout);
        if (panelImages != null) {
            getLoadProgress();
            panelImages.setVisibility(View.GONE);
        }
        if (gridLayout != null)
            gridLayout.setVisibility((tag <= 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Every cell is a square of one column width. The last column gets no right margin and the
     * first row no top margin, so gaps only appear between tiles.
     */
    private void setupImageView(int col, int row, View imageFileView) {
        GridLayout.LayoutParams snapPanelLayoutParams = new GridLayout.LayoutParams();
        //1. make List Item height proportional to width as the width will change in a two column grid
        int minSize = getColumnWidth();
        snapPanelLayoutParams.width = snapPanelLayoutParams.height = minSize;

        snapPanelLayoutParams.rightMargin = col == columnCount - 1 ? 0 : gridPadding;
        snapPanelLayoutParams.topMargin = row == 0 ? 0 : gridPadding;
        snapPanelLayoutParams.setGravity(Gravity.CENTER);
        snapPanelLayoutParams.columnSpec = GridLayout.spec(col);
        snapPanelLayoutParams.rowSpec = GridLayout.spec(row);
        if (imageFileView != null)
            imageFileView.setLayoutParams(snapPanelLayoutParams);
    }

    /**
     * Opens a tapped tile. The view's tag is the file path set in createPanelImage.
     */
    class OnImageClickListener implements View.OnClickListener {
        int _position;

        public OnImageClickListener(int position) {
            _position = position;
        }

        @Override
        public void onClick(View v) {
            try {
                String row = (String) v.getTag();
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                // getFileExtensionFromUrl never returns null, so the lowercase call is always
                // valid.
                String extension = getFileExtensionFromUrl(row);

                String mimeType = myMime.getMimeTypeFromExtension(extension.toLowerCase());
                if (mimeType != null && mimeType.startsWith("image/")) {
                    String fileUID = getCurrentUID();
                    // Must run before the extras are filled, because filterImages rebuilds
                    // tagImagesList with only image paths. That keeps file_list and tag_list in
                    // the same order.
                    File[] imagesList = filterImages(ImageUtils.getImageFilesFromTmp(getParentActivity(), fileUID));
                    Intent intent = new Intent(getParentActivity(), ImageSliderActivity.class);
                    intent.putExtra("file_list", imagesList);
                    intent.putExtra("tag_list", tagImagesList);
                    intent.putExtra("selectItem", row);

                    // Starting from the fragment sends the slider's result to the fragment instead
                    // of the activity.
                    if (getFragment() != null) {
                        getFragment().startActivityForResult(intent, REQUEST_SLIDER_PHOTO);
                    } else {
                        getParentActivity().startActivityForResult(intent, REQUEST_SLIDER_PHOTO);
                    }
                } else {
                    // Any other type opens in an external viewer through a content URI built from
                    // the path.
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    final Uri data = GUIUtils.getUriForFile(row, intent);
                    intent.setDataAndType(data, mimeType);
                    getParentActivity().startActivity(intent);
                }
            } catch (Exception e) {
                TrackUtils.onAction(this, "ShowImageError", e);
            }
        }

        /**
         * Returns only files whose extension maps to an image MIME type, in the given order.
         */
        private File[] filterImages(File[] files) {
            ArrayList<File> imagesList = new ArrayList<File>();
            if (tagImagesList.size() > 0)
                tagImagesList.clear();
            for (File f : files) {
                if (isImageFile(f)) {
                    imagesList.add(f);
                    tagImagesList.add(f.getAbsolutePath());
                }
            }
            File[] res = new File[imagesList.size()];
            imagesList.toArray(res);

            return res;
        }

        private boolean isImageFile(File file) {
            String extension = getFileExtension(file);
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String mimetype = map.getMimeTypeFromExtension(extension);

            return (mimetype != null && mimetype.startsWith("image/"));
        }

        /**
         * Only a dot after the first character and before the last counts. For example, "a.JPG"
         * gives "jpg", while ".nomedia" and "a." give "".
         */
        private String getFileExtension(File file) {
            String path = file.getName();
            String ext = "";
            int i = path.lastIndexOf(".");
            if (i > 0 && i < path.length() - 1) {
                ext = path.substring(i + 1).toLowerCase();
            }
            return ext;
        }

        /**
         * Drops the fragment, then the query, then everything up to the last slash, and takes the
         * text after the last dot. For example, "dir/x.tar.PNG?v=1#t" gives "PNG". A '#' or '?' at
         * index 0 is not stripped, and case is kept.
         */
        public String getFileExtensionFromUrl(String url) {
            String extension = "";
            if (!TextUtils.isEmpty(url)) {
                int i = url.lastIndexOf('#');
                if (i > 0) {
                    url = url.substring(0, i);
                }

                i = url.lastIndexOf('?');
                if (i > 0) {
                    url = url.substring(0, i);
                }

                i = url.lastIndexOf('/');
                if (i >= 0) {
                    url = url.substring(i + 1);
                }

                if (!url.isEmpty()) {
                    int dotPos = url.lastIndexOf('.');
                    if (dotPos >= 0) {
                        extension = url.substring(dotPos + 1);
                    }
                }
            }
            return extension;
        }
    }

    /**
     * The string "add" selects the add tile; any other value is treated as a file path for an
     * image tile.
     */
    private View createPanelImage(int position, Object attach, Bitmap bitmap) {
        LayoutInflater mInflater = (LayoutInflater) getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewItem;

        if ("add".equals(attach)) {
            viewItem = (ViewGroup) mInflater.inflate(R.layout.item_add_image_file, null);
            ConstraintLayout addTitle = (ConstraintLayout) viewItem.findViewById(R.id.addTitle);
            ConstraintLayout addGallery = (ConstraintLayout) viewItem.findViewById(R.id.addGallery);
            ConstraintLayout addPhoto = (ConstraintLayout) viewItem.findViewById(R.id.addPhoto);
            // Gallery and title both start the "addPicture" flow, and only the photo area starts
            // "newPhoto".
            addGallery.setOnClickListener(v -> {
                TrackUtils.onActionSpecial(this, "BtnAddFile");
                onAddPhotoButtonClick("addPicture");
            });
            addTitle.setOnClickListener(v -> {
                TrackUtils.onActionSpecial(this, "BtnAddFile");
                onAddPhotoButtonClick("addPicture");
            });
            addPhoto.setOnClickListener(v -> {
                TrackUtils.onActionSpecial(this, "BtnAddPhoto");
                onAddPhotoButtonClick("newPhoto");
            });
        } else {
            viewItem = (ViewGroup) mInflater.inflate(R.layout.item_image_file, null);
            ImageView imageView = (ImageView) viewItem.findViewById(R.id.imageView1);
            CheckBox checkBox = (CheckBox) viewItem.findViewById(R.id.selectCheckBox);
            ProgressBar progressBar = (ProgressBar) viewItem.findViewById(R.id.progressBar);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            checkBox.setVisibility(isEditable() ? View.VISIBLE : View.GONE);

            // Click, long-click and checkbox listeners are only attached when a bitmap is given.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
                imageView.setOnClickListener(new OnImageClickListener(position));
                // Consumes long presses so they do nothing.
                imageView.setOnLongClickListener(v -> true);
                // Any selection change refreshes the command panel, which reads selection through
                // getSelectedImages.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    canRebuildAttachements(getParentActivity());
                    updateCommandPanelState();
                });
            }
            // The tag is read back as the file path by OnImageClickListener and
            // getSendingImagesUris. The path is also appended to tagImagesList.
            imageView.setTag(attach);
            tagImagesList.add(attach);
        }
        return viewItem;
    }

    @Override
    protected List<View> getSelectedImages() {
        List<View> selectedImages = new ArrayList<>();
        if (gridLayout == null)
            return selectedImages;
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View view = gridLayout.getChildAt(i);
            // Views without a selectCheckBox are skipped.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectCheckBox);
            if (checkBox != null && checkBox.isChecked())
                selectedImages.add(view);
        }
        return selectedImages;
    }

    private List<View> getAllImages() {
        List<View> selectedImages = new ArrayList<>();
        if (gridLayout == null)
            return selectedImages;
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View view = gridLayout.getChildAt(i);
            if (view != null)
                selectedImages.add(view);
        }
        return selectedImages;
    }

    @Override
    protected ArrayList<Uri> getSendingImagesUris() {
        ArrayList<Uri> imageUris = new ArrayList<>();
        List<View> selectedImages = getSelectedImages();
        if (selectedImages.size() == 0)
            selectedImages = getAllImages();
        for (int i = 0; i < selectedImages.size(); i++) {
            int selectedImageId = i;
            View v = selectedImages.get(selectedImageId);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
            if (imageView != null) {
                String fileName = (String) imageView.getTag();
                if (fileName != null) {
                    File fileImage = new File(fileName);
                    // FileProvider needs an authority that matches the provider declared in the
                    // manifest, built here from the package name.
                    imageUris.add(FileProvider.getUriForFile(getParentActivity(),
                            getParentActivity().getApplicationContext().getPackageName() + ".misc.GnomFileProvider", fileImage));
                }
            }
        }
        return imageUris;
    }

    /**
     * Caps both the thumbnails shown and the point at which the add tile disappears.
     */
    public ImageViewerHelper setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    @Override
    protected void checkAndLoadFiles() {
        try {
            List attachmentsList = getCurrentEntity().getAttachmentsList();
            // With no attachments there is nothing to fetch, and updateForm is not called from
            // here.
            if (attachmentsList.isEmpty()) {
                return;
            }
            prepareFilesByCheckAndLoadFromDrive(getParentActivity(), attachmentsList, getDriveServiceHelper(),
                    getCurrentUID(), getPathToStorage(), getPathToTempWorkingFolder(), (finishedIndex, allCount, fileId, errorMsg) -> {
                        // The form is refreshed once all files are done or when a file reports an
                        // error. The error flag is passed on as saveChangesFromForm.
                        if (finishedIndex >= allCount || !TextUtils.isEmpty(errorMsg)) {
                            updateForm(!TextUtils.isEmpty(errorMsg));
                        }
                        showLoadProgress(fileId);
                    });
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    protected int getLoadProgress() {
        return _filesToLoad;
    }

    @Override
    public boolean saveImagesChanges() {
        return saveImagesChanges(getPathToStorage(), getPathToTempWorkingFolder(), true);
    }

    public String getPathToStorage() {
        return ExportUtils.getPathToPictures(getParentActivity());
    }

    private String getPathToTempWorkingFolder() {
        return ExportUtils.getPathToSpecificTempFiles(this.getParentActivity(), getCurrentUID());
    }


    @Override
    protected void onDriveFileCreated(String otid,final String fileName) {
        super.onDriveFileCreated(otid, fileName);
        if (getCurrentEntity() != null) {
            getCurrentEntity().setAttachmentDriveId(otid, fileName);
            getCurrentEntity().updateAttachments();
        }
    }

    /**
     * Queues each file in the pictures folder that Drive reports as missing, then starts a Drive
     * update. A folder that cannot be listed only reports "Nothing found".
     */
    public void checkAllFilesToUpload(final Action1<String> onChangeStatus) {
        final String pathToPictures = getPathToStorage();
        File dir = new File(pathToPictures);
        File[] fileList = dir.listFiles();
        if (fileList == null) {
            onChangeStatus.call("Nothing found");
            return;
        }
        final String parentFolderId = getDataStorageInfo().getMainFolderId();
        final int count = fileList.length;
        // A one-element array holds a counter that the completion lambdas can change.
        final int[] i = {0};
        onChangeStatus.call("Indexing " + count + " files");
        TrackUtils.onAction(this, "CheckFilesUploadToDrive", "c", "" + count);
        for (File file : fileList) {
            // Checks run asynchronously, so progress is counted in the callbacks rather than in
            // this loop.
            getDriveServiceHelper().exists(file.getName(), null).addOnCompleteListener(task -> {
                i[0]++;
                try {
                    // A null result means no Drive file has this name, so the file is queued for
                    // upload.
                    if (task.getResult() == null) {
                        new FileChangeStackDA().save(new File(pathToPictures + file.getName()).getAbsolutePath(), "1", "", parentFolderId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onChangeStatus.call("Indexing " + i[0] + " of " + count);
                // Only the callback that brings the counter to count reports the queue size and
                // starts the Drive update.
                if (i[0] >= count) {
                    String msg = "Files to upload: " + new FileChangeStackDA().getCount();
                    onChangeStatus.call(msg);
                    GUIUtils.makeSnack(getParentActivity(), msg);
                    TrackUtils.onAction(this, "CheckFilesUploadToDrive2", "t", msg);
                    updateGoogleDrive(onChangeStatus);
                }

            });
        }
    }
}
