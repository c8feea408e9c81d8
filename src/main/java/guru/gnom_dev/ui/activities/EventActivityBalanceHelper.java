/*
 * Runs the payment and balance part of an event form for a booking. It reads the cost field and
 * the first client's balance, shows a balance label and a pay switch, and handles toggling that
 * switch and completing the booking. It works with EventActivity through formToEntity, which
 * copies the form into the booking, and entityToForm, which redraws the form. State is shared
 * through the pay switch tag: updatePaymentUI stores the amount still owed there, and both the
 * switch listener and setBookingComplete read it. Until updatePaymentUI has run, the listener
 * ignores clicks.
 */
package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.HashMap;

public class EventActivityBalanceHelper {
    /**
     * Raised while code itself sets the switch or status; the switch listener and
     * setBookingComplete return early while it is true.
     */
    boolean changeControlsDataFromCode;
    /**
     * Set when a payment is recorded through a dialog or on completion; exposed by hasChanges().
     */
    boolean hasChanges;
    private EventActivity parentForm;
    private TextView parentBalanceLabel;
    private View parentBalanceLayout;
    private final EditText costEditText;
    private SwitchCompat payStatusCheckBox;
    /**
     * Balance mode compared against ClientBalanceServices TYPE_NONE, TYPE_SIMPLE and
     * TYPE_EXTENDED; updatePaymentUI does nothing below TYPE_EXTENDED.
     */
    private final int useBalanceType;
    private final BookingSynchEntity currentBooking;
    /**
     * Booking state before this edit, possibly null; used to tell whether the booking was already
     * done or paid beforehand.
     */
    private final BookingSynchEntity initialBooking;

    public EventActivityBalanceHelper(EventActivity parentForm, BookingSynchEntity currentBooking, BookingSynchEntity initialBooking, int useBalanceType) {
        this.parentForm = parentForm;
        this.currentBooking = currentBooking;
        this.initialBooking = initialBooking;
        this.useBalanceType = useBalanceType;
        parentBalanceLayout = parentForm.findViewById(R.id.balanceLayout);
        parentBalanceLabel = parentBalanceLayout.findViewById(R.id.balanceLabel);
        // Opens the reserved-balance list for the first client. The form is copied into the
        // booking first so that edits survive, and the result comes back to EventActivity under
        // MANAGE_BALANCE.
        parentBalanceLabel.setOnClickListener(view -> {
            Intent intent = new Intent(parentForm, InfoListActivity.class);
            intent.putExtra("id", this.currentBooking.getClientAt(0).id);
            intent.putExtra("type", InfoListActivity.TYPE_CLIENT_BALANCE_RESERVED);
            parentForm.formToEntity();
            parentForm.startActivityForResult(intent, EventActivity.MANAGE_BALANCE);
            TrackUtils.onAction(parentForm, "BtnBalance");
        });
        payStatusCheckBox = parentBalanceLayout.findViewById(R.id.payStatusCheckBox);
        costEditText = parentForm.findViewById(R.id.costEditText);
        payStatusCheckBox.setOnCheckedChangeListener(this::onPayStatusCheckBoxCheckedChanged);
    }

    /**
     * Acts only on an unpaid booking with exactly one client. Example: cost 100, balance 70 and
     * bonuses 30 give d = 0, so the switch is checked. A cost of 0 is never checked automatically
     * unless force is set. Checking the switch runs onPayStatusCheckBoxCheckedChanged, which
     * records the payment.
     */
    public void trySetPaid(boolean force) {
        if (!currentBooking.isPaid() && currentBooking.getClientsCount() == 1) {
            parentForm.formToEntity();
            double cost = GUIUtils.safeParseD(costEditText.getText().toString(), 0);
            ClientSynchEntity clientSynchEntity = currentBooking.getClientAt(0);
            // d is the cost minus everything the client can cover from balance and used bonuses;
            // zero or less means fully covered.
            double d = cost - (clientSynchEntity.getBalance() + currentBooking.getBonusesUsed(currentBooking.getClientAt(0)));
            if ((d <= 0 && payStatusCheckBox != null && cost != 0) || force) {
                payStatusCheckBox.setChecked(true);
            }
        }
    }

    public void onPayStatusCheckBoxCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ignored while code is updating the switch, after dispose, and before updatePaymentUI has
        // stored the remaining amount in the tag.
        if (changeControlsDataFromCode || payStatusCheckBox == null || payStatusCheckBox.getTag() == null)
            return;
        if (currentBooking.isDone() || currentBooking.isCanceled()) {
            // Done or canceled bookings keep their payment state, so the toggle is undone.
            compoundButton.setChecked(!isChecked);
            return;
        }
        parentForm.formToEntity();
        ClientSynchEntity client = currentBooking.getClientAt(0);
        Object rest_value = payStatusCheckBox.getTag();
        double rest = rest_value == null ? 0 : (double) rest_value;
        // Unchecking clears the client's payment. Checking with nothing left to pay marks the
        // booking paid with 0. Otherwise the switch is undone and the amount is asked for in a
        // dialog.
        if (!isChecked) {
            currentBooking.resetPayment(client);
            parentForm.entityToForm();
        } else if (rest <= 0) {
            currentBooking.trySetPaid(client, 0.0, false);
            parentForm.entityToForm();
        } else {
            // The switch stays unchecked until the dialog answers; entityToForm then redraws it
            // from the booking.
            compoundButton.setChecked(!isChecked);

            // 12290: signed decimal number input
            GUIUtils.getValueFromDialog(parentForm, String.format(parentForm.getString(R.string.enter_payment_value), client.name), 12290, MathUtils.toMoney(rest), "0", s -> {
                try {
                    // A leading minus is removed before parsing and applied afterwards, so " -15 "
                    // becomes -15. An amount of zero records nothing, but the form is still
                    // redrawn. The add_owe button of the dialog only hides the canceled switch.
                    s = s.trim();
                    int sign = 1;
                    if (s.startsWith("-")) {
                        sign = -1;
                        s = s.substring(1).trim();
                    }
                    double d = sign * GUIUtils.safeParseD(s);
                    if (d != 0) {
                        currentBooking.trySetPaid(currentBooking.getClientAt(0), d, true);
                        this.hasChanges = true;
                    }
                    parentForm.entityToForm();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, parentForm.getString(R.string.add_owe), () -> parentForm.findViewById(R.id.eventCanceledSwitch).setVisibility(View.INVISIBLE));
        }
    }

    public void updatePaymentUI(boolean afterFormToEntity) {
        int clientsCount = currentBooking.getClientsCount();
        // Nothing is drawn with no clients, after dispose (layout null) or below the extended
        // balance mode.
        if (clientsCount == 0 || parentBalanceLayout == null || useBalanceType < ClientBalanceServices.TYPE_EXTENDED)
            return;

        // First visibility pass: only single-client bookings that are neither done nor canceled;
        // the pass at the end also shows the layout for a negative balance.
        boolean isVisible = clientsCount == 1 && !currentBooking.isDone() && !currentBooking.isCanceled();
        parentBalanceLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Right after formToEntity on a paid booking only the layout visibility is updated, and
        // the label and switch keep their contents.
        if (afterFormToEntity && currentBooking.isPaid()) return;

        ClientSynchEntity client = currentBooking.getClientAt(0);
        // Amount paid inside this booking (a null _paidValue counts as 0) plus the bonuses used.
        double valueFromTable = (client._paidValue == null ? 0 : client._paidValue) + currentBooking.getBonusesUsed(client);
        double cost = GUIUtils.safeParseD(costEditText.getText().toString(), 0);
        double paidForBooking = new ClientBalanceServices().getPaidForBooking(client.id, currentBooking.id);
        double availableBalance = client.getAvailableBalance(currentBooking.id);
        // Example: available 50, valueFromTable 20 and paidForBooking 30 give 70 before the event
        // and 100 after it.
        double balanceBeforeEvent = availableBalance + valueFromTable;
        double balanceAfterEvent = balanceBeforeEvent + paidForBooking;
        // When the booking was done before this edit and still is, the stored balance for done
        // bookings replaces the estimate.
        if (initialBooking != null && initialBooking.isDone() && currentBooking.isDone()) {
            balanceAfterEvent = new ClientBalanceServices().getBalanceForDone(client.id, currentBooking.id);
        }

        // The cost is subtracted only after formToEntity and only if the booking was not done
        // before. It also needs either a newly done unpaid booking or a balance that covers the
        // cost. Example: balance before 70 and cost 60 turn an after-balance of 100 into 40.
        if (cost > 0 && (initialBooking == null || !initialBooking.isDone())
                && ((currentBooking.isDone() && !currentBooking.isPaid()) || balanceBeforeEvent >= cost) && afterFormToEntity) {
            balanceAfterEvent -= cost;
        }

        // Amount still to pay: 0 when the booking is paid or cost <= paidForBooking, otherwise for
        // example 80 - 30 = 50. It is stored in the switch tag for the listener and for
        // setBookingComplete.
        double rest = currentBooking.isPaid() || cost <= paidForBooking ? 0 : cost - paidForBooking;
        payStatusCheckBox.setTag(rest);
        // The shown balance becomes 0 when the after-balance equals both the table value and the
        // cost, e.g. all three are 40.
        double balance = balanceAfterEvent == valueFromTable && cost == balanceAfterEvent ? 0 : balanceAfterEvent;

        parentBalanceLabel.setVisibility(!currentBooking.isPaid() && balance != 0 ? View.VISIBLE : View.GONE);
        // A negative balance reads as owed; otherwise it reads as paid when valueFromTable is
        // positive and as total balance when it is not. The amount is always shown without sign,
        // and it is underlined only when available balance plus paidForBooking is non-zero.
        String balanceStr = parentForm.getString(balance >= 0 ? (valueFromTable > 0 ? R.string.paid : R.string.totalBalance) : R.string.owe) + ": " + TextUtilsExt.toMoneyText(Math.abs(balance));
        parentBalanceLabel.setText(availableBalance + paidForBooking == 0 ? balanceStr : GUIUtils.getUnderlinedString(balanceStr));
        // Error colour for debt, default description colour when nothing is available, otherwise
        // the app theme colour.
        parentBalanceLabel.setTextColor(ContextCompat.getColor(parentForm, balance < 0 ? GUIUtils.getThemeColor(parentForm, R.attr.error) : availableBalance == 0 ? GUIUtils.getThemeColor(parentForm, R.attr.fore_color_descr_def) : R.color.apptheme_color));

        parentBalanceLayout.setVisibility((isVisible || balance < 0) && clientsCount == 1 ? View.VISIBLE : View.GONE);
        // The guard keeps setChecked from running the listener's payment logic.
        changeControlsDataFromCode = true;
        payStatusCheckBox.setChecked(currentBooking.isPaid());
        payStatusCheckBox.setVisibility((balance < 0 && currentBooking.isDone()) ? View.GONE : View.VISIBLE);
        changeControlsDataFromCode = false;
        // Caption choice: owed for a done booking in debt; a plain paid caption when the
        // after-balance exceeds the unpaid cost; otherwise an underlined amount, the cost if paid
        // or else the rest, labelled as to-pay when nothing is in the table.
        if (balance < 0 && currentBooking.isDone()) {
            payStatusCheckBox.setText(parentForm.getString(R.string.add_owe));
            payStatusCheckBox.setTextColor(ContextCompat.getColor(parentForm, GUIUtils.getThemeColor(parentForm, R.attr.error)));
        } else if (!currentBooking.isPaid() && balanceAfterEvent > cost) {
            payStatusCheckBox.setText(parentForm.getString(R.string.paid));
            payStatusCheckBox.setTextColor(ContextCompat.getColor(parentForm, GUIUtils.getThemeColor(parentForm, R.attr.fore_color_new)));
        } else {
            String eventStr = parentForm.getString(currentBooking.isPaid() ? R.string.paid : (valueFromTable == 0 ? R.string.event_to_pay_text : R.string.rest)) + ": " + TextUtilsExt.toMoneyText(currentBooking.isPaid() ? cost : rest);
            payStatusCheckBox.setText(GUIUtils.getUnderlinedString(eventStr));
            payStatusCheckBox.setTextColor(ContextCompat.getColor(parentForm, rest <= 0 ? GUIUtils.getThemeColor(parentForm, R.attr.fore_color_new) : R.color.apptheme_color));
        }
    }

    /**
     * Only view references are dropped: updatePaymentUI and the switch listener then return early,
     * while costEditText, a final field, is kept.
     */
    public void dispose() {
        parentForm = null;
        parentBalanceLayout = null;
        parentBalanceLabel = null;
        payStatusCheckBox = null;
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    /**
     * Returns false when the status change must wait, because a payment dialog is open or a client
     * balance is short. Returns true to let it proceed at once when there are no clients, the mode
     * is TYPE_NONE or code is driving the change.
     */
    public boolean setBookingComplete(boolean isComplete) {
        if (currentBooking.getClientsCount() == 0 || useBalanceType == ClientBalanceServices.TYPE_NONE || changeControlsDataFromCode)
            return true;
        if (isComplete) {
            if (useBalanceType == ClientBalanceServices.TYPE_SIMPLE) {
                // Simple mode checks client balances only when the booking was not already done
                // before this edit.
                if ((initialBooking == null || !initialBooking.isDone()) && !checkAllClientsPaid())
                    return false;
            } else if (!currentBooking.isPaid() && payStatusCheckBox != null) {
                // Extended mode first auto-checks the switch when the balance covers the cost,
                // then reads the amount still owed from the tag.
                trySetPaid(false);
                Object payTag = payStatusCheckBox.getTag();
                double rest = payTag == null ? 0 : (double) payTag;
                if (!payStatusCheckBox.isChecked()) {
                    ClientSynchEntity client = currentBooking.getClientAt(0);
                    double finalRest = rest;
                    // With money still owed, a confirmation dialog shows the total. Its positive
                    // button records that amount and redraws, its negative button does nothing,
                    // and completion is refused for now either way.
                    if (rest > 0) {
                        new UserDialog().setShowImage(false).setCancelable(false)
                                .show(parentForm, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.add_owe, 0, R.string.paid},
                                        parentForm.getString(R.string.totalCostU) + " " + MathUtils.toMoney(rest),
                                        new DialogListener() {
                                            @Override
                                            public void onPositiveClick(Object tag) {
                                                if (finalRest != 0) {
                                                    currentBooking.trySetPaid(client, finalRest, true);
                                                    hasChanges = true;
                                                }
                                                parentForm.entityToForm();
                                            }

                                            @Override
                                            public void onNegativeClick(Object tag) {
                                            }
                                        }, true);
                        return false;
                    } else {
                        // Nothing remains to pay, so the booking is marked paid without a dialog.
                        currentBooking.trySetPaid(client, rest, false);
                        hasChanges = true;
                    }
                }
            }
        } else if ((initialBooking == null || !initialBooking.isPaid()) && currentBooking.isPaid()) {
            currentBooking.resetPayment(currentBooking.getClientAt(0));
        }
        return true;
    }

    /**
     * For each client that has a cost entry, d = available balance - income. Example: 30 - 50 =
     * -20. A negative d with no payment recorded shows both status switches again, asks for 20 and
     * returns false. If every client passes, the booking is marked done under the guard, so
     * setBookingComplete and the switch listener return early if entityToForm triggers them.
     */
    private boolean checkAllClientsPaid() {
        HashMap<String, BookingSynchEntity.ClientData> clientsCost = currentBooking.getClientsCosts();
        for (int i = 0; i < currentBooking.getClientsCount(); i++) {
            ClientSynchEntity client = currentBooking.getClientAt(i);
            double availableBalance = client.getAvailableBalance(currentBooking.id);
            BookingSynchEntity.ClientData clientData = clientsCost.get(client.id);
            if (clientData != null) {
                double d = availableBalance - clientData.income;
                if (d < 0 && client._paidValue == null) {
                    parentForm.findViewById(R.id.eventHappenedSwitch).setVisibility(View.VISIBLE);
                    parentForm.findViewById(R.id.eventCanceledSwitch).setVisibility(View.VISIBLE);
                    askForPaymentWhenNegativeBalance(client, d);
                    return false;
                }
            }
        }
        changeControlsDataFromCode = true;
        currentBooking.setStatus(BookingSynchEntity.STATUS_DONE);
        parentForm.entityToForm();
        changeControlsDataFromCode = false;
        return true;
    }

    /**
     * The default amount is the debt as a positive number. OK records the amount, marks the
     * booking done and re-runs checkAllClientsPaid, so the next short client gets its own dialog.
     * Cancel shows both status switches again. The add_owe button records 0 and re-runs the check.
     */
    private void askForPaymentWhenNegativeBalance(ClientSynchEntity client, double rest) {
        GUIUtils.getValueFromDialog(parentForm, String.format(parentForm.getString(R.string.enter_payment_value), client.name),
                12290, MathUtils.toMoney(-rest), "0", parentForm.getString(R.string.ok),
                s -> {
                    try {
                        s = s.trim();
                        int sign = 1;
                        if (s.startsWith("-")) {
                            sign = -1;
                            s = s.substring(1).trim();
                        }

                        // Same sign handling as the pay-switch dialog; an amount of zero leaves
                        // the booking unchanged.
                        double d = sign * GUIUtils.safeParseD(s, 0);
                        if (d != 0) {
                            currentBooking.trySetPaid(client, d, false);
                            currentBooking.setStatus(BookingSynchEntity.STATUS_DONE);
                            this.hasChanges = true;
                            checkAllClientsPaid();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, parentForm.getString(R.string.cancel), s -> {
                    parentForm.findViewById(R.id.eventHappenedSwitch).setVisibility(View.VISIBLE);
                    parentForm.findViewById(R.id.eventCanceledSwitch).setVisibility(View.VISIBLE);
                },
                parentForm.getString(R.string.add_owe), () -> {
                    currentBooking.trySetPaid(client, 0.0, true);
                    checkAllClientsPaid();
                });
    }

    /**
     * Single-client bookings only. The redraw passes false so the label and switch are always
     * refreshed.
     */
    public void resetBalance() {
        if (currentBooking.getClientsCount() == 1) {
            currentBooking.getClientAt(0).resetBalance();
            updatePaymentUI(false);
        }
    }

    public int getPayStatus() {
        // Below TYPE_EXTENDED the stored status is used; otherwise the switch state gives 1 or 0.
        return useBalanceType < ClientBalanceServices.TYPE_EXTENDED ? currentBooking.payStatus : (payStatusCheckBox.isChecked() ? 1 : 0);
    }

}
