/*
 * Shows one pending online order in a panel: the client's name, visit history, booking time, phone
 * and comment, plus a total when several orders are pending. The order arrives through
 * updateParameters, which calls showUnprocessedOnlineOrder. The displayed order is kept as the tag
 * of the action icon, and the click handlers read it back from there. Clicking the total opens a
 * list of pending orders to choose from. The panel opens the booking in EventActivity, and the
 * icon offers process, cancel, delete or edit actions. After an order is processed, the next
 * pending order is shown; when none is left, the GUI is refreshed and a data sync starts.
 */
package guru.gnom_dev.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.OrderServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainActivity_UnprocessedOrderFragment extends GnomFragment
{

	/**
	 * Filled by the binding class; each field may be null when the layout lacks its id.
	 */
	@Nullable
	@BindView(R.id.unprocessedClientTime) TextView unprocessedClientTime;

	@Nullable
	@BindView(R.id.unprocessedClientTimeCount) TextView unprocessedClientTimeCount;

	@Nullable
	 @BindView(R.id.unprocessedClientName) TextView unprocessedClientName;

	@Nullable
	 @BindView(R.id.unprocessedClientPrevVisit) TextView unprocessedClientPrevVisit;

	@Nullable
	 @BindView(R.id.unprocessedClientPhone) TextView unprocessedClientPhone;

	@Nullable
	 @BindView(R.id.unprocessedClientDescr) TextView unprocessedClientDescr;

	@Nullable
	 @BindView(R.id.unprocessedClientAction) ImageView unprocessedClientAction;

	@Nullable
	 @BindView(R.id.unprocessedOrderPanel) LinearLayout unprocessedOrderPanel;

	/**
	 * Pending orders, reloaded on every display; the total click prunes this list in place to
	 * those still unprocessed.
	 */
	private List<OrderSynchEntity> unprocessedOrders;

	private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sharedPreferences, key) -> {
		try
		{
			Objects.requireNonNull(key);
		}
		catch (IllegalStateException e)
		{
			ErrorServices.save(e);
		}
	};

	/**
	 * Takes no arguments; the order to show is read later in updateParameters.
	 */
	public static MainActivity_UnprocessedOrderFragment newInstance() {
		return new MainActivity_UnprocessedOrderFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_main_unprocessed_order, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void updateParameters(Bundle arguments) {
		showUnprocessedOnlineOrder(arguments.getParcelable("order"), false);
	}

	/**
	 * Returns true when the order is displayed or deliberately ignored, and false when nothing was
	 * shown (a null order, or an order without a booking). Unless force is set, a different
	 * incoming order is ignored while the tagged order is still unprocessed or canceled by the
	 * client in the database. For example, if the tag holds order A (unprocessed) and order B
	 * arrives, the method returns true and A stays on screen.
	 */
	public boolean showUnprocessedOnlineOrder(OrderSynchEntity order, boolean force)
	{
		if (!force && order != null && unprocessedClientAction.getTag() != null
				&& !Objects.equals(order.id, ((OrderSynchEntity) unprocessedClientAction.getTag()).id))
		{
			OrderSynchEntity savedOrder = ((OrderSynchEntity) unprocessedClientAction.getTag());
			// Reloads the tagged order so the decision uses its stored status, not the copy held
			// in the tag.
			savedOrder = new OrderDA().getOrderById(savedOrder.id);
			if (savedOrder.status == OrderSynchEntity.STATUS_UNPROCESSED
					|| savedOrder.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT)
			{
				//Игнорируем новый заказ, если не закрыт старый
				return true;
			}
		}

		// Reloaded on each call so the total label and the pick-list follow the database.
		unprocessedOrders = OrderDA.getInstance().getUnprocessedOrders();
		// The tag is the only record of the displayed order; the click handlers and the next
		// call's ignore check both read it.
		unprocessedClientAction.setTag(order);
		if (order != null)
		{
			boolean canceled = order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT;
			BookingSynchEntity booking = order.getBooking();
			if (booking != null)
			{
				// Stores the order id under the "processing_order" preference key.
				ExtendedPreferences.set("processing_order", order.id);

				String comment = order.comments;
				// For a canceled order, the icon stays only when the booking has at most one
				// client. For example, a cancellation on a booking with 3 clients hides it, while
				// an order that is not canceled always shows it.
				unprocessedClientAction.setVisibility(!canceled || booking.getClientsCount() <= 1 ? View.VISIBLE : View.GONE);

				// Canceled orders use the theme's description color; all others use the warning
				// color.
				unprocessedOrderPanel.setBackgroundColor(ContextCompat.getColor(getContext(),
						(order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT ?
								GUIUtils.getThemeColor(getContext(), R.attr.fore_color_descr_def) : R.color.warning)));

				// Finds the client by the order's phone. If none is found, the text views keep
				// their old content and only the booking steps below run.
				ClientSynchEntity clientEntity = ClientServices.loadLocallyByNumber(getActivity(), order.customerPhone,
						new HashMap<>());

				if (clientEntity != null)
				{

					unprocessedClientPrevVisit.setTextColor(ContextCompat.getColor(getContext(), R.color.btn_green_txt));
					// Default subtitle: empty for a cancellation, "new client" otherwise; another
					// booking of a known client replaces it below.
					String title = canceled ? "" : getString(R.string.new_client);
					if (clientEntity.id != null && !canceled)
					{
						BookingSynchEntity lastBooking =
								new BookingServices().getLastBooking(clientEntity, false);
						if (lastBooking != null && lastBooking != booking)
						{
							// A future booking still in STATUS_NONE is shown with its date in the
							// error color; a past one is shown as the previous visit. A booking
							// starting at exactly this millisecond sets neither.
							if (lastBooking.getStatus() == BookingSynchEntity.STATUS_NONE && lastBooking.startDt > System.currentTimeMillis())
							{
								title = getString(R.string.booking) + ": " + DateUtils.toDateString2(lastBooking.getStartDt()) + "!!!";
								unprocessedClientPrevVisit.setTextColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.error)));
							}
							else
							if (lastBooking.startDt < System.currentTimeMillis())
								title = getString(R.string.prev_visit_text) + ": " + DateUtils.toDateString2(lastBooking.getStartDt()) + " ";
						}
					}

					String name = clientEntity.name;
					// Without a stored name, the client takes the order's name and its appeal is
					// rebuilt. Otherwise the order's name is appended when it differs, e.g. "Anna
					// (Ann)".
					if (TextUtils.isEmpty(name))
					{
						clientEntity.name = order.customerName;
						clientEntity.setupAppeal();
						name = clientEntity.name;
					}
					else
					{
						if (!TextUtils.isEmpty(order.customerName) && !order.customerName.equals(name))
							name += " (" + order.customerName + ')';
						// For a named client and an order that is not canceled, the booking's
						// description replaces the order comment.
						if (booking != null && order.status != OrderSynchEntity.STATUS_CANCELED_BY_CLIENT)
							comment = booking.getDescription(true);
					}

					// Warns when the same client already has a booking that overlaps this one.
					if (BookingDA.getInstance().getIntersectedBookingsOfTheClient(booking).size() > 0)
					{
						name += ",\n!" + getString(R.string.client_already_booked) + "!";
						unprocessedClientName.setTextColor(ContextCompat.getColor(getContext(), GUIUtils.getThemeColor(getContext(), R.attr.error)));
					}


					unprocessedClientName.setText(String.format("%s:\n%s",
							getString(canceled ? R.string.online_cancel_event : R.string.online_booking), name));
					unprocessedClientPrevVisit.setText(title);
					unprocessedClientDescr.setText(comment);
					unprocessedClientDescr.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);

					// Non-scheduled bookings show their title instead of a start time.
					String dateTime = booking.isNonScheduled() ? booking.getFullTitle(false, true) : DateUtils.toDateTimeWithWeek(booking.startDt);

					unprocessedClientTime.setText(dateTime);
					// The total appears only when more than one order is pending; with a single
					// order the label is hidden.
					if (unprocessedOrders != null && unprocessedOrders.size() > 1)
						unprocessedClientTimeCount.setText(GUIUtils.getUnderlinedString('(' + getString(R.string.totalU) + ": " + unprocessedOrders.size() + ')'));
					unprocessedClientTimeCount.setVisibility(unprocessedOrders != null && unprocessedOrders.size() > 1 ? View.VISIBLE : View.GONE);
					// The start time turns the error color once it has passed.
					unprocessedClientTime.setTextColor(ContextCompat.getColor(getActivity(),
							System.currentTimeMillis() > booking.startDt ? GUIUtils.getThemeColor(getContext(), R.attr.error) : R.color.btn_green_txt));

					unprocessedClientPhone.setText(PhoneUtils.correctPhoneNumber(order.customerPhone));

				}

				BookingServices.setUnprocessedBookingActive(booking.id);

				//select the booking's employee if it is not selected yet
				if (!TextUtilsExt.contains(ChildAccountEntity.getSelectedAsArray(), booking.getEmployeeArray()[0]))
				{
					// Only the first employee of the booking is checked. The whole selection is
					// replaced with that single account, and an unknown account id leaves the
					// selection unchanged.
					List<ChildAccountEntity> listChildren = new ArrayList<>();
					ChildAccountEntity selectedChildAccount = ChildAccountEntity.get(booking.getEmployeeArray()[0]);
					if (selectedChildAccount != null)
					{
						listChildren.add(selectedChildAccount);
						ChildAccountEntity.setSelected(listChildren);
					}
				}


				//scroll the calendar to the booking after a short delay
				new Handler().postDelayed(() ->
				{
					// Both values go through preferences: the scroll target first, then a fresh
					// timestamp under "update_cal_ui".
					ExtendedPreferences.setLong("scroll_calendar_to_event", booking.startDt);
					ExtendedPreferences.setLong("update_cal_ui", System.currentTimeMillis());
				}, 1000);

				return true;
			}
			else
			{
				// An order with no booking is tracked only while pending (status 0 or unprocessed). It is
				// then stored as processed.
				if (order.status == 0 || order.status == OrderSynchEntity.STATUS_UNPROCESSED)
					TrackUtils.onAction("OrderServices", "NoBooking", "v",
							order.id + ':' + order.status + ':' + order.bookingId);
				// Saves the order as processed, then records the missing booking as an error with
				// the canceled flag, order id and booking id; the method then returns false.
				order.status = OrderSynchEntity.STATUS_PROCESSED;
				ArrayList<OrderSynchEntity> ordersList = new ArrayList<>();
				ordersList.add(order);
				new OrderServices().insertOrUpdate(ordersList);
				ErrorServices.save(new Exception("Order without Booking"), canceled + ":" + order.id + ':' + order.bookingId);
			}

		}
		return false;
	}

	@Optional
	@OnClick(R.id.unprocessedClientTimeCount)
	public void onUnprocessedClientTimeCountClick() {
		// Nothing to list when no orders were loaded.
		if (unprocessedOrders == null || unprocessedOrders.size() == 0)
			return;

		// Walks backwards so that each removal does not shift the entries still to be checked;
		// this prunes the shared field itself.
		for (int i = unprocessedOrders.size() - 1; i >= 0; i--) {
			if (unprocessedOrders.get(i).status != OrderSynchEntity.STATUS_UNPROCESSED) {
				unprocessedOrders.remove(i);
			}
		}

		// Each row shows the order time without the year, then phone, name and comment. Picking a
		// row shows that order with force set, so it replaces the current order even if that one
		// is still open.
		new CustomAlertDialog<OrderSynchEntity>().setUp(getActivity(), unprocessedOrders,
				(order, cell) -> {
					final TextView title = (TextView) cell.findViewById(R.id.titleTextView);
					title.setText(DateUtils.toNoYearDateTimeString(order.getTicks()));

					final TextView subtitle = (TextView) cell.findViewById(R.id.subtitleTextView);
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(order.customerPhone + ", " +
							order.customerName + ", " +
							(TextUtils.isEmpty(order.comments) ? "" : order.comments));

				}, list -> {
					if (list != null && list.size() > 0) {
						showUnprocessedOnlineOrder(list.get(0), true);
					}
				}).show();
	}



	@Optional
	@OnClick(R.id.unprocessedOrderClientPanel)
	public void onUnprocessedOrderClientPanelClick() {
		// Acts only when the tag holds an order that has a booking; otherwise the click does
		// nothing.
		Object obj = unprocessedClientAction.getTag();
		if (obj instanceof OrderSynchEntity) {
			TrackUtils.onAction(getActivity(), "OrderPanelClick");
			OrderSynchEntity order = (OrderSynchEntity)obj;
			BookingSynchEntity booking = order.getBooking();
			if (booking == null)
				return;
			Map<String, String> vals = new HashMap<>();
			vals.put("orderId", order.getId());
			// Passes 20 and the order id along with the booking; the calendar scroll target is
			// then set to the booking start.
			EventActivity.openForEvent(getActivity(), booking, 20, vals);
			ExtendedPreferences.setLong("scroll_calendar_to_event", booking.startDt);
		}
	}

	@Optional
	@OnClick(R.id.unprocessedClientAction)
	public void onUnprocessedClientActionClick() {

		// A booking tag is used directly; any other tag is taken as an order, and its booking is
		// read from it.
		Object obj = unprocessedClientAction.getTag();
		OrderSynchEntity order = null;
		BookingSynchEntity booking = null;
		if (obj instanceof BookingSynchEntity)
			booking = (BookingSynchEntity)obj;
		else
		{
			order = (OrderSynchEntity)obj;
			if (order != null)
				booking = order.getBooking();
		}

		List<Pair<Integer, String>> actions = new ArrayList<>();

		String[] strings = getResources().getStringArray(R.array.order_actions);

		final OrderSynchEntity unprocessedOrder = order;
		final BookingSynchEntity unprocessedBooking = booking;

		// A client cancellation offers only delete (-1) and cancel status (-2). Other orders get
		// one entry per order_actions string, indexed from 0. Edit (-3) is always appended.
		if (order != null && order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT)
		{
			actions.add(new Pair<>(-1, getString(R.string.booking) +
					", " + getString(R.string.delete)));
			actions.add(new Pair<>(-2, getString(R.string.status) + " -> " + getString(R.string.cancel)));
		}
		else
		{
			int commandIndex = 0;
			for (String el : strings)
				actions.add(new Pair<>(commandIndex++, el));
		}

		actions.add(new Pair<>(-3, getString(R.string.edit_command_text)));

		new CustomAlertDialog<Pair<Integer, String>>().setUp(getActivity(),
				actions,
				(element, cell) -> ((TextView) cell.findViewById(R.id.titleTextView)).setText(element.second),
				list -> {
					if (list != null && list.size() > 0) {
						final Pair<Integer, String> item = list.get(0);
						int commandIndex = item.first;


						// Without a booking, only tracking happens. Indices 0 and up go to
						// processOrderOld, except accept on a group service, which opens the event
						// screen like a panel click; -3 does the same. -1 and -2 open the event
						// with forceSave, fastCreate and an autoAction of DELETE or CANCEL.
						if (unprocessedBooking != null) {
							if (commandIndex >= 0)
							{
								if (unprocessedBooking.isGroupService() && commandIndex == OrderServices.ACTION_ACCEPT)
								{
									onUnprocessedOrderClientPanelClick();
								}
								else
									new OrderServices().processOrderOld(getActivity(), unprocessedOrder, unprocessedBooking, commandIndex,
											this::onAfterProcessOrder, false);

							}
							else if (commandIndex == -3)
								onUnprocessedOrderClientPanelClick();
							else if (commandIndex == -2 || commandIndex == -1)
							{
								Map<String, String> addInfo = new HashMap<>();
								addInfo.put("forceSave", "1");
								addInfo.put("fastCreate", "1");
								addInfo.put("autoAction", commandIndex == -2 ? "CANCEL" : "DELETE");
								EventActivity.openForEvent(getActivity(), unprocessedBooking, addInfo);
							}
						}

						// The chosen label is tracked for every choice, including when no booking
						// exists.
						TrackUtils.onAction(getActivity(), "OrderOptions", "val", item.second);
					}
				})
				.show();

	}

	/**
	 * Clears the tag first so the next order is not ignored as a conflict with the processed one.
	 * It then shows the next pending order, or refreshes the GUI and starts a data sync when none
	 * is left. Returns 0 in every case.
	 */
	private int onAfterProcessOrder() {
		unprocessedClientAction.setTag(null);
		OrderSynchEntity unprocessedOrder = OrderServices.getUnprocessedOrder();
		if (unprocessedOrder != null)
			showUnprocessedOnlineOrder(unprocessedOrder, false);
		else {
			GnomApplication.fireUpdateGui();
			DataSynchService.start(getContext());
		}
		return 0;
	}
}
