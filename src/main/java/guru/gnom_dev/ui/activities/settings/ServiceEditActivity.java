/*
 * Edits a single service record in an activity that can show it read-only or as an editable form.
 * The activity takes the service from the "entity" extra or creates one, then fills the widgets in
 * entityToForm and reads them back in formToEntity. Dialog and result handlers change
 * currentEntity and then refresh the form, usually by calling formToEntity before entityToForm so
 * typed input is not lost. validateData reads the form before checking it. saveData persists only
 * when the entity differs from initialEntity, then starts a sync and may re-type bookings in the
 * background.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceCategoryEntity;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.entities_pack.UnitEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.ChooseMaterialListActivity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.CostsTableDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import guru.gnom_dev.ui.controls.ColorPickerLastList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fields used here but not declared (currentEntity, initialEntity, snackContainer, getMode, build)
 * come from the ColoredEntityEditActivity base class.
 */
public class ServiceEditActivity extends ColoredEntityEditActivity<ServiceSynchEntity>
											implements IHelpDialogActivity {

	/**
	 * Number of existing services, read once in initParameters; when it is zero, initEntity makes
	 * the service public so a first service defaults to online visibility.
	 */
	private int allServicesCount;

	@BindView(R.id.titleEditText)
	AppCompatEditText titleEditText;
	@BindView(R.id.nameEditText)
	AppCompatEditText nameEditText;
	@BindView(R.id.webDescriptionEditText)
	AppCompatEditText webDescriptionEditText;

	@BindView(R.id.nameLayout)
	ViewGroup nameLayout;
	@BindView(R.id.parentLayout)
	ViewGroup parentLayout;

	@BindView(R.id.unitButton)
	Button unitButton;
	@BindView(R.id.costsListButton)
	ImageView costsListButton;
	@BindView(R.id.serviceCategoriesLayout)
	ViewGroup serviceCategoriesLayout;
	@BindView(R.id.categoriesLayoutDetailsContainer)
	LinearLayout categoriesLayoutDetailsContainer;
	@BindView(R.id.addCategoriesTextView)
	TextView addCategoriesTextView;

	@BindView(R.id.colorLayout)
	ConstraintLayout colorLayout;

	@BindView(R.id.incomeEditText)
	EditText incomeEditText;

	@BindView(R.id.materialsLayout)
	ConstraintLayout materialsLayout;
	@BindView(R.id.addMaterialTextView)
	TextView addMaterialTextView;
	@BindView(R.id.materialLayoutDetailsContainer)
	LinearLayout materialLayoutDetailsContainer;
	@BindView(R.id.totalTextView)
	TextView totalTextView;

	@BindView(R.id.isGroupServiceLayout)
	ViewGroup isGroupServiceLayout;
	@BindView(R.id.isGroupServiceCheckBox)
	CompoundButton isGroupServiceCheckBox;
	@BindView(R.id.groupSizeLayout)
	ViewGroup groupSizeLayout;
	@BindView(R.id.groupSizeEditText)
	EditText groupSizeEditText;
	@BindView(R.id.isPrivateLayout)
	ViewGroup isPrivateLayout;
	/**
	 * Bound to the "available for web" switch, so its meaning is inverted: checked means the
	 * entity is not private, both in entityToForm and formToEntity.
	 */
	@BindView(R.id.availableForWebCheckBoxView)
	SwitchCompat isPrivateCheckBoxView;
	@BindView(R.id.courseSetSizeLayout)
	View courseSetSizeLayout;
	@BindView(R.id.courseSetSizeEditText)
	EditText courseSetSizeEditText;
	@BindView(R.id.maxServiceCountEditText)
	EditText maxServiceCountEditText;
	@BindView(R.id.priceCategoryTableLayout)
	LinearLayout priceCategoryTableLayout;

	@BindView(R.id.scheduleVisibilityLayout)
	View scheduleVisibilityLayout;
	@BindView(R.id.accountedForOnlineScheduleSwitch)
	SwitchCompat accountedForOnlineScheduleSwitch;

	@BindView(R.id.financesLayout)
	ConstraintLayout financesLayout;
	@BindView(R.id.discountLayout)
	View discountLayout;
	@BindView(R.id.applyDiscountCheckBoxView)
	SwitchCompat applyDiscountCheckBoxView;
	@BindView(R.id.financesHelpImage)
	ImageView financesHelpImage;

	/**
	 * Duration widgets hold the day, hour and minute parts that formToEntity combines into
	 * currentEntity.duration.
	 */
	@BindView(R.id.durationHoursTextView)
	EditText durationHoursEditText;
	@BindView(R.id.minutesTextView)
	EditText durationMinutesTextView;

	@BindView(R.id.panelDays)
	ConstraintLayout panelDays;
	@BindView(R.id.addDayDurationView)
	View addDayDurationView;

	@BindView(R.id.durationTextView)
	TextView durationDayTextView;

	@BindView(R.id.colorChooserPanel)
	ColorPickerLastList colorChooserPanel;

	@BindView(R.id.scheduleLayout)
	ViewGroup scheduleLayout;

	@BindView(R.id.totalPanel)
	ViewGroup totalPanel;

	@BindView(R.id.employeeLayout)
	ViewGroup employeeLayout;

	@BindView(R.id.workplaceLayout)
	ViewGroup workplaceLayout;

	@BindView(R.id.employeeConditionButton)
	View employeeConditionButton;

	@BindView(R.id.workplaceConditionButton)
	View workplaceConditionButton;

	@BindView(R.id.employeesTextView)
	TextView targetEmployeesTextView;
	@BindView(R.id.workplaceTextView)
	TextView workplaceTextView;

	ArrayList<String> listColor = new ArrayList<>();

	/**
	 * Read once from "prefs_price_cat"; when true, prices are edited per price category in
	 * priceArray and the single incomeEditText and discount switch are hidden.
	 */
	private boolean showPriceCategories;

	/**
	 * The income text listener only updates the entity while this is true; initParameters sets it
	 * before any widget is filled.
	 */
	boolean canFireTextChanged;

	/**
	 * One EditText per PriceCategory, each tagged with its category id. It is filled in initForm
	 * only when showPriceCategories is true, which is also the only case in which entityToForm and
	 * formToEntity read it.
	 */
	private EditText[] priceArray;

	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int MATERIAL_SELECT_ACTIVITY = 11;
	private static final int COMPANY_MANAGEMENT = 12;
	private boolean isAdmin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached once; it gates the employee, workplace and schedule panels and the target texts
		// in entityToForm.
		isAdmin = ChildAccountEntity.getCurrent().isAdmin();
		setTitle(R.string.ServiceEditTitle);
		// initParameters must run before initEntity, because initEntity reads allServicesCount to
		// decide the default privacy.
		initParameters();
		initEntity();
		build();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
		return true;
	}

	private void initParameters() {
		canFireTextChanged = true;
		allServicesCount = ServiceServices.getCount();
		showPriceCategories = SettingsServices.getBool("prefs_price_cat", false);
	}

	@Override
	protected void onDestroy() {
		// Drops the entity and the inflated price fields so that nothing here keeps them alive
		// after the activity is destroyed.
		currentEntity = null;
		priceArray = null;
		super.onDestroy();
	}

	@Optional
	@OnClick(R.id.serviceCategoriesLayout)
	public void onServiceCategoriesClick() {
		TrackUtils.onAction(this, "BtnSetServiceCat");
		GUIUtils.hideKeyboard(titleEditText);
		// Builds a checked list parallel to source: index i is true when source category i's id
		// appears among the entity's categories. For example, source [A,B,C] with current [C]
		// gives [false,false,true].
		List<ServiceCategoryEntity> source = ServiceServices.getServiceCategoryEntities();
		List<Boolean> checked = new ArrayList<>();
		List<ServiceCategoryEntity> current = currentEntity.getCategories();
		for (ServiceCategoryEntity r : source) {
			String id = r.getId();
			Boolean isCheck = false;
			for (ServiceCategoryEntity c : current) {
				if (TextUtils.equals(id, c.getId())) {
					isCheck = true;
					break;
				}
			}
			checked.add(isCheck);
		}
		// With no categories defined, the list editor opens instead of an empty dialog, and the
		// checked list built above is discarded.
		if (source.size() == 0) {
			Intent intent = new Intent(this, PlainListActivity.class);
			intent.putExtra("kind", PlainListActivity.KIND_SERVICE_CATEGORY);
			startActivity(intent);
			return;
		}
		ServiceEditActivity activity = this;
		new CustomAlertDialog<ServiceCategoryEntity>()
				.setUp(this, source,
						(entity, dialogView) -> {
							TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
							titleTextView.setText(entity.getTitle());
							// Categories with no color use the theme foreground on the theme
							// background; colored ones use green text on their own color, with the
							// matching check icon below.
							titleTextView.setTextColor(ContextCompat.getColor(activity,
									entity.getColor() == 0 ? GUIUtils.getThemeColor(activity, R.attr.fore_color_new) : R.color.btn_green_txt));
							dialogView.setBackgroundColor(
									entity.getColor() == 0 ?
										ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity, R.attr.background_main))
										: entity.getColor());
							ImageView imageView = dialogView.findViewById(R.id.valueOnCheckBox);
							imageView.setImageDrawable(entity.getColor() == 0 ?
														ContextCompat.getDrawable(this, R.drawable.icon_check_black)
														: ContextCompat.getDrawable(this, R.drawable.icon_check)
														);
						},
						this::onSelectCategories
				)
				.setMultiple(checked)
				.setNeutralButton(getString(R.string.change), () -> {
					Intent intent = new Intent(this, PlainListActivity.class);
					intent.putExtra("kind", PlainListActivity.KIND_SERVICE_CATEGORY);
					startActivity(intent);
				})
				.show();
	}

	/**
	 * Serializes the selected ids as a semicolon-delimited string with a leading and trailing
	 * separator, e.g. ids 3 and 7 give ";3;7;", while an empty selection gives "". It returns null
	 * only to satisfy the callback's return type.
	 */
	private String onSelectCategories(List<ServiceCategoryEntity> listOptions) {
		StringBuilder sb = new StringBuilder();
		for (ServiceCategoryEntity l : listOptions) {
			sb.append(";").append(l.id);
		}
		if (sb.length() > 0) {
			sb.append(";");
		}
		currentEntity.setCategories(sb.toString());
		setCategoryTitles();
		return null;
	}

	@Optional
	@OnClick(R.id.addDayDurationView)
	public void onAddDayDurationClick() {
		// Stores current input first; then the "add days" link hides and the days panel toggles,
		// so a duration with days can be entered.
		formToEntity();
		addDayDurationView.setVisibility(View.GONE);
		panelDays.setVisibility((panelDays.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
	}

	@Optional
	@OnClick(R.id.addMaterialTextView)
	public void onAddMaterialTextViewClick() {
		Intent intent = new Intent(this, ChooseMaterialListActivity.class);
		// Passes the current materials JSON so the chooser can start from it; the result returns
		// under the same key and is handled under MATERIAL_SELECT_ACTIVITY.
		intent.putExtra("selectedJSON", currentEntity.materialsData);
		startActivityForResult(intent, MATERIAL_SELECT_ACTIVITY);
	}

	@Optional
	@OnTextChanged(R.id.incomeEditText)
	public void onIncomeEditTextTextChanged() {
		// Keeps income and the total line current while typing, without waiting for formToEntity.
		if (canFireTextChanged) {
			currentEntity.income = GUIUtils.safeParseD(incomeEditText.getText().toString(), 0D);
			setTotalCost();
		}
	}

	@Optional
	@OnClick(R.id.scheduleLayout)
	public void onScheduleLayoutClick() {
		TrackUtils.onAction(this, "BtnSchedule");
		GUIUtils.hideKeyboard(this);
		// Offers to create a workplace. Confirming opens company management for a result, and
		// onActivityResult then refreshes the account counts whatever the result code is.
		UserDialog dialog = new UserDialog();
		dialog.show(this, UserDialog.GNOM_EXPRESSION_HI,
				new int[]{R.string.cancel, 0, R.string.create},
				getString(R.string.create_workplace_for_schedule),
				new DialogListener() {
					@Override
					public void onPositiveClick(Object entityClickedOnDlg) {
						startActivityForResult(new Intent(ServiceEditActivity.this, PreferenceCompanyManagementActivity.class),
								COMPANY_MANAGEMENT);
					}
				}, true);
	}

	private void onColorChoosed(List<Integer> colorIndexList) {
		// The picker reports a list, but only its first index becomes the entity color.
		currentEntity.color = colorIndexList.get(0);
		updateFormColor();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The material selection applies only on RESULT_OK with data; cancelling leaves the
		// materials unchanged.
		if (requestCode == MATERIAL_SELECT_ACTIVITY) {
			if ((resultCode == RESULT_OK) && (data != null)) {
				String materialsData = data.getStringExtra("selectedJSON");
				recalculateOutcome(materialsData);
				setMaterialsLinkText();
			}
		}
		if (requestCode == COMPANY_MANAGEMENT) {
			// Resets cached account data so the new employee and workplace counts apply, then
			// writes the form to the entity and back so panel visibility is recomputed without
			// losing typed values.
			ChildAccountEntity.reset();
			formToEntity();
			entityToForm();
		}
	}

	private void recalculateOutcome(String materialsData) {
		// formToEntity runs first to keep the other edits, and it also overwrites materialsData
		// from addMaterialTextView's tag, so the new JSON must be assigned after it. entityToForm
		// then redraws the material list and the total.
		formToEntity();
		currentEntity.materialsData = materialsData;
		entityToForm();
		GUIUtils.makeSnack(snackContainer, R.string.outcome_recalculated, Snackbar.LENGTH_SHORT);
	}

	@Override
	public void discardEntity() {
		GUIUtils.hideKeyboard(this);
		new ServiceServices().onDiscardService(this, currentEntity, this::onDiscardDone);
	}

	@Override
	protected IEntity getEntityDuplicate() {
		// The copy gets a null id so that it is treated and saved as a new service (see
		// initEntity), position 0, and a title marked as a copy.
		ServiceSynchEntity newEntity = (ServiceSynchEntity)currentEntity.fullCopy();
		newEntity.id = null;
		newEntity.position = 0;
		newEntity.title = TextUtilsExt.getCopyTitle(newEntity.title);
		return newEntity;
	}

	private String onDiscardDone(int value) {
		// Only a confirmed discard clears the serviceId extra, returns RESULT_OK and closes; any
		// other value leaves the editor open.
		if (value == RESULT_OK) {
			getIntent().putExtra("serviceId", (String)null);
			setResult(RESULT_OK);
			GUIUtils.makeSnack(snackContainer, getString(R.string.service_is_deleted_text), Snackbar.LENGTH_LONG);
			finish();
		}
		return null;
	}

	private void initForm() {
		nameEditText.setMaxEms(90);
		// The group option shows when the setting is on and the plan allows multi-client events,
		// or when the service already has a group size, so an existing value stays editable.
		boolean useGroupService = SettingsServices.getBool("use_gr_serv", false) && PaymentLogic.canUseFewClientsEvents(null);
		isGroupServiceLayout.setVisibility((useGroupService || currentEntity.getGroupSize() > 0) ? View.VISIBLE : View.GONE);

		boolean useMaterials = SettingsServices.getBool("prefs_use_materials", false);
		materialsLayout.setVisibility(useMaterials ? View.VISIBLE : View.GONE);
		totalPanel.setVisibility(useMaterials ? View.VISIBLE : View.GONE);

		// Visibility depends on the service count, not the category count; an empty category list
		// is handled in the click handler instead.
		serviceCategoriesLayout.setVisibility(ServiceServices.getCount() >= 1 ? View.VISIBLE : View.GONE);
		isPrivateLayout.setVisibility(View.VISIBLE);
		priceCategoryTableLayout.setVisibility(showPriceCategories ? View.VISIBLE : View.GONE);
		incomeEditText.setVisibility(showPriceCategories ? View.GONE : View.VISIBLE);
		// The price rows are rebuilt here, so priceArray matches the current PriceCategory list
		// before entityToForm fills it.
		if (showPriceCategories && (priceCategoryTableLayout != null)) {
			priceArray = ServiceEditActivity.fillPriceCategoriesPanel(priceCategoryTableLayout);
		}
		// Index 1 of getTotalCounts is the count that gates the workplace panel in entityToForm.
		// The create-workplace prompt shows only to admins while that count is zero.
		scheduleLayout.setVisibility(isAdmin && ChildAccountEntity.getTotalCounts()[1] == 0 ? View.VISIBLE : View.GONE);
		colorChooserPanel.setOnColorSelectedListener(this::onColorChoosed);

		discountLayout.setVisibility(showPriceCategories ? View.GONE : View.VISIBLE);
	}

	@Optional
	@OnClick(R.id.unitButton)
	public void onUnitButtonClick(View view) {
		// Lets the user pick one unit. The chosen unit's id goes into unitButton's tag, which
		// formToEntity later reads back as paymentBase. An empty or null selection changes
		// nothing.
		new CustomAlertDialog<UnitEntity>()
				.setUp(this, UnitEntity.getAllForServices(),
						(entity, dialogView) -> {
							TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
							titleTextView.setText(entity.getTitle());
							titleTextView.setTextColor(ContextCompat.getColor(this,
									GUIUtils.getThemeColor(this, R.attr.fore_color_new)));
							dialogView.setBackgroundColor(ContextCompat.getColor(this,
									GUIUtils.getThemeColor(this, R.attr.background_main)));
						},
						list -> {
							if ((list != null) && (list.size() > 0)) {
								unitButton.setTag(list.get(0).id);
								unitButton.setText(list.get(0).getTitle());
								currentEntity.setUnit(list.get(0));
							}
						})
				.setNeutralButton(getString(R.string.change), () -> {
					Intent intent = new Intent(this, PlainListActivity.class);
					intent.putExtra("kind", PlainListActivity.KIND_UNIT);
					startActivity(intent);
				})
				.show();
	}

	/**
	 * Clears the layout and inflates one row per category in the order of PriceCategory.getAll, so
	 * array index i matches list index i. Each EditText is tagged with the category id as an int.
	 * The default category is shown in bold, and the icon is tinted only for a non-zero color.
	 * With no categories, the panel is empty and the array has length 0.
	 */
	public static EditText[] fillPriceCategoriesPanel(LinearLayout priceCategoryTableLayout) {
		List<PriceCategory> list = PriceCategory.getAll();
		EditText [] priceArray = new EditText[list.size()];
		LayoutInflater inflater = (LayoutInflater)priceCategoryTableLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		priceCategoryTableLayout.removeAllViews();
		int i = 0;
		for (PriceCategory priceCategory : list) {
			ViewGroup header = (ViewGroup)inflater.inflate(R.layout.item_price_mult, null);
			TextView titleView = header.findViewById(R.id.titleTextView);
			if (priceCategory.getColor() != 0) {
				GUIUtils.setImageColor((ImageView) header.findViewById(R.id.imageView), priceCategory.getColor());
			}
			titleView.setText(":   " + priceCategory.getTitle());
			if (priceCategory.isDefault == 1)
				titleView.setTypeface(null, Typeface.BOLD);
			EditText editText = header.findViewById(R.id.valueEditText);
			priceArray[i] = editText;
			editText.setTag(priceCategory.id);
			priceCategoryTableLayout.addView(header);
			i++;
		}
		return priceArray;
	}

	@Override
	protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> listView) {
		listView.add(getBrowseItemHeader(inflater,
				currentEntity.title,
				null,
				currentEntity.getColor()));

		listView.add(getBrowseItemSimple(inflater,
				currentEntity.duration == 0 ? "0" : ("" + DateUtils.millisecondsToString(this, currentEntity.duration  * 60L * 1000L, false, false)),
				null,
				R.drawable.clock));
		// Shows either the per-category price string or the income rounded to 2 places; when that
		// text is empty, the price row is skipped.
		String payText = showPriceCategories ? currentEntity.getPricesString():
											(""+MathUtils.round(currentEntity.income, 2));
		if (!TextUtils.isEmpty(payText)) {
			listView.add(getBrowseItemSimple(inflater,
				payText + currentEntity.getUnitStringWithPrefix(),
				null,
				R.drawable.banknote));
		}
		if (!TextUtils.isEmpty(currentEntity.materialsData)) {
			ViewGroup container = getBrowseItemContainer(inflater, R.drawable.vector_soap);
			LinearLayout layout = container.findViewById(R.id.containerLayout);
			EventActivity.fillMaterialList(null, layout, currentEntity.materialsData, false);
			listView.add(container);
		}
		if (currentEntity.getCategories().size() > 0) {
			ViewGroup container = getBrowseItemContainer(inflater, R.drawable.category);
			LinearLayout layout = container.findViewById(R.id.containerLayout);
			fillCategoriesList(null, layout, new ArrayList<>(currentEntity.getCategories()));
			listView.add(container);
		}
		// The group row appears only for a size above 1, while the edit form treats any size above
		// 0 as a group service.
		if (currentEntity.groupSize > 1) {
			listView.add(getBrowseItemSimple(inflater,
					getString(R.string.group_service),
					String.format(getString(R.string.count_X), "" + currentEntity.groupSize),
					R.drawable.users));
		}
		// Public services list their online details. Private ones show only their online-schedule
		// flag, and only when online booking is in use.
		if (!currentEntity.isPrivate) {
			listView.add(getBrowseItemSimple(inflater,
					getString(R.string.availableOnline), null,
					R.drawable.globe));
			if (!TextUtils.isEmpty(currentEntity.name)) {
				listView.add(getBrowseItemSimple(inflater,
						currentEntity.name, null,
						R.drawable.vector_text));
			}
			if (!TextUtils.isEmpty(currentEntity.webDescription)) {
				listView.add(getBrowseItemSimple(inflater,
						currentEntity.webDescription, null,
						R.drawable.long_txt));
			}
			if (currentEntity.getCourseSetSize() > 1) {
				listView.add(getBrowseItemSimple(inflater,
						getString(R.string.max_bookings_count) + ": " + currentEntity.getCourseSetSize(), null, 0));
			}
			if (currentEntity.getOnlineMaxCount() > 1) {
				listView.add(getBrowseItemSimple(inflater,
						getString(R.string.max_services_per_booking_count) + ": " + currentEntity.getOnlineMaxCount(), null, 0));
			}
		} else if (OnlineDatesServices.usesOnlineBooking()) {
			listView.add(getBrowseItemSimple(inflater,
					getString(R.string.accounted_for_online_schedule) + ": " + getString(currentEntity.getAccountedForWeb() ? R.string.is_on : R.string.is_off),
					null,
					R.drawable.eye_off));
		}
		String employeeText = currentEntity.getEmpResTargetText(this, true);
		if (!TextUtils.isEmpty(employeeText)) {
			listView.add(getBrowseItemSimple(inflater, employeeText, null, R.drawable.users));
		}
		String workplaceText = currentEntity.getEmpResTargetText(this, false);
		if (!TextUtils.isEmpty(workplaceText)) {
			listView.add(getBrowseItemSimple(inflater, workplaceText, null, R.drawable.office));
		}
	}

	@Override
	protected void initEditForm() {
		super.initEditForm();
		buildEditLayout(R.layout.activity_service_edit_content);
		// Mode 1 is the only mode in which formToEntity reads the widgets, and the duration labels
		// are capitalized only in that mode.
		if (getMode() == 1) {
			titleDuration();
		}
		initForm();
	}

	@Override
	public void entityToForm() {
		titleEditText.setText(currentEntity.title);
		nameEditText.setText(currentEntity.name);
		applyDiscountCheckBoxView.setChecked(currentEntity.isApplyDiscount());

		// Index 0 of getTotalCounts gates the employee panel and index 1 the workplace panel, so
		// these show only to admins with at least one such account.
		employeeLayout.setVisibility(isAdmin && ChildAccountEntity.getTotalCounts()[0] > 0 ? View.VISIBLE : View.GONE);
		workplaceLayout.setVisibility(isAdmin && ChildAccountEntity.getTotalCounts()[1] > 0 ? View.VISIBLE : View.GONE);
		setCategoryTitles();

		if (showPriceCategories) {
			totalPanel.setVisibility(View.GONE);
			// Each field's tag holds its price category id, used to look up the entity's price,
			// which is rounded to 2 places before formatting.
			for (EditText editText : priceArray) {
				int id = (int) editText.getTag();
				String priceString = TextUtilsExt.toMoneyText(MathUtils.round(currentEntity.getPriceByPriceCategory(id), 2));
				editText.setText(priceString);
			}
		} else {
			incomeEditText.setText(TextUtilsExt.toMoneyText(currentEntity.income));
			totalPanel.setVisibility(TextUtils.isEmpty(currentEntity.materialsData) ? View.GONE : View.VISIBLE);
		}
		unitButton.setText(currentEntity.getUnitString());
		unitButton.setTag(currentEntity.paymentBase);
		// Minutes are converted to milliseconds and split by DateUtils into day, hour and minute
		// parts. The days panel shows, and the add-days link hides, only when the day part parses
		// to a non-zero number.
		durationHoursEditText.setText(currentEntity.duration == 0 ? "0" :
						DateUtils.getHoursOutMilliseconds(currentEntity.duration * 60L * 1000L));
		durationMinutesTextView.setText(currentEntity.duration == 0 ? "0" :
						DateUtils.getMinutesFromMilliseconds(currentEntity.duration * 60L * 1000L));
		boolean hasDays = currentEntity.duration != 0 &&
						(Integer.parseInt(DateUtils.getDaysFromMilliseconds(currentEntity.duration * 60L * 1000L)) != 0);
		panelDays.setVisibility(hasDays ? View.VISIBLE : View.GONE);
		addDayDurationView.setVisibility(hasDays ? View.GONE : View.VISIBLE);
		durationDayTextView.setText(currentEntity.duration == 0 ? "0" :
						DateUtils.getDaysFromMilliseconds(currentEntity.duration * 60L * 1000L));
		setTotalCost();
		setMaterialsLinkText();
		isGroupServiceCheckBox.setChecked(currentEntity.getGroupSize() > 0);
		groupSizeLayout.setVisibility(currentEntity.getGroupSize() > 0 ? View.VISIBLE : View.GONE);
		groupSizeEditText.setText("" + currentEntity.getGroupSize());

		isPrivateCheckBoxView.setChecked(!currentEntity.isPrivate);
		webDescriptionEditText.setText(currentEntity.webDescription);
		// Without the plan feature both fields show "1", and formToEntity then skips writing them,
		// so the stored values are kept.
		courseSetSizeEditText.setText(PaymentLogic.canUseOnlineBookingFewEvents(null) ? "" + currentEntity.getCourseSetSize() : "1");
		maxServiceCountEditText.setText(PaymentLogic.canUseOnlineBookingFewEvents(null) ? "" + (int) currentEntity.getOnlineMaxCount() : "1");

		if (isAdmin) {
			targetEmployeesTextView.setText(currentEntity.getEmpResTargetText(this, true));
			employeeConditionButton.setVisibility(currentEntity.getTargetEmployees().size() > 1 ? View.VISIBLE : View.GONE);
			workplaceTextView.setText(currentEntity.getEmpResTargetText(this, false));
			workplaceConditionButton.setVisibility(currentEntity.getTargetResources().size() > 1 ? View.VISIBLE : View.GONE);
		}

		updateFormColor();

		// Repeats the initForm check so the prompt follows new workplace counts after returning
		// from company management.
		scheduleLayout.setVisibility(isAdmin && ChildAccountEntity.getTotalCounts()[1] == 0 ? View.VISIBLE : View.GONE);
		// The online-schedule switch is only offered for private services while online booking is
		// used; formToEntity reads it only while this layout is visible.
		scheduleVisibilityLayout.setVisibility((OnlineDatesServices.usesOnlineBooking() && currentEntity.isPrivate) ? View.VISIBLE : View.GONE);
		accountedForOnlineScheduleSwitch.setChecked(currentEntity.getAccountedForWeb());
	}

	private void setCategoryTitles() {
		fillCategoriesList(addCategoriesTextView, categoriesLayoutDetailsContainer, new ArrayList<>(currentEntity.getCategories()));
	}

	@Optional
	@OnClick({R.id.employeeConditionButton,
			R.id.workplaceConditionButton})
	public void onEmployeeConditionButtonClick(View view) {
		// Saves typed input before the dialog, because the selection callback ends with
		// entityToForm, which rewrites every widget.
		formToEntity();
		List<String> options = Arrays.asList(getResources().getStringArray(R.array.statistics_condition1));
		new CustomAlertDialog<String>()
			.setUp(this, options, list -> {
				if ((list != null) && (list.size() > 0)) {
					String option = list.get(0);
					// The first option of the string array maps to "and" and any other option maps
					// to "or". The clicked button decides whether the condition applies to
					// employees or to workplaces.
					String condition = options.get(0).equals(option) ? "and" : "or";
					currentEntity.setEmpsOrResourceCondition(condition, view.getId() == R.id.employeeConditionButton);
					entityToForm();
				}
			})
			.show();
	}

	@Optional
	@OnClick(R.id.costsListButton)
	public void oncostsListButton() {
		formToEntity();
		// Builds a throwaway booking holding one unit of this service, with a client whose
		// discount follows the price-category setting. It computes costs only to show them in the
		// cost table; nothing is saved.
		BookingSynchEntity booking = new BookingSynchEntity();
		ClientSynchEntity client = new ClientSynchEntity();
		client.setupDiscount(SettingsServices.getBool("prefs_price_cat", false));
		booking.setClient(client);
		booking.addService(currentEntity, 1d);
		booking.calculateServiceAndMaterialCosts(BookingSynchEntity.RECALC_REASON_SERVICE, false, true, null);
		new CostsTableDialog().show(this, booking, null, true, true);
	}

	@Optional
	@OnClick({R.id.employeeLayout,
			R.id.workplaceLayout} )
	public void onChooseTargetEmployeeClick(View view) {
		// One handler serves both panels; the clicked view's id picks employees or resources.
		final boolean isEmployee = (view.getId() == R.id.employeeLayout);

		final List<Boolean> checked = new ArrayList<>();
		List<ChildAccountEntity> empOrRes = isEmployee ? ChildAccountEntity.getAllEmployees() : ChildAccountEntity.getAllResources();
		for (ChildAccountEntity r : empOrRes) {
			checked.add(currentEntity.hasTargetEmpOrResource(r.id, isEmployee));
		}

		// -1: no target, -2: any target
		empOrRes.add(0, new ChildAccountEntity(-1, getString(R.string.no)));
		// Each sentinel inserted at index 0 gets a false added at index 0 of checked, so both
		// lists stay aligned. With two employees, the final order is [any, no, e1, e2].
		checked.add(0, false);
		empOrRes.add(0, new ChildAccountEntity(-2, getString(R.string.any)));
		checked.add(0, false);

		new CustomAlertDialog<ChildAccountEntity>()
			.setUp(this, empOrRes, (entity, dialogView) -> {
				TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
				String subTitle = entity.getShortcut();
				if (!TextUtils.isEmpty(subTitle) && !TextUtils.isEmpty(entity.getTitle())) {
					subTitle += ", ";
				}
				// Sentinels show only their title, with no shortcut prefix and no color badge.
				titleTextView.setText((entity.id < 0 ? "" : subTitle) + entity.getTitle());

				ColorBadgeView colorBadgeView = dialogView.findViewById(R.id.colorBadgeView);
				colorBadgeView.setVisibility(entity.id < 0 ? View.GONE : View.VISIBLE);
				colorBadgeView.setShowColorIdx(false);
				colorBadgeView.setColor(entity.getColor());
			},
			list -> onEmployeesSelected(isEmployee, list))
			.onItemClick(entity -> {
				// Tapping a sentinel applies it at once as a single-item selection and returns
				// true. Real accounts return false and are left to the multiple-choice result.
				if (entity.id < 0) {
					List<ChildAccountEntity> list = new ArrayList<>();
					list.add(entity);
					onEmployeesSelected(isEmployee, list);
					return true;
				}
				return false;
			})
			.setMultiple(checked)
			.show();
	}

	private void onEmployeesSelected(boolean isEmployee, List<ChildAccountEntity> list) {
		formToEntity();
		// A single sentinel is translated: -2 ("any") becomes an empty list and -1 ("no") becomes
		// null. Any other list is passed to setTargetEmps as it is.
		if (list.size() == 1) {
			if (list.get(0).id == -2) {
				list = new ArrayList<>();
			}
			else if (list.get(0).id == -1) {
				list = null;
			}
		}
		currentEntity.setTargetEmps(list, isEmployee);
		entityToForm();
	}

	private void setTotalCost() {
		// materialsDataToTotalOutcome fills both slots. The total adds slot 1 to the
		// duration-based cost, and the line turns to the error color when slot 0 exceeds that
		// total.
		double[] staffOutcomes = new double[2];
		MaterialServices.materialsDataToTotalOutcome(0, currentEntity.materialsData, staffOutcomes, -1, 0d, false, null);
		double total = currentEntity.getCostByDuration(-1, 0d, currentEntity.duration, false) + staffOutcomes[1];
		String totalStr = getString(R.string.total_cost_text) + ": " + MathUtils.round(total, 2);
		totalTextView.setText(totalStr);
		totalTextView.setTextColor(ContextCompat.getColor(this,
	        	GUIUtils.getThemeColor(this, staffOutcomes[0] > total ? R.attr.error : R.attr.fore_color_new)));
	}

	private void setMaterialsLinkText() {
		String materialsData = currentEntity.materialsData;
		// The tag holds the materials JSON, and formToEntity reads it back as
		// currentEntity.materialsData.
		addMaterialTextView.setTag(materialsData);
		EventActivity.fillMaterialList(addMaterialTextView, materialLayoutDetailsContainer, materialsData, false);
	}

	@Optional
	@OnCheckedChanged(R.id.availableForWebCheckBoxView)
	public void onAvailableForWebCheckBoxViewCheckedChanged(CompoundButton view, boolean isChecked) {
		// Checked means public: the course-size fields show and the online-schedule switch hides.
		// Making a service public also sets accountedForWeb to true.
		courseSetSizeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		courseSetSizeEditText.setEnabled(PaymentLogic.canUseOnlineBookingFewEvents(null));
		maxServiceCountEditText.setEnabled(PaymentLogic.canUseOnlineBookingFewEvents(null));
		scheduleVisibilityLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		if (isChecked) {
			currentEntity.setAccountedForWeb(true);
		}
	}

	@Optional
	@OnClick(R.id.availableForWebSetSizeView)
	public void onAvailableForWebSetSizeClick() {
		// Passes this activity to the plan check, unlike the calls elsewhere in this class, which
		// pass null.
		PaymentLogic.canUseOnlineBookingFewEvents(this);
	}

	@Optional
	@OnCheckedChanged(R.id.isGroupServiceCheckBox)
	public void onGroupServiceCheckBoxCheckedChanged(CompoundButton view, boolean isChecked) {
		groupSizeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (isChecked) {
			// Turning on group mode resets the max-services-per-booking field to "1".
			maxServiceCountEditText.setText("1");
		}
	}

	@Override
	public void formToEntity() {
		// Outside mode 1 the entity is left as it is, so validateData and the click handlers can
		// call this in any mode.
		if (getMode() != 1) {
			return;
		}
		currentEntity.title = titleEditText.getText().toString().trim();
		currentEntity.name = nameEditText.getText().toString().trim();
	    currentEntity.webDescription = webDescriptionEditText.getText().toString().trim();
	    // These two values are written only when the plan allows multi-event online booking.
	    if (PaymentLogic.canUseOnlineBookingFewEvents(null)) {
	    	currentEntity.setCourseSetSize(courseSetSizeEditText.getText().toString().trim());
	    	currentEntity.setOnlineMaxCount(GUIUtils.safeParse(maxServiceCountEditText.getText().toString().trim(), 1));
	    }
	    currentEntity.setApplyDiscount(applyDiscountCheckBoxView.isChecked());
	    currentEntity.isPrivate = !isPrivateCheckBoxView.isChecked();
		// The tag is set either in entityToForm from paymentBase or in the unit dialog from the
		// chosen unit's id, and is cast back to Integer here.
		currentEntity.paymentBase = (Integer)unitButton.getTag();
		currentEntity.materialsData = (String)addMaterialTextView.getTag();
		// Empty fields count as 0; the day, hour and minute parts are combined by
		// DateUtils.convertToMilliseconds.
		currentEntity.duration = DateUtils.convertToMilliseconds(
				Integer.parseInt(durationDayTextView.getText().toString().equals("") ? "0" : durationDayTextView.getText().toString().trim()),
				Integer.parseInt(durationHoursEditText.getText().toString().equals("") ? "0" : durationHoursEditText.getText().toString().trim()),
				Integer.parseInt(durationMinutesTextView.getText().toString().equals("") ? "0" : durationMinutesTextView.getText().toString().trim()));
		if (showPriceCategories) {
			List<Pair<Integer, Double>> list = new ArrayList<>();
			for (int i = 0; i < priceArray.length; i++) {
				int priceCategoryId = (int)priceArray[i].getTag();
				double price = MathUtils.round(GUIUtils.safeParseD(priceArray[i].getText().toString(), 0d), 2);
				list.add(new Pair<>(priceCategoryId, price));
			}
			currentEntity.setPriceArray(list);
		} else {
			currentEntity.income = GUIUtils.safeParseD(incomeEditText.getText().toString(), 0d);
		}
		// Group size is 0 when the option is off or the field does not parse.
		currentEntity.setGroupSize(isGroupServiceCheckBox.isChecked() ? GUIUtils.safeParse(groupSizeEditText.getText().toString(), 0) : 0);
		// The switch is applied only while its layout is visible, which entityToForm limits to
		// private services when online booking is used.
		if (scheduleVisibilityLayout.getVisibility() == View.VISIBLE) {
			currentEntity.setAccountedForWeb(accountedForOnlineScheduleSwitch.isChecked());
		}
	}

    private void initEntity() {
        Bundle params = getIntent().getExtras();
        // An entity that is already set is not replaced by the intent extra.
        if ((params != null) && currentEntity == null) {
			currentEntity = (ServiceSynchEntity) params.get("entity");
        }
		if (currentEntity == null) {
        	currentEntity = new ServiceSynchEntity();
        	// A new service defaults to 60, which is one hour since duration is handled in minutes
        	// elsewhere in this class.
        	currentEntity.duration = 60;
    		setIsNewEntity(true);
        } else if (currentEntity.id == null) {
        	setIsNewEntity(true);
        }

		if (allServicesCount == 0) {
    		currentEntity.isPrivate = false;
	    }
    }

	@Override
	public boolean validateData() {
		// Users with the marketolog role cannot save, whatever the form holds.
		if (ChildAccountEntity.getCurrent().isMarketolog()) {
			GUIUtils.makeSnack(snackContainer, getString(R.string.no_permissions), Snackbar.LENGTH_LONG);
			return false;
		}
		// Reads the form before checking, so the duration and title checks see the current input.
		formToEntity();
		if (currentEntity.duration < 0) {
			GUIUtils.makeSnack(titleEditText, getString(R.string.check_time_min_time), Snackbar.LENGTH_LONG);
			return false;
		}
		if ((titleEditText != null) && TextUtils.isEmpty(titleEditText.getText())) {
			GUIUtils.makeSnack(snackContainer, R.string.enter_service_name_message);
			return false;
		}
		return true;
	}

	@Override
	public void saveData() {
		// An unchanged entity returns RESULT_CANCELED and is not saved, but the activity still
		// finishes and returns itemId.
		if ((initialEntity != null) && initialEntity.equalsFull(currentEntity)) {
			setResult(RESULT_CANCELED, getIntent());
		} else {
			new ServiceServices().insertOrUpdate(currentEntity);
			if ((initialEntity != null) && (initialEntity.getAccountedForWeb() != currentEntity.getAccountedForWeb())) {
				// The entity reference is captured before the background booking update starts,
				// because onDestroy sets currentEntity to null.
				final ServiceSynchEntity savedEntity = currentEntity;
				new Thread(() -> BookingServices.updateTypeByServiceAccountedForNoWeb(savedEntity)).start();
			}
			setResult(RESULT_OK, getIntent());
			// The sync starts only after a real insert or update.
			DataSynchService.start(this);
		}
		GUIUtils.hideKeyboard(titleEditText);
		// The extra is added to the same Intent that was passed to setResult above.
		getIntent().putExtra("itemId", currentEntity.getId());
		finish();
	}

	@Override
	public DialogListener getHelpDialogListener(View view, final String content) {
		return new DialogListener() {
			@Override
			public void onNegativeClick(Object entityClickedOnDlg) {
				// Only the help text whose ending matches help_service_cost opens the services
				// preferences when the negative button is pressed.
				if (getString(R.string.help_service_cost).endsWith(content)) {
					Intent intent = new Intent(ServiceEditActivity.this, PreferenceServicesActivity.class);
					startActivity(intent);
				}
			}
		};
	}

	@Override
	public void onShowHelpDialog(View view, String content) {

	}

	/**
	 * Capitalizes the day, hour and minute labels of the edit layout; it is called only in mode 1,
	 * after buildEditLayout has inflated them.
	 */
	private void titleDuration() {
		TextView durationDaysTextView = findViewById(R.id.toTitleDays);
		TextView durationHoursTextView = findViewById(R.id.toTitleHours);
		TextView durationMinutesTextView = findViewById(R.id.toTitleMin);
		durationDaysTextView.setText(TextUtilsExt.capitalize(durationDaysTextView.getText().toString(), false));
		durationHoursTextView.setText(TextUtilsExt.capitalize(durationHoursTextView.getText().toString(), false));
		durationMinutesTextView.setText(TextUtilsExt.capitalize(durationMinutesTextView.getText().toString(), false));
	}
}
