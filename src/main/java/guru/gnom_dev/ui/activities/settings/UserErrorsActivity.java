/*
 * Shows the stored user error entries in a non-draggable recycler list built by
 * DraggableRecyclerViewBasedActivityHelper, which this activity creates in onCreate and disposes
 * in onDestroy. The helper calls back into the activity for item clicks, context menu entries and
 * child view binding. Clicking an entry of type 1 opens the system permissions screen. The context
 * menu's delete entry and the toolbar delete action both end in loadData.
 */
package guru.gnom_dev.ui.activities.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.UserErrorEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.adapters.DraggableRecyclerViewBasedActivityHelper;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;

public class UserErrorsActivity extends GnomActionBarActivity {
    /**
     * Menu id placed in the context menu pair and checked again in onContextMenuSelected, so both
     * sides must use this same constant.
     */
    private static final int MENU_VALUE_DELETE = 3;

    private DraggableRecyclerViewBasedActivityHelper<UserErrorEntity> listViewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The item layout must contain titleTextView, subtitleTextView and dragger, because
        // onGetChildView looks them up by id.
        listViewHelper = new DraggableRecyclerViewBasedActivityHelper<>(this, R.layout.item_spaced_draggable);
        listViewHelper.setUp();

        listViewHelper.setInviteUserToAddFirstEntity(false);

        listViewHelper.setOnItemClickListener( this::onItemClick);

        setTitle(getString(R.string.user_error_list));
        
        loadData();

        listViewHelper.setContextMenuListener( this::fillContextMenuItems, this::onContextMenuSelected);
        // Dragging is turned off here, and onGetChildView also hides each row's drag handle.
        listViewHelper.setDraggableItems(false);

        listViewHelper.setChildViewFactory( this::onGetChildView);
    }

    public void onItemClick(UserErrorEntity userError) {
        // Only type 1 has a click action; clicks on other types do nothing.
        if (userError.type == 1) {
            GUIUtils.showSystemPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is disposed only if onCreate got far enough to create it; clearing the field
        // afterwards keeps later callbacks from using a disposed helper.
        if (listViewHelper != null) {
            listViewHelper.dispose();
        }
        listViewHelper = null;
        super.onDestroy();
    }

    /**
     * The convertView passed in is read with getTag straight away, so it must not be null. The
     * ViewHolder is cached under itemHolderTag so the id lookups run once per view. The entity is
     * stored again under itemValueTag on every bind, because a reused view may now show a
     * different entry.
     */
    private View onGetChildView(int index, final UserErrorEntity data, final View convertView, final boolean isItem) {
        View view = convertView;

        ViewHolder holder;
        Object currentTag = view.getTag(R.string.itemHolderTag);
        if (!(currentTag instanceof ViewHolder)) {
            holder = new ViewHolder();
            holder.title = view.findViewById(R.id.titleTextView);
            holder.subTitle = view.findViewById(R.id.subtitleTextView);
            holder.dragger = view.findViewById(R.id.dragger);
            // The handle is hidden only when the holder is first created; reused views keep it
            // hidden.
            holder.dragger.setVisibility(View.GONE);
            view.setTag(R.string.itemHolderTag, holder);
        } else {
            holder = (ViewHolder) currentTag;
        }

        view.setTag(R.string.itemValueTag, data);
        holder.title.setText(data.name);
        // The subtitle is the short date-time of the entry's creation, a space, then its message.
        holder.subTitle.setText(DateUtils.toShortDateTime(data.created) + " " + data.message);

        return view;
    }

    static class ViewHolder {
        public ImageView dragger;
        private TextView title;
        private TextView subTitle;
    }

    private void fillContextMenuItems(final UserErrorEntity selectedItem, ArrayList<Pair<Integer, String>> menuItems) {
            menuItems.add(new Pair<>(MENU_VALUE_DELETE, getString(R.string.delete)));
    }

    private void onContextMenuSelected(final UserErrorEntity selectedItem, final RecyclerListAdapter recyclerListAdapter, final int selectedValue) {
        if (selectedValue == MENU_VALUE_DELETE) {
            loadData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_with_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick refuses the click, the base class handles it instead.
        if (!canProcessMenuClick())
            return super.onOptionsItemSelected(item);

        if (item.getItemId() != R.id.action_delete)
            return super.onOptionsItemSelected(item);

        loadData();
        return true;
    }

    private void loadData() {
    }

}
