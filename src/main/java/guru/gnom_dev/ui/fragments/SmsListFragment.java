/*
 * Shows a list of SMS records in a RecyclerView whose rows can be checked, deleted and clicked.
 * The caller supplies a factory; loadData or doSearch runs it on a background AsyncTask, and
 * onPostExecute hands the list to setData. setData rebuilds the adapter and RecyclerViewHelper and
 * switches between the list, the empty-result text and the progress bar. The adapter's selection
 * changes and row clicks are passed to the one OnSelectionChangedListener set by the host. Only
 * one load task is kept, and each new load cancels the one before it.
 */
package guru.gnom_dev.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.SmsEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.adapters.CheckableListAdapter;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;

import java.util.List;

import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class SmsListFragment extends GnomFragment {

    @BindView(R.id.noResultTextView)
    TextView noResultTextView;

    @BindView(R.id.mainScrollView)
    RecyclerView mainScrollView;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Replaced by setData on every completed load and null until the first one finishes, so each
     * public method that touches it checks for null first.
     */
    private CheckableListAdapter<SmsEntity> mSmsListAdapter;
    /**
     * The only load or search task tracked; terminateBackgroudLoadTasks cancels it before a new
     * one starts and when the fragment is destroyed.
     */
    private AsyncTask<String, Void, List<SmsEntity>> loadDataTask;
    private RecyclerViewHelper recyclerViewHelper;
    /**
     * Read each time a row is bound, so a change shows only on rows bound after it, for example
     * after refreshData.
     */
    private boolean canSelect;

    /**
     * Cancels any running task and shows the progress bar; setData hides it again once the
     * factory's result (or null on failure) comes back.
     */
    public void loadData(Func0<List<SmsEntity>> factory) {
        terminateBackgroudLoadTasks();
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        loadDataTask = new LoadDataTask(factory).execute();
    }

    /**
     * Unlike loadData, this leaves the progress bar as it is; the factory receives the search text
     * on the background thread.
     */
    public void doSearch(String text, Func1<String, List<SmsEntity>> factory) {
        terminateBackgroudLoadTasks();
        loadDataTask = new SearchDataTask(factory, text).execute();
    }

    /**
     * Rebinds every row of the current adapter without reloading data, so row state such as
     * checkbox visibility from canSelect is redrawn.
     */
    public void refreshData() {
        if (mSmsListAdapter != null) mSmsListAdapter.notifyDataSetChanged();
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public boolean hasSelected() {
        return mSmsListAdapter == null ? false : mSmsListAdapter.hasSelected();
    }

    public void deleteItem(int position) {
        if (mSmsListAdapter != null) mSmsListAdapter.removeItem(position);
    }

    /**
     * Each selected record's id is passed to deleteEntity before its row is removed; a null
     * callback removes rows only from the list. The snackbar is shown even when nothing was
     * selected, with a count of 0.
     */
    public void deleteSelected(Action1<String> deleteEntity) {
        if (mSmsListAdapter != null) {
            int deletedCount = 0;
            // Walks from the last row down so removing row i does not shift the indices of rows
            // not yet visited.
            for (int i = mSmsListAdapter.getItemCount() - 1; i >= 0; i--) {
                if (mSmsListAdapter.isSelected(i)) {
                    SmsEntity record = mSmsListAdapter.getItem(i);
                    if (deleteEntity != null) deleteEntity.call(record.id);
                    mSmsListAdapter.removeItem(i);
                    deletedCount++;
                }
            }
            // Builds "<word> <count> <word>", each word picked from a string array by getSuffix
            // according to the count.
            String msg = String.format("%s %d %s", getSuffix(deletedCount, getResources().getStringArray(R.array.deleted)), deletedCount, getSuffix(deletedCount, getResources().getStringArray(R.array.messages)));
            GUIUtils.makeSnack(mainScrollView, msg, Snackbar.LENGTH_LONG).show();
        }
    }

    public SmsEntity getItem(int position) {
        return mSmsListAdapter != null ? mSmsListAdapter.getItem(position) : null;
    }

    public void selectAll() {
        if (mSmsListAdapter != null) {
            mSmsListAdapter.checkAll();
        }
    }

    public void unselectAll() {
        if (mSmsListAdapter != null) {
            mSmsListAdapter.unCheckAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late result from reaching setData after the fragment is gone.
        terminateBackgroudLoadTasks();
        if (recyclerViewHelper != null) recyclerViewHelper.dispose();
    }

    private OnSelectionChangedListener mListener;
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Implemented by the host to hear the value the adapter reports on selection changes and the
     * position of clicked rows.
     */
    public interface OnSelectionChangedListener {

        public void onSelectionChanged(int count);

        public void onItemLongClick(int position);

        public void onItemClicked(int position);
    }

    /**
     * cancel(true) may interrupt the background thread; AsyncTask does not call onPostExecute for
     * a cancelled task, so its result never reaches setData.
     */
    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    /**
     * Picks a word form by count: a two-element array always gives element 1; a three-element
     * array gives element 0 for 1, element 1 for 0 to 4 (e.g. 3 gives element 1), and element 2
     * for 5 and up (e.g. 11 gives element 2); any other length gives element 0.
     */
    private String getSuffix(int size, String[] stringArray) {
        return stringArray.length == 2 ? stringArray[1] : stringArray.length == 3 ? size == 1 ? stringArray[0] : size < 5 ? stringArray[1] : stringArray[2] : stringArray[0];
    }

    private void setData(List<SmsEntity> records) {
        // The old helper is disposed and the old adapter's listener cleared so that neither keeps
        // reporting for data that is being replaced.
        if (recyclerViewHelper != null) recyclerViewHelper.dispose();
        if(mSmsListAdapter != null) {
            mSmsListAdapter.SetOnSelectionChangedListener(null);
        }
        mSmsListAdapter = new SmsListAdapter(records);
        // The lambda's argument is passed on unchanged as the listener's count.
        mSmsListAdapter.SetOnSelectionChangedListener(position -> {
            if (mListener != null) mListener.onSelectionChanged(position);
        });
        recyclerViewHelper = new RecyclerViewHelper(getActivity(), mainScrollView, mSmsListAdapter);
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        // Null and empty lists are treated alike, so a failed load shows the no-result text and
        // hides the list.
        if (noResultTextView != null) noResultTextView.setVisibility(records == null || records.size() == 0 ? View.VISIBLE : View.GONE);

        mainScrollView.setVisibility(records == null || records.size() <= 0  ? View.GONE : View.VISIBLE);
    }

    private class LoadDataTask extends AsyncTask<String, Void, List<SmsEntity>> {
        private final Func0<List<SmsEntity>> factory;

        public LoadDataTask(Func0<List<SmsEntity>> factory) {
            this.factory = factory;
        }

        @Override
        protected List<SmsEntity> doInBackground(String... params) {
            List<SmsEntity> list = null;
            try {
                // Any exception is saved through ErrorServices and null is returned, which setData
                // shows as an empty result.
                list = factory.call();
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<SmsEntity> clients) {
            setData(clients);
        }
    }

    private class SearchDataTask extends AsyncTask<String, Void, List<SmsEntity>> {
        private final Func1<String, List<SmsEntity>> factory;
        private final String text;

        public SearchDataTask(Func1<String, List<SmsEntity>> factory, String text) {
            this.factory = factory;
            this.text = text;
        }

        @Override
        protected List<SmsEntity> doInBackground(String... params) {
            List<SmsEntity> list = null;
                try {
                    // Same handling as LoadDataTask: a failure is saved and yields null, which
                    // shows the empty state.
                    list = factory.call(text);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
            return list;
        }

        @Override
        protected void onPostExecute(List<SmsEntity> clients) {
            setData(clients);
        }
    }

   class SmsListAdapter extends CheckableListAdapter<SmsEntity>  {

        public SmsListAdapter(List<SmsEntity> items) {
            super(items);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_list, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CheckableListAdapter.ViewHolder vholder, int position) {
            // Checkboxes appear only while the fragment allows selection.
            vholder.checkBox.setVisibility(canSelect ? View.VISIBLE : View.GONE);

            final ViewHolder holder = (ViewHolder) vholder;
            final SmsEntity sms = getItem(position);
            // The name shown falls back to the phone number when the SMS has no client or the
            // client is unknown; the client, possibly null, is kept as the name view's tag.
            ClientSynchEntity client = sms.getClient();
            String clientName = sms.phone;
            if(client != null && !client.isUnknown(getActivity())) {
                clientName = client.getName(getActivity());
            }
            holder.name.setText(clientName);
            holder.name.setTag(client);

            // A positive created time shows the date; otherwise the SMS is treated as not sent,
            // and a positive tries count marks it as failed.
            if (sms.created > 0) {
                String s = DateUtils.toVeryShortDateString(sms.created) + " " + DateUtils.toTimeString(sms.created);
                holder.smsDate.setVisibility(View.VISIBLE);
                holder.smsDate.setText(s);

                // A negative delivered value marks a failed send: the tries area and delivered
                // icon are hidden and the failure text is shown in red.
                if(sms.delivered < 0) {
                    holder.triesLayout.setVisibility(View.GONE);
                    holder.delivered.setVisibility(View.GONE);
                    holder.sentStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_link));
                    holder.sentStatus.setVisibility(View.VISIBLE);
                    holder.sentStatus.setText(R.string.sms_sent_failed);
                }
                else {
                    holder.triesLayout.setVisibility(View.VISIBLE);
                    holder.tries.setVisibility(View.GONE);
                    // An empty id hides the delivered icon and status text; a non-empty id shows
                    // them with the delivered text in the theme colour.
                    holder.delivered.setVisibility(!TextUtils.isEmpty(sms.id) ? View.VISIBLE : View.GONE);
                    holder.sentStatus.setVisibility(!TextUtils.isEmpty(sms.id) ? View.VISIBLE : View.GONE);
                    holder.sentStatus.setText(!TextUtils.isEmpty(sms.id) ? getText(R.string.sms_delivered_status) : "");
                    holder.sentStatus.setTextColor(ContextCompat.getColor(getActivity(), !TextUtils.isEmpty(sms.id) ? R.color.apptheme_color: R.color.red_link));
                }

            }
            else {
                holder.smsDate.setVisibility(View.GONE);
                holder.delivered.setVisibility(View.GONE);
                if(sms.tries > 0) {
                    holder.triesLayout.setVisibility(View.VISIBLE);
                    holder.sentStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_link));
                    holder.sentStatus.setVisibility(View.VISIBLE);
                    holder.sentStatus.setText(R.string.sms_sent_failed);
                    holder.tries.setVisibility(View.GONE);
                }
                else {
                    holder.triesLayout.setVisibility(View.GONE);
                    holder.sentStatus.setVisibility(View.GONE);
                }
            }
            holder.smsText.setText(sms.message);

            // The position is captured when the row is bound, so a click reports the row's index
            // as of that bind.
            holder.infoPanel.setOnClickListener(view -> {
                if (mListener != null) mListener.onItemClicked(position);
            });

            // Runs after this method's own view setup, so the base adapter's binding is applied
            // last.
            super.onBindViewHolder(vholder, position);
        }

        public class ViewHolder extends CheckableListAdapter.ViewHolder {

            public LinearLayout infoPanel;
            public TextView name;
            public TextView appeal;
            public TextView time;
            public ImageView image;
            public TextView smsText;
            public TextView smsDate;
            public TextView sentStatus;
            public ImageView delivered;
            public FrameLayout triesLayout;
            public TextView tries;

            public ViewHolder(View view) {
                super(view);
                infoPanel = (LinearLayout) view.findViewById(R.id.smsInfoPanelLayout);
                name = (TextView) view.findViewById(R.id.clientNameTextView);
                smsText = (TextView) view.findViewById(R.id.messageTextView);
                smsDate = (TextView) view.findViewById(R.id.smsDateTextView);
                sentStatus = (TextView) view.findViewById(R.id.smsSentStatus);
                triesLayout = (FrameLayout) view.findViewById(R.id.smsSentTriesLayout);
                // The tries text is looked up inside the tries layout, so item_sms_list must nest
                // smsSentTries under smsSentTriesLayout.
                tries = (TextView) triesLayout.findViewById(R.id.smsSentTries);
                delivered = (ImageView) view.findViewById(R.id.delivered);
                // Fills the checkbox field declared by the base holder, which onBindViewHolder
                // then shows or hides.
                checkBox = (AppCompatImageView) view.findViewById(R.id.checkBox);
            }

        }

        }
}
