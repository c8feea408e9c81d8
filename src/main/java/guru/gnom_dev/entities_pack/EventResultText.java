/*
 * Models a titled, colored result text with an optional description, kept as a list of JSON
 * objects in settings under "resultTitles". getAll turns each stored object into an entity through
 * the JSON constructor, and saveAll writes the list back with its own inline serializer. The
 * Parcel constructor and writeToParcel share one field order.
 */
package guru.gnom_dev.entities_pack;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventResultText extends PlainListEntityBase implements Parcelable {
    public String description = null;

    public EventResultText() {
        super();
    }

    /**
     * Title, id and position are required; a missing one is logged and later fields keep their
     * defaults. An absent description stays null.
     */
    public EventResultText(JSONObject json) {
        super();
        try {
            setTitle(json.getString("t"));
            id = json.getInt("i");
            setColor(json.optInt("c", 0));
            position = json.getInt("p");
            description = json.optString("d", null);
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public static final Parcelable.Creator<EventResultText> CREATOR = new Parcelable.Creator<EventResultText>() {
        @Override
        public EventResultText createFromParcel(Parcel in) {
            return new EventResultText(in);
        }

        @Override
        public EventResultText[] newArray(int size) {
            return new EventResultText[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private EventResultText(Parcel in) {
        super();
        id = in.readInt();
        setTitle(in.readString());
        setColor(in.readInt());
        position = in.readInt();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(getTitle());
        parcel.writeInt(getColor());
        parcel.writeInt(position);
        parcel.writeString(description);
    }


    @Override
    public String getSubtitle() {
        return description;
    }


    public static List<EventResultText> getAll() {
        List<EventResultText> entityList = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("resultTitles", object -> entityList.add(new EventResultText(object)));
        return entityList;
    }

    /**
     * The default color is read once per save; a color of 0 or equal to it is left out and reads
     * back as 0. Ids are written as they are, with no numbering of new entries. The list is raw,
     * so an element of another type fails the cast, and a failing put returns null for that
     * element.
     */
    public static void saveAll(List data) {
        int defaultColor = SettingsServices.getInt("defcolor_event", ContextCompat.getColor(DBTools.getContext(), R.color.ev_color5));
        SettingsServices.putEntityListToSettings("resultTitles", data,
            map -> {},
            entity -> {
                EventResultText object = (EventResultText) entity;
                JSONObject result = new JSONObject();
                try {
                    result.put("t", object.getTitle());
                    result.put("i", object.id);
                    result.put("p", object.position);
                    if (object.getColor() != 0 && object.getColor() != defaultColor) {
                        result.put("c", object.getColor());
                    }
                    if (object.description != null)
                        result.put("d", object.description);
                    return result;
                } catch (JSONException e) {
                    ErrorServices.save(e);
                    return null;
                }
            });
    }

}
