/*
 * Shows the service catalogue in a draggable recycler list with a fast scroller, each row filled
 * by onGetChildView. Tapping a row, or the add button, starts ServiceEditActivity for a result,
 * with the service or null in the "entity" extra. Any return carrying that request code reloads
 * every service from ServiceServices. servicesList is one list shared by the adapter and the
 * helper, so refreshing goes through the helper and the field is never replaced. The two static
 * methods build a dialog that picks add or delete, and a panel of number fields, one per price
 * category.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import androidx.core.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.l4digital.fastscroll.FastScroller;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.ServiceSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarAddActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.adapters.FastScrollListAdapter;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * The services catalogue: a draggable list opening ServiceEditActivity; the add button creates a
 * service.
 */
public class PreferenceServiceListActivity extends GnomActionBarAddActivity {
    /**
     * Request code; onActivityResult reloads the list only for this code.
     */
    private static final int SERVICE_EDIT_ACTIVITY = 10;

    /**
     * fastScroller, cancelBtn, noResultTextView and shimmerLayout are checked for null at every
     * use below.
     */
    View mainActionButton;
    DraggableRecyclerView scrollRecyclerView;
    TextView noResultTextView;
    ViewGroup parentLayout;
    ShimmerFrameLayout shimmerLayout;
    FastScroller fastScroller;
    ConstraintLayout cancelBtn;
    TextView selectTxt;

    /**
     * Final because the adapter and the helper keep this same instance; replacing it would leave
     * them on the old list.
     */
    private final List<ServiceSynchEntity> servicesList = new ArrayList<>();
    private DraggableRecyclerViewBasedActivityHelper<ServiceSynchEntity> listViewHelper;
    /**
     * Read once, when the activity object is created, so a change to "prefs_price_cat" only shows
     * on a new instance.
     */
    private final boolean showPriceCategories = SettingsServices.getBool("prefs_price_cat", false);

    /**
     * Asks whether to add (true) or remove (false) something for a group of items.
     */
    public static void choosePackOperation(Activity activity, String title, Action1<Boolean> onSelected) {
        // The integer in each pair is the answer code: 1 means add and 0 means delete.
        List<Pair<Integer, String>> items = new ArrayList<>();
        items.add(new Pair<>(1, activity.getString(R.string.add)));
        items.add(new Pair<>(0, activity.getString(R.string.delete)));
        // Compares the chosen value with 1, so "add" calls onSelected(true) and "delete" calls
        // onSelected(false).
        GUIUtils.showDialogAsContextMenu(activity, items, null, (dlg, value) -> onSelected.call(((Integer) value) == 1));
    }

    /**
     * One row per price category with a number field; the fields are put into values in the same
     * order.
     */
    public static LinearLayout fillPriceCategoriesPanel(Context context, EditText[] values, List<PriceCategory> categories) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding goes on the left, top and right only; the bottom is 0.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        layout.setPadding(padding, padding, padding, 0);
        // Stops at the shorter of the two: with 3 categories and an array of 2, only the first two
        // rows are built and the third category gets no field.
        for (int i = 0; i < categories.size() && i < values.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView title = new TextView(context);
            title.setText(categories.get(i).getTitle());
            // Zero width with weight 1 for both the title and the field splits each row in equal
            // halves.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            EditText editText = new EditText(context);
            // Accepts signed decimals such as -12.5.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // The tag holds the category id, so a caller can match each field to its category
            // without relying on order.
            editText.setTag(categories.get(i).id);
            row.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The caller's array is filled in place and read after the dialog closes.
            values[i] = editText;
            layout.addView(row);
        }
        return layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_service_list);
        setTitle(R.string.prefs_services_list);

        // The helper is created before the adapter because the adapter takes the helper.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, R.layout.item_service_draggable);
        FastScrollListAdapter<ServiceSynchEntity> adapter = new FastScrollListAdapter<>(this, servicesList, scrollRecyclerView, listViewHelper);
        // setUp must run before loadData, because loadData fills the list through this helper.
        listViewHelper.setUp(parentLayout, false, adapter, servicesList);
        listViewHelper.setInviteUserToAddFirstEntity(true);
        listViewHelper.setOnItemClickListener(this::showService);
        listViewHelper.setChildViewFactory(this::onGetChildView);
        // The adapter also serves as the section indexer behind the fast scroller's labels.
        if (fastScroller != null) {
            fastScroller.setSectionIndexer(adapter);
            fastScroller.attachRecyclerView(scrollRecyclerView);
        }
        if (cancelBtn != null)
            cancelBtn.setVisibility(View.GONE);
        // Loads the data last, once the helper, adapter and scroller are wired.
        loadData();
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.mainActionButton);
    }

    private void loadData() {
        // setDataSource copies into servicesList (the helper's own list), so it gets a new list.
        listViewHelper.setDataSource(new ServiceServices().getAllServices());
        // Set after the data, so an empty catalogue shows the no-result text.
        if (noResultTextView != null)
            noResultTextView.setVisibility(servicesList.isEmpty() ? View.VISIBLE : View.GONE);
        // The service query runs inside this call, so the shimmer is hidden as soon as it returns.
        if (shimmerLayout != null)
            shimmerLayout.setVisibility(View.GONE);
        TrackUtils.onAction(this, "Load", "Cnt", "" + servicesList.size());
    }

    private View onGetChildView(int viewId, ServiceSynchEntity item, View view, boolean orientationChanged) {
        // Keeps the service on the row view under the itemValueTag key.
        view.setTag(R.string.itemValueTag, item);
        TextView title = view.findViewById(R.id.titleTextView);
        TextView subtitle = view.findViewById(R.id.subtitleTextView);
        TextView subtitle2 = view.findViewById(R.id.subtitle2TextView);
        // As in ChooseServiceListActivity: the title, then the name and the time/cost line.
        String[] description = item.getDescriptionForList(this, showPriceCategories);
        if (title != null)
            title.setText(item.getTitleForList());
        if (subtitle != null) {
            subtitle.setText(description[0]);
            // TextUtils.isEmpty also treats null as empty, so a missing first line hides the view.
            subtitle.setVisibility(TextUtils.isEmpty(description[0]) ? View.GONE : View.VISIBLE);
        }
        if (subtitle2 != null) {
            subtitle2.setText(description[1]);
            subtitle2.setVisibility(TextUtils.isEmpty(description[1]) ? View.GONE : View.VISIBLE);
        }
        View colorBadge = view.findViewById(R.id.colorBadgeView);
        // Service rows never show the colour badge.
        if (colorBadge != null)
            colorBadge.setVisibility(View.GONE);
        return view;
    }

    private void showService(ServiceSynchEntity service) {
        Intent intent = new Intent(this, ServiceEditActivity.class);
        intent.putExtra("entity", service);
        startActivityForResult(intent, SERVICE_EDIT_ACTIVITY);
    }

    @Override
    public void onAddActionButton() {
        // A null entity asks ServiceEditActivity for a new service.
        showService(null);
    }

    /**
     * Only hides the cancel button; no other selection state is cleared here.
     */
    public void cancelSelect() {
        if (cancelBtn != null)
            cancelBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result code is, so a cancelled edit also refreshes the list.
        if (requestCode == SERVICE_EDIT_ACTIVITY)
            loadData();
    }
}
