/*
 * Shows one list of client messages, loaded on a background thread. onCreate reads the type extra,
 * sets up the RecyclerView and calls reload. reload cancels any running LoadTask and starts a new
 * one. The task's background step calls loadData, which picks the ClientServices query by type,
 * and onPostExecute passes the result to setData, which builds a fresh adapter. Tapping a row
 * opens the client editor, returning from it reloads the list, and onDestroy cancels the pending
 * task.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.entities_pack.ClientMessageInfo;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.adapters.ClientMessageListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages to clients, one row per client. The "type" extra picks the list: TYPE_LAST (the
 * default) the latest message of each client, TYPE_PLANNED the messages planned for the future,
 * TYPE_TO_SEND the messages waiting to be sent by hand (from the send notification).
 */
public class MessagesActivity extends GnomActionBarActivity {
    public static final int TYPE_LAST = 0;
    public static final int TYPE_PLANNED = 1;
    public static final int TYPE_TO_SEND = 2;
    /**
     * Caps the TYPE_TO_SEND list; it is passed as the limit to getMessagesClientsToSend.
     */
    private static final int MAX_TO_SEND = 100;
    /**
     * Request code for the client editor; onActivityResult reloads on it regardless of resultCode.
     */
    private static final int OPEN_CLIENT = 1;

    private RecyclerView mainScrollView;
    private ProgressBar progressBar;
    private ClientMessageListAdapter adapter;
    private int type;
    /**
     * Kept so reload and onDestroy can cancel it; a cancelled AsyncTask does not run
     * onPostExecute, so its result never reaches setData.
     */
    private AsyncTask<Void, Void, List<ClientMessageInfo>> loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        // Any value other than TYPE_PLANNED or TYPE_TO_SEND falls to the default branch of
        // loadData, so it shows the last messages.
        type = getIntent().getIntExtra("type", TYPE_LAST);
        // The title only tells TYPE_TO_SEND apart; planned and last lists share one title.
        setTitle(type == TYPE_TO_SEND ? R.string.send_messages : R.string.client_messages);
        mainScrollView = findViewById(R.id.mainScrollView);
        progressBar = findViewById(R.id.progressBar);
        mainScrollView.setLayoutManager(new LinearLayoutManager(this));
        reload();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainScrollView);
    }

    /**
     * Loads the list again; ClientMessageListAdapter calls it after a whole pack is deleted.
     */
    public void reload() {
        // Cancelling first keeps an older, slower load from replacing the newer list when reload
        // is called twice.
        if (loadTask != null)
            loadTask.cancel(true);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        loadTask = new LoadTask().execute();
    }

    /**
     * Runs on the task's background thread; any exception is saved through ErrorServices and
     * turned into an empty list, so the screen shows no rows instead of failing.
     */
    private List<ClientMessageInfo> loadData() {
        try {
            switch (type) {
                case TYPE_PLANNED:
                    return ClientServices.getPlannedMessagesClients();
                case TYPE_TO_SEND:
                    return ClientServices.getMessagesClientsToSend(MAX_TO_SEND);
                default:
                    return ClientServices.lastMessagesClients();
            }
        } catch (Exception e) {
            ErrorServices.save(e);
            return new ArrayList<>();
        }
    }

    private void setData(List<ClientMessageInfo> list) {
        // The task can finish after the user has left, so a finishing activity gets no new
        // adapter.
        if (isFinishing())
            return;
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // A new adapter replaces the old one on every load; a null result is shown as an empty
        // list.
        adapter = new ClientMessageListAdapter(list == null ? new ArrayList<>() : list);
        adapter.setHighlightNotSentMessages(type == TYPE_TO_SEND);
        adapter.setFactories(this::openClient);
        mainScrollView.setAdapter(adapter);
    }

    private void openClient(ClientMessageInfo info) {
        // Rows without a client id, or whose client is no longer found, open nothing.
        if (info == null || info.clientId == null)
            return;
        ClientSynchEntity client = ClientServices.getClientById(info.clientId);
        if (client == null)
            return;
        Intent intent = new Intent(this, ClientEditActivity.class);
        intent.putExtra("client", client);
        startActivityForResult(intent, OPEN_CLIENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any return from the editor, saved or not, since the client's messages may
        // have changed there.
        if (requestCode == OPEN_CLIENT)
            reload();
    }

    @Override
    protected void onDestroy() {
        // Cancelled and cleared so a late result is not delivered to a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    private class LoadTask extends AsyncTask<Void, Void, List<ClientMessageInfo>> {
        @Override
        protected List<ClientMessageInfo> doInBackground(Void... voids) {
            return loadData();
        }

        @Override
        protected void onPostExecute(List<ClientMessageInfo> list) {
            setData(list);
        }
    }
}
