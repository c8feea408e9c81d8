/*
 * Shows the most recent online orders in a recycler list and opens the order's booking on tap.
 * getData reads up to MAX_ORDERS orders through OrderDA. getNewAdapter renders each order as a
 * StatisticsRowAdapter row without sum lines. onClick resolves the tapped order's bookingId
 * through BookingDA before it starts EventActivity.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.EventActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest online orders, newest first. A tap opens the order's booking.
 */
public class OrdersFragment extends GnomFragmentWithRecycleView<OrderSynchEntity> {
    /**
     * Upper bound passed to getLastOrders, so at most this many rows are loaded.
     */
    private static final int MAX_ORDERS = 300;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }

    @Override
    protected List<OrderSynchEntity> getData() {
        try {
            return OrderDA.getInstance().getLastOrders(MAX_ORDERS);
        } catch (Exception e) {
            ErrorServices.save(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<OrderSynchEntity> list) {
        return new StatisticsRowAdapter<>(list, false, (holder, order) -> {
            // The name is used, falling back to the phone; services go on a second line. Example:
            // empty name, phone "123", services "Cut" gives "123\nCut"; empty name and phone give
            // just "Cut".
            String title = TextUtils.isEmpty(order.customerName) ? order.customerPhone : order.customerName;
            if (!TextUtils.isEmpty(order.services))
                title = TextUtils.isEmpty(title) ? order.services : title + "\n" + order.services;
            // An order with no name, phone or services would leave title null, so it is turned
            // into an empty string first.
            holder.title.setText(GUIUtils.getUnderlinedString(title == null ? "" : title));
            String when;
            // Awaiting and unscheduled orders show no time, because they are not placed at a
            // moment.
            if (order.isAwaitingOrder() || order.isNoScheduleOrder())
                when = "";
            else
                when = DateUtils.toShortDateTimeString(order.getTicks());
            holder.value.setText(when);
        });
    }

    @Override
    public void onClick(View view, int position, MotionEvent event) {
        OrderSynchEntity order = getItem(position);
        // Orders without a booking id ignore the tap. If the booking is no longer found, getById
        // returns null and nothing opens.
        if (order == null || TextUtils.isEmpty(order.bookingId))
            return;
        BookingSynchEntity booking = BookingDA.getInstance().getById(order.bookingId);
        if (booking != null)
            EventActivity.openForEvent(getActivity(), booking);
    }
}
