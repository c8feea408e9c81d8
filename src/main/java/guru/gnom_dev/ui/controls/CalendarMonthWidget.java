/*
 * Draws a month calendar as a grid of 7 columns by 6 rows of day cells under a weekday ruler. Each
 * cell shows its day number, an optional badge, a meeting counter and stacked event bars.
 * notifyDataSetChanged loads the dates for a month index, attaches their events, inserts gap
 * placeholders and requests a redraw. onDraw computes the column lines and cell rectangles lazily
 * after each size change, then paints each cell in layers. Taps and long presses go through a
 * gesture detector, and computeDateFromXY maps them to the date at index row*7+col for the click
 * listener. Paints, the detector and settings are set up on attach; on detach the listener and
 * detector are dropped and the date list is cleared.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;

import java.util.List;

public class CalendarMonthWidget extends View {

    private static final int COLUMN_COUNT = 7;
    private static final int ROW_COUNT = 6;
    /**
     * Equals one density-independent pixel in physical pixels, read once when the class loads from
     * the DBTools context; at density 2.0 this is 2px.
     */
    private static final float COLUMN_SEPARATOR_WIDTH = DBTools.getContext().getResources().getDisplayMetrics().density * 1.0F;
    private static final float ROW_SEPARATOR_HEIGHT = COLUMN_SEPARATOR_WIDTH;

    private final TextPaint mEventTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
    private final Paint mDateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWeekDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCountTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSeparatorPaint = new Paint();
    private final Paint mEventBackgroundPaint = new Paint();
    private final Paint mDayBackgroundPaint = new Paint();
    /**
     * Despite its name, this paint draws the badge text of a day, not an image.
     */
    private final Paint mDayImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These text heights are the bounds of the glyph "0" for each paint, measured in
     * defineResources.
     */
    private int mDateTextHeight = 0;
    private int mDateTextWidth  = 0;
    private int mWeekDayTextHeight = 0;
    private int mCountTextHeight = 0;
    private int mEventTextHeight = 0;
    private int mSeparatorColor;
    private int mTextColor;
    private int mBackgroundColor;
    private int mEventPadding;
    private int mPaddingDay;
    /**
     * Top band reserved for weekday names; the first row of cells starts at this y.
     */
    private float mWeekRullerHeight;
    private int mSeparatorHeight;
    /**
     * Vertical space at the top of each cell before the first event bar.
     */
    private int dayHeaderHeight;
    /**
     * Indexed [row][column]. It is null after a size change until the next onDraw recomputes it.
     */
    private Rect[][] dayRectangles;
    /**
     * Read in grid order, where cell (row, col) shows index row*7+col. The first seven entries
     * also name the weekday columns.
     */
    private List<DateSynchEntity> mDates;
    private CalendarClickListener mOnCalendarClickListener;
    private GestureDetectorCompat mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mGestureListener;
    private float mPanelElevation;
    private boolean showMeetingsCounter;
    private boolean hideZeroCounter;

    private final Rect mRect = new Rect();
    /**
     * Year*100+month of the shown month. onDraw compares it to date.id/100 to dim cells from
     * neighbouring months.
     */
    private int currentMonthId;

    /**
     * Builds the listener once and reuses it; onDetachedFromWindow clears it, so a new one is
     * built on the next attach.
     */
    private GestureDetector.SimpleOnGestureListener getGestureListener() {
        if (mGestureListener == null) {
            mGestureListener = new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    float x = e.getX();
                    float y = e.getY();

                    DateSynchEntity date = computeDateFromXY(x, y);
                    if (date != null && mOnCalendarClickListener != null) {
                        // Trigger the callback
                        mOnCalendarClickListener.onChangeDate(date.getTicks());
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // Reports the tap as handled even when it hits no date.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    DateSynchEntity date = computeDateFromXY(e.getX(), e.getY());
                    if (date != null && mOnCalendarClickListener != null) {
                        // Trigger the callback
                        mOnCalendarClickListener.onContextMenuClick(CalendarMonthWidget.this, null, date.getTicks(), 0);
                    }
                }
            };
        }
        return mGestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is null before attach and after detach. Events with two or more pointers
        // are not passed to it, so multi-finger touches give no taps.
        if (mGestureDetector != null && event.getPointerCount() < 2) {
            mGestureDetector.onTouchEvent(event);
        }
        // Returning true keeps this view receiving the rest of each gesture after the down event.
        return true;
    }

    /**
     * Scans rows top-down for the first one whose bottom is at or below y, then that row's columns
     * for the first whose right edge is at or beyond x. For example, a tap in row 2, column 3
     * returns mDates.get(17). A y below the last row, or an x past the last column, yields null.
     */
    private DateSynchEntity computeDateFromXY(float x, float y) {
        if (dayRectangles == null || dayRectangles.length < ROW_COUNT || dayRectangles[0].length < COLUMN_COUNT || mDates == null ||
                mDates.size() == 0) {
            return null;
        }


        DateSynchEntity clicked = null;
        // Taps in the weekday ruler above the first row map to no date.
        if (y < dayRectangles[0][0].top) {
            return null;
        }
        for (int row = 0; row < ROW_COUNT; row++) {
            if (y > dayRectangles[row][0].bottom) {
                continue;
            }
            for (int col = 0; col < COLUMN_COUNT; col++) {
                if (x <= dayRectangles[row][col].right) {
                    clicked = mDates.get(row*COLUMN_COUNT + col);
                    break;
                }
            }
            // Stops after the first matching row even if no column matched, which leaves the
            // result null.
            break;
        }
        return clicked;
    }

    public CalendarMonthWidget(Context context) {
        this(context, null);
    }

    public CalendarMonthWidget(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No drawing setup happens here; paints and the detector are configured in onAttachedToWindow.
     */
    public CalendarMonthWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each theme attribute is resolved to a color resource by GUIUtils.getThemeColor and then to a
     * color by ContextCompat.getColor. Each text paint is measured with "0" to store its height.
     */
    private void defineResources(final Context context) {
        mPaddingDay = getResources().getDimensionPixelSize(R.dimen.calendar_day_padding);

        mWeekRullerHeight = getResources().getDimensionPixelSize(R.dimen.calendar_week_ruler_height);
        mSeparatorHeight = getResources().getDimensionPixelSize(R.dimen.calendar_separator_height);
        mSeparatorColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_separator));

        mEventPadding = getResources().getDimensionPixelSize(R.dimen.calendar_month_event_padding);

        int textSize = getResources().getDimensionPixelSize(R.dimen.calendar_month_date_size);
        mDateTextPaint.setTextAlign(Paint.Align.LEFT);
        mDateTextPaint.setTextSize(textSize);
        mDateTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day)));
        mDateTextPaint.getTextBounds("0", 0, 1, mRect);
        mDateTextHeight = mRect.height();
        // Width of one digit, used to place the badge after a one- or two-digit day number.
        mDateTextWidth = mRect.width();

        textSize = getResources().getDimensionPixelSize(R.dimen.calendar_week_text_size);
        mWeekDayTextPaint.setTextAlign(Paint.Align.CENTER);
        mWeekDayTextPaint.setTextSize(textSize);
        mWeekDayTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_week_day)));
        mWeekDayTextPaint.getTextBounds("0", 0, 1, mRect);
        mWeekDayTextHeight = mRect.height();

        int countSize = getResources().getDimensionPixelSize(R.dimen.calendar_month_counter_size);
        mCountTextPaint.setTextAlign(Paint.Align.RIGHT);
        mCountTextPaint.setTextSize(countSize);
        mCountTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day)));
        mCountTextPaint.getTextBounds("0", 0, 1, mRect);
        mCountTextHeight = mRect.height();

        mDayImagePaint.setTextSize(countSize);
        mDayImagePaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_tag_text)));

        int eventSize = getResources().getDimensionPixelSize(R.dimen.calendar_month_event_text_size);
        mTextColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_event));
        mEventTextPaint.setTextAlign(Paint.Align.LEFT);
        mEventTextPaint.setTextSize(eventSize);
        mEventTextPaint.setColor(mTextColor);
        mEventTextPaint.getTextBounds("0", 0, 1, mRect);
        mEventTextHeight = mRect.height();

        mSeparatorPaint.setStyle(Paint.Style.FILL);
        mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
        mSeparatorPaint.setColor(mSeparatorColor);
        mBackgroundColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_background_main));

        mDayBackgroundPaint.setStyle(Paint.Style.FILL);
        mPanelElevation    = getResources().getDimensionPixelSize(R.dimen.calendar_panel_elevation);
        // For example, a weekday text height of 10 and a day padding of 4 give 10 + 12 = 22px
        // above the first event bar.
        dayHeaderHeight = mWeekDayTextHeight + mPaddingDay * 3;
    }

    /**
     * Splits the width into 7 cells with 6 separators between them. For example, width 707 with
     * 1px separators gives (707-6)/7 ≈ 100.14 per cell, and each next cell starts 101.14 further
     * right. Rows are laid out the same way below the ruler.
     */
    private void calculateCellsBounds() {
        float width = getWidth();
        float height = getHeight() - mWeekRullerHeight;

        float columnWidth = COLUMN_SEPARATOR_WIDTH;
        float rowHeight = ROW_SEPARATOR_HEIGHT;

        float cellWidth = (width - COLUMN_SEPARATOR_WIDTH * (COLUMN_COUNT - 1)) / (float) COLUMN_COUNT;
        // rowHeight already equals one separator, so six separator heights are removed from the
        // height in total.
        float cellHeight = (height - rowHeight - ROW_SEPARATOR_HEIGHT * (ROW_COUNT - 1)) / (float) ROW_COUNT;

        dayRectangles = new Rect[ROW_COUNT][COLUMN_COUNT];
        float left =  0;
        float top = mWeekRullerHeight;
        for (int j = 0; j < ROW_COUNT; ++j) {
            left = 0;
            for (int i = 0; i < COLUMN_COUNT; i++) {
                // Right and bottom are widened by mSeparatorHeight, so neighbouring cells overlap
                // on the separator. Fractional edges are truncated by the int casts.
                Rect dayRect = new Rect((int)left, (int)top, (int)(left + cellWidth + mSeparatorHeight), (int)(top + cellHeight + mSeparatorHeight));
                dayRectangles[j][i] = dayRect;
                left += columnWidth + cellWidth;
            }
            top += rowHeight + cellHeight;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        defineResources(getContext());
        mGestureDetector = new GestureDetectorCompat(getContext(), getGestureListener());
        showMeetingsCounter = PaymentLogic.canUseBusiness(null);
        hideZeroCounter = SettingsServices.getBool("hide_0_counter", false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The date list is cleared in place, so after a reattach nothing is drawn until
        // notifyDataSetChanged loads dates again.
        mOnCalendarClickListener = null;
        mGestureDetector = null;
        mGestureListener = null;
        if (mDates != null) {
            mDates.clear();
        }
        super.onDetachedFromWindow();
    }

    private float[] verticalLines;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drops the cached geometry so the next onDraw rebuilds it from the new size.
        verticalLines = null;
        dayRectangles = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each cell is drawn in layers: the past or today background, badge, day number, counter
        // and events. The other-month overlay is drawn last so it covers them all, then the row
        // separator.
        super.onDraw(canvas);

        defineVerticalLines();
        // Cell bounds are computed on the first draw after a size change, when the view has its size.
        if (dayRectangles == null) {
            calculateCellsBounds();
        }

        // Ids are compared numerically, so an id smaller than today's counts as a past day.
        int original = DateUtils.getTodayId();


        if (dayRectangles == null || dayRectangles.length == 0 || mDates == null || mDates.size() == 0) {
            return; // nothing to draw here
        }

        List<DateSynchEntity> dates = mDates;
        final int size = dates.size();

        mEventBackgroundPaint.setColor(mBackgroundColor);
        // Clears the whole view with the main background before the header and cells are drawn
        // over it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mEventBackgroundPaint);


        drawDaysHeader(canvas);

        final Context context = getContext();
        for (int i = 0; i < ROW_COUNT; i++) {
            for (int j = 0; j < COLUMN_COUNT; j++) {

                int index = i*COLUMN_COUNT + j;
                // With fewer dates than cells, the break ends only the current row, and each later
                // row stops at its first cell, so the rest of the grid stays blank.
                if (size <= index) {
                    break;
                }

                Rect rect = dayRectangles[i][j];
                float background = 0;

                DateSynchEntity date = dates.get(index);

                if (original > date.id) {
                    //draw passed days
                    mDayBackgroundPaint.setColor(getBackgroundColor(PAINT_BACK_COLOR_PAST));
                    canvas.drawRect(rect, mDayBackgroundPaint);

                    mDayBackgroundPaint.setColor(getBackgroundColor(PAINT_BACK_COLOR_PAST_DIMMER));
                    canvas.drawRect(rect, mDayBackgroundPaint);

                } else if (original == date.id) {
                    // today
                    mDayBackgroundPaint.setColor(ContextCompat.getColor(getContext(),
                            GUIUtils.getThemeColor(getContext(), R.attr.calendar_day_active_background1)));
                    canvas.drawRect(rect, mDayBackgroundPaint);

                    mDayBackgroundPaint.setColor(getBackgroundColor(PAINT_BACK_COLOR_REGULAR));
                    // Today is filled in the active color, then refilled with the regular color
                    // inset by twice the separator height, leaving a frame; with 1px separators
                    // the frame is 2px. The same offset shifts the text, counter and events
                    // inward.
                    background = mSeparatorHeight * 2;
                    canvas.drawRect(rect.left + background, rect.top + background,
                            rect.right - background, rect.bottom - background,
                            mDayBackgroundPaint);

                }
                String badge = date.getBadge();
                // The last two digits of the id are the day of the month.
                int dayOfMonth = date.id % 100;
                if (!TextUtils.isEmpty(badge)) {
                    //draw badge
                    int loc1 =  rect.left + mPaddingDay*3 + mDateTextWidth + (dayOfMonth < 10 ? 0 : mDateTextWidth);
                    int loc2 = rect.top + mDateTextHeight + mPaddingDay;
                    canvas.drawText(badge, loc1, loc2, mDayImagePaint);
                }

                // Non-working days draw their number in the unavailable color.
                int textColor = ContextCompat.getColor(context, date.isWorking ? GUIUtils.getThemeColor(context, R.attr.calendar_text_day) : GUIUtils.getThemeColor(context, R.attr.calendar_text_unavailable));

                mDateTextPaint.setColor(textColor);
                canvas.drawText(Integer.toString(dayOfMonth),
                        rect.left + mPaddingDay + background,
                        rect.top + mDateTextHeight + mPaddingDay,
                        mDateTextPaint);

                // The counter needs the business check from attach time. A zero count is skipped
                // only when the hide_0_counter setting is on.
                if (showMeetingsCounter && (date.getEventsCount() > 0 || !hideZeroCounter)) {
                    // Past days use the past text color. Other days use the active color when they
                    // have available periods, and the unavailable color when they do not.
                    mCountTextPaint.setColor(ContextCompat.getColor(context, date.id < original ?
                            GUIUtils.getThemeColor(context, R.attr.calendar_text_past_day) :
                            date.hasAvailablePeriods() ? GUIUtils.getThemeColor(context, R.attr.calendar_day_active_background1) :
                                    GUIUtils.getThemeColor(context, R.attr.calendar_text_unavailable)));
                    canvas.drawText(Integer.toString(date.getEventsCount()),
                            rect.right - mPaddingDay - background,
                            rect.top + mWeekDayTextHeight + mPaddingDay,
                            mCountTextPaint);
                }

                // Draw events
                if (date._events != null) {
                    int eventOrder = 0;
                    // Events are stacked by their order; drawing stops once drawEvent reports that
                    // a bar reached the bottom of the cell.
                    for (BookingSynchEntity event : date._events) {
                        if (!drawEvent(canvas, event, rect, background, eventOrder)) {
                            break;
                        }
                        eventOrder++;
                    }
                }

                // Days outside the shown month get the dimmer overlay on top of everything drawn
                // in the cell.
                if (date.id / 100 != currentMonthId) {
                    mDayBackgroundPaint.setColor(getBackgroundColor(PAINT_BACK_COLOR_PAST_DIMMER));
                    canvas.drawRect(rect, mDayBackgroundPaint);
                }
            }
            Rect row = dayRectangles[i][0];
            // Draws a separator along the bottom of each row, across the full width.
            canvas.drawLine(0, row.bottom, getWidth(), row.bottom, mSeparatorPaint);
        }
    }

    /**
     * Draws a shadow under the ruler, weekday names centred in each column and vertical
     * separators. The names come from the first seven dates' weekdays, so the header follows the
     * weekday the data starts on. It relies on verticalLines set by defineVerticalLines earlier in
     * onDraw.
     */
    private void drawDaysHeader(Canvas canvas) {

        Drawable shadow = ContextCompat.getDrawable(getContext(), R.drawable.calendar_employee_header_shadow);
        shadow.setBounds( 0, (int) mWeekRullerHeight, getWidth(), (int) (mWeekRullerHeight + mPanelElevation));
        shadow.draw(canvas);
        mWeekDayTextPaint.setColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_week_day)));
        float width = verticalLines[1]-verticalLines[0];
        for (int i = 0; i < COLUMN_COUNT; ++i) {
            String name = DateUtils.getWeekDayShortName(mDates.get(i).getWeekDay()).toUpperCase();
            canvas.drawText(name, verticalLines[i] + (width) / 2f,
                    mWeekRullerHeight * 2f/3f - mWeekDayTextHeight/2f , mWeekDayTextPaint);

            // Draws a line at the right edge of each column, starting two-thirds down the ruler,
            // so the last one lands at verticalLines[7], the full width.
            canvas.drawLine(verticalLines[i+1], mWeekRullerHeight *2f/3f, verticalLines[i+1], getHeight(), mSeparatorPaint);
        }
    }

    /**
     * Builds eight evenly spaced x positions from 0 to the full width; width 700 gives 0, 100,
     * ..., 700. These ignore separator widths, so they can differ slightly from the cell
     * rectangles.
     */
    private void defineVerticalLines() {
        if (verticalLines != null) {
            return; // nothing to do here
        }

        float width = getWidth() / 7f;
        verticalLines = new float[8];
        verticalLines[0] = 0;

        for (int i = 1; i < 8; ++i) {
            verticalLines[i] = i * width;
        }
    }


    /**
     * Indexes into the array built in getBackgroundColor; each value must match its position
     * there.
     */
    private static final int PAINT_BACK_COLOR_PAST = 0;
    private static final int PAINT_BACK_COLOR_REGULAR = 1;
    private static final int PAINT_BACK_COLOR_OTHER_MONTH = 2;
    private static final int PAINT_BACK_COLOR_PAST_DIMMER = 3;

    /**
     * Draws separators as thin rectangles below each of the first five rows and right of each
     * column. It reads dayRectangles, so the cell bounds must already exist.
     */
    private void drawMonthGrid(Canvas canvas) {
        for (int row = 0; row< ROW_COUNT-1; row++) {
            canvas.drawRect(0, dayRectangles[row][0].bottom, getWidth(), dayRectangles[row][0].bottom + ROW_SEPARATOR_HEIGHT, mSeparatorPaint);
        }

        for (int column = 0; column< COLUMN_COUNT; column++) {
            canvas.drawRect(dayRectangles[0][column].right, 0, dayRectangles[0][column].right + COLUMN_SEPARATOR_WIDTH, getHeight(), mSeparatorPaint);
        }
    }


    private int[] backColorSet;

    /**
     * Resolves the four theme colors on the first call and caches them, so a later theme change is
     * not picked up. The index must be between 0 and 3.
     */
    private int getBackgroundColor(int index) {
        if (backColorSet == null) {
            final Context context = getContext();
            backColorSet = new int[] {
                    ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_past_background)),
                    ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_working_time)),
                    ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_background_other_month)),
                    ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_past_background_dimmer)),
            };
        }
        return backColorSet[index];
    }

    /**
     * Finds a view by id within the parent and returns its background color, or 0 if none is
     * found. The parent must be a ViewGroup and the view's background a ColorDrawable, or the
     * casts throw.
     */
    private int fetchColorFromSample(int id) {
        View sample = ((ViewGroup) getParent()).findViewById(id);
        if (sample != null) {
            ColorDrawable back = (ColorDrawable) sample.getBackground();
            return back.getColor();
        }
        return 0;
    }

    /**
     * Do the dirty work of actually drawing the view, one event at a time.
     */
    private boolean drawEvent(Canvas canvas, BookingSynchEntity event, Rect rect, float background, int eventOrder) {

        // Skip placeholder entries that have no id
        if (event.id == null) {
            // Placeholders draw nothing, but onDraw still increments the event order, so each
            // placeholder leaves a blank slot in the stack.
            return true;
        }

        // Compute top and bottom locations
        float top = rect.top + (dayHeaderHeight) + (mEventTextHeight + mEventPadding * 2) * eventOrder;
        // Each slot is the text height plus two paddings. With a header of 22, text height 10 and
        // padding 3, the event at order 2 starts at rect.top + 22 + 32 = 54; its bottom is capped
        // at the cell bottom.
        float bottom = Math.min(rect.bottom, top + mEventTextHeight + (mEventPadding * 2));

        Drawable itemDrawable = ContextCompat.getDrawable(getContext(), R.drawable.calendar_month_item);
        itemDrawable.setBounds((int)(rect.left + background) + mSeparatorHeight, (int)(top + mEventPadding / 2), (int)(rect.right - mPaddingDay - background), (int)bottom);
        // SRC_ATOP tints the bar with the booking color while keeping the drawable's own shape and
        // transparency.
        itemDrawable.setColorFilter(getColor(event), PorterDuff.Mode.SRC_ATOP);
        itemDrawable.draw(canvas);
        String title = event.getShortTitle(getContext(), false);

        onDrawText(title, canvas, rect.left + mEventPadding + background, top+ mEventPadding,
                rect.right - mEventPadding - mPaddingDay - background, bottom);

        // A bar that reaches the cell bottom is still drawn, clipped, and then ends the loop for
        // that day.
        return !(bottom >= rect.bottom); // Return false if we should skip the rest of this day
    }

    /**
     * Unprocessed orders, active or not, use the warning color; other bookings use their own
     * color. The result then goes through GUIUtils.getThemedColor.
     */
    private int getColor(BookingSynchEntity booking) {
        final int color = booking.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED || booking.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE ?
                ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_booking_warning)) :
                booking.getColor(false);
        return GUIUtils.getThemedColor(getContext(), color);
    }

    private void onDrawText(String title, Canvas canvas, float left,
                            float top, float right, float bottom) {
        // Clips to the bar so long titles are cut at its right edge. The save and restore return
        // the canvas to its previous clip for the next cell.
        final int clipRestore = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawText(title, left, top + mEventTextHeight, mEventTextPaint);
        canvas.restoreToCount(clipRestore);
    }

    public void setOnCalendarClickListener(@Nullable CalendarClickListener callback) {
        // Passing null turns off both tap and long-press callbacks.
        mOnCalendarClickListener = callback;
    }

    public void notifyDataSetChanged(final int monthIdx) {

        int[] yearAndMonthByMonthIdx = DateUtils.getYearAndMonthByMonthIdx(monthIdx);
        // Encodes the month as year*100+month, the same form as date.id/100 in onDraw.
        currentMonthId = yearAndMonthByMonthIdx[0] * 100 + yearAndMonthByMonthIdx[1];

        List<DateSynchEntity> dates = DatesServices.getDatesForCalendarByMonthIndex(ChildAccountEntity.getSelectedAsArray(), monthIdx);
        // When no dates come back, the previous dates stay in place and no redraw is requested.
        if (dates != null) {
            mDates = dates;

            BookingServices bs = new BookingServices();
            boolean addGoogleEvents = SettingsServices.getBool("show_google_calendar_events", false);

            bs.fillDatesWithEventsForCalendar(mDates, addGoogleEvents);
            for (DateSynchEntity date : mDates) {
                // Counts are recorded before placeholders are added, so the counter covers only
                // real events.
                date.setEventsForCount(date._events);
                addEmptyEvents(date._events);
            }
            invalidate();
        }
    }

    /**
     * Inserts placeholder entries into gaps longer than ten minutes between events.
     */
    private void addEmptyEvents(List<BookingSynchEntity> events) {
        if (events == null) {
            return;
        }

        int totalSize = events.size();
        if (totalSize > 4 || totalSize < 2) {
            return; // just exit
        }

        // Caps the lists so they never exceed five entries; with four events, only one placeholder
        // fits.
        int maxFree = 5 - events.size();
        for (int i = 0; i < totalSize - 1; ++i) {
            if (maxFree <= 0) { // just exit
                return;
            }
            if (!events.get(i + 1).isNoTimeEvent() && ((events.get(i + 1).startDt - events.get(i).endDt) > 600000L)) {
                // add a special event
                events.add(i + 1, new BookingSynchEntity());
                totalSize++;
                maxFree--;
                // Skips past the inserted placeholder, so the next check compares the real events
                // on each side of the following gap.
                i++;
            }
        }

    }
}
