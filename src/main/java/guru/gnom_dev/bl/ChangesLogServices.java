/*
 * Syncs the change log of bookings, filters downloaded entries for non-admin accounts and raises
 * notifications about changes made by others. Before downloaded entries are inserted,
 * processDownloadedEntitiesBeforeInsert drops entries that do not concern the current employee.
 * setupNotificationUponChanges then looks up the affected bookings and posts notifications for
 * events the account is assigned to, created or tracks. Because this runs before insert, a stored
 * entry with the same id and date counts as already seen and is skipped. The remaining methods
 * read and save log entries through ChangesLogDA.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ChangesLogDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChangesLogSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.NotificationsHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangesLogServices extends SynchService {
    @Override
    protected List<BaseSynchEntity> getChanges() {
        return ChangesLogDA.getInstance().getChanges();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return ChangesLogDA.getInstance();
    }

    @Override
    protected String getSyncVersion() {
        // When the base version is "0", non-admin accounts send a fixed large version instead;
        // admins, and any later version, use the stored value.
        String version = super.getSyncVersion();
        if ("0".equals(version) && !ChildAccountEntity.getCurrent().isAdmin())
            return "9999999999999";
        return version;
    }

    @Override
    protected void processDownloadedEntitiesBeforeInsert(List<BaseSynchEntity> entities, boolean isFullSync) {
        if (entities == null || entities.size() == 0) return;
        // Non-admin accounts keep only entries that list their id in the ';'-delimited employeeIds
        // or that they made themselves. Of those, entries whose changes are an empty JSON object
        // or array are dropped. Looping backward lets entries be removed without skipping the next
        // one.
        if (!ChildAccountEntity.getCurrent().isAdmin()) {
            int employeeId = ChildAccountEntity.getCurrentAccountId();
            for (int i = entities.size() - 1; i >= 0; i--) {
                ChangesLogSynchEntity entity = (ChangesLogSynchEntity) entities.get(i);
                if (entity.employeeIds != null && entity.employeeIds.contains(";" + employeeId + ";") ||
                        (employeeId == entity.changerId)) {
                    if ("{}".equals(entity.changes) || "[]".equals(entity.changes)) {
                        entities.remove(i);
                    }
                } else
                    entities.remove(i);
            }
        }
        // Notifications are raised only when the local log already holds rows.
        if (!ChangesLogDA.getInstance().isEmpty())
            setupNotificationUponChanges(entities);
    }

    private void setupNotificationUponChanges(List<BaseSynchEntity> entities) {
        // Any exception is handed to ErrorServices and not rethrown, so a notification failure
        // does not escape the download step.
        try {
            long currentTime = System.currentTimeMillis();
            long installTime = ExtendedPreferences.getLong("START_USAGE_ON_DEVICE", currentTime);
            // Nothing is posted within five minutes (300000 ms) of the first recorded use on this
            // device, or for batches of more than 50 entries. A missing start time counts as now
            // and so also skips.
            if (currentTime - installTime < 300000) return;
            if (entities.size() > 50) return;

            ChildAccountEntity account = ChildAccountEntity.getCurrent();
            int id = account.id;
            // Booking ids that have already produced a notification; later entries with an id in
            // this set are skipped.
            Set<String> alreadyChecked = new HashSet<>();
            ChangesLogSynchEntity changesOfEvent;
            e:
            for (BaseSynchEntity entity : entities) {
                changesOfEvent = (ChangesLogSynchEntity) entity;
                if (changesOfEvent.id == null) {
                    continue;
                }
                if (alreadyChecked.contains(changesOfEvent.id)) continue;
//check warning
                BookingSynchEntity booking = null;
                // First check: for a change made by someone else, with notifyMe or trackAllEvents
                // on, notify when the account is assigned (';id;' in employeeIds), created the
                // booking or tracks all events.
                if ((changesOfEvent.employeeIds != null) && (changesOfEvent.changerId != id) && (account.notifyMe || account.trackAllEvents)) {
                    booking = BookingDA.getInstance().getById(changesOfEvent.id);
                    if ((booking != null) && (changesOfEvent.employeeIds.contains(";" + id + ";") || booking.creatorId == id || account.trackAllEvents)) {
// проверим что такого события еще не добавлялось
                        ChangesLogDA logDA = new ChangesLogDA();
                        // continue e moves to the next entry and so skips the second check as
                        // well.
                        if (logDA.getById(changesOfEvent.id, changesOfEvent.date) != null) continue e;
                        // An entry with no changes text is treated as a new booking, otherwise as
                        // an edit. An eventType whose last digit is 0 gets the event wording, and
                        // any other gets the action wording.
                        String title = getContext().getString(TextUtils.isEmpty(changesOfEvent.changes) ? (booking.eventType % 10 == 0 ? R.string.new_event_added_to_calendar : R.string.new_action_added) : (booking.eventType % 10 == 0 ? R.string.event_is_changed_text : R.string.action_is_changed_text));
                        if (TextUtils.isEmpty(changesOfEvent.changes))
                            NotificationsHelper.createNotificationForEvent(getContext(),
                                    title,
                                    booking,
                                    changesOfEvent.getText(getContext()),
                                    2);
                        else
                            NotificationsHelper.createNotificationForEvent(getContext(),
                                    changesOfEvent.getText(getContext())
                                    , booking,
                                    changesOfEvent.getChangesText(0),
                                    2);
                        alreadyChecked.add(booking.id);
                    }
                }
//check warning
                if ((changesOfEvent.employeeIds == null || !changesOfEvent.employeeIds.contains(";" + id + ";")) && (account.notifyCreator)) {
                    if (booking == null)
                        booking = BookingDA.getInstance().getById(changesOfEvent.id);
                    if (booking != null && (booking.creatorId == id || account.trackAllEvents)) {
// проверим что такого события еще не добавлялось
                        ChangesLogDA logDA = new ChangesLogDA();
                        if (logDA.getById(changesOfEvent.id, changesOfEvent.date) != null) continue e;
                        if (changesOfEvent.changes != null && changesOfEvent.changes.contains("\"s\":[")) {
                            int messageId = getTextByEventStatus(booking.getStatus());

                            String text = ChildAccountEntity.getNameById(changesOfEvent.changerId) + ": " + getContext().getString(messageId);
                            NotificationsHelper.createNotificationForEvent(getContext(),
                                    text,
                                    booking,
                                    changesOfEvent.getText(getContext()),
                                    2);
                            alreadyChecked.add(booking.id);
                        }
                    }
                }
            }
            // Any notification posted in this batch unhides navigation item 16.
            if (alreadyChecked.size() > 0) {
                int navItemId = 16;
                NavigationMenuItemSetting.setNavItemHidden(navItemId, false);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Maps a booking status to its message text; any other status gives 0.
     */
    private int getTextByEventStatus(int status) {
        switch (status) {
            case BookingSynchEntity.STATUS_CANCELED:
                return R.string.event_canceled_text;
            case BookingSynchEntity.STATUS_DONE:
                return R.string.event_happened_text;
            case BookingSynchEntity.STATUS_NONE:
                return R.string.event_not_happened_text;
            case BookingSynchEntity.STATUS_DELETED:
                return R.string.event_is_deleted_text;
            default:
                return 0;
        }
    }

    public List<ChangesLogSynchEntity> getById(String bookingId) {
        // Returns the log entries stored for one booking id.
        return ChangesLogDA.getInstance().getListById(bookingId);
    }

    public List<ChangesLogSynchEntity> getLatest() {
        return ChangesLogDA.getInstance().getLatest();
    }

    public void insertOrUpdate(ChangesLogSynchEntity changesOfEvent) {
        // Wraps the single entry in a list for the batch insert.
        ChangesLogDA.getInstance().insertOrUpdate(Arrays.asList(changesOfEvent));
    }
}
