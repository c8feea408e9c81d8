/*
 * Stores company branches as a JSON list in settings under "branches". Each getAll call parses the
 * list afresh and, while doing so, raises the static MaxId to the highest id seen; getAllAsHash
 * and getById build on getAll, and saveAll writes a list back. A colour is written only when it is
 * non-zero and differs from the configured default event colour, and a missing "c" reads back as
 * 0.
 */
package guru.gnom_dev.entities_pack;

import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyBranchEntity extends PlainListEntityBase {
    /**
     * Highest branch id seen by getAll, -1 before any branch is read; it is only ever raised,
     * never lowered.
     */
    public static int MaxId = -1;

    public String description;
    public String messageText;

    public CompanyBranchEntity() {
    }

    @Override
    public String getSubtitle() {
        return description;
    }

    /**
     * "t", "i" and "p" are required; on a JSONException the error is saved and the partly filled
     * object is still returned.
     */
    public CompanyBranchEntity(JSONObject entry) {
        try {
            setTitle(entry.getString("t"));
            id = entry.getInt("i");
            setColor(entry.optInt("c", 0));
            position = entry.getInt("p");
            description = entry.optString("d", "");
            messageText = entry.optString("m", "");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public synchronized static List<CompanyBranchEntity> getAll() {
        List<CompanyBranchEntity> result = new ArrayList<>();
        SettingsServices.getEntityListFromSettings("branches", object -> {
                    try {
                        // An exception from one entry is swallowed, so that entry is skipped and
                        // the rest are still read.
                        result.add(new CompanyBranchEntity(object));
                    } catch (Exception e) {
                    }
                }, ""
        );
        for (CompanyBranchEntity branch : result) {
            if (branch.id > MaxId)
                MaxId = branch.id;
        }
        return result;
    }

    public synchronized static HashMap<String, CompanyBranchEntity> getAllAsHash() {
        HashMap<String, CompanyBranchEntity> map = new HashMap<>();
        for (CompanyBranchEntity branch : getAll()) {
            // Keyed by getId(); if two branches share an id, the later one wins.
            map.put(branch.getId(), branch);
        }
        return map;
    }


    public synchronized static CompanyBranchEntity getById(int id) {
        // Negative ids return null without reading settings.
        if (id < 0)
            return null;
        for (CompanyBranchEntity branch : getAll()) {
            if (branch.id == id) {
                return branch;
            }
        }
        return null;
    }

    public synchronized static void saveAll(List list) {
        // The default is read once per save: the "defcolor_event" setting, else the resolved
        // ev_color5 colour.
        int defaultColor = SettingsServices.getInt("defcolor_event", ContextCompat.getColor(DBTools.getContext(), R.color.ev_color5));

        SettingsServices.putEntityListToSettings("branches", list, map -> {

        }, o -> {
            CompanyBranchEntity cb = (CompanyBranchEntity) o;
            JSONObject result = new JSONObject();
            try {
                result.put("t", cb.getTitle());
                result.put("i", cb.id);
                result.put("p", cb.position);
                if (!TextUtils.isEmpty(cb.description))
                    result.put("d", cb.description);
                if (!TextUtils.isEmpty(cb.messageText))
                    result.put("m", cb.messageText);
                // If a branch's colour equals the default, "c" is omitted and the branch reads
                // back with colour 0.
                if (cb.getColor() != 0 && cb.getColor() != defaultColor)
                    result.put("c", cb.getColor());
            } catch (JSONException e) {
                ErrorServices.save(e);
                return null;
            }
            return result;
        });
    }

    public String getMessageText() {
        // Gives callers an empty string instead of null.
        return messageText == null ? "" : messageText;
    }
}
