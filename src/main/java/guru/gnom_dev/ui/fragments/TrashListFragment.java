/*
 * Shows deleted bookings and clients in a list whose data comes from a caller-supplied factory run
 * off the UI thread. loadData and doSearch first cancel any running task, then start a task that
 * calls the factory in the background. The task hands its result to setData on the UI thread,
 * which rebuilds the adapter and switches between the list and a "no data" message. loadDataTask
 * holds the one task whose result may still arrive. Each row combines fields of the entity with
 * its latest change-log entry, which supplies the deletion time and who made the change; a tap
 * opens the item read-only.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.ChangesLogDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChangesLogSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.adapters.PlainListAdapter;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import rx.functions.Func0;
import rx.functions.Func1;

public class TrashListFragment extends GnomFragment {

    @BindView(R.id.mainScrollView)
    RecyclerView mainScrollView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.noResultTextView)
    TextView noResultTextView;

    private PlainListAdapter<IEntity> dataAdapter;
    private RecyclerViewHelper recyclerViewHelper;
    private AsyncTask<String, Void, List<IEntity>> loadDataTask;

    /**
     * Cancelling first means only the newest request can reach setData. The progress bar is shown
     * only once views are bound, and any error from setVisibility is ignored.
     */
    public void loadData(final Func0<List<IEntity>> factory) {
        terminateBackgroudLoadTasks();
        if (progressBar != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {}
        }
        loadDataTask = new LoadDataTask(factory).execute();
    }

    /**
     * Unlike loadData, this does not show the progress bar. The search text is captured by the
     * task and passed to the factory on the background thread.
     */
    public void doSearch(String text, Func1<String, List<IEntity>> factory) {
        terminateBackgroudLoadTasks();
        SearchDataTask t = new SearchDataTask(factory, text);
        // The task is stored before it starts so that a later load, search or onDestroy can cancel
        // it.
        loadDataTask = t;
        t.execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    public void refreshData() {
        if (dataAdapter != null) dataAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null until the first task has finished, because the adapter is only created in
     * setData.
     */
    public IEntity getItem(int index) {
        if (dataAdapter != null) return dataAdapter.getItem(index);
        else return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a task that finishes late from touching views after the fragment
        // is gone.
        terminateBackgroudLoadTasks();
        if (recyclerViewHelper != null) recyclerViewHelper.dispose();
    }

    /**
     * AsyncTask.cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead
     * of onPostExecute, so a cancelled task never reaches setData.
     */
    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    private class LoadDataTask extends AsyncTask<String, Void, List<IEntity>> {

        private final Func0<List<IEntity>> factory;

        public LoadDataTask(Func0<List<IEntity>> factory) {
            this.factory = factory;
        }

        /**
         * An exception from the factory is recorded and becomes a null result, which setData shows
         * as the empty state.
         */
        protected final List<IEntity> doInBackground(final String... params) {
            try {
                return factory.call();
            } catch (Exception ex) {
                ErrorServices.save(ex);
                return null;
            }
        }

        protected final void onPostExecute(final List<IEntity> result) {
            setData(result);
        }

    }

    private class SearchDataTask extends AsyncTask<String, Void, List<IEntity>> {

        private final Func1<String, List<IEntity>> factory;
        private final String text;

        public SearchDataTask(Func1<String, List<IEntity>> factory, String text) {
            this.factory = factory;
            this.text = text;
        }

        protected final List<IEntity> doInBackground(final String... params) {
            try { return factory.call(text); }
            catch (Exception ex) {
                ErrorServices.save(ex);
                return null;
            }
        }

        protected final void onPostExecute(final List<IEntity> result) {
            setData(result);
        }

    }

    /**
     * Runs on the UI thread from onPostExecute. The old helper is disposed before a new adapter
     * and helper are bound to the same RecyclerView. A null or empty list hides the list and shows
     * the "no data" text; one or more items does the reverse.
     */
    private void setData(final List<IEntity> data) {
        if (recyclerViewHelper != null) recyclerViewHelper.dispose();
        dataAdapter = new TrashListAdapter(data);
        recyclerViewHelper = new RecyclerViewHelper(TrashListFragment.this.getActivity(), mainScrollView, dataAdapter);

        // hide the progress bar
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (noResultTextView != null) {
            noResultTextView.setText(TrashListFragment.this.getString(R.string.no_data_text));
            noResultTextView.setVisibility(data == null || data.size() == 0 ? View.VISIBLE : View.GONE);
        }
        mainScrollView.setVisibility(data != null && data.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private class TrashListAdapter extends PlainListAdapter<IEntity> {

        public TrashListAdapter(List<IEntity> list) {
            super(list);
        }

        @Override
        public TrashListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trash_list, parent, false);
            return new TrashListAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PlainListAdapter.ViewHolder holder, int position) {
            TrashListAdapter.ViewHolder h = (TrashListAdapter.ViewHolder) holder;
            final IEntity item = getItem(position);

            String subtitleStr = "";
            String dateStr = "";
            // What goes into the date slot and the subtitle depends on the type. Bookings show the
            // date only when they have no time, and date and time otherwise. Clients show their
            // phone number in the date slot.
            if (item instanceof BookingSynchEntity) {
                BookingSynchEntity bookingEntity = (BookingSynchEntity) item;
                h.titleTv.setText(bookingEntity.getFullTitle(true, true));

                if (bookingEntity.isNoTimeEvent()) dateStr = DateUtils.toDateString(bookingEntity.startDt);
                else dateStr = DateUtils.toShortDateTime(bookingEntity.startDt);

                subtitleStr = bookingEntity.getDescription(false);
            } else if (item instanceof ClientSynchEntity) {
                ClientSynchEntity clientEntity = (ClientSynchEntity) item;
                h.titleTv.setText(clientEntity.getName(getContext()));

                dateStr = clientEntity.getPhone();
                subtitleStr = clientEntity.getDescr();
            }

            // the latest change log entry tells when and by whom the item was deleted
            String deletedDateStr = "";
            String changerName = "";
            // This change-log lookup runs on the UI thread each time a row is bound.
            List<ChangesLogSynchEntity> list = ChangesLogDA.getInstance().
                    getById(item.getId(), false, 1);
            if (list.size() > 0) {
                ChangesLogSynchEntity logEntry = list.get(0);
                // The entry counts as a deletion only when its changes text contains both "s": and
                // ,-1]. For example, text containing "s":[0,-1] passes both tests. Otherwise the
                // deletion time and changer stay empty.
                if (logEntry.changes != null && logEntry.changes.contains("\"s\":") && logEntry.changes.contains(",-1]")) {
                    deletedDateStr = DateUtils.toShortDateTime(logEntry.date);
                    ChildAccountEntity changer = ChildAccountEntity.getById(logEntry.changerId);
                    // If no account matches changerId, the changer name is left empty.
                    if (changer != null) changerName = changer.getShortcut();
                }
            }

            // The whole date row is hidden only when the date, the changer and the deletion time
            // are all empty.
            h.dateLayout.setVisibility(TextUtils.isEmpty(dateStr) &&
                    TextUtils.isEmpty(changerName) && TextUtils.isEmpty(deletedDateStr) ?
                    View.GONE : View.VISIBLE);
            h.dateTv.setText(dateStr);
            h.employeeTextView.setText(changerName);
            h.deletedTextView.setText(deletedDateStr);

            h.subtitleTv.setVisibility(TextUtils.isEmpty(subtitleStr) ? View.GONE : View.VISIBLE);
            h.subtitleTv.setText(subtitleStr);

            ((View) h.titleTv.getParent()).setOnClickListener(v -> {
                if (item instanceof BookingSynchEntity) {
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("readOnly", "1");

                    EventActivity.openForEvent(getActivity(), (BookingSynchEntity) item,
                            20, params);
                } else if (item instanceof ClientSynchEntity) {
                    Intent activityIntent = new Intent(TrashListFragment.this.getActivity(), ClientEditActivity.class);
                    activityIntent.putExtra("client", (ClientSynchEntity) item);
                    activityIntent.putExtra("readOnly", "1");
                    getActivity().startActivityForResult(activityIntent, 12);
                } });
        }

        /**
         * Looks up each view of an item_trash_list row once, when the row is created.
         */
        public class ViewHolder extends PlainListAdapter.ViewHolder {

            public LinearLayout dateLayout;
            public TextView titleTv;
            public TextView subtitleTv;
            public TextView dateTv;
            public TextView employeeTextView;
            public TextView deletedTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                dateLayout = itemView.findViewById(R.id.dateLayout);
                titleTv = itemView.findViewById(R.id.titleTextView);
                subtitleTv = itemView.findViewById(R.id.subtitleTextView);
                dateTv = itemView.findViewById(R.id.dateTextView);
                employeeTextView = itemView.findViewById(R.id.employeeTextView);
                deletedTextView = itemView.findViewById(R.id.deletedTextView);
            }

        }
    }
}
