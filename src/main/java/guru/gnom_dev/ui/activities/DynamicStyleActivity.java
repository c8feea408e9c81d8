/*
 * Shows one layout after creating a ThemeManager for this activity. Its button switches the app
 * theme to GnomAppTheme through ThemeManager, but only when ThemeManager does not already report
 * that theme as current.
 */
package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import guru.gnom_dev.R;
import guru.gnom_dev.misc.ThemeManager;

public class DynamicStyleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ThemeManager(this);

        setContentView(R.layout.activity_dynamic_style);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThemeManager.getTheme(DynamicStyleActivity.this) != R.style.GnomAppTheme)
                    ThemeManager.setNewThemeColor(DynamicStyleActivity.this, R.style.GnomAppTheme);
            }
        });

    }
}
