/*
 * Runs the guided tips on the client search screen. On the "create" checkpoint it waits 500 ms,
 * then starts the search tour if no external request code was given. Otherwise it starts the
 * mass-sending tour, and falls back to the per-client messages tour when startShowcase returns
 * false. getShowcaseViewByKey maps each tour step key to a view on the activity.
 */
package guru.gnom_dev.ui.activities.clients;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

import rx.exceptions.OnErrorNotImplementedException;

public class ClientSearchActivityShowcaseHelper extends ShowcaseHelperBase {

    /**
     * Request code the search screen was opened with; 0 selects the plain search tour.
     */
    private final int externalRequest;

    public ClientSearchActivityShowcaseHelper(int externalRequest) {
        this.externalRequest = externalRequest;
    }


    @Override
    public void checkPoint(Activity activity, String key, Object[] data) {
        super.checkPoint(activity, key, data);
        try {
            switch (key) {
                case "create":
                    // A no-argument Handler binds to the calling thread's Looper, so checkPoint
                    // has to run on a thread that has one, such as the main thread.
                    new Handler().postDelayed(() -> {
                        if (externalRequest == 0) {
                            startShowcase(activity, "search_client_start#");
                        } else {
                            if(startShowcase(activity, "messages_mass_sending#")) ;
                            else startShowcase(activity, "messages_for_client0#");
                        }
                    }, 500);
                    break;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        switch (key) {
            case "chooseGroup":
                return activity.findViewById(R.id.titleSpinnerLayout);


            case "action_menu":
                return activity.findViewById(R.id.overflowMenuItem);

            case "add_new_client":
                return activity.findViewById(R.id.action_add);
            case "action_search":
                return activity.findViewById(R.id.action_search);

            case "mainView":
                return activity.findViewById(R.id.mainScrollView);
            case "mainActionButton":
                return activity.findViewById(R.id.mainActionButton);
            default:
                // An unknown key throws instead of returning null, so every step key used by these
                // tours must be listed here.
                throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
        }
    }

}
