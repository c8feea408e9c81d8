/*
 * Unchecked network error: the message joins device id, user text and detail with colons;
 * getUserMessage returns the user text alone.
 */
package guru.gnom_dev.misc;

import guru.gnom_dev.bl.DeviceServices;

public class GGNetworkException extends RuntimeException {

    private final String userMessage;

    public GGNetworkException(String userMessage, String message) {
        super(DeviceServices.getDeviceId() + ":" + userMessage + ":" + message);
        this.userMessage = userMessage;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
