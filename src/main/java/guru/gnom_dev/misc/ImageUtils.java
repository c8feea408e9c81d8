/*
 * Manages image and attachment files on disk and turns them into bitmaps for display. Temporary
 * images for an entity live in the folder that ExportUtils.getPathToSpecificTempFiles returns for
 * its UID, and their names carry that UID, so the copy, list and delete helpers find them by
 * testing whether a file name contains it. decodeFile reads the bounds first. It then either
 * decodes a power-of-two downsampled bitmap, rotated by EXIF when asked, or, for a file that is
 * not an image, builds a placeholder from a viewer app's icon or a drawn type label. The rest copy
 * streams to files, read text, measure and scale bitmaps and find message attachments.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageUtils {

    /**
     * Builds the file name as a yyMMdd_HHmmss stamp, then the UID, then the entity name. The stamp
     * makes a name-ordered listing chronological, and the UID lets getImageFilesFromTmp match the
     * file by name. An empty UID falls back to "_tmpuid_", the same fallback getImageFilesFromTmp
     * uses, so both look in the same folder.
     */
    public static File createTmpImageFileForEntity(Context ctxt, String entityUID, String entityName, String mime) {
        if(TextUtils.isEmpty(entityUID)) entityUID = "_tmpuid_";
        if (TextUtils.isEmpty(entityName)) entityName = "";
        String timeStamp = new SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + entityUID + entityName;
        return createTmpImageFile(ctxt, imageFileName, mime, entityUID);
    }

    /**
     * Only makes sure the folder exists and returns a File handle; the file itself is not created
     * on disk.
     */
    public static File createFile(String path, String fName) {
        File f = new File(path);
        f.mkdirs();
        //noinspection UnnecessaryLocalVariable
        File image = new File(path, fName);
        return image;
    }

    public static File createTmpImageFile(Context ctxt, String uid, String mime, String entityUID) {
        String storageDir = ExportUtils.getPathToSpecificTempFiles(ctxt, entityUID);
        return createFileInternal(uid, storageDir, mime);
    }

    /**
     * File.createTempFile adds random digits between the prefix and the suffix, so two calls with
     * the same prefix never collide. The 13-character stamp from createTmpImageFileForEntity also
     * meets its rule that a prefix has at least three characters. An empty MIME type gives ".jpg".
     * Returns null when creation throws IOException.
     */
    private static File createFileInternal(String uid, String pathName, String mime) {
        File image = null;
        try {
            new File(pathName).mkdirs();
            String ext = TextUtils.isEmpty(mime) ? "jpg" : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            image = File.createTempFile(uid, "." + ext, new File(pathName));
        } catch (IOException e) {
        }
        return image;
    }

    /**
     * Deletes only the direct children of the entity folder. A missing folder makes listFiles
     * return null, and the method then returns without doing anything.
     */
    public static void removeTmpFiles(Context ctxt, String uid) {
        String storageDir = ExportUtils.getPathToSpecificTempFiles(ctxt, uid);
        File[] files = new File(storageDir).listFiles();
        if (files == null) return;
        for (File i : files) {
            i.delete();
        }
    }

    public static void clearCurrentTmpDirectory(Context ctxt, String uid) {
        String tmpDirectoryPath = ExportUtils.getPathToSpecificTempFiles(ctxt, uid);
        File tmpDirectory = new File(tmpDirectoryPath);
        if(tmpDirectory.isDirectory()) {
            File[] filesInTmpDirectory = tmpDirectory.listFiles();
            if(filesInTmpDirectory != null) {
                for (File file : filesInTmpDirectory) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Does nothing for an empty UID; otherwise removes the entity folder together with everything
     * inside it.
     */
    public static void deleteCurrentTmpDirectory(Context ctxt, String uid) {
        if(TextUtils.isEmpty(uid)) return;
        String tmpDirectoryPath = ExportUtils.getPathToSpecificTempFiles(ctxt, uid);
        File tmpDirectory = new File(tmpDirectoryPath);
        deleteTmpDirectory(tmpDirectory);
    }

    /**
     * Recurses depth-first because File.delete removes a folder only once it is empty, so children
     * must go before their parent. On a plain file the isDirectory check fails and the file is
     * simply deleted.
     */
    private static void deleteTmpDirectory(File tmpDirectory) {
        if(tmpDirectory.isDirectory()) {
            File[] filesInTmpDirectory = tmpDirectory.listFiles();
            if(filesInTmpDirectory != null) {
                for (File file : filesInTmpDirectory) {
                    deleteTmpDirectory(file);
                }
            }
        }
        tmpDirectory.delete();
    }

    /**
     * Copies every picture whose name contains the UID into the entity's temp folder, keeping the
     * same name.
     */
    public static void copyFilesToTmp(Context ctxt, String uid) {
        if(TextUtils.isEmpty(uid)) return;
        String storageDir = ExportUtils.getPathToPictures(ctxt);
        File[] filesInFilesDirectory = new File(storageDir).listFiles((file, s) -> s.contains(uid));
        if(filesInFilesDirectory != null) {
            for (File file : filesInFilesDirectory) {
                copyFile(file, ExportUtils.getPathToSpecificTempFiles(ctxt, uid));
            }
        }
    }

    /**
     * Empties the destination first (direct files only), then copies in the files of the source
     * folder whose names contain the UID. toFolderPath must end with a separator, because copyFile
     * joins it to the file name directly.
     */
    public static void copyFilesToSpecificFolder(String uid, String fromFolderPath, String toFolderPath) {
        if(TextUtils.isEmpty(uid)) return;
        File[] filesInTmpDirectory = new File(toFolderPath).listFiles();
        if(filesInTmpDirectory != null) {
            for (File file : filesInTmpDirectory) {
                file.delete();
            }
        }
        File[] filesInDirectory = new File(fromFolderPath).listFiles((file, s) -> s.contains(uid));
        if(filesInDirectory != null) {
            for (File file : filesInDirectory) {
                copyFile(file, toFolderPath);
            }
        }
    }

    /**
     * The content URI comes from GUIUtils.getUriForFile, which also receives the intent; any
     * exception is logged through ErrorServices rather than thrown.
     */
    public static void galleryAddPicToCorrect(Context ctxt, String fileName) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = GUIUtils.getUriForFile(fileName, mediaScanIntent);
            mediaScanIntent.setData(contentUri);
            ctxt.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Skips names ending in ".del" and sorts by name, which puts the files in order of their
     * timestamp prefix. Returns null when the folder does not exist.
     */
    public static File[] getImageFilesFromTmp(Context ctxt, String entityUID) {
        if (TextUtils.isEmpty(entityUID)) entityUID = "_tmpuid_";
        String uidForLambda = entityUID;
        String path = ExportUtils.getPathToSpecificTempFiles(ctxt, uidForLambda);
        File[] res = new File(path).listFiles((file, s) -> s.contains(uidForLambda) && !s.endsWith(".del"));
        if (res != null) Arrays.sort(res, Comparator.comparing(File::getName));
        return res;
    }

    public static void removeFileFromTmp(Context ctxt, String entityUID, String fileName) {
        try {
            // The path is joined by hand as temp root + "Tmp" + UID + "/" + name; a missing file
            // is ignored.
            File f = new File(ExportUtils.getPathToTempFiles(ctxt) + "Tmp" + entityUID + "/" + fileName);
            if (f.exists()) f.delete();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Older platforms lack Display.getSize and throw NoSuchMethodError, so the deprecated
        // getWidth and getHeight are used there instead.
        try {
            display.getSize(size);
        } catch (NoSuchMethodError err) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size.x;
    }

    /**
     * For a nonzero angle the input bitmap is recycled, so the caller must use only the returned
     * bitmap; for 0 the same object comes back untouched.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) { // Поворот изображения
        if (rotationAngleDegree == 0f) return bitmap;
        System.gc();

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);

        // The last argument turns on filtering, which smooths the result for angles that are not
        // multiples of 90.
        Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
        bitmap.recycle();
        System.gc();
        return rotatedBMP;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Normal, mirrored and transposed
     * orientations all give 0, and so does any failure to read the file.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Targets half the display size in each direction, with no EXIF rotation.
     */
    public static Bitmap decodeFileForScreen(Activity context, String imagePath) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return ImageUtils.decodeFile(context, imagePath, size.x / 2, size.y / 2, false);
    }

    public static Bitmap decodeFile(Context ctxt, String filePath, int width, int height, boolean rotate) {
        Bitmap res = null;
        try {
            // декодируем размер
            File f = new File(filePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream boundsStream = new FileInputStream(f)) {
                BitmapFactory.decodeStream(boundsStream, null, o);
            }

            // In bounds-only mode BitmapFactory sets the size to -1 when it cannot decode the
            // file, which is the sign that the file is not a supported image.
            if (o.outWidth == -1 || o.outHeight == -1) { // Это значит что передан не рисунок
                    Uri path = Uri.fromFile(new File(filePath));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent.setDataAndType(path, mimeType);
                    PackageManager pm = ctxt.getPackageManager();
                    List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    // Returns the icon of the first app able to view this MIME type that has one.
                    // If apps exist but none has an icon, neither branch returns and the method
                    // gives null.
                    for (ResolveInfo resolveInfo : info) { // Ищем не пустые иконки
                        Drawable icon = resolveInfo.loadIcon(pm);
                        resolveInfo.loadLabel(pm);
                        if (icon != null) return drawable2Bitmap(icon);
                    }
                    if (info.size() == 0) { // Иконок нет - рисуем сами с надписью
                        String type = getFileTypeFromExtension(extension);

                        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        textPaint.setColor(ContextCompat.getColor(ctxt, R.color.btn_green_txt));
                        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, ctxt.getResources().getDisplayMetrics()));
                        textPaint.setTextAlign(Paint.Align.CENTER);

                        Bitmap bitmap = Bitmap.createBitmap(
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, ctxt.getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, ctxt.getResources().getDisplayMetrics()),
                                Bitmap.Config.ARGB_8888
                        );

                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(GUIUtils.getThemeColor(ctxt, R.attr.action));

                        float x = canvas.getWidth() / 2f;
                        // ascent is negative, so subtracting half of (descent + ascent) shifts the
                        // baseline down until the text is centred vertically in the 200dp square.
                        float y = canvas.getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;

                        canvas.drawText(type, x, y, textPaint);
                        return bitmap;
                    }
            }
            else {
                // подбираем на сколько уменьшать
                int scale = 1;
                while (o.outWidth / scale / 2 >= width && o.outHeight / scale / 2 >= height) scale *= 2;
                // создаем опции декодирования
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // Example: a 4000x3000 image with a 1000x750 target. The scale goes from 1 to 2
                // (2000 >= 1000 and 1500 >= 750), then to 4 (1000 >= 1000 and 750 >= 750), then
                // stops (500 < 1000). It decodes at 1000x750, so neither side falls below the
                // target.
                o2.inSampleSize = scale;
                try (FileInputStream imageStream = new FileInputStream(f)) {
                    res = BitmapFactory.decodeStream(imageStream, null, o2);
                }
                // The EXIF orientation is read from the file path alone, and only when rotate is
                // true; an IOException anywhere gives null.
                int rotation = rotate ? getCameraPhotoOrientation(null, null, filePath) : 0;
                res = rotateBitmap(res, rotation);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Matching ignores case, and any extension not listed maps to "File". The result is the label
     * drawn on the placeholder bitmap in decodeFile.
     */
    public static String getFileTypeFromExtension(String extension) {
        String type = "File";
        if (extension.equalsIgnoreCase("pdf")) {
            type = "PDF";
        } else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
            type = "Excel";
        } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
            type = "Word";
        } else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
            type = "PowerPoint";
        } else if (extension.equalsIgnoreCase("txt")) {
            type = "Text";
        } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif")) {
            type = "Image";
        } else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
            type = "Audio";
        } else if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("mov")) {
            type = "Video";
        }
        return type;
    }

    private static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            // Returns the drawable's own bitmap without copying it, so a caller holding the result
            // shares it with the icon.
            if (bd.getBitmap() != null)
                return bd.getBitmap();
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size, such as plain colour drawables that report -1, are
        // drawn into a 1x1 bitmap so that createBitmap gets valid dimensions.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the whole buffer to the file and returns the file, or null on IOException. Both
     * streams are closed in finally whether or not the write worked.
     */
    public static File outputStreamToFile(ByteArrayOutputStream outputStream, File outputFile) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            outputStream.writeTo(out);
            return outputFile;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                //Не обрабатываем исключение
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                //Не обрабатываем исключение
            }
        }
    }

    /**
     * Writes the stream to filePath and closes it. Errors are logged and give null.
     */
    public static File inputStreamToFile(InputStream in, String filePath) {
        try {
            File outputFile = new File(filePath);
            // Declaring the passed-in stream as a resource closes it together with the output; the
            // copy runs in 1 KB chunks.
            try (InputStream input = in; OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            return outputFile;
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }

    /**
     * The target is destPath + src.getName() with no separator added, so destPath must end with
     * one. The folder is created when missing, and errors are logged rather than thrown.
     */
    public static void copyFile(File src, String destPath) {
        try {
            File destFolder = new File(destPath);
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }

            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(destPath + src.getName())) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }

        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Reads only the header. A file that cannot be opened leaves the size at (0,0), while one that
     * opens but is not an image gives (-1,-1) from BitmapFactory.
     */
    public static Point getBitmapSize(String pathName) {
        Point size = new Point(0,0);
        FileInputStream imgStream = null;
        Bitmap bitmap = null;
        try {
            File f = new File(pathName);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            imgStream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(imgStream, null, o);
            size.x = o.outWidth;
            size.y = o.outHeight;
        } catch (Exception e) {
        } finally {
            try {
                imgStream.close();
                if (bitmap!=null) bitmap.recycle();
            } catch (Exception e) {
            }
        }
        return size;
    }

    /**
     * Keeps the aspect ratio: portrait fits newHeight and landscape or square fits newWidth.
     * Example: 1000x500 to 200x200 gives a ratio of 2 and a result of 200x100, while 500x1000
     * gives 100x200. A target size of zero or less returns the input unchanged.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (newWidth <= 0 || newHeight <= 0) return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float withRelation = (float) width / (float) height;

        if (height > width) { // portrait
            newWidth = (int) (newHeight * withRelation);
        } else { // landscape or square
            newHeight = (int) (newWidth / withRelation);
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return bitmap;
    }

    /**
     * Every line, the last included, ends with "\n", so CRLF endings are normalised. The platform
     * default charset is used, and closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);

        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Looks up each pair's first value as a file name, first in the message templates folder and
     * then in the message files folder. A single missing file makes the whole result null.
     * Otherwise the URIs keep the input order, and an empty input gives an empty list.
     */
    public static List<Uri> ensureHasMessageFilesDownloaded(Context ctxt, List<Pair<String, String>> downLoadedFileNames) {
        String pathToMessageTemplatesFiles = ExportUtils.getPathToMessageTemplatesFiles(ctxt);
        String pathToMessageFiles = ExportUtils.getPathToMessageFiles(ctxt);

        List<Uri> res = new ArrayList<>();
        File currFile;
        for(Pair pairFile : downLoadedFileNames) {
            currFile = new File(pathToMessageTemplatesFiles + "/" + pairFile.first);
            if(!currFile.exists()) {
                currFile = new File(pathToMessageFiles + "/" + pairFile.first);
                if(!currFile.exists()) return null;
            }
            res.add(Uri.fromFile(currFile));
        }

        return res;
    }
}
