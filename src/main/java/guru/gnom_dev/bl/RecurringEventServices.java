/*
 * Keeps recurring bookings consistent with their rules. When a booking is saved or deleted, it
 * decides, by asking the user when needed, whether the change covers one occurrence, this and
 * later occurrences, or the whole series. It then ends, splits or rewrites rules through
 * RecurringRulesDA and updates booking rows through BookingDA. Occurrences not yet stored are
 * created as virtual bookings from a rule's day list, and each rule's generatedUntil records how
 * far generation has reached. Background generation runs on plain threads and is serialised on
 * virtualEventLocker. A series is every rule sharing one parentId; static passes also remove
 * duplicate bookings.
 */
package guru.gnom_dev.bl;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.RecurringRulesDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.RecurringEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

import rx.functions.Action1;
import rx.functions.Action7;

public class RecurringEventServices extends SynchService {
    /**
     * Update scopes passed around as changeAll, type or deleteOption. The numeric order matters:
     * removeRecurringEvent treats any value greater than the instance-only value as a multi-event
     * change.
     */
    public static final int UPDATE_TYPE_CHANGE_INSTANСE_ONLY = 0;
    public static final int UPDATE_TYPE_CHANGE_ALL_NEXT = 1;
    public static final int UPDATE_TYPE_CHANGE_ALL = 2;
    /**
     * Monitor held by the background passes that generate virtual bookings, so two threads never
     * extend or rebuild the same rules at once.
     */
    public static final Object virtualEventLocker = new Object();

