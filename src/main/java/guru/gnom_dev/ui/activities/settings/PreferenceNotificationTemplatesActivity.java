/*
 * Edits the SMS templates sent for bookings, together with the option to address clients by name,
 * and checks them against what the user's plan allows. fillWithContent builds the rows; each
 * template EditText carries a String array tag whose slot 0 is the text shown at build time, slot
 * 1 the settings key and slot 2 the value saveTemplate writes. The name checkbox and the restore
 * command both lead to restoreDefaultTemplates, which refills the editors with the defaults
 * matching the checkbox. validateData rejects templates containing restricted substrings, and
 * saveData writes every template and restarts booking notifications when the reminder or
 * completion template changed.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.List;

public class PreferenceNotificationTemplatesActivity extends PreferenceBaseActivity {
    /**
     * ExtendedPreferences key holding "1" or "0" for the name option; saveData writes it only when
     * it differs, treating a missing value as "1".
     */
    public static final String PREFERENCE_USE_NAME_IN_MSG = "__preference_use_name_in_msg";
    final String LOG_TAG = "myLogs";
    /**
     * Fixed when the activity object is constructed, so the plan check is not repeated while the
     * screen stays open.
     */
    boolean isBasicOnly;
    private EditText commonAppealEditText;
    private EditText newBookingEditText;
    private EditText updateBookingEditText;
    private EditText deleteBookingEditText;
    private EditText remindBookingEditText;
    private EditText inviteBookingEditText;
    private EditText completeBookingEditText;
    private CompoundButton useNameInMessagesCheckBox;
    /**
     * Created only when isBasicOnly is false, so it may remain null; onDestroy checks for that.
     */
    private LinearLayout restoreButton;

    public PreferenceNotificationTemplatesActivity() {
        isBasicOnly = !PaymentLogic.canUseMessagesExt(null);
    }

    /**
     * Returns false and marks editText when its text contains forbiddenSubString. The error string
     * is formatted with that substring, so it must hold one format placeholder; without extended
     * messages the header is dropped and the tariff hint appended. The listener's negative
     * callback opens this templates screen. The background is set to the error colour on failure
     * and to white otherwise, so a later passing check clears an earlier mark.
     */
    public static boolean checkEditor(Context context, String forbiddenSubString, TextView editText) {
        boolean result = true;
        String editorValue = editText.getText().toString();
        if (editorValue.contains(forbiddenSubString)) {
            result = false;
            String messageHeader = context.getString(R.string.setup_title);
            String message = context.getString(R.string.template_contains_name_error);
            if (!PaymentLogic.canUseMessagesExt(null)){
                messageHeader=null;
                message = message + context.getString(R.string.template_contains_name_error_need_change_tariff);
            }
            new UserDialog().show(context, UserDialog.GNOM_EXPRESSION_HI, new String[]{messageHeader, null, context.getString(R.string.ok)}, String.format(message, forbiddenSubString), new DialogListener() {
                @Override
                public void onNegativeClick(Object contentReceived) {
                    //выполняем переход на окно настроек
                    Intent intent = new Intent(context, PreferenceNotificationTemplatesActivity.class);
                    context.startActivity(intent);
                }
            }, true);

            editText.setBackgroundColor(context.getResources().getColor(R.color.error_item_background));
        } else {
            editText.setBackgroundColor(context.getResources().getColor(R.color.background_white));
        }

        return result;
    }

    /**
     * Never fails: it only resets the editor to the white background and returns true, so the
     * final loop in validateData can clear marks but never reject.
     */
    private static boolean checkEditorForFields(Context context, TextView editText) {
        String editorValue = editText.getText().toString();

        //в любом случае - проверка пройдена
        editText.setBackgroundColor(ContextCompat.getColor(context, R.color.background_white));
        return true;
    }



    /**
     * Changes only what the editors show and the visibility of the appeal row; nothing is written
     * to settings here, and the common appeal text is left as it is. The checkbox is read at call
     * time, so when called from its listener it sees the new state.
     */
    final void restoreDefaultTemplates() {
        boolean useNameInMessages = useNameInMessagesCheckBox.isChecked();

        // The appeal editor is shown only when names are used; hiding its parent hides the whole
        // row.
        View commonAppealView = (View) commonAppealEditText.getParent();
        commonAppealView.setVisibility(useNameInMessages?View.VISIBLE:View.GONE);


        newBookingEditText.setText(getString(useNameInMessages ? R.string.prefs_sendSMS_notification_new_booking_text_n : R.string.prefs_sendSMS_notification_new_booking_text));
        updateBookingEditText.setText(getString(useNameInMessages ? R.string.prefs_sendSMS_notification_update_booking_text_n : R.string.prefs_sendSMS_notification_update_booking_text));
        deleteBookingEditText.setText(getString(useNameInMessages ? R.string.prefs_sendSMS_notification_delete_booking_text_n : R.string.prefs_sendSMS_notification_delete_booking_text));
        remindBookingEditText.setText(getString(useNameInMessages ? R.string.prefs_sendSMS_notification_recall_text_n : R.string.prefs_sendSMS_notification_recall_text));
        inviteBookingEditText.setText(getString(useNameInMessages ? R.string.prefs_sendSMS_notification_invite_text_n : R.string.prefs_sendSMS_notification_invite_text));
        completeBookingEditText.setText(getString(useNameInMessages ? R.string.prefs_sendSMS_notification_complete_text_n : R.string.prefs_sendSMS_notification_complete_text));
    }

    /**
     * Writes slot 2 under the key in slot 1 in every case, then reports whether slot 2 differs
     * from the text captured when the screen was built; TextUtils.equals treats two nulls as
     * equal.
     */
    private boolean saveTemplate(EditText editText) {
        String[] info = (String[]) editText.getTag();

        //сохраняем шаблон и возвращаем, изменился ли он
        SettingsServices.set(info[1], info[2]);
        return !TextUtils.equals(info[0], info[2]);
    }

    /**
     * Lists the tags that can be used in templates in a one-button dialog with no listener.
     */
    public static void showAvailableTags(Context context) {
        //выводим простой диалог, показывающий теги
        String tags = context.getString(R.string.available_msg_tags);

        new UserDialog().show(context, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, context.getString(R.string.ok)}, tags,null, false);
    }

    /**
     * Runs the substring checks in order and stops at the first failure, so at most one dialog
     * appears per call. The name text is rejected when names are off or the plan is basic; the
     * date-end and time-end texts are rejected only on the basic plan. Example: names on with the
     * full plan checks no substring and returns true; names off with the full plan checks only the
     * name text. Null editors are skipped.
     */
    public static boolean validateData(Context context,boolean useNameInMessages, boolean isBasicOnly, TextView[] editTexts) {
        if ((!useNameInMessages || isBasicOnly) && !(checkRightsForField(context, context.getString(R.string.prefs_sendSMS_name_text), editTexts))) {
            return false;
        }

        if (isBasicOnly) {
            if (!(checkRightsForField(context, context.getString(R.string.prefs_sendSMS_date_end_text), editTexts))) {
                return false;
            }

            if (!(checkRightsForField(context, context.getString(R.string.prefs_sendSMS_time_end_text), editTexts))) {
                return false;
            }
        }

        for (TextView editText : editTexts) {
            if (editText == null) {
                continue;
            }

            if (!checkEditorForFields(context, editText)) {
                return false;
            }
        }

        return true;
    }

    /**
     * For one substring, editors are checked in array order and the method returns at the first
     * one containing it; editors after that one keep their previous background.
     */
    private static boolean checkRightsForField(Context context, String substringToCheck, TextView[] editTexts) {
        for (TextView editText : editTexts) {
            if (editText == null) {
                continue;
            }

            if (!checkEditor(context, substringToCheck, editText)) {
                return false;
            }
        }
        return true;
    }


    //<editor-fold desc="Activity lifecycle">
    @Override
    protected void fillWithContent() {
        super.fillWithContent();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // On the basic plan a purchase command takes the place of the restore command; it starts
        // the payment workflow and closes this screen.
        if (isBasicOnly){
            LinearLayout buyPaymentCommand=addCommandButton(inflater,getString(R.string.buy_subscription_for_appeals));
            buyPaymentCommand.setOnClickListener((view)->{
                TrackUtils.onAction(this, "GotoPaymentFromNoRecover");
                PaymentLogic.startPaymentWorkflow(this, "ALLM");
                this.finish();
            });

            TextView buyPaymentTextView= buyPaymentCommand.findViewById(R.id.titleTextView);
            buyPaymentTextView.setTextColor(ContextCompat.getColor(this,R.color.error_text));
            buyPaymentTextView.setGravity(Gravity.CENTER);
        }

        // The restore-defaults command exists only when extended messages are available.
        if (!isBasicOnly){
            restoreButton=addCommandButton(inflater,getString(R.string.restore_default_sms_templates));
            restoreButton.setOnClickListener((view)->{
                restoreDefaultTemplates();
            });
        }

        useNameInMessagesCheckBox = addCheckBox(inflater, getString(R.string.prefs_use_name_in_msg), "prefs_use_name_in_msg", true);
        // Slot 2 of the checkbox tag is updated at once, before the question is answered; only the
        // positive answer refills the templates, so declining keeps the current texts and the
        // appeal row's visibility.
        useNameInMessagesCheckBox.setOnCheckedChangeListener((checkBox,isChecked)-> {
                String[] tag= (String[])checkBox.getTag();
                tag[2]=checkBox.isChecked()?"true":"false";


                String nameText = getString(R.string.prefs_sendSMS_name_text);

                // The question text differs for switching the option on or off and is formatted
                // with the name substring.
                new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_ASK, new String[]{getString(R.string.no), null, getString(R.string.yes)},
                        String.format(getString((isChecked?R.string.restore_default_sms_templates_question_with:R.string.restore_default_sms_templates_question_without)), nameText), new DialogListener() {
                            @Override
                            public void onPositiveClick(Object contentReceived) {
                                restoreDefaultTemplates();
                            }
                        }, true);
        });
        // Read once before the editors are built, so their initial texts use the "_n" variants
        // when names are on.
        boolean useNameInMessages = useNameInMessagesCheckBox.isChecked();

        commonAppealEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_common_appeal), "", "common_appeal", getString(R.string.prefs_sendSMS_notification_common_appeal_text), "0");
        String tmpTag[]=(String[])commonAppealEditText.getTag();
        // Slot 0 is overwritten with the text the editor shows right after creation, giving
        // saveTemplate its baseline for detecting a change; each editor below repeats this step.
        tmpTag[0]=commonAppealEditText.getText().toString();
        View commonAppealView = (View) commonAppealEditText.getParent();
        // The row starts hidden when names are off, matching what restoreDefaultTemplates does.
        commonAppealView.setVisibility(useNameInMessages?View.VISIBLE:View.GONE);

        newBookingEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_new_booking), getString(useNameInMessages ? R.string.prefs_sendSMS_notification_new_booking_text_n : R.string.prefs_sendSMS_notification_new_booking_text), "prefs_sendSMS_notification_new_booking_text", getString(!useNameInMessages ? R.string.prefs_sendSMS_notification_new_booking_text : R.string.prefs_sendSMS_notification_new_booking_text_n), "1");
         tmpTag=(String[])newBookingEditText.getTag();
        tmpTag[0]=newBookingEditText.getText().toString();


        updateBookingEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_update_booking), getString(useNameInMessages ? R.string.prefs_sendSMS_notification_update_booking_text_n : R.string.prefs_sendSMS_notification_update_booking_text), "prefs_sendSMS_notification_update_booking_text", getString(!useNameInMessages ? R.string.prefs_sendSMS_notification_update_booking_text : R.string.prefs_sendSMS_notification_update_booking_text_n), "1");
        tmpTag=(String[])updateBookingEditText.getTag();
        tmpTag[0]=updateBookingEditText.getText().toString();

        deleteBookingEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_delete_booking), getString(useNameInMessages ? R.string.prefs_sendSMS_notification_delete_booking_text_n : R.string.prefs_sendSMS_notification_delete_booking_text), "prefs_sendSMS_notification_delete_booking_text", getString(!useNameInMessages ? R.string.prefs_sendSMS_notification_delete_booking_text : R.string.prefs_sendSMS_notification_delete_booking_text_n), "1");
        tmpTag=(String[])deleteBookingEditText.getTag();
        tmpTag[0]=deleteBookingEditText.getText().toString();


        remindBookingEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_recall), getString(useNameInMessages ? R.string.prefs_sendSMS_notification_recall_text_n : R.string.prefs_sendSMS_notification_recall_text), "prefs_sendSMS_notification_recall_booking_text", getString(!useNameInMessages ? R.string.prefs_sendSMS_notification_recall_text : R.string.prefs_sendSMS_notification_recall_text_n), "1");
        tmpTag=(String[])remindBookingEditText.getTag();
        tmpTag[0]=remindBookingEditText.getText().toString();


        inviteBookingEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_invite), getString(useNameInMessages ? R.string.prefs_sendSMS_notification_invite_text_n : R.string.prefs_sendSMS_notification_invite_text), "prefs_sendSMS_notification_invite_booking_text", getString(!useNameInMessages ? R.string.prefs_sendSMS_notification_invite_text : R.string.prefs_sendSMS_notification_invite_text_n), "1");
        tmpTag=(String[])inviteBookingEditText.getTag();
        tmpTag[0]=inviteBookingEditText.getText().toString();


        completeBookingEditText = addEditText(inflater, getString(R.string.prefs_sendSMS_notification_complete), getString(useNameInMessages ? R.string.prefs_sendSMS_notification_complete_text_n : R.string.prefs_sendSMS_notification_complete_text), "prefs_sendSMS_notification_complete_text", getString(!useNameInMessages ? R.string.prefs_sendSMS_notification_complete_text : R.string.prefs_sendSMS_notification_complete_text_n), "1");
        tmpTag=(String[])completeBookingEditText.getTag();
        tmpTag[0]=completeBookingEditText.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_settings_sms_templates_text);

        // Must run before the focus request and the reset below, since both use the editors it
        // creates.
        fillWithContent();

        newBookingEditText.requestFocus();

        // After a restart caused by a language change the flag is 1, and the editors are refilled
        // with the defaults read through getString for the current language.
        if (ExtendedPreferences.getInt("IS_RESTARTED_BY_CHANGE_LANGUAGE",0)==1){
            //принудительно сбрасываем на дефолтные шаблоны
            restoreDefaultTemplates();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_question, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        if (useNameInMessagesCheckBox!=null){
            useNameInMessagesCheckBox.setOnCheckedChangeListener(null);
            useNameInMessagesCheckBox=null;
        }

        if (restoreButton!=null){
            restoreButton.setOnClickListener(null);
            restoreButton=null;
        }

        // Clears the language-change flag so later openings of this screen keep the user's
        // templates instead of restoring defaults again.
        if (ExtendedPreferences.getInt("IS_RESTARTED_BY_CHANGE_LANGUAGE",0)==1){
            ExtendedPreferences.putInt("IS_RESTARTED_BY_CHANGE_LANGUAGE",0);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // On the basic plan, leaving through the home button is refused (false is returned
                // and super is not called) while any template contains a restricted substring;
                // with extended messages the click goes straight to the base class.
                if (isBasicOnly && !validateData()) {
                    return false;
                }

                break;
            }
            case R.id.action_question:{
                // The question item from activity_question shows the available tags.
                showAvailableTags(this);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void saveData() {
        // Every template is written, the common appeal included, but only changes to the reminder
        // and completion templates are collected, as old and new texts at matching indexes in the
        // two lists. Example: only the completion text changed gives one entry in each list;
        // nothing changed gives two empty lists, which are still passed to restartForAllBookings.
        saveTemplate(commonAppealEditText);
        saveTemplate(newBookingEditText);
        saveTemplate(updateBookingEditText);
        saveTemplate(deleteBookingEditText);
        saveTemplate(inviteBookingEditText);
        boolean timeChanged = saveTemplate(remindBookingEditText);

        List<String> tmpOldTemplates = new ArrayList<>();
        List<String> tmpNewTemplates = new ArrayList<>();

        if (timeChanged) {
            String[] info = (String[]) remindBookingEditText.getTag();
            tmpOldTemplates.add(info[0]);
            tmpNewTemplates.add(info[2]);
        }

        timeChanged = saveTemplate(completeBookingEditText);
        if (timeChanged) {
            String[] info = (String[]) completeBookingEditText.getTag();
            tmpOldTemplates.add(info[0]);
            tmpNewTemplates.add(info[2]);
        }

        NotificationServices.restartForAllBookings(tmpOldTemplates, tmpNewTemplates);


        GUIUtils.hideKeyboard(newBookingEditText);

        // The checkbox state is stored twice: as a boolean setting here and as "1" or "0" under
        // PREFERENCE_USE_NAME_IN_MSG below.
        SettingsServices.setBool("prefs_use_name_in_msg", useNameInMessagesCheckBox.isChecked());

        String useNameInSmsOld= ExtendedPreferences.get(PREFERENCE_USE_NAME_IN_MSG,"1");
        String useNameInSmsNew=useNameInMessagesCheckBox.isChecked()?"1":"0";

        //сохраняем только при изменении установки
        if (!useNameInSmsNew.equals(useNameInSmsOld)){
            ExtendedPreferences.put(PREFERENCE_USE_NAME_IN_MSG,useNameInSmsNew);

        }
    }

    @Override
    public boolean validateData() {
        // Checks the six booking templates only; the common appeal editor takes no part in
        // validation.
        return validateData(this,useNameInMessagesCheckBox.isChecked(),isBasicOnly,new EditText[]{newBookingEditText, updateBookingEditText, deleteBookingEditText, remindBookingEditText, inviteBookingEditText, completeBookingEditText});
    }
    //</editor-fold>
}
