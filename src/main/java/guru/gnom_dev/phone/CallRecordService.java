package guru.gnom_dev.phone;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.AudioRecordEntity;
import guru.gnom_dev.misc.AudioRecordUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records the current call to a file while the phone is off-hook. When the call ends it gives the
 * file a name that carries the call length, or deletes it, and then prunes old recordings. It is
 * driven by start commands and by phone-state keys written to shared preferences.
 */
public class CallRecordService extends Service {
    private String phoneNumber;
    private long callStartTime;
    private boolean isIncomeCall;
    private MediaRecorder mRecorder;
    private DocumentFile file;
    /**
     * After start, preference writes drive the service. A write to the state key re-runs state
     * handling with the current and previous phone states. A write to the stop key ends the
     * recording and keeps the file.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            (SharedPreferences sharedPreferences, String key) -> {
                if ( TextUtils.equals("utils_TelephonyManager_state_int", key)) {processStartCommand(PhoneCallService.getPhoneState(), PhoneCallService.getPhonePrevState());}
                if (TextUtils.equals("utils_TelephonyManager_state_stop", key)) {stopService(true);};
            };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            ExtendedPreferences.registerOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        } catch (Exception ex) {ErrorServices.save(ex);        }
    }

    @Override
    public void onDestroy() {
        // Unregister first so a late preference write cannot start a recording on a service being
        // destroyed. Passing false skips the rename-or-delete step, so an unfinished file keeps
        // its original name.
        ExtendedPreferences.unregisterOnSharedPreferenceChangeListener(this, onSharedPreferenceChangeListener);
        onSharedPreferenceChangeListener = null;
        stopService(false);
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = super.onStartCommand(intent, flags, startId);
        // A null intent comes from the system restarting a sticky service, with no call behind it,
        // so stop at once.
        if (intent == null) {
            stopMeNow();
            return res;
        }

        // Foreground is the default; only an explicit false "foreground" extra skips it. Below
        // Android N no foreground start is made.
        boolean isForeground = intent != null && intent.getBooleanExtra("foreground", true);
        if (isForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {startMyOwnForeground();}
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {startForeground(5, new Notification());}
        }
        phoneNumber = ExtendedPreferences.get("utils_TelephonyManager_last_call_number", null);
        int phState = PhoneCallService.getPhoneState();
        int phStatePrev = PhoneCallService.getPhonePrevState();
        // Act only on a real state change, so a repeated start in the same state does not restart
        // the recording.
        if (phState != phStatePrev) {
            processStartCommand(phState, phStatePrev);
        }
        return res;
    }



    /**
     * Missing numbers and numbers under six characters are never recorded, e.g. "12345" is
     * skipped.
     */
    private boolean canStartRecording(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 6;
    }

    /**
     * A recorder left from an earlier start is stopped and its file deleted first. Only when the
     * configured source is the voice-call source does a failure retry with the microphone.
     */
    private void doRecording(String phoneNumber, long date, boolean incoming) {
        TrackUtils.onActionSpecial(this, "startRec");
        if (mRecorder != null) {stopAndEraseFile();}
        int audioSourceVoiceCall = MediaRecorder.AudioSource.VOICE_CALL;
        int audioSource = ExtendedPreferences.getInt("AUDIO_REC_SOURCE", audioSourceVoiceCall);
        try {
            doRecording(phoneNumber, date, incoming, audioSource);
            TrackUtils.onActionSpecial(this, "StartOk");
        } catch (Exception e) {
            stopAndEraseFile();
            // voice call source failed, fall back to the microphone
            if (audioSource == audioSourceVoiceCall) {
                try {
                    doRecording(phoneNumber, date, incoming, MediaRecorder.AudioSource.MIC);
                    TrackUtils.onActionSpecial(this, "StartOkMic");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    TrackUtils.onActionSpecial(this, "StartMicException", e2);
                    stopAndEraseFile();
                }
            }
        }
    }

