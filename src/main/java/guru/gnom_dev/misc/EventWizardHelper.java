/*
 * Drives calendar wizards in which the user taps time slots to create bookings: a follow-up
 * booking from a prototype, bookings for a chosen client, or a set of bookings sharing recurring
 * data. A setMode method switches mode only from MODE_NONE, stores the activity, panel container
 * and target, and inflates an info panel. processClick then acts on each tapped time according to
 * the mode, and reset tears everything down back to MODE_NONE. In set mode each tap inserts an
 * in-progress booking tracked in createdBookingHashMap; finishing saves the target as a set and
 * then finalizes those members.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventWizardHelper {
    private static final int MODE_NONE = 0;
    private static final int MODE_CREATE_NEXT = 1;
    private static final int MODE_CREATE_FOR_CLIENT = 2;
    private static final int MODE_CREATE_SET = 3;
    private ClientSynchEntity selectedClient;
    private GnomActivityBase activity;
    /**
     * Current wizard, one of the MODE_ constants; the setMode methods start a wizard only from
     * MODE_NONE.
     */
    private int mode;

    private FrameLayout clientPanelContainer;
    /**
     * Prototype booking: in follow-up mode it is moved to the tapped time, and in set mode it is
     * the set's leading booking.
     */
    public BookingSynchEntity targetNewBooking;
    public Map<String, String> targetNewParams;
    /**
     * Set-mode bookings keyed by id, including the target itself, so a size of 1 means nothing has
     * been added yet.
     */
    private HashMap<String, BookingSynchEntity> createdBookingHashMap;

    /**
     * Returns null when there is no container; otherwise inflates the panel and attaches it.
     */
    private View createPanel(String title, String desctiption) {
        if (clientPanelContainer == null) {
            return null;
        }

        View result = ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_calendar_wizard, null);

        clientPanelContainer.addView(result);

        // With an empty title, the description is promoted to the title and its own line is
        // hidden, so no blank title shows above text.
        if (TextUtils.isEmpty(title)) {
            title = desctiption;
            desctiption = null;
        }
        ((TextView) result.findViewById(R.id.client_title)).setText(title);
        result.findViewById(R.id.client_title).setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) result.findViewById(R.id.client_description)).setText(desctiption);
        result.findViewById(R.id.client_description).setVisibility(TextUtils.isEmpty(desctiption) ? View.GONE : View.VISIBLE);

        // Tapping the panel opens client editing with request code 17, but only when a client is
        // selected, which happens in client mode.
        result.setOnClickListener(view -> {
            if (activity != null && selectedClient != null) {
                Intent intent = new Intent(activity, ClientEditActivity.class);
                intent.putExtra("client", selectedClient);
                intent.putExtra("hideDelete", 1);
                activity.startActivityForResult(intent, 17);
            }
        });

        // The map must be cleared and nulled before reset, because reset does nothing while set
        // mode still holds one.
        result.findViewById(R.id.client_close).setOnClickListener(view -> {
            if (createdBookingHashMap != null) {
                createdBookingHashMap.clear();
                createdBookingHashMap = null;
            }
            reset();
        });

        return result;
    }

    /**
     * Builds "label date" from the nearest booking; when there is none, it uses the booking from
     * getLastBooking, or "no data". It then appends the client description and the booking's title
     * and comments, each after "; ". Because latest starts equal to nearest, the title and
     * comments come from the nearest booking whenever one exists.
     */
    public static String onGetClientDescription(Context context, ClientSynchEntity mSelectedClient) {
        String label, data;
        label = context.getString(R.string.latest_booking);
        data = context.getString(R.string.no_data);

        BookingServices service = new BookingServices();
        BookingSynchEntity nearest, latest = nearest = service.getNearestBooking(mSelectedClient);
        if (nearest != null) {
            label = context.getString(R.string.nearest_booking_id);
            data = DateUtils.toDateString(nearest.getStartDt());
        } else {
            latest = service.getLastBooking(mSelectedClient, false);
            if (latest != null) {
                data = DateUtils.toDateString(latest.getStartDt());
            }
        }

        String description = label + " " + data;
        if (!TextUtils.isEmpty(mSelectedClient.descr)) {
            description += ("; " + mSelectedClient.descr);
        }

        if (latest != null) {
            if (!TextUtils.isEmpty(latest.title)) {
                description += ("; " + latest.title);
            }
            if (!TextUtils.isEmpty(latest.comments)) {
                description += ("; " + latest.comments);
            }
        }

        return description;
    }

    private String onGetClientTitle(Context context, ClientSynchEntity mSelectedClient) {
        return TextUtilsExt.firstNotEmpty(mSelectedClient.name,
                context.getString(R.string.client_name_unknown)).toString();
    }

    /**
     * Runs after the target booking is saved. On RESULT_OK it switches every member still in
     * progress to STATUS_NONE and gives it the target's recurringId so it joins the same set. It
     * then writes all those members in one batch. It always returns false.
     */
    private Boolean onTargetBookingSaved(int resultCode) {
        if (resultCode == Activity.RESULT_OK && createdBookingHashMap != null) {
            List<BookingSynchEntity> finalizeMembers = new ArrayList<>();
            for (BookingSynchEntity event : createdBookingHashMap.values()) {
                // -13 marks set members still in progress
                if (event.status == BookingSynchEntity.STATUS_CREATING_SET_IN_PROGRESS) {
                    event.status = BookingSynchEntity.STATUS_NONE;
                    event.recurringId = targetNewBooking.recurringId;
                    finalizeMembers.add(event);
                }
            }

            (new BookingServices()).insertOrUpdate(finalizeMembers);
        }
        return false;
    }

    private void saveData() {
        // Saves only when at least one booking was added beyond the target; either way the map is
        // dropped so the following reset can proceed.
        if (mode == MODE_CREATE_SET) {
            if (createdBookingHashMap != null) {
                if (createdBookingHashMap.size() > 1) {
                    targetNewBooking.setRecurringData("SET");
                    new BookingServices().saveBooking(activity, null, targetNewBooking,
                            result -> onTargetBookingSaved((int) result));
                }
                createdBookingHashMap = null;
            }
            reset();
        }
    }

    /**
     * Undo from the snackbar: deletes the in-progress booking, removes it from the map and
     * refreshes the count. It also bumps the db_changed timestamp preference, as the other changes
     * in this class do.
     */
    private void undoCreatedEvent(BookingSynchEntity booking) {
        new BookingServices().deleteOneSetInProgressEvent(booking);
        if (this.createdBookingHashMap != null) {
            this.createdBookingHashMap.remove(booking.id);
            updateSetPanel(null);
        }

        ExtendedPreferences.putLong("db_changed", System.currentTimeMillis());
    }

    /**
     * Stores the booking as the container's tag and shows the member count. The finish button
     * appears once the map holds more than the target, and the hint shows otherwise. This method
     * needs a non-null map.
     */
    private void updateSetPanel(BookingSynchEntity booking) {
        if (clientPanelContainer == null) {
            return;
        }

        clientPanelContainer.setTag(booking);

        int size = createdBookingHashMap.size();
        ((TextView) clientPanelContainer.findViewById(R.id.countSetTextView)).setText("" + size);

        clientPanelContainer.findViewById(R.id.selectedTimeHintTextView).setVisibility(createdBookingHashMap.size() > 1 ? View.GONE : View.VISIBLE);
        clientPanelContainer.findViewById(R.id.finishCreateSerieButton).setVisibility(createdBookingHashMap.size() > 1 ? View.VISIBLE : View.GONE);
    }

    public ClientSynchEntity getSelectedClient() {
        return selectedClient;
    }

    /**
     * A for-client wizard ends as soon as the phone reports idle.
     */
    public void onPhoneStateUpdate(boolean isIdle) {
        if (mode == MODE_CREATE_FOR_CLIENT && isIdle) {
            reset();
        }
    }

    public boolean processClick(long newEventStartTime) {
        if (mode == MODE_CREATE_NEXT) {
            // Keeps the prototype's length: a 10:00–11:00 booking tapped at 14:00 becomes
            // 14:00–15:00, and then opens in the event editor.
            long duration = this.targetNewBooking.endDt - this.targetNewBooking.getStartDt();
            this.targetNewBooking.setStartDt(newEventStartTime);
            this.targetNewBooking.endDt = this.targetNewBooking.getStartDt() + duration;

            EventActivity.openForEvent(activity, targetNewBooking, targetNewParams);

            return true;

        } else if (mode == MODE_CREATE_SET) {
            long duration = this.targetNewBooking.endDt - this.targetNewBooking.getStartDt();
            BookingSynchEntity event = new BookingSynchEntity();

            this.targetNewBooking.copyRecurringDataTo(event);
            // Marks the booking as an unfinished member; onTargetBookingSaved later finalizes
            // bookings with this status.
            event.status = BookingSynchEntity.STATUS_CREATING_SET_IN_PROGRESS;
            // The start comes from getStartSpecial using the tapped time and the target's start,
            // while the end is the tapped time plus the duration.
            event.setStartDt(BookingServices.getStartSpecial(newEventStartTime, this.targetNewBooking.startDt));
            event.setEndDt(newEventStartTime + duration);

            // Stored at once and tracked in the map, so finishing or undo can find it.
            new BookingServices().insertOrUpdate(event);
            createdBookingHashMap.put(event.id, event);

            updateSetPanel(event);

            ExtendedPreferences.putLong("db_changed", System.currentTimeMillis());

            // Snackbar offers undo of this booking for five seconds.
            GUIUtils.makeSnack(activity.findViewById(android.R.id.content),
                    String.format(activity.getString(R.string.event_created_at),
                    DateUtils.toNoYearDateTimeString(event.startDt)), Snackbar.LENGTH_INDEFINITE)
                    .setDuration(5000)
                    .setAction(R.string.undo, v -> undoCreatedEvent(event))
                    .show();
            return true;

        } else {
            return false;
        }
    }

    public void reset() {
        // While a set is being built, reset does nothing; callers clear createdBookingHashMap
        // first to end the wizard.
        if (mode == MODE_CREATE_SET && createdBookingHashMap != null) {
            return;
        }

        this.targetNewBooking = null;
        this.targetNewParams = null;
        this.selectedClient = null;
        activity = null;

        if (clientPanelContainer != null) {
            GUIUtils.removeAllListeners(clientPanelContainer);
            clientPanelContainer.removeAllViews();
            clientPanelContainer = null;
        }

        // Temporary events are removed each time a reset goes through.
        new BookingServices().removeTemporaryEvents();
        ExtendedPreferences.putLong("db_changed", System.currentTimeMillis());
        mode = MODE_NONE;
    }

    public void setModeCreateEventSet(GnomActivityBase createFrom, FrameLayout resultPanel, BookingSynchEntity recurringData) {
        if (mode != MODE_NONE) {
            return;
        }

        mode = MODE_CREATE_SET;
        this.activity = createFrom;
        this.clientPanelContainer = resultPanel;
        this.targetNewBooking = recurringData;
        createdBookingHashMap = new HashMap<>();
        // The target itself counts as the first member.
        createdBookingHashMap.put(targetNewBooking.id, targetNewBooking);

        // The title falls back from the clients' short names to the booking title with its
        // comments, then to the comments alone with an empty description.
        String title = recurringData.getClientsNamesShort(this.activity, ChildAccountEntity.getCurrent().canSeeContacts(recurringData)),
            desctiption = recurringData.getServicesTitles();
        if (TextUtils.isEmpty(title)) {
            title = recurringData.title;
            desctiption = recurringData.comments;
        }
        if (TextUtils.isEmpty(title)) {
            title = recurringData.comments;
            desctiption = "";
        }

        View result = createPanel(title, desctiption);
        if (result != null) {
            result.findViewById(R.id.packWorkflowLayout).setVisibility(View.VISIBLE);

            result.findViewById(R.id.finishCreateSerieButton).setOnClickListener(v -> {
                saveData();
            });

            result.findViewById(R.id.selectedTimeHintTextView).setOnClickListener(v -> {
                // The hint dialog appears only while no booking has been added beyond the target.
                if (createdBookingHashMap.size() < 2) {
                    new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, activity.getString(R.string.ok)},
                            activity.getString(R.string.hint_create_serie), null, true);
                }
            });

            updateSetPanel(null);
        }
    }

    public void setModeCreateFollowEvent(FragmentActivity createFrom, FrameLayout resultPanel, BookingSynchEntity prototype, Map<String, String> params) {
        // Cleared even when another wizard is active and the call changes nothing else.
        selectedClient = null;
        if (mode == MODE_NONE) {
            mode = MODE_CREATE_NEXT;
            this.activity = (GnomActivityBase) createFrom;
            this.clientPanelContainer = resultPanel;
            this.targetNewBooking = prototype;
            this.targetNewParams = params;

            createPanel(createFrom.getString(R.string.choose_booking_time),
                    prototype.getClientsNamesShort(this.activity, ChildAccountEntity.getCurrent().canSeeContacts(prototype)));
        }
    }

    public void setModeCreateForClient(FragmentActivity createFrom, FrameLayout resultPanel, ClientSynchEntity client) {
        if (mode == MODE_NONE) {
            // A null client leaves the mode unchanged.
            if (client == null) {
                return;
            }

            mode = MODE_CREATE_FOR_CLIENT;
            this.activity = (GnomActivityBase) createFrom;
            this.clientPanelContainer = resultPanel;
            this.selectedClient = client;

            createPanel(onGetClientTitle(createFrom, client), onGetClientDescription(createFrom, client));
        }
    }

}
