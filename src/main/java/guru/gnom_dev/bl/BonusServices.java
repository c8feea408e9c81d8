/*
 * Keeps each client's bonus balance in step with their bookings and shows the dialogs for earning
 * and spending bonuses. When a booking's status changes, updateBonusesForEvent either recomputes
 * the bonus rows tied to that booking (earned, spent, greeting and referral rows) or marks them
 * deleted. It saves them through BonusDA, then recalculates from the database the stored total of
 * every client those rows touch. calculateEventBonuses derives what a client earns from a booking
 * using that client's BonusSchema, and checkClient expires rows that have aged out. The UI part
 * lets the user edit earned bonuses and apply spendable ones, capped by getMaxAvailableBonuses.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.entities_pack.BonusSchema;
import guru.gnom_dev.entities_pack.BonusSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.ui.activities.EventActivity;
import guru.gnom_dev.ui.activities.EventClientListActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PreferenceBonusesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;

/**
 * Sync service for bonus rows; the static helpers below use no instance state.
 */
public class BonusServices extends SynchService {
    @Override
    protected List<BaseSynchEntity> getChanges() {
        // A List<BonusSynchEntity> is not a List<BaseSynchEntity> in Java generics, so the result
        // is cast through List<?>; the cast is unchecked and relies on every element being a
        // BaseSynchEntity.
        return (List<BaseSynchEntity>) (List<?>) new BonusDA().getChanged();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return new BonusDA();
    }

//region for update
    synchronized static public void updateBonusesForEvent(BookingSynchEntity booking, boolean isDeletedEvent) {
        // There are three paths. For a deleted event the stored rows are first marked deleted and
        // saved, then recomputed by addBonusesForEvent. A done event only recomputes, and any
        // other status marks all rows of the booking deleted. The list returned by the step that
        // ran last is the one used to refresh client totals.
        List<BonusSynchEntity> bonuses = null;
        if (isDeletedEvent) {
            removeBonusesForEvent(booking);
            bonuses = addBonusesForEvent(booking);
        } else if (booking.getStatus() == BookingSynchEntity.STATUS_DONE) {
            // event is done
            bonuses = addBonusesForEvent(booking);
        } else {
            bonuses = removeBonusesForEvent(booking);
        }
        // Null means the booking was null or new, or had no lead client, so nothing was written
        // and no totals need refreshing.
        if (bonuses != null) updateClientBonuses(bonuses);
    }

    /**
     * Recomputes every bonus row of a booking and saves them in one batch, returning both the
     * produced rows and the outdated ones. Returns null without writing for a null or unsaved
     * booking, or when the first client slot is empty.
     */
    private static List<BonusSynchEntity> addBonusesForEvent(BookingSynchEntity booking) {
        if (booking == null || booking.isNew()) return null;
        ClientSynchEntity leadClient = booking.getClientAt(0);
        if (leadClient == null) return null;
        BonusDA bonusDA = BonusDA.getInstance();
        // Each helper below reuses the stored row of its type and client. Rerunning then updates
        // that row's id instead of adding another.
        List<BonusSynchEntity> additionalBonuses = bonusDA.getByEntityId(booking.id);
        // Collects the rows produced in this pass; the friend-level helper checks it so one stored
        // row is claimed at most once.
        List<BonusSynchEntity> bonuses = new ArrayList<>();
        ClientSynchEntity client = null;
        for (int i = 0; i < booking.getClientsCount(); i++) {
            client = booking.getClientAt(i);
            // A client who spent bonuses on this booking gets only the spending row and earns
            // nothing from it, a client with a negative balance gets nothing, and every other
            // client gets the event, greeting and referral rows.
            if (booking.getBonusesUsed(client) > 0) {
                useBonusesForEventComplete(client, booking,
                        additionalBonuses, bonuses);
            } else if (client.getBalance() < 0) {
                continue;
            } else {
                addBonusesForEventComplete(client, booking,
                        additionalBonuses, bonuses);
                BonusSchema schema = client.getBonusSchema();
                addBonusesForNewCustomer(client, booking,
                        additionalBonuses, bonuses, schema);
                addBonusesForFriends(client, booking,
                        additionalBonuses, bonuses, schema);
            }
        }
        // Stored rows no longer produced, such as a greeting row once the client has an earlier
        // booking, are marked deleted and appended so the same batch save updates them.
        markOutdatedBonuses(additionalBonuses, bonuses);
        //save in DB
        bonusDA.insertOrUpdate(bonuses, false);
        return bonuses;
    }

