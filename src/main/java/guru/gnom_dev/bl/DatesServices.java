/*
 * Keeps one day record per child account per calendar day and derives booking data from those
 * records. Callers asking for a day, week or month go through ensureDateCreated, which compares
 * the id with the range cached in minDateId and maxDateId and extends it with generateDatePack.
 * refreshDatesRange re-reads that range from DatesDA, and on a miss the getters fall back to
 * recalculateAllDates. fillDatesEventsData turns schedule bookings into each day's free periods,
 * stored as "from-to;" offsets in 100-second units, caches them in the "dt_addons" hash and queues
 * online copies. getAvailableTimeSlots slices those periods into start points, and a lazily built
 * hash of day-discount values decides the cheapest price for each point.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.common.primitives.Ints;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.DatesDA;
import guru.gnom_dev.db.MiscDA;
import guru.gnom_dev.db.OnlineDatesDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.DateSynchEntity;
import guru.gnom_dev.entities_pack.DayDiscountEntity;
import guru.gnom_dev.entities_pack.DayWorkTime;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.TextEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.controls.FlowLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Instances serve only the SynchService overrides below; every other member is static and shares
 * the cached range fields and discount hash.
 */
@SuppressWarnings("WeakerAccess")
public class DatesServices extends SynchService {
	/**
	 * Result row of getAvailableTimeSlots: one day record and the bookable start points found on
	 * it.
	 */
	public static class DaySlotsInfo {
		private DateSynchEntity date;
		private List<TimeSlotInfo> points;

		public DaySlotsInfo(DateSynchEntity date, List<TimeSlotInfo> points) {
			this.date = date;
			this.points = points;
		}

		public int getDayId() {
			return date.id;
		}

		public int getEmployeeId() {
			return date.employeeId;
		}

		public List<TimeSlotInfo> getPoints() {
			return points;
		}

		public DateSynchEntity getDate() {
			return date;
		}
	}

	/**
	 * One bookable start point: time is absolute epoch ms (day start plus offset), discountId the
	 * day-discount id for that moment, 0 when none was chosen.
	 */
	public static class TimeSlotInfo {
		private long time;
		private int discountId;

		public TimeSlotInfo(long time, int discountId) {
			this.time = time;
			this.discountId = discountId;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public int getDiscountId() {
			return discountId;
		}

		public void setDiscountId(int discountId) {
			this.discountId = discountId;
		}
	}

	/**
	 * Lowest and highest day ids present for all accounts; null until refreshDatesRange first
	 * runs, and only refreshDatesRange assigns them.
	 */
	private static Integer minDateId;
	private static Integer maxDateId;
	/**
	 * Monitor held by generateDatePack for the whole generation; isGeneratingDates is true while
	 * it runs, and one waiter is notified in its finally block.
	 */
	private final static Object _generating = new Object();
	/**
	 * Day-discount entities by id, filled lazily by getDiscountHash and emptied by
	 * resetDiscountHash whenever the discount list is saved.
	 */
	private static final Map<Integer, DayDiscountEntity> discountHash = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Asks MiscDA on a new thread to load the "dt_addons" hashed values, passing the previous year
	 * and the year two ahead as string bounds; the caller does not wait for it.
	 */
	public static void loadCache() {
		new Thread(() -> {
			int year = DateUtils.getCurrentYear();
			MiscDA.loadHashedValues("dt_addons", (year - 1) + "", (year + 2) + "");
		}).start();
	}

	/**
	 * Returns the first employee, in the order DatesDA returns that day's records, whose available
	 * periods fully contain period ([start,end] in epoch ms), else eIds.get(0), so eIds must not
	 * be empty. Only the day of period[0] is looked up.
	 */
	public static int getFirstAvailableEmpForPeriod(List<Integer> eIds, long[] period) {
		List<DateSynchEntity> dates = DatesDA.getInstance().getDates(DateUtils.getDayId(period[0]), Ints.toArray(eIds));
		for (DateSynchEntity date : dates) {
			for (long[] ap : getAvailablePeriods(date))
				if (period[0] >= ap[0] && period[1] <= ap[1])
					return date.employeeId;
		}
		return eIds.get(0);
	}

	/**
	 * Builds bookable start points between the days of from and to; needSlotVal is the slot length
	 * in minutes, and below 2, or with no employees, the result is empty. Mode "and" needs every
	 * employee free at once; any other mode lists each employee separately.
	 */
	public static List<DaySlotsInfo> getAvailableTimeSlots(long from, long to, int needSlotVal, int[] eIds, String mode) {
		List<DaySlotsInfo> result = new ArrayList<>();
		if (needSlotVal < 2 || eIds == null || eIds.length == 0)
			return result;

		Map<Integer, List<DateSynchEntity>> allDatesMap = new HashMap<>();
		int maxMeetingGap = 0;
		for (int eId : eIds) {
			// toSend=true skips the add-on cache, so periods are recomputed from bookings, and
			// online copies are queued as a side effect.
			List<DateSynchEntity> ds = DatesDA.getInstance().getDates(eId, DateUtils.getDayId(from), DateUtils.getDayId(to), -1, true);
			fillDatesEventsData(ds, true);
			allDatesMap.put(eId, ds);
			// The widest meeting gap among the employees spaces the joint "and" slots.
			maxMeetingGap = Math.max(maxMeetingGap, ScheduleSettings.getInstance(eId).getMeetingGap());
		}

		// The first employee's day list is narrowed in place to its overlap with each other
		// employee in turn, then only that list is sliced; those entities' available periods are
		// overwritten in memory.
		if ("and".equals(mode)) {
			for (int i = 1; i < eIds.length; i++) {
				mergePeriods(allDatesMap.get(eIds[0]), allDatesMap.get(eIds[i]), needSlotVal);
			}
			fillSlotsForDates(result, allDatesMap.get(eIds[0]), needSlotVal, maxMeetingGap, true, eIds);
		} else {
			for (int eId : eIds) {
				fillSlotsForDates(result, allDatesMap.get(eId), needSlotVal, ScheduleSettings.getInstance(eId).getMeetingGap(), false, eIds);
			}
		}

		// Sorted by day id, then employee id, because the per-employee branch appends employee by
		// employee.
		Collections.sort(result, (o1, o2) -> o1.getDayId() == o2.getDayId() ? Integer.compare(o1.getEmployeeId(), o2.getEmployeeId()) : Integer.compare(o1.getDayId(), o2.getDayId()));

		return result;
	}

	/**
	 * Replaces each rs1 day's available periods with the overlap with the rs2 day of the same id.
	 * Days missing from rs2 or lacking periods on either side get an empty string and produce no
	 * slots. The letters g and e and a trailing ";" are stripped before parsing.
	 */
	private static void mergePeriods(List<DateSynchEntity> rs1, List<DateSynchEntity> rs2, int slotLen) {
		Map<Integer, DateSynchEntity> hash = new HashMap<>();
		for(DateSynchEntity d : rs2)
			hash.put(d.id, d);

		for(DateSynchEntity d1 : rs1) {
			DateSynchEntity d2 = hash.get(d1.id);
			if(d2 == null || !d1.hasAvailablePeriods() || !d2.hasAvailablePeriods())
				d1.setAvailablePeriods("");
			else
				d1.setAvailablePeriods(mergePeriod2(getSlots(d1.getAvailablePeriods().replaceAll(";[\\s]*$", "").replaceAll("[ge]*", "").split(";"), slotLen), getSlots(d2.getAvailablePeriods().replaceAll(";[\\s]*$", "").replaceAll("[ge]*", "").split(";"), slotLen), slotLen));
		}
	}

