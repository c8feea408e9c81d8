/*
 * Runs a caller-supplied query for call recordings on a background task and publishes the result
 * to observers, next to a separate flag for whether the client's picture is shown. Starting a new
 * load cancels the previous task, so only the newest result reaches audioRecordsData.
 */
package guru.gnom_dev.view_model;

import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.AudioRecordEntity;

import java.util.List;

import rx.functions.Func0;

public class ClientEditLastCallsViewModel extends ViewModel {
    private LoadDataTask loadDataTask;

    private MutableLiveData<List<AudioRecordEntity>> audioRecordsData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showClientBitmap = new MutableLiveData<>();

    public LiveData<List<AudioRecordEntity>> getLastCallsData() {
        return audioRecordsData;
    }

    public LiveData<Boolean> getShowClientBitmap() {
        return showClientBitmap;
    }

    /**
     * The factory runs on the worker thread, so it must not touch views.
     */
    public void loadData(Func0<List<AudioRecordEntity>> dataFactory) {
        terminateBackgroudLoadTasks();
        Log.d("LastCallsViewModel", "loadData");
        loadDataTask = new LoadDataTask(dataFactory);
        loadDataTask.execute();
    }

    private class LoadDataTask extends AsyncTask<String, Void, List<AudioRecordEntity>> {
        private final Func0<List<AudioRecordEntity>> factory;

        public LoadDataTask(Func0<List<AudioRecordEntity>> dataFactory) {
            this.factory = dataFactory;
        }

        @Override
        protected List<AudioRecordEntity> doInBackground(String... params) {
            try {
                // Any exception from the factory is recorded through ErrorServices and turned into
                // a null list for observers.
                return factory.call();
            } catch (Exception e) {
                ErrorServices.save(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AudioRecordEntity> audioRecords) {
            audioRecordsData.setValue(audioRecords);
        }
    }

    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    /**
     * Uses setValue, so this has to be called on the main thread.
     */
    public void setShowClientBitmap(boolean showClientBitmapResult) {
        showClientBitmap.setValue(showClientBitmapResult);
    }
}
