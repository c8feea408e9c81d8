/*
 * Stand-in for the Yandex sign-in SDK 3.x (com.yandex.android:authsdk), not the real library. The
 * registry serves only 2.1.0, whose API (no YandexAuthSdk.create, getContract, YandexAuthResult or
 * YandexAuthLoginOptions) does not fit the calls, so all its classes used here stand in stubs/.
 * Sign-in is a plain stand-in: no Yandex account exists on this machine, so every sign-in ends
 * in YandexAuthResult.Failure.
 */
package com.yandex.authsdk;

public class YandexAuthException extends Exception {
    public static final String CONNECTION_ERROR = "connection.error";
    public static final String SECURITY_ERROR = "security.error";
    public static final String OAUTH_TOKEN_ERROR = "oauth_token.invalid";

    private final String[] errors;

    public YandexAuthException(String error) {
        this(new String[]{error});
    }

    public YandexAuthException(String[] errors) {
        super(String.join(", ", errors));
        this.errors = errors;
    }

    public String[] getErrors() {
        return errors;
    }
}
