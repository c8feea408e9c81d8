/*
 * Loads clients off the main thread in two stages and hands each batch to a listener on the main
 * thread. LoadDataTask asks the factory for the first 30 clients, checks them against the
 * phonebook and publishes them, then asks for the rest from position 30 with size -1 and publishes
 * that too. Errors are saved through ErrorServices and are not thrown.
 */
package guru.gnom_dev.ui.activities.clients;

import android.content.Context;
import android.os.AsyncTask;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.PhoneUtils;

import java.util.List;

public class ClientDataLoadingManager {

    private final ClientDataLoadListener dataLoadListener;

    public ClientDataLoadingManager(ClientDataLoadListener fragment) {
        this.dataLoadListener = fragment;
    }

    /**
     * Each call starts a new task, and listType and showAppeal are passed back unchanged with
     * every batch.
     */
    public void loadAndDisplayInitialData(Context context, final int listType, ClientDataLoadFactory clientDataLoadFactory, boolean showAppeal) {
        new LoadDataTask(context, listType, dataLoadListener, clientDataLoadFactory, showAppeal).execute();
    }

    /**
     * Called on a background thread with (0, 30) and then (30, -1), and the implementation decides
     * how -1 is read.
     */
    public interface ClientDataLoadFactory {
        List<ClientSynchEntity> createData(int start, int size);
    }

    public interface ClientDataLoadListener {
        void onDataLoaded(List<ClientSynchEntity> clients, boolean showAppeal, int listType);
    }

    private static class LoadDataTask extends AsyncTask<Void, List<ClientSynchEntity>, Void> {

        private final ClientDataLoadListener dataLoadListener;
        private final ClientDataLoadFactory dataLoadFactory;
        private final int listType;
        private final boolean showAppeal;
        private Context context;

        public LoadDataTask(Context context, int listType, ClientDataLoadListener dataLoadListener, ClientDataLoadFactory dataLoadFactory, boolean showAppeal) {
            this.context = context;
            this.listType = listType;
            this.dataLoadListener = dataLoadListener;
            this.dataLoadFactory = dataLoadFactory;
            this.showAppeal = showAppeal;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // first page is shown quickly, the rest follows
                List<ClientSynchEntity> clientSynchEntities = dataLoadFactory.createData(0, 30);
                // If the phonebook check fails, the error is saved and the first page is still
                // published.
                try {
                    PhoneUtils.checkUpdatedPhonebookContacts(context, clientSynchEntities, false);
                } catch (Exception e) {
                    ErrorServices.save(e);
                }
                publishProgress(clientSynchEntities);
                // If creating either batch throws, the outer catch saves the error and nothing
                // after it is published.
                publishProgress(dataLoadFactory.createData(30, -1));
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(List<ClientSynchEntity>... clientSynchEntities) {
            List<ClientSynchEntity> clientSynchEntitiesList = clientSynchEntities[0];
            // A null batch is skipped, so the listener only receives non-null lists.
            if (clientSynchEntitiesList != null) {
                dataLoadListener.onDataLoaded(clientSynchEntitiesList, showAppeal, listType);
            }
        }
    }
}
