/*
 * Stores the chosen theme as an index into themeList under the "interface_theme" device
 * preference, applies it to contexts, and switches it by saving a new index and restarting the
 * activity without animation. updateTheme maps a style resource back to its index before saving.
 */
package guru.gnom_dev.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import guru.gnom_dev.R;

public class ThemeManager {
    private static final int THEMES_COUNT = 2;

	private final static int themeList[] = new int[]{
		R.style.GnomAppThemeNew,
		R.style.LightTheme,
		R.style.DarkTheme,
		R.style.LightContrastTheme,
		R.style.DarkContrastTheme
	};

	public ThemeManager(Context context) {
		// The saved theme is used only while AccountUtils reports a current auth; otherwise index
		// 0 is applied.
		int theme = AccountUtils.checkCurrentAuth() ? DeviceBasedPreferences.getInt("interface_theme", 0) : 0;
		context.setTheme(themeList[theme]);
	}

	public static void setNewThemeColor(final Activity activity, int theme) {
		DeviceBasedPreferences.setInt("interface_theme", theme);
		// Restarts the activity from a copy of its own launch intent so the new instance picks up
		// the saved theme; overridePendingTransition(0, 0) hides the swap.
		Intent intent = new Intent(activity.getIntent());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.finish();
		activity.startActivity(intent);
		activity.overridePendingTransition(0,0);
	}

	public static int getTheme(Context context) {
		return themeList[DeviceBasedPreferences.getInt("interface_theme", 0)];
	}

	public static void updateTheme(Activity activity, int newTheme) {
		int theme = themeList[DeviceBasedPreferences.getInt("interface_theme", 0)];
		if (theme != newTheme){
			int index = findThemePosition(newTheme);
			DeviceBasedPreferences.setInt("interface_theme", index);
			ThemeManager.setNewThemeColor(activity, index);
		}
	}

    private static int findThemePosition(int theme){
        for (int i=0; i<themeList.length; i++){
			if (themeList[i] == theme)
				return i;
		}
        // A style not in themeList maps to index 0.
        return 0;
    }
}