    /**
     * Builds the row recording what the client spent on the booking; its value is the negated used
     * amount, so 150 used gives -150, dated at the booking start.
     */
    private static void useBonusesForEventComplete(ClientSynchEntity LeadClient, BookingSynchEntity booking, List<BonusSynchEntity> additionalBonuses, List<BonusSynchEntity> bonuses) {
        BonusSynchEntity bononForEvent = null;
        for (BonusSynchEntity b : additionalBonuses) {
            if (b.type == BonusSynchEntity.TYPE_APPLIED && LeadClient.id.equals(b.clientId)) {
                bononForEvent = b;
                break;
            }
        }
        if (bononForEvent == null) {
            bononForEvent = new BonusSynchEntity();
            bononForEvent.id = MathUtils.getNewUUID();
            bononForEvent.entityId = booking.id;
            bononForEvent.clientId = LeadClient.id;
        }
        bononForEvent.type = 1;
        bononForEvent.description = "";
        bononForEvent.value = -booking.getBonusesUsed(LeadClient);
        bononForEvent.created = booking.startDt;
        bonuses.add(bononForEvent);

    }

    /**
     * Earned row for the booking; its value is whatever amount is stored on the booking for this
     * client by calculateEventBonuses or the edit dialog, and it may be zero.
     */
    private static void addBonusesForEventComplete(ClientSynchEntity client, BookingSynchEntity booking, List<BonusSynchEntity> additionalBonuses, List<BonusSynchEntity> bonuses) {
        BonusSynchEntity bononForEvent = null;
        for (BonusSynchEntity b : additionalBonuses) {
            if (b.type == BonusSynchEntity.TYPE_EVENT_COMPLETE && client.id.equals(b.clientId)) {
                bononForEvent = b;
                break;
            }
        }
        if (bononForEvent == null) {
            bononForEvent = new BonusSynchEntity();
            bononForEvent.id = MathUtils.getNewUUID();
            bononForEvent.entityId = booking.id;
            bononForEvent.clientId = client.id;
        }
        bononForEvent.type = 0;
        bononForEvent.description = "";
        bononForEvent.value = booking.getBonus(client);
        bononForEvent.created = booking.startDt;
        bonuses.add(bononForEvent);
    }

    private static void addBonusesForNewCustomer(ClientSynchEntity client, BookingSynchEntity booking, List<BonusSynchEntity> additionalBonuses, List<BonusSynchEntity> bonuses, BonusSchema schema) {
        // A greeting row is written only when the schema sets a nonzero start bonus and the client
        // has no booking before this one.
        if (schema.getStartBonus() == 0) return;
        //check new or not
        List<BookingSynchEntity> bookings = BookingDA.getInstance().getLastBookingsByClientId(client.id, booking.startDt - 1, 1, true);
        if (bookings.size() > 0) return;
        BonusSynchEntity bononForEvent = null;
        for (BonusSynchEntity b : additionalBonuses) {
            if (b.type == BonusSynchEntity.TYPE_GREETINGS && client.id.equals(b.clientId)) {
                bononForEvent = b;
                break;
            }
        }
        if (bononForEvent == null) {
            bononForEvent = new BonusSynchEntity();
            bononForEvent.id = MathUtils.getNewUUID();
            bononForEvent.entityId = booking.id;
            bononForEvent.clientId = client.id;
        }
        bononForEvent.type = 2;
        bononForEvent.description = "";
        bononForEvent.value = schema.getStartBonus();
        bononForEvent.created = booking.startDt;
        bonuses.add(bononForEvent);
    }

