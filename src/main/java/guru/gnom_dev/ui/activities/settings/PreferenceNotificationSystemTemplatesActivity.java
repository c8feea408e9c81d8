/*
 * Runs the settings screen for the message templates sent on booking events, plus the call-failed
 * text and the common appeal. fillWithContent builds an optional payment prompt and the "use name
 * in message" checkbox with SettingsBuilder, adds dividers, and then appends one editor per
 * template, each with a default from resources chosen by that flag. Changing the checkbox offers
 * to reset the defaults, and the restore menu item resets them directly; nothing is stored until
 * Save. On Save, the static validate checks the texts against placeholders the current plan
 * forbids. Each editor is then saved, and the old and new texts of changed reminder, after-visit
 * and new-client templates go to NotificationServices.
 */
package guru.gnom_dev.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.NotificationServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.preferenceControls.PreferenceEditMessageText;
import guru.gnom_dev.ui.activities.settings.preferenceControls.PreferenceEditText;

import java.util.ArrayList;
import java.util.List;

public class PreferenceNotificationSystemTemplatesActivity extends PreferenceBaseActivity {

    final String LOG_TAG = "myLogs";
    private LayoutInflater inflater;
    @BindView(R.id.saveButton)
    public View saveButton;
    private PreferenceEditText commonAppealPref;
    private PreferenceEditMessageText newBookingEditText;
    private PreferenceEditMessageText updateBookingEditText;
    private PreferenceEditMessageText deleteBookingEditText;
    private PreferenceEditMessageText remindBookingEditText;
    private PreferenceEditMessageText inviteBookingEditText;
    private PreferenceEditMessageText afterVisitBookingEditText;
    private PreferenceEditMessageText newClientBookingEditText;
    private PreferenceEditText onCallFailedEditText;

