/*
 * Edits one material or goods record. The record comes from the intent extras or is created new,
 * is shown through entityToForm, is read back through formToEntity, and is written by saveData
 * when it differs from initialEntity. Stock changes entered in the shipment dialog update amount
 * and prime in memory at once and are queued in stockUpdates; saveData turns them into stock
 * history records after the record itself is stored. entityToForm sets changeValuesFromCode while
 * it fills the widgets, so the portion field's TextWatcher recalculates only on user typing. Many
 * handlers call formToEntity before changing the record and entityToForm after it, so typed but
 * unsaved values survive the redraw.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.MaterialStockHistoryServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.MaterialStockHistoryDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialStockHistorySynchEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.UnitEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.InfoListActivity;
import guru.gnom_dev.ui.activities.base.GnomEditableFormActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the TextWatcher of portionEditText only. The kind field, read from the
 * intent, chooses between the material and the goods variant of titles, categories and visible
 * panels.
 */
public class MaterialEditActivity extends GnomEditableFormActivity<MaterialSynchEntity> implements TextWatcher {
    /**
     * Request code for the stock history screen; onActivityResult reloads the stored amount
     * whenever a result with this code arrives, whatever the result code.
     */
    private static final int OPEN_HISTORY = 12;
    /**
     * Ways to recompute prime (cost per unit) after a stock change; they are also the item indexes
     * of the R.array.add_material_type choice dialog. NEW replaces prime with the batch's unit
     * cost, WITH_REST averages the batch cost with the value of the stock already held, and PREV
     * updates the running total kept in the totalCost field.
     */
    private static final int RECALC_TYPE_PRIME_NEW = 0;
    private static final int RECALC_TYPE_PRIME_WITH_REST = 1;
    private static final int RECALC_TYPE_PRIME_PREV = 2;
    @BindView(R.id.coordinatorLayout) CoordinatorLayout coordinatorLayout;
    @BindView(R.id.nameEditText) EditText nameEditText;
    @BindView(R.id.commentEditText) AppCompatEditText commentEditText;
    @BindView(R.id.amountTextView) TextView amountTextView;
    @BindView(R.id.materialAlarmPanel) View materialAlarmPanel;
    @BindView(R.id.portionAmountTextView) TextView portionsCountTextView;
    @BindView(R.id.addMaterialCategoryTextView) TextView addMaterialCategoryTextView;
    @BindView(R.id.portionPrimeTextView) TextView portionPrimeTextView;
    @BindView(R.id.totalCostTextView) TextView totalCostTextView;
    @BindView(R.id.portionEditText) EditText portionEditText;
    @BindView(R.id.historyButton) FrameLayout historyButton;
    @BindView(R.id.unit2TextView) TextView unit2TextView;
    @BindView(R.id.unit3TextView) TextView unit3TextView;
    @BindView(R.id.unit4TextView) TextView unit4TextView;
    @BindView(R.id.unitButton) Button unitButton;
    @BindView(R.id.isActiveCheckBox) CompoundButton isActiveCheckBox;
    @BindView(R.id.minAmountCheckBox) CompoundButton minAmountCheckBox;
    @BindView(R.id.minAmountEditText) EditText minAmountEditText;
    @BindView(R.id.minAmountLayout) LinearLayout minAmountLayout;
    @BindView(R.id.categoriesLayoutDetailsContainer) LinearLayout categoriesLayoutDetailsContainer;
    @BindView(R.id.employeesTextView) TextView targetEmployeesTextView;

    @BindView(R.id.purchaseSizeEditText) EditText purchaseSizeEditText;
    @BindView(R.id.targetAmountEditText) EditText targetAmountEditText;

    @BindView(R.id.amountLayout) LinearLayout amountLayout;
    @BindView(R.id.portionLayout) LinearLayout portionLayout;
    @BindView(R.id.stockChangesListLayout) LinearLayout stockChangesListLayout;
    @BindView(R.id.employeeLayout) LinearLayout employeeLayout;
    @BindView(R.id.costLayout) LinearLayout costLayout;
    @BindView(R.id.commonCostLayout) LinearLayout commonCostLayout;
    @BindView(R.id.commonCostEditText) EditText commonCostEditText;
    @BindView(R.id.priceCategoryTableLayout) LinearLayout priceCategoryTableLayout;
    @BindView(R.id.portionCostEditText) EditText portionCostEditText;
    @BindView(R.id.portionCostPanel) LinearLayout portionCostPanel;

    @BindView(R.id.materialTypeTextView) TextView materialTypeTextView;
    @BindView(R.id.materialTypeLayout) LinearLayout materialTypeLayout;
    @BindView(R.id.materialTypeDescTextView) TextView materialTypeDescTextView;
    /**
     * True while entityToForm writes the widgets; afterTextChanged checks it so that programmatic
     * text changes do not trigger recalcPrime.
     */
    private boolean changeValuesFromCode;
    /**
     * Stock changes made in this session, in order. They reach storage only in saveData, and undo
     * removes the last one.
     */
    private ArrayList<StockUpdateInfo> stockUpdates = new ArrayList<>();
    /**
     * Amount and prime captured just before the most recent stock change. Each change overwrites
     * them, so the undo snackbar restores the state from before the latest change.
     */
    private double initialAmountForUndo;
    private double initialPrimeForUndo;
    private int kind;
    /**
     * Total value of the stock on hand. entityToForm sets it to amount times prime, rounded to two
     * places, and the PREV branch of addMaterial adds to it before dividing by the new amount.
     */
    private double totalCost;

    /**
     * One queued stock operation as entered in the shipment dialog; saveData turns it into a
     * MaterialStockHistorySynchEntity.
     */
    private static class StockUpdateInfo {
        private final long time;
        private final double volume;
        private final double cost;
        private final String comments;

        public StockUpdateInfo(long time, double volume, double cost, String comments, boolean add) {
            super();
            this.time = time;
            // The sign carries the direction: volume 5 with add false is stored as -5, while cost
            // keeps the sign it was given.
            this.volume = (add ? +1 : -1) * volume;
            this.cost = cost;
            this.comments = comments;
        }

    }

