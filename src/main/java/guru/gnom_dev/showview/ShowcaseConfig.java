package guru.gnom_dev.showview;

/**
 * Settings shared by the items of a showcase sequence.
 */
public class ShowcaseConfig {
    private long delay = 0;
    private boolean renderOverNavigationBar = false;

    /**
     * Milliseconds between adding an item to the screen and fading it in.
     */
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * With false the mask stops above the navigation bar.
     */
    public boolean getRenderOverNavigationBar() {
        return renderOverNavigationBar;
    }

    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }
}
