/*
 * Builds and clears entries in the app's notification panel for online orders. It stores them
 * through NotificationPanelDA and mirrors each change to the system notifications with
 * NotificationsHelper. createForOrders turns each order into a panel entity, and the removal
 * methods mark rows deleted before refreshing. updateBeforeAppyNotification fills a bundle so that
 * opening the notification of a settled order leads to its booking event.
 */
package guru.gnom_dev.bl;

import android.content.Context;
import android.os.Bundle;

import guru.gnom_dev.R;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.NotificationPanelDA;
import guru.gnom_dev.db.OrderDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.entities_pack.NotificationPanelEntity;
import guru.gnom_dev.entities_pack.OrderSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.NotificationsHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationPanelServices
{
    /**
     * iconId 1 maps to the user-add icon and every other value to the logo; createForOrders always
     * sets 1.
     */
    public static int getIcon(NotificationPanelEntity entity)
    {
        switch (entity.iconId)
        {
            case 1:
                return R.drawable.vector_user_add;
            default:
                return R.drawable.ic_logo;

        }
    }

    public static void createForOrders(Context context, List<OrderSynchEntity> list)
    {
        // A null or empty list saves nothing and leaves the system notifications untouched.
        if (list == null || list.size() == 0) return;

        NotificationPanelDA da = NotificationPanelDA.getInstance();


        ArrayList<NotificationPanelEntity> createdNotifications = new ArrayList<>();

        for (OrderSynchEntity order : list)
        {
            NotificationPanelEntity notification = new NotificationPanelEntity();
            // status -3: the customer cancelled the booking
            boolean del = order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT;
            notification.entityId = order.id;
            // TYPE_ORDER_AWAITING marks awaiting orders and TYPE_ORDER the others. removeForAwaiting
            // deletes TYPE_ORDER_AWAITING, and updateBeforeAppyNotification acts only on TYPE_ORDER.
            notification.type = order.isAwaitingOrder() ? NotificationPanelEntity.TYPE_ORDER_AWAITING : NotificationPanelEntity.TYPE_ORDER;
            // Example: an awaiting cancelled order gets the cancel text, then ", " and the
            // awaiting-clients text.
            notification.title = context.getString(del ? R.string.online_cancel_event : R.string.online_booking) + (order.isAwaitingOrder() ? ", " + context.getString(R.string.awaiting_clients) : "");

            StringBuilder strBullder = new StringBuilder();

            // The date prefix is added only for orders that are not awaiting and have scheduled
            // ticks; otherwise the text starts with the customer name.
            if (!order.isAwaitingOrder() && !DateUtils.isNonScheduledTicks(order.getTicks()))
                strBullder.append(DateUtils.toShortDateTimeWithToday(context, order.getTicks())).append(", ");
            strBullder.append(order.customerName);

            if (!del)
            {
                // A throwaway booking, never saved, used only to turn the order's services JSON
                // into readable names.
                BookingSynchEntity booking = new BookingSynchEntity();
                booking.setServicesJson(order.getServicesJson());
                strBullder.append(", ").append(booking.getServicesNames());
            }
            notification.text = strBullder.toString();

            notification.iconId = 1;
            createdNotifications.add(notification);
        }

        // All entities are saved first, then the same list goes to the system notifications in one
        // call.
        da.save(createdNotifications);

        NotificationsHelper.updateOrderNotifications(context, createdNotifications);
    }

    public static void removeForEntites(Context context, List<IEntity> deletedList)
    {
        NotificationPanelDA da = NotificationPanelDA.getInstance();
        // Rows are marked deleted even for an empty list, but the system notifications are
        // refreshed only when the list has entries.
        da.setDeletedForEntities(deletedList);

        if (deletedList.size() > 0)
            NotificationsHelper.removeDeletedNotifications(context);
    }

    public static void removeForAwaiting(Context context)
    {
        NotificationPanelDA da = NotificationPanelDA.getInstance();
        int res = da.setDeletedByType(NotificationPanelEntity.TYPE_ORDER_AWAITING);
        // The refresh runs only when the type-wide delete returns a positive count.
        if (res > 0)
            NotificationsHelper.removeDeletedNotifications(context);
    }

    public static void removeNotification(int notificationId)
    {
        // Negative ids are ignored. Otherwise the row is marked deleted and the matching system
        // notification is cancelled.
        if (notificationId > -1)
        {
            NotificationPanelDA.getInstance().setDeleted(notificationId);
            NotificationsHelper.cancelNotification(DBTools.getContext(), notificationId);
        }
    }

    public static void updateBeforeAppyNotification(int notificationId, Bundle bundle)
    {
        if (notificationId < 0) return;
        NotificationPanelEntity notification = NotificationPanelDA.getInstance().getById(notificationId);

        if (notification == null) return;
        // Any other type, including TYPE_ORDER_AWAITING, leaves the bundle unchanged.
        if (notification.type == NotificationPanelEntity.TYPE_ORDER)
        {
            OrderSynchEntity order = OrderDA.getInstance().getById(notification.entityId);
            if (order == null) return;
            // Only accepted, processed or client-cancelled orders put "type" START_TYPE_EVENT and
            // "id" (the order's bookingId) into the bundle; any other status leaves it untouched.
            if (order.status == OrderSynchEntity.STATUS_ACCEPTED || order.status == OrderSynchEntity.STATUS_PROCESSED || order.status == OrderSynchEntity.STATUS_CANCELED_BY_CLIENT)
            {
                bundle.putString("type", "START_TYPE_EVENT");
                bundle.putString("id", order.bookingId);
            }
        }
    }
}
