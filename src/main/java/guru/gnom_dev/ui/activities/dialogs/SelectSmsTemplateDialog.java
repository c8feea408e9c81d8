/*
 * Shows a non-cancelable editor for an SMS text. Tapping tag chips or picking from a field list
 * inserts placeholders at the cursor, and a template picker can replace the whole text. On OK, the
 * text goes to the caller's Action2 together with arg. The instance methods share parentActivity
 * and inputEditText, set in show and getPanel. inputEditText is cleared by disposeDialog after the
 * result is read. The static chooseField and chooseTemplate build their lists from settings and
 * stored data and open them in a CustomAlertDialog. Each passes only the first chosen item to its
 * callback, so other screens can call them without an instance.
 */
package guru.gnom_dev.ui.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.CompanyBranchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.controls.ColorBadgeView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

public class SelectSmsTemplateDialog implements View.OnClickListener {
    private EditText inputEditText;
    private Activity parentActivity;

    public void show(final Activity parent, final Object arg, String value, boolean canChooseField, final Action2<Object, String> action) {
        // Must be set before getPanel, which passes it to canUseMessagesExt, and before onClick,
        // which opens the pickers with it.
        this.parentActivity = parent;
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setCancelable(false);
        builder.setView(getPanel(parent, value, canChooseField));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            disposeDialog();
            dialog.cancel();
        });
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            action.call(arg, getResultString());
            disposeDialog();
            dialog.cancel();
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private String getResultString() {
        return inputEditText == null ? "" : inputEditText.getText().toString();
    }

    private void disposeDialog() {
        GUIUtils.hideKeyboard(inputEditText);
        inputEditText = null;
    }

    private LinearLayout getPanel(Context context, String value, boolean canChooseField) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_select_sms_template, null);
        inputEditText = layout.findViewById(R.id.inputEditText);
        inputEditText.setText(value);
        TextView nameTemplateCaption = layout.findViewById(R.id.nameTemplateTextView);
        // The name-template caption is shown only when canUseMessagesExt allows it.
        nameTemplateCaption.setVisibility(PaymentLogic.canUseMessagesExt(null) ? View.VISIBLE : View.GONE);
        // Each view tagged "SMS_TAG" inserts its own text at the cursor when tapped.
        for (View tv : GUIUtils.getViewsByTag(layout, "SMS_TAG")) {
            tv.setOnClickListener(this);
        }
        View chooseButton = layout.findViewById(R.id.chooseButton);
        // canChooseField controls only visibility. The click listeners on both choose buttons are
        // attached only when canUseMessagesExt(parentActivity) is true, so otherwise the buttons
        // can be visible but do nothing.
        chooseButton.setVisibility(canChooseField ? View.VISIBLE : View.GONE);
        if (PaymentLogic.canUseMessagesExt(parentActivity)) {
            chooseButton.setOnClickListener(this);
        }
        TextView chooseFieldButton = layout.findViewById(R.id.chooseFieldButton);
        chooseFieldButton.setVisibility(canChooseField ? View.VISIBLE : View.GONE);
        if (PaymentLogic.canUseMessagesExt(parentActivity)) {
            chooseFieldButton.setOnClickListener(this);
        }
        return layout;
    }

    @Override
    public void onClick(View v) {
        // The tag is checked first, so a chip is handled by its tag whatever its id is.
        if ("SMS_TAG".equals(v.getTag())) {
            insertSelectedField(((TextView) v).getText().toString());
        } else if (v.getId() == R.id.chooseButton) {
            // No onNegative handler is passed, so this picker has no "other" button.
            chooseTemplate(parentActivity, this::setTemplateResult, null);
        } else if (v.getId() == R.id.chooseFieldButton) {
            // false leaves out the six name, date, time and duration placeholders.
            chooseField(parentActivity, false, this::insertSelectedField);
        }
    }

    /**
     * Same cursor handling as elsewhere. A missing selection (-1) becomes position 0, and a
     * backward selection is reordered. For example, a selection from 5 back to 2 replaces
     * characters 2 to 4 with the field.
     */
    private void insertSelectedField(String field) {
        int selectionStart = Math.max(inputEditText.getSelectionStart(), 0);
        int selectionEnd = Math.max(inputEditText.getSelectionEnd(), 0);
        int fromPos = Math.min(selectionStart, selectionEnd);
        int toPos = Math.max(selectionStart, selectionEnd);
        Editable editable = inputEditText.getText();
        editable.replace(fromPos, toPos, field, 0, field.length());
    }

    /**
     * Entries are added in a fixed order. addSpaces puts six booking placeholders first. Some
     * entries are added only when a condition holds: the balance entry when the balance mode is
     * not TYPE_NONE, bonuses when useBonuses is on, employees when there is more than one child
     * account, and the branch entry when at least one branch exists. Booking custom fields come
     * next, then the client entries, and last the client custom fields.
     */
    public static void chooseField(Activity parent, boolean addSpaces, Action1<String> action) {
        List<String> friendTypes = new ArrayList<>();
        if (addSpaces) {
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_name_text));
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_date_text));
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_date_end_text));
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_time_text));
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_time_end_text));
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_duration_text));
        }
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_services_text));
        // Some entries are built from localized words, joined by "." and wrapped in brackets,
        // giving the form "[service.amount]" in the current language.
        friendTypes.add("[" + parent.getString(R.string.service) + "." + parent.getString(R.string.amount_hint) + "]");
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_goods_text));
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_cost_text));
        if (SettingsServices.getUseBalance() != ClientBalanceServices.TYPE_NONE) {
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_saldo_text));
        }
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_header_text));

        friendTypes.add(parent.getString(R.string.prefs_sendSMS_phones_text));
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_comment_text));
        friendTypes.add("[" + parent.getString(R.string.booking_result_text) + "]");

        friendTypes.add(parent.getString(R.string.prefs_sendSMS_my_address_text));
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_address_text));
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_next_events_text));
        if (BonusServices.useBonuses()) {
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_bonuses_text));
        }
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_link_text));
        friendTypes.add(parent.getString(R.string.prefs_sendSMS_webpage_text));
        if (ChildAccountEntity.getTotalCount() > 1) {
            friendTypes.add("[" + parent.getString(R.string.employees) + "]");
        }
        if (CompanyBranchEntity.getAll().size() > 0) {
            friendTypes.add(parent.getString(R.string.prefs_sendSMS_filial_text));
        }
        // Only the map's keys are offered, in that key set's iteration order.
        friendTypes.addAll(CustomFieldsService.getCustomFieldHashForTemplates("book", "").keySet());

        friendTypes.add(parent.getString(R.string.prefs_sendSMS_client_text));
        friendTypes.add("[" + parent.getString(R.string.client) + "." + parent.getString(R.string.comments_text) + "]");
        friendTypes.add("[" + parent.getString(R.string.client) + "." + parent.getString(R.string.phone) + "]");
        friendTypes.add("[" + parent.getString(R.string.client) + ".Email]");
        friendTypes.add("[" + parent.getString(R.string.client) + "." + parent.getString(R.string.bonuses) + "]");
        friendTypes.add("[" + parent.getString(R.string.client) + "." + parent.getString(R.string.totalBalance) + "]");
        friendTypes.add("[" + parent.getString(R.string.client) + "." + parent.getString(R.string.address) + "]");
        friendTypes.addAll(CustomFieldsService.getCustomFieldHashForTemplates("client", parent.getString(R.string.client)).keySet());

        CustomAlertDialog<String> dialog = new CustomAlertDialog<String>()
                .setUp(parent, friendTypes, list -> {
                    if (list != null && list.size() > 0 && action != null) {
                        action.call(list.get(0));
                    }
                })
                .setTitle(parent.getString(R.string.CustomFieldListTitle));
        dialog.show();
    }

    /**
     * The chosen template's subtitle replaces the whole text instead of being inserted at the
     * cursor.
     */
    private void setTemplateResult(final SmsTemplateEntity template) {
        inputEditText.setText(template.getSubtitle());
    }

    public static void chooseTemplate(Activity parent, Action1<SmsTemplateEntity> action, Action0 onNegative) {
        // Without the messages feature nothing opens, and neither action nor onNegative is called.
        if (!PaymentLogic.canUseMessagesExt(parent)) {
            return;
        }
        List<SmsTemplateEntity> items = SmsTemplateEntity.getAll();
        // When no templates are stored, a built-in recall entry for one day (24*60*60 = 86400
        // seconds) is put first. Its title is NotificationEntity's text for that interval.
        if (items.size() == 0) {
            NotificationEntity entity = new NotificationEntity();
            entity.secondsAmount = 24 * 60 * 60L;
            SmsTemplateEntity mailTemplates = new SmsTemplateEntity();
            mailTemplates.setSecondsAmount(entity.secondsAmount);
            mailTemplates.setTitle(entity.toString(parent, true));
            mailTemplates.setText(SmsHelper.getSMSTempateForRecall().text);
            // Both built-in entries get id Integer.MIN_VALUE, so a callback cannot tell them apart
            // by id.
            mailTemplates.id = Integer.MIN_VALUE;
            items.add(0, mailTemplates);
        }
        // The "now" entry is always inserted at index 0, ahead of any recall entry, with seconds
        // -1 and red color. This means the list always has at least one item.
        SmsTemplateEntity secondEntity = new SmsTemplateEntity();
        secondEntity.setTitle(parent.getString(R.string.now_text));
        secondEntity.setText(SmsHelper.getSMSTempateForNewBooking().text);
        secondEntity.id = Integer.MIN_VALUE;
        secondEntity.setSecondsAmount(-1);
        secondEntity.setColor(Color.RED);
        items.add(0, secondEntity);

        CustomAlertDialog<SmsTemplateEntity> dialog = new CustomAlertDialog<SmsTemplateEntity>()
                .setUp(parent, items, (item, view) -> {
                    ((TextView) view.findViewById(R.id.titleTextView)).setText(item.getTitle());
                    TextView stv = view.findViewById(R.id.subtitleTextView);
                    stv.setText(item.getSubtitle());
                    stv.setVisibility(View.VISIBLE);
                    ColorBadgeView cbv = view.findViewById(R.id.colorBadgeView);
                    cbv.setVisibility(View.VISIBLE);
                    // A color of 0 means no color was set, and the theme's descriptive foreground
                    // color is used instead.
                    cbv.setColor(item.getColor() == 0 ? ContextCompat.getColor(parent, GUIUtils.getThemeColor(parent, R.attr.fore_color_descr_def)) : item.getColor());
                }, list -> {
                    if (list != null && list.size() > 0 && action != null) {
                        action.call(list.get(0));
                    }
                })
                .setNeutralButton(parent.getString(R.string.change), () -> {
                    // The neutral button opens the plain list screen in SMS-template mode so
                    // templates can be edited.
                    Intent intent = new Intent(parent, PlainListActivity.class);
                    intent.putExtra("kind", PlainListActivity.KIND_SMS_TEMPLATE);
                    parent.startActivity(intent);
                });
        if (onNegative != null) {
            // The "other" button exists only when onNegative is given. The lambda returns null
            // because the negative-button callback must return a value.
            dialog.setNegativeButton(parent.getString(R.string.other_text), () -> {
                onNegative.call();
                return null;
            });
        }
        dialog.show();
    }

}
