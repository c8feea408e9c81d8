/*
 * Builds and runs the app's side navigation drawer: a main list and a footer list of sections, a
 * profile header, a sync status bar, an upgrade button and a support panel. Which sections appear
 * depends on the account role read in onCreate. Plain users and isMarketolog accounts get fixed id
 * lists filtered by permissions. Admins get the stored, ordered NavigationMenuItemSetting list,
 * which is topped up with missing section ids as hidden entries and saved back. values and
 * footerValues are refilled in place and shown by two NavDrawerArrayAdapter instances, so each
 * rebuild is followed by notifyDataSetChanged and a height recalculation. A preference listener,
 * registered in onCreateView and removed in onDestroy, redraws header, menu and sync bar when
 * payment, highlight or sync-progress keys change, while clicks reach MainActivity as
 * MenuItemChangeEvent.
 */
package guru.gnom_dev.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.google.android.material.snackbar.Snackbar;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.squareup.picasso.Picasso;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientDatesServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.OnlineDatesServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.events.MenuItemChangeEvent;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.activities.MainActivityUserMessages;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.misc.UtilityListView;
import guru.gnom_dev.ui.activities.settings.GoogleCalSetupHelper;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rx.functions.Func0;

/**
 * The host activity must be a MainActivity and a GnomActionBarActivity whose layout contains
 * drawer_layout with menuBtn and badgeRound inside it, because setUp, onItemSelected and the
 * drawer callbacks cast and look these up without checking.
 */
public class NavigationDrawerFragment extends GnomFragment {

    /**
     * Section ids end up in NavigationMenuItemSetting.id and are saved by initMenuItems, so
     * changing a value breaks the match with entries already saved. SECTION_PROFILE is negative
     * and appears in none of the id lists below.
     */
    public final static int SECTION_PROFILE = -1;
    public static final int SECTION_ABOUT = 5;
    public final static int SECTION_LOGOUT = 6;
    public final static int SECTION_CHANGE_LOG = 16;

    public final static int SECTION_TASKS = 0;
    public final static int SECTION_CLIENTS = 1;
    public final static int SECTION_STATISTICS = 2;
    public final static int SECTION_HELP = 4;
    public final static int SECTION_RECORDS = 7;
    public final static int SECTION_MESSAGES = 8;
    public final static int SECTION_COMPANY_MANAGEMENT = 15;
    public final static int SECTION_STRUCTURE = 9;
    public final static int SECTION_SERVICES = 10;
    public final static int SECTION_MATERIALS = 11;//EXPENSES
    public final static int SECTION_GOODS = 12;
    public final static int SECTION_SCHEDULE = 13;
    public final static int SECTION_WISHES = 14;
    public final static int SECTION_AWAITING_CLIENTS = 17;
    public final static int SECTION_TRASH = 18;
    public final static int SECTION_ADD_CLIENT_FROM_CALL = 19;
    public final static int SECTION_WEB_CABINET = 20;
    public final static int SECTION_ONLINE_ORDERS = 21;
    public final static int SECTION_TIME_SLOTS = 22;
    public final static int SECTION_GUIDE = 23;
    public final static int SECTION_NOTES = 24;
    public final static int SECTION_DAY_DISCOUNTS = 25;

    /**
     * SECTION_SETTINGS and SECTION_DYNAMIC_STYLE lie far above the menu ids. The settings button
     * passes SECTION_SETTINGS straight to onItemSelected, with no list row behind it.
     */
    public static final int SECTION_SETTINGS = 3000;
    public static final int SECTION_DYNAMIC_STYLE = 4000;
    @BindView(R.id.navItemsList) public ListView mDrawerListView;
    @BindView(R.id.navItemsListFooter) public ListView fDrawerListView;
    @BindView(R.id.settingsButton) public View settingsButton;
    /**
     * adapter shows values and adapterFooter shows footerValues. updateMenuItems creates both
     * together. updateSynchLayout and the preference listener call notifyDataSetChanged on them,
     * so both must exist before those run.
     */
    private NavDrawerArrayAdapter adapter;
    private NavDrawerArrayAdapter adapterFooter;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    @BindView(R.id.profileDataLayout) LinearLayout profileDataLayout;
    @BindView(R.id.avatarImage) ImageView avatarImage;
    @BindView(R.id.defImage) ImageView defImage;
    @BindView(R.id.containerAvatar) CardView containerAvatar;
    public
    @BindView(R.id.supportButtonsPanel) View supportButtonsPanel;
    @BindView(R.id.supportWAImageView) public View supportWAImageView;
    @BindView(R.id.supportTGImageView) public View supportTGImageView;
    @BindView(R.id.supportMAXImageView) public View supportMAXImageView;
    @BindView(R.id.upgradeButton) public View upgradeButton;
    @BindView(R.id.synchLayout) public View synchLayout;
    public @BindView(R.id.synchImageView) AppCompatImageView synchImage;
    @BindView(R.id.synchTextView) public TextView synchTextView;
    @BindView(R.id.userNameTextView) public TextView userNameTextView;
    @BindView(R.id.userEmailTextView) public TextView userEmailTextView;
    @BindView(R.id.errorTextView) public TextView errorTextView;

    /**
     * setUp finds badgeRound and menuBtn inside the drawer layout. Until then updateMenuButton
     * skips the badge, and setUp applies whatever state was set before it ran.
     */
    ImageView badgeRound;

    FrameLayout menuBtn;
    /**
     * Both lists are cleared and refilled in place. Each adapter holds the same list object, so
     * clearing an adapter in onDestroy also empties these.
     */
    private ArrayList<NavMenuItem> values = new ArrayList<>();
    private ArrayList<NavMenuItem> footerValues = new ArrayList<>();

    /**
     * One drawer row: a title, a section id, an icon resource and an optional count source that is
     * asked again every time the row is drawn.
     */
    private class NavMenuItem
    {
        private Func0<Integer> countFactory;
        private final String text;
        private final int id;
        private final int vectorId;
        boolean isHighlighted;

