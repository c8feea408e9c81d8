/*
 * Unchecked exception with the four usual RuntimeException constructors: none, message, message
 * with cause, cause.
 */
package guru.gnom_dev.misc;

public class GGServerLockedException extends RuntimeException {

    public GGServerLockedException() {
        super();
    }

    public GGServerLockedException(String message) {
        super(message);
    }

    public GGServerLockedException(String message, Throwable cause) {
        super(message, cause);
    }

    public GGServerLockedException(Throwable cause) {
        super(cause);
    }
}
