/*
 * Checks the action-bar base classes through two minimal subclasses built on a hand-made content
 * view. buildContent supplies only the ids the base classes look up: the toolbar, its title view
 * and the main action button. OkScreen counts validation and save calls, with a flag deciding
 * validation, and finishes with RESULT_OK on save; AddScreen counts add calls. The tests click the
 * main action button and read those counters, the button's visibility and the result code.
 */
package guru.gnom_dev.ui.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import guru.gnom_dev.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screens resting on the action bar base classes: the content gets the app toolbar as action bar
 * with its title view, and the main action button, bound by the base binding, runs the handlers
 * the screen gives (Ok: validate, then save; Add: add).
 */
@RunWith(RobolectricTestRunner.class)
public class GnomActionBarButtonsTest {

    /**
     * Content like the app's layouts: toolbar with its title view, and the main action button.
     */
    private static View buildContent(android.app.Activity activity) {
        // The views are created in code, not inflated, so the tests rely only on these three ids
        // being present.
        FrameLayout root = new FrameLayout(activity);
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setId(R.id.toolbar_actionbar);
        TextView title = new TextView(activity);
        title.setId(R.id.toolbar_title);
        toolbar.addView(title);
        root.addView(toolbar);
        ImageView button = new ImageView(activity);
        button.setId(R.id.mainActionButton);
        root.addView(button);
        return root;
    }

    /**
     * Public and static so Robolectric can instantiate it as an activity; its counters record how
     * often the base class calls each handler.
     */
    public static class OkScreen extends GnomActionBarOkActivity {
        boolean valid = true;
        int validated;
        int saved;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The base class finds the toolbar and title view by id in this tree, and setTitle
            // then shows up in that title view.
            setContentView(buildContent(this));
            setTitle("Report");
        }

        @Override
        public boolean validateData() {
            validated++;
            return valid;
        }

        @Override
        public void saveData() {
            saved++;
            // Saving sets RESULT_OK and finishes, so a save can be told apart from a cancel by the
            // result code.
            setResult(RESULT_OK);
            finish();
        }
    }

    public static class AddScreen extends GnomActionBarAddActivity {
        int added;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(buildContent(this));
        }

        @Override
        public void onAddActionButton() {
            added++;
        }
    }

    @Test
    public void okButtonValidatesThenSaves() {
        ActivityController<OkScreen> controller = Robolectric.buildActivity(OkScreen.class).setup();
        OkScreen screen = controller.get();

        // The toolbar became the action bar, and the title shows in the toolbar's title view.
        assertNotNull(screen.getSupportActionBar());
        // The support toolbar must be the very view from the content, compared by identity.
        assertSame(screen.findViewById(R.id.toolbar_actionbar), screen.mActionBarToolbar);
        assertEquals("Report", screen.titleTextView.getText().toString());

        View button = screen.findViewById(R.id.mainActionButton);
        // With validation failing, one click must call validateData once and go no further: no
        // save, no finish.
        screen.valid = false;
        assertTrue(button.performClick());
        // Idling runs any click handling that the base class posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.validated);
        assertEquals(0, screen.saved);
        assertFalse(screen.isFinishing());

        // A second click with validation passing brings the counts to two validations and one
        // save, showing that validation precedes each save.
        screen.valid = true;
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.validated);
        assertEquals(1, screen.saved);
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void addButtonCallsAddHandlerAndCanBeHidden() {
        AddScreen screen = Robolectric.buildActivity(AddScreen.class).setup().get();
        View button = screen.findViewById(R.id.mainActionButton);

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.added);

        // Hiding uses GONE rather than INVISIBLE, so the hidden button takes no layout space.
        screen.setMainActionButtonVisible(false);
        assertEquals(View.GONE, button.getVisibility());
        screen.setMainActionButtonVisible(true);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void finishCancelReportsCanceled() {
        OkScreen screen = Robolectric.buildActivity(OkScreen.class).setup().get();
        // finishCancel finishes with RESULT_CANCELED, the counterpart of the Ok screen's
        // RESULT_OK.
        screen.finishCancel();
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
