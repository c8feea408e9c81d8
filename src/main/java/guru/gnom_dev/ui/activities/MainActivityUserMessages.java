/*
 * Decides whether the main screen should show a one-off prompt and, if so, shows it through
 * UserDialog or PersonalMessageDialog. Each check reads flags from ExtendedPreferences or
 * SettingsServices, and the dialog callbacks write those flags back so that a prompt is not
 * repeated or is re-offered only after a delay. The review state is kept as a semicolon-separated
 * string in "review_v", and the Instagram and vcard state as JSON per network in "ask_social".
 * Most methods return true once a dialog has been shown or scheduled, so a caller can stop after
 * one prompt, but alertUserTimeZoneChanged works the other way round. Some dialogs are posted
 * through a Handler with a one-second delay.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.NavigationMenuItemSetting;
import guru.gnom_dev.messages.sms.StoreSpecificUtils;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.network.DataSynchService;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.phone.PhoneCallService;
import guru.gnom_dev.ui.activities.clients.ClientSearchActivity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.PersonalMessageDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceComponentsActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceGeneralActivity;
import guru.gnom_dev.ui.activities.settings.PreferenceScheduleActivity;

import java.util.List;

import org.json.JSONObject;

import rx.functions.Action0;

/**
 * Holds no fields, so all state between calls lives in the preference stores read and written
 * below.
 */
public class MainActivityUserMessages {

    /**
     * The passed text goes only to tracking; the dialog shows a fixed resource message with a
     * single OK button. A null activity returns before anything is tracked.
     */
    public static void showMessageForUnableToSynch(Activity activity, String text) {
        if (activity == null)
            return;

        TrackUtils.onAction(activity, "FailDbLoad", "msg", text);
        // In the button arrays used in this class, the first slot goes with onNegativeClick, the
        // middle with onNeutralClick and the last with onPositiveClick, as the listeners further
        // down show.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new String[]{null, null, activity.getString(R.string.ok)}, activity.getString(R.string.unable_load_db_data_msg), null, true);
    }

