/*
 * An EditText input filter that accepts an edit only if the text it would produce parses as an
 * integer within the two bounds, which may be given in either order.
 */
package guru.gnom_dev.misc;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The new text replaces the dest range [dstart, dend) in the current text. Returning null
            // keeps the edit and "" drops it.
            String newVal = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length())).trim();
            int input = Integer.parseInt(newVal);

            if (isInRange(min, max, input)) return null;
        } catch (NumberFormatException e) {
        }
        // When the new text is not a number, such as a cleared field, the filter returns "". For a
        // deletion that equals the edit itself, so clearing still goes through, while a
        // non-numeric insertion is dropped. Example: with bounds 1 and 12, typing "3" after "1"
        // gives 13 and is refused.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // Orders the bounds before testing, so (12, 1) behaves like (1, 12); both ends are
        // inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
