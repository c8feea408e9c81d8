/*
 * Draws a week of bookings as a custom Android view: an hour ruler on the left, seven day columns
 * holding available working periods and bookings, a day header with weekday names, day numbers and
 * counters, and an optional panel of multi-day events under the header. notifyDataSetChanged loads
 * the week, splits its entries into per-day lists and sets the hidden night hours; onDraw then
 * computes column borders and event coordinates once per data set and paints the layers in a fixed
 * order. Vertical placement is shared state: zoom sets mHourHeight, scrolling sets mOffsetY, and
 * both combine with hiddenHours and the fixed header height in the time/position conversion
 * helpers. Scale and gesture detectors turn touches into zoom, scroll, fling, tap and long-press
 * handling, which reaches the host through CalendarClickAdapter callbacks. Zoom and scroll offset
 * are stored in preferences under orientation-dependent keys, and a preference listener reapplies
 * them and other settings when they change.
 */
package guru.gnom_dev.ui.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Until notifyDataSetChanged has run, wrappersArray is null and onDraw paints only the background
 * and the column area before returning; the tap and hit-test paths also return early or return
 * empty results in that state.
 */
@SuppressWarnings("ConstantConditions")
public class CalendarWeekWidget extends View
{
	/**
	 * Preference key for whether the multi-day panel is capped at
	 * MULTIPLE_DAYS_EVENTS_ALWAYS_SHOW_LINES lines; a tap left of the first column flips it, and
	 * the preference listener reads it back.
	 */
	private static final String IS_MULTIDAYS_PANEL_COLLAPSED = "CalendarWeekWidget.IS_MULTIDAYS_PANEL_COLLAPSED";
	/**
	 * Indices into backColorSet, resolved through getBackgroundColor; only 0, 1 and 2 are valid.
	 */
	private static final int    BACK_COLOR_RULER_PAST    = 0;
	private static final int    BACK_COLOR_RULER_REGULAR = 1;
	private static final int    BACK_COLOR_WORK_TIME     = 2;
	/**
	 * Both keys are chosen in the constructor from the orientation, so portrait and landscape keep
	 * separate zoom and offset values.
	 */
	private String PREFERENCE_ZOOM;
	private String PREFERENCE_OFFSET;
	/**
	 * Lines of multi-day events shown while the panel is collapsed; above this count the panel
	 * also shows a hidden-count or collapse marker in the time column.
	 */
	private static final int MULTIPLE_DAYS_EVENTS_ALWAYS_SHOW_LINES = 3;
	/**
	 * Horizontal gap around the hour labels; it is halved in 12-hour format.
	 */
	private int mPaddingX;
	private int mPaddingY;
	/** Hour height in pixels at default scale. */
	private float mDefaultHourHeight;
	/** Hour height in pixels at current scale. */
	private float mHourHeight;
	/**
	 * Width of each colour strip drawn on the right edge of a booking that has more than one
	 * colour.
	 */
	private int   mMinEventWidth;
	private int   mSameTimeEventGap;
	private int   mEventPadding;
	private float mPanelElevation;
	private int   mPaddingDay;
	/**
	 * Height of the day header; it is also the top edge of the multi-day panel and the baseline
	 * added to multi-day event coordinates.
	 */
	private float mDayRullerHeight;
	private int   mSeparatorHeight;

	/**
	 * Stroke width of the current-time line; the bulb radius below sizes the dot drawn at its left
	 * end.
	 */
	private int mCurrentTimeHeight;
	private int mCurrentTimeBulbRadius;
	private int mTextSize;
	private int mTextColor;
	private int mTimeTextSize;
	private Typeface dateBoldTypeFace;
	private Typeface dateTypeFace;
	/**
	 * Shared by all event text; drawEvent switches its colour between normal and blinking states
	 * before each label is drawn.
	 */
	final private TextPaint mEventTextPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	final private Paint     mTimeTextPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
	final private Paint     mDateTextPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
	final private Paint     mMonthTextPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	final private Paint     mWeekTextPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	final private Paint     mMultidayCountPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Text metrics measured once in onCreate and used to position labels in the header.
	 */
	private       int       mDateTextHeight    = 0;
	private       int       mDateTextWidth     = 0;
	private       int       mMonthTextHeight   = 0;
	private       int       mWeekTextHeight    = 0;
	/**
	 * Width and height of a sample hour label; the width fixes the time column and the first
	 * column border, the height centres labels on their hour lines.
	 */
	private       float     mTimeTextWidth;
	private       float     mTimeTextHeight;
	private       int       mDayTextSize;
	private       int       mWeekTextSize;
	private       int       mMultidaysCounterTextSize;
	private       int       mSeparatorColor;
	private       int       mTimeSeparatorColor;
	private       int       mBackgroundColor;
	private       int       mCurrentTimeColor;
	final private Paint     mSeparatorPaint      = new Paint();
	private final Paint mTimeSeparatorPaint = new Paint();
	private final Paint mCurrentTimePaint   = new Paint();
	final private Paint     mEventBackgroundPaint = new Paint();
	/**
	 * Scratch rectangle reused for text-bounds measurements.
	 */
	final private Rect      mRect                 = new Rect();
	/**
	 * Fling animation; onFling starts it and computeScroll reads it on each frame to move
	 * mOffsetY.
	 */
	private OverScroller mScroller;
	private GestureDetectorCompat    mGestureDetector;
	private ScaleGestureDetector      mScaleDetector;
	/**
	 * Set by notifyDataSetChanged; mWeekDays holds the seven day entities whose ticks are the day
	 * starts used for column lookup and placement.
	 */
	private DateSynchEntity currentWeekStartDate;
	private int weekNumber;
	private List<DateSynchEntity> mWeekDays;

	/**
	 * Events of each day of the week.
	 */
	private List<EventWrapper>[] wrappersArray = null;
	/**
	 * Vertical scroll added to every content position; scrollToOffset keeps it between the
	 * scrollable height minus the content height and 0, so it is zero or negative.
	 */
	private            float         mOffsetY;
	/**
	 * Upper zoom bound; the lower bound is computed in zoomTo so the shown hours fill the
	 * scrollable area.
	 */
	private            float         mMaxZoomLevel    = 5f;
	private            float         mZoomLevel       = 1f;
	/**
	 * X coordinates of the day column borders.
	 */
	private            float[]       verticalLines;

	/**
	 * Screen location of the widget at the last down touch.
	 */
	private final int[] locationOnLastDownTouch = new int[2];