    public static void showMessageThanksForFeedback(MainActivity activity) {
        if (activity == null)
            return;
        // The anonymous listener overrides nothing, so the button triggers no extra action here.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_THANKS, new String[]{null, null, activity.getString(R.string.imglad)}, activity.getString(R.string.thanks_for_feedback), new DialogListener() {
        }, true);
    }

    public static void showMessageAboutOldSubscription(MainActivity activity) {
        if (activity == null)
            return;

        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, activity.getString(R.string.ok)}, activity.getString(R.string.user_have_old_subscription), new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {
                // Only the positive button clears NEED_INFORM_ABOUT_OLD_SUBSCRIPTION, by storing 0
                // after sending the user to the store.
                GUIUtils.goToGooglePlay(activity);
                TrackUtils.onAction(this, "GotoChangeSubscr");
                ExtendedPreferences.setLong("NEED_INFORM_ABOUT_OLD_SUBSCRIPTION", 0);
            }
        }, true);
    }

    public static void showChangeNavMenuDialog(Activity activity) {
        if (activity == null)
            return;

        // Non-admin accounts get no dialog and no feedback.
        if (!ChildAccountEntity.getCurrent().isAdmin())
            return;

        // The int form takes resource ids, with 0 in the middle slot for no neutral button. Only
        // the last button, "setup", has a handler, which opens PlainListActivity in menu-items
        // mode.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok, 0, R.string.setup_title}, activity.getString(R.string.info_menu_setup), new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {
                Intent intent = new Intent(activity, PlainListActivity.class);
                intent.putExtra("kind", PlainListActivity.KIND_MENU_ITEMS);
                activity.startActivity(intent);
            }
        }, true);
    }

    /**
     * The flag is written only in onPositiveClick, so until OK is pressed each call shows the hint
     * again and returns true.
     */
    public static boolean askUserToMakeLastCallMeeting(MainActivity activity) {
        if (ExtendedPreferences.getInt("INFORMED_ABOUT_LONG_CLICK", 0) == 1)
            return false;

        String message = activity.getString(R.string.hint_call_and_make_meeting);
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, activity.getString(R.string.ok)}, message, new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {
                ExtendedPreferences.setInt("INFORMED_ABOUT_LONG_CLICK", 1);
            }
        }, true);

        return true;
    }

    public static boolean showInfoForClientPanel(Activity activity) {
        if (activity == null)
            return false;

        // Accounts in the super-trial state never get this prompt.
        if (PaymentLogic.isSuperTrial())
            return false;

        String message;
        // A pending overlay request takes priority over the caller-info hint below. If overlay
        // drawing is already allowed, the flag is cleared with no dialog and the method falls
        // through to return false.
        if (ExtendedPreferences.getBool("NEED_SHOW_OVERLAY_PERMISSION", false)) {
            if (!Settings.canDrawOverlays(activity)) {
                message = activity.getString(R.string.install_caller_info);
                new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.ignore, 0, R.string.got_it}, message, new DialogListener() {
                    @Override
                    public void onPositiveClick(Object obj) {
                        Intent intent = new Intent(activity, PreferenceComponentsActivity.class);
                        // This extra is set only in this branch, unlike the plain settings launch
                        // in the Android O branch below.
                        intent.putExtra("StartOverlayAsk", 1);
                        activity.startActivity(intent);

                        // Both buttons clear the flag, so this request is shown at most once,
                        // whichever choice is made.
                        ExtendedPreferences.setBool("NEED_SHOW_OVERLAY_PERMISSION", false);
                    }

                    @Override
                    public void onNegativeClick(Object obj) {
                        ExtendedPreferences.setBool("NEED_SHOW_OVERLAY_PERMISSION", false);
                    }
                }, true);

                return true;
            } else
                ExtendedPreferences.setBool("NEED_SHOW_OVERLAY_PERMISSION", false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs only on Android O and later when no overlay request is pending. If
            // INFO_ABOUT_CLIENT_PANEL_SHOWN is already 1, nothing happens and the method returns
            // false. If caller info is already installed, the flag is set without a dialog.
            if (ExtendedPreferences.getInt("INFO_ABOUT_CLIENT_PANEL_SHOWN", 0) != 1)
                if (!StoreSpecificUtils.isCallerInfoInstalled()) {
                    message = activity.getString(R.string.install_caller_info);
                    new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new int[]{R.string.ignore, 0, R.string.got_it}, message, new DialogListener() {
                        @Override
                        public void onPositiveClick(Object obj) {
                            Intent intent = new Intent(activity, PreferenceComponentsActivity.class);
                            activity.startActivity(intent);

                            // Both buttons set the flag to 1, so the hint is offered only once.
                            ExtendedPreferences.setInt("INFO_ABOUT_CLIENT_PANEL_SHOWN", 1);
                        }

                        @Override
                        public void onNegativeClick(Object obj) {
                            ExtendedPreferences.setInt("INFO_ABOUT_CLIENT_PANEL_SHOWN", 1);
                        }
                    }, true);

                    return true;
                } else
                    ExtendedPreferences.setInt("INFO_ABOUT_CLIENT_PANEL_SHOWN", 1);
        } else if (SettingsServices.getInt("prefs_open_app_type", 0) != PhoneCallService.PREFERENCE_OPT_OPEN_ON_CALL_NO && !Settings.canDrawOverlays(activity)) {
            // Reached only below Android O, when the open-on-call preference is not the "no"
            // option and overlay drawing is not granted. It asks for the permission through
            // PhoneUtils and marks the hint as shown at once.
            PhoneUtils.checkPermissionForPopup(activity, 1, null, R.string.ask_for_overlay_permission);
            ExtendedPreferences.setInt("INFO_ABOUT_CLIENT_PANEL_SHOWN", 1);
            return true;
        }

        return false;
    }

    /**
     * Returns true when there is nothing to show (null activity, flag 0, or not the main device)
     * and false once the dialog is shown, which is the reverse of the other methods here.
     */
    public static boolean alertUserTimeZoneChanged(MainActivity activity) {
        if (activity == null)
            return true;

        if (ExtendedPreferences.getInt("tzChanged", 0) == 0)
            return true;

        if (!DeviceServices.isMainDevice())
            return true;

        // The first slot, "setup", maps to onNegativeClick and opens the schedule settings for the
        // current account. OK only clears the flag. Both paths reset tzChanged, so the alert
        // appears once per change.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new String[]{activity.getString(R.string.setup_title), null, activity.getString(R.string.ok)}, activity.getString(R.string.time_zone_is_changed), new DialogListener() {
            public void onPositiveClick(Object obj) {
                ExtendedPreferences.setInt("tzChanged", 0);
            }

            public void onNegativeClick(Object obj) {
                ExtendedPreferences.setInt("tzChanged", 0);

                Intent intent = new Intent(activity, PreferenceScheduleActivity.class);
                intent.putExtra("employeeId", ChildAccountEntity.getCurrentAccountId());
                activity.startActivity(intent);
            }
        }, true);

        return false;
    }

    public static boolean checkForAwaitingClients(MainActivity activity, BookingSynchEntity booking, BookingSynchEntity bookAsHint) {
        if (activity == null || booking == null)
            return false;

        // Deleted and canceled both count as a freed slot.
        boolean bookingCancelled = booking.getStatus() == BookingSynchEntity.STATUS_DELETED || booking.getStatus() == BookingSynchEntity.STATUS_CANCELED;
        // A hint booking offers its slot when its eventType ends in digit 0, its status is NONE,
        // and it does not overlap the booking. For example, a hint from 10:00 to 11:00 and a
        // booking from 11:00 to 12:00 give startDt >= endDt, so the offer applies.
        boolean needOfferFromHint = bookAsHint != null && bookAsHint.eventType % 10 == 0 && bookAsHint.getStatus() == BookingSynchEntity.STATUS_NONE && (booking.startDt >= bookAsHint.endDt || booking.endDt <= bookAsHint.startDt);
        // 7200000 ms is two hours, so only bookings starting more than two hours from now are
        // checked. eventType 20 passes the % 10 test and 21 does not.
        boolean needCheckAwaiting = booking.eventType % 10 == 0 && booking.startDt > System.currentTimeMillis() + 7200000;

        // The booking must be far enough ahead, and either cancelled or paired with a free,
        // non-overlapping hint.
        if (needCheckAwaiting && (bookingCancelled || needOfferFromHint)) {
            List<ClientSynchEntity> waitList = new ClientServices().getAwaitingList();

            if (waitList.size() > 0) {
                // When both cases apply, the hint's slot is offered rather than the booking's own
                // times.
                final BookingSynchEntity source = needOfferFromHint ? bookAsHint : booking;

                // The message shows the size of the waiting list and the first client's name. The
                // lambda captures waitList, so "Yes" always uses entry 0.
                new Handler().postDelayed(() ->
                        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_ASK, new String[]{activity.getString(R.string.no), activity.getString(R.string.choose_command), activity.getString(R.string.yes)}, String.format(activity.getString(R.string.awaiting_list_not_empty), waitList.size() + "", waitList.get(0).getName(activity)), new DialogListener() {
                            public void onPositiveClick(Object obj) {
                                // The new booking copies only the start and end times from the
                                // source, plus the first waiting client, before EventActivity
                                // opens it.
                                BookingSynchEntity entity = new BookingSynchEntity();
                                entity.startDt = source.startDt;
                                entity.endDt = source.endDt;
                                entity.addClient(waitList.get(0));

                                EventActivity.openForEvent(activity, entity);
                            }

                            public void onNeutralClick(Object obj) {
                                // The source slot is stored on the activity before the client
                                // search is started for the REQUEST_AWAITING_CLIENT result.
                                activity.setLastProcessedBooking(source);
                                Intent intent = new Intent(activity, ClientSearchActivity.class);
                                intent.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
                                intent.putExtra("openType", ClientSearchActivity.CATEGORY_AWAITING);
                                activity.startActivityForResult(intent, MainActivity.REQUEST_AWAITING_CLIENT);
                            }

                            public void onNegativeClick(Object obj) {

                            }
                        }, true), 1000);

                // Returns true as soon as the dialog is scheduled, a second before it appears.
                return true;
            }
        }
        return false;
    }

    public static boolean askUserForReview(MainActivity activity, int bookingsCount) {
        boolean canAskForReview = canAskForReview(bookingsCount);

        // Debug account 3 bypasses canAskForReview entirely.
        if (!canAskForReview && !AccountUtils.isSpecialDebugAccount(3))
            return false;

        // Only that debug account goes through the in-app review API. Every other account goes
        // straight to the custom dialog that leads to the store page, and is tracked as
        // StartFailed.
        if (AccountUtils.isSpecialDebugAccount(3)) {

            TrackUtils.onAction("Review", "Start");
            ReviewManager manager = ReviewManagerFactory.create(activity);

            Task<ReviewInfo> request = manager.requestReviewFlow();
            // The request completes asynchronously. On success, the custom dialog is shown first,
            // and the in-app flow is launched only if the user presses OK there.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    TrackUtils.onAction("Review", "StartSucceed");
                    tryAskForReview(activity, bookingsCount, () -> {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        TrackUtils.onAction("Review", "FlowLaunched");

                        // The thanks dialog follows completion of the review flow, which does not
                        // report whether a review was actually left.
                        flow.addOnCompleteListener(task2 -> showMessageThanksForFeedback(activity));
                    });

                } else {
                    TrackUtils.onAction("Review", "StartFailed");
                    // On failure, the fallback is the store link, and the exception is logged.
                    tryAskForReview(activity, bookingsCount, () -> GUIUtils.goToGooglePlay(activity));
                    ErrorServices.save(task.getException());
                }
            });
        } else {
            TrackUtils.onAction("Review", "StartFailed");
            tryAskForReview(activity, bookingsCount, () -> GUIUtils.goToGooglePlay(activity));
        }

        // Returns true even though the dialog on the debug path appears later, after the
        // asynchronous request.
        return true;
    }

    private static void tryAskForReview(MainActivity activity, int bookingsCount, Action0 callBack) {
        long now = System.currentTimeMillis();

        // For example, with 160 bookings, an account started 10.4 days ago and current time T,
        // this gives ";c:160;d:10;t:T;", because integer division drops the partial day. A missing
        // account_start defaults to now, which gives d:0.
        String timeMarker = ";c:" + bookingsCount + ";d:" + (now - SettingsServices.getLong("account_start", now)) / (1000 * 60 * 60 * 24) + ";t:" + now + ";";

        new UserDialog().setShowImage(true).show(activity, UserDialog.GNOM_EXPRESSION_ASK, new String[]{activity.getString(R.string.no), null, activity.getString(R.string.ok)}, activity.getString(R.string.ask_for_review), new DialogListener() {

            @Override
            public void onPositiveClick(Object obj) {
                // The callback runs before the choice is logged and stored.
                callBack.call();
                ErrorServices.saveUserActionInfo("AskForReview", "LikeAndGo:" + bookingsCount);
                // v:2 (accepted) makes canAskForReview return false from then on. v:1 (declined)
                // allows another ask 93 days after t.
                SettingsServices.set("review_v", "v:2" + timeMarker);
            }

            @Override
            public void onNegativeClick(Object obj) {
                ErrorServices.saveUserActionInfo("AskForReview", "LikeAndSkip:" + bookingsCount);
                SettingsServices.set("review_v", "v:1" + timeMarker);
            }
        }, true);
    }

    public static boolean askUserForInstagram(MainActivity activity, int bookingsCount) {
        if (!canAskInstagramSignup(activity, bookingsCount))
            return false;

        // The three buttons store distinct values: "later" stores 0, "use already" stores 2 and OK
        // stores 1. Any non-zero value stops further asks in canAskInstagramSignup.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{activity.getString(R.string.later), activity.getString(R.string.use_already), activity.getString(R.string.ok)}, activity.getString(R.string.ask_for_instagram), new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {

                GUIUtils.gotoInstagram(activity);
                ErrorServices.saveUserActionInfo("GoInstagram", "1");
                setAskInstagramSignup(1);
            }

            @Override
            public void onNegativeClick(Object obj) {

                ErrorServices.saveUserActionInfo("GoInstagram", "0");
                MainActivityUserMessages.setAskInstagramSignup(0);
            }

            @Override
            public void onNeutralClick(Object obj) {

                ErrorServices.saveUserActionInfo("GoInstagram", "2");
                MainActivityUserMessages.setAskInstagramSignup(2);
            }

        }, true);

        return true;
    }

    public static boolean askUserForVcard(MainActivity activity, int bookingsCount) {
        if (!canAskVcardSignup(bookingsCount))
            return false;

        // A single OK button is shown. Accepting stores s=1 for vcard, after which
        // canAskVcardSignup returns false.
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.ok}, activity.getString(R.string.ask_for_vcard), new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {

                GUIUtils.gotoVcard(activity, "gnomapp");
                ErrorServices.saveUserActionInfo("GoVcard", "1");
                setAskVcardSignup();
            }
        }, true);

        return true;
    }

    public static boolean canAskForReview(int bookingCount) {

        if (!PaymentLogic.hasAnySubscription())
            return false;

        // Requires some subscription and at least 150 bookings before the stored state is even
        // read.
        if (bookingCount < 150)
            return false;

        try {
            String val = SettingsServices.get("review_v", null);
            // No stored value means the user was never asked, so the ask is allowed.
            if (val == null)
                return true;
            else {
                // For "v:1;c:160;d:10;t:1000;", the leading empty item splits to [""] and matches
                // neither name, so it is skipped. The c and d items are ignored, leaving v=1 and
                // t=1000.
                String[] values = val.split(";");
                int v = 0;
                long t = 0;
                for (String item : values) {
                    String[] nameVal = item.split(":");
                    if ("v".equals(nameVal[0]))
                        v = Integer.parseInt(nameVal[1]);
                    else if ("t".equals(nameVal[0]))
                        t = Long.parseLong(nameVal[1]);
                }

                // Only v values 1 or 3 allow a repeat, and only after 93 days since t. v:2, or a
                // missing v (left at 0), returns false.
                if (v == 1 || v == 3) {

                    long now = System.currentTimeMillis();
                    if (now - t > (1000L * 60 * 60 * 24 * 93)) // 93 days
                        return true;
                }

            }
        } catch (Exception ex) {
            // A malformed item, such as "v" with no number, throws. The exception is logged and
            // the ask is refused.
            ErrorServices.save(ex);
        }
        return false;
    }

    private static boolean canAskInstagramSignup(MainActivity activity, int bookingsCount) {
        if (bookingsCount < 15)
            return false;

        // Only applies when the locale resource is "ru" or "en".
        if (!"ru".equals(activity.getString(R.string.locale)) && !"en".equals(activity.getString(R.string.locale)))
            return false;

        try {
            // An empty or missing setting, or a root without "insta", means the user was never
            // asked.
            String val = SettingsServices.get("ask_social", null);
            if (val == null || "".equals(val)) {
                return true;
            } else {
                JSONObject jsonObject = new JSONObject(val);
                JSONObject instaObj = jsonObject.optJSONObject("insta");
                if (instaObj == null) return true;

                int signedUp = instaObj.optInt("s", 0);
                long when = instaObj.optLong("t", 0);
                // Any non-zero s (1 for went, 2 for already uses) blocks further asks for good.
                if (signedUp != 0) return false;

                long now = System.currentTimeMillis();
                // With s=0, the ask is repeated after 93 days. A missing t defaults to 0, so the
                // ask is allowed at once.
                if (now - when > 1000L * 60 * 60 * 24 * 93) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        return false;
    }

    /**
     * Needs at least 50 bookings. There is no time delay: the ask repeats until s becomes
     * non-zero.
     */
    private static boolean canAskVcardSignup(int bookingsCount) {
        if (bookingsCount < 50)
            return false;

        try {
            String val = SettingsServices.get("ask_social", null);
            if (val == null || "".equals(val)) {
                return true;
            } else {
                JSONObject jsonObject = new JSONObject(val);
                JSONObject vcardObj = jsonObject.optJSONObject("vcard");
                if (vcardObj == null) return true;

                int signedUp = vcardObj.optInt("s", 0);

                if (signedUp == 0)
                    return true;
            }
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
        return false;
    }

    public static void setAskVcardSignup() {
        setSocialVal("vcard", 1);
    }

    public static void setAskInstagramSignup(int val) {
        setSocialVal("insta", val);
    }

    /**
     * This is a read-modify-write of "ask_social" that keeps other networks' entries. For example,
     * {"insta":{"s":0,"t":A}} plus setSocialVal("vcard",1) gives
     * {"insta":{"s":0,"t":A},"vcard":{"s":1,"t":now}}.
     */
    public static void setSocialVal(String socialName, int val) {
        try {
            String str = SettingsServices.get("ask_social", null);
            JSONObject rootObj;
            if (str == null || "".equals(str)) {
                rootObj = new JSONObject();
            } else {
                rootObj = new JSONObject(str);
            }

            JSONObject socialObj = rootObj.optJSONObject(socialName);
            if (socialObj == null) {
                socialObj = new JSONObject();
                // The new object is put into the root before it is filled. Because the root holds
                // that same object, the s and t written next are included in toString.
                rootObj.put(socialName, socialObj);
            }

            socialObj.put("s", val);
            socialObj.put("t", System.currentTimeMillis());

            SettingsServices.set("ask_social", rootObj.toString());
        } catch (Exception ex) {
            ErrorServices.save(ex);
        }
    }

    public static boolean showUpdateAppDialog(FragmentActivity activity) {
        if (activity == null)
            return false;

        if (!ExtendedPreferences.getBool("NEED_SHOW_UPDATE_APPLICATION_MESSAGE", false))
            return false;

        // The flag is cleared before the dialog is shown, so the message appears once whichever
        // button is pressed.
        ExtendedPreferences.setBool("NEED_SHOW_UPDATE_APPLICATION_MESSAGE", false);

        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{activity.getString(R.string.later), null, activity.getString(R.string.ok)}, activity.getString(R.string.need_update_app_message), new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {

                GUIUtils.goToGooglePlay(activity);
            }
        }, true);

        return true;
    }

    public static boolean askUserToFillProfile(MainActivity activity) {
        // Shows the hint on every call until the profile is filled.
        if (AccountServices.isProfileFilled())
            return false;

        String message = activity.getString(R.string.hint_fill_profile);
        new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{null, null, activity.getString(R.string.ok)}, message, new DialogListener() {
            @Override
            public void onPositiveClick(Object obj) {

                // A negative request code means no result is delivered back, so this behaves like
                // a plain start.
                activity.startActivityForResult(new Intent(activity, PreferenceGeneralActivity.class), -1);
            }

        }, true);

        return true;
    }

    public static boolean askUserForPayment(Activity activity, int bookingsCount) {
        // Requires more than 100 bookings, no earlier ask, a trial period and no subscription.
        if (bookingsCount > 100 && ExtendedPreferences.getLong("ASK_FOR_PAYMENT", 0) == 0 && PaymentLogic.isTrialPeriod() && !PaymentLogic.hasAnySubscription()) {
            // The timestamp is stored before the delayed dialog, so a second call returns false
            // even if the dialog never appears.
            ExtendedPreferences.setLong("ASK_FOR_PAYMENT", System.currentTimeMillis());
            // The navigation item with id 20 is made visible as part of the same one-time step.
            NavigationMenuItemSetting.setNavItemHidden(20, false);

            long WAIT_FOR_PERMISSION_TIME = 1000;
            new Handler().postDelayed(() -> {
                PersonalMessageDialog.show(activity, new String[]{activity.getString(R.string.tarifs), null, activity.getString(R.string.ok)}, activity.getString(R.string.inform_about_payment), new DialogListener() {

                    @Override
                    public void onNegativeClick(Object obj) {
                        // The first slot, "tariffs", maps to onNegativeClick and starts the
                        // payment workflow. OK does nothing.
                        PaymentLogic.startPaymentWorkflow(activity, null);
                    }

                    @Override
                    public void onPositiveClick(Object obj) {

                    }
                });
            }, WAIT_FOR_PERMISSION_TIME);

            return true;
        }

        return false;
    }

    public static boolean showPersonalMessageDialog(MainActivity activity) {
        // A flag value of 1 means the guide is still pending, and only admins see it. OK clears
        // the flag and then chains to the web booking page info.
        if (ExtendedPreferences.getInt("GUIDE_PERSONAL_MESSAGE_SHOWN", 0) == 1 && ChildAccountEntity.getCurrent().isAdmin()) {
            PersonalMessageDialog.show(activity, new String[]{null, null, activity.getString(R.string.ok)}, activity.getString(R.string.first_personal_treatment), new DialogListener() {
                @Override
                public void onPositiveClick(Object obj) {
                    ExtendedPreferences.setInt("GUIDE_PERSONAL_MESSAGE_SHOWN", 0);
                    informAboutWebBookingPage(activity);
                }
            });

            return true;
        }

        return false;
    }

    public static boolean showChangePasswordDialog(Activity activity, boolean needChangePass) {
        // Requires a password change to be needed and the network to be available. needChangePass
        // only decides whether a "later" button is offered.
        if (!AccountUtils.needChangePassword())
            return false;

        if (!PhoneUtils.isNetworkAvailable(activity))
            return false;

        long lastSuggestion = ExtendedPreferences.getLong("lastPassChangeSuggestionTime", -1);
        // -1 means no suggestion yet. Otherwise the dialog is shown only if more than 86400000 ms
        // (one day) have passed: with the last suggestion at T, calls before T+86400000 return
        // false. The new time is stored before the dialog is shown.
        if (lastSuggestion == -1 || System.currentTimeMillis() - lastSuggestion > 1000L * 60 * 60 * 24) {
            ExtendedPreferences.setLong("lastPassChangeSuggestionTime", System.currentTimeMillis());

            new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{needChangePass ? null : activity.getString(R.string.later), null, activity.getString(R.string.ok)}, activity.getString(R.string.need_change_password_message), new DialogListener() {
                @Override
                public void onPositiveClick(Object obj) {
                    activity.startActivity(new Intent(activity, ChangePassActivity.class));
                }
            }, true);

            return true;
        }

        return false;
    }

    public static boolean showInfoForSmsOnNewDevice(Activity activity) {
        if (!PaymentLogic.canUseSimpleMessages(null))
            return false;

        if (DeviceServices.canSendMessagesFromThisDevice() && MessageServices.isAutomationMessagesSettingOn()) {
            // Returns true when the overlay check for messages reports false, and so skips the
            // client-panel hint on that call.
            if (!PhoneUtils.checkOverlayForMessagesShown(activity)) {
                return true;
            }
        }

        // Falls back to the client-panel hint only while its flag is not set and more than 2
        // bookings exist.
        if (ExtendedPreferences.getInt("INFO_ABOUT_CLIENT_PANEL_SHOWN", 0) != 1 && BookingServices.getCount() > 2)
            return showInfoForClientPanel(activity);

        return false;
    }

    private static void informAboutWebBookingPage(MainActivity activity) {

        // Shows only while the flag is 1. The flag is cleared before the dialog is shown, so this
        // info appears once.
        if (ExtendedPreferences.getInt("WANT_KNOW_ABOUT_WEBPAGE", 0) == 1) {
            ExtendedPreferences.setInt("WANT_KNOW_ABOUT_WEBPAGE", 0);

            new UserDialog().show(activity, UserDialog.GNOM_EXPRESSION_HI, new String[]{activity.getString(R.string.later), null, activity.getString(R.string.setup_title)}, activity.getString(R.string.info_about_online_booking), new DialogListener() {
                @Override
                public void onPositiveClick(Object obj) {

                    // The initial service is ensured and a data sync is started before the
                    // settings page opens.
                    ServiceServices.ensureInitialServiceCreated();
                    DataSynchService.start(activity);

                    // With locale "en", the URL is the API endpoint followed by
                    // "en/Master/Options/".
                    String url = GnomApi.getEndPoint() + DBTools.getContext().getString(R.string.locale) + "/Master/Options/";
                    WebViewActivity.start(activity, url, 0);
                }
            }, true);
        }
    }
}
