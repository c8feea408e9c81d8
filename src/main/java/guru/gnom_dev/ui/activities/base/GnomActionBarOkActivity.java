package guru.gnom_dev.ui.activities.base;

import android.view.View;

import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.misc.GUIUtils;

/**
 * Screen whose main action button (R.id.mainActionButton) confirms it: the data is validated and
 * then saved by the subclass, which also decides how the screen closes.
 */
public abstract class GnomActionBarOkActivity extends GnomActionBarActivity {

    @OnClick(R.id.mainActionButton)
    @Optional
    public void onMainActionButtonClick() {
        TrackUtils.onActionSpecial(this, "BtnOk");
        GUIUtils.hideKeyboard(findViewById(R.id.mainActionButton));
        onMainActionButton();
    }

    /**
     * Saves only when validateData passes.
     */
    public void onMainActionButton() {
        if (validateData()) saveData();
    }

    public boolean validateData() {
        return true;
    }

    public void saveData() {
    }

    protected void setMainActionButtonVisible(boolean visible) {
        View mainActionButton = findViewById(R.id.mainActionButton);
        if (mainActionButton != null) mainActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
