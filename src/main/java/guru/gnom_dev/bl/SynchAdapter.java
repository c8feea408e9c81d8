/*
 * Declares SynchAdapter as an empty class with no fields or methods.
 */
package guru.gnom_dev.bl;

public class SynchAdapter {}
