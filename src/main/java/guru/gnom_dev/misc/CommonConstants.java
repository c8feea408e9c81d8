/*
 * Millisecond constants, with the day built from the minute: 24 × 60 × 60,000 = 86,400,000 ms.
 */
package guru.gnom_dev.misc;

/**
 * Time spans in milliseconds.
 */
public class CommonConstants {
    public static final long MILLISECONDS_IN_MINUTE = 60 * 1000L;
    public static final long MILLISECONDS_IN_DAY = 24 * 60 * MILLISECONDS_IN_MINUTE;
}
