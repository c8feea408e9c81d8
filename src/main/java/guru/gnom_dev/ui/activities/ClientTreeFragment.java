/*
 * Shows clients as an indented tree in a RecyclerView. dataSet is a flat list of rows in display
 * order, and each row's _treeLevel gives its depth under its lead client. Every load goes through
 * startLoadThread, which cancels any running LoadDataTask and starts a new one on a copy of
 * dataSet. The task expands or collapses one row, or builds the path down to a target client, and
 * onPostExecute puts the result back into dataSet and refreshes the one adapter. Row buttons
 * expand, select, open a client for editing or pick children, and onActivityResult saves new lead
 * links and reloads the affected parts of the tree through reloadNode.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.functions.Func3;

public class ClientTreeFragment extends GnomFragment {

    /**
     * Request codes that onActivityResult uses to tell the edit screen's result from the search
     * screen's result.
     */
    private static final int OPEN_CLIENT = 12;
    private static final int FIND_CLIENT = 13;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Rows currently shown, in display order, each carrying its own _treeLevel; the adapter holds
     * this same list, so it is only ever changed in place.
     */
    List<ClientSynchEntity> dataSet = new ArrayList<>();
    /**
     * Id of the client to reveal and mark as selected; an empty string means no target, and an
     * expand or collapse load passes none.
     */
    private String targetEntityId;
    /**
     * At most one load runs at a time, because startLoadThread cancels this task before it starts
     * a new one.
     */
    private AsyncTask<String, Void, List<ClientSynchEntity>> loadDataTask;
    /**
     * Category filter, kept so that later expand clicks and row binding use the same filter as the
     * last full load.
     */
    private String categoriesOn;
    private String categoriesOff;
    private int insetBottom;
    /**
     * Row whose edit screen was opened; the returned client is compared with it by id and lead id.
     */
    private ClientSynchEntity clientToOpen;
    /**
     * Row that shows the add and view buttons; compared by reference when binding.
     */
    private ClientSynchEntity selectedEntity;
    /**
     * Row chosen as the parent in onAddChild; the search result and checkAndSave link clients to
     * its id.
     */
    private ClientSynchEntity entityAddChildTo;

    @Override
    protected void onHandleArguments(Bundle arguments) {
        // With no arguments or no client, targetEntityId becomes an empty string, which makes the
        // first load show only the top level.
        ClientSynchEntity client = arguments == null ? null : (ClientSynchEntity) arguments.get("client");
        targetEntityId = client == null ? "" : client.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle viewsState) {
        return inflater.inflate(R.layout.fragment_client_tree, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle viewsState) {
        super.onViewCreated(view, viewsState);
        progressBar.setVisibility(View.VISIBLE);
        initRecyclerView(viewsState);
        // Starts from an empty list with no category filter; the target, if any, is expanded down
        // to and selected when the task finishes.
        loadTargetEntity(targetEntityId, null, null);
    }

    public void loadTargetEntity(String targetEntityId, String categoriesOn, String categoriesOff) {
        // The task copies dataSet when it is built, so clearing first makes it take the full-load
        // path from an empty list.
        dataSet.clear();
        this.categoriesOn = categoriesOn;
        this.categoriesOff = categoriesOff;
        startLoadThread(-1, false, targetEntityId, categoriesOn, categoriesOff);
    }

    public void onExpandClick(int pos) {
        // Passes the row's current expanded flag as the collapse flag, so a click on an expanded
        // row collapses it and a click on a collapsed row expands it.
        startLoadThread(pos, dataSet.get(pos)._isExpanded, null, categoriesOn, categoriesOff);
    }

    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

        private static final String TAG = "CustomAdapter";
        private List<ClientSynchEntity> mDataSet;

        public CustomAdapter(List<ClientSynchEntity> dataSet) {
            mDataSet = dataSet;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_client_tree, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            // Get element from your data set at this position and replace the contents of the view
            // with that element
            ClientSynchEntity client = mDataSet.get(position);

            long ticks = client.getLastMeeting();
            // Only meeting times above DateUtils.getMaxNonScheduledTicks get a date, and the date
            // view is hidden otherwise.
            String shortDate = ticks > DateUtils.getMaxNonScheduledTicks() ? DateUtils.toVeryShortDateString(ticks) : "";
            viewHolder.dateTv.setVisibility("".equals(shortDate) ? View.GONE : View.VISIBLE);
            viewHolder.dateTv.setText(shortDate);
            boolean isFuture = ticks > System.currentTimeMillis();
            // Future meetings use the theme color; past ones use the warning color.
            viewHolder.dateTv.setTextColor(ContextCompat.getColor(getContext(), isFuture ? R.color.apptheme_color : R.color.warning));
            viewHolder.nameTv.setText(client.getName(getContext()));
            viewHolder.nameTv.setTextColor(ContextCompat.getColor(getContext(), !client._selected ?
                    GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new) : R.color.apptheme_color));
            viewHolder.phoneTv.setText(client.getPhone());
            int count = client.getAllChildrenCount(categoriesOn, categoriesOff);
            // Rows that don't match the category filter stay in the tree, so that their children
            // can still be reached, but are dimmed by a cover.
            viewHolder.opaqueCover.setVisibility(client.isFitToCategoryFilter(categoriesOn, categoriesOff) ? View.GONE :
                    View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space of the nav button on rows without
            // children, so the rows stay aligned.
            viewHolder.navButton.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            viewHolder.expandButton.setVisibility(client._isExpanded ? View.GONE : View.VISIBLE);
            viewHolder.collapseButton.setVisibility(client._isExpanded ? View.VISIBLE : View.GONE);
            viewHolder.countTextView.setVisibility(client._isExpanded ? View.GONE : View.VISIBLE);
            // The nav button's click handler reads this tag to decide whether there is anything to
            // expand.
            viewHolder.countTextView.setTag(count);

            if (count > 0)
                viewHolder.countTextView.setText("" + count);
            // Only the last row gets the bottom inset, so the final item can scroll clear of
            // whatever overlaps the list's bottom edge.
            viewHolder.itemLayout.setPadding(0, 0, 0, position == getItemCount() - 1 ? insetBottom : 0);
            viewHolder.itemLayout.setTag(client);
            // Buttons carry the row position, and the row and view button carry the entity, so the
            // listeners set once in ViewHolder act on whatever row is bound now.
            viewHolder.navButton.setTag(position);
            viewHolder.addButton.setTag(position);
            viewHolder.addButton.setVisibility(client == selectedEntity ? View.VISIBLE : View.GONE);
            viewHolder.viewButton.setTag(client);
            viewHolder.viewButton.setVisibility(client == selectedEntity ? View.VISIBLE : View.GONE);
            viewHolder.nameTv.setTag(position);
            viewHolder.nameTv.setText(client.name);
            int level = client._treeLevel;
            // Background alternates with tree depth, so that levels 0, 2 and 4 share one color and
            // levels 1 and 3 share the other.
            viewHolder.viewHolder.setBackgroundColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), level % 2 == 0 ? R.attr.background_white_panel : R.attr.fore_color_descr_def)));
            String spaces = "";
            // Indentation is five spaces per level; a row at level 2, for example, is shifted by
            // ten spaces.
            for (int i = 0; i < level; i++)
                spaces += "     ";
            viewHolder.itemShiftTextView.setText("" + spaces);
            List<ClientCategory> catList = client.getCategories();
            viewHolder.categoriesContainerLayout.setVisibility(catList.size() > 0 ? View.VISIBLE : View.GONE);
            GUIUtils.fillWithHorizontalRounds(catList, viewHolder.categoriesContainerLayout);
        }

        public ClientSynchEntity getItem(int position) {
            return mDataSet == null ? null : mDataSet.get(position);
        }

        @Override
        public int getItemCount() {
            return mDataSet == null ? 0 : mDataSet.size();
        }

        /**
         * Provide a reference to the type of views that you are using (custom ViewHolder)
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View viewHolder;
            public final TextView dateTv;
            public final TextView nameTv;
            public final TextView phoneTv;
            public final View itemLayout;
            public final ImageView expandButton;
            public final ImageView collapseButton;
            public final TextView countTextView;
            public final TextView itemShiftTextView;
            public final FrameLayout opaqueCover;
            public final LinearLayout categoriesContainerLayout;
            public FrameLayout navButton;
            public View addButton;
            public View viewButton;

            public ViewHolder(View view) {
                super(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                viewHolder = view;
                opaqueCover = (FrameLayout) view.findViewById(R.id.opaqueCover);
                itemLayout = view.findViewById(R.id.itemLayout);
                categoriesContainerLayout = (LinearLayout) view.findViewById(R.id.categoriesContainerLayout);
                expandButton = (ImageView) view.findViewById(R.id.expandButton);
                collapseButton = (ImageView) view.findViewById(R.id.collapseButton);
                countTextView = (TextView) view.findViewById(R.id.countTextView);
                itemShiftTextView = (TextView) view.findViewById(R.id.itemShiftTextView);
                dateTv = (TextView) view.findViewById(R.id.dateTextView);
                nameTv = (TextView) view.findViewById(R.id.titleTextView);
                phoneTv = (TextView) view.findViewById(R.id.subtitleTextView);
                ChildAccountEntity account = ChildAccountEntity.getCurrent();
                // Phone numbers are hidden for every row when the current account's isMarketolog
                // is true.
                phoneTv.setVisibility(account.isMarketolog() ? View.GONE : View.VISIBLE);
                navButton = (FrameLayout) view.findViewById(R.id.navButton);
                addButton = view.findViewById(R.id.addButton);
                viewButton = view.findViewById(R.id.viewButton);
                navButton.setOnClickListener(v -> {
                    if (!PaymentLogic.canUseBusiness(getActivity()))
                        return;
                    // The count view is looked up under the nav button itself, so this relies on
                    // that view sitting inside it in the layout.
                    int count = (int) ((TextView) v.findViewById(R.id.countTextView)).getTag();
                    if (count > 0) {
                        int pos = (int) v.getTag();
                        onExpandClick(pos);
                    }
                });
                addButton.setOnClickListener(v -> {
                    int pos = (int) v.getTag();
                    ClientTreeFragment.this.onAddChild(pos);
                });
                itemLayout.setOnClickListener(v -> {
                    // Selecting a row only moves the add and view buttons to it; a full refresh is
                    // needed because the previously selected row must hide them again.
                    selectedEntity = (ClientSynchEntity) v.getTag();
                    recyclerView.getAdapter().notifyDataSetChanged();
                });

                viewButton.setOnClickListener(v -> {
                    if (!PaymentLogic.canUseBusiness(getActivity()))
                        return;
                    clientToOpen = (ClientSynchEntity) v.getTag();
                    // The editor gets a freshly loaded copy by id, while clientToOpen keeps the
                    // tree row, whose lead id is compared when the result comes back.
                    ClientSynchEntity client = ClientServices.getClientById(clientToOpen.id);
                    Intent intent = new Intent(getActivity(), ClientEditActivity.class);
                    intent.putExtra("client", client);
                    intent.putExtra("invokedBy", "clientTree");
                    startActivityForResult(intent, OPEN_CLIENT);
                });
            }

        }
    }

    private void initRecyclerView(Bundle viewsState) {
        int firstVisible = 0;
        // Keeps the first fully visible row when a layout manager already exists; on the first
        // call the list starts at row 0.
        if (recyclerView.getLayoutManager() != null)
            firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(firstVisible);
    }

    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    private void startLoadThread(int position, boolean collapse, String targetEntityId, String categoriesOn, String categoriesOff) {
        terminateBackgroudLoadTasks();

        // Full loads and filtered loads show the progress bar; a plain expand or collapse runs
        // without it.
        if (position < 0 || !TextUtils.isEmpty(categoriesOn) || !TextUtils.isEmpty(categoriesOff))
            progressBar.setVisibility(View.VISIBLE);
        // AsyncTask parameters are strings, so the position and collapse flag are encoded as text
        // and a null target becomes an empty string; doInBackground decodes them in the same
        // order.
        loadDataTask = new LoadDataTask(this::getValues).execute(position + "", collapse ? "1" : "0", targetEntityId == null ? "" : targetEntityId,
                categoriesOn, categoriesOff);
    }

    private List<ClientSynchEntity> getValues(String parentId, String categoriesOn, String categoriesOff) {
        // Used as the task's factory; expandItem passes an empty id when it loads the top level.
        return new ClientServices().getClientsByParentId(parentId, categoriesOn, categoriesOff);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == OPEN_CLIENT && resultCode == Activity.RESULT_OK) {
                Bundle res = data.getExtras();
                ClientSynchEntity clientSynchEntity = (ClientSynchEntity) res.get("client");
                List<ClientSynchEntity> changedNodes = new ArrayList<>();
                changedNodes.add(clientSynchEntity);
                if (this.clientToOpen != null) {
                    // Only a result for the same client as the opened row changes the tree;
                    // otherwise the rows are just refreshed.
                    if (clientSynchEntity != null && clientToOpen.id.equals(clientSynchEntity.id)) {
                        if (TextUtils.equals(clientToOpen.leadClientId, clientSynchEntity.leadClientId)) {
                            // Same lead, so the edited client stays in place and keeps its depth
                            // in the tree.
                            clientSynchEntity._treeLevel = clientToOpen._treeLevel;
                            dataSet.set(dataSet.indexOf(clientToOpen), clientSynchEntity);
                        } else {
                            // client node parent has been changed. recalculate corresponding trees
                            if (!TextUtils.isEmpty(clientToOpen.leadClientId))
                                reloadNode(getParentClient(clientToOpen), changedNodes, false, false);
                            // The edited client is in changedNodes, so each reloadNode first
                            // removes its row wherever it appears before reloading the parent.
                            if (!TextUtils.isEmpty(clientSynchEntity.leadClientId))
                                reloadNode(getParentClient(clientSynchEntity), changedNodes, false, false);
                            // Each reloadNode starts a new load, which cancels any load still
                            // running; the last call here selects the edited client through
                            // targetEntityId.
                            targetEntityId = clientSynchEntity.id;
                            reloadNode(entityAddChildTo, changedNodes, true, false);
                        }
                        // Copies the depth of the first row with the same id onto the returned
                        // client and replaces that row, so the shown data is the edited version.
                        for (int i = 0; i < dataSet.size(); i++) {
                            if (dataSet.get(i).id.equals(clientSynchEntity.id)) {
                                clientSynchEntity._treeLevel = dataSet.get(i)._treeLevel;
                                dataSet.set(i, clientSynchEntity);
                                break;
                            }
                        }
                    }
                }
                if (recyclerView != null && recyclerView.getAdapter() !=null)
                    recyclerView.getAdapter().notifyDataSetChanged();
            } else if (requestCode == FIND_CLIENT && resultCode == Activity.RESULT_OK && entityAddChildTo != null) {
                Bundle extras = data.getExtras();
                Parcelable[] selectedClients = (Parcelable[]) extras.get("clients");
                if (selectedClients == null)
                    return;
                List<ClientSynchEntity> changedNodes = new ArrayList<>();
                for (Parcelable selectedClient : selectedClients) {
                    ClientSynchEntity client = (ClientSynchEntity) selectedClient;
                    // A client can't be made a child of itself, so the parent is dropped from the
                    // picked list.
                    if (entityAddChildTo != null && entityAddChildTo.id != null && entityAddChildTo.id.equals(client.id))
                        continue;
                    if (ClientEditCommonPageFragment.validateParent(getContext(), client, entityAddChildTo))
                        changedNodes.add(client);
                }
                if (changedNodes.size() > 0) {
                    checkAndSave(changedNodes);
                    // Reloads the parent expanded and asks the load to select targetEntityId;
                    // clients that already had a lead are handled by the dialog in checkAndSave.
                    reloadNode(entityAddChildTo, null, true, true);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Splits the picked clients in two. Those with no lead are linked to entityAddChildTo and
     * saved at once, and those that already have a lead are listed in a confirmation dialog first.
     * For example, with A (no lead) and B (lead L), A is saved now and the dialog lists "B -> "
     * followed by L's name.
     */
    private void checkAndSave(List<ClientSynchEntity> newClients) {
        List<ClientSynchEntity> removeLeadClients = new ArrayList<>();
        List<ClientSynchEntity> htWithNewClient = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (ClientSynchEntity removeLeadClient : newClients) {
            if (TextUtils.isEmpty(removeLeadClient.leadClientId)) {
                removeLeadClient.leadClientId = entityAddChildTo.id;
                removeLeadClients.add(removeLeadClient);
            } else {
                htWithNewClient.add(removeLeadClient);
                ClientSynchEntity leadClient = ClientsDA.getInstance().getClientById(removeLeadClient.leadClientId);
                if (message.length() > 0)
                    message.append("\n");
                message.append(removeLeadClient.name);
                if (leadClient != null)
                    message.append(" -> ").append(leadClient.getName(getContext()));
            }
        }
        // Saves only the clients that had no lead; those listed in the dialog are saved only if
        // the user confirms.
        new ClientServices().insertOrUpdate(removeLeadClients);

        if (htWithNewClient.size() > 0) {
            new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.cancel, 0, R.string.change},
                    String.format(getString(R.string.clients_already_has_lead), message.toString()), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object dialog) {
                            List<ClientSynchEntity> removeWithLeadClients = new ArrayList<>();
                            for (ClientSynchEntity htWithNew : htWithNewClient) {
                                // The user confirmed, so every listed client is moved under
                                // entityAddChildTo, saved, and the parent's subtree is reloaded
                                // with those rows removed first.
                                htWithNew.leadClientId = entityAddChildTo.id;
                                removeWithLeadClients.add(htWithNew);
                            }
                            new ClientServices().insertOrUpdate(removeWithLeadClients);
                            reloadNode(entityAddChildTo, newClients, true, false);
                        }
                    }, false);
        }

    }

    private ClientSynchEntity getParentClient(ClientSynchEntity clientSynchEntity) {
        return new ClientServices().getClientById(clientSynchEntity.leadClientId);
    }

    private class LoadDataTask extends AsyncTask<String, Void, List<ClientSynchEntity>> {
        /**
         * Returns the children of a parent id under the category filters; ClientTreeFragment
         * passes its getValues.
         */
        private final Func3<String, String, String, List<ClientSynchEntity>> factory;
        // The task works on its own copy of the rows, taken on the UI thread, and onPostExecute
        // puts the result into the list that the adapter shows.
        private final List<ClientSynchEntity> dataSet = new ArrayList<>(ClientTreeFragment.this.dataSet);
        /**
         * Position to scroll to after loading; -1 means keep the current scroll.
         */
        int scrollToPosition = -1;

        public LoadDataTask(Func3<String, String, String, List<ClientSynchEntity>> factory) {
            this.factory = factory;
        }

        @Override
        protected List<ClientSynchEntity> doInBackground(String... params) {
            try {
                int pos = Integer.parseInt(params[0]);
                boolean collapse = "1".equals(params[1]);
                String targetEntityId = params[2];
                String categoriesOn = params[3];
                String categoriesOff = params[4];

                // An empty target means a single expand or collapse at pos; otherwise the task
                // rebuilds the path to the target, but only when the copy is empty.
                if (TextUtils.isEmpty(targetEntityId)) {
                    if (collapse)
                        collapseItem(pos);
                    else expandItem(pos, categoriesOn, categoriesOff);
                    scrollToPosition = -1;
                } else {
                    ClientServices clientServices = new ClientServices();
                    ClientSynchEntity targetEntity = ClientServices.getClientById(targetEntityId);
                    List<ClientSynchEntity> pathToParent = clientServices.getLeadChain(targetEntity);
                    if (dataSet.size() == 0 && targetEntity != null) {
                        // Loads the top level, then expands each client in pathToParent from its
                        // last element to its first. Each search starts just after the previous
                        // match, so a node is looked for only below its parent, and the walk stops
                        // at the first node that isn't found.
                        expandItem(-1, categoriesOn, categoriesOff);
                        int index = -1;
                        for (int i = pathToParent.size() - 1; i >= 0; i--) {
                            ClientSynchEntity toExpand = pathToParent.get(i);
                            index = getIndex(index + 1, toExpand);
                            if (index < 0)
                                break;
                            expandItem(index, categoriesOn, categoriesOff);
                        }
                        // The target is looked for below the last expanded node, marked as
                        // selected, and its index becomes the scroll position, or -1 if it wasn't
                        // found.
                        int targetIndex = getIndex(index + 1, targetEntity);
                        if (targetIndex >= 0)
                            dataSet.get(targetIndex)._selected = true;
                        scrollToPosition = targetIndex;
                    }
                }
                return dataSet;
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            // On failure the result is null, and onPostExecute then keeps the list it already
            // shows.
            return null;
        }

        /**
         * Linear search by id from the given index; returns -1 when nothing from there to the end
         * matches.
         */
        private int getIndex(int index, ClientSynchEntity toExpand) {
            for (int i = index; i < dataSet.size(); i++) {
                if (dataSet.get(i).getId().equals(toExpand.id))
                    return i;
            }
            return -1;
        }

        /**
         * Inserts the children right after row pos, one level deeper. For example, row 3 at level
         * 1 with two children gets rows 4 and 5 at level 2. With pos -1 the copy is cleared and
         * replaced by the top level at level 0.
         */
        private void expandItem(int pos, String categoriesOn, String categoriesOff) {
            String id = pos == -1 ? "" : dataSet.get(pos).getId();
            List<ClientSynchEntity> list = factory.call(id, categoriesOn, categoriesOff);
            int level = pos == -1 ? 0 : dataSet.get(pos)._treeLevel + 1;
            for (ClientSynchEntity client : list) {
                client._treeLevel = level;
            }
            if (pos > -1) {
                dataSet.get(pos)._isExpanded = true;
                dataSet.get(pos).getAllChildrenCount(categoriesOn, categoriesOff);
            } else dataSet.clear();

            dataSet.addAll(pos + 1, list);
        }

        /**
         * Removes the rows after pos that are deeper than it, stopping at the first row at the
         * same or a shallower level. For example, row 2 at level 0 followed by rows at levels 1,
         * 2, 1 and 0 loses the next three rows.
         */
        private void collapseItem(int pos) {
            int level = dataSet.get(pos)._treeLevel + 1;
            int i = pos + 1;

            while (true) {
                if (i < dataSet.size() && dataSet.get(i)._treeLevel >= level)
                    dataSet.remove(i);
                else break;
            }

            dataSet.get(pos)._isExpanded = false;
        }

        @Override
        protected void onPostExecute(List<ClientSynchEntity> values) {
            // If the view is gone, the result is dropped and nothing is touched.
            if (recyclerView == null)
                return;
            if (values != null) {
                // Copies into the existing list instead of replacing it, because the adapter holds
                // a reference to dataSet.
                ClientTreeFragment.this.dataSet.clear();
                ClientTreeFragment.this.dataSet.addAll(values);
            }
            // The adapter is created once over dataSet.
            // Later loads change that list in place, so a refresh is enough.
            CustomAdapter adapter = (CustomAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new CustomAdapter(ClientTreeFragment.this.dataSet);
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
            if (scrollToPosition > -1)
                recyclerView.scrollToPosition(scrollToPosition);

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Read when rows are bound, so a new inset shows on the last row at its next bind.
     */
    public void setInsetBottom(int insetBottom) {
        this.insetBottom = insetBottom;
    }

    /**
     * Removes every row whose id is in the list, going backwards so that a removal doesn't shift
     * rows not yet checked; a null list removes nothing.
     */
    private void removeNodes(List<ClientSynchEntity> nodesLeft) {
        if (nodesLeft == null)
            return;
        HashSet<String> ids = new HashSet<>();
        for (ClientSynchEntity client : nodesLeft)
            ids.add(client.id);

        for (int i = dataSet.size() - 1; i >= 0; i--)
            if (ids.contains(dataSet.get(i).getId()))
                dataSet.remove(i);

    }

    /**
     * deletes appropriete segment of the tree first and recalculate all nodes under newly appeared
     */
    private void reloadNode(ClientSynchEntity submittedEntity, List<ClientSynchEntity> changedSelfPaths, boolean selectNode) {
        // Same as the four-argument form with expandNode false, so the node ends collapsed.
        reloadNode(submittedEntity, changedSelfPaths, selectNode, false);
    }

    /**
     * deletes appropriete segment of the tree first and recalculate all nodes under newly appeared
     */
    private void reloadNode(ClientSynchEntity submittedEntity, List<ClientSynchEntity> changedSelfPaths, boolean selectNode, boolean expandNode) {
        if (dataSet == null || submittedEntity == null)
            return;

        // Rows are removed before the node's position is looked up, so pos counts only the rows
        // that remain.
        removeNodes(changedSelfPaths);

        // indexOf matches through ClientSynchEntity.equals, since callers may pass a freshly
        // loaded copy of the row rather than the row itself.
        int pos = dataSet.indexOf(submittedEntity);
        if (pos < 0)
            return;
        int level = submittedEntity._treeLevel;
        int i = pos + 1;
        while (true) {
            // Removes the node's old subtree from the live list before the load starts, because
            // the new task copies dataSet when it is created.
            if (dataSet.size() > i && dataSet.get(i)._treeLevel > level)
                dataSet.remove(i);
            else break;
        }
        submittedEntity._isExpanded = expandNode;
        submittedEntity.clearChildren();
        // Reloads children when expandNode is true and collapses otherwise; with selectNode the
        // task gets targetEntityId, which it uses only when that id is not empty.
        startLoadThread(pos, !expandNode, selectNode ? targetEntityId : null, categoriesOn, categoriesOff);
    }


    public void onAddChild(int pos) {
        // Remembers the parent for onActivityResult and checkAndSave; the picked clients come back
        // under the FIND_CLIENT request code.
        entityAddChildTo = dataSet.get(pos);
        Intent intent = new Intent(getActivity(), ClientSearchActivity.class);
        intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
        intent.putExtra("searchStart", ClientSearchActivity.CATEGORY_DEFAULT);
        startActivityForResult(intent, FIND_CLIENT);
    }

}
