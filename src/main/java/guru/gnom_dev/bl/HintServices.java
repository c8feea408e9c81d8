/*
 * Keeps an in-memory array of hints and maps numeric category ids to localized titles. get finds a
 * hint by key with a linear scan. getAll filters by category and refreshes each hint's isOn flag
 * from isShown before returning it.
 */
package guru.gnom_dev.bl;

import android.content.Context;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.HintEntity;

import java.util.ArrayList;
import java.util.List;

public class HintServices {

    public final static int HINT_MAX_SHOWS = 3;

    /**
     * Shared by get and getAll. It starts empty, so until it is replaced both find nothing.
     */
    private static HintEntity[] _allHints =  new HintEntity[0];
    /**
     * Returns the first hint whose key equals the argument, or null; a null argument matches no
     * hint.
     */
    public static HintEntity get(String key) {
        for(HintEntity he : _allHints) {
            if (he.key.equals(key))
                 return he;
        }
        return null;
    }

    /**
     * These values equal the positions in getCategories' array, so entry i there is the title for
     * category i.
     */
    public final static int CATEGORY_MAIN = 0;
    public final static int CATEGORY_TASK = 1;
    public final static int CATEGORY_EVENT = 2;
    public final static int CATEGORY_EDIT_CLIENT = 3;
    public final static int CATEGORY_SERVICES = 4;
    public final static int CATEGORY_STATISTICS = 5;
    public final static int CATEGORY_GENERAL = 6;


    public static String[] getCategories(Context ctx) {
        return new String[] {getCategoryText(ctx,CATEGORY_MAIN),getCategoryText(ctx,CATEGORY_TASK),getCategoryText(ctx,CATEGORY_EVENT),getCategoryText(ctx,CATEGORY_EDIT_CLIENT), getCategoryText(ctx,CATEGORY_SERVICES),
                getCategoryText(ctx,CATEGORY_STATISTICS), getCategoryText(ctx,CATEGORY_GENERAL)};
    }

    /**
     * An unknown id is logged through ErrorServices under "HintError" with the id, and an empty
     * string is returned instead of throwing.
     */
    private static String getCategoryText(Context ctx, int cat) {
        switch (cat) {
            case CATEGORY_MAIN:
                return ctx.getString(R.string.activity_settings_schedule_text);
            case CATEGORY_TASK:
                return ctx.getString(R.string.tasks);
            case CATEGORY_EVENT:
                return ctx.getString(R.string.event);
            case CATEGORY_EDIT_CLIENT:
                return ctx.getString(R.string.client);
            case CATEGORY_SERVICES:
                return ctx.getString(R.string.activity_settings_services_type);
            case CATEGORY_STATISTICS:
                return ctx.getString(R.string.section_reports);
            case CATEGORY_GENERAL:
                return ctx.getString(R.string.rest_hints);
        }
        ErrorServices.save("HintError", ""+cat);
        return "";
    }

    public static String getCategoryText(Context ctx, HintEntity he) {
        return getCategoryText(ctx, he.categoryId);
    }

    /**
     * A category of -1 returns every hint. The list holds the same objects as the array, so the
     * refreshed isOn is also seen by later get calls.
     */
    public static List<HintEntity> getAll(int category) {
        List<HintEntity> res = new ArrayList<>();
        for (HintEntity he : _allHints){
            if (category == -1 || he.categoryId == category) {
                he.isOn = he.isShown();
                res.add(he);
            }
        }


        return res;
    }
}
