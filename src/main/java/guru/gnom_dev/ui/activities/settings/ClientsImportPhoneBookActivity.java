/*
 * Shows the phone-book contacts that a view model loads, lets the user tick contacts to import,
 * filter them by name or phone, and pick client categories, then saves the ticked contacts as
 * clients. `viewModel.loadData` fills LiveData, whose observer `setData` feeds the list helper.
 * Rows are built by `onGetChildView`. A search runs `FetchCompatibleTask` over
 * `viewModel.getPhoneClient()` off the main thread. Tapping a row runs `LoadClientByNumber` and
 * then opens `ClientEditActivity`, and an OK result reloads the list. At most one task of each
 * kind is kept, and `terminateBackgroundLoadTasks` cancels both before a new one starts and in
 * `onDestroy`.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.PhoneBookClientEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.misc.ListSearchHelper;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.view_model.ClientImportPhoneBookViewModel;

import java.util.ArrayList;
import java.util.List;

public class ClientsImportPhoneBookActivity extends GnomActionBarActivity {


    @BindView(R.id.parent)
    ViewGroup parent;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.noResultTextView)
    TextView noResultTextView;
    private ClientImportPhoneBookViewModel viewModel;
    /**
     * Kept in a field so that `onDestroy` can remove this same observer instance.
     */
    private final Observer<List<PhoneBookClientEntity>> contactsObserver = this::setData;
    private ListSearchHelper listSearchHelper;
    /**
     * Both tasks are held so they can be cancelled before a replacement starts or when the
     * activity is destroyed.
     */
    private AsyncTask<String, Void, List<PhoneBookClientEntity>> getCompatibleClientsTask;
    private AsyncTask<String, Void, ClientSynchEntity> getClientByPhoneNumber;

    private DraggableRecyclerViewBasedActivityHelper<PhoneBookClientEntity> listViewHelper;

    /**
     * These request codes go to `ClientEditActivity` and also pick the branch taken in
     * `LoadClientByNumber`.
     */
    private static final int EDIT_CLIENT = 100;
    private static final int NEW_CLIENT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_clients_import_phone_book);

        setTitle(String.format("%s %s",getString(R.string.import_text),
                TextUtilsExt.toLowerCase(getString(R.string.add_from_phonebook))));
        viewModel = new ViewModelProvider(this).get(ClientImportPhoneBookViewModel.class);
        viewModel.getClientsData().observe(this,contactsObserver);

        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, R.layout.item_menuitem_setting);
        listViewHelper.setUp(parent);
        listViewHelper.setInviteUserToAddFirstEntity(true);
        listViewHelper.setDraggableItems(false);
        // Every row is bound by `onGetChildView`, so list rows depend on
        // `R.layout.item_menuitem_setting` containing the ids looked up there.
        listViewHelper.setChildViewFactory(this::onGetChildView);


        // Runs before `initSearchHelper`, so `listSearchHelper` stays null until then, which is
        // why `onCreateOptionsMenu` checks it.
        loadData();

        initSearchHelper();


    }

    private void loadData() {
        // Hides the no-result text while loading, and `setData` calls `showLoading(false)` once
        // LiveData delivers.
        showLoading(true);
        viewModel.loadData(this);
    }

    private void showLoading(boolean show) {
        if (progressBar != null)
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        if (noResultTextView != null) {
            noResultTextView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void initSearchHelper() {
        listSearchHelper = new ListSearchHelper(this, 3) {
            @Override
            public void onSearch(String s) {
                // A cancelled AsyncTask does not reach `onPostExecute`, so results from an older
                // query never overwrite those of the newest one.
                terminateBackgroundLoadTasks();
                getCompatibleClientsTask = new FetchCompatibleTask(s, true).execute();
            }

            @Override
            public void onSearchFieldShow(boolean isShow) {
                super.onSearchFieldShow(isShow);
                // Closing the search field reloads the full list from the view model, which
                // replaces the filtered rows.
                if (!isShow) {
                    TrackUtils.onAction(this, "menuClick", "id", "actionHideSearch");
                    loadData();
                }
            }
        };
        listSearchHelper.setIsStartExternally(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_with_search, menu);

        getMenuInflater().inflate(R.menu.activity_with_settings, menu);
        // The settings item is reused as the category picker with a different icon, and
        // `onOptionsItemSelected` handles it.
        MenuItem menuItem = menu.findItem(R.id.action_settings);
        if (menuItem != null) {
            menuItem.setIcon(R.drawable.price_list);
        }


        if (listSearchHelper != null)
            listSearchHelper.init(menu, Menu.NONE);

        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!canProcessMenuClick())
            return super.onOptionsItemSelected(item);
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            // Opens group selection preselected from the current category string, and the choice
            // comes back through `onSelectCategories`.
            ClientEditCommonPageFragment.selectClientGroups(this, viewModel.getClientCategoryStr(), false, null,this::onSelectCategories);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the category string as ids wrapped in semicolons. For example, ids 4 and 7 give
     * ";4;7;". An empty selection gives an empty string, which `importClient` treats as no
     * categories to apply.
     */
    public void onSelectCategories(List<ClientCategory> selectedCategories, Object obj) {
        StringBuilder sb = new StringBuilder();

        for (ClientCategory c : selectedCategories) {
            sb.append(";").append(c.id);
        }
        if (sb.length() > 0)
            sb.append(";");

        viewModel.setClientCategoryStr(sb.toString());
    }

    @Optional
    @OnClick(R.id.mainSaveButton)
    public void importClient() {

        List<ClientSynchEntity> addClient = viewModel.getAddClient();

        if (addClient != null && addClient.size() > 0) {
            for (ClientSynchEntity importClient : addClient) {
                // Phones are checked on each client before it is saved.
                importClient.checkPhones();

                // With no categories chosen, the client's own categories are left as they are.
                if (!TextUtils.isEmpty(viewModel.getClientCategoryStr())) {
                    importClient.setCategories(viewModel.getClientCategoryStr());
                }
                new ClientServices().saveClient(null, importClient, true);
            }
        }
        // Sync start, the success snack and `finish` all run even when no contact was ticked.
        DataSynchService.start(this);

        GUIUtils.makeSnack(this, getString(R.string.operation_succeed));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Tasks are cancelled first so that their `onPostExecute` does not run against helpers
        // disposed below.
        terminateBackgroundLoadTasks();

        if (listSearchHelper != null) {
            listSearchHelper.dispose();
            listSearchHelper = null;
        }

        if (listViewHelper != null)
            listViewHelper.dispose();

        listViewHelper = null;

        // The observer is removed before the view model reference is dropped, because it cannot be
        // reached afterwards.
        viewModel.getClientsData().removeObserver(contactsObserver);
        viewModel = null;

        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result from the editor reloads the contacts, and a failure during reload is
        // logged through `ErrorServices` instead of crashing.
        if (resultCode == RESULT_OK) {
            try {

                loadData();

            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }
    }


    /**
     * A null client is ignored. Otherwise any running search is cancelled too, because
     * `terminateBackgroundLoadTasks` clears both tasks.
     */
    private void startClientEdit(ClientSynchEntity client, int requestCode) {
        if (client != null) {
            terminateBackgroundLoadTasks();
            getClientByPhoneNumber = new LoadClientByNumber(client,requestCode,this).execute();
        }
    }

    /**
     * Resolves the tapped contact against stored clients in the background, then opens the client
     * editor with the result.
     */
    private class LoadClientByNumber extends AsyncTask<String, Void, ClientSynchEntity> {

        ClientSynchEntity client;
        int requestCode;
        Context context;
        public LoadClientByNumber(ClientSynchEntity client,int requestCode,Context context ) {
            this. client = client;
            this.requestCode = requestCode;
            this.context = context;
       }

        @Override
        protected ClientSynchEntity doInBackground(String... strings) {
            try{
                ClientsDA clientDA = ClientsDA.getInstance();

                // If a stored client has the same id, it replaces the one passed in.
                ClientSynchEntity dbClient = clientDA.getClientById(client.getId());
                if (dbClient != null)
                    this.client = dbClient;

                // When editing, each phone is tried in order, and the first phone that finds a
                // stored client replaces `client` with the first result.
                if (requestCode == EDIT_CLIENT) {


                    String phones[] = client.getAllPhones();

                    for (String phone : phones) {

                        List<ClientSynchEntity> result = clientDA.getClientsByRawText(phone,
                                1, false);
                        if (!result.isEmpty()) {
                            dbClient = result.get(0);
                            client = dbClient;
                            break;
                        }
                    }
                }else if (requestCode == NEW_CLIENT){
                    // A new client gets the currently selected category string, which may be
                    // empty.
                    client.setCategories(viewModel.getClientCategoryStr());
                }

                return client;


            }catch (Exception ex){
                // On any failure the error is saved and null is returned as the result.
                ErrorServices.save(ex);
                return null;
            }

        }

        @Override
        protected void onPostExecute(ClientSynchEntity client) {
            // The editor gets the `client` field rather than the result parameter, so it opens
            // even when the background step returned null.
            Intent clientEditIntent = new Intent(context, ClientEditActivity.class);

            clientEditIntent.putExtra("client", this.client);
            startActivityForResult(clientEditIntent, requestCode);
        }
    }


    /**
     * Cancels and clears both background tasks. It can be called repeatedly because each task is
     * null-checked.
     */
    private void terminateBackgroundLoadTasks() {
        if (getCompatibleClientsTask != null) {
            getCompatibleClientsTask.cancel(true);
            getCompatibleClientsTask = null;
        }

        if(getClientByPhoneNumber != null){
            getClientByPhoneNumber.cancel(true);
            getClientByPhoneNumber = null;
        }
    }

    /**
     * Runs `fetchCompatibleData` with the text and flag given to its constructor, then hands the
     * list to `onFetchedCompatibleData` on the main thread.
     */
    private class FetchCompatibleTask extends AsyncTask<String, Void, List<PhoneBookClientEntity>> {

        private final String text;
        private final boolean isSearchUsser;

        public FetchCompatibleTask(String text, boolean isSearchUsser) {

            this.text = text;
            this.isSearchUsser = isSearchUsser;
        }

        @Override
        protected List<PhoneBookClientEntity> doInBackground(String... strings) {
            return fetchCompatibleData(text, isSearchUsser);
        }

        @Override
        protected void onPostExecute(List<PhoneBookClientEntity> phoneBookClients) {
            onFetchedCompatibleData(phoneBookClients, isSearchUsser);
        }
    }

    private void onFetchedCompatibleData(List<PhoneBookClientEntity> phoneBookClients, boolean isSearchUsser) {

        // The list is replaced only for user searches, but the no-result text is updated in every
        // case.
        if (listViewHelper != null && isSearchUsser)
            listViewHelper.setDataSource(phoneBookClients);
        if (noResultTextView != null) {
            noResultTextView.setVisibility((phoneBookClients.size() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Case-insensitive substring match on trimmed name or phone. For example, "ann" matches the
     * name "Anna" and "900" matches the phone "+7 900 123". Empty text, a missing view model or
     * missing contacts give an empty list. The view model is copied to a local first because
     * `onDestroy` may null the field while this runs off the main thread.
     */
    private List<PhoneBookClientEntity> fetchCompatibleData(String text, boolean isSearchUsser) {
        List<PhoneBookClientEntity> result = new ArrayList<>();
        ClientImportPhoneBookViewModel model = viewModel;
        if (!TextUtils.isEmpty(text) && model != null && model.getPhoneClient() != null) {

            String ltext = TextUtilsExt.toLowerCase(text).trim();


            if (isSearchUsser) {


                for (PhoneBookClientEntity phoneBookClient : model.getPhoneClient()) {
                    String cName = TextUtilsExt.toLowerCase(phoneBookClient.getClient().name).trim();
                    String phone = TextUtilsExt.toLowerCase(phoneBookClient.getClient().phone).trim();

                    if (cName.contains(ltext) || phone.contains(ltext)) {
                        result.add(phoneBookClient);

                    }
                }

            }


        }

        return result;
    }


    /**
     * Caches a row's child views, stored on the row under the `itemHolderTag` key.
     */
    static class ViewHolder {

        private TextView title;
        private TextView phone;
        private ImageView img;
        private ImageView navImage;
        private SwitchCompat haveClientSwtch;
        private LinearLayout layoutTxt;


    }

    private View onGetChildView(int index, PhoneBookClientEntity phoneBookClientEntity, View view, boolean isChild) {

        ViewHolder holder;
        // A recycled row that already has a holder skips the view lookups.
        if (!(view.getTag(R.string.itemHolderTag) instanceof ViewHolder)) {


            holder = new ViewHolder();


            holder.title = view.findViewById(R.id.titleTextView);
            holder.phone = view.findViewById(R.id.subtitleTextView);
            holder.img = view.findViewById(R.id.dragger);
            // The drag handle and navigation image from the shared item layout are hidden for this
            // list.
            holder.img.setVisibility(View.GONE);
            holder.navImage = view.findViewById(R.id.navImage);
            holder.navImage.setVisibility(View.GONE);
            holder.haveClientSwtch = view.findViewById(R.id.visibleImage);
            holder.layoutTxt = view.findViewById(R.id.layoutTxt);

            view.setTag(R.string.itemHolderTag, holder);

        } else {
            holder = (ViewHolder) view.getTag(R.string.itemHolderTag);
        }

        // The entity is tagged on the row, the switch and the text area so that listeners read the
        // entity bound at click time, not one captured from an earlier binding.
        view.setTag(R.string.itemValueTag, phoneBookClientEntity);
        holder.haveClientSwtch.setTag(R.string.itemValueTag, phoneBookClientEntity);
        holder.layoutTxt.setTag(R.string.itemValueTag, phoneBookClientEntity);


        holder.title.setText(phoneBookClientEntity.getClient().name);

        String phone = phoneBookClientEntity.getClient().phone;

        if (!TextUtils.isEmpty(phone)) {
            holder.phone.setText(phone);

            holder.phone.setVisibility(View.VISIBLE);
        } else {
            holder.phone.setVisibility(View.GONE);
        }

        // Tapping the text opens an existing client for editing and any other contact as a new
        // client.
        holder.layoutTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PhoneBookClientEntity phoneBookClient = (PhoneBookClientEntity) view.getTag(R.string.itemValueTag);

                if (phoneBookClient != null) {
                    if (phoneBookClient.getIsClient()) {
                        startClientEdit(phoneBookClient.getClient(), EDIT_CLIENT);
                    }else{
                        startClientEdit(phoneBookClient.getClient(), NEW_CLIENT);
                    }

                }
            }
        });

        // The listener is removed before `setChecked`, otherwise rebinding a recycled row would
        // add or remove clients in the view model.
        holder.haveClientSwtch.setOnCheckedChangeListener(null);
        if (phoneBookClientEntity.getIsClient())
            holder.haveClientSwtch.setChecked(true);
        else
            holder.haveClientSwtch.setChecked(false);

        holder.haveClientSwtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {

                PhoneBookClientEntity phoneBookClient = (PhoneBookClientEntity) compoundButton.getTag(R.string.itemValueTag);

                if (phoneBookClient != null) {
                    if (on){
                        // Switching on marks the contact as a client and adds it to the view
                        // model's import list, and switching off reverses both.
                        viewModel.setAddClient(phoneBookClient.setIsClient(true).getClient());
                    }
                    else {
                        viewModel.removeAddClient(phoneBookClient.setIsClient(false).getClient());
                    }
                }
            }
        });

        // Rows whose `isClient` is true at bind time get a switch that a tap cannot toggle.
        holder.haveClientSwtch.setClickable(!phoneBookClientEntity.getIsClient());


        return view;
    }

    /**
     * A null list is shown as empty. The no-result text follows the size of
     * `viewModel.getPhoneClient()`, not the size of `clientsList`.
     */
    private void setData(List<PhoneBookClientEntity> clientsList) {
        if (clientsList == null) {
            clientsList = new ArrayList<>();
        }

        listViewHelper.setDraggableItems(true);
        listViewHelper.setDataSource(clientsList);
        showLoading(false);

        if (noResultTextView != null) {
            noResultTextView.setVisibility((viewModel.getPhoneClient().size() == 0) ? View.VISIBLE : View.GONE);
        }
    }
}
