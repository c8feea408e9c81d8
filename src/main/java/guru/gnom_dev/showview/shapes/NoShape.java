package guru.gnom_dev.showview.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * No hole: the whole screen stays masked; used for items without a target view.
 */
public class NoShape implements Shape {

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
    }

    @Override
    public void updateTarget(Rect bounds) {
    }

    @Override
    public void setPadding(int padding) {
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
