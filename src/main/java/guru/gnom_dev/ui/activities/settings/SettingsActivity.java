/*
 * Builds the main settings menu: initItems inflates one clickable row per section into four
 * containers, picking rows from the current account's admin and marketolog roles and its schedule
 * permission. Each row's view tag carries one of the ID_ constants, and onClick maps that tag to
 * the preference screen to open. The notifications row is kept in messagingItem so onResume can
 * refresh its subtitle. The events row is kept in eventsView for SettingsActivityShowcaseHelper.
 * Every time the screen is destroyed, DataSynchService is started before the base teardown.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.AccountPermission;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;

public class SettingsActivity extends GnomActionBarActivity implements View.OnClickListener {

	/**
	 * These values are stored as row tags by addItem and switched on in onClick, so they must stay
	 * distinct; ID_MENU_SETTINGS and ID_EVENTS are also public.
	 */
	public static final int ID_MENU_SETTINGS = 0;
	private static final int ID_PROFILE = 1;
	private static final int ID_SERVICES = 2;
	private static final int ID_SCHEDULE = 3;
	private static final int ID_NOTIFICATIONS = 4;
	private static final int ID_CONTACTS = 5;
	public static final int ID_EVENTS = 6;
	private static final int ID_APPEARANCE = 7;
	private static final int ID_COMPONENTS = 8;
	private static final int ID_ONLINE_BOOKING = 9;
	private static final int ID_COMPANY_MANAGE = 10;

	/**
	 * The rows go into the containers by section: 1 holds services, messaging and online booking;
	 * 2 holds schedule, events and clients; 3 holds profile and company management; 4 holds
	 * interface, main menu and components.
	 */
	@BindView(R.id.containerLayout1)
	LinearLayout containerLayout1;
	@BindView(R.id.containerLayout2)
	LinearLayout containerLayout2;
	@BindView(R.id.containerLayout3)
	LinearLayout containerLayout3;
	@BindView(R.id.containerLayout4)
	LinearLayout containerLayout4;
	/**
	 * Set on every initItems run because the events row has no role check; getEventsItem returns
	 * it, and it is null before initItems.
	 */
	View eventsView;
	/**
	 * Stays null unless the account is admin or marketolog, which is why onResume checks it before
	 * use.
	 */
	View messagingItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_settings);
		setTitle(R.string.title_activity_settings);

		// Runs after setContentView because addItem writes into the container layouts.
		initItems();

		GUIUtils.defineScreenResolution(this);
		AccountServices.ensureProfileConfirmed(this);
		setShowcaseHelper(new SettingsActivityShowcaseHelper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The subtitle is recomputed on each resume so the row shows the current messenger
		// settings after returning from another screen.
		if (messagingItem != null) {
			TextView tv = (TextView) messagingItem.findViewById(R.id.subtitleTextView);
			tv.setText(getMessagingSubtitle());
		}
	}

	private void initItems() {
		// Both roles are read once here and reused for every row decision below.
		boolean isAdmin = ChildAccountEntity.getCurrent().isAdmin();
		boolean isMarketolog = ChildAccountEntity.getCurrent().isMarketolog();

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if ((isAdmin || isMarketolog))
			addItem(inflater,containerLayout1, ID_SERVICES, R.drawable.wrench, getString(R.string.activity_settings_services_text),
					getString(R.string.activity_settings_services_descr));
		if ((isAdmin || isMarketolog)) {
			String subtitle = getMessagingSubtitle();
			messagingItem = addItem(inflater,containerLayout1, ID_NOTIFICATIONS, R.drawable.send, getString(R.string.activity_settings_notifications_text),
					subtitle);
		}
		if ((isAdmin || isMarketolog))
			addItem(inflater,containerLayout1, ID_ONLINE_BOOKING, R.drawable.globe, getString(R.string.activity_settings_onlinebook_text),
					getString(R.string.activity_settings_onlinebook_descr));

		// Marketolog accounts never get the schedule row, even when they hold PERMISSION_CHANGE_OWN_SCHEDULE.
		if ((isAdmin || (ChildAccountEntity.getCurrent().hasPermission(AccountPermission.PERMISSION_CHANGE_OWN_SCHEDULE) && !isMarketolog)))
			addItem(inflater,containerLayout2, ID_SCHEDULE, R.drawable.calendar_check, getString(R.string.activity_settings_schedule_text),
					getString(R.string.activity_settings_schedule_descr));
		// Added for every account, unlike the rows around it.
		eventsView = addItem(inflater,containerLayout2, ID_EVENTS, R.drawable.tasks, getString(R.string.events),
				getString(R.string.pref_events_descr) + ", " + getString(R.string.alarmclock));
		if ((isAdmin || isMarketolog))
			addItem(inflater,containerLayout2, ID_CONTACTS, R.drawable.users, getString(R.string.clients),
					getString(R.string.pref_contacts_descr));

		// The profile row appears only when an admin account also has id 0.
		if (isAdmin && ChildAccountEntity.getCurrent().id==0)
			addItem(inflater,containerLayout3, ID_PROFILE, R.drawable.user_anket, getString(R.string.activity_settings_profile_text),
					getString(R.string.activity_settings_profile_descr));

		if (isAdmin)
			addItem(inflater,containerLayout3, ID_COMPANY_MANAGE, R.drawable.helping_hand, getString(R.string.activity_company_manage_text),
					getString(R.string.activity_company_objects));

		// The interface and components rows are added unconditionally, so containerLayout4 is
		// never empty and never hidden.
		addItem(inflater,containerLayout4, ID_APPEARANCE, R.drawable.calendar_day_selected, getString(R.string.interface_text),
					getString(R.string.activity_settings_sched_appearance_descr));

		if (isAdmin)
			addItem(inflater,containerLayout4, ID_MENU_SETTINGS, R.drawable.main_menu, getString(R.string.activity_settings_main_menu),
					getString(R.string.menu_settings_decr));

		addItem(inflater,containerLayout4, ID_COMPONENTS, R.drawable.component, getString(R.string.activity_settings_fastbook_text),
					getString(R.string.activity_settings_fastbook_descr));

		// Each container is hidden when it got no rows; otherwise only the divider of its last row
		// is hidden.
		correctContainer(containerLayout1);
		correctContainer(containerLayout2);
		correctContainer(containerLayout3);
		correctContainer(containerLayout4);
	}

	private String getMessagingSubtitle() {
		// The message text is built with the "m_fmanual" flag, which defaults to false. An empty
		// result falls back to the generic description; otherwise PreferenceNotificationsActivity
		// supplies the subtitle.
		String messengers = MessageServices.getAutoMessengersText(SettingsServices.getBool("m_fmanual", false));
		return TextUtils.isEmpty(messengers) ? getString(R.string.activity_settings_notifications_descr) : PreferenceNotificationsActivity.getAutoMessengersSubtitle(this);
	}

	/**
	 * Hides an empty container with GONE. Otherwise it makes the last row's divider INVISIBLE so
	 * it still takes space, which assumes every row has an R.id.line view.
	 */
	private void correctContainer(LinearLayout content) {
		if (content.getChildCount() == 0) {
			content.setVisibility(View.GONE);
			return;
		}
		View lastLine = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.line);
		lastLine.setVisibility(View.INVISIBLE);
	}

	/**
	 * Inflates one menu row, stores idx as a boxed Integer tag for onClick, fills icon, title and
	 * subtitle, and returns the row after adding it to the container. With a null parent at
	 * inflate time, the row takes its layout params from the container when it is added.
	 */
	private View addItem(LayoutInflater inflater, ViewGroup container, int idx, int icon, String title, String subtitle) {
		//noinspection InflateParams
		View item = inflater.inflate(R.layout.item_settings_button, null);
		item.setTag(idx);
		ImageView iv = (ImageView) item.findViewById(R.id.iconSpecial);
		iv.setImageDrawable(AppCompatResources.getDrawable(this, icon));
		// Shows the custom icon slot and removes the info icon from the layout.
		item.findViewById(R.id.iconSpecial).setVisibility(View.VISIBLE);
		item.findViewById(R.id.iconInfoImageView).setVisibility(View.GONE);
		TextView tv = (TextView) item.findViewById(R.id.titleTextView);
		tv.setText(title);
		tv = (TextView) item.findViewById(R.id.subtitleTextView);
		tv.setText(subtitle);

		item.setOnClickListener(this);
		container.addView(item);
		return item;
	}

	@Override
	protected void onDestroy() {
		// The sync service starts before super.onDestroy, on every destruction of this screen.
		DataSynchService.start(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;

		// Unboxes the Integer tag set by addItem; this listener is attached only to rows made
		// there.
		switch ((Integer) v.getTag()) {
		case ID_PROFILE:
			intent = new Intent(this, PreferenceGeneralActivity.class);
			break;
		case ID_SERVICES:
			intent = new Intent(this, PreferenceServicesActivity.class);
			break;
		case ID_SCHEDULE:
			intent = new Intent(this, PreferenceScheduleActivity.class);
			// Opens the schedule of the current account by passing its id as "employeeId".
			intent.putExtra("employeeId", ChildAccountEntity.getCurrentAccountId());
			break;
		case ID_NOTIFICATIONS:
			intent = new Intent(this, PreferenceNotificationsActivity.class);
			break;
		case ID_CONTACTS:
			intent = new Intent(this, PreferenceContactsActivity.class);
			break;
		case ID_EVENTS:
			intent = new Intent(this, PreferenceEventsActivity.class);
			break;
		case ID_APPEARANCE:
			intent = new Intent(this, PreferenceInterfaceActivity.class);
			break;
		case ID_COMPONENTS:
			intent = new Intent(this, PreferenceComponentsActivity.class);
			break;
		case ID_COMPANY_MANAGE:
			intent = new Intent(this, PreferenceCompanyManagementActivity.class);
			break;
		case ID_MENU_SETTINGS:
			intent = new Intent(this, PlainListActivity.class);
			// PlainListActivity is shared, and the "kind" extra selects the menu-items list.
			intent.putExtra("kind", PlainListActivity.KIND_MENU_ITEMS);
			break;
        case ID_ONLINE_BOOKING:
        	// When PaymentLogic refuses online booking, the method returns without starting any
        	// activity.
        	if (!PaymentLogic.canUseOnlineBooking(this)) return;
            intent = new Intent(this, PreferenceOnlineBookingActivity.class);
            break;
		}

		startActivity(intent);
	}

	public View getEventsItem() {
		return eventsView;
	}
}
