/*
 * Runs booking data synchronization with the server on a background thread, either inside the
 * process when an activity is visible or through this foreground service otherwise. Callers use
 * the static start methods, which do nothing until the first data load is done, pass through a
 * frequency limit built on a shared counter and timer, and then pick the path. The service's
 * onStartCommand checks login, shows its ongoing notification, reads the restart and immediate
 * flags from the intent, and hands off to a SynchObject whose completion callback stops that start
 * id. A SynchObject repeats the booking sync while it succeeds and reports more data, logs the
 * outcome, and then syncs tracking data unless forced. A postponed run is stored as a notification
 * record and an alarm is set for it.
 */
package guru.gnom_dev.network;

import android.accounts.AuthenticatorException;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.GnomApplication;
import guru.gnom_dev.R;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SynchService;
import guru.gnom_dev.bl.TrackServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.db.NotificationDA;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GGNetworkException;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.HttpHelperBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import rx.functions.Action0;

/**
 * Foreground service that hosts one sync run per start command; synchObject keeps only the latest
 * run so that onDestroy can dispose it.
 */
public class DataSynchService extends Service {

    private SynchObject synchObject;

    /**
     * True once more than 180000 ms (three minutes) have passed since the stored lastDBSynchTime;
     * with no stored value the default 0 makes it true. Example: last sync at 1,000,000 and now
     * 1,100,000 gives 100,000, which is under 180,000, so false.
     */
    public static boolean needSynchNow() {
        return (System.currentTimeMillis() - 180000L) > ExtendedPreferences.getLong("lastDBSynchTime", 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a plain Binder with no service-specific methods.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate meets the platform rule that a service started with
        // startForegroundService must call startForeground soon after it starts.
        prepareNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Without valid login data there is nothing to sync, so the service stops itself at
            // once.
            if (!HttpHelperBase.loginDataIsValid()) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            prepareNotification();

            DBTools.setUp(this);
            int restart = 0;
            boolean forceNowFlag = false;
            // The intent can be null when the system recreates the service, so restart stays 0 and
            // the run is not forced.
            if (intent != null) {
                restart = intent.getIntExtra("restart", 0);
                forceNowFlag = intent.getIntExtra("immediately", 0) == 1;
            }
            TrackUtils.onActionSpecial(this, "DataSynchStart");

            // Each start command replaces the stored run; an earlier run's thread keeps going, and
            // stopSelf(startId) stops the service only if no newer start id has arrived.
            synchObject = new SynchObject(restart);
            synchObject.start(this, forceNowFlag, () -> stopSelf(startId));

        } catch (Exception e) {
            // Errors are saved and the method still returns the default start mode.
            ErrorServices.save(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void prepareNotification() {
        // The service is starting, due to a call to startForegroundService()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a notification channel is required; older versions use a blank
                // Notification. Both paths use id 6000.
                startMyOwnForeground();
            } else startForeground(6000, new Notification());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "guru.gnom_dev.datasynch";
        String channelName = getString(R.string.app_name) + ", " + getString(R.string.synch_service_title);
        // Calling createNotificationChannel on every start is harmless, because an existing
        // channel with this id is kept and only its name may be updated.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(channelName)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(6000, notification);
    }

    @Override
    public void onDestroy() {
        // Disposing may restart the app if this run asked for a restart and has not yet stored a
        // result.
        if (synchObject != null) {
            synchObject.dispose(getBaseContext());
            synchObject = null;
        }
        super.onDestroy();
        TrackUtils.onActionSpecial(this, "Destroy");
    }

    /**
     * A delay below 1000 ms starts at once, still subject to the first-load check and the
     * frequency limit. Longer delays delete existing type-5 notification records, so only one
     * postponed sync remains, save a new one due at now plus delay, and set an alarm. Example:
     * 900000 ms from the foreground refusal case gives a record due fifteen minutes later.
     */
    public static void executeWithDelay(Context ctx, long delay) {
        try {

            if (delay < 1000) {
                DataSynchService.start(ctx);
            } else {
                NotificationDA da = NotificationDA.getInstance();
                da.deleteByType(5);
                da.save(NotificationEntity.getPostponeSynchEntity(System.currentTimeMillis() + delay));
                AlarmService.setupNextAlarm(ctx, 0, 0, "OnDataSynchExecDelay" + delay);
            }
        } catch (Exception ex) {
            TrackUtils.onAction(ctx, "SMSTRACK_postponeSendingProcess.Fail", ex);
        }
    }

    /**
     * Single-element arrays act as shared mutable holders passed to runWithLimitedFrequency; the
     * counter array is also the lock for start.
     */
    private static final long[] startSynchTimeCounter = new long[]{0};
    private static final Timer[] synchDelayTimerContainer = new Timer[]{null};

    public static void start(Context context) {
        start(context, false, false);
    }
    public static void start(Context context, boolean forceNowFlag) {
        start(context, forceNowFlag, false);
    }
    public static void startWithRestart(Context context) {
        start(context, true, true);
    }

    /**
     * needRestart makes the app restart after the run; forceNowFlag skips the 2000 ms delay and
     * marks the service run as forced.
     */
    public static void start(final Context context, final boolean forceNowFlag, final boolean needRestart) {
        // Nothing to synchronize before the first data load has completed
        if (!ExtendedPreferences.getBool("first_dataload_done", false)) {
            return;
        }
        Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " Try Start : " + System.currentTimeMillis() + (forceNowFlag ? " now" : ""));
        // Serializing callers keeps the counter and timer holders consistent; a forced call clears
        // the counter and asks for no delay instead of 2000 ms.
        synchronized (startSynchTimeCounter) {
            if (forceNowFlag) {
                startSynchTimeCounter[0] = 0;
            }
            GUIUtils.runWithLimitedFrequency(2000, startSynchTimeCounter, synchDelayTimerContainer, forceNowFlag ? 0 : 2000L, () ->
            {
                try {
                    // With a visible activity the synch runs in-process, otherwise through the foreground service
                    Context dbContext = DBTools.getContext().getApplicationContext();
                    Context activity = (dbContext instanceof GnomApplication)
                            ? ((GnomApplication) dbContext).getCurrentActivity() : null;
                    boolean hasActivity = activity != null;
                    // Without a visible activity, the caller's context is used to start the
                    // service.
                    activity = (activity != null ? activity : context);
                    if (hasActivity) {
                        //можно стартовать "на переднем плане"
                        Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " Starting skip service");
                        // The in-process run always passes force false, so tracking data is synced
                        // afterwards even when forceNowFlag was set.
                        SynchObject synchObject = new SynchObject(0);
                        // A separate local is needed because activity is reassigned above and the
                        // lambda can only capture an effectively final variable.
                        Context restartContext = activity;
                        synchObject.start(activity, false, needRestart ? ()-> GnomApplication.restart(restartContext) : null);
                    } else {
                        Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " Starting by Service");
                        Intent intent = new Intent(context, DataSynchService.class);
                        intent.putExtra("foreground", true);
                        intent.putExtra("restart", needRestart ? 1 : 0);
                        intent.putExtra("immediately", forceNowFlag ? 1 : 0);
                        ContextCompat.startForegroundService(context, intent);
                    }
                } catch (Exception e) {
                    Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " Starting Exception..." + e.getMessage());
                    // From Android 12 the platform can refuse a foreground service start from the
                    // background; such a start is retried through executeWithDelay after
                    // 1000*60*15 = 900000 ms, which takes the alarm path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && e instanceof ForegroundServiceStartNotAllowedException) {
                        Log.d("GNOM_SYNCH", "Starting Exception, postponed");
                        executeWithDelay(context, 1000 * 60 * 15);
                    } else {
                        ErrorServices.save(e);
                    }
                }
            });
        }
    }

    /**
     * One sync run: forceRestart 1 requests an app restart on dispose if the run left no result,
     * and result is set once processSynch returns.
     */
    private static class SynchObject {
        private int forceRestart;
        private SynchService.SynchResult result = null;

        public SynchObject(int forceRestart) {
            this.forceRestart = forceRestart;
        }

        /**
         * processSynch returns a result on every path, including failures, so the outcome is
         * always reported before the optional tracking sync.
         */
        private void doSynchWork(Context context, boolean force) {
            Log.d("GNOM_SYNCH",Thread.currentThread().getId() + "Real start synchObject");
            result = processSynch(context);
            Map<String, String> map = new HashMap<String, String>();
            map.put("r", result.getErrorText());
            map.put("d", DeviceServices.getDeviceId());
            map.put("t", DateUtils.toLongDateTimeString(System.currentTimeMillis()));
            TrackUtils.onActionSpecial(this, "DataSynchDone", map);
            // Tracking data is synced only when the run was not forced and the booking sync is not
            // still in progress.
            if (!force && (result == null || !result.isInProgress())) {
                try {
                    new TrackServices().synchWithServer();
                } catch (GGNetworkException nex) {
                    TrackUtils.onActionSpecial(this, "SynchError", nex);
                } catch (AuthenticatorException aex) {
                    // no matter
                } catch (Exception ex) {
                    ErrorServices.save(ex);
                }
            }
        }

        /**
         * Rounds repeat while each succeeds and reports more to sync. For example, an ok round
         * with more data and then an ok round without gives two rounds, logged as 0 and 1. The
         * outcome is logged unless the sync failed while still in progress. Exceptions become an
         * error result with their message.
         */
        private SynchService.SynchResult processSynch(Context context) {
            TrackUtils.onActionSpecial(null, "SyncStart", "msg", "Started");
            try {
                DateUtils.ensureInit();
                SynchService.SynchResult synchResult;
                int nChecks = 0;
                do {
                    Log.d("GNOM_SYNCH", Thread.currentThread().getId() + " !!!StartDoSynch!!! " + (nChecks++));
                    synchResult = doSynch(context);
                } while (synchResult.isOk() && synchResult.isHasMoreToSynch());
                if (synchResult.isOk() || !synchResult.isInProgress()) {
                    String logStr = "v " + GUIUtils.getApplicationVersionCode() + "/" + Build.VERSION.SDK_INT;
                    TrackUtils.onActionSpecial(
                            "DataSynch",
                            "DoneX" + (synchResult.isOk() ? "" : "Error"),
                            logStr + ", " + DeviceServices.getDeviceId() + ":" + System.currentTimeMillis(),
                            synchResult.isOk() ? "null" : synchResult.getErrorText()
                    );
                }
                return synchResult;
            } catch (AuthenticatorException aex) {
                TrackUtils.onAction(null, "FailDataSynch1", "msg", aex.getLocalizedMessage());
                return new SynchService.SynchResult().setErrorText(aex.getLocalizedMessage());
            } catch (Exception ex) {
                TrackUtils.onAction(null, "FailDataSynch2", "msg", ex.getLocalizedMessage());
                return new SynchService.SynchResult().setErrorText(ex.getLocalizedMessage());
            }
        }

        /**
         * One round of the booking sync, delegated to BookingServices.
         */
        private SynchService.SynchResult doSynch(Context context) throws Exception {
            return BookingServices.synchBookingDataWithServer(context);
        }

        /**
         * A restart happens only when one was requested and the service is destroyed before
         * processSynch stored a result.
         */
        public void dispose(Context context) {
            if (forceRestart == 1 && result == null) {
                GnomApplication.restart(context);
            }
        }


        /**
         * The work runs on a new thread and onDone is called after it. If creating or starting the
         * thread throws, onDone is still called so that the service stops.
         */
        public void start(Context context, boolean force, Action0 onDone) {
            try {
                new Thread(() -> {
                    doSynchWork(context, force);
                    if (onDone != null) {
                        onDone.call();
                    }
                }).start();
            } catch (Exception ex) {
                TrackUtils.onActionSpecial("DataSynchService", "onStartCommand", ex);
                if (onDone != null) {
                    onDone.call();
                }
            }
        }
    }
}
