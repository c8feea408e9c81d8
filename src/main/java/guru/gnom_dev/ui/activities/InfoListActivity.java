/*
 * Shows one list screen whose fragment is picked by the integer "type" extra, with the "id" extra
 * and other intent extras passed on as the fragment's arguments. onCreate builds the fragment and
 * adds it to the container. updateTitle sets a title that, for balance and bonus lists, includes a
 * formatted total. The options menu is chosen by the same type. The fragment field is state shared
 * by the whole class: menu clicks, main action button clicks and screen insets are forwarded to it
 * when it exists.
 */
package guru.gnom_dev.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.fragments.ChangeLogFragment;
import guru.gnom_dev.ui.fragments.ClientBalanceListFragment;
import guru.gnom_dev.ui.fragments.ClientBonusListFragment;
import guru.gnom_dev.ui.fragments.GnomFragmentWithRecycleView;
import guru.gnom_dev.ui.fragments.MaterialShipmentsFragment;
import guru.gnom_dev.ui.fragments.MaterialStatisticsFragment;
import guru.gnom_dev.ui.fragments.OrdersFragment;
import guru.gnom_dev.ui.fragments.SalaryStatisticsFragment;
import guru.gnom_dev.ui.fragments.StatisticsListFragment;
import guru.gnom_dev.ui.fragments.StatisticsMonthlyListFragment;

import java.util.Locale;

public class InfoListActivity extends GnomActionBarActivity {

