/*
 * Callbacks for when a showcase view is displayed and when it is dismissed.
 */
package guru.gnom_dev.showview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);
    void onShowcaseDismissed(MaterialShowcaseView showcaseView);

}
