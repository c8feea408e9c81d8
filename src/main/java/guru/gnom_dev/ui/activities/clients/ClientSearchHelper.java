/*
 * Adds client autocomplete to a text field. Once the typed text is longer than two characters, a
 * background task looks up matching clients and sets them as the field's dropdown adapter. Picking
 * an entry puts the client's name in the field and the client object in the field's tag, where
 * callers read the selection. setup attaches the listeners and dispose detaches them. A search
 * that finishes after dispose is ignored.
 */
package guru.gnom_dev.ui.activities.clients;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.adapters.ClientEntitySimpleAdapter;

import java.util.List;

public class ClientSearchHelper {
    private AutoCompleteTextView targetAutoCompleteText;

    public ClientSearchHelper(AutoCompleteTextView target){
        targetAutoCompleteText =target;
    }

    private TextWatcher textChangeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            // Every edit that leaves more than two characters starts a new task, and earlier tasks
            // are not cancelled.
            if (s.length() > 2) {
                ClientSearchTask search = new ClientSearchTask();
                search.execute(s);
            }
        }
    };

    public void setup(){
        this.targetAutoCompleteText.addTextChangedListener(this.textChangeWatcher);
        this.targetAutoCompleteText.setOnItemClickListener((adView, view, postion, id) -> {
            ClientSynchEntity client = (ClientSynchEntity) adView.getAdapter().getItem(postion);
            // The placeholder row added when nothing matches has no id, so choosing it clears both
            // the text and the tag instead of selecting a client.
            if (TextUtils.isEmpty(client.id)) {
                this.targetAutoCompleteText.setText("");
                this.targetAutoCompleteText.setTag(null);
            } else {
                this.targetAutoCompleteText.setText(client.name);
                this.targetAutoCompleteText.setTag(client);
            }
        });
    }

    public void dispose(){
        if (this.textChangeWatcher != null && this.targetAutoCompleteText != null) {
            this.targetAutoCompleteText.removeTextChangedListener(this.textChangeWatcher);
        }
        if (this.targetAutoCompleteText != null) {
            this.targetAutoCompleteText.setOnItemClickListener(null);
            // Setting the field to null is what makes a late onPostExecute return without touching
            // the view.
            this.targetAutoCompleteText = null;
        }
    }

    class ClientSearchTask extends AsyncTask<String, Integer, List<ClientSynchEntity>> {

        @Override
        protected List<ClientSynchEntity> doInBackground(String... param) {
            List<ClientSynchEntity> list = ClientServices.getClientsByRowText(param[0], 7);
            // An empty result is replaced by one placeholder with no id, whose name is the
            // no-results text, so the dropdown still shows a row.
            if (list.size() == 0) {
                ClientSynchEntity item = new ClientSynchEntity();
                item.name = DBTools.getContext().getString(R.string.no_clients_result);
                list.add(item);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ClientSynchEntity> clientSynchEntities) {
            super.onPostExecute(clientSynchEntities);
            // the helper may have been disposed while the search was running
            if (targetAutoCompleteText == null) {
                return;
            }
            ArrayAdapter<ClientSynchEntity> adapter = new ClientEntitySimpleAdapter(targetAutoCompleteText.getContext().getApplicationContext(),
                    clientSynchEntities);
            // Replacing the adapter swaps the whole suggestion list for the latest result that
            // arrives.
            targetAutoCompleteText.setAdapter(adapter);
        }
    }
}
