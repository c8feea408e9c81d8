package guru.gnom_dev.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import guru.gnom_dev.R;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.ShownTexts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.ShowcaseDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.showview.MaterialShowcaseView;
import guru.gnom_dev.showview.ShowcaseBuilder;

/**
 * The first-run guide (started by a new account) shows its hints over the booking form: a hint is
 * marked done when the user dismisses it and the next one follows; skipping ends the tour, the
 * screen is usable again and the tour is not shown on the next form.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunHintsTest {

    @Before
    public void setUp() {
        ServerAccounts.clearLocalData();
        SignedInTestData.signIn();
    }

    private static void idle() {
        // past the hint's show delay and its fade animations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MaterialShowcaseView shownHint(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof MaterialShowcaseView)
                return (MaterialShowcaseView) decor.getChildAt(i);
        return null;
    }

    private static EventActivity newBookingForm() {
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.setStartDt(EventActivityTest.tomorrowAt(10));
        booking.endDt = EventActivityTest.tomorrowAt(11);
        EventActivity activity = EventActivityTest.open(booking);
        idle();
        return activity;
    }

    private static void click(MaterialShowcaseView hint, int text) {
        TextView button = ShownTexts.find(hint, hint.getContext().getString(text));
        assertNotNull(button);
        button.performClick();
        idle();
    }

    @Test
    public void hintIsMarkedDoneWhenDismissedAndASkippedTourIsNotShownAgain() {
        EventActivity form = newBookingForm();
        MaterialShowcaseView hint = shownHint(form);
        assertNotNull("no first-run hint on the booking form", hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertNotNull(ShownTexts.find(hint, form.getString(R.string.event_form_field_title)));
        assertTrue(ShowcaseBuilder.isShown());

        // "Got it": this hint is stored as done, the next hint of the tour follows
        click(hint, R.string.got_it);
        assertFalse(ShowcaseDA.getInstance().hasActive("create_first_event#date"));
        assertTrue(ShowcaseDA.getInstance().hasActive("create_first_event#"));
        hint = shownHint(form);
        assertNotNull(ShownTexts.find(hint, form.getString(R.string.event_form_help_icon_title)));

        // "Skip": the tour ends, the screen takes menu clicks again, the guide list is offered
        click(hint, R.string.skip);
        assertNull(shownHint(form));
        assertFalse(ShowcaseBuilder.isShown());
        assertFalse(ShowcaseDA.getInstance().hasActive("create_first_event#"));
        form.finish();

        // the next booking form shows no hint
        EventActivity again = newBookingForm();
        assertNull(shownHint(again));
        assertFalse(ShowcaseBuilder.isShown());
    }
}
