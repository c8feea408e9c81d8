/*
 * Showcase helper for the event header edit screen that starts no showcases of its own and has no
 * target views.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.view.View;

import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.showview.ShowcaseHelperBase;

import java.util.Objects;

import rx.exceptions.OnErrorNotImplementedException;

public class EventHeaderEditActivityShowcaseHelper extends ShowcaseHelperBase {
    @Override
    public void checkPoint(Activity activity, String key, Object[] args) {
        super.checkPoint(activity, key, args);
        try {
            // A null key is only recorded through ErrorServices here; getShowcaseViewByKey throws
            // for null and for every other key alike.
            Objects.requireNonNull(key);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public View getShowcaseViewByKey(Activity activity, String key) {
        Objects.requireNonNull(key);
        throw new OnErrorNotImplementedException("Unknown showcase key " + key, new Throwable());
    }
}
