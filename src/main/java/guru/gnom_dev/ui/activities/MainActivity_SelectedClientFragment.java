/*
 * Shows a banner above the calendar while the user picks a time, in one of several modes: a
 * calling or preselected client, creating a next booking, copying or moving a booking, or building
 * a set of bookings. The static getStartBundle chooses the starting mode. It checks the current
 * call first, then the JSON stored under "SELECT_FOR_CLIENT_DATA". updateParameters reads that
 * bundle into mode, selectedClient or selectedEvent and targetParams, and entityToForm then fills
 * the banner. processCalendarClick turns a tapped time into an EventActivity launch or a temporary
 * set booking tracked in createdBookingHashMap. The buttons and onDestroyView clear the stored
 * preference and the temporary events.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.ConvertDataUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogFactory;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity_SelectedClientFragment extends GnomFragment {
    /**
     * Request code used when onClientPanelClick opens ClientEditActivity for the selected client.
     */
    public static final int ACTIVITY_RESULT_OPEN_CLIENT = 57;
    /**
     * Mode values are carried in the "mode" bundle entry; MODE_NONE makes updateParameters finish
     * the fragment instead of drawing the form.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_CREATE_NEXT = 1;
    private static final int MODE_FOR_CALLER = 2;
    private static final int MODE_FOR_CLIENT = 3;
    private static final int MODE_CREATE_SET = 4;
    private static final int MODE_EVENT_COPY = 5;
    private static final int MODE_EVENT_MOVE = 6;
    @BindView(R.id.leftButton)
    AppCompatButton leftButton;
    @BindView(R.id.rightButton)
    AppCompatButton rightButton;
    @BindView(R.id.leftImage)
    ImageView leftImage;
    @BindView(R.id.client_title)
    TextView clientTitleTextView;
    @BindView(R.id.client_description)
    TextView clientDescriptionTextView;
    @BindView(R.id.finishCreateSerieButton)
    View finishCreateSerieButton;
    @BindView(R.id.subtitle_green1)
    TextView subtitleGreen1TextView;
    @BindView(R.id.subtitle_green2)
    TextView subtitleGreenTextView;
    @BindView(R.id.packWorkflowLayout)
    View packWorkflowLayout;
    @BindView(R.id.selectedTimeHintTextView)
    View selectedTimeHintTextView;
    /**
     * Set only in MODE_FOR_CALLER and MODE_FOR_CLIENT; the title, description and client panel
     * read it in those modes alone.
     */
    private ClientSynchEntity selectedClient;
    /**
     * Extras handed to EventActivity; filled from the "params" JSON in next, copy and move modes,
     * and extended in processCalendarClick with keys such as copySourceBookingId and moveToTime.
     */
    private Map<String, String> targetParams;
    private int mode;
    /**
     * Temporary bookings created by calendar taps in MODE_CREATE_SET, keyed by booking id; its
     * size drives the check button's visibility and the "selected" counter in the subtitle.
     */
    private HashMap<String, BookingSynchEntity> createdBookingHashMap = new HashMap<>();

    /**
     * Source booking for the event modes; in MODE_CREATE_SET it is replaced by each newly created
     * booking, so later taps copy from the latest one.
     */
    private BookingSynchEntity selectedEvent;

    /**
     * Picks the start mode by priority: an active caller, then a fresh "client" selection, then a
     * stored event selection; returns null when none applies.
     */
    public static Bundle getStartBundle(Activity activity) {
        // A caller found by phone wins over any stored selection, and the bundle carries
        // MODE_FOR_CALLER.
        ClientSynchEntity clientSynchEntity = onGetLastCalledClient(activity);
        if (clientSynchEntity != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("client", clientSynchEntity);
            bundle.putInt("mode", MODE_FOR_CALLER);
            return bundle;
        }

        Bundle bundle = getSelectedClientToStart();
        if (bundle != null) {
            return bundle;
        }

        bundle = getSelectedBookingBundle();
        if (bundle != null) {
            return bundle;
        }

        return null;
    }

    /**
     * Returns the local client matching the number of the last call, or null when no call is
     * shown, no number is known or no client matches.
     */
    public static ClientSynchEntity onGetLastCalledClient(Activity activity) {
        ClientSynchEntity result;

        // When the phone is idle the flag is cleared first, so a caller is only returned while
        // PhoneCallService reports a call in progress.
        if (PhoneCallService.isIdle()) {
            ExtendedPreferences.setBool("SHOW_CALLING_CLIENT", false);
        }

        boolean show = ExtendedPreferences.getBool("SHOW_CALLING_CLIENT", false);

        if (!show) {
            return null;
        }


        // The number is normalised before lookup; an empty result means no usable number, and no
        // lookup is done.
        String phone = PhoneUtils.correctPhoneNumber(PhoneCallService.getLastPhoneCallNumber());
        if (TextUtils.isEmpty(phone)) {
            return null;
        }

        result = ClientServices.loadLocallyByNumber(activity, phone, new HashMap<>());

        return result;
    }

    /**
     * Builds a MODE_FOR_CLIENT bundle from the stored JSON when its startType is "client" and it
     * is still fresh; any parse error is logged through ErrorServices and gives null.
     */
    public static Bundle getSelectedClientToStart() {
        try {
            String json = ExtendedPreferences.get("SELECT_FOR_CLIENT_DATA", null);
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            JSONObject jso = new JSONObject(json);
            String startType = jso.optString("startType", null);
            long time = jso.optLong("time", 0);
            // Age of the selection; a missing "time" reads as 0, so the age is the whole epoch
            // value and the entry counts as expired.
            long delta = System.currentTimeMillis() - time;

            if ("client".equals(startType)) {
                // selection data expires after this many milliseconds
                long default_SELECT_FOR_CLIENT_DATA_LIVE_TIME = 15000;
                // For example, stored 10000 ms ago gives a bundle; stored 20000 ms ago fails the
                // 15000 ms limit, the preference is wiped and null is returned.
                if (delta < default_SELECT_FOR_CLIENT_DATA_LIVE_TIME) {
                    JSONObject jsoC = jso.getJSONObject("client");
                    ClientSynchEntity clientSynchEntity = new ClientSynchEntity();
                    clientSynchEntity.loadFromJSON(jsoC);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("client", clientSynchEntity);
                    bundle.putInt("mode", MODE_FOR_CLIENT);
                    // The nested "params" object is copied into the same bundle as extra entries;
                    // a missing "client" or "params" object throws and falls into the catch.
                    jso = jso.getJSONObject("params");
                    ConvertDataUtils.addToBundle(bundle, jso);
                    return bundle;
                } else {
                    ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
                }
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }

        return null;
    }

    /**
     * Builds a bundle for the event start types "eventSet", "eventNext", "eventCopy" and
     * "eventMove"; an unknown type, an empty preference or a parse error gives null.
     */
    public static Bundle getSelectedBookingBundle() {
        try {
            String json = ExtendedPreferences.get("SELECT_FOR_CLIENT_DATA", null);
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            JSONObject jso = new JSONObject(json);
            String startType = jso.optString("startType", null);
            long time = jso.optLong("time", 0);

            if ("eventSet".equals(startType)) {
                String bookingId = jso.optString("eventId", null);
                // The set source is reloaded from the database by id; when no booking matches, the
                // method falls through and returns null.
                BookingSynchEntity entity = BookingDA.getInstance().getById(bookingId);
                if (entity != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("event", entity);
                    bundle.putInt("mode", MODE_CREATE_SET);
                    return bundle;
                }
            } else if ("eventNext".equals(startType)) {
                JSONObject eventJson = jso.getJSONObject("eventJson");
                BookingSynchEntity entity = new BookingSynchEntity();
                entity.loadFromJSON(eventJson);
                // For next and copy, the loaded entity has isVirtual cleared and recurringId
                // zeroed; the move branch keeps both as stored.
                entity.isVirtual = false;
                entity.recurringId = 0;

                jso = jso.getJSONObject("eventParams");
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", entity);
                // Parameters travel as a JSON string and are parsed back into targetParams by
                // updateParameters.
                bundle.putString("params", jso.toString());
                bundle.putInt("mode", MODE_CREATE_NEXT);
                return bundle;

            } else if ("eventCopy".equals(startType)) {

                JSONObject eventJson = jso.getJSONObject("eventJson");
                BookingSynchEntity entity = new BookingSynchEntity();
                entity.loadFromJSON(eventJson);
                entity.isVirtual = false;
                entity.recurringId = 0;

                jso = jso.getJSONObject("eventParams");
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", entity);
                bundle.putString("params", jso.toString());
                bundle.putInt("mode", MODE_EVENT_COPY);
                return bundle;
            } else if ("eventMove".equals(startType)) {

                JSONObject eventJson = jso.getJSONObject("eventJson");
                BookingSynchEntity entity = new BookingSynchEntity();
                entity.loadFromJSON(eventJson);
                jso = jso.getJSONObject("eventParams");
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", entity);
                bundle.putString("params", jso.toString());
                bundle.putInt("mode", MODE_EVENT_MOVE);
                return bundle;
            }

        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return null;
    }

    public static MainActivity_SelectedClientFragment newInstance() {
        return new MainActivity_SelectedClientFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_wizard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void updateParameters(Bundle parameters) {
        if (parameters != null) {
            mode = parameters.getInt("mode", MODE_NONE);
            if (mode == MODE_FOR_CALLER || mode == MODE_FOR_CLIENT) {
                selectedClient = parameters.getParcelable("client");
                // A client without an id is swapped for the stored client with the same phone,
                // when one exists.
                if (selectedClient != null && selectedClient.id == null) {
                    ClientSynchEntity eClient = ClientsDA.getInstance().getClientByPhone(selectedClient.getPhone());
                    if (eClient != null) {
                        selectedClient = eClient;
                    }
                }
            } else if (mode == MODE_CREATE_SET) {
                selectedEvent = parameters.getParcelable("event");

            } else if (mode == MODE_CREATE_NEXT || mode == MODE_EVENT_COPY || mode == MODE_EVENT_MOVE) {
                selectedEvent = parameters.getParcelable("event");
                String paramsSStr = parameters.getString("params");
                MainActivity activity = (MainActivity) getActivity();
                // Non-scheduled events skip both calendar scrolling and the processing-booking
                // marker.
                if (selectedEvent != null && activity != null && !selectedEvent.isNonScheduled()) {
                    if (mode == MODE_CREATE_NEXT) {
                        activity.scrollToDateTime(selectedEvent.startDt);
                    } else if (mode == MODE_EVENT_MOVE) {
                        // Marks the booking being moved in BookingServices; reset() clears this
                        // marker by passing null.
                        BookingServices.setProcessingBooking(selectedEvent);
                    }
                }

                // A params string that fails to parse is only printed, so targetParams keeps
                // whatever value it had before.
                try {
                    JSONObject jso = new JSONObject(paramsSStr);
                    targetParams = new HashMap<>();
                    targetParams.putAll(ConvertDataUtils.toMap(jso));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                throw new UnsupportedOperationException("Unknown mode");
            }
        }

        if (mode == MODE_NONE) {
            finish();
        } else {
            entityToForm();
        }
    }

    /**
     * Sets the buttons, title, description and green subtitle for the current mode; it relies on
     * selectedClient or selectedEvent having been set by updateParameters.
     */
    private void entityToForm() {
        if (mode == MODE_FOR_CALLER || mode == MODE_FOR_CLIENT) {
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vector_x, 0, 0, 0);

            String title = onGetClientTitle();
            String description = onGetClientDescription();

            // The description row is hidden when empty, so a client with no booking info still
            // shows just the title.
            int visibility = TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE;
            clientTitleTextView.setText(title);
            clientDescriptionTextView.setText(description);
            clientDescriptionTextView.setVisibility(visibility);

            subtitleGreenTextView.setVisibility(View.VISIBLE);
            subtitleGreenTextView.setText(getString(R.string.choose_booking_time));


        } else if (mode == MODE_CREATE_SET) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chevron_left, 0, 0, 0);

            // The check button appears only after at least one set booking has been created.
            int cnt = createdBookingHashMap.size();
            rightButton.setVisibility(cnt > 0 ? View.VISIBLE : View.INVISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_mark, 0, 0, 0);

            // Title falls back in steps: client names with service titles, then event title with
            // comments, then comments alone with no description.
            String title = selectedEvent.getClientsNamesShort(getContext(), false);
            String description = selectedEvent.getServicesTitles();
            if (TextUtils.isEmpty(title)) {
                title = selectedEvent.title;
                description = selectedEvent.comments;
            }
            if (TextUtils.isEmpty(title)) {
                title = selectedEvent.comments;
                description = "";
            }
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            clientTitleTextView.setText(title);
            clientTitleTextView.setVisibility(visibility);

            visibility = TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE;
            clientDescriptionTextView.setText(description);
            clientDescriptionTextView.setVisibility(visibility);

            subtitleGreenTextView.setVisibility(View.VISIBLE);
            // For example, after three taps the subtitle becomes the "selected" string followed by
            // ": 3"; with none it asks to choose a time.
            String subtitle = cnt == 0 ? getString(R.string.choose_booking_time) : (getString(R.string.selected) + ": " + cnt);
            subtitleGreenTextView.setText(subtitle);

        } else if (mode == MODE_EVENT_COPY) {
            leftButton.setVisibility(View.INVISIBLE);
            leftImage.setVisibility(View.VISIBLE);
            leftImage.setImageResource(R.drawable.copy);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vector_x, 0, 0, 0);

            String title = selectedEvent.getFullTitle(true, true);
            clientTitleTextView.setText(title);
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            clientTitleTextView.setVisibility(visibility);
            clientDescriptionTextView.setVisibility(View.GONE);

            subtitleGreenTextView.setVisibility(View.VISIBLE);
            // An event with no clients asks only for a time; otherwise it asks for a booking time.
            String subtitle = getString(selectedEvent.getClientsCount() == 0 ? R.string.choose_time : R.string.choose_booking_time);
            subtitleGreenTextView.setText(subtitle);

        } else if (mode == MODE_EVENT_MOVE) {
            leftButton.setVisibility(View.INVISIBLE);
            leftImage.setVisibility(View.VISIBLE);
            leftImage.setImageResource(R.drawable.arrow_down_up);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vector_x, 0, 0, 0);

            String title = selectedEvent.getFullTitle(true, true);
            clientTitleTextView.setText(title);
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            clientTitleTextView.setVisibility(visibility);
            clientDescriptionTextView.setVisibility(View.GONE);

            subtitleGreenTextView.setVisibility(View.VISIBLE);
            String subtitle = getString(selectedEvent.getClientsCount() == 0 ? R.string.choose_time : R.string.choose_booking_time);
            subtitleGreenTextView.setText(subtitle);

        } else if (mode == MODE_CREATE_NEXT) {
            leftButton.setVisibility(View.INVISIBLE);

            rightButton.setVisibility(View.VISIBLE);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vector_x, 0, 0, 0);

            String title = selectedEvent.getClientsNamesShort(getContext(), false);
            if (TextUtils.isEmpty(title)) {
                title = selectedEvent.getFullTitle(true, true);
            }

            clientTitleTextView.setText(title);
            int visibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            clientTitleTextView.setVisibility(visibility);
            clientDescriptionTextView.setVisibility(View.GONE);

            subtitleGreenTextView.setVisibility(View.VISIBLE);
            String subtitle = getString(R.string.choose_booking_time);
            subtitleGreenTextView.setText(subtitle);

        }
    }

    /**
     * Uses the client's name, or the "unknown client" string when the name is empty.
     */
    private String onGetClientTitle() {
        CharSequence s = TextUtilsExt.firstNotEmpty(selectedClient.name, getString(R.string.client_name_unknown));
        return s == null ? "" : s.toString();
    }

    /**
     * Builds "<label> <date>; <descr>; <booking title>; <comments>", skipping empty parts. The
     * nearest booking is preferred over the last one, and with neither the text is the "latest
     * booking" label plus "no data".
     */
    private String onGetClientDescription() {
        String cInfoTitle = getString(R.string.latest_booking);
        String cInfoText = getString(R.string.no_data);

        BookingServices bookingServices = new BookingServices();
        BookingSynchEntity eBooking;

        eBooking = bookingServices.getNearestBooking(selectedClient);
        if (eBooking != null) {
            cInfoTitle = getString(R.string.nearest_booking_id);
            cInfoText = DateUtils.toDateString(eBooking.getStartDt());

        } else {
            eBooking = bookingServices.getLastBooking(selectedClient, false);
            if (eBooking != null) {
                cInfoText = DateUtils.toDateString(eBooking.getStartDt());
            }
        }

        StringBuilder sb = new StringBuilder(cInfoTitle);
        sb.append(" ");
        sb.append(cInfoText);
        if (!TextUtils.isEmpty(selectedClient.descr)) {
            sb.append("; ");
            sb.append(selectedClient.descr);
        }

        if (eBooking != null && !TextUtils.isEmpty(eBooking.title)) {
            sb.append("; ");
            sb.append(eBooking.title);
        }
        if (eBooking != null && !TextUtils.isEmpty(eBooking.comments)) {
            sb.append("; ");
            sb.append(eBooking.comments);
        }

        return sb.toString();
    }

    /**
     * Wraps the current client in a bundle under "client", the same key the start bundles use.
     */
    public Bundle getSelectedClientBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("client", selectedClient);
        return bundle;
    }

    /**
     * Deletes temporary events and the stored selection, so a later getStartBundle does not reopen
     * this wizard with stale data.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BookingServices bookingServices = new BookingServices();
        bookingServices.removeTemporaryEvents();
        ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
    }

    @Optional
    @OnClick(R.id.client_panel)
    public void onClientPanelClick() {
        if (mode == MODE_FOR_CLIENT || mode == MODE_FOR_CALLER) {
            Intent iClient = new Intent(getActivity(), ClientEditActivity.class);
            iClient.putExtra("client", selectedClient);
            iClient.putExtra("hideDelete", 1);
            startActivityForResult(iClient, ACTIVITY_RESULT_OPEN_CLIENT);
        }
    }

    @Optional
    @OnClick(R.id.selectedTimeHintTextView)
    public void onTimeHintTextClick() {
        // The series hint dialog is offered only while fewer than two bookings have been created.
        if (createdBookingHashMap.size() < 2) {
            new UserDialog().show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, getContext().getString(R.string.ok)},
                    getContext().getString(R.string.hint_create_serie), null, true);
        }
    }

    @Optional
    @OnClick({R.id.leftButton, R.id.rightButton})
    public void onButtonClick(View view) {
        if (mode == MODE_FOR_CALLER || mode == MODE_FOR_CLIENT) {
            // Clearing the caller flag stops getStartBundle from reopening the caller banner
            // during the same call.
            ExtendedPreferences.setBool("SHOW_CALLING_CLIENT", false);
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
            finish();

        } else if (mode == MODE_CREATE_NEXT || mode == MODE_EVENT_COPY) {
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
            finish();

        } else if (mode == MODE_EVENT_MOVE) {
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
            finish();

        } else if (mode == MODE_CREATE_SET) {
            if (view.getId() == R.id.leftButton) {
                BookingServices bookingServices = new BookingServices();
                bookingServices.removeTemporaryEvents();
            } else {
                saveCreatedBookingSet();
            }
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
            finish();
        }
    }

    /**
     * Saves the set only if bookings were created. selectedEvent, which after any tap is the
     * latest created booking, is marked "SET" and saved, and onTargetBookingSaved finishes the
     * others.
     */
    private void saveCreatedBookingSet() {
        if (mode == MODE_CREATE_SET) {
            if (createdBookingHashMap != null) {
                if (createdBookingHashMap.size() > 0) {
                    selectedEvent.setRecurringData("SET");
                    (new BookingServices()).saveBooking(getActivity(), null, selectedEvent, this::onTargetBookingSaved);
                } else {
                    createdBookingHashMap.clear();
                }
            }
            ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
            finish();
        }
    }

    /**
     * Runs after the save dialog. On the positive button, each booking still in
     * STATUS_CREATING_SET_IN_PROGRESS gets STATUS_NONE and the saved event's recurringId, then all
     * are written in one batch. The map is cleared whatever the choice, and the method returns
     * false.
     */
    private Boolean onTargetBookingSaved(int clickedButtonId) {
        if (clickedButtonId == DialogInterface.BUTTON_POSITIVE && createdBookingHashMap != null) {
            List<BookingSynchEntity> entities = new ArrayList<>();
            for (BookingSynchEntity bookingSynchEntity : createdBookingHashMap.values()) {
                if (bookingSynchEntity.getStatus() == BookingSynchEntity.STATUS_CREATING_SET_IN_PROGRESS) {
                    bookingSynchEntity.setStatus(BookingSynchEntity.STATUS_NONE);
                    bookingSynchEntity.recurringId = selectedEvent.recurringId;
                    entities.add(bookingSynchEntity);
                }
            }

            BookingServices bookingServices = new BookingServices();
            bookingServices.insertOrUpdate(entities);
        }
        if (createdBookingHashMap != null) {
            createdBookingHashMap.clear();
        }
        return false;
    }

    /**
     * Handles a tapped calendar time for the current mode and returns true when it acted; client
     * modes return false.
     */
    public boolean processCalendarClick(long time) {
        if (mode == MODE_CREATE_NEXT || mode == MODE_EVENT_COPY) {
            // Lets EventActivity know which booking the new one is copied from.
            targetParams.put("copySourceBookingId", selectedEvent.getId());
            BookingSynchEntity entity = new BookingSynchEntity();
            selectedEvent.copyRecurringDataTo(entity);
            // The new booking keeps the source's length: a source from 10:00 to 11:30 gives a
            // 90-minute span, so a tap at 14:00 yields 14:00 to 15:30.
            long dt = selectedEvent.endDt - selectedEvent.getStartDt();
            entity.setStartDt(time);
            entity.endDt = entity.getStartDt() + dt;
            entity.setStatus(BookingSynchEntity.STATUS_NONE);

            EventActivity.openForEvent(getActivity(), entity, targetParams);
            return true;
        } else if (mode == MODE_EVENT_MOVE) {

            // The time picker opens at the tapped hour and minute; only the chosen hour and minute
            // are kept, placed on the tapped day.
            int[] hm = DateUtils.getHourAndMinute(time);
            TimePickerDialogInterface tpd = TimePickerDialogFactory.createTimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
                if (selectedEvent == null) {
                    TrackUtils.onAction(getActivity(), "MoveEventSelectedNullError");
                } else {
                    // For example, choosing 9:30 gives the tapped day's start plus 9*3600000 +
                    // 30*60000 = 34,200,000 ms.
                    long startDt = DateUtils.getDayStart(time) + hourOfDay * 3600000L + minute * 60000L;
                    targetParams.put("fastCreate", "1");
                    targetParams.put("forceSave", "1");
                    targetParams.put("moveToTime", "" + startDt);
                    EventActivity.openForEvent(getActivity(), selectedEvent, targetParams);
                    ExtendedPreferences.set("SELECT_FOR_CLIENT_DATA", null);
                }
                // The fragment finishes after a pick even when selectedEvent was null and only a
                // tracking event was sent.
                finish();

            }, hm[0], hm[1]);
            tpd.setPermanentTitle(getString(R.string.time));
            tpd.show();
            return true;


        } else if (mode == MODE_CREATE_SET) {
            // Each tap creates and stores a temporary booking with the source's duration. Its
            // start comes from BookingServices.getStartSpecial with the tapped time and the source
            // start, and a time picker then allows adjusting it.
            long dt = selectedEvent.endDt - selectedEvent.getStartDt();
            BookingSynchEntity entity = new BookingSynchEntity();
            selectedEvent.copyRecurringDataTo(entity);

            entity.setStatus(BookingSynchEntity.STATUS_CREATING_SET_IN_PROGRESS); //<--TEMPORARY
            entity.setStartDt(BookingServices.getStartSpecial(time, selectedEvent.startDt));
            entity.setEndDt(entity.startDt + dt);

            (new BookingServices()).insertOrUpdate(entity);
            createdBookingHashMap.put(entity.id, entity);
            // Later taps copy from this new booking rather than the original.
            selectedEvent = entity;

            int[] hm = DateUtils.getHourAndMinute(entity.getStartDt());
            TimePickerDialogInterface tpd = TimePickerDialogFactory.createTimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
                long startDt = DateUtils.getDayStart(entity.startDt);
                // The largest offset, 23:59, is 86,340,000 ms, which fits the int cast.
                startDt += (int) (hourOfDay * 3600000L + minute * 60000L);
                // The booking is rewritten and the GUI refreshed only when the picked time differs
                // from the current start.
                if (startDt != entity.startDt) {
                    entity.setStartDt(startDt);
                    entity.setEndDt(startDt + dt);
                    (new BookingServices()).insertOrUpdate(entity);
                    GnomApplication.fireUpdateGui();
                }
            }, hm[0], hm[1]);
            tpd.setTitle(DateUtils.toDateString2(entity.startDt));
            // Cancelling the picker deletes this booking and drops it from the map.
            tpd.setOnCancelListener(dialog -> undoCreatedEvent(entity));
            tpd.show();

            GnomApplication.fireUpdateGui();
            return true;
        }
        return false;
    }

    /**
     * Points selectedEvent at a remaining created booking when one exists; otherwise the removed
     * one stays only as the copy source.
     */
    private void undoCreatedEvent(BookingSynchEntity entity) {
        (new BookingServices()).deleteOneSetInProgressEvent(entity);
        createdBookingHashMap.remove(entity.id);
        if (!createdBookingHashMap.isEmpty()) {
            // HashMap iteration order is not insertion order, so the booking picked here need not
            // be the latest remaining one.
            selectedEvent = createdBookingHashMap.values().iterator().next();
        }
        GnomApplication.fireUpdateGui();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener onPhoneStateListener = (sharedPreferences, key) -> {
        try {
            Objects.requireNonNull(key);
        } catch (IllegalStateException e) {
            ErrorServices.save(e);
        }
    };

    @Override
    protected void reset() {
        super.reset();
        mode = MODE_NONE;
        BookingServices.setProcessingBooking(null);
        selectedEvent = null;
        selectedClient = null;
    }
}
