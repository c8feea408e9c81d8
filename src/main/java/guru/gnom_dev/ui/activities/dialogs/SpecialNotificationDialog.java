/*
 * Builds and runs a modal dialog for editing one notification rule: whether it fires now or at a
 * signed offset from a chosen aim (start, end, creation or an exact time of day). It can also
 * carry a client filter and a completion flag. show works on a copy of the given entity.
 * formToEntity reads the widgets into that copy, and entityToForm redraws the widgets from it.
 * Most user changes go through that read-then-redraw pair, so the visibility rules and resets in
 * entityToForm are applied again each time. Only OK writes the copy back into the caller's entity;
 * dismissal detaches listeners, adapters and references.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class SpecialNotificationDialog
{
	/**
	 * Kept for inflating views, reading strings and building dialogs; disposeDialog sets it to
	 * null, so the instance is not meant to be shown again after dismissal.
	 */
	private Activity context;

	/**
	 * Root of the inflated layout; formToEntity, entityToForm and disposeDialog find every widget
	 * through it, so it must be set before any of them run.
	 */
	private LinearLayout dialogPanel;
	/**
	 * Working copy that all widget handlers read and write; changes reach the caller only when OK
	 * copies it into sourceEntity.
	 */
	private NotificationEntity currentEntity;
	private TextView plannedTypeTextView;

	// 10:00 today by default
	private long currentExactTime = DateUtils.getTodayStart() + 10 * 60 * 60 * 1000;
	private Button exactTimePicker;
	/**
	 * Controls whether the creation-aim checkbox can appear; entityToForm reads it while the panel
	 * is built, so it must be set before show.
	 */
	private boolean allowAimCreated;
	/**
	 * The caller's entity, or a freshly built one; it is left unchanged unless OK is pressed.
	 */
	private NotificationEntity sourceEntity;

	public SpecialNotificationDialog(Activity context)
	{
		this.context = context;
	}

	public void show(NotificationEntity entity, int defaultType, Action1<NotificationEntity> onOK)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);

		// With no entity given, a new one is built from the default type with 10 minutes.
		if (entity == null)
			entity = NotificationEntity.build(defaultType, 10, NotificationEntity.TIMEUNIT_MINUTES);
		sourceEntity = entity;
		// Editing a copy means Cancel needs no undo: the source only changes through copyTo on OK.
		currentEntity = sourceEntity.copy();

		int type = sourceEntity.type;

		// A stored start time moves the picker's base time to that many seconds after today's
		// start, for example 52200 gives 14:30 today; with zero the 10:00 default stays.
		if (currentEntity.startTimeSeconds > 0)
			currentExactTime = DateUtils.getTodayStart() + currentEntity.startTimeSeconds * 1000;

		this.dialogPanel = getSpecialNotificationPanel(currentEntity);

		builder.setView(dialogPanel);

		builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
		builder.setPositiveButton(R.string.ok, (dialog, i) ->
		{
			// Widgets are read before the template check, so the check sees the planned/now choice
			// and filter the user just made.
			formToEntity();
			// An empty text for a "send now" message gets a template: the new-client one for
			// FILTER_TYPE_NEW_CLIENT, otherwise the new-booking one.
			if (TextUtils.isEmpty(currentEntity.textToSend) && currentEntity.isSendNow())
			{
				currentEntity.textToSend = (currentEntity.getFilterType() == NotificationEntity.FILTER_TYPE_NEW_CLIENT
						? SmsHelper.getSMSTempateNewClient()
						: SmsHelper.getSMSTempateForNewBooking()).text;
			}
			// The caller gets its own object back with the edits copied in, not the working copy;
			// the last-used list is then given the working copy.
			currentEntity.copyTo(sourceEntity);
			onOK.call(sourceEntity);
			NotificationEntity.addLastUsed(context, currentEntity);
			dialog.cancel();
		});
		builder.setOnDismissListener(dlg -> disposeDialog());
		builder.show();

		// Runs after show so the quantity field is part of a displayed dialog when the keyboard is
		// requested for it.
		GUIUtils.showKeyboard(dialogPanel.findViewById(R.id.quantityEditText),true);
	}

	private void formToEntity()
	{
		// TYPE_MESSAGE is fixed. For other types the spinner position is the type, in the order the list
		// was filled: 0 alarm clock, 1 notification to me.
		if (currentEntity.type != NotificationEntity.TYPE_MESSAGE)
			currentEntity.type = ((Spinner) dialogPanel.findViewById(R.id.targetSpinner)).getSelectedItemPosition();

		// The tag is the Boolean set by setPlannedType, which therefore must have run before this;
		// entityToForm calls it while the panel is built.
		boolean isNow = (boolean)plannedTypeTextView.getTag();
		if (isNow)
		{
			// A send-now rule is stored with amount -1 in seconds and the start aim; only the
			// client filter is taken from the radio buttons, and neither checked gives
			// FILTER_TYPE_NONE.
			currentEntity.setTargetTime(-1, NotificationEntity.TIMEUNIT_SECONDS, NotificationEntity.AIM_START, 0);
			RadioButton rbNewClients = (RadioButton)dialogPanel.findViewById(R.id.radioNewClients);
			RadioButton rbOldClients = (RadioButton)dialogPanel.findViewById(R.id.radioOldClients);
			currentEntity.setFilterType((rbNewClients.isChecked()) ? NotificationEntity.FILTER_TYPE_NEW_CLIENT : (rbOldClients.isChecked()) ? NotificationEntity.FILTER_TYPE_OLD_CLIENT : NotificationEntity.FILTER_TYPE_NONE);
		}
		else
		{
			// The quantity is parsed with 1 as the fallback argument. The before/after flag then
			// signs it: "3" with after becomes -3 in the chosen unit.
			int currentAmount = GUIUtils.safeParse(((EditText) dialogPanel.findViewById(R.id.quantityEditText)).getText().toString(), 1);
			Boolean isBefore =  (Boolean)beforeTextView.getTag(R.string.value1);
			currentAmount = currentAmount * ((isBefore) ? 1 : -1);
			// The unit spinner position is passed on as the unit code, so its string array must
			// list units in the order of the TIMEUNIT constants.
			int unit = ((Spinner) dialogPanel.findViewById(R.id.unitSpinner)).getSelectedItemPosition();
			int timeAim = currentEntity.timeAim;
			long dateAimExact = 0;
			// With an exact aim, the time of day is stored as seconds since midnight: 14:30
			// becomes 52200; otherwise 0 is passed.
			if (checkBoxAimExact.isChecked())
			{
				long initTime= DateUtils.getDayStart(currentExactTime);
				long shiftin = (currentExactTime-initTime)/1000;
				dateAimExact = shiftin;
			}

			currentEntity.setTargetTime(currentAmount, unit, timeAim, dateAimExact);
		}
	}

	private void entityToForm()
	{
		try
		{
			// The flag stops the checkbox listeners from treating the setChecked calls below as
			// user input; the finally block clears it even if a step throws.
			changesFromCode = true;
			if (currentEntity.type != NotificationEntity.TYPE_MESSAGE)
			{
				Spinner targetSpinner = (Spinner) dialogPanel.findViewById(R.id.targetSpinner);
				targetSpinner.setSelection(currentEntity.type, false);
			}

			setPlannedType(currentEntity.isSendNow());


			if (currentEntity.getFilterType() == NotificationEntity.FILTER_TYPE_NEW_CLIENT)
				((RadioButton)dialogPanel.findViewById(R.id.radioNewClients)).setChecked(true);
			else if (currentEntity.getFilterType() == NotificationEntity.FILTER_TYPE_OLD_CLIENT)
				((RadioButton)dialogPanel.findViewById(R.id.radioOldClients)).setChecked(true);

			// The stored signed seconds are split back into amount and unit; the field shows the
			// magnitude, and the sign is shown by the before/after label instead.
			int[] amountAndUnit = getAmountAndUnit(currentEntity.secondsAmount);
			((EditText) dialogPanel.findViewById(R.id.quantityEditText)).setText("" + Math.abs(amountAndUnit[0]));
			((Spinner) dialogPanel.findViewById(R.id.unitSpinner)).setSelection(amountAndUnit[1]);

			// Zero or positive seconds count as before, negative as after; the tag written here is
			// what formToEntity reads back.
			boolean isBefore = (currentEntity.secondsAmount >= 0);
			this.beforeTextView.setText(beforeTextView.getContext().getString(isBefore?R.string.before2:R.string.after));
			this.beforeTextView.setTag(R.string.value1, isBefore);

			int unitIndex =((Spinner) dialogPanel.findViewById(R.id.unitSpinner)).getSelectedItemPosition();
			// An exact time of day only makes sense with the days unit, so any other unit resets
			// AIM_EXACT to the start aim.
			if (unitIndex != NotificationEntity.TIMEUNIT_DAYS && currentEntity.timeAim == NotificationEntity.AIM_EXACT)
			{
				currentEntity.timeAim = NotificationEntity.AIM_START;
				currentEntity.startTimeSeconds = 0;
			}


			// Each box is set from the single timeAim value, so at most one aim box ends up
			// checked after every redraw.
			this.checkBoxAimExact.setChecked(currentEntity.timeAim == NotificationEntity.AIM_EXACT);
			// AIM_NONE is shown the same way as AIM_START.
			this.checkBoxAimStart.setChecked(currentEntity.timeAim == NotificationEntity.AIM_START || currentEntity.timeAim == NotificationEntity.AIM_NONE);
			this.checkBoxAimEnd.setChecked(currentEntity.timeAim == NotificationEntity.AIM_END);
			this.checkBoxCompleteRequired.setChecked(currentEntity.completeRequired != 0);
			// The completion option only appears for client messages sent after the end aim, such
			// as 2 hours after end.
			this.checkBoxCompleteRequired.setVisibility(currentEntity.type == NotificationEntity.TYPE_MESSAGE && !isBefore && currentEntity.timeAim == NotificationEntity.AIM_END ? View.VISIBLE : View.GONE);
			this.checkBoxAimCreate.setChecked(currentEntity.timeAim == NotificationEntity.AIM_CREATE);
			// The creation aim is only offered for offsets after the event, and only when the
			// caller allowed it.
			checkBoxAimCreate.setVisibility(allowAimCreated && currentEntity.secondsAmount<0?View.VISIBLE:View.GONE);

			this.exactTimeLayout.setVisibility(unitIndex == NotificationEntity.TIMEUNIT_DAYS && currentEntity.type == NotificationEntity.TYPE_MESSAGE ? View.VISIBLE : View.GONE);
			// A new entity with no start time shows 10:00 (36000 seconds); otherwise the stored
			// start time is shown on today's date.
			long startSeconds = ((currentEntity.id == null) && currentEntity.startTimeSeconds == 0) ? 60 * 60 * 10 : currentEntity.startTimeSeconds;
			exactTimePicker.setText(DateUtils.toTimeString(DateUtils.getTodayStart() + startSeconds * 1000));
			this.exactTimePicker.setVisibility(unitIndex == 2 && checkBoxAimExact.isChecked() ? View.VISIBLE : View.GONE);
		} finally
		{
			changesFromCode = false;
		}
	}

	private boolean changesFromCode = false;

	/**
	 * Synchronized and guarded by the null check, so a second dismissal does nothing. Listeners
	 * and adapters are detached before the references are dropped.
	 */
	private synchronized void disposeDialog()
	{
		if (dialogPanel == null)
			return;
		GUIUtils.hideKeyboard((EditText) dialogPanel.findViewById(R.id.quantityEditText));
		disposeSpinner(dialogPanel, R.id.targetSpinner);
		disposeSpinner(dialogPanel, R.id.unitSpinner);
		dialogPanel.removeAllViews();
		context = null;
		dialogPanel = null;
		if (exactTimePicker != null)
		{
			exactTimePicker.setOnClickListener(null);
			exactTimePicker = null;
		}
	}

	/**
	 * Only the spinner's item listener and adapter are detached; a spinner missing from the panel
	 * is skipped.
	 */
	private void disposeSpinner(LinearLayout panel, int spinnerID)
	{
		Spinner spinner = panel.findViewById(spinnerID);
		if (spinner == null)
			return;
		spinner.setOnItemSelectedListener(null);
		ArrayAdapter<PairItem> prevAdapter = (ArrayAdapter<PairItem>) spinner.getAdapter();
		if (prevAdapter != null)
			spinner.setAdapter(null);
	}

	private LinearLayout getSpecialNotificationPanel(NotificationEntity entity)
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rootView =
				(LinearLayout) li.inflate(R.layout.fragment_notification_special, null);
		// Set before entityToForm runs at the end of this method, because the form helpers look up
		// widgets through dialogPanel.
		dialogPanel = rootView;


		plannedTypeTextView = rootView.findViewById(R.id.plannedTypeTextView);
		// The now/planned toggle is only visible for client messages; other types keep the planned
		// panel from entityToForm's setPlannedType call.
		plannedTypeTextView.setVisibility(currentEntity.type == NotificationEntity.TYPE_MESSAGE?View.VISIBLE:View.GONE);
		TextView textView = rootView.findViewById(R.id.targetTxt);
		Spinner targetSpinner = rootView.findViewById(R.id.targetSpinner);

		// A tap flips the now/planned tag and swaps the panels, with no entity update;
		// formToEntity reads the tag only on OK or a later change.
		plannedTypeTextView.setOnClickListener(view->{ setPlannedType(!(boolean)plannedTypeTextView.getTag());});
		List<String> list = new ArrayList();
		// Only TYPE_MESSAGE shows a fixed label. Other types choose between two targets in the spinner.
		if (entity.type != NotificationEntity.TYPE_MESSAGE)
		{
			list.add(context.getString(R.string.alarmclock));
			list.add(context.getString(R.string.notification) + " " + context.getString(R.string.to_me));
			textView.setVisibility(View.GONE);
			targetSpinner.setVisibility(View.VISIBLE);
		} else
		{
			list.add(context.getString(R.string.messageU) + " " + context.getString(R.string.to_clients));
			textView.setVisibility(View.VISIBLE);
			targetSpinner.setVisibility(View.GONE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list.toArray(new String[list.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		targetSpinner.setAdapter(adapter);

		// For a message the only item is the clients label, which becomes the text of the visible
		// label; for other types that label is hidden.
		if (targetSpinner.getSelectedItem() != null)
			textView.setText(targetSpinner.getSelectedItem().toString());

		ConstraintLayout sbefore = rootView.findViewById(R.id.before1);
		beforeTextView = rootView.findViewById(R.id.beforeTextView);
		// A tap on the before/after area flips the offset's sign through clickBeforeAfter.
		sbefore.setOnClickListener((click)->{clickBeforeAfter();});


		String[] items = new String[]{context.getString(R.string.time_before_prefix1), context.getString(R.string.time_after_prefix1)};
		ArrayAdapter<String> prevAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		prevAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



		unitSpinner = setupUnitSpinner(context, rootView);

		checkBoxAimStart = rootView.findViewById(R.id.checkBoxAimStart);
		checkBoxAimEnd = rootView.findViewById(R.id.checkBoxAimEnd);
		checkBoxAimCreate = rootView.findViewById(R.id.checkBoxAimCreate);
		checkBoxCompleteRequired = rootView.findViewById(R.id.checkBoxCompleteRequired);

		checkBoxAimExact = rootView.findViewById(R.id.checkBoxAimExact);
		exactTimeLayout = rootView.findViewById(R.id.exactTimeLayout);

		// One shared listener serves all five checkboxes and ignores changes made while
		// changesFromCode is set, so entityToForm's own setChecked calls do not loop back into
		// onAimChanged.
		CompoundButton.OnCheckedChangeListener stableCheckListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (!changesFromCode)
					onAimChanged(compoundButton);
			}
		};
		checkBoxAimStart.setOnCheckedChangeListener(stableCheckListener);
		checkBoxAimEnd.setOnCheckedChangeListener(stableCheckListener);
		checkBoxAimCreate.setOnCheckedChangeListener(stableCheckListener);
		checkBoxCompleteRequired.setOnCheckedChangeListener(stableCheckListener);
		checkBoxAimExact.setOnCheckedChangeListener(stableCheckListener);

		exactTimePicker = rootView.findViewById(R.id.exactTimePicker);
		// A tap opens a time picker seeded from currentExactTime.
		exactTimePicker.setOnClickListener(view -> {chooseExactTime(context);});

		// Runs last because it touches every widget field assigned above.
		entityToForm();
		return rootView;
	}

	private void setPlannedType(boolean isNow)
	{
		// The Boolean tag is the only record of the now/planned choice until formToEntity reads
		// it.
		plannedTypeTextView.setText(plannedTypeTextView.getContext().getString(isNow?R.string.now_text:R.string.planned_text));
		plannedTypeTextView.setTag(isNow);
		((ViewGroup)plannedTypeTextView.getParent()).findViewById(R.id.plannedPanel).setVisibility(isNow?View.GONE:View.VISIBLE);
		((ViewGroup)plannedTypeTextView.getParent()).findViewById(R.id.nowPanel).setVisibility(isNow?View.VISIBLE:View.GONE);
	}

	private void onAimChanged(CompoundButton compoundButton)
	{
		// Unchecking an aim box is ignored. Checking a box sets timeAim, and entityToForm then unchecks the
		// others, so the aim boxes act as one choice.
		if (!compoundButton.isChecked() && compoundButton.getId() != R.id.checkBoxCompleteRequired)
		{
			return;
		}
		// The form is read first so that quantity, unit and sign edits survive the redraw that
		// follows.
		formToEntity();

		if (compoundButton.getId() == R.id.checkBoxAimExact)
			currentEntity.timeAim = NotificationEntity.AIM_EXACT;
		else if (compoundButton.getId() == R.id.checkBoxAimEnd)
			currentEntity.timeAim = NotificationEntity.AIM_END;
		else if (compoundButton.getId() == R.id.checkBoxAimCreate)
			currentEntity.timeAim = NotificationEntity.AIM_CREATE;

		else if (compoundButton.getId() == R.id.checkBoxCompleteRequired)
			currentEntity.completeRequired = (compoundButton.isChecked()) ? 1 : 0;
		else
			currentEntity.timeAim = NotificationEntity.AIM_START;
		entityToForm();
	}

	private void designEvenDoneCancel(TextView textView, ConstraintLayout sbefore, ImageView imageIndicator)
	{
		sbefore.setBackground(context.getDrawable(R.drawable.btn_green_r16));
		imageIndicator.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(textView.getContext().getApplicationContext(), R.color.btn_green_txt)));

		textView.setTextColor(context.getColor(R.color.btn_green_txt));
		textView.setLayoutParams(GUIUtils.getMatchParent(textView));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 14, 0, 16);
	}

	private void designEvenNotDoneCancel(TextView textView, ConstraintLayout sbefore, ImageView imageIndicator, TextView descriptionTextView)
	{
		sbefore.setBackground(context.getDrawable(R.drawable.edit_background));
		imageIndicator.setImageTintList(null);

		textView.setTextColor(context.getColor(GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def)));
		descriptionTextView.setTextColor(context.getColor(GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def)));

		textView.setLayoutParams(GUIUtils.getWrapContentParent(textView));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(76, 14, 0, 16);
	}


	/**
	 * Converts a signed offset in seconds to {amount, unit index}, with unit 0 = minutes, 1 =
	 * hours, 2 = days, trying the largest unit first. For example, 7200 s becomes 7,200,000 ms,
	 * which is not a whole day but is a whole number of hours, so the result is {2, 1}. The sign
	 * is kept, so -86400 gives {-1, 2}. Zero, or a value that is not a whole number of minutes,
	 * falls back to the default of 10 minutes.
	 */
	public static int[] getAmountAndUnit(long secondsAmount)
	{
		long amount = secondsAmount * 1000;
		if (amount == 0)
			return new int[]{10, NotificationEntity.TIMEUNIT_MINUTES};
		if (amount % (24 * 60 * 60 * 1000) == 0)
			return new int[]{(int) (amount / (24 * 60 * 60 * 1000)), NotificationEntity.TIMEUNIT_DAYS};
		if (amount % (60 * 60 * 1000) == 0)
			return new int[]{(int) (amount / (60 * 60 * 1000)), NotificationEntity.TIMEUNIT_HOURS};
		if (amount % (60 * 1000) == 0)
			return new int[]{(int) (amount / (60 * 1000)), NotificationEntity.TIMEUNIT_MINUTES};
		else
			return new int[]{10, NotificationEntity.TIMEUNIT_MINUTES};
	}

	private class PairItem
	{
		public int id;
		public String text;

		public PairItem(int id, String text)
		{
			this.id = id;
			this.text = text;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	private void chooseExactTime(Context context)
	{
		String prompt = context.getString(R.string.send_time_title);
		// The hour and minute are captured once when the picker opens and serve as the base for
		// the difference below.
		int[] interval = DateUtils.getHourAndMinute(currentExactTime);
		TimePickerDialogInterface tpdi = TimePickerDialogFactory.createTimePickerDialog(context,
				(picker, hours, minutes) ->
				{
					// The chosen time is applied as a minute difference, which keeps
					// currentExactTime's date: from 10:00, choosing 11:15 gives 675 - 600 = 75
					// minutes, adding 4,500,000 ms.
					long newTime = hours * 60 + minutes;
					long oldTime = interval[0] * 60 + interval[1];
					long diff = (newTime - oldTime) * 60 * 1000;
					currentExactTime += diff;
					exactTimePicker.setText(DateUtils.toTimeString(currentExactTime));
					Map<String, String> params = new HashMap<>();
					// The tracked value is not zero-padded, so 9:05 is reported as "9:5".
					params.put("time", hours + ":" + minutes);
					TrackUtils.onAction(this, "ExactTime", params);
				}, interval[0], interval[1]);
		tpdi.setPermanentTitle(prompt);
		tpdi.show();
	}

	/**
	 * These view fields are assigned in getSpecialNotificationPanel and read by entityToForm,
	 * formToEntity and onAimChanged.
	 */
	TextView beforeTextView;
	CheckBox checkBoxAimStart;
	CheckBox checkBoxAimEnd;
	CheckBox checkBoxAimCreate;
	CheckBox checkBoxCompleteRequired;
	CheckBox checkBoxAimExact;
	ViewGroup exactTimeLayout;
	private Spinner unitSpinner;

	/**
	 * The form is read first so the current quantity is kept. Negating the seconds then flips
	 * before and after, and the redraw updates the label and the sign-dependent creation and
	 * completion boxes.
	 */
	private void clickBeforeAfter()
	{
		formToEntity();
		currentEntity.secondsAmount *= -1;
		entityToForm();
	}

	private void setAim(TextView textView, int id)
	{
		textView.setTag(R.string.value1, id);
	}

	private Spinner setupUnitSpinner(Context context, LinearLayout dialogPanel)
	{
		Spinner unitSpinner = dialogPanel.findViewById(R.id.unitSpinner);
		String[] items = context.getResources().getStringArray(R.array.unitAim);
		ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSpinner.setAdapter(unitAdapter);
		// Each unit change goes through read-then-redraw, so leaving days drops an exact aim back
		// to the start aim and hides the exact-time row.
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				formToEntity();
				entityToForm();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});
		return unitSpinner;
	}

	/**
	 * Returns this so it can be chained before show, which is when the flag is first read.
	 */
	public SpecialNotificationDialog setAllowAimCreated(boolean allowAimCreated)
	{
		this.allowAimCreated = allowAimCreated;
		return this;
	}
}
