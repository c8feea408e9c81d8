/*
 * Shows tutorial showcase heads as an expandable tree in a RecyclerView. The tree is held as one
 * flat list, where each row's _treeLevel gives its depth. The first load, and every expand or
 * collapse, goes through startLoadThread, which cancels any pending LoadDataTask and runs a new
 * one. The task edits dataSet in doInBackground, fetching children from ShowcaseDA through the
 * getValues factory, and onPostExecute hands a copy to CustomAdapter. Row clicks read back the
 * tags set during binding to decide whether to toggle the row and whether to start a lesson, which
 * launches the showcase and the row's target activity.
 */
package guru.gnom_dev.ui.activities.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.ShowcaseHeadEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.showview.ShowcaseBuilder;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.functions.Func1;

public class TutorialsHeadsFragment extends GnomFragment {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Depth-first flat view of the tree. The adapter shows a copy of it, taken on the UI thread
     * after each load, before notifyDataSetChanged.
     */
    List<ShowcaseHeadEntity> dataSet = new ArrayList<>();
    private AsyncTask<String, Void, List<ShowcaseHeadEntity>> loadDataTask;
    /**
     * Positions that are replayed through expandItem when the adapter is first created in
     * onPostExecute.
     */
    ArrayList<Integer> clickState = new ArrayList<>();
    /**
     * Positions of rows that are currently expanded: expandItem adds one and collapseItem removes
     * it.
     */
    ArrayList<Integer> clickStateSave = new ArrayList<>();

