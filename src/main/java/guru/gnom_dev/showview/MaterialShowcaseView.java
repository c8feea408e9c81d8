/*
 * Builder fills one view: its setters place texts, shape, key and flags, and build picks a default
 * shape. show adds the view to the activity's decor view, hooks updateTargetPosition to every
 * global layout so the hole and the text box follow the target, and posts the fade-in after the
 * configured delay. onDraw paints the mask into an offscreen bitmap and cuts the hole with a
 * clearing paint. hide or skip sets one flag and starts the fade-out, whose end calls
 * removeFromWindow to unhook, free the bitmap, record a dismissed step and tell the detached
 * listener.
 */
package guru.gnom_dev.showview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.showview.shapes.CircleShape;
import guru.gnom_dev.showview.shapes.NoShape;
import guru.gnom_dev.showview.shapes.Shape;

/**
 * One step of a guided tour: a dark mask over the whole window with a hole (the shape) around the
 * target view, and a box with the title, the text, the dismiss button and, inside a sequence, a
 * button that skips the rest of the tour. Touches do not reach the screen below while it is shown.
 * Dismissing marks the step complete (its key) and runs its after-dismiss action; the detached
 * listener is told whether the step was dismissed or skipped.
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnTouchListener {
    /**
     * Converted to pixels once in init and given to every shape through setShape.
     */
    private static final int DEFAULT_SHAPE_PADDING_DP = 10;
    /**
     * ARGB: alpha 0xDD is 221 of 255, so the mask is black at about 87% opacity and the screen
     * below stays faintly visible.
     */
    private static final int DEFAULT_MASK_COLOUR = 0xDD000000;
    /**
     * Milliseconds, used for both the fade-in and the fade-out.
     */
    private static final long FADE_DURATION = 300;

    /**
     * Offscreen mask, kept between frames and only made again when this view's size changes.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint eraser;
    private View targetView;
    private Shape shape;
    /**
     * Target rectangle in this view's coordinates, reused on every layout pass.
     */
    private final Rect targetBounds = new Rect();
    /**
     * Centre of the hole in this view's coordinates; also the point handed to the animation
     * factory.
     */
    private int xPosition;
    private int yPosition;
    /**
     * wasDismissed and wasSkipped are exclusive: hide and skip each return early once either is
     * set, so removeFromWindow sees exactly one of them true.
     */
    private boolean wasDismissed = false;
    private boolean wasSkipped = false;
    private int shapePadding;
    private LinearLayout contentBox;
    private TextView titleTextView;
    private TextView contentTextView;
    private TextView dismissButton;
    private TextView skipButton;
    /**
     * Last applied placement of the text box, compared in applyContentPosition.
     */
    private int contentGravity = Gravity.TOP;
    private int contentTopMargin;
    private int contentBottomMargin;
    private boolean dismissOnTouch = false;
    /**
     * False until show, so onDraw paints nothing for a view that was never shown.
     */
    private boolean shouldRender = false;
    private boolean renderOverNav = false;
    /**
     * Bottom margin of this view in the decor view: the navigation bar height unless rendering
     * over it is allowed.
     */
    private int bottomMargin = 0;
    private final int maskColour = DEFAULT_MASK_COLOUR;
    private final IAnimationFactory animationFactory = new FadeAnimationFactory();
    /**
     * Created in show; its pending fade-in is dropped in removeFromWindow.
     */
    private Handler handler;
    private long delayInMillis = 0;
    private IDetachedListener detachedListener;
    private String key;
    private int actionTypeAfterDismiss;
    /**
     * Kept so the same listener instance can be removed again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public MaterialShowcaseView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // A FrameLayout skips onDraw by default; without this the mask and the hole would never be
        // painted.
        setWillNotDraw(false);
        shapePadding = dp(DEFAULT_SHAPE_PADDING_DP);
        setOnTouchListener(this);
        // Stays invisible until the fade-in starts; the animation start callback makes it visible.
        setVisibility(INVISIBLE);

        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        int side = dp(24);
        contentBox.setPadding(side, dp(16), side, dp(16));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        contentBox.addView(titleTextView);

        contentTextView = new TextView(context);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentTextView.setPadding(0, dp(8), 0, 0);
        contentBox.addView(contentTextView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, dp(16), 0, 0);

        skipButton = createButton(context);
        skipButton.setText(R.string.skip);
        // Shown only when Builder.setSequence gets a sequence.
        skipButton.setVisibility(GONE);
        skipButton.setOnClickListener(v -> skip());
        buttons.addView(skipButton);

        dismissButton = createButton(context);
        // Shown only once setDismissText gets a non-empty text.
        dismissButton.setVisibility(GONE);
        dismissButton.setOnClickListener(v -> hide());
        buttons.addView(dismissButton);

        contentBox.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(contentBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView createButton(Context context) {
        TextView button = new TextView(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(true);
        int padding = dp(12);
        button.setPadding(padding, padding, padding, padding);
        button.setClickable(true);
        return button;
    }

    /**
     * Truncates toward zero: at density 2.75, 10 dp gives 27.5 and so 27 pixels.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // =============================================DRAWING======================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shouldRender) return;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Before the first measure the size is zero, and Bitmap.createBitmap rejects a zero width
        // or height.
        if (width <= 0 || height <= 0) return;

        // A size change, such as a rotation, frees the old bitmap and allocates one of the new
        // size.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
        // Clearing first keeps the opacity the same each frame; drawing the translucent mask over
        // last frame's mask would add up its alpha outside the hole.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bitmapCanvas.drawColor(maskColour);
        if (eraser == null) {
            eraser = new Paint();
            eraser.setColor(0xFFFFFFFF);
            // CLEAR turns every pixel the shape touches fully transparent, which makes the hole.
            eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraser.setFlags(Paint.ANTI_ALIAS_FLAG);
        }
        // Without a target the mask stays whole; NoShape is what build gives in that case.
        if (shape != null && targetView != null) shape.draw(bitmapCanvas, eraser, xPosition, yPosition);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP dismisses, so one tap hides once and not on both down and up.
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) hide();
        // The screen below is blocked while the step is shown.
        return true;
    }

    /**
     * Finds where the target is in this view and places the text box below it when the target is
     * in the upper half of the screen, above it otherwise.
     */
    private void updateTargetPosition() {
        int height = getMeasuredHeight();
        // Without a target the hole centre is the middle of the view and the box is centred
        // vertically.
        if (targetView == null) {
            xPosition = getMeasuredWidth() / 2;
            yPosition = height / 2;
            applyContentPosition(Gravity.CENTER_VERTICAL, 0, 0);
            return;
        }
        int[] targetLocation = new int[2];
        int[] ownLocation = new int[2];
        targetView.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        // Both locations are in window coordinates, so the difference is relative to this view:
        // target at (40, 300) sized 200x100 with this view at (0, 0) gives bounds (40, 300, 240,
        // 400) and centre (140, 350).
        int left = targetLocation[0] - ownLocation[0];
        int top = targetLocation[1] - ownLocation[1];
        targetBounds.set(left, top, left + targetView.getMeasuredWidth(), top + targetView.getMeasuredHeight());
        xPosition = targetBounds.centerX();
        yPosition = targetBounds.centerY();
        if (shape != null) shape.updateTarget(targetBounds);

        // Example: height 2000, centre y 1500, shape height 120; 1500 is past 1000, so gravity
        // BOTTOM with bottom margin 2000 - 1500 + 60 = 560 and the box ends at the top of the
        // hole. A centre at 400 gives TOP with top margin 460.
        int shapeHalfHeight = shape != null ? shape.getHeight() / 2 : 0;
        if (yPosition > height / 2) applyContentPosition(Gravity.BOTTOM, 0, height - yPosition + shapeHalfHeight);
        else applyContentPosition(Gravity.TOP, yPosition + shapeHalfHeight, 0);
    }

    private void applyContentPosition(int gravity, int topMargin, int bottomMargin) {
        // setLayoutParams requests a new layout, which fires the global layout listener again;
        // without this check every pass would start another one.
        if (gravity == contentGravity && topMargin == contentTopMargin && bottomMargin == contentBottomMargin) return;
        contentGravity = gravity;
        contentTopMargin = topMargin;
        contentBottomMargin = bottomMargin;
        LayoutParams params = (LayoutParams) contentBox.getLayoutParams();
        params.gravity = gravity;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        contentBox.setLayoutParams(params);
    }

    /**
     * Moves the centre of the hole to point (window coordinates of this view).
     */
    void setPosition(Point point) {
        // Only the centre moves; targetBounds and the shape's target stay as they were.
        xPosition = point.x;
        yPosition = point.y;
        invalidate();
    }

    // =============================================SETTINGS=====================================

    private void setTarget(View target) {
        targetView = target;
    }

    private void setShape(Shape shape) {
        this.shape = shape;
        // The default shape chosen in build gets the padding too, because it goes through this
        // method.
        if (shape != null) shape.setPadding(shapePadding);
    }

    private void setTitleText(CharSequence text) {
        titleTextView.setText(text);
        titleTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private void setContentText(CharSequence text) {
        contentTextView.setText(text);
        contentTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private void setDismissText(CharSequence text) {
        dismissButton.setText(text);
        dismissButton.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setConfig(ShowcaseConfig config) {
        // show reads both values, so the config has to be set before show.
        delayInMillis = config.getDelay();
        renderOverNav = config.getRenderOverNavigationBar();
    }

    public void setDetachedListener(IDetachedListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    // =============================================SHOW / HIDE==================================

    /**
     * Adds the view over the activity's window and fades it in after the configured delay.
     */
    public boolean show(final Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (!renderOverNav) {
            // The insets can be null when the decor view is not attached yet; the margin then
            // stays 0 and the mask covers the navigation bar.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
            if (insets != null) bottomMargin = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.bottomMargin = bottomMargin;
        // Added last, so it is drawn above the decor view's other children and gets their touches
        // first.
        decor.addView(this, params);

        // The first layout after addView runs this too, so the target position is known before the
        // delayed fade-in.
        layoutListener = this::updateTargetPosition;
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        shouldRender = true;

        // The no-argument Handler binds to the calling thread's looper, so show must run on a
        // thread with one, such as the main thread.
        handler = new Handler();
        handler.postDelayed(() -> {
            // Removed during the delay: nothing is left to fade in.
            if (getParent() == null) return;
            animationFactory.animateInView(this, new Point(xPosition, yPosition), FADE_DURATION, () -> setVisibility(VISIBLE));
        }, delayInMillis);
        // Always true here.
        return true;
    }

    /**
     * The dismiss button: the step is done.
     */
    public void hide() {
        // A second tap or a hide after skip is ignored, so the fade-out and removeFromWindow run
        // once.
        if (wasDismissed || wasSkipped) return;
        wasDismissed = true;
        animateOut();
    }

    /**
     * The skip button: the rest of the tour is dropped.
     */
    private void skip() {
        if (wasDismissed || wasSkipped) return;
        wasSkipped = true;
        animateOut();
    }

    private void animateOut() {
        // The factory ignores the point; only the alpha changes.
        animationFactory.animateOutView(this, new Point(xPosition, yPosition), FADE_DURATION, this::removeFromWindow);
    }

    private void removeFromWindow() {
        // Removed while still attached: after removeView, getViewTreeObserver no longer returns
        // the window's observer and the listener would stay registered there.
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        // Drops a fade-in still waiting for its delay.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // onDraw rebuilds the bitmap, canvas and eraser if the view is ever drawn again.
        eraser = null;
        bitmapCanvas = null;

        // A skipped step is not marked complete and runs no after-dismiss action.
        if (wasDismissed) {
            try {
                if (key != null) ShowcaseDA.getInstance().setComplete(key);
                // Without a target the action gets this view as its anchor.
                ShowcaseBuilder.startActionAfterDismiss(actionTypeAfterDismiss, targetView != null ? targetView : this);
            } catch (Exception e) {
                // The error is saved and the detached listener below is still called.
                ErrorServices.save(e);
            }
        }
        if (detachedListener != null) detachedListener.onShowcaseDetached(this, wasDismissed, wasSkipped);
    }

    /**
     * Fades the view in and out.
     */
    private static class FadeAnimationFactory implements IAnimationFactory {
        @Override
        public void animateInView(View target, Point point, long duration, AnimationStartListener listener) {
            // Alpha is zeroed before the animator starts, so making the view visible at animation
            // start shows no opaque frame.
            target.setAlpha(0f);
            ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f).setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    listener.onAnimationStart();
                }
            });
            animator.start();
        }

        @Override
        public void animateOutView(View target, Point point, long duration, AnimationEndListener listener) {
            // Starts from the current alpha, so hiding during the fade-in fades out from where it
            // got to.
            ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", target.getAlpha(), 0f).setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd();
                }
            });
            animator.start();
        }

        @Override
        public void animateTargetToPoint(MaterialShowcaseView showcaseView, Point point) {
            // Moves the hole at once, without animation.
            showcaseView.setPosition(point);
        }
    }

    /**
     * Builds one showcase step.
     */
    public static class Builder {
        /**
         * build returns this same instance, so one Builder yields one view.
         */
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.setTarget(target);
            return this;
        }

        /**
         * Id of the showcase item; it is marked complete when the step is dismissed.
         */
        public Builder setKey(String key) {
            // Null leaves the step unrecorded when it is dismissed.
            showcaseView.key = key;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            showcaseView.setTitleText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.setContentText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            showcaseView.setDismissText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /**
         * A step of a sequence offers to skip the rest of it.
         */
        public Builder setSequence(MaterialShowcaseSequence sequence) {
            // Only the skip button's visibility depends on the sequence; the sequence itself is
            // not kept.
            showcaseView.skipButton.setVisibility(sequence != null ? VISIBLE : GONE);
            return this;
        }

        public Builder setShape(Shape shape) {
            showcaseView.setShape(shape);
            return this;
        }

        /**
         * ShowcaseEntity.ACTION_SHOW_*: what ShowcaseBuilder.startActionAfterDismiss does after the
         * step is dismissed.
         */
        public Builder setActionTypeAfterDismiss(int actionType) {
            // Left at 0 when not set.
            showcaseView.actionTypeAfterDismiss = actionType;
            return this;
        }

        /**
         * Without a shape the target gets a circle; without a target there is no hole.
         */
        public MaterialShowcaseView build() {
            // Checks the target, so setTarget must come before build for the circle default.
            if (showcaseView.shape == null)
                showcaseView.setShape(showcaseView.targetView != null ? new CircleShape() : new NoShape());
            return showcaseView;
        }
    }
}