    private static void addBonusesForFriends(ClientSynchEntity client, BookingSynchEntity booking, List<BonusSynchEntity> additionalBonuses, List<BonusSynchEntity> bonuses, BonusSchema schema) {
        // When the schema limits referral payouts to a number of days, nothing goes up the chain
        // once the client's first booking is older than that window; 30 days is 30 × 86400000 =
        // 2,592,000,000 ms. A first booking time of 0 or less applies no limit.
        if (schema.getAddValueForLevelDuration() != 0) {
            long firstBookingTime = BookingDA.getInstance().getFirstBookingTimeByClientId(client.id);
            if (firstBookingTime > 0 && firstBookingTime + schema.getAddValueForLevelDuration() * 86400000L < System.currentTimeMillis())
                return;
        }
        // Walks up to three levels of the referral chain through leadClientId, paying each level
        // its schema value. A level with zero value is skipped before the chain advances, so the
        // next nonzero level pays the lead one step above the last client reached. The walk stops
        // at a missing lead.
        for (int i = 1; i < 4; i++) {
            if (schema.getAddValueForLevel(i, booking) == 0) continue;
            client = ClientsDA.getInstance().getClientById(client.leadClientId);
            if (client == null) break;
            addBonusesForFriendOfLevel(i, client, booking, additionalBonuses, bonuses, schema);
        }
    }

    private static void addBonusesForFriendOfLevel(int friendLevel, ClientSynchEntity leadClient, BookingSynchEntity booking, List<BonusSynchEntity> additionalBonuses, List<BonusSynchEntity> bonuses, BonusSchema schema) {
        BonusSynchEntity bononForEvent = null;
        for (BonusSynchEntity b : additionalBonuses) {
            // Skipping rows already in bonuses means two clients of the same booking who share a
            // referrer cannot reuse one stored row; each gets its own row of this level.
            if (b.type == BonusSynchEntity.TYPE_FRIEND_LEVEL_0 + friendLevel && leadClient.id.equals(b.clientId) && !bonuses.contains(b)) {
                bononForEvent = b;
                break;
            }
        }
        if (bononForEvent == null) {
            bononForEvent = new BonusSynchEntity();
            bononForEvent.id = MathUtils.getNewUUID();
            bononForEvent.entityId = booking.id;
            bononForEvent.clientId = leadClient.id;
        }
        // Level types are 10 plus the level, so levels 1 to 3 write 11, 12 and 13.
        bononForEvent.type = 10 + friendLevel;
        bononForEvent.description = "";
        bononForEvent.value = schema.getAddValueForLevel(friendLevel, booking);
        bononForEvent.created = booking.startDt;
        bonuses.add(bononForEvent);
    }

    /**
     * Matches by id. Rows reused by the helpers keep their status, while stored rows whose ids are
     * absent from the new list are marked deleted. newBonuses is changed in place.
     */
    private static void markOutdatedBonuses(List<BonusSynchEntity> oldBonuses, List<BonusSynchEntity> newBonuses) {
        Map<String, BonusSynchEntity> newBonusesMap = new HashMap<>();
        for (BonusSynchEntity b : newBonuses) {
            newBonusesMap.put(b.id, b);
        }
        for (BonusSynchEntity b : oldBonuses) {
            if (!newBonusesMap.containsKey(b.id)) {
                b.status = BonusSynchEntity.STATUS_DELETED;
                newBonuses.add(b);
            }
        }
    }

    /**
     * Marks every stored row of the booking deleted, saves them at once and returns them so the
     * client totals can be recomputed.
     */
    private static List<BonusSynchEntity> removeBonusesForEvent(BookingSynchEntity booking) {
        if (booking == null || booking.isNew()) return null;
        new BonusDA();
        BonusDA bonusDA = BonusDA.getInstance();
        List<BonusSynchEntity> oldBonuses = bonusDA.getByEntityId(booking.id);
        for (BonusSynchEntity b : oldBonuses) {
            b.status = BonusSynchEntity.STATUS_DELETED;
        }
        bonusDA.insertOrUpdate(oldBonuses, false);
        return oldBonuses;
    }

