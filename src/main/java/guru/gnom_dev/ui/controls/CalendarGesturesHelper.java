/*
 * Turns raw touch events on a calendar page widget into scrolling, flinging, pinch zoom, taps and
 * long-press actions, calling back into the widget through ICalendarPageWidget. The owning view
 * forwards events to onTouchEvent and onDispatchTouchEvent and calls computeScroll each frame so
 * the OverScroller's fling position is applied. The single gestureMode field, set by the detector
 * callbacks and by down/up handling, gates two background timers: after 1 second one picks the
 * booking under the finger, and after 1.5 seconds the other opens a context menu, both handing
 * their work to the main thread. Zoom level persists in preferences under a key built from the
 * widget's class name. dispose clears the detector, scroller, listener and timers, so it belongs
 * at the end of the widget's life.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.events.EventManager;
import guru.gnom_dev.events.ExternalChangeEvent;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.MathUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CalendarGesturesHelper {

    private static final String TAG = "GNOM_GEST";
    /**
     * Only DOWN_PRESSED lets the long-press timers act, and switching to NONE cancels them.
     */
    private static final int GEST_STATE_NONE = 0;
    private static final int GEST_STATE_SCALING = 1;
    private static final int GEST_STATE_SCROLLING = 2;
    private static final int GEST_STATE_DOWN_PRESSED = 3;
    private static final int GEST_STATE_DRAGGING = 4;

    private final ICalendarPageWidget parent;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Captured at pinch start, so each onScale computes zoom relative to the gesture's start
     * instead of compounding per-event factors.
     */
    private float initialSpan;
    private float initialZoomLevel;
    private final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Zoom scales linearly with finger distance: starting at zoom 1.0 with a span of 200
            // px, a span of 300 px gives 1.5.
            float zoomNew = detector.getCurrentSpan() / initialSpan * initialZoomLevel;
            // The time under the pinch focus is read before zooming and its scroll position
            // recomputed after, so the following scroll keeps that same time under the fingers.
            long dtFocus = parent.computeTimeByScreenPosition(detector.getFocusY());
            parent.zoomTo(zoomNew, true);
            float scrollTo = parent.computeScrollPositionByTime(dtFocus);
            parent.scrollToOffset(scrollTo - detector.getFocusY(), true);

            Log.d(TAG, "scaling " + zoomNew);
            // Zoom is derived from initialSpan rather than getScaleFactor, so this return value
            // does not change the result.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Leaving DOWN_PRESSED makes pending long-press tasks do nothing, and SCALING also
            // stops onDispatchTouchEvent from forwarding events.
            setGestureMode(GEST_STATE_SCALING);
            initialSpan = detector.getCurrentSpan();
            initialZoomLevel = mZoomLevel;

            ExtendedPreferences.putInt("__HINT_SCALE_SCHEDULER", 3);
            return true;
        }
    };

    private GestureDetectorCompat mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Time of the last scroll event that found the view already at offset zero with hidden
        // hours; Long.MAX_VALUE means none, which makes the 300 ms difference negative.
        private long lastScrollToStart = Long.MAX_VALUE;

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching down stops any running fling so the content halts under the finger.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setGestureMode(GEST_STATE_SCROLLING);

            // The previous offset tells whether the view was already at the start before this
            // event was applied.
            float offsetYold = parent.getOffsetY();
            parent.scrollToOffset(distanceY - parent.getOffsetY(), true);

            if (parent.getHiddenHours() > 0) {
                if (Math.abs(parent.getOffsetY()) < 0.001 && Math.abs(offsetYold) < 0.001) { // пришли в исходное положение, а прокрутить еще хотим?
                    long time = System.currentTimeMillis();
                    // During a continuous drag at the start the events arrive less than 300 ms
                    // apart and each refreshes lastScrollToStart, so the reveal fires only when
                    // the user pauses there and then scrolls again.
                    if (time - lastScrollToStart > 300) {
                        // Hidden hours are truncated to whole hours before the reset; 7.5 hidden
                        // hours gives 7, and the view scrolls to 25,200,000 ms.
                        int iH = (int) parent.getHiddenHours();
                        parent.resetHiddenHours();
                        parent.scrollToTimeMillis(iH * 3600*1000L, true);
                        parent.invalidate();
                    }
                    lastScrollToStart = time;
                }
                else
                    lastScrollToStart = Long.MAX_VALUE;
            }

            Log.d(TAG, "scrolling " + (distanceY - parent.getOffsetY()));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mScroller.forceFinished(true);
            // The fling starts from the current offset with the raw vertical velocity;
            // computeScroll then applies the scroller's position frame by frame.
            mScroller.fling(0, (int) parent.getOffsetY(), 0, (int) velocityY, 0, 0,
                    (int) (parent.getSсrollableHeight() - parent.getWidgetHeight()), 0);
            // Requests the first animation frame; computeScroll keeps requesting more while the
            // scroller runs.
            ViewCompat.postInvalidateOnAnimation((View) parent);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Taps are consumed here; tap handling itself comes from onTouchEvent's quick-release
            // check via onSingleClick.
            return true;
        }
    };
    private OverScroller mScroller;

    private int gestureMode = GEST_STATE_NONE;
    private float mDownX;
    private float mDownY;
    private float mMaxZoomLevel = 5;
    private float mZoomLevel = 1;
    private CalendarClickAdapter mOnCalendarClickListener;
    private long lastDownPressed;
    private int[] widgetLocationOnLastDownTouch = new int[2];
    private Timer contextMenuTimer;
    private Timer selectEventTimer;

    private BookingSynchEntity selectedEvent;

    public CalendarGesturesHelper(ICalendarPageWidget parent) {
        this.parent = parent;

        Context context = parent.getContext();
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);

        mScroller = new OverScroller(context);

        // Restored from preferences keyed by the widget class, defaulting to 0.5 when nothing is
        // stored; it is not clamped here.
        mZoomLevel = ExtendedPreferences.getFloat(getPrefZoomId(), 0.5f);
    }

    private void onSingleClick(MotionEvent event) {

        try {
            Log.d(TAG, "singleTap ");

            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            // If the widget moved more than 50 px vertically on screen since the last down, for
            // example because an outer container scrolled, the tap is dropped.
            if (Math.abs(location[1] - widgetLocationOnLastDownTouch[1]) > 50) {
                return;
            }
            parent.onSingleTapConfirmed(event, mOnCalendarClickListener);
        } finally {
            // Posted on every call, including dropped taps and taps whose handler throws.
            EventManager.from(parent.getContext()).post(new ExternalChangeEvent(ExternalChangeEvent.DATE_CHOOSER_OPEN, false));
        }
    }

    private void setGestureMode(int mode) {
        // Only NONE cancels the timers; other modes leave them scheduled, but their tasks check
        // for DOWN_PRESSED and do nothing.
        if (mode == GEST_STATE_NONE) {
            Log.d(TAG, "setmode NONE");
            if (contextMenuTimer != null) {
                contextMenuTimer.cancel();
                contextMenuTimer = null;
            }
            if (selectEventTimer != null) {
                selectEventTimer.cancel();
                selectEventTimer = null;
            }
        }

        if (gestureMode == mode) return;
        gestureMode = mode;
    }

    private void startContextMenu(MotionEvent event) {
        // Refreshes the stored screen location so the next tap's movement check compares against
        // the position when the menu opened.
        parent.getLocationOnScreen(widgetLocationOnLastDownTouch);
        long dtFocus = parent.computeTimeByScreenPosition(event.getY());
        long editEventDuration = getDefaultEventDuration();
        // Snaps the time offset down to a multiple of the default duration and adds the
        // getCalendar base: with 30 minutes, 35,220,000 ms (9:47) becomes 34,200,000 ms (9:30).
        dtFocus = parent.getCalendar() + (dtFocus / editEventDuration) * editEventDuration;

        if (mOnCalendarClickListener != null) {
            ArrayList<BookingSynchEntity> bookings = parent.getTargetBookingEntities(event.getX(), event.getY(), false);

            mOnCalendarClickListener.onContextMenuClick(
                    (View) parent, bookings, dtFocus, parent.getEmployeeIdByX(event.getX()));
        }
    }

    private void startLongPressCountDown(MotionEvent e) {

        if (contextMenuTimer != null) contextMenuTimer.cancel();
        contextMenuTimer = new Timer();
        // Captures this timer instance so the posted runnable can tell whether a later down
        // replaced it or a mode change cleared it.
        final Timer menuTimer = contextMenuTimer;
        contextMenuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the mode is checked again on the main thread because
                // it may change before the post runs.
                if (gestureMode == GEST_STATE_DOWN_PRESSED) {
                    // The event is the copy obtained at the down, so this is the pointer count of
                    // that down.
                    if (e.getPointerCount() == 1) {
                        Log.d(TAG, "start context menu " + e.getPointerCount());
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(() -> {
                            if (contextMenuTimer != menuTimer || gestureMode != GEST_STATE_DOWN_PRESSED) return;
                            // Switching to NONE first cancels both timers, so the release after
                            // the long press finds no active mode.
                            setGestureMode(GEST_STATE_NONE);
                            lastDownPressed = 0;
                            startContextMenu(e);
                        });
                    }
                }
            }
        }, 1500);


        if (selectEventTimer != null) selectEventTimer.cancel();
        selectEventTimer = new Timer();
        // Cleared on every single-pointer down, so a highlighted booking lasts only until the next
        // touch.
        selectedEvent = null;
        // Fires at 1000 ms, before the 1500 ms menu timer, so a held finger highlights a booking
        // first and opens the menu later.
        selectEventTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "start select event0");

                if (gestureMode == GEST_STATE_DOWN_PRESSED) {
                    if (e.getPointerCount() == 1) {
                        Log.d(TAG, "start select event");
                        lastDownPressed = 0;
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(() -> {
                            ArrayList<BookingSynchEntity> bookings = parent.getTargetBookingEntities(e.getX(), e.getY(), true);
                            // The first booking at the center of the touch becomes selected, or
                            // null when none is found; invalidate redraws with the new
                            // getSelectedEvent value.
                            selectedEvent = bookings.size() > 0 ? bookings.get(0) : null;
                            parent.invalidate();
                        });
                    }
                }
            }
        }, 1000);
    }

    public void computeScroll() {
        try {
            // Returns true while a fling is running; exceptions are swallowed, so a call after
            // dispose, when mScroller is null, returns quietly.
            if (mScroller.computeScrollOffset()) {
                ViewCompat.postInvalidateOnAnimation((View) parent);
                parent.scrollToOffset(-mScroller.getCurrY(), true);
            }
        }
        catch (Exception ex) {
        }
    }

    public void dispose() {

        // убираем ссылки из обработчиков, чтобы не осталось мусора
        mGestureDetector = null;
        mGestureListener = null;
        if (mScroller != null) {
            mScroller.abortAnimation();
            mScroller.forceFinished(true);
            mScroller = null;
        }
        mOnCalendarClickListener = null;

        if (contextMenuTimer != null) {
            contextMenuTimer.cancel();
            contextMenuTimer = null;
        }
        if (selectEventTimer != null) {
            selectEventTimer.cancel();
            selectEventTimer = null;
        }
    }

    public long getDefaultEventDuration() {
        // The setting is in minutes with a default of 60; the result is capped at one hour, so 90
        // minutes yields 3,600,000 ms.
        long duration = SettingsServices.getInt("duration", 60, 10);
        duration = TimeUnit.MINUTES.toMillis(duration);
        duration = Math.min(duration, 60*60*1000L);
        return duration;
    }

    /**
     * Both keys prefix the widget's class name, so each widget class keeps its own stored values.
     */
    public String getPrefTimeOffsetId() {
        return parent.getClass().getName() + "_TimeOffset";
    }

    public String getPrefZoomId() {
        return parent.getClass().getName() + "_ZoomLevel";
    }

    public BookingSynchEntity getSelectedEvent() {
        return selectedEvent;
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Forwards events to the parent of the listener's nested scroll dummy so the outer container
     * can scroll; pinches, a missing listener or dummy, and moves more horizontal than vertical
     * since the down are not forwarded, e.g. 40 px sideways and 10 px down stays here.
     */
    public void onDispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }

        if (mOnCalendarClickListener == null) return;
        if (gestureMode == GEST_STATE_SCALING) return;

        View scrollableView = mOnCalendarClickListener.getScrollNestedDummyControl();
        if (scrollableView == null)
            return;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY)) {
                return;
            }
        }
        View parentfirstScrollableView = (View) scrollableView.getParent();
        parentfirstScrollableView.dispatchTouchEvent(event);
    }

    public void onTouchEvent(MotionEvent event) {

        // The scale detector sees every event, including multi-pointer ones; the gesture detector
        // below only gets single-pointer events.
        mScaleDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            Log.d(TAG, "action DOWN");
            lastDownPressed = event.getDownTime();
            parent.getLocationOnScreen(widgetLocationOnLastDownTouch);
            setGestureMode(GEST_STATE_DOWN_PRESSED);

            // A copy is taken because the framework reuses the original event after dispatch,
            // while the timers read it later.
            startLongPressCountDown(MotionEvent.obtain(event));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.d(TAG, "action UP or CANCEL");

            try {
                // A release under 100 ms after the down counts as a tap whatever the current mode,
                // since it is checked before the mode branches.
                if (event.getPointerCount() == 1 && event.getEventTime() - event.getDownTime() < 100) {
                    onSingleClick(event);
                } else if (gestureMode == GEST_STATE_SCALING) {
                    Log.d(TAG, "scale stop ");
                } else if (gestureMode == GEST_STATE_SCROLLING) {
                    Log.d(TAG, "scroll stop ");
                } else if (gestureMode == GEST_STATE_DRAGGING) {
                    ; // drag and drop stop
                }
            } finally {
                // Runs even if tap handling throws, so the mode always returns to NONE and the
                // timers are cancelled.
                setGestureMode(GEST_STATE_NONE);
            }
        }

        if (event.getPointerCount() == 1) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    public void setOnCalendarClickListener(CalendarClickAdapter calendarClickListener) {
        mOnCalendarClickListener = calendarClickListener;
    }

    public void setZoomLevel(float newZoomLevel, float zoomMin, boolean immediate) {
        // Clamped between the caller's minimum and mMaxZoomLevel: 7 with a minimum of 0.3 becomes
        // 5; it is persisted only when immediate is true.
        mZoomLevel = MathUtils.clamp(newZoomLevel, zoomMin, mMaxZoomLevel);

        if (immediate) {
            ExtendedPreferences.putFloat(getPrefZoomId(), mZoomLevel
            );
        }

    }
}
