/*
 * Hosts a client tree fragment and adds a category filter, a client search and a title showing how
 * many clients match. The filter is held as two semicolon-joined id strings, one for included and
 * one for excluded categories. Both strings survive activity recreation, are passed to the
 * fragment on every reload and decide the tint of the options icon. Choosing a single client in
 * the search screen clears the filter and reloads the tree around that client.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;

import java.util.List;

public class ClientTreeFragmentActivity extends GnomActionBarActivity {

    /**
     * Request code for the search screen; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int FIND_CLIENT = 12;

    /**
     * Last client picked in the search screen; its id is the target passed to the fragment.
     */
    private ClientSynchEntity targetClient;
    ClientTreeFragment startFragment;

    /**
     * Semicolon-joined ids of included categories, built by getCategoresIds; empty means no
     * inclusion filter, and categoriesOff holds the excluded ones the same way.
     */
    String categoriesOn = "";
    String categoriesOff = "";
    private MenuItem optionsMenu;
    private MenuItem searchMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_fragment_container);

            // The title starts with the unfiltered total; onGetCategories replaces it with the
            // filtered count.
            setCountForTitle(new ClientsDA().getCount());
            // On first creation the fragment is built and given the launch extras as arguments;
            // after recreation the fragment manager has already restored it, so it is looked up
            // rather than added a second time.
            if (savedInstanceState == null) {
                startFragment = new ClientTreeFragment();

                Bundle bundle = getIntent().getExtras();
                if (bundle != null)
                    startFragment.setArguments(bundle);

                // Add the fragment to the 'fragment_container' FrameLayout
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, startFragment);
                fragmentTransaction.commit();
            } else {
                startFragment = (ClientTreeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // These keys must stay identical to the ones written in onSaveInstanceState, or
                // the filter is lost on rotation.
                categoriesOn = savedInstanceState.getString("\u0441ategoriesOn", "");
                categoriesOff = savedInstanceState.getString("\u0441ategoriesOff", "");
            }
        } catch (Exception e) {
            // Setup failures are recorded instead of thrown, so startFragment can stay null; the
            // inset callback checks for that.
            ErrorServices.save(e);
        }
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(this, R.id.toolBarCover, 0, insets -> {
            if (startFragment != null)
                startFragment.setInsetBottom(insets.bottom);
            return null;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("\u0441ategoriesOn", categoriesOn);
        outState.putString("\u0441ategoriesOff", categoriesOff);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_client_plain, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are cached on every prepare so that refreshToolBar can re-tint the icon after the
        // filter changes.
        searchMenu = menu.findItem(R.id.action_search);
        optionsMenu = menu.findItem(R.id.action_options);
        refreshToolBar();
        return super.onPrepareOptionsMenu(menu);
    }

    private void refreshToolBar() {
        if (optionsMenu != null) {
            optionsMenu.setVisible(true);
            // The icon turns to the warning colour while either filter list is non-empty, as a cue
            // that the tree is filtered; the toolbar drops icons once the menu is prepared.
            if (optionsMenu.getIcon() != null)
                DrawableCompat.setTint(optionsMenu.getIcon(), ContextCompat.getColor(this, TextUtils.isEmpty(categoriesOn + categoriesOff) ? GUIUtils.getThemeColor(this, R.attr.menu_icon) : R.color.warning));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!canProcessMenuClick()) return super.onOptionsItemSelected(item);

        int id = item.getItemId();
        if (id == R.id.action_options) {

            // Without business access the click falls through to default handling and no dialog
            // opens.
            if (!PaymentLogic.canUseBusiness(this)) return super.onOptionsItemSelected(item);
            // The current filter is passed in so the dialog opens with the existing selection; the
            // choice comes back through onGetCategories.
            ClientEditCommonPageFragment.getClientGroupsFilter(this, categoriesOn, categoriesOff, null, this::onGetCategories);
            return true;

        } else if (id == R.id.action_search) {

            if (!PaymentLogic.canUseBusiness(this)) return super.onOptionsItemSelected(item);

            Intent intent = new Intent(this, ClientSearchActivity.class);
            intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
            intent.putExtra("searchStart", ClientSearchActivity.CATEGORY_DEFAULT);
            // Only single selection is requested, and onActivityResult ignores any result that
            // does not hold exactly one client.
            intent.putExtra("singleSelect", 1);
            startActivityForResult(intent, FIND_CLIENT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Filter callback: turns both category lists into id strings, reloads the fragment with no
     * target client, recounts the title using the same filter and re-tints the icon. The tag is
     * unused and the returned value is always null.
     */
    private String onGetCategories(List<ClientCategory> res, List<ClientCategory> not_res, Object tag) {
        categoriesOn = getCategoresIds(res);
        categoriesOff = getCategoresIds(not_res);
        startFragment.loadTargetEntity(null, categoriesOn, categoriesOff);
        setCountForTitle(new ClientsDA().getCountByCategoriesFilter(categoriesOn, categoriesOff));
        refreshToolBar();
        return null;
    }

    private void setCountForTitle(int count) {
        setTitle(getString(R.string.clients) + " (" + count + ")");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FIND_CLIENT && resultCode == RESULT_OK && data != null) {
            Parcelable[] clients = (Parcelable[]) data.getExtras().get("clients");
            if (clients != null && clients.length == 1) {
                if (startFragment != null) {
                    // The filter is cleared before the found client is loaded, so the client
                    // appears in the unfiltered tree and the title falls back to the total count.
                    categoriesOn = "";
                    categoriesOff = "";
                    setCountForTitle(new ClientsDA().getCount());
                    targetClient = (ClientSynchEntity) clients[0];
                    startFragment.loadTargetEntity(targetClient.getId(), categoriesOn, categoriesOff);
                }
            }
            // Runs even when no single client came back, keeping the icon tint in line with the
            // current filter strings.
            refreshToolBar();
        }
    }

    /**
     * Example: categories with ids a, b and c produce "a;b;c", because the loop leaves a trailing
     * ';' that setLength removes. A null or empty list gives "", which is the no-filter value.
     */
    private String getCategoresIds(List<ClientCategory> res) {
        if (res == null || res.size() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (ClientCategory clientCategory : res) sb.append(clientCategory.id).append(";");
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        startFragment = null;
        super.onDestroy();
    }

    public static void start(Activity activity) {
        // Nothing is started when the business check fails.
        if (!PaymentLogic.canUseBusiness(activity)) return;
        activity.startActivity(new Intent(activity, ClientTreeFragmentActivity.class));
    }
}