        public NavMenuItem(String text, int id, int vectorId, Func0<Integer> countFactory) {
            this.text = text;
            this.id = id;
            this.vectorId = vectorId;
            this.countFactory = countFactory;
        }
        /**
         * A null factory means the row has no count. getCount then returns 0, and getView hides
         * the count view.
         */
        public int getCount()
        {
            return countFactory == null? 0:countFactory.call();
        }
    }

    /**
     * Recycles row views through a ViewHandler kept as the view tag and fills each row from a
     * NavMenuItem. Drawing any row with a positive count also switches the menu button badge on.
     */
    private class NavDrawerArrayAdapter extends ArrayAdapter<NavMenuItem> {

        private int layoutResource;
        private ArrayList<NavMenuItem> objects;
        /**
         * objects is the same list the fragment fills (values or footerValues), and ArrayAdapter holds
         * that same list. initMenuItems clears and refills it in place, so notifyDataSetChanged is
         * enough and no new adapter is needed.
         */
        public NavDrawerArrayAdapter(Context context, ArrayList<NavMenuItem> objects, int navDrawer) {
            super(context, navDrawer, objects);
            layoutResource = navDrawer;
            this.objects = objects;
        }
        /**
         * A new row is inflated once and its child views are cached in a ViewHandler tag. A
         * recycled row skips those lookups and only rebinds icon, animation, title, count and
         * divider.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResource, parent, false);

                TextView tv = (TextView)convertView.findViewById(R.id.title);
                View line = convertView.findViewById(R.id.lineNav);
                AppCompatImageView iv = (AppCompatImageView)convertView.findViewById(R.id.image);
                View countFrame = convertView.findViewById(R.id.countLayout);
                ViewHandler viewHandler = new ViewHandler(iv, tv, countFrame, line);
                convertView.setTag(viewHandler);
            }
            ViewHandler vh = (ViewHandler)convertView.getTag();
            NavMenuItem item = getItem(position);
            if(item != null)
            {
                vh.iv.setImageResource(item.vectorId);
                // Only the guide row can be highlighted. clearAnimation in the other case stops a
                // pulse left running on a recycled view that earlier showed the guide row.
                if(isHighlighted(item.id))
                    vh.iv.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pulse1));
                else
                    vh.iv.clearAnimation();
                vh.tv.setText(item.text);
                // getCount runs the factory on every bind, so the number shown is whatever the
                // service returns at the moment the list redraws.
                int itemCount = item.getCount();
                vh.countLayout.setVisibility(itemCount == 0? View.GONE:View.VISIBLE);
                if(itemCount > 0) {
                    TextView countTextView = (TextView) vh.countLayout.findViewById(R.id.countTextView);
                    countTextView.setText("" + itemCount);
                    // Any row with a count above zero raises the badge state. updateHeader resets
                    // it to MENU_BUTTON_STATE_NONE.
                    setMenuState(MENU_BUTTON_STATE_INFO);
                }
                // The divider is hidden only on the last row. With 5 items, position 4 gets
                // INVISIBLE and positions 0 to 3 stay VISIBLE.
                vh.line.setVisibility(position == this.objects.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public NavMenuItem getItem(int position) {
            return objects.get(position);
        }

        /**
         * Called only from onDestroy. super.clear empties the shared list and objects is then set
         * to null, so getItem must not run on this adapter afterwards.
         */
        @Override
        public void clear() {
            super.clear();
            if(objects != null) this.objects.clear();
            this.objects = null;
        }

        private class ViewHandler
        {
            public final View line;
            public View countLayout;
            public final AppCompatImageView iv;
            public final TextView tv;

            public ViewHandler(AppCompatImageView iv, TextView tv, View countLayout, View line)
            {
                this.iv = iv;
                this.tv = tv;
                this.countLayout = countLayout;
                this.line = line;
            }
        }
    }


