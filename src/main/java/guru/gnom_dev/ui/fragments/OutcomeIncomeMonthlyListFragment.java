/*
 * Shows a list of monthly outcome and income totals and opens TaskListActivity for a tapped month.
 * Once the view exists, loadData cancels any running load, shows the progress bar and starts
 * LoadDataTask. The task fetches the entities off the UI thread and passes them to setData, which
 * rebuilds the adapter and helper and sets the visibility of the progress bar, the empty-result
 * text and the list. Each row's sums are computed the first time it is bound and are cached on the
 * entity. onDestroy cancels the task and disposes the helper.
 */
package guru.gnom_dev.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.StatisticsServices;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.TaskListActivity;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the touch listener's callbacks so that setData can register this fragment for row
 * taps.
 */
public class OutcomeIncomeMonthlyListFragment extends GnomFragment implements
        RecyclerTouchListener.ClickListener {

    @Nullable
    @BindView(R.id.mainScrollView)
    RecyclerView mainScrollView;

    /**
     * Optional binding; every use of it is guarded by a null check.
     */
    @Nullable
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @Nullable
    @BindView(R.id.noResultTextView)
    TextView noResultTextView;

    /**
     * Replaced on each setData call and null until the first load finishes.
     */
    private StatAdapter entityAdapter;
    private RecyclerViewHelper recyclerViewHelper;

    // background task loading the monthly statistics
    private AsyncTask<String, Void, List<StatisticsSynchEntity>> loadDataTask;

    /**
     * Returns null before any data has loaded; otherwise it delegates to the adapter, which throws
     * for a position outside the list.
     */
    public StatisticsSynchEntity getItem(int position) {
        if (this.entityAdapter != null) {
            return this.entityAdapter.getItem(position);
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {

        // putExtra accepts this custom type only if it is Serializable or Parcelable, so the
        // entity crosses to TaskListActivity under the key "statisticsItem".
        StatisticsSynchEntity statisticsSynchEntity = this.entityAdapter.getItem(position);

        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        intent.putExtra("statisticsItem", statisticsSynchEntity);
        startActivity(intent);
    }

    @Override
    public void onLongClick(View view, int position) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started here rather than in onCreate so that setData can reach the inflated views.
        this.loadData();
    }

    @Override
    protected void onHandleArguments(Bundle args) {
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // cancel(true) makes AsyncTask skip onPostExecute, so a late result never touches a
        // destroyed fragment's views.
        this.terminateBackgroudLoadTasks();

        if (this.recyclerViewHelper != null) {
            this.recyclerViewHelper.dispose();
        }
    }

    private void loadData() {

        // Cancelling first ensures that two overlapping loads cannot both reach setData.
        this.terminateBackgroudLoadTasks();

        // ON PROGRESSBAR
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        this.loadDataTask = new LoadDataTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDataTask extends AsyncTask<String, Void, List<StatisticsSynchEntity>> {

        /**
         * Override this method to perform a computation on a background thread. The specified
         * parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This will normally run on a background thread. But to better
         * support testing frameworks, it is recommended that this also tolerates
         * direct execution on the foreground thread, as part of the {@link #execute} call.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected List<StatisticsSynchEntity> doInBackground(String... params) {

            try {

                List<StatisticsSynchEntity> data = new ArrayList<>();

                try {

                    // On a service failure data keeps its empty list. The UI then shows the
                    // no-result text; for example, an exception here leads to noResultTextView
                    // VISIBLE and the list GONE.
                    data = new StatisticsServices().getOutcomeIncomePerMonth();
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }

                return data;

            } catch (Exception ex) {
                ErrorServices.save(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<StatisticsSynchEntity> entityList) {
            // Runs on the UI thread and only if the task was not cancelled.
            OutcomeIncomeMonthlyListFragment.this.setData(entityList);
        }
    }

    private void setData(List<StatisticsSynchEntity> entityList) {

        if (this.recyclerViewHelper != null) {
            // The previous helper is disposed before a new one is bound to the same RecyclerView.
            this.recyclerViewHelper.dispose();
        }

        this.entityAdapter = new StatAdapter(entityList);
        this.recyclerViewHelper = new RecyclerViewHelper(this.getActivity(), this.mainScrollView, this.entityAdapter);
        this.recyclerViewHelper.setTouchListener(this);

        // OFF PROGRESSBAR
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }

        if (this.noResultTextView != null) {
            // A null or empty list shows the text; three entities, for example, hide it and show
            // the list.
            this.noResultTextView.setVisibility((entityList == null || entityList.size() == 0) ? View.VISIBLE : View.GONE);
        }

        this.mainScrollView.setVisibility((entityList != null && entityList.size() > 0) ? View.VISIBLE : View.GONE);
    }

    private void terminateBackgroudLoadTasks() {

        if (this.loadDataTask != null) {

            this.loadDataTask.cancel(true);
            // Clearing the field lets the next loadData start without trying to cancel a finished
            // task.
            this.loadDataTask = null;
        }
    }

    private class StatAdapter extends RecyclerView.Adapter<StatAdapter.ViewHolder> {

        private final List<StatisticsSynchEntity> items;

        public StatAdapter(List<StatisticsSynchEntity> items) {
            // The list is stored by reference, so the caller's list and the adapter share the same
            // entities.
            this.items = items;
        }

        public StatisticsSynchEntity getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public StatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_statistics_draggable, parent, false);

            return new ViewHolder(v);
        }

        public List<StatisticsSynchEntity> getItems() {
            return items;
        }

        @Override
        public void onBindViewHolder(StatAdapter.ViewHolder holder, int position) {

            StatisticsSynchEntity entity = this.items.get(position);

            // sums are calculated lazily, once per entity
            if (!entity.isCalculated) {

                BookingServices bookingServices = new BookingServices();
                entity.calculatedValues = bookingServices.getSum(entity);

                entity.isCalculated = true;
            }

            String itemName = entity.title;
            holder.title.setText(GUIUtils.getUnderlinedString(itemName));

            // [0] is outcome, [1] is income
            double outcome = entity.calculatedValues[0];
            double income = entity.calculatedValues[1];

            holder.sumValue1.setText("-" + MathUtils.toMoney(entity.calculatedValues[0]));
            // Each side is hidden when it is zero, so a month with outcome 0 and income 500 shows
            // only "+500".
            holder.sumValue1.setVisibility((outcome != 0) ? View.VISIBLE : View.GONE);

            holder.sumValue2.setText("+" + MathUtils.toMoney(entity.calculatedValues[1]));
            holder.sumValue2.setVisibility((income != 0) ? View.VISIBLE : View.GONE);

            // The net line appears only when both sides are nonzero; for example, outcome 300 and
            // income 1000 show 700 as income minus outcome.
            holder.totalLayout.setVisibility((outcome != 0 && income != 0) ? View.VISIBLE : View.GONE);
            holder.sumValue3.setText("" + MathUtils.toMoney(income - outcome));
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView title;
            public TextView value;

            public LinearLayout sumLayout;
            public LinearLayout totalLayout;

            public TextView sumValue1;
            public TextView sumValue2;
            public TextView sumValue3;

            public ImageView dragger;

            /**
             * Fixed setup for every row. totalLayout starts VISIBLE here, but onBindViewHolder
             * resets it on each bind.
             */
            public ViewHolder(View itemView) {

                super(itemView);

                this.title = itemView.findViewById(R.id.titleTextView);
                this.value = itemView.findViewById(R.id.valueTextView);

                this.sumLayout = itemView.findViewById(R.id.sumLayout);
                this.totalLayout = itemView.findViewById(R.id.totalLayout);

                this.sumValue1 = itemView.findViewById(R.id.valueTextView1);
                this.sumValue2 = itemView.findViewById(R.id.valueTextView2);
                this.sumValue3 = itemView.findViewById(R.id.valueTextView3);

                this.dragger = itemView.findViewById(R.id.dragger);

                // INVISIBLE rather than GONE keeps the dragger's space in the row layout.
                this.dragger.setVisibility(View.INVISIBLE);

                this.sumLayout.setVisibility(View.VISIBLE);
                this.totalLayout.setVisibility(View.VISIBLE);

                this.value.setVisibility(View.GONE);
            }

        }
    }
}