    @Override
    protected void onHandleArguments(Bundle bundle) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regular_tree, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView(savedInstanceState);
        loadTargetEntity("");
    }

    /**
     * Empties the tree and starts a task at position -1. With an empty id, the task refetches the
     * root level. With a non-empty id, the task does not refill the list.
     */
    public void loadTargetEntity(String id) {
        dataSet.clear();
        startLoadThread(-1, false, id);
    }

    /**
     * Row 0 is never toggled. The row's current _isExpanded picks the action: an expanded row
     * collapses and any other row expands.
     */
    public void onExpandClick(int position) {
        if (position != 0) {
            ShowcaseHeadEntity item = dataSet.get(position);
            startLoadThread(position, item._isExpanded, null);
        }
    }

    /**
     * When an existing layout manager is replaced, the first fully visible row is kept. On a fresh
     * view there is no manager yet, so the list starts at row 0.
     */
    private void initRecyclerView(Bundle savedInstanceState) {
        int scrollPos = 0;
        if (recyclerView.getLayoutManager() != null) {
            LinearLayoutManager oldLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            scrollPos = oldLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPos);
    }

    /**
     * Because of cancel(true), AsyncTask calls onCancelled instead of onPostExecute for the old
     * task, so only the newest load updates the adapter.
     */
    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    private void startLoadThread(int position, boolean collapse, String id) {
        terminateBackgroudLoadTasks();
        // Arguments travel as strings: the position, "1" to collapse or "0" to expand, and the id
        // with null turned into "". For example, expanding row 3 sends "3", "0", "".
        loadDataTask = new LoadDataTask(this::getValues).execute("" + position, collapse ? "1" : "0", id == null ? "" : id);
    }

    /**
     * Used as the task's Func1 factory. An empty parent id yields the root heads.
     */
    private List<ShowcaseHeadEntity> getValues(String parentId) {
        return ShowcaseDA.getInstance().getHeadList(parentId);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Removes every row whose id appears in the given list, matching by id rather than by object.
     * It walks backwards so that a removal never shifts rows not yet visited. A null list changes
     * nothing.
     */
    private void removeNodes(List<ShowcaseHeadEntity> listHeadEntities) {
        if (listHeadEntities == null) return;
        HashSet<String> savedIds = new HashSet<>();
        for (ShowcaseHeadEntity entity : listHeadEntities) {
            savedIds.add(entity.id);
        }
        for (int i = dataSet.size() - 1; i >= 0; i--) {
            ShowcaseHeadEntity item = dataSet.get(i);
            if (savedIds.contains(item.getId())) {
                dataSet.remove(i);
            }
        }
    }

    /**
     * Applies one tree edit to the shared dataSet off the UI thread, then refreshes the adapter on
     * the UI thread. Children are fetched through the injected factory.
     */
    private class LoadDataTask extends AsyncTask<String, Void, List<ShowcaseHeadEntity>> {
        int scrollToPosition = -1;
        private final Func1<String, List<ShowcaseHeadEntity>> factory;

        public LoadDataTask(Func1<String, List<ShowcaseHeadEntity>> factory) {
            this.factory = factory;
        }

        @Override
        protected List<ShowcaseHeadEntity> doInBackground(String... params) {
            try {
                // params[0] is a row index, or -1 for the root. params[1] is "1" to collapse.
                // params[2] is an entity id, or "".
                int position = Integer.parseInt(params[0]);
                final boolean collapse = "1".equals(params[1]);
                String entityId = params[2];
                // Only an empty id edits the tree. A non-empty id calls getHeadById and returns
                // dataSet unchanged.
                if (TextUtils.isEmpty(entityId)) {
                    if (collapse) {
                        collapseItem(position);
                    } else {
                        expandItem(position);
                    }
                    scrollToPosition = -1;
                } else {
                    ShowcaseDA.getInstance().getHeadById(entityId);
                    return dataSet;
                }
                return dataSet;
            } catch (Exception e) {
                ErrorServices.save(e);
                return null;
            }
        }

        /**
         * Linear search from start for the row whose id equals parent.id. Returns -1 when no row
         * matches.
         */
        private int getIndex(int start, ShowcaseHeadEntity parent) {
            for (int i = start; i < dataSet.size(); i++) {
                if (dataSet.get(i).getId().equals(parent.id)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Example: at position -1 the root heads are fetched with "", set to level 0, and inserted
         * at index 0 after dataSet is cleared. For row 4 at level 1, the children get level 2 and
         * are inserted from index 5.
         */
        private void expandItem(int position) {
            String id = position == -1 ? "" : dataSet.get(position).getId();
            List<ShowcaseHeadEntity> list = factory.call(id);
            int iniLevel = (position == -1) ? 0 : dataSet.get(position)._treeLevel + 1;
            // Heads with no content and no children are dropped. The loop walks backwards so that
            // removals keep the remaining indices valid.
            for (int i = list.size() - 1; i >= 0; i--) {
                ShowcaseHeadEntity entity = list.get(i);
                if (entity.hasContent() || entity.getChildrenCount() > 0) {
                    entity._treeLevel = iniLevel;
                } else {
                    list.remove(i);
                }

            }
            if (position > -1) {
                dataSet.get(position)._isExpanded = true;
                clickStateSave.add(position);
            } else {
                dataSet.clear();
            }
            dataSet.addAll(position + 1, list);
        }

        /**
         * Removes the rows after position that are deeper than it, stopping at the first row of
         * the same or a shallower level. Example: row 2 at level 0, rows 3–5 at levels 1–2 and row
         * 6 at level 0 leave rows 0–2 and the former row 6. The index stays put after each removal
         * because the list shifts up.
         */
        private void collapseItem(int position) {
            int iniLevel = dataSet.get(position)._treeLevel + 1;
            for (int i = position + 1; i < dataSet.size(); ) {
                ShowcaseHeadEntity entity = dataSet.get(i);
                if (entity._treeLevel >= iniLevel) {
                    dataSet.remove(i);
                } else {
                    break;
                }

            }
            dataSet.get(position)._isExpanded = false;
            for (int i = 0; i < clickStateSave.size(); i++) {
                if (position == clickStateSave.get(i)) {
                    clickStateSave.remove(i);
                }
            }
        }

        @Override
        protected void onPostExecute(List<ShowcaseHeadEntity> entities) {
            // recyclerView is null once the binding has been cleared, so a result that arrives
            // after the view is gone is dropped.
            if (recyclerView == null) return;
            CustomAdapter adapter = (CustomAdapter) recyclerView.getAdapter();
            // Only the first result creates the adapter, then replays the clickState expansions.
            // Errors during the replay are ignored.
            if (adapter == null) {
                adapter = new CustomAdapter(new ArrayList<>(dataSet));
                recyclerView.setAdapter(adapter);
                try {
                    if (clickState.size() > 0) {
                        for (int i = 0; i < clickState.size(); i++) {
                            expandItem(clickState.get(i));
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The adapter gets its own copy, so a later background edit of dataSet does not change
            // the list the adapter is showing.
            adapter.mDataSet = new ArrayList<>(dataSet);
            adapter.notifyDataSetChanged();
            if (scrollToPosition > -1) {
                recyclerView.scrollToPosition(scrollToPosition);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * An entity with content starts its showcase, finishes the host activity and opens the
     * entity's target screen. Otherwise a "coming soon" snack is shown and the missing tutorial id
     * is recorded.
     */
    private void onStartLesson(ShowcaseHeadEntity entity) {
        if (entity == null) return;
        TrackUtils.onAction("TryShowcase", entity.getId());
        if (entity.hasContent()) {
            ShowcaseBuilder.startShow(entity.getId());
            getActivity().finish();
            startTargetActivity(entity);
        } else {
            GUIUtils.makeSnack(getActivity(), getString(R.string.coming_soon));
            ErrorServices.save("TUTORIAL_NEED", entity.id);

        }

    }

    /**
     * The target command is a fully qualified activity class name, loaded by reflection. An empty
     * name or MainActivity starts nothing, and failures such as an unknown class are recorded.
     */
    private void startTargetActivity(ShowcaseHeadEntity entity) {
        try {
            String className = entity.getTargetCommand();
            if (!TextUtils.isEmpty(className) && !TextUtils.equals(className, MainActivity.class.getName())) {
                Intent intent = new Intent(getActivity(), Class.forName(className));
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }

    }

    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {
        private static final String TAG = "CustomAdapter";
        private List<ShowcaseHeadEntity> mDataSet;

        public CustomAdapter(List<ShowcaseHeadEntity> dataSet) {
            mDataSet = dataSet;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_tutorial_head, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            final ShowcaseHeadEntity entity = mDataSet.get(position);
            // counts[0] is the total number of showcases and counts[1] the number done. Both are
            // queried from the database on every bind.
            int[] counts = ShowcaseDA.getInstance().getShowcaseCounts(entity);
            int total = counts[0];
            int done = counts[1];

            // The nav button shows only for rows that have showcases and no target command.
            viewHolder.navButton.setVisibility((total > 0) && TextUtils.isEmpty(entity.getTargetCommand()) ? View.VISIBLE : View.INVISIBLE);
            viewHolder.expandButton.setVisibility(entity._isExpanded ? View.GONE : View.VISIBLE);
            viewHolder.collapseButton.setVisibility(!entity._isExpanded ? View.GONE : View.VISIBLE);
            // These tags carry data to onItemClick: the counts array, the entity and the adapter
            // position.
            viewHolder.countTextView.setTag(counts);
            boolean realComplete = false;
            viewHolder.countTextView.setText("");
            if (total > 0) {
                viewHolder.countTextView.setText(done + "/" + total);
                if (done == total) {
                    realComplete = true;
                }
            }
            viewHolder.itemLayout.setTag(entity);
            viewHolder.playImageView.setTag(entity);
            viewHolder.navButton.setTag(position);

            int treeLevel = entity._treeLevel;
            // Background colours alternate by tree level: even levels use the white panel colour
            // and odd levels the main background.
            viewHolder.viewHolder.setBackgroundColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), (treeLevel % 2 == 0) ? R.attr.background_white_panel : R.attr.background_main)));

            String shift = "";
            // Each level indents by five spaces, so level 2 gets ten.
            for (int s = 0; s < treeLevel; s++) {
                shift += "     ";
            }
            viewHolder.itemShiftTextView.setText("" + shift);
            // A row counts as complete either from its stored status or when every showcase is
            // done. For example, 3/3 is complete, while 0/0 is complete only through the status.
            boolean complete = entity.status == ShowcaseHeadEntity.STATUS_COMPLETE || realComplete;
            viewHolder.titleTextView.setText(entity.getTitle() + (complete ? "  ✔️" : ""));
            viewHolder.completeImageView.setVisibility(View.GONE);
            viewHolder.playImageView.setVisibility(TextUtils.isEmpty(entity.getTargetCommand()) ? View.INVISIBLE : View.VISIBLE);
        }

        public ShowcaseHeadEntity getItem(int position) {
            return mDataSet == null ? null : mDataSet.get(position);
        }

        @Override
        public int getItemCount() {
            return mDataSet == null ? 0 : mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View itemLayout;
            public FrameLayout navButton;
            public final TextView countTextView;
            public final ImageView expandButton;
            public final ImageView collapseButton;
            public final ImageView playImageView;
            public final ImageView completeImageView;
            public final TextView titleTextView;
            public final View viewHolder;
            public final TextView itemShiftTextView;

            public ViewHolder(View v) {
                super(v);
                // Define click listener for the ViewHolder's View
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                viewHolder = v;
                itemLayout = v.findViewById(R.id.itemLayout);
                itemShiftTextView = v.findViewById(R.id.itemShiftTextView);
                navButton = v.findViewById(R.id.navButton);
                countTextView = v.findViewById(R.id.countTextView);
                expandButton = v.findViewById(R.id.expandButton);
                collapseButton = v.findViewById(R.id.collapseButton);
                playImageView = v.findViewById(R.id.playImageView);
                completeImageView = v.findViewById(R.id.completeImageView);
                titleTextView = v.findViewById(R.id.titleTextView);

                itemLayout.setOnClickListener(this::onItemClick);

                playImageView.setOnClickListener((View playImageView) -> {
                    final ShowcaseHeadEntity entity = (ShowcaseHeadEntity) playImageView.getTag();
                    onStartLesson(entity);

                });
            }

            /**
             * Reads the state back from the tags on the row's views rather than from the adapter
             * list.
             */
            private void onItemClick(View itemView) {
                TextView countTextView = ((TextView) itemView.findViewById(R.id.countTextView));
                final TextView titleTextView = ((TextView) itemView.findViewById(R.id.titleTextView));
                View playButton = itemView.findViewById(R.id.playImageView);
                TrackUtils.onAction("TryShowcase", "Title", "t", titleTextView.getText().toString());
                int[] counts = (int[]) countTextView.getTag();
                // A row is toggled only when it has more than one showcase. A "1/1" row never
                // expands.
                if (counts[0] > 1) {
                    FrameLayout navView = itemView.findViewById(R.id.navButton);
                    int position = (int) navView.getTag();
                    onExpandClick(position);
                }
                // The play button is visible only when the entity has a target command, so only
                // those rows start a lesson on click.
                if (playButton.getVisibility() == View.VISIBLE) {
                    final ShowcaseHeadEntity entity = (ShowcaseHeadEntity) playButton.getTag();
                    onStartLesson(entity);
                }

            }


        }

    }
}
