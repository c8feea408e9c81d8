package guru.gnom_dev.showview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores how far a showcase sequence got: SEQUENCE_NEVER_STARTED, the number of items passed, or
 * SEQUENCE_FINISHED.
 */
public class PrefsManager {
    public static final int SEQUENCE_NEVER_STARTED = 0;
    public static final int SEQUENCE_FINISHED = -1;

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";

    private final Context context;
    private final String showcaseID;

    public PrefsManager(Context context, String showcaseID) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.showcaseID = showcaseID;
    }

    public String getShowcaseID() {
        return showcaseID;
    }

    int getSequenceStatus() {
        return getPrefs().getInt(STATUS + showcaseID, SEQUENCE_NEVER_STARTED);
    }

    void setSequenceStatus(int status) {
        getPrefs().edit().putInt(STATUS + showcaseID, status).apply();
    }

    void setFired() {
        setSequenceStatus(SEQUENCE_FINISHED);
    }

    /**
     * Forgets the progress, so the sequence can be shown again from its start.
     */
    public void resetShowcase() {
        getPrefs().edit().remove(STATUS + showcaseID).apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
