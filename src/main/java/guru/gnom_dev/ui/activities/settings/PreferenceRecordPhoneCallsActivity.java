/*
 * Builds a settings screen for call recording. It holds a master checkbox, two retention-period
 * rows, a row showing the local storage path, and pickers for audio source and format. onCreate
 * loads the two retention values before fillWithContent builds the rows, so the rows show the
 * stored numbers. The checkbox greys or enables the dependent rows and saves its state. When it is
 * turned on without the needed permissions, it asks for them and reverts, and any denied
 * permission result also clears it. A Google API client for Drive is built and its connection
 * failures are handled here; each failure path unchecks useGoogleDrive when it is set.
 */
package guru.gnom_dev.ui.activities.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.AudioRecordUtils;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;

import rx.functions.Func1;

public class PreferenceRecordPhoneCallsActivity extends PreferenceBaseActivity
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Retention defaults in days; the same values 3 and 30 are the initial field values and the
     * fallbacks read in onCreate.
     */
    private static final int DEFAULT_KEEP_DAYS_ALL = 3;
    private static final int DEFAULT_KEEP_DAYS_CLIENTS = 30;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult to retry the
     * Drive connection.
     */
    private static final int REQUEST_CODE_RESOLUTION = 126;
    private GoogleApiClient _mGoogleApiClient;
    /**
     * In-memory retention counts, overwritten from settings in onCreate and updated whenever the
     * days dialog is confirmed.
     */
    private int mStoreForAllDays = 3;
    private int mStoreForClientsDays = 30;
    /**
     * Drive toggle that every connection-failure path unchecks; it is null-checked before each
     * use.
     */
    private CompoundButton useGoogleDrive;
    private CompoundButton useRecordingCheckBox;

    /**
     * Format picker stored under AUDIO_REC_FORMAT, defaulting to
     * MediaRecorder.OutputFormat.THREE_GPP.
     */
    private LinearLayout defineAudioFormat(LayoutInflater inflater) {
        return defineAudioSetting(inflater,
                getResources().getStringArray(R.array.audiorec_format_texts),
                getResources().getIntArray(R.array.audiorec_format_vals),
                "AUDIO_REC_FORMAT",
                getString(R.string.activity_pref_audio_format_text),
                MediaRecorder.OutputFormat.THREE_GPP);
    }

    /**
     * texts and values are parallel arrays; the stored int is mapped to its index to pick both the
     * subtitle and the preselected item. If the stored value matches no entry, the index stays 0,
     * so the first text is shown and checked while the preference keeps the unmatched value until
     * the user picks an item.
     */
    private LinearLayout defineAudioSetting(LayoutInflater inflater,
                                            final String[] texts,
                                            final int[] values,
                                            final String prefName,
                                            final String title,
                                            final int defaultVal) {
        int value = ExtendedPreferences.getInt(prefName, defaultVal);
        // One-element array so the click lambdas can update the selected index, since captured
        // locals must be effectively final.
        final int[] index = new int[1];
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                index[0] = i;
                break;
            }
        }
        final LinearLayout layout = addCommandButton(inflater, title, texts[index[0]]);
        final TextView subtitleView = layout.findViewById(R.id.subtitleTextView);
        layout.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceRecordPhoneCallsActivity.this);

            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            // Picking an item updates the subtitle, the remembered index and the preference
            // together; for example, choosing the second entry stores values[1] and preselects it
            // next time.
            builder.setSingleChoiceItems(texts, index[0], (dialog, which) -> {
                subtitleView.setText(texts[which]);
                index[0] = which;
                ExtendedPreferences.putInt(prefName, values[which]);
                dialog.cancel();
            });
            builder.show();

        });
        return layout;
    }

    /**
     * Source picker stored under AUDIO_REC_SOURCE, defaulting to
     * MediaRecorder.AudioSource.VOICE_CALL.
     */
    private LinearLayout defineAudioSource(LayoutInflater inflater) {
        return defineAudioSetting(inflater,
                getResources().getStringArray(R.array.audiorec_source_texts),
                getResources().getIntArray(R.array.audiorec_source_vals),
                "AUDIO_REC_SOURCE",
                getString(R.string.activity_pref_audio_source_text),
                MediaRecorder.AudioSource.VOICE_CALL);
    }

    /**
     * isClients selects which counter, title and settings key the row edits. The row shows the
     * current count, and its dialog writes a new count to both the field and SettingsServices.
     */
    private LinearLayout defineStoreForAllDays(final LayoutInflater inflater, final boolean isClients) {

        final int[] days = new int[1];
        int msgIdTitle;
        if (isClients) {
            days[0] = mStoreForClientsDays;
            msgIdTitle = R.string.store_callrecords_for_clients;
        } else {
            days[0] = mStoreForAllDays;
            msgIdTitle = R.string.store_callrecords_for_all;
        }
        String storeText = DateUtils.getDaysWithSuffix(this, days[0], false, false);


        final LinearLayout layout = addCommandButton(inflater, getString(msgIdTitle), storeText);
        final TextView subtitleView = layout.findViewById(R.id.subtitleTextView);
        layout.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceRecordPhoneCallsActivity.this);
            builder.setTitle(R.string.define_durations_days_title);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());

            final EditText text = new EditText(PreferenceRecordPhoneCallsActivity.this);
            // At most three characters, so typed values stay at 999 or below before the 730 check.
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            text.setText("" + days[0]);
            // On devices flagged by GUIUtils the field accepts plain text, so non-digit input can
            // reach the parse below.
            text.setInputType(GUIUtils.isBrokenDeviceForNumberField() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
            GUIUtils.showKeyboard(text, true);
            builder.setView(text);

            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                GUIUtils.hideKeyboard(text);
                String s = text.getText().toString();
                try {
                    // Empty or unparsable text becomes 0, and anything above 730 is also reset to
                    // 0. For example, "45" stores 45, while "800" and "abc" both store 0.
                    days[0] = TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
                } catch (Exception e) {
                    days[0] = 0;
                }
                if (days[0] > 730) {
                    days[0] = 0;
                }

                if (isClients) {
                    mStoreForClientsDays = days[0];
                    SettingsServices.setInt("pref_record_calls_clients_stored_days", mStoreForClientsDays);
                } else {
                    mStoreForAllDays = days[0];
                    SettingsServices.setInt("pref_record_calls_all_stored_days", mStoreForAllDays);
                }
                String storeText1 = DateUtils.getDaysWithSuffix(this, days[0], false, false);

                // When the formatted text comes back empty, the subtitle falls back to "0 " plus
                // the days label.
                subtitleView.setText(TextUtils.isEmpty(storeText1) ? "0 " + getString(R.string.days) : storeText1);
                dialogInterface.cancel();
            });
            // This replaces the negative button set earlier, so Cancel now hides the keyboard; the
            // dialog closes on the button click itself.
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> GUIUtils.hideKeyboard(text));
            builder.show();
        });
        return layout;
    }

    /**
     * Failure callback for tryConnectToGoogleDrive; only a false result unchecks the Drive toggle.
     * It returns null because the caller ignores the Func1 result.
     */
    private String onFailConnectGoogleDrive(Boolean result) {
        // there was error connect to Google Drive
        if (!result && useGoogleDrive != null) {
            useGoogleDrive.setChecked(false);
        }
        return null;
    }

    /**
     * Greys the title and blocks clicks; the subtitle colour is left as it is.
     */
    private void setLayoutEnabled(LinearLayout layout, boolean enabled) {
        TextView titleView = layout.findViewById(R.id.titleTextView);
        titleView.setTextColor(ContextCompat.getColor(this, enabled ? R.color.default_text_color : R.color.dgray_dark));
        layout.setEnabled(enabled);
    }

    /**
     * Rows are created first, then the checkbox listener is attached, then the initial enabled
     * state is applied from the stored recording flag. Because the listener exists before the
     * payment check, forcing a checked box off there also runs the listener and persists the off
     * state.
     */
    @Override
    protected void fillWithContent() {
        super.fillWithContent();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        useRecordingCheckBox = addCheckBox(inflater, getString(R.string.turn_on_record_calls),
                "",
                PhoneUtils.useRecordCalls(), false);

        LinearLayout layoutStoreAll = defineStoreForAllDays(inflater, false);
        LinearLayout layoutStoreClient = defineStoreForAllDays(inflater, true);

        String pathToAudioFiles = ExportUtils.getPathToAudioRecords(this);
        final LinearLayout layoutLocalFiles = addCommandButton(inflater,
                getString(R.string.audiofiles_will_be_stored_locally) + ": " + pathToAudioFiles);

        final LinearLayout layoutAudioSource = defineAudioSource(inflater);

        final LinearLayout layoutAudioFormat = defineAudioFormat(inflater);

        useRecordingCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setLayoutEnabled(layoutStoreAll, isChecked);
            setLayoutEnabled(layoutStoreClient, isChecked);
            setLayoutEnabled(layoutLocalFiles, isChecked);
            setLayoutEnabled(layoutAudioSource, isChecked);
            setLayoutEnabled(layoutAudioFormat, isChecked);

            // Turning recording on without permissions requests them and reverts the box. The
            // revert re-enters this listener with false, which greys the rows, stores false and
            // hides the navigation item, so nothing is saved as on until permission exists.
            if (isChecked && !AccountUtils.hasCallRecordPermissions(this)) {
                ensureHavePermission(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_PHONE_STATE},
                        R.string.extra_permission_required7, 0, null, null);

                useRecordingCheckBox.setChecked(false);
                return;
            }

            PhoneUtils.setUseCallRecord(isChecked);
            // Navigation item 7 is visible only while recording is on.
            NavigationMenuItemSetting.setNavItemHidden(7, !isChecked);
        });

        boolean recordingOn = useRecordingCheckBox.isChecked();
        setLayoutEnabled(layoutStoreAll, recordingOn);
        setLayoutEnabled(layoutStoreClient, recordingOn);
        setLayoutEnabled(layoutLocalFiles, recordingOn);
        setLayoutEnabled(layoutAudioSource, recordingOn);
        setLayoutEnabled(layoutAudioFormat, recordingOn);

        // When recording is not allowed by PaymentLogic, the checkbox is forced off and locked.
        // CompoundButton notifies its listener only on a real state change, so an unchecked box
        // triggers no listener here.
        if (!PaymentLogic.canUseCallRecording(this)) {
            useRecordingCheckBox.setChecked(false);
            useRecordingCheckBox.setEnabled(false);
        } else
            useRecordingCheckBox.setChecked(useRecordingCheckBox.isChecked());

    }

    /**
     * Only the resolution request is handled: success retries the Drive connection, and any other
     * result unchecks the Drive toggle.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == RESULT_OK) {
                    tryConnectToGoogleDrive(_mGoogleApiClient, this::onFailConnectGoogleDrive);
                } else {
                    // there was error connect to Google Drive
                    if (useGoogleDrive != null)
                        useGoogleDrive.setChecked(false);
                }
                break;
        }
    }

    /**
     * If startResolutionForResult throws, the toggle is left unchanged.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

        // A resolvable failure is handed to the user for resolution; otherwise
        // an error dialog is displayed.
        if (result != null && result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                // Unable to resume drive request
            }
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
            // there was error connect to Google Drive
            if (useGoogleDrive != null)
                useGoogleDrive.setChecked(false);
        }

    }

    /**
     * The retention values must be loaded before fillWithContent reads them. The Drive client is
     * built and its failure listener registered but not connected here; connecting happens only in
     * tryConnectToGoogleDrive. The storage and audio permissions are requested after the screen is
     * built.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.prefs_record_calls_title);
        mStoreForAllDays = SettingsServices.getInt("pref_record_calls_all_stored_days", 3);
        mStoreForClientsDays = SettingsServices.getInt("pref_record_calls_clients_stored_days", 30);
        _mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();

        _mGoogleApiClient.registerConnectionFailedListener(this);

        fillWithContent();

        ensureHavePermission(new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                R.string.extra_permission_required7, 0, null, null);
    }

    /**
     * Disconnects and unregisters this activity before dropping the client reference, so no
     * connection callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (_mGoogleApiClient != null) {
            _mGoogleApiClient.disconnect();
            _mGoogleApiClient.unregisterConnectionFailedListener(this);
            _mGoogleApiClient = null;
        }
        if (useGoogleDrive != null)
            useGoogleDrive = null;


        super.onDestroy();
    }

    /**
     * Applies to every permission request from this activity, including the one in onCreate. Any
     * denied entry unchecks recording, which through the listener persists the off state. An empty
     * result array changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                useRecordingCheckBox.setChecked(false);
            }
        }
    }

    /**
     * connect() returns before the connection is made, and the query is issued right away. The
     * callback calls onFail(false) only on a failed status and only releases the results on success.
     */
    public static void tryConnectToGoogleDrive(GoogleApiClient _mGoogleApiClient, final Func1<Boolean, String> onFail) {
        _mGoogleApiClient.connect();
        // The query serves only as a connectivity probe: just its status is read, and on success
        // the metadata buffer is released without being used.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .build();
        Drive.DriveApi.query(_mGoogleApiClient, query)
                .setResultCallback(metadataBufferResult -> {
                    if (!metadataBufferResult.getStatus().isSuccess()) {
                        if (onFail != null)
                            onFail.call(false);
                    } else {
                        metadataBufferResult.getMetadataBuffer().release();
                    }
                });

    }
}
