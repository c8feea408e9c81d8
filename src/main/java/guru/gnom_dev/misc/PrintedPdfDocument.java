/*
 * Builds a PDF document sized from print attributes and draws text layouts onto it top to bottom.
 * The constructor converts the media size and minimum margins from mils to printer dots and keeps
 * the page rectangle and the inner content rectangle. A page is started either by an explicit
 * startPage call or on demand by the writer; its canvas is set up once, clipped to the content
 * area and moved to its top-left corner. PdfWriter advances by translating that same canvas down
 * after each layout, so the canvas matrix serves as the write position. Pages must be finished
 * with finishPage before writeTo and close.
 */
package guru.gnom_dev.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.hardware.display.DisplayManager;
import android.print.PrintAttributes;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;
import java.io.OutputStream;

public final class PrintedPdfDocument {

    /**
     * Page the writer draws on; null before the first page and after finishPage, which makes the
     * next writer call start a new page.
     */
    private Page currentPage;

    private final PdfDocument mDocument;
    private final Rect mPageSize;
    private final Rect mContentSize;
    private final Matrix mContentToPageTransform;
    private final int mCanvasDensityDpi;
    private Matrix mTempMatrix;

    public PrintedPdfDocument(Context context, PrintAttributes attributes) {
        mDocument = new PdfDocument();
        mPageSize = new Rect();
        mContentSize = new Rect();

        PrintAttributes.MediaSize pageSize = attributes.getMediaSize();
        PrintAttributes.Resolution resolution = attributes.getResolution();

        // The larger of the two resolutions becomes the canvas density, so a 300x600 dpi printer
        // gives 600.
        mCanvasDensityDpi = Math.max(attributes.getResolution().getHorizontalDpi(),
                attributes.getResolution().getVerticalDpi());

        DisplayMetrics metrics = new DisplayMetrics();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(
                Context.DISPLAY_SERVICE);
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMetrics(metrics);

        // Ratio of printer density to screen density; for example 300 dpi over a 420 dpi screen
        // gives about 0.714.
        float scale = (float) mCanvasDensityDpi / metrics.densityDpi;
        mContentToPageTransform = new Matrix();
        mContentToPageTransform.setScale(scale, scale);

        // Page size in dots is inches times dpi; a width of 8500 mils at 300 dpi gives 8.5 * 300 =
        // 2550.
        mPageSize.set(0, 0,
                (int) (pageSize.getWidthMils() / 1000.0f * resolution.getHorizontalDpi()),
                (int) (pageSize.getHeightMils() / 1000.0f * resolution.getVerticalDpi()));

        PrintAttributes.Margins minMargins = attributes.getMinMargins();
        // Each margin uses the same mils-to-dots conversion; 250 mils at 300 dpi gives 75 dots.
        final int leftMargin = (int) (minMargins.getLeftMils() / 1000.0f
                * resolution.getHorizontalDpi());
        final int topMargin = (int) (minMargins.getTopMils() / 1000.0f
                * resolution.getVerticalDpi());
        final int rightMargin = (int) (minMargins.getRightMils() / 1000.0f
                * resolution.getHorizontalDpi());
        final int bottomMargin = (int) (minMargins.getBottomMils() / 1000.0f
                * resolution.getVerticalDpi());

        // The content rectangle is the page shrunk by the four margins; every drawing on a page's
        // canvas is clipped to it.
        mContentSize.set(mPageSize.left + leftMargin, mPageSize.top + topMargin,
                mPageSize.right - rightMargin, mPageSize.bottom - bottomMargin);
    }

    public void writeTo(OutputStream out) throws IOException {
        mDocument.writeTo(out);
    }

    public Page startPage() {
        return startPage(null);
    }

    /**
     * Every page gets the full page size in dots and the page number 1; the new page replaces the
     * current one.
     */
    public Page startPage(Matrix destinationTransform) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(mPageSize.width(),
                mPageSize.height(), 1).create();
        currentPage = new Page(mDocument.startPage(info));
        return currentPage;
    }

    /**
     * Closes the given page in the PDF and clears the current page, so the writer's next call
     * opens a fresh one.
     */
    public void finishPage(Page page) {
        mDocument.finishPage(page.mPage);
        currentPage = null;
    }

    public void close() {
        mDocument.close();
    }

    private static final int MILS_PER_INCH = 1000;

    private PdfWriter writer;
    /**
     * Created lazily, so all callers share the same writer for this document.
     */
    public PdfWriter getWriter() {
        if (writer == null) {
            writer = new PdfWriter(this);
        }
        return writer;
    }

    public class PdfWriter {
        private final PrintedPdfDocument mDocument;

        public PdfWriter(PrintedPdfDocument doc) {
            mDocument = doc;
        }

        /**
         * Starts a page if none is open, draws the layout at the current position, then moves the
         * canvas down by the layout height. With newParagraph one extra text-size gap is added; a
         * 120-pixel layout with 40-pixel text moves 160.
         */
        public void writeLayout(Layout layout, boolean newParagraph) {
            insurePageStarted();
            Canvas canvas = mDocument.currentPage.getCanvas();
            layout.draw(canvas);
            float deltaY = layout.getHeight();
            if (newParagraph) {
                deltaY += layout.getPaint().getTextSize();
            }
            canvas.translate(0, deltaY);
        }

        private void insurePageStarted() {
            if (mDocument.currentPage == null) {
                mDocument.startPage();
            }
        }

        /**
         * The horizontal shift is undone after drawing, so only the vertical advance remains for
         * the next layout.
         */
        public void writeLayout(int leftOffset, StaticLayout layout, boolean newParagraph) {
            Canvas canvas = mDocument.currentPage.getCanvas();
            canvas.translate(leftOffset, 0);
            writeLayout(layout, newParagraph);
            canvas.translate(-leftOffset, 0);
        }

        /**
         * Advances one line height, taken from the paint's text size, without drawing anything.
         */
        public void writeEmptyLine(Paint paint) {
            insurePageStarted();
            mDocument.currentPage.getCanvas().translate(0, paint.getTextSize());
        }
    }

    public class Page {
        protected PdfDocument.Page mPage;
        private Canvas mCanvas;

        public Page(PdfDocument.Page page) {
            mPage = page;
        }

        /**
         * The canvas is configured only on the first call; later calls return the same instance,
         * so the translations made by the writer add up across calls. Returns null when there is
         * no underlying page.
         */
        public Canvas getCanvas() {
            if (mPage == null) return null;
            if (mCanvas == null) {
                mCanvas = mPage.getCanvas();
                mCanvas.clipRect(mContentSize);
                mCanvas.translate(mContentSize.left, mContentSize.top);
                mCanvas.setDensity(mCanvasDensityDpi);
            }
            return mCanvas;
        }

        /**
         * Maps the origin through the canvas matrix, which holds the content offset plus all
         * translations so far, and truncates the result to whole pixels.
         */
        public Point getCurrentLocation() {
            float[] point = new float[2];
            mPage.getCanvas().getMatrix().mapPoints(point);
            return new Point((int) point[0], (int) point[1]);
        }
    }
}
