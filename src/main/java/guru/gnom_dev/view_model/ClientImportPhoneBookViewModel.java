/*
 * Reads the device phone book in the background and marks each contact by whether one of its
 * phones already matches a stored client. It publishes the result through clientsData and keeps a
 * copy in phoneClient. Contacts are read from the device only once per view model and cached in
 * allClientsPhoneBook, so later loads reuse that list. Separately, addClient collects the entries
 * picked for import and clientCategoryStr holds a string set by the caller; the loading path uses
 * neither.
 */
package guru.gnom_dev.view_model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.PhoneBookClientEntity;
import guru.gnom_dev.misc.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class ClientImportPhoneBookViewModel extends ViewModel {

    private static final int EDIT_CLIENT = 100;
    private static final int NEW_CLIENT = 101;

    private LoadDataTask loadDataTask;
    private MutableLiveData<List<PhoneBookClientEntity>> clientsData = new MutableLiveData<>();
    private List<PhoneBookClientEntity> phoneClient;
    private List<ClientSynchEntity> allClientsPhoneBook;
    /**
     * Holds the picked entries; add allows duplicates and remove drops only the first equal entry.
     */
    private List<ClientSynchEntity> addClient = new ArrayList<>();
    private String clientCategoryStr = "";

    public MutableLiveData<List<PhoneBookClientEntity>> getClientsData() {
        return clientsData;
    }

    public List<ClientSynchEntity> getAddClient() {
        return addClient;
    }

    public void setAddClient(ClientSynchEntity item) {
        if(item != null){
            addClient.add(item);
        }
    }

    public void removeAddClient(ClientSynchEntity item) {
        if(item != null){
            addClient.remove(item);
        }
    }

    public List<PhoneBookClientEntity> getPhoneClient() {
        return phoneClient;
    }

    public String getClientCategoryStr() {
        return clientCategoryStr;
    }

    public void setClientCategoryStr(String clientCategoryStr) {
        this.clientCategoryStr = clientCategoryStr;
    }

    public void loadData(Context context) {
        terminateBackgroudLoadTasks();
        loadDataTask = new LoadDataTask(context);
        loadDataTask.execute();
    }

    private List<ClientSynchEntity> getPhoneContacts(Context context) {
        try {
            // Only the first call reads the phone book; later calls return the cached list even if
            // contacts have changed since.
            if (this.allClientsPhoneBook == null) {
                this.allClientsPhoneBook = PhoneUtils.getAllPhoneContacts(context);
                if (this.allClientsPhoneBook == null)
                    this.allClientsPhoneBook = new ArrayList<>();
            }
        } catch (NoSuchElementException exception) {
            if (this.allClientsPhoneBook == null)
                this.allClientsPhoneBook = new ArrayList<>();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {
            if (this.allClientsPhoneBook == null)
                this.allClientsPhoneBook = new ArrayList<>();
        } catch (Exception exception) {
            ErrorServices.save(exception);
        } finally {
            if (this.allClientsPhoneBook == null)
                this.allClientsPhoneBook = new ArrayList<>();
        }
        // The count is reported after the fallback, so a failed read is tracked as zero.
        TrackUtils.onActionSpecial(this, "getPhoneContacts", "count", "" + allClientsPhoneBook.size());
        return allClientsPhoneBook;
    }

    private class LoadDataTask extends AsyncTask<String, Void, List<PhoneBookClientEntity>> {
        Context context;

        public LoadDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<PhoneBookClientEntity> doInBackground(String... params) {
            try {
                List<PhoneBookClientEntity> actualList = new ArrayList<>();
                allClientsPhoneBook = getPhoneContacts(context);
                PhoneUtils.checkUpdatedPhonebookContacts(context, allClientsPhoneBook, false);

                ClientsDA clientsDA = ClientsDA.getInstance();
                for (ClientSynchEntity client : allClientsPhoneBook) {
                    PhoneBookClientEntity clientEntity = new PhoneBookClientEntity(client);
                    String[] phones = client.getAllPhones();
                    // Stops at the first phone that matches a stored client, and the query asks
                    // for at most one result. If no phone matches, the flag ends false; a contact
                    // with no phones never has its flag set.
                    for (String phone : phones) {
                        List<ClientSynchEntity> clientsByRawText = clientsDA
                                .getClientsByRawText(phone, 1, false);
                        Log.d("1", phone.trim());
                        if (clientsByRawText != null && clientsByRawText.size() > 0) {
                            clientEntity.setIsClient(true);
                            break;
                        } else {
                            clientEntity.setIsClient(false);
                        }
                    }
                    actualList.add(clientEntity);
                }
                return actualList;
            } catch (Exception e) {
                // Any failure is saved and yields null, which onPostExecute passes on to observers
                // unchanged.
                ErrorServices.save(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<PhoneBookClientEntity> clientsList) {
            // phoneClient is always replaced with a fresh list, empty when loading failed, while
            // clientsData still receives the raw result, which may be null.
            phoneClient = new ArrayList<>();
            if (clientsList != null) {
                phoneClient.addAll(clientsList);
            }
            clientsData.setValue(clientsList);
        }
    }

    /**
     * A cancelled task does not deliver its result, so an older load cannot overwrite a newer one.
     */
    private void terminateBackgroudLoadTasks() {
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }
}
