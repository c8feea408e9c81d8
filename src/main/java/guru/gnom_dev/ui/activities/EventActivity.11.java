package guru.gnom_dev.ui.activities;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.snackbar.Snackbar;
import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.AwaitingClientEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.EventResultAction;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleCalendarHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.activities.base.ColoredEntityEditActivity;
import guru.gnom_dev.ui.activities.base.IEntityFormWithCustomFields;
import guru.gnom_dev.ui.activities.base.IHelpDialogActivity;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.CostsTableDialog;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;
import guru.gnom_dev.ui.controls.ColorBadgeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Func1;

public class EventActivity extends ColoredEntityEditActivity<BookingSynchEntity> implements IEntityFormWithCustomFields, IHelpDialogActivity {

    boolean _isSavingNew;
    private EventResultAction resultAction;

    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    private List<ICustomFieldBinder> cfBinders;
    private EventActivityBalanceHelper clientBalanceHelper;
    private String convertedFromGoogleCalEventId;
    private boolean suppressDeleteOriginalGoogleEvent;
    boolean isReadOnly = false;
    private boolean _canClose = true;
    private boolean finished;

    public String closeWithSuccess(int closeFlags) {
        try {
            Log.d("GNOM_DB", "Closing with success...");
            if (!TextUtils.isEmpty(convertedFromGoogleCalEventId) && !suppressDeleteOriginalGoogleEvent) {
                GoogleCalendarHelper.deleteEvent(EventActivity.this, convertedFromGoogleCalEventId);
            }
            // A closeFlags value of 1 skips setting the result and closing, but the Google event
            // deletion above and the finally block still run.
            if (closeFlags != 1) {
                setResult(RESULT_OK);
                getIntent().putExtra("booking", currentEntity);
                // The removal prompt appears only for a new booking with exactly one client, a
                // start time still in the future, and that client on the awaiting list. Every
                // other case closes at once.
                if (!isFinishing() && _canClose && currentEntity.getClientsCount() == 1 && _isSavingNew && currentEntity.startDt > System.currentTimeMillis() && AwaitingClientEntity.hasInList((currentEntity).getClientAt(0).id)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
                    builder.setTitle(R.string.attention);
                    // Not cancelable, so the dialog can only close through one of its two buttons,
                    // and both end in finishOk().
                    builder.setCancelable(false);
                    builder.setMessage(String.format(getString(R.string.ask_for_remove_from_awaiting_list), (currentEntity).getClientAt(0).getName(EventActivity.this)));
                    builder.setNegativeButton(R.string.no, (paramDialogInterface, paramInt) -> {
                        paramDialogInterface.cancel();
                        finishOk();
                    });
                    builder.setPositiveButton(R.string.yes, (paramDialogInterface, paramInt) -> {
                        AwaitingClientEntity.remove(currentEntity.getClientAt(0).id);
                        paramDialogInterface.cancel();
                        finishOk();
                    });
                    builder.show();
                } else {
                    finishOk();
                }
            }
        } finally {
            // Runs in finally, so it also runs when the deletion or the dialog throws, and when
            // closeFlags is 1.
            PaymentLogic.onEventSaved();
            Log.d("GNOM_DB", "Closed with success");
        }
        return null;
    }

    @Override
    public void finishCancel() {
        finished = true;
        super.finishCancel();
    }

