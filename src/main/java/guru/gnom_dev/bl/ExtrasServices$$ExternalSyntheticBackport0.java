/*
 * Declares an empty final class with no fields or methods.
 */
package guru.gnom_dev.bl;

public final class ExtrasServices$$ExternalSyntheticBackport0 {
}
