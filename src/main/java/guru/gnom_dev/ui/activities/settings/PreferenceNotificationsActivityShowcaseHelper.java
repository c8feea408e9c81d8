/*
 * On every "resume" checkpoint, starts the "messages_setup#" showcase after 500 ms; other
 * checkpoint names only reach the base class.
 */
package guru.gnom_dev.ui.activities.settings;

import android.app.Activity;
import android.os.Handler;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

public class PreferenceNotificationsActivityShowcaseHelper extends ShowcaseHelperBase {

  @Override
  public synchronized void checkPoint(Activity mainActivity, String name, Object[] params) {
    super.checkPoint(mainActivity, name, params);
    try {
      switch (name) {
        case "resume":
          // A Handler created without a looper posts to the looper of the calling thread. Any
          // exception is saved by ErrorServices instead of being thrown.
          new Handler().postDelayed(
              () -> startShowcase(mainActivity, "messages_setup#"), 500
          );
          break;
      }
    } catch (Exception exc) {
      ErrorServices.save(exc);
    }
  }
}
