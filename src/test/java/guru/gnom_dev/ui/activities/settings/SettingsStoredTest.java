package guru.gnom_dev.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import guru.gnom_dev.R;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.ui.controls.time_picker.CustomTimePickerDialog;
import guru.gnom_dev.ui.controls.time_picker.DefaultTimePickerDialog;
import guru.gnom_dev.ui.controls.time_picker.TimePickerDialogInterface;

/**
 * A setting changed on its settings screen is stored, shows again when the screen is reopened,
 * and changes the screens that read it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoredTest {

    @Before
    public void newAccount() {
        SignedInTestData.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The switch of the settings row whose title is the given text. */
    private static CompoundButton switchOfRow(Activity screen, String title) {
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), title);
        assertNotNull(title, row);
        while (row.findViewById(R.id.checkBoxView) == null) row = (View) row.getParent();
        return row.findViewById(R.id.checkBoxView);
    }

    /** The clickable settings row whose title is the given text. */
    private static View rowOf(Activity screen, String title) {
        View row = ShownTexts.findExact(screen.getWindow().getDecorView(), title);
        assertNotNull(title, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    /** A new service, as the service list's add button opens it. */
    private static ServiceEditActivity openNewService() {
        PreferenceServiceListActivity list = Robolectric.buildActivity(PreferenceServiceListActivity.class).setup().get();
        list.findViewById(R.id.mainActionButton).performClick();
        idle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ServiceEditActivity.class.getName(), intent.getComponent().getClassName());
        ServiceEditActivity edit = Robolectric.buildActivity(ServiceEditActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    @Test
    public void materialsSwitchIsStoredAndReadByServiceEditing() {
        PreferenceServicesActivity services = Robolectric.buildActivity(PreferenceServicesActivity.class).setup().get();
        String title = services.getString(R.string.addMaterial);
        CompoundButton useMaterials = switchOfRow(services, title);
        // Off (a new account's default; the process may keep an earlier test's choice).
        if (useMaterials.isChecked()) {
            useMaterials.performClick();
            idle();
        }
        assertFalse(SettingsServices.getBool("prefs_use_materials", true));
        assertEquals(View.GONE, openNewService().findViewById(R.id.materialsLayout).getVisibility());

        useMaterials.performClick();
        idle();
        assertTrue(SettingsServices.getBool("prefs_use_materials", false));

        PreferenceServicesActivity reopened = Robolectric.buildActivity(PreferenceServicesActivity.class).setup().get();
        assertTrue(switchOfRow(reopened, title).isChecked());
        assertEquals(View.VISIBLE, openNewService().findViewById(R.id.materialsLayout).getVisibility());
    }

    @Test
    public void timePickerTypeChosenOnTheInterfaceScreenIsTheOneItsDurationRowOpens() {
        PreferenceInterfaceActivity screen = Robolectric.buildActivity(PreferenceInterfaceActivity.class).setup().get();
        String[] types = screen.getResources().getStringArray(R.array.timepicker_type_text);
        View typeRow = rowOf(screen, screen.getString(R.string.activity_pref_time_picker_type));
        // the calendar grid size row opens GUIUtils.showDurationDialog
        View gridRow = rowOf(screen, screen.getString(R.string.activity_pref_grid_size_text));
        for (int type : new int[]{1, 0}) {
            typeRow.performClick();
            idle();
            ShownTexts.pickMenuItem(types[type]);
            gridRow.performClick();
            idle();
            Dialog picker = ShownTexts.latestShowing(d -> d instanceof TimePickerDialogInterface);
            assertNotNull(picker);
            assertEquals(type == 1 ? CustomTimePickerDialog.class : DefaultTimePickerDialog.class, picker.getClass());
            picker.dismiss();
        }
    }
}
