/*
 * Holds one mutable static store-specific flag, initially true.
 */
package guru.gnom_dev;

public class StoreSpecificParams {
    public static boolean IGNORE_GOOGLE_STORE_LIMITS = true;
}
