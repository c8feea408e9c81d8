/*
 * Runs the client-messaging path end to end under Robolectric. setUp signs in, makes the device
 * SMS-capable, grants the SMS permissions, switches SMS on through the settings screen and stores
 * one client with a phone. Each test types text on the client card, then polls the shadow
 * SmsManager and the message table while the send queue works on its own thread. It then fires the
 * sent and delivery PendingIntents by hand to drive the message's status, error code and retry
 * stack. Other tests cover the sending-hours window, the send dialog's close callback and the
 * overlay panels of the image and manual send services.
 */
package guru.gnom_dev.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.internal.telephony.ISms;

import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.TimedWork;
import guru.gnom_dev.alarm.AlarmReceiver;
import guru.gnom_dev.alarm.AlarmService;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.MessageDA;
import guru.gnom_dev.db.MessageStackDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.MsgStackEntity;
import guru.gnom_dev.entities_pack.NotificationEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.MessagesActivity;
import guru.gnom_dev.ui.activities.clients.ClientEditActivity;
import guru.gnom_dev.ui.activities.dialogs.SendMessageDialog2;
import guru.gnom_dev.ui.activities.settings.PreferenceNotificationsSmsActivity;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Messages to a client: text typed on the client's messages page goes out as an SMS through the
 * send queue, the sent report marks it sent, and the messages screen lists the client.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSendingTest {

    /**
     * The client setUp stores. Tests fetch its messages by its id and check sends against its
     * phone, +79161234567.
     */
    private ClientSynchEntity client;

    @Before
    public void setUp() {
        // Sign-in comes first, so the settings switch and the client insert below run for a
        // signed-in user.
        SignedInTestData.signIn();
        // a phone, with what the user grants and switches on for automatic SMS
        shadowOf(SignedInTestData.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The shadow TelephonyManager is marked SMS-capable with both setters, so the app sees SMS
        // support whichever capability check it makes.
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) SignedInTestData.context().getSystemService(android.content.Context.TELEPHONY_SERVICE));
        phone.setIsSmsCapable(true);
        phone.setDeviceSmsCapable(true);
        // Robolectric has no SMS system service; SmsManager.divideMessage asks it for the SIM
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        // This anonymous ISms overrides only getPreferredSmsSubscription, which answers
        // subscription 1. Every other method keeps ISms.Default's default result.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }
        });
        // Granted on the application's shadow before switchSmsOnInSettings runs, so the switch is
        // clicked with these permissions already held.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
        // Runs after the telephony and permission setup above, so the switch is turned on in a
        // phone state that allows SMS.
        switchSmsOnInSettings();

        // Each run gets a random id, and every later lookup of this client's messages goes through
        // it.
        client = new ClientSynchEntity();
        client.id = UUID.randomUUID().toString();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Called after every test. An InterruptedException from the await fails that test.
        TimedWork.await();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, such as posted handlers and broadcasts to
        // receivers, so the effects of a click or report can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Settings → Notifications → SMS: the user switches SMS on (the switch asks for the services
     * app, which this phone has).
     */
    private static void switchSmsOnInSettings() {
        // Installs a package named GNOM_MESSAGES_URL at exactly GNOM_MESSAGES_MIN_CODE, so the SMS
        // switch's check for the services app finds it.
        PackageInfo services = new PackageInfo();
        services.packageName = GnomApi.GNOM_MESSAGES_URL;
        services.setLongVersionCode(GnomApi.GNOM_MESSAGES_MIN_CODE);
        shadowOf(SignedInTestData.context().getPackageManager()).installPackage(services);
        PreferenceNotificationsSmsActivity screen = Robolectric.buildActivity(PreferenceNotificationsSmsActivity.class).setup().get();
        // Starts at the view showing exactly "SMS" and climbs parents until one holds
        // R.id.checkBoxView. findViewById also checks the view itself, so the loop stops at the
        // first match.
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), "SMS");
        while (row.findViewById(R.id.checkBoxView) == null) row = (View) row.getParent();
        CompoundButton sms = row.findViewById(R.id.checkBoxView);
        // The switch must start off, so the single click below turns it on rather than off.
        assertFalse(sms.isChecked());
        sms.performClick();
        // Lets the click's posted work run before the screen finishes.
        idle();
        screen.finish();
    }

    /**
     * Waits for the SMS manager to get this text (the send queue runs on its own thread), then for
     * the queue to store it as sent (5): a phone's sent and delivery reports come after that.
     */
    private ShadowSmsManager.TextMultipartParams waitForSms(String text) throws InterruptedException {
        // Robolectric's shadow keeps only the last multipart send, so each check sees the newest
        // text only.
        ShadowSmsManager sms = org.robolectric.shadow.api.Shadow.extract(SmsManager.getDefault());
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so
        // callbacks posted by the queue thread run.
        for (int i = 0; i < 200 && !isSent(sms.getLastSentMultipartTextMessageParams(), text); i++) {
            Thread.sleep(50);
            idle();
        }
        // Returns null when the text never reached the SmsManager. sendThroughQueue treats null as
        // "not yet sent" and fires the alarm.
        if (!isSent(sms.getLastSentMultipartTextMessageParams(), text)) return null;
        // A second poll of up to about 10 s waits for status 5. If it times out, the params are
        // still returned, so a non-null result means only that the SMS went out.
        for (int i = 0; i < 200 && !isStoredAsSent(text); i++) {
            Thread.sleep(50);
            idle();
        }
        return sms.getLastSentMultipartTextMessageParams();
    }

    private boolean isStoredAsSent(String text) {
        // Matches on both the exact text and status 5, so an earlier text in the same conversation
        // does not count.
        for (MessageSynchEntity message : MessageDA.getInstance().getByContactId(client.id))
            if (text.equals(message.getText()) && message.status == 5) return true;
        return false;
    }

    private static boolean isSent(ShadowSmsManager.TextMultipartParams sent, String text) {
        // Rebuilds the text by joining the parts with no separator. For example, parts "Your order
        // " and "is ready" give "Your order is ready".
        return sent != null && text.equals(String.join("", sent.getParts()));
    }

    /** The alarm manager's broadcast; with no screen in front the service does the work. */
    private static void fireAlarm() {
        Context context = SignedInTestData.context();
        // Calls the receiver directly with an explicit intent, as the alarm's broadcast would.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        // The receiver may start more than one service. The loop drains the shadow's
        // started-service queue until it reaches AlarmService's intent and skips the rest.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(AlarmService.class.getName()))
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs onCreate and then onStartCommand (flags 0, start id 1) with the intent the receiver
        // used. If AlarmService was never started, nothing runs.
        if (service != null) Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        idle();
    }

    /** Opens the client's card on its messages page, types the text and sends it; returns the card. */
    private static ClientEditActivity sendOnCard(ClientSynchEntity to, String message) {
        // The client travels as the "client" extra, the way the card is opened for an existing
        // client.
        Intent intent = new Intent(SignedInTestData.context(), ClientEditActivity.class).putExtra("client", to);
        ClientEditActivity card = Robolectric.buildActivity(ClientEditActivity.class, intent).setup().get();
        idle();
        ((ViewPager) card.findViewById(R.id.pager)).setCurrentItem(0, false);
        idle();
        // The message field is looked up only after the pager is on page 0 and the looper has
        // idled, so the page's views exist.
        EditText text = card.findViewById(R.id.messageEditText);
        text.setText(message);
        // The click only hands the text to the queue. The actual send happens on another thread,
        // so callers must wait with waitForSms.
        card.findViewById(R.id.sendImageView).performClick();
        idle();
        return card;
    }

    /** Types the text on the client's messages page and sends it; returns what the SMS manager got. */
    private ShadowSmsManager.TextMultipartParams sendFromClientPage(String message) throws InterruptedException {
        sendOnCard(client, message);
        return waitForSms(message);
    }

    /** As sendFromClientPage; a text within the sending interval (sms_delay) waits for the queue's alarm. */
    private ShadowSmsManager.TextMultipartParams sendThroughQueue(String message) throws InterruptedException {
        ShadowSmsManager.TextMultipartParams sent = sendFromClientPage(message);
        // Up to three rounds, each firing the queue's alarm and waiting again, in case the text
        // was held back by the sending interval. In the worst case this takes about 4 × 20 s.
        for (int i = 0; i < 3 && sent == null; i++) {
            fireAlarm();
            sent = waitForSms(message);
        }
        return sent;
    }

    @Test
    public void textFromClientPageIsSentAsSmsAndListed() throws Exception {
        ShadowSmsManager.TextMultipartParams sent = sendFromClientPage("See you tomorrow at 10");


        assertNotNull(sent);
        // The destination must be exactly the stored phone, with no reformatting.
        assertEquals("+79161234567", sent.getDestinationAddress());
        assertEquals("See you tomorrow at 10", String.join("", sent.getParts()));

        List<MessageSynchEntity> messages = MessageDA.getInstance().getByContactId(client.id);
        // Exactly one message row is stored for the client, so the send did not create duplicates.
        assertEquals(1, messages.size());
        MessageSynchEntity message = messages.get(0);

        // the network reports the SMS delivered: the receiver marks the message delivered (status 6)
        assertEquals(106, message.errorCode);
        // Sends the first delivery PendingIntent with RESULT_OK, as the network's report would.
        // idle then delivers it to the receiver.
        sent.getDeliveryIntents().get(0).send(SignedInTestData.context(), Activity.RESULT_OK, null);
        idle();
        MessageSynchEntity delivered = MessageDA.getInstance().getMessageById(message.id);
        assertEquals(6, delivered.status);
        assertEquals(0, delivered.errorCode);

        MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(R.id.mainScrollView);
        // The list loads asynchronously. The loop polls up to about 10 s until the adapter is set
        // and at least one row is laid out.
        for (int i = 0; i < 200 && (rows.getAdapter() == null || rows.getChildCount() == 0); i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(ShownTexts.find(rows, "Anna Petrova"));
    }

    @Test
    public void sendingHoursOverMidnightLetTextsGoInsideThem() {
        long day = 86400000L;
        // Example with day = 86,400,000 ms and now at 10:00: the range starts at 09:30 and ends at
        // 09:00. Because start > end, the window runs over midnight, which contains 10:00. Adding
        // day before % keeps values non-negative near midnight. With now at 00:20 (1,200,000), the
        // start is (1,200,000 − 1,800,000 + 86,400,000) % 86,400,000 = 85,800,000, which is 23:50.
        long now = System.currentTimeMillis() - DateUtils.getTodayStart();
        // from half an hour ago round to an hour ago: over midnight, and now is inside
        SettingsServices.setSMSTimeRange(new long[]{(now - 1800000L + day) % day, (now - 3600000L + day) % day});
        // canSendSmsNow reads the range just stored.
        assertTrue(PhoneUtils.canSendSmsNow());
    }

    @Test
    public void longTextWhoseSecondPartFailsQueuesRetry() throws Exception {
        String text = "Your order is ready. ";
        while (text.length() < 200) text += "Your order is ready. ";
        text = text.trim();
        ShadowSmsManager.TextMultipartParams sent = sendFromClientPage(text);
        assertNotNull(sent);
        // Two sent intents show the text was split into exactly two parts, each with its own sent
        // report.
        assertEquals(2, sent.getSentIntents().size());
        // At this point this is the client's only message.
        String id = MessageDA.getInstance().getByContactId(client.id).get(0).id;

        // the first part goes out, the second finds the radio off
        sent.getSentIntents().get(0).send(SignedInTestData.context(), Activity.RESULT_OK, null);
        idle();
        // The second part reports RADIO_OFF after the first reported OK. One failing part is
        // enough for the whole message to get status 8, that error code and one try on the stack.
        sent.getSentIntents().get(1).send(SignedInTestData.context(), SmsManager.RESULT_ERROR_RADIO_OFF, null);
        idle();
        MessageSynchEntity failed = MessageDA.getInstance().getMessageById(id);
        assertEquals(8, failed.status);
        assertEquals(SmsManager.RESULT_ERROR_RADIO_OFF, failed.errorCode);
        // The retry stack is keyed by the message id.
        assertEquals(1, MessageStackDA.getInstance().getById(id).tries);
    }

    @Test
    public void twoTextsASecondApartBothReachSmsManager() throws Exception {
        assertNotNull(sendFromClientPage("First text"));
        // A one-second gap puts the second text inside the sending interval, so it may wait for
        // the alarm. sendThroughQueue covers that case.
        Thread.sleep(1000);
        ShadowSmsManager.TextMultipartParams second = sendThroughQueue("Second text");
        assertNotNull(second);
        assertEquals("+79161234567", second.getDestinationAddress());
    }

    @Test
    public void eachDeliveryReportMarksItsOwnText() throws Exception {
        PendingIntent pendingReport = null;
        for (String text : new String[]{"First text", "Second text", "Third text"}) {
            // The pause applies only between texts, not before the first.
            if (pendingReport != null) Thread.sleep(1000);
            ShadowSmsManager.TextMultipartParams sent = sendThroughQueue(text);
            assertNotNull(sent);
            // the network reports the previous text delivered only after this one went out
            if (pendingReport != null) pendingReport.send(SignedInTestData.context(), Activity.RESULT_OK, null);
            idle();
            // Each text's delivery report is held and sent only after the next text has gone out.
            // Reports therefore arrive one behind, and each must still mark its own message.
            pendingReport = sent.getDeliveryIntents().get(0);
        }
        // The third text's report has no later text to wait for, so it is sent after the loop.
        pendingReport.send(SignedInTestData.context(), Activity.RESULT_OK, null);
        idle();

        List<MessageSynchEntity> messages = MessageDA.getInstance().getByContactId(client.id);
        assertEquals(3, messages.size());
        for (MessageSynchEntity message : messages) {
            // Each message is re-read by id. Its text is the assertion message, so a failure names
            // the text that was not marked 6.
            assertEquals(message.getText(), 6, MessageDA.getInstance().getMessageById(message.id).status);
        }
    }

    @Test
    public void sendToClientWithNoPhoneLeavesCardOpen() {
        // A client stored with a null phone.
        ClientSynchEntity noPhone = SignedInTestData.addClient("Olga", null);
        ClientEditActivity card = sendOnCard(noPhone, "See you tomorrow at 10");
        // the card scrolls to the new text half a second after the send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // No message row is stored for a client without a phone.
        assertTrue(MessageDA.getInstance().getByContactId(noPhone.id).isEmpty());
        assertFalse(card.isFinishing());
        // The card stays open and its message field stays visible, so the user can still act on
        // it.
        assertTrue(card.findViewById(R.id.messageEditText).isShown());
    }

    @Test
    public void radioOffReportQueuesRetry() throws Exception {
        ShadowSmsManager.TextMultipartParams sent = sendFromClientPage("Your order is ready");
        assertNotNull(sent);
        String id = MessageDA.getInstance().getByContactId(client.id).get(0).id;

        // Taken just before the report, so it is a lower bound for the retry time computed in the
        // receiver.
        long before = System.currentTimeMillis();
        sent.getSentIntents().get(0).send(SignedInTestData.context(), SmsManager.RESULT_ERROR_RADIO_OFF, null);
        idle();
        MessageSynchEntity failed = MessageDA.getInstance().getMessageById(id);
        assertEquals(8, failed.status);
        assertEquals(SmsManager.RESULT_ERROR_RADIO_OFF, failed.errorCode);
        MsgStackEntity stack = MessageStackDA.getInstance().getById(id);
        assertEquals(1, stack.tries);
        // Besides tries = 1 and sent = 0, nextTry must fall in [before + 180,000, before +
        // 240,000) ms.
        assertEquals(0, stack.sent);
        // first retry in 3 minutes
        assertTrue(stack.nextTry >= before + 3 * 60 * 1000L && stack.nextTry < before + 4 * 60 * 1000L);
    }

    @Test
    public void limitExceededReportQueuesRetry() throws Exception {
        ShadowSmsManager.TextMultipartParams sent = sendFromClientPage("Your order is ready");
        assertNotNull(sent);
        String id = MessageDA.getInstance().getByContactId(client.id).get(0).id;

        // the network refuses the text (a failure code with no case of its own): not sent, retried
        sent.getSentIntents().get(0).send(SignedInTestData.context(), SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, null);
        idle();
        // The limit-exceeded code takes the same path as radio off: status 8, one try, sent still
        // 0.
        assertEquals(8, MessageDA.getInstance().getMessageById(id).status);
        MsgStackEntity stack = MessageStackDA.getInstance().getById(id);
        assertEquals(1, stack.tries);
        assertEquals(0, stack.sent);
    }

    @Test
    public void smsSwitchedOffWithoutServicesAppIsStoredOff() {
        // the services app was removed since SMS was switched on
        shadowOf(SignedInTestData.context().getPackageManager()).removePackage(GnomApi.GNOM_MESSAGES_URL);
        PreferenceNotificationsSmsActivity screen = Robolectric.buildActivity(PreferenceNotificationsSmsActivity.class).setup().get();
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), "SMS");
        while (row.findViewById(R.id.checkBoxView) == null) row = (View) row.getParent();
        CompoundButton sms = row.findViewById(R.id.checkBoxView);
        // The screen shows the switch on, as setUp stored it.
        assertTrue(sms.isChecked());
        sms.performClick();
        idle();
        // Checks the shown switch and both stored settings, so a change that only flips the view
        // fails here.
        assertFalse(sms.isChecked());
        assertFalse(MessageServices.isSMSSettingOn());
        assertFalse(MessageServices.usesPipe(SettingsServices.getInt("msg_pipes", 1), 1));
    }

    /** Opens the send dialog for this test's client and one more; returns what its close callback gets. */
    private List<Integer> showSendDialog(int channel) {
        // A second client with a different phone, so the dialog has two recipients.
        ClientSynchEntity second = SignedInTestData.addClient("Olga", "+79161234568");
        List<Pair<ClientSynchEntity, String>> to = new ArrayList<>();
        // Each recipient is paired with an empty string.
        to.add(new Pair<>(client, ""));
        to.add(new Pair<>(second, ""));
        // Collects every code passed to onDialogClosed. Tests check both how many codes arrive and
        // what they are.
        List<Integer> results = new ArrayList<>();
        Activity host = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // The second argument is null and the last callback does nothing. Only onDialogClosed is
        // observed.
        new SendMessageDialog2().setOnDialogClosed(results::add)
                .show(host, to, null, new NotificationEntity.MessageInfo(channel, "See you tomorrow at 10"), c -> {
                });
        idle();
        return results;
    }

    @Test
    public void sendToTwoClientsWithoutOverlayPermissionReportsOneCancel() {
        // Without the overlay permission the SMS send cannot go ahead.
        ShadowSettings.setCanDrawOverlays(false);
        List<Integer> results = showSendDialog(MessageSynchEntity.PIPE_SMS);
        ShadowDialog.getLatestDialog().findViewById(R.id.sendButton).performClick();
        idle();
        // Two recipients, yet exactly one RESULT_CANCELED, not one per client.
        assertEquals(Arrays.asList(Activity.RESULT_CANCELED), results);
    }

    @Test
    public void sendDialogWithNoChannelClosesOnce() {
        // With PIPE_NONE the dialog closes by itself right after showing.
        List<Integer> results = showSendDialog(MessageSynchEntity.PIPE_NONE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // The close callback fires exactly once.
        assertEquals(1, results.size());
    }

    @Test
    public void sendDialogWithNoClientsIsNotShown() {
        List<Integer> results = new ArrayList<>();
        Activity host = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // An empty recipient list.
        new SendMessageDialog2().setOnDialogClosed(results::add)
                .show(host, new ArrayList<Pair<ClientSynchEntity, String>>(), null,
                        new NotificationEntity.MessageInfo(MessageSynchEntity.PIPE_SMS, "See you tomorrow at 10"), c -> {
                        });
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes whether no dialog was created or one was created but not shown.
        assertTrue(dialog == null || !dialog.isShowing());
        // With nothing shown, the close callback must never fire.
        assertTrue(results.isEmpty());
    }

    /** The parameters the job scheduler hands a job with these extras. */
    private static JobParameters jobParameters(PersistableBundle extras) throws Exception {
        // Takes the first declared constructor that has a PersistableBundle parameter, whatever
        // its other parameters.
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (!Arrays.asList(types).contains(PersistableBundle.class)) continue;
            // The bundle goes to its slot and every primitive gets its type's default (0 or
            // false). Array.newInstance(type, 1) yields a one-element array whose element is that
            // default. All other references stay null.
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == PersistableBundle.class) args[i] = extras;
                else if (types[i].isPrimitive()) args[i] = Array.get(Array.newInstance(types[i], 1), 0);
            }
            // Needed because the chosen constructor need not be public.
            c.setAccessible(true);
            return (JobParameters) c.newInstance(args);
        }
        // Reached only when no constructor takes a PersistableBundle.
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void laterOnFileSendPanelPostponesSending() throws Exception {
        // With the overlay permission granted, the service shows its panel.
        ShadowSettings.setCanDrawOverlays(true);
        MessageSynchEntity message = new MessageSynchEntity("Your photo", client);
        // One attachment, photo.jpg, makes this a file send.
        message.setAttachmentsList(Collections.singletonList(new Pair<>("photo.jpg", "")));
        PersistableBundle extras = new PersistableBundle();
        // The service reads the message back from the "message_entity" extra as JSON.
        extras.putString("message_entity", message.toJSON().toString());
        SendImageService service = Robolectric.buildService(SendImageService.class).create().get();
        // Calls onStartJob directly with hand-built parameters instead of going through the job
        // scheduler.
        service.onStartJob(jobParameters(extras));
        idle();
        // Reads the service's private overlay field to reach the panel's buttons.
        View panel = ReflectionHelpers.getField(service, "overlay");
        panel.findViewById(R.id.optionsButton).performClick();
        idle();
        // taps closer than 400 ms apart are dropped
        Thread.sleep(450);
        // The 450 ms sleep above keeps this tap past the 400 ms gap after the options tap, so it
        // is not dropped.
        panel.findViewById(R.id.buttonLater).performClick();
        idle();
        // Postponing stores a future time under SEND_MANUAL_MESSAGE_NEXT_TIME.
        assertTrue(ExtendedPreferences.getLong("SEND_MANUAL_MESSAGE_NEXT_TIME", 0) > System.currentTimeMillis());
    }

    @Test
    public void queuedTextForClientWithMixedChannelsOffersMainChannel() {
        ShadowSettings.setCanDrawOverlays(true);
        // The client is given two channels, PIPE_WA and PIPE_TG.
        client.setPipes(MessageSynchEntity.PIPE_WA | MessageSynchEntity.PIPE_TG);
        new ClientServices().insertOrUpdate(client);
        // Queued a minute ago on PIPE_WA, so it is already due when the service starts.
        MessageSynchEntity message = new MessageSynchEntity(System.currentTimeMillis() - 60000, "Your order is ready", client, null,
                MessageSynchEntity.PIPE_WA, 0, null);
        MessageDA.getInstance().insertOrUpdate(new ArrayList<>(Collections.singletonList(message)), false);
        // Runs onCreate and onStartCommand, then idles so the panel is built.
        ManualSendMsgService service = Robolectric.buildService(ManualSendMsgService.class).create().startCommand(0, 1).get();
        idle();
        View panel = ReflectionHelpers.getField(service, "overlay");
        // The send panel's tag must equal MessageServices.getMainPipe(), not necessarily the
        // message's own channel.
        assertEquals(MessageServices.getMainPipe(), panel.findViewById(R.id.sendButtonPanel).getTag());
    }
}