    /**
     * This is a field initializer, so the plan check runs once when the instance is created and
     * holds for the whole lifetime of this screen.
     */
    boolean isBasicOnly = !PaymentLogic.canUseMessagesExt(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_system_sms_templates_text);
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.theParentLayout);
    }

    @Override
    protected void fillWithContent() {
        super.fillWithContent();

        // The inflater must be set before defineUseAppeal, defineGotoPay and defineEditFields run,
        // because they all inflate through it.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SettingsBuilder builder = new SettingsBuilder(this);

        // When the plan does not allow the schedule, a group holding only the payment button is
        // placed before the other settings.
        if (!PaymentLogic.canUseSchedule(this)) {
            builder.addGroup(new SettingsGroupBase(null, defineGotoPay()));
        }

        // This group has an empty title and holds the single appeal checkbox.
        SettingsGroup sgCall = new SettingsGroup("");
        builder.addGroup(sgCall.add(defineUseAppeal()));

        //build a settings layout:
        builder.setContainer(mainLayout).build();

        ShapeDrawable dividerDrawable = new ShapeDrawable();

        // SRC_IN keeps the drawable's shape and replaces its colour with the theme separator
        // colour; the divider's height comes from a dimension resource.
        dividerDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.separator)), PorterDuff.Mode.SRC_IN));
        dividerDrawable.setIntrinsicHeight(getResources().getDimensionPixelSize(R.dimen.calendar_separator_height));
        mainLayout.setDividerDrawable(dividerDrawable);
        mainLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        defineEditFields();

        saveButton.setVisibility(View.VISIBLE);


    }

    /**
     * Every default text is picked by the stored appeal flag (default true); the "_n" resource
     * variant is used when the flag is on.
     */
    private void defineEditFields() {
        boolean isUseAppeal = SettingsServices.getBool("prefs_use_name_in_msg", true);

        commonAppealPref = new PreferenceEditText(getString(R.string.prefs_sendSMS_notification_common_appeal), "common_appeal", getString(R.string.prefs_sendSMS_notification_common_appeal_text));

        addPreference(inflater, commonAppealPref);

        // The common appeal is only relevant when the name is used, so the field is hidden
        // otherwise.
        commonAppealPref.setVisibility(isUseAppeal ? View.VISIBLE : View.GONE);

        newBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_new_booking), "prefs_sendSMS_notification_new_booking_text", getString(isUseAppeal ? R.string.prefs_sendSMS_notification_new_booking_text_n : R.string.prefs_sendSMS_notification_new_booking_text));
        addPreference(inflater, newBookingEditText);

        updateBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_update_booking), "prefs_sendSMS_notification_update_booking_text", getString(isUseAppeal ? R.string.prefs_sendSMS_notification_update_booking_text_n : R.string.prefs_sendSMS_notification_update_booking_text));
        addPreference(inflater, updateBookingEditText);

        deleteBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_delete_booking), "prefs_sendSMS_notification_delete_booking_text", getString(isUseAppeal ? R.string.prefs_sendSMS_notification_delete_booking_text_n : R.string.prefs_sendSMS_notification_delete_booking_text));
        addPreference(inflater, deleteBookingEditText);

        remindBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_recall), "prefs_sendSMS_notification_recall_booking_text", getString(isUseAppeal ? R.string.prefs_sendSMS_notification_recall_text_n : R.string.prefs_sendSMS_notification_recall_text));
        addPreference(inflater, remindBookingEditText);

        inviteBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_invite), "prefs_sendSMS_notification_invite_booking_text", getString(isUseAppeal ? R.string.prefs_sendSMS_notification_invite_text_n : R.string.prefs_sendSMS_notification_invite_text));
        addPreference(inflater, inviteBookingEditText);

        afterVisitBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_after_visit), "prefs_sendSMS_notification_complete_text", getString(isUseAppeal ? R.string.prefs_sendSMS_notification_after_visit_text_n : R.string.prefs_sendSMS_notification_after_visit_text));
        addPreference(inflater, afterVisitBookingEditText);

        // Unlike the others, the new-client template defaults to an empty string.
        newClientBookingEditText = new PreferenceEditMessageText(getString(R.string.prefs_sendSMS_notification_for_new_client), "prefs_sendSMS_notification_new_client_text", "");
        addPreference(inflater, newClientBookingEditText);

        String failTemplate = getString(R.string.prefs_sendSMS_notification_call_failed_text);
        // The webpage placeholder text is put into the first format argument of the call-failed
        // template.
        failTemplate = String.format(failTemplate, getString(R.string.prefs_sendSMS_webpage_text));

        onCallFailedEditText = new PreferenceEditText(getString(R.string.prefs_sendSMS_notification_call_failed), "prefs_sendSMS_notification_call_failed_text", failTemplate);
        addPreference(inflater, onCallFailedEditText);
    }

    /**
     * Without extended messages, the stored flag is forced off before the checkbox is built.
     */
    private View defineUseAppeal() {
        if (!PaymentLogic.canUseMessagesExt(null)) {
            SettingsServices.setBool("prefs_use_name_in_msg", false);
        }

        // When the listener returns false the change is refused: turning the flag on is refused if
        // canUseMessagesExt fails. Any accepted change then asks whether to restore the defaults
        // that match the new state.
        return addCheckBoxPreference(inflater, getString(R.string.prefs_use_name_in_msg), "prefs_use_name_in_msg", true, R.drawable.user_anket, (compoundButton, isChecked) ->
        {
            if (isChecked) {
                if (!PaymentLogic.canUseMessagesExt(this)) {
                    return false;
                }
            }

            String appealName = getString(R.string.prefs_sendSMS_name_text);

            UserDialog dlgQuestion = new UserDialog();

            // Only the positive click is handled, so answering no keeps the current texts.
            // restoreDefaultTemplates reads the flag from SettingsServices, not from isChecked.
            dlgQuestion.show(this, UserDialog.GNOM_EXPRESSION_ASK, new String[]
                            {
                                    getString(R.string.no),
                                    null,
                                    getString(R.string.yes)
                            }, String.format(getString(isChecked ? R.string.restore_default_sms_templates_question_with : R.string.restore_default_sms_templates_question_without), appealName),
                    new DialogListener() {
                        @Override
                        public void onPositiveClick(Object data) {
                            restoreDefaultTemplates();
                        }
                    }, true);
            return true;
        });
    }

    /**
     * The button names the required tariff and is tinted with the theme's error colour. A tap logs
     * the action, starts the payment workflow from "MAIN" and closes this screen.
     */
    private View defineGotoPay() {
        View vg = addButton(inflater, String.format(getString(R.string.need_xx_tariff), getString(R.string.payment_feature_tarif_business)), () ->
        {
            TrackUtils.onAction(this, "GotoPaymentFromTemplates");

            PaymentLogic.startPaymentWorkflow(this, "MAIN");
            finish();
        });

        View okButton = vg.findViewById(R.id.button);

        GUIUtils.setColorFilter(okButton.getBackground(), ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));

        return vg;
    }

    /**
     * Resets six editors to their resource defaults and clears the new-client editor. The common
     * appeal and call-failed texts are left unchanged, and nothing is saved until Save.
     */
    private void restoreDefaultTemplates() {
        boolean isUseAppeal = SettingsServices.getBool("prefs_use_name_in_msg", true);
        commonAppealPref.setVisibility(isUseAppeal ? View.VISIBLE : View.GONE);

        newBookingEditText.setText(getString(isUseAppeal ? R.string.prefs_sendSMS_notification_new_booking_text_n : R.string.prefs_sendSMS_notification_new_booking_text));
        updateBookingEditText.setText(getString(isUseAppeal ? R.string.prefs_sendSMS_notification_update_booking_text_n : R.string.prefs_sendSMS_notification_update_booking_text));
        deleteBookingEditText.setText(getString(isUseAppeal ? R.string.prefs_sendSMS_notification_delete_booking_text_n : R.string.prefs_sendSMS_notification_delete_booking_text));
        remindBookingEditText.setText(getString(isUseAppeal ? R.string.prefs_sendSMS_notification_recall_text_n : R.string.prefs_sendSMS_notification_recall_text));
        inviteBookingEditText.setText(getString(isUseAppeal ? R.string.prefs_sendSMS_notification_invite_text_n : R.string.prefs_sendSMS_notification_invite_text));
        afterVisitBookingEditText.setText(getString(isUseAppeal ? R.string.prefs_sendSMS_notification_after_visit_text_n : R.string.prefs_sendSMS_notification_after_visit_text));
        newClientBookingEditText.setText("");

        GUIUtils.makeSnack(this, getString(R.string.operation_succeed));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Basic-only users get no menu, and so no restore item.
        if (!isBasicOnly) {
            getMenuInflater().inflate(R.menu.activity_pref_notifications_system, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When canProcessMenuClick refuses, every item goes straight to the base handling.
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // In basic mode, returning false without calling super keeps the screen open until
                // validation passes.
                if (isBasicOnly && !validateData()) {
                    return false;
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_restore:
                if (isBasicOnly && !validateData()) {
                    return false;
                }

                restoreDefaultTemplates();
                return super.onOptionsItemSelected(item);

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Null editors are skipped. The loop stops at the first editor that fails, so at most one
     * dialog is shown for each placeholder.
     */
    private static boolean checkRightsForField(Context context, String template, TextView[] editors) {
        for (final TextView edit : editors) {
            if (edit != null) {
                if (!checkEditor(context, template, edit)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Fails when the text contains the placeholder as a plain substring. A passing editor gets the
     * main background back, which clears an earlier error mark, while a failing one gets the error
     * background and a dialog. Because the method is static and takes a context, other screens can
     * use it, and the dialog's negative button opens this screen.
     */
    public static boolean checkEditor(Context context, String template, final TextView edit) {
        String fld = edit.getText().toString();

        if (!fld.contains(template)) {
            edit.setBackgroundColor(ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.background_main)));
            return true;
        }

        String msg = String.format(context.getString(R.string.template_contains_name_error), template);

        String lblOK = context.getString(R.string.setup_title);

        // Without extended messages, a tariff hint is added to the text and the first button label
        // is set to null.
        if (!PaymentLogic.canUseMessagesExt(null)) {
            msg += context.getString(R.string.template_contains_name_error_need_change_tariff);
            lblOK = null;
        }


        UserDialog dlgQuestion = new UserDialog();

        dlgQuestion.show(context, UserDialog.GNOM_EXPRESSION_HI, new String[]{lblOK, null, context.getString(R.string.ok)}, msg, new DialogListener() {
                    @Override
                    public void onNegativeClick(Object data) {
                        Intent intent = new Intent(context, PreferenceNotificationSystemTemplatesActivity.class);
                        context.startActivity(intent);
                    }
                },
                true);

        edit.setBackgroundColor(ContextCompat.getColor(context, R.color.background_error));
        return false;
    }

    /**
     * Only the seven message editors are checked; the common appeal and call-failed texts are not.
     * Any exception is logged and counts as a failure.
     */
    public boolean validate() {
        try {
            TextView[] editors = new TextView[]{
                    (EditText) newBookingEditText.getView(),
                    (EditText) updateBookingEditText.getView(),
                    (EditText) deleteBookingEditText.getView(),
                    (EditText) remindBookingEditText.getView(),
                    (EditText) inviteBookingEditText.getView(),

                    (EditText) afterVisitBookingEditText.getView(),
                    (EditText) newClientBookingEditText.getView()};

            return validate(this, SettingsServices.getBool("prefs_use_name_in_msg", true), isBasicOnly, editors);
        } catch (Exception exc) {
            TrackUtils.onActionSpecial(this, "ValidateError", exc);
            return false;
        }
    }

    /**
     * The name placeholder is forbidden when the appeal is off or the plan is basic, and the
     * end-date and end-time placeholders are forbidden in basic mode. For example,
     * isUseAppeal=false with isBasicOnly=false checks only the name, while true with false returns
     * true without any check.
     */
    public static boolean validate(Context context, boolean isUseAppeal, boolean isBasicOnly, TextView[] editors) {
        if (!isUseAppeal || isBasicOnly) {
            if (!checkRightsForField(context, context.getString(R.string.prefs_sendSMS_name_text), editors)) {
                return false;
            }
        }

        if (isBasicOnly) {
            if (!checkRightsForField(context, context.getString(R.string.prefs_sendSMS_date_end_text), editors)) {
                return false;
            }

            if (!checkRightsForField(context, context.getString(R.string.prefs_sendSMS_time_end_text), editors)) {
                return false;
            }
        }

        return true;
    }

    @OnClick(R.id.saveButton)
    public void onSaveClick() {
        if (!validate()) {
            return;
        }

        // These five are saved unconditionally; their return values are not used.
        commonAppealPref.save();
        newBookingEditText.save();
        updateBookingEditText.save();
        deleteBookingEditText.save();
        inviteBookingEditText.save();
        onCallFailedEditText.save();

        String oldRemindText;
        List<String> oldInstructedTemplates = new ArrayList<>();
        List<String> newInstructedTemplates = new ArrayList<>();


        // The stored text is read before save() so that, when save() returns true, the old and new
        // texts are both known.
        oldRemindText = SettingsServices.get(remindBookingEditText.getKey(), "");

        if (remindBookingEditText.save()) {
            // Both lists get an entry only in this case, so the old and new texts of one template
            // always share the same index.
            oldInstructedTemplates.add(oldRemindText);
            newInstructedTemplates.add(SettingsServices.get(remindBookingEditText.getKey(), ""));
        }

        oldRemindText = SettingsServices.get(afterVisitBookingEditText.getKey(), "");
        if (afterVisitBookingEditText.save()) {
            oldInstructedTemplates.add(oldRemindText);
            newInstructedTemplates.add(SettingsServices.get(afterVisitBookingEditText.getKey(), ""));
        }

        oldRemindText = SettingsServices.get(newClientBookingEditText.getKey(), "");
        if (newClientBookingEditText.save()) {
            oldInstructedTemplates.add(oldRemindText);
            newInstructedTemplates.add(SettingsServices.get(newClientBookingEditText.getKey(), ""));
        }

        // The paired lists go to NotificationServices.restartForAllBookings; they are empty when
        // none of the three saves returned true.
        NotificationServices.restartForAllBookings(oldInstructedTemplates, newInstructedTemplates);

        GUIUtils.hideKeyboard(this);

        finish();
    }


    @Override
    protected int getLayoutId() {
        // The layout must contain the saveButton id, because its binding is required.
        return R.layout.activity_preference_with_save;
    }
}
