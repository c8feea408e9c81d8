/*
 * A checked IOException subtype that keeps the server string it was given alongside its message.
 */
package guru.gnom_dev.misc;

import java.io.IOException;

public class GGWrongServerException extends IOException {

    private final String server;

    public GGWrongServerException(String server, String message) {
        super(message);
        this.server = server;
    }

    /**
     * Returns the constructor's server argument unchanged; the constructor does not check it for
     * null.
     */
    public String getServer() {
        return server;
    }
}