    private void finishOk() {
        // When closing is blocked, no result or extras are set, and finished stays false.
        if (!_canClose) return;
        setResult(RESULT_OK, getIntent());
        getIntent().putExtra("bookingId", currentEntity.id);
        getIntent().putExtra("booking", currentEntity);

        // The pending action is handed on through a preference instead of the result intent. The
        // timestamp travels with it in the stored JSON. If the JSON cannot be built, the action is
        // lost, but the activity still finishes.
        if (resultAction != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("time", System.currentTimeMillis());
                obj.put("action", resultAction.toJSON());
                obj.put("event", currentEntity.toJSON());
                ExtendedPreferences.set("close_all_but_main_form", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        finish();
        finished = true;
    }

    void searchForClient() {
        Intent searchIntent = new Intent(this, ClientSearchActivity.class);
        searchIntent.putExtra("request", 0);
        searchIntent.putExtra("searchStart", -999);
        searchIntent.putExtra("searchEventClient", true);
        startActivityForResult(searchIntent, 10000);
    }

    @Optional
    @OnClick(R.id.addClientButton)
    public void onAddParticipantClick() {
        TrackUtils.onAction(this, "AddUser");
        processSearchForContacts(null);
    }

    @Optional
    @OnClick({R.id.addPhotoButton, R.id.addNoteButton})
    public void onAddNoteClick() {
        TrackUtils.onAction(this, "AddNote");
        startActivityForResult(new Intent(this, NoteEditActivity.class), 2022);
    }

    @Optional
    @OnClick(R.id.searchNoteButton)
    public void onSearchNoteClick() {
        TrackUtils.onAction(this, "SearchNote");
        Intent searchIntent = new Intent(this, NotesListActivity.class);
        searchIntent.putExtra("mode", 1);
        startActivityForResult(searchIntent, 2022);
    }

    @Optional
    @OnClick(R.id.employeeShortcutsPanel)
    public void employeeShortcutPanelClick() {
        if (!PaymentLogic.canUseEmployees(this)) return;
        final List<Boolean> state = new ArrayList<>();
        final List<ChildAccountEntity> parents = ChildAccountEntity.getAll();
        // The select/unselect-all row is added at index 0 only when there are more than four
        // employees. From here on, state and parents share indexes.
        if (parents.size() > 4) {
            ChildAccountEntity ch = new ChildAccountEntity();
            ch.setTitle(getString(R.string.select_unselect_all));
            ch.id = -999999;
            parents.add(0, ch);
        }
        for (ChildAccountEntity parent : parents) {
            // Employee ids are stored wrapped in semicolons, so id 1 does not match inside ";12;".
            state.add(currentEntity.employeeIds.contains(";" + parent.id + ";"));
        }
        final CustomAlertDialog dlg = new CustomAlertDialog<ChildAccountEntity>().setUp(this, parents, (item, view) -> {
            String shortcut = (item.id == -999999) ? "" : item.getShortcut();
            ((TextView) view.findViewById(R.id.titleTextView)).setText(shortcut +
                    ((TextUtils.isEmpty(shortcut) || TextUtils.isEmpty(item.getTitle())) ? "" : ", ") +
                    item.getTitle());
            ColorBadgeView colorBadgeView = view.findViewById(R.id.colorBadgeView);
            colorBadgeView.setShowColorIdx(false);
            colorBadgeView.setColor(item.getColor());
            colorBadgeView.setVisibility(View.VISIBLE);
        }, (selected) -> {
            // An empty selection leaves the booking's employees as they were.
            if (selected != null && selected.size() > 0) {
                formToEntity();
                currentEntity.setEmployees(selected);
                entityToForm();
            }
        }).setMultiple(state);
        dlg.onItemClick((Func1<ChildAccountEntity, Boolean>) item -> {
            // the "select/unselect all" item toggles every other item
            if (item.id == -999999) {
                // Index 1 is the first real employee, and it always exists here because the
                // sentinel row is only added for five or more. All rows flip to the opposite of
                // that first row, and the sentinel row itself stays checked.
                boolean allSelected = !state.get(1);
                state.clear();
                for (ChildAccountEntity sp : parents) {
                    if (sp.id == -999999) {
                        state.add(true);
                    } else {
                        state.add(allSelected);
                    }
                }
                dlg.setSelected(state);
            }
            return false;
        });
        dlg.show();
    }

    public boolean checkCanEditFinances(final boolean showMessage) {
        // Marketolog accounts are refused silently, with no snackbar even when showMessage is
        // true.
        if (ChildAccountEntity.getCurrent().isMarketolog()) return false;
        if (this.currentEntity.preventChange()) {
            if (showMessage) {
                Snackbar snackbar = GUIUtils.makeSnackA(this, getString(R.string.event_cant_change), Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.yes, v -> {
                    onEventCancel();
                });
                snackbar.show();
            }
            return false;
        }
        return true;
    }

    private void setStatus(int paramInt) {
        // Statuses -13 and -1 are never overwritten, and nothing changes in read-only mode.
        if (this.currentEntity.getStatus() == -13 || currentEntity.getStatus() == -1 || isReadOnly)
            return;
        currentEntity.setStatus(paramInt);
    }

    public void processSearchForContacts(Object localObject) {
        if (ChildAccountEntity.getCurrent().isMarketolog()) return;
        GUIUtils.hideKeyboard(this.titleTextView);
        // The permissions are requested one at a time. Each grant calls this method again, so the
        // next missing permission is asked for on the following pass, and the search opens only
        // once all are granted.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            new UserDialog().show(this, 0, new int[]{R.string.cancel, 0, R.string.agree}, getString(R.string.info_contacts_upload), new DialogListener() {
                @Override
                public void onPositiveClick(Object localObject) {
                    ensureHavePermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, (aObject) -> {
                        processSearchForContacts(aObject);
                    }, null);
                }
            }, false);
            return;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            new UserDialog().show(this, 0, new int[]{R.string.cancel, 0, R.string.agree}, getString(R.string.info_contacts2_upload), new DialogListener() {
                @Override
                public void onPositiveClick(Object localObject) {
                    ensureHavePermission(new String[]{Manifest.permission.READ_PHONE_STATE}, R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, (aObject) -> {
                        processSearchForContacts(aObject);
                    }, null);
                }
            }, false);
            return;
        }

        // Write access to contacts is required only when saving contacts to the phone is enabled.
        if (SettingsServices.getBool("save_contact_to_phone", false)) {
            if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                new UserDialog().show(this, 0, new int[]{R.string.cancel, 0, R.string.agree}, getString(R.string.save_changes_in_phonebook), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object localObject) {
                        ensureHavePermission(new String[]{Manifest.permission.WRITE_CONTACTS}, R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings, (aObject) -> {
                            processSearchForContacts(aObject);
                        }, null);
                    }
                }, false);
                return;
            }
        }
        searchForClient();
    }

    @Optional
    @OnClick(R.id.addPhotoButton2)
    public void onAddParticipantLastCallClick() {
        TrackUtils.onAction(this, "AddUserFromCalls");
        if (!checkCanEditFinances(true)) return;
        ArrayList list = PhoneUtils.getLastCallsContactsMenuItems(this, 3);
        // With no recent calls, this falls back to the normal contact search.
        if (list.size() == 0) {
            processSearchForContacts(null);
        } else {
            GUIUtils.showDialogAsContextMenu(this, list, null, this::onParticipantLastCallItemSelected);
        }
    }

    private String onParticipantLastCallItemSelected(Object o, Object selectedId) {
        ClientSynchEntity entity = ((ClientSynchEntity) selectedId);
        // A null id marks a client not yet saved, so it gets default categories and a discount
        // before being added.
        if (entity.id == null) {
            entity.setCategories(ClientServices.getDefaultCategories());
            entity.setupDiscount(usePriceCategories);
        }
        updateClients(new ArrayList<>(Arrays.asList(entity)), true, true, false);
        copyAddressFromClient();
        updateFormOnModeChanged();
        return null;
    }

    @Optional
    @OnClick(R.id.costTitleTextView)
    public void onCostsListClick() {
        TrackUtils.onAction(this, "BtnCostsList");
        formToEntity();
        new CostsTableDialog().show(this, currentEntity, this::afterCostTableShown, false, checkCanEditFinances(false));
    }

    @Optional
    @OnClick(R.id.recalcCostButton2)
    public void onRecalcCostsListClick() {
        if (!checkCanEditFinances(true)) return;
        TrackUtils.onAction(this, "BtnRecalcCosts");
        // Both discounts are cleared first, so the recalculation starts from undiscounted costs.
        currentEntity.setDiscountPercent(null);
        currentEntity.setDiscountValue(null);
        double prevIncome = currentEntity.getIncome();
        double prevOutcome = currentEntity.getOutcome();
        recalculateOutcomeAndIncome(4, true);
        // The notice is shown only when income or outcome actually changed.
        if (!MathUtils.isEqual(prevIncome, currentEntity.getIncome()) || !MathUtils.isEqual(prevOutcome, currentEntity.getOutcome()))
            GUIUtils.makeSnack(this, R.string.recalc_costs_notification, Snackbar.LENGTH_SHORT);
    }

    private String afterCostTableShown() {
        entityToForm();
        return null;
    }

    @Optional
    @OnClick(R.id.moneyEditTextBg)
    public void onCostEditTextClick() {
        checkCanEditFinances(true);
    }

    @Optional
    @OnClick(R.id.discountButton)
    public void onDiscountButtonClick() {
        if (!checkCanEditFinances(true)) return;
        if (isFinishing()) return;
        // The form is copied into the entity before fullCopy(). Edits in the dialog only touch the
        // copy, and currentEntity changes only on OK.
        formToEntity();
        BookingSynchEntity eventCopy = (BookingSynchEntity) currentEntity.fullCopy();
        eventCopy.calculateServiceAndMaterialCosts(4, true, true, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
        builder.setCancelable(true);
        View panel = getDiscountPanel(eventCopy);
        builder.setView(panel);
        builder.setPositiveButton(R.string.ok, (dialog, i1) -> {
            // The tag is the income the panel last computed, stored as a double in
            // getDiscountPanel(). A negative income closes the dialog without applying anything.
            double doubleValue = (double) panel.findViewById(R.id.valueTextView).getTag();
            if (doubleValue >= 0) {
                currentEntity.setIncome(doubleValue);
                SwitchCompat swFixed = panel.findViewById(R.id.marginSwitch);
                // When the switch is on, both values are stored negated. A negative discount is
                // how a trade margin is kept.
                int factor = swFixed.isChecked() ? -1 : 1;
                double percent = GUIUtils.safeParseD(((EditText) panel.findViewById(R.id.percentEditText)).getText().toString(), 0.0) * factor;
                currentEntity.setDiscountPercent(percent);
                double value = GUIUtils.safeParseD(((EditText) panel.findViewById(R.id.valueEditText)).getText().toString(), 0.0) * factor;
                currentEntity.setDiscountValue(value);
                // Records which field to focus next time: "v" when a fixed value was entered,
                // otherwise "p".
                ExtendedPreferences.set("eidt_discount_type", value != 0 ? "v" : "p");
                entityToForm();
            }
            dialog.cancel();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.setNeutralButton(R.string.restore, (dialog, i) -> {
            dialog.cancel();
            currentEntity.setDiscountPercent(null);
            currentEntity.setDiscountValue(null);
            recalculateOutcomeAndIncome(4, true);
            GUIUtils.makeSnack(this, R.string.recalc_costs_notification, Snackbar.LENGTH_SHORT);
        });
        builder.setOnDismissListener(dialog -> {
            // The keyboard is hidden 400 ms later, after the dialog has gone.
            new Handler().postDelayed(() -> GUIUtils.hideKeyboard(this), 400);
            EditText percentEditText = panel.findViewById(R.id.percentEditText);
            // Removes the watchers kept under the discountButton tag, so they no longer fire after
            // the dialog is dismissed.
            percentEditText.removeTextChangedListener((TextWatcher) percentEditText.getTag(R.id.discountButton));
            percentEditText.setTag(null);
            EditText valueEditText = panel.findViewById(R.id.valueEditText);
            valueEditText.removeTextChangedListener((TextWatcher) valueEditText.getTag(R.id.discountButton));
            valueEditText.setTag(null);
        });
        AlertDialog dlg = builder.show();
        // The window size can only be changed after show(). The width is widened to the full
        // screen, and the height is kept.
        final int max = getResources().getDisplayMetrics().widthPixels;

        int actHeight = dlg.getWindow().getAttributes().height;
        dlg.getWindow().setLayout(max, actHeight);
    }

    private View getDiscountPanel(BookingSynchEntity bookingSynchEntity) {
        ConstraintLayout panel = (ConstraintLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_choose_discount, null);
        SwitchCompat swToMinus = panel.findViewById(R.id.marginSwitch);
        TextView valueTextView = panel.findViewById(R.id.valueTextView);
        EditText percentEditText = panel.findViewById(R.id.percentEditText);
        EditText valueEditText = panel.findViewById(R.id.valueEditText);
        double percent = MathUtils.round(bookingSynchEntity.getDiscountPercent(), 3);
        double fixed = MathUtils.round(bookingSynchEntity.getDiscountValue(), 3);
        boolean negative = false;
        // Both values are negated together when either one is negative. For example, -10% and -0
        // show as 10 and 0 with the switch on.
        if (percent < 0 || fixed < 0) {
            percent *= -1;
            fixed *= -1;
            negative = true;
        }
        percentEditText.setText("" + percent);
        valueEditText.setText("" + fixed);
        GUIUtils.showKeyboard("v".equals(ExtendedPreferences.get("eidt_discount_type", "")) ? valueEditText : percentEditText, true);
        Action0 executor = () -> {
            double valueD = GUIUtils.safeParseD(valueEditText.getText().toString(), 0.0);
            double percentD = GUIUtils.safeParseD(percentEditText.getText().toString(), 0.0);
            if (swToMinus.isChecked()) {
                valueD *= -1;
                percentD *= -1;
            }
            bookingSynchEntity.setDiscountValue(valueD);
            bookingSynchEntity.setDiscountPercent(percentD);
            bookingSynchEntity.calculateServiceAndMaterialCosts(4, true, true, null);
            ((TextView) valueTextView).setText("" + MathUtils.toMoney(bookingSynchEntity.getIncome()));
            if (bookingSynchEntity.getIncome() < bookingSynchEntity.getOutcome()) {
                ((TextView) valueTextView).setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.error)));
            } else {
                ((TextView) valueTextView).setTextColor(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.text)));
            }
            ((TextView) valueTextView).setTag(bookingSynchEntity.getIncome());
        };
        // Runs once before any listener is attached, so the valueTextView tag already holds a
        // double when OK is pressed.
        executor.call();
        swToMinus.setOnCheckedChangeListener((v, val) -> {
            swToMinus.setText(getString(val ? R.string.trade_margin : R.string.discount0));
            executor.call();
        });
        // If this changes the switch, the listener above updates the label and runs the
        // calculation again.
        swToMinus.setChecked(negative);
        new CustomTextWatcher(percentEditText, valueEditText, executor);
        new CustomTextWatcher(valueEditText, percentEditText, executor);
        return panel;
    }

    public void makeEventComplete() {
        // Only a booking that is not yet done is marked complete, and only when the balance helper
        // exists.
        if (!getCurrentEvent().isDone()) {
            if (clientBalanceHelper != null) {
                clientBalanceHelper.setBookingComplete(true);
            }
        }
    }

    @Override
    public void setCustomFieldValue(String fieldId, String value) {
        currentEntity.setCustomFieldValue(fieldId, value);
        entityToForm();
        // A binder failure is logged and does not undo the value already stored in the entity.
        try {
            if (cfBinders != null) {
                for (ICustomFieldBinder binder : cfBinders) {
                    if (binder != null) binder.updateTarget();
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }
}