	/**
	 * Intersects every pair from p1 and p2 (minutes), keeps overlaps at least minRange long and
	 * writes them back as "from-to;..." in 100-second units without the last separator. Disjoint
	 * pairs give to < from, a negative length, so they fail the check. Example: 540-720 and
	 * 600-900 overlap to 600-720, written as 360-432.
	 */
	private static String mergePeriod2(List<Long[]> p1, List<Long[]> p2, int minRange) {
		List<Long[]> result = new ArrayList<>();
		for(int i1 = 0; i1 < p1.size(); i1++)
			for(int i2 = 0; i2 < p2.size(); i2++) {
				Long[] mp = mergePeriod(p1.get(i1), p2.get(i2));
				if (mp[1] - mp[0] >= minRange)
					result.add(mp);
			}

		StringBuilder sb = new StringBuilder();
		for(Long[] r : result) {
			sb.append(60 * r[0] / 100).append("-").append(60 * r[1] / 100).append(";");
		}
		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Overlap of two [from,to] pairs: the later start and the earlier end; the result is not
	 * checked here.
	 */
	private static Long[] mergePeriod(Long[] p1, Long[] p2) {
		Long f = Math.max(p1[0], p2[0]);
		Long t = Math.min(p1[1], p2[1]);
		return new Long[] { f, t };
	}

	/**
	 * Parses "from-to" strings in 100-second units into minute pairs (value*100/60, rounded down)
	 * and keeps only those at least slotLen minutes long; empty entries are skipped. Example:
	 * "324-432" gives 540-720.
	 */
	private static List<Long[]> getSlots(String[] avPeriods, int slotLen) {
		List<Long[]> result = new ArrayList<>();
		for(String period : avPeriods) {
			if (TextUtils.isEmpty(period))
				continue;

			String[] fromTo = period.split("-");
			long from = (100 * Long.parseLong(fromTo[0])) / 60;
			long to = (100 * Long.parseLong(fromTo[1])) / 60;
			if(to - from >= slotLen) {
				result.add(new Long[]{ from, to });
			}
		}

		return result;
	}

	/**
	 * Slices each day's available periods into start points spaced needSlotVal plus meetingGap
	 * minutes apart and adds a DaySlotsInfo per day that has any. With withDiscounts each point
	 * starts at discount 0 and a second pass picks the cheapest across all eIds; otherwise the
	 * day's own discount id at that offset is used.
	 */
	private static void fillSlotsForDates(List<DaySlotsInfo> slots, List<DateSynchEntity> dates, int needSlotVal, int meetingGap, boolean withDiscounts, int[] eIds) {
		// Points must begin more than one hour from now; earlier ones are dropped, but stepping
		// continues past them.
		long now = System.currentTimeMillis() + 3600000L;
		for(DateSynchEntity d : dates) {
			if (!d.hasAvailablePeriods())
				continue;

			String periodsS = d.getAvailablePeriods();
			periodsS = periodsS.replaceAll(";[\\s]*$", "").replaceAll("[ge]*", "");
			String[] avPeriods = periodsS.split(";");
			List<TimeSlotInfo> os = new ArrayList<>();
			long tickStart = DateUtils.getDayStart(d.getTicks());
			for (String period : avPeriods) {
				if (TextUtils.isEmpty(period))
					continue;

				String[] fromTo = period.split("-");
				long from = (100 * Long.parseLong(fromTo[0])) / 60;
				long to = (100 * Long.parseLong(fromTo[1])) / 60;
				// A step is taken while a full slot still fits. Example: window 540-720, 60-minute
				// slots, 15-minute gap gives 540 and 615; 690 leaves 30 minutes and stops. The
				// 100000 cap bounds the points per day.
				while (to - from >= needSlotVal && os.size() < 100000) {
					long tm = tickStart + from * 60000L;
					if(tm > now) {
						os.add(new TimeSlotInfo(tm, withDiscounts ? 0 : d.getDiscountId(from * 60000L)));
					}
					from += needSlotVal + meetingGap;
				}
			}
			if (os.size() > 0)
				slots.add(new DaySlotsInfo(d, os));
		}

		// The second pass walks all of slots and fetches the day's records for all eIds once per
		// new day id; when a fresh lookup finds no records that entry is skipped and keeps
		// discount 0.
		if(withDiscounts) {
			List<DateSynchEntity> dayList = new ArrayList<>();
			int lastDayId = -1;
			for(DaySlotsInfo dsi : slots) {
				if(lastDayId != dsi.getDayId()) {
					dayList = getDates(dsi.getDayId(), eIds);
					lastDayId = dsi.getDayId();
					if(dayList.size() < 1)
						continue;
				}
				// Offsets are taken from the day start of the first record, since all records
				// share the day id.
				long tickStart = DateUtils.getDayStart(dayList.get(0).getTicks());
				for(TimeSlotInfo ti : dsi.getPoints()) {
					setTimeInfoDiscountId(ti, dayList, tickStart);
				}
			}
		}
	}

	/**
	 * Among the day's records, picks the discount id at this point's offset with the lowest value;
	 * ids with no known entity are ignored, and 0 remains when none qualifies.
	 */
	private static void setTimeInfoDiscountId(TimeSlotInfo ti, List<DateSynchEntity> dayList, long tickStart) {
		int discId = 0;
		Double value = Double.MAX_VALUE;
		for(DateSynchEntity d : dayList) {
			int discountId = d.getDiscountId(ti.getTime() - tickStart);
			Double curVal = getDiscountValue(discountId);
			if (curVal != null && value > curVal) {
				value = curVal;
				discId = discountId;
			}
		}
		ti.setDiscountId(discId);
	}

	/**
	 * Builds the badge picker for a day. With no saved badges it returns a single row that opens
	 * the new-badge dialog; otherwise a flow of chips with the day's current badge first and
	 * marked for removal, plus a trailing "+" chip. Each click calls onDone first.
	 */
	public static View getDateBadgesView(Activity activity, DateSynchEntity d, Action0 onDone) {
		View.OnClickListener addListener = v -> {
			if (onDone != null)
				onDone.call();
			// A badge typed in the dialog replaces the day's badge and is saved; with a null day
			// the choice is dropped.
			DatesServices.getNewDateBadge(activity, true, (Action1<TextEntity>) newBadge -> {
				if (d != null) {
					d.setBadge(newBadge.getTitle());
					updateDateEntity(d);
				}
			});
		};

		View.OnClickListener clickListener = v -> {
			if (onDone != null)
				onDone.call();
			String topTitle = (String) v.getTag(R.id.tagText);
			Integer del = (Integer) v.getTag(R.id.deleteButton);
			// A chip tagged deleteButton=1 is the current badge, so clicking it removes that text
			// from the badge; any other chip becomes the badge.
			String t = del != null && del == 1 ? d.getBadge().replace(topTitle, "") : topTitle;
			d.setBadge(t);
			updateDateEntity(d);
		};

		List<TextEntity> eMojList = DatesServices.getAllUsedDateBadges();
		String badge = d.getBadge();
		// The current badge is removed where it appears by title and re-inserted at the front, so
		// it shows first even when missing from the saved list.
		if(!TextUtils.isEmpty(badge)) {
			for (int i = 0; i < eMojList.size(); i++) {
				if (TextUtils.equals(eMojList.get(i).getTitle(), badge)) {
					eMojList.remove(i);
					break;
				}
			}

			eMojList.remove(badge);
			eMojList.add(0, new TextEntity(badge));
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(eMojList.size() == 0) {
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_custom_dialog_list, null);
			TextView tvTitle = layout.findViewById(R.id.titleTextView);
			tvTitle.setText(activity.getString(R.string.choose_emoji_title));

			layout.setOnClickListener(addListener);

			return layout;
		} else {
			ViewGroup rootLayout = (LinearLayout)inflater.inflate(R.layout.item_date_badges_list, null);
			FlowLayout layout = rootLayout.findViewById(R.id.container);

			// The "+" chip comes after the real badges and gets addListener instead of
			// clickListener.
			eMojList.add(new TextEntity("+"));
			for (TextEntity e : eMojList) {
				String t = e.getTitle();
				ViewGroup group = (ViewGroup) inflater.inflate(R.layout.item_date_badges_item, null);
				((TextView) group.findViewById(R.id.titleTextView)).setText(t);
				group.setTag(R.id.tagText, t);
				if (TextUtils.equals(t, badge)) {
					group.findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
					group.setTag(R.id.deleteButton, 1);
				}
				group.setOnClickListener(TextUtils.equals("+", t) ? addListener : clickListener);
				layout.addView(group);
			}

			return rootLayout;
		}
	}

	/**
	 * Asks for a badge with a text dialog: input is trimmed and passed through
	 * TextUtilsExt.cutToLength with limit 1, empty results are ignored and any exception in
	 * handling is swallowed. Only with needSetup is there a setup button, which opens
	 * PlainListActivity for date images.
	 */
	public static void getNewDateBadge(Activity activity, boolean needSetup, Action1<TextEntity> valueCall) {
		GUIUtils.getValueFromDialog(activity, getContext().getString(R.string.choose_emoji_title), 1,
				"", "Emoji",
				v -> {
					try {
						v = v.trim();
						v = TextUtilsExt.cutToLength(v, 1, false, true);
						if (TextUtils.isEmpty(v))
							return;
						TextEntity e = new TextEntity(v);

						if (valueCall != null)
							valueCall.call(e);
					} catch (Exception ex) { }
				},
				needSetup ? activity.getString(R.string.setup_title) : null,
				() -> {
					Intent intent = new Intent(activity, PlainListActivity.class);
					intent.putExtra("kind", PlainListActivity.KIND_DATE_IMAGES);
					activity.startActivity(intent);
				});
	}

	/**
	 * Badges stored under the "date_badges" setting, as text entities.
	 */
	public static List<TextEntity> getAllUsedDateBadges() {
		return TextEntity.getAll(getContext(), "date_badges");
	}

	/**
	 * Moves the badge to the front of the saved list and rewrites "date_badges" as a JSON array of
	 * titles, or "" when empty; blank titles are ignored, and remove uses TextEntity equality to
	 * drop an older copy.
	 */
	private static void addNewDateBadge(TextEntity date) {
		if (TextUtils.isEmpty(date.getTitle()))
			return;

		List<TextEntity> badges = DatesServices.getAllUsedDateBadges();
		badges.remove(date);
		badges.add(0, date);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < badges.size(); i++) {
			jsonArray.put(badges.get(i).getTitle());
		}

		SettingsServices.set("date_badges", jsonArray.length() == 0 ? "" : jsonArray.toString());
	}