    private Button showMoreItem;
    private int loadStockChangesPackSize = 30;
    private int loadStockChangesAlreadyLoaded = 0;
    /**
     * One EditText per price category, in the order PriceCategory.getAll returned them, each
     * tagged with its category id. It is built in initForm only when price categories are enabled
     * and is null otherwise.
     */
    private EditText[] priceArray;
    /**
     * Copy of the prefs_price_cat setting read in initForm; it chooses between the per-category
     * price table and the single portion cost field.
     */
    private boolean showPriceCategories;

    /**
     * initEntity must run first because the following steps read currentEntity and kind. initForm
     * must precede entityToForm because fillCostTextField, called from entityToForm, iterates the
     * priceArray built in initForm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_edit);
        initEntity();
        setupInitialClone();
        initForm();
        entityToForm();
        setTitle(kind == MaterialSynchEntity.KIND_MATERIAL ? R.string.costTitle : R.string.goodEditTitle);

        // An empty name, as for a new record, opens the keyboard on the name field.
        if (TextUtils.isEmpty(nameEditText.getText())) {
            GUIUtils.showKeyboard(nameEditText, false);
        }
    }

    @Override
    protected void onDestroy() {
        // The watcher is detached before teardown so that no text change during destruction can
        // reach recalcPrime.
        portionEditText.removeTextChangedListener(this);
        GUIUtils.hideKeyboard(nameEditText);
        clearStockChangesList();
        priceArray = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_ok_discard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_discard);
        if (item != null) {
            // Discard is offered only for records already stored, that is, with a nonzero id.
            item.setVisible(currentEntity.id != 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick refuses, the click goes to the base handling and the discard
        // branch is skipped.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.action_discard) {
            onDiscardService();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OPEN_HISTORY) {
            updateCurrentEntityFromDb();
        }
    }

    /**
     * Only the amount is taken from storage, since history entries change it; every other field
     * keeps its in-memory value before the form is redrawn.
     */
    private void updateCurrentEntityFromDb() {
        MaterialServices services = new MaterialServices();
        MaterialSynchEntity serviceEntity = services.getById(currentEntity.getId());
        currentEntity.amount = serviceEntity.amount;
        entityToForm();
    }

    /**
     * Deletion is delegated to MaterialServices.onDiscardMaterial, which reports back through the
     * callback into onDiscardDone.
     */
    private void onDiscardService() {
        GUIUtils.hideKeyboard(nameEditText);
        final MaterialServices services = new MaterialServices();
        services.onDiscardMaterial(this, currentEntity, result -> onDiscardDone((int) result));
    }

    private String onDiscardDone(int data) {
        // A result of -1 is the success case: the caller receives RESULT_OK with a null materialId
        // extra and the screen closes. Any other value leaves the screen open.
        if (data == -1) {
            Snackbar snackbar = GUIUtils.makeSnack(coordinatorLayout, R.string.material_is_deleted_text, Snackbar.LENGTH_LONG);
            snackbar.show();

            getIntent().putExtra("materialId", (String) null);
            setResult(RESULT_OK, getIntent());
            finish();
            TrackUtils.onAction(this, "Deleted");
        }
        return null;
    }