    /**
     * Synchronized on the class. If the rules DA reports that it corrected rules, every stored
     * virtual booking is marked deleted and generation is started again up to the maximum date id.
     * Any exception is saved through ErrorServices instead of being thrown to the caller.
     */
    public static synchronized void correctSkipParameter() {
        try {
            // Makes sure date rows exist up to a fixed offset past now, so that getMaxDateId below
            // covers at least that far.
            DatesServices.ensureDateCreated(DateUtils.getDayId(System.currentTimeMillis() + 32140800000L));

            if (RecurringRulesDA.getInstance().correctSkipParameter()) {
                //update virtual bookings
                List<BookingSynchEntity> virtuals = BookingDA.getInstance().getAllVirtual();
                // Virtual bookings are only flagged here; the whole batch is written in one call
                // on the next line.
                for (BookingSynchEntity v : virtuals) {
                    v.setStatus(BookingSynchEntity.STATUS_DELETED);
                }
                BookingDA.getInstance().insertOrUpdate(virtuals);
                // Runs on its own thread, and only when the first-load preference flag is set, so
                // this method can return before regeneration ends.
                ensureVirtualBookingsForEndlessRules(DateUtils.convertDayIdToTicks(DatesServices.getMaxDateId()));
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Supplies the sync base class with the rules changed locally that still need uploading.
     */
    @Override
    protected List<BaseSynchEntity> getChanges() {
        return RecurringRulesDA.getInstance().getChangedRules();
    }

    /**
     * Rules, not bookings, are the entities this sync service exchanges.
     */
    @Override
    public BaseSynchDA getEntityDA() {
        return RecurringRulesDA.getInstance();
    }

    /**
     * Every path ends in callbackFunc, called with context, both events, insertPostAction, a
     * result flag, true and the update type that was applied. The one exception is the dialog
     * path: when the user cancels, the callback is not called at all. The series list is loaded
     * once and passed on to the update methods, so they all work on the same snapshot.
     */
    public void processSaveEvent(Context context, BookingSynchEntity entity, BookingSynchEntity oldEvent,
                                 Action1<Integer> insertPostAction,
                                 Action7<Context, BookingSynchEntity, BookingSynchEntity, Action1<Integer>, Boolean, Boolean, Integer> callbackFunc) {
        if (oldEvent != null) {
            oldEvent.getRecurringEntity();
            // A stored, non-virtual event whose recurrence fields did not change is saved as a
            // plain booking with type 0, and no series logic runs.
            if (oldEvent.equalsRecurrentFields(entity) && !oldEvent.isVirtual) {
                callbackFunc.call(context, entity, oldEvent, insertPostAction, true, true, 0);
                return;
            }
        }

        // A begin of 0 loads every booking of the series. When the entity has no rule id, the list
        // is left null.
        List<BookingSynchEntity> existBookings = entity.recurringId == 0 ? null : getAllBookingOfRecurrentSerie(entity.getRecurringEntity(), 0);
        if (existBookings == null || existBookings.size() == 0) {
            //no events of the serie exist - treat it as a new event
            entity.recurringId = 0L;
        }


        if (entity.recurringId != 0) {
            // A FREQ of "SET" is saved without series handling unless a previously recurring event
            // is being deleted, because each of the three listed conditions skips it.
            if ("SET".equals(entity.getRecurringEntity().get("FREQ")) && (oldEvent == null || oldEvent.recurringId == 0 || entity.getStatus() != BookingSynchEntity.STATUS_DELETED)) {
                callbackFunc.call(context, entity, oldEvent, insertPostAction, true, true, 0);
                return;
            }

            // The entity counts as first only when its id matches the head of the list returned by
            // the DA. When it is first, the "this and all next" option is left out.
            boolean isFirstRecurringBooking = existBookings.get(0).id.equals(entity.id);
            boolean isRecurringRuleChanged = isRecurrentRuleChanged(oldEvent, entity);
            List<Integer> ids = new ArrayList<>();
            List<String> options = new ArrayList<>();
            // A non-zero result means the rule itself changed, so the scope is fixed and no
            // question is asked.
            int changeAll = getChangeTypes(isFirstRecurringBooking, isRecurringRuleChanged, options, ids);
            if (changeAll != 0) {
                updateRecurringEvents(entity, oldEvent, changeAll, existBookings);
                callbackFunc.call(context, entity, oldEvent, insertPostAction, true, true, changeAll);
                return;
            } else {
                // ask what user would like to change
                String[] actions = new String[options.size()];
                options.toArray(actions);

                // Evaluated as (old event exists and the status differs) or (no context). In both
                // cases the change is applied to this instance only, without a dialog.
                if (oldEvent != null && entity.getStatus() != oldEvent.getStatus() || context == null) {
                    updateRecurringEvents(entity, oldEvent, 0, existBookings);
                    callbackFunc.call(context, entity, oldEvent, insertPostAction, true, true, 0);
                    return;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.ensure_event_update_message);
                    builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
                    // No item is preselected. ids runs in parallel with options, so the index that
                    // is picked maps straight to an update type.
                    builder.setSingleChoiceItems(actions, -1, (dialog, which) -> {
                        // Instance-only edits need no confirmation, and the result of
                        // updateRecurringEvents is passed on as the result flag.
                        if (ids.get(which) == 0) {
                            callbackFunc.call(context, entity, oldEvent, insertPostAction,
                                    updateRecurringEvents(entity, oldEvent, ids.get(which), existBookings),
                                    true, ids.get(which));
                            dialog.cancel();
                            return;
                        }
                        //confirm the change of several events
                        UserDialog dlg = new UserDialog();
                        dlg.setCancelable(true);
                        // The confirmation text is the chosen option followed by a fixed string.
                        // Buttons are given as ok, none, cancel.
                        dlg.show(context, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok, 0, R.string.cancel}, actions[which] + " " + context.getString(R.string.periodical_change), new DialogListener() {
                            @Override
                            public void onNegativeClick(Object param) {
                                // The update runs from the listener's negative-click handler; the
                                // positive-click handler only closes the list dialog.
                                boolean res = updateRecurringEvents(entity, oldEvent, ids.get(which), existBookings);
                                callbackFunc.call(context, entity, oldEvent, insertPostAction, res, true, ids.get(which));
                                dialog.cancel();
                            }

                            @Override
                            public void onPositiveClick(Object param) {
                                dialog.cancel();
                            }
                        }, true);
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
            }
        } else if (entity.getRecurringEntity().value != null) {
            if (entity.getRecurringEntity().isNoRepeat()) {
                // A no-repeat rule removes the old event's series from this event onward instead
                // of creating a rule.
                deleteRecurringEvent(oldEvent, UPDATE_TYPE_CHANGE_ALL_NEXT, false);
            } else {
                updateRecurringEvents(entity, oldEvent, UPDATE_TYPE_CHANGE_ALL_NEXT, existBookings);
            }
            callbackFunc.call(context, entity, oldEvent, insertPostAction, true, true, 1);
            return;
        } else {
            //simple booking - insert without any action
            callbackFunc.call(context, entity, oldEvent, insertPostAction, true, true, 0);

        }
    }

    /**
     * True only when the old event exists, has a non-null rule value, and that value differs from
     * the new one. A null new value also counts as a change. Example: old "FREQ=WEEKLY" and new
     * "FREQ=DAILY" gives true; an old value of null gives false whatever the new value is.
     */
    private boolean isRecurrentRuleChanged(BookingSynchEntity oldEvent, BookingSynchEntity entity) {
        if (entity == null)
            return false;
        boolean isRecurringRuleChanged = oldEvent != null && oldEvent.getRecurringEntity().value != null
                && !oldEvent.getRecurringEntity().value.equals(entity.getRecurringEntity().value);
        return isRecurringRuleChanged;
    }

    /**
     * Both lists are cleared and then filled in parallel, so options.get(i) is the label for
     * ids.get(i). Example: a non-first booking with an unchanged rule gets three entries (0, 1, 2)
     * and the method returns 0, which tells the caller to prompt. A first booking gets only 0 and
     * 2.
     */
    public static int getChangeTypes(boolean isFirstBooking, boolean isRecurringRuleChanged, List<String> options, List<Integer> ids) {
        ids.clear();
        options.clear();

        // A changed rule cannot apply to one instance. The first booking rewrites the whole
        // series; any later booking rewrites from itself onward.
        if (isRecurringRuleChanged) {
            return isFirstBooking ? UPDATE_TYPE_CHANGE_ALL : UPDATE_TYPE_CHANGE_ALL_NEXT;
        }

        options.add(getContext().getString(R.string.only_this_event_text));
        ids.add(UPDATE_TYPE_CHANGE_INSTANСE_ONLY);

        if (!isFirstBooking) {
            options.add(getContext().getString(R.string.this_and_all_next_events_text));
            ids.add(UPDATE_TYPE_CHANGE_ALL_NEXT);
        }
        options.add(getContext().getString(R.string.all_events_of_rule_text));
        ids.add(UPDATE_TYPE_CHANGE_ALL);
        return UPDATE_TYPE_CHANGE_INSTANСE_ONLY;
    }

    /**
     * There are three cases. If the old event was recurring and the new one has no rule value, the
     * series is cut. If both are recurring, the work goes to updateRuleAndItsEvents. If the old
     * event was not recurring and the new one has a rule, a rule is created. An old non-recurring
     * event with a null new value changes nothing. Returns true except when updateRuleAndItsEvents
     * decides.
     */
    private boolean updateRecurringEvents(BookingSynchEntity entity, BookingSynchEntity oldEntity, int changeAll, List<BookingSynchEntity> bookingsByRecurringId) {
        if (entity == null) {
            // this was deleted
            return true;
        }
        if ((oldEntity != null && oldEntity.recurringId != 0) || entity.getRecurringEntity().value == null) {
            if (oldEntity != null && oldEntity.recurringId != 0 && entity.getRecurringEntity().value == null) {
                RecurringEntity recurringEntity = oldEntity.getRecurringEntity();
                if (recurringEntity != null) {
                    //delete recurring events from the date and the rules of the serie
                    BookingDA.getInstance().deleteByRuleIdFromDate(getRecurringSerieIds(recurringEntity),
                            Math.max(oldEntity.getStartDt(), entity.getStartDt()));
                    // Every rule under the same parent is deleted, and resetRecurring then turns
                    // the entity into a plain booking.
                    RecurringRulesDA.getInstance().deleteRulesByParentId(recurringEntity.parentId);
                }
                entity.resetRecurring();
            } else if (oldEntity != null && oldEntity.recurringId != 0) {
                if (bookingsByRecurringId != null) {
                    return updateRuleAndItsEvents(entity, oldEntity, changeAll, bookingsByRecurringId);
                }
                // With no preloaded list, the series is reloaded and the scope is forced to
                // this-and-next, whatever changeAll was.
                updateRuleAndItsEvents(entity, oldEntity, UPDATE_TYPE_CHANGE_ALL_NEXT,
                        getAllBookingOfRecurrentSerie(oldEntity.getRecurringEntity(), 0));
            }
        } else {
            // The rule is saved and its virtual copies generated first, so that the rule id is set
            // on the entity before the booking itself is stored.
            createNewRuleAndGenerateVirtualEvents(entity, null);
            new BookingServices().insertOrUpdate(entity);
        }
        return true;
    }

    /**
     * Applies an edit to a stored series. For multi-event scopes with a non-zero begin point it
     * splits the rule at the stored event, moves the later events onto the new rule, and then
     * either copies the changed fields or deletes and regenerates. For instance-only edits it
     * detaches the event and adjusts the rule's begin or gaps. Always returns true.
     */
    private boolean updateRuleAndItsEvents(BookingSynchEntity eForSave, BookingSynchEntity eStored, int type, List<BookingSynchEntity> existBookings) {
        List<BookingSynchEntity> existingTailEvents = existBookings;
        if (eForSave == null) {
            //it was deleted
            return true;
        }
        // Can remove entries from existBookings in place (see getRuleBeginPoint), so
        // existingTailEvents may start as a shortened list.
        int firtsEventPos = getRuleBeginPoint(eStored, type, existBookings);
        RecurringEntity recurringEntityNew = eForSave.getRecurringEntity();
        RecurringEntity recurrentEntityOld = eStored.getRecurringEntity();

        boolean isRecurringRuleChanged = isRecurrentRuleChanged(eStored, eForSave);
        if (type != UPDATE_TYPE_CHANGE_INSTANСE_ONLY) {//need change depended events
            if (firtsEventPos > 0) {
                long endBefore = recurrentEntityOld.getUntilValMilliseconds();
                //the old rule ends at the day of the stored event
                recurrentEntityOld.setUntil(DateUtils.getDayStart(eStored.getStartDt()));
                RecurringRulesDA.getInstance().insertOrUpdate(recurrentEntityOld);
                if (!recurringEntityNew.isNoRepeat()) {
                    //need for new rules preserve old rule parent_id
                    recurringEntityNew.id = 0;
                    recurringEntityNew.begin = DateUtils.getDayStart(eForSave.getStartDt());
                    recurringEntityNew.parentId = recurrentEntityOld.parentId;
                    // The new rule starts at the edited event, so its count is cut by the number
                    // of events before it. Example: edited event at index 3 passes -3 to addCount.
                    recurringEntityNew.addCount(-firtsEventPos); // decrease - until points to last element
                    recurringEntityNew.setUntil(recurringEntityNew.getUntilIsChanged() ? recurringEntityNew.getUntilValMilliseconds() : endBefore);//set end point from old event if it is not changed
                    RecurringRulesDA.getInstance().insertOrUpdate(recurringEntityNew);
                    eForSave.recurringId = recurringEntityNew.id;
                }
                //move the following events to the new rule
                existingTailEvents = new ArrayList<>();

                HashSet<Long> existedRules = new HashSet<>();
                // Starts one past the begin point, so the stored event itself is not in the tail;
                // the previous rule ids are collected before they are reset.
                for (int i = firtsEventPos + 1; i < existBookings.size(); i++) {
                    BookingSynchEntity booking = existBookings.get(i);
                    existedRules.add(booking.recurringId);
                    booking.resetRecurring();
                    // When the new rule is no-repeat, its id was not reset, so the tail is linked
                    // to whatever id recurringEntityNew already holds.
                    booking.recurringId = recurringEntityNew.id;
                    existingTailEvents.add(booking);
                }

                //check for existed rules that should be switched off
                for (long ruleId : existedRules) {
                    RecurringEntity entity = RecurringRulesDA.getInstance().getById(ruleId);
                    // Only rules starting on or after the new rule's begin are marked deleted;
                    // earlier rules of the series stay as they are.
                    if (entity != null && entity.begin >= recurringEntityNew.begin) {
                        //this rule should be deleted because belongs to the same RULE as a new
                        entity.status = RecurringEntity.STATUS_DELETED;
                        RecurringRulesDA.getInstance().insertOrUpdate(entity);
                    }
                }
            }

            if (!isRecurringRuleChanged) {
                //we can just change dates and fields
                updateRuleEvents(existingTailEvents, eForSave, eStored);
                new BookingServices().insertOrUpdate(existingTailEvents);
                RecurringRulesDA.getInstance().insertOrUpdate(recurringEntityNew);
                // A whole-series edit also flags every rule of the series as updated, not only the
                // rule that was saved.
                if (type == UPDATE_TYPE_CHANGE_ALL)
                    RecurringRulesDA.getInstance().setRulesUpdated(getRecurringSerieIds(recurringEntityNew));
            } else {
                //new recurringData rule defined
                if (!recurringEntityNew.isNoRepeat()) {
                    //rule changed - remove all and generate new
                    recurringEntityNew.generatedUntil = 0;

                    setDeletedFlagForAllEventsAtRight(eForSave, existingTailEvents);
                    // The false, false call yields the series rules that begin on or after this
                    // rule's begin, minus this rule and the parent, so both of those survive.
                    RecurringRulesDA.getInstance().deleteRules(getRecurringSerieIds(recurringEntityNew, false, false));

                    new BookingServices().insertOrUpdate(existingTailEvents);
                    createNewRuleAndGenerateVirtualEvents(eForSave, recurringEntityNew);
                } else {
                    setDeletedFlagForAllEventsAtRight(eForSave, existingTailEvents);
                    new BookingServices().insertOrUpdate(existingTailEvents);
                }
            }
        } else {
            //changes will be applied only at end operation
            eForSave.isVirtual = false;
            eForSave.isNotificationCreated = false;
            // Instance-only edit of the event at the begin point.
            if (firtsEventPos == 0) {
                if (recurringEntityNew.isEndless() && eForSave.isGroupService()) {
                    //very special case for group services - just perform decrease for ending rules
                    if (existBookings.size() > 0) {
                        recurringEntityNew.setUntil(existBookings.get(existBookings.size() - 1).startDt);
                        RecurringRulesDA.getInstance().insertOrUpdate(recurringEntityNew);
                    }
                } else {//first event - just move to next one
                    // Otherwise the next virtual occurrence is made real and the rule begins
                    // there, one occurrence shorter.
                    BookingSynchEntity otherEvent = getNextEventOfRule(recurringEntityNew, existBookings);
                    if (otherEvent != null) {
                        recurringEntityNew.begin = otherEvent.getStartDt();
                        recurringEntityNew.addCount(-1);
                        RecurringRulesDA.getInstance().insertOrUpdate(recurringEntityNew);
                        otherEvent.isVirtual = false;
                        new BookingServices().insertOrUpdate(otherEvent);
                    }
                }
            } else {
                // A virtual occurrence moved to another day gets its original day recorded as a
                // gap, so later generation does not create it there again.
                if (eStored.isVirtual && DateUtils.getDayStart(eForSave.startDt) != DateUtils.getDayStart(eStored.startDt)) {
                    //change virtual booking for another day - make exclusion for this day
                    recurringEntityNew.addGap(DateUtils.getDayId(eStored.startDt));
                    RecurringRulesDA.getInstance().insertOrUpdate(recurringEntityNew);
                }
            }
        }
        return true;
    }

    /**
     * Scanning starts at index 1, so the first entry of the list is never returned. If the rule is
     * endless and has no later virtual booking, one extra date is asked for. When it exists,
     * virtual bookings are generated up to a fixed offset past that date and the search runs again
     * on the freshly loaded bookings of this rule id. Returns null when nothing is found.
     */
    private BookingSynchEntity getNextEventOfRule(RecurringEntity rule, List<BookingSynchEntity> bookings) {
        for (int i = 1; i < bookings.size(); i++) {
            BookingSynchEntity b = bookings.get(i);
            if (b.recurringId == rule.id && b.isVirtual)
                return b;
        }

        if (rule.isEndless()) {//generate enough virtual events and get the next one
            // Asks for one more date than there are bookings; a longer result means at least one
            // occurrence is not stored yet.
            ArrayList<Integer> dates = rule.defineEndValue(bookings.size() + 1);//one more value is needed - should be 1 more event than now
            if (dates.size() > bookings.size())//there are more events that actual - take next one
            {
                //generate another virtual events
                long startPoint = DateUtils.convertDayIdToTicks(dates.get(dates.size() - 1));

                long rules_date_diap[] = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};
                ArrayList<RecurringEntity> rulesToUpdate = new ArrayList<>();
                List<BookingSynchEntity> virtualBookings = new ArrayList<>();
                ensureVirtualBookingsForOneRule(startPoint + 2592000000L, rulesToUpdate, rules_date_diap, rule, null, virtualBookings);
                new BookingServices().insertOrUpdate(virtualBookings, false);
                // generatedUntil is saved for the rule that was just extended, so the background
                // pass does not generate the same days again.
                RecurringRulesDA.getInstance().updateGeneratedUntil(rulesToUpdate);

                return getNextEventOfRule(rule, BookingDA.getInstance().getBookingsByRecurringId(rule.id, false, false));
            }
        }

        //no next virtual event found
        return null;
    }

    /**
     * Mutates the caller's list: eForSave is removed by equals, and every remaining entry is
     * marked deleted. The caller saves the list afterwards.
     */
    private void setDeletedFlagForAllEventsAtRight(BookingSynchEntity eForSave, List<BookingSynchEntity> bookings) {
        bookings.remove(eForSave);
        for (int i = 0; i < bookings.size(); i++) {
            bookings.get(i).setStatus(BookingSynchEntity.STATUS_DELETED);
        }
    }

    /**
     * For each tail event: a virtual one on the same day as the edited start is deleted, because
     * the saved event takes its place. Any other event that is not done or canceled gets the
     * changed fields copied from the old/new pair. Events starting before tomorrow become real,
     * and every updated event has its notification flag cleared.
     */
    private void updateRuleEvents(List<BookingSynchEntity> eventsToUpdate, BookingSynchEntity eForSave, BookingSynchEntity eSaved) {
        long firstDayOfEvent = DateUtils.getDayStart(eForSave.startDt);
        // Extras are built on both events before the loop, since copyChangedRecurringDataTo works
        // from this pair for each event.
        eForSave.buildExtras();
        eSaved.buildExtras();
        long tomorrowTicks = DateUtils.getTomorrowStart();
        for (int i = 0; i < eventsToUpdate.size(); i++) {
            BookingSynchEntity bookingSynchEntity = eventsToUpdate.get(i);
            if (bookingSynchEntity.isVirtual && firstDayOfEvent == DateUtils.getDayStart(bookingSynchEntity.startDt)) {
                //remove virtual booking for the same day
                bookingSynchEntity.setStatus(BookingSynchEntity.STATUS_DELETED);
            } else if (bookingSynchEntity.getStatus() != BookingSynchEntity.STATUS_DONE && bookingSynchEntity.getStatus() != BookingSynchEntity.STATUS_CANCELED) {
                //update all other events
                eForSave.copyChangedRecurringDataTo(eSaved, bookingSynchEntity);
                if (bookingSynchEntity.startDt < tomorrowTicks)
                    bookingSynchEntity.isVirtual = false;
                //notifications have to be created again
                bookingSynchEntity.isNotificationCreated = false;
            }
        }
    }

    /**
     * ALL always starts at index 0; other types use the stored event's index, which is -1 when it
     * is absent. If the index is positive and the stored event starts exactly at its rule's begin,
     * everything up to and including that start is cut from the list in place and 0 is returned.
     * Example: this-and-next at index 2 with begin equal to start trims the list and returns 0.
     */
    private int getRuleBeginPoint(BookingSynchEntity eStored, int type, List<BookingSynchEntity> bookings) {
        int firstEventPos = 0;
        int eventPos;

        if (type == UPDATE_TYPE_CHANGE_ALL) {
            eventPos = 0;
        } else {
            eventPos = bookings.indexOf(eStored);
        }

        //special case - BR updated - so virtual event will point to the same begin dt as actual
        if (eventPos > 0 && eStored != null
                && eStored.getRecurringEntity().begin == eStored.getStartDt()) {
            //first event should be left as is
            getAllEventsAtRight(eStored, bookings);
        } else {
            firstEventPos = eventPos;
        }
        return firstEventPos;
    }

    /**
     * Walks backward so that removing an entry does not shift the indices still to be visited; it
     * keeps only events that start strictly later than a.
     */
    private void getAllEventsAtRight(BookingSynchEntity a, List<BookingSynchEntity> aItems) {
        //remove events that start not later than the given one
        for (int i = aItems.size() - 1; i >= 0; i--) {
            BookingSynchEntity current = aItems.get(i);
            if (current.startDt <= a.startDt) {
                aItems.remove(i);
            }
        }
    }

    /**
     * Uses the given rule, or the entity's own rule when r is null. The rule begins at the
     * entity's start, its day list is computed, then it is saved so its id can be put on the
     * entity. The entity stays a real booking; only the copies made from it are virtual.
     */
    private void createNewRuleAndGenerateVirtualEvents(BookingSynchEntity entity, RecurringEntity r) {
        r = r == null ? entity.getRecurringEntity() : r;
        r.begin = entity.getStartDt();

        //define how much events need to create to make already exist event id
        ArrayList<Integer> daysArray = r.defineEndValue(0);

        RecurringRulesDA.getInstance().insertOrUpdate(r);
        entity.recurringId = r.id;

        //although we will save this to db - we need to generate virtual copies.. so initialize copied fields manually
        initRecurringEventId(entity, r);
        // initRecurringEventId marks the entity virtual, so this must come after it to keep the
        // saved entity a real booking.
        entity.isVirtual = false;
        entity.isNotificationCreated = false;
        entity.buildExtras();
        ArrayList<BookingSynchEntity> virtualBookings = new ArrayList<>();
        generateVirtualEvents(entity, daysArray, virtualBookings);
        // Only the generated copies are stored here; the entity itself is saved by the caller.
        new BookingServices().insertOrUpdate(virtualBookings, false);
    }

    /**
     * A new booking gets an id made from the rule's parentId, an underscore and a fresh UUID.
     * Every booking passed in is marked virtual, whether it was new or not.
     */
    private static void initRecurringEventId(BookingSynchEntity entity, RecurringEntity rule) {
        if (entity.isNew())//if it was inserted set unique recurring_id
        {
            entity.id = rule.parentId + "_" + MathUtils.getNewUUID();
        }
        entity.isVirtual = true;
    }


    /**
     * Locks the class. Null input returns null without touching the output list. Gap days are
     * skipped, and each copy keeps the entity's time of day and duration. Example: entity
     * 10:30–11:15, days [d1, d2, d3], gaps {d2} gives two 45-minute copies at 10:30 on d1 and d3,
     * and returns {start d1, start d3}. Returns null when no copy is made.
     */
    private static long[] generateVirtualEvents(BookingSynchEntity entity, ArrayList<Integer> dayIds, List<BookingSynchEntity> virtualBookings) {
        synchronized (RecurringEventServices.class) {
            if (entity == null || dayIds == null)
                return null;
            RecurringEntity r = entity.getRecurringEntity();
            HashSet<Integer> gaps = r.getGaps();

            long eventDuration = entity.endDt - entity.getStartDt();
            int[] hourAndMinute = DateUtils.getHourAndMinute(entity.getStartDt());
            ArrayList<BookingSynchEntity> result = new ArrayList<>();
            long minDt = Long.MAX_VALUE;
            long maxDt = Long.MIN_VALUE;

            for (Integer dayId : dayIds) {
                if (gaps.contains(dayId))
                    continue;
                // The time of day comes from the entity's own start, so every copy begins at the
                // same hour and minute on its day.
                long start = DateUtils.convertDayIdToTicks(dayId, hourAndMinute[0], hourAndMinute[1]);
                BookingSynchEntity vBook = entity.copyRecurringData();
                vBook.isNotificationCreated = false; //to be sure new virtual event will notify
                vBook.setStartDt(start);
                vBook.endDt = start + eventDuration;
                initRecurringEventId(vBook, r);
                result.add(vBook);
                minDt = Math.min(minDt, start);
                maxDt = Math.max(maxDt, start);
            }

            if (result.size() > 0) {
                virtualBookings.addAll(result);
                return new long[]{minDt, maxDt};
            }
            return null;
        }
    }

    /**
     * Does nothing unless the first-load preference flag is set. Otherwise the work runs on a new
     * thread and any exception is saved, not thrown.
     */
    public static void ensureVirtualBookingsForEndlessRules(long tillTicks) {
        if (!ExtendedPreferences.getBool("first_dataload_done", false))
            return;

        new Thread(() -> {
            try {
                ensureVirtualBookingsForEndlessRulesInternal(tillTicks);
            } catch (Exception ex) {
                ErrorServices.save(ex);
            }
        }).start();
    }

    /**
     * Holds virtualEventLocker for the whole pass. The rules are queried before the tillTicks
     * check, so a zero target still runs the query and then returns.
     */
    private static void ensureVirtualBookingsForEndlessRulesInternal(long tillTicks) {
        synchronized (virtualEventLocker) {
            List<RecurringEntity> endlessRules = RecurringRulesDA.getInstance().getRulesToExtend(tillTicks);

            if (endlessRules == null || endlessRules.isEmpty() || tillTicks == 0)
                return;

            List<BookingSynchEntity> virtualBookings = new ArrayList<>();
            ArrayList<RecurringEntity> rulesToUpdate = new ArrayList<>();
            List<RecurringEntity> rulesToClose = new ArrayList<>();
            long rules_date_diap[] = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};
            for (RecurringEntity r : endlessRules) {
                // A rule with begin 0 is marked deleted and batched for saving instead of being
                // extended.
                if (r.begin == 0) {
                    //this is incorrect rule
                    r.status = RecurringEntity.STATUS_DELETED;
                    rulesToClose.add(r);
                    continue;
                }

                ensureVirtualBookingsForOneRule(tillTicks, rulesToUpdate, rules_date_diap, r, rulesToClose, virtualBookings);
                // Bookings are saved and the list cleared per rule, which keeps memory bounded
                // when many rules are extended.
                new BookingServices().insertOrUpdate(virtualBookings, false);

                try {
                    // A half-second pause after a batch of more than 100 bookings. An interrupt is
                    // rethrown unchecked and is then saved by the thread wrapper.
                    if (virtualBookings.size() > 100)
                        Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                virtualBookings.clear();
            }
            // Closed rules and the new generatedUntil values are written once, after every rule is
            // processed.
            RecurringRulesDA.getInstance().insertOrUpdate(rulesToClose);
            RecurringRulesDA.getInstance().updateGeneratedUntil(rulesToUpdate);
        }
    }

    /**
     * Returns at once if the rule is already generated to tillTicks. The base booking is the
     * rule's initial booking at its begin, or else the first booking loaded for the rule. Days
     * that already have a booking are dropped before copies are generated. Except for the early
     * close path, the rule always ends with generatedUntil = tillTicks and is added to
     * rulesToUpdate, even without a base booking. Persisting is left to the caller.
     */
    public static void ensureVirtualBookingsForOneRule(long tillTicks,
                                                       List<RecurringEntity> rulesToUpdate,
                                                       long[] rules_date_diap,
                                                       RecurringEntity r,
                                                       List<RecurringEntity> rulesToClose,
                                                       List<BookingSynchEntity> virtualBookings) {
        if (r.generatedUntil >= tillTicks) {
            return;
        }

        BookingSynchEntity bs = BookingDA.getInstance().getInitialBookingByRecurringId(r.id, r.begin);
        if (bs == null) {
            List<BookingSynchEntity> ruleEvents = BookingDA.getInstance().getBookingsByRecurringId(r.id, true, true);
            if (ruleEvents != null && !ruleEvents.isEmpty())//no initialBooking - take any other - will be not virtual
                bs = ruleEvents.get(0);
        }

        if (bs != null) {
            // Either check makes the event count as having no time, which changes how start days
            // are computed.
            boolean isNoTimeEvent = bs.isNoTimeEvent() || (bs.eventType == BookingSynchEntity.EVENT_TYPE_NO_TIME);

            //search for already existed events and exclude them from list of virtual
            List<Long> ruleEvents = BookingDA.getInstance().getBookingStartsByRecurringId(r.id);
            ArrayList<Integer> daysArray = r.defineStartsForEndlessRule(bs.startDt, tillTicks, isNoTimeEvent, -1);
            removeStartPointForExistingEvents(daysArray, ruleEvents);

            // An ended, non-endless rule with no missing days is closed: end is set to begin and
            // the rule goes to rulesToClose instead of rulesToUpdate. This happens only when the
            // caller passes that list.
            if (daysArray.size() == 0 && !r.isEndless() && r.end < DateUtils.getTodayStart() && rulesToClose != null) {
                //no events left for an ended rule - set actual end and exit
                r.end = r.begin;
                r.generatedUntil = tillTicks;
                rulesToClose.add(r);
                return;
            }

            long[] new_res = generateVirtualEvents(bs, daysArray, virtualBookings);
            if (new_res != null) {
                // Widens the accumulated range with the first and last start generated for this
                // rule.
                rules_date_diap[0] = Math.min(rules_date_diap[0], new_res[0]);
                rules_date_diap[1] = Math.max(rules_date_diap[1], new_res[1]);
            }
        }
        //put the rule to update pool
        r.generatedUntil = tillTicks;
        rulesToUpdate.add(r);
    }

    /**
     * The Integer cast selects List.remove(Object) rather than remove(int index). Each existing
     * start removes one matching day id, and missing ids are ignored.
     */
    private static void removeStartPointForExistingEvents(ArrayList<Integer> daysArray, List<Long> ruleEvents) {
        for (Long startDt : ruleEvents) {
            daysArray.remove((Integer) DateUtils.getDayId(startDt));
        }
    }

    /**
     * Returns null when the booking has no rule, when the series has no bookings, or for
     * instance-only deletes. Without softDeleteVirtual, only bookings starting strictly after this
     * one are loaded, because of the +1. A series with a single loaded booking is always deleted
     * as a whole.
     */
    public List<BookingSynchEntity> deleteRecurringEvent(BookingSynchEntity bookingToDelete, int deleteOption, boolean softDeleteVirtual) {
        List<BookingSynchEntity> bookingsOfSerial = null;
        long recurringId = bookingToDelete.recurringId;
        if (recurringId > 0) {
            long fromTime = 0;
            if (!softDeleteVirtual) {
                fromTime = bookingToDelete.startDt + 1;
            }

            bookingsOfSerial = getAllBookingOfRecurrentSerie(bookingToDelete.getRecurringEntity(), fromTime);

            if (bookingsOfSerial == null || bookingsOfSerial.size() == 0) {
                //no booking points to given recurring rule id - exit
                return null;
            }
            deleteOption = bookingsOfSerial.size() == 1 ? UPDATE_TYPE_CHANGE_ALL : deleteOption;

            return removeRecurringEvent(bookingToDelete, deleteOption, bookingsOfSerial, softDeleteVirtual);
        }
        return null;
    }

    /**
     * With softDeleteVirtual, a booking missing from the list aborts with null. Multi-event
     * deletes mark bookings deleted and detached, then remove or end rules; instance-only deletes
     * shift the rule's begin or add a gap. The booking passed in is only detached in memory here
     * and is not saved.
     */
    private List<BookingSynchEntity> removeRecurringEvent(BookingSynchEntity booking, int deleteOption, List<BookingSynchEntity> bookingsOfSerial, boolean softDeleteVirtual) {
        long recurringId = booking.recurringId;
        int bookingPosition = bookingsOfSerial.indexOf(booking);
        if (bookingPosition == -1 && softDeleteVirtual)
            return null;

        if (deleteOption > UPDATE_TYPE_CHANGE_INSTANСE_ONLY) {//delete rule and its events
            // Without softDeleteVirtual the list already holds only later bookings, and the
            // booking itself is usually absent (index -1), so the loop starts at 0.
            int startIndex = deleteOption == UPDATE_TYPE_CHANGE_ALL ? 0 : bookingPosition;
            if (!softDeleteVirtual) {
                startIndex = 0;
            }

            List<BookingSynchEntity> bookingForDelete = new ArrayList<>(bookingsOfSerial.size());
            for (int i = startIndex; i < bookingsOfSerial.size(); i++) {
                BookingSynchEntity bDel = bookingsOfSerial.get(i);
                bDel.setDeleted();
                bDel.resetRecurring();
                bookingForDelete.add(bDel);
            }
            new BookingServices().insertOrUpdate(bookingForDelete);

            if (deleteOption == UPDATE_TYPE_CHANGE_ALL)
                RecurringRulesDA.getInstance().deleteRules(getRecurringSerieIds(RecurringRulesDA.getInstance().getById(recurringId), true, true));
            else if (deleteOption == UPDATE_TYPE_CHANGE_ALL_NEXT)
            {//delete all rules of the serie except the current one and the parent
                // Deletes the series rules beginning on or after this rule's begin, except this
                // rule and the parent. The current rule is then ended at the booking's day, and
                // generatedUntil is set to that end so extension passes skip it.
                RecurringRulesDA.getInstance().deleteRules(getRecurringSerieIds(RecurringRulesDA.getInstance().getById(recurringId), false, false));
                //We need to update current rule with its day end
                RecurringEntity recurringEntity = booking.getRecurringEntity();
                recurringEntity.setUntil(DateUtils.getDayStart(booking.getStartDt()));
                recurringEntity.generatedUntil = recurringEntity.end;
                RecurringRulesDA.getInstance().insertOrUpdate(recurringEntity);
            }
            return bookingForDelete;
        } else {
            List<RecurringEntity> rulesToUpdate = new ArrayList<>();
            //delete only current "instance"

            RecurringEntity booking_recurring = booking.getRecurringEntity();
            if (booking_recurring == null)
                return null;
            // A booking on the rule's begin day moves the begin to the next virtual booking after
            // it, which is made real. With index -1 the search starts at 0.
            if (DateUtils.getDayStart(booking_recurring.begin) == DateUtils.getDayStart(booking.startDt)) {//it is the first
                //find next virtual
                for (int i = bookingPosition + 1; i < bookingsOfSerial.size(); i++) {
                    BookingSynchEntity b = bookingsOfSerial.get(i);
                    if (b.isVirtual) {
                        booking_recurring.begin = bookingsOfSerial.get(i).getStartDt();
                        b.isVirtual = false;
                        new BookingServices().insertOrUpdate(b);
                        break;
                    }
                }
                booking_recurring.addCount(-1);
                rulesToUpdate.add(booking_recurring);
                booking.resetRecurring();
            } else {
                //add exclusion
                booking_recurring.addCount(-1);
                // Any later occurrence adds its day as a gap, so generation skips it.
                booking_recurring.addGap(DateUtils.getDayId(booking.getStartDt()));
                rulesToUpdate.add(booking_recurring);
                booking.resetRecurring();
            }
            RecurringRulesDA.getInstance().insertOrUpdate(rulesToUpdate);
        }
        return null;
    }

    /**
     * return all events related to the recurringData setting. Also scan for all the same rules near
     *
     * @param recurringData
     * @param begin         - if zero - all events, otherwise events starting from the given time
     */
    public List<BookingSynchEntity> getAllBookingOfRecurrentSerie(RecurringEntity recurringData, long begin) {
        String ruleIds = getRecurringSerieIds(recurringData);

        return BookingDA.getInstance().getBookingsByRecurringIds(ruleIds, begin);
    }

    private String getRecurringSerieIds(RecurringEntity recurringData) {
        return getRecurringSerieIds(recurringData, true, true);
    }

    /**
     * Returns null for a null rule. With includeParent false, the rule's begin is passed as the
     * lower bound instead of 0. This rule's id and the parent's id are then removed by string
     * comparison. Example: parent 5, rule 9, loaded ids [5, 9, 12] with false, false gives "12".
     */
    private String getRecurringSerieIds(RecurringEntity recurringData, boolean includeSelf, boolean includeParent) {
        if (recurringData == null)
            return null;

        List<String> ids = RecurringRulesDA.getInstance().getIdsByParentId(recurringData.parentId, includeParent ? 0 : recurringData.begin);

        if (!includeSelf || !includeParent) {
            String currentId = "" + recurringData.id;
            String parentIdStr = "" + recurringData.parentId;

            // Walks backward so that removing an entry does not skip the next one.
            for (int i = ids.size() - 1; i >= 0; i--) {
                String id = ids.get(i);

                if (!includeSelf && TextUtils.equals(id, currentId)) {
                    ids.remove(i);
                } else if (!includeParent && TextUtils.equals(id, parentIdStr)) {
                    ids.remove(i);
                }
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Downloaded rules start a background rebuild of their virtual bookings, but only after the
     * first load and only when something was inserted.
     */
    @Override
    protected void onAfterDownloadedEntitiesInserted(List<BaseSynchEntity> preparedForInsertEntities, boolean partialData) {

        if (ExtendedPreferences.getBool("first_dataload_done", false) && preparedForInsertEntities.size() != 0)
            new Thread(() -> {
                generateVirtualForUpdatedRules(preparedForInsertEntities);
            }).start();
    }

    /**
     * Holds virtualEventLocker. Each downloaded entity is cast to RecurringEntity, its stored
     * virtual bookings are marked deleted, and it is regenerated from scratch up to the maximum
     * date unless it is deleted itself. New bookings and generatedUntil values are saved in one
     * batch, then the GUI is refreshed.
     */
    private void generateVirtualForUpdatedRules(List<BaseSynchEntity> preparedForInsertEntities) {
        synchronized (virtualEventLocker) {
            //NOTE for huge end dt - it may be generated for too much meaningless data

            ArrayList<RecurringEntity> rulesToUpdate = new ArrayList<>();
            long rules_date_diap[] = new long[]{Long.MAX_VALUE, Long.MIN_VALUE};

            long maxTick = DateUtils.convertDayIdToTicks(DatesServices.getMaxDateId());

            List<BookingSynchEntity> virtualBookings = new ArrayList<>();
            for (BaseSynchEntity entity : preparedForInsertEntities) {
                RecurringEntity r = (RecurringEntity) entity;
                List<BookingSynchEntity> exitingVirtuals = BookingDA.getInstance().getVirtualBookings(r.id);
                if (exitingVirtuals.size() > 0) {
                    rules_date_diap[0] = Math.max(Math.min(rules_date_diap[0], exitingVirtuals.get(0).startDt), 20010101);
                    rules_date_diap[1] = Math.min(rules_date_diap[1], exitingVirtuals.get(exitingVirtuals.size() - 1).startDt);
                }

                for (BookingSynchEntity update : exitingVirtuals)
                    update.setStatus(BookingSynchEntity.STATUS_DELETED);

                BookingDA.getInstance().insertOrUpdate(exitingVirtuals);

                if (r.status == RecurringEntity.STATUS_DELETED)
                    continue;

                // generatedUntil is cleared so ensureVirtualBookingsForOneRule does not return
                // early for a rule that was generated before.
                r.generatedUntil = 0;

                ensureVirtualBookingsForOneRule(maxTick, rulesToUpdate, rules_date_diap, r, null, virtualBookings);
            }
            new BookingServices().insertOrUpdate(virtualBookings, false);

            RecurringRulesDA.getInstance().updateGeneratedUntil(rulesToUpdate);
            GnomApplication.fireUpdateGui();
        }
    }

    /**
     * deletes duplicate periodical bookings
     */
    public static void correctAfterVersion1003() {
        try {
            List<BookingSynchEntity> bookings = BookingDA.getInstance().getAllPeriodical();
            List<BookingSynchEntity> toParse = new ArrayList<>();
            if (bookings.size() < 2)
                return;
            HashSet<Long> existedRulesIds = new HashSet<>();
            BookingSynchEntity prev = bookings.get(bookings.size() - 1);

            List<RecurringEntity> rulesToUpdate = new ArrayList<>();
            for (int i = bookings.size() - 2; i >= 0; i--) {
                BookingSynchEntity e = bookings.get(i);
                //if rules are the same then one is duplicate of another
                if (e.startDt != prev.startDt || !correctAfterVersion1003_checkEquals(prev, e)) {
                    prev = e;
                    continue;
                }
                correctAfterVersion1003_removeEvent(prev, toParse, existedRulesIds, rulesToUpdate);
                prev = e;
            }
            new BookingServices().insertOrUpdate(toParse, true);
            RecurringRulesDA.getInstance().insertOrUpdate(rulesToUpdate);
            //clean all virtual bookings to create them again
            if (DatesServices.getMaxDateId() > 0) {
                RecurringRulesDA.getInstance().resetGenerated();
                ensureVirtualBookingsForEndlessRules(DateUtils.convertDayIdToTicks(DatesServices.getMaxDateId()));
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Start, end and employees must match. If the first booking has no client list, title,
     * comments and color decide; otherwise the client lists decide.
     */
    private static boolean correctAfterVersion1003_checkEquals(BookingSynchEntity prev, BookingSynchEntity e) {
        if (prev.startDt == e.startDt && prev.endDt == e.endDt && TextUtils.equals(prev.employeeIds, e.employeeIds)) {
            if (TextUtils.isEmpty(prev.getClientListIds(null)))
                return TextUtils.equals(prev.title, e.title) && TextUtils.equals(prev.comments, e.comments) && prev.color == e.color;
            else
                return TextUtils.equals(prev.getClientListIds(null), e.getClientListIds(null));
        }
        return false;
    }

    /**
     * The booking is marked deleted. Its rule is ended at the booking's day at most once per rule
     * id, and a rule id of 0 is skipped.
     */
    private static void correctAfterVersion1003_removeEvent(BookingSynchEntity prev, List<BookingSynchEntity> toParse, HashSet<Long> existedRulesIds, List<RecurringEntity> rulesToUpdate) {
        //all rules that related to those bookings should be ended
        prev.setStatus(BookingSynchEntity.STATUS_DELETED);
        toParse.add(prev);
        RecurringEntity rule = prev.getRecurringEntity();
        if (rule.id != 0 && !existedRulesIds.contains(rule.id)) {
            rule.setUntil(DateUtils.getDayStart(prev.getStartDt()));
            rulesToUpdate.add(rule);
            existedRulesIds.add(rule.id);
        }
    }

    /**
     * Sorts every booking by start and groups runs that share a start, skipping non-scheduled
     * bookings. The last group is flushed after the loop. Returns how many bookings were saved,
     * kept ones and deleted ones together.
     */
    public static int correctDuplicateBookings() {
        List<BookingSynchEntity> allBookings = BookingDA.getInstance().getAll();
        List<BookingSynchEntity> toSave = new ArrayList<>();
        List<BookingSynchEntity> tmp_bookings = new ArrayList<>();
        Collections.sort(allBookings, Comparator.comparingLong(a -> a.startDt));
        BookingSynchEntity prev = new BookingSynchEntity();
        for (BookingSynchEntity b : allBookings) {
            if (b.isNonScheduled())//do not touch non scheduled bookings
                continue;

            // A new start closes the previous group; the first call may get an empty list, which
            // just clears it.
            if (b.startDt != prev.startDt) {
                processSameTimeEventPack(tmp_bookings, toSave);
            }
            prev = b;
            tmp_bookings.add(b);
        }

        processSameTimeEventPack(tmp_bookings, toSave);

        BookingDA.getInstance().insertOrUpdate(toSave);
        return toSave.size();
    }

    /**
     * Inside one start time, sorting by JSON text puts equal content side by side; a JSON failure
     * orders the pair as -1. The list is then split into runs using equalsWithoutIdAndRecurring.
     * The list is always cleared for reuse.
     */
    private static void processSameTimeEventPack(List<BookingSynchEntity> tmp_bookings, List<BookingSynchEntity> toSave) {
        if (tmp_bookings.size() > 1) {
            // sort by content so that equal bookings follow each other
            Collections.sort(tmp_bookings, (a, b) -> {
                try {
                    return a.toJSON().toString().compareTo(b.toJSON().toString());
                } catch (JSONException e) {
                }
                return -1;
            });

            List<BookingSynchEntity> tmp = new ArrayList<>();
            BookingSynchEntity prev = new BookingSynchEntity();
            for (BookingSynchEntity b : tmp_bookings) {
                if (!b.equalsWithoutIdAndRecurring(prev)) {
                    processSameContentEventPack(tmp, toSave);
                }
                tmp.add(b);
                prev = b;
            }
            processSameContentEventPack(tmp, toSave);
        }
        tmp_bookings.clear();
    }

    /**
     * Keeps the last non-virtual booking of a run and gives it the last positive recurringId seen;
     * every other entry is deleted. Example: [virtual rec 7, real rec 0, real rec 0] keeps the
     * third with rec 7 and deletes the first two. If every entry is virtual, nothing is saved. The
     * list is always cleared.
     */
    private static void processSameContentEventPack(List<BookingSynchEntity> tmp_bookings, List<BookingSynchEntity> toSave) {
        if (tmp_bookings.size() > 1) {
            //keep the last non virtual booking with the recurring id of the pack
            BookingSynchEntity res = null;
            long recurringId = 0;
            for (BookingSynchEntity p : tmp_bookings) {
                if (p.recurringId > 0)
                    recurringId = p.recurringId;
                if (!p.isVirtual) {
                    res = p;
                }

            }
            if (res == null)
                return;
            res.recurringId = recurringId;
            toSave.add(res);

            for (BookingSynchEntity p : tmp_bookings) {
                if (p == res)
                    continue;
                p.setStatus(BookingSynchEntity.STATUS_DELETED);
                toSave.add(p);
            }
        }
        tmp_bookings.clear();
    }

    /**
     * Deletes a virtual booking when it has the same rule id and start as the one just before it
     * in the loaded order, so only adjacent duplicates are found.
     */
    public static void correct1112RemoveDuplicateVirtualEvents() {
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getAllVirtualEvents();
        List<BookingSynchEntity> toSave = new ArrayList<>();
        long prevRecId = -1;
        long prevDt = -1;
        for (BookingSynchEntity b : bookings) {
            if (b.recurringId == prevRecId && b.startDt == prevDt) {
                b.setStatus(BookingSynchEntity.STATUS_DELETED);
                toSave.add(b);
            }
            prevRecId = b.recurringId;
            prevDt = b.startDt;
        }
        new BookingServices().insertOrUpdate(toSave);
    }
}
