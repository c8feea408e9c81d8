/*
 * Gates every paid feature on one number, the level in force, worked out from a cached
 * PaymentStatus. The status is parsed lazily from the stored company setting into a volatile
 * field, and save() and reset() clear that field so the next read parses the setting again.
 * getLevel combines the paid plan, the trial window and the grace period. Each canUse… check
 * compares that level with the level it needs and, given an Activity, shows the tariff dialog.
 * checkLevelChanged mirrors the level into preferences so other code can react when it changes.
 */
package guru.gnom_dev.bl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.payments.ChoosePaymentPlanActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription and feature gate.
 *
 * A new account is in its trial (TRIAL_DAYS from "account_start", stored as "_trialExp") and may
 * use every feature. After the trial only a paid plan opens features, by level:
 * calendar ("CLNT") - the calendar, clients, sync, SMS reminders, income, history;
 * business ("MAIN", plan "specialist") - services, materials, online booking, extended messages,
 * client dates, custom fields, balance and bonuses, call recording, widgets;
 * expert ("FULL", plan "expert") - employees, messengers, overlapping bookings, premium features.
 * The paid state is the "_payStatus" company setting, written only by a confirmed purchase
 * (store billing) or delivered by the server; nothing here makes or accepts a key.
 */
public class PaymentLogic {
    /**
     * With DAY this is 14 × 86,400,000 = 1,209,600,000 ms added to the account start.
     */
    public static final long TRIAL_DAYS = 14;
    /**
     * The first days of a new account, when hints for advanced components are held back.
     */
    public static final long SUPER_TRIAL_DAYS = 3;
    /**
     * One day in milliseconds (86,400,000); every time here is epoch milliseconds, compared with
     * System.currentTimeMillis().
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The levels are ordered: check() passes when getLevel() >= the needed level, so each level
     * includes all lower ones.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_CALENDAR = 1;
    public static final int LEVEL_BUSINESS = 2;
    public static final int LEVEL_EXPERT = 3;

    /**
     * Codes for the dialog text and CURRENT_TARIF; TARIFF_ALL_MESSAGES has no name of its own in
     * getTariffName and shows as the business tariff.
     */
    public static final String TARIFF_CLIENTS = "CLNT";
    public static final String TARIFF_BUSINESS = "MAIN";
    public static final String TARIFF_ALL_MESSAGES = "ALLM";
    public static final String TARIFF_FULL = "FULL";

    /**
     * Null means "not loaded". Volatile makes a reset() on one thread visible to readers on
     * others; two threads loading at once each parse their own full copy.
     */
    private static volatile PaymentStatus currentStatus;

    public static class PaymentStatus {
        /**
         * 0 - never paid; 999 - store subscription (renewed by the store); 400 - payment demanded,
         * the account works until endTime; any other positive code - paid until endTime.
         */
        public int code;
        /**
         * Epoch milliseconds; canWork() and isInGracePeriod() compare it with the current time.
         */
        public long endTime;
        public String activePurchaseId = "";
        public String moneySource = "";
        public String payDevice = "";
        public int demand;
        public long lastSuccessCheckTime;
        public int employeeQuantity = 1;
        /**
         * Serialized as the "ps" array of PaymentInfo objects; a status parsed from an empty
         * setting has an empty list.
         */
        public List<PaymentInfo> listOfPayments = new ArrayList<>();

        /**
         * One recorded purchase, kept in the status JSON with the short keys o, t, u and s.
         */
        public static class PaymentInfo {
            private String orderId;
            private long time;
            private int used;
            private String sku;

            public PaymentInfo(String orderId, long time, int used, String sku) {
                this.orderId = orderId;
                this.time = time;
                this.used = used;
                this.sku = sku;
            }

            public String getOrderId() {
                return orderId;
            }

            JSONObject toJson() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("o", orderId);
                json.put("t", time);
                json.put("u", used);
                json.put("s", sku);
                return json;
            }

            static PaymentInfo fromJson(JSONObject json) {
                // Missing keys fall back to empty strings and zeros, so a partial entry still
                // parses.
                return new PaymentInfo(json.optString("o", ""), json.optLong("t", 0), json.optInt("u", 0), json.optString("s", ""));
            }
        }