    /**
     * Recomputes each affected client's total from the database rather than adding deltas, so
     * running it twice gives the same totals. Only clients whose total changed are saved, in one
     * batch.
     */
    private static void updateClientBonuses(List<BonusSynchEntity> bonuses) {
        double bonusSum;
        ClientSynchEntity client;
        List<ClientSynchEntity> changedClients = new ArrayList<>();
        for (BonusSynchEntity b : bonuses) {
            client = b.getClient();
            if (client != null) {
                bonusSum = BonusDA.getInstance().getBonusesForClient(client.id);
                if (bonusSum != client.getBonuses()) {
                    client.setBonuses(bonusSum);
                    changedClients.add(client);
                }
            }
        }
        ClientsDA.getInstance().insertOrUpdate(changedClients);
    }

    /**
     * Expires old bonus rows of a client and resets the client's total to what remains. Nothing
     * happens for a null client, a zero total, disabled bonuses or a schema without a positive
     * expiration period.
     */
    public static void checkClient(ClientSynchEntity client) {
//remove outdated
        if (client == null || client.getBonuses() == 0 || !useBonuses()) return;
        BonusSchema schema = new BonusSchema();
        if (schema.getExpirationDays() <= 0) return;

        long currentTime = System.currentTimeMillis();
        List<BonusSynchEntity> clientBonuses = BonusDA.getInstance().getActiveByClientId(client.id);
        double usableBonus = 0;
// go desc and get first about to delete
        BonusSynchEntity bonus;
        int i = clientBonuses.size() - 1;
        long checkingDate = schema.getExpirationDays() * 86400000L;
        // Walks from the last row toward the first, and each kept row becomes the new reference
        // time, so the window restarts at every bonus. With 30 days and rows at days 0, 20 and 45,
        // checked on day 60, the gaps are 15, 25 and 20 days and all rows are kept. A row 30 or
        // more days before the next kept one expires, along with every row before it.
        while (i >= 0) {
            bonus = clientBonuses.get(i);
            if (currentTime - bonus.created >= checkingDate) break;
            usableBonus += bonus.value;
            // Kept rows leave the list, so what remains afterwards is exactly the set of rows to
            // expire.
            clientBonuses.remove(i);
            currentTime = bonus.created;

            i--;
        }
//mark outdated
        for (BonusSynchEntity b : clientBonuses) {
            b.status = BonusSynchEntity.STATUS_EXPIRED;
        }
        if (clientBonuses.size() > 0)
            BonusDA.getInstance().insertOrUpdate(clientBonuses);
//Update client
        if (client.getBonuses() != usableBonus) {
            client.setBonuses(usableBonus);
            ClientsDA.getInstance().insertOrUpdate(Arrays.asList(client));
        }
    }
//endregion

    // region for show

    public static boolean useBonuses() {
        // Bonuses are on only when the payment rules allow them and the use_bonus setting, off by
        // default, is set.
        return PaymentLogic.canUseBonuses(null) && SettingsServices.getBool("use_bonus", false);
    }

    /**
     * Stores the computed earned bonus for every client slot of the booking, skipping empty slots.
     */
    public static void calculateEventBonuses(BookingSynchEntity booking) {
        if (booking == null) return;
        ClientSynchEntity client;
        for (int i = 0; i < booking.getClientsCount(); i++) {
            client = booking.getClientAt(i);
            if (client == null) continue;
            booking.setBonus(calculateEventBonuses(booking, client), client);
        }
    }

