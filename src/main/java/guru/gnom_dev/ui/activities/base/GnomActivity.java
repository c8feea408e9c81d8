package guru.gnom_dev.ui.activities.base;

/**
 * Screen without the app toolbar, e.g. the alarm and the message sending screens shown over the
 * lock screen.
 */
public abstract class GnomActivity extends GnomActivityBase {
}
