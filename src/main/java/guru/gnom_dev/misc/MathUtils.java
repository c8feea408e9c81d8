/*
 * Static numeric helpers: comparisons with a tolerance of 1e-7, rounding, clamping, money
 * formatting, a minimum that ignores zeros and a compact random ID.
 */
package guru.gnom_dev.misc;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.UUID;

public class MathUtils {
    static final double epsilon = 0.0000001;
    /**
     * Uses grouping and up to two fraction digits, with the symbols of the default locale; in a
     * comma-grouping locale 1234.5 gives "1,234.5".
     */
    private static DecimalFormat moneyFormatter = new DecimalFormat("#,###.##");

    public static float clamp(float val, float min, float max) {
        return Math.min(max, Math.max(min, val));
    }

    public static boolean isEqual(double a, double b) {
        return (a == b) || (Math.abs(a - b) < epsilon);
    }

    /**
     * Example: round(3.14159, 2) scales to 314.159, rounds to 314 and divides back to 3.14.
     */
    public static double round(double value, int places) {
        double pow10 = Math.pow(10, places);
        return Math.round(value * pow10) / pow10;
    }

    public static String toMoney(double value) {
        return moneyFormatter.format(value);
    }

    /**
     * Zeros are skipped, and the Long.MAX_VALUE start marks that nothing was found, so an empty or
     * all-zero input returns 0.
     */
    public static long minNotZero(long... array) {
        long min = 0x7FFFFFFFFFFFFFFFL;
        for (int i = 0; i < array.length; i++) {
            long val = array[i];
            if (val == 0) continue;
            if (val < min) min = val;
        }
        if (min == 0x7FFFFFFFFFFFFFFFL) min = 0;
        return min;
    }

    public static String getNewUUID() {
        UUID uuid = java.util.UUID.randomUUID();
        long m = uuid.getMostSignificantBits();
        long l = uuid.getLeastSignificantBits();
        byte[] b = ByteBuffer.wrap(new byte[16]).putLong(m).putLong(l).array();
        String b64uuid = Base64.encodeToString(b, Base64.URL_SAFE);
        // The 16 bytes encode to 22 Base64 characters that carry the 128 bits, followed by padding
        // and the line break Android adds by default; cutting to 22 keeps only the data
        // characters.
        return b64uuid.substring(0, 22);
    }

    public static int compare(long x, long y) {
        return (x > y) ? 1 : (x < y) ? -1 : 0;
    }

    /**
     * Strict forms require a margin of epsilon: greater(1.0, 0.99999995) is false, while
     * greaterOrEqual gives true for the same pair.
     */
    public static boolean greater(double a, double b) {
        return a >= b + epsilon;
    }

    public static boolean greaterOrEqual(double a, double b) {
        return a >= b - epsilon;
    }

    public static boolean less(double a, double b) {
        return a <= b - epsilon;
    }

    public static boolean lessOrEqual(double a, double b) {
        return a <= b + epsilon;
    }
}
