package guru.gnom_dev.ui.activities.base;

import android.view.View;

import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;

/**
 * List screen whose main action button (R.id.mainActionButton) adds an item; what adding means is
 * up to the subclass (onAddActionButton).
 */
public abstract class GnomActionBarAddActivity extends GnomActionBarActivity {

    @OnClick(R.id.mainActionButton)
    @Optional
    public void onMainActionButtonClick() {
        TrackUtils.onActionSpecial(this, "BtnAdd");
        onAddActionButton();
    }

    public void onAddActionButton() {
    }

    protected void setMainActionButtonVisible(boolean visible) {
        View mainActionButton = findViewById(R.id.mainActionButton);
        if (mainActionButton != null) mainActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