        /**
         * True while a plan is paid: a store subscription, or a paid period that has not ended.
         */
        public boolean canWork() {
            if (code == 999) return true;
            // For example, code 5 with an endTime one hour ahead is paid, while code 400 with the
            // same endTime is not (that is the grace period), and code 5 with a past endTime is
            // not.
            return code > 0 && code != 400 && endTime > System.currentTimeMillis();
        }

        boolean isInGracePeriod() {
            return code == 400 && endTime > System.currentTimeMillis();
        }

        public int getEmployeeQuantity() {
            return employeeQuantity;
        }

        int getPlanLevel() {
            // Matched by substring, with "expert" tested first, so "sub_expert_month" gives
            // LEVEL_EXPERT. An empty or unrecognised id gives LEVEL_BUSINESS, not LEVEL_NONE.
            String id = activePurchaseId == null ? "" : activePurchaseId;
            if (id.contains("expert")) return LEVEL_EXPERT;
            if (id.contains("specialist")) return LEVEL_BUSINESS;
            if (id.contains("calendar")) return LEVEL_CALENDAR;
            return LEVEL_BUSINESS;
        }

        String toJsonString() {
            try {
                JSONObject json = new JSONObject();
                json.put("c", code);
                json.put("e", endTime);
                json.put("p", activePurchaseId == null ? "" : activePurchaseId);
                json.put("s", moneySource == null ? "" : moneySource);
                json.put("d", payDevice == null ? "" : payDevice);
                json.put("dm", demand);
                json.put("l", lastSuccessCheckTime);
                json.put("eq", employeeQuantity);
                JSONArray payments = new JSONArray();
                for (PaymentInfo info : listOfPayments) {
                    payments.put(info.toJson());
                }
                json.put("ps", payments);
                // SettingsDA keeps the newest value by this stamp.
                json.put("t", System.currentTimeMillis());
                // The caller must handle null; save() then writes nothing.
                return json.toString();
            } catch (JSONException e) {
                ErrorServices.save(e);
                return null;
            }
        }

        static PaymentStatus fromJsonString(String value) {
            PaymentStatus status = new PaymentStatus();
            // A null or empty setting gives code 0, which counts as never paid and so allows the
            // trial.
            if (TextUtils.isEmpty(value)) return status;
            try {
                // If this constructor throws, no field has been set and the defaults remain; the
                // failure is logged with the raw value.
                JSONObject json = new JSONObject(value);
                status.code = json.optInt("c", 0);
                status.endTime = json.optLong("e", 0);
                status.activePurchaseId = json.optString("p", "");
                status.moneySource = json.optString("s", "");
                status.payDevice = json.optString("d", "");
                status.demand = json.optInt("dm", 0);
                status.lastSuccessCheckTime = json.optLong("l", 0);
                // Defaults to 1 when the key is absent, matching the field's initial value.
                status.employeeQuantity = json.optInt("eq", 1);
                JSONArray payments = json.optJSONArray("ps");
                if (payments != null) {
                    for (int i = 0; i < payments.length(); i++) {
                        JSONObject item = payments.optJSONObject(i);
                        if (item != null) status.listOfPayments.add(PaymentInfo.fromJson(item));
                    }
                }
            } catch (JSONException e) {
                ErrorServices.save(e, "PaymentStatus:" + value);
            }
            return status;
        }

