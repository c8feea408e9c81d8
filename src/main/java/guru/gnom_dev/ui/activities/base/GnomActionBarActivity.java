package guru.gnom_dev.ui.activities.base;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.showview.ShowcaseBuilder;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen with the app toolbar (R.id.toolbar_actionbar) as its action bar. The title is shown in
 * R.id.toolbar_title when the toolbar has that view; setTitleSpinner replaces it with a spinner of
 * choices (R.id.titleSpinnerLayout holding R.id.titleSpinner). Up goes through onHomeBtnPressed.
 */
public abstract class GnomActionBarActivity extends GnomActivityBase {
    protected Toolbar mActionBarToolbar;
    protected Spinner titleSpinner;
    /**
     * The toolbar's own title view (R.id.toolbar_title); null when the toolbar has none.
     */
    protected TextView titleTextView;
    private View titleSpinnerLayout;
    private List<Object> titleSpinnerItems;
    private int titleSpinnerSelectedIndex = -1;
    private int activityHelpId;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupActionBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupActionBar();
    }

    private void setupActionBar() {
        View toolbar = findViewById(R.id.toolbar_actionbar);
        titleTextView = findViewById(R.id.toolbar_title);
        titleSpinnerLayout = findViewById(R.id.titleSpinnerLayout);
        titleSpinner = findViewById(R.id.titleSpinner);
        if (!(toolbar instanceof Toolbar)) return;
        mActionBarToolbar = (Toolbar) toolbar;
        try {
            setSupportActionBar(mActionBarToolbar);
        } catch (Exception e) {
            ErrorServices.save(e);
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        // With its own title view the toolbar shows the title there.
        if (titleTextView != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            titleTextView.setText(getTitle());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleTextView != null) titleTextView.setText(title);
    }

    /**
     * False while the screen is closing or a showcase is on top of it; menu items are then left to
     * the default handling.
     */
    protected boolean canProcessMenuClick() {
        return !isFinishing() && !ShowcaseBuilder.isShown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (activityHelpId != 0 && menu.findItem(R.id.action_question) == null) {
            MenuItem helpItem = menu.add(Menu.NONE, R.id.action_question, Menu.NONE, getString(R.string.help));
            helpItem.setIcon(R.drawable.vector_question);
            helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menus' icons are placeholders with no word, so the toolbar shows each action's title:
     * an action without an icon shows its title.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean show = super.onPreparePanel(featureId, view, menu);
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setIcon(null);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) return onHomeBtnPressed(item);
        if (id == R.id.action_question && activityHelpId != 0) {
            new UserDialog().setShowImage(false).setCancelable(true).show(this, UserDialog.GNOM_EXPRESSION_HI, getString(activityHelpId), null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up in the toolbar behaves like the back button.
     */
    public boolean onHomeBtnPressed(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Puts a help button in the toolbar that shows the text with this id; 0 removes it.
     */
    protected void setActivityHelp(int textId) {
        activityHelpId = textId;
        invalidateOptionsMenu();
    }

    // =============================================TITLE SPINNER================================

    /**
     * Shows the titles (their toString) in the toolbar spinner instead of the title. The first one
     * is selected, and every change of selection reaches onTitleSpinnerItemSelected.
     */
    protected void setTitleSpinner(List<?> titles) {
        titleSpinnerItems = new ArrayList<>(titles);
        titleSpinnerSelectedIndex = -1;
        if (titleSpinner == null) {
            // A layout without the spinner still starts with the first choice.
            if (titleSpinnerItems.size() > 0) onTitleSpinnerSelected(0);
            return;
        }
        if (titleTextView != null) titleTextView.setVisibility(View.GONE);
        if (titleSpinnerLayout != null) titleSpinnerLayout.setVisibility(View.VISIBLE);
        titleSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_item, titleSpinnerItems);
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
        titleSpinner.setAdapter(adapter);
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onTitleSpinnerSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void onTitleSpinnerSelected(int position) {
        // Reselecting the current position does nothing.
        if (titleSpinnerItems == null || position < 0 || position >= titleSpinnerItems.size() || position == titleSpinnerSelectedIndex)
            return;
        titleSpinnerSelectedIndex = position;
        TrackUtils.onAction(this, "TitleSpinnerSelect", "Pos", position + "");
        onTitleSpinnerItemSelected(titleSpinnerItems.get(position), position);
    }

    /**
     * Called with the chosen title and its position.
     */
    protected void onTitleSpinnerItemSelected(Object data, int index) {
    }

    protected Object getTitleSpinnerSelected() {
        if (titleSpinner != null) return titleSpinner.getSelectedItem();
        if (titleSpinnerItems != null && titleSpinnerSelectedIndex >= 0) return titleSpinnerItems.get(titleSpinnerSelectedIndex);
        return null;
    }

    protected void setTitleSpinnerSelectedIndex(int index) {
        if (titleSpinner != null) titleSpinner.setSelection(index);
        else onTitleSpinnerSelected(index);
    }

    /**
     * Selects the title whose entity id is id; the first title when none matches.
     */
    protected void selectTitleById(String id) {
        int selection = 0;
        SpinnerAdapter adapter = titleSpinner != null ? titleSpinner.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : (titleSpinnerItems != null ? titleSpinnerItems.size() : 0);
        for (int i = 0; i < count; i++) {
            Object item = adapter != null ? adapter.getItem(i) : titleSpinnerItems.get(i);
            if (item instanceof IEntity && TextUtils.equals(((IEntity) item).getId(), id)) {
                selection = i;
                break;
            }
        }
        if (count > 0) setTitleSpinnerSelectedIndex(selection);
    }
}
