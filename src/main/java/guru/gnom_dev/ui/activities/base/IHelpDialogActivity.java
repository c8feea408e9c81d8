/*
 * Lets an activity react when HelpDialogHelper shows a help dialog and supply that dialog's button
 * listener.
 */
package guru.gnom_dev.ui.activities.base;

import android.view.View;

import guru.gnom_dev.ui.activities.dialogs.DialogListener;

public interface IHelpDialogActivity {
    void onShowHelpDialog(View v, String desc);

    DialogListener getHelpDialogListener(View v, String desc);
}
