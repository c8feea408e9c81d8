package guru.gnom_dev.showview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Oval around the target's bounds; suits wide targets such as rows and buttons.
 */
public class OvalShape implements Shape {
    private int width = 400;
    private int height = 200;
    private int padding;
    private final RectF oval = new RectF();

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        if (width <= 0 || height <= 0) return;
        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;
        oval.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        canvas.drawOval(oval, paint);
    }

    @Override
    public void updateTarget(Rect bounds) {
        width = bounds.width();
        height = bounds.height();
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * An oval through the corners of the target is sqrt(2) times its size.
     */
    @Override
    public int getWidth() {
        return (int) (width * 1.41f) + padding * 2;
    }

    @Override
    public int getHeight() {
        return (int) (height * 1.41f) + padding * 2;
    }
}
