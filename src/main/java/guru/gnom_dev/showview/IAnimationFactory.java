/*
 * Animations a showcase needs: fading a view in or out at a point after a delay, with start or end
 * callbacks, and moving the highlight to a new center.
 */
package guru.gnom_dev.showview;

import android.graphics.Point;
import android.view.View;

public interface IAnimationFactory {
    void animateInView(View targetView, Point location, long delay, AnimationStartListener listener);

    void animateOutView(View targetView, Point location, long delay, AnimationEndListener listener);

    void animateTargetToPoint(MaterialShowcaseView showcaseView, Point center);

    interface AnimationStartListener {
        void onAnimationStart();
    }
    interface AnimationEndListener {
        void onAnimationEnd();
    }
}
