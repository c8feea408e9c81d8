/*
 * Base screen for picking items from a list, where each chosen item carries a JSON object stored
 * under its id in currentValuesMap. The starting selection arrives in the "selectedJSON" extra and
 * is parsed by the subclass. getResultSelection writes it back to the same extra when saveData
 * returns RESULT_OK and when state is saved. loadData rebuilds allItems from getAllItems and
 * orders them with sort: selected items first, then unselected ones narrowed by search text and by
 * the category or load type picked in the title spinner. It then mirrors them into loadedItems,
 * which the adapter from getChooseListAdapter shows; that adapter is created on the first load.
 */
package guru.gnom_dev.ui.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.misc.ListSearchHelper;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GnomChooseListActivity<T, CAT> extends GnomActionBarOkActivity implements RecyclerTouchListener.ClickListener {

    /**
     * Request codes checked in onActivityResult: an add result reloads the list, an edit result
     * either reloads it or lets the subclass patch the edited item.
     */
    protected static final int ADD_ITEM_ACTIVITY = 11;
    protected static final int EDIT_ITEM_ACTIVITY = 12;
    /**
     * Negative values stand apart from real category ids; sort treats the id "-1" as no category
     * filter and other ids starting with "-" as a load type.
     */
    protected static final int LOAD_TYPE_ALL = -1;
    protected static final int LOAD_TYPE_ALPHABETICALY = -2;

    @BindView(R.id.mainScrollView)
    public RecyclerView mainScrollView;
    private RecyclerViewHelper recyclerViewHelper;
    /**
     * Current selection, item id to JSON entry whose "c" is the count: 0 means unselected and a
     * missing "c" counts as 1. The adapter edits this map in place.
     */
    public HashMap<String, JSONObject> currentValuesMap;
    /**
     * Id of the spinner entry last loaded, or null when loadData got no category, as after
     * toggling search or after an add or edit result.
     */
    private String selectedCategoryId;
    private int participantsCount = 1;
    private int itemsCount = 0;
    /**
     * Item count from the first loadData, -1 until then; later loads leave it unchanged.
     */
    protected int initialItemsCount = -1;
    /**
     * The same list instance is handed to the adapter, so it is refilled in place rather than
     * replaced. It is set to null in onDestroy, which makes later loadData calls return early.
     */
    private List<T> loadedItems = new ArrayList<>();
    /**
     * Null until the first loadData; getSelectedItems and the delayed empty-list check read it.
     */
    private List<T> allItems;
    private CAT lastUsedCategory;
    private ListSearchHelper listSearchHelper;
    /**
     * Spinner entries last set, compared with fresh getTitles results in checkTitles.
     */
    private List<Object> titles;
    private GnomChooseListAdapter mainListViewAdapter;

    private int bottomInset;
    public T editingItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_list);
        final Bundle bundle = getIntent().getExtras();
        // Missing extras give an empty string, which goes to the subclass parser like any other
        // value.
        final String selected = (bundle == null) ? "" : bundle.getString("selectedJSON", "");

        // Typing a query reloads with the last category, while showing or hiding the field reloads
        // with no category and no query.
        listSearchHelper = new ListSearchHelper(this, 1) {
            @Override
            public void onSearch(String query) {
                loadData(lastUsedCategory, query);
            }

            @Override
            public void onSearchFieldShow(boolean shown) {
                super.onSearchFieldShow(shown);
                loadData(null, null);
            }
        };
        currentValuesMap = getItemsMapFromString(selected);
        setTitleSpinner(titles = getTitles());
        // Restores the spinner entry that loadData saved under a key built from the class name,
        // defaulting to "-1".
        selectTitleById("" + ExtendedPreferences.get("ACTIVITY_LIST_ORDER" + this.getLocalClassName(), "-1"));
        ViewCompat.setNestedScrollingEnabled(mainScrollView, true);
        // Open the editor for a first item when the full list is empty
        new Handler().postDelayed(() -> {
            // After 500 ms the editor opens only with the "-1" entry, an already loaded empty
            // allItems and fewer than two child accounts; if allItems is still null, nothing
            // opens.
            if (TextUtils.equals(selectedCategoryId, "-1"))
               if (allItems != null && allItems.size() == 0 && ChildAccountEntity.getAll().size() < 2)
                   startEditItem(null);
        }, 500);
    }

    @Override
    protected void defineScreenInsets() {
        // The bottom inset is kept for subclasses through getBottomInset, and the main action
        // button is returned as the view to adjust.
        setupInsets(this, R.id.toolBarCover, 0, (insets) -> {
            setBottomInset(insets.bottom);
            return new View[]{findViewById(R.id.mainActionButton)};
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing the selection into the activity's own intent lets a recreated activity start
        // from the edited selection, because onCreate reads the same extra.
        String result = getResultSelection();
        getIntent().putExtra("selectedJSON", result);
    }

    /**
     * Parses the "selectedJSON" string into id-to-entry pairs; called once from onCreate.
     */
    protected abstract HashMap<String, JSONObject> getItemsMapFromString(String s);

    @Override
    public void saveData() {
        GUIUtils.hideKeyboard(mainScrollView);
        String result = getResultSelection();
        getIntent().putExtra("selectedJSON", result);
        setResult(RESULT_OK, getIntent());
        finish();

    }

    /**
     * Builds the string put into "selectedJSON" both on save and on state saving.
     */
    protected abstract String getResultSelection();

    /**
     * Spinner entries; each is passed to loadData cast to CAT, and its IEntity id becomes the
     * category id.
     */
    protected abstract List<Object> getTitles();

    @Override
    protected void onDestroy() {
        GUIUtils.removeAllListeners(mainScrollView);
        if (mainListViewAdapter != null)
            mainListViewAdapter.dispose();
        mainListViewAdapter = null;
        if (listSearchHelper != null) {
            listSearchHelper.dispose();
            listSearchHelper = null;
        }
        if (currentValuesMap != null) {
            currentValuesMap.clear();
            currentValuesMap = null;
        }

        mainScrollView = null;
        loadedItems.clear();
        loadedItems = null;
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_with_search, menu);
        if (ChildAccountEntity.getCurrent().isAdmin())
            getMenuInflater().inflate(R.menu.activity_with_add, menu);

        // Must run after the search menu is inflated, since it attaches to that menu.
        listSearchHelper.init(menu, 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Blocked clicks and items other than action_new go to the base class; "new" clears
        // editingItem before starting the editor.
        if (!canProcessMenuClick()) return super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id != R.id.action_new) return super.onOptionsItemSelected(item);
        editingItem = null;
        startEditItem(null);
        return true;
    }

    @Override
    protected void onTitleSpinnerItemSelected(Object data, int index) {
        // A spinner choice always reloads with no search query.
        loadData((CAT) data, null);
    }

    /**
     * Items are matched by IEntity id against the map. sort never filters selected items out, so
     * every selected item that getAllItems returned is included. Requires a prior loadData, since
     * allItems is null before it.
     */
    public HashMap<T, JSONObject> getSelectedItems() {
        HashMap<T, JSONObject> result = new HashMap<>();

        for (T item : allItems) {
            JSONObject jObj = currentValuesMap.get(((IEntity) item).getId());
            if (jObj != null)
                result.put(item, jObj);
        }
        return result;
    }

    protected void loadData(CAT cat, String filter) {
        if (loadedItems == null) return;
        lastUsedCategory = cat;
        // The category object must implement IEntity.
        this.selectedCategoryId = cat == null ? null : ((IEntity) cat).getId();
        // allItems gets a new list on every load, while loadedItems keeps its identity for the
        // adapter.
        allItems = new ArrayList<>();
        allItems.addAll(getAllItems());
        sort(allItems, filter);
        itemsCount = allItems.size();
        if (initialItemsCount == -1) initialItemsCount = itemsCount;
        loadedItems.clear();
        loadedItems.addAll(allItems);
        // Adapter and touch handling are built once, around loadedItems, on the first load.
        if (mainScrollView.getAdapter() == null) {
            mainListViewAdapter = getChooseListAdapter(loadedItems);
            mainScrollView.setAdapter(mainListViewAdapter);
            recyclerViewHelper = new RecyclerViewHelper(this, mainScrollView, mainListViewAdapter);
            recyclerViewHelper.setTouchListener(this);
        }
        runOnUiThread(() -> mainListViewAdapter.notifyDataSetChanged());
        // Passes selectedCategoryId as is, null when called without a category, so the next
        // onCreate restores this entry.
        ExtendedPreferences.set("ACTIVITY_LIST_ORDER" + getLocalClassName(), selectedCategoryId);
        TrackUtils.onActionSpecial(this, "LoadSize", "cnt", "" + loadedItems.size());
    }

    protected abstract List<T> getAllItems();

    private List<T> filterByCategory(ArrayList<T> list, String catId) {
        // Walks from the end so removing an element does not shift indices still to be visited.
        for (int n = list.size() - 1; n >= 0; n--) {
            if (!checkItemCategory(list.get(n), catId)) list.remove(n);
        }
        return list;
    }

    protected abstract boolean checkItemCategory(T item, String catId);

    /**
     * Reorders items in place. Example: items A, B and C, only B in the map with c 2, filter "a"
     * matching only A, and category "-1". B goes to selected, and A and C to unselected. The
     * filter keeps A, giving [B, A].
     */
    private void sort(List<T> items, String filter) {
        ArrayList<T> selected = new ArrayList<>(items.size());
        ArrayList<T> unselected = new ArrayList<>(items.size());
        // With an empty selection every item counts as unselected.
        if (currentValuesMap.size() == 0) unselected.addAll(items);
        else
            try {
                for (T item : items) {
                    String id = ((IEntity) item).getId();
                    JSONObject map = currentValuesMap.get(id);
                    // Items without an entry get a throwaway entry with c 0 that is not added to
                    // the map, so they land in unselected.
                    if (map == null) {
                        map = new JSONObject();
                        map.put("id", id);
                        map.put("c", 0);
                    }
                    double cnt = map.optDouble("c", 1d);
                    if (cnt == 0) unselected.add(item);
                    else selected.add(item);
                }
            } catch (JSONException e) {
            }
        // items is cleared only after partitioning, since the loop above reads it.
        items.clear();
        items.addAll(selected);
        ArrayList<T> secondList = new ArrayList<>();
        if (!TextUtils.isEmpty(filter)) {
            // The query is lowercased before isItemMatchToFilter sees it; selected items skip the
            // filter.
            filter = filter.toLowerCase();
            for (T item : unselected) {
                if (isItemMatchToFilter(item, filter))
                    secondList.add(item);
            }
            unselected = secondList;
        }
        // A null id or "-1" leaves unselected items as they are. Other ids starting with "-" go to
        // sortByLoadType, and the rest are filtered with checkItemCategory.
        if (selectedCategoryId != null) {
            if (!"-1".equals(selectedCategoryId)) {
                if (selectedCategoryId.startsWith("-"))
                    sortByLoadType(unselected, selectedCategoryId);
                else filterByCategory(unselected, selectedCategoryId);
            }
        }
        items.addAll(unselected);
    }

    protected abstract boolean isItemMatchToFilter(T item, String filter);

    protected abstract void sortByLoadType(List<T> items, String loadType);


    /**
     * Appends to loadedItems only, leaving allItems and itemsCount unchanged; a null item is
     * ignored.
     */
    protected void addNewItem(T item) {
        if (item == null) return;
        loadedItems.add(item);
        mainListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the edit result for the given item id; returning true triggers a redraw of the list.
     */
    abstract protected boolean processEditedItem(String id);

    protected abstract GnomChooseListAdapter getChooseListAdapter(List<T> items);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // An edit result with no "itemId" reloads everything; otherwise processEditedItem
            // patches the item. editingItem is cleared after any successful edit result, and
            // titles are rechecked after every result. Exceptions are logged, and the base class
            // is still called.
            if (requestCode == ADD_ITEM_ACTIVITY && resultCode == RESULT_OK) {
                if (data != null) loadData(null, null);
            } else if (requestCode == EDIT_ITEM_ACTIVITY && resultCode == RESULT_OK) {
                if (data != null) {
                    String newName = data.getStringExtra("itemId");
                    if (newName == null && editingItem != null) {
                        loadData(null, null);
                    } else if (editingItem != null && processEditedItem(newName)) {
                        mainListViewAdapter.notifyDataSetChanged();
                    }
                }
                editingItem = null;
            }
            checkTitles();
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets the spinner only when the count or any entry differs by equals, so an unchanged list
     * keeps the current spinner state.
     */
    private void checkTitles() {
        List<Object> newTitles = getTitles();
        boolean isListsDifferent = titles.size() != newTitles.size();
        if (isListsDifferent) {
            titles = newTitles;
            setTitleSpinner(titles);
            return;
        }
        for (int n = 0; n < titles.size(); n++) {
            if (!titles.get(n).equals(newTitles.get(n))) {
                titles = newTitles;
                setTitleSpinner(titles);
                return;
            }
        }
    }


    protected abstract T getDummyItem();

    public int getItemsCount() {
        return itemsCount;
    }

    /**
     * Taps are ignored; a long press starts editing.
     */
    @Override
    public void onClick(View view, int position, MotionEvent e) {
    }

    /**
     * Records the item being edited, null for a new one; onActivityResult handles an edit result
     * only while this is set.
     */
    public void startEditItem(T item) {
        editingItem = item;
    }

    @Override
    public void onLongClick(View view, int position) {
        // position indexes loadedItems, the list the adapter shows.
        if (loadedItems != null)
            startEditItem(loadedItems.get(position));
    }

    public void setParticipantsCount(int participantsCount) {
        this.participantsCount = participantsCount;
    }

    public int getParticipantsCount() {
        return participantsCount;
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    protected int getBottomInset() {
        return bottomInset;
    }
}
