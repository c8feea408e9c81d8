/*
 * Builds a PDF report for one booking and passes the written file on to the export step.
 * printEvent lays out the booking in this order: title, date range, clients with photos and
 * discount badges, services, comments, result, then attachment images in a two-column grid. Text
 * goes through the document's writer, and page.getCurrentLocation() is read to measure how far
 * output has moved. drawBitmap fills one image cell. onPdfPrinted names the export and hands over
 * the file together with the client emails gathered during layout. The event field is set by
 * printEvent and read by onPdfPrinted, so printEvent must run first.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.print.PrintAttributes;
import android.support.v4.util.Pair;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ServiceDataContainer;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PDFUtils {

    /**
     * Booking currently being printed. printEvent replaces it on each call, and onPdfPrinted reads
     * its title to name the export.
     */
    private BookingSynchEntity event;

    /**
     * Renders the whole booking onto pages, writes them to a timestamped .pdf in the export
     * directory, and calls onPdfPrinted only if writing succeeded.
     */
    public void printEvent(final GnomActivityBase activity, BookingSynchEntity event) {

        // Below KitKat nothing is built or written, and the field keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.event = event;
            // The return value of the permission request is not used, so layout goes ahead
            // straight after the call.
            activity.ensureHavePermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    R.string.extra_permission_required, 0, null, null);

            // Create a PrintAttributes object for the document
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            // PrintAttributes margins are given in thousandths of an inch, so 500 means half an
            // inch on each side. At 72 dpi that is 36 points.
            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                   .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                   .setResolution(new PrintAttributes.Resolution("res1", "Resolution", 72, 72))
                   .setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500));

            // create a new document
            PrintedPdfDocument pdfDoc = new PrintedPdfDocument(activity, builder.build());
            PrintedPdfDocument.Page page = pdfDoc.startPage();
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            //page border
            {
                // Draws a red outline of the printable area. The origin then moves to its top-left
                // corner so that later drawing at (0,0) starts inside the margins.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.RED);
                canvas.drawRect(canvas.getClipBounds(), paint);
                canvas.translate(canvas.getClipBounds().left, canvas.getClipBounds().top);
            }
            // The border step left paint set to red stroke. It is reset to black fill here because
            // every TextPaint below is copied from it.
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            // Photos are drawn in a 48-unit square. Text beside them gets the rest of the clip
            // width minus a 5-unit gap, so a clip 500 wide gives 447.
            final int imageWidth = 48;
            final int textWidth = canvas.getClipBounds()
                                        .width() - imageWidth - 5;
            // Filled only with client emails. It becomes the receiver list passed to the export.
            List<String> emails = new ArrayList<>();
            PrintedPdfDocument.PdfWriter pWriter = pdfDoc.getWriter();
            TextPaint titlePaint = new TextPaint(paint);
            titlePaint.setTextSize(18);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            // The title is centred across the full clip width in bold 18, unlike the later text,
            // which is limited to textWidth.
            StaticLayout staticLayout = new StaticLayout(event.title, titlePaint, canvas.getClipBounds()
                                                                                        .width(), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
            pWriter.writeLayout(staticLayout, false);
            Paint paintBorder = new Paint(paint);
            paintBorder.setStyle(Paint.Style.STROKE);
            TextPaint textPaint = new TextPaint(paint);
            textPaint.setTextSize(12);

            //Draw date
            staticLayout = new StaticLayout(activity.getString(R.string.clientWishEnterDate) + ":", textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            pWriter.writeLayout(staticLayout, false);

            // Start and end are each formatted as the locale's default date, a space, then the
            // default time, and are joined with " - ".
            String dateText = DateFormat.getDateInstance()
                                        .format(event.getStartDt()) + " " +
                              DateFormat.getTimeInstance()
                                        .format(event.getStartDt());
            String endDtText = DateFormat.getDateInstance()
                                         .format(event.endDt) + " " +
                               DateFormat.getTimeInstance()
                                         .format(event.endDt);
            dateText = dateText + " - " + endDtText;
            staticLayout = new StaticLayout(dateText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            pWriter.writeLayout(imageWidth, staticLayout, true);

            // The client block, with its label and photo rows, is skipped when the booking has no
            // clients.
            if (event.getClientsCount() > 0) {
                dateText = activity.getString(R.string.report_for_clients) + ":";
                staticLayout = new StaticLayout(dateText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                pWriter.writeLayout(staticLayout, true);

                //draw clients photos
                Bitmap bitmap = null;
                // Shifts the origin right by one photo width for the whole client list, so each
                // photo square starts at x = 48. The shift is undone after the loop.
                canvas.translate(imageWidth, 0);
                for (ClientSynchEntity cl : event.getAllClientsList()) {
                    bitmap = null;
                    // Position before this client's text, used after the loop body to find how
                    // tall the text block was.
                    Point currPagePosBeforeImage = page.getCurrentLocation();
                    if (!TextUtils.isEmpty(cl.phone)) {
                        // Tries the contact photo for the client's phone. With no phone, or no
                        // photo found, the bundled user image is used instead.
                        bitmap = PhoneUtils.getPhotoByPhone(activity, cl.phone);
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.user, new BitmapFactory.Options());
                    }
                    // The whole bitmap is scaled into a 48x48 square without keeping its aspect
                    // ratio, so a 96x64 photo ends up 48x48.
                    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    RectF canvasRect = new RectF(0, 0, imageWidth, imageWidth);
                    canvas.drawBitmap(bitmap, rect, canvasRect, paint);
                    canvas.drawRect(0f, 0f, imageWidth, imageWidth, paintBorder);

                    int discount = cl.getDiscount(false);
                    // The badge appears only for a positive discount.
                    if (discount > 0) {
                        String cntp = discount + "%";
                        Rect boundsBox = new Rect();
                        TextPaint textPaint_disount = new TextPaint(textPaint);
                        // Badge text is 0.75 of the 12-unit body size, truncated to 9.
                        textPaint_disount.setTextSize((int) (textPaint.getTextSize() * 0.75));
                        textPaint_disount.setColor(Color.WHITE);
                        // The box is sized from "99%" rather than the real value, so every badge
                        // is the same size. It takes the larger side of those bounds plus 7;
                        // bounds of 15x7 give a 22-unit square.
                        textPaint_disount.getTextBounds("99%", 0, 3, boundsBox);
                        int dimension = boundsBox.width() > boundsBox.height() ? boundsBox.width() : boundsBox.height();
                        dimension = dimension + 7;
                        Rect bounds_1 = new Rect(0, 0, dimension, dimension);
                        // Places the badge over the photo's bottom-left corner, a quarter of it
                        // past the left edge and a quarter below. With dimension 20 it spans x
                        // from -5 to 15 and y from 33 to 53.
                        bounds_1.offsetTo((int) (-(double) dimension / 4), imageWidth - (int) (3 * (double) dimension / 4));

                        Bitmap discountBmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.discount1, new BitmapFactory.Options());
                        canvas.drawBitmap(discountBmp, new Rect(0, 0, discountBmp.getWidth(), discountBmp.getHeight()), bounds_1, paint);

                        //Draw discount text
                        canvas.drawText(cntp, bounds_1.left + 4, bounds_1.bottom - (float) dimension / 3, textPaint_disount);
                        // The badge image is decoded again for each discounted client, so it is
                        // recycled here after each use.
                        discountBmp.recycle();
                    }

                    String clientText = cl.getName(activity);
                    // Client text starts at 58, which is the photo width plus 10. Its width is
                    // reduced by the same amount so it stays beside the photo.
                    staticLayout = new StaticLayout(clientText, textPaint, textWidth - imageWidth - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    pWriter.writeLayout(58, staticLayout, false);

                    clientText = "";
                    // Phone and email share one line and are joined with ", " only when both
                    // exist. Only the email is collected for the receivers list.
                    if (!TextUtils.isEmpty(cl.getPhone())) {
                        clientText = cl.getPhone();
                    }
                    if (!TextUtils.isEmpty(cl.getEmail())) {
                        clientText += (TextUtils.isEmpty(clientText) ? "" : ", ") + cl.getEmail();
                        emails.add(cl.getEmail());
                    }
                    if (!TextUtils.isEmpty(clientText)) {
                        staticLayout = new StaticLayout(clientText, textPaint, textWidth - imageWidth - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        pWriter.writeLayout(58, staticLayout, false);
                    }

                    clientText = cl.getDescr();
                    if (!TextUtils.isEmpty(clientText)) {
                        // The description uses a smaller italic serif face, 0.75 of the body size.
                        TextPaint textPaintSmall = new TextPaint(paint);
                        textPaintSmall.setTextSize((int) (textPaint.getTextSize() * 0.75));
                        textPaintSmall.setTypeface(Typeface.create("Serif", Typeface.ITALIC));
                        staticLayout = new StaticLayout(clientText, textPaintSmall, textWidth - imageWidth - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        pWriter.writeLayout(58, staticLayout, false);
                    }

                    Point currPagePosAfterImage = page.getCurrentLocation();
                    // If the client's text was shorter than the photo, moves down by the rest of
                    // the photo height plus 10 so rows don't overlap. Text 30 tall gives a shift
                    // of 48 - 30 + 10 = 28. Taller text adds only the 10-unit gap.
                    int heightDiff = currPagePosAfterImage.y - currPagePosBeforeImage.y;
                    if (heightDiff < imageWidth) {
                        canvas.translate(0, imageWidth - heightDiff + 10);
                    } else {
                        canvas.translate(0, 10);
                    }

                }
                // Restores the horizontal origin shifted before the loop.
                canvas.translate(-imageWidth, 0);
            }

            if (event.getServiceIds()
                     .size() > 0) {
                dateText = activity.getString(R.string.PreferenceServiceListTitle) + ":";
                staticLayout = new StaticLayout(dateText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                pWriter.writeLayout(staticLayout, false);

                // Draw services
                boolean isFullServiceDescr = SettingsServices.getBool("prefs_price_cat", false);
                for (Pair<ServiceDataContainer, Integer> serviceId : event.getServiceIds()) {
                    ServiceSynchEntity service = serviceId.first.getEntity();
                    // Services with no entity or an empty title are left out completely,
                    // description included.
                    if (service != null && !TextUtils.isEmpty(service.title)) {
                        staticLayout = new StaticLayout(service.title, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        pWriter.writeLayout(imageWidth, staticLayout, false);
                        String servText = service.getDescriptionForPdf(activity, isFullServiceDescr);
                        staticLayout = new StaticLayout(servText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        pWriter.writeLayout(imageWidth, staticLayout, true);
                    }
                }
            }
            // Comments and result are each printed only when non-empty, as a label followed by the
            // text.
            if (!TextUtils.isEmpty(event.comments)) {
                dateText = activity.getString(R.string.client_descr_text) + ":";
                staticLayout = new StaticLayout(dateText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                pWriter.writeLayout(staticLayout, false);
                staticLayout = new StaticLayout(event.comments, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                pWriter.writeLayout(imageWidth, staticLayout, true);
            }
            if (!TextUtils.isEmpty(event.result)) {
                dateText = activity.getString(R.string.booking_result_text) + ":";
                staticLayout = new StaticLayout(dateText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                pWriter.writeLayout(staticLayout, false);
                staticLayout = new StaticLayout(event.result, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                pWriter.writeLayout(imageWidth, staticLayout, true);
            }


            //Attachments
            int orientation_col1, orientation_col2, scale_col1, scale_col2;
            Point bitmapSize_col1, bitmapSize_col2;
            String fullPath_col1, fullPath_col2;
            int spaceBetweenImages = 10;
            // Two image columns share the clip width with a 10-unit gap between them, so a
            // 500-wide clip gives cells 245 wide.
            int imageWidth_2 = (canvas.getClipBounds()
                                      .width() - spaceBetweenImages) / 2;
            float ratio;
            int height;
            List<String> paths = new ArrayList<>();
            // Keeps only attachments whose size can be read and whose sides are both positive.
            // That way the grid loop below needs no check for unreadable files.
            for (String image : event.getAttachmentsList()) {
                String fullPath = ImageUtils.getPathToTempFiles() + image;
                try {
                    Point size = ImageUtils.getBitmapSize(fullPath);
                    if (size.y <= 0 || size.x <= 0) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }
                paths.add(fullPath);
            }
            // Handles the images two at a time. When the count is odd, the last row has only a
            // first column.
            for (int i = 0; i < paths.size(); i += 2) { //col#1 and col#2
                fullPath_col1 = null;
                fullPath_col2 = null;
                orientation_col1 = -1;
                orientation_col2 = -2;
                scale_col1 = -1;
                scale_col2 = -1;
                bitmapSize_col1 = null;
                bitmapSize_col2 = null;

                //get params for col#1 and for col#2
                for (int z = 0; z < 2 && z + i < paths.size(); z++) {
                    String fullPath = paths.get(z + i);
                    int curPageScale;
                    int col;

                    //setups
                    if (z == 0) {
                        col = 0;
                        fullPath_col1 = fullPath;
                    } else {
                        col = 1;
                        fullPath_col2 = fullPath;
                    }

                    //get orientation
                    int orientationColX = ImageUtils.getCameraPhotoOrientation(null, null, fullPath);

                    if (col == 0) {
                        orientation_col1 = orientationColX;
                    } else {
                        orientation_col2 = orientationColX;
                    }

                    //get size
                    Point sizeColX = ImageUtils.getBitmapSize(fullPath);

                    //swap sides depending on camera orientation
                    if (orientationColX == 90 || orientationColX == 270) {
                        // drawBitmap turns the image by its orientation, so a quarter turn swaps
                        // the sides, e.g. 4000x3000 becomes 3000x4000.
                        int tMp = sizeColX.x;
                        sizeColX.x = sizeColX.y;
                        sizeColX.y = tMp;
                    }

                    //setup scale
                    int maxOfSide_colX = sizeColX.x > sizeColX.y ? sizeColX.x : sizeColX.y;
                    // Longer side divided by the cell width, truncated, and later used as the
                    // decode sample size. A 4000-pixel side in a 245 cell gives 16. Images smaller
                    // than the cell give 0, which BitmapFactory treats like 1.
                    curPageScale = (int) ((float) maxOfSide_colX / imageWidth_2);

                    //get bitmap ratio
                    ratio = ((float) sizeColX.x) / sizeColX.y;
                    Point bitmapSize = new Point();
                    if (sizeColX.y > sizeColX.x) {
                        bitmapSize.x = (int) (imageWidth_2 * ratio);
                        bitmapSize.y = imageWidth_2;
                    } else {
                        bitmapSize.y = (int) (imageWidth_2 / ratio);
                        bitmapSize.x = imageWidth_2;
                    }

                    if (col == 0) {
                        scale_col1 = curPageScale;
                        bitmapSize_col1 = bitmapSize;
                    } else {
                        scale_col2 = curPageScale;
                        bitmapSize_col2 = bitmapSize;
                    }
                }

                //col height
                if (TextUtils.isEmpty(fullPath_col1) || TextUtils.isEmpty(fullPath_col2)) {
                    // Row height is the taller fitted image when there are two, otherwise the
                    // first image's fitted height.
                    height = bitmapSize_col1.y; //bitmapSize_col1 always not null
                } else {
                    //both columns not null
                    height = bitmapSize_col1.y > bitmapSize_col2.y ? bitmapSize_col1.y : bitmapSize_col2.y;
                }

                //check new page
                Point currPagePos = page.getCurrentLocation();
                // If this row would run past the bottom of the clip, the current page is finished
                // and a new one started. The new page gets the same border and origin shift as the
                // first.
                if (currPagePos.y + height > canvas.getClipBounds()
                                                   .height()) {
                    pdfDoc.finishPage(page);
                    page = pdfDoc.startPage();
                    canvas = page.getCanvas();
                    //page border
                    {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.RED);
                        canvas.drawRect(canvas.getClipBounds(), paint);
                        canvas.translate(canvas.getClipBounds().left, canvas.getClipBounds().top);
                    }
                }

                if (TextUtils.isEmpty(fullPath_col1) || TextUtils.isEmpty(fullPath_col2)) {
                    //draw 1 column
                    drawBitmap(canvas, imageWidth_2, imageWidth_2, fullPath_col1, orientation_col1, scale_col1);
                    canvas.translate(-imageWidth_2 - spaceBetweenImages, imageWidth_2 + spaceBetweenImages);
                } else {
                    //draw 2 columns
                    Point size_col1 = new Point(imageWidth_2, imageWidth_2);
                    Point size_col2 = new Point(imageWidth_2, imageWidth_2);
                    //If there are 2 images and they have the same orientation
                    // they keep their own sizes
                    if (orientation_col1 == orientation_col2 &&
                        ((orientation_col1 == 180)
                         ||
                         (bitmapSize_col1.x > bitmapSize_col1.y && bitmapSize_col2.x > bitmapSize_col2.y))
                    ) {
                        size_col1 = bitmapSize_col1;
                        size_col2 = bitmapSize_col2;
                    }
                    drawBitmap(canvas, size_col1.x, size_col1.y, fullPath_col1, orientation_col1, scale_col1);
                    // Moves right by one cell plus the gap so the second image lands in the right
                    // column.
                    canvas.translate(imageWidth_2 + spaceBetweenImages, 0);
                    drawBitmap(canvas, size_col2.x, size_col2.y, fullPath_col2, orientation_col2, scale_col2);

                }

                //move to the next row
                canvas.translate(-imageWidth_2 - spaceBetweenImages, height + spaceBetweenImages);
            }

            // finish the page
            pdfDoc.finishPage(page);

            // write the document content
            File targetDir = new File(ExportUtils.getPathToExportFiles());
            // The file name comes from the current time as day, month, year, hours, minutes and
            // seconds, so two exports in the same second get the same name.
            targetDir.mkdirs();
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
            String targetPdf = dateFormat.format(System.currentTimeMillis()) + ".pdf";
            File filePath = new File(targetDir, targetPdf);
            try {
                filePath.createNewFile();
                OutputStream out = null;
                try {
                    out = new FileOutputStream(filePath);
                    pdfDoc.writeTo(out);
                } finally {
                    // Sits in finally, so the document and the stream are closed even when writeTo
                    // throws. An IOException is then caught below and the export is skipped.
                    if (pdfDoc != null) {
                        pdfDoc.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Runs only when the file was written.
            onPdfPrinted(activity, filePath.getPath(), emails);
        }
    }

    /**
     * Decodes one image at a reduced sample size, turns it by its orientation, and shrinks it to
     * fit a width-by-width box. It is then centred in a width-by-height cell and outlined.
     * Exceptions are caught inside, so one bad image doesn't stop the report.
     */
    private void drawBitmap(Canvas canvas, int width, int height, String fullPath, int orientation, int scale) {
        Paint paint = new Paint();
        Paint paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.STROKE);

        Bitmap bitmap = null;
        Bitmap drawingBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        FileInputStream fis = null;
        // Sampling by scale makes the decoder load only about one pixel in scale² (scale squared),
        // which keeps large photos from being decoded at full size.
        options.inSampleSize = scale;
        options.inDensity = canvas.getDensity();
        try {
            File f = new File(fullPath);
            fis = new FileInputStream(f);
            // If opening or decoding throws, the exception is ignored and bitmap stays null.
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } catch (Exception e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // the stream could not be closed, skip drawing
                System.gc();
                return;
            }
        }
        try {
            bitmap = ImageUtils.rotateBitmap(bitmap, orientation);
            try {
                // resize temp bitmap for draw on layout
                drawingBitmap = ImageUtils.resizeBitmap(bitmap, width, width);
            } finally {
                // Frees the full-size decode right after resizing, even when resizing throws, so
                // it is not held while drawing.
                bitmap.recycle();
                System.gc();
            }
            // Offsets centre the smaller image in the cell. With a 245x245 cell and a 245x183
            // image, shx is 0 and shy is 31.
            float shx = Math.abs((width - drawingBitmap.getWidth()) * 0.5f);
            float shy = Math.abs((height - drawingBitmap.getHeight()) * 0.5f);
            canvas.drawBitmap(drawingBitmap, shx, shy, paint);
            canvas.drawRect(new Rect(0, 0, width, height), paintBorder);

        } catch (Exception e) {
        } finally {
            if (drawingBitmap != null) {
                // The resized copy is recycled once it has been drawn onto the page canvas.
                drawingBitmap.recycle();
            }
            System.gc();
        }
    }

    /**
     * Builds the export name from today's medium-format date, adding " - " and the booking title
     * when there is a title. It passes the file as application/pdf with the collected email
     * receivers.
     */
    private void onPdfPrinted(GnomActivityBase activity, String fullFileName, List<String> receivers) {
        String name = DateFormat.getDateInstance(DateFormat.MEDIUM)
                                .format(System.currentTimeMillis());
        if (!TextUtils.isEmpty(event.title)) {
            //noinspection StringConcatenationInMethod
            name += " - " + event.title;
        }
        ExportUtils.onExportFinished(activity, fullFileName, "application/pdf", receivers, name);
    }
}
