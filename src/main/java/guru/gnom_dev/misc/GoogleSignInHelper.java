/*
 * Runs three sign-in paths for an activity: the Identity One Tap flow, the phone number hint flow
 * and, through handleSignIn, responses from the Credential Manager. init must run first, because
 * it builds the sign-in request and registers the two result launchers, and the activity result
 * API allows registration only before the activity starts. signIn and signInForPhone keep their
 * callbacks in fields and launch an intent sender. The launcher callbacks then read those fields,
 * store the account's profile in ExtendedPreferences and, in a finally block, call the finished
 * callback. Because the callbacks are fields, a new call replaces those of any flow still pending,
 * and the failure paths clear the stored USER_GOOGLE_* values.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.credentials.Credential;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;

import rx.functions.Action0;
import rx.functions.Action1;

public class GoogleSignInHelper extends PlatformSignInHelper {
    private static final String TAG = "GoogleSignInHelper";
    /**
     * Receives the raw activity result code from One Tap, or RESULT_OK from handleSignIn.
     */
    private OnSuccessListener<Integer> onSuccessListener;
    private OnSuccessListener<String> onSuccessStringListener;
    /**
     * Only signInForPhone assigns this field, so the password branch of handleSignIn uses whatever
     * the last phone request stored.
     */
    private Action1<Exception> onSignInFailed;
    private SignInClient oneTapClient;
    private BeginSignInRequest signInRequest;
    public ActivityResultLauncher<IntentSenderRequest> activityResultLauncher;
    public ActivityResultLauncher<IntentSenderRequest> activityResultGetPhoneLauncher;
    /**
     * Called from the finally block of both launcher callbacks, so it runs after every launcher
     * result, whether it succeeds or fails.
     */
    private Action0 onFinishedListener;

    @Override
    public GoogleSignInHelper init(ComponentActivity context) {
        oneTapClient = Identity.getSignInClient(context);
        // Accepts both saved passwords and ID tokens. The server client id comes from resources,
        // so the ID token is issued for that id. Accounts are not filtered to those already
        // authorized, and auto-select may pick a single credential without showing a choice.
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(context.getString(R.string.web_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .setAutoSelectEnabled(true)
                .build();

        activityResultLauncher = context.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            // Profile values are written only for RESULT_OK; if the credential
                            // can't be read, the method returns early, so the success listener is
                            // skipped but the finally block still calls the finished callback.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                try {
                                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(result.getData());
                                    ExtendedPreferences.set("USER_CONNECTION_PLATFORM", "google");
                                    ExtendedPreferences.set("USER_GOOGLE_TOKEN", credential.getGoogleIdToken());
                                    ExtendedPreferences.set("USER_GOOGLE_PASS", credential.getPassword());
                                    ExtendedPreferences.set("USER_GOOGLE_NAME", credential.getDisplayName());
                                    ExtendedPreferences.set("USER_GOOGLE_PHONE", credential.getPhoneNumber());
                                    ExtendedPreferences.set("USER_GOOGLE_EMAIL", credential.getId());
                                    Uri profilePictureUri = credential.getProfilePictureUri();
                                    ExtendedPreferences.set("USER_GOOGLE_IMAGE_URI", profilePictureUri == null ? null : profilePictureUri.toString());
                                } catch (ApiException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            // The listener gets the result code as it is, so a cancelled dialog
                            // also reaches it, and the caller must check for RESULT_OK.
                            if (onSuccessListener != null) {
                                onSuccessListener.onSuccess(result.getResultCode());
                            }
                        } finally {
                            if (onFinishedListener != null) {
                                onFinishedListener.call();
                            }
                        }
                    }
                });
        activityResultGetPhoneLauncher = context.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        try {
                            try {
                                // A CANCELED status is ignored without a callback; any other
                                // ApiException, and any other exception, goes to the failure
                                // callback.
                                String number = Identity.getSignInClient(context).getPhoneNumberFromIntent(result.getData());
                                if (onSuccessStringListener != null) {
                                    onSuccessStringListener.onSuccess(number);
                                }
                            } catch (ApiException e) {
                                switch (e.getStatusCode()) {
                                    case CommonStatusCodes.CANCELED:
                                        break;
                                    default:
                                        if (onSignInFailed != null) {
                                            onSignInFailed.call(e);
                                        }
                                }
                            } catch (Exception e) {
                                if (onSignInFailed != null) {
                                    onSignInFailed.call(e);
                                }
                            }
                        } finally {
                            if (onFinishedListener != null) {
                                onFinishedListener.call();
                            }
                        }
                    }
                });
        return this;
    }

    /**
     * Stores the three callbacks and then asks for a hint intent. On success the intent is
     * launched through the phone launcher; if the launch throws, only the failure callback runs.
     */
    public void signInForPhone(Activity source, OnSuccessListener<String> onSuccessStringListener, Action1<Exception> onSignInFailed, Action0 onFinishedListener) {
        GetPhoneNumberHintIntentRequest request =
                GetPhoneNumberHintIntentRequest.builder().build();

        this.onSuccessStringListener = onSuccessStringListener;
        this.onSignInFailed = onSignInFailed;
        this.onFinishedListener = onFinishedListener;

        Identity.getSignInClient(source)
                .getPhoneNumberHintIntent(request)
                .addOnSuccessListener(
                        intent -> {
                            try {
                                activityResultGetPhoneLauncher.launch(new IntentSenderRequest.Builder(intent).build());
                            } catch (Exception e) {
                                if (onSignInFailed != null) {
                                    onSignInFailed.call(e);
                                }
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            // The original error is replaced by a generic exception, and the
                            // finished callback is not called on this path.
                            if (onSignInFailed != null) {
                                onSignInFailed.call(new Exception("PhoneNumberHint failed, sorry"));
                            }
                        })
                .addOnCanceledListener(() -> {
                    // Reads the field rather than the parameter; the two differ only if a later
                    // call replaced the callback.
                    if (GoogleSignInHelper.this.onFinishedListener != null) {
                        GoogleSignInHelper.this.onFinishedListener.call();
                    }
                });
    }

    /**
     * Stores only the success and finished callbacks; the failure callback is passed straight to
     * the failure listener. Because the listeners are bound to the source activity, they are
     * removed when that activity stops.
     */
    @Override
    public void signIn(Activity source, OnSuccessListener<Integer> onSuccessListener, Action1<Exception> onSignInFailed, Action0 onFinishedListener) {
        this.onSuccessListener = onSuccessListener;
        this.onFinishedListener = onFinishedListener;

        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(source, result -> {
                    IntentSenderRequest intentSenderRequest =
                            new IntentSenderRequest.Builder(result.getPendingIntent().getIntentSender())
                                    .build();
                    // The result comes back through activityResultLauncher, which was registered
                    // in init.
                    activityResultLauncher.launch(intentSenderRequest);
                })
                .addOnFailureListener(source, e -> {
                    // Clears every stored USER_GOOGLE_* profile value but leaves
                    // USER_CONNECTION_PLATFORM as it was; the finished callback is not called on
                    // this path.
                    ExtendedPreferences.set("USER_GOOGLE_TOKEN", null);
                    ExtendedPreferences.set("USER_GOOGLE_PASS", null);
                    ExtendedPreferences.set("USER_GOOGLE_NAME", null);
                    ExtendedPreferences.set("USER_GOOGLE_PHONE", null);
                    ExtendedPreferences.set("USER_GOOGLE_EMAIL", null);
                    ExtendedPreferences.set("USER_GOOGLE_IMAGE_URI", null);
                    TrackUtils.onAction("GoogleSignIn", "Error", e);
                    if (onSignInFailed != null) {
                        onSignInFailed.call(e);
                    }
                });
    }

    @Override
    public String getPlatformName() {
        return "google";
    }

    /**
     * Only logs the outcome; the stored preference values are not cleared.
     */
    public void signOut() {

        oneTapClient.signOut()
                .addOnSuccessListener(unused -> Log.d(TAG, "Sign out ok"))
                .addOnFailureListener(e -> Log.d(TAG, "Sign out failed"));
    }

    /**
     * Handles a response from the Credential Manager. For a Google ID token credential, the
     * profile is stored with the password set to null, and success is reported as RESULT_OK. Other
     * custom credential types trigger no callback at all. A credential that can't be parsed is
     * only logged, with no failure callback, and the finally block still calls the finished
     * callback.
     */
    public void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                try {
                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(((CustomCredential) credential).getData());

                    ExtendedPreferences.set("USER_CONNECTION_PLATFORM", "google");
                    ExtendedPreferences.set("USER_GOOGLE_TOKEN", googleIdTokenCredential.getIdToken());
                    ExtendedPreferences.set("USER_GOOGLE_PASS", null);
                    ExtendedPreferences.set("USER_GOOGLE_NAME", googleIdTokenCredential.getDisplayName());
                    ExtendedPreferences.set("USER_GOOGLE_PHONE", googleIdTokenCredential.getPhoneNumber());
                    ExtendedPreferences.set("USER_GOOGLE_EMAIL", googleIdTokenCredential.getId());
                    Uri profilePictureUri = googleIdTokenCredential.getProfilePictureUri();
                    ExtendedPreferences.set("USER_GOOGLE_IMAGE_URI", profilePictureUri != null ? profilePictureUri.toString() : null);

                    if (onSuccessListener != null) {
                        onSuccessListener.onSuccess(Activity.RESULT_OK);
                    }
                } catch (Exception e) {
                    // Log exception
                    Log.e("GoogleSignInHelper", "Received an invalid google id token response", e);
                } finally {
                    if (this.onFinishedListener != null) {
                        this.onFinishedListener.call();
                    }
                }
            }
        } else if (credential instanceof PasswordCredential) {
                PasswordCredential userNamePasswordCreds = (PasswordCredential) credential;

                // Use id and password to send to your server to validate
                // and authenticate
                String username = userNamePasswordCreds.getId();
                String password = userNamePasswordCreds.getPassword();
                try {
                    HttpFactory.getHelper().login(username, password, new StringBuilder());
                    if (onSuccessListener != null) {
                        onSuccessListener.onSuccess(Activity.RESULT_OK);
                    }
                } catch (Exception e) {
                    if (onSignInFailed != null) {
                        onSignInFailed.call(e);
                    }
                } finally {
                    if (this.onFinishedListener != null) {
                        this.onFinishedListener.call();
                    }
                }
            }
    }

    /**
     * Clears the stored profile values and tracks the error, then calls the finished callback, but
     * not the failure callback.
     */
    private void handleFailure(GetCredentialException e) {
        ExtendedPreferences.set("USER_GOOGLE_TOKEN", null);
        ExtendedPreferences.set("USER_GOOGLE_PASS", null);
        ExtendedPreferences.set("USER_GOOGLE_NAME", null);
        ExtendedPreferences.set("USER_GOOGLE_PHONE", null);
        ExtendedPreferences.set("USER_GOOGLE_EMAIL", null);
        ExtendedPreferences.set("USER_GOOGLE_IMAGE_URI", null);
        TrackUtils.onAction("GoogleSignIn", "Error", e);
        if (onFinishedListener != null) {
            onFinishedListener.call();
        }
    }
}