    private void initForm() {
        // Builds the widgets that depend on settings rather than on the record; the material type
        // row exists only for materials.
        portionEditText.addTextChangedListener(this);
        materialTypeLayout.setVisibility(kind == MaterialSynchEntity.KIND_MATERIAL ? View.VISIBLE : View.GONE);

        showPriceCategories = SettingsServices.getBool("prefs_price_cat", false);
        // With price categories on, one inflated row per category is added to the table, and its
        // EditText is stored in priceArray at the same index.
        if (showPriceCategories) {
            List<PriceCategory> priceCategoryList = PriceCategory.getAll();
            priceArray = new EditText[priceCategoryList.size()];
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int index = 0;
            for (PriceCategory priceCategory : priceCategoryList) {
                LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.item_price_mult, null);
                TextView textView = rowLayout.findViewById(R.id.titleTextView);
                // A category color of 0 falls back to the hint text color for the swatch.
                View colorImg = rowLayout.findViewById(R.id.imageView);
                ((GradientDrawable) colorImg.getBackground())
                        .setColor(priceCategory.color == 0 ? colorImg.getContext().getResources().getColor(R.color.text_hint_color) : priceCategory.color);
                textView.setText(priceCategory.getTitle() + ":");
                EditText valueEditText = rowLayout.findViewById(R.id.valueEditText);
                priceArray[index] = valueEditText;
                // The tag holds the category id, which fillCostTextField and formToEntity read
                // back to match each field to its price.
                valueEditText.setTag(priceCategory.id);
                priceCategoryTableLayout.addView(rowLayout);
                index++;
            }
        }
        // The target employee row is shown only when ChildAccountEntity reports a special material
        // employee.
        employeeLayout.setVisibility(ChildAccountEntity.hasSpecialMaterialEmployee() ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers the material types with their descriptions. The two string arrays are paired by
     * index, so the description array needs at least as many items as the type array.
     */
    @Optional
    @OnClick(R.id.materialTypePanel)
    public void onMaterialTypePanelClick() {
        String[] serviceTypes = getResources().getStringArray(R.array.material_type);
        String[] serviceTypeDescrs = getResources().getStringArray(R.array.material_type_descr);
        List<Pair<String, String>> typesWithDescriptions = new ArrayList<>();
        for (int i = 0; i < serviceTypes.length; i++) {
            typesWithDescriptions.add(new Pair<>(serviceTypes[i], serviceTypeDescrs[i]));
        }
        new CustomAlertDialog<Pair<String, String>>().setUp(this, typesWithDescriptions,
                (Pair<String, String> service, View v) -> {
                    TextView textView = v.findViewById(R.id.titleTextView);
                    textView.setText(service.first);
                    TextView subtitleTextView = v.findViewById(R.id.subtitleTextView);
                    subtitleTextView.setText(service.second);
                    subtitleTextView.setVisibility(View.VISIBLE);
                },

                (List<Pair<String, String>> selected) -> {
                    if (selected != null && selected.size() > 0) {
                        // The chosen title is mapped back to its index in material_type, and that
                        // index becomes includedType.
                        currentEntity.includedType = TextUtilsExt.indexOf(serviceTypes, selected.get(0).first);
                        updateMaterialTypeTextView();
                    }
                }).show();
    }

    private void updateMaterialTypeTextView() {
        // The type text view is tagged with includedType only for materials, which is why
        // formToEntity reads the tag back only for that kind.
        if (kind == MaterialSynchEntity.KIND_MATERIAL) {
            materialTypeTextView.setTag(currentEntity.includedType);
            materialTypeTextView.setText(getResources().getStringArray(R.array.material_type)[currentEntity.includedType]);
            materialTypeDescTextView.setText(getResources().getStringArray(R.array.material_type_descr)[currentEntity.includedType]);
        }
        // Sale price input is shown for goods and for payable materials: the single portion cost
        // panel when price categories are off, the category table when they are on.
        portionCostPanel.setVisibility((kind == MaterialSynchEntity.KIND_GOODS || currentEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE) && !showPriceCategories ? View.VISIBLE : View.GONE);
        priceCategoryTableLayout.setVisibility((kind == MaterialSynchEntity.KIND_GOODS || currentEntity.includedType == MaterialSynchEntity.TYPE_PAYABLE) && showPriceCategories ? View.VISIBLE : View.GONE);
        // A common expense has no stock. The cost, amount, portion and alarm panels are hidden and
        // commonCostLayout is shown instead, from which formToEntity reads prime directly.
        costLayout.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.GONE : View.VISIBLE);
        commonCostLayout.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.VISIBLE : View.GONE);
        amountLayout.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.GONE : View.VISIBLE);
        portionLayout.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.GONE : View.VISIBLE);
        materialAlarmPanel.setVisibility(currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE ? View.GONE : View.VISIBLE);
    }

    @Optional
    @OnClick(R.id.amountLayout)
    public void onAmountPanelClick() {
        showShipmentDialog();
    }

    /**
     * Picking a unit stores its id both in the button tag, which formToEntity reads, and in the
     * record, then refreshes the unit labels and the amount line. The neutral button opens the
     * unit list editor instead.
     */
    @Optional
    @OnClick(R.id.unitButton)
    public void onUnitButtonClick(View v) {
        new CustomAlertDialog<UnitEntity>().setUp(this, UnitEntity.getAll(),
                (UnitEntity unit, View view) -> {
                    TextView textView = view.findViewById(R.id.titleTextView);
                    textView.setText(unit.getTitle());
                    textView.setTextColor(getResources().getColor(R.color.fore_color));
                    view.setBackgroundColor(getResources().getColor(R.color.background_main));
                },
                (List<UnitEntity> selected) -> {
                    if (selected != null && selected.size() > 0) {
                        unitButton.setTag(selected.get(0).id);
                        unitButton.setText(selected.get(0).getTitle());
                        unit2TextView.setText(selected.get(0).getTitle());
                        unit3TextView.setText(selected.get(0).getTitle());
                        unit4TextView.setText(selected.get(0).getTitle());
                        currentEntity.setUnitId(selected.get(0).id);
                        updateAmountTextView();
                    }
                }).setNeutralButton(getString(R.string.change), () -> {
            final Intent settingsIntent = new Intent(this, PlainListActivity.class);
            settingsIntent.putExtra("kind", PlainListActivity.KIND_UNIT);
            startActivity(settingsIntent);
        }).show();
    }

    @Optional
    @OnClick(R.id.portionPrimeTextView)
    public void onPortionPrimeTextViewClick() {
        // The hint shown differs when prime is zero.
        int messageResId = currentEntity.prime == 0 ?
                R.string.primecost0 :
                R.string.primecost;
        Snackbar snackbar = GUIUtils.makeSnack(coordinatorLayout, messageResId, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    /**
     * Also fires when entityToForm calls setChecked with a changed state. The keyboard opens only
     * for a checked box with no stored minimum, which entityToForm never produces because it
     * checks the box only when minAmount is above zero.
     */
    @OnCheckedChanged(R.id.minAmountCheckBox)
    public void onMinValCheckBoxClick(boolean checked) {
        minAmountLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked && currentEntity.minAmount == 0.00) {
            GUIUtils.showKeyboard(minAmountEditText, true);
        }
    }

    @Optional
    @OnClick(R.id.materialCategoryPanel)
    public void onMaterialCategoryPanelClick() {
        final CustomAlertDialog<MaterialCategoryEntity> categoryDlg = new CustomAlertDialog<MaterialCategoryEntity>();
        TrackUtils.onAction(this, "BtnSetMatCat");
        GUIUtils.hideKeyboard(nameEditText);
        // Categories are loaded for the current kind, and a parallel list of flags marks, by id,
        // those already on the record for the multi-select dialog.
        List<MaterialCategoryEntity> allMaterialCategoryEntities = MaterialServices.getMaterialCategoryEntities(kind);
        List<Boolean> checked = new ArrayList<>();
        List<MaterialCategoryEntity> currentCategories = currentEntity.getCategories();
        for (MaterialCategoryEntity categoryEntity : allMaterialCategoryEntities) {
            final String currentId = categoryEntity.getId();
            boolean isChecked = false;
            for (MaterialCategoryEntity mcClone : currentCategories) {
                if (TextUtils.equals(currentId, mcClone.getId())) {
                    isChecked = true;
                    break;
                }
            }
            checked.add(isChecked);
        }
        // The list editor is opened with kind 1 for materials and 2 otherwise. When no category
        // exists yet, it opens directly instead of showing an empty dialog.
        int finKind = kind == MaterialSynchEntity.KIND_MATERIAL ? 1 : 2;
        if (allMaterialCategoryEntities.size() == 0) {
            final Intent settingsIntent = new Intent(this, PlainListActivity.class);
            settingsIntent.putExtra("kind", finKind);
            startActivity(settingsIntent);
        } else {
            categoryDlg.setUp(this, allMaterialCategoryEntities,
                    (MaterialCategoryEntity service, View v) -> {
                        TextView textView = v.findViewById(R.id.titleTextView);
                        textView.setText(service.getTitle());
                        textView.setTextColor(getResources().getColor(service.color == 0 ?
                                R.color.fore_color : R.color.button_forecolor));
                        v.setBackgroundColor(service.color == 0 ?
                                getResources().getColor(R.color.background_main) : service.color);
                        ((ImageView) v.findViewById(R.id.valueOnCheckBox)).setImageDrawable(v.getContext()
                                .getResources().getDrawable(service.color == 0 ? R.drawable.icon_check_black : R.drawable.icon_check));
                    },
                    (List<MaterialCategoryEntity> selected) -> onSelectCategories(selected))
                    .setMultiple(checked)
                    .setNeutralButton(getString(R.string.change), () -> {
                        final Intent settingsIntent = new Intent(this, PlainListActivity.class);
                        settingsIntent.putExtra("kind", finKind);
                        startActivity(settingsIntent);
                    })
                    .show();
        }
    }

    /**
     * Encodes the selection as ids wrapped in semicolons: ids 3 and 7 give ;3;7; and an empty
     * selection gives an empty string. formToEntity runs first so that values typed in the form
     * are kept when entityToForm redraws it.
     */
    private String onSelectCategories(List<MaterialCategoryEntity> selected) {
        StringBuilder categoriesId = new StringBuilder();
        for (MaterialCategoryEntity service : selected) {
            categoriesId.append(";");
            categoriesId.append(service.id);
        }
        if (categoriesId.length() > 0) {
            categoriesId.append(";");
        }
        formToEntity();
        currentEntity.setCategories(categoriesId.toString());
        entityToForm();
        return null;
    }

    /**
     * Заполняет список категорий
     */
    private void setCategoryTitles() {
        // The add label differs by kind. The record's categories are copied into a new list before
        // ServiceEditActivity.fillCategoriesList builds the rows.
        int addCategoryTitle = kind == MaterialSynchEntity.KIND_MATERIAL ? R.string.addMaterialCategories : R.string.addGoodCategories;
        addMaterialCategoryTextView.setText(getString(addCategoryTitle));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<MaterialCategoryEntity> categories = new ArrayList<>(currentEntity.getCategories());
        ServiceEditActivity.fillCategoriesList(inflater, addMaterialCategoryTextView,
                categoriesLayoutDetailsContainer, categories);
    }

    /**
     * Dialog for one stock receipt or write-off. Back and outside taps do not close it, so only OK
     * or Cancel do, and both release its click listeners through dispose.
     */
    private void showShipmentDialog() {
        TrackUtils.onAction(this, "ChangeAmount:");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // A dialog is created from the builder only to obtain a themed LayoutInflater for the
        // content view.
        LayoutInflater layoutInflater = builder.create().getLayoutInflater();
        FrameLayout container = new FrameLayout(this);
        builder.setView(container);
        final View mainView = layoutInflater.inflate(R.layout.dialog_material_store_change, container);
        final EditText volumeEditText = mainView.findViewById(R.id.volumeEditText);
        final EditText costEditText = mainView.findViewById(R.id.costEditText);
        final View costLayout = mainView.findViewById(R.id.costLayout);
        final Spinner costTypeSpinner = mainView.findViewById(R.id.costTypeButton);
        // The spinner position is passed on as totalCostType: position 1 means the entered cost is
        // per unit, and any other position means it is the total.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.enter_cost_type));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        costTypeSpinner.setAdapter(spinnerArrayAdapter);
        final View operationButton = mainView.findViewById(R.id.operationButton);
        // The operation button's tag holds the direction, true meaning add. The button is shown
        // only when some stock exists, so with an empty stock the dialog can only add.
        operationButton.setVisibility(currentEntity.amount > 0 ? View.VISIBLE : View.GONE);
        operationButton.setTag(true);
        operationButton.setOnClickListener(v -> {
            // Each tap flips the direction, hides the cost input for write-offs and swaps the plus
            // and minus icons.
            boolean addCommand = !((Boolean) operationButton.getTag());
            operationButton.setTag(addCommand);
            costLayout.setVisibility(addCommand ? View.VISIBLE : View.GONE);
            ((ImageView) v.findViewById(R.id.operationImageView)).setImageResource(addCommand ? R.drawable.vector_plus : R.drawable.vector_minus);
        });
        final TextView dateTextView = mainView.findViewById(R.id.dateTextView);
        // The date view's tag holds the chosen time in milliseconds, starting at the moment the
        // dialog opens.
        final long mills = System.currentTimeMillis();
        dateTextView.setText(DateUtils.toDateString(mills));
        dateTextView.setTag(mills);
        final LinearLayout dateLayout = mainView.findViewById(R.id.dateLayout);
        dateLayout.setOnClickListener(v -> {
            // DatePickerDialog expects a zero-based month, hence the one subtracted from
            // DateUtils.getMonth. The picker always starts from the opening date, not from a date
            // picked earlier.
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    GUIUtils.getContextForDatePicker(this),
                    (datePicker, year, month, day) -> {
                        // Only the date is replaced; the time of day at which the dialog opened is
                        // kept.
                        Calendar calendar = DateUtils.mkCalendar();
                        calendar.setTimeInMillis(mills);
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        long millis = calendar.getTimeInMillis();
                        dateTextView.setText(DateUtils.toDateString(millis));
                        dateTextView.setTag(millis);
                    },
                    DateUtils.getYear(mills),
                    DateUtils.getMonth(mills) - 1,
                    DateUtils.getDayOfMonth(mills)
            );
            datePickerDialog.show();
        });
        final AppCompatEditText commentEditText = mainView.findViewById(R.id.commentEditText);
        GUIUtils.showKeyboard(volumeEditText, true);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // The tag's milliseconds become seconds. An empty cost field becomes null, meaning no
            // cost was given, which addMaterial treats differently from an explicit 0. An
            // unparsable volume becomes 0 and addMaterial ignores it.
            long time = GUIUtils.safeParseL(dateTextView.getTag().toString(), 0) / 1000;
            double volume = GUIUtils.safeParseD(volumeEditText.getText().toString(), 0.00);
            Double cost = TextUtils.isEmpty(costEditText.getText().toString()) ?
                    null :
                    GUIUtils.safeParseD(costEditText.getText().toString(), 0.00);
            int costType = costTypeSpinner.getSelectedItemPosition();
            String comments = commentEditText.getText().toString();
            addMaterial(time, volume, cost, costType, comments, ((Boolean) operationButton.getTag()));
            GUIUtils.hideKeyboard(volumeEditText);
            dispose(mainView);
            dialog.cancel();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            GUIUtils.hideKeyboard(volumeEditText);
            dispose(mainView);
            dialog.cancel();
        });
        builder.show();
    }

    /**
     * Detaches the two click listeners set in showShipmentDialog.
     */
    private void dispose(View mainView) {
        LinearLayout dateLayout = mainView.findViewById(R.id.dateLayout);
        dateLayout.setOnClickListener(null);
        View operationButton = mainView.findViewById(R.id.operationButton);
        operationButton.setOnClickListener(null);
    }

    /**
     * @param time             - время изменения запаса
     * @param volume           - кол-во изменения запаса
     * @param totalCost        - стоимость или null, если не указана
     * @param totalCostType    - тип стоимости: 1 - цена за единицу (умножается на кол-во), иначе - полная стоимость
     * @param comments         - комментарии к операции
     * @param add              - тип операции: + или -
     */
    private void addMaterial(long time, double volume, Double totalCost, int totalCostType, String comments, boolean add) {
        // Volumes of zero or below, including an empty field, are dropped without any message.
        if (volume <= 0) {
            return;
        }
        double cost = 0.00;
        boolean _isDefaultPrime = false;
        if (totalCost == null) {
            _isDefaultPrime = true;
        } else {
            cost = totalCost;
        }
        // With a per-unit cost the total is cost times volume, so 2.5 per unit for 4 units gives
        // 10; otherwise the entered cost is already the total.
        double _recalcedTotalCost = totalCostType == 1 ? cost * volume : cost;

        // taskCreated is reset before any branch, including those that wait for the choice dialog.
        currentEntity.taskCreated = false;
        // An explicit zero cost averages zero-cost units into the existing stock: 10 units at
        // prime 5 plus 10 free units give (10 × 5 + 0) / 20 = 2.5.
        if (_recalcedTotalCost == 0 && !_isDefaultPrime) {
            addMaterial(time, volume, _recalcedTotalCost, comments, add, RECALC_TYPE_PRIME_WITH_REST);
            return;
        } else if (add && _recalcedTotalCost >= 0 && !_isDefaultPrime) {
            formToEntity();
            boolean _canByPrevPrime = ((_recalcedTotalCost / volume) == currentEntity.prime);
            if (_canByPrevPrime) {
                addMaterial(time, volume, _recalcedTotalCost, comments, add, RECALC_TYPE_PRIME_PREV);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.recalc_material_title);
            builder.setCancelable(false);
            String[] itemsString = getResources().getStringArray(R.array.add_material_type);
            // With no positive stock, the averaging option is removed from the list; with no
            // positive prime either, the batch unit cost becomes the prime.
            if (currentEntity.amount <= 0) {
                itemsString = new String[]{itemsString[0], itemsString[2]};
                if (currentEntity.prime <= 0) {
                    addMaterial(time, volume, _recalcedTotalCost, comments, add, RECALC_TYPE_PRIME_NEW);
                    return;
                }
            }
            // A stock of exactly zero always takes the batch unit cost. So the dialog appears only
            // for a positive stock, or for a negative stock with a positive prime.
            if (currentEntity.amount == 0) {
                addMaterial(time, volume, _recalcedTotalCost, comments, add, RECALC_TYPE_PRIME_NEW);
                return;
            }
            // The choice index is the recalculation type. In the two-item list the second entry is
            // PREV, so index 1 is mapped to 2. Cancel leaves the record and the queue untouched.
            builder.setSingleChoiceItems(itemsString, -1, (dialog, which) -> {
                if (currentEntity.amount <= 0 && which == 1) {
                    which = 2;
                }
                addMaterial(time, volume, _recalcedTotalCost, comments, add, which);
                dialog.cancel();
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                dialog.cancel();
            });
            builder.show();
        } else {
            // Write-offs, and receipts without a cost, keep the running total; with no cost,
            // totalCost reaches the next step as 0.
            addMaterial(time, volume, _recalcedTotalCost, comments, add, RECALC_TYPE_PRIME_PREV);
        }
    }

    /**
     * Applies one stock change to the record and queues it. The form is read first, and the amount
     * and prime from before the change are saved for undo.
     */
    private void addMaterial(long time, double volume, double totalCost, String comments, boolean add, int costType) {
        formToEntity();
        initialAmountForUndo = currentEntity.amount;
        initialPrimeForUndo = currentEntity.prime;
        currentEntity.amount += (add ? 1 : -1) * volume;
        // A write-off larger than the stock clamps the amount to zero and shows a warning.
        if (currentEntity.amount < 0) {
            currentEntity.amount = 0;
            GUIUtils.makeSnack(coordinatorLayout, getString(R.string.negative_amount_error), Snackbar.LENGTH_LONG).show();
        }
        if (currentEntity.portion == 0) {
            currentEntity.portion = 1;
        }
        currentEntity.amount = Math.abs(currentEntity.amount);
        // NEW: prime is the batch unit cost, so 100 for 20 units gives 5.
        if (costType == RECALC_TYPE_PRIME_NEW) {
            currentEntity.prime = Math.abs(totalCost / volume);
        } else if (costType == RECALC_TYPE_PRIME_WITH_REST) {
            final double oldPrime = Math.abs((initialAmountForUndo * initialPrimeForUndo + totalCost));
            if (currentEntity.amount == 0) {
                currentEntity.prime = 0;
            } else {
                currentEntity.prime = oldPrime / currentEntity.amount;
            }
        } else {
            // PREV: without a cost, the stock value moves by prime times the signed volume, so
            // writing off 4 of 10 units at 5 leaves 30 / 6 = 5. A positive cost is added as given:
            // 50 + 60 over 20 units gives 5.5.
            if (totalCost <= 0) {
                this.totalCost += currentEntity.prime * ((add ? 1 : -1) * volume);
            } else {
                this.totalCost += totalCost;
            }
            this.totalCost = Math.abs(this.totalCost);
            if (currentEntity.amount == 0) {
                currentEntity.prime = 0;
            } else {
                currentEntity.prime = this.totalCost / currentEntity.amount;
            }
        }
        // Raises the sale cost to at least the new prime before the form is redrawn; entityToForm
        // then recomputes totalCost from amount and prime.
        updateCostField();
        currentEntity.taskCreated = false;
        entityToForm();
        // The queued entry stores the total cost as passed here, which is 0 when no cost was
        // entered.
        stockUpdates.add(new StockUpdateInfo(time, volume, totalCost, comments, add));
        GUIUtils.makeSnack(coordinatorLayout, R.string.amount_changed, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.dwarning))
                .setAction(R.string.undo, v -> {
                    formToEntity();
                    currentEntity.amount = initialAmountForUndo;
                    currentEntity.prime = initialPrimeForUndo;
                    entityToForm();
                    if (stockUpdates.size() > 0) {
                        stockUpdates.remove(stockUpdates.size() - 1);
                    }
                }).show();

        // Analytics event with the signed volume, the cost and the name of the recalculation type.
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("volume", (add ? "+" : "-") + volume);
        eventParams.put("cost", totalCost + "");
        eventParams.put("type", "" + ((costType == RECALC_TYPE_PRIME_NEW) ? "costNew" : costType == RECALC_TYPE_PRIME_WITH_REST ? "costWithRest" : "costOld"));
        TrackUtils.onAction(this, "addMaterial", eventParams);
    }

    private void recalcPrime() {
        // Runs on user edits of the portion size, which defaults to 1 when the field cannot be
        // parsed. Amount 10 with portion 3 shows 3 whole portions, and the portion prime is
        // portion times prime.
        double usedQuantity = GUIUtils.safeParseD(portionEditText.getText().toString(), 1.00);
        portionsCountTextView.setText("" + ((int) (currentEntity.amount / usedQuantity)));
        portionPrimeTextView.setText(MathUtils.toMoney(usedQuantity * currentEntity.prime));
        updateCostField();
        fillCostTextField(usedQuantity);
    }

    private void updateCostField() {
        // Keeps the per-unit sale cost no lower than prime; this method only ever raises cost.
        if (currentEntity.prime > currentEntity.cost) {
            currentEntity.cost = currentEntity.prime;
        }
    }

    public void entityToForm() {
        // The flag is reset in finally so that a failure while filling the widgets cannot leave
        // afterTextChanged disabled.
        changeValuesFromCode = true;
        try {
            // A zero portion is replaced by 1 before any division by it below.
            if (currentEntity.portion == 0) currentEntity.portion = 1;
            setCategoryTitles();
            nameEditText.setText(currentEntity.name);
            commentEditText.setText(currentEntity.comments);
            updateMaterialTypeTextView();
            updateAmountTextView();
            // A whole portion is shown without decimals (2.0 as 2), and others to three places
            // (0.33333 as 0.333).
            portionEditText.setText(currentEntity.portion == ((int) currentEntity.portion) ?
                    "" + (int) currentEntity.portion : "" + MathUtils.round(currentEntity.portion, 3));
            int unitId = currentEntity.getUnitId();
            String unit = currentEntity.getUnitString();
            unitButton.setTag(unitId);
            unitButton.setText(unit);
            // Whole portions in stock are truncated: amount 7.5 with portion 2 shows 3.
            portionsCountTextView.setText("" + ((int) (currentEntity.amount / currentEntity.portion)));
            double portionPrime = currentEntity.prime * currentEntity.portion;
            portionPrime = MathUtils.round(portionPrime, 2);
            // A zero portion prime is shown as an empty field.
            this.portionPrimeTextView.setText(portionPrime == 0 ? "" : "" + portionPrime);
            // totalCost is refreshed here, for example amount 12 at prime 2.5 gives 30.00, so the
            // PREV branch of addMaterial starts from the stock value last shown.
            totalCost = currentEntity.amount * currentEntity.prime;
            totalCost = MathUtils.round(totalCost, 2);
            totalCostTextView.setText(MathUtils.toMoney(totalCost));
            commonCostEditText.setText(MathUtils.toMoney(currentEntity.prime));
            isActiveCheckBox.setChecked(currentEntity.status == MaterialSynchEntity.STATUS_ACTIVE);
            // The minimum amount block is checked and shown only for a positive minimum.
            minAmountCheckBox.setChecked(currentEntity.minAmount > 0);
            minAmountLayout.setVisibility(currentEntity.minAmount > 0 ? View.VISIBLE : View.GONE);
            minAmountEditText.setText(currentEntity.minAmount > 0 ? "" + MathUtils.round(currentEntity.minAmount, 3) : "");
            purchaseSizeEditText.setText(currentEntity.purchaseSize > 0 ? "" + MathUtils.round(currentEntity.purchaseSize, 3) : "");
            targetAmountEditText.setText(currentEntity.targetAmount > 0 ? "" + MathUtils.round(currentEntity.targetAmount, 3) : "");
            unit2TextView.setText(" " + unit);
            unit3TextView.setText(" " + unit);
            unit4TextView.setText(" " + unit);
            // History is available only for stored records.
            historyButton.setVisibility(currentEntity.id != 0 ? View.VISIBLE : View.GONE);
            // Sale prices are shown per portion, scaled up from the per-unit values.
            fillCostTextField(currentEntity.portion);

            targetEmployeesTextView.setText(currentEntity.getEmployeesTargetText());
        } finally {
            changeValuesFromCode = false;
        }
    }

    @OnClick(R.id.chooseTargetEmployee)
    public void onChooseTargetEmployeeClick() {
        // Flags parallel to ChildAccountEntity.getAll mark the employees already targeted, for the
        // multi-select dialog.
        List<Boolean> checked = new ArrayList<>();
        List<ChildAccountEntity> allAccountEntities = ChildAccountEntity.getAll();
        for (ChildAccountEntity account : allAccountEntities) {
            checked.add(currentEntity.hasTargetEmployee(account.id));
        }
        new CustomAlertDialog<ChildAccountEntity>().setUp(this, allAccountEntities, (ChildAccountEntity record, View itemView) -> {
            TextView titleTextView = itemView.findViewById(R.id.titleTextView);
            String shortcut = record.getShortcut();
            // The row shows the shortcut, a comma and the title when both are present; otherwise
            // the two are simply joined.
            String formattedEmployeeName = (!TextUtils.isEmpty(shortcut) && !TextUtils.isEmpty(record.getTitle())) ? shortcut + ", " : shortcut;
            formattedEmployeeName += record.getTitle();
            titleTextView.setText(formattedEmployeeName);
            ColorBadgeView colorBadgeView = itemView.findViewById(R.id.colorBadgeView);
            // Accounts with a negative id get no color badge.
            colorBadgeView.setVisibility(record.id < 0 ? View.GONE : View.VISIBLE);
            colorBadgeView.setColor(record.color);
        }, (List<ChildAccountEntity> selected) -> {
            // Form values are read before the targets change so that the redraw keeps them.
            formToEntity();
            currentEntity.setTargetEmployees(selected);
            entityToForm();
        }).setMultiple(checked).show();
    }

    private void updateAmountTextView() {
        amountTextView.setText(getString(R.string.totalU) + ": " + TextUtilsExt.toMoneyText(currentEntity.amount) + " " + currentEntity.getUnitString());
    }

    /**
     * Each shown price is the per-unit price times the portion quantity, so a per-unit 10 with
     * portion 3 shows 30. Each field's category id comes from its tag.
     */
    private void fillCostTextField(double quantityInPortions) {
        if (showPriceCategories) {
            for (EditText textView : priceArray) {
                int priceCategoryId = (int) textView.getTag();
                textView.setText(TextUtilsExt.toMoneyText(quantityInPortions * currentEntity.getPriceByPriceCategory(priceCategoryId)));
            }
        } else {
            portionCostEditText.setText(TextUtilsExt.toMoneyText(currentEntity.cost * quantityInPortions));
        }
    }

    /**
     * Reverse of entityToForm. Prices typed per portion are divided by portion, so the record
     * stores per-unit values.
     */
    public void formToEntity() {
        currentEntity.name = nameEditText.getText().toString().trim();
        currentEntity.kind = kind;
        currentEntity.comments = commentEditText.getText().toString().trim();
        // An empty or unparsable portion becomes 1, and so does an explicit 0, so the divisions
        // below never use zero.
        currentEntity.portion = GUIUtils.safeParseD(portionEditText.getText().toString(), 1.00);
        if (currentEntity.portion == 0) {
            currentEntity.portion = 1;
        }
        Integer unitId = (Integer) unitButton.getTag();
        // A unit button without a tag stores unit id 0.
        currentEntity.unitId = unitId == null ? 0 : unitId;
        // Status is 0 when the active box is checked and -2 otherwise.
        currentEntity.status = isActiveCheckBox.isChecked() ? 0 : -2;
        // Minimum, purchase size and target amount are kept only while the minimum box is checked;
        // unchecking it zeroes all three.
        currentEntity.minAmount = minAmountCheckBox.isChecked() ? GUIUtils.safeParseD(minAmountEditText.getText().toString(), 0.00) : 0.00;
        currentEntity.purchaseSize = minAmountCheckBox.isChecked() ? GUIUtils.safeParseD(purchaseSizeEditText.getText().toString(), 0.00) : 0.00;
        currentEntity.targetAmount = minAmountCheckBox.isChecked() ? GUIUtils.safeParseD(targetAmountEditText.getText().toString(), 0.00) : 0.00;
        if (kind == MaterialSynchEntity.KIND_MATERIAL) {
            // The cast relies on the tag set by updateMaterialTypeTextView, so for materials
            // entityToForm must have run before this.
            currentEntity.includedType = (Integer) materialTypeTextView.getTag();
        }
        // A common expense stores the typed cost directly as prime.
        if (currentEntity.includedType == MaterialSynchEntity.TYPE_COMMON_EXPENSE) {
            currentEntity.prime = GUIUtils.safeParseD(commonCostEditText.getText().toString(), 0.00);
        } else {
            if (showPriceCategories) {
                List<Pair<Integer, Double>> priceArrayList = new ArrayList<>(priceArray.length);
                boolean isEmptyPrice = true;
                // Each category price is divided by portion and rounded to two places, so 30 with
                // portion 3 gives 10.00. isEmptyPrice stays true only while every value is zero.
                // If all are zero, setPriceArray is not called and the record's stored prices stay
                // as they were.
                for (int i = 0; i < priceArray.length; i++) {
                    int priceCategoryId = (int) priceArray[i].getTag();
                    double priceValue = GUIUtils.safeParseD(priceArray[i].getText().toString(), 0) / currentEntity.portion;
                    priceValue = MathUtils.round(priceValue, 2);
                    if (isEmptyPrice && priceValue == 0) {
                        isEmptyPrice = true;
                    } else {
                        isEmptyPrice = false;
                    }
                    priceArrayList.add(new Pair<>(priceCategoryId, priceValue));
                }
                if (!isEmptyPrice) {
                    currentEntity.setPriceArray(priceArrayList);
                }
            } else {
                // Without categories, the per-portion sale price divided by portion becomes the
                // per-unit cost.
                currentEntity.cost = (GUIUtils.safeParseD(portionCostEditText.getText().toString(), 0.00) / currentEntity.portion);
            }
        }
    }

    @Optional
    @OnClick(R.id.portionCostButton)
    public void onPortionCostButtonClick() {
        // Suggests a sale price from prime plus a trade margin percent. Prime and the portion size
        // are taken when the button is pressed, and the last margin used is kept in preferences as
        // the dialog's default.
        double quantity = GUIUtils.safeParseD(portionEditText.getText().toString(), 1.00);
        double cost = currentEntity.prime * quantity;
        int tradeMargin = ExtendedPreferences.getInt("MATERIAL_TRADE_MARGIN", 0);
        GUIUtils.getValueFromDialog(this, getString(R.string.trade_margin) + ", %", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, tradeMargin + "", "0", result -> {
            try {
                int margin = TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result);
                // price = cost × (100 + margin) / 100: prime 4 with portion 2 gives cost 8, and a
                // 25% margin gives 10. Input that Integer.parseInt rejects, such as 12.5, leaves
                // the field and the stored margin as they were.
                double price = (cost * (100 + margin) / 100.00);
                portionCostEditText.setText(MathUtils.toMoney(price));
                ExtendedPreferences.setInt("MATERIAL_TRADE_MARGIN", margin);
            } catch (Exception e) {
            }
        }, null, null);
    }

    /**
     * функция для инициализации текущей сущности: берёт её из интента либо создает новую
     */
    @SuppressWarnings("unchecked")
    private void initEntity() {
        Intent gettingIntent = getIntent();
        Bundle extras = gettingIntent.getExtras();
        if (extras != null) {
            currentEntity = (MaterialSynchEntity) extras.get("material");
        }

        // kind defaults to 0 when absent, and it is read even when the record came from the
        // extras.
        kind = extras != null ? extras.getInt("kind", 0) : 0;
        if (currentEntity == null) {
            currentEntity = new MaterialSynchEntity();
            // A new record starts as included for materials and as payable otherwise, which
            // decides which price panels updateMaterialTypeTextView shows.
            currentEntity.includedType = ((kind == MaterialSynchEntity.KIND_MATERIAL) ? MaterialSynchEntity.TYPE_INCLUDED : MaterialSynchEntity.TYPE_PAYABLE);
        } else {
            // Only records passed in through the intent are reconciled against their history.
            checkCurrentAmount();
        }
    }

    /**
     * Свойство amount должно совпадать с тем, что сосчитано из журнала операций
     * за вычетом расхода в записях
     */
    private void checkCurrentAmount() {
        double currentAmount = currentEntity.amount;
        // The expected amount is the history total minus what bookings have used, so 20 received
        // and 7 used give 13. A mismatch overwrites amount, is written to storage right away
        // rather than at save, and is logged with the old and new values.
        double realAmount = MaterialStockHistoryDA.getInstance().getTotalAmountByMaterialId(currentEntity.id) -
                BookingDA.getInstance().getCountForMaterial(currentEntity.kind, currentEntity.id);
        if (currentAmount != realAmount) {
            currentEntity.amount = realAmount;
            MaterialServices materialServices = new MaterialServices();
            materialServices.insertOrUpdate(currentEntity);
            TrackUtils.onAction(this, "UpdateAmount", "v", currentAmount + "->" + realAmount);
        }
    }

    public boolean validateData() {
        // Accounts with the marketolog role may not save.
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions), Snackbar.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(nameEditText.getText())) {    //проверка на пустое наименование
            GUIUtils.makeSnack(coordinatorLayout, R.string.enter_material_name_message, Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void saveData() {
        // Saves and then closes the screen.
        saveData(true);
    }

    private void saveData(boolean winClose) {
        // The form is read first so that the comparison with initialEntity sees the typed values.
        // An unchanged record writes nothing and returns RESULT_CANCELED.
        formToEntity();
        if (initialEntity != null && ((MaterialSynchEntity) initialEntity).equalsFull(currentEntity)) {
            setResult(RESULT_CANCELED, getIntent());
        } else { // если сущность изменилась
            boolean isNewMaterial = currentEntity.id == 0;
            // The amount is rounded to two places only at save time.
            currentEntity.amount = MathUtils.round(currentEntity.amount, 2);
            new MaterialServices().insertOrUpdate(currentEntity);
            // History entries are built after insertOrUpdate and take currentEntity.id at that
            // point. Each entry's id is the operation time in seconds, and its amount is the
            // signed volume.
            List<MaterialStockHistorySynchEntity> entities = new ArrayList<>();
            for (StockUpdateInfo info : stockUpdates) {
                MaterialStockHistorySynchEntity entity = new MaterialStockHistorySynchEntity();
                entity.id = info.time;
                entity.materialId = currentEntity.id;
                entity.cost = info.cost;
                entity.amount = info.volume;
                entity.comments = info.comments;
                entities.add(entity);
            }
            new MaterialStockHistoryServices().save(entities);
            // The queue is emptied so that a later save, such as one from the history button, does
            // not write the same entries again.
            stockUpdates.clear();
            String message = getString(R.string.material) + " " + (isNewMaterial ? getString(R.string.successfully_saved2) : getString(R.string.successfully_changed2));
            GUIUtils.makeSnack(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
            setResult(RESULT_OK, getIntent());
        }
        GUIUtils.hideKeyboard(nameEditText);
        // With winClose the caller gets the material id and the screen finishes; saveData(false)
        // keeps it open.
        if (winClose) {
            getIntent().putExtra("materialId", currentEntity.getId());
            finish();
        }
    }

    @Optional
    @OnClick(R.id.loadBookingsButton)
    public void onLoadBookingsButtonClick() {
        // The history screen opens even when validation fails. When validation passes, the record
        // and its queued stock changes are saved first without closing, so the history includes
        // them.
        Intent intent = new Intent(this, InfoListActivity.class);
        intent.putExtra("id", ("" + currentEntity.id));
        intent.putExtra("type", InfoListActivity.TYPE_MATERIAL_SHIPMENT);

        if (validateData()) {
            saveData(false);
        }
        startActivityForResult(intent, OPEN_HISTORY);
        TrackUtils.onAction(this, "BtnHistory");
    }

    private void clearStockChangesList() {
        // The null checks let this run whether or not the layout and the show-more button exist.
        if (stockChangesListLayout != null) {
            stockChangesListLayout.removeAllViews();
        }
        if (showMoreItem != null) {
            showMoreItem.setOnClickListener(null);
            showMoreItem = null;
        }
    }

    /**
     * Only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Skipped while entityToForm is writing the widgets, so only user edits of the portion
        // size recalculate.
        if (!changeValuesFromCode) {
            recalcPrime();
        }
    }
}
