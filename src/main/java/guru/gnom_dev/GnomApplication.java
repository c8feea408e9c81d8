package guru.gnom_dev;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.LocaleManager;
import guru.gnom_dev.misc.NotificationsHelper;
import guru.gnom_dev.misc.SendLog;
import guru.gnom_dev.network.WifiConnectedReceiver;
import guru.gnom_dev.ui.activities.StartGnomActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * The application: sets up the database context (which every static preference and DA call
 * reads), the stored locale and the notification channels, and keeps the activity that is in
 * front so that services can run their work on it.
 */
public class GnomApplication extends Application {
    private static GnomApplication instance;
    /**
     * The locale the device had when the process started, before a stored choice replaced the
     * default. LocaleManager falls back to it when the choice is cleared.
     */
    private static Locale systemLocale;
    private Activity currentActivity;

    public static GnomApplication getInstance() {
        return instance;
    }

    public static Locale getSystemLocale() {
        return systemLocale != null ? systemLocale : Locale.getDefault();
    }

    @Override
    protected void attachBaseContext(Context base) {
        if (systemLocale == null) {
            systemLocale = Locale.getDefault();
        }
        super.attachBaseContext(LocaleManager.onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (systemLocale == null) {
            systemLocale = Locale.getDefault();
        }
        DBTools.setUp(this);
        // The shared calendars and month/day names every date call reads.
        DateUtils.ensureInit();

        try {
            // A language chosen in the settings is applied to the whole process.
            String language = LocaleManager.getLanguage(this);
            if (!TextUtils.isEmpty(language) && !TextUtils.equals(language, Locale.getDefault().getLanguage())) {
                LocaleManager.setLocale(this, language);
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }

        NotificationsHelper.init(this);
        WifiConnectedReceiver.add(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    /**
     * The activity in front, or null when the app runs only in the background (services,
     * receivers).
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Screens listen for the "update_gui" preference key and redraw when it changes.
     */
    public static void fireUpdateGui() {
        ExtendedPreferences.setLong(ExtendedPreferences.UPDATE_GUI, System.currentTimeMillis());
    }

    /**
     * Starts the app again from its launcher activity in a fresh task, so the start routing
     * (main screen or sign in) runs anew; a calling activity is closed.
     */
    public static void restart(Context context) {
        if (context == null) {
            context = DBTools.getContext();
        }
        if (context == null) {
            return;
        }
        TrackUtils.onAction("GnomApplication", "Restart");
        Intent intent = new Intent(context, StartGnomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Keeps a server failure in the error log with its request, so that it is sent with the next
     * error synch; a fatal one is also sent at once. The error is also written to a file that
     * SendLog offers to mail.
     */
    public static void startLogActivity(Context context, Throwable ex, String stackTrace, String requestInfo, boolean fatal) {
        try {
            ErrorServices.save(ex, requestInfo + "\n" + stackTrace);
            TrackUtils.onActionSpecial(context, "LogActivity", "q", requestInfo);
            if (fatal) {
                TrackUtils.flush(true);
            }
            File file = new File(ExportUtils.getPathToTempFiles(context), "error_log.txt");
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(requestInfo + "\n" + stackTrace);
            }
            Intent intent = new Intent(context, SendLog.class);
            intent.putExtra("fileName", file.getPath());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
