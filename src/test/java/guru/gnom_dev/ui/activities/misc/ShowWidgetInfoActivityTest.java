/*
 * Tests the screens a call leads to: the widget info dialog, the widget preferences and the
 * caller-panel options. The first test stores a finished booking and reads the today widget's rows
 * through its RemoteViewsFactory. It then follows the info dialog to PrefWidgetsActivity, ticks
 * the finished-events switch, and reads the rows again after TodayEventsWidget.resetSettings. The
 * other two tests press options on ShowScreenWidgetOptionsActivity and check the stored
 * prefs_open_app_type value. This includes the drop from 3 to 2 when the overlay permission screen
 * returns without a grant.
 */
package guru.gnom_dev.ui.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.ui.activities.settings.PrefWidgetsActivity;
import guru.gnom_dev.ui.widgets.TodayEventsWidget;
import guru.gnom_dev.ui.widgets.TodayEventsWidgetListService;

/**
 * The widget hints after a call (PhoneCallService opens them): the widget info leads to the
 * widget options, whose choices the widgets then follow; the caller-panel options store the mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowWidgetInfoActivityTest {

    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void widgetInfoLeadsToOptionsThatTheWidgetFollows() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        // Resets the widget's settings at the start, so the first row read reflects this test's
        // freshly cleared data.
        TodayEventsWidget.resetSettings();
        // A booking from 9:00 to 10:00 today.
        long start = DateUtils.getTodayStart() + 9 * HOUR;
        BookingSynchEntity done = SignedInTestData.addBooking("Pedicure Done", start, start + HOUR);
        // The status is set after creation and saved through insertOrUpdate, so the stored booking
        // is the finished one.
        done.setStatus(BookingSynchEntity.STATUS_DONE);
        new guru.gnom_dev.bl.BookingServices().insertOrUpdate(done);
        Context context = SignedInTestData.context();
        // With the default settings, the finished booking is not among the widget's rows.
        assertFalse(todayWidgetRows(context).contains("Pedicure Done"));

        ShowWidgetInfoActivity info = Robolectric.buildActivity(ShowWidgetInfoActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog's positive button starts the options screen and finishes the info
        // activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Intent options = shadowOf(info).getNextStartedActivity();
        assertEquals(PrefWidgetsActivity.class.getName(), options.getComponent().getClassName());
        assertTrue(info.isFinishing());

        PrefWidgetsActivity prefs = Robolectric.buildActivity(PrefWidgetsActivity.class, options).setup().get();
        // The switch is found by its label text, not by an id.
        CompoundButton showDone = (CompoundButton) ShownTexts.find(prefs.getWindow().getDecorView(), prefs.getString(R.string.finished_events));
        assertFalse(showDone.isChecked());
        showDone.performClick();
        // the stored choice, read again as after a restart
        TodayEventsWidget.resetSettings();
        assertTrue(todayWidgetRows(context).contains("Pedicure Done"));
    }

    @Test
    public void callerPanelOptionIsStored() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        Intent intent = new Intent(SignedInTestData.context(), ShowScreenWidgetOptionsActivity.class);
        intent.putExtra("fromSettings", false);
        // not made visible: its wave animation repeats for ever, and a shown window would keep
        // the looper drawing frames
        ShowScreenWidgetOptionsActivity screen = Robolectric.buildActivity(ShowScreenWidgetOptionsActivity.class, intent).create().start().resume().get();
        assertTrue(((TextView) screen.findViewById(R.id.messageTextView)).getText().toString()
                .endsWith(screen.getString(R.string.can_change_in_settings_addon)));
        Button option2 = screen.findViewById(R.id.option2Button);
        // The second option button's label is item 2 of the options array. Clicking it stores 2,
        // sets RESULT_OK and finishes the screen.
        assertEquals(screen.getResources().getStringArray(R.array.frame_fastbooking_start_on_call)[2], option2.getText().toString());
        option2.performClick();
        assertEquals(2, SettingsServices.getInt("prefs_open_app_type", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callerPanelOptionWithoutOverlayPermissionFallsBackToNoPanel() throws Exception {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
        Intent intent = new Intent(SignedInTestData.context(), ShowScreenWidgetOptionsActivity.class);
        ShowScreenWidgetOptionsActivity screen = Robolectric.buildActivity(ShowScreenWidgetOptionsActivity.class, intent).create().start().resume().get();
        // Option 3 is stored at once, but the screen stays open for the overlay permission dialog.
        screen.findViewById(R.id.option3Button).performClick();
        assertEquals(3, SettingsServices.getInt("prefs_open_app_type", -1));
        // waits for the overlay permission screen
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The dialog's positive button starts the system overlay-permission screen for a result.
        Intent permission = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        // the user comes back without granting it
        shadowOf(screen).receiveResult(permission, Activity.RESULT_CANCELED, null);
        // The cancelled result lowers the stored choice from 3 to 2 and closes the screen.
        assertEquals(2, SettingsServices.getInt("prefs_open_app_type", -1));
        assertTrue(screen.isFinishing());
    }

    /**
     * Builds the list service's factory for widget id 1 and runs onCreate and then
     * onDataSetChanged before reading the count. It inflates each row's RemoteViews and joins the
     * title texts, one per line. It returns an empty string when there are no rows.
     */
    private static String todayWidgetRows(Context context) {
        Intent listIntent = new Intent(context, TodayEventsWidgetListService.class);
        listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TodayEventsWidgetListService.class).onGetViewFactory(listIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < factory.getCount(); i++)
            rows.append(((TextView) factory.getViewAt(i).apply(context, null).findViewById(R.id.titleTextView)).getText()).append('\n');
        return rows.toString();
    }
}