    public static double calculateEventBonuses(BookingSynchEntity booking, ClientSynchEntity client) {
        if (booking == null || client == null) return 0;
        BonusSchema bonusSchema = client.getBonusSchema();
        // Per-client costs are used when present; otherwise the booking's totals are split evenly,
        // so income 3000 over 3 clients gives 1000 each.
        BookingSynchEntity.ClientData clientData = booking.getClientsCosts().get(client.getId());

        double priceBase;
        double income;

        if (clientData != null) {
            priceBase = clientData.outcome;
            income = clientData.income;
        } else {
            priceBase = booking.getOutcome() / booking.getClientsCount();
            income = booking.getIncome() / booking.getClientsCount();
        }

        // For a lone client on a percent-of-income schema that excludes goods, the client's goods
        // cost is taken out of the income first.
        if ((booking.getClientsCount() == 1) &&
                (bonusSchema.getAddType() == 0) &&
                (!bonusSchema.getUseBonusForGoods()))
            income -= booking.getClientGoodsCost();

        double result;
        // Add type 0 is a percent of income, 1 a percent of income minus the outcome share, and 2
        // a fixed amount; other types earn nothing. With addValue 5 and income 2000, type 0 gives
        // 100; with an outcome of 1200, type 1 gives 40.
        switch (bonusSchema.getAddType()) {
            case 0:
                result = MathUtils.round(bonusSchema.getAddValue() * income / 100, 2);
                break;
            case 1:
                result = MathUtils.round(bonusSchema.getAddValue() * (income - priceBase) / 100, 2);
                break;
            case 2:
                result = bonusSchema.getAddValue();
                break;
            default:
                return 0;
        }
        // Negative results, such as a margin below cost under type 1, become 0.
        return Math.max(result, 0);
    }

    /**
     * Records a manual adjustment tied to no booking (empty entityId, type 5), dated now, then
     * refreshes the client's stored total; a negative changeValue deducts.
     */
    public static void addClientBonusChange(String clientId, double changeValue, String comment) {
        BonusSynchEntity changeBonus = new BonusSynchEntity();
        changeBonus.id = MathUtils.getNewUUID();
        changeBonus.entityId = "";
        changeBonus.clientId = clientId;
        changeBonus.type = 5;
        changeBonus.description = comment;
        changeBonus.value = changeValue;
        changeBonus.created = System.currentTimeMillis();
        List<BonusSynchEntity> changeBonuses = new ArrayList<>();
        changeBonuses.add(changeBonus);
        BonusDA.getInstance().insertOrUpdate(changeBonuses);
        BonusServices.updateClientBonuses(changeBonuses);
    }

    // region UI

    public static double getMaxAvailableBonuses(ClientSynchEntity client, double income, String eventId) {
        if (client == null) return 0;
        // A zero balance returns at once, before the schema is read.
        double bonuses = BonusDA.getInstance().getBonusesForClient(client.id, new String[]{eventId});
        if (bonuses == 0) return 0;
        BonusSchema bonusSchema = client.getBonusSchema();
        double maxCanUse;
        // Usage type 0 caps spending at a percent of income; any other type uses a fixed amount
        // that may not exceed income. Both are also capped by the balance. With income 1000, max
        // usage 30 and balance 500, type 0 gives 300 and the other types give 30.
        if (bonusSchema.getMaxUsageType() == 0)
            maxCanUse = Math.min(income * bonusSchema.getMaxUsage() / 100, bonuses);
        else
            maxCanUse = Math.min(Math.min(bonusSchema.getMaxUsage(), income), bonuses);

        return maxCanUse;
    }

