/*
 * Unchecked exception, with or without a message.
 */
package guru.gnom_dev.misc;

public class GGSendSmsException extends RuntimeException {

    public GGSendSmsException() {
        super();
    }

    public GGSendSmsException(String message) {
        super(message);
    }
}
