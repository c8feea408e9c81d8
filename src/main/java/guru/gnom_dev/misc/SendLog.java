/*
 * Shows a small screen that offers either to send a log file by email or, when a newer build has
 * been published, to upgrade the app. onCreate picks the mode once through checkForUpgrade and
 * swaps the texts to match. A click either opens the upgrade path or starts sending the log.
 * Sending first asks for storage permission when it is missing; onRequestPermissionsResult then
 * finishes the send and closes the activity.
 */
package guru.gnom_dev.misc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;

import java.io.File;

public class SendLog extends Activity implements View.OnClickListener {
   private boolean needToUpgrade;

   private boolean checkForUpgrade() {
      // A missing preference gives 0, so the check is false for any non-negative version code.
      // Installed 120 against stored 125 gives true; installed 125 against stored 125 gives false.
      final long skipNumber = ExtendedPreferences.getLong("app_build_version_published", 0);
      // check if a newer version of the app than the installed one has been published
      return GUIUtils.getApplicationVersionCode() < skipNumber;
   }

   private void doExtractLogAndSend() {
      // The log path comes only from the launching intent's "fileName" extra; without it the
      // activity closes and nothing is sent.
      String fileName = getIntent().getStringExtra("fileName");
      if (fileName == null) {
         finish();
         return;
      }

      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("plain/text");
      // getUriForFile throws IllegalArgumentException unless this authority matches a provider
      // declared for the app whose paths cover the file's directory.
      Uri logFile = FileProvider.getUriForFile(this, "guru.gnom_dev.misc.GnomFileProvider", new File(fileName));

      // Without this flag the app picked in the chooser could not open the attached content URI.
      emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      emailIntent.putExtra(Intent.EXTRA_STREAM, logFile);
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getString(R.string.send_log_subject));
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.send_log_body));
      startActivity(Intent.createChooser(emailIntent, "Choose a program to send a log"));
   }

   private static final int REQUEST_EXTERNAL_STORAGE = 11;
   private static String[] PERMISSIONS_STORAGE = {
         Manifest.permission.READ_EXTERNAL_STORAGE,
         Manifest.permission.WRITE_EXTERNAL_STORAGE
   };

   private void sendLogFile() {
      // Only the write permission is checked, but both are requested; the answer comes back in
      // onRequestPermissionsResult under request code 11.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         ActivityCompat.requestPermissions(
               this,
               PERMISSIONS_STORAGE,
               REQUEST_EXTERNAL_STORAGE);
      } else {
         doExtractLogAndSend();
      }
   }

   @Override
   public void onClick(View view) {
      // Tracks the click with "1" in upgrade mode and "0" in send mode.
      TrackUtils.onAction(this, "BtnPressed", "upgrade", needToUpgrade ? "1" : "0");
      if (needToUpgrade) {
         GUIUtils.goToGooglePlay(this);
      } else {
         sendLogFile();
      }
      // The activity finishes right after the action is started; while permission is pending it
      // finishes once the permission result arrives.
      if (needToUpgrade || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         finish();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Stores the current wall-clock time in milliseconds each time the screen is created.
      ExtendedPreferences.putLong("LAST_SENDLOG_ACTIVE", System.currentTimeMillis());
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Touching outside does not dismiss the screen, so the user has to press the button to leave
      // it.
      this.setFinishOnTouchOutside(false);
      this.setContentView(R.layout.send_log);
      Button btn = (Button) findViewById(R.id.sendButton);
      TextView textView = (TextView) findViewById(R.id.explainTextView);
      // Without an upgrade the layout's own texts are kept, which describe the send action.
      needToUpgrade = checkForUpgrade();
      if (needToUpgrade) {
         textView.setText(getString(R.string.update_on_error));
         btn.setText(getString(R.string.update_app_text));
      }
      btn.setOnClickListener(this);
      TrackUtils.onAction(this, "Shown");
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_EXTERNAL_STORAGE: {
            // grantResults follows the order of PERMISSIONS_STORAGE, so index 0 is the read
            // permission. An empty array means the request was cancelled, and then nothing is
            // sent.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               doExtractLogAndSend();
            }
            // Runs whether the permission was granted or denied, so the activity never stays open
            // after answering.
            finish();
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }
}