    /**
     * Shows the earned-bonus editor for one client of a booking. OK writes the typed amount, the
     * refresh icon refills the recalculated amount, and the use button opens the spending dialog.
     */
    public static void showBonusDialog(Activity activity, BookingSynchEntity booking, ClientSynchEntity client, final Double totalValue, final Double bonusValue, final Action0 useBonusAction) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.bonuses) + ", " + activity.getString(R.string.totalU).toLowerCase() + ": " + MathUtils.toMoney(totalValue));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id1) -> dialog.cancel());
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_bonus_input, null);
        final EditText text = (EditText) dialogView.findViewById(R.id.editTextView);
        text.setText(MathUtils.toMoney(bonusValue) + "");
        text.setHint("0");
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        GUIUtils.showKeyboard(text, true);
        // The booking is changed and the screen refreshed only when the entered value differs from
        // the one shown; an entry that does not parse counts as 0.
        alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id1) -> {
            GUIUtils.hideKeyboard(text);
            double value = GUIUtils.safeParseD(text.getText().toString(), 0);
            if (value != bonusValue) {
                booking.setBonus(value, client);
                if (activity instanceof EventActivity)
                    ((EventActivity) activity).clientPanelHelper.dataToForm();
                else if (activity instanceof EventClientListActivity)
                    ((EventClientListActivity) activity).loadData();
            }
            dialog.cancel();
        });
        // Replaces the cancel handler set above, so cancelling also hides the keyboard.
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id12) -> {
            GUIUtils.hideKeyboard(text);
            dialog.cancel();
        });

        alertDialogBuilder.setView(dialogView);
        AlertDialog newDialog = alertDialogBuilder.create();
        //setup refresh button
        View imageButton = dialogView.findViewById(R.id.refreshImageView);
        imageButton.setOnClickListener(v -> {
            String newValue = MathUtils.toMoney(calculateEventBonuses(booking, client)) + "";
            text.setText(newValue);
        });

        //set up use bonus button
        Button useBonusesButton = (Button) dialogView.findViewById(R.id.useBonusButton);
        double eventIncome = booking.getIncome() / booking.getClientsCount();
        double maxCanUse = getMaxAvailableBonuses(client, eventIncome, booking.id);
        if (maxCanUse <= 0) {
            useBonusesButton.setVisibility(View.GONE);
        } else {
            // Capped again by the per-client income, which only changes the result when a percent
            // setting is above 100.
            maxCanUse = Math.min(maxCanUse, eventIncome);

            final double finalMax = maxCanUse;

            useBonusesButton.setOnClickListener(v -> {
                // The editor closes before spending starts, and for an event still in the future
                // the user must confirm first.
                newDialog.dismiss();
                if (booking.startDt > System.currentTimeMillis())
                    new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}, activity.getString(R.string.apply_bonus_before_event_time), new DialogListener() {
                        @Override
                        public void onPositiveClick(Object data) {
                            showApplyBonusDialog(activity, finalMax, booking, client, useBonusAction);
                        }
                    }, true);
                else
                    showApplyBonusDialog(activity, finalMax, booking, client, useBonusAction);
            });
        }
        newDialog.setOnDismissListener((dialogInterface) -> {
        });
        newDialog.show();
    }

    /**
     * Asks how much to spend, up to maxCanUse. Larger entries are cut to the maximum, and 0 clears
     * this client's spending. Nonzero spending recalculates earned bonuses for all clients of the
     * booking and then runs useBonusAction. The extra button opens bonus settings, and nothing is
     * shown if the activity is finishing.
     */
    private static void showApplyBonusDialog(Activity activity, double maxCanUse, BookingSynchEntity booking, ClientSynchEntity client, Action0 useBonusAction) {
        if (activity.isFinishing()) return;
        GUIUtils.getValueFromDialog(activity, String.format(activity.getString(R.string.use_bonus_with_max), MathUtils.toMoney(maxCanUse)), InputType.TYPE_CLASS_NUMBER, MathUtils.toMoney(maxCanUse), "", (String t) -> {
                    double doubleT = GUIUtils.safeParseD(t, 0);
                    doubleT = doubleT > maxCanUse ? maxCanUse : doubleT;
                    if (doubleT == 0) {
                        booking.resetUsedBonus(client.getId());
                    } else {
                        booking.setBonusUsed(client, doubleT);
                        BonusServices.calculateEventBonuses(booking);
                    }
                    if (activity instanceof EventActivity)
                        ((EventActivity) activity).entityToForm();
                    if (doubleT != 0) if (useBonusAction != null) useBonusAction.call();
                }, activity.getString(R.string.setup_short_title),
                () -> activity.startActivity(new Intent(activity, PreferenceBonusesActivity.class)));
    }
//endregion

//endregion
}
