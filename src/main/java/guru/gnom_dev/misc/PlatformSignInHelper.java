/*
 * Abstract contract for a platform sign-in provider: init binds it to a ComponentActivity and
 * returns a helper, signIn reports through success, failure and completion callbacks, and
 * getPlatformName names the platform.
 */
package guru.gnom_dev.misc;

import android.app.Activity;

import androidx.activity.ComponentActivity;

import com.google.android.gms.tasks.OnSuccessListener;

import rx.functions.Action0;
import rx.functions.Action1;

public abstract class PlatformSignInHelper {
    public abstract PlatformSignInHelper init(ComponentActivity activity);

    public abstract void signIn(Activity activity, OnSuccessListener<Integer> onSubmitClient, Action1<Exception> onFailureClient, Action0 onCompleteClient);
    public abstract String getPlatformName();
}
