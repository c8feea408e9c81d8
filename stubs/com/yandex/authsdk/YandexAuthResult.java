/*
 * Stand-in for the Yandex sign-in SDK 3.x (com.yandex.android:authsdk), not the real library. The
 * registry serves only 2.1.0, whose API (no YandexAuthSdk.create, getContract, YandexAuthResult or
 * YandexAuthLoginOptions) does not fit the calls, so all its classes used here stand in stubs/.
 * Sign-in is a plain stand-in: no Yandex account exists on this machine, so every sign-in ends
 * in YandexAuthResult.Failure.
 */
package com.yandex.authsdk;

public abstract class YandexAuthResult {
    private YandexAuthResult() {
    }

    public static final class Success extends YandexAuthResult {
        private final YandexAuthToken token;

        public Success(YandexAuthToken token) {
            this.token = token;
        }

        public YandexAuthToken getToken() {
            return token;
        }
    }

    public static final class Failure extends YandexAuthResult {
        private final YandexAuthException exception;

        public Failure(YandexAuthException exception) {
            this.exception = exception;
        }

        public YandexAuthException getException() {
            return exception;
        }
    }

    public static final class Cancelled extends YandexAuthResult {
        public static final Cancelled INSTANCE = new Cancelled();

        private Cancelled() {
        }
    }
}
