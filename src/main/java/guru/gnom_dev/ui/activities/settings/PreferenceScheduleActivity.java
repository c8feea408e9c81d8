/*
 * Shows and edits one employee's working schedule and related preferences, switching between a
 * browse mode and an edit mode. fillWithContent builds two stacks of setting rows: the schedule
 * rows go into mainLayout, and the other settings go into a secondary panel. Schedule edits change
 * the shared scheduleSettings object in memory, either directly or through editor screens whose
 * JSON results are loaded back by updateSchedule. The save button then compares the settings with
 * a snapshot taken on entering edit mode and, after confirmation, saves the schedule and applies
 * it to dates. Week start and meeting gap are saved at once, and time zone changes go through
 * SettingsServices.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ScheduleSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

import rx.exceptions.OnErrorNotImplementedException;

/**
 * Implements View.OnClickListener only for the seven week-day buttons of the free-days panel.
 */
public class PreferenceScheduleActivity extends PreferenceBaseActivity implements View.OnClickListener 
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the schedule
	 * editor codes are 10 and 11.
	 */
	private final int WORKING_HOURS_ACTIVITY = 10;
	private static final int SETUP_OVERLAY = 12;
    private final int DETAILED_WEEK_DAYS_SCHEDULE_ACTIVITY = 11;
    /**
     * In browse mode the schedule rows only display values and ask before editing; in edit mode
     * they open editors and change scheduleSettings.
     */
    private static final int MODE_BROWSE_SCHEDULE = 0;
    private static final int MODE_EDIT_SCHEDULE = 1;
    private TextView workingTimeTextView;
	private TextView workingTimeBreaksTextView;
	/**
	 * Value of the "tz_special" preference when the screen was created;
	 * saveSpecialTimeZoneSettings compares it with the current value to detect that the special
	 * zone was switched off.
	 */
	private boolean initialUseSpecialTime;
	private LayoutInflater inflater;
	private ViewGroup daysLayout;
	private ViewGroup workingDaysLayoutItem;
	private ViewGroup useSpecialTimeZoneLayoutItem;
	private ViewGroup detailedScheduleLayoutItem;
	private boolean allowChooseEmp = false;
	private int _mode = MODE_BROWSE_SCHEDULE;
	@BindView(R.id.saveButton)
	public View saveButton;
	/**
	 * Edit action button of the operating-time group, recorded on entering edit mode so setMode
	 * can hide it while editing.
	 */
	private View scheduleEditButton;
	/**
	 * Start-date row; it is shown only in edit mode and is clicked from code on entering edit mode
	 * so the date picker opens right away.
	 */
	private ViewGroup defineStartDayView;
	private ScheduleSettings scheduleSettings;
	private LinearLayout secondaryPanel;
	private TextView ruleForWeekDaysText;
	/**
	 * String form of scheduleSettings taken on entering edit mode; saving compares against it, and
	 * discarding on back loads it again.
	 */
	private String initialScheduleSettingsString;
	/**
	 * True only while updateSchedule is loading JSON into the settings, reset in its finally
	 * block.
	 */
	private boolean changedFromCode;

	@Override
	protected void onDestroy()
	{
		scheduleSettings = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.activity_settings_schedule_text);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Employee choice is allowed only when the "forbidChooseEmployee" extra is absent or 0
			// and the current account is an admin; with no extras, allowChooseEmp stays false and
			// the employee id is left as it was.
			allowChooseEmp = extras.getInt("forbidChooseEmployee", 0) == 0 && ChildAccountEntity.getCurrent().isAdmin();
			int employeeId = extras.getInt("employeeId", 0);
			setEmployeeId(employeeId);
		}
		setShowcaseHelper(new PreferenceScheduleActivityShowcaseHelper());
		// Snapshot taken once per creation, before any change on this screen.
		initialUseSpecialTime = SettingsServices.getBool("tz_special", false);
	}

	@Override
	protected void defineScreenInsets() 
	{
		setupInsets(R.id.toolBarCover, R.id.theParentLayout);
	}

	@SuppressWarnings("Convert2Lambda")
	@Override
	protected void fillWithContent()
	{
		// In edit mode a rebuild is skipped, so pending in-memory edits and the edit-mode
		// visibility of rows are not replaced by a fresh build.
		if(_mode == MODE_EDIT_SCHEDULE){
			return;
		}
		super.fillWithContent();
		if(allowChooseEmp)
			MainActivity.updateEmployeeButton(this, ChildAccountEntity.hasItems()? new int[] {getEmployeeId()} : null);
		else
		{
			findViewById(R.id.employeeShortcutPanel).setVisibility(View.GONE);
		}

		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try 
		{
			scheduleSettings = ScheduleSettings.getInstance(getEmployeeId());
			// Without PERMISSION_CHANGE_OWN_SCHEDULE none of the schedule groups are built; only the secondary
			// panel is shown.
			boolean hasScheduleRights = ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE);
			if(hasScheduleRights) {
				SettingsBuilder settingsBuilder = new SettingsBuilder(this);
				// When the plan does not allow schedules, a payment button group is placed first,
				// but the schedule rows are still built below it.
				if(!PaymentLogic.canUseSchedule(this)) {
					settingsBuilder.addGroup(new SettingsGroupBase(null, getGotoPay()));
				}
				// Order matters for setMode: defineStartDay sets defineStartDayView and
				// defineWorkPeriodicy sets workingDaysLayoutItem, both of which setMode later
				// toggles.
				settingsBuilder.addGroup(new SettingsWithTitleButtonGroup(getString(R.string.operating_time))
						.addAction(R.drawable.edit_2, (view)-> onEditScheduleClick(view))
						.add(defineFreeDays())
						.add(defineStartDay())
						.add(defineWorkPeriodicy())
						.add(defineDefaultWorkingTime())
				);
				settingsBuilder.addGroup("").add(defineWeekDaysWorkingTime());
				settingsBuilder.setContainer(mainLayout).build();
			}
			// The secondary panel holds the settings that are not part of a schedule edit; setMode
			// hides it during edit mode.
			secondaryPanel = new LinearLayout(this);
			secondaryPanel.setOrientation(LinearLayout.VERTICAL);
			secondaryPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
			mainLayout.addView(secondaryPanel);
			SettingsBuilder settingsBuilder = new SettingsBuilder(this);
			if(hasScheduleRights) {
				settingsBuilder.addGroup(new SettingsGroupBase("", defineDetailedWorkingTime()));
			}

			// Here "admin" means the current account id is 0, which is a different test from the
			// isAdmin() call used in onCreate.
			boolean isAdmin = ChildAccountEntity.getCurrentAccountId()==0;
			if(isAdmin || hasScheduleRights){
				settingsBuilder.addGroup("").add(defineMeetingGap());
			}
			// Time zone and week-start settings are built only on the main device.
			if(DeviceServices.isMainDevice())
			{
				settingsBuilder.addGroup(new SettingsCollapsableGroup()
						.addKeySwitcher("tz_special", defineWorkTimezone(), null)
						.add(defineWorkTimezoneChooser())
				);
				settingsBuilder.addGroup(new SettingsGroupBase(getString(R.string.pref_week_start),defineWeekStart()));
			}
			// Copying a schedule needs schedule rights, more than one account, the employees
			// feature and account id 0.
			if(hasScheduleRights && ChildAccountEntity.getTotalCount()>1 && PaymentLogic.canUseEmployees(this) && isAdmin){
				settingsBuilder.addGroup(new SettingsGroupBase("",defineCopySchedule()));
			}
			settingsBuilder.setContainer(secondaryPanel).build();
		}
		catch(Exception e)
		{
			// On any failure the message is shown and stored; rows already added stay on screen.
			GUIUtils.makeSnack(this, e.getMessage());
			ErrorServices.save(e);
		}
	}

	/**
	 * Shows an info dialog; on OK it opens the start-date picker, records the pressed button, then
	 * enters edit mode. performClick fires the row's listener even while the row is still hidden.
	 */
	private void onEditScheduleClick(View view) {
		UserDialog warningText = new UserDialog();
		warningText.show(PreferenceScheduleActivity.this, MODE_BROWSE_SCHEDULE,
				new int[]{0, 0, R.string.ok},
				getString(R.string.start_change_schedule_message), new DialogListener() {
					@Override
					public void onPositiveClick(Object parameter) {
						defineStartDayView.performClick();
						scheduleEditButton = view;
						setMode(MODE_EDIT_SCHEDULE);
					}
				}, true);
	}

	/**
	 * Acts only when the mode really changes. Entering edit mode snapshots the settings; leaving
	 * it reloads them through ScheduleSettings.getInstance. The visibility of every remembered
	 * view follows the mode, and each view is null-checked because it is built only with schedule
	 * rights.
	 */
	private void setMode(int mode){
			if(this._mode != mode) {
				this._mode = mode;
				if(_mode == MODE_EDIT_SCHEDULE){
					initialScheduleSettingsString = scheduleSettings.toString();
				}else{
					scheduleSettings = ScheduleSettings.getInstance(getEmployeeId());
				}
				if(secondaryPanel != null) {
					secondaryPanel.setVisibility(_mode == MODE_EDIT_SCHEDULE ? View.GONE : View.VISIBLE);
				}
				if(scheduleEditButton != null) {
					scheduleEditButton.setVisibility(_mode == MODE_EDIT_SCHEDULE ? View.INVISIBLE : View.VISIBLE);
				}
				if(saveButton != null) {
					saveButton.setVisibility(_mode == MODE_EDIT_SCHEDULE ? View.VISIBLE : View.GONE);
				}
				if(defineStartDayView != null) {
					defineStartDayView.setVisibility(_mode == MODE_EDIT_SCHEDULE ? View.VISIBLE : View.GONE);
				}
				if(workingDaysLayoutItem != null) {
					TextView subtitleTextView = workingDaysLayoutItem.findViewById(R.id.subtitleTextView);
					if(subtitleTextView != null) {
						// In edit mode the "starting from" subtitle is hidden, since the
						// start-date row shows that value instead.
						subtitleTextView.setVisibility(mode != MODE_EDIT_SCHEDULE
								? View.VISIBLE : View.GONE);
						subtitleTextView.setText(getStartingFrom());
					}
				}
			}
		}

	@Override
	public void onBackPressed() {
		// While editing, back asks whether to save: "save" goes through the save button's handler,
		// and "no" discards the edits.
		if(_mode == MODE_EDIT_SCHEDULE){
			UserDialog warningText = new UserDialog();
			warningText.setCancelable(true)
					.setShowImage(false).show(PreferenceScheduleActivity.this, MODE_BROWSE_SCHEDULE,
					new int[]{R.string.no,0, R.string.save},
					getString(R.string.data_is_changed_need_save), new DialogListener() {
						@Override
						public void onPositiveClick(Object parameter) {
							saveButton.performClick();
						}
						@Override
						public void onNegativeClick(Object parameter) {
							setMode(MODE_BROWSE_SCHEDULE);
							// setMode has just reloaded the stored schedule. The snapshot is loaded
							// into it and the screen is rebuilt, so no discarded edit stays shown.
							updateSchedule(initialScheduleSettingsString);
							fillWithContent();
						}
					}, true);
		}else{
			super.onBackPressed();
		}
	}

	@OnClick(R.id.saveButton)
	public void onSaveClick() {
		// Unchanged settings (equal string forms) just return to browse mode; otherwise the user
		// must confirm, because changing the schedule affects special dates.
		String currentSchedule = scheduleSettings.toString();
		if(currentSchedule.equals(initialScheduleSettingsString)) {
			setMode(MODE_BROWSE_SCHEDULE);
		}else{
			new UserDialog().setCancelable(true).show(PreferenceScheduleActivity.this, MODE_BROWSE_SCHEDULE,
					new int[]{R.string.cancel,0, R.string.ok},
					getString(R.string.remove_specialdates_on_schedule_change), new DialogListener() {
						@Override
						public void onPositiveClick(Object parameter) {
							applyNewSchedule();
						}
					}, false);
		}

	}

	/**
	 * Saves the edited schedule and applies it to the dates starting from its start day, or from
	 * today (the day the picker shows) if that day has passed
	 */
	private void applyNewSchedule() {
		// For example, a start frame stored for last week becomes today's start before it is used.
		scheduleSettings.setStartTimeFrame(Math.max(DateUtils.getTodayStart(), scheduleSettings.getStartTimeFrame()));
		long startTimeFrame = scheduleSettings.getStartTimeFrame();
		int dayId = DateUtils.getDayId(startTimeFrame);
		// Called before the new settings are saved and applied, with the day id of the start
		// frame, so it works on the dates from the new start day onward.
		DatesServices.saveOldScheduleForDates(getEmployeeId(), dayId);
		scheduleSettings.save();
		DatesServices.applyNewSchedule(getEmployeeId(), scheduleSettings);
		// Leaving edit mode only after save() means the instance reloaded by setMode holds the
		// saved schedule.
		setMode(MODE_BROWSE_SCHEDULE);
		GUIUtils.makeSnack(this, getString(R.string.operation_succeed));
	}

	/**
	 * Button that leads to payment; it records the action, starts the payment workflow and closes
	 * this screen. Its background is tinted with the theme's error color.
	 */
	private View getGotoPay() {
		ViewGroup buttonView = addButton(inflater,
				String.format(getString(R.string.need_xx_tariff), getString(R.string.payment_feature_tarif_clients)),
				() -> {
					TrackUtils.onAction(this, "GotoPaymentFromSchedulePrefs");
					PaymentLogic.startPaymentWorkflow(this, null);
					finish();
				});
		GUIUtils.setColorFilter(((LinearLayout)buttonView.findViewById(R.id.button)).getBackground(),
				ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
		return buttonView;
	}

	/**
	 * Lists every account except the one being edited. After a pick, the user is asked whether
	 * special dates should be copied too: "no" copies the schedule only, "yes" copies both. Only
	 * the first selected item is used.
	 */
	private View defineCopySchedule() {
		return addButton(inflater, getString(R.string.copy_schedule), null, 1,
				() -> {
				List<ChildAccountEntity> collection = ChildAccountEntity.getAll();
				collection.removeIf(entity -> entity.id == getEmployeeId());
				new CustomAlertDialog<ChildAccountEntity>()
						.setUp(this, collection, (entity, view) -> {
							TextView textView = view.findViewById(R.id.titleTextView);
							String ishortCut = entity.getShortcut();
							// The label is "shortcut, title" when both are present, otherwise the
							// shortcut (or empty) followed by the title; the colour badge is
							// hidden for negative ids.
							textView.setText((!TextUtils.isEmpty(ishortCut) && !TextUtils.isEmpty(entity.getTitle())?ishortCut+", ":ishortCut)
									+entity.getTitle());
							ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
							colorBadgeView.setVisibility(entity.id < 0? View.GONE : View.VISIBLE);
							colorBadgeView.setShowColorIdx(false);
							colorBadgeView.setColor(entity.getColor());
						}, (items) -> {
							if (items != null && items.size() > 0) {
								new UserDialog().setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_ASK,
										new int[]{R.string.no, 0, R.string.yes},
										getString(R.string.copy_schedule_with_specials), new DialogListener() {
											@Override
											public void onNegativeClick(Object parameter) {
												copyScheduleFrom(items.get(0).id, false);
											}

											@Override
											public void onPositiveClick(Object parameter) {
												copyScheduleFrom(items.get(0).id, true);
											}
										}, true);
							}
						})
					.setTitle(getString(R.string.copy_from)+":").show();
		}, getResources().getDimensionPixelSize(R.dimen.action_button_margin));
	}

	/**
	 * Runs inside a progress dialog. The schedule is copied into the current settings, then the
	 * settings are reloaded for this employee, and special dates are copied if asked. The screen
	 * is always rebuilt on the UI thread, and errors from that rebuild are ignored.
	 */
	private synchronized void copyScheduleFrom(int fromEmployeeId,boolean copySpecialDates) {
		new CustomProgressDialog(this).setText(getString(R.string.wait))
				.setFactory(() -> {
					try {
						scheduleSettings.copyFrom(fromEmployeeId);
								int employeeId = getEmployeeId();
								scheduleSettings = ScheduleSettings.getInstance(employeeId);
								if (copySpecialDates) {
									DatesServices.copy(fromEmployeeId, employeeId);
								}
					} catch (Exception e) {
						GUIUtils.makeSnack(this, getString(R.string.operation_failed));
					}finally {
						runOnUiThread(()->{
							try {
								fillWithContent();
							}catch (Exception ignore){

							}
						});
					}
				}).show();
	}

	/**
	 * Two-state week-start button with stored values 1 and 2. A change is saved right away,
	 * outside edit mode; the one-element array lets the lambda keep the current value.
	 */
	private View defineWeekStart() {
		final int[] selectedFirstDayOfWeek = {scheduleSettings.getFirstDayOfWeek()};
		List<Pair<Integer,String>> statesList = new ArrayList<>();
		statesList.add(new Pair<>(1, DateUtils.getWeekDayName(6)));
		statesList.add(new Pair<>(2, DateUtils.getWeekDayName(0)));
		return addStatesButton(inflater, statesList, selectedFirstDayOfWeek[0], (view, value)->{
			scheduleSettings.setFirstDayOfWeek(selectedFirstDayOfWeek[0] = value);
			scheduleSettings.save();
			// Cached date state is reset before the day buttons are redrawn, so the new week start
			// is used. Without schedule rights there are no day buttons.
			DateUtils.reset();
			if(daysLayout != null)
				updateWeekDaysPanel();
			return true;
		});
	}

	/**
	 * Checkbox bound to the "tz_special" preference; the row is kept for the "timezone" showcase
	 * key.
	 */
	private View defineWorkTimezone()
	{
		useSpecialTimeZoneLayoutItem = addCheckBoxPreference(this, inflater, 1,
				getString(R.string.use_special_timezone), "tz_special", false, R.drawable.globe, getString(R.string.help_pref_timzone), null);
		return useSpecialTimeZoneLayoutItem;
	}

	/**
	 * Builds the time zone row. nowInMillis is captured when the row is built, and every offset
	 * comparison in the click handler uses that moment rather than the time of the click.
	 */
	private View defineWorkTimezoneChooser()
	{
		Calendar cal = DateUtils.mkCalendar();
		long nowInMillis = System.currentTimeMillis();
		// Called with false first, passing the special zone from DateUtils when "tz_special" is
		// on, or else the device default.
		SettingsServices.checkTimeZone(false, SettingsServices.getBool("tz_special", false) ? DateUtils.getCurrentTimeZone() : TimeZone.getDefault());
		TimeZone zone = DateUtils.getCurrentTimeZone();
		String id = zone.getID();
		// IDs that begin with "GMT" are dropped from the label, because the offset text already
		// shows that form.
		if(id.startsWith("GMT"))
			id = "";
		View buttonView = addButtonPreference(inflater, getString(R.string.time_zone),
				getTimeZoneGMT(cal, zone)+" "+id
					, R.drawable.map_pin);
		TextView subtitleTextView = buttonView.findViewById(R.id.subtitleTextView);
		buttonView.setOnClickListener((view)->{
			cal.setTimeInMillis(System.currentTimeMillis());
			ArrayList<Pair<Integer, TimeZone>> idOffsets = new ArrayList<>();
			// Keeps the default ID only up to one character before the slash. For example,
			// "Europe/Berlin" gives "Europ", which still matches every "Europe/..." ID through
			// contains().
			String def = TimeZone.getDefault().getID();
			int pos = def.indexOf("/");
			if(pos != -1)
				def = def.substring(0, pos-1);
			HashSet<String> namesAdded = new HashSet<>();
			HashSet<Integer> offsetsAdded = new HashSet<>();
			boolean defIsAdded = false;
			int defaultOffset = TimeZone.getDefault().getOffset(nowInMillis);
			// All IDs with the default zone's offset collapse into one entry for the default zone.
			// Other IDs whose name contains that region prefix are added once per display name.
			for (String s : TimeZone.getAvailableIDs()) {
				int offset = TimeZone.getTimeZone(s).getOffset(nowInMillis);
				TimeZone timeZone = TimeZone.getTimeZone(s);
				String displayName = timeZone.getDisplayName();
				if(offset == defaultOffset) {
					if(!defIsAdded) {
						idOffsets.add(new Pair<>(offset, TimeZone.getDefault()));
						offsetsAdded.add(offset);
						defIsAdded = true;
					}
				}
				else if(s.contains(def) && !namesAdded.contains(displayName)) { //zones of the default zone's region
					idOffsets.add(new Pair<>(offset, timeZone));
					namesAdded.add(displayName);
					offsetsAdded.add(offset);
				}
			}
			// Fills gaps with whole-hour offsets from -12 to +14 hours, adding a zone only if its
			// offset at nowInMillis really equals the whole hour and no entry with that offset
			// exists yet.
			for (int i = -12; i < 15; i++) {
				int offset = i*3600*1000;
				if(!offsetsAdded.contains(offset)) {
					TimeZone timeZone = DateUtils.getTimeZoneByOffset(offset);
					if(timeZone != null && timeZone.getOffset(nowInMillis)==offset) {
						idOffsets.add(new Pair<>(offset, timeZone));
						offsetsAdded.add(offset);
					}
				}
			}
			// Ascending by offset in milliseconds; entries with the same offset compare as equal.
			Collections.sort(idOffsets, (o1, o2) -> {
				return (o1.first.intValue() == o2.first.intValue())? 0 : (o1.first < o2.first?-1:1);
			});
			new CustomAlertDialog<Pair<Integer, TimeZone>>()
					.setUp(this, idOffsets, (i, itemView) -> {
						TextView titleTextView = itemView.findViewById(R.id.titleTextView);
						TextView subtitleView = itemView.findViewById(R.id.subtitleTextView);
						cal.setTimeZone(i.second);
						int offset = i.second.getOffset(cal.getTimeInMillis());
						// For example, -19800000 ms gives hours -5 and minutes -330 % 60 = -30;
						// the absolute values give "05:30", and the sign is added separately as
						// "-".
						String s = String.format("%02d:%02d", Math.abs(offset / (1000 * 3600)),
								Math.abs((offset / (1000 * 60)) % 60));
						titleTextView.setText("GMT"+(offset >= 0?"+":"-")+s+", "+getString(R.string.now_text)+": "
								+ DateUtils.format(new Date(cal.getTimeInMillis()), DateUtils.getHHmm(), i.second, 0));
						String displayName = i.second.getDisplayName();
						if(displayName.startsWith("GMT"))
							displayName = "";
						subtitleView.setVisibility(TextUtils.isEmpty(displayName)?View.GONE:View.VISIBLE);
						subtitleView.setText(displayName);

					} , (items) -> {
						if (items != null && items.size() > 0) {
							int offset = items.get(0).first;
							TimeZone item = items.get(0).second;
							// Picking the default zone's offset saves the default zone directly;
							// any other offset opens a second list of the zones that have that
							// offset.
							if(TimeZone.getDefault().getOffset(nowInMillis) == offset){
								TimeZone timeZone = TimeZone.getDefault();
								SettingsServices.checkTimeZone(true, timeZone);
								subtitleTextView.setText(timeZone.getID());
							}else{
								chooseTimeZoneBySelectedOffset(offset, subtitleTextView);
							}
						}
					}).show();
		});
		return buttonView;
	}

	private void chooseTimeZoneBySelectedOffset(int offset, final TextView subtitleTextView) {
		// Zones are matched by their offset now, daylight saving time included, as the chosen
		// entry shows it; getAvailableIDs(int) would match raw offsets only.
		List<String> ids = new ArrayList<>();
		for (String zoneId : TimeZone.getAvailableIDs())
			if (TimeZone.getTimeZone(zoneId).getOffset(System.currentTimeMillis()) == offset)
				ids.add(zoneId);
		new CustomAlertDialog<String>()
				.setUp(this, ids,
						(id, itemView) -> {
					TextView titleTextView = itemView.findViewById(R.id.titleTextView);
					TextView subtitleView = itemView.findViewById(R.id.subtitleTextView);
					titleTextView.setText(id);
				}, (items) -> {
					if (items != null && items.size() > 0) {
						String id = items.get(0);
						TimeZone timeZone = TimeZone.getTimeZone(id);
						// The picked zone is saved with checkTimeZone(true, ...) and its ID
						// replaces the row's subtitle.
						SettingsServices.checkTimeZone(true, timeZone);
						subtitleTextView.setText(id);
					}
				}).show();
	}

	/**
	 * Formats the zone's offset at the calendar's current time. For example, 20700000 ms gives
	 * "GMT+05:45", and a negative offset such as -3600000 gives "GMT-01:00".
	 */
	private String getTimeZoneGMT(Calendar cal, TimeZone zone) {
		cal.setTimeZone(zone);
		String s = String.format("%02d:%02d", Math.abs(cal.getTimeZone().getOffset(cal.getTimeInMillis()) / (1000 * 3600)),
					Math.abs((cal.getTimeZone().getOffset(cal.getTimeInMillis()) / (1000 * 60)) % 60));
		return "GMT"+(cal.getTimeZone().getOffset(cal.getTimeInMillis()) >= 0?"+":"-")+s;
	}

	/**
	 * Row for the default working time, which is day index 7 in the settings, with that day's
	 * breaks as subtitle. In edit mode it opens the working-hours editor with the current settings
	 * as JSON; the result comes back through onActivityResult. In browse mode it asks to start
	 * editing.
	 */
	private View defineDefaultWorkingTime() 
	{
		String title = getWorkingTimeText();
		String breaksTitle = getBreaksTimeText(7);
		View buttonView = addButtonPreference(inflater, title, breaksTitle, R.drawable.clock
				);
		workingTimeTextView = buttonView.findViewById(R.id.titleTextView);
		workingTimeBreaksTextView = buttonView.findViewById(R.id.subtitleTextView);
		buttonView.setOnClickListener((view)->{
			if(_mode == MODE_EDIT_SCHEDULE) {
				Intent intent = new Intent(this, PreferenceWorkingHoursActivity.class);
				intent.putExtra("employeeId", getEmployeeId());
				intent.putExtra("scheduleJson", scheduleSettings.toJSONString());
				this.startActivityForResult(intent, WORKING_HOURS_ACTIVITY);
			}else{
				askForStartEdit();
			}
		});
		return buttonView;
	}

	/**
	 * Same pattern as the default working time, for rules per week day; ruleForWeekDaysText is
	 * kept so updateSchedule can refresh the summary.
	 */
	private View defineWeekDaysWorkingTime()
	{
		String rulesTitle = getDetailedWeekSchedule();
		ViewGroup detailedRulesButton = addButtonPreference(inflater, getString(R.string.frame_pref3_detailed_weekdays_schedule_title), rulesTitle, R.drawable.calendar_schedule);
		detailedRulesButton.setOnClickListener((view)->{
			if(_mode == MODE_EDIT_SCHEDULE) {
			Intent intent = new Intent(this, PreferenceDetailedWorkingHoursActivity.class);
			intent.putExtra("employeeId", getEmployeeId());
			intent.putExtra("scheduleJson", scheduleSettings.toJSONString());
			this.startActivityForResult(intent, DETAILED_WEEK_DAYS_SCHEDULE_ACTIVITY);
				}else{
					askForStartEdit();
			}});
		ruleForWeekDaysText = detailedRulesButton.findViewById(R.id.subtitleTextView);
		return detailedRulesButton;
	}

	/**
	 * On "yes" it finds the views tagged with the operating-time title and calls
	 * onEditScheduleClick for the one with id actionButton. This takes the same path as tapping
	 * the group's edit icon, including its dialog.
	 */
	private void askForStartEdit() {
		UserDialog warningText = new UserDialog();
		warningText.show(PreferenceScheduleActivity.this, MODE_BROWSE_SCHEDULE,
				new int[]{R.string.no,0, R.string.yes},
				getString(R.string.ask_for_schedule_change), new DialogListener() {
					@Override
					public void onPositiveClick(Object parameter) {
						List<View> views = GUIUtils.getViewsByTag(findViewById(R.id.theParentLayout),
								R.id.title, getString(R.string.operating_time));
						for (View item : views) {
							if(item.getId() == R.id.actionButton){
									onEditScheduleClick(item);
							}
						}
					}
				}, true);
	}

	/**
	 * Without special days it returns the plain operating-time title. Otherwise it takes days 0 to
	 * 6 that are not ordinary, builds "start - end" plus any breaks on the following lines, and
	 * joins days with identical text on one line, such as "MO, TU: 09:00 - 18:00".
	 */
	private String getDetailedWeekSchedule() {
		if(!scheduleSettings.hasSpecialDays()){
			return getString(R.string.operating_time);
		}
		HashMap<String, Integer> timeStarts = new HashMap<>();
		List<String[]> timeDayStarts = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			boolean isOrdinaryScheduleDay = scheduleSettings.isOrdinaryScheduleDay(i);
			if(!isOrdinaryScheduleDay) {
				long startTime = scheduleSettings.getWorkingWeekDayStart(i);
				long endTime = scheduleSettings.getWorkingWeekDayFinish(i);
				String text = DateUtils.toTimeString(startTime) + " - "
						+ DateUtils.toTimeString(endTime);
				String breaksTimeText = getBreaksTimeText(i);
				// When breaks exist they sit on their own line and end with a newline; when they
				// are empty nothing is added.
				text += (TextUtils.isEmpty(breaksTimeText)?"":"\n")+breaksTimeText+(TextUtils.isEmpty(breaksTimeText)?"":"\n");
				addTimeToHash(timeStarts, timeDayStarts, i, text);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < timeDayStarts.size(); i++) {
			sb.append(timeDayStarts.get(i)[0].toUpperCase())
			  .append(": ")
			  .append(timeDayStarts.get(i)[1]).append("\n");
		}
		// Removes the newline after the last group.
		sb.setLength(sb.length()-1);
		return sb.toString();
	}

	/**
	 * timeStarts maps each text to its index in listOfDays. The first day with a given text adds a
	 * new [name, text] entry; later days with the same text append ", name" to that entry, so
	 * groups keep their first-seen order.
	 */
	private static void addTimeToHash(HashMap<String, Integer> timeStarts, List<String[]> listOfDays, int i, String text) {
		Integer daysOfTextUnwrapped = timeStarts.get(text);
		String shortDayName = DateUtils.getWeekDayShortName(i, true);
		if(daysOfTextUnwrapped == null){
			timeStarts.put(text, listOfDays.size());
			listOfDays.add(new String[]{shortDayName, text});
		}else{
			String[] pairOfDayInfo = listOfDays.get(daysOfTextUnwrapped);
			pairOfDayInfo[0] += ", "+shortDayName;
		}
	}

	private View defineDetailedWorkingTime()
	{
		// Saves the page's data before leaving, then opens the detailed schedule screen only if
		// the plan allows schedules.
		detailedScheduleLayoutItem = addButton(inflater, getString(R.string.detailed_schedule_title), null, 0,
				() -> {
			saveData(); //Finish editing
			if(PaymentLogic.canUseSchedule(this)) {
				Intent intent = new Intent(this, PreferenceScheduleDetailsActivity.class);
				intent.putExtra("employeeId", getEmployeeId());
				startActivity(intent);
			}
		}, getResources().getDimensionPixelSize(R.dimen.layout_margin_setting_section));
		detailedScheduleLayoutItem.findViewById(R.id.button).setElevation(getResources().getDimension(R.dimen.cardview_default_elevation));
		return detailedScheduleLayoutItem;
	}

	private String getWorkingTimeText() {
		// Index 7 holds the default working day, the same index that getBreaksTimeText uses for
		// this row.
		long workingWeekDayStart = scheduleSettings.getWorkingWeekDayStart(7);
		long workingWeekDayFinish = scheduleSettings.getWorkingWeekDayFinish(7);
		return getString(R.string.frame_pref3_default_working_time) + ": "
				+ DateUtils.toTimeString(workingWeekDayStart)
				+ " - " + DateUtils.toTimeString(workingWeekDayFinish);
	}

	/**
	 * Breaks are stored as offsets from the start of the day; adding today's start turns them into
	 * times for formatting. For day 7 the result always has the "Breaks: " prefix and shows
	 * "nothing" when there are no breaks. For days 0 to 6 with no breaks it is an empty string,
	 * and with breaks it is prefixed the same way.
	 */
	private String getBreaksTimeText(int weekDay)
	{
		ArrayList<int[]> list = scheduleSettings.getWorkingDayBreaks(weekDay);
		long today = DateUtils.getTodayStart();
		StringBuilder sb = new StringBuilder();
		for(int[] item : list) {
			sb.append(DateUtils.toTimeString(today+item[0])
					+ " - " + DateUtils.toTimeString(today+item[1]))
					.append(", ");
		}
		if(sb.length() > 0)
			sb.setLength(sb.length()-2);
		else
			sb.append(weekDay == 7?getString(R.string.nothing):"");
		String breaksTitle = (weekDay != 7 && sb.length() == 0? "":getString(R.string.frame_pref3_working_time_breaks)) + ": ";
		if(weekDay != 7 && sb.length() > 0)
			sb.insert(0, breaksTitle);
		else if(weekDay == 7)
			sb.insert(0, breaksTitle);
		return sb.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both editors return the whole schedule as JSON. It replaces the in-memory settings only;
		// nothing is stored until the save button is used.
		if (requestCode == WORKING_HOURS_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
			updateSchedule(data.getStringExtra("scheduleJson"));
		}
		if (requestCode == DETAILED_WEEK_DAYS_SCHEDULE_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
			updateSchedule(data.getStringExtra("scheduleJson"));
		}
		// If overlay permission is still missing, the open-app preference is set to the NO mode.
		if (requestCode == SETUP_OVERLAY && !Settings.canDrawOverlays(this)){
			SettingsServices.setInt("prefs_open_app_type", PhoneCallService.PREFERENCE_OPT_OPEN_ON_CALL_NO);
		}
	}

	/**
	 * Loads JSON into the current settings and refreshes the three summary texts. A JSON error is
	 * ignored and the texts keep their old values.
	 */
	private void updateSchedule(String scheduleJson) {
		try {
			changedFromCode = true;
			scheduleSettings.loadSettings(scheduleJson);
			workingTimeTextView.setText(getWorkingTimeText());
			workingTimeBreaksTextView.setText(getBreaksTimeText(7));
			ruleForWeekDaysText.setText(getDetailedWeekSchedule());
		} catch (JSONException e) {
		}finally {
			changedFromCode = false;
		}
	}

	/**
	 * Meeting gap in minutes, saved right away outside edit mode.
	 */
	@SuppressWarnings("Convert2Lambda")
	private View defineMeetingGap()
	{
		final int[] selectedMeetingGap = {scheduleSettings.getMeetingGap()};

		ViewGroup panel = addButtonPreference(inflater, getString(R.string.settings_meeting_gap),
				DateUtils.getMinutesWithSuffix(this, selectedMeetingGap[0], false, false),
				R.drawable.break_time);
		final TextView textView = panel.findViewById(R.id.subtitleTextView);
		panel.setOnClickListener((view)-> GUIUtils.getValueFromDialog(PreferenceScheduleActivity.this, getString(R.string.time_meeting_gap_dialog_title),
				InputType.TYPE_CLASS_NUMBER, selectedMeetingGap[0] +"", "0, max 360", (s)-> {
					try
					{
						// Unparsable input becomes 0, and values are capped at 6*60 = 360 minutes,
						// so entering "500" stores 360.
						selectedMeetingGap[0] = GUIUtils.safeParse(s.trim(), 0);
						selectedMeetingGap[0] = Math.min(selectedMeetingGap[0], 6*60);
						scheduleSettings.setMeetingGap(selectedMeetingGap[0]);
						scheduleSettings.save();		
						textView.setText(DateUtils.getMinutesWithSuffix(this, selectedMeetingGap[0], false, false));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}, null, null));
		return panel;
	}

	private View defineStartDay()
	{
		// Remembers the last accepted year, month and day so the picker reopens on them.
		final int[] selectedDate = new int[3];
		// Shows the later of today and the stored start, so a past start frame is displayed as
		// today.
		long startTimeFrame = Math.max(DateUtils.getTodayStart(), scheduleSettings.getStartTimeFrame());
		defineStartDayView = addButtonPreference(inflater, getString(R.string.frame_pref3_start_from),
			DateUtils.toDateString(startTimeFrame), 0);
		// Hidden until setMode enters edit mode.
		defineStartDayView.setVisibility(View.GONE);
		final TextView textView = defineStartDayView.findViewById(R.id.subtitleTextView);
		Calendar calendar = DateUtils.mkCalendar(startTimeFrame);
		selectedDate[0] = calendar.get(Calendar.YEAR);
		selectedDate[1] = calendar.get(Calendar.MONTH);
		selectedDate[2] = calendar.get(Calendar.DATE);

		defineStartDayView.setOnClickListener((view)->
				new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
				(datePicker, y, m, d)->{
			// The picker's month is zero-based, hence m+1. A day before today is refused with a
			// message and leaves the settings unchanged; an accepted day only updates the
			// in-memory start frame.
			long dayStart = DateUtils.getDayStart(DateUtils.getTicksOfDate(y, m+1, d));
			long todayStart = DateUtils.getTodayStart();
			if(dayStart < todayStart){
				GUIUtils.makeSnack(this, getString(R.string.this_day_in_past));
				return;
			}
			scheduleSettings.setStartTimeFrame(dayStart);
			selectedDate[0] = y;
			selectedDate[1] = m;
			selectedDate[2] = d;
			textView.setText(DateUtils.toDateString(dayStart));
		}, selectedDate[0], selectedDate[1], selectedDate[2]).show());
		return defineStartDayView;
	}

	private View defineFreeDays()
	{
		// daysLayout stays null without schedule rights; defineWeekStart checks it before
		// redrawing.
		daysLayout = (ViewGroup) inflater.inflate(R.layout.pref_week_days_panel, null);
		updateWeekDaysPanel();
		return  daysLayout;
	}

	/**
	 * Character i of the week-days string belongs to day i, and '0' marks a free day drawn in the
	 * negative colour. When the week starts on Sunday, day i goes to button i+1 and day 6 wraps to
	 * the first button. Tags stored under the button1 and button2 ids hold the checked flag and
	 * the string index.
	 */
	private void updateWeekDaysPanel() {
		TextView daysButtons[] = new TextView[] {
				(TextView) daysLayout.findViewById(R.id.button1),
				(TextView) daysLayout.findViewById(R.id.button2),
				(TextView) daysLayout.findViewById(R.id.button3),
				(TextView) daysLayout.findViewById(R.id.button4),
				(TextView) daysLayout.findViewById(R.id.button5),
				(TextView) daysLayout.findViewById(R.id.button6),
				(TextView) daysLayout.findViewById(R.id.button7)
		};
		String weekDays = scheduleSettings.getWeekDays();
		String weekDaysShort[] = DateUtils.getWeekDayShortNames();
		int sundayPerformed = 0;
		if(DateUtils.getWeekStartSunday())
			sundayPerformed = 1;
		for (int i = 0; i < 7; i++) 
		{
			boolean checked = weekDays.charAt(i) != '0';
			int weekDayIndex = i+sundayPerformed;
			if(weekDayIndex>6)
				weekDayIndex = 0;
			daysButtons[weekDayIndex].setTag(R.id.button1, checked);
			daysButtons[weekDayIndex].setTag(R.id.button2, i);
			daysButtons[weekDayIndex].setText(weekDaysShort[i].toUpperCase());
			GUIUtils.setColorFilter(daysButtons[weekDayIndex].getBackground(), ContextCompat.getColor(this, checked?R.color.positive:R.color.negative));
			daysButtons[weekDayIndex].setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view)
	{
		// All seven day buttons share this handler. In edit mode a tap flips the stored flag,
		// recolours the button and writes the new character; in browse mode it asks to start
		// editing.
		switch(view.getId())
		{
			case R.id.button1:
			case R.id.button2:
			case R.id.button3:
			case R.id.button4:
			case R.id.button5:
			case R.id.button6:
			case R.id.button7:
				if(_mode == MODE_EDIT_SCHEDULE) {
					AppCompatButton btn = (AppCompatButton) view;
					boolean checked = (Boolean) btn.getTag(R.id.button1);
					checked = !checked;
					btn.setTag(R.id.button1, checked);
					GUIUtils.setColorFilter(btn.getBackground(), ContextCompat.getColor(this, checked ? R.color.positive : R.color.negative));
					setWorkingWeekDay((Integer) btn.getTag(R.id.button2), checked);
				}else{
					askForStartEdit();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces one character. For example, "1111100" with index 5 set becomes "1111110".
	 */
	private void setWorkingWeekDay(int index, boolean set)
	{
		final String weekDays = scheduleSettings.getWeekDays();
		final String char_ = set?"1":"0";
		String days = weekDays.substring(0, index)+char_+weekDays.substring(index+1);
		scheduleSettings.setWeekDays(days);
	}

	/**
	 * Shows the periodicity with the "starting from" subtitle. In edit mode a single-choice list
	 * opens with nothing preselected; the last entry opens the custom schedule dialog and the
	 * others store the value at the same index of the integer array.
	 */
	private View defineWorkPeriodicy()
	{
		final String[] workPeriodicies = getResources().getStringArray(R.array.frame_pref3_i_work_type);
		final int[] workPeriodiciesValues = getResources().getIntArray(R.array.frame_pref3_work_type);
		workingDaysLayoutItem = addButtonPreference(inflater, getWorkPeriodicy()
				, getStartingFrom(), R.drawable.calendar_day_selected);
        final TextView valueTextView = workingDaysLayoutItem.findViewById(R.id.titleTextView);
		workingDaysLayoutItem.setOnClickListener((view)->{
			if(_mode == MODE_EDIT_SCHEDULE) {
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
				builderSingle.setTitle(R.string.frame_pref3_i_work);
				builderSingle.setCancelable(true);
				builderSingle.setSingleChoiceItems(workPeriodicies, -1, (dialog, itemIndex) -> {
					if (itemIndex == workPeriodiciesValues.length - 1) {
						defineSpecialSchedule(valueTextView);
					} else {
						scheduleSettings.setNewPeriodicity(workPeriodiciesValues[itemIndex]);
						valueTextView.setText(getWorkPeriodicy());
					}
					dialog.cancel();
				});
				builderSingle.setNegativeButton(R.string.cancel, (dialog, itemIndex) -> dialog.cancel());
				builderSingle.show();
			}else{
				askForStartEdit();
			}
		});
		return workingDaysLayoutItem;
	}

	/**
	 * Collects the free days ('0') of the week-days string. When the week starts on Sunday, day 6
	 * is moved to the front. The text is prefixed with the free-days label, and "nothing" is used
	 * when no day is free.
	 */
	private String getWeekFreeDays()
	{
		StringBuilder text = new StringBuilder();
		String weekDays = scheduleSettings.getWeekDays();
		String weekDaysShort[] = DateUtils.getWeekDayShortNames();
		int sundayPerformed = 0;
		if(DateUtils.getWeekStartSunday())
			sundayPerformed = 1;   
		for(int i = 0; i < 7; i++)
		{
			int weekDayIndex = i+sundayPerformed;
			if(weekDays.charAt(i) == '0')
				if(weekDayIndex > 6)
					text.insert(0, weekDaysShort[i].toUpperCase());   
				else
					text.append(weekDaysShort[i].toUpperCase());
		}
		if(text.length() > 0)
			text.setLength(text.length()-2); 
		else
			text.append(getString(R.string.nothing));
		text.insert(0, getString(R.string.frame_pref3_free_days)+": ");
		return text.toString();
	}
	
	private String getStartingFrom()
	{
		// Uses the stored start frame as is, not clamped to today.
		return getString(R.string.frame_pref3_start_from)+" "+DateUtils.toDateString(scheduleSettings.getStartTimeFrame());
	}
	
	private String getWorkPeriodicy()
	{
		return TextUtilsExt.capitalize(scheduleSettings.getPeriodicityString(this), false);		
	}
	
	/**
	 * A custom periodicity is encoded as pause * 1000 + working days. For example, 2005 means 5
	 * working days and a pause of 2, and 1 means one working day with no pause.
	 */
	private void defineSpecialSchedule(final TextView valueTextView)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);        
        builder.setTitle(R.string.frame_pref3_i_work);
        builder.setCancelable(false);
        
        final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.panel_special_schedule_dialog, null);
		int newPeriodicity = scheduleSettings.getNewPeriodicity();
		int pause = newPeriodicity / 1000;
		int workingDays = newPeriodicity % 1000;
		((EditText)layout.findViewById(R.id.days)).setText(workingDays+"");
		((EditText)layout.findViewById(R.id.delay)).setText(pause+"");
        builder.setView(layout);
        
        GUIUtils.showKeyboard(layout.findViewById(R.id.days), true);
            
        builder.setNegativeButton(R.string.cancel, (dialog, which)->dialog.cancel());

        builder.setPositiveButton(R.string.ok, (dialog, which)->{
			// Unparsable input defaults to 1 working day and 0 pause days. The dialog cannot be
			// cancelled by tapping outside, so only its buttons close it.
			int periodicity = GUIUtils.safeParse(((EditText) layout.findViewById(R.id.days)).getText().toString(),1)
					+GUIUtils.safeParse(((EditText) layout.findViewById(R.id.delay)).getText().toString(),0)*1000;
		scheduleSettings.setNewPeriodicity(periodicity);
		valueTextView.setText(getWorkPeriodicy());
		GUIUtils.hideKeyboard(layout.findViewById(R.id.days));
		dialog.cancel();
	});

        builder.show();
	}

    /**
     * Returns two strings for a seven-element flag array: the names of the set days joined by ", "
     * (or the "no free days" text when none are set), and a flag string with '1' for set days, or
     * '0' when inverseFlags is true.
     */
    @SuppressWarnings("unused")
    public static String[] generateWeekDaysText(Context ctx, boolean[] days, boolean inverseFlags, boolean shortLabel)
    {
        StringBuilder freeDays = new StringBuilder();
        StringBuilder weekDayFlags = new StringBuilder();
        boolean sundayIsFirstDay = DateUtils.getWeekStartSunday();
        for(int i = 0; i < 7; i++)
        {
            if(days[i])
            {
                // When the week starts on Sunday, position 0 maps to day 6 and every other
                // position i to i-1. For example, {true, false, ...} gives day 6's name and flags
                // "1000000".
                int index = !sundayIsFirstDay?i:i==0?6:i-1;
                if(shortLabel)
                    freeDays.append(DateUtils.getWeekDayShortName(index));
                else
                    freeDays.append(DateUtils.getWeekDayName(index));
                freeDays.append(", ");
                weekDayFlags.append(inverseFlags?"0":"1");
            }
            else
            {
                weekDayFlags.append(!inverseFlags?"0":"1");
            }
        }
        if(freeDays.length() > 0)
            freeDays.setLength(freeDays.length()-2);
        else
            freeDays.append(ctx.getString(R.string.pref3_no_free_days_text));
        return  new String[] { freeDays.toString(), weekDayFlags.toString()};
    }

    @Override
    public void saveData()
    {
    	// The base class saves first, then the time zone is checked.
    	super.saveData();
		saveSpecialTimeZoneSettings();
    }

	private void saveSpecialTimeZoneSettings()
	{
		// Only when the special zone was on at creation and is now off, the device default zone is
		// stored and set in DateUtils as the current zone.
		if(initialUseSpecialTime && !SettingsServices.getBool("tz_special", false))
		{
			TimeZone defaultTimaZone = TimeZone.getDefault();
			SettingsServices.checkTimeZone(true, defaultTimaZone);
			DateUtils.setCurrentTimeZone(defaultTimaZone);
		}
	}
    
	@Optional
	@OnClick(R.id.employeeShortcutPanel)
	public void employeeShortcutPanel()
	{
		if(!PaymentLogic.canUseEmployees(this) || _mode == MODE_EDIT_SCHEDULE)
			return;
		new CustomAlertDialog<ChildAccountEntity>()
				.setUp(this, ChildAccountEntity.getAll(), (entity, view) -> {
					TextView textView = view.findViewById(R.id.titleTextView);
					String shortCut = entity.getShortcut();
					textView.setText((!TextUtils.isEmpty(shortCut) && !TextUtils.isEmpty(entity.getTitle())?shortCut+", ":shortCut)
							+entity.getTitle());
					ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
					colorBadgeView.setVisibility(entity.id < 0? View.GONE : View.VISIBLE);
					colorBadgeView.setShowColorIdx(false);
					colorBadgeView.setColor(entity.getColor());
				}, (items) -> {
					if (items != null && items.size() > 0) {
						setEmployeeId(items.get(0).id);
						fillWithContent();
					}
				}).show();
	}

	/**
	 * Maps the three showcase keys to rows remembered during the build; a row not built returns
	 * null, and an unknown key throws.
	 */
	@Override
	public View getShowcaseViewByKey(String key)
	{
		switch(key) {
			case "work_time":
				return workingDaysLayoutItem;
			case "timezone":
				return useSpecialTimeZoneLayoutItem;
			case "details":
				return detailedScheduleLayoutItem;
			default:
				throw new OnErrorNotImplementedException("Unknown showcase key "+key, new Throwable());

		}
	}

	/**
	 * This layout supplies the save button bound to saveButton and used in edit mode.
	 */
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_preference_with_save;
	}
}
