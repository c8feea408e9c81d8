/*
 * Robolectric tests that change a setting through its own settings screen, using the row's switch,
 * menu or dialog, then confirm it three ways: through SettingsServices, by building the screen
 * again, or by opening a screen that reads the setting. newAccount signs in before each test. The
 * row helpers find a view by its exact shown text and climb its parents to the switch or the
 * clickable container. Queued main-looper work runs only when idle() drains it, so almost every
 * click is followed by idle() before anything is read. Preference state can carry over between
 * tests in the same process, which is why the materials test first forces its switch off.
 */
package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.ui.controls.time_picker.CustomTimePickerDialog;
import guru.gnom_dev.ui.controls.time_picker.DefaultTimePickerDialog;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;
import guru.gnom_dev.misc.AccountUtils;
import guru.gnom_dev.ui.activities.AuthActivity;
import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * A setting changed on its settings screen is stored, shows again when the screen is reopened,
 * and changes the screens that read it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoredTest {

    /**
     * Runs before each test, so every screen below is built for a signed-in account.
     */
    @Before
    public void newAccount() {
        SignedInTestData.signIn();
    }

    private static void idle() {
        // Runs every task already due on the main looper, including ones those tasks post for now.
        // Tasks delayed into the future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The switch of the settings row whose title is the given text. */
    private static CompoundButton switchOfRow(Activity screen, String title) {
        // The title is matched against the whole shown text. The assertion message is the title,
        // so a string that is no longer shown fails with its name.
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), title);
        // Climbs parent by parent from the title view until an ancestor contains a checkBoxView,
        // and returns the switch found in that nearest ancestor.
        assertNotNull(title, row);
        while (row.findViewById(R.id.checkBoxView) == null) row = (View) row.getParent();
        return row.findViewById(R.id.checkBoxView);
    }

    /** The clickable settings row whose title is the given text. */
    public static View rowOf(Activity screen, String title) {
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), title);
        // The loop stops at the first view, starting with the title view itself, that has a click
        // listener. A plain title TextView usually has none, so the row container is returned.
        assertNotNull(title, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    /** A new service, as the service list's add button opens it. */
    private static ServiceEditActivity openNewService() {
        // The add button does not open the editor in place. It starts an activity, and
        // getNextStartedActivity pops that intent so the editor can be built from it with whatever
        // extras the list put in.
        PreferenceServiceListActivity list = Robolectric.buildActivity(PreferenceServiceListActivity.class).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Makes sure the intent's target is the service editor before building it.
        assertEquals(ServiceEditActivity.class.getName(), intent.getComponent().getClassName());
        ServiceEditActivity edit = Robolectric.buildActivity(ServiceEditActivity.class, intent).setup().get();
        // Lets work posted during the editor's creation finish before callers read view
        // visibility.
        idle();
        return edit;
    }

    @Test
    public void materialsSwitchIsStoredAndReadByServiceEditing() {
        // With the switch off, a new service editor is expected to hide materialsLayout; with it
        // on, to show it.
        PreferenceServicesActivity services = Robolectric.buildActivity(PreferenceServicesActivity.class).setup().get();
        String title = services.getString(R.string.addMaterial);
        CompoundButton useMaterials = switchOfRow(services, title);
        // Off (a new account's default; the process may keep an earlier test's choice).
        if (useMaterials.isChecked()) {
            useMaterials.performClick();
            idle();
        }
        // The default passed here is true, so this reads false only if false is actually stored. A
        // missing key would make it fail.
        assertFalse(SettingsServices.getBool("prefs_use_materials", true));
        assertEquals(View.GONE, openNewService().findViewById(R.id.materialsLayout).getVisibility());

        useMaterials.performClick();
        idle();
        // Here the default is false, so the check passes only when true was actually written.
        assertTrue(SettingsServices.getBool("prefs_use_materials", false));

        // A new instance reads the stored value, which proves the choice was saved and not just
        // kept in the first screen's switch.
        PreferenceServicesActivity reopened = Robolectric.buildActivity(PreferenceServicesActivity.class).setup().get();
        assertTrue(switchOfRow(reopened, title).isChecked());
        assertEquals(View.VISIBLE, openNewService().findViewById(R.id.materialsLayout).getVisibility());
    }

    @Test
    public void bonusesForGoodsSwitchedOffStaysOff() {
        // prefs_use_sells is stored as true before the screen is built. The test then expects the
        // goods switch to open checked.
        SettingsServices.setBool("prefs_use_sells", true);
        // The controller is kept so this instance can be taken through pause, stop and destroy, as
        // leaving the screen would.
        ActivityController<PreferenceBonusesActivity> controller = Robolectric.buildActivity(PreferenceBonusesActivity.class).setup();
        String title = controller.get().getString(R.string.bonus_use_for_goods);
        CompoundButton goods = switchOfRow(controller.get(), title);
        assertTrue(goods.isChecked());
        goods.performClick();
        idle();
        assertFalse(goods.isChecked());
        // leaving the screen saves it
        controller.pause().stop().destroy();

        // A new instance, built after the first was destroyed, must read the switch back as off.
        PreferenceBonusesActivity reopened = Robolectric.buildActivity(PreferenceBonusesActivity.class).setup().get();
        assertFalse(switchOfRow(reopened, title).isChecked());
    }

    @Test
    public void timePickerTypeChosenOnTheInterfaceScreenIsTheOneItsDurationRowOpens() {
        PreferenceInterfaceActivity screen = Robolectric.buildActivity(PreferenceInterfaceActivity.class).setup().get();
        // Items of timepicker_type_text are picked by index: index 1 is expected to open
        // CustomTimePickerDialog and index 0 DefaultTimePickerDialog.
        String[] types = screen.getResources().getStringArray(R.array.timepicker_type_text);
        View typeRow = rowOf(screen, screen.getString(R.string.activity_pref_time_picker_type));
        // the calendar grid size row opens GUIUtils.showDurationDialog
        View gridRow = rowOf(screen, screen.getString(R.string.activity_pref_grid_size_text));
        // Running 1 before 0 means the second pass always changes the type away from the first
        // pass's choice. A grid row that ignored the setting would fail one of the two passes.
        for (int type : new int[]{1, 0}) {
            typeRow.performClick();
            idle();
            ShownTexts.pickMenuItem(types[type]);
            gridRow.performClick();
            idle();
            // latestShowing returns the newest dialog that is still showing and matches the
            // predicate.
            Dialog picker = ShownTexts.latestShowing(d -> d instanceof TimePickerDialogInterface);
            assertNotNull(picker);
            assertEquals(type == 1 ? CustomTimePickerDialog.class : DefaultTimePickerDialog.class, picker.getClass());
            // Dismissing the picker stops the next pass from finding this one if the new picker
            // fails to show.
            picker.dismiss();
        }
    }

    @Test
    public void spinnerTimePickerReportsItsCancel() {
        PreferenceInterfaceActivity screen = Robolectric.buildActivity(PreferenceInterfaceActivity.class).setup().get();
        rowOf(screen, screen.getString(R.string.activity_pref_time_picker_type)).performClick();
        idle();
        // Index 1 is the type shown above to open CustomTimePickerDialog.
        ShownTexts.pickMenuItem(screen.getResources().getStringArray(R.array.timepicker_type_text)[1]);
        rowOf(screen, screen.getString(R.string.activity_pref_grid_size_text)).performClick();
        idle();
        Dialog picker = ShownTexts.latestShowing(d -> d instanceof CustomTimePickerDialog);
        // A one-element array lets the listener lambda set the flag, since lambdas can only
        // capture effectively final locals.
        boolean[] cancelled = {false};
        ((TimePickerDialogInterface) picker).setOnCancelListener(d -> cancelled[0] = true);
        ((android.app.AlertDialog) picker).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // After the negative button, the dialog must be closed and the cancel listener must have
        // run.
        idle();
        assertFalse(picker.isShowing());
        assertTrue(cancelled[0]);
    }

    @Test
    public void clockTimePickerWithAStepKeepsTheTimeChosenJustBeforeMidnight() {
        PreferenceInterfaceActivity screen = Robolectric.buildActivity(PreferenceInterfaceActivity.class).setup().get();
        rowOf(screen, screen.getString(R.string.activity_pref_time_picker_type)).performClick();
        idle();
        // Index 0 is the type that opens DefaultTimePickerDialog.
        ShownTexts.pickMenuItem(screen.getResources().getStringArray(R.array.timepicker_type_text)[0]);
        rowOf(screen, screen.getString(R.string.activity_pref_fastbooking_time_interval_text)).performClick();
        idle();
        // Sets the picker's minute step from timepicker_interval_text; the comment below gives the
        // step as 15 minutes.
        ShownTexts.pickMenuItem(screen.getResources().getStringArray(R.array.timepicker_interval_text)[3]);
        rowOf(screen, screen.getString(R.string.activity_pref_grid_size_text)).performClick();
        idle();
        DefaultTimePickerDialog picker = (DefaultTimePickerDialog) ShownTexts.latestShowing(d -> d instanceof DefaultTimePickerDialog);
        // a finger on the clock leaves no field focused
        picker.getButton(Dialog.BUTTON_POSITIVE).requestFocus();
        // 23:53 is not a multiple of the 15-minute step, which is the case being checked.
        picker.updateTime(23, 53);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // 23:53 rounds up to the next day's 0:00 with a 15-minute step; it stays 23:53, not 23:00
        assertEquals(23 * 60 + 53, SettingsServices.getInt("cal_grid_size", 0));
    }

    @Test
    public void alarmVolumeDialogOpensAtTheSavedVolume() {
        PreferenceEventsActivity screen = Robolectric.buildActivity(PreferenceEventsActivity.class).setup().get();
        View volumeRow = rowOf(screen, screen.getString(R.string.activity_pref_ntfs_alarm_volume));
        volumeRow.performClick();
        idle();
        // The volume dialog is recognised by the volumeSeekBar it holds. Progress 40 is set on
        // that bar before the positive button is pressed.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShownTexts.latestShowing(d -> d.findViewById(R.id.volumeSeekBar) != null);
        ((SeekBar) dialog.findViewById(R.id.volumeSeekBar)).setProgress(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The second click builds a new dialog. Reading 40 from its bar shows the saved value is
        // used as its starting progress.
        volumeRow.performClick();
        idle();
        Dialog again = ShownTexts.latestShowing(d -> d.findViewById(R.id.volumeSeekBar) != null);
        assertEquals(40, ((SeekBar) again.findViewById(R.id.volumeSeekBar)).getProgress());
    }

    @Test
    public void typedEmailPasswordStaysWhenTheAddressFieldIsLeft() {
        PreferenceEmailSettingsActivity screen = Robolectric.buildActivity(PreferenceEmailSettingsActivity.class).setup().get();
        EditText email = screen.findViewById(R.id.emailEditText);
        EditText password = screen.findViewById(R.id.passwordEditText);
        password.setText("mailPass77");
        email.setText("salon.owner@gmail.com");
        // Calls the address field's focus listener directly with hasFocus false, as leaving the
        // field would, without moving focus.
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals("mailPass77", password.getText().toString());
    }

    /** The titles the drawer of a new main screen lists. */
    private static List<String> drawerTitles() {
        // A new MainActivity is built on each call, so the drawer reflects the settings stored at
        // that moment.
        NavigationDrawerFragment drawer = Robolectric.buildActivity(MainActivity.class).setup().get().getNavigationDrawerFragment();
        idle();
        List<String> titles = new ArrayList<>();
        // Reads both drawer lists. Each row view is built by its adapter with no view to reuse,
        // and its title text is collected.
        for (ListView list : new ListView[]{drawer.mDrawerListView, drawer.fDrawerListView})
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void switchInMainMenuHidesTheItemFromTheDrawer() {
        String tasks = SignedInTestData.context().getString(R.string.tasks);
        // Tasks starts out in the drawer, so its absence at the end comes from the switch.
        assertTrue(drawerTitles().contains(tasks));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The title view is climbed to the first ancestor with a click listener, which opens the
        // main-menu list as a new activity.
        View mainMenu = ShownTexts.findExact(settings.getWindow().getDecorView(), settings.getString(R.string.activity_settings_main_menu));
        while (!mainMenu.hasOnClickListeners()) mainMenu = (View) mainMenu.getParent();
        mainMenu.performClick();
        idle();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<PlainListActivity> menu = Robolectric.buildActivity(PlainListActivity.class, intent).setup();
        idle();

        // a tap on the switch of the Tasks row, as a finger gives it
        View list = menu.get().findViewById(R.id.mainScrollView);
        // Measuring and laying out at 1080 × 4000 gives the views real bounds. Without this,
        // getLeft and getWidth are zero and the touch point is meaningless.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = ShownTexts.findExact(list, tasks);
        while (row.getId() != R.id.itemLayout) row = (View) row.getParent();
        View itemSwitch = row.findViewById(R.id.visibleImage);
        // The point is the centre of the switch's laid-out bounds, which are relative to the
        // switch's parent.
        float x = itemSwitch.getLeft() + itemSwitch.getWidth() / 2f, y = itemSwitch.getTop() + itemSwitch.getHeight() / 2f;
        // A down event and an up event at the same point, 10 ms apart, make a tap. The row's own
        // touch handling then decides what the tap hits.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertFalse(((CompoundButton) itemSwitch).isChecked());
        // The menu screen is paused and stopped, as leaving it would, before the drawer is built
        // again.
        menu.pause().stop();

        assertFalse(drawerTitles().contains(tasks));
    }

    @Test
    public void fingerprintSwitchLocksTheMainScreen() {
        // The shadowed BiometricManager is told that biometrics can be used before the components
        // screen is built.
        ShadowBiometricManager sensor = Shadow.extract(SignedInTestData.context().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        PreferenceComponentsActivity components = Robolectric.buildActivity(PreferenceComponentsActivity.class).setup().get();
        switchOfRow(components, components.getString(R.string.enter_by_fingerprint)).performClick();
        idle();

        // the main screen asks for it; a finger goes on
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A successful fingerprint must leave the main screen open.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(main.isFinishing());

        // the prompt's logout button logs out
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "logout");
        idle();
        assertTrue(main.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AccountUtils.checkCurrentAuth());
    }

    @Test
    public void customMessageDateFormatKeepsTheYear() {
        PreferenceNotificationsAdvancedActivity screen = Robolectric.buildActivity(PreferenceNotificationsAdvancedActivity.class).setup().get();
        // The format row opens a dialog; its neutral button opens a second dialog for typing a
        // pattern.
        rowOf(screen, screen.getString(R.string.frame_pref3_date_format)).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // In date patterns, upper-case Y is the week-based year and lower-case y the calendar
        // year. The typed dd.MM.YYYY must be stored as dd.MM.yyyy.
        AlertDialog format = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) format.findViewById(R.id.dateEditText)).setText("dd.MM.YYYY");
        format.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("dd.MM.yyyy", SettingsServices.get("sms_date_format", null));
    }

    @Test
    public void callRecordingOffLeavesItsRowsDisabled() {
        // On a fresh account, recording is expected off, and the audio format and source rows
        // disabled.
        PreferenceRecordPhoneCallsActivity screen = Robolectric.buildActivity(PreferenceRecordPhoneCallsActivity.class).setup().get();
        assertFalse(switchOfRow(screen, screen.getString(R.string.turn_on_record_calls)).isChecked());
        assertFalse(rowOf(screen, screen.getString(R.string.activity_pref_audio_format_text)).isEnabled());
        assertFalse(rowOf(screen, screen.getString(R.string.activity_pref_audio_source_text)).isEnabled());
    }

    @Test
    public void unchangedClockFormatDoesNotRestartTheApp() {
        // The tap goes to the switch's parent. That opens the system date settings for a result,
        // and a cancelled result then comes back with the clock format unchanged.
        PreferenceScheduleAppearanceActivity screen = Robolectric.buildActivity(PreferenceScheduleAppearanceActivity.class).setup().get();
        ((View) switchOfRow(screen, screen.getString(R.string.use_24_hours_format)).getParent()).performClick();
        idle();
        Intent dateSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, dateSettings.getAction());
        shadowOf(screen).receiveResult(dateSettings, Activity.RESULT_CANCELED, null);
        idle();
        // After the unchanged result, the screen must still be running.
        assertFalse(screen.isFinishing());
    }
}