    /**
     * open, close and the drawer toggle callbacks all set this, so a swipe is tracked too.
     * isDrawerOpen returns this flag rather than asking the DrawerLayout.
     */
    private boolean isMenuOpened = false;
    /**
     * The role flags are read once in onCreate. They pick which builder initMenuItems uses until
     * the fragment is recreated.
     */
    private boolean isAdmin;
    private boolean isMarketolog;
    /**
     * Set when the user taps the sync bar. The code that reports the sync outcome clears it, so at
     * most one result message follows each tap.
     */
    public boolean waitingForSynchResult = false;
    public static final int MENU_BUTTON_STATE_NONE = 0;
    public static final int MENU_BUTTON_STATE_INFO = 1;
    /**
     * NONE makes badgeRound INVISIBLE, which keeps its space in the layout, and INFO makes it
     * visible.
     */
    private int menuButtonState = MENU_BUTTON_STATE_NONE;
    /**
     * Reacts only to the keys listed below. Any other key falls to default and is ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (prefs, key) -> {
        switch (key) {
            // A payment status change can alter the upgrade button, the subscription line and
            // whether wishes passes canAddItem, so the sync bar, header and menu are all
            // refreshed.
            case "DBC:_payStatus":
                updateSynchLayout();
                updateHeader();
                updateMenuItems();
                break;
            case "ic":
            // The guide row's position and its pulse depend on HIGHLIGHT_GUIDE_BOOK, so both lists
            // are rebuilt and both heights recomputed.
            case "HIGHLIGHT_GUIDE_BOOK":
                updateHeader();
                initMenuItems();
                adapter.notifyDataSetChanged();
                adapterFooter.notifyDataSetChanged();
                UtilityListView.setDynamicHeight(mDrawerListView);
                UtilityListView.setDynamicHeight(fDrawerListView);
                break;
            case "app_update_required":
                try {
                    // The dialog is posted to appear one second later. Any exception is saved
                    // through ErrorServices instead of leaving the callback.
                    new Handler().postDelayed(() -> MainActivityUserMessages.showUpdateAppDialog(getActivity()), 1000);
                }catch (Exception e){ ErrorServices.save(e);}
                break;
            case "SyncinProgress":
                try {
                    // A failure while refreshing is saved rather than thrown, so it does not
                    // propagate out of the preference callback.
                    onSynchInProgress();
                }catch (Exception e){ ErrorServices.save(e);}
                break;
            default:
                break;
        }
    };
    /**
     * Maps a section id to its drawable. Any id without a case, such as SECTION_RECORDS or
     * SECTION_SETTINGS, gets R.drawable.info.
     */
    public static int getItemIcon(int id) {
        switch (id) {
            case SECTION_AWAITING_CLIENTS: return R.drawable.users;
            case SECTION_SCHEDULE: return R.drawable.vector_calendar;
            case SECTION_TASKS: return R.drawable.vector_yes;
            case SECTION_CLIENTS: return R.drawable.clients;
            case SECTION_MESSAGES: return R.drawable.vector_sms;
            case SECTION_STATISTICS: return R.drawable.vector_pie_chart;
            case SECTION_CHANGE_LOG: return R.drawable.vector_file;
            case SECTION_COMPANY_MANAGEMENT: return R.drawable.vector_building;
            case SECTION_HELP: return R.drawable.vector_question;
            case SECTION_ABOUT: return R.drawable.info;
            case SECTION_LOGOUT: return R.drawable.vector_power_on;
            case SECTION_DAY_DISCOUNTS: return R.drawable.percent;
            case SECTION_SERVICES: return R.drawable.wrench;
            case SECTION_GOODS: return R.drawable.products;
            case SECTION_MATERIALS: return R.drawable.vector_soap;
            case SECTION_STRUCTURE: return R.drawable.vector_network;
            case SECTION_WISHES: return R.drawable.party_popper;
            case SECTION_TRASH: return R.drawable.trash_2;
            case SECTION_ADD_CLIENT_FROM_CALL: return R.drawable.phone;
            case SECTION_WEB_CABINET: return R.drawable.globe;
            case SECTION_ONLINE_ORDERS: return R.drawable.layout_list;
            case SECTION_TIME_SLOTS: return R.drawable.vector_calendar_plus;
            case SECTION_GUIDE: return R.drawable.vector_book;
            case SECTION_NOTES: return R.drawable.template;
            default:
                return R.drawable.info;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bookingCount is taken once here and is used only in showUpgradeButton's tracking map.
        bookingCount = BookingServices.getCount();
        isAdmin = ChildAccountEntity.getCurrent().isAdmin();
        isMarketolog = ChildAccountEntity.getCurrent().isMarketolog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered first so that no preference change reaches the fragment
        // while its views and adapters are being released.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(getContext(), onSharedPreferenceChangeListener);
        onSharedPreferenceChangeListener = null;
        if(mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(null);
            mDrawerLayout = null;
        }
        mDrawerToggle = null;
        mDrawerLayout = null;
        // Each list's adapter is cleared and detached. Clearing also empties the values or
        // footerValues list that the adapter shares.
        if(mDrawerListView != null)
        {
            NavDrawerArrayAdapter oldAdapter = ((NavDrawerArrayAdapter)mDrawerListView.getAdapter());
            if(oldAdapter != null) oldAdapter.clear();
            mDrawerListView.setAdapter(null);
        }
        if(fDrawerListView != null)
        {
            NavDrawerArrayAdapter oldAdapter = ((NavDrawerArrayAdapter)fDrawerListView.getAdapter());
            if(oldAdapter != null) oldAdapter.clear();
            fDrawerListView.setAdapter(null);
        }
        synchTextView = null;
        if(synchImage != null){
            // Stops a rotation that updateSynchLayout may have started on the sync icon.
            synchImage.clearAnimation();
            synchImage = null;}
        isMenuOpened = false;
        if(adapter != null)
        {
            adapter.clear();
            adapter = null;
        }
        if(adapterFooter != null)
        {
            adapterFooter.clear();
            adapterFooter = null;
        }
        super.onDestroy();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LinearLayout linearLayout = (LinearLayout)inflater.inflate(
                R.layout.fragment_navigation_drawer1, container, false);
        // The listener is registered here and removed in onDestroy. It stays active for the whole
        // time the fragment exists, including before onViewCreated has built the adapters.
        ExtendedPreferences.registerOnSharedPreferenceChangeListener(getContext(), onSharedPreferenceChangeListener);
        return linearLayout;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. updateMenuItems creates the adapters that updateSynchLayout
        // notifies, and setUp then finds the drawer and the badge. An exception in any step is
        // saved, and the later steps are skipped.
        try{
            updateMenuItems();
            updateHeader();
            updateSynchLayout();
            setUp();
        }catch (Exception ex)
        {
            ErrorServices.save(ex);
        }
    }

    /**
     * Rebuilds values and footerValues. On the first call it creates both adapters, and on later
     * calls it notifies the existing ones. The list heights are recomputed either way so each list
     * matches its row count.
     */
    private void updateMenuItems() {
        initMenuItems();
        // initMenuItems runs even without an activity. Only the adapter and height work is
        // skipped.
        if(getActivity() == null) return;
        if (adapter == null && adapterFooter == null) {
            adapter = new NavDrawerArrayAdapter(getActivity(), values, R.layout.item_nav_drawer);
            mDrawerListView.setAdapter(adapter);
            adapterFooter = new NavDrawerArrayAdapter(getActivity(), footerValues, R.layout.item_nav_drawer);
            fDrawerListView.setAdapter(adapterFooter);

            UtilityListView.setDynamicHeight(mDrawerListView);
            UtilityListView.setDynamicHeight(fDrawerListView);
        } else {
            adapter.notifyDataSetChanged();
            adapterFooter.notifyDataSetChanged();
            UtilityListView.setDynamicHeight(mDrawerListView);
            UtilityListView.setDynamicHeight(fDrawerListView);
        }
        updateMenuButton();
    }

    private void updateMenuButton() {
        if(badgeRound != null)
            badgeRound.setVisibility(menuButtonState == MENU_BUTTON_STATE_NONE? View.INVISIBLE:View.VISIBLE);
    }

    private static boolean isHighlighted(int menuItem) {
        switch (menuItem){
            case SECTION_GUIDE: return ExtendedPreferences.getBool("HIGHLIGHT_GUIDE_BOOK", false);
        }
        return false;
    }
    /**
     * The role decides the source. Plain users and isMarketolog accounts get fixed lists, and
     * admins get the saved settings list in its stored order. Without a DBTools context both lists
     * stay empty.
     */
    private void initMenuItems() {
        values.clear();
        footerValues.clear();
        Context ctx = DBTools.getContext();
        if(ctx == null) return;
        if (!isAdmin && !isMarketolog)
        {
            setupSimpleUserMenu(ctx);
            return;
        }
        else if(isMarketolog)
        {
            setupMarketologUserMenu(ctx);
            return;
        }
        // menuLeft starts as every known id and loses each id that has a stored setting. What
        // remains are sections the stored list does not yet contain.
        List<NavigationMenuItemSetting> menuItems = SettingsServices.correctMenuItemsRemoveRecords();
        ArrayList<Integer> menuLeft = getAllMenuIds();

        // During a trial, or while the guide is highlighted, the guide setting is moved to the
        // top. forceAddItem adds nothing if the stored list has no guide entry.
        if(PaymentLogic.isTrialPeriod() || ExtendedPreferences.getBool("HIGHLIGHT_GUIDE_BOOK", false)) {
            forceAddItem(menuItems, SECTION_GUIDE, 0);
        }


        for(NavigationMenuItemSetting item: menuItems)
        {
            if(!item.hidden && canAddItem(item)){
                // TRASH, HELP, GUIDE, LOGOUT and ABOUT go to the footer. setupSimpleUserMenu and
                // setupMarketologUserMenu route the same five ids there, so the three places must
                // be changed together.
                if(item.id == SECTION_TRASH || item.id == SECTION_HELP || item.id == SECTION_GUIDE || item.id == SECTION_LOGOUT || item.id == SECTION_ABOUT){
                    footerValues.add(new NavMenuItem(getItemTitle(ctx, item.id), item.id, getItemIcon(item.id), getItemCountFactory(item.id)));
                }else{
                    values.add(new NavMenuItem(getItemTitle(ctx, item.id), item.id, getItemIcon(item.id), getItemCountFactory(item.id)));
                }
            }
            // The id is removed even for hidden or filtered entries, so a section that is already
            // stored is never appended again.
            menuLeft.remove((Integer) item.id);
        }
        // Tasks is held back while there are no bookings, so it is not appended yet. A later
        // rebuild, once bookings exist, appends it as hidden.
        if(BookingServices.getCount() == 0) menuLeft.remove((Integer) SECTION_TASKS);
        menuLeft.remove((Integer) SECTION_RECORDS);
        // Online orders is held back in the same way while this device cannot process online
        // booking. Wishes is held back when the setting is off or the feature is unavailable.
        if(!DeviceServices.canProcessOnlineBooking())
        {
            menuLeft.remove((Integer) SECTION_ONLINE_ORDERS);
        }
        if(!SettingsServices.getBool("wishes", true) || !PaymentLogic.canUseWishes(null))
            menuLeft.remove((Integer) SECTION_WISHES);
        // Saving happens only when something was appended. A guide move made by forceAddItem is
        // therefore written only on a call that also appends an entry.
        if(menuLeft.size() > 0)
        {
            for(int i: menuLeft)
            {
                NavigationMenuItemSetting newSetting = new NavigationMenuItemSetting();
                newSetting.id = i;
                newSetting.hidden = true;
                // Each appended entry's position comes from the list size at the time it is added,
                // so positions keep counting up. With 10 stored entries, the first id appended
                // gets 10, the next 11, then 12, and so on. Every appended entry is hidden, so an
                // admin sees new sections only after enabling them.
                newSetting.position = menuItems.size();
                menuItems.add(newSetting);
            }
            // saveAll takes a list of the base type, so the settings are copied into one before
            // saving.
            List<PlainListEntityBase> menuItemBases = new ArrayList<>();
            menuItemBases.addAll(menuItems);
            NavigationMenuItemSetting.saveAll(menuItemBases);
        }
    }

    /**
     * Searches from the end and replaces the last matching entry with a new setting built from the
     * id alone, inserted at index. For example, [A, B, GUIDE] with index 0 becomes [GUIDE, A, B].
     * If the id is absent, nothing is added; if it occurs more than once, only the last occurrence
     * moves.
     */
    private void forceAddItem(List<NavigationMenuItemSetting> menuItems, int menuId, int index) {
        for(int i = menuItems.size() - 1; i >= 0; i--)
        {
            if(menuItems.get(i).id == menuId){
                menuItems.remove(i);
                menuItems.add(index, new NavigationMenuItemSetting(menuId));
                break;
            }
        }
    }

    /**
     * Reports need the reports permission. Services, materials and goods each need their own
     * setting switched on, which defaults to off. Wishes needs the wishes setting, which defaults
     * to on, plus canUseWishes. Every other id passes.
     */
    private boolean canAddItem(NavigationMenuItemSetting item) {
        if(item.id == SECTION_STATISTICS && !ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_REPORTS)) return false;
        if(item.id == SECTION_SERVICES && !SettingsServices.getBool("prefs_serv_type", false)) return false;
        if(item.id == SECTION_MATERIALS && !SettingsServices.getBool("prefs_use_materials", false)) return false;
        if(item.id == SECTION_GOODS && !SettingsServices.getBool("prefs_use_sells", false)) return false;
        // && binds tighter than ||, so this returns true for any id other than wishes. For wishes
        // it returns true only when both checks hold.
        return item.id != SECTION_WISHES || SettingsServices.getBool("wishes", true) && PaymentLogic.canUseWishes(null);
    }

