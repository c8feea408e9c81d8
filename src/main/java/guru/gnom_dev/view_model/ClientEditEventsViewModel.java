/*
 * Loads a client's bookings off the main thread and publishes them through eventsData, with a
 * summary row of totals placed first. loadData cancels any running task before starting a new one,
 * so only the latest request reaches onPostExecute. When setMergeArray has supplied other client
 * records, their bookings are added to the same list and the whole list is resorted. The merge
 * array has to be set before loadData for it to take effect.
 */
package guru.gnom_dev.view_model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientEditEventsViewModel extends ViewModel {
    private LoadDataTask loadDataTask;
    /**
     * Clients whose bookings are merged into the loaded list; null means no merging and no
     * resorting.
     */
    private ArrayList<ClientSynchEntity> mergeArray;

    private MutableLiveData<List<BookingSynchEntity>> eventsData = new MutableLiveData<>();

    public void loadData(ClientSynchEntity client, Context context) {
        terminateBackgroudLoadTasks();
        Log.d("EventsViewModel", "loadData");
        loadDataTask = new LoadDataTask(context);
        loadDataTask.execute(client);
    }

    public MutableLiveData<List<BookingSynchEntity>> getEventsData() {
        return eventsData;
    }

    private class LoadDataTask extends AsyncTask<ClientSynchEntity, Void, List<BookingSynchEntity>> {

        Context context;

        public LoadDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<BookingSynchEntity> doInBackground(ClientSynchEntity... params) {
            // A missing or null client makes the task return null, so observers receive null
            // rather than an empty list.
            if (params.length > 0 && params[0] != null) {
                return loadData(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<BookingSynchEntity> bookOperationsList) {
            // AsyncTask calls onCancelled instead of this for a cancelled task, so a superseded
            // load never overwrites newer data.
            eventsData.setValue(bookOperationsList);
        }

        private List<BookingSynchEntity> loadData(ClientSynchEntity client) {
            if (client == null) return new ArrayList<>();
            BookingServices bl = new BookingServices();
            List<BookingSynchEntity> bookingsList = bl.getActualBookingsForClient(client.id, 0, 5000);
            addEventsFromMergeArray(bookingsList, client);
            double income = 0, outcome = 0;
            long time = 0;
            // Only bookings with STATUS_DONE add to the money totals and to the time, which sums
            // each booking's end minus start in milliseconds; the event count below still counts
            // every booking.
            for (BookingSynchEntity booking : bookingsList) {
                if (booking.getStatus() == BookingSynchEntity.STATUS_DONE) {
                    income += booking.getIncome();
                    outcome += booking.getOutcome();
                    time += booking.endDt - booking.startDt;
                }
            }
            // Summary row with totals of completed bookings goes first
            if (bookingsList.size() != 0) {
                BookingSynchEntity b = new BookingSynchEntity();
                b.setIncome(income);
                b.setOutcome(outcome);
                b.result = context.getString(R.string.all_events) + ": " + bookingsList.size() + "\n" +
                        context.getString(R.string.time) + ": " + DateUtils.millisecondsToStringNoDays(context, time, true);
                bookingsList.add(0, b);
            }
            return bookingsList;
        }
    }

    private void addEventsFromMergeArray(List<BookingSynchEntity> events, ClientSynchEntity client) {
        if (mergeArray != null) {
            for (ClientSynchEntity c : mergeArray) {
                // Skips the entry matching the loaded client so that its bookings are not fetched
                // twice.
                if (TextUtils.equals(c.id, client.id)) continue;
                BookingServices bl = new BookingServices();
                List<BookingSynchEntity> bookingsList = bl.getActualBookingsForClient(c.id, 0, 5000);
                events.addAll(bookingsList);
            }
            // Sorts by startDt in descending order, so the newest booking comes first.
            Collections.sort(events, (o1, o2) -> Long.compare(o2.startDt, o1.startDt));
        }
    }

    public void setMergeArray(ArrayList<ClientSynchEntity> entities) {
        mergeArray = entities;
    }

    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }
}
