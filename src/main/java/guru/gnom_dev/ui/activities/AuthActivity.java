/*
 * Runs sign-in and registration. onCreate shows a start or login fragment based on the stored
 * account state. startFragment then moves between login, registration, initial-settings and two
 * info pages, or opens MainActivity on DONE. Google or Yandex sign-in starts in startPlatformAuth,
 * then tries registration server by server through pickServerAndTryRegister and onTryRegisterDone.
 * On success that stores the account preferences and either syncs and opens the main screen or
 * goes to initial settings. platformBasedAuthStarted blocks a second sign-in while one runs, and
 * once useBackStack is cleared, back navigation stops for this instance.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.AccountServices;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.FileStoredSettings;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.DeviceBasedPreferences;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GGAuthException;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleSignInHelper;
import guru.gnom_dev.misc.HttpFactory;
import guru.gnom_dev.misc.PlatformSignInHelper;
import guru.gnom_dev.misc.YandexSignInHelper;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.CustomProgressDialog;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action3;

public class AuthActivity extends GnomActivityBase {

  private static final String TAG = "GNOM_LOGIN";

  /**
   * DONE is -1, the same value as Activity.RESULT_OK, and is also used as the result code in
   * startMainActivity.
   */
  public static final int DONE = -1;
  public static final int FRAGMENT_LOGIN = 0;
  public static final int FRAGMENT_REGISTER = 1;
  public static final int FRAGMENT_INITIAL_SETTINGS = 2;
  /**
   * Destinations 3 and 4 both create RegisterInfoFragment, told apart only by the pageIndex
   * argument (0 or 1).
   */
  public static final int FRAGMENT_USER_INFO = 3;
  public static final int FRAGMENT_USER_DATA_USAGE = 4;

  /**
   * Starts true; clearBackStack sets it false for good, after which back presses are ignored and
   * new fragments are not added to the back stack.
   */
  private boolean useBackStack = true;
  /**
   * Holds only fragments created by startFragment, not the first one added in onCreate; permission
   * results are forwarded to it.
   */
  private GnomFragment fragment;

  @BindView(R.id.dot0) ImageView dot0;
  @BindView(R.id.dot1) ImageView dot1;
  @BindView(R.id.dot2) ImageView dot2;
  @BindView(R.id.dot3) ImageView dot3;

  @BindView(R.id.progressDotsLayout) LinearLayout progressDotsLayout;

  /**
   * Array order matches the positions 0 to 3 chosen in onFragmentChange.
   */
  private ImageView[] progressDots;
  GnomFragment gnomFragmentState;

  private GoogleSignInHelper googleSignInHelper;
  private YandexSignInHelper yandexSignInHelper;
  /**
   * Set while a platform sign-in runs. It is cleared by the sign-in result, error and completion
   * callbacks and by doAfterSynchDone.
   */
  private boolean platformBasedAuthStarted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // An unset state reads as 0 and is compared with ACCOUNT_STATE_NONE to choose between the
      // startup and login fragment.
      int accountState = ExtendedPreferences.getInt("ACCOUNT_STATE", 0);

      setContentView(R.layout.activity_startup_0);

      GnomFragment toLaunch;
      if (accountState == ExtendedPreferences.ACCOUNT_STATE_NONE) {
        toLaunch = new StartupFragment();
      }
      else
        toLaunch = new LoginFragment();

      // Adds the first fragment only when the container is empty, so a fragment restored on
      // recreation is not covered by a second one.
      if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.fragment_container, toLaunch);
        transaction.commit();
      }

      progressDots = new ImageView[]{dot0, dot1, dot2, dot3};

      googleSignInHelper = new GoogleSignInHelper();
      googleSignInHelper.init(this);
      yandexSignInHelper = new YandexSignInHelper();
      yandexSignInHelper.init(this);
    }
    catch (Exception e) {
      ErrorServices.save(e);
      e.printStackTrace();
    }
  }

  @Override
  protected void defineScreenInsets() {
    GnomActionBarActivity.setupInsets(this, R.id.theParentLayout, R.id.theParentLayout, null, true);
  }

  public void startMainActivity() {
    try {
      ExtendedPreferences.setLong("LAST_MAIN_ACTIVITY_USAGE", System.currentTimeMillis());
      Intent intent = new Intent(AuthActivity.this, MainActivity.class);
      // The day extra is forwarded only when positive; the default 0 means none was given.
      long openDay = getIntent().getLongExtra("openDay", 0);
      if (openDay > 0) {
        intent.putExtra("openDay", openDay);
      }
      startActivity(intent);

      setResult(DONE, intent);

      // Finishing removes the sign-in screen, so back from MainActivity does not return here.
      finish();
    }
    catch (Exception e) {
      ErrorServices.save(e);
    }
  }

  @Override
  public void onBackPressed() {

    // After clearBackStack, back presses are swallowed, so the user cannot leave the flow with the
    // back key.
    if (!useBackStack) {
      return;
    }

    super.onBackPressed();
  }

  public void startFragment(int destination) {

    try {
      if (destination == AuthActivity.DONE) {
        startMainActivity();
        return;
      }

      // An unmatched destination leaves the previous fragment in place to be replaced again; if
      // there is none, the failure is caught below.
      switch (destination) {
        case AuthActivity.FRAGMENT_LOGIN:
          fragment = new LoginFragment();
          break;
        case AuthActivity.FRAGMENT_REGISTER:
          fragment = new RegisterUserFragment();
          break;
        case AuthActivity.FRAGMENT_INITIAL_SETTINGS:
          fragment = new RegisterInitialSettingsFragment();
          break;
        case AuthActivity.FRAGMENT_USER_INFO:
          fragment = new RegisterInfoFragment();
          // Must follow the assignment above, because setRegisterInfoFragmentArgument sets
          // arguments on the fragment field.
          setRegisterInfoFragmentArgument(0);
          break;
        case AuthActivity.FRAGMENT_USER_DATA_USAGE:
          fragment = new RegisterInfoFragment();
          setRegisterInfoFragmentArgument(1);
          break;
      }

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

      // Replace whatever is in the fragment_container view with this fragment,
      // and add the transaction to the back stack so the user can navigate back
      transaction.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
      transaction.replace(R.id.fragment_container, fragment);

      if (useBackStack) {
        transaction.addToBackStack(null);
      }

      // Commit the transaction
      transaction.commit();

      TrackUtils.onAction(fragment, "FCreated");

      // Runs after commit. The step into initial settings is still on the back stack, but the
      // cleared flag now blocks back presses and later stack entries.
      if (destination == AuthActivity.FRAGMENT_INITIAL_SETTINGS) {
        clearBackStack();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * type 0 is the user-info page and 1 the data-usage page, read back as "pageIndex".
   */
  private void setRegisterInfoFragmentArgument(int type) {
    Bundle args = new Bundle();
    args.putInt("pageIndex", type);
    fragment.setArguments(args);
  }

  @Override
  public void onFragmentChange(GnomFragment gnomFragment) {
    this.gnomFragmentState = gnomFragment;

    // If the layout is not bound, only the fragment state is recorded.
    if (progressDotsLayout == null) return;
    progressDotsLayout.setVisibility(View.GONE);
    for (int i = 0; i < progressDots.length; i++) {
      progressDots[i].setColorFilter(ContextCompat.getColor(this, GUIUtils.getThemeColor(this, R.attr.separator)));
    }
    int position = 0;
    if (gnomFragment instanceof RegisterUserFragment) {
      position = 0;
    }
    else if (gnomFragment instanceof RegisterInitialSettingsFragment) {
      position = 1;
    }
    else if (gnomFragment instanceof RegisterInfoFragment && gnomFragment.getArguments() != null && gnomFragment.getArguments().getInt("pageIndex", 0) == 1) {
      position = 3;
    }
    else if (gnomFragment instanceof RegisterInfoFragment) {
      position = 2;
    }

    progressDots[position].setColorFilter(ContextCompat.getColor(this, R.color.icon));
  }

  private void clearBackStack() {
    useBackStack = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the fragment from the latest startFragment call gets the results, not the initial one
    // from onCreate.
    if (fragment != null) {
      fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void startPlatformAuthProcess(String platformName) {
    // The dialog is passed along the whole server chain and closed by whichever attempt ends it.
    CustomProgressDialog serverRegistrationProgress = new CustomProgressDialog(AuthActivity.this).setText(getString(R.string.activity_login_authorization_progress_msg));
    serverRegistrationProgress.show();
    serverList = AccountServices.defineServerList();
    serverListReloaded = false;
    platform = platformName;
    pickServerAndTryRegister(serverRegistrationProgress);
  }

  /**
   * Result of one registration attempt; it keeps the server so a success can persist it.
   */
  private class onTryRegisterDone implements Action3<String, Boolean, Exception> {
    private final CustomProgressDialog synchServerProgress;
    private final String server;

    public onTryRegisterDone(String server, CustomProgressDialog synchServerProgress) {
      this.synchServerProgress = synchServerProgress;
      this.server = server;
    }

    @Override
    public void call(String errorMessage, Boolean isExistingUser, Exception unhandledException) {

      // this server can't take the registration, try the next one
      if (unhandledException instanceof GGAuthException && ((GGAuthException) unhandledException).getCode() == GGAuthException.ERROR_CODE_NO_USER) {
        pickServerAndTryRegister(synchServerProgress);
        return;
      }

      if (errorMessage == null) {
        SettingsServices.set("server", server);
        // When isExistingUser is false, the state is set to 3 with an empty stored password. The
        // first data load runs only if it has not been done before. Either way the main screen
        // opens through doAfterSynchDone.
        if (!isExistingUser) {
          FileStoredSettings.set("__USER_NAME__", ExtendedPreferences.get("USER_GOOGLE_EMAIL", ""));
          ExtendedPreferences.setInt("ACCOUNT_STATE", 3);
          ExtendedPreferences.set("__USER_PASS__", "");
          ExtendedPreferences.setLong("app_user_email_confirmed", 1L);
          ExtendedPreferences.set("uem", ExtendedPreferences.get("USER_GOOGLE_EMAIL", ""));
          if (!ExtendedPreferences.getBool("first_dataload_done", false)) {

            AccountServices.initAccountAfterLogin();
            // Sync runs on the UI thread; its completion copies device preferences before opening
            // the main screen.
            GUIUtils.runOnUiThread(() -> LoginFragment.synchDataAndShowProgress(AuthActivity.this, message -> {
                DeviceBasedPreferences.copyForNewDevice();
                doAfterSynchDone(message);
                }));
          }
          else {
            doAfterSynchDone(null);
          }
        }
        else {
          // When isExistingUser is true, the account is initialised, the platform password and
          // display name are stored, and the flow moves to initial settings without a way back.
          clearBackStack();

          AccountServices.initializeAccount();
          FileStoredSettings.set("__USER_NAME__", ExtendedPreferences.get("USER_GOOGLE_EMAIL", ""));
          ExtendedPreferences.setInt("ACCOUNT_STATE", 3);
          ExtendedPreferences.set("uem", ExtendedPreferences.get("USER_GOOGLE_EMAIL", ""));
          ExtendedPreferences.set("__USER_PASS__", ExtendedPreferences.get("USER_GOOGLE_PASS", ""));
          ExtendedPreferences.setLong("app_user_email_confirmed", 1L);
          SettingsServices.set("display_name", ExtendedPreferences.get("USER_GOOGLE_NAME", ""));
          startFragment(FRAGMENT_INITIAL_SETTINGS);
        }
        String phone = ExtendedPreferences.get("USER_GOOGLE_PHONE", "");
        // The platform phone is copied only if no phone is confirmed yet, and it is stored as both
        // phone and phone_confirmed.
        if (!TextUtils.isEmpty(phone) && TextUtils.isEmpty(SettingsServices.get("phone_confirmed", ""))) {
          SettingsServices.set("phone", phone);
          SettingsServices.set("phone_confirmed", phone);
        }
      }

      // Runs on success and on any non-no-user failure: the dialog closes and a non-empty error is
      // shown in a dialog.
      GUIUtils.runOnUiThread(() -> {
        if (synchServerProgress != null && synchServerProgress.isShowing()) synchServerProgress.dismiss();
        if (!TextUtils.isEmpty(errorMessage)) {
          new UserDialog().setShowImage(false).show(AuthActivity.this, UserDialog.GNOM_EXPRESSION_ASK, errorMessage, null, true);
        }
      });
    }
  }

  private String platform = "";
  /**
   * Shared by every attempt in one chain; startPlatformAuthProcess resets the list and the reload
   * flag.
   */
  private List<String> serverList = new ArrayList<>();
  private boolean serverListReloaded;
  /**
   * Each call consumes the head of serverList. When the list is empty, it is reloaded once, and its
   * first server is tried without removal, with updateListOnAuth set.
   */
  private void pickServerAndTryRegister(CustomProgressDialog serverRegisterProgress) {
    // Example with [a, b]: try a, then b. On empty, reload to [x, y] and try x, keeping it in the
    // list with updateListOnAuth true. Then remove and try x, then y. On empty again, close the
    // dialog and show a problem snack.
    boolean emptyList = serverList.isEmpty();
    String server;
    boolean updateListOnAuth = false;
    if (emptyList) {
      if (serverListReloaded) {
        GUIUtils.runOnUiThread(() -> {
          if (serverRegisterProgress != null && serverRegisterProgress.isShowing()) serverRegisterProgress.dismiss();
          GUIUtils.makeSnack(AuthActivity.this, getString(R.string.problem));
        });
        return;
      }
      serverListReloaded = true;
      serverList = AccountServices.defineServerList();
      server = serverList.get(0);
      updateListOnAuth = true;
    }
    else {
      server = serverList.remove(0);
    }
    String userName = FileStoredSettings.get("__USER_NAME__", "");
    // The stored user name wins over the platform email when both exist.
    String email = TextUtils.isEmpty(userName) ? ExtendedPreferences.get("USER_GOOGLE_EMAIL", "") : userName;
    // The outcome comes back through onTryRegisterDone, which may call this method again for the
    // next server.
    HttpFactory.getHelper(server).registerWithPlatform(platform, AuthActivity.this, email, ExtendedPreferences.get("USER_GOOGLE_TOKEN", ""), updateListOnAuth,
            new onTryRegisterDone(server, serverRegisterProgress));
  }

  public void startPlatformAuth(String platformName) {
    // Any name other than "google" selects the Yandex helper.
    PlatformSignInHelper signInHelper = "google".equals(platformName) ? googleSignInHelper : yandexSignInHelper;
    startPlatformAuth(signInHelper);
  }

  public void startPlatformAuth(PlatformSignInHelper signInHelper) {
    // Ignores the call while a sign-in is already running.
    if (platformBasedAuthStarted) return;
    platformBasedAuthStarted = true;
    // The dialog stays open when the sign-in finishes, so the completion callback below closes it
    // itself.
    CustomProgressDialog signInProgress = new CustomProgressDialog(this)
            .setText(getString(R.string.activity_login_authorization_progress_msg))
            .setCancelableDialog(true)
            .setKeepOpenedOnFinish(true);
    signInProgress.setFactory(() ->
      signInHelper.signIn(this, result -> {
        // RESULT_OK goes on to server registration under the helper's platform name; any other
        // result returns to the login fragment.
        if (result == Activity.RESULT_OK) {
          startPlatformAuthProcess(signInHelper.getPlatformName());
        }
        else {
          startFragment(AuthActivity.FRAGMENT_LOGIN);
        }
        platformBasedAuthStarted = false;
      }, throwable -> {
        throwable.printStackTrace();
        String msg = getString(R.string.problem) + ": " + throwable.getLocalizedMessage();
        GUIUtils.makeSnack(AuthActivity.this, msg);
        platformBasedAuthStarted = false;
      }, () -> {
        platformBasedAuthStarted = false;
        signInProgress.dismiss();
      }));

    signInProgress.show();
  }

  private void doAfterSynchDone(String errorMessage) {
    // Clears the guard first. The main screen opens only when no error is passed; an
    // IllegalArgumentException from it is ignored and other exceptions are saved.
    platformBasedAuthStarted = false;
    runOnUiThread(() -> {
      if (errorMessage == null) {
        try {
          startMainActivity();
        }
        catch (IllegalArgumentException iae) {

        }
        catch (Exception e) {
          ErrorServices.save(e);
        }
      }
    });
  }
}