	/**
	 * Saves a single day, refreshes the GUI and starts DataSynchService.
	 */
	private static void updateDateEntity(DateSynchEntity d) {
		List<DateSynchEntity> updatedList = new ArrayList<>();
		updatedList.add(d);
		DatesDA.getInstance().insertOrUpdate(updatedList);
		GnomApplication.fireUpdateGui();
		DataSynchService.start(getContext());
	}

	/**
	 * Sets every stored day of fromEId to employee toEId and passes the list to insertOrUpdate;
	 * what happens to the source rows depends on how DatesDA keys them.
	 */
	public static void copy(int fromEId, int toEId) {
		List<DateSynchEntity> dates = DatesDA.getInstance().getAllDates(fromEId);
		for(DateSynchEntity d : dates)
			d.employeeId = toEId;
		DatesDA.getInstance().insertOrUpdate(dates);
	}

	/**
	 * Copies schedule periods into past days of eId, then writes current working periods into days
	 * from today through fromId and marks them status 1.
	 */
	public static synchronized void saveOldScheduleForDates(int eId, int fromId) {
		int todayId = DateUtils.getTodayId();
		updateScheduleForPastDates(eId, todayId);
		updateScheduleForDates(eId, todayId, fromId);
	}

	/**
	 * From the schedule's start day onward, drops each day's own schedule and recomputes
	 * isWorking, keeping any special working override, then saves and refreshes the online copies.
	 */
	public static synchronized void applyNewSchedule(int employeeId, ScheduleSettings schedule) {
		int sdi = DateUtils.getDayId(schedule.getStartTimeFrame());
		List<DateSynchEntity> dates = DatesDA.getInstance().getDatesRange(sdi, Integer.MAX_VALUE, new int[]{ employeeId });
		for (DateSynchEntity d : dates) {
			d.setSchedule(null);
			setupIsWorkingBySpecialSchedule(d, schedule);
		}

		DatesDA.getInstance().insertOrUpdate(dates);
		OnlineDatesServices.updateAll("applyNewSchedule");
	}

	/**
	 * Saves the discount list under "day_discounts" with short keys t, i, p and optional c and v
	 * (left out when 0), plus maxId. The hash is cleared afterwards, so the next lookup reloads
	 * the saved list.
	 */
	@SuppressWarnings("unchecked")
	public static void saveAllDayPriceFactors(List<PlainListEntityBase> newList) {
		// One-element array captures MaxId as it was when saving began, for use inside the lambda.
		int[] maxId = { DayDiscountEntity.MaxId };
		SettingsServices.putEntityListToSettings("day_discounts", newList, settings -> settings.put("maxId", maxId[0]), o -> {
			DayDiscountEntity d = (DayDiscountEntity) o;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("t", d.getTitle());
				jsonObject.put("i", d.id);
				jsonObject.put("p", d.position);
				if(d.getColor() != 0)
					jsonObject.put("c", d.getColor());
				if(d.value != 0)
					jsonObject.put("v", d.value);
				return jsonObject;
			} catch (JSONException e) {
				ErrorServices.save(e);
				return null;
			}
		});

		resetDiscountHash();
	}

	/**
	 * Returns the discount with the lowest value among the employees' day records at time's offset
	 * within its day, or null when no record's discount id maps to a known entity.
	 */
	public static DayDiscountEntity getDiscount(long time, int[] eIds) {
		int day_did = Integer.MIN_VALUE;
		Double discVal = Double.MAX_VALUE;
		List<DateSynchEntity> dates = DatesDA.getInstance().getDates(DateUtils.getDayId(time), eIds);
		for(DateSynchEntity d : dates) {
			int d_did = d.getDiscountId(time - DateUtils.getDayStart(time));
			Double dv = getDiscountValue(d_did);
			if(dv != null && discVal > dv) {
				day_did = d_did;
				discVal = dv;
			}
		}

		return day_did == Integer.MIN_VALUE ? null : getDiscountEntity(day_did);
	}

	/**
	 * The day's discount periods as (from, to, discount id) triples, or an empty list when the day
	 * has no record; isInDiscountPeriod compares from and to against times of day in 100-second
	 * units.
	 */
	public static List<Triple<Long, Long, Integer>> getDiscountPeriods(int dayId, int eId) {
		List<Triple<Long, Long, Integer>> result = new ArrayList<>();
		DateSynchEntity date = DatesDA.getInstance().getDate(dayId, eId);
		if(date == null)
			return result;
		return date.getDayDiscountPeriods();
	}

	/**
	 * True when the time of day falls in any [from, to) period. Example: 9:30 is 570 minutes, and
	 * 570*60000/100000 gives 342. The Date getters use the default time zone.
	 */
	public static boolean isInDiscountPeriod(List<Triple<Long, Long, Integer>> dps, long time) {
		Date tDate = new Date(time);
		long t = (60 * tDate.getHours() + tDate.getMinutes()) * 60000L / 100000L;
		for(Triple<Long, Long, Integer> dp : dps) {
			long f = dp.component1();
			long to = dp.component2();

			if(t >= f && t < to)
				return true;
		}

		return false;
	}

	/**
	 * Loads discounts from settings and sets MaxId from the value returned; when none exist, a
	 * regular-price entry with id 0 is saved first and loading is repeated.
	 */
	public static List<DayDiscountEntity> getAllDayDiscounts() {
		List<DayDiscountEntity> result = new ArrayList<>();
		DayDiscountEntity.MaxId = SettingsServices.getEntityListFromSettings("day_discounts", o -> result.add(new DayDiscountEntity(o)));

		if(result.size() == 0) {
			List<PlainListEntityBase> initialList = new ArrayList<>();
			initialList.add(new DayDiscountEntity(0, DBTools.getContext().getString(R.string.regular_price)));
			DayDiscountEntity.MaxId++;
			saveAllDayPriceFactors(initialList);
			return getAllDayDiscounts();
		}

		return result;
	}

	/**
	 * Lookup in the lazily built hash; null for unknown ids.
	 */
	public static DayDiscountEntity getDiscountEntity(int dayDiscountId) {
		return getDiscountHash().get(dayDiscountId);
	}

	/**
	 * Value of that discount, or null for an unknown id, which the callers here skip as no
	 * candidate.
	 */
	public static Double getDiscountValue(int dayDiscountId) {
		DayDiscountEntity d = getDiscountEntity(dayDiscountId);
		return d == null ? null : d.value;
	}

	public static void resetDiscountHash() {
		discountHash.clear();
	}

	/**
	 * Class lock lets one thread at a time fill an empty map from getAllDayDiscounts.
	 */
	private static synchronized Map<Integer, DayDiscountEntity> getDiscountHash() {
		if(discountHash.isEmpty()) {
			for(DayDiscountEntity d : getAllDayDiscounts()) {
				discountHash.put(d.id, d);
			}
		}

		return discountHash;
	}

	/**
	 * Smallest per-day discount across the employees' records, with null counting as 0; 0 when
	 * PaymentLogic disallows time discounts. With no records found the result stays
	 * Double.MAX_VALUE.
	 */
	public static Double getDayDiscount(int dayId, int[] eIds) {
		if(!PaymentLogic.canUseTimeDiscounts(null))
			return 0d;

		double result = Double.MAX_VALUE;
		List<DateSynchEntity> r = getDates(dayId, eIds);
		for(DateSynchEntity d : r) {
			Double dayDiscount = d.getDayDiscount();
			dayDiscount = dayDiscount == null ? 0d : dayDiscount;
			result = Math.min(result, dayDiscount);
		}

		return result;
	}

