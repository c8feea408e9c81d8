/*
 * Shows a first-run checklist of six service options, all switched on, and lets the user toggle
 * each one by tapping its row. On close it writes the choices into settings and moves on to the
 * user info step. defineScrollView builds the shared items list and hands that same list to the
 * inner Adapter, so a tap in onClick changes the value that the adapter draws and that
 * onCloseClick reads. The position of each entry in the list is what ties it to a setting key, so
 * the list order and the indexes used later must stay in step.
 */
package guru.gnom_dev.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.DatesServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.adapters.RecyclerViewHelper;
import guru.gnom_dev.ui.controls.RecyclerTouchListener;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.List;

public class RegisterInitialSettingsFragment extends GnomFragment implements RecyclerTouchListener.ClickListener {
    /**
     * Index of the fourth item. Both onCloseClick and the permission result for request 151 use it
     * to reach the same row.
     */
    private static final int PREF_RECORD_CALLS_INDEX = 3;
    @BindView(R.id.mainScrollView)
    View mainScrollView;
    private RecyclerViewHelper recyclerViewHelper;
    /**
     * Filled by defineScrollView and null until then, which onRequestPermissionsResult checks for.
     */
    private ArrayList<Item> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_initial_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        defineScrollView(mainScrollView);
        // Runs ensureDateCreated for today's id on a separate plain thread so the call stays off
        // the main thread. Nothing waits for it or reads a result.
        new Thread(() -> {
            DatesServices.ensureDateCreated(DateUtils.getTodayId());
        }).start();
    }

    @OnClick(R.id.closeButton)
    public void onCloseClick() {
        // Index 0 maps to prefs_serv_type. When index 1 is off, the notification defaults are
        // reset with setDefaultsList(null, 0) and the booking update SMS flag is cleared; when it
        // is on, neither is touched.
        SettingsServices.setBool("prefs_serv_type", items.get(0).value);
        if (!items.get(1).value) {
            NotificationEntity.setDefaultsList(null, 0);
            SettingsServices.setBool("prefs_sendSMS_notification_update_booking", false);
        }
        // read but not stored
        boolean useChat = items.get(2).value;
        ExtendedPreferences.setInt("WANT_KNOW_ABOUT_WEBPAGE", items.get(PREF_RECORD_CALLS_INDEX).value ? 1 : 0);
        SettingsServices.setBool("prefs_use_materials", items.get(4).value);
        SettingsServices.setBool("prefs_use_sells", items.get(5).value);
        // Builds one character per item in list order for tracking. For example, with only the
        // second row turned off the value sent is 101111.
        String s = "";
        for (Item item :
                items) {
            s += item.value ? "1" : "0";
        }
        TrackUtils.onAction(this, "Result", "v", s);
        ((AuthActivity) getActivity()).startFragment(AuthActivity.FRAGMENT_USER_INFO);
    }

    /**
     * Casts the view bound as mainScrollView to RecyclerView, so that layout element must be one.
     * The use_services array needs at least six entries, otherwise the index reads throw
     * ArrayIndexOutOfBoundsException.
     */
    private void defineScrollView(View barView) {
        items = new ArrayList<>();
        String[] useServices = barView.getContext().getResources().getStringArray(R.array.use_services);
        // The order of these adds fixes indexes 0 to 5 as read in onCloseClick, and every item
        // starts switched on.
        items.add(new Item(useServices[0], R.drawable.wrench, true));
        items.add(new Item(useServices[1], R.drawable.vector_sms, true));
        items.add(new Item(useServices[2], R.drawable.vector_chat, true));
        items.add(new Item(useServices[3], R.drawable.vector_window, true));
        items.add(new Item(useServices[4], R.drawable.vector_soap, true));
        items.add(new Item(useServices[5], R.drawable.products, true));

        // The same list object goes to the adapter, so toggling an Item here shows up in
        // onBindViewHolder after a notify.
        recyclerViewHelper = new RecyclerViewHelper(getActivity(), ((RecyclerView) barView), new Adapter(items));
        recyclerViewHelper.setTouchListener(this);
    }

    @Override
    public void onDestroy() {
        // recyclerViewHelper is only set once defineScrollView has run, hence the null check.
        if (recyclerViewHelper != null)
            recyclerViewHelper.dispose();
        super.onDestroy();
    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {
        // Ignores positions outside the list, such as a tap that did not land on a row. A valid
        // tap flips the value and rebinds every row to redraw the checkbox.
        if (position >= 0 && position < items.size()) {
            items.get(position).value = !items.get(position).value;
            recyclerViewHelper.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onLongClick(View view, int position) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 151 is handled here. allGranted is the AND of all results, so one
        // denial makes it false, while an empty result array leaves it true. The fourth item stays
        // on only if it was already on and every permission was granted; it is never switched on
        // here.
        if (requestCode == 151) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                allGranted = allGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (items != null) {
                items.get(PREF_RECORD_CALLS_INDEX).value = items.get(PREF_RECORD_CALLS_INDEX).value && allGranted;
                recyclerViewHelper.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Row model. value is the only field changed after construction, and it is what the checkbox
     * shows.
     */
    private static class Item {
        private final String title;
        private int iconId;
        public boolean value;

        public Item(String title, int iconId, boolean value) {
            this.title = title;
            this.iconId = iconId;
            this.value = value;
        }
    }

    /**
     * Draws each Item as an icon, a title and a checkbox icon, reading the list it was given on
     * every bind.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private final List<Item> items;

        public Adapter(List<Item> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_initial_settings_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Item item = items.get(position);
            holder.imageView.setImageResource(item.iconId);
            // The row icon is tinted with the theme's fore_color_descr_def color, resolved through
            // GUIUtils.
            DrawableCompat.setTint(holder.imageView.getDrawable(), ContextCompat.getColor(
                    getContext(), GUIUtils.getThemeColor(getContext(), R.attr.fore_color_descr_def)));
            holder.title.setText(item.title);
            // Checked rows use the active checkbox tinted with apptheme_color. Unchecked rows use
            // the plain checkbox with the same theme color as the icon.
            holder.valueImageView.setImageResource(item.value ? R.drawable.vector_checkbox_active : R.drawable.vector_checkbox);
            DrawableCompat.setTint(holder.valueImageView.getDrawable(), ContextCompat.getColor(getContext(), item.value ?
                    R.color.apptheme_color : GUIUtils.getThemeColor(getContext(), R.attr.fore_color_descr_def)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the three child views of item_initial_settings_list once per holder, so each
         * bind does not search the view tree.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private AppCompatImageView imageView;
            private TextView title;
            private AppCompatImageView valueImageView;

            public ViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.imageView);
                title = view.findViewById(R.id.titleTextView);
                valueImageView = view.findViewById(R.id.valueImageView);
            }
        }
    }
}
