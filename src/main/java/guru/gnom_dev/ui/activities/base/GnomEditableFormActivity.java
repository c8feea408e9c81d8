/*
 * Base for entity edit forms that keeps currentEntity and an initialEntity deep copy taken by
 * setupInitialClone, and warns about unsaved changes on back. Back first copies the form into the
 * entity through formToEntity. It then closes without asking when no copy exists or equalsFull
 * finds the two equal. Otherwise a dialog offers to save through onMainActionButton or to discard
 * through finishCancel. Help icons are wired 200 ms after each setContentView.
 */
package guru.gnom_dev.ui.activities.base;

import android.os.Handler;
import android.view.Menu;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

abstract public class GnomEditableFormActivity<T extends IEntity> extends GnomActionBarOkActivity implements IEntityForm {

    public T currentEntity;
    protected T initialEntity;
    private HelpDialogHelper helpDialogHelper;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        new Handler().postDelayed(() -> helpDialogHelper = new HelpDialogHelper(this), 200);
    }

    @Override
    protected void onDestroy() {
        currentEntity = null;
        initialEntity = null;
        if (helpDialogHelper != null) {
            helpDialogHelper.dispose();
            helpDialogHelper = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Must run after currentEntity is set; without this copy, back never prompts.
     */
    protected void setupInitialClone() {
        initialEntity = (T) currentEntity.fullCopy();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public IEntity getCurrentEntity() {
        return currentEntity;
    }

    @Override
    protected void onTitleSpinnerItemSelected(Object data, int index) {
        super.onTitleSpinnerItemSelected(data, index);
    }

    @Override
    public void onMainActionButton() {
        super.onMainActionButton();
    }

    @Override
    public void onBackPressed() {
        formToEntity();
        if (initialEntity == null || initialEntity.equalsFull(currentEntity)) {
            finishCancel();
            return;
        }

        // Buttons are no, none and yes: yes saves through onMainActionButton and no discards.
        UserDialog ud = new UserDialog()
                .setCancelable(true).setShowImage(false)
                .setHeader(getString(R.string.attention));
        DialogListener listener = new DialogListener() {
            @Override
            public void onPositiveClick(Object context) {
                onMainActionButton();
            }

            @Override
            public void onNegativeClick(Object context) {
                finishCancel();
            }


        };
        String title = getString(R.string.data_is_changed_need_save);
        ud.show(this, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes}, title, listener, true);

    }

}
