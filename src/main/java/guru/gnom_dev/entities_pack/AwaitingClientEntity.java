/*
 * Stores one client entry of an awaiting list, with services, a date, a time window, a duration
 * and a note, kept in settings under client_awaiting. The list is always loaded and saved whole:
 * getAll parses every JSON item and saveAll writes them all back. remove and hasInList reload the
 * list on each call and are synchronized on the class, so their read-modify-write does not
 * interleave. getTitle and getSubtitle build the text for a list row, loading the client record
 * lazily through getClientEntity.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.TextUtilsExt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AwaitingClientEntity extends PlainListParcelableEntity {

    public String clientId = "";
    public String description = "";
    private String servicesJson = "";
    public int startDate;
    public long startTimeFrom;
    public long startTimeTo;
    public int duration = 0;

    /**
     * Cached client record; it is null until getClientEntity loads it, and it stays null when no
     * client matches, so the lookup repeats on the next call.
     */
    private ClientSynchEntity clientEntity;

    public AwaitingClientEntity(){

    }

    /**
     * The field order here must match writeToParcel exactly; position comes from the base class.
     */
    private AwaitingClientEntity(Parcel in) {
        this.clientId = in.readString();
        this.position = in.readInt();
        this.description = in.readString();
        // Incoming service strings pass through ServiceServices.convertOldServicesIdsToJson, here
        // and in the JSON constructor, while writeToParcel and saveAll write the converted form.
        setServices(in.readString());
        this.startDate = in.readInt();
        this.startTimeFrom = in.readLong();
        this.startTimeTo = in.readLong();
        this.duration = in.readInt();
    }

    public AwaitingClientEntity(JSONObject json) {
        // Keys i and p are required; a missing one throws before the later fields are read, so
        // those keep their defaults and the error is only saved.
        try {
            this.clientId = json.getString("i");
            this.position = json.getInt("p");
            this.description = json.optString("d");
            setServices(json.optString("s"));
            this.startDate = json.optInt("f", 0);
            this.startTimeFrom = json.optLong("b", 0);
            this.startTimeTo = json.optLong("e", 0);
            this.duration = json.optInt("t", 0);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    private void setServices(String servicesIds) {
        servicesJson = ServiceServices.convertOldServicesIdsToJson(servicesIds);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.clientId);
        dest.writeInt(this.position);
        dest.writeString(this.description);
        dest.writeString(servicesJson);
        dest.writeInt(startDate);
        dest.writeLong(startTimeFrom);
        dest.writeLong(startTimeTo);
        dest.writeInt(duration);
    }

    public static final Creator<AwaitingClientEntity> CREATOR = new Creator<AwaitingClientEntity>() {
        @Override
        public AwaitingClientEntity createFromParcel(Parcel in) {
            return new AwaitingClientEntity(in);
        }

        @Override
        public AwaitingClientEntity[] newArray(int size) {
            return new AwaitingClientEntity[size];
        }
    };

    public static List<AwaitingClientEntity> getAll() {
        List<AwaitingClientEntity> result = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("client_awaiting", js -> {
            result.add(new AwaitingClientEntity(js));
        }, "");

        return result;
    }

    public static void saveAll(List<AwaitingClientEntity> list) {
        // Empty or zero fields are left out; the JSON constructor reads a missing d back as an
        // empty string and missing numbers as 0.
        SettingsServices.putEntityListToSettings("client_awaiting", list, j-> {}, entity -> {
            JSONObject result = new JSONObject();
            try {
                AwaitingClientEntity awaitingClient = (AwaitingClientEntity) entity;
                result.put("i", awaitingClient.clientId);
                result.put("p", awaitingClient.position);
                if (!TextUtils.isEmpty(awaitingClient.description)) result.put("d", awaitingClient.description);
                if (!TextUtils.isEmpty(awaitingClient.getServicesJson())) result.put("s", awaitingClient.getServicesJson());
                if (awaitingClient.startDate != 0) result.put("f", awaitingClient.startDate);
                if (awaitingClient.startTimeFrom != 0) result.put("b", awaitingClient.startTimeFrom);
                if (awaitingClient.startTimeTo != 0) result.put("e", awaitingClient.startTimeTo);
                if (awaitingClient.duration != 0) result.put("t", awaitingClient.duration);
            } catch (JSONException e) {
                ErrorServices.save(e);
                result = null;
            }
            return result;
        });
    }

    @Override
    public String getTitle() {
        ClientSynchEntity cl = getClientEntity();
        return cl == null ? "" : cl.getName(DBTools.getContext());
    }

    @Override
    public String getSubtitle() {
        ClientSynchEntity cl = getClientEntity();

        StringBuilder result = new StringBuilder();

        if (cl != null) {
            result.append(cl.getPhone());
        }

        Context ctx =DBTools.getContext();
        // Service titles are resolved by a temporary BookingSynchEntity holding the same services
        // JSON, then added after the phone through TextUtilsExt.appendByComma.
        if (!TextUtils.isEmpty(servicesJson)) {
            BookingSynchEntity booking = new BookingSynchEntity();
            booking.setServicesJson(servicesJson);
            TextUtilsExt.appendByComma(result, booking.getServicesTitles());
        }
        // The date and time window go on a new line. Example: a date with only startTimeFrom set
        // gives the date, a comma, then the from label and the time. The time offsets are added to
        // today's start before formatting.
        if (startDate != 0 || startTimeFrom != 0 || startTimeTo != 0) {
            if (result.length() > 0) result.append("\n");
            if (startDate != 0) {
                result.append(DateUtils.toDateString(DateUtils.convertDayIdToTicks(startDate)));
            }
            if (startTimeFrom != 0 || startTimeTo != 0) result.append(", ");
            if (startTimeFrom != 0) {
                result.append(ctx.getString(R.string.time_from_text)).append(" ").append(DateUtils.toTimeString(DateUtils.getTodayStart() + startTimeFrom)).append(" ");
            }
            if (startTimeTo != 0) {
                result.append(ctx.getString(R.string.time_to_text)).append(" ").append(DateUtils.toTimeString(DateUtils.getTodayStart() + startTimeTo));
            }
        }

        // The note always comes last, on its own line when anything comes before it.
        if (!TextUtils.isEmpty(description)) {
            if (result.length() > 0) result.append("\n");
            result.append(description);
        }

        return result.toString();
    }

    /**
     * Looks the client up by clientId through ClientsDA on first use and caches the result.
     */
    public ClientSynchEntity getClientEntity() {
        if (clientEntity == null) {
            clientEntity = ClientsDA.getInstance().getClientById(clientId);
        }
        return clientEntity;
    }

    public String getServicesJson() {
        return servicesJson;
    }

    public void setServicesJson(String servicesJson) {
        this.servicesJson = servicesJson;
    }

    /**
     * Removes only the first entry with this clientId and saves the list only when one was found;
     * clientId must be non-null.
     */
    public synchronized static void remove(String clientId) {
        List<AwaitingClientEntity> list = AwaitingClientEntity.getAll();
        for(int i = 0; i < list.size(); i++) {
            if (clientId.equals(list.get(i).clientId)) {
                list.remove(i);
                AwaitingClientEntity.saveAll(list);
                break;
            }
        }
    }

    public synchronized static boolean hasInList(String clientId) {
        if (clientId == null) return false;
        boolean result = false;
        List<AwaitingClientEntity> list = AwaitingClientEntity.getAll();
        for(int i = 0; i < list.size(); i++) {
            if (clientId.equals(list.get(i).clientId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
