package guru.gnom_dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import guru.gnom_dev.ui.activities.MainActivity;
import guru.gnom_dev.ui.fragments.NavigationDrawerFragment;

/**
 * Looks for what a screen shows: the first TextView under a view whose text holds (or is) a string, the
 * latest dialog still showing of a kind, a menu dialog's item, a drawer's section; taps a view as a finger does.
 */
public final class ShownTexts {

    private ShownTexts() {
    }

    public static TextView find(View root, String text) {
        return first(root, view -> view.getText().toString().contains(text));
    }

    /** The first TextView under a view whose whole text is the string. */
    public static TextView findExact(View root, String text) {
        return first(root, view -> text.contentEquals(view.getText()));
    }

    private static TextView first(View root, Predicate<TextView> which) {
        if (root instanceof TextView && which.test((TextView) root))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = first(group.getChildAt(i), which);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The calendar's start-up message may show over a screen's own dialogs, so these are picked by kind. */
    public static Dialog latestShowing(Predicate<Dialog> which) {
        Dialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && which.test(d)) latest = d;
        return latest;
    }

    /** Picks an item of the latest showing menu (an AlertDialog's list) by its title. */
    public static void pickMenuItem(String title) {
        AlertDialog menu = (AlertDialog) latestShowing(d -> d instanceof AlertDialog);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(title);
    }

    /** Picks a section of the main screen's drawer by its title. */
    public static void pickDrawerItem(MainActivity main, String title) {
        NavigationDrawerFragment drawer = main.getNavigationDrawerFragment();
        for (ListView list : new ListView[]{drawer.mDrawerListView, drawer.fDrawerListView})
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                    list.performItemClick(row, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        throw new AssertionError("no " + title + " in the drawer");
    }

    /**
     * A finger's tap on the middle of a view, scrolled into sight first: the touch goes through the
     * window to whichever view there takes it (not straight to the view's own click listener).
     */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
