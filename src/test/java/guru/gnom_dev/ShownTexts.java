package guru.gnom_dev;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Looks for what a screen shows: the first TextView under a view whose text holds a string.
 */
public final class ShownTexts {

    private ShownTexts() {
    }

    public static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
