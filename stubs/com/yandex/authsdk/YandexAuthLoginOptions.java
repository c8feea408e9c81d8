/*
 * Stand-in for the Yandex sign-in SDK 3.x (com.yandex.android:authsdk), not the real library. The
 * registry serves only 2.1.0, whose API (no YandexAuthSdk.create, getContract, YandexAuthResult or
 * YandexAuthLoginOptions) does not fit the calls, so all its classes used here stand in stubs/.
 * Sign-in is a plain stand-in: no Yandex account exists on this machine, so every sign-in ends
 * in YandexAuthResult.Failure.
 */
package com.yandex.authsdk;

public class YandexAuthLoginOptions {
    private final String loginHint;

    public YandexAuthLoginOptions() {
        this(null);
    }

    public YandexAuthLoginOptions(String loginHint) {
        this.loginHint = loginHint;
    }

    public String getLoginHint() {
        return loginHint;
    }
}
