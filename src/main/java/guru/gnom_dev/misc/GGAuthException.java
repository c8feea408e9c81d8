package guru.gnom_dev.misc;

import guru.gnom_dev.R;
import guru.gnom_dev.db.DBTools;

import org.apache.http.auth.AuthenticationException;

/**
 * Authentication exception carrying an internal error code and the server it came from.
 */
public class GGAuthException extends AuthenticationException {

    public static final int ERROR_CODE_NONE = 0;

    public static final int ERROR_CODE_WRONG_SERVER = 601;
    public static final int ERROR_CODE_NO_USER = 602;

    /**
     * 400 lies outside the 6xx range the other codes use.
     */
    public static final int ERROR_CODE_INVALID_PASSWORD = 400;

    private final int code;
    private final String  server;
    private final String mMessage;

    /**
     * The server defaults to "".
     */
    public GGAuthException(int code, String message) {
        this(code, "", message);
    }

    public GGAuthException(int code, String server, String message) {
        super(message);
        this.code = code;
        this.server = server;
        this.mMessage = message;
    }

    public String getServer() {
        return server;
    }

    /**
     * For a missing user or a wrong password, this returns the localized login message instead of
     * the stored one. That requires DBTools' context to be set.
     */
    @Override
    public String getMessage() {

        if(code == ERROR_CODE_NO_USER || code == ERROR_CODE_INVALID_PASSWORD) {
            return DBTools.getContext().getString(R.string.login_invalid_login_pass_msg);
        }

        return mMessage;
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for the wrong server, no user and invalid password codes; ERROR_CODE_NONE and all other codes give false.
     */
    public static boolean isGGAuthException(int code) {
        return (code == ERROR_CODE_WRONG_SERVER || code == ERROR_CODE_NO_USER || code == ERROR_CODE_INVALID_PASSWORD);
    }
}
