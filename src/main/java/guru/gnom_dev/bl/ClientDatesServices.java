/*
 * Keeps a client's recurring dates in sync: saving a date also generates next year's occurrence,
 * cascades deletions, or copies title and message to later occurrences. Occurrences of one
 * recurring date share a parentId, and each branch works on that sibling set. Changed rows are
 * collected in one list and written with a single insertOrUpdate call. updateDates rolls dates
 * forward in bulk on the main device. The remaining methods build text summaries and a booking
 * item from the currently active dates.
 */
package guru.gnom_dev.bl;

import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.ClientDatesDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientDateCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ClientDatesServices extends SynchService
{
    @Override
    protected List<BaseSynchEntity> getChanges()
    {
        // The data-access call returns date entities, and they are handed back as the base sync
        // type the caller expects.
        List changesList = new ClientDatesDA().getChangedDates();
        return changesList;
    }

    @Override
    public BaseSynchDA getEntityDA()
    {
        return ClientDatesDA.getInstance();
    }

    public void insertOrUpdate(ClientDateSynchEntity date)
    {
        ArrayList<ClientDateSynchEntity> dates = new ArrayList<ClientDateSynchEntity>();
        dates.add(date);
        insertOrUpdate(dates);
    }

    /**
     * Marks every other not-done occurrence with the same parentId as deleted, so only this one
     * and the already-done ones remain.
     */
    public void deleteIncomplete(ClientDateSynchEntity date)
    {
        List<ClientDateSynchEntity> dates = new ArrayList<ClientDateSynchEntity>();

        ClientDatesDA da = new ClientDatesDA();
        for (ClientDateSynchEntity source : da.getByParentId(date.parentId))
        {
            if (date.id != source.id)
            {
                if (!source.isDone()) {
                    source.status = ClientDateSynchEntity.STATUS_DELETED;
                    dates.add(source);
                }
            }
        }
        da.insertOrUpdate(dates);

        // The status reset only changes the object in memory; the sibling changes above are the
        // only ones persisted here.
        if (date.isDone())
            date.setStatus(0);
    }

    /**
     * Bulk generation runs only when wishes are allowed and this is the main device, so only one
     * device creates the next occurrences. The existing-future check is skipped because the DA
     * query has already chosen which dates need it.
     */
    public void updateDates()
    {
        boolean canUseWishes = PaymentLogic.canUseWishes(null);
        if (canUseWishes && DeviceServices.isMainDevice())
        {
            List<ClientDateSynchEntity> clientDates = new ClientDatesDA().getDatesToGenerateForNextYear();

            ArrayList<ClientDateSynchEntity> dates = new ArrayList();
            ClientDatesDA da = new ClientDatesDA();
            long now = System.currentTimeMillis();
            for (ClientDateSynchEntity tempDate : clientDates)
                createDateForFuture(dates, da, now, tempDate, false);

            ClientDatesDA.getInstance().insertOrUpdate(dates);
        }
    }

    /**
     * Every input date is written even when it is skipped: the expired branch changes its status
     * on the same object that is already in datesToInsert.
     */
    public void insertOrUpdate(List<ClientDateSynchEntity> dates)
    {
        if(dates == null || dates.size() == 0) return;

        List<ClientDateSynchEntity> datesToInsert = new ArrayList<ClientDateSynchEntity>();
        ClientDatesDA da = new ClientDatesDA();

        long now = System.currentTimeMillis();
        for(ClientDateSynchEntity date : dates)
        {
            datesToInsert.add(date);
            // until of 0 means no end. A date past its end is given status 9 and takes no further
            // action.
            if (date.until != 0 && date.until < now)
            {
                date.status = 9;
                continue;
            }

            if (date._needCreateNextClientDate)
            {
                createDateForFuture(datesToInsert, da, now, date, true);
            }
            else
            if(date.status == ClientDateSynchEntity.STATUS_DELETED)
            {
                List<ClientDateSynchEntity> dbDates = da.getByParentId(date.parentId);

                for (ClientDateSynchEntity dbDate : dbDates)
                {
                    if (dbDate.status != 9)
                        dbDate.status = ClientDateSynchEntity.STATUS_DELETED;
                    datesToInsert.add(dbDate);
                }
            }
            else
            {
                // A plain edit copies title and message onto siblings that start later and differ
                // in either field; earlier and identical ones are left alone.
                List<ClientDateSynchEntity> dbDates = da.getByParentId(date.parentId);
                for (ClientDateSynchEntity dbDate : dbDates)
                {
                    if (date.id!=dbDate.id)
                    {
                        if(dbDate.startDt > date.startDt  && (!TextUtils.equals(dbDate.title,date.title) || !TextUtils.equals(dbDate.message, date.message))) {
                            dbDate.title = date.title;
                            dbDate.message = date.message;
                            datesToInsert.add(dbDate);
                        }
                    }
                }
            }
        }
        ClientDatesDA.getInstance().insertOrUpdate(datesToInsert);
    }

    /**
     * Builds the occurrence after tempDate, moved to the first yearly anniversary that is not in
     * the past. With checkExistingFuture, no new one is made when another sibling already starts
     * at or after now.
     */
    private static void createDateForFuture(List<ClientDateSynchEntity> datesToInsert, ClientDatesDA da, long now, ClientDateSynchEntity tempDate, boolean checkExistingFuture)
    {
        ClientDateSynchEntity lastClientDate = null;
        if (checkExistingFuture)
            lastClientDate = da.getLastByParentId(tempDate.parentId);
        if (lastClientDate != null && lastClientDate.id != tempDate.id && lastClientDate.startDt >= now)
            return;

        ClientDateSynchEntity newDate = new ClientDateSynchEntity();
        tempDate.copyTo(newDate);

        newDate.startDt = DateUtils.addYear(tempDate.startDt, 1);
        // Example: startDt in March 2020 and now in mid-2023 give 2021, 2022, 2023 (still before
        // now), then March 2024.
        while (newDate.startDt < now)
            newDate.startDt = DateUtils.addYear(newDate.startDt, 1);

        // Reminder, SMS and discount times move by the same offset, so their distance from startDt
        // stays the same. A value of 0 means unset and stays 0.
        long dayShift = newDate.startDt - tempDate.startDt;
        newDate.notifyMeDt = tempDate.notifyMeDt == 0 ? 0 : tempDate.notifyMeDt + dayShift;
        newDate.sendSmsDt = tempDate.sendSmsDt == 0 ? 0 : tempDate.sendSmsDt + dayShift;
        newDate.discount = tempDate.discount;

        newDate.startDiscount = tempDate.startDiscount == 0 ? 0 : tempDate.startDiscount + dayShift;
        newDate.endDiscount = tempDate.endDiscount == 0 ? 0 : tempDate.endDiscount + dayShift;

        newDate.parentId = tempDate.parentId;
        newDate.until = tempDate.until;
        newDate.status = 0;

        // The new occurrence is kept only if it falls on or before the series end.
        if (tempDate.until == 0 || newDate.startDt <= tempDate.until)
            datesToInsert.add(newDate);
    }

    /**
     * Goes through the list insertOrUpdate, whose deleted branch also deletes the sibling
     * occurrences.
     */
    public void discard(ClientDateSynchEntity date)
    {
        date.setStatus(ClientDateSynchEntity.STATUS_DELETED);
        insertOrUpdate(date);
    }

    /**
     * Gives one "date: title" line per nearest date, with the trailing newline removed; with no
     * dates the result is an empty string.
     */
    public String getClientDatesInfo(ClientSynchEntity client)
    {
        StringBuilder builder = new StringBuilder();
        for (ClientDateSynchEntity information : ClientDatesDA.getInstance().getNearestDatesForClient(client.id))
        {
            builder.append(DateUtils.toShortDateString2(information.startDt)).append(": ").append(information.title);
            builder.append("\n");
        }
        if (builder.length() > 0)
            builder.setLength(builder.length() - 1);

        return builder.toString();
    }

    /**
     * Applies the template's current values again to every date linked to it and saves them in one
     * batch.
     */
    public void onTemplateUpdated(int templateId)
    {
        List<ClientDateSynchEntity> dates = ClientDatesDA.getInstance().getByTemplateId(templateId);
        ClientDateCategory template = ClientDateCategory.getById(templateId);
        for (ClientDateSynchEntity date : dates)
            date.copyFromTemplate(template, null);

        ClientDatesDA.getInstance().insertOrUpdate(dates);

        ExtendedPreferences.getLong("CLIENT_DATES_TEMPLATE_CHANGE", 0);
        ExtendedPreferences.getLong("CLIENT_DATES_TEMPLATE_CHANGE", System.currentTimeMillis());
    }

    public static int getActiveClientDates()
    {
        List<ClientDateSynchEntity> dates = ClientDatesDA.getInstance().getActualClientsDates(false);
        return dates.size();
    }

    /**
     * Returns null when there are no active dates. Otherwise it names the first client with a
     * non-empty name and sums up the rest with the and_more string.
     */
    public static BookingSynchEntity getActiveClientDatesBookingItem(Context context, long startDt)
    {
        List<ClientDateSynchEntity> dates = ClientDatesDA.getInstance().getActualClientsDates(false);
        if (dates.size() == 0)
            return null;

        StringBuilder datesBuilder = new StringBuilder();
        int count = dates.size();
        for (ClientDateSynchEntity date : dates)
        {
            datesBuilder.append(date.getClientName());
            // count ends as the number of dates after the first named one. Example: 3 dates with
            // the first name "Ann" gives "Ann, " plus and_more formatted with "2".
            count--;
            if (datesBuilder.length() > 0)
                break;
        }
        if(count > 0)
            datesBuilder.append(", ").append(String.format(context.getString(R.string.and_more), "" + count));

        String body = null;
        if (datesBuilder.length() > 0)
            body = context.getString(R.string.actions_title_client_dates_actual) + ": " + datesBuilder;

        // If every client name is empty, the builder stays empty and no item is made.
        if (TextUtils.isEmpty(body))
            return null;

        BookingSynchEntity e = new BookingSynchEntity();

        e.title = context.getString(R.string.popper) + " " + body;
        e.startDt = startDt;
        e.endDt = startDt;
        e.eventType = BookingSynchEntity.EVENT_TYPE_WISH_ITEM;

        return e;
    }

}
