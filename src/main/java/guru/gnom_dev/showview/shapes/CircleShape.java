package guru.gnom_dev.showview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Circle around the target, wide enough for its longer side.
 */
public class CircleShape implements Shape {
    private int radius = 200;
    private int padding;

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        if (radius > 0) canvas.drawCircle(x, y, radius + padding, paint);
    }

    @Override
    public void updateTarget(Rect bounds) {
        radius = Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getWidth() {
        return (radius + padding) * 2;
    }

    @Override
    public int getHeight() {
        return (radius + padding) * 2;
    }
}
