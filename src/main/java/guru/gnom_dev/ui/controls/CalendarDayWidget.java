/*
 * Draws one calendar day as a scrollable, zoomable Android view: an hour ruler on the left, grid
 * lines, a current-time line, schedule periods and bookings, optionally split into employee
 * columns under a header panel. notifyDataSetChanged wraps incoming bookings into EventWrapper
 * objects, groups them by employee and by booking id, and lowers the hidden night hours. The next
 * onDraw lays out horizontal positions once per data change through setEventsShift, then paints.
 * Time maps to pixels through mOffsetY, mHourHeight and hiddenHours; scrolling, flinging and
 * pinching change these and save them in ExtendedPreferences, whose change listener applies them
 * again. Paints, detectors and the scroller are created on attach and released on detach.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CalendarDayWidget extends View {
    /**
     * Ruler length in hours; getShownHours subtracts the hidden hours from it, and times taken
     * from taps are clamped to it.
     */
    public static int shownHours = 24;
    /**
     * Index values into backColorSet, read through getBackgroundColor.
     */
    private static final int RULER_BACK_COLOR_PAST = 0;
    private static final int RULER_BACK_COLOR_REGULAR = 1;
    /**
     * Preference keys for zoom and scroll offset; gestures write them and the change listener
     * reacts to them.
     */
    private static final String PREFERENCE_ZOOM = "CalendarDayWidget_ZoomLevel";
    private static final String PREFERENCE_OFFSET = "CalendarDayWidget_TimeOffset";
    private static final long MINUTE = 60000L;
    private static final long HOUR = 3600000L;
    private static final long DAY = 86400000L;
    /**
     * Horizontal gap between side-by-side columns of overlapping bookings, read once when the
     * class loads and used by setBookingPackPositions.
     */
    private static int mSameTimeEventGap = DBTools.getContext().getResources().getDimensionPixelSize(R.dimen.calendar_event_sametime_gap);
    public static HashMap<Integer, Bitmap> imagesHashMap;
    private static boolean showPaid;
    /**
     * Colors read from settings for done and canceled bookings; -1 means no special color, and
     * onGetEventColor then uses the booking's own colors.
     */
    private int specialColorForDone;
    private int specialColorForCancel;

    private int mSeparatorColor;
    private int mBackgroundColor;
    private int mSeparatorHeight;
    private int mInfoIconSize;
    private int mEventPadding;
    private int[] backColorSet;
    /**
     * Configured number of night hours to hide, from the "nightH" setting, default 6.
     */
    private float initialHiddenHours = 0;
    /**
     * Hours currently hidden above the first ruler line; -1 means not yet set for the shown day,
     * and drawTimeScale draws nothing while it is negative.
     */
    private float hiddenHours = -1;
    private int mTextSize;
    private int mTextColor;
    private int mTimeTextSize;

    private float employeeLabelSize;

    private int mCurrentTimeHeight;
    private int mCurrentTimeColor;
    private int mCurrentTimeBulbRadius;

    private int mMinEventWidth;
    private int mTimeSeparatorColor;
    private int timeTextColor;
    private int mPaddingX;
    private int mPaddingY_top;
    private int mPaddingY_bottom;//bottom offset of calendar timeframe
    private int mPanelElevation;
    private float initialSpan;
    private float initialZoomLevel;
    /**
     * Grid step in minutes, from the "cal_grid_size" setting.
     */
    private int timeGridSize;
    /**
     * Offset in milliseconds from the day start of the grid line that every other grid line and
     * tap snapping is aligned to.
     */
    private long timeGridStart;
    private float mZoomLevel = 1;
    private float mMaxZoomLevel = 5;
    private float mDefaultHourHeight;
    /**
     * Pixel height of one hour, always mDefaultHourHeight times mZoomLevel.
     */
    private float mHourHeight;
    /**
     * Vertical scroll offset in pixels, added to every content position; scrollToOffset keeps it
     * between (scrollable height minus content height) and 0.
     */
    private float mOffsetY;
    private float dayHoursCount = 24;
    private boolean showSchedule;
    /**
     * Length in milliseconds given to a booking created by tapping an empty slot.
     */
    private long mProcessDuration;
    private OverScroller mScroller;
    private GestureDetectorCompat mGestureDetector;
    private long mCalendar;
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private final TextPaint mEmployeeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private final Paint mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSeparatorPaint = new Paint();
    private final Paint mTimeSeparatorPaint = new Paint();
    private final Paint mCurrentTimePaint = new Paint();
    private final Paint mEventBackgroundPaint = new Paint();
    private final Paint mOpaquePaint = new Paint();
    private final Rect mRect = new Rect();
    /**
     * Every wrapper for the shown day: schedule periods with no id and bookings; drawing and
     * hit-testing both iterate it.
     */
    private final List<EventWrapper> eventWrapperList = new ArrayList<>();
    /**
     * Employee id to that employee's wrappers; filled only when employee columns are shown.
     */
    private HashMap<Integer, List<EventWrapper>> mEmpBookingsMap = new HashMap<>();
    /**
     * Booking id to every wrapper of that booking; after loading, only ids with two or more
     * wrappers remain, so one booking spread over several employee columns can be merged.
     */
    private HashMap<String, List<EventWrapper>> wrappersForSameBooking = new HashMap<>();

    private boolean stopAnimation;
    private long lastAnimationChange;
    /**
     * Drives the blinking redraw loop started by makeAnimation.
     */
    private Handler mAnimationHandler = new Handler();
    private ScaleGestureDetector mScaleDetector;
    /**
     * X positions of the employee column borders, first at the ruler edge and last at the right
     * edge; null means rebuild on the next draw, an empty array means a single column.
     */
    private float[] verticalLines;
    private float mEmployeesPanelHeight;
    private float mDownX;
    private float mDownY;
    private boolean scaling, scrolling;
    /**
     * Screen position of the view at the last touch-down; taps and long presses are dropped if the
     * view has since moved more than 50 px.
     */
    private int[] widgetLocationOnLastDownTouch = new int[2];
    private CalendarClickAdapter mOnCalendarClickListener;
    private float mTimeTextWidth;
    private float mTimeTextHeight;
    /**
     * Set when any loaded booking is an unprocessed order, so the view keeps redrawing to blink
     * it.
     */
    private boolean needAnimation;
    /**
     * Cleared by notifyDataSetChanged and set by setEventsShift, so column layout runs once per
     * data change.
     */
    private boolean eventsShiftDefined;
    /**
     * Number of loaded bookings spanning several days, counted in defineHiddenHours over all
     * employees.
     */
    private int fewDaysEventsCount;
    private int fewDaysEventWidth;

    private SharedPreferences.OnSharedPreferenceChangeListener
            onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
        // Each key triggers one action: re-clamp zoom, re-read the saved offset, reload settings,
        // rebuild the employee columns, or jump to an event time.
        if (TextUtils.equals(PREFERENCE_ZOOM, key)) {
            zoomTo(sharedPreferences.getFloat(PREFERENCE_ZOOM, 0.5f), false);
        } else if (TextUtils.equals(PREFERENCE_OFFSET, key)) {
            stopAnimation = true;
            // Passes save as false, so the offset just read is not written back.
            scrollToOffset(computeDefaultScroll(), false);
            stopAnimation = false;
        } else if (TextUtils.equals("INVALIDATE_CALENDAR", key)) {
            setPreferences();
            invalidate();
        } else if (TextUtils.equals("child_to_show", key)) {
            updateEmployeesPanelParams();
            invalidate();
        } else if (TextUtils.equals("GOTO_EVENT", key)) {
            long time = ExtendedPreferences.getLong("GOTO_EVENT", 0L);
            if (time != 0) {
                stopAnimation = true;
                // Scrolls so the target event sits one hour below the top of the scrollable area.
                scrollToTime(time - HOUR, TimeUnit.MILLISECONDS, false);
                stopAnimation = false;
            }
        }
    };

    /**
     * Does no setup; initialize runs from onAttachedToWindow, so drawing and touch state exist
     * only while attached.
     */
    public CalendarDayWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getEmployeeIdByX(float x) {
        // With no employee panel, no column lines, or x left of the first line, the first selected
        // employee is used.
        if (mEmployeesPanelHeight == 0 || verticalLines == null || verticalLines.length == 0 || x < verticalLines[0])
            return ChildAccountEntity.getSelectedFirstEmployee();

        // Finds the first border to the right of x; the column is the one just before it. Example:
        // borders 123, 441, 759, 1077 and x 500 give index 2, so the second selected account.
        int index = 1;
        while (index < verticalLines.length) {
            if (x < verticalLines[index])
                break;

            index++;
        }
        // An x at or beyond the last border matches no column and yields 0.
        if (index >= verticalLines.length)
            return 0;

        List<ChildAccountEntity> selected = ChildAccountEntity.getSelectedAccounts();
        if (index - 1 < selected.size()) {
            return selected.get(index - 1).id;
        } else {
            return 0;
        }
    }

    /**
     * Returns the start and start plus duration unchanged, as a two-element array.
     */
    private long[] getCorrectedTimeframe(long startDt, long duration) {
        return new long[]{startDt, startDt + duration};
    }

    public CalendarDayWidget(Context context) {
        this(context, null);
    }

    public CalendarDayWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize(Context context) {
        Resources res = getResources();
        mGestureDetector = new GestureDetectorCompat(getContext(), mGestureListener);
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mScroller = new OverScroller(getContext());
        fewDaysEventWidth = res.getDimensionPixelSize(R.dimen.calendar_fewdays_width);
        // mPaddingX is the ruler margin, and doubled plus the label width it gives the ruler panel
        // width used across drawing; in 12-hour format it is half the dimension.
        int paddingDivider = DateUtils.is24HoursFormat() ? 1 : 2;
        mPaddingX = getResources().getDimensionPixelSize(R.dimen.calendar_offset_horizontal) / paddingDivider;
        mPanelElevation = getResources().getDimensionPixelSize(R.dimen.calendar_panel_elevation);
        mPaddingY_top = getResources().getDimensionPixelSize(R.dimen.calendar_offset_vertical_top);
        mPaddingY_bottom = getResources().getDimensionPixelSize(R.dimen.calendar_offset_vertical_bottom);

        // Zoom restored from preferences with default 0.5; it is clamped later, when onSizeChanged
        // calls zoomTo.
        mZoomLevel = ExtendedPreferences.getFloat(PREFERENCE_ZOOM, 0.5f);

        mDefaultHourHeight = getResources().getDimensionPixelSize(R.dimen.calendar_hour_height);
        mHourHeight = mZoomLevel * mDefaultHourHeight;
        employeeLabelSize = res.getDimensionPixelSize(R.dimen.calendar_employees_label_size);
        mSeparatorHeight = getResources().getDimensionPixelSize(R.dimen.calendar_separator_height);
        mInfoIconSize = getResources().getDimensionPixelSize(R.dimen.calendar_info_icon_size);
        mMinEventWidth = getResources().getDimensionPixelSize(R.dimen.calendar_event_min_width);
        mCurrentTimeHeight = getResources().getDimensionPixelSize(R.dimen.calendar_current_time_height);
        mCurrentTimeBulbRadius = getResources().getDimensionPixelSize(R.dimen.calendar_current_time_bulb_radius);
        mTimeTextSize = getResources().getDimensionPixelSize(R.dimen.calendar_time_text_size);

        mSeparatorColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_separator));
        mTimeSeparatorColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_time_separator));
        mCurrentTimeColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_current_time));
        mBackgroundColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_background_main));
        mEventPadding = getResources().getDimensionPixelSize(R.dimen.calendar_event_padding);

        mTimeTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTimeTextPaint.setTextSize(mTimeTextSize);
        timeTextColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day));
        mTimeTextPaint.setColor(timeTextColor);
        // The ruler width and the label height used for vertical centering come from this
        // reference label, so all hour labels are measured against one fixed sample.
        String referSymbol = DateUtils.is24HoursFormat() ? "23" : "10pm.";
        mTimeTextPaint.getTextBounds(referSymbol, 0, referSymbol.length(), mRect);
        mTimeTextWidth = mTimeTextPaint.measureText(referSymbol);
        mTimeTextHeight = mRect.height();

        mSeparatorPaint.setStyle(Paint.Style.STROKE);
        mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
        mSeparatorPaint.setColor(mSeparatorColor);

        mTimeSeparatorPaint.setStyle(Paint.Style.STROKE);
        mTimeSeparatorPaint.setStrokeWidth(mSeparatorHeight);
        mTimeSeparatorPaint.setColor(mTimeSeparatorColor);

        mOpaquePaint.setAlpha(80);
        mCurrentTimePaint.setStyle(Paint.Style.STROKE);
        mCurrentTimePaint.setStrokeWidth(mCurrentTimeHeight);
        mCurrentTimePaint.setColor(mCurrentTimeColor);

        mEmployeeTextPaint.setStyle(Paint.Style.FILL);
        mEmployeeTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.calendar_week_text_size));
        mEmployeeTextPaint.setTextAlign(Paint.Align.CENTER);
        mEmployeeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.btn_green_txt));

        // Event text size depends on the interface size setting, see getCalendarTextSize.
        mTextSize = res.getDimensionPixelSize(getCalendarTextSize());
        mTextColor = ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(context, R.attr.calendar_text_event));

        mEventTextPaint.setStyle(Paint.Style.FILL);
        mEventTextPaint.setColor(mTextColor);
        mEventTextPaint.setTextSize(mTextSize);
    }

    /**
     * Full content height. Example: hour height 60, 18 shown hours, top padding 10 and bottom 20
     * give 1110 px.
     */
    private float getWidgetHeight() {
        return mHourHeight * getShownHours() + mPaddingY_top + mPaddingY_bottom;
    }

    public float getShownHours() {
        return shownHours - getHiddenHours();
    }

    public float getHiddenHours() {
        return hiddenHours;
    }

    public static int getCalendarTextSize() {
        // Maps the size setting: -1 gives the large size, 1 to 3 the S1 to S3 sizes, and any other
        // value the default size.
        int size = DeviceBasedPreferences.getInt("interface_eventtext_size", 0);
        int value = R.dimen.calendar_text_size;
        if (size == -1) value = R.dimen.calendar_text_size_L;
        else switch (size) {
            case 1:
                value = R.dimen.calendar_text_size_S1;
                break;
            case 2:
                value = R.dimen.calendar_text_size_S2;
                break;
            case 3:
                value = R.dimen.calendar_text_size_S3;
                break;
        }

        return value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered before initialize, and setPreferences runs after it because
        // it reads the employee panel height.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onSharedPreferenceChangeListener);
        initialize(getContext());
        setPreferences();
    }

    private void setPreferences() {
        showSchedule = PaymentLogic.canUseSchedule(null);
        specialColorForDone = SettingsServices.getInt("color_done", -1);
        specialColorForCancel = SettingsServices.getInt("color_cancel", -1);
        setHiddenHours();
        showPaid = SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_SIMPLE;
        timeGridSize = SettingsServices.getInt("cal_grid_size", 60);
        // The grid anchor is the selected first employee's working-day start taken relative to
        // today's start.
        long timeGridStart = ScheduleSettings.getInstance(ChildAccountEntity.getSelectedFirstEmployee()).getWorkingWeekDayStart(7);
        this.timeGridStart = timeGridStart - DateUtils.getTodayStart();
        if (mEmployeesPanelHeight > 0)//when displayed employees, round timeGridStart
            this.timeGridStart = ((this.timeGridStart / HOUR) * HOUR);
    }

    private void setHiddenHours() {
        initialHiddenHours = SettingsServices.getInt("nightH", 6);
        // Reads the "nightH+" setting into dayHoursCount, default 24.
        dayHoursCount = SettingsServices.getInt("nightH+", 24);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases what initialize and attach created; a later attach builds them again.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onSharedPreferenceChangeListener);
        mGestureDetector = null;
        mScaleDetector = null;
        eventWrapperList.clear();
        mOnCalendarClickListener = null;
        if (mScroller != null) {
            mScroller.abortAnimation();
            mScroller.forceFinished(true);
            mScroller = null;
        }

        if (mEventTextPaint != null) mEventTextPaint.reset();
        if (mEmployeeTextPaint != null) mEmployeeTextPaint.reset();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The minimum zoom and the scroll range both depend on view height, so both are applied
        // again on every resize.
        zoomTo(ExtendedPreferences.getFloat(PREFERENCE_ZOOM, 0.5f), false);
        scrollToOffset(computeDefaultScroll(), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //fill scrolling background
        mEventBackgroundPaint.setColor(mBackgroundColor);
        // Paints in a fixed order: backgrounds, layout, schedule periods, ruler and grid,
        // current-time line, single-employee bookings, column lines, multi-employee bookings over
        // the lines, and the header last so it covers scrolled content.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mEventBackgroundPaint);

        //fill events area background
        float panelWidth = (float) mPaddingX * 2 + mTimeTextWidth;
        mEventBackgroundPaint.setColor(mSeparatorColor);
        canvas.drawRect(panelWidth + 1, 0, getWidth(), getHeight(), mEventBackgroundPaint);

        defineVerticalLines();
        // Layout needs the view width and the column borders, so it runs here instead of when data
        // is loaded.
        if (!eventsShiftDefined)
            setEventsShift();

        long now = System.currentTimeMillis();
        long today = DateUtils.getDayStart(now);
        float currentTimePosition = -1;
        // The current-time line exists only when the shown day is today; its y comes from the
        // current hour and minute.
        if (mCalendar == today) {
            int[] hoursAndMinutes = DateUtils.getHourAndMinute(now);
            currentTimePosition = computeScreenPositionByTime(hoursAndMinutes[0] * HOUR + hoursAndMinutes[1] * MINUTE);
        }
        boolean isPast = mCalendar < today;

        // Schedule periods are skipped for past days and when schedule use is not allowed; on
        // today they are clipped to start at the current-time line.
        if (!isPast) {
            //schedule periods have no id
            for (EventWrapper eventWrapper : eventWrapperList) {
                if (TextUtils.isEmpty(eventWrapper.getEvent().id) && showSchedule)
                    drawEvent(canvas, eventWrapper, currentTimePosition, today);
            }
        }

        // A drawing failure is printed and stops the rest of this frame, including the next
        // animation step.
        try {
            drawTimeScale(canvas, panelWidth);
            drawCurrentTime(canvas, currentTimePosition);

            drawBookings(canvas, today, false);
            drawVerticalLines(canvas);
            drawBookings(canvas, today, true);
            drawEmployeesHeader(canvas);
            if (!stopAnimation)
                makeAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawEmployeesHeader(Canvas canvas) {
        // The header is drawn only when the panel has height and there are column borders.
        if (mEmployeesPanelHeight != 0 && verticalLines.length != 0) {
            int employeeHOffset = 0;
            float columnWidth = verticalLines[1] - verticalLines[0];
            int color;
            mEventBackgroundPaint.setColor(mBackgroundColor);
            mEventBackgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, employeeHOffset, getWidth(), mEmployeesPanelHeight + employeeHOffset, mEventBackgroundPaint);
            int columnsCount = ChildAccountEntity.getShowCalendarEmployeeColumnsCount();
            // Vertical bottom of the marker, so the marker is centered in the panel. Example:
            // panel 48 and label 24 give bottom 36 and a marker from 12 to 36.
            int bottom = (int) (mEmployeesPanelHeight + employeeHOffset - (mEmployeesPanelHeight - employeeLabelSize) / 2);
            for (int i = 0; i < columnsCount; i++) {
                // Assumes at least columnsCount selected accounts, the same count
                // defineVerticalLines used to build the borders.
                ChildAccountEntity entity = ChildAccountEntity.getSelectedAccounts().get(i);
                if (entity.getColor() == 0)
                    color = ContextCompat.getColor(getContext(), R.color.apptheme_color);
                else
                    color = GUIUtils.getThemedColor(getContext(), entity.getColor());
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.calendar_employee_header_marker);
                // Left edge of a marker centered between the column's two borders.
                int markerLeft = (int) (verticalLines[i] / 2 + verticalLines[i + 1] / 2 - employeeLabelSize / 2);
                drawable.setBounds(markerLeft, (int) (bottom - employeeLabelSize), (int) (markerLeft + employeeLabelSize), bottom);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                drawable.draw(canvas);
                String text = entity.getShortcut().toUpperCase();

                canvas.drawText(text, verticalLines[i] + columnWidth / 2 - mSeparatorHeight, bottom - mTimeTextHeight + mSeparatorHeight, mEmployeeTextPaint);
                canvas.drawLine(verticalLines[i], bottom, verticalLines[i], employeeHOffset + mEmployeesPanelHeight, mSeparatorPaint);
            }

            // A shadow strip of elevation height is drawn below the panel.
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.calendar_employee_header_shadow);
            drawable.setBounds(0, (int) mEmployeesPanelHeight + employeeHOffset, getWidth(), (int) mEmployeesPanelHeight + employeeHOffset + mPanelElevation);
            drawable.draw(canvas);
        }
    }

    private void drawBookings(Canvas canvas, long today, boolean mutliemployees) {
        for (EventWrapper eventWrapper : eventWrapperList) {
            // Only bookings with an id are drawn here, filtered by whether the same booking
            // appears under several employees; -1 disables clipping at the current time.
            if (!TextUtils.isEmpty(eventWrapper.getEvent().id) && eventWrapper.getEvent()._multipleEmployee == mutliemployees) {
                drawEvent(canvas, eventWrapper, -1, today);
            }
        }
    }

    private void defineVerticalLines() {
        // Built once and reused until updateEmployeesPanelParams resets it to null.
        if (verticalLines == null) {
            int columns = ChildAccountEntity.getShowCalendarEmployeeColumnsCount();
            if (columns < 2) {
                verticalLines = new float[0];
                return;
            }
            // One density-pixel of margin is added at the left and taken off the right. Example:
            // width 1080, density 3, ruler 120 and 3 columns give borders 123, 441, 759 and 1077.
            float employeesPanelWidth = getResources().getDisplayMetrics().density;
            float panelWidth = (float) mPaddingX * 2 + mTimeTextWidth + employeesPanelWidth;
            float verticalStep = (getWidth() - employeesPanelWidth - panelWidth) / columns;
            verticalLines = new float[columns + 1];
            verticalLines[0] = panelWidth;
            for (int i = 1; i < verticalLines.length; i++) {
                verticalLines[i] = panelWidth + verticalStep * i;
            }
        }
    }

    private void drawCurrentTime(Canvas canvas, float currentTimePosition) {
        // -1 means the shown day is not today.
        if (currentTimePosition > -1) {
            // The line starts just right of the bulb, and the filled circle is centered one radius
            // left of that start.
            float x = mPaddingX + mTimeTextWidth + mCurrentTimeBulbRadius * 3 - 2;
            float endX = getWidth();
            mCurrentTimePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, currentTimePosition, endX, currentTimePosition, mCurrentTimePaint);
            mCurrentTimePaint.setStyle(Paint.Style.FILL);
            mCurrentTimePaint.setColor(mCurrentTimeColor);
            canvas.drawCircle(x - mCurrentTimeBulbRadius, currentTimePosition, mCurrentTimeBulbRadius, mCurrentTimePaint);
        }
    }

    private void drawVerticalLines(Canvas canvas) {
        // Single column: one separator at the ruler edge. Otherwise each border except the last,
        // which is the right edge, is drawn.
        if (verticalLines.length == 0) {
            canvas.drawLine(mPaddingX * 2 + mTimeTextWidth, 0, mPaddingX * 2 + mTimeTextWidth, getHeight(),
                    mSeparatorPaint);
            return;
        }

        for (int i = 0; i < verticalLines.length - 1; i++) {
            canvas.drawLine(verticalLines[i], 0, verticalLines[i], getHeight(), mSeparatorPaint);
        }
    }

    private void drawTimeScale(Canvas canvas, float panelWidth) {
        float timeLabelRight = (float) mPaddingX + mTimeTextWidth;
        // Ruler ticks run from halfway between the label's right edge and the panel edge to the
        // panel edge.
        float gridLeftCoordinate = (timeLabelRight + panelWidth) / 2;
        float gridRightCoordinate = getWidth();

        // Always 24, the length of the label array.
        int hours = timeStrings.length;

        if ((int) getHiddenHours() < 0) return;

        for (int i = (int) getHiddenHours(); i < hours; i++) {
            float bitmapHeight = computeScreenPositionByTime(i * HOUR);
            canvas.drawLine(gridLeftCoordinate, bitmapHeight, panelWidth, bitmapHeight, mSeparatorPaint);
        }
        // Full-width grid lines step forward from the grid anchor to the end of the day. Example:
        // anchor 9:00 and step 60 give lines at 9:00 through 23:00.
        for (long i = timeGridStart; i < hours * HOUR; i += timeGridSize * MINUTE) {
            float bitmapHeight = computeScreenPositionByTime(i);
            canvas.drawLine(panelWidth, bitmapHeight, gridRightCoordinate, bitmapHeight, mSeparatorPaint);
        }

        // And backward from one step before the anchor down to midnight, such as 8:00, 7:00 and so
        // on to 0:00.
        for (long i = timeGridStart - timeGridSize * MINUTE; i >= 0; i -= timeGridSize * MINUTE) {
            float bitmapHeight = computeScreenPositionByTime(i);
            canvas.drawLine(panelWidth, bitmapHeight, gridRightCoordinate, bitmapHeight, mSeparatorPaint);
        }

        // Half-hour ticks appear above zoom 0.53; the loop counts half-hours and draws only odd
        // ones, so with 6 hidden hours the first is 6:30.
        if (mZoomLevel > 0.53)
            for (int i = (int) getHiddenHours() * 2; i < hours * 2; i += 1) {
                if (i % 2 == 1) {
                    float bitmapHeight = computeScreenPositionByTime(i * MINUTE * 30);
                    canvas.drawLine(gridLeftCoordinate, bitmapHeight, panelWidth, bitmapHeight, mTimeSeparatorPaint);
                }
            }

        if (mZoomLevel > 1) {
            // Above zoom 1 the ruler gets 15-minute ticks, and above 1.6 it gets 10-minute ticks.
            int parts = mZoomLevel > 1.6 ? 6 : 4;
            for (int i = (int) getHiddenHours() * parts; i < hours * parts; i += 1) {
                float bitmapHeight = computeScreenPositionByTime(i * MINUTE * (60 / parts));
                canvas.drawLine(gridLeftCoordinate, bitmapHeight, panelWidth, bitmapHeight, mTimeSeparatorPaint);
            }
        }

        for (int i = (int) getHiddenHours(); i < hours; i += 1) {
            // Labels are right-aligned, and their baseline is lowered by half the text height so
            // they sit centered on the hour line.
            canvas.drawText(getTimeString(i), timeLabelRight + mPaddingX, computeScreenPositionByTime(i * HOUR) + mTimeTextHeight / 2, mTimeTextPaint);
        }
    }

    private void drawEvent(Canvas canvas, EventWrapper eventWrapper, float currentTimePosition, long dayStart) {
        BookingSynchEntity event = eventWrapper.getEvent();
        if (!shouldDisplayBookingEntity(event, dayStart)) {
            return;
        }
        float margin = getResources().getDisplayMetrics().density;

        // The vertical span is clipped to the shown day, adjusted for time zone and inset by one
        // density-pixel; it is stored on the wrapper, and tap hit-testing reads these values, so
        // hits match the last draw.
        eventWrapper.setTop(computeScreenPositionByTimeHandlingTimeZone(Math.max(event.getStartDt(), mCalendar)) + margin);
        eventWrapper.setBottom(computeScreenPositionByTimeHandlingTimeZone(Math.min(event.endDt, mCalendar + DAY - 1)) - margin);
        float left = eventWrapper.getLeft();
        float right = eventWrapper.getRight();
        float topPosition;
        // When a current-time position is given, the top is pulled down to it so only the
        // remaining part is drawn.
        if (currentTimePosition == -1)
            topPosition = eventWrapper.getTop();
        else
            topPosition = Math.max(currentTimePosition, eventWrapper.getTop());
        float bottomPosition = eventWrapper.getBottom() + 1;
        // event ends above the current time line
        if (currentTimePosition > bottomPosition) return;

        // Bookings get at least 30 px of height, see checkEventMinHeight.
        bottomPosition = checkEventMinHeight(eventWrapper, topPosition, bottomPosition);

        // Blinking: unprocessed orders are faded on 2 of every 6 counter steps, and active
        // unprocessed orders on every other step.
        boolean drawOpaque = event.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED && drawCounter % 6 < 2 || event.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE && drawCounter % 2 == 0;
        drawEventBackground(canvas, event, left, right, topPosition, bottomPosition, drawOpaque);
        if (drawOpaque)
            mEventTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_main_op));
        else {
            mEventTextPaint.setColor(mTextColor);
        }

        if (event.id != null) {
            try {
                float rightEdgePos = right - mEventPadding;
                // Status icons are dropped in employee mode with 5 or more columns.
                List<Integer> modes = mEmployeesPanelHeight == 0 || ChildAccountEntity.getShowCalendarEmployeeColumnsCount() < 5 ? onDrawRightImage(event, false) : new ArrayList<>();

                List<Rect> rects = new ArrayList<>();
                if (modes.size() > 0) {
                    rightEdgePos = right - mEventPadding - mInfoIconSize - mEventPadding / 2;
                    // For a multi-day booking whose top is above the view, icons are pinned to the
                    // view top.
                    if (eventWrapper.isFewDays() && topPosition < 0)
                        topPosition = 0;
                    float shiftedImageY = topPosition + mEventPadding;
                    int iconStep = mInfoIconSize + mEventPadding;
                    int verticalStep = 0;
                    // enough height to stack the icons vertically
                    if (bottomPosition - topPosition - mEventPadding * 2 > modes.size() * mInfoIconSize) {
                        verticalStep = mInfoIconSize + mEventPadding / 2;
                        iconStep = 0;
                    }

                    for (int i = 0; i < modes.size(); i++) {
                        rects.add(new Rect((int) rightEdgePos, (int) shiftedImageY, (int) (rightEdgePos + mInfoIconSize), (int) (shiftedImageY + mInfoIconSize)));
                        rightEdgePos -= iconStep;
                        shiftedImageY += verticalStep;
                    }
                }

                // If the icon area takes at least 10% of the width, the text keeps the full width
                // up to the right padding; otherwise it stops at the icons. Example: width 300 and
                // icon area 40 give about 0.13, so full width.
                float textRight = (right - rightEdgePos) / (right - left) >= 0.1 ? right - mEventPadding : rightEdgePos;

                onDrawText(eventWrapper, eventWrapper.getText(), canvas, left + mEventPadding, topPosition, textRight, bottomPosition);

                for (int i = 0; i < modes.size(); i++) {
                    int mode = modes.get(i);
                    Drawable drawable = ContextCompat.getDrawable(getContext(), mode);
                    Rect rect = rects.get(i);
                    drawable.setBounds(rect);
                    drawable.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.draw(canvas);
                }
            } catch (Exception e) {
                // Errors while drawing one booking are saved and the other bookings still draw.
                ErrorServices.save(e);
            }
        }
    }

    /**
     * Blink phase counter, advanced by makeAnimation no more than once per 300 ms.
     */
    private int drawCounter = 0;

    private void drawEventBackground(Canvas canvas, BookingSynchEntity event, float left, float right, float finalCurrentTimePosition, float bottomPosition, boolean drawOpaqueColors) {
        int[] color = onGetEventColor(event);
        int mainColor = drawOpaqueColors ? adjustAlpha(color[0], 0.2f) : color[0];

        // Schedule periods are plain rectangles; only bookings get the rounded item drawable.
        if (event.id == null) {
            mEventBackgroundPaint.setColor(mainColor);
            canvas.drawRect(left, finalCurrentTimePosition, right, bottomPosition, mEventBackgroundPaint);
            return;
        }

        left += mSeparatorHeight;
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.calendar_item);
        int blockWidthOffset = mMinEventWidth / 4;
        // The employee color strip is shown only in single-column mode with
        // "admin_show_all_events" on and employees set on the booking, subject to the creator and
        // current-account checks.
        boolean drawEmployeeMarker = mEmployeesPanelHeight == 0 && ExtendedPreferences.getBool("admin_show_all_events", false) && !TextUtils.isEmpty(event.employeeIds) && (!";0;".equals(event.employeeIds) || (!TextUtilsExt.contains(event.getEmployeeArray(), event.creatorId) && ChildAccountEntity.getCurrentAccountId() != 0));
        if (drawEmployeeMarker) {
            int employeeColor = event.getEmployeeColor();
            if (employeeColor != 0) {
                drawable.setBounds((int) left, (int) finalCurrentTimePosition, (int) left + mMinEventWidth, (int) bottomPosition);
                drawable.setColorFilter(GUIUtils.getThemedColor(getContext(), employeeColor), PorterDuff.Mode.SRC_ATOP);
                drawable.draw(canvas);

                // The main block starts a quarter of the minimum width to the right, so part of
                // the employee strip stays visible at its left.
                left += blockWidthOffset;
            }
        }
        //draw pack segments
        if (color.length > 1) {
            Drawable drawableRight = ContextCompat.getDrawable(getContext(), R.drawable.calendar_item_right_edge);

            // Each extra color is a right-edge segment drawn from the last color to the second,
            // and each moves the right edge in by half the minimum width. Example: 3 colors, min
            // width 40, right 500: segments at 460–500 and 440–480, and the main block ends at
            // 460.
            for (int i = color.length - 1; i > 0; i--) {
                drawableRight.setBounds((int) right - mMinEventWidth, (int) finalCurrentTimePosition, (int) right, (int) bottomPosition);
                drawableRight.setColorFilter(GUIUtils.getThemedColor(getContext(), color[i]), PorterDuff.Mode.SRC_ATOP);
                drawableRight.draw(canvas);

                right -= mMinEventWidth / 2;
            }
        }
        drawable.setBounds((int) left, (int) finalCurrentTimePosition, (int) right, (int) bottomPosition);
        drawable.setColorFilter(GUIUtils.getThemedColor(getContext(), mainColor), PorterDuff.Mode.SRC_ATOP);
        drawable.draw(canvas);
    }

    public static int adjustAlpha(int color, float factor) {
        // Only alpha is scaled, rounded. Example: alpha 255 with factor 0.2 becomes 51.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    private float checkEventMinHeight(EventWrapper eventWrapper, float currentTimePosition, float higherPos) {
        // Schedule periods keep their height; bookings are stretched to at least 30 px. Example:
        // top 100 and bottom 110 give 130.
        return eventWrapper.getEvent().id == null ? higherPos : currentTimePosition + Math.max(30, higherPos - currentTimePosition);
    }

    public static List<Integer> onDrawRightImage(BookingSynchEntity event, boolean status) {
        List<Integer> modes = new ArrayList<>();
        // With status true, no done or canceled icon is added; a done booking gets the check icon
        // and skips the cancel check.
        if (!status) if (event.isDone()) modes.add(R.drawable.vector_check_circle_th);
        else if (event.isCanceled()) modes.add(R.drawable.vector_x_th);
        // Only the first TYPE_ALARM notification adds an alarm icon.
        for (NotificationEntity notification : event.getNotifications(false)) {
            if (notification.type == NotificationEntity.TYPE_ALARM) {
                modes.add(R.drawable.alarm_check_th);
                break;
            }
        }
        if (!TextUtils.isEmpty(event.getAttachments())) modes.add(R.drawable.paperclip_th);
        if (event.recurringId != 0) modes.add(R.drawable.repeat_th);
        if (event.isWebIgnore()) modes.add(R.drawable.eye_off_th);

        if (event.isOriginalGoogleCalEvent()) {
            modes.add(R.drawable.google_icon_one_color);
        }
        return modes;
    }

    private void onDrawText(EventWrapper eventWrapper, String clientName, Canvas canvas, float left, float top, float right, float bottom) {
        if (eventWrapper.isFewDays() && top < 0)// keep overlapped with the visible window top
            top = 0;

        // Text width is the box width less padding on both sides; no text is drawn if that is
        // negative.
        final int width = (int) (right - left - mEventPadding * 2);
        if (width < 0) return;
        // The layout is built on the first draw and cached on the wrapper, so its width stays
        // fixed until notifyDataSetChanged creates new wrappers.
        if (eventWrapper._staticLayout == null) {
            eventWrapper._staticLayout = StaticLayout.Builder
                    .obtain(clientName, 0, clientName.length(), mEventTextPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setEllipsize(TextUtils.TruncateAt.MARQUEE)
                    .build();
        }

        // Text is clipped to the booking box and offset by another padding from the given left,
        // which already includes one padding.
        int save = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.translate(left + mEventPadding, top);
        eventWrapper._staticLayout.draw(canvas);
        canvas.restoreToCount(save);
    }

    public void scrollToTime(long timeInMillis, TimeUnit timeUnit, boolean animate) {
        // Zeroing the offset first makes the computed position a content position, not a screen
        // position; the top padding and header height are subtracted so the time lands at the top
        // of the scrollable area.
        mOffsetY = 0;
        scrollToOffset(computeScreenPositionByTimeHandlingTimeZone(timeUnit.toMillis(timeInMillis)) - mPaddingY_top - getFixedHeaderHeight(), animate);
    }

    public void scrollToOffset(float yOffset, boolean save) {
        // yOffset counts down into the content and is stored negated. Example: scrollable 800 and
        // content 1500 allow offsets 0 to -700, so 900 becomes -700. With save set, the unclamped
        // value is written.
        mOffsetY = MathUtils.clamp(-yOffset, getSсrollableHeight() - getWidgetHeight(), 0);
        if (save) ExtendedPreferences.setFloat(PREFERENCE_OFFSET, yOffset);
        invalidate();
    }

    public void zoomTo(float zoomLevel, boolean save) {
        // The smallest zoom makes the shown hours exactly fill the scrollable height. Example:
        // height 1000, no header, paddings 30, 18 hours and a default hour height of 60 give about
        // 0.898.
        float minZoomLevel = (getSсrollableHeight() - mPaddingY_top - mPaddingY_bottom) / getShownHours() / mDefaultHourHeight;
        mZoomLevel = MathUtils.clamp(zoomLevel, minZoomLevel, mMaxZoomLevel);
        mHourHeight = mDefaultHourHeight * mZoomLevel;
        if (save) ExtendedPreferences.setFloat(PREFERENCE_ZOOM, mZoomLevel);
        invalidate();
    }

    private float getSсrollableHeight() {
        // The fixed employee header is excluded from the height that scrolls.
        return getHeight() - getFixedHeaderHeight();
    }

    private float getFixedHeaderHeight() {
        return mEmployeesPanelHeight;
    }

    public void setProcessDuration(long duration, TimeUnit timeUnit) {
        mProcessDuration = timeUnit.toMillis(duration);
    }

    public void setOnCalendarClickListener(CalendarClickAdapter calendarClickListener) {
        mOnCalendarClickListener = calendarClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; the gesture detector sees only single-pointer
        // events, so pinches are not read as scrolls or taps.
        mScaleDetector.onTouchEvent(event);
        // Check after call of mScaleDetector, if a multi-finger gesture is in progress.
        if (event.getPointerCount() == 1) {
            mGestureDetector.onTouchEvent(event);
        }
        // The flags that suppress taps are cleared once the gesture ends; the view always consumes
        // touches.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scaling = false;
            scrolling = false;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        try {
            // While a fling runs, its current y, which is in mOffsetY terms, is applied and saved;
            // any exception, for example after detach clears the scroller, is ignored.
            if (mScroller.computeScrollOffset()) {
                ViewCompat.postInvalidateOnAnimation(this);
                scrollToOffset(-mScroller.getCurrY(), true);
            }
        } catch (Exception ignore) {
        }
    }

    public boolean isEventEditable(BookingSynchEntity event) {
        //id==null is schedule event
        return event != null && !TextUtils.isEmpty(event.id);
    }

    public void setEventsShift() {
        // The flag is set first, so an empty list also counts as laid out until the next data
        // change.
        eventsShiftDefined = true;
        float density = getResources().getDisplayMetrics().density;
        float panelWidth = (float) mPaddingX * 2 + mTimeTextWidth;
        float leftPosition = panelWidth + density;
        if (eventWrapperList.size() == 0)
            return;
        float rightPosition = getWidth() - density;

        // Single column: bookings span from the ruler edge to the right edge less one
        // density-pixel.
        if (mEmployeesPanelHeight == 0 || verticalLines.length == 0) {
            defineShiftsForOneEmployee(eventWrapperList, leftPosition, rightPosition);
        } else {
            int[] groupEmployeesIds = ChildAccountEntity.getSelectedAsArray();
            int i = 0;
            for (int empId : groupEmployeesIds) {
                List<EventWrapper> empPack = mEmpBookingsMap.get(empId);
                // Java evaluates the index left to right, so each employee gets borders i and i+1
                // as left and right.
                defineShiftsForOneEmployee(empPack, verticalLines[i++], verticalLines[i]);
            }
            // Afterwards, one booking shown in adjacent employee columns is widened to span them.
            mergeWrappersForSameEvents();
        }
    }

    private void defineShiftsForOneEmployee(List<EventWrapper> employeeEventWrappersList, float leftPosition, float rightPosition) {
        if (employeeEventWrappersList == null || employeeEventWrappersList.size() == 0) {
            return;
        }
        List<EventWrapper> fewDaysWrappers = new ArrayList<>();
        List<EventWrapper> dayEventsWrappers = new ArrayList<>();
        long[] regularEventsDates = {Long.MAX_VALUE, 0};
        long[] fewDaysEventsDates = {Long.MAX_VALUE, 0};

        for (EventWrapper wrapper : employeeEventWrappersList) {
            // Working periods fill the whole column; multi-day bookings are set apart only without
            // the employee panel.
            if (wrapper.isWorkingPeriod()) {
                wrapper.setLeft(leftPosition);
                wrapper.setRight(rightPosition);
            } else if (wrapper.isFewDays() && !(mEmployeesPanelHeight > 0)) {
                fewDaysWrappers.add(wrapper);
                fewDaysEventsDates[0] = Math.min(fewDaysEventsDates[0], wrapper.getEvent().startDt);
                fewDaysEventsDates[1] = Math.max(fewDaysEventsDates[1], wrapper.getEvent().endDt);
            } else {
                dayEventsWrappers.add(wrapper);
                regularEventsDates[0] = Math.min(regularEventsDates[0], wrapper.getEvent().startDt);
                regularEventsDates[1] = Math.max(regularEventsDates[1], wrapper.getEvent().endDt);
            }
        }

        // True when the time span of the day bookings overlaps the span of the multi-day bookings.
        boolean periodsCross = regularEventsDates[0] < fewDaysEventsDates[1] && regularEventsDates[1] > fewDaysEventsDates[0];

        // A trial layout over 0 to 100 used only for its column count; the later call sets the
        // real positions.
        int columnPackSize = defineColumnPack(dayEventsWrappers, 0, 100, true);
        float dividerX = rightPosition;
        if (fewDaysEventsCount > 0 && periodsCross) {
            int fewDaysPackSize = defineColumnPack(fewDaysWrappers, 0, 100, true);
            int totalPackSize = fewDaysPackSize + Math.max(1, columnPackSize);
            // A right band for multi-day bookings is carved off in proportion to their columns.
            // Example: width 1080, 1 multi-day column and 2 day columns give 1080*1/2/3 = 180 px,
            // in integer math.
            if (totalPackSize > 0)
                dividerX -= getWidth() * fewDaysPackSize / 2 / totalPackSize;

        } else {
            dayEventsWrappers.addAll(fewDaysWrappers);
            fewDaysWrappers.clear();
            // Otherwise all bookings share one area, and in single-column mode with fewer than 3
            // side-by-side columns a right margin of mPaddingX is left.
            if (mEmployeesPanelHeight == 0 && columnPackSize < 3)
                dividerX -= mPaddingX;
        }
        float rightDividerX = dividerX + 2;

        defineColumnPack(dayEventsWrappers, leftPosition, dividerX, true);
        if (fewDaysWrappers.size() > 1)
            sortBookings(fewDaysWrappers, false);
        defineColumnPack(fewDaysWrappers, rightDividerX, rightPosition, true);
    }

    public synchronized static int defineColumnPack(List<EventWrapper> eventWrappersList, float mPaddingX, float rightPosition, boolean horizontal) {

        if (eventWrappersList.size() == 0)
            return 0;
        ArrayList<ArrayList<EventWrapper>> columns = new ArrayList<>();
        long[] packBounds = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};
        int maxPackSize = 0;
        for (EventWrapper eventWrapper : eventWrappersList) {
            putEventIntoColumns(eventWrapper, mPaddingX, rightPosition, columns, packBounds, horizontal);
            maxPackSize = Math.max(maxPackSize, columns.size());
        }

        // Lays out the last open pack; earlier packs are laid out as they close.
        setBookingPackPositions(mPaddingX, rightPosition, columns, horizontal);
        return maxPackSize;
    }

    private void mergeWrappersForSameEvents() {
        for (String bookingId : wrappersForSameBooking.keySet()) {
            List<EventWrapper> sameBookings = wrappersForSameBooking.get(bookingId);
            // Wrappers are ordered left to right, then grouped into runs where each right edge
            // exactly equals the next left edge.
            Collections.sort(sameBookings, new Comparator<EventWrapper>() {
                @Override
                public int compare(EventWrapper o1, EventWrapper o2) {
                    return Float.compare(o1.getLeft(), o2.getLeft());
                }
            });
            int consistencyStart = 0;
            for (int j = 1; j < sameBookings.size(); j++) {
                EventWrapper prev = sameBookings.get(j - 1);
                EventWrapper next = sameBookings.get(j);

                if (prev.getRight() != next.getLeft()) {
                    mergeWrappers(sameBookings, consistencyStart, j - 1);
                    consistencyStart = j;
                }
            }
            // Merges the trailing run; runs of one wrapper are left as they are.
            if (consistencyStart != sameBookings.size() - 1)
                mergeWrappers(sameBookings, consistencyStart, sameBookings.size() - 1);
        }
    }

    private void mergeWrappers(List<EventWrapper> sameBookings, int consistencyStart, int consistencyEnd) {
        // Every wrapper in the run gets the left of the first and the right of the last.
        if (consistencyEnd <= consistencyStart)
            return;
        float left = sameBookings.get(consistencyStart).getLeft();
        float right = sameBookings.get(consistencyEnd).getRight();
        for (int i = consistencyStart; i <= consistencyEnd; i++) {
            EventWrapper event = sameBookings.get(i);
            event.setLeft(left);
            event.setRight(right);
        }
    }

    private static void setBookingPackPositions(float paddingX, float rightPosition, ArrayList<ArrayList<EventWrapper>> columns, boolean horizontal) {
        if (columns.size() == 0)
            return;
        float eventWidth;
        float eventLeft;
        float eventRight;
        int size = columns.size();
        // Columns share the width equally after gaps. Example: span 0 to 300, 3 columns and gap 6
        // give width 96 and lefts 0, 102 and 204.
        eventWidth = (rightPosition - paddingX - (size - 1) * mSameTimeEventGap) / size;

        for (int i = 0; i < columns.size(); i++) {
            ArrayList<EventWrapper> column = columns.get(i);

            eventLeft = i * (eventWidth + mSameTimeEventGap) + paddingX;
            eventRight = eventLeft + eventWidth;

            // Starts at 1 to skip the range holder; with horizontal false the same values set top
            // and bottom instead.
            for (int j = 1; j < column.size(); j++) {
                EventWrapper wrapper = column.get(j);
                if (horizontal) {
                    wrapper.setLeft(eventLeft);
                    wrapper.setRight(eventRight);
                } else {
                    wrapper.setTop(eventLeft);
                    wrapper.setBottom(eventRight);
                }
            }
        }
    }

    private static void putEventIntoColumns(EventWrapper eventWrapper, float mPaddingX, float rightPosition, ArrayList<ArrayList<EventWrapper>> columns, long[] packBounds, boolean horizontal) {
        // In horizontal mode an event that does not cross the pack's range closes it; otherwise
        // all events join a single pack.
        if (columns.size() == 0 || horizontal && !eventWrapper.isCrossRange(packBounds[0], packBounds[1])) {
            setBookingPackPositions(mPaddingX, rightPosition, columns, horizontal);
            columns.clear();
            packBounds[0] = Long.MAX_VALUE;
            packBounds[1] = Long.MIN_VALUE;
            createNewColumnOfPack(eventWrapper, columns, packBounds);
            return;
        }

        for (ArrayList<EventWrapper> column : columns) {
            if (putEventIntoColumn(eventWrapper, column, packBounds))
                return;
        }

        createNewColumnOfPack(eventWrapper, columns, packBounds);

    }

    private static ArrayList<EventWrapper> createNewColumnOfPack(EventWrapper eventWrapper, ArrayList<ArrayList<EventWrapper>> columns, long[] packBounds) {
        ArrayList<EventWrapper> column = new ArrayList<>();
        columns.add(column);
        // first element of a column holds the column's time bounds
        column.add(new EventWrapper(eventWrapper.getEvent().getStartDt(), eventWrapper.getEvent().endDt));
        addEventToColumn(eventWrapper, column, packBounds);
        return column;
    }

    private static boolean putEventIntoColumn(EventWrapper eventWrapper, ArrayList<EventWrapper> column, long[] packBounds) {
        // An event fits a column if it does not cross that column's time range.
        EventWrapper workingPeriodEvent = column.get(0);
        if (!eventWrapper.isCrossRange(workingPeriodEvent.getLowerBound(), workingPeriodEvent.getUpperBound())) {
            addEventToColumn(eventWrapper, column, packBounds);
            return true;
        }
        return false;
    }

    private static void addEventToColumn(EventWrapper eventWrapper, ArrayList<EventWrapper> column, long[] packBounds) {
        EventWrapper workingPeriodEvent = column.get(0);
        // Widens the column's range to include the event, then widens the pack's range to include
        // the column's range.
        workingPeriodEvent.updateLowerBound(eventWrapper.getEvent());
        workingPeriodEvent.updateUpperBound(eventWrapper.getEvent());
        column.add(eventWrapper);

        packBounds[0] = Math.min(packBounds[0], workingPeriodEvent.getLowerBound());
        packBounds[1] = Math.max(packBounds[1], workingPeriodEvent.getUpperBound());
    }

    public int[] onGetEventColor(BookingSynchEntity event) {
        // Schedule periods use the working-time color and active unprocessed orders the warning
        // color; otherwise special done or cancel colors apply, else the booking's own colors,
        // whose extra entries become right-edge segments.
        if (TextUtils.isEmpty(event.id))
            return new int[]{getBackgroundColor(RULER_BACK_COLOR_REGULAR)};
        else {
            if (event.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE) {
                return new int[]{ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_booking_warning))};
            }
            return specialColorForDone != -1 && event.isDone()
                    ? new int[]{specialColorForDone}
                    : specialColorForCancel != -1 && event.isCanceled()
                    ? new int[]{specialColorForCancel}
                    : event.getDrawColors();
        }
    }

    private int getBackgroundColor(int backType) {
        // Built on first use and cached; indexed by the RULER_BACK_COLOR constants.
        if (backColorSet == null)
            backColorSet = new int[]{ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_past_background)),
                    ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_working_time))};
        return backColorSet[backType];
    }

    public void notifyDataSetChanged(Long currentDate, HashMap<Integer, List<BookingSynchEntity>> events) {
        // On a new day the hour labels and DST shifts are rebuilt and hidden hours reset, so
        // defineHiddenHours starts again from the setting.
        if (mCalendar != currentDate) {
            setTimeStrings(mCalendar = currentDate);
            hiddenHours = -1;
        }
        eventWrapperList.clear();
        mEmpBookingsMap.clear();
        wrappersForSameBooking.clear();
        // Runs before grouping, because grouping depends on the panel height it sets.
        updateEmployeesPanelParams();

        eventsShiftDefined = false;
        needAnimation = false;
        if (events != null) {
            boolean groupItems = ChildAccountEntity.hasItems() && mEmployeesPanelHeight != 0;
            if (groupItems) {
                int[] groupEmployeesIds = ChildAccountEntity.getSelectedAsArray();
                if (groupEmployeesIds != null)
                    for (Integer empId : groupEmployeesIds) {
                        List<BookingSynchEntity> calendarEvents = events.get(empId);

                        ArrayList<EventWrapper> mBookingsList = new ArrayList<>();
                        mEmpBookingsMap.put(empId, mBookingsList);

                        if (calendarEvents == null) continue;
                        for (int i = 0; i < calendarEvents.size(); i++) {
                            EventWrapper eventWrapper = addEventToCollection(calendarEvents.get(i));
                            if (eventWrapper != null)
                                mBookingsList.add(eventWrapper);
                        }
                    }
            } else {
                // Without columns, all employees' bookings are merged into one list sorted by
                // start, which the packing relies on.
                for (List<BookingSynchEntity> calendarEventsList : events.values()) {
                    for (int i = 0; i < calendarEventsList.size(); i++) {
                        addEventToCollection(calendarEventsList.get(i));
                    }
                }
                Collections.sort(eventWrapperList, new Comparator<EventWrapper>() {
                    @Override
                    public int compare(EventWrapper o1, EventWrapper o2) {
                        return Long.compare(o1.getEvent().startDt, o2.getEvent().startDt);
                    }
                });
            }
        }
        // Keeps only booking ids with several wrappers, so mergeWrappersForSameEvents sees only
        // bookings shown in more than one column.
        correctWrappersForSameBookingHash();
        defineHiddenHours();
        invalidate();
    }

    private void correctWrappersForSameBookingHash() {
        Iterator<Map.Entry<String, List<EventWrapper>>> it = wrappersForSameBooking.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<EventWrapper>> pair = it.next();
            if (pair.getValue().size() < 2)
                it.remove();
        }
    }

    private EventWrapper addEventToCollection(BookingSynchEntity event) {
        // Bookings without a time are skipped and return null, so they get no wrapper.
        if (event.eventType == BookingSynchEntity.EVENT_TYPE_NO_DATE_NO_TIME || event.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME)
            return null;

        EventWrapper bookingWrapper = new EventWrapper(event);
        eventWrapperList.add(bookingWrapper);
        if (!bookingWrapper.isWorkingPeriod()) {
            if (event.isUnprocessedOrder())
                needAnimation = true;

            List<EventWrapper> wrappers = wrappersForSameBooking.get(event.id);
            if (wrappers == null) {
                wrappers = new ArrayList<>();
                wrappersForSameBooking.put(event.id, wrappers);
            } else
                event._multipleEmployee = true;
            wrappers.add(bookingWrapper);
        }
        return bookingWrapper;
    }

    private void defineHiddenHours() {
        // Starts from the hidden hours already set for this day, or from the configured night
        // hours when none are set, and lowers the count to the earliest booking's
        // start hour. Any booking starting before this day shows the whole day. With nightH 6 and
        // a booking at 5:30, 5 hours stay hidden.
        float hidden = hiddenHours > -1 ? hiddenHours : initialHiddenHours;
        fewDaysEventsCount = 0;
        for (int i = 0; i < eventWrapperList.size(); i++) {
            BookingSynchEntity event = eventWrapperList.get(i).getEvent();
            if (event.id != null) {
                if (event.getStartDt() < mCalendar) {
                    hidden = 0;
                } else {
                    int hour = DateUtils.getHourAndMinute(event.getStartDt())[0];
                    if (hour < hidden) {
                        hidden = hour;
                    }
                }
                // Only bookings with an id are flagged as multi-day and counted.
                eventWrapperList.get(i).setFewDays(event.isFewDaysEvent());
                if (eventWrapperList.get(i).isFewDays()) fewDaysEventsCount++;
            }
        }
        // hiddenHours only goes down here and returns to -1 only on a day change, so hours
        // revealed once stay revealed when the same day is refreshed.
        if (hidden != hiddenHours) {
            hiddenHours = hidden;
            scrollToOffset(computeDefaultScroll(), false);
        }
    }

    public synchronized static void sortBookings(List<EventWrapper> bookings, boolean manageTaskList) {
        Collections.sort(bookings, new Comparator<EventWrapper>() {
            @Override
            public int compare(EventWrapper ev0, EventWrapper ev1) {
                int startComparisonResults = MathUtils.compare(ev0.getEvent().getStartDt(), ev1.getEvent().getStartDt());
                // true sorts by ascending start, then end; false reverses both.
                int sortOrderInvert = manageTaskList ? 1 : -1;
                if (startComparisonResults != 0) {
                    return startComparisonResults * sortOrderInvert;
                }
                int endComparisonResults = MathUtils.compare(ev0.getEvent().endDt, ev1.getEvent().endDt);
                return endComparisonResults * sortOrderInvert;
            }
        });
    }

    protected void makeAnimation() {
        // Each draw posts another redraw 40 ms later, so the view keeps redrawing while
        // needAnimation holds and animation is not stopped; the counter wraps after 9,999,999.
        if (needAnimation) {
            mAnimationHandler.postDelayed(() -> {
                long now = System.currentTimeMillis();
                if (now - lastAnimationChange >= 300) {
                    lastAnimationChange = now;
                    drawCounter++;
                    if (drawCounter > 9999999) drawCounter = 0;
                }
                invalidate();
            }, 40);
        }
    }

    private float computeDefaultScroll() {
        // Uses the saved offset, or, if none is saved (-1), the position of the current time less
        // one hour height, so now sits one hour below the top.
        float mOffsetY = ExtendedPreferences.getFloat(PREFERENCE_OFFSET, -1);
        if (mOffsetY == -1) {
            long time = System.currentTimeMillis();
            mOffsetY = computeScrollPositionByTime(time - DateUtils.getDayStart(time)) - mPaddingY_top - getFixedHeaderHeight() - 1 * mHourHeight;
        }
        return mOffsetY;
    }

    private boolean shouldDisplayBookingEntity(BookingSynchEntity event, long dayStart) {
        if (event == null) {
            return false;
        }
        // Zero-length bookings that start on or after dayStart are hidden; earlier ones are given
        // a one-hour end, which changes the entity itself.
        if (event.getStartDt() == event.endDt)
            if (event.getStartDt() >= dayStart)
                return false;
            else
                event.endDt = event.getStartDt() + HOUR;
        return true;
    }

    private float computeScrollPositionByTime(long timeInMillis) {
        // Hours into the day, less hidden hours, times hour height, rounded up, plus top padding
        // and header. Example: 9:30, 6 hidden, hour height 60 and padding 10 give 220.
        return (float) Math.ceil((timeInMillis % DAY / 1f / HOUR - getHiddenHours()) * mHourHeight) + mPaddingY_top + getFixedHeaderHeight();
    }

    private float computeScreenPositionByTime(long timeInMillis) {
        return mOffsetY + computeScrollPositionByTime(timeInMillis);
    }

    private float computeScreenPositionByTimeHandlingTimeZone(long timeInMillis) {
        return computeScreenPositionByTime(DateUtils.adjustTimeForCurrentTimeZone(timeInMillis));
    }

    private long computeTimeByScreenPosition(float yPosition) {
        // Inverse of the mapping above without rounding, clamped to the ruler length. Example: y
        // 220 with offset 0 gives 9.5 hours.
        return (long) MathUtils.clamp(((yPosition - mOffsetY - mPaddingY_top - getFixedHeaderHeight()) / mHourHeight + getHiddenHours()) * HOUR, 0, shownHours * HOUR);
    }

    private ScaleGestureDetector.OnScaleGestureListener mScaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            initialSpan = detector.getCurrentSpan();
            initialZoomLevel = mZoomLevel;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is relative to the span and zoom level at the start of the pinch.
            float newZoomLevel = (detector.getCurrentSpan() / initialSpan) * initialZoomLevel;
            // The time under the pinch focus is read before zooming, and the view is scrolled
            // after so that the same time stays under the fingers.
            long timeInMillisBeforeZoom = computeTimeByScreenPosition(detector.getFocusY());
            zoomTo(newZoomLevel, true);
            scrollToOffset(computeScrollPositionByTime(timeInMillisBeforeZoom) - detector.getFocusY(), true);
            return false;
        }

    };

    private GestureDetector.SimpleOnGestureListener mGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // Time of the last scroll event at the top; Long.MAX_VALUE means the last one was not at
        // the top.
        private long lastScrollToStart = Long.MAX_VALUE;

        @Override
        public boolean onDown(MotionEvent event) {
            mScroller.forceFinished(true);
            getLocationOnScreen(widgetLocationOnLastDownTouch);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrolling = true;
            float lastOffset = mOffsetY;
            // distanceY is added to the content offset. Example: offset -200 and a 30 px upward
            // drag give -230.
            scrollToOffset(distanceY - mOffsetY, true);
            if (hiddenHours > 0) {
                // Only when already at the top and still there, with over 300 ms since the
                // previous such event, so a pause then a new pull at the top reveals the hidden
                // hours. The view is scrolled to the former first hour so the content does not
                // jump.
                if (Math.abs(mOffsetY) < 0.001 && Math.abs(lastOffset) < 0.001) {
                    long now = System.currentTimeMillis();
                    if (now - lastScrollToStart > 300) {
                        int time = (int) hiddenHours;
                        hiddenHours = 0;
                        scrollToTime(time * HOUR, TimeUnit.MILLISECONDS, true);
                        invalidate();
                    }
                    lastScrollToStart = now;
                } else lastScrollToStart = Long.MAX_VALUE;
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mScroller.forceFinished(true);
            // The scroller works on mOffsetY within its clamp range; computeScroll negates the
            // result back.
            mScroller.fling(0, (int) mOffsetY,
                    0, (int) velocityY,
                    0, 0,
                    (int) (getSсrollableHeight() - getWidgetHeight()), 0);
            ViewCompat.postInvalidateOnAnimation(CalendarDayWidget.this);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!scaling && !scrolling) {
                int[] location = new int[2];
                getLocationOnScreen(location);
                if (Math.abs(location[1] - widgetLocationOnLastDownTouch[1]) > 50)
                    return false;

                // A tap on the header selects the tapped employee column.
                if (event.getY() < mEmployeesPanelHeight) {
                    ChildAccountEntity.setSelected(getEmployeeIdByX(event.getX()) + "");
                    return true;
                }

                ArrayList<BookingSynchEntity> bookingEntities = getTargetBookingEntities(event.getX(), event.getY(), false);
                long timeTapPosition = computeTimeByScreenPosition(event.getY());
                if (mOnCalendarClickListener != null) {
                    if (bookingEntities.size() == 0) {
                        // Snaps the tap to the grid anchored at timeGridStart. Division truncates
                        // toward zero, so taps before the anchor take one more step down. Example:
                        // anchor 9:00, step 60 and a tap at 7:40 give 7:00; a tap at 10:20 gives
                        // 10:00. The hour's DST shift and the day start are then added.
                        long bookingStep = timeGridSize * MINUTE;
                        int order = (timeTapPosition - timeGridStart) >= 0 ? 0 : -1;
                        long gmtGap = (timeShifts[(int) (timeTapPosition / HOUR) % 24]);
                        timeTapPosition = mCalendar + gmtGap + order * bookingStep + (timeTapPosition - timeGridStart) / bookingStep * bookingStep + timeGridStart;
                        long[] correctedTimeframe = getCorrectedTimeframe(timeTapPosition, mProcessDuration);
                        mOnCalendarClickListener.onCreateBookingClick(correctedTimeframe[0], correctedTimeframe[1], getEmployeeIdByX(event.getX()));
                    } else
                        mOnCalendarClickListener.onOpenBookingClick(bookingEntities.get(0));

                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            } else
                return false;

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!scaling && !scrolling) {
                int[] location = new int[2];
                getLocationOnScreen(location);
                if (Math.abs(location[1] - widgetLocationOnLastDownTouch[1]) > 50)
                    return;
                ArrayList<BookingSynchEntity> bookingEntities = getTargetBookingEntities(e.getX(), e.getY(), false);
                long timeTapPosition = computeTimeByScreenPosition(e.getY());
                long bookingStep = timeGridSize * MINUTE;
                // Same snapping as a single tap; the context menu always gets the list, even
                // empty, and the snapped time.
                int order = (timeTapPosition - timeGridStart) >= 0 ? 0 : -1;
                long gmtGap = (timeShifts[(int) (timeTapPosition / HOUR) % 24]);
                timeTapPosition = mCalendar + gmtGap + order * bookingStep + (timeTapPosition - timeGridStart) / bookingStep * bookingStep + timeGridStart;
                if (mOnCalendarClickListener != null)
                    mOnCalendarClickListener.onContextMenuClick(CalendarDayWidget.this, bookingEntities, timeTapPosition, getEmployeeIdByX(e.getX()));
            }
        }

        private ArrayList<BookingSynchEntity> getTargetBookingEntities(float x, float y, boolean firstOnly) {
            HashSet<BookingSynchEntity> bookingEntities = new HashSet<>();
            // Taps on the ruler hit nothing.
            if (x < mPaddingX + mTimeTextWidth)
                return new ArrayList<>(bookingEntities);

            // Uses the bounds stored by the last draw; schedule periods are excluded because they
            // are not editable, and the set removes duplicate entities.
            for (EventWrapper eventWrapper : eventWrapperList) {
                float top = eventWrapper.getTop();
                float bottom = eventWrapper.getBottom();
                bottom = checkEventMinHeight(eventWrapper, top, bottom);
                // Uses the same day start as drawing, so taps skip the zero-length bookings that
                // drawing hides.
                if (!shouldDisplayBookingEntity(eventWrapper.getEvent(), DateUtils.getDayStart(System.currentTimeMillis())))
                    continue;
                if (y >= top && y <= bottom && isEventEditable(eventWrapper.getEvent())
                        && x >= eventWrapper.getLeft() && x <= eventWrapper.getRight()
                ) {
                    bookingEntities.add(eventWrapper.getEvent());
                    if (firstOnly)
                        break;
                }
            }
            return new ArrayList<>(bookingEntities);
        }
    };


    /**
     * Hour label per slot of the shown day, and the millisecond shift each slot needs for clock
     * changes; both are rebuilt by setTimeStrings.
     */
    private String[] timeStrings = new String[24];
    private long[] timeShifts = new long[24];

    private void setTimeStrings(long time) {
        int i = 0, nextHour, lastHour = 0;
        while (i < 24) {
            nextHour = DateUtils.getHourAndMinute(time)[0];
            timeStrings[i] = DateUtils.getHourString(nextHour);
            // Each slot starts with the previous slot's shift, so a clock change carries on to the
            // end of the day.
            timeShifts[i] = i == 0 ? 0 : timeShifts[i - 1];

            //the same hour repeats (clock moved back)
            if (i > 0 && nextHour == lastHour) {
                // The previous slot becomes +HOUR, and the ++i below brings i back so this slot is
                // written again with the next hour.
                timeShifts[--i] = +HOUR;
            } else if (nextHour - lastHour > 1) {
                //an hour was skipped (clock moved forward)
                timeShifts[i] = -HOUR;
                //no room left for the skipped hour
                if (++i == 24)
                    break;

                //set string for skipped hour and change correction
                timeStrings[i] = DateUtils.toHours(time).toLowerCase();
                timeShifts[i] = (timeShifts[i - 1]);
            }

            time += HOUR;
            ++i;
            lastHour = nextHour;
        }
    }

    private String getTimeString(int i) {
        String timeString = timeStrings[i];
        // Labels are built on demand if no day has been loaded yet.
        if (timeString == null) {
            setTimeStrings(mCalendar);
            timeString = timeStrings[i];
        }
        return timeString;
    }

    public static void disposeResources() {
        // Clears the shared static bitmap map.
        if (imagesHashMap != null) {
            imagesHashMap.clear();
            imagesHashMap = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The view handles the event first, then a copy goes to the nested scroll control's
        // parent.
        boolean r = super.dispatchTouchEvent(ev);

        //send duplicated events to scroll view
        sendTouchEventsToScroller(ev);
        return r;
    }

    private void sendTouchEventsToScroller(MotionEvent ev) {
        // The down position is recorded even when nothing is forwarded.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }

        if (mOnCalendarClickListener == null || scaling)
            return;
        View nestedScroller = mOnCalendarClickListener.getScrollNestedDummyControl();
        if (nestedScroller == null)
            return;

        // Moves more horizontal than vertical are not forwarded; nothing is forwarded while
        // pinching.
        if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY))
            return;
        //dispatch to the parent of the nested dummy control
        View dummyParent = (View) nestedScroller.getParent();
        dummyParent.dispatchTouchEvent(ev);
    }

    public void setExtraTopSpacing(boolean addExtraSpace) {
        // false keeps the current top padding and does not restore the base value.
        mPaddingY_top = addExtraSpace ? getResources().getDimensionPixelSize(R.dimen.calendar_offset_vertical_top_extra) : mPaddingY_top;
    }

    private int updateEmployeesPanelParams() {
        // Forces column borders to be rebuilt on the next draw; any column count above 0 shows the
        // panel, though a single column still gets no borders.
        verticalLines = null;
        int columnsCount = ChildAccountEntity.getShowCalendarEmployeeColumnsCount();
        mEmployeesPanelHeight = columnsCount > 0 ? getResources().getDimensionPixelSize(R.dimen.calendar_employees_panel_height) : 0;
        return columnsCount;
    }
}
