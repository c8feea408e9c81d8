/*
 * Manages the event colour palette: a fixed table of colour resources whose order and titles can
 * be stored in settings under "color_order". init reads the stored entries, or falls back to one
 * entry per resource in table order, and indexes them by resolved ARGB colour. getAll,
 * getAllAsHash and getPositionByColor build their caches lazily. saveAll sorts by position, writes
 * the list back and calls reset so the next lookup reloads. An entry's id is an index into the
 * resource table, so getColor returns a resource id, not an ARGB value.
 */
package guru.gnom_dev.entities_pack;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorEntity extends PlainListEntityBase implements Parcelable {
    /**
     * Indexed by ColorEntity.id; entries are resource ids and need ContextCompat.getColor to
     * become ARGB values.
     */
    private static int[] colorConstants = new int[]{R.color.ev_color1, R.color.ev_color2, R.color.ev_color3, R.color.ev_color4,
            R.color.ev_color5, R.color.ev_color6, R.color.ev_color7, R.color.ev_color8,
            R.color.ev_color9, R.color.ev_color10, R.color.ev_color11, R.color.ev_color12,
            R.color.ev_color13, R.color.ev_color14, R.color.ev_color15, R.color.ev_color16,
            R.color.ev_color17, R.color.ev_color18, R.color.ev_color19, R.color.ev_color20,
            R.color.ev_color21, R.color.ev_color22, R.color.ev_color23, R.color.ev_color24,
            R.color.ev_color25, R.color.ev_color26, R.color.ev_color27, R.color.ev_color28,
            R.color.ev_color29, R.color.ev_color30};
    /**
     * Null until the first lookup and again after reset; holds entries in the order they were read
     * or built.
     */
    private static List<ColorEntity> allColors;

    /**
     * Maps resolved ARGB colour to the entity's position; built separately from init and cleared
     * by reset.
     */
    private static HashMap<Integer, Integer> colorPositionHash = null;
    /**
     * Keyed by resolved colour rather than resource id, so callers can look up with a colour value
     * taken from an event.
     */
    private static HashMap<Integer, ColorEntity> allColorsHash = null;

    public static List<ColorEntity> getAll() {
        if (allColors == null)
            init();
        return allColors;
    }

    public static Map<Integer, ColorEntity> getAllAsHash() {
        if (allColorsHash == null)
            init();
        return allColorsHash;
    }

    /**
     * Rebuilds the list and the colour map together. If two resources resolve to the same colour,
     * the later entry overwrites the earlier one in the map.
     */
    private static synchronized void init() {
        allColors = new ArrayList<>();
        allColorsHash = new HashMap<>();
        Context context = DBTools.getContext();
        SettingsServices.getEntityListFromSettings("color_order", object -> {
            ColorEntity ce = new ColorEntity(object);
            allColors.add(ce);
            allColorsHash.put(getColorByColorResource(context, ce.getColor()), ce);
        });
        // Empty when settings held no stored entries, so the default palette is built instead.
        if (allColors.isEmpty()) {
            allColors = initializeBasic();
            for (ColorEntity colorEntity : allColors) {
                allColorsHash.put(getColorByColorResource(context, colorEntity.getColor()), colorEntity);
            }
        }
    }

    private static Integer getColorByColorResource(Context context, int colorResource) {
        return ContextCompat.getColor(context, colorResource);
    }

    private static List<ColorEntity> initializeBasic() {
        List<ColorEntity> res = new ArrayList<>();
        // With the 30 resources in the table this gives entries whose id and position both run 0
        // to 29, each equal to its table index.
        for (int i = 0; i < colorConstants.length; i++) {
            ColorEntity ce = new ColorEntity();
            ce.id = i;
            ce.position = i;
            res.add(ce);
        }
        return res;
    }

    public static void saveAll(List<PlainListEntityBase> res) {
        // Sorts ascending by position; for example, positions 3 and 1 are stored as 1 then 3.
        Collections.sort(res, (entity1, entity2) -> entity1.position > entity2.position ? 1 : entity1.position == entity2.position ? 0 : -1);
        SettingsServices.putEntityListToSettings("color_order", res, map -> {
        }, o -> ((ColorEntity) o).getJSON());
        // Clears every cache so getAll and getPositionByColor reflect the saved order.
        reset();
    }

    public static void reset() {
        allColors = null;
        allColorsHash = null;
        colorPositionHash = null;
    }

    /**
     * Returns a 1-based index in current list order, or -1 when no entry resolves to the given
     * colour; a match at list index 0 returns 1.
     */
    public static int getColorIndex(int color) {
        int result = -1;
        for (int i = 0; i < getAll().size(); i++) {
            if (ContextCompat.getColor(DBTools.getContext(), getAll().get(i).getColor()) == color) {
                result = i + 1;
                break;
            }
        }
        return result;
    }

    public static String getTextByColor(Context context, int color) {
        ColorEntity colorEntity = getAllAsHash().get(color);
        String title = colorEntity != null ? colorEntity.getTitle() : null;
        // Falls back to the no_title string in parentheses when the colour is unknown or its title
        // is empty.
        return TextUtils.isEmpty(title) ? "(" + context.getString(R.string.no_title) + ")" : title;
    }

    /**
     * Keys are "i" for id, "p" for position and optional "t" for title; if "i" or "p" is missing
     * the error is saved and the partly filled entity is still returned.
     */
    public ColorEntity(JSONObject entry) {
        try {
            id = entry.getInt("i");
            position = entry.getInt("p");
            setTitle(entry.optString("t", ""));
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    private ColorEntity(Parcel in) {
        // Field order must match writeToParcel: id, position, then title.
        id = in.readInt();
        position = in.readInt();
        setTitle(in.readString());
    }

    public static final Creator<ColorEntity> CREATOR = new Creator<ColorEntity>() {
        @Override
        public ColorEntity createFromParcel(Parcel in) {
            return new ColorEntity(in);
        }

        @Override
        public ColorEntity[] newArray(int size) {
            return new ColorEntity[size];
        }
    };

    public JSONObject getJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("i", id);
            result.put("p", position);
            // An empty title is omitted, and the JSON constructor reads a missing "t" back as an
            // empty string.
            if (!TextUtils.isEmpty(getTitle()))
                result.put("t", getTitle());

        } catch (JSONException e) {
            ErrorServices.save(e);
            return null;
        }
        return result;
    }

    public ColorEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(position);
        parcel.writeString(getTitle());
    }

    public static PlainListEntityBase getById(int selected) {
        for (ColorEntity colorEntity : getAll()) {
            if (colorEntity.id == selected) {
                return colorEntity;
            }
        }
        return null;
    }

    @Override
    public int getColor() {
        // id must lie within the table's bounds, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        return colorConstants[id];
    }

    public static int getPositionByColor(int color) {
        if (colorPositionHash == null)
            initColorPositionHash();
        Integer result = colorPositionHash.get(color);
        // Colours not in the palette get 1000, placing them after any position below that.
        return result == null ? 1000 : result;
    }

    private static void initColorPositionHash() {
        colorPositionHash = new HashMap<>();
        for (ColorEntity colorEntity : getAll()) {
            colorPositionHash.put(ContextCompat.getColor(DBTools.getContext(), colorEntity.getColor()), colorEntity.position);
        }
    }

}
