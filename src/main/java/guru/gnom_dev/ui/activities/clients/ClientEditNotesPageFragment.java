/*
 * Shows the notes linked to the current client in a list, filtered by a note category chosen from
 * a toolbar spinner. Selecting a category calls loadData, which records and persists the choice
 * and asks the view model to load notes; the results come back through notesObserver, which fills
 * the list helper. A toolbar search runs a raw-text note query on a background task and replaces
 * the list, and closing the search reloads the chosen category. The field selectedCategory is
 * shared by loadData, the observer, onActivityResult and initToolbar. Returning from the note
 * editor or the category list reloads the notes and rebuilds the spinner if the categories
 * changed.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.NoteServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.NoteDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NoteCategoryEntity;
import guru.gnom_dev.entities_pack.NoteSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.NoteEditActivity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.misc.ListSearchHelper;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.fragments.GnomFragment;
import guru.gnom_dev.ui.fragments.IPagedFragment;
import guru.gnom_dev.view_model.ClientEditNotesViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientEditNotesPageFragment extends GnomFragment implements IPagedFragment {
    /**
     * Request code for the note editor, passed to startActivityForResult and checked in
     * onActivityResult.
     */
    public static final int NOTE_EDIT_ACTIVITY = 2022;
    /**
     * Id of the "all notes" entry that getTitles puts first in the spinner; when it is selected,
     * the observer makes list items draggable.
     */
    private static final int LOAD_TYPE_ALL = -1;
    private static final int NOTE_CATEGORIES_ACTIVITY = 11;
    Toolbar fragmentToolbar;

    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.titleSpinnerLayout)
    LinearLayout titleSpinnerLayout;

    @BindView(R.id.titleSpinner)
    Spinner titleSpinner;

    @BindView(R.id.noResultTextView)
    TextView noResultTextView;

    /**
     * Starts at -1 so that the first spinner callback, even for position 0, passes the duplicate
     * check in onTitleSpinnerItemSelected.
     */
    private int titleSpinnerSelectedIndex = -1;
    /**
     * Current spinner contents: index 0 is the "all notes" entry and the note categories follow
     * it; addNewNoteClick indexes this list with titleSpinnerSelectedIndex.
     */
    private List<Object> titlesCategory;
    private ClientEditNotesViewModel viewModel;
    private ClientSynchEntity currentEntity;
    private DraggableRecyclerViewBasedActivityHelper<NoteSynchEntity> listViewHelper;
    private ListSearchHelper listSearchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ClientEditNotesViewModel.class);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host activity must be a ClientEditActivity, otherwise this cast throws.
        currentEntity = ((ClientEditActivity) getActivity()).getClient();

        // The observer is bound to the view lifecycle, so it stops receiving updates once the view
        // is gone.
        viewModel.getNotesData().observe(getViewLifecycleOwner(), notesObserver);
        return inflater.inflate(R.layout.fragment_client_edit_notes_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentToolbar = view.findViewById(R.id.includeToolBar);

        // The spinner must have its adapter before selectTitleById runs, because that method
        // searches the adapter.
        setTitleSpinner(titlesCategory = this.getTitles());
        // Must run before initMenu, which connects the search helper only when it already exists.
        initSearchHelper();
        initMenu();

        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(getActivity(), R.layout.item_note_list);
        listViewHelper.setUp((ViewGroup) view);

        listViewHelper.setInviteUserToAddFirstEntity(false);

        // Restores the last chosen category id; the default "-1" matches LOAD_TYPE_ALL, so a first
        // run shows all notes.
        String categoryId = "" + ExtendedPreferences.get("PREF_NOTES_LIST_ORDER", "-1");

        // The spinner's selection callback then reaches onTitleSpinnerItemSelected, which triggers
        // the first load.
        selectTitleById(categoryId);

        listViewHelper.setOnItemClickListener(this::onItemClick);

        listViewHelper.setDraggableItems(false);

        listViewHelper.setChildViewFactory(this::onGetChildView);
    }

    @Override
    public void onDestroyView() {
        viewModel.getNotesData().removeObserver(notesObserver);
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        TrackUtils.onActionSpecial(this, "onDestroyStarted");
        // Cancels a running search so its result is not delivered after the list helper is
        // disposed.
        terminateBackgroudLoadTasks();

        if (listSearchHelper != null) {
            listSearchHelper.dispose();
            listSearchHelper = null;
        }

        if (listViewHelper != null) {
            listViewHelper.dispose();
        }
        listViewHelper = null;
        selectedCategory = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the note editor and the category list can change what belongs in the list, so both
        // lead to a reload when they return RESULT_OK.
        if (requestCode == NOTE_EDIT_ACTIVITY || requestCode == NOTE_CATEGORIES_ACTIVITY) {
            if(selectedCategory == null)
                selectedCategory = new NoteCategoryEntity(LOAD_TYPE_ALL, "");

            if (resultCode == Activity.RESULT_OK)
                loadData(selectedCategory);
        }
        // Runs whatever the result code, so category edits still reach the spinner.
        checkTitles();
    }

    /**
     * Rebuilds the spinner only when the category list differs from the shown one, first by size
     * and then item by item with equals. For example, going from [all, A, B] to [all, A, B, C]
     * differs in size (3 vs 4), so the spinner is rebuilt.
     */
    private void checkTitles() {
        List<Object> titles = getTitles();
        if (titlesCategory.size() != titles.size()) {
            titlesCategory = titles;
            setTitleSpinner(titles);
            return;
        }
        for (int i = 0; i < titlesCategory.size(); i++) {
            if (!titlesCategory.get(i).equals(titles.get(i))) {
                titlesCategory = titles;
                setTitleSpinner(titles);
                return;
            }
        }
    }

    private void initMenu() {
        if (fragmentToolbar != null) {
            fragmentToolbar.inflateMenu(R.menu.activity_notes_list);
            fragmentToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_notes:
                            Intent listIntent = new Intent(getActivity(), PlainListActivity.class);
                            listIntent.putExtra("kind", PlainListActivity.KIND_NOTE_CATEGORIES);
                            getActivity().startActivityForResult(listIntent, NOTE_CATEGORIES_ACTIVITY);
                            return true;
                    }
                    return false;
                }
            });
        }
        // Hooks search into the toolbar menu, which must already be inflated above.
        if (listSearchHelper != null)
            listSearchHelper.init(fragmentToolbar.getMenu(), 0);
    }

    private void initSearchHelper() {
        listSearchHelper = new ListSearchHelper((GnomActionBarActivity) getActivity(), 3) {

            @Override
            public void onSearch(String query) {
                // Only the latest query's task is kept, so results from an older query cannot
                // overwrite newer ones.
                terminateBackgroudLoadTasks();
                getCompatibleClientsTask = new FetchCompatibleTask(query).execute();
            }

            @Override
            public void onSearchFieldShow(boolean show) {
                super.onSearchFieldShow(show);
                if (!show) {
                    TrackUtils.onAction(this, "menuClick", "id", "actionHideSearch");
                    // Closing the search field brings back the current category's notes in place
                    // of the search results.
                    loadData(selectedCategory);
                }
            }
        };
        listSearchHelper.setIsStartExternally(true);
    }

    /**
     * Runs fetchCompatibleData off the main thread and hands the result to onFetchedCompatibleData
     * on the main thread; it uses the text given to the constructor, not the execute parameters.
     */
    private class FetchCompatibleTask extends AsyncTask<String, Void, List<NoteSynchEntity>> {
        private final String text;

        public FetchCompatibleTask(String text) {
            this.text = text;
        }

        @Override
        protected List<NoteSynchEntity> doInBackground(String... params) {
            return fetchCompatibleData(text);
        }

        @Override
        protected void onPostExecute(List<NoteSynchEntity> data) {
            onFetchedCompatibleData(data);
        }
    }

    private AsyncTask<String, Void, List<NoteSynchEntity>> getCompatibleClientsTask;

    /**
     * With cancel(true) the worker thread may be interrupted, and a cancelled AsyncTask does not
     * call onPostExecute.
     */
    private void terminateBackgroudLoadTasks() {
        if (getCompatibleClientsTask != null) {
            getCompatibleClientsTask.cancel(true);
            getCompatibleClientsTask = null;
        }
    }

    /**
     * Hides the empty-state text, turns a null category into "all notes", then stores and persists
     * the choice before asking the view model to load. The notes arrive asynchronously through
     * notesObserver.
     */
    private void loadData(NoteCategoryEntity category) {
        if(noResultTextView != null)
            noResultTextView.setVisibility(View.GONE);

        if(category == null)
            category = new NoteCategoryEntity(LOAD_TYPE_ALL, "");

        selectedCategory = category;
        ExtendedPreferences.set("PREF_NOTES_LIST_ORDER", selectedCategory.id + "");
        viewModel.getEntities(selectedCategory, currentEntity);
    }

    /**
     * Cached on each row view under R.string.itemHolderTag so that reused rows skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        private TextView title;
        private TextView subTitle;
        private TextView dateTextView;
        public ViewGroup categoriesContainer;
    }

    /**
     * Reuses the cached holder when present and tags the row with its entity under
     * R.string.itemValueTag. The body is rendered as compact HTML and hidden when empty, and the
     * category chips are rebuilt on every bind.
     */
    private View onGetChildView(int listPosition, NoteSynchEntity entity, View convertView, boolean isDragged) {
        ViewHolder holder;
        if (!(convertView.getTag(R.string.itemHolderTag) instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.titleTextView);
            holder.subTitle = convertView.findViewById(R.id.subtitleTextView);
            holder.dateTextView = convertView.findViewById(R.id.dateTextView);

            holder.categoriesContainer = convertView.findViewById(R.id.categoriesContainerLayout);

            convertView.setTag(R.string.itemHolderTag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.itemHolderTag);
        }
        convertView.setTag(R.string.itemValueTag, entity);

        holder.title.setText(entity.title);
        holder.subTitle.setText(Html.fromHtml(entity.body == null ? "" : entity.body, Html.FROM_HTML_MODE_COMPACT));
        holder.subTitle.setVisibility(TextUtils.isEmpty(entity.body) ? View.GONE : View.VISIBLE);
        // The long literal 1000l makes this a long multiplication, so the product cannot overflow
        // int arithmetic.
        holder.dateTextView.setText(DateUtils.toRelatedToNowText(entity.created * 1000l) );

        GUIUtils.fillWithHorizontalRounds(entity.getCategories(), holder.categoriesContainer);

        return convertView;
    }

    /**
     * Puts an "all notes" entry with id LOAD_TYPE_ALL in front of the stored categories, so
     * spinner position = category index + 1.
     */
    private List<Object> getTitles() {
        List<NoteCategoryEntity> entities = NoteServices.getCategoryEntities();
        List<Object> data = new ArrayList<>(entities.size()+1);
        data.add(new NoteCategoryEntity(LOAD_TYPE_ALL, getString(R.string.all_notes)));
        data.addAll(entities);
        return data;
    }

    /**
     * Linear search for an item whose getId equals id. If no adapter is set or nothing matches
     * (for example, a category that was deleted), position 0, "all notes", is selected.
     */
    public void selectTitleById(String id) {
        int selection = 0;
        SpinnerAdapter adapter = titleSpinner.getAdapter();
        if (adapter != null)
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof IEntity && TextUtils.equals(((IEntity) item).getId(), id)) {
                    selection = i;
                    break;
                }
            }

        titleSpinner.setSelection(selection);
    }

    // add items into spinner dynamically
    private void setTitleSpinner(final List<Object> titles) {
        // When the view fields are not bound, nothing is set up.
        if (toolbarTitle == null)
            return;
        toolbarTitle.setVisibility(View.GONE);
        titleSpinnerLayout.setVisibility(View.VISIBLE);
        ArrayAdapter<Object> dataAdapter = new ArrayAdapter<Object>(getContext(), R.layout.toolbar_spinner_item, titles) {
        };
        dataAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

        titleSpinner.setAdapter(dataAdapter);
        // The listener captures this exact titles list, so each position maps into the list the
        // adapter was built from.
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selView, int position, long id) {
                onTitleSpinnerItemSelected(titles.get(position), position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Ignores repeat callbacks for the same position. It loads only when the view model has no
     * notes yet, has no selected category, or holds a different category id, so a recreated view
     * reuses the notes the view model already holds.
     */
    private void onTitleSpinnerItemSelected(Object titleEntity, int position) {
        if (titleSpinnerSelectedIndex == position)
            return;

        titleSpinnerSelectedIndex = position;

        TrackUtils.onAction(this, "TitleSpinnerSelect", "Pos", position + "");

        NoteCategoryEntity category = (NoteCategoryEntity) titleEntity;

        if(viewModel.getNotesData().getValue() == null || viewModel.getSelectedCategoryData() == null || viewModel.getSelectedCategoryData().id != category.id)
            loadData(category);
    }

    private void onItemClick(NoteSynchEntity item) {
        showSelectedNote(item);
    }

    private void showSelectedNote(NoteSynchEntity note) {
        Intent intent = new Intent(getActivity(), NoteEditActivity.class);
        intent.putExtra("entity", note);

        startActivityForResult(intent, NOTE_EDIT_ACTIVITY);
    }

    /**
     * Opens the editor with a new note tagged with the category at the current spinner position
     * and linked to this client. It relies on a spinner selection having set
     * titleSpinnerSelectedIndex.
     */
    public void addNewNoteClick() {
        Intent intent = new Intent(getActivity(), NoteEditActivity.class);
        NoteSynchEntity entity = new NoteSynchEntity();
        NoteCategoryEntity category = ((NoteCategoryEntity) titlesCategory.get(titleSpinnerSelectedIndex));
        List<NoteCategoryEntity> categories = new ArrayList<>();
        categories.add(category);
        entity.setCategories(categories);
        entity.addLinkedId(currentEntity.id, NoteServices.LINKED_TYPE_CLIENT);
        intent.putExtra("entity", entity);
        startActivityForResult(intent, NOTE_EDIT_ACTIVITY);
    }

    /**
     * Reloads the current category, but only once one has been chosen.
     */
    @Override
    public void initToolbar() {
        if(selectedCategory != null)
            loadData(selectedCategory);
    }

    /**
     * A null result (failed query) leaves the list unchanged, while null or empty results both
     * show the empty-state text.
     */
    private void onFetchedCompatibleData(List<NoteSynchEntity> data) {
        if (listViewHelper != null && data != null)
            listViewHelper.setDataSource(data);
        if(noResultTextView != null)
            noResultTextView.setVisibility(data == null || data.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty query returns an empty list without touching the database. A failed query is
     * reported to tracking and returns null. Results are capped at 200, and extraData is used only
     * for the tracking event.
     */
    private List<NoteSynchEntity> fetchCompatibleData(String text) {
        ArrayList<NoteSynchEntity> result = new ArrayList<>();

        if (TextUtils.isEmpty(text))
            return result;

        NoteDA dataAccess = NoteDA.getInstance();
        Map<String, String> extraData = new HashMap<>();
        extraData.put("Search", text);
        List<NoteSynchEntity> entities = null;
        try {
            String searchType;
            searchType = "text";
            extraData.put("type", searchType);
            entities = dataAccess.getNotesByRawText(text, 200);
        } catch (Exception e) {
            TrackUtils.onAction(this, "Fetch", e);
            return null;
        }
        TrackUtils.onActionSpecial(this, "fetchCompatibleDone", extraData);
        return entities;
    }

    private NoteCategoryEntity selectedCategory;
    /**
     * Falls back to the view model's category when none is stored locally. Dragging is enabled
     * only for "all notes", and the load is tracked as "id:count", for example "-1:5".
     */
    private final Observer<List<NoteSynchEntity>> notesObserver = list -> {
        if(selectedCategory == null)
            selectedCategory = viewModel.getSelectedCategoryData();
        listViewHelper.setDraggableItems(selectedCategory.id == LOAD_TYPE_ALL);
        listViewHelper.setDataSource(list);
        if (noResultTextView != null)
            noResultTextView.setVisibility(list == null || list.size() == 0 ? View.VISIBLE : View.GONE);

        TrackUtils.onAction(this, "Load", "Cnt", selectedCategory.id + ":" + (list == null ? 0 : list.size()));
    };

}