        /**
         * Stores the status as the "_payStatus" company setting (synched to the other devices);
         * the cached copy is dropped so every reader sees the stored one.
         */
        public void save() {
            String value = toJsonString();
            if (value == null) return;
            SettingsServices.set(SettingsServices.PAYMENT_STATUS, value);
            // Written only when non-empty, so a status without a device leaves the stored device
            // setting as it was.
            if (!TextUtils.isEmpty(payDevice)) {
                SettingsServices.set(SettingsServices.PAYMENT_DEVICE, payDevice);
            }
            // Must follow the set() calls, so that the next getCurrentPaymentStatus() parses the
            // value just stored.
            reset();
        }
    }

    public static PaymentStatus getCurrentPaymentStatus() {
        // Read once into a local, so a reset() on another thread between the null test and the
        // return cannot make this return null.
        PaymentStatus status = currentStatus;
        if (status == null) {
            status = PaymentStatus.fromJsonString(SettingsServices.get(SettingsServices.PAYMENT_STATUS, null));
            currentStatus = status;
        }
        return status;
    }

    /**
     * Drops the cached status; the next read takes the stored setting.
     */
    public static void reset() {
        currentStatus = null;
    }

    public static String getAsString() {
        PaymentStatus status = getCurrentPaymentStatus();
        // Adds the trial end and the level in force to the status JSON. The result contains "null"
        // if serialization failed.
        return status.toJsonString() + ";trialExp:" + getTrialExpirationTime() + ";level:" + getLevel();
    }

    // ---------------------------------------------------------------- trial

    /**
     * The trial ends TRIAL_DAYS after the account start.
     */
    public static void defineTrialExpirationDate() {
        long accountStart = SettingsServices.getLong(SettingsServices.USAGE_START, -1);
        // Without a stored account start nothing is written, and getTrialExpirationTime falls back
        // to AccountUtils.
        if (accountStart <= 0) return;
        // For example, an account start of 1,000,000 stores 1,000,000 + 1,209,600,000 =
        // 1,210,600,000.
        SettingsServices.setLong(SettingsServices.TRIAL_EXPIRATION_TIME, accountStart + TRIAL_DAYS * DAY);
    }

    private static long getTrialExpirationTime() {
        long expiration = SettingsServices.getLong(SettingsServices.TRIAL_EXPIRATION_TIME, -1);
        if (expiration <= 0) {
            // A missing stored value is derived from the account start and then read back, so
            // later calls find it stored.
            defineTrialExpirationDate();
            expiration = SettingsServices.getLong(SettingsServices.TRIAL_EXPIRATION_TIME, -1);
        }
        if (expiration <= 0) {
            // no account start stored yet: the trial counts from now
            expiration = AccountUtils.getAccountStart() + TRIAL_DAYS * DAY;
        }
        return expiration;
    }

    /**
     * Only an account that has never paid is in its trial, and only until the trial ends.
     */
    public static boolean isTrialPeriod() {
        // Requires code exactly 0: any recorded payment, even an expired one or a demand (400),
        // ends the trial at once, whatever days remain.
        return getCurrentPaymentStatus().code == 0 && System.currentTimeMillis() < getTrialExpirationTime();
    }

    /**
     * The first SUPER_TRIAL_DAYS of a new, never paid account.
     */
    public static boolean isSuperTrial() {
        if (getCurrentPaymentStatus().code != 0) return false;
        long accountStart = SettingsServices.getLong(SettingsServices.USAGE_START, -1);
        if (accountStart <= 0) return false;
        // With SUPER_TRIAL_DAYS = 3, an account started at time S counts until S + 259,200,000 ms.
        return System.currentTimeMillis() < accountStart + SUPER_TRIAL_DAYS * DAY;
    }

    // ---------------------------------------------------------------- state

    public static boolean hasAnySubscription() {
        return getCurrentPaymentStatus().canWork();
    }

    /**
     * Level of features open now: the paid plan's, all of them in the trial or while a demanded
     * payment is awaited, none otherwise.
     */
    private static int getLevel() {
        PaymentStatus status = getCurrentPaymentStatus();
        // A paid plan needs code > 0 and the trial needs code 0, so the two never overlap. The
        // plan's own level wins, which can be below the level the trial or grace period gives.
        if (status.canWork()) return status.getPlanLevel();
        // Both the trial and a demanded payment (code 400 before endTime) open everything.
        if (isTrialPeriod() || status.isInGracePeriod()) return LEVEL_EXPERT;
        return LEVEL_NONE;
    }

    private static String getLevelCode(int level) {
        switch (level) {
            case LEVEL_CALENDAR:
                return TARIFF_CLIENTS;
            case LEVEL_BUSINESS:
                return TARIFF_BUSINESS;
            case LEVEL_EXPERT:
                return TARIFF_FULL;
            default:
                // Also used for LEVEL_NONE, so CURRENT_TARIF holds "NONE" once nothing is open.
                return "NONE";
        }
    }

    public static boolean canShowUpgradeButton() {
        // Hidden while a plan is paid or the trial runs; shown in the grace period and when
        // nothing is open.
        return !hasAnySubscription() && !isTrialPeriod();
    }

    /**
     * The end of the paid period: Long.MAX_VALUE for a store subscription, the trial end during
     * the trial, 0 without a plan.
     */
    public static long getSubscriptionPaidUntil() {
        PaymentStatus status = getCurrentPaymentStatus();
        if (status.canWork()) {
            return status.code == 999 ? Long.MAX_VALUE : status.endTime;
        }
        // The grace period is tested after the trial, and they cannot both apply, since the trial
        // needs code 0 and grace needs code 400.
        if (isTrialPeriod()) return getTrialExpirationTime();
        if (status.isInGracePeriod()) return status.endTime;
        return 0;
    }

    /**
     * -1 - unknown (no payment), 0 - the store ("g"), 1 - any other source.
     */
    public static int getMoneySource() {
        String source = getCurrentPaymentStatus().moneySource;
        if (TextUtils.isEmpty(source)) return -1;
        // Any non-empty source other than "g" counts as 1.
        return "g".equals(source) ? 0 : 1;
    }

    public static int getDevicesMaxCount() {
        switch (getLevel()) {
            case LEVEL_EXPERT:
                // With 15 employees this gives 16 devices; with 3 it gives the floor of 10. The
                // trial and grace period are LEVEL_EXPERT too, so they also get at least 10.
                return Math.max(10, getCurrentPaymentStatus().getEmployeeQuantity() + 1);
            case LEVEL_BUSINESS:
                return 3;
            case LEVEL_CALENDAR:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Keeps CURRENT_TARIF in step with the level in force; a change (the trial ran out, a plan
     * ended) is announced through PAYMENT_PLAN_CHANGED.
     */
    private static void checkLevelChanged() {
        // The trial gets its own code, although its level is EXPERT, so moving from the trial to a
        // paid expert plan still counts as a change.
        String code = isTrialPeriod() ? "TRIAL" : getLevelCode(getLevel());
        // On the first run the preference is null, so the first call always stores the code and
        // stamps PAYMENT_PLAN_CHANGED.
        if (!TextUtils.equals(code, ExtendedPreferences.get(ExtendedPreferences.CURRENT_TARIF, null))) {
            ExtendedPreferences.set(ExtendedPreferences.CURRENT_TARIF, code);
            ExtendedPreferences.setLong(ExtendedPreferences.PAYMENT_PLAN_CHANGED, System.currentTimeMillis());
        }
    }

    public static void onEventSaved() {
        try {
            // Failures are logged and swallowed so that saving an event never fails because of
            // this check.
            checkLevelChanged();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    /**
     * Takes the newest stored status before messages are saved or sent.
     */
    public static void checkOnSaveMessage() {
        // Dropping the cache first makes the check use a status that may have been synched from
        // another device since the last read.
        reset();
        try {
            checkLevelChanged();
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    // ---------------------------------------------------------------- features

    private static boolean check(Context context, int level, String tariff) {
        // Passes silently when the level suffices. Otherwise the dialog appears only when the
        // context is an Activity, so a service, a receiver or a null context just gets false.
        if (getLevel() >= level) return true;
        if (context instanceof Activity) {
            warnTariffRequired((Activity) context, null, tariff);
        }
        return false;
    }

    public static boolean canUseBasic(Context context) {
        // Each of the following checks needs LEVEL_CALENDAR and names the calendar tariff in its
        // dialog.
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canUseSimpleMessages(Context context) {
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canUseMessages(Context context) {
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canUseSchedule(Context context) {
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canUseFinance(Context context) {
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canUseRepeatEvents(Context context) {
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canUseChangeLog(Context context) {
        return check(context, LEVEL_CALENDAR, TARIFF_CLIENTS);
    }

    public static boolean canSaveChangeLog() {
        // The same test as the calendar checks but with no dialog, for callers without a screen.
        return getLevel() >= LEVEL_CALENDAR;
    }

    public static boolean canUseBusiness(Context context) {
        // From here each check needs LEVEL_BUSINESS; those without a Context never show a dialog.
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseAssistantFunctionality() {
        return getLevel() >= LEVEL_BUSINESS;
    }

    public static boolean canUseMessagesExt(Context context) {
        // Same level as the business checks, but the dialog is asked for TARIFF_ALL_MESSAGES,
        // which getTariffName shows as the business name.
        return check(context, LEVEL_BUSINESS, TARIFF_ALL_MESSAGES);
    }

    public static boolean canUseMessagesAppeals() {
        return getLevel() >= LEVEL_BUSINESS;
    }

    public static boolean canSendSmsOnCallFailed(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseOnlineBooking(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseOnlineBookingFewEvents(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseFewClientsEvents(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseCancelBooking(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseCallRecording(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseWishes(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseAppWidget(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseCustomFields(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseClientBalance(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseBonuses(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseTimeDiscounts(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseEventTemplates(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseEventTextOrder(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseClientGroups(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUsePlaces(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canUseNotes(Context context) {
        return check(context, LEVEL_BUSINESS, TARIFF_BUSINESS);
    }

    public static boolean canKeepRemovedItems() {
        return getLevel() >= LEVEL_BUSINESS;
    }

    public static boolean canUseEmployees(Context context) {
        // These checks need LEVEL_EXPERT, which only an expert plan, the trial or the grace period
        // gives.
        return check(context, LEVEL_EXPERT, TARIFF_FULL);
    }

    public static boolean canUsePremiumFeature(Context context) {
        return check(context, LEVEL_EXPERT, TARIFF_FULL);
    }

    public static boolean canUseExpertFunctionality(Context context) {
        return check(context, LEVEL_EXPERT, TARIFF_FULL);
    }

    public static boolean canUseMessengers(Context context) {
        return check(context, LEVEL_EXPERT, TARIFF_FULL);
    }

    public static boolean canUseEventsOverlap(Context context) {
        return check(context, LEVEL_EXPERT, TARIFF_FULL);
    }

    // ---------------------------------------------------------------- texts and dialogs

    public static String getTariffName(Context context, String tariff) {
        if (TARIFF_CLIENTS.equals(tariff)) {
            return context.getString(R.string.payment_feature_tarif_clients);
        }
        if (TARIFF_FULL.equals(tariff)) {
            return context.getString(R.string.payment_feature_tarif_expert);
        }
        // Anything else, including null and TARIFF_ALL_MESSAGES, gets the business name.
        return context.getString(R.string.payment_feature_tarif_business);
    }

    /**
     * The server's feature list for a tariff, one line each.
     */
    public static String getFeaturesText(JSONArray features) {
        if (features == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < features.length(); i++) {
            Object item = features.opt(i);
            // An object item gives its "n" field and any other item its string form. For example,
            // ["Sync", {"n":"Staff"}, {"x":1}] gives "• Sync\n• Staff", because the empty third
            // entry is skipped.
            String text = item instanceof JSONObject ? ((JSONObject) item).optString("n", "") : String.valueOf(item);
            if (TextUtils.isEmpty(text)) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append("• ").append(text);
        }
        return sb.toString();
    }

    public static void startPaymentWorkflow(Activity activity, String tariff) {
        // A null activity does nothing, not even the tracking event.
        if (activity == null) return;
        TrackUtils.onAction("Payment", "StartWorkflow", "t", tariff == null ? "" : tariff);
        ChoosePaymentPlanActivity.startPaymentWorkflow(activity);
    }

    public static void warnHigherSubscriptionRequired(Activity activity, boolean expert) {
        warnTariffRequired(activity, null, expert ? TARIFF_FULL : TARIFF_BUSINESS);
    }

    public static void showForcePaymentCantConnectServerDialog(Activity activity, String message) {
        // Prepends the given message to the usual "tariff needed" text, asking for the calendar
        // tariff.
        warnTariffRequired(activity, message, TARIFF_CLIENTS);
    }

    private static void warnTariffRequired(Activity activity, String message, String tariff) {
        // Skipped for a null or finishing activity, which could not show a dialog.
        if (activity == null || activity.isFinishing()) return;
        String text = String.format(activity.getString(R.string.need_xx_tariff), getTariffName(activity, tariff));
        if (!TextUtils.isEmpty(message)) {
            text = message + "\n\n" + text;
        }
        TrackUtils.onAction("Payment", "TariffRequired", "t", tariff);
        new UserDialog().show(activity, 1, new int[]{R.string.tarifs, 0, R.string.ok}, text, new DialogListener() {
            @Override
            public void onNegativeClick(Object data) {
                // This button leads to the plan choice; dismissing the dialog leaves the feature
                // closed, since check() has already returned false.
                startPaymentWorkflow(activity, tariff);
            }
        }, false);
    }
}
