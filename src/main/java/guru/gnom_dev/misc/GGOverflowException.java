/*
 * Unchecked exception carrying only a message.
 */
package guru.gnom_dev.misc;

public class GGOverflowException extends RuntimeException {
    public GGOverflowException(String message) {
        super(message);
    }
}
