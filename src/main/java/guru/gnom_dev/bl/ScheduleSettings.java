/*
 * Holds one employee's working-schedule rules and turns them into concrete free time slots merged
 * with stored bookings. The rules are working weekdays, a work/rest cycle, per-weekday working
 * periods and breaks, a meeting gap and a max booking period. Each instance is parsed from and
 * saved as a JSON string in settings under a key prefixed by the employee id, with id 0 holding
 * the common fallback. getInstance caches instances in a shared map that save, copyFrom and reset
 * clear, so the next lookup reloads. The static schedule builders query bookings and group them by
 * employee and day. They compute working periods per date, special schedule first and weekday
 * rules otherwise, then cut those periods around each booking and append the remaining free parts
 * as synthetic entries.
 */
package guru.gnom_dev.bl;

import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSettings {

	/**
	 * Legacy periodicity codes, still read from the "d_periodicy" key and mapped to the newer
	 * codes by convertPeriodicity.
	 */
	private static final int SCHED_PERIODICY_EVERY_2DAYS = 2;
	private static final int SCHED_PERIODICY_EVERY_3DAYS = 3;

	private static final int SCHED_PERIODICY_2AFTER2 = 4;
	private static final int SCHED_PERIODICY_3AFTER3 = 5;

	/**
	 * Newer codes pack a cycle as rest days * 1000 + work days, as checkIsPeriodicityWorkingDay
	 * decodes them: 1001 is one on, one off; 2001 is one on, two off; 2002 is two on, two off;
	 * 3003 is three on, three off. Values below 1000, such as 1, mean every day works.
	 */
	private static final int SCHED_N_PERIODICY_EVERY_DAY = 1;
	private static final int SCHED_N_PERIODICY_EVERY_2DAYS = 1001;

	private static final int SCHED_N_PERIODICY_EVERY_3DAYS = 2001;
	private static final int SCHED_N_PERIODICY_2AFTER2 = 2002;
	private static final int SCHED_N_PERIODICY_3AFTER3 = 3003;
	private static final int SCHED_PERIODICY_EVERY_DAY = 1;
	/**
	 * JSON keys; "p" is used both for the top-level new periodicity and for the period array
	 * inside each per-day object.
	 */
	private static final String SCHED_PREF_WORKDAY_NEWPERIODICY = "p";
	private static final String SCHED_PREF_WORKDAY_PERIODICY = "d_periodicy";
	private static final String SCHED_PREF_WEEKDAYS = "weekdays";
	private static final String SCHED_PREF_START_TIMEFRAME = "start_tf";
	private static final String SCHED_PREF_WEEK_START = "ws";
	private static final String SCHED_PREF_FINISH_TIMEFRAME = "finish_tf";
	private static final String SCHED_PREF_MAX_BOOKING_PERIOD = "mx_bookperiod";
	private static final String SCHED_PREF_MEETING_GAP = "gap";

	/**
	 * Working periods for one weekday or for the common slot, kept sorted by start; startDay and
	 * endDay are the bounds used when periods are rebuilt from breaks.
	 */
	private static class WeekDaySettings {
		int startDay;
		int endDay;


		/**
		 * Each entry is {start, finish} as offsets that getPeriodsForDate adds to a day's start
		 * ticks.
		 */
		private ArrayList<int[]> dayWorkingPeriods;

		/**
		 * Empty instance for clone, which fills every field itself.
		 */
		private WeekDaySettings() {
		}

		public WeekDaySettings(JSONObject wds) {
			// A null input yields the default single period below.
			wds = wds == null ? new JSONObject() : wds;
			// A malformed entry stops the loop and is only logged, so the periods read before it
			// are kept.
			try {
				JSONArray ja = wds.optJSONArray(SCHED_PREF_WORKDAY_NEWPERIODICY);
				dayWorkingPeriods = new ArrayList<int[]>();
				if (ja != null) {
					for (int i = 0; i < ja.length(); i++) {
						dayWorkingPeriods.add(new int[] { ja.getJSONObject(i).getInt("s"),
								ja.getJSONObject(i).getInt("f") });
					}
				}
			} catch (JSONException e) {
				ErrorServices.save(e);
			}

			// An empty or missing array falls back to one period from 08:00 to 18:00, which also
			// keeps the get(0) below from failing.
			if (dayWorkingPeriods.size() == 0) {
				dayWorkingPeriods.add(new int[] { DateUtils.getUTCFromHourAndMinute(8, 0),
						DateUtils.getUTCFromHourAndMinute(18, 0) });
			}

			// Orders periods by start only; equal starts keep their relative order since
			// Collections.sort is stable.
			Comparator<int[]> comparator = new Comparator<int[]>() {

				@Override
				public int compare(int[] lhs, int[] rhs) {
					int l = lhs[0];
					int r = rhs[0];
					if (l != r) {
						return l > r ? 1 : -1;
					}
					return 0;
				}
			};

			Collections.sort(dayWorkingPeriods, comparator);
			startDay = dayWorkingPeriods.get(0)[0];
			// endDay takes the end of the period that starts last, not the largest end value in
			// the list.
			endDay = dayWorkingPeriods.get(dayWorkingPeriods.size() - 1)[1];
		}

		/**
		 * Writes periods in the same {"p":[{"s":..,"f":..}]} shape the constructor reads.
		 */
		public JSONObject toJsonString() throws JSONException {
			JSONObject res = new JSONObject();
			JSONArray ja = new JSONArray();
			for (int[] period : dayWorkingPeriods) {
				JSONObject po = new JSONObject();
				po.put("s", period[0]);
				po.put("f", period[1]);
				ja.put(po);
			}
			res.put(SCHED_PREF_WORKDAY_NEWPERIODICY, ja);
			return res;
		}

		public WeekDaySettings clone() {
			WeekDaySettings res = new WeekDaySettings();
			res.startDay = startDay;
			res.endDay = endDay;
			// The list is new but holds the same int[] arrays; setDayBreaks clears the list and
			// adds new arrays rather than editing them, so edits made through the setters do not
			// reach the instance this was copied from.
			res.dayWorkingPeriods = new ArrayList<int[]>(dayWorkingPeriods);
			return res;
		}

		/**
		 * Moving the start keeps the existing breaks and rebuilds periods inside the new bounds.
		 * Example: start 12:30 with break 12:00–13:00 and end 18:00 gives a single period
		 * 13:00–18:00, because a break beginning before the new start adds no period.
		 */
		public void setStartDay(int utc) {
			startDay = utc;
			rebuildDayWorkingPeriods();
		}

		public void setEndDay(int utc) {
			// zero means the end of the day
			utc = utc == 0 ? 86400000 : utc;
			endDay = utc;
			rebuildDayWorkingPeriods();
		}

		/**
		 * Breaks must be read before setDayBreaks clears the list, because they are derived from
		 * the current periods.
		 */
		private void rebuildDayWorkingPeriods() {
			ArrayList<int[]> gaps = getDayBreaks();
			setDayBreaks(gaps);
		}

		/*
		 * Get breaks between working periods
		 */
		public ArrayList<int[]> getDayBreaks() {
			// For periods 08:00–12:00 and 13:00–18:00 this returns one break 12:00–13:00; a single
			// period gives an empty list.
			ArrayList<int[]> res = new ArrayList<int[]>();
			for (int i = 1; i < dayWorkingPeriods.size(); i++) {
				res.add(new int[] { dayWorkingPeriods.get(i - 1)[1], dayWorkingPeriods.get(i)[0] });
			}
			return res;
		}

		/*
		 * Set gaps. Working periods will be constructed.
		 */
		public void setDayBreaks(ArrayList<int[]> gaps) {
			// Expects breaks sorted by start. A period is added only when it has positive length,
			// so a break touching startDay or overlapping the previous break adds nothing.
			// Example: start 08:00, end 18:00 and break 12:00–13:00 give 08:00–12:00 and
			// 13:00–18:00.
			int prevEnd = startDay;
			dayWorkingPeriods.clear();
			for (int[] gap : gaps) {
				int curLine = gap[0];
				if (curLine > prevEnd) {
					dayWorkingPeriods.add(new int[] { prevEnd, curLine });
				}
				prevEnd = gap[1];
			}
			// The last period runs from the end of the final break to endDay; with no breaks it is
			// simply startDay–endDay.
			if (endDay > prevEnd) {
				dayWorkingPeriods.add(new int[] { prevEnd, endDay });
			}
		}
	}

	/**
	 * Slot in weekDaySettings for the common schedule, used by any weekday whose own slot is null;
	 * slots 0–6 are weekdays in the order weekDayToIndex returns.
	 */
	public static final int COMMON_DAY_INDEX = 7;

	private int employeeId;
	private int periodicity;
	private int newPeriodicity;
	private String weekDays;
	private long startTimeFrame;
	private long finishTimeFrame;
	private int maxBookingPeriod;
	private int meetingGap;

	/**
	 * A Calendar day constant; setFirstDayOfWeek rotates weekDays whenever it changes.
	 */
	private int weekStartDay = Calendar.MONDAY;

	/**
	 * Eight slots; null means the weekday follows the common slot 7, which loadSettings always
	 * fills.
	 */
	private WeekDaySettings[] weekDaySettings;

	/**
	 * Stores the defaults under the unprefixed common key, which employees without their own
	 * settings fall back to.
	 */
	public static void onAccountInit() {
		ScheduleSettings ss = new ScheduleSettings(0);
		SettingsServices.set("pref_schedule_settings", ss.toJSONString());
	}

	/**
	 * Fields get defaults only; the common weekday slot stays null until loadSettings runs, so the
	 * per-day accessors need a loaded instance.
	 */
	private ScheduleSettings(int employeeId) {
		this.employeeId = employeeId;
		periodicity = SCHED_PERIODICY_EVERY_DAY;
		newPeriodicity = 0;
		// One character per weekday, '1' for working: five working days followed by two days off.
		weekDays = "1111100";
		if (DateUtils.isInitialized()) {
			startTimeFrame = DateUtils.getTodayStart();
		} else {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			startTimeFrame = c.getTimeInMillis();
		}
		// finishTimeFrame is a fixed offset after today's midnight.
		finishTimeFrame = startTimeFrame + 642816000000L;
		maxBookingPeriod = 60;
		meetingGap = 0;
		weekStartDay = Calendar.MONDAY;

		weekDaySettings = new WeekDaySettings[8];
	}

	/**
	 * Maps a timestamp to the position of its weekday in the weekDays string.
	 */
	private static int getWeekDayIndex(long time) {
		return DateUtils.getWeekIdxByJavaWeekDay(DateUtils.getDayOfWeek(time));
	}

	/**
	 * Cache of loaded settings per employee id, shared across threads through a synchronized map.
	 */
	private static Map<Integer, ScheduleSettings> _settings = Collections
			.synchronizedMap(new HashMap<Integer, ScheduleSettings>());

	/**
	 * A miss loads from settings and caches the result; save, copyFrom and reset clear the whole
	 * cache, so the next call rereads the stored JSON.
	 */
	public static ScheduleSettings getInstance(int employeeId) {
		ScheduleSettings res = _settings.get(employeeId);
		if (res == null) {
			res = getSettingsInternal(employeeId);
			_settings.put(employeeId, res);
		}

		return res;
	}

	private static ScheduleSettings getSettingsInternal(int employeeId) {
		// Lookup order: the employee's own key, then the common key, whose data is then stored
		// under the employee's own key, then built-in defaults.
		String data = getScheduleSettingsString(employeeId, null);
		boolean storeRequired = false;
		if (TextUtils.isEmpty(data)) {
			if (employeeId > 0) {
				data = getScheduleSettingsString(0, null);
				storeRequired = true;
			}
			if (TextUtils.isEmpty(data)) {
				ScheduleSettings def = new ScheduleSettings(employeeId);
				// Defaults are only written back once the "account_start" setting exists.
				if (SettingsServices.getLong("account_start", -1) != -1) {
					storeRequired = true;
				}
				data = def.toJSONString();
			}
		}
		try {
			ScheduleSettings res = new ScheduleSettings(employeeId);
			res.loadSettings(data);
			if (storeRequired) {
				res.save();
			}
			return res;
		} catch (JSONException e) {

			// On unparsable JSON with "account_start" set, defaults are saved and the load
			// repeats; save clears the cache and the stored defaults parse, so the recursion ends
			// after one more call.
			ScheduleSettings def = new ScheduleSettings(employeeId);
			if (SettingsServices.getLong("account_start", -1) != -1) {
				def.save();
				return getSettingsInternal(employeeId);
			}
			try {
				// Round-tripping the defaults through JSON fills the common weekday slot, which
				// the constructor leaves null.
				def.loadSettings(def.toJSONString());
			} catch (JSONException e2) {
				ErrorServices.save(e2);
			}
			return def;
		}
	}

	/**
	 * The key is "pref_schedule_settings" for employee 0 and "<id>_pref_schedule_settings"
	 * otherwise, the same scheme that save and copyFrom write to.
	 */
	public static String getScheduleSettingsString(int employeeId, String def) {
		String res = SettingsServices.get(
				(employeeId == 0 ? "" : employeeId + "_") + "pref_schedule_settings", def);
		return res;
	}

	/**
	 * Serializes a fresh default instance; since its weekday slots are null, no "wd" keys are
	 * written.
	 */
	public static String getScheduleDefaultSettingsString() {
		ScheduleSettings def = new ScheduleSettings(0);
		return def.toJSONString();
	}

	public static void reset() {
		// The next getInstance for any employee reloads from settings.
		_settings.clear();
	}

	public void loadSettings(String data) throws JSONException {
		// "d_periodicy", "weekdays", "start_tf" and "finish_tf" are required and throw
		// JSONException when absent; the other keys fall back to defaults.
		JSONObject jo = new JSONObject(data);

		periodicity = jo.getInt(SCHED_PREF_WORKDAY_PERIODICY);
		newPeriodicity = jo.optInt(SCHED_PREF_WORKDAY_NEWPERIODICY, 0);
		weekDays = jo.getString(SCHED_PREF_WEEKDAYS);
		startTimeFrame = jo.getLong(SCHED_PREF_START_TIMEFRAME);
		finishTimeFrame = jo.getLong(SCHED_PREF_FINISH_TIMEFRAME);
		maxBookingPeriod = jo.optInt(SCHED_PREF_MAX_BOOKING_PERIOD, 60);
		meetingGap = jo.optInt(SCHED_PREF_MEETING_GAP, 0);
		weekStartDay = jo.optInt(SCHED_PREF_WEEK_START, Calendar.MONDAY);

		// Keys "wd0" to "wd7" fill the matching slots; a missing key sets the slot to null,
		// clearing any earlier value.
		for (int i = 0; i < 8; i++) {
			JSONObject wds = jo.optJSONObject("wd" + i);
			loadWeekDaySettings(i, wds);
		}

		if (weekDaySettings[COMMON_DAY_INDEX] == null) {
			// comfirm presence of common settings for just in case.
			weekDaySettings[COMMON_DAY_INDEX] = new WeekDaySettings(null);
		}
	}

	/**
	 * A day works only if its weekday is marked '1' in weekDays and it also falls on a work day of
	 * the periodicity cycle.
	 */
	public boolean isWorkingDayAccordingToRule(long dayDate) {
		return isWorkingWeekDay(dayDate) && checkIsPeriodicityWorkingDay(dayDate);
	}

	private boolean isWorkingWeekDay(long dayDate) {
		int day = getWeekDayIndex(dayDate);
		return getWeekDays().charAt(day) == '1';
	}

	/**
	 * A zero duration or a start before DateUtils.getMaxNonScheduledTicks counts as available
	 * without checks. Otherwise every listed employee must be free, and a null or empty list means
	 * unavailable.
	 */
	public static boolean isAvailable(List<Integer> empIds, long slotStartTicks, int durationMinutes) {
		if (durationMinutes == 0 || slotStartTicks < DateUtils.getMaxNonScheduledTicks()) {
			return true;
		}
		if (empIds == null || empIds.size() == 0) {
			return false;
		}
		for (Integer empId : empIds) {
			if (!isEmpAvailable(empId, slotStartTicks, durationMinutes)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the first date record found for that day is used; with none, the employee is
	 * unavailable.
	 */
	private static boolean isEmpAvailable(Integer empId, long slotStartTicks, int durationMinutes) {
		int dayId = DateUtils.getDayId(slotStartTicks);
		List<DateSynchEntity> dates = DatesDA.getInstance().getDates(dayId, new int[] { empId });
		if (dates.size() == 0) {
			return false;
		}
		List<long[]> periods = DatesServices.getAvailablePeriods(dates.get(0));
		// A single available period must contain the whole slot. Example: a 30-minute slot at
		// 10:00 fits a period 09:00–12:00, but not two adjacent periods 09:00–10:15 and
		// 10:15–12:00.
		for (long[] p : periods) {
			if (p[0] <= slotStartTicks && p[1] >= slotStartTicks + durationMinutes * 60000L) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a map of employee id to day start to entries. Requires a non-empty dates list whose
	 * first and last entries bound the range, since the query runs from the first date to one day
	 * after the last.
	 */
	public static HashMap<Integer, HashMap<Long, List<BookingSynchEntity>>> getDaysSchedule(
			int[] empIds, List<DateSynchEntity> dates, boolean withWorkingPeriods,
			boolean addSameTypeEvents, HashMap<Integer, HashMap<Long, Integer>> totalByDate,
			boolean groupGatherEvents) {
		HashMap<Integer, HashMap<Long, List<BookingSynchEntity>>> all = new HashMap<Integer, HashMap<Long, List<BookingSynchEntity>>>();
		long startDay = dates.get(0).getTicks();
		long finishDay = dates.get(dates.size() - 1).getTicks();
		List<BookingSynchEntity> events = BookingDA.getInstance().getBookingsForSchedule(startDay,
				finishDay + 86400000L, empIds, groupGatherEvents);
		// A booking is added under every employee in its employee array.
		for (int i = 0; i < events.size(); i++) {
			BookingSynchEntity booking = events.get(i);
			int[] ei = booking.getEmployeeArray();
			for (int j = 0; j < ei.length; j++) {
				addEventToMap(all, ei[j], booking);
			}
		}

		// Counts are taken before working slots are merged in, so totalByDate holds only booking
		// counts per day.
		for (Integer empId : all.keySet()) {
			HashMap<Long, Integer> counters = new HashMap<Long, Integer>();
			for (Long dayTicks : all.get(empId).keySet()) {
				counters.put(dayTicks, all.get(empId).get(dayTicks).size());
			}
			totalByDate.put(empId, counters);
		}

		// Days starting more than 24 hours before now get no free slots.
		long oldDayCutoff = System.currentTimeMillis() - 86400000L;

		for (int i = 0; i < dates.size(); i++) {
			DateSynchEntity date = dates.get(i);
			long dayTicks = date.getTicks();
			// getEmployeeSchedule creates the employee's map when absent, so the all.get on the
			// following lines cannot return null.
			List<BookingSynchEntity> daySchedule = getEmployeeSchedule(all, date.employeeId).get(
					dayTicks);
			if (daySchedule == null) {
				daySchedule = new ArrayList<BookingSynchEntity>();
				all.get(date.employeeId).put(dayTicks, daySchedule);
			}
			if (withWorkingPeriods && dayTicks > oldDayCutoff) {
				List<long[]> daySlots = getDayWorkingPeriods(date, true);
				mergePeriods(date.employeeId, daySchedule, daySlots, addSameTypeEvents);
			}
		}
		return all;
	}

	/**
	 * A booking spanning several days is added to each day's list from its start day through its
	 * end day. Example: a start Monday 22:00 and an end Wednesday 01:00 give entries under Monday,
	 * Tuesday and Wednesday.
	 */
	private static void addEventToMap(
			HashMap<Integer, HashMap<Long, List<BookingSynchEntity>>> all, int empId,
			BookingSynchEntity booking) {
		HashMap<Long, List<BookingSynchEntity>> em = getEmployeeSchedule(all, empId);
		long currentDay = DateUtils.getDayStart(booking.startDt);
		long bookingFinishDay = DateUtils.getDayStart(booking.endDt);
		addEventToBookingList(booking, em, currentDay);
		while (currentDay < bookingFinishDay) {
			currentDay = DateUtils.addDays(currentDay, 1);
			addEventToBookingList(booking, em, currentDay);
		}
	}

	private static void addEventToBookingList(BookingSynchEntity booking,
			HashMap<Long, List<BookingSynchEntity>> em, long currentDay) {
		List<BookingSynchEntity> dayBookings = em.get(currentDay);
		if (dayBookings == null) {
			dayBookings = new ArrayList<BookingSynchEntity>();
			em.put(currentDay, dayBookings);
		}
		dayBookings.add(booking);
	}

	private static HashMap<Long, List<BookingSynchEntity>> getEmployeeSchedule(
			HashMap<Integer, HashMap<Long, List<BookingSynchEntity>>> all, int empId) {
		HashMap<Long, List<BookingSynchEntity>> em = all.get(empId);
		if (em == null) {
			em = new HashMap<Long, List<BookingSynchEntity>>();
			all.put(empId, em);
		}
		return em;
	}

	/**
	 * Fills dates without working slots, Google events or pooling of events under the current
	 * account.
	 */
	public static HashMap<Integer, List<BookingSynchEntity>> getDayScheduleGetForFillDates(
			int[] empIds, List<DateSynchEntity> dates, boolean showncanceled) {
		return getDayScheduleInternal(empIds, dates, false, false, false, showncanceled);
	}

	public static HashMap<Integer, List<BookingSynchEntity>> getDaySchedule(int[] empIds,
			List<DateSynchEntity> dates, boolean withWorkingPeriods, boolean addSameTypeEvents) {
		// showAll becomes groupGatherEvents, so events are pooled under the current account when
		// the admin option is on or fewer than two child accounts exist.
		boolean showAll = ExtendedPreferences.getBool("admin_show_all_events", false)
				|| ChildAccountEntity.getTotalCount() < 2;
		return getDayScheduleInternal(empIds, dates, withWorkingPeriods, addSameTypeEvents,
				showAll, true);
	}

	/**
	 * Returns per-employee lists of bookings followed by free slots. Bookings come only from the
	 * day of the first date, while working periods are gathered from every working date in the
	 * list.
	 */
	private static HashMap<Integer, List<BookingSynchEntity>> getDayScheduleInternal(
			int[] empIds, List<DateSynchEntity> dates, boolean withWorkingPeriods,
			boolean addSameTypeEvents, boolean groupGatherEvents, boolean showncanceled) {
		HashMap<Integer, List<long[]>> periodsByEmp = new HashMap<Integer, List<long[]>>();
		HashMap<Integer, List<BookingSynchEntity>> bookingsByEmp = new HashMap<Integer, List<BookingSynchEntity>>();

		int localEmpId = ChildAccountEntity.getCurrentAccountId();

		// A null empIds means only the current account gets a list.
		int[] am = empIds == null ? new int[] { localEmpId } : empIds;

		int tempEmpId;
		for (int i = 0, cnt = am.length; i < cnt; i++) {
			tempEmpId = am[i];
			// Pre-creating the lists ensures every requested employee appears in the result and
			// also filters the events below: employees not in this map are dropped.
			bookingsByEmp.put(tempEmpId, new ArrayList<BookingSynchEntity>());
		}

		DateSynchEntity curDate = dates.get(0);

		String et = addSameTypeEvents ? "0, 3, 1,4,10,13" : "0, 3, 1,4";
		List<BookingSynchEntity> eventList = BookingDA.getInstance().getBookings(
				curDate.getTicks(), curDate.getTicks() + 86400000L, empIds, false,
				true, et, "startDt", !DeviceServices.canProcessOnlineBooking(), groupGatherEvents,
				showncanceled);
		// Google Calendar events are added only when empIds is null or contains the selected first
		// employee.
		if (withWorkingPeriods && (empIds == null || TextUtilsExt.contains(empIds, ChildAccountEntity
				.getSelectedFirstEmployee()))) {
			addGoogleCalendarEvents(eventList, curDate.getTicks(), curDate.getTicks()
					+ 86400000L);
		}
		BookingSynchEntity e;
		boolean hideCanceled = SettingsServices.getBool("hide_canceled", false);
		for (int i = 0, cnt = eventList.size(); i < cnt; i++) {
			e = eventList.get(i);
			if (e.isCanceled() && hideCanceled) {
				continue;
			}
			// With grouping, each event goes to the current account's list once, regardless of its
			// employees.
			if (groupGatherEvents) {
				getBookingList(bookingsByEmp, localEmpId).add(e);
				continue;
			}
			int[] ej = e.getEmployeeArray();
			for (int j = 0, jcnt = ej.length; j < jcnt; j++) {
				if (bookingsByEmp.containsKey(ej[j])) {
					getBookingList(bookingsByEmp, ej[j]).add(e);
				}
			}
		}

		// Non-working dates contribute no periods, so their employees get bookings only.
		for (DateSynchEntity date : dates) {
			if (!date.isWorking) {
				continue;
			}
			getWorkingPeriods(periodsByEmp, date.employeeId).addAll(
					getDayWorkingPeriods(date, true));
		}
		mergePeriods(periodsByEmp, bookingsByEmp, addSameTypeEvents);
		return bookingsByEmp;
	}

	private static List<BookingSynchEntity> getBookingList(
			HashMap<Integer, List<BookingSynchEntity>> bookingsByEmp, int empId) {
		List<BookingSynchEntity> elist = bookingsByEmp.get(empId);
		if (elist == null) {
			elist = new ArrayList<BookingSynchEntity>();
			bookingsByEmp.put(empId, elist);
		}
		return elist;
	}

	/**
	 * Delegates to the range version for one day starting at time.
	 */
	public static List<BookingSynchEntity> getDayEvents(long time, boolean addSameTypeEvents,
			int[] employeeId) {
		return getDayEvents(time, time + 86400000L, addSameTypeEvents, employeeId);
	}

	/**
	 * Returns bookings for totalDays starting today, with a header entry before each later day's
	 * entries, then optionally a "someday" label and the non-scheduled bookings.
	 */
	public static List<BookingSynchEntity> getTodayEvents(Context context, int totalDays,
			boolean addSameTypeEvents, boolean showAllGoogleEvents, boolean showNonScheduledEvents) {
		DateUtils.resetDayStarts();
		long nextDayStart = DateUtils.getTodayStart();
		// The -1 keeps the end of the range inside the last day.
		long finishOfEvents = nextDayStart + 86400000L * totalDays - 1;

		List<BookingSynchEntity> res = BookingDA.getInstance().getBookings(nextDayStart,
				finishOfEvents, null, false, addSameTypeEvents, null);
		if (showAllGoogleEvents)
			addGoogleCalendarEvents(res, nextDayStart, finishOfEvents);
		long nextDate = DateUtils.getTomorrowStart();
		// The list grows while it is walked. After a header is inserted at i, the same booking is
		// checked again against the next day, so days without bookings still get consecutive
		// headers up to that booking's day. Today's entries get no header.
		for (int i = 0; i < res.size(); i++) {
			if (res.get(i).startDt >= nextDate) {
				res.add(i, getDayHeaderBooking(nextDate));
				nextDate += 86400000L;
			}
		}
		// The label is added only when non-scheduled entries follow it.
		if (showNonScheduledEvents) {
			List<BookingSynchEntity> nsEvents = new BookingServices()
					.getActiveNonscheduledBookings(null, showAllGoogleEvents, false);
			if (nsEvents.size() > 0) {
				BookingSynchEntity headLabel = new BookingSynchEntity();
				headLabel._monthNameInList = context.getString(R.string.someday);
				res.add(headLabel);
			}
			res.addAll(nsEvents);
		}
		return res;
	}

	/**
	 * Header rows carry only a start time and a label in _monthNameInList.
	 */
	private static BookingSynchEntity getDayHeaderBooking(long date) {
		BookingSynchEntity res = new BookingSynchEntity();
		res.startDt = date;
		res._monthNameInList = DateUtils.toNoYearDateString(date, false);

		return res;
	}

	public static List<BookingSynchEntity> getDayEvents(long dayStart, long dayFinish,
			boolean addSameTypeEvents, int[] employeeId) {
		List<BookingSynchEntity> res;
		res = new BookingServices().getBookings(dayStart, dayFinish, employeeId);
		if (addSameTypeEvents)
			addGoogleCalendarEvents(res, dayStart, dayFinish);
		return res;
	}

	/**
	 * Does nothing unless the setting is on; when events were added, the whole list is re-sorted
	 * by start so Google events interleave with the bookings.
	 */
	private static void addGoogleCalendarEvents(List<BookingSynchEntity> res, long dayStart,
			long dayFinish) {
		boolean show = SettingsServices.getBool("show_google_calendar_events", false);
		if (show) {
			List<BookingSynchEntity> gEvents = GoogleCalendarHelper.getEvents(
					DBTools.getContext(), dayStart, dayFinish, false);
			res.addAll(gEvents);

			if (gEvents.size() > 0) {
				Collections.sort(res, (lhs, rhs) -> {
					return (lhs.getStartDt() > rhs.getStartDt()) ? 1
							: ((lhs.getStartDt() == rhs.getStartDt()) ? 0 : -1);
				});
			}
		}

	}

	/**
	 * Groups seven days of bookings from date by employee, without free slots.
	 */
	public static HashMap<Integer, List<BookingSynchEntity>> getWeekTableSchedule(int empId,
			DateSynchEntity date) {
		HashMap<Integer, List<long[]>> periodsByEmp = new HashMap<Integer, List<long[]>>();
		HashMap<Integer, List<BookingSynchEntity>> bookingsByEmp = new HashMap<Integer, List<BookingSynchEntity>>();

		List<BookingSynchEntity> dayBookings = BookingDA.getInstance().getBookings(
				date.getTicks(), date.getTicks() + 604800000L,
				new int[] { empId }, false, true, "0,10,1", "startDt", true, false, true);
		if (empId == ChildAccountEntity.getSelectedFirstEmployee())
			addGoogleCalendarEvents(dayBookings, date.getTicks(), date.getTicks()
					+ 604800000L);

		List<BookingSynchEntity> eventList = dayBookings;
		BookingSynchEntity e;
		boolean hideCanceled = SettingsServices.getBool("hide_canceled", false);

		// Events are attached to every employee in their array, including employees other than
		// empId.
		for (int i = 0, cnt = eventList.size(); i < cnt; i++) {
			e = eventList.get(i);
			if (e.isCanceled() && hideCanceled) {
				continue;
			}

			int[] ej = e.getEmployeeArray();
			for (int j = 0, jcnt = ej.length; j < jcnt; j++) {

				getBookingList(bookingsByEmp, ej[j]).add(e);

			}
		}

		return bookingsByEmp;
	}

	/**
	 * Like getWeekTableSchedule, but also adds free slots for working days of the week from today
	 * onward, with same-type events kept.
	 */
	public static HashMap<Integer, List<BookingSynchEntity>> getWeekSchedule(int empId,
			DateSynchEntity date) {
		HashMap<Integer, List<long[]>> periodsByEmp = new HashMap<Integer, List<long[]>>();
		HashMap<Integer, List<BookingSynchEntity>> bookingsByEmp = new HashMap<Integer, List<BookingSynchEntity>>();

		List<BookingSynchEntity> dayBookings = BookingDA.getInstance().getBookings(
				date.getTicks(), date.getTicks() + 604800000L,
				new int[] { empId });
		if (empId == ChildAccountEntity.getSelectedFirstEmployee())
			addGoogleCalendarEvents(dayBookings, date.getTicks(), date.getTicks()
					+ 604800000L);

		List<BookingSynchEntity> eventList = dayBookings;
		BookingSynchEntity e;
		boolean hideCanceled = SettingsServices.getBool("hide_canceled", false);

		for (int i = 0, cnt = eventList.size(); i < cnt; i++) {
			e = eventList.get(i);
			if (e.isCanceled() && hideCanceled) {
				continue;
			}

			int[] ej = e.getEmployeeArray();
			for (int j = 0, jcnt = ej.length; j < jcnt; j++) {

				getBookingList(bookingsByEmp, ej[j]).add(e);

			}
		}

		List<DateSynchEntity> dates = DatesServices.getDatesByWeekIdx(date.getWeekIdx(),
				new int[] { empId });
		int today = DateUtils.getTodayId();
		for (DateSynchEntity d : dates) {
			// Past and non-working days add no periods.
			if (d.id < today || !d.isWorking)
				continue;
			getWorkingPeriods(periodsByEmp, d.employeeId).addAll(getDayWorkingPeriods(d, true));
		}

		mergePeriods(periodsByEmp, bookingsByEmp, true);
		return bookingsByEmp;
	}

	/**
	 * Returns the employee's period list, creating and storing an empty one when absent so callers
	 * can add to it.
	 */
	private static List<long[]> getWorkingPeriods(
			HashMap<Integer, List<long[]>> periodsByEmp, int empId) {
		List<long[]> elist = periodsByEmp.get(empId);
		if (elist == null) {
			elist = new ArrayList<long[]>();
			periodsByEmp.put(empId, elist);
		}
		return elist;
	}

	/**
	 * Only employees with periods are processed; their booking list is created if needed, so they
	 * get free slots even with no bookings.
	 */
	private static void mergePeriods(HashMap<Integer, List<long[]>> periodsByEmp,
			HashMap<Integer, List<BookingSynchEntity>> bookingsByEmp, boolean addSameTypeEvents) {

		for (Integer empId : periodsByEmp.keySet()) {
			List<BookingSynchEntity> bookings = bookingsByEmp.get(empId);
			List<long[]> periods = periodsByEmp.get(empId);
			if (bookings == null) {
				bookings = new ArrayList<BookingSynchEntity>();
				bookingsByEmp.put(empId, bookings);
			}
			mergePeriods(empId, bookings, periods, addSameTypeEvents);
		}
	}

	/**
	 * Rewrites bookings in place as the kept bookings followed by the free parts of periods;
	 * periods is cut in place too.
	 */
	private static void mergePeriods(Integer empId, List<BookingSynchEntity> bookings,
			List<long[]> periods, boolean addSameTypeEvents) {
		if (periods == null || periods.size() == 0) {
			return;
		}
		ArrayList<BookingSynchEntity> dayItems = new ArrayList<BookingSynchEntity>();
		// The meeting gap is read from the employee's cached settings, in minutes.
		long gapMS = 60000L * getInstance(empId).getMeetingGap();

		// Collect begins and ends of working periods.
		HashSet<Long> flagBookings = new HashSet<Long>();
		// Original period edges are remembered so each slot can tell whether an edge was a
		// working-period boundary or a cut made by a booking.
		for (long[] period : periods) {
			flagBookings.add(period[0]);
			flagBookings.add(period[1]);
		}
		for (BookingSynchEntity booking : bookings) {
			// Without addSameTypeEvents, the two NOWEB event types are dropped from the output
			// entirely.
			if (!addSameTypeEvents && (booking.eventType == BookingSynchEntity.EVENT_TYPE_REGULAR_NOWEB || booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB)) {
				continue;
			}
			dayItems.add(booking);
			// Events without a time are listed but do not cut periods.
			if (booking.eventType != BookingSynchEntity.EVENT_TYPE_NO_TIME && booking.eventType != BookingSynchEntity.EVENT_TYPE_NO_DATE_NO_TIME) {
				splitWorkPeriodsByBooking(periods, booking, gapMS);
			}
		}
		for (long[] period : periods) {
			BookingSynchEntity slot = new BookingSynchEntity();
			// "g" marks an edge that was an original period boundary, and "e" marks one created by
			// a split.
			slot.comments = flagBookings.contains(period[0]) ? "g" : "e";
			slot.result = flagBookings.contains(period[1]) ? "g" : "e";
			slot.startDt = period[0];
			slot.endDt = period[1];

			// Employee ids are wrapped in ';' on both sides.
			slot.employeeIds = ";" + empId + ";";

			dayItems.add(slot);
		}
		// Clearing and refilling keeps the caller's list object, so maps that hold it see the
		// result.
		bookings.clear();
		bookings.addAll(dayItems);
	}

	/**
	 * Removes the booking's span from every overlapping period, widened on both sides by the gap
	 * for meetings. Example: period 09:00–18:00, a meeting 12:00–13:00 and a 15-minute gap give
	 * 09:00–11:45 and 13:15–18:00.
	 */
	private static void splitWorkPeriodsByBooking(List<long[]> periods, BookingSynchEntity booking,
			long gapMS) {
		if (booking.eventType == BookingSynchEntity.EVENT_TYPE_FEW_DAYS_NOWEB)
			return;
		if (booking.getStatus() == BookingSynchEntity.STATUS_CANCELED)
			return;
		long bookingStart = booking.getStartDt() - (booking.isMeeting() ? gapMS : 0);
		long bookingFinish = booking.endDt + (booking.isMeeting() ? gapMS : 0);
		// Iterating backwards lets the replacement pieces be inserted at i without being
		// revisited; the overlap test is strict, so a period that only touches the span stays
		// whole.
		for (int i = periods.size() - 1; i >= 0; i--) {
			long[] period = periods.get(i);
			if (period[0] < bookingFinish && period[1] > bookingStart) {
				periods.remove(i);
				long p0 = period[0];
				int splitIdx = i;
				// splitIdx advances so the right-hand piece lands after the left-hand one.
				if (p0 < bookingStart)
					periods.add(splitIdx++, new long[] { p0, bookingStart });
				if (bookingFinish < period[1])
					periods.add(splitIdx, new long[] { bookingFinish, period[1] });
			}
		}
	}

	/**
	 * A date's special schedule wins when either special field is set and DatesServices returns
	 * periods; otherwise the employee's weekly rules apply.
	 */
	public static List<long[]> getDayWorkingPeriods(DateSynchEntity date,
			boolean closeMagnetize) {
		if (date.getSpecialScheduleIsWorking() == null
				&& date.getSpecialSchedulePeriods() == null) {
			return getInstance(date.employeeId).getDayWorkingPeriodsBySchedule(date,
					closeMagnetize);
		}
		List<long[]> res = DatesServices.getWorkingPeriodsBySpecialSchedule(date,
				closeMagnetize);
		if (res != null) {
			return res;
		}
		return getInstance(date.employeeId).getDayWorkingPeriodsBySchedule(date,
				closeMagnetize);
	}

	/**
	 * Encodes periods of positive length as "start-finish" pairs divided by 100000 and joined by
	 * commas; no such periods gives "". With closeMagnetize false, rule-based periods stay as day
	 * offsets.
	 */
	public static String getDayWorkingPeriodsString(DateSynchEntity date) {
		List<long[]> periods = getDayWorkingPeriods(date, false);
		StringBuilder sb = new StringBuilder();
		boolean ok = false;
		for (long[] p : periods) {
			if (p[1] - p[0] > 0) {
				sb.append(p[0] / 100000L)
						.append("-")
						.append((p[1]) / 100000L)
						.append(",");
				ok = true;
			}
		}
		// Drops the trailing comma only when something was appended.
		if (ok) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();

	}

	public List<long[]> getDayWorkingPeriodsBySchedule(DateSynchEntity date,
			boolean closeMagnetize) {
		// A null date uses the common slot, as day offsets.
		if (date == null) {
			return getPeriodsForDate(0, weekDaySettings[COMMON_DAY_INDEX].dayWorkingPeriods, closeMagnetize);
		}
		// weekDayToIndex maps the date's weekday to slots 0–6; a null slot falls back to the
		// common one.
		WeekDaySettings wds = weekDaySettings[weekDayToIndex(date.getWeekDay())];
		if (wds == null) {// Default
			return getPeriodsForDate(date.getTicks(), weekDaySettings[COMMON_DAY_INDEX].dayWorkingPeriods, closeMagnetize);
		}
		return getPeriodsForDate(date.getTicks(), wds.dayWorkingPeriods, closeMagnetize);
	}

	/**
	 * @param weekDay
	 *            day index as returned by weekDayToIndex
	 */
	public List<long[]> getDayWorkingPeriodsBySchedule(int weekDay) {
		WeekDaySettings wds = weekDaySettings[weekDay];
		if (wds == null) {// Default
			return getPeriodsForDate(0, weekDaySettings[COMMON_DAY_INDEX].dayWorkingPeriods, false);
		}
		return getPeriodsForDate(0, wds.dayWorkingPeriods, false);
	}

	/**
	 * With a non-zero date and closeMagnetize, offsets become absolute ticks from that day's
	 * start, so 08:00–18:00 on a day starting at D gives D+8h to D+18h; otherwise the offsets are
	 * returned unchanged.
	 */
	private ArrayList<long[]> getPeriodsForDate(long dateTicks, ArrayList<int[]> wmps,
			boolean closeMagnetize) {
		ArrayList<long[]> res = new ArrayList<long[]>(wmps.size());
		long dayStart = 0;
		if (dateTicks != 0 && closeMagnetize) {
			dayStart = DateUtils.getDayStart(dateTicks);
		}
		for (int[] p : wmps) {
			res.add(new long[] { dayStart + p[0], dayStart + p[1] });
		}
		return res;
	}

	/**
	 * Decodes p as rest days * 1000 + work days and counts whole days since startTimeFrame.
	 * Example: p 2002 and a day 5 days after the start give 5 % 4 = 1, below 2, so it works; day 6
	 * gives 2 and is off. Under a cycle, days before startTimeFrame never work.
	 */
	private boolean checkIsPeriodicityWorkingDay(long dayDate) {
		int p = getNewPeriodicity();
		if (p < 1000) {
			return true;
		}
		long frameStartUTC = getStartTimeFrame();
		if (dayDate < frameStartUTC) {
			return false;
		}
		long dayCount = (dayDate - frameStartUTC) / 86400000L;
		int daysOff = p / 1000;
		int workDays = p % 1000;
		int cnt = (int) dayCount % (workDays + daysOff);
		return cnt < workDays;
	}

	/**
	 * A null JSON object clears the slot, so that weekday follows the common settings.
	 */
	private void loadWeekDaySettings(int weekDay, JSONObject wds) {
		weekDaySettings[weekDay] = wds == null ? null : new WeekDaySettings(wds);
	}

	/**
	 * Writes this instance under its employee key and clears the whole cache, so later getInstance
	 * calls return a freshly loaded object, not this one.
	 */
	public void save() {
		String data = toJSONString();
		String key = (employeeId == 0 ? "" : employeeId + "_") + "pref_schedule_settings";
		SettingsServices.set(key, data);
		reset();
	}

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			// Both codes are written; loadSettings requires "d_periodicy" and reads "p" as
			// optional.
			jo.put(SCHED_PREF_WORKDAY_NEWPERIODICY, getNewPeriodicity());
			jo.put(SCHED_PREF_WORKDAY_PERIODICY, getPeriodicity());
			jo.put(SCHED_PREF_WEEKDAYS, getWeekDays());
			jo.put(SCHED_PREF_START_TIMEFRAME, getStartTimeFrame());
			jo.put(SCHED_PREF_FINISH_TIMEFRAME, getFinishTimeFrame());
			jo.put(SCHED_PREF_MAX_BOOKING_PERIOD, getMaxBookingPeriod());
			jo.put(SCHED_PREF_MEETING_GAP, getMeetingGap());
			jo.put(SCHED_PREF_WEEK_START, getFirstDayOfWeek());

			// Null weekday slots are omitted, which loadSettings reads back as null.
			for (int i = 0; i < 8; i++) {
				if (weekDaySettings[i] != null) {
					jo.put("wd" + i, weekDaySettings[i].toJsonString());
				}
			}

			return jo.toString();
		} catch (JSONException e) {
			ErrorServices.save(e);
			// A serialization failure yields an empty string, which loadSettings cannot parse.
			return "";
		}
	}

	public int getPeriodicity() {
		return periodicity;
	}

	/**
	 * A zero newPeriodicity is derived from the legacy code on the first call and cached in the
	 * field; e.g. legacy 4 becomes 2002.
	 */
	public int getNewPeriodicity() {
		if (newPeriodicity == 0) {
			newPeriodicity = convertPeriodicity(periodicity);
		}

		return newPeriodicity;
	}

	public void setPeriodicity(int periodicity) {
		this.periodicity = periodicity;
	}

	public void setNewPeriodicity(int periodicity) {
		this.newPeriodicity = periodicity;
	}

	public String getWeekDays() {
		return weekDays;
	}

	public void setWeekDays(String weekDays) {
		this.weekDays = weekDays;
	}

	public long getStartTimeFrame() {
		return startTimeFrame;
	}

	public void setStartTimeFrame(long startTimeFrame) {
		this.startTimeFrame = startTimeFrame;
	}

	public long getFinishTimeFrame() {
		return finishTimeFrame;
	}

	public void setFinishTimeFrame(long finishTimeFrame) {
		this.finishTimeFrame = finishTimeFrame;
	}

	public int getMaxBookingPeriod() {
		return maxBookingPeriod;
	}

	public int getMeetingGap() {
		return meetingGap;
	}

	public void setMeetingGap(int meetingGap) {
		this.meetingGap = meetingGap;
	}

	public void setMaxBookingPeriod(int maxBookingPeriod) {
		this.maxBookingPeriod = maxBookingPeriod;
	}

	/**
	 * Returns today's start plus the weekday's first start offset, using the common slot when the
	 * weekday has none.
	 */
	public long getWorkingWeekDayStart(int weekDayIdx) {
		weekDayIdx = weekDaySettings[weekDayIdx] == null ? COMMON_DAY_INDEX : weekDayIdx;
		return DateUtils.getTodayStart() + weekDaySettings[weekDayIdx].startDay;
	}

	public long getWorkingWeekDayFinish(int weekDayIdx) {
		weekDayIdx = weekDaySettings[weekDayIdx] == null ? COMMON_DAY_INDEX : weekDayIdx;
		return DateUtils.getTodayStart() + weekDaySettings[weekDayIdx].endDay;
	}

	public void setWorkingDayStartTime(int weekDayIdx, int hour, int minute) {
		setWorkingDayStartTime(weekDayIdx, DateUtils.getUTCFromHourAndMinute(hour, minute));
	}

	/**
	 * Editing a weekday that follows the common schedule first copies the common settings into its
	 * slot, making it a special day; the common slot itself is left unchanged.
	 */
	public void setWorkingDayStartTime(int weekDayIdx, int utcStart) {
		if (weekDaySettings[weekDayIdx] == null) {
			weekDaySettings[weekDayIdx] = weekDaySettings[COMMON_DAY_INDEX].clone();
		}
		weekDaySettings[weekDayIdx].setStartDay(utcStart);
	}

	public void setWorkingDayFinishTime(int weekDayIdx, int hour, int minute) {
		setWorkingDayFinishTime(weekDayIdx, DateUtils.getUTCFromHourAndMinute(hour, minute));
	}

	public void setWorkingDayFinishTime(int weekDayIdx, int utcFinish) {
		if (weekDaySettings[weekDayIdx] == null) {
			weekDaySettings[weekDayIdx] = weekDaySettings[COMMON_DAY_INDEX].clone();
		}
		weekDaySettings[weekDayIdx].setEndDay(utcFinish);
	}

	/**
	 * Returns breaks derived from the effective slot; for an ordinary day these are the common
	 * breaks.
	 */
	public ArrayList<int[]> getWorkingDayBreaks(int weekDayIdx) {
		weekDayIdx = weekDaySettings[weekDayIdx] == null ? COMMON_DAY_INDEX : weekDayIdx;
		return weekDaySettings[weekDayIdx].getDayBreaks();
	}

	public void setWorkingDayBreaks(int weekDayIdx, ArrayList<int[]> gaps) {
		if (weekDaySettings[weekDayIdx] == null) {
			weekDaySettings[weekDayIdx] = weekDaySettings[COMMON_DAY_INDEX].clone();
		}
		setWorkingDayBreaks(weekDaySettings[weekDayIdx], gaps);
	}

	/**
	 * Sorts breaks by start and merges overlaps before rebuilding periods, so callers may pass
	 * breaks in any order; the list passed in is modified.
	 */
	public static void setWorkingDayBreaks(WeekDaySettings wds,
			ArrayList<int[]> gaps) {
		Collections.sort(gaps, new Comparator<int[]>() {

			@Override
			public int compare(int[] lhs, int[] rhs) {
				int l = lhs[0];
				int r = rhs[0];
				if (l != r) {
					return l > r ? 1 : -1;
				}
				return 0;
			}
		});
		correctGaps(gaps);
		wds.setDayBreaks(gaps);
	}

	/**
	 * Walks from the end: a break whose finish is not after its start is removed, and a break
	 * overlapping the previous one is merged into it. Example: 10:00–11:00 and 10:30–12:00 become
	 * 10:00–12:00.
	 */
	private static void correctGaps(ArrayList<int[]> gaps) {
		for (int i = gaps.size() - 1; i > 0; i--) {
			int[] current = gaps.get(i);
			if (current[1] <= current[0]) {
				gaps.remove(i);
				continue;
			}

			int[] prev = gaps.get(i - 1);
			if (prev[1] > current[0]) {
				prev[1] = Math.max(prev[1], current[1]);
				gaps.remove(i);
			}
		}
	}

	/**
	 * A null slot means the weekday follows the common schedule.
	 */
	public boolean isOrdinaryScheduleDay(int weekDayIdx) {
		return weekDaySettings[weekDayIdx] == null;
	}

	/**
	 * Clearing the slot discards the weekday's own periods and breaks.
	 */
	public void setOrdinaryScheduleDay(int weekDayIdx) {
		weekDaySettings[weekDayIdx] = null;
	}

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * Calendar.SUNDAY - Calendar.SATURDAY (1-7);
	 */
	public int getFirstDayOfWeek() {
		return weekStartDay;
	}

	/**
	 * @param weekStartDay
	 *            Calendar.SUNDAY - Calendar.SATURDAY (1-7);
	 */
	public void setFirstDayOfWeek(int weekStartDay) {
		// Rotates weekDays by one character when the start day changes. Switching to Monday moves
		// the first character to the end, so "0111110" becomes "1111100"; any other new value
		// moves the last character to the front, so "1111100" becomes "0111110".
		if (this.weekStartDay != weekStartDay) {
			this.weekStartDay = weekStartDay;
			if (weekStartDay == Calendar.MONDAY) {
				weekDays = weekDays.substring(1) + weekDays.substring(0, 1);
			} else {
				weekDays = weekDays.substring(6) + weekDays.substring(0, 6);
			}
		}
	}

	public String getPeriodicityString(Context context) {
		// Values below 1000 and the value 1001 use fixed labels from the string array. Other
		// values print work days, then the time_after_prefix text, then rest days; e.g. 2001 shows
		// one work day and then two rest days.
		int periodicity = getNewPeriodicity();
		if (periodicity < 1000) {
			return context.getResources().getStringArray(R.array.frame_pref3_i_work_type)[0];// Every
																								// day
		} else if (periodicity == SCHED_N_PERIODICY_EVERY_2DAYS) {
			return context.getResources().getStringArray(R.array.frame_pref3_i_work_type)[1];// Every
																								// 2
																								// days
		} else {
			int daysOff = periodicity / 1000;
			int workDays = periodicity % 1000;
			return DateUtils.getDaysWithSuffix(context, workDays) + " "
					+ context.getString(R.string.time_after_prefix) + " "
					+ DateUtils.getDaysWithSuffix(context, daysOff);
		}

	}

	/**
	 * Checks only weekday slots 0–6; the common slot 7 does not count.
	 */
	public boolean hasSpecialDays() {
		for (int i = 0; i < 7; i++) {
			if (weekDaySettings[i] != null) {
				return true;
			}
		}
		return false;
	}

	public void copyFrom(int currentAccountId) {
		// Stores another account's serialized settings under this instance's key and clears the
		// cache. This object's fields keep their old values, so the copied settings appear only
		// through a later getInstance.
		ScheduleSettings sSettiings = getInstance(currentAccountId);
		String data = sSettiings.toJSONString();
		String key = (employeeId == 0 ? "" : employeeId + "_") + "pref_schedule_settings";
		SettingsServices.set(key, data);
		reset();
	}

	private int convertPeriodicity(int p) {
		// Unknown legacy codes map to every day.
		switch (p) {
		case SCHED_PERIODICY_3AFTER3:
			return SCHED_N_PERIODICY_3AFTER3;
		case SCHED_PERIODICY_2AFTER2:
			return SCHED_N_PERIODICY_2AFTER2;
		case SCHED_PERIODICY_EVERY_3DAYS:
			return SCHED_N_PERIODICY_EVERY_3DAYS;
		case SCHED_PERIODICY_EVERY_2DAYS:
			return SCHED_N_PERIODICY_EVERY_2DAYS;
		case SCHED_PERIODICY_EVERY_DAY:
			return SCHED_N_PERIODICY_EVERY_DAY;
		default:
			return SCHED_N_PERIODICY_EVERY_DAY;
		}
	}

	public static int weekDayToIndex(int weekDay) {
		// Calendar.SUNDAY (1) maps to 6, and MONDAY (2) through SATURDAY (7) map to 0–5, so slots
		// run Monday first.
		return weekDay == 1 ? 6 : (weekDay - 2);
	}
}
