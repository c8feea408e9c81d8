/*
 * Shows the materials or goods of one kind in a draggable, fast-scrolling list and lets the user
 * select several rows to reprice, recategorise, reorder or soft-delete them. A spinner of built-in
 * views (all, alphabetical, by id, running low) followed by the user's categories drives loadData,
 * which rebuilds materialsList and hands it to the list helper. Long-press or tap while a
 * selection exists toggles rows in selectedMaterials, and the menu's visible items track that list
 * through invalidateOptionsMenu and updateMenu. Every bulk edit ends in saveOfUpdateList, which
 * persists the selection, clears it and reloads. Manual row order is written back through
 * savePositions, but only while the unsorted "all" view is shown.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.l4digital.fastscroll.FastScroller;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MaterialServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.MaterialDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.MaterialCategoryEntity;
import guru.gnom_dev.entities_pack.MaterialSynchEntity;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.MaterialEditActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.adapters.FastScrollListAdapter;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity whose selection, price dialogs and list loading are tied together through the shared
 * selectedMaterials, materialsList and selectedCategory fields.
 */
public class PreferenceMaterialListActivity extends GnomActionBarAddActivity {

    /**
     * Request codes that onActivityResult uses to tell the editor, the task screen and the
     * category list apart.
     */
    private static final int MATERIAL_EDIT_ACTIVITY = 10;
    private static final int CREATE_TASK_ACTIVITY = 11;
    private static final int CATEGORY_ACTIVITY = 12;
    /**
     * Compared with the spinner index stored in currentSelectType, so SELECT_TYPE_ALL matches the
     * first spinner entry, which getTitles always makes the "all" view.
     */
    public static final int SELECT_TYPE_ALL = 0;
    public static final int SELECT_TYPE_ENDING = 1;

    /**
     * Negative ids mark the built-in spinner views; loadData treats any id other than these four
     * as a user category id and filters by it.
     */
    private static final int LOAD_TYPE_ALL = -1;
    private static final int LOAD_TYPE_ALPHABETICALY = -2;
    private static final int LOAD_TYPE_YB_DATE = -3;
    private static final int LOAD_TYPE_INSUFFICIENT = -4;
    private static final int MENU_VALUE_SHOW = 0;
    private static final int MENU_VALUE_COPY = 2;
    private static final int MENU_VALUE_MOVE_TO_TOP = 3;
    private static final int MENU_VALUE_MOVE_TO_BOTTOM = 4;
    private static final int MENU_VALUE_DELETE = 5;
    /**
     * Read once when the activity is created, so changing the setting takes effect only after the
     * screen is reopened.
     */
    private boolean showPriceCategories = SettingsServices.getBool("prefs_price_cat", false);

    /**
     * Cached in onCreateOptionsMenu so updateMenu can show or hide them without looking them up
     * again; they stay null until the menu is created.
     */
    MenuItem selectAllMenuItem;
    MenuItem changeCostMenuItem;
    MenuItem actionCategoryMenuItem;
    MenuItem moveTopMenuItem;
    MenuItem moveBottomMenuItem;
    MenuItem actionDeleteMenuItem;

    /**
     * Rows the user has marked, in the order they were marked; the move-to-top and move-to-bottom
     * actions keep that order.
     */
    List<MaterialSynchEntity> selectedMaterials = new ArrayList<>();
    /**
     * Replaced with a fresh list on every loadData, so any reference to an older list no longer
     * reflects the screen.
     */
    List<MaterialSynchEntity> materialsList = new ArrayList<>();

    private DraggableRecyclerViewBasedActivityHelper<MaterialSynchEntity> listViewHelper;
    private List<Object> titles;
    private MaterialCategoryEntity selectedCategory;
    /**
     * Holds the spinner index of the chosen view, not a category id.
     */
    private int currentSelectType;
    /**
     * Kind of entity listed, read from the "kind" extra and defaulting to 0; it picks the data
     * set, the category list, the texts and the stored order key.
     */
    private int kind;

    private ArrayList<MaterialSynchEntity> listOfMatirialsToTask;

    @BindView(R.id.noResultTextView)
    TextView noResultTextView;

    @BindView(R.id.shimmer_view_container)
    ShimmerFrameLayout shimmerLayout;

    @BindView(R.id.mainScrollView)
    DraggableRecyclerView scrollRecyclerView;

    @BindView(R.id.parent)
    ViewGroup parentLayout;

    @BindView(R.id.cancelBtn)
    ConstraintLayout cancelBtn;

    @BindView(R.id.fast_scroller)
    FastScroller fastScroller;

