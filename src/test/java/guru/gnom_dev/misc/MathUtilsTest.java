/*
 * Checks MathUtils formatting, rounding, tolerant comparison, zero-skipping minimum and short id
 * generation.
 */
package guru.gnom_dev.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Money and comparison rules that prices, discounts and balances rest on. */
@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {
    @Test
    public void moneyAndRounding() {
        assertEquals("1,234.5", MathUtils.toMoney(1234.5));
        // 1.236 rounded to two places gives exactly 1.24, since the delta is 0.
        assertEquals(1.24, MathUtils.round(1.236, 2), 0);
        // 0.1 + 0.2 is 0.30000000000000004 as a double: isEqual accepts it and greater rejects it.
        assertTrue(MathUtils.isEqual(0.1 + 0.2, 0.3));
        assertFalse(MathUtils.greater(0.1 + 0.2, 0.3));
    }

    @Test
    public void minNotZeroSkipsZerosAndKeepsNegatives() {
        assertEquals(-3, MathUtils.minNotZero(new long[]{0, 5, -3, 0}));
        // Zeros are skipped, so with only zeros the result is 0.
        assertEquals(0, MathUtils.minNotZero(new long[]{0, 0}));
    }

    @Test
    public void newIdsAreShortAndUnique() {
        String a = MathUtils.getNewUUID();
        assertEquals(22, a.length());
        assertFalse(a.equals(MathUtils.getNewUUID()));
    }
}