    /**
     * MediaRecorder needs this order: source, format, encoder, output file, prepare, start. Any
     * other order throws IllegalStateException.
     */
    private void doRecording(String phoneNumber, long date, boolean incoming, int audioSource) throws IOException {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(ExtendedPreferences.getInt("AUDIO_REC_FORMAT", MediaRecorder.OutputFormat.THREE_GPP));
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        String filePath = AudioRecordUtils.getAbsoluteFileName(this, phoneNumber, date, incoming, -1L);
        File created = new File(filePath);
        // Parent folders are created so that opening the file does not fail on first use.
        created.getParentFile().mkdirs();
        file = DocumentFile.fromFile(created);
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(file.getUri(), "w");
        try {
            mRecorder.setOutputFile(parcelFileDescriptor.getFileDescriptor());
            mRecorder.prepare();
            mRecorder.start();
        } finally {
            parcelFileDescriptor.close();
        }
        TrackUtils.onActionSpecial(this, "Recording", "file", created.getAbsolutePath());
    }

    private void processOldAudioRecords() {
        // Days become milliseconds; the long literal keeps the product from overflowing int.
        // Example: 7 days gives 604,800,000 ms.
        long storedTimeAll = SettingsServices.getInt("pref_record_calls_all_stored_days", 7) * 86400000L;
        long storedTimeClient = SettingsServices.getInt("pref_record_calls_clients_stored_days", 30) * 86400000L;
        File path = new File(ExportUtils.getPathToAudioRecords(this));
        long now = System.currentTimeMillis();
        File[] files = path.listFiles((dir, name) -> AudioRecordUtils.extFilter(name));
        if (files == null) return;
        for (File file1 : files) {
            AudioRecordEntity data = AudioRecordUtils.ParseFileName(file1);
            if (data == null) continue;
            long diffTime = now - data.getDate();
            // A file past either limit is checked against the client list. A client's number uses
            // the client limit, any other number the general limit. With the defaults, a
            // 10-day-old recording is kept for a client and deleted otherwise.
            if (diffTime > storedTimeClient || diffTime > storedTimeAll) {
                if (ClientsDA.getInstance().getClientByPhone(PhoneUtils.correctPhoneNumber(data.getPhone())) != null) {
                    //client
                    if (diffTime > storedTimeClient) {
                        file1.delete();
                    }
                } else {
                    if (diffTime > storedTimeAll) {
                        file1.delete();
                    }
                }
            }
        }

    }

    /**
     * Synchronized because both the preference listener and onStartCommand call it. Off-hook
     * starts recording, idle stops and keeps the file, and any other state does nothing.
     */
    private synchronized void processStartCommand(int state, int prevState) {
        TrackUtils.onActionSpecial(this, "ProcessStart");
        try {
            isIncomeCall = ExtendedPreferences.getBool("utils_TelephonyManager_last_call_number_incoming", false);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (canStartRecording(phoneNumber)) {
                    callStartTime = System.currentTimeMillis();
                    doRecording(phoneNumber, callStartTime, isIncomeCall);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                stopService(true);
            }
        } catch (Exception ex) {TrackUtils.onAction(this, "StartCallRecordServiceError", "msg", ex.getLocalizedMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        NotificationChannel chan = new NotificationChannel("guru.gnom_dev.record", "GnomGuru Record Service", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification = new NotificationCompat.Builder(this, "guru.gnom_dev.record")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Recording process is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Same notification id 5 as the pre-O path in onStartCommand.
        startForeground(5, notification);
    }

    private void stopAndEraseFile() {
        try {
            stopAndReleaseRecorder();
        } catch (Exception ignored) {
        } finally {
            if (file != null && file.exists()) {
                try {
                    file.delete();
                    file = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void stopAndReleaseRecorder() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.reset();
            } catch (Exception ignored) {
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    private void stopMeNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Only with save set, a known start time and a file longer than 5 s is the call length put
     * into the name. Example: after 12,345 ms, "_in" becomes "_in_12345". Shorter files are
     * deleted. Old-record pruning and the field reset run on every stop, so the next call starts
     * from empty state.
     */
    private void stopService(boolean save) {
        stopAndReleaseRecorder();
        if (file != null && callStartTime != 0 && save) {
            long duration = System.currentTimeMillis() - callStartTime;
            try {
                if (file.exists() && duration > 5000L && save) {
                    String newFileName = file.getName().replace("_in", "_in_" + duration);
                    newFileName = newFileName.replace("_out", "_out_" + duration);
                    file.renameTo(newFileName);
                } else {
                    file.delete();
                }
            } catch (Exception ignored) {
            }
            file = null;
        }
        processOldAudioRecords();
        stopMeNow();
        isIncomeCall = false;
        phoneNumber = null;
        file = null;
        callStartTime = 0;
    }
}
