/*
 * A month calendar view that draws a grid of 5 or 6 rows by 7 days, each cell holding the day
 * number, a badge or discount value, and lines of working or discount periods, and that turns
 * touches into date click callbacks. setDataSource stores the list, picks the row count and clears
 * the cell rectangles. onAttachedToWindow loads sizes, colors and paints and builds the gesture
 * detector. onDraw computes the rectangles on first need and then paints the days, header bands,
 * column separators and weekday ruler, in that order. Touches go through the gesture listener to
 * computeDateFromXY, which maps a point to a cell and its list entry at index row * 7 + column.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;

import java.util.List;

import kotlin.Triple;

public class CalendarMonthForDatesWidget extends View {

    private static final int COLUMN_COUNT = 7;

    /**
     * One density-independent pixel in screen pixels, computed once when the class loads, so
     * DBTools.getContext() must already return a context at that moment.
     */
    private static final float COLUMN_SEPARATOR_WIDTH = DBTools.getContext().getResources().getDisplayMetrics().density * 1;
    public static final int MODE_TIME = 0;
    public static final int MODE_DISCOUNT = 1;
    private static final float ROW_SEPARATOR_HEIGHT = COLUMN_SEPARATOR_WIDTH;

    private static final long now = System.currentTimeMillis();

    /**
     * Set by setDataSource to 6 when the list holds 42 or more dates and to 5 otherwise.
     */
    private int rowCount = 6;

    /**
     * Indexed [row][column]; null means the grid must be measured again, which onDraw does on its
     * next pass.
     */
    private Rect[][] dayRectangles;

    /**
     * Compared with dateInfo.id / 100 to find days outside the shown month; an id of 5107 gives
     * day 7 and month part 51.
     */
    private int currentMonthId;

    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private final Paint mDateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDiscountTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDayImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWeekDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSeparatorPaint = new Paint();

    private final Paint mDayBackgroundPaint = new Paint();
    private final Paint mDayOpaqueColorCoverPaint = new Paint();

    private List<DateSynchEntity> mDates;

    /**
     * These text measures come from the bounds of a single "0" glyph in defineResources.
     */
    private int mDateTextHeight = 0;
    private int mDateTextWidth = 0;
    private int mWeekDayTextHeight = 0;
    private int mEventTextHeight = 0;
    private CalendarDatesClickAdapter mOnCalendarClickListener;

    private final Rect mRect = new Rect();
    private int mEventPadding;
    private int mDateTextVerticalPadding;
    private int mPaddingDay;
    private float mWeekRullerHeight;
    private float mPanelElevation;
    private int mOtherMonthColor;
    private int mCopiedDayColor;
    private int mUnavailableDayColor;

    private int _mode;
    private GestureDetectorCompat mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mGestureListener;

    /**
     * Built lazily and rebuilt after a detach, because onDetachedFromWindow drops it.
     */
    private GestureDetector.SimpleOnGestureListener getGestureListener() {
        if (mGestureListener == null) {
            mGestureListener = new GestureDetector.SimpleOnGestureListener() {
                private int consecutiveTaps = 0;
                private long lastTapTimeMillis = 0;

                @Override
                public boolean onDown(MotionEvent e) {
                    long currentTapTimeMillis = System.currentTimeMillis();
                    // Each down within 300 ms of the previous one raises the count; downs at 0 ms
                    // and 250 ms give 2, and a third at 700 ms resets it to 1.
                    if (currentTapTimeMillis - lastTapTimeMillis <= 300) {
                        consecutiveTaps++;
                    } else {
                        consecutiveTaps = 1;
                    }
                    lastTapTimeMillis = currentTapTimeMillis;

                    // From the second quick down on, the click is reported as soon as the finger
                    // touches, without waiting for the tap to end.
                    if (consecutiveTaps >= 2 && mOnCalendarClickListener != null) {
                        Pair<Integer, DateSynchEntity> clickInfo = computeDateFromXY(e.getX(), e.getY());

                        if (clickInfo != null) {
                            if (clickInfo != null && mOnCalendarClickListener != null) {
                                mOnCalendarClickListener.onDateClick(clickInfo.first, clickInfo.second);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Pair<Integer, DateSynchEntity> clickInfo = computeDateFromXY(e.getX(), e.getY());

                    if (clickInfo != null && mOnCalendarClickListener != null) {
                        mOnCalendarClickListener.onDateClick(clickInfo.first, clickInfo.second);
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    Pair<Integer, DateSynchEntity> clickInfo = computeDateFromXY(e.getX(), e.getY());

                    if (clickInfo != null && mOnCalendarClickListener != null) {
                        // A long press reports CELL_CLICK_LONG in place of the header or body
                        // type.
                        mOnCalendarClickListener.onDateClick(CalendarDatesClickAdapter.CELL_CLICK_LONG, clickInfo.second);
                    }
                }
            };
        }
        return mGestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events with two or more pointers are ignored; the detector is null before attach and
        // after detach, so touches then do nothing.
        if (mGestureDetector != null && event.getPointerCount() < 2) {
            mGestureDetector.onTouchEvent(event);
        }
        // Claiming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private Pair<Integer, DateSynchEntity> computeDateFromXY(float x, float y) {
        // After setDataSource clears the rectangles and before the next draw, this guard makes
        // every click return null.
        if (dayRectangles == null || dayRectangles.length < rowCount || dayRectangles[0].length < 7) return null;
        if (mDates == null || mDates.size() == 0) return null;
        // Rows are scanned top down and columns left to right, so the first cell whose right and
        // bottom lie past the point wins; a point on a separator goes to the cell right of or
        // below it, a point in the weekday ruler goes to the first row, and a point past the last
        // column's right or the last row's bottom finds no cell.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 7; j++) {
                if (x <= dayRectangles[i][j].right && y <= dayRectangles[i][j].bottom) {
                    // The header zone is 1.5 times dayHeaderHeight, so with a 20 px header the top
                    // 30 px of a cell count as a header click.
                    int clickType = (dayRectangles[i][j].top + dayHeaderHeight * 3 / 2 > y) ? CalendarDatesClickAdapter.CELL_CLICK_HEADER : CalendarDatesClickAdapter.CELL_CLICK_BODY;
                    return new Pair<>(clickType, mDates.get(i * 7 + j));
                }
            }
        }
        return null;
    }

    /**
     * Nothing is set up here; paints and sizes are loaded only when the view is attached.
     */
    public CalendarMonthForDatesWidget(Context context) {
        this(context, null);
    }

    public CalendarMonthForDatesWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarMonthForDatesWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs on every attach and must run before drawing or hit testing, since it sets
     * dayHeaderHeight and every paint used there.
     */
    private void defineResources(Context context) {
        mPaddingDay = getResources().getDimensionPixelSize(R.dimen.calendar_day_padding);
        mWeekRullerHeight = getResources().getDimensionPixelSize(R.dimen.calendar_week_ruler_height);

        mPanelElevation = getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation);

        int separatorWidth = getResources().getDimensionPixelSize(R.dimen.calendar_separator_height);
        // Each theme attribute is resolved by GUIUtils.getThemeColor and the result is passed to
        // ContextCompat.getColor as a color resource id.
        int separatorColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_separator));
        mOtherMonthColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_background_other_month));
        mCopiedDayColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.overlay_copied_day));
        mUnavailableDayColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_unavailable_background));

        mEventPadding = getResources().getDimensionPixelSize(R.dimen.calendar_month_event_padding);

        // Date number paint; its text bounds define the day header height.
        int mDateTextSize = getResources().getDimensionPixelSize(R.dimen.calendar_month_dates_date_size);
        mDateTextVerticalPadding = getResources().getDimensionPixelSize(R.dimen.calendar_month_dates_date_vertical_padding);
        mDateTextPaint.setTextAlign(Paint.Align.LEFT);
        mDateTextPaint.setTextSize(mDateTextSize);
        mDateTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day)));
        mDateTextPaint.getTextBounds("0", 0, 1, mRect);
        mDateTextHeight = mRect.height();
        mDateTextWidth = mRect.width();

        mDiscountTextPaint.setTextAlign(Paint.Align.CENTER);
        mDiscountTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.calendar_month_date_size));
        mDiscountTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day)));

        dayHeaderColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_header_shadow_start));

        // The badge paint reuses the weekday text size and is right aligned, so badges end at the
        // cell's right padding.
        int mDayImageSize = getResources().getDimensionPixelSize(R.dimen.calendar_week_text_size);
        mDayImagePaint.setTextAlign(Paint.Align.RIGHT);
        mDayImagePaint.setTextSize(mDayImageSize);
        mDayImagePaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_tag_text)));

        // Day of week paint
        int mDayOfWeekTextSize = getResources().getDimensionPixelSize(R.dimen.calendar_week_text_size);
        mWeekDayTextPaint.setTextAlign(Paint.Align.CENTER);
        mWeekDayTextPaint.setTextSize(mDayOfWeekTextSize);
        mWeekDayTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_week_day)));
        mWeekDayTextPaint.getTextBounds("0", 0, 1, mRect);
        mWeekDayTextHeight = mRect.height();

        // Event text paint
        int mEventTextSize = getResources().getDimensionPixelSize(R.dimen.calendar_month_event_text_size);
        mEventTextPaint.setTextAlign(Paint.Align.LEFT);
        mEventTextPaint.setTextSize(mEventTextSize);
        mEventTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_new)));
        mEventTextPaint.getTextBounds("0", 0, 1, mRect);
        mEventTextHeight = mRect.height();

        mSeparatorPaint.setStyle(Paint.Style.FILL);
        mSeparatorPaint.setStrokeWidth(separatorWidth);
        mSeparatorPaint.setColor(separatorColor);

        mDayBackgroundPaint.setStyle(Paint.Style.FILL);

        mDayOpaqueColorCoverPaint.setStyle(Paint.Style.FILL);
        mDayOpaqueColorCoverPaint.setStrokeWidth(separatorWidth);

        // Example: a date text height of 12 and a vertical padding of 4 give a header of 12 + 2 *
        // 4 = 20 px.
        dayHeaderHeight = mDateTextHeight + mDateTextVerticalPadding * 2;
    }

    /**
     * Uses the view's current size, so the grid matches the size at the first draw after
     * setDataSource.
     */
    private void calculateCellsBounds() {
        double viewWidth = getWidth();
        float viewHeight = getHeight() - mWeekRullerHeight;

        // Every column is followed by one separator width; a 1087 px view with 3 px separators
        // gives (1087 - 21) / 7 = 152.28 px per cell.
        double cellWidth = ((viewWidth - COLUMN_SEPARATOR_WIDTH * 7) / (double) 7);

        // The height below the ruler loses one trailing separator plus one between each pair of
        // rows; 1000 px high with a 100 px ruler, 3 px separators and 6 rows gives (900 - 3 - 15)
        // / 6 = 147 px.
        double cellHeight = (((double) (viewHeight - ROW_SEPARATOR_HEIGHT) - (double) (rowCount - 1) * ROW_SEPARATOR_HEIGHT) / (double) rowCount);

        dayRectangles = new Rect[rowCount][7];

        double top = mWeekRullerHeight;
        for (int row = 0; row < rowCount; row++) {
            double left = 0;
            for (int column = 0; column < 7; column++) {
                // Edges are rounded per cell, and the last column and last row are pinned to the
                // view's far edges minus a separator so rounding cannot leave a gap.
                Rect dayRectangle = new Rect((int) Math.round(left), (int) Math.round(top),
                        (int) Math.round((column == 6) ? (viewWidth - COLUMN_SEPARATOR_WIDTH) : left + cellWidth),
                        (int) Math.round((row == rowCount - 1) ? getHeight() - ROW_SEPARATOR_HEIGHT : top + cellHeight));
                dayRectangles[row][column] = dayRectangle;

                left += cellWidth + COLUMN_SEPARATOR_WIDTH;
            }

            top += cellHeight + ROW_SEPARATOR_HEIGHT;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resources are loaded before the gesture detector is made, and both happen before the
        // first draw of an attached view.
        defineResources(getContext());
        mGestureDetector = new GestureDetectorCompat(getContext(), getGestureListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        // A listener set before detaching is not kept, so the caller must set it again after
        // reattaching.
        mOnCalendarClickListener = null;
        mGestureDetector = null;
        mGestureListener = null;
        // The list is the one passed to setDataSource, not a copy, so it is kept as it is: the
        // caller's list stays whole and a reattached view draws it again.
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rectangles are computed here instead of in onSizeChanged, once per setDataSource.
        if (dayRectangles == null) {
            calculateCellsBounds();
        }

        // If we have no data bail.
        if (dayRectangles == null || dayRectangles.length == 0) return;
        if (mDates == null || mDates.size() == 0) return;

        // Headers are painted over the top strip of each cell after the days, then separators run
        // from two thirds of the ruler height to the bottom, and the ruler with its shadow comes
        // last so it lies over the grid.
        drawDays(canvas);
        drawHeaders(canvas);
        for (int col = 0; col < 7; col++) {
            canvas.drawRect(dayRectangles[0][col].right, 2 * mWeekRullerHeight / 3, dayRectangles[0][col].right + COLUMN_SEPARATOR_WIDTH, getHeight(), mSeparatorPaint);
        }
        drawWeekRuller(canvas);
    }

    /**
     * Each row gets a full-width band of dayHeaderHeight starting at the row's top, with a
     * separator line on both edges.
     */
    private void drawHeaders(Canvas canvas) {
        mDayBackgroundPaint.setColor(dayHeaderColor);
        for (int i = 0; i < rowCount; i++) {
            int top = dayRectangles[i][0].top;
            int bottom = top + dayHeaderHeight;
            int width = getWidth();
            canvas.drawRect(0, top, width, bottom, mDayBackgroundPaint);
            canvas.drawLine(0, top, width, top, mSeparatorPaint);
            canvas.drawLine(0, bottom, width, bottom, mSeparatorPaint);
        }
    }

    private void drawWeekRuller(Canvas canvas) {

        // The shadow strip sits just under the ruler, as tall as the card elevation dimension.
        Drawable shadow = ContextCompat.getDrawable(getContext(), R.drawable.calendar_employee_header_shadow);
        shadow.setBounds(0, (int) mWeekRullerHeight, getWidth(), (int) (mWeekRullerHeight + mPanelElevation));
        shadow.draw(canvas);
        mWeekDayTextPaint.setColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_week_day)));
        // The baseline sits at two thirds of the ruler minus half the text height; a 60 px ruler
        // with 12 px text gives 40 - 6 = 34.
        float mWeekDayTextY = 2 * mWeekRullerHeight / 3 - mWeekDayTextHeight / 2f;
        // Draw a row that signals which day is which
        for (int i = 0; i < COLUMN_COUNT; i++) {
            Rect mDayOfWeekTextRect = dayRectangles[0][i];
            // Draw day of week in upper case
            canvas.drawText(DateUtils.getWeekDayShortName(mDates.get(i).getWeekDay()).toUpperCase(), mDayOfWeekTextRect.exactCenterX(), mWeekDayTextY, mWeekDayTextPaint);
        }

    }

    /**
     * Layers per cell, in order: past shading, badge or discount value, day number, today marker,
     * period lines, then the colored covers, so the covers tint everything drawn before them.
     */
    private void drawDays(Canvas canvas) {
        int todayId = DateUtils.getTodayId();
        int datesNum = mDates.size();

        int dayRect = 0;
        for (int row = 0; row < rowCount; row++) {
            // dayRect always equals row * 7 + col, the list index of the cell.
            for (int col = 0; col < 7; col++, dayRect++) {
                // Lets make sure we don't go over the edge
                if (datesNum <= row * 7 + col) {
                    // This break leaves only the column loop, but every later cell fails the same
                    // test, so no cell past the list's end is drawn.
                    break;
                }
                Rect dayRectangle = dayRectangles[row][col];
                // Get the date
                DateSynchEntity dateInfo = mDates.get(dayRect);

                // Shade past days
                if (todayId > dateInfo.id) {
                    mDayBackgroundPaint.setColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_past_background)));
                    canvas.drawRect(dayRectangle, mDayBackgroundPaint);
                }

                int dayOfMonth = dateInfo.id % 100;
                List<Triple<Long, Long, Integer>> discountPeriods = dateInfo.getDayDiscountPeriods();
                // Any mode other than MODE_TIME takes the discount branch for the header value,
                // while period lines below are drawn only for exactly MODE_TIME or MODE_DISCOUNT.
                if (_mode == MODE_TIME) {
                    String dayImage = dateInfo.getBadge();
                    if (!TextUtils.isEmpty(dayImage)) {
                        mDayImagePaint.setColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_tag_text)));
                        // The badge baseline is the header's middle plus a third of the date text
                        // height, right aligned at the cell's right padding.
                        canvas.drawText(dayImage, dayRectangle.right - mPaddingDay, dayRectangle.top + dayHeaderHeight / 2 + mDateTextHeight / 3, mDayImagePaint);
                    }
                } else {
                    drawDiscountValue(canvas, dateInfo, dayRectangle, discountPeriods);
                }
                // Past days use the past color; later days use the normal color when working and
                // the unavailable color otherwise.
                mDateTextPaint.setColor(ContextCompat.getColor(getContext(), dateInfo.id < todayId ? GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_past_day) : (dateInfo.isWorking ? GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_day) : GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_unavailable))));
                canvas.drawText(Integer.toString(dayOfMonth), dayRectangle.left + mPaddingDay, dayRectangle.top + mDateTextHeight + mDateTextVerticalPadding, mDateTextPaint);

                if (todayId == dateInfo.id) {
                    Drawable dayMarker = ContextCompat.getDrawable(getContext(), R.drawable.calendar_today_marker);
                    // The marker sits right of the day number, one or two digit widths plus three
                    // event paddings in; digits 10 px wide, padding 4 and day 15 give left + 20 +
                    // 12.
                    int left = dayRectangle.left + mDateTextWidth * (dayOfMonth < 10 ? 1 : 2) + mEventPadding * 3;
                    int top = dayRectangle.top + mDateTextHeight;
                    dayMarker.setBounds(left, top, left + 2 * mPaddingDay, top + 2 * mPaddingDay);
                    dayMarker.draw(canvas);
                }

                // A null period array draws nothing; an empty one draws the non-working text; a
                // non-empty one is listed only for today or later or for days with a special
                // schedule.
                if (_mode == MODE_TIME && dateInfo._workingPeriods != null) {
                    if (dateInfo._workingPeriods.length == 0) {
                        mEventTextPaint.setColor(ContextCompat.getColor(getContext(), dateInfo.id < todayId ? GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_past_day) : GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_unavailable)));
                        drawPeriod(canvas, getContext().getString(R.string.non_working_day_text_s), dayRectangle, 0);
                    } else if (dateInfo.id >= todayId || dateInfo.hasSpecialSchedule()) {
                        mEventTextPaint.setColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), dateInfo.id < todayId ? R.attr.calendar_text_past_day : R.attr.calendar_text_day)));
                        int eventCounter = 0;
                        for (String period : dateInfo._workingPeriods) {
                            // Listing stops at the first line that reaches the cell's bottom.
                            if (!drawPeriod(canvas, period, dayRectangle, eventCounter++)) break;
                        }
                    }
                } else if (_mode == MODE_DISCOUNT && discountPeriods.size() > 0) {
                    int timeColor = ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_day));
                    mEventTextPaint.setColor(timeColor);
                    int eventCounter = 0;
                    // Each discount period takes two lines, the value then its time range, so a
                    // cell fills twice as fast as in time mode.
                    for (Triple<Long, Long, Integer> discountPeriod : discountPeriods) {
                        DayDiscountEntity discount = DatesServices.getDiscountEntity(discountPeriod.component3());
                        if (discount != null && discount.value != 0) {
                            // A discount color of 0 falls back to the theme's day text color.
                            mEventTextPaint.setColor(discount.getColor() == 0 ? timeColor : discount.getColor());
                            // A positive value is shown with a minus sign and a negative one with
                            // a plus sign.
                            String discountStr = (discount.value > 0 ? "-" : "+") + MathUtils.toMoney(Math.abs(discount.value)) + "%:";
                            if (!drawPeriod(canvas, discountStr, dayRectangle, eventCounter++)) break;
                            // Both period bounds are multiplied by 100000 before formatting as
                            // hours and minutes.
                            String times = DateUtils.getHourAndMinutesString(discountPeriod.component1() * 100000L) + "-" + DateUtils.getHourAndMinutesString(discountPeriod.component2() * 100000L);
                            if (!drawPeriod(canvas, times, dayRectangle, eventCounter++)) break;
                        }
                    }
                }

                // Covers stack: one day can get the unavailable, copied and other-month tints all
                // at once.
                if (!dateInfo.isWorking && dateInfo.id >= todayId) {
                    mDayOpaqueColorCoverPaint.setColor(mUnavailableDayColor);
                    canvas.drawRect(dayRectangle, mDayOpaqueColorCoverPaint);
                }

                if (dateInfo._hasColorFlag) {
                    mDayOpaqueColorCoverPaint.setColor(mCopiedDayColor);
                    canvas.drawRect(dayRectangle, mDayOpaqueColorCoverPaint);
                }

                if (dateInfo.id / 100 != currentMonthId) {
                    mDayOpaqueColorCoverPaint.setColor(mOtherMonthColor);
                    canvas.drawRect(dayRectangle, mDayOpaqueColorCoverPaint);
                }
            }
        }
    }

    /**
     * A day discount id of 0 or a discount value of 0 draws nothing; the sign rule matches the
     * period lines in drawDays.
     */
    private void drawDiscountValue(Canvas canvas, DateSynchEntity dateInfo, Rect dayRectangle, List<Triple<Long, Long, Integer>> discountPeriods) {
        int dayDiscountId = dateInfo.getDayDiscountId();
        if (dayDiscountId != 0) {

            DayDiscountEntity discount = DatesServices.getDiscountEntity(dayDiscountId);
            if (discount != null && discount.value != 0) {
                String discountStr = (discount.value < 0 ? "+" : "-") + MathUtils.toMoney(Math.abs(discount.value)) + "%";
                // With discount periods the value goes small in the header like a badge; without
                // them it is centered in the cell in the larger discount paint, with its baseline
                // the date text height below the vertical centre.
                if (discountPeriods.size() != 0) {
                    mDayImagePaint.setColor(discount.getColor() == 0 ? ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_tag_text)) : discount.getColor());
                    canvas.drawText(discountStr, dayRectangle.right - mPaddingDay, dayRectangle.top + dayHeaderHeight / 2 + mDateTextHeight / 3, mDayImagePaint);
                } else {
                    mDiscountTextPaint.setColor(discount.getColor() == 0 ? ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_tag_text)) : discount.getColor());
                    canvas.drawText(discountStr, (dayRectangle.left + dayRectangle.right) / 2, mDateTextHeight + (dayRectangle.top + dayRectangle.bottom) / 2, mDiscountTextPaint);
                }
            }
        }
    }

    /**
     * Line n starts at the cell top plus the header plus n * (text height + 3 paddings) and is cut
     * at the cell bottom; it returns false once a line reaches that bottom so callers stop.
     */
    private boolean drawPeriod(Canvas canvas, String event, Rect dayRectangle, int eventCounter) {
        float left = dayRectangle.left;
        float top = dayRectangle.top + dayHeaderHeight + eventCounter * (mEventTextHeight + mEventPadding * 3);
        float bottom = Math.min(dayRectangle.bottom, top + mEventTextHeight + mEventPadding * 2);
        onDrawText(event, canvas, left + mEventPadding, top + mEventPadding, dayRectangle.right - mEventPadding, bottom);
        return bottom < dayRectangle.bottom;
    }

    /**
     * Clipping cuts long text at the cell's inner edges, and restoring the saved state keeps that
     * clip from reaching later drawing.
     */
    private void onDrawText(String text, Canvas canvas, float left, float top, float right, float bottom) {
        int saveCount = canvas.save();

        // Draw text.
        canvas.clipRect(left, top, right, bottom);
        canvas.drawText(text, left, top + mEventTextHeight, mEventTextPaint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Set in defineResources and used by drawing, drawPeriod and hit testing alike.
     */
    private int dayHeaderHeight;
    private int dayHeaderColor;

    public void setOnCalendarClickListener(CalendarDatesClickAdapter listener) {
        mOnCalendarClickListener = listener;
    }

    /**
     * The list must not be null and is read in place; the view does not request a redraw here, so
     * the caller must trigger one.
     */
    public void setDataSource(int currentMonth, List<DateSynchEntity> dates) {
        dayRectangles = null;
        currentMonthId = currentMonth;
        mDates = dates;
        // 35 dates give 5 rows and 42 give 6.
        rowCount = (mDates.size() >= 42) ? 6 : 5;
    }

    /**
     * Only stores the mode; like setDataSource it does not redraw the view.
     */
    public void setMode(int mode) {
        _mode = mode;
    }
}
