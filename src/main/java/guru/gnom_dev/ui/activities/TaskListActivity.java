package guru.gnom_dev.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import guru.gnom_dev.R;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.fragments.EventPlainListFragment;
import guru.gnom_dev.ui.fragments.GnomFragment;
import guru.gnom_dev.ui.fragments.GnomFragmentManager;
import guru.gnom_dev.ui.fragments.TasksFragment;

/**
 * Tasks on a screen of their own. With a "statisticsItem" extra it lists the events behind a
 * statistics row instead (the "type" extra picks the EventPlainListFragment selection, income and
 * outcome by default); with only a "type" extra it lists missed, history or cancelled events.
 */
public class TaskListActivity extends GnomActionBarActivity {
    private static final int MENU_MISSED = Menu.FIRST + 1;

    private GnomFragment fragment;
    private boolean hasMissed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_list);

        Bundle extras = getIntent().getExtras();
        StatisticsSynchEntity statisticsItem = extras == null ? null : (StatisticsSynchEntity) extras.get("statisticsItem");
        int type = extras == null ? 0 : extras.getInt("type", 0);
        if (statisticsItem != null || type != 0) {
            Bundle args = new Bundle(extras);
            if (type == 0)
                args.putInt("type", EventPlainListFragment.SELECT_TYPE_STATISTICS_INCOME_OUTCOME);
            fragment = new EventPlainListFragment();
            fragment.setArguments(args);
            setTitle(statisticsItem != null ? statisticsItem.title
                    : getString(type == EventPlainListFragment.SELECT_TYPE_MISSED ? R.string.actions_title_tasks_missed : R.string.events));
        } else {
            fragment = TasksFragment.newInstance();
            fragment.getArguments().putInt("forTaskActivity", 1);
            setTitle(R.string.tasks);
        }
        if (savedInstanceState == null)
            GnomFragmentManager.addFragment(this, R.id.fragment_container, fragment);
        else
            fragment = (GnomFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    protected void defineScreenInsets() {
        setupInsets(R.id.toolBarCover, R.id.fragment_container);
    }

    /**
     * Called by TasksFragment when its list has a section of missed tasks.
     */
    public void setHasMissed(boolean hasMissed) {
        if (this.hasMissed != hasMissed) {
            this.hasMissed = hasMissed;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hasMissed)
            menu.add(Menu.NONE, MENU_MISSED, Menu.NONE, R.string.actions_title_tasks_missed);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_MISSED && canProcessMenuClick()) {
            Intent intent = new Intent(this, TaskListActivity.class);
            intent.putExtra("type", EventPlainListFragment.SELECT_TYPE_MISSED);
            startActivity(intent);
            return true;
        }
        if (fragment != null && canProcessMenuClick())
            fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