    /**
     * Starts from the fixed simple list and drops the entries that the account's permissions or
     * payment level rule out. The remaining rows keep the order of getSimpleUserMenuIds.
     */
    private void setupSimpleUserMenu(Context ctx) {
        ArrayList<Integer> menuIds = getSimpleUserMenuIds();
        boolean canViewSchedule = ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE);
        boolean canViewAwaitingClients = ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_SEE_CONTACTS);
        if(!PaymentLogic.canUseChangeLog(null)) menuIds.remove((Integer) SECTION_CHANGE_LOG);
        if(!canViewSchedule) menuIds.remove((Integer) SECTION_SCHEDULE);
        // Online orders needs both the paid online-booking feature and a device able to process
        // online booking.
        if(!PaymentLogic.canUseOnlineBooking(null) || !DeviceServices.canProcessOnlineBooking()) menuIds.remove((Integer)SECTION_ONLINE_ORDERS);
        if(!PaymentLogic.canUseBusiness(null)) menuIds.remove((Integer)SECTION_TIME_SLOTS);
        if(!canViewAwaitingClients) menuIds.remove((Integer)SECTION_AWAITING_CLIENTS);
        for(int id: menuIds)
        {
            if(id == SECTION_TRASH || id == SECTION_HELP || id == SECTION_GUIDE || id == SECTION_LOGOUT || id == SECTION_ABOUT){
                footerValues.add(new NavMenuItem(getItemTitle(ctx, id), id, getItemIcon(id), getItemCountFactory(id)));
            }else {
                values.add(new NavMenuItem(getItemTitle(ctx, id), id, getItemIcon(id), getItemCountFactory(id)));
            }
        }
    }
    /**
     * isMarketolog accounts get their fixed list as it is, with no permission or payment
     * filtering.
     */
    private void setupMarketologUserMenu(Context ctx) {
        ArrayList<Integer> menuIds = getMarketologUserMenuIds();

        for(int id: menuIds)
        {
            if(id == SECTION_TRASH || id == SECTION_HELP || id == SECTION_GUIDE || id == SECTION_LOGOUT || id == SECTION_ABOUT){
                footerValues.add(new NavMenuItem(getItemTitle(ctx, id), id, getItemIcon(id), getItemCountFactory(id)));
            }else {
                values.add(new NavMenuItem(getItemTitle(ctx, id), id, getItemIcon(id), getItemCountFactory(id)));
            }
        }
    }

    /**
     * Every section a stored admin menu is expected to contain. initMenuItems appends any that are
     * missing as hidden entries. SECTION_RECORDS is not in this list.
     */
    public static ArrayList<Integer> getAllMenuIds() {
        ArrayList<Integer> menuLeft = new ArrayList<>();
        menuLeft.addAll(Arrays.asList(SECTION_GUIDE, SECTION_TASKS, SECTION_CLIENTS, SECTION_NOTES, SECTION_TIME_SLOTS,
                SECTION_MESSAGES, SECTION_COMPANY_MANAGEMENT, SECTION_STRUCTURE, SECTION_STATISTICS, SECTION_HELP, SECTION_ABOUT,
                SECTION_CHANGE_LOG, SECTION_LOGOUT, SECTION_ONLINE_ORDERS, SECTION_SERVICES, SECTION_MATERIALS, SECTION_GOODS,
                SECTION_SCHEDULE, SECTION_WISHES, SECTION_AWAITING_CLIENTS, SECTION_DAY_DISCOUNTS,
                SECTION_TRASH, SECTION_ADD_CLIENT_FROM_CALL, SECTION_WEB_CABINET));
        return menuLeft;
    }
    /**
     * A ten-id subset of getAllMenuIds, in the same relative order.
     */
    public static ArrayList<Integer> getInitialMenuIds() {
        ArrayList<Integer> menuLeft = new ArrayList<>();
        menuLeft.addAll(Arrays.asList(SECTION_GUIDE, SECTION_TASKS, SECTION_CLIENTS, SECTION_NOTES, SECTION_TIME_SLOTS,
                SECTION_MESSAGES, SECTION_STATISTICS, SECTION_HELP, SECTION_ABOUT, SECTION_LOGOUT));
        return menuLeft;
    }
    /**
     * Each call returns a new list, so a caller such as setupSimpleUserMenu can remove entries
     * without affecting later calls.
     */
    public static ArrayList<Integer> getSimpleUserMenuIds() {
        ArrayList<Integer> menuIds = new ArrayList<>();
        menuIds.addAll(Arrays.asList(SECTION_GUIDE, SECTION_TASKS, SECTION_CHANGE_LOG, SECTION_SCHEDULE,
                SECTION_TIME_SLOTS, SECTION_AWAITING_CLIENTS, SECTION_HELP, SECTION_ABOUT, SECTION_LOGOUT));
        return menuIds;
    }

    public static ArrayList<Integer> getMarketologUserMenuIds() {
        ArrayList<Integer> menuIds = new ArrayList<>();
        menuIds.addAll(Arrays.asList(SECTION_STATISTICS, SECTION_TASKS, SECTION_CLIENTS, SECTION_NOTES, SECTION_ONLINE_ORDERS, SECTION_SERVICES,
                SECTION_MATERIALS, SECTION_GOODS, SECTION_DAY_DISCOUNTS, SECTION_HELP, SECTION_ABOUT, SECTION_LOGOUT));
        return menuIds;
    }

    /**
     * Ids without a case, including SECTION_RECORDS and SECTION_SETTINGS, get an empty title. The
     * help title has a fixed suffix appended to its resource string.
     */
    public static String getItemTitle(Context ctx, int id) {
        switch (id)
        {
            case SECTION_AWAITING_CLIENTS: return ctx.getString(R.string.awaiting_clients);
            case SECTION_SCHEDULE: return ctx.getString(R.string.detailed_schedule_title);
            case SECTION_MESSAGES: return ctx.getString(R.string.client_messages);
            case SECTION_CLIENTS: return ctx.getString(R.string.section_clients);
            case SECTION_TASKS: return ctx.getString(R.string.tasks);
            case SECTION_STATISTICS: return ctx.getString(R.string.section_reports);
            case SECTION_CHANGE_LOG: return ctx.getString(R.string.change_log);
            case SECTION_COMPANY_MANAGEMENT: return ctx.getString(R.string.activity_company_manage_text);
            case SECTION_STRUCTURE: return ctx.getString(R.string.prefs_show_client_network);
            case SECTION_HELP: return ctx.getString(R.string.help) + " \uD83C\uDD98";
            case SECTION_ABOUT: return ctx.getString(R.string.activity_about_title);
            case SECTION_LOGOUT: return ctx.getString(R.string.exit);
            case SECTION_SERVICES: return ctx.getString(R.string.prefs_services_list);
            case SECTION_MATERIALS: return ctx.getString(R.string.prefs_expenses_list);
            case SECTION_TRASH: return ctx.getString(R.string.trash);
            case SECTION_ADD_CLIENT_FROM_CALL: return ctx.getString(R.string.add_client_from_lastcall);
            case SECTION_WEB_CABINET: return ctx.getString(R.string.open_web_cabinet);
            case SECTION_ONLINE_ORDERS: return ctx.getString(R.string.online_booking_list);
            case SECTION_TIME_SLOTS: return ctx.getString(R.string.title_activity_time_slots);
            case SECTION_GUIDE: return ctx.getString(R.string.short_tutorial);
            case SECTION_NOTES: return ctx.getString(R.string.notes);
            case SECTION_DAY_DISCOUNTS: return ctx.getString(R.string.discount_schedule);
            case SECTION_GOODS: return ctx.getString(R.string.prefs_goods_list);
            case SECTION_WISHES: return ctx.getString(R.string.wishes);
            default:
                return "";
        }
    }
    private int bookingCount = 0;
    private boolean hideUpgradeTraced;
    /**
     * Only awaiting clients and wishes have counts. Every other row gets null and so shows no
     * count.
     */
    private Func0<Integer> getItemCountFactory(int id) {
        switch (id){
            case SECTION_AWAITING_CLIENTS: return ClientServices::getUnreadAwaitingClients;
            case SECTION_WISHES: return ClientDatesServices::getActiveClientDates;
        }
        return null;
    }


    /**
     * Positions index values for the main list and footerValues for the footer list, matching the
     * adapter that drew each row.
     */
    @OnItemClick(R.id.navItemsList)
    public void onItemListClick(View clickedView, int position) {
        selectItem(position);
    }
    @OnItemClick(R.id.navItemsListFooter)
    public void onItemListClickFooter(View clickedView, int position) {
        selectItemFooter(position);
    }
    /**
     * A long press opens the menu-items editor, but only for admins, and the role is checked fresh
     * on each press. The row position is passed as the request code.
     */
    @OnItemLongClick(R.id.navItemsList)
    public void onItemListLongClick(View clickedView, int position) {
        if(ChildAccountEntity.getCurrent().isAdmin()) {
            Intent intent = new Intent(getActivity(), PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_MENU_ITEMS);
            this.startActivityForResult(intent, position);
        }
    }
    @OnItemLongClick(R.id.navItemsListFooter)
    public void onItemListLongClickFooter(View clickedView, int position) {
        if(ChildAccountEntity.getCurrent().isAdmin()) {
            Intent intent = new Intent(getActivity(), PlainListActivity.class);
            intent.putExtra("kind", PlainListActivity.KIND_MENU_ITEMS);
            this.startActivityForResult(intent, position);
        }
    }

    @OnClick(R.id.settingsButton)
    public void onSettingsClick() {
        onItemSelected(SECTION_SETTINGS);
    }
    /**
     * The drawer closes for every user, but only the root admin gets the general settings screen.
     */
    @OnClick(R.id.profileDataLayout)
    public void onProfileDataLayoutClick() {
        mDrawerLayout.post(this::close);
        if(ChildAccountEntity.getCurrent().isRootAdmin())
            getActivity().startActivityForResult(new Intent(getActivity(), PreferenceGeneralActivity.class), MainActivity.REQUEST_PROFILE);
    }

    @OnClick({R.id.upgradeButton, R.id.synchImageView})
    public void onUpgradeButtonClick() {
        // Both the upgrade button and the sync icon close the drawer and start the payment
        // workflow.
        mDrawerLayout.post(this::close);
        PaymentLogic.startPaymentWorkflow(getActivity(), null);
    }

    @OnClick(R.id.synchLayout)
    public void onSynchLayoutClick() {
        // The flag is written before updateSynchLayout so that the bar switches to its in-progress
        // look. waitingForSynchResult marks that a result message should follow.
        waitingForSynchResult = true;
        ExtendedPreferences.setBool("SyncinProgress", true);
        updateSynchLayout();
        invokeSynchData();
    }

    @OnClick({R.id.helpTextView, R.id.helpImageView})
    public void onHelpClick() {
        showSupportPanel(true);
    }

    private void showSupportPanel(boolean show) {
        if(supportButtonsPanel == null) return;
        supportButtonsPanel.setVisibility(show ? View.VISIBLE: View.GONE);
    }

    @OnClick({R.id.supportWAImageView, R.id.supportTGImageView, R.id.supportMAXImageView})
    public void onSupportClick(View view) {
        // Closes the panel and then opens the chat for the tapped icon. setUp shows each icon only
        // when its GUIUtils check passes.
        showSupportPanel(false);
        if(view.getId() == R.id.supportMAXImageView)
            AccountServices.startMaxSupportChat(getActivity());
        else if(view.getId() == R.id.supportWAImageView) AccountServices.startWASupport(getActivity());
        else if(view.getId() == R.id.supportTGImageView) AccountServices.startTgSupportChat(getActivity());
    }

    /**
     * The sync starts in every case. Accounts without the basic feature also get the drawer closed
     * and the payment workflow opened.
     */
    public void invokeSynchData() {
        synchData();
        if(!PaymentLogic.canUseBasic(null)) {
            mDrawerLayout.post(this::close);
            PaymentLogic.startPaymentWorkflow(getActivity(), null);
        }
    }

    private void synchData() {
        // Calendar permission is requested only when online-booking dates need an update, the
        // permission is missing and showing calendar events is switched on.
        if (OnlineDatesServices.shouldUpdateDatesForOnlineBooking() &&
                !GoogleCalSetupHelper.isGoogleCalendarPermissionGranted(getActivity())
                && SettingsServices.getBool("show_google_calendar_events", false)) {
            MainActivity main = (MainActivity) getActivity();
            if (main != null) {
                main.ensureHavePermission(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, R.string.extra_permission_required_contact, 0, null, null);
            }
        }
        TrackUtils.onActionSpecial(this, "SynchAndShow", "val", "0");
        // Both calls run on a new thread in this order, so updateAll finishes before
        // DataSynchService.start is called.
        new Thread(() -> {
            OnlineDatesServices.updateAll("SynchOnClick");
            DataSynchService.start(getActivity(), true);
        }).start();
    }

    /**
     * open and close do nothing before setUp has found the drawer, or after onDestroy has cleared
     * it.
     */
    public void open() {
        if(mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
            isMenuOpened = true;
        }
    }
    public void close() {
        if(mDrawerLayout != null) {
            showSupportPanel(false);
            mDrawerLayout.closeDrawer(Gravity.START);
            isMenuOpened = false;
        }
    }

    public boolean isDrawerOpen() {
        return isMenuOpened;
    }

    private void setUp() {

        // Needs the activity's drawer_layout, its menuBtn and badgeRound, and a support action
        // bar. The home button is disabled, so the drawer opens from menuBtn or from a swipe.
        mDrawerLayout = (DrawerLayout) getActivity().findViewById(
                R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);

        // Each callback refreshes the options menu only while the fragment is attached, and keeps
        // isMenuOpened in step with the real drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
                isMenuOpened = false;
                showSupportPanel(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
                updateSynchLayout();
                isMenuOpened = true;
                // nav_open_count grows by one on every open; for example, a stored 3 becomes 4.
                ExtendedPreferences.setInt("nav_open_count", ExtendedPreferences.getInt("nav_open_count", 0) + 1);
                ((MainActivity)getActivity()).checkShowcasePoint("menu_opened", null);
            }
        };
        menuBtn = mDrawerLayout.findViewById(R.id.menuBtn);
        badgeRound = mDrawerLayout.findViewById(R.id.badgeRound);
        // Applies any badge state that was set before badgeRound existed.
        badgeRound.setVisibility(menuButtonState == MENU_BUTTON_STATE_NONE? View.INVISIBLE:View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if(mDrawerLayout.isDrawerOpen(Gravity.START))
                    mDrawerLayout.closeDrawer(Gravity.START);
                else
                    mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(() -> {
            try {
                 if (mDrawerToggle != null)
                    mDrawerToggle.syncState();
            }catch (Exception e){ErrorServices.save(e);}
        });

        supportWAImageView.setVisibility(GUIUtils.isWhatsAppInstalled() || GUIUtils.isWhatsAppBusinessInstalled() ? View.VISIBLE:View.GONE);
        supportTGImageView.setVisibility(GUIUtils.isTelegramInstalled() ? View.VISIBLE:View.GONE);
        supportMAXImageView.setVisibility(GUIUtils.isMaxInstalled() ? View.VISIBLE:View.GONE);
        showSupportPanel(false);
    }

    private void setMenuState(int state)
    {
        menuButtonState = state;
        updateMenuButton();
    }

    /**
     * Account id 0 takes its name from settings and its email from FileStoredSettings. Any other
     * account uses the child account's title and email.
     */
    private void updateHeader() {
        if(profileDataLayout == null) return;
        String userName = ChildAccountEntity.getCurrent().id == 0? SettingsServices.get("display_name", ""):ChildAccountEntity.getCurrent().getTitle();
        String userPhone = ChildAccountEntity.getCurrent().id == 0? SettingsServices.get("phone", ""):ChildAccountEntity.getCurrent().getTitle();
        boolean isProfileFilled = AccountServices.isProfileFilled();
        profileDataLayout.setVisibility(View.VISIBLE);

        // A profile that is not filled shows an underlined fill_profile prompt instead of the
        // name.
        userNameTextView.setText(!isProfileFilled ? GUIUtils.getUnderlinedString(getString(R.string.fill_profile)) : userName);
        String userEmail = ChildAccountEntity.getCurrent().id == 0 ? FileStoredSettings.get("__USER_NAME__", "") : ChildAccountEntity.getCurrent().email;

        // The avatar is loaded only when a stored image URI exists. Otherwise the avatar views are
        // left as they are.
        if(!TextUtils.isEmpty(ExtendedPreferences.get("USER_GOOGLE_IMAGE_URI", ""))){
            defImage.setVisibility(View.GONE);
            containerAvatar.setVisibility(View.VISIBLE);
            String url = ExtendedPreferences.get("USER_GOOGLE_IMAGE_URI");
            Picasso.get().load(url).into(avatarImage);
        }
        userEmailTextView.setText(userEmail);
        checkSubscriptionState();
        // The badge state is reset here and raised again by getView when a row has a positive
        // count.
        setMenuState(MENU_BUTTON_STATE_NONE);
    }

    /**
     * The line shows only when a finite paid-until time has not yet passed. Long.MAX_VALUE counts
     * as having no end date.
     */
    private void checkSubscriptionState() {
        long paidUntil = PaymentLogic.getSubscriptionPaidUntil();
        long now = System.currentTimeMillis();
        boolean showPaidUntil = paidUntil != Long.MAX_VALUE && paidUntil >= now;
        errorTextView.setVisibility(showPaidUntil? View.VISIBLE:View.GONE);
        // Counts whole days, truncated. With 36 hours left, 129600000 ms / 86400000 = 1 day.
        // 1000*3600*24 equals 86400000 and fits in an int.
        int days = (int) ((paidUntil - now) / (1000*3600*24));
        errorTextView.setText(String.format(getString(R.string.paid_until_info), DateUtils.getDaysWithSuffix(getContext(),days,false, false)));
    }

    public void selectItem(int position) {
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // position must be within values. The section id, not the position, is what reaches
        // MainActivity.
        onItemSelected(values.get(position).id);
    }
    public void selectItemFooter(int position) {
        if (fDrawerListView != null) {
            fDrawerListView.setItemChecked(position, true);
        }
        onItemSelected(footerValues.get(position).id);
    }

    /**
     * The event goes to MainActivity at once. The drawer closes one second later through a post to
     * the drawer's queue.
     */
    private void onItemSelected(int id) {
        MainActivity act = (MainActivity)getActivity();
        if(act == null) return;
        act.onMenuItemChanged(new MenuItemChangeEvent(id));
        new Handler().postDelayed(() -> mDrawerLayout.post(this::close), 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super. The requests started by the long-press handlers get no further
        // handling here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first and consumes it if it is its own. Anything else
        // gets the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    private ActionBar getActionBar() {
        return ((GnomActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Runs on every SyncinProgress change but reports only once the flag is false and a tapped
     * sync is awaited. updateSynchLayout runs first and on its idle branch may already clear
     * waitingForSynchResult, leaving nothing to do here.
     */
    private void onSynchInProgress(){
        updateSynchLayout();
        if(!ExtendedPreferences.getBool("SyncinProgress", false)){
            long lastTime = ExtendedPreferences.getLong("lastDBSynchTime", 0L);
            String msg = ExtendedPreferences.get("lastDBSynchTimeMsg", "");
            if(waitingForSynchResult){
                // A recorded time with no message counts as success and gets the success text. The
                // literal "empty" suppresses the message.
                if(lastTime > 0L && TextUtils.isEmpty(msg)){
                    msg = getContext().getString(R.string.data_synchronize_success);
                }
                if(!"empty".equals(msg)){
                    showSynchDoneSnack(msg);
                }
                waitingForSynchResult = false;
            }
        }
    }

    /**
     * Shows only when no upgrade button is offered or msg is null. A null msg is replaced by the
     * no-subscription text.
     */
    private void showSynchDoneSnack(String msg) {
        if(!PaymentLogic.canShowUpgradeButton() || msg == null){
            if(msg == null) msg = getString(R.string.data_synchronize_no_subscr);
            GUIUtils.makeSnack(fDrawerListView, msg, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Three exclusive states, in priority order: the upgrade offer, then sync in progress, then
     * idle. Idle shows either a stale-sync warning or the last sync time.
     */
    public void updateSynchLayout()
    {
        if(getActivity() == null) return;
        // Both adapters must already exist. onViewCreated creates them before its own first call
        // to this method.
        adapter.notifyDataSetChanged();
        adapterFooter.notifyDataSetChanged();
        String needSyncTxt = getActivity().getString(R.string.never);
        // Account states below ACCOUNT_REGISTERED hide the bar, but its content is still updated.
        synchLayout.setVisibility(ExtendedPreferences.getInt("ACCOUNT_STATE", 0) < ExtendedPreferences.ACCOUNT_REGISTERED? View.GONE:View.VISIBLE);
        if(PaymentLogic.canShowUpgradeButton())
        {
            needSyncTxt = getActivity().getString(R.string.upgrade_account);
            synchLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), GUIUtils.getThemeColor(getContext(), R.attr.error)));
            showUpgradeButton();
        }else if(ExtendedPreferences.getBool("SyncinProgress", false)){
            synchTextView.setText(getActivity().getString(R.string.synch_started));
            synchLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), GUIUtils.getThemeColor(getContext(), R.attr.background_main)));
            Drawable imageDrawable = synchImage.getDrawable();
            // Rotation starts only when the current drawable's class is not exactly
            // VectorDrawableCompat.
            if(imageDrawable != null && imageDrawable.getClass() != VectorDrawableCompat.class){
                Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                synchImage.startAnimation(rotateAnimation);
            }
        }else {
            synchImage.clearAnimation();
            long lastTime = ExtendedPreferences.getLong("lastDBSynchTime", 0L);
            String msg = ExtendedPreferences.get("lastDBSynchTimeMsg", "");
            // The warning needs a stored message, more than one device and over 48 hours since
            // lastTime. 48*3600*1000 is 172800000 ms and fits in an int.
            if(!TextUtils.isEmpty(msg) && lastTime >= 0 && DeviceServices.getDeviceCount() > 1 && ((System.currentTimeMillis() - lastTime) > 48*3600*1000))//>2 days
            {
                TrackUtils.onAction(this, "NoSynchError", "" + System.currentTimeMillis() + ":" + lastTime, msg);
                synchLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), GUIUtils.getThemeColor(getContext(), R.attr.error)));
                synchImage.setImageResource(R.drawable.vector_plug);
                DrawableCompat.setTint(synchImage.getDrawable(), ContextCompat.getColor(getContext(), R.color.btn_green_txt));
                CharSequence neverSynchedText = getActivity().getText(R.string.noInternetDataLost);
                synchTextView.setText(neverSynchedText);
            }else {
                if (waitingForSynchResult) {
                    if (lastTime > 0L && TextUtils.isEmpty(msg)) {
                        // A recorded sync with no message becomes "empty", which suppresses the
                        // snack. Only a stored message is shown.
                        msg = "empty";
                    }
                    if (!"empty".equals(msg)) {
                        showSynchDoneSnack(msg);
                    }
                    waitingForSynchResult = false;
                }
                synchImage.setImageResource(R.drawable.ic_action_refresh);
                String neverSynchedDateStr = DateUtils.toShortDateTimeString(lastTime);
                synchTextView.setText(neverSynchedDateStr);
                synchLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), GUIUtils.getThemeColor(getContext(), R.attr.background_main)));
            }
        }
    }

    /**
     * Each call that shows the button sends a tracking event. Hiding is tracked at most once per
     * fragment instance, through hideUpgradeTraced.
     */
    public void showUpgradeButton() {
        if(upgradeButton != null)
        {
            boolean canShowUpgradeButton = PaymentLogic.canShowUpgradeButton();
            upgradeButton.setVisibility(canShowUpgradeButton?View.VISIBLE:View.GONE);
            if(canShowUpgradeButton) {
                upgradeButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_green_light));
                PaymentLogic.PaymentStatus ps = PaymentLogic.getCurrentPaymentStatus();
                TrackUtils.onAction(this, "ShowUpgradeBtn", "status", ps.code + ":" + ps.endTime +  ":" +  ps.moneySource);
            }else if(!hideUpgradeTraced){
                long trialLen = SettingsServices.getLong("_trialExp", -1);
                long now = System.currentTimeMillis();
                String pplan = ExtendedPreferences.get("CURRENT_TARIF", "unknown");
                HashMap<String, String> map = new HashMap<>();
                map.put("cnt", "" + bookingCount);
                map.put("expTime", "" + trialLen);
                map.put("now", "" + now);
                map.put("pplan", pplan);
                TrackUtils.onActionSpecial(this, "HideUpgradeBtn", map);
                hideUpgradeTraced = true;
            }
        }
    }
}
