/*
 * Edits one EventResultAction: its title, comment, color and a list of sub-actions (schedule a
 * next contact date, send an SMS, change client groups). Each sub-action has a panel that stays
 * hidden until the user picks it from the add-action dialog, and that visibility is how
 * formToEntity decides which sub-actions to write. Sub-action data lives in scratch objects: a
 * BookingSynchEntity whose notifications EventNotificationHelper edits, and two ClientSynchEntity
 * objects holding the groups to add and to remove. entityToForm rebuilds the panels from the saved
 * sub-actions, and saveData returns the edited action to the caller in the "result" extra.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ColorEntity;
import guru.gnom_dev.entities_pack.EventHeader;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.entities_pack.EventResultAction.SubAction;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityForm;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationSystemTemplatesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventResultTextEditActivity extends ColoredEntityEditActivity<EventResultAction> implements IEntityForm {
	/**
	 * Both scratch clients exist from construction, so the group handlers, setCategoryTitles and
	 * formToEntity can read their categories without null checks.
	 */
	public EventResultTextEditActivity() {
		super();

		currentClientEntityAdd = new ClientSynchEntity();
		currentClientEntityDel = new ClientSynchEntity();
	}

	@BindView(R.id.dateEditText)
	EditText dateEditText;
	@BindView(R.id.parentLayout)
	ViewGroup parentLayout;
	@BindView(R.id.copyCommentsSwitch)
	SwitchCompat copyCommentsSwitch;
	@BindView(R.id.copyServicesSwitch)
	SwitchCompat copyServicesSwitch;
	@BindView(R.id.copyOrTemplateSpinner)
	Spinner copyOrTemplateSpinner;
	@BindView(R.id.templateLayout)
	ViewGroup templateLayout;
	/**
	 * The tag of this view holds the EventHeader for the next event, set only through
	 * setEventToCreate; formToEntity and onSetupEventButtonClick read it back from there.
	 */
	@BindView(R.id.eventDescrTextView)
	TextView eventDescrTextView;
	/**
	 * Visible means a next-contact-date sub-action is chosen, and the tag holds a Boolean that is
	 * true for the date-with-time variant.
	 */
	@BindView(R.id.setupNextDatePanel)
	ViewGroup setupNextDatePanel;
	/**
	 * Becomes visible when the SMS sub-action is added or restored; the notifications themselves
	 * live in currentEvent.
	 */
	@BindView(R.id.notificationParentLayout)
	ViewGroup notificationParentLayout;
	@BindView(R.id.smsRemindersPanel)
	ViewGroup smsRemindersPanel;
	@BindView(R.id.alertRemindersPanel)
	ViewGroup alertRemindersPanel;
	@BindView(R.id.dateTitleTextView)
	TextView dateTitleTextView;
	@BindView(R.id.titleEditText)
	AppCompatEditText titleEditText;
	@BindView(R.id.commentEditText)
	AppCompatEditText commentEditText;
	@BindView(R.id.copyHeaderSwitch)
	SwitchCompat copyHeaderSwitch;
	@BindView(R.id.copyLayout)
	ViewGroup copyLayout;
	@BindView(R.id.colorLayout)
	ViewGroup colorLayout;

	/**
	 * Visible means a change-groups sub-action is chosen; checkCanUseAction uses this to stop it
	 * being offered twice.
	 */
	@BindView(R.id.manageGroupsLayout)
	ViewGroup manageGroupsLayout;
	@BindView(R.id.categoriesLayoutDetailsContainerAdd)
	LinearLayout categoriesLayoutDetailsContainerAdd;
	@BindView(R.id.addCategoryTextViewAdd)
	TextView addCategoryTextViewAdd;

	@BindView(R.id.categoriesLayoutDetailsContainerDel)
	LinearLayout categoriesLayoutDetailsContainerDel;
	@BindView(R.id.addCategoryTextViewDel)
	TextView addCategoryTextViewDel;
	@BindView(R.id.addActionButton)
	Button addActionButton;

	/**
	 * Request code for EventHeaderEditActivity, matched in onActivityResult.
	 */
	private static final int TEMPLATE_ACTIVITY = 10;
	/**
	 * Scratch booking that is never returned; it only carries the notifications that the helper
	 * edits and that formToEntity turns into an SMS sub-action.
	 */
	private BookingSynchEntity currentEvent;
	private ClientSynchEntity currentClientEntityAdd;
	private ClientSynchEntity currentClientEntityDel;
	EventNotificationHelper notificationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.action));
		initializeEntity();
		build();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void initializeEntity() {
		// A null "result" extra means a new action, which takes the color last picked in the color
		// picker if one was saved.
		currentEntity = this.getIntent().getParcelableExtra("result");
		if (currentEntity == null) {
			currentEntity = new EventResultAction();
			ArrayList<String> lastColorPickerList = ExtendedPreferences.getList("event_result_text_edit_last_color_picker");
			List<ColorEntity> allColors = ColorEntity.getAll();
			// A non-empty saved list must start with a numeric entry that is a valid index into
			// ColorEntity.getAll(); an empty list leaves the default color.
			if (lastColorPickerList.size() > 0) {
				// For example, a saved list ["3"] picks allColors.get(3), whose color resource is
				// resolved to an ARGB int before it is stored on the entity.
				int position = Integer.parseInt(lastColorPickerList.get(0));
				int color = ContextCompat.getColor(getApplicationContext(), allColors.get(position).getColor());
				currentEntity.setColor(color);
			}
			setIsNewEntity(true);
		}
		else {
			// An action passed in by the caller can still be flagged new through the "isNew"
			// extra.
			setIsNewEntity(this.getIntent().getBooleanExtra("isNew", false));
		}

		// The scratch event starts now and gets two empty clients before the notification helper
		// is built around it in initEditForm.
		currentEvent = new BookingSynchEntity();
		currentEvent.addClient(new ClientSynchEntity());
		currentEvent.addClient(new ClientSynchEntity());
		currentEvent.startDt = System.currentTimeMillis();
	}

	@Override
	protected void initEditForm() {
		super.initEditForm();

		buildEditLayout(R.layout.activity_event_result_template_edit_content);
		addActionButton.setVisibility(View.VISIBLE);

		// Spinner position 0 means copy and 1 means template; the position is stored as the
		// next-date creation type, and fillBrowseViewList indexes its labels the same way.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(getString(R.string.copy), getString(R.string.event_template))));
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		copyOrTemplateSpinner.setAdapter(spinnerArrayAdapter);

		// The helper draws and edits currentEvent's notifications inside the two reminder panels;
		// its data goes back to the entity only when formToEntity calls updateNotificationData.
		notificationHelper = new EventNotificationHelper(this, currentEvent, currentEvent,
				smsRemindersPanel, alertRemindersPanel, true);
		notificationHelper
				.setEntityUID("res_ntfs")
				.setUseImagesInMessages(false)
				.setSkipTimeCheck(true);
	}

	@Optional
	@OnClick(R.id.addActionButton)
	public void onAddActionButtonClick() {
		GUIUtils.hideKeyboard(this);
		// The two resource arrays are parallel: actions[i] is the label for actionsId[i].
		String[] actions = getResources().getStringArray(R.array.custom_result_actions);
		int[] actionsId = getResources().getIntArray(R.array.custom_result_action_ids);

		ArrayList<Pair<Integer, String>> fullActions = new ArrayList<>();
		// Only actions that checkCanUseAction still allows are offered, so an action whose panel
		// is already showing is not listed again.
		for (int i = 0; i < actionsId.length; i++) {
			if (checkCanUseAction(actionsId[i])) {
				fullActions.add(new Pair<>(actionsId[i], actions[i]));
			}
		}

		CustomAlertDialog<Pair<Integer, String>> dialog = new CustomAlertDialog<Pair<Integer, String>>()
				.setUp(EventResultTextEditActivity.this, fullActions, (item, view) ->
								((TextView) view.findViewById(R.id.titleTextView)).setText(item.second),
						selected -> {
							// Only the first selected item is used; an empty or null selection
							// adds nothing.
							if (selected != null && selected.size() > 0) {
								addAction(selected.get(0).first);
							}
						});
		dialog.show();
	}

	private boolean checkCanUseAction(int id) {
		// Ids 0 and 1 share the date panel, so adding either one removes both from the menu. Id 2
		// stays on offer until the helper holds a notification, because showing the panel adds
		// none. Id 3 depends on the groups panel, and unknown ids are always allowed.
		switch (id) {
			case 0:
			case 1:
				return setupNextDatePanel.getVisibility() == View.GONE;
			case 2:
				return this.currentEvent.getNotifications().size() == 0;
			case 3:
				return manageGroupsLayout.getVisibility() == View.GONE;
		}
		return true;
	}

	private void addAction(int id) {
		switch (id) {
			case 0:
				addSetupNextContactDate(false);
				break;
			case 1:
				addSetupNextContactDate(true);
				break;
			case 2:
				addSendSMSAction();
				break;
			case 3:
				addChangeGroupsAction();
				break;
		}
		// Re-evaluated after each addition so the button disappears once nothing is left to add.
		updateAddActionButton();
	}

	private void updateAddActionButton() {
		// For example, with the date panel visible, the groups panel visible and one notification
		// present, all four checks are false and the button is hidden.
		addActionButton.setVisibility((checkCanUseAction(0) || checkCanUseAction(1) || checkCanUseAction(3) || checkCanUseAction(2)) ? View.VISIBLE : View.GONE);
	}

	private void addChangeGroupsAction() {
		manageGroupsLayout.setVisibility(View.VISIBLE);
	}

	private void addSendSMSAction() {
		notificationParentLayout.setVisibility(View.VISIBLE);
	}

	private void addSetupNextContactDate(boolean datetime) {
		setupNextDatePanel.setVisibility(View.VISIBLE);
		// The Boolean tag is read later by formToEntity to pick the sub-action type, and by
		// onSetupEventButtonClick.
		setupNextDatePanel.setTag(datetime);
		dateTitleTextView.setText(datetime ? R.string.setup_contact_with_time_after : R.string.setup_contact_after);
		// A new date sub-action defaults to 5 days and starts with an empty event header.
		dateEditText.setText("5");
		setEventToCreate(new EventHeader());
	}

	@Optional
	@OnClick(R.id.cancelDateImageButton)
	public void onDeleteDateClick() {
		// Hiding the panel is enough to drop the date sub-action, because formToEntity reads only
		// a visible panel; the field values stay in the views.
		setupNextDatePanel.setVisibility(View.GONE);
		updateAddActionButton();
	}

	@Optional
	@OnClick({R.id.imgAddRemindersFromList, R.id.btnAddReminder})
	public void onAddRemindersClick() {
		TrackUtils.onActionSpecial(this, "BtnAddReminder");

		GUIUtils.hideKeyboard(this);
		notificationHelper.addAlarm();
	}

	@Optional
	@OnClick({R.id.btnAddSMSReminder, R.id.imgAddSMSRemindersFromList})
	public void onAddSmsReminderClick() {
		TrackUtils.onActionSpecial(this, "BtnAddSMSReminder");
		GUIUtils.hideKeyboard(this);
		notificationHelper.addMessage();
	}

	@Optional
	@OnClick({R.id.categoriesPanelAdd, R.id.categoriesPanelDel})
	public void onCategoriesPanelClick(View view) {
		TrackUtils.onActionSpecial(this, "BtnChooseClientGroups");
		GUIUtils.hideKeyboard(this);
		// The same handler serves both panels; isAdd picks which scratch client's groups are
		// edited and comes back to onClientGroupsSelected as the add argument.
		boolean isAdd = view.getId() == R.id.categoriesPanelAdd;
		ClientEditCommonPageFragment.selectClientGroups(this,
				isAdd ? currentClientEntityAdd.categories : currentClientEntityDel.categories, false, isAdd, this::onClientGroupsSelected);
	}

	private void onClientGroupsSelected(List<ClientCategory> data, Object add) {
		// Builds the stored form ";id;id;". For example, groups 4 and 7 give ";4;7;", and an empty
		// selection gives "".
		StringBuilder result = new StringBuilder();
		for (ClientCategory str : data) {
			result.append(";").append(str.id);
		}
		if (result.length() > 0) {
			result.append(";");
		}
		(((Boolean) add) ? currentClientEntityAdd : currentClientEntityDel).setCategories(result.toString());
		setCategoryTitles();
	}

	private void setCategoryTitles() {
		// Copies into a new ArrayList of PlainListEntityBase because that is the type
		// fillCategoriesList takes.
		ArrayList<PlainListEntityBase> list = new ArrayList<>(currentClientEntityAdd.getCategories());
		EntityEditActivity.fillCategoriesList(addCategoryTextViewAdd, categoriesLayoutDetailsContainerAdd, list);
		list = new ArrayList<>(currentClientEntityDel.getCategories());
		EntityEditActivity.fillCategoriesList(addCategoryTextViewDel, categoriesLayoutDetailsContainerDel, list);
	}

	@Override
	protected void onDestroy() {
		this.currentEvent = null;
		// The helper exists only after initEditForm, hence the null check.
		if (notificationHelper != null) {
			notificationHelper.dispose();
		}
		super.onDestroy();
	}

	@Override
	public boolean validateData() {
		// Pulls the form into the entity first, so the title check sees what the user typed.
		formToEntity();
		if (TextUtils.isEmpty(currentEntity.getTitle())) {
			GUIUtils.makeSnack(titleEditText, getString(R.string.error_empty_field) + ": " + getString(R.string.title), 0);
			return false;
		}
		// Collects the message text fields that the helper placed in the notification panel, so
		// their texts can be validated as templates.
		List<View> viewsById = GUIUtils.getViewsById(notificationParentLayout, R.id.textTextView);
		int index = 0;
		EditText[] views = new EditText[viewsById.size()];
		for (View view : viewsById) {
			if (view instanceof EditText) {
				views[index] = (EditText) view;
				index++;
			}
		}
		// Passes the "name in message" setting (default true) and whether business features are
		// unavailable.
		return PreferenceNotificationSystemTemplatesActivity.validate(this,  SettingsServices.getBool("prefs_use_name_in_msg", true), !PaymentLogic.canUseBusiness(null), views);
	}

	@Override
	public void saveData() {
		// setResult keeps a reference to the same Intent, so the extra added on the next line
		// still reaches the caller.
		setResult(RESULT_OK, this.getIntent());
		this.getIntent().putExtra("result", currentEntity);

		this.finish();
	}

	@Override
	public IEntity getCurrentEntity() {
		// For IEntityForm the current entity is the scratch booking, not the edited action.
		return currentEvent;
	}

	@Override
	public void formToEntity() {
		// Outside mode 1 the form is not read and the entity is left unchanged.
		if (getMode() != 1) return;
		currentEntity.setTitle(titleEditText.getText().toString());
		this.currentEntity.description = commentEditText.getText().toString();
		// Pushes the helper's edits into currentEvent before its notifications are read below.
		notificationHelper.updateNotificationData();

		// The sub-action list is rebuilt from scratch on every call, always in the order date,
		// SMS, groups.
		ArrayList<SubAction> actions = new ArrayList<>();
		if (setupNextDatePanel.getVisibility() == View.VISIBLE) {
			// Empty or non-numeric text gives -1, and zero is also rejected, so in those cases no
			// date sub-action is written even though the panel is visible. For example, "5" gives
			// value1 "5".
			int days = GUIUtils.safeParse(dateEditText.getText().toString(), -1);
			if (days > 0) {
				SubAction action = new SubAction();
				// The panel tag holds the with-time flag, so RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME
				// means date with time and RESULT_ACTION_ADD_NEXT_CONTACT_DATE date only, matching the menu ids.
				action.type = setupNextDatePanel.getTag() != null && (boolean) setupNextDatePanel.getTag() ? EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME : EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATE;
				action.value1 = "" + days;
				action.value2 = eventDescrTextView.getText().toString();
				action.setNextDateCreationType(copyOrTemplateSpinner.getSelectedItemPosition());
				// In both modes value3 holds the header JSON, "" for a header with an empty title,
				// or null if no header was set; only copy mode also stores the three skip flags,
				// each the inverse of its switch.
				if (copyOrTemplateSpinner.getSelectedItemPosition() == 1) {
					EventHeader header = (EventHeader) eventDescrTextView.getTag();
					if (header != null) {
						action.value3 = "" + (TextUtils.isEmpty(header.getTitle()) ? "" : header.getJSON());
					}
					else {
						action.value3 = null;
					}
				}
				else if (copyOrTemplateSpinner.getSelectedItemPosition() == 0) {
					action.setSkipHeader(!copyHeaderSwitch.isChecked());
					action.setSkipComments(!copyCommentsSwitch.isChecked());
					action.setSkipServices(!copyServicesSwitch.isChecked());
					EventHeader header = (EventHeader) eventDescrTextView.getTag();
					if (header != null) {
						action.value3 = "" + (TextUtils.isEmpty(header.getTitle()) ? "" : header.getJSON());
					}
					else {
						action.value3 = null;
					}
				}
				actions.add(action);
			}
		}

		// Only the first notification becomes an SMS sub-action, with its text in value2 and an
		// empty value1.
		if (this.currentEvent.getNotifications().size() > 0) {
			SubAction action = new SubAction();
			NotificationEntity notification = this.currentEvent.getNotifications().get(0);
			action.type = EventResultAction.RESULT_ACTION_SEND_SMS;
			action.value1 = "";
			action.value2 = notification.textToSend;
			actions.add(action);
		}
		// One group sub-action holds both sets, added ids in value1 and removed ids in value2, and
		// is written when either set is non-empty.
		if (currentClientEntityAdd.getCategories().size() > 0 || currentClientEntityDel.getCategories().size() > 0) {
			SubAction action = new SubAction();
			action.type = EventResultAction.RESULT_ACTION_CHANGE_GROUPS;
			action.value1 = currentClientEntityAdd.getCategoriesIds();
			action.value2 = currentClientEntityDel.getCategoriesIds();
			actions.add(action);
		}

		this.currentEntity.setSubActions(actions);
	}

	@Override
	public void entityToForm() {
		super.entityToForm();
		titleEditText.setText(currentEntity.getTitle());
		commentEditText.setText(this.currentEntity.description);
		// Each saved sub-action reopens its panel. A second date sub-action overwrites the first
		// one's fields, while each SMS sub-action adds another notification.
		for (SubAction subAction : this.currentEntity.getSubActions()) {
			if (subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATE || subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME) {
				fillDateSubAction(subAction);
			}
			else if (subAction.type == EventResultAction.RESULT_ACTION_SEND_SMS) {
				fillSMSSubAction(subAction);
			}
			else if (subAction.type == EventResultAction.RESULT_ACTION_CHANGE_GROUPS) {
				fillGroupsAction(subAction);
			}
		}
		// The helper redraws once after all sub-actions are restored, and the add button then
		// hides if nothing is left to add.
		notificationHelper.dataToForm();
		updateAddActionButton();
	}

	@Override
	protected void fillBrowseViewList(LayoutInflater layoutInflater, ArrayList<View> bodyItems) {
		bodyItems.add(getBrowseItemHeader(layoutInflater, currentEntity.getTitle(), null, this.currentEntity.getColor()));
		if (!TextUtils.isEmpty(this.currentEntity.description)) {
			bodyItems.add(getBrowseItemSimple(layoutInflater, this.currentEntity.description, null, R.drawable.long_txt));
		}

		for (SubAction subAction : this.currentEntity.getSubActions()) {
			View view;
			if (subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATE || subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME) {
				// Indexed by getNextDateCreationType, so the stored type must be 0 (copy) or 1
				// (template).
				String[] copyOrTemplate = {getString(R.string.copy), getString(R.string.event_template)};

				StringBuilder description = new StringBuilder();
				if (!subAction.isSkipHeader()) {
					description.append(getString(R.string.copy_header)).append("\n");
				}
				if (!subAction.isSkipComments()) {
					description.append(getString(R.string.copy_comments)).append("\n");
				}
				if (!subAction.isSkipServices()) {
					description.append(getString(R.string.copy_services_and_costs)).append("\n");
				}
				// Drops the trailing newline of the last line; with all three skip flags set the
				// description stays empty.
				if (description.length() > 0) {
					description.setLength(description.length() - 1);
				}
				view = getBrowseItemSimple(layoutInflater, copyOrTemplate[subAction.getNextDateCreationType()], description.toString(), R.drawable.copy);
				bodyItems.add(view);
				// The template item is shown only when value3 parses as JSON; a parse failure
				// silently leaves it out.
				if (!TextUtils.isEmpty(subAction.value3)) {
					try {
						EventHeader header = new EventHeader(new JSONObject(subAction.value3));
						view = getBrowseItemSimple(layoutInflater, header.getTitle(), header.getSubtitle(), R.drawable.template);
						bodyItems.add(view);
					}
					catch (JSONException ignored) {
					}
				}
			}
			else if (subAction.type == EventResultAction.RESULT_ACTION_SEND_SMS) {
				view = getBrowseItemSimple(layoutInflater, subAction.value2, null, R.drawable.send);
				bodyItems.add(view);
			}
			else if (subAction.type == EventResultAction.RESULT_ACTION_CHANGE_GROUPS) {

				// Reuses the scratch clients to turn the stored id strings into categories, which
				// overwrites whatever groups they held before.
				currentClientEntityAdd.setCategories(subAction.value1);
				currentClientEntityDel.setCategories(subAction.value2);

				view = getBrowseItemContainer(layoutInflater, R.drawable.plus);
				LinearLayout container = view.findViewById(R.id.containerLayout);
				EntityEditActivity.fillCategoriesList(null, container, new ArrayList<>(currentClientEntityAdd.getCategories()));
				bodyItems.add(view);

				view = getBrowseItemContainer(layoutInflater, R.drawable.minus);
				container = view.findViewById(R.id.containerLayout);
				EntityEditActivity.fillCategoriesList(null, container, new ArrayList<>(currentClientEntityDel.getCategories()));
				bodyItems.add(view);
			}
		}
	}

	private void fillGroupsAction(SubAction subAction) {
		this.manageGroupsLayout.setVisibility(View.VISIBLE);

		currentClientEntityAdd.setCategories(subAction.value1);
		currentClientEntityDel.setCategories(subAction.value2);
		setCategoryTitles();
	}

	private void fillSMSSubAction(SubAction subAction) {
		notificationParentLayout.setVisibility(View.VISIBLE);
		// Restores the SMS as an immediate SMS notification carrying the saved text, so the helper
		// can show and edit it.
		this.currentEvent.addNotification(NotificationEntity.buildSmsNow().setTextToSend(subAction.value2));
		notificationHelper.dataToForm();
	}

	private void fillDateSubAction(SubAction subAction) {
		setupNextDatePanel.setVisibility(View.VISIBLE);
		// Stores the same Boolean tag that addSetupNextContactDate sets, so formToEntity writes
		// back the same date or datetime type.
		setupNextDatePanel.setTag(subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME);
		dateTitleTextView.setText(subAction.type == EventResultAction.RESULT_ACTION_ADD_NEXT_CONTACT_DATETIME ? R.string.setup_contact_with_time_after : R.string.setup_contact_after);
		dateEditText.setText("" + subAction.value1);
		copyOrTemplateSpinner.setSelection(subAction.getNextDateCreationType());
		copyHeaderSwitch.setChecked(!subAction.isSkipHeader());
		copyCommentsSwitch.setChecked(!subAction.isSkipComments());
		copyServicesSwitch.setChecked(!subAction.isSkipServices());
		try {
			// An empty value3 gives an empty header; invalid JSON only prints the trace and leaves
			// the previous header in place.
			setEventToCreate(TextUtils.isEmpty(subAction.value3) ? new EventHeader() : new EventHeader(new JSONObject(subAction.value3)));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Optional
	@OnItemSelected(R.id.copyOrTemplateSpinner)
	public void onCopyOrTemplateSpinnerSelected(int position) {
		// Position 0 shows the copy switches and position 1 the template button, matching the
		// spinner's two entries.
		copyLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		templateLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
	}

	@Optional
	@OnClick(R.id.btnSetupEvent)
	public void onSetupEventButtonClick() {
		Intent intent = new Intent(EventResultTextEditActivity.this, EventHeaderEditActivity.class);
		// Starts from the header already chosen, or an empty one, which the editor then treats as
		// new because its title is empty.
		EventHeader header = (EventHeader) eventDescrTextView.getTag();
		if (header == null) {
			header = new EventHeader();
		}

		intent.putExtra("result", header);
		intent.putExtra("title", getString(R.string.event_template));
		intent.putExtra("isNew", TextUtils.isEmpty(header.getTitle()));
		// The with-time flag from the date panel's tag decides whether the header editor shows
		// notifications.
		intent.putExtra("showNotifications", (Boolean) setupNextDatePanel.getTag());
		startActivityForResult(intent, TEMPLATE_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result leaves the header as it was.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == TEMPLATE_ACTIVITY) {
				try {
					// A "discard" value of 1 clears the header, and any other value uses the
					// returned one; failures such as missing extras are recorded through
					// ErrorServices instead of crashing.
					int discard = data.getExtras().getInt("discard", 0);
					if (discard == 1) {
						setEventToCreate(new EventHeader());
					}
					else {
						setEventToCreate((EventHeader) data.getExtras().get("result"));
					}
				}
				catch (Exception e) {
					ErrorServices.save(e);
				}
			}
		}
	}

	private void setEventToCreate(EventHeader eventHeader) {
		// The tag is where the header is kept; the text view is hidden while the header has no
		// title.
		eventDescrTextView.setTag(eventHeader);
		eventDescrTextView.setText(eventHeader.getDescription(this));
		eventDescrTextView.setVisibility(TextUtils.isEmpty(eventHeader.getTitle()) ? View.GONE : View.VISIBLE);
	}
}