    @BindView(R.id.selectTxt)
    TextView selectTxt;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_preference_service_list);

        // Extras may arrive nested under a "bundle" key or directly on the intent; the nested
        // bundle is preferred when present.
        Bundle extras = getIntent().getBundleExtra("bundle");
        if (extras == null)
            extras = getIntent().getExtras();
        if (extras != null) {
            currentSelectType = extras.getInt("openType", SELECT_TYPE_ALL);
            kind = extras.getInt("kind", 0);
        }

        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, R.layout.item_service_draggable);

        // The adapter and the helper share materialsList at setup, but loadData later passes its
        // new list through setDataSource.
        FastScrollListAdapter fastScrollListAdapter = new FastScrollListAdapter(this, materialsList, scrollRecyclerView, listViewHelper);
        listViewHelper.setUp(parentLayout, false, fastScrollListAdapter, materialsList);
        listViewHelper.setInviteUserToAddFirstEntity(true);

        // Restores the last chosen view per kind from stored preferences, falling back to "-1",
        // the id of the "all" view.
        titles = getTitles();
        setTitleSpinner(titles);
        selectTitleById("" + ExtendedPreferences.get("PREF_MATERIAL_LIST_ORDER" + kind, "-1"));

        listViewHelper.setOnItemClickListener(this::onItemClick);
        listViewHelper.setChildViewFactory(this::onGetChildView);

        fastScroller.setSectionIndexer(fastScrollListAdapter);
        fastScroller.attachRecyclerView(scrollRecyclerView);
        shimmerLayout.setAutoStart(true);
        noResultTextView.setText(kind == MaterialSynchEntity.KIND_MATERIAL ? getString(R.string.add_expenses_hint) : "");
    }

    /**
     * Builds the spinner items: the four built-in views first, in a fixed order, then the user's
     * categories for the current kind, so list indices 0 to 3 always mean the same built-in views.
     */
    private List<Object> getTitles() {
        List<MaterialCategoryEntity> list = MaterialServices.getMaterialCategoryEntities(kind);
        List<Object> listTitles = new ArrayList<>(list.size() + 2);
        listTitles.add(new MaterialCategoryEntity(LOAD_TYPE_ALL, getString(kind == MaterialSynchEntity.KIND_MATERIAL ? R.string.all_expenses : R.string.all_goods_title)));
        listTitles.add(new MaterialCategoryEntity(LOAD_TYPE_ALPHABETICALY, getString(R.string.alphabetically)));
        listTitles.add(new MaterialCategoryEntity(LOAD_TYPE_YB_DATE, getString(R.string.by_created)));
        listTitles.add(new MaterialCategoryEntity(LOAD_TYPE_INSUFFICIENT, getString(R.string.ending_goods_title)));
        listTitles.addAll(list);
        return listTitles;
    }

    @Override
    protected void onTitleSpinnerItemSelected(Object object, int selectedItem) {
        super.onTitleSpinnerItemSelected(object, selectedItem);
        showLoadingProgress(true);
        // The spinner index is stored so that row dragging and drag handles are enabled only on
        // index 0, the unsorted "all" view whose order is persisted.
        currentSelectType = selectedItem;
        listViewHelper.setDraggableItems(currentSelectType == SELECT_TYPE_ALL);
        loadData((MaterialCategoryEntity) object, true);
        // Any previous selection is dropped because its rows may not belong to the newly loaded
        // list.
        selectedMaterials = new ArrayList<>();
        invalidateOptionsMenu();
    }

    /**
     * Swaps between the shimmer placeholder and the list; the list is made INVISIBLE rather than
     * GONE while loading, and the empty-result text is hidden until loadData decides whether to
     * show it.
     */
    private void showLoadingProgress(boolean isShow) {
        try {
            if (isShow) {
                shimmerLayout.startShimmerAnimation();
                shimmerLayout.setVisibility(View.VISIBLE);
                noResultTextView.setVisibility(View.GONE);
                scrollRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                shimmerLayout.stopShimmerAnimation();
                shimmerLayout.setVisibility(View.GONE);
                scrollRecyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_service_list, menu);
        // The colour action from the shared menu resource has no meaning for materials and is
        // always hidden here.
        menu.findItem(R.id.change_color).setVisible(false);

        selectAllMenuItem = menu.findItem(R.id.select_all_stat);
        changeCostMenuItem = menu.findItem(R.id.change_cost);
        actionCategoryMenuItem = menu.findItem(R.id.action_categories);
        moveTopMenuItem = menu.findItem(R.id.move_to_top);
        moveBottomMenuItem = menu.findItem(R.id.move_to_bottom);
        actionDeleteMenuItem = menu.findItem(R.id.action_delete);

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        if (!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.change_cost:
                editCostSelectedMaterials();
                break;
            case R.id.action_categories:
                addCategoryMaterials();
                break;
            case R.id.move_to_top:
                onMovieToTop();
                break;
            case R.id.move_to_bottom:
                onMovieToBottom();
                break;
            case R.id.action_delete:
                deleteSelectMaterials();
                break;
            case R.id.select_all_stat:
                // Acts as a toggle: with nothing selected it selects every row, otherwise it
                // clears the whole selection.
                selectAllMaterials(selectedMaterials.isEmpty());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items are touched only after onCreateOptionsMenu has cached them, tested through
     * actionDeleteMenuItem.
     */
    private void updateMenu() {
        if (actionDeleteMenuItem != null) {
            boolean isHasItem = !selectedMaterials.isEmpty();
            // Moving rows only makes sense when some but not all rows are selected, e.g. 3 of 10;
            // with all 10 selected the move items stay hidden.
            boolean notAll = !selectedMaterials.isEmpty() && selectedMaterials.size() < materialsList.size();
            changeCostMenuItem.setVisible(isHasItem);
            actionDeleteMenuItem.setVisible(isHasItem);
            actionCategoryMenuItem.setVisible(isHasItem);
            // Moving is offered only in the "all" view because only that view's order is saved as
            // positions.
            moveTopMenuItem.setVisible(!selectedMaterials.isEmpty() && selectedCategory.id == LOAD_TYPE_ALL && notAll);
            moveBottomMenuItem.setVisible(!selectedMaterials.isEmpty() && selectedCategory.id == LOAD_TYPE_ALL && notAll);
        }
        // The cancel chip shows the number of selected rows and disappears when the selection is
        // empty.
        if (selectedMaterials.size() > 0) {
            cancelBtn.setVisibility(View.VISIBLE);
            selectTxt.setText(String.valueOf(selectedMaterials.size()));
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the materials to buy into one unscheduled task whose comments list each name with its
     * to-buy text, and opens the event screen for it.
     */
    @OnClick(R.id.actionButton)
    @Optional
    public void onActionButtonClick() {
        if (listOfMatirialsToTask.size() == 0)
            return;
        StringBuilder comments = new StringBuilder();
        double totalCost = 0;
        for (MaterialSynchEntity material : listOfMatirialsToTask) {
            comments.append(material.name);
            String toBuy = material.getToBuyText();
            totalCost += material.getToBuyCost();
            if (!TextUtils.isEmpty(toBuy))
                comments.append(" ").append(toBuy);
            comments.append(",\n");
        }
        // Removes the trailing ",\n" left after the last entry; e.g. materials A with to-buy text
        // "2 pcs" and B with none give "A 2 pcs,\nB".
        comments.setLength(comments.length() - 2);
        // A total line is added only for more than one material with a non-zero sum, since for a
        // single one it would repeat its own cost.
        if (totalCost != 0 && listOfMatirialsToTask.size() > 1)
            comments.append("\n").append(getString(R.string.totalCostU)).append(" ")
                    .append(MathUtils.toMoney(totalCost));

        BookingSynchEntity booking = new BookingSynchEntity();
        booking.title = getString(R.string.buy_material_task_header);
        booking.comments = comments.toString();
        booking.initNonScheduled();
        EventActivity.openForEvent(this, booking, CREATE_TASK_ACTIVITY);
    }

    @OnClick(R.id.cancelBtn)
    @Optional
    public void cancelSelect() {
        selectAllMaterials(false);
        cancelBtn.setVisibility(View.GONE);
    }

    /**
     * Binds one row, reusing the ViewHolder stored in the view's tag so the findViewById lookups
     * run only the first time a view is bound.
     */
    private View onGetChildView(int viewId, final MaterialSynchEntity item, View view, boolean orientationChanged) {

        ViewHolder holder;
        if (view.getTag(R.string.itemHolderTag) instanceof ViewHolder)
            holder = (ViewHolder) view.getTag(R.string.itemHolderTag);
        else {
            holder = new ViewHolder();
            holder.itemLayout = view.findViewById(R.id.itemLayout);
            holder.colorBadge = view.findViewById(R.id.colorBadgeView);
            holder.title = view.findViewById(R.id.titleTextView);
            holder.subTitle = view.findViewById(R.id.subtitleTextView);
            holder.costsSubTitle = view.findViewById(R.id.subtitle2TextView);
            holder.categoriesContainer = view.findViewById(R.id.categoriesContainerLayout);
            holder.dragger = view.findViewById(R.id.dragger);
            view.setTag(R.string.itemHolderTag, holder);
        }
        // Stores the bound entity on the view so other code can find which item a row shows.
        view.setTag(R.string.itemValueTag, item);

        holder.colorBadge.setVisibility(View.GONE);

        holder.title.setText(item.getNameForList());
        String description = item.getCommentsForList(this);

        holder.subTitle.setText(description);
        holder.subTitle.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        boolean isNeedShow = false;
        // A row is flagged in the error colour only when a minimum is set and stock is below it;
        // e.g. min 5, amount 2 is flagged, while min 0 never is.
        if (item.minAmount > 0 && item.minAmount > item.amount) {
            holder.title.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            // The "to buy" line appears only if the target amount is above the current amount too;
            // with min 5, amount 2, target 10 it shows, with target 2 it stays hidden.
            isNeedShow = item.targetAmount > item.amount;
        } else
            holder.title.setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.fore_color_new)));
        holder.costsSubTitle.setVisibility(isNeedShow ? View.VISIBLE : View.GONE);
        if (isNeedShow) {
            holder.costsSubTitle.setText(getString(R.string.to_buy) + " " + item.getToBuyText());
        }
        GUIUtils.fillWithVerticalLines(item.getCategories(), holder.categoriesContainer);

        holder.dragger.setVisibility(currentSelectType == SELECT_TYPE_ALL ? View.VISIBLE : View.GONE);
        // Deleted rows get a gray background, but the selected colour overrides it, so a selected
        // deleted row looks like any selected row.
        int color = item.status == MaterialSynchEntity.STATUS_DELETED ?
                R.color.background_gray : GUIUtils.getThemeColor(view.getContext(), R.attr.background_white_panel);
        color = item._selected ? GUIUtils.getThemeColor(view.getContext(), R.attr.selected_color) : color;
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), color));

            // The listener is set again on every bind because it captures this row's item; a
            // recycled view would otherwise toggle the item it showed before.
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listViewHelper != null) {
                        changeItemSelected(item);
                        return true;
                    }

                    return false;
                }
            });

        return view;
    }

    /**
     * Toggles one row in and out of selectedMaterials and keeps the entity's _selected flag in
     * step, which onGetChildView reads to colour the row.
     */
    private void changeItemSelected(MaterialSynchEntity item) {
        if (selectedMaterials.contains(item)) {
            item._selected = false;
            selectedMaterials.remove(item);
        } else {
            item._selected = true;
            selectedMaterials.add(item);
        }

        listViewHelper.updateListView();
        invalidateOptionsMenu();
    }

    /**
     * With no selection a tap opens the editor; once anything is selected taps extend or shrink
     * the selection instead.
     */
    private void onItemClick(MaterialSynchEntity item) {
        if (selectedMaterials.isEmpty())
            showSelectedService(item);
        else
            changeItemSelected(item);
    }

    /**
     * Sets or clears every loaded row's _selected flag and replaces selectedMaterials with either
     * an empty list or a copy of all loaded rows.
     */
    private void selectAllMaterials(boolean isSelect) {
        selectedMaterials.clear();
        selectedMaterials = new ArrayList<>();
        if (isSelect)
            selectedMaterials.addAll(materialsList);
        for (MaterialSynchEntity item : materialsList) {
            item._selected = isSelect;
        }
        listViewHelper.updateListView();
        invalidateOptionsMenu();
    }

    /**
     * First step of repricing: choose between entering an absolute cost and a percentage change;
     * the percentage branch asks next for increase or decrease.
     */
    private void editCostSelectedMaterials() {
        List<String> srcArray = new ArrayList<>();
        srcArray.add(getString(R.string.new_cost));
        srcArray.add(getString(R.string.new_percent_cost));

        new CustomAlertDialog<String>()
                .setUp(this, srcArray, (item, view) -> {
                    ((TextView) view.findViewById(R.id.titleTextView)).setText(item);
                }, selected -> {
                    String value = selected.get(0);
                    if (TextUtils.equals(getString(R.string.new_cost), value)) {
                        dialogNewPrice(true, false);
                    } else {
                        showIsIncreaseMenu();
                    }
                }).show();
    }

    private void showIsIncreaseMenu() {
        List<String> srcArray = new ArrayList<>();
        srcArray.add(getString(R.string.increase));
        srcArray.add(getString(R.string.decrease));

        new CustomAlertDialog<String>()
                .setUp(this, srcArray, (item, view) -> {
                            ((TextView) view.findViewById(R.id.titleTextView)).setText(item);
                        }, (selected) -> {
                            String value = selected.get(0);
                            dialogNewPrice(false, TextUtils.equals(getString(R.string.increase), value));
                        }
                ).show();
    }

    /**
     * Applies the new price to the selection, either through per-price-category fields when price
     * categories are enabled, or through a single number dialog.
     */
    private void dialogNewPrice(boolean isCost, boolean isIncrease) {
        if (selectedMaterials == null || selectedMaterials.size() <= 0) return;
        if (showPriceCategories) {
            onDialogEditCost(isCost, isIncrease);
        } else {
            GUIUtils.getValueFromDialog(this,
                    isCost ? getString(R.string.cost) :
                            getString(isIncrease ? R.string.increase : R.string.decrease) + ", %"
                    , InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    , "0", getString(R.string.enter_value_hint)
                    , (input) -> {
                        double newValue = GUIUtils.safeParseD(input, 0);
                        // An absolute cost of zero or more is accepted; unparsable input becomes 0
                        // through safeParseD and so sets the cost to 0.
                        if (isCost && newValue >= 0) {
                            for (MaterialSynchEntity mse : selectedMaterials) {
                                // Rows that are neither paid materials nor goods keep their cost.
                                if (!MaterialServices.isPaidMaterial(mse) && !mse.isGoods()) continue;
                                mse.cost = newValue;
                            }
                            saveOfUpdateList();
                            GUIUtils.makeSnack(this, R.string.operation_succeed, Snackbar.LENGTH_SHORT);
                        } else if (!isCost && newValue > 0) {
                            // An increase is capped at 100%, a decrease is not; e.g. cost 200 with
                            // +150 becomes 200 × 2 = 400, and with −15 becomes 200 × 0.85 = 170.
                            if (isIncrease && newValue > 100) newValue = 100;
                            for (MaterialSynchEntity mse : selectedMaterials) {
                                if (!MaterialServices.isPaidMaterial(mse) && !mse.isGoods()) continue;
                                double percentCost = mse.cost * (1 + newValue / 100d * (isIncrease ? 1 : -1));
                                // Results of zero or below are skipped, so a 100% or larger
                                // decrease leaves the cost as it was.
                                if (percentCost > 0)
                                    mse.cost = MathUtils.round(percentCost, 2);
                            }
                            saveOfUpdateList();
                            GUIUtils.makeSnack(this, R.string.operation_succeed, Snackbar.LENGTH_SHORT);
                        }
                    }, null, null);
        }
    }

    /**
     * Shows one numeric field per price category, filled by the service list screen's panel
     * builder, and applies the values to every selected row on OK.
     */
    private void onDialogEditCost(boolean isCost, boolean isIncrease) {
        List<PriceCategory> categories = PriceCategory.getAll();
        EditText[] edCostValues = new EditText[categories.size()];
        AlertDialog.Builder builder = new AlertDialog.Builder(this); // Устанавливаем диалоговое окно

        builder.setCancelable(true);
        builder.setTitle(isCost ? R.string.cost : R.string.percent);

        LinearLayout costsLayout = PreferenceServiceListActivity.fillPriceCategoriesPanel(this, edCostValues, categories);
        builder.setView(costsLayout);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            GUIUtils.hideKeyboard(costsLayout);
            dialog.cancel();
        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (!isCost) {
                // Percentage changes per category are delegated to MaterialServices with the raw
                // fields.
                MaterialServices.changeCostPercent(selectedMaterials, edCostValues, isIncrease);
            } else
                for (MaterialSynchEntity mse : selectedMaterials) {
                    if (!MaterialServices.isPaidMaterial(mse) && !mse.isGoods()) continue;
                    ArrayList<Pair<Integer, Double>> costs = new ArrayList<>(edCostValues.length);
                    boolean isAllZero = true;
                    for (int j = 0; j < edCostValues.length; j++) {
                        // Each field's tag holds the id of its price category.
                        int id = (int) edCostValues[j].getTag();
                        double val = GUIUtils.safeParseD(edCostValues[j].getText().toString(), 0);
                        // Entered prices are divided by the material's portion and rounded to two
                        // places; e.g. 300 with portion 2 is stored as 150.
                        val = MathUtils.round(val / mse.portion, 2);
                        // isAllZero stays true only while every value so far is zero; one non-zero
                        // value makes it false for good.
                        if (isAllZero && val == 0) isAllZero = true;
                        else isAllZero = false;

                        costs.add(new Pair<Integer, Double>(id, val));
                    }
                    // When every field is zero the material's existing prices are kept instead of
                    // being overwritten with zeros.
                    if (!isAllZero)
                        mse.setPriceArray(costs);
                }
            saveOfUpdateList();
            GUIUtils.hideKeyboard(costsLayout);
        });

        builder.show();
        // Forces the soft keyboard open so the user can type into the price fields right away; the
        // button handlers hide it again.
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Lets the user assign categories to the selection; with no categories of this kind it opens
     * the category list screen straight away.
     */
    private void addCategoryMaterials() {

        List<MaterialCategoryEntity> reportedMaterialCategories = MaterialServices.getMaterialCategoryEntities(kind);
        // All check marks start cleared, so whatever is ticked replaces the selected rows'
        // categories rather than adding to them.
        List<Boolean> isCatSelected = new ArrayList<>();
        for (MaterialCategoryEntity mce : reportedMaterialCategories) {
            isCatSelected.add(false);
        }
        PreferenceMaterialListActivity activity = this;

        if (reportedMaterialCategories.size() == 0) {
            Intent categoryEditIntent = new Intent(this, PlainListActivity.class);
            // The category screen uses its own kind codes: 1 for materials and 2 for any other
            // kind.
            categoryEditIntent.putExtra("kind", kind == MaterialSynchEntity.KIND_MATERIAL ? 1 : 2);
            startActivityForResult(categoryEditIntent, CATEGORY_ACTIVITY);
            return;
        }

        new CustomAlertDialog<MaterialCategoryEntity>()
                .setUp(this, reportedMaterialCategories, (category, view) -> {
                    TextView titleTextView = view.findViewById(R.id.titleTextView);
                    titleTextView.setText(category.getTitle());
                    // Categories with a colour are drawn on that colour with green text and the
                    // alternate check icon; uncoloured ones use the theme colours.
                    titleTextView.setTextColor(ContextCompat.getColor(activity,
                            category.getColor() == 0 ? GUIUtils.getThemeColor(activity, R.attr.fore_color_new) :
                                    R.color.btn_green_txt));
                    view.setBackgroundColor(category.getColor() == 0 ? ContextCompat.getColor(activity,
                            GUIUtils.getThemeColor(activity, R.attr.background_main)) : category.getColor());

                    ImageView imageView = view.findViewById(R.id.valueOnCheckBox);
                    imageView.setImageDrawable(ContextCompat.getDrawable(this, category.getColor() == 0 ?
                            R.drawable.icon_check_black : R.drawable.icon_check));
                }, this::onSelectCategories
        ).setMultiple(isCatSelected).setNeutralButton(getString(R.string.change),
                () -> {
                    Intent categoryEditIntent = new Intent(this, PlainListActivity.class);
                    categoryEditIntent.putExtra("kind", kind == MaterialSynchEntity.KIND_MATERIAL ? 1 : 2);
                    startActivityForResult(categoryEditIntent, CATEGORY_ACTIVITY);
                }).show();
    }

    /**
     * Writes the chosen category ids into every selected row as one string and saves them.
     */
    private void onSelectCategories(List<MaterialCategoryEntity> selectedCategories) {
        if (selectedMaterials == null || selectedMaterials.size() <= 0) return;
        StringBuilder sb = new StringBuilder();
        for (MaterialCategoryEntity category : selectedCategories) {
            // Each id is preceded by ";" and one more ";" closes the string, e.g. ids 3 and 7 give
            // ";3;7;", which lets a lookup match a whole ";id;" token.
            sb.append(";").append(category.id);
        }
        // With no category ticked the string stays empty, which clears the categories of the
        // selected rows.
        if (sb.length() > 0) sb.append(";");
        for (MaterialSynchEntity service : selectedMaterials) {
            service.setCategories(sb.toString());
        }
        saveOfUpdateList();
    }

    /**
     * Moves the i-th selected row to position i, so the selection lands at the top in the order it
     * was picked, then clears the selection and stores the new positions.
     */
    private void onMovieToTop() {
        if (selectedMaterials == null || selectedMaterials.size() <= 0) return;
        for (int i = 0; i < selectedMaterials.size(); i++) {
            listViewHelper.moveElementToPosition(selectedMaterials.get(i), i);
        }
        selectAllMaterials(false);
        savePositions();
    }

    private void onMovieToBottom() {
        if (selectedMaterials == null || selectedMaterials.size() <= 0) return;
        // Fills from the last index upwards walking the selection backwards; e.g. with 10 rows and
        // 2 selected, the second goes to 9 and the first to 8, keeping their relative order.
        int index = listViewHelper.getAdapter().getItemCount() - 1;
        for (int i = selectedMaterials.size() - 1; i >= 0; i--) {
            listViewHelper.moveElementToPosition(selectedMaterials.get(i), index--);
        }
        selectAllMaterials(false);
        savePositions();
    }

    /**
     * Asks for confirmation, then marks the selected rows as deleted by status rather than
     * removing them, and saves them like any other edit.
     */
    private void deleteSelectMaterials() {
        (new UserDialog())
                .setCancelable(true)
                .setShowImage(false)
                .setHeader(getString(R.string.attention))
                .show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}
                        , getString(R.string.data_delete_warn), new DialogListener() {
                            @Override
                            public void onPositiveClick(Object value) {
                                if (selectedMaterials != null && selectedMaterials.size() > 0) {
                                    for (MaterialSynchEntity service : selectedMaterials)
                                        service.status = MaterialSynchEntity.STATUS_DELETED;
                                    saveOfUpdateList();
                                }
                            }
                        }, true);
    }

    /**
     * Common tail of all bulk edits: store the edited rows, drop the selection, then reload the
     * current view; the selection is saved before it is cleared, since clearing replaces the list
     * being saved.
     */
    private void saveOfUpdateList() {
        MaterialServices materialServivces = new MaterialServices();
        materialServivces.insertOrUpdate(selectedMaterials);
        selectAllMaterials(false);
        // Reloads with the flag off so an empty "all" view does not open the editor by itself.
        loadData(selectedCategory, false);
    }

    /**
     * Clears the selection and opens the editor for one entity, or for null from the add paths,
     * tagging it with the current kind.
     */
    private void showSelectedService(MaterialSynchEntity selected) {
        selectedMaterials = new ArrayList<>();
        invalidateOptionsMenu();
        Intent editIntent = new Intent(this, MaterialEditActivity.class);
        editIntent.putExtra("entity", selected);
        editIntent.putExtra("kind", kind);
        startActivityForResult(editIntent, MATERIAL_EDIT_ACTIVITY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the placeholder animation while the screen is not visible.
        shimmerLayout.stopShimmerAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == MATERIAL_EDIT_ACTIVITY) {
                // The editor may have changed any row, so the current view is reloaded after it
                // returns, whatever the result code.
                loadData(selectedCategory, false);
            } else if (requestCode == CREATE_TASK_ACTIVITY && resultCode == Activity.RESULT_OK) {
                // A successful task marks each listed material so it carries the taskCreated flag,
                // then this screen closes.
                if (listOfMatirialsToTask != null) {
                    for (MaterialSynchEntity mSE : listOfMatirialsToTask) {
                        mSE.taskCreated = true;
                    }
                    MaterialDA.getInstance().insertOrUpdate(listOfMatirialsToTask);
                }
                finish();
            }
            // Runs after every returned result, since the category list screen may have added,
            // removed or renamed categories.
            checkTitles();
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    /**
     * Rebuilds the spinner only when the titles differ in count or in any element by equals, so an
     * unchanged list keeps the current selection.
     */
    private void checkTitles() {
        List<Object> reworkTitles = getTitles();
        if (titles.size() != reworkTitles.size()) {
            titles = reworkTitles;
            setTitleSpinner(titles);
            return;
        }
        for (int i = 0; i < titles.size(); i++) {
            if (!titles.get(i).equals(reworkTitles.get(i))) {
                titles = reworkTitles;
                setTitleSpinner(titles);
                return;
            }
        }
    }

    /**
     * Loads the rows for one spinner view, shows them and stores the view id as the remembered
     * choice for this kind.
     */
    private void loadData(MaterialCategoryEntity category, boolean scroolToEnd) {
        // Must run before selectedCategory is replaced so the drag order of the view being left is
        // persisted.
        savePositions();
        if (category == null) category = new MaterialCategoryEntity(LOAD_TYPE_ALL, "");
        selectedCategory = category;
        // Dragging is allowed only for the unsorted "all" view; sorted and filtered views would
        // give positions that mean nothing.
        listViewHelper.setDraggableItems(selectedCategory.id == LOAD_TYPE_ALL);
        List<MaterialSynchEntity> materialsList_;
        if (category.id == LOAD_TYPE_ALL) {
            materialsList_ = getAllMaterials();
            // When the "all" view is empty on a spinner-driven load, the editor opens at once to
            // create the first entry.
            if (materialsList_.size() == 0 && scroolToEnd) {
                showSelectedService(null);
            }
        } else if (category.id == LOAD_TYPE_ALPHABETICALY) {
            materialsList_ = getAllMaterials();
            Collections.sort(materialsList_, PreferenceMaterialListActivity::compareByName);
        } else if (category.id == LOAD_TYPE_YB_DATE) {
            materialsList_ = getAllMaterials();
            // Sorted by id in descending order.
            Collections.sort(materialsList_, (t1, t2) -> -Long.compare(t1.id, t2.id));
        } else if (category.id == LOAD_TYPE_INSUFFICIENT) {
            MaterialServices materialServices = new MaterialServices();
            materialsList_ = materialServices.getLowAmountMaterials(kind);
        } else {
            materialsList_ = selectFromAllByCategory(category.id);
        }
        // A fresh copy is made so the sorted or filtered list from the service is not shared with
        // the helper.
        materialsList = new ArrayList<>();
        materialsList.addAll(materialsList_);
        ExtendedPreferences.set("PREF_MATERIAL_LIST_ORDER" + kind, "" + category.id);

        listViewHelper.setDataSource(materialsList);
        if (noResultTextView != null)
            noResultTextView.setVisibility(materialsList.size() == 0 ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
        showLoadingProgress(false);
        TrackUtils.onAction(this, "Load", "Cnt", (category == null ? "0" : category.id + "") + ":" + materialsList_.size());
    }

    /**
     * Filters the full list for one kind in memory by category id.
     */
    private List<MaterialSynchEntity> selectFromAllByCategory(int categoryId) {
        List<MaterialSynchEntity> result = new ArrayList<>();
        List<MaterialSynchEntity> materials = getAllMaterials();
        for (MaterialSynchEntity mse : materials) {
            if (mse.hasCategory(categoryId))
                result.add(mse);
        }
        return result;
    }

    private List<MaterialSynchEntity> getAllMaterials() {
        return new MaterialServices().getAllMaterials(kind);
    }

    /**
     * Sorts null entities and null names before all others; names compare with String.compareTo,
     * so the order is case-sensitive.
     */
    private static int compareByName(MaterialSynchEntity t1, MaterialSynchEntity t2) {
        String n1 = t1 == null ? null : t1.name;
        String n2 = t2 == null ? null : t2.name;
        if (n1 == null) return n2 == null ? 0 : -1;
        if (n2 == null) return 1;
        return n1.compareTo(n2);
    }

    @Override
    protected void onStop() {
        // Persists any drag order before the screen stops, since dragging alone does not save.
        savePositions();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaches the scroller and disposes the helper, then clears and nulls the lists so the
        // entities are not kept by this finished screen.
        if (fastScroller != null) fastScroller.detachRecyclerView();
        if (listViewHelper != null) listViewHelper.dispose();
        listViewHelper = null;
        if (listOfMatirialsToTask != null) {
            listOfMatirialsToTask.clear();
            listOfMatirialsToTask = null;
        }
        if (materialsList != null) {
            materialsList.clear();
            materialsList = null;
        }
        if (selectedMaterials != null) {
            selectedMaterials.clear();
            selectedMaterials = null;
        }
        selectedCategory = null;
        super.onDestroy();
    }

    /**
     * Writes back the row order, but only for the "all" view; only rows whose stored position
     * differs from their index are sent, e.g. a row at index 2 with position 5 becomes 2.
     */
    private void savePositions() {
        if (selectedCategory != null && selectedCategory.id == LOAD_TYPE_ALL) {
            List<MaterialSynchEntity> materials = listViewHelper.getDataSource();
            List<MaterialSynchEntity> updated = new ArrayList<>();
            for (int i = 0; i < materials.size(); i++) {
                MaterialSynchEntity mse = materials.get(i);
                if (mse.position != i) {
                    mse.position = i;
                    updated.add(mse);
                }
            }
            new MaterialServices().updatePosition(updated);
        }
    }

    @Override
    public void onAddActionButton() {
        // Switches to the "all" view before opening the editor so a new entry returns to the list
        // whose order it belongs to.
        loadData(new MaterialCategoryEntity(LOAD_TYPE_ALL, ""), false);
        showSelectedService(null);
    }

    /**
     * Caches a row's child views; onGetChildView stores it on the row under itemHolderTag.
     */
    static class ViewHolder {
        private TextView title;
        private TextView subTitle;
        private TextView costsSubTitle;
        public ImageView dragger;
        private ViewGroup itemLayout;
        public ViewGroup categoriesContainer;
        public ColorBadgeView colorBadge;
    }
}
