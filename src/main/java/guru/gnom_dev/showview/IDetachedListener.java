/*
 * Called when a showcase view detaches, with flags saying whether it was dismissed or skipped.
 */
package guru.gnom_dev.showview;

public interface IDetachedListener {
    void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed, boolean wasSkipped);
}
