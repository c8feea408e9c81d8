/*
 * Loads a list of titles from a settings value stored as newline-separated lines, building it once
 * and caching it; dispose drops the cache and the activity reference.
 */
package guru.gnom_dev.ui.activities.misc;

import android.app.Activity;
import android.text.TextUtils;

import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.misc.SmsHelper;

import java.util.ArrayList;
import java.util.List;

public class ListOfPropertiesChooseHelper {
    private Activity parent;
    private final String propertyKey;
    private List<String> titles;

    public ListOfPropertiesChooseHelper(Activity parent, String propertyKey) {
        this.parent = parent;
        this.propertyKey = propertyKey;
    }

    public void dispose() {
        parent = null;
        if (titles != null) {
            titles.clear();
            titles = null;
        }
    }

    /**
     * Returns the cached list itself, so changes made by a caller remain visible until dispose.
     */
    public List<String> getTitles() {
        if (titles == null) {
            String data = SettingsServices.get(propertyKey, "");
            titles = new ArrayList<>();
            // For the smsTitles key the invite SMS template text always comes first, ahead of the
            // stored lines.
            if (propertyKey.equals("smsTitles")) {
                titles.add(SmsHelper.getSMSTempateForInvite().text);
            }
            if (!TextUtils.isEmpty(data)) {
                // Empty lines are skipped, e.g. "a\n\nb" gives [a, b].
                for (String s : data.split("\n")) {
                    if (!TextUtils.isEmpty(s)) {
                        titles.add(s);
                    }
                }
            }
        }
        return titles;
    }
}
