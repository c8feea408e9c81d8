/*
 * Builds phone-index rows that link each phone number of a booking's clients to that booking, and
 * hands the index table to the generic sync service. getByBookings walks the bookings. When asked,
 * it first compares each booking with its stored copy, so that stale index rows for that event are
 * marked removed. It then emits one entity per client phone, keyed by the phone plus a coarse
 * start-time bucket. A set of keys already used in the call keeps ids distinct within one result
 * list.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;

import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.EventPhonesIndexDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventPhonesSynchEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventPhonesIndexService extends SynchService {
    @Override
    protected List<BaseSynchEntity> getChanges() {
        return EventPhonesIndexDA.getInstance().getChanged();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return EventPhonesIndexDA.getInstance();
    }


    /**
     * Being static synchronized, concurrent calls run one at a time. Bookings without an id are
     * skipped. With checkChanges set, deleted, canceled or done bookings produce no rows, though
     * their old rows may still be marked removed just above.
     */
    public static synchronized List<EventPhonesSynchEntity> getByBookings(List<BookingSynchEntity> bLIst, boolean checkChanges) {
        List<EventPhonesSynchEntity> res = new ArrayList<>();

        Set<String> phoneClientId = new HashSet<>();
        for (BookingSynchEntity be : bLIst) {
            if (be.id == null)
                continue;

            if (checkChanges) {
                BookingSynchEntity oldBe = BookingDA.getInstance().getById(be.id);
                // A change in status, virtual flag, start time or client id list marks every
                // stored index row of this event as removed, so the rows built below replace them.
                // If no stored booking exists, nothing is removed.
                if (oldBe != null && (be.status != oldBe.status || be.isVirtual != oldBe.isVirtual || be.startDt != oldBe.startDt || !TextUtils.equals(be.clientIds, oldBe.getClientListIds(null)))) {
                    EventPhonesIndexDA.getInstance().removeByEventId(be.id);
                }

                if (be.isDeleted() || be.isCanceled() || be.isDone())
                    continue;
            }

            List<ClientSynchEntity> allClients = be.getAllClientsList();
            for (ClientSynchEntity ce : allClients) {
                for (String pho : ce.getAllPhones()) {
                    EventPhonesSynchEntity epe = new EventPhonesSynchEntity();
                    epe.eventId = be.getId();
                    epe.clientId = ce.id;
                    // Integer division gives the bucket: phone "555" with startDt 1234567 yields
                    // "555_123".
                    String phoneClientKey = pho + "_" + be.startDt / 10000;

                    // shift the time suffix until the key is unique
                    int num = 0;
                    // The first pass uses num 0 and rebuilds the same key, so a taken "555_123"
                    // moves on to "555_124". Uniqueness holds only against keys made in this call.
                    while (phoneClientId.contains(phoneClientKey)) {
                        phoneClientKey = pho + "_" + ((be.startDt / 10000) + (num++));
                    }

                    epe.id = phoneClientKey;
                    res.add(epe);
                    phoneClientId.add(epe.id);

                }
            }
        }

        return res;
    }


}
