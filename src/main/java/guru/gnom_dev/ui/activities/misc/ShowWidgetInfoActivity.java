package guru.gnom_dev.ui.activities.misc;

import android.content.Intent;
import android.os.Bundle;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PrefWidgetsActivity;

/**
 * Shown once, two days after the account starts (PhoneCallService), to tell about the home-screen
 * widgets; "setup" opens the widget settings. The screen itself has no content.
 */
public class ShowWidgetInfoActivity extends GnomActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtils.onAction(this, "ShowWidgetInfo");
        new UserDialog().show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.later, 0, R.string.setup_title},
                getString(R.string.payment_info_detail_widget_body), new DialogListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        startActivity(new Intent(ShowWidgetInfoActivity.this, PrefWidgetsActivity.class));
                        finish();
                    }

                    @Override
                    public void onNegativeClick(Object data) {
                        finish();
                    }
                }, true);
    }
}
