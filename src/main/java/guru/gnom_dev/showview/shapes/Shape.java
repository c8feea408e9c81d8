package guru.gnom_dev.showview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Outline of the hole a showcase view cuts into its mask around the target view.
 */
public interface Shape {
    /**
     * Draws the shape centred on x, y.
     */
    void draw(Canvas canvas, Paint paint, int x, int y);

    /**
     * Fits the shape to the target's bounds (window coordinates).
     */
    void updateTarget(Rect bounds);

    /**
     * Extra space between the target and the outline, in pixels.
     */
    void setPadding(int padding);

    int getWidth();

    int getHeight();
}
