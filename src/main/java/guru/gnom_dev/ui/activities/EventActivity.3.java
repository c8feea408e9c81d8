package guru.gnom_dev.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.entities_pack.SmsTemplateEntity;
import guru.gnom_dev.misc.ExportUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.SmsHelper;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.SelectSmsTemplateDialog;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.controls.CalendarClickAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit screen for one booking. Menu items, salary labels and the Google Calendar conversion all
 * read and change the inherited currentEntity.
 */
public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields,
        IHelpDialogActivity {

    MenuItem restoreMenuItem;
    MenuItem action_copy;
    MenuItem action_settings;
    MenuItem action_share_data;
    MenuItem action_send_msg;
    MenuItem printMenuItem;
    MenuItem changeLogMenuItem;

    @BindView(R.id.titleEditText)
    TextView titleEditText;

    @BindView(R.id.salary1Label)
    TextView salary1Label;

    @BindView(R.id.salary2Label)
    TextView salary2Label;

    private int useBalanceType;
    private boolean useSalary;
    private boolean suppressDeleteOriginalGoogleEvent;
    private String convertedFromGoogleCalEventId;
    private ImageViewerHelper imageViewHelper;
    boolean isReadOnly = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        // Without permission 11 the whole overflow menu is hidden and no item fields are looked
        // up, so those fields keep their earlier values, or null.
        if (!ChildAccountEntity.getCurrent().hasPermission(11)) {
            overflowMenuItem.setVisible(false);
        } else {
            if (deleteMenuItem != null) {
                // Deletion is blocked only when balance tracking is on (useBalanceType > 0), the
                // booking is already stored, and the entity itself reports preventDelete().
                boolean preventDelete = useBalanceType > 0 && currentEntity != null && !currentEntity.isNew() && currentEntity.preventDelete();
                // Status -1 is the state the restore item is shown for, so delete and restore are
                // never visible together for that status.
                deleteMenuItem.setVisible(currentEntity != null && !currentEntity.isNew() && !preventDelete && currentEntity.getStatus() != -1 && ChildAccountEntity.getCurrent().hasPermission(15));
            }

            restoreMenuItem = menu.findItem(R.id.action_restore);
            if (restoreMenuItem != null)
                restoreMenuItem.setVisible(currentEntity != null && currentEntity.getStatus() == -1);

            action_copy = menu.findItem(R.id.action_copy);
            if (action_copy != null)
                action_copy.setVisible(currentEntity != null && !TextUtils.isEmpty(currentEntity.getId()) && !currentEntity.isOriginalGoogleCalEvent());

            action_settings = menu.findItem(R.id.action_settings);
            action_share_data = menu.findItem(R.id.action_share_data);
            action_send_msg = menu.findItem(R.id.action_send_msg);
            printMenuItem = menu.findItem(R.id.action_print_event);
            changeLogMenuItem = menu.findItem(R.id.action_change_log);

            // Must run after the findItem calls above, because it only touches items that were
            // found.
            updateOptionsMenu();
        }

        return result;
    }

    private void updateOptionsMenu() {
        if (action_copy != null)
            action_copy.setVisible(currentEntity != null && !currentEntity.isNew() && !currentEntity.isOriginalGoogleCalEvent());
        if (action_share_data != null)
            action_share_data.setVisible(currentEntity != null && !currentEntity.isNew() && !currentEntity.isOriginalGoogleCalEvent());
        if (action_send_msg != null)
            action_send_msg.setVisible(currentEntity != null && currentEntity.isMeeting() && !currentEntity.isOriginalGoogleCalEvent());
        // Printing needs exactly one client and something to bill: services, goods data or a
        // non-zero income.
        if (printMenuItem != null)
            printMenuItem.setVisible(currentEntity != null && !currentEntity.isNew() && ((BookingSynchEntity) currentEntity).getClientIds().size() == 1 && (currentEntity.getServicesCount() > 0 || !TextUtils.isEmpty(((BookingSynchEntity) currentEntity).goodsData) || currentEntity.getIncome() != 0));
        if (changeLogMenuItem != null)
            changeLogMenuItem.setVisible(ChildAccountEntity.getCurrent().isAdmin() && currentEntity != null && !currentEntity.isNew());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This role only gets a notice; the click still goes to the superclass and none of the
        // actions below run.
        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(this, getString(R.string.no_permissions));
            return super.onOptionsItemSelected(item);
        }
        if (!canProcessMenuClick()) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_copy: {
                // The form is saved before copy mode starts, so the copy is taken from the stored
                // state.
                if (validate()) {
                    saveData();
                    CalendarClickAdapter.startCopyMode(currentEntity);
                }

                return true;

            }

            case R.id.action_restore: {
                onRestoreBooking("Menu");
                return true;
            }

            case R.id.action_settings: {
                Intent intent = new Intent(this, PlainListActivity.class);
                intent.putExtra("kind", 11);
                intent.putExtra("target", "book");
                startActivityForResult(intent, 24);
                return true;
            }

            case R.id.action_share_data: {
                if (validate()) {
                    SelectSmsTemplateDialog.chooseTemplate(this, this::doShareData, null);
                }
                return true;
            }

            case R.id.action_send_msg: {
                if (PaymentLogic.canUseMessagesExt(this)) {
                    NotificationEntity.MessageInfo msgData = SmsHelper.getSmsRecallText(currentEntity, null, System.currentTimeMillis());
                    sendSMSToClients(msgData);
                }
                return true;
            }

            case R.id.action_print_event: {
                if (PaymentLogic.canUseBusiness(this)) {
                    onGenerateInvoice();
                }
                return true;

            }

            case R.id.action_change_log: {
                if (PaymentLogic.canUseChangeLog(this)) {
                    Intent intent = new Intent(this, InfoListActivity.class);
                    intent.putExtra("id", ((BookingSynchEntity) currentEntity).id);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    TrackUtils.onAction(this, "ChangeLog");
                }
                return true;

            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onGenerateInvoice() {
        // Pulls unsaved form edits into the entity so the check below sees them.
        formToEntity();

        // This check uses the result text instead of income, so it can reject a booking whose
        // print item was shown because of income alone.
        if (currentEntity.getServicesCount() == 0 && TextUtils.isEmpty(((BookingSynchEntity) currentEntity).goodsData) && TextUtils.isEmpty(((BookingSynchEntity) currentEntity).result)) {
            new UserDialog().setCancelable(true).show(this, 0, new int[]{R.string.ok}, getString(R.string.invoice_data_need_descr), null, true);
            return;
        }

        List<String> emails = new ArrayList<>();
        List<ClientSynchEntity> clients = ((BookingSynchEntity) currentEntity).getAllClientsList();
        // Only the first client's email is prefilled. With no clients the list stays empty.
        if (clients.size() > 0)
            emails.add(clients.get(0).getEmail());
        // The subject is the current date in medium format, with " - <title>" appended when the
        // booking has a title.
        String emailSubject = DateFormat.getDateInstance(DateFormat.MEDIUM).format(System.currentTimeMillis());

        if (!TextUtils.isEmpty(((BookingSynchEntity) currentEntity).title))
            emailSubject = emailSubject + " - " + ((BookingSynchEntity) currentEntity).title;

        // An effectively final copy is needed for capture in the lambda.
        String finalSubject = emailSubject;
        ExportUtils.selectTemplate(this, 0, templateName -> printInvoice(templateName, emails, finalSubject));
    }

    public void sendSMSToClients(NotificationEntity.MessageInfo msgData) {
        formToEntity();

        List<ClientSynchEntity> list = ((BookingSynchEntity) currentEntity).getAllClientsToSendMessage(3);
        SendMessageDialog2 dialog = new SendMessageDialog2();
        dialog.show(this, list, currentEntity, msgData, null);
    }


    private void printInvoice(String templateName, List<String> emails, String emailSubject) {

        new CustomProgressDialog(this).setText(getString(R.string.load_data_from_server_progress)).setCancelableDialog(true).setFactory(() -> {

            // A one-element array lets the callback lambda hand back the generated PDF name.
            String[] pdfName = new String[1];

            String errorMessage = "";

            try {
                errorMessage = ExportUtils.createInvoice(this, templateName, ((BookingSynchEntity) currentEntity).id, ((BookingSynchEntity) currentEntity).getInvoiceData().toString(), result -> pdfName[0] = result);
            } finally {
                String errorMessage2 = errorMessage;
                runOnUiThread(() -> {
                    try {
                        if (!TextUtils.isEmpty(errorMessage2)) {
                            GUIUtils.makeSnack(this, errorMessage2);
                        }
                        if (!TextUtils.isEmpty(pdfName[0])) {
                            // The PDF is exported only when a name came back. An error message and
                            // a PDF can both be shown.
                            ExportUtils.onExportFinished(this, pdfName[0], "application/pdf", emails, emailSubject);
                        }
                    } catch (IllegalArgumentException illegalArgumentException) {
                        // ignored
                    } catch (Exception e) {
                        // IllegalArgumentException is caught above and dropped silently. Every
                        // other exception is recorded here.
                        ErrorServices.save(e);
                    }
                });
            }

        }).show();
    }

    private void doShareData(SmsTemplateEntity result) {
        String text = SmsHelper.fillTemplateWithData(result.getSubtitle(), currentEntity, System.currentTimeMillis());
        // Client placeholders are filled from the first client only.
        if (currentEntity.getClientsCount() > 0)
            text = SmsHelper.getTextFromTemplateWithClient(text, currentEntity.getClientAt(0), currentEntity);

        // Reuses the form's image helper if there is one. Otherwise a temporary helper is built
        // for this entity, with build(false) for original Google Calendar events.
        ImageViewerHelper lastImageViewHelper = imageViewHelper;

        if (lastImageViewHelper == null) {
            lastImageViewHelper = new ImageViewerHelper(this, null, 2);
            lastImageViewHelper.setCurrentEntity(currentEntity).build(!currentEntity.isOriginalGoogleCalEvent());
        }

        lastImageViewHelper.onImageSendButtonClick(text);

    }

    @Override
    public void discardEntity() {

        Map<String, String> properties = new HashMap<>();

        properties.put("From", "Menu");
        properties.put("id", ((BookingSynchEntity) currentEntity).id);
        // The delete event is tracked before the permission check, so it is logged even when
        // nothing is discarded.
        TrackUtils.onAction(this, "DelEvent", properties);

        if (hasPermissionToModify()) {
            BookingServices bookingServices = new BookingServices();
            bookingServices.onDiscardBooking(this, currentEntity, this::onDiscardDone);
        }
    }

    private void onRestoreBooking(String from) {
        Map<String, String> properties = new HashMap<>();
        properties.put("From", from);
        properties.put("id", ((BookingSynchEntity) currentEntity).id);

        TrackUtils.onAction(this, "RestoreEvent", properties);

        if (validate()) {
            BookingServices bookingServices = new BookingServices();
            bookingServices.onRestoreBooking(currentEntity, result -> {
                // -1 equals Activity.RESULT_OK.
                if (result == -1) {
                    isReadOnly = false;
                    // Relies on onPrepareOptionsMenu having already found restoreMenuItem and
                    // deleteMenuItem.
                    restoreMenuItem.setVisible(false);
                    deleteMenuItem.setVisible(true);
                    onMainActionButtonClick();
                }
            });
        }
    }


    private void onDiscardDone(int resultCode) {

        // Any other result code keeps the screen open.
        if (resultCode == -1)
            finishOk();

    }

    private void salaryToForm() {
        // When salary is off the labels are left untouched.
        if (!useSalary) return;
        List<Pair<Integer, Double>> salaryList = EventActivitySalaryHelper.getSalaryList(currentEntity);

        boolean hasIncome = currentEntity.getIncome() != 0;
        String salaryText = EventActivitySalaryHelper.getSalaryText(salaryList, hasIncome, true);

        // Example: the label becomes "<salary_short>:  <text>" with two spaces, or just the
        // salary_short string when the text is empty.
        salaryText = getString(R.string.salary_short) + (TextUtils.isEmpty(salaryText) ? "" : ":  " + salaryText);

        // Both labels are hidden when there are no salary entries, even though the text above is
        // still built.
        boolean showSalary = (salaryList.size() > 0);
        salary1Label.setVisibility(showSalary ? View.VISIBLE : View.GONE);
        salary2Label.setVisibility(showSalary ? View.VISIBLE : View.GONE);
        salary1Label.setText(GUIUtils.getUnderlinedString(salaryText));
        salary2Label.setText(GUIUtils.getUnderlinedString(salaryText));
        // The tag carries the list to onSalaryClick, which reads it from salary1Label only, so
        // both labels must hold the same list.
        salary1Label.setTag(salaryList);
        salary2Label.setTag(salaryList);
    }

    @OnClick({R.id.salary1Label, R.id.salary2Label})
    @Optional
    public void onSalaryClick() {
        AlertDialog.Builder salaryDialog = new AlertDialog.Builder(this);
        salaryDialog.setCancelable(true);
        salaryDialog.setTitle(R.string.salary);

        //noinspection unchecked
        LinearLayout layout = EventActivitySalaryHelper.getSalaryPanel(this, (List<Pair<Integer, Double>>) salary1Label.getTag());

        salaryDialog.setView(layout);

        salaryDialog.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            dialog.cancel();

            GUIUtils.hideKeyboard(layout);
        });

        salaryDialog.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            String result = EventActivitySalaryHelper.getSalaryResult(layout);
            ((BookingSynchEntity) currentEntity).setSalaryJSON(result);
            // Redraws the labels and their tags from the updated entity.
            salaryToForm();
            GUIUtils.hideKeyboard(layout);
        });

        salaryDialog.setNeutralButton(R.string.reset, (dialog, whichButton) -> {
            ((BookingSynchEntity) currentEntity).resetSalary();
            salaryToForm();
            GUIUtils.hideKeyboard(layout);
        });


        salaryDialog.show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the salary panel. Each dialog button hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @OnClick({R.id.convertFromCoogleCalendar})
    @Optional
    public void onConvertFromCoogleCalendarClick() {
        if (isFinishing()) return;

        // After the permission is requested the method returns, so the user has to tap again once
        // it is granted.
        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ensureHavePermission(new String[]{Manifest.permission.WRITE_CALENDAR}, 0, R.string.extra_permission_required_calendar, null, null);
            return;
        }

        List<String> data = new ArrayList<>();
        data.add(getString(R.string.convertFromGoogleCal));
        data.add(getString(R.string.copy));

        new CustomAlertDialog<String>()
                .setUp(this, data, result -> {
                    if (result != null && result.size() > 0) {
                        // Choosing "copy" sets the flag and choosing convert clears it. A null or
                        // empty result leaves the flag as it was.
                        suppressDeleteOriginalGoogleEvent = getString(R.string.copy).equals(result.get(0));
                    }

                    // This runs for any result. The old id is kept, and the id and Google
                    // reference are cleared, so the entity is stored as a new record with default
                    // notifications.
                    convertedFromGoogleCalEventId = ((BookingSynchEntity) currentEntity).id;
                    ((BookingSynchEntity) currentEntity).id = null;
                    ((BookingSynchEntity) currentEntity)._gcReferenceId = null;
                    ((BookingSynchEntity) currentEntity).initializeWithDefaultNotifications();
                    updateFormOnModeChanged();

                })
                .show();

    }

    @OnClick({R.id.buttonTimeFrom, R.id.timeFrom2TextView, R.id.buttonTimeTo, R.id.timeTo2TextView})
    @Optional
    public void onTimeButtonClick(View v) {
        GUIUtils.hideKeyboard(titleEditText);
        formToEntity();
        // Both the button and the secondary text view for the start time open the start picker.
        boolean timeFrom = (v.getId() == R.id.buttonTimeFrom || v.getId() == R.id.timeFrom2TextView);
        // The current end-minus-start span is passed to the picker in the same units as the
        // timestamps, e.g. 90 minutes when the end is 90 minutes after the start.
        long timeFromDiff = ((BookingSynchEntity) currentEntity).endDt - currentEntity.getStartDt();
        long dt = timeFrom ? currentEntity.getStartDt() : currentEntity.endDt;

        showCustomTimePickerDialog(dt, dt, timeFrom, timeFromDiff, v.getId());
    }

}
