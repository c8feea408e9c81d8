/*
 * Stand-in for the Yandex sign-in SDK 3.x (com.yandex.android:authsdk), not the real library. The
 * registry serves only 2.1.0, whose API (no YandexAuthSdk.create, getContract, YandexAuthResult or
 * YandexAuthLoginOptions) does not fit the calls, so all its classes used here stand in stubs/.
 * Sign-in is a plain stand-in: no Yandex account exists on this machine, so every sign-in ends
 * in YandexAuthResult.Failure.
 */
package com.yandex.authsdk;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class YandexAuthSdk {
    private final YandexAuthOptions options;

    private YandexAuthSdk(YandexAuthOptions options) {
        this.options = options;
    }

    public static YandexAuthSdk create(YandexAuthOptions options) {
        return new YandexAuthSdk(options);
    }

    public YandexAuthOptions getOptions() {
        return options;
    }

    /**
     * The launcher answers at once, without starting any screen: there is no Yandex account
     * service here, so the result is a Failure.
     */
    public ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> getContract() {
        return new ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            @Override
            public Intent createIntent(Context context, YandexAuthLoginOptions input) {
                return new Intent("com.yandex.auth.action.YA_SDK_LOGIN");
            }

            @Override
            public SynchronousResult<YandexAuthResult> getSynchronousResult(Context context, YandexAuthLoginOptions input) {
                return new SynchronousResult<>(new YandexAuthResult.Failure(
                        new YandexAuthException(YandexAuthException.CONNECTION_ERROR)));
            }

            @Override
            public YandexAuthResult parseResult(int resultCode, Intent intent) {
                return YandexAuthResult.Cancelled.INSTANCE;
            }
        };
    }
}