	/**
	 * Changed day records for upload come from DatesDA.
	 */
	@Override
	protected List<BaseSynchEntity> getChanges() {
		return DatesDA.getInstance().getChangedItems();
	}

	/**
	 * DatesDA also stores downloaded day records.
	 */
	@Override
	public BaseSynchDA getEntityDA() {
		return DatesDA.getInstance();
	}

	/**
	 * After downloaded days are stored, widens the local range to cover their ids. Generation runs
	 * from the current min down to the lowest downloaded id and from the current max up to the
	 * highest, then the cached range is reread; an empty download changes nothing.
	 */
	@Override
	protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> downloadedList, boolean hasErrors) {
		super.onAfterDownloadedEntitiesInserted(downloadedList, hasErrors);
		if(downloadedList.size() == 0)
			return;

		int curMax = getMaxDateId();
		int curMin = getMinDateId();
		int downMax = 0;
		int downMin = Integer.MAX_VALUE;
		for(BaseSynchEntity e : downloadedList) {
			DateSynchEntity d = (DateSynchEntity) e;
			downMin = Math.min(downMin, d.id);
			downMax = Math.max(downMax, d.id);
		}

		boolean reset = false;

		if(curMin > downMin) {
			generateDatePack(curMin, downMin);
			reset = true;
		}

		if(curMax < downMax) {
			generateDatePack(curMax, downMax);
			reset = true;
		}

		if(reset)
			refreshDatesRange();
	}

	/**
	 * With no cached range, creates days from 62 before to 93 after today; otherwise regenerates
	 * the cached range.
	 */
	@SuppressWarnings("ConstantConditions")
	private static void generateInitialDatePack() {
		int minId = DatesServices.minDateId == null ? DateUtils.getDayId(DateUtils.addDays(System.currentTimeMillis(), -62)) : DatesServices.minDateId;
		int maxId = DatesServices.minDateId == null ? DateUtils.getDayId(DateUtils.addDays(System.currentTimeMillis(), 93)) : DatesServices.maxDateId;
		generateDatePack(minId, maxId);
	}

	/**
	 * Set by generateDatePack; ensureDateCreated and refreshDatesRange check it before waiting on
	 * _generating.
	 */
	private static boolean isGeneratingDates;

	/**
	 * Fills day records for every child account, walking one day at a time from minId toward maxId
	 * in either direction; the calendar moves before the first check, so minId itself is not
	 * visited. Missing days get isWorking from the schedule rule; existing days without a special
	 * schedule are saved only when the rule changes isWorking. All collected records are written
	 * in one insertOrUpdate.
	 */
	public static synchronized void generateDatePack(int minId, int maxId) {
		synchronized (_generating) {
			isGeneratingDates = true;
			try {
				int[] aids = ChildAccountEntity.getAllIdsAsArray();
				List<DateSynchEntity> result = new ArrayList<>();
				boolean forward = maxId > minId;
				int tDId = DateUtils.getTodayId();
				// Past days are finalized only on or after the later of the account start day and
				// a fixed floor day id.
				int minDateId = DateUtils.getDayId(SettingsServices.getLong("account_start", -1));
				minDateId = Math.max(20230401, minDateId);
				HashMap<Integer, HashMap<Integer, DateSynchEntity>> existingDates = DatesDA.getInstance().getDatesRangeById(minId, maxId, aids);
				long time = DateUtils.convertDayIdToTicks(minId);
				DateSynchEntity d0 = DatesDA.getInstance().getDate(minId);
				// Indexes continue from the stored record for minId when there is one, so new days
				// stay contiguous with existing ones.
				int dayIdx = d0 == null ? DateUtils.getDayIdxFromId(minId) : d0.idx;
				Log.d("GNOM_DATES", minId + ":" + dayIdx);

				int firstDayOfWeek = ScheduleSettings.getInstance(0).getFirstDayOfWeek();

				for (int aId : aids) {
					Calendar calendar = DateUtils.mkCalendar(time);
					calendar.setFirstDayOfWeek(firstDayOfWeek);
					HashMap<Integer, DateSynchEntity> evs = existingDates.get(aId);
					int tDayId = dayIdx;

					DateSynchEntity existingOne;
					// Stops once the day just handled reaches maxId, so the walk runs from minId
					// exclusive to maxId inclusive.
					do {
						calendar.add(Calendar.DATE, forward ? 1 : -1);
						long dayTime = calendar.getTimeInMillis();
						tDayId += forward ? 1 : -1;
						int dayId = DateUtils.getDayId(dayTime);

						existingOne = evs == null ? null : evs.get(dayId);
						if (existingOne == null) {
							existingOne = new DateSynchEntity();
							existingOne._isNew = true;
							existingOne.setId(dayId);
							existingOne.employeeId = aId;
							existingOne.idx = tDayId;
							existingOne.isWorking = ScheduleSettings.getInstance(existingOne.employeeId).isWorkingDayAccordingToRule(existingOne.getTicks());
							result.add(existingOne);
						} else if (!existingOne.hasSpecialSchedule()) {
							boolean isWorking = ScheduleSettings.getInstance(existingOne.employeeId).isWorkingDayAccordingToRule(existingOne.getTicks());
							if(isWorking != existingOne.isWorking) {
								existingOne.isWorking = isWorking;
								result.add(existingOne);
							}
						}

						// A past day still at status 0 gets the current rule's periods copied in,
						// unless it has a special schedule or is not working, then status 1 so
						// neither this nor setScheduleForPast repeats it.
						if (existingOne.id < tDId && existingOne.status == 0 && existingOne.id >= minDateId) {
							if (!existingOne.hasSpecialSchedule() && existingOne.isWorking) {
								existingOne.setSchedulePeriods(ScheduleSettings.getDayWorkingPeriodsString(existingOne));
							}

							existingOne.status = 1;
						}
					} while (forward ? existingOne.id < maxId : existingOne.id > maxId);
				}

				DatesDA.getInstance().insertOrUpdate(result);
			} finally {
				isGeneratingDates = false;
				// Wakes one thread waiting on _generating.
				_generating.notify();
			}
		}
	}

	/**
	 * Same without statistics.
	 */
	public static void fillDatesEventsData(List<DateSynchEntity> dlist, boolean toSend) {
		fillDatesEventsData(dlist, toSend, null);
	}

	/**
	 * Computes each day's event counts and free periods from
	 * ScheduleSettings.getDayScheduleGetForFillDates and caches them. With toSend false a cached
	 * add-on is used when present; with toSend true it is recomputed and, for today onward, an
	 * online copy goes to OnlineDatesDA. Past days go to setScheduleForPast instead of getting
	 * periods.
	 */
	public static void fillDatesEventsData(List<DateSynchEntity> dlist, boolean toSend, Map<String, String> stats) {
		if (dlist == null || dlist.size() == 0)
			return;

		// Open group events are added only when sending and the "use_gr_serv" setting is on.
		boolean useGroupServices = toSend && SettingsServices.getBool("use_gr_serv", false);
		List ssList = toSend ? new ArrayList<>() : null;
		StringBuilder sb = new StringBuilder();
		int todayId = DateUtils.getTodayId();
		long now = System.currentTimeMillis();
		List<DateSynchEntity> updateDates = new ArrayList<>();
		List<DateSynchEntity> setForPast = new ArrayList<>();
		for (int i = dlist.size() - 1; i >= 0; i--) {
			DateSynchEntity dvs = dlist.get(i);

			if (!toSend && fillDateAddonFromCached(dvs, now))
				continue;

			JSONArray jsonArray = new JSONArray();
			long ticks = dvs.getTicks();
			List<BookingSynchEntity> dayBookings = null;
			// A failure while reading bookings is tracked and the day continues with no bookings,
			// so its free periods come out empty.
			try {
				List<DateSynchEntity> periodBookingsWrapper = new ArrayList<>();
				periodBookingsWrapper.add(dvs);
				HashMap<Integer, List<BookingSynchEntity>> periodBookings = ScheduleSettings.getDayScheduleGetForFillDates(new int[]{dvs.employeeId}, periodBookingsWrapper, toSend);
				dayBookings = periodBookings.get(dvs.employeeId);
				dvs.setEventsForCount(dayBookings);
			} catch (Exception e) {
				TrackUtils.onActionSpecial("DateServices", "GeerateDates", e);
				dayBookings = null;
			}
			sb.setLength(0);

			if (dayBookings == null)
				dayBookings = new ArrayList<>();

			if (dvs.id >= todayId) {
				long lt = -1;
				long mas = 0;
				for (BookingSynchEntity b : dayBookings) {
					// Bookings with a null id are read as free windows of a working day, turned
					// into offsets from the day's ticks in 100-second units; comments is written
					// before each start and result before each end.
					if (b.id == null) {
						if (dvs.isWorking) {
							long f = (b.getStartDt() - ticks) / 100000L;
							long t = (b.endDt - ticks) / 100000L;
							// A window starting where the last ended extends it: the text is cut
							// back after the last '-' and the new end written. Example: 324-360
							// then 360-400 become "324-400;".
							if (f == lt)
								sb.setLength(sb.lastIndexOf("-") + 1);
							else
								sb.append(b.comments).append(f).append("-");
							lt = t;
							sb.append(b.result).append(lt).append(";");
							// mas keeps the longest single window in ms; after a merge it measures
							// only the new window.
							mas = Math.max(mas, (t - f) * 100000L);
						}
					} else if (useGroupServices)
						addGroupEvent(jsonArray, b, dvs);
				}

				String json = jsonArray.length() == 0 ? "" : jsonArray.toString();
				dvs.setAvailablePeriods(sb.toString());
				dvs.setMaxAvailableSlot(mas);
				if (ssList != null)
					ssList.add(OnlineDatesServices.fromDate(dvs, json));
			} else {
				setForPast.add(dvs);
			}

			updateDates.add(dvs);
		}

		// All processed days, past ones included, go to the add-on cache; past days store no
		// available periods there.
		addFilledDateToCache2(updateDates);
		setScheduleForPast(setForPast);
		if (toSend) {
			if (stats != null) {
				StringBuilder allP = new StringBuilder();
				// stats gets the ids of all pending online changes and the number of copies built
				// in this call.
				List<BaseSynchEntity> ids = OnlineDatesDA.getInstance().getChangedItems();
				for (BaseSynchEntity bs : ids) {
					allP.append(bs.getId()).append(",");
				}
				stats.put("ids", allP.toString());
				stats.put("tosend", ssList == null ? "null" : ssList.size() + "");
			}
			OnlineDatesDA.getInstance().insertOrUpdate(ssList);
		}
	}

	/**
	 * Finalizes past days of eId chosen by DatesDA.getPastDatesToUpdate between the later of
	 * account start and the floor day id, and nowDid.
	 */
	public static void updateScheduleForPastDates(int eId, int nowDid) {
		int minDateId = DateUtils.getDayId(SettingsServices.getLong("account_start", -1));
		minDateId = Math.max(20230401, minDateId);
		List<DateSynchEntity> setForPast = DatesDA.getInstance().getPastDatesToUpdate(eId, minDateId, nowDid);
		setScheduleForPast(setForPast);
	}

	/**
	 * Writes current working periods into every day of eId from fromDayId to toDayId and sets
	 * status 1, special schedules included.
	 */
	public static void updateScheduleForDates(int eId, int fromDayId, int toDayId) {
		List<DateSynchEntity> dates = DatesDA.getInstance().getDatesRange(fromDayId, toDayId, new int[]{ eId });
		for(DateSynchEntity d : dates) {
			d.setSchedulePeriods(ScheduleSettings.getDayWorkingPeriodsString(d));
			d.status = 1;
		}

		DatesDA.getInstance().insertOrUpdate(dates);
	}

	/**
	 * Copies current working periods into past days still at status 0 and not before the floor day
	 * id; days with a special schedule or not working only get status 1.
	 */
	private static void setScheduleForPast(List<DateSynchEntity> setForPast) {
		if(setForPast != null && setForPast.size() != 0) {
			List<DateSynchEntity> updateDates = new ArrayList<>();
			int minDateId = DateUtils.getDayId(SettingsServices.getLong("account_start", -1));
			minDateId = Math.max(20230401, minDateId);
			for (DateSynchEntity d0 : setForPast) {
				if(d0.status != 0 || d0.id < minDateId)
					continue;

				if(!d0.hasSpecialSchedule() && d0.isWorking)
					d0.setSchedulePeriods(ScheduleSettings.getDayWorkingPeriodsString(d0));

				d0.status = 1;
				updateDates.add(d0);
			}

			DatesDA.getInstance().insertOrUpdate(updateDates);
		}
	}

	/**
	 * Stores each day's add-on JSON in the "dt_addons" hash under the day id string followed by
	 * the employee id; "{}" means nothing to keep and is skipped. Errors are logged, not thrown.
	 */
	private static synchronized void addFilledDateToCache2(List<DateSynchEntity> updateDates) {
		if(updateDates == null || updateDates.isEmpty())
			return;

		try {
			List<Pair<String, String>> values = new ArrayList<>();
			for(DateSynchEntity d : updateDates) {
				String sv = getDateAddOnString(d);
				if (!"{}".equals(sv))
					values.add(new Pair<>(d.getId() + d.employeeId, sv));
			}

			MiscDA.putHashedValues("dt_addons", values);
		} catch (Exception e) { ErrorServices.save(e); }
	}

	/**
	 * Writes a null value under each day's key in "dt_addons".
	 */
	private static synchronized void removeDateAddonFromCache(List<DateSynchEntity> updateDates) {
		try {
			List<Pair<String, String>> values = new ArrayList<>();

			for (DateSynchEntity d : updateDates)
				values.add(new Pair<>(d.getId() + d.employeeId, null));

			MiscDA.putHashedValues("dt_addons", values);
		} catch (Exception e) { ErrorServices.save(e); }
	}

	/**
	 * JSON with e (events joined by ";"), a (available periods, today onward only) and m (longest
	 * free slot in ms), each left out when empty or 0.
	 */
	@SuppressWarnings("ConstantConditions")
	private static String getDateAddOnString(DateSynchEntity d) throws JSONException {
		JSONObject result = new JSONObject();

		String events = TextUtils.join(";", d.eventsForCount);

		if(!TextUtils.isEmpty(events))
			result.put("e", events);

		String ap = d.id >= DateUtils.getTodayId() ? d.getAvailablePeriods() : "";
		if(!TextUtils.isEmpty(ap))
			result.put("a", ap);

		long mas = d.getMaxAvailableSlot();
		if(mas != 0)
			result.put("m", mas);

		return result.toString();
	}

	/**
	 * Restores events, periods and longest slot from the cache; false on a miss or unreadable JSON
	 * makes the caller recompute.
	 */
	private static boolean fillDateAddonFromCached(DateSynchEntity d, long now) {
		String sv = MiscDA.getHashedValue("dt_addons", d.getId() + d.employeeId);
		if(sv == null)
			return false;

		try {
			JSONObject data = new JSONObject(sv);
			d.setEventsForCountS(List.of(data.optString("e", "").split(";")));
			d.setAvailablePeriods(data.optString("a", ""));
			d.setMaxAvailableSlot(data.optLong("m", 0));
			return true;
		} catch (JSONException ignored) { return false; }
	}

	/**
	 * Drops the whole add-on cache.
	 */
	public static void reset() {
		MiscDA.resetHashedValues("dt_addons");
	}

	/**
	 * Drops one day's entry, keyed as day id then employee id; does nothing until the first data
	 * load is marked done.
	 */
	public static void resetDate(int dId, int eId) {
		if(!ExtendedPreferences.getBool("first_dataload_done", false))
			return;

		MiscDA.removeHashedValue("dt_addons", dId + "" + eId);
	}

	public static void resetDates(List<Integer> dIds, int eId) {
		for(int i = 0; i < dIds.size(); i++)
			resetDate(dIds.get(i), eId);
	}

	/**
	 * Same with complete false.
	 */
	public static void ensureDateCreated(int dateId) {
		ensureDateCreated(dateId, false);
	}

	/**
	 * Makes sure dateId lies in the generated range: below it, generation goes down to 62 days
	 * before dateId; above it, up to 186 days after. Returns false when nothing was needed,
	 * including ids at or below DateUtils.getMinDateId, and true after the extension path. Waits
	 * first while generation runs.
	 */
	public static synchronized boolean ensureDateCreated(int dateId, boolean complete) {
		if(dateId <= DateUtils.getMinDateId())
			return false;

		try {
			if (isGeneratingDates)
				_generating.wait();

			if (DatesServices.minDateId == null)
				refreshDatesRange();

			if (DatesServices.minDateId != null && maxDateId != null) {
				if (DatesServices.minDateId <= dateId && dateId <= maxDateId)
					return false;
			}

			if (DatesServices.minDateId <= dateId && dateId <= maxDateId)
				return false;

			if (dateId <= DatesServices.minDateId) {
				int newMin = DateUtils.addDays(dateId, -62);
				generateDatePack(DatesServices.minDateId, newMin);
				refreshDatesRange();
			}

			if (dateId > maxDateId) {
				int newMin = DateUtils.addDays(dateId, 186);
				generateDatePack(maxDateId, newMin);
				refreshDatesRange();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Recomputes the cached range from per-account min and max ids. When all accounts share the
	 * same min and the same max these are stored; otherwise days are regenerated from one before
	 * the smallest min to the largest max and the range reread. An empty table gets the initial
	 * block first. Returns true when generation ran.
	 */
	public static synchronized boolean refreshDatesRange() {
		boolean result = false;
		try {
			if(isGeneratingDates)
				_generating.wait();
			Log.d("GNOM_DT", "refreshDatesRange start " + Thread.currentThread().getId());
			int mincount = DatesDA.getInstance().getMinIds().size();
			if(mincount == 0) {
				generateInitialDatePack();
				result = true;
			}

			HashMap<Integer, Integer> maxIds = DatesDA.getInstance().getMinIds();
			// Both checks share this flag, so a mismatch in either one forces regeneration.
			boolean[] start = { true };
			int thisMin = checkValueIsSame(maxIds, false, start);
			int isMax = checkValueIsSame(DatesDA.getInstance().getMaxIds(), true, start);
			int prevMax = maxDateId == null ? 0 : maxDateId;
			if(start[0]) {
				minDateId = thisMin;
				maxDateId = isMax;
			} else {
				if(DatesDA.getInstance().getMinDate() == null)
					generateInitialDatePack();
				else
					generateDatePack(DateUtils.addDays(thisMin, -1), isMax);
				minDateId = DatesDA.getInstance().getMinId();
				maxDateId = DatesDA.getInstance().getMaxId();
				result = true;
			}

			// A changed max extends virtual bookings of endless recurring rules up to the new last
			// day.
			if(prevMax != maxDateId) {
				RecurringEventServices.ensureVirtualBookingsForEndlessRules(DateUtils.convertDayIdToTicks(maxDateId));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Min, or max with findMax, of the map's values, starting from the value under key 0;
	 * isSame[0] is cleared when a value differs from the running result, or when the map is null
	 * or empty, which returns 0.
	 */
	private static int checkValueIsSame(HashMap<Integer, Integer> values, boolean findMax, boolean[] isSame) {
		if(values == null || values.size() == 0) {
			isSame[0] = false;
			return 0;
		} else {
			int result = values.get(0);
			for(Integer k : values.keySet()) {
				int v = values.get(k);
				if(v != result) {
					isSame[0] = false;
					result = findMax ? Math.max(result, v) : Math.min(result, v);
				}
			}

			return result;
		}
	}

	/**
	 * Record for a calendar day as returned by DatesDA.getDate(id), ensured first; still missing,
	 * all days are recalculated once. May return null.
	 */
	public static synchronized DateSynchEntity getDate(Integer y, Integer m, Integer d) {
		int id = DateUtils.getDayId(y, m, d);
		ensureDateCreated(id);
		DateSynchEntity dv = DatesDA.getInstance().getDate(id);
		if(dv != null)
			return dv;

		ensureDateCreated(id);
		dv = DatesDA.getInstance().getDate(id);
		if(dv == null) {
			recalculateAllDates("no date for " + y + m + d);
			dv = DatesDA.getInstance().getDate(id);
		}

		return dv;
	}

	/**
	 * Same by day index for one employee; a record still missing after recalculation is logged and
	 * null returned.
	 */
	public static synchronized DateSynchEntity getDateByIdx(int idx, int eId) {
		int id = DateUtils.getDayIdFromIdx(idx);
		ensureDateCreated(id, false);
		DateSynchEntity dv = DatesDA.getInstance().getDate(id, eId);
		if(dv != null)
			return dv;

		recalculateAllDates("no id " + id);
		ensureDateCreated(id);
		dv = DatesDA.getInstance().getDate(id, eId);
		if(dv == null) {
			Exception e = new Exception("No date for idx:" + idx + "min/max:" + minDateId + "/" + maxDateId  + ": " + eId);
			ErrorServices.save(e);
		}

		return dv;
	}

	/**
	 * Record of the first selected employee for dateId; a missing one is logged and replaced by a
	 * blank DateSynchEntity.
	 */
	public static synchronized DateSynchEntity getDate(int dateId) {
		List<DateSynchEntity> result = getDates(dateId, ChildAccountEntity.getSelectedFirstEmployeeIdA());
		if(result == null || result.size() == 0)
			ErrorServices.save("DatesServices", "Invalid argument " + dateId);

		return result == null || result.size() == 0 ? new DateSynchEntity() : result.get(0);
	}

	/**
	 * Records of the employees for dateId; ids below DateUtils.getMinDateId are tracked and give
	 * an empty list, and an empty result triggers one full recalculation and retry.
	 */
	public static List<DateSynchEntity> getDates(int dateId, int[] eIds) {
		if(dateId < DateUtils.getMinDateId()) {
			TrackUtils.onAction(new DatesServices(), "GetDatesError", new Exception("bad id:" + dateId));
			return new ArrayList<>();
		}

		ensureDateCreated(dateId);
		List<DateSynchEntity> result = DatesDA.getInstance().getDates(dateId, eIds);
		if(result == null || result.size() <= 0) {
			recalculateAllDates("no data for id/empl:" + dateId + "/");
			ensureDateCreated(dateId);
			result = DatesDA.getInstance().getDates(dateId, eIds);
		}

		return result;
	}

	/**
	 * First day of week wi for employee 0, retried after ensuring both ends of the week and then
	 * after a full recalculation.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	public static DateSynchEntity getWeekStartByIdx(int wi) {
		List<DateSynchEntity> result = getDatesByWeekIdx(wi, new int[] { 0 });
		if(result == null || result.size() == 0) {
			int[] ids = getDatesIdxByWeekIndex(wi);
			ensureDateCreated(DateUtils.getDayIdFromIdx(ids[0]));
			ensureDateCreated(DateUtils.getDayIdFromIdx(ids[1]));
			result = getDatesByWeekIdx(wi, new int[] { 0 });
			if (result == null || result.size() == 0) {
				recalculateAllDates("getWeekStartByIdx problem1");
				ensureDateCreated(DateUtils.getDayIdFromIdx(wi));
				result = getDatesByWeekIdx(wi, new int[] { 0 });
			}
		}

		return result.get(0);
	}

	/**
	 * Days of week weekIdx for the employees, ensured at both ends; indexes below 10 are tracked
	 * and restart the app, returning null. A count that is a multiple of 7 is accepted; otherwise
	 * days are recalculated and the week is returned for employee 0 only.
	 */
	@SuppressWarnings("ConstantConditions")
	public static synchronized List<DateSynchEntity> getDatesByWeekIdx(int weekIdx, int[] eIds) {
		if(weekIdx < 10) {
			TrackUtils.onAction(new DatesServices(), "GetDatesByWeekIndexError", new Exception("bad id:" + weekIdx));
			GnomApplication.restart(getContext());
			return null;
		}

		int[] range = getDatesIdxByWeekIndex(weekIdx);
		ensureDateCreated(DateUtils.getDayIdFromIdx(range[0]));
		ensureDateCreated(DateUtils.getDayIdFromIdx(range[1]));
		List<DateSynchEntity> result = DatesDA.getInstance().getDatesByIdx(range[0], range[1], eIds);
		if(result.size() % 7 == 0)
			return result;

		recalculateAllDates("from getDatesByWeekIdx");
		ensureDateCreated(DateUtils.getDayIdFromIdx(range[0]));
		ensureDateCreated(DateUtils.getDayIdFromIdx(range[1]));
		return DatesDA.getInstance().getDatesByIdx(range[0], range[1], new int[] { 0 });
	}

	/**
	 * Inclusive day-index range of a week: seven indexes per week from a fixed base, moved one
	 * back when weeks start on Sunday.
	 */
	private static int[] getDatesIdxByWeekIndex(int weekIdx) {
		int addDay = ScheduleSettings.getInstance(0).getFirstDayOfWeek() == Calendar.MONDAY ? 0 : -1;
		int startIdx = (7 * (weekIdx - 8573)) + addDay;
		return new int[] { startIdx, startIdx + 6 };
	}

	/**
	 * Days for a month grid, sorted by id: the month merged across employees, preceded by
	 * previous-month days to the week start and followed by next-month days. Years below 2000 and
	 * months with no records give null; today's record gets _isToday.
	 */
	public static synchronized List<DateSynchEntity> getDatesForMonthCalendar(int[] eIds, int y, int m, boolean completeWeeks, boolean withEvents) {
		if(y < 2000)
			return null;

		ensureDateCreated(DateUtils.getDayId(y, m, 1));
		int y2 = y;
		int m2 = m;
		// Month 12 rolls over to month 1 of the next year.
		if(++m2 == 13) {
			y2 ++;
			m2 = 1;
		}

		// Days through 62 days past the first of next month are ensured so the trailing padding
		// exists.
		ensureDateCreated(DateUtils.addDays(DateUtils.getDayId(y2, m2, 1), 62));
		ensureDateCreated(DateUtils.getDayId(y, m, 1));
		List<DateSynchEntity> result = new ArrayList<>();
		List<DateSynchEntity> current = getDatesForMonth(eIds, y, m, 31, withEvents, true);
		if(current.isEmpty())
			return null;
		DateSynchEntity first = current.get(0);
		DateSynchEntity last = current.get(current.size() - 1);
		int wds = ScheduleSettings.getInstance(0).getFirstDayOfWeek();
		if(first.getWeekDay() != wds) {
			int m1 = m - 1;
			int y1 = y;
			if(m1 == 0) {
				m1 = 12;
				y1--;
			}
			// left comes from DateUtils.getWeekIdxByJavaWeekDay for the first day's weekday; these
			// days are loaded with igl false, unlike the current and next months.
			int left = DateUtils.getWeekIdxByJavaWeekDay(first.getWeekDay());
			result.addAll(getDatesForMonth(eIds, y1, m1, left, withEvents, false));
		}

		result.addAll(current);
		if((wds == Calendar.MONDAY && last.getWeekDay() != Calendar.SUNDAY) ||
				(wds == Calendar.SUNDAY && last.getWeekDay() != Calendar.SATURDAY) || completeWeeks) {
			// Calendar numbers SUNDAY as 1 and SATURDAY as 7, so with Monday first a month ending
			// on Wednesday (4) takes 4 more days, and with Sunday first 3.
			int right = (wds == Calendar.SUNDAY ? 7 : 8) - last.getWeekDay();
			// With completeWeeks the tail grows until the grid holds 42 cells, six weeks.
			if(completeWeeks && result.size() + right < 42)
				right = 42 - result.size();
			result.addAll(getDatesForMonth(eIds, y2, m2, right, withEvents, true));
		}

		int today = DateUtils.getTodayId();
		for(DateSynchEntity d : result)
			if(d.id == today) {
				d._isToday = true;
				break;
			}

		result.sort(Comparator.comparingInt(o -> o.id));
		return result;
	}

	/**
	 * Loads days between y*10000+100*m and y*10000+100*(m+1), passing countDays and igl to
	 * DatesDA. Merged mode loads each employee, fills events from cache and folds them into the
	 * main employee's days; otherwise only the main employee is loaded. The main employee is
	 * eIds[0], the current account for an empty array, or 0 for null.
	 */
	private static List<DateSynchEntity> getDatesForMonth(int[] eIds, int y, int m, int countDays, boolean returnMerged, boolean igl) {
		int min = y * 10000 + 100 * m;
		int max = y * 10000 + 100 * (m + 1);

		int mainEId = eIds != null ? (eIds.length > 0 ? eIds[0] : ChildAccountEntity.getCurrentAccountId()) : 0;

		List<DateSynchEntity> result = new ArrayList<>();
		if(returnMerged && eIds != null) {
			for (int i : eIds) {
				result.addAll(DatesDA.getInstance().getDates(i, min, max, countDays, igl));
			}
		} else {
			result.addAll(DatesDA.getInstance().getDates(mainEId, min, max, countDays, igl));
		}

		if(returnMerged) {
			fillDatesEventsData(result, false);
			result = mergeDateEvents(result, mainEId);
		}

		return result;
	}

	/**
	 * Keeps only mainId's days and adds other employees' event counts into the main day with the
	 * same id; days without a main counterpart are dropped.
	 */
	private static List<DateSynchEntity> mergeDateEvents(List<DateSynchEntity> dt, int mainId) {
		List<DateSynchEntity> result = new ArrayList<>();
		Map<Integer, DateSynchEntity> mainDts = new HashMap<>();
		for(DateSynchEntity d : dt) {
			if(d.employeeId == mainId) {
				mainDts.put(d.id, d);
				result.add(d);
				d.getEventsForCount();
			}
		}

		for(DateSynchEntity d : dt) {
			if (d.employeeId != mainId) {
				DateSynchEntity md = mainDts.get(d.id);
				if(md != null)
					md.addEventsForCountS(d.getEventsForCount());
			}
		}

		return result;
	}

	/**
	 * Offset from the day's ticks in 100-second units.
	 */
	private static long getNormalizedTime(long tm, DateSynchEntity date) {
		return (tm - date.getTicks()) / 100000L;
	}

	/**
	 * Turns the day's available periods into absolute [start,end] epoch ms: g and e are removed
	 * and each value times 100000 is added to the day ticks. Example: "324-432" becomes
	 * ticks+32,400,000 to ticks+43,200,000.
	 */
	public static List<long[]> getAvailablePeriods(DateSynchEntity date) {
		List<long[]> result = new ArrayList<>();
		String ap = date.getAvailablePeriods();
		if(TextUtils.isEmpty(ap))
			return result;

		ap = ap.replaceAll("[ge]*", "");
		if(TextUtils.isEmpty(ap))
			return result;

		String[] periods = TextUtilsExt.split(ap, ";");
		if(periods.length == 0)
			return result;

		for(String p : periods) {
			String[] startEnd = TextUtilsExt.split(p, "-");
			result.add(new long[] { 100000L * Integer.parseInt(startEnd[0]) + date.getTicks(), 100000L * Integer.parseInt(startEnd[1]) + date.getTicks() });
		}

		return result;
	}

	/**
	 * Adds an open group booking of this day as JSON (id, service s, group size t, count c, period
	 * p in 100-second offsets) when places remain; returns whether one was added.
	 */
	private static boolean addGroupEvent(JSONArray result, BookingSynchEntity b1, DateSynchEntity d) {
		if (b1.getStatus() == BookingSynchEntity.STATUS_NONE && b1.isGroupService()) {
			if(DateUtils.getDayId(b1.startDt) != d.id)
				return false;

			ServiceSynchEntity svc = b1.getServiceAt(0);
			int size = b1.getClientsAndTheirPartnersCount();
			if (size < svc.getGroupSize()) {
				try {
					JSONObject o = new JSONObject();

					o.put("id", b1.id);
					o.put("s", svc.id);
					o.put("t", svc.groupSize);
					o.put("c", size);
					o.put("p", getNormalizedTime(b1.startDt, d) + "-" + getNormalizedTime(b1.endDt, d));

					result.put(o);
					return true;
				} catch (JSONException x) {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * A special working flag on the day wins; without one the schedule rule decides.
	 */
	private static synchronized void setupIsWorkingBySpecialSchedule(DateSynchEntity d, ScheduleSettings schedule) {
		Boolean siw = d.getSpecialScheduleIsWorking();
		if (siw == null)
			d.isWorking = schedule.isWorkingDayAccordingToRule(d.getTicks());
		else
			d.isWorking = siw.booleanValue();
	}

	/**
	 * Loads the range on first use through refreshDatesRange.
	 */
	public static int getMaxDateId() {
		if(maxDateId == null)
			refreshDatesRange();

		return maxDateId;
	}

	public static int getMinDateId() {
		if(minDateId == null)
			refreshDatesRange();

		return minDateId;
	}
	
	/**
	 * Turns time points into day ids, collapsing only consecutive repeats, and loads records by
	 * comma-joined id lists. Traced through counter, the first query takes 52 ids and all later
	 * ids go into the final query.
	 */
	private static List<DateSynchEntity> getDiscreteDates(List<Long> datePoints) {
		List<DateSynchEntity> result = new ArrayList<>();
		if(datePoints == null)
			return result;

		List<Integer> dayIds = new ArrayList<>();
		int lastId = -1, counter = -1;

		for(long tm : datePoints) {
			int did = DateUtils.getDayId(tm);
			if(lastId != did) {
				dayIds.add(did);
				lastId = did;
			}
		}

		StringBuilder allP = new StringBuilder();
		for(int i = 0; i < dayIds.size(); i++) {
			allP.append(dayIds.get(i)).append(",");
			if(counter == 50) {
				allP.setLength(allP.length() - 1);
				result.addAll(DatesDA.getInstance().getDatesByIds(allP.toString()));
				allP.setLength(0);
			}
			counter++;
		}

		if(allP.length() > 0) {
			allP.setLength(allP.length() - 1);
			result.addAll(DatesDA.getInstance().getDatesByIds(allP.toString()));
		}

		return result;
	}

	/**
	 * Rereads the range, regenerates every day from one before the minimum to the maximum, rereads
	 * again and tracks the call with reason s; errors are logged.
	 */
	public static synchronized void recalculateAllDates(String s) {
		Log.d("GNOM_DATES", "Recalculate: " + s);
		refreshDatesRange();
		try {
			generateDatePack(DateUtils.addDays(minDateId, -1), maxDateId);
			refreshDatesRange();
			TrackUtils.onAction(new DatesServices(), "Recalculated", "val", "dates, " + s);
		} catch (Exception ex) { ErrorServices.save(ex); }
	}

	/**
	 * Recomputes isWorking for all days of employeeId, saves only those that changed, then
	 * refreshes online copies.
	 */
	public static synchronized void updateOnScheduleChanged(int employeeId) {
		refreshDatesRange();

		List<DateSynchEntity> forUpdate = new ArrayList<>();
		List<DateSynchEntity> dates = DatesDA.getInstance().getAllDates(employeeId);
		ScheduleSettings schedule = ScheduleSettings.getInstance(employeeId);

		for (DateSynchEntity date : dates) {
			boolean prevWorking = date.isWorking;
			setupIsWorkingBySpecialSchedule(date, schedule);
			if (date.isWorking != prevWorking) forUpdate.add(date);
		}

		if (forUpdate.size() > 0) {
			DatesDA.getInstance().insertOrUpdate(forUpdate);
			OnlineDatesServices.updateAll("updateOnScheduleChanged");
		}
	}

	/**
	 * Working days of employee 0 between two day ids, after ensuring both exist.
	 */
	public static synchronized List<DateSynchEntity> getWorkingDays(int sdi, int edi) {
		ensureDateCreated(sdi, true);
		ensureDateCreated(edi, true);
		return DatesDA.getInstance().getWorkingDays(sdi, edi, new int[] { 0 });
	}

	/**
	 * Sets a day working or not as a special override; turning it off also clears its schedule.
	 * Saved, then sync is started.
	 */
	public static synchronized void setWorkingDay(DateSynchEntity d, boolean value) {
		if(d == null)
			return;

		d.isWorking = value;
		if (!value)
			d.setSchedule(null);
		d.setScheduleSpecialWorking(value);
		DatesDA.getInstance().insertOrUpdate(d);
		DataSynchService.start(getContext());
	}

	/**
	 * Returns a day to the schedule rule and clears its own schedule via setSchedule(null).
	 */
	public static synchronized void setRegularDay(DateSynchEntity d) {
		if(d == null)
			return;

		d.isWorking = ScheduleSettings.getInstance(d.employeeId).isWorkingDayAccordingToRule(d.getTicks());
		d.setSchedule(null);
		DatesDA.getInstance().insertOrUpdate(d);
		DataSynchService.start(getContext());
	}

	/**
	 * Special-schedule periods of a working day as [from,to] ms, offsets from day start, or
	 * absolute with fullTicks. A non-working day gives an empty list, a working day without
	 * special periods null. Entries past 86,400,000 ms, one day, are dropped.
	 */
	@SuppressWarnings("ConstantConditions")
	public static synchronized List<long[]> getWorkingPeriodsBySpecialSchedule(DateSynchEntity d, boolean fullTicks) {
		List<long[]> result = new ArrayList<>();
		if(!d.isWorking)
			return result;

		String periods = d.getSpecialSchedulePeriods();
		if(TextUtils.isEmpty(periods))
			return null;

		long start = fullTicks ? DateUtils.getDayStart(d.getTicks()) : 0;
		String[] cuts = TextUtilsExt.split(periods, ",");
		for(String cut : cuts) {
			String[] fromTo = TextUtilsExt.split(cut, "-");
			long from = Long.parseLong(fromTo[0]) * 100000L;
			long to = Long.parseLong(fromTo[1]) * 100000L;
			if(from <= 86400000L && to <= 86400000L)
				result.add(new long[] { start + from, start + to });
		}

		return result;
	}

	/**
	 * Writes periods (ms offsets) as "from-to" pairs in 100-second units joined by ",", skipping
	 * zero or negative ranges; with none left the schedule is cleared and the day marked
	 * non-working. Example: 32,400,000 to 64,800,000 gives "324-648". Saves and syncs only with
	 * save.
	 */
	public static synchronized void setSpecialSchedule(DateSynchEntity d, List<long[]> periods, boolean save) {
		if(d == null)
			return;

		StringBuilder sb = new StringBuilder();
		boolean hasIntervals = false;
		for (long[] period : periods) {
			if (period[1] - period[0] > 0) {
				sb.append(period[0] / 100000L).append("-").append(period[1] / 100000L).append(",");
				hasIntervals = true;
			}
		}

		if (hasIntervals) {
			sb.setLength(sb.length() - 1);
			d.setSchedulePeriods(sb.toString());
			d.setScheduleSpecialWorking(true);
		} else {
			d.setSchedule(null);
			d.setScheduleSpecialWorking(false);
		}

		d.isWorking = hasIntervals;

		if (save) {
			DatesDA.getInstance().insertOrUpdate(d);
			DataSynchService.start(getContext());
		}
	}

	/**
	 * Adds a work-time formula unless already present, placing it first. Only the first four
	 * entries of the combined list, fixed choices included, are written, skipping null formulas,
	 * so fewer than four may be kept.
	 */
	public static synchronized void putDayWorkTimeToList(DayWorkTime wt) {
		List<DayWorkTime> existing = getDayWorkTimeList();
		for(DayWorkTime t : existing)
			if(t.getFormula() != null && t.getFormula().equals(wt.getFormula()))
				return;

		existing.add(0, wt);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 4 && i < existing.size(); i++) {
			if(existing.get(i).getFormula() != null)
				sb.append(existing.get(i).getFormula()).append("\n");
		}

		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);

		ExtendedPreferences.set("WORK_TIMES_USED", sb.toString());
	}

	/**
	 * Recent formulas from "WORK_TIMES_USED" without duplicates or unparsable entries, followed by
	 * four fixed choices.
	 */
	public synchronized static List<DayWorkTime> getDayWorkTimeList() {
		Set<String> uniques = new HashSet<>();
		List<DayWorkTime> result = new ArrayList<>();

		String p = ExtendedPreferences.get("WORK_TIMES_USED", null);
		if(p != null) {
			String[] ps = TextUtilsExt.split(p, "\n");
			for(String s :ps) {
				if (!TextUtils.isEmpty(s) && !uniques.contains(s)) {
					try {
						result.add(new DayWorkTime(s));
						uniques.add(s);
					} catch (Exception ignored) { }
				}
			}
		}

		result.add(DayWorkTime.byScheduleInstance);
		result.add(DayWorkTime.workingDayInstance);
		result.add(DayWorkTime.nonWorkingDayInstance);
		result.add(DayWorkTime.otherInstance);

		return result;
	}

	/**
	 * Ensures today's record exists.
	 */
	public static synchronized void prepare() {
		ensureDateCreated(DateUtils.getTodayId());
	}

	/**
	 * Six-week grid with events for a month index.
	 */
	public static List<DateSynchEntity> getDatesForCalendarByMonthIndex(int[] eIds, int mi) {
		int[] ym = DateUtils.getYearAndMonthByMonthIdx(mi);
		return getDatesForMonthCalendar(eIds, ym[0], ym[1], true, true);
	}

	/**
	 * Ensures the days one week before and one week after exist.
	 */
	public static void checkWeekDay(int dateId) {
		ensureDateCreated(DateUtils.addDays(dateId, 7));
		ensureDateCreated(DateUtils.addDays(dateId, -7));
	}

	/**
	 * True when any employee from ids[1] onward has an available period on dayId covering period;
	 * ids[0] is not checked.
	 */
	public static boolean isAvailablePeriod(int[] ids, int dayId, long[] period) {
		boolean result = false;

		for(int i = 1; i < ids.length; i++) {
			List<DateSynchEntity> dates = DatesDA.getInstance().getDates(dayId, new int[] { ids[i] });

			if(dates.size() == 0)
				continue;

			DateSynchEntity date = dates.get(0);
			List<long[]> periods = DatesServices.getAvailablePeriods(date);
			for (long[] p : periods)
				if (p[0] <= period[0] && p[1] >= period[1]) {
					result = true;
					break;
				}
		}

		return result;
	}

	/**
	 * Pairs a day record with a creation timestamp.
	 */
	private static class HashedDate {
		public DateSynchEntity entity;
		public long created;

		public HashedDate(DateSynchEntity entity, long created) {
			this.entity = entity;
			this.created = created;
		}
	}
}
