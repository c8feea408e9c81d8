/*
 * Edits or shows one stock item, either a material or a goods entry: its name, unit, categories,
 * portion size, prime cost and sale prices, low-stock alarm, target employees and stock movements.
 * onCreate loads the entity from the intent or creates one, and for an existing entity reconciles
 * its stored amount against stock history minus bookings before the form is built. entityToForm
 * pushes entity values into the views, and formToEntity reads them back; every in-place edit runs
 * formToEntity first so that unsaved typing survives the refresh. Stock receipts and write-offs go
 * from the shipment dialog through the two addMaterial overloads, which change amount and prime
 * cost in memory and queue a StockUpdateInfo. saveData persists the entity first and then writes
 * the queued entries as stock history rows.
 */
package guru.gnom_dev.ui.activities;

import static guru.gnom_dev.misc.MathUtils.round;
import static guru.gnom_dev.misc.TextUtilsExt.toMoneyText;
import static java.lang.Math.abs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.MaterialStockHistoryServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.MaterialStockHistoryDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialStockHistorySynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.UnitEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.ServiceEditActivity;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialEditActivity extends EntityEditActivity<MaterialSynchEntity> implements TextWatcher {
	/**
	 * The three recalculation constants double as item positions in the add_material_type choice
	 * dialog, because the chosen index is passed straight to addMaterial as the price type.
	 */
	private static final int RECALC_TYPE_PRIME_NEW = 0;
	private static final int RECALC_TYPE_PRIME_WITH_REST = 1;
	private static final int RECALC_TYPE_PRIME_PREV = 2;
	/**
	 * Request code for the shipment history screen; its result makes onActivityResult reload the
	 * stored amount.
	 */
	private static final int OPEN_HISTORY = 12;
	/**
	 * Stock movements made in this session and not yet written. addMaterial appends to it, undo
	 * pops the last entry, and saveData turns the entries into history rows and clears the list.
	 */
	private final ArrayList<StockUpdateInfo> stockUpdates = new ArrayList<>();
	@BindView(R.id.nameEditText)
	EditText nameEditText;
	@BindView(R.id.amountTextView)
	TextView amountTextView;
	@BindView(R.id.purchaseSizeEditText)
	EditText purchaseSizeEditText;
	@BindView(R.id.targetAmountEditText)
	EditText targetAmountEditText;
	@BindView(R.id.employeeLayout)
	ConstraintLayout employeeLayout;
	@BindView(R.id.employeesTextView)
	TextView targetEmployeesTextView;
	@BindView(R.id.portionCostEditText)
	EditText portionCostEditText;
	@BindView(R.id.commentEditText)
	AppCompatEditText commentEditText;
	@BindView(R.id.minAmountCheckBox)
	CompoundButton minAmountCheckBox;
	@BindView(R.id.minAmountEditText)
	EditText minAmountEditText;
	@BindView(R.id.categoriesLayoutDetailsContainer)
	LinearLayout categoriesLayoutDetailsContainer;
	@BindView(R.id.addMaterialCategoryTextView)
	TextView addMaterialCategoryTextView;
	@BindView(R.id.addPhotoButton)
	ImageView addPhotoButton;
	@BindView(R.id.addFileTextView)
	TextView addFileTextView;
	@BindView(R.id.portionAmountTextView)
	TextView portionsCountTextView;
	@BindView(R.id.portionPrimeTextView)
	TextView portionPrimeTextView;
	@BindView(R.id.portionLayout)
	ViewGroup portionLayout;
	@BindView(R.id.portionEditText)
	EditText portionEditText;
	@BindView(R.id.totalCostTextView)
	TextView totalCostTextView;
	@BindView(R.id.isActiveCheckBox)
	CompoundButton isActiveCheckBox;
	@BindView(R.id.commonCostEditText)
	EditText commonCostEditText;
	@BindView(R.id.amountLayout)
	ViewGroup amountLayout;
	@BindView(R.id.costLayout)
	ViewGroup costLayout;
	@BindView(R.id.commonCostLayout)
	ViewGroup commonCostLayout;
	@BindView(R.id.minAmountLayout)
	ViewGroup minAmountLayout;
	@BindView(R.id.unit2TextView)
	TextView unit2TextView;
	@BindView(R.id.unit3TextView)
	TextView unit3TextView;
	@BindView(R.id.unit4TextView)
	TextView unit4TextView;
	@BindView(R.id.materialTypeLayout)
	ViewGroup materialTypeLayout;
	@BindView(R.id.materialTypeTextView)
	TextView materialTypeTextView;
	@BindView(R.id.materialTypeDescTextView)
	TextView materialTypeDescTextView;
	@BindView(R.id.unitButton)
	Button unitButton;
	@BindView(R.id.historyButton)
	ImageView historyButton;
	@BindView(R.id.parentLayout)
	ViewGroup parentLayout;
	@BindView(R.id.portionCostPanel)
	ViewGroup portionCostPanel;
	@BindView(R.id.priceCategoryTableLayout)
	LinearLayout priceCategoryTableLayout;
	@BindView(R.id.materialAlarmPanel)
	View materialAlarmPanel;
	private ImageViewerHelper imageViewHelper;
	/**
	 * Read from the "prefs_price_cat" setting. When true, per-price-category fields replace the
	 * single portion cost field.
	 */
	private boolean showPriceCategories;
	private boolean canUseAttachments;
	/**
	 * Amount and prime cost from just before the latest addMaterial call, restored by the snackbar
	 * undo; each new change overwrites them, so only the latest snapshot can be restored.
	 */
	private double initialAmountForUndo;
	private double initialPrimeForUndo;
	/**
	 * Stock value (amount times prime), recomputed in entityToForm and used as the base that
	 * RECALC_TYPE_PRIME_PREV adds to or subtracts from.
	 */
	private double totalCost;
	/**
	 * Set while entityToForm writes into the views, so that afterTextChanged does not trigger
	 * recalcPrime in response to code-driven text changes.
	 */
	private boolean changeValuesFromCode;
	/**
	 * Price fields built by ServiceEditActivity.fillPriceCategoriesPanel, one per price category,
	 * with the category id in each view's tag; assigned only when showPriceCategories is true.
	 */
	private EditText[] priceArray;
	private Button showMoreItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attachment permission and settings are read before initEntity and build, because the
		// form building reads them.
		canUseAttachments = PaymentLogic.canUseBusiness(null);
		initParameters();
		// initEntity must come before setTitle, since the title depends on the entity kind it
		// sets.
		initEntity();
		setTitle(currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL ? R.string.costTitle : R.string.goodEditTitle);
		build();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_edit_entity, menu);
		return true;
	}

	private void initParameters() {
		showPriceCategories = SettingsServices.getBool("prefs_price_cat", false);
	}

	@Override
	protected void onDestroy() {
		// Detaches this activity as the portion field watcher and releases the image helper before
		// the views go away.
		if (portionEditText != null) {
			portionEditText.removeTextChangedListener(this);
		}
		if (imageViewHelper != null) {
			imageViewHelper.dispose();
			imageViewHelper = null;
		}
		GUIUtils.hideKeyboard(this);
		clearStockChangesList();
		priceArray = null;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case OPEN_HISTORY:
				// Only the amount is taken from storage, since the history screen can change
				// stock; other fields keep the user's unsaved edits.
				MaterialSynchEntity material = new MaterialServices().getById(currentEntity.getId());
				currentEntity.amount = material.amount;
				updateFormData();
				break;
			default:
		}
	}

	@Override
	protected IEntity getEntityDuplicate() {
		// The copy gets id 0 so that it is treated as a new entity, a reset position, and a
		// copy-style title.
		MaterialSynchEntity ent = (MaterialSynchEntity) currentEntity.fullCopy();
		ent.id = 0;
		ent.position = 0;
		ent.name = TextUtilsExt.getCopyTitle(ent.name);
		return ent;
	}

	@Override
	public void discardEntity() {
		GUIUtils.hideKeyboard(this);
		new MaterialServices().onDiscardMaterial(this, currentEntity, this::onDiscardDone);
	}

	/**
	 * Callback from the discard flow. On confirmation it clears the "materialId" extra so the
	 * caller receives no selected material, then returns RESULT_OK and closes; null satisfies the
	 * callback's String return.
	 */
	private String onDiscardDone(int result) {
		if (result == DialogInterface.BUTTON_POSITIVE) {
			GUIUtils.makeSnack(snackContainer, R.string.material_is_deleted_text);
			getIntent().putExtra("materialId", ((String) null));
			setResult(RESULT_OK, getIntent());
			finish();
			TrackUtils.onAction(MaterialEditActivity.this, "Deleted");
		}
		return null;
	}

	@Optional
	@OnClick(R.id.materialTypePanel)
	public void onMaterialTypePanelClick() {

		// The type and description arrays are paired by index, so they must have the same length.
		// includedType is stored as the chosen title's index in material_type.
		final String[] materialTypes = getResources().getStringArray(R.array.material_type);
		final String[] materialTypesDesc = getResources().getStringArray(R.array.material_type_descr);
		List<Pair<String, String>> list = new ArrayList<>();
		for (int i = 0; i < materialTypes.length; i++) {
			list.add(new Pair<>(materialTypes[i], materialTypesDesc[i]));
		}

		new CustomAlertDialog<Pair<String, String>>()
				.setUp(this, list,
						(item, contentView) -> {
							TextView masterTextView = contentView.findViewById(R.id.titleTextView);
							masterTextView.setText(item.first);
							TextView txt1 = contentView.findViewById(R.id.subtitleTextView);
							txt1.setText(item.second);
							txt1.setVisibility(View.VISIBLE);
						},
						value -> {
							if (value != null && value.size() > 0) {
								// Looks the choice up by its title text, giving the same index
								// that updateMaterialTypeTextView uses to index both arrays.
								currentEntity.includedType = TextUtilsExt.indexOf(materialTypes, value.get(0).first);
								updateMaterialTypeTextView();
							}
						}
				).show();
	}

	/**
	 * Syncs the type labels and panel visibility with kind and includedType. The type tag is only
	 * set for materials, and formToEntity only reads it back for materials.
	 */
	private void updateMaterialTypeTextView() {
		if (currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL) {
			materialTypeTextView.setTag(currentEntity.includedType);
			materialTypeTextView.setText(getResources().getStringArray(R.array.material_type)[currentEntity.includedType]);
			materialTypeDescTextView.setText(getResources().getStringArray(R.array.material_type_descr)[currentEntity.includedType]);
		}
		// The portion cost panel shows only for goods or payable materials with price categories
		// off; the price category table shows under the same condition with categories on.
		portionCostPanel.setVisibility((!(currentEntity.kind == MaterialSynchEntity.KIND_GOODS || currentEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE) || showPriceCategories) ? View.GONE : View.VISIBLE);
		priceCategoryTableLayout.setVisibility((!(currentEntity.kind == MaterialSynchEntity.KIND_GOODS || currentEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE) || !showPriceCategories) ? View.GONE : View.VISIBLE);
		// A common expense has no stock, so it hides cost, amount, portion and alarm panels and
		// shows the common cost field, where prime cost is typed directly.
		costLayout.setVisibility(currentEntity.includedType != MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.VISIBLE : View.GONE);
		commonCostLayout.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.VISIBLE : View.GONE);
		amountLayout.setVisibility(currentEntity.includedType != MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.VISIBLE : View.GONE);
		portionLayout.setVisibility(currentEntity.includedType != MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.VISIBLE : View.GONE);
		materialAlarmPanel.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.GONE : View.VISIBLE);
	}

	@Optional
	@OnClick(R.id.amountLayout)
	public void onAmountPanelClick() {
		showShipmentDialog();
	}

	@Optional
	@OnClick(R.id.unitButton)
	public void onUnitButtonClick(View view) {
		new CustomAlertDialog<UnitEntity>()
				.setUp(this, UnitEntity.getAll(),
						(item, contentView) -> {
							TextView masterTextView = contentView.findViewById(R.id.titleTextView);
							masterTextView.setText(item.getTitle());
							masterTextView.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.fore_color_new)));
							contentView.setBackgroundColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)));
						},
						value -> {
							if (value != null && value.size() > 0) {
								// The unit id goes into the button tag, which formToEntity reads
								// back, and into the entity at once so that the amount line shows
								// the new unit.
								unitButton.setTag(value.get(0).id);
								unitButton.setText(value.get(0).getTitle());
								unit2TextView.setText(value.get(0).getTitle());
								unit3TextView.setText(value.get(0).getTitle());
								unit4TextView.setText(value.get(0).getTitle());
								currentEntity.setUnitId(value.get(0).id);
								updateAmountTextView();
							}
						}
				).setNeutralButton(getString(R.string.change), () -> {
			// The neutral button opens the unit list editor instead of choosing a unit.
			Intent intent = new Intent(this, PlainListActivity.class);
			intent.putExtra("kind", PlainListActivity.KIND_UNIT);
			startActivity(intent);
		})
				.show();
	}

	@Optional
	@OnClick(R.id.portionPrimeTextView)
	public void onPortionPrimeTextViewClick() {
		GUIUtils.makeSnack(snackContainer, currentEntity.prime == 0 ? R.string.primecost0 : R.string.primecost, Snackbar.LENGTH_SHORT);
	}

	@Optional
	@OnCheckedChanged(R.id.minAmountCheckBox)
	public void onMinValCheckBoxClick(boolean checked) {
		minAmountLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
		// The keyboard opens only when turning the alarm on with no threshold set yet.
		if (checked && currentEntity.minAmount == 0) {
			GUIUtils.showKeyboard(minAmountEditText, true);
		}
	}

	@Optional
	@OnClick(R.id.addMaterialCategoryTextView)
	public void onMaterialCategoryPanelClick() {
		TrackUtils.onAction(this, "BtnSetMatCat");

		GUIUtils.hideKeyboard(nameEditText);

		// Each category is marked checked when its id matches one of the entity's current
		// categories, giving one flag per item in the same order for setMultiple.
		List<MaterialCategoryEntity> items = MaterialServices.getMaterialCategoryEntities(currentEntity.kind);
		List<Boolean> checkedItems = new ArrayList<>();
		List<MaterialCategoryEntity> currentItems = currentEntity.getCategories();
		for (MaterialCategoryEntity item : items) {
			String currentID = item.getId();
			Boolean isChecked = false;
			for (MaterialCategoryEntity currentItem : currentItems) {
				if (TextUtils.equals(currentID, currentItem.getId())) {
					isChecked = true;
					break;
				}
			}
			checkedItems.add(isChecked);
		}

		// Category list kind passed to PlainListActivity: 1 for materials, 2 for goods.
		final int kind = (currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL ? 1 : 2);

		// With no categories defined, the user goes straight to the category editor instead of
		// seeing an empty chooser.
		if (items.size() == 0) {
			Intent intent = new Intent(this, PlainListActivity.class);
			intent.putExtra("kind", kind);
			startActivity(intent);
		} else {
			new CustomAlertDialog<MaterialCategoryEntity>()
					.setUp(this, items,
							(item, contentView) -> {
								TextView masterTextView = contentView.findViewById(R.id.titleTextView);
								masterTextView.setText(item.getTitle());
								// Categories without a color use theme colors and a black check
								// icon; colored ones use their color as background with light text
								// and icon.
								masterTextView.setTextColor(ContextCompat.getColor(this, (item.getColor() == 0) ? GUIUtils.getThemeColor(this, R.attr.fore_color_new) : R.color.btn_green_txt));
								contentView.setBackgroundColor((item.getColor() == 0) ? ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.background_main)) : item.getColor());
								((ImageView) contentView.findViewById(R.id.valueOnCheckBox)).setImageDrawable(ContextCompat.getDrawable(this, (item.getColor() == 0) ? R.drawable.icon_check_black : R.drawable.icon_check));
							},
							this::onSelectCategories
					).setMultiple(checkedItems)
					.setNeutralButton(getString(R.string.change), () -> {
						Intent intent = new Intent(this, PlainListActivity.class);
						intent.putExtra("kind", kind);
						startActivity(intent);
					})
					.show();
		}
	}

	/**
	 * Encodes the selection as ";id1;id2;", or an empty string when nothing is selected.
	 * formToEntity runs first so that the entityToForm refresh does not overwrite unsaved edits.
	 */
	private String onSelectCategories(List<MaterialCategoryEntity> value) {
		StringBuilder sb = new StringBuilder();
		for (MaterialCategoryEntity category : value) {
			sb.append(";").append(category.id);
		}
		if (sb.length() > 0) {
			sb.append(";");
		}
		formToEntity();
		currentEntity.setCategories(sb.toString());
		entityToForm();
		return null;
	}

	/**
	 * Sets the kind-specific label and fills the container with chips for the entity's current
	 * categories.
	 */
	private void setCategoryTitles() {
		final int categoryLabelResId;
		if (currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL) {
			categoryLabelResId = R.string.addMaterialCategories;
		} else {
			categoryLabelResId = R.string.addGoodCategories;
		}
		addMaterialCategoryTextView.setText(getString(categoryLabelResId));

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<PlainListEntityBase> list = new ArrayList<>(currentEntity.getCategories());
		fillCategoriesList(addMaterialCategoryTextView, categoriesLayoutDetailsContainer, list);
	}

	/**
	 * Builds the stock change dialog: volume, optional cost, cost type, date, comment, and a
	 * plus/minus toggle. On OK it hands the values to addMaterial.
	 */
	private void showShipmentDialog() {
		TrackUtils.onAction(this, "ChangeAmount:");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		FrameLayout frameView = new FrameLayout(this);
		dialog.setView(frameView);

		final AlertDialog alertDialog = dialog.create();
		LayoutInflater inflater = alertDialog.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_material_store_change, frameView);
		final EditText valueEditText = dialogLayout.findViewById(R.id.volumeEditText);
		EditText costEditText = dialogLayout.findViewById(R.id.costEditText);
		View costLayout = dialogLayout.findViewById(R.id.costLayout);
		Spinner costTypeSpinner = dialogLayout.findViewById(R.id.costTypeButton);
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.enter_cost_type));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		costTypeSpinner.setAdapter(adapter);
		View operationButton = dialogLayout.findViewById(R.id.operationButton);
		// The toggle's tag holds true for a receipt. It is hidden when stock is zero or less, so
		// only receipts are possible then. The cost field is shown only for receipts.
		operationButton.setVisibility(currentEntity.amount > 0 ? View.VISIBLE : View.GONE);
		operationButton.setTag(true);
		operationButton.setOnClickListener(v -> {
			boolean isPlus = (boolean) v.getTag();
			v.setTag(!isPlus);
			costLayout.setVisibility(!isPlus ? View.VISIBLE : View.GONE);
			((ImageView) v.findViewById(R.id.operationImageView)).setImageResource(!isPlus ? R.drawable.vector_plus : R.drawable.vector_minus);
		});
		TextView dateTextView = dialogLayout.findViewById(R.id.dateTextView);
		long currentTimeMillis = System.currentTimeMillis();
		dateTextView.setText(DateUtils.toDateString(currentTimeMillis));
		// The date tag holds epoch milliseconds; the picker keeps the current time of day and
		// changes only the date.
		dateTextView.setTag(currentTimeMillis);
		ViewGroup dateLayoutButton = dialogLayout.findViewById(R.id.dateLayout);
		dateLayoutButton.setOnClickListener(view -> new DatePickerDialog(GUIUtils.getContextForDatePicker(this),
				(DatePicker view1, int year, int month, int dayOfMonth) -> {
					Calendar calendar = DateUtils.mkCalendar();
					calendar.setTimeInMillis(currentTimeMillis);
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					long timeInMillis = calendar.getTimeInMillis();
					dateTextView.setText(DateUtils.toDateString(timeInMillis));
					dateTextView.setTag(timeInMillis);
				}, DateUtils.getYear(currentTimeMillis), DateUtils.getMonth(currentTimeMillis) - 1, DateUtils.getDayOfMonth(currentTimeMillis)).show());
		AppCompatEditText commentEditText = dialogLayout.findViewById(R.id.commentEditText);

		GUIUtils.showKeyboard(valueEditText, true);

		dialog.setPositiveButton(R.string.ok, (DialogInterface dialog1, int whichButton) -> {
			// The chosen date converted to seconds becomes the time, and later the history row id,
			// of this stock change.
			long id = (GUIUtils.safeParseL(dateTextView.getTag().toString(), 0)) / 1000;
			double volume = GUIUtils.safeParseD(valueEditText.getText().toString(), 0);
			// An empty cost field gives null, so that "no cost entered" stays distinct from an
			// entered 0.
			Double cost = TextUtils.isEmpty(costEditText.getText().toString()) ? null : GUIUtils.safeParseD(costEditText.getText().toString(), 0);
			String comments = commentEditText.getText().toString();

			addMaterial(id, volume, cost, costTypeSpinner.getSelectedItemPosition(), comments, (boolean) operationButton.getTag());
			GUIUtils.hideKeyboard(valueEditText);
			// Both buttons detach the click listeners set on the inflated layout before the dialog
			// closes.
			dispose(dialogLayout);
			dialog1.cancel();
		});

		dialog.setNegativeButton(getString(R.string.cancel), (DialogInterface dialog12, int whichButton) -> {
			GUIUtils.hideKeyboard(valueEditText);
			dispose(dialogLayout);
			dialog12.cancel();
		});

		dialog.show();
	}

	/**
	 * Removes the date and operation click listeners from a shipment dialog layout.
	 */
	private void dispose(View dialogLayout) {
		ViewGroup dateLayoutButton = dialogLayout.findViewById(R.id.dateLayout);
		dateLayoutButton.setOnClickListener(null);
		dialogLayout.findViewById(R.id.operationButton).setOnClickListener(null);
	}

	/**
	 * Picks how prime cost is recalculated, then delegates to the overload. A zero or negative
	 * volume is ignored. A cost type of 1 means per unit, so 50 per unit times a volume of 4 gives
	 * a total of 200.
	 */
	private void addMaterial(long id, double volume, Double cost, int costType, String comments, boolean isPlus) {

		if (volume <= 0) {
			return;
		}
		boolean isEmptyCost = true;
		if (cost == null) {
			cost = 0d;
		} else {
			isEmptyCost = false;
		}
		final double costValue = costType == 1 ? cost * volume : cost;
		currentEntity.taskCreated = false;

		// An entered cost of 0 uses RECALC_TYPE_PRIME_WITH_REST: the existing stock value is
		// spread over the new amount.
		if (costValue == 0 && !isEmptyCost) {
			addMaterial(id, volume, costValue, comments, isPlus, RECALC_TYPE_PRIME_WITH_REST);
		} else if (isPlus && !(costValue < 0) && !isEmptyCost) {
			formToEntity();
			// A receipt whose unit price equals the current prime (200 / 4 == 50 when prime is 50)
			// cannot change the average, so the previous-prime path is used without asking.
			if ((costValue / volume) == currentEntity.prime) {
				addMaterial(id, volume, costValue, comments, isPlus, RECALC_TYPE_PRIME_PREV);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.recalc_material_title);
				builder.setCancelable(false);

				String[] types = getResources().getStringArray(R.array.add_material_type);
				// With no positive stock the middle option is dropped. When prime is also not
				// positive, or when the amount is exactly zero, a new prime is set without asking.
				if (currentEntity.amount <= 0) {
					types = new String[]{types[0], types[2]};
					if (currentEntity.prime <= 0) {
						//nothing left, no prime cost
						addMaterial(id, volume, costValue, comments, isPlus, RECALC_TYPE_PRIME_NEW);
						return;
					}
				}
				if (currentEntity.amount == 0) {
					addMaterial(id, volume, costValue, comments, isPlus, RECALC_TYPE_PRIME_NEW);
					return;
				}
				builder.setSingleChoiceItems(types, -1, (dialog, which) -> {
					// In the shortened two-item list, position 1 is the previous-prime option, so
					// it is remapped to RECALC_TYPE_PRIME_PREV.
					if (currentEntity.amount <= 0 && which == 1) {
						which = RECALC_TYPE_PRIME_PREV;
					}
					addMaterial(id, volume, costValue, comments, isPlus, which);
					dialog.cancel();
				});
				builder.setNegativeButton(getString(R.string.cancel), (dialog, id1) -> dialog.cancel());

				builder.show();
			}
		} else {
			// Write-offs, negative costs and changes with no cost entered all keep the prime cost
			// method.
			addMaterial(id, volume, costValue, comments, isPlus, RECALC_TYPE_PRIME_PREV);
		}
	}

	/**
	 * Applies a stock change. It snapshots the amount and prime for undo, moves the amount by plus
	 * or minus volume (clamped at 0 with a warning), rounds it to 2 decimals, and recomputes prime
	 * according to priceType.
	 */
	private void addMaterial(long id, double volume, double cost, String comments, boolean isPlus, int priceType) {
		formToEntity();
		initialAmountForUndo = currentEntity.amount;
		initialPrimeForUndo = currentEntity.prime;
		currentEntity.amount += (isPlus ? +1 : -1) * volume;
		if (currentEntity.amount < 0) {
			currentEntity.amount = 0;
			GUIUtils.makeSnack(snackContainer, getString(R.string.negative_amount_error), Snackbar.LENGTH_LONG);
		}
		if (currentEntity.portion == 0) {
			currentEntity.portion = 1;
		}
		currentEntity.amount = round(abs(currentEntity.amount), 2);

		switch (priceType) {
			case RECALC_TYPE_PRIME_NEW: {
				// New prime is the unit price of this batch, for example 200 / 4 = 50.
				currentEntity.prime = round(abs(cost / volume), 2);
			}
			break;
			case RECALC_TYPE_PRIME_WITH_REST: {
				// Weighted average: with 10 units at 30 and a receipt of 4 costing 200, the prime
				// becomes (300 + 200) / 14 = 35.71.
				double spent = abs((initialAmountForUndo * initialPrimeForUndo) + cost);
				if (currentEntity.amount == 0) {
					currentEntity.prime = 0;
				} else {
					currentEntity.prime = round(spent / currentEntity.amount, 2);
				}
			}
			break;
			case RECALC_TYPE_PRIME_PREV: {
				// Without a cost, stock value moves by prime times signed volume. For example, 10
				// at 30 (value 300) minus 4 gives 180 / 6 = 30, so the prime is unchanged.
				if (cost <= 0) {
					totalCost += currentEntity.prime * ((isPlus ? 1 : -1) * volume);
				} else {
					totalCost += cost;
				}
				totalCost = abs(totalCost);
				if (currentEntity.amount == 0) {
					currentEntity.prime = 0;
				} else {
					currentEntity.prime = round(totalCost / currentEntity.amount, 2);
				}
			}
			break;
		}
		// Keeps the sale cost from falling below the new prime before the form is refreshed.
		updateCostField();
		currentEntity.taskCreated = false;
		entityToForm();
		// Queued with signed volume; written to history only when saveData runs.
		stockUpdates.add(new StockUpdateInfo(id, volume, cost, comments, isPlus));
		GUIUtils.makeSnackA(snackContainer, R.string.amount_changed, Snackbar.LENGTH_LONG)
				.setActionTextColor(ContextCompat.getColor(this, R.color.warning))
				.setAction(R.string.undo, v -> {
					// Undo restores the snapshot and drops the last queued movement; totalCost is
					// rebuilt from amount and prime by entityToForm.
					formToEntity();
					currentEntity.amount = initialAmountForUndo;
					currentEntity.prime = initialPrimeForUndo;
					entityToForm();
					if (stockUpdates.size() > 0) {
						stockUpdates.remove(stockUpdates.size() - 1);
					}

				})
				.show();
		// Analytics event recording the signed volume, cost and chosen recalculation method.
		Map<String, String> params = new HashMap<>();
		params.put("volume", (isPlus ? "+" : "-") + volume);
		params.put("cost", cost + "");
		params.put("type", priceType == RECALC_TYPE_PRIME_NEW ? "costNew" : (priceType == RECALC_TYPE_PRIME_WITH_REST ? "costWithRest" : "costOld"));
		TrackUtils.onAction(this, "addMaterial", params);
	}

	/**
	 * Runs when the user edits the portion size. An unparsable value counts as 1. The portion
	 * count is truncated, for example amount 10 with portion 2.5 gives 4, and the price fields are
	 * rescaled to the new portion.
	 */
	private void recalcPrime() {
		double portionAmount = GUIUtils.safeParseD(portionEditText.getText().toString(), 1);
		portionsCountTextView.setText(((int) (currentEntity.amount / portionAmount)) + "");
		portionPrimeTextView.setText(MathUtils.toMoney(currentEntity.prime * portionAmount));
		updateCostField();
		fillCostTextField(portionAmount);
	}

	/**
	 * The sale cost is raised to the prime cost whenever it is lower.
	 */
	private void updateCostField() {
		if (currentEntity.prime > currentEntity.cost) {
			currentEntity.cost = currentEntity.prime;
		}
	}

	@Override
	protected void initEditForm() {
		super.initEditForm();
		// The layout is inflated and bound before the watcher and panels below are attached to its
		// views.
		buildEditLayout(R.layout.activity_material_edit_content);
		initAttachmentPanel();
		portionEditText.addTextChangedListener(this);
		materialTypeLayout.setVisibility(currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL ? View.VISIBLE : View.GONE);
		if (showPriceCategories) {
			// priceArray exists only in price category mode, which is the mode in which
			// fillCostTextField and formToEntity read it.
			priceArray = ServiceEditActivity.fillPriceCategoriesPanel(priceCategoryTableLayout);
		}
		employeeLayout.setVisibility(ChildAccountEntity.hasSpecialMaterialEmployee() ? View.VISIBLE : View.GONE);
	}

	private void initAttachmentPanel() {
		imageViewHelper = new ImageViewerHelper(this, parentLayout).setCurrentEntity(currentEntity).build(canUseAttachments);
	}

	@Override
	public void entityToForm() {
		// The flag is reset in finally, so a failure while filling views cannot leave recalcPrime
		// permanently suppressed.
		changeValuesFromCode = true;
		try {
			// A portion of 0 is treated as 1 so that the portion count and price divisions below
			// stay defined.
			if (currentEntity.portion == 0) {
				currentEntity.portion = 1;
			}
			setCategoryTitles();
			nameEditText.setText(currentEntity.name);
			commentEditText.setText(currentEntity.comments);
			updateMaterialTypeTextView();
			updateAmountTextView();
			// Whole portions display without decimals (2.0 shows as "2"); others are rounded to 3
			// places (2.25 shows as "2.25").
			portionEditText.setText((currentEntity.portion == ((int) currentEntity.portion))
					? "" + ((int) currentEntity.portion)
					: "" + round(currentEntity.portion, 3)
			);
			int materialUnitId = currentEntity.getUnitId();
			String materialUnit = currentEntity.getUnitString();

			unitButton.setTag(materialUnitId);
			unitButton.setText(materialUnit);

			portionsCountTextView.setText((int) (currentEntity.amount / currentEntity.portion) + "");
			double roundedPrime = round(currentEntity.prime * currentEntity.portion, 2);
			String stringSum = roundedPrime == 0 ? "" : (roundedPrime + "");
			portionPrimeTextView.setText(stringSum);
			// Recomputed here as the base for the next RECALC_TYPE_PRIME_PREV change.
			totalCost = round(currentEntity.amount * currentEntity.prime, 2);
			totalCostTextView.setText(MathUtils.toMoney(totalCost));
			commonCostEditText.setText(MathUtils.toMoney(currentEntity.prime));

			isActiveCheckBox.setChecked(currentEntity.status == MaterialSynchEntity.STATUS_ACTIVE);

			minAmountCheckBox.setChecked(currentEntity.minAmount > 0);

			minAmountLayout.setVisibility(currentEntity.minAmount > 0 ? View.VISIBLE : View.GONE);
			// Zero thresholds are shown as empty fields rather than "0".
			minAmountEditText.setText(currentEntity.minAmount > 0 ? (round(currentEntity.minAmount, 3) + "") : "");
			purchaseSizeEditText.setText(currentEntity.purchaseSize > 0 ? (round(currentEntity.purchaseSize, 3) + "") : "");
			targetAmountEditText.setText(currentEntity.targetAmount > 0 ? (round(currentEntity.targetAmount, 3) + "") : "");

			unit2TextView.setText(" " + materialUnit);
			unit3TextView.setText(" " + materialUnit);
			unit4TextView.setText(" " + materialUnit);
			// History is keyed by material id, so an unsaved entity (id 0) gets no history button.
			historyButton.setVisibility(currentEntity.id == 0 ? View.GONE : View.VISIBLE);
			fillCostTextField(currentEntity.portion);

			targetEmployeesTextView.setText(currentEntity.getEmployeesTargetText());
		} finally {
			changeValuesFromCode = false;
		}
	}

	/**
	 * Builds the read-only view rows. Rows for empty values (zero cost, no categories, no comment,
	 * no alarm) are skipped.
	 */
	@Override
	protected void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> list) {
		list.add(getBrowseItemSimple(inflater, currentEntity.name, null, R.drawable.vector_text));

		if (currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL) {

			list.add(getBrowseItemSimple(inflater, getResources().getStringArray(R.array.material_type)[currentEntity.includedType], null, R.drawable.vector_shapes));
		}
		// A local stock value, separate from the totalCost field; the portions row uses the same
		// zero-portion guard as entityToForm.
		final double totalCost = round(currentEntity.amount * currentEntity.prime, 2);
		list.add(getBrowseItemSimple(inflater, getString(R.string.totalU)
				+ ": " + toMoneyText(currentEntity.amount) + " " + currentEntity.getUnitString(),
				totalCost == 0 ? null : (getString(R.string.portionsCount) + " " + toMoneyText(totalCost)), R.drawable.scale));

		double portionAmount = (currentEntity.portion == 0 ? 1 : currentEntity.portion);
		int portionCount = ((int) (currentEntity.amount / portionAmount));
		if (portionCount > 0) {
			list.add(getBrowseItemSimple(inflater, portionCount + "", null, R.drawable.vector_juice));
		}

		String priceStr = "";
		if (showPriceCategories) {
			priceStr = currentEntity.getPricesString();
		} else {
			if (currentEntity.cost != 0) {
				priceStr = round(currentEntity.cost, 2) + "";
			}
		}
		if (!TextUtils.isEmpty(priceStr)) {
			list.add(getBrowseItemSimple(inflater, priceStr, null, R.drawable.banknote));
		}
		if (currentEntity.getCategories().size() > 0) {
			ViewGroup categoriesView = getBrowseItemContainer(inflater, R.drawable.category);
			fillCategoriesList(null, (LinearLayout) categoriesView.findViewById(R.id.containerLayout), new ArrayList<>(currentEntity.getCategories()));
			list.add(categoriesView);
		}
		if (!TextUtils.isEmpty(currentEntity.comments)) {
			list.add(getBrowseItemSimple(inflater, null, currentEntity.comments, R.drawable.long_txt));
		}

		if (currentEntity.minAmount > 0) {
			list.add(getBrowseItemSimple(inflater, getString(R.string.is_on), null, R.drawable.bell_ring));
		}
		if (currentEntity.status != MaterialSynchEntity.STATUS_ACTIVE) {
			list.add(getBrowseItemSimple(inflater, getString(R.string.is_off), null, R.drawable.eye));
		}
		if (canUseAttachments && (!currentEntity.getAttachmentsList().isEmpty())) {
			ViewGroup photoView = getBrowseItemContainer(inflater, R.drawable.vector_attachment);
			ViewGroup attachmentGridLayout = (ViewGroup) inflater.inflate(R.layout.activity_attachment_grid_layout, null);
			((ViewGroup) photoView.findViewById(R.id.containerLayout)).addView(attachmentGridLayout);
			(imageViewHelper = new ImageViewerHelper(this, photoView, 2)).setCurrentEntity(currentEntity).build(canUseAttachments);
			list.add(photoView);
		}
	}

	@Optional
	@OnClick(R.id.targetEmployeeButton)
	public void onChooseTargetEmployeeClick() {
		// One checked flag per employee, in list order, from the entity's current targets.
		List<ChildAccountEntity> items = ChildAccountEntity.getAll();
		List<Boolean> checkedItems = new ArrayList<>();
		for (ChildAccountEntity employee : items) {
			checkedItems.add(currentEntity.hasTargetEmployee(employee.id));
		}
		new CustomAlertDialog<ChildAccountEntity>()
				.setUp(MaterialEditActivity.this, items,
						(item, contentView) -> {
							TextView masterTextView = contentView.findViewById(R.id.titleTextView);
							String prefix = item.getShortcut();
							// Shows "shortcut, title" when both are non-empty, otherwise their
							// plain concatenation. The color badge is hidden for negative ids.
							masterTextView.setText((!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(item.getTitle()) ? (prefix + ", ") : prefix) + item.getTitle());
							ColorBadgeView colorView = contentView.findViewById(R.id.colorBadgeView);
							colorView.setVisibility(item.id < 0 ? View.GONE : View.VISIBLE);
							colorView.setColor(item.getColor());
						},
						value -> {
							// formToEntity runs before the targets change so that the entityToForm
							// refresh keeps unsaved edits.
							formToEntity();
							currentEntity.setTargetEmployees(value);
							entityToForm();
						}
				).setMultiple(checkedItems)
				.show();
	}

	private void updateAmountTextView() {
		amountTextView.setText(getString(R.string.totalU)
				+ ": " + toMoneyText(currentEntity.amount) + " " + currentEntity.getUnitString());
	}

	/**
	 * Shows stored per-unit prices scaled to one portion; for example, cost 12 per unit with
	 * portion 5 shows 60.
	 */
	private void fillCostTextField(double portionAmount) {

		if (showPriceCategories) {
			for (EditText costView : priceArray) {
				int id = (int) costView.getTag();
				costView.setText(toMoneyText(currentEntity.getPriceByPriceCategory(id) * portionAmount));
			}
		} else {
			portionCostEditText.setText(toMoneyText(currentEntity.cost * portionAmount));
		}
	}

	@Override
	public void formToEntity() {
		// The views are read only when getMode() is 1; otherwise the entity is left untouched.
		if (getMode() != 1) {
			return;
		}

		currentEntity.name = nameEditText.getText().toString().trim();
		currentEntity.comments = commentEditText.getText().toString().trim();
		// An unparsable portion counts as 1, and a typed 0 is also replaced by 1, because prices
		// below are divided by it.
		currentEntity.portion = GUIUtils.safeParseD(portionEditText.getText().toString(), 1);
		if (currentEntity.portion == 0) {
			currentEntity.portion = 1;
		}
		Integer unitId = (Integer) unitButton.getTag();
		currentEntity.unitId = (unitId == null ? 0 : unitId);
		currentEntity.status = isActiveCheckBox.isChecked() ? 0 : -2;

		// With the alarm off, all three threshold values are stored as 0, whatever the fields
		// contain.
		currentEntity.minAmount = minAmountCheckBox.isChecked() ? GUIUtils.safeParseD(minAmountEditText.getText().toString(), 0) : 0;
		currentEntity.purchaseSize = minAmountCheckBox.isChecked() ? GUIUtils.safeParseD(purchaseSizeEditText.getText().toString(), 0) : 0;
		currentEntity.targetAmount = minAmountCheckBox.isChecked() ? GUIUtils.safeParseD(targetAmountEditText.getText().toString(), 0) : 0;

		if (currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL) {
			currentEntity.includedType = (int) materialTypeTextView.getTag();
		}
		// A common expense takes its prime straight from the common cost field; other types store
		// sale prices.
		if (currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE) {
			currentEntity.prime = GUIUtils.safeParseD(commonCostEditText.getText().toString(), 0);
		} else {
			if (showPriceCategories) {
				ArrayList<Pair<Integer, Double>> priceList = new ArrayList<>(priceArray.length);
				boolean isEmpty = true;
				for (int i = 0; i < priceArray.length; i++) {
					int id = (int) priceArray[i].getTag();
					// Prices are entered per portion but stored per unit: 60 with portion 5 is
					// stored as 12.
					double cost = round(GUIUtils.safeParseD(priceArray[i].getText().toString(), 0) / currentEntity.portion, 2);
					isEmpty = isEmpty && cost == 0;
					priceList.add(new Pair<>(id, cost));
				}
				// prices are stored only when at least one of them is set
				if (!isEmpty) {
					currentEntity.setPriceArray(priceList);
				}
			} else {
				// Single cost mode uses the same per-portion to per-unit conversion, but without
				// rounding.
				currentEntity.cost = GUIUtils.safeParseD(portionCostEditText.getText().toString(), 0) / currentEntity.portion;
			}
		}
	}

	@Optional
	@OnClick(R.id.portionCostButton)
	public void onPortionCostButtonClick() {
		// Suggests a portion price by applying a remembered trade margin to prime cost. For
		// example, prime 12, portion 5 and margin 25 give 60 * 125 / 100 = 75.
		final double portionAmount = GUIUtils.safeParseD(portionEditText.getText().toString(), 1);
		final double portionCost = currentEntity.prime * portionAmount;
		int margin = ExtendedPreferences.getInt("MATERIAL_TRADE_MARGIN", 0);
		GUIUtils.getValueFromDialog(this, getString(R.string.trade_margin) + ", %",
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, margin + "", "0", value -> {
					try {
						// Input that does not parse as an int is ignored, leaving the price field
						// and the stored margin unchanged.
						int margin1 = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
						final double portionCostNew = (portionCost * (100 + margin1)) / 100;
						portionCostEditText.setText(MathUtils.toMoney(portionCostNew));
						ExtendedPreferences.setInt("MATERIAL_TRADE_MARGIN", margin1);
					} catch (Exception ignored) {
					}
				}, null, null);
	}

	private void initEntity() {

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// An existing entity arrives in the "entity" extra. Without it, a new one is created
			// with the "kind" extra and a default included type.
			currentEntity = (MaterialSynchEntity) extras.get("entity");
		}

		if (currentEntity == null) {
			currentEntity = new MaterialSynchEntity();
			currentEntity.kind = extras.getInt("kind", 0);
			currentEntity.includedType = (currentEntity.kind == MaterialSynchEntity.KIND_MATERIAL ? MaterialSynchEntity.TYPE_INCLUDED : MaterialSynchEntity.TYPE_PAYABLE);
		} else {
			// Existing entities get their amount checked against stock history before the form
			// shows it.
			checkCurrentAmount();
		}
		// New versus existing is decided by id 0, the same marker getEntityDuplicate uses for
		// copies.
		setIsNewEntity(currentEntity.id == 0);
	}

	/**
	 * Real stock is the history total minus the count from bookings for this material. On a
	 * mismatch with magnitude under 100000, the entity is corrected and saved immediately.
	 */
	private void checkCurrentAmount() {
		double materialStoreAmount = currentEntity.amount;
		MaterialStockHistoryDA stockHistoryDA = MaterialStockHistoryDA.getInstance();
		double realTotalCount = stockHistoryDA.getTotalAmountByMaterialId(currentEntity.id) - BookingDA.getInstance().getCountForMaterial(currentEntity.kind, currentEntity.id);
		if (materialStoreAmount != realTotalCount && Math.abs(realTotalCount) < 100000) {
			currentEntity.amount = realTotalCount;
			new MaterialServices().insertOrUpdate(currentEntity);
			TrackUtils.onAction(this, "UpdateAmount", "v", materialStoreAmount + "->" + realTotalCount);
		}
	}

	@Override
	public boolean validateData() {
		// Accounts for which isMarketolog() returns true cannot save materials.
		if (ChildAccountEntity.getCurrent().isMarketolog()) {
			GUIUtils.makeSnack(snackContainer, getString(R.string.no_permissions), Snackbar.LENGTH_LONG);
			return false;
		}
		// formToEntity runs before the name check, so the entity holds the latest input even when
		// validation fails.
		formToEntity();
		if (getMode() == 1 && TextUtils.isEmpty(nameEditText.getText())) {
			GUIUtils.makeSnack(snackContainer, R.string.enter_material_name_message);
			return false;
		}
		return true;
	}

	@Override
	public void saveData() {
		saveData(true);
	}

	private void saveData(boolean needFinish) {
		// Writes only when something changed or there is no initial copy. The entity is saved
		// first, so a new entity has its id when history rows reference it via materialId.
		if (initialEntity == null || !initialEntity.equalsFull(currentEntity)) {
			long oldID = currentEntity.id;
			currentEntity.amount = round(currentEntity.amount, 2);
			new MaterialServices().insertOrUpdate(currentEntity);
			List<MaterialStockHistorySynchEntity> list = new ArrayList<>();
			for (StockUpdateInfo info : stockUpdates) {
				MaterialStockHistorySynchEntity stockHistoryEntity = new MaterialStockHistorySynchEntity();
				// The history row id is the change's date in seconds, taken from the shipment
				// dialog.
				stockHistoryEntity.id = info.time;
				stockHistoryEntity.materialId = currentEntity.id;
				stockHistoryEntity.cost = info.cost;
				stockHistoryEntity.amount = info.volume;
				stockHistoryEntity.comments = info.comments;
				list.add(stockHistoryEntity);
			}
			new MaterialStockHistoryServices().save(list);
			// Clearing the queue stops a later save, such as one after the bookings button, from
			// writing the same movements again.
			stockUpdates.clear();
			setResult(RESULT_OK, getIntent());
		} else {
			setResult(RESULT_CANCELED, getIntent());
		}
		// Image changes are saved even when the entity itself is unchanged.
		if (imageViewHelper != null) {
			imageViewHelper.saveImagesChanges();
		}

		GUIUtils.hideKeyboard(nameEditText);
		// With needFinish false the screen stays open, as needed when opening history.
		if (needFinish) {
			getIntent().putExtra("materialId", currentEntity.getId());
			finish();
		}


	}

	@Optional
	@OnClick(R.id.loadBookingsButton)
	public void onLoadBookingsButtonClick() {
		//bookings
		Intent goIntent = new Intent(MaterialEditActivity.this, InfoListActivity.class);
		goIntent.putExtra("id", currentEntity.id + "");
		goIntent.putExtra("type", InfoListActivity.TYPE_MATERIAL_SHIPMENT);
		// Saves without closing, so the history screen sees the queued movements. Its result
		// triggers the amount reload in onActivityResult.
		if (validateData()) {
			saveData(false);
		}
		startActivityForResult(goIntent, OPEN_HISTORY);
		TrackUtils.onAction(this, "BtnHistory");
	}

	/**
	 * Detaches and drops the showMoreItem button's listener when the screen is destroyed.
	 */
	private void clearStockChangesList() {
		if (showMoreItem != null) {
			showMoreItem.setOnClickListener(null);
			showMoreItem = null;
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only user edits of the portion field trigger recalculation; code-driven writes are
		// skipped.
		if (!changeValuesFromCode) {
			recalcPrime();
		}
	}

	/**
	 * One pending stock movement. volume is signed (negative for write-offs), and time is the
	 * chosen date in seconds, later used as the history row id.
	 */
	private static class StockUpdateInfo {
		private final double volume;

		private final double cost;
		private final long time;
		private final String comments;

		public StockUpdateInfo(long time, double volume, double cost, String comments, boolean isPlus) {
			this.time = time;
			this.volume = volume * (isPlus ? 1 : -1);

			this.cost = cost;
			this.comments = comments;
		}
	}

}
