/*
 * Shows a swipeable pager of image files passed in by the caller and offers share, save to the
 * device gallery, delete, open in an external viewer and rotate actions from the toolbar menu. The
 * caller supplies a file array and a tag list; the current pager position indexes both, so the two
 * need the same order and length. Delete removes nothing itself: it hands the current tag back as
 * the activity result and closes. Save decodes the file, turns it upright by its EXIF orientation
 * and writes a new JPEG into the MediaStore, while rotate only turns the bitmap on screen.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.adapters.ImagePagerAdapter;
import guru.gnom_dev.ui.controls.TouchImageView;
import guru.gnom_dev.ui.fragments.ImageFragment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageSliderActivity extends GnomActionBarActivity {
    private ViewPager viewPager;
    private ImagePagerAdapter adapter;
    /**
     * Holds the same files, in the same order, as the file_list extra; pager positions index into
     * it.
     */
    private List<File> imageFiles;
    /**
     * The last bitmap decoded for saving, replaced on each save.
     */
    private Bitmap bitmapSave;
    /**
     * Tags from the caller, one per file at the same index; delete and open-in-gallery read these
     * instead of the file list.
     */
    ArrayList<Object> tagList = new ArrayList<>();
    private boolean showOptionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_slider);
        Bundle bundle = getIntent().getExtras();

        findViewById(R.id.toolbar_actionbar).setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_toolbar));

        setTitle("");

        // Without extras there is nothing to show, so the activity closes at once.
        if (bundle != null) {
            // Menu tinting is on unless the caller passes showMenu as 0; a missing extra defaults
            // to 1, which means on.
            showOptionsMenu = bundle.getInt("showMenu", 1) != 0;
            String selectItem = bundle.getString("selectItem");
            File[] fileList = (File []) bundle.get("file_list");
            tagList = (ArrayList<Object>) bundle.get("tag_list");
            imageFiles = new ArrayList<>(Arrays.asList(fileList));

            viewPager = findViewById(R.id.viewPager);
            adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageFiles);
            viewPager.setAdapter(adapter);

            // Selects the page whose absolute path equals selectItem; if several files match, the
            // last match wins because each hit calls setCurrentItem again.
            for (int i = 0; i < fileList.length; i++) {
                if (selectItem.equals(imageFiles.get(i).getAbsolutePath()))
                    viewPager.setCurrentItem(i);
            }
        } else
            finish();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activitty_image_slider, menu);
        return true;
    }

    protected MenuItem optionMenuItem;
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tinting is applied only when showOptionsMenu is set; the menu items are inflated either
        // way.
        if(showOptionsMenu) {
            optionMenuItem = menu.findItem(R.id.option_slider);
            Drawable icon = optionMenuItem.getIcon();
            icon.setTint(ContextCompat.getColor(this, R.color.btn_green_txt));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick returns false, the click goes to the base class and none of the
        // actions below run.
        if(!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_share:
                shareImage();
                return true;

            case R.id.action_save:
                saveToGallery();
                return true;

            case R.id.action_delete:
                deleteImage();
                return true;

            case R.id.action_gallery:
                openInGallery();
                return true;

            case R.id.action_turn:
                rotateImage();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteImage() {
        int index = viewPager.getCurrentItem();
        // The tag at the current position is returned, not the file; the caller receives it under
        // deleteImage with RESULT_OK and does the deletion.
        String tagPath = (String) tagList.get(index);
        Intent intent = new Intent();
        intent.putExtra("deleteImage", tagPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void shareImage() {
        int pos = viewPager.getCurrentItem();
        File file = imageFiles.get(pos);

        try {
            // The FileProvider authority is the package name plus .misc.GnomFileProvider and must
            // match a declared provider, otherwise getUriForFile throws and the error is only
            // logged.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".misc.GnomFileProvider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app temporary read access to the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_data_to)));
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    private void saveToGallery() {
        int pos = viewPager.getCurrentItem();
        File file = imageFiles.get(pos);
        String path = file.getAbsolutePath();
        // The title is the path followed by the File hash code, e.g. /x/a.jpg with hash 123 gives
        // /x/a.jpg123.
        String imageId = path + String.valueOf(file.hashCode());

        try {
            String saveDescription = getResources().getString(R.string.app_name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, imageId);
            values.put(MediaStore.Images.Media.DESCRIPTION, saveDescription);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // The bitmap is decoded and then rotated by the EXIF orientation so the gallery copy
            // is upright, because Bitmap.compress writes no orientation tag.
            bitmapSave = BitmapFactory.decodeFile(file.getAbsolutePath());
            bitmapSave = rotateBitmap(bitmapSave, orientation);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            // The success toast appears only when an output stream was opened; the finally block
            // closes the stream even if compress throws.
            if (out != null) {
                try {
                    bitmapSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
                Toast.makeText(this, getResources().getText(R.string.successfully_saved), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
            // Any failure, such as a missing file or a failed insert, is logged and the user sees
            // no message.
            ErrorServices.save(e);
        }
    }

    /**
     * Only the three plain rotations are handled; flipped, transposed, normal and undefined
     * orientations return the input bitmap unchanged.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 :
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }

        // A 90 or 270 degree turn swaps the dimensions, e.g. a 4000x3000 bitmap becomes 3000x4000;
        // filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void openInGallery() {
        try {
            int index = viewPager.getCurrentItem();
            Object obj =  tagList.get(index);
            // Opens the path taken from the tag list rather than imageFiles, so the tag has to be
            // a file path the provider can serve.
            String tagPath = obj.toString();

            File fileOpen = new File(tagPath);
            Uri fileUri = FileProvider.getUriForFile(ImageSliderActivity.this, getApplicationContext().getPackageName() + ".misc.GnomFileProvider", fileOpen);
            Intent openerActivityIntent = new Intent(android.content.Intent.ACTION_VIEW);
            openerActivityIntent.setDataAndType(fileUri, "image/*");
            openerActivityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(openerActivityIntent);
        } catch (Exception e) {
            // Failures, such as no app being able to view images, are reported as a ShowImageError
            // action.
            TrackUtils.onAction(this, "ShowImageError", e);
        }
    }

    private void rotateImage() {
        // Asks the adapter for the fragment at the current page, so the bitmap already on screen
        // can be turned.
        ImageFragment imageFr = (ImageFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (imageFr != null) {
            TouchImageView image_view = imageFr.getView().findViewById(R.id.imageView);
            if(image_view != null) {
                // Turns the displayed bitmap 90 degrees per call, so four calls bring it back to
                // the start; the file on disk is unchanged, so a later save ignores this rotation.
                Bitmap bitmap = ((BitmapDrawable)image_view.getDrawable()).getBitmap();
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                image_view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the pager's adapter before destruction; the null check covers onCreate finishing
        // early without extras.
        if(viewPager != null)
            viewPager.setAdapter(null);
        super.onDestroy();
    }
}