	/**
	 * Reads dimensions and theme colours and sets up paints; the hour height starts as the default
	 * height scaled by the stored zoom, for example 60 px at zoom 0.5 giving 30 px per hour.
	 */
	private void onCreate(@NonNull Context context)
	{
		// The detectors are fed from onTouchEvent; the scroller is driven by onFling and
		// computeScroll.
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
		mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
		mScroller = new OverScroller(context);

		Resources resources = getResources();
		mPaddingDay = resources.getDimensionPixelSize(R.dimen.calendar_day_padding);
		// The horizontal padding is divided by 2 when the device uses 12-hour time.
		mPaddingX = resources.getDimensionPixelSize(R.dimen.calendar_offset_horizontal_week) / (DateUtils.is24HoursFormat() ? 1 : 2);
		mPaddingY = resources.getDimensionPixelSize(R.dimen.calendar_offset_vertical_top);
		mPanelElevation = resources.getDimensionPixelSize(R.dimen.cardview_default_elevation);
		fewDaysEventHeight = resources.getDimensionPixelSize(R.dimen.calendar_fewdays_height);

		mZoomLevel = ExtendedPreferences.getFloat(PREFERENCE_ZOOM, 0.5f);
		mHourHeight = mDefaultHourHeight = resources.getDimensionPixelSize(R.dimen.calendar_hour_height);
		mHourHeight *= mZoomLevel;
		mDayRullerHeight = resources.getDimensionPixelSize(R.dimen.calendar_day_ruler_height);
		mSeparatorHeight = resources.getDimensionPixelSize(R.dimen.calendar_separator_height);
		mMinEventWidth = resources.getDimensionPixelSize(R.dimen.calendar_event_min_width);
		mCurrentTimeHeight = resources.getDimensionPixelSize(R.dimen.calendar_current_time_height);
		mCurrentTimeBulbRadius = resources.getDimensionPixelSize(R.dimen.calendar_current_time_bulb_radius);
		mTimeTextSize = resources.getDimensionPixelSize(R.dimen.calendar_time_text_size);
		mDayTextSize = resources.getDimensionPixelSize(R.dimen.calendar_day_text_size);
		mWeekTextSize = resources.getDimensionPixelSize(R.dimen.calendar_week_text_size);
		mMultidaysCounterTextSize = resources.getDimensionPixelSize(R.dimen.calendar_fewdays_counter_size);
		mSeparatorColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_separator));
		mTimeSeparatorColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_time_separator));
		mBackgroundColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_background_main));
		mCurrentTimeColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_current_time));
		int dateColor = ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day));
		mEventPadding = resources.getDimensionPixelSize(R.dimen.calendar_event_padding);
		mSameTimeEventGap = resources.getDimensionPixelSize(R.dimen.calendar_event_sametime_gap);

		mTimeTextPaint.setTextAlign(Paint.Align.RIGHT);
		mTimeTextPaint.setTextSize(mTimeTextSize);
		mTimeTextPaint.setColor(dateColor);
		// The hour label "23" or "10pm" is measured to size the time column and to get the label
		// height for vertical centring.
		String dt = DateUtils.is24HoursFormat() ? "23" : "10pm";
		mTimeTextPaint.getTextBounds(dt, 0, dt.length(), mRect);
		mTimeTextWidth = mTimeTextPaint.measureText(dt);
		mTimeTextHeight = mRect.height();

		mDateTextPaint.setTextAlign(Paint.Align.CENTER);
		mDateTextPaint.setTextSize(mDayTextSize);
		mDateTextPaint.setColor(dateColor);
		// Only the first character of the sample is measured, so the stored date text height and
		// width are those of one digit.
		mDateTextPaint.getTextBounds("00", 0, 1, mRect);
		mDateTextHeight = mRect.height();
		mDateTextWidth = mRect.width();

		mWeekTextPaint.setTextAlign(Paint.Align.LEFT);
		mWeekTextPaint.setTextSize(mWeekTextSize);
		mWeekTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_day)));
		mWeekTextPaint.getTextBounds("0", 0, 1, mRect);
		mWeekTextHeight = mRect.height();

		mMultidayCountPaint.setTextAlign(Paint.Align.CENTER);
		mMultidayCountPaint.setTextSize(mMultidaysCounterTextSize);
		mMultidayCountPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_available)));

		mMonthTextPaint.setTextAlign(Paint.Align.RIGHT);
		mMonthTextPaint.setTextSize(mWeekTextSize);
		mMonthTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_past_day)));
		mMonthTextPaint.getTextBounds("0", 0, 1, mRect);
		// The month text shares the week text height rather than the bounds just measured.
		mMonthTextHeight = mWeekTextHeight;

		mSeparatorPaint.setStyle(Paint.Style.STROKE);
		mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
		mSeparatorPaint.setColor(mSeparatorColor);

		mTimeSeparatorPaint.setStyle(Paint.Style.STROKE);
		mTimeSeparatorPaint.setStrokeWidth(mSeparatorHeight);
		mTimeSeparatorPaint.setColor(mTimeSeparatorColor);

		mCurrentTimePaint.setStyle(Paint.Style.STROKE);
		mCurrentTimePaint.setStrokeWidth(mCurrentTimeHeight);
		mCurrentTimePaint.setColor(mCurrentTimeColor);

	}

	/**
	 * Time shift for each day of the week and hour.
	 */
	private long[][] timeShifts = new long[7][24];

	/**
	 * initialSpan and initialZoomLevel are the pinch span and zoom captured when scaling starts;
	 * every later scale step is relative to them.
	 */
	private float initialSpan;
	private float initialZoomLevel;
	/**
	 * scaling and scrolling block taps and long presses for the rest of the gesture and are
	 * cleared only on ACTION_UP or ACTION_CANCEL in onTouchEvent.
	 */
	private boolean scaling;
	private boolean scrolling;
	/**
	 * Reset by defineEventsArray so the next draw recomputes multi-day lines and per-day packing
	 * once.
	 */
	private boolean sheetLeftRightCalculated;
	/**
	 * Lazily filled cache of the three background colours, indexed by the BACK_COLOR_ constants.
	 */
	private int[] backColorSet;
	/**
	 * Offset in milliseconds from day start of the working-day start; grid lines are drawn from it
	 * and tapped times snap relative to it.
	 */
	private long timeGridStart;

	/**
	 * Finds the column whose border interval (left, right] contains x, writes its index to
	 * dayRef[0] and returns that day's start ticks; returns 0 and leaves dayRef untouched when x
	 * is in the time column, past the last border, or before borders or days exist.
	 */
	private long computeCalendarFromX(float x, @NonNull int[] dayRef)
	{
		if (verticalLines != null)
			if (mWeekDays != null)
				for (int i = 0; i < verticalLines.length - 1; i++)
				{
					if (x > verticalLines[i] && x <= verticalLines[i + 1])
					{
						dayRef[0] = i;

						return mWeekDays.get(i).getTicks();
					}
				}
		return 0;
	}

	/**
	 * initialHiddenHours is the "nightH" setting (default 6); hiddenHours is the count actually
	 * hidden, which defineHiddenHours may lower and a pull at the top may reset to 0.
	 */
	private float   initialHiddenHours = 0; // hours
	private float   hiddenHours = 0; // hours
	final private Handler mAnimationHandler = new Handler();
	/**
	 * drawCounter drives the blinking of unprocessed orders; lastAnimationChange limits its
	 * increments to one every 500 ms.
	 */
	private int drawCounter = 0;
	private long lastAnimationChange;

	private ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			scaling = true;
			// The span and zoom at gesture start are the baseline for proportional zoom.
			initialSpan = detector.getCurrentSpan();
			initialZoomLevel = mZoomLevel;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Zoom follows the span ratio from the start of the gesture: a 200 px span at zoom 1
			// that grows to 300 px gives zoom 1.5.
			float newZoom = detector.getCurrentSpan() / initialSpan * initialZoomLevel;
			// The time under the pinch focus is read before zooming, then the view is scrolled so
			// that this time stays at the same focus y after the hour height changes.
			long timeAtFocus = computeTimeByScreenPosition(detector.getFocusY());
			zoomTo(newZoom, true);
			scrollToOffset(computeScrollPositionByTime(timeAtFocus) - detector.getFocusY(), true);
			return false;
		}
	};

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// A new touch stops any running fling; the screen location is recorded so onLongPress
			// can detect that the widget itself moved.
			mScroller.forceFinished(true);
			getLocationOnScreen(locationOnLastDownTouch);
			return true;
		}

		// Time of the previous scroll event that found the view pinned at the top; Long.MAX_VALUE
		// means the last event was not pinned.
		private long lastScrollToStart = Long.MAX_VALUE;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
		{
			scrolling = true;
			// mOffsetY stores the negated offset, so the new offset is dy minus mOffsetY: with
			// mOffsetY -100 and dy 10 the new offset is 110 and mOffsetY becomes -110.
			float newY = dy - mOffsetY;
			float oldY = mOffsetY;
			scrollToOffset(newY, true);
			// With night hours hidden and the view pinned at the top both before and after this
			// event, a pinned event more than 300 ms after the previous pinned one reveals them:
			// pinned events at 0, 100 and 500 ms reveal at the third, because the first only arms
			// the timer from Long.MAX_VALUE.
			if (hiddenHours > 0)
				if ((Math.abs(mOffsetY) < 1E-3) && (Math.abs(oldY) < 1E-3))
				{
					long newTime = System.currentTimeMillis();
					if (newTime - lastScrollToStart > 300)
					{
						int hours = (int) hiddenHours;
						hiddenHours = 0;
						// Clearing hiddenHours shifts every position down, so scrolling to the
						// former first visible hour keeps the same content at the top.
						scrollToTimeMillis(hours * 3600000L, true);
						invalidate();
					}
					lastScrollToStart = newTime;
				}
				else
					lastScrollToStart = Long.MAX_VALUE;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
		{
			mScroller.forceFinished(true);
			// The scroller's Y range mirrors mOffsetY, from the scrollable height minus the
			// content height (negative) up to 0, and computeScroll feeds the current value back
			// through scrollToOffset.
			mScroller.fling(0, (int) mOffsetY, 0, (int) vY, 0, 0, (int) (getSсrollableHeight() - getWidgetHeight()), 0);
			ViewCompat.postInvalidateOnAnimation(CalendarWeekWidget.this);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// A tap that ended a pinch or a scroll is ignored.
			if (!(scaling || scrolling))
			{
				int[] dayRef = new int[1];
				long date = computeCalendarFromX(e.getX(), dayRef);

				// A tap anywhere inside a column reports that day and stores its day id in
				// preferences.
				if ((mOnCalendarClickListener != null) && (date != 0))
				{
					mOnCalendarClickListener.onChangeDate(date);
					ExtendedPreferences.setInt("CALENDAR_DATE_CHANGED", DateUtils.getDayId(date));
					performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}

				// In portrait a tap in the day header also stores the day view as the calendar
				// view type.
				if (e.getY() <= mDayRullerHeight)
				{
					if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
					{
						if ((mOnCalendarClickListener != null) && (date != 0))
						{
							mOnCalendarClickListener.onChangeDate(date);
							DeviceBasedPreferences.setInt("CalendarViewType", MainActivity.CALENDAR_VIEW_DAY);
							performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
					}
				}
				else if ((fewDaysEventsLinesListSize > 0) && (e.getY() <= getFixedHeaderHeight()))
				{
					// Tap in the multi-day panel: left of the first column with more than three
					// lines it toggles the collapsed preference, and the change reaches the view
					// through the preference listener; y is made relative to the panel because
					// multi-day coordinates are stored relative to its top.
					if ((e.getX() < verticalLines[0]) && (fewDaysEventsLinesListSize > MULTIPLE_DAYS_EVENTS_ALWAYS_SHOW_LINES))
					{
						ExtendedPreferences.setBool(IS_MULTIDAYS_PANEL_COLLAPSED, !isMultiDaysPanelCollapsed);
					}

					ArrayList<BookingSynchEntity> targetEntities = getTargetMultiDaysBookingEntities(e.getX(), e.getY() - mDayRullerHeight);


					if ((mOnCalendarClickListener != null) && (date != 0))
						if (targetEntities.size() > 0)
							mOnCalendarClickListener.onOpenBookingClick(targetEntities.get(0));
				}
				else
				{
					// Tap in the time grid: with no booking under the finger a new booking is
					// requested at the grid slot, with one booking it is opened, and with several
					// overlapping ones nothing is done.
					ArrayList<BookingSynchEntity> targetEntities = getTargetBookingEntities(e.getX(), e.getY(), false);
					long dayTime = computeTimeByScreenPosition(e.getY());
					// dayTime is clamped to 0 to 24 hours, so the hour index wraps with % 24 and a
					// tap at the very bottom reads the shift of hour 0.
					long shiftTime = timeShifts[dayRef[0]][(int)(dayTime / 3600000L) % 24];

					if ((mOnCalendarClickListener != null) && (date != 0))
						if (targetEntities.size() == 0)
						{
							// The tapped time snaps down to the grid: with a 09:00 grid start and
							// 30-minute cells, 10:40 gives 6,000,000 / 1,800,000 = 3 cells, so
							// 10:30; at 08:40 the difference -1,200,000 truncates to 0 and the -1
							// correction gives 08:30. The day start and clock-change shift are
							// added, and the end adds mProcessDuration.
							long duration = timeGridSize * 60000L;

							mOnCalendarClickListener.onCreateBookingClick(date +
										(((dayTime - timeGridStart) / duration) + ((dayTime - timeGridStart) < 0 ? -1 : 0)) * duration + timeGridStart + shiftTime, //time
									date + (((dayTime - timeGridStart) / duration) + ((dayTime - timeGridStart) < 0 ? -1 : 0)) * duration + timeGridStart + shiftTime + mProcessDuration, //endTime
									ChildAccountEntity.getSelectedFirstEmployee());
						}
						else
							if (targetEntities.size() == 1)
								mOnCalendarClickListener.onOpenBookingClick(targetEntities.get(0));
				}
				return true;
			}
			else
				return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			// Long presses after a pinch or scroll, or after the widget moved more than 50 px
			// vertically on screen since the down touch, are ignored.
			if (scaling || scrolling) return;
			int[] location = new int[2];
			getLocationOnScreen(location);
			if (Math.abs(location[1] - locationOnLastDownTouch[1]) > 50) return;
			int[] dayRef = new int[1];
			long dayStart = computeCalendarFromX(e.getX(), dayRef);
			// In the header area the context menu gets no bookings and the day start, which is 0
			// when the press is outside the columns.
			if (getFixedHeaderHeight() > e.getY())
			{
				if (mOnCalendarClickListener != null)
					mOnCalendarClickListener.onContextMenuClick(CalendarWeekWidget.this, null, dayStart, 0);
			}
			else
			{
				ArrayList<BookingSynchEntity> targetEntities = getTargetBookingEntities(e.getX(), e.getY(), false);
				long dayTime = computeTimeByScreenPosition(e.getY());
				long shiftTime = timeShifts[dayRef[0]][(int)(dayTime / 3600000L) % 24];

				if (mOnCalendarClickListener != null)
				{
					long duration = timeGridSize * 60000L;
					// Same grid snapping as a tap; the list of bookings under the finger may be
					// empty.
					long date = dayStart +
							(((dayTime - timeGridStart) / duration) + ((dayTime - timeGridStart) < 0 ? -1 : 0)) * duration + timeGridStart +
							shiftTime;

					mOnCalendarClickListener.onContextMenuClick(CalendarWeekWidget.this, targetEntities, date, 0);
				}
			}

		}

		// Collects the editable, displayed bookings of the column under x whose drawn rectangle
		// contains the point; empty when layout or data is missing or x lies in the time column.
		@NonNull
		private ArrayList<BookingSynchEntity> getTargetBookingEntities(float x, float y, boolean stopOnFirstEntity)
		{
			ArrayList<BookingSynchEntity> result = new ArrayList<>();
			if (verticalLines != null)
				if (wrappersArray == null) return result;

				else if (x < (mPaddingX + mTimeTextWidth)) return result;

					else
					{
						int dayNumber = -1;
						// Column borders are matched as (left, right], the same rule as
						// computeCalendarFromX.
						for (int j = 0; j < verticalLines.length - 1; j++)
							if ((x > verticalLines[j]) && (x <= verticalLines[j + 1]))
								dayNumber = j;

						if (dayNumber == -1) return result;
						else defineListOfEventsByXY(x, y, stopOnFirstEntity, result, wrappersArray[dayNumber]);

					}
			return result;
		}

		@NonNull
		private ArrayList<BookingSynchEntity> getTargetMultiDaysBookingEntities(float x, float y)
		{
			// Only the first multi-day event hit is returned.
			ArrayList<BookingSynchEntity> result = new ArrayList<>();
			if (verticalLines != null)
				if (wrappersArray == null) return result;
				else
					defineListOfEventsByXY(x, y, true, result, fewDaysEventsList);

			return result;
		}

		// Tests the rectangles stored by the last draw: left and right from column packing, top
		// and bottom from drawEvent or the multi-day packing. Walking the list backwards returns
		// later entries, which are painted on top, first.
		private void defineListOfEventsByXY(float x, float y, boolean stopOnFirstEntity, @NonNull ArrayList<BookingSynchEntity> result, @NonNull List<EventWrapper> list)
		{


			for (int i = list.size() - 1; i >= 0; i--)
			{
				EventWrapper eventWrapper = list.get(i);
				BookingSynchEntity be = eventWrapper.getEvent();

				float top = eventWrapper.getTop();
				// The bottom is extended by the same minimum height used in drawing so small
				// bookings stay tappable.
				float bottom = checkEventMinHeight(be, top, eventWrapper.getBottom());

				// Working periods fail isEventEditable because their id is empty, so they never
				// count as hits.
				if (shouldDisplayBookingEntity(be, DateUtils.getDayStart(System.currentTimeMillis())) && (y >= top) && (y <= bottom))
					if (isEventEditable(be))
						if ((x >= eventWrapper.getLeft()) && (x <= eventWrapper.getRight()))
						{
							result.add(be);
							if (stopOnFirstEntity) return;
						}
			}
		}
	};

	/**
	 * Cached header height; 0 means getFixedHeaderHeight recomputes it, so it is reset whenever
	 * multi-day lines or the collapsed flag change.
	 */
	private float fixedHeaderHeight;

	public CalendarWeekWidget(Context context)
	{
		this(context, null);
	}

	public CalendarWeekWidget(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CalendarWeekWidget(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		onCreate(context);
		// Portrait uses the day-widget keys and landscape the week-widget keys for zoom and
		// offset.
		PREFERENCE_ZOOM = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
							  "CalendarDayWidget_ZoomLevel" :
							  "CalendarWeekWidget_ZoomLevel";
		PREFERENCE_OFFSET = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
								"CalendarDayWidget_TimeOffset" :
								"CalendarWeekWidget_TimeOffset";
	}

	/**
	 * Height of the whole scrollable content: for 30 px hours, 18 shown hours and 10 px padding it
	 * is 30 * 18 + 20 = 560 px.
	 */
	private float getWidgetHeight()
	{
		return mHourHeight * getShownHours() + mPaddingY * 2;
	}

	/**
	 * Visible height below the fixed header, the area that scrolls.
	 */
	private float getSсrollableHeight()
	{
		return getHeight() - getFixedHeaderHeight();
	}

	public float getShownHours()
	{
		return 24f - getHiddenHours();
	}

	public float getHiddenHours()
	{
		return hiddenHours;
	}

	/**
	 * Event text size comes from the text-size setting, so it is reapplied whenever setPreferences
	 * runs.
	 */
	private void defineEventProps()
	{
		mTextSize = getResources().getDimensionPixelSize(getCalendarTextSize());
		mTextColor = ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_text_event));
		mEventTextPaint.setStyle(Paint.Style.FILL);
		mEventTextPaint.setColor(mTextColor);
		mEventTextPaint.setTextSize(mTextSize);
	}

	public static int getCalendarTextSize()
	{
		int newSize;

		// The setting maps -1 to the base size, 1 to 3 to sizes S2 to S4, and 0 or any other value
		// to S1.
		switch (DeviceBasedPreferences.getInt("interface_eventtext_size_w", 0))
		{
			case -1:
				newSize = R.dimen.calendar_text_size;
				break;
			case 1:
				newSize = R.dimen.calendar_text_size_S2;
				break;
			case 2:
				newSize = R.dimen.calendar_text_size_S3;
				break;
			case 3:
				newSize = R.dimen.calendar_text_size_S4;
				break;
			default: newSize = R.dimen.calendar_text_size_S1;
		}
		return newSize;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The listener must be registered before settings are read so later changes are seen;
		// settings load here, not in the constructor.
		ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onSharedPreferenceChangeListener);
		setPreferences();
	}

	/**
	 * Reads display flags and grid settings; the meetings counter needs both the business and the
	 * schedule permission, and a colour value of -1 means no special colour.
	 */
	private void setPreferences()
	{
		defineEventProps();
		showSchedule = PaymentLogic.canUseSchedule(null);
		showMeetingsCounter = PaymentLogic.canUseBusiness(null) && showSchedule;
		hideZeroCounter = SettingsServices.getBool("hide_0_counter", false);
		specialColorForDone = SettingsServices.getInt("color_done", -1);
		specialColorForCancel = SettingsServices.getInt("color_cancel", -1);
		initialHiddenHours = SettingsServices.getInt("nightH", 6);
		isMultiDaysPanelCollapsed = ExtendedPreferences.getBool(IS_MULTIDAYS_PANEL_COLLAPSED, true);
		timeGridSize = SettingsServices.getInt("cal_grid_size", 60);
		// The difference from today's start turns the working-day start returned by
		// ScheduleSettings into a millisecond offset within a day.
		timeGridStart = ScheduleSettings.getInstance(ChildAccountEntity.getSelectedFirstEmployee()).getWorkingWeekDayStart(7) - DateUtils.getTodayStart();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Besides unregistering, the per-day lists are cleared and dropped, so later draws stop
		// after the background until notifyDataSetChanged runs again.
		ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onSharedPreferenceChangeListener);
		mScaleListener = null;
		mGestureListener = null;
		if (wrappersArray != null)
		{
			for (int i = 0; i < wrappersArray.length; i++)
				wrappersArray[i].clear();
			wrappersArray = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Zoom and offset are reapplied because both clamps depend on the view height; zoom comes
		// first since the offset clamp uses the new hour height.
		zoomTo(ExtendedPreferences.getFloat(PREFERENCE_ZOOM, 0.5f), false);
		scrollToOffset(computeDefaultScroll(), false);
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas)
	{
		super.onDraw(canvas);

		// The whole view is cleared with the background colour, then the area from the first
		// column border rightwards is filled with the separator colour.
		mEventBackgroundPaint.setColor(mBackgroundColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mEventBackgroundPaint);

		// Column borders must exist before anything else reads verticalLines, including the early
		// return path and touch handling after this draw.
		defineVerticalLines();

		mEventBackgroundPaint.setColor(mSeparatorColor);
		canvas.drawRect(verticalLines[0], 0, getWidth(), getHeight(), mEventBackgroundPaint);

		if (wrappersArray == null) return;

		defineEventsCoordinates();

		long now = System.currentTimeMillis();
		long todayStart = DateUtils.getDayStart(now);
		float todayX = -1;
		float todayRight = -1;
		float todayY = -1;

		// The current-time marker is placed only when now falls inside this week; the loop ends on
		// the last day whose start is not after now, which is today's column.
		if ((mWeekDays.get(0).getTicks() <= now) && (now < mWeekDays.get(6).getTicks() + 86400000L))
		{
			int[] hourMinute = DateUtils.getHourAndMinute(now);
			todayY = computeScreenPositionByTime(hourMinute[0] * 3600000L + hourMinute[1] * 60000L);
			for (int i = 0; i < mWeekDays.size(); i++)
				if (mWeekDays.get(i).getTicks() <= now)
				{
					todayX = verticalLines[i];
					todayRight = verticalLines[i + 1];
				}
		}

		// Counts days before today: 2 when today is the third day, 7 when the whole week is past,
		// 0 for a future week.
		int daysOld = 0;
		for (int i = 0; (i < 7) && (mWeekDays.get(i).getTicks() < todayStart); i++)
			daysOld++;

		// Layer order matters: available time sits under the grid lines, bookings over them, the
		// multi-day panel and day header over the scrolled content, and multi-day events on top of
		// the panel.
		drawAvailableTime(canvas, todayY, todayStart, daysOld);

		drawTimeScale(canvas);

		drawBookings(canvas, todayStart);

		drawMultipleDaysEventsPanel(canvas);

		drawCurrentTime(canvas, todayY, todayX, todayRight);

		drawDaysRuler(canvas, todayStart, daysOld);

		drawVerticalLines(canvas);

		drawMultipleDaysEvents(canvas);

		// Schedules the next blink frame when the week has unprocessed orders.
		makeAnimation();
	}

	/**
	 * Fills the panel from just below the day header to the fixed header bottom and draws its
	 * bottom separator; nothing is drawn when there are no multi-day lines.
	 */
	private void drawMultipleDaysEventsPanel(Canvas canvas)
	{
		if (fewDaysEventsLinesListSize == 0) return;
		mEventBackgroundPaint.setColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_booking)));
		canvas.drawRect(0, mDayRullerHeight + 1, getWidth(), getFixedHeaderHeight() - 1, mEventBackgroundPaint);
		canvas.drawLine(0, getFixedHeaderHeight() - 1, getWidth(), getFixedHeaderHeight() - 1, mSeparatorPaint);

		if (fewDaysEventsLinesListSize > MULTIPLE_DAYS_EVENTS_ALWAYS_SHOW_LINES)
		{
			// With more lines than the cap, the time column shows the number of hidden events
			// while collapsed, for example "(+4)" when 10 of 10 events leave 6 drawn, or "^" while
			// expanded.
			float y = mDayRullerHeight + fewDaysEventHeight * MULTIPLE_DAYS_EVENTS_ALWAYS_SHOW_LINES / 2;
			if (isMultiDaysPanelCollapsed)
				canvas.drawText("(+" + ("" + (fewDaysEventsList.size() - getFewDaysEventsToDraw().size())) + ")", verticalLines[0] / 2, y, mMultidayCountPaint);
			else
				canvas.drawText("^", verticalLines[0] / 2, y + mWeekTextHeight + 3, mMultidayCountPaint);
		}
	}

	private void drawMultipleDaysEvents(Canvas canvas)
	{
		for (EventWrapper eventWrapper : getFewDaysEventsToDraw())
			drawMultipleDaysEvent(canvas, eventWrapper);
	}

	/**
	 * Keeps the multi-day events whose bottom, measured from the panel top, lies above the panel
	 * height, so lines cut off by the collapsed panel are neither drawn nor counted as shown.
	 */
	@NonNull
	private List<EventWrapper> getFewDaysEventsToDraw()
	{
		List<EventWrapper> result = new ArrayList<>();
		if (fewDaysEventsLinesListSize == 0) return result;

		float yEnd = getFixedHeaderHeight() - mDayRullerHeight;

		for (EventWrapper eventWrapper : fewDaysEventsList)
			if (eventWrapper.getBottom() < yEnd)
				result.add(eventWrapper);
		return result;
	}

	/**
	 * Draws the header row: the week number over the time column, then per day a past or regular
	 * background, optional meetings counter, weekday name, optional badge, today marker and day
	 * number, and finally a shadow under the row.
	 */
	private void drawDaysRuler(Canvas canvas, long todayStart, int daysOld)
	{
		int cut;
		float y;
		float dayWidth = verticalLines[1] - verticalLines[0];

		Context context = getContext();

		mEventBackgroundPaint.setColor(getBackgroundColor(BACK_COLOR_RULER_REGULAR));
		canvas.drawRect(0, 0, getWidth(), mDayRullerHeight, mEventBackgroundPaint);

		mWeekTextPaint.setTextAlign(Paint.Align.CENTER);
		mWeekTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_text_past_day)));
		canvas.drawText("" + weekNumber, verticalLines[0] / 2, mDayRullerHeight / 2, mWeekTextPaint);
		for (int i = 0; i < 7; i++)
		{
			// Days before today get the past background colour.
			int color = getBackgroundColor((daysOld <= i) ? BACK_COLOR_RULER_REGULAR : BACK_COLOR_RULER_PAST);
			DateSynchEntity dateEntity = mWeekDays.get(i);

			mEventBackgroundPaint.setColor(color);
			canvas.drawRect(verticalLines[i], 0, verticalLines[i] + dayWidth, mDayRullerHeight, mEventBackgroundPaint);

			// The counter needs the counter permission and either a non-zero count or the
			// zero-count setting off.
			boolean showCounter = showMeetingsCounter && ((dateEntity.getEventsCount() > 0) || !hideZeroCounter);

			float startOfDay = verticalLines[i] + dayWidth / 2;
			float prefix = 0;
			if (showCounter)
			{
				mWeekTextPaint.setTextAlign(Paint.Align.LEFT);
				mWeekTextPaint.setColor(ContextCompat.getColor(context, (i < daysOld) ?
																			GUIUtils.getThemeColor(context, R.attr.calendar_text_past_day) :
																			dateEntity.hasAvailablePeriods() ?
																					GUIUtils.getThemeColor(context, R.attr.calendar_day_active_background1) :
																					GUIUtils.getThemeColor(context, R.attr.calendar_text_unavailable)));

				String counterText = getAppointmentsCountText(dateEntity);
				// The counter sits right of the column centre and the weekday name is shifted left
				// by half the text height to make room for it.
				canvas.drawText(counterText, startOfDay + mWeekTextHeight, mPaddingDay + mWeekTextHeight * 3f / 2f, mWeekTextPaint);
				prefix = -mWeekTextHeight / 2;
			}

			mWeekTextPaint.setTextAlign(Paint.Align.CENTER);
			mWeekTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_week_day)));
			canvas.drawText(DateUtils.getWeekDayShortName(dateEntity.getWeekDay()).toUpperCase(), startOfDay + prefix, mPaddingDay + mWeekTextHeight * 3f / 2f, mWeekTextPaint);
			// Baseline of the day number row, below the weekday name.
			y = mPaddingDay * 4 + mWeekTextHeight + mDateTextHeight * 3f / 2f;

			String tag = dateEntity.getBadge();
			float xOffset = 0;
			if (!TextUtils.isEmpty(tag))
			{
				mWeekTextPaint.setTextAlign(Paint.Align.RIGHT);
				mWeekTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.calendar_tag_text)));

				// A badge is drawn right-aligned just left of the centre, and xOffset moves the
				// day number and today marker right by half the text height plus a separator.
				canvas.drawText(tag, verticalLines[i] + dayWidth / 2 - mWeekTextHeight / 2, mPaddingDay + y - mWeekTextHeight / 2, mWeekTextPaint);
				xOffset = mWeekTextHeight / 2 + mSeparatorHeight;
			}


			// Only the column whose start equals today's start gets the marker drawable behind its
			// day number.
			if (dateEntity.getTicks() == todayStart)
			{
				cut = mPaddingDay * 4;
				Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.calendar_day_marker_today);
				int markerLeft = (int) ((int) (verticalLines[i] + mPaddingDay * 2) + xOffset);
				background.setBounds(markerLeft, mPaddingDay * 4 + mWeekTextHeight,
									 (int) (markerLeft + dayWidth - cut), (int) mDayRullerHeight - mPaddingDay);
				background.draw(canvas);
			}

			mDateTextPaint.setColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, dateEntity.isWorking ? R.attr.calendar_text_day : R.attr.calendar_text_unavailable)));
			// The last two decimal digits of the day entity's id are drawn as the day number;
			// non-working days use the unavailable text colour.
			canvas.drawText(Integer.toString(dateEntity.id % 100), verticalLines[i] + dayWidth / 2 + xOffset, y, mDateTextPaint);

		}
		// The shadow below the header is as tall as the card elevation dimension.
		Drawable shadow = ContextCompat.getDrawable(getContext(), R.drawable.calendar_employee_header_shadow);
		shadow.setBounds(0, (int) mDayRullerHeight, getWidth(), (int) (mDayRullerHeight + mPanelElevation));
		shadow.draw(canvas);

	}

	private int getBackgroundColor(int number)
	{
		// The three theme colours are resolved once on first use and kept for the view's lifetime.
		if (backColorSet == null)
			backColorSet = new int[]{
					ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_past_background)),
					ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_day_ruler_background)),
					ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_working_time))};
		return backColorSet[number];
	}

	private int fetchColorFromSample(int smpId)
	{
		View sample = ((ViewGroup) getParent()).findViewById(smpId);
		if (sample != null)
			return ((ColorDrawable) sample.getBackground()).getColor();
		else
			return 0;
	}

	private String getAppointmentsCountText(DateSynchEntity dateEntity)
	{
		// Empty when the counter is disabled.
		return (showMeetingsCounter) ? ("" + dateEntity.getEventsCount()) : "";
	}

	private void drawCurrentTime(Canvas canvas, float todayY, float todayX, float todayRight)
	{
		// todayY stays -1 outside the current week, so no marker is drawn then.
		if (todayY > -1)
		{
			// The same paint draws the line as a stroke and the bulb at the left border as a fill,
			// so the style is switched between the two calls.
			mCurrentTimePaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(todayX, todayY, todayRight, todayY, mCurrentTimePaint);
			mCurrentTimePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(todayX, todayY, mCurrentTimeBulbRadius, mCurrentTimePaint);
		}
	}

	private void drawVerticalLines(@NonNull Canvas canvas)
	{
		// All eight borders run from below the day number row to the bottom of the view.
		for (int i = 0; i < 8; i++)
		{
			float x = verticalLines[i];
			float top = mPaddingDay * 4 + mWeekTextHeight + mDateTextHeight * 3f / 2f;

			float bottom = getHeight();
			canvas.drawLine(x, top, x, bottom, mSeparatorPaint);
		}
	}


	/**
	 * Hour ticks run from scaleLeftX1, midway between the label edge and the first border, to that
	 * border; full-width grid lines repeat every timeGridSize minutes from timeGridStart both
	 * ways, so a 09:00 start with 45-minute cells draws 09:00, 09:45 and so on, plus 08:15, 07:30
	 * and down to 0.
	 */
	private void drawTimeScale(@NonNull Canvas canvas)
	{
		float scaleLeftX0 = verticalLines[0];
		float scaleRightX0 = getWidth();
		float scaleLeftX1 = (mPaddingX + mTimeTextWidth + scaleLeftX0) / 2;

		// The label array has 24 entries, so loops run to hour 24 in steps of an hour or a
		// fraction of one.
		int hoursOnGrid = timeStrings.length;
		for (int i = (int) getHiddenHours(); i < hoursOnGrid; i++)
		{
			float y = computeScreenPositionByTime(i * 3600000L); // hour scale lines

			canvas.drawLine(scaleLeftX1, y, scaleLeftX0, y, mSeparatorPaint);
		}

		long yShift = timeGridStart;

		while (yShift < hoursOnGrid * 3600000L)
		{
			float y = computeScreenPositionByTime(yShift);

			canvas.drawLine(scaleLeftX0, y, scaleRightX0, y, mSeparatorPaint);
			yShift = yShift + timeGridSize * 60000L;
		}

		yShift = timeGridStart - timeGridSize * 60000L;

		while (yShift >= 0)
		{
			float y = computeScreenPositionByTime(yShift);

			canvas.drawLine(scaleLeftX0, y, scaleRightX0, y, mSeparatorPaint);
			yShift = yShift - timeGridSize * 60000L;
		}

		final int halfHour = 2;
		// Half-hour ticks appear above zoom 0.53; above zoom 1 the finer ticks split each hour
		// into 4 parts, or 6 parts above 1.6.
		if (mZoomLevel > 0.53)
			for (int i = (int) getHiddenHours() * halfHour; i < hoursOnGrid * halfHour; i++)
			{
				if (i % 2 == 1)
				{
					float y = computeScreenPositionByTime(i * (3600000L / halfHour)); // half hour scale lines

					canvas.drawLine(scaleLeftX1, y, scaleLeftX0, y, mTimeSeparatorPaint);
				}
			}


		if (mZoomLevel > 1f)
		{
			int gc; // granularity coefficient - parts of an hour on the scale

			if (mZoomLevel > 1.6)
				gc = 6;
			else
				gc = 4;

			for (int i = (int) getHiddenHours() * gc; i < hoursOnGrid * gc; i++)
			{
				float y = computeScreenPositionByTime(i * 60000L * (60 / gc));

				canvas.drawLine(scaleLeftX1, y, scaleLeftX0, y, mTimeSeparatorPaint);
			}
		}

		// Labels are right-aligned at the end of the time column and centred vertically on their
		// hour line; hidden night hours get no label.
		for (int i = (int) getHiddenHours(); i < hoursOnGrid; i++)
		{
			float y = computeScreenPositionByTime(i * 3600000L);

			String text = getTimeString(i);
			canvas.drawText(text, mTimeTextWidth + mPaddingX, y + mTimeTextHeight / 2, mTimeTextPaint);
		}
	}

	private void drawBookings(Canvas canvas, long todayStart)
	{

		// Everything that is neither a working period nor a multi-day event is drawn in its day
		// column.
		for (int idx = 0; idx < wrappersArray.length; idx++) // all other events
			for (EventWrapper eventWrapper : wrappersArray[idx])
				if (!eventWrapper.isWorkingPeriod() && !eventWrapper.isFewDays())
					drawEvent(canvas, eventWrapper, -1, todayStart);
	}

	private void drawAvailableTime(Canvas canvas, float todayY, long todayStart, int daysOld)
	{
		// Working periods are drawn only when the schedule feature is on and only for today and
		// later; today's periods are passed todayY so they start at the current-time line.
		for (int idx = 0; idx < wrappersArray.length && showSchedule; idx++) // all available periods
		{
			List<EventWrapper> list = wrappersArray[idx];

			if (idx >= daysOld)
				for (EventWrapper eventWrapper : list)
					if (eventWrapper.isWorkingPeriod()) // all available periods
						drawEvent(canvas, eventWrapper, (idx == daysOld) ? todayY : -1, todayStart); // -1 for rect
		}
	}

	/**
	 * Runs once per data set: gathers multi-day events, packs them into panel lines, then packs
	 * each day's bookings into sub-columns. It needs verticalLines, which onDraw computes before
	 * calling it.
	 */
	private void defineEventsCoordinates()
	{
		if (!sheetLeftRightCalculated)
		{
			fewDaysEventsList = new ArrayList<>();

			for (int idx = 0; idx < wrappersArray.length; idx++)
				for (EventWrapper eventWrapper : wrappersArray[idx])
				{
					eventWrapper.setFewDays(eventWrapper.getEvent().isFewDaysEvent());
					if (eventWrapper.isFewDays()) fewDaysEventsList.add(eventWrapper);
				}



			// The header height depends on the number of multi-day lines, so the cache is cleared
			// before the count is recomputed.
			fixedHeaderHeight = 0;
			fewDaysEventsLinesListSize = CalendarDayWidget.defineColumnPack(fewDaysEventsList, 0, 100, false); // define number of lines


			// Panel positions are assigned only when there is at least one line.
			if (fewDaysEventsLinesListSize != 0)
				CalendarDayWidget.defineColumnPack(fewDaysEventsList, 1, fewDaysEventsLinesListSize * fewDaysEventHeight, false); // calculate height-Y
			for (int idx = 0; idx < 7; idx++)
				onSetEventsShift(idx, verticalLines[idx], verticalLines[idx + 1]);

			sheetLeftRightCalculated = true;
		}
	}

	private void defineVerticalLines()
	{
		// Borders are computed once from the width at the first draw: width 1080, density 3,
		// padding 20 and label width 40 give a first border at 83 and cells of (1080 - 3 - 83) / 7
		// = 142, ending at 1077.
		if (verticalLines == null)
		{
			float margin = getResources().getDisplayMetrics().density;
			float startMargin = margin + mPaddingX * 2 + mTimeTextWidth;
			float cellWidth = (float) ((getWidth() - margin - startMargin) / 7.);
			verticalLines = new float[8];
			verticalLines[0] = startMargin;
			for (int i = 1; i < 8; i++)
				verticalLines[i] = startMargin + i * cellWidth;
		}
	}

	/**
	 * Top and bottom are recomputed from the booking times on every draw so they follow scroll and
	 * zoom, each inset by 1 dp; endDt - 1 keeps an event that ends on the hour above that hour's
	 * line.
	 */
	private void drawEvent(Canvas canvas, @NonNull EventWrapper eventWrapper, float topY, long todayStart)
	{
		BookingSynchEntity bookingSynchEntity = eventWrapper.getEvent();

		if (shouldDisplayBookingEntity(bookingSynchEntity, todayStart))
		{
			float margin = getResources().getDisplayMetrics().density;

			eventWrapper.setTop(computeScreenPositionByTimeHandlingTimeZone(bookingSynchEntity.getStartDt()) + margin);
			eventWrapper.setBottom(computeScreenPositionByTimeHandlingTimeZone(bookingSynchEntity.endDt - 1) - margin);
			float left = eventWrapper.getLeft();
			float right = eventWrapper.getRight();
			// When topY is set, the rectangle starts no higher than the current-time line; if the
			// line is below the event, nothing is drawn.
			float top = (topY == -1) ? eventWrapper.getTop() : Math.max(topY, eventWrapper.getTop()); // topY - todayY rect for current time
			float bottom = eventWrapper.getBottom();

			if (topY > bottom) return;

			bottom = checkEventMinHeight(bookingSynchEntity, top, bottom);

			// Unprocessed orders are drawn inverted for 2 of every 6 counter steps and active
			// unprocessed ones on every other step; with a step every 500 ms that is 1 s of every
			// 3 s and a 1 s period.
			boolean inverted = ((bookingSynchEntity.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED) && (drawCounter % 6 < 2)) ||
									   ((bookingSynchEntity.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE) && (drawCounter % 2 == 0));


			drawEventBackground(canvas, bookingSynchEntity, left, right, top, bottom, inverted);

			if (inverted)
				mEventTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_main_op));
			else
				mEventTextPaint.setColor(mTextColor);

			onDrawText(eventWrapper, eventWrapper.getText(), canvas, left, top, right, bottom);
		}
	}

	/**
	 * Working periods (null id) are a plain rectangle; bookings use the rounded item drawable
	 * tinted with the first colour, shifted right by one separator width.
	 */
	private void drawEventBackground(@NonNull Canvas canvas, @NonNull BookingSynchEntity be, float left, float right, float top, float bottom, boolean inverted)
	{
		int[] colors = onGetEventColor(be);

		int colorIndex = inverted ? CalendarDayWidget.adjustAlpha(colors[0], 0.2f) : colors[0];

		if (be.id == null) // for the working time
		{
			mEventBackgroundPaint.setColor(colorIndex);

			canvas.drawRect(left, top, right, bottom, mEventBackgroundPaint);
		}
		else
		{
			left += mSeparatorHeight;
			Drawable corner = ContextCompat.getDrawable(getContext(), R.drawable.calendar_item);

			// Extra colours become right-edge strips drawn from the last colour inwards, each
			// mMinEventWidth wide while the right edge moves left by half that width: with three
			// colours and width 20 the strips cover right-20..right and right-30..right-10, and
			// the main drawable ends at right-20.
			if (colors.length > 1)
			{
				Drawable rightCorner = ContextCompat.getDrawable(getContext(), R.drawable.calendar_item_right_edge);

				for (int i = colors.length - 1; i > 0; i--)
				{
					int rightX = (int) right;
					rightCorner.setBounds(rightX - mMinEventWidth, (int) top, rightX, (int) bottom);
					rightCorner.setColorFilter(GUIUtils.getThemedColor(getContext(), colors[i]), PorterDuff.Mode.SRC_ATOP);
					rightCorner.draw(canvas);
					right -= mMinEventWidth / 2;
				}
			}

			corner.setBounds((int) left, (int) top, (int) right, (int) bottom);
			//noinspection deprecation
			corner.setColorFilter(GUIUtils.getThemedColor(getContext(), colorIndex), PorterDuff.Mode.SRC_ATOP);
			corner.draw(canvas);
		}
	}

	/**
	 * Horizontal extent comes from start and end time across the week, vertical extent from the
	 * panel packing offset by the header height.
	 */
	private void drawMultipleDaysEvent(Canvas canvas, @NonNull EventWrapper eventWrapper)
	{
		BookingSynchEntity bookingSynchEntity = eventWrapper.getEvent();

		float margin = getResources().getDisplayMetrics().density;

		eventWrapper.setLeft(computeMultipleDayX(bookingSynchEntity.getStartDt()) + margin);
		eventWrapper.setRight(computeMultipleDayX(bookingSynchEntity.endDt) - margin);
		float left = eventWrapper.getLeft();
		float right = eventWrapper.getRight();
		float top = eventWrapper.getTop() + mDayRullerHeight;
		float bottom = eventWrapper.getBottom() + mDayRullerHeight;

		int[] eventColor = onGetEventColor(bookingSynchEntity);

		mEventBackgroundPaint.setColor(eventColor[0]);
		canvas.drawRect(left, top, right, bottom, mEventBackgroundPaint);
		{
			mEventTextPaint.setColor(mTextColor);
			onDrawText(eventWrapper, bookingSynchEntity.getFullTitle(false, false), canvas, left, top, right, bottom);
		}
	}

	/**
	 * Maps a timestamp linearly across the seven columns, clamped to the first and last border; an
	 * event starting 1.5 days after the week start lands 1.5/7 of the way across.
	 */
	private float computeMultipleDayX(float time)
	{
		long weekStart = mWeekDays.get(0).getTicks();
		if (time < weekStart) return verticalLines[0];

		if (time >= weekStart + 604800000L) return verticalLines[7];

		// 6.048E08 is the number of milliseconds in a week, matching the bound checked above.
		return verticalLines[0] + ((time - weekStart) / 6.048E08F) * (verticalLines[7] - verticalLines[0]);
	}

	private float checkEventMinHeight(@NonNull BookingSynchEntity be, float top, float bottom)
	{
		// Bookings are at least 30 px tall; working periods keep their exact height.
		return (be.id == null) ? bottom : top + Math.max(30.0f, bottom - top);
	}

	/**
	 * Text is laid out once per wrapper using the width available at its first draw and reused on
	 * later draws; nothing is drawn when padding leaves no width.
	 */
	private void onDrawText(@NonNull EventWrapper eventWrapper, String text, Canvas canvas, float left, float top, float right, float bottom)
	{
		int availableWidth = (int) (right - left - mEventPadding * 2);
		if (availableWidth < 0) return;

		if (eventWrapper._staticLayout == null)
			eventWrapper._staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), mEventTextPaint, availableWidth)
												 .setAlignment(Layout.Alignment.ALIGN_NORMAL)
												 .setEllipsize(TextUtils.TruncateAt.MARQUEE)
												 .build();

		// Clipping to the event rectangle keeps long text from spilling into neighbouring events.
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		canvas.translate(left + mEventPadding, top);
		eventWrapper._staticLayout.draw(canvas);
		canvas.restore();
	}

	public void scrollToTimeMillis(long time, boolean persistOffset)
	{
		scrollToTime(time, TimeUnit.MILLISECONDS, persistOffset);
	}

	public void scrollToTime(long time, TimeUnit unit, boolean persistOffset)
	{
		// Padding and header height are subtracted so the given time of day ends up at the top of
		// the scrollable area.
		scrollToOffset(computeScrollPositionByTimeHandlingTimeZone(unit.toMillis(time)) - mPaddingY - getFixedHeaderHeight(), persistOffset);
	}

	public void scrollToOffset(float offset, boolean persist)
	{
		// offset is a positive distance scrolled; it is negated and clamped, so with 1000 px of
		// content and 700 px visible, offsets 0 to 300 give mOffsetY 0 to -300. The stored
		// preference keeps the requested value, not the clamped one.
		mOffsetY = MathUtils.clamp(-offset, getSсrollableHeight() - getWidgetHeight(), 0); // VERTICAL scroll
		if (persist) ExtendedPreferences.setFloat(PREFERENCE_OFFSET, offset);
		invalidate();
	}

	public void zoomTo(float zoomLevel, boolean persist)
	{
		// The lower bound makes the shown hours exactly fill the scrollable area: 1200 px
		// scrollable, 10 px padding, 18 hours and a 100 px default hour give (1180 / 18) / 100,
		// about 0.66.
		zoomLevel = MathUtils.clamp(zoomLevel, (getSсrollableHeight() - mPaddingY * 2) / getShownHours() / mDefaultHourHeight, mMaxZoomLevel);
		mZoomLevel = zoomLevel;
		mHourHeight = mDefaultHourHeight * zoomLevel;
		if (persist) ExtendedPreferences.setFloat(PREFERENCE_ZOOM, zoomLevel);
		invalidate();
	}

	public void setProcessDuration(long duration, TimeUnit timeUnit)
	{
		// Used as the length of a booking created by tapping an empty slot.
		mProcessDuration = timeUnit.toMillis(duration);
	}

	public void setOnCalendarClickListener(CalendarClickAdapter l)
	{
		mOnCalendarClickListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector sees every event, while the gesture detector sees only single-pointer
		// events so a pinch does not also scroll or tap.
		mScaleDetector.onTouchEvent(event);
		if (event.getPointerCount() < 2)
			mGestureDetector.onTouchEvent(event);
		// Flags are cleared only when the gesture ends, so a tap after a scroll in the same
		// gesture stays ignored.
		if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
		{
			scaling = false;
			scrolling = false;
		}
		return true;
	}

	@Override
	public void computeScroll()
	{
		super.computeScroll();
		// Each fling frame schedules the next one and persists the new offset.
		if (mScroller.computeScrollOffset())
		{
			ViewCompat.postInvalidateOnAnimation(this);
			scrollToOffset(-mScroller.getCurrY(), true);
		}
	}

	public boolean isEventEditable(BookingSynchEntity be)
	{
		// Only entries with a non-empty id count as editable, which excludes working periods.
		return (be != null) && !TextUtils.isEmpty(be.id);
	}

	/**
	 * Working periods take the whole column width; ordinary bookings of the day are packed side by
	 * side within it, and multi-day events are left to the panel.
	 */
	public void onSetEventsShift(int day, float left, float right)
	{
		List<EventWrapper> list = wrappersArray[day];
		if (list.size() == 0) return;

		ArrayList<EventWrapper> bookings = new ArrayList<>();
		for (EventWrapper eventWrapper : list)
			if (eventWrapper.isWorkingPeriod())
			{
				eventWrapper.setLeft(left);
				eventWrapper.setRight(right);
			}
			else if (!eventWrapper.isFewDays())
				bookings.add(eventWrapper);

		CalendarDayWidget.defineColumnPack(bookings, left, right, true);
	}

	public int[] onGetEventColor(BookingSynchEntity be)
	{
		// Colour priority is working time, then the warning colour for active unprocessed orders,
		// then the done and cancelled colours when set, then the booking's own colours.
		if (TextUtils.isEmpty(be.id)) // working time
			return new int[]{getBackgroundColor(BACK_COLOR_WORK_TIME)};

		if (be.getStatus() == BookingSynchEntity.STATUS_ORDER_UNPROCESSED_ACTIVE)
			return new int[]{ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.calendar_booking_warning))};

		if ((specialColorForDone != -1) && be.isDone())
			return new int[]{specialColorForDone};

		if ((specialColorForCancel != -1) && be.isCanceled())
			return new int[]{specialColorForCancel};

		return be.getDrawColors();
	}

	/**
	 * Rebuilds the week: hour labels and clock-change shifts, entries of the selected employees,
	 * the day entities, per-day lists and hidden hours; mWeekDays must be loaded before
	 * defineEventsArray, which reads day starts.
	 */
	public void notifyDataSetChanged(DateSynchEntity currentWeekStartDate)
	{
		this.currentWeekStartDate = currentWeekStartDate;
		setTimeStrings(currentWeekStartDate.getTicks());

		int employeeId = ChildAccountEntity.getSelectedFirstEmployee();
		HashMap<Integer, List<BookingSynchEntity>> weekSchedule = ScheduleSettings.getWeekSchedule(employeeId, currentWeekStartDate);
		ArrayList<EventWrapper> eventsList = new ArrayList<>();

		// Without child accounts only the first selected employee's entries are used; otherwise
		// the entries of every selected account are merged.
		if (!ChildAccountEntity.hasItems())
		{
			List<BookingSynchEntity> employeeEvents = weekSchedule.get(employeeId);
			if ((employeeEvents != null) && (employeeEvents.size() > 0))
				for (BookingSynchEntity be : employeeEvents)
					eventsList.add(new EventWrapper(be));
		}
		else
			for (int id : ChildAccountEntity.getSelectedAsArray())
			{
				List<BookingSynchEntity> employeeEvents = weekSchedule.get(id);
				if (employeeEvents != null)
					for (BookingSynchEntity be : employeeEvents)
						eventsList.add(new EventWrapper(be));
			}

		// defineEventsArray walks the list once with a day cursor, so the list must be in
		// ascending start order.
		CalendarDayWidget.sortBookings(eventsList, true);

		mWeekDays = DatesServices.getDatesByWeekIdx(currentWeekStartDate.getWeekIdx(), new int[]{ChildAccountEntity.getSelectedFirstEmployee()});
		// Missing week data is logged and the application is restarted instead of drawing.
		if ((mWeekDays == null) || (mWeekDays.size() == 0))
		{
			ErrorServices.save(new Exception(currentWeekStartDate.getWeekIdx() + ":WeekError:notifyDataSetChanged:" + ChildAccountEntity.getSelectedFirstEmployee()));
			GnomApplication.restart(getContext());
			return;
		}

		DatesServices.fillDatesEventsData(mWeekDays, false);
		weekNumber = DateUtils.getWeekNum(currentWeekStartDate.getTicks());
		defineEventsArray(eventsList);
		defineHiddenHours();
		invalidate();
	}

	// hides the night hours before the earliest booking of the week
	private void defineHiddenHours()
	{
		// Example: with the setting at 6 and the earliest single-day booking at 04:30, four hours
		// are hidden.
		float newHiddenHours = initialHiddenHours;

		for (int idx = 0; idx < wrappersArray.length; idx++)
			for (EventWrapper eventWrapper : wrappersArray[idx])
				if ((eventWrapper.getEvent().id != null) && !eventWrapper.getEvent().isFewDaysEvent())
				{
					int hour = DateUtils.getHourAndMinute(eventWrapper.getEvent().getStartDt())[0];
					if (hour < newHiddenHours)
						newHiddenHours = hour;
				}

		// The default scroll is reapplied only when the hidden count changes, because every
		// position shifts with it.
		if (newHiddenHours != hiddenHours)
		{
			hiddenHours = newHiddenHours;
			scrollToOffset(computeDefaultScroll(), false);
		}
	}

	private CalendarClickAdapter mOnCalendarClickListener;
	private boolean               showSchedule;
	private long mProcessDuration;
	private boolean showMeetingsCounter;
	private boolean hideZeroCounter;
	private int fewDaysEventsLinesListSize;
	/**
	 * Reacts to stored zoom and offset, a general refresh key, a jump request and the collapsed
	 * flag; the jump scrolls to the time of day of the stored timestamp.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) ->
	{
		 if (TextUtils.equals(PREFERENCE_ZOOM, key))
			zoomTo(sharedPreferences.getFloat(PREFERENCE_ZOOM, 0.5f), false);
		else if (TextUtils.equals(PREFERENCE_OFFSET, key))
			scrollToOffset(computeDefaultScroll(), false);
		else if (TextUtils.equals("INVALIDATE_CALENDAR", key))
		{
			setPreferences();
			invalidate();
		}
		else if (TextUtils.equals("GOTO_EVENT", key))
		{
			long time = ExtendedPreferences.getLong("GOTO_EVENT", 0);
			if (time != 0)
			{
				scrollToTimeMillis(time - DateUtils.getDayStart(time), true);
				invalidate();
			}
		}
		else if (TextUtils.equals(IS_MULTIDAYS_PANEL_COLLAPSED, key))
		{
			isMultiDaysPanelCollapsed = ExtendedPreferences.getBool(IS_MULTIDAYS_PANEL_COLLAPSED, true);
			fixedHeaderHeight = 0;
			invalidate();
		}
	};
	private boolean isMultiDaysPanelCollapsed;
	private List<EventWrapper> fewDaysEventsList;
	private int specialColorForDone;
	private int specialColorForCancel;
	private boolean needAnimation;
	private int timeGridSize;
	/**
	 * Day start of a fixed timestamp; the hour labels are built from the 24 hours following it.
	 */
	private static long timeDayConstant = DateUtils.getDayStart(1672790400000L);
	/**
	 * Hour labels of the time scale.
	 */
	private String[] timeStrings = new String[24];
	/**
	 * Height of one multi-day panel line.
	 */
	private int fewDaysEventHeight;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Each event is also forwarded to the parent of the host's dummy view, except during a
		// pinch.
		boolean sv = super.dispatchTouchEvent(ev);
		if ((mOnCalendarClickListener != null) && !scaling)
		{
			View dummy = mOnCalendarClickListener.getScrollNestedDummyControl();
			if (dummy != null)
				((View) dummy.getParent()).dispatchTouchEvent(ev);
		}
		return sv;
	}

	/**
	 * Fills the 24 hour labels, then walks the week hour by hour from startDt comparing
	 * hour-of-day values; a repeated hour marks a +1 hour shift and a jump of more than one hour a
	 * -1 hour shift, which the tap handlers add to snapped times.
	 */
	private void setTimeStrings(long startDt)
	{
		long wd = timeDayConstant;
		for (int i = 0; i < 24; i++)
		{
			int[] t = DateUtils.getHourAndMinute(wd);
			timeStrings[i] = DateUtils.getHourString(t[0]);
			wd = wd + 3600000L;
		}
		long currentShift = 0;
		int prevHour = 0;
		for (int d = 0; d < 7; d++)
		{
			// Only the first clock change found is recorded; the day loop stops at the start of
			// the next day once a shift is set.
			if (currentShift != 0) break;
			for (int h = 0; h < 24; h++)
			{
				timeShifts[d][h] = (h == 0) ? currentShift : timeShifts[d][h - 1];
				if (currentShift == 0)
				{
					int[] time = DateUtils.getHourAndMinute(startDt);
					// A repeated hour, for example 0, 1, 2, 2, writes +1 hour at the previous hour
					// index and steps h back so the following hours copy it.
					if ((h > 0) && (time[0] == prevHour)) // back shift
						timeShifts[d][--h] = currentShift = 3600000L;
					else if (time[0] - prevHour > 1) // forward shift
					{
						timeShifts[d][h] = currentShift = -3600000L;
						h++;
						if (h == 24) break;
					}
					startDt += 3600000L;
					prevHour = time[0];
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------
	// takes raw events and put it into list of each days
	private synchronized void defineEventsArray(@NonNull List<EventWrapper> eventsList)
	{
		// Seven fresh lists are created each time, so previous coordinates and cached text layouts
		// are discarded.
		wrappersArray = new List[7];
		for (int idx = 0; idx < 7; idx++)
			wrappersArray[idx] = new ArrayList<>();

		needAnimation = false;
		sheetLeftRightCalculated = false;
		// The day cursor only moves forward: an entry goes to the current day if it starts before
		// the next day's start or the cursor is on the last day; entries before the week land on
		// day 0 and later ones on day 6.
		for (int idx = 0, day = 0; idx < eventsList.size(); )
		{
			EventWrapper eventWrapper = eventsList.get(idx);
			if (eventWrapper.getEvent().isUnprocessedOrder())
				needAnimation = true;

			if ((day == 6) || (eventWrapper.getEvent().getStartDt() < mWeekDays.get(day + 1).getTicks()))
			{
				wrappersArray[day].add(eventWrapper);
				idx++;
			}
			else
				day++;
		}
	}

	protected void makeAnimation()
	{
		// Each draw posts one callback 40 ms later that redraws, so the view repaints about 25
		// times a second while unprocessed orders exist.
		if (needAnimation)
			mAnimationHandler.postDelayed(() ->
										  {
											  long now = System.currentTimeMillis();
											  if (now - lastAnimationChange >= 500)
											  {
												  lastAnimationChange = now;
												  // The counter wraps to 0 long before int overflow;
												  // the blink only uses its value modulo 6 and 2.
												  if (++drawCounter > 9999999) // to avoid overflowing
													  drawCounter = 0;
											  }
											  invalidate();
										  }, 40);
	}

	private float getFixedHeaderHeight()
	{
		// Header height is the day header plus 2 px plus the panel lines, capped at three while
		// collapsed: a 100 px header with five 40 px lines gives 222 collapsed and 302 expanded.
		if (fixedHeaderHeight == 0)
			if (fewDaysEventsLinesListSize != 0)
				fixedHeaderHeight = mDayRullerHeight + 2 + fewDaysEventHeight * (isMultiDaysPanelCollapsed ?
																						 Math.min(MULTIPLE_DAYS_EVENTS_ALWAYS_SHOW_LINES, fewDaysEventsLinesListSize) :
																						 fewDaysEventsLinesListSize);
			else
				fixedHeaderHeight = mDayRullerHeight;

		return fixedHeaderHeight;
	}

	private float computeDefaultScroll()
	{
		float offset = ExtendedPreferences.getFloat(PREFERENCE_OFFSET, -1);
		// Without a stored offset the view opens with the time one hour before now at the top of
		// the scrollable area.
		if (offset == -1)
		{
			long now = System.currentTimeMillis();
			long today = DateUtils.getDayStart(now);
			offset = computeScrollPositionByTime(now - today) - mPaddingY - getFixedHeaderHeight() - mHourHeight;
		}
		return offset;
	}

	/**
	 * Zero-length entries dated today or later are hidden. Earlier ones are given a one-hour
	 * endDt, which changes the entity itself. Hit testing passes today's start as drawing does, so
	 * taps skip the entries that drawing hides.
	 */
	private boolean shouldDisplayBookingEntity(@Nullable BookingSynchEntity bookingSynchEntity, long todayStart)
	{
		// Null entries are never shown.
		if (bookingSynchEntity == null) return false;
		if (bookingSynchEntity.getStartDt() == bookingSynchEntity.endDt)
			if (bookingSynchEntity.getStartDt() >= todayStart) return false;
			else bookingSynchEntity.endDt = bookingSynchEntity.getStartDt() + 3600000L;
		return true;
	}

	/**
	 * Returns the start position on the event scale.
	 *
	 * @return The computed position.
	 */
	private float computeScrollPositionByTime(long time)
	{
		// Converts a time of day to a content position: 08:30 with 6 hidden hours, 50 px hours, 10
		// px padding and a 100 px header gives ceil(2.5 * 50) + 10 + 100 = 235; times are taken
		// modulo one day.
		return (float) Math.ceil((((time % 86400000L) / 3600000f) - getHiddenHours()) * mHourHeight) + mPaddingY + getFixedHeaderHeight();
	}

	private float computeScrollPositionByTimeHandlingTimeZone(long time)
	{
		// Booking timestamps are adjusted for the current time zone before conversion; the
		// current-time marker uses hour and minute directly.
		long t = DateUtils.adjustTimeForCurrentTimeZone(time);
		return computeScrollPositionByTime(t);
	}

	private float computeScreenPositionByTime(long time)
	{
		// Screen position is the content position plus the scroll, which is zero or negative.
		return computeScrollPositionByTime(time) + mOffsetY;
	}

	private float computeScreenPositionByTimeHandlingTimeZone(long time)
	{
		long t = DateUtils.adjustTimeForCurrentTimeZone(time);
		return computeScreenPositionByTime(t);
	}

	private long computeTimeByScreenPosition(float y)
	{
		// Inverse of the screen conversion: y 335 with mOffsetY -50, 10 px padding, a 100 px
		// header, 50 px hours and 6 hidden hours gives (335 + 50 - 10 - 100) / 50 + 6 = 11.5
		// hours; the result is clamped to 0 to 24 hours.
		float time = ((y - mOffsetY - mPaddingY - getFixedHeaderHeight()) / mHourHeight + getHiddenHours()) * 3600000f;
		return (long) MathUtils.clamp(time, 0f, 86400000f);
	}

	/**
	 * Returns a time string by hour given.
	 *
	 * @param hour The hour to get string for.
	 * @return Time string for provided hour.
	 */
	private String getTimeString(int hour)
	{
		// hour must be 0 to 23.
		return timeStrings[hour];
	}
}
