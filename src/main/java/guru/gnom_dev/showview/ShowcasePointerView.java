/*
 * Image view used as a pointer that, before normal touch handling, reports every touch event
 * reaching it to an optional listener along with itself.
 */
package guru.gnom_dev.showview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import rx.functions.Action1;

/**
 * Указатель на точку роста
 */
public class ShowcasePointerView extends AppCompatImageView {
    /**
     * Stays null until set, in which case touches get only the standard image view handling.
     */
    private Action1<View> transparentClickListener;

    public ShowcasePointerView(Context context) {
        super(context);
    }

    public ShowcasePointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcasePointerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fires for every dispatched event (down, move, up), not once per click, and the returned
        // result still comes from super.
        if (transparentClickListener != null) {
            transparentClickListener.call(ShowcasePointerView.this);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Passing null turns the callback off.
     */
    public void setTransparentClickListener(Action1<View> transparentClickListener) {
        this.transparentClickListener = transparentClickListener;
    }
}
