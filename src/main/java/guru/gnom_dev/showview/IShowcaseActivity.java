/*
 * Maps a tutorial step's view key to the on-screen view it highlights, or to null.
 */
package guru.gnom_dev.showview;

import android.view.View;

public interface IShowcaseActivity {
    View getShowcaseViewByKey(String key);
}