    /**
     * Values of the intent's "type" extra; each one selects a fragment in onCreate, a title in
     * updateTitle and menus in onCreateOptionsMenu. Client balance, reserved balance and balance
     * statistics all use ClientBalanceListFragment.
     */
    public static final int TYPE_CLIENT_BALANCE = 0;
    public static final int TYPE_MATERIAL_SHIPMENT = 1;
    public static final int TYPE_CHANGE_LOG = 2;
    public static final int TYPE_MATERIAL_STATS = 3;
    public static final int TYPE_MONTHLY_STATS = 4;
    public static final int TYPE_STATISTICS = 5;
    public static final int TYPE_SALARY = 6;
    public static final int TYPE_CLIENT_BONUS = 7;
    public static final int TYPE_CLIENT_BALANCE_RESERVED = 8;
    public static final int TYPE_ORDERS = 9;
    public static final int TYPE_BALANCE_STAT = 10;
    /**
     * Stays null when the type matches no branch in onCreate, so every use below checks it first.
     */
    GnomFragmentWithRecycleView fragment;
    @BindView(R.id.fragment_container)
    LinearLayout fragmentContainer;
    @BindView(R.id.mainActionButton)
    View mainActionButton;
    /**
     * Read once in onCreate; a missing extra gives 0, which is the client balance list.
     */
    private int entityType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_list);


        String entityId = getIntent().getStringExtra("id");
        entityType = getIntent().getIntExtra("type", 0);
        if (TextUtils.isEmpty(entityId))
            finish();

        fragment = null;

        // The three balance types differ here only in showReserved, which is 1 for the reserved
        // type and 0 for the other two; the button is made visible for all three.
        if (entityType == TYPE_CLIENT_BALANCE || entityType == TYPE_CLIENT_BALANCE_RESERVED || entityType == TYPE_BALANCE_STAT) {

            fragment = new ClientBalanceListFragment();
            Bundle args = new Bundle();
            args.putString("clientId", entityId);
            args.putString("excludeBookingId", getIntent().getStringExtra("excludeBookingId"));
            args.putInt("showReserved", entityType == TYPE_CLIENT_BALANCE_RESERVED ? 1 : 0);
            args.putParcelable("statisticsItem", getIntent().getParcelableExtra("statisticsItem"));
            fragment.setArguments(args);
            mainActionButton.setVisibility(View.VISIBLE);


        } else if (entityType == TYPE_CLIENT_BONUS) {

            fragment = new ClientBonusListFragment();
            Bundle args = new Bundle();
            args.putString("clientId", entityId);
            fragment.setArguments(args);


        } else if (entityType == TYPE_MATERIAL_SHIPMENT) {

            fragment = new MaterialShipmentsFragment();
            Bundle args = new Bundle();
            args.putString("id", entityId);
            fragment.setArguments(args);


        } else if (entityType == TYPE_CHANGE_LOG) {
            fragment = new ChangeLogFragment();
            Bundle args = new Bundle();
            args.putString("id", entityId);
            fragment.setArguments(args);
        } else if (entityType == TYPE_MATERIAL_STATS) {
            // Material statistics, salary, monthly and orders lists receive the intent's extras
            // bundle as their arguments, so their keys must match what the caller put into the
            // intent.
            Bundle args = getIntent().getExtras();
            fragment = new MaterialStatisticsFragment();
            fragment.setArguments(args);
        } else if (entityType == TYPE_SALARY) {
            Bundle args = getIntent().getExtras();
            fragment = new SalaryStatisticsFragment();
            fragment.setArguments(args);
        } else if (entityType == TYPE_MONTHLY_STATS) {
            Bundle args = getIntent().getExtras();
            fragment = new StatisticsMonthlyListFragment();
            fragment.setArguments(args);
        } else if (entityType == TYPE_STATISTICS) {
            // This list gets no arguments, so the id extra is not passed on.
            fragment = new StatisticsListFragment();
            mainActionButton.setVisibility(View.VISIBLE);
        } else if (entityType == TYPE_ORDERS) {
            Bundle args = getIntent().getExtras();
            fragment = new OrdersFragment();
            fragment.setArguments(args);
        }


        // The title depends only on the type and the intent extras, so it can be set before the
        // fragment is added.
        updateTitle();
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void defineScreenInsets() {
        // The callback gives the fragment the bottom inset and returns the main action button for
        // setupInsets; the null check matters for types that created no fragment.
        setupInsets(this, R.id.toolBarCover, 0, insets -> {
            if (fragment != null) {
                fragment.setBottomInset(insets.bottom);
            }
            return new View[]{
                    findViewById(R.id.mainActionButton)
            };
        });
    }

    public void updateTitle() {
        // Both client balance types show the client's available balance. With the format %1$,+.2f,
        // a value of 1234.5 shows as +1,234.50 in an English locale and -3 shows as -3.00. Balance
        // statistics fails this test and gets the plain title from the next if.
        if (entityType == TYPE_CLIENT_BALANCE || entityType == TYPE_CLIENT_BALANCE_RESERVED) {


            setTitle(getString(R.string.totalBalance) + ": " + String.format(Locale.getDefault(), "%1$,+.2f", ClientBalanceServices.getClientAvailableBalance(getIntent().getStringExtra("id"), null)));
        }
        if (entityType == TYPE_BALANCE_STAT) {
            setTitle(getString(R.string.totalBalance));
        } else if (entityType == TYPE_CLIENT_BONUS) {
            // The bonus total uses the same signed, grouped, two-decimal format as the balance
            // title.
            setTitle(getString(R.string.bonuses) + ": " + String.format(Locale.getDefault(), "%1$,+.2f", BonusDA.getInstance().getBonusesForClient(getIntent().getStringExtra("id"))));
        } else if (entityType == TYPE_MATERIAL_SHIPMENT) {
            setTitle(R.string.add_material_title);
        } else if (entityType == TYPE_CHANGE_LOG) {
            setTitle(R.string.change_log);
        } else if (entityType == TYPE_MATERIAL_STATS) {
            Bundle args = getIntent().getExtras();
            // The subject type of the statisticsItem extra chooses between the goods title and the
            // expenses title; without extras the title is expenses.
            if (args != null && ((StatisticsSynchEntity) args.get("statisticsItem")).getSubjectType() == StatisticsSynchEntity.SUBJECT_GOODS_PROFIT) {
                setTitle(R.string.all_goods);
            } else {
                setTitle(R.string.expenses);
            }
        } else if (entityType == TYPE_SALARY) {
            setTitle(R.string.salary);
        } else if (entityType == TYPE_MONTHLY_STATS) {
            // R.array.statistics_operation is indexed by operation, so reordering it changes this title.
            setTitle(getResources().getStringArray(R.array.statistics_operation)[StatisticsSynchEntity.OPERATION_LIST_MONTHLY]);
        } else if (entityType == TYPE_STATISTICS) {
            setTitle(R.string.section_reports);
        } else if (entityType == TYPE_ORDERS) {
            setTitle(R.string.online_booking_list);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The client balance list gets both the delete menu and the export menu. The change log
        // gets only delete, and material statistics only export.
        if (entityType == TYPE_CHANGE_LOG || entityType == TYPE_CLIENT_BALANCE) {
            getMenuInflater().inflate(R.menu.activity_with_delete, menu);
        }
        if (entityType == TYPE_MATERIAL_STATS || entityType == TYPE_CLIENT_BALANCE) {
            getMenuInflater().inflate(R.menu.menu_report_export, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

 


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment sees the item first, but its result is ignored and the base class handles
        // the item either way. When canProcessMenuClick returns false, only the base class sees
        // it.
        if (canProcessMenuClick()) {
            if (fragment != null) {
                fragment.onOptionsItemSelected(item);
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.mainActionButton)
    @Optional
    public void onMainActionButtonClick() {
        // Types that created no fragment ignore the click.
        if (fragment != null) {
            fragment.onMainActionButtonClick();
        }
    }
}
